/*
 * Example, not part of the program: it does a web browser's part for Pelnovia's applet. As a
 * browser does for an <applet code="PelnoviaApplet"> tag, it creates the applet, hands it a stub
 * and context (code base and document base at the given URL, the page's <param> values), puts it
 * in a window and calls init() and start(). The user then logs in on the applet's panel; the
 * program reads and saves its data and preferences through <codebase>/servlets/pelnovia.FileHandler
 * (the stand-in FileHandlerServer here). A login after the program quits starts it again.
 *
 *   java -cp pelnovia.jar:lib/* com.pelnovia.stubs.filehandler.AppletViewer http://localhost:PORT/ [name=value ...]
 */
package com.pelnovia.stubs.filehandler;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings({"deprecation", "removal"})
public class AppletViewer implements AppletStub, AppletContext {
  /** the <param> values of the page that embeds the applet */
  public static final String[][] PAGE_PARAMS = {
    {"str_login", "Log In"},
    {"str_username", "User Name"},
    {"str_password", "Password"},
  };

  private final URL codeBase;
  private final Map<String, String> params = new LinkedHashMap<String, String>();
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
  private Applet applet;
  private JFrame frame;

  public AppletViewer(URL codeBase, Map<String, String> extraParams) {
    this.codeBase = codeBase;
    for (String[] p : PAGE_PARAMS) params.put(p[0], p[1]);
    params.putAll(extraParams);
  }

  /** creates the applet of the given class, shows it in a window, then calls init and start */
  public Applet open(String appletClass) throws Exception {
    applet = (Applet)Class.forName(appletClass).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    SwingUtilities.invokeAndWait(() -> {
      frame = new JFrame("Pelnovia - " + codeBase);
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.getContentPane().add(applet);
      applet.init();
      frame.setSize(420, 200);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
      applet.start();
    });
    return applet;
  }

  public JFrame getFrame() { return frame; }

  // AppletStub
  public boolean isActive() { return frame != null && frame.isDisplayable(); }
  public URL getDocumentBase() { return codeBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {
    if (frame != null) frame.setSize(width, height);
  }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) {
    try {
      Desktop.getDesktop().browse(url.toURI());
    } catch (Exception e) {
      System.err.println("can't show " + url + ": " + e);
    }
  }
  public void showStatus(String status) { System.err.println("status: " + status); }
  public void setStream(String key, InputStream stream) { streams.put(key, stream); }
  public InputStream getStream(String key) { return streams.get(key); }
  public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: AppletViewer CODEBASE_URL [name=value ...]");
      System.exit(2);
    }
    Map<String, String> extra = new LinkedHashMap<String, String>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) extra.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    new AppletViewer(new URL(args[0]), extra).open("PelnoviaApplet");
  }
}

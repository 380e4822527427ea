package com.pelnovia.apps.md.view.gui.web;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A plain built-in browser window (Swing's HTML view) for when no system browser can show a
 * page. The address field shows the page's URL; links in the page are followed in the window.
 */
public class WebView extends JFrame implements HyperlinkListener {

  private final JEditorPane pane = new JEditorPane();
  private final JTextField addressField = new JTextField();

  public WebView(PelnoviaGUI mdGUI) {
    super(" ");
    pane.setEditable(false);
    pane.setContentType("text/html");
    pane.addHyperlinkListener(this);
    addressField.setEditable(false);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(addressField, BorderLayout.NORTH);
    JScrollPane scroller = new JScrollPane(pane);
    scroller.setPreferredSize(new Dimension(800, 600));
    getContentPane().add(scroller, BorderLayout.CENTER);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    if (mdGUI != null) {
      setIconImage(mdGUI.getTopLevelFrame() == null ? null : mdGUI.getTopLevelFrame().getIconImage());
    }
    pack();
    setLocationRelativeTo(null);
  }

  /** Shows the page at the given URL (loaded in the background). */
  public void openURL(final String url) {
    addressField.setText(url);
    setTitle(url);
    try {
      pane.setPage(url);
    } catch (IOException e) {
      System.err.println("unable to load " + url + ": " + e);
      pane.setContentType("text/plain");
      pane.setText(url + "\n\n" + e);
    }
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
      final String url = e.getURL().toString();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() { openURL(url); }
      });
    }
  }
}

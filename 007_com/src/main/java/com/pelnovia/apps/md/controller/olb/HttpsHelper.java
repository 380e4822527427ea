package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Base class for making secure connections, optionally through an HTTP proxy
 * configured in the user preferences.
 */
public abstract class HttpsHelper {

  /** Reference to the main application, if available. */
  protected Main main = null;

  /**
   * Sets main before initHelper so subclasses can use it there.
   */
  public final void init(Main mainController) throws Exception {
    this.main = mainController;
    initHelper();
  }

  /**
   * This method will be called to initialize the HttpsHelper
   * object after it has been created. If initialization fails
   * then this method should throw an Exception.
   */
  public void initHelper() throws Exception {
    // do nothing
  }

  /**
   * Returns an SSL socket connected to the host and port specified
   */
  public abstract java.net.Socket getSSLSocket(String host, int port) throws IOException;

  /**
   * Returns an SSL socket connected to the host and port specified by making
   * an connection over a pre-existing Socket.
   */
  public abstract java.net.Socket getSSLSocket(String host, int port, java.net.Socket ps) throws IOException;

  /**
   * This method will attempt to create a connection to the given host and port.
   * It will include the proxy and port information if the user has selected it
   * in the preferences.
   */
  public final Socket getProxyConnection(String host, int port) throws IOException {
    if (main!=null) {
      // check if proxying has been turned on
      UserPreferences prefs = main.getPreferences();
      // A proxy is used only when a main controller is set and this setting is on. Otherwise a
      // direct connection is made below.
      boolean useProxy = prefs.getBoolSetting("net.use_proxy", false);
      if (useProxy) {
        String proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
        int proxyPort = prefs.getIntSetting("net.proxy_port", 80);
        String userName = null;
        String proxyPass = null;
        if (prefs.getBoolSetting("net.auth_proxy", false)) {
          userName = prefs.getSetting("net.proxy_user", "");
          proxyPass = prefs.getSetting("net.proxy_pass", "");
        }
        return getProxyConnection(host, port, proxyHost, proxyPort, userName, proxyPass);
      }
    }
    // if there is no main controller, or we didn't have proxy settings just make a direct connection
    Socket s = new Socket();
    s.setSoTimeout(60000);
    s.connect(new InetSocketAddress(host, port), 60000);
    return s;
  }

  /**
   * Creates a new connection to the given host on the given port over a proxy
   * server. If a proxyUser and proxyPass are supplied then it will be used to
   * authenticate with the proxy host. If the user/pass are null then it is
   * assumed authentication is not needed.
   */
  public final Socket getProxyConnection(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws IOException {
    Socket socket = new Socket();
    // Timeouts of 60000 ms apply to both connecting and each read, so a silent proxy fails instead
    // of blocking.
    socket.setSoTimeout(60000);
    socket.connect(new InetSocketAddress(proxyHost, proxyPort), 60000);
    OutputStream out = socket.getOutputStream();
    StringBuffer msg = (new StringBuffer("CONNECT "))
                              .append(host)
                              .append(':')
                              .append(port)
                              .append(" HTTP/1.0\r\n");
    // The header is sent only when both values are non-null. With proxy authentication turned on,
    // the one-host overload passes empty strings rather than null, so the header is still sent.
    if (proxyUser!=null && proxyPass!=null) {
      msg.append("Proxy-Authorization: ")
         .append(StringUtils.base64Encode(proxyUser+":"+proxyPass))
         .append("\r\n");
    }
    // A blank line ends the CONNECT request; the proxy waits for it before replying.
    msg.append("\r\n");
    out.write(msg.toString().getBytes(StandardCharsets.UTF_8));
    out.flush();
    // sample response: HTTP/1.0 200 Connection established
    DataInputStream din = new DataInputStream(socket.getInputStream());
    String initialReponse = din.readLine();
    String httpVersion = StringUtils.fieldIndex(initialReponse, ' ', 0).trim();
    String responseCode = StringUtils.fieldIndex(initialReponse, ' ', 1).trim();
    // The status is the second space-separated field, e.g. "HTTP/1.0 200 Connection established"
    // gives 200. A non-numeric field throws NumberFormatException.
    int status;
    try {
      status = Integer.parseInt(responseCode);
    } catch (NumberFormatException e) {
      socket.close();
      throw e;
    }
    if (status!=200) {
      socket.close();
      throw new IOException("Got error response from proxy: "+initialReponse);
    }
    String nextHeader = null;
    // Reads and discards the remaining proxy headers up to the blank line, so the returned socket
    // starts at the tunneled stream that the SSL layer will use.
    while ( (nextHeader = din.readLine())!=null && nextHeader.trim().length()>0 ) {
      System.err.println("additional proxy response header: "+nextHeader);
    }
    return socket;
  }
}

package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Abstract for helper classes that are able to provide an SSL connection.
 */
public abstract class HttpsHelper {
	
	/**
	 * A handle to Main
	 */
	protected Main main = null;
	
	/**
	 * Call init to ensure that initHelper is run in case it is needed
	 * @param main
	 * @throws Exception
	 */
	public final void init(Main main) throws Exception {
		// Main is assigned before initHelper() runs so subclass initialization can read
		// preferences. init is final to keep that order.
		this.main = main;
		initHelper();
	}
	
	/**
	 * Method to implement for subclasses if initialization is needed.
	 * @throws Exception
	 */
	public void initHelper() throws Exception {}
	
	/**
	 * Retrieve an SSL socket that is connected to the given host and port.
	 * @param host
	 * @param port
	 * @return A socket that is connected to the requested host.
	 * @throws Exception
	 */
	public abstract Socket getSSLSocket(String host, int port) throws Exception;

	/**
	 * Retrieve a Socket connection to the given host and port, going through
	 * the configured HTTP proxy if one is enabled.
	 * @param host
	 * @param port
	 * @return A Socket that is connected to the requested host.
	 * @throws Exception
	 */	
	public final Socket getProxyConnection(String host, int port) throws Exception {
		// Needs init() to have been called first. With a null main this throws.
		UserPreferences prefs = main.getPreferences();
		// support for configured authenticated https connections
		if (prefs.getBoolSetting("net.use_proxy", false)){
			String proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
			int proxyPort = prefs.getIntSetting("net.proxy_port", 80);
			String proxyUser = null, proxyPass = null;
			if (prefs.getBoolSetting("net.auth_proxy", false)) {
				proxyUser = prefs.getSetting("net.proxy_user", "");
				proxyPass = prefs.getSetting("net.proxy_pass", "");
			}
			// When proxy authentication is off, both credentials are null and no
			// Proxy-Authorization header is sent.
			return getProxyConnection(host, port, proxyHost, proxyPort, proxyUser, proxyPass);
		}
		// create a direct socket
		Socket s = new Socket(host, port);
		s.setSoTimeout(5 * 60 * 1000); // 5 minutes
		return s;
	}
	
	/**
	 * Retrieve a Socket connection through an HTTP Proxy.
	 * 
	 */
	public final Socket getProxyConnection(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws Exception {
		Socket socket = new Socket(proxyHost, proxyPort);
		try {
		// timeout so that user isn't blocked indefinitely
		socket.setSoTimeout(5 * 60 * 1000); // 5 minutes
		OutputStream out = socket.getOutputStream();
		// Asks the proxy to open a tunnel, e.g. "CONNECT host:443 HTTP/1.0".
		StringBuffer msg = new StringBuffer("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
		// Both values are needed. Empty strings from the preference defaults still count and
		// produce a header.
		if (proxyUser != null && proxyPass != null) {
			// uses basic authentication
			msg.append("Proxy-Authorization: Basic ").append(StringUtils.base64Encode(proxyUser + ":" + proxyPass)).append("\r\n");
		}
		msg.append("\r\n");
		out.write(msg.toString().getBytes("UTF8"));
		out.flush();
		// look at the response
		DataInputStream din = new DataInputStream(socket.getInputStream());
		String statusLine = din.readLine();
		String protocol = StringUtils.fieldIndex(statusLine, ' ', 0).trim();
		// The code is the second space-separated field: "HTTP/1.0 200 Connection established"
		// gives 200.
		int responseCode = Integer.parseInt(StringUtils.fieldIndex(statusLine, ' ', 1).trim());
		if (responseCode != 200) {
			throw new IOException("Got error response from proxy: " + statusLine);
		} else {
			// read additional header lines
			while (true) {
				String line = din.readLine();
				// Reading through the blank line consumes the whole proxy reply. This leaves the
				// stream positioned at the first tunnelled byte.
				if (line == null || line.trim().length() <= 0) {
					break;
				} else {
					System.err.println("additional proxy response header: " + line);
				}
			}
		}
		// A plain connection tunnelled to host:port. No TLS is applied here.
		return socket;
		} catch (Exception e) {
			try { socket.close(); } catch (IOException ignored) {}
			throw e;
		}
	}
	
}

/*
 * Registers handlers for the http and https protocols; each handler makes a connection object that
 * writes a raw HTTP/1.1 request over its own socket, then parses the reply. A connection is lazy.
 * The first call to connect(), getResponseCode(), getResponseMessage(), a header getter or
 * getInputStream() sends the request line, the queued headers, the stored cookies and any body
 * buffered through getOutputStream(). beginResponse() then reads the status line and headers once,
 * skips 100 responses, and wraps chunked bodies. It follows same-protocol 3xx redirects by closing
 * the socket and reconnecting. The cookies Vector is shared by every connection from one factory:
 * responses fill it and requests read it. Plain HTTP goes through the configured proxy by sending
 * the absolute URL, and HTTPS sockets come from the HttpsHelper when Main supplies one.
 */
package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A URLStreamHandlerFactory that handles HTTP and HTTPS connections,
 * sending HTTP requests through a proxy when one is configured.
 */
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {
	
	/**
	 * When true, new connections copy socket traffic to stderr through the echo streams and use a
	 * longer read timeout. It is static, and each HTTPS connection built with a non-null Main
	 * overwrites it with Main.DEBUG for all later connections.
	 */
	public static boolean DEBUG = false;
	/**
	 * The counter is checked after it is incremented, so ten redirects are followed and the
	 * eleventh throws.
	 */
	public static final int MAX_REDIRECTS = 10;
	// use 1.1 since we handle chunked xfers
	private static final String HTTP_PROTO_VERSION = "1.1";
	/**
	 * Static and shared by every factory. setDefaultHeaders reads it when each connection is
	 * constructed, so setDefaultAgent only affects connections created afterwards.
	 */
	private static String DEFAULT_AGENT = "Mozilla/5.0 (compatible; MSIE 5.01; Windows 2000)";
	
	/**
	 * May be null; then HTTP connects directly and HTTPS uses the default SSL socket factory.
	 */
	private Main main = null;
	/**
	 * Holds MDCookie objects, filled by getCookieHeaders from responses and read by
	 * writeCookieHeaders for every request made through this factory.
	 */
	private Vector cookies = new Vector();
	
	/**
	 * Constructor for the handler.
	 * @param main the Main controller
	 * of the application.
	 */
	public CustomURLStreamHandlerFactory(Main main) {
		this.main = main;
	}
	
	private static String hostHeader(URL url, int defaultPort) {
		// if we're explicitly using the non-default port, use it
		return (url.getPort() > 0 && url.getPort() != defaultPort) ? url.getHost() + ":" + url.getPort() : url.getHost();
	}

	/**
	 * conn.setRequestProperty is the override in the inner connection classes, so these defaults
	 * land in requestHeaders. Callers must assign that table before calling this.
	 */
	private void setDefaultHeaders(URL url, HttpURLConnection conn, int defaultPort) {
		conn.setRequestProperty("Host", hostHeader(url, defaultPort));
		conn.setRequestProperty("User-Agent", DEFAULT_AGENT);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Accept", "*/*");
	}

	/**
	 * Allows the <User-Agent:> header to be overridden
	 * from the default of "MSIE 5.01"
	 */
	public static void setDefaultAgent(String agentInfo) {
		DEFAULT_AGENT = agentInfo;
	}
	
	/*
	 * Append a Cookie header holding every stored cookie that may be sent
	 * to the given URL.
	 */
	private void writeCookieHeaders(URL url, StringBuffer out) throws IOException {
		// Matching cookies are joined with "; " into one header, so two matching cookies produce
		// "Cookie: A; B", where A and B are their toClientHeaderValue() strings.
		StringBuffer cookieStr = new StringBuffer();
		// fill in the cookie headers as necessary
		for (int i = 0; i < cookies.size(); i++) {
			MDCookie cookie = (MDCookie) cookies.elementAt(i);
			if (cookie.canSendTo(url)) {
				if (cookieStr.length() > 0) { cookieStr.append("; "); }
				cookieStr.append(cookie.toClientHeaderValue());
			}
		}
		// if any cookie headers... dump 'em in
		if (cookieStr.length() > 0) {
			// No Cookie line is written when no stored cookie matches the URL.
			out.append("Cookie: ").append(cookieStr).append("\r\n");
		}
	}

	/*
	 * Retrieve any cookies adhering to the current URL specification. We check
	 * the Set-Cookie header, and parse out the values.
	 * 
	 * NOTE: we do not support the Set-Cookie2 header.
	 */
	private void getCookieHeaders(URL url, Hashtable headers) {
		// The response header table keeps one value per key, so only the last Set-Cookie line of a
		// response is seen here.
		Enumeration keys = headers.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equalsIgnoreCase("Set-Cookie")) {
				try {
					// insert the cookie
					MDCookie cookie = new MDCookie(url, (String) headers.get(key));
					// A cookie that could not be sent back to the URL that set it is not stored.
					if (!cookie.canSendTo(url))
						continue;
					// check for cookie class in the current set of cookies
					for (int i = 0; i < cookies.size(); i++) {
						MDCookie oldCookie = (MDCookie) cookies.elementAt(i);
						if (cookie.overrides(oldCookie))
							cookies.removeElement(oldCookie);
					}
					// The new cookie is appended after any stored cookies it overrides have been
					// removed.
					cookies.addElement(cookie);
				} catch (Exception e) {
					// A cookie that fails to parse is only logged; the response is still
					// processed.
					System.err.println("Error setting cookie: " + e);
				}
			}
		}
	}

	/**
	 * URLStreamHandlerFactory method. 
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Matching is case-insensitive. Returning null for other protocols lets java.net.URL fall
		// back to its built-in handler.
		if (protocol.toUpperCase().equals("HTTP")) {
			return new HttpURLConnectionHandler();
		} else if (protocol.toUpperCase().equals("HTTPS")) {
			return new HttpsURLConnectionHandler();
		}
		return null;
	}
	
	/*
	 * 
	 * Handler: creates a URLConnection
	 * 
	 */
	
	private class HttpsURLConnectionHandler extends URLStreamHandler {
		/**
		 * Nothing is sent here; the request goes out on the connection's first connect().
		 */
		public URLConnection openConnection(URL url) {
			return new HttpsURLConnectionImpl(url);
		}
	}
	
	private class HttpURLConnectionHandler extends URLStreamHandler {
		/**
		 * Each URL.openConnection() call gets a fresh connection with its own socket and header
		 * tables.
		 */
		public URLConnection openConnection(URL url) {
			return new HttpURLConnectionImpl(url);
		}
	}
	
	
	/* 
	 * 
	 * HTTP protocol
	 * 
	 */

	private class HttpURLConnectionImpl extends HttpURLConnection {
	
		/**
		 * Counts redirects followed by this connection object and is never reset.
		 */
		private int redirections = 0;
		private Socket socket;
		private DataInputStream in;
		private OutputStream out;
		/**
		 * Request body buffer created by getOutputStream(); connect() sends its contents once,
		 * after the headers.
		 */
		private ByteArrayOutputStream bos = null;
		private Hashtable headers, requestHeaders;
		/**
		 * Makes beginResponse() parse the status line and headers only once per request; it is
		 * cleared again before a redirect's reconnect.
		 */
		private boolean begunResponse = false;
		/**
		 * A null proxyHost means a direct connection. proxyAuth holds the Base64 of "user:pass"
		 * for a Basic Proxy-Authorization header.
		 */
		private String proxyHost = null, proxyAuth = null;
		private int proxyPort = 80;
		
	
		/**
		 * Proxy settings are read once, at construction, so later preference changes do not affect
		 * an existing connection.
		 */
		public HttpURLConnectionImpl(URL url) {
			super(url);
			if (main != null) {
				UserPreferences prefs = main.getPreferences();
				proxyAuth = null;
				if (prefs.getBoolSetting("net.use_proxy", false)){
					proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
					proxyPort = prefs.getIntSetting("net.proxy_port", 80);
					if (prefs.getBoolSetting("net.auth_proxy", false)) {
						String proxyUser = prefs.getSetting("net.proxy_user", "");
						String proxyPass = prefs.getSetting("net.proxy_pass", "");
						proxyAuth = StringUtils.base64Encode(proxyUser + ":" + proxyPass);
					}
				}
			}
			headers = new Hashtable();
			requestHeaders = new Hashtable();
			setDefaultHeaders(url, this, getDefaultPort());
		}
	
		/* (non-Javadoc)
		 * @see java.net.HttpURLConnection#usingProxy()
		 */
		public boolean usingProxy() {
			return proxyHost != null;
		}

		protected int getDefaultPort() {
			return 80;
		}

		/**
		 * Stores into this class's own table, so a later call with the same name replaces the
		 * value, defaults included. Keys are case-sensitive, so "host" and "Host" would both be
		 * sent.
		 */
		public void setRequestProperty(String property, String val) {
			requestHeaders.put(property, val);
		}

		/**
		 * Returns at once if already connected. Any body must be fully written to the
		 * getOutputStream() buffer before this runs, because the buffer is read only here.
		 */
		public synchronized void connect() throws IOException {
			if (connected) { return; }
			begunResponse = false;
			if (DEBUG) {  System.err.println("connecting to: " + url); }			
			if (usingProxy()) {
				// directly connect to proxy
				socket = new Socket(proxyHost, proxyPort);
			} else {
				// directly connect to server
				socket = new Socket(url.getHost(), (url.getPort() == -1 ? getDefaultPort() : url.getPort()));
			}
			// The read timeout applies to every later read, including header and body reads
			// through getInputStream().
			if (DEBUG) {
				socket.setSoTimeout(300000); // 5 min
			} else { 
				socket.setSoTimeout(180000);  // 3 mins should hopefully be more than enough
			}
			in = new DataInputStream(DEBUG ? new EchoInputStream(socket.getInputStream()) : socket.getInputStream());
			out = socket.getOutputStream();
			if (DEBUG) {	out = new EchoOutputStream(out); }
			connected = true;
			// if using a proxy, we pass the entire URL, even though we are still
			// connecting directly to the proxy.
			StringBuffer msg = new StringBuffer();
			if (usingProxy()) {
				msg.append(method).append(" ").append(url).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");
				if (proxyAuth != null) {
					msg.append("Proxy-Authorization: Basic ").append(proxyAuth).append("\r\n");
				}
			} else {
				String file = url.getFile();
				if (file == null || file.trim().length() <= 0) {
					file = "/";
				}
				msg.append(method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");			
			}
			byte postData[] = null;
			// A POST always gets a Content-Length, even an empty one ("Content-Length: 0"), and so
			// does any method with buffered bytes.
			if (method.equals("POST") || (bos != null && bos.size() > 0)) {
				// add the data to be sent
				postData = (bos != null ? bos.toByteArray() : (new byte[0]));
				requestHeaders.put("Content-Length", String.valueOf(postData.length));
			}
			// Hashtable enumeration order is not insertion order, so header order on the wire is
			// unspecified.
			for (Enumeration keys = requestHeaders.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				msg.append(key).append(": ").append(requestHeaders.get(key)).append("\r\n");
			}
			writeCookieHeaders(url, msg);
			msg.append("\r\n");
			// Headers end with the blank line appended above, and the body follows immediately.
			out.write(msg.toString().getBytes("UTF8"));
			if (postData != null) {
				out.write(postData);
			}
			out.flush();
		}
		
		/**
		 * Reached through the public getters after connect(). It reads from the current socket and
		 * may replace url, method, in and the socket when it follows a redirect.
		 */
		private synchronized void beginResponse() throws IOException {
			if (begunResponse) { return; }
			begunResponse = true;
			// In this class the header table is not cleared between passes, so headers from a 100
			// response stay unless the final response overwrites them.
			boolean gotResponseHeaders = false;
			while (!gotResponseHeaders) {
				// read the first line
				String statusLine = in.readLine();
				// ignore blank lines
				while (statusLine != null && statusLine.trim().length() <= 0) {
					statusLine = in.readLine();
				}
				if (statusLine == null) {
					throw new IOException("Connection dropped by server");
				}
				statusLine = statusLine.trim();
				String protocol = "";
				responseCode = -1; responseMessage = "";
				// skip protocol info
				int idx = statusLine.indexOf(' ');
				// The status line needs a space after the protocol. "HTTP/1.1 200 OK" gives code 200
				// and message "OK"; "HTTP/1.1 200 " (trimmed above) or "HTTP/1.1 200" with no reason
				// phrase gives code 200 and an empty message. A non-numeric code throws
				// NumberFormatException.
				if (idx < 0) { throw new IOException("Invalid HTTP response: " + statusLine); }
				// The protocol token is parsed out but not used afterwards.
				protocol = statusLine.substring(0, idx);
				int startIdx = idx + 1;
				idx = statusLine.indexOf(' ', idx+1);
				if (idx < 0) { idx = statusLine.length(); }
				responseCode = Integer.parseInt(statusLine.substring(startIdx, idx).trim());
				startIdx = idx + 1;
				responseMessage = statusLine.substring(Math.min(startIdx, statusLine.length()));
				// parse response headers
				while (true) {
					// DataInputStream.readLine accepts \n, \r or \r\n as a terminator, and a truly
					// empty line ends the header block.
					String inp = in.readLine();
					if (inp == null) {
						throw new IOException("Unexpected end of HTTP headers");
					}
					if (inp.equals("")) {
						// end of headers found
						break;
					}
					// The line splits at its first colon only, so "Content-Type: text/html; x=a:b"
					// is stored as key "content-type" with value "text/html; x=a:b". Lines without
					// a colon keep their original case.
					int colIdx = inp.indexOf(":");
					if (colIdx >= 0) {
						String key = inp.substring(0, inp.indexOf(":"));
						String val = inp.substring(inp.indexOf(":")+1);
						// A repeated header name overwrites the earlier value.
						headers.put(key.trim().toLowerCase(), val.trim());
					} else {
						// assume a key with no value
						headers.put(inp.trim(), "");
					}
				}
				// handle cookie headers
				getCookieHeaders(url, headers);
				// skip interim "100 Continue" responses
				gotResponseHeaders = responseCode != 100;
			}
			// handle chunked transfers.
			String xferEncoding = (String) headers.get("transfer-encoding");
			// The chunk decoding sits under the DataInputStream, so getInputStream() returns the
			// decoded body.
			if (xferEncoding != null && xferEncoding.equalsIgnoreCase("chunked")) {
				in = new DataInputStream(new ChunkedInputStream(in));
			}
			if (getFollowRedirects() &&
					(responseCode >= 300 && responseCode < 400) &&
					headers.containsKey("location") &&
					new URL(url, (String) headers.get("location")).getProtocol().equalsIgnoreCase(url.getProtocol())) {
				// handle redirections, up to MAX_REDIRECTS of them
				url = new URL(url, (String) headers.get("location")); // may be relative to the site we're contacting.
				// The Host default was computed for the original URL at construction, so it must
				// be recomputed for the new target.
				requestHeaders.put("Host", hostHeader(url, getDefaultPort()));
				// Every followed redirect turns the request into a body-less GET, whatever the 3xx
				// code.
				method = "GET";
				bos = null;
				requestHeaders.remove("Content-Length");
				redirections++;
				if (redirections > MAX_REDIRECTS) {
					throw new IOException("Too many URL redirections (" + redirections + ")");
				}
				// HTTP_RESET is only a placeholder; the nested beginResponse() sets the real code.
				responseCode = HTTP_RESET;
				responseMessage = "";
				headers.clear();
				// Clearing connected lets connect() open a new socket to the new URL, through the
				// proxy if one is configured.
				try { socket.close(); } catch (IOException e) { }
				connected = false;
				begunResponse = false;
				connect();
				// The recursion depth is bounded by the MAX_REDIRECTS check above.
				beginResponse();
			}
		}
	
		/**
		 * Calling this sends the request and reads the response headers if that has not happened
		 * yet.
		 */
		public int getResponseCode() throws IOException {
			connect();
			beginResponse();
			return responseCode;
		}
	
		public String getResponseMessage() throws IOException {
			connect();
			beginResponse();
			return responseMessage;
		}
	
		/**
		 * Keys are stored lowercased, so callers must ask for "location", not "Location". Any
		 * connect or parse failure returns null.
		 */
		public String getHeaderField(String key) {
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				return null;
			}
			return (String) headers.get(key);
		}
	
		/**
		 * Falls back to "text/html" when the header is missing or the exchange failed.
		 */
		public String getContentType() {
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			String val = getHeaderField("content-type");
			if (val == null) { return "text/html"; }
			return val;
		}
	
		/**
		 * Switches the default GET to POST; other methods set earlier are kept. Bytes written
		 * after connect() are never sent.
		 */
		public synchronized OutputStream getOutputStream() throws IOException {
			if (this.bos == null) { bos = new ByteArrayOutputStream(); }
			if ("GET".equals(this.method)) {
				this.method = "POST";
			}
			return bos;
		}
	
		/**
		 * Returns the stream of the final response after any redirects, wrapped for chunked
		 * decoding when needed.
		 */
		public synchronized InputStream getInputStream() throws IOException {
			connect();
			beginResponse();
			return in;
		}
	
		/**
		 * Before connect() the socket is null; the resulting exception is swallowed along with
		 * close errors.
		 */
		public void disconnect() {
			try { socket.close();	} catch (Exception e) { }
		}
	
	}
	/*
	 * 
	 * Miscellaneous helper streams.
	 * 
	 */
	
	private class EchoInputStream extends InputStream {
		/**
		 * Only read() is overridden, and InputStream's bulk reads call it byte by byte, so every
		 * byte read is echoed.
		 */
		private InputStream in;
		EchoInputStream(InputStream in) { this.in = in; }
		public int read() throws IOException {
			int b = in.read();
			if (b >= 0) {
				// display only normal characters and whitespace
				if ((b >= 0x20 && b <= 0x80) || b == 0x0a || b == 0x0d) {
					System.err.write(b);
				} else {
					System.err.write('?');
				}
			}
			return b;
		}
	}

	// echoes everything written to stderr
	private class EchoOutputStream extends OutputStream {
		/**
		 * The single-byte write masks non-printable bytes, while the array writes echo raw bytes.
		 */
		private OutputStream out;
		EchoOutputStream(OutputStream out) { this.out = out; }
		public void write(int b) throws IOException {
			out.write(b);
			if ((b >= 0x20 && b <= 0x80) || b == 0x0a || b == 0x0d) {
				System.err.write(b);
			} else {
				System.err.write('?');
			}
		}
		public void write(byte[] b) throws IOException {
			out.write(b);
			System.err.write(b);
		}
		public void write(byte[] b, int offset, int len) throws IOException {
			out.write(b, offset, len);
			System.err.write(b, offset, len);
		}
		public void close() throws IOException { out.close(); }
		public void flush() throws IOException {
			// Flushes the wrapped socket stream so the request actually leaves.
			super.flush();
			out.flush();
		}
	}
	
	/* 
	 * 
	 * HTTPS protocol
	 * 
	 */
	private class HttpsURLConnectionImpl extends HttpURLConnection {

		/**
		 * usingProxy only feeds usingProxy(); routing through a proxy is left to the HttpsHelper.
		 */
		private int redirections = 0;
		private Socket sslSocket;
		private DataInputStream in;
		private OutputStream out;
		private Hashtable headers;
		private ByteArrayOutputStream bos = null;
		private Hashtable requestHeaders;
		private File certFile;
		private boolean begunResponse = false, usingProxy = false;

		protected int getDefaultPort() { return 443; }

		public HttpsURLConnectionImpl(URL url) {
			super(url);
			if (main != null) {
				UserPreferences prefs = main.getPreferences();
				usingProxy = prefs.getBoolSetting("net.use_proxy", false);
				// Overwrites the shared static DEBUG flag, so it also affects HTTP connections
				// created later.
				DEBUG = Main.DEBUG; 
			}
			headers = new Hashtable();
			requestHeaders = new Hashtable();
			setDefaultHeaders(url, this, getDefaultPort());
		}

		public void setRequestProperty(String property, String val) {
			requestHeaders.put(property, val);
		}
		
		public boolean usingProxy() {
			return usingProxy;
		}

		public synchronized void connect() throws IOException {
			if (connected) { return; }
			// Always logged, unlike the HTTP path, which logs only in DEBUG mode.
			System.err.println("connecting to: " + url);			
			try {
				HttpsHelper helper = (main != null ? main.getHttpsHelper() : null);
				int port = (url.getPort() == -1 ? getDefaultPort() : url.getPort());
				sslSocket = null;
				if (helper == null) {
					// Setting the endpoint identification algorithm to "HTTPS" makes the TLS
					// handshake check the server certificate against the host name.
					sslSocket = SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
					SSLParameters sslParams = ((SSLSocket) sslSocket).getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) sslSocket).setSSLParameters(sslParams);
				} else {
					sslSocket = helper.getSSLSocket(url.getHost(), port);
				}
				// Ten-minute read timeout for the whole exchange, including body reads.
				sslSocket.setSoTimeout(600000); // 10 mins should hopefully be more than enough
				in = new DataInputStream(DEBUG ? new EchoInputStream(sslSocket.getInputStream()) : sslSocket.getInputStream());
				out = sslSocket.getOutputStream();
				if (DEBUG) {	out = new EchoOutputStream(out); }
				connected = true;
				// we send the actual file part only
				String file = url.getFile();
				if (file == null || file.trim().length() <= 0) {
					file = "/";
				}
				StringBuffer msg = new StringBuffer();
				msg.append(method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");
				byte postData[] = null;
				if (method.equals("POST") || (bos != null && bos.size() > 0)) {
					// add the data to be sent
					postData = (bos != null ? bos.toByteArray() : (new byte[0]));
					requestHeaders.put("Content-Length", String.valueOf(postData.length));
					// Re-puts "close", replacing any Connection value a caller set, whenever a
					// body is sent.
					requestHeaders.put("Connection", "close");
				}
				for (Enumeration keys = requestHeaders.keys(); keys.hasMoreElements();) {
					Object key = keys.nextElement();
					msg.append(key).append(": ").append(requestHeaders.get(key)).append("\r\n");
				}
				writeCookieHeaders(url, msg);
				msg.append("\r\n");
				out.write(msg.toString().getBytes("UTF8"));
				if (postData != null) {
					out.write(postData);
				}
				out.flush();
			} catch (Exception e) {
				if (e instanceof IOException) { 
					throw (IOException) e;
				} else {
					throw new IOException(String.valueOf(e));
				}
			}
		}

		private synchronized void beginResponse() throws IOException {
			if (begunResponse) { return; }
			begunResponse = true;
			boolean gotResponseHeaders = false;
			while (!gotResponseHeaders) {
				// Cleared on every pass so headers of a 100 response are discarded before the
				// final response is read.
				headers.clear();
				// read the first line
				String statusLine = in.readLine();
				// ignore blank lines
				while (statusLine != null && statusLine.trim().length() <= 0) {
					statusLine = in.readLine();
				}
				if (statusLine == null) {
					throw new IOException("Connection dropped by server");
				}
				statusLine = statusLine.trim();
				String protocol = "";
				responseCode = -1; responseMessage = "";
				// skip protocol info
				int idx = statusLine.indexOf(' ');
				if (idx < 0) { throw new IOException("Invalid HTTP response: " + statusLine); }
				protocol = statusLine.substring(0, idx);
				int startIdx = idx + 1;
				idx = statusLine.indexOf(' ', idx+1);
				if (idx < 0) { idx = statusLine.length(); }
				responseCode = Integer.parseInt(statusLine.substring(startIdx, idx).trim());
				startIdx = idx + 1;			
				responseMessage = statusLine.substring(Math.min(startIdx, statusLine.length()));
				// parse response headers			
				while (true) {
					String inp = in.readLine();
					if (inp == null) {
						throw new IOException("Unexpected end of HTTP headers");
					}
					if (inp.equals("")) {
						// end of headers found
						break;
					}
					int colIdx = inp.indexOf(":");
					if (colIdx >= 0) {
						String key = inp.substring(0, inp.indexOf(":"));
						String val = inp.substring(inp.indexOf(":")+1);
						headers.put(key.trim().toLowerCase(), val.trim());
					} else {
						// assume a key with no value
						headers.put(inp.trim(), "");
					}
				}
				// Sees the same lowercased table as the HTTP path.
				getCookieHeaders(url, headers);
				// skip interim "100 Continue" responses
				gotResponseHeaders = (responseCode != 100);
			}
			// handle chunked transfers.
			String xferEncoding = (String) headers.get("transfer-encoding");
			if (xferEncoding != null && xferEncoding.equalsIgnoreCase("chunked")) {
				in = new DataInputStream(new ChunkedInputStream(in));
			}
			if (getFollowRedirects() && 
					(responseCode >= 300 && responseCode < 400) &&
					headers.containsKey("location") &&
					new URL(url, (String) headers.get("location")).getProtocol().equalsIgnoreCase(url.getProtocol())) {
				// handle redirection
				url = new URL(url, (String) headers.get("location"));
				requestHeaders.put("Host", hostHeader(url, getDefaultPort()));
				method = "GET";
				bos = null;
				requestHeaders.remove("Content-Length");
				redirections++;
				if (redirections > MAX_REDIRECTS) {
					throw new IOException("Too many URL redirections (" + redirections + ")");
				}
				responseCode = HTTP_RESET;
				responseMessage = "";
				headers.clear();
				try { sslSocket.close(); } catch (IOException e) { }
				connected = false;
				begunResponse = false;
				connect();
				beginResponse();
			}
		}

		public int getResponseCode() throws IOException {
			connect();
			beginResponse();
			return responseCode;
		}

		public String getResponseMessage() throws IOException {
			connect();
			beginResponse();
			return responseMessage;
		}

		/**
		 * Unlike the HTTP version, failures are printed and the lookup still runs on whatever the
		 * header table holds.
		 */
		public String getHeaderField(String key) {
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			return (String) headers.get(key);
		}

		public String getContentType() {
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			String val = getHeaderField("content-type");
			if (val == null) { return "text/html"; }
			return val;
		}

		public synchronized OutputStream getOutputStream() throws IOException {
			if (this.bos == null) { bos = new ByteArrayOutputStream(); }
			if ("GET".equals(this.method)) {
				this.method = "POST";
			}
			return bos;
		}

		public synchronized InputStream getInputStream() throws IOException {
			connect();
			beginResponse();
			return in;
		}

		/**
		 * A close before connect() hits a null socket; the exception is swallowed.
		 */
		public void disconnect() {
			try { sslSocket.close();	} catch (Exception e) { }
		}

	}	

}

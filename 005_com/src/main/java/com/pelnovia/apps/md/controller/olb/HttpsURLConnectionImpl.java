/*
 * An HTTPS connection that hands request setup, connecting, response headers and streams to an
 * HTTPURLConnectionHelper, which is built in the constructor with the factory, this connection,
 * the URL and the proxy. Only the TLS details (cipher suite and server certificates) are read
 * here, from the helper's socket.
 */
package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class HttpsURLConnectionImpl extends HttpsURLConnection {
	private final HTTPURLConnectionHelper helper;

	public HttpsURLConnectionImpl(URL url, Proxy proxy, MoneybotURLStreamHandlerFactory moneybot) {
		super(url);
		this.helper = new HTTPURLConnectionHelper(moneybot, this, url, proxy);
	}

	public URL getURL() {
		// helper is a final field assigned after super(url) returns, so the superclass URL is used
		// while it is still null.
		return this.helper == null ? super.getURL() : this.helper.getURL();
	}

	public void setRequestMethod(String method) throws ProtocolException {
		// The superclass checks the method name first and throws ProtocolException for one it
		// rejects, so the helper only ever receives accepted methods.
		super.setRequestMethod(method);
		this.helper.setRequestMethod(method);
	}

	public String getRequestMethod() {
		return this.helper.getRequestMethod();
	}

	public void disconnect() {
		this.helper.disconnect();
	}

	public boolean usingProxy() {
		return this.helper.usingProxy();
	}

	public String getCipherSuite() {
		// The helper's socket must be an SSLSocket for this cast to succeed; the suite is the one
		// negotiated in that socket's session.
		return ((SSLSocket)this.helper.getSocket()).getSession().getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		// Per the HttpsURLConnection contract, null means no client certificates were sent.
		return null;
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		// SSLSession.getPeerCertificates throws SSLPeerUnverifiedException when the server's
		// identity was not verified.
		return ((SSLSocket)this.helper.getSocket()).getSession().getPeerCertificates();
	}

	public void setRequestProperty(String property, String val) {
		this.helper.setRequestProperty(property, val);
	}

	public void addRequestProperty(String property, String val) {
		this.helper.addRequestProperty(property, val);
	}

	public String getRequestProperty(String propertyName) {
		return this.helper.getRequestProperty(propertyName);
	}

	/**
	 * connect and the three stream getters synchronize on this connection, so only one of them
	 * runs against the helper at a time.
	 */
	public synchronized void connect() throws IOException {
		this.helper.connect();
	}

	public int getResponseCode() throws IOException {
		return this.helper.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return this.helper.getResponseMessage();
	}

	public String getHeaderField(String key) {
		return this.helper.getHeaderField(key);
	}

	public Map<String,List<String>> getHeaderFields() {
		return this.helper.getHeaderFields();
	}

	public String getHeaderFieldKey(int i) {
		return this.helper.getHeaderFieldKey(i);
	}

	public String getHeaderField(int i) {
		return this.helper.getHeaderField(i);
	}

	public String getContentType() {
		return this.helper.getContentType();
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		return this.helper.getOutputStream();
	}

	public synchronized InputStream getErrorStream() {
		return this.helper.getErrorStream();
	}

	public synchronized InputStream getInputStream() throws IOException {
		return this.helper.getInputStream();
	}
}

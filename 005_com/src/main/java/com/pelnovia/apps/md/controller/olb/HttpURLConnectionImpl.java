/*
 * Implements the standard HttpURLConnection API by forwarding each overridden call to an
 * HTTPURLConnectionHelper. The constructor builds that helper from the factory, the URL, the proxy
 * and this connection. Request setup, connecting, response codes, headers and streams are all
 * answered by the helper. Only getURL and setRequestMethod also involve the superclass.
 */
package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** HttpURLConnection that delegates all of its work to an HTTPURLConnectionHelper */
public class HttpURLConnectionImpl extends HttpURLConnection {

	/**
	 * Holds all request and response state; it is assigned once in the constructor and never
	 * replaced.
	 */
	private final HTTPURLConnectionHelper helper_;

	public HttpURLConnectionImpl(URL url, Proxy proxy, MoneybotURLStreamHandlerFactory factory) {
		super(url);
		helper_ = new HTTPURLConnectionHelper(factory, this, url, proxy);
	}

	/**
	 * helper_ is only assigned after super(url) returns, so the null check makes a call made
	 * before then fall back to the superclass URL.
	 */
	public URL getURL() {
		return helper_==null ? super.getURL() : helper_.getURL();
	}

	/**
	 * The superclass runs first because it throws ProtocolException for a method it does not
	 * accept or when the connection is already connected, so the helper only records accepted
	 * methods.
	 */
	public void setRequestMethod(String method) throws ProtocolException {
		super.setRequestMethod(method);
		this.helper_.setRequestMethod(method);
	}
	
	public String getRequestMethod() {
		return this.helper_.getRequestMethod();
	}
	
	public void disconnect() {
		this.helper_.disconnect();
	}

	public boolean usingProxy() {
		return this.helper_.usingProxy();
	}

	public void setRequestProperty(String property, String val) {
		this.helper_.setRequestProperty(property, val);
	}

	public void addRequestProperty(String property, String val) {
		this.helper_.addRequestProperty(property, val);
	}

	public String getRequestProperty(String propertyName) {
		return this.helper_.getRequestProperty(propertyName);
	}

	/**
	 * The synchronized methods lock this connection object, so connect and stream retrieval on one
	 * instance do not interleave.
	 */
	public synchronized void connect() throws IOException {
		this.helper_.connect();
	}

	public int getResponseCode() throws IOException {
		return this.helper_.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return this.helper_.getResponseMessage();
	}

	public String getHeaderField(String key) {
		return this.helper_.getHeaderField(key);
	}

	public Map<String, List<String>> getHeaderFields() {
		return this.helper_.getHeaderFields();
	}

	public String getHeaderFieldKey(int i) {
		return this.helper_.getHeaderFieldKey(i);
	}

	public String getHeaderField(int i) {
		return this.helper_.getHeaderField(i);
	}

	public String getContentType() {
		return this.helper_.getContentType();
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		return this.helper_.getOutputStream();
	}

	public synchronized InputStream getErrorStream() {
		return this.helper_.getErrorStream();
	}

	public synchronized InputStream getInputStream() throws IOException {
		return this.helper_.getInputStream();
	}
}

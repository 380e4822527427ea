package com.pelnovia.apps.md.controller.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * One record of a synced transaction log: a line "type:key=value&key=value..." (keys and values
 * URL-encoded in UTF-8, the same form SyncStateWriter writes), for example
 * "mod.txn:id=...&dt=20240101&acct=3&desc=...". The type is the log type and the object type
 * separated by a '.'.
 */
class SyncTxn {
	String txnType = "";
	final Hashtable<String, String> attributes = new Hashtable<String, String>();

	/**
	 * Reads the next record from the stream into this object, replacing its contents. Blank lines
	 * are skipped. Returns false at the end of the stream.
	 */
	boolean readAttributes(InputStream in) throws IOException {
		String line;
		do {
			line = readLine(in);
			if (line == null) {
				return false;
			}
			line = line.trim();
		} while (line.length() == 0);

		attributes.clear();
		int colon = line.indexOf(':');
		String pairs;
		if (colon < 0) {
			txnType = line;
			pairs = "";
		} else {
			txnType = line.substring(0, colon);
			pairs = line.substring(colon + 1);
		}
		for (String pair : pairs.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			attributes.put(URLDecoder.decode(key, "UTF8"), URLDecoder.decode(value, "UTF8"));
		}
		return true;
	}

	/** Reads one line (UTF-8) ending in '\n'; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) {
			return null;
		}
		while (b >= 0 && b != '\n') {
			if (b != '\r') bout.write(b);
			b = in.read();
		}
		return new String(bout.toByteArray(), "UTF8");
	}

	String getStr(String key, String defaultVal) {
		String val = attributes.get(key);
		return val == null ? defaultVal : val;
	}

	long getLong(String key, long defaultVal) {
		try {
			return Long.parseLong(getStr(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	int getInt(String key, int defaultVal) {
		try {
			return Integer.parseInt(getStr(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(txnType).append(':');
		boolean first = true;
		for (Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> entry = it.next();
			if (!first) sb.append('&');
			first = false;
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}

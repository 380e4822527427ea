/*
 * Holds a user's credentials and authentication type, and turns them into or back from a
 * URL-encoded query string used as a cache form. toCacheString writes only the fields that are
 * set, and fromCacheString reads them back through URIParams.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.uri.URIParams;

import java.net.URLEncoder;

/**
 *  Auth info bundled up
 */

public class OFXAuthInfo {

	/**
	 * Authentication type codes stored in authType and written as "type=" in the cache string.
	 */
	public static final int AUTH_TYPE_FIXED     = 0;
	public static final int AUTH_TYPE_ONETIME   = 1;
	public static final int AUTH_TYPE_HWTOKEN   = 2;
	public static final int AUTH_TYPE_ANONYMOUS = 3;

	private String userId;
	private String passwd;
	private String extraAuth;
	private int authType;

	public String cacheKey = null;

	/**
	 * Anonymous login with no user, password or extra value, so toCacheString gives just "type=3".
	 */
	public OFXAuthInfo() {
		authType = AUTH_TYPE_ANONYMOUS;
	}

	public OFXAuthInfo(String userId, String passwd) {
		this.userId = userId;
		this.passwd = passwd;
		extraAuth = null;
		authType = AUTH_TYPE_FIXED;
	}

	public OFXAuthInfo(String userId, String passwd, String extraAuth, int authType) {
		this.userId = userId;
		this.passwd = passwd;
		this.extraAuth = extraAuth;
		this.authType = authType;
	}

	public int getAuthType() {
		return authType;
	}

	public String getPasswd() {
		return passwd;
	}

	public String getUserId() {
		return userId;
	}

	public boolean hasExtraAuth() {
		return extraAuth!=null;
	}

	public String getExtraAuth() {
		return extraAuth;
	}

	public String toString() {
		return toCacheString();
	}

	/**
	 * Values are URL-encoded so an '&' or '=' inside them cannot split fields. Null fields are
	 * left out, so user "a b" with password "x" and type 0 gives "type=0&userid=a+b&pass=x".
	 */
	public String toCacheString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type=");
		sb.append(authType);
		if (userId!=null) {
			sb.append("&userid=");
			sb.append(URLEncoder.encode(userId));
		}
		if (passwd!=null) {
			sb.append("&pass=");
			sb.append(URLEncoder.encode(passwd));
		}
		if (extraAuth!=null) {
			sb.append("&extra=");
			sb.append(URLEncoder.encode(extraAuth));
		}
		return sb.toString();
	}

	/**
	 * Missing keys come back as null, and a missing type defaults to AUTH_TYPE_FIXED.
	 */
	public static final OFXAuthInfo fromCacheString(String cacheString) {
		if (cacheString==null) {
			return null;
		}
		URIParams params = new URIParams(cacheString);
		return new OFXAuthInfo(params.get("userid",null), params.get("pass",null), params.get("extra",null), params.getInt("type",AUTH_TYPE_FIXED));
	}

}

package com.pelnovia.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * Simple implementation of DSAPrivateKey
 */
public class DSAPrivateKeyImpl implements DSAPrivateKey {
	
	private DSAParams params;
	private BigInteger x;

	public DSAPrivateKeyImpl (BigInteger x, DSAParams params) throws NumberFormatException {
		this.x=x;
		this.params=params;
	}
	
	/**
	 *  Gets the private key, <code>x</code>.
	 */
	public BigInteger getX() {
		return x;
	}

	/**
	 *  Gets the DSA-specific key parameters.
	 */
	public DSAParams getParams() {
		return params;
	}

	/**
	 *  Gets the name of the algorithm associated with this key. The returned
	 *  string will be "DSA".
	 *
	 *  @return "DSA"
	 */
	public String getAlgorithm() {
		return "DSA";
	}
	
	/**
	 * Custom format name, not a standard key format. getEncoded returns KeyUtil's text encoding as
	 * UTF-8 bytes.
	 */
	public String getFormat() {
		return "MD_DSA_PRIV";
	}
	
	/**
	 * Returns null when encoding fails, after printing the error to stderr, so callers must check
	 * for null.
	 */
	public byte[] getEncoded() {
		try {
			String enc=KeyUtil.encodeKey(this, null).writeToString();
			return enc.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.err.println("Error encoding DSAPublicKeyImpl: "+e);
			return null;
		}
	}
}

package com.pelnovia.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * Simple implementation of DSAPublicKey
 */
public class DSAPublicKeyImpl implements DSAPublicKey {
	
	private DSAParams params;
	private BigInteger y;

	/**
	 * Stores y and params as given, without any validation.
	 */
	public DSAPublicKeyImpl (BigInteger y, DSAParams params) throws NumberFormatException {
		this.y=y;
		this.params=params;
	}
	
	/**
	 *  Gets the public key, <code>y</code>.
	 */
	public BigInteger getY() {
		return y;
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
		return "MD_DSA_PUB";
	}
	
	/**
	 * Returns null when encoding fails, after printing the error to stderr, so callers must check
	 * for null.
	 */
	public byte[] getEncoded() {
		try {
			String enc=KeyUtil.encodeKey(this).writeToString();
			return enc.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.err.println("Error encoding DSAPublicKeyImpl: "+e);
			return null;
		}
	}
}

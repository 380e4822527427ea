/*
 * A key and string value pair, as kept in a TagSet.
 */
package com.pelnovia.apps.md.model;

public class Tag {
	String key, value;
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
	public Tag(String k, String v) { key = k; value = v; }
}

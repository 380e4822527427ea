package com.pelnovia.apps.md.controller.io;

/**
 * One key-value pair of a KVSet. Either part may be null.
 */
class KVPair
{
	final String key;
	final String value;

	KVPair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String toString()
	{
		return key + "=" + value;
	}
}

/*
 * Writes little-endian 16-bit words and one-byte-per-char strings to a stream, and counts the bits
 * needed for a value range.
 */
package com.pelnovia.awt;

import java.io.IOException;
import java.io.OutputStream;

/**
	Static helpers for writing bits and bytes to a stream.
*/
class BitUtils {
	public static byte BitsNeeded(int n) {
		byte ret=1;

		// Zero gives 0; otherwise the shifts of n-1 are counted, so 8 gives 3 and 9 gives 4.
		if (n-- == 0) return 0;
		while ((n>>=1) != 0) ret++;
		return ret;
	}

	public static void WriteWord(OutputStream os, short data) throws IOException {
		os.write(data        & 0xFF);
		os.write((data >> 8) & 0xFF);
	}

	static void WriteString(OutputStream os,String str) throws IOException {
		for(int i=0;i<str.length();i++)
			os.write((byte)str.charAt(i));
	}
}

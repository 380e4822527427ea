/*
 * Wraps an Okio source and keeps a running total of the bytes read through it.
 */
package com.zaltaria.util

import java.io.IOException

import okio.Buffer
import okio.ForwardingSource
import okio.Source

class CountingSource(source: Source): ForwardingSource(source) {
    var bytesReadCount = 0L
        private set

    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
        val bytesRead = super.read(sink, byteCount)
        // End of stream returns -1, which adds nothing, so reads of 8192 and then -1 total 8192.
        bytesReadCount += if (bytesRead.toInt() != -1) {
            bytesRead
        } else {
            0L
        }
        return bytesRead
    }
}

/*
 * Accepts a path when its last segment, lowercased, is not a dot file and is txns.out or ends in
 * .txns, .txn or .mdtxn.
 */
package com.zaltaria.tiksync

import java.util.Locale

internal class TxnFilenameFilter : Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null) return false
        var fname = filename.lowercase(Locale.ROOT)
        // Only text after the last slash counts, so "Dir/Day1.TXN" becomes "day1.txn" and is
        // accepted.
        val slashIdx = fname.lastIndexOf('/')
        if (slashIdx >= 0)
            fname = fname.substring(slashIdx + 1)

        if (fname.startsWith(".")) return false //completely ignore dot files

        if (fname == "txns.out") return true
        if (fname.endsWith(".txns")) return true
        if (fname.endsWith(".txn")) return true
        return fname.endsWith(".mdtxn")
    }
}

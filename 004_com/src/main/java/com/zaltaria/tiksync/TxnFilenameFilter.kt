/*
 * Accepts non-hidden names, ignoring case and any directory part, that are exactly txns.out or end
 * in .txns, .txn or .mdtxn. It therefore passes every name StrictTxnFileFilter accepts, and more.
 */
package com.zaltaria.tiksync

class TxnFilenameFilter : Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null) return false
        var fname = filename.lowercase()
        val slashIdx = fname.lastIndexOf('/');
        if (slashIdx >= 0) {
            fname = fname.substring(slashIdx + 1)
        }
        if (fname.startsWith(".")) {
            return false; // hidden files never match
        }
        // For example, "Out/TXNS.OUT" reduces to "txns.out" and matches, while "a.txnsx" matches
        // no branch.
        if (fname == "txns.out") {
            return true;
        } else if (fname.endsWith(".txns")) {
            return true;
        } else if (fname.endsWith(".txn")) {
            return true;
        } else if (fname.endsWith(".mdtxn")) {
            return true;
        } else {
            return false
        }
    }
}

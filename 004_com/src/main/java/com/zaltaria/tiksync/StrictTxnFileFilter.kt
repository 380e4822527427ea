/*
 * Accepts only non-hidden file names ending in .mdtxn, compared case-insensitively on the part
 * after the last slash.
 */
package com.zaltaria.tiksync

class StrictTxnFileFilter: Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null) return false
        var fname = filename.lowercase()
        val slashIdx = fname.lastIndexOf('/');
        if (slashIdx >= 0) {
            // For example, "dir/.X.MDTXN" trims to ".x.mdtxn" and is rejected as hidden.
            fname = fname.substring(slashIdx + 1)
        }
        if (fname.startsWith(".")) {
            return false; // hidden files never match
        }
        return if (fname.endsWith(".mdtxn")) {
            true;
        } else {
            false
        }
    }
}

package com.zaltaria.tiksync

import java.util.Locale

//This filter is slightly more strict than the generic TxnFilenameFilter,
//only accepting files with the ".mdtxn" suffix.
internal class StrictTxnFilenameFilter : Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null) return false

        // Lowercasing first makes the suffix check case-insensitive, so "A.MDTXN" passes.
        var fname = filename.lowercase(Locale.ROOT)
        val slashIdx = fname.lastIndexOf('/')
        if (slashIdx >= 0)
            fname = fname.substring(slashIdx + 1)

        // Dot files are rejected even with a .mdtxn suffix.
        if (fname.startsWith(".")) return false
        return fname.endsWith(".mdtxn")
    }
}

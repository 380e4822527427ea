/*
 * Orders files oldest first by modification time; missing or unreadable files report zero and so
 * sort first.
 */
package com.pelnovia.apps.md.view.gui

import java.io.File
import kotlin.comparisons.compareValues

class FileLastModifiedComparator: Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.lastModified(), b.lastModified())
    }
}

/*
 * Filters files by extension for Swing file choosers and java.io directory listings. The
 * constructor normalizes the extension list once, and both accept methods compare a name's
 * lowercased suffix against it.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.util.StringUtils
import java.io.File
import java.io.FilenameFilter
import java.util.Locale
import javax.swing.filechooser.FileFilter

class FileExtensionFilter @JvmOverloads constructor(acceptableExtensions: List<String>, defaultExtension: String? = null) : FileFilter(), FilenameFilter {

    private val mutableExtensions : ArrayList<String>
    val extensions : List<String>
        get() = mutableExtensions

    val defaultExtension = defaultExtension?.removePrefix(".")?.lowercase(Locale.ROOT)

    init {
        mutableExtensions = ArrayList<String>()
        acceptableExtensions.forEach { ext ->
            var cleanExt = ext.lowercase(Locale.ROOT)
            // remove leading "." if necessary
            while (cleanExt.startsWith(".")) {
                cleanExt = cleanExt.removeRange(0, 1)
            }
            // Blank entries are dropped and each extension is kept once, so [".TXT", "..txt", ""]
            // yields just ["txt"].
            if (cleanExt.isNotBlank() && !mutableExtensions.contains(cleanExt)) {
                mutableExtensions.add(cleanExt)
            }
        }
    }

    override fun accept(dir: File, name: String): Boolean {
        val ndx = name.lastIndexOf('.')
        // ndx <= 0 means names with no dot, and dotfiles such as ".txt", have no extension;
        // "file." yields a blank extension and is rejected.
        val extension = if (ndx <= 0) null else name.substring(ndx + 1).lowercase(Locale.ROOT)
        return !StringUtils.isBlank(extension) && extensions.contains(extension)
    }

    /**
     * Directories always pass, so a chooser can still navigate into them.
     */
    override fun accept(f: File): Boolean = f.isDirectory || accept(f.parentFile ?: File("."), f.name)

    override fun getDescription(): String {
        return "Pelnovia Files"
    }
}

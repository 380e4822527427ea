package com.pelnovia.apps.md.view.gui

import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.Main
import com.pelnovia.util.Platform
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * An extension of FileDialog which remembers the chosen filename once the
 * dialog is hidden.
 *
 * When the filename filter is a FileExtensionFilter and the chosen filename
 * has no extension, the filter's default extension is added to the filename,
 * and the user is asked before a file that already exists is used.
 */

class MDFileDialog : FileDialog {
    private var cachedFilename: String? = null

    constructor(parent: Dialog?, title: String?, mode: Int) : super(parent, title, mode)
    constructor(parent: Frame?, title: String?, mode: Int) : super(parent, title, mode)
    constructor(parent: Frame?) : super(parent, "", FileDialog.LOAD)
    constructor(parent: Frame?, title: String?) : super(parent, title, FileDialog.LOAD)

    /**
     * While the dialog is showing this returns the raw selection. Once hidden, an accepted result
     * is cached, so the extension and overwrite checks do not run again.
     */
    override fun getFile(): String? {
        if (isVisible) return super.getFile()
        val cachedF = cachedFilename
        cachedF?.let { return it }

        var filename: String? = super.getFile()
        val dirPath = directory
        val filter = filenameFilter as? FileExtensionFilter
        val defaultExtension = filter?.defaultExtension
        // With no directory, name or default extension there is nothing to append, so the name is
        // cached as chosen.
        if (StringUtils.isBlank(dirPath) ||
            StringUtils.isBlank(filename) ||
            StringUtils.isBlank(defaultExtension)
        ) {
            cachedFilename = filename
            return filename
        }

        // don't add the extension when running sandboxed on macOS
        if (Platform.isMac()) {
            val pHelper = Main.mainObj.platformHelper
            if (pHelper.isConstrainedToSandbox) {
                cachedFilename = filename
                return filename
            }
        }

        // The name is known not to be blank here. For example, "report" with default extension
        // "csv" becomes "report.csv", while "report.txt" is kept.
        val basename = StringUtils.stripExtension(filename!!)
        val extension = StringUtils.getExtensionFromFilename(filename) ?: ""
        if (StringUtils.isBlank(extension) && !StringUtils.isBlank(dirPath)) {
            val newFile: File
            filename = "$basename.$defaultExtension"
            newFile = File(dirPath, filename)
            // The question is only asked when an extension was added. Declining returns null and
            // caches nothing, so the next call asks again.
            if (newFile.exists()) {
                val ui = Main.mainObj.ui
                val fileExistsQ = MDStrings.getSingleton().file_exists_q
                if (!ui.askQuestion(fileExistsQ)) {
                    return null
                }
            }
        }
        cachedFilename = filename
        return filename
    }

    /**
     * Shows the file dialog and returns the selected file, if any, or null
     * if the user does not choose any file.
     *
     * If a non-null [defaultBaseFilename] is provided, it will be used to create a valid filename; any non-filename-safe characters will be removed.
     * This default base filename will be set on the dialog as its initially selected filename.
     * The user may still change the name and overwrite it.
     *
     * If a non-null [defaultExtension] is provided, it will be put "onto" the end of the default filename after the base name.
     * If no [defaultExtension] is given, then an attempt is made to extract the extension from the current filename filter set on the dialog.
     */
    @JvmOverloads
    fun showAndReturnFile(
        defaultBaseFilename: String? = null,
        defaultExtension: String? = null
    ): File? {
        // An explicit extension takes precedence over the filter's default.
        val defaultExt = defaultExtension ?: (filenameFilter as? FileExtensionFilter)?.defaultExtension
        val defaultName = defaultBaseFilename?.let { StringUtils.stripNonFilenameSafeCharacters(it) }
        defaultName?.let {
            val baseName = it
            // A leading dot is stripped and added back, so "csv" and ".csv" both give ".csv".
            val extension = defaultExt?.let { ".${it.removePrefix(".")}" } ?: ""
            file = baseName + extension
        }

        isVisible = true
        // This reads the selection through getFile, so the default extension is added and the
        // overwrite question is asked here.
        val filename = getFile()
        val dirPath = directory
        if (filename == null || dirPath == null) return null
        return File(dirPath, filename)
    }

    /**
     * A null filter is ignored, so an existing filter cannot be cleared through this method.
     */
    @Synchronized
    override fun setFilenameFilter(filter: FilenameFilter?) {
        // only use the filter off macOS, or on macOS Big Sur or later
        if (filter != null && (!Platform.isMac() || Platform.isBigSurOrLater())) {
            super.setFilenameFilter(filter)
        }
    }
}

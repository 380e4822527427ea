package com.zaltaria.util

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import okio.BufferedSource

/**
 * Some basic convenience IO methods
 */
object IOUtils {
    /**
     * Given a folder, an initial file name (e.g. "My Checkbook") and an expected suffix of a file name (e.g. ".pelnovia")
     * return a name for a *file* that doesn't already exist, such as My Checkbook 2.pelnovia
     * @param containerFolder The folder to check in
     * @param baseName The name of the original file, to easily find a similar name
     * @param extension The extension, which is appended to the name (a leading "." is added if missing)
     * @return A file that doesn't exist
     */
    @JvmStatic
    fun getUnusedFileNameWithBaseAndExtension(containerFolder: File?, baseName: String, extension: String): File {
        // extension is the file extension (e.g. .txt)
        var extension = extension
        // An empty extension stays empty, so the result is just the base name; only a non-empty
        // extension gains a leading dot.
        if (!StringUtils.isEmpty(extension) && !extension.startsWith(".")) {
            extension = ".$extension"
        }
        var f = File(containerFolder, baseName + extension)
        // Numbering starts at 2 because the unnumbered name counts as the first, e.g. "My
        // Checkbook.pelnovia" taken gives "My Checkbook 2.pelnovia", then " 3", and so on.
        var counter = 2
        while (f.exists()) {
            f = File(containerFolder, baseName + " " + counter + extension)
            counter++
        }
        return f
    }

    @Throws(IOException::class)
    @JvmStatic
    fun copy(src: File, dest: File) {
        // Recursively copy the file or folder
        dest.getParentFile().mkdirs()
        if (src.isFile) {
            copyFile(src, dest)
        } else {
            copyFolder(src, dest)
        }
    }

    @JvmStatic
    fun delete(file: File) {
        // Recursively delete the file or folder
        if (!file.exists()) return
        if (file.isFile) deleteFile(file)
        else deleteFolder(file)
    }

    /**
     * The output may be null, in which case the input is only counted. Returns the total bytes
     * read; flushes the output but closes neither stream.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun copyStream(inStream: InputStream, out: OutputStream?): Long {
        var n = 0L
        var r: Int
        val buf = ByteArray(1024)
        while ((inStream.read(buf).also { r = it }) >= 0) {
            if (out != null) out.write(buf, 0, r)
            n += r.toLong()
        }

        out?.flush()

        return n
    }


    /**
     * Reads as UTF-8 with line endings stripped. The stream is always closed, even on failure, and
     * errors from closing are ignored.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readlines(input: InputStream): List<String> {
        try {
            val bin = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
            var line: String? = ""
            val lines: MutableList<String> = ArrayList<String>()
            while ((bin.readLine().also { line = it }) != null) {
                lines.add(line ?: "")
            }
            return lines
        } finally {
            try {
                input.close()
            } catch (_: Exception) {
                // do nothing
            }
        }
    }

    /**
     * Reads until readUtf8Line returns null at exhaustion. The source is always closed, and errors
     * from closing are ignored.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readlines(input: BufferedSource): List<String> {
        try {
            val lines = mutableListOf<String>()
            var line : String?
            do {
                line = input.readUtf8Line()
                if (line == null) {
                    break
                }
                lines.add(line)
            } while (true)
            return lines
        } finally {
            try {
                input.close()
            } catch (_: Exception) {
                // do nothing.
            }
        }
    }


    /**
     * Reads to the end but leaves the stream open for the caller.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readFully(input: InputStream): ByteArray {
        val bout: ByteArrayOutputStream = ByteArrayOutputStream()
        copyStream(input, bout)
        return bout.toByteArray()
    }


    @Throws(IOException::class)
    fun readFileFully(filename: String): ByteArray? {
        return readFully(File(filename))
    }



    @Throws(IOException::class)
    fun readFully(file: File): ByteArray? {
        FileInputStream(file).use { fin ->
            return readFully(fin)
        }
    }

    /**
     * Return a File corresponding to a temporary folder, that we expect to have write permissions on
     */
    @JvmStatic
    fun createTempFolder(): File {
        var temp: File
        // createTempFile makes a real file; deleting it below frees the unique name so a folder
        // can be made there.
        temp = try {
            File.createTempFile("temp" + System.currentTimeMillis(), ".pelnovia")
        } catch (e: IOException) {
            // fall back to a location in the user's home directory
            System.err.println("Error creating temp file/folder: $e")
            File(System.getProperty("user.home", "."), "temp" + System.currentTimeMillis() + ".pelnovia")
        }
        // If the placeholder can't be removed, an "x" suffix gives a fresh name for the folder.
        if (!temp.delete()) {
            temp.deleteOnExit()
            temp = File(temp.getParentFile(), temp.getName() + "x")
        }
        // A failure here is only logged, and the path is returned anyway.
        if (!temp.mkdirs()) {
            System.err.println("Error creating temp folder: " + temp.absolutePath)
        }
        // deleteOnExit removes the folder only if it is empty when the JVM exits.
        temp.deleteOnExit()
        return temp
    }

    /**
     * Copies the contents of a file to another.
     *
     * @param fromFile Source file
     * @param toFile   Destination file
     */
    @Throws(IOException::class)
    @JvmStatic
    fun copyFile(fromFile: File, toFile: File) {
        // I/O errors are printed to stderr and then rethrown to the caller.
        var fromStream: FileInputStream? = null
        var toStream: FileOutputStream? = null
        try {
            fromStream = FileInputStream(fromFile)
            toStream = FileOutputStream(toFile)
            val buf = ByteArray(1024)
            var r: Int
            while ((fromStream.read(buf, 0, buf.size).also { r = it }) >= 0) {
                toStream.write(buf, 0, r)
            }
        } catch (ex: IOException) {
            System.err.println("I/O error when copyng file " + fromFile + " to: " + toFile)
            ex.printStackTrace(System.err)
            throw ex
        } finally {
            try {
                fromStream?.close()
            } catch (ex: IOException) {
            }
            // Flush, then sync, then close, each in its own try, so one failure doesn't skip the
            // later steps. Sync runs after flush so the buffered bytes also reach the disk.
            try {
                toStream?.flush()
            } catch (ex: IOException) {
            }
            try {
                toStream?.getFD()?.sync()
            } catch (ex: IOException) {
            }
            try {
                toStream?.close()
            } catch (ex: IOException) {
            }
        }
    }

    /**
     * Recursively copies a folder (src) and all the files inside to another folder (dest).  Creates the destination if necessary.
     *
     * @param src  Source folder
     * @param dest Destination folder
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFolder(src: File?, dest: File?) {
        // Null arguments return quietly instead of throwing.
        if (src == null || dest == null) return
        if (src.isDirectory) {
            if (!dest.exists()) {
                val res: Boolean = dest.mkdir()
                if (!res) {
                    val ex = IOException("Couldn't create directory " + dest.getAbsolutePath())
                    Logger.getLogger(IOUtils::class.java.getName()).log(Level.SEVERE, null, ex)
                    throw ex
                }
            }
            // list() returns null if the folder can't be read, which makes this throw.
            val files: Array<String> = src.list()!!
            for (file in files) {
                val srcFile = File(src, file)
                val destFile = File(dest, file)
                copyFolder(srcFile, destFile)
            }
        } else {
            try {
                copyFile(src, dest)
            } catch (ex: Exception) {
                // A failed file is logged and skipped, so the rest of the tree is still copied.
                Logger.getLogger(IOUtils::class.java.getName()).log(Level.SEVERE, null, ex)
            }
        }
    }

    /**
     * Recursively removes a folder and all the files inside.
     *
     * @param folder Folder to remove.
     * @return Result of function
     */
    @JvmStatic
    fun deleteFolder(folder: File): Boolean {
        // A missing folder counts as already deleted.
        if (!folder.exists()) {
            return true
        }
        if (!folder.isDirectory) {
            throw IllegalArgumentException("Expected a folder")
        }

        val files = folder.listFiles() ?: arrayOf()
        for (file in files) {
            if (file.isDirectory) {
                // The nested result is ignored. A subfolder that survives makes the final delete
                // of this folder fail, so false is still returned.
                deleteFolder(file)
            } else {
                if (!file.delete()) {
                    // Stops at the first undeletable file and leaves the later entries in place.
                    return false
                }
            }
        }

        if (!folder.delete()) {
            Logger.getLogger(IOUtils::class.java.getName())
                .log(Level.WARNING, "Could not delete folder: {0}", folder)
            return false
        }

        return true
    }

    /**
     * Removes a file or folder.
     *
     * @param file File or folder to remove.
     */
    @JvmStatic
    fun deleteFile(file: File) {
        if (file.isDirectory) {
            deleteFolder(file)
        } else {
            file.delete()
        }
    }

    /**
     * Given a directory, find any files with names containing the "oldName" string and rename them,
     * replacing "oldName" with "newName"
     */
    @JvmStatic
    fun renameFilesMatching(oldName: String, newName: String, dir: File) {
        // Only direct children are renamed. Every occurrence is replaced, e.g. "Old Old.txt" with
        // "Old"→"New" becomes "New New.txt". Failed renames are ignored.
        for (file in dir.listFiles()) {
            val name = file.name
            if (name.contains(oldName)) {
                val destName = name.replace(oldName, newName)
                val destination = File(file.parentFile, destName)
                file.renameTo(destination)
            }
        }
    }


    /**
     * Copies files and folders from a (source)directory `src` to a destination directory, `dst`.
     *
     * @param src The source directory.
     * @param dst Where to copy the files.
     * @throws IllegalArgumentException If either parameter is null.
     * @throws IOException              If this process somehow fails to copy all files and folders.
     * @throws SecurityException        If there are security restrictions that prevented us from performing
     * this operation.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyDirectoryContents(src: File?, dst: File?) {
        if (src == null || dst == null) throw IllegalArgumentException("Parameters can't be null")
        // Copies the children of src into dst, not src itself.
        for (file in src.listFiles()) {
            val newPath: File = File(dst, file.getName())
            copy(file, newPath)
        }
    }

    /**
     * Opens zip file at location specified by fileToOpen in path.
     *
     * @param fileToOpen File to open.
     * @param path       Directory to unzip into
     * @return Path to directory.
     */
    @JvmStatic
    fun openZip(fileToOpen: File?, path: String): String? {
        try {
            val data = ByteArray(2048)
            val zin: ZipInputStream = ZipInputStream(BufferedInputStream(FileInputStream(fileToOpen)))
            zin.use {
            var mdfile: File? = null
            // The trailing separator keeps a sibling folder such as "out2" from passing the prefix
            // check for "out".
            val destDir = File(path).canonicalPath + File.separator

            while (true) {
                val entry = zin.getNextEntry() ?: break
                //Extract filename and save to local file
                val filename = entry.getName()
                val newfile = File(path + File.separator + filename)
                // skip entries that would end up outside the destination folder
                if (!newfile.canonicalPath.startsWith(destDir)) {
                    continue
                }
                // The first kept entry decides the returned folder. If no entry is kept, the !!
                // below throws, and null is returned.
                if (mdfile == null) {
                    mdfile = newfile //get name of main file
                }

                if (entry.isDirectory()) {
                    // Only the parent is created here. The entry's own folder appears once a file
                    // inside it is written.
                    File(newfile.getParent()).mkdirs()
                } else {
                    File(newfile.getParent()).mkdirs()

                    FileOutputStream(newfile).use { fos ->

                    var len: Int
                    // read returns -1 at the end of the current entry, which ends this loop.
                    while ((zin.read(data).also { len = it }) > 0) {
                        fos.write(data, 0, len)
                    }
                    fos.close()
                    }
                }
            }
            //close stream
            zin.closeEntry()
            zin.close()
            return mdfile!!.getParent()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Unzips an Input Stream of a zip-file to the given folder
     * @param input the InputStream of the Zip file, to read
     * @param destinationFolder the Folder to unzip the zip into.
     * @return @true if all went successfully. If there is a problem, it will still unzip things until there's an issue.
     */
    @JvmStatic
    fun unzip(input: InputStream?, destinationFolder: File?): Boolean {
        // Returns true even if entries were skipped by the path check. On an error, entries
        // already written stay on disk.
        try {
            if ((input == null) || (destinationFolder == null)) {
                return false
            }
            val data = ByteArray(2048)
            val zin: ZipInputStream = ZipInputStream(BufferedInputStream(input))
            zin.use {
            var entry: ZipEntry? = null
            var mdfile: File? = null
            val destDir = destinationFolder.canonicalPath + File.separator

            while ((zin.getNextEntry().also { entry = it }) != null) {
                entry?.let { safeEntry ->
                    //Extract filename and save to local file
                    val filename = safeEntry.name
                    val newfile = File(destinationFolder, filename)
                    // skip entries that would end up outside the destination folder
                    if (!newfile.canonicalPath.startsWith(destDir)) {
                        return@let
                    }
                    if (mdfile == null) {
                        mdfile = newfile //get name of main file
                    }

                    if (safeEntry.isDirectory()) {
                        File(newfile.getParent()).mkdirs()
                    } else {
                        File(newfile.getParent()).mkdirs()

                        FileOutputStream(newfile).use { fos ->

                        var len: Int
                        while ((zin.read(data).also { len = it }) > 0) {
                            fos.write(data, 0, len)
                        }
                        fos.close()
                        }
                    }
                }
            }
            //close stream
            zin.closeEntry()
            zin.close()
            return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Recurse through a folder, adding the files and their path within a folder to a Zip.
     * No folder entries will be added to the zip.
     * @param zipOut The ZipOutputStream
     * @param fileToZip The folder to compress
     * @param filter If given, only files and folders it accepts are added
     */
    @JvmStatic
    @Throws(IOException::class, ZipException::class)
    fun zipRecursively(zipOut: ZipOutputStream, fileToZip: File, filter: FilenameFilter?) {
        // The top item's own name becomes the first path segment, e.g. zipping folder "Docs"
        // holding a.txt gives entry "Docs/a.txt".
        addToZip(zipOut, "", fileToZip, filter)
    }

    @JvmStatic
    @Throws(IOException::class, ZipException::class)
    private fun addToZip(zipOut: ZipOutputStream, basePath: String, fileToZip: File, filter: FilenameFilter?) {

        // skip this file if it doesn't pass the filter.
        if(filter != null && !filter.accept(fileToZip.getParentFile(), fileToZip.getName())) {
            return
        }

        if (fileToZip.isDirectory()) { // construct a list of files & folders and add them.
            for (f in fileToZip.listFiles()) {
                // Entry names always use "/" as the zip format requires, whatever the platform
                // separator.
                val path = basePath + fileToZip.name + "/"
                addToZip(zipOut, path, f, filter)
            }
        } else {
            BufferedInputStream(FileInputStream(fileToZip)).use { fin ->
            zipOut.putNextEntry(ZipEntry(basePath + fileToZip.getName()))
            // copyStream flushes but doesn't close zipOut, so more entries can follow.
            copyStream(fin, zipOut)
            zipOut.closeEntry()
            fin.close()
            }
        }
    }

    /**
     * Test to see if a directory contains any files or directories
     * @param dir the folder to test
     * @return @true if the folder is empty, @false otherwise.
     */
    @JvmStatic
    fun isDirectoryEmpty(dir: File?): Boolean {
        // A null or missing folder reports false, not empty.
        return dir != null && dir.exists() && dir.listFiles()?.size == 0
    }

    /**
     * Write text to file on disk in an "atomic" manner (if supported)
     * @param stringToWrite The string to write,
     * @param outputFile The file to write to, replacing the previous file's contents
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeAtomically(stringToWrite: String, outputFile: File) {
        val bytes = stringToWrite.toByteArray(Charsets.UTF_8)
        writeAtomically(bytes, outputFile)
    }

    /**
     * Rename a file, falling back to copying it if the rename fails
     * @param oldFilePath The original file
     * @param destFilePath The destination for the file
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun renameMostlyAtomicallyWithoutNIO(oldFilePath: File, destFilePath: File) {
        // If the copy fallback runs, the original file is left in place.
        if(!oldFilePath.renameTo(destFilePath)) {
            // as a backup strategy, just copy the file.
            copyFile(oldFilePath, destFilePath)
        }
    }

    /**
     * Write data to a file on disk in an "atomic" manner (if supported)
     * @param dataToWrite The bytes to write,
     * @param outputFile The file to write to, replacing the previous file's contents
     * @throws IOException
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeAtomically( dataToWrite: ByteArray, outputFile: File) {
        // The temp file sits in the same folder so the move stays on one filesystem, which
        // ATOMIC_MOVE needs. A leftover "_" file from an earlier failure is overwritten.
        val tmpFile = File(outputFile.getParent(), "_"+outputFile.getName())
        FileOutputStream(tmpFile).use { out ->
        out.write(dataToWrite)
        out.flush()
        // Syncing before the move makes sure the data is on disk before the new name points to it.
        out.getFD().sync()
        out.close()
        }
        // Throws if the filesystem can't move atomically; there is no non-atomic fallback.
        Files.move(tmpFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Read a line from an input stream, which will *only* read one line. Bytes are read one at a time, so the
     * stream is left at the start of the next line and a caller could read from it again.
     * @return the line without its line ending, or null at the end of the stream
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readline(inStream: InputStream): String? {
        val bout = ByteArrayOutputStream()
        var ch: Int
        var foundEOF = false
        while (true) {
            ch = inStream.read()
            if (ch < 0) {
                foundEOF = true
                break
            }
            if (ch == '\n'.code) { // scan until we see a newline
                break
            }
            bout.write(ch)
        }
        // Decoding happens only after the whole line is gathered, so multi-byte UTF-8 characters
        // are never split.
        var buf = bout.toByteArray()
        // if CR, strip it.
        var numBytes = buf.size
        val CR: Byte = 0x0D
        // Only one CR directly before the newline is removed, which handles CRLF endings.
        if (buf.isNotEmpty() && buf[buf.size - 1] == CR) {
            numBytes--
        }
        // An empty final line at end of stream gives null, but "abc" with no newline at EOF still
        // returns "abc".
        if (numBytes <= 0 && foundEOF) {
            return null // EOF
        }
        return String(buf, 0, numBytes, Charsets.UTF_8)
    }
}

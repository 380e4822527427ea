package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.util.StringUtils;

import java.io.File;
import java.util.List;

import okio.BufferedSource;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a folder that can be synced to or from. Can be of different types - dropbox, local directory, or others.
 * Implementors should try to limit the number of times they hit a remote server to get data - wrap the methods they
 * use which hit remote servers with a local caching mechanism, so we avoid unnecessarily doing slow network access.
 */
public abstract class AbstractSyncFolder implements SyncFolder {
    /**
     * A sub-path if any. Will be appended to any filenames, and used as the base location for listFiles().
     */
    private String subpath = null;

    /**
     * Returns the type identifier for the remote syncing mechanism, for example 'dropbox'
     * @return the type identifier for the remote syncing mechanism
     */
    public abstract String getSyncTypeID();

    /**
     * Lists all the .txn files at the top-level of the sync folder.
     * @return a list of filenames for the .txn files at the top level of the sync folder
     * @throws Exception if an error occurs while listing the .txn files
     */
    public abstract String[] listTxnFiles() throws Exception;

    /**
     * Returns a stream of bytes for the filename in the sync folder.
     * @param filename the filename to read
     * @return a stream of bytes for the filename
     * @throws Exception if an error occurs while reading the file
     */
    @Override
    public abstract BufferedSource readFile(String filename) throws Exception;

    /**
     * Takes responsibility for closing the passed stream.
     * @param fileStream the stream of bytes to write to filename.
     */
    @Override
    public abstract void writeFile(String filename, BufferedSource fileStream) throws Exception;

    /**
     * Writes the contents of the passed source file to the filename in the sync folder.
     * @param filename the filename to write to in the sync folder
     * @param sourceFile the source file to copy data from
     * @throws Exception if an error occurs while reading the source file or writing the contents to the sync folder
     */
    public abstract void writeFile(String filename, File sourceFile) throws Exception;

    /**
     * Returns the timestamp (modified) value for the filename, in milliseconds. Returns 0 if the timestamp could
     * not be determined (for example, if the file doesn't exist).
     * @param filename the filename to return the modification-time for
     * @return the modification-time (last modification date) for the file, or 0 if the timestamp could not be determined.
     * @throws Exception if an error occurs while looking up the modification time
     */
    public abstract long getFileTimestamp(String filename) throws Exception;


    /**
     * Deletes the filename in the underlying sync folder.
     * @param filename the filename to delete from the sync folder
     * @throws Exception if an error occurs
     */
    @Override
    public abstract void delete(String filename) throws Exception;

    /**
     * Always returns the same bytes - override if you want an implementation that writes data securely to the sync folder
     * @throws Exception if an error occurs attempting to encrypt the bytes
     */
    @Override
    public byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
        // Returns the input array itself, so an unencrypted folder writes the plain test string
        // into the label file. Subclasses that encrypt must override this.
        return bytesToEncrypt;
    }

    /**
     * Returns the raw data - just redirects to readFile()
     * @param fileToRead the filename to read
     * @return a stream of bytes for the fileToRead
     * @throws Exception if an error occurs while reading the file
     */
    @Override
    public BufferedSource readUnencrypted(String fileToRead) throws Exception {
        // In a plain folder raw and stored bytes are the same. A subclass that decrypts in
        // readFile must also override this, or "unencrypted" reads would be decrypted.
        return readFile(fileToRead);
    }

    /**
     * Writes raw data - just redirects to writeFile()
     * @param fileToWrite the filename to write to
     * @throws Exception if an error occurs while writing to the file
     */
    @Override
    public void writeUnencryptedFile(String fileToWrite, BufferedSource streamToWrite) throws Exception {
        // Same rule as readUnencrypted: a subclass that encrypts in writeFile must override this
        // to keep raw writes raw.
        writeFile(fileToWrite, streamToWrite);
    }

    /**
     * Returns a list of all subfolders found in the subpath, or an empty list if no such folders are found.
     * @param subpath the path to start checking for subfolders from - if blank, then the base sync folder is used.
     * @return a list of folder names found in the subpath
     * @throws Exception if an error occurs while looking up subfolders for the subpath.
     */
    @Override
    public abstract List<String> listSubfolders(String subpath) throws Exception;

    /**
     * Null or blank means the base sync folder itself.
     */
    public String getSubpath() {
        return subpath;
    }

    public void setSubpath(String subpath) {
        this.subpath = subpath;
    }

    /**
     * Returns a sync folder for the path relative to the current sync folder. The returned
     * SyncFolder shares some state with the current SyncFolder - for example, if the current folder
     * has an active connection then the returned sync folder may share that connection.
     * @param subfolderPath the subfolder to create a new sync folder for
     * @return the newly created SyncFolder
     */
    @Override
    @NotNull
    public SyncFolder folderForPath(String subfolderPath) {
        // Whatever subpath the clone starts with is replaced on the next line.
        AbstractSyncFolder subFolder = createClonedFolder();
        // The new path is nested under this folder's subpath rather than replacing it, so repeated
        // calls nest further.
        subFolder.setSubpath(StringUtils.concatenatePaths(getSubpath(), subfolderPath));
        return subFolder;
    }

    /**
     * Clone the current SyncFolder - subclasses should create a new instance of the same subclass, but do not
     * need to worry about setting the subpath.
     * @return a clone of the current syncfolder.
     */
    protected abstract AbstractSyncFolder createClonedFolder();

    /**
     * Create a clone of this sync folder. The clone does not need to match this sync folder exactly - for example,
     * if this sync folder is connected to a remote folder through a connection and the clone is for a different
     * (but similar) remote folder then it is acceptable if the clone makes a new connection rather than reusing
     * this folder's connection. Care should always be taken however to ensure that the clone works in a similar
     * fashion, with the same type & remote folder etc.
     * @return a clone of this sync folder.
     */
    public AbstractSyncFolder cloneSyncFolder() {
        // The subclass may not copy the subpath, so it is set explicitly. The clone then points at
        // the same location.
        AbstractSyncFolder clone = createClonedFolder();
        clone.setSubpath( getSubpath() );
        return clone;
    }
}

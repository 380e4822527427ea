/*
 * Decorates another sync folder so that file contents pass through an MDSyncCipher: reads are
 * decrypted, writes are encrypted, and encryptBytes uses the cipher's encrypt cipher. Listing,
 * timestamps, existence checks, deletion and folder creation go to the wrapped folder unchanged,
 * and that folder builds the real paths from its own subpath. The unencrypted read and write
 * methods skip the cipher by going straight to the wrapped folder.
 */
package com.pelnovia.apps.md.controller.sync;

import java.io.File;
import java.util.Date;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

/**
 * Wraps a regular SyncFolder with encryption and decryption.
 */
public class EncryptedSyncFolder extends AbstractSyncFolder {

    private MDSyncCipher cipher;
    private AbstractSyncFolder wrappedSyncFolder;

    public EncryptedSyncFolder(AbstractSyncFolder wrappedSyncFolder, MDSyncCipher cipher) {
        if (wrappedSyncFolder == null) throw new NullPointerException("attempt to create EncryptedSyncFolder without a wrapped folder");
        if (cipher == null) throw new NullPointerException("attempt to create EncryptedSyncFolder without a cipher");
        this.wrappedSyncFolder = wrappedSyncFolder;
        this.cipher = cipher;
    }

    @Override
    protected AbstractSyncFolder createClonedFolder() {
        // The copy gets the wrapped folder's clone, subpath included, and a cipher from
        // cloneCipher rather than this instance's cipher object.
        return new EncryptedSyncFolder(wrappedSyncFolder.cloneSyncFolder(), cipher.cloneCipher());
    }

    @Override
    public byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
        return cipher.getEncryptCipher().doFinal(bytesToEncrypt);
    }

    @Override
    public String getSubpath() {
        // setSubpath updates both this object and the wrapped folder, and reads come from the
        // wrapped one, so a path set by folderForPath reaches the folder that resolves filenames.
        return wrappedSyncFolder.getSubpath();
    }

    @Override
    public void setSubpath(String subpath) {
        super.setSubpath(subpath);
        wrappedSyncFolder.setSubpath(subpath);
    }

    @Override
    public String getSyncTypeID() {
        return wrappedSyncFolder.getSyncTypeID();
    }

    @Override
    public String[] listTxnFiles() throws Exception {
        return wrappedSyncFolder.listTxnFiles();
    }

    @Override
    public BufferedSource readUnencrypted(String fileToRead) throws Exception {
        // Reads raw bytes from the wrapped folder with no decryption.
        return wrappedSyncFolder.readFile(fileToRead);
    }

    @Override
    public void writeUnencryptedFile(String fileToWrite, BufferedSource streamToWrite) throws Exception {
        wrappedSyncFolder.writeUnencryptedFile(fileToWrite, streamToWrite);
    }

    @Override
    public BufferedSource readFile(String filename) throws Exception {
        return cipher.getDecryptStream(wrappedSyncFolder.readFile(filename));
    }

    @Override
    public Date getModified(String path) throws Exception {
        return wrappedSyncFolder.getModified(path);
    }

    @Override
    public void writeFile(String filename, BufferedSource fileStream) throws Exception {
        wrappedSyncFolder.writeFile(filename, cipher.getEncryptStream(fileStream));
    }

    @Override
    public List<String> listFiles(String dirPath) throws Exception {
        return wrappedSyncFolder.listFiles(dirPath);
    }

    @Override
    public void writeFile(String filename, File sourceFile) throws Exception {
        // The local file's contents are encrypted as a stream and uploaded through the wrapped
        // folder's stream overload.
        wrappedSyncFolder.writeFile(filename, cipher.getEncryptStream(Okio.buffer(Okio.source(sourceFile))));
    }

    @Override
    public long getFileTimestamp(String filename) throws Exception {
        return wrappedSyncFolder.getFileTimestamp(filename);
    }

    @Override
    public void delete(String filename) throws Exception {
        wrappedSyncFolder.delete(filename);
    }

    @Override
    public void createParents() {
        wrappedSyncFolder.createParents();
    }

    @Override
    public boolean exists(String filename) throws Exception {
        return wrappedSyncFolder.exists(filename);
    }

    @Override
    public List<String> listSubfolders(String dirPath) throws Exception {
        return wrappedSyncFolder.listSubfolders(dirPath);
    }

    @Override
    public String toString() {
        return "encryptedFS(" +wrappedSyncFolder+")";
    }
}

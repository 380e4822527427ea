/*
 * Implements a sync folder on top of the Dropbox API client, mapping each filename to a path under
 * a fixed root folder plus the optional subpath. The listing methods page through listFolder
 * results with the continuation cursor until getHasMore is false, filtering by name suffix or by
 * file or folder type. Timestamps are server-modified times; a folder's time is the newest time
 * among the files directly inside it. Writes from a stream are first copied to a temporary local
 * file, then uploaded from that file in overwrite mode.
 */
package com.pelnovia.apps.md.controller.sync;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import org.jetbrains.annotations.NotNull;

public class DropboxAPISyncFolder extends AbstractSyncFolder {
    public static final String SYNC_TYPE = "dropbox_api";
    /**
     * The same client is handed to clones made by createClonedFolder, so subfolders reuse this
     * connection.
     */
    private DbxClientV2 dropbox = null;

    public DropboxAPISyncFolder(DbxClientV2 dropbox, String subpath) {
        this.dropbox = dropbox;
        setSubpath(subpath);
    }

    @Override
    protected AbstractSyncFolder createClonedFolder() {
        // folderForPath and cloneSyncFolder set the subpath again after this returns.
        return new DropboxAPISyncFolder(dropbox, getSubpath());
    }

    @Override
    public String getSyncTypeID() {
        return SYNC_TYPE;
    }

    @Override
    public String toString() {
        // Shows the base folder path, as getPathToDocFile(null) returns it.
        return "DropboxAPI:"+getPathToDocFile(null);
    }

    ///////////////////////////////////////////////////////////////////////////

    public final String getPathToDocFile(String filename) {
        String subpath = getSubpath();
        String basePath = "/.moneydancesync"+(StringUtils.isBlank(subpath)?"":"/"+subpath);
        if (StringUtils.isBlank(filename)) return basePath;
        return basePath+"/"+filename;
    }

    /** Returns null if the lookup fails because there are no files with the specified filename. */
    @Override
    public Date getModified(String filename) throws Exception {
        // A trailing slash selects folder mode: the result is the time of the newest file directly
        // inside, subfolders are ignored, and an empty folder yields null.
        if ((filename!=null) && filename.endsWith("/")) {
            // This name is passed without its trailing slash, not through getPathToDocFile.
            ListFolderResult resultsList = dropbox.files().listFolderBuilder(filename.substring(0, filename.length()-1)).start();
            Date folderDate = null;
            while (true) {
                for (Metadata metadata : resultsList.getEntries()) {
                    if (metadata instanceof FileMetadata) {
                        Date fileDate = ((FileMetadata) metadata).getServerModified();
                        // Example: files modified at 100 and 300 leave folderDate at the 300 one.
                        if (folderDate == null || (fileDate.getTime() > folderDate.getTime())) {
                            folderDate = fileDate;
                        }
                    }
                }

                if (!resultsList.getHasMore()) {
                    break;
                }

                resultsList = dropbox.files().listFolderContinue(resultsList.getCursor());
            }
            return folderDate;
        }
        String filepath = getPathToDocFile(filename);
        try {
            Metadata metadata = dropbox.files().getMetadata(filepath);
            if (metadata instanceof FileMetadata) {
                return ((FileMetadata) metadata).getServerModified();
            } else if (metadata instanceof FolderMetadata) {
                // For a folder, recurse in folder mode with the already-resolved path plus a
                // slash, which the branch above strips before listing it directly.
                return getModified(filepath+"/");
            } else {
                return null;
            }
        } catch (GetMetadataErrorException e) {
            // Only a missing path yields null; other lookup errors propagate.
            if (e.errorValue.isPath() && e.errorValue.getPathValue() == LookupError.NOT_FOUND) {
                System.err.println("Unable to get metadata for path "+filepath+": "+e);
                return null;
            }
            throw e;
        }
    }

    @Override
    public boolean exists(String filePath) throws Exception {
        while (filePath!=null && filePath.endsWith("/")) filePath = filePath.substring(0,filePath.length()-1);
        try {
            // Trailing slashes were stripped above, so x/ and x check the same path; a null or
            // blank name checks the base folder itself.
            Metadata metadata = dropbox.files().getMetadata(getPathToDocFile(filePath));
            return metadata != null;
        } catch (GetMetadataErrorException e) {
            if (e.errorValue.getPathValue() == LookupError.NOT_FOUND) {
                return false;
            }
            // something other than a missing path went wrong
            System.err.println("GetMetadataErrorException "+e);
            throw e;
        }
    }

    /** Returns 0 if the lookup fails because there are no files with the specified filename. */
    @Override
    public long getFileTimestamp(String filename) throws Exception {
        Date dt = getModified(filename);
        // A null date from getModified becomes 0, matching the no-timestamp value the base class
        // documents.
        return dt==null ? 0 : dt.getTime();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void delete(String filename) throws Exception {
        // Resolved through getPathToDocFile like every other filename here.
        dropbox.files().delete(getPathToDocFile(filename));
    }

    ///////////////////////////////////////////////////////////////////////////
    //  overrides from AbstractSyncFolder

    @Override
    public void createParents() {
        String folder = getPathToDocFile(null);
        try {
            // If the existence check fails, it is logged and creation is still tried. Creation
            // errors are also only logged, so callers carry on.
            if (exists(null)) return;
        } catch (Exception e) {
            System.err.println("unable to check the existence of '"+folder+"' to know if we should create it: "+e);
        }
        try {
            // Passing false for autorename means a name clash is not resolved by renaming the new
            // folder.
            dropbox.files().createFolderV2(folder, false);
        } catch (DbxException e) {
            System.err.println("error creating base folder '"+folder+"' : "+e);
        }
    }

    @Override
    public String[] listTxnFiles() throws Exception {
        ArrayList<String> txnFiles = new ArrayList<>();
        // Lists only the top level of the base folder, not recursively, keeping any entry whose
        // name ends in .txn.
        String folderPath = getPathToDocFile(null); // get the top level directory
        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
                String filename = metadata.getName();
                if (filename.endsWith(".txn")) {
                    txnFiles.add(filename);
                }
            }

            if (!results.getHasMore()) {
                break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }
        if (Syncer.DEBUG_DATA) System.err.println("Found "+txnFiles.size()+" txn files in folder: "+folderPath);
        return txnFiles.toArray(new String[txnFiles.size()]);
    }

    @Override
    public List<String> listFiles(String path) throws Exception {
        ArrayList<String> txnFiles = new ArrayList<>();
        // Unlike listTxnFiles, the path is resolved relative to the base folder and only file
        // entries are kept.
        String folderPath = getPathToDocFile(path);
        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    txnFiles.add(metadata.getName());
                }
            }

            if (!results.getHasMore()) {
                break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }
        if (Syncer.DEBUG_DATA) System.err.println("Found "+txnFiles.size()+" files in folder: "+folderPath);
        return txnFiles;
    }

    @Override
    public @NotNull List<String> listSubfolders(String path) throws Exception {
        ArrayList<String> txnFiles = new ArrayList<>();
        // Same paging loop as listFiles but keeps only folder entries; a blank path lists the base
        // folder.
        String folderPath = getPathToDocFile(path);
        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
                if (metadata instanceof FolderMetadata) {
                    txnFiles.add(metadata.getName());
                }
            }

            if (!results.getHasMore()) {
                break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }
        if (Syncer.DEBUG_DATA) System.err.println("Found "+txnFiles.size()+" subfolders in folder: "+folderPath);
        return txnFiles;
    }

    @Override
    public BufferedSource readFile(String filename) throws Exception {
        // Streams the download directly instead of copying it to a local file first.
        return Okio.buffer(Okio.source(dropbox.files().download(getPathToDocFile(filename)).getInputStream()));
    }

    @Override
    public void writeFile(String filename, BufferedSource input) throws Exception {
        // copy the data to a local temporary file first, and then upload from that file
        File tmpFileName = File.createTempFile("pelnovia_db_sync", "");
        if (Main.DEBUG) System.err.println("uploading file "+filename+" to path "+getPathToDocFile(filename));
        try {
            try (Sink sink = Okio.sink(tmpFileName)) {
                BufferedSink bsink = Okio.buffer(sink);
                // writeAll drains the input source to its end.
                bsink.writeAll(input);
                bsink.flush();
                // Both sinks are flushed before the file is closed and handed to the upload.
                sink.flush();
            }
            // The File overload does the actual upload.
            writeFile(filename, tmpFileName);
        } finally {
            try {
                tmpFileName.delete();
            } catch (Exception e) {
                System.err.println("error deleting tmp file " + tmpFileName.getAbsolutePath() + " after dropbox upload: " + e);
            }
        }
    }

    @Override
    public void writeFile(String filename, File sourceFile) throws Exception {
        if (Main.DEBUG) System.err.println("uploading file "+sourceFile.getAbsolutePath()+" to dropbox path "+filename);
        // The length is captured only for the debug message after the upload.
        long fileLength = sourceFile.length();
        try (FileInputStream in = new FileInputStream(sourceFile)) {
            // Overwrite mode replaces any existing file at the path, autorename off keeps the
            // exact name, and mute is set on the upload.
            dropbox.files().uploadBuilder(getPathToDocFile(filename))
                    .withMute(true)
                    .withMode(WriteMode.OVERWRITE)
                    .withAutorename(Boolean.FALSE)
                    .uploadAndFinish(in);
        }
        if (Main.DEBUG) System.err.println(" ...uploaded file to dropbox path "+filename+" with length "+fileLength);
    }
}

/*
 * Implements a sync folder on top of a Dropbox API v2 client. Every relative name is mapped under
 * a fixed root folder, plus an optional subpath, by getPathToDocFile. Each listing method pages
 * through results with the cursor until getHasMore is false, and keeps either names or entries of
 * one metadata type. Uploads first spool the input to a local temp file and then overwrite the
 * remote path. Timestamps are the server-modified times; for a folder, the timestamp is the newest
 * direct child file.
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
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPISyncFolder extends AbstractSyncFolder {
    
    public final static String SYNC_TYPE = "dropbox_api";
    
    /**
     * All remote calls go through this client. createClonedFolder shares the same instance with
     * the copy.
     */
    private DbxClientV2 dropbox = null;
    
    public DropboxAPISyncFolder(DbxClientV2 dropbox, String subpath) {
    	this.dropbox = dropbox;
    	setSubpath(subpath);
    }
    
    @Override
    protected AbstractSyncFolder createClonedFolder() {
    	return new DropboxAPISyncFolder(dropbox, getSubpath());
    }
    
    @Override
    public String getSyncTypeID() {
    	return SYNC_TYPE;
    }
    
    @Override
    public String toString() {
        return "DropboxAPI:"+getPathToDocFile(null);
    }
    
    /**
     * Example: with subpath "s", the name "a.txn" maps to root/s/a.txn. A blank subpath gives
     * root/a.txn, and a blank filename returns the base folder itself.
     */
    public final String getPathToDocFile(String filename) {

    	String subpath = getSubpath();
    	String basePath = "/.moneydancesync" + (StringUtils.isBlank(subpath)? "" : "/"+subpath);
    	if(StringUtils.isBlank(filename)) return basePath;
        return basePath+"/"+filename;
    }
    
    @Override
    public Date getModified(String filename) throws Exception {
    	
    	// A trailing slash selects the folder case. The slash is stripped and the newest
    	// server-modified time among the folder's direct child files is returned, or null if it
    	// has none. Exceptions in this branch are not caught.
    	if(filename!=null && filename.endsWith("/")) {

            ListFolderResult result = dropbox.files().listFolderBuilder(getPathToDocFile(filename.substring(0, filename.length()-1))).start();
            Date lastModified = null;
            
            while(true) {
                for (Metadata metadata : result.getEntries()) {
                	// only files contribute to the folder's time
                	if(metadata instanceof FileMetadata) {
                		Date fileDate = ((FileMetadata)metadata).getServerModified();
                		if(lastModified==null || fileDate.getTime() > lastModified.getTime()) lastModified = fileDate;
                	}
                }

                if (result.getHasMore()) {
                    result = dropbox.files().listFolderContinue(result.getCursor());
                } else {
                    break;
                }
            }
            return lastModified;
    	}
    	
        // In this branch any failure is logged and turned into null, so a missing file reads as
        // having no timestamp.
        String filepath = getPathToDocFile(filename);
        try {
        	Metadata metadata = dropbox.files().getMetadata(filepath);
        	if(metadata instanceof FileMetadata) {
        		return ((FileMetadata)metadata).getServerModified();
        	}
        	if(metadata instanceof FolderMetadata) {
        		// A folder is re-queried through the trailing-slash branch above.
        		return getModified(filename+"/");
        	}
        	return null;
        } catch (Exception e) {
        	System.err.println("Unable to get metadata for path " + filepath + ": " + e);
        }
        return null;
	}
    
    @Override
	public boolean exists(String filePath) throws Exception {
    	
    	// we allow -- even though we don't use -- directory paths in dropbox, but we trim the trailing slash
    	while(filePath!=null && filePath.endsWith("/")) filePath = filePath.substring(0,filePath.length()-1);
    				
    	try {
    		Metadata dropboxFile = dropbox.files().getMetadata(getPathToDocFile(filePath));
    		return dropboxFile!=null;
    	} catch (GetMetadataErrorException e) {
    	    // Only a NOT_FOUND lookup means false; other lookup errors and other exceptions reach
    	    // the caller.
    	    if(e.errorValue.getPathValue()==LookupError.NOT_FOUND) return false;
    	    System.err.println("GetMetadataErrorException "+e);
    	    throw e;
    	}
    }
    
    @Override
    public long getFileTimestamp(String filename) throws Exception {
    	Date dt = getModified(filename);
    	// A null date becomes 0. DocumentFolderSyncer's Math.max then falls back to its own known
    	// write time.
    	return dt==null? 0 : dt.getTime();
    }
    
    @Override
    public void delete(String filename) throws Exception {
        dropbox.files().delete(getPathToDocFile(filename));
    }
    
    @Override
    public void createParents() {
        try {
        	// Failures such as the folder already existing are logged and not thrown.
        	dropbox.files().createFolder(getPathToDocFile(null));
        } catch (DbxException e) {
        	System.err.println("error creating base folder: " + e);
        }
    }

    //This expects the base folder to exist already
    @Override
    public String[] listTxnFiles() throws Exception {

        ArrayList<String> txnFiles = new ArrayList<String>();
        
        String folderPath = getPathToDocFile(null);
        
        ListFolderResult result = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : result.getEntries()) {
            	String filename = metadata.getName();
                if (filename.endsWith(".txn")) {
                    txnFiles.add(filename);
                }
            }

            if (result.getHasMore()) {
                result = dropbox.files().listFolderContinue(result.getCursor());
            } else {
                break;
            }
        }       
        
        if(Main.DEBUG) System.err.println("Found " + txnFiles.size() + " txn files in folder: " + folderPath);
        return txnFiles.toArray(new String[txnFiles.size()]);
    }
    
    @Override
    public List<String> listFiles(String path) throws Exception {
        ArrayList<String> txnFiles = new ArrayList<String>();
        
        String folderPath = getPathToDocFile(path);
        ListFolderResult result = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : result.getEntries()) {
                // Keeps only file entries; listSubfolders below is the same loop filtered for
                // folders.
                if(metadata instanceof FileMetadata) {
                	txnFiles.add(metadata.getName());
                }
            }

            if (result.getHasMore()) {
                result = dropbox.files().listFolderContinue(result.getCursor());
            } else {
                break;
            }
        }
        
        if(Main.DEBUG) System.err.println("Found " + txnFiles.size() + " files in folder: " + folderPath);
        return txnFiles;
    }
    
    @Override
    public List<String> listSubfolders(String path) throws Exception {
        ArrayList<String> txnFiles = new ArrayList<String>();
        
        String folderPath = getPathToDocFile(path);
        ListFolderResult result = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : result.getEntries()) {
                if(metadata instanceof FolderMetadata) {
                	txnFiles.add(metadata.getName());
                }
            }

            if (result.getHasMore()) {
                result = dropbox.files().listFolderContinue(result.getCursor());
            } else {
                break;
            }
        }
        
        if(Main.DEBUG) System.err.println("Found " + txnFiles.size() + " subfolders in folder: " + folderPath);
        return txnFiles;
    }

    @Override
    public InputStream readFile(String filename) throws Exception {
    	// The returned stream reads the downloaded content as it arrives; this method does not
    	// buffer it.
    	return dropbox.files().download(getPathToDocFile(filename)).getInputStream();
    }

    @Override
    public void writeFile(String filename, InputStream in) throws Exception {
    	
    	// buffer the stream to a temp file, then upload that file
        File tmpFileName = File.createTempFile("pelnovia_db_sync", "");
        if(Main.DEBUG) System.err.println("uploading file "+filename+" to path " + getPathToDocFile(filename));
        try {
            try (FileOutputStream fout = new FileOutputStream(tmpFileName)) {
                long fileSize = 0;
                byte [] buf = new byte[2048];
                int r;
                while((r = in.read(buf))>=0) {
                    fout.write(buf,0,r);
                    fileSize += r;
                }
                // Forces the bytes to disk before the file is reopened for upload.
                fout.getFD().sync();
                fout.close();
            }

        	writeFile(filename, tmpFileName);
        } finally {
            try {
            	tmpFileName.delete();
            } catch (Exception e) {
            	System.err.println("error deleting tmp file "+tmpFileName.getAbsolutePath()+" after dropbox upload: "+e);
            }
        }
    }
    
    @Override
    public void writeFile(String basicPath, File sourceFile) throws Exception {
        if(Main.DEBUG)System.err.println("uploading file "+sourceFile.getAbsolutePath()+" to dropbox path " + basicPath);
        final long fileLength = sourceFile.length();
        // The property value is used only in the log line below.
        boolean debugMode = Boolean.valueOf(System.getProperty("pelnovia.debug", "false"));
        System.err.println("Writing file to dropbox API with debug mode="+debugMode);

        try (FileInputStream fin = new FileInputStream(sourceFile)) {
            // OVERWRITE with autorename off replaces an existing remote file in place instead of
            // creating a renamed copy. Mute suppresses client notifications for the change.
            dropbox.files()
                    .uploadBuilder(getPathToDocFile(basicPath))
                    .withMute(true)
                    .withMode(WriteMode.OVERWRITE)
                    .withAutorename(Boolean.FALSE)
                    .uploadAndFinish(fin);
        }

        if(Main.DEBUG) System.err.println(" ...uploaded file to dropbox path " + basicPath + " with length "+fileLength);

    }

}

/*
 * Base for sync folders kept on the local file system: a subclass supplies the base folder, and
 * each book's files live in a subfolder named by the book's file UUID. Every path is resolved
 * through getFile. The folder counts as connected when that subfolder exists and is readable and
 * writable; listing, reading and writing check this first and throw otherwise, and disconnecting
 * is not supported.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

abstract class GenericFSSyncFolder extends AbstractSyncFolder {

	GenericFSSyncFolder(AccountBookWrapper wrapper, SyncManager syncManager) {
		super(wrapper, syncManager);
	}

	protected File getSyncDocumentFolder() {
		File f = getSyncBaseFolder();
		// A null base folder gives null, which isConnected reports as not connected.
		if(f==null) return null;
		return new File(f, bookWrapper.getBook().getFileUUID());
	}
	
	protected abstract File getSyncBaseFolder();
	
	public abstract String toString();
	public abstract String getAccountName();

	protected final File getFile(String docSpecificPath) {
		// A blank path maps to the document folder itself, as in listTxnFiles' getFile(null).
		return StringUtils.isBlank(docSpecificPath) ? getSyncDocumentFolder() : new File(getSyncDocumentFolder(), docSpecificPath);
	}


	public long getFileTimestamp(String filename) throws Exception {
		// File.lastModified gives 0 for a missing file.
		return getFile(filename).lastModified();
	}

	@Override
	public Date getModified(String filename) throws Exception {
		File f = getFile(filename);
		return f.exists() ? new Date(f.lastModified()) : null;
	}

	@Override
	public boolean exists(String filePath) throws Exception {
		return getFile(filePath).exists();
	}
	
	public final void deleteFile(String filename) throws Exception {
		File f = getFile(filename);
		if(f.exists()) {
			// The result of delete is ignored; a missing file is a no-op.
			f.delete();
		}
	}

	public final boolean isConnected() {
		File docF = getSyncDocumentFolder();
		return docF!=null && docF.exists() && docF.canRead() && docF.canWrite();
	}

	public final boolean canDisconnect() {
		return false;
	}

	public final void disconnect() {
	}

	public final String[] listTxnFiles() throws Exception {
		if(!isConnected()) throw new Exception("Sync folder not found");
	
		File docFolder = getFile(null);
		if(docFolder!=null && docFolder.exists()) {
			// Returns bare names ending in ".txn".
			return docFolder.list(new FilenameFilter() {
				
				public boolean accept(File dir, String name) {
					return name.endsWith(".txn");
				}
			});
		}
		return new String[0];
	}
	
	public final List<String> listFiles(String path) throws Exception {
		if(!isConnected()) throw new Exception("Sync folder not found");
	
		File docFolder = getFile(path);
		if(docFolder!=null && docFolder.exists()) {
			// Only regular files are kept; Arrays.asList gives a fixed-size list.
			return Arrays.asList(docFolder.list(new FilenameFilter() {
				
				public boolean accept(File dir, String name) {
					return new File(dir,name).isFile();
				}
			}));
		}
		return new ArrayList<String>();
	}

	public final InputStream readFile(String filename) throws Exception {
		if(!isConnected()) throw new Exception("sync folder (" + this + ") not found");
		
		File f = getFile(filename);
		if(f==null || !f.exists()) throw new Exception("Attempting to read non-existent sync file: '" + filename + "' (" + f.getAbsolutePath() + ")"); 
		return new FileInputStream(f);
	}

	public final void writeFile(String filename, InputStream fileStream) throws Exception {
		if(!isConnected()) throw new Exception("sync folder (" + this + ") not found");
		
		File f = getFile(filename);
		if(f==null) throw new Exception("Attempting to write inaccessible sync file: '" + filename + "' (" + f.getAbsolutePath() + ")");
		
		File parent = f.getParentFile();
		// Missing parent folders are created before the file is opened; FileOutputStream then
		// overwrites any existing file.
		if(!parent.exists() && !parent.mkdirs()) {
			throw new Exception("Attempting to write to non-existent sync folder:" + parent.getAbsolutePath() +
				" and folder could not be created automatically");
		}
		FileOutputStream fout = new FileOutputStream(f);
		try {
			IOUtils.copyStream(fileStream,fout);
		} finally {
			fout.close();
		}
	}

	public final void writeFile(String filename, File sourceFile) throws Exception {
		if(!isConnected()) throw new Exception("sync folder (" + this + ") not found");
		FileInputStream fin = new FileInputStream(sourceFile);
		try {
			// The source stream is closed here even if the copy throws.
			writeFile(filename, fin);
		} finally {
			fin.close();
		}
	}
	
	public void syncingStopped() {
	}

}

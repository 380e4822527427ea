/*
 * Presents one remote folder under "/.moneydancesync" as an AbstractSyncFolder by calling the
 * Dropbox client API. Every method turns its relative name into a remote path with
 * getPathToDocFile, so the subpath set in the constructor decides which folder all reads, writes,
 * listings and deletes touch. Listing methods fetch the folder's metadata with its contents and
 * filter those entries by ".txn" suffix or by the directory flag. Uploads are first copied to a
 * local temporary file so that their exact length is known before being sent with
 * putFileOverwrite.
 */
package com.pelnovia.apps.md.controller.sync;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.session.WebAuthSession;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPISyncFolder extends AbstractSyncFolder {


	public static final String SYNC_TYPE = "dropbox_api";


	private WebAuthSession session = null;
	private DropboxAPI dropbox = null;

	public DropboxAPISyncFolder(DropboxAPI dropbox, String subpath) {
		this.dropbox = dropbox;
		this.setSubpath(subpath);
	}

	@Override
	protected AbstractSyncFolder createClonedFolder() {
		// The clone shares the same DropboxAPI client and keeps the same subpath, so it addresses
		// the same remote folder.
		return new DropboxAPISyncFolder(this.dropbox, this.getSubpath());
	}

	public String getSyncTypeID() {
		return SYNC_TYPE;
	}

	public String toString() {
		return "DropboxAPI:" + getPathToDocFile(null);
	}

	// dropbox remote path

	/** Retrieves the full remote (dropbox) path for a file with the given name (or folder, if no name is given).  For example,
	 * "/.moneydancesync/subpath" */
	public final String getPathToDocFile(String filename) {
		String subpath = this.getSubpath();
		// For example, subpath "abc" with filename "mdata-v1" gives
		// "/.moneydancesync/abc/mdata-v1", while a blank subpath gives
		// "/.moneydancesync/mdata-v1"; a null filename returns just the folder path.
		String basePath = "/.moneydancesync" + (StringUtils.isBlank(subpath) ? "" : ("/" + subpath));
		if (filename == null)
			return basePath;
		else
			return basePath + "/" + filename;
	}

	public Date getModified(String filename) throws Exception {
		DropboxAPI.Entry fileInfo = this.dropbox.metadata(getPathToDocFile(filename), 0, null, true, null);
		if (fileInfo == null)
			return null;
		return RESTUtility.parseDate(fileInfo.modified);
	}

	public boolean exists(String filePath) throws Exception {

		// Trailing slashes are stripped so that "a/b/" splits into parent "a" and name "b" rather
		// than an empty name.
		while (filePath.endsWith("/"))
			filePath = filePath.substring(0, filePath.length() - 1);

		if (StringUtils.isEmpty(filePath)) {
			// An empty path after trimming has no parent to list, so it is answered by a metadata
			// lookup for "/" instead.
			return this.getModified("/") != null;
		}

		int slashIdx = filePath.lastIndexOf('/');
		String parentPath = slashIdx < 0 ? "" : filePath.substring(0, slashIdx);
		String fileName = slashIdx < 0 ? filePath : filePath.substring(slashIdx + 1);


		if (Main.DEBUG)
			System.err.println("Listing folder: " + getPathToDocFile(parentPath) + ", looking for the existence of " + fileName);

		DropboxAPI.Entry syncFolderInfo = this.dropbox.metadata(getPathToDocFile(parentPath), 0, null, true, null);

		// Existence is decided by an exact, case-sensitive match of the name among the parent's
		// listed entries, files and folders alike.
		for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
			if (entry.fileName().equals(fileName)) {
				return true;
			}
		}

		if (Main.DEBUG)
			System.err.println("done listing");
		return false;
	}

	public long getFileTimestamp(String filename) throws Exception {
		Date dt = getModified(filename);
		// A null metadata result maps to 0, so the syncer's check of the state file against the
		// book's last-modified time treats the remote copy as older than any positive time.
		return dt == null ? 0 : dt.getTime();
	}

	public void delete(String filename) throws Exception {
		this.dropbox.delete(getPathToDocFile(filename));
	}

	public String[] listTxnFiles() throws Exception {
		String folderPath = getPathToDocFile(null);
		DropboxAPI.Entry syncFolderInfo = this.dropbox.metadata(folderPath, 0, null, true, null);

		ArrayList<String> txnFiles = new ArrayList<String>();
		for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
			String filename = entry.fileName();
			// Only the suffix is checked, so a folder whose name ends in ".txn" would also be
			// listed.
			if (filename.endsWith(".txn"))
				txnFiles.add(filename);
		}
		if (Main.DEBUG)
			System.err.println("Found " + txnFiles.size() + " txn files in folder: " + folderPath);
		return txnFiles.toArray(new String[txnFiles.size()]);
	}

	public List<String> listFiles(String path) throws Exception  {
		String folderPath = getPathToDocFile(path);
		DropboxAPI.Entry syncFolderInfo = this.dropbox.metadata(folderPath, 0, null, true, null);

		ArrayList<String> txnFiles = new ArrayList<String>();
		for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
			if (!entry.isDir)
				txnFiles.add(entry.fileName());
		}
		if (Main.DEBUG)
			System.err.println("Found " + txnFiles.size() + " files in folder: " + folderPath);
		return txnFiles;
	}

	@Override
	public List<String> listSubfolders(String path) throws Exception {
		String folderPath = getPathToDocFile(path);
		DropboxAPI.Entry syncFolderInfo = this.dropbox.metadata(folderPath, 0, null, true, null);

		ArrayList<String> txnFiles = new ArrayList<String>();
		for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
			if (entry.isDir)
				txnFiles.add(entry.fileName());
		}
		if (Main.DEBUG)
			System.err.println("Found " + txnFiles.size() + " subfolders in folder: " + folderPath);
		return txnFiles;
	}

	public InputStream readFile(String filename) throws Exception {
		return this.dropbox.getFileStream(getPathToDocFile(filename), null);
	}

	public void writeFile(String filename, InputStream in) throws Exception {
		// The temporary file is removed in the finally block whether or not the upload succeeds.
		File tmpFileName = File.createTempFile("pelnovia_db_sync", "");

		if (Main.DEBUG)
			System.err.println("uploading file " + filename + " to path " + getPathToDocFile(filename));

		try {
			try (FileOutputStream fout = new FileOutputStream(tmpFileName)) {
				long fileSize = 0;
				final byte[] buf = new byte[2048];
				int r;
				while ((r = in.read(buf)) >= 0) {
					fout.write(buf, 0, r);
					fileSize += r;
				}
				// Forces the copied bytes to the device before the file is reopened and its length
				// read for upload.
				fout.getFD().sync();
			}

			writeFile(filename, tmpFileName);
		}
		finally {
			try {
				tmpFileName.delete();
			}
			catch (Exception e) {
				// log an error
				System.err.println("error deleting tmp file " + tmpFileName.getAbsolutePath() + " after dropbox upload: " + e);
			}
		}
	}

	public void writeFile(String filename, File sourceFile) throws Exception {
		if (Main.DEBUG)
			System.err.println("uploading file " + sourceFile.getAbsolutePath() + " to dropbox path " + filename);

		// The length is taken before opening the stream because putFileOverwrite needs the byte
		// count up front; the call replaces any remote file already at that path.
		long fileLength = sourceFile.length();
		try (FileInputStream fin = new FileInputStream(sourceFile)) {
			this.dropbox.putFileOverwrite(getPathToDocFile(filename), fin, fileLength, null);
		}

		if (Main.DEBUG)
			System.err.println(" ...uploaded file to dropbox path " + filename + " with length " + fileLength);
	}
}

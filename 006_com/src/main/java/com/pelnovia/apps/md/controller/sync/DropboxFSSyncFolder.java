package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.File;

/**
 * <p>
 * Accesses the Dropbox folder in the user's home directory as a local filesystem.  
 * </p>
 * 
 */
class DropboxFSSyncFolder extends GenericFSSyncFolder {
	public static final String SYNC_TYPE = "dropbox_folder";

	DropboxFSSyncFolder(AccountBookWrapper wrapper, SyncManager syncManager) {
		super(wrapper, syncManager);
	}

	public boolean isConnectable() {
		File baseDir = getDropboxRootFolder();
		// Connectable only if the Dropbox folder under the home directory exists and is both
		// readable and writable.
		return baseDir!=null && baseDir.exists() && baseDir.canRead() && baseDir.canWrite();
	}
	
	@Override
	public String getSyncTypeID() {
		return SYNC_TYPE;
	}
	
	private File getDropboxRootFolder() {
		// Falls back to "." when user.home is not set.
		return new File(System.getProperty("user.home",".") , "Dropbox");
	}
	
	protected File getSyncBaseFolder() {
		return new File(getDropboxRootFolder(),".moneydancesync");
	}

	public String toString() {
		return "Dropbox Folder: " + getSyncDocumentFolder().getAbsolutePath();
	}
	
	public String getAccountName() {
		return getDropboxRootFolder().getAbsolutePath();
	}

	public boolean getConnected(SyncSettingsWindow settingsWindow) throws Exception {
		if(isConnected()) return true;
		
		File dropboxRoot = getDropboxRootFolder();
		if(dropboxRoot!=null && dropboxRoot.exists()) {
			// try to create the doc specific folder.
			File docF = getSyncDocumentFolder();
			if(docF==null) return false;
			if(!docF.exists()) {
				// Returns true if the document folder already exists or could be created.
				return docF.mkdirs();
			}
			return docF.exists() || docF.mkdirs();
		} else {
			// no Dropbox folder found, so point the user to the Dropbox site
			syncManager.mdGUI.showInternetURL("http://dropbox.com/");
			return false;
		}
	}

	public void syncingStopped() {
	}
}

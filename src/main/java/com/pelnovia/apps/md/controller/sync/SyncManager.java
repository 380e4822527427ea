/*
 * Keeps the sync settings and one Dropbox document syncer for whichever account the GUI has open,
 * and rebuilds both when a file opens or closes. The constructor registers for app events and
 * starts a first reload on a background thread. Each open or close event hides the settings window
 * and reloads again on a new thread. A reload cancels the old syncer, rereads the settings from a
 * root account parameter, builds a new syncer and starts it only if that syncer reports syncing
 * enabled.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StreamTable;

/**
 * handles syncing with dropbox
 */
public class SyncManager implements AppEventListener {
	
    public static final boolean



    DEBUG = false;

	/**
	 * SETTINGS_KEY names the root account parameter that holds the whole serialized table; the
	 * other two are keys inside that table.
	 */
	static final String AUTO_SYNC_KEY = "auto-sync",
			SETTINGS_KEY = "ext.netsync.settings",
			DAYS_TO_SYNC = "days-to-sync";
	static final int DEFAULT_DAYS_TO_SYNC = 365;
	
	PelnoviaGUI mdGUI;

	private SyncSettingsWindow settingsWindow = null;
	/**
	 * Cleared and refilled on every reload, so it reflects only the file that is currently open.
	 */
	private StreamTable settingsTable = new StreamTable();
	/**
	 * Built lazily by getDropboxSyncer, then cancelled and set to null at the start of each
	 * reload.
	 */
	private DropboxDocumentSyncer docSyncer;
	
    public SyncManager(PelnoviaGUI gui) {
            mdGUI = gui;
            mdGUI.getMain().addAppEventListener(this);
            // Runs the reload off the caller's thread; because the reload is synchronized, it
            // waits for any other synchronized call on this manager.
            new Thread("Async sync setup") { public void run() { reloadDropboxSettings(); } }.start();
    }
    
    /**
     * Does nothing when no account is open; otherwise it reuses the existing window until
     * hideSyncSettings drops it.
     */
    public synchronized void showSyncSettings() {
    	RootAccount root = mdGUI.getCurrentAccount();
    	if (root == null) {
    		return;
		}
	    if (settingsWindow == null) {
	    	settingsWindow = new SyncSettingsWindow(mdGUI, this);
    	}
	    
	    settingsWindow.setVisible(true);
    }
    
    public synchronized void hideSyncSettings() {
	    if (settingsWindow == null) {
 	    	return;
	    }
	    settingsWindow.setVisible(false);
	    // The window keeps the syncer it was built with, so dropping it here makes the next show
	    // build a window against the current syncer.
	    settingsWindow = null;
    }
    
    public synchronized void refreshSyncSettingsWindow() {
    	if (settingsWindow != null) {
    		settingsWindow.updateUIFromSettings();
    	}    	
    }
    
    /**
     * Returns the same instance until a reload clears it, then builds a new one bound to the
     * account open at that moment.
     */
    public synchronized DropboxDocumentSyncer getDropboxSyncer() {
    	if (docSyncer != null) {
    		return docSyncer;
    	}
    	
    	RootAccount root = mdGUI.getCurrentAccount();
    	docSyncer = new DropboxDocumentSyncer(this, root);
    	return docSyncer;
    }
    
    private synchronized void reloadDropboxSettings() {
    	try {
    	 	RootAccount root = mdGUI.getCurrentAccount();
        	
            // The old syncer is cancelled before the null check, so closing a file stops syncing
            // even though no new syncer replaces it.
            if (docSyncer != null) {
            	docSyncer.cancel();
            	docSyncer = null;
            }
            
        	if (root == null) {
                return;
            }
            
            // Clearing first means keys missing from the new file fall back to defaults instead of
            // keeping the previous file's values.
            settingsTable.clear();
            settingsTable.readFrom(root.getParameter(SETTINGS_KEY, "{}"));
            
        	DropboxDocumentSyncer syncer = getDropboxSyncer();
        	if (syncer == null) {
        		return;
        	}

   		    // if its not enabled do nothing
            if (!syncer.getSyncingEnabled()) {
    		    return;
            }

    		syncer.startSyncing();
    	} catch (Exception e) {
    		// Failures are only logged, so event handling continues; docSyncer may already hold
    		// the newly built syncer.
    		System.err.println("Could not create or reset dropboxSyncer" + e);
    		e.printStackTrace(System.err);
        	
    	}
    }
    
    /**
     * Whether autosyncing is enabled and we should try to write out the file automatically
     */
    boolean getAutoSyncEnabled() {
        // A missing key counts as enabled.
        return settingsTable.getBoolean(AUTO_SYNC_KEY, true);
    }
    
    int getSyncHistoryInDays() {  
        return settingsTable.getInt(DAYS_TO_SYNC, DEFAULT_DAYS_TO_SYNC);
    }
 
    /**
     * Saved at once, so each choice is written to the account parameter as soon as it is made.
     */
    void setSyncHistoryInDays(int numDays) {  
        settingsTable.put(DAYS_TO_SYNC, numDays);
        saveSettings();
    }
 
    private void saveSettings() {
        RootAccount root = mdGUI.getCurrentAccount();
        if (root != null) {
                root.setParameter(SETTINGS_KEY, settingsTable.writeToString());
        }
    }
    
    /**
     * Hides the settings window and reloads the dropbox syncer on a background thread.
     */
    private void fileChanged(RootAccount newRoot) {
            
            // The window is hidden before the reload, so it never shows a syncer that is being
            // replaced.
            new Thread() { public void run() {
                    hideSyncSettings();
                    reloadDropboxSettings();
            }}.start();
    }

    /**
     * Events are matched by prefix; an open passes the current account, a close passes null, and
     * any other event is ignored.
     */
    public void handleEvent(String appEvent) {
    	if (appEvent.startsWith("md:file:opened")) {
            fileChanged(mdGUI.getCurrentAccount());
            return;
	    }
		if (!appEvent.startsWith("md:file:closed")) {
			return;
		}
		fileChanged(null);
    }
    
}

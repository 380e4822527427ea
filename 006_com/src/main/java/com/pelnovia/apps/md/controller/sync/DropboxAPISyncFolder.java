/*
 * Keeps a per-book sync folder in the user's Dropbox account through the Dropbox REST client, and
 * links to the account by OAuth web authorization. loadSession builds a WebAuthSession, either
 * from a token pair saved in the book's local storage or as a fresh session still to be
 * authorized. linkAccount turns a linked session into a DropboxAPI client, fetches the account
 * info and creates the book's folder, and each file operation calls it first, throwing when it
 * fails. getConnected opens the authorization URL and shows a modal wait dialog while a background
 * thread polls once per second for the access token, saves it and hides the dialog. The UI thread,
 * the polling thread and the file callers share session, dropbox, haveAccessTokens and the two
 * volatile flags.
 */
package com.pelnovia.apps.md.controller.sync;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Uses the Dropbox API to read and write files as an alternative to the simpler local file
 * system on the computer where Dropbox is installed.  This class connects to dropbox using their public API.
 * </p>
 * 
 */
class DropboxAPISyncFolder extends AbstractSyncFolder {
	/**
	 * Identifier returned by getSyncTypeID.
	 */
	public static final String SYNC_TYPE = "dropbox_api";
	
	/**
	 * Local storage keys for the access token pair: waitForAuthorization writes them, loadSession
	 * reads them and disconnect removes them.
	 */
	private final String NETSYNC_ACCESS_TOKEN_KEY_PARAM = "netsync.db.access_token_key";
	private final String NETSYNC_ACCESS_TOKEN_SECRET_PARAM = "netsync.db.access_token_secret";
	
	public static String APP_KEY = "replace this with your app key from http://dropbox.com/developers/apps";
	public static String APP_SECRET = "replace this with your app secret from http://dropbox.com/developers/apps";

	/**
	 * Null until loadSession runs; disconnect sets it back to null.
	 */
	private WebAuthSession session = null;
	private boolean haveAccessTokens = false;
	/**
	 * A non-null client means the account is linked, so linkAccount returns it at once without any
	 * network call.
	 */
	private DropboxAPI dropbox = null;
	/**
	 * Set when linkAccount builds the client; getAccountName reads it.
	 */
	private DropboxAPI.Account accountInfo = null;
	
	DropboxAPISyncFolder(AccountBookWrapper accounts, SyncManager syncManager) {
		super(accounts, syncManager);
	}

	@Override
	public String getSyncTypeID() {
		return SYNC_TYPE;
	}
	
	@Override
	public String toString() {
		// With book UUID U this gives "DBAPI:/.moneydancesync/U".
		return "DBAPI:" + getPathToDocFile(null);
	}

	/**
	 * the dropbox sync is always in a sub folder of the .moneydancesync folder named with the current book's file UUID
	 */
	protected final String getPathToDocFile(String filename) {
		// Example: with book UUID U, "a.txn" maps to "/.moneydancesync/U/a.txn" and null maps to
		// the folder itself.
		String basePath = "/.moneydancesync/" + bookWrapper.getBook().getFileUUID();
		if(filename == null) {
			return basePath;
		} else {
			return basePath + "/" + filename;
		}
	}

	/**
	 * With false, an existing session is kept; with true, saved tokens are ignored (not deleted)
	 * and a fresh session to be authorized replaces the current one.
	 */
	private void loadSession(boolean clearSessionDetails) {
		if( !clearSessionDetails && session != null) {
			return;
		}
		
		LocalStorage storage =  bookWrapper.getBook().getLocalStorage();
		String accessTokenKey = storage.getString(NETSYNC_ACCESS_TOKEN_KEY_PARAM,null);
		String accessTokenSecret = storage.getString(NETSYNC_ACCESS_TOKEN_SECRET_PARAM,null);

		// Tokens are used only when both are present; if the rebuilt session is not linked,
		// haveAccessTokens keeps its earlier value.
		if(!clearSessionDetails && accessTokenKey!=null && accessTokenSecret!=null) {
			if(Main.DEBUG) System.err.println("DBAPI: loading authorized session");
			session = new WebAuthSession(new AppKeyPair(APP_KEY, APP_SECRET), Session.AccessType.DROPBOX , new AccessTokenPair(accessTokenKey, accessTokenSecret));
			if(session.isLinked()) {
				if(Main.DEBUG) System.err.println("DBAPI: loaded authorized and linked session");
				this.haveAccessTokens = true;
				syncManager.refreshSyncSettingsWindow();
			}
		} else {
			if(Main.DEBUG) System.err.println("loading session to be authorised session");
			// This session's getAuthInfo supplies the URL and request token that getConnected and
			// waitForAuthorization use.
			session = new WebAuthSession(new AppKeyPair(APP_KEY, APP_SECRET), Session.AccessType.DROPBOX);
			this.haveAccessTokens = false;
		}
		if(Main.DEBUG) System.err.println("  session: " + session);
	}

	/**
	 * if syncing was stopped, we shut down any thread which is waiting for
	 * dropbox authorization
	 */
	public synchronized void syncingStopped() {
		try {
			// Clearing the flag makes the polling loop exit after its current one-second sleep;
			// the join then waits at most 5 seconds.
			keepCheckingAuthorization = false;
			if(checkAuthorizationThread != null) {
				checkAuthorizationThread.join(5000);
			}
		} catch (Exception ex) {
			System.err.println("warning: error waiting for dropbox auth thread to finish: " + ex);
		}
	}
	
	private boolean linkAccount() {
		// if we already have a connection, return success
		loadSession(false);
		if(dropbox!=null) return true;
		
		// Both conditions are needed; without them the method reports failure and builds no
		// client.
		if( haveAccessTokens && session.isLinked()) {

			dropbox = new DropboxAPI(session);
			try {
				// This call checks that the tokens work; on failure the client is dropped, so the
				// next call tries again.
				accountInfo = dropbox.accountInfo();
			} catch (Exception ex) {
				System.err.println("getting account info from dropbox failed: " + ex);
				dropbox = null;
				return false;
			}
			
			// make sure the sync folder is present.
			String docFolderName = getPathToDocFile(null);
			try {
				if(Main.DEBUG) System.err.println("dropboxsync: ensuring doc sync folder (dropbox:" + docFolderName + ") exists ");
				// The folder is created each time a client is built, so later writes have a
				// target; errors other than 403 are only logged and linking still succeeds.
				dropbox.createFolder(docFolderName);
			} catch (DropboxServerException ex) {
				if(ex.error == DropboxServerException._403_FORBIDDEN) {
					// a 403 here is taken to mean the folder already exists
					if(Main.DEBUG) System.err.println("...yes, yes it does");
				} else {
					System.err.println("Got an unexpected error when attempting to verify dropbox sync folder: " + ex);
				}
			} catch (Exception ex) {
				if(Main.DEBUG) System.err.println("...Got an unexpected response: " + ex);
			}
			
			return true;
		} else {
			if(Main.DEBUG) System.err.println("not linked...");
			return false;
		}
	}
	
	public boolean canDisconnect() {
		return true;
	}

	/**
	 * Clearing the stored tokens means the next loadSession(false) finds none, builds an
	 * unauthorized session and resets haveAccessTokens, so linkAccount then returns false.
	 */
	public synchronized void disconnect() {
		if (session != null) {
			session.unlink();
		}
		session = null;
		dropbox = null;
		accountInfo = null;
		LocalStorage storage =  bookWrapper.getBook().getLocalStorage();
		storage.remove(NETSYNC_ACCESS_TOKEN_KEY_PARAM);
		storage.remove(NETSYNC_ACCESS_TOKEN_SECRET_PARAM);
		storage.save();
	}

	public boolean isConnected() {
		// Can make network calls and create the remote folder the first time it succeeds.
		return linkAccount();
	}

	public String getAccountName() {
		if(accountInfo != null) {
			return "Connected as: " + accountInfo.displayName;
		} else {
			// Null until linkAccount has built a client.
			return null;
		}
	}

	private Thread checkAuthorizationThread = null;
	/**
	 * Volatile because the polling thread reads it and other threads clear it.
	 */
	private volatile boolean keepCheckingAuthorization = false;
	
	/**
	 * Set by the cancel button on the event thread and read by the polling thread.
	 */
	private volatile boolean waitWindowCanceled = false;
	private JDialog waitWindow = null;

	/**
	 * Blocks the caller while the modal dialog is open; returns false after a cancel, which also
	 * disconnects, and otherwise whatever linkAccount returns.
	 */
	public synchronized boolean getConnected(SyncSettingsWindow settingsWindow) throws DropboxException {
		
		if(Main.DEBUG) System.err.println("DropboxAPI: Getting connected");
		
		// Drops any cached auth info so a new request token is taken from the fresh session built
		// next.
		webAuthInfo=null;
		
		loadSession(true);
		
		if(Main.DEBUG) System.err.println("  not linked... showing auth link");
		// getWebAuthInfo fetches and caches the auth info from the new session before the browser
		// is sent to its URL.
		syncManager.mdGUI.showInternetURL(getWebAuthInfo().url);

		PelnoviaGUI mdGUI = settingsWindow.getPelnoviaGUI();
		
		// show a window indicating that we are waiting for authorization
		this.waitWindowCanceled = false;
		// Modal, so setVisible(true) below does not return until the dialog is hidden.
		this.waitWindow = new JDialog(settingsWindow,true);
		
		JProgressBar progressBar = new JProgressBar();

		MDAction cancelAction =  new MDAction(mdGUI,"cancel") {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before hiding so that getConnected sees it once setVisible
				// returns, and the polling loop stops as well.
				waitWindowCanceled = true;
				waitWindow.setVisible(false);
			}
		};
		
		progressBar.setIndeterminate(true);
		
		JPanel waitPanel = new JPanel(new GridBagLayout());
		waitPanel.add(new JLabel(mdGUI.getStr("waiting_for_authorization")), GridC.getc(0,0).insets(12,18,4,18).center());
		waitPanel.add(progressBar, GridC.getc(0,1).insets(4,18,8,18).center());
		waitPanel.add(new JButton(cancelAction), GridC.getc(0,2).insets(10,18,12,18).center());
		
		this.waitWindow.setContentPane(waitPanel);
		this.waitWindow.pack();
		this.waitWindow.setSize(this.waitWindow.getPreferredSize());
		this.waitWindow.setLocationRelativeTo(settingsWindow);
		
		this.checkAuthorizationThread = new Thread(new Runnable() {

			public void run() {
				waitForAuthorization();
			}
		});
		this.checkAuthorizationThread.setName("Dropbox Authentication Checker");
		// Set before start so the loop's first test already sees true.
		keepCheckingAuthorization = true;
		this.checkAuthorizationThread.start();
		
		// ---- WARNING!
		// the following call blocks until the window is hidden or disposed
		this.waitWindow.setVisible(true);
		
		if(waitWindowCanceled) {
			disconnect();
			return false;
		} else {
			// we may have established our link in the meantime
			return linkAccount();
		}
		
	}
	
	/**
	 * Each round sleeps one second and then tries to trade the request token for an access token;
	 * an exception means the user has not approved yet and the loop tries again. It ends on
	 * cancel, on success or when syncingStopped clears the flag.
	 */
	private void waitForAuthorization() {

		while(!waitWindowCanceled && keepCheckingAuthorization) {
			try { Thread.sleep(1000); } catch(Exception ignored) {}
			// Returning here skips hiding the dialog, which the cancel action has already hidden.
			if(waitWindowCanceled) {
				return;
			}
			try {
				if(Main.DEBUG) System.err.println("checking for authorization on session: " + session);
				session.retrieveWebAccessToken(getWebAuthInfo().requestTokenPair);
				
				// if we got here without an exception, then we're authed
				AccessTokenPair accessToken = session.getAccessTokenPair();
				if(Main.DEBUG) System.err.println("  received access token pair");
				
				// save the tokens
				LocalStorage storage =  bookWrapper.getBook().getLocalStorage();
				// Saved tokens let a later loadSession(false) restore a linked session without
				// asking the user again.
				storage.put(NETSYNC_ACCESS_TOKEN_SECRET_PARAM, accessToken.secret);
				storage.put(NETSYNC_ACCESS_TOKEN_KEY_PARAM, accessToken.key);
				storage.save();
				
				if(Main.DEBUG) System.err.println("  stopping existing checkAuthorizationThread (success!?)");
				this.keepCheckingAuthorization = false;
				// Lets the linkAccount call in getConnected build the client once the dialog
				// closes.
				this.haveAccessTokens = true;
				if(Main.DEBUG) System.err.println("Link successful.");
			} catch (Exception ex) {
				System.err.println("Haven't yet acquired dropbox authorization: " + ex);
			}
		}
		// gotta invokeLater in order to hide window (sigh)
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// ---- note, when the window is hidden, the getConnected() call will unblock
				waitWindow.setVisible(false);				
			}
		});
	}
	
	/**
	 * Returns the server's modified time for the path under the book folder, or null when metadata
	 * returns null.
	 */
	public Date getModified(String filename) throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");

		DropboxAPI.Entry fileInfo = dropbox.metadata(getPathToDocFile(filename), 0, null, true,null);
		if(fileInfo==null) {
			return null;
		} else {
			return RESTUtility.parseDate(fileInfo.modified);
		}
		
	}
	
	/**
	 * Removes trailing slashes, lists the parent folder and compares the last path part by exact
	 * name; for example "sub/a.txn/" lists "sub" and looks for "a.txn". A path left empty is
	 * checked through getModified instead.
	 */
	public boolean exists(String filePath) throws Exception {
		while(filePath.endsWith("/")) filePath = filePath.substring(0,filePath.length()-1);
		if(StringUtils.isEmpty(filePath)) {
			return getModified("/")!=null;
		}
		int slashIdx = filePath.lastIndexOf('/');
		String parentPath = slashIdx < 0 ? "" : filePath.substring(0,slashIdx);
		String fileName = slashIdx < 0 ? filePath : filePath.substring(slashIdx+1);
		
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		
		if(Main.DEBUG) System.err.println("Listing folder: " + getPathToDocFile(parentPath) + ", looking for the existence of " + filePath);
		DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(parentPath), 0, null, true,null);

		for(DropboxAPI.Entry entry : syncFolderInfo.contents) {
			if(entry.fileName().equals(fileName)) {
				return true;
			}
		}
		if(Main.DEBUG) System.err.println("done listing");
		
		return false;
		
	}
	
	/**
	 * A missing file gives 0, not an exception.
	 */
	public long getFileTimestamp(String filename) throws Exception {
		Date dt = getModified(filename);
		if(dt==null) {
			return 0;
		} else {
			return dt.getTime();
		}
	}

	public void deleteFile(String filename) throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		dropbox.delete(getPathToDocFile(filename));
	}
	
	/**
	 * Returns bare names, not paths, of entries in the book folder ending in ".txn".
	 */
	public String[] listTxnFiles() throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		
		if(Main.DEBUG) System.err.println("listing txn files.  we are connected to dropbox");
		
		DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(null), 0, null, true,null);
		ArrayList<String> txnFiles = new ArrayList<String>();
		
		if(Main.DEBUG) System.err.println("Listing folder: " + getPathToDocFile(null));
		for(DropboxAPI.Entry entry : syncFolderInfo.contents) {
			String filename = entry.fileName();
			if(Main.DEBUG) System.err.println(" entry:" + filename);
			if(filename.endsWith(".txn")) {
				txnFiles.add(filename);
			}
		}
		if(Main.DEBUG) System.err.println("done listing");
		
		return txnFiles.toArray(new String[txnFiles.size()]);
	}
	
	
	/**
	 * Returns names of entries under the given subpath that are not directories.
	 */
	public List<String> listFiles(String path) throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		
		if(Main.DEBUG) System.err.println("listing txn files.  we are connected to dropbox");
		
		DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(path), 0, null, true,null);
		ArrayList<String> txnFiles = new ArrayList<String>();
		
		if(Main.DEBUG) System.err.println("Listing folder: " + getPathToDocFile(path));
		for(DropboxAPI.Entry entry : syncFolderInfo.contents) {
			String filename = entry.fileName();
			if(Main.DEBUG) System.err.println(" entry:" + filename);
			if(!entry.isDir) {
				txnFiles.add(entry.fileName());
			}
		}
		if(Main.DEBUG) System.err.println("done listing");
		
		return txnFiles;
	}

	public InputStream readFile(String filename) throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		// The caller must close the returned stream.
		return dropbox.getFileStream(getPathToDocFile(filename), null);
	}

	/**
	 * the upload needs the content length, so we write the input stream to a temp file
	 * and upload that file to dropbox.
	 */
	public void writeFile(String filename, InputStream in) throws Exception {
		// Linking is checked before the temp file is made, so a failed link leaves no temp file
		// behind.
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		
		// create a temp file in the default location
		File tmpFileName = File.createTempFile("pelnovia_db_sync","");
		
		if(Main.DEBUG) System.err.println("uploading file " + filename + " to path " + getPathToDocFile(filename));
		
		try {
			// open the file stream to write the local copy
			FileOutputStream fout = new FileOutputStream(tmpFileName);
			try {
				// copy the input stream to the temp file
				long fileSize = 0;
				byte[] buf = new byte[2048];
				int r;
				while((r = in.read(buf)) >= 0) {
					fout.write(buf, 0, r);
					fileSize+=r;
				}
				// Forces the bytes to disk before the File overload reads the file's length and
				// uploads it.
				fout.getFD().sync();
			} finally {
				fout.close();
			}
			
			// The File overload measures the length and uploads the file.
			writeFile(filename, tmpFileName);
		} finally {
			// do a best-effort to remove the temp file
			try {
				// Runs whether or not the upload threw.
				tmpFileName.delete();
			} catch (Exception ex) {
				System.err.println("error deleting tmp file after dropbox upload: " + ex);
			}
		}
	
	}

	public void writeFile(String filename, File sourceFile) throws Exception {
		if(!linkAccount()) throw new Exception("Not linked to Dropbox");
		
		if(Main.DEBUG) System.err.println("uploading file " + sourceFile.getAbsolutePath() + " to dropbox path " + filename);
		// The length is read before opening and sent as the content length; putFileOverwrite
		// replaces any existing file at the path.
		long fileLength = sourceFile.length();
		FileInputStream fin = new FileInputStream(sourceFile);
		try {
			dropbox.putFileOverwrite(getPathToDocFile(filename), fin, fileLength, null);
		} finally {
			fin.close();
		}
		if(Main.DEBUG) System.err.println(" ...uploaded file to dropbox path " + filename + " with length " + fileLength);
	}

	/**
	 * Cached so the polling loop uses the same request token that the shown URL was made for;
	 * getConnected resets it.
	 */
	private WebAuthSession.WebAuthInfo webAuthInfo = null;
	private WebAuthSession.WebAuthInfo getWebAuthInfo() throws DropboxException {
		if(webAuthInfo==null) {
			webAuthInfo = session.getAuthInfo();
		}
		return webAuthInfo;
	}
}

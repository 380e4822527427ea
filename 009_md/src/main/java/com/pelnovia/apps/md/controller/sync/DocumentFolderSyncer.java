package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.tiksync.SyncStorage;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Responds to changes in the AccountBook's data in order to send synced
 * information to other devices running pelnovia (via a filesystem-based
 * document syncing service like Dropbox).
 * 
 * This class also handles scanning for changes in the "external" filesystem
 * and applies changes from the dropbox through syncFolder.txn writing.
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {
	public static final String BASE_STATE_FILENAME = "mdata-v1";

	// label file, written unencrypted next to the state file
	private static final String LABEL_FILENAME = "mdsyncinfo.txt";
	
	public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";

	
	private static final long POLLER_TIMEOUT = 30000;

	protected AccountBookWrapper wrapper;
	protected AccountBook book;

	private volatile boolean fileWasModified = false;
	private boolean isSyncing = false;


	/**
	 * Listeners only set a flag; the actual write waits until the next performSyncing call.
	 */
	public DocumentFolderSyncer(AccountBookWrapper wrapper) {

		this.wrapper = wrapper;
		this.book = wrapper.getBook();
		// make sure the state gets written on the first sync
		fileWasModified = true;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	
	private void dataWasChanged() {
		// No work is done inside listener callbacks. Any book change just marks the state file as
		// stale for the next sync.
		fileWasModified = true;
	}
	
	// ============================================================================================================================
	// 												TransactionListener implementation
	// ============================================================================================================================

	@Override
	public void transactionAdded(AbstractTxn txn) {
		dataWasChanged();
	}


	@Override
	public void transactionModified(AbstractTxn txn) {
		dataWasChanged();
	}


	@Override
	public void transactionRemoved(AbstractTxn txn) {
		dataWasChanged();
	}
	
	// ============================================================================================================================
	// 												AccountListener implementation
	// ============================================================================================================================

	@Override
	public void accountAdded(Account parent, Account newValue) {
		dataWasChanged();
	}

	@Override
	public void accountBalanceChanged(Account old) {
		dataWasChanged();
	}

	@Override
	public void accountDeleted(Account parent, Account acct) {
		dataWasChanged();
	}

	@Override
	public void accountModified(Account acct) {
		dataWasChanged();
	}

	
	// ============================================================================================================================
	// 												top level sync calls
	// ============================================================================================================================

	/**
	 * Syncs this database's changes with a sync subfolder.  Note
	 * that this can be an expensive call, so try to avoid doing
	 * it on the main thread.
	 */
	public void performSyncing(SyncStorage syncStorage, AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {
		// With no primary folder nothing is synced, not even the secondary folder.
		if (folder == null) {
			if (Main.DEBUG)
				System.err.println("Not connected to syncFolder; not attempting to sync");
			// not connected
			return;
		}
		syncBetweenFolders(syncStorage, folder);
		
		// The primary sync clears fileWasModified. The secondary folder then gets a new state file
		// only if its own copy is older than the book's last-modified time.
		if (secondarySyncFolder != null) {
			syncBetweenFolders(syncStorage, secondarySyncFolder);
		}
	}
	
	/**
	 * A missing state file reads as timestamp 0 (see getFileTimestamp), so it always counts as out
	 * of date. Any failure here is ignored and leaves the flag as it was.
	 */
	private void syncBetweenFolders(SyncStorage syncStorage, AbstractSyncFolder folder) {

		try {
			// check to see if we're out of date
			fileWasModified = fileWasModified || folder.getFileTimestamp(BASE_STATE_FILENAME) < book.getLastModified();
		}
		catch (Exception e) {		}


		// hold onto any syncFolder.txn files that have been processed
		// but not deleted yet.
		ArrayList<String> processedFiles = new ArrayList<String>();

		// apply any updates that have been posted to syncFolder
		try {

			if (Main.DEBUG)
				System.err.println("syncing with " + folder);
			if (Main.DEBUG)
				System.err.println("  checking for txn logs...");
			{
				String[] txnFiles = folder.listTxnFiles();
				// A null listing is treated the same as an empty folder.
				if (txnFiles == null)
					txnFiles = new String[] {};
				
				if (Main.DEBUG) {
					if (txnFiles.length <= 0)
						System.err.println("<no transaction files in " + folder + ">");
					else {
						System.err.println("Transaction files in " + folder + ": ");
						for (String txnFile : txnFiles) {
							System.err.println("  " + txnFile);
						}
					}
				}

				for (String txnFile : txnFiles) {
					if (Main.DEBUG)
						System.err.println("  processing txn log: " + txnFile);
					// A log that fails to apply is not added to the list, so it stays in the
					// folder and is tried again on the next sync.
					if (applyTransactionFile(folder, txnFile)) {
						processedFiles.add(txnFile);
					}
				}
			}
			if (Main.DEBUG)
				System.err.println("  done checking txn files");


		}
		catch (Exception e) {
			System.err.println("Syncing error with syncFolder " + folder + ": " + e);
			e.printStackTrace(System.err);
		}

		// write out the current book if we need to
		if (fileWasModified) {
			try {
				long startTime = System.currentTimeMillis();
				// The flag is cleared before the save starts. Changes made during the save set it
				// again through the listeners.
				fileWasModified = false;
				saveStateFileToDropbox(folder);
				if (Main.DEBUG)
					System.err.println("  done (" + (System.currentTimeMillis() - startTime) + " ms)");
			}
			catch (Exception e) {
				System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
				e.printStackTrace(System.err);
			}
		}

		// delete any syncFolder files that we may have processed
		if (processedFiles.size() > 0) {
			for (String processedFile : processedFiles) {
				if (Main.DEBUG)
					System.err.println("  deleting processed txn file: " + processedFile);

				try {
					folder.delete(processedFile);
					if (Main.DEBUG)
						System.err.println("  deleted");
				}
				catch (Exception e) {
					System.err.println("syncFolder sync: error deleting processed txn file (" + processedFile + "): " + e);
				}
			}
		}

		if (Main.DEBUG)
			System.err.println("syncing finished");
	}





	/** Applies the given sync file to the current database.  Returns true if
	 * the operation was successful, false otherwise. */
	boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {

		InputStream in = null;

		try {
			in = folder.readFile(filename);
			SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, in);
			syncer.run();

			// The reader reports failure through its error field instead of throwing. Returning
			// false keeps the log file in place.
			if (syncer.error != null) {
				System.err.println("Error reading synced transactions: " + syncer.error);
				syncer.error.printStackTrace(System.err);
				return false;
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("Error processing synced transaction file (" + filename + "): " + e);
			return false;
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (Throwable t) { }
		}		
	}


	/** Saves the current database state to the syncfolder. */
	void saveStateFileToDropbox(AbstractSyncFolder folder) {
		System.err.println("Saving state file to syncFolder");
		FileOutputStream out = null;

		try {
			if (Main.DEBUG)
				System.err.println("dropboxsync: saving state to sync folder: " + BASE_STATE_FILENAME);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			Writer writer = new OutputStreamWriter(bout, "UTF8");
			new SyncStateWriter(wrapper).writeTo(writer);
			// Closing flushes the writer's buffered characters into bout. Without this the
			// uploaded state could be cut short.
			writer.close();
			folder.writeFile(BASE_STATE_FILENAME, new ByteArrayInputStream(bout.toByteArray()));

			// encrypt the test string so we know what it's supposed to look like
			byte[] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes("UTF8"));
			String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);

			// write the label file with the book name, timestamp, cipher test and build
			Date timestamp = new Date();
			// The label file has four lines: book name, wrapper text with a readable timestamp,
			// hex of the encrypted test string, and the build.
			String humanTimestamp = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
			ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
			BufferedWriter writer1 = new BufferedWriter(new OutputStreamWriter(bout1, "UTF8"));
			writer1.write(book.getName() + "\n" + wrapper.toString() + " (" + humanTimestamp + ")"+
					"\n" + cipherHexString + "\n" + Main.mainObj.getBuild() + "\n");
			writer1.flush();
			writer1.close();
			folder.writeUnencryptedFile(LABEL_FILENAME, new ByteArrayInputStream(bout1.toByteArray()));
		}
		catch (Exception e) {
			System.err.println("Error writing current state: " + e);
			e.printStackTrace(System.err);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}


}

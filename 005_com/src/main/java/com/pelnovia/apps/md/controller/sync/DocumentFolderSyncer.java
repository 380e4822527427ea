/*
 * Keeps one account book in step with a sync folder, and optionally a second one. The listener
 * callbacks only set a dirty flag. Each performSyncing call then does three things in order: it
 * applies every incoming txn file through SyncTxnReaderX, pushes the full state plus a label file
 * when the book is dirty, and deletes the txn files that were applied. Because incoming changes
 * are applied before the state is written, the pushed state already contains them. fileWasModified
 * and knownBaseWriteTime carry the sync state between calls and between the two folders.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Syncs the account book with document folders like Dropbox, etc.
 *
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {
    
    public static final String LABEL_FILENAME = "mdsyncinfo.txt";
	public static final String BASE_STATE_FILENAME = "mdata-v1";
	public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";

    
	/**
	 * 30 seconds, expressed in milliseconds.
	 */
	private static final long POLLER_TIMEOUT = 1000 * 30;
	
    protected AccountBookWrapper wrapper;
    protected AccountBook book;
    
    private boolean			fileWasModified = false;
    private boolean         isSyncing = false;
    /**
     * Local clock time of this object's last successful state push. It is 0 until then, so the
     * staleness test in syncBetweenFolders relies on the folder's own timestamp alone.
     */
    private long            knownBaseWriteTime = 0;
    
        
    public DocumentFolderSyncer(AccountBookWrapper wrapper) {
    	this.wrapper = wrapper;
    	book = wrapper.getBook();
    	// Starting dirty makes the first sync always push a full state file, whatever the
    	// timestamps say.
    	fileWasModified = true;
    }

    //----------------------------------------------------------------------------------------------
    // Transaction and account listener implementation: look for updates
    
    private void dataWasChanged() {
        // Only marks the book dirty; the actual push happens on the next performSyncing call.
        fileWasModified = true;
    }
    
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

    @Override
	public void accountAdded(Account parent, Account acct) {
    	dataWasChanged();
    }

    @Override
	public void accountBalanceChanged(Account a) {
    	dataWasChanged();
    }

    @Override
	public void accountDeleted(Account a, Account ac) {
    	dataWasChanged();
    }

    @Override
	public void accountModified(Account account) {
    	dataWasChanged();
    }
    
    // ==============================================================


	public void performSyncing(SyncStorage syncStorage, AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {
        if(folder==null) {
            if (Syncer.DEBUG) System.err.println("Not connected to syncFolder; not attempting to sync");
            return;
        }
        // A successful push in the primary pass advances knownBaseWriteTime, and comparing against
        // this snapshot is how the secondary pass detects it.
        long writeTimeBeforePrimary = knownBaseWriteTime;
        syncBetweenFolders(syncStorage, folder);
        // The dirty flag is shared. When the primary push succeeds, the secondary folder is
        // marked dirty again so it receives the same state.
        if(secondarySyncFolder!=null) {
            // If the primary push failed, the flag is still true, so the secondary folder is
            // written anyway.
            if(knownBaseWriteTime!=writeTimeBeforePrimary) fileWasModified = true;
            syncBetweenFolders(syncStorage, secondarySyncFolder);
        }
    }

    
    private void syncBetweenFolders(SyncStorage syncStorage, AbstractSyncFolder folder) {
        //first check if the wrapper file has been modified
        try {
            if(!fileWasModified) { //if no change is known yet, test to see if the local file is newer than the synced version
            	// The book counts as newer only if it was modified after both our last push and
            	// the folder's copy. Example: known=1000, folder=1500, book=2000 gives max 1500 <
            	// 2000, so the book is dirty; with book=1200 it stays clean.
            	fileWasModified = Math.max(knownBaseWriteTime, folder.getFileTimestamp(BASE_STATE_FILENAME)) < book.getLastModified();
                if(fileWasModified) {
                    System.err.println("local file is newer than sync file.  local="+new Date(book.getLastModified()) + 
                            "   synced=" + new Date(folder.getFileTimestamp(BASE_STATE_FILENAME)));
                }
            }
        } catch (Exception e) {
            System.err.println("error checking file modification status: " + e);
            // When timestamps cannot be read, a full push is the conservative choice.
            fileWasModified = true;
        }

        //Then check for transaction files and process them
        ArrayList<String> processedFiles = new ArrayList<String>();
        try {
            if(Syncer.DEBUG)System.err.println("  checking for txn logs...");
            String [] txnFiles = folder.listTxnFiles();
            // A null listing is treated as no incoming files.
            if (txnFiles==null) txnFiles= new String[0];
            // get each file and process it
            for (String txnFile : txnFiles) {
                if(Syncer.DEBUG)System.err.println("  processing txn log: " + txnFile);
                // Only files applied without error are queued for deletion; failed files stay in
                // the folder and are retried on the next pass.
                if(applyTransactionFile(folder, txnFile)) {
                    processedFiles.add(txnFile);
                }
            }
            if(Syncer.DEBUG && txnFiles.length>0) {
                System.err.println("MDSYNC retrieved and applied " + txnFiles.length + " updates from mobile sync");
            }
        } catch (Exception e) {
        	// An exception here stops the remaining files, but those already applied stay in
        	// processedFiles and are still deleted below.
        	System.err.println("Syncing error with syncFolder " + folder + ": " + e);
			e.printStackTrace(System.err);
        }

        // write the new state to syncFolder
        if(fileWasModified) {
            try {
                long startTime = System.currentTimeMillis();
                saveStateFileToDropbox(folder);
                if (Syncer.DEBUG) System.err.println("mobile sync completed in "+((System.currentTimeMillis()-startTime))+" ms");
                // Both fields are updated only after saveStateFileToDropbox returns normally, so a
                // failed push leaves the book dirty for the next call.
                fileWasModified = false;
                knownBaseWriteTime = System.currentTimeMillis();
            } catch (Exception e) {
            	System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
				e.printStackTrace(System.err);
            }
        }
        // delete any txn files that were successfully processed
        if(processedFiles.size()>0) {
            for (String processedFile : processedFiles) {
                if(Syncer.DEBUG)System.err.println("  deleting processed txn file: " + processedFile);
                try {
                    folder.delete(processedFile);
                } catch (Exception e) {
                    System.err.println("syncFolder sync: error deleting processed txn file ("+processedFile+"): "+e);
                }
            }
        }
    }


    /**
     * Returns true only when the reader ran to completion with no recorded error. Reader errors
     * and thrown exceptions both yield false, which keeps the file for a later retry.
     */
    boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {
        InputStream in = null;
        try {
            // The reader consumes the folder's stream and applies its contents to the wrapper
            // synchronously within run().
            SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, folder.readFile(filename));
            syncer.run();
            if(syncer.error!=null) {
                System.err.println("Error reading synced transactions: "+ syncer.error);
                syncer.error.printStackTrace(System.err);
                return false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("Error processing synced transaction file ("+filename+"): "+e);
        } finally {
            try { if(in!=null) in.close(); } catch (Throwable e) {}
        }
        return false;
    }

    
    /**
     * Writes the state file first, then the label. Errors are logged here and rethrown.
     */
    void saveStateFileToDropbox(AbstractSyncFolder folder) {
        FileOutputStream out = null;
        try {
        	if (Syncer.DEBUG) System.err.println("dropboxsync: saving state to sync folder: " + BASE_STATE_FILENAME);
            // The state is serialized to memory first, so writeFile receives the complete bytes as
            // one stream.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(bout, StandardCharsets.UTF_8);
            new SyncStateWriter(wrapper).writeTo(writer);
            // Closing flushes the OutputStreamWriter's buffered characters into bout; skipping it
            // could leave the state truncated.
            writer.close();
            
            folder.writeFile(BASE_STATE_FILENAME, new ByteArrayInputStream(bout.toByteArray()));

            //write out the human readable label that indicates which data file is being synced
            byte [] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes(StandardCharsets.UTF_8));
            String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
            Date timestamp = new Date();
            // The timestamp is formatted in the JVM's default locale and time zone.
            String humanTimestamp = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
            bout = new ByteArrayOutputStream();
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(bout, StandardCharsets.UTF_8));
            // The label has four newline-terminated lines: the book name, the wrapper description
            // with the timestamp, the hex ciphertext of ENCRYPTION_TEST_STRING, and the build.
            w.write(book.getName() + "\n" +
                    wrapper.toString() + " (" + humanTimestamp + ")\n" +
                    cipherHexString + "\n" +
                    Main.mainObj.getBuild() + "\n" // build version on the last line
            );
            w.flush();
            w.close();
            folder.writeUnencryptedFile(LABEL_FILENAME, new ByteArrayInputStream(bout.toByteArray()));
           
        } catch (Exception e) {
            System.err.println("Error writing current state: " + e);
			e.printStackTrace(System.err);
            // Rethrowing lets syncBetweenFolders skip clearing the dirty flag.
            throw new RuntimeException(e);
        } finally {
            try { if(out!=null) { out.close(); } } catch (Exception e) { e.printStackTrace(System.err); } 
        }
    }
        
}

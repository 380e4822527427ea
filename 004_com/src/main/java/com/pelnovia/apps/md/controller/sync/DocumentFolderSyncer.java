/*
 * Keeps an account book in step with one or two sync folders. It listens for transaction and
 * account changes. On each sync it pulls pending .txn files from a folder and applies them to the
 * book, oldest first. It pushes a fresh state file and label file when the state is marked dirty,
 * then deletes the .txn files that applied without error. The fileWasModified flag and
 * knownBaseWriteTime are shared by all listener callbacks and both folder passes, so the primary
 * folder must be synced before the secondary. Errors are logged to standard error and do not stop
 * the later steps of a pass.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import okio.Buffer;

public class DocumentFolderSyncer implements TransactionListener, AccountListener {
    /**
     * Name of the full-state file written on each push; its remote timestamp is also compared with
     * the book's last-modified time to decide whether a push is needed.
     */
    private static final String BASE_STATE_FILENAME = "mdata-v1";
    /**
     * Text that saveStateFileToDropbox runs through the folder's encryptBytes and writes
     * hex-encoded into the label file; with the default encryptBytes it is just the UTF-8 bytes in
     * hex.
     */
    public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";
    /**
     * Label file written beside the state file on each push, through writeUnencryptedFile rather
     * than writeFile.
     */
    public static final String LABEL_FILENAME = "mdsyncinfo.txt";

    protected AccountBookWrapper wrapper;
    /**
     * Taken from the wrapper once at construction; its getLastModified drives push decisions and
     * its name heads the label file.
     */
    protected AccountBook book;

    /**
     * Whether the state file needs to be pushed to the sync folder.
     */
    private boolean fileWasModified = false;

    /**
     * Wall-clock time of this object's last successful state push, or 0 if none yet. It acts as a
     * lower bound on the remote timestamp, and performSyncing compares it before and after the
     * primary pass to detect that a push happened.
     */
    private long knownBaseWriteTime = 0;

    /**
     * Syncs the data in the passed AccountBookWrapper with sync folders.
     */
    public DocumentFolderSyncer(AccountBookWrapper wrapper) {
        this.wrapper = wrapper;
        this.book = wrapper.getBook();
    }

    ///////////////////////////////////////////////////////////////////////////

    private void dataWasChanged() {
        // Every listener callback funnels here; the flag stays set until a state push succeeds.
        fileWasModified = true;
    }

    /**
     * Each change event only marks the state dirty; no sync work happens inside the callbacks.
     */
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
    public void accountAdded(Account parent, Account child) {
        dataWasChanged();
    }

    @Override
    public void accountBalanceChanged(Account account) {
        dataWasChanged();
    }

    @Override
    public void accountDeleted(Account parent, Account victim) {
        dataWasChanged();
    }

    @Override
    public void accountModified(Account account) {
        dataWasChanged();
    }

    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Perform syncing between the base syncFolder, and the passed secondary device. Either may be null.
     */
    public void performSyncing(AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {
        // With no primary folder nothing is synced, even when a secondary folder is given.
        if (folder == null) {
            if (Syncer.DEBUG) System.err.println("Not connected to syncFolder; not attempting to sync");
            return;
        }
        // The primary folder is synced first. fileWasModified is shared, so when the primary push
        // clears it, it is set again so that the secondary receives the same state.
        long previousPushTime = knownBaseWriteTime;
        this.syncBetweenFolders(folder);
        if (secondarySyncFolder != null) {
            // Example: knownBaseWriteTime was 0 and the primary push sets it to the current time,
            // so the values differ and the secondary also gets the state. If the primary push
            // failed, the flag is still true anyway.
            if (knownBaseWriteTime != previousPushTime) fileWasModified = true;
            this.syncBetweenFolders(secondarySyncFolder);
        }
    }

    /**
     * Pairs a .txn filename with its remote modification time so the list can be sorted oldest
     * first; equal times compare as 0, so the sort keeps their listing order.
     */
    private static class TimestampedFile implements Comparable<TimestampedFile> {
        private final long timestamp;
        private final String name;

        private TimestampedFile(String name, long timestamp) {
            this.name = name;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(TimestampedFile other) {
            // A null other sorts before this one.
            if (other == null) return 1;
            if (this.timestamp < other.timestamp) return -1;
            if (this.timestamp > other.timestamp) return 1;
            return 0;
        }
    }

    /**
     * Runs one pass against a single folder in a fixed order: decide whether a push is needed,
     * apply remote .txn files, push state if needed, then delete the applied .txn files.
     */
    private void syncBetweenFolders(AbstractSyncFolder folder) {
        // check to see if we need to push our changes out
        try {
            // Skipped when a change event or the primary pass already marked the state dirty,
            // which saves a remote timestamp lookup.
            if (!fileWasModified) {
                long localModification = book.getLastModified();
                // Example: book modified at 5000, last push from here at 6000, remote file at
                // 4000. The max is 6000, which is not below 5000, so no push. A missing remote
                // file gives 0, leaving only knownBaseWriteTime to prevent the push.
                long remoteModification = Math.max(knownBaseWriteTime, folder.getFileTimestamp(BASE_STATE_FILENAME));
                fileWasModified = remoteModification < localModification;

                if (Syncer.DEBUG) System.err.println(BASE_STATE_FILENAME+" sync status. Local modified: " + new Date(localModification) + ";  Remote modification: " + new Date(remoteModification) + ";  needsPush: " + fileWasModified);
            }
        } catch (Exception e) {
            System.err.println("error checking file modification status: " + e);
            // A failed check counts as needing a push.
            fileWasModified = true;
        }

        // check to see if there are any updates from our other MD syncers out there
        ArrayList<String> processedFiles = new ArrayList<>(); // to be deleted after reading

        // A failure while listing or applying ends the apply step, but the push and deletion steps
        // still run; only files applied before the failure are deleted.
        try {
            try {
                // first, ensure that the remote directories exist
                if (!folder.exists("")) {
                    // A failure to check or create the folder is logged, and listing still goes
                    // ahead.
                    folder.createParents();
                }
            } catch (Exception e) {
                System.err.println("Unable to check if sync folder (" + folder + ") exists: " + e);
            }
            if (Syncer.DEBUG)
                System.err.println("  checking for txn logs...");
            // now, get the list of txn files in the base folder
            String[] txnFiles = folder.listTxnFiles();
            // A null listing is treated as empty.
            if (txnFiles == null) txnFiles = new String[0];
            // sort the files in date order
            List<String> timestampSortedFilenames = Arrays.stream(txnFiles).map(filename -> {
                // A file whose timestamp lookup fails keeps 0 and is therefore applied first.
                long timestamp = 0;
                try {
                    timestamp = folder.getFileTimestamp(filename);
                } catch (Exception e) {
                    // we leave it at 0 in this case
                }
                return new TimestampedFile(filename, timestamp);
            }).sorted().map(tsFile -> tsFile.name).collect(Collectors.toList());
            // incrementally apply files
            for (String txnFile : timestampSortedFilenames) {
                if (Syncer.DEBUG) System.err.println("  processing mobile txn file: " + txnFile);
                // Only files that applied without error are queued for deletion; a failing file
                // stays in the folder and is tried again on the next pass.
                if (applyTransactionFile(folder, txnFile)) {
                    processedFiles.add(txnFile);
                }
            }
            // This count is of files found, not of files successfully applied.
            if (Syncer.DEBUG && txnFiles.length > 0) {
                System.err.println("MDSYNC retrieved and applied " + txnFiles.length + " updates from mobile sync");
            }
        } catch (Exception e) {
            System.err.println("Syncing error with syncFolder " + folder + ": " + e);
            e.printStackTrace(System.err);
        }

        // if the data was modified, push our base state
        if (fileWasModified) {
            try {
                long startTime = System.currentTimeMillis();
                saveStateFileToDropbox(folder);
                if (Syncer.DEBUG) System.err.println("mobile sync completed in " + (System.currentTimeMillis() - startTime) + " ms");
                // The flag is cleared and the push time recorded only after saveStateFileToDropbox
                // returns; if it throws, both keep their values and the next pass pushes again.
                fileWasModified = false;
                knownBaseWriteTime = System.currentTimeMillis();
            } catch (Exception e) {
                System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
                e.printStackTrace(System.err);
            }
        }

        // delete the processed txn files we found
        if (processedFiles.size() > 0) {
            // Each delete failure is logged on its own, so the remaining files are still deleted.
            for (String processedFile : processedFiles) {
                if (Syncer.DEBUG) System.err.println("  deleting processed txn file: " + processedFile);
                try {
                    folder.delete(processedFile);
                } catch (Exception e) {
                    System.err.println("syncFolder sync: error deleting processed txn file ("+processedFile+"): " + e);
                }
            }
        }
    }

    /**
     * Reads the whole file through SyncTxnReaderX against the wrapper, and reports success only
     * when the reader ends with no recorded error and no exception was thrown.
     */
    private boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {
        try {
            // When folder is an EncryptedSyncFolder, readFile decrypts the stream here.
            SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, folder.readFile(filename).inputStream(), filename);
            syncer.run();
            if (syncer.error != null) {
                System.err.println("Error reading synced transactions from file " + filename + ": " + syncer.error);
                syncer.error.printStackTrace(System.err);
                return false;
            }
            return true;
        } catch (Exception e) {
            System.err.println("Error processing synced transaction file (" + filename + "): " + e);
            return false;
        }
    }

    // writes the current state file and the unencrypted label file to the sync folder
    private void saveStateFileToDropbox(AbstractSyncFolder folder) {
        try {
            if (Syncer.DEBUG) System.err.println("dropboxsync: saving state to sync folder: "+BASE_STATE_FILENAME);
            // The state is serialized fully into memory first, then written with writeFile, which
            // applies the folder's encryption if it has any.
            Buffer buffer = new Buffer();
            new SyncStateWriter(wrapper).writeTo(buffer);
            folder.writeFile(BASE_STATE_FILENAME, buffer);
            // write our label file, including a test string encrypted with the folder's cipher
            byte[] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes(StandardCharsets.UTF_8));
            String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);

            Date timestamp = new Date();
            String humanTimestamp = (new SimpleDateFormat("EEE, MMM d, yyyy h:mm a")).format(timestamp);
            // create the buffer for the label file
            Buffer buffer1 = new Buffer();
            // The label is four lines: book name, the wrapper's text with the timestamp in
            // parentheses, the hex cipher test string, and the build from Main.
            buffer1.writeUtf8(book.getName()
                    + "\n" + wrapper.toString()
                    + " (" + humanTimestamp + ")\n"
                    + cipherHexString
                    + "\n" + Main.mainObj.getBuild()
                    + "\n");
            // EncryptedSyncFolder sends this straight to its wrapped folder, so the label stays
            // unencrypted even when the other files are encrypted.
            folder.writeUnencryptedFile(LABEL_FILENAME, buffer1);
        } catch (Exception e) {
            System.err.println("Error writing current state: " + e);
            e.printStackTrace(System.err);
            // Rethrown so syncBetweenFolders leaves fileWasModified set and knownBaseWriteTime
            // unchanged.
            throw new RuntimeException(e);
        }
    }
}

package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Listens to book changes so that any local edit marks the state as needing a push to the sync
 * folders on the next sync pass.
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {

    private static final String BASE_STATE_FILENAME = "mdata-v1";
    public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";
    public static final String LABEL_FILENAME = "mdsyncinfo.txt";

    protected AccountBookWrapper wrapper;
    protected AccountBook book;

    /** true if the file was modified locally and so needs syncing to mobile devices */
    private boolean fileWasModified = false;

    /** records the time at which we last wrote the master document save state.
     * This is compared against the remote modification date to check if anything has changed. */
    private long knownBaseWriteTime = 0L;

    public DocumentFolderSyncer(AccountBookWrapper wrapper) {
        this.wrapper = wrapper;
        book = wrapper.getBook();
    }

    /**
     * Every listener callback lands here. The flag is cleared only after a state push.
     */
    private void dataWasChanged() {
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

    /**
     * The primary folder must be connected. When it is null, the secondary is skipped too.
     */
    public void performSyncing(AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {

        if (folder == null) {
            AppDebug.SYNC.log("Not connected to syncFolder; not attempting to sync");
            return;
        }

        syncBetweenFolders(folder);
        if (secondarySyncFolder != null) {
            syncBetweenFolders(secondarySyncFolder);
        }
    }

    /** wrapper for sorting synced transactions files in order of the timestamp when they were written */
    private static class TimestampedFile implements Comparable<TimestampedFile> {

        private final long timestamp;
        private final String name;

        private TimestampedFile(String name, long timestamp) {
            this.name = name;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(TimestampedFile other) {
            // A non-null file orders after null.
            if (other == null)
                return 1;

            if (timestamp < other.timestamp)
                return -1;
            else if (timestamp > other.timestamp)
                return 1;
            else
                return 0;
        }
    }

    private void syncBetweenFolders(AbstractSyncFolder folder) {
        // check to see if the base dropbox file has been modified since we made our last write to it
        try {
            // This is only checked when no listener has flagged a change since the last push.
            if (! fileWasModified) {
                // look at the master document modification date and check if it's newer than the time
                // at which we know we must have saved the master document
                long localModification = book.getLastModified();
                // The time of our own last write counts as a remote modification, so a lagging
                // remote timestamp can't trigger a push. Example: we wrote at 1000, the remote
                // reports 900 and the book changed at 950; the max is 1000, so there is no push.
                long remoteModification = Math.max(knownBaseWriteTime, folder.getFileTimestamp(BASE_STATE_FILENAME));
                fileWasModified = remoteModification < localModification;
                AppDebug.SYNC.log(() -> BASE_STATE_FILENAME  + " sync status. Local modified: " + new Date(localModification) + ";  Remote modification: " + new Date(remoteModification) + ";  needsPush: " + fileWasModified);
            }
        }
        catch (Exception e) {
            AppDebug.ALL.log("error checking file modification status: " + e);
            // If the check fails, the state is pushed rather than risk leaving the remote copy
            // stale.
            fileWasModified = true; // force a file modification if we've got an error
        }

        final ArrayList<String> processedFiles = new ArrayList<>();
        try {
            try {
                // Checks the folder's own root. A failure here is only printed, and syncing
                // continues.
                if (!folder.exists("")) {
                    folder.createParents();
                }
            }
            catch (Exception e) {
                System.err.println("Unable to check if sync folder (" + folder + ") exists: " + e);
            }
            // locate and apply any incoming remote changes (transaction logs)
            AppDebug.SYNC.log(()->"  checking for txn logs...");
            String[] txnFiles = folder.listTxnFiles();
            // A null listing is treated as an empty folder.
            if (txnFiles == null) {
                txnFiles = new String[0];
            }

            // don't apply the changes in raw list order: consider the time when it was written
            List<String> timestampSortedFilenames = Arrays.stream(txnFiles)
                    .map(filename -> {
                        // A file whose timestamp can't be read sorts as 0, so it is applied before
                        // all timestamped files.
                        long timestamp = 0;
                        try {
                            timestamp = folder.getFileTimestamp(filename);
                        } catch (Exception e1) {
                            // ignore errors getting timestamp: we'll use 0 as a default
                        }
                        return new TimestampedFile(filename, timestamp);
                    })
                    .sorted()
                    .map(tsFile -> tsFile.name)
                    .collect(Collectors.toList());

            for (String txnFile : timestampSortedFilenames) {
                AppDebug.SYNC.log(() -> "  processing mobile txn file: " + txnFile);
                // Only files that applied without error are queued for deletion. Failed files stay
                // in the folder.
                if (applyTransactionFile(folder, txnFile))
                    processedFiles.add(txnFile);
            }

            if (txnFiles.length > 0) {
                AppDebug.SYNC.log("MDSYNC retrieved and applied " + txnFiles.length + " updates from mobile sync");
            }
        }
        catch (Exception e) {
            System.err.println("Syncing error with syncFolder " + folder + ": " + e);
            e.printStackTrace(System.err);
        }

        // if necessary, write out the file state to the syncFolder
        if (fileWasModified) {
            // write out the file
            try {
                final long startTime = System.currentTimeMillis();
                saveStateFileToDropbox(folder);
                AppDebug.SYNC.log(()-> "mobile sync completed in " + (System.currentTimeMillis() - startTime) + " ms");
                fileWasModified = false;
                // This is recorded after the write, so it is at or after this write's remote
                // timestamp. Only a later local change makes the next check push again.
                knownBaseWriteTime = System.currentTimeMillis(); // record when the state was written
            }
            catch (Exception e) {
                AppDebug.ALL.log("  error pushing state to syncFolder: " + folder + ": " + e);
                e.printStackTrace(System.err);
            }
        }

        // remove any processed transaction files from the syncFolder
        if (processedFiles.size() > 0) {
            for (final String processedFile : processedFiles) {
                AppDebug.SYNC.log(()-> "  deleting processed txn file: " + processedFile);
                try {
                    // Deletion comes after the push attempt. A file that fails to delete stays in
                    // the folder and is listed again on the next sync.
                    folder.delete(processedFile);
                }
                catch (Exception e) {
                    System.err.println("syncFolder sync: error deleting processed txn file (" + processedFile + "): " + e);
                }
            }
        }
    }

    private boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {
        try {
            try (BufferedSource source = folder.readFile(filename);
                 InputStream inputStream = source.inputStream()) {
                // now, process the contents of this file, decrypt and apply the changes
                SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, inputStream, filename);
                syncer.run();
                // The reader reports failure through its error field rather than by throwing.
                // Returning false keeps the file for a later attempt.
                if (syncer.error != null) {
                    String externalPath = folder.getUnderlyingPathOrURL();
                    AppDebug.ALL.log("Error reading synced transactions from file " + filename + "(under path " + externalPath +
                                        "). If this error persists and is not a network connection issue, please contact support at " +
                                        "https://support.example/help with this message.", syncer.error);
                    return false;
                }
            }
        }
        catch (Exception e) {
            System.err.println("Error processing synced transaction file (" + filename + "): " + e);
            return false;
        }

        return true;
    }

    /**
     * All failures are printed here and passed on to the caller.
     */
    private void saveStateFileToDropbox(AbstractSyncFolder folder) {
        try {
            AppDebug.SYNC.log(()-> "dropboxsync: saving state to sync folder: " + BASE_STATE_FILENAME);
            // write the current wrapper state to an in-memory buffer
            try (Buffer buffer = new Buffer()) {
                new SyncStateWriter(wrapper).writeTo(buffer);
                folder.writeFile(BASE_STATE_FILENAME, buffer);
            }

            // encrypt our test string using the current encryption key and save its hex value in our status file
            final byte[] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes(StandardCharsets.UTF_8));
            final String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);

            // write next to the other text file a non-encrypted version that gives the name of the save file box
            final Date timestamp = new Date();
            // Formatted in the default locale, for display only.
            final String humanTimestamp = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
            try (Buffer buffer = new Buffer()) {
                // Four newline-terminated lines: the book name, the wrapper description with the
                // write time, the hex cipher test, and the build.
                buffer.writeUtf8(book.getName() + '\n' +
                        wrapper.toString() + " (" + humanTimestamp + ')' + '\n' +
                        cipherHexString + '\n' +
                        Main.mainObj.getBuild() + '\n');

                // Written unencrypted so the label can be read without the key.
                folder.writeUnencryptedFile(LABEL_FILENAME, buffer);
            }
        }
        catch (Exception e) {
            System.err.println("Error writing current state: " + e);
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }
    }
}

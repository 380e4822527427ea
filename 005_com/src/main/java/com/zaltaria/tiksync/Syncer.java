package com.zaltaria.tiksync;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class for syncing a document (host) with a SyncFolder.  Syncing is
 * accomplished over several steps:
 *
 *  - saved changes are indexed on a transaction-by-transaction basis
 *  - transactions are independently maintained in memory and on disk (within
 *    the tiksync/out folder of the local document storage)
 *  - outgoing transactions are regularly synced to the SyncFolder provided
 *    by their host application
 *  - incoming transactions are occasionally synced from the SyncFolder and
 *    applied to their host application and their local storage folder
 *  - periodically all memory-stored trunk items are saved to a new trunk
 *    file, so new syncs can 'ignore' all prior transaction data
 *
 */
public class Syncer {

    public static final String TXN_TYPE_DEL = "del";
    public static final String TXN_TYPE_DEL_PREFIX = TXN_TYPE_DEL+ ".";
    public static final String UPLOAD_FILE_NAME = "txns.upload";
    /** outgoing transactions are saved here temporarily */
    public static final String OUTGOING_PATH = "tiksync/out";
    public static final String FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync";
    public static final String DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info";
    public static final String FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync";
    /** fetched transactions are saved here temporarily */
    public static final String INCOMING_PATH = "tiksync/in";
    /** downloaded trunks are saved to this file before being moved into place */
    public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl";
    public static final String TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv";
    public static final String TRUNK_FILE_NAME = "tiksync/trunk";
    public static final String HISTORY_PATH = "tiksync/archive";
    /** a dict of transaction filenames we've processed (and their date added) */
    private static final String PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct";
    
    private static boolean FIX_FILE_TIMESTAMPS = false;
    
    public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";
    public static final String TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp";
    public static final String TXN_FILE_EXTENSION = "txn";
    
    private static final String SYNC_FILE_TXN_PATH_PREFIX = "v3";
    private static final String OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2";
    
    private static final String ONLINE_OLD_TRUNK_FILENAME = "mdata-v1";
    
    private static final String SYNCER_ORIG_FILE_KEY = "_txnfile";
    
    /** extension of outgoing transaction files saved into the tiksync maildrop */
    public static final String OUTGOING_TXN_FILE_EXTENSION = "mdtxn";
    /** name of the sync info file we place in the maildrop */
    public static final String SYNC_INFO_FILE = "tiksync_info.txt";
    /** name of the file we place in the key drop to test the key is ok */
    public static final String SYNC_KEY_TEST_FILE = "key_test";
    /** value in the key test file */
    public static final String SYNC_KEY_TEST_VALUE = "Hello, how are you?";
    public static final String SYNC_KEY_TEST_KEY = "test";
    /** local folder for attachments, equivalent of folder "v3/attach" on remote */
    public static final String ATTACHMENTS_FOLDER = "attach";
    
    public static boolean DEBUG = false;
    private static final boolean DEBUG_DATA = false;
    
    private static SimpleDateFormat txnLogDateFormat = new SimpleDateFormat("yyyyMMdd");
    
    private final SyncStorage storage;
    private SyncableDoc doc;
    private SyncFolder syncFolder;
    private SyncDelegate syncCallback;
    private final Object docLock = new Object();
    private final Object pushLock = new Object();
    private final Object pauseLock = new Object();
    
    private boolean keepSyncing = true;
    private boolean isSyncing = false;
    
    private OutputStream outgoingTxnFile = null;    
    private String outgoingTxnFilePath = null;
    
    private HashMap<String,Long> deletedItems = new HashMap<String,Long>();
    
    /** items persisted to file and read into memory to recall which txns we've already processed */
    private StreamTable processedTxnFiles = new StreamTable();

    private SyncThread syncThread;
    
    
    private boolean paused = false;
    
    
    private DateFormat logFileDateFormat = null;
    
    private interface FilenameFilter {
        public boolean accepts(String name);
    }
    
    /** a filter accepting all transaction filenames (legacy, newer) */    
    private FilenameFilter txnFilenameFilter = new FilenameFilter() {public boolean accepts(String filename) {
        if (filename == null) return false;

        // Case-insensitive, and only the last path segment counts, so "a/B.TXN" is accepted.
        filename = filename.toLowerCase();

        int slashIdx = filename.lastIndexOf('/');
        if (slashIdx >= 0)
            filename = filename.substring(slashIdx + 1);

        if (filename.startsWith(".")) // ignore the OSX resource fork files etc
            return false;

        if (filename.equals("txns.out"))
            return true;
        if (filename.endsWith(".txns"))
            return true;
        if (filename.endsWith("." + Syncer.TXN_FILE_EXTENSION))
            return true;
        if (filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION))
            return true;

        return false;
    }};
    /**
     * Accepts only .mdtxn files, the only kind this class writes into v3.
     */
    private FilenameFilter strictTxnFileFilter = new FilenameFilter() {public boolean accepts(String filename) {
        if (filename == null) return false;

        filename = filename.toLowerCase();

        int slashIdx = filename.lastIndexOf('/');
        if (slashIdx >= 0)
            filename = filename.substring(slashIdx + 1);

        if (filename.startsWith(".")) // ignore the OSX resource fork files etc
            return false;

        if (filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION))
            return true;

        return false;
    }};
    
    public Syncer(SyncableDoc doc) {
        if (doc == null)
            throw new NullPointerException();
        
        this.doc = doc;
        this.storage = doc.getLocalStorage();
                        
        logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
        // GMT keeps outgoing log names independent of the local time zone.
        logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // load up the list of already loaded transaction files        
        InputStream processedIn = null;
        try {
            // If the state file is missing or unreadable, the state starts empty, and every local
            // txn file counts as unprocessed.
            if (storage.exists(PROCESSED_TXN_FILES_FILENAME))
                processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME);
            if (processedIn != null)
                processedTxnFiles.readFrom(processedIn);
        } catch (Exception e) {
            System.err.println("Error reading processed transaction file state"); // non-fatal
        } finally {
            if (processedIn != null) {
                try{ processedIn.close(); }catch(IOException ioe){}
            }
        }        
    }
    
    void revertAllArchives() {
        try {
            for (String archiveFile : storage.listFiles("archive")) {
                uncompressArchive("archive/" + archiveFile, INCOMING_PATH + "/");
                // Each archive is deleted only after its entries were extracted.
                storage.delete("archive/" + archiveFile);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }    
    
    public SyncableDoc getSyncedDocument() {
        return doc;
    }
    
    /**
     * Set the sync callback delegate, which is notified during syncing events
     * @param callback 
     */
    public void setCallback(SyncDelegate callback) {
        this.syncCallback = callback;
    }
    
    /**
     * set/clear a sync destination
     * @param syncFolder 
     */
    public void setSyncFolder(SyncFolder syncFolder) {
        this.syncFolder = syncFolder;
        // in case this object was ever 'quit'
        this.keepSyncing = true;
    }
        
    /**
     * Do a full import of all synced items from disk
     * @throws Exception 
     */
    public void doInitialLoad() throws Exception {
        // The sync thread will reset and reload everything, so loading now would be wasted.
        if (storage.exists(FORCE_PULL_RESYNC_FILE))
            return; // a resync is forthcoming
        boolean didChange = loadAllSyncedItems();
        // A new trunk is written only when the load reported a change.
        if (didChange)
            saveNewTrunkFile(false);
    }
    
    boolean loadAllSyncedItems() throws Exception {
        // False during the load; the finally block always sets it back to true.
        doc.setFinishedInitialLoad(false);
        
        boolean needsCleanup = false;
        
        try {
            SyncStorage storage = doc.getLocalStorage();
            long startTime = System.currentTimeMillis();
            
            // read the trunks! 
            if (storage.exists(TRUNK_FILE_NAME)) {
                System.err.println("reading trunk data "+TRUNK_FILE_NAME);
                // The trunk is read first so incremental files apply over it.
                needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME,true);
            }
            System.err.println("trunk data loaded ("+(System.currentTimeMillis()-startTime)/1000.0f+" seconds), checking for incremental updates");
            
            // read any "un-synced" txns
            System.err.println("loading un-synced txn files...");
            for (String filename : storage.listFiles(OUTGOING_PATH)) {
                // Matched case-sensitively on the bare name; .txn-tmp files are not matched.
                if ((filename.equals("txns.out") 
                    || filename.endsWith(".txns")
                    || filename.endsWith("."+Syncer.TXN_FILE_EXTENSION)
                    ) && !filename.startsWith("._")
                    && !processedTxnFiles.containsKey(filename)) {

                    try {
                        if (applyTxnsFromStream(OUTGOING_PATH + "/" + filename,false))
                            needsCleanup = true;
                        // A file is marked processed only after it applies; a failed file is
                        // retried on the next load.
                        processedTxnFiles.put(filename,System.currentTimeMillis());
                    } catch (Exception e) {
                        System.err.println("error loading txn file "+OUTGOING_PATH +"/"+ filename + "; continuing. error: "+e);
                    }
                }
            }
            
            System.err.println("loading synced txn files...");
            // read any synced txns (to get in new changes)
            for (String filename : storage.listFiles(INCOMING_PATH)) {
                if (txnFilenameFilter.accepts(filename) && !processedTxnFiles.containsKey(filename)) {
                    
                    try {
                        if (applyTxnsFromStream(INCOMING_PATH + "/" + filename,false))
                            needsCleanup = true;
                        processedTxnFiles.put(filename,System.currentTimeMillis());
                    } catch (Exception e) {
                        System.err.println("error loading txn file "+ INCOMING_PATH+"/"+ filename + "; continuing. error: "+e);
                    }
                }
            }
            
        } finally {
            doc.setFinishedInitialLoad(true);
        }
        
        return needsCleanup;
    }
    
    public void replaceLocalDataWithSynced() throws Exception {
        doc.resetLocalData();
        loadAllSyncedItems();
    }
    
    /**
     * Saves all items known by the underlying model to the local storage
     * as a set of full transactions
     */
    public void saveNewTrunkFile(boolean resetSyncState) throws Exception {
        long startTime = System.currentTimeMillis();
        
        SyncStorage storage = doc.getLocalStorage();
        
        // take care of the txn->item mapping file 
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The processed-state snapshot is taken before the lock and saved only after the trunk is
        // in place.
        processedTxnFiles.writeTo(bout);
        
        synchronized (pushLock) {

            List<String> txnOutFiles = storage.listFiles(OUTGOING_PATH);
            List<String> txnInFiles = storage.listFiles(INCOMING_PATH);
            
            // Closes the open log as a .txn file. It is not in the listings just taken, and only
            // .mdtxn files are deleted anyway.
            syncTxnLogToStorage();
            
            // Written to trunk_sv and then moved, so a failure mid-write leaves the previous trunk
            // intact.
            Writer wout = new BufferedWriter(new OutputStreamWriter(storage.openFileForWriting(TRUNK_SAVE_FILE_NAME),StandardCharsets.UTF_8));
            try {
                SyncRecord info = new SyncRecord();
                for (SyncableItem item : doc.allItems()) {
                    info.clear();
                    item.itemWillSync(info);
                    String itemType = item.getSyncItemType();
                    // Each item becomes one record labelled "mod.<type>". applyTxn treats it as an
                    // update or a new item, never a delete.
                    info.setLabel("mod."+itemType);
                    info.writeSet(wout);
                }
            } finally {
                wout.close();
            }
            
            if (DEBUG)
                System.err.println("DATA: finished writing in "+(System.currentTimeMillis()-startTime)/1000.0+" seconds");
            
            startTime = System.currentTimeMillis();
            // swap trunk files out
            doc.getLocalStorage().moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME);
            
            // some significant events should remove txn files, since timestamps will now suffice:
            if (resetSyncState) {
                // when we save new trunk, there's no point keeping the individual txns around anymore
                for (String outFilePath : txnOutFiles) {
                    // Only .mdtxn files are deleted; .txn files not yet pushed are kept.
                    if (outFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(OUTGOING_PATH+"/"+outFilePath);
                        } catch (Exception e) {
                            // some disk errors can occur, complain quietly to stderr
                            System.err.println("error deleting outgoing transaction files ("+e+"). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                        }
                    }
                }
                for (String inFilePath : txnInFiles) {
                    if (inFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(INCOMING_PATH+"/"+inFilePath);
                        } catch (Exception e) {
                            // some disk errors can occur, complain quietly
                            System.err.println("error deleting incoming transaction file ("+inFilePath+"): "+e+"\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                        }            
                    }
                }
            }
        }
        
        if (DEBUG)
            System.err.println("DATA: renaming/pushing from temp file took an additional "+(System.currentTimeMillis()-startTime)/1000.0+" seconds");
        
        // capture txn processed state
        try {
            doc.getLocalStorage().writeToFileAtomically(bout.toByteArray(), Syncer.PROCESSED_TXN_FILES_FILENAME);
        } catch (Exception e) {
            System.err.println("Error saving processed transaction log state"); // non-fatal
        }
    }

    /**
     * Generates a period name for the specified timestamp, such that
     * timestamps within the same period are good candidates for batching
     * in the same archive.
     *
     * For now, the period is nothing more than a year + month identifier.
     */

    private String periodNameForDate(long fileTimestamp) {
        int date = DateUtil.convertLongDateToInt(fileTimestamp);
        // now chop off the day component:
        date /= 100;
        return String.valueOf(date);
    }

    /**
     * Writes the marker file whose presence suppresses pushing the sync info.
     */

    public void initializeAsNewSecondary() throws Exception {
        // With the marker present, the sync thread pushes the info only if the remote info or key
        // test file is missing.
        storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
    }
    
    private class CompressionStats {
        long filesArchived = 0;
        long bytesArchived = 0;
        long bytesInArchives = 0;
        
        public String toString() {
            return filesArchived+" files archived "+bytesArchived+" -> "+bytesInArchives+" bytes ("+(bytesArchived - bytesInArchives)+" saved)";
        }
    };
    
    /**
     * Removes incoming txn files that have already been processed.
     */
    public void deleteLocalHistory() {
        CompressionStats stats = new CompressionStats();

        synchronized (pushLock) {
            // find all the transactions in the incoming txn log
            System.err.println("Gathering a list of deleteable txn files");
            List<String> txnFiles = storage.listFiles(INCOMING_PATH);
            for (String txnFilename : txnFiles) {
                // processed entries are keyed by filename, not by path
                if (processedTxnFiles.containsKey(txnFilename)) {
                    try {
                        System.err.println("removing ingested txn file: '" + txnFilename + "'");
                        storage.delete(INCOMING_PATH + "/" + txnFilename);
                    } catch (Exception e) {
                        System.err.println("warning: unable to removed ingested txn file '" + txnFilename + "': "+e);
                    }
                }
            }
        }
    }

    /**
     * Compresses all log transactions within storage, converting them to
     * compressed archives, organized into one compressed archive per month.
     */

    public void compressLocalStorage() {

        if (DEBUG) {
            System.err.println("debug mode; suppressing storage compression/archiving");
            return;
        }

        Map<String,List<String>> filesToArchiveByPeriod = new HashMap<String,List<String>>();
        CompressionStats stats = new CompressionStats();

        // this "archive date" is the cutoff on or before which we can compress txns
        // (the day before the first day of the previous month).
        int archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
        // Cutoff is the last day of the month before the previous one. Files processed in the
        // previous or current month stay unarchived.
        archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0); // 1 month back
        archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1); // + 1 day back

        synchronized (pushLock) {

            System.err.println("Compacting old transaction logs");

            // we clump together log files in the IN folder, everything's fair game
            categorizeTxnsForArchiving(INCOMING_PATH,filesToArchiveByPeriod,archiveDate);

            // for outgoing files, we only want to compress if there's NOT a file sync folder
            // that would be consuming all outgoing files
            boolean syncingEnabled = (syncFolder != null);
            if (!syncingEnabled) {
                categorizeTxnsForArchiving(OUTGOING_PATH,filesToArchiveByPeriod,archiveDate);
            }

            // at this point, we've got categorized archives
            if (filesToArchiveByPeriod.size() > 0) {
                System.err.println("Archiving transaction logs in "+filesToArchiveByPeriod.keySet().size()+" period(s)");

                for (String periodName : filesToArchiveByPeriod.keySet()) {
                    compressTxnFilesToArchive(periodName,filesToArchiveByPeriod.get(periodName));
                }
            }
        }
    }

    private void uncompressArchive(String archiveFile, String destFolder) throws Exception {
        System.err.println("restoring archive: "+archiveFile);
        try (ZipInputStream in = new ZipInputStream(storage.openFileForReading(archiveFile))) {
            ZipEntry entry = null;
            while ((entry = in.getNextEntry()) != null ) {
                String name = entry.getName();

                // Entry names are used as storage paths directly, so names with a ".." segment are
                // skipped.
                if (!isRelativePathWithinBase(name)) {
                    System.err.println(" skipping archive entry outside storage: "+name);
                    continue;
                }

                System.err.println(" extracting file: "+name);

                storage.writeFile(name, in);
            }
            in.closeEntry();
            in.close();
        }
    }

    private void compressTxnFilesToArchive(String periodName, List<String> txnFiles) {
        if (periodName == null || txnFiles == null) {
            System.err.println("compressTxnFilesToArchive: missing period name and/or txn file list");
            return;
        }

        // the period name provides the base for our archive's name, make sure we're not
        // overwriting another archive if it exists
        int periodNameIdx = 0;
        String archiveFile = "<uninitialized>";
        try {
            // Tries archive/<period>.mdtxnarchive, then "-1", "-2" and so on, so an existing
            // archive is never overwritten.
            do {
                String periodSuffix = (periodNameIdx == 0) ? "" : "-"+periodNameIdx;
                archiveFile = "archive/"+periodName+periodSuffix+".mdtxnarchive";
                periodNameIdx++;
            } while (storage.exists(archiveFile));
        } catch (Exception e) {
            System.err.println("Error determining existence of archive file '"+archiveFile+"'");
            return;
        }

        long startTime = System.currentTimeMillis();

        System.err.println("Compressing "+txnFiles.size()+" txn file(s) to '"+archiveFile+"'");

        // start streaming
        ZipOutputStream zout = null;
        InputStream txnIn = null;
        try {
            BufferedOutputStream bout = new BufferedOutputStream(storage.openFileForWriting(archiveFile), 32768);
            zout = new ZipOutputStream(bout);
            for (String txnFile : txnFiles) {
                // The entry name is the full storage path. uncompressArchive writes each entry
                // back under its entry name.
                ZipEntry zipEntry = new ZipEntry(txnFile);

                // grab timestamp from file, place in the zip for easy unzipping
                Date modDate = storage.getModified(txnFile);
                if (modDate != null) {
                    zipEntry.setTime(modDate.getTime());
                }

                zout.putNextEntry(zipEntry);

                // read and archive
                txnIn = new BufferedInputStream(storage.openFileForReading(txnFile), 512);
                IOUtils.copyStream(txnIn, zout);
                txnIn.close();
                txnIn = null;

                zout.closeEntry();
            }

            zout.close();
        } catch (Throwable t) {
            System.err.println("Error archiving transaction log files: "+t);
            t.printStackTrace(System.err);

            if (txnIn != null) {
                try { txnIn.close(); } catch (IOException ioe) {}
            }
            if (zout != null) {
                try { zout.close(); } catch (IOException ioe) {}
            }

            try {
                // Only the partial archive is deleted; the original files are untouched.
                storage.delete(archiveFile);
            } catch (Exception e) {
                System.err.println("Unable to clean up incomplete archive file '"+archiveFile+"': "+e);
            }

            return;
        }

        // now remove individual txn files
        for (String txnFile : txnFiles) {
            try {
                System.err.println("removing archived txn file: '" + txnFile + "'");
                storage.delete(txnFile);
            } catch (Exception e) {
                System.err.println("warning: unable to removed archived txn file '" + txnFile + "': "+e);
            }
        }
        System.err.println("archived and removed "+txnFiles.size()+" file(s) in "+(System.currentTimeMillis()-startTime)+" ms");
    }

    private void categorizeTxnsForArchiving(String storagePath, Map<String,List<String>> filesToArchiveByPeriod, int archiveDate) {
        List<String> txnFiles = storage.listFiles(storagePath);
        for (String txnFilename : txnFiles) {
            // processed entries are keyed by filename, not by path

            long txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0);
            // The date comes from when the file was processed, not from its contents. 0 means
            // unknown, and such files are never archived.
            int txnFileDate = (txnFileTimestamp == 0) ? 0 : DateUtil.convertLongDateToInt(txnFileTimestamp);

            // don't archive future txns, and don't archive entries we don't know about yet
            // (ie, they're being actively synced, processed, transmitted)

            if (txnFileDate != 0 && txnFileDate <= archiveDate) {
                String periodName = periodNameForDate(txnFileTimestamp);

                // group together txns into the log archive
                List<String> files = filesToArchiveByPeriod.get(periodName);
                if (files == null)
                    filesToArchiveByPeriod.put(periodName, files = new ArrayList<String>());
                // The storage path is kept, so the zip entry records the full storage path.
                files.add(storagePath + "/" + txnFilename);
            }
        }

    }
    
    public synchronized String downloadTrunkFile() throws Exception {
        InputStream in = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME);
        try {
            // Downloaded to trunk_dl and then moved, so an interrupted download does not replace
            // the current trunk.
            doc.getLocalStorage().writeFile(TRUNK_DOWNLOAD_FILE_NAME, in);
            doc.getLocalStorage().moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME);
        }finally {
            in.close();
        }
        return TRUNK_FILE_NAME;
    }


    /******************************************************************************/
    /**************************************************************** SYNCER DUTIES */
    /******************************************************************************/
    

    /** 
     * Makes the syncer start running in the background, syncing local and
     * remote changes.
     *
     * This method is safe to call over and over.  Has no effect if the syncer
     * is already running.
     *
     */
    public synchronized void runInBackground() {
        // Synchronized so two callers cannot start two threads. A thread that has ended is
        // replaced by a new one.
        if (syncThread != null && syncThread.isAlive()) return;
        syncThread = new SyncThread();
        keepSyncing = true;
        syncThread.start();
    }

    /**
     * Stops syncing with remote folders, sets a flag for the thread to wrap
     * things up and exit.
     */
    public synchronized void stopSyncing() {
        doc.syncingStopping();
        try {
            syncTxnLogToStorage();
        } catch (IOException ioexc) {
            System.err.println("Error syncing transaction log to storage: "+ioexc);
            ioexc.printStackTrace(System.err);
        }
        // Cleared before taking pushLock, so once the sync thread releases the lock it leaves the
        // loop at its next check.
        keepSyncing = false;
        // don't interrupt sync thread while it's working & has the pushLock;
        // that leaves dangly commands, and closes the transaction file.
        if (syncThread != null && syncThread.isAlive()) {

            synchronized (pushLock) {

                // lets try one more time to push, then we'll quit for sure
                try {
                    // Runs under pushLock, so this last push cannot overlap a push in the sync
                    // thread.
                    pushOutgoingTxns();
                } catch (Exception e) {
                    System.err.println("Error pushing changes when stopping syncing: "+e);
                    e.printStackTrace(System.err);
                }

                // check again, in case storage operation caused interruption
                if (syncThread != null && syncThread.isAlive()) {
                    System.err.println("Shutting down syncing for file");
                    keepSyncing = false;
                    try {
                        synchronized(syncThread) {
                            syncThread.notifyAll();
                        }
                        // Waits at most 20 seconds. If the thread is still running, stopSyncing
                        // returns anyway.
                        syncThread.join(20000);
                    } catch (Exception e) {
                        System.err.println("Error waiting for syncing thread to finish.  Will interrupt it and let it resume later");
                        interruptSyncThread();
                        e.printStackTrace(System.err);
                    }
                }

            }
        }
    }

    public void interruptSyncThread() {
        if (DEBUG) System.err.println("giving the sync thread a kick");
        Thread thread = syncThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }            
        }
    }

    public boolean isPausing() {
        return paused;
    }

    public void pauseThread() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resumeThread() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notify();
        }
    }

    public boolean isRunningInBackground() {
        return (syncThread != null && keepSyncing && syncThread.isAlive());
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    private CopyOnWriteArrayList<SyncListener> syncListeners = new CopyOnWriteArrayList();
    public void addSyncListener(SyncListener syncListener) {
        syncListeners.add(syncListener);
    }

    public void removeSyncListener(SyncListener syncListener) {
        syncListeners.remove(syncListener);
    }

    /**
     * Sets a flag asking the sync thread to push all local data up to the server
     */
    public void forceResyncFromLocal() throws Exception {
        // The trunk is rebuilt before the marker is written. The marker is acted on only in a
        // master's sync round.
        saveNewTrunkFile(true); // make new trunk file from new database
        storage.writeToFileAtomically(new byte[0], Syncer.FORCE_PUSH_RESYNC_FILE);
    }

    public boolean waitForRemoteData() {
        runInBackground();
        try {
            // Polls every 500 ms. Returns true only once the marker is gone, and false if syncing
            // stopped first.
            while (storage.exists(Syncer.FORCE_PULL_RESYNC_FILE) && keepSyncing)
                Thread.sleep(500);
        } catch (Exception e) {
            System.err.println("Error waiting on initial sync: "+e);
            e.printStackTrace(System.err);
        }
        try {
            return !storage.exists(Syncer.FORCE_PULL_RESYNC_FILE);
        } catch (Exception e) {
            System.err.println("Unable to determine if we've restored from initial sync (ie cannot determine if "+Syncer.FORCE_PULL_RESYNC_FILE+" exists): "+e);
            return false;
        }
    }

    public boolean resetSyncingAndWaitForRemoteData() throws Exception {
        // request a pull resync via the marker file
        storage.writeToFileAtomically(new byte[0], Syncer.FORCE_PULL_RESYNC_FILE);

        // start syncing
        runInBackground();

        while (storage.exists(Syncer.FORCE_PULL_RESYNC_FILE) && keepSyncing)
            Thread.sleep(500);

        // True means the marker is gone, i.e. the pull completed; false means syncing stopped
        // first.
        return !storage.exists(Syncer.FORCE_PULL_RESYNC_FILE);
    }

    /**
     * This class does all the pushing, pulling, syncing, etc processing on another thread.
     */
    private class SyncThread extends Thread {
        public SyncThread() {
            super("TIKSync async thread");
        }
        public void run() {
            while (keepSyncing) {

                synchronized (pauseLock) {
                    // A loop, because the wait times out after 30 seconds and resumeThread uses
                    // notify. Pause is checked only at the start of a round; a round already
                    // running is not interrupted.
                    while (paused) {
                        try {
                            pauseLock.wait(30000);
                        } catch (InterruptedException ie_exc) {
                            ie_exc.printStackTrace();
                        }
                    }
                }

                // check after potentially long wait in the pauseLock
                if (!keepSyncing)
                    break;

                // Without a folder the thread polls every 5 seconds and does not mark itself as
                // syncing.
                if (syncFolder == null) {
                    System.err.println("syncFolder not set... waiting");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie_exc) {
                        ie_exc.printStackTrace();
                    }
                    continue;
                }

                boolean shouldPushInfo = false;

                try {
                    // A missing marker means the sync info and key test have not been pushed yet.
                    // pushUpdatedInfo creates the marker afterwards.
                    shouldPushInfo = !storage.exists(Syncer.DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
                } catch (Exception e) {
                    System.err.println("warning: unable to check for existence of "+Syncer.DELETE_TO_PUSH_NEW_SYNC_INFO_FILE+" in local storage; not a good sign");
                    e.printStackTrace();                    
                }

                // are we syncing with another device?  let's make sure things are kosher...
                if (!shouldPushInfo) {
                    try {
                        // Even with the marker present, the info is pushed again if either remote
                        // file is missing.
                        shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE);
                    } catch (Exception e) {
                        System.err.println("warning: unable to check for existence of "+Syncer.DELETE_TO_PUSH_NEW_SYNC_INFO_FILE+" in local storage; not a good sign");
                        e.printStackTrace();                    
                    }
                }

                SyncStorage storage = doc.getLocalStorage();
                boolean trunkDataReset = false;
                try {
                    isSyncing = true;
                    doc.syncingBegan();
                    
                    boolean resetLocalData = false;
                    
                    // make sure the maildrop folder exists
                    if (!syncFolder.exists("")) {
                        syncFolder.createParents();
                    }
                    
                    if (doc.isSyncMaster()) {
                    
                        // this will reset all other devices to use a new trunk file
                        boolean needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE);

                        if (!needToFullyResync) {
                            // check if remote doc has a trunk file at all, if not, we likely need to restore it

                            try {
                                needToFullyResync = !syncFolder.exists(Syncer.SYNC_FILE_TXN_PATH_PREFIX);
                            } catch (Exception e) {
                                System.err.println("Unable to check existence of v3 sync folder: "+e+"; perhaps we're offline?");
                            }

                            if (!needToFullyResync) {
                                List<String> incomingTxnFiles = syncFolder.listFiles(Syncer.SYNC_FILE_TXN_PATH_PREFIX);

                                boolean haveTrunkFile = false;
                                for (String filename : incomingTxnFiles) {
                                    if (strictTxnFileFilter.accepts(filename)) {
                                        String localPath = INCOMING_PATH+"/"+filename;
                                        String remotePath = (SYNC_FILE_TXN_PATH_PREFIX)+"/"+filename;
                                        TxnFileInfo txnFileInfo = new TxnFileInfo(filename,localPath, remotePath);
                                        if (txnFileInfo.isTrunkFile()) {
                                            // as soon as we discover a trunk file, we can stop looking
                                            haveTrunkFile = true;
                                            break;
                                        }
                                    }
                                }
                                if (!haveTrunkFile)
                                    needToFullyResync = true;
                            }

                        }

                        if (needToFullyResync) {

                            // a full resync also pushes the sync info
                            shouldPushInfo = true;

                            // The trunk is rebuilt from the current database, and local .mdtxn
                            // files are removed, before anything is uploaded.
                            saveNewTrunkFile(true); // make new trunk file from new database

                            // we need the names of the old files so we can delete them after upload
                            List<String> oldSyncLogs;
                            // Listed before the upload, so the new trunk is in this list only if a
                            // file of the same name already existed.
                            if (syncFolder.exists(Syncer.SYNC_FILE_TXN_PATH_PREFIX))
                                oldSyncLogs = syncFolder.listFiles(Syncer.SYNC_FILE_TXN_PATH_PREFIX);
                            else
                                oldSyncLogs = new ArrayList<String>();

                            // upload the local trunk as a new trunk txn file, then delete the stale logs

                            // GMT, so trunk names from nodes in other time zones sort by time
                            SimpleDateFormat trunkDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                            trunkDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            String txnFileName = "trunk-"+trunkDateFormat.format(new Date())+"."+Syncer.OUTGOING_TXN_FILE_EXTENSION;
                            String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX+"/"+txnFileName;

                            System.err.println("uploading new trunk file "+outgoingTxnFile+" to syncFolder");
                            InputStream in = storage.openFileForReading(Syncer.TRUNK_FILE_NAME);

                            // mark the new file as "we've processed it"
                            processedTxnFiles.put(txnFileName, System.currentTimeMillis());

                            try {
                                syncFolder.writeFile(outgoingTxnFile,in);
                            } finally {
                                in.close();
                            }

                            // now we delete the old files. this is ordered last because we want to minimize the
                            // amount of files laying around in the drop
                            for (String oldFile : oldSyncLogs) {
                                if (strictTxnFileFilter.accepts(oldFile)) {
                                    System.err.println("deleting stale sync log file: "+(Syncer.SYNC_FILE_TXN_PATH_PREFIX)+"/"+oldFile);
                                    syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX+"/"+oldFile);
                                }
                            }
                            // The marker is removed last, so a failure anywhere above repeats the
                            // whole resync next round.
                            storage.delete(FORCE_PUSH_RESYNC_FILE);
                        }
                    } else {
                        
                        // The pull marker is acted on only by a non-master.
                        resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE);
                        if (resetLocalData) {
                            // close out the current outgoing txn log first
                            syncTxnLogToStorage();
                            // delete trunks before resetData, in case it crashes. then it'll want to FORCE_PULL_RESYNC_FILE again
                            if (storage.exists(Syncer.TRUNK_FILE_NAME))
                                storage.delete(Syncer.TRUNK_FILE_NAME);

                            // also delete the txn folders, since it's possible to have isolated txnfile transactions in here
                            if (storage.exists(Syncer.INCOMING_PATH))
                                storage.delete(Syncer.INCOMING_PATH);
                            if (storage.exists(Syncer.OUTGOING_PATH))
                                storage.delete(Syncer.OUTGOING_PATH);

                            // and reset the host document's data
                            doc.resetLocalData();
                            // Cleared so that the pull below downloads every remote file again,
                            // trunk first.
                            processedTxnFiles.clear();

                            // force UI to update
                            doc.notifyDataReplaced();
                        }
                    }                    
                

                    // abort at specific checkpoints if syncing was stopped
                    if (!keepSyncing)
                        break;
                    
                    // first, send any records not yet synced
                    boolean haveLocalChanges = pushOutgoingTxns();

                    if (!keepSyncing)
                        break;

                    // Only the pull result decides whether a new trunk is written; the push result
                    // is replaced.
                    haveLocalChanges = pullIncomingTxns();

                    if (haveLocalChanges) {
                        saveNewTrunkFile(false);
                    }

                    SyncDelegate callback = syncCallback;
                    
                    // remove this device's old files if history doesn't need to be retained
                    if (callback != null && !callback.shouldKeepTxnFiles()) {
                        deleteLocalHistory();
                    }

                    // and do more processing :D
                    if (shouldPushInfo)
                        pushUpdatedInfo();
                    if (callback == null || callback.shouldSyncAttachments())
                        syncAttachments();

                    // yay, all done!
                    isSyncing = false;
                    doc.syncingFinished(true, null);

                    // The pull marker is removed only after a whole successful round.
                    // waitForRemoteData polls for exactly this.
                    if (resetLocalData)
                        storage.delete(FORCE_PULL_RESYNC_FILE);

                    // The older v2 folder is deleted once a round has succeeded.
                    if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                        syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX);
                    }
                    
                } catch (Exception e) {
                    System.err.println("Syncing error; full sync likely not performed: "+e);
                    isSyncing = false;                                    
                    if (DEBUG)
                        e.printStackTrace(System.err);
                    doc.syncingFinished(false, e.getLocalizedMessage());
                } finally {
                    // a round left early at a checkpoint still reports its end
                    if (isSyncing) {
                        isSyncing = false;
                        doc.syncingFinished(false, null);
                    }
                    // notify data has been updated
                    if (trunkDataReset)
                        doc.notifyDataReplaced();
                    else
                        doc.notifyDataUpdated();
                }
                
                try {
                    SyncDelegate callback = syncCallback;
                    if (callback != null) {
                        // Runs after failed rounds too. Throwable is caught so the thread keeps
                        // looping.
                        callback.performPostSyncProcessing(storage, syncFolder);
                    }
                } catch (Throwable e) {
                    System.err.println("Error syncing legacy mobile data: " +e);
                    if (DEBUG)
                        e.printStackTrace(System.err);
                }

                if (!keepSyncing)
                    break;

                // now we're all done!  slumber a bit until we gotta push and pull again!
                try {
                    // interruptSyncThread, goneAway and stopSyncing notify this monitor to start
                    // the next round or exit early.
                    synchronized (syncThread) {
                        // a notify wakes us early
                        syncThread.wait(30000);
                    }
                } catch (InterruptedException ie_exc) {
                    if (!keepSyncing && DEBUG) {
                        System.err.println("interrupted while sleeping after syncing");
                        ie_exc.printStackTrace();
                    }
                    continue;
                }
            } // end of loop
        } // end of run()
    } // end of SyncThread
    
    
    /**
     * Represents information about a single txn file.  A useful distinction
     * to make when considering the fact that a new trunk file is distinctly
     * different to standard txn files.
     */
    private class TxnFileInfo {
        String filename;
        String localPath;
        String remotePath; // watch out!  this isnt a "real" path, it's just one in terms of the remote root :-/
        
        TxnFileInfo(String filename, String localPath, String remotePath) {
            this.filename = filename;
            this.localPath = localPath;
            this.remotePath = remotePath;
        }
        
        public boolean isTrunkFile() {
            // Case-sensitive prefix; the master names its uploads "trunk-<yyyyMMddHHmm>".
            return filename.startsWith("trunk-");
        }
        
        public String toString() {
            return filename;
        }
    }
    
    /**
     * Retrieve and apply any new txn files from the sync folder
     */
    private boolean pullIncomingTxns() {
        
        SyncStorage storage = doc.getLocalStorage();

        // first, scan through the folder and categorize the files
        // we need to see which one's we've processed
        List<TxnFileInfo> txnFiles = new ArrayList();

        boolean result;
        try {

            boolean needsCleanup = false;

            List<String> incomingTxnFiles = syncFolder.listFiles(Syncer.SYNC_FILE_TXN_PATH_PREFIX);

            for (String filename : incomingTxnFiles) {
                // Only .mdtxn names in the v3 folder are considered.
                if (!strictTxnFileFilter.accepts(filename))
                    continue;

                // each remote file gets copied to a local path of the same name in the incoming folder
                String localPath = INCOMING_PATH+"/"+filename;
                String remotePath = (SYNC_FILE_TXN_PATH_PREFIX)+"/"+filename;

                txnFiles.add(new TxnFileInfo(filename,localPath,remotePath));
            }

            // if there are multiple unprocessed trunk files, the latest takes precedence

            List<TxnFileInfo> newTrunkFiles = new ArrayList();
            for (TxnFileInfo txnFile : txnFiles) {
                if (!txnFile.isTrunkFile())
                    continue;

                if (!processedTxnFiles.containsKey(txnFile.filename))
                    newTrunkFiles.add(txnFile);
            }

            if (newTrunkFiles != null && newTrunkFiles.size() > 0) {

                List<String> allKnownTrunkFiles = new ArrayList();
                for (TxnFileInfo txnFileInfo : newTrunkFiles)
                    allKnownTrunkFiles.add(txnFileInfo.filename);
                for (String processedFilename : processedTxnFiles.getKeyArray()) {
                    if (processedFilename.startsWith("trunk-"))
                        allKnownTrunkFiles.add(processedFilename);
                }

                // choose the alpha-sorted last one, we believe this will be the newest
                // since filenames are of the form trunk-<yyyyMMddHHmm>.mdtxn
                Collections.sort(allKnownTrunkFiles);
                // The list is never empty here; it holds at least the new trunk names.
                String mostRecentTrunkFileName = allKnownTrunkFiles.get(allKnownTrunkFiles.size() - 1);

                System.err.println("tiksync: found new trunk file: " + mostRecentTrunkFileName + " out of all known trunk files: " + newTrunkFiles);

                if (mostRecentTrunkFileName != null) {
                    // for any trunk file that is *not* the latest one, remove it from the list

                    for (int i = newTrunkFiles.size() - 1; i >= 0; i--) {
                        TxnFileInfo txnFileInfo = newTrunkFiles.get(i);
                        if (!txnFileInfo.filename.equals(mostRecentTrunkFileName)) {
                            System.err.println("tiksync: ignoring trunk file '" + txnFileInfo.filename + " because it's obsoleted by " + mostRecentTrunkFileName);

                            // mark it as "processed" so it's skipped from now on
                            processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                            txnFiles.remove(txnFileInfo);
                            newTrunkFiles.remove(i);
                        }
                    }
                }
            }

            // Only a non-master resets from a new trunk. A master applies the remaining new trunk
            // like any other file, on top of its current data.
            boolean resetDataFromNewTrunk = !doc.isSyncMaster() && newTrunkFiles != null && newTrunkFiles.size() > 0;
            if (resetDataFromNewTrunk) {
                needsCleanup = true;
                // if there are *any* new trunk files, clear the database and load the new trunk first

                TxnFileInfo trunkFile = newTrunkFiles.get(0);
                // move the trunk file to the front of the list
                txnFiles.remove(trunkFile);
                txnFiles.add(0, trunkFile);

                // un-mark all non-trunk files so they are re-applied after the reset
                for (TxnFileInfo txnFileInfo : txnFiles) {
                    if (!txnFileInfo.isTrunkFile())
                        processedTxnFiles.remove(txnFileInfo.filename);
                }

                // The trunk stays unmarked until it has been applied. A failure below therefore
                // repeats the reset and reload in the next round.
                doc.resetLocalData();
            }

            // now that we've sorted out which ones to apply to the host doc,
            // process them

            synchronized (doc.getSyncLockObject()) {
                long startTime = System.currentTimeMillis();
                int filesProcessed = 0;
                for (TxnFileInfo txnFileInfo : txnFiles) {
                    if (processedTxnFiles.containsKey(txnFileInfo.filename))
                        continue;

                    filesProcessed++;

                    if (DEBUG)
                        System.err.println("tiksync: retrieving and re-encrypting txn file: "+txnFileInfo);

                    // copy file data to the local path
                    InputStream in = syncFolder.readFile(txnFileInfo.remotePath);
                    try {
                        // Each remote file is copied into tiksync/in and applied from that copy.
                        // It is marked processed only after the apply, so a failure in either step
                        // leaves it for the next round.
                        storage.writeFile(txnFileInfo.localPath, in);
                    } finally {
                        in.close();
                    }

                    if(applyTxnsFromStream(txnFileInfo.localPath, false))
                        needsCleanup = true;
                    // Every applied file counts as a change, whatever applyTxnsFromStream
                    // returned, so any new file makes the caller write a new trunk.
                    needsCleanup = true;
                    processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                }

                if (DEBUG && filesProcessed > 0)
                    System.err.println("SYNC: applied " + filesProcessed + " new txn files (of " + txnFiles.size() + " total) in " + (System.currentTimeMillis() - startTime) + " ms");

                result = needsCleanup;
            }
        } catch (Exception e) {
            System.err.println("error retrieving txn files: " + e);
            e.printStackTrace(System.err);
            // On any error the whole pull reports no changes. Files applied before the error keep
            // their processed marks.
            return false;
        } finally {
            try {
                // Runs on success and failure alike, after the willApplyUpdates calls made by
                // applyTxnsFromStream.
                doc.didApplyUpdates();
            } catch (Throwable t) {
                System.err.println("error doing post-update processing: "+t);
                t.printStackTrace(System.err);
            }
        }

        return result;
    }
    
    /**
     * Opens a new OutputStream to write outgoing transactions to.  If one is already open, it
     * is returned.  Used by addTxn and addTxns.
     */
    private OutputStream getOutgoingTxnFile() throws Exception {
        synchronized (pushLock) {

            if (outgoingTxnFile == null) {

                int counter = 0;
                // The name is the GMT time to the millisecond plus ".txn-tmp". If that exists, a
                // counter is added: "<stamp>-1.txn-tmp", "<stamp>-2.txn-tmp". The stream stays
                // open across calls until syncTxnLogToStorage closes it.
                String dateTimeStr = logFileDateFormat.format(new Date());
                String newFilePath;

                do {
                    String counterStr = (counter > 0) ? "-"+counter : "";
                    newFilePath = OUTGOING_PATH + "/" + dateTimeStr+counterStr+"."+TEMPORARY_TXN_FILE_EXTENSION;
                    counter++;
                } while (storage.exists(newFilePath));

                outgoingTxnFile = storage.openFileForWriting(newFilePath);
                outgoingTxnFilePath = newFilePath;
            }

            return outgoingTxnFile;
        }
    }
    
    /**
     * Applies all the transactions found in the file with the given path to the backing
     * document.
     *
     * The default timestamp of a record is used if the record itself doesn't have a
     * timestamp.
     *
     * Returns true if any transaction reported a change or obsoletion while applying.
     */

    public boolean applyTxnsFromStream(String filename, boolean allNewTxns) throws Exception {
        long startTime = System.currentTimeMillis();
        boolean hasDeletion = false;

        SyncRecord txn = new SyncRecord();
        doc.willApplyUpdates();

        int txns = 0;
        long firstTS = 0;
        long lastTS = 0;
        long maxTS = 0;
        long minTS = 0;
        try (InputStream in = storage.openFileForReading(filename)) {
            // A fresh record per iteration, so values from one record never carry into the next.
            while (txn.readSet(in)) {
                if (DEBUG) {
                    txn.put(Syncer.SYNCER_ORIG_FILE_KEY, filename);
                    // getting min/max dates can help pinpoint bugs
                    lastTS = txn.getLong("ts",0);
                    if (txns == 0) {
                        firstTS = lastTS;
                        maxTS = lastTS;
                        minTS = lastTS;
                    } else {
                        maxTS = Math.max(lastTS, maxTS);
                        minTS = Math.min(lastTS, minTS);
                    }
                }

                try {
                    // startTime is the default timestamp for records that have no "ts".
                    if (applyTxn(txn, allNewTxns, startTime))
                        hasDeletion = true;
                } catch (Exception e) {
                    // A failing record is logged and skipped; reading continues.
                    System.err.println("warning: encountered error applying transaction: " + txn);
                    e.printStackTrace();
                }

                txns++;
                txn = new SyncRecord();
            }
        } finally {
            if (DEBUG)
                System.err.println("DATA: read "+txns+" entries; mintime="+new Date(minTS)+" maxtime="+new Date(maxTS));
        }

        // don't play with file timestamps if we don't need to.
        if (minTS != 0 && Syncer.FIX_FILE_TIMESTAMPS) {
            storage.setModified(filename, minTS);
        }

        return hasDeletion;
    }
    
    /** returns true if a stream had been open to a txn file */
    public boolean syncTxnLogToStorage() throws IOException {
        synchronized (pushLock) {
            if (outgoingTxnFile != null) {
                outgoingTxnFile.close();
                if (outgoingTxnFilePath != null && outgoingTxnFilePath.endsWith(Syncer.TEMPORARY_TXN_FILE_EXTENSION)) {
                    // Cutting the 7 characters of "txn-tmp" keeps the dot, then "txn" is appended:
                    // "<stamp>.txn-tmp" becomes "<stamp>.txn". Only the renamed file is seen by
                    // pushOutgoingTxns.
                    String finalTxnFilePath = outgoingTxnFilePath.substring(0, outgoingTxnFilePath.length()-Syncer.TEMPORARY_TXN_FILE_EXTENSION.length())+Syncer.TXN_FILE_EXTENSION;
                    if (!finalTxnFilePath.equals(outgoingTxnFilePath)) {
                        storage.moveFile(outgoingTxnFilePath, finalTxnFilePath);
                    }
                }
                outgoingTxnFile = null;
                outgoingTxnFilePath = null;
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Generic routine to put sync info file out there.
     */
    private void pushUpdatedInfo() throws Exception {
        // this sync info file contains info about sync information that we
        // dont intend to capture in the txn log.
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, new ByteArrayInputStream(doc.getPublicSyncInfo().writeToBytes()));
        // The info file is written unencrypted. The key test goes through writeFile, so a device
        // can read it back to check its key.
        SyncRecord encryptionTestInfo = new SyncRecord();
        encryptionTestInfo.setLabel(StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, ""));
        encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE);
        syncFolder.writeFile(SYNC_KEY_TEST_FILE, new ByteArrayInputStream(encryptionTestInfo.writeToBytes()));

        // The marker is written last, so a failed push is retried next round.
        storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
    }
    
    /**
     * Syncs over attachments, if any exist.
     */
    private void syncAttachments() {
        SyncStorage localStorage = doc.getLocalStorage();
        SyncFolder remoteStorage = syncFolder;

        List<String> localAttachments = new ArrayList<String>();
        List<String> remoteAttachments = new ArrayList<String>();

        try {
            if (localStorage.exists(ATTACHMENTS_FOLDER))
                walkStorage(localStorage,ATTACHMENTS_FOLDER,"",true,false,localAttachments);
        } catch (Exception e) {
            System.err.println("Syncing: error scanning local attachments: "+e);
            if (DEBUG)
                e.printStackTrace();
            // Any scan error skips the whole attachment sync for this round.
            return;
        }
        try {
            if (remoteStorage.exists(SYNC_FILE_TXN_PATH_PREFIX+"/"+ATTACHMENTS_FOLDER))
                walkStorage(remoteStorage,SYNC_FILE_TXN_PATH_PREFIX+"/"+ATTACHMENTS_FOLDER,"",true,false,remoteAttachments);
        } catch (Exception e) {
            System.err.println("Syncing: error scanning remote attachments: "+e);
            if (DEBUG)
                e.printStackTrace();
            return;
        }

        boolean downloadAttachments = doc.getShouldDownloadAllAttachments();
        if (downloadAttachments) {

            // pull remote attachments down
            for (String remotePath : remoteAttachments) {

                // don't pull in files that already exist locally
                if (localAttachments.contains(remotePath))
                    continue;

                // skip macOS folder metadata files
                if (remotePath.toLowerCase().endsWith(".ds_store"))
                    continue;

                // only accept paths that stay within the attachments folder
                if (!isRelativePathWithinBase(remotePath)) {
                    System.err.println("Warning: skipping attachment with invalid path: "+remotePath);
                    continue;
                }

                try (InputStream in = remoteStorage.readFile(Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/"+Syncer.ATTACHMENTS_FOLDER+"/"+remotePath)) {
                    localStorage.writeFile(Syncer.ATTACHMENTS_FOLDER+"/"+remotePath,in);
                } catch (Exception e) {
                    System.err.println("Warning: error trying to retrieve attachment file: "+ATTACHMENTS_FOLDER+"/"+remotePath+": "+e);
                }

            }

        }

        // push local attachments up
        for (String localPath : localAttachments) {

            // is there a remote version?  if so, dont' re-upload.
            if (remoteAttachments.contains(localPath))
                continue;

            try (InputStream in = localStorage.readFile(ATTACHMENTS_FOLDER+"/"+localPath)) {
                remoteStorage.writeFile(SYNC_FILE_TXN_PATH_PREFIX+"/"+ATTACHMENTS_FOLDER+"/"+localPath,in);
            } catch (Exception e) {
                System.err.println("Warning: error trying to push attachment file: "+ATTACHMENTS_FOLDER+"/"+localPath+": "+e);
            }

        }
    }
    
    private static boolean isRelativePathWithinBase(String path) {
        if (path == null)
            return false;
        // Splits on either slash kind. Only a segment exactly equal to ".." fails; null fails and
        // the empty string passes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }

    private void walkStorage(SyncFolder storage, String basePath, String subfolder, boolean includeFiles, boolean includeFolders, List<String> allPaths)
    {
        // Paths are relative to basePath: a top-level file becomes "/a.pdf", a nested one
        // "sub/b.pdf". Local and remote lists are built the same way, so contains() comparisons
        // match.
        if (basePath.length() > 0) {
            if (!basePath.endsWith("/") && subfolder.length() > 0)
                basePath += "/";
        }
        String folderToWalk = basePath+subfolder;

        if (includeFiles) {
            try {
                if (storage.exists(folderToWalk)) {
                    for (String filename : storage.listFiles(folderToWalk))
                        allPaths.add(subfolder + "/" + filename);
                }
            } catch (Exception e) {
                 System.err.println("Error when scanning for attachment files under folder '"+folderToWalk+"': "+e);
            }
        }

        try {
            for (String dirname : storage.listSubfolders((basePath+subfolder))) {
                String dirpath = subfolder+(subfolder.length() > 0 ? "/" : "")+dirname;

                if (includeFolders)
                    allPaths.add(dirpath);

                walkStorage(storage,basePath,dirpath,includeFiles,includeFolders,allPaths);
            }
        } catch (Exception e) {
            System.err.println("Error when scanning for attachment subfolders: "+e);
        }
    }

    /**
     * Returns true if any changes were pushed to the sync folder.
     * @return
     * @throws Exception
     */
    private boolean pushOutgoingTxns() throws Exception {

        // Read once into a local, so a concurrent setSyncFolder cannot change the target partway
        // through a push.
        SyncFolder syncFolder = this.syncFolder;
        if (syncFolder == null) {// not allowed
            return false;
        }

        synchronized (pushLock) {

            boolean hasOutgoingBuffer = false;
            long totalBytesToUpload = 0;
            ArrayList<String> filesToUpload = new ArrayList<String>();

            // Closing the open log renames its .txn-tmp file to .txn. Records written up to now
            // are included; a still-open .txn-tmp file is never picked up here.
            syncTxnLogToStorage(); // in case a file is open

            // merge all outgoing txn files into one, so we can upload quickly, once only
            for (String outFilePath : storage.listFiles(OUTGOING_PATH)) {
                if (outFilePath.endsWith("."+TXN_FILE_EXTENSION)) {
                    filesToUpload.add(OUTGOING_PATH+"/"+outFilePath);
                }
            }

            if (filesToUpload.size() > 0) {
                hasOutgoingBuffer = true;
                OutputStream out = storage.openFileForWriting(Syncer.UPLOAD_BUFFER_FILE_NAME);
                try {
                    for (String txnFileName : filesToUpload) {
                        if (DEBUG)
                            System.err.println("adding local txn file to upload buffer: " + txnFileName);
                        InputStream in = null;
                        try {
                            in = storage.openFileForReading(txnFileName);
                            totalBytesToUpload += IOUtils.copyStream(in, out);
                        } catch (IOException ioe) {
                            // a BadPaddingException when decrypting means the file is corrupted;
                            // keep what was recovered and skip the rest.  the cause is matched by
                            // class name so no crypto classes need to be referenced here.

                            Throwable cause = ioe.getCause();
                            // Only this cause is tolerated. Any other read failure aborts the push
                            // and leaves every local file for the next round.
                            if (cause != null && cause.getClass().getName().endsWith("BadPaddingException")) {
                                System.err.println("warning: txn file '"+txnFileName+"' may have been corrupted. Skipping the remainder, but it may be best to delete it");
                                continue;
                            }
                            throw ioe;
                        } finally {
                            // The newline follows every file, even a partly copied one, so the
                            // next file's records start on a fresh line.
                            out.write('\n'); // separator
                            if (in != null)
                                in.close();
                        }
                    }
                } finally {
                    out.close();
                }
            }

            if (!hasOutgoingBuffer) // may as well save time and cycles
                return false;

            if (DEBUG)
                System.err.println("there are txns to buffer in the outgoing file (numbytes:"+totalBytesToUpload+")");

            try {
                // Each upload gets a fresh random name, so uploads from different devices land as
                // separate files in v3.
                String txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString())+"."+Syncer.OUTGOING_TXN_FILE_EXTENSION;
                String outgoingTxnFile = (Syncer.SYNC_FILE_TXN_PATH_PREFIX)+"/"+txnFileName;

                if (DEBUG)
                    System.err.println("uploading buffer file to syncFolder");
                InputStream in = storage.openFileForReading(Syncer.UPLOAD_BUFFER_FILE_NAME);
                try {
                    syncFolder.writeFile(outgoingTxnFile,in);
                } finally {
                    in.close();
                }

                // file uploaded into sync folder! mark it as processed
                processedTxnFiles.put(txnFileName, System.currentTimeMillis());

                // move the uploaded file into our processed folder
                storage.moveFile(Syncer.UPLOAD_BUFFER_FILE_NAME,Syncer.INCOMING_PATH+"/"+txnFileName);

                // we have uploaded -- delete all uploaded txn files
                for (String txnFileToDelete : filesToUpload)
                    storage.delete(txnFileToDelete);
            } catch (Exception e) {
                System.err.println("Error uploading outgoing transactions: "+e);
                e.printStackTrace(System.err);
                return false;
            }

            return true;
        } // end of synchronized
    }
    
    public synchronized void goneAway() {
        // Only the first call after syncing starts does anything.
        if (!keepSyncing) 
            return;
        keepSyncing = false;

        // wake the sync thread so it can exit
        if (syncThread != null) {
            synchronized (syncThread) {
                syncThread.notify();
            }
        }
    }
    
    /******************************************************************************/
    /********************************************************** SYNCER COMMUNICATION */
    /******************************************************************************/
    
    /**
     * Logs a single transaction to the outgoing txn file and applies it.
     */
    public void addTxn(SyncRecord txn) throws Exception {
        long timestamp = System.currentTimeMillis();
        // "ts" is set before serialization, so the logged record and the applied one carry the
        // same timestamp.
        txn.put("ts", timestamp);

        synchronized (pushLock) {
            String txnString = txn.writeToString();
            byte[] buf = txnString.getBytes(StandardCharsets.UTF_8);

            OutputStream out = getOutgoingTxnFile();
            if (DEBUG)
                System.err.println("logging txn; file: "+outgoingTxnFilePath);
            out.write(buf);
            // Flushed after each record, so it reaches the storage stream before pushLock is
            // released.
            out.flush();

            // The sync thread sleeps on its own monitor, not on pushLock. It still wakes on its
            // 30-second timer or through interruptSyncThread.
            pushLock.notifyAll();
        }

        // Applied outside pushLock, with the record's own "ts" also used as the default.
        applyTxn(txn,false,timestamp);
    }
    
    /**
     * Stores a list of txns together in one file.  If we know we'll be
     * pushing an unsaved txn a lot, it can be handy to do them in one
     * fell swoop for efficiency's sake.
     *
     * @param txns
     * @throws Exception
     */

    public void addTxns(List<SyncRecord> txns) throws Exception {
        long now = System.currentTimeMillis();

        synchronized (pushLock) {

            OutputStream out = getOutgoingTxnFile();

            for (SyncRecord txn : txns) {

                long lastModTime = txn.getLong("ts",0);

                long txnTimestamp = System.currentTimeMillis();
                // Each record gets a timestamp of at least the current time. A future-dated record
                // goes one millisecond past its own value, e.g. "ts" = now + 5000 becomes now +
                // 5001, so it still beats the stored version.
                if (lastModTime > txnTimestamp) {
                    // keep the new timestamp ahead of a future-dated record
                    txnTimestamp = lastModTime + 1;
                }

                txn.put("ts", txnTimestamp);
                // call applyTxn before the data is encrypted for network transmission
                applyTxn(txn,false,now);

                String txnString = txn.writeToString();
                out.write(txnString.getBytes(StandardCharsets.UTF_8));

            }

            pushLock.notifyAll();
        }
    }



    
    /******************************************************************************/
    /******************************************************** MERGING CHANGES TO DB */
    /******************************************************************************/
    
    boolean applyTxn(SyncRecord txnDict, boolean allNewTxn, long defaultTimestamp) {
        // Every apply is serialized on docLock. addTxns calls this while holding pushLock, so the
        // lock order is pushLock, then docLock.
        synchronized (docLock) {
            String itemID = txnDict.get("id");
            if (itemID == null)
                return false;

            boolean special = false;

            // With allNewTxn set (trunk loading) the lookup is skipped, so every non-delete record
            // goes to handleNewItem. Recorded deletion times still apply.
            SyncableItem item = (allNewTxn ? null : doc.itemForID(itemID));

            if (special) {
                System.err.println("handling special txn: "+txnDict.toMultilineHumanReadableString());
                System.err.println(""+"existing value: "+null);
            }
            if (!allNewTxn && item == null) {

                // fall back to the legacy netsync.guid key
                item = doc.itemForID(txnDict.get("netsync.guid"));

            }

            String txnType = txnDict.getLabel();

            // Deletion times are kept so that an older modification arriving after a delete is
            // rejected rather than bringing the item back. This class never clears or saves the
            // map.
            Long deletedTime = deletedItems.get(itemID);

            long existingTimestamp = Math.max(
                (item == null ? 0 : item.getSyncTimestamp()),
                (deletedTime == null ? 0 : deletedTime)
            );

            long newTimestamp = txnDict.getLong("ts", defaultTimestamp);

            long now = System.currentTimeMillis();

            // don't let future-dated existing timestamps persist through eternity

            if (existingTimestamp > now)
                existingTimestamp = defaultTimestamp;

            // A future-dated incoming record is always compared at defaultTimestamp. Its stored
            // "ts" is rewritten only when it is more than one day ahead: 86400 * 1000 = 86,400,000
            // ms. A record two hours ahead keeps its own "ts" but competes as defaultTimestamp.
            if (newTimestamp > now) {
                // new timestamp is in the future.  if it's more than a day
                // ahead of now, swap it out for the sync file date.

                long futureThresholdDate = (now + (86400 * 1000));
                if (newTimestamp > futureThresholdDate) {
                    System.err.println("warning: item timestamp ("+new Date(newTimestamp)+") is in the future (now="+new Date(now)+") sync file date="+new Date(defaultTimestamp));
                    txnDict.put("ts", defaultTimestamp);
                }
                newTimestamp = defaultTimestamp;
            }

            // otherwise, ignore outdated transactions
            if (newTimestamp < existingTimestamp) {
                if (DEBUG) System.err.println("NOT updating (obsoleted): " + txnType + " from " + new Date(newTimestamp) + " because it's older than " + new Date(existingTimestamp));
                return true;
            }

            if (special)
                System.err.println("SPECIAL: applying "+txnType+" with date: " + new Date(newTimestamp) + " (previous update: " + new Date(existingTimestamp) + ")");

            // "del" matches in any case, but the "del." prefix matches only in lower case. The
            // deletion time is recorded even if the item was never known here.
            if (txnType.equalsIgnoreCase(TXN_TYPE_DEL) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
                if (DEBUG) {
                    if (doc.getIsFinishedInitialLoad())
                        System.err.println("removing: "+itemID);
                }
                doc.handleItemRemoved(itemID);

                deletedItems.put(itemID, newTimestamp);
                doc.allSyncableItems.remove(itemID);
                return true;
            }
            else if (item != null) {
                doc.handleItemUpdated(item, txnDict);
                doc.allSyncableItems.put(itemID, item);
                return true;
            } else {
                item = doc.handleNewItem(txnDict);
                if (item != null)
                    doc.allSyncableItems.put(itemID, item);
                return false;
            }
        }
    }
}

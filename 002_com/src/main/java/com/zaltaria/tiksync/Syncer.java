/*
 * Keeps a SyncableDoc in step with other devices through a shared SyncFolder by exchanging files
 * of SyncRecord transactions. Local changes from addTxn/addTxns are applied at once and appended
 * to a timestamped .txn log in the outgoing directory. A PullThread loop repeats three steps.
 * First, a device that is not the sync master downloads a newer trunk. Next, it concatenates and
 * uploads the outgoing logs as one randomly named .mdtxn file. Last, it downloads and applies
 * every .mdtxn file not yet recorded in processedTxnFiles. applyTxn settles conflicts by the "ts"
 * field, where the newer record wins, using deletion tombstones. pushLock guards the outgoing log
 * and docLock serialises applying records.
 */
package com.zaltaria.tiksync;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Syncer {
	// transaction types
	public static final String TXN_TYPE_DEL = "del";
	/**
	 * Labels beginning with this prefix, such as "del.note", also count as deletions; the plain
	 * "del" label is compared ignoring case, but the prefix check is case-sensitive.
	 */
	public static final String TXN_TYPE_DEL_PREFIX = "del.";
	public static final String UPLOAD_FILE_NAME = "txns.upload";
	
	// defaults for the sync directory layout
    public static final String OUTGOING_PATH = "tiksync/out"; // contains files written by this device to be read by other devices
	/**
	 * Besides downloaded .mdtxn files, this device's own upload buffer is moved here after a
	 * successful push, under the same name it was given in the sync folder.
	 */
	public static final String INCOMING_PATH = "tiksync/in"; // contains files read from the sync folder
	/**
	 * Downloads are written here first and then moved onto the trunk name, so the trunk is only
	 * replaced once the whole file has arrived.
	 */
	public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"; // when downloading the trunk file, write to this location
	/**
	 * Same write-then-move scheme as the download path, used when this device rebuilds the trunk
	 * from its current items.
	 */
	public static final String TRUNK_SAVE_FILE_NAME =  "tiksync/trunk_sv"; // when writing the trunk file, write to this location
	public static final String TRUNK_FILE_NAME = "tiksync/trunk";
	public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";
	
	/**
	 * Directory inside the sync folder holding the .mdtxn files that every device uploads and
	 * lists.
	 */
	private static final String SYNC_FILE_TXN_PATH_PREFIX = "txns_v2";
	/**
	 * Persisted form of processedTxnFiles, filename mapped to the millisecond time it was applied;
	 * it is read in the constructor and written only by saveNewTrunkFile.
	 */
	private static final String PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct";
	
	// class variables
	public static boolean DEBUG = false;

	// syncing stuff
	private final SyncStorage storage;
	private SyncableDoc doc;
	private SyncFolder syncFolder;

	/**
	 * Serialises applyTxn so the item lookup, the timestamp comparison and the document change
	 * happen as one step.
	 */
	private final Object docLock = new Object();
	/**
	 * Volatile because PullThread reads it in its loop while other threads clear it through
	 * stopSyncing or goneAway.
	 */
	private volatile boolean keepSyncing = true;
	private boolean isSyncing = false;
	/**
	 * Guards the open outgoing log, its path, and the listing and copying of outgoing .txn files,
	 * so a push never copies a log while a record is half written.
	 */
	private Object pushLock = new Object();
	private OutputStream outgoingTxnFile = null;
	private String outgoingTxnFilePath = null;
	/**
	 * Tombstones from item id to the timestamp of its deletion, held in memory only, so an older
	 * modification arriving later cannot bring a deleted item back.
	 */
	private HashMap<String,Long> deletedItems = new HashMap<String, Long>();
	/**
	 * Names of transaction files already applied; the load and pull steps skip any name found
	 * here.
	 */
	private StreamTable processedTxnFiles = new StreamTable();
	private Syncer thisSyncer;
	private PullThread syncThread;
	private boolean paused = false;
	private Object pauseLock = new Object();
	
	/**
	 * Builds outgoing log names in GMT: 14 date-time digits, an underscore and 3 millisecond
	 * digits; it is only used under pushLock.
	 */
	private DateFormat logFileDateFormat = null;

	private static SimpleDateFormat txnLogDateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Rejects a null document with NullPointerException before anything else is read from it.
	 */
	public Syncer(SyncableDoc doc) {
		if (doc == null) {
			throw new NullPointerException();
		}
		thisSyncer = this;
		this.doc = doc;
		this.storage = doc.getLocalStorage();
		logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
		logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// read file of files that we've already processed
		InputStream processedIn = null;
		try {
			SyncStorage storage = doc.getLocalStorage();
			if (storage.exists(Syncer.PROCESSED_TXN_FILES_FILENAME)) {
				processedIn = storage.openFileForReading(Syncer.PROCESSED_TXN_FILES_FILENAME);
			}
			if (processedIn != null) {
				processedTxnFiles.readFrom(processedIn);
			}
		} catch (Exception e) {
			// A read failure is only logged, leaving the set partly or fully empty, so the
			// affected files are applied again on the next load.
			System.err.println("Error reading processed transaction file state");
		} finally {
			if (processedIn != null) {
				try {
					processedIn.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public Syncer(SyncableDoc doc, SyncFolder syncFolder) {
		this(doc);
		setSyncFolder(syncFolder);
	}

	public void setSyncFolder(SyncFolder syncFolder) {
		this.syncFolder = syncFolder;
		// This is the only place that sets keepSyncing back to true, so a thread started by
		// runInBackground after stopSyncing or goneAway loops only once this has been called.
		keepSyncing = true;
	}
	
	/**
	 * When the load met deletions or outdated records, the trunk is rewritten from the current
	 * items without deleting outgoing logs.
	 */
	public void doInitialLoad() throws Exception {
		boolean itemsDeleted = loadAllSyncedItems();
		if (itemsDeleted) {
			saveNewTrunkFile(false);
		}
	}
	
	/**
	 * Applies the local trunk, then unprocessed outgoing logs, then unprocessed incoming files;
	 * names accepted are "txns.out" and those ending in ".txns" or ".txn". Returns true if any
	 * file held a deletion or an outdated record.
	 */
	boolean loadAllSyncedItems() throws Exception {
		// While the flag is false, applyTxn does not print each removal; the finally block sets it
		// back even when loading throws.
		doc.setFinishedInitialLoad(false);
		boolean needsCleanup = false;
		try {
			SyncStorage storage = doc.getLocalStorage();

			long startTime = System.currentTimeMillis();
			if (storage.exists(Syncer.TRUNK_FILE_NAME)) {
				// The trunk is applied with allNewTxns true, so every record is treated as a new
				// item without looking up an existing one.
				needsCleanup = applyTxnsFromStream(storage.openFileForReading(Syncer.TRUNK_FILE_NAME),true);
			}
			System.err.println("trunk data loaded ("+((System.currentTimeMillis()-startTime)/1000f)+" seconds), checking for incremental updates");
			
			//Now look for previous txn files and load them...
			for (String filename : storage.listFiles(Syncer.OUTGOING_PATH)) {
				if (filename.equals("txns.out") || filename.endsWith(".txns") || filename.endsWith(".txn")) {
					// A file is marked only after it applies without error; a failing file is
					// logged, left unmarked and tried again on a later load.
					if (!processedTxnFiles.containsKey(filename)) {
						try {
							System.err.println(" reading txn file "+filename);
							if (applyTxnsFromStream(storage.openFileForReading(Syncer.OUTGOING_PATH+"/"+filename),false)) {
								needsCleanup = true;
							}
							processedTxnFiles.put(filename, System.currentTimeMillis());
						} catch (Exception e) {
							System.err.println("error loading txn file "+Syncer.OUTGOING_PATH+"/"+filename+"; continuing. error: "+e);
						}
					}
				}
			}
			
			//Now look for previous txn files and load them...
			for (String filename : storage.listFiles(Syncer.INCOMING_PATH)) {
				if (filename.equals("txns.out") || filename.endsWith(".txns") || filename.endsWith(".txn")) {
					if (!processedTxnFiles.containsKey(filename)) {
						try {
							System.err.println(" reading txn file "+filename);
							if (applyTxnsFromStream(storage.openFileForReading(Syncer.INCOMING_PATH+"/"+filename),false)) {
								needsCleanup = true;
							}
							processedTxnFiles.put(filename, System.currentTimeMillis());
						} catch (Exception e) {
							System.err.println("error loading txn file "+Syncer.INCOMING_PATH+"/"+filename+"; continuing. error: "+e);
						}
					}
				}
			}
		} finally {
			doc.setFinishedInitialLoad(true);
		}
		return needsCleanup;
	}
	
	/**
	 * Clearing the processed set makes loadAllSyncedItems reapply every local file on top of the
	 * freshly reset document.
	 */
	public void replaceLocalDataWithSynced() throws Exception {
		doc.resetLocalData();
		processedTxnFiles.clear();
		loadAllSyncedItems();
	}

	/**
	 * The processed set is serialised before taking pushLock, so files marked after this point are
	 * not in the saved state. With resetSyncState true, the outgoing .txn logs listed before the
	 * rewrite are deleted afterwards.
	 */
	public void saveNewTrunkFile(boolean resetSyncState) throws Exception {
		long startTime = System.currentTimeMillis();
		
		SyncStorage storage = doc.getLocalStorage();
		Writer wout;
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		processedTxnFiles.writeTo(bout);
		if (Syncer.DEBUG) System.err.println("txn files processed: "+processedTxnFiles);
		
		synchronized (pushLock) {
			// Listed before the current log is closed; that log is already in the directory, so it
			// is covered by the later deletion.
			String[] txnFiles = storage.listFiles(Syncer.OUTGOING_PATH);

			// Closing the open log makes the next addTxn start a new file that is not in txnFiles
			// and so survives the deletion below.
			syncTxnLogToStorage();
			
			wout = new BufferedWriter(new OutputStreamWriter(
					storage.openFileForWriting(Syncer.TRUNK_SAVE_FILE_NAME), "UTF8"));
			try {
				SyncRecord info = new SyncRecord();
				for (SyncableItem item : doc.allItems()) {
					// One record is reused for every item and cleared first, so no field from the
					// previous item leaks into the next.
					info.clear();
					item.itemWillSync(info);
					String itemType = item.getSyncItemType();
					info.setLabel("mod."+itemType);
					info.writeSet(wout);
				}
			} finally {
				wout.close();			
			}
			if (DEBUG) System.err.println("DATA: finished writing in "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");

			startTime = System.currentTimeMillis();
			// The trunk name only ever points at a completely written file.
			doc.getLocalStorage().moveFile(Syncer.TRUNK_SAVE_FILE_NAME, Syncer.TRUNK_FILE_NAME);

			if (resetSyncState) {
				// delete outgoing txn files
				for (String outFilePath : txnFiles) {
					if (outFilePath.endsWith(".txn")) {
						try {
							storage.delete(Syncer.OUTGOING_PATH + "/" +outFilePath);
						} catch (Exception e) {
							System.err.println("error deleting outgoing transaction files ("+e+"). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
						}
					}
				}
			}
		}
		if (DEBUG) System.err.println("DATA: renaming/pushing from temp file took an additional "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		
		// write file of files we've already processed
		try {
			// Saved atomically, so a crash leaves either the old or the new processed state; a
			// failure is only logged.
			doc.getLocalStorage().writeToFileAtomically(bout.toByteArray(), Syncer.PROCESSED_TXN_FILES_FILENAME);
		} catch (Exception e) {
			System.err.println("Error saving processed transaction log state");
		}
	}
	
	/**
	 * Synchronised on the Syncer; the remote trunk replaces the local one by way of the download
	 * path, and the local trunk path is returned.
	 */
	public synchronized String downloadTrunkFile() throws Exception {
		InputStream in = syncFolder.readFile(doc.getTrunkSyncFilename());
		try {
			doc.getLocalStorage().writeToFile(Syncer.TRUNK_DOWNLOAD_FILE_NAME, in);
			doc.getLocalStorage().moveFile(Syncer.TRUNK_DOWNLOAD_FILE_NAME, Syncer.TRUNK_FILE_NAME);
		} finally {
			in.close();
		}
		return Syncer.TRUNK_FILE_NAME;
	}
	
	/**
	 * Starts a thread only when none is running; a call while one is alive does nothing.
	 */
	public synchronized void runInBackground() {
		if (syncThread == null || !syncThread.isAlive()) {
			syncThread = new PullThread();
			syncThread.start();
		} else {
			return;
		}
	}
	
	/**
	 * Only clears the flag without interrupting, so the thread finishes its current pass and its
	 * 30-second sleep before the loop ends.
	 */
	public synchronized void stopSyncing() {
		if (syncThread == null || !syncThread.isAlive()) {
			return;
		} else {
			keepSyncing = false;
		}
	}
	
	public boolean isPausing() {
		return paused;
	}
	
	/**
	 * The thread checks the flag only at the top of each pass, so a sync already in progress runs
	 * to the end.
	 */
	public void pauseThread() {
		synchronized (pauseLock) {
			paused = true;
		}
	}
	public void resumeThread() {
		synchronized (pauseLock) {
			paused = false;
			// A single notify is enough because PullThread is the only waiter on pauseLock.
			pauseLock.notify();
		}
	}
	public boolean isRunningInBackground() {
		return (syncThread != null && this.keepSyncing && syncThread.isAlive());
	}
	public boolean isSyncing() {
		return isSyncing;
	}

	private class PullThread extends Thread {
		public void interruptSyncing() {
			if (DEBUG) System.err.println("supposed to interrupt syncing!");
			this.interrupt();
		}
		
		public void run() {
			while (keepSyncing) {
				if (DEBUG) System.err.println("in syncer loop");
				synchronized (pauseLock) {
					// An interrupt while paused ends the thread once syncing has been stopped;
					// otherwise it is printed and the thread keeps waiting until resumeThread.
					while (paused) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							if (!keepSyncing) {
								return;
							}
							e.printStackTrace();
						}
					}
				}
				SyncStorage storage = doc.getLocalStorage();
				
				boolean trunkDataReset = false;
				try {
					isSyncing = true;
					doc.syncingBegan();
					String downloadedTrunkFile = null;
					// The remote trunk is downloaded when its modified time is later than the
					// local trunk file's; with no local trunk the timestamp is 0, so any remote
					// trunk is taken.
					if (!doc.isSyncMaster()) {
						// first sync all items from the main trunk file
						String trunkFileName = doc.getTrunkSyncFilename();
						if (trunkFileName != null) {
							Date trunkModified = syncFolder.getModified(trunkFileName);
							long trunkTimestamp = storage.exists(Syncer.TRUNK_FILE_NAME)?storage.getLastModified(Syncer.TRUNK_FILE_NAME):0;
							if (trunkModified.getTime() > trunkTimestamp) {
								downloadedTrunkFile = downloadTrunkFile();
								if (DEBUG) System.err.println("TRUNK DATA WAS RESET");
								trunkDataReset = true;
							}
						}
					}
					
					// Step 2: Upload all of our outgoing txns
					pushOutgoingTxns();
					
					// Step 3: Pull all of the incoming txns
					if (pullIncomingTxns(downloadedTrunkFile)) {
						saveNewTrunkFile(false);
					}
					
					isSyncing = false;
					doc.syncingFinished(true, null);
				} catch (Exception e) {
					System.err.println("Error receiving and/or processing incoming txns: "+e);
					isSyncing = false;
					doc.syncingFinished(false, e.getLocalizedMessage());
					try {
						// Adds a 5-second pause on top of the regular 30-second wait below before
						// the next attempt.
						Thread.sleep(5000); // if we have an error, don't keep trying immediately
					} catch (Exception e2) {
					}
				} finally  {
					// Listeners hear of a full replacement when a trunk was downloaded, and of an
					// update otherwise, even after a failed pass.
					if (trunkDataReset) {
						doc.notifyDataReplaced();
					} else {
						doc.notifyDataUpdated();
					}
								
					if (keepSyncing) {
						// don't need to start over again right away, so delay for while
						try {
							// goneAway interrupts this sleep so the loop can end at once; any
							// other interrupt simply starts the next pass early.
							Thread.currentThread().sleep(30000); // sleep for 30 seconds before checking for more incoming items
						} catch (InterruptedException e) {
							if (!keepSyncing) {
								if (DEBUG) {
									System.err.println("interrupted while sleeping after syncing");
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Pairs a downloaded file's name, used as the processed-set key, with its local copy and its
	 * location in the sync folder.
	 */
	private class TxnFileInfo {
		String filename;
		String localPath;
		String remotePath;
		TxnFileInfo(String filename,String localPath,String remotePath) {
			this.filename = filename;
			this.localPath = localPath;
			this.remotePath = remotePath;
		}
	}
	
	/**
	 * Returns true when the download and apply steps all succeed and false when any of them
	 * throws, logging the error.
	 */
	private boolean pullIncomingTxns(String downloadedTrunkFile) {
		SyncStorage storage = doc.getLocalStorage();
		ArrayList<TxnFileInfo> txnFiles = new ArrayList<TxnFileInfo>();
		try {
			// A new trunk already contains what the cached incoming files held, so they are
			// removed before fresh downloads.
			if (downloadedTrunkFile != null) {
				//Delete the files first that have been processed in the trunk data that we downloaded
				for (String filename : storage.listFiles(Syncer.INCOMING_PATH)) {
					if (storage.delete(Syncer.INCOMING_PATH+"/"+filename)) {
						if (DEBUG) System.err.println("SYNC: unable to delete cached txn file: "+Syncer.INCOMING_PATH+"/"+filename);
					}
				}
			}
			
			boolean needsCleanup = false;

			// phase 1: download as needed
			for (String filename : syncFolder.listFiles(Syncer.SYNC_FILE_TXN_PATH_PREFIX)) {
				if (filename.endsWith(".mdtxn")) {
					String localPath = Syncer.INCOMING_PATH+"/"+filename;
					// A file is downloaded again until it has been marked as processed.
					if (!processedTxnFiles.containsKey(filename)) {
						String remotePath = Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/"+filename;
						InputStream in = syncFolder.readFile(remotePath);
						try {
							storage.writeToFile(localPath, in);
						} catch (Exception e) {
							// A partial download is removed so it is not later read as complete,
							// then the error is rethrown to end the pass.
							storage.delete(localPath);
							throw e;
						} finally {
							in.close();
						}
						txnFiles.add(new TxnFileInfo(filename,localPath,remotePath));
					}
				}
			}
			
			// Applying happens under the document's own sync lock, after all downloads have
			// finished.
			synchronized (doc.getSyncLockObject()) {
				long startTime = System.currentTimeMillis();
				if (downloadedTrunkFile != null) {
					// With a new trunk, the document is reset and rebuilt from the trunk and every
					// local file rather than from txnFiles alone.
					replaceLocalDataWithSynced();
					if (Syncer.DEBUG) System.err.println("SYNC: replaced data file and applied "+txnFiles.size()+" txn files in "+(System.currentTimeMillis()-startTime)+" ms");
				} else {
					for (TxnFileInfo txnFileInfo : txnFiles) {
						// Files marked while downloading was under way are skipped so their
						// records are not applied twice.
						if (processedTxnFiles.containsKey(txnFileInfo.filename)) {
							continue;
						}
						if (applyTxnsFromStream(storage.openFileForReading(txnFileInfo.localPath), false)) {
							needsCleanup = true;
						}
						// Marked in memory only; the mark reaches storage the next time
						// saveNewTrunkFile runs.
						processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
					}
					if (Syncer.DEBUG) System.err.println("SYNC: applied "+txnFiles.size()+" txn files in "+(System.currentTimeMillis()-startTime)+" ms");
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println("error retrieving txn files: "+e);
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * Opens the log lazily and keeps it open until syncTxnLogToStorage closes it. Names are tried
	 * as "<stamp>.txn", then "<stamp>-1.txn", "<stamp>-2.txn" and so on until one does not exist.
	 */
	private OutputStream getOutgoingTxnFile() throws Exception {
		synchronized (pushLock) {
			if (this.outgoingTxnFile == null) {
				int counter = 0;
				String dateTimeStr = logFileDateFormat.format(new Date());
				String newFilePath;
				do {
					String counterStr = counter > 0 ? "-"+counter : "";
					newFilePath = Syncer.OUTGOING_PATH+"/"+dateTimeStr+counterStr+".txn";
					counter += 1;
				} while (storage.exists(newFilePath));
				System.err.println("opening txns log file for writing: "+newFilePath);
				outgoingTxnFile = storage.openFileForWriting(newFilePath);
				outgoingTxnFilePath = newFilePath;
			}
			return outgoingTxnFile;
		}		
	}
	
	// Applies every record in the stream; returns true if any record was a deletion or was obsolete
	public boolean applyTxnsFromStream(InputStream in, boolean allNewTxns) throws IOException {
		if (DEBUG) System.err.println("SYNC: reading txns from stream");
		long startTime = System.currentTimeMillis();
		
		BufferedInputStream bin = new BufferedInputStream(in);
		boolean hasDeletion = false;
		SyncRecord txn = new SyncRecord();
		try {
			int txns = 0;
			// A fresh SyncRecord is created after each read so the record just handed to applyTxn
			// is not refilled by the next read; the stream is closed here even on error.
			while (txn.readSet(bin)) {
				if (DEBUG) System.err.println("   applying txn: "+txn);
				if (applyTxn(txn, allNewTxns)) {
					hasDeletion = true;
				}
				txns += 1;
				txn = new SyncRecord();
			}
		} finally {
			bin.close();
		}
		if (DEBUG) System.err.println("DATA: finished reading in "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		return hasDeletion;
	}
	
	/**
	 * Returns true only when a log was open and has now been closed; the next write opens a new
	 * file.
	 */
	public boolean syncTxnLogToStorage() throws IOException {
		synchronized (pushLock) {
			if (outgoingTxnFile != null) {
				outgoingTxnFile.close();
				outgoingTxnFile = null;
				outgoingTxnFilePath = null;
				return true;
			}
		}
		return false;
	}
	
	// Sends all outgoing txns to the sync folder as a single transaction file
	private boolean pushOutgoingTxns() throws Exception {
		if (Syncer.DEBUG) System.err.println("in pushOutgoingTxns()");

		boolean hasOutgoingBuffer = false;
		long totalBytesToUpload = 0;

		ArrayList<String> filesToUpload = new ArrayList<String>();
		synchronized (pushLock) {
			// Closing the log first means records added during the upload go to a new file that is
			// not in filesToUpload and so is not deleted below.
			syncTxnLogToStorage();
				
			String[] txnFiles = storage.listFiles(Syncer.OUTGOING_PATH);
			for (String outFilePath : txnFiles) {
				if (outFilePath.endsWith(".txn")) {
					filesToUpload.add(Syncer.OUTGOING_PATH+"/" + outFilePath);
				}
			}
			
			if (filesToUpload.size()>0) {
				hasOutgoingBuffer = true;
				OutputStream out = storage.openFileForWriting(Syncer.UPLOAD_BUFFER_FILE_NAME);
				try {
					//Now copy all of the data into a single output file.
					for (String txnFileName : filesToUpload) {
						InputStream in = storage.openFileForReading(txnFileName);
						try {
							totalBytesToUpload += IOUtils.copyStream(in, out);
							// The newline keeps the last record of one file from running into the
							// first record of the next.
							out.write('\n');
						} finally {
							in.close();
						}
					}
				} finally {
					out.close();
				}
			}
		}
		
		if (!hasOutgoingBuffer) {
			return false;
		}
		if (DEBUG) System.err.println("there are txns to buffer in the outgoing file (numbytes:"+totalBytesToUpload+")");

		//Now send the filesToUpload files.
		try {
			// upload the contents of the entire buffer file to the sync folder
			String txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString())+".mdtxn"; // make sure the files have no reserved characters [\/:*?"<>|] in them
			String outgoingTxnFile = Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/"+txnFileName;

			if (DEBUG) System.err.println("uploading buffer file to syncFolder");
			InputStream in = storage.openFileForReading(Syncer.UPLOAD_BUFFER_FILE_NAME);
			try {
				syncFolder.writeFile(outgoingTxnFile, in);
			} finally {
				in.close();
			}
			processedTxnFiles.put(txnFileName, System.currentTimeMillis()); // immediately save this into the processed log
			
			// move the upload staging file into an incoming file for this device
			storage.moveFile(Syncer.UPLOAD_BUFFER_FILE_NAME, Syncer.INCOMING_PATH+"/"+txnFileName); 
			
			//Now that the buffer has been uploaded, we can delete the outgoing files
			for (String txnFileToDelete : filesToUpload) {
				storage.delete(txnFileToDelete);
			}
			return true;
		} catch (Exception e) {
			System.err.println("Error uploading outgoing transactions: "+e);
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * Unlike stopSyncing, this interrupts the thread to cut short its sleep or pause wait; later
	 * calls do nothing until setSyncFolder re-enables syncing.
	 */
	public synchronized void goneAway() {
		if (!keepSyncing) {
			return;
		}
		keepSyncing = false;		
		if (syncThread != null) {
			syncThread.interruptSyncing();
		}
	}
	
	/**
	 * Sets "ts" to the current time, replacing any value the caller gave. The record is written
	 * and flushed under pushLock, then applied to the document after the lock is released.
	 */
	public void addTxn(SyncRecord txn) throws Exception {
		txn.put("ts", System.currentTimeMillis());
		synchronized (pushLock) {
			String txnString = txn.writeToString();
			byte[] buf;
			try {
				// UTF-8 is asked for by name; if the platform rejects it, the default charset is
				// used instead.
				buf = txnString.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				buf = txnString.getBytes();
			}
			OutputStream out = getOutgoingTxnFile();
			out.write(buf);
			out.flush();
			pushLock.notifyAll();
		}
		applyTxn(txn, false);
	}
	
	/**
	 * All records are stamped, applied and written inside one pushLock section. Each gets its own
	 * current time, so records later in the list get equal or later timestamps.
	 */
	public void addTxns(List<SyncRecord> txns) throws Exception {
		synchronized (pushLock) {
			OutputStream out = getOutgoingTxnFile();
			for (SyncRecord txn : txns) {
				txn.put("ts", System.currentTimeMillis());
				applyTxn(txn, false);
				String txnString = txn.writeToString();
				byte[] buf;
				try {
					buf = txnString.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					buf = txnString.getBytes();
				}
				out.write(buf);
			}
			pushLock.notifyAll();
		}
	}
	
	/**
	 * Returns true when the record was a deletion or was ignored as outdated, and false when it
	 * was applied as a new item or an update, or had no id.
	 */
	boolean applyTxn(SyncRecord txnDict, boolean allNewTxn) {
		synchronized (docLock) {
			// The id comes from "uid" when present, otherwise from "id"; a record with neither is
			// ignored.
			String itemID = txnDict.get("uid");
			if (itemID == null) {
				itemID = txnDict.get("id");
			}
			if (itemID == null) {
				return false;
            }
            
			boolean special = false;
			
			// With allNewTxn the existing item is not looked up, but tombstones in deletedItems
			// are still checked.
			SyncableItem item = allNewTxn?null:doc.itemForID(itemID);
			String txnType = txnDict.getLabel();
 			Long deletedTime = deletedItems.get(itemID);
			// The newer of the item's sync timestamp and its deletion time; for example, an item
			// at 1000 that was deleted at 1200 gives 1200.
			long existingTimestamp = Math.max(
					item==null?0:item.getSyncTimestamp(),
					deletedTime==null?0:deletedTime);
			
			// check to make sure we're not entering an outdated txn
			long newTimestamp = txnDict.getLong("ts", Long.MAX_VALUE);
			// Only strictly older records are dropped: against an existing 1000, a record at 900
			// is skipped and one at exactly 1000 is applied.
			if (newTimestamp < existingTimestamp) {
				//There is a newer item, don't overwrite with this information
				if (special) {
					System.err.println("SPECIAL: NOT updating (obsoleted): "+txnType+" from "+new Date(newTimestamp)+
							" because it's older than "+new Date(existingTimestamp));
				}
				return true;
			}
			
			if (special) {
				System.err.println("SPECIAL: applying "+txnType+" with date: "+new Date(newTimestamp)+
						" (previous update: "+new Date(existingTimestamp)+")");
			}
			if (txnType.equalsIgnoreCase(TXN_TYPE_DEL) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
				if (doc.getIsFinishedInitialLoad()) {
					System.err.println("removing: "+itemID);
				}
				doc.handleItemRemoved(itemID);
				// The deletion time is kept so any later-arriving record older than it is
				// rejected.
				deletedItems.put(itemID, newTimestamp);
				doc.allSyncableItems.remove(itemID);
				return true;
			} else {
				// A missing item is created by the document and registered; an existing one is
				// updated in place and stored again under the same id.
				if (item==null) {
					doc.allSyncableItems.put(itemID, doc.handleNewItem(txnDict));
				} else {
					doc.handleItemUpdated(item, txnDict);
					doc.allSyncableItems.put(itemID, item);
				}
			}
			return false;
		}
	}

}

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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a SyncableDoc in sync with a SyncFolder by writing, uploading,
 * downloading and applying transaction files.
 */
public class Syncer {
	public static final String 	TXN_TYPE_DEL = "del",
			TXN_TYPE_DEL_PREFIX = "del.";
	
	public static final String UPLOAD_FILE_NAME = "txns.upload";
	
	/**
	 * here is the storage structure we'll use:
	 * 
	 *     tiksync/in/   -> where we receive and store all incoming txns
	 *     tiksync/out/  -> where we save out txns as they are created, until
	 *                      they have been uploaded
	 *     tiksync/processed.dct -> data file describing which incoming/outgoing 
	 *                              txn files we have already processed
	 *
	 *     tiksync/trunk -> the most recent "initial sync" file
	 */
	
	/**
	 * These are txns that we create and save to the cache immediately, this
	 * serves as an incremental log of the user's actions.
	 * 
	 * These files are deleted once they have been uploaded to the sync folder.
	 */
	public static final String OUTGOING_PATH = "tiksync/out";
	public static final String FORCE_RESYNC_FILE = "tiksync/force_push_resync";
	
	/**
	 * Cached transactions are transactions that we download from the net syncFolder --
	 * caching them locally ensures we'll store them for later apply if the data isn't 
	 * ready to handle them yet.
	 */
	public static final String INCOMING_PATH = "tiksync/in";
	
	/**
	 * We download the trunk file to this location.
	 */
	public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl",
			TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv",
			TRUNK_FILE_NAME = "tiksync/trunk";
	
	/**
	 * Where we save up outgoing txns before uploading them.
	 */
	public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";
	private static final String SYNC_FILE_TXN_PATH_PREFIX = "v2",
			PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct",
			ONLINE_OLD_TRUNK_FILENAME = "mdata-v1";

	public static boolean DEBUG = false;

	private static SimpleDateFormat txnLogDateFormat = 
		new SimpleDateFormat("yyyyMMdd");
	
	private final SyncStorage storage;
	private SyncableDoc doc;
	private SyncFolder syncFolder;
	private final Object docLock = new Object();
	private boolean keepSyncing = true, isSyncing = false;
	private Object pushLock = new Object();
	private OutputStream outgoingTxnFile = null;
	private String outgoingTxnFilePath = null;
	private HashMap<String,Long> deletedItems = new HashMap<String,Long>();
	private StreamTable processedTxnFiles = new StreamTable();

	private Syncer thisSyncer;
	private SyncThread syncThread;
	private boolean paused = false;
	private Object pauseLock = new Object();
	
	private DateFormat logFileDateFormat = null;
	
	public Syncer(SyncableDoc doc) {
		if(doc == null)
			throw new NullPointerException();
		this.thisSyncer = this;
		this.doc = doc;
		this.storage = doc.getLocalStorage();
		
		logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
		logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		InputStream processedIn = null;
		try {
			SyncStorage storage = doc.getLocalStorage();
			if(storage.exists(PROCESSED_TXN_FILES_FILENAME))
				processedIn =
					storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME);
			if(processedIn != null)
				processedTxnFiles.readFrom(processedIn);
		} catch(Exception e) {
			System.err.println(
				"Error reading processed transaction file state");
		} finally {
			if(processedIn != null) {
				try { processedIn.close(); } catch(IOException ioe) { }
			}
		}
	}
	
	public Syncer(SyncableDoc doc, SyncFolder syncFolder) {
		this(doc);
		setSyncFolder(syncFolder);
	}
	
	
	public void setSyncFolder(SyncFolder syncFolder) {
		this.syncFolder = syncFolder;
		// Assigning a folder re-enables a loop that was stopped earlier.
		keepSyncing = true;
	}
	
	/**
	 * This loads EVERYTHING -- the local trunk file and all cached
	 * outgoing and incoming txn files.
	 * 
	 * @throws Exception 
	 */
	public void doInitialLoad() throws Exception {
		if(loadAllSyncedItems())
			saveNewTrunkFile(false);
	}
	

	/**
	 * scans from tiksync/trunk, tiksync/out and tiksync/in and applies
	 * them all.
	 * @throws Exception 
	 */
	boolean loadAllSyncedItems() throws Exception {
		// Removal messages in applyTxn are printed only after loading has finished. The finally
		// block restores the flag even if loading throws.
		doc.setFinishedInitialLoad(false);
		
		boolean needsCleanup = false;
		try {
			SyncStorage storage = 
				doc.getLocalStorage();
			
			long startTime = System.currentTimeMillis();
			if(storage.exists(TRUNK_FILE_NAME)) {
				needsCleanup = applyTxnsFromStream(
					storage.openFileForReading(TRUNK_FILE_NAME),
					true);
			}
			
			System.err.println("trunk data loaded (" + 
				((System.currentTimeMillis() - startTime)/1000.0f) + " seconds), checking for incremental updates");

			// load our own local txns first, then the incoming ones
			for(String filename : storage.listFiles(OUTGOING_PATH)) {
				if(filename.equals("txns.out") 
						|| filename.endsWith(".txns") 
						|| filename.endsWith(".txn")) {
					if(!processedTxnFiles.containsKey(filename)) {
						try {
							System.err.println(" reading txn file " + filename);
							if(applyTxnsFromStream(
									storage.openFileForReading(OUTGOING_PATH + '/' + filename),
									false))
								needsCleanup = true;
							processedTxnFiles.put(
								filename, System.currentTimeMillis());
						} catch(Exception e) {
							System.err.println("error loading txn file " +
								OUTGOING_PATH + '/' + filename + 
								"; continuing. error: " + e);
						}
					}
				}
			}
			
			for(String filename : storage.listFiles(INCOMING_PATH)) {
				if(filename.equals("txns.out") 
						|| filename.endsWith(".txns") 
						|| filename.endsWith(".txn")) {
					if(!processedTxnFiles.containsKey(filename)) {
						try {
							System.err.println(" reading txn file " + filename);
							if(applyTxnsFromStream(
									storage.openFileForReading(INCOMING_PATH + '/' + filename),
									false))
								needsCleanup = true;
							processedTxnFiles.put(
								filename, System.currentTimeMillis());
						} catch(Exception e) {
							System.err.println("error loading txn file " +
								INCOMING_PATH + '/' + filename + 
								"; continuing. error: " + e);
						}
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
		processedTxnFiles = new StreamTable();
		loadAllSyncedItems();
	}
	
	public void saveNewTrunkFile(boolean resetSyncState) throws Exception {
		long startTime = System.currentTimeMillis();

		SyncStorage storage = doc.getLocalStorage();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The processed-files table is serialized before the trunk is written and saved only after
		// the trunk has been moved into place.
		processedTxnFiles.writeTo(bout);
		if(DEBUG)
			System.err.println("txn files processed: " + processedTxnFiles);
		
		synchronized (pushLock) {
			String[] txnOutFiles = storage.listFiles(OUTGOING_PATH);
			String[] txnInFiles = storage.listFiles(INCOMING_PATH);
			 
			// sync the txn log to storage, this will ensure we don't open a
			// new log file in the mean time
			this.syncTxnLogToStorage();
			
			String itemType, trunkFilePath;
			
			// write to a temporary file first, then move it into place
			trunkFilePath = TRUNK_SAVE_FILE_NAME;
			Writer wout = new BufferedWriter(
				new OutputStreamWriter(storage.openFileForWriting(trunkFilePath), "UTF8"));
			try {
				SyncRecord info = new SyncRecord();
				// write the data for all of our syncable items
				for(SyncableItem item : doc.allItems()) {
					info.clear();
					item.itemWillSync(info);
					itemType = item.getSyncItemType();
					info.setLabel("mod." + itemType);
					info.writeSet(wout);
				}
			} finally {
				wout.close();
			}
			
			if(DEBUG)
				System.err.println("DATA: finished writing in " + 
					((System.currentTimeMillis() - startTime)/1000.0) + 
					" seconds");
			startTime = System.currentTimeMillis();

			doc.getLocalStorage().moveFile(trunkFilePath, TRUNK_FILE_NAME);
			
			// the new trunk file contains everything, so the cached .mdtxn
			// files can go; timestamps keep things consistent if some remain
			if(resetSyncState) {
				for(String outFilePath : txnOutFiles) {
					// Only synced ".mdtxn" copies are removed. Local ".txn" logs that have not
					// been uploaded yet are kept.
					if(outFilePath.endsWith(".mdtxn")) {
						try {
							storage.delete(OUTGOING_PATH + '/' + outFilePath);
						} catch(Exception e) {
							System.err.println(
								"error deleting outgoing transaction files (" + 
									e + "). " +
								"It's ok, timestamp conflict resolution will " +
								"take care of it.  It'll just waste a bit of " +
								"disk space and RAM/CPU");
						}
					}
				}
				
				for(String inFilePath : txnInFiles) {
					if(inFilePath.endsWith(".mdtxn")) {
						try {
							storage.delete(INCOMING_PATH + '/' + inFilePath);
						} catch(Exception e) {
							System.err.println(
								"error deleting incoming transaction file (" + 
									inFilePath + "): " + 
									e + "\n" +
								"It's ok, timestamp conflict resolution will " +
								"take care of it.  It'll just waste a bit of " +
								"disk space and RAM/CPU");
						}
					}
				}
			}
		}
		
		if(DEBUG)
			System.err.println("DATA: renaming/pushing from temp file took an additional " + 
				((System.currentTimeMillis() - startTime)/1000.0) + 
				" seconds");
		
		try {
			doc.getLocalStorage().writeToFileAtomically(
				bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME);
		} catch(Exception e) {
			System.err.println(
				"Error saving processed transaction log state");				
		}
	}
	
	public synchronized String downloadTrunkFile() throws Exception {
		InputStream in = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME);
		try {
			// Downloading into a separate file and then moving it means an interrupted download
			// leaves the existing trunk untouched.
			doc.getLocalStorage().writeToFile(TRUNK_DOWNLOAD_FILE_NAME, in);
			doc.getLocalStorage().moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME);
		} finally {
			in.close();
		}
		return TRUNK_FILE_NAME;
	}
	
	public synchronized void runInBackground() {
		if(syncThread != null && syncThread.isAlive())
			return;
		syncThread = new SyncThread();
		syncThread.start();
	}
	
	public synchronized void stopSyncing() {
		if(syncThread == null || !syncThread.isAlive())
			return;
		// This only clears the flag, so the thread can stay in its 30-second sleep before it
		// exits. goneAway also interrupts the thread.
		keepSyncing = false;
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
	
	private CopyOnWriteArrayList<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();
	
	public void addSyncListener(SyncListener syncListener) {
		syncListeners.add(syncListener);
	}
	
	public void removeSyncListener(SyncListener syncListener) {
		syncListeners.remove(syncListener);
	}
	
	/**
	 * Rewrites the local trunk file and flags it to be pushed as a full
	 * resync on the next sync pass.
	 */
	public void forceResyncFromLocal() throws Exception {
		saveNewTrunkFile(true);
		storage.writeToFileAtomically(new byte[0], FORCE_RESYNC_FILE);
	}
	
	private class SyncThread extends Thread {
		public SyncThread() {
			super("TIKSync async thread");
		}
		public void interruptSyncing() {
			if(DEBUG)
				System.err.println("supposed to interrupt syncing!");
			this.interrupt();
		}
		public void run() {
			while(keepSyncing) {
				if(DEBUG)
					System.err.println("in syncer loop");
				
				synchronized (pauseLock) {
					// Waiting in a loop guards against spurious wakeups; resumeThread clears the
					// flag and notifies.
					while (paused) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							if(!keepSyncing)
								return;
							e.printStackTrace();
						}
					}
				}

				SyncStorage storage = doc.getLocalStorage();
	
				// unless we get something different
				boolean trunkDataReset = false;

				try {
					isSyncing = true;
					doc.syncingBegan();
					
					String downloadedTrunkFile = null;
					
					if(doc.isSyncMaster()) {
						boolean needToFullyResync = storage.exists(FORCE_RESYNC_FILE);
						
						if(!needToFullyResync) {
							try {
								needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX);
							} catch(Exception e) {
								System.err.println("Unable to get timestamp for " +
									SYNC_FILE_TXN_PATH_PREFIX + " sync folder: " +
									e + "; perhaps we're offline");
							}
						}
						if(needToFullyResync) {
							// The listing is taken before the new trunk is uploaded, so the
							// deletion loop below can never remove the trunk just written.
							List<String> oldSyncLogs = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
							SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
							// GMT, so trunk names from nodes in other time zones sort by time
							fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
							String dateStr = fmt.format(new Date());
							String txnFileName = "trunk-" + dateStr + ".mdtxn";
							String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + '/' + txnFileName;
							
							if(DEBUG) {
								System.err.println("uploading new trunk file " + outgoingTxnFile +
									" to syncFolder");
							}
							
							InputStream in = storage.openFileForReading(TRUNK_FILE_NAME);
							try {
								syncFolder.writeFile(outgoingTxnFile, in);
							} finally {
								in.close();
							}
							
							// The trunk upload is marked as processed so this device does not
							// apply its own trunk again when it comes back from the folder.
							processedTxnFiles.put(txnFileName, System.currentTimeMillis());
							for(String oldFile : oldSyncLogs) {
								// only delete the "mdtxn" files
								if(!oldFile.endsWith(".mdtxn")) {
									continue;
								}
								
								System.err.println("deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX + '/' + oldFile);
								syncFolder.deleteFile(SYNC_FILE_TXN_PATH_PREFIX + '/' + oldFile);
							}
							// The flag is removed only after the upload and cleanup succeed; any
							// exception leaves it so the next pass retries the full resync.
							storage.delete(FORCE_RESYNC_FILE);
						}
					} else {
						// download online file
						Date trunkModified = syncFolder.getModified(ONLINE_OLD_TRUNK_FILENAME);
						long trunkTimestamp = 0;
						// With no local trunk the timestamp stays 0, so any remote trunk is newer
						// and gets downloaded.
						if(storage.exists(TRUNK_FILE_NAME)) {
							trunkTimestamp = storage.getLastModified(TRUNK_FILE_NAME);
						}
						if(trunkModified.getTime() > trunkTimestamp) {
							downloadedTrunkFile = downloadTrunkFile();
							if(DEBUG)
								System.err.println("TRUNK DATA WAS RESET");
							trunkDataReset = true;
						}
					}
					pushOutgoingTxns();
					// save the updated trunk/processed files to storage
					if(pullIncomingTxns(downloadedTrunkFile)) {
						saveNewTrunkFile(false);
					}

					isSyncing = false;
					doc.syncingFinished(true, null);
				} catch(Exception e) {
					System.err.println(
						"Error receiving and/or processing incoming txns: " + e);
					isSyncing = false;
					doc.syncingFinished(false, e.getLocalizedMessage());
					// After a failed pass the thread waits 5 seconds here and then the usual 30
					// seconds in the finally block.
					try { 
						Thread.sleep(5000);
					} catch(Exception te) {}
				} finally {
					// notify listeners
					if(trunkDataReset)
						doc.notifyDataReplaced();
					else
						doc.notifyDataUpdated();
					// goneAway interrupts this sleep, and the loop then exits because keepSyncing
					// is false.
					if(keepSyncing) {
						try {
							this.currentThread().sleep(30000);
						} catch(InterruptedException ie) {
							if(!keepSyncing) {
								if(DEBUG) {
									System.err.println("interrupted while sleeping after syncing");
									ie.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private class TxnFileInfo {
		String filename,
			localPath,
			remotePath;
		TxnFileInfo(String filename, String localPath, String remotePath) {
			this.filename = filename;
			this.localPath = localPath;
			this.remotePath = remotePath;
		}
	}
	
	private boolean pullIncomingTxns(String downloadedTrunkFile) {
		SyncStorage storage = doc.getLocalStorage();
		ArrayList<TxnFileInfo> txnFiles = new ArrayList<TxnFileInfo>();
		try {
			// a new trunk file was downloaded, so drop the cached incoming files
			if(downloadedTrunkFile != null) {
				for(String filename : storage.listFiles(INCOMING_PATH)) {
					if(storage.delete(INCOMING_PATH + '/' + filename)) {
						if(DEBUG)
							System.err.println(
								"SYNC: unable to delete cached txn file: " +
									INCOMING_PATH + '/' + filename);
					}
				}
			}
			
			boolean needsCleanup = false;
			// copy all incoming files down to local storage
			for(String filename : 
					syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)) {
				if(!filename.endsWith(".mdtxn"))
					continue;
				String localPath = INCOMING_PATH + '/' + filename;
				// Files already in the incoming cache are not downloaded again, which includes
				// this device's own uploads.
				if(storage.exists(localPath))
					continue; 
				String remotePath = SYNC_FILE_TXN_PATH_PREFIX + '/' + filename;
				
				InputStream in = syncFolder.readFile(remotePath);
				try {
					storage.writeToFile(localPath, in);
				} finally {
					in.close();
				}
				
				txnFiles.add(new TxnFileInfo(filename, localPath, remotePath));
			}
			
			// hold the doc's sync lock while the transactions are applied
			synchronized(doc.getSyncLockObject()) {
				long startTime = System.currentTimeMillis();
				// With a new trunk, every cached file is applied through the full reload instead
				// of only the files just downloaded.
				if(downloadedTrunkFile != null) {
					// this will reset the data, then load from tiksync/trunk, then
					// tiksync/out, then tiksync/in
					replaceLocalDataWithSynced();
					if(DEBUG)
						System.err.println("SYNC: replaced data file and applied " + 
							txnFiles.size() + " txn files in " + 
							(System.currentTimeMillis() - startTime) + " ms");
				} else {
					for(TxnFileInfo txnFileInfo : txnFiles) {
						if(processedTxnFiles.containsKey(txnFileInfo.filename)) {
							continue;
						}
					
						if(applyTxnsFromStream(
								storage.openFileForReading(txnFileInfo.localPath), 
								false))
							needsCleanup = true;
						processedTxnFiles.put(
							txnFileInfo.filename, System.currentTimeMillis());
					}
					if(DEBUG)
						System.err.println("SYNC: applied " + txnFiles.size() + 
							" txn files in " + 
							(System.currentTimeMillis() - startTime) + " ms");
				}
			}
			
			// True is returned on every pass that does not throw, even when nothing new arrived,
			// so the caller rewrites the trunk after each successful pull.
			return true;
		} catch(Exception e) {
			System.err.println("error retrieving txn files: " + e);
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	private OutputStream getOutgoingTxnFile() throws Exception {
		synchronized(pushLock) {
			if(outgoingTxnFile == null) {
				int counter = 0;
				String dateTimeStr = logFileDateFormat.format(new Date());
				String newFilePath;
				// The name is a GMT timestamp to the millisecond. Counter 0 adds no suffix; a name
				// that already exists is retried with "-1", "-2" and so on before ".txn".
				do {
					String counterStr = "";
					if(counter > 0) {
						counterStr = "-" + counter;
					}
					newFilePath = OUTGOING_PATH + '/' + dateTimeStr + 
						counterStr + ".txn";
					counter++;
				} while(storage.exists(newFilePath));

				System.err.println("opening txns log file for writing: " +
					newFilePath);
				outgoingTxnFile = storage.openFileForWriting(newFilePath);
				outgoingTxnFilePath = newFilePath;
			}
			return outgoingTxnFile;
		}
	}
	
	/**
	 * This returns true if any txn in the stream was a deletion or was
	 * obsoleted by a newer change
	 * @throws IOException 
	 */
	public boolean applyTxnsFromStream(InputStream in, boolean allNewTxns) throws IOException {
		if(DEBUG)
			System.err.println("SYNC: reading txns from stream");
		long startTime = System.currentTimeMillis();

		BufferedInputStream bin = new BufferedInputStream(in);
		SyncRecord txn;
		int txns;
		boolean hasDeletion = false;
		txn = new SyncRecord();
		try {
			txns = 0;
			// A new record is created for each read, so a record already passed to applyTxn is
			// never overwritten.
			while (txn.readSet(bin)) {
				if (applyTxn(txn, allNewTxns))
					hasDeletion = true;
				txn = new SyncRecord();
				txns++;
			}
		} finally {
			bin.close();
		}
		if(DEBUG) {
			System.err.println("DATA: finished reading in " + 
				((System.currentTimeMillis() - startTime)/1000.0) + 
				" seconds");		
		}
		
		return hasDeletion;
	}
	

	public boolean syncTxnLogToStorage() throws IOException {
		synchronized(pushLock) {
			if(outgoingTxnFile != null) {
				outgoingTxnFile.close();
				outgoingTxnFile = null;
				outgoingTxnFilePath = null;
				return true;
			} else {
				return false;
			}		
		}
	}
	
	private boolean pushOutgoingTxns() throws Exception {
		if(DEBUG)
			System.err.println("in pushOutgoingTxns()");
		
		boolean hasOutgoingBuffer = false;
		long totalBytesToUpload = 0;
		ArrayList<String> filesToUpload = new ArrayList<String>();
		
		synchronized(pushLock) {
			// sync the txn log to storage, this will ensure we don't open a
			// new log file in the mean time
			this.syncTxnLogToStorage();
			
			// collect all outgoing txn logs
			String[] txnFiles = storage.listFiles(OUTGOING_PATH);
			for(String outFilePath : txnFiles) {
				if(outFilePath.endsWith(".txn")) {
					filesToUpload.add(OUTGOING_PATH + '/' + outFilePath);
				}
			}
			
			if(filesToUpload.size() > 0) {
				hasOutgoingBuffer = true;
				
				// copy all the tiksync/out transaction files to a single
				// upload buffer
				OutputStream out = storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME);
				try {
					for(String txnFileName : filesToUpload) {
						InputStream in = storage.openFileForReading(txnFileName);
						try {
							totalBytesToUpload += 
								IOUtils.copyStream(in, out);
							// Files are joined with a newline between them, so the last record of
							// one file cannot run into the first record of the next.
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
		
		// if there *is* anything in the upload buffer, upload it to the
		// online syncFolder
		if(hasOutgoingBuffer) {
			if(DEBUG)
				System.err.println("there are txns to buffer in the outgoing " +
					"file (numbytes:" + totalBytesToUpload + ")");
			try {
				// A random UUID name keeps uploads from different devices from colliding in the
				// shared folder.
				String txnFileName = StringUtils.stripNonFilenameSafeCharacters(
					UUID.randomUUID().toString())
					+ ".mdtxn";
				String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + '/' + txnFileName;
				
				if(DEBUG) {
					System.err.println("uploading buffer file to syncFolder");
				}
				
				InputStream in = 
					storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME);
				try {
					syncFolder.writeFile(outgoingTxnFile, in);
				} finally {
					in.close();
				}
				
				// by putting it in the processed txns list, we make sure we
				// don't apply it again
				processedTxnFiles.put(txnFileName, System.currentTimeMillis());
				
				// keep the uploaded buffer in the incoming cache
				storage.moveFile(
					UPLOAD_BUFFER_FILE_NAME, INCOMING_PATH + '/' + txnFileName);
				
				// We can now remove our uploaded log files
				for(String txnFileToDelete : filesToUpload)
					storage.delete(txnFileToDelete);
			} catch(Exception e) {
				System.err.println("Error uploading outgoing transactions: " + e);
				e.printStackTrace(System.err);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized void goneAway() {
		if(!keepSyncing)
			return;
		
		keepSyncing = false;
		if(syncThread != null)
			syncThread.interruptSyncing();
	}
	
	public void addTxn(SyncRecord txn) throws Exception {
		byte[] buf;
		// The timestamp is set before the record is logged, so the logged copy and the applied
		// copy carry the same value.
		txn.put("ts", System.currentTimeMillis());
		
		synchronized(pushLock) {
			// Writing and flushing under pushLock keeps this record from being interleaved with
			// another writer or with the log being closed.
			String txnString = txn.writeToString();
			try {
				buf = txnString.getBytes("UTF8");
			} catch(UnsupportedEncodingException uee) {
				buf = txnString.getBytes();
			}
			OutputStream out = getOutgoingTxnFile();
			out.write(buf);
			out.flush(); 

			pushLock.notifyAll();
		}
		applyTxn(txn, false);
	}
	
	public void addTxns(List<SyncRecord> txns) throws Exception {
		byte[] buf;
		synchronized(pushLock) {
			OutputStream out = getOutgoingTxnFile();
			for(SyncRecord txn : txns) {
				// Each record gets its own timestamp as it is reached, so later entries in the
				// list are never older than earlier ones.
				txn.put("ts", System.currentTimeMillis());
				applyTxn(txn, false);
				String txnString = txn.writeToString();
				try {
					buf = txnString.getBytes("UTF8");
				} catch(UnsupportedEncodingException uee) {
					buf = txnString.getBytes();
				}
				out.write(buf);
			}
			
			pushLock.notifyAll();

			// close will be called by sync loop
		}
	}

	boolean applyTxn(SyncRecord txnDict, boolean allNewTxn) {
		// lock us, so that we don't get txns being applied on our data set
		// concurrently
		synchronized(docLock) {
			String itemID = txnDict.get("id");
			if(itemID == null)
				return false;
			
			boolean special = false;
			
			// Trunk records skip the lookup and always go through handleNewItem. If the id is not
			// found, the netsync guid is tried as a second key.
			SyncableItem item = allNewTxn ? null : doc.itemForID(itemID);
			// fall back to looking the item up by its netsync guid
			if (!allNewTxn && item == null)
				item = 
					doc.itemForID(txnDict.get("netsync.guid"));

			
			String txnType = txnDict.getLabel();
			Long deletedTime = deletedItems.get(itemID);
			
			// Taking the deletion time into account stops an older add or update from bringing
			// back an item that was deleted later.
			long existingTimestamp = Math.max(
				item == null ? 0 : item.getSyncTimestamp(),
				deletedTime == null ? 0 : deletedTime.longValue());
			// A record without "ts" counts as newest possible, so it is never treated as obsolete.
			long newTimestamp = txnDict.getLong("ts", Long.MAX_VALUE);

			
			// obsoleted by the most recent
			if(newTimestamp < existingTimestamp) {
				if(special) {
					System.err.println("SPECIAL: NOT updating (obsoleted): " + 
							txnType + " from " + 
							new Date(newTimestamp) + 
							" because it's older than " + 
							new Date(existingTimestamp));
				}
				return true;
			}

			if(special) {
				System.err.println("SPECIAL: applying " + txnType + " with date: " + 
						new Date(newTimestamp) + " (previous update: " + 
						new Date(existingTimestamp) + ")");
			}
			
			// "del" matches in any case; the "del." prefix matches only in lower case.
			if (txnType.equalsIgnoreCase(Syncer.TXN_TYPE_DEL) ||
				txnType.startsWith(Syncer.TXN_TYPE_DEL_PREFIX)) {
				if(doc.getIsFinishedInitialLoad())
					System.err.println("removing: " + itemID);
				doc.handleItemRemoved(itemID);
				
				// The deletion time is kept after the item is gone so the obsolete check above can
				// still reject older records for this id.
				deletedItems.put(itemID, newTimestamp);
				doc.allSyncableItems.remove(itemID);
				return true;
			} else {
				if (item == null || allNewTxn) {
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

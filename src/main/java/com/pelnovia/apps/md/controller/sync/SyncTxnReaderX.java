/*
 * Reads a stream of sync records from an input stream on its own thread and applies them to the
 * root account's transaction set. run reads records one at a time with SyncTxn.readAttributes and
 * skips any flagged not to sync. It splits each record type on '.' into an action and an object
 * type, and drops stale changes by comparing the record timestamp with stored deletion markers and
 * with the object timestamp found by getTimestampForObjectWithGUID. Transaction deletes go to
 * deleteSyncedTxn, and adds or modifies go to modifySyncedTxn, which falls back to addSyncedTxn.
 * An exception stops the loop and is stored in error instead of being thrown.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountIterator;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class SyncTxnReaderX implements Runnable {
	/**
	 * Attribute keys of a transaction record; split attributes use the same keys prefixed with the
	 * split index and '.', such as "0.acct" or "1.samt".
	 */
	private static final String TXN_DATE_ATT = "dt";
	private static final String TXN_ACCT_ATT = "acct";
	private static final String TXN_DESC_ATT = "desc";
	private static final String TXN_MEMO_ATT = "memo";
	private static final String TXN_STAT_ATT = "stat";
	private static final String TXN_PAMT_ATT = "pamt";
	private static final String TXN_SAMT_ATT = "samt";
	private static final String TXN_ID_ATT = "id";
	private static final String TXN_CHECKNUM_ATT = "chk";
	
	/**
	 * Action names, taken from the first '.'-separated field of the record type; "del.txn", for
	 * example, gives action "del" and object type "txn".
	 */
	private static final String LOG_TYPE_ADD = "add";
	private static final String LOG_TYPE_MODIFY = "mod";
	private static final String LOG_TYPE_DELETE = "del";
	private static final String LOG_TYPE_INFO = "info";
	
	/**
	 * Transaction records carry their id under "id" and other objects under "uid"; "id" is also
	 * the value of TXN_ID_ATT, so both keys read the same attribute.
	 */
	private static final String ITEM_TIMESTAMP_KEY = "ts";
	private static final String ITEM_GUID_KEY = "uid";
	private static final String TXN_GUID_KEY = "id";
	private static final String DONT_SYNC_KEY = "_dontsync";
	private static final String INFO_NONCE_KEY = "nonce";

	private static final String OBJECT_TYPE_TXN = "txn";
	private static final String OBJECT_TYPE_ACCT = "acct";
	private static final String OBJECT_TYPE_CURR = "curr";
	
	private static final String OBJECT_TYPE_INFO = "info";
	
	private static final String GET_TXNS_PATH_URI = "/sync1/get_txns";
	private static final String GET_TEST_DATA = "/sync1/test";
	private static final String POST_NEW_DATA = "/sync1/update";

	private static final char DECIMAL_CHAR = '.';
	
	/**
	 * Tag and parameter names stored on model objects; the timestamp tag holds the applied
	 * record's timestamp as a decimal string.
	 */
	final static String NETSYNC_TXN_ID_TAG = "netsync.txnid";
	
	final static String NETSYNC_GUID_TAG = "netsync.guid";
	final static String NETSYNC_TIMESTAMP_TAG = "netsync.ts";
	
	InputStream bin;
	RootAccount root;
	
	/**
	 * Set by run when processing stops on an exception; stays null when the whole stream is
	 * applied.
	 */
	Exception error = null;
	
	/**
	 * The stream is only read, by run; it is not closed here.
	 */
	SyncTxnReaderX(RootAccount root, InputStream in) {
			this.root = root;
            bin = in;
    }

	/**
	 * Returns the timestamp of the last modification to the object with the specified guid
	 */
	public long getTimestampForObjectWithGUID(String guid) {
		// Searches currencies, then accounts, then all transactions, and returns the first match's
		// stored timestamp; 0 when nothing matches, which never blocks a change because run skips
		// only on a strictly greater value.
		Iterator<CurrencyType> currencies = java.util.Arrays.asList(root.getCurrencyTable().getAllCurrencies()).iterator();
		while(currencies.hasNext()) {
			CurrencyType curr = currencies.next();
			String currGUID = curr.getTag(NETSYNC_GUID_TAG);
			if(currGUID != null && currGUID.equals(guid)) {
				return curr.getTags().getLongTag(NETSYNC_TIMESTAMP_TAG, 0L);
			}
		}
		AccountIterator accts = new AccountIterator(root);
		while(accts.hasNext()) {
			Account acct = accts.next();
			// Accounts keep the guid and timestamp as parameters, while currencies and
			// transactions keep them as tags.
			String acctID = acct.getParameter(NETSYNC_GUID_TAG, (String)null);
			if(acctID != null && acctID.equals(guid)) {
				return acct.getLongParameter(NETSYNC_TIMESTAMP_TAG, 0L);
			}
		}
		Enumeration<AbstractTxn> txns = root.getTransactionSet().getAllTransactions();
		while(txns.hasMoreElements()) {
			AbstractTxn txn = txns.nextElement();
			String txnID = txn.getTag(NETSYNC_GUID_TAG, null);
			if(txnID != null && txnID.equals(guid)) {
				return txn.getTags().getLongTag(NETSYNC_TIMESTAMP_TAG, 0L);
			}
		}
		return 0L;
	}
	  
	  /**
	  *   This function runs the thread to read the transaction stream and update
	  *   the netsync hierarchy.
	  */
	  public void run() {
	    try {
				SyncTxn syncTxn = new SyncTxn();
				String nonceString = null;
				// One SyncTxn object is reused for every record; the loop ends when readAttributes
				// returns false.
				while(syncTxn.readAttributes(bin)) {
					// A record flagged "_dontsync" with "true" is skipped before any timestamp
					// checks or marker writes.
					if(syncTxn.getStr(DONT_SYNC_KEY, "false").equals("true")) {
						continue;
					}
					String logType = StringUtils.fieldIndex(syncTxn.txnType, DECIMAL_CHAR, 0);
					String objectType = StringUtils.fieldIndex(syncTxn.txnType, DECIMAL_CHAR, 1);
					
					String guidKey = objectType.equals(OBJECT_TYPE_TXN)?TXN_GUID_KEY:ITEM_GUID_KEY;
					
					if(Main.DEBUG) System.err.println("Incoming netsync update:\n  "+syncTxn);
					// check if we've got a timestamp (from client or server)
					String itemID = syncTxn.getStr(guidKey, null);
					
					// A record without an id or with a zero timestamp skips both staleness checks
					// and is always applied.
					long itemTimestamp = 0;
					
					if(itemID != null) {
						itemTimestamp = syncTxn.getLong(ITEM_TIMESTAMP_KEY, 0);
						
						if(itemTimestamp != 0) {
							// check to see if the item was deleted after the timestamp of this item
							long deletedTS = root.getLongParameter("netsync.del_item."+itemID, 0L);
							if(deletedTS > itemTimestamp) {
								System.err.println("Ignoring change with timestamp prior to object deletion");
								continue;
							}
							
							// check to see if the item was updated after the timestamp of this item
							long updatedTS = getTimestampForObjectWithGUID(itemID);
							if(updatedTS > itemTimestamp) {
								System.err.println("Ignoring change with timestamp prior to another change to the same object");
								continue;
							}
							
							// The marker is written before dispatch, so it is kept even when the
							// dispatch below throws for an unsupported object type.
							if(logType.equals(LOG_TYPE_DELETE)) {
								root.setParameter("netsync.del_item."+itemID, itemTimestamp);
							}
						}
					}
					
					// Only transactions are handled; any other object type throws, which ends run
					// and leaves the remaining records unread.
					if(logType.equals(LOG_TYPE_DELETE)) {
						if(objectType.equals(OBJECT_TYPE_TXN)) {
							deleteSyncedTxn(syncTxn);
						} else if(objectType.equals(OBJECT_TYPE_ACCT)) {
							throw new Exception("Unsupported action:"+syncTxn);
						} else if(objectType.equals(OBJECT_TYPE_CURR)) {
							throw new Exception("Unsupported action:"+syncTxn);
						} else {
							// unknown type
							throw new Exception("Unsupported action:"+syncTxn);
						}
					} else if(logType.equals(LOG_TYPE_ADD) || logType.equals(LOG_TYPE_MODIFY)) {
						if(objectType.equals(OBJECT_TYPE_TXN)) {
							modifySyncedTxn(syncTxn);
						} else if(objectType.equals(OBJECT_TYPE_ACCT)) {
							throw new Exception("Unsupported action:"+syncTxn);
						} else if(objectType.equals(OBJECT_TYPE_CURR)) {
							throw new Exception("Unsupported action:"+syncTxn);
						} else {
							// unknown type
							throw new Exception("Unsupported action:"+syncTxn);
						}
					} else if(logType.equals(LOG_TYPE_INFO)) {
						// Keeps the previous nonce when an info record carries none.
						nonceString = syncTxn.getStr(INFO_NONCE_KEY, nonceString);
					} else {
						throw new Exception("Unsupported action:"+syncTxn);
					}
				}
	    } catch (Exception e) {
	    	// Records after the failing one are not processed.
	    	error = e;
	    }
	  }
	  
	/**
	 * Creates a parent transaction only when the parent account id resolves; otherwise the record
	 * is dropped without a message.
	 */
	private void addSyncedTxn(SyncTxn syncTxn) {
		Account pAcct = root.getAccountById(syncTxn.getInt(TXN_ACCT_ATT, -1));
		if(pAcct != null) {
			// The record's date attribute is passed for both date arguments, and the current clock
			// time is passed alongside them.
			ParentTxn ptxn = new ParentTxn(syncTxn.getInt(TXN_DATE_ATT, 0), syncTxn.getInt(TXN_DATE_ATT, 0), System.currentTimeMillis(), syncTxn.getStr(TXN_CHECKNUM_ATT, ""), pAcct, syncTxn.getStr(TXN_DESC_ATT, ""), syncTxn.getStr(TXN_MEMO_ATT, ""), -1, AbstractTxn.STATUS_UNRECONCILED);
			
			ptxn.setTag(NETSYNC_TXN_ID_TAG, syncTxn.getStr(TXN_ID_ATT, ""));
			ptxn.setTag(NETSYNC_TIMESTAMP_TAG, String.valueOf(syncTxn.getLong(ITEM_TIMESTAMP_KEY, 0)));
			
			int splitIdx = 0;
			// Splits are read at indexes 0, 1, 2 and on until the first missing "<i>.acct"; with
			// keys for 0 and 2 only, just split 0 is added.
			while(syncTxn.attributes.containsKey(""+splitIdx+"."+TXN_ACCT_ATT)) {
			    Account sAcct = root.getAccountById(syncTxn.getInt(splitIdx+"."+TXN_ACCT_ATT, -1));
			    // An unknown split account falls back to the default category of the parent
			    // account.
			    if(sAcct == null) sAcct = AccountUtil.getDefaultCategoryForAcct(pAcct);
				SplitTxn split = new SplitTxn(ptxn, 0L, 0L, 1.0, sAcct, syncTxn.getStr(splitIdx+"."+TXN_DESC_ATT, ptxn.getDescription()), -1, AbstractTxn.STATUS_UNRECONCILED);
				// The split amount is parsed in the split account's currency and the parent amount
				// in the parent's currency, both with '.' as the decimal point; the parent amount
				// is passed negated, so "12.50" goes in as the negative of its parsed value.
				split.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(splitIdx+"."+TXN_SAMT_ATT, ""), DECIMAL_CHAR), -(pAcct.getCurrencyType().parse(syncTxn.getStr(splitIdx+"."+TXN_PAMT_ATT, ""), DECIMAL_CHAR)));
				split.setTag(NETSYNC_TXN_ID_TAG, syncTxn.getStr(splitIdx+"."+TXN_ID_ATT, ""));
				ptxn.addSplit(split);
				
				splitIdx++;
			}
			
			// The full text of the source record is kept on the new transaction.
			ptxn.setTag("netsync.newtxnentry", syncTxn.toString());

			root.getTransactionSet().addNewTxn(ptxn);
		}
	}

	/**
	 * Deletes the transaction matched by id; an id that matches nothing is ignored silently.
	 */
	private void deleteSyncedTxn(SyncTxn syncTxn) {
	    String txnID = syncTxn.getStr(TXN_GUID_KEY, null);
	    if(txnID == null) {
	        System.err.println("Warning: received delete transaction operation with no transaction ID: "+txnID);
	        return;
	    }
	    TransactionSet txns = root.getTransactionSet();
	    AbstractTxn txnToDelete = findTxnByID(txnID);
	    if(txnToDelete != null) txns.removeTxn(txnToDelete);
	    return;
	}
	
	/**
	 * Updates a matching parent transaction in place, or adds the record as a new transaction when
	 * there is no match or the match is a split.
	 */
	private void modifySyncedTxn(SyncTxn syncTxn) {
        String txnID = syncTxn.getStr(TXN_GUID_KEY, null);
	    if(txnID == null) {
	        System.err.println("Warning: received modify transaction operation with no transaction ID: "+txnID);
	        return;
	    }
	    AbstractTxn txnToModify = findTxnByID(txnID);
	    if(txnToModify != null) {
	        // implement modification
	        if(txnToModify instanceof ParentTxn) {
         		// modify the parent transaction
         		ParentTxn ptxn = (ParentTxn)txnToModify;
         		// cast txnToModify to parent transaction
         		ptxn.setDescription(syncTxn.getStr(TXN_DESC_ATT, "?"));                    
            // Missing fields get defaults here that differ from those in addSyncedTxn: description
            // "?", date 20200101, and an empty memo and check number.
            ptxn.setCheckNumber(syncTxn.getStr(TXN_CHECKNUM_ATT, ""));

         		// TXN_ID_ATT is the same key as TXN_GUID_KEY, so this stores txnID, which is
         		// non-null here, and later tag lookups find this transaction.
         		ptxn.setTag(NETSYNC_TXN_ID_TAG, syncTxn.getStr(TXN_ID_ATT, null));
         		ptxn.setTag(NETSYNC_TIMESTAMP_TAG, String.valueOf(syncTxn.getLong(ITEM_TIMESTAMP_KEY, 0)));

         		ptxn.setDateInt(syncTxn.getInt(TXN_DATE_ATT, 20200101));
         		ptxn.setMemo(syncTxn.getStr(TXN_MEMO_ATT, ""));

         		
         		Account pAcct = root.getAccountById(syncTxn.getInt(TXN_ACCT_ATT, -1));
                // When the account id does not resolve, the current account is kept and its
                // currency is used to parse the split parent amounts.
                if(pAcct != null) { ptxn.setAccount(pAcct); } else { pAcct = ptxn.getAccount(); }
         		
                // modify the splits
         		
                // get the current list of splits so we can see which ones need to be deleted
                ArrayList oldSplits = new ArrayList();
                // Snapshot of the existing splits; each matched split is removed from it, and
                // whatever is left afterwards is deleted from the transaction.
                for(int i=0;i<ptxn.getSplitCount();i++) oldSplits.add(ptxn.getSplit(i));
                
                // Modify records end the split list at the first index without "<i>.id", not at a
                // missing "<i>.acct" as in addSyncedTxn.
                for(int i=0;;i++) {
                    String splitTxnID = syncTxn.getStr(""+i+"."+TXN_ID_ATT, null);
                    if(splitTxnID == null) break;
                    // The lookup searches only this transaction's own splits, so an id belonging
                    // to another transaction creates a new split.
                    SplitTxn oldSplit = (SplitTxn)findTxnByID(splitTxnID, oldSplits);
                    if(oldSplit == null) {
                        // create new split
                        Account sAcct = root.getAccountById(syncTxn.getInt(i+"."+TXN_ACCT_ATT, -1));
                        if(sAcct == null) sAcct = AccountUtil.getDefaultCategoryForAcct(pAcct);
                        // The split is created with no account and then filled in through setters,
                        // with the same fallback account and amount signs as in addSyncedTxn.
                        SplitTxn split = new SplitTxn(ptxn, 0L, 0L, 1.0, null, "", -1, AbstractTxn.STATUS_UNRECONCILED);
                        split.setAccount(sAcct);
                        split.setDescription(syncTxn.getStr(i+"."+TXN_DESC_ATT, ptxn.getDescription()));
                        split.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(i+"."+TXN_SAMT_ATT, ""), DECIMAL_CHAR), -(pAcct.getCurrencyType().parse(syncTxn.getStr(i+"."+TXN_PAMT_ATT, ""), DECIMAL_CHAR)));
                        split.setTag(NETSYNC_TXN_ID_TAG, syncTxn.getStr(i+"."+TXN_ID_ATT, ""));
                        ptxn.addSplit(split);
                    } else {
                        // update existing split
                        Account sAcct = root.getAccountById(syncTxn.getInt(i+"."+TXN_ACCT_ATT, -1));
                        // An unknown account id keeps the split's current account, whose currency
                        // then parses the split amount.
                        if(sAcct != null) { oldSplit.setAccount(sAcct); } else { sAcct = oldSplit.getAccount(); }
                        oldSplit.setDescription(syncTxn.getStr(i+"."+TXN_DESC_ATT, ptxn.getDescription()));
                        oldSplit.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(i+"."+TXN_SAMT_ATT, ""), DECIMAL_CHAR), -(pAcct.getCurrencyType().parse(syncTxn.getStr(i+"."+TXN_PAMT_ATT, ""), DECIMAL_CHAR)));
                        oldSplit.setTag(NETSYNC_TXN_ID_TAG, syncTxn.getStr(i+"."+TXN_ID_ATT, ""));
                        // Removing the matched split from the snapshot protects it from the
                        // cleanup loop below.
                        oldSplits.remove(oldSplit);
                    }
                }
                
                // remove any remaining splits that were not updated
                Iterator it = oldSplits.iterator();
                while(it.hasNext()) {
                    SplitTxn oldSplit = (SplitTxn)it.next();
                    ptxn.removeSplit(oldSplit);
                }
                // Reported once, after all field and split changes.
                root.getTransactionSet().txnModified(ptxn);
                return;
		    } else {
		        // we can't modify split transactions directly ... ignore it
		    }
		    // add the transaction if we had an identical transaction ID but couldn't modify it
		    addSyncedTxn(syncTxn);
	    } else {
	        // we couldn't find a transaction to modify ... so add it
	        addSyncedTxn(syncTxn);
	    }
	}
	
    /**
     * An all-digit id above 0 is first looked up as the internal transaction id; "42" can
     * therefore match transaction 42 before any tag. Other ids, and numbers too large for a long,
     * fall through to a scan of every transaction's sync id tag.
     */
    private AbstractTxn findTxnByID(String txnID) {
        long longTxnID = -1;
        if(StringUtils.isAllNumber(txnID)) {
            try { longTxnID = Long.parseLong(txnID); } catch(Throwable t) { }
        }
        if(longTxnID > 0) {
            AbstractTxn txn = root.getTransactionSet().getTxnByID(longTxnID);
            if(txn != null) return txn;
        }
        // couldn't find by txn ID, so search for tagged txn ID
    	Enumeration en = root.getTransactionSet().getAllTransactions();
    	while(en.hasMoreElements()) {
    		AbstractTxn txn = (AbstractTxn)en.nextElement();
    		String testTxnID = txn.getTag(NETSYNC_TXN_ID_TAG, null);
    		if(testTxnID != null && testTxnID.equals(txnID)) {
    		    return txn;
    		}
    	}
    	return null;
    }
    
    /**
     * Numeric ids match only internal ids within the given list, with no fallback to tags; other
     * ids match only tags, where "???" stands in for a missing tag.
     */
    private AbstractTxn findTxnByID(String txnID, ArrayList txns) {
        long longTxnID = -1;
        if(StringUtils.isAllNumber(txnID)) {
            try { longTxnID = Long.parseLong(txnID); } catch(Throwable t) { }
        }
        if(longTxnID > 0) {
            Iterator it = txns.iterator();
            while(it.hasNext()) {
                AbstractTxn txn = (AbstractTxn)it.next();
                if(txn.getTxnId() == longTxnID) return txn;
            }
        } else {
            Iterator it = txns.iterator();
            while(it.hasNext()) {
                AbstractTxn txn = (AbstractTxn)it.next();
                // is this a tagged txn ID match?
                if(txn.getTag(NETSYNC_TXN_ID_TAG, "???").equals(txnID)) {
            		return txn;
            	}
            }
        }
    	return null;
    }
}

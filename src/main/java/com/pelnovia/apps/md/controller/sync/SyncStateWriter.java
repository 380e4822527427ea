/*
 * Turns the open file's currencies, account tree and recent transactions into line-based text for
 * Dropbox sync. writeTo fixes the order: first currencies, then accounts depth-first from the
 * root, then parent transactions inside the sync window, then padding. Currencies, accounts and
 * parent transactions get a random UUID the first time they are written, and it is stored on the
 * model so later exports reuse it. writeTo reports success or failure through the app's progress
 * URL and closes the writer in every case.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;

/** Writes the syncronization data about the pelnovia app */
public class SyncStateWriter {
	
	private static final String WHITESPACE_PADDING = "                                            ";
	private static final char DECIMAL_CHAR = '.';
	/**
	 * Package-private, so other classes in this package can read the same transaction tag.
	 */
	static final String NETSYNC_TXN_ID_TAG = "netsync.txnid";
	
	private RootAccount root;
	private int syncHistoryInDays;
	private SyncManager syncManager;
	
	
	public SyncStateWriter(SyncManager syncManager, RootAccount root, int syncHistoryInDays) {
		this.syncManager = syncManager;
		this.root = root;
		this.syncHistoryInDays = syncHistoryInDays;
	}
	

	/**
	 * Writes one line per currency ("curr:"), per account ("acct:") and per
	 * transaction within the sync history ("txn:"), each as URL-encoded
	 * key=value pairs joined with '&amp;', then closes the writer.
	 */ 
	public void writeTo(BufferedWriter out) {
		try {
			Enumeration en = root.getCurrencyTable().getAllValues();
			while (en.hasMoreElements()) {
				writeCurrInfo(out, (CurrencyType) en.nextElement());
			}			
			
			writeAcctInfo(out, root);
			
			// The cutoff is today minus syncHistoryInDays. A transaction dated exactly on the
			// cutoff is still written, since only earlier dates are skipped.
			int txnDateLimit = Util.incrementDate(Util.getStrippedDateInt(), 0, 0, -syncHistoryInDays);
			
			System.err.println("syncing txns after date: " + txnDateLimit);
			
			Enumeration en1 = root.getTransactionSet().getAllTransactions();
			while (en1.hasMoreElements()) {
				AbstractTxn txn = (AbstractTxn) en1.nextElement();
				// Split entries that pass the date test are dropped later, in writeTxnInfo.
				if (txn.getDateInt() < txnDateLimit) {
					continue;
				}
				writeTxnInfo(out, txn);	
			}
			// pad a bunch of whitespace at the end
			out.write(WHITESPACE_PADDING);
	        out.flush();
			
			// The label is URL-encoded so its spaces survive inside the query string.
			syncManager.mdGUI.getMain().showURL("pelnovia:setprogress?meter=0&label=" + URLEncoder.encode("Finished syncing with Dropbox"));
			
			
		} catch (Exception e) {
			// Any exception, including runtime ones from the model, ends the export here; lines
			// already written stay in the output.
			syncManager.mdGUI.getMain().showURL("pelnovia:setprogress?meter=0&label=" + URLEncoder.encode("Error syncing with Dropbox: " + e));
			e.printStackTrace(System.err);
		} finally {
			// Closing happens after both success and failure; a failure to close is only logged.
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
		
	}
	

	private void writeCurrInfo(BufferedWriter out, CurrencyType curr) 
				throws IOException {
		out.write("curr:name=");
		out.write(URLEncoder.encode(curr.getName(), "UTF8"));
		out.write("&dec="); out.write(String.valueOf(curr.getDecimalPlaces()));
		out.write("&rate="); out.write(String.valueOf(curr.getUserRate()));
		out.write("&pref="); out.write(URLEncoder.encode(curr.getPrefix(),"UTF8"));
		out.write("&suff="); out.write(URLEncoder.encode(curr.getSuffix(),"UTF8"));
		out.write("&id="); out.write(URLEncoder.encode(String.valueOf(curr.getID()),"UTF8"));
		// The generated UUID is stored as a tag, so the same currency keeps the same uid on every
		// later export.
		String uuid = curr.getTag("netsync.guid");
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			curr.setTag("netsync.guid", uuid);
		}
		out.write("&uid="); out.write(URLEncoder.encode(uuid));
		out.write('\n');
	}	
	
	/**
	 * Writes the account and then recurses into each subaccount before its next sibling, so
	 * parents always come before their children. The pr field is the indent, three URL-encoded
	 * spaces per level: depth 2 gives "++++++".
	 */
	private void writeAcctInfo(BufferedWriter out, Account acct) 
				throws IOException {
		out.write("acct:name=");
		out.write(URLEncoder.encode(acct.getAccountName(),"UTF8"));
		out.write("&id="); out.write(String.valueOf(acct.getAccountNum()));
		out.write("&type="); out.write(acctTypeChar(acct));
		out.write("&pr=");
		for (int i = acct.getDepth(); i > 0; i--) {
			out.write(URLEncoder.encode("   "));
		}
		
		out.write("&bal="); out.write(acct.getCurrencyType().format(acct.getBalance(), DECIMAL_CHAR));
		out.write("&dp="); out.write(String.valueOf(acct.getDepth()));
		out.write("&curr="); out.write(URLEncoder.encode(String.valueOf(acct.getCurrencyType().getID())));
		Account defCat = AccountUtil.getDefaultCategoryForAcct(acct);
		out.write("&defcat="); out.write(String.valueOf(defCat.getAccountNum()));
		Account parent = acct.getParentAccount();
		// Accounts with no parent, such as the root, get no pid field.
		if (parent != null) { 
			out.write("&pid="); out.write(String.valueOf(parent.getAccountNum()));
		}
		out.write("&hide="); out.write(acct.getHideOnHomePage() ? "y" : "n");
		out.write("&inact="); out.write(acct.getAccountOrParentIsInactive() ? "y" : "n");
		
		// Stored as an account parameter rather than a tag, but reused across exports in the same
		// way as the currency uid.
		String uuid = acct.getParameter("netsync.guid");
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			acct.setParameter("netsync.guid", uuid);
		}
		out.write("&uid="); out.write(URLEncoder.encode(uuid));
		out.write('\n');
		
		
		for (int i = 0; i < acct.getSubAccountCount(); i++) {
			writeAcctInfo(out, acct.getSubAccount(i));
		}
	}	
	
	/**
	 * Only parent transactions produce a line; each one carries its splits inline.
	 */
	private void writeTxnInfo(BufferedWriter out, AbstractTxn txn) 
			throws IOException {

		// splits are written as part of their parent transaction
		if (txn instanceof SplitTxn) {
			return;
		}
		ParentTxn ptxn = (ParentTxn) txn;
		
		Account pAcct = txn.getAccount();
	
		String uuid = txn.getTag(NETSYNC_TXN_ID_TAG, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			txn.setTag(NETSYNC_TXN_ID_TAG, uuid);
		}
		
		out.write("txn:id=");
		out.write(URLEncoder.encode(uuid));
		
		out.write("&acct="); out.write(String.valueOf(pAcct.getAccountNum()));
		out.write("&dt="); out.write(String.valueOf(txn.getDateInt()));
		out.write("&desc="); out.write(URLEncoder.encode(txn.getDescription(), "UTF8"));
		out.write("&chk="); out.write(URLEncoder.encode(txn.getCheckNumber(),"UTF8"));
		out.write("&memo="); out.write(URLEncoder.encode(ptxn.getMemo(),"UTF8"));
		out.write("&stat="); out.write(txn.getStatusChar());
		
		// Each split's fields are prefixed with its index: two splits give keys 0.id, 0.acct, and
		// so on, then 1.id, 1.acct. pamt is formatted in the parent account's currency and samt in
		// the split account's currency, so the two can differ for a split that crosses currencies.
		for (int i = 0; i < ptxn.getSplitCount(); i++) {
			SplitTxn stxn = ptxn.getSplit(i);
			Account sAcct = stxn.getAccount();
			
			String idxStr = String.valueOf(i);
			// use an existing sync id if available, otherwise the split's txn id
			out.write("&"); out.write(idxStr); out.write(".id="); out.write(URLEncoder.encode(stxn.getTag(NETSYNC_TXN_ID_TAG, String.valueOf(stxn.getTxnId()))));
			out.write("&"); out.write(idxStr); out.write(".acct="); out.write(String.valueOf(sAcct.getAccountNum()));
			out.write("&"); out.write(idxStr); out.write(".desc="); out.write(URLEncoder.encode(stxn.getDescription(), "UTF8"));
			out.write("&"); out.write(idxStr); out.write(".pamt="); out.write(pAcct.getCurrencyType().format(stxn.getParentAmount(), DECIMAL_CHAR));
			out.write("&"); out.write(idxStr); out.write(".samt="); out.write(sAcct.getCurrencyType().format(stxn.getValue(), DECIMAL_CHAR));
			out.write("&"); out.write(idxStr); out.write(".stat="); out.write(stxn.getStatusChar());
		}
		out.write('\n');
	}	

	
	/**
	 * Maps each account type to a one-letter code. Expense, and any type not listed, both map to
	 * 'e'.
	 */
	private static final char acctTypeChar(Account acct) {
		switch (acct.getAccountType()) {
			case Account.ACCOUNT_TYPE_ROOT:     return 'r';
			case Account.ACCOUNT_TYPE_BANK:  return 'b';
			case Account.ACCOUNT_TYPE_CREDIT_CARD:  return 'c';
			case Account.ACCOUNT_TYPE_INVESTMENT:  return 'v';
			case Account.ACCOUNT_TYPE_SECURITY:  return 's';
			case Account.ACCOUNT_TYPE_ASSET:  return 'a';
			case Account.ACCOUNT_TYPE_LIABILITY:  return 'l';
			case Account.ACCOUNT_TYPE_LOAN:  return 'o';
			case Account.ACCOUNT_TYPE_EXPENSE:  return 'e';
			case Account.ACCOUNT_TYPE_INCOME:  return 'i';
			default:    return 'e';
		}
	}

}

/*
 * Turns an XML data stream into a populated account tree: readAccounts parses the whole stream
 * into a tag tree, then reads the currency list, the account hierarchy, the transactions, the
 * reminders and the online info, in that order. Each stage records the objects it creates in ID
 * tables that are rebuilt on every call, and later stages resolve references through them.
 * Accounts find their currency through the currency table, and transactions and splits find their
 * accounts by ACCTID, so this order is fixed. A missing or repeated currency, account or reminder
 * ID, or a bad ID on a main-section transaction, throws an Exception that aborts the whole read.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AssetAccount;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.util.StreamTable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Builds a RootAccount from a Pelnovia XML stream. The ID tables are filled while reading so
 * later sections can resolve CURRID and ACCTID, and so repeated IDs are rejected.
 */
public class MDXMLDataReader
	implements DataReader
{
	// Pelnovia XML
	public static final int VERSION = 6;

	/**
	 * Maps Long transaction IDs to the ParentTxn or SplitTxn read for them; keys are Long, so
	 * lookups must box with Long, since an Integer key never equals a Long one.
	 */
	private Hashtable txnIDTable;
	/**
	 * Maps Integer account IDs to Accounts; it is filled completely by readAccount before any
	 * transaction resolves an ACCTID through it.
	 */
	private Hashtable acctIDTable;
	/**
	 * Maps Integer currency IDs to CurrencyTypes; here it only detects repeats, because accounts
	 * resolve their currency through the CurrencyTable instead.
	 */
	private Hashtable currIDTable;
	/**
	 * Maps Long reminder IDs to Reminders, for rejecting repeats.
	 */
	private Hashtable rmdrIDTable;
	private String indent = "";
	/**
	 * Full timestamp, used as the default for the date-and-time DTENTERED field; captured once per
	 * read so every default in one read matches.
	 */
	private Date now;
	/**
	 * Today with the time stripped, used as the default for the date-only fields.
	 */
	private Date today;

	/**
	 * Set once the account tree is read; readTransactions, readReminders and readOnlineInfo all
	 * dereference it, so they must run after that.
	 */
	private RootAccount rootAccount = null;

	/**
	 * Only the first two bytes are compared, and numBytes below two always gives false, whatever
	 * the array holds.
	 */
	public static boolean fileStartsWith(byte[] firstBytes, int numBytes) {
		/* does the data start with
		 *   <?
		 * 60 63
		 */
		if (numBytes < 2)
			return false;
		else if (firstBytes[0] == (byte)60 && firstBytes[1] == (byte)63)
			return true;
		else
			return false;

	}

	/**
	 * All working state is created inside readAccounts, so nothing needs setting up here and each
	 * read starts from fresh tables.
	 */
	public MDXMLDataReader()
		throws Exception
	{
	}

	/** Read the pelnovia data stream and account information. */
	public RootAccount readAccounts(InputStream inputStream)
		throws Exception
	{
		// now and today are captured once here, so every default date within one read shares the
		// same value.
		now = new Date();
		today = Util.stripTimeFromDate(new Date());
		txnIDTable = new Hashtable();
		acctIDTable = new Hashtable();
		currIDTable = new Hashtable();
		rmdrIDTable = new Hashtable();

		MiniXMLParser parser = new MiniXMLParser();

		// The stream is decoded as UTF-8 and parsed fully into memory before any model object is
		// built.
		XMLTag tag = parser.parseXML(new InputStreamReader(inputStream, "UTF8"));

 		// read currencies
		CurrencyTable ctable = readCurrencies(tag.getSubTag("CURRENCYLIST"));
		// read accounts
		rootAccount = (RootAccount)readAccount(null, tag.getSubTag("ACCOUNT"), ctable);
		// clear the recalc balances flag while reading in transactions
		rootAccount.setRecalcBalances(false);
		// read txns
		readTransactions(tag.getSubTag("TXNS"));
		// now read in reminders
		readReminders(tag.getSubTag("REMINDERS"));
		// now read in online information
		readOnlineInfo(tag.getSubTag("ONLINEINFO"));
		// set the recalc balances flags
		rootAccount.setRecalcBalances(true);
		// reset dirty flags
		rootAccount.resetDirtyFlags();
		// record the data file format
		rootAccount.setDataFileFormat(1);
		// sort the accounts
		rootAccount.sortAccounts();

		return rootAccount;
	}

	/** Read the table of currencies */
	private CurrencyTable readCurrencies(XMLTag currencyList)
		throws Exception
	{
		CurrencyTable ctable = new CurrencyTable();

		boolean firstCurr = true;

		// A missing CURRENCYLIST gives an empty table with no base type set here; entries other
		// than CURRENCY are skipped.
		for (int i = 0; currencyList != null && i < currencyList.getSubTagCount(); i++) {
			XMLTag currTag = currencyList.getSubTag(i);
			if ( !currTag.getName().equals("CURRENCY")) {
				continue;
			}

			// currency identification
			int currID = currTag.getIntSubTag("CURRID", -1);
			// A missing CURRID defaults to -1 and is rejected by the same test as a repeated one.
			if (currID < 0 || (currIDTable.containsKey(new Integer(currID)))) {
				throw new Exception("Duplicate currency ID: " + currID);
			}

			// basic currency info
			String currCode = currTag.getStrSubTag("CURRCODE", "");
			String currName = currTag.getStrSubTag("NAME", "");
			double rawRate = currTag.getDoubleSubTag("RAWRATE", 1.0);
			int decPlaces = currTag.getIntSubTag("DECPLACES", 2);
			String prefix = currTag.getStrSubTag("PREFIX", "");
			String suffix = currTag.getStrSubTag("SUFFIX", "");
			String ticker = currTag.getStrSubTag("TICKER", "");
			long effectiveDate = currTag.getDateSubTag("EFFECTVDATE", today).getTime();
			int currType = currTag.getIntSubTag("CURRTYPE", 0);

			// subtags
			XMLTag histTags = currTag.getSubTag("CURRHIST");
			XMLTag splitTags = currTag.getSubTag("CURRSPLITS");

			CurrencyType ct = new CurrencyType(currID, currCode, currName, rawRate,
					decPlaces, prefix, suffix, ticker, effectiveDate, currType, ctable);

			// The ID is registered right away, so a later currency repeating it is rejected.
			currIDTable.put(new Integer(currID), ct);

			// The first CURRENCY element in document order becomes the base type; for a list of
			// two, the first is set as base and the second is added as an ordinary type.
			if (firstCurr) {
				ctable.setBaseType(ct);
			} else {
				ctable.addCurrencyType(ct);
			}

			firstCurr = false;

			// read currency history
			if (histTags != null) {
				// Only CURRSNAP children become snapshots; any other child is skipped.
				int histCount = histTags.getSubTagCount();
				for (int j = 0; j < histCount; j++) {
					XMLTag snapTag = histTags.getSubTag(j);
					if ( !snapTag.getName().equals("CURRSNAP")) {
						continue;
					}

					long snapDate = snapTag.getDateSubTag("DATE", today).getTime();
					double rate = snapTag.getDoubleSubTag("USERRATE", 1.0);

					long volume = snapTag.getLongSubTag("VOLUME", 0);
					double low = snapTag.getDoubleSubTag("LOW", 1.0);
					// HIGH defaults to the LOW just read, so a snapshot with neither gives low and
					// high both 1.0.
					double high = snapTag.getDoubleSubTag("HIGH", low);

					CurrencyType.Snapshot snap = ct.addSnapshot(snapDate, rate);
					snap.setDailyVolume(volume);
					snap.setUserDailyLow(low);
					snap.setUserDailyHigh(high);
				}
			}

			// read currency splits
			if (splitTags != null) {
				int splitCount = splitTags.getSubTagCount();
				for (int j = 0; j < splitCount; j++) {
					// Unlike history, split children are not filtered by name, so every child is
					// read as a stock split.
					XMLTag splitTag = splitTags.getSubTag(j);

					long splitDate = splitTag.getDateSubTag("DATE", today).getTime();
					double ratio = splitTag.getDoubleSubTag("RATIO", 1.0);
					int oldShares = splitTag.getIntSubTag("OLDSHARES", 0);
					int newShares = splitTag.getIntSubTag("NEWSHARES", 0);

					ct.addStockSplit(splitDate, ratio, oldShares, newShares);
				}
			}

			// read in the tags
			ct.setTags(readTags(currTag.getSubTag("TAGS")));
		}

		return ctable;
	}

	/** read the tagset from the tags xml tag */
	private TagSet readTags(XMLTag tags)
		throws Exception
	{
		// Without a TAGS element the caller stores null, not an empty set.
		if (tags == null) {
			return null;
		}

		int tagCount = tags.getSubTagCount();
		TagSet tagSet = new TagSet();

		for (int i = 0; i < tagCount; i++) {
			XMLTag tag = tags.getSubTag(i);

			tagSet.setTag(
					tag.getStrSubTag("KEY", ""),
					tag.getStrSubTag("VAL", ""));
		}

		return tagSet;
	}

	/** Read the account and then read in the tree of accounts from that
	 * point down. */
	private Account readAccount(Account parentAccount, XMLTag acctTag,
		CurrencyTable ctable)
			throws Exception
	{
		// A missing TYPE is treated as a bank account.
		String acctType = acctTag.getStrSubTag("TYPE", "B");
		String acctName = acctTag.getStrSubTag("NAME", "");
		int acctID = acctTag.getIntSubTag("ACCTID", -1);
		int currID = acctTag.getIntSubTag("CURRID", -1);

		// check account ID
		if (acctID < 0 || acctIDTable.containsKey(new Integer(acctID))) {
			throw new Exception("Invalid or duplicate currency ID: "
				+ currID);
		}

		CurrencyType ct = ctable.getCurrencyByID(currID);
		if (ct == null) {
			throw new Exception("Invalid currency ID: "
				+ acctTag.getStrSubTag("CURRID", ""));
		}

		// The start balance is parsed in the account's own currency, with '.' as the decimal
		// separator.
		long startBalance = ct.parse(acctTag.getStrSubTag("STARTBAL", ""), '.');

		// read account parameters
		Hashtable params = null;
		XMLTag paramsTag = acctTag.getSubTag("ACCTPARAMS");
		for (int i = 0; paramsTag != null && i < paramsTag.getSubTagCount(); i++) {
			XMLTag paramTag = paramsTag.getSubTag(i);
			if ( !paramTag.getName().equals("PARAM")) {
				continue;
			}

			// params stays null when there are no PARAM children, so that null is what the account
			// constructors receive.
			if (params == null) {
				params = new Hashtable();
			}

			params.put(paramTag.getStrSubTag("KEY", ""),
				paramTag.getStrSubTag("VAL", ""));
		}

		// create the account for its type
		Account account = null;
		if (acctType.equals("R")) {
			// The root constructor gets no ID, parent or start balance, yet its ACCTID is still
			// validated and registered below.
			account = new RootAccount(acctName, ct, ctable, params);
		} else if (acctType.equals("B")) {
			account = new BankAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else if (acctType.equals("E")) {
			account = new ExpenseAccount(acctName, acctID, ct,
				params, null, parentAccount);
		} else if (acctType.equals("I")) {
			account = new IncomeAccount(acctName, acctID, ct,
				params, null, parentAccount);
		} else if (acctType.equals("V")) {
			account = new InvestmentAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else if (acctType.equals("S")) {
			account = new SecurityAccount(acctName, acctID, ct,
				params, null, parentAccount);
		} else if (acctType.equals("C")) {
			account = new CreditCardAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else if (acctType.equals("L")) {
			account = new LoanAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else if (acctType.equals("A")) {
			account = new AssetAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else if (acctType.equals("Y")) {
			account = new LiabilityAccount(acctName, acctID, ct,
				params, null, parentAccount, startBalance);
		} else {
			throw new Exception("Invalid account type: " + acctType);
		}

		// Registered before children are read, so a sub-account repeating its parent's ID is
		// rejected.
		acctIDTable.put(new Integer(acctID), account);

		XMLTag subAcctsTag = acctTag.getSubTag("SUBACCOUNTS");
		for (int i = 0; subAcctsTag != null && i < subAcctsTag.getSubTagCount(); i++) {
			XMLTag subAcctTag = subAcctsTag.getSubTag(i);
			if ( !subAcctTag.getName().equals("ACCOUNT")) {
				continue;
			}

			// Recursion follows the nesting: each child is built with this account as its parent
			// and only then attached to it.
			account.addSubAccount( readAccount(account, subAcctTag, ctable) );
		}

		return account;
	}

	/** read in the online information */
	private void readOnlineInfo(XMLTag onlineInfoTag)
		throws Exception
	{
		if (onlineInfoTag == null) {
			return;
		}

		// The entire text content of ONLINEINFO is parsed as a StreamTable and handed to the
		// root's online info.
		String info = onlineInfoTag.getStrValue();
		StreamTable table = new StreamTable();
		table.readFrom(new StringReader(info));

		rootAccount.getOnlineInfo().setInfo(table);
	}

	/** read in the reminders */
	private void readReminders(XMLTag remindersTag)
		throws Exception
	{
		if (remindersTag == null) {
			return;
		}

		ReminderSet reminderSet = rootAccount.getReminderSet();
		int numReminders = remindersTag.getSubTagCount();
		for (int i = 0; i < numReminders; i++) {
			XMLTag reminderTag = remindersTag.getSubTag(i);
			if (reminderTag.getName().equals("REMINDER")) {
				// Only REMINDER children are read; others are ignored.
				reminderSet.addReminder( readReminder(reminderTag) );
			}
		}
	}

	private static final Date nullDate = new Date(0);

	/** read in the tag for a reminder and return it */
	private Reminder readReminder(XMLTag reminderTag)
		throws Exception
	{
		// TYPE is trimmed before comparison and defaults to BASIC.
		String rmdrType = reminderTag.getStrSubTag("TYPE", "BASIC").trim();
		long rmdrID = reminderTag.getLongSubTag("RMDRID", -1);
		if (rmdrID < 0 || rmdrIDTable.containsKey(new Long(rmdrID))) {
			throw new Exception("Invalid or duplicate RMDRID: "
				+ reminderTag.getStrSubTag("RMDRID", ""));
		}

		String desc = reminderTag.getStrSubTag("DESC", "");
		long startDate = reminderTag.getDateSubTag("STARTDT", today).getTime();
		long ackDate = reminderTag.getDateSubTag("ACKDT", today).getTime();
		// LASTDT defaults to the epoch date rather than to today, unlike the other reminder dates.
		long lastDate = reminderTag.getDateSubTag("LASTDT", nullDate).getTime();

		// parse weekly info
		XMLTag weeklyTag = reminderTag.getSubTag("WEEKLY");
		int[] weeklyDays = null;
		int numWeeklyDays = 0;
		int dowModifier = 0;

		if (weeklyTag != null && weeklyTag.getSubTagCount() > 0) {
			// Sized by every child, WEEKLYMOD included; for children MO, WEEKLYMOD and FR the
			// array gets length 3 but only two days are filled, and it is trimmed to length 2
			// below.
			weeklyDays = new int[weeklyTag.getSubTagCount()];

			for (int i = 0; i < weeklyDays.length; i++) {
				XMLTag dowTag = weeklyTag.getSubTag(i);
				if (dowTag.getName().equals("DAYOFWEEK")) {
					String dayID = dowTag.getStrValue();
					if (dayID.equals("SU")) {
						weeklyDays[numWeeklyDays] = Calendar.SUNDAY;
					} else if (dayID.equals("MO")) {
						weeklyDays[numWeeklyDays] = Calendar.MONDAY;
					} else if (dayID.equals("TU")) {
						weeklyDays[numWeeklyDays] = Calendar.TUESDAY;
					} else if (dayID.equals("WE")) {
						weeklyDays[numWeeklyDays] = Calendar.WEDNESDAY;
					} else if (dayID.equals("TH")) {
						weeklyDays[numWeeklyDays] = Calendar.THURSDAY;
					} else if (dayID.equals("FR")) {
						weeklyDays[numWeeklyDays] = Calendar.FRIDAY;
					} else if (dayID.equals("SA")) {
						weeklyDays[numWeeklyDays] = Calendar.SATURDAY;
					} else {
						throw new Exception(
							"Unknown day identifier: " + dayID);
					}
					// The count advances only for day tags, so days are packed at the front of the
					// array in document order.
					numWeeklyDays++;
				} else if (dowTag.getName().equals("WEEKLYMOD")) {
					// which occurrence of the weekday in the month (0 = every)
					String dowModStr = dowTag.getStrValue();
					if (dowModStr.equals("EVERY_FIRST")) {
						dowModifier = 1;
					} else if (dowModStr.equals("EVERY_SECOND")) {
						dowModifier = 2;
					} else if (dowModStr.equals("EVERY_THIRD")) {
						dowModifier = 3;
					} else if (dowModStr.equals("EVERY_FOURTH")) {
						dowModifier = 4;
					} else if (dowModStr.equals("EVERY_FIFTH")) {
						dowModifier = 5;
					} else if (dowModStr.equals("EVERY_LAST")) {
						// The last occurrence is coded as 6, one past the fifth; a missing
						// WEEKLYMOD leaves 0, the same as EVERY.
						dowModifier = 6;
					} else if (dowModStr.equals("EVERY")) {
						dowModifier = 0;
					} else {
						throw new Exception(
							"Unknown weekly modifier: " + dowModStr);
					}
				}
			}
		}

		// Shrinks the array to exactly the days read, so later code sees no unfilled zero entries.
		if (weeklyDays != null && numWeeklyDays < weeklyDays.length) {
			int[] newWeeklyDays = new int[numWeeklyDays];
			System.arraycopy(weeklyDays, 0, newWeeklyDays, 0, numWeeklyDays);
			weeklyDays = newWeeklyDays;
		}

		// parse monthly info
		XMLTag monthlyTag = reminderTag.getSubTag("MONTHLY");
		int[] monthlyDays = null;

		if (monthlyTag != null && monthlyTag.getSubTagCount() > 0) {
			monthlyDays = new int[monthlyTag.getSubTagCount()];

			for (int i = 0; i < monthlyDays.length; i++) {
				XMLTag dayTag = monthlyTag.getSubTag(i);
				// Every child of MONTHLY is read as an integer day, whatever its name.
				monthlyDays[i] = dayTag.getIntValue();
			}
		}

		int daily = reminderTag.getIntSubTag("DAILY", 0);
		boolean yearly = reminderTag.getBoolSubTag("YEARLY", false);

		Reminder reminder;
		if (rmdrType.equals("TXN")) {
			reminder = new TransactionReminder(
				rmdrID, desc, startDate, ackDate, lastDate,
				weeklyDays, dowModifier, monthlyDays, daily, yearly,
				readTransaction(reminderTag.getSubTag("PTXN"), false));
		} else if (rmdrType.equals("BASIC")) {
			reminder = new BasicReminder(
				rmdrID, desc, startDate, ackDate, lastDate,
				weeklyDays, dowModifier, monthlyDays, daily, yearly,
				reminderTag.getStrSubTag("NOTE", ""));
		} else {
			throw new Exception("Invalid reminder type: " + rmdrType);
		}

		reminder.setTags(readTags(reminderTag.getSubTag("TAGS")));

		// Registered only after the reminder is fully built, so a failure part-way leaves no
		// entry.
		rmdrIDTable.put(new Long(rmdrID), reminder);
		return reminder;
	}

	/** Read in the transactions. Assumes the entire txns section is
	 * present. */
	private void readTransactions(XMLTag txnsTag)
		throws Exception
	{
		int txnCount = txnsTag.getSubTagCount();
		TransactionSet transactionSet = rootAccount.getTransactionSet();

		for (int i = 0; i < txnCount; i++) {
			// Every child of TXNS is read as a transaction with ID checks on, whatever its name.
			transactionSet.loadTxn( readTransaction(txnsTag.getSubTag(i), true) );
		}
	}

	/** read in the transaction pointed to by the xml tag txnTag */
	private ParentTxn readTransaction(XMLTag txnTag, boolean checkTxnID)
			throws Exception
	{
		long txnID = txnTag.getLongSubTag("TXNID", -1);
		// With checks on, a missing TXNID defaults to -1 and fails like a repeated one.
		if (checkTxnID && (txnID < 0 || txnIDTable.containsKey(new Long(txnID)))) {
			throw new Exception("Invalid or duplicate TXNID: "
				+ txnTag.getStrSubTag("TXNID", ""));
		}

		// read information about the transaction
		int acctID = txnTag.getIntSubTag("ACCTID", -1);
		// The account must already be in acctIDTable, which holds only accounts read from the
		// ACCOUNT tree.
		Account acct = (Account)acctIDTable.get(new Integer(acctID));
		if (acct == null) {
			throw new Exception("Transaction " + txnID
				+ " references invalid account ID: "
				+ txnTag.getStrSubTag("ACCTID", ""));
		}

		String desc = txnTag.getStrSubTag("DESC", "");
		// A missing STATUS gives "", which maps to unreconciled.
		byte status = statusStrToByte(txnTag.getStrSubTag("STATUS", ""));
		long date = txnTag.getDateSubTag("DATE", today).getTime();
		// Only DTENTERED keeps a time of day; the other dates are date-only and default to today.
		long dtEntered = txnTag.getDateTimeSubTag("DTENTERED", now).getTime();
		long taxDate = txnTag.getDateSubTag("TAXDATE", today).getTime();
		String chkNum = txnTag.getStrSubTag("CHECKNUM", "");
		String memo = txnTag.getStrSubTag("MEMO", "");

		ParentTxn txn = new ParentTxn(
			date, taxDate, dtEntered, chkNum,
			acct, desc, memo, txnID, status);

		// Registered before its splits are read, so a split reusing the parent's ID is rejected
		// when checks are on.
		txnIDTable.put(new Long(txnID), txn);

		acct.getCurrencyType();

		// read in the splits
		XMLTag splitsTag = txnTag.getSubTag("SPLITS");
		// A missing SPLITS element gives a transaction with no splits.
		for (int i = 0; splitsTag != null && i < splitsTag.getSubTagCount(); i++) {
			readSplit(splitsTag.getSubTag(i), txn, checkTxnID);
		}

		// read in the tags
		txn.setTags(readTags(txnTag.getSubTag("TAGS")));

		// return the transaction
		return txn;
	}

	/** read the split referred to by splitTag into the parent transaction
	 * referred to by txn */
	private void readSplit(XMLTag splitTag, ParentTxn txn, boolean checkTxnID)
			throws Exception
	{
		// read the split info
		long txnID = splitTag.getLongSubTag("TXNID", -1);
		if (checkTxnID && (txnID < 0 || txnIDTable.containsKey(new Long(txnID)))) {
			throw new Exception("Invalid or duplicate TXNID: "
				+ splitTag.getStrSubTag("TXNID", ""));
		}

		int acctID = splitTag.getIntSubTag("ACCTID", -1);
		Account acct = (Account)acctIDTable.get(new Integer(acctID));
		if (acct == null) {
			throw new Exception("Transaction " + txnID
				+ " references invalid account ID: "
				+ splitTag.getStrSubTag("ACCTID", ""));
		}

		String desc = splitTag.getStrSubTag("DESC", "");
		// The parent transaction's account currency, used to parse amounts that belong to the
		// parent.
		CurrencyType ct = txn.getAccount().getCurrencyType();

		byte status = statusStrToByte(splitTag.getStrSubTag("STATUS", ""));
		double rate = splitTag.getDoubleSubTag("RAWRATE", 1.0);

		SplitTxn split;
		// With PARENTAMT present, each side is parsed in its own account's currency; a parent
		// amount of 10.00 and a split amount of 9.00 give -1000 and 900 in a two-decimal currency,
		// with the parent side negated.
		if (splitTag.hasSubTag("PARENTAMT")) {
			// currency amounts differ
			long parentAmt = splitTag.getAmountSubTag("PARENTAMT", 0, ct);
			long splitAmt = splitTag.getAmountSubTag("SPLITAMT", 0, acct.getCurrencyType());
			split = new SplitTxn(txn, -parentAmt, splitAmt, rate, acct, desc, txnID, status);
		} else {
			// amount
			long amount = splitTag.getAmountSubTag("AMOUNT", 0, ct);
			split = new SplitTxn(txn, amount, rate, acct, desc, txnID, status);
		}

		// read in the tags
		split.setTags( readTags(splitTag.getSubTag("TAGS")) );

		// The split is registered only after it is built and tagged; it is then attached to its
		// parent.
		txnIDTable.put(new Long(txnID), split);

		txn.addSplit(split);
	}

	/** Map status string to status byte */
	public static final byte statusStrToByte(String status) {
		// Comparison is case-sensitive: only "x" and "X" are special, and null or any other
		// string, "" included, gives unreconciled.
		if (status == null) {
			return AbstractTxn.STATUS_UNRECONCILED;
		} else if (status.equals("x")) {
			return AbstractTxn.STATUS_RECONCILING;
		} else if (status.equals("X")) {
			return AbstractTxn.STATUS_CLEARED;
		} else {
			return AbstractTxn.STATUS_UNRECONCILED;
		}
	}
}

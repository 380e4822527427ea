/*
 * Rebuilds an account book from a version-6 binary stream in the same section order as
 * MDV5DataReader (currencies, depth-first account tree, transactions, reminders), followed by an
 * optional online-info string. Here currencies and accounts are keyed by int ids. Currencies carry
 * rate history, stock splits and tags, and transactions, splits and reminders each end with a tag
 * list. A failure while reading transactions is logged and kept in the error field rather than
 * thrown, which makes readAccounts skip the later sections and still return the partly filled
 * root.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.Util;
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
import com.pelnovia.apps.md.model.Tag;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.util.StreamTable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

public class MDV6DataReader implements DataReader
{
    public static final int VERSION = 6;
    private static final boolean DEBUG = false;
    private RootAccount rootAccount;
    /**
     * Cleared at the start of each readAccounts call and set only by readTransactions; once
     * non-null, the remaining sections are not read.
     */
    private Exception error;
    
    public MDV6DataReader() {
        this.rootAccount = null;
        this.error = null;
    }
    
    /**
     * Exceptions from the currency and account sections still propagate; only the transaction
     * section fails softly.
     */
    @Override
    public RootAccount readAccounts(final InputStream in) throws Exception {
        final DataInputStream fin = (in instanceof DataInputStream) ? ((DataInputStream)in) : new DataInputStream(in);
        this.error = null;
        final CurrencyTable currencyTable = this.readCurrencies(fin);
        this.rootAccount = (RootAccount)this.readAccount(null, fin, currencyTable);
        this.rootAccount.setRecalcBalances(false);
        if (this.error == null) {
            this.readTransactions(fin);
        }
        if (this.error == null) {
            this.readReminders(fin);
        }
        if (this.error == null) {
            this.readOnlineInfo(fin);
        }
        this.rootAccount.setRecalcBalances(true);
        return this.rootAccount;
    }
    
    /**
     * After its fixed fields, each currency has a rate-history list, then a stock-split list, then
     * its tags; the first currency read becomes the base type.
     */
    private CurrencyTable readCurrencies(final DataInputStream fin) throws Exception {
        final long numCurrencies = fin.readLong();
        final CurrencyTable currencyTable = new CurrencyTable();
        currencies:
        for (int i = 0; i < numCurrencies; ++i) {
            final int id = fin.readInt();
            final String idStr = fin.readUTF();
            final String name = fin.readUTF();
            final double rate = fin.readDouble();
            final int dec = fin.readInt();
            final String prefix = fin.readUTF();
            final String suffix = fin.readUTF();
            final String ticker = fin.readUTF();
            final long effectiveDate = fin.readLong();
            final int type = fin.readInt();
            final CurrencyType ct = new CurrencyType(id, idStr, name, rate, dec, prefix, suffix, ticker, effectiveDate, type, currencyTable);
            // rate history and stock splits are each terminated by a zero date
            while (true) {
                final long currHistDt = fin.readLong();
                if (currHistDt == 0L) {
                    while (true) {
                        final long currSplitDt = fin.readLong();
                        if (currSplitDt == 0L) {
                            ct.setTags(this.readTags(fin));
                            if (i == 0) {
                                currencyTable.setBaseType(ct);
                            }
                            else {
                                currencyTable.addCurrencyType(ct);
                            }
                            // Leaves both inner loops and moves on to the next currency once the
                            // split list ends.
                            continue currencies;
                        }
                        final double splitRatio = fin.readDouble();
                        final int oldShares = fin.readInt();
                        final int newShares = fin.readInt();
                        ct.addStockSplit(currSplitDt, splitRatio, oldShares, newShares);
                    }
                }
                else {
                    final double currHistRate = fin.readDouble();
                    final long volume = fin.readLong();
                    final double low = fin.readDouble();
                    final double high = fin.readDouble();
                    // A negative rate still consumes its volume, low and high fields but adds no
                    // snapshot; entries dated d1 at 1.2 and d2 at -1, then a zero date, leave one
                    // snapshot for d1.
                    if (currHistRate < 0.0) {
                        continue;
                    }
                    final CurrencyType.Snapshot snap = ct.addSnapshot(currHistDt, currHistRate);
                    snap.setDailyVolume(volume);
                    snap.setUserDailyLow(low);
                    snap.setUserDailyHigh(high);
                }
            }
        }
        return currencyTable;
    }
    
    /**
     * A count of zero returns null rather than an empty TagSet, so callers receive null tags.
     */
    private TagSet readTags(final DataInputStream fin) throws Exception {
        final int numTags = fin.readInt();
        if (numTags == 0) {
            return null;
        }
        final Tag[] tags = new Tag[numTags];
        for (int t = 0; t < tags.length; ++t) {
            final String key = fin.readUTF();
            final String val = fin.readUTF();
            tags[t] = new Tag(key, val);
        }
        return new TagSet(tags);
    }
    
    /**
     * Same layout as MDV5DataReader except that the currency is an int id, and the type chars s,
     * c, l, a and y are also accepted. Security, expense and income accounts take no starting
     * balance, so the value read is dropped for them.
     */
    private Account readAccount(final Account parentAccount, final DataInputStream fin, final CurrencyTable currencyTable) throws Exception {
        final char accountType = fin.readChar();
        final String accountName = fin.readUTF();
        final int accountNum = fin.readInt();
        final int currencyID = fin.readInt();
        final long startBalance = fin.readLong();
        final int parameterCount = fin.readInt();
        final Hashtable parameters = new Hashtable();
        String lastKey = "";
        String lastValue = "";
        for (int i = 0; i < parameterCount; ++i) {
            final String key = fin.readUTF();
            String value = fin.readUTF();
            // a repeated key continues the previous value
            if (key.equals(lastKey)) {
                // Only consecutive repeats join: pairs (k,"ab"), (k,"cd") give k="abcd", while k,
                // j, k leaves k with only the last value.
                value = lastValue + value;
            }
            parameters.put(key, value);
            lastKey = key;
            lastValue = value;
        }
        Account account = null;
        final CurrencyType currency = currencyTable.getCurrencyByID(currencyID);
        if (accountType == 'r') {
            account = new RootAccount(accountName, currency, currencyTable, parameters);
        }
        else if (accountType == 'b') {
            account = new BankAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        else if (accountType == 'e') {
            account = new ExpenseAccount(accountName, accountNum, currency, parameters, null, parentAccount);
        }
        else if (accountType == 'i') {
            account = new IncomeAccount(accountName, accountNum, currency, parameters, null, parentAccount);
        }
        else if (accountType == 'v') {
            account = new InvestmentAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        else if (accountType == 's') {
            account = new SecurityAccount(accountName, accountNum, currency, parameters, null, parentAccount);
        }
        else if (accountType == 'c') {
            account = new CreditCardAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        else if (accountType == 'l') {
            account = new LoanAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        else if (accountType == 'a') {
            account = new AssetAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        else {
            if (accountType != 'y') {
                throw new Exception("Invalid account type: " + accountType);
            }
            account = new LiabilityAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        final int subAccountCount = fin.readInt();
        for (int i = 0; i < subAccountCount; ++i) {
            final Account subAccount = this.readAccount(account, fin, currencyTable);
            // A child whose number the tree's root already resolves is not attached, though its
            // whole subtree has still been consumed from the stream.
            if (account.getRootAccount().getAccountById(subAccount.getAccountNum()) == null) {
                account.addSubAccount(subAccount);
            }
        }
        return account;
    }
    
    /**
     * An end of stream before the string leaves the root's online info unchanged; otherwise the
     * string is parsed by StreamTable and installed.
     */
    private void readOnlineInfo(final DataInputStream fin) throws Exception {
        final String info;
        try {
            info = fin.readUTF();
        }
        catch (EOFException ex) {
            return;
        }
        final StreamTable table = new StreamTable();
        table.readFrom(new StringReader(info));
        this.rootAccount.getOnlineInfo().setInfo(table);
    }
    
    /**
     * An end of stream before the count means no reminders; one inside a reminder still throws.
     */
    private void readReminders(final DataInputStream fin) throws Exception {
        long numReminders = 0L;
        try {
            numReminders = fin.readLong();
        }
        catch (EOFException ex) {}
        final ReminderSet reminderSet = this.rootAccount.getReminderSet();
        for (long i = 0L; i < numReminders; ++i) {
            reminderSet.addReminder(this.readReminder(fin));
        }
    }
    
    /**
     * For type 0 the embedded transaction is read without a preceding transaction-type int, and
     * every reminder of either kind ends with its tag list.
     */
    private Reminder readReminder(final DataInputStream fin) throws Exception {
        final int reminderType = fin.readInt();
        final long id = fin.readLong();
        final String description = fin.readUTF();
        final long initialDate = fin.readLong();
        final long ackDate = fin.readLong();
        final long lastDate = fin.readLong();
        final int[] daysOfWeek = new int[fin.readInt()];
        for (int i = 0; i < daysOfWeek.length; ++i) {
            daysOfWeek[i] = fin.readInt();
        }
        final int daysOfWeekModifier = fin.readInt();
        final int[] daysOfMonth = new int[fin.readInt()];
        for (int i = 0; i < daysOfMonth.length; ++i) {
            daysOfMonth[i] = fin.readInt();
        }
        final int everyNDays = fin.readInt();
        final boolean everyYear = fin.readBoolean();
        Reminder reminder = null;
        if (reminderType == 0) {
            reminder = new TransactionReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, this.readTransaction(fin));
        }
        else {
            if (reminderType != 1) {
                throw new Exception("Invalid reminder type: " + reminderType);
            }
            reminder = new BasicReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, fin.readUTF());
        }
        reminder.setTags(this.readTags(fin));
        return reminder;
    }
    
    /**
     * Only type 0 is followed by a transaction body, so other types add nothing. The first
     * exception is logged, stored in error, and ends the loop, leaving the transactions read so
     * far in the set.
     */
    private void readTransactions(final DataInputStream fin) throws Exception {
        final long numTransactions = fin.readLong();
        final TransactionSet transactionSet = this.rootAccount.getTransactionSet();
        for (long i = 0L; i < numTransactions; ++i) {
            try {
                final int txnType = fin.readInt();
                if (txnType == 0) {
                    transactionSet.loadTxn(this.readTransaction(fin));
                }
            }
            catch (Exception e) {
                System.err.println("Error reading data: " + e);
                this.error = e;
                return;
            }
        }
    }
    
    /**
     * 'X' gives 20, a space gives 40 and any other char gives 30, so the initial 40 is always
     * overwritten; MDV5DataReader uses this mapping too.
     */
    public static final byte statusCharToByte(final char status) {
        byte b = 40;
        switch (status) {
            case 'X': {
                b = 20;
                break;
            }
            case ' ': {
                b = 40;
                break;
            }
            default: {
                b = 30;
                break;
            }
        }
        return b;
    }
    
    /**
     * Layout: id, account number, description, status char, date, entry date, a skipped long,
     * check number, memo, tags, split count and splits. The stored id is passed to ParentTxn,
     * where MDV5DataReader passes -1.
     */
    private ParentTxn readTransaction(final DataInputStream fin) throws Exception {
        final long id = fin.readLong();
        final int acct = fin.readInt();
        final String desc = fin.readUTF();
        final char status = fin.readChar();
        final long date = fin.readLong();
        final long dateEntered = fin.readLong();
        fin.readLong();
        final String checkNum = fin.readUTF();
        final String memo = fin.readUTF();
        int dateInt = 0;
        int taxDateInt = 0;
        // If conversion throws, the message goes to standard error and the dates stay 0, so one
        // bad date does not abort the load.
        try {
            dateInt = Util.convertLongDateToInt(date);
            taxDateInt = Util.convertLongDateToInt(date);
        }
        catch (Exception e) {
            System.err.println("Error loading transaction date: " + e);
        }
        Account acctObj = this.rootAccount.getAccountById(acct);
        // An account number missing from the tree gets a bank account named "?" carrying that
        // number, added under the root.
        if (acctObj == null) {
            acctObj = new BankAccount("?", acct, this.rootAccount.getCurrencyType(), null, null, this.rootAccount, 0L);
            this.rootAccount.addSubAccount(acctObj);
        }
        final ParentTxn txn = new ParentTxn(dateInt, taxDateInt, dateEntered, checkNum, acctObj, desc, memo, id, statusCharToByte(status));
        txn.setTags(this.readTags(fin));
        // A count of zero leaves the parent without splits, because this layout stores no amount
        // on the parent to build one from.
        final int numSplits = fin.readInt();
        for (int i = 0; i < numSplits; ++i) {
            this.readSplit(fin, txn);
        }
        return txn;
    }
    
    /**
     * Layout: id, account number, rate, description, amount, a skipped long, cleared char and
     * tags; the split keeps its stored id and is attached once its tags are set.
     */
    private void readSplit(final DataInputStream fin, final ParentTxn txn) throws Exception {
        final long id = fin.readLong();
        final int acct = fin.readInt();
        final double rate = fin.readDouble();
        final String desc = fin.readUTF();
        final long amount = fin.readLong();
        fin.readLong();
        final char cleared = fin.readChar();
        final SplitTxn split = new SplitTxn(txn, amount, rate, this.rootAccount.getAccountById(acct), desc, id, statusCharToByte(cleared));
        split.setTags(this.readTags(fin));
        txn.addSplit(split);
    }
}

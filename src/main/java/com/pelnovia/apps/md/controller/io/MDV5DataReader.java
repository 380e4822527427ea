/*
 * Rebuilds an in-memory account book from a version-5 binary stream, read in a fixed order: a
 * currency table, a depth-first tree of accounts headed by the root, a count-prefixed transaction
 * list, then an optional count-prefixed reminder list. Each section depends on the one before it.
 * Accounts look up their currency in the table just read, and transactions resolve account numbers
 * against the finished tree through findAccount. Balance recalculation on the root is off while
 * transactions and reminders are added, and is switched back on before the root is returned.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

public class MDV5DataReader implements DataReader
{
    public static final int VERSION = 5;
    /**
     * Assigned once the account tree is read; findAccount resolves transaction account numbers
     * against it, so it must be set before readTransactions runs.
     */
    private RootAccount rootAccount;
    /**
     * Container created on the first unresolved account number and reused for every later one, so
     * all orphaned entries share one account.
     */
    private Account orphanParentAccount;
    
    public MDV5DataReader() {
        this.rootAccount = null;
        this.orphanParentAccount = null;
    }
    
    /**
     * The first account record must have type 'r', otherwise the cast to RootAccount fails.
     */
    @Override
    public RootAccount readAccounts(final InputStream in) throws Exception {
        final DataInputStream fin = (in instanceof DataInputStream) ? ((DataInputStream)in) : new DataInputStream(in);
        final CurrencyTable currencyTable = this.readCurrencies(fin);
        this.rootAccount = (RootAccount)this.readAccount(null, fin, currencyTable);
        this.rootAccount.setRecalcBalances(false);
        this.readTransactions(this.rootAccount, fin);
        this.readReminders(this.rootAccount, fin);
        this.rootAccount.setRecalcBalances(true);
        return this.rootAccount;
    }
    
    /**
     * Reads a long count and then that many records of id, name, rate, decimal places, prefix,
     * suffix and ticker. The first record becomes the base currency and the rest are added to the
     * table. Each gets id -1 and an effective date taken from the current clock through
     * Util.stripTimeFromDate.
     */
    private CurrencyTable readCurrencies(final DataInputStream fin) throws Exception {
        final long numCurrencies = fin.readLong();
        final CurrencyTable currencyTable = new CurrencyTable();
        for (int i = 0; i < numCurrencies; ++i) {
            final String id = fin.readUTF();
            final String name = fin.readUTF();
            final double rate = fin.readDouble();
            final int dec = fin.readInt();
            final String prefix = fin.readUTF();
            final String suffix = fin.readUTF();
            final String ticker = fin.readUTF();
            // A non-blank ticker gives type 1, otherwise type 0; a ticker of "  " trims to empty
            // and gives 0.
            final int type = (ticker.trim().length() > 0) ? 1 : 0;
            final CurrencyType ct = new CurrencyType(-1, id, name, rate, dec, prefix, suffix, ticker, Util.stripTimeFromDate(System.currentTimeMillis()), type, currencyTable);
            if (i == 0) {
                currencyTable.setBaseType(ct);
            }
            else {
                currencyTable.addCurrencyType(ct);
            }
        }
        return currencyTable;
    }
    
    /**
     * Reads one record (type char, name, number, currency id string, starting balance, key/value
     * parameters), then a sub-account count, and recurses for each child with this account as
     * parent, so the stream holds the tree in depth-first pre-order.
     */
    private Account readAccount(final Account parentAccount, final DataInputStream fin, final CurrencyTable currencyTable) throws Exception {
        final char accountType = fin.readChar();
        final String accountName = fin.readUTF();
        final int accountNum = fin.readInt();
        final String currencyID = fin.readUTF();
        final long startBalance = fin.readLong();
        final int parameterCount = fin.readInt();
        final Hashtable parameters = new Hashtable();
        for (int i = 0; i < parameterCount; ++i) {
            final String key = fin.readUTF();
            final String value = fin.readUTF();
            parameters.put(key, value);
        }
        final CurrencyType currency = currencyTable.getCurrencyByIDString(currencyID);
        Account account = null;
        // Only bank and investment accounts receive the starting balance; for the other types it
        // is read and dropped.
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
        else {
            // Any type char other than r, b, e, i or v aborts the whole load.
            if (accountType != 'v') {
                throw new Exception("Invalid account type: " + accountType);
            }
            account = new InvestmentAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
        }
        final int subAccountCount = fin.readInt();
        for (int i = 0; i < subAccountCount; ++i) {
            account.addSubAccount(this.readAccount(account, fin, currencyTable));
        }
        return account;
    }
    
    /**
     * A stream ending right after the transactions yields zero reminders, but an end of stream
     * inside a reminder still throws.
     */
    private void readReminders(final RootAccount rootAccount, final DataInputStream fin) throws Exception {
        long numReminders = 0L;
        try {
            numReminders = fin.readLong();
        }
        catch (EOFException ex) {}
        final ReminderSet reminderSet = rootAccount.getReminderSet();
        for (long i = 0L; i < numReminders; ++i) {
            reminderSet.addReminder(this.readReminder(fin));
        }
    }
    
    /**
     * Reads the fields both reminder kinds share, each int array prefixed by its length, then the
     * kind-specific tail: an embedded transaction for type 0 or a string for type 1.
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
        if (reminderType == 0) {
            // The embedded transaction goes through readTransaction, so it begins with its own
            // type int and is null when that type is 1.
            return new TransactionReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, this.readTransaction(fin));
        }
        if (reminderType == 1) {
            return new BasicReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, fin.readUTF());
        }
        throw new Exception("Invalid reminder type: " + reminderType);
    }
    
    /**
     * Type-1 records come back as null and are skipped, so the set only receives bank
     * transactions.
     */
    private void readTransactions(final RootAccount rootAccount, final DataInputStream fin) throws Exception {
        final long numTransactions = fin.readLong();
        final TransactionSet transactionSet = rootAccount.getTransactionSet();
        for (long i = 0L; i < numTransactions; ++i) {
            final ParentTxn txn = this.readTransaction(fin);
            if (txn != null) {
                transactionSet.addNewTxn(txn);
            }
        }
    }
    
    /**
     * Type 1 returns null without reading further bytes; any type other than 0 or 1 throws.
     */
    private ParentTxn readTransaction(final DataInputStream fin) throws Exception {
        final int transactionType = fin.readInt();
        if (transactionType == 0) {
            return this.readBankTransaction(fin);
        }
        if (transactionType == 1) {
            return null;
        }
        throw new Exception("Invalid transaction type: " + transactionType);
    }
    
    /**
     * An unknown number is redirected to the shared container under the root instead of failing;
     * the container is built on first use, with a message on standard error.
     */
    private final Account findAccount(final int acctID) {
        Account acct = this.rootAccount.getAccountById(acctID);
        if (acct == null) {
            if (this.orphanParentAccount == null) {
                System.err.println("Found orphan transaction, creating container account");
                this.orphanParentAccount = new BankAccount("???", -1, this.rootAccount.getCurrencyType(), null, null, this.rootAccount, 0L);
                this.rootAccount.addSubAccount(this.orphanParentAccount);
            }
            acct = this.orphanParentAccount;
        }
        return acct;
    }
    
    /**
     * Header layout: skipped id, source and destination account numbers, description, destination
     * and source status chars, amount, date, entry date, taxable date, check number, memo, rate.
     * The destination account owns the parent transaction, and split accounts come from source
     * numbers.
     */
    private ParentTxn readBankTransaction(final DataInputStream fin) throws Exception {
        // the stored transaction id is skipped
        fin.readLong();
        final int srcAcct = fin.readInt();
        final int dstAcct = fin.readInt();
        final String desc = fin.readUTF();
        final char dstat = fin.readChar();
        final char sstat = fin.readChar();
        final long amount = fin.readLong();
        final long date = fin.readLong();
        final long dateEntered = fin.readLong();
        final long taxableDate = fin.readLong();
        final String checkNum = fin.readUTF();
        final String memo = fin.readUTF();
        final double rate = fin.readDouble();
        final ParentTxn txn = new ParentTxn(date, taxableDate, dateEntered, checkNum, this.findAccount(dstAcct), desc, memo, -1L, MDV6DataReader.statusCharToByte(dstat));
        final int numSplits = fin.readInt();
        // A count of zero or less turns the header's amount, rate, source account and source
        // status into the one split; numSplits 0 with amount 500 yields a single split of 500
        // against srcAcct. With a positive count those header values are ignored.
        if (numSplits <= 0) {
            txn.addSplit(new SplitTxn(txn, amount, rate, this.findAccount(srcAcct), desc, -1L, MDV6DataReader.statusCharToByte(sstat)));
        }
        else {
            for (int i = 0; i < numSplits; ++i) {
                this.readSplit(fin, txn);
            }
        }
        return txn;
    }
    
    /**
     * Split layout: skipped id, account number, rate, description, amount, cleared char; the split
     * gets id -1 and is attached to the given parent.
     */
    private void readSplit(final DataInputStream fin, final ParentTxn txn) throws Exception {
        // the stored split id is skipped
        fin.readLong();
        final int srcAcct = fin.readInt();
        final double rate = fin.readDouble();
        final String desc = fin.readUTF();
        final long amount = fin.readLong();
        final char cleared = fin.readChar();
        txn.addSplit(new SplitTxn(txn, amount, rate, this.findAccount(srcAcct), desc, -1L, MDV6DataReader.statusCharToByte(cleared)));
    }
}

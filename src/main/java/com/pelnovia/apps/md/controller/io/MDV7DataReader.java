/*
 * Reads one binary data stream into a RootAccount tree: first the currency table, then the account
 * tree, then transactions, reminders and an online-info block, all consumed in a fixed order from
 * one DataInputStream. Any record that is misread shifts every field after it, so each reader must
 * consume exactly the fields it was written with, even for records it then discards. The root
 * account is kept in a field because the transaction, reminder and online-info readers attach
 * their results to it. Failures in those later stages are stored in the error field, which skips
 * the remaining stages, and the partly loaded root is still returned.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

public class MDV7DataReader
  implements DataReader
{
  public static final int VERSION = 7;
  /**
   * Same value as the literal tag-count limit checked in readTags.
   */
  private static final int MAX_NUM_TAGS = 10000000;
  private static final boolean DEBUG = false;
  /**
   * When true, readString reads each part's length and bytes itself so it can log read and decode
   * failures, instead of calling readUTF.
   */
  public boolean DEBUG_READ_STRING = false;
  /**
   * Set by readAccounts before any later stage runs; readTransaction, readSplit, readReminders and
   * readOnlineInfo all resolve accounts or attach data through it.
   */
  private RootAccount rootAccount = null;
  /**
   * First failure from the transaction, reminder or online-info stages; once set, each later stage
   * is skipped.
   */
  private Exception error = null;
  
  public RootAccount readAccounts(InputStream in)
    throws Exception
  {
    DataInputStream fin = null;
    // An existing DataInputStream is reused rather than wrapped again.
    if ((in instanceof DataInputStream)) {
      fin = (DataInputStream)in;
    } else {
      fin = new DataInputStream(in);
    }
    // Cleared so a failure from an earlier call does not skip stages in this one.
    error = null;
    // Currencies are read first because each account record refers to its currency by id.
    CurrencyTable currencyTable = readCurrencies(fin);
    // The first account record must be the root ('r'), or this cast throws; this and
    // readCurrencies run outside the try, so their failures propagate to the caller.
    rootAccount = ((RootAccount)readAccount(null, fin, currencyTable));
    // Balance recalculation is off while transactions load and is switched back on after the try,
    // even when a stage failed, since the catch does not rethrow.
    rootAccount.setRecalcBalances(false);
    try
    {
      // readTransactions and readReminders record failures here instead of throwing, so later
      // stages are gated on error rather than on an exception.
      if (error == null) {
        readTransactions(fin);
      }
      if (error == null) {
        readReminders(fin);
      }
      if (error == null) {
        readOnlineInfo(fin);
      }
    }
    catch (Exception e)
    {
      System.err.println("Error reading data: " + e);
      error = e;
    }
    rootAccount.setRecalcBalances(true);
    if (error != null) {}
    return rootAccount;
  }
  
  private CurrencyTable readCurrencies(DataInputStream fin)
    throws Exception
  {
    long numCurrencies = fin.readLong();
    CurrencyTable currencyTable = new CurrencyTable();
    // The first record becomes the base currency and later ones are added to the table; each
    // record is fixed fields, a price-history list, a split list, then tags.
    for (int i = 0; i < numCurrencies; i++)
    {
      int id = fin.readInt();
      String idStr = readString(fin);
      String name = readString(fin);
      double rate = fin.readDouble();
      int dec = fin.readInt();
      String prefix = readString(fin);
      String suffix = readString(fin);
      String ticker = readString(fin);
      int effectiveDate = fin.readInt();
      int type = fin.readInt();
      
      CurrencyType ct = new CurrencyType(id, idStr, name, rate, dec, prefix, suffix, ticker, effectiveDate, type, currencyTable);
      // History entries end at a date of 0; each is date, rate, volume, low, high, and entries
      // with a negative rate or date 19700101 are still read in full to keep the stream aligned
      // but are not stored.
      for (;;)
      {
        int currHistDt = fin.readInt();
        if (currHistDt == 0) {
          break;
        }
        double currHistRate = fin.readDouble();
        long volume = fin.readLong();
        double low = fin.readDouble();
        double high = fin.readDouble();
        if ((currHistRate >= 0.0D) && (currHistDt != 19700101))
        {
          CurrencyType.Snapshot snap = ct.addSnapshotInt(currHistDt, currHistRate);
          snap.setDailyVolume(volume);
          snap.setUserDailyLow(low);
          snap.setUserDailyHigh(high);
        }
      }
      // Split entries also end at a date of 0; each is date, ratio, old shares, new shares, and
      // date 19700101 entries are read and dropped.
      for (;;)
      {
        int currSplitDt = fin.readInt();
        if (currSplitDt == 0) {
          break;
        }
        double splitRatio = fin.readDouble();
        int oldShares = fin.readInt();
        int newShares = fin.readInt();
        if (currSplitDt != 19700101) {
          ct.addStockSplitInt(currSplitDt, splitRatio, oldShares, newShares);
        }
      }
      ct.setTags(readTags(fin));
      if (i == 0) {
        currencyTable.setBaseType(ct);
      } else {
        currencyTable.addCurrencyType(ct);
      }
    }
    return currencyTable;
  }
  
  private TagSet readTags(DataInputStream fin)
    throws Exception
  {
    int numTags = fin.readInt();
    // A negative or oversized count is treated as corruption and aborts the read.
    if ((numTags < 0) || (numTags > 10000000)) {
      throw new IOException("Maximum tag count (10000000) exceeded.  Possible data corruption!");
    }
    // A count of 0 yields null rather than an empty TagSet, so setTags may receive null.
    if (numTags == 0) {
      return null;
    }
    Tag[] tags = new Tag[numTags];
    for (int t = 0; t < numTags; t++)
    {
      String key = readString(fin);
      String val = readString(fin);
      tags[t] = new Tag(key, val);
    }
    return new TagSet(tags);
  }
  
  /**
   * Shortens a string for log output: anything over 100 chars becomes its first 25 chars, "...",
   * and its last 25 (53 chars), and newlines and carriage returns are shown as escapes.
   */
  private static final String shortString(String str)
  {
    if (str == null) {
      return null;
    }
    if (str.length() > 100) {
      str = str.substring(0, 25) + "..." + str.substring(str.length() - 25, str.length());
    }
    return str.replace("\n", "\\n").replace("\r", "\\r");
  }
  
  /**
   * Reads one account's fields and parameters, builds the subclass chosen by its type character,
   * then reads its children depth-first by calling itself with the new account as parent.
   */
  private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable)
    throws Exception
  {
    char accountType = fin.readChar();
    String accountName = readString(fin);
    int accountNum = fin.readInt();
    int currencyID = fin.readInt();
    long startBalance = fin.readLong();
    
    int parameterCount = fin.readInt();
    Hashtable parameters = new Hashtable();
    
    String lastKey = "";
    String lastValue = "";
    String nextKey = null;
    // Each loop pass counts toward parameterCount, including passes that only carry a continuation
    // of a long value.
    for (int i = 0; i < parameterCount; i++)
    {
      String key = nextKey == null ? readString(fin) : nextKey;
      String value = readString(fin);
      
      nextKey = null;
      // A value over 65530 chars that ends with its own key is taken to have absorbed the next
      // entry's key; the key is cut off and reused as the next key without reading it. Example:
      // key "k" with a 65535-char value ending in "k" leaves 65534 chars and the next pass reads
      // only a value for "k".
      if ((value.length() > 65530) && (value.endsWith(key)))
      {
        System.err.println("HACK: un-reading prematurely read spanned value: " + shortString(value));
        value = value.substring(0, value.length() - key.length());
        nextKey = key;
      }
      // Consecutive entries with the same key are joined, so a value spread across several entries
      // is rebuilt before it is stored.
      if (key.equals(lastKey)) {
        value = lastValue + value;
      }
      parameters.put(key, value);
      lastKey = key;
      lastValue = value;
    }
    Account account = null;
    CurrencyType currency = currencyTable.getCurrencyByID(currencyID);
    // An unrecognised type character throws, which aborts the whole read because account reading
    // is outside readAccounts' try.
    if (accountType == 'r')
    {
      account = new RootAccount(accountName, currency, currencyTable, parameters);
    }
    else if (accountType == 'b')
    {
      account = new BankAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 'e')
    {
      account = new ExpenseAccount(accountName, accountNum, currency, parameters, null, parentAccount);
    }
    else if (accountType == 'i')
    {
      account = new IncomeAccount(accountName, accountNum, currency, parameters, null, parentAccount);
    }
    else if (accountType == 'v')
    {
      account = new InvestmentAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 's')
    {
      account = new SecurityAccount(accountName, accountNum, currency, parameters, null, parentAccount);
    }
    else if (accountType == 'c')
    {
      account = new CreditCardAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 'l')
    {
      account = new LoanAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 'a')
    {
      account = new AssetAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else if (accountType == 'y')
    {
      account = new LiabilityAccount(accountName, accountNum, currency, parameters, null, parentAccount, startBalance);
    }
    else
    {
      throw new Exception("Invalid account type: " + accountType);
    }
    int subAccountCount = fin.readInt();
    for (int i = 0; i < subAccountCount; i++)
    {
      Account subAccount = readAccount(account, fin, currencyTable);
      // A child whose account number is already found from the root is still read fully, keeping
      // the stream aligned, but is not attached.
      if (account.getRootAccount().getAccountById(subAccount.getAccountNum()) == null) {
        account.addSubAccount(subAccount);
      }
    }
    return account;
  }
  
  private String readStringNoSpanning(DataInputStream fin)
    throws Exception
  {
    return fin.readUTF();
  }
  
  /**
   * Joins string parts: a part exactly 65530 chars long that ends in '-' loses the '-' and is
   * followed by another part. Example: a 65530-char part ending in '-' then a 100-char part gives
   * 65629 chars.
   */
  private String readString(DataInputStream fin)
    throws Exception
  {
    String str = null;
    for (;;)
    {
      String strPart;
      if (DEBUG_READ_STRING)
      {
        // Same wire format as readUTF, an unsigned-short byte length then the bytes, but decoded
        // with the standard UTF-8 charset; a short read is logged and rethrown.
        int strlen = fin.readUnsignedShort();
        byte[] buf = new byte[strlen];
        try
        {
          fin.readFully(buf);
        }
        catch (Exception e)
        {
          System.err.println("Error reading byte array (length=" + strlen + "): " + e);
          throw e;
        }
        try
        {
          strPart = new String(buf, "UTF8");
        }
        catch (Exception e)
        {
          System.err.println("Error decoding byte array (length=" + strlen + ") using UTF8: " + e);
          e.printStackTrace(System.err);
          // If the charset is unavailable, the bytes are decoded with the platform default
          // charset.
          strPart = new String(buf);
        }
      }
      else
      {
        strPart = fin.readUTF();
      }
      // a full-length part ending in '-' continues in the next part
      if ((strPart.length() != 65530) || (!strPart.endsWith("-"))) {
        str = str == null ? strPart : str + strPart;
        return str;
      }
      strPart = strPart.substring(0, strPart.length() - 1);
      str = str == null ? strPart : str + strPart;
    }
  }
  
  /**
   * Joins parts while each ends in '-', at any length, dropping the dash; the final part is kept
   * whole. Example: "ab-" then "cd" gives "abcd". The result is parsed as StreamTable text and
   * stored as the root's online info.
   */
  private void readOnlineInfo(DataInputStream fin)
    throws Exception
  {
    StringBuffer info = new StringBuffer("");
    String infoPart;
    do
    {
      infoPart = readString(fin);
      if (!infoPart.endsWith("-")) {
        break;
      }
      info.append(infoPart.substring(0, infoPart.length() - 1));
    } while (true);
    info.append(infoPart);
    StreamTable table = new StreamTable();
    table.readFrom(new StringReader(info.toString()));
    
    rootAccount.getOnlineInfo().setInfo(table);
  }
  
  private void readReminders(DataInputStream fin)
    throws Exception
  {
    long numReminders = 0L;
    try
    {
      // Hitting end of stream here is treated as zero reminders.
      numReminders = fin.readLong();
    }
    catch (EOFException e) {}
    // A failure stops reminder reading; reminders already added stay in the set.
    try
    {
      ReminderSet reminderSet = rootAccount.getReminderSet();
      for (long i = 0L; i < numReminders; i += 1L) {
        reminderSet.addReminder(readReminder(fin));
      }
      return;
    }
    catch (Exception e)
    {
      System.err.println("Error reading reminder data: " + e);
      error = e;
    }
  }
  
  private Reminder readReminder(DataInputStream fin)
    throws Exception
  {
    int reminderType = fin.readInt();
    long id = fin.readLong();
    String description = readString(fin);
    int initialDate = fin.readInt();
    int ackDate = fin.readInt();
    int lastDate = fin.readInt();
    
    // Each day list is prefixed by its element count.
    int[] daysOfWeek = new int[fin.readInt()];
    for (int i = 0; i < daysOfWeek.length; i++) {
      daysOfWeek[i] = fin.readInt();
    }
    int daysOfWeekModifier = fin.readInt();
    
    int[] daysOfMonth = new int[fin.readInt()];
    for (int i = 0; i < daysOfMonth.length; i++) {
      daysOfMonth[i] = fin.readInt();
    }
    int everyNDays = fin.readInt();
    boolean everyYear = fin.readBoolean();
    
    Reminder reminder = null;
    // Type 0 embeds a full transaction record and type 1 a single string; tags follow in both
    // cases.
    if (reminderType == 0) {
      reminder = new TransactionReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, readTransaction(fin));
    } else if (reminderType == 1) {
      reminder = new BasicReminder(id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, readString(fin));
    } else {
      throw new Exception("Invalid reminder type: " + reminderType);
    }
    reminder.setTags(readTags(fin));
    return reminder;
  }
  
  private void readTransactions(DataInputStream fin)
    throws Exception
  {
    long numTransactions = fin.readLong();
    TransactionSet transactionSet = rootAccount.getTransactionSet();
    for (long i = 0L; i < numTransactions; i += 1L) {
      try
      {
        // Only type 0 records have a body read here; any other type consumes just the type field.
        int txnType = fin.readInt();
        if (txnType == 0) {
          transactionSet.loadTxn(readTransaction(fin));
        }
      }
      catch (Exception e)
      {
        // The first failure ends transaction loading; transactions already loaded stay in the set.
        System.err.println("Error reading data: " + e);
        error = e;
        return;
      }
    }
  }
  
  /**
   * Maps ' ' to unreconciled and 'X' to cleared; every other character maps to reconciling.
   */
  public static final byte statusCharToByte(char status)
  {
    switch (status)
    {
    case ' ': 
      return AbstractTxn.STATUS_UNRECONCILED; case 'X': 
      return AbstractTxn.STATUS_CLEARED;
    }
    return AbstractTxn.STATUS_RECONCILING;
  }
  
  private ParentTxn readTransaction(DataInputStream fin)
    throws Exception
  {
    long id = fin.readLong();
    int acct = fin.readInt();
    String desc = readString(fin);
    char status = fin.readChar();
    int date = fin.readInt();
    long dateEntered = fin.readLong();
    int taxDate = fin.readInt();
    String checkNum = readString(fin);
    String memo = readString(fin);
    
    Account acctObj = rootAccount.getAccountById(acct);
    // An unknown account id gets a placeholder bank account named "?" in the root currency, added
    // under the root so later records with the same id find it.
    if (acctObj == null)
    {
      acctObj = new BankAccount("?", acct, rootAccount.getCurrencyType(), null, null, rootAccount, 0L);
      
      rootAccount.addSubAccount(acctObj);
    }
    ParentTxn txn = new ParentTxn(date, taxDate, dateEntered, checkNum, acctObj, desc, memo, id, statusCharToByte(status));
    
    txn.setTags(readTags(fin));
    
    // The split records come after the transaction's tags.
    int numSplits = fin.readInt();
    for (int i = 0; i < numSplits; i++) {
      readSplit(fin, txn);
    }
    return txn;
  }
  
  private void readSplit(DataInputStream fin, ParentTxn txn)
    throws Exception
  {
    long id = fin.readLong();
    int acct = fin.readInt();
    String desc = readString(fin);
    long parentAmt = fin.readLong();
    double rate = fin.readDouble();
    long splitAmt = fin.readLong();
    char cleared = fin.readChar();
    
    Account acctObj = rootAccount.getAccountById(acct);
    // A split whose account id is unknown is logged, then given the account found by a name
    // lookup, or failing that the default category for the parent transaction's account.
    if (acctObj == null)
    {
      System.err.println("Warning:  no account associated with split " + id);
      acctObj = rootAccount.getAccountByName("");
      if (acctObj == null) {
        acctObj = AccountUtil.getDefaultCategoryForAcct(txn.getAccount());
      }
    }
    SplitTxn split = new SplitTxn(txn, parentAmt, splitAmt, rate, acctObj, desc, id, statusCharToByte(cleared));
    
    split.setTags(readTags(fin));
    
    // Each split is attached to its parent only after its tags are read.
    txn.addSplit(split);
  }
}

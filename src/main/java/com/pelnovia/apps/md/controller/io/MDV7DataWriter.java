/*
 * Serializes a whole RootAccount tree into one binary stream: a header string, then, when an
 * encryption key is set, clear-text public metadata and an encrypting wrapper, then a version int
 * and sections for currencies, the account hierarchy, transactions, reminders and online info in
 * that fixed order. writeAccounts drives the private helpers, which all append to the same
 * DataOutputStream and lock each model object while reading it. Every section writes its count
 * before its records so a reader can loop, and every string goes through writeString, which splits
 * long text into several writeUTF chunks.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.StatusMonitor;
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
import com.pelnovia.apps.md.model.Tag;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

public class MDV7DataWriter extends DataWriter {
  
  /**
   * Written as the first int after the header, inside the encrypted part when encryption is on.
   */
  public static final int VERSION = 7;
  /**
   * Character count at which writeString splits a string, since DataOutputStream.writeUTF rejects
   * encodings longer than 65535 bytes.
   */
  public static final int UTF8_STRING_MAXLEN = 65530;
  
  private static final boolean DEBUG = false;
  
  /**
   * Destination stream; writeAccounts wraps it and closes the outermost wrapper when done, and a
   * DataOutputStream close also closes the stream it wraps.
   */
  private OutputStream out;
  
  public  MDV7DataWriter(OutputStream out) { this.out = out; }
  
  // Writes everything!
  @Override
  public  void        writeAccounts(RootAccount rootAccount, StatusMonitor statusMon) throws Exception {
    // Holding the root lock for the whole write keeps other code that synchronizes on the root
    // from changing the tree mid-stream.
    synchronized(rootAccount) {
      DataOutputStream fout = new DataOutputStream(out);
      // The header and metadata are written before any wrapping, so they stay readable without the
      // key and tell a reader whether to decrypt.
      byte [] encryptionKey = rootAccount.getEncryptionKey();
      if(null == encryptionKey) {
        writeString(fout, "PelnoVia DaTaStReAm");
      } else {
        writeString(fout, "PelnoVia EnCrYpTeD DaTaStReAm");
        writeString(fout, rootAccount.getPublicMetaData().writeToString());
        String cryptoLevel = rootAccount.getEncryptionLevel();
        // When a key is set the level must be non-null; any level other than "3des" or "aes128"
        // falls through to the default encryption stream.
        if(cryptoLevel.equals("3des")) {
          fout = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encryptionKey, fout));
        } else if(cryptoLevel.equals("aes128")) {
          fout = new DataOutputStream(KeyUtil.getAES128EncryptionStream(encryptionKey, fout));
        } else {
          fout = new DataOutputStream(KeyUtil.getEncryptionStream(encryptionKey, fout));
        }
      }  
      // From here on every byte goes through fout, so the version and all sections are encrypted
      // when a key is present.
      fout.writeInt(VERSION);
      writeCurrencies(rootAccount, fout);
      writeAccount(rootAccount, fout);
      writeTransactions(rootAccount, fout);
      writeReminders(rootAccount, fout);
      writeOnlineInfo(rootAccount, fout);
      // Closing flushes any output still buffered in the encrypting wrapper.
      fout.close();
    }
  }
  
  private void writeCurrencies(final RootAccount rootAccount, final DataOutputStream fout) throws Exception {
    final CurrencyTable currencyTable = rootAccount.getCurrencyTable();
    final long numCurrencies = currencyTable.getCurrencyCount();
    long i = 0L;
    // The count comes from the table, not from the loop, so the loop below may fall short of it.
    fout.writeLong(numCurrencies);
    CurrencyType baseType = currencyTable.getBaseType();
      writeCurrency(baseType, fout);
      i++;
      // The base currency is written first and skipped here by ID, but i still counts every
      // enumerated entry.
      for(Enumeration currs = currencyTable.getAllValues(); currs.hasMoreElements();) {
        CurrencyType ct = (CurrencyType)currs.nextElement();
        if(ct.getID() != baseType.getID()) {
          writeCurrency(ct, fout);
        }
        i++;
      }
    // pad with placeholder currencies up to the count written above
    while(i++ < numCurrencies) {
      writeCurrency(new CurrencyType(-1, "???", "???", 1.0d, 0, "", "", "", 0, 0, currencyTable), fout);
    }
  }
  
  private void writeCurrency(CurrencyType ct, DataOutputStream fout) throws Exception {
    synchronized(ct) {
      fout.writeInt(ct.getID());
      writeString(fout, ct.getIDString());
      writeString(fout, ct.getName());
      fout.writeDouble(ct.getRawRate());
      fout.writeInt(ct.getDecimalPlaces());
      writeString(fout, ct.getPrefix());
      writeString(fout, ct.getSuffix());
      writeString(fout, ct.getTickerSymbol());
      fout.writeInt(ct.getEffectiveDateInt());
      fout.writeInt(ct.getCurrencyType());
      int histIdx = 0;
      CurrencyType.Snapshot snap;
      // Snapshots are read until getSnapshot returns null; dated-zero entries are dropped because
      // a zero date is the list terminator written below.
      while((snap = ct.getSnapshot(histIdx++))!=null) {
        int dt = snap.getDateInt();
        if (dt!=0) {
          fout.writeInt (dt);
          fout.writeDouble(snap.getUserRate());
          fout.writeLong(snap.getDailyVolume());
          fout.writeDouble(snap.getUserDailyLow());
          fout.writeDouble(snap.getUserDailyHigh());
        }
      }
      // Terminates the snapshot list; the split list below uses the same zero-date terminator.
      fout.writeInt(0);
      int splitIdx = 0;
      CurrencyType.StockSplit split;
      while((split=ct.getStockSplit(splitIdx++))!=null) {
        int dt = split.getDateInt();
        if (dt!=0) {
          fout.writeInt (dt);
          fout.writeDouble(split.getSplitRatio());
          fout.writeInt(split.getOldShares());
          fout.writeInt(split.getNewShares());
        }
      }
      fout.writeInt(0);
      writeTags(ct.getTags(), fout);
    }
  }
  
  private void writeTags(TagSet tags, DataOutputStream fout) throws Exception {
    // A null tag set is written as count 0 with no entries.
    int tagCount = tags==null?0:tags.getTagCount();
    fout.writeInt(tagCount);
    for(int i=0;i<tagCount;i++) {
      Tag tag = tags.getTagAt(i);
      writeString(fout, tag.getKey());
      writeString(fout, tag.getValue());
    }
  }
  
  private void writeAccount(Account account, DataOutputStream fout) throws Exception {
    synchronized(account) {
      // Exact class comparison, so a subclass of any listed type is written as '?'.
      if(account.getClass() == RootAccount.class) {
        fout.writeChar('r');
      } else if(account.getClass() == ExpenseAccount.class) {
        fout.writeChar('e');
      } else if(account.getClass() == IncomeAccount.class) {
        fout.writeChar('i');
      } else if(account.getClass() == CreditCardAccount.class) {
        fout.writeChar('c');
      } else if(account.getClass() == BankAccount.class) {
        fout.writeChar('b');
      } else if(account.getClass() == InvestmentAccount.class) {
        fout.writeChar('v');
      } else if(account.getClass() == SecurityAccount.class) {
        fout.writeChar('s');
      } else if(account.getClass() == LoanAccount.class) {
        fout.writeChar('l');
      } else if(account.getClass() == AssetAccount.class) {
        fout.writeChar('a');
      } else if(account.getClass() == LiabilityAccount.class) {
        fout.writeChar('y');
      } else {
        System.err.println("Got unidentified account: "+account+" acct type="+account.getAccountType());
        fout.writeChar('?');
      }
      writeString(fout, account.getAccountName());
      fout.writeInt(account.getAccountNum());
      // Currency is stored by ID only; a reader resolves it against the currency section written
      // earlier.
      fout.writeInt(account.getCurrencyType().getID());
      fout.writeLong(account.getStartBalance());
  
      // we want to write the out parameter key count first so we gather
      // the parameter keys and values first before writing the count
      int actualParameterCount = 0;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream tmpOut = new DataOutputStream(bout);
      for(Enumeration keys = account.getParameterKeys(); keys.hasMoreElements();) {
        String key = String.valueOf(keys.nextElement());
        // String.valueOf turns a null parameter value into the text "null".
        String val = String.valueOf(account.getParameter(key));
        writeString(tmpOut, key);
        writeString(tmpOut, val);
        actualParameterCount++;
      }
      fout.writeInt(actualParameterCount);
      fout.write(bout.toByteArray());
  
  
      // Pre-order recursion: each account is followed by its child count and then each child's
      // full subtree.
      int subAccountCount = account.getSubAccountCount();
      fout.writeInt(subAccountCount);
      for(int i = 0; i < subAccountCount; i++)
        writeAccount(account.getSubAccount(i), fout);
    }
  }
  
  private void writeOnlineInfo(RootAccount rootAccount, DataOutputStream fout) throws Exception {
    // The online info table is turned into text and written as a single string, split by
    // writeString if long.
    StreamTable table = rootAccount.getOnlineInfo().getInfo();
    StringWriter writer = new StringWriter();
    table.writeTo(writer);
    writeString(fout, writer.toString());
  }
  
  private void writeString(DataOutputStream fout,
                           String           str) throws Exception
  {
    // Null and empty strings come out identical in the stream.
    if(str == null) str = "";
  
    int i = 0;
    int strlen = str.length();
    // Example: a 131000-char string writes chars 0 to 65528 plus "-", sets i to 65529, then writes
    // the remaining 65471 chars as the last chunk.
    while(strlen - i > UTF8_STRING_MAXLEN) {
      fout.writeUTF(str.substring(i, (i+UTF8_STRING_MAXLEN)-1)+"-");
      i += UTF8_STRING_MAXLEN -1;
    }
    // With no split the original string is written unchanged.
    fout.writeUTF((0 == i) ? str : str.substring(i));
  }
  
  private void writeReminders(RootAccount rootAccount, DataOutputStream fout) throws Exception {
    if(DEBUG) System.err.println("writing reminders");
    ReminderSet reminderSet = rootAccount.getReminderSet();
    // The count comes from getReminderCount, while the records come from the enumeration; no
    // padding evens them out here.
    long reminderCount = reminderSet.getReminderCount();
    fout.writeLong(reminderCount);
    for(Enumeration reminders = reminderSet.getAllReminders(); reminders.hasMoreElements();) {
      writeReminder((Reminder)reminders.nextElement(), fout);
    }
    if(DEBUG) System.err.println("write reminders complete");
  }
  
  private void writeReminder(Reminder reminder, DataOutputStream fout) throws Exception {
    synchronized(reminder) {
      int reminderType = reminder.getReminderType();
      fout.writeInt(reminderType);
      long id = reminder.getId();
      fout.writeLong(id);
      writeString(fout, reminder.getDescription());
      fout.writeInt(reminder.getInitialDateInt());
      
      fout.writeInt(reminder.getDateAcknowledgedInt());
      fout.writeInt(reminder.getLastDateInt());
  
      // Null repeat arrays are written as length 0.
      int[] tmp = reminder.getRepeatWeeklyDays();
      if(tmp == null)
        tmp = new int[0];
      fout.writeInt(tmp.length);
      for(int i = 0; i < tmp.length; i++)
        fout.writeInt(tmp[i]);
      fout.writeInt(reminder.getRepeatWeeklyModifier());
      tmp = reminder.getRepeatMonthly();
      if(tmp == null)
        tmp = new int[0];
      fout.writeInt(tmp.length);
      for(int i = 0; i < tmp.length; i++)
        fout.writeInt(tmp[i]);
      fout.writeInt(reminder.getRepeatDaily());
      boolean repeatYearly = reminder.getRepeatYearly();
      fout.writeBoolean(repeatYearly);
      if(DEBUG) System.err.println("writing transaction reminder "+id);
      // Type 0 writes the full parent transaction inline without the 0/1 marker writeTransaction
      // uses; type 1 writes only the memo; any other type throws and stops the write partway
      // through.
      if(reminderType == 0) {
        TransactionReminder txnRem = (TransactionReminder)reminder;
        writeParentTxn(txnRem.getTransaction(), fout);
      } else if(reminderType == 1) {
        BasicReminder basicReminder = (BasicReminder)reminder;
        writeString(fout, basicReminder.getMemo());
      }else{
        throw new Exception("Invalid reminder type: " + reminderType);
      }
      // Tags follow the type-specific body for every reminder.
      writeTags(reminder.getTags(), fout);
    }
  }
  
  private void writeTransactions(RootAccount rootAccount, DataOutputStream fout) throws Exception {
    TransactionSet transactionSet = rootAccount.getTransactionSet();
    // The count comes from countTxnsToWrite, and the loop skips every transaction the filter
    // rejects when a filter is set.
    fout.writeLong(countTxnsToWrite(transactionSet));
    int i = 0;
    AbstractTxn txn = null;
    for(Enumeration txns = transactionSet.getAllTransactions(); txns.hasMoreElements();) {
      txn = (AbstractTxn)txns.nextElement();
  
      if(filter != null && !filter.containsTxn(txn)) {
        continue;
      }
    writeTransaction(txn, fout);
    }
  }
  
  private void writeTransaction(AbstractTxn txn,
                                DataOutputStream fout) throws Exception {
    // A parent is written as marker 0 plus its body; anything else gets only marker 1, since
    // splits are written inside their parent.
    if(txn instanceof ParentTxn) {
      fout.writeInt(0);
      writeParentTxn((ParentTxn)txn, fout);
    }else{
      fout.writeInt(1);
    }
  }
  
  /**
   * Cleared maps to 'X', unreconciled to a space, and every other status to 'x'.
   */
  public static final char statusByteToChar(byte status)
  {
    switch(status) {
    case AbstractTxn.STATUS_CLEARED :
      return 'X';
    case AbstractTxn.STATUS_UNRECONCILED :
      return ' ';
    }
    return 'x';
  }
  
  private void writeParentTxn(ParentTxn txn, DataOutputStream fout) throws Exception {
    synchronized(txn) {
      fout.writeLong(txn.getTxnId());
      // Account is stored by number, resolved by a reader against the account tree written
      // earlier.
      fout.writeInt(txn.getAccount().getAccountNum());
      writeString(fout, txn.getDescription());
      fout.writeChar(statusByteToChar(txn.getStatus()));
      fout.writeInt(txn.getDateInt());
      fout.writeLong(txn.getDateEntered());
      fout.writeInt(txn.getTaxDateInt());
  
      writeString(fout, txn.getCheckNumber());
      writeString(fout, txn.getMemo());
      writeTags(txn.getTags(), fout);
      // Splits are nested right after their parent, each one locked separately inside the parent's
      // lock.
      int splitCount = txn.getSplitCount();
      fout.writeInt(splitCount);
      for(int i = 0; i < splitCount; i++)
        writeSplit(txn.getSplit(i), fout);
    }
  }
  
  private void writeSplit(SplitTxn txn, DataOutputStream fout) throws Exception {
    synchronized(txn) {
      fout.writeLong(txn.getTxnId());
      fout.writeInt(txn.getAccount().getAccountNum());
      writeString(fout, txn.getDescription());
      // Sign is flipped on write: a parent amount of 2500 is stored as -2500.
      fout.writeLong(-txn.getParentAmount());
      fout.writeDouble(txn.getRate());
      fout.writeLong(txn.getValue());
      fout.writeChar(statusByteToChar(txn.getStatus()));
      // Tags close each split record, matching the order used for parents and currencies.
      writeTags(txn.getTags(), fout);
    }
  }
}

/*
 * Serialises a whole RootAccount model as a version 6 binary stream through DataOutputStream.
 * writeAccounts writes a header string. When the root has an encryption key, it also writes public
 * metadata and switches to an encrypting stream. It then writes the version int and five sections
 * in fixed order: currencies, the account tree, transactions, reminders and online info. Each
 * section writes a count or a terminator around its records, and tag sets, parent transactions and
 * splits share helper methods. Model objects are locked while they are written, beginning with the
 * root, so nested locks are always taken root first.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Tag;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

public class MDV6DataWriter extends DataWriter {
  public static final int VERSION = 6;
  /**
   * Destination given to the constructor; writeAccounts wraps it and closes it at the end, so one
   * instance writes one dataset.
   */
  private OutputStream out;

  /**
   * This format reports no progress, so the monitor is not used.
   */
  public void writeAccounts(RootAccount root, com.pelnovia.apps.md.controller.StatusMonitor monitor) throws Exception {
    writeAccounts(root);
  }

  public void writeAccounts(RootAccount root) throws Exception {
    // Code that also synchronizes on the root cannot change it while the dataset is being written.
    synchronized(root) {
      DataOutputStream stream = new DataOutputStream(this.out);
      byte[] encryptionKey;
      if((encryptionKey = root.getEncryptionKey()) == null) {
        stream.writeUTF("PelnoVia DaTaStReAm");
      } else {
        // the public metadata stays readable, everything after it is encrypted
        stream.writeUTF("PelnoVia EnCrYpTeD DaTaStReAm");
        stream.writeUTF(root.getPublicMetaData().writeToString());
        stream = new DataOutputStream(KeyUtil.getEncryptionStream(encryptionKey, stream));
      }

      // Written as a literal equal to VERSION; with a key set, it is the first value inside the
      // encrypted part.
      stream.writeInt(6);
      this.writeCurrencies(root, stream);
      this.writeAccount(root, stream);
      this.writeTransactions(root, stream);
      this.writeReminders(root, stream);
      this.writeOnlineInfo(root, stream);
      // Closing the outermost DataOutputStream also closes the streams beneath it, including
      // this.out; if any section throws, this close is skipped.
      stream.close();
    }
  }

  private void writeCurrencies(RootAccount root, DataOutputStream stream) throws Exception {
    CurrencyTable table = root.getCurrencyTable();
    synchronized(table) {
      long currencyCount = table.getCurrencyCount();
      // The reader is told this many currency records follow, so the records written below are
      // brought up to it.
      stream.writeLong(currencyCount);

      long written = 0L;
      CurrencyType baseType;
      Enumeration values = table.getAllValues();
      // The base currency is always the first record and counts toward the total before the loop
      // starts.
      baseType = table.getBaseType();
      this.writeCurrency(baseType, stream);
      ++written;

      while(values.hasMoreElements()) {
        CurrencyType type = (CurrencyType) values.nextElement();
        // Comparing IDs keeps the base from being written twice; the counter still advances for
        // it, so it counts every enumerated value plus the base written before the loop.
        if(type.getID() != baseType.getID()) {
          this.writeCurrency(type, stream);
        }

        ++written;
      }

      // pad with placeholder currencies up to the announced count
      while(written++ < currencyCount) {
        this.writeCurrency(new CurrencyType(-1, "???", "???", 1.0D, 0, "", "", "", 0L, 0, table), stream);
      }

    }
  }

  private void writeCurrency(CurrencyType type, DataOutputStream stream) throws Exception {
    synchronized(type) {
      stream.writeInt(type.getID());
      stream.writeUTF(type.getIDString());
      stream.writeUTF(type.getName());
      stream.writeDouble(type.getRawRate());
      stream.writeInt(type.getDecimalPlaces());
      stream.writeUTF(type.getPrefix());
      stream.writeUTF(type.getSuffix());
      stream.writeUTF(type.getTickerSymbol());
      stream.writeLong(type.getEffectiveDate());
      stream.writeInt(type.getCurrencyType());

      int snapshotIndex = 0;
      int splitIndex = 0;

      CurrencyType.Snapshot snapshot;
      // getSnapshot returns null past the last index, which ends the loop.
      while((snapshot = type.getSnapshot(snapshotIndex++)) != null) {
        // Zero-dated snapshots are skipped because a zero date is the list terminator, and writing
        // one would end the list early for the reader; stock splits below follow the same rule.
        if(snapshot.getDate() != 0L) {
          stream.writeLong(snapshot.getDate());
          stream.writeDouble(snapshot.getUserRate());
          stream.writeLong(snapshot.getDailyVolume());
          stream.writeDouble(snapshot.getUserDailyLow());
          stream.writeDouble(snapshot.getUserDailyHigh());
        }
      }

      // a zero date ends the snapshot list
      stream.writeLong(0L);

      CurrencyType.StockSplit split;
      while((split = type.getStockSplit(splitIndex++)) != null) {
        if(split.getDate() != 0L) {
          stream.writeLong(split.getDate());
          stream.writeDouble(split.getSplitRatio());
          stream.writeInt(split.getOldShares());
          stream.writeInt(split.getNewShares());
        }
      }

      // a zero date ends the stock split list
      stream.writeLong(0L);
      this.writeTags(type.getTags(), stream);
    }
  }

  private void writeTags(TagSet tags, DataOutputStream stream) throws Exception {
    // A null tag set is written as count zero with no pairs after it.
    int tagCount = tags == null ? 0 : tags.getTagCount();
    stream.writeInt(tagCount);

    for(int i = 0; i < tagCount; ++i) {
      Tag tag = tags.getTagAt(i);
      stream.writeUTF(tag.getKey());
      stream.writeUTF(tag.getValue());
    }

  }

  private void writeAccount(Account account, DataOutputStream stream) throws Exception {
    synchronized(account) {
      // one-character code for the exact account class
      if(account.getClass() == (rootAccountClass != null ? rootAccountClass : (rootAccountClass = loadClass("com.pelnovia.apps.md.model.RootAccount")))) {
        stream.writeChar(114);
      } else if(account.getClass() == (expenseAccountClass != null ? expenseAccountClass : (expenseAccountClass = loadClass("com.pelnovia.apps.md.model.ExpenseAccount")))) {
        stream.writeChar(101);
      } else if(account.getClass() == (incomeAccountClass != null ? incomeAccountClass : (incomeAccountClass = loadClass("com.pelnovia.apps.md.model.IncomeAccount")))) {
        stream.writeChar(105);
      } else if(account.getClass() == (creditCardAccountClass != null ? creditCardAccountClass : (creditCardAccountClass = loadClass("com.pelnovia.apps.md.model.CreditCardAccount")))) {
        stream.writeChar(99);
      } else if(account.getClass() == (bankAccountClass != null ? bankAccountClass : (bankAccountClass = loadClass("com.pelnovia.apps.md.model.BankAccount")))) {
        stream.writeChar(98);
      } else if(account.getClass() == (investmentAccountClass != null ? investmentAccountClass : (investmentAccountClass = loadClass("com.pelnovia.apps.md.model.InvestmentAccount")))) {
        stream.writeChar(118);
      } else if(account.getClass() == (securityAccountClass != null ? securityAccountClass : (securityAccountClass = loadClass("com.pelnovia.apps.md.model.SecurityAccount")))) {
        stream.writeChar(115);
      } else if(account.getClass() == (loanAccountClass != null ? loanAccountClass : (loanAccountClass = loadClass("com.pelnovia.apps.md.model.LoanAccount")))) {
        stream.writeChar(108);
      } else if(account.getClass() == (assetAccountClass != null ? assetAccountClass : (assetAccountClass = loadClass("com.pelnovia.apps.md.model.AssetAccount")))) {
        stream.writeChar(97);
      } else if(account.getClass() == (liabilityAccountClass != null ? liabilityAccountClass : (liabilityAccountClass = loadClass("com.pelnovia.apps.md.model.LiabilityAccount")))) {
        stream.writeChar(121);
      } else {
        // Unrecognised classes are reported on stderr and still get the fallback code, so the
        // record layout stays intact.
        System.err.println((new StringBuffer("Got unidentified account: ")).append(account).append(" acct type=").append(account.getAccountType()).toString());
        stream.writeChar(63);
      }

      stream.writeUTF(account.getAccountName());
      stream.writeInt(account.getAccountNum());
      // The currency is stored by ID, the same ID written in the currency section.
      stream.writeInt(account.getCurrencyType().getID());
      stream.writeLong(account.getStartBalance());
      int parameterCount;
      // The count is fixed before the keys are enumerated; the padding loop below tops up the
      // pairs written if the enumeration yields fewer.
      stream.writeInt(parameterCount = account.getParameterCount());

      int written = 0;

      String key;
      for(Enumeration keys = account.getParameterKeys(); keys.hasMoreElements(); ++written) {
        key = (String)keys.nextElement();
        stream.writeUTF(key);
        stream.writeUTF(account.getParameter(key));
      }

      // pad with empty pairs up to the announced count
      while(written < parameterCount) {
        stream.writeUTF("");
        stream.writeUTF("");
        ++written;
      }

      int subAccountCount;
      // Sub-accounts are written recursively right after their parent's count, giving a
      // depth-first pre-order; the root's record therefore contains the whole tree.
      stream.writeInt(subAccountCount = account.getSubAccountCount());

      for(int i = 0; i < subAccountCount; ++i) {
        this.writeAccount(account.getSubAccount(i), stream);
      }

    }
  }

  private void writeOnlineInfo(RootAccount root, DataOutputStream stream) throws Exception {
    // The online info table is rendered to text, then stored as one UTF string; writeUTF throws
    // UTFDataFormatException if the encoded form exceeds 65535 bytes.
    StreamTable info = root.getOnlineInfo().getInfo();
    StringWriter writer = new StringWriter();
    info.writeTo(writer);
    stream.writeUTF(writer.toString());
  }

  private void writeReminders(RootAccount root, DataOutputStream stream) throws Exception {
    ReminderSet reminderSet;
    synchronized(reminderSet = root.getReminderSet()) {
      // Unlike the transaction section, reminders are not filtered: every reminder from the set is
      // written after its count.
      stream.writeLong(reminderSet.getReminderCount());

      Enumeration reminders = reminderSet.getAllReminders();
      while(reminders.hasMoreElements()) {
        this.writeReminder((Reminder)reminders.nextElement(), stream);
      }

    }
  }

  private void writeReminder(Reminder reminder, DataOutputStream stream) throws Exception {
    synchronized(reminder) {
      int reminderType;
      // The type is written first and reused by the switch that selects the type-specific payload.
      stream.writeInt(reminderType = reminder.getReminderType());
      stream.writeLong(reminder.getId());
      stream.writeUTF(reminder.getDescription());
      stream.writeLong(reminder.getInitialDate());
      stream.writeLong(reminder.getDateAcknowledged());
      stream.writeLong(reminder.getLastDate());
      int[] weeklyDays = reminder.getRepeatWeeklyDays();
      if(weeklyDays == null) {
        // Null repeat arrays are written as length zero so the reader always finds a length.
        weeklyDays = new int[0];
      }

      stream.writeInt(weeklyDays.length);

      for(int i = 0; i < weeklyDays.length; ++i) {
        stream.writeInt(weeklyDays[i]);
      }

      stream.writeInt(reminder.getRepeatWeeklyModifier());
      int[] monthly;
      if((monthly = reminder.getRepeatMonthly()) == null) {
        monthly = new int[0];
      }

      stream.writeInt(monthly.length);

      int i;
      for(i = 0; i < monthly.length; ++i) {
        stream.writeInt(monthly[i]);
      }

      stream.writeInt(reminder.getRepeatDaily());
      stream.writeBoolean(reminder.getRepeatYearly());
      // Type 0 embeds the reminder's parent transaction without the kind int used in the
      // transaction section; type 1 writes its memo; any other type throws, abandoning the whole
      // write before the stream is closed.
      switch(reminderType) {
      case 0:
        this.writeParentTxn(((TransactionReminder)reminder).getTransaction(), stream);
        break;
      case 1:
        stream.writeUTF(((BasicReminder)reminder).getMemo());
        break;
      default:
        throw new Exception((new StringBuffer("Invalid reminder type: ")).append(reminderType).toString());
      }

      this.writeTags(reminder.getTags(), stream);
    }
  }

  private void writeTransactions(RootAccount root, DataOutputStream stream) throws Exception {
    TransactionSet transactionSet;
    synchronized(transactionSet = root.getTransactionSet()) {
      // Announce only the transactions that pass the filter, so the count matches the records.
      stream.writeLong(countTxnsToWrite(transactionSet));

      Enumeration txns = transactionSet.getAllTransactions();
      while(txns.hasMoreElements()) {
        AbstractTxn txn = (AbstractTxn)txns.nextElement();
        // With a null filter every transaction is written; otherwise only those filter.containsTxn
        // accepts, the same set the count above covers.
        if(filter == null || filter.containsTxn(txn)) {
          this.writeTransaction(txn, stream);
        }
      }
    }
  }

  private void writeTransaction(AbstractTxn txn, DataOutputStream stream) throws Exception {
    // Each record starts with a kind int: 0 followed by a full parent record, or 1 with nothing
    // after it for any other AbstractTxn.
    if(txn instanceof ParentTxn) {
      stream.writeInt(0);
      this.writeParentTxn((ParentTxn)txn, stream);
    } else {
      stream.writeInt(1);
    }

  }

  /**
   * Cleared maps to 'X', unreconciled to a space, and every other status byte to 'x'.
   */
  public static final char statusByteToChar(byte status) {
    switch(status) {
    case AbstractTxn.STATUS_CLEARED:
      return 'X';
    case AbstractTxn.STATUS_UNRECONCILED:
      return ' ';
    default:
      return 'x';
    }
  }

  private void writeParentTxn(ParentTxn txn, DataOutputStream stream) throws Exception {
    synchronized(txn) {
      stream.writeLong(txn.getTxnId());
      // The account is referenced by its number, which matches the number written in the account
      // tree.
      stream.writeInt(txn.getAccount().getAccountNum());
      stream.writeUTF(txn.getDescription());
      stream.writeChar(statusByteToChar(txn.getStatus()));
      stream.writeLong(txn.getDate());
      stream.writeLong(txn.getDateEntered());
      stream.writeLong(txn.getTaxDate());
      stream.writeUTF(txn.getCheckNumber());
      stream.writeUTF(txn.getMemo());
      this.writeTags(txn.getTags(), stream);
      
      int splitCount;
      // The split count precedes the splits, written in index order; each split carries its own
      // account number.
      stream.writeInt(splitCount = txn.getSplitCount());

      for(int i = 0; i < splitCount; ++i) {
        this.writeSplit(txn.getSplit(i), stream);
      }

    }
  }

  private void writeSplit(SplitTxn split, DataOutputStream stream) throws Exception {
    synchronized(split) {
      stream.writeLong(split.getTxnId());
      stream.writeInt(split.getAccount().getAccountNum());
      stream.writeDouble(split.getRate());
      stream.writeUTF(split.getDescription());
      stream.writeLong(split.getAmount());
      // A constant zero long after the amount keeps the split record's layout fixed.
      stream.writeLong(0L);
      stream.writeChar(statusByteToChar(split.getStatus()));
      this.writeTags(split.getTags(), stream);
    }
  }

  /**
   * This field and the nine below are caches for the comparisons in writeAccount, filled the first
   * time each is needed.
   */
  private static Class rootAccountClass;

  private static Class expenseAccountClass;

  private static Class incomeAccountClass;

  private static Class creditCardAccountClass;

  private static Class bankAccountClass;

  private static Class investmentAccountClass;

  private static Class securityAccountClass;

  private static Class loanAccountClass;

  private static Class assetAccountClass;

  private static Class liabilityAccountClass;

  /**
   * Wraps Class.forName and rethrows ClassNotFoundException as NoClassDefFoundError with the same
   * message, so callers need no checked handler.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Only stores the stream; nothing is written until writeAccounts is called.
   */
  public MDV6DataWriter(OutputStream out) {
      this.out = out;
  }
}

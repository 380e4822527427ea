/*
 * Serializes a whole RootAccount as a sequence of labeled key-value records: a stream header, the
 * currencies with their rate snapshots and stock splits, the account tree, the parent transactions
 * with their splits embedded, the reminders and finally the online info. When the root has an
 * encryption key, a clear record holding the public metadata is written first, and the remaining
 * output goes through an encrypting stream that begins with a "testline" record; the encrypted
 * reader shown alongside rejects the pass phrase if its first decrypted line lacks that prefix.
 * Most records are built in one shared kvset that is cleared and refilled under its own lock,
 * while splitKVs and atosBuf are reused the same way. Progress is reported to the StatusMonitor at
 * fixed fractions, with the transaction loop advancing it from 0.11 to 0.91.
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

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;

/** Write out the data according to version 8 file specs */
public class MDV8DataWriter extends DataWriter {
  
  public static final int VERSION = 8;
  
  public static final int UTF8_STRING_MAXLEN = 65530;

  private static final boolean DEBUG = false;
  
  /**
   * Byte forms of the two stream ids; MDV8EncryptedDataReader.fileStartsWith compares a file's
   * leading bytes against ENC_KVSTREAM_ID_SIG to recognize an encrypted file.
   */
  static byte[] KVSTREAM_ID_SIG, ENC_KVSTREAM_ID_SIG;
  
  static final String KVSTREAM_ID = "mdkv1/clear";
  static final String ENC_KVSTREAM_ID = "mdkv1/enc";
  
  static {
    // getBytes("UTF8") declares a checked encoding exception, so the fallback uses the platform
    // default charset; both ids are plain ASCII text.
    try {
      KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes("UTF8");
    } catch (Exception e) {
      KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes();
    }
    try {
      ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes("UTF8");
    } catch (Exception e) {
      ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes();
    }
  }

  /**
   * Replaced by the encrypting stream inside writeAccounts, so an instance is meant for a single
   * write.
   */
  private OutputStream _out;
  /**
   * Created per writeAccounts call and closed at its end; closing the BufferedWriter also closes
   * the wrapped stream.
   */
  private Writer       writer;
  /**
   * Scratch record reused for every top-level record; each user clears it and sets a label before
   * adding keys.
   */
  private KVSet        kvset = new KVSet();
  
  
  public MDV8DataWriter(OutputStream out) {
    _out     = out;
  }
  
  
  
  @Override
  public void writeAccounts(RootAccount rootAccount, StatusMonitor statusMon) throws Exception {
    // Holds the root account's monitor for the whole write, so any other code synchronizing on the
    // same root waits until the file is complete.
    synchronized (rootAccount) {
      byte[] encryptionKey = rootAccount.getEncryptionKey();
      if (encryptionKey != null) {
        // write the unencrypted header holding the public metadata
        KVSet encInfo = new KVSet(ENC_KVSTREAM_ID);
        encInfo.add("info" , rootAccount.getPublicMetaData().writeToString());
        // Only flushed, never closed, because closing it would close _out before the encrypted
        // body is written.
        Writer outW = new OutputStreamWriter(_out, "UTF8");
        encInfo.writeSet(outW);
        outW.flush();
        // "3des" and "aes128" pick specific cipher streams and any other value falls back to the
        // default one; the level must not be null, since equals is called on it.
        String cryptoLevel = rootAccount.getEncryptionLevel();
        if (cryptoLevel.equals("3des")) {
          _out = KeyUtil.getHarderEncryptionStream(encryptionKey, new DataOutputStream(_out));
        } else if (cryptoLevel.equals("aes128")) {
          _out = KeyUtil.getAES128EncryptionStream(encryptionKey, new DataOutputStream(_out));
        } else {
          _out = KeyUtil.getEncryptionStream(encryptionKey, new DataOutputStream(_out));
        }
        // The encrypted path uses a 256 KB buffer, while the clear path below uses 1 MB.
        writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"), 262144);
        // Must be the first record inside the encrypted stream, because the reader decrypts one
        // line and accepts the pass phrase only if it starts with "testline".
        KVSet testLine = new KVSet("testline");
        testLine.writeSet(writer);
      } else {
        // non-encrypted data
        writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"), 1048576);
      }
      // The finally block closes the writer, flushing buffered records, and sets progress to 1.0
      // even when a write step throws.
      try {
        statusMon.setPercentComplete(0.01f);
	    // The same clear-stream header is written in both modes; when encrypted it sits inside the
	    // ciphertext after the test line.
	    KVSet header = new KVSet(KVSTREAM_ID);
        header.add("v", "2009"); // version
        header.writeSet(writer);
        statusMon.setPercentComplete(0.02f);
        writeCurrencies(rootAccount, writer);
        statusMon.setPercentComplete(0.05f);
	    writeAccount(rootAccount, writer);
	    statusMon.setPercentComplete(0.11f);
	    // Reports its own progress from 0.11 up to 0.91, so no explicit update precedes the
	    // reminders.
	    writeTransactions(rootAccount, writer, statusMon);
	    writeReminders(rootAccount, writer);
        statusMon.setPercentComplete(0.97f);
	    writeOnlineInfo(rootAccount, writer);
        statusMon.setPercentComplete(0.99f);
      }
      finally {
        writer.close();
        statusMon.setPercentComplete(1.0f);
      }
    }
  }
  


  /**
   * The base currency is written first and then skipped by ID in the full enumeration, so it
   * appears exactly once and always leads the currency records.
   */
  private void writeCurrencies(RootAccount rootAccount, Writer writer) throws Exception {
    CurrencyTable currencyTable = rootAccount.getCurrencyTable();
    CurrencyType baseType = currencyTable.getBaseType();
    writeCurrency(baseType, writer);
    Enumeration currs = currencyTable.getAllValues();
    while (currs.hasMoreElements()) {
      CurrencyType ct = (CurrencyType) currs.nextElement();
      if (ct.getID()==baseType.getID()) {
        continue; // skip the base type
      }
      writeCurrency(ct, writer);
    }
  }
  
  
  
  /**
   * Writes one "curr" record followed by one "csnap" per dated snapshot and one "csplit" per dated
   * stock split, each carrying the currency ID under "curr".
   */
  private void writeCurrency(CurrencyType ct, Writer w) throws Exception {
    synchronized(ct) {
      synchronized(kvset) {
        kvset.clear();
        kvset.setLabel("curr");
        kvset.add("id",   ct.getID());
        kvset.add("ids",  ct.getIDString());
        kvset.add("nm",   ct.getName());
        kvset.add("rrt",  ct.getRawRate());
        kvset.add("dec",  ct.getDecimalPlaces());
        kvset.add("pref", ct.getPrefix());
        kvset.add("suff", ct.getSuffix());
        kvset.add("tick", ct.getTickerSymbol());
        kvset.add("dt",   ct.getEffectiveDateInt());
        kvset.add("type", ct.getCurrencyType());
        addTags(ct.getTags(), kvset);
        kvset.writeSet(w);
        int histIdx = 0;
        while (true) {
          // The index is post-incremented inside the call, so the continue for undated snapshots
          // still advances; iteration stops at the first null.
          CurrencyType.Snapshot snap = ct.getSnapshot(histIdx++);
          if (snap==null) {
            break;
          }
          int dt = snap.getDateInt();
          if (dt==0) {
            continue; // skip snapshots without a date
          }
          // Safe to reuse kvset here because the "curr" record was already written by writeSet
          // above.
          kvset.clear();
          kvset.setLabel("csnap");
          kvset.add("curr", ct.getID());
          kvset.add("dt",   dt);
          kvset.add("urt",  snap.getUserRate());
          kvset.add("vol",  snap.getDailyVolume());
          kvset.add("low",  snap.getUserDailyLow());
          kvset.add("high", snap.getUserDailyHigh());
          kvset.writeSet(w);
        }
        int splitIdx = 0;
        while (true) {
          // Same indexing pattern as the snapshots: stops at the first null split and skips splits
          // whose date is 0.
          CurrencyType.StockSplit split = ct.getStockSplit(splitIdx++);
          if (split==null) {
            break;
          }
          int dt = split.getDateInt();
          if (dt==0) {
            continue;
          }
          kvset.clear();
          kvset.setLabel("csplit");
          kvset.add("curr", ct.getID());
          kvset.add("dt",   dt);
          kvset.add("ratio", split.getSplitRatio());
          kvset.add("oldshares", split.getOldShares());
          kvset.add("newshares", split.getNewShares());
          kvset.writeSet(w);
        }
      }
    }
  }


  
  /**
   * A null TagSet counts as zero tags; each tag is stored under its key prefixed with "tag.", so
   * key "color" becomes "tag.color".
   */
  private void addTags(TagSet tags, KVSet kv) {
    int tagCount = (tags==null ? 0 : tags.getTagCount());
    for (int i=0; i<tagCount; i++) {
      Tag t = tags.getTagAt(i);
      kv.add("tag."+t.getKey(), t.getValue());
    }
  }
  
  
  
  /**
   * Writes the account, then recurses into its subaccounts, giving a depth-first order in which
   * every parent record precedes its children's records.
   */
  private void writeAccount(Account account, Writer w) throws Exception {
    synchronized(account) {
      synchronized(kvset) {
        kvset.clear();
        kvset.setLabel("acct");
        // get the account type
        if (account.getClass()==RootAccount.class) {
          kvset.add("t", "r");
        } else if (account.getClass()==ExpenseAccount.class) {
          kvset.add("t", "e");
        } else if (account.getClass()==IncomeAccount.class) {
          kvset.add("t", "i");
        } else if (account.getClass()==CreditCardAccount.class) {
          kvset.add("t", "c");
        } else if (account.getClass()==BankAccount.class) {
          kvset.add("t", "b");
        } else if (account.getClass()==InvestmentAccount.class) {
          kvset.add("t", "v");
        } else if (account.getClass()==SecurityAccount.class) {
          kvset.add("t", "s");
        } else if (account.getClass()==LoanAccount.class) {
          kvset.add("t", "l");
        } else if (account.getClass()==AssetAccount.class) {
          kvset.add("t", "a");
        } else if (account.getClass()==LiabilityAccount.class) {
          kvset.add("t", "y");
        } else {
          kvset.add("t", "?"); // unknown account type
        }
        kvset.add("nm", account.getAccountName());
        kvset.add("id", account.getAccountNum());
        kvset.add("curr", account.getCurrencyType().getID());
        kvset.add("sbal", account.getStartBalance());
        Account parent = account.getParentAccount();
        // Only the root lacks a parent, so its record carries no "pid".
        if (parent!=null) {
          kvset.add("pid", parent.getAccountNum());
        }
        // Parameters are nested as their own KVSet under key "p", each key and value converted
        // with String.valueOf.
        KVSet params = new KVSet();
        Enumeration keys = account.getParameterKeys();
        while (keys.hasMoreElements()) {
          String key = String.valueOf(keys.nextElement());
          String val = String.valueOf(account.getParameter(key));
          params.add(key, val);
        }
        kvset.add("p", params);
        kvset.writeSet(w);
      }
      // and write the subaccounts
      int subAccountCount = account.getSubAccountCount();
      // The recursion happens after the kvset block has ended, since each child clears and refills
      // the same shared record.
      for (int i=0; i<subAccountCount; i++) {
        writeAccount(account.getSubAccount(i), w);
      }
    }
  }
  
  
  
  /**
   * Serializes the online-info StreamTable into a string and stores it as the single "info" value
   * of an "olinfo" record.
   */
  private void writeOnlineInfo(RootAccount rootAccount, Writer w) throws Exception {
    StreamTable table = rootAccount.getOnlineInfo().getInfo();
    StringWriter writer = new StringWriter();
    table.writeTo(writer);
    synchronized(kvset) {
      kvset.clear();
      kvset.setLabel("olinfo");
      kvset.add("info", writer.toString());
      kvset.writeSet(w);
    }
  }
  
  
  
  private void writeReminders(RootAccount rootAccount, Writer w) throws Exception {
    ReminderSet reminderSet = rootAccount.getReminderSet();
    Enumeration en = reminderSet.getAllReminders();
    while (en.hasMoreElements()) {
      writeReminder((Reminder)en.nextElement(), w);
    }
  }
  
  
  
  /**
   * Type 0 embeds the reminder's transaction as a nested "txn" KVSet, type 1 stores a memo, and
   * any other type throws, aborting the whole write.
   */
  private void writeReminder(Reminder reminder, Writer w) throws Exception {
	  synchronized (reminder) {
      synchronized (kvset) {
        kvset.clear();
        kvset.setLabel("reminder");
        int reminderType = reminder.getReminderType();
        kvset.add("type", reminderType);
        kvset.add("id", reminder.getId());
        kvset.add("desc", reminder.getDescription());
        kvset.add("sdt", reminder.getInitialDateInt());
        kvset.add("ackdt", reminder.getDateAcknowledgedInt());
        kvset.add("ldt", reminder.getLastDateInt());

        // Day arrays are flattened by arrayToString, e.g. {1, 15} becomes "1,15".
        kvset.add("weeklydays", arrayToString(reminder.getRepeatWeeklyDays()));
        kvset.add("weeklymod", reminder.getRepeatWeeklyModifier());
        kvset.add("monthlydays", arrayToString(reminder.getRepeatMonthly()));
        kvset.add("daily", reminder.getRepeatDaily());
        kvset.add("yearly", reminder.getRepeatYearly());
        if (reminderType == 0) { // transaction reminder
          // A fresh KVSet is needed because kvset is already holding this reminder's fields.
          KVSet txnSet = new KVSet("txn");
          writeParentTxn(((TransactionReminder)reminder).getTransaction(), txnSet);
          kvset.add("txn", txnSet);
        } else if (reminderType == 1) { // basic reminder
          kvset.add("memo", ((BasicReminder)reminder).getMemo());
        } else {
          throw new Exception("Invalid reminder type: " + reminderType);
        }
        addTags(reminder.getTags(), kvset);
        kvset.writeSet(w);
      }
      
	  }
  }
  
  
  

  
  // ----------------------------------------------------------------------
  
  
  
  private StringBuffer atosBuf = new StringBuffer();
  
  /**
   * Joins the values with commas in the shared atosBuf under its lock; a null or empty array gives
   * "".
   */
  private final String arrayToString(int[] a) {
    synchronized(atosBuf) {
      atosBuf.setLength(0);
      for (int i=0; a!=null && i<a.length; i++) {
        if (i!=0) {
          atosBuf.append(",");
        }
        atosBuf.append(a[i]);
      }
      return atosBuf.toString();
    }
  }
  
  
  
  /**
   * Progress steps by 0.01 every count/80 transactions, e.g. 8000 transactions give a step every
   * 100, rising from 0.11 toward 0.91; with fewer than 80 the divisor is 0, so every transaction
   * adds 0.01 before the fixed 0.91 at the end.
   */
  private void writeTransactions(RootAccount rootAccount, Writer w,
  		StatusMonitor statusMon) throws Exception {
    TransactionSet transactionSet = rootAccount.getTransactionSet();
    float percentComplete = 0.11f;
    long count = transactionSet.getTransactionCount();
    long txnsPerPercent = count/80L;
    long txnNum = 0L;
    AbstractTxn txn = null;
    synchronized(kvset) {
	    Enumeration txns = transactionSet.getAllTransactions();
	    while (txns.hasMoreElements()) {
        txn = (AbstractTxn) txns.nextElement();
        txnNum++;
        if (txnNum>=txnsPerPercent) {
          percentComplete += 0.01f;
          statusMon.setPercentComplete(percentComplete);
          txnNum = 0L;
        }
	      
        // With no filter every transaction qualifies; otherwise only those the filter contains are
        // written.
        if ((filter==null) || filter.containsTxn(txn)) {
          // Only parent transactions become records; splits are written inside their parent.
          if (txn instanceof ParentTxn) {
            ParentTxn ptxn = (ParentTxn) txn;
            kvset.clear();
            kvset.setLabel("txn");
            writeParentTxn(ptxn, kvset);
            kvset.writeSet(w);
          }
        }
	    }
    } // synchronized
    statusMon.setPercentComplete(0.91f);
  }
  
  
  /**
   * Cleared maps to "X", unreconciled to a space, and every other status to "x".
   */
  private static final String statusByteToChar(byte status) {
    switch (status) {
      case AbstractTxn.STATUS_CLEARED:
        return "X";
      case AbstractTxn.STATUS_UNRECONCILED:
        return " ";
      default: 
        return "x";
    }
  }


  
  // temporary kv objects used to conserve temp string and byte buffers
  private KVSet splitKVs = new KVSet("stxn");
  
  
  /**
   * Adds fields to the caller's KVSet without clearing it, so the caller must pass an empty or
   * freshly cleared set.
   */
  private void writeParentTxn(ParentTxn txn, KVSet kv) throws IOException {
    synchronized (txn) {
      kv.add("id", txn.getTxnId());
      kv.add("pacct", txn.getAccount().getAccountNum());
      kv.add("desc", txn.getDescription());
      kv.add("stat", statusByteToChar(txn.getStatus()));
      kv.add("dt", txn.getDateInt());
      kv.add("de", txn.getDateEntered());
      kv.add("td", txn.getTaxDateInt());
      kv.add("chk", txn.getCheckNumber());
      kv.add("memo", txn.getMemo());
      addTags(txn.getTags(), kv);
      // Each split is written into the reused splitKVs and then added under "split0", "split1" and
      // so on, in split order.
      synchronized(splitKVs) {
        int splitCount = txn.getSplitCount();
        for (int i=0; i<splitCount; i++) {
          writeSplit(txn.getSplit(i), splitKVs);
          kv.add("split"+i, splitKVs);
        }
      }
    }
  }


  /**
   * Clears the passed set first, so a reused set keeps no fields from the previous split.
   */
  private void writeSplit(SplitTxn txn, KVSet kv) {
    synchronized (txn) {
      synchronized (kv) {
        kv.clear();
        kv.add("id", txn.getTxnId());
        kv.add("acct", txn.getAccount().getAccountNum());
        kv.add("desc", txn.getDescription());
        // The parent amount is stored negated, e.g. a parent amount of 500 is written as -500.
        kv.add("pamt", -txn.getParentAmount());
        kv.add("rrt", txn.getRate());
        kv.add("samt", txn.getValue());
        kv.add("stat", statusByteToChar(txn.getStatus()));
        addTags(txn.getTags(), kv);
      }
    }
  }

}

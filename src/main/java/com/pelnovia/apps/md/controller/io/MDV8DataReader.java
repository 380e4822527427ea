/*
 * Rebuilds an account tree, with its currencies, reminders and transactions, from a UTF-8 stream
 * of labeled key/value records. readAccounts reads one record at a time and addRecord sends it by
 * label to a builder method. The builders all write into the shared currencyTable and rootAccount
 * fields. Record order matters: currencies must come before the snapshots, splits and accounts
 * that look them up by id. The root account record must come before other accounts, reminders and
 * transactions, because those attach to or look up through rootAccount. Balance recalculation is
 * switched off when the root is created and switched back on once the stream is used up.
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
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.util.StreamTable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class MDV8DataReader
  implements DataReader {
  
  public static final int VERSION = 8;

  /**
   * Static, so every reader instance shares one flag.
   */
  private static boolean DEBUG = false;

  /**
   * Replaced with a fresh table at the start of each readAccounts call. Each account, snapshot and
   * split record resolves its currency id against this table.
   */
  private CurrencyTable    currencyTable = null;
  /**
   * Stays null until the first record of account type "r". A later "r" record is not made the
   * root; it is attached under its parent like any other account.
   */
  private RootAccount      rootAccount = null;
  /**
   * Receives a copy of the "mdkv1/clear" record's entries.
   */
  private KVSet            header = new KVSet("mdkv1/clear");

  /**
   * Compares the first KVSTREAM_ID_SIG.length bytes of firstBytes with the signature written by
   * MDV8DataWriter.
   */
  public static boolean fileStartsWith(byte[] firstBytes, int numBytes) {
    return FileUtils.byteArraysMatch(firstBytes, MDV8DataWriter.KVSTREAM_ID_SIG, MDV8DataWriter.KVSTREAM_ID_SIG.length);
  }
  
  public RootAccount readAccounts(InputStream inputStream) throws Exception {
    // The debug flag is refreshed on every call from the "pelnovia.debug" system property.
    DEBUG = System.getProperty("pelnovia.debug", null) != null;
    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
    currencyTable = new CurrencyTable();
    KVSet         kvSet = new KVSet();
    // A single KVSet instance is refilled for every record. readSet returns false at the end of
    // the stream, which ends the loop.
    while (kvSet.readSet(reader)) {
      addRecord(kvSet);
    }
    kvSet.clear();
    // rootAccount is still null when the stream held no root account record, and the caller then
    // receives null.
    if (rootAccount!=null) {
      rootAccount.setRecalcBalances(true);
    }
    return rootAccount;
  }

  private void addRecord(KVSet record) {
    String label = record.getLabel();
    if (label.equals("mdkv1/clear")) {
      record.copyInto(header);
    } else if (label.equals("curr")) {
      addCurrency(record);
    } else if (label.equals("csnap")) {
      addCurrencySnapshot(record);
    } else if (label.equals("csplit")) {
      addCurrencySplit(record);
    } else if (label.equals("acct")) {
      addAccount(record);
    } else if (label.equals("olinfo")) {
      addOnlineInfo(record);
    } else if (label.equals("reminder")) {
      addReminder(record);
    } else if (label.equals("txn")) {
      addTxn(record);
    } else {
      // Unknown labels are logged and skipped, so the records after them still load.
      System.err.println("Warning:  ignoring unknown record type: '"+label+"': "+record);
    }
  }

  private void addCurrency(KVSet record) {
    CurrencyType curr = new CurrencyType(
      record.getInt("id", -1),
      record.getString("ids", ""),
      record.getString("nm", ""),
      record.getDouble("rrt", 1.0),
      record.getInt("dec", 2),
      record.getString("pref", ""),
      record.getString("suff", ""),
      record.getString("tick", ""),
      record.getInt("dt", 0),
      record.getInt("type", 0),
      currencyTable);
    curr.setTags(getTags(record, curr.getTags()));
    // The first currency record in the stream becomes the base type, and every later one is added
    // alongside it.
    if (currencyTable.getCurrencyCount()==0) {
      currencyTable.setBaseType(curr);
    } else {
      currencyTable.addCurrencyType(curr);
    }
  }

  private void addCurrencySnapshot(KVSet record) {
    // An id missing from the record or absent from the table gives null, and the record is
    // dropped.
    CurrencyType curr = currencyTable.getCurrencyByID(record.getInt("curr", -2));
    if (curr==null) {
      System.err.println("Error: discarding currency snapshot for non-existent currency: "+record);
      return;
    }
    int date = record.getInt("dt", 0);
    // Dates are ints in the same form as the 19700101 defaults used below. A missing or zero "dt"
    // is rejected.
    if (date==0) {
      System.err.println("Error: discarding currency snapshot with zero date: "+record);
      return;
    }
    CurrencyType.Snapshot snap = curr.addSnapshotInt(date, record.getDouble("urt", 1.0));
    snap.setDailyVolume(record.getLong("vol", 0));
    snap.setUserDailyLow(record.getDouble("low", 0.0));
    snap.setUserDailyHigh(record.getDouble("high", 0.0));
  }

  private void addCurrencySplit(KVSet record) {
    CurrencyType curr = currencyTable.getCurrencyByID(record.getInt("curr", -2));
    if (curr==null) {
      System.err.println("Error: discarding currency split for non-existent currency: "+record);
      return;
    }
    int date = record.getInt("dt", 0);
    if (date==0) {
      System.err.println("Error: discarding currency snapshot with zero date: "+record);
      return;
    }
    // With no ratio or share counts in the record, the split is recorded as ratio 1.0, with 1 old
    // share to 1 new share.
    curr.addStockSplitInt(date,
        record.getDouble("ratio", 1.0),
        record.getInt("oldshares", 1),
        record.getInt("newshares", 1));
  }

  /**
   * Merges the record's "tag" entries into the existing set, or into a new one if there is none. A
   * set with zero tags is returned as null. For example, a record with no tags on an object
   * without tags gives null, not an empty set.
   */
  private TagSet getTags(KVSet record, TagSet existingTagSet) {
    TagSet tags = existingTagSet==null?new TagSet():existingTagSet;
    KVSet  recordTags = record.getSubset("tag");
    String key;
    for (int i=0; i<recordTags.size(); i++) {
      key = recordTags.getKeyAtIndex(i);
      if (key!=null) {
        tags.setTag(key, recordTags.getString(key, ""));
      }
    }
    return tags.getTagCount()>0?tags:null;
  }

  private void addAccount(KVSet record) {
    // A missing, empty or all-whitespace type code falls back to "b", a bank account.
    String type = record.getString("t", "b").trim();
    if (type.length()<=0) {
      type = "b";
    }
    String name = record.getString("nm", "?");
    int    acctID = record.getInt("id", -1);
    int    currencyID = record.getInt("curr", -1);
    long   startBalance = record.getLong("sbal", 0);
    int    parentAcctID = record.getInt("pid", -1);
    // Copies every entry of the "p" subset as a string-valued parameter.
    Hashtable parameters = new Hashtable();
    KVSet params = record.getSubset("p");
    String key;
    for (int i=0; params!=null && i<params.size(); i++) {
      key = params.getKeyAtIndex(i);
      parameters.put(key, params.getString(key, ""));
    }
    Account parentAccount = null;
    // An unknown or missing "pid" falls back to the root as parent. Until a root exists,
    // parentAccount stays null.
    if (rootAccount!=null) {
      parentAccount = rootAccount.getAccountById(parentAcctID);
      if (parentAccount==null) {
        parentAccount = rootAccount;
      }
    }
    Account       account = null;
    // Can be null when "curr" names no known currency; the account is still built with it.
    CurrencyType  currency = currencyTable.getCurrencyByID(currencyID);
    if (type.equals("r")) {
      account = new RootAccount(name, currency, currencyTable, parameters);
    } else if (type.equals("b")) {
      account = new BankAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else if (type.equals("e")) {
      account = new ExpenseAccount(name, acctID, currency, parameters, null, parentAccount);
    } else if (type.equals("i")) {
      account = new IncomeAccount(name, acctID, currency, parameters, null, parentAccount);
    } else if (type.equals("v")) {
      account = new InvestmentAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else if (type.equals("s")) {
      account = new SecurityAccount(name, acctID, currency, parameters, null, parentAccount);
    } else if (type.equals("c")) {
      account = new CreditCardAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else if (type.equals("l")) {
      account = new LoanAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else if (type.equals("a")) {
      account = new AssetAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else if (type.equals("y")) {
      account = new LiabilityAccount(name, acctID, currency, parameters, null, parentAccount, startBalance);
    } else {
      System.err.println("Error: discarding unknown account type: "+type+" in record: "+record);
    }
    // Only the first root-type account becomes rootAccount, with recalculation paused while the
    // records load. A non-root account reaches addSubAccount through parentAccount, which is only
    // set when a root already exists, so the root must be read first.
    if (rootAccount==null && account instanceof RootAccount) {
      rootAccount = (RootAccount)account;
      rootAccount.setRecalcBalances(false);
    } else if (account!=null) {
      parentAccount.addSubAccount(account);
    }
  }
  
  private void addOnlineInfo(KVSet record) {
    StreamTable infoTable = new StreamTable();
    try {
      // The "info" value is parsed as a StreamTable, defaulting to "{}". Any exception while
      // parsing or storing it is logged, and loading goes on.
      infoTable.readFrom(record.getString("info", "{}"));
      rootAccount.getOnlineInfo().setInfo(infoTable);
    } catch (Exception e) {
      System.err.println("Error parsing online info: "+e);
      e.printStackTrace(System.err);
    }
  }

  private void addReminder(KVSet record) {
    int     reminderType = record.getInt("type", 1);
    long    id = record.getLong("id", -1);
    String  desc = record.getString("desc", "");
    int     startDate = record.getInt("sdt", 19700101);
    int     ackDate = record.getInt("ackdt", 19700101);
    int     lastDate = record.getInt("ldt", 19700101);
    // A missing "weeklydays" becomes "", which stringToIntArray turns into an empty array rather
    // than null.
    int[]   daysOfWeek = stringToIntArray(record.getString("weeklydays", ""));
    int     weeklyMod = record.getInt("weeklymod", 0);
    int[]   daysOfMonth = stringToIntArray(record.getString("monthlydays", ""));
    int     everyNDays = record.getInt("daily", 0);
    boolean everyYear = record.getBoolean("yearly", false);
    Reminder reminder = null;
    // type 0 holds a transaction, anything else is a plain memo reminder
    if (reminderType==0) {
      reminder = new TransactionReminder(id, desc, startDate, ackDate, lastDate,
          daysOfWeek, weeklyMod, daysOfMonth, everyNDays, everyYear,
          readTxn(record.getSubset("txn")));
    } else {
      reminder = new BasicReminder(id, desc, startDate, ackDate, lastDate,
          daysOfWeek, weeklyMod, daysOfMonth, everyNDays, everyYear,
          record.getString("memo", ""));
    }
    // Tags are applied after construction, so getTags can merge them into whatever set the
    // reminder already holds.
    reminder.setTags(getTags(record, reminder.getTags()));
    rootAccount.getReminderSet().addReminder(reminder);
  }

  /**
   * Builds a ParentTxn and its splits. It serves both top-level "txn" records and the "txn" subset
   * nested in a reminder.
   */
  private ParentTxn readTxn(KVSet info) {
    long id = info.getLong("id", -1);
    int  acctID = info.getInt("pacct", -1);
    Account acct = rootAccount.getAccountById(acctID);
    // When "pacct" matches no account, the root's first subaccount is used if it is a BankAccount.
    // Otherwise a bank account named "?" is created with the missing id, the root's currency and a
    // zero balance, and added under the root.
    if (acct==null) {
      if (rootAccount.getSubAccountCount()>0) {
        acct = rootAccount.getSubAccount(0);
      }
      if (acct==null || !(acct instanceof BankAccount)) {
        acct = new BankAccount("?", acctID, rootAccount.getCurrencyType(), null, null, rootAccount, 0);
        rootAccount.addSubAccount(acct);
      }
    }
    String desc = info.getString("desc", "");
    byte status = statusCharToByte(info.getString("stat", null));
    int date = info.getInt("dt", 19700101);
    long dateEntered = info.getLong("de", 0);
    int     taxDate = info.getInt("td", 19700101);
    String  checkNum = info.getString("chk", "");
    String  memo = info.getString("memo", "");
    ParentTxn txn = new ParentTxn(date, taxDate, dateEntered, checkNum, acct, desc, memo, id, status);
    txn.setTags(getTags(info, txn.getTags()));
    int splitIdx = 0;
    // Splits are read from index 0 upward and stop at the first index with no "splitN.id" key. For
    // example, split0 and split2 with no split1 loads only split0.
    for (; info.hasKey("split"+splitIdx+".id"); splitIdx++) {
      KVSet splitInfo = info.getSubset("split"+splitIdx);
      Account category = rootAccount.getAccountById(splitInfo.getInt("acct", -1));
      // A split whose "acct" id is unknown falls back first to the account with an empty name,
      // then to the default category for the parent transaction's account.
      if (category==null) {
        System.err.println("Warning:  no account associated with split "+splitInfo);
        category = rootAccount.getAccountByName("");
        if (category==null) {
          category = AccountUtil.getDefaultCategoryForAcct(acct);
        }
      }
      SplitTxn split = new SplitTxn(txn,
          splitInfo.getLong("pamt", 0),
          splitInfo.getLong("samt", 0),
          splitInfo.getDouble("rrt", 1.0),
          category,
          splitInfo.getString("desc", ""),
          splitInfo.getLong("id", -1), statusCharToByte(splitInfo.getString("stat", null)));
      split.setTags(getTags(splitInfo, split.getTags()));
      txn.addSplit(split);
    }
    return txn;
  }
  
  private void addTxn(KVSet info) {
    ParentTxn txn = readTxn(info);
    if (txn!=null) {
      rootAccount.getTransactionSet().loadTxn(txn);
    }
  }

  // "X" maps to 20, "x" to 30, anything else (including null) to 40
  public static final byte statusCharToByte(String status) {
    if (status==null) {
      return AbstractTxn.STATUS_UNRECONCILED;
    }
    if (status.equals("X")) {
      return AbstractTxn.STATUS_CLEARED;
    }
    if (status.equals("x")) {
      return AbstractTxn.STATUS_RECONCILING;
    }
    return AbstractTxn.STATUS_UNRECONCILED;
  }
  
  private StringBuffer atosBuf = new StringBuffer();
  /**
   * Scratch buffer kept between calls. It starts with 32 slots and grows by 20 whenever it fills;
   * the method is synchronized because of it.
   */
  private int[] tmpIntArray = new int[16*2];
  /**
   * Splits on commas, trims each token and parses it as an int. Empty tokens are skipped and
   * unparsable ones are logged and skipped. For example, "1, 3,,x,5" yields tokens "1", "3", "",
   * "x" and "5", and returns [1, 3, 5]. A null input returns null.
   */
  private synchronized int[] stringToIntArray(String csv) {
    if (csv==null) {
      return null;
    }
    int     idx = 0;
    int     lastCommaIdx = -1;
    String  token;
    int     commaIdx;
    do {
      commaIdx = csv.indexOf(',', lastCommaIdx+1);
      token = (commaIdx<0?csv.substring(lastCommaIdx+1):csv.substring(lastCommaIdx+1, commaIdx));
      token = token.trim();
      if (token.length()>0) {
        try {
          int parsedInt = Integer.parseInt(token);
          if (tmpIntArray.length==idx) {
            int[] tmp = new int[tmpIntArray.length+20];
            System.arraycopy(tmpIntArray, 0, tmp, 0, tmpIntArray.length);
            tmpIntArray = tmp;
          }
          tmpIntArray[idx++] = parsedInt;
        } catch (Exception e) {
          System.err.println("Invalid value ("+token+") in csv integer array ("+csv+")");
        }
      }
      // When no further comma is found, commaIdx is negative. The last token has then already been
      // handled, and the loop exits.
      lastCommaIdx = commaIdx;
    } while (commaIdx>=0);
    // Copies exactly idx values out, so the returned array does not share storage with
    // tmpIntArray.
    int[] returnArray = new int[idx];
    System.arraycopy(tmpIntArray, 0, returnArray, 0, idx);
    return returnArray;
  }

}

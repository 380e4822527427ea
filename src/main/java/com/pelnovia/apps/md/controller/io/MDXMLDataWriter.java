/*
 * Serializes a RootAccount's whole data set as indented XML text: currencies, the account tree,
 * transactions, reminders and online info, in that order, inside one MONEYDANCEDATA element.
 * writeAccounts drives the pass and reports progress, while the private writers nest elements
 * through writeBeginSection and writeEndSection. Those two share the indent string and must be
 * called in matched pairs. Leaf values pass through writeTag, which escapes them with
 * encodeString. Dates pass through two SimpleDateFormat instances held by the writer. Each model
 * object is locked while it is written, so nested writers take their locks from the root downward.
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
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

public class MDXMLDataWriter extends DataWriter {
  public static final int VERSION = 6;

  /**
   * This writer owns the stream and closes it at the end of writeAccounts, so one instance serves
   * a single export.
   */
  private Writer out;
  /**
   * Grows by one space per open section and shrinks by one per close, so its length always equals
   * the current nesting depth.
   */
  private String indent = "";
  /**
   * No time zone or locale is set, so both formats use the JVM defaults; this one gives year,
   * month and day separated by dots.
   */
  private DateFormat dtFormat;
  private DateFormat dttmFormat;

  public MDXMLDataWriter(OutputStream out) throws Exception {
    // Wraps the stream as UTF-8 to match the encoding declared in the XML header that
    // writeAccounts writes first.
    this.out = new OutputStreamWriter(out, "UTF8");
    dtFormat = new SimpleDateFormat("yyyy.MM.dd");
    dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
  }

  public void flush() throws IOException {
    this.out.flush();
    }

  /**
   * Writes the full document and closes the writer in finally, even on failure, then reports 1.0.
   * Progress is 0.02 after the opening tag, 0.05 after currencies and 0.11 after accounts. It
   * climbs toward 0.91 during transactions, then reaches 0.97 after reminders and 0.99 after
   * online info.
   */
  @Override
  public void writeAccounts(RootAccount rootAccount, com.pelnovia.apps.md.controller.StatusMonitor statusMon) throws Exception {
    try {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      out.write("<!DOCTYPE mdxml1>\n");
      this.writeBeginSection("MONEYDANCEDATA");
      statusMon.setPercentComplete(0.02F);
      // Holding the root's monitor keeps the sections consistent with one another. The inner
      // writers lock the currency table, transaction set and reminder set only after this lock is
      // held.
      synchronized (rootAccount) {
        this.writeCurrencies(rootAccount);
        statusMon.setPercentComplete(0.05F);
        this.writeAccount(rootAccount);
        statusMon.setPercentComplete(0.11F);
        this.writeTransactions(rootAccount, statusMon);
        this.writeReminders(rootAccount);
        statusMon.setPercentComplete(0.97F);
        this.writeOnlineInfo(rootAccount);
        statusMon.setPercentComplete(0.99F);
      }
      this.writeEndSection("MONEYDANCEDATA");
    } finally {
      out.close();
      statusMon.setPercentComplete(1.0F);
    }
  }

  /**
   * Characters outside the listed set become numeric character references of their char value, so
   * '<' gives &#60;, '&' gives &#38; and a newline gives &#10;. This keeps markup characters out
   * of tag bodies. A null string throws NullPointerException.
   */
  private static final String encodeString(String st2) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<st2.length(); i++) {
      char ch = st2.charAt(i);
      if ((ch>='a'&&ch<='z') || (ch >= 'A' && ch <= 'Z') ||
          (ch >= '0' && ch <= '9') ||
          " \"';:,?-_=+\\|./!@#$%^*()[]{}".indexOf(ch) >= 0) { sb.append(ch); } else {
        sb.append("&#");
        // The cast yields a UTF-16 code unit, so a character outside the basic plane becomes two
        // references, one for each surrogate.
        sb.append(String.valueOf((int)ch));
        sb.append(';');
      }
    }
    return sb.toString();
  }

  /**
   * Opens an element on its own line and indents everything written until the matching
   * writeEndSection.
   */
  private final void writeBeginSection(String st) throws IOException {
    out.write(indent);
    out.write("<");
    out.write(st);
    out.write(">\n");
    indent = indent + ' ';
  }

  private final void writeEndSection(String st) throws IOException {
    // Drops one level before writing so the closing tag lines up with its opening tag. An
    // unmatched call on an empty indent throws StringIndexOutOfBoundsException.
    indent = indent.substring(0, indent.length()-1);
    out.write(indent);
    out.write("</");
    out.write(st);
    out.write(">\n");
  }

  private final void writeAmtTag(String tag, CurrencyType ct, long amt) throws IOException {
    // The given currency formats the amount with '.' as the decimal mark, so the same long reads
    // differently under a different currency.
    this.writeTag(tag, ct.format(amt, '.'));
  }
  /**
   * The long is a millisecond timestamp wrapped in a Date. A value of 0 is not skipped here; it
   * formats as the epoch day in the local zone.
   */
  private final void writeDateTag(String tag, long dt) throws IOException { this.writeTag(tag, dtFormat.format(new java.util.Date(dt))); }
  private final void writeDateTimeTag(String tag, long dt) throws IOException { this.writeTag(tag, dttmFormat.format(new java.util.Date(dt))); }
  /**
   * Booleans are stored as Y or N.
   */
  private final void writeTag(String tag, boolean val) throws IOException { this.writeTag(tag, val?"Y":"N"); }

  /**
   * Every element value, whatever its type, ends here and is escaped. Tag names are written raw,
   * so they must already be plain markup names.
   */
  private final void writeTag(String tag, String value) throws IOException {
    out.write(indent);
    out.write("<");
    out.write(tag);
    out.write(">");
    out.write(MDXMLDataWriter.encodeString(value));
    out.write("</");
    out.write(tag);
    out.write(">\n");
  }

  private final void writeTag(String tag, int value) throws IOException { this.writeTag(tag, String.valueOf(value)); }
  private final void writeTag(String tag, double value) throws IOException { writeTag(tag, StringUtils.formatRate(value, '.')); }

  /* ============================================================================
   * ============================================================================
   * We lock the currency table during this process. We also acquired a lock on each
   * currency whilst writing it.
   */
  private void writeCurrencies(RootAccount rootAccount) throws Exception {
    CurrencyTable currencyTable = rootAccount.getCurrencyTable();
    synchronized (currencyTable) {
      this.writeBeginSection("CURRENCYLIST");
      // getAllValues also yields the base type, and the identity check below keeps it from being
      // written a second time.
      CurrencyType baseType = currencyTable.getBaseType();
      this.writeCurrency(baseType);
      for (Enumeration currencies=currencyTable.getAllValues(); currencies.hasMoreElements(); ) {
        CurrencyType ct = (CurrencyType)currencies.nextElement();
        if (ct == baseType) continue; // base currency always first
        this.writeCurrency(ct);
      }
      this.writeEndSection("CURRENCYLIST");
    }
  }

	/**
	 * Writes one currency's fields, rate history, splits and tags while holding that currency's
	 * own lock.
	 */
	private void writeCurrency(CurrencyType ct) throws Exception {
    synchronized (ct) {
      this.writeBeginSection("CURRENCY");
      this.writeTag("CURRID", ct.getID());
      this.writeTag("CURRCODE", ct.getIDString());
      this.writeTag("NAME", ct.getName());
      this.writeTag("RAWRATE", ct.getRawRate());
      this.writeTag("DECPLACES", ct.getDecimalPlaces());
      this.writeTag("PREFIX", ct.getPrefix());
      this.writeTag("SUFFIX", ct.getSuffix());
      this.writeTag("TICKER", ct.getTickerSymbol());
      this.writeDateTag("EFFECTVDATE", ct.getEffectiveDate());
      this.writeTag("CURRTYPE", ct.getCurrencyType());

      this.writeBeginSection("CURRHIST");
      // Indexes upward until getSnapshot returns null. A snapshot dated 0 is skipped, and because
      // continue still runs i++, the loop moves on rather than repeating it.
      for (int i = 0; ; i++) {
        CurrencyType.Snapshot snap = ct.getSnapshot(i);
        if (snap == null) break;
        long dt = snap.getDate();
        if (dt == 0L) continue;
        this.writeBeginSection("CURRSNAP");
        this.writeDateTag("DATE", snap.getDate());
        this.writeTag("USERRATE", snap.getUserRate());
        this.writeTag("VOLUME", snap.getDailyVolume());
        this.writeTag("LOW", snap.getUserDailyLow());
        this.writeTag("HIGH", snap.getUserDailyHigh());
        this.writeEndSection("CURRSNAP");
      }
      this.writeEndSection("CURRHIST");
      this.writeBeginSection("CURRSPLITS");
      // Same scan as the history: it stops at the first null split and omits any split dated 0.
      for (int i = 0; ; i++) {
        CurrencyType.StockSplit split = ct.getStockSplit(i);
        if (split == null) break;
        long dt = split.getDate();
        if (dt == 0L) continue;
        this.writeBeginSection("CURRSPLIT");
        this.writeDateTag("DATE", split.getDate());
        this.writeTag("RATIO", split.getSplitRatio());
        this.writeTag("OLDSHARES", split.getOldShares());
        this.writeTag("NEWSHARES", split.getNewShares());
        this.writeEndSection("CURRSPLIT");
      }
      this.writeEndSection("CURRSPLITS");
      this.writeTags(ct.getTags());
      this.writeEndSection("CURRENCY");
    }
  }

  /**
   * A null set still writes an empty TAGS element, because the count falls back to 0.
   */
  private void writeTags(TagSet tags) throws Exception {
    this.writeBeginSection("TAGS");
    int tagCount = tags==null?0:tags.getTagCount();
    for (int i=0; i<tagCount; i++) {
      Tag t = tags.getTagAt(i);
      this.writeBeginSection("TAG");
      this.writeTag("KEY", t.getKey());
      // a tag set to null (a transaction recorded with no txn tags) is written as "", as MDV7DataWriter does
      this.writeTag("VAL", t.getValue() == null ? "" : t.getValue());
      this.writeEndSection("TAG");
    }
    this.writeEndSection("TAGS");
  }

  /**
   * Writes an account and then, depth first, its whole sub-tree nested inside SUBACCOUNTS, each
   * level under its own lock.
   */
  private void writeAccount(Account account) throws Exception {
    this.writeBeginSection("ACCOUNT");
    synchronized (account) {
      // Matching is on the exact class rather than instanceof, so a subclass of any listed type
      // falls to the final branch and is written as ?.
      if (account.getClass() == RootAccount.class) this.writeTag("TYPE", "R");
      else if (account.getClass() == ExpenseAccount.class) this.writeTag("TYPE", "E");
      else if (account.getClass() == IncomeAccount.class) this.writeTag("TYPE", "I");
      else if (account.getClass() == CreditCardAccount.class) this.writeTag("TYPE", "C");
      else if (account.getClass() == BankAccount.class) this.writeTag("TYPE", "B");
      else if (account.getClass() == InvestmentAccount.class) this.writeTag("TYPE", "V");
      else if (account.getClass() == SecurityAccount.class) this.writeTag("TYPE", "S");
      else if (account.getClass() == LoanAccount.class) this.writeTag("TYPE", "L");
      else if (account.getClass() == AssetAccount.class) this.writeTag("TYPE", "A");
      else if (account.getClass() == LiabilityAccount.class) this.writeTag("TYPE", "Y");
      else {
        System.err.println("Got unidentified account: " + account + " acct type=" + account.getAccountType());
        this.writeTag("TYPE", "?");
      }
      CurrencyType ct = account.getCurrencyType();

      this.writeTag("NAME", account.getAccountName());
      this.writeTag("ACCTID", account.getAccountNum());
      // The account refers to its currency only by this ID; the full currency record sits in the
      // CURRENCYLIST written earlier.
      this.writeTag("CURRID", ct.getID());
      this.writeAmtTag("STARTBAL", ct, account.getStartBalance());
      this.writeBeginSection("ACCTPARAMS");
      // Parameters are written as KEY and VAL pairs in the enumeration's order.
      for (Enumeration keys = account.getParameterKeys(); keys.hasMoreElements(); ) {
        this.writeBeginSection("PARAM");
        String key = (String)keys.nextElement();
        this.writeTag("KEY", key);
        this.writeTag("VAL", account.getParameter(key));
        this.writeEndSection("PARAM");
      }
      this.writeEndSection("ACCTPARAMS");
      this.writeBeginSection("SUBACCOUNTS");
      for (int i=0; i<account.getSubAccountCount(); i++) {
        this.writeAccount(account.getSubAccount(i));
      }
      this.writeEndSection("SUBACCOUNTS");
    }
    this.writeEndSection("ACCOUNT");
  }

  private void writeOnlineInfo(RootAccount rootAccount) throws Exception {
    // The online-info table is serialized to text first and then stored as one escaped value. Any
    // markup it holds becomes character references, and its newlines become &#10;, so the tag
    // stays on a single line.
    StreamTable table = rootAccount.getOnlineInfo().getInfo();
    StringWriter writer = new StringWriter();
    table.writeTo(writer);
    writeTag("ONLINEINFO", writer.toString());
  }

  private void writeReminders(RootAccount rootAccount) throws Exception {
    this.writeBeginSection("REMINDERS");
    ReminderSet reminderSet = rootAccount.getReminderSet();
    synchronized (reminderSet) {
      Enumeration reminders = reminderSet.getAllReminders();
      while (reminders.hasMoreElements()) {
        this.writeReminder((Reminder)reminders.nextElement());
      }
    }
    this.writeEndSection("REMINDERS");
  }

  private void writeReminder(Reminder reminder) throws Exception {
    synchronized (reminder) {
      this.writeBeginSection("REMINDER");
      int reminderType = reminder.getReminderType();
      String typeStr;
      // Type 0 is labelled TXN and every other value BASIC. The type-specific body further down
      // accepts only 0 and 1 and throws for any other type.
      if (reminderType == 0) typeStr = "TXN";
      else typeStr = "BASIC";
      this.writeTag("TYPE", typeStr);
      this.writeTag("RMDRID", reminder.getId());
      this.writeTag("DESC", reminder.getDescription());
      this.writeDateTag("STARTDT", reminder.getInitialDate());
      this.writeDateTag("ACKDT", reminder.getDateAcknowledged());
      this.writeDateTag("LASTDT", reminder.getLastDate());
      this.writeBeginSection("WEEKLY");
      int[] days = reminder.getRepeatWeeklyDays();
      for (int i=0; days != null && i<days.length; i++) {
        // Calendar constants for Sunday to Friday get two-letter codes. Any other value, Saturday
        // included, is written as SA.
        switch (days[i]) {
          case Calendar.SUNDAY: this.writeTag("DAYOFWEEK", "SU"); break;
          case Calendar.MONDAY: this.writeTag("DAYOFWEEK", "MO"); break;
          case Calendar.TUESDAY: this.writeTag("DAYOFWEEK", "TU"); break;
          case Calendar.WEDNESDAY: this.writeTag("DAYOFWEEK", "WE"); break;
          case Calendar.THURSDAY: this.writeTag("DAYOFWEEK", "TH"); break;
          case Calendar.FRIDAY: this.writeTag("DAYOFWEEK", "FR"); break;
          default: this.writeTag("DAYOFWEEK", "SA");
        }
      }
      String weeklyMod;
      // Values outside 1 to 6, including 0, fall back to EVERY.
      switch (reminder.getRepeatWeeklyModifier()) {
        case 1: weeklyMod = "EVERY_FIRST"; break;
        case 2: weeklyMod = "EVERY_SECOND"; break;
        case 3: weeklyMod = "EVERY_THIRD"; break;
        case 4: weeklyMod = "EVERY_FOURTH"; break;
        case 5: weeklyMod = "EVERY_FIFTH"; break;
        case 6: weeklyMod = "EVERY_LAST"; break;
        default: weeklyMod = "EVERY";
      }
      this.writeTag("WEEKLYMOD", weeklyMod);
      this.writeEndSection("WEEKLY");
      this.writeBeginSection("MONTHLY");
      days = reminder.getRepeatMonthly();
      // A null array writes an empty MONTHLY element.
      for (int i=0; days != null && i<days.length; i++) this.writeTag("DAY", days[i]);
      this.writeEndSection("MONTHLY");
      this.writeTag("DAILY", reminder.getRepeatDaily());
      this.writeTag("YEARLY", reminder.getRepeatYearly());
      if (reminderType == 0) {
        TransactionReminder txnRmdr = (TransactionReminder)reminder;
        // The reminder's transaction is written in the same PTXN layout used for ordinary
        // transactions, nested inside this REMINDER.
        this.writeParentTxn(txnRmdr.getTransaction());
      } else if (reminderType == 1) {
        BasicReminder bReminder = (BasicReminder)reminder;
        this.writeTag("NOTE", bReminder.getMemo());
      } else throw new Exception("Invalid reminder type: " + reminderType);
      this.writeTags(reminder.getTags());
      this.writeEndSection("REMINDER");
    }
  }

  /* ========================================================================
   * writes all the transactions that pass the filter, updating the progress
   * about once per percent.
   */
  private void writeTransactions(RootAccount rootAccount, com.pelnovia.apps.md.controller.StatusMonitor statusMon) throws Exception {
    this.writeBeginSection("TXNS");
    TransactionSet transactionSet = rootAccount.getTransactionSet();
    float percentComplete = 0.11F;
    long count = transactionSet.getTransactionCount();
    // Spreads 80 steps of 0.01 from 0.11 toward 0.91. For example, with 8,000 transactions
    // txnsPerPercent is 100, so progress advances 0.01 after every 100 enumerated.
    long txnsPerPercent = count / 80L;
    long txnNum = 0;
    synchronized (transactionSet) {
      int i=0;
      for (Enumeration txns=transactionSet.getAllTransactions(); txns.hasMoreElements();) {
        // The counter advances for every enumerated transaction, including those the filter drops.
        // Progress therefore tracks position in the set, not the amount of output.
        txnNum++;
        if (txnNum >= txnsPerPercent) { percentComplete += 0.01F; statusMon.setPercentComplete(percentComplete); txnNum = 0L; }
        AbstractTxn txn = (AbstractTxn)txns.nextElement();
        // When no filter is set, every transaction passes.
        if (this.filter != null && !this.filter.containsTxn(txn)) continue;
        // Entries that are not ParentTxn are skipped here; writeParentTxn emits each parent's
        // splits inside that parent's SPLITS element.
        if (txn instanceof ParentTxn) this.writeParentTxn((ParentTxn)txn);
      }
    }
    this.writeEndSection("TXNS");
    // Setting a fixed value after the loop makes the reported figure independent of how the 0.01
    // steps added up.
    statusMon.setPercentComplete(0.91F);
  }

  /**
   * Cleared maps to X, unreconciled to a space, and every other status byte to lowercase x.
   */
  public static final String statusByteToStr(byte status) {
    switch (status) {
      case AbstractTxn.STATUS_CLEARED: return "X";
      case AbstractTxn.STATUS_UNRECONCILED: return " ";
    }
    return "x";
  }

  /* =================================================================================================
   * writes a single parentTxn, then writes the splits.
   */
  public void writeParentTxn(ParentTxn txn) throws Exception {
    // Holds the transaction's lock while its splits are written, and each split then takes its own
    // lock as well.
    synchronized (txn) {
      // Every split's PARENTAMT is formatted in this parent account's currency, not the split
      // account's.
      CurrencyType curr = txn.getAccount().getCurrencyType();
      this.writeBeginSection("PTXN");
      this.writeTag("TXNID", txn.getTxnId());
      this.writeTag("ACCTID", txn.getAccount().getAccountNum());
        this.writeTag("DESC", txn.getDescription());
      this.writeTag("STATUS", MDXMLDataWriter.statusByteToStr(txn.getStatus()));
      this.writeDateTag("DATE", txn.getDate());
      this.writeDateTimeTag("DTENTERED", txn.getDateEntered());
      this.writeDateTag("TAXDATE", txn.getTaxDate());
      this.writeTag("CHECKNUM", txn.getCheckNumber());
        this.writeTag("MEMO", txn.getMemo());
      this.writeTags(txn.getTags());
      this.writeBeginSection("SPLITS");
      int splitCount = txn.getSplitCount();
      for (int i=0; i<splitCount; i++) {
        this.writeSplit(txn.getSplit(i), curr);
      }
      this.writeEndSection("SPLITS");
      this.writeEndSection("PTXN");
    }
  }

  private void writeSplit(SplitTxn txn, CurrencyType parentCurr) throws Exception {
    synchronized (txn) {
      this.writeBeginSection("STXN");
      this.writeTag("TXNID", txn.getTxnId());
      Account acct = txn.getAccount();
      // A split with no account is still written, but without ACCTID or SPLITAMT, and the problem
      // is reported only on standard error.
      if (acct != null) this.writeTag("ACCTID", acct.getAccountNum());
      else System.err.println("Error: null account for split: " + txn);
        this.writeTag("DESC", txn.getDescription());
      this.writeAmtTag("PARENTAMT", parentCurr, txn.getParentAmount());
      if (acct != null) this.writeAmtTag("SPLITAMT", acct.getCurrencyType(), txn.getValue());
      this.writeTag("RAWRATE", txn.getRate());
      this.writeTag("STATUS", MDXMLDataWriter.statusByteToStr(txn.getStatus()));
      this.writeTags(txn.getTags());
      this.writeEndSection("STXN");
    }
  }
}

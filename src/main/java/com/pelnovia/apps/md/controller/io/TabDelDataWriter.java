/*
 * Exports a root account's data as a tab-delimited text file in three sections: currencies,
 * accounts, then transactions. Each section starts with a header row whose first cell begins with
 * '#', and a blank line follows the first two sections. writeAccounts drives the export: it stores
 * the root account and its currency table in fields that the row writers read, and reports
 * progress to a StatusMonitor as it goes. Every cell goes through a writeField overload that
 * encodes the value and appends a tab, so each row ends with a tab before its newline. Each parent
 * transaction is written as one row, followed by one row per split.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class TabDelDataWriter extends DataWriter {
  /**
   * Set by writeAccounts before any account row is written; writeAccountLine compares accounts
   * against it by identity to give the root a parent number of -1.
   */
  private RootAccount rootAccount;
  private CurrencyTable currencyTable;
  private File file;
  private DateFormat shortDateFormat;
  private DateFormat longDateFormat;
  /**
   * When set, accounts it does not match get no row, but their sub-accounts are still visited and
   * may still be written.
   */
  private AcctFilter accountFilter;

  /** Creates a writer that exports tab-delimited data to the given file */
  public TabDelDataWriter(File file) {
    this.file = file;
    // Used for every transaction date column here, since writeTransaction always asks for the
    // short format.
    shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    longDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
  }

  public void setAccountFilter(AcctFilter newAccountFilter) {
    this.accountFilter = newAccountFilter;
  }

  // maps the numeric account type code to its export label; unknown codes export as BANK
  private final static String accountTypeForNum(int acctType) {
    switch(acctType) {
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        return "CREDIT CARD";
      case Account.ACCOUNT_TYPE_INVESTMENT:
        return "INVESTMENT";
      case Account.ACCOUNT_TYPE_SECURITY:
        return "SECURITY";
      case Account.ACCOUNT_TYPE_ASSET:
        return "ASSET";
      case Account.ACCOUNT_TYPE_LIABILITY:
        return "LIABILITY";
      case Account.ACCOUNT_TYPE_LOAN:
        return "LOAN";
      case Account.ACCOUNT_TYPE_EXPENSE:
        return "EXPENSE";
      case Account.ACCOUNT_TYPE_INCOME:
        return "INCOME";
      default:
        return "BANK";
    }
  }

  /**
   * Progress goes to 0.02 at the start, 0.1 after the currencies and 0.15 after the accounts.
   * During the transactions it runs from 0.19 upward in steps of 0.01, and it is set to 1 once the
   * file has been closed.
   */
  public void writeAccounts(RootAccount rootAccount, StatusMonitor statusMon) throws Exception {
    this.rootAccount = rootAccount;
    currencyTable = rootAccount.getCurrencyTable();

    // -- write the data

    FileWriter out = new FileWriter(file);
    // The finally block closes the file whether or not the export succeeds; progress only reaches
    // 1 if no exception escapes.
    try {

    statusMon.setPercentComplete(.02f);

    writeCurrencyHeader(out);
    CurrencyType baseCurr = currencyTable.getBaseType();

    //Get Currency Lines
    writeCurrencyLine(out, baseCurr, baseCurr);

    Enumeration currs = currencyTable.getAllValues();
    // The base currency was already written first, so it is skipped here by identity to keep it
    // from appearing twice.
    while(currs.hasMoreElements()) {
      CurrencyType curr = (CurrencyType) currs.nextElement();
      if(curr!=baseCurr) { writeCurrencyLine(out, curr, baseCurr); }
    }
    out.write("\n");

    statusMon.setPercentComplete(.1f);

    //Get Account Lines
    writeAccountHeader(out);
    writeAccount(rootAccount, out);
    out.write("\n");

    statusMon.setPercentComplete(.15f);

    //Get Transaction Lines
    float percentComplete = .19f;
    long count = rootAccount.getTransactionSet().getTransactionCount();
    // Splits the transactions into about 80 progress steps. For example, 8000 transactions give a
    // step every 100, which lifts progress from 0.19 toward 0.99. With fewer than 80 transactions
    // the quotient is 0, so every transaction adds a step.
    long txnsPerPercent = count/80;
    long txnNum = 0;

    writeTransactionHeader(out);
    Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
    while (txns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)txns.nextElement();
      txnNum++;

      // -- update the status monitor
      if(txnNum>=txnsPerPercent) {
        percentComplete=percentComplete+.01f;
        statusMon.setPercentComplete(percentComplete);
        txnNum=0;
      }

      // When non-null, filter drops any transaction it does not contain.
      if ((filter != null) && (!filter.containsTxn(txn))) {
        continue;
      }

      // Only parent transactions get rows here; their splits are written beneath them by
      // writeTransaction, so split transactions met in the enumeration are skipped.
      if (txn instanceof ParentTxn) {
        writeTransaction(out, (ParentTxn)txn);
      }
    }

    } finally {
      // -- cleanup
      out.close();
    }
    statusMon.setPercentComplete(1);
  }

  private void writeCurrencyHeader(Writer out) throws Exception {
    //Write the header
    writeField(out, "#Currency ID");
    writeField(out, "Currency Name");
    writeField(out, "Rate");
    writeField(out, "Decimal Places");
    writeField(out, "Ticker Symbol");
    writeField(out, "Prefix");
    writeField(out, "Suffix");

    out.write("\n");
  }

  private void writeAccountHeader(Writer out) throws Exception {
    //Write the header
    writeField(out, "#Account#");
    writeField(out, "Parent Account#");
    writeField(out, "Account Name");
    writeField(out, "Account Type");
    writeField(out, "Currency");
    writeField(out, "Start Balance");

    out.write("\n");
  }

  private void writeTransactionHeader(Writer out) throws Exception {
    //Write the header
    out.write("#");
    writeField(out, "Date");
    writeField(out, "Tax Date");
    writeField(out, "Date Entered");
    writeField(out, "Check Number");
    writeField(out, "Memo");
    writeField(out, "Credit Status");
    writeField(out, "Credit Account");
    writeField(out, "Split Count");
    writeField(out, "Payee/Description");
    writeField(out, "Amount");
    writeField(out, "Rate");
    writeField(out, "Debit Account");
    writeField(out, "Debit Status");
    writeField(out, "Category");

    out.write("\n");
  }

  private void writeCurrencyLine(Writer out, CurrencyType curr, CurrencyType baseCurr) throws Exception {
    writeField(out, curr.getID());
    writeField(out, curr.getName());
    writeField(out, curr.getUserRate());
    writeField(out, curr.getDecimalPlaces());
    writeField(out, curr.getTickerSymbol());
    writeField(out, curr.getPrefix());
    writeField(out, curr.getSuffix());

    out.write("\n");
  }

  /**
   * Pre-order walk: an account's row comes before the rows of its sub-accounts, recursing to any
   * depth.
   */
  private void writeAccount(Account account, FileWriter out) throws Exception {
    writeAccountLine(account, out);
    for (int i = 0; i < account.getSubAccountCount(); i++) {
      writeAccount(account.getSubAccount(i), out);
    }
  }

  /**
   * Formats the millisecond timestamp with the long or short pattern; the short pattern keeps only
   * month, day and year.
   */
  private void writeField(Writer out, long date, boolean longFormat) throws Exception {
    if (longFormat) {
      out.write(StringUtils.encode(longDateFormat.format(new Date(date))) + '\t');
    } else {
      out.write(StringUtils.encode(shortDateFormat.format(new Date(date))) + '\t');
    }
  }
  private void writeField(Writer out, int value) throws Exception {
    out.write(StringUtils.encode(String.valueOf(value)) + '\t');
  }
  private void writeField(Writer out, double value) throws Exception {
    out.write(StringUtils.encode(String.valueOf(value)) + '\t');
  }
  private void writeField(Writer out, Object value) throws Exception {
    out.write(StringUtils.encode(String.valueOf(value)) + '\t');
  }
  private void writeField(Writer out, char ch) throws Exception {
    out.write(StringUtils.encode(String.valueOf(ch)) + '\t');
  }

  private void writeAccountLine(Account account, Writer out) throws Exception {
    // A filtered-out account returns before writing anything, not even its newline.
    if ((accountFilter != null) && (accountFilter.matches(account) == false)) {
      return;
    }
    writeField(out, account.getAccountNum());
    // The root has no parent account, so -1 stands in its parent column.
    if(account != rootAccount) { writeField(out, account.getParentAccount().getAccountNum()); }
    else { writeField(out, -1); }
    writeField(out, account.getAccountName());
    writeField(out, accountTypeForNum(account.getAccountType()));
    CurrencyType curr = account.getCurrencyType();
    writeField(out, curr.getID());
    // The start balance is formatted by the account's own currency, with '.' as the decimal
    // separator.
    writeField(out, curr.format(account.getStartBalance(),'.'));

    out.write("\n");
  }

  private void writeTransaction(Writer out, ParentTxn txn) throws Exception {
    // The parent row fills only the first ten of the fourteen header columns; Rate, Debit Account,
    // Debit Status and Category are filled by the split rows.
    writeField(out, txn.getDate(), false);
    writeField(out, txn.getTaxDate(), false);
    writeField(out, txn.getDateEntered(), false);

    writeField(out, txn.getCheckNumber());
    writeField(out, txn.getMemo());
    writeField(out, txn.getStatus());
    writeField(out, txn.getAccount().getAccountNum());
    writeField(out, txn.getSplitCount());
    writeField(out, txn.getDescription());
    // The amount uses the currency of the transaction's own account, which is also the destination
    // currency for every split's rate.
    CurrencyType destCurr = txn.getAccount().getCurrencyType();
    writeField(out, destCurr.format(txn.getValue(),'.'));

    out.write("\n");

    //Write the splits...
    synchronized (txn) {
      for (int s = 0; s < txn.getSplitCount(); s++) {
        SplitTxn split = txn.getSplit(s);
        Account srcAccount = split.getAccount();
        CurrencyType srcCurr = srcAccount.getCurrencyType();

        // Eight dashes fill the columns from Date through Split Count, so the split's own fields
        // land under Payee/Description onward.
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, "-");
        writeField(out, split.getDescription());
        // Each split's parent amount is formatted in the split account's currency.
        writeField(out, srcCurr.format(split.getParentAmount(),'.'));
        // The Rate cell comes from CurrencyTable.getUserRate, given the parent's currency, the
        // split account's currency and the split's stored rate.
        writeField(out, CurrencyTable.getUserRate(destCurr, srcCurr, split.getRate()));
        writeField(out, srcAccount.getAccountNum());
        writeField(out, split.getStatus());
        writeField(out, split.getAccount().getFullAccountName());
        out.write("\n");
      }
    }
  }

}

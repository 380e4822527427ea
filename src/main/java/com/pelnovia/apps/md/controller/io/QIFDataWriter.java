/*
 * Exports a RootAccount's account tree, securities, transactions and security price histories into
 * one QIF text file. Each field is written as a line tagged by its first character, and a "^" line
 * closes each record. writeAccounts drives a fixed order: a class header, category accounts,
 * register account headers, securities, each account's transactions, then prices. writeAccountInfo
 * recurses through sub-accounts and is called in three passes with different flags. The helpers
 * read the rootAccount field that writeAccounts sets, and one InvestFields instance is refilled
 * for each investment transaction, so two exports must not run on one instance at the same time.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountIterator;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SecurityType;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The target file and output currency are fixed at construction, while the account filter can be
 * replaced between writeAccounts calls.
 */
public class QIFDataWriter extends DataWriter {

  private File qifFile;
  /**
   * Bank amounts and opening balances are converted into this currency before formatting;
   * investment records use the currencies held in InvestFields instead.
   */
  private CurrencyType currency = null;
  /**
   * Set at the start of writeAccounts and read by writeSecurities, writeAccountInfo and
   * writeBankTransaction for the transaction and tag sets; null until the first export.
   */
  private RootAccount rootAccount = null;
  /**
   * Four-digit-year month/day format used for every D line and price date; SimpleDateFormat keeps
   * internal state while formatting, so it must not be shared across threads.
   */
  private DateFormat shortDateFormat;
  /**
   * Starts as the all-accounts filter; writeAccountInfo also treats null as matching every
   * account.
   */
  private AcctFilter accountFilter = AcctFilter.ALL_ACCOUNTS_FILTER;

  public QIFDataWriter(File qifFile, CurrencyType currency) {
    this.qifFile = qifFile;
    this.currency = currency;
    shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DateFormat fullDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

  }

  /**
   * Takes effect on the next writeAccounts call; passing null turns account filtering off.
   */
  public void setAccountFilter(AcctFilter newAccountFilter) {
    accountFilter = newAccountFilter;
  }

  /**
   * FileWriter creates or truncates the file before anything is written, and the finally block
   * closes it even when a write throws; in that case the exception skips the final 100% progress
   * report.
   */
  @Override
  public void writeAccounts(RootAccount rootAccount, StatusMonitor statusMon)
                    throws Exception {

    // Must be stored before any helper runs, because they read this field rather than taking the
    // root as a parameter.
    this.rootAccount = rootAccount;
    FileWriter out = new FileWriter(qifFile);
    try {

    // A single class record named after the root account opens the file.
    out.write("!Type:Class\n");
    out.write("N"+rootAccount.getAccountName()+"\n");
    out.write("D"+rootAccount.getAccountName()+"\n");
    out.write("^\n");

    statusMon.setPercentComplete(0.02F);

    // Category pass: each top-level non-register account is written as a header only, and
    // writeAccountInfo's recursion passes isCategory on, so all its descendants are written as
    // categories too.
    out.write("!Type:Cat\n");
    for (int i=0; i<rootAccount.getSubAccountCount(); i++) {
      Account subAcct = rootAccount.getSubAccount(i);       
      // catergory accounts are all the non-register accounts.
      if (!subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, false, true);
      }
    }

    statusMon.setPercentComplete(0.12F);

    // Headers of all register accounts are written before any transactions; registerAccountCount
    // counts only top-level register accounts, not sub-accounts reached by recursion.
    out.write("!Option:AutoSwitch\n");
     int registerAccountCount = 0;
    for (int i=0; i<rootAccount.getSubAccountCount(); i++) {
      Account subAcct = rootAccount.getSubAccount(i);       
      // First traversal writes the accounts but not any transactions.
      if (subAcct.isRegisterAccount()) {
        writeAccountInfo(out, subAcct, false, false);
        registerAccountCount++;
      }
    }

    // Securities are written between the account headers and the transactions; the list returned
    // by writeSecurities is reused below for the price blocks.
    statusMon.setPercentComplete(0.20F);

    // now write all of the security accounts...
    ArrayList<SecurityAccount> secAccounts = writeSecurities(out);

    // Second traversal writes the transactions.
     float percentPerAccount = (registerAccountCount == 0) ? 0.01F
                        : 0.80F / (float)registerAccountCount;
    // The counter now tracks how many accounts have been written. With 4 top-level register
    // accounts the step is 0.80/4 = 0.20, and progress after the last is 0.14 + 4*0.20 = 0.94.
    // With none, the step is 0.01 but is never used.
    registerAccountCount = 0;
    for (int i=0; i<rootAccount.getSubAccountCount(); i++) {
      Account subAcct = rootAccount.getSubAccount(i);       
      // Same top-level accounts in the same order as the header pass, now with writeTxns true, so
      // each account's header is written again followed by its transactions.
      if (subAcct.isRegisterAccount()) {
        // Write out the transactions of this account.
        writeAccountInfo(out, subAcct, true, false);
        registerAccountCount++;
        statusMon.setPercentComplete(0.14F +
                registerAccountCount*percentPerAccount);
      }
    }

    // Now write out the security prices
    writeSecurityPrices(out, secAccounts);

    } finally {
      out.close();
    }

    statusMon.setPercentComplete(1.0F);
  }


  /**
   * Writes one !Type:Prices block per security that has a ticker, with one "SYMBOL",price,"date"
   * line per stored snapshot; a security with a blank ticker gets no block at all, because price
   * lines are keyed by symbol.
   */
  private void writeSecurityPrices(Writer out,
                    ArrayList<SecurityAccount> secAccounts)
                    throws Exception {

    if (secAccounts.size() <= 0) {
        return;
    }
    for (Iterator<SecurityAccount> iter=secAccounts.iterator();
                    iter.hasNext(); ) {
      SecurityAccount secAcct = iter.next();
      CurrencyType sec = secAcct.getCurrencyType();
      String symbol = sec.getTickerSymbol();
      if (StringUtils.isBlank(symbol)) continue;
      int snapshotCount = sec.getSnapshotCount();
      out.write("!Type:Prices\n");
      for (int i=0; i<snapshotCount; i++) {
        CurrencyType.Snapshot snap = sec.getSnapshot(i);
        double price = snap.getUserRate();
        // The snapshot holds a user rate, and its reciprocal is written as the price, e.g. a rate
        // of 0.04 becomes 25; a zero rate is left at 0 to avoid dividing by zero.
        if (price != 0) price = 1.0/price;
        out.write("\""+symbol+"\"," + 
          StringUtils.formatRate(price, '.') +
          ",\""+ shortDateFormat.format(new Date(snap.getDate())) +"\"\n");
      }
      out.write("^\n");
    }
  }

  /**
   * Maps the security type to the text of its T line; any type not listed here is written as
   * Stock.
   */
  private String getSecurityType(SecurityAccount secAccount) {
      switch (secAccount.getSecurityType()) {
        case CD: return ("CD");
        case BOND: return ("BOND");
        case MUTUAL: return ("Mutual Fund");
        case OTHER: return ("Other");
        case OPTION: return ("Option");
        default: return ("Stock");
      }
  }

  /**
   * Collects the security accounts under the root in AccountIterator order, writes one
   * !Type:Security record for each, and returns them in that order; the account filter is not
   * consulted here.
   */
  private ArrayList<SecurityAccount> writeSecurities(Writer out)
                    throws Exception {
    ArrayList<SecurityAccount> securities = new ArrayList<SecurityAccount>();
    // Keyed by CurrencyType. Several security accounts can share one; for types other than bond
    // and CD only the first account met is kept, while bonds and CDs are always added so each gets
    // its own record.
    HashMap visited = new HashMap();
    // Walk the account list and build a list of the securities.
    for (AccountIterator ai = new AccountIterator(rootAccount); ai.hasNext(); ) {
      Account acct = ai.next();
      if (!(acct instanceof SecurityAccount)) continue;
      SecurityAccount secAcct = (SecurityAccount)acct;
      SecurityType secType = secAcct.getSecurityType();
      // if we've already seen this CurrencyType and it's not a bond or CD,
      // don't add it to the list.
      if (!secType.equals(SecurityType.BOND)
          && !secType.equals(SecurityType.CD)) {
        if (visited.containsKey(secAcct.getCurrencyType())) continue;
      }
      securities.add(secAcct);
      visited.put(secAcct.getCurrencyType(), secAcct);
    }

    // The security records are wrapped in a !Clear:AutoSwitch / !Option:AutoSwitch pair; with no
    // securities neither line is written and the empty list is returned.
    if (securities.size() > 0) {
        out.write("!Clear:AutoSwitch\n");
    } else {
        return securities;
    }
    for (Iterator<SecurityAccount> iter=securities.iterator(); iter.hasNext(); ) {
      SecurityAccount secAcct = iter.next();
      out.write("!Type:Security\n");
      out.write("N"+secAcct.getAccountName()+"\n");
      String symbol = secAcct.getCurrencyType().getTickerSymbol();
      // The S line is omitted for a blank ticker, matching writeSecurityPrices, which writes no
      // prices for such a security.
      if (!StringUtils.isBlank(symbol)) {
        out.write("S" + symbol + "\n");
      }
      out.write("T" + getSecurityType(secAcct) + "\n");
      out.write("^\n");
    }
    out.write("!Option:AutoSwitch\n");

    return securities;
  }

  /**
   * Writes one account's header and, when writeTxns is set, its opening balance and transactions,
   * then recurses into sub-accounts with the same flags, so a category's descendants are also
   * written as categories.
   */
  private void writeAccountInfo(Writer out, Account account, 
                    boolean writeTxns, boolean isCategory)
                    throws Exception {

    // Accounts rejected by the filter are skipped, but their sub-accounts are still visited.
    if (accountFilter == null || accountFilter.matches(account)) {

      // Security accounts get no account record here, and the return also skips their sub-account
      // loop; writeSecurities exports them instead.
      if (account instanceof SecurityAccount) return;

      // Category records sit under the !Type:Cat header written by writeAccounts, so only register
      // accounts get the !Account marker.
      if (!isCategory) out.write("!Account\n");

      boolean isInvestment = false;
      out.write("N"+account.getFullAccountName()+"\n");
      // Bank accounts use the bank name as the description line; every other account repeats its
      // full name.
      if (account instanceof BankAccount) {
        out.write("D"+((BankAccount)account).getBankName()+"\n");
      } else {
        out.write("D"+account.getFullAccountName()+"\n");
      }
      int acctType = account.getAccountType();
      String acctTypeStr = "";
      // acctTypeStr becomes the !Type: header of the transaction block; any account type not
      // listed is written and exported as Bank.
      switch (acctType) {
      case Account.ACCOUNT_TYPE_BANK: 
          out.write("TBank\n");
          acctTypeStr = "Bank";
          break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD: 
          out.write("TCCard\n");
          acctTypeStr = "CCard";
          break;
      case Account.ACCOUNT_TYPE_INVESTMENT: 
          out.write("TInvst\n");
          isInvestment = true; 
          acctTypeStr = "Invst";
          break;
      case Account.ACCOUNT_TYPE_EXPENSE: 
          out.write("E\n");
          acctTypeStr = "Expense";
          break;
      case Account.ACCOUNT_TYPE_INCOME: 
          out.write("I\n");
          acctTypeStr = "Income";
          break;
      default: 
          out.write("TBank\n");
          acctTypeStr = "Bank";
      }
      out.write("^\n");

      if (writeTxns) {
        out.write("!Type:"+acctTypeStr+"\n");
        // Write the starting balance as a transaction
        if (account.getStartBalance() != 0 && filter == null) {
          out.write("D"+shortDateFormat.format(new Date(0))+"\n");
          CurrencyType curr = account.getCurrencyType();
          out.write("T"+currency.format(
            CurrencyTable.convertValue(
                                account.getStartBalance(),
                                curr, currency), '.')+"\n"
            );
          out.write("CX\n");
          out.write("N\n");
          out.write("POpening Balance\n");
          out.write("M\n");
          out.write("L[Start Balance]\n");
          out.write("^\n");
        }
        // The whole transaction set is scanned once per exported account and matched by account,
        // so the cost grows with accounts times transactions.
        Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
        while (txns.hasMoreElements()) {
          AbstractTxn txn = (AbstractTxn) txns.nextElement();
          
          if (!account.equals(txn.getAccount())) continue;

          if (filter != null && !filter.containsTxn(txn)) continue;

          // Handle the transaction types...
          if (isInvestment) {
            writeInvestTxn(out, txn);
          } else {
            // Bank, Cash, CCard, Asset, Expense, Income, or Liability
            if (txn instanceof ParentTxn) {
              writeBankTransaction(out, (ParentTxn)txn, account);
            } else if (txn instanceof SplitTxn) {
              writeBankTransaction(out, (SplitTxn)txn, account);
            } else {
              System.err.println("unknown transaction type: "+
              txn.getClass());
            }
          }
        }
      }
    }

    for (int i=0; i<account.getSubAccountCount(); i++) {
      writeAccountInfo(out, account.getSubAccount(i),
                    writeTxns, isCategory);
    }
  }

  private static String getSecurityName(Account security) {
      return (security == null) ? "" : (security.getAccountName());
  }

  /**
   * Income and expense categories are written by full name, and any other type is bracketed, e.g.
   * [Savings]; null gives an empty string. This decides by account type, while
   * writeBankTransaction decides by isRegisterAccount.
   */
  private static String acctName(Account acct) {
    if (acct == null) return "";
    switch (acct.getAccountType()) {
    case Account.ACCOUNT_TYPE_EXPENSE:
    case Account.ACCOUNT_TYPE_INCOME:
      return acct.getFullAccountName();
    default:
      return "["+acct.getFullAccountName()+"]";
    }
  }

  /**
   * Converts the stored price into a user rate between the transaction and security currencies and
   * formats its reciprocal, e.g. a rate of 0.5 is written as 2; a zero rate stays 0.
   */
  private static String securityPrice(InvestFields fields) {
    double price = CurrencyUtil.getUserRate(fields.curr, fields.secCurr,
                        fields.price);
    if (price != 0.0) price = 1.0/price;
    return StringUtils.formatRate(price, '.');
  }

  /**
   * Reused for every investment transaction: setFieldStatus refills it, so its contents always
   * describe the transaction currently being written.
   */
  private InvestFields fields = new InvestFields();

  /**
   * Writes one investment record: the date, an N action line, the fields that InvestFields marks
   * as present, an optional O fee line and the closing ^. Amounts, shares and fees are written as
   * absolute values, so the action name carries the direction.
   */
  private void writeInvestTxn(Writer out, AbstractTxn txn)
                    throws Exception {
    fields.setFieldStatus(txn);
    out.write("D"+shortDateFormat.format(new Date(txn.getDate()))+"\n");
    switch (fields.txnType) {
    case BUY:
      out.write("NBuy\n");
      if (fields.hasSecurity)
          out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
          out.write("I" + securityPrice(fields)+"\n");
      if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      // U and T both carry the same absolute transaction amount.
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      break;
    case SELL:
      out.write("NSell\n");
      if (fields.hasSecurity)
          out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
          out.write("I" + securityPrice(fields) + "\n");
      if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      break;
    case BUY_XFER:
      out.write("NBuyX\n");
      if (fields.hasSecurity) {
        if (fields.hasSecurity)
          out.write("Y"+getSecurityName(fields.security)+"\n");
        if (fields.hasPrice)
          out.write("I" + securityPrice(fields)+ "\n");
        if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      }
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      // Transfer variants add the other account in an L line and repeat the absolute amount in a $
      // line.
      if (fields.hasXfrAcct) {
          out.write("L"+acctName(fields.xfrAcct)+"\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      }
      break;
    case SELL_XFER:
      out.write("NSellX\n");
      if (fields.hasSecurity)
          out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
          out.write("I" + securityPrice(fields)+ "\n");
      if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasXfrAcct) {
          out.write("L"+acctName(fields.xfrAcct)+"\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      }
      break;
    case DIVIDEND:
      out.write("NDiv\n");
      if (fields.hasSecurity)
        out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasAmount)
        out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
        out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      break;
    case DIVIDEND_REINVEST:
      out.write("NReinvDiv\n");
      if (fields.hasSecurity)
        out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
        out.write("I"+securityPrice(fields)+"\n");
      if (fields.hasShares)
        out.write("Q"+fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      if (fields.hasAmount)
        out.write("T"+fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      break;
    case DIVIDENDXFR:
      out.write("NDivX\n");
      if (fields.hasSecurity)
        out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasAmount)
        out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
        out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasXfrAcct) {
        out.write("L"+acctName(fields.xfrAcct)+"\n");
        out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      }
      break;
    case SHORT:
      out.write(fields.xfrAcct == null ? "NCGShort\n" : "NCGShortX\n");
      if (fields.hasSecurity)
        out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
          out.write("I" + securityPrice(fields)+ "\n");
      if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasXfrAcct) {
          out.write("L"+acctName(fields.xfrAcct)+"\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      }
      break;
    case COVER:
      out.write(fields.hasXfrAcct ? "NCGLongX\n" : "NCGLong\n");
      if (fields.hasSecurity)
        out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasPrice)
          out.write("I" + securityPrice(fields)+ "\n");
      if (fields.hasShares)
          out.write("Q" + fields.secCurr.format(Math.abs(fields.shares),'.')+"\n");
      if (fields.hasAmount)
          out.write("U" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasXfrAcct) {
          out.write("L"+acctName(fields.xfrAcct)+"\n");
          out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      }
      break;
    case MISCINC:
      out.write("NMiscInc\n");
      // Misc income and expense test the security object directly instead of hasSecurity, always
      // write the memo line, and name a category rather than a transfer account.
      if (fields.security != null)
          out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      out.write("M"  + fields.memo + "\n");
      if (fields.hasCategory) {
        out.write("L"  + acctName(fields.category) +"\n");
      }
      break;
    case MISCEXP:
      out.write("NMiscExp\n");
      if (fields.security != null) out.write("Y"+getSecurityName(fields.security)+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      out.write("M"  + fields.memo + "\n");
      if (fields.hasCategory) {
        out.write("L"  + acctName(fields.category) +"\n");
      }
      break;
    default:
      // The sign of the amount picks XOut or XIn, because the amount itself is written as an
      // absolute value.
      out.write(fields.amount < 0 ? "NXOut\n" : "NXIn\n");
      out.write("P"+fields.payee+"\n");
      if (fields.hasAmount)
          out.write("T" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      if (fields.hasXfrAcct)
          out.write("L"+acctName(fields.xfrAcct)+"\n");
      out.write("$" + fields.curr.format(Math.abs(fields.amount),'.')+"\n");
      break;
    }
    // The fee line is shared by every action and comes just before the record terminator.
    if (fields.hasFee) {
      out.write("O" + fields.curr.format(Math.abs(fields.fee),'.')+"\n");
    }
    out.write("^\n");
  }

  /**
   * Writes a parent transaction as one bank record: date, converted total, status, check number,
   * payee and encoded memo, then S/E/$ lines when there is more than one split, or a single L line
   * for exactly one split.
   */
  private void writeBankTransaction(Writer out,
                                    ParentTxn txn, Account account)
                            throws Exception {
    CurrencyType curr = account.getCurrencyType();
    out.write("D"+shortDateFormat.format(new Date(txn.getDate()))+"\n");
    long convertedValue =
        CurrencyTable.convertValue(txn.getValue(), curr, currency);
    out.write("T"+ currency.format(convertedValue, '.')+ "\n");
    out.write("C"+txn.getStatusChar()+"\n");
    out.write("N"+txn.getCheckNumber()+"\n");
    out.write("P"+txn.getDescription()+"\n");
    out.write("M" + StringUtils.encode(txn.getMemo())+"\n");
    // Holds the transaction's monitor while the split count and splits are read; this only
    // excludes other code that synchronizes on the same transaction.
    synchronized (txn) {
	    int numSplits = txn.getSplitCount();
	    if (numSplits > 1) {
	      for (int i=0; i<numSplits; i++) {
		SplitTxn split = txn.getSplit(i);
		Account otherAcct = split.getAccount();
		String othrAcctStr = otherAcct.getFullAccountName();
		// Register accounts are bracketed and categories are not, e.g. [Checking] versus
		// Groceries.
		if (otherAcct.isRegisterAccount()) {
		  othrAcctStr = "["+othrAcctStr+"]";
		}
                out.write("S"+othrAcctStr);
		
		// If there are tags then write them
		TxnTag[] tags = rootAccount.getTxnTagSet().getTagsForTxn(split);
		// Tags follow the account after a slash and are joined by hyphens, e.g.
		// Groceries/food-weekly; with no tags the name stands alone.
		if (tags != null && tags.length>0) {
		    out.write('/');
		    for (int tagi=0;tagi<tags.length;tagi++) {
			if (tagi != 0) out.write('-');
			out.write(tags[tagi].getName());
		    }
		}
                out.write("\n");
		
                out.write("E"+split.getDescription()+"\n");
		// Each split amount is converted from the register account's currency into the export
		// currency, as the total is.
		out.write("$"+ currency.format(CurrencyTable.convertValue(
		    split.getParentAmount(), curr, currency), '.')+"\n");
	      }
	    } else if (numSplits == 1) {
	      // A single split becomes one L line in the same account/tag form, with no S, E or $
	      // lines; a transaction with no splits gets no category line.
	      AbstractTxn split = txn.getSplit(0);
	      Account othrAcct = split.getAccount();
	      String othrAcctStr = othrAcct.getFullAccountName();
	      if (othrAcct.isRegisterAccount()) {
		othrAcctStr = "["+othrAcctStr+"]";
	      }
		
		// If there are tags then write them
		TxnTag[] tags = rootAccount.getTxnTagSet().getTagsForTxn(split);
		if (tags != null && tags.length>0) {
		    othrAcctStr += "/";
		    for (int tagi=0;tagi<tags.length;tagi++) {
			if (tagi != 0) othrAcctStr += "-";
			othrAcctStr += tags[tagi].getName();
		    }
		}

	      out.write("L"+othrAcctStr+"\n");
	    }
    }
    out.write("^\n");
  }

  /**
   * Writes a split as a record in its own account's register: converted value, status and
   * description, plus an L line naming the other side's account when one exists; no check number,
   * memo or tags are written.
   */
  private void writeBankTransaction(Writer out,
                                    SplitTxn txn, Account account)
                                    throws Exception {
    synchronized (txn) {
	    CurrencyType curr = account.getCurrencyType();
	    out.write("D"+shortDateFormat.format(new Date(txn.getDate()))+"\n");
	    long convertedValue =
		CurrencyTable.convertValue(txn.getValue(), curr, currency);
	    out.write("T"+ currency.format(convertedValue, '.')+
				"\n");
	    out.write("C"+txn.getStatusChar()+"\n");
	    out.write("P"+txn.getDescription()+"\n");
	    int numOtherTxns = txn.getOtherTxnCount();
	    if (numOtherTxns > 0) {
	      // Only the account of the first other transaction is used, even when there are several.
	      Account othrAcct = txn.getOtherTxn(0).getAccount();
	      String othrAcctStr = othrAcct.getFullAccountName();
	      if (othrAcct.isRegisterAccount()) {
		othrAcctStr = "["+othrAcctStr+"]";
	      }
	      out.write("L"+othrAcctStr+"\n");
	    }
    }
    out.write("^\n");
  }
}

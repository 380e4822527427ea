/*
 * Feeds small QIF texts through QIFDataReader into a fresh root and checks the accounts, balances
 * and transactions that result. Dates are checked directly through parseQuickenDate. Every other
 * test writes a temp file and reads it the way read describes, sometimes twice into the same root.
 * Reading twice checks that nothing is added, or that a second section type also works. Balances
 * are compared in cents.
 */
package com.pelnovia.apps.md.controller.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;

/** The rules QIF import rests on: date formats, split and transfer mapping, duplicates, bad lines. */
public class QIFDataReaderRulesTest {

  /**
   * Each test builds its own root on the default USD table, so no account carries over between
   * tests.
   */
  private static RootAccount newRoot() {
    CurrencyTable t = CurrencyTable.createDefaultTable("USD");
    return new RootAccount(t.getBaseType(), t);
  }

  /**
   * Writes one line per argument to a temp file that is removed when the JVM exits.
   */
  private static File qif(String... lines) throws Exception {
    File f = File.createTempFile("rules", ".qif");
    f.deleteOnExit();
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  /** As ImportWindow reads a file from another program, MMDDYY. */
  private static void read(RootAccount root, File f) throws Exception {
    new QIFDataReader(root, f, null, '.', root.getCurrencyTable().getBaseType(), (byte) 0, false, (byte) 1,
        new com.pelnovia.apps.md.view.resources.Resources())
        .readTransactions(null);
  }

  private static Account find(Account parent, String name) {
    for (int i = 0; i < parent.getSubAccountCount(); i++) {
      Account a = parent.getSubAccount(i);
      if (name.equals(a.getAccountName())) return a;
    }
    return null;
  }

  /**
   * Parses with format code fmt and packs the result as yyyymmdd, so 12/25/2003 under code 1 gives
   * 20031225.
   */
  private static int date(String s, int fmt) {
    return Util.convertLongDateToInt(QIFDataReader.parseQuickenDate(s, (byte) fmt));
  }

  @Test
  public void datesAreReadInTheChosenOrderWithSeparatorsCompactFormsAndShortYears() {
    // Code 1 reads month first, 2 day first and 3 year first, with or without separators; 122503
    // under code 1 is 12, 25, 03.
    assertEquals(20031225, date("12/25/2003", 1));
    assertEquals(20031225, date("25/12/2003", 2));
    assertEquals(20031225, date("2003/12/25", 3));
    assertEquals(20031225, date("20031225", 3));
    assertEquals(20031225, date("122503", 1));
    assertEquals("a dot puts the day first when no format is chosen", 20031225, date("25.12.03", 0));
    assertEquals("Quicken's apostrophe year", 19980105, date("1/ 5'98", 1));
    // A two-digit year 05 lands in 2005, while '98 landed in 1998.
    assertEquals(20050105, date("1/5/05", 1));
  }

  @Test
  public void splitsMapToTransfersExpensesAndIncomeByBracketsAndSign() throws Exception {
    RootAccount root = newRoot();
    // -70.00 is -50 - 30 + 10. The bracketed [Savings] becomes a bank account and a transfer;
    // unbracketed negative and positive splits become an expense and an income category.
    read(root, qif("!Type:Bank", "D01/10/2026", "T-70.00", "PMixed", "S[Savings]", "$-50.00",
        "SFood", "$-30.00", "SRefund", "$10.00", "^"));
    Account bank = find(root, "Imported Bank Account");
    Account savings = find(root, "Savings"), food = find(root, "Food"), refund = find(root, "Refund");
    assertEquals(Account.ACCOUNT_TYPE_BANK, savings.getAccountType());
    assertEquals(Account.ACCOUNT_TYPE_EXPENSE, food.getAccountType());
    assertEquals(Account.ACCOUNT_TYPE_INCOME, refund.getAccountType());
    // The bank loses 70.00 and Savings gains the 50.00 moved to it, both in cents.
    assertEquals(-7000, bank.getBalance());
    assertEquals(5000, savings.getBalance());
    ParentTxn p = (ParentTxn) root.getTransactionSet().getTransactionsForAccount(bank).getTxnAt(0);
    assertEquals(3, p.getSplitCount());
    assertEquals(20260110, p.getDateInt());
  }

  @Test
  public void theOtherSideOfATransferAndASecondReadOfTheFileAddNothing() throws Exception {
    File f = File.createTempFile("two-accounts", ".qif");
    f.deleteOnExit();
    // The fixture is copied out of the test resources because the reader takes a File.
    try (InputStream in = getClass().getResourceAsStream("/importexport/two-accounts.qif")) {
      Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    RootAccount root = newRoot();
    read(root, f);
    Account bank = find(root, "My Bank"), savings = find(root, "My Savings");
    assertEquals(70000, bank.getBalance());
    assertEquals("the transfer written in both sections counts once", 20000, savings.getBalance());
    long txns = root.getTransactionSet().getTransactionCount();
    // A second read of the same file into the same root must change neither the balances nor the
    // transaction count.
    read(root, f);
    assertEquals(70000, bank.getBalance());
    assertEquals(20000, savings.getBalance());
    assertEquals(txns, root.getTransactionSet().getTransactionCount());
  }

  @Test
  public void aBuysCommissionIsItsFeeAndADividendWithNoCategoryStillBringsItsCashIn() throws Exception {
    RootAccount root = newRoot();
    // The buy is 10 shares at 20.00 plus 5.00 commission, totalling 205.00; the dividend record
    // has no L category line.
    read(root, qif("!Account", "NBroker", "TInvst", "^", "!Type:Invst",
        "D01/20/2026", "NBuy", "YACME", "I20", "Q10", "O5.00", "T205.00", "^",
        "D01/25/2026", "NDiv", "YACME", "T12.00", "^"));      // as QIFDataWriter writes a dividend
    Account broker = find(root, "Broker");
    // Cash falls by the 205.00 buy and rises by the 12.00 dividend, giving -19300 cents.
    assertEquals(-20500 + 1200, broker.getBalance());

    // the register (InvestFields) shows the commission as the buy's fee, as QIFDataWriter exports it
    java.util.Enumeration<?> e = root.getTransactionSet().getAllTransactions();
    ParentTxn buy = null;
    while (e.hasMoreElements()) {
      AbstractTxn t = (AbstractTxn) e.nextElement();
      // The import keeps the investment action in the check number field, so the buy is found by
      // "Buy".
      if (t instanceof ParentTxn && t.getAccount() == broker && "Buy".equals(t.getCheckNumber())) buy = (ParentTxn) t;
    }
    com.pelnovia.apps.md.view.gui.txnreg.InvestFields f = new com.pelnovia.apps.md.view.gui.txnreg.InvestFields();
    f.setFieldStatus(com.pelnovia.apps.md.model.InvestTxnType.BUY, buy);
    // 500 is the 5.00 commission and 20000 is the 10 shares at 20.00.
    assertEquals(500, f.fee);
    assertEquals(20000, f.amount);
  }

  @Test
  public void anUnknownLineIsSkippedAndASplitAmountOutOfContextIsDropped() throws Exception {
    RootAccount root = newRoot();
    // The two lines before any section are skipped. $-99.00 has no S line before it, so it is
    // dropped and the L line gives the only split.
    read(root, qif("Garbage that is no section", "more garbage", "!Type:Bank",
        "D01/11/2026", "T-12.00", "$-99.00", "PCafe", "LDining", "^"));
    Account bank = find(root, "Imported Bank Account");
    assertNotNull(bank);
    assertEquals(-1200, bank.getBalance());
    AbstractTxn t = root.getTransactionSet().getTransactionsForAccount(bank).getTxnAt(0);
    assertEquals(1, ((ParentTxn) t).getSplitCount());
    assertEquals(Account.ACCOUNT_TYPE_EXPENSE, find(root, "Dining").getAccountType());
  }

  @Test
  public void aBlankLineAfterTheLastRecordIsNoTransaction() throws Exception {
    RootAccount root = newRoot();
    // The empty last string adds a blank line after the final ^.
    read(root, qif("!Type:Bank", "D01/12/2026", "T-8.00", "PBakery", "LFood", "^", ""));
    Account bank = find(root, "Imported Bank Account");
    assertEquals(1, root.getTransactionSet().getTransactionsForAccount(bank).getSize());
    assertEquals(-800, bank.getBalance());

    // The same check for an investment section, read into the same root.
    read(root, qif("!Account", "NBroker", "TInvst", "^", "!Type:Invst",
        "D01/20/2026", "NBuy", "YACME", "I20", "Q10", "T200.00", "^", ""));
    Account broker = find(root, "Broker");
    assertEquals(1, root.getTransactionSet().getTransactionsForAccount(broker).getSize());
    assertEquals(-20000, broker.getBalance());
  }

  @Test
  public void aTradeGoesToTheSecurityOfItsOwnNameNotOneWhoseNameHoldsIt() throws Exception {
    RootAccount root = newRoot();
    // ACME Fund is bought first. The second buy names ACME, which the first account's name
    // contains, and it must open its own account.
    read(root, qif("!Account", "NBroker", "TInvst", "^", "!Type:Invst",
        "D01/20/2026", "NBuy", "YACME Fund", "I20", "Q10", "T200.00", "^",
        "D01/21/2026", "NBuy", "YACME", "I10", "Q5", "T50.00", "^"));
    Account broker = find(root, "Broker");
    assertNotNull("ACME has its own security account", find(broker, "ACME"));
    // Security balances follow shares: 10 against 5 gives the factor of two.
    assertEquals(find(broker, "ACME").getBalance() * 2, find(broker, "ACME Fund").getBalance());
  }
}

/*
 * Builds a small SQLite bundle in the shape the converter reads and imports it through the running
 * program. qemBundle creates every table in TABLES. It then inserts one account, one payee, one
 * category tag, and one -25.00 payment with a single cash-flow entry pointing at that tag. Each
 * test starts the import, polls until the open file changes to one holding QEM Checking, and
 * checks the converted accounts and amounts. The tests run in name order, and the second reuses
 * the program the first started, rewriting a fresh bundle's amounts before importing it.
 */
package com.pelnovia.apps.qemconvert;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * Import of a QEM data file (a ".quickendata" bundle whose "data" file is SQLite): the program
 * converts it into a new data file. The bundle is built here with the tables and columns that
 * QEMConverter15 reads (entity 37 is a category tag).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QEMConvertJobTest {

  /**
   * Each entry is a table name with its column list, placed after CREATE TABLE as it stands.
   * Column order must match the positional VALUES lists in qemBundle.
   */
  private static final String[] TABLES = {
    "ZACCOUNTTYPE(Z_PK INTEGER, ZNAME TEXT, ZDELETIONCOUNT INTEGER)",
    "ZACCOUNT(Z_PK INTEGER, ZNAME TEXT, ZTYPE INTEGER, ZCURRENCY TEXT, ZCREATIONDATE REAL, ZUSERDESCRIPTION TEXT,"
        + " ZNOTES TEXT, ZONLINEBANKINGROUTINGNUMBER TEXT, ZONLINEBANKINGACCOUNTNUMBER TEXT, ZTAXABLE INTEGER,"
        + " ZACTIVE INTEGER, ZFINANCIALINSTITUTION INTEGER, ZDELETIONCOUNT INTEGER)",
    "ZFINANCIALINSTITUTION(Z_PK INTEGER, ZNAME TEXT, ZDELETIONCOUNT INTEGER)",
    "ZUSERPAYEE(Z_PK INTEGER, ZNAME TEXT, ZDELETIONCOUNT INTEGER)",
    "ZFIPAYEE(Z_PK INTEGER, ZNAME TEXT, ZDELETIONCOUNT INTEGER)",
    "ZTAG(Z_PK INTEGER, Z_ENT INTEGER, ZPARENTCATEGORY INTEGER, ZNAME TEXT, ZUSERDESCRIPTION TEXT, ZTAXRELATED INTEGER,"
        + " ZDELETIONCOUNT INTEGER)",
    "ZCASHFLOWTRANSACTIONENTRY(Z_PK INTEGER, ZPARENT INTEGER, ZAMOUNT REAL, ZCATEGORYTAG INTEGER, ZNOTE TEXT,"
        + " ZQUICKENID INTEGER, ZSEQUENCENUMBER INTEGER, ZTRANSFER INTEGER, ZDELETIONCOUNT INTEGER)",
    "ZCASHFLOWACTION(Z_PK INTEGER, ZNAME TEXT, ZDELETIONCOUNT INTEGER)",
    "ZTRANSACTION(Z_PK INTEGER, Z_ENT INTEGER, ZENTEREDDATE REAL, ZMODIFICATIONDATE REAL, ZNOTE TEXT, ZACCOUNT INTEGER,"
        + " ZTARGETACCOUNT INTEGER, ZUSERPAYEE INTEGER, ZFIPAYEE INTEGER, ZAMOUNT REAL, ZRECONCILESTATUS INTEGER,"
        + " ZACTION INTEGER, ZCHECKNUMBER TEXT, ZQUICKENID INTEGER, ZDELETIONCOUNT INTEGER)",
    "ZGENERICCOMPONENT(Z_PK INTEGER, ZNAME TEXT, ZTYPE INTEGER, ZDELETIONCOUNT INTEGER)",
    "ZGENERICTYPE(Z_PK INTEGER, ZGENERICCOMPONENTCLASSNAME TEXT)",
    "Z_9USERTAGS(Z_9CASHFLOWTRANSACTIONENTRIES INTEGER, Z_39USERTAGS1 INTEGER)",
    "ZBUDGETLINEITEM(Z_PK INTEGER, ZTAGBUNDLE INTEGER, ZBUDGET INTEGER)",
    "ZBUDGETTARGET(ZLINEITEM INTEGER, ZAMOUNT REAL)",
    "ZCASHFLOWTAGBUNDLE(Z_PK INTEGER, ZCATEGORYTAG INTEGER)",
    "ZSCHEDULEENTRY(ZTRANSACTION INTEGER, ZPATTERN TEXT)",
  };

  /** 2026-01-10 12:00 UTC as a Core Data time stamp (seconds since 2001-01-01 UTC). */
  private static final double JAN_10_2026 = (1768046400000L - 978307200000L) / 1000.0;

  /**
   * Runs one statement with the values bound by position, starting at parameter 1.
   */
  private static void row(Connection c, String sql, Object... values) throws Exception {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  static File qemBundle(File dir) throws Exception {
    File bundle = new File(dir, "Books.quickendata");
    // The bundle is a directory, and its data file is the SQLite database created on the first
    // connection.
    bundle.mkdirs();
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(bundle, "data"))) {
      try (Statement s = c.createStatement()) {
        for (String t : TABLES) s.execute("CREATE TABLE " + t);
      }
      row(c, "INSERT INTO ZACCOUNTTYPE VALUES (?, ?, 0)", 1, "Checking");
      // Account 1 has type 1, the Checking account type above, currency USD, and is marked active.
      row(c, "INSERT INTO ZACCOUNT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 0, 0)",
          1, "QEM Checking", 1, "USD", JAN_10_2026, "from QEM", "", "", "");
      row(c, "INSERT INTO ZUSERPAYEE VALUES (?, ?, 0)", 1, "Market Hall");
      row(c, "INSERT INTO ZTAG VALUES (?, 37, NULL, ?, ?, 0, 0)", 1, "Groceries", "food");
      // Transaction 1 belongs to account 1 and payee 1, with the note weekly, amount -25.0 and
      // Quicken id 1001.
      row(c, "INSERT INTO ZTRANSACTION VALUES (?, 0, ?, ?, ?, ?, 0, ?, 0, ?, 0, 0, ?, ?, 0)",
          1, JAN_10_2026, JAN_10_2026, "weekly", 1, 1, -25.0, "", 1001);
      // The single entry of transaction 1 carries the whole -25.0 and points at category tag 1.
      row(c, "INSERT INTO ZCASHFLOWTRANSACTIONENTRY VALUES (?, ?, ?, ?, ?, ?, 0, NULL, 0)",
          1, 1, -25.0, 1, "", 2001);
    }
    return bundle;
  }

  @Test
  public void importOfAQemBundleMakesANewFileWithItsAccountsCategoriesAndTransactions() throws Exception {
    PelnoviaGUI gui = start().getGUI();
    File bundle = qemBundle(home);
    // the program offers this import on the Mac only (PelnoviaGUI.importFile)
    PelnoviaGUI.isMac = true;
    later(() -> gui.importFile(bundle));
    RootAccount converted = null;
    RootAccount first = gui.getCurrentAccount();
    // Checks up to 200 times, 100 ms apart (about 20 seconds), for the open file to be a new one
    // that holds QEM Checking.
    for (int i = 0; i < 200; i++, Thread.sleep(100)) {
      RootAccount r = gui.getCurrentAccount();
      if (r != first && r != null && find(r, "QEM Checking") != null) { converted = r; break; }
    }
    assertNotNull("the converted file is the open one", converted);
    Account checking = find(converted, "QEM Checking");
    assertEquals(Account.ACCOUNT_TYPE_BANK, checking.getAccountType());
    Account groceries = find(converted, "Groceries");
    assertNotNull(groceries);
    assertEquals("a category used by a payment is an expense", Account.ACCOUNT_TYPE_EXPENSE, groceries.getAccountType());
    // The bundle's -25.0 dollars becomes -2500 cents.
    assertEquals(-2500, checking.getBalance());
    AbstractTxn t = converted.getTransactionSet().getTransactionsForAccount(checking).getTxnAt(0);
    assertEquals("Market Hall", t.getDescription());
    // The time stamp used for both entry and modification converts to this date integer.
    assertEquals(20260110, t.getDateInt());
  }

  @Test
  public void openingBalanceOfAFewHundredThousandKeepsItsCents() throws Exception {
    PelnoviaGUI gui = Main.mainObj == null ? start().getGUI() : gui();   // started by the first case
    // A separate directory keeps this bundle apart from the first case's bundle.
    File bundle = qemBundle(new File(home, "second"));
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(bundle, "data"))) {
      // Renaming the payee to Opening Balance and removing the category turns the amount into the
      // account's start balance. 300000.01 must become 30000001 cents without losing the last
      // cent.
      row(c, "UPDATE ZUSERPAYEE SET ZNAME = ?", "Opening Balance");
      row(c, "UPDATE ZTRANSACTION SET ZAMOUNT = ?", 300000.01);
      row(c, "UPDATE ZCASHFLOWTRANSACTIONENTRY SET ZAMOUNT = ?, ZCATEGORYTAG = NULL", 300000.01);
    }
    PelnoviaGUI.isMac = true;
    RootAccount first = gui.getCurrentAccount();
    later(() -> gui.importFile(bundle));
    Account checking = null;
    // Uses the same polling as the first case, ending once QEM Checking is found in a newly opened
    // file.
    for (int i = 0; i < 200 && checking == null; i++, Thread.sleep(100)) {
      RootAccount r = gui.getCurrentAccount();
      if (r != first && r != null) checking = find(r, "QEM Checking");
    }
    assertNotNull("the converted file is the open one", checking);
    assertEquals(30000001, checking.getStartBalance());
  }
}

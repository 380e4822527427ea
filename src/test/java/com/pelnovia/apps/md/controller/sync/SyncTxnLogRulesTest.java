/*
 * Builds a small file with one bank account and two expense categories, feeds text logs to
 * SyncTxnReaderX synchronously and checks the resulting parent transactions. Each log is the
 * records joined by newlines. apply returns the reader's error, which is null when every record
 * applied. add builds a one-split bank transaction with a timestamp, so the order of deletes and
 * changes can be tested.
 */
package com.pelnovia.apps.md.controller.sync;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;

/**
 * The rules a transaction log from another device is applied by (SyncTxnReaderX): add, modify by
 * sync id, delete with a tombstone that wins over older changes, unknown accounts, and an
 * unsupported record that stops the log but keeps what was applied.
 */
public class SyncTxnLogRulesTest {
  private RootAccount root;
  private Account bank, food, fuel;

  @Before
  public void makeFile() throws Exception {
    CurrencyTable table = new CurrencyTable();
    // A single USD currency serves as the base for all three accounts.
    CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101,
                                        CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    table.setBaseType(usd);
    root = new RootAccount(usd, table);
    bank = Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Bank", usd, root);
    root.addSubAccount(bank);
    food = Account.makeAccount(Account.ACCOUNT_TYPE_EXPENSE, "Food", usd, root);
    root.addSubAccount(food);
    fuel = Account.makeAccount(Account.ACCOUNT_TYPE_EXPENSE, "Fuel", usd, root);
    root.addSubAccount(fuel);
  }

  private Exception apply(String... records) {
    StringBuilder sb = new StringBuilder();
    for (String r : records) sb.append(r).append('\n');
    // run is called directly, so the whole log is applied before apply returns.
    SyncTxnReaderX reader = new SyncTxnReaderX(root, new ByteArrayInputStream(sb.toString().getBytes()));
    reader.run();
    return reader.error;
  }

  /**
   * The split id is the transaction id plus s; the amount 12.50 gives pamt -12.50 and samt 12.50.
   */
  private String add(String id, long ts, String desc, Account cat, String amt) {
    return "add.txn:id=" + id + "&ts=" + ts + "&acct=" + bank.getAccountNum() + "&dt=20260105&desc=" + desc
        + "&0.id=" + id + "s&0.acct=" + cat.getAccountNum() + "&0.pamt=-" + amt + "&0.samt=" + amt;
  }

  private List<ParentTxn> parents() {
    List<ParentTxn> l = new ArrayList<>();
    Enumeration<AbstractTxn> en = root.getTransactionSet().getAllTransactions();
    while (en.hasMoreElements()) {
      AbstractTxn t = en.nextElement();
      if (t instanceof ParentTxn) l.add((ParentTxn) t);
    }
    return l;
  }

  @Test
  public void addThenModifyBySyncIdReplacesSplits() {
    assertNull(apply(add("a1", 100, "Market", food, "12.50")));
    // The mod names a new split id, so the split from the add is removed and the fuel split
    // replaces it.
    assertNull(apply("mod.txn:id=a1&ts=200&acct=" + bank.getAccountNum() + "&dt=20260106&desc=Garage"
        + "&0.id=new&0.acct=" + fuel.getAccountNum() + "&0.pamt=-30.00&0.samt=30.00"));
    List<ParentTxn> l = parents();
    assertEquals(1, l.size());
    ParentTxn p = l.get(0);
    assertEquals("Garage", p.getDescription());
    assertEquals(20260106, p.getDateInt());
    assertEquals("the split not named is removed", 1, p.getSplitCount());
    assertSame(fuel, p.getSplit(0).getAccount());
    // -30.00 is read as -3000 cents.
    assertEquals(-3000, p.getSplit(0).getParentAmount());
  }

  @Test
  public void aDeleteWinsOverOlderChangesButNotNewerOnes() {
    assertNull(apply(add("d1", 100, "Cafe", food, "4.00"), "del.txn:id=d1&ts=300"));
    assertTrue(parents().isEmpty());
    // The delete leaves a tombstone parameter named after the sync id, holding its timestamp 300.
    assertEquals(300L, root.getLongParameter("netsync.del_item.d1", 0L));
    // 250 is older than the tombstone's 300, so this add is ignored; 400 below is newer and is
    // applied.
    assertNull(apply(add("d1", 250, "Cafe", food, "4.00")));
    assertTrue("an older change after the delete is ignored", parents().isEmpty());
    assertNull(apply(add("d1", 400, "Cafe again", food, "4.00")));
    assertEquals(1, parents().size());
  }

  @Test
  public void unknownAccountsAndUnsupportedRecords() {
    // Account 99999 matches none of the three accounts.
    assertNull(apply("add.txn:id=x1&acct=99999&dt=20260105&desc=Lost&0.acct=" + food.getAccountNum() + "&0.pamt=-1&0.samt=1"));
    assertTrue("a transaction of an unknown account is dropped", parents().isEmpty());

    assertNull(apply("add.txn:id=x2&acct=" + bank.getAccountNum() + "&dt=20260105&desc=Misc&0.acct=99999&0.pamt=-2.00&0.samt=2.00"));
    assertNotNull("an unknown split account falls back to the default category", parents().get(0).getSplit(0).getAccount());

    // add.acct is not handled here: x3 before it stays, x4 after it is never read, and the error
    // is returned.
    Exception e = apply(add("x3", 0, "Kept", food, "1.00"), "add.acct:uid=q&name=New", add("x4", 0, "Never", food, "1.00"));
    assertNotNull(e);
    List<String> descs = new ArrayList<>();
    for (ParentTxn p : parents()) descs.add(p.getDescription());
    assertTrue(descs.contains("Kept"));
    assertFalse("the log stops at the unsupported record", descs.contains("Never"));
  }
}

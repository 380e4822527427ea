/*
 * Builds a small file in memory, with a USD table, three accounts and two register transactions
 * carrying OFX FITIDs. It then asks OnlineManager.findMatchedTxn which register transaction, if
 * any, a freshly made OnlineTxn duplicates. Matches are checked by identity with assertSame, and
 * misses by a null result.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.util.StreamTable;

/**
 * OnlineManager.findMatchedTxn: which register transaction a downloaded one duplicates (a
 * download adds only the transactions that match none).
 */
public class DownloadedTxnMatchingTest {
  private RootAccount root;
  private Account checking, savings, food;
  private ParentTxn grocer;
  /**
   * Built with null; findMatchedTxn is the only call made on it.
   */
  private final OnlineManager om = new OnlineManager(null);

  @Before
  public void makeFile() throws Exception {
    CurrencyTable table = new CurrencyTable();
    CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101,
                                        CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    table.setBaseType(usd);
    root = new RootAccount(usd, table);
    checking = add(Account.ACCOUNT_TYPE_BANK, "Checking", usd);
    savings = add(Account.ACCOUNT_TYPE_BANK, "Savings", usd);
    food = add(Account.ACCOUNT_TYPE_EXPENSE, "Food", usd);
    // The transaction to match is -6420 in Checking with FITID T1002; the Savings one has the same
    // date and amount but FITID S77, to show that matching stays within the asked account.
    grocer = txn(checking, 20261103, -6420, "T1002");
    txn(savings, 20261103, -6420, "S77");
  }

  @Test
  public void theSameBankIdAmountAndNearDateIsTheDuplicate() {
    assertSame(grocer, om.findMatchedTxn(online("T1002", -6420, 2026, 11, 3), checking));
    // A posting 27 days after the register date still matches.
    assertSame(grocer, om.findMatchedTxn(online("T1002", -6420, 2026, 11, 30), checking));
  }

  @Test
  public void anotherIdAmountAccountOrAFarDateIsNew() {
    assertNull(om.findMatchedTxn(online("T1003", -6420, 2026, 11, 3), checking));   // other FITID
    assertNull(om.findMatchedTxn(online("T1002", -6400, 2026, 11, 3), checking));   // other amount
    assertNull(om.findMatchedTxn(online("T1002", -6420, 2027, 1, 3), checking));    // 61 days later
    assertNull(om.findMatchedTxn(online("S77", -6420, 2026, 11, 3), checking));     // the id is another account's
    assertNull(om.findMatchedTxn(online("", -6420, 2026, 11, 3), checking));        // no FITID
  }

  private OnlineTxn online(String fitid, long amount, int y, int m, int d) {
    OnlineTxn t = new OnlineTxnList(new StreamTable()).newTxn();
    t.setFITxnId(fitid);
    t.setAmount(amount);
    Calendar c = Calendar.getInstance();
    // clear() drops the current time's fields, so the posting time is exactly noon on that day
    // whenever the test runs; Calendar months are zero-based, hence m - 1.
    c.clear();
    c.set(y, m - 1, d, 12, 0);
    t.setDatePosted(c.getTimeInMillis());
    return t;
  }

  private Account add(int type, String name, CurrencyType curr) throws Exception {
    Account a = Account.makeAccount(type, name, curr, root);
    root.addSubAccount(a);
    return a;
  }

  private ParentTxn txn(Account acct, int date, long amount, String fitid) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", acct, "Grocer", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    // The split takes the negated amount, so for -6420 it records 6420 against Food.
    p.addSplit(new SplitTxn(p, -amount, -amount, 1.0, food, "", -1L, AbstractTxn.STATUS_UNRECONCILED));
    // The FITID is stored under the OFX protocol type.
    p.setFiTxnId(OnlineTxn.PROTO_TYPE_OFX, fitid);
    root.getTransactionSet().addNewTxn(p);
    return p;
  }
}

package com.pelnovia.apps.md.view.gui.txnreg;

import static org.junit.Assert.*;

import org.junit.Test;

import com.pelnovia.apps.md.model.*;

/**
 * An investment transaction whose splits carry no split-type tags (older files, imports) is read
 * back by account type: a buy from another account keeps its security and its transfer account.
 */
public class InvestFieldsUntaggedSplitsTest {

  private Account bank;
  private SecurityAccount sec;

  @Test
  public void buyFromAnotherAccountFindsSecurityAndTransferWithoutTags() throws Exception {
    ParentTxn p = storedBuy();
    // untagged, with the security part last (the reader walks the parts from the last one)
    SplitTxn secPart = TxnUtil.getSecurityPart(p);
    p.removeSplit(secPart);
    SplitTxn xfrPart = p.getSplit(0);
    p.removeSplit(xfrPart);
    p.addSplit(xfrPart);
    p.addSplit(secPart);
    secPart.removeTag("invest.splittype");
    xfrPart.removeTag("invest.splittype");

    InvestFields read = new InvestFields();
    read.setFieldStatus(InvestTxnType.BUY_XFER, p);
    assertSame(sec, read.security);
    assertSame(bank, read.xfrAcct);
  }

  @Test
  public void savingAnUntaggedBuyFromAnotherAccountKeepsOneTransfer() throws Exception {
    ParentTxn p = storedBuy();
    for (int i = 0; i < p.getSplitCount(); i++) p.getSplit(i).removeTag("invest.splittype");

    // the editor reads the untagged buy and saves it again with a new amount
    InvestFields edited = new InvestFields();
    edited.setFieldStatus(InvestTxnType.BUY_XFER, p);
    edited.amount = 60000;
    edited.storeFields(p);
    assertEquals(2, p.getSplitCount());
    assertEquals(60000, TxnUtil.getXfrPart(p).getParentAmount());
  }

  /** A buy of 100 Acme at 50.00 from Checking into Brokerage, stored with its split-type tags. */
  private ParentTxn storedBuy() throws Exception {
    CurrencyTable table = new CurrencyTable();
    CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101,
                                        CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    table.setBaseType(usd);
    RootAccount root = new RootAccount(usd, table);
    Account brokerage = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", usd, root);
    bank = Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Checking", usd, root);
    root.addSubAccount(brokerage);
    root.addSubAccount(bank);
    CurrencyType acme = new CurrencyType(-1, "ACME", "Acme", 1.0, 4, "", "", "ACME", 20000101,
                                         CurrencyType.CURRTYPE_SECURITY, table);
    table.addCurrencyType(acme);
    sec = new SecurityAccount("Acme", -1, acme, null, null, brokerage);
    brokerage.addSubAccount(sec);

    ParentTxn p = new ParentTxn(20261201, 20261201, 0L, "", brokerage, "BUY_XFER", "", -1L,
                                AbstractTxn.STATUS_UNRECONCILED);
    InvestFields stored = new InvestFields();
    stored.setFieldStatus(InvestTxnType.BUY_XFER, p);
    stored.txnType = InvestTxnType.BUY_XFER;
    stored.security = sec;
    stored.xfrAcct = bank;
    stored.shares = 100000;
    stored.price = CurrencyUtil.getRawRate(acme, usd, 1 / 50.0);
    stored.amount = 50000;
    stored.storeFields(p);
    return p;
  }
}

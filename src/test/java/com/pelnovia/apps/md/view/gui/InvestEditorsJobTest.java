package com.pelnovia.apps.md.view.gui;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;

/**
 * A dividend typed into an investment account's register with the category it offers (the
 * account's default category, "Auto" in a new file): the register stores it (InvestFields.storeFields,
 * as RegInvestTxnEditor.saveTxn does) and shows it again (setFieldStatus) with its amount and no price.
 */
public class InvestEditorsJobTest {

  @Test
  public void dividendWithTheOfferedCategoryShowsItsAmount() throws Exception {
    RootAccount root = ProgramDriver.start().getGUI().getCurrentAccount();

    ParentTxn[] div = new ParentTxn[1];
    Account[] cat = new Account[1];
    java.util.concurrent.FutureTask<Void> setUp = new java.util.concurrent.FutureTask<>(() -> {
      CurrencyType sec = new CurrencyType(-1, "ACME", "Acme Corp", 1 / 50.0, 4, "", "", "ACME", 20260101,
                                          CurrencyType.CURRTYPE_SECURITY, root.getCurrencyTable());
      root.getCurrencyTable().addCurrencyType(sec);
      Account brokerage = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", root.getCurrencyType(), root);
      root.addSubAccount(brokerage);
      SecurityAccount acme = new SecurityAccount("Acme Corp", -1, sec, null, null, brokerage);
      brokerage.addSubAccount(acme);
      cat[0] = AccountUtil.getDefaultCategoryForAcct(brokerage);   // what the category field offers

      ParentTxn p = new ParentTxn(20261215, 20261215, 0L, "", brokerage, "Acme dividend", "", -1L,
                                  AbstractTxn.STATUS_UNRECONCILED);
      TxnUtil.setInvstTxnType(p, InvestTxnType.DIVIDEND);
      InvestFields f = new InvestFields();                         // as saveTxn fills it
      f.setFieldStatus(InvestTxnType.DIVIDEND, p);
      f.security = acme;
      f.amount = 1500;
      f.category = cat[0];
      f.storeFields(p);
      root.getTransactionSet().addNewTxn(p);
      div[0] = p;
      return null;
    });
    SwingUtilities.invokeAndWait(setUp);
    setUp.get();

    InvestFields shown = new InvestFields();
    SwingUtilities.invokeAndWait(() -> shown.setFieldStatus(div[0]));
    assertEquals(1500, div[0].getValue());                        // 15.00 into the account's cash
    assertEquals("the register shows the dividend's amount", 1500, shown.amount);
    assertSame(cat[0], shown.category);
    assertEquals("a dividend has no price", 0.0, shown.price, 0.0);
  }
}

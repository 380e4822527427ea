/*
 * Builds a brokerage account holding one security, ACME, and enters two buys and a sale through
 * InvestFields, the way the investment register stores them. From those trades it checks cost
 * basis under average cost and under named lots, the long/short-term split at one year, how a fee
 * is shared between the two terms, and cost after a later stock split. It also checks the shares
 * left in each lot and the cash flow of a miscellaneous expense. The trade helper returns each
 * trade's security split; the tests use it as the sale, or take its transaction ID as a lot's key
 * in the cost_basis tag.
 */
package com.pelnovia.apps.md.model;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;

/**
 * The capital-gains rules the Capital Gains, Cost Basis and Portfolio reports rest on: average
 * cost against named lots, the one-year line between short and long term, and the cash flow the
 * Investment Performance report takes from a transaction.
 * Two buys (10 shares for 500 on 2025-06-02, 10 for 600 on 2026-11-20) and a sale of 5 on
 * 2026-12-01, entered as the investment register stores them (InvestFields.storeFields).
 */
public class CapitalGainsLotsTest {
  private RootAccount root;
  private SecurityAccount sec;
  private Account brokerage;
  /**
   * The security-side splits of the three trades made in makeFile.
   */
  private SplitTxn oldBuy, newBuy, sale;

  @Before
  public void makeFile() throws Exception {
    CurrencyTable table = new CurrencyTable();
    CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101,
                                        CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    table.setBaseType(usd);
    root = new RootAccount(usd, table);
    brokerage = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Brokerage", usd, root);
    root.addSubAccount(brokerage);
    // ACME has four decimal places, so 100000 raw shares is 10.0000 shares.
    CurrencyType acme = new CurrencyType(-1, "ACME", "Acme", 1.0, 4, "", "", "ACME", 20000101,
                                         CurrencyType.CURRTYPE_SECURITY, table);
    table.addCurrencyType(acme);
    // The security account is placed under the brokerage, and its currency type is registered in
    // the same table as USD.
    sec = new SecurityAccount("Acme", -1, acme, null, null, brokerage);
    brokerage.addSubAccount(sec);
    // Amounts are in cents: the buys are 10 shares for 500.00 and 10 for 600.00, and the sale is 5
    // shares for 350.00.
    oldBuy = trade(20250602, InvestTxnType.BUY, 100000, 50.0, 50000);
    newBuy = trade(20261120, InvestTxnType.BUY, 100000, 60.0, 60000);
    sale = trade(20261201, InvestTxnType.SELL, 50000, 70.0, 35000);
  }

  private SplitTxn trade(int date, InvestTxnType type, long shares, double price, long amount) {
    ParentTxn p = new ParentTxn(date, date, 0L, "", brokerage, type.name(), "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    InvestFields f = new InvestFields();
    f.txnType = type;
    f.hasSecurity = f.hasShares = f.hasPrice = f.hasAmount = true;
    f.security = sec;
    f.shares = shares;
    // The price is stored as the raw rate of the reciprocal of the per-share price, converted
    // between the security's and the brokerage's currency types.
    f.price = CurrencyUtil.getRawRate(sec.getCurrencyType(), brokerage.getCurrencyType(), 1 / price);
    f.amount = amount;
    // The fields are written into the parent, and the type is set, before the transaction is added
    // to the set.
    f.storeFields(p);
    TxnUtil.setInvstTxnType(p, type);
    root.getTransactionSet().addNewTxn(p);
    return TxnUtil.getSecurityPart(p);
  }

  @Test
  public void averageCostTakesTheMeanOfAllBuysAndTheOldestSharesFirst() {
    sec.setUsesAverageCost(true);
    List<CapitalGainBuy> buys = InvestUtil.buildBuyTransactionList(sec);
    CapitalGainResult r = InvestUtil.getCostBasisCapGain(sec, buys, sale);
    assertTrue(r.isValid());
    // 1100.00 over 20 shares is 55.00 a share, and 5 × 55.00 = 275.00.
    assertEquals(27500, r.getBasis());            // 5 x (1100 / 20)
    // The shares are taken from the 2025-06-02 buy, which has been held more than a year by
    // 2026-12-01, so all of them are long term.
    assertEquals(50000, r.getLongTermShares());   // taken from the 2025 buy, held over a year
    assertEquals(0, r.getShortTermShares());
    assertEquals(27500, r.getLongTermBasis());

    // a 2-for-1 stock split after the sale leaves the sale's basis as it was
    sec.getCurrencyType().addStockSplitInt(20261210, 2.0, 1, 2);
    // The split is dated December 10, after the December 1 sale, so the sale's basis does not
    // change.
    assertEquals(27500, InvestUtil.getCostBasisCapGain(sec, InvestUtil.buildBuyTransactionList(sec), sale).getBasis());
  }

  @Test
  public void miscExpenseCountsOnceInTheInvestmentPerformanceCashFlow() throws Exception {
    Account charges = Account.makeAccount(Account.ACCOUNT_TYPE_EXPENSE, "Bank Charges", brokerage.getCurrencyType(), root);
    root.addSubAccount(charges);
    ParentTxn p = new ParentTxn(20261205, 20261205, 0L, "", brokerage, "Custody fee", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    InvestFields f = new InvestFields();
    f.setFieldStatus(InvestTxnType.MISCEXP, p);
    f.security = sec;
    // A fee of 10.00 charged to Bank Charges.
    f.amount = 1000;
    f.category = charges;
    f.storeFields(p);
    TxnUtil.setInvstTxnType(p, InvestTxnType.MISCEXP);
    root.getTransactionSet().addNewTxn(p);
    long flow = ROICashFlowEntry.getCashFlowAmount(TxnUtil.getSecurityPart(p), InvestTxnType.MISCEXP, brokerage.getCurrencyType());
    // The cash flow must equal the expense split in size and must not be doubled to 2000.
    assertEquals(Math.abs(TxnUtil.getExpensePart(p).getParentAmount()), Math.abs(flow));
    assertEquals(1000, Math.abs(flow));
  }

  @Test
  public void lotBasedSaleCostsTheLotItsTagNamesAndSplitsByHoldingPeriod() {
    sec.setUsesAverageCost(false);
    // 2 shares from the old lot (50 each), 3 from the new one (60 each)
    sale.setTag("cost_basis", oldBuy.getTxnId() + ":20000;" + newBuy.getTxnId() + ":30000;");
    CapitalGainResult r = InvestUtil.getCostBasisCapGain(sec, null, sale);
    // 2 × 50.00 = 100.00 is long term (bought 2025) and 3 × 60.00 = 180.00 is short term; 280.00
    // in total.
    assertEquals(28000, r.getBasis());
    assertEquals(10000, r.getLongTermBasis());
    assertEquals(18000, r.getShortTermBasis());
    assertEquals(20000, r.getLongTermShares());
    assertEquals(30000, r.getShortTermShares());
  }

  @Test
  public void aLotSaleSplitsItsFeeByTheSharesOfEachHoldingPeriod() throws Exception {
    sec.setUsesAverageCost(false);
    Account commissions = Account.makeAccount(Account.ACCOUNT_TYPE_EXPENSE, "Commissions", brokerage.getCurrencyType(), root);
    root.addSubAccount(commissions);
    InvestFields f = new InvestFields();
    // The fields are prepared from the existing sale's parent before the fee is set, and then
    // stored back into that same parent.
    f.setFieldStatus(sale.getParentTxn());
    f.fee = 1000;
    f.feeAcct = commissions;
    f.storeFields(sale.getParentTxn());
    // 2 long-term and 3 short-term shares: 4.00 of the 10.00 fee is long term, 6.00 short term
    sale.setTag("cost_basis", oldBuy.getTxnId() + ":20000;" + newBuy.getTxnId() + ":30000;");
    CapitalGainResult r = InvestUtil.getCostBasisCapGain(sec, null, sale);
    // The 280.00 lot cost plus the 10.00 fee gives 290.00; the fee is shared 2/5 = 4.00 long term
    // and 3/5 = 6.00 short term.
    assertEquals(29000, r.getBasis());
    assertEquals(10400, r.getLongTermBasis());
    assertEquals(18600, r.getShortTermBasis());
  }

  @Test
  public void aSplitAfterALotSaleLeavesTheCostOfTheSharesStillHeld() {
    sec.setUsesAverageCost(false);
    // All 5 shares sold come from the newer lot, which leaves it 5 shares costing 300.00.
    sale.setTag("cost_basis", newBuy.getTxnId() + ":50000;");
    sec.getCurrencyType().addStockSplitInt(20261210, 2.0, 1, 2);
    // 10 old shares (500) and 5 new ones (300) are left, 30 shares after the 2-for-1 split
    assertEquals(800.0 / 30, InvestUtil.getLotBasedCost(sec), 1e-9);
  }

  @Test
  public void saleTakesSharesFromTheLotsLeftAvailable() {
    sec.setUsesAverageCost(false);
    sale.setTag("cost_basis", newBuy.getTxnId() + ":50000;");
    // The lots are keyed by the buy's transaction ID.
    java.util.Hashtable<Long, AvailableSharesTracker> lots = new java.util.Hashtable<>();
    TxnSet txns = root.getTransactionSet().getTransactionsForAccount(sec);
    // The buys are processed before the sale, so both lots exist when the sale's tag draws from
    // the newer one.
    for (SplitTxn s : new SplitTxn[]{oldBuy, newBuy, sale}) {
      InvestUtil.processLotBasedTxn(txns, s, sec.getCurrencyType(), 20261217, lots);
    }
    // The old lot keeps all 10 shares; the new lot has 10 − 5 = 5 left.
    assertEquals(100000, lots.get(oldBuy.getTxnId()).getAvailableShares());
    assertEquals(50000, lots.get(newBuy.getTxnId()).getAvailableShares());
  }
}

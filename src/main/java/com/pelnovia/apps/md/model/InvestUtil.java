package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Utility methods for processing investment related information */
public abstract class InvestUtil
{
  private InvestUtil()
  {
  }

  public static long getPerShareSalesNet(AbstractTxn atxn)
  {
    String type = atxn.getParentTxn().getTransferType();
    // Only buy/sell transfer types count, and only when the security part's parent amount is
    // positive. Every other case returns 0.
    if ((type.equals("xfrtp_buysell"))
     || (type.equals("xfrtp_buysellxfr")))
    {
      SplitTxn split = TxnUtil.getSecurityPart(
              atxn.getParentTxn());
      if ( split.getParentAmount()>0 )
        return atxn.getParentTxn().getValue();
    }
    return 0;
  }

  /** Get the cost basis of the given account.  It will be converted into units
      of the parent investment account. */
  public static long getAverageCostBasis(SecurityAccount sec)
  {
    // The balance is converted using the average cost as the user rate.
    return CurrencyUtil.convertValue(sec.getBalance(),
      sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(),
      getAverageCost(sec));
  }

  /** Get the average cost of this security, in units of the parent investment account */
  public static double getAverageCost(SecurityAccount sec)
  {
    return getAverageCost(sec, null);
  }

  /**
   * The average cost per share from the transactions before asOfTxn (all of them when it is
   * null); the commission of asOfTxn itself is included.
   */
  private static double getAverageCost(SecurityAccount sec, SplitTxn asOfTxn)
  {
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getRootAccount().getTransactionSet().getTransactionsForAccount(sec);
    // The transactions are sorted first, so the running average follows the order of the trades.
    AccountUtil.sortTransactions(txnSet, AccountUtil.DATE);

    long totalCost = 0;
    long totalShares = 0;
    if (Main.DEBUG)
    {
        System.err.println("--calculating average cost--");
        System.err.println("date\t\tshares\tvalue\tfee\ttshrs\ttcost\tavg cost\t");
    }

    for (int i = 0; i < txnSet.getSize(); i++)
    {
      AbstractTxn txn = txnSet.getTxn(i);
      // Only the transactions before asOfTxn count; its commission is added below.
      if (txn == asOfTxn) break;
      if (txn instanceof SplitTxn)
      {
        SplitTxn split = (SplitTxn)txn;

        long sharesPurchased = secCurr.adjustValueForSplitsInt(
            split.getDateInt(), split.getValue());

        // The parent amount is negated, so money paid for a buy counts as positive cost.
        long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(),
            -split.getParentAmount());
        if (sharesPurchased > 0)
          totalCost += shareValue;
        else if (sharesPurchased < 0)
        {
          // A sale removes shares at the current average. For example, 100 shares costing 1000
          // with 40 sold: the cost drops by 400 to 600, and the average stays 10.
          double avgCost = (totalShares == 0) ? 0 : totalCost / (float)totalShares;
          totalCost += Math.round(sharesPurchased*avgCost);
        }
        else // no shares are changing hands;
          totalCost += shareValue;

        totalShares += sharesPurchased;

        long fee = 0;
        // The commission of every parent transaction, sales included, is added to the cost.
        SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
        if (commission != null)
        {
            fee = investCurr.adjustValueForSplitsInt(split.getDateInt(),
              -commission.getParentAmount());
          totalCost += fee;
        }

        if (Main.DEBUG)
        {
            long avgPrice = (totalShares == 0) ? (long)0 : Math.round(totalCost
              / secCurr.getDoubleValue(totalShares));
            System.err.print(split.getDateInt() + "\t"
                    + secCurr.format(sharesPurchased, '.') + "\t"
                    + investCurr.format(shareValue, '.') + "\t"
                    + investCurr.format(fee, '.') + "\t"
                    + secCurr.format(totalShares, '.') + "\t"
                    + investCurr.format(totalCost, '.') + "\t"
                    + investCurr.format(avgPrice, '.') + "\t");
          System.err.println("");
        }
      }
    }

    if (asOfTxn != null)
    {
      SplitTxn commission = TxnUtil.getCommissionPart(asOfTxn.getParentTxn());
      if (commission != null)
        totalCost += investCurr.adjustValueForSplitsInt(asOfTxn.getDateInt(), -commission.getParentAmount());
    }

    double totalSharesD = secCurr.getDoubleValue(totalShares);
    double totalCostD = investCurr.getDoubleValue(totalCost);

    // With zero shares held the result is 0, which avoids dividing by zero.
    if (totalSharesD == 0) return 0;

    return totalCostD / totalSharesD;
  }

  public static long getCostBasis(SecurityAccount sec)
  {
    if(sec.getUsesAverageCost()) {
      return getAverageCostBasis(sec);
    }
    else {
      return getLotBasedCostBasis(sec);
    }
  }

  /** Get the cost basis of the given account.  It will be converted into units
      of the parent investment account. */
  public static long getLotBasedCostBasis(SecurityAccount sec)
  {
    return CurrencyUtil.convertValue(sec.getBalance(),
      sec.getCurrencyType(), sec.getParentAccount().getCurrencyType(),
      getLotBasedCost(sec));
  }

  public static double getLotBasedCost(SecurityAccount sec)
  {
    // Incomplete lot data returns 0 instead of a partial cost.
    if(!isCostBasisValid(sec)) {
      return 0;
    }

    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, AccountUtil.DATE);

    long totalCost = 0;
    long totalShares = 0;
    if (Main.DEBUG)
    {
        System.err.println("--calculating lot-based cost--");
    }

    for (int i = 0; i < txnSet.getSize(); i++)
    {
      AbstractTxn txn = txnSet.getTxn(i);
      if (txn instanceof SplitTxn) {
        SplitTxn split = (SplitTxn)txn;
        long sharesPurchased = secCurr.adjustValueForSplitsInt(
            split.getDateInt(), split.getValue());

        // Zero or negative share changes go to the sale branch.
        if (sharesPurchased > 0)
        {
          long shareValue = investCurr.adjustValueForSplitsInt(split.getDateInt(),
                    -split.getParentAmount());
          totalShares += sharesPurchased;
          totalCost += shareValue;
        }
        else
        {
            if (Main.DEBUG)
          System.err.println("calculating cost for sale: " +split.getDateInt() + "; shrs=" + secCurr.format(split.getValue(), '.'));
          // The tag maps buy transaction IDs to share counts, both stored as strings.
          Hashtable buyTable = TxnUtil.parseCostBasisTag(split);
          if (buyTable != null)
          {
            Enumeration e = buyTable.keys();
            while (e.hasMoreElements())
            {
              String txnID = (String)e.nextElement();
              AbstractTxn buy = tSet.getTxnByID(Long.parseLong(txnID));
              if (buy != null && buy instanceof SplitTxn)
              {
                SplitTxn buySplit = (SplitTxn)buy;
                long buyTotal = -investCurr.adjustValueForSplitsInt(
                  buySplit.getDateInt(), buySplit.getParentAmount(), split.getDateInt());
                long availableShares = secCurr.adjustValueForSplitsInt(
                  buySplit.getDateInt(), buySplit.getValue());
                long boughtShares = Long.parseLong((String)buyTable.get(txnID));
                boughtShares = secCurr.adjustValueForSplitsInt(split.getDateInt(),
                  boughtShares);
                // This is the fraction of that lot being sold. For example, 30 of 100 shares gives
                // 0.3, so a lot total of 5000 removes 1500.
                double perShareBought = boughtShares / (double)availableShares;
                long allocCost = Math.round(perShareBought* investCurr.adjustValueForSplitsInt(split.getDateInt(),  buyTotal));
                totalCost = totalCost - allocCost;
                totalShares = totalShares - boughtShares;

                // also allocate commission
                SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
                long fee = 0;
                if(buyFeeSplit != null) {
                  // The same fraction of the buy's commission is removed too.
                  fee = Math.round(perShareBought *investCurr.adjustValueForSplitsInt(buyFeeSplit.getDateInt(), -buyFeeSplit.getParentAmount()));
                }
                totalCost = totalCost - fee;

                if (Main.DEBUG)
                System.err.println("  " + buySplit.getDate() + " shares: " +
                            secCurr.format(boughtShares,'.') + " of " +
                            secCurr.format(availableShares,'.') + "; value=" +
                            investCurr.format(allocCost, '.') + "; fee=" +
                            investCurr.format(fee, '.'));
              }
            }
          }

          if (Main.DEBUG)
          {
            System.err.println("totcost=" + investCurr.format(totalCost, '.') + "; totalShares=" + secCurr.format(totalShares, '.') +
                "; avgcost=" + ((totalShares != 0) ? secCurr.format(secCurr.getLongValue(investCurr.getDoubleValue(totalCost) /
                secCurr.getDoubleValue(totalShares)),'.') : "0"));
          }

        }

        // The current transaction's commission is added for both buys and sales.
        SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
        if (commission != null)
        {
          totalCost += investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
        }

      }
    }

    double totalSharesD = secCurr.getDoubleValue(totalShares);
    double totalCostD = investCurr.getDoubleValue(totalCost);

    if (totalSharesD == 0) return 0;

    return totalCostD / totalSharesD;
  }

  /** Determine whether cost-basis information is present such that a lot-based
      average cost per share can be computed for this security */
  public static boolean isCostBasisValid(SecurityAccount sec)
  {
    // Average-cost securities are always valid, because they need no lot tags.
    if(sec.getUsesAverageCost()) return true;
    CurrencyType curr = sec.getCurrencyType();
    TxnSet buySet = new TxnSet();
    TxnSet sellSet = new TxnSet();
    Hashtable buyTable = null;
    Hashtable buyList = new Hashtable(); // a hashtable of transaction id's and quantities

    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(sec);
    AbstractTxn absTxn = null;
    String type = null;
    SplitTxn split = null;

    // sort the security parts into acquisitions and sales
    for (int i = 0; i < txnSet.getSize(); i++)
    {
      absTxn = txnSet.getTxn(i);
      type = absTxn.getParentTxn().getTransferType();
      // In buy/sell types a negative parent amount is a buy and a positive one is a sale. Zero is
      // neither.
      if ((type.equals("xfrtp_buysell"))
    || (type.equals("xfrtp_buysellxfr")))
      {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount() < 0) {
          buySet.addTxn(split);
        }
        else if (split.getParentAmount() > 0)
            sellSet.addTxn(split);
      }
      else if (type.equals("xfrtp_dividend")) {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        // A dividend with a negative parent amount counts as an acquisition lot.
        if (split.getParentAmount() < 0)
          buySet.addTxn(split);
      }
    }

   SplitTxn stxn = null;
   long shares=0;
   for (int j =0; j < sellSet.getSize(); j++)
   {
     stxn = (SplitTxn)sellSet.getTxn(j);
     // check to see if all shares sold in a given transactions
     // have been accounted for
     shares = Math.abs(stxn.getValue());
     // Every share in the sale must be covered by a cost-basis tag.
     if (shares != TxnUtil.getNumShares(stxn))
       return false;

     buyTable = TxnUtil.parseCostBasisTag(stxn);
     if (buyTable == null)
       return false;

     // the buyList hashtable maps purchase transaction id's to the
     // number of shares which have been sold.  Shares are accumulated
     // in this hashtable
     String txnID=null;
     String oldValue=null;
     String plusValue=null;
     long adjustedShares = 0;
     long newValue = 0;
     Enumeration e = buyTable.keys();
     while (e.hasMoreElements())
     {
       txnID = (String)e.nextElement();
       // Sold shares are summed per lot across all sales, each adjusted for splits as of its sale
       // date.
       if (buyList.containsKey(txnID))
       {
         oldValue = (String)buyList.get(txnID);
         plusValue = (String)buyTable.get(txnID);
         adjustedShares = curr.adjustValueForSplitsInt(stxn.getDateInt(), Long.parseLong(plusValue));
         newValue = Long.parseLong(oldValue) + adjustedShares;
         buyList.put(txnID, String.valueOf(newValue));
       }
       else
       {
         buyList.put(txnID,
            String.valueOf(curr.adjustValueForSplitsInt(stxn.getDateInt(),
               Long.parseLong((String)buyTable.get(txnID)))));
       }
     }
   }

   String txnID=null, numShares=null;
   Enumeration e = buyList.keys();
   while (e.hasMoreElements())
   {
     txnID = (String)e.nextElement();
     // Each referenced lot must be one of this security's acquisitions.
     if (buySet.getTxnByID(Long.parseLong(txnID)) == null)
       return false;
     numShares = (String)buyList.get(txnID);
     // A lot is invalid if more shares were sold from it than it holds after split adjustment.
     if (curr.adjustValueForSplitsInt(buySet.getTxnByID(Long.parseLong(txnID)).getDateInt(), buySet.getTxnByID(Long.parseLong(txnID)).getValue())
       < Long.parseLong(numShares))
       return false;
   }

    return true;
  }


  /** The description given to the sale transactions that generateUnrealizedSaleTxn makes. */
  public static final String UNREALIZED_MARKER = "|^Unreal^|";

  /** The purchases of a security, oldest first (see getBuyTracker). */
  public static List<CapitalGainBuy> buildBuyTransactionList(SecurityAccount sec)
  {
    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getRootAccount().getTransactionSet().getTransactionsForAccount(sec);
    AccountUtil.sortTransactions(txnSet, AccountUtil.DATE_THEN_AMOUNT);
    for (int i = 0; i < txnSet.getSize(); i++)
    {
      AbstractTxn txn = txnSet.getTxn(i);
      if (txn instanceof SplitTxn)
      {
        CapitalGainBuy buy = getBuyTracker(sec, secCurr, investCurr, (SplitTxn)txn);
        if (buy != null) buyTxns.add(buy);
      }
    }
    Collections.sort(buyTxns);
    return buyTxns;
  }

  /**
   * The purchase a security split records (cost including commission, shares adjusted for stock
   * splits); null for a sale.
   */
  public static CapitalGainBuy getBuyTracker(SecurityAccount sec, CurrencyType secCurr,
                                             CurrencyType investCurr, SplitTxn split)
  {
    long sharesPurchased = secCurr.adjustValueForSplitsInt(split.getDateInt(), split.getValue());
    if (sharesPurchased < 0) return null;
    long totalCost = investCurr.adjustValueForSplitsInt(split.getDateInt(), -split.getParentAmount());
    SplitTxn commission = TxnUtil.getCommissionPart(split.getParentTxn());
    if (commission != null)
      totalCost += investCurr.adjustValueForSplitsInt(split.getDateInt(), -commission.getParentAmount());
    return new CapitalGainBuy(sec, split.getDateInt(), totalCost, sharesPurchased);
  }

  /**
   * The cost basis of a sale, split into short and long term (held for a year or less, or
   * longer): by the average cost for average-cost securities (the sold shares are taken from the
   * purchases oldest first), else by the lots the sale's cost basis tag names.
   */
  public static CapitalGainResult getCostBasisCapGain(SecurityAccount sec, List<CapitalGainBuy> buyTxns,
                                                      SplitTxn sellTxn)
  {
    if (sec.getUsesAverageCost()) return getAverageCostCapGain(sec, buyTxns, sellTxn);
    return getLotBasedCostCapGain(sec, sellTxn);
  }

  private static CapitalGainResult getAverageCostCapGain(SecurityAccount sec, List<CapitalGainBuy> buyTxns,
                                                         SplitTxn sellTxn)
  {
    if (sellTxn == null || sellTxn.getValue() > 0)
    {
      System.err.println("Encountered non-sale txn computing average cost: " + sellTxn);
      return new CapitalGainResult("sell_invalid");
    }
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    int saleDate = sellTxn.getDateInt();
    int oneYearPriorToSaleDate = Util.incrementDate(saleDate, -1, 0, 0);
    // in today's shares (adjusted for later stock splits), as the average cost is
    long shares = -secCurr.adjustValueForSplitsInt(saleDate, sellTxn.getValue());
    double averageCost = getAverageCost(sec, sellTxn);
    long basis = CurrencyUtil.convertValue(shares, secCurr, investCurr, averageCost);

    // the shares still held before this sale, by holding period
    long longAvailable = 0, shortAvailable = 0;
    for (CapitalGainBuy buy : buyTxns)
    {
      if (buy.getDateInt() > saleDate) break;
      if (buy.getDateInt() < oneYearPriorToSaleDate) longAvailable += buy.getRemainingShares(saleDate);
      else shortAvailable += buy.getRemainingShares(saleDate);
    }
    // the sold shares are taken from the oldest purchases first
    long longShares = 0, shortShares = 0;
    long toAllot = shares;
    for (CapitalGainBuy buy : buyTxns)
    {
      if (toAllot <= 0 || buy.getDateInt() > saleDate) break;
      long allotted = buy.allot(toAllot, saleDate);
      toAllot -= allotted;
      if (buy.getDateInt() < oneYearPriorToSaleDate) longShares += allotted;
      else shortShares += allotted;
    }
    shortShares += Math.max(0, toAllot);
    for (CapitalGainBuy buy : buyTxns)
    {
      if (buy.getDateInt() > saleDate) break;
      buy.setRemainingBasis(averageCost, saleDate);
    }
    long longTermBasis = (shares == 0) ? 0 : Math.round(basis * (longShares / (double)shares));
    long shortTermBasis = basis - longTermBasis;
    return new CapitalGainResult(basis, shortTermBasis, longTermBasis, shortShares, longShares,
                                 shortAvailable, longAvailable, null);
  }

  private static CapitalGainResult getLotBasedCostCapGain(SecurityAccount sec, SplitTxn sellTxn)
  {
    long shares = (sellTxn != null && sellTxn.getValue() <= 0) ? -sellTxn.getValue() : sec.getBalance();
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    TransactionSet tSet = sec.getRootAccount().getTransactionSet();
    int saleDate = (sellTxn != null) ? sellTxn.getDateInt() : Util.getStrippedDateInt();
    int oneYearPriorToSaleDate = Util.incrementDate(saleDate, -1, 0, 0);
    long totalLongTermCost = 0, totalLongTermShares = 0;
    long totalShortTermCost = 0, totalShortTermShares = 0;
    Hashtable buyTable = TxnUtil.parseCostBasisTag(sellTxn);
    if (buyTable != null)
    {
      for (Enumeration e = buyTable.keys(); e.hasMoreElements(); )
      {
        String txnID = (String)e.nextElement();
        AbstractTxn txn = tSet.getTxnByID(Long.parseLong(txnID));
        if (!(txn instanceof SplitTxn)) continue;
        SplitTxn buySplit = TxnUtil.getSecurityPart(txn.getParentTxn());
        if (buySplit == null) continue;
        long buyTotal = -buySplit.getParentAmount();
        SplitTxn buyFeeSplit = TxnUtil.getCommissionPart(buySplit.getParentTxn());
        if (buyFeeSplit != null) buyTotal -= buyFeeSplit.getParentAmount();
        long availableShares = secCurr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), saleDate);
        long boughtShares = Long.parseLong(((String)buyTable.get(txnID)).trim());
        double perShareBought = availableShares == 0 ? 0 : buyTotal / (double)availableShares;
        long allocCost = Math.round(perShareBought * boughtShares);
        // held more than a year: long term
        if (txn.getDateInt() < oneYearPriorToSaleDate)
        {
          totalLongTermCost += allocCost;
          totalLongTermShares += boughtShares;
        }
        else
        {
          totalShortTermCost += allocCost;
          totalShortTermShares += boughtShares;
        }
      }
    }
    // the commission of the sale is part of the cost
    long salesFee = 0;
    SplitTxn commission = (sellTxn != null) ? TxnUtil.getCommissionPart(sellTxn.getParentTxn()) : null;
    if (commission != null)
      salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.getParentAmount());
    long basis = CurrencyUtil.convertValue(shares, secCurr, investCurr,
        getCostPerShareValue(sec, totalLongTermShares + totalShortTermShares, totalLongTermCost + totalShortTermCost));
    basis += salesFee;
    long longTermBasis = CurrencyUtil.convertValue(totalLongTermShares, secCurr, investCurr,
        getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost));
    long shortTermBasis = CurrencyUtil.convertValue(totalShortTermShares, secCurr, investCurr,
        getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost));
    // the sale's commission is split by the shares of each part; short term takes the remainder
    long longTermFee = (totalShortTermShares == 0) ? salesFee
        : Math.round(salesFee * (totalLongTermShares / (double)(totalLongTermShares + totalShortTermShares)));
    longTermBasis += longTermFee;
    shortTermBasis += salesFee - longTermFee;
    return new CapitalGainResult(basis, shortTermBasis, longTermBasis, totalShortTermShares,
                                 totalLongTermShares, -1, -1, null);
  }

  /** The cost per share as a user rate between the security's and the investment's currency. */
  private static double getCostPerShareValue(SecurityAccount sec, long shares, long cost)
  {
    CurrencyType secCurr = sec.getCurrencyType();
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    double sharesD = secCurr.getDoubleValue(shares);
    if (sharesD == 0) return 0;
    return investCurr.getDoubleValue(cost) / sharesD;
  }

  /** "[ shares @ price ]" for a share balance, the price in the base currency on the date. */
  public static String getSecurityBalanceInfo(SecurityAccount secAccount, long shares, int asofDate,
                                              CurrencyType baseCurrency, char decimal)
  {
    StringBuilder builder = new StringBuilder("[ ");
    builder.append(secAccount.getCurrencyType().formatFancy(shares, decimal));
    builder.append(" @ ");
    double stockPrice = CurrencyUtil.getUserRate(secAccount.getCurrencyType(), baseCurrency, asofDate);
    builder.append(StringUtils.formatShortRate(stockPrice, decimal));
    builder.append(" ]");
    return builder.toString();
  }

  /**
   * A sale of the shares at their market value on the date (not added to the data file), for
   * working out unrealized gains.
   */
  public static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct, long shares, int asofDate)
  {
    return generateUnrealizedSaleTxn(secAcct, shares, null, asofDate);
  }

  /**
   * As above, for all shares still available in the lots; the sale's cost basis tag names the
   * lots.
   */
  public static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct,
                                                   Hashtable<Long, AvailableSharesTracker> lotsRemaining,
                                                   int asofDate)
  {
    long shares = 0;
    for (AvailableSharesTracker lot : lotsRemaining.values()) shares += lot.getAvailableShares();
    return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate);
  }

  private static SplitTxn generateUnrealizedSaleTxn(SecurityAccount secAcct, long shares,
                                                    Hashtable<Long, AvailableSharesTracker> lotsRemaining,
                                                    int asofDate)
  {
    Account account = secAcct.getParentAccount();
    CurrencyType investCurr = account.getCurrencyType();
    ParentTxn ptxn = new ParentTxn(asofDate, asofDate, System.currentTimeMillis(), "", account,
                                   UNREALIZED_MARKER, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    ptxn.setTransferType(AbstractTxn.TRANSFER_TYPE_BUYSELL);
    // the proceeds are the market value of the shares on the date
    long amount = CurrencyTable.convertValue(shares, secAcct.getCurrencyType(), investCurr, asofDate);
    double rate = CurrencyUtil.getRawRate(investCurr, secAcct.getCurrencyType(), asofDate);
    SplitTxn result = new SplitTxn(ptxn, -amount, -shares, rate, secAcct, UNREALIZED_MARKER, -1L,
                                   AbstractTxn.STATUS_UNRECONCILED);
    ptxn.addSplit(result);
    TxnUtil.setSecurityPart(result);
    if (lotsRemaining != null)
    {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<Long, AvailableSharesTracker> lot : lotsRemaining.entrySet())
      {
        sb.append(lot.getKey()).append(':').append(lot.getValue().getAvailableShares()).append(';');
      }
      result.setTag("cost_basis", sb.toString());
    }
    return result;
  }

  /**
   * The shares still available of each purchase (by the purchase's transaction id) on the date;
   * null for average-cost securities.
   */
  public static Hashtable<Long, AvailableSharesTracker> getRemainingLots(RootAccount root, SecurityAccount secAcct,
                                                                       int unrealizedAsOfDate)
  {
    if (secAcct.getUsesAverageCost()) return null;
    Hashtable<Long, AvailableSharesTracker> result = new Hashtable<Long, AvailableSharesTracker>();
    TxnSet acctTxns = root.getTransactionSet().getTransactionsForAccount(secAcct);
    if (acctTxns.getSize() == 0) return result;
    AccountUtil.sortTransactions(acctTxns, AccountUtil.DATE_THEN_AMOUNT);
    CurrencyType secCurr = secAcct.getCurrencyType();
    for (int i = 0; i < acctTxns.getSize(); i++)
    {
      AbstractTxn txn = acctTxns.getTxnAt(i);
      if (txn.getDateInt() > unrealizedAsOfDate) break;
      if (txn instanceof SplitTxn)
        processLotBasedTxn(acctTxns, (SplitTxn)txn, secCurr, unrealizedAsOfDate, result);
    }
    for (AvailableSharesTracker lot : result.values()) lot.updateDate(secCurr, unrealizedAsOfDate);
    return result;
  }

  /**
   * Applies one security transaction to the available lots: a purchase adds a lot, a sale takes
   * the shares its cost basis tag names from those lots.
   */
  public static void processLotBasedTxn(TxnSet acctTxns, SplitTxn split, CurrencyType secCurr,
                                        int unrealizedAsOfDate, Hashtable<Long, AvailableSharesTracker> result)
  {
    long sharesPurchased = split.getValue();
    if (sharesPurchased >= 0)
    {
      Long key = Long.valueOf(split.getTxnId());
      AvailableSharesTracker shares = result.get(key);
      if (shares == null) shares = new AvailableSharesTracker(split.getDateInt(), sharesPurchased);
      else shares.allot(-sharesPurchased);
      result.put(key, shares);
    }
    else
    {
      Hashtable buyTable = TxnUtil.parseCostBasisTag(split);
      if (buyTable == null) return;
      for (Enumeration e = buyTable.keys(); e.hasMoreElements(); )
      {
        String txnID = (String)e.nextElement();
        long boughtShares = Long.parseLong(((String)buyTable.get(txnID)).trim());
        Long key = Long.valueOf(txnID);
        AvailableSharesTracker shares = result.get(key);
        if (shares == null)
        {
          // the purchase was not seen (for example not imported)
          shares = new AvailableSharesTracker(split.getDateInt(), boughtShares);
        }
        else
        {
          shares.updateDate(secCurr, split.getDateInt());
          shares.allot(boughtShares);
        }
        result.put(key, shares);
      }
    }
  }

  /**
   * Moves the start date of the time series to one day before its first entry, unless the given
   * start is later; returns the start date used.
   */
  public static int recomputeStartDate(List<ROICashFlowEntry> timeSeries, int currentBeginDate)
  {
    if (timeSeries == null || timeSeries.size() < 2) return currentBeginDate;
    int beginDateSeries = timeSeries.get(0).getDateInt();
    int newStartDate = Math.max(currentBeginDate, Util.incrementDate(beginDateSeries, 0, 0, -1));
    if (newStartDate == currentBeginDate) return currentBeginDate;
    for (ROICashFlowEntry entry : timeSeries) entry.setStartDate(newStartDate);
    return newStartDate;
  }

  /**
   * The annual rate of return of the cash flows (the rate at which their net present value is
   * zero), found with the secant method from the seed; NaN when it cannot be worked out.
   */
  public static double computeROI(List<ROICashFlowEntry> timeSeries, double seedPercent)
  {
    if (timeSeries == null || timeSeries.size() < 2) return Double.NaN;
    boolean allZeroes = true, allPositive = true, allNegative = true;
    double maxPrecision = 1.0e-5;
    for (ROICashFlowEntry entry : timeSeries)
    {
      double value = entry.getValue();
      if (value < -maxPrecision) { allPositive = false; allZeroes = false; }
      else if (value > maxPrecision) { allNegative = false; allZeroes = false; }
    }
    if (allZeroes) return 0.0;
    if (allPositive || allNegative) return Double.NaN;

    double rateMinusOne = seedPercent;
    double npvMinusOne = computeNPV(timeSeries, rateMinusOne);
    double rateCurrent = seedPercent / 2.0;
    double npvCurrent = computeNPV(timeSeries, rateCurrent);
    int iteration = 100;
    while (iteration > 0 && Math.abs(npvCurrent) > maxPrecision)
    {
      double rateNew = rateCurrent - npvCurrent * ((rateCurrent - rateMinusOne) / (npvCurrent - npvMinusOne));
      npvMinusOne = npvCurrent;
      rateMinusOne = rateCurrent;
      rateCurrent = rateNew;
      npvCurrent = computeNPV(timeSeries, rateCurrent);
      --iteration;
    }
    // A rate that did not converge, or lies at or below -100% or at or past 9999.9999 (the largest
    // sensible rate, 999,999.99 %), is no result.
    boolean solved = Math.abs(npvCurrent) <= maxPrecision && rateCurrent > -1.0 && rateCurrent < 9999.9999;
    return solved ? rateCurrent : Double.NaN;
  }

  private static double computeNPV(List<ROICashFlowEntry> computeSeries, double rate)
  {
    double result = 0.0;
    for (ROICashFlowEntry entry : computeSeries)
      result += entry.getValue() / Math.pow(1.0 + rate, entry.annumsInPeriod());
    return result;
  }

  /** True for transactions that move the user's own cash in or out of the investment. */
  public static boolean isUserCashFlow(InvestTxnType txnType)
  {
    return InvestTxnType.DIVIDEND_REINVEST != txnType && InvestTxnType.BANK != txnType;
  }

  public static boolean isInvestmentIncome(InvestTxnType txnType)
  {
    return InvestTxnType.DIVIDEND == txnType || InvestTxnType.DIVIDEND_REINVEST == txnType
        || InvestTxnType.DIVIDENDXFR == txnType || InvestTxnType.MISCINC == txnType
        || InvestTxnType.MISCEXP == txnType;
  }

  /** Sales, short sales included. */
  public static boolean isSaleTransaction(InvestTxnType txnType)
  {
    return InvestTxnType.SELL == txnType || InvestTxnType.SELL_XFER == txnType
        || InvestTxnType.SHORT == txnType;
  }

}

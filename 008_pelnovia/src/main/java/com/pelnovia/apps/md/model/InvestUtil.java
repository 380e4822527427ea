package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;

import java.util.Enumeration;
import java.util.Hashtable;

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
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    TxnSet txnSet = sec.getRootAccount().getTransactionSet().getTransactionsForAccount(sec);
    // The transactions are sorted first, so the running average follows the order of the trades.
    AccountUtil.sortTransactions(txnSet, 0);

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

    double totalSharesD = secCurr.getDoubleValue(totalShares);
    double totalCostD = investCurr.getDoubleValue(totalCost);

    // With zero shares held the result is 0, which avoids dividing by zero.
    if (totalSharesD == 0) return 0;

    return totalCostD / (double) totalSharesD;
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
    AccountUtil.sortTransactions(txnSet, 0);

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
                  buySplit.getDateInt(), buySplit.getValue(), split.getDateInt());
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

    return (double)totalCostD / (double)totalSharesD;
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
      absTxn = (AbstractTxn)txnSet.getTxn(i);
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

}

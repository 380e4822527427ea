package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Iterator;

public class TxnUtil {

  /**
   * Utilities for parsing and calculating investment-related
   * transaction information goes here.
   */

  public static final int TXN_TYPE_BUY = 0;
  public static final int TXN_TYPE_SELL = 1;
  public static final int TXN_TYPE_BUY_XFER = 2;
  public static final int TXN_TYPE_SELL_XFER = 3;
  public static final int TXN_TYPE_BANK = 4;
  public static final int TXN_TYPE_DIVIDEND = 5;
  public static final int TXN_TYPE_SHORT = 6;
  public static final int TXN_TYPE_COVER = 7;
  public static final int TXN_TYPE_DIVIDENDXFR = 8;

  private TxnUtil() { }

  public static final int TXN_TYPE_MISCINC = 9;
  public static final int TXN_TYPE_MISCEXP = 10;
  public static final int TXN_TYPE_DIVIDEND_REINVEST = 11;

  /** The investment transaction types in the order they are offered to the user. */
  public static final int[] ALL_TXN_TYPES = {
    TXN_TYPE_BUY, TXN_TYPE_BUY_XFER, TXN_TYPE_SELL, TXN_TYPE_SELL_XFER,
    TXN_TYPE_DIVIDEND, TXN_TYPE_DIVIDEND_REINVEST, TXN_TYPE_DIVIDENDXFR,
    TXN_TYPE_SHORT, TXN_TYPE_COVER, TXN_TYPE_MISCINC, TXN_TYPE_MISCEXP, TXN_TYPE_BANK
  };

  // tag that names the role of a split of an investment transaction
  private static final String TAG_SPLIT_TYPE = "invest.splittype";
  // tag holding an explicitly set investment transaction type
  private static final String TAG_INVEST_TXN_TYPE = "invest.txntype";

  /**
   * The investment transaction type of a parent transaction: the explicitly set one, else the
   * one its transfer type implies (see getInvstTxnType); misc. income/expense by the sign of the
   * value.
   */
  public static final InvestTxnType getInvestTxnType(ParentTxn ptxn) {
    InvestTxnType type = InvestTxnType.txnTypeForStringID(ptxn.getTag(TAG_INVEST_TXN_TYPE));
    if (type != null) {
      return type;
    }
    if ("xfrtp_miscincexp".equals(ptxn.getTransferType())) {
      return ptxn.getValue() < 0 ? InvestTxnType.MISCEXP : InvestTxnType.MISCINC;
    }
    if ("xfrtp_dividend".equals(ptxn.getTransferType())
        && "y".equals(ptxn.getTag("reinvest"))) {
      return InvestTxnType.DIVIDEND_REINVEST;
    }
    return InvestTxnType.values()[getInvstTxnType(ptxn)];
  }

  /**
   * Stores the investment transaction type of a parent transaction and sets the transfer type
   * that goes with it.
   */
  public static final void setInvstTxnType(ParentTxn ptxn, InvestTxnType txnType) {
    ptxn.setTag(TAG_INVEST_TXN_TYPE, txnType.getIDString());
    switch (txnType) {
      case BUY: case SELL: ptxn.setTransferType("xfrtp_buysell"); break;
      case BUY_XFER: case SELL_XFER: ptxn.setTransferType("xfrtp_buysellxfr"); break;
      case DIVIDEND: case DIVIDEND_REINVEST:
        ptxn.setTag("reinvest", txnType == InvestTxnType.DIVIDEND_REINVEST ? "y" : "n");
        ptxn.setTransferType("xfrtp_dividend");
        break;
      case DIVIDENDXFR: ptxn.setTransferType("xfrtp_dividendxfr"); break;
      case SHORT: case COVER: ptxn.setTransferType("xfrtp_shortcover"); break;
      case MISCINC: case MISCEXP: ptxn.setTransferType("xfrtp_miscincexp"); break;
      default: ptxn.setTransferType("xfrtp_bank"); break;
    }
  }

  /**
   * Returns the first split tagged as the expense part, or else the first untagged split with
   * account type 6000, or null.
   */
  public static final SplitTxn getExpensePart(ParentTxn ptxn) {
    for (int ii=0, len=ptxn.getSplitCount(); ii<len; ++ii) {
      SplitTxn split = ptxn.getSplit(ii);
      String splitType = split.getTag(TAG_SPLIT_TYPE, "");
      if (splitType.equals("exp")) return split;
      if (splitType.length() == 0 && split.getAccount().getAccountType()==Account.ACCOUNT_TYPE_EXPENSE) return split;
    }
    return null;
  }

  public static final void setXfrPart(SplitTxn split) { setInvstTxnPart("xfr", split); }
  public static final void setCommissionPart(SplitTxn split) { setInvstTxnPart("fee", split); }
  public static final void setSecurityPart(SplitTxn split) { setInvstTxnPart("sec", split); }
  public static final void setIncomePart(SplitTxn split) { setInvstTxnPart("inc", split); }

  /**
   * Tags the split with its role in the investment transaction; any other split of the same
   * parent that had this role loses the tag. A null split is ignored.
   */
  private static void setInvstTxnPart(String tag, SplitTxn split) {
    if (split == null) return;
    ParentTxn ptxn = split.getParentTxn();
    for (int i = ptxn.getSplitCount() - 1; i >= 0; i--) {
      SplitTxn otherSplit = ptxn.getSplit(i);
      if (otherSplit != split && tag.equals(otherSplit.getTag(TAG_SPLIT_TYPE))) {
        otherSplit.removeTag(TAG_SPLIT_TYPE);
      }
    }
    split.setTag(TAG_SPLIT_TYPE, tag);
  }

  /**
   * The lots a sale uses, from the sale split's "cost_basis" tag ("buyID:shares;buyID:shares;"):
   * the ids (as strings) of the buy transactions that still exist, each with the number of its
   * shares (as a string) that the sale uses. Null when the split is null or has no such tag.
   */
  public static final Hashtable parseCostBasisTag(SplitTxn split) {
    if (split == null) return null;
    String list = split.getTag("cost_basis");
    if (list == null) return null;
    int lead = list.indexOf(':');
    if (lead <= 0) return null;
    TransactionSet tSet = split.getAccount().getRootAccount().getTransactionSet();
    Hashtable buyTable = new Hashtable();
    int follow = 0;
    while (lead > 0) {
      String txnID = list.substring(follow, lead);
      follow = lead + 1;
      lead = list.indexOf(';', lead);
      if (lead < 0) break;
      String sharesStr = list.substring(follow, lead);
      AbstractTxn buyTxn = getTxnByID(tSet, txnID);
      if (buyTxn != null) {
        buyTable.put(String.valueOf(buyTxn.getTxnId()), sharesStr);
      }
      follow = lead + 1;
      lead = list.indexOf(':', lead);
    }
    return buyTable;
  }

  private static AbstractTxn getTxnByID(TransactionSet tSet, String txnID) {
    try {
      return tSet.getTxnByID(Long.parseLong(txnID.trim()));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The number of shares a sale split's "cost_basis" tag assigns to buy transactions that still
   * exist; 0 without such a tag, -1 for a null split.
   */
  public static final long getNumShares(SplitTxn split) {
    if (split == null) return -1;
    Hashtable buyTable = parseCostBasisTag(split);
    if (buyTable == null) return 0;
    long numShares = 0;
    for (Object shares : buyTable.values()) {
      numShares += Long.parseLong(((String)shares).trim());
    }
    return numShares;
  }

  /** True if the transaction carries the id of a downloaded transaction. */
  public static final boolean wasTxnDownloaded(AbstractTxn txn) {
    return txn.wasDownloaded();
  }

  /**
   * Gives the downloaded transactions dated on or before asOfDate the given status (and reports
   * each change to the transaction set).
   */
  public static final void markOnlineTxnsAsOf(Iterator<AbstractTxn> txns, int asOfDate, byte statusFlag) {
    while (txns.hasNext()) {
      AbstractTxn txn = txns.next();
      if (txn.getDateInt() <= asOfDate && wasTxnDownloaded(txn) && txn.getStatus() != statusFlag) {
        txn.setStatus(statusFlag);
        txn.getAccount().getRootAccount().getTransactionSet().txnModified(txn);
      }
    }
  }

  /**
   * Given a duplicate of a parent transaction, returns the duplicate itself when txn is a parent,
   * or the duplicate's split at the position txn has in its own parent.
   */
  public static final AbstractTxn getCorrespondingDuplicate(AbstractTxn dupTxn, AbstractTxn txn) {
    ParentTxn dupParent = dupTxn.getParentTxn();
    if (txn instanceof ParentTxn) {
      return dupParent;
    }
    ParentTxn realParent = txn.getParentTxn();
    int idx = realParent.indexOfSplit((SplitTxn)txn);
    return dupParent.getSplit(idx);
  }

  /**
   * Sets the rates of a transaction from the exchange rates on its date. For a parent each
   * split's value is recomputed from its parent amount; for a split its parent amount is
   * recomputed from its value.
   */
  public static final void setRatesInTxn(AbstractTxn txn) {
    if (txn instanceof ParentTxn) {
      ParentTxn ptxn = (ParentTxn)txn;
      CurrencyType parentCurrency = ptxn.getAccount().getCurrencyType();
      for (int i = 0; i < ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        CurrencyType splitCurrency = split.getAccount().getCurrencyType();
        double rate = CurrencyUtil.getRawRate(parentCurrency, splitCurrency, ptxn.getDateInt());
        split.setParentAmount(rate, split.getParentAmount());
      }
    } else {
      SplitTxn split = (SplitTxn)txn;
      ParentTxn ptxn = split.getParentTxn();
      CurrencyType parentCurrency = ptxn.getAccount().getCurrencyType();
      CurrencyType splitCurrency = split.getAccount().getCurrencyType();
      double rate = CurrencyUtil.getRawRate(parentCurrency, splitCurrency, ptxn.getDateInt());
      // the parent amount with the split's sign, as setAmount takes it
      long negParentAmount = CurrencyUtil.convertValue(split.getValue(), splitCurrency, parentCurrency, ptxn.getDateInt());
      split.setAmount(split.getValue(), rate, negParentAmount);
    }
  }

  /**
   * Recomputes the VAT/GST splits of a transaction: for every split whose category has a
   * "vat_pct" parameter and a VAT account (number in "vat_acct"), the tax share moves to a
   * companion split (tagged "split_calc") in the VAT account, and the base split keeps the
   * pre-tax amount. Old calculated splits that are not rebuilt are removed.
   */
  public static final void applyVAT(ParentTxn ptxn) {
    int i = 0;
    java.util.Set<SplitTxn> addedSplits = new java.util.LinkedHashSet<SplitTxn>();
    while (i < ptxn.getSplitCount()) {
      SplitTxn split = ptxn.getSplit(i);
      // drop previously calculated VAT or GST splits that weren't added during this pass
      if ("y".equalsIgnoreCase(split.getTag("split_calc")) && !addedSplits.contains(split)) {
        ptxn.removeSplit(i);
        continue;
      }
      Account acct = split.getAccount();
      if (acct.getParameter("vat_pct") == null) {
        i++;
        continue;
      }
      double vatTaxRate = acct.getDoubleParameter("vat_pct", 0.0);
      Account vatAcct = getVATAccount(acct);
      if (vatAcct != null) {
        SplitTxn nsplit = findVATGSTSplit(ptxn, split);
        long amount = split.getParentAmount();
        if (nsplit != null) amount += nsplit.getParentAmount();
        double onePercentOfValue = amount / (100.0 + vatTaxRate);
        long taxAmount = Math.round(vatTaxRate * onePercentOfValue);
        long nonTaxAmount = amount - taxAmount;
        if (nsplit == null) {
          nsplit = new SplitTxn(ptxn, taxAmount, split.getRate(), vatAcct, split.getDescription(), -1, AbstractTxn.STATUS_UNRECONCILED);
          ptxn.addSplit(nsplit);
        } else {
          nsplit.setAccount(vatAcct);
          nsplit.setParentAmount(split.getRate(), taxAmount);
          nsplit.setDescription(split.getDescription());
        }
        nsplit.setTag("split_calc", "Y");
        addedSplits.add(nsplit);
        split.setParentAmount(split.getRate(), nonTaxAmount);
        split.setTag("split_pair", String.valueOf(i));
        nsplit.setTag("split_pair", String.valueOf(i));
      }
      i++;
    }
  }

  /** The VAT account whose number a category's "vat_acct" parameter holds; null if none. */
  private static Account getVATAccount(Account category) {
    int acctID = category.getIntParameter("vat_acct", -1);
    return acctID < 0 ? null : category.getRootAccount().getAccountById(acctID);
  }

  /** Copies the VAT pairing tags of one split to another. */
  public static final void copyVATInfo(AbstractTxn fromTxn, AbstractTxn toTxn) {
    String calc = fromTxn.getTag("split_calc");
    String pair = fromTxn.getTag("split_pair");
    if (calc == null) toTxn.removeTag("split_calc"); else toTxn.setTag("split_calc", calc);
    if (pair == null) toTxn.removeTag("split_pair"); else toTxn.setTag("split_pair", pair);
  }

  /**
   * The calculated VAT/GST split that belongs to the given split of the transaction, or null.
   */
  public static final SplitTxn findVATGSTSplit(ParentTxn txn, SplitTxn split) {
    if ("Y".equalsIgnoreCase(split.getTag("split_calc", "N"))) {
      return null; // this is a tax split itself
    }
    String pairID = split.getTag("split_pair");
    if (pairID == null) return null;
    for (int i = 0; i < txn.getSplitCount(); i++) {
      SplitTxn testSplit = txn.getSplit(i);
      if ("Y".equalsIgnoreCase(testSplit.getTag("split_calc", "N"))
          && pairID.equals(testSplit.getTag("split_pair"))) {
        return testSplit;
      }
    }
    return null;
  }

  /**
   * Maps the transfer type to one of the constants above. An unrecognised type counts as bank.
   */
  public static final int getInvstTxnType(ParentTxn ptxn) {
    String txnType = ptxn.getTransferType();
    if (txnType.equals("xfrtp_bank")) {
      return TXN_TYPE_BANK;
    } else if (txnType.equals("xfrtp_buysell")) {
      SplitTxn security = getSecurityPart(ptxn);

      // Buy or sell is chosen by the sign of the security split's value, or the negated parent
      // value when there is no security split. A security value of -500 means sell.
      long value;
      if (security!=null) {
	value = security.getValue();
      } else {
	value = -ptxn.getValue();
      }

      if (value<0) {
	return TXN_TYPE_SELL;
      } else {
	return TXN_TYPE_BUY;
      }
    } else if (txnType.equals("xfrtp_shortcover")) {
      SplitTxn security = getSecurityPart(ptxn);

      long value;
      if (security!=null) {
	value = security.getValue();
      } else {
	value = -ptxn.getValue();
      }

      if (value<0) {
	return TXN_TYPE_SHORT;
      } else {
	return TXN_TYPE_COVER;
      }
    } else if (txnType.equals("xfrtp_buysellxfr")) {
      SplitTxn security = getSecurityPart(ptxn);

      long value;
      if (security!=null) {
	value = security.getValue();
      } else {
	value = -ptxn.getValue();
      }

      if (value<0) {
	return TXN_TYPE_SELL_XFER;
      } else {
	return TXN_TYPE_BUY_XFER;
      }
    } else if (txnType.equals("xfrtp_dividend")) {
      return TXN_TYPE_DIVIDEND;
    } else if (txnType.equals("xfrtp_dividendxfr")) {
      return TXN_TYPE_DIVIDENDXFR;
    } else {
      // unknown transfer type
      return TXN_TYPE_BANK;
    }
  }

  /**
   * Returns the first split whose account type is 4000, or null if there is none.
   */
  public static final SplitTxn getSecurityPart(ParentTxn ptxn) {
    for (int ii=0, len=ptxn.getSplitCount(); ii<len; ++ii) {
      SplitTxn split = ptxn.getSplit(ii);
      if (split.getAccount().getAccountType()==Account.ACCOUNT_TYPE_SECURITY) {
	return split;
      }
    }
    return null;
  }

  /**
   * Returns the first split whose account type is none of 4000, 6000 and 7000, or null if there is
   * none.
   */
  public static final SplitTxn getXfrPart(ParentTxn ptxn) {
    for (int ii=0, len=ptxn.getSplitCount(); ii<len; ++ii) {
      SplitTxn split = ptxn.getSplit(ii);
      int acctType = split.getAccount().getAccountType();
      if (acctType!=Account.ACCOUNT_TYPE_SECURITY &&
	  acctType!=Account.ACCOUNT_TYPE_EXPENSE &&
	  acctType!=Account.ACCOUNT_TYPE_INCOME) {
	return split;
      }
    }
    return null;
  }

  /**
   * Returns the first split with account type 7000, or null.
   */
  public static final SplitTxn getIncomePart(ParentTxn ptxn) {
    for (int ii=0, len=ptxn.getSplitCount(); ii<len; ++ii) {
      SplitTxn split = ptxn.getSplit(ii);
      if (split.getAccount().getAccountType()==Account.ACCOUNT_TYPE_INCOME) {
	return split;
      }
    }
    return null;
  }

  /**
   * Returns the first split with account type 6000, or null.
   */
  public static final SplitTxn getCommissionPart(ParentTxn ptxn) {
    for (int ii=0, len=ptxn.getSplitCount(); ii<len; ++ii) {
      SplitTxn split = ptxn.getSplit(ii);
      if (split.getAccount().getAccountType()==Account.ACCOUNT_TYPE_EXPENSE) {
	return split;
      }
    }
    return null;
  }

}

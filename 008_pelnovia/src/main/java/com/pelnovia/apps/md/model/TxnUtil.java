package com.pelnovia.apps.md.model;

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
      if (split.getAccount().getAccountType()==4000) {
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
      if (acctType!=4000 &&
	  acctType!=6000 &&
	  acctType!=7000) {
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
      if (split.getAccount().getAccountType()==7000) {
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
      if (split.getAccount().getAccountType()==6000) {
	return split;
      }
    }
    return null;
  }

}

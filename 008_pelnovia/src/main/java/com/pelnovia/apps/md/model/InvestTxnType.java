package com.pelnovia.apps.md.model;

import java.util.HashMap;

/**
 * The kinds of investment transactions. Each has a short id string (as stored with a
 * transaction); the ordinal is the type code of TxnUtil.TXN_TYPE_*.
 */
public enum InvestTxnType {
  BUY("buy"),
  SELL("sell"),
  BUY_XFER("buyx"),
  SELL_XFER("sellx"),
  BANK("bank"),
  DIVIDEND("div"),
  SHORT("short"),
  COVER("cover"),
  DIVIDENDXFR("divx"),
  MISCINC("inc"),
  MISCEXP("exp"),
  DIVIDEND_REINVEST("divr");

  /**
   * The order in which the types are offered to the user (BANK comes last, so an index here does
   * not match ordinal()).
   */
  public static final InvestTxnType[] ALL_TXN_TYPES = {
    BUY, BUY_XFER, SELL, SELL_XFER,
    DIVIDEND, DIVIDEND_REINVEST, DIVIDENDXFR,
    SHORT, COVER, MISCINC, MISCEXP, BANK
  };

  private static final HashMap<String, InvestTxnType> ALL_TYPES_BY_ID = new HashMap<String, InvestTxnType>();
  static {
    for (InvestTxnType type : values()) {
      ALL_TYPES_BY_ID.put(type.idString, type);
    }
  }

  private final String idString;

  InvestTxnType(String idString) {
    this.idString = idString;
  }

  public String getIDString() {
    return idString;
  }

  /** The resource key of the short name ("invst_txntype_" and the type code, the ordinal). */
  public String getResourceKey() {
    return "invst_txntype_" + ordinal();
  }

  /** The resource key of the long description of the type. */
  public String getLongResourceKey() {
    return "invst_txntypel_" + ordinal();
  }

  /**
   * The type with the given id string; null for a null or unknown id.
   */
  public static InvestTxnType txnTypeForStringID(String typeID) {
    return typeID == null ? null : ALL_TYPES_BY_ID.get(typeID);
  }
}

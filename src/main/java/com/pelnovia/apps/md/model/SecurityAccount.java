/*
 * Keeps the details of a security account as named parameters inherited from Account, one key per
 * setting, each read back with a default when the key is missing. Money amounts (dividend, face
 * value, strike price) are written as decimal text by the account's currency type and parsed back
 * into long amounts. Security type and compounding are stored as enum ordinals and turned back
 * into enums by their fromInt methods. The constructor always gives the account type
 * ACCOUNT_TYPE_SECURITY.
 */
package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

public class SecurityAccount extends Account {
  /**
   * Stored as decimal text under "sec_type" by setSecurityType.
   */
  public static final int SECURITY_TYPE_CD = 0;
  public static final int SECURITY_TYPE_BOND = 1;
  public static final int SECURITY_TYPE_MUTUAL = 2;
  public static final int SECURITY_TYPE_STOCK = 3;
  
  public String getBroker() {
    return getParameter("broker", "");  
  }
  public void setBroker(String broker) {
    setParameter("broker", String.valueOf(broker));  
  }
  public String getBrokerPhone() {
    return getParameter("broker_ph", "");  
  }
  public void setBrokerPhone(String phone) {
    setParameter("broker_ph", phone);  
  }
  public SecurityType getSecurityType() {
    try {
      // A missing value reads as 0. An unparseable value is logged and also reads as 0.
      return SecurityType.fromInt(Integer.parseInt(getParameter("sec_type", "0")));
    }
    catch (Exception e) {
      System.err.println(new StringBuffer("Invalid security type: ").append(getParameter("sec_type", "")).toString());
      return SecurityType.fromInt(0);
    }
  }
  public void setSecurityType(int type) {
    setParameter("sec_type", String.valueOf(type));  
  }
  public void setSecurityType(SecurityType type) {
    // Stores the enum's ordinal, which getSecurityType turns back through SecurityType.fromInt, so
    // reordering the enum constants changes what stored values mean.
    setSecurityType(type.ordinal());
  }

  public String getSecuritySubType() {
    return getParameter("sec_subtype", "");
  }
  public void setSecuritySubType(String subType) {
    setParameter("sec_subtype", subType);
  }

  public String getExchange() {
    return getParameter("sec_exchange", "");
  }
  public void setExchange(String exchange) {
    setParameter("sec_exchange", exchange);
  }

  /** True when the cost basis of sales is the average cost of the shares (not lots). */
  public boolean getUsesAverageCost() {
    // An account with no "cost_basis" setting reads as using average cost.
    return getBooleanParameter("cost_basis", true);
  }
  public void setUsesAverageCost(boolean averageCost) {
    setParameter("cost_basis", averageCost);
  }

  public long getDividend() {
    // The text is parsed with '.' as the decimal mark, the same mark setDividend formats with, so
    // the value reads back as it was written.
    return getCurrencyType().parse(getParameter("sec_dividend", "0"), '.');
  }
  public void setDividend(long dividend) {
    setParameter("sec_dividend", getCurrencyType().format(dividend, '.'));
  }

  public double getAPR() {
    return getDoubleParameter("apr", 0.0);
  }
  public void setAPR(double rate) {
    setParameter("apr", rate);
  }

  public int getNumYears() {
    return getIntParameter("num_years", 0);
  }
  public void setNumYears(int years) {
    setParameter("num_years", years);
  }

  public CompoundingType getCompounding() {
    // When no value is stored, this reads CompoundingType.DEFAULT, through its ordinal.
    return CompoundingType.fromInt(getIntParameter("compounding", CompoundingType.DEFAULT.ordinal()));
  }
  public void setCompounding(CompoundingType compounding) {
    // Written as the ordinal's decimal text, which getIntParameter in getCompounding reads back as
    // a number.
    setParameter("compounding", String.valueOf(compounding.ordinal()));
  }

  public long getFaceValue() {
    return getCurrencyType().parse(getParameter("face_value", "0"), '.');
  }
  public void setFaceValue(long value) {
    setParameter("face_value", getCurrencyType().format(value, '.'));
  }

  public long getMaturity() {
    // Reads 0 when no maturity is stored.
    return getLongParameter("maturity", 0);
  }
  public void setMaturity(long date) {
    setParameter("maturity", date);
  }

  public int getBondType() {
    return getIntParameter("bond_type", 0);
  }
  public void setBondType(int type) {
    setParameter("bond_type", type);
  }

  /** True for a put option, false for a call. */
  public boolean getPut() {
    // An account with no "option" setting reads as a put.
    return getBooleanParameter("option", true);
  }
  public void setPut(boolean put) {
    setParameter("option", put);
  }

  public double getOptionPrice() {
    return getDoubleParameter("option_price", 0.0);
  }
  public void setOptionPrice(double price) {
    setParameter("option_price", price);
  }

  public long getStrikePrice() {
    return getCurrencyType().parse(getParameter("strike", "0.0"), '.');
  }
  public void setStrikePrice(long strike) {
    // Formatted with '.' as the decimal mark, matching the parse in getStrikePrice.
    setParameter("strike", getCurrencyType().format(strike, '.'));
  }

  public int getMonth() {
    return getIntParameter("month", 0);
  }
  public void setMonth(int month) {
    setParameter("month", month);
  }
  
  
  public SecurityAccount(String name, int num, CurrencyType c, Hashtable c_ht, Vector subAccounts, Account parent) {
    // The account type is fixed here, so callers cannot create a SecurityAccount of any other
    // type.
    super(name, num, ACCOUNT_TYPE_SECURITY, c, c_ht, subAccounts, parent, 0L);  
  }
}

package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A credit card account in the user's account.
 * 
 */
public class CreditCardAccount extends
                               Account {

  public CreditCardAccount(String accountName,
                           int accountID, CurrencyType currency,
                           Hashtable accountInfo, Vector subAccounts,
                           Account parentAccount, long accountBalance) {
    // 2000 is the credit card account type
    super(accountName, accountID, ACCOUNT_TYPE_CREDIT_CARD, currency,
          accountInfo, subAccounts, parentAccount, accountBalance);
    
  }
  
  /**
   * Gets the credit card's bank name.
   */
  public String getBankName() {
    // Returns an empty string when unset.
    return (getParameter("bank_name", ""));
  }
  
  /**
   * Sets the credit card's bank name.
   */
  public void setBankName( String str) {
    // String.valueOf turns null into the text "null", which is then stored.
    setParameter("bank_name", String.valueOf(str));
  }

  /**
   * OFX uses the card number. Both read and write the same parameter.
   */
  public String getOFXAccountNumber() {
    return getCardNumber();
  }

  public void setOFXAccountNumber(String str) {
     setCardNumber(str);
  }
    
  /**
   * Gets the credit card number.
   */
  public String getCardNumber() {
    return (getParameter("bank_account_number", ""));
  }
  
  /**
   * Sets the credit card number.
   */
  public void setCardNumber( String str) {
    setParameter("bank_account_number", String.valueOf(str));
  }
  
  /**
   * Gets the credit card expiration month.
   */
  public int getCardExpirationMonth() {
    // Unset values default to month 1 and year 2000.
    return (getIntParameter("exp_month", 1));
  }
  
  /**
   * Sets the credit card expiration month.
   */
  public void setCardExpirationMonth(int expMonth) {
    setParameter("exp_month", expMonth);
  }

  /**
   * Gets the credit card expiration year.
   */
  public int getCardExpirationYear() {
    return (getIntParameter("exp_year", 2000));
  }
  
  /**
   * Sets the credit card expiration year.
   */
  public void setCardExpirationYear(int expYear) {
    setParameter("exp_year", expYear);
  }
  
  /**
   * Gets the annual percentage rate of this credit card, by
   * percentage point.
   */
  public double getAPRPercent() {
    // Stored as text with a '.' decimal separator, independent of locale. Unset reads as 0.0.
    String str = getParameter("apr", "0.0");
    return StringUtils.parseRate(str, '.');
  }
  
  /**
   * Sets the annual percentage rate of this credit card, by
   * percentage point.
   */
  public void setAPRPercent(double apr) {
    String str = StringUtils.formatRate( apr, '.' );
    setParameter("apr", str);
  }
  
  /**
   * Gets the annual fee associated with this credit card.
   * 
   * Fee uses the credit card account's currency type.
   */
  public long getAnnualFee() {
    CurrencyType curr = getCurrencyType();
    String str = getParameter("ann_fee", "0");
    // Stored as '.'-separated text and turned into a long by the account's current currency.
    // Reading and writing must therefore use the same currency.
    return curr.parse(str, '.');
  }
  
  /**
   * Sets the annual fee associated with this credit card.
   * 
   * Fee uses the credit card account's currency type.
   */
  public void setAnnualFee(long annualFee) {
    CurrencyType curr = getCurrencyType();
    String str = curr.format(annualFee, '.');
    setParameter("ann_fee", str);    
  }
  
  /**
   * Gets the credit limit on this credit card, in the
   * credit card account's currency type.
   */
  public long getCreditLimit() {
    CurrencyType curr = getCurrencyType();
    // Unset reads as zero. Conversion follows the same currency rule as the annual fee.
    String str = getParameter("credit_limit", "0");
    return curr.parse(str, '.');    
  }
  
  /**
   * Sets the credit limit on this credit card, in the
   * credit card account's currency type.
   */
  public void setCreditLimit(long limit) {
    CurrencyType curr = getCurrencyType();
    String str = curr.format(limit, '.');
    setParameter("credit_limit", str);
  }
  
}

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
  public int getSecurityType() {
    try {
      // A missing value reads as 0. An unparseable value is logged and also reads as 0.
      return Integer.parseInt(getParameter("sec_type", "0"));
    }
    catch (Exception e) {
      System.err.println(new StringBuffer("Invalid security type: ").append(getParameter("sec_type", "")).toString());
      return 0;
    }
  }
  public void setSecurityType(int type) {
    setParameter("sec_type", String.valueOf(type));  
  }
  
  
  public SecurityAccount(String name, int num, CurrencyType c, Hashtable c_ht, Vector subAccounts, Account parent) {
    super(name, num, 4000, c, c_ht, subAccounts, parent, 0L);  
  }
}

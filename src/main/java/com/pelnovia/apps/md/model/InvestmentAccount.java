package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/** Object representing an Investment account */
public class InvestmentAccount extends Account
{
  public InvestmentAccount(String accountName, int accountID,
    CurrencyType currency, Hashtable accountInfo,
    Vector subAccounts, Account parentAccount, long startBalance)
  {
    // Account type code 3000 is passed, with the caller's start balance.
    super(accountName, accountID, ACCOUNT_TYPE_INVESTMENT, currency,
          accountInfo, subAccounts, parentAccount, startBalance);
  }

  /** Get the name of the institution */
  public String getInstitutionName()
  {
    // A missing value reads as an empty string.
    return getParameter("inst_name", "");
  }
  /** Set the name of the institution.  This should only be set for
      root accounts. */
  public void setInstitutionName(String str)
  {
    // String.valueOf turns a null argument into the text "null".
    setParameter("inst_name", String.valueOf(str));
  }

  /** Get the account number for this investment account */
  public String getInvestAccountNumber()
  {
    return getParameter("invst_account_number", "");
  }

    /** Set the account number of the investment */
  public void setInvestAccountNumber(String str)
  {
    // A null argument is stored as the text "null".
    setParameter("invst_account_number", String.valueOf(str));
  }

  /** Get the OFX broker ID for this investment account */
  public String getOFXBrokerID()
  {
    return getParameter("ofx_broker_id", "");
  }

  /** Set the OFX broker ID for this account.  This should only be set for
      root accounts. */
  public void setOFXBrokerID(String str)
  {
    // Unlike the other setters, the argument is passed through without String.valueOf.
    setParameter("ofx_broker_id", str);
  }


  /** Get an account description */
  public String getAccountDescription()
  {
    return getParameter("acct_desc", "");
  }

  /** Set the account description of the investment */
  public void setAccountDescription(String description)
  {
    // A null description is stored as the text "null".
    setParameter("acct_desc", String.valueOf(description));
  }



}

package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.resources.DisplayableObject;

/**
 * The type of balance display to use, which translates into one of the 
 * {@link Account.BalanceType} elements.
 */
public enum BalanceType implements DisplayableObject {
        
  CURRENT_BALANCE("rec_curr_bal", "current"),
  BALANCE("balance", "future"),
  CLEARED_BALANCE("cleared_balance", "cleared"),
  CONFIRMED_BALANCE("confirmed_balance", "confirmed"),
  UNCONFIRMED_TOTAL("unconfirmed_total", "unconfirmed");
  
  
  /** The default balance type */
  public static final BalanceType DEFAULT = CURRENT_BALANCE;
  
  private final String _resourceKey, _configKey;
  
  
  /** Constructor */
  private BalanceType(final String resourceKey, final String configKey)
  {
    _resourceKey = resourceKey;
    _configKey = configKey;
  }
  
  
  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.resources.DisplayableObject#getResourceKey()
   */
  @Override
  public String getResourceKey()
  {
    return _resourceKey;
  }
  
  
  /** @return the key to use to store/retrieve this value from the configuration */
  public String getConfigKey()
  {
    return _configKey;
  }
  
  
  /** Converts an int to an enum value, using the {@link #DEFAULT} if not found */
  public static BalanceType fromInt(int value)
  {
    for(BalanceType type: values()) {
      if(type.ordinal() == value) return type;
    }
    
    return DEFAULT;
  }
  
  
  /** @return the corresponding {@link Account.BalanceType}, or 
   *          {@link Account.BalanceType#NORMAL} if there is no matching 
   *          balance type. */
  public Account.BalanceType standardBalanceType()
  {
    switch(this) {
      case CURRENT_BALANCE:
        return Account.BalanceType.CURRENT;
      case CLEARED_BALANCE:
        return Account.BalanceType.CLEARED;
      case CONFIRMED_BALANCE:
        return Account.BalanceType.CONFIRMED;
      case UNCONFIRMED_TOTAL:
        return Account.BalanceType.UNCONFIRMED;
      default:
        return Account.BalanceType.NORMAL;
    }
  }
  
  
  /** @return the corresponding {@link BalanceType} for the passed-in 
   *          standard balance type, or {@link #BALANCE} if the passed-in
   *          balance type doesn't have a corresponding value. */ 
  public static BalanceType fromStandardBalanceType(Account.BalanceType balType)
  {
    switch(balType) {
      case CURRENT:
        return CURRENT_BALANCE;
      case CLEARED:
        return CLEARED_BALANCE;
      case CONFIRMED:
        return CONFIRMED_BALANCE;
      case UNCONFIRMED:
        return UNCONFIRMED_TOTAL;
      default:
        return BALANCE;
    }
  }
    
}

package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of accounts of one asset type, holding their balances converted to a target currency
 * as of a date.
 */
public class AssetTypeGroup {

  private final String assetTypeKey;
  /**
   * Values are already converted to the target currency at the as-of date. Adding the same
   * account again replaces its balance rather than adding to it.
   */
  private final Map<Account, Long> accountBalanceMap = new HashMap<Account, Long>();
  private final CurrencyType targetCurrency;
  private final int asOfDate;
  private long total = 0;
  private boolean needRecalc = false;

  /**
   * @param assetTypeKey   the name of the asset type
   * @param targetCurrency the currency that balances are converted to
   * @param asOfDate       the date of the conversion
   */
  public AssetTypeGroup(String assetTypeKey, CurrencyType targetCurrency, int asOfDate) {
    this.assetTypeKey = assetTypeKey;
    this.targetCurrency = targetCurrency;
    this.asOfDate = asOfDate;
  }

  /**
   * Adds the account with its balance (in its own currency), converted to the target currency.
   */
  public void addAccount(Account account, long balance) {
    accountBalanceMap.put(account,
        CurrencyUtil.convertValue(balance, account.getCurrencyType(), targetCurrency, asOfDate));
    needRecalc = true;
  }

  /** The accounts in the group (a copy). */
  public List<Account> getAccountList() {
    return new ArrayList<Account>(accountBalanceMap.keySet());
  }

  /** The account's balance in the group; negative amounts count as zero. */
  public long getBalance(Account account) {
    Long bal = accountBalanceMap.get(account);
    return (bal == null || bal < 0) ? 0 : bal;
  }

  /** The share (0 to 1) of the group total that the account holds. */
  public double getPercent(Account account) {
    long totalBal = getTotalBalance();
    long bal = getBalance(account);
    return (totalBal == 0 || bal == 0) ? 0.0 :
        targetCurrency.getDoubleValue(bal) / targetCurrency.getDoubleValue(totalBal);
  }

  /** The sum of the account balances; negative balances count as zero. */
  public long getTotalBalance() {
    if (needRecalc) {
      total = 0;
      for (long bal : accountBalanceMap.values()) {
        total += (bal < 0) ? 0 : bal;
      }
      needRecalc = false;
    }
    return total;
  }
}

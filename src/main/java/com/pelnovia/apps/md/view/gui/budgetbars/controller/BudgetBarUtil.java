package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Point;

/**
 * Utility class.
 */
public final class BudgetBarUtil {

  private BudgetBarUtil() {
    // Private constructor to prevent instantiation.
  }

  /**
   * Returns a String representing the full account path with account name.
   */
  public static String getAccountDisplayText(final Account account) {
    // account must not be null.
    return account.getFullAccountName();
  }

  /**
   * Return a point built from a settings string.  This is used to persist a point value inside
   * Account key/value pairs.
   */
  public static Point pointFromSettingsString(final String settings) {
    // The format is "XxY", so "120x45" gives Point(120, 45). Null input, or any split that is not
    // into two parts, gives null. Non-numeric parts throw NumberFormatException.
    if (settings == null) {
      return null;
    }

    final String[] values = settings.split("x");

    if (values.length == 2) {
      return new Point(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
    }

    return null;
  }

  /**
   * Return a string representing a point that can be persisted inside key/value pairs.
   */
  public static String settingsStringFromPoint(final Point point) {
    // Inverse of pointFromSettingsString: Point(120, 45) gives "120x45". point must not be null.
    final StringBuffer result;

    result = new StringBuffer(Integer.toString(point.x));
    result.append("x");
    result.append(Integer.toString(point.y));

    return result.toString();
  }

  /**
   * Returns the account type name, based on account type.
   *
   * @param resources (MDResourceProvider) resource provider to get display text
   * @param type      (int) account type
   *
   * @return (String) the appropriate display text
   */
  public static String getAccountTypeName(final MDResourceProvider resources, final int type) {
    // Only the listed types have a name; any other type gives an empty string. resources must not
    // be null.
    switch (type) {
      case Account.ACCOUNT_TYPE_BANK:
        return resources.getStr("acct_type1000s");
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        return resources.getStr("acct_type2000s");
      case Account.ACCOUNT_TYPE_INVESTMENT:
        return resources.getStr("acct_type3000s");
      case Account.ACCOUNT_TYPE_SECURITY:
        return resources.getStr("acct_type4000s");
      case Account.ACCOUNT_TYPE_ASSET:
        return resources.getStr("acct_type4300s");
      case Account.ACCOUNT_TYPE_LIABILITY:
        return resources.getStr("acct_type4600s");
      case Account.ACCOUNT_TYPE_LOAN:
        return resources.getStr("acct_type5000s");
      case Account.ACCOUNT_TYPE_EXPENSE:
        return resources.getStr("acct_type6000s");
      case Account.ACCOUNT_TYPE_INCOME:
        return resources.getStr("acct_type7000s");
      default:
        return "";
    }
  }


}

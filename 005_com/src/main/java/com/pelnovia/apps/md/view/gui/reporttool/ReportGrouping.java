/*
 * Lists the ways a report can be grouped for subtotals, each with a lowercase key for saving in
 * preferences and an older integer code. The two static lookups turn a saved key or an old code
 * back into a constant and fall back to NONE. getTimeInterval maps the date-based groupings to a
 * TimeInterval, which isTimeBased tests.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.time.TimeInterval;

public enum ReportGrouping
{
  NONE("none", 0), 
  DAY("day", 1), 
  WEEK("week", 2), 
  MONTH("month", 3), 
  QUARTER("quarter", 4), 
  YEAR("year", 5), 
  FISCAL_YEAR("fyear", -1), 
  FISCAL_QUARTER("fquarter", -1), 
  ACCOUNT("account", 6), 
  CATEGORY("category", 7), 
  DESCRIPTION("desc", 8), 
  CHECK_NUMBER("check", 9), 
  INVESTMENT_ACTION("action", -1), 
  FEE_CATEGORY("fee_cat", -1), 
  SECURITY("security", -1);
  
  private final int oldEnumValue;
  private final String preferencesValue;
  
  private ReportGrouping(String preferencesValue, int oldEnumValue)
  {
    this.oldEnumValue = oldEnumValue;
    // Keys are lowercased here and the lookup lowercases its input, so matching ignores case.
    this.preferencesValue = preferencesValue.toLowerCase();
  }
  
  public int getLegacyValue()
  {
    return this.oldEnumValue;
  }
  
  public String getPreferencesValue()
  {
    return this.preferencesValue;
  }
  
  /**
   * Null or an unknown key gives NONE; "Month" matches MONTH.
   */
  public static ReportGrouping fromPreferencesValue(String preferencesValue)
  {
    if (preferencesValue == null) {
      return NONE;
    }
    preferencesValue = preferencesValue.toLowerCase();
    for (ReportGrouping grouping : values()) {
      if (grouping.preferencesValue.equals(preferencesValue)) {
        return grouping;
      }
    }
    return NONE;
  }
  
  /**
   * Several constants share -1, so -1 returns FISCAL_YEAR, the first in declaration order; any
   * code no constant carries gives NONE.
   */
  public static ReportGrouping fromOldIndexValue(int oldBrokenGroupByID)
  {
    for (ReportGrouping grouping : values()) {
      if (grouping.getLegacyValue() == oldBrokenGroupByID) {
        return grouping;
      }
    }
    return NONE;
  }
  
  public boolean isTimeBased()
  {
    return getTimeInterval() != null;
  }
  
  public TimeInterval getTimeInterval()
  {
    // Only the seven date-based groupings map to an interval; all others, NONE included, get null,
    // which makes isTimeBased false.
    switch (this)
    {
    case DAY: 
      return TimeInterval.DAY;
    case WEEK: 
      return TimeInterval.WEEK;
    case MONTH: 
      return TimeInterval.MONTH;
    case QUARTER: 
      return TimeInterval.QUARTER;
    case YEAR: 
      return TimeInterval.YEAR;
    case FISCAL_YEAR: 
      return TimeInterval.FISCAL_YEAR;
    case FISCAL_QUARTER: 
      return TimeInterval.FISCAL_QUARTER;
    }
    return null;
  }
}

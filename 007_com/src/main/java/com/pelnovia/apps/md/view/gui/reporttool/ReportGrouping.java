/*
 * Lists the ways a report can group rows, each with the string it is saved under in preferences
 * and an older integer code. fromPreferencesValue matches a saved string without regard to case,
 * first against the preference strings and then against the constant names, and falls back to
 * NONE. getTimeInterval maps the date-based groupings to a TimeInterval, and isTimeBased tests for
 * that mapping.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.time.TimeInterval;

import java.util.Locale;

public enum ReportGrouping {
    NONE("none", 0),
    DAY("day", 1),
    WEEK("week", 2),
    MONTH("month", 3),
    QUARTER("quarter", 4),
    YEAR("year", 5),
    FISCAL_YEAR("fyear",-1),
    FISCAL_QUARTER("fquarter",-1),
    ACCOUNT("account", 6),
    CATEGORY("category", 7),
    DESCRIPTION("desc", 8),
    CHECK_NUMBER("check", 9),

    INVESTMENT_ACTION("action", -1),
    FEE_CATEGORY("fee_cat", -1),
    SECURITY("security", -1),

    ;

    private final int oldEnumValue;
    private final String preferencesValue;

    private ReportGrouping(String preferencesValue, int oldEnumValue) {
        this.oldEnumValue = oldEnumValue;
        this.preferencesValue = preferencesValue.toLowerCase();
    }

    public int getLegacyValue() {
        return oldEnumValue;
    }

    public String getPreferencesValue() {
        return preferencesValue;
    }

    public static ReportGrouping fromPreferencesValue(String preferencesValue) {
        // A null value and an unmatched value both yield NONE.
        if(preferencesValue==null) {
            return ReportGrouping.NONE;
        }
        preferencesValue=preferencesValue.toLowerCase(Locale.ROOT);
        for(var item:ReportGrouping.values()) {
            if(item.preferencesValue.equals(preferencesValue)) return item;
        }
        // The second pass accepts constant names, so "Fee_Category" matches FEE_CATEGORY even
        // though its preference string is "fee_cat".
        for (var item:ReportGrouping.values() ){
            if (item.toString().toLowerCase(Locale.ROOT).equals(preferencesValue)) return item;
        }
        return ReportGrouping.NONE;
    }

    @Deprecated
    public static ReportGrouping fromOldIndexValue(int oldBrokenGroupByID) {
        // Several constants share the code -1; given -1, this returns FISCAL_YEAR, the first of
        // them in declaration order.
        for(var item:ReportGrouping.values()) {
            if(item.getLegacyValue()==oldBrokenGroupByID) return item;
        }
        return ReportGrouping.NONE;
    }

    public boolean isTimeBased() {
        return getTimeInterval()!=null;
    }

    public TimeInterval getTimeInterval() {
        switch (this) {
            case DAY: return TimeInterval.DAY;
            case WEEK: return TimeInterval.WEEK;
            case MONTH: return TimeInterval.MONTH;
            case QUARTER: return TimeInterval.QUARTER;
            case YEAR: return TimeInterval.YEAR;
            case FISCAL_YEAR: return TimeInterval.FISCAL_YEAR;
            case FISCAL_QUARTER: return TimeInterval.FISCAL_QUARTER;
            default: return null;
        }
    }
}

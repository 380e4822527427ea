package com.pelnovia.apps.md.model.time;

/**
 * The time intervals that graphs and reports group or subtotal their values by. The config key is
 * what a saved graph/report setting ("group_by") holds for the interval.
 */
public enum TimeInterval {
  DAY("day"),
  WEEK("week"),
  MONTH("month"),
  QUARTER("quarter"),
  YEAR("year"),
  NONE("none");

  /** The interval used when none is chosen. */
  public static final TimeInterval DEFAULT = MONTH;

  private final String configKey;

  TimeInterval(String configKey) {
    this.configKey = configKey;
  }

  public String getConfigKey() {
    return configKey;
  }
}

package com.pelnovia.apps.md.model;

/**
 * A Basic Reminder has no special behavior for generating dynamic elements.
 */
public class BasicReminder
  extends Reminder
{


  // manager functions

  public int getReminderType() {
    // The fixed value 1 is returned for every BasicReminder.
    return(1);
  }



  private String memo;


  public String getMemo() {
    return(memo);
  }

  /**
   * m must not be null, since equals is called on it. The reminder is marked dirty only when the
   * text actually changes.
   */
  public void setMemo(String m) {
    if(!m.equals(memo)) {
      setDirty();
    }
    memo = m;
  }





// constructors
  /** As below, with the dates given as ints (YYYYMMDD). */
  public BasicReminder(long id, String name,
      int originalDate, int lastDate, int nextDate,
      int[] frequency,
      int intervalCount,
      int[] intervalDate,
      int autoCount,
      boolean enabled, String memo) {
    super(id, name, originalDate, lastDate, nextDate, frequency, intervalCount, intervalDate, autoCount, enabled);
    // Assigned directly so that building a reminder doesn't mark it dirty.
    this.memo = memo;
  }
  public BasicReminder(long id, String name,
      long originalDate, long lastDate, long nextDate,
      int[] frequency,
      int intervalCount,
      int[] intervalDate,
      int autoCount,
      boolean enabled, String memo) {
    super(id, name, originalDate, lastDate, nextDate, frequency, intervalCount, intervalDate, autoCount, enabled);
    // Assigned directly so that building a reminder doesn't mark it dirty.
    this.memo = memo;
  }


}

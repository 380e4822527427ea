package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A repeating or non-repeating reminder of an action to take.
 */
public abstract class Reminder {
  // Keys for tags
  private static final String DAY_OF_MONTH_MOD = "day_of_month_mod";	// Integer

/** A reminder to execute an upcoming transaction. */
public static final int TXN_REMINDER_TYPE = 0;
/** A generic reminder. */
public static final int BASIC_REMINDER_TYPE = 1;

/** Reminder does not repeat. */
  public static final int REPEAT_BY_NONE = 0;

/** Reminder repeats by day of week. */
public static final int REPEAT_BY_DAY_OF_WEEK = 1;

/** Reminder repeats by day of month. */
public static final int REPEAT_BY_DAY_OF_MONTH = 2;

/** Reminder repeats every N days. */
public static final int REPEAT_BY_NDAYS = 3;

/** Reminder repeats on the same month and day every year. */
public static final int REPEAT_BY_EVERY_YEAR = 4;

  /**
   * Monthly modifiers. occursOnDate compares month indexes modulo 2, 3, 4 or 6 against the initial
   * month.
   */
  public static final int MONTHLY_EVERY = 0;
  public static final int MONTHLY_EVERY_OTHER = 1;
  public static final int MONTHLY_EVERY_THIRD = 2;
  public static final int MONTHLY_EVERY_FOURTH = 3;
  public static final int MONTHLY_EVERY_SIXTH = 4;
  
  /**
   * Weekly modifiers. FIRST to FIFTH select days 1-7, 8-14, 15-21, 22-28 and 29 onward. LAST
   * selects the final seven days of the month.
   */
  public static final int WEEKLY_EVERY = 0;
  public static final int WEEKLY_EVERY_FIRST = 1;
  public static final int WEEKLY_EVERY_SECOND = 2;
  public static final int WEEKLY_EVERY_THIRD = 3;
  public static final int WEEKLY_EVERY_FOURTH = 4;
  public static final int WEEKLY_EVERY_FIFTH = 5;
  public static final int WEEKLY_EVERY_LAST = 6;
  /** Day-of-month value that stands for the last day of the month. */
  public static final int LAST_DAY_OF_MONTH = 32;
	/**
	 * Setters raise this only when the value actually changes. setAcknowledged always raises it,
	 * and setTags never does.
	 */
	private boolean dirty = false;
	private TagSet tags = null;

	public abstract int getReminderType();

	public void resetDirty() {
		this.dirty = false;
	}
	public void setDirty() {
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}

/** Return the id of this reminder. */
public long getId() {
    return id;
  }
/** Set the id of this reminder. */
public synchronized void setId(long id) {
    if (this.id != id)
      dirty = true;
    this.id = id;
  }
/** Get the description of this reminder. */
public String getDescription() {
    return description;
  }
/** Set the short description of the reminder. */
public synchronized void setDescription(String description) {
    // The argument must not be null, since equals is called on it.
    if (!description.equals(this.description))
    	dirty = true;
    this.description = description;
  }
/** Get the initial date of this reminder as Java millis since 1970 */
public long getInitialDate() {
    return initialDate;
  }
/** Set the initial date of this reminder as Java millis since 1970 */
public synchronized void setInitialDate(long initialDate) {
    if (this.initialDate != initialDate)
    	dirty = true;
    this.initialDate = initialDate;
    // occursOnDate reads initialDateC, not initialDate. The two must be updated together.
    this.initialDateC.setTime(Util.stripTimeFromDate(new Date(
	this.initialDate)));
  }
/** Get the last occurrence date of this reminder as Java millis since 1970 */
public long getLastDate() {
    return lastDate;
  }
/** Set the last occurrence date of this reminder as Java millis since 1970 */
public synchronized void setLastDate(long date) {
    // Stored at the start of the day, so repeated calls with different times of the same day do
    // not mark the reminder dirty.
    date = Util.stripTimeFromDate(date);;
    if (lastDate != date)
    	dirty = true;
    this.lastDate = date;
  }
/** Get the date this reminder was last acknowledged. */
public long getDateAcknowledged() {
    return dateAcknowledged;
  }
/** Set a reminder as acknowledged. */
public synchronized void setAcknowledged(Date date) {
  	dirty = true;
  	// Stored as the last minute of the day, so every time on that day counts as acknowledged.
  	this.dateAcknowledged = Util.lastMinuteInDay(date).getTime();
}
/** Get the initial date of this reminder as an int (YYYYMMDD) */
public int getInitialDateInt() {
    return Util.convertLongDateToInt(initialDate);
  }
/**
 * Get the last occurrence date of this reminder as an int (YYYYMMDD); 0 if there is none. As in
 * occursOnDate, a last date within four days of 1970-01-01 (the files store 19700101 for none)
 * counts as none.
 */
public int getLastDateInt() {
    return Math.abs(lastDate) <= 96 * 60 * 60 * 1000 ? 0 : Util.convertLongDateToInt(lastDate);
  }
/** Set the last occurrence date of this reminder as an int (YYYYMMDD); 0 for none */
public synchronized void setLastDateInt(int date) {
    if (date == 0) {
      if (lastDate != 0)
        dirty = true;
      lastDate = 0;
    } else {
      setLastDate(Util.convertIntDateToLong(date).getTime());
    }
  }
/** Get the date this reminder was last acknowledged, as an int (YYYYMMDD); 0 if never */
public int getDateAcknowledgedInt() {
    return dateAcknowledged == 0 ? 0 : Util.convertLongDateToInt(dateAcknowledged);
  }
/**
 * Return true if this reminder has been acknowledged on or after the given date (YYYYMMDD).
 */
public boolean hasBeenAcknowledgedInt(int date) {
    return hasBeenAcknowledged(Util.convertIntDateToLong(date));
  }
/**
 * The first date (YYYYMMDD) after the last acknowledgement on which this reminder occurs, up to
 * and including maximumDate; 0 if it does not occur in that time.
 */
public int getNextOccurance(int maximumDate) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(Util.stripTimeFromDate(new Date(Math.max(Util
	.incrementDate(this.dateAcknowledged), this.initialDate))));
    while (Util.convertCalToInt(cal) <= maximumDate) {
      if (this.occursOnDate(cal))
        return Util.convertCalToInt(cal);
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    return 0;
  }
/** Get weekly repetition methodology */
public int getRepeatWeeklyModifier() {
    return daysOfWeekModifier;
  }
/** Return the days of the week that this event repeats, Sunday=1, Monday=2, etc. */
public int[] getRepeatWeeklyDays() {
    return daysOfWeek;
  }
/**
 * Set the days of the week that this event repeats,
 * Sunday = 1, Monday = 2, etc.
 */
public synchronized void setRepeatWeekly(int modifier, int[] daysOfWeek) {
    // Only 0 to 6 (WEEKLY_EVERY to WEEKLY_EVERY_LAST) is accepted.
    if (modifier < Reminder.WEEKLY_EVERY || modifier > Reminder.WEEKLY_EVERY_LAST)
      throw new IllegalArgumentException("Invalid weekly repetition: " +
	  modifier);
    if (!equalIntArrays(daysOfWeek, this.daysOfWeek) || modifier != this.daysOfWeekModifier)
    	dirty = true;
    this.daysOfWeekModifier = modifier;

    if (daysOfWeek == null)
      this.daysOfWeek = null;
    else {
      // A copy is stored, so later changes to the caller's array have no effect here.
      this.daysOfWeek = new int[daysOfWeek.length];
      System.arraycopy(daysOfWeek, 0, this.daysOfWeek, 0, daysOfWeek.length);
    }
  }
/** Get the monthly repetition methodology */
public int getRepeatMonthlyModifier() {
    return daysOfMonthModifier;
  }
/** Get the days of the month that this event repeats. */
public int[] getRepeatMonthly() {
    return daysOfMonth;
  }
/** Set the days of the month this event repeats */
public synchronized void setRepeatMonthly(int modifier, int[] daysOfMonth) {
    // 5 and 6 pass this check but have no named constant. occursOnDate treats them like
    // MONTHLY_EVERY.
    if (modifier < Reminder.MONTHLY_EVERY || modifier > 6)
      throw new IllegalArgumentException("Invalid monthly repetition: " +
	  modifier);
    if (!equalIntArrays(daysOfMonth, this.daysOfMonth) || modifier != this.daysOfMonthModifier)
    	dirty = true;
    this.daysOfMonthModifier = modifier;

    if (daysOfMonth == null)
      this.daysOfMonth = null;
    else {
      this.daysOfMonth = new int[daysOfMonth.length];
      System.arraycopy(daysOfMonth, 0, this.daysOfMonth, 0, daysOfMonth.length);
    }
  }
/**
 * Return the number of days after which the reminder repeats, or 0 if the
 * reminder does not repeat on the number of days.
 */
public int getRepeatDaily() {
    return everyNDays;
  }
/** Set to repeat every N days or 0 to not repeat in this mode */
public synchronized void setRepeatDaily(int everyNDays) {
    if (this.everyNDays != everyNDays)
    	dirty = true;
    this.everyNDays = everyNDays;
  }
/** Get whether this reminder repeats every year. */
public boolean getRepeatYearly() {
    return everyYear;
  }
/** Set whether or not to repeat reminder every year. */
public synchronized void setRepeatYearly(boolean everyYear) {
    if (everyYear != this.everyYear)
    	dirty = true;
    this.everyYear = everyYear;
  }
/**
 * Return a vector of past due dates for this reminder, given when "today" is.
 * Only dates after the last acknowledgement are considered.
 * At most the first 10 such dates are returned.
 */
public Vector getPastDueDates(Calendar when) {
    // The caller's calendar is moved to the start of its day. The scan starts at the later of
    // initialDate and Util.incrementDate(dateAcknowledged).
    when.setTime(Util.stripTimeFromDate(when.getTime()));
    long limit = Util.lastMinuteInDay(when.getTime()).getTime();
    Calendar cal = Calendar.getInstance();
    cal.setTime(Util.stripTimeFromDate(new Date(Math.max(Util
	.incrementDate(this.dateAcknowledged), this.initialDate))));
    Vector dateV = new Vector();

    // The limit is the last minute of the "when" day, so that day itself is included. At most 10
    // dates are collected, scanning one day at a time.
    while (cal.getTime().getTime() < limit && dateV.size() < 10) {
      if (this.occursOnDate(cal))
	dateV.addElement(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }

    return dateV;
  }
/**
 * Return true if this reminder has been acknowledged on or after
 * the specified date.
 */
public boolean hasBeenAcknowledged(Date when) {
    // True for any date on or before the acknowledged day.
    return Util.stripTimeFromDate(when).getTime() <= Util.lastMinuteInDay(this.dateAcknowledged);
  }
/** Determine whether a reminder occurs exactly on the specified date. */
public boolean occursOnDate(Calendar when) {
    int year = when.get(Calendar.YEAR);
    int month = when.get(Calendar.MONTH);
    int day = when.get(Calendar.DAY_OF_MONTH);
    int dayOfWeek = when.get(Calendar.DAY_OF_WEEK);
    // Whole local days since 1970, counted from millis shifted by the zone and summer-time offsets.
    // Both calendars must sit at the same time of
    // day (initialDateC is at the start of its day) for the day counts to line up.
    long whenM = (when.getTime().getTime() + when.get(Calendar.ZONE_OFFSET)
	+ when.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000);
    int initialYear = this.initialDateC.get(Calendar.YEAR);
    int initialMonth = this.initialDateC.get(Calendar.MONTH);
    int initialDay = this.initialDateC.get(Calendar.DAY_OF_MONTH);
    int initialDayOfWeek = this.initialDateC.get(Calendar.DAY_OF_WEEK);
    long initialDayM = (this.initialDateC.getTime().getTime()
	+ this.initialDateC.get(Calendar.ZONE_OFFSET)
	+ this.initialDateC.get(Calendar.DST_OFFSET)) /
	(24 * 60 * 60 * 1000);

    // If we are on an earlier date than the first occurrence of the
    // reminder, no go.
    if (whenM < initialDayM) {
      return false;
    } else if (whenM == initialDayM) {
      return true;
    }

    // If a last date is set, nothing occurs after it.
    if (Math.abs(lastDate) > 96 * 60 * 60 * 1000) {
      Calendar last = Calendar.getInstance();
      last.setTime(new Date(this.lastDate));
      if (year * 10000 + month * 100 + day > last.get(Calendar.YEAR) * 10000 +
	  last.get(Calendar.MONTH) * 100 + last.get(Calendar.DAY_OF_MONTH))
      return false;
    }

    // Check for repeats by same month/day every year.
    if (this.everyYear) {
      if (month == initialMonth && day == initialDay)
	return true;
    }

    // Check for repeats by N days.
    if (this.everyNDays != 0) {
      // The difference is negative here, but a Java remainder of 0 still detects a multiple. With
      // everyNDays 14, a date 28 days later gives -28 % 14 == 0.
      if ((initialDayM - whenM) % this.everyNDays == 0)
	return true;
    }

    // Check for repeats by day of week.
    if (this.daysOfWeek != null) {
      // Each rule is checked in turn, and the first one that matches returns true.
      switch (this.daysOfWeekModifier) {
      	// Repeat weekly
      	case WEEKLY_EVERY:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i])
      				return true;
      		break;
      	case WEEKLY_EVERY_FIRST:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i] && day < 8)
      				return true;
      		break;
      	case WEEKLY_EVERY_SECOND:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i] && day >= 8 && day < 15)
      				return true;
      		break;
      	case WEEKLY_EVERY_THIRD:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i] && day >= 15 && day < 22)
      				return true;
      		break;
      	case WEEKLY_EVERY_FOURTH:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i] && day >= 22 && day < 29)
      				return true;
      		break;
      	case WEEKLY_EVERY_FIFTH:
      		for(int i=0;i<daysOfWeek.length;i++)
      			if (dayOfWeek==daysOfWeek[i] && day >= 29 && day < 36)
      				return true;
      		break;
      	case WEEKLY_EVERY_LAST:
      		// The caller's calendar is advanced until the day of month wraps, leaving thisDay at
      		// the month's last day, and is then restored. In a 31-day month, day 25 matches
      		// because 31 - 25 < 7.
      		int lastDay = day;
      		int thisDay;
      		Date nDate = when.getTime();;
      		do { thisDay = when.get(Calendar.DAY_OF_MONTH);
      			when.add(Calendar.DAY_OF_MONTH, 1);
      		} while(when.get(Calendar.DAY_OF_MONTH) > thisDay);
      		when.setTime(nDate);
			for(int i=0;i<daysOfWeek.length;i++)
				if (dayOfWeek==daysOfWeek[i] && (thisDay - lastDay < 7))
					return true;
      		break;
      }
    }

    // Check for repeats by day of month.
    if (this.daysOfMonth != null) {
      // Comparing month indexes modulo 2, 3, 4 or 6 stays consistent across years because each
      // divides 12. An every-third cycle starting in January hits months 0, 3, 6 and 9 every year.
      boolean chkMonth = false;
      // If repeating every other month, only check if the month is one in which it
      //	is to be done
      switch (this.daysOfMonthModifier) {
      	case MONTHLY_EVERY:
      		chkMonth = true;
      		break;
      	case MONTHLY_EVERY_OTHER:
			chkMonth = (initialMonth % 2) == (month % 2);
			break;
      	case MONTHLY_EVERY_THIRD:
			chkMonth = (initialMonth % 3) == (month % 3);
      		break;
      	case MONTHLY_EVERY_FOURTH:
			chkMonth = (initialMonth % 4) == (month % 4);
			break;
      	case MONTHLY_EVERY_SIXTH:
			chkMonth = (initialMonth % 6) == (month % 6);
			break;
      	default:
			chkMonth=true;
			break;
      }
      if (chkMonth) {
          for (int i = 0; i < this.daysOfMonth.length; i++) {
            if (this.daysOfMonth[i] == day)
              return true;
			// LAST_DAY_OF_MONTH (32) never equals a real day, so it can only match through this
			// branch.
			if (this.daysOfMonth[i] == LAST_DAY_OF_MONTH && 
				(day >= 27 /* No month ends before the 28th, so
				earlier days need no check */ )) {
				// Figure out last day in month
				int lastDay = day;
				int thisDay;

				Date nDate = when.getTime();
				do { 
					// Keep advancing the date by one day
					// until we wrap to 1st day in month
					thisDay = when.get(Calendar.DAY_OF_MONTH);
					when.add(Calendar.DAY_OF_MONTH, 1);
				} while(when.get(Calendar.DAY_OF_MONTH) > thisDay);

				// Restore date
				when.setTime(nDate);
       				// Matches only when the checked day is the month's last day.
       				if (thisDay == day) return true;
			} 
        }
      }
	return false;
    }
   
    return false;
  }
/** Return tag set for this reminder */
public TagSet getTags() {
	// The current monthly modifier is written into the tags on every call, so the tag set always
	// carries it.
	if (tags==null) tags = new TagSet();
	tags.setTag(DAY_OF_MONTH_MOD, String.valueOf(this.daysOfMonthModifier));
	return tags;
}
/** Set the reminders tag set to that specified */
public synchronized void setTags(TagSet tags) {
	if (tags==null) tags = new TagSet();
	this.tags = tags;
	// This overrides the value set by setRepeatMonthly. A missing tag gives REPEAT_BY_NONE, which
	// equals MONTHLY_EVERY (0).
	this.daysOfMonthModifier =
		this.tags.getIntTag(DAY_OF_MONTH_MOD, REPEAT_BY_NONE);
}
  private long id, initialDate, lastDate, dateAcknowledged;
  private Calendar initialDateC;
  private String description;

  private int[]	  daysOfWeek = null;
  /**
   * REPEAT_BY_NONE is 0, the same value as WEEKLY_EVERY and MONTHLY_EVERY.
   */
  private int          daysOfWeekModifier=REPEAT_BY_NONE;
  private int[]	  daysOfMonth = null;
  private int daysOfMonthModifier=REPEAT_BY_NONE;
  private int everyNDays = 0;
  private boolean everyYear = false;

  /**
   * Two null arrays are equal. A null array is never equal to a non-null one.
   */
  private static boolean equalIntArrays(int[] a1, int[] a2) {
    if (a1 == null && a2 != null)
      return false;
    if (a1 != null && a2 == null)
      return false;
    if (a1 == null && a2 == null)
      return true;
    if (a1.length != a2.length)
      return false;
    for (int i = 0; i < a1.length; i++)
      if (a1[i] != a2[i])
	return false;
    return true;
  }
/** Get the string representation. */
public String toString() {
    // A blank description is shown as "<null>".
    if (this.description.trim().length() <= 0)
      return "<null>";
		return description;
  }
/**
 * Create a generic reminder with the specified properties, the dates given as ints (YYYYMMDD, as
 * the data files store them; 0 for none).
 */
public Reminder(long id, String description, int initialDate,
      int dateAcknowledged, int lastDate, int[] daysOfWeek, int daysOfWeekModifier,
      int[] daysOfMonth, int everyNDays, boolean everyYear) {
    this(id, description, intDateToMillis(initialDate), intDateToMillis(dateAcknowledged),
         intDateToMillis(lastDate), daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays,
         everyYear);
  }
/** An int date (YYYYMMDD) as Java millis; 0 stays 0. */
static long intDateToMillis(int date) {
    return date <= 0 ? 0 : Util.convertIntDateToLong(date).getTime();
  }
/** Create a generic reminder with the specified properties. */
public Reminder(long id, String description, long initialDate,
      long dateAcknowledged, long lastDate, int[] daysOfWeek, int daysOfWeekModifier,
      int[] daysOfMonth, int everyNDays, boolean everyYear) {
		this.id = id;
		this.description = description;
		this.initialDate = initialDate;
		this.lastDate = lastDate;
		this.daysOfWeek = daysOfWeek;
		this.daysOfWeekModifier = daysOfWeekModifier;
		this.daysOfMonth = daysOfMonth;
		this.everyNDays = everyNDays;
		this.everyYear = everyYear;
		this.dateAcknowledged = dateAcknowledged;

		// The constructor leaves dirty false.
		this.initialDateC = Calendar.getInstance();
		this.initialDateC.setTime(Util.stripTimeFromDate(new Date(
	this.initialDate)));
  }
}

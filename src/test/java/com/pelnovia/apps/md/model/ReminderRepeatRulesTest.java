/*
 * Checks reminder repeat rules by walking forward a day at a time and collecting every day that
 * occursOnDate accepts, then checks the past-due list and the next occurrence around an
 * acknowledgement. The reminder helper builds a BasicReminder with only a first date, and each
 * test sets one repeat rule on it before reading dates back. The expected lists show the first
 * date always counts as an occurrence, whether or not it fits the rule.
 */
package com.pelnovia.apps.md.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;

/** The repeat rules of a reminder: on which dates it occurs, which are past due, which comes next. */
public class ReminderRepeatRulesTest {

  @Test
  public void monthlyRulesKeepTheirMonthCycleAndTheLastDayOfEachMonth() {
    BasicReminder everyOther = reminder(20260115);
    everyOther.setRepeatMonthly(Reminder.MONTHLY_EVERY_OTHER, new int[]{15});
    // Every other month on the 15th from January 15 gives January, March and May before June 1.
    assertEquals(List.of(20260115, 20260315, 20260515), dates(everyOther, 20260101, 20260601));

    BasicReminder lastDay = reminder(20260131);
    lastDay.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[]{Reminder.LAST_DAY_OF_MONTH});
    // 2026 is not a leap year, so the February date is the 28th.
    assertEquals(List.of(20260131, 20260228, 20260331, 20260430), dates(lastDay, 20260101, 20260430));
    BasicReminder leap = reminder(20280101);
    leap.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[]{Reminder.LAST_DAY_OF_MONTH});
    // January 1 is included only as the first date; February 29 shows the leap-year last day.
    assertEquals(List.of(20280101, 20280131, 20280229), dates(leap, 20280101, 20280301));
  }

  @Test
  public void weeklyRulesPickTheWeekOfTheMonth() {
    BasicReminder lastFriday = reminder(20261101);
    lastFriday.setRepeatWeekly(Reminder.WEEKLY_EVERY_LAST, new int[]{Calendar.FRIDAY});
    // November 1, 2026 is a Sunday and counts only as the first date; the last Fridays are
    // November 27 and December 25.
    assertEquals(List.of(20261101, 20261127, 20261225), dates(lastFriday, 20261101, 20261231));

    BasicReminder secondTuesday = reminder(20261201);
    secondTuesday.setRepeatWeekly(Reminder.WEEKLY_EVERY_SECOND, new int[]{Calendar.TUESDAY});
    // December 1, 2026 is a Tuesday. The second Tuesdays are December 8 and, with January 2027
    // starting on a Friday, January 12.
    assertEquals(List.of(20261201, 20261208, 20270112), dates(secondTuesday, 20261201, 20270131));

    BasicReminder monWed = reminder(20261207);
    monWed.setRepeatWeekly(Reminder.WEEKLY_EVERY, new int[]{Calendar.MONDAY, Calendar.WEDNESDAY});
    // Monday December 7 and Wednesday December 9, then the next week's pair; nothing before the
    // first date counts, even though the walk starts December 1.
    assertEquals(List.of(20261207, 20261209, 20261214, 20261216), dates(monWed, 20261201, 20261217));
  }

  @Test
  public void everyNDaysAndYearlyStopAtTheLastDate() {
    BasicReminder fortnightly = reminder(20261201);
    fortnightly.setRepeatDaily(14);
    fortnightly.setLastDateInt(20270112);
    // 14-day steps from December 1 give December 15, December 29 and January 12; the last date
    // itself is included.
    assertEquals(List.of(20261201, 20261215, 20261229, 20270112), dates(fortnightly, 20261101, 20270301));

    BasicReminder yearly = reminder(20240229);
    yearly.setRepeatYearly(true);
    // 2025 to 2027 have no February 29, so the next yearly occurrence is 2028.
    assertEquals(List.of(20240229, 20280229), dates(yearly, 20240101, 20281231));
  }

  @Test
  public void pastDueDatesStartAfterTheAcknowledgementAndAreCappedAtTen() {
    BasicReminder daily = reminder(20261201);
    daily.setRepeatDaily(1);
    Vector due = daily.getPastDueDates(cal(20261220));
    // 20 days are overdue by December 20, but the list is capped at 10, starting with the
    // earliest, December 1.
    assertEquals(10, due.size());
    assertEquals(20261201, Util.convertDateToInt((Date) due.get(0)));

    // After acknowledging December 15, only December 16 to 20 remain overdue: five dates.
    daily.setAcknowledged(Util.convertIntDateToLong(20261215));
    due = daily.getPastDueDates(cal(20261220));
    assertEquals(5, due.size());
    assertEquals(20261216, Util.convertDateToInt((Date) due.get(0)));
    assertEquals(20261220, Util.convertDateToInt((Date) due.get(4)));
    // The next occurrence is the first unacknowledged day, December 16.
    assertEquals(20261216, daily.getNextOccurance(20261231));

    BasicReminder once = reminder(20261201);
    once.setAcknowledged(Util.convertIntDateToLong(20261201));
    assertEquals(0, once.getPastDueDates(cal(20261220)).size());
    // A reminder with no repeat, acknowledged on its only date, has nothing due and returns 0 as
    // its next occurrence.
    assertEquals(0, once.getNextOccurance(20271231));
  }

  private static BasicReminder reminder(int first) {
    // The id is 1, the name "r", the first date as given, and zero, null or false everywhere else,
    // so no repeat rule is set until the test adds one.
    return new BasicReminder(1, "r", first, 0, 0, null, 0, null, 0, false, "");
  }

  private static Calendar cal(int date) {
    Calendar c = Calendar.getInstance();
    c.setTime(Util.convertIntDateToLong(date));
    return c;
  }

  /**
   * Both ends are inclusive; the Calendar advances one day at a time and each day is checked with
   * occursOnDate.
   */
  private static List<Integer> dates(Reminder r, int from, int to) {
    List<Integer> out = new ArrayList<>();
    Calendar c = cal(from);
    while (Util.convertCalToInt(c) <= to) {
      if (r.occursOnDate(c)) out.add(Util.convertCalToInt(c));
      c.add(Calendar.DAY_OF_MONTH, 1);
    }
    return out;
  }
}

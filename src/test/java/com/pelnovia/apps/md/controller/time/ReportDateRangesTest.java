/*
 * Checks how a report's date range is cut into grouping columns, which column index a date maps
 * to, how six-digit and blank date text is parsed, and what ranges the named date options produce.
 * Ranges are yyyymmdd ints. The spans helper renders a whole column list as one string, so a full
 * layout is compared in a single assertion. The named-range test works out its expected values
 * from the system calendar at run time, so those values move with the day the test runs.
 */
package com.pelnovia.apps.md.controller.time;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.util.CustomDateFormat;

/**
 * The date rules the reports and graphs group by: the report's range cut into columns
 * (GraphInterval.getIntervalList, as TransferReport/BudgetReport/TagTotalReport use it), the
 * column a date falls in, and the named ranges of the date chooser (DateRangeOption).
 */
public class ReportDateRangesTest {
  /**
   * The six-digit parse test depends on this MM/dd/yyyy pattern, and the column-building calls are
   * handed it as well.
   */
  private static final CustomDateFormat FMT = new CustomDateFormat("MM/dd/yyyy");

  /**
   * Each column is written as "start-end" followed by a space, and the trailing space is trimmed,
   * so an empty list gives "".
   */
  private static String spans(ArrayList<GraphInterval> list) {
    StringBuilder sb = new StringBuilder();
    for (GraphInterval g : list) sb.append(g.getStartDateInt()).append('-').append(g.getEndDateInt()).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void rangeIsCutIntoColumnsThatStartAndEndWithTheRange() {
    // October 15, 2026 to January 10, 2027: the first and last month columns are partial and are
    // clipped to the range ends.
    DateRange range = new DateRange(20261015, 20270110);
    assertEquals("20261015-20261031 20261101-20261130 20261201-20261231 20270101-20270110",
                 spans(GraphInterval.getIntervalList(range, TimeInterval.MONTH, FMT, false)));
    // October 15 falls inside the October–December quarter, so the first column runs to December
    // 31, and January 1–10 is the only slice of the next quarter.
    assertEquals("20261015-20261231 20270101-20270110",
                 spans(GraphInterval.getIntervalList(range, TimeInterval.QUARTER, FMT, false)));
    // a range inside one month is one column, ending where the range ends
    assertEquals("20261105-20261120",
                 spans(GraphInterval.getIntervalList(new DateRange(20261105, 20261120), TimeInterval.MONTH, FMT, false)));
  }

  @Test
  public void aDateFallsInTheColumnThatHoldsItAndOutsideDatesInNone() {
    // These are the same four monthly columns as above, at indexes 0 to 3.
    GraphInterval[] cols = TimeIntervalUtil.getDateIntervalList(FMT, new DateRange(20261015, 20270110), TimeInterval.MONTH);
    // October 31 is the last day of column 0 and November 1 the first day of column 1, so this
    // pair checks that column boundaries are inclusive.
    assertEquals(0, TimeIntervalUtil.getColumnIndex(cols, 20261031));
    assertEquals(1, TimeIntervalUtil.getColumnIndex(cols, 20261101));
    assertEquals(3, TimeIntervalUtil.getColumnIndex(cols, 20270110));
    // One day before the range start or after its end matches no column and gives -1.
    assertEquals(-1, TimeIntervalUtil.getColumnIndex(cols, 20261014));
    assertEquals(-1, TimeIntervalUtil.getColumnIndex(cols, 20270111));
    // no grouping: one column for the whole range
    assertEquals(1, TimeIntervalUtil.getDateIntervalList(FMT, new DateRange(20261015, 20270110), TimeInterval.NONE).length);
  }

  @Test
  public void aSixDigitDateGetsItsCenturyAndBlankTextIsToday() {
    // "123124" is read as month 12, day 31 and two-digit year 24, and the year is widened to 2024.
    assertEquals(20241231, FMT.parseInt("123124"));
    // Blank text is compared with "0" rather than with a fixed date, so the assertion holds
    // whatever day it runs.
    assertEquals(FMT.parseInt("0"), FMT.parseInt(""));
  }

  @Test
  public void namedRangesFollowToday() {
    Calendar c = Calendar.getInstance();
    // Calendar.MONTH is zero-based, hence the +1.
    int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
    // Packs the date as yyyymmdd; for example, 2026-03-09 becomes 20260309.
    int today = y * 10000 + m * 100 + d;
    DateRange ytd = DateRangeOption.DR_YEAR_TO_DATE.getDateRange(null);
    assertEquals(y * 10000 + 101, ytd.getStartDateInt());
    assertEquals(today, ytd.getEndDateInt());
    DateRange lastYear = DateRangeOption.DR_LAST_YEAR.getDateRange(null);
    assertEquals((y - 1) * 10000 + 101, lastYear.getStartDateInt());
    assertEquals((y - 1) * 10000 + 1231, lastYear.getEndDateInt());
    Calendar lm = Calendar.getInstance();
    // Moves to day 1 of the current month and then back one month, so lm is the first day of last
    // month.
    lm.set(Calendar.DAY_OF_MONTH, 1);
    lm.add(Calendar.MONTH, -1);
    int lmStart = lm.get(Calendar.YEAR) * 10000 + (lm.get(Calendar.MONTH) + 1) * 100 + 1;
    // Because the day sits in the last two digits, the end is start − 1 + days in month; for
    // example, February 2026 gives 20260201 − 1 + 28 = 20260228.
    int lmEnd = lmStart - 1 + lm.getActualMaximum(Calendar.DAY_OF_MONTH);
    DateRange lastMonth = DateRangeOption.DR_LAST_MONTH.getDateRange(null);
    assertEquals(lmStart, lastMonth.getStartDateInt());
    assertEquals(lmEnd, lastMonth.getEndDateInt());
  }
}

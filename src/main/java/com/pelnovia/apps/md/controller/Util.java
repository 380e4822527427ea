/*
 * Static helpers for copying streams and files, comparing locales, searching for a rate that
 * reproduces a rounded product, sorting a Vector with a pluggable comparator, clamping ints, and
 * many date operations. Dates travel in three forms: Date objects, epoch milliseconds, and ints
 * laid out as yyyymmdd. Int dates are decoded by setCalendarDate to noon of that day and encoded
 * by convertCalToInt. Most date methods share one static Calendar, and each use of it sits inside
 * a synchronized block on that Calendar, so a set-then-read sequence from one thread is not
 * interleaved with another's.
 */
package com.pelnovia.apps.md.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class Util {

	/**
	 * Copy a resource, loaded relative to the class of obj, to the given file
	 */
	public static void
	copyResourceToFile(String inputFile, File outputFile, Object obj) throws Exception {
		byte[] buf = new byte[1024];

		int count = 0;

		// The resource name is resolved against the runtime class of obj, not against Util.
		InputStream in = obj.getClass().getResourceAsStream(inputFile);

		OutputStream out = new FileOutputStream(outputFile);

		try {
			// read returns -1 at end of stream, which ends the loop; a zero-length read just
			// writes nothing and continues.
			while((count = in.read(buf)) >= 0)
				out.write(buf, 0, count);
		}
		finally {
			try {
				out.close();
			} catch(Exception e) {}

			try {
				in.close();
			} catch(Exception e) {}
		}
	}

	public static void copyFile(File source, File destination) throws Exception {
		byte[] buf = new byte[1024];
		int count = 0;

		FileInputStream in = null;
		FileOutputStream out = null;

		// Both streams are opened inside the try, so the finally block runs even if only the
		// source was opened; each cleanup call swallows its own exception, including one from a
		// stream that is still null.
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(destination);

			while((count = in.read(buf, 0, buf.length)) >= 0)
				out.write(buf, 0, count);
		}
		finally {
			try {
				in.close();
			} catch(Exception e) {}

			try {
				// Flushing and then syncing the descriptor pushes the copied bytes to the storage
				// device before the stream is closed.
				out.flush();
			} catch(Exception e) {}

			try {
				out.getFD().sync();
			} catch(Exception e) {}

			try {
				out.close();
			} catch(Exception e) {}
		}
	}

	public static final boolean
	isSameLocale(Locale loc1, Locale loc2) {
		if((loc1 == null) && (loc2 != null))
			return false;

		if((loc1 != null) && (loc2 == null))
			return false;

		if((loc1 == null) && (loc2 == null))
			return true;

		// Only country and language are compared, so locales differing just in variant count as
		// the same; two nulls are equal.
		return
			loc1.getCountry().equals(loc2.getCountry()) &&
			loc1.getLanguage().equals(loc2.getLanguage());
	}

	public static void main(String[] argv) throws Exception {
		long value2 = Long.parseLong(argv[0]);
		double rate = Double.parseDouble(argv[1]);
		// With arguments 100 and 3, value1 is round(33.33) = 33, and 33 * 3 = 99 misses 100, which
		// the adjusted rate then corrects.
		long value1 = Math.round((double)value2 / rate);
		double adjustedRate = getAdjustedRate(value1, value2, rate);

		System.err.println(" adjusted rate: " + adjustedRate);
		System.err.println("          rate: " + rate);
		System.err.println("        value1: " + value1);
		System.err.println("        value2: " + value2);
		System.err.println("        result: " + Math.round(value1 * rate));
	}

	public static final double
	getAdjustedRate(long value1, long value2) {
		return getAdjustedRate(value1, value2, (double)value2 / (double)value1);
	}

	/**
	 * Returns 1.0 if either value is zero; otherwise it searches for a rate with round(value1 *
	 * rate) == value2, giving up after 100 steps and returning the last rate tried. Each step
	 * moves a target one unit toward value2 and moves rate halfway toward target / value1. For
	 * value1 33, value2 100, start 3: 99 < 100, target 101, rate = 3 + (3.0606 - 3) / 2 = 3.0303,
	 * and 33 * 3.0303 rounds to 100, so it stops.
	 */
	public static final double
	getAdjustedRate(long value1, long value2, double startRate) {
		if((value2 == 0) || (value1 == 0))
			return 1.0D;

		long tmpValue2 = value2;
		double rate = startRate;
		long deducedValue2 = Math.round(value1 * rate);

		for(int ii = 0; (deducedValue2 != value2) && (ii < 100); ii++) {
			if(deducedValue2 < value2) {
				++tmpValue2;
			}
			else {
				--tmpValue2;
			}

			double prevRate = rate;
			double newRate = (double)tmpValue2 / (double)value1;
			rate += (newRate - prevRate) / 2;
			deducedValue2 = Math.round(value1 * rate);
		}

		return rate;
	}

	/**
	 * Orders values by their String.valueOf text, so null sorts as "null" and numbers compare as
	 * text: "10" comes before "9".
	 */
	public static class Comparator {
		int compare(Object v1, Object v2) {
			return String.valueOf(v1).compareTo(String.valueOf(v2));
		}
	}

	public static final void
	sortVector(Vector v, Comparator comp) {
		// Sorts in place; for an empty or one-element Vector, last is not greater than first and
		// nothing happens.
		quicksortVector(v, 0, v.size() - 1, comp);
	}

	private static final void
	quicksortVector(Vector v, int first, int last, Comparator comp) {
		if(first < last) {
			int piv_index = partitionVector(v, first, last, comp);
			quicksortVector(v, first, piv_index - 1, comp);
			// The right part starts at piv_index, the first index the partition left unscanned
			// from the left.
			quicksortVector(v, piv_index, last, comp);
		}
	}

	private static final int
	partitionVector(Vector v, int first, int last, Comparator comp) {
		// The middle element is the pivot; the scans stop at elements not below and not above it,
		// and those are swapped. When the indexes cross, everything left of the returned index is
		// at most the pivot and everything from it on is at least the pivot.
		Object pivot = v.elementAt((first + last) / 2);

		while(first <= last) {
			while(comp.compare(v.elementAt(first), pivot) < 0)
				first++;

			while(comp.compare(v.elementAt(last), pivot) > 0)
				last--;

			if(first <= last) {
				Object temp = v.elementAt(first);
				v.setElementAt(v.elementAt(last), first);
				v.setElementAt(temp, last);
				first++;
				last--;
			}
		}

		return first;
	}

	/**
	 * Clamps val into [min, max]; min is tested first, so if min > max every val below min still
	 * yields min.
	 */
	public static final int minmax(int min, int val, int max) {
		if(val < min) {
			return min;
		}
		else if(val > max) {
			return max;
		}
		else {
			return val;
		}
	}

	private static final Calendar cal = Calendar.getInstance();

	public static final void
	setCalendarDate(Calendar c, int date) {
		c.clear();
		// 20240315 gives year 2024, month (202403 % 100) - 1 = 2 (zero-based March) and day 15, at
		// 12:00:00; clear() zeroes milliseconds and any earlier fields.
		c.set(date / 10000, (date / 100) % 100 - 1, date % 100, 12, 0, 0);
	}

	public static final int
	convertDateToInt(Date longDt) {
		synchronized(cal) {
			cal.setTime(longDt);
			// Calendar months are zero-based, hence the + 1: 15 March 2024 becomes 20240315.
			return cal.get(Calendar.YEAR) * 10000 +
				(cal.get(Calendar.MONTH) + 1) * 100 +
				cal.get(Calendar.DATE);
		}
	}

	public static final int
	convertLongDateToInt(long longDt) {
		// Values strictly between these bounds are treated as already yyyymmdd and returned as
		// they are; anything else is read as epoch milliseconds.
		if((longDt > 19000101L) && (longDt < 30000101L)) {
			return (int)longDt;
		}
		synchronized(cal) {
			cal.setTime(new Date(longDt));
			return cal.get(Calendar.YEAR) * 10000 +
				(cal.get(Calendar.MONTH) + 1) * 100 +
				cal.get(Calendar.DATE);
		}
	}

	public static final int
	convertCalToInt(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 +
			(c.get(Calendar.MONTH) + 1) * 100 +
			c.get(Calendar.DATE);
	}

	public static final Date
	convertIntDateToLong(int intDt) {
		synchronized(cal) {
			cal.clear();
			// Returns a Date at noon of the given day, using the same decoding as setCalendarDate.
			cal.set(intDt / 10000, (intDt / 100) % 100 - 1, intDt % 100, 12, 0, 0);
			return cal.getTime();
		}
	}

	public static final long
	getStrippedDate() {
		return stripTimeFromDate(System.currentTimeMillis());
	}

	public static final int
	getStrippedDateInt() {
		return convertDateToInt(new Date());
	}

	public static final Date
	getStrippedDateObj() {
		return stripTimeFromDate(new Date(System.currentTimeMillis()));
	}

	public static final long
	stripTimeFromDate(long date) {
		return stripTimeFromDate(new Date(date)).getTime();
	}

	public static final Date
	stripTimeFromDate(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			stripTimeFromCal(cal);
			return cal.getTime();
		}
	}

	public static final void
	stripTimeFromCal(Calendar c) {
		// The time is set to noon rather than midnight, so two stripped values from the same day
		// compare equal.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static final Date
	lastMinuteInDay(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			// The result is 23:59:00.000 of the same day.
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
	}

	public static final long
	lastMinuteInDay(long date) {
		return lastMinuteInDay(new Date(date)).getTime();
	}

	public static final Date
	firstMinuteInDay(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			// Seconds and milliseconds are kept from the input; only hour and minute are set,
			// giving 00:01.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 1);
			return cal.getTime();
		}
	}

	public static final long
	firstMinuteInDay(long date) {
		return firstMinuteInDay(new Date(date)).getTime();
	}

	public static final Date
	incrementDate(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.add(Calendar.DATE, 1);
			return cal.getTime();
		}
	}

	public static final int
	incrementDate(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.add(Calendar.DATE, 1);
			return convertCalToInt(cal);
		}
	}

	public static final int
	incrementDate(int date, int numYears, int numMonths, int numDays) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			// Fields are added year, then month, then day; Calendar.add clamps the day of month,
			// so 20240131 plus one month is 20240229 and 20240229 plus one year is 20250228.
			cal.add(Calendar.YEAR, numYears);
			cal.add(Calendar.MONTH, numMonths);
			cal.add(Calendar.DATE, numDays);
			return convertCalToInt(cal);
		}
	}

	public static final int
	calculateDaysBetween(int beginDate, int endDate) {
		synchronized(cal) {
			setCalendarDate(cal, beginDate);
			long startDt = cal.getTime().getTime();
			setCalendarDate(cal, endDate);
			long endDt = cal.getTime().getTime();
			// Both days are at noon, so rounding the millisecond difference over 86,400,000 still
			// counts a day of 23 or 25 hours as one; the result is negative if endDate is earlier.
			return Math.round((float)(endDt - startDt) / (1000F * 60F * 60F * 24F));
		}
	}

	public static final int
	calculateDaysInMonth(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			// Counting starts from the current day of month and steps forward until the month
			// changes; the final decrement removes the overshoot, so the month's full length is
			// returned whatever day is passed.
			int daysInMonth = cal.get(Calendar.DATE);
			int thisMonth = cal.get(Calendar.MONTH);
			do {
				daysInMonth++;
				cal.add(Calendar.DATE, 1);
			} while(cal.get(Calendar.MONTH) == thisMonth);
			daysInMonth--;
			return daysInMonth;
		}
	}

	/**
	 * The number of months from start to end (int dates), with the part of a month left over
	 * taken as a fraction of that month: 20240115 to 20240320 gives 2 + 5/31.
	 */
	public static final float
	monthsInPeriod(int start, int end) {
		float result = 0f;
		int first = start;
		// whole months are added to the start date until the date passes end; the last step is then undone
		do {
			// Months are always added to the original start, not to the last result, so a clamped
			// day does not carry over: from 20240131, one month is 20240229 but two months is
			// 20240331.
			start = incrementDate(first, 0, (int)result + 1, 0);
			result++;
		} while(start <= end);
		result--;
		start = incrementDate(first, 0, (int)result, 0);
		// The leftover days are divided by the length of the month holding the last whole-month
		// date; if end precedes start, result is 0 and the fraction is negative.
		return result + (float)calculateDaysBetween(start, end) / calculateDaysInMonth(start);
	}

	/**
	 * The number of years from start to end (int dates); the rest is monthsInPeriod / 12.
	 */
	public static final float
	yearsInPeriod(int start, int end) {
		float result = 0f;
		synchronized(cal) {
			setCalendarDate(cal, start);
			do {
				// From 20200115 to 20230320 the loop reaches 20240115 > end, leaving 3 whole years
				// and start 20230115; the remainder is (2 + 5/31) / 12.
				cal.add(Calendar.YEAR, 1);
				start = convertCalToInt(cal);
				result++;
			} while(start <= end);
			result--;
			cal.add(Calendar.YEAR, -1);
			start = convertCalToInt(cal);
		}
		return result + monthsInPeriod(start, end) / 12f;
	}

	public static final long
	incrementDate(long date) {
		return incrementDate(new Date(date)).getTime();
	}

	public static final Date
	decrementDate(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.add(Calendar.DATE, -1);
			return cal.getTime();
		}
	}

	public static final long
	decrementDate(long date) {
		return decrementDate(new Date(date)).getTime();
	}

	public static final Date
	incrementYear(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.add(Calendar.YEAR, 1);
			return cal.getTime();
		}
	}

	public static final int
	incrementYear(int date) {
		return incrementDate(date, 1, 0, 0);
	}

	public static final Date
	decrementYear(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.add(Calendar.YEAR, -1);
			return cal.getTime();
		}
	}

	public static final int
	decrementYear(int date) {
		return incrementDate(date, -1, 0, 0);
	}

	public static final Date
	firstDayInQuarter(Date date) {
		synchronized(cal) {
			cal.setTime(firstDayInMonth(date));
			// With zero-based months, 0, 3, 6 and 9 open each quarter, so May steps back to April;
			// the input's time of day is kept.
			while(cal.get(Calendar.MONTH) % 3 != 0)
				cal.add(Calendar.MONTH, -1);
			return cal.getTime();
		}
	}

	public static final int
	firstDayInQuarter(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.set(Calendar.DATE, 1);
			while(cal.get(Calendar.MONTH) % 3 != 0)
				cal.add(Calendar.MONTH, -1);
			return convertCalToInt(cal);
		}
	}

	public static final Date
	lastDayInQuarter(Date date) {
		synchronized(cal) {
			cal.setTime(firstDayInMonth(date));
			// Steps forward to month index 2, 5, 8 or 11 and returns that month's last day.
			while(cal.get(Calendar.MONTH) % 3 != 2)
				cal.add(Calendar.MONTH, 1);
			return lastDayInMonth(cal.getTime());
		}
	}

	public static final int
	lastDayInQuarter(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.set(Calendar.DATE, 1);
			while(cal.get(Calendar.MONTH) % 3 != 2)
				cal.add(Calendar.MONTH, 1);
			int tmpDate = convertCalToInt(cal);
			return lastDayInMonth(tmpDate);
		}
	}

	public static final Date
	firstDayInMonth(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.set(Calendar.DATE, 1);
			return cal.getTime();
		}
	}

	public static final int
	firstDayInMonth(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.set(Calendar.DATE, 1);
			return convertCalToInt(cal);
		}
	}

	public static final Date
	lastDayInMonth(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			int month = cal.get(Calendar.MONTH);
			// Starts at the smallest possible month length and walks one day at a time, keeping
			// the last date still in the month; the time of day is preserved.
			cal.set(Calendar.DATE, cal.getLeastMaximum(Calendar.DATE));
			Date tmpDate = cal.getTime();
			while(cal.get(Calendar.MONTH) == month) {
				tmpDate = cal.getTime();
				cal.add(Calendar.DATE, 1);
			}
			return tmpDate;
		}
	}

	public static final int
	lastDayInMonth(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			// First of the month, plus one month, minus one day: 20240215 becomes 20240301 and
			// then 20240229.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);
			return convertCalToInt(cal);
		}
	}

	public static final Date
	firstDayInYear(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			return cal.getTime();
		}
	}

	public static final int
	firstDayInYear(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			return convertCalToInt(cal);
		}
	}

	public static final Date
	lastDayInYear(Date date) {
		synchronized(cal) {
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			// Same walk as lastDayInMonth, but from the smallest possible day of year until the
			// year changes.
			cal.set(Calendar.DAY_OF_YEAR, cal.getLeastMaximum(Calendar.DAY_OF_YEAR));
			Date tmpDate = cal.getTime();
			while(cal.get(Calendar.YEAR) == year) {
				tmpDate = cal.getTime();
				cal.add(Calendar.DATE, 1);
			}
			return tmpDate;
		}
	}

	public static final int
	lastDayInYear(int date) {
		synchronized(cal) {
			setCalendarDate(cal, date);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			cal.add(Calendar.YEAR, 1);
			cal.add(Calendar.DATE, -1);
			return convertCalToInt(cal);
		}
	}

	// Replaces a zero rate with a tiny non-zero value so callers never divide by zero.
	public static final double safeRate(double rate) {
		return ((rate==0) ? 0.00001 : rate);
	}

}

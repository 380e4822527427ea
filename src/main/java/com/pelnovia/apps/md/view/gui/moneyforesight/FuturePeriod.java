/*
 * Holds a positive count of days, weeks, months or years, checked when built, and turns it into a
 * date that far after or before today's date in the system zone, or into a java.time.Period.
 * Equality and hashing use both quantity and unit, so 7 days and 1 week are different values even
 * though they span the same time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.LocalDate;
import java.time.Period;
import java.util.Objects;

/**
 * Represents a (potential) forecast time period.
 */
public final class FuturePeriod {
	
	public static final FuturePeriod ONE_DAY = new FuturePeriod(1, Unit.DAYS);
	public static final FuturePeriod ONE_MONTH = new FuturePeriod(1, Unit.MONTHS);
	public static final FuturePeriod THREE_MONTHS = new FuturePeriod(3, Unit.MONTHS);
	
	/**
	 * Always at least 1, because the constructor rejects anything smaller.
	 */
	private final int quantity;
	private final Unit unit;
	
	public enum Unit {
		
		DAYS("Days", "Day"),
		WEEKS("Weeks", "Week"),
		MONTHS("Months", "Month"),
		YEARS("Years", "Year");
		
		private final String toStringPlural;
		private final String toStringSingular;
		
		private Unit(String toStringPlural, String toStringSingular) {
			this.toStringPlural = toStringPlural;
			this.toStringSingular = toStringSingular;
		}
		
		public String toStringPlural() {
			return toStringPlural;
		}
		
		public String toStringSingular() {
			return toStringSingular;
		}
		
	}
	
	/**
	 * A quantity of 0 or less throws IllegalArgumentException before the unit is checked for null.
	 */
	public FuturePeriod(int quantity, Unit unit) {
		if (quantity < 1) {
			throw new IllegalArgumentException("The future period quantity cannot be less than 1 [" + quantity + "]");
		}
		NullArgumentException.throwIfNull(unit, "unit");
		this.quantity = quantity;
		this.unit = unit;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FuturePeriod)) {
			return false;
		}
		final FuturePeriod that = (FuturePeriod)obj;
		return Objects.equals(quantity, that.quantity) &&
			   Objects.equals(unit, that.unit);
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result += 37 * Objects.hashCode(quantity);
		result += 37 * Objects.hashCode(unit);
		return result;
	}
	
	@Override
	public String toString() {
		return "FuturePeriod: " + quantity + " " + unit;
	}
	
	/**
	 * Month and year steps clamp to the last valid day, so one month from January 31 gives the
	 * last day of February.
	 */
	public final LocalDate getFutureDate() {
		switch (unit) {
			case DAYS:
				return LocalDate.now().plusDays(quantity);
			case WEEKS:
				return LocalDate.now().plusWeeks(quantity);
			case MONTHS:
				return LocalDate.now().plusMonths(quantity);
			case YEARS:
				return LocalDate.now().plusYears(quantity);
		}
		// Reached only if a Unit constant has no case above; the switch has no default, so Java
		// needs a statement after it.
		throw new RuntimeException("Unknown period unit [" + unit + "]");
	}
	
	public final LocalDate getPastDate() {
		switch (unit) {
			case DAYS:
				return LocalDate.now().minusDays(quantity);
			case WEEKS:
				return LocalDate.now().minusWeeks(quantity);
			case MONTHS:
				return LocalDate.now().minusMonths(quantity);
			case YEARS:
				return LocalDate.now().minusYears(quantity);
		}
		throw new RuntimeException("Unknown period unit [" + unit + "]");
	}
	
	/**
	 * WEEKS becomes days, so 2 weeks gives a Period of 14 days and the unit cannot be read back
	 * from the result.
	 */
	public Period getJavaPeriod() {
		switch (unit) {
			case DAYS:
				return Period.ofDays(quantity);
			case WEEKS:
				return Period.ofWeeks(quantity);
			case MONTHS:
				return Period.ofMonths(quantity);
			case YEARS:
				return Period.ofYears(quantity);
		}
		throw new RuntimeException("Unknown period unit [" + unit + "]");
	}
	
	public final int getQuantity() {
		return quantity;
	}
	
	public final Unit getUnit() {
		return unit;
	}
	
}

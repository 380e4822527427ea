package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.util.Date;
import java.util.Vector;

/**
 * Represents a currency in a Pelnovia data file.
 * 
 * Each CurrencyType instance represents either a real-world currency (USD, EUR,
 * etc.) or a security with price quotes, dividends, and shareholdings.
 * Different accounts will commonly reference a different CurrencyType
 * objects depending on the denomination of the Account. Transactions will
 * reference a CurrencyType object indirectly via an Account reference.
 * 
 * @see Account
 * @see AbstractTxn
 */
public final class CurrencyType {

	/**
	 * Any negative id is replaced in the constructor by table.getNextID(), so an object never
	 * keeps a negative id unless setID later assigns one.
	 */
	private int id = -1; // -1 for a new currency
	private String idString;
	private String name;
	/**
	 * Multiplier from this currency's smallest units to the base currency's smallest units;
	 * convertValue multiplies by it and invertValue divides by it.
	 */
	private double rawRate;
	private int currencyType;
	private int decimalPlaces;
	/**
	 * Always 10^decimalPlaces, fixed in the constructor: 2 places gives 100 and 0 places gives 1.
	 * format, parse and getDoubleValue all scale by it.
	 */
	private int centMult;
	private String prefix;
	private String suffix;
	private String tickerSymbol;
	private CurrencyTable table;
	private long effectiveDate;
	/**
	 * Kept in ascending date order by addSnapshot and setSnapshot; getRawRateByDate depends on
	 * that order. The splits vector is kept the same way by addStockSplit.
	 */
	private Vector history;
	private Vector splits;
	/**
	 * Set by any setter that changes stored state, including those of the inner Snapshot and
	 * StockSplit objects; cleared only by resetDirtyFlags.
	 */
	private boolean dirty = false;
	/**
	 * Created on the first setTag; until then getTag returns null for every name.
	 */
	private TagSet tags = null;

	// currency types
	/** identifies a currency such as the US Dollar or Euro */
	public final static int CURRTYPE_CURRENCY = 0;
	/** identifies a security such as a stock or bond */
	public final static int CURRTYPE_SECURITY = 1;
	
	// tags to refer to the last available info about this security
	private static final String TAG_SECURITY_VAL_CHANGE="sec_chg";
	private static final String TAG_SECURITY_VOLUME="sec_vol";
	private static final String TAG_HIDE_IN_UI="hide_in_ui";
	private static final String TAG_ID_SCHEME_PREFIX="id.";

	/**
	 * Does not set the dirty flag.
	 */
	final void setID(int foo)	{ id = foo; }
	
	/**
	 * Gets the date this CurrencyType comes into effect.
	 * @return	The date this currency came into effect
	 */
	public final long getEffectiveDate()		{
		// The data file readers give the date as an int (YYYYMMDD); it is returned as a time stamp.
		if(effectiveDate > 19000101L && effectiveDate < 30000101L)
			return Util.convertIntDateToLong((int)effectiveDate).getTime();
		return effectiveDate;
	}
	/**
	 * Gets the date this CurrencyType comes into effect, as an int (YYYYMMDD).
	 */
	public final int getEffectiveDateInt()		{ return Util.convertLongDateToInt(getEffectiveDate()); }
	/**
	 * Gets the CurrencyTable this currency belongs to.
	 */
	public final CurrencyTable getTable()		{ return table; }
	/**
	 * Gets the integer representation of this currency's type (currency or security).
	 * @return The currency's type: {@link #CURRTYPE_CURRENCY} or {@link #CURRTYPE_SECURITY}
	 */
	public final int 	getCurrencyType()		{ return currencyType; }
	/**
	 * Gets the integer ID of this currency.  If the constructor is given a
	 * negative ID, the CurrencyTable assigns one.
	 * @return The integer ID of this currency
	 */
	public final int 	getID()				{ return id; }
	/**
	 * Gets a string ID for this currency.  This string ID can take any
	 * form.
	 * @return String ID for this currency
	 */
	public final String 	getIDString()			{ return idString; }
	/**
	 * Gets the name for this currency, in English.  This should represent
	 * the name of the currency or security that this object represents.
	 * @return The name of the currency in English
	 */
	public final String 	getName()			{ return name; }
	/**
	 * Gets the String that should be prepended to any numeric representation
	 * of this currency's value.  In some English speaking locales,<BR><PRE>
	 * 	getPrefix() + format(10000, '.')
	 *   <I>=</I> $10,000.00</PRE><BR>
	 * Or in British English locales,<BR><PRE>
	 * 	getPrefix() + format(10000, '.')
	 *   <I>=</I> &pound;10,000.00</PRE><BR>
	 * @return The prefix string to precede all currency values
	 */
	public final String 	getPrefix()			{ return prefix; }
	/**
	 * Gets the String that should be appended to any numeric representation
	 * of this currency's value.  This is not often used.  For an example
	 * of european locale, <BR>
	 * <PRE>	getPrefix() + format(10000, ',') + getSuffix()
	 *    = 10.000,00 &euro;</PRE><BR>
	 * @return The suffix string to appended to formatted values of this currency
	 */
	public final String 	getSuffix()			{ return suffix; }
	/**
	 * Gets the number of decimal places which are to be displayed for values
	 * of this currency.
	 * @return Number of decimal places to format values of this currency
	 */
	public final int  	getDecimalPlaces()		{ return decimalPlaces; }

	/**
	 * Sets the number of decimal places of amounts in this currency (and the multiplier that
	 * goes with it). Amounts already stored are not rescaled.
	 */
	public final void setDecimalPlaces(int newPlaces) {
		if(newPlaces != decimalPlaces) dirty = true;
		decimalPlaces = newPlaces;
		centMult = (int)Math.round(Math.pow(10.0, decimalPlaces));
	}
	/**
	 * Returns the ticker symbol or this currency. Primarily useful for
	 * currencies of type CURRTYPE_SECURITY which represents security,
	 * such as stock or a bond.
	 * @return the ticker symbol
	 */
	public final String getTickerSymbol() { return tickerSymbol; }

	/**
	 * Converts an integer repr to the corresponding double value.
	 *
	 * @param value  An integer value representing the currency
	 * 
	 * @return The double corresponding to the number.
	 */
	public final double getDoubleValue(long value)	{
		// With centMult 100, a value of 12345 gives 123.45.
		return ((double)value / (double)centMult);
	}

	/**
	 * Converts a double value to the integer representation of this currency, rounded to the
	 * nearest unit: with 2 decimal places, 123.456 gives 12346.
	 */
	public final long getLongValue(double value)	{
		return Math.round(value * centMult);
	}

	/**
	 * True if this currency should not be offered in lists and summaries of the user interface.
	 */
	public final boolean getHideInUI() {
		return "y".equals(getTag(TAG_HIDE_IN_UI));
	}

	public final void setHideInUI(boolean hide) {
		if(hide != getHideInUI()) {
			setTag(TAG_HIDE_IN_UI, hide ? "y" : "n");
		}
	}

	/**
	 * Gets the id of this security under an identification scheme (for example "CUSIP"), or null.
	 */
	public final String getIDForScheme(String scheme) {
		return getTag(TAG_ID_SCHEME_PREFIX + scheme);
	}

	public final void setIDForScheme(String scheme, String schemeID) {
		setTag(TAG_ID_SCHEME_PREFIX + scheme, schemeID);
	}

	/**
	 * Sets the ID string for this CurrencyType.  See {@link #getIDString()} for a
	 * description of this field.
	 * @param newString The new ID String
	 * @see #getIDString
	 */
	public final void 	setIDString(String newString)	{
		// The current idString must be non-null. A null argument counts as a change.
		if(!idString.equals(newString))
			dirty = true;
		idString = newString;
	}


	/**
	 * Sets the volume for the last period of time this currency has been
	 * traded.
	 * @param newVolume The last period's trading volume of this currency
	 * @see #getDailyVolume
	 */
	public final void setDailyVolume(long newVolume){
		String volumeText=String.valueOf(newVolume);
		setTag(TAG_SECURITY_VOLUME,volumeText);
	}
	/**
	 * Retrieves the volume for the last period of time that this currency has been
	 * traded.  See {@link #setDailyVolume} for more information.
	 * @return The last period's trading volume of this currency, or 0 if none is stored
	 * @see #setDailyVolume
	 */
	public final long getDailyVolume()
	{
		long volume=0;
		try{
			// A missing tag (null) or unparsable text makes parseLong throw, and the method then
			// returns 0.
			volume=Long.parseLong(getTag(TAG_SECURITY_VOLUME));
		}catch(Exception e){ /* ignore */ }
		return volume;
	}
	/**
	 * Sets the difference between the most recent trading value with the previous day's values.  
	 * Only the most recent value is stored.
	 */
	public final void setDailyChange(double newChg) {
		// Stored as text with '.' as the decimal character, which is the same character
		// getDailyChange parses with.
		String chg=StringUtils.formatRate(newChg,'.');
		setTag(TAG_SECURITY_VAL_CHANGE,chg);
	}
	
	/**
	 * Gets the change in value for a currency from the previous tracking period.
	 * @return	The difference in trade value since the last tracking period, or 0 if none is stored
	 */
	public final double getDailyChange() {
		double chg=0;
		try{
			// A missing or unparsable tag leaves chg at 0.
			chg=StringUtils.parseRate(getTag(TAG_SECURITY_VAL_CHANGE),'.');
		}catch(Exception e){
			// nothing (intentional)
		}
		return chg;
	}
	
	/**
	 * Sets the {@link #CURRTYPE_CURRENCY currency} or {@link #CURRTYPE_SECURITY security}
	 * of this CurrencyType.
	 * @param newType The new type of this CurrencyType <PRE>
	 * 			One of: {@link #CURRTYPE_CURRENCY} or {@link #CURRTYPE_SECURITY}</PRE>
	 */
	public final void setCurrencyType(int newType)  {
		if(currencyType!=newType) {
			currencyType = newType;
			dirty = true;
		}
	}
	
	/**
	 * Sets the ticker symbol of this CurrencyType.  This should only be
	 * set for currencies with currencyTypes of CURRTYPE_SECURITY
	 * @param newTicker  The new ticker symbol to assign to this CurrencyType.
	 */
	public final void setTickerSymbol(String newTicker)	{
		// The current tickerSymbol must be non-null.
		if(!tickerSymbol.equals(newTicker)) {
			tickerSymbol = newTicker;
			dirty = true;
		}
	}

	/**
	 * Sets the name for this currency.
	 * @param newName The name for this CurrencyType
	 * @see #getName
	 */
	public final void setName(String newName)		{
		// newName must be non-null. A null current name counts as a change.
		if(!newName.equals(name)) {
			name = newName;
			dirty = true;
		}
	}

	/**
	 * The &quot;raw&quot; rate for this currency.  This value
	 * will always be relative to the base currency type, and in the internal
	 * native decimal base of the object.  Generally, you may want to use
	 * {@link #getUserRateByDate(long)} to query this rate, as it will return
	 * the rate formatted as the user would expect.
	 * @return The non-user value by which this type convert to the base currency
	 * @see #getUserRate
	 */
	public final double getRawRate()		{ return rawRate; }

	/**
	 * Private: only setUserRate and convertToNewBase change the raw rate, and it is marked dirty
	 * only on a real change.
	 */
	private final void setRawRate(double newRate) {
		if(newRate != rawRate) {
			rawRate = newRate;
			dirty = true;
		}
	}

	/**
	 * Set the rate in the representation that a user would expect.  The raw rate
	 * is scaled by the difference in decimal places between this currency and
	 * the base currency.
	 * @param newRate The rate that the user would expect to see for this currency
	 */
	public final void setUserRate(double newRate)	{
		// Scales by this currency's places minus the base's places. With 3 places here and 2 in
		// the base, a user rate of 1.5 stores a raw rate of 15.
		setRawRate(newRate * Math.pow(10.0, decimalPlaces - table.getBaseType().getDecimalPlaces()));
	}

	/**
	 * Returns the rate in the representation that a user would expect.  This is
	 * the raw rate scaled by the difference in decimal places between the base
	 * currency and this currency.
	 * @return The rate that the user would expect to see for this currency
	 */
	/**
	 * Sets the user rate given relative to another currency (for example the currency a security
	 * is priced in); it is converted to a rate relative to the base currency.
	 */
	public final void setUserRate(double newRate, CurrencyType relativeCurr) {
		if(relativeCurr != null && relativeCurr != table.getBaseType()) {
			newRate = newRate * relativeCurr.getUserRate();
		}
		setUserRate(newRate);
	}

	/**
	 * Orders currencies by name (ignoring case), then by ID string.
	 */
	public final int compareToCurrency(CurrencyType other) {
		if(other == this) return 0;
		int cmp = String.valueOf(getName()).compareToIgnoreCase(String.valueOf(other.getName()));
		if(cmp != 0) return cmp;
		return String.valueOf(getIDString()).compareTo(String.valueOf(other.getIDString()));
	}

	public final double getUserRate()		{ return rawRate * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - decimalPlaces); }

	/**
	 * Sets the prefix for number representations.
	 * @param newPrefix  new string prefix for this currency. 
	 */
	public final void 	setPrefix(String newPrefix)  {
		// The current prefix must be non-null.
		if(!prefix.equals(newPrefix)) {
			prefix = newPrefix;
			dirty = true;
		}
	}


	/**
	 * Sets the suffix for number representations.
	 * @param newSuffix  new string suffix for this currency. 
	 */
	public final void 	setSuffix(String newSuffix)	{
		// newSuffix must be non-null. A null current suffix counts as a change.
		if(!newSuffix.equals(suffix)) {
			suffix = newSuffix;
			dirty = true;
		}
	}

	/**
	 * Convenience method which converts the given value at the given rate
	 * into a value relative to the base currency (its sister table).
	 * This is equivalent to 
	 * <CODE>Math.round(getRawRate() * value)</CODE>.
	 * 
	 *  @param value The value in the CurrencyType's scale to be converted into the scale of the table's base currency
	 *  @return The value as it would be when converted to the base currency
	 */
	public final long convertValue(long value) {
		// Rounds half up: with a raw rate of 0.5, a value of 1001 gives Math.round(500.5) = 501.
		return Math.round(value * rawRate);
	}

	/**
	 * Inverts convertValue by converting the value from the base
	 * currency to it's own.  This is equivalent to 
	 * <CODE>Math.round(value/getRawRate())</CODE>.
	 * 
	 * @param value The value relative to the table's base currency
	 * @return value The value in the CurrencyType's scale as it would be if converted from the table's base currency
	 */
	public final long invertValue(long value) {
		// A raw rate of 0 makes the quotient infinite, and Math.round turns it into Long.MAX_VALUE
		// or Long.MIN_VALUE; 0/0 gives NaN, which rounds to 0.
		return Math.round(value / rawRate);
	}

	public final boolean isDirty() { return dirty; }
	public final void resetDirtyFlags() { dirty = false; }
	

	/**
	 * Re-expresses this currency's rate and every snapshot rate relative to newBase. It reads
	 * newBase's current rates, so newBase itself must be converted last: once converted, its rate
	 * is 1 and dividing by it changes nothing.
	 */
	final synchronized void convertToNewBase(CurrencyType newBase) {
		if(newBase == this) {
			setRawRate(1);
			// When this is the new base, every historical rate becomes 1 regardless of its old
			// value.
			for(int i = 0; i < getSnapshotCount(); i++) {
				getSnapshot(i).setUserRate(1);
			}
			return;
		}
		setRawRate(rawRate / newBase.getRawRate());
		for(int i = 0; i < getSnapshotCount(); i++) {
			Snapshot curr = getSnapshot(i);

			// This is newBase's user rate on the snapshot's date, used to divide a user rate.
			double newRawRate = newBase.getUserRateByDate(curr.getDate());

			// avoid dividing by zero
			if(newRawRate == 0) newRawRate = 0.00000001;

			// A snapshot user rate of 2.0 with a newBase rate of 0.5 becomes 4.0.
			curr.setUserRate(curr.getUserRate() / newRawRate);
		}
	}

	/**
	 * Create a new stock split object, storing the given date and
	 * stock split ratio.  A new stock split object will be added to 
	 * the internal list, ordered chronologically by date.
	 * This method is only used for currencies with types of
	 * CURRTYPE_SECURITY.
	 * 
	 * @param date
	 *   The date of this stock split
	 * @param splitRatio
	 *   The numeric proportion of the old number of shares to the new
	 *   number
	 * @param oldShares
	 *   The old number of shares
	 * @param newShares
	 *   The new number of shares
	 * 
	 * @return StockSplit object as placed into currency's list
	 * 
	 * @see #adjustValueForSplits(long, long)  Where stock splits take effect
	 */
	public final synchronized StockSplit addStockSplit(
					long date, double splitRatio,
					int oldShares, int newShares ) {
		// Each setter on the new split sets this currency's dirty flag.
		StockSplit split = new StockSplit();	
		split.setDate(date);
		split.setSplitRatio(splitRatio);
		split.setOldShares(oldShares);		
		split.setNewShares(newShares);
		// Inserts before the first split dated on or after the new one, so among equal dates the
		// newest goes first. The list stays ascending only if it already was.
		for(int i = 0; i < splits.size(); i++) {
			if(date <= ((StockSplit)splits.elementAt(i)).getDate()) {
				splits.insertElementAt(split, i);				
				return split;
			}
		}

		splits.addElement(split);
		return split;
	}
	

	/**
	 * Same as addStockSplit, with the date as an int (YYYYMMDD).
	 */
	public final StockSplit addStockSplitInt(int date, double splitRatio,
					int oldShares, int newShares) {
		return addStockSplit(Util.convertIntDateToLong(date).getTime(), splitRatio, oldShares, newShares);
	}

	/**
	 * Same as adjustRateForSplits, with the date as an int (YYYYMMDD).
	 */
	public final double adjustRateForSplitsInt(int date, double rate) {
		return adjustRateForSplits(Util.convertIntDateToLong(date).getTime(), rate);
	}

	/**
	 * Same as adjustValueForSplits, with the date as an int (YYYYMMDD).
	 */
	public final long adjustValueForSplitsInt(int date, long value) {
		return adjustValueForSplits(Util.convertIntDateToLong(date).getTime(), value);
	}

	/**
	 * Adjusts a value of a date for the splits that took effect from that date up to and
	 * including asOfDate (dates as ints, YYYYMMDD).
	 */
	public final synchronized long adjustValueForSplitsInt(int date, long value, int asOfDate) {
		long startDate = Util.convertIntDateToLong(date).getTime();
		long endDate = Util.convertIntDateToLong(asOfDate).getTime();
		int numSplits = splits.size();
		for(int i = 0; i < numSplits; i++) {
			StockSplit currSplit = (StockSplit)splits.elementAt(i);
			if(currSplit.getDate() >= startDate && currSplit.getDate() <= endDate &&
					currSplit.splitRatio != 1)
			{
				value = Math.round(value * currSplit.splitRatio);
			}
		}
		return value;
	}

	/**
	 * @param date Stock raw value on this date
	 * @param value Raw value to be adjusted
	 * @return Adjusted dollar value of stock
	 */
	public final synchronized long adjustValueForSplits(long date, long value) {
		// Applies the ratio of every split dated on or after date, rounding after each one: value
		// 100 with two later 2.0 splits gives 400. Earlier splits and ratios of exactly 1 are
		// skipped.
		int numSplits = splits.size();
		for(int i = 0; i < numSplits; i++) {
			StockSplit currSplit = (StockSplit)splits.elementAt(i);
			if(	currSplit.getDate() >= date &&
					currSplit.splitRatio != 1)
			{
				value = Math.round(value * currSplit.splitRatio);
			}
		}
		return value;
	}

	/**
	 * Same selection as adjustValueForSplits but without rounding. A zero ratio is replaced so the
	 * rate is not forced to 0.
	 */
	public final synchronized double adjustRateForSplits(long date, double rate)	{
		int numSplits = splits.size();
		for(int i = 0; i < numSplits; i++) {
			StockSplit currSplit = (StockSplit)splits.elementAt(i);
			if(currSplit.getDate() >= date &&
			   currSplit.splitRatio != 1.0) {
				double splitRatio = currSplit.splitRatio;

				// a zero ratio is replaced by a tiny one
				if(splitRatio == 0) splitRatio = 1.0e-4;
				rate *= splitRatio;
			}
		}
		return rate;
	}

	/**
	 * remove the stock split object at the specified position
	 * @param index  position of object to be removed
	 */
	public final synchronized void removeStockSplit(int index) {
		// An out-of-range index makes Vector throw ArrayIndexOutOfBoundsException. The dirty flag
		// is not set.
		splits.removeElementAt(index);
	}

	/**
	 * Retrieve the requested stock split.  The least recent
	 * stock split is index 0.
	 * @param index  position of stock split item to return. 
	 * @return the stock split object at the position requested.
	 */
	public synchronized StockSplit getStockSplit(int index){
		// An out-of-range index returns null instead of throwing.
		return (index>=0 && index<splits.size() ? (StockSplit)splits.elementAt(index) : null);
	}

	/**
	 * returns the number of stock splits for this currency type
	 * @return number of stock splits for this currency type
	 */
	public final synchronized int getStockSplitCount()	{
		return splits.size();
	}

	/**
	 * sort stocks splits into ascending order
	 */
	public final synchronized void sortStockSplits()	{
		// An empty list gives right = -1, so nothing is sorted. The table is notified only when
		// one is attached.
		quicksortSplitsAscending(0, getStockSplitCount()-1);
		if (table!=null){
			table.fireCurrencyTableModified();
		}		
	}

	/** 
	 * Sets the snapshot rate for the given date. This method
	 * will replace any existing snapshot near the given date or
	 * add a new snapshot on that date if none exists.
	 *
	 * @param date point in date
	 * @param rate The snapshot's rate
	 * @return Snapshot object as placed into currency's list
	 */
	public final synchronized Snapshot setSnapshot(long date, double rate) {
		// Updates the first snapshot within 46400000 ms of date in either direction, and that
		// snapshot keeps its own date. Both paths set the dirty flag through
		// Snapshot.setUserRate.
		int numSnaps = history.size();
		for(int i = 0; i < numSnaps; i++) {
			Snapshot currSnap = (Snapshot)history.elementAt(i);
			//check to see if a record already exists near this date;
			//date might not match exactly
			if(Math.abs(date-currSnap.date)<=46400000L) {
				currSnap.setUserRate(rate);
				return currSnap;
			}
		}
		// there was no record of the rate
		return addSnapshot(date,rate);
		
		
	}

	
	/**
	 * Same as setSnapshot, with the date as an int (YYYYMMDD).
	 */
	public final Snapshot setSnapshotInt(int date, double rate) {
		return setSnapshot(Util.convertIntDateToLong(date).getTime(), rate);
	}

	/**
	 * Same as setSnapshotInt(date, rate), with the rate given relative to another currency
	 * (for example the currency a security is priced in); it is converted to a rate relative to
	 * the base currency with that currency's rate on the date.
	 */
	public final Snapshot setSnapshotInt(int date, double rate, CurrencyType relativeCurr) {
		if(relativeCurr != null && relativeCurr != table.getBaseType()) {
			rate = rate * relativeCurr.getUserRateByDateInt(date);
		}
		return setSnapshotInt(date, rate);
	}

	/**
	 * Same as addSnapshot, with the date as an int (YYYYMMDD).
	 */
	public final Snapshot addSnapshotInt(int date, double rate) {
		return addSnapshot(Util.convertIntDateToLong(date).getTime(), rate);
	}

	/**
	 * Create a new snapshot object, storing the given date and
	 * rate.  A new snapshot object will be added to the internal 
	 * list, ordered chronologically by date.
	 *
	 * @param date
	 *   A date on which this rate takes effect
	 * @param rate
	 *   The rate of this currency on that date
	 * @return Snapshot object as placed into currency's list
	 *
	 */
	public final synchronized Snapshot addSnapshot(long date, double rate) {
		// Duplicate dates are allowed; a new snapshot goes before any existing ones with the same
		// date.
		Snapshot newSnap = new Snapshot();
		newSnap.setDate(date);
		newSnap.setUserRate(rate);
		int numSnaps = history.size();
		for(int i = 0; i < numSnaps; i++) {
			if(date <= ((Snapshot)history.elementAt(i)).date) {
				history.insertElementAt(newSnap, i);
				return newSnap;
			}
		}

		history.addElement(newSnap);
		return newSnap;
	}

	/**
	 * If there is another snapshot stored near the date given, it
	 * will be replaced by this one.  Otherwise, a new snapshot will be made.
	 * The time of day is stripped from the date.
	 */
	public final synchronized void setHistoricalValue(long date, double rate)	{
		// The time is stripped before matching, so both the comparison and any stored date use the
		// stripped value.
		date = Util.stripTimeFromDate(date);
		for(int i = 0; i < history.size(); i++) {
			Snapshot currSnap = (Snapshot)history.elementAt(i);
			//check to see if a record already exists near this date;
			//date might not match exactly
			if(Math.abs(currSnap.getDate()-date)<=46400000L) {
				// Unlike setSnapshot, the matched snapshot's date is overwritten with the stripped
				// date.
				currSnap.setDate(date);
				currSnap.setUserRate(rate);
				return;
			}
		}
		// there was no record of the rate
		addSnapshot(date,rate);
	}

	/**
	 * remove the snapshot object at the specified position
	 * @param index  position of snapshot item to remove. 
	 */
	public final synchronized void removeSnapshot(int index) {
		// An out-of-range index throws; the dirty flag is not set.
		history.removeElementAt(index);
	}

	/**
	 * Retrieve the requested snapshot.  The least recent
	 * snapshot is index 0.
	 * @param index  position of snapshot item to return. 
	 * @return Snapshot object at requested position.
	 */
	public final synchronized Snapshot getSnapshot(int index) {
		// An out-of-range index returns null instead of throwing.
		return (index>=0 && index < history.size() ? (Snapshot)history.elementAt(index) : null);
	}

	/**
	 * sort snapshots into ascending date order
	 */
	public final synchronized void sortSnapshots()	{
		// An empty history gives right = -1, so nothing is sorted. The table is notified only when
		// one is attached.
		quicksortHistAscending(0, getSnapshotCount()-1);
		if (table!=null){
			table.fireCurrencyTableModified();
		}		
	}

	/**
	 * Sort the internal currency snapshot vector in increasing snapshot date
	 * order.
	 *
	 * @param left,right
	 *   Indices of the left and right bounds in which to sort in
	 */
	private final void quicksortHistAscending(int left, int right) {
		// p is the first index of the right part, so the two recursive ranges, [left, p-1] and [p,
		// right], cover every element exactly once.
		if (left < right) {
			int p = partitionHistAscending(left, right);
			quicksortHistAscending(left, p - 1);
			quicksortHistAscending(p, right);
		}
	}
   
	/**
     * Partition the internal currency snapshot vector according the quicksort
     * algorithm for arranging the snapshots in  increasing snapshot date order.
     * (see quicksortHistAscending()).
	 *
	 * @param left,right
	 *   Indices of the left and right bounds in which to sort in
	 * @return Index of the partition boundrary
     */
	private final int partitionHistAscending(int left, int right) {
		// Partitions around the middle element's date. On return, everything before i is dated no
		// later than the pivot, and everything from i on is dated no earlier.
		int i = left, j = right;
		Snapshot tmp;
		Snapshot pivot = (Snapshot)history.elementAt((left + right) / 2);
		  
		while (i <= j) {
			while (((Snapshot)history.elementAt(i)).getDate() < pivot.getDate()) i++;
			while (((Snapshot)history.elementAt(j)).getDate() > pivot.getDate()) j--;
			if (i <= j) {
				tmp = (Snapshot)history.elementAt(i);
				history.setElementAt(history.elementAt(
										j), i);
				history.setElementAt(tmp, j);
				i++; j--;
			}
		}
		return i;
	}

	/**
	 * Sort the internal stock split vector in increasing split date
	 * order.
	 *
	 * @param left,right
	 *   Indices of the left and right bounds in which to sort in
	 */
	private final void quicksortSplitsAscending(int left, int right) {
		// Same scheme as quicksortHistAscending, applied to the splits vector.
		if (left < right) {
			int p = partitionSplitsAscending(left, right);
			quicksortSplitsAscending(left, p - 1);
			quicksortSplitsAscending(p, right);
		}
	}
   
	/**
	 * Partition the internal stock split vector according the quicksort
	 * algorithm for arranging the splits in increasing split date order.
	 * (see quicksortSplitsAscending()).
	 *
	 * @param left,right
	 *   Indices of the left and right bounds in which to sort in
	 * @return Index of the partition boundrary
	 */
	private final int partitionSplitsAscending(int left, int right) {
		// Same partition as partitionHistAscending, keyed on the split date.
		int i = left, j = right;
		StockSplit tmp;
		StockSplit pivot = (StockSplit)splits.elementAt((left + right) / 2);
    
		while (i <= j) {
			while (((StockSplit)splits.elementAt(i)).getDate() < pivot.getDate()) i++;
			while (((StockSplit)splits.elementAt(j)).getDate() > pivot.getDate()) j--;
			if (i <= j) {
				tmp = (StockSplit)splits.elementAt(i);
				splits.setElementAt(splits.elementAt(
										j), i);
				splits.setElementAt(tmp, j);
				i++; j--;
			}
		 }
		return i;
	}

	/** 
	 * Returns closing rate for the given date
	 * @param date date we want historical data for [UTC time in milliseconds]
	 * @return Snapshot's closing (not actual time) rate.
	 */
	public final synchronized double getRawRateByDate(long date) {
		// Requires history in ascending order. Returns the snapshot before the first one dated
		// after date, so any date earlier than the second snapshot gets the first snapshot, even
		// if it precedes that one.
		int numSnaps = history.size();
		
		for (int i = 1; i < numSnaps; i++) {
			if (date < ((Snapshot)history.elementAt(i)).date)
				return ((Snapshot)history.elementAt(i-1)).getRawRate();
		}
		// A date on or after the last snapshot uses that snapshot only if it is more than 46400000
		// ms before now; otherwise, or with no snapshots, the current raw rate is used.
		if ((numSnaps > 0) && (date < (System.currentTimeMillis() - 46400000L)))
			return ((Snapshot)history.elementAt(numSnaps - 1)).getRawRate();
		else 
			return rawRate;
	}

	/**
	 * Same as getRawRateByDate, with the date as an int (YYYYMMDD).
	 */
	public final double getRawRateByDateInt(int date) {
		return getRawRateByDate(Util.convertIntDateToLong(date).getTime());
	}

	/**
	 * Same as getUserRateByDate, with the date as an int (YYYYMMDD).
	 */
	public final double getUserRateByDateInt(int date) {
		return getUserRateByDate(Util.convertIntDateToLong(date).getTime());
	}

	/**
	 * Get the currency's closing user rate on the given date.
	 * @param date Return user rate for this date
	 * @return The user rate on the requested date
	 */
	public final double getUserRateByDate(long date) {
		// Scales by the base's places minus this currency's places. With 2 places in the base and
		// 3 here, a raw rate of 15 gives 1.5.
		return getRawRateByDate(date) * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - decimalPlaces);
	}

	/**
	 * Returns the number of snapshots for this currency
	 * @return num of snapshots
	 */
	public final synchronized int getSnapshotCount()	{
		return history.size();
	}


	/**
	 * Convenience method to get all tags stores with CurrencyType object.
	 * You generally want {@link #getTag}.
	 * @see TagSet
	 * @return a TagSet containing all the tags associated with this object
	 */
	public final TagSet getTags()						{ return tags; }

  /**
   * Get the tag value associated with the given tag name, or <CODE>null</CODE>
   * if no such tag currently exists.
   * @param tagName the name of the tag to get
   * @return The associated tag value, or <CODE>null</CODE>
   * @see TagSet
   */
	public final synchronized String getTag(String tagName) {
		// No tag has been set yet.
		if(tags == null) {
			return null;
		}
		return tags.getTag(tagName);
	}

	/**
	 * Sets a tag name to a specified tag value.
	 * @param tagName  the name of the tag to set
	 * @param tagValue   the value to associate with the tag name
	 * @see TagSet
	 */
	public final synchronized void setTag(String tagName, String tagValue)	{
		// Creates the set on first use; getTags stays null until then unless setTags supplies one.
		if(tags == null) tags = new TagSet();
		String oldValue = tags.getTag(tagName);
		if(tagValue == null ? oldValue != null : !tagValue.equals(oldValue)) dirty = true;
		tags.setTag(tagName, tagValue);
	}

	/**
	 * replace the current TagSet.
	 * @see TagSet
	 */
	public final synchronized void setTags(TagSet tags)		{ this.tags = tags; }


	/**
	 * Returns the name for this currency. If the name is not
	 * set, then the idString and id are returned.
	 *
	 * @return name for this currency, else idString:id if name is empty
	 */
	public final String toString() {
		// A null or blank name falls back to idString:id, for example "USD:3".
		if(name != null && name.trim().length() > 0)
			return name;
		return (idString + ":" + id);
	}

	/**
	 * Formats a nummeric value according to this curreny type.  This
	 * takes the {@link #format} method output, and adds grouping characters,
	 * prefix and suffix to it<br>
	 * In English speaking locales,<BR><PRE>
	 * 	formatFancy(10000, '.')
	 *   <I>=</I> $10,000.00</PRE><BR>
	 * @param value Value to format 
	 * @param decimalChar Eg, '.' for english speaking locales, or ',' for some European ones
	 * @return Nicely formatted dollar representation of the value
	 */
	public final String formatFancy (long value, char decimalChar){
		// With 2 places, prefix "$", empty suffix and value -1234567, format gives "-12345.67" and
		// this method gives "$ -12,345.67". The added spaces are removed by trim only where the
		// prefix or suffix is empty.
		StringBuffer buf = new StringBuffer(format(value,decimalChar));
	
		// p starts at the decimal character; with 0 places it starts at the end of the text.
		int p = buf.length() - decimalPlaces;
		if(decimalPlaces > 0)
			p--;
		if(p < 0) p = buf.length();
		
		// ',' groups when decimalChar is '.'; any other decimal character groups with '.'.
		int groupChar = ',';
		if(decimalChar == '.')
			groupChar = ',';
		else
			groupChar = '.';
		
		// Skips a leading '-' so that no separator is placed right after the sign.
		int numEnd = 0;
		if(value < 0)
			numEnd = 1;
		
		while(p-3 > numEnd) {
			p-=3;
			buf.insert(p, (char)groupChar);
		}
		buf.insert(0,' ');
		buf.insert(0,getPrefix());
		buf.append(' ');
		buf.append(getSuffix());
		return buf.toString().trim();
	}


	/**
	 * Groups digits exactly as formatFancy does, but adds no prefix or suffix and does not trim.
	 */
	public final String formatSemiFancy (long value, char decimalChar){
		StringBuffer buf = new StringBuffer(format(value,decimalChar));
	
		int p = buf.length() - decimalPlaces;
		if(decimalPlaces > 0)
			p--;
		if(p < 0) p = buf.length();
		
		int groupChar = ',';
		if(decimalChar == '.')
			groupChar = ',';
		else
			groupChar = '.';
		
		int numEnd = 0;
		if(value < 0)
			numEnd = 1;
		
		while(p-3 > numEnd) {
			p-=3;
			buf.insert(p, (char)groupChar);
		}
		return buf.toString();
	}

	
	/**
	 * Formats a numeric value according to this currency type such that
	 * it can be used numerically.  For example, a dollar value with 2
	 * decimal places would display a separator with <CODE>decimalChar</CODE>
	 * and then two decimal places of precision.  For prettier formatting 
	 * of currency values on the GUI, look at the {@link #formatFancy} and
	 * {@link #formatSemiFancy} methods
	 * @param value Value to format 
	 * @param decimalChar Eg, '.' for english speaking locales, or ',' for some European ones
	 * @return Formatted dollar representation of the value
	 */
	public final String format (long value, char decimalChar){

		// With 2 places, a value of -5 gives "-0.05" and 123456 gives "1234.56". No grouping
		// characters are added.
		StringBuffer buf = new StringBuffer(12);
		if(value < 0) {
			buf.append('-');
			value *= -1;
		}

		// Integer division after the sign has been removed, so the whole part truncates toward
		// zero.
		long dollar = value / centMult;
		buf.append(dollar);

		if(decimalPlaces > 0) {
			buf.append(decimalChar);
			long cents = value % centMult;
			String centStr = String.valueOf(cents);

			// Pads the fraction with leading zeros to decimalPlaces digits: cents 5 become "05".
			int dif = decimalPlaces - centStr.length();
			while(dif > 0) {
				buf.append('0');
				dif--;
			}
			buf.append(centStr);
		}
		return (buf.toString());
	}

	/**
	 * Given a String that may contain formatting elements around a numerical
	 * value, will extract the numerical value from the string and parse it
	 * into a long value for this currency type.
	 * @param str String from which numerical value is extracted
	 * @param decimalChar Decimal character expected in the string
	 * @return long value corresponding to the string argument
	 */
	/**
	 * Like parse(str, decimalChar). With allowQuickDecimal, a number typed without a decimal
	 * character is read in the smallest unit: with 2 decimal places "1234" gives 12.34.
	 */
	public final long parse(String str, char decimalChar, boolean allowQuickDecimal) {
		if(allowQuickDecimal && decimalPlaces > 0) {
			String digits = StringUtils.stripNonNumbers(str, decimalChar);
			if(digits.length() > 0 && digits.indexOf(decimalChar) < 0) {
				boolean negative = digits.charAt(0) == '-';
				if(negative) digits = digits.substring(1);
				if(digits.length() <= 0) return 0;
				long num = Long.parseLong(digits);
				return negative ? -num : num;
			}
		}
		return parse(str, decimalChar);
	}

	public final long parse(String str, char decimalChar) {
		// An empty string, or one that is only "-" after stripping, returns 0. Digits left in a
		// form the parsers reject make Long.parseLong or Integer.parseInt throw
		// NumberFormatException.
		long num = 0;
		str = StringUtils.stripNonNumbers(str, decimalChar);
		if(str.length() <= 0)
			return 0;

		boolean negative = false;
		if(str.charAt(0) == '-') {
			negative = true;
			str = str.substring(1);
		}
		if(str.length() <= 0)
			return 0;

		int decimal = str.indexOf(decimalChar);
		if(decimal < 0) {
			// With no decimal character the number is whole: "12" with 2 places gives 1200.
			num = Long.parseLong(str) * centMult;
		}
		else if(decimal > 0) {
			num = Long.parseLong(str.substring(0, decimal)) * centMult;
			// Extra fraction digits are truncated, not rounded: "1.239" with 2 places gives 123.
			// With 0 places, the fraction is ignored.
			if(decimalPlaces > 0 && str.length() - decimal > decimalPlaces + 1) {
				// truncate extra characters
				num += (long)Integer.parseInt(str.substring(
							decimal + 1, decimal + decimalPlaces + 1));
			}
			else if(decimalPlaces > 0) {
				// A short fraction is padded on the right: "1.5" with 2 places gives 150.
				String decStr = str.substring(decimal + 1);
				if(decStr.length() > 0)
					num += (long)Integer.parseInt(StringUtils.fillRight(
						decStr, decimalPlaces, '0'));
			}
		}
		else if(decimalPlaces > 0) {
			// decimal place holding up front
			String decStr = str.substring(1, Math.min(decimalPlaces + 1,
				str.length()));
			// A leading decimal character is handled here: ".5" with 2 places gives 50.
			if(decStr.length() > 0)
				num = Integer.parseInt(StringUtils.fillRight(decStr,
								decimalPlaces, '0'));
		}

		if(negative)
			num *= -1;
		return num;
	}

	
	
	/**
	 * Creates a new CurrencyType object.  The CurrencyType may be
	 * either a real world currency or a security (such as stock or bond)
	 * that is referenced by an account like any currency.
	 *
	 * @param id  ID of currency; -1 to have the table automatically assign it
	 * @param idString  a short form name (ie, ISO currency name)
	 * @param name  the name in the base language for the currency
	 * @param rawRate The rate relative to the base currency
	 * @param decimalPlaces The number of decimal places that amounts in this currency have
	 * @param prefix Any string which should precede a currency value in the GUI
	 * @param suffix Any string which should follow a currency value in the GUI
	 * @param tickerSymbol  Typically used for securitiy types of currencies
	 * @param effectiveDate  The date that the currency comes into effect
	 * @param currencyType  The type of this currency, a currency or security
	 * @param table  The CurrencyTable that this CurrencyType is a part of
	 */
	public CurrencyType(int id, String idString, String name, 
			double rawRate, int decimalPlaces,
			String prefix, String suffix,  String tickerSymbol, long effectiveDate,
			int currencyType, CurrencyTable table) {

		// Construction does not set the dirty flag.
		this.id = id;
		this.idString = idString;
		this.name = name;
		this.rawRate = rawRate;
		this.decimalPlaces = decimalPlaces;
		this.prefix = prefix;
		this.suffix = suffix;
		this.tickerSymbol = tickerSymbol;
		this.effectiveDate = effectiveDate;
		this.currencyType = currencyType;

		history = new Vector();
		splits = new Vector();
		this.table = table;

		// Set here and by setDecimalPlaces, so decimalPlaces and centMult always stay consistent.
		centMult = (int)Math.round(Math.pow(10.0, decimalPlaces));

		// table must be non-null when the id is negative. It is also needed by every rate method
		// that reads the base currency.
		if(this.id < 0) {
			this.id = table.getNextID();
		}
	}



	/**
	 * Inner class for keeping historical report of stock values.
	 */
	public final class Snapshot {
		/**
		 * -1 until setDate is called.
		 */
		long date=-1;
		/**
		 * Stored in user scale. The raw rate is derived on each call from the base's current
		 * decimal places.
		 */
		private double userRate=1;
		private long dvolume;
		private double dhighUser=0,dlowUser=0;

		/**
		 * Returns the date this record was made
		 * @return Date this snapshot was made
		 */
		public final long getDate()			{ return date; }
		/**
		 * Returns the date this record was made, as an int (YYYYMMDD)
		 */
		public final int getDateInt()			{ return Util.convertLongDateToInt(date); }
		public final void setDateInt(int date)	{ setDate(Util.convertIntDateToLong(date).getTime()); }
		/**
		 * Returns the user-friendly value of this currency at the
		 * time this snapshot was made
		 * @return Currency's user rate over the day
		 */
		public final double getUserRate()		{ return userRate; }
		/**
		 * Returns the raw-value of this snapshot
		 * @return currency's raw rate over the day
		 */
		public final double getRawRate()		{ return userRate / Math.pow(10.0, table.getBaseType().getDecimalPlaces() - decimalPlaces); }

		public final long getDailyVolume()		{ return dvolume; }
		/**
		 * A high or low of 0 means none was set, and the snapshot's user rate is returned instead.
		 */
		public final double getUserDailyHigh()	{ return (dhighUser == 0 ? userRate : dhighUser); }
		public final double getUserDailyLow()	{ return (dlowUser == 0 ? userRate : dlowUser); }

		public final void setDate(long date)						{ this.date = date; }
		/**
		 * setDate does not set the dirty flag; setUserRate and the volume, low and high setters do.
		 */
		public final void setUserRate(double userRate)		{ this.userRate = userRate; dirty = true; }
		/**
		 * With 2 places in the base and 3 here, a raw rate of 15 stores a user rate of 1.5.
		 */
		public final void setRawRate(double rawRate)			{ setUserRate(rawRate * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - CurrencyType.this.decimalPlaces)); }
		public final void setDailyVolume(long volume)		{ dvolume = volume; dirty = true; }
		public final void setUserDailyLow(double low)	{ dlowUser = low; dirty = true; }
		public final void setUserDailyHigh(double high)	{ dhighUser = high; dirty = true; }
	}

	/**
	 * Inner class for keeping record of stock splits. Note that this class
	 * is only meaningful for currency objects of type {@link #CURRTYPE_SECURITY}.
	 */
	public final class StockSplit {
		/**
		 * date and splitRatio are read directly by adjustValueForSplits and adjustRateForSplits.
		 */
		long	  	date = -1;
		double 		splitRatio = 1.0;
		private int oldShares = 1;
		private int newShares = 1;

		/**
		 * Returns the ratio by which the price of the share is affected
		 * @return ratio by which the price of the share is affected
		 */
		public final double getSplitRatio() {  return splitRatio;  }

		/**
		 * Returns the Date of the Stock Split
		 * @return Date of the Stock Split
		 */
		public final long getDate()			{ return date; }		
		/**
		 * Returns the date of the stock split as an int (YYYYMMDD)
		 */
		public final int getDateInt()			{ return Util.convertLongDateToInt(date); }

		/**
		 * Returns the old number of shares part of the split
		 * @return <tt>oldShares</tt> part of split ratio
		 */
		public final int getOldShares()		{ return oldShares; }

		/**
		 * Returns the new number of shares part of the split
		 * @return <tt>newShares</tt> part of split ratio
		 */
		public final int getNewShares()		{  return newShares;  }

		/**
		 * Sets the Date of the Stock Split
		 * @param date
		 */
		public final void setDate(long date)		{
			// Marks the currency dirty only on a real change.
			if(date != this.date)	dirty = true;
			this.date = date;
		}

		/**
		 * Sets the ratio by which the split affects the price of stock
		 * @param ratio
		 */
		public final void setSplitRatio(double ratio)		{
			// Always marks the currency dirty, even when the ratio is unchanged.
			splitRatio = ratio;
			dirty = true;
		}


		/**
		 * Sets the new ratio (as <tt>newShares</tt> / <tt>oldShares</tt>)
		 * by which the split affects the price of stock
		 * @param oldShares  Denominator of <tt>splitRatio</tt>
		 * @param newShares  Numerator of <tt>splitRatio</tt>
		 */
		public final void setSplitRatio(int oldShares, int newShares) {
			// The cast avoids integer division: 2 new for 1 old gives 2.0, and 1 new for 2 old
			// gives 0.5. A zero oldShares gives newShares times 10000.
			if(oldShares==0)
				setSplitRatio(newShares/1e-4);
			else
				setSplitRatio((double)newShares/oldShares);
			// Compared before assignment so the check sees the previous share counts.
			if (oldShares!=this.oldShares || newShares!=this.newShares)
				dirty = true;	
			this.oldShares=oldShares;
			this.newShares=newShares;
		}


		public final void setOldShares(int oldShares)	{
			if (oldShares!=this.oldShares)
				dirty = true;	
			this.oldShares=oldShares;			
		}
		public final void setNewShares(int newShares)	{
			if (newShares!=this.newShares)
				dirty = true;	
			this.newShares=newShares;			
		}

		public final String toString() {
			// The date is printed with Date's default format.
			return "Stock split: date=" + (new Date(date)) + "; ratio=" + splitRatio;
		}
	}
}

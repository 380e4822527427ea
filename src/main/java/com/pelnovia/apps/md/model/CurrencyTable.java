/*
 * Holds the currency types of a data set, one of which is the base, along with listeners that are
 * told when a currency is added or removed. Each currency's rate is read against the base, so the
 * static helpers derive a rate between two currencies as the ratio of their rates, optionally for
 * a given day. They also rescale by decimal places, and convert long amounts with rounding. A
 * table-level dirty flag is combined with each currency's own flag. createDefaultTable builds a
 * table from a bundled comma-separated resource, where the first usable line becomes the base
 * unless a base ID is given.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CurrencyTable {

  /**
   * Classpath resource read by createDefaultTable; lines starting with '#' are skipped and the
   * rest are comma-separated fields.
   */
  private static String defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates";

  /**
   * CurrencyType elements in insertion order until sortEntries reorders them; the lookups scan
   * from the end, so the latest match wins.
   */
  private Vector currencies;
  
  /**
   * Raised by membership and base changes; isDirty also consults each currency, and
   * resetDirtyFlags clears both levels.
   */
  private boolean dirty = false;
  
  private CurrencyType baseType;

  private Vector listeners;

  private RootAccount rootAccount = null;

  public void addCurrencyListener(CurrencyListener cl) {
    listeners.addElement(cl);
  }

  public void removeCurrencyListener(CurrencyListener cl) {
    listeners.removeElement(cl);
  }

  public void fireCurrencyTableModified() {
    // notify all listeners; a failing listener doesn't stop the others
    for(Enumeration en=listeners.elements(); en.hasMoreElements(); ) {
      try {
        CurrencyListener cl = (CurrencyListener)en.nextElement();
        cl.currencyTableModified(this);
      }
      catch(Exception ignored) {
        System.err.println("Exception during exception dispatching: "+ignored);
        ignored.printStackTrace(System.err);
      }
    }
  }

  public CurrencyType getBaseType() {
    return baseType;
  }

  /**
   * c must not be null. Every other currency is rebased before c is added or assigned, then c
   * itself (its rate history becomes 1). The base's user rate is then forced to 1.0.
   */
  public synchronized void setBaseType(CurrencyType c) {

    CurrencyType type;
    for(Enumeration e=currencies.elements(); e.hasMoreElements(); ) {
      type = (CurrencyType)e.nextElement();
      // Matching is by ID, so any entry with c's ID, including c itself, is skipped here and
      // handled by the call below.
      if(type.getID()!=c.getID()) {
        type.convertToNewBase(c);
      }
    }
    // the new base last, as the others read its rates: its rate and rate history become 1
    c.convertToNewBase(c);

    // contains uses equals; addCurrencyType gives a negative ID a fresh one and notifies
    // listeners.
    if(!currencies.contains(c)) {
      // it's not in our currency table yet!  let's add it
      addCurrencyType(c);
    }

    baseType = c;
    baseType.setUserRate(1.0);
    
    dirty = true;
  }






  /**
   * The returned array is a sorted copy; the stored order is left as it is.
   */
  public CurrencyType[] getAllCurrencies() {
    CurrencyType[] t = new CurrencyType[currencies.size()];
    for(int i=0; i<t.length; i++) t[i]=(CurrencyType)currencies.elementAt(i);
    sortCurrencyList(t);
    return(t);
  }



  public int getNextID() {
    // Starting at 1 means an empty table yields 2; with IDs 3 and 7 present the result is 8.
    int max = 1;
    CurrencyType curr;
    for(int ii=currencies.size()-1; ii>=0; ii--) {
      curr = (CurrencyType)currencies.elementAt(ii);
      if(curr.getID()>max) {
        max = curr.getID();
      }
    }
    return(max+1);
  }


  
  public synchronized CurrencyType getCurrencyByID(int id) {
    for(int ii=currencies.size()-1; ii>=0; ii--) {
      CurrencyType type = (CurrencyType)currencies.elementAt(ii);
      if(type.getID()==id) {
        return(type);
      }
    }
    return(null);
  }
  
  
  
  /**
   * An exact pass over all entries runs before the case-insensitive pass, so an exact match is
   * preferred. With "usd" and "USD" both present, asking for "usd" returns "usd". id must not be
   * null, as it is upper-cased.
   */
  public synchronized CurrencyType getCurrencyByIDString(String id) {
    for(int ii=currencies.size()-1; ii>=0; ii--) {
      CurrencyType type = (CurrencyType)currencies.elementAt(ii);
      if(type.getIDString().equals(id)) {
        return(type);
      }
    }

    String compid = id.toUpperCase();

    for(int ii=currencies.size()-1; ii>=0; ii--) {
      CurrencyType type = (CurrencyType)currencies.elementAt(ii);
      if(type.getIDString().toUpperCase().equals(compid)) {
        return(type);
      }
    }

    return(null);
  }

  /**
   * Finds a currency (usually a security) by its ticker symbol; the case of letters is ignored.
   * Returns null when there is none.
   */
  public synchronized CurrencyType getCurrencyByTickerSymbol(String ticker) {
    if(ticker == null) return null;
    for(int ii=currencies.size()-1; ii>=0; ii--) {
      CurrencyType type = (CurrencyType)currencies.elementAt(ii);
      if(type.getTickerSymbol() != null && type.getTickerSymbol().equalsIgnoreCase(ticker)) {
        return(type);
      }
    }
    return(null);
  }

  /**
   * Puts the stored currencies in the order of sortCurrencyList (ascending by ID string).
   */
  public synchronized void sortEntries() {
    CurrencyType[] t = new CurrencyType[currencies.size()];
    // Sorting a copy and refilling the vector keeps the same Vector object that getAllValues
    // enumerations refer to.
    currencies.copyInto(t);
    sortCurrencyList(t);
    currencies.removeAllElements();
    for(int i=0; i<t.length; i++) currencies.addElement(t[i]);
  }

  public synchronized void addCurrencyType(CurrencyType c) {
    // A negative ID marks an unassigned one; it is replaced before the duplicate check below.
    if(c.getID()<0) {
      c.setID(getNextID());
    }

    // A currency already present leaves the dirty flag and listeners untouched.
    if(currencies.contains(c)) {
      return;
    }
    currencies.addElement(c);
    
    dirty = true;
    
    fireCurrencyTableModified();
  }



  public void removeCurrencyType(CurrencyType t) {
    // Listeners are notified and the table is marked dirty even when t was not present.
    currencies.removeElement(t);
    
    dirty = true;
    
    fireCurrencyTableModified();
  }



  public boolean contains(CurrencyType c) {
    return(currencies.contains(c));
  }

  public void setRootAccount(RootAccount root) {
    rootAccount = root;
  }











  public long getCurrencyCount() {
    return(currencies.size());
  }






  /**
   * A null or blank request becomes "STK". Numeric suffixes are tried from 1, so with "ABC" and
   * "ABC1" taken the result is "ABC2". The case-insensitive lookup makes "abc" collide with "ABC"
   * too.
   */
  public synchronized String getUniqueCurrId(String newID) {
    if(newID!=null) {
      newID = newID.trim();
    } else {
      newID = "";
    }
    if(newID.length()<=0) {
      newID = "STK";
    }
    String id = newID;
    int i = 1;
    while(getCurrencyByIDString(id)!=null) {
      id = newID + (i++);
    }
    return(id);
  }










  public synchronized void resetDirtyFlags() {
    dirty = false;
    for(Enumeration e=currencies.elements(); e.hasMoreElements(); ) {
      ((CurrencyType)e.nextElement()).resetDirtyFlags();
    }
  }




  /**
   * Dates given to the methods below may be time stamps or int dates (YYYYMMDD, as the reports
   * pass them); the rate lookups take time stamps.
   */
  private static long toMillis(long date) {
    // Round-trips the date through Util's int date form, so the rate lookups receive a time stamp
    // in one normalized form.
    return Util.convertIntDateToLong(Util.convertLongDateToInt(date)).getTime();
  }

  public final static double getRawRate(CurrencyType c1, CurrencyType c2, long date) {
    // Same object means rate 1.0 with no rate lookup.
    if(c1==c2) return(1.0);

    date = toMillis(date);
    // The result is c2's rate over c1's; with rates 2.0 for c1 and 0.5 for c2 it is 0.25.
    double rate = c2.getRawRateByDate(date)/c1.getRawRateByDate(date);
    return(rate);
  }

  public final static double getUserRate(CurrencyType c1, CurrencyType c2, long date) {
    if(c1==c2) return(1.0);

    date = toMillis(date);
    double rate = c2.getUserRateByDate(date)/c1.getUserRateByDate(date);
    return(rate);
  }



  /**
   * Same ratio as the dated overload, using the current raw rates.
   */
  public final static double getRawRate(CurrencyType c1, CurrencyType c2) {
    if(c1==c2) return(1.0);

    double rate = c2.getRawRate()/c1.getRawRate();
    return(rate);
  }



  /**
   * Gets the value that would convert a price in curr1 to an equivalent price in curr2
   */
  public final double getRelativePrice(CurrencyType curr1, CurrencyType curr2, long day) {
    day = toMillis(day);
    double rate1 = curr1.getUserRateByDate(day);
    // A zero rate returns the fixed value 10000.0 instead of dividing by zero.
    if(rate1==0)
      return(10000.00); // whoa there

    double relPrice;
    // The base currency is taken as rate 1 rather than read from its history; the test is by
    // reference.
    if(curr2==baseType) {
      relPrice = 1/rate1;
    } else {
      relPrice = curr2.getUserRateByDate(day)/rate1;
    }
    return(relPrice);
  }


  public final static double convertToBasePrice(double price, CurrencyType curr1, long day) {
    // Multiplies by curr1's user rate for that day; no decimal-place scaling is applied.
    return(price*curr1.getUserRateByDate(toMillis(day)));
  }


  public final static double getRawRate(CurrencyType type1, CurrencyType type2, double userRate) {
    // With 2 decimal places for type1 and 0 for type2, the scale is 2 and the rate is multiplied
    // by 100; the user-rate overload below uses the same factor.
    double scale = type1.getDecimalPlaces()-type2.getDecimalPlaces();
    return(userRate * Math.pow(10, scale));
  }

  public final static double getUserRate(CurrencyType type1, CurrencyType type2, double rawRate) {
    double scale = type1.getDecimalPlaces()-type2.getDecimalPlaces();
    return(rawRate * Math.pow(10, scale));
  }


  public final static double getUserRate(CurrencyType type1, CurrencyType type2) {
    double rawRate = getRawRate(type1, type2);
    // Built from the current raw rate of each currency, then scaled by decimal places.
    return(getUserRate(type1, type2, rawRate));
  }


  public final static long convertValue(long value, CurrencyType type1, CurrencyType type2) {
    if(type1==type2) {
      return(value);
    }
    // Rounded to the nearest long; with value 1000 and a rate of 0.25 the result is 250.
    return(Math.round(((double)value) * getRawRate(type1, type2)));
  }
  
  public final static long convertValue(long value, CurrencyType type1, CurrencyType type2, double rawRate) {
    int decimalPlaces1 = type1.getDecimalPlaces();
    int decimalPlaces2 = type2.getDecimalPlaces();
    
    // The scale here is dp2 minus dp1. With dp1 2, dp2 0, rawRate 1 and value 12345, the result is
    // 12345 × 0.01 = 123.45, which rounds to 123.
    double scale = decimalPlaces2 - decimalPlaces1;
    scale = Math.pow(10, scale);
    
    value = Math.round(((double)value) * rawRate * scale);
    return(value);
  }
  
  public final static long convertValue(long value, CurrencyType type1, CurrencyType type2, long date) {
    // There is no identity short-cut here, but getRawRate returns 1.0 for the same currency, so
    // the value comes back unchanged.
    return(Math.round(((double)value) * getRawRate(type1, type2, date)));
  }








  /**
   * Dumps all currencies to the error stream.  Useful for debugging.
   */
  public void dumpCurrencies() {
    System.err.println("Currency Name\t\traw rate\t\tuser rate");
    CurrencyType curr;
    for(Enumeration e=currencies.elements(); e.hasMoreElements(); ) {
      curr=(CurrencyType)e.nextElement();
      System.err.println(curr.getName()+"\t\t"+curr.getRawRate()+"\t\t"+curr.getUserRate());
    }
    System.err.println("");
  }




  /**
   * Converts a value from c1 to c2 by way of the base currency.
   */
  public long convertValueXXX(long value, CurrencyType c1, CurrencyType c2) {

    if(c1==c2) {
      return(value);
    }

    long newValue;
    // convert the value to the base currency
    if(c1==baseType) {
      newValue = value;
    } else {
      newValue = c1.invertValue(value);
    }

    // convert the value from the base to the new currency
    if(c2!=baseType) {
      newValue = c2.convertValue(newValue);
    }
    return(newValue);
  }














  public Enumeration getAllValues() {
    // Enumerates the live vector in its stored order, not in sorted order.
    return(currencies.elements());
  }


  public synchronized boolean isDirty() {
    // Dirty if the table flag is set or any single currency reports itself dirty.
    if(dirty) return(true);
    for(Enumeration e=currencies.elements(); e.hasMoreElements(); ) {
      if(((CurrencyType)e.nextElement()).isDirty()) {
        return(true);
      }
    }
    return(false);
  }







  /**
   * Returns a new CurrencyTable which is populated with a bunch of default
   * values.
   */
  /**
   * Like createDefaultTable(baseID); with singleCurrency the table keeps only its base currency.
   */
  public static CurrencyTable createDefaultTable(String baseID, boolean singleCurrency) {
    CurrencyTable table = createDefaultTable(baseID);
    if(singleCurrency) {
      CurrencyType base = table.getBaseType();
      // getAllCurrencies returns a copy, so removing entries while looping over it does not
      // disturb the loop.
      CurrencyType[] all = table.getAllCurrencies();
      for(int i=0; i<all.length; i++) {
        if(all[i]!=base) table.removeCurrencyType(all[i]);
      }
    }
    return table;
  }

  public static CurrencyTable createDefaultTable(String baseID) {
    CurrencyTable table = new CurrencyTable();
    InputStream in = null;
    try {
      in = table.getClass().getResourceAsStream(defaultExchangeRateFileName);
      DataInputStream din = new DataInputStream(in);
      String s = null;
      CurrencyType firstCurrency = null;
      while((s=din.readLine())!=null) {
        // Checked before trimming, so only a '#' in the first column marks a comment.
        if(s.startsWith("#")) continue;
        s = s.trim();
        if(s.length()<3) continue;
        try {
          // Fields 0, 1 and 3 to 6 are read and field 2 is ignored. A line that fails to parse is
          // dropped alone by the catch below.
          String tickerID = com.pelnovia.util.StringUtils.fieldIndex(s, ',', 0);
          String name = com.pelnovia.util.StringUtils.fieldIndex(s, ',', 1);
          double userRate = Double.valueOf(com.pelnovia.util.StringUtils.fieldIndex(s, ',', 3)).doubleValue();
          int decimalPlaces = Integer.parseInt(com.pelnovia.util.StringUtils.fieldIndex(s, ',', 4));
          String symbolBefore = com.pelnovia.util.StringUtils.fieldIndex(s, ',', 5);
          String symbolAfter = com.pelnovia.util.StringUtils.fieldIndex(s, ',', 6);
          // ID -1 lets addCurrencyType assign the next free ID.
          CurrencyType c = new CurrencyType(-1,
                name,
                tickerID,
                userRate,
                decimalPlaces,
                symbolBefore,
                symbolAfter,
                "",
                Util.stripTimeFromDate(System.currentTimeMillis()), 0, table);
          // setBaseType already adds the first currency, so addCurrencyType below finds it present
          // and returns.
          if(firstCurrency==null) { table.setBaseType(c); firstCurrency = c; };
          // For the first currency this replaces the 1.0 that setBaseType set with the rate from
          // the file.
          c.setUserRate(userRate);
          table.addCurrencyType(c);
        } catch(Exception ign) {}
      }

      // WE MAY NEED TO CHANGE THE BASE TYPE...
      if(baseID!=null) {
        // The lookup tries an exact match, then ignores case; an unknown ID keeps the first line's
        // currency as base.
        CurrencyType bc = table.getCurrencyByIDString(baseID);
        if(bc!=null) table.setBaseType(bc);
      }

    } catch(Exception helee) {
      System.err.println("Error reading default currency table: "+helee);
    } finally {
      if(in!=null) {
        try { in.close(); } catch(Exception ign) {}
      }
    }
    return(table);
  }






  /**
   * Sorts in place by ID string using case-sensitive compareTo. An empty array gives a high index
   * of -1, so nothing happens.
   */
  public static final void sortCurrencyList( CurrencyType[] currencyList) {
    quicksortAscending(currencyList, 0, currencyList.length-1);
	}

	/**
	 * The third argument is the inclusive high index, not a count.
	 */
	private static final void quicksortAscending(CurrencyType[] currencyList, int compareIndex, int length) {
    if(compareIndex<length) {
      int partitionIndex = partitionAscending(currencyList, compareIndex, length);
      quicksortAscending(currencyList,  compareIndex, partitionIndex-1);
      // The partition leaves entries up to partitionIndex-1 no greater than the pivot and the rest
      // no smaller, so the two halves are sorted separately.
      quicksortAscending(currencyList,  partitionIndex, length );
    }
  }

	private static final int partitionAscending(CurrencyType[] currencyList, int compareIndex, int length) {
		int i = compareIndex;
		int j = length;
    CurrencyType tempCurrencyType;
		// The pivot is the middle element's ID string, read before any swaps, so later swaps don't
		// change it.
		String pivot = currencyList[ ( compareIndex + length ) / 2 ].getIDString();

		while( i <= j ){
			// The scans stop at entries equal to the pivot, which keeps both indexes inside the
			// range.
			while( currencyList[i].getIDString().compareTo(pivot) < 0 )
				i++;
			while( currencyList[j].getIDString().compareTo(pivot) > 0 )
				j--;
			if( i <= j ){
        tempCurrencyType = currencyList[i];
        currencyList[i] = currencyList[j];
				currencyList[j] = tempCurrencyType;
				i++;
				j--;
			}
		}

		return( i );
	}














  /**
   * Both vectors start empty; the base stays null until setBaseType is called.
   */
  public CurrencyTable() {
    currencies = new Vector();
    listeners = new Vector();
  }













}

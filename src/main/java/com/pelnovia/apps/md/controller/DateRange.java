package com.pelnovia.apps.md.controller;

import com.pelnovia.util.CustomDateFormat;

import java.util.Date;

/**
 * Object representation of a date range.
 */
public class DateRange
    {
    private boolean allDates = false;
    private int start, end, numDays;

    /**
     * Create a date range representing all dates.
     */
    public DateRange()
        {
        start = 19700101;
        end = 21000101;
        allDates = true;
        calcNumDays();
        }

    /**
     * Construct a new date range with the given endpoints. The
     * start and end dates will be converted using the rules
     * defined in <code>Util.convertDateToInt</code>
     * @param start The start date.
     * @param end The end date.
     */
    public DateRange( Date start, Date end )
        {
        this.start = Util.convertDateToInt( start );
        this.end = Util.convertDateToInt( end );
        calcNumDays();
        }

    /**
     * Construct a new date range with the given endpoints.
     * @param start The start date.
     * @param end The end date.
     */
    public DateRange( final int start,
                      final int end )
        {
        this.start = start;
        this.end = end;
        calcNumDays();
        }

    /**
     * Construct a new date range with the given endpoints.
     * This is equivalent to <code>new DateRange( new Date( start ), new Date( end ) )</code>
     * @param start The start time.
     * @param end The end time.
     */
    public DateRange( long start, long end )
        {
        this( new Date( start ), new Date( end ) );
        }


    private void calcNumDays()
        {
        numDays = Util.calculateDaysBetween( start, end ) + 1;
        }

    /** @see Util#calculateDaysBetween */
    public int getNumDays()
        {
        return numDays;
        }

    public final synchronized float getNumMonths()
        {
        int currentDate = start;
        float numMonths = 0;

        long lastPlusOne = Util.incrementDate( end, 0, 0, 1 );
        do
            {
            currentDate = Util.incrementDate( currentDate, 0, 1, 0 );
            ++numMonths;
            }
        while ( currentDate <= lastPlusOne );

        currentDate = Util.incrementDate( currentDate, 0, -1, 0 );
        --numMonths;
        
        int days = Util.calculateDaysBetween( currentDate, end ) + 1;	// partial month;
        int daysInMonth = Util.calculateDaysInMonth( currentDate );
        numMonths += days / (float)daysInMonth;
        return numMonths;
        }

    public final float getNumWeeks()
        {
        return getNumDays() / 7.0F;
        }

    public final float getNumQuarters()
        {
        return getNumMonths() / 3.0F;
        }

    /**
     * @return the number of years in this range.
     */
    public final float getNumYears()
        {
        int currentDate = start;
        float numYears = 0;

        long lastPlusOne = Util.incrementDate( end, 0, 0, 1 );
        do
            {
            currentDate = Util.incrementDate( currentDate, 1, 0, 0 );
            ++numYears;
            }
        while ( currentDate <= lastPlusOne );

        currentDate = Util.incrementDate( currentDate, -1, 0, 0 );
        --numYears;
        
        int days = Util.calculateDaysBetween( currentDate, end ) + 1;	// partial year;
        int daysInYear = Util.calculateDaysBetween( currentDate, Util.incrementDate( currentDate, 1, 0, 0 ) );
        numYears += days / (float) daysInYear;
        return numYears;
        }

    /**
     * @return true if date is between the range's start date and end date.
     * @param date - note this should be a date, <b>not</b> a timestamp.
     */
    public final boolean contains( long date )
        {
        return allDates || ( start <= date && end >= date );
        }

    public final boolean containsInt( int date )
        {
        return allDates || ( start <= date && end >= date );
        }

    public final DateRange intersect( DateRange otherRange )
        {
        return new DateRange( Math.max( otherRange.getStartDateInt(), start ),
                              Math.min( otherRange.getEndDateInt(), end ) );
        }

    /**
     * @return the end date of the range encoded in YYYYMMDD format.
     */
    public final int getEndDateInt()
        {
        return end;
        }

    /**
     * @return the start date of the range encoded in YYYYMMDD format.
     */
    public final int getStartDateInt()
        {
        return start;
        }

    /**
     * @return a String representation of the current date range.
     */
    public final String format( CustomDateFormat dateFormat )
        {
        if ( allDates )
            {
            return " ";
            }

        if ( start == end )
            {
            return dateFormat.format( start );
            }

        return dateFormat.format( start ) + " - " + dateFormat.format( end );
        }

    public String toString()
        {
        return ( allDates ? "<all dates>" : String.valueOf( start ) + " - " + end );
        }

    public boolean equals( Object obj )
        {
        if ( obj == this )
            {
            return true;
            }

        if ( ! ( obj instanceof DateRange ) )
            {
            return false;
            }

        DateRange other = (DateRange) obj;
        return ( this.start == other.start &&
                 this.end == other.end );
        }
        
        public int hashCode()
            {
            int result = 23;
            
            result = 37*result + start;
            result = 37*result + end;

            return result;
            }

    // for testing
    public static void main( String[] argv ) throws Exception
        {
        int startDate = Integer.parseInt( argv[0] );
        int endDate = Integer.parseInt( argv[1] );
        DateRange range = new DateRange( startDate, endDate );

        System.err.println( " days: " + range.getNumDays() );
        System.err.println( " weeks: " + range.getNumWeeks() );
        System.err.println( " months: " + range.getNumMonths() );
        System.err.println( " quarters: " + range.getNumQuarters() );
        System.err.println( " years: " + range.getNumYears() );
        }
    }

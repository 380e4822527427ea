/*
 * Groups transaction rows into consecutive date intervals and signals a subtotal each time a row's
 * date passes the end of the current interval. The constructor builds the interval list once, from
 * the delegate's start and end dates, with the start moved to the start of its groupBy interval;
 * init then points the index at the first interval. detectTransition records the date of the row
 * that crossed a boundary. setupNextTransition uses that date to move forward past every interval
 * ending before it, so intervals with no rows get no subtotal. The constructor flag chooses
 * whether tax dates or regular dates are used throughout.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.resources.Resources;

import java.util.Locale;

class DateSubtotalEngine extends AbstractSubtotalEngine {
    private final boolean _useTaxDate;
    private final boolean _useDateRangeTitle;
    private final Locale _locale;
    private final GraphInterval[] _intervals;
    private final TimeInterval _groupBy;
    private int _intervalIndex=-1;

    DateSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency,
                       char dec, Resources resources,
                       TimeInterval groupBy, boolean useTaxDate,
                       CustomDateFormat dateFormat, Locale locale) {
        super(delegate, rpt, currency, dec, resources);
        _useTaxDate = useTaxDate;
        _groupBy = groupBy;
        // Only month, quarter, year and their fiscal forms ask the delegate for a date-range
        // title; day and week groupings don't.
        _useDateRangeTitle = (groupBy== TimeInterval.MONTH || groupBy==TimeInterval.QUARTER
                || groupBy==TimeInterval.YEAR || groupBy == TimeInterval.FISCAL_QUARTER || groupBy == TimeInterval.FISCAL_YEAR);
        _locale = locale;

        int startDate = delegate.getStartDate(_report, useTaxDate);
        int endDate = delegate.getEndDate(_report, useTaxDate);

        // A zero start or end date leaves no intervals, and init then returns false.
        if ((startDate==0) || (endDate==0)) {
            _intervals = null;
        } else {
            TimeIntervalUtil timeUtil = new TimeIntervalUtil();
            startDate = timeUtil.getIntervalStart(startDate, groupBy);

            _intervals = TimeIntervalUtil.getDateIntervalList(dateFormat, new DateRange(startDate, endDate), groupBy);
        }
    }

    @Override
    boolean init() {
        if ((_intervals==null) || (_intervals.length==0)) return false;

        _intervalIndex = 0;
        return true;
    }

    private int nextIntervalDate = 0;


    @Override
    boolean detectTransition(TxnReportRow rowItem) {
        boolean outsideInterval;
        int date = _useTaxDate ? rowItem.getTxn().getTaxDateInt() : rowItem.getTxn().getDateInt();

        // Only the interval's end date is checked, so a row dated after the end closes the current
        // interval.
        outsideInterval = !(date <= _intervals[_intervalIndex].getEndDateInt());
        if (outsideInterval) {
            nextIntervalDate = date;
        }
        return outsideInterval;
    }

    @Override
    String getSubtotalDescription(String suffix) {
        // Returns null once the index has moved past the last interval.
        if ((_intervals==null) || (_intervalIndex==_intervals.length)) return null;
        return delegate.getDateSubtotalDescription(_intervals[_intervalIndex], _locale, _useDateRangeTitle, suffix);
    }

    @Override
    protected int getSubtotalEndDate() {
        if((_intervals != null) && (_intervalIndex >= 0) && (_intervalIndex < _intervals.length)) {
            return new TimeIntervalUtil().getIntervalEnd(_intervals[_intervalIndex].getEndDateInt(), _groupBy);
        }

        return 0;
    }

    @Override
    boolean setupNextTransition() {
        // Skips every interval that ends before the crossing row's date. For example, with monthly
        // intervals, a row dated in March that follows January rows moves the index past February
        // as well. The method returns false when no interval remains.
        while ((_intervalIndex < _intervals.length) && (nextIntervalDate > _intervals[_intervalIndex].getEndDateInt())) {
            _intervalIndex++;
        }
        return _intervalIndex<_intervals.length;
    }

    @Override
    void setupNextReportRow(TxnReportRow prevRowItem) {
        // do nothing
    }
}

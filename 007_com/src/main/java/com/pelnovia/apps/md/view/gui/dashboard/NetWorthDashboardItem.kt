/*
 * Shows a dashboard strip with a clickable "Net Worth" label, a small filled area chart of net
 * worth over a chosen date range, and the latest total. Account and currency listeners, registered
 * only while the item is active, call recalcNeeded, which queues networthCalculation on a
 * one-thread background dispatcher. That calculation builds a list of interval as-of dates, asks
 * NetWorthCalculator for a total at each, and hands the totals and formatted amount to the Swing
 * event thread through NetWorthState, which stores them and repaints so NetWorthMeterComponent can
 * draw them. The options chosen in the label's popup menu are loaded from the book's local storage
 * at construction and saved again after every change.
 */
package com.pelnovia.apps.md.view.gui.dashboard

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.pelnovia.model.DateRangeUnit
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppTimer
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.CountingTaskDispatcher
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import java.awt.BasicStroke
import java.awt.Component
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Arrays
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Acts as its own dashboard component and as the listener for account and currency changes, so it
 * needs no separate adapter objects.
 */
@Suppress("SpellCheckingInspection")
class NetWorthDashboardItem(
    private val mdGUI: PelnoviaGUI,
    private val book: AccountBook
) : JPanel(), DashboardItem, AccountListener, CurrencyListener {

    /**
     * Shares the calculator's log, so this item's timing lines and debug dump appear next to the
     * calculator's own output.
     */
    private val LOG = NetWorthCalculator.LOG

    /**
     * Prefix under which the date range, balance type and ignore-flags settings are stored
     * together as one subset record.
     */
    private val PARAM_KEY = "gui.networthdashboarditem.options."
    private val PARAM_DATERANGE = "daterange"
    private val PARAM_BALANCETYPE = "balancetype"
    /**
     * Unlike the three keys below, this one is stored directly in local storage, not inside the
     * PARAM_KEY subset.
     */
    private val PARAM_SHOW_DECIMALS = "nw_dash.show_decs"
    private val PARAM_IGNOREACCTNWFLAGS = "ignoreacctnwflags"
    /**
     * Only PARAM_BALANCE_VAL maps to NORMAL (future transactions included); any other stored text,
     * this one included, maps to CURRENT.
     */
    private val PARAM_CURRENT_VAL = "current"
    private val PARAM_BALANCE_VAL = "balance"

    /**
     * Tracks whether listeners are registered, so setActive adds or removes them only when the
     * state actually changes.
     */
    private var isActive = false
    private var lineColor = mdGUI.getColors().secondaryTextFG
    private var graphColor = mdGUI.getColors().headerFG
    private val netWorthLabel = JLabel(" ")
    private val amtLabel = JLabel(" ")
    private var targetCurrency: CurrencyType? = null
    /**
     * Null until the first calculation finishes; it is written only on the event thread by
     * NetWorthState and read by the meter when painting.
     */
    private var values: LongArray? = null
    private var selectedDateRangeOption: DateRangeOption? = null
    private var selectedBalanceType: Account.BalanceType? = null
    private var selectedIgnoreAcctNetworthFlags = false
    /**
     * Read once at construction from the top-level storage key and written back by
     * saveNetworthSettings.
     */
    private var showDecimals = book.getLocalStorage()?.getBoolean(PARAM_SHOW_DECIMALS) ?: false
    private var networthSettings: SyncRecord? = null
    /**
     * Both this and shortDateFormat are refreshed on every setActive call; while shortDateFormat
     * is still null, networthCalculation returns before doing any work.
     */
    private var dec = '.'
    private var shortDateFormat: CustomDateFormat? = null
    /**
     * Refreshed at the start of each calculation; getTransformedDateRange checks derived ranges
     * against it.
     */
    private var today = DateUtil.getStrippedDateInt()
    private val possibleOptions: List<DateRangeOption>
    /**
     * limitedParallelism(1) makes calculations run one at a time, in order, on an IO thread; the
     * counting wrapper supplies pendingTaskCount for recalcNeeded.
     */
    private val calculationQueue = CountingTaskDispatcher(Dispatchers.IO.limitedParallelism(1))
    /**
     * With a SupervisorJob, a calculation that throws does not cancel this scope, so later
     * launches still run.
     */
    private val calculationScope = CoroutineScope(calculationQueue + SupervisorJob())
    /**
     * Used only to give each calculation's timer a distinct name.
     */
    private var calculationCount = 0

    init {
        this.layout = GridBagLayout()
        this.isOpaque = false
        // Must run before preferencesUpdated below, because updatePopupLabelText dereferences the
        // selectedDateRangeOption that this loads.
        loadNetworthSettings(book)
        // The order here is the order of the date range items in the popup menu.
        this.possibleOptions = listOf<DateRangeOption>(
            DateRangeOption.DR_LAST_30_DAYS,
            DateRangeOption.DR_LAST_60_DAYS,
            DateRangeOption.DR_LAST_90_DAYS,
            DateRangeOption.DR_LAST_120_DAYS,
            DateRangeOption.DR_LAST_180_DAYS,
            DateRangeOption.DR_LAST_365_DAYS,
            DateRangeOption.DR_LAST_TWO_YEARS,
            DateRangeOption.DR_LAST_THREE_YEARS,
            DateRangeOption.DR_LAST_FIVE_YEARS,
            DateRangeOption.DR_LAST_TEN_YEARS,
            DateRangeOption.DR_ALL_DATES
        )
        val meterComp = NetWorthMeterComponent()
        border = BorderFactory.createEmptyBorder(8, 0, 8, 0)
        PelnoviaLAF.addHoverBorder(netWorthLabel)

        // Grid columns 1 to 3 hold the label, the chart and the amount; only the chart has weight,
        // so it takes all extra width.
        add(netWorthLabel, GridC.getc(1, 0).center().fillboth().rightInset(8))

        add(meterComp, GridC.getc(2, 0).wxy(1f, 1f).fillboth())
        add(amtLabel, GridC.getc(3, 0).center().leftInset(8))
        preferencesUpdated()

        // Any press on the label opens the options menu; a click that is itself a popup trigger is
        // consumed so it is not handled a second time.
        netWorthLabel.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                e.consume()
                showOptionsPopup(mdGUI, e)
            }

            override fun mouseClicked(e: MouseEvent) {
                if (AwtUtil.isPopupTrigger(e)) {
                    e.consume()
                }
            }
        })
    }

    /**
     * Builds a new menu on every press, so each check mark reflects the current fields. Choosing a
     * date range saves it, relabels the button and schedules a recalculation; each of the three
     * toggles saves and recalculates while the menu stays open.
     */
    private fun showOptionsPopup(mdGUI: PelnoviaGUI?, evt: MouseEvent?) {
        if (mdGUI == null || evt == null) return
        val source = evt.getSource() as Component
        val popupMenu = JPopupMenu()
        for (drOption in possibleOptions) {
            val action = MDAction.make(mdGUI.getStr(drOption.resourceKey))
            action.setCallback {
                selectedDateRangeOption = drOption
                saveNetworthSettings(this.book)
                updatePopupLabelText()
                recalcNeeded()
            }
            val jcb = JCheckBoxMenuItem(action as Action)
            // Only the currently selected range is shown checked, so the range items behave like a
            // radio group.
            jcb.setSelected(drOption == selectedDateRangeOption)
            popupMenu.add(jcb)
        }

        popupMenu.addSeparator()
        popupMenu.add(
            JCheckBoxMenuItem(
                MDAction.make(mdGUI.getStrings().include_future_txns)
                    .selected(selectedBalanceType != Account.BalanceType.CURRENT)
                    .callback {
                        // CURRENT toggles to NORMAL; NORMAL, or a null type, toggles to CURRENT.
                        // The box is shown checked whenever the type is not CURRENT.
                        val toggleToState = selectedBalanceType
                        selectedBalanceType =
                            (if (toggleToState == Account.BalanceType.CURRENT) Account.BalanceType.NORMAL else Account.BalanceType.CURRENT)
                        saveNetworthSettings(this.book)
                        recalcNeeded()
                    } as Action).apply { putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true) }
        )
        popupMenu.add(
            JCheckBoxMenuItem(
                MDAction.make(mdGUI.getStrings().ignore_acct_spec_nw_incl_setting)
                    .selected(selectedIgnoreAcctNetworthFlags)
                    .callback {
                        selectedIgnoreAcctNetworthFlags = !selectedIgnoreAcctNetworthFlags
                        saveNetworthSettings(this.book)
                        recalcNeeded()
                    } as javax.swing.Action
            ).apply { putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true) }
        )
        popupMenu.add(
            JCheckBoxMenuItem(
                MDAction.make(mdGUI.getStrings().show_decimals)
                    .selected(showDecimals)
                    .callback {
                        // A full recalculation is needed even though only formatting changes,
                        // because the amount string is built inside networthCalculation.
                        showDecimals = !showDecimals
                        saveNetworthSettings(this.book)
                        recalcNeeded()
                    } as Action).apply { putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true) }
        )
        // Opens the menu just below the label's bottom edge.
        popupMenu.show(source, 0, source.getHeight())
    }

    /**
     * When this item is added to / removed from the main window this will get
     * called to enable or disable this item. When enabled, the item should register
     * any listeners needed to update its data in real-time. When disabled those
     * listeners should be removed.
     */
    override fun setActive(isActive: Boolean) {
        // Decimal character and date format are re-read even when the active state is unchanged,
        // so calling this again picks up changed preferences.
        dec = mdGUI.getPreferences().decimalChar
        shortDateFormat = mdGUI.getPreferences().getShortDateFormatter()
        // Becoming active registers both listeners and triggers a first calculation; becoming
        // inactive only unregisters, and the last drawn values remain.
        if (isActive != this.isActive) {
            if (isActive) {
                book.addAccountListener(this)
                book.getCurrencies().addCurrencyListener(this)
                recalcNeeded()
            } else {
                book.removeAccountListener(this)
                book.getCurrencies().removeCurrencyListener(this)
            }
            this.isActive = isActive
        }
    }

    override fun updateUI() {
        super.updateUI()
        // the label is still null when the superclass constructor calls this
        if (netWorthLabel != null) {
            // Reapplies colors and the label icon after a look-and-feel change.
            preferencesUpdated()
        }
    }

    /**
     * The new line and graph colors take effect at the chart's next paint; the label text and icon
     * are rebuilt right away.
     */
    fun preferencesUpdated() {
        lineColor = mdGUI.getColors().secondaryTextFG
        graphColor = mdGUI.getColors().headerFG
        netWorthLabel.setForeground(mdGUI.getColors().headerFG)
        amtLabel.setForeground(mdGUI.getColors().headerFG)
        netWorthLabel.setIcon(
            mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", mdGUI.getColors().headerFG)
        )
        updatePopupLabelText()
    }

    private fun updatePopupLabelText() {
        // Produces two HTML lines, the net worth caption and the selected range name, each passed
        // through htmlify so spaces do not wrap and angle brackets are not read as tags.
        netWorthLabel.setText(
            ("<html>" + htmlify(mdGUI.strings().net_worth.labelify) + "<br>" + htmlify(mdGUI.getStr(selectedDateRangeOption!!.resourceKey)) + "</html>")
        )
        netWorthLabel.repaint()
    }

    /**
     * Balance changes, account edits and currency table changes recalculate; adding or deleting an
     * account triggers nothing here.
     */
    override fun accountBalanceChanged(account: Account?) {
        recalcNeeded()
    }

    override fun accountModified(account: Account?) {
        recalcNeeded()
    }

    override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {}

    override fun accountAdded(parentAccount: Account?, newAccount: Account?) {}

    override fun currencyTableModified(table: CurrencyTable?) {
        recalcNeeded()
    }

    /** schedule a recalculation of the net worth graph and total.  */
    private fun recalcNeeded() {
        // When the dispatcher already counts more than one pending task, a queued run has not
        // started yet and will read the latest state when it does, so no further launch is added.
        if (calculationQueue.pendingTaskCount > 1) {
            // enough calculations are already queued
            return
        }
        calculationScope.launch {
            networthCalculation()
        }
    }

    /**
     * Runs on the calculation thread. It derives the date range and interval unit from the
     * options, builds the as-of dates, asks the calculator for totals, checks them, optionally
     * logs a detailed dump, then posts the results to the event thread.
     */
    private fun networthCalculation() {
        if (SwingUtilities.isEventDispatchThread()) {
            AppDebug.ALL.log("NetWorthDashboardItem:networthCalculation::run() - warning: shouldn't run calculations on UI thread")
        }
        // short delay before each calculation
        Thread.sleep(500)

        // generate the data
        val timer = AppTimer("NWGraph:" + calculationCount++, LOG)
        timer.log("Starting calculation")
        today = DateUtil.getStrippedDateInt()
        this.targetCurrency = book.getCurrencies().getBaseType()

        // Returns without updating the display until setActive has supplied a date format and a
        // base currency and a range option has been loaded.
        val shortDateFormat = this.shortDateFormat ?: return
        val targetCurrency = this.targetCurrency ?: return
        val selectedDateRangeOption = this.selectedDateRangeOption ?: return

        val nwCalculator = NetWorthCalculator(book, targetCurrency)
        // we always get 'current' balances, then we slice up the time further down
        nwCalculator.setBalanceType(Account.BalanceType.CURRENT)
        nwCalculator.setIgnoreAccountSpecificNetWorthFlags(selectedIgnoreAcctNetworthFlags)
        val nwFilter = nwCalculator.getAccountFilter()
        var intervalUnit: DateRangeUnit

        // first lets get a set of data points and times
        // if all dates are requested, the first date must be detected from the data

        var derivedDateRange = getTransformedDateRange(selectedDateRangeOption)
        var firstDate = derivedDateRange.startDateInt
        var lastDate = today

        // specialty case for rough calculation of min / max
        val isAllDates = selectedDateRangeOption == DateRangeOption.DR_ALL_DATES
        val isFutureBalance = selectedBalanceType == Account.BalanceType.NORMAL
        // The record dates are scanned only when the range start must come from the data (all
        // dates) or the end may lie past today (future balances).
        if (isAllDates || isFutureBalance) { // we want to include future transactions or is all data
            val maxAsOfDate = if (isFutureBalance) DateRange().endDateInt else today
            val minMaxDatesDetected = nwCalculator.preCalculateMinMaxRecordDates(maxAsOfDate)
            // With no records, an all-dates range collapses to a single point at today.
            if (minMaxDatesDetected == null) { // no documents to include
                if (isAllDates) {
                    firstDate = today
                }
            } else {
                // The min and max calls keep today inside the range: the start is never after
                // today and a future end is never before today.
                if (isAllDates) firstDate = Math.min(today, minMaxDatesDetected.startDateInt)
                if (isFutureBalance) lastDate = Math.max(today, minMaxDatesDetected.endDateInt)
            }
        }

        // end goal is we convert our firstDate and today values into interval friendly values
        derivedDateRange = DateRange(firstDate, lastDate)

        // Fixed ranges up to 365 days use daily points, two to ten years use months, and all dates
        // uses years only when the span exceeds 10.5 years. For example, a 12-year history gives
        // yearly points and an 8-year history monthly points. The end is moved forward one day so
        // the final day counts in the span.
        intervalUnit = when (selectedDateRangeOption) {
            DateRangeOption.DR_LAST_30_DAYS, DateRangeOption.DR_LAST_60_DAYS, DateRangeOption.DR_LAST_90_DAYS, DateRangeOption.DR_LAST_120_DAYS, DateRangeOption.DR_LAST_180_DAYS, DateRangeOption.DR_LAST_365_DAYS -> DateRangeUnit.day
            DateRangeOption.DR_ALL_DATES -> if (DateUtil.yearsInPeriod(
                    derivedDateRange.startDateInt,
                    DateUtil.incrementDate(derivedDateRange.endDateInt, 0, 0, 1)
                ) > 10.5
            ) DateRangeUnit.year else DateRangeUnit.month
            else -> DateRangeUnit.month
        }

        val timeUtil = TimeIntervalUtil()

        // transform the selected interval from DateRangeUnit to TimeInterval
        val transformedInterval = transformIntervalUnits(intervalUnit)
        // get the interval period date constants
        val firstInterval = timeUtil.getIntervalStart(derivedDateRange.startDateInt, transformedInterval)
        val intervalEnd = timeUtil.getIntervalEnd(derivedDateRange.endDateInt, transformedInterval)
        var numIntervals = timeUtil.getNumIntervals(firstInterval, intervalEnd, transformedInterval)

        // keep only the interval points up to the start of the interval that follows the range end
        val endingBalanceIntervalStart = timeUtil.getIntervalStart(
            DateUtil.incrementDate(intervalEnd, 0, 0, 1),
            transformedInterval
        )

        // generate the normal set of interval dates
        val tmpIntervals = ArrayList<Int>()
        Arrays.stream(timeUtil.getIntervalPoints(numIntervals, firstInterval, transformedInterval))
            .forEach({ item ->
                if (item <= endingBalanceIntervalStart) {
                    tmpIntervals.add(item)
                }
            })
        val intervals = tmpIntervals.toIntArray()
        // From here numIntervals is the filtered count, used for the consistency check and to pick
        // the last total.
        numIntervals = intervals.size


        // calculate the net worth balances for each interval date
        nwCalculator.setAsOfDates(intervals)
        // The cutoff is the range end, so with future balances transactions up to lastDate are
        // counted.
        nwCalculator.setCutOffDate(derivedDateRange.endDateInt)
        nwCalculator.calculateTotal()
        // convert those balances into a simple list of currency value longs
        val netWorthBalances = nwCalculator.getNetWorthBalances()!!
        val balances = netWorthBalances.getTotalBalances(targetCurrency)
        // Every as-of date must have a total; a missing one throws, naming its index and date, and
        // ends this run before any display update.
        val intervalTotals = balances.mapIndexed{index, bal ->
            if (bal != null) {
                bal.amount
            } else {
                throw IllegalStateException("Missing balance at index $index (as-of date: ${nwCalculator.asOfDates?.getOrNull(index)})")
            }
        }.toLongArray()

        // This check guarantees at least one point, so the index numIntervals - 1 below is valid.
        if (!(balances.size == numIntervals && numIntervals > 0)) throw IllegalArgumentException("logic error - there must always be at least 1 interval and the number of interval dates and balances must match!")
        // grab the latest total
        val netWorthByInterval = intervalTotals[numIntervals - 1]
        val amountString = targetCurrency.formatFancy(netWorthByInterval, this.dec, this.showDecimals)

        timer.log("finished calculating")
        // The dump is built only when the log is enabled. It compares the requested range with the
        // actual span of the interval points, in days, months and years, and lists every point
        // with its total.
        if (LOG.isEnabled) {
            val firstIntervalDate = intervals.first()
            val lastIntervalDate = intervals.last()

            val sb = StringBuilder()
            sb.append("------------------------------------------------\n")
            sb.append("Menubar Dashboard - Networth Widget (debugging):\n")

            val requestedDays =
                DateUtil.calculateDaysBetween(derivedDateRange.startDateInt, derivedDateRange.endDateInt) + 1
            val requestedMonths =
                DateUtil.monthsInPeriod(
                    derivedDateRange.startDateInt,
                    DateUtil.incrementDate(
                        derivedDateRange.endDateInt, 0,
                        0, 1
                    )
                )
            val requestedYears = DateUtil.yearsInPeriod(
                derivedDateRange.startDateInt,
                DateUtil.incrementDate(
                    derivedDateRange.endDateInt, 0,
                    0, 1
                )
            )
            val intervalDays =
                DateUtil.calculateDaysBetween(firstIntervalDate, lastIntervalDate) + 1
            val intervalMonths = DateUtil.monthsInPeriod(
                firstIntervalDate,
                DateUtil.incrementDate(lastIntervalDate, 0, 0, 1)
            )
            val intervalYears = DateUtil.yearsInPeriod(
                firstIntervalDate,
                DateUtil.incrementDate(lastIntervalDate, 0, 0, 1)
            )

            sb.append(
                "Option: " + selectedDateRangeOption + " (date range: " + shortDateFormat.format(derivedDateRange.startDateInt)
                        + " - " + shortDateFormat.format(derivedDateRange.endDateInt) + " days: " + requestedDays
                        + ", avg months: " + requestedMonths + ", avg years: " + requestedYears + "\n"
            )
            sb.append(
                "Parameters: Balance Type: '" + (if (isFutureBalance) PARAM_BALANCE_VAL else PARAM_CURRENT_VAL) + "'"
                        + (if (isFutureBalance) " (may include future transactions)" else "")
                        + " ignore account specific Net Worth flags: " + selectedIgnoreAcctNetworthFlags + "\n"
            )
            sb.append(
                "Interval data: interval range: " + shortDateFormat.format(firstIntervalDate) + " - " + shortDateFormat.format(
                    lastIntervalDate
                ) +
                        " days: " + intervalDays + ", avg months: " + intervalMonths + ", avg years: " + intervalYears +
                        ") - Using interval: '" + intervalUnit + "'\n"
            )
            sb.append("Interval based NetWorth: " + targetCurrency.format(netWorthByInterval, this.dec) + "\n")

            sb.append(" ---- calculated interval data:\n")
            for (i in intervals.indices) {
                val asOfDate = intervals[i]
                val asOfNetWorth = balances[i]!!
                sb.append(
                    (" interval: " + shortDateFormat.format(asOfDate)
                            + " amount: " + asOfNetWorth.currency.format(asOfNetWorth.amount, this.dec) + "\n")
                )
            }
            // Listed only when per-account flags are honoured: an account the calculator's filter
            // rejects although it is otherwise net-worth eligible is excluded by its own flag.
            if (!selectedIgnoreAcctNetworthFlags) {
                // go through and print out all of the accounts excluded from the non-specific account net worth calculation
                var countExcluded = 0
                sb.append("   --- accounts with specific Net Worth exclusion flag set:\n")
                for (acct in AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) {
                    // check if this account is explicitly excluded (and otherwise marked as eligible/included)
                    if (acct.isAccountNetWorthEligible && !nwFilter.matches(acct)) {
                        countExcluded++
                        sb.append("      type: " + acct.accountType + " name: '" + acct.fullAccountName + "'\n")
                    }
                }
                if (countExcluded < 1) {
                    sb.append("      <none>\n")
                }
            }
            sb.append("------------------------------------------------\n")
            LOG.log(sb.toString())
        }

        // Display fields are written only on the event thread, so the results are handed over
        // through invokeLater.
        SwingUtilities.invokeLater(NetWorthState(amountString, intervalTotals))
    }

    /**
     * Carries one calculation's formatted total and per-point totals to the event thread; run()
     * applies them and repaints the panel and its chart.
     */
    inner class NetWorthState(var totalLabel: String, values: LongArray) : Runnable {
        var netWorthValues: LongArray = values

        override fun run() {
            amtLabel.text = totalLabel
            this@NetWorthDashboardItem.values = netWorthValues
            this@NetWorthDashboardItem.repaint()
        }
    }

    /**
     * Converts a DateRangeUnit to the matching TimeInterval.
     */
    private fun transformIntervalUnits(fromIntervalUnit: DateRangeUnit): TimeInterval {

        return when (fromIntervalUnit) {
            DateRangeUnit.day -> TimeInterval.DAY
            DateRangeUnit.week -> TimeInterval.WEEK
            DateRangeUnit.month -> TimeInterval.MONTH
            DateRangeUnit.quarter -> TimeInterval.QUARTER
            DateRangeUnit.year -> TimeInterval.YEAR
        }
    }

    /**
     * Fixed-day and all-dates options supply their own range; the two-, three-, five- and ten-year
     * options reuse the 365-day option with the option's numUnits passed in
     * DateRangePeriodParameters.
     */
    private fun getTransformedDateRange(selectedOption: DateRangeOption): DateRange {
        val derivedDateRange: DateRange
        derivedDateRange = when (selectedOption) {
            DateRangeOption.DR_LAST_TWO_YEARS, DateRangeOption.DR_LAST_THREE_YEARS, DateRangeOption.DR_LAST_FIVE_YEARS, DateRangeOption.DR_LAST_TEN_YEARS -> {
                // get the date range from the option, passing in the custom number of years to span back

                DateRangeOption.DR_LAST_365_DAYS.getDateRange(
                    DateRangePeriodParameters(
                        0,
                        selectedOption.numUnits
                    )
                )
            }
            else ->                 // get the date range from the option
                selectedOption.getDateRange()
        }

        // The assert is checked only when JVM assertions are enabled; apart from the all-dates
        // range, every derived range must end today.
        assert(derivedDateRange.allDates || derivedDateRange.endDateInt == today) { "LOGIC ERROR: derived date for original option: $selectedOption does not end in today's date!?" }

        return derivedDateRange
    }

    /**
     * A blank or whitespace-only string becomes one &nbsp; so the label keeps its line height.
     */
    private fun htmlify(str: String): String {
        if (str.trim { it <= ' ' }.isEmpty()) {
            return "&nbsp;"
        }
        val sb = StringBuilder(str)
        var i = 0
        while (i < sb.length) {
            val ch = sb.get(i)
            // For "<" and ">" the index ends on the entity's ';' after adding 3 and the loop's i++
            // then steps past it, so "a<b" becomes "a&lt;b". Other characters are left unchanged.
            when (ch) {
                ' ' -> {
                    sb.setCharAt(i, '&')
                    sb.insert(i + 1, "nbsp;")
                    // After the entity is inserted, i points at its last char, and the i++ below
                    // moves past it. For example, "a b" becomes "a&nbsp;b".
                    i += 5
                }
                '<' -> {
                    sb.setCharAt(i, '&')
                    sb.insert(i + 1, "lt;")
                    i += 3
                }
                '>' -> {
                    sb.setCharAt(i, '&')
                    sb.insert(i + 1, "gt;")
                    i += 3
                }
            }
            i++
        }
        return sb.toString()
    }

    /**
     * @see DashboardItem
     */
    override fun getComponent(): JComponent {
        return this
    }

    /**
     * Anything other than PARAM_BALANCE_VAL, including the "<notset>" placeholder used when
     * nothing is stored, gives CURRENT, so by default future transactions are excluded.
     */
    private fun getAsBalanceType(balanceSetting: String): Account.BalanceType {
        return if (balanceSetting == PARAM_BALANCE_VAL) Account.BalanceType.NORMAL else Account.BalanceType.CURRENT
    }

    private fun getNetWorthBalanceSetting(balanceType: Account.BalanceType): String {
        return if (balanceType == Account.BalanceType.NORMAL) PARAM_BALANCE_VAL else PARAM_CURRENT_VAL
    }

    /**
     * Keeps the loaded subset record in networthSettings so saveNetworthSettings updates that same
     * record. A missing or unknown range key falls back to the last 365 days, and a missing
     * ignore-flags value to false.
     */
    private fun loadNetworthSettings(book: AccountBook) {
        val storage = book.getLocalStorage() ?: return
        val networthSettings = storage.getSubset(PARAM_KEY).also { this.networthSettings = it }

        // The key is looked up through fromKey because saveNetworthSettings stores the option's
        // resourceKey.
        var option = DateRangeOption.fromKey(networthSettings.getString(PARAM_DATERANGE))
        if (option == null) {
            option = DateRangeOption.DR_LAST_365_DAYS
        }
        this.selectedDateRangeOption = option
        var string = networthSettings.getString(PARAM_BALANCETYPE)
        if (string == null) string = "<notset>"
        selectedBalanceType = getAsBalanceType(string)
        this.selectedIgnoreAcctNetworthFlags = networthSettings.getBoolean(PARAM_IGNOREACCTNWFLAGS, false)
    }

    /**
     * Reuses the loaded record, or creates one when none was loaded. It writes all settings, then
     * saves storage, so every menu change is persisted immediately.
     */
    private fun saveNetworthSettings(book: AccountBook) {
        val storage = book.getLocalStorage() ?: return
        val networthSettings = this.networthSettings ?: SyncRecord().also { this.networthSettings = it }
        selectedDateRangeOption?.let {
            networthSettings.put(PARAM_DATERANGE, it.resourceKey)
        }
        selectedBalanceType?.let {
            networthSettings.put(PARAM_BALANCETYPE, getNetWorthBalanceSetting(it))
        }
        networthSettings.put(
            PARAM_IGNOREACCTNWFLAGS,
            SyncRecord.stringValueFor(selectedIgnoreAcctNetworthFlags)
        )
        storage.put(PARAM_KEY, networthSettings)
        storage.put(PARAM_SHOW_DECIMALS, showDecimals)
        storage.save()
    }

    /**
     * Draws a left and a bottom axis, then the totals as a gradient-filled area with a darker
     * outline. Nothing beyond the axes is drawn when there are no values or when all values are
     * equal.
     */
    private inner class NetWorthMeterComponent : JComponent() {

        override fun paintComponent(g: Graphics) {
            if (g !is Graphics2D) return
            val g2: Graphics2D = g
            var width = getWidth()
            val height = getHeight()
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Leaves a 5-pixel margin on the right; strWidth is the x position of the left axis.
            width -= 5
            val strWidth = 4
            g.setColor(lineColor)
            g.drawLine(strWidth, 0, strWidth, height)
            g.drawLine(strWidth, height - 1, width, height - 1)
            // Clipping to the area inside the axes keeps the fill and outline from painting over
            // the axis lines.
            g.clipRect(strWidth + 1, 0, width - strWidth - 1, height - 1)
            val values = values ?: return
            val graphColor = graphColor ?: return
            val minValue = values.minOrNull() ?: return
            val maxValue = values.maxOrNull() ?: return
            // Returning on equal values also covers a single value, so the divisions by the value
            // spread and by size - 1 below are never by zero.
            if (minValue == maxValue) {
                return
            }
            val w = width - strWidth - 2
            val h = height - 1
            // The maximum maps to y = 3 and the minimum to y = h. For example, height 41 gives h =
            // 40; with values from 100 to 300, yf = 37 / 200 = 0.185, so a value of 200 is drawn
            // at 40 - round(18.5) = 21.
            val yf = (h - 3) / ((maxValue - minValue).toFloat())
            // Spreads the points evenly across the drawable width, with the first at the left axis
            // and the last at the right edge.
            val xf = w / ((values.size - 1).toFloat())
            val npoints = values.size + 2
            val xPoints = IntArray(npoints)
            val yPoints = IntArray(npoints)
            for (i in values.indices) {
                xPoints[i + 1] = strWidth + Math.round(i * xf)
                yPoints[i + 1] = h - Math.round(((values[i] - minValue) * yf))
            }
            // Extra first and last points at the component's bottom, below each end of the line,
            // close the shape so fillPolygon fills down to the axis.
            xPoints[0] = strWidth
            yPoints[0] = height
            xPoints[npoints - 1] = xPoints[npoints - 2]
            yPoints[npoints - 1] = height
            g2.setPaint(
                GradientPaint(
                    0f, 0f, graphColor.brighter(),
                    0f, height.toFloat(), graphColor.darker()
                )
            )
            g.fillPolygon(xPoints, yPoints, npoints)
            g.setColor(graphColor.darker())
            g2.setStroke(BasicStroke(1f))
            // The outline uses the same points, so it also traces the two vertical edges at the
            // ends of the fill.
            g.drawPolyline(xPoints, yPoints, npoints)
        }
    }
}

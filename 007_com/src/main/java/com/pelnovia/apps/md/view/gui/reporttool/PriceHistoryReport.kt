/*
 * Builds a security price history report from the securities picked in a currency selector, over
 * the chosen date range. getConfigPanel creates the Swing controls once and keeps them in fields.
 * setParameters restores those controls from a SyncRecord and calls getConfigPanel first, because
 * it dereferences the controls with !!. generate reads the controls, saves them into a fresh
 * SyncRecord and defines the columns. It then hands off to generatePriceReport, which writes a
 * heading row, one row per in-range snapshot and an average row for each security. When the
 * non-zero-balance option is on, securitiesHeld first narrows the securities to those with
 * balances or qualifying transactions.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC

import java.awt.event.ItemEvent
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

import kotlin.jvm.JvmField

class PriceHistoryReport : ReportGenerator() {

    override fun getName(): String {
        return MDStrings.getSingleton().security_price_history
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        // Maps each RecordKey name to its localized description, so all three keys (SH, SHR, ST)
        // are described for export.
        return RecordKey.values().associate { it.name to it.description(strings) }
    }

    override fun setParameters(p: SyncRecord?) {
        // Checks for the reset signal first, because a reset forces getConfigPanel to rebuild the
        // controls before any saved values are written into them.
        val resetSettings = checkForResetSignal(p)
        getConfigPanel(resetSettings)    // ensure we've set up the panel
        val settings = checkForDefaultSettings(p, resetSettings)

        dateRanger.loadFromParameters(settings)
        // Older settings may hold the selection under "accounts", so that key is used when
        // "currencies" is absent.
        currencyList?.restoreSelection(settings.getString("currencies", settings.getString("accounts")))
        // Passes the existing combo so no items are added again; only the selection moves, and the
        // return value is not needed.
        getDecimalsPlacesChoice(settings.getInt(PARAM_DEFAULT_ROUNDING), strings.automatic, displayDecimalsChoice)
        onlyShowNonZeroBalSecsCheckBox!!.isSelected = settings.getBoolean(PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS, false)
        onlyShowSecsOwndTxdDurPerCheckBox!!.isSelected = settings.getBoolean(PARAM_ONLY_SHOW_SECS_OWND_TXD_DUR_PERD, false)
        // Set explicitly because an item listener fires only when the selection actually changes,
        // so restoring an unchanged state would leave the enablement stale.
        onlyShowSecsOwndTxdDurPerCheckBox!!.isEnabled = onlyShowNonZeroBalSecsCheckBox!!.isSelected
    }

    /**
     * Returns the cached panel unless a rebuild is forced; synchronized so two callers cannot
     * build the controls twice at once.
     */
    @Synchronized
    override fun getConfigPanel(forceNewPanel: Boolean): JPanel {
        if (!forceNewPanel && configPanel != null) {
            return configPanel
        }

        setupConfigPanel(forceNewPanel)

        setupSecuritySelector()

        displayDecimalsChoice = getDecimalsPlacesChoice(null, strings.automatic)
        onlyShowNonZeroBalSecsCheckBox = JCheckBox(strings.only_show_non_zero_balance_securities)
        onlyShowSecsOwndTxdDurPerCheckBox = JCheckBox(strings.only_show_securities_owned_transacted_during_period)

        // The second option only makes sense when the first filter is on, so it is enabled exactly
        // while the first box is checked.
        onlyShowNonZeroBalSecsCheckBox!!.addItemListener { ev -> onlyShowSecsOwndTxdDurPerCheckBox!!.isEnabled = ev.stateChange == ItemEvent.SELECTED }

        var y = 0
        // addToPanel returns the number of grid rows it used, so y then points at the first free
        // row.
        y += dateRanger.addToPanel(configPanel, 1, y, true)
        configPanel.add(onlyShowNonZeroBalSecsCheckBox, GridC.getc(2, y++).field())
        configPanel.add(onlyShowSecsOwndTxdDurPerCheckBox, GridC.getc(2, y++).field().insets(1, 20, 2, 2))
        currencyList!!.layoutComponentUI()
        // The list gets all spare weight in both directions, so it absorbs any resizing of the
        // panel.
        configPanel.add(currencyList!!.view, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        configPanel.add(JLabel(getLabelify(strings.default_price_rounding)), GridC.getc(1, y).label())
        configPanel.add(displayDecimalsChoice, GridC.getc(2, y++).field())
        return configPanel
    }

    override fun generate(): Any? {
        // Settings are written to a new SyncRecord while the report is built, and stored with the
        // report only if generation succeeds.
        loadSettingsFromPreferences()
        val settings = SyncRecord()
        val range = dateRanger.dateRange
        dateRanger.storeToParameters(settings)
        settings.put("currencies", currencyList!!.encodeSelection())
        assert(displayDecimalsChoice?.selectedItem != null)
        // A null value is the "automatic" entry, meaning no default rounding is applied.
        val defRounding = (displayDecimalsChoice?.selectedItem as IntDisplayChoice).value
        settings.put(PARAM_DEFAULT_ROUNDING, defRounding)
        val onlyShowNonZeroBalSecs = onlyShowNonZeroBalSecsCheckBox!!.isSelected
        val onlyShowSecsOwndTxdDurPer = onlyShowSecsOwndTxdDurPerCheckBox!!.isSelected
        settings.put(PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS, onlyShowNonZeroBalSecs)
        settings.put(PARAM_ONLY_SHOW_SECS_OWND_TXD_DUR_PERD, onlyShowSecsOwndTxdDurPer)

        val report = Report2()
        // For all dates the subtitle still shows the actual start and end; export info gets only
        // the all-dates label in that case.
        val subTitle = if (range.allDates) (strings.all_dates + " (" + _dateFormat.format(range.getStartDateInt()) + " - " + _dateFormat.format(range.getEndDateInt()) + ")")
        else range.format(_dateFormat)
        report.exportInfo["DATE_RANGE"] = if (range.allDates) strings.all_dates else subTitle
        report.title = name
        report.subTitle = subTitle
        report.setHideBlankColumns(false)
        // Columns are added in ColumnID order. Ticker, date, relative currency, status and record
        // key are hidden on screen but visible in data export mode.
        for (id in ColumnID.values()) {
            when (id) {
                ColumnID.security -> report.addColumn(id.name).title(strings.sec)
                ColumnID.ticker -> report.addColumn(id.name).title(strings.table_column_ticker).hidden(!isDataExportMode)
                ColumnID.date -> report.addColumn(id.name).title(strings.table_column_date).hidden(!isDataExportMode)
                ColumnID.rel_curr -> report.addColumn(id.name).title(strings.rel_currency).hidden(!isDataExportMode)
                ColumnID.price -> report.addColumn(id.name).title(strings.table_column_price).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.volume -> report.addColumn(id.name).title(strings.sec_vol).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.low -> report.addColumn(id.name).title(strings.sec_daylow).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.high -> report.addColumn(id.name).title(strings.sec_dayhigh).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.status -> report.addColumn(id.name).title(strings.status).hidden(!isDataExportMode)
                ColumnID.record_key -> report.addColumn(id.name).title(strings.export_record_key).hidden(!isDataExportMode).description(strings.xprt_key)
            }
        }
        if (!isDataExportMode) {
            report.setLeftPinnedColumnID(ColumnID.security.name)
        }
        val securities = currencyList!!.selectedCurrencies.toMutableList()
        // Returns null when no security survives the filters or none has a price in range, so no
        // empty report is produced.
        if (!generatePriceReport(report, range, securities, defRounding, onlyShowNonZeroBalSecs, onlyShowSecsOwndTxdDurPer)) {
            return null
        }
        storeReportSettings(settings, report)
        return report
    }

    /**
     * Returns true only if at least one snapshot fell inside dateRange across all kept securities.
     */
    private fun generatePriceReport(report: Report2, dateRange: DateRange, selSecurities: MutableList<CurrencyType>, defRounding: Int?,
                                    onlyShowNonZeroBalSecs: Boolean, onlyShowSecsOwndTxdDurPer: Boolean): Boolean {
        val securities = ArrayList<CurrencyType>()
        for (curr in selSecurities) {
            // Keeps only SECURITY-type entries and drops duplicates, so each security gets a
            // single block.
            if (curr.currencyType == CurrencyType.Type.SECURITY && !securities.contains(curr)) {
                securities.add(curr)
            }
        }

        var holdings: Holdings? = null
        // Holdings is computed only when filtering. Without the filter it stays null, which also
        // suppresses the shares-held tooltip on average rows.
        if (onlyShowNonZeroBalSecs) {
            holdings = securitiesHeld(securities, dateRange, onlyShowSecsOwndTxdDurPer)
            securities.retainAll(holdings!!.held)
        }
        if (securities.isEmpty()) {
            return false
        }
        // Orders the blocks by the CurrencyUtil comparator, so report order does not depend on the
        // selection order.
        securities.sortWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)
        var overallNumPrices = 0
        for (security in securities) {
            val relCurr = security.relativeCurrency
            var numPrices = 0
            var numHighs = 0
            var numLows = 0
            var numVolumes = 0
            var totPrices = 0.0
            var totHighs = 0.0
            var totLows = 0.0
            var totVolumes: Long = 0
            val hid = security.hideInUI
            for (snap in security.snapshots) {
                if (dateRange.containsInt(snap.dateInt)) {
                    // The heading row is written just before the first in-range snapshot, so a
                    // security with no prices in range gets no rows at all. When totals are
                    // skipped in export mode, it gets no heading either.
                    if (numPrices == 0 && !shouldSkipTotalsWhenDataExport()) {
                        // note the starting security name row
                        val name = security.name + if (isDataExportMode) "" else " (" + relCurr.idString + ")"
                        val row = report.addRow()
                        row.getCell(ColumnID.security.name)?.text(name)?.apply {
                            if (!isDataExportMode) {
                                addStatusColorAndDescriptionToCells(false, inactive = hid, hidden = false, this)
                                styleBold()
                            }
                        }
                        row.getCell(ColumnID.ticker.name)?.text(security.tickerSymbol)
                        row.getCell(ColumnID.rel_curr.name)?.text(relCurr.idString)?.reference(relCurr)
                        row.getCell(ColumnID.status.name)?.text(if (hid) strings.account_is_inactive else null)
                        addRecordKey(row, RecordKey.SH)
                        row.defaultReference = security
                    }

                    // Price is the reciprocal of the stored rate, so a rate of 0.04 gives 25.0. A
                    // zero rate yields 0 rather than an infinite value.
                    val price = invertRate(snap.rate)
                    val dailyLow = invertRate(snap.dailyLow)
                    val dailyHigh = invertRate(snap.dailyHigh)
                    val dailyVolume = snap.dailyVolume
                    val row = report.addRow()
                    // On screen the security column shows the row's date under the heading row; in
                    // export mode it repeats the security name, and the date goes in its own
                    // column.
                    val cellName = row.getCell(ColumnID.security.name)?.text(if (isDataExportMode) security.name else _dateFormat.format(snap.dateInt))
                    row.getCell(ColumnID.ticker.name)?.text(security.tickerSymbol)
                    row.getCell(ColumnID.date.name)?.text(_dateFormat.format(snap.dateInt))
                    row.getCell(ColumnID.rel_curr.name)?.text(relCurr.idString)?.reference(relCurr)
                    row.getCell(ColumnID.price.name)?.text(formatPrice(security, price, dec, defRounding))
                    // Zero volume and non-positive lows and highs are left blank, matching the
                    // zero that invertRate returns for a missing rate.
                    row.getCell(ColumnID.volume.name)?.text(if (dailyVolume == 0L) "" else dailyVolume.toString())
                    row.getCell(ColumnID.low.name)?.text(if (dailyLow <= 0) "" else formatPrice(security, dailyLow, dec, defRounding))
                    row.getCell(ColumnID.high.name)?.text(if (dailyHigh <= 0) "" else formatPrice(security, dailyHigh, dec, defRounding))
                    row.getCell(ColumnID.status.name)?.text(if (hid) strings.account_is_inactive else null)
                    addRecordKey(row, RecordKey.SHR)
                    if (!isDataExportMode) {
                        addStatusColorAndDescriptionToCells(false, inactive = hid, cell1 = cellName)
                        for (cell in row.visibleCells) {
                            cell?.colorInactive(hid)
                        }
                    }
                    row.defaultReference = security

                    // Every in-range price counts toward the average, but lows, highs and volumes
                    // count only when positive. For lows of 8 and 0, the average low is 8/1, not
                    // 8/2.
                    totPrices += price
                    numPrices++
                    if (dailyLow > 0) {
                        totLows += dailyLow
                        numLows++
                    }
                    if (dailyHigh > 0) {
                        totHighs += dailyHigh
                        numHighs++
                    }
                    if (dailyVolume > 0) {
                        totVolumes += dailyVolume
                        numVolumes++
                    }
                }
            }
            overallNumPrices += numPrices
            // Writes the average row. Prices 10 and 20 give 15; volumes 100 and 101 give 100,
            // because the Long division truncates.
            if (numPrices > 0 && !shouldSkipTotalsWhenDataExport()) {
                // add a sub-total row to the report
                val row = report.addRow()
                // In export mode the security name is appended to the average label, so the row
                // can be identified without a heading row.
                val cellName = row.getCell(ColumnID.security.name)?.text(strings.graph_avg + if (isDataExportMode) security.name else "")
                        ?.apply {
                            if (!isDataExportMode) {
                                alignRight()
                            }
                        }
                row.getCell(ColumnID.ticker.name)?.text(security.tickerSymbol)
                row.getCell(ColumnID.rel_curr.name)?.text(relCurr.idString)?.reference(relCurr)
                row.getCell(ColumnID.price.name)?.text(formatPrice(security, totPrices / numPrices, dec, defRounding))
                row.getCell(ColumnID.volume.name)?.text(if (numVolumes == 0) "" else (totVolumes / numVolumes).toString())
                row.getCell(ColumnID.low.name)?.text(if (numLows == 0) "" else formatPrice(security, totLows / numLows, dec, defRounding))
                row.getCell(ColumnID.high.name)?.text(if (numHighs == 0) "" else formatPrice(security, totHighs / numHighs, dec, defRounding))
                row.getCell(ColumnID.status.name)?.text(if (hid) strings.account_is_inactive else null)
                // The tooltip uses endShares, the total shares at range end summed across all
                // accounts holding this security.
                if (!isDataExportMode && holdings?.endShares?.get(security) != null) {
                    row.description = sharesHeldTip(security, holdings.endShares[security]!!, dateRange.getEndDateInt())
                }
                addRecordKey(row, RecordKey.ST)
                if (!isDataExportMode) {
                    addStatusColorAndDescriptionToCells(false, inactive = hid, cell1 = cellName)
                    for (cell in row.visibleCells) {
                        cell?.colorInactive(hid)
                    }
                    row.defaultStyle = CellStyle.Style.BOLD
                    row.defaultTotal = CellStyle.Total.SUBTOTAL
                }
                row.defaultReference = security
                // Closes the security's block with a separator, which addSepRow omits in export
                // mode.
                addSepRow(report)
            }
        }
        return overallNumPrices > 0
    }

    /**
     * held is the set of securities that pass the filter; endShares is the total share balance per
     * security at range end.
     */
    private class Holdings(
            val held: Set<CurrencyType>,
            val endShares: Map<CurrencyType, Long>
    )

    /**
     * Finds security accounts for the selected securities and computes their balances as of the
     * range end, and also as of beforeStartDate when includeOwnedOrTransacted is set. A security
     * is held if any of its accounts has a non-zero end balance or, with the flag set, a non-zero
     * start balance or a cost-basis transaction in range.
     */
    private fun securitiesHeld(securities: MutableList<CurrencyType>, dateRange: DateRange, includeOwnedOrTransacted: Boolean): Holdings {
        val selectedSecs = securities.toHashSet()
        val secAccts = AccountUtil.allMatchesForSearch(
                book,
                object : AcctFilter() {
                    override fun matches(acct: Account?): Boolean {
                        // Matches only SECURITY accounts whose currency is one of the selected
                        // securities.
                        return acct != null && acct.accountType == Account.AccountType.SECURITY && selectedSecs.contains(acct.currencyType)
                    }

                    override fun format(acct: Account): String {
                        return acct.fullAccountName
                    }
                }
        ).toSet()
        /**
         * With no matching accounts the held set is empty, so the caller's retainAll empties its
         * list and the report returns null.
         */
        if (secAccts.isEmpty()) {
            return Holdings(emptySet(), emptyMap())
        }
        val endDate = dateRange.getEndDateInt()
        /**
         * The balance as of this date is treated as the holding at the start of the range.
         */
        val beforeStartDate = DateUtil.incrementDate(dateRange.getStartDateInt(), 0, 0, -1)
        /**
         * Only the end date is needed unless the start balance must also be checked.
         */
        val dates = if (includeOwnedOrTransacted) intArrayOf(beforeStartDate, endDate) else intArrayOf(endDate)
        val balances = NetWorthCalculator.computeAccountBalancesByAsOfDates(book, secAccts, dates)

        val accountsTransactedDuringPeriod = HashSet<Account>()
        if (includeOwnedOrTransacted) {
            val transactions = book.transactionSet.getTransactions(object : TxnSearch {
                override fun matchesAll(): Boolean {
                    return false
                }

                override fun matches(txn: Txn): Boolean {
                    return secAccts.contains(txn.account) && dateRange.containsInt(txn.dateInt)
                }
            })
            val fields = InvestFields()
            for (txn in transactions) {
                // Each account needs one qualifying transaction, so once an account is recorded
                // its later transactions are skipped.
                if (!accountsTransactedDuringPeriod.contains(txn.account)) {
                    // The parent transaction is classified, and only types that affect cost basis
                    // mark the account as transacted.
                    fields.setFieldStatus(txn.parentTxn)

                    if (CostCalculation.isCostBasisImpactingTxnType(fields.txnType)) {
                        accountsTransactedDuringPeriod.add(txn.account)
                    }
                }
            }
        }
        val securitiesHeld = HashSet<CurrencyType>()
        val endShares = HashMap<CurrencyType, Long>()
        for (secAcct in secAccts) {
            val balanceAt = balances.getBalance(secAcct, endDate)
            // An account with no balance entry counts as zero shares.
            val sharesAtEnd = balanceAt?.amount ?: 0L
            val currencyType = secAcct.currencyType
            // Shares add up across accounts for the same security; two accounts holding 5 and 3
            // give 8.
            endShares[currencyType] = (endShares[currencyType] ?: 0L) + sharesAtEnd

            val securityOwnedAtStartOfRange = if (!includeOwnedOrTransacted) false else ((balances.getBalance(secAcct, beforeStartDate)?.amount) ?: 0L) != 0L || accountsTransactedDuringPeriod.contains(secAcct)

            // Any non-zero end balance counts, including a negative one.
            if (sharesAtEnd != 0L || securityOwnedAtStartOfRange) {
                securitiesHeld.add(secAcct.currencyType)
            }
        }
        return Holdings(securitiesHeld, endShares)
    }

    /**
     * Builds text such as "ACME (AC); " followed by the shares-held label for the end date and the
     * formatted share count. The parentheses are dropped when the ticker is blank.
     */
    private fun sharesHeldTip(security: CurrencyType, shares: Long, endDate: Int): String {
        val ticker = security.tickerSymbol.trim()
        val secName = if (ticker.isEmpty()) security.name else security.name + " (" + ticker + ")"
        return secName + "; " + getLabelify(strings.shares_held_on.replace("{date}", _dateFormat.format(endDate))) + security.formatSemiFancy(shares, dec)
    }

    /**
     * Releases the selector's resources after the base class cleanup.
     */
    override fun goneAway() {
        super.goneAway()
        currencyList?.cleanUp()
    }

    /**
     * The selector offers only SECURITY currencies, though generatePriceReport still filters by
     * type again.
     */
    private fun setupSecuritySelector() {
        currencyList = CurrencySelectList(mdGUI, book, object : CurrencySearch() {
            override fun matches(curr: CurrencyType?): Boolean {
                return curr != null && curr.currencyType == CurrencyType.Type.SECURITY
            }
        })
    }

    /**
     * A new combo holds 22 items: null, shown as defaultLabel, then 0 to 20. A passed-in combo is
     * reused as is. Index 0 is selected first and then replaced by the matching value, so 4
     * selects index 5, and a value outside 0 to 20 leaves the automatic entry.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
        val decimalChoice = comboChoice ?: JComboBox<IntDisplayChoice>().apply {
            val choices = listOf(null) + (0..20)
            for (i in choices) addItem(IntDisplayChoice(i, i?.toString() ?: defaultLabel))
        }
        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            for (i in 0 until decimalChoice.itemCount) {
                if (decimalChoice.getItemAt(i).value == initialSelection) {
                    decimalChoice.selectedIndex = i
                    break
                }
            }
        }
        return decimalChoice
    }


    /**
     * Returns null in export mode, so exported data contains no separator rows.
     */
    private fun addSepRow(report: Report2): ReportRow? {
        if (isDataExportMode) return null
        return report.addSeparatorRow()
    }

    /**
     * A security's own priceDisplayDecimalPlaces overrides the report default. If both are null,
     * formatRate receives null decimals.
     */
    private fun formatPrice(security: CurrencyType, rate: Double, decimalChar: Char, defaultMaxDecPlaces: Int?): String {
        val decs = security.priceDisplayDecimalPlaces ?: defaultMaxDecPlaces
        return StringUtils.formatRate(rate, decimalChar, decs, false)
    }

    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        // The description combines the labelled key text with the quoted key name. It is added to
        // the row tooltip only on screen with debug on, but always goes into the record_key cell.
        val keyDescription = getLabelify(getLabelify(strings.xprt_key) + key.description(strings)) + "'" + key.name + "'"
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            var desc: String? = row.description
            desc = if (desc.isNullOrBlank()) keyDescription else desc + "; " + keyDescription
            row.description = desc
        }
        return row.getCell(ColumnID.record_key.name)?.text(key.name)?.description(keyDescription)
    }

    private fun invertRate(rate: Double): Double {
        return if (rate == 0.0) 0.0 else 1.0 / rate
    }

    /**
     * Joins cell1's existing description with the net-worth, inactive and hidden notes using "; ",
     * and applies the result to every non-null cell. Every call here passes false for
     * usuallyExcludeNW, so cells take the inactive color when inactive or hidden.
     */
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean,
                                                    inactive: Boolean,
                                                    hidden: Boolean = false,
                                                    cell1: ReportCell?,
                                                    cell2: ReportCell? = null,
                                                    cell3: ReportCell? = null) {
        if (isDataExportMode) return
        // Nothing to color or describe when all three cells are null.
        if (cell1 == null && cell2 == null && cell3 == null) return
        val cells = listOf(cell1, cell2, cell3)
        // build the 'status' tooltip from the original description plus some new stuff ...
        val descA = cell1?.description
        val descB = if (usuallyExcludeNW) getLabelify(strings.net_worth) + strings.no else null
        val descC = if (inactive) strings.account_is_inactive else null
        val descD = if (hidden) strings.hide else null
        val descs = listOfNotNull(descA, descB, descC, descD)
        val desc = if (descs.isEmpty()) null else descs.joinToString("; ")
        if (usuallyExcludeNW) {
            cells.forEach { cell -> cell?.colorNegative() }
        } else {
            cells.forEach { cell -> cell?.colorInactive(inactive || hidden) }
        }
        if (desc != null) cells.forEach { cell -> cell?.description(desc) }
    }

    /**
     * True only in export mode when the global flag is off, which drops both heading and average
     * rows.
     */
    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        return isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
    }

    /**
     * Declaration order sets column order, and the names serve as column ids.
     */
    private enum class ColumnID { security, ticker, date, rel_curr, price, volume, low, high, status, record_key }

    /**
     * As used here, SH marks a security heading row, SHR a price row and ST an average row.
     */
    private enum class RecordKey {
        SH, SHR, ST;

        fun description(strings: MDStrings): String {
            return when (this) {
                SH -> strings.xprt_key_sh
                SHR -> strings.xprt_key_shr
                ST -> strings.xprt_key_st
            }
        }
    }

    /**
     * toString supplies the combo's display text; data-class equality compares both value and
     * label.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }


    /**
     * Keys under which the rounding and the two check box states are stored in settings.
     */
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"
    private var currencyList: CurrencySelectList? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    private val PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS = "only_show_non_zero_bal_secs"
    private var onlyShowNonZeroBalSecsCheckBox: JCheckBox? = null

    private val PARAM_ONLY_SHOW_SECS_OWND_TXD_DUR_PERD = "only_show_secs_ownd_txd_dur_per"
    private var onlyShowSecsOwndTxdDurPerCheckBox: JCheckBox? = null

    companion object {
        /**
         * A mutable static flag shared by every instance; turning it off removes heading and
         * average rows from all data exports.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }
}

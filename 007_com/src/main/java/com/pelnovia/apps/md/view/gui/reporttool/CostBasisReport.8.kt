package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.AppDebug
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import java.util.Locale
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JRadioButton
import kotlin.jvm.JvmField

class CostBasisReport : ReportGenerator() {

    private var currencyModel: CurrencyModel? = null
        /** Have all investment accounts selected. */
    private var allAcctsButton: JRadioButton? = null
        /** Have a particular investment account selected. */
    private var byInvAcctButton: JRadioButton? = null
        /** Have a particular security account selected. */
    private var bySecAcctButton: JRadioButton? = null
        /** Have a particular security selected. */
    private var bySecButton: JRadioButton? = null
    private var invAcctList: AccountSelector? = null
    private var securityAcctList: AccountSelector? = null
    private var securityModel: CurrencyModel? = null
    private var securityList: JComboBox<CurrencyType>? = null
    private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null

    private var detectedMixedCurrency = false

    private fun findAllInvestAccounts(inAcct: Account, acctCol: MutableList<Account>, filterInactive: Boolean, filterNW: Boolean, failedFilter: AcctFilter) {
        if (includeAccount(inAcct, filterInactive, filterNW, failedFilter)) {
            val acctType = inAcct.accountType
            if (acctType == Account.AccountType.INVESTMENT) {
                acctCol.add(inAcct)
            }
        }
        // Children are walked even when inAcct itself fails the filters, so investment accounts
        // under an excluded parent can still be collected. Order is depth-first with each parent
        // ahead of its children.
        val acctIter = inAcct.subAccounts.iterator()
        while (acctIter.hasNext()) {
            val nextAcct = acctIter.next()
            findAllInvestAccounts(nextAcct, acctCol, filterInactive, filterNW, failedFilter)
        }
    }

    /**
     * Safe calls let this run even if the configuration UI was never built.
     */
    override fun goneAway() {
        invAcctList?.goneAway()
        securityAcctList?.goneAway()
        securityModel?.goneAway()
        currencyModel?.goneAway()
    }
    /** Enable/disable components based on the selection of the key radio buttons.  */

    private fun updateConfigUIForSelection() {
        // Throws if called before the configuration components exist.
        val allAcctsButtonVal = allAcctsButton!!
        val byInvAcctButtonVal = byInvAcctButton!!
        val bySecAcctButtonVal = bySecAcctButton!!
        val bySecButtonVal = bySecButton!!
        val invAcctListVal = invAcctList!!
        val securityAcctListVal = securityAcctList!!
        val securityListVal = securityList!!
        val showInvestAcctCashBalancesCheckBoxVal = showInvestAcctCashBalancesCheckBox!!
        // Everything is disabled first so that only the selected mode's controls end up enabled;
        // if no button is selected, all four stay disabled. In the security account and security
        // modes the checkbox is also unchecked and stays disabled.
        for (nextVal in listOf<JComponent>(invAcctListVal, securityAcctListVal, securityListVal, showInvestAcctCashBalancesCheckBoxVal)) {
            nextVal.isEnabled = false
        }
        if (allAcctsButtonVal.isSelected) {
            showInvestAcctCashBalancesCheckBoxVal.isEnabled = true
        } else if (byInvAcctButtonVal.isSelected) {
            invAcctListVal.isEnabled = true
            showInvestAcctCashBalancesCheckBoxVal.isEnabled = true
        } else if (bySecAcctButtonVal.isSelected) {
            securityAcctListVal.isEnabled = true
            showInvestAcctCashBalancesCheckBoxVal.setSelected(false)
        } else if (bySecButtonVal.isSelected) {
            securityListVal.isEnabled = true
            showInvestAcctCashBalancesCheckBoxVal.setSelected(false)
        }
    }

    /** Only add separator rows when not in data export mode.
     * @param   rpt  Report2 object created by search.
     * @return  The added separator row, or `null` in data export mode
     */

    private fun addSepRow(rpt: Report2): ReportRow? {
        // Callers must allow for null in data export mode, where no separator is added.
        return if (!isDataExportMode) rpt.addSeparatorRow() else null
    }

    /** Format a long value to the specified currency.
     * @param   currency  Currency to which value will be formatted
     * @param   value     A `long` number in cents
     * @param   fancy     If `true`, use fancy formatting, otherwise semi-fancy (ignored in data export mode)
     * @return  A formatted value string
     */

    private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean = false): String? {
        // Export mode ignores fancy and always uses the plain format.
        if (isDataExportMode) return currency.format(value, dec)
        return if (fancy) currency.formatFancy(value, dec) else currency.formatSemiFancy(value, dec)
    }

    /** Returns the cost basis calculation type as a string, typically either "Average Cost" or "Lot Matching"
     * @param   acct  investment Account object
     * @return  A Basis Type string
     */

    private fun getBasisType(acct: Account): String {
        // Any account not using average cost is reported as lot matching.
        val costBasisType = if (acct.usesAverageCost) strings.avg_cost else strings.lot_match
        return costBasisType
    }

    /** Gets the currency ID string used mostly to identify security currencies. Uses ticker symbol
     * when present and non-blank, otherwise defaults to the network_id
     * @param   currency  CurrencyType object
     * @return  Currency ID String
     */

    private fun getCurrencyIDStr(currency: CurrencyType): String {
        // The ticker is consulted only for SECURITY currencies; other types go straight to
        // idString. A blank ticker falls through to idString, and if both are blank the result is
        // "?". For example, a security with ticker " " and id "XYZ" yields "XYZ".
        return currency.takeIf { it.currencyType == CurrencyType.Type.SECURITY }
            ?.tickerSymbol?.takeIf { !it.isBlank() }    // user ticker symbol, if present
            ?: currency.idString.takeIf { !it.isBlank() }    // or network id
            ?: "?"
    }

    /** Formats a string reporting the currency for a Currency object
     * @param   thisCurr    Currency object
     * @param   targetCurr  Currency to which `thisCurr` is compared
     * @param   alwaysAdd   Always append info if true, even if `thisCurr == targCurr`
     * @return  Formatted string indicating currency used or empty representing the same string as the account
     */

    private fun getCurrencySuffix(thisCurr: CurrencyType, targetCurr: CurrencyType?, alwaysAdd: Boolean): String {
        // && binds tighter than ||, so alwaysAdd forces the suffix even in data export mode.
        // Otherwise the suffix appears only outside export mode and when the two are different
        // objects: !== compares identity, not equals. A null targetCurrency always differs.
        return if (alwaysAdd || !isDataExportMode && thisCurr !== targetCurr) " (" + getCurrencyIDStr(thisCurr) + ")" else ""
    }

    /** Adds "(account currency)" to sub-headers that return a sub-total presented in currency
     * used by the associated account.
     * @param   str        String to append initial descriptor
     * @param   lineBreak  If `true`, use line break vs. regular space
     * @return  A String with extra data appended
     */

    private fun addAcctCurrSuffix(str: String, lineBreak: Boolean = false): String {
        return str + (if (lineBreak) "\n" else " ") +
                "(" + strings.account_currency.lowercase(Locale.getDefault()) + ")"
    }

    /** Adds "(report currency)" to sub-headers that return a sub-total presented in the currency
     * selected by user as the report currency.
     * @param   str        String to append initial descriptor
     * @param   lineBreak  If `true`, use line break vs. regular space
     * @return  A String with extra data appended
     */

    private fun addRptCurrSuffix(str: String, lineBreak: Boolean = false): String {
        return str + (if (lineBreak) "\n" else " ") +
                "(" + strings.report_currency.lowercase(Locale.getDefault()) + ")"
    }

    /** Adds an invisible column with a label indicating the reason a specific row is present in
     * the report output. While normally hidden from display, it will be exported along with other columns.
     * @param   row  ReportRow to which this key will be added
     * @param   key  RecordKey enum designating why this ReportRow was added
     * @return  The ReportCell that was modified to add the key if successful; `null` otherwise
     */

    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        // Built unconditionally because the cell description below is set in every mode; only the
        // row description depends on debug and export mode.
        val descStr = ((strings.xprt_key.labelify + key.description(strings)).labelify + "'" + key.name + "'")
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {  // only annotate in standard mode
            // Appends to an existing description with "; ", treating a blank description as none.
            val existing = row.description.orEmpty().ifBlank { null }?.let { it + "; " } ?: ""
            row.description = existing + descStr // only show description in debug mode
        }
        val cell = row.getCell("record_key")
        // Returns null when the row has no "record_key" column; callers chain with ?. for this
        // reason.
        return cell?.text(key.name)?.description(descStr)    // put the actual string in the cell
    }

    /** Checks whether an account passes the active-account and net worth filters. */
    private fun includeAccount(acct: Account, onlyShowActiveAccounts: Boolean, onlyShowNWAccounts: Boolean,
                               explicitNWFilter: AcctFilter): Boolean {
        // The inactive test also covers an inactive parent, so subaccounts of an inactive account
        // are excluded too.
        if (onlyShowActiveAccounts && acct.accountOrParentIsInactive) return false
        if (onlyShowNWAccounts && !explicitNWFilter.matches(acct)) return false
        return true
    }

    /**
     * Matches with equals, unlike the identity test in getCurrencySuffix, by a linear scan over
     * the model.
     */
    fun ComboBoxModel<CurrencyType>.contains(currency: CurrencyType): Boolean {
        for (i in 0 until size) {
            if (getElementAt(i) == currency) return true
        }
        return false
    }

    /** Colors the given cells by account status and adds a combined status description.
     * @param   usuallyExcludeNW  If `true`, account would be excluded from net worth
     * @param   isInactive        If `true`, account flagged as inactive
     * @param   isHidden          If`true`, account not visible on screen
     * @param   cell1             First cell to potentially update; its description is kept
     * @param   cell2             Second cell to potentially update
     * @param   cell3             Third cell to potentially update
     */

    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean = false,
        cell1: ReportCell?, cell2: ReportCell? = null, cell3: ReportCell? = null
    ) {
        val cells = listOf(cell1, cell2, cell3)
        // Does nothing in data export mode or when all three cells are null.
        if (!isDataExportMode && cells.any { it != null }) {
            // cell1's existing description leads the combined text; cell2 and cell3 lose theirs
            // when it is applied. With no parts at all, every description is left untouched.
            val statusColorDesc = listOf(
                cell1?.description,
                if (usuallyExcludeNW) strings.net_worth.labelify + strings.no else null,
                if (isInactive) strings.account_is_inactive else null,
                if (isHidden) strings.hide else null
            ).filterNotNull().takeIf { it.isNotEmpty() }?.joinToString("; ")

            // Net worth exclusion takes precedence: those cells get the negative color whatever
            // their inactive or hidden state.
            if (usuallyExcludeNW) {
                cells.forEach { it?.colorNegative() }
            } else {
                cells.forEach { it?.colorInactive(isInactive || isHidden) }
            }

            if (statusColorDesc != null) {
                cells.forEach { it?.description(statusColorDesc) }
            }
        }
    }

    /** Skip totals-row processing when exporting data and WRITE_DATA_EXPORT_TOTALS is `false`
     * @return `true` when this type of processing should be skipped
     */

    private fun shouldSkipTotalsWhenDataExport(): Boolean = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

    /** Adds two custom grand total rows: GTLOT (grand total, lot-match) and GTAVG (average cost)
     * @param   rpt             Report2 object created by search.
     * @param   targetCurrency  Currency that amounts will be reported
     * @param   lotMatchTotal   Totalizer object for lot-matched investment accounts
     * @param   avgCostTotal    Totalizer object for average-cost investment accounts
     */

    private fun addBasisTypeBreakdownRows(rpt: Report2, targetCurrency: CurrencyType,
                                          lotMatchTotal: Totalizer, avgCostTotal: Totalizer) {
        if (shouldSkipTotalsWhenDataExport()) return
        var currRow = rpt.addRow()
        currRow.getCell("account_action")?.text("${strings.xprt_key_gtlot}${getCurrencySuffix(targetCurrency, null, true)}")
        currRow.getCell("account")?.text(strings.xprt_key_gtlot)
        // basis_rpt_curr is filled only for export, while total_rpt_curr is filled in every mode.
        if (isDataExportMode) {
            currRow.getCell("basis_rpt_curr")?.text(formatValue(targetCurrency, lotMatchTotal.costBasis, true))
        }
        currRow.getCell("total_rpt_curr")
            ?.text(formatValue(targetCurrency, lotMatchTotal.costBasis, true))
            ?.also { if (!isDataExportMode) it.colorForAmount(lotMatchTotal.costBasis) }
        currRow.getCell("rpt_currency")?.text(targetCurrency.idString)?.reference(targetCurrency)
        addRecordKey(currRow, RecordKey.GTLOT)?.totalNone()
        // Only the lot-match row gets the GRAND default total; the average cost row gets italics
        // only.
        if (!isDataExportMode) currRow.defaultTotal = CellStyle.Total.GRAND
        if (!isDataExportMode) currRow.defaultStyle = CellStyle.Style.ITALIC
        currRow = rpt.addRow()
        currRow.getCell("account_action")?.text("${strings.xprt_key_gtavg}${getCurrencySuffix(targetCurrency, null, true)}")
        currRow.getCell("account")?.text(strings.xprt_key_gtavg)
        if (isDataExportMode) {
            currRow.getCell("basis_rpt_curr")?.text(formatValue(targetCurrency, avgCostTotal.costBasis, true))
        }
        currRow.getCell("total_rpt_curr")
            ?.text(formatValue(targetCurrency, avgCostTotal.costBasis, true))
            ?.also { if (!isDataExportMode) it.colorForAmount(avgCostTotal.costBasis) }
        currRow.getCell("rpt_currency")?.text(targetCurrency.idString)?.reference(targetCurrency)
        addRecordKey(currRow, RecordKey.GTAVG)?.totalNone()
        if (!isDataExportMode) currRow.defaultStyle = CellStyle.Style.ITALIC
        // A further empty row carrying the GRAND total follows the two breakdown rows outside
        // export mode.
        if (!isDataExportMode) rpt.addRow().defaultTotal = CellStyle.Total.GRAND
    }

    /** Add message if more than one currency was detected during report run, from the flag
     * `detectedMixedCurrency`.
     * @param   rpt     Report2 object created by search.
     */

    private fun addConstantCurrencyMessageRow(rpt: Report2) {
        if (isDataExportMode) return
        if (shouldSkipTotalsWhenDataExport()) return
        // The message row is written only once the mixed currency flag has been set during the
        // run.
        if (!detectedMixedCurrency) return
        val currRow = rpt.addRow()
        val msgStr = strings.note_constant_currency
        currRow.getCell("account_action")?.text(msgStr)?.styleItalic()
        currRow.getCell("error")?.text(msgStr)
        addRecordKey(currRow, RecordKey.W)?.totalNone()
    }

    /** Adds an error message reporting the count of securities associated with investment accounts that
     * did not report a reportable cost basis.
     * @param   rpt                Report2 object created by search.
     * @param   invalidBasisSecAccts  The count of securities with missing and/or zero cost basis
     */

    private fun addInvalidBasisErrorMessageRow(rpt: Report2, invalidBasisSecAccts: Int) {
        if (isDataExportMode) return
        addSepRow(rpt)
        val currRow = rpt.addRow()
        // The "{num}" placeholder in the message is replaced with the count.
        currRow.getCell("account_action")?.text(strings.note_cost_basis_errors_exist.replace("{num}", invalidBasisSecAccts.toString()))
                ?.also {
                    it.colorNegative()
                    it.styleItalic()
                    it.totalGrandtotal()
                }
        addRecordKey(currRow, RecordKey.W)?.totalNone()
    }

    companion object {
        /** Set to `true` to include grandtotal rows when in data export mode */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
        /**
         * Keys on txnOrTaxDate, not on a list index. allocationDateKey below reuses this key
         * through the allocated position.
         */
        private fun positionIndexKey(p: CostCalculation.Position): Comparable<*> = p.txnOrTaxDate
        private fun positionDateKey(p: CostCalculation.Position): Comparable<*> = p.date
        private fun allocationDateKey(a: CostCalculation.Allocation): Comparable<*> =
            positionIndexKey(a.allocatedPosition)

        /**
         * indexOf returns -1 when the allocated position is not in positions, so such allocations
         * sort ahead of every found one.
         */
        private fun allocationTxnIndexKey(costCalculation: CostCalculation, a: CostCalculation.Allocation): Comparable<*> =
            costCalculation.positions.indexOf(a.allocatedPosition)
    }
}

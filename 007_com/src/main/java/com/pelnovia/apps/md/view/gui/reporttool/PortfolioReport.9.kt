/*
 * Builds portfolio report rows, computing per-period IRR and filling each row's trailing account
 * and record-key cells. computeIRRForStartDate trims a cash-flow list, may prepend the opening
 * balance, runs an XIRR search and hides the result for short positions. The small extension
 * helpers forward to shared formatting and column functions, passing this report's data-export
 * flag. addReportRowTail and addStatusColorAndDescriptionToCells then annotate cells, and both
 * change their output when data-export mode is on.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.MDStrings
import javax.swing.JComboBox
import kotlin.jvm.JvmField

class PortfolioReport : ReportGenerator
{
    companion object {
        private val IRR_LOG: AppLogger = IRR.LOG

        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    // Mutates the caller's cashFlows list in place, then returns the computed IRR, or NaN when the
    // period counts as short.
    private fun computeIRRForStartDate(investCurr: CurrencyType, startDate: Int, startBalance: Long, endBalance: Long,
        cashFlows: MutableList<ROICashFlowEntry>, isAllIRR: Boolean, dateFormat: CustomDateFormat?,
        irrTitle: String, currency: CurrencyType?, acct: Account?, costCalculation: CostCalculation?,
        asOfDate: Int): Double
    {
        val adjustedStartBalance = startBalance
        val adjustedEndBalance = endBalance
        val adjustedStartDate = startDate
        if (isAllIRR) {
            // All-time IRR takes no opening-balance entry, so a nonzero startBalance fails here
            // with IllegalArgumentException.
            require(adjustedStartBalance==0L)
            // Flows dated on startDate itself are kept here because no opening entry stands in for
            // them.
            cashFlows.removeIf { it.dateInt<startDate }
        }
        else {
            // Flows on or before startDate are dropped; the opening balance entry dated startDate
            // is added in their place.
            cashFlows.removeIf { it.dateInt<=startDate }
            val cashFlowEntry = ROICashFlowEntry(adjustedStartDate, adjustedStartBalance, investCurr, startDate, "cf-start", acct as PelnoviaSyncableItem?)
            // A zero opening balance adds no entry; a nonzero one goes at the front so it is the
            // earliest flow.
            if(isNotZero(cashFlowEntry.longValue)) cashFlows.addFirst(cashFlowEntry)
        }
        // Seed the IRR search in the direction the balance moved.
        val guess = if ((adjustedEndBalance-adjustedStartBalance)<0) -0.1 else 0.1
        val irr = IRR(cashFlows, true, irrTitle, currency, acct)
        irr.setCashFlowsStartDate(adjustedStartDate)
        irr.computeIRR(guess, IRR.getXIRRStrategies(), true, true)
        if (IRR_LOG.isEnabled) {
            irr.logIRR(true, true, dateFormat, ",")
        }

        // For a period IRR, the short check starts one step after startDate via
        // incrementDate(startDate, 0, 0, 1), past the opening-balance date.
        val periodStartDate = if (isAllIRR) startDate else DateUtil.incrementDate(startDate, 0, 0, 1)
        // A negative balance at either end marks the period short without consulting
        // costCalculation; a null costCalculation counts as not short.
        val isShort = if (adjustedStartBalance<0 || adjustedEndBalance<0) true
        else costCalculation?.isShortInPeriod(periodStartDate, asOfDate) == true

        return if (isShort) Double.NaN else irr.irr
    }

    private fun shouldSkipTotalsWhenDataExport(): Boolean
        = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

    private fun CurrencyType.formatValue(value: Long, fancy: Boolean): String {
        return formatValue(strings, value, fancy, dec, isDataExportMode, "")
    }

    private fun Int.formatStartDate(): String {
        return formatStartDate(strings, _dateFormat, isDataExportMode, "")
    }

    private fun formatIRR(irr: Double, showPercent: Boolean = false): String {
        return GraphReportUtil.formatIRR(mdGUI, dec, irr, showPercent, isDataExportMode, "")
     }

    private fun ReportRow.skipColumns(fromCol: ColumnType, toCol: ColumnType) {
        // The range is inclusive: from ordinal 2 to ordinal 4 skips 3 cells.
        this.skipCells(toCol.ordinal-fromCol.ordinal+1)
    }

    private fun Report2.forEachColumn(from: ColumnType, to: ColumnType, action: (ReportColumn)->Unit) {
        (minOf(from.ordinal, to.ordinal)..maxOf(from.ordinal, to.ordinal)).forEach {
            getColumn(ColumnType.entries[it].name)?.let { action(it) }
        }
    }

    private fun Report2.forEachColumn(column: ColumnType, action: (ReportColumn)->Unit) {
        forEachColumn(listOf(column)) { action(it) }
    }

    // Columns are looked up by the enum constant's name; names with no matching column are
    // ignored.
    private fun Report2.forEachColumn(list: List<ColumnType>, action: (ReportColumn)->Unit) {
        list.forEach {
            getColumn(it.name)?.let(action)
        }
    }

    private fun Report2.addSepRow(): ReportRow = addSepRow(isDataExportMode)

    private fun CurrencyType.getCurrencySuffix(targetCurr: CurrencyType, alwaysAdd: Boolean): String {
        return getCurrencySuffix(targetCurr, alwaysAdd, isDataExportMode)
    }

    private fun getDecimalsPlacesChoice(initialSelection: Int?, comboChoice: JComboBox<IntDisplayChoice>?=null): JComboBox<IntDisplayChoice> {
        return getDecimalsPlacesChoice(initialSelection, comboChoice, strings)
    }

    // Without an account or filter, the given labels fill the cells and status cells are blanked;
    // otherwise any given label overrides the value derived from the account.
    private fun ReportRow.addReportRowTail(recordKey: RecordKey?, acct: Account?, generalNWFilter: AcctFilter?,
        strings: MDStrings, fullAcctPathLabel: String?=null, baseAcctLabel: String?=null,
        acctTypeLabel: String?=null, errorLabel: String?=null)
    {
        getCell("error")?.text(errorLabel)
        if(acct==null || generalNWFilter==null) {
            getCell("full_account_path")?.text(fullAcctPathLabel)
            getCell("base_account")?.text(baseAcctLabel)
            getCell("account_type")?.text(acctTypeLabel)
            getCell("status")?.text("")
            getCell("incl_networth")?.text("")
        }
        else {
            val base = acct.getParentAtDepth(1)
            getCell("full_account_path")?.text(fullAcctPathLabel?:acct.fullAccountName)
            // The base account is the depth-1 ancestor, attached to the cell as its reference.
            getCell("base_account")?.text(baseAcctLabel?:base?.accountName)?.reference(base)
            getCell("account_type")?.text(acctTypeLabel?:acct.accountType.toString())
            getCell("status")?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
            // Shows "no" only for a net-worth-eligible account that the general net-worth filter
            // does not match.
            getCell("incl_networth")?.text(if (acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else "")
        }
        recordKey?.let { addRecordKey(it) }
    }

    private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
        val labelify = getLabelify(strings.xprt_key)
        val labeled1 = getLabelify(labelify+key.description(strings))
        // descStr joins the labelified key description with the key name in single quotes.
        val descStr = "$labeled1'${key.name}'"
        // The row description is extended only outside data export with debug on; a blank existing
        // description counts as absent.
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            val description = description?.let { it.ifBlank { null } }
            this.description = if (description!=null) {
                "$description; $descStr"
            }
            else descStr
        }
        return getCell("record_key")?.text(key.name)?.description(descStr)
    }

    // Merges cell1's existing description with the status notes and writes the joined text to
    // every given cell, replacing cell2's and cell3's own descriptions.
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean,
        isHidden: Boolean = false, cell1: ReportCell?, cell2: ReportCell?=null,
        cell3: ReportCell?=null)
    {
        if(isDataExportMode) return
        if(cell1==null && cell2==null && cell3==null) return
        val labeled1 = cell1?.description
        val labeled2 = if(!usuallyExcludeNW) null else getLabelify(strings.net_worth) + strings.no
        val labeled3 = if(!isInactive) null else strings.account_is_inactive
        val labeled4 = if(!isHidden) null else strings.hide
        val descList = listOfNotNull(labeled1, labeled2, labeled3, labeled4)
        val description = if(descList.isEmpty()) null else descList.joinToString("; ")
        // Negative coloring for usually-excluded accounts takes the place of inactive or hidden
        // coloring.
        if(!usuallyExcludeNW) {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }
        else {
            // Accounts usually excluded from net worth are colored as negative.
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        }
        description?.let {
            cell1?.description(it)
            cell2?.description(it)
            cell3?.description(it)
        }
    }
}

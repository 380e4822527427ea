/*
 * Inserts subtotal rows into a finished transaction report and fills the key and account columns
 * of those rows. subtotalByCheckNum walks the rows in order and closes a group whenever the check
 * number changes. For each closed group, addSubtotalKey takes its label from subtotalLabel and, in
 * data export mode, fills the grouping column. It then passes the row to addReportRowTail, which
 * ends with addRecordKey. periodStartDate and periodEndDate turn a date into the bounds of its
 * week, month or year for date grouping. currencyType and subtotalByChoice are dereferenced with
 * !!, so both must be set before any subtotals are built.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import java.util.Calendar
import javax.swing.JComboBox
import kotlin.jvm.JvmField
import kotlin.math.min

class TxnReport : ReportGenerator {

    companion object {
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }



    private var accountChoice: AccountSelector? = null
    /**
     * addSubtotalKey calls getItemAt(groupBy), so the item order in this box must line up with the
     * groupBy codes 5 to 8 and the date codes.
     */
    private var subtotalByChoice: JComboBox<String>? = null
    private var currencyType: CurrencyType? = null
    /**
     * addSubtotalKey hands this filter to addReportRowTail only when it found a group account, so
     * the account columns stay blank otherwise.
     */
    private var subtotalNWFilter: AcctFilter? = null


    /**
     * A new group starts only when the check numbers compare unequal and at least one of the two
     * is not an integer. For example, "101" followed by "102" stays in one group, while "101"
     * followed by "ATM" closes the first group.
     */
    private fun subtotalByCheckNum(
        rpt: Report2,
        groupBy: Int,
        useTaxDate: Boolean
    ) {
        var subtotalAmt = 0L
        var lastTxn: AbstractTxn? = null
        var lastWasNum = false

        var i = 0
        var subtotalRow: ReportRow
        var exportTotal = ExportTotal()

        // rowCount is read again on every pass because the inserted rows grow the table. Each
        // insert also advances i, so the loop does not visit the rows it just added.
        while (i < rpt.rowCount) {
            subtotalRow = rpt.createRow()

            val row = rpt.getRow(i)!!
            val item = row.getDefaultReference() as ReportRowItem?
            if (item == null) {
                i++
                continue
            }
            val txn = item.txn
            if (txn == null) {
                i++
                continue
            }
            // The split's parent holds the check number, so every split of one transaction yields
            // the same value.
            val isNum: Boolean = StringUtils.isInteger( txn.getParentTxn().checkNumber )
            if (lastTxn != null &&
                (AccountUtil.compCheckNumBoth(lastTxn as Txn, txn as Txn, true) != 0) &&
                (!isNum || !lastWasNum)) {
                    val cell = subtotalRow.setAmountCell( currencyType!!, subtotalAmt )
                    cell?.colorForAmount( subtotalAmt )?.totalSubtotal()
                    subtotalRow.setSubtotalAmounts(exportTotal)
                    addSubtotalKey(subtotalRow, groupBy, lastTxn, useTaxDate)
                    rpt.insertRow(subtotalRow, i++)
                    // The blank spacer row appears only in the on-screen report, so exported data
                    // has no empty records between groups.
                    if (!isDataExportMode()) {
                        rpt.insertRow(rpt.createRow(), i++)
                    }
                    subtotalAmt = 0L
                    exportTotal = ExportTotal()
            }
            lastWasNum = isNum
            lastTxn = txn
            // Excluded items still set lastTxn and lastWasNum, so they affect where groups break,
            // but their amounts are not added.
            if ( item.isIncluded ) {
                subtotalAmt += item.amount
                exportTotal.add(item)
            }
            i++
        }

        // Emits the subtotal for the last open group. When no row carried a transaction, only the
        // separator row is added.
        if (lastTxn != null) {
            subtotalRow = rpt.createRow()

            val cell = subtotalRow.setAmountCell( currencyType!!, subtotalAmt )
            cell?.colorForAmount( subtotalAmt )?.totalSubtotal()
            subtotalRow.setSubtotalAmounts( exportTotal )
            addSubtotalKey( subtotalRow, groupBy, lastTxn, useTaxDate )
            rpt.insertRow(subtotalRow, -1)
        }
        rpt.addSepRow()
    }


    /**
     * Lets the account selector, if one was created, release its own resources.
     */
    override fun goneAway() {
        if (this.accountChoice != null) {
            accountChoice!!.goneAway()
        }
    }


    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        return isDataExportMode() && !WRITE_DATA_EXPORT_TOTALS
    }


    /**
     * In data export mode, groupBy picks the column that receives the key: 5 category, 6
     * description, 7 check, 8 account, anything else the date. groupAcct is set only for a
     * single-category group or an account group. That decides whether addReportRowTail fills the
     * account hierarchy columns.
     */
    private fun addSubtotalKey(
        subtotalRow: ReportRow,
        groupBy: Int,
        lastTxn: AbstractTxn?,
        useTaxDate: Boolean
    ) {
        var groupAcct: Account? = null
        if ( lastTxn != null ) {
            subtotalRow.getCell("description")
                ?.text( subtotalLabel(groupBy, lastTxn, useTaxDate) + strings.report_total_suffix )
                ?.alignRight()
        }

        if (isDataExportMode() && lastTxn != null) {
            val groupColumn = when (groupBy) {
                5 -> ColumnType.category
                6 -> ColumnType.description
                7 -> ColumnType.check
                8 -> ColumnType.account
                else -> ColumnType.date
            }
            val cell = subtotalRow.getCell( groupColumn.name )
            when(groupBy) {
                5 -> {
                    // A transaction with several other sides has no single category, so the cell
                    // is left empty and later replaced by the none code.
                    groupAcct = if ( lastTxn.otherTxnCount > 1 )
                        null
                    else
                        lastTxn.getOtherTxn(0)!!.account
                    cell?.text( groupAcct?.fullAccountName )
                }
                6 -> cell?.text( SearchReport.stripLineFeeds( lastTxn.description.nullIfBlank ?: GraphReportUtil.getTxnDescription( lastTxn as Txn ) ) )
                7 -> {
                    val checkNum = lastTxn.parentTxn.checkNumber
                    // Integer check numbers were grouped together, so they share the generic
                    // check-number label, while any other text is kept as it is.
                    cell?.text( checkNum.takeIf { !StringUtils.isInteger( it ) } ?: strings.table_column_checknum )
                }
                8 -> {
                    groupAcct = lastTxn.account
                    cell?.text( groupAcct.fullAccountName )
                }
                else -> {
                    if ( cell != null ) {
                        val theDate = if ( useTaxDate ) lastTxn.taxDateInt else lastTxn.dateInt
                        // The period end is capped at the end of the report's date range, so a
                        // partial last period shows the range end instead.
                        val endDate = min( periodEndDate( groupBy, theDate ), dateRanger.dateRange.endDateInt )
                        cell.text( mdGUI.main.preferences.shortDateFormatter.format( endDate ) )
                    }
                }
            }
            // An empty key, such as a blank payee or a split category, becomes the explicit none
            // code, so no key cell in the export is blank.
            if ( cell?.text.isNullOrBlank() ) {
                cell?.text( strings.data_export_code_none )
            }
            cell?.description( subtotalByChoice!!.getItemAt( groupBy ) )
        }
        addReportRowTail( subtotalRow, RecordKey.GST, groupAcct, groupAcct?.let { subtotalNWFilter } ?: null )
    }


    /**
     * Builds the text shown before the total suffix. Splits get a bracketed label and blank payees
     * or check numbers get placeholder strings. For date groups, a GraphInterval from the period
     * start to the period end is used, with title-style text for codes 3 and 4.
     */
    private fun subtotalLabel(
        groupBy: Int,
        txn: AbstractTxn,
        useTaxDate: Boolean
    ) = when( groupBy ) {
        5 -> if ( txn.otherTxnCount > 1 ) "[" + strings.split + "]" else txn.getOtherTxn(0)!!.account.getFullAccountName()
        6 -> ( txn.description.nullIfBlank ?: GraphReportUtil.getTxnDescription( txn as Txn )
                .takeIf{ !StringUtils.isBlank(it) } ?: strings.report_blank_payee )!!
        7 -> {
            val checkNum = txn.parentTxn.checkNumber
            when {
                StringUtils.isBlank( checkNum ) -> strings.report_blank_checknum
                StringUtils.isInteger( checkNum ) -> strings.table_column_checknum
                else -> checkNum
            }
        }
        8 -> txn.account.fullAccountName
        else -> {
            val theDate = if ( useTaxDate) txn.taxDateInt else txn.dateInt
            GraphInterval( mdGUI.main.preferences.shortDateFormatter, false, periodStartDate( groupBy, theDate), periodEndDate( groupBy, theDate ) ).let {
                when ( groupBy ) {
                    3, 4 -> it.toTitleString(mdGUI.preferences.locale)
                    else -> it.toString()
                }
            }!!
        }
    }


    /**
     * Code 2 steps back one day at a time to the first weekday, which takes at most six steps.
     * Code 3 moves to day 1 of the month and code 4 to day 1 of the year. Any other code returns
     * the date unchanged.
     */
    private fun periodStartDate(groupBy: Int, dateInt: Int): Int {
        val cal = DateUtil.makeCal()
        DateUtil.setCalendarDate(cal, dateInt)
        when (groupBy) {
            2 -> {
                while (cal[Calendar.DAY_OF_WEEK] != DateUtil.minDayOfWeek.javaCalValue) {
                    cal.add(Calendar.DAY_OF_WEEK, -1)
                }
            }
            3 -> cal[Calendar.DAY_OF_MONTH] = 1
            4 -> cal[Calendar.DAY_OF_YEAR] = 1
        }
        return DateUtil.convertCalToInt(cal)
    }


    /**
     * For a week this is the week start plus six days. getActualMaximum gives the true last day,
     * so short months and leap years come out right.
     */
    private fun periodEndDate(groupBy: Int, dateInt: Int): Int {
        val cal = DateUtil.makeCal()
        DateUtil.setCalendarDate(cal, dateInt)
        when (groupBy) {
            2 -> {
                while (cal[Calendar.DAY_OF_WEEK] != DateUtil.minDayOfWeek.javaCalValue) {
                    cal.add(Calendar.DAY_OF_WEEK, -1)
                }
                cal.add(Calendar.DATE, 6)
            }
            3 -> cal[Calendar.DAY_OF_MONTH] = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            4 -> cal[Calendar.DAY_OF_YEAR] = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        return DateUtil.convertCalToInt(cal)
    }


    /**
     * Writes the key name into the record_key column, with the translated key description as its
     * tooltip. The description is also appended to the row description, separated by "; ", but
     * only outside export mode when debugging is on. Returns null when the report has no
     * record_key column.
     */
    private fun addRecordKey( row: ReportRow, key: TxnReport.RecordKey ): ReportCell? {
        val descStr = ( strings.xprt_key.labelify + key.description(strings) ).labelify + "'" + key.name + "'"
        if ( !isDataExportMode() && AppDebug.DEBUG.isEnabled ) {
            row.description = row.description?.takeIf { it.isNotBlank() }?.let {"$it; $descStr"} ?: descStr
        }
        return row.getCell("record_key")?.let {
            it.text( key.name )?.description( descStr )
        }
    }


    /**
     * With both an account and a filter, the row gets the account's full path, its top-level
     * ancestor and its depth. It also gets the parent account (only below depth 1), the type and
     * the inactive status. incl_networth says no when the account could count toward net worth but
     * the filter rejects it. Otherwise, only the caller's labels are written and the rest are
     * blanked.
     */
    private fun addReportRowTail(rptRow: ReportRow, rtClass: TxnReport.RecordKey,
        acct: Account?, generalNWFilter: AcctFilter?, fullAcctPathLabel: String? = null,
        baseAcctLabel: String? = null, acctTypeLabel: String? = null) {
        if (acct != null && generalNWFilter != null) {
            val base: Account? = acct.getParentAtDepth(1)
            val depth: Int = acct.depth
            val pad: Account? = acct.takeIf { depth > 1 }?.parentAccount
            rptRow.getCell( "full_account_path" )?.text( fullAcctPathLabel ?: acct.fullAccountName )
            rptRow.getCell( "base_account" )?.let { acctCell ->
                acctCell.text( baseAcctLabel ?: base?.accountName )?.reference( base )
            }
            rptRow.getCell( "parent_account" )?.let { acctCell ->
                acctCell.text( pad?.accountName )?.reference( pad )
            }
            rptRow.getCell( "depth" )?.text( depth.toString() )
            rptRow.getCell( "account_type" )?.text( acctTypeLabel ?: acct.accountType.toString() )
            rptRow.getCell( "status" )?.text( if ( acct.accountOrParentIsInactive ) strings.account_is_inactive else "" )
            rptRow.getCell( "incl_networth" )?.text( if ( acct.isAccountNetWorthEligible && !generalNWFilter.matches( acct ) )
                strings.no else "" )
        } else {
            rptRow.getCell( "full_account_path" )?.text( fullAcctPathLabel )
            rptRow.getCell( "base_account" )?.text( baseAcctLabel )
            rptRow.getCell( "parent_account" )?.text( "" )
            rptRow.getCell( "depth" )?.text( "" )
            rptRow.getCell( "account_type" )?.text( acctTypeLabel )
            rptRow.getCell( "status" )?.text( "" )
            rptRow.getCell( "incl_networth" )?.text( "" )
        }
        addRecordKey( rptRow, rtClass )
    }


    /**
     * Does nothing in export mode or when all three cells are null. The net worth exclusion colors
     * take the place of the inactive coloring. The existing tooltip of fcCell is merged with the
     * flag texts, separated by "; ".
     */
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean = false,
        fcCell: ReportCell?,
        cell2: ReportCell? = null,
        cell3: ReportCell? = null) {
        if ( isDataExportMode() ) {
            return
        }
        if ( fcCell == null && cell2 == null && cell3 == null ) {
            return
        }
        val description = listOfNotNull(
            fcCell?.description,
            if (usuallyExcludeNW) strings.net_worth.labelify + strings.no else null,
            if (isInactive) strings.account_is_inactive else null,
            if (isHidden) strings.hide else null
            ).takeIf { it.isNotEmpty() }?.joinToString("; ")
        if ( usuallyExcludeNW ) {
            fcCell?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            fcCell?.colorInactive(isInactive || isHidden )
            cell2?.colorInactive(isInactive || isHidden )
            cell3?.colorInactive(isInactive || isHidden )
        }
        description?.let {
            fcCell?.description( it )
            cell2?.description( it )
            cell3?.description( it )
        }
    }


    /**
     * Any status other than cleared or reconciling is reported as uncleared. No tooltip is
     * produced in export mode.
     */
    private fun clearedTip( status: AbstractTxn.ClearedStatus ) =
        if ( isDataExportMode() )
            null
        else when (status) {
            AbstractTxn.ClearedStatus.CLEARED -> strings.cleared
            AbstractTxn.ClearedStatus.RECONCILING -> strings.reconciling
            else -> strings.uncleared
        }


    /**
     * Gives a tooltip only when the account's currency is the report's security currency and the
     * displayed amount differs from the transaction's own value. The tooltip shows that raw value,
     * formatted.
     */
    private fun asEnteredTip( txn: AbstractTxn, shown: Long ): String? {
        val curr = txn.account.currencyType
        return if ( !isDataExportMode() &&
            curr == currencyType &&
            curr.currencyType == CurrencyType.Type.SECURITY &&
            txn.value != shown
        ) strings.shares_as_entered.labelify + formatAmount( curr, txn.value, dec ) else null
    }
}

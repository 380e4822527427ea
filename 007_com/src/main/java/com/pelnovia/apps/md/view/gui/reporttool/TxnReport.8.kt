/*
 * Holds the helpers for a transaction report generator: a picker for the number of decimal places,
 * the column and record-key enums with their localized titles, and per-row value holders. In data
 * export mode, two extension helpers on Report2 strip styling and totals from rows and cells and
 * skip separator rows, so the export carries data only. ExportTotal sums report-currency amounts
 * and account amounts row by row. It reports a local total only when a single currency was
 * involved. The companion caches each transaction's report-currency amount so that it is computed
 * once per map.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Txn
import com.pelnovia.apps.md.view.gui.MDStrings
import java.util.HashMap
import java.util.Locale
import javax.swing.JComboBox

class TxnReport : ReportGenerator() {
    private val asofDate = 0

    /**
     * Reuses comboChoice without adding items when one is passed; otherwise it builds 22 entries:
     * an automatic entry with a null value, then 0 through 20. It selects the first entry whose
     * value equals initialSelection, so 3 selects index 4, while an unmatched value such as 25
     * leaves automatic selected.
     */
    private fun getDecimalsPlacesChoice(
            initialSelection: Int?, comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
        val decimalChoice = comboChoice ?: JComboBox<IntDisplayChoice>().also { combo ->
            for (i in listOf<Int?>(null) + (0..20)) {
                val s = i?.toString() ?: strings.automatic
                combo.addItem(IntDisplayChoice(i, s))
            }
        }

        // Resetting first stops a reused combo from keeping an earlier selection when
        // initialSelection is null or matches no entry.
        decimalChoice.setSelectedIndex(0) // auto
        if (initialSelection != null) {
            for (i in 0 until decimalChoice.getItemCount()) {
                if (decimalChoice.getItemAt(i).value == initialSelection) {
                    decimalChoice.setSelectedIndex(i)
                    break
                }
            }
        }
        return decimalChoice
    }

    /**
     * Does nothing outside data export mode; rows or cells that come back null are skipped rather
     * than cleared.
     */
    private fun Report2.clearStylesForExport() {
        if (!isDataExportMode) return

        for (i in 0 until getRowCount()) {
            val row = getRow(i) ?: continue
            row.setDefaultStyle(null)
            row.setDefaultTotal(null)
            for (col in allColumns) {
                val cell = row.cell(col) ?: continue
                cell.color = null
                cell.style = null
                cell.total = null
            }
        }
    }

    /**
     * Returns null in export mode, so callers must accept a null row.
     */
    private fun Report2.addSepRow(): ReportRow? {
        if (!isDataExportMode) return addSeparatorRow()
        return null
    }

    private enum class ColumnType {
        account, date, tax_date, txn_date, date_entered, check, action, split_type, description, memo, category,
        transfer_type, tags, cleared, attachments, ol_fitid, ol_fi_id, view_amount, account_amount, account_currency,
        rate, other_amount, other_currency, ticker, shares_as_entered, shares_today, price, lot_data,
        account_running_balance, rpt_curr_amount, rpt_curr_running_balance, rpt_currency, uuid, full_account_path,
        base_account,
        parent_account, depth, account_type, status, incl_networth, record_key;

        /**
         * The column titles come from MDStrings, except for ol_fitid, ol_fi_id and uuid, which use
         * the enum constant's own name.
         */
        fun getTitle(strings: MDStrings): String {
            return when (this) {
                account -> strings.table_column_account
                date -> strings.table_column_date
                tax_date -> strings.table_column_taxdate
                txn_date -> strings.transaction_date
                date_entered -> strings.sortby_date_entered
                check -> strings.table_column_checknum
                action -> strings.table_column_action
                split_type -> strings.type
                description -> strings.table_column_description
                memo -> strings.table_column_memo
                category -> strings.category
                transfer_type -> strings.transfer_type
                tags -> strings.table_column_tags
                cleared -> strings.table_column_clearedchar
                attachments -> strings.attachments
                ol_fitid, ol_fi_id, uuid -> name
                view_amount -> strings.table_column_amount
                account_amount -> strings.account_amount
                account_currency -> strings.account_currency
                rate -> strings.table_column_rate
                other_amount -> strings.other_amount
                other_currency -> strings.other_currency
                ticker -> strings.table_column_ticker
                shares_as_entered -> strings.shares_as_entered
                shares_today -> strings.table_column_shares_today
                price -> strings.table_column_price
                account_running_balance -> strings.table_column_balance
                rpt_curr_amount -> strings.table_column_amount.addRptCurrSuffix(strings)
                rpt_curr_running_balance -> strings.table_column_balance.addRptCurrSuffix(strings)
                rpt_currency -> strings.report_currency
                lot_data -> strings.lot_data
                full_account_path -> strings.full_account_path
                base_account -> strings.acct_type0
                parent_account -> strings.parent_acct
                depth -> strings.depth
                account_type -> strings.account_type
                status -> strings.status
                incl_networth -> strings.net_worth
                record_key -> strings.export_record_key
            }
        }
    }

    /**
     * Carries one report line; rptAmount defaults to 0 and acctAmount to null, and ExportTotal
     * reads only these two.
     */
    private class ReportRowItem(val txn: AbstractTxn?, val amount: Long, val isIncluded: Boolean,
                                val isSplitLine: Boolean = false, val acctAmount: CurrencyAmount? = null,
                                val rptAmount: Long = 0)

    /**
     * rpt adds every item, while local, localCurr and mixed change only for items that carry an
     * account amount.
     */
    private class ExportTotal {
        var rpt: Long = 0
        var local: Long = 0
        var localCurr: CurrencyType? = null
        var mixed: Boolean = false

        fun add(item: ReportRowItem) {
            rpt += item.rptAmount
            val acct = item.acctAmount ?: return
            // The first currency seen is kept; a later, different one sets mixed, but its amount
            // is still added, so local is only meaningful while mixed is false. Adding 100 in one
            // currency and 50 in another gives local 150 with mixed true.
            if (localCurr == null) {
                localCurr = acct.currency
            } else if (localCurr != acct.currency) {
                mixed = true
            }
            local += acct.amount
        }

        // get the amount in local currency if there was only one currency involved, or else null
        fun getLocalAmount(): CurrencyAmount? {
            // Also null when no added item had an account amount, because localCurr stays null.
            return localCurr?.takeIf { !mixed }?.let { CurrencyAmount(it, local) }
        }
    }

    /**
     * toString returns the label so the combo box shows it, while value carries the chosen number.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }

    private enum class RecordKey {
        TR, TRS, SB, CB, GST, GT;

        /**
         * Maps each record key to its localized export description.
         */
        fun description(strings: MDStrings): String {
            return when (this) {
                TR -> strings.xprt_key_tr
                TRS -> strings.xprt_key_trs
                SB -> strings.xprt_key_sb
                CB -> strings.xprt_key_cb
                GST -> strings.xprt_key_gst
                GT -> strings.xprt_key_gt
            }
        }
    }

    companion object {
        private fun String.addRptCurrSuffix(strings: MDStrings): String {
            // Lowercases with the default locale, so "Amount" with a label "Report Currency"
            // becomes "Amount (report currency)".
            return this + " (" + strings.report_currency.lowercase(Locale.getDefault()) + ")"
        }

        private fun generateRptAmt(
                rptAmts: HashMap<Txn, Long>, reportCurr: CurrencyType, report: TxnReport, t: Txn): Long {
            // The map is keyed only by transaction, so a later call for the same transaction
            // returns the cached amount even if reportCurr differs.
            return rptAmts.getOrPut(t) {
                SearchReport.amountIn(reportCurr, t as AbstractTxn, t.dateInt, report.asofDate)
            }
        }
    }
}

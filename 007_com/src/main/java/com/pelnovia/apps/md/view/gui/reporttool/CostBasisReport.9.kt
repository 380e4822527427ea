/*
 * Defines a cost basis report generator and the nested types it builds on. BasisTypeFilter picks
 * which basis method to show from a stored method ID. ColumnType fixes each column's alignment,
 * its visibility flags and its localized title. Totalizer sums cost basis and cash into one target
 * currency as of a fixed date. RecordKey names export row kinds. A list renderer shows securities
 * by name and ticker. The filter labels stay as raw method IDs until updateStrings runs, so it
 * must be called before the filter is shown.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList

/** Generates a report containing cost basis. */
class CostBasisReport : ReportGenerator() {
    companion object

    // ----------------------------------------------- Constants -----------------------------------------------

    private enum class BasisTypeFilter(val methodID: String) {
        /**
         * Each constant carries the method ID that is stored under PARAM_KEY and matched by
         * fromMethodID.
         */
        both("both"), lotOnly("lot"), avgOnly("avg");

        /**
         * Starts as the method ID and is overwritten by updateStrings. Enum constants are single
         * shared objects, so a new label affects every user of the filter.
         */
        var label: String = methodID
        override fun toString() = label

        companion object {
            const val PARAM_KEY = "basis_type"
            val DEFAULT_METHOD = both
            /**
             * Scans the constants in order and returns the first whose method ID matches. A null,
             * empty or unknown ID falls back to both. For example, "lot" gives lotOnly, while
             * "fifo" gives both.
             */
            fun fromMethodID(id: String?): BasisTypeFilter {
                for (opt in entries) if (opt.methodID == id) return opt
                return DEFAULT_METHOD
            }

            /**
             * After this call, toString returns the localized text instead of the method ID. List
             * components that display the enum depend on that.
             */
            fun updateStrings(strings: MDStrings) {
                both.label = strings.show_all_basis_types
                lotOnly.label = strings.only_show_lot_matching_accts
                avgOnly.label = strings.only_show_average_cost_accts
            }
        }
    }

    // ----------------------------------- Columns ---------------------------------

    private enum class ColumnType(val align: CellStyle.Alignment = CellStyle.Alignment.LEFT,
                                  val canHide: Boolean = false,
                                  val onlyExport: Boolean = false,
                                  val onlyNonExport: Boolean = false,
                                  val hideIfBlank: Boolean = false) {
        /**
         * account_action is flagged onlyNonExport, while account, security, ticker and basis_type
         * are flagged onlyExport. A column with neither flag, such as date, carries no
         * restriction.
         */
        account_action(onlyNonExport = true),
        account(onlyExport = true),
        security(onlyExport = true),
        ticker(onlyExport = true),
        basis_type(onlyExport = true),
        action(onlyExport = true),
        date,
        tax_date(hideIfBlank = true),
        txn_date(hideIfBlank = true),
        shares(align = CellStyle.Alignment.RIGHT),
        shares_adjusted(align = CellStyle.Alignment.RIGHT, hideIfBlank = true),
        basis_acct_curr(align = CellStyle.Alignment.RIGHT, hideIfBlank = true),
        total_acct_curr(align = CellStyle.Alignment.RIGHT, onlyNonExport = true, hideIfBlank = true),
        acct_currency(onlyExport = true),
        basis_rpt_curr(align = CellStyle.Alignment.RIGHT),
        total_rpt_curr(align = CellStyle.Alignment.RIGHT, onlyNonExport = true),
        rpt_currency(onlyExport = true),
        error(onlyExport = true),
        full_account_path(onlyExport = true),
        base_account(onlyExport = true),
        account_type(onlyExport = true),
        status(onlyExport = true),
        incl_networth(onlyExport = true),
        record_key(onlyExport = true);

        /**
         * The when covers every constant, so adding a column without a branch fails to compile.
         * The account-currency and report-currency columns share one title for basis and one for
         * running total.
         */
        fun title(strings: MDStrings) = when (this) {
            account_action -> strings.table_column_account_action
            account -> strings.account
            security -> strings.sec_name
            ticker -> strings.table_column_ticker
            basis_type -> strings.lot_average_flag
            action -> strings.table_column_action
            date -> strings.table_column_date
            tax_date -> strings.table_column_taxdate
            txn_date -> strings.transaction_date
            shares -> strings.table_column_shares
            shares_adjusted -> strings.shares_adjusted
            basis_acct_curr, basis_rpt_curr -> strings.table_column_cost_basis
            total_acct_curr, total_rpt_curr -> strings.table_column_running_total
            acct_currency -> strings.account_currency
            rpt_currency -> strings.report_currency
            error -> strings.error
            full_account_path -> strings.full_account_path
            base_account -> strings.acct_type0
            account_type -> strings.account_type
            status -> strings.status
            incl_networth -> strings.net_worth
            record_key -> strings.export_record_key
        }
    }

    /**
     * Holds the same basis amount twice: in the holding's own currency and converted to the target
     * currency.
     */
    private data class HoldCostBasisResult(val localBasis: Long, val localCurr: CurrencyType,
                                           val targetBasis: Long, val targetCurr: CurrencyType)

    /**
     * Each added amount is converted to targetCurrency at asOfDate before it is summed. This keeps
     * costBasis and cash in a single currency and lets them be added together.
     */
    private class Totalizer(private val targetCurrency: CurrencyType, val asOfDate: Int) {
        var costBasis = 0L
            private set
        var cash = 0L
            private set
        /**
         * Recomputed on every read, so it always reflects the latest additions.
         */
        val grandTotal get() = costBasis + cash

        fun addCostBasis(amount: Long, fromCurrency: CurrencyType) {
            // A repeated call with the same amount adds it again, because nothing is deduplicated.
            costBasis += CurrencyUtil.convertValue(amount, fromCurrency, targetCurrency, asOfDate)
        }

        fun addCash(amount: Long, fromCurrency: CurrencyType) {
            cash += CurrencyUtil.convertValue(amount, fromCurrency, targetCurrency, asOfDate)
        }
    }

    /**
     * The when in description covers every constant, so a new key needs its own string branch.
     */
    private enum class RecordKey {
        AH, SH, SAR, SARRA, SARCA, SARLOT, SARLOTRA, SST, CAT,
        W,
        AT, CGT, RST, GT, GTLOT, GTAVG;

        fun description(strings: MDStrings) = when (this) {
            AH -> strings.xprt_key_ah
            SH -> strings.xprt_key_sh
            SAR -> strings.xprt_key_sar
            SARRA -> strings.xprt_key_sarra
            SARCA -> strings.xprt_key_sarca
            SARLOT -> strings.xprt_key_sarlot
            SARLOTRA -> strings.xprt_key_sarlotra
            SST -> strings.xprt_key_sst
            CAT -> strings.xprt_key_cat
            W -> strings.xprt_key_w
            AT -> strings.xprt_key_at
            CGT -> strings.xprt_key_cgt
            RST -> strings.xprt_key_rst
            GT -> strings.xprt_key_gt
            GTLOT -> strings.xprt_key_gtlot
            GTAVG -> strings.xprt_key_gtavg
        }
    }

    // ----------------------------------------------- Custom Components -----------------------------------------------

    /** Renderer for list of securities. */
    class SecurityListCellRenderer(mdGUI: PelnoviaGUI) : DefaultListCellRenderer() {
        /**
         * Read once, when the renderer is constructed. A later change to mdGUI.colors does not
         * reach an existing renderer.
         */
        private val grey = mdGUI.colors.secondaryTextFG

        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            // Only CurrencyType values rendered as a JLabel are reformatted. Other values keep the
            // default text and colours. For example, name "Acme" with ticker "ACM" shows as "Acme
            // (ACM)".
            if (comp is JLabel && value is CurrencyType) {
                comp.text = value.name + " (" + value.tickerSymbol + ")"
                // Hidden securities are grey unless selected. With a null list, the foreground
                // becomes null.
                comp.foreground = (if (isSelected) list?.selectionForeground
                                   else if (value.hideInUI) grey
                                   else list?.foreground)
                // The label is opaque only when selected, so the selection background marks the
                // selected row.
                comp.isOpaque = isSelected
            }
            // Returns the component from the superclass, changed in place for securities.
            return comp
        }
    }
}

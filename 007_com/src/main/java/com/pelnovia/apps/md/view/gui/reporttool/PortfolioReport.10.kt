/*
 * Builds a portfolio report and holds everything it needs: the root account, column settings, an
 * output file name, two currencies, an export switch, an IRR-hiding switch and a log buffer. The
 * nested enum lists every column the report can hold, in a fixed order. Each column carries its
 * cell alignment and six visibility or heading flags. It can also produce a localized heading and
 * an optional explanatory note from an MDStrings instance. The l_ columns and t_ columns form two
 * parallel regions that share most headings, with one region on each side of currency_separator.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDStrings
import java.text.SimpleDateFormat

/**
 * The constructor only stores its arguments. The asExport and hideIrr values are kept as given and
 * are not read by anything in the enum below. The log StringBuffer is shared with the caller, so
 * text written to it stays visible outside the report.
 */
class PortfolioReport(
    private val root: RootAccount,
    private val colSettings: ColumnSettings,
    private val fileName: String,
    private val base: CurrencyType,
    private val stable: CurrencyType,
    private val asExport: Boolean,
    private val hideIrr: Boolean,
    private val log: StringBuffer
) : ReportGenerator() {
    /**
     * One ISO-style year-month-day formatter serves the whole report instance. SimpleDateFormat
     * keeps mutable state, so a single instance should not be used from several threads at once.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    /** The report's columns, with their alignment and visibility flags. */
    @Suppress("PropertyName")
    private enum class ColumnType(
        val align: CellStyle.Alignment,
        val canHide: Boolean,
        val onlyExport: Boolean,
        val onlyNonExport: Boolean,
        val hideIfBlank: Boolean,
        val cashFlows: Boolean,
        val splitHeading: Boolean,
    ) {
        // The arguments are positional, in this order: align, canHide, onlyExport, onlyNonExport,
        // hideIfBlank, cashFlows, splitHeading. Reordering the constructor parameters would
        // silently change the meaning of every entry. For example, account is export-only, and
        // cost_basis_error is the reverse: non-export-only and hidden if blank.
        account(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        security_acct(CellStyle.Alignment.LEFT, false, false, false, false, false, false),
        cash_flow_label(CellStyle.Alignment.LEFT, false, true, false, true, true, false),
        cost_basis_error(CellStyle.Alignment.CENTER, false, false, true, true, false, false),

        sec_start_date(CellStyle.Alignment.LEFT, true, false, false, false, false, false),
        ticker(CellStyle.Alignment.LEFT, false, false, false, false, false, false),
        basis_type(CellStyle.Alignment.LEFT, true, true, false, false, false, false),

        shares(CellStyle.Alignment.RIGHT, false, false, false, false, false, false),
        price(CellStyle.Alignment.RIGHT, false, false, false, false, false, false),

        l_currency(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        l_basis(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        l_unrealised_gains(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        l_balance(CellStyle.Alignment.RIGHT, false, false, false, false, false, false),
        /* IRR columns for the local region
         */
        l_irr1(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        l_irr3(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        l_irr5(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        l_irr_all(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),

        /* include cash flows for the local region - these are in local currency
         */
        l_cashflow_1_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_1_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_1_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        l_cashflow_3_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_3_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_3_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        l_cashflow_5_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_5_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_5_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        l_cashflow_all_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_all_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        l_cashflow_all_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        currency_separator(CellStyle.Alignment.CENTER, false, false, true, false, false, false),

        t_currency(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        t_basis(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        t_unrealised_gains(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        t_balance(CellStyle.Alignment.RIGHT, false, false, false, false, false, false),

        t_irr1(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        t_irr3(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        t_irr5(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),
        t_irr_all(CellStyle.Alignment.RIGHT, false, false, false, false, false, true),

        /* include cash flows for the transformed region - these are in transformed currency
         */

        t_cashflow_1_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_1_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_1_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        t_cashflow_3_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_3_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_3_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        t_cashflow_5_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_5_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_5_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        t_cashflow_all_txn_type(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_all_date(CellStyle.Alignment.LEFT, false, false, false, false, true, true),
        t_cashflow_all_value(CellStyle.Alignment.RIGHT, false, false, false, false, true, true),

        error(CellStyle.Alignment.LEFT, false, true, false, false, false, false),

        // common data fields for export
        full_account_path(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        base_account(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        account_type(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        status(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        incl_networth(CellStyle.Alignment.LEFT, false, true, false, false, false, false),
        record_key(CellStyle.Alignment.LEFT, false, true, false, false, false, false);

        // Maps each constant to a localized heading through MDStrings properties. Several
        // constants share a heading, so two columns can show identical text. For example, l_basis
        // and t_basis both map to table_column_cost_basis, and only the surrounding currency
        // columns tell the two regions apart.
        fun title(r: MDStrings): String {
            return when (this) {
                account -> r.account
                security_acct -> r.sec
                cash_flow_label -> r.report_cash_flow
                // The cost-basis error column gets an empty heading. Its flags mark it as
                // non-export only and hidden when blank.
                cost_basis_error -> ""
                sec_start_date -> r.report_begindate
                ticker -> r.table_column_ticker
                basis_type -> r.lot_average_flag

                // These titles belong to the export-only fields declared last in the enum. They
                // are grouped here so that every constant still has a branch.
                account_type -> r.account_type
                base_account -> r.acct_type0
                status -> r.status
                incl_networth -> r.net_worth
                full_account_path -> r.full_account_path
                record_key -> r.export_record_key

                shares -> r.table_column_shares

                // The two currency columns are the only l_/t_ pair with different headings,
                // account_currency versus report_currency. That difference is what labels each
                // region.
                l_currency -> r.account_currency
                l_basis -> r.table_column_cost_basis
                l_unrealised_gains -> r.invst_unrealised_gains
                l_balance -> r.table_column_balance

                price -> r.table_column_price

                t_currency -> r.report_currency
                t_basis -> r.table_column_cost_basis
                t_unrealised_gains -> r.invst_unrealised_gains
                t_balance -> r.table_column_balance

                // Each IRR period uses one heading for both regions. The period is the only part
                // of the text that varies between the four IRR columns.
                l_irr1, t_irr1 -> r.table_column_irr_1yr
                l_irr3, t_irr3 -> r.table_column_irr_3yr
                l_irr5, t_irr5 -> r.table_column_irr_5yr
                l_irr_all, t_irr_all -> r.table_column_irr_all

                // Cash-flow headings join a shared label with a period suffix. For example,
                // cashflow_txn_type "Type" plus " 1" becomes "Type 1", and the local and
                // transformed columns for the same period produce the same string.
                l_cashflow_1_txn_type, t_cashflow_1_txn_type -> r.cashflow_txn_type + " 1"
                l_cashflow_1_date, t_cashflow_1_date -> r.cashflow_date + " 1"
                l_cashflow_1_value, t_cashflow_1_value -> r.cashflow_value + " 1"
                l_cashflow_3_txn_type, t_cashflow_3_txn_type -> r.cashflow_txn_type + " 3"
                l_cashflow_3_date, t_cashflow_3_date -> r.cashflow_date + " 3"
                l_cashflow_3_value, t_cashflow_3_value -> r.cashflow_value + " 3"
                l_cashflow_5_txn_type, t_cashflow_5_txn_type -> r.cashflow_txn_type + " 5"
                l_cashflow_5_date, t_cashflow_5_date -> r.cashflow_date + " 5"
                l_cashflow_5_value, t_cashflow_5_value -> r.cashflow_value + " 5"
                // The all-time period uses the localized r.all word instead of a number. It is
                // joined with a single space, so "Date" and "All" give "Date All".
                l_cashflow_all_txn_type, t_cashflow_all_txn_type -> r.cashflow_txn_type + " " + r.all
                l_cashflow_all_date, t_cashflow_all_date -> r.cashflow_date + " " + r.all
                l_cashflow_all_value, t_cashflow_all_value -> r.cashflow_value + " " + r.all

                // The separator heading is a literal dash rather than a localized string, so it
                // looks the same in every language.
                currency_separator -> "-"

                // This when is an expression over the enum and has no else branch. Kotlin
                // therefore demands a branch for every constant, and adding a column without a
                // title here fails to compile.
                error -> r.error
            }
        }

        // Returns an explanatory note for a column, or null when the column has none. The else
        // branch means new constants silently get no note. Callers have to handle null.
        fun description(r: MDStrings): String? {
            return when (this) {
                l_irr1, l_irr3, l_irr5, l_irr_all, t_irr1, t_irr3, t_irr5, t_irr_all -> r.note_irr

                // Only the value columns of each cash-flow triple carry the cash-flow note. The
                // txn_type and date columns fall through to null.
                l_cashflow_1_value, l_cashflow_3_value, l_cashflow_5_value, l_cashflow_all_value -> r.note_cashflows

                // The separator and the transformed-region currency column share the
                // constant-currency note. The local currency column l_currency has no note.
                currency_separator, t_currency -> r.note_constant_currency

                // The transformed value columns reuse the same note text as the local ones on the
                // line above. No wording in the notes tells the two currency regions apart.
                t_cashflow_1_value, t_cashflow_3_value, t_cashflow_5_value, t_cashflow_all_value -> r.note_cashflows

                else -> null
            }

        }
    }

}

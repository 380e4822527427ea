/*
 * Defines the investment performance report's columns as an enum whose declaration order sets each
 * column's ordinal position. Each entry carries layout flags, a localized title and an optional
 * explanatory note, both read from an MDStrings instance. The companion helpers work on those
 * ordinals and names. One skips a span of cells in a ReportRow. The others look up matching
 * columns in a Report2 and run an action on each one found. Reordering, inserting or removing
 * entries changes what every ordinal range covers, so enum order and the order of row cells have
 * to change together.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Alignment
import kotlin.math.max
import kotlin.math.min

// Investment performance report. The private ColumnType enum describes each report
// column and maps it to its title and description, and the companion helpers walk
// columns of a report.
@Suppress("MemberVisibilityCanBePrivate", "unused")
class InvestmentPerformanceReport : ReportGenerator() {
    /**
     * Every flag defaults to false and alignment defaults to LEFT, so each entry lists only its
     * exceptions. No entry sets both onlyExport and onlyNonExport.
     */
    @Suppress("ClassName")
    private enum class ColumnType(
        val align: Alignment = Alignment.LEFT,
        val canHide: Boolean = false,
        val onlyExport: Boolean = false,
        val onlyNonExport: Boolean = false,
        val hideIfBlank: Boolean = false,
        val cashFlows: Boolean = false,
        val splitHeading: Boolean = false,
    ) {
        /**
         * Ordinals run from 0 here to 52 at record_key. The range helpers below index entries by
         * these ordinals.
         */
        account(onlyExport = true),
        security_acct,
        ticker(canHide = true, onlyExport = true),
        basis_type(canHide = true, onlyExport = true),
        cash_flow_label(onlyExport = true, hideIfBlank = true, cashFlows = true),
        /**
         * Centered and shown only outside exports. Its title is an empty string, so the heading
         * cell is blank.
         */
        cost_basis_error(Alignment.CENTER, onlyNonExport = true, hideIfBlank = true),
        sec_start_date(canHide = true),
        /**
         * The l_ block runs from here to l_cashflow_value, ordinals 7 to 25. The t_ block,
         * ordinals 27 to 45, mirrors it entry for entry with the same flags. A span in one block
         * is therefore as wide as the matching span in the other: for example, 19 cells from
         * currency to cashflow_value.
         */
        l_currency(onlyExport = true),
        l_opening_balance(Alignment.RIGHT),
        l_opening_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        l_opening_ur_gains(Alignment.RIGHT, canHide = true, splitHeading = true),
        l_buys(Alignment.RIGHT),
        l_sells(Alignment.RIGHT),
        l_income(Alignment.RIGHT),
        l_realised_gains(Alignment.RIGHT, splitHeading = true),
        l_delta_ur_gains(Alignment.RIGHT, splitHeading = true),
        l_adj_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        l_ending_balance(Alignment.RIGHT, splitHeading = true),
        l_ending_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        l_ending_ur_gains(Alignment.RIGHT, splitHeading = true),
        l_return_amount(Alignment.RIGHT, splitHeading = true),
        l_return_rate(Alignment.RIGHT, splitHeading = true),
        l_irr(Alignment.RIGHT, splitHeading = true),
        l_cashflow_txn_type(cashFlows = true, splitHeading = true),
        l_cashflow_date(cashFlows = true, splitHeading = true),
        l_cashflow_value(Alignment.RIGHT, cashFlows = true, splitHeading = true),
        /**
         * Sits at ordinal 26, between the two currency blocks, so a range spanning both blocks
         * also covers this entry.
         */
        currency_separator(Alignment.CENTER, onlyNonExport = true),
        t_currency(onlyExport = true),
        t_opening_balance(Alignment.RIGHT),
        t_opening_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        t_opening_ur_gains(Alignment.RIGHT, canHide = true, splitHeading = true),
        t_buys(Alignment.RIGHT),
        t_sells(Alignment.RIGHT),
        t_income(Alignment.RIGHT),
        t_realised_gains(Alignment.RIGHT, splitHeading = true),
        t_delta_ur_gains(Alignment.RIGHT, splitHeading = true),
        t_adj_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        t_ending_balance(Alignment.RIGHT, splitHeading = true),
        t_ending_cost_basis(Alignment.RIGHT, canHide = true, splitHeading = true),
        t_ending_ur_gains(Alignment.RIGHT, splitHeading = true),
        t_return_amount(Alignment.RIGHT, splitHeading = true),
        t_return_rate(Alignment.RIGHT, splitHeading = true),
        t_irr(Alignment.RIGHT, splitHeading = true),
        t_cashflow_txn_type(cashFlows = true, splitHeading = true),
        t_cashflow_date(cashFlows = true, splitHeading = true),
        t_cashflow_value(Alignment.RIGHT, cashFlows = true, splitHeading = true),
        /**
         * A trailing group of export-only columns, ordinals 46 to 52.
         */
        error(onlyExport = true),
        full_account_path(onlyExport = true),
        base_account(onlyExport = true),
        account_type(onlyExport = true),
        status(onlyExport = true),
        incl_networth(onlyExport = true),
        record_key(onlyExport = true),
        ;

        /**
         * The when has no else branch, so any new entry without a title branch stops the build.
         * Most titles come from MDStrings, but cost_basis_error and currency_separator return
         * fixed literals.
         */
        fun title(strings: MDStrings): String {
            return when (this) {
                account -> {
                    strings.account
                }

                security_acct -> {
                    strings.sec
                }

                ticker -> {
                    strings.table_column_ticker
                }

                basis_type -> {
                    strings.lot_average_flag
                }

                cash_flow_label -> {
                    strings.report_cash_flow
                }

                // An empty title, matching the centered, non-export column that holds it.
                cost_basis_error -> {
                    ""
                }

                sec_start_date -> {
                    strings.report_begindate
                }

                // Of all the l_/t_ pairs, only the currency pair uses different strings:
                // account_currency here and report_currency for t_currency. Every other pair
                // shares one title.
                l_currency -> {
                    strings.account_currency
                }

                l_opening_balance -> {
                    strings.opening_balance
                }

                l_opening_cost_basis -> {
                    strings.report_cost_basis_start
                }

                l_opening_ur_gains -> {
                    strings.invst_unrealised_gains_start
                }

                l_buys -> {
                    strings.table_column_buys
                }

                l_sells -> {
                    strings.table_column_sales
                }

                l_income -> {
                    strings.report_incomes
                }

                l_realised_gains -> {
                    strings.report_capital_gains
                }

                l_delta_ur_gains -> {
                    strings.invst_unrealised_gains_delta
                }

                l_adj_cost_basis -> {
                    strings.adj_cost_basis
                }

                l_ending_balance -> {
                    strings.ending_balance
                }

                l_ending_cost_basis -> {
                    strings.report_cost_basis_end
                }

                l_ending_ur_gains -> {
                    strings.invst_unrealised_gains_end
                }

                l_return_amount -> {
                    strings.table_column_return_period
                }

                l_return_rate -> {
                    strings.table_column_return_rate
                }

                l_irr -> {
                    strings.table_column_irr
                }

                l_cashflow_txn_type -> {
                    strings.cashflow_txn_type
                }

                l_cashflow_date -> {
                    strings.cashflow_date
                }

                l_cashflow_value -> {
                    strings.cashflow_value
                }

                currency_separator -> {
                    "-"
                }

                // The heading for the t_ block's currency differs from l_currency's, letting the
                // two blocks be told apart in an export.
                t_currency -> {
                    strings.report_currency
                }

                t_opening_balance -> {
                    strings.opening_balance
                }

                t_opening_cost_basis -> {
                    strings.report_cost_basis_start
                }

                t_opening_ur_gains -> {
                    strings.invst_unrealised_gains_start
                }

                t_buys -> {
                    strings.table_column_buys
                }

                t_sells -> {
                    strings.table_column_sales
                }

                t_income -> {
                    strings.report_incomes
                }

                t_realised_gains -> {
                    strings.report_capital_gains
                }

                t_delta_ur_gains -> {
                    strings.invst_unrealised_gains_delta
                }

                t_adj_cost_basis -> {
                    strings.adj_cost_basis
                }

                t_ending_balance -> {
                    strings.ending_balance
                }

                t_ending_cost_basis -> {
                    strings.report_cost_basis_end
                }

                t_ending_ur_gains -> {
                    strings.invst_unrealised_gains_end
                }

                t_return_amount -> {
                    strings.table_column_return_period
                }

                t_return_rate -> {
                    strings.table_column_return_rate
                }

                t_irr -> {
                    strings.table_column_irr
                }

                t_cashflow_txn_type -> {
                    strings.cashflow_txn_type
                }

                t_cashflow_date -> {
                    strings.cashflow_date
                }

                t_cashflow_value -> {
                    strings.cashflow_value
                }

                error -> {
                    strings.error
                }

                full_account_path -> {
                    strings.full_account_path
                }

                base_account -> {
                    strings.acct_type0
                }

                account_type -> {
                    strings.account_type
                }

                status -> {
                    strings.status
                }

                incl_networth -> {
                    strings.net_worth
                }

                record_key -> {
                    strings.export_record_key
                }
            }
        }

        /**
         * Returns a note only for the listed entries and null for all others through the else
         * branch, so callers must handle null. Each l_/t_ pair in this list shares the same note.
         */
        fun description(strings: MDStrings): String? {
            return when (this) {
                l_opening_balance,
                t_opening_balance,
                -> strings.note_opening_balance


                l_buys,
                t_buys,
                -> strings.note_buys_includes


                l_income,
                t_income,
                -> strings.note_income_includes


                l_delta_ur_gains,
                t_delta_ur_gains,
                -> strings.note_delta


                l_adj_cost_basis,
                t_adj_cost_basis,
                -> strings.note_adj_cost_basis


                l_ending_balance,
                t_ending_balance,
                -> strings.note_ending_balance


                l_return_amount,
                t_return_amount,
                -> strings.note_return_amt_formula


                l_return_rate,
                t_return_rate,
                -> strings.note_return_pct_formula


                l_irr,
                t_irr,
                -> strings.note_irr


                l_cashflow_value,
                t_cashflow_value,
                -> strings.note_cashflows


                // l_currency is not listed, so it gets null while t_currency and the separator
                // share one note.
                currency_separator,
                t_currency,
                -> strings.note_constant_currency


                else -> null
            }
        }
    }
    /**
     * The helpers are private extension functions on ReportRow and Report2, visible only inside
     * this class.
     */
    companion object {
        @Suppress("KotlinConstantConditions", "DuplicatedCode")
        private fun ReportRow.skipColumns(
            fromCol: ColumnType,
            toCol: ColumnType,
        ) {
            // The count includes both ends. For skipColumns(l_opening_balance, l_income), ordinals
            // 8 and 13 give 13 - 8 + 1 = 6 cells. Cells are counted by ordinal alone, whether or
            // not each column is onlyExport, onlyNonExport or hidden. fromCol must not come after
            // toCol, because this helper does not reorder its bounds the way forEachColumn does.
            skipCells(toCol.ordinal - fromCol.ordinal + 1)
        }

        private fun Report2.forEachColumn(
            from: ColumnType,
            to: ColumnType,
            action: (column: ReportColumn) -> Unit,
        ) {
            // Taking min and max lets the bounds be given in either order. For
            // forEachColumn(t_irr, t_buys), ordinals 42 and 31 become the inclusive range 31..42,
            // which visits 12 entries.
            val start = min(from.ordinal, to.ordinal)
            val end = max(from.ordinal, to.ordinal)

            for (i in start..end) {
                // Each ordinal in start..end is a valid index into entries. The column is looked
                // up by the entry's name, and entries where getColumn returns null are skipped
                // without calling action.
                getColumn(ColumnType.entries[i].name)?.let(action)
            }
        }

        private fun Report2.forEachColumn(
            column: ColumnType,
            action: (column: ReportColumn) -> Unit,
        ) {
            // Wraps the single column in a list so the lookup and null handling stay in one place.
            forEachColumn(listOf(column), action)
        }

        private fun Report2.forEachColumn(
            columns: List<ColumnType>,
            action: (column: ReportColumn) -> Unit,
        ) {
            // Columns are visited in list order, not ordinal order. A column listed twice gets
            // action twice, and an empty list does nothing.
            for (c in columns) {
                // As with the range form, a name that getColumn does not resolve is skipped
                // without calling action.
                getColumn(c.name)?.let(action)
            }
        }
    }
}

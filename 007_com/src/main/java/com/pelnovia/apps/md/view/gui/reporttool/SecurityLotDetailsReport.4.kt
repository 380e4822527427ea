/*
 * Configures the column layout of a lot-level sale detail report. buildColumns walks every
 * ColumnID entry and adds one Report2 column per entry, setting its title, tooltip, alignment and
 * visibility. Titles and visibility depend on the inherited isDataExportMode flag and on four
 * private settings held by the class: showAllColumns, useTaxDate, showStLt and targetCurrency.
 * Each setting is read while its column is added, so all of them must hold their final values
 * before buildColumns runs. Amount columns come in account-currency and report-currency pairs, and
 * in GUI mode the report-currency titles require targetCurrency to be non-null.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType

/**
 * Passes the label key report.labels.sec_lot_sale_detail to ReportGenerator along with the
 * possibly null plugin.
 */
class SecurityLotDetailsReport(theApp: MDPlugin?) : ReportGenerator(theApp, "report.labels.sec_lot_sale_detail") {

    /**
     * When true, GUI mode also shows the ticker, split factor, price and original cost basis
     * columns; export mode shows those regardless. Starts false.
     */
    private var showAllColumns = false

    /**
     * Selects which date fills the date column. True means the tax date, which also hides the
     * separate tax_date column and reveals txn_date; false does the reverse.
     */
    private var useTaxDate = false

    /**
     * Controls lt_st_classification and every _st, _lt and _et gain column in both currencies;
     * when false, these are hidden in export mode as well.
     */
    private var showStLt = false

    /**
     * Currency whose suffix is appended to report-currency titles in GUI mode. It is dereferenced
     * with !!, so it must be set before buildColumns runs outside export mode, or a
     * NullPointerException is thrown.
     */
    private var targetCurrency: CurrencyType? = null

    // Adds one column per ColumnID with its title, visibility, alignment and tip.
    private fun buildColumns(report: Report2) {
        // ColumnID.entries keeps enum declaration order, so the order of the enum constants fixes
        // the order in which columns are added, not the order of the when branches below.
        for (colID in ColumnID.entries) {
            //hidden() = The column will not appear in the displayed columns, unless the user selects it.
            //hideIfBlank() = The column will not appear in the displayed columns if it contains only blanks.
            @Suppress("KotlinConstantConditions")
            when (colID) {
                // Works the opposite way from the export-only columns: account_action is hidden in
                // export mode and shown in the GUI, while account, security and similar columns
                // are hidden in the GUI and shown in export.
                ColumnID.account_action -> report.addColumn(colID.name).title(strings.table_column_account_action).hidden(isDataExportMode).hideIfBlank(false)
                ColumnID.account -> report.addColumn(colID.name).title(strings.account)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.security -> report.addColumn(colID.name).title(strings.sec_name)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                // Worked case: in the GUI with showAllColumns false, this gives hidden(!(false ||
                // false)) = hidden(true); in export mode, or with showAllColumns true, it gives
                // hidden(false). The same test gates split factor, prices and original cost basis.
                ColumnID.ticker -> report.addColumn(colID.name).title(strings.table_column_ticker)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(false)
                ColumnID.basis_type -> report.addColumn(colID.name).title(strings.lot_average_flag)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.action -> report.addColumn(colID.name).title(strings.table_column_action)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                // The title depends on the mode. The GUI uses the generic date title and puts the
                // tax-or-transaction meaning in the description, while export names the column
                // directly; for example, useTaxDate true in export gives the tax-date title and no
                // description.
                ColumnID.date -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.table_column_date
                    else if (useTaxDate) strings.table_column_taxdate
                    else strings.transaction_date
                ).hideIfBlank(false).also {
                    // also returns the column itself, so the description is added only in GUI mode
                    // without breaking the builder chain.
                    if (!isDataExportMode) it.description(if (useTaxDate) strings.table_column_taxdate
                    else strings.transaction_date)
                }
                // Hidden when useTaxDate is true because the date column already carries the tax
                // date. In the GUI it is also dropped when all its cells are blank, while export
                // keeps it.
                ColumnID.tax_date -> report.addColumn(colID.name).title(strings.table_column_taxdate)
                    .hidden(useTaxDate).hideIfBlank(!isDataExportMode)
                // Mirrors tax_date: shown only when useTaxDate is true, since the date column then
                // no longer holds the transaction date. GUI titles go through replaceFirst with a
                // space and a line break as arguments, while export titles keep the plain string.
                ColumnID.txn_date -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.transaction_date, " ", "\n")
                    else strings.transaction_date
                ).hidden(!useTaxDate).hideIfBlank(!isDataExportMode)
                ColumnID.lot_status -> report.addColumn(colID.name).title(strings.lot_status)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                // No hidden call here, so only the blank rule controls visibility in both modes;
                // the column is centered and dropped when every cell is blank.
                ColumnID.lot_count -> report.addColumn(colID.name).title(strings.number_lots)
                    .defaultAlignment(CellStyle.Alignment.CENTER).hideIfBlank(true)
                // Depends only on showStLt, not on export mode.
                ColumnID.lt_st_classification -> report.addColumn(colID.name).title(strings.sec_lot_lt_st_classification)
                    .hidden(!showStLt).hideIfBlank(true)
                // Purchased and open shares stay visible even when blank, while sold and allocated
                // shares are dropped when blank. A report with no sold or allocated quantities
                // therefore keeps only the purchased and open share columns.
                ColumnID.shares_purchased -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.purchased_shares, " ", "\n")
                    else strings.purchased_shares
                ).hideIfBlank(false).description(strings.purchased_shares_tip)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.shares_sold -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.shares_sold, " ", "\n")
                    else strings.shares_sold
                ).hideIfBlank(true).description(strings.sold_shares_tip)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.shares_allocated -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.shares_allocated, " ", "\n")
                    else strings.shares_allocated
                ).hideIfBlank(true).description(strings.shares_allocated_tip)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.shares_open -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.open_shares, " ", "\n")
                    else strings.open_shares
                ).hideIfBlank(false).description(strings.open_shares_tip)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                // Split factor and the three price columns share the showAllColumns-or-export test
                // and carry descriptions; the price columns use the split-adjusted note.
                ColumnID.split_factor -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.split_factor, " ", "\n")
                    else strings.split_factor
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(true)
                    .description(strings.split_factor_tip)
                ColumnID.buy_price -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.buy_price, " ", "\n")
                    else strings.buy_price
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(true)
                    .description(strings.note_split_adjusted)
                // Uses replaceSecond rather than replaceFirst on the GUI title, unlike the
                // neighbouring columns.
                ColumnID.cost_basis_per_share -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceSecond(strings.cost_basis_per_unit, " ", "\n")
                    else strings.cost_basis_per_unit
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(true)
                    .description(strings.note_split_adjusted)
                ColumnID.sale_price -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) replaceFirst(strings.sale_price, " ", "\n")
                    else strings.sale_price
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(true)
                    .description(strings.note_split_adjusted)
                // Shown only in export, like the other identification columns.
                ColumnID.account_currency -> report.addColumn(colID.name).title(strings.account_currency)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                // From here on, amounts come in _acct and _rpt pairs. The _acct titles come from
                // addAcctCurrSuffix with !isDataExportMode as the second argument, so the GUI
                // passes true and export passes false. Every _acct amount column is dropped when
                // blank.
                ColumnID.original_cost_basis_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.original_cost_basis, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(true)
                ColumnID.gross_sale_proceeds_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.gross_sale_proceeds, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.allocated_cost_basis_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.cost_basis_allocated, !isDataExportMode)
                ).description(strings.cost_basis_allocated_tip).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.realized_gain_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.table_column_gains, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.realized_gain_st_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.gains_st, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.realized_gain_lt_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.gains_lt, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.realized_gain_et_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.gains_et, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_value_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.balance, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.open_cost_basis_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.open_cost_basis, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.open_gain_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.invst_unrealised_gains, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.open_gain_st_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.unrealized_gains_st, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_gain_lt_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.unrealized_gains_lt, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_gain_et_acct -> report.addColumn(colID.name).title(
                    addAcctCurrSuffix(strings.unrealized_gains_et, !isDataExportMode)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                // Like account_currency, this column appears only in export.
                ColumnID.rpt_currency -> report.addColumn(colID.name).title(strings.report_currency)
                    .hidden(!isDataExportMode).hideIfBlank(false)
                // The _rpt amounts differ from their _acct twins here: the core _rpt columns use
                // hideIfBlank(false) and stay visible when blank, while only the _st, _lt and _et
                // _rpt columns hide when blank.
                ColumnID.original_cost_basis_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.original_cost_basis + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.original_cost_basis)
                ).defaultAlignment(CellStyle.Alignment.RIGHT)
                    .hidden(!(showAllColumns || isDataExportMode)).hideIfBlank(false)
                // Worked case: in GUI mode the title is the plain gross sale proceeds string with
                // getCurrencySuffix(targetCurrency, null, true, true) appended. In export,
                // addRptCurrSuffix builds the title instead, and targetCurrency is not read.
                ColumnID.gross_sale_proceeds_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.gross_sale_proceeds + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.gross_sale_proceeds)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.allocated_cost_basis_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.cost_basis_allocated + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.cost_basis_allocated)
                ).description(strings.cost_basis_allocated_tip).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.realized_gain_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.table_column_gains + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.table_column_gains)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                // Besides the showStLt gate, these term columns are dropped when blank in both
                // modes.
                ColumnID.realized_gain_st_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.gains_st + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.gains_st)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.realized_gain_lt_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.gains_lt + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.gains_lt)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.realized_gain_et_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.gains_et + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.gains_et)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_value_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.balance + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.balance)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.open_cost_basis_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.open_cost_basis + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.open_cost_basis)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.open_gain_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.invst_unrealised_gains + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.invst_unrealised_gains)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.open_gain_st_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.unrealized_gains_st + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.unrealized_gains_st)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_gain_lt_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.unrealized_gains_lt + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.unrealized_gains_lt)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                ColumnID.open_gain_et_rpt -> report.addColumn(colID.name).title(
                    if (!isDataExportMode) strings.unrealized_gains_et + getCurrencySuffix(targetCurrency!!, null, true, true)
                    else addRptCurrSuffix(strings.unrealized_gains_et)
                ).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showStLt).hideIfBlank(true)
                // Shown only in the GUI, centered, with an empty title, and dropped when no row
                // has a value.
                ColumnID.error_flag -> report.addColumn(colID.name)
                    .title("").defaultAlignment(CellStyle.Alignment.CENTER)
                    .hidden(isDataExportMode) //include only for gui
                    .hideIfBlank(true)
                // Has no hidden call; its title is the error string only in export, and the column
                // is dropped when blank.
                ColumnID.error_reason -> report.addColumn(colID.name).title(
                    if (isDataExportMode) strings.error else ""
                ).hideIfBlank(true)
                // These trailing identification columns and record_key are hidden in the GUI and
                // always kept in export, even when blank.
                ColumnID.full_account_path -> report.addColumn(colID.name).title(strings.full_account_path)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                ColumnID.base_account -> report.addColumn(colID.name).title(strings.acct_type0)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                ColumnID.account_type -> report.addColumn(colID.name).title(strings.account_type)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                ColumnID.status_active -> report.addColumn(colID.name).title(strings.status)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                ColumnID.incl_networth -> report.addColumn(colID.name).title(strings.net_worth)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                // The only export-only column here with a description, which is set to the
                // xprt_key string.
                ColumnID.record_key -> report.addColumn(colID.name).title(strings.export_record_key)
                    .hidden(!isDataExportMode).hideIfBlank(false) //export only
                    .description(strings.xprt_key)
                }
        }
    }

}

/*
 * Column setup for an investment performance report: hiding columns, tagging titles with account
 * or report currency through PortfolioReport, building two-line opening and ending balance titles,
 * dating descriptions, and filling a cost-basis error note. Each helper takes the report
 * explicitly to reach its strings and _dateFormat. A shared companion flag, together with
 * isDataExportMode, decides whether totals rows are skipped.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.DateRange
import kotlin.jvm.JvmField

class InvestmentPerformanceReport : ReportGenerator {
    companion object {
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    // Totals rows are left out of data exports unless WRITE_DATA_EXPORT_TOTALS is set
    private fun shouldSkipTotalsWhenDataExport(): Boolean =
        isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

    /**
     * The out variance lets a BuildResult of subtypes stand in for one of supertypes.
     */
    private data class BuildResult<out A, out B>(
        val txns: A,
        val dateRange: B
    )

    private fun hideFirstColumn(col: ReportColumn) {
        col.hidden(true)
    }

    private fun hideSecondColumn(col: ReportColumn) {
        col.hidden(true)
    }

    private fun hideThirdColumn(col: ReportColumn) {
        col.hidden(true)
    }

    private fun addAcctCurrSuffixToTitle(report: InvestmentPerformanceReport, col: ReportColumn) {
        col.title = PortfolioReport.addAcctCurrSuffix(col.title, report.strings)
    }

    private fun addRptCurrSuffixToTitle(report: InvestmentPerformanceReport, col: ReportColumn) {
        col.title = PortfolioReport.addRptCurrSuffix(col.title, report.strings)
    }

    private fun setOpeningBalanceTitle(
        report: InvestmentPerformanceReport,
        finalDateRange: DateRange,
        col: ReportColumn
    ) {
        // trimIndent drops the leading and trailing blank lines and the common indent, leaving the
        // label and the formatted start date on two lines.
        col.title = """
                ${report.strings.opening_balance}
                ${report._dateFormat.format(finalDateRange.startDateInt)}
                """.trimIndent()
    }

    private fun setEndingBalanceTitle(
        report: InvestmentPerformanceReport,
        finalDateRange: DateRange,
        col: ReportColumn
    ) {
        col.title = """
              ${report.strings.ending_balance}
              ${report._dateFormat.format(finalDateRange.endDateInt)}
              """.trimIndent()
    }

    private fun appendStartDateToDescription(
        report: InvestmentPerformanceReport,
        finalDateRange: DateRange,
        col: ReportColumn
    ) {
        // The += appends, so a second call adds a second date suffix.
        col.description += " (${report._dateFormat.format(finalDateRange.startDateInt)})"
    }

    private fun appendEndDateToDescription(
        report: InvestmentPerformanceReport,
        finalDateRange: DateRange,
        col: ReportColumn
    ) {
        col.description += " (${report._dateFormat.format(finalDateRange.endDateInt)})"
    }

    private fun setCostBasisErrorDescription(
        report: InvestmentPerformanceReport,
        grandTotal: TotalValues,
        col: ReportColumn
    ) {
        // Every "{num}" placeholder is replaced with grandTotal's countInvalidCostBasis value.
        col.description = report.strings.note_cost_basis_errors_exist
            .replace("{num}", grandTotal.countInvalidCostBasis.toString())
    }
}

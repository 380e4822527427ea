package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.IncExpType
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Alignment
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import java.util.Locale
import javax.swing.JCheckBox
import javax.swing.JComboBox
import kotlin.math.max

class DetailedCashFlowReport : ReportGenerator()
{
	private var sourceAcctSelector: AccountSelectCombo? = null
	private var useTaxDateBox: JCheckBox? = null
	private var taxRelatedBox: JCheckBox? = null
	private var includeLiabilitiesBox: JCheckBox? = null
	private var accountList: AccountSelectList? = null
	
	private var tagsField: TxnTagsField? = null
	private var filterTagsBox: JCheckBox? = null
	private var includeTransfersBox: JCheckBox? = null
	private var showMemoBox: JCheckBox? = null
	private var sameLineDescMemoBox: JCheckBox? = null
	private var includeSecurityActivityBox: JCheckBox? = null
	private var includeRealizedGainsBox: JCheckBox? = null
	private var includeCategoryReclassificationsBox: JCheckBox? = null
	private var showAllColumnsCheckBox: JCheckBox? = null
	
	private var currencyChoice: JComboBox<CurrencyType>? = null
	private var currencyRevaluationChoice: JComboBox<CashFlowReport.Companion.CurrencyRevaluationOption?>? = null
	/**
	 * Holds -1 until generate() sets the stripped current date.
	 */
	private var today = -1
	
	/* ----- Report Columns enum ----- */
	private enum class ColumnID {
		category, date, tax_date, txn_date, check, other_cat_acct, description, memo, tags,
		cost_basis_error, sales_count, gains_count, losses_count, error_count,
		amount_acct_curr, account_currency, amount_report_curr, report_currency,
		is_parent_direct_value, multiplier,
		transfers, report_section, error, full_account_path, base_account,
		acct_type, parent_acct, depth, status, incl_networth, record_key
	}
	
	/* ----- end of Report Columns enum ----- */
	
	override fun generate(): Any?
	{
		// store the current settings into a SyncRecord object
		val rec = SyncRecord()
		
		/* ----- General Report Settings ----- */
		
		// load report settings from preferences & set control values
		loadSettingsFromPreferences()
		
		// Report currency
		val targetCurrency = currencyChoice!!.selectedItem as? CurrencyType ?: book.currencies.baseType
		rec.put("to_curr_id", targetCurrency.idString)
		
		// Currency revaluation option
		val selectedCurrencyRevaluationOption = CashFlowReport.getSelectedOption(currencyRevaluationChoice!!)
		rec.put("curr_revaluation_opt", selectedCurrencyRevaluationOption.methodID)
		
		// Tax related transactions only
		val taxRelatedOnly = taxRelatedBox!!.isSelected
		rec.put("tax_related", taxRelatedOnly)
		
		// Use Tax Date
		val useTaxDate = useTaxDateBox!!.isSelected
		rec.put("use_tax_date", useTaxDate)
		
		// Include Liabilities
		val includeLiabilities = includeLiabilitiesBox!!.isSelected
		rec.put("include_liabilities", includeLiabilities)
		
		// show Memos
		val includeMemos = showMemoBox!!.isSelected
		rec.put("show_memos", includeMemos)
		
		// show Description + Memo on same line
		val sameLineDescMemo = sameLineDescMemoBox!!.isSelected
		rec.put("desc_memo_same_line", sameLineDescMemo)
		
		// Include Transfers
		val includeTransfers = includeTransfersBox!!.isSelected
		rec.put("show_xfers", includeTransfers)
		
		// Include Security Activity
		var includeSecurityActivity = false
		includeSecurityActivity = includeSecurityActivityBox!!.isSelected
		// The raw checkbox state is stored so the dialog restores it, even though the effective
		// flag is narrowed just below.
		rec.put("show_security_activity", includeSecurityActivity)
		
		// Include Security Activity only if Transfer is included
		includeSecurityActivity = includeSecurityActivity && includeTransfers
		
		// Include Realized Gains/Losses
		var includeRealizedGains = false
		includeRealizedGains = includeRealizedGainsBox!!.isSelected
		// Stored as ticked; below it is switched off whenever security activity is in effect, so
		// realized gains are never reported twice.
		rec.put("show_realized_gains", includeRealizedGains)
		
		// Include Realized Gains only if Security Activity is NOT included
		includeRealizedGains = includeRealizedGains && !includeSecurityActivity
		
		// Show All columns
		val showAllColumns = showAllColumnsCheckBox!!.isSelected
		rec.put("show_all_columns", showAllColumns)
		
		// Show Category Reclassifications
		val includeCategoryReclassifications = includeCategoryReclassificationsBox!!.isSelected
		rec.put("show_cat_reclass", includeCategoryReclassifications)
		
		/* ----- End of General Report Settings ----- */
		
		/* ----- Tags Settings ----- */
		
		// Tags
		val filterTags = filterTagsBox!!.isSelected
		val tags = tagsField!!.selectedTags
		if (filterTags) {
			// Tags are saved under "tags2" only when tag filtering is on; the legacy "tags" key is
			// always dropped.
			rec.put("tags2", tags)
		}
		// remove legacy settings
		rec.remove("tags")
		/* ----- End of Tags Settings ----- */
		
		/* ----- Date Settings ----- */
		
		// Date Range
		// - put settings into parameters
		val dateRange = dateRanger.dateRange
		dateRanger.storeToParameters(rec)
		
		/* ----- End of Date Settings ----- */
		
		/* ----- Account Selection Settings ----- */
		
		// Category selection - restricted to tax related categories if requested
		val categoryFilter = if (taxRelatedOnly) {
			// Tax-related only narrows the category selection; the stored "accounts" list stays
			// the full user selection.
			buildCategoryFilter(accountList!!.accountFilter)
		} else {
			accountList!!.accountFilter
		}
		
		// Source Accounts
		rec.put("accounts", GraphReportUtil.encodeAcctList(accountList))
		var srcAcctFilter: AcctFilter
		val sourceAccounts = sourceAcctSelector!!.accountFilter
		if (sourceAccounts.isAllAccounts) {
			rec.put("all_accounts", true)
			// "All accounts" is stored as a flag rather than a list, and the filter comes from
			// buildSourceAccountFilter(null).
			srcAcctFilter = buildSourceAccountFilter(null).acctSearch
		} else {
			rec.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts))
			srcAcctFilter = sourceAccounts.acctSearch
		}
		
		/* ----- End of Account Selection Settings ----- */
		
		// Set the pre-scan flags
		today = DateUtil.getStrippedDateInt()
		// These bounds may be widened or trimmed by the pre-scan below before the report range is
		// built.
		var dateStart = dateRange.startDateInt
		var dateEnd = dateRange.endDateInt
		
		// - prescan all the Realized Gains/Losses from the Security Sales
		val realizedGains = if (includeRealizedGains) {
			CashFlowReport.selectRealizedGains(book, srcAcctFilter, dateRange, useTaxDate)
		} else {
			emptyList()
		}
		
		// detect the first/last transaction dates when all dates, an open-ended custom range,
		// or a preset range that reaches past today is selected
		val prescanDatesEvenForCustomDateRange =
			if (dateRanger.allDatesSelected) {
				true
			} else if (dateRanger.isCustomAsOfDatesSelected && (dateStart == DateRange().startDateInt || dateEnd == DateRange().endDateInt)) {
				true
			} else
				false
		val prescanDatesNoSpecificDateRangeSelected = (!dateRanger.isAllAsOfDatesSelected) && (!dateRanger.isCustomAsOfDatesSelected)
		// Preset ranges are only rescanned when they reach past today, so future-dated periods can
		// be trimmed back.
		if (prescanDatesEvenForCustomDateRange || (prescanDatesNoSpecificDateRangeSelected && dateEnd > today)) {
			// pre-scan for min / max transaction dates in the filter set
			var minMaxDates = CashFlowReport.preScanTxnsMinMaxDates(book, useTaxDate, filterTags, srcAcctFilter, tags, includeCategoryReclassifications, includeSecurityActivity)
			// Sale dates can lie outside the transaction min/max; if includeSaleDates yields null,
			// the selected range is used unchanged.
			minMaxDates = CashFlowReport.includeSaleDates(minMaxDates, realizedGains) ?: dateRange //extend the range to cover the sale dates
			if (prescanDatesEvenForCustomDateRange) {
				val minDate = minMaxDates.startDateInt
				val maxDate = minMaxDates.endDateInt
				if (dateRanger.allDatesSelected || dateStart == DateRange().startDateInt) {
					dateStart = minDate
				}
				if (dateRanger.allDatesSelected || dateEnd == DateRange().endDateInt) {
					// The end never falls before today, even if the last transaction is older.
					dateEnd = max(maxDate, today)
				}
			} else {
				val maxDate = minMaxDates.endDateInt
				// Only trims the end when today falls inside the range and the last matching
				// transaction is earlier than the range end; the end never moves before today.
				// Example: range 20240101–20241231, today 20240615, last transaction 20240610
				// gives an end of 20240615.
				if (dateStart <= today && today < dateEnd) {
					if (maxDate < dateEnd) {
						dateEnd = max(maxDate, today)
					}
				}
			}
		}
		
		// ensure we have valid dates
		val startDate = DateUtil.getValidYYYYMMDD(dateStart)
		val endDate = DateUtil.getValidYYYYMMDD(dateEnd)
		if (null == startDate || null == endDate || dateStart > dateEnd) {
			AppDebug.ALL.log("LOGIC ERROR: Invalid date detected - start: $dateStart - end: $dateEnd")
			// No report is produced for an unparseable or reversed range, and the current settings
			// are not stored.
			return null
		}
		// "All dates" is taken from the selected range, while the subtitle shows the actual window
		// found by the scan.
		val allDates = dateRange.allDates
		val actualDateRange = DateRange(dateStart, dateEnd)
		
		// create the report object
		val rpt = Report2()
		
		// sub-title: "All Dates (<range>)" when all dates were requested, otherwise the formatted date range
		val subTitleStr = if (allDates) {
			val allDatesWindowStr = strings.all_dates + " (" + formatRangeStr(actualDateRange) + ")"
			allDatesWindowStr
		} else {
			actualDateRange.format(_dateFormat)
		}
		// The trailing ", " is part of the string handed to addPostReportMessages.
		val selCurrRevalueOptStr = getLabelify(strings.currency_revaluation_option) + "'" + selectedCurrencyRevaluationOption.label + "', "
		
		// Store the subtitle for use by Export Extensions
		rpt.exportInfo["DATE_RANGE"] = subTitleStr
		
		// flag the report when the report currency is the base currency
		if (targetCurrency == book.currencies.baseType) {
			// The key is set only for the base currency and is absent otherwise.
			rpt.exportInfo["BASE_CURRENCY"] = "true"
		}
		
		rpt.title = name
		rpt.subTitle = subTitleStr
		
		// don't hide empty columns when in Data Export mode
		rpt.setHideBlankColumns(!isDataExportMode())
		
		// Add all the columns in ColumnID order
		for (col in ColumnID.entries) {
			// Columns are added in ColumnID declaration order, so reordering the enum reorders the
			// report; every entry needs a branch here.
			when (col) {
				ColumnID.category -> {
					rpt.addColumn(col.name).title(strings.table_column_category).hidden(false).hideIfBlank(false).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.date -> {
					// date column in Normal Mode, Transaction Date column in Data Export Mode
					val dateCol = rpt.addColumn(col.name).title(
						if (!isDataExportMode()) strings.table_column_date
						else if (useTaxDate) strings.table_column_taxdate
						else strings.transaction_date
					).hidden(false).hideIfBlank(false).defaultAlignment(Alignment.LEFT)
					if (!isDataExportMode()) {
						dateCol.description(if (useTaxDate) strings.table_column_taxdate else strings.transaction_date)  //normal date - will be either <tax date> or <transaction date>
					}
				}
				ColumnID.tax_date -> {
					// Hidden when the tax date is used, because the date column already shows the
					// tax date then.
					rpt.addColumn(col.name).title(strings.table_column_taxdate).hidden(useTaxDate).hideIfBlank(!isDataExportMode()).defaultAlignment(Alignment.LEFT)
				}
				// The transaction date gets its own column only when the date column holds the tax
				// date.
				ColumnID.txn_date -> {
					// transaction date column, shown only when the tax date is used
					// - label is split over two lines in Normal Mode
					rpt.addColumn(col.name).title(
						if (!isDataExportMode()) strings.transaction_date.replaceFirst(" ", "\n")
						else strings.transaction_date
					).hidden(!useTaxDate).hideIfBlank(!isDataExportMode()).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.other_cat_acct -> {
					rpt.addColumn(col.name).title(strings.table_column_account).hidden(false).hideIfBlank(false).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.check -> {
					rpt.addColumn(col.name).title(strings.table_column_checknum).hidden(false).hideIfBlank(true).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.description -> {
					rpt.addColumn(col.name).title(strings.table_column_description).hidden(false).hideIfBlank(true).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.memo -> {
					// In normal mode the memo column is shown only for same-line description and
					// memo; in export mode it follows the memo setting alone.
					rpt.addColumn(col.name).title(strings.table_column_memo).hidden(!includeMemos || (!isDataExportMode() && !sameLineDescMemo)).hideIfBlank(true).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.tags -> {
					rpt.addColumn(col.name).title(strings.table_column_tags).hidden(!showAllColumns).hideIfBlank(true).defaultAlignment(Alignment.LEFT)
				}
				ColumnID.cost_basis_error -> {
					// The realized-gains columns exist only when realized gains are in effect, so
					// the column set varies with that flag.
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title("").defaultAlignment(Alignment.CENTER).hidden(isDataExportMode()).hideIfBlank(true)
					}
				}
				ColumnID.sales_count -> {
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title("#" + strings.table_column_sales).defaultAlignment(Alignment.RIGHT).hidden(!isDataExportMode() && !showAllColumns).hideIfBlank(true)
					}
				}
				ColumnID.gains_count -> {
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title("#" + strings.table_column_gains).defaultAlignment(Alignment.RIGHT).hidden(!isDataExportMode() && !showAllColumns).hideIfBlank(true)
					}
				}
				ColumnID.losses_count -> {
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title("#" + strings.table_column_losses).defaultAlignment(Alignment.RIGHT).hidden(!isDataExportMode() && !showAllColumns).hideIfBlank(true)
					}
				}
				ColumnID.error_count -> {
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title("#" + strings.error).defaultAlignment(Alignment.RIGHT).hidden(!isDataExportMode() && !showAllColumns).hideIfBlank(true)
					}
				}
				ColumnID.amount_acct_curr -> {
					// amount/value in account currency
					rpt.addColumn(col.name).title(strings.table_column_amount + (if (!isDataExportMode()) "\n" else " ") + "(" + strings.account_currency.lowercase(Locale.getDefault()) + ")").defaultAlignment(Alignment.RIGHT).hidden(false).hideIfBlank(true)
				}
				ColumnID.account_currency -> {
					rpt.addColumn(col.name).title(strings.account_currency).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.amount_report_curr -> {
					// amount/value in target currency
					val amtLabel = if (isDataExportMode()) "${strings.table_column_amount} (${strings.report_currency.lowercase(Locale.getDefault())})" else "${strings.table_column_amount}\n${getCurrencySuffix(targetCurrency, null, true)}"
					rpt.addColumn(col.name).title(amtLabel).defaultAlignment(Alignment.RIGHT).hidden(false).hideIfBlank(false)
				}
				ColumnID.report_currency -> {
					rpt.addColumn(col.name).title(strings.report_currency).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.transfers -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title(strings.report_transfers).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.report_section -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title(strings.report_section).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.is_parent_direct_value -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title("is_parent_direct_value").hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.multiplier -> {
					rpt.addColumn(col.name).title(strings.multiplier).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.error -> {
					if (includeRealizedGains) {
						rpt.addColumn(col.name).title(strings.error).hidden(!isDataExportMode()).hideIfBlank(false)
					}
				}
				ColumnID.acct_type -> {
					rpt.addColumn(col.name).title(strings.account_type).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.full_account_path -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title(strings.full_account_path).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.base_account -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title(strings.acct_type0).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.parent_acct -> {
					rpt.addColumn(col.name).title(strings.parent_acct).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.depth -> {
					// only of interest in Data Export Mode
					rpt.addColumn(col.name).title(strings.depth).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.status -> {
					rpt.addColumn(col.name).title(strings.status).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.incl_networth -> {
					// inclusion in Net Worth
					rpt.addColumn(col.name).title(strings.net_worth).hidden(!isDataExportMode()).hideIfBlank(false)
				}
				ColumnID.record_key -> {
					rpt.addColumn(col.name)
						.title(strings.export_record_key).description(strings.xprt_key)
						.hidden(!isDataExportMode())
						.hideIfBlank(false)
				}
			}
		}
		
		// net worth account filter used to determine inclusion or exclusion status
		val generalNWFilter = NetWorthCalculator(book, targetCurrency).accountFilter
		
		// gather the transaction amounts per account
		val acctData = LinkedHashMap<Any, Any?>()
		// lock the transaction set while iterating
		synchronized(book.transactionSet)
		{
			// iterate through all the transactions in the book
			val iter = TxnIterator(book.transactionSet)
			// The transaction set is locked for the whole scan so the per-account amounts come
			// from one consistent state.
			while (iter.hasNext()) {
				val txn = iter.next()
				//using either Tax Date or Transaction Date
				val txnDate = if (useTaxDate) txn.taxDateInt else txn.dateInt
				// is in date range
				if (actualDateRange.containsInt(txnDate)) {
					// also matches filter
					if (CashFlowReport.shouldIncludeTransaction(txn, filterTags, srcAcctFilter, tags, includeCategoryReclassifications, includeSecurityActivity)) {
						// only treat as transfer if transfers are wanted
						val isTransfer = includeTransfers && CashFlowReport.isTransferTxn(txn, srcAcctFilter, categoryFilter)
						// A transaction counts as a transfer only when transfers are requested,
						// otherwise it goes into the plain income/expense totals.
						addTxnToAcctData(txn, acctData, isTransfer, selectedCurrencyRevaluationOption, targetCurrency)
					}
				}
			}
		}
		//totalling scheme: sum all income/expense accounts in each section
		val totalStr = strings.report_total_suffix
		
		// income section
		var incTitle = strings.report_income
		addIncExpSectionHeader(rpt, incTitle, IncExpType.income, false, targetCurrency)
		addSepRow(rpt)
		
		val incomeAccts = listOf(Account.AccountType.INCOME)
		
		// The same account-to-amount map is walked for each section; the boolean picks the
		// transfer or non-transfer amounts.
		var incAmt =
			computeTotalAmounts(
				rpt, book.rootAccount,
				targetCurrency, targetCurrency,
				acctData, categoryFilter,
				incomeAccts, sourceAccounts,
				false, useTaxDate,
				includeMemos, sameLineDescMemo,
				IncExpType.income,
				selectedCurrencyRevaluationOption,
				dateEnd, totalStr,
				generalNWFilter
			).valueTarget
		
		// if transfers are included, include them for Income type
		var hdrSepRow: ReportRow? = null  //track the separator row & header row in case there are no values to show
		var hdrRow: ReportRow? = null
		if (includeTransfers) {
			hdrSepRow = addSepRow(rpt)
			var transferTitle = strings.transfers_in
			hdrRow = addIncExpSectionHeader(rpt, transferTitle, IncExpType.income, true, targetCurrency)
			
			val transAmt =
				computeTotalAmounts(
					rpt, book.rootAccount,
					targetCurrency, targetCurrency,
					acctData, categoryFilter,
					incomeAccts, sourceAccounts,
					true, useTaxDate,
					includeMemos, sameLineDescMemo,
					IncExpType.income,
					selectedCurrencyRevaluationOption,
					dateEnd, totalStr,
					generalNWFilter
				).valueTarget
			// A zero transfer total removes the separator and header added for this subsection, so
			// an empty "transfers in" heading is not shown.
			if (transAmt != 0L) {
				incAmt += transAmt
			} else {
				// no rows: delete section heading!
				if (hdrSepRow != null) rpt.removeRow(hdrSepRow)
				if (hdrRow != null) rpt.removeRow(hdrRow)
			}
		}
		// This is the income for the time period
		addSepRow(rpt)
		// Income amounts are negated for display: income holding -5000 shows as 5000, and with
		// expenses of 3000 the net total below is 2000.
		addIncExpSectionTotal(rpt, "$incTitle$totalStr", -incAmt, IncExpType.income, targetCurrency)
		
		// expense section
		var expTitle = strings.report_expenses
		addIncExpSectionHeader(rpt, expTitle, IncExpType.expense, false, targetCurrency)
		addSepRow(rpt)
		
		// expense accounts, plus loans and liabilities if requested
		val expenseAccts = mutableListOf(Account.AccountType.EXPENSE)
		// With liabilities included, loan and liability accounts are totalled with expenses, and
		// also count toward transfers out.
		if (includeLiabilities) {
			expenseAccts.add(Account.AccountType.LOAN)
			expenseAccts.add(Account.AccountType.LIABILITY)
		}
		
		var expAmt =
			computeTotalAmounts(
				rpt, book.rootAccount,
				targetCurrency, targetCurrency,
				acctData, categoryFilter,
				expenseAccts, sourceAccounts,
				false, useTaxDate,
				includeMemos, sameLineDescMemo,
				IncExpType.expense,
				selectedCurrencyRevaluationOption,
				dateEnd, totalStr,
				generalNWFilter
			).valueTarget
		
		// - if transfers are included, include them for Expense type
		if (includeTransfers) {
			hdrSepRow = addSepRow(rpt)
			var transferTitle = strings.transfers_out
			hdrRow = addIncExpSectionHeader(rpt, transferTitle, IncExpType.expense, true, targetCurrency)
			
			val transAmt =
				computeTotalAmounts(
					rpt, book.rootAccount,
					targetCurrency, targetCurrency,
					acctData, categoryFilter,
					expenseAccts, sourceAccounts,
					true, useTaxDate,
					includeMemos, sameLineDescMemo,
					IncExpType.expense,
					selectedCurrencyRevaluationOption,
					dateEnd, totalStr,
					generalNWFilter
				).valueTarget
			// Same clean-up as for transfers in: a zero total drops the "transfers out" separator
			// and header.
			if (transAmt != 0L) {
				expAmt += transAmt
			} else {
				// no rows: delete section heading!
				if (hdrSepRow != null) rpt.removeRow(hdrSepRow)
				if (hdrRow != null) rpt.removeRow(hdrRow)
			}
		}
		// This is the expenses for the time period
		addSepRow(rpt)
		addIncExpSectionTotal(rpt, "$expTitle$totalStr", expAmt, IncExpType.expense, targetCurrency)
		
		// net cash flow for the time period
		val total = -incAmt - expAmt
		
		// A separator row precedes the grand total.
		addSepRow(rpt)
		
		// only add the grand total row if we included data!
		if (rpt.getRowCount() <= 0) {
			// Like the invalid-date return, this exits before the settings are stored, so the
			// dialog keeps the previous report's settings.
			return null
		}
		addGrandTotalRow(rpt, total, targetCurrency)
		
		// add the realized gains/losses section
		if (includeRealizedGains) {
			// Unrealized gains are passed on whenever any narrowing filter applies: non-empty tag
			// filtering, tax-related only, or a partial category selection.
			val includeUnrealizedGains = (filterTags && tags.isNotEmpty()) || taxRelatedOnly || !accountList!!.accountFilter.isAllAccounts
			addRealizedGainsSection(rpt, realizedGains, actualDateRange, includeMemos, sameLineDescMemo, selectedCurrencyRevaluationOption, targetCurrency, generalNWFilter, includeUnrealizedGains)
		}
		
		// add any post report messages
		addPostReportMessages(rpt, selCurrRevalueOptStr)

		// store the settings so next time the options dialog is
		// accessed it has the settings from the last report
		storeReportSettings(rec, rpt)
		
		// all done, return the report to the user
		return rpt
	}
	
	// totals returned by computeTotalAmounts
	private class HoldResult(val value: Long /* account currency value */, val valueTarget: Long  /* reporting currency value */)
}

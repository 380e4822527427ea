/*
 * Builds parts of a cash flow report. Helpers fill the trailing descriptive cells of each row and
 * attach a record key. Currency values and suffixes are formatted one way for data export and
 * another for on-screen display. Exchange-rate dates are picked for each bucket or for the total
 * column. Status colouring and descriptions are merged onto up to three cells. The companion scans
 * the book's matching transactions for their earliest and latest date, and treats a transaction as
 * a transfer when the destination filter rejects its account type and the source filter rejects
 * its account.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.view.gui.MDStrings
import java.util.Locale
import javax.swing.JComboBox
import kotlin.jvm.JvmField
import kotlin.math.max
import kotlin.math.min

class CashFlowReport : ReportGenerator() {
	/**
	 * Fixed when the report is created; both FX date helpers return this value for the
	 * revalue-using-today option.
	 */
	private var today = DateUtil.getStrippedDateInt()
	/**
	 * Constant names match the string keys passed to getCell below, such as "transfers" and
	 * "record_key".
	 */
	private enum class ColumnID {
		category,
		cost_basis_error,
		account_currency,
		row_output_currency,
		repeating_cols_start,
		balance,
		sales_count,
		gains_count,
		losses_count,
		error_count,
		total,
		is_parent_direct_value,
		multiplier,
		transfers,
		report_section,
		error,
		full_account_path,
		base_account,
		acct_type,
		parent_acct,
		depth,
		status,
		incl_networth,
		record_key
	}

	/**
	 * With both an account and a net worth filter, values come from the account, and any passed
	 * label takes precedence; otherwise only the passed labels are written and the account-derived
	 * cells are blanked. Either way the record key is added last.
	 */
	private fun ReportRow.addReportRowTail(
		recordKey: RecordKey,
		acct: Account?,
		generalNWFilter: AcctFilter?,
		strings: MDStrings,
		sectionAcctType: Account.AccountType?,
		fullAcctPathLabel: String? = null,
		baseAcctLabel: String?     = null,
		acctTypeLabel: String?     = null,
		sectionLabel: String?      = null,
		transferStr: String?       = null
	) {
		val isCat   = acct?.accountType?.isCategory ?: false
		// An explicit section label wins, then the short name of the section account type, else an
		// empty string.
		val sectionName =
			sectionLabel ?: sectionAcctType?.let { mdGUI.resources.getShortAccountType(it) } ?: ""
		if (acct != null && generalNWFilter != null) {                                             // Populate info about the account if we have it.
			val depth = acct.depth
			val base: Account? = acct.getParentAtDepth(1)                                 // The top level, which is usually an account group
			// A top-level account (depth 1) has no parent shown, so the parent column gets null
			// text and a null reference.
			val pad:  Account? = if (depth > 1) acct.parentAccount else null              // Immediate parent account (what the interface calls a 'parent account')
			getCell("transfers")?.text(transferStr)
			getCell("report_section")?.text(sectionName)
			getCell("full_account_path")?.text(fullAcctPathLabel ?: acct.fullAccountName)
			getCell("base_account")?.text(baseAcctLabel ?: base?.accountName)?.reference(base)
			getCell("acct_type")?.text(acctTypeLabel ?: acct.accountType.toString())
			getCell("parent_acct")?.text(pad?.accountName)?.reference(pad)
			getCell("depth")?.text(acct.depth.toString())
			getCell("status")?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
			// "No" appears only for a non-category account that is net worth eligible but rejected
			// by the general net worth filter.
			getCell("incl_networth")?.text(
				if (!isCat && acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else ""
			)
		} else {
			getCell("transfers")?.text(transferStr)
			getCell("report_section")?.text(sectionName)
			getCell("full_account_path")?.text(fullAcctPathLabel)
			getCell("base_account")?.text(baseAcctLabel)
			// Falls back to the section type's enum text when no label is given.
			getCell("acct_type")?.text(acctTypeLabel ?: sectionAcctType?.toString() ?: "")
			getCell("parent_acct")?.text("")
			getCell("depth")?.text("")
			getCell("status")?.text("")
			getCell("incl_networth")?.text("")
		}
		// Add an invisible cell with the record key. This is useful for data export, but is also helpful
		// when debugging for folks to report errors or to find out where problems are coming from.
		addRecordKey(recordKey)
	}

	/**
	 * The description joins the export-key label, the key's own description and its quoted name.
	 * In debug mode outside data export it is also appended to the row description with "; ".
	 * Returns null when the row has no record_key cell.
	 */
	private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
		val labelify = strings.xprt_key.labelify
		val descStr = "$labelify${key.description(strings)}".labelify + "'" + key.name + "'"
		if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
			val existing = description?.takeIf { it.isNotBlank() }
			description = if (existing != null) "$existing; $descStr" else descStr // Append to any existing description in debug mode.
		}
		return getCell("record_key")?.text(key.name)?.description(descStr)
	}

	/**
	 * In data export mode no separator is added and callers get null.
	 */
	private fun Report2.addSepRow(): ReportRow? = if (!isDataExportMode) addSeparatorRow() else null

	/**
	 * A value already in the target currency gets "" on screen; with alwaysAdd true it gets "
	 * (ID)" even in export.
	 */
	private fun CurrencyType.getCurrencySuffix(targetCurr: CurrencyType, alwaysAdd: Boolean): String {
		if (!alwaysAdd) {
			if (isDataExportMode) return ""
			if (this == targetCurr) return ""
		}
		return " (${this.getCurrencyIDStr()})"
	}

	/**
	 * Securities prefer a non-blank ticker; otherwise a non-blank id string is used, else "?".
	 */
	private fun CurrencyType.getCurrencyIDStr() =
		this.takeIf { it.currencyType == CurrencyType.Type.SECURITY }?.tickerSymbol?.ifBlank { null } ?: idString.ifBlank { null } ?: "?"

	/**
	 * Export uses the plain format; display uses fancy or semi-fancy per the flag, all with the
	 * currency's dec.
	 */
	private fun CurrencyType.formatValue(value: Long, fancy: Boolean): String =
			if (isDataExportMode) format(value, dec) else if (fancy) formatFancy(value, dec) else formatSemiFancy(value, dec)

	private fun DateRange.formatRangeStr(): String = "${startDateInt.formatDate()} - ${endDateInt.formatDate()}"
	private fun Int.formatDate(): String = _dateFormat.format(this)

	private fun addStatusColorAndDescriptionToCells(
		usuallyExcludeNW: Boolean,
		isInactive: Boolean,
		isHidden: Boolean = false,
		cell1: ReportCell?,
		cell2: ReportCell? = null,
		cell3: ReportCell? = null
	) {
		if (isDataExportMode) return // Don't bother.
		if (cell1 == null && cell2 == null && cell3 == null) return // Don't bother. Only runs when one or more of the report cells for this row are relevant.
		// Handle descriptions
		val descA = cell1?.description
		val descB = if (usuallyExcludeNW) "${strings.net_worth.labelify}${strings.no}" else null
		val descC = if (isInactive) strings.account_is_inactive else null
		val descD = if (isHidden) strings.hide else null
		// The existing description of cell1 comes first, then the net worth, inactive and hidden
		// notes in that order, joined by "; "; null when none apply.
		val combined = listOfNotNull(descA, descB, descC, descD).let { if (it.isEmpty()) null else it.joinToString("; ") }
		// Set the description text and set the colour highlighting.
		val highlight = usuallyExcludeNW || isInactive || isHidden
		// Net worth exclusion takes precedence, so such cells get negative colouring even when
		// they are also inactive or hidden.
		if (usuallyExcludeNW) {
			cell1?.colorNegative()
			cell2?.colorNegative()
			cell3?.colorNegative()
		} else {
			cell1?.colorInactive(highlight)
			cell2?.colorInactive(highlight)
			cell3?.colorInactive(highlight)
		}
		// Existing descriptions are left unchanged when nothing applies.
		if (combined != null) {
			cell1?.description(combined)
			cell2?.description(combined)
			cell3?.description(combined)
		}
	}

	// Multi-currency methods.
	private fun fxDateForBucket(bucketEndDate: Int, reportEndDate: Int, currencyRevaluationOption: CurrencyRevaluationOption): Int {
		// The transaction-date and interval-date options both resolve to the bucket end; only
		// report-end and today give other dates.
		return when (currencyRevaluationOption) {
			CurrencyRevaluationOption.revalue_fx_using_txn_date -> bucketEndDate // Use the bucket end date, which may not be an exact match for the last transaction in the bucket.
			CurrencyRevaluationOption.revalue_fx_using_interval_date -> bucketEndDate
			CurrencyRevaluationOption.revalue_fx_using_report_end -> reportEndDate
			CurrencyRevaluationOption.revalue_fx_using_today -> today
		}
	}

	private fun fxDateForTotalColumn(reportEndDate: Int, currencyRevaluationOption: CurrencyRevaluationOption): Int {
		// The total column uses the report end for every option except today.
		return if (currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_today) today else reportEndDate
	}

	/**
	 * True only in data export with totals turned off.
	 */
	private fun shouldSkipTotalsWhenDataExport() = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

	/**
	 * Display mode prefixes the indented name with three spaces; export uses the bare account
	 * name.
	 */
	private fun addRealizedGainsSectionAcctLabel(acct: Account) = if (isDataExportMode) acct.accountName else ("   " + acct.indentedName)

	// Adds an italic warning row to the realized gains section.
	private fun Report2.addRealizedGainsSectionWarn(text: String): ReportRow {
		// The row has record key W and no account, so addReportRowTail takes its else branch with
		// the upper-cased warning label as the section.
		return addRow().apply {
			getCell("category")?.text(text)?.styleItalic()?.colorNegative()
			addReportRowTail(RecordKey.W, null, null, strings, null, sectionLabel = strings.warning.uppercase(Locale.getDefault()))
		}
	}

	companion object {
		// When false, data export writes only the detail records of rows that normally display aggregate and subtotal values.
		@JvmField var WRITE_DATA_EXPORT_TOTALS = true

		/**
		 * A selected item that is not a CurrencyRevaluationOption, including null, reads back as
		 * the default method.
		 */
		var JComboBox<CurrencyRevaluationOption>.selectedOption: CurrencyRevaluationOption
			get()     = this.selectedItem as? CurrencyRevaluationOption ?: CurrencyRevaluationOption.DEFAULT_METHOD
			set(newValue) { this.selectedItem  = newValue }

		internal fun isTransferTxn(txn: Txn, srcFilter: AcctFilter, destFilter: AccountFilter): Boolean = !destFilter.isAllowedType(txn.account.accountType) && !srcFilter.matches(txn.account)

		internal fun preScanTxnsMinMaxDates(
			book: AccountBook,
			useTaxDate: Boolean,
			filterTags: Boolean,
			srcAcctFilter: AcctFilter,
			tags: MutableList<String>,
			includeCategoryReclassifications: Boolean,
			includeSecurityActivity: Boolean
		): DateRange? { // Pre-scan all matching transactions in the book for the min/max date.
			// Both stay null until a transaction passes shouldIncludeTransaction.
			var minTxnDate: Int? = null
			var maxTxnDate: Int? = null
			for (txn in TxnIterator(book.transactionSet)) {
				if (shouldIncludeTransaction(txn, filterTags, srcAcctFilter, tags, includeCategoryReclassifications, includeSecurityActivity)) {
					val dateInt = if (useTaxDate) txn.taxDateInt else txn.dateInt
					// The first match seeds both bounds; for example, values 300 then 120 give min
					// 120 and max 300.
					minTxnDate = min(minTxnDate ?: dateInt, dateInt)
					maxTxnDate = max(maxTxnDate ?: dateInt, dateInt)
				}
			}
			// Returns null when no transaction matched.
			return if (minTxnDate != null && maxTxnDate != null) DateRange(minTxnDate, maxTxnDate) else null
		}
	}
}

package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.getCurrencyValue
import com.zaltaria.util.AppDebug
import com.zaltaria.util.getNullIfBlank
import java.util.Locale
import kotlin.math.abs

class DetailedCashFlowReport : ReportGenerator {

  /**
   * These are filled lazily on the first drift row and kept for later rows. Only the two
   * non-export strings are tested, but all four are set together.
   */
  private var FX_ADJUST_SHORT_STR: String? = null
  private var FX_ADJUST_SHORT_STR_EXPORT: String? = null
  private var FX_ADJUST_LONG_STR: String? = null
  private var FX_ADJUST_LONG_STR_EXPORT: String? = null


  /** Process a category/account row */
  private fun addCatAcctRow(
    rpt: Report2,
    rowRef: ReportRow?,
    catAcctStr: String,
    catAcct: Account,
    acctCurrValue: Long,
    targCurrValue: Long,
    incExpType: CashFlowReport.Companion.IncExpType,
    isTransfer: Boolean,
    isOther: Boolean,
    isHeader: Boolean,
    acctCurr: CurrencyType,
    targetCurrency: CurrencyType,
    generalNWFilter: AcctFilter
  ): ReportRow? {
    var row = rowRef

    // When totals are skipped in data export mode, no row is added and null is returned, so
    // callers must handle a null row.
    if (shouldSkipTotalsWhenDataExport()) {
      return null
    }

    val localIsTargetCurrency = acctCurr == targetCurrency
    val isCat = catAcct.getAccountType().isCategory()
    val isInactive = catAcct.getAccountOrParentIsInactive()
    val usuallyExcludeNW =
      !isCat && catAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(catAcct)

    if (row == null) row = rpt.addRow()
    val row1 = row

    // category
    row1.getCell("category")?.let { cell ->
      cell.text(catAcctStr)?.description(res.getAccountType(incExpType.getAccountType()))
    }

    // get the multiplier we need based on whether we're in data export mode or not
    val mult = incExpType.exportMultiplier(isDataExportMode())
    // The amount is scaled by the export multiplier, and that same multiplier is written to the
    // multiplier column.
    val acctCurrAmt = acctCurrValue * mult
    // Header rows with a zero value get a blank cell instead of a formatted zero. Transaction rows
    // always show the amount.
    val acctCurrAmtStr = if (acctCurrValue == 0L && isHeader) "" else this.formatValue(acctCurr, acctCurrAmt, true)
    val targCurrAmt = targCurrValue * mult
    val targCurrAmtStr = if (targCurrValue == 0L && isHeader) "" else this.formatValue(targetCurrency, targCurrAmt, true)

    // aka txn currency value
    val acctCurrAmtCell = row1.getCell("amount_acct_curr")
      ?.text(if (!localIsTargetCurrency) acctCurrAmtStr else null) // avoid exporting the same value

    row1.getCell("account_currency")
      ?.text(if (!localIsTargetCurrency) getCurrencyIDStr(acctCurr) else null) // avoid exporting the same value
      ?.reference(acctCurr)

    // value in the target (report) currency
    val targCurrAmtCell = row1.getCell("amount_report_curr")?.text(targCurrAmtStr)

    row1.getCell("report_currency")
      ?.text(getCurrencyIDStr(targetCurrency))
      ?.reference(targetCurrency)

    row1.getCell("is_parent_direct_value")?.text(if (isOther) strings.yes else null)
    row1.getCell("multiplier")?.text("" + mult)

    // add the remaining columns and finish
    val recordKey = if (isHeader) CashFlowReport.RecordKey.IEH else CashFlowReport.RecordKey.IER
    // Header rows are keyed IEH and other category rows IER. Transaction and drift rows use IETR.
    row1.addReportRowTail(recordKey, catAcct, generalNWFilter, strings,
      incExpType.getAccountType(),
      extra1 = incExpType.transferStr(strings, isTransfer))

    if (!isDataExportMode()) {
      acctCurrAmtCell?.colorForAmount(acctCurrAmt) // color the amount string
      targCurrAmtCell?.colorForAmount(targCurrAmt)
      row1.getCell("category")?.let {
        addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, it)
      }

      // set the default account reference
      row1.setDefaultReference(catAcct)
    }

    return row1
  }

  /** Process a transaction row */
  private fun addTxnRow(
    rpt: Report2,
    rowRef: ReportRow?,
    txn: Txn,
    catAcct: Account,
    catNameStr: String,
    isNegatedTransfer: Boolean,
    useTaxDate: Boolean,
    incExpType: CashFlowReport.Companion.IncExpType,
    isTransfer: Boolean,
    isOther: Boolean,
    acctCurr: CurrencyType,
    targetCurrency: CurrencyType,
    currencyRevaluationOption: CashFlowReport.Companion.CurrencyRevaluationOption,
    reportEndDate: Int,
    generalNWFilter: AcctFilter
  ): Long {
    var row = rowRef

    // determine if we're dealing with the target currency
    val localIsTargetCurrency = acctCurr == targetCurrency
    val dateInt = if (useTaxDate) txn.getTaxDateInt() else txn.getDateInt()
    // The first counterpart is taken as the against account. A transaction with no counterpart
    // throws here.
    val theOtherTxn = txn.getOtherTxn(0)!! // e.g. § category
    val rightAcct = theOtherTxn.getAccount() // against account
    val rightAcctStr = rightAcct.getFullAccountName()
    val isRightCat = rightAcct.getAccountType().isCategory()
    val isRightInactive = rightAcct.getAccountOrParentIsInactive()
    val rightUsuallyExcludeNW =
      !isRightCat && rightAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(rightAcct)

    val leftCatAcct: Account = txn.getAccount() // § category
    // A security account's amounts are reported in its parent's currency. The caller's acctCurr
    // must match that currency, or the check below throws.
    val leftCurr: CurrencyType = if (leftCatAcct.getCurrencyType().getCurrencyType() == CurrencyType.Type.SECURITY) {
      // security account: use the parent's currency
      leftCatAcct.getParentAccount().getCurrencyType()
    } else {
      leftCatAcct.getCurrencyType()
    }

    // The caller must pass the transaction's own account and the currency derived above. Otherwise
    // the rows would be labelled with the wrong category or currency.
    if (leftCatAcct != catAcct) throw IllegalStateException("Detailed Income and Expenses report - LOGIC ERROR: " +
        "addTxnRow() leftCatAcct: '" + leftCatAcct + "' != catAcct: '" + catAcct + "' for txn: " + txn)
    if (leftCurr != acctCurr) throw IllegalStateException("Detailed Income and Expenses report - LOGIC ERROR: " +
        "addTxnRow() leftCurr: '" + leftCurr + "' != acctCurr: '" + acctCurr + "' for txn: " + txn)

    val isLeftCat = leftCatAcct.getAccountType().isCategory()
    val isLeftInactive = leftCatAcct.getAccountOrParentIsInactive()
    val leftUsuallyExcludeNW =
      !isLeftCat && leftCatAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(leftCatAcct)

    // The sign is -1 if the account balance is negated, if the transfer is negated, or both. Two
    // negations do not cancel, so for example 500 becomes -500 either way.
    val multiplier = if (!leftCatAcct.balanceIsNegated() && !isNegatedTransfer) 1 else -1 // negated transfer
    val txnValueAcctCurrObj = txn.getCurrencyValue() // source curr
    // WITH_EX_GAIN_LOSS converts each transaction at the rate on its own date. Every other option
    // converts all transactions at one date taken from the report end date, without the
    // transaction's own rate.
    val txnValueTargCurrObj: CurrencyAmount = if (currencyRevaluationOption == CashFlowReport.Companion.CurrencyRevaluationOption.WITH_EX_GAIN_LOSS) {
      // use the exchange rate in effect on the date of the txn
      CashFlowReport.txnValueCurr(txn, txn.getDateInt(), targetCurrency, true, true)
    } else {
      // use the exchange rate in effect on a specific date
      val txnValuationDate = fxDateForTotal(reportEndDate, currencyRevaluationOption)
      CashFlowReport.txnValueCurr(txn, txnValuationDate, targetCurrency, useTxnRate = false)
    }

    // get the txn amount in some currency (acct curr or report curr)
    val acctCurrValue = txnValueAcctCurrObj.getAmount() * multiplier
    val targCurrValue = txnValueTargCurrObj.getAmount() * multiplier

    if (row == null) row = rpt.addRow()
    val row1 = row

    // Only in export mode does a transaction row carry its category name, so that each exported
    // line stands on its own.
    if (isDataExportMode()) {
      row1.getCell("category")?.text(catNameStr)
        ?.description(res.getAccountType(incExpType.getAccountType()))?.reference(catAcct)
    }

    // txn date
    row1.getCell("date")?.text(_dateFormat.format(dateInt))
    // txn other date (e.g. tax or regular)
    setOtherDateCells(row1, txn.getDateInt(), txn.getTaxDateInt())
    // check number (take my parent's number if I don't have one ...)
    row1.getCell("check")?.text(// check number (txn may not have one)
      getNullIfBlank(txn.getCheckNumber()) ?: txn.getParentTxn().getCheckNumber())
    // against category/account
    row1.getCell("other_cat_acct")?.text(rightAcctStr)?.reference(rightAcct)
    // description
    row1.getCell("description")?.text(GraphReportUtil.getTxnDescription(txn))
    // memo
    row1.getCell("memo")?.text(txnMemo(txn))
    // tags
    row1.getCell("tags")
      ?.text(if (isDataExportMode()) SearchReport.getTagText(txn, "|") else GraphReportUtil.getTagText(txn))

    // get the multiplier we need based on whether we're in data export mode or not
    val mult = incExpType.exportMultiplier(isDataExportMode())
    val acctCurrAmt = acctCurrValue * mult
    val acctCurrAmtStr = formatValue(acctCurr, acctCurrAmt, true)
    val targCurrAmt = targCurrValue * mult
    val targCurrAmtStr = formatValue(targetCurrency, targCurrAmt, true)

    val acctCurrAmtCell = row1.getCell("amount_acct_curr")
      ?.text(if (!localIsTargetCurrency) acctCurrAmtStr else null) // avoid exporting the same value

    row1.getCell("account_currency")
      ?.text(if (!localIsTargetCurrency) getCurrencyIDStr(acctCurr) else null) // avoid exporting the same value
      ?.reference(acctCurr)

    val targCurrAmtCell = row1.getCell("amount_report_curr")?.text(targCurrAmtStr)
    // get the target (report) currency

    row1.getCell("report_currency")
      ?.text(getCurrencyIDStr(targetCurrency))
      ?.reference(targetCurrency)

    row1.getCell("is_parent_direct_value")?.text(if (isOther) strings.yes else null)
    // formatted as text
    row1.getCell("multiplier")?.text("" + mult)

    // add the remaining columns and finish
    row1.addReportRowTail(
      key = CashFlowReport.RecordKey.IETR, catAcct = catAcct, generalNWFilter = generalNWFilter, strings = strings,
      incometype = incExpType.getAccountType(), extra1 = incExpType.transferStr(strings, isTransfer)
    )

    if (!isDataExportMode()) {
      acctCurrAmtCell?.colorForAmount(acctCurrAmt) // color the amount string
      targCurrAmtCell?.colorForAmount(targCurrAmt)

      row1.getCell("category")?.let {// color the category string (based on its status)
        addStatusColorAndDescriptionToCells(leftUsuallyExcludeNW, isLeftInactive, false, it)
      }

      row1.getCell("other_cat_acct")?.let {// color the against account string (based on its status)
        addStatusColorAndDescriptionToCells(rightUsuallyExcludeNW, isRightInactive, false, it)
      }
    }

    // set the default txn reference
    row1.setDefaultReference(txn.getParentTxn())

    // This returns the target currency value before the export multiplier is applied. The caller
    // can therefore sum it against the category total, and any difference becomes a drift row.
    return targCurrValue
  }

  /** Add a fx adjustment row */
  private fun addCurrencyDriftRow(
    rpt: Report2,
    rowRef: ReportRow?,
    catAcct: Account,
    catNameStr: String,
    targetCurrencyDiff: Long,
    isOther: Boolean,
    acctCurr: CurrencyType,
    targetCurrency: CurrencyType,
    incExpType: CashFlowReport.Companion.IncExpType,
    isTransfer: Boolean,
    generalNWFilter: AcctFilter
  ) {
    var row = rowRef

    // set up the text that will be used for FX adjustments
    if (FX_ADJUST_SHORT_STR == null || FX_ADJUST_LONG_STR == null) {
      FX_ADJUST_SHORT_STR = strings.adjust.lowercase(Locale.getDefault())
      FX_ADJUST_LONG_STR = strings.report_adjustment.lowercase(Locale.getDefault())
      FX_ADJUST_SHORT_STR_EXPORT = "#" + strings.adjust.uppercase(Locale.getDefault())
      FX_ADJUST_LONG_STR_EXPORT = "#" + strings.report_adjustment.uppercase(Locale.getDefault())
    }

    val acctStr = if (isDataExportMode()) FX_ADJUST_SHORT_STR_EXPORT else FX_ADJUST_SHORT_STR
    val fullStr = if (isDataExportMode()) FX_ADJUST_LONG_STR_EXPORT else FX_ADJUST_LONG_STR

    // validate our assumptions
    if (acctCurr == targetCurrency) throw IllegalStateException("Detailed Income and Expenses report - LOGIC ERROR: " +
        "addCurrencyDriftRow() acctCurr: '" + acctCurr + "' == targetCurrency: '" + targetCurrency + "' for catAcct: '" + catAcct + "'")
    // The 200 is in the currency's smallest units, so it means 2.00 for a two-decimal currency.
    // Exceeding it is only logged, and the row is still added.
    if (abs(targetCurrencyDiff) > 200) {
      // anything > 2 dollars is excessive
      AppDebug.DEBUG.log {
        "Detailed Income and Expenses report - WARNING: excessive txn currency drift: " +
            targetCurrency.getDoubleValue(targetCurrencyDiff) + " detected for catAcct: " + catAcct
      }
    }

    // evaluate whether this account/category would normally be excluded from net worth calcs
    val isCat = catAcct.getAccountType().isCategory()
    val isInactive = catAcct.getAccountOrParentIsInactive()
    val usuallyExcludeNW =
      !isCat && catAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(catAcct)

    val multiplier = 1 // from target val to rpt
    // Drift exists only in the target currency, so the account currency amount is zero. Unlike
    // transaction rows, the account currency cells here are filled even when they would repeat a
    // value.
    val acctCurrValue = 0L
    val targCurrValue = targetCurrencyDiff * multiplier

    if (row == null) row = rpt.addRow()
    val row1 = row

    if (isDataExportMode()) {
      row1.getCell("category")?.text(catNameStr)
        ?.description(res.getAccountType(incExpType.getAccountType()))?.reference(catAcct)
    }

    // txn date
    row1.getCell("date")?.text(acctStr) // LOL this uses the SHORT string
    // description
    row1.getCell("description")?.text(fullStr) // LOL this uses the LONG string

    // get the multiplier we need based on whether we're in data export mode or not
    val mult = incExpType.exportMultiplier(isDataExportMode())
    val acctCurrAmt = acctCurrValue * mult
    val acctCurrAmtStr = formatValue(acctCurr, acctCurrAmt, true)
    val targCurrAmt = targCurrValue * mult
    val targCurrAmtStr = formatValue(targetCurrency, targCurrAmt, true)

    val acctCurrAmtCell = row1.getCell("amount_acct_curr")?.text(acctCurrAmtStr)

    row1.getCell("account_currency")
      ?.text(getCurrencyIDStr(acctCurr))
      ?.reference(acctCurr)

    val targCurrAmtCell = row1.getCell("amount_report_curr")?.text(targCurrAmtStr)

    row1.getCell("report_currency")
      ?.text(getCurrencyIDStr(targetCurrency))
      ?.reference(targetCurrency)

    row1.getCell("is_parent_direct_value")?.text(if (isOther) strings.yes else null)
    // formatted as text
    row1.getCell("multiplier")?.text("" + mult)

    // add the remaining columns and finish
    row1.addReportRowTail(
      key = CashFlowReport.RecordKey.IETR, catAcct = catAcct, generalNWFilter = generalNWFilter, strings = strings,
      incometype = incExpType.getAccountType(), extra1 = incExpType.transferStr(strings, isTransfer)
    )

    if (!isDataExportMode()) {
      acctCurrAmtCell?.colorForAmount(acctCurrAmt) // color the amount string
      targCurrAmtCell?.colorForAmount(targCurrAmt)
      row1.getCell("category")?.let {
        addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, it)
      }
    }

    // The tooltip description is set in both modes.
    row1.setDescription(strings.revalue_fx_adjustment_tooltip)
    // set the default account reference
    row1.setDefaultReference(catAcct)
  }

  /** Add a memo text row */
  private fun addTxnMemoRow(rpt: Report2, rowRef: ReportRow?, txn: Txn, blankIfSameAs: String?) {
    var row = rowRef

    // memo rows are not added in data export mode
    if (isDataExportMode()) return

    if (row == null) row = rpt.addRow()
    val row1 = row

    // the memo goes into the description column
    row1.getCell("description")?.text(txnMemo(txn, blankIfSameAs))

    // set the default txn reference
    row1.setDefaultReference(txn.getParentTxn())
  }

}

/*
 * Builds a detailed cash-flow report that splits asset-side source accounts from categories,
 * gathers each transaction into per-account income and expense data, and writes header, subtotal,
 * total and warning rows. The two filter builders read the liabilities checkbox in opposite ways,
 * so a liability or loan account is offered as either a source or a category, never both.
 * addTxnToAcctData fills a table keyed by account, and the row helpers then render those sums.
 * Every row helper checks the export mode, so display-only rows and styling are left out of
 * exported data.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.getCurrencyValue
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.IncExpType
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.RecordKey
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import java.util.Locale
import javax.swing.JCheckBox

class DetailedCashFlowReport(view: PelnoviaGUI) : ReportGenerator(view) {

  private var sourceAcctSelector: AccountSelectCombo? = null
  /**
   * Both checkboxes are read with !!, so they must be created before either filter builder or
   * selector setup runs.
   */
  private var taxRelatedBox: JCheckBox? = null
  private var includeLiabilitiesBox: JCheckBox? = null
  private var accountList: AccountSelectList? = null

  /**
   * Gets or creates the entry for the transaction's account, then adds the amount to it. Transfers
   * are split by sign: zero or positive goes to the expense side and negative to the income side,
   * so a transfer of -500 adds -500 to incomeAmount. Other transactions go to the single amount
   * and txns list.
   */
  private fun addTxnToAcctData(txn: Txn, accountTable: MutableMap<Account, IEAccountData>, isTransfer: Boolean, currencyRevaluationOption: CurrencyRevaluationOption, targetCurrency: CurrencyType) {
    val acct = txn.account
    val ad = accountTable.getOrPut(acct) { IEAccountData(acct, isTransfer, currencyRevaluationOption) }
    val txnValue = getCurrencyValue(txn).amount
    var txnFX: Long? = null
    // Only when revaluing at the transaction date is a second amount worked out, in the target
    // currency at that date. Otherwise txnFX stays null and the TxnFX sums are left alone.
    if (currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date) {
      txnFX = CashFlowReport.txnValueCurr(txn, txn.dateInt, targetCurrency, true, true).amount
    }
    if (isTransfer) {
      if (txnValue >= 0) {
        ad.expenseAmount += txnValue
        ad.expenseTxns.add(txn)
      } else {
        ad.incomeAmount += txnValue
        ad.incomeTxns.add(txn)
      }
    } else {
      ad.amount += txnValue
      ad.txns.add(txn)
    }
    if (txnFX != null) {
      if (isTransfer) {
        // The TxnFX sums are read with !!, so they must be non-null whenever the txn-date option
        // is in use.
        if (txnFX >= 0)
          ad.expenseAmountTxnFX = ad.expenseAmountTxnFX!!.plus(txnFX)
        else
          ad.incomeAmountTxnFX = ad.incomeAmountTxnFX!!.plus(txnFX)
      } else {
        ad.amountTxnFX = ad.amountTxnFX!!.plus(txnFX)
      }
    }
  }

  /**
   * The combo is made once and reused, but its filter is rebuilt on each call so that it follows
   * the current checkbox states.
   */
  private fun setupSourceAccountSelector() {
    val sourceAccountFilter = buildSourceAccountFilter(null)
    if (sourceAcctSelector == null) {
      sourceAcctSelector = AccountSelectCombo(mdGUI)
    }
    sourceAcctSelector!!.accountFilter = sourceAccountFilter
  }

  /**
   * Unlike the source combo, a new list is made on each call, and it selects child accounts along
   * with their parents.
   */
  private fun setupAccountSelector() {
    val categoryFilter = buildCategoryFilter(null)
    accountList = AccountSelectList(mdGUI).apply {
      accountFilter = categoryFilter
      mode = AccountSelectListMode.MODE_TYPE
      autoSelectChildAccounts = true
    }
  }

  /**
   * With existing set, an account whose type the old filter allowed but that it rejected stays
   * excluded. Accounts of types the old filter did not allow keep the new filter's default state.
   */
  private fun buildSourceAccountFilter(existing: AccountFilter?): AccountFilter {
    return AccountFilter("all_accounts").apply {
      addAllowedType(Account.AccountType.ASSET)
      addAllowedType(Account.AccountType.BANK)
      addAllowedType(Account.AccountType.CREDIT_CARD)
      addAllowedType(Account.AccountType.INVESTMENT)

      // liabilities and loans are source accounts only when they are not listed as categories
      val includeLiabilities = includeLiabilitiesBox!!.isSelected
      // This is the opposite of buildCategoryFilter: unchecked puts liabilities and loans here,
      // checked moves them to the category list.
      if (!includeLiabilities) {
        addAllowedType(Account.AccountType.LIABILITY)
        addAllowedType(Account.AccountType.LOAN)
      }
      // The full list is built from this new filter and stored on it before any include or exclude
      // calls below.
      val fullAccountList = FullAccountList(book, this, true)
      fullList = fullAccountList

      if (existing != null) {
        val previouslyAllowedTypes = existing.allowedTypes
        val list = buildIncludedAccountList(book)
        for (element in list) {
          val account = element as Account
          if (account.accountType in previouslyAllowedTypes) {
            // accounts the previous filter allowed keep their state; the others are excluded
            if (!existing.filter(account)) {
              exclude(account)
            }
          }
        }
      }
    }
  }

  private fun buildCategoryFilter(existing: AccountFilter?): AccountFilter {
    return AccountFilter("all_categories").apply {
      val showLoansAndLiabilities = includeLiabilitiesBox!!.isSelected
      addAllowedType(Account.AccountType.EXPENSE)
      addAllowedType(Account.AccountType.INCOME)
      if (showLoansAndLiabilities) {
        addAllowedType(Account.AccountType.LIABILITY)
        addAllowedType(Account.AccountType.LOAN)
      }

      val fullAccountList = FullAccountList(book, this, true)
      fullList = fullAccountList

      if (existing != null) {
        val previouslyAllowedTypes = existing.allowedTypes
        val list = buildIncludedAccountList(book)
        for (element in list) {
          val account = element as Account
          if (account.accountType in previouslyAllowedTypes) {
            // accounts the previous filter allowed keep their state; the others are excluded
            if (!existing.filter(account)) {
              exclude(account)
            }
          }
        }
      }
      // The tax-related pass runs after the old state is restored, so for income and expense
      // accounts it overrides that state. Tax-related accounts are included and all others are
      // excluded, even ones the user had selected. Liability and loan accounts are not touched.
      if (taxRelatedBox!!.isSelected) {
        for (element in fullAccountList.fullAccountList) {
          val account = element as Account
          if (account.accountType == Account.AccountType.EXPENSE || account.accountType == Account.AccountType.INCOME) {
            if (GraphReportUtil.isTaxRelated(account)) {
              include(account)
            } else {
              exclude(account)
            }
          }
        }
      }
    }
  }

  /**
   * In export mode no row is added and null is returned. Otherwise a blank row styled as a
   * subtotal draws a line under the row above.
   */
  private fun addFormattingUnderlineRow(rpt: Report2): ReportRow? {
    return if (isDataExportMode()) null
    else {
      val formatingRow = rpt.addRow()
      formatingRow.getCell("record_key")?.text("")
      formatingRow.defaultTotal = CellStyle.Total.SUBTOTAL
      formatingRow
    }
  }

  /**
   * The revaluation text goes in the category column as an italic warning line, and the whole row
   * is left out of exports.
   */
  private fun addPostReportMessages(rpt: Report2, currRevaluationOptStr: String) {
    if (isDataExportMode()) return
    with(rpt.addRow()) {
      val warnStr = strings.warning.uppercase(Locale.getDefault())
      getCell("category")?.text(currRevaluationOptStr)?.styleItalic()
      addReportRowTail(RecordKey.W, null, null, strings, null, totalStr = warnStr)
    }
  }

  private fun addGrandTotalRow(rpt: Report2, amt: Long, targetCurrency: CurrencyType) {
    if (shouldSkipTotalsWhenDataExport()) return
    val row = rpt.addRow()
    // The currency suffix goes on the label only in display mode. An exported label is just the
    // total text.
    row.getCell("category")?.text(strings.report_ie_total + if (!isDataExportMode()) getCurrencySuffix(targetCurrency, null, true) else "")
    // The grand total is never sign-flipped: the multiplier is fixed at 1 and is written to the
    // multiplier column as 1.
    val mult = 1
    val amtStr = formatValue(targetCurrency, amt * mult, true)
    val amtCell = row.getCell("amount_report_curr")?.text(amtStr)
    row.getCell("report_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
    row.getCell("multiplier")?.text(mult.toString())
    row.addReportRowTail(RecordKey.GT, null, null, strings, null, totalStr = strings.total)

    if (!isDataExportMode()) {
      amtCell?.colorForAmount(amt)
      row.defaultTotal = CellStyle.Total.SUBTOTAL
      row.defaultStyle = CellStyle.Style.BOLD
    }
    addFormattingUnderlineRow(rpt)
  }

  /**
   * The shown amount is flipped by the type's multiplier for the current mode, but its colour
   * always uses the export multiplier. So colour follows the exported sign even when the display
   * sign differs.
   */
  private fun addIncExpSectionTotal(rpt: Report2, header: String, amt: Long, incExpType: IncExpType, targetCurrency: CurrencyType) {
    if (shouldSkipTotalsWhenDataExport()) return
    val row = rpt.addRow()
    row.getCell("category")?.text(header)?.description(res.getAccountType(incExpType.accountType))
    val mult = incExpType.exportMultiplier(isDataExportMode())
    val formatColorMult = incExpType.exportMultiplier(true)
    val amtStr = formatValue(targetCurrency, amt * mult, true)
    val amtCell = row.getCell("amount_report_curr")?.text(amtStr)
    row.getCell("report_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
    row.getCell("multiplier")?.text(mult.toString())
    row.addReportRowTail(RecordKey.IEST, null, null, strings, incExpType.accountType)

    if (!isDataExportMode()) {
      amtCell?.colorForAmount(amt * formatColorMult)
      row.defaultStyle = CellStyle.Style.BOLD
      row.defaultTotal = CellStyle.Total.SUBTOTAL
    }
    addFormattingUnderlineRow(rpt)
  }

  /**
   * This returns null when exported totals are skipped; the caller must handle that. The row has a
   * label, currency and multiplier but no amount.
   */
  private fun addIncExpSectionHeader(rpt: Report2, header: String, incExpType: IncExpType, isTransfer: Boolean, targetCurrency: CurrencyType): ReportRow? {
    if (shouldSkipTotalsWhenDataExport()) return null // exit when true
    val row = rpt.addRow()
    row.getCell("category")?.text(header)?.description(res.getAccountType(incExpType.accountType))
    row.getCell("report_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
    val mult = incExpType.exportMultiplier(isDataExportMode())
    row.getCell("multiplier")?.text(mult.toString())
    row.addReportRowTail(RecordKey.IESH, null, null, strings, incExpType.accountType, transferStr = incExpType.transferStr(strings, isTransfer))
    if (!isDataExportMode()) {
      row.defaultStyle = CellStyle.Style.BOLD
    }
    return row
  }

  /**
   * This writes one bold subtotal row for a category or account and is skipped in every export.
   */
  private fun addCatAcctSubtotalRow(rpt: Report2, catAcctStr: String, catAcct: Account, acctCurrValue: Long, targCurrValue: Long, incExpType: IncExpType, isTransfer: Boolean, acctCurr: CurrencyType, targetCurrency: CurrencyType, currencyRevaluationOption: CurrencyRevaluationOption, generalNWFilter: AcctFilter) {
    if (isDataExportMode()) return // exit when true
    // An account in the report currency gets no account-currency amount or code, only the
    // report-currency amount.
    val localIsTargetCurrency = acctCurr == targetCurrency
    // With txn-date revaluation, a foreign account gets no account-currency amount cell at all.
    // For example, a EUR account in a USD report shows the EUR code but only the USD amount.
    val suppressAcctCurr = currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date && !localIsTargetCurrency
    val isCat = catAcct.accountType.isCategory
    val isInactive = catAcct.accountOrParentIsInactive
    // This flags a non-category account that is eligible for net worth but not matched by the
    // general filter. That flag drives the status colour on the category cell.
    val usuallyExcludeNW = !isCat && catAcct.isAccountNetWorthEligible && !generalNWFilter.matches(catAcct)
    val row = rpt.addRow()
    row.getCell("category")?.text(catAcctStr)?.description(res.getAccountType(incExpType.accountType))
    val mult = incExpType.exportMultiplier(isDataExportMode())
    // The same multiplier is applied to both currencies, so the two amounts always keep the same
    // sign relative to each other.
    val acctCurrAmt = acctCurrValue * mult
    val acctCurrAmtStr = formatValue(acctCurr, acctCurrAmt, true)
    val targCurrAmt = targCurrValue * mult
    val targCurrAmtStr = formatValue(targetCurrency, targCurrAmt, true)
    val acctCurrAmtCell = if (!suppressAcctCurr) row.getCell("amount_acct_curr")?.text(if (!localIsTargetCurrency) acctCurrAmtStr else null) else null
    row.getCell("account_currency")?.text(if (!localIsTargetCurrency) getCurrencyIDStr(acctCurr) else null)?.reference(acctCurr)
    val targCurrAmtCell = row.getCell("amount_report_curr")?.text(targCurrAmtStr)
    row.getCell("report_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
    row.getCell("multiplier")?.text(mult.toString())
    row.addReportRowTail(RecordKey.IEAST, catAcct, generalNWFilter, strings, incExpType.accountType, transferStr = incExpType.transferStr(strings, isTransfer))
    if (!isDataExportMode()) {
      acctCurrAmtCell?.colorForAmount(acctCurrAmt)?.totalSubtotal()
      targCurrAmtCell?.colorForAmount(targCurrAmt)?.totalSubtotal()
      row.getCell("category")?.let { addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, it) }
      row.defaultStyle = CellStyle.Style.BOLD
    }
    // The account is set as the row's default reference, so its cells refer back to the account
    // they total.
    row.defaultReference = catAcct
  }
}

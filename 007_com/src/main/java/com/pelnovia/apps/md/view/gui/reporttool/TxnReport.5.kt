/*
 * Builds the rows of a transaction report and then inserts subtotal and total rows into it.
 * fillInTxnColumns fills one row's cells from a transaction, including tooltips, the category, the
 * security split and extra cells. After the rows exist, subtotalTransactions picks a grouping
 * routine that walks the rows in order and inserts subtotal rows wherever the group key changes.
 * addTotalRow sums every included row into one bold total row. The grouping routines and the
 * account cell rely on currencyType and subtotalNWFilter being set before they run, and the date
 * subtotals start their held balance from openingBal.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.zaltaria.util.getNullIfBlank
import java.util.Calendar
import kotlin.math.abs

class TxnReport(c: Context, i: ReportInput) : ReportGenerator(c, i) {
  companion object {
  }

  /**
   * Must be set before fillInTxnColumns runs, because the account cell dereferences it with !!.
   */
  private var subtotalNWFilter: AcctFilter? = null
  private var currencyType: CurrencyType? = null
  private var openingBal = 0L
  /**
   * When true, the memo is not repeated as a tooltip on the description cell.
   */
  private var memoShown = false

  private fun fillInTxnColumns(txn: AbstractTxn, otherAcct: Account,
                               otherCount: Int,
                               dateFormat: CustomDateFormat, row: ReportRow,
                               sameLine: Boolean, useTaxDate: Boolean) {
    val date = if (useTaxDate) txn.taxDateInt else txn.dateInt

    row.setDefaultReference(txn);

    // The account is flagged when it counts toward net worth but the subtotal filter leaves it
    // out.
    row.getCell("account")?.also { cell ->
      cell.text(txn.getAccount().getFullAccountName())?.reference(txn.getAccount())?.also { rpt ->
        val unincludedNW = txn.account.isAccountNetWorthEligible && !subtotalNWFilter!!.matches(txn.account)
        addStatusColorAndDescriptionToCells(
          unincludedNW,
          txn.account.accountOrParentIsInactive,
          false, rpt, null, null
        )
      }
    }

    row.getCell("date")?.also { cell ->
      cell.text(dateFormat.format(date))?.also { rpt ->
        val dateDesc = if(isDataExportMode) null else arrayOf(
          if (txn.taxDateInt != txn.dateInt) getLabelify(if (useTaxDate) strings.transaction_date else strings.table_column_taxdate) + dateFormat.format(if (useTaxDate) txn.dateInt else txn.taxDateInt) else null,
          getLabelify(strings.sortby_date_entered) + dateFormat.format(DateUtil.convertLongDateToInt(txn.dateEntered))
        ).filterNotNull().joinToString("; ")
        rpt.description(dateDesc)
      }
    }

    if(isDataExportMode) {
      row.getCell("tax_date")?.text(dateFormat.format(txn.taxDateInt))
      row.getCell("txn_date")?.text(dateFormat.format(txn.dateInt))
    }

    // The row must have a "check" cell. If the transaction has no check number and exactly one
    // other side, that side's number is shown in brackets instead.
    val checkNum = row.getCell("check")!!.text(txn.getCheckNumber())
    if (StringUtils.isBlank(checkNum.text) && txn.otherTxnCount == 1) {
      checkNum.setText(txn.getOtherTxn(0)!!.checkNumber)
      if (!StringUtils.isBlank(checkNum.text)) {
        checkNum.setText("[" + checkNum.text + "]")
      }
    }

    val desc = GraphReportUtil.getTxnDescription(txn)
    val memo = GraphReportUtil.getTxnMemo(txn)
    row.getCell("description")?.also { cell ->
      cell.text(if (isDataExportMode) SearchReport.stripLineFeeds(desc) else desc)?.also {rc ->
        rc.description(if (isDataExportMode || memoShown || StringUtils.isBlank(memo)) null else getLabelify(strings.table_column_memo) + memo)
      }
    }

    if(sameLine) {
      row.getCell("memo")?.also { cell ->
        cell.text(if (isDataExportMode) SearchReport.stripLineFeeds(memo) else memo)
      }
    }

    // soloSplitLine decides whether the category and the other account are left out when there is
    // a single other side.
    val solo = soloSplitLine(txn,otherCount)
    // More than one other side shows a split marker instead of an account name.
    if (otherCount > 1) {
      // split txn
      row.getCell("category")?.also { cell ->
        cell.text("[" + strings.split + "]")
      }
    } else if(!solo) {
      row.getCell("category")?.also { cell ->
        cell.text(otherAcct.fullAccountName)?.colorInactive(otherAcct.getAccountOrParentIsInactive())?.reference(otherAcct)
      }
    }

    row.getCell("cleared")?.also { cell ->
      val status = txn.clearedStatus.character.toString().let {
        if(isDataExportMode) it.trim() else it
      }
      cell.text(status)?.description(clearedTip(txn.clearedStatus))
    }

    // the security split of the transaction, if it has one, fills in the security columns
    var secSplit: SplitTxn? = null
    // A split in a security account is itself the security part; for a parent transaction it is
    // looked up among its splits.
    if (txn is SplitTxn && txn.getAccount().getAccountType() == Account.AccountType.SECURITY) {
      secSplit = txn
    } else if (txn is ParentTxn) {
      secSplit = TxnUtil.getSecurityPart(txn)
    }
    row.setSecurityCells(secSplit)

    val ptxn = txn.parentTxn
    val rowSplit = (txn as? SplitTxn)
    // A split row carries only itself, while a parent row carries every non-null split of its
    // parent.
    val splits = if(txn is SplitTxn) listOf(txn) else (0 until ptxn.splitCount).mapNotNull { ptxn.getSplit(it) }

    row.setExtraCells(
      ptxn,
      rowSplit,
      splits,
      if(otherCount==1 && !solo) otherAcct else null,
      SearchReport.getTagText(txn, "|"), false
    )

    // For export only, include single line txn rate
    if (isDataExportMode && txn.otherTxnCount == 1 && !solo) {
      // The rate is read from a split: the row's own, or else its single other side, which is cast
      // to SplitTxn.
      val txnSplit = txn as? SplitTxn ?: txn.getOtherTxn(0) as SplitTxn
      row.getCell("rate")?.text( formatTxnRate( txnSplit.txnValue, txnSplit.otherValue ) )
    }

  }


  /**
   * Totals are gathered from each row's ReportRowItem before the export check, so the sums are
   * computed even when no total row is added.
   */
  private fun addTotalRow(
    rpt: Report2,
    currency: CurrencyType,
    hasRunningBalance: Boolean,
    balance: Long,
    rptBalance: Long,
    endDate: Int
  ) {
    var total = 0L
    val subTotal = ExportTotal()
    // Rows without a ReportRowItem, such as separators or earlier subtotal rows, are skipped, and
    // so are excluded items.
    for(i in 0 until rpt.rowCount) {
      (rpt.getRow(i)!!.defaultReference as ReportRowItem?)?.let { rowItem ->
        if (rowItem.isIncluded) {
          total += rowItem.amount
          subTotal.add( rowItem )
        }
      }
    }

    if(shouldSkipTotalsWhenDataExport()) return

    rpt.addRow().also { row ->
      row.getCell("account")?.text(strings.report_total)
      row.setAmountCell(currency, total)?.colorForAmount(total)
      row.setSideAndRptAmounts(subTotal.localAmount, null, subTotal.rpt)

      // The running balance and its held tooltip for endDate are only shown when the report has a
      // running balance column.
      if(hasRunningBalance) row.setRunningBalances(currency,balance,rptBalance,heldTip(balance,endDate))
        
      addReportRowTail(row, RecordKey.GT, null, null, null, null, null)
      row.setDefaultStyle(CellStyle.Style.BOLD)
      row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
    }
  }

  private fun subtotalTransactions(rpt: Report2, groupBy: Int, useTaxDate: Boolean) {
    if(shouldSkipTotalsWhenDataExport()) return
    // Values 0 to 4 go to the date grouping, 5, 6 and 8 to the account or payee grouping, and 7 to
    // the check number grouping. Any other value adds no subtotals.
    when (groupBy) {
      0, 1, 2, 3, 4 -> subtotalByDate(
        rpt,
        groupBy,
        useTaxDate
      )

      5, 6, 8 -> subtotalByAccountOrPayee(
        rpt,
        groupBy,
        useTaxDate
      )

      7 -> subtotalByCheckNum(rpt, groupBy, useTaxDate)
      else -> {}
    }
  }

  /**
   * Each row's date is reduced to a period key, and a subtotal row is inserted before the first
   * row whose key differs from the previous one. With groupBy 0 the keys are still computed but no
   * subtotal is ever written.
   */
  private fun subtotalByDate(rpt: Report2, groupBy: Int, useTaxDate: Boolean) {
    var subtotalAmt = 0L
    var subTotal = ExportTotal()
    var lastDate = 0
    var lastTxn: AbstractTxn? = null
    val cal = DateUtil.makeCal()
    // The held balance runs on from the opening balance across all periods and is never reset at a
    // subtotal.
    var held = openingBal
    var i = 0
    while (i < rpt.rowCount) {
      val strow = rpt.createRow()
      val row = rpt.getRow(i)!!
      val rowItem = row.defaultReference as ReportRowItem?
      if (rowItem == null) {
        i++
        continue
      }
      val txn = rowItem.txn
      if (txn == null) {
        i++
        continue
      }
      val dateInt = if (useTaxDate) txn.taxDateInt else txn.dateInt
      DateUtil.setCalendarDate(cal, dateInt)
      when (groupBy) {
        2 -> {
          // The date steps back one day at a time until it reaches the first day of the week, so
          // every date in one week shares a key.
          while (cal[Calendar.DAY_OF_WEEK] != DateUtil.getMinDayOfWeek().javaCalValue) {
            cal.add(Calendar.DAY_OF_WEEK, -1)
          }
        }

        // Setting the day field to 0 makes all dates in the same month, or the same year, produce
        // one key.
        3 -> cal[Calendar.DAY_OF_MONTH] = 0
        4 -> cal[Calendar.DAY_OF_YEAR] = 0
      }
      val date = DateUtil.convertCalToInt(cal)
      // lastDate > 0 keeps the first dated row from closing an empty group.
      if (groupBy != 0 && abs(date - lastDate) > 0 && lastDate > 0) {
        strow.setAmountCell(currencyType!!, subtotalAmt, heldTip(held, periodEndDate(groupBy, if (useTaxDate) lastTxn!!.taxDateInt else lastTxn!!.dateInt)))?.apply {
          colorForAmount(subtotalAmt)?.totalSubtotal()
        }
        strow.setSubtotalAmounts(subTotal)
        addSubtotalKey(strow, groupBy, lastTxn, useTaxDate)
        // The subtotal goes in at the current index. Each i++ moves past an inserted row, so i
        // points at the current row again before the final i++ steps over it.
        rpt.insertRow(strow, i++)
        if(!isDataExportMode) rpt.insertRow(rpt.createRow(), i++)
        subtotalAmt = 0L
        subTotal = ExportTotal()
      }
      lastDate = date
      lastTxn = txn
      if (rowItem.isIncluded) {
        subtotalAmt += rowItem.amount
        subTotal.add(rowItem)
        held += rowItem.amount
      }
      i++
    }

    val strow = rpt.createRow()
    // The last group is closed after the loop, but only if at least one dated row was seen.
    if (lastDate > 0 && groupBy != 0) {
      strow.setAmountCell(currencyType!!, subtotalAmt, heldTip(held, periodEndDate(groupBy, if (useTaxDate) lastTxn!!.taxDateInt else lastTxn!!.dateInt)))?.apply {
        colorForAmount(subtotalAmt)?.totalSubtotal()
      }
      strow.setSubtotalAmounts(subTotal)
      addSubtotalKey(strow, groupBy, lastTxn, useTaxDate)
      rpt.insertRow(strow, -1)
      rpt.addSepRow()
    }
  }

  private fun subtotalByAccountOrPayee(rpt: Report2, groupBy: Int, useTaxDate: Boolean) {
    var subtotalAmt = 0L
    var subTotal = ExportTotal()
    var lastDesc = ""
    var lastAccount: Account? = null
    var lastTxn: AbstractTxn? = null
    var i = 0
    while (i < rpt.rowCount) {
      val strow = rpt.createRow()
      val row = rpt.getRow(i)!!
      val rowItem = row.defaultReference as ReportRowItem?
      if (rowItem == null) {
        i++
        continue
      }
      val txn = rowItem.txn
      if (txn == null) {
        i++
        continue
      }
      // A split line keeps the previous row's account and description so it stays in its parent's
      // group. groupBy 8 keys on the row's own account. Otherwise the key is the other side's
      // account, or null when there are several other sides.
      val otherAcct: Account? =
        if (rowItem.isSplitLine) lastAccount
        else if (groupBy == 8) txn.account
        else if (txn.otherTxnCount > 1) null
        else txn.getOtherTxn(0)!!.account
      val otherDesc =
        if (rowItem.isSplitLine) lastDesc
        else txn.description.getNullIfBlank() ?: GraphReportUtil.getTxnDescription(txn)
      if (i != 0) {
        // && binds before ||, so a break happens when groupBy is 5 or 8 and the account changed,
        // or when groupBy is 6 and the description changed, ignoring case.
        val shouldBreak = (groupBy == 5 || groupBy == 8)
          && (otherAcct != lastAccount) || (groupBy == 6)
          && !otherDesc.equals(lastDesc, ignoreCase = true)
        if (shouldBreak) {
          strow.setAmountCell(currencyType!!, subtotalAmt)?.apply {
            colorForAmount(subtotalAmt)?.totalSubtotal()
          }
          strow.setSubtotalAmounts(subTotal)
          addSubtotalKey(strow, groupBy, lastTxn, useTaxDate)
          rpt.insertRow(strow, i++)
          if(!isDataExportMode) rpt.insertRow( rpt.createRow(), i++)
          subtotalAmt = 0L
          subTotal = ExportTotal()
        }
      }
      lastDesc = otherDesc!!
      lastAccount = otherAcct
      // Only non-split rows update lastTxn, so the subtotal key comes from the parent row.
      if (! rowItem.isSplitLine) lastTxn = txn
      if (rowItem.isIncluded) {
        subtotalAmt += rowItem.amount
        subTotal.add(rowItem)
      }
      i++
    }

    // A final subtotal is added only if some transaction row was seen, but the separator row is
    // appended either way.
    if (lastTxn != null) {
      val strow = rpt.createRow()
      strow.setAmountCell(currencyType!!, subtotalAmt)?.apply {
        colorForAmount(subtotalAmt)?.totalSubtotal()
      }
      strow.setSubtotalAmounts(subTotal)
      addSubtotalKey(strow, groupBy, lastTxn, useTaxDate)
      rpt.insertRow(strow, -1)
    }
    rpt.addSepRow()
  }

}

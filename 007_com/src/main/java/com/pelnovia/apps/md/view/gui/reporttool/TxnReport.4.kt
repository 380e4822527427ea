/*
 * Builds the rows of a transaction report: a starting-balance row, per-account opening and closing
 * balance rows, one row per split, and separate memo lines. Per-account balances arrive as
 * two-element LongArrays, where index 0 is the account-currency value and index 1 is the
 * report-currency value. Closing rows add the movement pair to the opening pair. The currency
 * fields must be set before the row methods run, since they are dereferenced with !!. Balance and
 * split rows end with addReportRowTail tagged by a RecordKey, then set a default reference; in
 * data export mode extra cells are filled and balance rows may be skipped.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.util.CustomDateFormat

class TxnReport : ReportGenerator {
    /**
     * Currency for a split row's main amount cell; addSplitRow dereferences it with !!, so it must
     * be non-null first.
     */
    private var currencyType: CurrencyType? = null
    /**
     * Report currency for rpt_currency cells and report-currency amounts; getStartingBalanceRow
     * needs it only in data export mode, the other row methods need it always.
     */
    private var rptCurrency: CurrencyType? = null
    /**
     * When true, the export starting-balance row also gets an account_currency cell.
     */
    private var oneAccountCurrency: Boolean = false
    /**
     * Passed, together with the split's own date, to SearchReport.lineAmountIn for both split
     * amounts.
     */
    private val asofDate: Int

    // starting balance
    private fun getStartingBalanceRow(
        rpt: Report2,
        startDate: String,
        totalCurrency: CurrencyType,
        balance: Long,
        rptBalance: Long,
        balanceAcct: Account?,
        generalNWFilter: AcctFilter?,
        heldTip: String
    ) {
        // Totals suppressed for this export, so no row is added at all.
        if (shouldSkipTotalsWhenDataExport()) {
            return
        }

        val row = rpt.addRow()
        row.getCell("date")?.text(startDate)
        row.getCell("description")?.text(strings.rec_start_bal)
        setRunningBalances(row, totalCurrency, balance, rptBalance, heldTip)

        if (isDataExportMode()) {
            if (oneAccountCurrency) {
                row.getCell("account_currency")?.text(getCurrencyIDStr(totalCurrency))
            }
            row.getCell("rpt_currency")?.text(getCurrencyIDStr(rptCurrency!!))
            // A null account and an account with a null full name both fall back to
            // data_export_code_none.
            row.getCell("account")?.text(if (balanceAcct == null) strings.data_export_code_none
                else balanceAcct.fullAccountName ?: strings.data_export_code_none)
            // The filter is only passed along when there is an account to attach it to.
            addReportRowTail(row, RecordKey.SB,
                balanceAcct, if (balanceAcct == null) null else generalNWFilter)
        } else {
            addReportRowTail(row, RecordKey.SB, null, null)
        }
        // Balance rows carry no ReportRowItem, unlike split rows.
        row.setDefaultReference(null)
    }

    // acct opening balances
    private fun writeAcctOpenings(
        rpt: Report2,
        acctOpenings: Map<Account, LongArray>,
        startDate: Int,
        openDate: Int,
        dateFormat: CustomDateFormat,
        generalNWFilter: AcctFilter?
    ) {
        for (me in acctOpenings.entries) {
            val acct = me.key
            val open = me.value
            // Accounts that are zero in both currencies get no opening row.
            if (open[0] == 0L && open[1] == 0L) {
                continue
            }
            // An account created after startDate shows its creation date, since it had no balance
            // before then; otherwise openDate is used.
            val sbDate = if (acct.creationDateInt > startDate) acct.creationDateInt else openDate
            // Null moves leave the amount cells empty, so opening rows show only balances.
            addAccountBalanceRow(rpt, RecordKey.SB, dateFormat.format(sbDate),
                acct, open[0], open[1], null, null, generalNWFilter)
        }
    }

    // acct closing balances
    private fun writeAcctClosings(
        rpt: Report2,
        acctOpenings: Map<Account, LongArray>,
        acctMoves: Map<Account, LongArray>,
        endDate: Int,
        dateFormat: CustomDateFormat,
        generalNWFilter: AcctFilter?
    ) {
        // With no movements at all, no closing rows are written, even for accounts with nonzero
        // openings.
        if (acctMoves.isEmpty()) {
            return
        }
        val endDateStr = dateFormat.format(endDate)
        // Iteration is over openings, so an account present only in acctMoves gets no closing row.
        for (me in acctOpenings.entries) {
            val acct = me.key
            val open = me.value
            val move = acctMoves[acct]
            // A movement entry of zeros still produces a row; only zero openings with no entry are
            // skipped.
            if (open[0] == 0L && open[1] == 0L && move == null) {
                continue
            }
            // Example: open [100, 80] and move [20, 16] give balances 120 and 96, with amount
            // cells 20 and 16.
            addAccountBalanceRow(rpt, RecordKey.CB, endDateStr,
                acct, open[0] + (move?.get(0) ?: 0L), open[1] + (move?.get(1) ?: 0L),
                move?.get(0) ?: 0L, move?.get(1) ?: 0L, generalNWFilter)
        }
    }

    private fun addAccountBalanceRow(
        rpt: Report2,
        key: RecordKey,
        date: String,
        acct: Account,
        bal: Long,
        rptBal: Long,
        move: Long?,
        rptMove: Long?,
        generalNWFilter: AcctFilter?
    ) {
        if (shouldSkipTotalsWhenDataExport()) {
            return
        }

        val curr = acct.currencyType
        val row = rpt.addRow()
        row.getCell("date")?.text(date)
        // Only CB gets the ending text; every other key, SB here, gets the starting-balance text.
        row.getCell("description")?.text(if (key == RecordKey.CB) strings.ending_balance
            else strings.rec_start_bal)
        row.getCell("account")?.text(acct.fullAccountName)
        row.getCell("account_currency")?.text(getCurrencyIDStr(curr))
        row.getCell("rpt_currency")?.text(getCurrencyIDStr(rptCurrency!!))
        if (move != null) {
            row.getCell("account_amount")?.text(formatAmount(curr, move, dec))
        }
        if (rptMove != null) {
            row.getCell("rpt_curr_amount")?.text(formatAmount(rptCurrency!!, rptMove, dec))
        }
        row.getCell("account_running_balance")?.text(formatAmount(curr, bal, dec))
        row.getCell("rpt_curr_running_balance")?.text(formatAmount(rptCurrency!!, rptBal, dec))

        addReportRowTail(row, key, acct, generalNWFilter)
        row.setDefaultReference(null)
    }

    // add a row for one split
    private fun addSplitRow(
        rpt: Report2,
        splitTxn: SplitTxn,
        total: Boolean,
        sameLine: Boolean,
        useTaxDate: Boolean,
        generalNWFilter: AcctFilter?
    ) {
        // The chosen date only feeds the export date cell below.
        val date = if (useTaxDate) splitTxn.taxDateInt else splitTxn.dateInt

        val memo = splitTxn.getDescription()
        val splitRec = rpt.addRow()
        // In export mode the description cell is later overwritten with the transaction
        // description, so only the memo column keeps this text.
        splitRec.getCell(if (sameLine) "memo" else "description")?.text(
            if (isDataExportMode()) SearchReport.stripLineFeeds(memo) else memo)

        splitRec.getCell("category")?.text(splitTxn.account.fullAccountName)
            ?.colorInactive(splitTxn.account.getAccountOrParentIsInactive())
            ?.reference(splitTxn.account)

        val splitIsSecurity = splitTxn.account.accountType == Account.AccountType.SECURITY
        // Security cells are filled only for splits into a security account, and get null
        // otherwise.
        setSecurityCells(splitRec, if (splitIsSecurity) splitTxn else null)

        if (isDataExportMode()) {
            // + txn info
            val ptxn = splitTxn.parentTxn
            // tax_date and txn_date are always both written, whichever one the date column shows.
            val dateFormat = mdGUI.main.preferences.shortDateFormatter
            splitRec.getCell("account")?.text(ptxn.account.fullAccountName)
                ?.reference(ptxn.account)
            splitRec.getCell("date")?.text(dateFormat.format(date))
            splitRec.getCell("tax_date")?.text(dateFormat.format(splitTxn.taxDateInt))
            splitRec.getCell("txn_date")?.text(dateFormat.format(splitTxn.dateInt))
            splitRec.getCell("check")?.text(ptxn.checkNumber)
            splitRec.getCell("description")?.text(
                SearchReport.stripLineFeeds(GraphReportUtil.getTxnDescription(splitTxn)))
            setExtraCells(splitRec, ptxn, splitTxn,
                listOf(splitTxn), splitTxn.account,
                splitTxn.keywords.joinToString("|"), true)
        }
        // rate column, data export mode only
        if (isDataExportMode()) {
            splitRec.getCell("rate")?.text(formatTxnRate(splitTxn.txnValue,
                splitTxn.otherValue))
        }
        // clearing status
        splitRec.getCell("cleared")
            ?.text(splitTxn.clearedStatus.character.toString()
                .let { if (isDataExportMode()) it.trim() else it })
            ?.description(clearedTip(splitTxn.clearedStatus))

        val splitAmt = SearchReport.lineAmountIn(currencyType!!, splitTxn,
            splitTxn.dateInt, asofDate)
        setAmountCell(splitRec, currencyType!!, splitAmt)
            ?.colorForAmount(splitAmt)

        // The account amount is the raw otherValue, not passed through lineAmountIn like the other
        // two amounts.
        val acctAmt = splitTxn.otherValue
        val rptAmt = SearchReport.lineAmountIn(rptCurrency!!, splitTxn,
            splitTxn.dateInt, asofDate)
        setSideAndRptAmounts(splitRec, acctAmt, splitTxn.txnValue, rptAmt)

        // The tail uses the parent transaction's account, not the split's category account.
        addReportRowTail(splitRec, RecordKey.TRS,
            splitTxn.parentTxn.account, generalNWFilter)
        splitRec.setDefaultReference(ReportRowItem(splitTxn,
            splitAmt, total, true, acctAmt, rptAmt))
    }

    // memo as a separate line
    private fun addMemoRow(rpt: Report2, txn: AbstractTxn) {
        // A memo row only fills description and gets no tail or reference.
        val memoRow = rpt.addRow()
        memoRow.getCell("description")?.text(GraphReportUtil.getTxnMemo(txn))
    }

    /**
     * A SplitTxn, or a parent with two or more shown splits, always gives false.
     */
    private fun soloSplitLine(txn: AbstractTxn, shownSplits: Int): Boolean {
        // in data export mode, one-split txns are shown on one line
        return isDataExportMode() && txn is ParentTxn && shownSplits == 1
    }
}

/*
 * Builds a report of transactions with integer check numbers in one account and date range, adding
 * an italic note wherever the sequence of check numbers skips values. getConfigPanel builds the
 * account chooser and date range controls, setParameters restores them from saved settings, and
 * generate reads them back to build the report. generate collects the matching transactions, sorts
 * them, then walks them once, comparing each check number with the one before it to add gap rows
 * and mark duplicates. accountChoice is only created in getConfigPanel, so that must run before
 * generate reads it.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.AccountChoice
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel

class MissingChecksReport : ReportGenerator() {
    private var accountChoice: AccountChoice? = null

    /**
     * Maps each report column to its localized heading taken from MDStrings.
     */
    private enum class ColumnType {
        date {
            override fun getTitle(strings: MDStrings): String {
                return strings.table_column_date
            }
        },
        check {
            override fun getTitle(strings: MDStrings): String {
                return strings.table_column_checknum
            }
        },
        description {
            override fun getTitle(strings: MDStrings): String {
                return strings.table_column_description
            }
        },
        amount {
            override fun getTitle(strings: MDStrings): String {
                return strings.table_column_amount
            }
        };

        abstract fun getTitle(strings: MDStrings): String
    }

    override fun getName(): String {
        return mdGUI.strings().report_missingchecks
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The panel and account chooser are rebuilt on a reset or on the first call; otherwise the
        // existing panel and selection are returned unchanged.
        if (reset || configPanel == null) {
            setupConfigPanel(reset)
            accountChoice = AccountChoice(book, mdGUI).apply {
                showBankAccounts = true
                // An empty chooser is left without a selection, which makes generate fall back to
                // the root account.
                if (itemCount > 0) {
                    selectedIndex = 0
                }
            }

            configPanel.apply {
                var y = 1
                add(JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(1, y).label())
                // The post-increment moves the row index below the account row, and the date
                // ranger's return value then advances it past the rows it added.
                add(accountChoice, GridC.getc(2, y++).field())

                // Date Range chooser
                y += dateRanger.addToPanel(this, 1, y, true)
                // at the very bottom below, put a strut and a tall vertical resizer
                // this will suck up any extra space allocated to the panel, keeping the dialog
                // from changing its size based on the size of the extra info panel whose size can change
                add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1f))
            }
        }
        return configPanel
    }

    override fun setParameters(settings: SyncRecord?) {
        val doReset = checkForResetSignal(settings)
        getConfigPanel(doReset)
        // Throws if no parameters come back, since the date range and account are read from them.
        val params = checkForDefaultSettings(settings, doReset)!!

        // Set the date range from the settings
        dateRanger.loadFromParameters(params)
        // set the account we want from the parameters
        if (params.containsKey("account")) {
            val acctName = params.getStr("account", "")
            // The account is only changed when the key is present, so otherwise the current
            // selection stays.
            accountChoice!!.selectedAccountName = acctName
        }
    }

    override fun generate(): Any? {
        val config = SyncRecord()

        loadSettingsFromPreferences()

        // With no account selected, the report covers the book's root account.
        val account = accountChoice!!.selectedAccount ?: book.rootAccount
        config.put("account", account.toString())

        val dateRange = dateRanger.dateRange
        dateRanger.storeToParameters(config)

        val rpt = Report2()
        rpt.apply {
            title = UiUtil.addLabelSuffix(mdGUI, name) + account.fullAccountName
            subTitle = dateRange.format(_dateFormat)

            // build the column headings
            addColumn("date")
                    .title(ColumnType.date.getTitle(strings))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
            addColumn("check")
                    .title(ColumnType.check.getTitle(strings))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
            addColumn("description")
                    .title(ColumnType.description.getTitle(strings))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
            addColumn("amount")
                    .title(ColumnType.amount.getTitle(strings))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)

            // Pinned columns only apply to on-screen display, not to data export.
            if (!isDataExportMode) {
                // we pin the date column to the left side and the amount column to the
                // right side with a different styling so that they stand out
                leftPinnedColumnID = "date"
                rightPinnedColumnID = "amount"
            }
        }

        // sort the transactions on the check number field by converting it to a number
        var lastCheckNum: Long = -1
        var checkNum: Long
        var firstItem = true
        var dupe = false

        val txns = TxnSet().apply {
            for (txn in book.transactionSet.getTransactionsForAccount(account)) {
                if (dateRange.containsInt(txn.dateInt)) {
                    // Only transactions dated inside the range whose check number, trimmed of
                    // spaces and control characters, is an integer are kept.
                    val chn = txn.checkNumber.trim { it <= ' ' }
                    if (StringUtils.isInteger(chn)) {
                        addTxn(txn)
                    }
                }
            }
        }
        AccountUtil.sortTransactions(txns, 11)
        for (txn in txns) {
            checkNum = txn.checkNumAsLong
            // A repeat of the previous number is flagged as a duplicate and skips the gap check;
            // lastCheckNum stays the same.
            if (!firstItem && checkNum == lastCheckNum) {
                dupe = true
            }
            if (!firstItem && !dupe) {
                // The check expects each number to be one less than the previous one, so 105
                // followed by 104 adds nothing, while 105 followed by 102 adds a gap row before
                // the 102 row.
                if (checkNum != lastCheckNum - 1) {
                    addSkippedRow(rpt, lastCheckNum, checkNum)
                }
            }
            addTxnRow(rpt, txn, dupe)

            lastCheckNum = checkNum
            firstItem = false
            // Cleared so the duplicate flag applies only to the current row.
            dupe = false
        }

        storeReportSettings(config, rpt)

        // No rows means no report, so null is returned instead of an empty one.
        return if (rpt.rowCount <= 0) null else rpt
    }

    private fun addSkippedRow(rpt: Report2, lastCheckNum: Long, thisCheckNum: Long) {
        rpt.addRow().apply {
            addCell("")
            addCell("")
            // Names the first and last missing numbers: after 105 and 102 it reports 104 through
            // 103, the two skipped checks.
            addCell(strings.rpt_mischcks_0 + " " + (lastCheckNum - 1) + " " + strings.rpt_mischcks_1 + " " + (thisCheckNum + 1) + " " + strings.rpt_mischcks_2)
            addCell("")
            defaultStyle = CellStyle.Style.ITALIC
        }
    }

    private fun addTxnRow(rpt: Report2, txn: AbstractTxn, duplicate: Boolean) {
        // A duplicate keeps its own row but gets a suffix on the check number and italic styling.
        val dupeTxt = if (duplicate) " - " + strings.duplicate_chknum else ""
        rpt.addRow().apply {
            addCell(_dateFormat.format(txn.dateInt))
            addCell(txn.checkNumber + dupeTxt)
            addCell(txn.description)
            addCell(txn.account.currencyType.formatSemiFancy(txn.value, dec))
            if (duplicate) {
                defaultStyle = CellStyle.Style.ITALIC
            }
        }
    }
}

package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import com.pelnovia.util.UiUtil

import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class NetWorthReport : ReportGenerator() {
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String = "only_show_networth_accts" // boolean
    private val PARAM_IGNORE_ACCT_NETWORTH_FLAGS_LEGACY: String = "ignore_account_networth_flags" // boolean

    private val PARAM_SHOW_SECURITIES: String = "show_securities" // boolean

    private var asOfField: JDateField? = null
    private var currencyChoice: JComboBox<CurrencyType?>? = null
    private var showSecuritiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null

    override fun getName(): String {
        return mdGUI.strings().net_worth
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    /**
     * Get a map containing the description for all record key codes used in the report.
     *
     * @return a map of record key values and descriptions.
     */
    override fun getExportKeyDescriptions(): Map<String, String> {
        // A LinkedHashMap keeps the keys in enum declaration order.
        val keyMap: MutableMap<String, String> = LinkedHashMap()
        for (key: RecordKey in RecordKey.entries) {
            keyMap.put(key.name, key.description(strings))
        }
        return keyMap
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The panel is built once and reused unless a reset is requested.
        if (!reset && this.configPanel != null) return configPanel

        setupConfigPanel(reset)

        val mdGUI: PelnoviaGUI = this.mdGUI
        asOfField = JDateField(mdGUI)
        val currencyModel: CurrencyModel = CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY)
        currencyChoice = JComboBox<CurrencyType?>(currencyModel)
        showSecuritiesBox = JCheckBox(this.mdGUI.strings.show_sec_bal)
        showSecuritiesBox!!.setToolTipText(this.strings.show_sec_bal_tip)
        onlyShowNWAccountsBox = JCheckBox(this.mdGUI.strings.only_show_nw_accounts)

        setupAccountSelector()

        var y = 0
        configPanel.add(JLabel(UiUtil.getLabelText(this.mdGUI.resources, "report_asofdate")), GridC.getc(1, y).label())
        configPanel.add(asOfField, GridC.getc(2, y++).field())

        if (this.mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            // Only show currency selector if multi-currency is enabled
            configPanel.add(JLabel(strings.report_currency), GridC.getc(1, y).label())
            configPanel.add(currencyChoice, GridC.getc(2, y++).field())
        }

        configPanel.add(showSecuritiesBox, GridC.getc(2, y++).field())
        configPanel.add(onlyShowNWAccountsBox, GridC.getc(2, y++).field())

        accountList!!.layoutComponentUI()
        configPanel.add(accountList!!.getView(), GridC.getc(2, y).field().wxy(1f, 1f).fillboth())

        return configPanel
    }

    override fun setParameters(settings: SyncRecord?) {
        val reset: Boolean = checkForResetSignal(settings)
        // The panel must exist before any field below is dereferenced with !!.
        getConfigPanel(reset) // make sure panel has been initialized
        val loadedSettings: SyncRecord = checkForDefaultSettings(settings, reset)
        // The literal "today" is stored so that a saved report follows the current date instead of
        // a fixed one.
        var dateStr: String = loadedSettings.getStr("as_of", "today")
        if ("today" == dateStr) {
            asOfField!!.setDateInt(DateUtil.getStrippedDateInt())
        } else {
            asOfField!!.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", asOfField!!.getDateInt()))
        }
        if (loadedSettings.containsKey("to_curr_id")) {
            // Used only as the default for getStr. The saved id wins when present.
            val ctDefault = (currencyChoice!!.getSelectedItem() as? CurrencyType) ?: book.currencies.baseType
            val currIdString: String = loadedSettings.getStr("to_curr_id", ctDefault.idString)
            val currencyType: CurrencyType? = ctable.getCurrencyByIDString(currIdString)
            // An unknown or deleted currency id leaves the current combo selection unchanged.
            if (currencyType != null) {
                currencyChoice!!.setSelectedItem(currencyType)
            }
        }
        val legacyShowSec: Boolean = loadedSettings.getBoolean("include_securities", false)
        // Falls back to the legacy "include_securities" value only when the new key is absent.
        showSecuritiesBox!!.setSelected(loadedSettings.getBoolean(PARAM_SHOW_SECURITIES, legacyShowSec))
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), accountList as IAccountSelector?)
        }

        val accountFilter: AccountFilter = accountList!!.accountFilter
        var accountFilterUpdated: Boolean = false
        // Legacy include flags only ever add types to the filter. The filter is written back only
        // when at least one flag was set.
        if (loadedSettings.getBoolean("includebank", false)) {
            accountFilter.includeAllOfType(Account.AccountType.BANK)
            accountFilterUpdated = true
        }
        if (loadedSettings.getBoolean("includecreditcard", false)) {
            accountFilter.includeAllOfType(Account.AccountType.CREDIT_CARD)
            accountFilterUpdated = true
        }
        if (loadedSettings.getBoolean("includeinvestment", false)) {
            // An investment flag also pulls in SECURITY accounts, so holdings follow their
            // investment account.
            accountFilter.includeAllOfType(Account.AccountType.INVESTMENT)
            accountFilter.includeAllOfType(Account.AccountType.SECURITY)
            accountFilterUpdated = true
        }
        if (loadedSettings.getBoolean("includeliability", false)) {
            accountFilter.includeAllOfType(Account.AccountType.LIABILITY)
            accountFilterUpdated = true
        }
        if (loadedSettings.getBoolean("includeloan", false)) {
            accountFilter.includeAllOfType(Account.AccountType.LOAN)
            accountFilterUpdated = true
        }
        if (accountFilterUpdated) {
            accountList!!.accountFilter = accountFilter
        }

        val legacyHonorFlags: Boolean = loadedSettings.getBoolean(PARAM_IGNORE_ACCT_NETWORTH_FLAGS_LEGACY, false)
        // The legacy key has the opposite meaning. When it is true, only-show defaults to false;
        // when neither key is saved, only-show defaults to true.
        onlyShowNWAccountsBox!!.setSelected(loadedSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, !legacyHonorFlags))
    }

    @Throws(Exception::class)
    override fun generate(): Any? {
        val config: SyncRecord = SyncRecord()
        val asOf: JDateField = asOfField!!
        // make sure the settings are loaded first
        loadSettingsFromPreferences()
        val today: Int = DateUtil.getStrippedDateInt()
        val asOfDate: Int = asOf.getDateInt()
        // Saving "today" rather than the date lets a saved report re-run for whichever day it is
        // opened.
        if (asOfDate == today) {
            config.put("as_of", "today")
        } else {
            MDURLUtil.putDate(config, "as_of", asOfDate)
        }

        val cbobj: Any? = currencyChoice?.getSelectedItem()
        val targetCurrency: CurrencyType = if (cbobj is CurrencyType) cbobj else book.currencies.baseType
        config.put("to_curr_id", targetCurrency.idString)

        val showSecurities: Boolean = showSecuritiesBox!!.isSelected
        config.put(PARAM_SHOW_SECURITIES, showSecurities)
        // Both keys hold the same value. setParameters reads the new key and falls back to this
        // one.
        config.put("include_securities", showSecurities) // Needed for backwards compatibility

        val accountFilter: AccountFilter = accountList!!.accountFilter
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList as IAccountSelector?))
        val onlyShowNWAccountsChecked: Boolean = onlyShowNWAccountsBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccountsChecked)
        // The legacy key is written inverted alongside the new one, so readers of either key see
        // the same choice.
        config.put(PARAM_IGNORE_ACCT_NETWORTH_FLAGS_LEGACY, !onlyShowNWAccountsChecked)

        val rpt: Report2 = Report2()
        rpt.getExportInfo().put("AS_OF", asOf.getText())
        // BASE_CURRENCY is set only when the report currency is the book's base currency.
        // Otherwise the key is absent.
        if (targetCurrency == book.currencies.baseType) {
            rpt.getExportInfo().put("BASE_CURRENCY", "true")
        }

        rpt.title(this.getName())
        val asOfCurrencySubtitle: String = strings.report_asof_curr_subtitle
            .replace("{date}", asOf.getText())
            .replace("{currency}", targetCurrency.idString)
        rpt.subTitle(asOfCurrencySubtitle)

        val colAcct: ReportColumn = rpt.addColumn(ColumnType.account.toString())
        colAcct.title(ColumnType.account.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colSecQty: ReportColumn = rpt.addColumn(ColumnType.sec_qty.toString())
        colSecQty.title(ColumnType.sec_qty.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colSecPrice: ReportColumn = rpt.addColumn(ColumnType.sec_price.toString())
        colSecPrice.title(ColumnType.sec_price.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colAmount: ReportColumn = rpt.addColumn(ColumnType.amount.toString())
        colAmount.title(ColumnType.amount.title(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)

        // Columns that are only in export mode.
        val colRptCurr: ReportColumn = rpt.addColumn(ColumnType.report_currency.toString())
        colRptCurr.title(ColumnType.report_currency.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colFullAcctPath: ReportColumn = rpt.addColumn(ColumnType.full_account_path.toString())
        colFullAcctPath.title(ColumnType.full_account_path.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colBaseAcct: ReportColumn = rpt.addColumn(ColumnType.base_account.toString())
        colBaseAcct.title(ColumnType.base_account.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colParentAcct: ReportColumn = rpt.addColumn(ColumnType.parent_account.toString())
        colParentAcct.title(ColumnType.parent_account.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colDepth: ReportColumn = rpt.addColumn(ColumnType.depth.toString())
        colDepth.title(ColumnType.depth.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colAcctType: ReportColumn = rpt.addColumn(ColumnType.account_type.toString())
        colAcctType.title(ColumnType.account_type.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colImported: ReportColumn = rpt.addColumn(ColumnType.status.toString())
        colImported.title(ColumnType.status.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colInclNetWorth: ReportColumn = rpt.addColumn(ColumnType.incl_networth.toString())
        colInclNetWorth.title(ColumnType.incl_networth.title(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        val colRecordKey: ReportColumn = rpt.addColumn(ColumnType.record_key.toString())
        colRecordKey.title(ColumnType.record_key.title(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT).description(strings.xprt_key)

        // If not in data export mode, hide all of the columns that are only for this mode
        if (!isDataExportMode()) {
            // Export-only columns are always created and filled, then hidden here outside export.
            for (colType in ColumnType.values()) {
                if (colType.onlyExport) {
                    val col: ReportColumn? = rpt.getColumn(colType.toString())
                    if (col != null) {
                        col.setHidden(true)
                    }
                }
            }
        }
        // HIDE COLUMNS as necessary
        if (!showSecurities) {
            var col: ReportColumn? = rpt.getColumn(ColumnType.sec_qty.toString())
            if (col != null) {
                col.setHidden(true)
            }
            col = rpt.getColumn(ColumnType.sec_price.toString())
            if (col != null) {
                col.setHidden(true)
            }
        }
        // The incl_networth column is hidden whenever the only-net-worth option is checked, in
        // both modes.
        if (onlyShowNWAccountsChecked) {
            var col: ReportColumn? = rpt.getColumn(ColumnType.incl_networth.toString())
            if (col != null) {
                col.setHidden(true)
            }
        }

        var col: ReportColumn? = rpt.getColumn(ColumnType.amount.toString())
        if (col != null) {
            // The amount column's description holds the report currency id.
            col.description(targetCurrency.idString)
        }

        if (!isDataExportMode()) {
            col = rpt.getColumn(ColumnType.amount.toString())
            if (col != null) {
                col.title = col.title + getCurrencySuffix(targetCurrency, null, true)
            }
        } else {
            col = rpt.getColumn(ColumnType.amount.toString())
            if (col != null) {
                // This branch runs only in export mode, so lineBreak is false and the suffix
                // follows a space, not a newline.
                col.title =
                    addRptCurrSuffix(
                        col.title,
                        !isDataExportMode()
                    )
            }
        }

        val nwCalculator: NetWorthCalculator = NetWorthCalculator(book, targetCurrency)
        nwCalculator.setAsOfDate(asOfDate)
        nwCalculator.setBalanceType(Account.BalanceType.CURRENT)
        // With the checkbox cleared, per-account net-worth flags are ignored, so flagged-out
        // accounts are included in the totals.
        nwCalculator.setIgnoreAccountSpecificNetWorthFlags(!onlyShowNWAccountsChecked)
        nwCalculator.setAdditionalAccountFilter(object : AcctFilter() {
            override fun matches(acct: Account?): Boolean {
                return acct != null && isAccountIncluded(accountFilter, acct)
            }

            override fun format(acct: Account): String? {
                return acct.getFullAccountName()
            }
        })
        nwCalculator.calculateTotal()

        // This calculator never computes a total. It exists only for its filter, which always
        // honours per-account net-worth flags. Rows use it to mark accounts that are normally
        // excluded from net worth, whatever the user chose.
        val generalNWCalculator: NetWorthCalculator = NetWorthCalculator(book, targetCurrency)
        generalNWCalculator.setAsOfDate(asOfDate)
        generalNWCalculator.setBalanceType(Account.BalanceType.CURRENT)
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter: AcctFilter = generalNWCalculator.getAccountFilter()

        val balances: NetWorthCalculator.AccountBalancesByAsOfDates? = nwCalculator.getNetWorthBalances()
        if (balances != null) {
            this.addSubAccounts(
                rpt, book.rootAccount, 0, balances, targetCurrency, asOfDate, showSecurities, generalNWFilter
            )
            // Settings are stored only when balances were produced.
            storeReportSettings(config, rpt)
        }

        // A null return means there is nothing to report, i.e. no rows were added.
        if (rpt.getRowCount() <= 0) {
            return null
        }
        return rpt
    }

    private fun isAccountIncluded(accountFilter : AccountFilter, account : Account) : Boolean {
        if(accountFilter.filter(account))
            return true;

        // if this is a security, then we check to see if the account it is attached to
        // is in the account filter.
        // this is needed to support retrieving securities associated with investment accounts
        // in case the user only selected the investment account to filter against
        return account.getAccountType() == Account.AccountType.SECURITY && accountFilter.filter(account.getParentAccount());
    }

    private fun setupAccountSelector() {
        val accountFilter: AccountFilter = buildAccountFilter()

        accountList = AccountSelectList(mdGUI)
        accountList!!.accountFilter = accountFilter
        accountList!!.mode = AccountSelectListMode.MODE_ACCOUNT
        accountList!!.setAutoSelectChildAccounts(true)
    }

    private fun buildAccountFilter(): AccountFilter {
        val allowedTypes: AccountFilter = AccountFilter("all_accounts")
        allowedTypes.addAllowedType(Account.AccountType.BANK)
        allowedTypes.addAllowedType(Account.AccountType.CREDIT_CARD)
        allowedTypes.addAllowedType(Account.AccountType.INVESTMENT)
        allowedTypes.addAllowedType(Account.AccountType.ASSET)
        allowedTypes.addAllowedType(Account.AccountType.LIABILITY)
        allowedTypes.addAllowedType(Account.AccountType.LOAN)

        val fullAccountList: FullAccountList = FullAccountList(book, allowedTypes, true)

        allowedTypes.setFullList(fullAccountList)

        return allowedTypes
    }

    /**
     * Recursively processes a particular account and all of its sub-accounts. Adds a ReportRow
     * for this particular account if it will have some content (security or subaccount)
     */
    private fun addSubAccounts(
        rpt: Report2, parentAccount: Account, parentAmt: Long,
        netWorthBalances: NetWorthCalculator.AccountBalancesByAsOfDates,
        targetCurrency: CurrencyType, asOfDate: Int, showSecurities: Boolean, generalNWFilter: AcctFilter
    ): Long {
        // The lock is re-entrant, so recursive calls and calls into addInvestmentAccount on the
        // same thread do not block.
        synchronized(this) {
            // record how many rows are already in the report.  if we don't add
            // an extra row, then we'll want to remove the header row which we
            // are about to add.
            var amount: Long = parentAmt
            // Row count on entry. It decides whether this level gets a total row.
            val initialRow: Int = rpt.getRowCount()
            for (acct: Account in parentAccount.getSubAccounts()) {
                var dollarAmt: Long = 0
                var accountSkipped: Boolean = false
                val acctNetWorth: TotalAmount? = netWorthBalances.getBalance(acct)
                if (acctNetWorth == null) {
                    // Accounts that aren't in the netWorthBalances may still have
                    // sub-accounts that need to be added to the report.
                    accountSkipped = true
                } else {
                    // Balances are converted to the report currency at the as-of date, not today's
                    // rate.
                    dollarAmt = CurrencyUtil.convertValue(acctNetWorth.amount, acctNetWorth.currency, targetCurrency, asOfDate)
                }

                // The separator and header rows are added before recursing so the header sits
                // above the child rows. They are removed below if nothing justifies them.
                val acctSeperatorRow: ReportRow? = addSepRow(rpt)
                val acctHeaderRow: ReportRow = rpt.addRow()
                // Row count just after adding the header. If the count has changed by the time
                // recursion returns, child rows were added under this header.
                val acctRowNum: Int = rpt.getRowCount()
                // Bold marks accounts whose direct children will appear.
                val bold: Boolean = hasVisibleChildren(acct, netWorthBalances, showSecurities)
                val isInvestment: Boolean = acct.getAccountType() == Account.AccountType.INVESTMENT
                val subAcctAmt: Long

                if (isInvestment) {
                    subAcctAmt =
                        addInvestmentAccount(
                            rpt,
                            acct,
                            dollarAmt,
                            netWorthBalances,
                            targetCurrency,
                            asOfDate,
                            showSecurities,
                            generalNWFilter
                        )
                } else {
                    subAcctAmt =
                        addSubAccounts(
                            rpt,
                            acct,
                            dollarAmt,
                            netWorthBalances,
                            targetCurrency,
                            asOfDate,
                            showSecurities,
                            generalNWFilter
                        )
                }

                // If our initializing total was skipped and the one for our subaccounts
                // is not empty, then we need to add a row for the current account so that
                // the values dont' "float"
                val childrenExist: Boolean = accountSkipped && subAcctAmt != 0L
                val parentExists: Boolean = !accountSkipped && dollarAmt != 0L

                // - Don't display account rows for investment securities accounts (they will be added elsewhere when needed)
                // - Display all non-investment accounts. If necessary, totals will be displayed further down.
                val addAcctRow: Boolean = !isInvestment && (childrenExist || parentExists || (rpt.getRowCount() != acctRowNum))
                if (!addAcctRow) {
                    if (acctSeperatorRow != null) rpt.removeRow(acctSeperatorRow)
                    rpt.removeRow(acctHeaderRow)
                } else {
                    // Only keep the separator before bold top level accounts that
                    // follow other rows.
                    if (((!bold || acct.getDepth() > 1) ||
                                (rpt.getRowCount() <= 1) ||
                                (acctRowNum <= 0)) && (acctSeperatorRow != null)
                    ) {
                        rpt.removeRow(acctSeperatorRow)
                    }
                    this.getAccountRow(
                        rpt,
                        acctHeaderRow,
                        acct,
                        dollarAmt,
                        0,
                        asOfDate,
                        targetCurrency,
                        false,
                        bold,
                        generalNWFilter = generalNWFilter,
                        exportRowKey = RecordKey.AT
                    )
                }
                // The running total takes each child's return value, never dollarAmt directly,
                // because each recursive call starts from the child's own balance and adds its
                // descendants. Example: a parent at 100 with children A (50, no sub-accounts) and
                // B (20) returns 100 + 50 + 20 = 170.
                amount += subAcctAmt
            }

            // Add a total row if any rows were added for the sub-accounts
            if (rpt.getRowCount() != initialRow) {
                val acctName: String
                acctName =
                    if (parentAccount.getAccountType() === Account.AccountType.ROOT)
                        strings.report_total + (if (!isDataExportMode()) getCurrencySuffix(targetCurrency, null, true) else "")
                    else if (!isDataExportMode()) getLabelify(strings.report_subtotal_for) + parentAccount.getFullAccountName() else parentAccount.getFullAccountName()

                val exportRowKey: RecordKey =
                    if (parentAccount.getAccountType() == Account.AccountType.ROOT) RecordKey.GT else RecordKey.AST

                this.getSubtotalRow(rpt, acctName, parentAccount, amount, targetCurrency, generalNWFilter, exportRowKey)

                // Add a separator row for first level total rows
                if (parentAccount.getDepth() <= 1) addSepRow(rpt)
            }
            return amount
        }
    }

    private fun addInvestmentAccount(
        rpt: Report2, parentAccount: Account, cashBalance: Long,
        netWorthBalances: NetWorthCalculator.AccountBalancesByAsOfDates,
        currencyType: CurrencyType, asOfDate: Int, showSecurities: Boolean, generalNWFilter: AcctFilter
    ): Long {
        synchronized(this) {
            // Mixed-status tracking matters only when securities are folded into a single
            // investment row. When they are listed, each security row shows its own status.
            val needExclFlagComparison: Boolean = !showSecurities
            val invNWStatus: Boolean? = if (needExclFlagComparison) (parentAccount.isAccountNetWorthEligible && generalNWFilter.matches(parentAccount)) else null
            val invActiveStatus: Boolean? = if(needExclFlagComparison) !parentAccount.accountOrParentIsInactive else null
            var hasMixedSecNWStatus: Boolean = false
            var hasMixedSecActiveStatus: Boolean = false
            // if this account has a cash balance or security subAccounts, then we will add it to the report
            var totalAmount: Long = cashBalance
            var secTotalAmount: Long = 0
            for (acct: Account in parentAccount.getSubAccounts()) {
                if (acct.getAccountType() === Account.AccountType.SECURITY) {
                    val acctNetWorth: TotalAmount? = netWorthBalances.getBalance(acct)
                    if (acctNetWorth != null) {
                        secTotalAmount +=
                            CurrencyUtil.convertValue(acctNetWorth.amount, acctNetWorth.currency, currencyType, asOfDate)
                    }

                    // Securities with a missing or zero balance are ignored when detecting mixed
                    // status.
                    val secNWStatus: Boolean? =
                        if ((needExclFlagComparison && ((acctNetWorth?.amount ?: 0L) != 0L)))
                            (acct.isAccountNetWorthEligible && generalNWFilter.matches(acct))
                        else
                            null
                    val secActiveStatus: Boolean? =
                        if (needExclFlagComparison && ((acctNetWorth?.amount ?: 0L) != 0L)) !acct.accountOrParentIsInactive else null

                    if (secNWStatus != null) {
                        // A single security whose status differs from the investment account's own
                        // marks the combined row as mixed.
                        hasMixedSecNWStatus = hasMixedSecNWStatus || secNWStatus != invNWStatus
                    }

                    if (secActiveStatus != null) {
                        hasMixedSecActiveStatus = hasMixedSecActiveStatus || secActiveStatus != invActiveStatus
                    }
                }
            }
            // When both cash and securities are zero, no rows are written and 0 is returned.
            if (cashBalance != 0L || secTotalAmount != 0L) {
                if (showSecurities && secTotalAmount != 0L) {
                    addSepRow(rpt)
                    // With securities listed, the investment row carries only the cash balance
                    // (CAT), in bold.
                    getAccountRow(
                        rpt,
                        null,
                        parentAccount,
                        cashBalance,
                        0,
                        asOfDate,
                        currencyType,
                        showSecurities,
                        true,
                        generalNWFilter = generalNWFilter,
                        exportRowKey = RecordKey.CAT
                    )
                    // add rows for each of those investment accounts ...
                    for (acct: Account in parentAccount.getSubAccounts()) {
                        if (acct.getAccountType() == Account.AccountType.SECURITY) {
                            val acctNetWorth: TotalAmount? =
                                netWorthBalances.getBalance(acct)
                            if (acctNetWorth == null || acctNetWorth.amount == 0L) continue
                            val dollarAmount: Long =
                                CurrencyUtil.convertValue(
                                    acctNetWorth.amount,
                                    acctNetWorth.currency,
                                    currencyType,
                                    asOfDate
                                )
                            getAccountRow(
                                rpt,
                                null,
                                acct,
                                dollarAmount,
                                acctNetWorth.amount,
                                asOfDate,
                                currencyType,
                                showSecurities,
                                false,
                                generalNWFilter = generalNWFilter,
                                exportRowKey = RecordKey.SAT
                            )
                            // Zero-balance securities are skipped. They add nothing, so the
                            // subtotal still equals cash plus secTotalAmount. Example: cash 200,
                            // securities 300 and 500 give 1000.
                            totalAmount += dollarAmount
                        }
                    }
                    // subtotal row for the investment account and its securities
                    val label: String = if (!isDataExportMode()) getLabelify(strings.report_subtotal_for) + parentAccount.getFullAccountName() else parentAccount.getFullAccountName()

                    getSubtotalRow(rpt, label, parentAccount, totalAmount, currencyType, generalNWFilter, RecordKey.AST)

                    // Separator row before next account
                    addSepRow(rpt)
                } else {
                    // This branch is also taken when securities are shown but sum to zero. The key
                    // is then CAT, not IAT.
                    totalAmount += secTotalAmount
                    // Add a single row for the whole investment account

                    this.getAccountRow(
                        rpt,
                        null,
                        parentAccount,
                        totalAmount,
                        0,
                        asOfDate,
                        currencyType,
                        showSecurities,
                        false,
                        hasMixedSecNWStatus,
                        hasMixedSecActiveStatus,
                        generalNWFilter,
                        if(showSecurities) RecordKey.CAT else RecordKey.IAT
                    )
                }
                return totalAmount
            }
            return 0
        }
    }

    /**
     * Checks whether the specified account has subaccounts that affect the total balance
     * and so will be added to the report.  Uses the balances in netWorthBalances to test
     * whether a sub-account has a non-zero balance.
     */
    private fun hasVisibleChildren(
        acct: Account,
        netWorthBalances: NetWorthCalculator.AccountBalancesByAsOfDates,
        showSecurities: Boolean
    ): Boolean {
        if (acct.getSubAccountCount() == 0) return false
        if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
            // For investment accounts, children (securities) will be added
            // to the report if-and-only-if we're showing securities. For the
            // purposes of this function, where we're checking for
            // whether a group will be added to the report, this makes the
            // function pretty easy.
            return showSecurities
        }
        // Only direct children are checked. A child with a zero balance but non-zero grandchildren
        // does not count.
        for (childAcct: Account? in acct.getSubAccounts()) {
            val acctNetWorth: TotalAmount? = netWorthBalances.getBalance(childAcct)
            if (acctNetWorth != null) {
                if (acctNetWorth.amount != 0L) {
                    return true
                }
            }
        }
        return false
    }

    private fun getAccountRow(
        rpt: Report2, existingRow: ReportRow?,
        account: Account, amount: Long, shares: Long, asOfDate: Int, currency: CurrencyType,
        showSecurityBal: Boolean, bold: Boolean, hasMixedNWStatus: Boolean = false,
        hasMixedActiveStatus: Boolean = false, generalNWFilter: AcctFilter, exportRowKey: RecordKey
    ): ReportRow {
        var amt: Long = amount
        // The reused row is the placeholder header that addSubAccounts reserved above the child
        // rows.
        val row: ReportRow = if (existingRow != null) existingRow else rpt.addRow()
        // Negated-balance accounts have their sign flipped for both display and colouring. Totals
        // passed in stay unflipped.
        if (account.balanceIsNegated()) amt *= -1

        val showSec: Boolean = showSecurityBal && account.getAccountType() == Account.AccountType.SECURITY
        // The account says it counts toward net worth, but the always-flag-honouring filter
        // rejects it.
        val usuallyExcludeNW: Boolean = account.isAccountNetWorthEligible && !generalNWFilter.matches(account)
        val isInactive: Boolean = account.accountOrParentIsInactive

        // Add account name and formatted balance.  If securities are included, we just
        // add the security quantity to the account name and use the current balance
        // column to show the value in the master currency.
        val acctNameBalanceText: String = account.indentedName + (if (!isDataExportMode() && showSec) " " + InvestUtil.getSecurityBalanceInfo(
            account,
            shares,
            asOfDate,
            currency,
            dec
        ) else "")

        // Export mode writes the bare account name. Display mode writes the indented name plus the
        // security quantity text.
        val colAcct: ReportCell? = row.getCell(ColumnType.account.toString())
            ?.text(if (isDataExportMode()) account.accountName else acctNameBalanceText)
            ?.description(res.getAccountType(account.accountType))
        // Quantity and price get their own cells only in export mode. On screen they are folded
        // into the name.
        if (isDataExportMode() && showSec) {
            val colSecQty: ReportCell? = row.getCell(ColumnType.sec_qty.toString())
            colSecQty?.text(formatValue(account.currencyType, shares))

            val colSecPrice: ReportCell? = row.getCell(ColumnType.sec_price.toString())
            if (colSecPrice != null) {
                val userRate: Double =
                    CurrencyUtil.getUserRate(account.currencyType, currency, asOfDate)
                val secPriceText: String = StringUtils.formatRate(
                    userRate,
                    dec,
                    account.currencyType.priceDisplayDecimalPlaces,
                    false
                )
                colSecPrice.text(secPriceText)
                    ?.setReference(account.currencyType)
            }
        }

        val colAmount: ReportCell? = row.getCell(ColumnType.amount.toString())?.text(formatValue(currency, amt, true))
        row.getCell(ColumnType.report_currency.toString())?.text(currency.idString)

        // Add export columns for all version -- they'll be hidden if necessary
        row.getCell(ColumnType.full_account_path.toString())?.text(account.fullAccountName)

        // Add the base (top level) account info
        val baseAccount: Account? = account.getParentAtDepth(1)
        row.getCell(ColumnType.base_account.toString())?.text(baseAccount?.accountName)
            ?.reference(baseAccount)

        // Add the parent info (if parent is a top level account, parentAccount will be null)
        val pAccount: Account? = if (account.getDepth() > 1) account.getParentAccount() else null
        row.getCell(ColumnType.parent_account.toString())?.text(pAccount?.accountName)
            ?.reference(pAccount)

        row.getCell(ColumnType.depth.toString())?.text(account.getDepth().toString())

        row.getCell(ColumnType.account_type.toString())?.text(account.getAccountType().toString())

        val accountStatusStr: String? =
            if (isDataExportMode() && hasMixedActiveStatus) strings.sec_accts_status_mixed else null

        val accountInclNwStr: String? =
            if (isDataExportMode() && hasMixedNWStatus) strings.sec_accts_status_mixed else null

        // A mixed status shows the N/A code in place of a yes/no value. The "mixed" explanation
        // goes into the description only in export mode.
        val nonMixedStatus: String =
            if (hasMixedActiveStatus) strings.data_export_code_na else (if (isInactive) strings.account_is_inactive else "")

        val nonMixedExcludStr: String =
            if (hasMixedNWStatus) strings.data_export_code_na else (if (usuallyExcludeNW) strings.no else "")

        row.getCell(ColumnType.status.toString())?.text(nonMixedStatus)?.description(accountStatusStr)

        row.getCell(ColumnType.incl_networth.toString())?.text(nonMixedExcludStr)?.description(accountInclNwStr)

        // NUMBER AND ADD EXPORT KEY
        addRecordKey(row, exportRowKey)

        if (!isDataExportMode()) {
            // STYLE AS NEEDED
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, primaryCell = colAcct)
            if (bold) {
                colAcct?.styleBold()
                colAmount?.styleBold()
            }
            colAmount?.colorForAmount(amt)
        }

        // SET DEFAULT REFERENCE TO THE ACCOUNT
        row.setDefaultReference(account)
        return row
    }

    private fun getSubtotalRow(
        rpt: Report2, label: String, account: Account,
        amount: Long, currency: CurrencyType, generalNWFilter: AcctFilter,
        exportRowKey: RecordKey, hasMixedNWStatus: Boolean = false, hasMixedActiveStatus: Boolean = false,
        bold: Boolean = true
    ) {
        if(shouldSkipTotalsWhenDataExport())
            return

        // if we're exporting data and this is not one of the rows that we want
        // to export, then just skip it.
        if (isDataExportMode() && exportRowKey == RecordKey.AST) return

        var acctName: String = label
        var amt: Long = amount
        // The sign is flipped the same way as in getAccountRow, so a subtotal matches its account
        // rows.
        if (account.balanceIsNegated()) amt *= -1

        // create the row with the correct tab depth and account name.  then
        // add the total variable to that row
        val acctType: Account.AccountType = account.getAccountType()
        val depth: Int = account.getDepth()
        if (!isDataExportMode()) {
            val buffer: StringBuilder = StringBuilder(acctName)
            // indent the label by one level less than the account's depth
            for (i: Int in 0..<(depth - 1)) buffer.insert(0, "   ")
            acctName = buffer.toString()
        }
        val row: ReportRow = rpt.addRow()
        val colAcct: ReportCell? = row.getCell(ColumnType.account.toString())?.text(acctName)
        if (acctType != Account.AccountType.ROOT) colAcct?.description(res.getAccountType(acctType))

        val usuallyExcludeNW: Boolean = account.isAccountNetWorthEligible && !generalNWFilter.matches(account)
        val isInactive: Boolean = account.accountOrParentIsInactive

        val colAmount: ReportCell? = row.getCell(ColumnType.amount.toString())?.text(formatValue(currency, amt, true))
        row.getCell(ColumnType.report_currency.toString())?.text(currency.idString)

        // The root row gets no account-detail cells.
        if (account.accountType !== Account.AccountType.ROOT) {
            // Add export columns for all version -- they'll be hidden if necessary
            row.getCell(ColumnType.full_account_path.toString())?.text(account.fullAccountName)

            // Add the base (top level) account info
            val baseAccount: Account? = account.getParentAtDepth(1)
            row.getCell(ColumnType.base_account.toString())?.text(baseAccount?.accountName)
                ?.reference(baseAccount)

            // Add the parent info (if parent is a top level account, parentAccount will be null)
            val pAccount: Account? = if (account.getDepth() > 1) account.getParentAccount() else null
            row.getCell(ColumnType.parent_account.toString())?.text(pAccount?.accountName)
                ?.reference(pAccount)

            row.getCell(ColumnType.depth.toString())?.text(account.getDepth().toString())

            row.getCell(ColumnType.account_type.toString())?.text(account.getAccountType().toString())

            val accountStatusStr: String? =
                if (isDataExportMode() && hasMixedActiveStatus) strings.sec_accts_status_mixed else null

            val accountInclNwStr: String? =
                if (isDataExportMode() && hasMixedNWStatus) strings.sec_accts_status_mixed else null

            val nonMixedStatus: String =
                if (hasMixedActiveStatus) strings.data_export_code_na else (if (isInactive) strings.account_is_inactive else "")

            val nonMixedExcludStr: String =
                if (hasMixedNWStatus) strings.data_export_code_na else (if (usuallyExcludeNW) strings.no else "")

            row.getCell(ColumnType.status.toString())?.text(nonMixedStatus)?.description(accountStatusStr)

            row.getCell(ColumnType.incl_networth.toString())?.text(nonMixedExcludStr)?.description(accountInclNwStr)
        }

        addRecordKey(row, exportRowKey)

        if (!isDataExportMode()) {
            // STYLE AS NEEDED
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, primaryCell = colAcct)
            colAmount?.colorForAmount(amt)
            colAmount?.totalSubtotal()
            if (bold) {
                colAcct?.styleBold()
                colAmount?.styleBold()
            }
        }

        row.setDefaultReference(account)
    }

    override fun goneAway() {
        super.goneAway()
        accountList?.cleanUp()
    }

    /**
     * Returns null in export mode, where no separators are written. Callers must null-check before
     * removing.
     */
    private fun addSepRow(rpt: Report2): ReportRow? {
        var row: ReportRow? = null
        if (!isDataExportMode()) {
            row = rpt.addSeparatorRow()
        }
        return row
    }

    /**
     * Formats the specified value either as 'fancy' or 'semi-fancy', or plainly for data export
     */
    private fun formatValue(currencyType: CurrencyType, value: Long, fancy: Boolean = false): String? {
        var formattedString: String? = ""
        // Export uses plain formatting, and the fancy flag is ignored. The screen uses fancy or
        // semi-fancy.
        if (isDataExportMode()) {
            formattedString = currencyType.format(value, dec)
        } else formattedString = if (fancy) {
            currencyType.formatFancy(value, dec)
        } else {
            currencyType.formatSemiFancy(value, dec)
        }
        return formattedString
    }

    private fun getCurrencyIDStr(currency: CurrencyType): String {
        // for securities print the ticker symbol instead of the currency ID
        if (currency.getCurrencyType() === CurrencyType.Type.SECURITY) {
            val tickerSymbol: String? = currency.getTickerSymbol()
            if (tickerSymbol != null && !tickerSymbol.isBlank()) {
                return tickerSymbol
            }
        }
        val id = currency.idString
        return if (!id.isBlank()) id else "?"
    }

    private fun getCurrencySuffix(
        thisCurr: CurrencyType, targetCurr: CurrencyType?, alwaysAdd: Boolean
    ): String {
        // With alwaysAdd, the suffix is added even in export mode and even when the two currencies
        // match.
        if (!alwaysAdd) {
            if (isDataExportMode()) return ""
            if (thisCurr === targetCurr) return ""
        }
        return " (" + getCurrencyIDStr(thisCurr) + ")"
    }

    private fun addRptCurrSuffix(title: String, lineBreak: Boolean = false): String {
        val reportCurr: String = strings.report_currency.lowercase(Locale.getDefault())
        return title + (if (lineBreak) "\n" else " ") + "(" + reportCurr + ")"
    }

    /**
     * Adds the key for the description to both the generated report and the data export sheet.
     *
     * @param row       the report row to add the key to.
     * @param recordKey the record key code.
     */
    private fun addRecordKey(row: ReportRow, recordKey: RecordKey): ReportCell? {
        // Builds a description that labels the key text, followed by the key code in quotes.
        val parenKey: String = getLabelify(getLabelify(strings.xprt_key) + recordKey.description(strings))
        val keySetting: String = parenKey + "'" + recordKey.name + "'"

        // WRITE THE RECORD KEY TO THE ROW DESCRIPTION, ONLY IN DEBUG MODE
        if (!isDataExportMode() && AppDebug.DEBUG.isEnabled()) {
            val description: String? = row.description
            val descSet: String? =
                if ((description != null) && !description.isBlank()) description else null
            row.description = (if (descSet != null) ("$descSet; $keySetting") else keySetting)
        }
        return row.getCell(ColumnType.record_key.toString())?.text(recordKey.name)
            ?.description(keySetting)
    }

    /**
     * Colors the given non-null cells and adds the status descriptions to them, unless
     * generating data export. Cells are colored negative if the account is usually excluded
     * from net-worth, and otherwise colored as inactive if the account is inactive or hidden.
     *
     * @param usuallyExcludeNetWorth is the row's account usually excluded from net-worth?
     * @param accountIsInactive is the row's account currently inactive?
     * @param accountIsHidden is the row's account hidden?
     * @param primaryCell the primary cell for this row.
     * @param secondaryCell the secondary cell for this row.
     * @param tertiaryCell the tertiary cell for this row.
     */
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNetWorth: Boolean,
        accountIsInactive: Boolean,
        accountIsHidden: Boolean = false,
        primaryCell: ReportCell?,
        secondaryCell: ReportCell? = null,
        tertiaryCell: ReportCell? = null
    ) {
        if (isDataExportMode()) return
        // Nothing to do when no cell was given.
        if (primaryCell == null && secondaryCell == null && tertiaryCell == null) return

        // Any description already on the primary cell is kept and listed first.
        val statusStr: String? = primaryCell?.description
        val exclFromNet: String? = if (usuallyExcludeNetWorth)  "${getLabelify(strings.net_worth)}${strings.no}" else null
        val inactiveStr: String? = if (accountIsInactive) strings.account_is_inactive else null
        val hiddenStr: String? = if (accountIsHidden) strings.hide else null

        val desc: String? = listOfNotNull(statusStr, exclFromNet, inactiveStr, hiddenStr).let {
            if (it.isEmpty()) null else it.joinToString("; ")
        }

        // Hidden and Inactive accounts are colored in the same manner. Those excluded
        // from net-worth are colored red.
        if (usuallyExcludeNetWorth) {
            primaryCell?.colorNegative()
            secondaryCell?.colorNegative()
            tertiaryCell?.colorNegative()
        } else {
            primaryCell?.colorInactive(accountIsInactive || accountIsHidden)
            secondaryCell?.colorInactive(accountIsInactive || accountIsHidden)
            tertiaryCell?.colorInactive(accountIsInactive || accountIsHidden)
        }
        if (desc != null) {
            primaryCell?.description(desc)
            secondaryCell?.description(desc)
            tertiaryCell?.description(desc)
        }
    }

    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        return isDataExportMode() && !WRITE_DATA_EXPORT_TOTALS
    }

    private enum class ColumnType(
        val onlyExport: Boolean = false
    ) {
        /**
         * onlyExport columns are hidden unless the report runs in data export mode.
         */
        account, sec_qty(true), sec_price(true), amount, report_currency(true), full_account_path(true),

        // Account info columns
        base_account(true), parent_account(true),

        depth(true), account_type(true), status(true), incl_networth(true), record_key(true);

        fun title(strings: MDStrings): String {
            return when (this) {
                account -> strings.table_column_account
                sec_qty -> strings.sec_num_shares
                sec_price -> strings.sec_price_share
                amount -> strings.table_column_amount
                report_currency -> strings.report_currency
                full_account_path -> strings.full_account_path
                base_account -> strings.acct_type0
                parent_account -> strings.parent_acct
                depth -> strings.depth
                account_type -> strings.account_type
                status -> strings.status
                incl_networth -> strings.net_worth
                record_key -> strings.export_record_key
            }
        }


    }

    /**
     * Every net-worth data export record includes one of the codes below indicating the type
     * of record that the data represents, allowing users to more easily filter out 'raw' data
     * that can be aggregated in different ways. This class wraps up the record key value and
     * provides access to the record key's description.
     *
     * AT:  Account
     * SAT: Security Account (Investment with Security Details)
     * CAT: Cash Total (Investment with Security Details)
     * IAT: Investment Account (Investment without Security Details)
     * AST: Account Subtotals
     * GT:  Net-Worth Grand Total
     */
    private enum class RecordKey {
        AT, SAT, CAT, IAT, AST, GT;

        fun description(strings: MDStrings): String {
            return when (this) {
                AT -> strings.xprt_key_at
                SAT -> strings.xprt_key_sat
                CAT -> strings.xprt_key_cat
                IAT -> strings.xprt_key_iat
                AST -> strings.xprt_key_ast
                GT -> strings.xprt_key_gt
            }
        }
    }

    companion object {
        /**
         * A global switch shared by all instances. Clearing it drops every total row from data
         * exports.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true
    }
}

/*
 * Builds a cost-basis report for investment accounts as of a chosen date, with amounts converted
 * into a chosen currency. generate reads the Swing control fields after loading saved preferences
 * and records each choice in a SyncRecord, which is stored with the report once it has rows. It
 * then picks the investment accounts and their security sub-accounts and fetches their
 * transactions in one search, grouped per security account. For each investment account it adds a
 * header row, per-security rows, an optional cash row and a total row, dropping the account's
 * collected rows when nothing is worth showing. Totalizer instances gather per-account, grand,
 * lot-based and average-cost totals, and every control field must be assigned before generate
 * runs, since each one is read with !!.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

class CostBasisReport : ReportGenerator() {
    /**
     * Keys under which generate records the matching option in the SyncRecord handed to
     * storeReportSettings at the end of a run.
     */
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String = "only_show_networth_accts"
    private val PARAM_SHOW_INVEST_ACCT_CASH_BALS: String = "show_invest_acct_cash_bals"
    private val PARAM_SHOW_COST_BASIS_TXNS: String = "show_cost_basis_txns"
    private val PARAM_SHOW_LOT_DETAILS: String = "show_lot_details"
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String = "only_show_active_accounts"
    private val PARAM_SHOW_ZERO_BAL_COST_BASIS: String = "show_zero_bal_cost_basis"
    private val PARAM_BY_SECURITY_ACCT: String = "by_security_acct"

    /**
     * Adds one parenthesised label for each account filter in effect, so with both filters on the
     * name gets two suffixes; generate uses this as the report title.
     */
    override fun getName(): String {
        var nm = super.getName()
        if (isOnlyShowingNetWorthAccounts) {
            nm += " (" + strings.lbl_only_show_networth_accounts + ")"
        }
        if (isOnlyShowingActiveAccounts) {
            nm += " (" + strings.lbl_only_show_active_acctounts + ")"
        }
        return nm
    }

    @Throws(Exception::class)
    override fun generate(): Any? {
        val configParams = SyncRecord()
        // Preferences are loaded before any control is read, so the values read below are those in
        // the controls after loading.
        loadSettingsFromPreferences()

        detectedMixedCurrency = false // new for this run
        // screen token inputs
        val asOfDate = asOfField!!.dateInt
        // A date equal to today's stripped date is stored as the word "today" rather than as a
        // date value.
        if (asOfDate == DateUtil.getStrippedDateInt()) {
            configParams.put("as_of", "today")
        } else {
            MDURLUtil.putDate(configParams, "as_of", asOfDate)
        }

        // fall back to the base currency if no currency is selected
        val targetCurrency: CurrencyType
        val userSelectedCurrency = currencyChoice!!.selectedItem
        // A null selection, or any item that is not a CurrencyType, falls back to the book's base
        // currency.
        targetCurrency = if (userSelectedCurrency is CurrencyType) {
            userSelectedCurrency
        } else {
            book.currencies.baseType
        }
        configParams.put("to_curr_id", targetCurrency.idString)

        val includeTransactions = showCostBasisTxnsCheckBox!!.isSelected()
        configParams.put(PARAM_SHOW_COST_BASIS_TXNS, includeTransactions)
        // Lot details need transactions too: with the lot box checked but the transactions box
        // unchecked, this is false and false is stored.
        var includeLotData = includeTransactions && showLotDataCheckBox!!.isSelected()
        configParams.put(PARAM_SHOW_LOT_DETAILS, includeLotData)
        // A disabled checkbox counts as off even when it is still selected.
        val showInvAcctCashBalances = (showInvestAcctCashBalancesCheckBox!!.isEnabled()
                && showInvestAcctCashBalancesCheckBox!!.isSelected())
        configParams.put(PARAM_SHOW_INVEST_ACCT_CASH_BALS, showInvAcctCashBalances)
        val showZeroBalCostBasis = showZeroBalCostBasisCheckBox!!.isSelected()
        configParams.put(PARAM_SHOW_ZERO_BAL_COST_BASIS, showZeroBalCostBasis)
        val showOnlyActiveAccts = onlyShowActiveAccountsCheckBox!!.isSelected()
        configParams.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, showOnlyActiveAccts)
        val showOnlyNWAccts = onlyShowNWAccountsBox!!.isSelected()
        configParams.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, showOnlyNWAccts)

        useTaxDate = useTaxDateCheckBox!!.isSelected()
        configParams.put("use_tax_date", useTaxDate)

        // The chosen basis filter later skips security accounts by average-cost flag and adds its
        // label to the subtitle when it is not the default.
        val basisTypeFilter = getSelectedOption(basisTypeFilterChoice!!)
        configParams.put("basis_type", basisTypeFilter.methodID)

        val includeAllColumns = true
        var targetInvestmentAccount: Account?
        var targetSecurityAccount: Account? = null
        var targetSecurity: CurrencyType? = null

        // which accounts to include/exclude in the report (drill down filter)
        val showAllInvestAccts = allAcctsButton!!.isSelected()
        val showByInvAcct = byInvAcctButton!!.isSelected()
        val showBySecurityAcct = bySecAcctButton!!.isSelected()
        val showBySecurity = bySecButton!!.isSelected()
        // Counts the checked scope buttons; the assert expects exactly one, and it is only checked
        // when JVM assertions are enabled.
        val optCount: Int =  listOf(showAllInvestAccts, showByInvAcct, showBySecurityAcct, showBySecurity)
            .count { it }
        assert(optCount == 1)

        // setup report
        val rpt = Report2()
        rpt.exportInfo["AS_OF"] = asOfField!!.text

        // flag exports that are expressed in the base currency
        if (targetCurrency === book.currencies.baseType) {
            rpt.exportInfo["BASE_CURRENCY"] = "true"
        }
        rpt.title = getName()
        // Fills the date and currency placeholders, then appends " - " plus the basis label for a
        // non-default filter and " - " plus the tax-date label when tax dates are used.
        rpt.subTitle(
            strings.report_asof_curr_subtitle
                .replace("{date}", _dateFormat.format(asOfDate), false)
                .replace("{currency}", targetCurrency.idString, false) +
                    (if (basisTypeFilter != BasisTypeFilter.DEFAULT_METHOD)
                        " - " + basisTypeFilter.label else "") +
                    (if (useTaxDate) " - " + strings.tax_dates else ""))



        // Blank columns are hidden only on screen; exports keep every column.
        rpt.hideBlankColumns = !isDataExportMode()
        // One report column per ColumnType entry, keyed by its name; onlyExport columns are hidden
        // on screen and onlyNonExport columns are hidden in exports.
        for (ct in ColumnType.entries) {
            val col = rpt.addColumn(ct.name)
            col.title(ct.title(strings))
            col.defaultAlignment(ct.align)
            col.hideIfBlank = ct.hideIfBlank
            if (!isDataExportMode() && ct.onlyExport) {
                col.hidden = true
            }
            if (isDataExportMode() && ct.onlyNonExport) {
                col.hidden = true
            }
        }

        var rptCol = rpt.getColumn("record_key")
        rptCol?.description(strings.xprt_key)

        // In exports the date column's title names which date it holds; on screen the title stays
        // and the description carries that instead.
        if (isDataExportMode()) {
            rptCol = rpt.getColumn("date")
            rptCol?.setTitle(if (useTaxDate) strings.table_column_taxdate else strings.transaction_date)
        } else {
            // describe which date the date column holds
            rptCol = rpt.getColumn("date")
            rptCol?.description(if (useTaxDate) strings.table_column_taxdate else strings.transaction_date)
        }


        // With tax dates on, the date column already holds the tax date, so tax_date is hidden and
        // txn_date is shown; with them off, it is the other way round.
        rpt.getColumn("tax_date")?.hidden(useTaxDate)
        rpt.getColumn("txn_date")?.hidden(useTaxDate.not())

        if (!isDataExportMode()) {
            // Replaces only the first space with a line break, so on screen a two-word title is
            // shown on two lines.
            rptCol = rpt.getColumn("txn_date")
            rptCol?.setTitle(rptCol.title.replaceFirst(" ", "\n"))
        }
        if (!isDataExportMode()) {
            rptCol = rpt.getColumn("shares_adjusted")
            rptCol?.setTitle(rptCol.title.replaceFirst(" ", "\n"))
        }

        // if not exporting for data, we will show end user our ending cost basis values on the right-hand side
        if (isDataExportMode().not()) {
            // Keeps the report-currency basis column pinned on the right on screen.
            rpt.rightPinnedColumnID = "basis_rpt_curr"
        }

        // provide detailed description for each
        rptCol = rpt.getColumn("basis_acct_curr")
        rptCol?.description(strings.account_currency)
        rptCol = rpt.getColumn("total_acct_curr")
        rptCol?.description(strings.account_currency)
        // hint at any warnings
        rptCol = rpt.getColumn("basis_rpt_curr")
        rptCol?.description(targetCurrency.getIDString() + " - " + strings.note_valuation_basis)
        rptCol = rpt.getColumn("total_rpt_curr")
        rptCol?.description(targetCurrency.getIDString() + " - " + strings.note_valuation_basis)

        // make our page/report a bit more clear as to what business rules we apply (i.e. which currency we use)
        rptCol = rpt.getColumn("basis_acct_curr")
        // The second argument is true on screen and false in exports, as is the case for both
        // account-currency columns.
        rptCol?.setTitle(addAcctCurrSuffix(rptCol.title, isDataExportMode().not()))
        rptCol = rpt.getColumn("total_acct_curr")
        rptCol?.setTitle(addAcctCurrSuffix(rptCol.title, isDataExportMode().not()))

        // On screen the report currency suffix goes on a second title line; exports use
        // addRptCurrSuffix with false instead.
        if (isDataExportMode().not()) {
            rptCol = rpt.getColumn("basis_rpt_curr")
            rptCol?.setTitle(rptCol.title + "\n" + targetCurrency.getCurrencySuffix(null, true))
            rptCol = rpt.getColumn("total_rpt_curr")
            rptCol?.setTitle(rptCol.title + "\n" + targetCurrency.getCurrencySuffix(null, true))
        } else {
            rptCol = rpt.getColumn("basis_rpt_curr")
            rptCol?.setTitle(addRptCurrSuffix(rptCol.title, isDataExportMode().not()))
            rptCol = rpt.getColumn("total_rpt_curr")
            rptCol?.setTitle(addRptCurrSuffix(rptCol.title, isDataExportMode().not()))
        }

        // should we show the cost basis transactions?
        if (includeTransactions.not()) {
            if (isDataExportMode().not()) {
                // only totals are shown, so hide the basis columns
                rpt.getColumn("basis_acct_curr")?.hidden(true)
                rpt.getColumn("basis_rpt_curr")?.hidden(true)
            }
            // hide some items we won't show with only totals
            rpt.getColumn("action")?.hidden(true)
            rpt.getColumn("date")?.hidden(true)
            rpt.getColumn("tax_date")?.hidden(true)
            rpt.getColumn("txn_date")?.hidden(true)
            rpt.getColumn("shares")?.hidden(true)
        }

        // All three totals are kept in the target currency; the grand total takes every security,
        // and the other two split securities by their average-cost flag.
        val grandTotalCostBasis = Totalizer(targetCurrency, asOfDate)
        val lotBasedTotalCostBasis = Totalizer(targetCurrency, asOfDate)
        val avgBasedTotalCostBasis = Totalizer(targetCurrency, asOfDate)

        // These flags are reset here and again for each investment account; the keep-or-remove
        // test at the end of each account's pass reads them.
        invalidBasis = false
        holdsShares = false
        invalidBasisSecAccts =
        0


        // When net-worth-only is off this filter ignores the per-account net-worth flags; it
        // decides which accounts are included.
        val showNWFilter = NetWorthCalculator(book, targetCurrency)
        showNWFilter.setIgnoreAccountSpecificNetWorthFlags(showOnlyNWAccts.not())
        val showNWFilt = showNWFilter.getAccountFilter()

        // This filter always honours the per-account net-worth flags and is passed to every row
        // builder.
        val hideNWFilter = NetWorthCalculator(book, targetCurrency)
        hideNWFilter.setIgnoreAccountSpecificNetWorthFlags(false)
        val hideNWFilt = hideNWFilter.getAccountFilter()

        // get all the targeted accounts so we can calc cash balance

        val rowElms = ArrayList<ReportRow?>()
        val acctList: MutableList<Account?> = ArrayList<Account?>()
        val securityAccts: MutableSet<Account?> = HashSet<Account?>()

        if (showByInvAcct) {
            // With no account selected, the report is returned with columns but no rows, and no
            // settings are stored.
            targetInvestmentAccount = invAcctList!!.getSelectedAccount() ?: return rpt

            configParams.put("inv_acct", targetInvestmentAccount.getAccountNum())
            configParams.put("inv_acct_id", targetInvestmentAccount.getUUID())

            if (targetInvestmentAccount.includeAccount(showOnlyActiveAccts, showOnlyNWAccts, showNWFilt)) {
                acctList.add(targetInvestmentAccount)
            }
        } else if (showBySecurityAcct) {
            // The selected security account's parent becomes the investment account, but the
            // include test is made on the security account itself.
            targetSecurityAccount = securityAcctList!!.getSelectedAccount() ?: return rpt
            configParams.put(PARAM_BY_SECURITY_ACCT, targetSecurityAccount.getUUID())


            val parent = targetSecurityAccount.getParentAccount()
            if (parent == null) {
                // A security account with no parent gives a report with no rows, and settings are
                // not stored.
                return rpt
            }
            val rootAcct = targetSecurityAccount
            targetInvestmentAccount = parent

            if (rootAcct.includeAccount(showOnlyActiveAccts, showOnlyNWAccts, showNWFilt)) {
                acctList.add(targetInvestmentAccount)
            }
        } else if (showBySecurity) {
            // The stored key prefers the ticker; a blank ticker becomes null through nullIfBlank,
            // so the id string is used.
            targetSecurity = securityList!!.getSelectedItem() as CurrencyType
            val ticker = targetSecurity.getTickerSymbol().nullIfBlank
            configParams.put("security", ticker ?: targetSecurity.getIdString())
        }
        // if we are filtering by selected investment account above, then these are a target list
        if (showAllInvestAccts || showBySecurity) {
            assert(acctList.isEmpty())
            findAllInvestAccounts(book.getRootAccount(), acctList, showOnlyActiveAccts, showOnlyNWAccts, showNWFilt)
            // Sorted by account type, then by name ignoring case, so the report order does not
            // depend on the tree walk.
            acctList.sortWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
        }

        val acctBalsByAsOfDates: NetWorthCalculator.AccountBalancesByAsOfDates?
        if (showInvAcctCashBalances) {
            // Balances are computed once for all chosen accounts at the single as-of date, and
            // each account's balance is looked up later.
            acctBalsByAsOfDates = NetWorthCalculator.computeAccountBalancesByAsOfDates(
                book, acctList.toSet(), intArrayOf(asOfDate), null, false, false
            )
        } else {
            acctBalsByAsOfDates = null
        }


        // Gathers security sub-accounts with the same type and target tests as the main loop, but
        // without the basis-type or include checks, so transactions may be fetched for accounts
        // that are skipped later.
        for (invAcct in acctList) {
            for (sAcct in invAcct!!.getSubAccounts()) {
                if (sAcct.getAccountType() != Account.AccountType.SECURITY) {
                    continue  // not a security account, skip
                }
                if ((showBySecurityAcct && targetSecurityAccount != null) && (sAcct != targetSecurityAccount)) {
                    continue  // caller, asked for a security sub-account and this is not the one
                }
                if ((showBySecurity && targetSecurity != null) && (sAcct.getCurrencyType() != targetSecurity)) {
                    continue  // caller, asked for a specific security and this is not the one
                }
                securityAccts.add(sAcct)
            }
        }

        // look up the transactions of all selected security accounts once and group them by account
        val txnsInSecAcct = book.getTransactionSet().getTransactions(object : TxnSearch {
            override fun matchesAll(): Boolean = false

            override fun matches(txn: Txn): Boolean = securityAccts.contains(txn.account)
        })
        // Accounts with no matching transactions get no entry, and the main loop passes them an
        // empty TxnSet.
        val securitySubAcctTxnMap: MutableMap<Account?, TxnSet?> = HashMap<Account?, TxnSet?>()
        for (txn in txnsInSecAcct) {
            val acct = txn.account
            var txns = securitySubAcctTxnMap.get(acct)
            if (txns == null) {
                txns = TxnSet()
                securitySubAcctTxnMap.put(acct, txns)
            }
            txns.addTxn(txn)
        }


        for (invAcct in acctList) {
            var addedHeaderRow = false

            val investCurr = invAcct!!.getCurrencyType()
            // One total in the investment account's own currency and one in the target currency;
            // the cash row and the account total row use these.
            val investmentAccountGrandTotalCostBasis = Totalizer(investCurr, asOfDate)
            val investmentAccountGrandTotalCostBasisInCurr = Totalizer(targetCurrency, asOfDate)

            invalidBasis = false
            holdsShares = false

            // Clearing rowElms keeps the rows of earlier accounts safe from the removal step
            // below.
            rowElms.clear() // if it has data, we show later.

            // track the totals of all the cost basis
            for (sAcct in invAcct.getSubAccounts()) {
                if (sAcct.getAccountType() != Account.AccountType.SECURITY) {
                    continue  // not a security account, skip
                }
                if ((showBySecurityAcct && targetSecurityAccount != null) && (sAcct != targetSecurityAccount)) {
                    continue  // caller, asked for a specific security and this is not the one
                }
                if ((showBySecurity && targetSecurity != null) && (sAcct.getCurrencyType() != targetSecurity)) {
                    continue  // caller, asked for a specific security and this is not the one
                }
                // With the lot-only filter, average-cost accounts are skipped; with the
                // average-only filter, lot-based ones are.
                if (basisTypeFilter == BasisTypeFilter.lotOnly && sAcct.getUsesAverageCost()) {
                    continue
                }
                if (basisTypeFilter == BasisTypeFilter.avgOnly && !sAcct.getUsesAverageCost()) {
                    continue
                }

                // if we're excluding inactive and this account is not active, skip
                // we're only interested in Net Worth accounts, and this is not one, skip
                if (sAcct.includeAccount(showOnlyActiveAccts, showOnlyNWAccts, showNWFilt)) {
                    // The header row is added only once, before the first included security, so
                    // accounts with no included securities get none here.
                    if (!addedHeaderRow) {
                        val row = addAccountOrSecurityHeaderRow(
                            rpt,
                            invAcct,
                            false,
                            investCurr,
                            targetCurrency,
                            hideNWFilt
                        )
                        rowElms.add(row) // add as a header row
                        addedHeaderRow = true
                    }

                    // The security's rows are built from its grouped transactions, and the result
                    // gives its basis in both the local and the target currency.
                    val costBasisResult =
                        showCostBasisReport(
                            rpt,
                            sAcct,
                            asOfDate,
                            investCurr,
                            targetCurrency,
                            showZeroBalCostBasis,
                            includeTransactions,
                            includeLotData,
                            hideNWFilt,
                            securitySubAcctTxnMap.get(sAcct) ?: TxnSet()
                        )

                    // addCostBasis does no conversion; it expects the given currency to match the
                    // totalizer's, which is checked only by assert.
                    investmentAccountGrandTotalCostBasis.addCostBasis(
                        costBasisResult.getLocalBasis(), costBasisResult.getLocalCurr()
                    )
                    investmentAccountGrandTotalCostBasisInCurr.addCostBasis(
                        costBasisResult.getTargetBasis(), costBasisResult.getTargetCurr()
                    )
                    grandTotalCostBasis.addCostBasis(costBasisResult.getTargetBasis(), costBasisResult.getTargetCurr())

                    // Each included security goes into exactly one of the two breakdown totals,
                    // chosen by its average-cost flag.
                    if (sAcct.getUsesAverageCost()) {
                        avgBasedTotalCostBasis.addCostBasis(
                            costBasisResult.getTargetBasis(), costBasisResult.getTargetCurr()
                        )
                    } else {
                        lotBasedTotalCostBasis.addCostBasis(
                            costBasisResult.getTargetBasis(), costBasisResult.getTargetCurr()
                        )
                    }
                }

                // if we're targeting a specific security or security account, no use to loop the rest
                if (showBySecurityAcct || showBySecurity) {
                    break // we've done the security, the desired target
                }
            }


            var acBalLocal: TotalAmount? = null



            if (showInvAcctCashBalances) {
                // add the account balance to the report
                acBalLocal = acctBalsByAsOfDates?.getBalance(invAcct)
                // Every account in acctList was passed to the balance computation, so a missing
                // balance stops the whole report with an exception.
                if (acBalLocal == null) {
                    throw RuntimeException("ERROR: `acctBalsByAsOfDates.getBalance()` acct: '" + invAcct.getFullAccountName() + "' not found?")
                }

                val accountBalanceFloat = acBalLocal.getAmount()

                // if show zero balance cost basis or the account balance is not zero, then add
                if (showZeroBalCostBasis || accountBalanceFloat != 0L) {
                    var row: ReportRow?

                    if (addedHeaderRow == false) {
                        row = addAccountOrSecurityHeaderRow(rpt, invAcct, false, investCurr, targetCurrency, hideNWFilt)
                        rowElms.add(row) // add as a header row
                        addedHeaderRow = true
                    }

                    // Converted at the as-of date, e.g. a balance in the account's currency
                    // becomes its target-currency value for the cash row and the target total.
                    val valueInCurr = CurrencyUtil.convertValue(accountBalanceFloat, investCurr, targetCurrency, asOfDate)

                    // The row is marked active only when neither the account nor a parent is
                    // inactive.
                    row = addCashBalanceRow(
                        rpt,
                        accountBalanceFloat,
                        valueInCurr,
                        invAcct.getAccountOrParentIsInactive().not(),
                        invAcct,
                        targetCurrency,
                        includeTransactions,
                        hideNWFilt,
                        asOfDate
                    )

                    rowElms.add(row)

                    // The separator only appears when transaction rows are shown.
                    if (includeTransactions) {
                        row = addSepRow(rpt)
                        rowElms.add(row)
                    }

                    investmentAccountGrandTotalCostBasis.addCash(accountBalanceFloat, investCurr)
                    investmentAccountGrandTotalCostBasisInCurr.addCash(valueInCurr, targetCurrency)

                    // handle the case where we have some securities with cost basis + separate cash held (i.e. could be IRA account)
                    grandTotalCostBasis.addCash(accountBalanceFloat, investCurr)
                }
            }

            // cleanup -- if there were valid transactions, then we'll show
            if (!((invalidBasis) || (holdsShares) || (showZeroBalCostBasis) || (investmentAccountGrandTotalCostBasis.grandTotal != 0L) || (investmentAccountGrandTotalCostBasis.cash != 0L))) {
                // there were NO valid transactions, we will remove

                // remove all the rows we added
                for (row in rowElms.filterNotNull()) {
                    rpt.removeRow(row)
                }
            } else { // otherwise,
                // show the aggregated cost basis if we're showing at the investment account level or all accounts level
                if (showAllInvestAccts || showByInvAcct) {
                    if (addedHeaderRow == false) {
                        val row =
                            addAccountOrSecurityHeaderRow(rpt, invAcct, false, investCurr, targetCurrency, hideNWFilt)
                        rowElms.add(row) // add as a header row
                        addedHeaderRow = true
                    }

                    addInvestmentAcctTotalRow(
                        rpt,
                        invAcct,
                        investmentAccountGrandTotalCostBasis.grandTotal,
                        investmentAccountGrandTotalCostBasisInCurr.grandTotal,
                        investCurr,
                        targetCurrency,
                        hideNWFilt
                    )
                }
            }
        }

        // nothing to report
        if (rpt.getRowCount() <= 0) {
            // With no rows, null is returned before the grand total is added, and the settings are
            // not stored.
            return null
        }

        // The grand, separator, breakdown, message and settings steps run only for a report that
        // has rows, in this order.
        addGrandTotalRow(rpt, targetCurrency, grandTotalCostBasis, showZeroBalCostBasis, showInvAcctCashBalances)
        addSepRow(rpt)
        // separate totals for lot-based and average-cost securities
        addBasisTypeBreakdownRows(rpt, targetCurrency, lotBasedTotalCostBasis, avgBasedTotalCostBasis)

        if (invalidBasisSecAccts > 0) {
            addInvalidBasisErrorMessageRow(rpt, invalidBasisSecAccts)
        }

        addConstantCurrencyMessageRow(rpt)

        // remember the last settings
        storeReportSettings(configParams, rpt)


        return rpt
    }

    /**
     * Walks the tree depth-first from startAcct and appends matching investment accounts to
     * acctList in the order found. An inactive account, or one the filter rejects in
     * net-worth-only mode, is cut off with its whole subtree. An investment account is added and
     * its children are not visited, while any other account is only descended into. The root
     * account goes through the same tests.
     */
    @Throws(Exception::class)
    private fun findAllInvestAccounts(
        startAcct: Account?,
        acctList: MutableList<Account?>,
        excludeInactiveAccts: Boolean,
        onlyNW: Boolean,
        acctFilter: AcctFilter
    ) {
        // A null startAcct throws here when inactive accounts are excluded, and otherwise at the
        // type check below.
        if ((excludeInactiveAccts) && (startAcct!!.getAccountOrParentIsInactive())) {
            return
        }

        // When net-worth-only is set, an account the filter does not match is skipped along with
        // its subtree.
        if ((onlyNW) && !acctFilter.matches(startAcct)) {
            return
        }

        // since it's not inactive, not filtered out, determine if valid to be included
        if ((startAcct!!.getAccountType() == Account.AccountType.INVESTMENT)) {
            acctList.add(startAcct)
        } else {
            val acctCnt = startAcct.getSubAccountCount()
            // Children are visited by index from 0 up to the count minus one; an account with no
            // children ends the recursion.
            for (i in 0..<acctCnt) {
                val subAcct = startAcct.getSubAccount(i)
                findAllInvestAccounts(subAcct, acctList, excludeInactiveAccts, onlyNW, acctFilter)
            }
        }
    }

    // setup app components/components variables
    private var asOfField: JDateField? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var allAcctsButton: JRadioButton? = null
    private var byInvAcctButton: JRadioButton? = null
    private var bySecAcctButton: JRadioButton? = null
    private var bySecButton: JRadioButton? = null
    private var invAcctList: AccountSelector? = null
    private var securityAcctList: AccountSelector? = null
    private var securityList: JComboBox<CurrencyType>? = null
    private var showCostBasisTxnsCheckBox: JCheckBox? = null
    private var showLotDataCheckBox: JCheckBox? = null
    private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
    private var showZeroBalCostBasisCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var useTaxDateCheckBox: JCheckBox? = null
    private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null

    /**
     * Set from its checkbox on each run and used for the subtitle and the date column choices.
     */
    private var useTaxDate = false

    private var invalidBasis = false
    private var holdsShares = false
    private var invalidBasisSecAccts = 0 // count for us during the course of this report

    private var detectedMixedCurrency = false

    /**
     * Sums cash and cost basis in one currency at one date. Cash is converted when its currency
     * differs, while cost basis is added as given. grandTotal covers both kinds, and cash covers
     * only cash.
     */
    private class Totalizer(target: CurrencyType, asOfDate: Int) {
        var curr: CurrencyType?
        var date: Int

        /**
         * cash is a part of grandTotal, so grandTotal minus cash is the cost basis added.
         */
        var cash: Long = 0
        var grandTotal: Long = 0 // cost basis total cache

        init {
            assert(target != null)
            curr = target
            this.date = asOfDate
        }

        /**
         * For example, a balance in a currency other than curr is first converted at date and then
         * added to both cash and grandTotal.
         */
        fun addCash(accountBalance: Long, localCurr: CurrencyType?) {
            var accountBalance = accountBalance // default to same currency

            if (localCurr != curr) { // if not same currency, multiply by exchange adjustment
                val amt = CurrencyUtil.convertValue(accountBalance, localCurr, curr, date)
                accountBalance = amt
            }

            cash += accountBalance
            grandTotal += accountBalance
        }

        /**
         * No conversion happens here, so amounts must already be in curr; the assert reports a
         * mismatch only when JVM assertions are enabled.
         */
        fun addCostBasis(amount: Long, basisCurrency: CurrencyType?) {
            assert(curr == basisCurrency) { "target currency is not the same??? targ: " + curr + " basis: " + basisCurrency }
            grandTotal += amount
        }
    } // end of class

}

package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.swing.JCheckBox
import javax.swing.JComboBox

class TxnReport : ReportGenerator() {
    /**
     * Parameter that controls whether all columns are shown, or only those present anywhere.
     * The default experience is to only show columns populated somewhere.
     */
    private val PARAM_SHOW_ALL_COLUMNS: String

    /**
     * Parameter that can be used to store the choice or setting as to how many decimal places to display.
     */
    private val PARAM_DEFAULT_ROUNDING: String

    /**
     * Parameter that controls whether only normal account registers should be shown.
     * Only applicable when all accounts are selected.
     */
    private val PARAM_ONLY_NORMAL_ACCT_REGS: String

    private var accountChoice: AccountSelector? = null

    private var useTaxDateCheckbox: JCheckBox? = null

    private var incSubAcctsCheckbox: JCheckBox? = null

    private var showMemoCheckbox: JCheckBox? = null

    /**
     * Checkbox to determine whether the description and memo should be shown on the same line.
     */
    private var sameLineDescMemoCheckbox: JCheckBox? = null

    private var allAccountsCheckbox: JCheckBox? = null

    /**
     * Checkbox to restrict the report to normal account registers; only enabled when all accounts are selected.
     */
    private var onlyNormalAcctRegsCheckbox: JCheckBox? = null

    private var subtotalByChoice: JComboBox<String>? = null

    private var tagsField: TxnTagsField? = null

    /**
     * Checkbox that when enabled displays all columns available for display
     * The default user experience is to only display columns that are populated somewhere.
     */
    private var showAllColumnsCheckbox: JCheckBox? = null

    /**
     * Choice for how many decimal places to display in a report.
     * This will influence rendering of various numerical values.
     */
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    /**
     * Choice of whether to only show a specific subset of tags
     */
    private var filterTagsCheckbox: JCheckBox? = null

    private var currencyChoice: JComboBox<CurrencyType>? = null

    override fun setParameters(settings: SyncRecord?) {
        // The reset signal is read before the panel and settings are prepared, because both steps
        // below depend on it. Every control used later is dereferenced with !!, so the panel is
        // requested before any of them is touched.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val settings = checkForDefaultSettings(settings, reset)

        dateRanger.loadFromParameters(settings!!)

        var acct: Account? = null
        // "accounts" holds a UUID or legacy number. A NumberFormatException leaves acct null, so
        // the older "account" name is tried instead.
        if (settings.containsKey("accounts")) {
            val strAcctID = settings.getStr("accounts", "")
            if (!StringUtils.isBlank(strAcctID)) {
                try {
                    acct = book.getAccountByUUIDOrLegacyNumber(strAcctID)
                } catch (_: NumberFormatException) {
                    // do nothing. this will instead attempt to use the older `account` field
                }
            }
        }

        if (acct != null) {
            accountChoice!!.setSelectedAccount(acct, true)
        } else if (settings.containsKey("account")) {
            var oldAcctName = settings.getStr("account", "")
            // fall back to the older account name parameter if it is present
            if (!StringUtils.isEmpty(oldAcctName)) {
                // The stored name is first looked up as written. A URL-encoded name such as
                // "Cash%20Box" only matches after decoding to "Cash Box", which is retried below
                // if this lookup fails.
                acct = book.rootAccount.getAccountByName(oldAcctName!!)
                try {
                    // change the account name by decoding with a UTF-8
                    oldAcctName = URLDecoder.decode(oldAcctName, StandardCharsets.UTF_8)
                } catch (_: Exception) {
                    // do nothing. this will try to use the old account name
                }

                if (acct == null) {
                    // try to find the account again using the decoded name
                    acct = book.rootAccount.getAccountByName(oldAcctName!!)
                }
                if (acct != null) {
                    accountChoice!!.setSelectedAccount(acct, true)
                }
            }
        }

        if (settings.containsKey("group_by")) {
            val i = settings.getInt("group_by", 0)
            // A stored index outside the combo's range falls back to the first entry. For example,
            // 5 with 3 items selects index 0.
            val selectedIdx = if (i >= 0 && i < subtotalByChoice!!.itemCount) i else 0
            subtotalByChoice!!.setSelectedIndex(selectedIdx)
        }

        if (settings.containsKey("all_accounts")) {
            allAccountsCheckbox!!.setSelected(settings.getBoolean("all_accounts", false))
        }

        // This is applied even when the key is absent, so a missing value clears the checkbox.
        onlyNormalAcctRegsCheckbox!!.isSelected = settings.getBoolean(PARAM_ONLY_NORMAL_ACCT_REGS, false)


        if (settings.containsKey("show_memos")) {
            showMemoCheckbox!!.setSelected(settings.getBoolean("show_memos", false))
        }

        if (settings.containsKey("desc_memo_same_line")) {
            sameLineDescMemoCheckbox!!.isSelected = settings.getBoolean("desc_memo_same_line", false)
        }

        if (settings.containsKey("include_subaccounts")) {
            incSubAcctsCheckbox!!.setSelected(settings.getBoolean("include_subaccounts", false))
        }

        val curr = book.currencies.getCurrencyByIDString(settings.getStr("to_curr_id", null))
        val sourceAccount = accountChoice!!.getSelectedAccount()
        // Subaccounts of an investment account are left out of the currency check. They are also
        // left out when subaccounts are not included.
        val subAccounts = if (incSubAcctsCheckbox!!.isSelected() && sourceAccount?.accountType !== Account.AccountType.INVESTMENT)
            sourceAccount?.getSubAccounts(AcctFilter.ALL_ACCOUNTS_FILTER) ?: emptyList()
        else
            listOf()
        // This holds only for a selected account whose currency is a plain currency. An empty
        // subaccount list passes, since all() on an empty list is true.
        val singleCurrency = sourceAccount != null && sourceAccount.currencyType.currencyType === CurrencyType.Type.CURRENCY
                && subAccounts.all { sa -> sa.currencyType == sourceAccount.currencyType }
        // Settings that have "all_accounts" but no "to_curr_id" take the legacy path, which
        // derives the currency from the account selection.
        val isLegacy = (settings.containsKey("all_accounts")
                && !settings.containsKey("to_curr_id"))
        // A stored currency that resolves always wins. Otherwise the base currency is used unless
        // the legacy rule picks the account's own currency.
        currencyChoice!!.setSelectedItem(
            curr
                ?: if (isLegacy) {
                    if (!allAccountsCheckbox!!.isSelected() && singleCurrency) {  // if we're not using all accounts, we have a single parent, so show the parent currency
                        // This is non-null here because singleCurrency requires sourceAccount !=
                        // null.
                        sourceAccount.currencyType
                    } else {  // otherwise, if we have multiple parents with different currencies, use the default currency
                        book.currencies.baseType
                    }
                } else { // if the settings is empty, use the default / base currency
                    book.currencies.baseType
                })

        if (settings.containsKey("use_tax_date")) {
            useTaxDateCheckbox!!.setSelected(settings.getBoolean("use_tax_date", false))
        }

        showAllColumnsCheckbox!!.isSelected = settings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)

        getDecimalsPlacesChoice(settings.getInt(PARAM_DEFAULT_ROUNDING), displayDecimalsChoice)

        val legacyTagFilter = settings.getString("tags", null)
        // The legacy "tags" string takes precedence, and "tags2" is read only when it is absent.
        // Tag filtering is switched on by a present legacy string or a non-empty tags2 list.
        filterTagsCheckbox!!.isSelected = legacyTagFilter != null
        if (legacyTagFilter != null) {
            tagsField!!.setSelectedTags((LegacyTxnTags(book)).getTagStringsForIDString(legacyTagFilter))
        } else {
            val newTagFilter = settings.getStringList("tags2")
            filterTagsCheckbox!!.isSelected = newTagFilter.isNotEmpty()
            tagsField!!.setSelectedTags(newTagFilter)
        }

        // Enabled states are set after all values are loaded so they reflect the loaded
        // selections. Hiding memos also clears the same-line option.
        sameLineDescMemoCheckbox!!.isEnabled = showMemoCheckbox!!.isSelected
        if (!showMemoCheckbox!!.isSelected) {
            sameLineDescMemoCheckbox!!.isSelected = false
        }
        accountChoice!!.isEnabled = !allAccountsCheckbox!!.isSelected
        onlyNormalAcctRegsCheckbox!!.isEnabled = allAccountsCheckbox!!.isSelected
        tagsField!!.isEnabled = filterTagsCheckbox!!.isSelected

        // Without the separate tax date preference, the tax date checkbox is disabled and forced
        // off, whatever was stored.
        val separateTaxDate = mdGUI.preferences.getBoolSetting("gen.separate_tax_date", false)
        useTaxDateCheckbox!!.isEnabled = separateTaxDate
        if (!separateTaxDate) {
            useTaxDateCheckbox!!.isSelected = false
        }
    }
}

/*
 * Wraps a CurrencySelectListModel and the CurrencySelectListView built on it for one AccountBook,
 * treating each entry's own selected flag as the selection state. selectedCurrencies,
 * selectedCurrencyIDs and encodeSelection read those flags. setSelectedCurrencyIDs and
 * restoreSelection write them; only restoreSelection then fires table and listener notifications.
 * restoreSelection accepts group tokens as well as UUIDs, while encodeSelection writes back only
 * UUIDs.
 */
package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.select.CurrencySelectListModel.CurrencySelectListEntry
import java.util.HashSet
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import kotlin.math.max
import kotlin.math.min

/**
 * Selectable list of the currencies and securities of an AccountBook.
 */
class CurrencySelectList(
    val mdGUI: PelnoviaGUI,
    val book: AccountBook,
    val currencySearch: CurrencySearch
) {
    val listModel: CurrencySelectListModel

    private val _view: CurrencySelectListView

    /**
     * listModel is assigned before the view is constructed with this, so listModel is already set
     * when the view receives it.
     */
    init {
        this.listModel = CurrencySelectListModel(book, currencySearch)
        this._view = CurrencySelectListView(this)
    }

    val selectionModel: ListSelectionModel
        get() = this.listModel.getSelectionModel()

    val view: JPanel
        get() = this._view as JPanel

    val selectedCurrencies: List<CurrencyType>
        get() {
            // Reads the entries' selected flags, not the Swing selectionModel, so the two can
            // differ if only one is changed.
            val selected = listModel.getEntries().filter({ f: CurrencySelectListEntry -> f.isSelected() })
            return selected.map({ f: CurrencySelectListEntry -> f.getCurrency() }).toList()
        }

    val selectedCurrencyIDs: List<String>
        get() = selectedCurrencies.map({ ct: CurrencyType -> ct.getUUID() })

    /**
     * Entries whose UUID is absent from newValue are deselected, and no change event is fired
     * here.
     */
    fun setSelectedCurrencyIDs(newValue: List<String>) {
        this.listModel.getEntries()
            .forEach { f: CurrencySelectListEntry ->
                f.setSelected(newValue.contains(f.getCurrency().getUUID()))
            }
    }

    fun selectAll() {
        // The guard avoids passing the range 0..-1 to the model when the list is empty.
        if (this.listModel.getSize() > 0) {
            selectRowRange(0, this.listModel.getSize() - 1, true)
        }
    }

    fun selectNone() {
        if (this.listModel.getSize() > 0) {
            this.selectRowRange(0, this.listModel.getSize() - 1, false)
        }
    }

    fun selectRowRange(index0: Int, index1: Int, select: Boolean) {
        // Orders the bounds, so (5, 2) becomes first 2 and last 5.
        val first = min(index0.toDouble(), index1.toDouble()).toInt()
        val last = max(index0.toDouble(), index1.toDouble()).toInt()
        this.listModel.internalSelectRange(first, last, select)
    }

    /**
     * Tokens are comma-separated: "s" means all securities, "c" all currencies, "-N" the
     * currencies of accounts whose type code is N, and anything else is a currency UUID, or else
     * an account UUID. Unresolved tokens are skipped. A null or blank string leaves the selection
     * untouched, even when reset is true.
     */
    fun restoreSelection(currStr: String?, reset: Boolean) {
        if (currStr == null) {
            return
        }
        if (StringUtils.isBlank(currStr)) {
            return
        }

        // Whether or not reset is true, the loop near the end sets every entry's flag from the
        // parsed set.
        if (reset) {
            this.selectNone()
        }

        val selectedCurrencies = HashSet<CurrencyType?>()
        for (idStr in StringUtils.splitIntoList(currStr, ',')) {
            if (idStr == "s") {
                // "s" selects every security in the book
                val securityList: MutableList<CurrencyType?> = ArrayList<CurrencyType?>()
                for (currencyType in this.book.getCurrencies()) {
                    if (currencyType.getCurrencyType() == CurrencyType.Type.SECURITY) {
                        securityList.add(currencyType)
                    }
                }
                selectedCurrencies.addAll(securityList)
                continue
            } else if (idStr == "c") {
                // "c" selects every currency in the book
                val currencyList: MutableList<CurrencyType?> = ArrayList<CurrencyType?>()
                for (currencyType in this.book.getCurrencies()) {
                    if (currencyType.getCurrencyType() == CurrencyType.Type.CURRENCY) {
                        currencyList.add(currencyType)
                    }
                }
                selectedCurrencies.addAll(currencyList)
                continue
            } else if (idStr.startsWith("-")) {
                // a negative number selects the currencies of all accounts of that account type code
                val integer = idStr.toIntOrNull()
                val accountType =
                    if (integer == null) null else Account.AccountType.typeForCode(integer * -1)
                if (accountType != null) {
                    val acctType: Account.AccountType = accountType
                    // Collects every account of the parsed type in the book, and selects the
                    // currency of each.
                    val accounts = AccountUtil.allMatchesForSearch(this.book, object : AcctFilter() {
                        override fun matches(acct: Account?): Boolean {
                            return acct != null && acct.getAccountType() == acctType
                        }

                        override fun format(acct: Account): String? {
                            return ""
                        }
                    })

                    selectedCurrencies.addAll(accounts.map({ t -> t.getCurrencyType() }))
                }
                continue
            }
            // Tries the token as a currency UUID first, then falls back to the currency of the
            // account with that UUID.
            var currencyType: CurrencyType? = this.book.getCurrencyByUUID(idStr)
            if (currencyType == null) {
                currencyType = this.book.getAccountByUUID(idStr)?.getCurrencyType()
            }

            if (currencyType != null) {
                selectedCurrencies.add(currencyType)
            }
        }

        // Entries whose currency is not in the parsed set are deselected.
        this.listModel.getEntries()
            .forEach { f: CurrencySelectListEntry ->
                f.setSelected(
                    selectedCurrencies.contains(f.getCurrency())
                )
            }

        // Notifications fire once, after all flags are set, rather than per entry.
        this.listModel.fireTableDataChanged()
        this.listModel.notifyAllListeners()
    }

    fun restoreSelection(currStr: String?) {
        restoreSelection(currStr, true)
    }

    fun encodeSelection(): String {
        // Joins with "," and no space, the separator restoreSelection splits on.
        return java.lang.String.join(",", this.selectedCurrencyIDs)
    }

    /**
     * Keeps the entry flag and the selectionModel in step for one row. An index outside the
     * entries returns without change.
     */
    private fun internalSelectRow(modelIndex: Int, select: Boolean) {
        val entries = this.listModel.getEntries()

        val entry = entries.getOrNull(modelIndex) ?: return

        entry.setSelected(select)

        if (select) {
            this.selectionModel.addSelectionInterval(modelIndex, modelIndex)
        } else {
            this.selectionModel.removeSelectionInterval(modelIndex, modelIndex)
        }
    }

    fun cleanUp() {
        this.listModel.cleanUp()
    }

    fun layoutComponentUI() {
        this._view.layoutViewUI()
    }

    /**
     * SELECTION_CHANGE and FILTER_CHANGE match the property names AccountSelectModel fires.
     */
    companion object {
        const val SELECTION_CHANGE: String = "selectionChange"
        const val FILTER_CHANGE: String = "filterChange"

        const val EMPTY: String = ""
        const val INDENT: String = "    "
        const val SPACE: String = " "
        const val COMMA: String = ", "
    }
}

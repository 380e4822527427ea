/*
 * Keeps an AccountSelectModel of selectable rows in step with an AccountSelectListView, which
 * listens to the model from construction until cleanUp detaches it. loadData rebuilds the rows
 * from the model's AccountFilter: in MODE_TYPE it makes one row per allowed account type, and in
 * the other modes one row per account in the filter's full list. Setting a filter or a mode always
 * reloads the rows. The selection methods change rows through internalSelectRow, which also pushes
 * each change into the filter, and then fire data-changed events for the range they touched.
 * selectedAccountIds refreshes the filter from all rows before reading the ids.
 */
package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode.MODE_ACCOUNT
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode.MODE_ALL_ACCOUNTS
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode.MODE_TYPE

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.TreeMap

import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu

class AccountSelectList(val mdGUI: PelnoviaGUI) : IAccountSelector {

    val model: AccountSelectModel = AccountSelectModel()
    private val _view: AccountSelectListView

    val view: JPanel
        get() = _view
    override val accountFilter: AccountFilter
        get() = model.accountFilter

    override val selectedCount: Int
        get() = selectedAccountCount

    val allowedTypeList: Set<AccountType>
        get() {
            val f = model.accountFilter
            return f.allowedTypes
        }

    val selectionMode: AccountSelectListMode
        get() = model.mode

    /**
     * The filter is brought up to date from every row first, and the ids are copied into a new
     * list.
     */
    override val selectedAccountIds: List<String>
        get() {
            model.updateAccountFilterAll()
            return ArrayList(model.accountFilter.allIncludedCollapsed)
        }

    val isAllSelected: Boolean
        get() = model.accountFilter.isAllAccounts

    /**
     * The view is built with a reference to this selector before it is registered to receive the
     * model's change events.
     */
    init {
        _view = AccountSelectListView(this)
        model.addPropertyChangeListener(_view)
    }

    override fun setAccountFilter(accountFilter: AccountFilter) {
        model.accountFilter = accountFilter
        loadData()
    }

    override fun setSpecialDisplayFilter(filter: AccountFilter?) {
        model.specialDisplayFilter = filter
    }

    fun loadData() {
        // The filter is read before reset, so the rows are rebuilt from the filter held at entry.
        val filter = model.accountFilter
        model.reset()
        // Rows are added without per-row events, and a single fireDataChanged at the end refreshes
        // the view.
        val notify = false
        when (model.mode) {
            MODE_TYPE -> {
                // Types are listed in their natural sort order.
                val types = filter.allowedTypes.sorted()
                val accountCodes = filter.allIncludedCollapsed
                for (type in types) {
                    val accountString = BudgetBarUtil.getAccountTypeName(mdGUI, type)
                    val textString = StringBuilder(mdGUI.strings().all).append(" ").append(accountString)

                    val e = model.add(null, textString.toString(), textString.toString(), accountString, type,
                            notify)
                    e.isSelected = filter.filterType(type)
                    // The row ends up selected when the collapsed id list holds the type's code
                    // negated and written as a string; for example, code 5 is looked up as "-5".
                    e.isSelected = accountCodes.contains((type.code() * -1).toString())
                }
            }
            else -> {
                val allAccts = filter.fullList.getFullAccountList()
                for (a in allAccts) {
                    val entry = model.add(a, a.accountName, a.fullAccountName,
                            BudgetBarUtil.getAccountTypeName(mdGUI, a.accountType), a.accountType, notify)
                    // Each account row starts checked when the filter accepts that account.
                    entry.isSelected = filter.filter(a)
                }
            }
        }
        model.fireDataChanged()
    }

    fun selectAll() {
        val count = model.size
        // An empty model returns early, because the range 0 to -1 is not a valid row range.
        if (count == 0) {
            return
        }
        selectRowRange(0, count - 1, true)
    }

    fun selectNone() {
        val count = model.size
        if (count == 0) {
            return
        }
        selectRowRange(0, count - 1, false)
    }

    /**
     * The indices may come in either order; for example, (7, 3) updates rows 3 to 7, fires one
     * range event and then a select-all event.
     */
    fun selectRowRange(index0: Int, index1: Int, select: Boolean) {
        val start = Math.min(index0, index1)
        val end = Math.max(index0, index1)
        for (i in start..end) {
            internalSelectRow(i, select)
        }
        model.fireDataChanged(start, end)
        fireSelectionChanged(null, true)
    }

    /**
     * Does nothing for a missing entry. With autoSelectChildAccounts on, every descendant that has
     * a row is set the same way, and the event range widens to cover them; for example, row 4 with
     * children at rows 5 and 9 fires 4 to 9. No selection-changed event is sent.
     */
    fun selectRow(modelIndex: Int, select: Boolean, notify: Boolean) {
        val en = model.getEntry(modelIndex) ?: return

        internalSelectRow(modelIndex, select)
        var selectedRowMin = modelIndex
        var selectedRowMax = modelIndex
        val a = en.getAccount()
        if (model.autoSelectChildAccounts && a != null) {
            // Descendants are gathered only while a book is open.
            val book = mdGUI.currentBook
            if (book != null) {
                val modelIndices = ArrayList<Int>()
                recurseFindChildAccountIndices(a, modelIndices)

                for (entryIndex in modelIndices) {
                    internalSelectRow(entryIndex, select)
                    if (entryIndex < selectedRowMin)
                        selectedRowMin = entryIndex
                    if (entryIndex > selectedRowMax)
                        selectedRowMax = entryIndex
                }
            }
        }

        if (notify)
            model.fireDataChanged(selectedRowMin, selectedRowMax)
    }

    /**
     * Only rows whose type equals accountType are changed; a null type matches only rows with a
     * null type.
     */
    fun selectByType(accountType: AccountType?, select: Boolean) {
        for (i in 0 until model.size) {
            val en = model.getEntry(i)
            if (en.accountType != accountType) {
                continue
            }
            internalSelectRow(i, select)
        }
        model.fireDataChanged()
        fireSelectionChanged(null, true)
    }

    /**
     * Counts the rows' selected flags, not the filter's contents.
     */
    val selectedAccountCount: Int
        get() {
            var ret = 0
            for (i in 0 until model.size) {
                val en = model.getEntry(i)
                if (en.isSelected) {
                    ret++
                }
            }
            return ret
        }

    fun getTooltip(modelIndex: Int): String? {
        return model.getEntry(modelIndex).toolTip
    }

    /**
     * A null account stands for a bulk change and is sent as a select-all event.
     */
    fun fireSelectionChanged(account: Account?, selected: Boolean) {
        if (account == null) {
            model.fireSelectAll()
        } else {
            model.fireSelectionChanged(account, selected)
        }
    }

    fun getAllowedTypeCount(): Int {
        return allowedTypeList.size
    }

    fun showTypeMenu(parent: JComponent, select: Boolean) {
        val menu = JPopupMenu()
        val types = allowedTypeList

        // The TreeMap orders menu items by display name. Types that share a display name collapse
        // into one item, keeping the last type added.
        val typeMap = TreeMap<String, AccountType>()
        for (accountType in types) {
            typeMap[BudgetBarUtil.getAccountTypeName(mdGUI, accountType)] = accountType
        }
        for ((key, type) in typeMap) {
            val mi = JMenuItem(key)
            mi.addActionListener(object : ActionListener {
                override fun actionPerformed(e: ActionEvent) {
                    selectByType(type, select)
                }
            })
            menu.add(mi)
        }
        // The menu opens just below the parent component.
        menu.show(parent, 0, parent.height)
    }

    fun isRowSpecial(modelIndex: Int): Boolean {
        // Returns false when no special filter is set or the row does not exist.
        val specialFilter = model.specialDisplayFilter ?: return false
        val en = model.getEntry(modelIndex)
        if (en == null) {
            return false
        } else if (en.matchesFilter(specialFilter)) {
            return true
        }
        return false
    }

    fun setMode(mode: AccountSelectListMode) {
        model.mode = mode
        loadData()
    }

    fun setSelectionMode(mode: AccountSelectListMode) {
        model.mode = mode
        loadData()
    }

    /**
     * Walks the tree depth-first, listing each child before its own children. Accounts with no row
     * are skipped, but their descendants are still searched.
     */
    private fun recurseFindChildAccountIndices(parent: Account?, modelIndices: MutableList<Int>) {
        if (parent == null) {
            return
        }
        val numSubAccts = parent.subAccountCount
        for (j in 0 until numSubAccts) {
            val subAcct = parent.getSubAccount(j)
            val entryIndex = model.getIndexOfAccount(subAcct)
            if (entryIndex >= 0)
                modelIndices.add(entryIndex)
            recurseFindChildAccountIndices(subAcct, modelIndices)
        }
    }

    private fun internalSelectRow(entryIndex: Int, select: Boolean) {
        val en = model.getEntry(entryIndex)
        en.isSelected = select

        // In MODE_ALL_ACCOUNTS only the row flag changes and the filter is left as it is.
        // MODE_ACCOUNT requires the row to carry an account.
        when (selectionMode) {
            MODE_TYPE -> model.updateAccountFilter(en.accountType, select)
            MODE_ACCOUNT -> {
                val a = en.getAccount()
                model.updateAccountFilter(a!!, select)
            }
            MODE_ALL_ACCOUNTS -> {
            }
        }
    }

    override fun cleanUp() {
        // The view is detached before the model is cleaned up, so it receives no further events.
        model.removePropertyChangeListener(_view)
        model.cleanUp()
    }

    fun layoutComponentUI() {
        _view.layoutViewUI()
    }

    fun setSpecialDisplayToolTip(toolTip: String?) {
        _view.setSpecialDisplayToolTip(toolTip)
    }

    fun setAutoSelectChildAccounts(autoSelect: Boolean) {
        // This affects only later calls to selectRow.
        model.autoSelectChildAccounts = autoSelect
    }
}

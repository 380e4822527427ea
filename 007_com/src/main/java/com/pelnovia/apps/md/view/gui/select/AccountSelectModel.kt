package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.controller.AccountFilter
import java.beans.PropertyChangeListener
import javax.swing.DefaultListModel
import javax.swing.event.SwingPropertyChangeSupport

/**
 * Keeps its own backing list and overrides getSize and getElementAt, so only entries added through
 * the six-argument add are shown; DefaultListModel's own storage is never read.
 */
class AccountSelectModel : DefaultListModel<AccountSelectListEntry>() {

    private val reporter: SwingPropertyChangeSupport

    /**
     * Gets the AccountFilter associated with this model.
     */
    /**
     * Sets the AccountFilter that is used to decide which items to show
     */
    var accountFilter: AccountFilter = AccountFilter("all_accounts")
        set(filter) {
            // The fixed false/true pair always differs, so every assignment notifies listeners,
            // even when the same filter is set again.
            field = filter
            reporter.firePropertyChange(
                "filterChange", false, true
            )
        }

    /**
     * Gets the special display filter used by this model
     */
    /**
     * Sets the special display filter used by this model
     *
     * @param filter
     */
    var specialDisplayFilter: AccountFilter? = null
        set(filter) {
            field = filter
            reporter.firePropertyChange(
                "filterChange", false, true
            )
        }

    /**
     * Allows the parent settings to be AutoSelectChildAccounts by default
     */
    private var _autoSelectChildAccounts = false

    /**
     * Gets the parent selection settings to be AutoSelectChildAccounts by default
     */
    fun getAutoSelectChildAccounts(): Boolean {
        return _autoSelectChildAccounts
    }

    /**
     * Sets the parent selection settings to be AutoSelectChildAccounts by default
     *
     * @param autoSelectChildAccounts
     */
    fun setAutoSelectChildAccounts(autoSelectChildAccounts: Boolean) {
        _autoSelectChildAccounts = autoSelectChildAccounts
    }

    /**
     * Used to store the AccountSelectionMode setting for the list
     */
    private var _mode: AccountSelectListMode = AccountSelectListMode.MODE_ACCOUNT

    /**
     * Fetches the stored mode value for the list
     */
    /**
     * Sets the mode value for the list
     */
    var mode: AccountSelectListMode
        get() = _mode
        set(newValue) {
            // Setting the current mode again fires no event.
            if (_mode == newValue) {
                return
            }
            val oldMode = _mode
            _mode = newValue
            reporter.firePropertyChange(
                "selModeChange", oldMode, newValue
            )
        }

    /**
     * Gets the backing data for this model
     */
    private val data: MutableList<AccountSelectListEntry> = ArrayList()

    /**
     * suppress selection change notification
     *
     * (If True, the model will not fire Selection Change events.
     * Allows for the construction of a batch of Selection changes
     * without the overhead of updating the display after each change is processed)
     */
    private var suppressSelectionNotifications = false

    /**
     * Initializes a new instance of the AccountSelectModel class.
     */
    init {
        // The accountFilter initializer has already run at this point, so the default filter
        // starts with every BANK account included. reporter must be assigned before any filter or
        // mode setter runs, because those setters use it.
        accountFilter.includeAllOfType(Account.AccountType.BANK)
        reporter = SwingPropertyChangeSupport(this)
    }

    /**
     * Gets the AccountSelectListEntry in this model at index
     */
    fun getEntry(index: Int): AccountSelectListEntry {
        return data.get(index)
    }

    /**
     * reset our data store...
     */
    fun reset() {
        // Fires no list event, so listeners learn of the cleared list only through
        // fireDataChanged.
        data.clear()
    }

    /**
     * Adds a new data entry to this model
     */
    fun add(
        account: Account?,
        name: String,
        fullName: String,
        type: String?,
        accountType: Account.AccountType?,
        notify: Boolean
    ): AccountSelectListEntry {
        // Taken before the add, so this is the index the new entry ends up at.
        val nextIndex = data.size
        val newItem = AccountSelectListEntry(account, name, fullName, type, accountType)
        data.add(newItem)
        // Passing false lets callers add a batch and then notify once with fireDataChanged.
        if (notify) {
            super.fireIntervalAdded(this, nextIndex, nextIndex)
        }
        return newItem
    }

    fun fireDataChanged() {
        // With no entries this passes the range 0..-1.
        fireDataChanged(0, this.size - 1)
    }

    /**
     * Notifies listeners that the entries between index0 and index1 have changed.
     */
    fun fireDataChanged(index0: Int, index1: Int) {
        super.fireContentsChanged(this, index0, index1)
    }

    /**
     * Linear scan that returns the first entry whose account equals the argument, or -1 when there
     * is none or the argument is null.
     */
    fun getIndexOfAccount(account: Account?): Int {
        if (account == null) {
            return -1
        }
        var i = 0
        val _data = data.size
        while (i < _data) {
            val item: AccountSelectListEntry? = data.get(i)
            if (account == item!!.getAccount()) {
                return i
            }
            i++
        }
        return -1
    }

    /**
     * Serves the size of our backing data store.
     */
    override fun getSize(): Int {
        return data.size
    }

    /**
     * Serves the element at index from our data store
     */
    override fun getElementAt(index: Int): AccountSelectListEntry {
        return data.get(index)
    }

    fun fireSelectionChanged(account: Account, selected: Boolean) {
        // The filter is updated before the event, so listeners read the new selection.
        updateAccountFilter(account, selected)
        reporter.firePropertyChange("selectionChange", false, true)
    }

    fun fireSelectAll() {
        updateAccountFilterAll()
        reporter.firePropertyChange("selectionChange", false, true)
    }

    fun fireSelectionChanged(accountType: Account.AccountType?, selected: Boolean) {
        updateAccountFilter(accountType, selected)
        reporter.firePropertyChange("selectionChange", false, true)
    }

    fun updateAccountFilter(account: Account, selected: Boolean) {
        val filter = this.accountFilter
        if (filter != null) {
            if (selected) {
                filter.include(account)
            } else {
                filter.exclude(account)
            }
        }
    }

    fun updateAccountFilter(accountType: Account.AccountType?, selected: Boolean) {
        val af = this.accountFilter ?: return  // no filter to update...
        if (selected) {
            af.includeAllOfType(accountType)
        } else {
            af.excludeAllOfType(accountType)
        }
    }

    fun updateAccountFilterAll() {
        val af = accountFilter ?: return
        // Only MODE_ALL_ACCOUNTS changes the filter, but fireSelectAll still fires selectionChange
        // in every mode.
        if (AccountSelectListMode.MODE_ALL_ACCOUNTS == mode) {
            // this marks every account of each allowed type as selected again
            val _cst = af.allowedTypes
            for (element in _cst) {
                af.includeAllOfType(element)
            }
        }
    }

    /**
     * escape hatch, prepare to kill these bindings!
     */
    fun cleanUp() {
        // Clears both filters' state; listeners registered on reporter stay attached.
        accountFilter.reset()
        accountFilter.setFullList(null)
        if (specialDisplayFilter != null) {
            specialDisplayFilter!!.reset()
            specialDisplayFilter!!.setFullList(null)
        }
    }

    fun addPropertyChangeListener(it: PropertyChangeListener) {
        reporter.addPropertyChangeListener(it)
    }

    fun removePropertyChangeListener(it: PropertyChangeListener) {
        reporter.removePropertyChangeListener(it)
    }
}

package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.util.BasePropertyChangeReporter;

/**
 * Holds the table model, the caller's filter (not copied), the special display filter, the mode
 * and the child auto-select flag. It fires "filterChange", "selectionChange" and "selModeChange".
 */
public class AccountSelectListModel extends BasePropertyChangeReporter
{
    private AccountSelectListTableModel _tableModel;
    private AccountFilter _accountFilter;
    private AccountFilter _specialDisplayFilter;
    private AccountSelectListMode _currentMode = AccountSelectListMode.MODE_ACCOUNT;
    private boolean _autoSelectChildAccounts = false;

    void setTableModel(final AccountSelectListTableModel tableModel)
    {
        _tableModel = tableModel;
    }

    AccountSelectListTableModel getTableModel()
    {
        return _tableModel;
    }

    void setAccountFilter(final AccountFilter accountFilter)
    {
        // Stored as passed, so cleanUp() later resets the caller's own filter.
        _accountFilter = accountFilter;

        // Whenever the account filter has changed, we need to reload the table
        _eventNotify.firePropertyChange("filterChange", false, true);
    }

    AccountFilter getAccountFilter()
    {
        return _accountFilter;
    }

    void setSpecialDisplayFilter(final AccountFilter specialDisplayFilter)
    {
        _specialDisplayFilter = specialDisplayFilter;

        // Whenever the special filter has changed, we need to reload the table
        _eventNotify.firePropertyChange("filterChange", false, true);
    }

    AccountFilter getSpecialDisplayFilter()
    {
        return _specialDisplayFilter;
    }

    /**
     * Resets the account and special display filters and releases their account lists.
     */
    void cleanUp()
    {
        // Either filter may be null if it was never set.
        if (_accountFilter != null)
        {
            _accountFilter.reset();
            _accountFilter.setFullList(null);
        }
        if (_specialDisplayFilter != null)
        {
            _specialDisplayFilter.reset();
            _specialDisplayFilter.setFullList(null);
        }
    }

    String getTooltip(final int modelIndex)
    {
        final AccountSelectListTableEntry entry = _tableModel.getEntry(modelIndex);
        // A null entry yields a null tooltip.
        if (entry == null)
        {
            return null;
        }
        return entry.getToolTip();
    }

    void fireSelectionChanged(final int accountId, final boolean selected)
    {
        // If we have an Account ID (or a type ID in type mode), update the single entry. Otherwise we run a loop to do multi-entry
        // updates. That's more expensive and would only be flagged on special case of bulk operations
        if (accountId < 0 && !AccountSelectListMode.MODE_TYPE.equals(_currentMode))
        {
            updateAccountFilterAll();
        }
        else
        {
            updateAccountFilter(accountId, selected);
        }
        // Fired only after the filter has been updated, so listeners read the new state.
        _eventNotify.firePropertyChange("selectionChange", false, true);
    }

    void updateAccountFilter(final int accountId, final boolean selected)
    {
        if (_accountFilter != null)
        {
            if (selected)
            {
                // In type mode IDs are negated types. For example, -3 includes every account of
                // type 3.
                if (AccountSelectListMode.MODE_TYPE.equals(_currentMode))
                {
                    // Users can control by type - in this case, we are putting in the entire type as the list (reversing the -type mode)
                    _accountFilter.includeAllOfType(-accountId);
                }
                else
                {
                    // Users have individually selected this account
                    _accountFilter.includeId(accountId);
                }
            }
            else
            {
                // We just deselected an account. If we are in types mode, we want to exclude this entire branch
                if (AccountSelectListMode.MODE_TYPE.equals(_currentMode))
                {
                    // Users can control by type - in this case, we are excluding the entire type as the list (reversing the -type mode)
                    _accountFilter.excludeAllOfType(-accountId);
                }
                else
                {
                    // Users have individually deselected this account
                    _accountFilter.excludeId(accountId);
                }
            }
        }
    }

    void updateAccountFilterAll()
    {
        // Nothing to update without both a table model and a filter
        if (_tableModel == null || _accountFilter == null)
        {
            return;
        }

        // If we are in 'All Accounts' mode, we have a special case
        if (AccountSelectListMode.MODE_ALL_ACCOUNTS.equals(_currentMode))
        {
            // To invoke the 'All Accounts' mode, we simply go through all available account types
            // and re-include. This ensure cleanup is done but not wholesale erasure of the filter
            // contents
            for (final Integer accountType : _accountFilter.getAllowedTypes())
            {
                // Re-including each allowed type keeps the filter's other settings, unlike a full
                // reset.
                _accountFilter.includeAllOfType(accountType);
            }
        }
    }


    void setMode(final AccountSelectListMode mode)
    {
        final AccountSelectListMode oldMode = _currentMode;

        // Update the mode and fire event (which should trigger a UI update)
        _currentMode = mode;
        // Old and new modes are passed so listeners can see what the mode changed from.
        _eventNotify.firePropertyChange("selModeChange", oldMode, mode);
    }

    AccountSelectListMode getMode()
    {
        return _currentMode;
    }

    void setAutoSelectChildAccounts(final boolean autoSelectChildAccounts)
    {
        // Read on each selectRow call, so a change takes effect on the next selection.
        _autoSelectChildAccounts = autoSelectChildAccounts;
    }

    boolean getAutoSelectChildAccounts()
    {
        return _autoSelectChildAccounts;
    }
}

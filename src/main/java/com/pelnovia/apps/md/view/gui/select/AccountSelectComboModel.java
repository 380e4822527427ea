package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copy of the filter being edited and the collapsed ID list derived from it. It fires
 * "acctSelectComboList" when that list changes.
 */
class AccountSelectComboModel extends BasePropertyChangeReporter
{
    private AccountFilter _editingFilter;
    private final List<Integer> _selectedAccountIds = new ArrayList<Integer>();
    private String _infoText;
    private AccountFilter _specialFilter;

    /**
     * Constructor for object.
     */
    public AccountSelectComboModel()
    {
    }

    /**
     * Set the account filter to be edited. This will reset the current filter and use a copy of the passed in filter instead
     *
     * @param filter filter to edit (and set the values selected)
     */
    void setAccountFilter(final AccountFilter filter)
    {
        // Load the editing filter and apply
        _editingFilter = new AccountFilter(filter);
        // Because the filter is copied, dialog edits never touch the caller's filter. apply() runs
        // before the event so listeners see IDs that match the new filter.
        apply();
        accountListUpdated();
    }

    /**
     * Get the account filter being edited.
     *
     * @return the account filter
     */
    AccountFilter getAccountFilter()
    {
        // Returns the working copy. The controller changes it in place and then calls apply().
        return _editingFilter;
    }

    /**
     * Copies any of the edit values into the display values.
     * Should be called after each dialog invocation in order to ensure changes are saved and/or revoked.
     */
    void apply()
    {
        // Clearing first keeps repeated apply() calls from duplicating IDs.
        _selectedAccountIds.clear();

        // All entries of a type are encoded as negative account types
        _selectedAccountIds.addAll(_editingFilter.getAllIncludedCollapsed());
    }

    /**
     * Set the information text for the dialog (if any).<br>
     * Passed into dialog when it launches.<br>
     * See {@link AddRemoveAccountDialog#setInfoText(String)} for more details on the value
     * format.
     *
     * @param infoText text to display
     */
    void setInfoText(final String infoText)
    {
        _infoText = infoText;
    }

    String getInfoText()
    {
        return _infoText;
    }

    /**
     * Sets the special display filter value (if any).<br>
     * see {@link AddRemoveAccountDialog#setSpecialDisplayFilter}
     * for more details.
     *
     * @param filter special display filter (if any)
     */
    void setSpecialDisplayFilter(final AccountFilter filter)
    {
        _specialFilter = filter;
    }

    /**
     * Returns the list of accounts based on the current special display filter.
     *
     * @param data the root account for building the list
     *
     * @return the list of accounts, never null
     */
    List<Account> getSpecialDisplayAccounts(final RootAccount data)
    {
        final List<Account> result = new ArrayList<Account>();
        // With no special filter the result is an empty list.
        if (_specialFilter != null)
        {
            // Iterate over matching account IDs and add the matching accounts to the list
            for (final Integer accountId : _specialFilter.getAllIncluded())
            {
                final Account account = data.getAccountById(accountId);
                if (account != null)
                {
                    result.add(account);
                }
                else
                {
                    // IDs missing from the root account are logged and skipped.
                    System.err.println("Could not locate account building display filter. ID: " + accountId);
                }
            }
        }

        return result;
    }

    List<Integer> getSelectedAccountIds()
    {
        // This is the live list, which every apply() clears and refills.
        return _selectedAccountIds;
    }

    /**
     * Account list has been updated event
     */
    void accountListUpdated()
    {
        // Inform listeners that the category list has updated
        _eventNotify.firePropertyChange("acctSelectComboList", null, null);
    }

    /**
     * Resets the editing and special filters and releases their account lists.
     */
    void cleanUp()
    {
        // Both filters may still be null if no filter was ever set.
        if (_editingFilter != null)
        {
            _editingFilter.reset();
            _editingFilter.setFullList(null);
        }
        if (_specialFilter != null)
        {
            _specialFilter.reset();
            _specialFilter.setFullList(null);
        }
    }
}

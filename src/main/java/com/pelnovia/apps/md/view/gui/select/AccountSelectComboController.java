package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.util.List;

/**
 * Opens the account dialog for the combo and writes an accepted selection back into the model's
 * working filter.
 */
class AccountSelectComboController
{
    private final AccountSelectComboModel _model;
    private final PelnoviaGUI _mdGui;

    private Runnable _preSelectTask = null;

    /**
     * Constructor for object.
     *
     * @param model  the data model
     * @param mdGui  object for UI access
     */
    AccountSelectComboController(final AccountSelectComboModel model, final PelnoviaGUI mdGui)
    {
        _model = model;
        _mdGui = mdGui;
    }

    public String getCategoryListDisplay()
    {
        return _model.getAccountFilter().getDisplayString(_mdGui.getCurrentAccount(), _mdGui);
    }

    /**
     * Sets an action to be invoked when launching the Select Accounts dialog.
     */
    public void setPreSelectTask(final Runnable task)
    {
        _preSelectTask = task;
    }

    /**
     * Select account categories.
     *
     * @param view the component the dialog is positioned relative to
     */
    public void selectCategories(final Component view)
    {
        // The task runs before the filter is read, so it can still change the filter or the info
        // text that the dialog will use.
        if (_preSelectTask != null)
        {
            _preSelectTask.run();
        }
        final AccountFilter filter = _model.getAccountFilter();
        final AddRemoveAccountDialog dialog = new AddRemoveAccountDialog(AwtUtil.getFrame(view), _mdGui, filter, _mdGui.getCurrentAccount());
        dialog.setInfoText(_model.getInfoText());
        dialog.setSpecialDisplayFilter(_model.getSpecialDisplayAccounts(_mdGui.getCurrentAccount()), null, 1);
        dialog.setHeadersAreSpecial(false);
        dialog.loadData();
        dialog.pack();
        dialog.setLocationRelativeTo(view);
        dialog.setVisible(true);
        // Any result other than 0 leaves the filter and the ID list unchanged.
        if (dialog.getResult() == 0) // OK
        {
            // Selection was made, so clear out old list and new selections
            final List<Account> newNodeList = dialog.getSelectedNodes();
            // The filter is reset first, so the dialog's selection replaces the old one instead of
            // merging with it.
            filter.reset();
            for (final Account account : newNodeList)
            {
                filter.include(account);
            }

            // Apply edits and inform listeners
            _model.apply();
            // apply() must run first so that listeners read the new ID list.
            _model.accountListUpdated();
        }
        // The dialog is cleaned up whether it was accepted or cancelled.
        dialog.cleanUp();
    }

    /**
     * accountType is a positive type number, already negated back from its encoded ID.
     */
    int getAccountTypeCount(final int accountType)
    {
        final List<Integer> list = AccountUtil.getAccountIdsOfType(_mdGui.getCurrentAccount(), accountType);
        return list.size();
    }
}

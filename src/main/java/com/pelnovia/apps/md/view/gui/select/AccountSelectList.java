package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.JPanel;

/**
 * This class encapsulates a component that provides a table with account selection.
 * The table has an edit mode and a select all/select none mode.<br>
 * In select all/select none mode, the user is offered the option to simply select all or select none.<br>
 * In the edit mode, the user selects account levels or types.<br>
 * In the account level, the user is then presented with the option to select accounts from the list.<br>
 * In the types mode, the user is simply presented with types and can select a type entry representing all accounts of the specified type.<br>
 */
public class AccountSelectList implements IAccountSelector
{
    private final AccountSelectListModel _model;
    private final AccountSelectListController _controller;
    private final AccountSelectListView _view;

    /**
     * Constructor for object.
     *
     * @param mdGui          object for UI access
     */
    public AccountSelectList(final PelnoviaGUI mdGui)
    {
        // Create Model objects
        _model = new AccountSelectListModel();

        // Create Controller objects
        _controller = new AccountSelectListController(_model, mdGui);

        // Create View objects
        _view = new AccountSelectListView(_controller);

        // Hook up the Model-View bindings
        _model.addPropertyChangeListener(_view);
    }

    /**
     * Sets the filter that is being edited.
     *
     * @param filter the filter to edit
     */
    @Override
    public void setAccountFilter(final AccountFilter filter)
    {
        // The filter is stored without a copy, so selections edit the caller's filter directly.
        _model.setAccountFilter(filter);

        // Update data after filter is set
        _controller.loadData();
    }

    @Override
    public AccountFilter getAccountFilter()
    {
        return _model.getAccountFilter();
    }

    /**
     * Special display filer.<br>
     * see {@link AddRemoveAccountDialog#setSpecialDisplayFilter} for more details on proper values.
     *
     * @param filter special display filter (if any). May be null.
     */
    @Override
    public void setSpecialDisplayFilter(final AccountFilter filter)
    {
        _model.setSpecialDisplayFilter(filter);
    }

    @Override
    public List<Integer> getSelectedAccountIds()
    {
        // This goes through the controller so that all-accounts mode is written into the filter
        // before the IDs are read.
        return _controller.getSelectedAccountIds();
    }

    @Override
    public int getSelectedCount()
    {
        // Counts selected rows. In type mode each row is a whole type, not an account.
        return _controller.getSelectedAccountCount();
    }

    /**
     * Removes the view listener and resets the filters held by the model.
     */
    @Override
    public void cleanUp()
    {
        // Model cleanup resets the filter passed to setAccountFilter, because the model does not
        // copy it.
        _model.removePropertyChangeListener(_view);
        _model.cleanUp();
    }

    public void setMode(final AccountSelectListMode mode)
    {
        // Select mode is fired as Model-View update
        _controller.setSelectionMode(mode);
    }

    /**
     * Initialize the view layout UI.
     */
    public void layoutComponentUI()
    {
        // Layout is not done in the constructor, so callers must invoke this before showing the
        // view.
        _view.layoutViewUI();
    }

    /**
     * Return the view component to the caller.
     *
     * @return the view panel
     */
    public JPanel getView()
    {
        return _view;
    }

    /**
     * Sets the tooltip to be used for rows that match the special row filter
     *
     * @param toolTip tooltip to use for any row that matches the special filter
     */
    public void setSpecialDisplayToolTip(final String toolTip)
    {
        _view.setSpecialDisplayToolTip(toolTip);
    }

    public void setAutoSelectChildAccounts(final boolean autoSelect)
    {
        // Applies only to later single-row selections, not to rows already selected.
        _model.setAutoSelectChildAccounts(autoSelect);
    }
}

/*
 * Bundles a model, controller and view into one account selector: a panel that shows the chosen
 * accounts as text, with a button that opens a selection dialog. The constructor builds the model
 * first, then the controller over it, then the view. The view is registered as the model's
 * listener before it lays itself out. Public setters forward to the model, which notifies
 * listeners so the view refreshes its label.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPanel;

/**
 * This class encapsulates a component that shows the selected accounts and offers a button
 * to change the selection in a dialog.
 */
public class AccountSelectCombo implements IAccountSelector
{
    private final AccountSelectComboModel _model;
    private final AccountSelectComboController _controller;
    private final AccountSelectComboView _view;

    /**
     * Constructor for object.
     *
     * @param mdGui          object for UI access
     */
    public AccountSelectCombo(final PelnoviaGUI mdGui)
    {
        // Create Model objects
        _model = new AccountSelectComboModel();

        // Create Controller objects
        _controller = new AccountSelectComboController(_model, mdGui);

        // Create View objects and hook them into the model
        _view = new AccountSelectComboView(_controller, mdGui);
        // The view updates its label only on the model's list event, so the label stays empty
        // until a filter is set.
        _model.addPropertyChangeListener(_view);

        // Layout the UI
        _view.layoutUI();
    }

    @Override
    public void setAccountFilter(final AccountFilter filter)
    {
        // The model stores a new AccountFilter built from this one, so getAccountFilter returns
        // that object, not the argument.
        _model.setAccountFilter(filter);
    }

    public AccountFilter getAccountFilter()
    {
        return _model.getAccountFilter();
    }

    @Override
    public void setSpecialDisplayFilter(final AccountFilter filter)
    {
        _model.setSpecialDisplayFilter(filter);
    }

    @Override
    public List<Integer> getSelectedAccountIds()
    {
        // This is the model's own list, cleared and refilled by each apply, so callers see later
        // changes.
        return _model.getSelectedAccountIds();
    }

    @Override
    public int getSelectedCount()
    {
        int count = 0;
        for (final Integer value : _model.getSelectedAccountIds())
        {
            // A negative ID stands for every account of type -value, so it counts as that type's
            // size; IDs [12, -3, 40] with four type-3 accounts give 1 + 4 + 1 = 6.
            if (value < 0)
            {
                count = count + _controller.getAccountTypeCount(-value);
            }
            else
            {
                count = count + 1;
            }
        }
        return count;
    }

    @Override
    public void cleanUp()
    {
        // The view is detached first, then the model resets both filters and clears their full
        // account lists.
        _model.removePropertyChangeListener(_view);
        _model.cleanUp();
    }

    public void setPreSelectTask(final Runnable task)
    {
        _controller.setPreSelectTask(task);
    }

    @Override
    public JPanel getView()
    {
        return _view;
    }

    public void setInfoText(final String infoText)
    {
        _model.setInfoText(infoText);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
        _model.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
        _model.removePropertyChangeListener(listener);
    }
}

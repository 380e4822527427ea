package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;

import java.util.List;

import javax.swing.JPanel;

/**
 * A component that lets the user pick accounts (or whole account types) into an account filter.
 * Selected IDs are account numbers; a negative ID stands for every account of type -ID.
 */
public interface IAccountSelector
{
    /**
     * Sets the filter that the selector edits.
     *
     * @param filter the filter to edit
     */
    void setAccountFilter(AccountFilter filter);

    /**
     * @return the filter that the selector edits
     */
    AccountFilter getAccountFilter();

    /**
     * Sets the special display filter (may be null).
     *
     * @param filter accounts that are shown in a special way
     */
    void setSpecialDisplayFilter(AccountFilter filter);

    /**
     * @return the selected account IDs (negative for a whole account type)
     */
    List<Integer> getSelectedAccountIds();

    /**
     * @return the number of selected entries
     */
    int getSelectedCount();

    /**
     * Detaches listeners and resets the filters.
     */
    void cleanUp();

    /**
     * @return the view component of the selector
     */
    JPanel getView();
}

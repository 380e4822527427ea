package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Turns table row actions into filter updates. In type mode a row's account ID is the negated
 * account type, for example -3 for type 3.
 */
class AccountSelectListController
{
    private final AccountSelectListModel _model;
    private final PelnoviaGUI _mdGui;

    /**
     * Constructor for object.
     *
     * @param model  the data model
     * @param mdGui  object for UI access
     */
    AccountSelectListController(final AccountSelectListModel model, final PelnoviaGUI mdGui)
    {
        _model = model;
        _mdGui = mdGui;
    }

    MDResourceProvider getResourceProvider()
    {
        return _mdGui;
    }

    /**
     * Retrieves the MDGUI object used in the component construction
     *
     * @return MDGUI object link in at construction
     */
    PelnoviaGUI getMDGUI()
    {
        return _mdGui;
    }

    /**
     * Selects all rows
     */
    void selectAll()
    {
        final AccountSelectListTableModel tableModel = _model.getTableModel();
        final int count = tableModel.getRowCount();
        // Returning on an empty table avoids a range of (0, -1), which would read row -1.
        if (count == 0)
        {
            return;
        }

        selectRowRange(0, count - 1, true);
    }

    /**
     * Deselects all rows
     */
    void selectNone()
    {
        final AccountSelectListTableModel tableModel = _model.getTableModel();
        final int count = tableModel.getRowCount();
        if (count == 0)
        {
            return;
        }

        selectRowRange(0, count - 1, false);
    }

    /**
     * Selects a range of rows. Order of rows is ignored.
     *
     * @param index0   one end of model index range
     * @param index1   opposite end of model index range
     * @param selected true to select, false to deselect
     */
    void selectRowRange(final int index0, final int index1, final boolean selected)
    {
        // Determine the low and high end of the range of tables to process
        final int first = Math.min(index0, index1);
        // The ends may come in either order, so (7, 3) processes rows 3 to 7.
        final int last = Math.max(index0, index1);

        // Note that we are breaking encapsulation a bit there, but it should be safe.
        final AccountSelectListTableModel tableModel = _model.getTableModel();

        // Step through the range of items and select or deselect each one
        for (int modelIndex = first; modelIndex <= last; ++modelIndex)
        {
            internalSelectRow(tableModel, modelIndex, selected);
        }
        // One event covers the whole range instead of one event per row.
        tableModel.fireTableRowsUpdated(first, last);

        // Fire selection changed event (as range that doesn't have to match specific tags in filter)
        fireSelectionChanged(-1, true);
    }

    /**
     * Select the specified row for the specified state.<br>
     *
     * @param modelIndex The index of the row in the table model to select.
     * @param select     true to select, false to deselect
     * @param notify     true to fire an immediate update event for the row (use true
     *                   for single row operations, use false for large selection operations)
     */
    void selectRow(final int modelIndex, final boolean select, final boolean notify)
    {
        // Note that we are breaking encapsulation a bit there, but it should be safe.
        final AccountSelectListTableModel tableModel = _model.getTableModel();

        // Do the primary selection work of the correct entry
        final AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        internalSelectRow(tableModel, modelIndex, select);

        int minIndex = modelIndex;
        int maxIndex = modelIndex;

        // In addition, select child accounts as necessary
        final int accountId = entry.getAccountId();
        // Only real accounts (positive IDs) have children. Type rows are negative and skip this
        // step.
        if (_model.getAutoSelectChildAccounts() && accountId > 0)
        {
            // Find the parent account - when we get it, we will then want to recurse and find all
            // child accounts and include those in the selection.
            final RootAccount rootAccount = _mdGui.getCurrentAccount();
            if (rootAccount != null)
            {
                final Account parent = rootAccount.getAccountById(accountId);
                if (parent == null)
                {
                    System.err.println("Error selecting account - Unable to find account ID: " + accountId);
                }
                else
                {
                    // Locate all the child accounts and update the selection state. A simpler
                    // version of this code would just invoke selectRow(...) for each account, but
                    // this allows for a single update instead of many events.
                    final List<Integer> modelIndices = new ArrayList<Integer>();
                    // Collects every descendant that has a row in the table, at any depth.
                    recurseFindChildAccountIndices(parent, modelIndices);

                    // Iterate over the list of indices and update the selection accordingly
                    for (final Integer childIndex : modelIndices)
                    {
                        internalSelectRow(tableModel, childIndex, select);

                        // Update min/max change area size
                        minIndex = Math.min(minIndex, childIndex);
                        maxIndex = Math.max(maxIndex, childIndex);
                    }
                }
            }
        }

        // If we need to fire an update event, process that event here. Note that this would
        // be used for single-row entries, and range or batch change will be done in their
        // call methods for just one update
        if (notify)
        {
            // The event spans from the lowest to the highest changed index, so unchanged rows in
            // between are repainted too. When notify is false the caller must fire the event.
            tableModel.fireTableRowsUpdated(minIndex, maxIndex);
        }
    }

    void selectByType(final int accountType, final boolean select)
    {
        final AccountSelectListTableModel tableModel = _model.getTableModel();

        // Step through the full list of rows and select or deselect account type entries as we go
        for (int modelIndex = 0; modelIndex < tableModel.getRowCount(); ++modelIndex)
        {
            final AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
            if (entry.getAccountType() == accountType)
            {
                internalSelectRow(tableModel, modelIndex, select);
            }
        }
        // Matching rows can be scattered anywhere in the table, so the whole table is reported as
        // changed.
        tableModel.fireTableDataChanged();

        // Fire selection changed event (as range that doesn't have to match specific tags in filter)
        fireSelectionChanged(-1, true);
    }

    List<Integer> getSelectedAccountIds()
    {
        // Before returning the selected IDs, we need to save the model state into the filter.
        _model.updateAccountFilterAll();
        // The model state is written into the filter first. The copy keeps callers from altering
        // the filter's collection.
        return new ArrayList<Integer>(_model.getAccountFilter().getAllIncludedCollapsed());
    }

    int getSelectedAccountCount()
    {
        int count = 0;

        final AccountSelectListTableModel tableModel = _model.getTableModel();

        // Step through the full list of rows and check if they are selected
        for (int index = 0; index < tableModel.getRowCount(); ++index)
        {
            final AccountSelectListTableEntry entry = tableModel.getEntry(index);
            // Counts rows, so in type mode this is the number of types selected.
            if (entry.isSelected())
            {
                ++count;
            }
        }

        return count;
    }

    void setTableModel(final AccountSelectListTableModel model)
    {
        // Pass data model through to the _model
        _model.setTableModel(model);
    }

    AccountSelectListTableModel getTableModel()
    {
        // Retrieve the owned table model
        return _model.getTableModel();
    }

    /**
     * This method is responsible for building the model table state.
     * Note that this table is then bound into the View elements in the model.
     * Refresh on UI update as columns change, data changes, and the data model changes as well.
     */
    void loadData()
    {
        final AccountSelectListTableModel tableModel = _model.getTableModel();
        final AccountFilter filter = _model.getAccountFilter();

        // If either the model or table are null, then we can't do anything. This can occur during construction, initially.
        if (tableModel == null || filter == null)
        {
            // Both may still be unset while the component is being built, and then nothing is
            // loaded.
            return;
        }

        // Ensure the table model is clear. We don't want any extant entries interfering with the pending updates
        tableModel.reset();

        // A placeholder only, because each row's state is set right after it is added.
        boolean selected = false;

        // In type mode we want to use an alternate account load
        if (AccountSelectListMode.MODE_TYPE.equals(_model.getMode()))
        {
            // Get the list of included types and the list of specifically included IDs, and we can
            // simply display those directly once we've ensured we have a display name available
            final Set<Integer> allowedTypes = filter.getAllowedTypes();
            final Collection<Integer> includedAccounts = filter.getAllIncludedCollapsed();

            // Step through each allowed type. That's all of the types that should have a row related
            // available to the user.
            for (final int type : allowedTypes)
            {
                final String accountTypeName = BudgetBarUtil.getAccountTypeName(_mdGui, type);

                final StringBuilder builder = new StringBuilder(_mdGui.getStr("accountfilter.all"));
                builder.append(" ");
                builder.append(accountTypeName);

                // Insert into the table now, and then select if it currently set in the IDs list
                final AccountSelectListTableEntry entry = tableModel.add(null,
                        builder.toString(),
                        builder.toString(),
                        accountTypeName,
                        -type, type, selected);
                // Type rows use -type as their ID, the same encoding getAllIncludedCollapsed()
                // uses for a whole type.
                entry.setSelected(includedAccounts.contains(-type));
            }
        }
        else
        {
            // In Individual Accounts mode, we really don't care what the user has already included
            // in the IDs list as that is all individual account selections. So we step through the
            // app-wide account list. Note that this is the a filter access on behalf of the view that
            // accesses the underlying list. But we skip the filter entries as that only works at the
            // byType level.
            final List<Account> fullAccountList = filter.getFullList().getFullAccountList();
            // Rows come from the full account list, not from the filter's included IDs.
            for (final Account account : fullAccountList)
            {
                final AccountSelectListTableEntry entry = tableModel.add(account,
                        account.getAccountName(),
                        account.getFullAccountName(),
                        BudgetBarUtil.getAccountTypeName(_mdGui, account.getAccountType()),
                        account.getAccountNum(),
                        account.getAccountType(),
                        selected);

                // Update the selected state based specifically on the filter contents /not/ the internal set
                entry.setSelected(filter.filter(account));
            }
        }


        // In any case, now let's tell the model to fire event
        tableModel.fireTableDataChanged();
    }

    String getTooltip(final int modelIndex)
    {
        return _model.getTooltip(modelIndex);
    }

    void fireSelectionChanged(final int accountId, final boolean selected)
    {
        // Selection has changed, so inform Model and let it work out the state change and update accordingly
        _model.fireSelectionChanged(accountId, selected);
    }

    int getAllowedTypeCount()
    {
        return getAllowedTypeList().size();
    }

    Set<Integer> getAllowedTypeList()
    {
        return _model.getAccountFilter().getAllowedTypes();
    }

    void showTypeMenu(final JComponent parent, final boolean select)
    {
        final JPopupMenu menu = new JPopupMenu();

        final Set<Integer> allowedTypes = getAllowedTypeList();

        // Rather than loop over the set directly, we're going to copy the contents to a map with
        // the key as the name, and then we can create items in that map and they will sort correctly.
        final Map<String, Integer> sortedTypes = new TreeMap<String, Integer>();
        for (final Integer accountType : allowedTypes)
        {
            sortedTypes.put(BudgetBarUtil.getAccountTypeName(_mdGui, accountType), accountType);
        }

        // Loop over all the entries in the sorted entry map and add a select-by-type item for each
        for (final Map.Entry<String, Integer> entry : sortedTypes.entrySet())
        {
            final JMenuItem menuItem = new JMenuItem(entry.getKey());
            // A final local is needed so the anonymous listener can capture the type.
            final int type = entry.getValue();

            menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    selectByType(type, select);
                }
            });
            menu.add(menuItem);
        }

        // Show the resulting menu just beneath the button used to trigger it.
        menu.show(parent, 0, parent.getHeight());
    }

    /**
     * Determine if the row matches the special display filter (if any).
     *
     * @param modelIndex index of model row to check
     *
     * @return true if matching special filter, false if not
     */
    boolean isRowSpecial(final int modelIndex)
    {
        final AccountFilter specialDisplayFilter = _model.getSpecialDisplayFilter();
        if (specialDisplayFilter == null)
        {
            return false;
        }

        final AccountSelectListTableModel tableModel = _model.getTableModel();
        final AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        if (entry == null)
        {
            return false;
        }

        // Matches on the row's ID, which is negative for type rows.
        return specialDisplayFilter.filterId(entry.getAccountId());
    }

    /**
     * Set the selection mode (catagory vs. individual account)
     *
     * @param mode mode to use
     */
    void setSelectionMode(final AccountSelectListMode mode)
    {
        _model.setMode(mode);

        // Go ahead and re-load the data for now
        this.loadData();
    }

    AccountSelectListMode getSelectionMode()
    {
        return _model.getMode();
    }

    boolean isAllSelected()
    {
        // Reports the filter's all-accounts flag, not whether every row is selected.
        return _model.getAccountFilter().isAllAccounts();
    }

    private void recurseFindChildAccountIndices(final Account parent, final List<Integer> modelIndices)
    {
        if (parent == null)
        {
            return;
        }

        // Iterate over the list of child accounts, and then recurse down for each account.
        for (int childIndex = 0; childIndex < parent.getSubAccountCount(); ++childIndex)
        {
            final Account subAccount = parent.getSubAccount(childIndex);

            // Locate the actual child index and add to the result set before recursing down
            final int modelIndex = _model.getTableModel().getIndexOfAccountId(subAccount.getAccountNum());
            // A negative index means the account has no row. Recursion still continues, because
            // deeper descendants may have rows.
            if (modelIndex >= 0)
            {
                modelIndices.add(modelIndex);
            }

            // Once the account is captured, recurse down the line as well
            recurseFindChildAccountIndices(subAccount, modelIndices);
        }
    }

    /**
     * Utility method for updating a row in the table model
     * <p>
     * The code assumes that the table, table model, and entry are all valid.<br>
     * Call {@link AccountSelectListTableModel#fireTableDataChanged()} after all updates have been applied.<br>
     * Call {@link AccountSelectListTableModel#fireTableRowsUpdated(int, int)} if a batch of rows has been updated.<br>
     * Call {@link AccountSelectListTableModel#fireTableRowsUpdated(int, int)} if a single row has been updated.<br>
     *
     * @param tableModel a table model to update
     * @param modelIndex model index to select/deselect
     * @param select     true if select, false if deselect
     */
    private void internalSelectRow(final AccountSelectListTableModel tableModel, final int modelIndex, final boolean select)
    {
        final AccountSelectListTableEntry entry = tableModel.getEntry(modelIndex);
        entry.setSelected(select);
        // The filter is updated row by row so that it always matches the table's selection state.
        _model.updateAccountFilter(entry.getAccountId(), select);
    }
}

/*
 * Shows one budget's items in a read-only table whose last column draws budget bars, with a
 * clickable date-range selector in that column's header. The constructor builds a BudgetBarModel
 * and a BudgetDetailController, applies fixed bar settings and then listens to the model for
 * date-range changes. showBudget swaps in a fresh table for the chosen budget. When the date range
 * changes, the controller's cache is cleared and the bars are recalculated. The controller, the
 * settings object and the selector label are shared by the table renderers, the header renderer
 * and the popup menu actions, so they live as long as the panel.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TitledDetailPanel;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *  Budget detail panel.
 */
@SuppressWarnings("serial")
public class BudgetDetailPanel extends TitledDetailPanel implements PropertyChangeListener {
    private BudgetInfoPanel _budgetInfoView;
    private JComponent _budgetTableView;
    private MDAction _editBudgetAction;
    private MDAction _showBudgetsAction;
    private JLabel _dateRangeSelector;
    /**
     * Drives the budget bars. It is shared with every DetailTableRenderer and every
     * DateRangeAction this panel creates.
     */
    private final BudgetDetailController _bbController;
    /**
     * The same settings object is reused for each budget shown. showBudget only changes its budget
     * key.
     */
    private final BudgetBarSettings _budgetBarSettings;

    // ======================================================================
    //  Constructor
    // ======================================================================

    public BudgetDetailPanel(final PelnoviaGUI mdGui, AccountPanel mainPanel) {
        super(mdGui, mainPanel);
        BudgetBarModel model = new BudgetBarModel(mdGui);
        _bbController = new BudgetDetailController(model, mdGui);
        // The controller is given the current book and its settings before createControls runs,
        // because createControls asks it for the current date-range selection.
        _bbController.setData(mdGui.getCurrentBook());
        _budgetBarSettings = new BudgetBarSettings(mdGui, true);
        _budgetBarSettings.setAutoRollUpCategories(true);
        _budgetBarSettings.setIncomeAsMaximum(false);
        _bbController.setSettings(_budgetBarSettings);


        createControls();
        // Registering after the controls exist means a "dateRangeOption" event can always reach a
        // non-null _dateRangeSelector in refresh.
        model.addPropertyChangeListener(this);
    }

    @Override
    public String getName() {
        // titleLabel belongs to the TitledDetailPanel base and may not exist yet when the base
        // constructor calls getName, hence the null guard.
        return (titleLabel == null) ? null : titleLabel.getText();
    }

    /**
     * Displays a budget.
     */
    public void showBudget(final Budget budget) {
        // A null budget leaves the current display untouched, title included.
        if ( budget == null ) {
            return;
        }
        titleLabel.setText(budget.getName());
        // Only one budget table is kept in the main view. The previous scroll pane is removed
        // before a new one is added.
        if (_budgetTableView != null) {
            getMainView().remove(_budgetTableView);
        }
        // Cached bar views from the previous budget are dropped before the budget key changes, so
        // old results cannot be shown for the new budget.
        _bbController.clearViewCache();
        _budgetBarSettings.setBudgetKey(budget.getKey());
        _budgetInfoView = new BudgetInfoPanel(mdGUI, mdGUI.getCurrentBook(), budget.getItemList());
        // getBudgetView reads the item list from _budgetInfoView, so the info panel must be
        // assigned first.
        getMainView().add(getBudgetView(), BorderLayout.CENTER);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String eventName = event.getPropertyName();
        if ("dateRangeOption".equals(eventName)) {
            _bbController.clearViewCache();
            refresh();
        }
    }

    // ======================================================================
    //  Protected methods
    // ======================================================================

    /**
     * This is part of the TitledDetailPanel template,
     * @return The main component of this detail panel (typically, a JTable
     *         or a JPanel).
     */
    @Override
    protected JComponent getMainViewComponent() {
        // Until a budget has been shown there is no info panel, so the main view component is
        // null.
        JComponent result = null;
        if (_budgetInfoView != null) {
            result = getBudgetView();
        }
        return result;
    }

    @Override
    protected JPopupMenu buildActionsMenu() {
        JPopupMenu actionMenu = new JPopupMenu();
        // The actions are built lazily on first use by either this menu or getActionsList, so both
        // share the same two instances.
        buildActions();
        actionMenu.add(_editBudgetAction);
        actionMenu.addSeparator();
        actionMenu.add(_showBudgetsAction);
       
        return actionMenu;
    }

    @Override
    protected java.util.List<MDAction> getActionsList() {
        buildActions();
        List<MDAction> result = new ArrayList<MDAction>(2);
        result.add(_editBudgetAction);
        result.add(_showBudgetsAction);
        return result;
    }

    private void buildActions() {
        // Both actions are created together, so testing one for null is enough to know whether
        // both exist.
        if (_editBudgetAction == null) {
            _editBudgetAction = new MDAction(mdGUI, "edit") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    editSettings();
                }
            };
            _showBudgetsAction = new MDAction(mdGUI, "budgets...") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    mdGUI.showBudgetTool();
                }
            };
        }
    }

    // ======================================================================
    //  Private methods
    // ======================================================================

    private JComponent getBudgetView() {
        // Each call builds a new table model, table and scroll pane from the current info panel's
        // items.
        BudgetItemList budget = _budgetInfoView.getBudgetItems();
        BudgetIntervalDisplayText intervalDisplay = new BudgetIntervalDisplayText(mdGUI);
        final DetailTableModel tableModel = new DetailTableModel(budget, mdGUI, intervalDisplay);
        final JTable budgetTable = new JTable(tableModel);
        // setupTable assigns the column indices, including the budget-bar index, that the
        // controller and the header listener rely on, so it must run before loadFromTable.
        setupTable(tableModel, budgetTable);
        _bbController.loadFromTable(tableModel);
        _bbController.recalculate();

        JTableHeader tableHeader = budgetTable.getTableHeader();
        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                JTableHeader header = (JTableHeader) event.getSource();
                TableColumnModel columnModel = header.getColumnModel();
                // columnAtPoint returns a view index. It is mapped to the model index so that a
                // moved column is still recognised as the budget-bar column.
                int viewColumn = header.columnAtPoint(event.getPoint());
                int column = columnModel.getColumn(viewColumn).getModelIndex();
                // Clicks on any other header column are ignored. Only the budget-bar header opens
                // the date-range menu, placed at that header cell's rectangle.
                if (column == tableModel.getBudgetBarColumnIndex()) {
                    Rectangle headerRect = header.getHeaderRect(viewColumn);
                    showDateRangeMenu(header, headerRect);
                }
            }
        });

        // Horizontal scrolling is off, so the columns are fitted to the viewport width.
        JScrollPane scrollPane = new JScrollPane(
                budgetTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Remember this component so it can be removed when another budget
        // is shown; it is not added to the panel here.
        _budgetTableView = scrollPane;
        return _budgetTableView;
    }

    private void setupTable(final DetailTableModel tableModel, final JTable budgetTable)
    {
        // Set up the budget table's visual appearance
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        // Three separate renderer instances are needed because each holds its own horizontal
        // alignment: left, centre and right.
        DefaultTableCellRenderer leftRenderer = new DetailTableRenderer(mdGUI, _bbController);
        DefaultTableCellRenderer centerRenderer = new DetailTableRenderer(mdGUI, _bbController);
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        DefaultTableCellRenderer amtRenderer = new DetailTableRenderer(mdGUI, _bbController);
        amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        // column order
        int colIdx = 0;

        // Amount
        tableModel.setAmountColumnIndex(colIdx++);
        TableColumn col;
        columnModel.addColumn(col =
            new TableColumn(tableModel.getAmountColumnIndex(), 40, amtRenderer, null));
            col.setHeaderValue(mdGUI.getStr("amount"));

        // Direction
        tableModel.setDirectionColumnIndex(colIdx++);
        columnModel.addColumn(col =
            new TableColumn(tableModel.getDirectionColumnIndex(), 25,
                    new DirectionCellRenderer(mdGUI), null));
        col.setHeaderValue("");
        // Size the column to the wider of the localized "from" and "to"
        // strings so that it fits regardless of language.

        FontMetrics fm = getFontMetrics(getFont());
        String fromDisplay = mdGUI.getStr("bdgt_from");
        String toDisplay = mdGUI.getStr("bdgt_to");
        // For example, if "from" measures 26 pixels and "to" 14, colWidth is 26 and the column is
        // fixed at 34 pixels.
        int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
        // 8 total pixels of padding
        col.setMaxWidth(colWidth + 8);
        col.setMinWidth(colWidth + 8);

        // Category
        tableModel.setCategoryColumnIndex(colIdx++);
        columnModel.addColumn(col =
            new TableColumn(tableModel.getCategoryColumnIndex(), 135, leftRenderer, null));
            col.setHeaderValue(mdGUI.getStr("category"));

        // Interval
        tableModel.setIntervalColumnIndex(colIdx++);
        columnModel.addColumn(col =
            new TableColumn(tableModel.getIntervalColumnIndex(), 50, centerRenderer, null));
            col.setHeaderValue(mdGUI.getStr("bdgti_interval"));
        
        // Start Date
        tableModel.setStartDateColumnIndex(colIdx++);
        columnModel.addColumn(col =
            new TableColumn(tableModel.getStartDateColumnIndex(), 50, centerRenderer, null));
            col.setHeaderValue(mdGUI.getStr("graph_begindate"));

        // End Date
        tableModel.setEndDateColumnIndex(colIdx++);
        columnModel.addColumn(col =
            new TableColumn(tableModel.getEndDateColumnIndex(), 50, centerRenderer, null));
            col.setHeaderValue(mdGUI.getStr("graph_enddate"));

        // BudgetBars
        tableModel.setBudgetBarColumnIndex(colIdx);
        // The budget-bar index is the next free index, 6 after the six columns above. Registering
        // it also adds one to the model's column count.
        columnModel.addColumn(col =
            new TableColumn(tableModel.getBudgetBarColumnIndex(), 150, centerRenderer, null));
        // The header of this column is drawn by BudgetBarColumnHeaderRenderer, which returns the
        // shared date-range label.
        col.setHeaderRenderer(new BudgetBarColumnHeaderRenderer());

        budgetTable.setColumnModel(columnModel);
        // Rows get 8 extra pixels, giving the budget bars more vertical room than plain text
        // needs.
        budgetTable.setRowHeight(budgetTable.getRowHeight() + 8);
        budgetTable.setRowSelectionAllowed(true);
        budgetTable.setColumnSelectionAllowed(false);
        budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        budgetTable.setShowVerticalLines(true);
        budgetTable.setShowHorizontalLines(false);
    }

    private void refresh() {
        _bbController.recalculate();
	    // The selection is a key. It is turned into display text through the controller's string
	    // lookup, as in createControls.
	    String key = _bbController.getDateRangeSelection();
        _dateRangeSelector.setText(_bbController.getStr(key));
        repaint();
    }

    @Override
    public String getURI() {
        // Without a shown budget, or if the info panel has no budget, the panel's URI falls back
        // to the home URL.
        if (_budgetInfoView == null) {
            return URLUtil.getPelnoviaURL("gohome");
        }
        Budget b = _budgetInfoView.getBudget();
        if (b == null) {
            return URLUtil.getPelnoviaURL("gohome");
        }
        return URLUtil.getBudgetURL(b.getKey());
    }

    private void editSettings() {
        // Editing needs a shown budget. Otherwise the action does nothing.
        if (_budgetInfoView == null) {
            return;
        }
        Budget budget = _budgetInfoView.getBudget();
        if (budget == null) {
            return;
        }
        BudgetListWindow.editBudget(mdGUI, mdGUI.getCurrentBook(), getMainView(), budget);
    }


    private JLabel getDateRangeSelector() {
        return _dateRangeSelector;
    }


    private void createControls() {
        // The label starts with the text for the controller's current selection. refresh updates
        // it after each date-range change.
        String dateRange = _bbController.getStr(_bbController.getDateRangeSelection());
        // This label is never added to the panel. It is handed out as the header renderer
        // component for the budget-bar column.
        _dateRangeSelector = new JLabel(dateRange);
        _dateRangeSelector.setOpaque(false);
        _dateRangeSelector.setHorizontalAlignment(SwingConstants.CENTER);
        Image image = _bbController.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png");
        ImageIcon icon = new ImageIcon(image);
        _dateRangeSelector.setIcon(icon);
    }

    private void showDateRangeMenu(JComponent dateParent, Rectangle location) {
        // A new menu is built on each click, with one DateRangeAction per key from the controller.
        // Choosing one changes the date range, which reaches propertyChange through the model.
        JPopupMenu menu = new JPopupMenu();
	    List<String> keys = _bbController.getDateRangeKeys();
	    for (String key : keys) {
            JMenuItem item = new JMenuItem(new DateRangeAction(_bbController, key));
            menu.add(item);
	    }
        // The y offset is the header cell's height, which places the menu just below that cell.
        menu.show(dateParent, location.x, (int) location.getHeight());
    }

    class DetailTableModel extends BudgetTableModelBase {
        /**
         * This stays -1 until setupTable assigns it, so no real column matches before then.
         */
        private int _budgetBarColumnIndex = -1;

        DetailTableModel(BudgetItemList budget, PelnoviaGUI mdGui,
                         BudgetIntervalDisplayText intervalDisplay)
        {
            super(budget, mdGui, intervalDisplay);
            // _readOnly is set so the detail view cannot edit budget items.
            this._readOnly = true;
        }

        void setBudgetBarColumnIndex(int index) {
            _budgetBarColumnIndex = index;
            // The base model counts only its own columns. The extra increment makes the table
            // model report the budget-bar column too.
            _columnCount++;
        }

        int getBudgetBarColumnIndex() {
            return _budgetBarColumnIndex;
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            // This column returns an empty string because its renderer draws the bar and needs no
            // cell value.
            if (col == _budgetBarColumnIndex) {
                // The BudgetBar component will be used as the renderer
                return "";
            } else {
                return super.getValueAt(row, col);
            }
        }
    }

    private class BudgetBarColumnHeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(
                final JTable table, final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column)
        {
            // The cast works because getBudgetView always installs a DetailTableModel on tables
            // that use this renderer.
            DetailTableModel tableModel = (DetailTableModel) table.getModel();
            // For any column other than the budget-bar column, the renderer returns itself without
            // setting a value.
            if (table.convertColumnIndexToModel(column) != tableModel.getBudgetBarColumnIndex()) {
                return this;
            }
            // The same JLabel instance is returned on every call and restyled each time to match
            // the header's colours and font.
            JLabel result = getDateRangeSelector();
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                result.setForeground(header.getForeground());
                result.setBackground(header.getBackground());
                result.setFont(header.getFont());
            }
            return result;
        }
    }
}

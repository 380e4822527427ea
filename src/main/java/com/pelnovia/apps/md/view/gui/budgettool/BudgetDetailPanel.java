package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Budget;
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
 * UI component to view a Budget.
 * <p>
 * The data is displayed in a read-only table.
 * The user can select the date range shown by the budget bars as well as
 * edit the budget.
 */

public class BudgetDetailPanel extends TitledDetailPanel implements PropertyChangeListener
{
   /**
    * Panel that displays the info about the budget that we're
    * currently displaying in the table view.
    */
   private BudgetInfoPanel _budgetInfoView;

   /**
    * A view displaying the table we set up to show budget goals
    */
   private JComponent _budgetTableView;

   private MDAction _editBudgetAction;

   private MDAction _showBudgetsAction;
   /**
    * UI component to allow user to select the date range for which they
    * wish to view a budget.
    */
   private JLabel _dateRangeSelector;

   /**
    * Controller for the budget bar and its date ranges.
    */
   private final BudgetDetailController _bbController;

   /**
    * Settings for the budget bars.
    */
   private final BudgetBarSettings _budgetBarSettings;

// ______________________________ constructors _________________________________
   /**
    * Creates an empty panel.
    *
    * @param mdGui    The Pelnovia GUI instance to load resources from
    * @param mainView The panel which contains this one
    */
   public BudgetDetailPanel(PelnoviaGUI mdGui, AccountPanel mainView)
   {
      super(mdGui, mainView);
      final BudgetBarModel model = new BudgetBarModel(mdGui);
      _bbController = new BudgetDetailController(model, mdGui);
      // The controller is given the current account before any budget is chosen, and the budget
      // key is set later in showBudget().
      _bbController.setData(mdGui.getCurrentAccount());
      _budgetBarSettings = new BudgetBarSettings(mdGui, true);
      _budgetBarSettings.setAutoRollUpCategories(true);
      _budgetBarSettings.setIncomeAsMaximum(false);
      _bbController.setSettings(_budgetBarSettings);
      // Must follow setSettings(), because the label's text comes from the controller's current
      // date-range selection.
      createControls();
      // Registered last, because a date-range change calls refresh(), which writes to the label
      // that createControls() has just built.
      model.addPropertyChangeListener(this);
   }

// _______________________________ BasicTableView ______________________________
   /**
    * The name of this panel.
    *
    * @return The title text of this panel, or null if there is no title
    */
   public String getName()
   {
      // This is used for the display in the history panel.
      // Display the budget name.
      return (_title == null) ? null : _title.getText();
   }

   /**
    * Shows the detailed contents of the Budget
    *
    * @param budget Budget to show in this panel
    */
   public void showBudget(Budget budget)
   {
      if (budget == null)
      {
         return;
      }

      _title.setText(budget.getName());
      // The old table is taken out first so the main view never holds the previous budget's table
      // alongside the new one.
      if (_budgetTableView != null)
      {
         getMainView().remove(_budgetTableView);
      }
      // The cached bar views belong to the previous budget, so they are dropped before the new key
      // is set.
      _bbController.clearViewCache();
      _budgetBarSettings.setBudgetKey(budget.getKey());

      // Assigned before getBudgetView(), which reads the budget back from this panel.
      _budgetInfoView = new BudgetInfoPanel(_mdGui, _mdGui.getCurrentAccount(), budget);
      JComponent budgetView = getBudgetView();
      getMainView().add(budgetView, BorderLayout.CENTER);
   }

// ______________________________ ActionListener _______________________________
   /**
    * Invoked when an action occurs
    */
   public void actionPerformed(ActionEvent event)
   {
      super.actionPerformed(event);
      // The checks are independent, so an event can match one action, the other, or neither after
      // the superclass has handled it.
      if (_editBudgetAction.matchesCommand(event))
      {
         editSettings();
      }
      if (_showBudgetsAction.matchesCommand(event))
      {
         _mdGui.showBudgetTool();
      }
   }

// ___________________________ PropertyChangeListener ______________________________
   /**
    * Invoked when a property of the budget bar model has been modified
    *
    * @param event Describes the property which has changed
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      String eventName = event.getPropertyName();
      // Only a change of date range needs the cache cleared and the bars recalculated; other model
      // properties are ignored.
      if ("dateRangeOption".equals(eventName))
      {
         _bbController.clearViewCache();
         refresh();
      }
   }

// ______________________________ AbstractDetailPanel _________________________
   /**
    * Returns the part of the GUI which displays the budget table.
    *
    * @return The budget table view, or null if no budget is shown
    */
   @Override
   protected JComponent getMainViewComponent()
   {
      JComponent result = null;
      if (_budgetInfoView != null)
      {
         // Each call builds a new table, model and header listener rather than reusing the last
         // view.
         result = getBudgetView();
      }
      return result;
   }

   /**
    * Build the actions menu
    */
   @Override
   protected JPopupMenu buildActionsMenu()
   {
      JPopupMenu actionMenu = new JPopupMenu();
      buildActions();
      actionMenu.add(_editBudgetAction);
      actionMenu.addSeparator();
      actionMenu.add(_showBudgetsAction);
      return actionMenu;
   }

   /**
    * Returns a list of MDActions.
    */
   @Override
   protected List<MDAction> getActionsList()
   {
      buildActions();
      List<MDAction> result = new ArrayList<MDAction>(2);
      result.add(_editBudgetAction);
      result.add(_showBudgetsAction);
      return result;
   }

   /**
    * Instantiates the actions for this panel if they're not already instantiated
    */
   private void buildActions()
   {
      // Build the common actions shared for the various buttons and menus
      if (_editBudgetAction == null)
      {
         // Both actions are created together, so checking one for null covers both.
         _editBudgetAction = new MDAction(_mdGui, "edit", "edit", this);
         _showBudgetsAction = new MDAction(_mdGui, "budgets...", "budgets...", this);
      }
   }

   private JComponent getBudgetView()
   {
      Budget budget = _budgetInfoView.getBudget();
      BudgetIntervalDisplayText intervalDisplay = new BudgetIntervalDisplayText(_mdGui);
      final DetailTableModel tableModel = new DetailTableModel(budget, _mdGui, intervalDisplay);
      JTable budgetTable = new JTable(tableModel);

      setupTable(tableModel, budgetTable);
      // The controller reads the rows from the model first, then recalculate() computes the bars
      // from them.
      _bbController.loadFromTable(tableModel);
      _bbController.recalculate();

      JTableHeader tableHeader = budgetTable.getTableHeader();
      tableHeader.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent event)
         {
            JTableHeader header = (JTableHeader) event.getSource();
            TableColumnModel columnModel = header.getColumnModel();
            int viewColumn = header.columnAtPoint(event.getPoint());
            // The user can drag columns into a new order, so the view index is mapped to the model
            // index before it is compared with the bar column.
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            if (column == tableModel.getBudgetBarColumnIndex())
            {
               Rectangle headerRect = header.getHeaderRect(viewColumn);
               showDateRangeMenu(header, headerRect);
            }
         }
      });

      // Horizontal scrolling is off, so the columns are shrunk to fit the panel width.
      JScrollPane scrollPane = new JScrollPane(budgetTable,
                                               JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBorder(null);
      _budgetTableView = scrollPane;
      return _budgetTableView;
   }

   private void setupTable(DetailTableModel tableModel, JTable budgetTable)
   {
      DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
      DefaultTableCellRenderer leftRenderer = new DetailTableRenderer(_mdGui, _bbController);
      DefaultTableCellRenderer centerRenderer = new DetailTableRenderer(_mdGui, _bbController);
      centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
      DefaultTableCellRenderer amtRenderer = new DetailTableRenderer(_mdGui, _bbController);
      amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

      int colIdx = 0;
      TableColumn col;
      // Columns are numbered in the order they are added: amount 0, direction 1, category 2,
      // interval 3, start date 4, end date 5, budget bar 6.
      tableModel.setAmountColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getAmountColumnIndex(),
                                                  40, amtRenderer,
                                                  null));
      col.setHeaderValue(_mdGui.getStr("amount"));

      tableModel.setDirectionColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getDirectionColumnIndex(),
                                                  25, new DirectionCellRenderer(_mdGui),
                                                  null));
      col.setHeaderValue("");

      // The direction column is fixed to the wider of the "from" and "to" labels plus 8 px, so 30
      // px text gives a 38 px column that cannot be resized.
      FontMetrics fm = getFontMetrics(getFont());
      final String fromDisplay = _mdGui.getStr("bdgt_from");
      final String toDisplay = _mdGui.getStr("bdgt_to");
      final int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
      col.setMaxWidth(colWidth + 8);
      col.setMinWidth(colWidth + 8);

      tableModel.setCategoryColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getCategoryColumnIndex(),
                                                  135, leftRenderer,
                                                  null));
      col.setHeaderValue(_mdGui.getStr("category"));

      tableModel.setIntervalColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getIntervalColumnIndex(),
                                                  50, centerRenderer,
                                                  null));
      col.setHeaderValue(_mdGui.getStr("bdgti_interval"));

      tableModel.setStartDateColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getStartDateColumnIndex(),
                                                  50, centerRenderer,
                                                  null));
      col.setHeaderValue(_mdGui.getStr("graph_begindate"));

      tableModel.setEndDateColumnIndex(colIdx++);
      columnModel.addColumn(col = new TableColumn(tableModel.getEndDateColumnIndex(),
                                                  50, centerRenderer,
                                                  null));
      col.setHeaderValue(_mdGui.getStr("graph_enddate"));

      // colIdx is not incremented because the bar is the last column; this setter also raises the
      // model's column count by one.
      tableModel.setBudgetBarColumnIndex(colIdx);
      columnModel.addColumn(col = new TableColumn(tableModel.getBudgetBarColumnIndex(),
                                                  150, centerRenderer,
                                                  null));
      col.setHeaderRenderer(new BudgetBarColumnHeaderRenderer());

      budgetTable.setColumnModel(columnModel);
      // Adds 8 px to the default row height to leave room for the bars.
      budgetTable.setRowHeight(budgetTable.getRowHeight() + 8);
      budgetTable.setRowSelectionAllowed(true);
      budgetTable.setColumnSelectionAllowed(false);
      budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      budgetTable.setShowVerticalLines(true);
      budgetTable.setShowHorizontalLines(false);
   }

   private void refresh()
   {
      _bbController.recalculate();
      String key = _bbController.getDateRangeSelection();
      // The selection is a key that is turned into display text by the controller.
      _dateRangeSelector.setText(_bbController.getStr(key));
      repaint();
   }

   /**
    * Returns the desired Pelnovia URL for this panel.
    * If a budget is shown, its URL will be returned. Otherwise
    * the home URL will be returned as a default.
    *
    * @return The URL of the budget currently displayed, or the home URL
    */
   public String getURI()
   {
      // Both the case with no budget view and the case with no budget fall back to the home URL.
      if (_budgetInfoView == null)
      {
         return URLUtil.getPelnoviaURL("gohome");
      }
      Budget b = _budgetInfoView.getBudget();
      if (b == null)
      {
         return URLUtil.getPelnoviaURL("gohome");
      }
      return URLUtil.getBudgetURL(b.getKey());
   }

   /**
    * Display a dialog allowing the user to edit the selected budget
    */
   private void editSettings()
   {
      // With no budget shown there is nothing to edit, and the call is ignored.
      if (_budgetInfoView == null) return;
      Budget budget = _budgetInfoView.getBudget();
      if (budget == null)
      {
         return;
      }
      BudgetListWindow.editBudget(_mdGui, _mdGui.getCurrentAccount(), getMainView(), budget);
   }

   private JLabel getDateRangeSelector()
   {
      return _dateRangeSelector;
   }

   private void createControls()
   {
      String dateRange = _bbController.getStr(_bbController.getDateRangeSelection());
      _dateRangeSelector = new JLabel(dateRange);
      _dateRangeSelector.setOpaque(false);
      _dateRangeSelector.setHorizontalAlignment(SwingConstants.CENTER);
      Image image = _bbController.getImage("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png");
      ImageIcon icon = new ImageIcon(image);
      _dateRangeSelector.setIcon(icon);
   }

   private void showDateRangeMenu(JComponent dateParent, Rectangle location)
   {
      JPopupMenu menu = new JPopupMenu();
      List<String> keys = _bbController.getDateRangeKeys();
      for (String key : keys)
      {
         JMenuItem item = new JMenuItem(new DateRangeAction(_bbController, key));
         menu.add(item);
      }
      // The menu opens at the clicked header cell's left edge and just below the header's height.
      menu.show(dateParent, location.x, (int) location.getHeight());
   }

// _______________________________ Inner Classes _______________________________

   class DetailTableModel extends BudgetTableModelBase
   {
      /**
       * Stays -1 until setupTable() assigns it, so until then no column is treated as the bar
       * column.
       */
      private int _budgetBarColumnIndex = -1;

      DetailTableModel(Budget budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay)
      {
         super(budget, mdGui, intervalDisplay);
         // The detail view only displays the budget, so the model is marked read-only.
         _readOnly = true;
      }

      void setBudgetBarColumnIndex(int index)
      {
         _budgetBarColumnIndex = index;
         _columnCount++;
      }

      int getBudgetBarColumnIndex()
      {
         return _budgetBarColumnIndex;
      }

      @Override
      public Object getValueAt(int row, int col)
      {
         if (col == _budgetBarColumnIndex)
         {
            // The bar column has no value of its own and returns an empty string instead of
            // passing the index to the base model.
            return "";
         }
         return super.getValueAt(row, col);
      }
   }

   private class BudgetBarColumnHeaderRenderer extends DefaultTableCellRenderer
   {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                     boolean hasFocus, int row, int column)
      {
         DetailTableModel tableModel = (DetailTableModel) table.getModel();
         if (table.convertColumnIndexToModel(column) != tableModel.getBudgetBarColumnIndex())
         {
            // This renderer is meant for the bar column only, and for any other column it returns
            // itself unconfigured.
            return this;
         }

         // The same label instance serves as the header component, so text set in refresh() shows
         // in the header on the next repaint.
         JLabel result = getDateRangeSelector();

         JTableHeader header = table.getTableHeader();
         // The label takes the header's colours and font so that it matches the other header
         // cells.
         if (header != null)
         {
            result.setForeground(header.getForeground());
            result.setBackground(header.getBackground());
            result.setFont(header.getFont());
         }
         return result;
      }
   }


}

/*
 * Builds a Swing panel for editing one Budget, with a name field, a table of its items, add and
 * remove buttons, a description of the selected item, and income and expense totals over a chosen
 * period. BudgetTableModel reads and writes BudgetItem fields straight on the panel's budget. It
 * finds which column is which through the panel's column-index fields, which the constructor sets
 * while it builds the column model, so the model only works once the constructor has finished.
 * Every edit, addition and deletion ends by recomputing the totals. Category edits also re-sort
 * the rows. Interval codes and their display labels sit in two parallel arrays, and
 * stringForInterval and setValueAt translate between them.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Holds the budget being edited and the widgets that edit it. The table model and the renderers
 * reach back into its fields, such as budget, dateFmt, dec and the column indices.
 */
public class BudgetInfoPanel extends JPanel {
    
  /**
   * Each cell editor is set to start on this many clicks, so a single click only selects the row.
   */
  private static final int NUM_CLICKS_TO_EDIT = 2;
  
  /**
   * Column indices start at -1, which matches no column the table asks about. The constructor
   * gives each one its position as it adds that column to the column model.
   */
  private int      NOTICE_COLUMN        = -1;   
  private int      CATEGORY_COLUMN      = -1;
  private int      DIRECTION_COLUMN     = -1;
  private int      ACCT_COLUMN          = -1;
  private int      AMOUNT_COLUMN        = -1;
  private int      START_COLUMN         = -1;  
  private int      INTERVAL_COLUMN      = -1;   
  private int      END_COLUMN           = -1;  
      
  /**
   * Localized "from" and "to" words. The direction column shows them, and they also set that
   * column's fixed width.
   */
  private String   fromStr;
  private String   toStr;
  
  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  private char     dec;
  private CustomDateFormat dateFmt;
  private RootAccount root;
  private Budget   budget;
  private JTextField nameField;
  private JButton  addItemButton;
  private JButton  delItemButton;
  private MDAction calcBudgetAction;
    
  private BudgetTableModel budgetTableModel;
  private JTable         budgetTable;
  private DefaultTableCellRenderer amtRenderer;
  private DefaultTableCellRenderer intervalRenderer;
  private DefaultTableCellRenderer startDateRenderer;
  private DefaultTableCellRenderer endDateRenderer;
  private JComboBox       intervalChoice;
  private JDateField      startDateField;
  private JDateField      endDateField;
  private JCurrencyField  amtField;
  private JLabel          itemDescLabel;
  private JComboBox       totalTypeChoice;
  private JLabel          totalExpLabel;
  private JLabel          totalIncLabel;
  
  /**
   * Items that are keys in this map show conflictIcon in the notice column.
   */
  private HashMap         conflictMap;
  
  private AccountSelector acctChoice;
  private AccountSelector catChoice;
  
  /**
   * Parallel to intervalID, so intervalStr[i] is the label for code intervalID[i]. For example,
   * code 52 has label intervalStr[11].
   */
  private String[] intervalStr;
  private int[]    intervalID;
  
  private Icon     conflictIcon;
  
  public BudgetInfoPanel(PelnoviaGUI mdGUI, RootAccount root, Budget budget) {
    this.mdGUI = mdGUI;
    prefs      = mdGUI.getPreferences();
    dec        = prefs.getDecimalChar();
    dateFmt    = prefs.getShortDateFormatter();
    this.root  = root;
    this.budget = budget;
    conflictMap = new HashMap();
    // The icon is loaded once and shared by every row that getValueAt marks as conflicting.
    conflictIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/alert16.png");
    fromStr = mdGUI.getStr("bdgt_from");
    toStr = mdGUI.getStr("bdgt_to");
    
    intervalStr = new String[] {
      mdGUI.getStr("bdgti_norepeat"),
      mdGUI.getStr("bdgti_daily"),
      mdGUI.getStr("bdgti_weekly"),
      mdGUI.getStr("bdgti_biweekly"),      
      mdGUI.getStr("bdgti_triweekly"),
      mdGUI.getStr("bdgti_semimonthly"),
      mdGUI.getStr("bdgti_monthly"),
      mdGUI.getStr("bdgti_bimonthly"),
      mdGUI.getStr("bdgti_trimonthly"),
      mdGUI.getStr("bdgti_semiannually"),
      mdGUI.getStr("bdgti_annually"),
      mdGUI.getStr("bdgti_once_weekly"),
      mdGUI.getStr("bdgti_once_biweekly"),      
      mdGUI.getStr("bdgti_once_triweekly"),
      mdGUI.getStr("bdgti_once_semimonthly"),
      mdGUI.getStr("bdgti_once_monthly"),
      mdGUI.getStr("bdgti_once_bimonthly"),
      mdGUI.getStr("bdgti_once_trimonthly"),
      mdGUI.getStr("bdgti_once_semiannually"),
      mdGUI.getStr("bdgti_once_annually")      
    }; 
    // Codes 0 to 10 line up with their own array positions. Codes 52 to 60 follow at positions 11
    // to 19, so a code cannot be used as an index directly.
    intervalID = new int[] {
      0,
      1,
      2,
      3,      
      4,
      5,
      6,             
      7,      
      8,
      9,
      10,      
      52,
      53,      
      54,
      55,
      56,             
      57,      
      58,
      59,
      60                
    };     
    
    calcBudgetAction = new MDAction(mdGUI, "calc_budget", "calc_budget", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        calculateBudget();
      }
    });

    // Index order matters: updateTotals maps 0 to this month, 1 to this year, 2 to the last 30
    // days and 3 to the last 365 days.
    totalTypeChoice = new JComboBox(
      new String[] { mdGUI.getStr("this_month"), mdGUI.getStr("this_year"),
                     mdGUI.getStr("last_30_days"), mdGUI.getStr("last_365_days") }
    );
    totalExpLabel = new JLabel(" ", SwingConstants.RIGHT);
    totalIncLabel = new JLabel(" ", SwingConstants.RIGHT);
    itemDescLabel = new JLabel("");

    nameField = new JTextField(budget.getName(), 20);
    
    addItemButton = new JButton("+");
    addItemButton.putClientProperty("JButton.buttonType", "toolbar");
    delItemButton = new JButton("-");
    delItemButton.putClientProperty("JButton.buttonType", "toolbar");

    budgetTableModel = new BudgetTableModel(this);
    budgetTable = new JTable(budgetTableModel);

    intervalChoice = new JComboBox(intervalStr);
    intervalChoice.setMaximumRowCount(intervalStr.length);
    
    startDateField = new JDateField(dateFmt); 
    
    endDateField = new JDateField(dateFmt); 
    endDateField.setReformatOnFocusLost(false);
    
    // The grouping character is whichever of '.' and ',' is not the decimal character. For
    // example, dec ',' gives grouping '.'.
    amtField = new JCurrencyField(root.getCurrencyTable().getBaseType(), root.getCurrencyTable(), dec, (dec == '.' ? ',' : '.'));
    // Filters the account chooser and labels its null entry with the localized "any account" text.
    acctChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
      public boolean matches(Account acct) {
        // Root, expense and income accounts are never offered in the account chooser.
        switch (acct.getAccountType()) {
          case Account.ACCOUNT_TYPE_ROOT:
          case Account.ACCOUNT_TYPE_EXPENSE:
          case Account.ACCOUNT_TYPE_INCOME: return false;
          default: return true;
        }
      }
      public String format(Account acct) {
        if (acct == null) {
          return BudgetInfoPanel.this.mdGUI.getStr("any_acct");
        }
        else {
          return acct.getFullAccountName();
        }
      }
    }, null);

    acctChoice.setEmbeddedMode();
    acctChoice.setTypeable(false);
    acctChoice.setNullSelectionAllowed(true);
    acctChoice.setNullEntryLabel(mdGUI.getStr("any_acct"));
    acctChoice.setShowIconInLabel(false);
    acctChoice.setSelectorButtonPosition(JLabel.RIGHT);
    
    // The default selection comes from AccountUtil.getDefaultCategoryForAcct(root), the same
    // category addItem gives to new items.
    catChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
      public boolean matches(Account acct) {
        // Only the root account is excluded from the category chooser. A null entry is kept so "any
        // category" can be chosen.
        return acct == null || acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT;
      }
      public String format(Account acct) {
        if (acct == null) {
          return BudgetInfoPanel.this.mdGUI.getStr("any_category");
        }
        else {
          return acct.getFullAccountName();
        }
      }
    }, AccountUtil.getDefaultCategoryForAcct(root));
    catChoice.setEmbeddedMode();
    catChoice.setTypeable(false);
    catChoice.setNullSelectionAllowed(true);
    catChoice.setNullEntryLabel(mdGUI.getStr("any_category"));
    catChoice.setShowIconInLabel(false);
    catChoice.setSelectorButtonPosition(JLabel.RIGHT);    
    
    MDAction allAccountsAction = new MDAction(mdGUI, "any_acct", "any_acct", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        acctChoice.setSelectedAccount(null);
      }
    });
    
    MDAction anyCategoryAction = new MDAction(mdGUI, "any_category", "any_category", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        catChoice.setSelectedAccount(null);
      }
    });
    // Only the account chooser gets an extra menu action, which clears it to "any account".
    acctChoice.setExtraActions(new MDAction[] {allAccountsAction});

    // place the components on the screen
    setLayout(new GridBagLayout());
    add(new JLabel(mdGUI.getStr("bdgt_name") + ":", SwingConstants.RIGHT), GridC.getc().xy(0, 0).fillx().insets(4, 4, 4, 4));
    add(nameField, GridC.getc().xy(1, 0).wx(1).fillx().insets(4, 4, 4, 4));
    add(new JButton(calcBudgetAction), GridC.getc().xy(2, 0).fillx().insets(4, 10, 4, 4));
    
    add(itemDescLabel, GridC.getc().xy(0, 1).wx(1).fillboth().insets(6, 10, 6, 10).colspan(3));
    // The rigid area shares the description label's grid cell, so that row keeps a height of at
    // least 50 even when the label holds a single space.
    add(Box.createRigidArea(new Dimension(600, 50)), GridC.getc().xy(0, 1).wx(1).colspan(3).fillboth());
    add(new JScrollPane(budgetTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc().xy(0, 2).wxy(1, 1).colspan(3).fillboth().insets(4, 4, 4, 4));
    // The vertical strut sits outside the other columns and gives the table row a minimum height
    // of 300.
    add(Box.createVerticalStrut(300), GridC.getc().xy(5, 2));
    
    JPanel summaryP = new JPanel(new GridBagLayout());   
    summaryP.add(totalTypeChoice, GridC.getc().xy(0, 0).rowspan(2).northWest().insets(0, 0, 0, 8));    
    summaryP.add(new JLabel(mdGUI.getStr("total_income") + ": ", SwingConstants.RIGHT), GridC.getc().xy(1, 0).fillx());
    summaryP.add(totalIncLabel, GridC.getc().xy(2, 0).fillx());
    summaryP.add(new JLabel(mdGUI.getStr("total_expenses") + ": ", SwingConstants.RIGHT), GridC.getc().xy(1, 1).fillx());
    summaryP.add(totalExpLabel, GridC.getc().xy(2, 1).fillx());
    summaryP.add(Box.createHorizontalStrut(60), GridC.getc().xy(2, 2));
    summaryP.add(Box.createHorizontalStrut(1), GridC.getc().xy(3, 2).wx(1));
    add(summaryP, GridC.getc().xy(0, 4).wx(1).colspan(3).fillboth().insets(4, 4, 4, 4));
    
    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(addItemButton, GridC.getc().xy(0, 0).north());
    bp.add(delItemButton, GridC.getc().xy(1, 0).north());
    bp.add(Box.createHorizontalStrut(10), GridC.getc().xy(2, 0).wx(1));
    // summaryP is added here a second time. Swing detaches a component from its old parent when it
    // is added to a new one, so it ends up inside bp.
    bp.add(summaryP, GridC.getc().xy(3, 0).rowspan(2));
    add(bp, GridC.getc().xy(0, 3).wx(1).colspan(3).fillboth().insets(4, 4, 4, 4));

    // configure the renderers
    amtRenderer = new DefaultTableCellRenderer();
    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    
    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    TableColumn col;
    int colIdx = 0;
    DefaultCellEditor amtEditor = new DefaultCellEditor(amtField);
    amtEditor.setClickCountToStart(NUM_CLICKS_TO_EDIT);
    // The assignments inside the constructor calls fix the column order: amount 0, direction 1,
    // category 2, interval 3, start 4, end 5. This gives six columns, the count
    // BudgetTableModel.getColumnCount returns.
    columnModel.addColumn(col = new TableColumn((AMOUNT_COLUMN = colIdx++), 50, amtRenderer, amtEditor));
    col.setHeaderValue(mdGUI.getStr("amount"));
    // The direction column has no editor, and isCellEditable also refuses it.
    columnModel.addColumn(col = new TableColumn((DIRECTION_COLUMN = colIdx++), 30, new DirectionCellRenderer(this), null));
    col.setHeaderValue("");
    FontMetrics fm = getFontMetrics(getFont());
    // The width fits the longer of the two words plus 8 pixels. Min and max are both set to it, so
    // the column neither stretches nor shrinks.
    int colWidth = Math.max(fm.stringWidth(fromStr), fm.stringWidth(toStr));
    col.setMaxWidth(colWidth + 8);
    col.setMinWidth(colWidth + 8);
    // The category editor wraps catChoice, so the "any category" null entry and the root filter
    // apply when editing in the table too.
    AccountSelector.AccountCellEditor catEditor = catChoice.toCellEditor();
    catEditor.setClickCountToStart(NUM_CLICKS_TO_EDIT);
    columnModel.addColumn(col = new TableColumn((CATEGORY_COLUMN = colIdx++), 100, defaultRenderer, catEditor));
    col.setHeaderValue(mdGUI.getStr("category"));
    
    DefaultCellEditor intervalEditor = new DefaultCellEditor(intervalChoice);
    intervalEditor.setClickCountToStart(NUM_CLICKS_TO_EDIT);
    columnModel.addColumn(col = new TableColumn((INTERVAL_COLUMN = colIdx++), 60, defaultRenderer, intervalEditor));
    col.setHeaderValue(mdGUI.getStr("bdgti_interval"));
    
    DefaultCellEditor startEditor = new DefaultCellEditor(startDateField);
    startEditor.setClickCountToStart(NUM_CLICKS_TO_EDIT);
    columnModel.addColumn(col = new TableColumn((START_COLUMN = colIdx++), 60, defaultRenderer, startEditor));
    col.setHeaderValue(mdGUI.getStr("graph_begindate"));
    
    DefaultCellEditor endEditor = new DefaultCellEditor(endDateField);
    endEditor.setClickCountToStart(NUM_CLICKS_TO_EDIT);
    columnModel.addColumn(col = new TableColumn((END_COLUMN = colIdx++), 60, defaultRenderer, endEditor));
    col.setHeaderValue(mdGUI.getStr("graph_enddate"));
    
    // The explicit column model replaces the one JTable built from the table model, so headers,
    // widths, renderers and editors all come from here.
    budgetTable.setColumnModel(columnModel);
    
    budgetTable.setRowHeight(budgetTable.getRowHeight() + 8);
    budgetTable.setRowSelectionAllowed(true);
    budgetTable.setColumnSelectionAllowed(false);
    // Single selection matters: delItem, updateSort and updateItemDescription each read just one
    // selected row.
    budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // assign the listeners
    addItemButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addItem();
      }
    });
    delItemButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        delItem();
      }
    });    
    budgetTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        updateItemDescription();
      }
    });
    totalTypeChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateTotals();
      }
    });
    
    // Sorts the items and fills the totals once before the panel is shown.
    updateSort();
    updateTotals();
    
    // apply sizing tweaks for Mac OS
    if (PelnoviaGUI.isMac) {
      addItemButton.setPreferredSize(new Dimension(25, 23));
      delItemButton.setPreferredSize(new Dimension(25, 23));
    }
  }
  
  /**
   * Rebuilds the HTML description of the selected row. With no selection, or a row outside the
   * budget, it shows a single space, which keeps the label's height.
   */
  private void updateItemDescription() {
    int index = budgetTable.getSelectedRow();
    if (index < 0) {
      itemDescLabel.setText(" ");
      return;
    }
    
    BudgetItem item = budgetTableModel.getItemAtRow(index);
    if (item == null) {
      itemDescLabel.setText(" ");
      return;
    }

    // are we excluding subcategories from this category?
    boolean hasSubCats = false;
    StringBuffer sb = new StringBuffer();
    // With no category, amounts are formatted in the root currency table's base currency.
    Account cat = item.getTransferAccount();
    CurrencyType curr = cat == null ? root.getCurrencyTable().getBaseType() : cat.getCurrencyType();
    // The loop only runs when there is a category. From the last row to the first, it collects the
    // categories of other items that sit below this one. For example, for Food with a separate
    // Food:Dining item, it yields "Food:Dining".
    for (int i=budgetTableModel.getRowCount()-1; cat != null && i>=0; i--) {
      BudgetItem anItem = budgetTableModel.getItemAtRow(i);
      if (item == anItem) {
        continue;
      }
      Account aCat = anItem.getTransferAccount();
      if (aCat != null && aCat != cat && aCat.isDescendantOf(cat)) {
        // the budget item in question has a subcategory here
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(aCat);
      }      
    }
    
    int interval = item.getInterval();
    String uiKey = "bdgt_item_desc";
    // Category items, or items with no category, use the plain text, or the "with subcategories"
    // text when other items split out child categories. Any other kind of account uses the account
    // text.
    if (cat==null || cat instanceof IncomeAccount || cat instanceof ExpenseAccount) { 
      // we're capturing a specific category, so indicate what we're excluding
      if (sb.length() > 0) {
        uiKey = "bdgt_item_desc_wsubcats";
      }
    }
    else {
      uiKey = "bdgt_acct_item_desc";
    }
    
    String desc = mdGUI.getStr(uiKey);
    desc = StringUtils.replaceAll(desc, "{amt}", "<i>" + curr.formatFancy(item.getAmount(), dec) + "</i>");
    desc = StringUtils.replaceAll(desc, "{cat}", "<i>" + String.valueOf(cat) + "</i>");
    // A non-repeating item, interval 0, leaves the interval placeholder empty. Other intervals
    // insert their label in lower case.
    desc = StringUtils.replaceAll(desc, "{interval}", interval == 0 ? "" : stringForInterval(interval).toLowerCase());
    desc = StringUtils.replaceAll(desc, "{exc_cat_list}", "<i>" + sb.toString() + "</i>");
    itemDescLabel.setText("<html>" + desc + "</html>");
    
  }
    
  /**
   * Each new item has no account, starts on the first day of the current month, and uses the
   * default category. Interval 6 matches the label at intervalStr[6], the "bdgti_monthly" text.
   */
  private void addItem() {
    BudgetItem newItem = budget.createItem();
    newItem.setAccount(null);
    newItem.setIntervalStartDate(Util.firstDayInMonth(Util.getStrippedDateInt()));
    newItem.setTransferAccount(AccountUtil.getDefaultCategoryForAcct(root));
    newItem.setInterval(6);
    // The row is found by asking the budget where the item landed. If it is not found, no insert
    // event is sent and no row is selected, but the totals are still refreshed.
    int index = budget.indexOf(newItem);
    if (index >= 0) {
      budgetTableModel.fireTableRowsInserted(index, index);
      budgetTable.getSelectionModel().setSelectionInterval(index, index);
    }
    updateTotals();
  }
  
  /**
   * Sorting moves rows, so the selected item is remembered by identity and selected again at its
   * new index. The table's selection would otherwise stay on the old row number.
   */
  final void updateSort() {
    int selIdx = budgetTable.getSelectedRow();
    BudgetItem selItem = selIdx >= 0 ? budget.getItem(selIdx) : null;
        budget.sortItems();
        budgetTableModel.fireTableDataChanged();
        if (selItem != null) {
          selIdx = budget.indexOf(selItem);
          if (selIdx >= 0) {
            budgetTable.getSelectionModel().setSelectionInterval(selIdx, selIdx);
          }
        }
  }
  
  /**
   * Picks a date range from totalTypeChoice, prorates each item's amount over it, converts the
   * result to the base currency, and sums it as income or expense.
   */
  private void updateTotals() {
    int startDate = 0;
    int endDate = 0;
    int today = Util.getStrippedDateInt();
    switch (totalTypeChoice.getSelectedIndex()) {
      case 0:
      default: {
        startDate = Util.firstDayInMonth(today);
        endDate = Util.lastDayInMonth(today);
        break;
      }
      case 1: {
        startDate = Util.firstDayInYear(today);
        endDate = Util.lastDayInYear(today);
        break;
      }
      case 2: {
        // Both rolling ranges end today. Each starts 30 or 365 days back through
        // Util.incrementDate.
        startDate = Util.incrementDate(today, 0, 0, -30);
        endDate = today;
        break;
      }
      case 3: {
        startDate = Util.incrementDate(today, 0, 0, -365);
        endDate = today;
      }
    }

    CurrencyType baseType = root.getCurrencyTable().getBaseType();
    long totalExp = 0;
    long totalInc = 0;
    // prorate each item over the selected period and sum it as income or expense
      for (int i=0; i<budget.getItemCount(); i++) {
        BudgetItem item = budget.getItem(i);
        float prorate = item.getIntervalProration(startDate, endDate);
        // Uses the absolute value, so sign never affects the totals; isIncome alone picks the
        // bucket. For example, amount -10000 with proration 0.5 gives 5000.
        long amt = Math.abs(Math.round((float)item.getAmount() * prorate));
        CurrencyType curr = item.getCurrency();
        // An item with no currency adds nothing to either total.
        amt = curr == null ? 0L : CurrencyUtil.convertValue(amt, curr, baseType);
        if (item.isIncome()) {
          totalInc += amt;
        } else {
          totalExp += amt;
        }
      }
    totalIncLabel.setText(baseType.formatFancy(totalInc, dec));
    totalExpLabel.setText(baseType.formatFancy(totalExp, dec));
  }
  
  private String formatItem(BudgetItem item) {
    Account category   = item.getTransferAccount();
    long amount        = item.getAmount();
    CurrencyType curr  = category == null ? root.getCurrencyTable().getBaseType() : category.getCurrencyType();
    Account acct       = item.getAccount();
    int intervalStart  = item.getIntervalStartDate();
    int intervalEnd    = item.getIntervalEndDate();
    
    boolean negative = amount < 0;
    if (negative) {
      amount = -amount;
    }
    StringBuffer sb = new StringBuffer();

    sb.append(curr.formatFancy(amount, '.'));
    sb.append(' ');
    sb.append(negative ? fromStr : toStr);
    sb.append(' ');
    sb.append(category);
    if (acct != null) {
      sb.append(' ');
      sb.append(negative ? toStr : fromStr);
      sb.append(' ');
      sb.append(acct);
    }
    int interval = item.getInterval();
    if (interval != 0) {
      sb.append(' ');
      sb.append(stringForInterval(interval));
    }
    if (intervalEnd > 0 && intervalEnd < 30000000) {
      sb.append(' ');
      String text = mdGUI.getStr("between_dates_x_and_y");
      text = StringUtils.replaceAll(text, "{x}", dateFmt.format(intervalStart));
      text = StringUtils.replaceAll(text, "{y}", dateFmt.format(intervalEnd));   
      sb.append(text);
    }
    else {
      sb.append(' ');
      String text = mdGUI.getStr("starting_on_date_x");
      text = StringUtils.replaceAll(text, "{x}", dateFmt.format(intervalStart)); 
      sb.append(text);
    }
    
    return sb.toString();
  }
  
  /**
   * Removes the selected row and keeps a selection near it. For example, deleting row 2 of 3
   * leaves 2 rows, so row 1 is selected. With no selection, nothing happens.
   */
  private void delItem() {
    int index = budgetTable.getSelectedRow();
    if (index < 0) {
      return;
    }
    BudgetItem item = budgetTableModel.getItemAtRow(index);
    budget.removeItem(item);
    budgetTableModel.fireTableRowsDeleted(index, index);
    // The same index now holds the row that followed. When the last row is deleted, the one before
    // it is selected instead. An emptied table keeps no selection.
    if (index < budgetTableModel.getRowCount()) {
      budgetTable.getSelectionModel().setSelectionInterval(index, index);
    }
    else if (index > 0) {
      budgetTable.getSelectionModel().setSelectionInterval(index-1, index-1);
    }
    updateTotals();
  }

  
  /**
   * The calculation window works on a clone, so cancelling leaves the budget untouched. Only a
   * confirmed window copies the result back, then the items are re-sorted and the totals
   * recomputed.
   */
  public void calculateBudget() {
    Budget tmpBudget = budget.cloneBudget();
    CalcBudgetWindow cbw = new CalcBudgetWindow(mdGUI, AwtUtil.getFrame(this), root,
                                                tmpBudget);
    if (cbw.showWindow()) {
      budget.setBudgetInfo(tmpBudget);
      budget.sortItems();
      budgetTableModel.fireTableDataChanged();
      updateTotals();
    }
  }
  
  public Budget getBudget() {
    return budget;
  }

  public JTable getBudgetTable() {
    return budgetTable;
  }

  /**
   * getItemAtRow returns null for -1, so this returns null when no row is selected.
   */
  public BudgetItem getSelectedBudgetItem() {
    return budgetTableModel.getItemAtRow(budgetTable.getSelectedRow());
  }
  
  /**
   * Ends any open cell edit first, so the value being typed reaches setValueAt before the name is
   * stored. Errors from that step are printed and do not stop the save.
   */
  public void saveBudget() {
    // finish any cell edit in progress before saving
    if (budgetTable.isEditing()) {
      try {
        TableCellEditor editor = budgetTable.getCellEditor(budgetTable.getEditingRow(), budgetTable.getEditingColumn());
        editor.stopCellEditing();
      }
      catch (Throwable t) {
        System.err.println("Error making sure budget editing was completed: " + t);
      }
    }

    budget.setName(nameField.getText());    
  }
  
  /**
   * Bridges the JTable and the panel's budget. Row i is budget item i, and columns are matched
   * against the panel's index fields instead of fixed numbers.
   */
  static class BudgetTableModel extends AbstractTableModel {

    final BudgetInfoPanel panel;

    public BudgetTableModel(BudgetInfoPanel panel) {
      this.panel = panel;
    }

    // TableModel implementation
    public int getRowCount() {
      return panel.budget.getItemCount();
    }

    public int getColumnCount() {
      return 6;
    }
    
    /**
     * Returns null for any row outside 0 to itemCount-1, so callers can pass a selection index of
     * -1 without a check.
     */
    public BudgetItem getItemAtRow(int row) {
      return row >= 0 && row < panel.budget.getItemCount() ? panel.budget.getItem(row) : null;
    } 

    public boolean isCellEditable(int row, int col) {
      return col != panel.DIRECTION_COLUMN && col != panel.NOTICE_COLUMN;
    }

    /**
     * Applies an edited value to the item, then refreshes the totals and the description. Values
     * are read as Account objects for the account and category columns, and as strings for the
     * rest.
     */
    public void setValueAt(Object value, int row, int col) {
      BudgetItem item = panel.budget.getItem(row);
      String strVal = String.valueOf(value);
      if (col == panel.ACCT_COLUMN) {
        item.setAccount((Account)value);
        // Sorting is put off until the current event has finished, so the table ends the edit
        // before the rows are reordered and the row numbers change.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            panel.updateSort();
          }
        });
      }
      else if (col == panel.CATEGORY_COLUMN) {
        item.setTransferAccount((Account)value);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            panel.updateSort();
          }
        });
      }
      else if (col == panel.AMOUNT_COLUMN) {
        // The amount is parsed in the currency of the category, or else the account, or else the
        // root account, the same order getValueAt uses to display it.
        Account cat = item.getTransferAccount();
        if (cat == null) {
          cat = item.getAccount();
        }
        if (cat == null) {
          cat = panel.root;
        }
        CurrencyType curr = cat.getCurrencyType();        
        boolean insertDec = panel.prefs.getBoolSetting("gui.quickdecimal", false);  
        long amt;
        // The input is parsed as a currency expression first. If that throws, it is parsed again
        // as a plain amount in the same currency.
        try {
          amt = StringUtils.parseCurrencyExpression(String.valueOf(value), panel.dec, 
              curr, panel.root.getCurrencyTable(), insertDec);
        }
        catch (Exception e) {
          amt = curr.parse(String.valueOf(value), panel.dec, panel.prefs.getBoolSetting("gui.quickdecimal", false));
        }
        item.setAmount(amt);
      }
      else if (col == panel.INTERVAL_COLUMN) {
        // The chosen label is looked up in intervalStr, and the code at the same position is
        // stored. A string that matches no label leaves the interval unchanged.
        for(int i=0; i<panel.intervalStr.length; i++) {
          if(strVal.equals(panel.intervalStr[i])) {
            item.setInterval(panel.intervalID[i]);
            break;
          }
        } 
      }
      else if (col == panel.START_COLUMN) { 
        item.setIntervalStartDate(panel.dateFmt.parseInt(strVal));
      }
      else if (col == panel.END_COLUMN) {
        // an empty end date means the item has no end
        if (strVal.trim().length() <= 0) {
          item.setIntervalEndDate(30000000);
        }
        else {
          item.setIntervalEndDate(panel.dateFmt.parseInt(strVal));
        }
      }
      panel.updateTotals();
      panel.updateItemDescription();
    }

    /**
     * Returns what each cell displays. Null account or category shows as localized "any" text, the
     * end date 30000000 shows as blank, and an unknown column gives "?".
     */
    public Object getValueAt(int row, int col) {
      BudgetItem item = panel.budget.getItem(row);
      Account category = item.getTransferAccount();      
      if (col == panel.NOTICE_COLUMN) {
        if (panel.conflictMap.containsKey(item)) {
          return panel.conflictIcon;
        }
        else {
          return "";
        }
      }
      else if (col == panel.DIRECTION_COLUMN) {
        // Only an income category shows the "from" word. Every other category, and no
        // category, shows "to".
        return category != null && category.getAccountType() == Account.ACCOUNT_TYPE_INCOME ? panel.fromStr : panel.toStr;
      } 
      else if (col == panel.ACCT_COLUMN) {
        Account acct = item.getAccount();
        if (acct == null) {
          return panel.mdGUI.getStr("any_acct");
        }
        else {
          return acct;
        }
      } 
      else if (col == panel.CATEGORY_COLUMN) {
        if (category == null) {
          return panel.mdGUI.getStr("any_category");
        }
        else {
          return category;
        }
      } 
      else if (col == panel.AMOUNT_COLUMN) {
        long amt = item.getAmount();
        // An item with no category shows its amount in the account's currency, or the root's.
        Account cat = category != null ? category : item.getAccount();
        if (cat == null) {
          cat = panel.root;
        }
        // formatSemiFancy with the user's decimal character is the text the amount editor starts
        // from, and setValueAt parses it back.
        return cat.getCurrencyType().formatSemiFancy(amt, panel.dec);
      } 
      else if (col == panel.INTERVAL_COLUMN) { 
        return panel.stringForInterval(item.getInterval());
      } 
      else if (col == panel.START_COLUMN) { 
        return panel.dateFmt.format(item.getIntervalStartDate());
      } 
      else if (col == panel.END_COLUMN) {
        int endDate = item.getIntervalEndDate(); 
        if (endDate == 30000000) {
          return "";
        }
        else {
          return panel.dateFmt.format(endDate);
        }
      } 
      return "?";
    }
  }
  
  /**
   * Turns an interval code into its label. Codes 0 to 10 use the matching position and 52 to 60
   * use positions 11 to 19; any other code gives "?".
   */
  public String stringForInterval(int interval) {
    String str;
    switch (interval) {
      case 0:
        str = intervalStr[0];
        break;
      case 1:
        str = intervalStr[1];
        break;
      case 2:
        str = intervalStr[2];
        break;
      case 3:
        str = intervalStr[3];
        break;        
      case 4:
        str = intervalStr[4];
        break;
      case 5:
        str = intervalStr[5];
        break;
      case 6:
        str = intervalStr[6];
        break;
      case 7:
        str = intervalStr[7];
        break;
      case 8:
        str = intervalStr[8];
        break;
      case 9:
        str = intervalStr[9];
        break;
      case 10:
        str = intervalStr[10];
        break;
      case 52:
        str = intervalStr[11];
        break;
      case 53:
        str = intervalStr[12];
        break;        
      case 54:
        str = intervalStr[13];
        break;
      case 55:
        str = intervalStr[14];
        break;
      case 56:
        str = intervalStr[15];
        break;
      case 57:
        str = intervalStr[16];
        break;
      case 58:
        str = intervalStr[17];
        break;
      case 59:
        str = intervalStr[18];
        break;
      case 60:
        str = intervalStr[19];
        break;
      default:
        str = "?";
        break;
    }
    return str;
  }
  
  /**
   * Draws the direction column in gray. An Icon value is shown as an icon with no text, and
   * anything else as its string.
   */
  static class DirectionCellRenderer extends DefaultTableCellRenderer 
                                     implements TableCellRenderer {
    
    private final BudgetInfoPanel panel;
    
    DirectionCellRenderer(BudgetInfoPanel panel) {
      this.panel = panel;
    }
    
    public Component getTableCellRendererComponent(JTable table, 
                                                   Object value, 
                                                   boolean isSelected, 
                                                   boolean hasFocus, 
                                                   int row, 
                                                   int column) {
      // The parent sets up colors, borders and selection state first. The icon, text and gray
      // foreground then override what it set.
      super.getTableCellRendererComponent(table, value, isSelected,
                                          hasFocus, row, column);
      if (value instanceof Icon) {
        setIcon((Icon)value);
        setText(null);
      }
      else {
        setIcon(null);
        setText(String.valueOf(value));
        
      }
      setForeground(Color.gray);
      return this;
    }
    
  }
}

/*
 * Shows the selected budget's actual expenses and income for a chosen interval as two bars in a
 * meter, set against budgeted amounts, with a per-category table in a popup. The constructor
 * builds the labels, the four interval radio items and the table, then restores the saved budget
 * and interval from the root's "sel_iyf_bdgt" and "sel_iyf_bdgt_int" parameters. Picking a budget
 * or interval, budget events and balance changes all lead to recalculate, which rebuilds
 * _budgetResults under calculationLock, updates the amount labels and repaints. The meter paints
 * from those results under the same lock. setActive must be called to attach or detach the account
 * and budget listeners.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetCalculationResults;
import com.pelnovia.apps.md.model.BudgetItemDetail;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.BudgetListener;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.SwingUtil;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A dashboard panel with the budget selector label on the left and the meter grid in the centre;
 * it listens to account and budget changes only while active.
 */
public class BudgetDashboardItem
  extends JPanel
  implements DashboardItem, AccountListener, BudgetListener
{
  private PelnoviaGUI mdGUI;
  private CurrencyType baseCurr;
  private RootAccount root;
  private BudgetList budgets;
  private Budget selectedBudget;
  /**
   * Tracks whether this item is registered as a listener, so setActive never adds or removes
   * listeners twice.
   */
  private boolean isActive = false;
  /**
   * Decimal separator passed to every formatFancy call; recalculate reloads it from preferences,
   * so a changed preference shows on the next calculation.
   */
  private char dec = '.';
  
  private JPanel graphPanel;
  private JLabel budgetLabel;
  private JLabel incAmtLabel;
  private JLabel expAmtLabel;
  private JLabel incLabel;
  private JLabel expLabel;
  private BudgetMeterComponent meterComp;
  
  private JRadioButtonMenuItem thisMonthMenuItem;
  private JRadioButtonMenuItem thisYearMenuItem;
  private JRadioButtonMenuItem last30DaysMenuItem;
  private JRadioButtonMenuItem last365DaysMenuItem;
  
  /**
   * Created once, at the first meter paint, sized from the meter's height at that moment, and kept
   * afterward.
   */
  private Font font = null;
  private Color lineColor = Color.black;
  
  /**
   * Guards _budgetResults so recalculate never swaps the results while the meter's paint is
   * reading them.
   */
  private final Object calculationLock = new Object();
  /**
   * Null when no budget is selected or before the first calculation; the meter, the table model,
   * the renderers and the detail popup all read it.
   */
  private BudgetCalculationResults _budgetResults = null;
  private Color expenseColor;
  private Color incomeColor;
  
  private final DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
  /**
   * Colours negative differences red; see DiffRenderer.
   */
  private final DefaultTableCellRenderer diffRenderer = new DiffRenderer();
  private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
  private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
  private AbstractTableModel budgetTableModel;
  
  private JTable detailTable;
  /**
   * Column indexes stay -1 until the constructor assigns 0 to 3 while building columnModel;
   * getColumnName compares against them.
   */
  private int NAME_COLUMN = -1;
  private int BDGT_AMT_COLUMN = -1;
  private int BDGT_ACTUAL_COLUMN = -1;
  private int BDGT_DIFF_COLUMN = -1;
  /**
   * A value of -1 means the header titles are not yet measured; preferencesUpdated resets it so
   * the next popup measures them again.
   */
  private int headerTitleWidth = -1;
  
  public BudgetDashboardItem(PelnoviaGUI theGUI, RootAccount theRoot) {
    super(new BorderLayout());
    
    mdGUI = theGUI;
    root = theRoot;
    baseCurr = root.getCurrencyTable().getBaseType();
    this.dec = mdGUI.getPreferences().getDecimalChar();
    graphPanel = new JPanel(new GridBagLayout());
    graphPanel.setOpaque(false);
    setOpaque(false);
    
    budgetLabel = new ToolbarLabel(" ");
    budgetLabel.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png"));
    // The text sits to the right of the selector icon.
    budgetLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    meterComp = new BudgetMeterComponent();
    

    // fixLabel strips the toolbar label border so the amounts and captions fit in the two meter
    // rows.
    incAmtLabel = fixLabel(new ToolbarLabel(" ", SwingConstants.RIGHT));
    expAmtLabel = fixLabel(new ToolbarLabel(" ", SwingConstants.RIGHT));
    incLabel = fixLabel(new ToolbarLabel(UiUtil.getLabelText(this.mdGUI, "graph_income"), SwingConstants.RIGHT));
    expLabel = fixLabel(new ToolbarLabel(UiUtil.getLabelText(this.mdGUI, "graph_expenses"), SwingConstants.RIGHT));
    

    // Amount and difference cells are right-aligned.
    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    diffRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    
    ButtonGroup intervalGroup = new ButtonGroup();
    // Recalculates first, then stores the interval as 0 to 3 (month, year, 30 days, 365 days), the
    // same codes the switch below reads back.
    ActionListener intervalActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        recalculate();
        if (thisMonthMenuItem.isSelected()) {
          root.setPreference("sel_iyf_bdgt_int", 0);
        } else if (thisYearMenuItem.isSelected()) {
          root.setPreference("sel_iyf_bdgt_int", 1);
        } else if (last30DaysMenuItem.isSelected()) {
          root.setPreference("sel_iyf_bdgt_int", 2);
        } else if (last365DaysMenuItem.isSelected()) {
          root.setPreference("sel_iyf_bdgt_int", 3);
        }
      }
    };
    thisMonthMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_month", "this_month", intervalActionListener));
    thisYearMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_year", "this_year", intervalActionListener));
    last30DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_30_days", "last_30_days", intervalActionListener));
    last365DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_365_days", "last_365_days", intervalActionListener));
    // The group makes the four items mutually exclusive, so recalculate finds exactly one of them
    // selected.
    intervalGroup.add(thisMonthMenuItem);
    intervalGroup.add(thisYearMenuItem);
    intervalGroup.add(last30DaysMenuItem);
    intervalGroup.add(last365DaysMenuItem);
    
    // A missing or unknown stored code falls back to this month.
    switch (root.getIntParameter("sel_iyf_bdgt_int", 0)) {
      case 1: 
        thisYearMenuItem.setSelected(true);
        break;
      case 2: 
        last30DaysMenuItem.setSelected(true);
        break;
      case 3: 
        last365DaysMenuItem.setSelected(true);
        break;
      default: 
        thisMonthMenuItem.setSelected(true);
    }
    Font labelFont = incAmtLabel.getFont();
    // The caption and amount labels share a font two points smaller than the label default, so two
    // rows fit beside the meter.
    labelFont = new Font(labelFont.getName(), labelFont.getStyle(), labelFont.getSize() - 2);
    incAmtLabel.setFont(labelFont);
    expAmtLabel.setFont(labelFont);
    incLabel.setFont(labelFont);
    expLabel.setFont(labelFont);
    
    budgets = root.getBudgetList();
    String budgetKey = root.getParameter("sel_iyf_bdgt", null);
    if (budgetKey != null) {
      selectedBudget = budgets.getBudgetWithKey(budgetKey);
    }
    add(budgetLabel, "West");
    add(graphPanel, "Center");
    // Grid layout: column 0 is a 6 px gap, column 1 holds the captions (expenses in row 0, income
    // in row 1), column 2 holds the meter spanning both rows and taking all spare width, and
    // column 3 holds the amounts.
    graphPanel.add(Box.createHorizontalStrut(6), GridC.getc(0, 0));
    graphPanel.add(expLabel, GridC.getc(1, 0).wy(1.0F).east());
    graphPanel.add(incLabel, GridC.getc(1, 1).wy(1.0F).east());
    graphPanel.add(meterComp, GridC.getc(2, 0).rowspan(2).wxy(1.0F, 1.0F).fillboth());
    graphPanel.add(expAmtLabel, GridC.getc(3, 0).wy(1.0F).east());
    graphPanel.add(incAmtLabel, GridC.getc(3, 1).wy(1.0F).east());
    


    // Pressing the budget label rebuilds and shows the option popup.
    MouseAdapter optionPopper = new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        togglePopup();
      }
    };
    budgetLabel.addMouseListener(optionPopper);
    

    // Rows are the results' item list, so the row count drops to 0 whenever _budgetResults is
    // null.
    budgetTableModel = new AbstractTableModel()
    {
      public int getRowCount() {
        return _budgetResults != null ? _budgetResults.getItemList().size() : 0;
      }
      
      public int getColumnCount()
      {
        return 4;
      }
      
      public String getColumnName(int col)
      {
        if (col == NAME_COLUMN)
          return mdGUI.getStr("category");
        if (col == BDGT_AMT_COLUMN)
          return mdGUI.getStr("bdgt_amt");
        if (col == BDGT_ACTUAL_COLUMN)
          return mdGUI.getStr("bdgt_actual");
        if (col == BDGT_DIFF_COLUMN) {
          return mdGUI.getStr("bdgt_diff");
        }
        return "";
      }
      
      public Object getValueAt(int row, int col)
      {
        try
        {
          // An empty result yields blank cells instead of an index error.
          if ((_budgetResults == null) || (_budgetResults.getItemList().isEmpty())) {
            return "";
          }
          BudgetItemDetail detail = _budgetResults.getItemList().get(row);
          
          if (col == NAME_COLUMN)
            return getBudgetItemName(detail);
          if (col == BDGT_AMT_COLUMN)
            return baseCurr.formatFancy(detail.getBudgeted(0), dec);
          if (col == BDGT_ACTUAL_COLUMN)
            return baseCurr.formatFancy(detail.getActual(0), dec);
          if (col == BDGT_DIFF_COLUMN) {
            return baseCurr.formatFancy(detail.getDiff(0), dec);
          }
          // Unknown columns and any exception give "?"; exceptions are logged to stderr, not
          // rethrown, so painting the table carries on.
          return "?";
        }
        catch (Exception e) {
          System.err.println("Error in budget detail table model: " + e);
        }
        return "?";
      }
    };
    // The indexes come out as NAME 0, AMT 1, ACTUAL 2 and DIFF 3; the last has no post-increment.
    // The starting widths of 50 and 10 are replaced by setDetailTableColumnSizes before each
    // popup.
    int colIdx = 0;
    TableColumn col;
    columnModel.addColumn(col = new TableColumn(NAME_COLUMN = colIdx++, 50, defaultRenderer, null));
    col.setHeaderValue(mdGUI.getStr("category"));
    columnModel.addColumn(col = new TableColumn(BDGT_AMT_COLUMN = colIdx++, 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_amt"));
    columnModel.addColumn(col = new TableColumn(BDGT_ACTUAL_COLUMN = colIdx++, 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_actual"));
    columnModel.addColumn(col = new TableColumn(BDGT_DIFF_COLUMN = colIdx, 10, diffRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_diff"));
    
    detailTable = new JTable(budgetTableModel);
    // Replaces the columns JTable created from the model with the ones above, so the renderers and
    // header texts apply.
    detailTable.setColumnModel(columnModel);
    // Dragging a column edge trades width only with its neighbour, keeping the popup width fixed.
    detailTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    
    // Pressing anywhere on the graph area opens the per-category detail popup.
    MouseAdapter detailPopper = new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        showDetailPopup();
      }
    };
    graphPanel.addMouseListener(detailPopper);
    
    // budgetSelected sets the label and runs the first calculation. preferencesUpdated sets
    // lineColor and the bar colours that the meter's paint needs.
    budgetSelected();
    
    preferencesUpdated();
  }
  
  /**
   * Items with no category are labelled with the "any_category" string.
   */
  private String getBudgetItemName(BudgetItemDetail detail) {
    if (detail.getCategory() == null)
      return mdGUI.getStr("any_category");
    return detail.getCategory().getFullAccountName();
  }
  
  private JLabel fixLabel(JLabel label) {
    label.setBorder(null);
    return label;
  }
  
  /**
   * One popup is reused across openings; removeAll clears the old items, so the budget list always
   * matches the current BudgetList.
   */
  JPopupMenu optionPopup = null;
  
  private void togglePopup()
  {
    JPopupMenu popup;
    if (optionPopup == null) {
      optionPopup = new JPopupMenu();
    } else
      optionPopup.removeAll();
    popup = optionPopup;
    
    // The separator is added only when at least one budget was listed.
    boolean hasBudgets = false;
    for (int i = 0; i < budgets.getBudgetCount(); i++) {
      popup.add(new JMenuItem(new SelectBudgetAction(budgets.getBudget(i))));
      hasBudgets = true;
    }
    if (hasBudgets)
      popup.addSeparator();
    // The same four radio items are added on every opening, so their selection and group stay
    // intact between openings.
    popup.add(thisMonthMenuItem);
    popup.add(thisYearMenuItem);
    popup.add(last30DaysMenuItem);
    popup.add(last365DaysMenuItem);
    popup.addSeparator();
    // The last entry opens the full budget tool instead of choosing anything here.
    popup.add(new MDAction(mdGUI, "budgets...", "budgets...", null) {
      public void actionPerformed(ActionEvent evt) {
        mdGUI.showBudgetTool();
      }
      
    });
    popup.show(budgetLabel, 0, budgetLabel.getHeight());
  }
  
  private void showDetailPopup()
  {
    // With no budget selected the results stay null after recalculating, and no popup is shown.
    if (_budgetResults == null) {
      recalculate();
    }
    if ((_budgetResults == null) || (_budgetResults.getItemList().isEmpty())) {
      return;
    }
    JPopupMenu popup = new JPopupMenu();
    popup.setLayout(new BorderLayout());
    
    // Notifies the table of the current rows before measuring, so column sizes and preferred size
    // reflect this result.
    budgetTableModel.fireTableDataChanged();
    setDetailTableColumnSizes();
    
    JScrollPane scrollPane = new JScrollPane(detailTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    popup.add(scrollPane, "Center");
    
    // Size is the table's preferred size plus header height. Height is capped at max(500, half the
    // root pane height) plus 8. Width is the table plus scrollbar width, capped at the graph panel
    // width, plus 20. Example: table 300x900, header 20, root pane 1200 high, scrollbar 15, graph
    // panel 400 wide gives a height of min(600, 920) + 8 = 608 and a width of min(400, 315) + 20 =
    // 335.
    Dimension dim = detailTable.getPreferredSize();
    
    dim.height += detailTable.getTableHeader().getPreferredSize().height;
    

    int maxWidth = graphPanel.getWidth();
    JRootPane topLevel = SwingUtil.getRootPane(this);
    int rootHeight = topLevel != null ? topLevel.getHeight() / 2 : 500;
    int maxHeight = Math.max(500, rootHeight);
    dim.height = (Math.min(maxHeight, dim.height) + 8);
    int scrollWidth = UIManager.getInt("ScrollBar.width");
    dim.width = (Math.min(maxWidth, dim.width + scrollWidth) + 20);
    popup.setPreferredSize(dim);
    
    popup.show(graphPanel, 0, graphPanel.getHeight());
  }
  
  /**
   * Sizes columns from measured text and returns early while the component has no graphics
   * context. The name column fits the widest header title or nonblank item name. The three amount
   * columns share the width of the largest absolute actual or budgeted amount, formatted as
   * negative so a sign is included in the sample, and are never narrower than the header titles.
   */
  private void setDetailTableColumnSizes() {
    if (_budgetResults == null)
      return;
    Font font = defaultRenderer.getFont();
    if (font == null)
      return;
    FontMetrics fm = defaultRenderer.getFontMetrics(font);
    if (fm == null)
      return;
    // getGraphics gives a new context, disposed at the end; no return comes between getting and
    // disposing it.
    Graphics graphics = getGraphics();
    if (graphics == null) {
      return;
    }
    if (headerTitleWidth < 0) {
      headerTitleWidth = getHeaderTitleWidth(fm, graphics);
    }
    int maxWidth = headerTitleWidth;
    long maxAmount = 0L;
    Iterator<BudgetItemDetail> it = _budgetResults.getItemList().iterator();
    while (it.hasNext()) {
      BudgetItemDetail detail = it.next();
      String name = getBudgetItemName(detail);
      if (!StringUtils.isBlank(name))
      {


        maxWidth = Math.max(getColumnStringWidth(fm, graphics, name), maxWidth);
        maxAmount = Math.max(Math.abs(detail.getActual(0)), maxAmount);
        maxAmount = Math.max(Math.abs(detail.getBudgeted(0)), maxAmount);
      }
    }
    columnModel.getColumn(NAME_COLUMN).setPreferredWidth(maxWidth);
    
    String largestAmount = baseCurr.formatFancy(-maxAmount, dec);
    int amountWidth = Math.max(headerTitleWidth, getColumnStringWidth(fm, 
      graphics, largestAmount));
    columnModel.getColumn(BDGT_AMT_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_ACTUAL_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_DIFF_COLUMN).setPreferredWidth(amountWidth);
    graphics.dispose();
  }
  
  /**
   * Returns the widest of the four column titles, so every column can at least show its header.
   */
  private int getHeaderTitleWidth(FontMetrics fm, Graphics graphics) {
    int maxWidth = getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_AMT_COLUMN));
    
    maxWidth = Math.max(maxWidth, 
      getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_ACTUAL_COLUMN)));
    maxWidth = Math.max(maxWidth, 
      getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_DIFF_COLUMN)));
    maxWidth = Math.max(maxWidth, 
      getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(NAME_COLUMN)));
    return maxWidth;
  }
  
  /**
   * Rounds the measured width up and adds 6 px of padding, for example 41.2 becomes 42 + 6 = 48.
   */
  private static int getColumnStringWidth(FontMetrics fm, Graphics graphics, String text)
  {
    double width = fm.getStringBounds(text, graphics).getWidth();
    return (int)Math.ceil(width) + 6;
  }
  
  /**
   * The key is saved only for a real budget, so clearing the selection leaves the previously
   * stored key in place.
   */
  private void budgetSelected() {
    Budget b = selectedBudget;
    budgetLabel.setText(b == null ? mdGUI.getStr("no_bdgt_selected") : b.getName());
    if (b != null) {
      root.setPreference("sel_iyf_bdgt", b.getKey());
    }
    recalculate();
  }
  
  /**
   * Backs one popup menu item per budget, labelled with the budget's name; choosing it makes that
   * budget the selection.
   */
  public class SelectBudgetAction extends AbstractAction {
    Budget budget;
    
    SelectBudgetAction(Budget b) { budget = b;
      putValue("Name", b.getName());
    }
    
    public void actionPerformed(ActionEvent evt) {
      selectedBudget = budget;
      budgetSelected();
    }
  }
  
  /**
   * Only a change of state registers or unregisters. Becoming active recalculates to pick up
   * changes made while the listeners were detached.
   */
  public void setActive(boolean isActive)
  {
    if (isActive == this.isActive) {
      return;
    }
    if (isActive) {
      root.addAccountListener(this);
      budgets.addListener(this);
      recalculate();
    } else {
      root.removeAccountListener(this);
      budgets.removeListener(this);
    }
    this.isActive = isActive;
  }
  

  /**
   * Adding, deleting or modifying accounts is ignored; only balance changes trigger recalculation.
   */
  public void accountAdded(Account parentAccount, Account newAccount) {}
  

  public void accountBalanceChanged(Account a)
  {
    recalculate();
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount) {}
  
  public void accountModified(Account a) {}
  
  /**
   * Resets the colours and forces header titles to be measured again; it does not repaint by
   * itself.
   */
  public void preferencesUpdated()
  {
    lineColor = mdGUI.getColors().headerBG.darker();
    expenseColor = Color.blue;
    incomeColor = Color.green;
    headerTitleWidth = -1;
  }
  
  public void budgetAdded(Budget budget) {
    recalculate();
  }
  
  public void budgetListModified(BudgetList budgetList) {
    recalculate();
  }
  
  public void budgetModified(Budget budget) {
    recalculate();
  }
  
  /**
   * Clears the selection only when the removed budget was the selected one; budgetSelected
   * refreshes the label and results either way.
   */
  public void budgetRemoved(Budget budget) {
    if (budget == selectedBudget) {
      selectedBudget = null;
    }
    budgetSelected();
  }
  



  /**
   * With no budget the results stay null and the meter draws empty. Otherwise it derives the
   * interval from the selected radio item: the current month or year, or today back 30 or 365 days
   * up to today. It recomputes the results and refreshes baseCurr and dec so a currency or decimal
   * change is picked up. It then rewrites both amount labels.
   */
  public void recalculate()
  {
    synchronized (calculationLock) {
      _budgetResults = null;
      Budget b = selectedBudget;
      if (b == null) {
        repaint();
        return;
      }
      int today = Util.getStrippedDateInt();
      
      int startDate = today;
      int endDate = today;
      if (thisMonthMenuItem.isSelected()) {
        startDate = Util.firstDayInMonth(today);
        endDate = Util.lastDayInMonth(today);
      } else if (thisYearMenuItem.isSelected()) {
        startDate = Util.firstDayInYear(today);
        endDate = Util.lastDayInYear(today);
      } else if (last30DaysMenuItem.isSelected()) {
        startDate = Util.incrementDate(today, 0, 0, -30);
        endDate = today;
      } else if (last365DaysMenuItem.isSelected()) {
        startDate = Util.incrementDate(today, 0, 0, -365);
        endDate = today;
      }
      _budgetResults = b.calculate(startDate, endDate, false, false);
      
      baseCurr = root.getCurrencyTable().getBaseType();
      dec = mdGUI.getPreferences().getDecimalChar();
      expAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualExpenses(0), dec));
      incAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualIncome(0), dec));
      

    }
    // Repaints outside the lock, so the paint's own wait on calculationLock cannot stall this
    // thread.
    repaint();
  }
  
  /**
   * Draws expenses in the top half and income in the bottom half, scaled so the results' max value
   * fills the graph width. Budget targets appear as tick lines, and overspending or income
   * shortfall is hatched red.
   */
  class BudgetMeterComponent extends JComponent {
    BudgetMeterComponent() {}
    
    public void paint(Graphics g) {
      Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D)g : null;
      
      int width = getWidth();
      int height = getHeight();
      int halfHeight = height / 2;
      // Font size is min(12, halfHeight - 1), fixed at the first paint.
      if (font == null) {
        Font oldFont = g.getFont();
        font = new Font(oldFont.getName(), 0, Math.min(12, halfHeight - 1));
      }
      g.setFont(font);
      
      // The axis sits at x = 4, the bars start at x = 5, and 7 px are kept on the right. For a
      // width of 120 this gives graphWidth = 113 - 5 = 108.
      int strWidth = 4;
      g.setColor(lineColor);
      g.drawLine(strWidth, 3, strWidth, height - 3);
      strWidth++;
      width -= 7;
      
      synchronized (calculationLock) {
        long maxValue = _budgetResults != null ? _budgetResults.getMaxValue(0) : 0L;
        int graphWidth = width - strWidth;
        // Under 10 px only the axis is drawn.
        if (graphWidth < 10)
          return;
        // Pixels per unit: with graphWidth 108 and a max of 5400 the ratio is 0.02, so expenses of
        // 2700 give a 54 px bar.
        float graphRatio = graphWidth / (float)maxValue;
        
        int actualExpX = _budgetResults != null ? Math.round((float)_budgetResults.getActualExpenses(0) * graphRatio) : 0;
        // Income is clamped at 0 so a negative total never gives a negative rectangle width.
        int actualIncX = _budgetResults != null ? Math.max(0, Math.round((float)_budgetResults.getActualIncome(0) * graphRatio)) : 0;
        
        int budExpX = _budgetResults != null ? Math.round((float)_budgetResults.getBudgetedExpenses(0) * graphRatio) : 0;
        int budIncX = _budgetResults != null ? Math.round((float)_budgetResults.getBudgetedIncome(0) * graphRatio) : 0;
        
        // Uses a vertical gradient from brighter to darker when Graphics2D is available, and a
        // flat fill otherwise. Each bar is halfHeight - 5 high, at y = 3 and y = halfHeight + 3.
        if (g2 != null) {
          g2.setPaint(new GradientPaint(0.0F, 3.0F, expenseColor.brighter(), 0.0F, halfHeight - 5, expenseColor.darker()));
          
          g2.fillRect(strWidth, 3, actualExpX, halfHeight - 5);
          g2.setPaint(new GradientPaint(0.0F, halfHeight + 3, incomeColor.brighter(), 0.0F, height - 5, incomeColor.darker()));
          
          g2.fillRect(strWidth, halfHeight + 3, actualIncX, halfHeight - 5);
        } else {
          g.setColor(expenseColor);
          g.fillRect(strWidth, 3, actualExpX, halfHeight - 5);
          g.setColor(incomeColor);
          g.fillRect(strWidth, halfHeight + 3, actualIncX, halfHeight - 5);
        }
        

        // Overspend is hatched from the budget mark to the end of the actual bar, only for a
        // nonzero budget. Example: budExpX 40 and actualExpX 54 give 14 px starting at x = 45.
        int overExpX = actualExpX - budExpX;
        if ((_budgetResults != null) && (_budgetResults.getBudgetedExpenses(0) != 0L) && (overExpX > 0))
          AwtUtil.drawHashOverArea(g2, Color.red, strWidth + budExpX, 3, overExpX, halfHeight - 5);
        // An income shortfall is hatched from the end of the actual bar up to the budgeted mark.
        int underIncX = budIncX - actualIncX;
        
        if ((_budgetResults != null) && (_budgetResults.getBudgetedIncome(0) != 0L) && (underIncX > 0)) {
          AwtUtil.drawHashOverArea(g2, Color.red, strWidth + actualIncX, halfHeight + 3, underIncX, halfHeight - 5);
        }
        // Budget targets are vertical ticks in their own half, drawn only when that budget is
        // nonzero.
        g.setColor(lineColor);
        if ((_budgetResults != null) && (_budgetResults.getBudgetedExpenses(0) != 0L)) {
          g.drawLine(strWidth + budExpX, 2, strWidth + budExpX, halfHeight);
        }
        if ((_budgetResults != null) && (_budgetResults.getBudgetedIncome(0) != 0L)) {
          g.drawLine(strWidth + budIncX, halfHeight, strWidth + budIncX, height - 2);
        }
        
        // The centre line between the halves reaches the longer of the two budget marks.
        int maxBar = Math.max(budExpX, budIncX);
        if (maxBar > 0) {
          g.drawLine(strWidth, halfHeight, strWidth + maxBar, halfHeight);
        }
      }
    }
  }
  
  public JComponent getComponent() {
    return this;
  }
  
  /**
   * Colours the difference column red when an item's difference is negative, unless the row is
   * selected. It also sets the default colour back for other cells, because one renderer component
   * is reused across cells.
   */
  private class DiffRenderer extends DefaultTableCellRenderer {
    private final Color _defaultForeground;
    
    DiffRenderer() { _defaultForeground = UIManager.getColor("Label.foreground"); }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JLabel result = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (!isSelected) {
        if (column == BDGT_DIFF_COLUMN) {
          BudgetItemDetail detail = _budgetResults.getItemList().get(row);
          result.setForeground(detail.getDiff(0) < 0L ? Color.RED : _defaultForeground);
        }
      }
      return result;
    }
  }
}

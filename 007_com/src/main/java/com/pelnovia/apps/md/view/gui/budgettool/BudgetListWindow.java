/*
 * Shows a non-modal dialog listing every non-null budget of an account book, with buttons to
 * create, edit, rename, duplicate, print and delete the selected budget. The constructor registers
 * the window as a listener on the book's budget list and goneAway removes it, so changes made from
 * anywhere rebuild or patch the list model. Every button click goes through actionPerformed, which
 * dispatches on the event source to one handler per button. The static editBudget and report
 * helpers need no window: editBudget edits a copy of a budget's items in a dialog, and the report
 * helpers turn the panel's budget table into a six-column report for printing or the clipboard.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GenericDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.budget.view.NewBudgetPanel;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.RecordRow;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * 
 * This is the "budget list" window.
 *
 * Allows the user to select budgets, and do global-ish things to them.
 */
public class BudgetListWindow extends SecondaryDialog implements ActionListener, BudgetListener {
  
  /**
   * Stays null during the first rebuildBudgetList call in the constructor, which is why
   * rebuildBudgetList checks it before reading or restoring the selection.
   */
  private JList budgetList;
  
  private AccountBook book;
  /**
   * The book's budget list, which this window listens to from construction until goneAway.
   */
  private BudgetList budgets;
  
  /**
   * Mirrors budgets: it is rebuilt whole when a budget is added or the list changes, and patched
   * in place when one budget is removed or modified.
   */
  private DefaultListModel<Budget> budgetListModel;
  
  private JButton editButton, renameButton, copyButton, newButton, delButton, printButton;
  
  
  public BudgetListWindow(PelnoviaGUI theGUI, JFrame parent, AccountBook book) {
    super(theGUI, parent, theGUI.getStr("budget_list_win_title"), false);
    this.book = book;
    this.budgets = book.getBudgets();
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    
    editButton = new JButton(theGUI.getStr("edit..."));
    copyButton = new JButton(theGUI.getStr("make_duplicate")+"...");
    renameButton = new JButton(theGUI.getStr("rename___"));
    delButton = new JButton(theGUI.getStr("delete")+"...");
    newButton = new JButton(theGUI.getStr("new..."));
    printButton = new JButton(theGUI.getStr("report_print"));
    
    budgetListModel = new DefaultListModel<Budget>();
    // The model is filled before the JList exists, so this first rebuild has no selection to
    // restore.
    rebuildBudgetList();
    budgetList = new JList<Budget>(budgetListModel);
    // Must be balanced by removeListener in goneAway, or the closed window keeps receiving budget
    // callbacks.
    budgets.addListener(this);
    JScrollPane jsp = new JScrollPane(budgetList, 
                                      ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
                                      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // The list sits in column 0 with both weights at 1.0, so it takes the extra space when the
    // dialog grows, while the buttons stack in column 2.
    p.add(jsp, AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1,10, true, true));
    // Keeps column 0 at least 110 pixels wide even when every budget name is short.
    p.add(Box.createHorizontalStrut(110), GridC.getc().xy(0,2));
    
    // y starts at 1 so the first button lines up with the top of the list; the buttons take rows 1
    // to 6, and the final strut with vertical weight 1.0 takes row 7 and pushes them to the top.
    int y=1;
    p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, 0.0f, 0.0f, 1,1, false, false));
    p.add(newButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(editButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(renameButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(copyButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(printButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(delButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1,1, true, true));
    p.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(2, y++, 0.0f, 1.0f, 1,1, true, true));
    
    getContentPane().add(p);
    
    budgetList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount()==2) {
          // A double-click opens the selected budget in the main budget view, deferred with
          // invokeLater until the mouse event has finished.
          SwingUtilities.invokeLater(() -> mdGUI.showBudget(getSelectedBudget()));
        }
      }
    });
    
    editButton.addActionListener(this);
    renameButton.addActionListener(this);
    copyButton.addActionListener(this);
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    printButton.addActionListener(this);

    try {
      pack();
    } catch (Exception ex) {
    }
    Dimension prefsz = getPreferredSize();
    // The packed preferred size, enlarged by 20 pixels wide and 40 tall, is passed along with the
    // keys under which the dialog's size and location are remembered.
    setRememberSizeLocationKeys("gui.budget_list_size", 
                                "gui.budget_list_location", new Dimension(prefsz.width+20, prefsz.height+40));
  }
  
  @Override
  public void goneAway() {
    budgets.removeListener(this);
  }
  
  /** 
   * Pops up a dialog to edit a budget. Returns true if edits were made.
   */
  public static boolean editBudget(final PelnoviaGUI mdGui, 
                                   AccountBook book, 
                                   Component parent, 
                                   Budget budget) {
    // The panel edits the copy from makeEditingCopy, and saveBudget is reached only when the
    // dialog is not cancelled.
    BudgetItemList clonedBudget = budget.getItemList().makeEditingCopy();
    final BudgetInfoPanel bip = new BudgetInfoPanel(mdGui, book, clonedBudget);
    
    // the parent's graphics are used to measure the report text
    final Graphics2D graphics = (Graphics2D)parent.getGraphics();
  
    // extra dialog buttons for printing and copying to the clipboard
    JButton printButton = new JButton(mdGui.getStr("report_print"));
    printButton.addActionListener(new ActionListener() { 
      @Override
      public void actionPerformed(ActionEvent event) { doPrintBudget(bip, mdGui, graphics); }
    });

    JButton copyButton = new JButton(mdGui.getStr("copy_to_clipboard"));
    copyButton.addActionListener(new ActionListener() { 
      @Override
      public void actionPerformed(ActionEvent event) { doCopyBudgetToClipboard(bip, mdGui, graphics); }
    });
    
    int answer = GenericDialog.showDialog(mdGui.getStr("edit_budget_win_title"), bip, 3,
        parent, mdGui.getResources(), new JButton[] {printButton, copyButton});
        
    // Answer 2 is treated as cancel; any other answer saves the panel's edits and returns true.
    if(2==answer) {
      return false; //cancelled
    }
  
    bip.saveBudget();
  
    return true;
  }
  
  private static void doPrintBudget(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
    try {
      // The report is built from the panel's current table, so edits not yet saved appear in the
      // printout.
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.printReport(mdGUI, viewer, false, true);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage(e);
    }
    
  }
  
  private static void doCopyBudgetToClipboard(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
    try {
      // Builds the same report as doPrintBudget but hands it to the clipboard, with errors shown
      // to the user the same way.
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.copyReport(mdGUI, viewer, null);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage(e);
    }
  }

  
  
  /**
   * Generates a report from the budget in the BudgetInfoPanel.
   */
  private static ReportViewer generateBudgetReport(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
  
    // Decides whether the category column shows the full account path or just the account name,
    // with true passed as the default.
    final boolean fullName = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
    
    JTable table = bip.getBudgetTable();
    Budget budget = bip.getBudget();
    
    Report rpt=new Report(new String[] {
          mdGUI.getStr("amount"),
          "    ",      // blank column
          mdGUI.getStr("category"),
          mdGUI.getStr("bdgti_interval"),
          mdGUI.getStr("graph_begindate"),
          mdGUI.getStr("graph_enddate"),
      }
    );
    rpt.setTitle(budget.getName());

    FontMetrics fm = graphics.getFontMetrics();
    int[] widths = new int[6];
    for (int column = 0; column < 6; column++) {
      widths[column] = measureStringWidth(rpt.getColumnName(column), graphics, fm);
    }
      
      // Each table row becomes one report row: columns 0, 1, 3, 4 and 5 are read as strings, and
      // column 2 holds an Account that is turned into text according to fullName.
      for (int row=0; row < table.getRowCount(); row++) {
        String[] cellText = new String[] {
          (String) table.getValueAt(row, 0),
          (String) table.getValueAt(row, 1),
          fullName ? ((Account)table.getValueAt(row, 2)).getFullAccountName() : ((Account)table.getValueAt(row, 2)).getAccountName(),
          (String) table.getValueAt(row, 3),
          (String) table.getValueAt(row, 4),
          (String) table.getValueAt(row, 5),
        };
        for (int column = 0; column < 6; column++) {
          widths[column] = Math.max(widths[column], measureStringWidth(cellText[column], graphics, fm));
        }
        
        RecordRow rowDef=new RecordRow(cellText,
            new byte[] {2, 4, 1, 4, 4, 4},
            new byte[] {1, 5, 1, 1, 1, 1},
            null,
            null
          );
        rpt.addRow(rowDef);
      }
      
    ReportViewer viewer = new ReportViewer(mdGUI);
    // The report is converted with convertToNewReport before the viewer gets it, and callers print
    // or copy that viewer.
    viewer.setReport(rpt.convertToNewReport());
    return viewer;
  }
  
  private static int measureStringWidth(String text, Graphics2D graphics, FontMetrics fm) {
    return (int) fm.getStringBounds(text, graphics).getWidth();
  }
  
  private void printButtonPressed() {
    Budget budget = getSelectedBudget();
    if(budget==null) {
      getToolkit().beep();
      return;
    }
  
    // Unlike editBudget, this panel gets the budget's own item list rather than an editing copy,
    // and it is never placed in a dialog; it only supplies the table for the report.
    BudgetInfoPanel bip = new BudgetInfoPanel(mdGUI, book, budget.getItemList());
    doPrintBudget(bip, mdGUI, (Graphics2D)this.getGraphics());
    
  }
  
  private void copyButtonPressed() {
    Budget budget = getSelectedBudget();
    
    if(budget==null) {
      getToolkit().beep();
      return;
    }
    
    // The copy is named from the localized prefix plus the old name, for example "Copy of Home"
    // for a budget named "Home".
    Budget clonedBudget = budget.duplicateAsNew(mdGUI.getStr("copy_of")+" "+budget.getName());
    
    // Only old-style copies open the edit dialog right away; a new-style copy is just selected in
    // the list.
    if(!clonedBudget.isNewStyle()) editBudget(mdGUI, book, this, clonedBudget);
    budgetList.setSelectedValue(clonedBudget, true);
  }
  
  private void renameButtonPressed() {
    Budget budget = getSelectedBudget();
    
    if(budget==null) {
      getToolkit().beep();
      return;
    }
    
    String oldName = budget.getName();
    String newName = JOptionPane.showInputDialog(this,
        mdGUI.strings().enter_budget_name+":\n\n  "+oldName+"\n", oldName);
    // Blank input and an unchanged name both leave the budget as it was.
    if (StringUtils.isBlank(newName)) return;
    if (newName.equals(oldName)) return;
    
    budget.setName(newName);
    budget.syncItem();
    budgetList.setSelectedValue(budget, true);
  }
  
  private void editButtonPressed() {
    Budget budget = getSelectedBudget();
    
    if(budget==null) {
      getToolkit().beep();
      return;
    }
    
    // A new-style budget opens in the main budget view and this window closes; an old-style budget
    // is edited in the dialog from editBudget while this window stays open.
    if (budget.isNewStyle()) {
      // budget is new style, invoke new budget gui
      SwingUtilities.invokeLater(() -> mdGUI.showBudget(budget));
      goAway();
    } else {
      editBudget(mdGUI, book, this, budget);
    }
  }
  
  private void newButtonPressed() {
    // The budget is created before the dialog is shown, but it is added to the book only when the
    // dialog returns a name, so a cancelled dialog discards it.
    Budget newBudget = new Budget(book);
    NewBudgetPanel dialog = new NewBudgetPanel(mdGUI,
            null, budgets, NewBudgetPanel.PeriodSelection.ENABLE);
    dialog.showNewBudgetDialog(AwtUtil.getFrame(getParent()));
    String newBudgetName = dialog.getBudgetName();
    if(newBudgetName!=null) {
      newBudget.setName(newBudgetName);
      newBudget.setPeriodType(dialog.getPeriodType());
      budgets.addBudget(newBudget);
      // select budget we have created
      budgetList.setSelectedValue(newBudget, true);
    }
  }
  
  
  /** Returns the selected budget, or null if none is selected. */
  public Budget getSelectedBudget() {
    return (Budget) budgetList.getSelectedValue();
  }
  
  private void delButtonPressed() {
    Budget budget = getSelectedBudget();
    
    if(budget==null) {
      getToolkit().beep();
      return;
    }

    // The budget is removed only when the user confirms; the list entry then goes through the
    // budgetRemoved callback.
    if(mdGUI.askQuestion(BudgetListWindow.this, "", mdGUI.getStr("delete_budget_q"))) {
      budgets.removeBudget(budget);
    }
  }
  
  
  @Override
  public void actionPerformed(ActionEvent evt) {
    // Sources are compared by identity against the six buttons, and any other source is ignored.
    Object src = evt.getSource();
    
    if(src==editButton) {
      editButtonPressed();
    } else if(src==copyButton) {
      copyButtonPressed();
    } else if(src==renameButton) {
      renameButtonPressed();
    } else if(src==newButton) {
      newButtonPressed();
    } else if(src==delButton) {
      delButtonPressed();
    } else if(src==printButton) {
      printButtonPressed();
    }
  }
  
  // ==============================
  // BUDGET LIST-RELATED CALLBACKS
  // ==============================
  
  private void rebuildBudgetList() {
    // The selection is remembered as an object and restored after the rebuild only if the model
    // still contains an equal budget.
    Object selVal = budgetList==null ? null : budgetList.getSelectedValue();
    
    budgetListModel.removeAllElements();
    for (Budget b : budgets.getAllBudgets()) {
      // Null entries from getAllBudgets are skipped so the list never shows an empty row.
      if(b==null) continue;
      budgetListModel.addElement(b);
    }
    
    if(selVal!=null && budgetList!=null && budgetListModel.contains(selVal)) {
      budgetList.setSelectedValue(selVal, true);
    }
  }

  @Override
  public void budgetListModified(BudgetList budgetList) {
    // Any change to the whole list triggers a full rebuild, which keeps the current selection.
    rebuildBudgetList();
  }

  @Override
  public void budgetAdded(Budget budget) {
    // An added budget may appear anywhere in getAllBudgets, so the model is rebuilt instead of
    // appending.
    rebuildBudgetList();
  }

  @Override
  public void budgetRemoved(Budget budget) {
    // Only the removed entry is dropped, and the selection moves to whatever now sits at the same
    // index: removing index 2 of 5 selects the budget that was at index 3, while removing the last
    // entry selects nothing new.
    int idx = budgetListModel.indexOf(budget);
    if(idx>=0) {
      if(budgetListModel.remove(idx) != null) {
        if(idx < budgetListModel.getSize()) budgetList.setSelectedIndex(idx);
      }
    }
  }

  @Override
  public void budgetModified(Budget budget) {
    int idx = budgetListModel.indexOf(budget);
    // Setting the same object back at its index makes the list repaint that row, so a changed name
    // shows without a rebuild.
    if(idx>=0) budgetListModel.set(idx, budget);
  }
  
}

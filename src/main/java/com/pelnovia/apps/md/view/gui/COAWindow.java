/*
 * Shows a chart of accounts as a table that flattens the account tree under a root account into
 * rows. Only accounts accepted by a filter appear, and the tree is entered only below expanded
 * accounts. The inner table model keeps that row list in tree order and listens to the root
 * account and to the preferences so that it can reload or repaint rows as things change. Buttons,
 * popup menus and double clicks pass the chosen account to the GUI's create, edit, delete and open
 * calls. A printable draws the same rows page by page. The window saves its size and position
 * under a key prefix. goneAway must be called to detach the model's listeners.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The constructor arguments set which accounts are listed, which types new accounts may take and
 * whether balance columns appear. actionPerformed handles every MDAction created here.
 */
public class COAWindow extends SecondaryFrame implements java.awt.event.ActionListener {
  /**
   * Pixel gap between printed columns. calculateInfo subtracts it from the page width, and
   * printPage adds it after each column.
   */
  private int COLUMN_SPACING = 4;

  private RootAccount rootAccount;
  private JTable acctTable;
  private AcctFilter acctSearch;
  private COATableModel tableModel;
  /**
   * The constructor replaces this value. It prefixes the w, h, x and y window settings and is also
   * the print settings key.
   */
  private String prefPrefix = "gui.acct_win_";
  /**
   * When false the model reports only two columns, so the code that touches columns 2 and 3 is
   * guarded by this flag.
   */
  private boolean showBalances = true;

  private MDAction newAction;
  private MDAction editAction;
  private MDAction deleteAction;
  private MDAction openAction;
  private MDAction doneAction;
  private MDAction printAction;

  private JButton doneButton;

  private AccountTreeCellRenderer cellRenderer;

  private Frame thisWindow;

  /**
   * The constructor replaces this default. It is passed unchanged to createAccount from the button
   * and the popup.
   */
  private int[] newAccountTypes = { Account.ACCOUNT_TYPE_BANK, Account.ACCOUNT_TYPE_CREDIT_CARD,
    Account.ACCOUNT_TYPE_INVESTMENT, Account.ACCOUNT_TYPE_SECURITY, Account.ACCOUNT_TYPE_ASSET,
    Account.ACCOUNT_TYPE_LIABILITY, Account.ACCOUNT_TYPE_LOAN, Account.ACCOUNT_TYPE_EXPENSE,
    Account.ACCOUNT_TYPE_INCOME };

  /**
   * The fields used by the model (root, filter, balance flag) are set before the model is built,
   * because its constructor loads rows and JTable asks it for the column count.
   */
  public COAWindow(PelnoviaGUI gui, RootAccount root, AcctFilter filter, int[] acctTypes, String prefix, boolean showBalances) {
    super(gui, gui.getStr("coa"));

    this.prefPrefix = prefix;
    this.rootAccount = root;
    this.acctSearch = filter;
    this.newAccountTypes = acctTypes;
    this.showBalances = showBalances;
    this.thisWindow = this;
    this.tableModel = new COATableModel();
    this.acctTable = new JTable(this.tableModel);
    // Columns come from getColumnCount, so columns 2 and 3 exist only when balances are shown.
    this.acctTable.createDefaultColumnsFromModel();
    this.acctTable.setShowHorizontalLines(true);
    this.acctTable.setShowVerticalLines(false);

    // Column 0 values are the maps from mapForAccount, so column 0 needs this renderer rather than
    // a plain text one.
    this.cellRenderer = new AccountTreeCellRenderer(this.mdGUI);
    this.cellRenderer.setFillAllSpace(true);
    this.cellRenderer.setDrawAccountTypes(false);
    this.cellRenderer.setAcctDepthIncrement(20);
    this.acctTable.getColumnModel().getColumn(0).setCellRenderer(this.cellRenderer);
    if (this.showBalances) {
      DefaultTableCellRenderer balanceRenderer = new DefaultTableCellRenderer();
      // Balances are right-aligned.
      balanceRenderer.setHorizontalTextPosition(SwingConstants.RIGHT);
      balanceRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
      // One renderer instance serves both balance columns, since a cell renderer is only used to
      // stamp one cell at a time.
      this.acctTable.getColumnModel().getColumn(2).setCellRenderer(balanceRenderer);
      this.acctTable.getColumnModel().getColumn(3).setCellRenderer(balanceRenderer);
    }
    this.acctTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);

    this.acctTable.setRowSelectionAllowed(true);
    this.acctTable.setColumnSelectionAllowed(false);
    // Single selection keeps getSelectedRow to one account, and that account is the target of new,
    // edit and delete.
    this.acctTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Each action reports to this window's actionPerformed. Open has no button here but is still
    // matched there.
    this.openAction = new MDAction(this.mdGUI, "open", "open", this);
    this.newAction = new MDAction(this.mdGUI, "new", "new", this);
    this.editAction = new MDAction(this.mdGUI, "edit", "edit", this);
    this.deleteAction = new MDAction(this.mdGUI, "delete", "delete", this);
    this.doneAction = new MDAction(this.mdGUI, "done", "done", this);
    this.printAction = new MDAction(this.mdGUI, "report_print", "print", this);

    JScrollPane scrollPane = new JScrollPane(this.acctTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(10, 15, 15, 15));

    JButton printButton = new JButton(this.printAction);
    JButton doneButton = new JButton(this.doneAction);

    int y = 0;
    int x = 0;

    buttonPanel.add(printButton, GridC.getc().xy(x++, 0).insets(0, 10, 0, 0));
    // The two struts are the only cells with horizontal weight, so they take the extra width:
    // print stays left, done stays right and the other three sit between them.
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc().xy(x++, 0).wx(1.0F));
    buttonPanel.add(new JButton(this.newAction), GridC.getc().xy(x++, 0).insets(0, 5, 0, 5));
    buttonPanel.add(new JButton(this.editAction), GridC.getc().xy(x++, 0).insets(0, 5, 0, 5));
    buttonPanel.add(new JButton(this.deleteAction), GridC.getc().xy(x++, 0).insets(0, 5, 0, 5));
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc().xy(x++, 0).wx(1.0F));
    buttonPanel.add(doneButton, GridC.getc().xy(x++, 0).insets(0, 0, 0, 10));

    scrollPane.setBackground(Color.white);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(scrollPane, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Popups are checked on both press and release because platforms differ on which of the two is
    // the popup trigger.
    this.acctTable.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        if (e.isPopupTrigger()) {
          // rowAtPoint gives -1 below the last row, and getValueAtRow turns that into null, so
          // clicks on empty space are ignored.
          Account acct = COAWindow.this.tableModel.getValueAtRow(COAWindow.this.acctTable.rowAtPoint(e.getPoint()));
          if (acct == null) return;
          COAWindow.this.singleRightClickOnAccount(acct, e);
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger()) {
          Account acct = COAWindow.this.tableModel.getValueAtRow(COAWindow.this.acctTable.rowAtPoint(e.getPoint()));
          if (acct == null) return;
          COAWindow.this.singleRightClickOnAccount(acct, e);
        }
      }

      public void mouseClicked(MouseEvent e)
      {
        handleMouse(e);
      }

      void handleMouse(MouseEvent e) {
        Account acct = COAWindow.this.tableModel.getValueAtRow(COAWindow.this.acctTable.rowAtPoint(e.getPoint()));
        if (acct == null) return;

        // A double click edits the account. A single click toggles the subtree only when the
        // account has subaccounts and the click lands on the renderer's expander.
        if (e.getClickCount() == 2)
        {
          COAWindow.this.mdGUI.editAccount(acct, COAWindow.this.thisWindow);
        }
        else if ((acct.getSubAccountCount() > 0) && 
          (COAWindow.this.cellRenderer.isPointOnExpander(e.getPoint(), acct)))
        {
          COAWindow.this.tableModel.toggleExpandedStatus(acct);
        }
      }
    });
    this.acctTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

    // Runs last because it packs the frame, which needs every component already added.
    restoreFrameInfo();
  }

  public Account getSelectedAccount()
  {
    // No selection gives row -1, so this returns null.
    return this.tableModel.getValueAtRow(this.acctTable.getSelectedRow());
  }

  private void openAccount(Account acct, InputEvent evt)
  {
    // With the platform accelerator key held the account is shown; otherwise it is selected.
    if ((PelnoviaGUI.ACCELERATOR_MASK & evt.getModifiers()) != 0)
      this.mdGUI.showAccount(acct);
    else
      this.mdGUI.selectAccount(acct);
  }

  public void actionPerformed(ActionEvent evt)
  {
    // The selection is read once. New falls back to the root when nothing is selected, and edit
    // and delete do nothing without a selection.
    Account acct = this.tableModel.getValueAtRow(this.acctTable.getSelectedRow());
    evt.getSource();
    if (this.newAction.matchesCommand(evt)) {
      this.mdGUI.createAccount(acct == null ? this.rootAccount : acct, this.newAccountTypes, this.thisWindow);
    } else if (this.doneAction.matchesCommand(evt)) {
      goAway();
    } else if (this.editAction.matchesCommand(evt)) {
      if (acct != null)
        this.mdGUI.editAccount(acct, this.thisWindow);
    } else if (this.deleteAction.matchesCommand(evt)) {
      if (acct != null)
        this.mdGUI.deleteAccount(acct, this.thisWindow);
    } else if (this.printAction.matchesCommand(evt))
      printAccounts();
    else if (this.openAction.matchesCommand(evt))
      if ((PelnoviaGUI.ACCELERATOR_MASK & evt.getModifiers()) != 0)
        this.mdGUI.showAccount(acct);
      else
        this.mdGUI.selectAccount(acct);
  }

  private void printAccounts()
  {
    // A new AccountsPrinter is made for each print job, so its cached page layout is worked out
    // again every time.
    MDPrinter printer = MDPrinter.createPrinter(this.mdGUI);
    printer.print(new AccountsPrinter(), this);
  }

  private void setColumnWidths()
  {
    TableColumnModel colModel = this.acctTable.getColumnModel();
    // These preferred widths set the proportions (200:50:40:50). sizeColumnsToFit(-1) then
    // stretches or shrinks them to the table width.
    colModel.getColumn(0).setPreferredWidth(200);
    colModel.getColumn(1).setPreferredWidth(50);
    if (this.showBalances) {
      colModel.getColumn(2).setPreferredWidth(40);
      colModel.getColumn(3).setPreferredWidth(50);
    }
    this.acctTable.sizeColumnsToFit(-1);
  }

  /**
   * Guards against a second call to setSelectedAccount while one is still running. The finally
   * block clears the guard even if selection throws.
   */
  private boolean selecting = false;

  public void setSelectedAccount(Account acct)
  {
    if (this.selecting) return;
    this.selecting = true;
    try {
      // An account that is not in the row list, because it is filtered out or under a collapsed
      // parent, leaves the table with nothing selected.
      int row = this.tableModel.getRowForValue(acct);
      this.acctTable.clearSelection();
      if (row >= 0)
        this.acctTable.addRowSelectionInterval(row, row);
    }
    finally {
      this.selecting = false;
    }
    this.acctTable.repaint();
  }

  public void goneAway()
  {
    // Without this call the root account and the preferences keep references to the model after
    // the window closes.
    this.tableModel.goneAway();
  }

  private void singleRightClickOnAccount(Account acct, MouseEvent e)
  {
    if (acct == null) {
      return;
    }

    // The clicked row is selected first, so the highlighted row is the account the menu acts on.
    setSelectedAccount(acct);

    JPopupMenu accountPopup = new JPopupMenu();
    JMenuItem newAccountMenuItem = new JMenuItem(this.mdGUI.getStr("new..."));
    JMenuItem editAccountMenuItem = new JMenuItem(this.mdGUI.getStr("edit..."));
    JMenuItem deleteAccountMenuItem = null;
    JMenuItem newWindowMenuItem = new JMenuItem(this.mdGUI.getStr("open_new_win"));

    // The root account gets no Delete item. Its menu item stays null, and the listener's source
    // comparison against it never matches.
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
    {
      deleteAccountMenuItem = new JMenuItem(this.mdGUI.getStr("delete"));
    }
    accountPopup.add(newAccountMenuItem);
    accountPopup.add(editAccountMenuItem);
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
    {
      accountPopup.add(deleteAccountMenuItem);
    }
    accountPopup.add(newWindowMenuItem);

    // One listener serves every item and tells them apart by event source.
    AccountPopupListener popupListener = new AccountPopupListener(acct, newAccountMenuItem, editAccountMenuItem, deleteAccountMenuItem, newWindowMenuItem);

    editAccountMenuItem.addActionListener(popupListener);
    newAccountMenuItem.addActionListener(popupListener);
    newWindowMenuItem.addActionListener(popupListener);
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
    {
      deleteAccountMenuItem.addActionListener(popupListener);
    }

    accountPopup.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Holds a flat row list in depth-first order from the root. An account is a row when it matches
   * the filter, and the walk goes below an account only when it is expanded.
   */
  public class COATableModel extends AbstractTableModel
    implements AccountListener, PreferencesListener
  {
    private ArrayList accts = new ArrayList();
    /**
     * Decimal character used when formatting balances. preferencesUpdated keeps it current.
     */
    private char dec = '.';
    private char com = ',';

    COATableModel() {
      // dec must be set before any balance is formatted, so preferences are read before rows load.
      preferencesUpdated();
      COAWindow.this.rootAccount.addAccountListener(this);
      COAWindow.this.mdGUI.getPreferences().addListener(this);

      reloadAccounts();
      fireTableDataChanged();
    }

    void goneAway() {
      COAWindow.this.rootAccount.removeAccountListener(this);
      COAWindow.this.mdGUI.getPreferences().removeListener(this);
    }

    /**
     * Synchronized with getValueAtRow and getRowForValue, so readers never see a half-rebuilt
     * list.
     */
    public synchronized void reloadAccounts()
    {
      this.accts.clear();
      addMatchingSubAccts(COAWindow.this.rootAccount);
    }

    private void addMatchingSubAccts(Account acct) {
      // An account that fails the filter is left out, but its subaccounts are still visited and
      // can appear.
      if (COAWindow.this.acctSearch.matches(acct)) {
        this.accts.add(acct);
      }
      // The root is always entered. Other accounts are entered only while expand_in_coa is true,
      // which is the default, so a collapsed account is listed but its subtree is not.
      if ((acct instanceof RootAccount) || (acct.getBooleanParameter("expand_in_coa", true)))
      {
        for (int i = 0; i < acct.getSubAccountCount(); i++) {
          addMatchingSubAccts(acct.getSubAccount(i));
        }
      }
    }

    /**
     * A single map is reused for every column 0 value, so each call overwrites the last. The
     * renderer must use it before the next getValueAt.
     */
    private HashMap map = new HashMap();

    private Map mapForAccount(Account account) { this.map.put("value", account);
      boolean expanded = account.getBooleanParameter("expand_in_coa", true);
      // The expanded key is set only for accounts that have subaccounts. Removing it otherwise
      // stops a flag left by an earlier account from carrying over.
      if (account.getSubAccountCount() > 0) {
        this.map.put("expanded", expanded ? Boolean.TRUE : Boolean.FALSE);
      }
      else {
        this.map.remove("expanded");
      }

      return this.map; }

    //This method to collapse / expand action is called when person presses +/- on main COA tree //
    public void toggleExpandedStatus(Account account)
    {
      // An account that is not listed cannot be toggled. After the increment, index is the row
      // just below the account.
      int index = this.accts.indexOf(account);
      if (index < 0) { return;
      }
      index++;
      int endIndex = index;

      // The old state decides the branch, the flipped state is saved, and the account's own row at
      // index - 1 is repainted.
      boolean expanded = account.getBooleanParameter("expand_in_coa", true);
      account.setPreference("expand_in_coa", !expanded);
      fireTableRowsUpdated(index - 1, index - 1);
      if (expanded) {
        // Removes every listed descendant; k-- rechecks the slot that shifted down. endIndex -
        // index counts the removals. For example, an account at row 3 with descendants at rows 4
        // and 5 gives index 4 and endIndex 6, so rows 4 and 5 are reported deleted.
        for (int k = 0; k < this.accts.size(); k++) {
          Account acct = (Account)this.accts.get(k);
          if ((acct == account) || (!acct.isDescendantOf(account))) continue;
          this.accts.remove(k);
          endIndex++;
          k--;
        }
        if (endIndex != index)
          fireTableRowsDeleted(index, endIndex - 1);
      }
      else {
        Iterator it = AccountUtil.getAccountIterator(account);
        while (it.hasNext()) {
          Account acct = (Account)it.next();
          // Skips the account itself, accounts outside its subtree and accounts the filter
          // rejects.
          if ((acct == account) || (!acct.isDescendantOf(account)) || (!COAWindow.this.acctSearch.matches(acct)))
            continue;
          Account parentAcct = acct.getParentAccount();
          boolean expxandAll = false;
          // Walks up from the descendant toward the toggled account. Any collapsed ancestor on the
          // way (expxandAll becomes true) keeps the descendant hidden.
          while ((!expxandAll) && (parentAcct != null) && (parentAcct != account)) {
            if (!parentAcct.getBooleanParameter("expand_in_coa", true))
              expxandAll = true;
            parentAcct = parentAcct.getParentAccount();
          }

          if (!expxandAll) {
            // Visible descendants go in, in iterator order, one after another just below the
            // toggled account. endIndex tracks the next slot.
            this.accts.add(endIndex++, acct);
          }
        }
        if (endIndex != index)
          fireTableRowsInserted(index, endIndex - 1);
      }
    }

    public void accountModified(Account account)
    {
      // Accounts that are not listed need no repaint.
      int row = getRowForValue(account);
      if (row >= 0) fireTableRowsUpdated(row, row); 
    }

    public void accountBalanceChanged(Account account)
    {
      int row = getRowForValue(account);
      if (row >= 0) fireTableRowsUpdated(row, row);
    }

    public void accountDeleted(Account parentAccount, Account deletedAccount)
    {
      // The row is looked up before the reload, because afterwards the deleted account is no
      // longer in the list.
      int row = getRowForValue(deletedAccount);
      reloadAccounts();
      if (row >= 0) fireTableRowsDeleted(row, row);
    }

    public void accountAdded(Account parentAccount, Account newAccount)
    {
      // The reload comes first so the new account has a row to report.
      reloadAccounts();
      int row = getRowForValue(newAccount);
      if (row >= 0) fireTableRowsInserted(row, row); 
    }

    public synchronized Account getValueAtRow(int row)
    {
      // Out-of-range rows, including -1, give null rather than an exception.
      if ((row >= 0) && (row < this.accts.size())) {
        return (Account)this.accts.get(row);
      }
      return null;
    }

    public synchronized int getRowForValue(Object obj) {
      // Matches by identity, not equals, and returns -1 when the account is not listed.
      for (int i = this.accts.size() - 1; i >= 0; i--) {
        if (obj == this.accts.get(i))
          return i;
      }
      return -1;
    }

    public int getColumnCount()
    {
      return COAWindow.this.showBalances ? 4 : 2;
    }

    public String getColumnName(int col)
    {
      switch (col) {
      case 0:
        return COAWindow.this.mdGUI.getStr("name");
      case 1:
        return COAWindow.this.mdGUI.getStr("type");
      case 2:
        return COAWindow.this.mdGUI.getStr("balance");
      case 3:
        return COAWindow.this.mdGUI.getStr("total");
      }
      // Columns beyond the four known ones get a blank header.
      return " ";
    }

    public int getRowCount() {
      return this.accts.size();
    }

    public Object getValueAt(int row, int col) {
      if ((row >= 0) && (row < this.accts.size())) {
        Account acct = (Account)this.accts.get(row);
        switch (col) {
        case 0:
          // Column 0 gives the renderer's map, column 1 the type text and column 2 the account's
          // own balance. Column 3 gives the subtree total, or is blank when no direct subaccount
          // passes the filter.
          return mapForAccount(acct);
        case 1:
          return getAccountTypeDisplay(acct);
        case 2:
          return acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), this.dec);
        case 3:
          if (getChildCount(acct) > 0) {
            return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), this.dec);
          }

          return "";
        }
        return "?";
      }

      return "?";
    }

    private String getAccountTypeDisplay(Account acct)
    {
      // The lookup key is built from the numeric account type, as acct_type, the number, then s.
      // Tax-related accounts get a suffix.
      String str = COAWindow.this.mdGUI.getStr("acct_type" + acct.getAccountType() + "s");
      if (acct.isTaxRelated()) {
        str = str + " - " + COAWindow.this.mdGUI.getStr("tax_related");
      }
      return str;
    }

    public int getChildCount(Account acct)
    {
      int count = 0;
      // Counts only direct subaccounts that pass the filter; deeper accounts are not counted.
      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        if (!COAWindow.this.acctSearch.matches(acct.getSubAccount(i)))
          continue;
        count++;
      }

      return count;
    }

    public void preferencesUpdated()
    {
      this.dec = COAWindow.this.mdGUI.getPreferences().getDecimalChar();
      // The separator is the other of the two characters, so a decimal of ',' gives '.' and
      // anything else gives ','.
      this.com = (this.dec == ',' ? '.' : ',');
    }
  }

  /**
   * Bound to one account and to the items of the one popup built for it.
   */
  class AccountPopupListener
    implements ActionListener
  {
    private Account account;
    private JMenuItem newAccountMenuItem;
    private JMenuItem editAccountMenuItem;
    private JMenuItem deleteAccountMenuItem;
    private JMenuItem newWindowMenuItem;

    public AccountPopupListener(Account acct, JMenuItem newAccountMenuItem, JMenuItem editAccountMenuItem, JMenuItem deleteAccountMenuItem, JMenuItem newWindowMenuItem)
    {
      this.account = acct;
      this.newAccountMenuItem = newAccountMenuItem;
      this.editAccountMenuItem = editAccountMenuItem;
      this.deleteAccountMenuItem = deleteAccountMenuItem;
      this.newWindowMenuItem = newWindowMenuItem;
    }

    public void actionPerformed(ActionEvent evt)
    {
      // A new account goes under the clicked account, or under the root if the account is null.
      if (evt.getSource() == this.newAccountMenuItem)
      {
        COAWindow.this.mdGUI.createAccount(this.account == null ? COAWindow.this.rootAccount : this.account, COAWindow.this.newAccountTypes, COAWindow.this.thisWindow);
      }
      else if (evt.getSource() == this.editAccountMenuItem)
        COAWindow.this.mdGUI.editAccount(this.account, COAWindow.this.thisWindow);
      else if (evt.getSource() == this.deleteAccountMenuItem)
        COAWindow.this.mdGUI.deleteAccount(this.account, COAWindow.this.thisWindow);
      else if (evt.getSource() == this.newWindowMenuItem)
        COAWindow.this.mdGUI.selectAccountNewWindow(this.account);
    }
  }

  public String getWindowName()
  {
    return this.mdGUI.getStr("coa");
  }

  public void saveFrameInfo() {
    // A hidden window's geometry is not saved.
    if (!isVisible()) {
      return;
    }

    Dimension winSize = getSize();
    Point loc = getLocation();
    // Off-screen or tiny sizes (10 pixels or less) are not saved, so a bad geometry does not
    // replace the last good one.
    if ((loc.x < 0) || (loc.y < 0) || (winSize.width <= 10) || (winSize.height <= 10))
    {
      return;
    }

    this.prefs.setSetting(this.prefPrefix + "w", winSize.width);
    this.prefs.setSetting(this.prefPrefix + "h", winSize.height);
    this.prefs.setSetting(this.prefPrefix + "x", loc.x);
    this.prefs.setSetting(this.prefPrefix + "y", loc.y);
  }

  private void restoreFrameInfo() {
    // pack supplies the preferred size. At least 350 by 400 is the default when nothing is saved,
    // and saved values win.
    pack();

    Dimension dim = getPreferredSize();
    dim.width = Math.max(dim.width, 350);
    dim.height = Math.max(dim.height, 400);

    int w = this.prefs.getIntSetting(this.prefPrefix + "w", dim.width);
    int h = this.prefs.getIntSetting(this.prefPrefix + "h", dim.height);

    int x = this.prefs.getIntSetting(this.prefPrefix + "x", 10);
    int y = this.prefs.getIntSetting(this.prefPrefix + "y", 10);

    AwtUtil.setupWindow(this, w, h, x, y, null);

    // Column widths are set after the window has its size, so sizeColumnsToFit works from the
    // final table width.
    setColumnWidths();
  }

  public boolean goingAway()
  {
    // Returning true lets the window close once its geometry is saved.
    saveFrameInfo();
    return true;
  }

  /**
   * Prints the model's current rows, so accounts under collapsed parents are not printed.
   */
  private class AccountsPrinter
    implements MDPrintable
  {
    /**
     * Used for columns that have no renderer of their own, such as column 1.
     */
    private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

    Font headerFont;
    Font normalFont;
    int lineHeight;
    int headerHeight;
    int linesPerPage;
    int[] columnWidths;

    public boolean usesWholePage() { return false; }
    public String getTitle() {
      return COAWindow.this.thisWindow.getTitle();
    }
    public boolean isLandscape() {
      return false;
    }

    /**
     * The page's first row is pageIndex times linesPerPage. For example, with 50 lines per page
     * and 120 rows, page 2 starts at row 100, prints rows 100 to 119 and returns false. A page
     * that starts past the last row prints nothing.
     */
    public boolean printPage(Graphics g, int pageIndex, double width, double height, int resolution)
    {
      int leftX = 0;
      int rightX = (int)(width - 1.0D);
      int topY = 0;
      int bottomY = (int)(height - 1.0D);
      calculateInfo(g, height, width);
      int currentY = topY;

      g.setColor(Color.black);

      int lineNum = 0;

      int lineOnPage = 0;
      int rowCount = COAWindow.this.tableModel.getRowCount();
      int numCols = COAWindow.this.tableModel.getColumnCount();

      for (int p = 0; p < pageIndex; p++) {
        lineNum += this.linesPerPage;
      }
      if (lineNum >= rowCount)
        return false;
      int linesOnPage = this.linesPerPage;

      g.setFont(this.headerFont);
      FontMetrics fm = g.getFontMetrics();
      currentY += this.headerHeight;

      g.setColor(Color.lightGray);
      // Shaded header band with a border across the full width.
      g.fillRect(leftX, currentY - this.headerHeight, (int)width - 1, this.headerHeight - 1);
      g.setColor(Color.black);
      g.drawRect(leftX, currentY - this.headerHeight, (int)width - 1, this.headerHeight - 1);

      int currentX = leftX;
      TableColumnModel colModel = COAWindow.this.acctTable.getColumnModel();
      for (int i = 0; i < colModel.getColumnCount(); i++) {
        TableColumn column = colModel.getColumn(i);
        Object colHdrObj = column.getHeaderValue();
        String colName = colHdrObj == null ? "" : String.valueOf(colHdrObj);
        // Each header is clipped to its column and centered in it, so long names do not spill into
        // the next column.
        g.setClip(currentX, currentY - this.headerHeight, this.columnWidths[i], this.headerHeight);
        if ((colName != null) && (colName.length() > 0)) {
          g.drawString(colName, currentX + this.columnWidths[i] / 2 - fm.stringWidth(colName) / 2, currentY - fm.getMaxDescent() - 1);
        }

        currentX += this.columnWidths[i] + COAWindow.this.COLUMN_SPACING;
      }
      g.setClip(null);

      // After the header, currentY moves to the first row's bottom edge. Rows are drawn lineHeight
      // above currentY.
      currentY += this.lineHeight + 1;

      g.setFont(this.normalFont);
      fm = g.getFontMetrics();
      int descent = fm.getMaxDescent() + 1;
      while ((lineOnPage < linesOnPage) && (lineNum < rowCount)) {
        currentX = leftX;

        for (int c = 0; c < numCols; c++) {
          try {
            TableColumn column = colModel.getColumn(c);
            TableCellRenderer renderer = column.getCellRenderer();
            if (renderer == null) {
              renderer = this.defaultRenderer;
            }
            // The renderer component is used as a stamp: sized to the cell, painted at the
            // translated origin, then the translation is undone for the next cell.
            Component rendererComp = renderer.getTableCellRendererComponent(COAWindow.this.acctTable, COAWindow.this.tableModel.getValueAt(lineNum, c), false, false, lineNum, c);

            rendererComp.reshape(0, 0, this.columnWidths[c], this.lineHeight);

            g.translate(currentX, currentY - this.lineHeight);
            rendererComp.paint(g);
            g.translate(-currentX, -(currentY - this.lineHeight));
            currentX += this.columnWidths[c] + COAWindow.this.COLUMN_SPACING;
          }
          catch (Exception e) {
            e.printStackTrace(System.err);
          }
        }
        lineNum++;
        lineOnPage++;
        currentY += this.lineHeight;
      }

      return lineNum < COAWindow.this.tableModel.getRowCount();
    }

    int numPages = 0;
    boolean infoCalculated = false;

    private synchronized void calculateInfo(Graphics g, double height, double width) {
      // Layout is computed once, from the first Graphics passed in, and reused for every later
      // page of the job.
      if (this.infoCalculated) { return;
      }
      UserPreferences prefs = COAWindow.this.mdGUI.getMain().getPreferences();
      Font font = g.getFont();
      String fontName = prefs.getSetting("print.font_name", font.getName());
      int fontSize = prefs.getIntSetting("print.font_size", 10);

      // Font styles 1 and 0 are bold and plain. Headers are two points larger than the rows.
      this.headerFont = new Font(fontName, 1, fontSize + 2);
      this.normalFont = new Font(fontName, 0, fontSize);

      // Rows are at least as tall as the renderer's image, and otherwise the font height plus 4.
      this.lineHeight = Math.max(AccountTreeCellRenderer.imageHeight, g.getFontMetrics(this.normalFont).getHeight() + 4);

      FontMetrics headerMetrics = g.getFontMetrics(this.headerFont);
      this.headerHeight = (headerMetrics.getHeight() + 6);

      // At least 5 lines per page. For example, a height of 720, a header of 20 and a line height
      // of 16 give floor(700 / 16) = 43.
      this.linesPerPage = Math.max(5, (int)Math.floor((height - this.headerHeight) / this.lineHeight));

      int numRows = COAWindow.this.tableModel.getRowCount();
      // Rounds the row count up to whole pages. For example, 120 rows at 43 per page give 3 pages.
      while (numRows > 0) {
        this.numPages += 1;

        numRows -= this.linesPerPage;
      }

      this.columnWidths = new int[COAWindow.this.tableModel.getColumnCount()];

      // Width left for the columns after the gaps between them, one fewer gap than there are
      // columns.
      double totalSize = width - Math.max(0, this.columnWidths.length - 1) * COAWindow.this.COLUMN_SPACING;

      int totalColWidth = 0;
      TableColumnModel colModel = COAWindow.this.acctTable.getColumnModel();
      for (int i = 0; i < this.columnWidths.length; i++) {
        totalColWidth += colModel.getColumn(i).getWidth();
      }

      // On-screen widths are scaled so that, with the spacing, they fill the printable width.
      // Widths 300, 75, 60 and 75 (510) with 12 of spacing on a 624-wide page give a factor of 1.2
      // and 360, 90, 72 and 90.
      double colMult = totalSize / totalColWidth;
      for (int i = 0; i < this.columnWidths.length; i++) {
        this.columnWidths[i] = (int)(colModel.getColumn(i).getWidth() * colMult);
      }

      this.infoCalculated = true;
    }

    public String getSettingsKey() {
      // The window's settings prefix also keys the print settings.
      return COAWindow.this.prefPrefix;
    }
  }
}

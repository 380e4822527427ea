/*
 * Shows the accounts under a root account as a four-column table (name, type, balance, total),
 * with New, Edit and Delete buttons and a checkbox that hides income and expense accounts. The
 * inner table model keeps a flat list built by walking the root through the filter. It rebuilds
 * that list when accounts are added or deleted or the checkbox changes, and it repaints single
 * rows when an account or its balance changes. Buttons, double-clicks and the right-click menu
 * pass the chosen account and the calling frame to the GUI object, which does the create, edit,
 * delete or display. goneAway detaches the model from the root account and the preferences.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class COATreePanel
  extends JPanel
  implements ChangeListener, ActionListener {

  private RootAccount rootAccount;
  private PelnoviaGUI mdGUI;
  private JTable acctTable;
  private AcctFilter acctSearch;
  private COATableModel tableModel;
  private JPanel controlPanel;
  /**
   * Copy of the checkbox state that the filter reads. It is refreshed only in showAccountsChanged.
   */
  private boolean showAll = true;
  private JCheckBox showAllAccountsCheckbox;
  private JButton newButton;
  private JButton editButton;
  private JButton deleteButton;
  private AccountTreeCellRenderer cellRenderer;
  /**
   * Account the buttons act on: the last selected row, or the root until a row is picked or
   * setSelectedAccount is called.
   */
  private Account selectedAccount = null;
  /**
   * Passed through to the GUI's create, edit and delete calls. It stays null when the two-argument
   * constructor is used.
   */
  private Frame callingFrame;
  public COATreePanel(PelnoviaGUI mdGUI, RootAccount rootAccount, Frame callingFrame) {
    // The two-argument constructor runs first, so callingFrame is still null while the table,
    // listeners and model are built.
    this(mdGUI,rootAccount);
    this.callingFrame=callingFrame;
  }

  public COATreePanel( PelnoviaGUI mdGUI, RootAccount rootAccount ) {
    this.mdGUI = mdGUI;
    this.rootAccount = rootAccount;
    // The root is the fallback target for the buttons until a row is selected.
    selectedAccount = rootAccount;
    // The filter reads the showAll field on every call, so a change to showAll takes effect only
    // on the next reloadAccounts. The root is never listed. With showAll off, expense and income
    // accounts are dropped as well.
    acctSearch = new AcctFilter() {
      public boolean matches(Account nextAcct) {
        if( nextAcct==null )
          return false;
        int typ = nextAcct.getAccountType();
        if( typ==Account.ACCOUNT_TYPE_ROOT ) return false;
        if( showAll ) return true;

        return (typ!=Account.ACCOUNT_TYPE_EXPENSE && 
                typ!=Account.ACCOUNT_TYPE_INCOME);
      }
      public String format(Account acct) {
        return acct.getIndentedName();
      }
    };
 
    setLayout(new BorderLayout());

    // The model constructor reads rootAccount, mdGUI and acctSearch from this panel, so it must
    // come after they are set above.
    tableModel = new COATableModel();

    acctTable = new JTable(tableModel);
    acctTable.createDefaultColumnsFromModel();
    acctTable.setShowHorizontalLines(true);
    acctTable.setShowVerticalLines(false);

    cellRenderer = new AccountTreeCellRenderer(mdGUI);
    cellRenderer.setFillAllSpace(true);
    cellRenderer.setDrawAccountTypes(false);

    DefaultTableCellRenderer balanceRenderer = new DefaultTableCellRenderer();
    balanceRenderer.setHorizontalTextPosition( SwingConstants.RIGHT );
    balanceRenderer.setHorizontalAlignment( SwingConstants.RIGHT );

    // Column 0 holds the Account object itself (see getValueAt), so the account renderer draws it.
    // Columns 2 and 3 hold formatted amount strings and are right-aligned.
    acctTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
    acctTable.getColumnModel().getColumn(2).setCellRenderer(balanceRenderer);
    acctTable.getColumnModel().getColumn(3).setCellRenderer(balanceRenderer);

    acctTable.setRowHeight( AccountTreeCellRenderer.preferredHeight );
    acctTable.setRowSelectionAllowed(true);
    acctTable.setColumnSelectionAllowed(false);
    // Single selection keeps getSelectedRow meaningful for the buttons.
    acctTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    showAllAccountsCheckbox = new JCheckBox(
      mdGUI.getStr("show_all_accounts"),true);

    newButton    = new JButton(mdGUI.getStr("new"));
    editButton   = new JButton(mdGUI.getStr("edit"));
    deleteButton = new JButton(mdGUI.getStr("delete"));

    JScrollPane coaScrollPane =
      new JScrollPane(
	acctTable,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    controlPanel = new JPanel(new GridBagLayout());

    controlPanel.add( newButton,
      AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, false, false, 6, 10, 6, 6));

    controlPanel.add( editButton,
      AwtUtil.getConstraints(1, 0, 0.0f, 0.0f, 1, 1, false, false, 6, 6, 6, 6));

    controlPanel.add( deleteButton,
      AwtUtil.getConstraints(2, 0, 0.0f, 0.0f, 1, 1, false, false, 6, 6, 6, 6));

    controlPanel.add( new JLabel(" "),
      AwtUtil.getConstraints(3, 0, 1.0f, 0.0f, 1, 1, false, false, 6, 6, 6, 6));

    controlPanel.add( showAllAccountsCheckbox,
      AwtUtil.getConstraints(4, 0, 0.0f, 0.0f, 1, 1, false, false, 6, 6, 6, 10));

    coaScrollPane.setBackground(java.awt.Color.white);
    add(coaScrollPane, BorderLayout.CENTER);
    add(controlPanel,  BorderLayout.SOUTH);

    // A button's ChangeListener is told of rollover and press changes as well as selection
    // changes, so one click can rebuild the list several times.
    showAllAccountsCheckbox.addChangeListener(this);
    newButton.addActionListener(this);
    editButton.addActionListener(this);
    deleteButton.addActionListener(this);

    acctTable.addMouseListener(new MouseAdapter() {

      public void mousePressed( MouseEvent e ) {
        handleMouse(e);
      }

      public void mouseReleased( MouseEvent e ) {
        handleMouse(e);
      }

      void handleMouse( MouseEvent e ) {
        // isPopupTrigger is checked on both press and release because platforms differ in which of
        // the two events carries it.
        if(e.isPopupTrigger()) {
          // rowAtPoint gives -1 below the last row, and getValueAtRow turns that into null, so
          // clicks on empty space are ignored.
          Account acct = tableModel.getValueAtRow(
            acctTable.rowAtPoint(e.getPoint()));
          if(acct==null) return;
          singleRightClickOnAccount(acct, e);
        }
        else if(e.getClickCount()>1) {
          Account acct = tableModel.getValueAtRow(
            acctTable.rowAtPoint(e.getPoint()));
          if(acct==null) return;
          // With the platform accelerator key held, a double-click goes to showAccount. Otherwise
          // it goes through selectAccount.
          if( (PelnoviaGUI.ACCELERATOR_MASK & e.getModifiers()) != 0 ) {
            mdGUI.showAccount( acct );
          }
          else {
            mdGUI.selectAccount( acct );
          }
        }
      }
    });

    acctTable.setAutoResizeMode( JTable.AUTO_RESIZE_NEXT_COLUMN );
    setColumnWidths();
  }

  /** Implementation of ActionListener */
  public void actionPerformed( ActionEvent evt ) {
    // getSelectedRow is -1 with no selection, which gives null here, so the previous
    // selectedAccount is reused. For example, pressing New before any click passes the root
    // account.
    Account rowAcct = tableModel.getValueAtRow( acctTable.getSelectedRow() );
    if(rowAcct != null) selectedAccount = rowAcct;
    if(selectedAccount == null) return;
    if( evt.getSource() == newButton ) {
      mdGUI.createAccount( selectedAccount,callingFrame);
    }
    else if( evt.getSource() == editButton ) {
      mdGUI.editAccount( selectedAccount,callingFrame );
    }
    else if( evt.getSource() == deleteButton ) {
      mdGUI.deleteAccount( selectedAccount,callingFrame  );
    }
  }

  /**
   * Column widths are reapplied each time the panel is shown.
   */
  public void setVisible( boolean val ) {
    if( val ) {
      setColumnWidths();
    }
    super.setVisible( val );
  }

  /**
   * Only the first three columns get preferred widths (200, 50, 40). sizeColumnsToFit(-1) then
   * spreads the table's actual width over all four columns.
   */
  private void setColumnWidths() {
    TableColumnModel colMod = acctTable.getColumnModel();
    colMod.getColumn(0).setPreferredWidth(200);
    colMod.getColumn(1).setPreferredWidth( 50);
    colMod.getColumn(2).setPreferredWidth( 40);
    acctTable.sizeColumnsToFit(-1);
  }

  /**
   * Set while setSelectedAccount runs, so a nested call made during the selection change returns
   * at once.
   */
  private boolean selecting = false;

  /**
   * Records the account even when it is not listed. The row is then -1 and the table ends with no
   * selection, as happens with an income account while the checkbox is off.
   */
  public void setSelectedAccount( Account acct ) {
    if (selecting) return;
    selecting = true;
    selectedAccount = acct;
    try {
      int row = tableModel.getRowForValue( acct );
      acctTable.clearSelection();
      if( row>=0 ) {
	acctTable.addRowSelectionInterval(row,row);
      }
    }
    finally {
      selecting = false;
    }
    acctTable.repaint();
  }

  public void goingAway() {
  }

  public void goneAway() {
    showAllAccountsCheckbox.removeChangeListener( this );
    tableModel.goneAway();
  }

  public boolean getShowAllAccounts() {
    return showAllAccountsCheckbox.isSelected();
  }
  /**
   * setSelected already fires stateChanged when the value changes. The explicit call also covers
   * the unchanged case, so the list may be reloaded twice.
   */
  public void setShowAllAccounts(boolean showAll) {
    showAllAccountsCheckbox.setSelected(showAll);
    showAccountsChanged();
  }
  /**
   * showAll must be updated before reloadAccounts because the filter reads it during the walk.
   * fireTableDataChanged follows because the row count may differ.
   */
  private void showAccountsChanged() {
    showAll = showAllAccountsCheckbox.isSelected();
    tableModel.reloadAccounts();
    tableModel.fireTableDataChanged();
  }

  /** Implementation of ChangeListener */
  public void stateChanged( ChangeEvent evt ) {
    if( evt.getSource() == showAllAccountsCheckbox ) {
      showAccountsChanged();
    }
  }

  /**
   * Builds a fresh popup for each trigger. The listener keeps the clicked account, so the menu
   * acts on that row even if the table selection differs.
   */
  private void singleRightClickOnAccount( Account acct, MouseEvent e) {
    if (acct == null) return;
    JPopupMenu accountPopup = new JPopupMenu();
    JMenuItem newAccountMenuItem = new JMenuItem( mdGUI.getStr("new...") );
    JMenuItem editAccountMenuItem = new JMenuItem( mdGUI.getStr("edit...") );
    // Stays null for the root and is passed as null to the listener, where no event source equals
    // it.
    JMenuItem deleteAccountMenuItem = null;
    JMenuItem newWindowMenuItem = new JMenuItem( mdGUI.getStr("open_new_win" ) );
    // the root account cannot be deleted
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
      deleteAccountMenuItem = new JMenuItem( mdGUI.getStr("delete") );
    accountPopup.add(newAccountMenuItem);
    accountPopup.add(editAccountMenuItem);
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
      accountPopup.add(deleteAccountMenuItem);
    accountPopup.add(newWindowMenuItem);
    ActionListener popupListener = new AccountPopupListener(acct,callingFrame,
      newAccountMenuItem, editAccountMenuItem, deleteAccountMenuItem, newWindowMenuItem);
    editAccountMenuItem.addActionListener(popupListener);
    newAccountMenuItem.addActionListener(popupListener);
    newWindowMenuItem.addActionListener(popupListener);
    if (acct.getAccountType() != Account.ACCOUNT_TYPE_ROOT)
      deleteAccountMenuItem.addActionListener(popupListener);
    accountPopup.show( e.getComponent(), e.getX(), e.getY() );
  }


  /**
   * Table model over a flat, filtered list of accounts in the order the root's iterator yields
   * them. A row index is a position in accts.
   */
  public class COATableModel
    extends AbstractTableModel
    implements AccountListener, PreferencesListener {

    private ArrayList accts = new ArrayList();
    private char dec = '.';
    private char com = ',';

    /**
     * preferencesUpdated runs before the listeners are registered, so dec is set before the first
     * reload and render.
     */
    COATableModel() {
      preferencesUpdated();
      rootAccount.addAccountListener(this);
      mdGUI.getPreferences().addListener(this);
      reloadAccounts();
      fireTableDataChanged();
    }

    void goneAway() {
      rootAccount.removeAccountListener(this);
      mdGUI.getPreferences().removeListener(this);
    }

    /**
     * Clears and rebuilds the whole list. It fires no events itself, so callers fire the matching
     * table event afterwards.
     */
    public synchronized void reloadAccounts() {
      accts.clear();
      for( Iterator it=AccountUtil.getAccountIterator(rootAccount);
           it.hasNext(); ) {
        Account acct = (Account) it.next();
        if(acctSearch.matches(acct)) accts.add(acct);
      }
    }

    // AccountListener api
    public void accountModified(Account account) {
      // Accounts that are filtered out have row -1 and cause no event.
      int row = getRowForValue(account);
      if(row>=0) fireTableRowsUpdated(row,row);
    }
    public void accountBalanceChanged(Account account) {
      int row = getRowForValue(account);
      if(row>=0) fireTableRowsUpdated(row,row);
    }

    public void accountDeleted(Account parentAccount, Account deletedAccount) {
      // The row is looked up before the reload, because the deleted account is gone from the list
      // afterwards.
      int row = getRowForValue(deletedAccount);
      reloadAccounts();
      if(row>=0) fireTableRowsDeleted(row,row);
    }
    public void accountAdded(Account parentAccount,Account newAccount) {
      // The reload comes first so that the new account has a row to report.
      reloadAccounts();
      int row = getRowForValue(newAccount);
      if(row>=0) fireTableRowsInserted(row,row);
    }

    public synchronized Account getValueAtRow( int row ) {
      if(row<0||row>=accts.size()) return null;
      return (Account) accts.get(row);
    }
    /**
     * Matches by identity (==), not equals, scanning from the end. Returns -1 when the object is
     * not listed; since the filter never adds null, this includes null.
     */
    public synchronized int getRowForValue( Object obj ) {
      for(int i= accts.size()-1; i>=0; --i) {
	if(obj == accts.get(i)) return i;
      }
      return -1;
    }

    public int getColumnCount() {
      return 4;
    }
    public String getColumnName(int col) {
      switch(col) {
        case 0: return mdGUI.getStr("account_name");
        case 1: return mdGUI.getStr("account_type");
        case 2: return mdGUI.getStr("balance");
        case 3: return mdGUI.getStr("total");
        default: return " ";
      }
    }
    public int getRowCount() {
      return accts.size();
    }
    /**
     * Column 0 returns the Account for the tree renderer, and the other columns return display
     * strings. Out-of-range rows give "?".
     */
    public Object getValueAt(int row, int col) {
      if(row<0||row>=accts.size()) return "?";
      Account acct = (Account) accts.get(row);
      switch(col) {
        case 0:
          return acct;
        case 1:
          // The type name is a localized string looked up by key: a type value n becomes the key
          // "acct_type" + n + "s".
          return mdGUI.getStr("acct_type"+acct.getAccountType()+"s");
        case 2:
          // Column 2 uses the account's own user balance and column 3 the recursive one. Both are
          // formatted in the account's currency with the preferred decimal character.
          return acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), dec);
        case 3:
          return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), dec);
        default:
          return "?";
      }
    }
    /**
     * Reads the decimal character from the preferences and sets com to the other of '.' and ','.
     */
    public void preferencesUpdated() {
      dec = mdGUI.getPreferences().getDecimalChar();
      com = (dec==',' ? '.' : ',');
    }
  }
  /**
   * Menu listener bound to one account and frame. It tells which item fired by comparing the event
   * source with the stored items.
   */
  class AccountPopupListener implements ActionListener {
      private Account account;
      private JMenuItem newAccountMenuItem, editAccountMenuItem, deleteAccountMenuItem, newWindowMenuItem;
      private Frame callingFrame;

      public AccountPopupListener(Account acct,Frame callingFrame,
        JMenuItem newAccountMenuItem, JMenuItem editAccountMenuItem,JMenuItem deleteAccountMenuItem,
        JMenuItem newWindowMenuItem ) {
          this.callingFrame=callingFrame;
          account = acct;
          this.newAccountMenuItem = newAccountMenuItem;
          this.editAccountMenuItem = editAccountMenuItem;
          this.deleteAccountMenuItem = deleteAccountMenuItem;
          this.newWindowMenuItem = newWindowMenuItem;
      }

      public void actionPerformed(ActionEvent evt) {
          if (evt.getSource() == newAccountMenuItem) {
              mdGUI.createAccount(account,callingFrame);
          } else
          if (evt.getSource() == editAccountMenuItem) {
              mdGUI.editAccount(account,callingFrame);
          } else
          if (evt.getSource() == deleteAccountMenuItem) {
              mdGUI.deleteAccount(account, callingFrame);
          } else
          if (evt.getSource() == newWindowMenuItem) {
              mdGUI.selectAccountNewWindow( account );
          }
      }
  }


}

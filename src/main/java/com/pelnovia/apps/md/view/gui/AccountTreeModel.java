/*
 * Presents the account hierarchy under a RootAccount as a Swing tree model and a tree-table model,
 * optionally hiding accounts that are not register accounts. Child lookup, counting, indexing and
 * leaf tests all walk the subaccounts and skip hidden ones, so the filtered view stays consistent
 * across them. The constructor registers account and preference listeners, and their callbacks
 * turn model changes into TreeModelEvents that TreeEventDispatcher delivers later on the Swing
 * event thread; goneAway unregisters both listeners. Columns are configured through setTableInfo,
 * and getValueAt formats each cell from the column's field code, using the decimal character from
 * preferences.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class AccountTreeModel
  implements javax.swing.tree.TreeModel,
               com.pelnovia.awt.treetable.TreeTableModel,
               AccountListener,
               PreferencesListener {

  /**
   * Field codes stored in colTypes; getValueAt switches on them, so column order comes from
   * setTableInfo and not from these values.
   */
  public static final int FIELD_ACCT_NAME         = 0;
  public static final int FIELD_ACCT_BALANCE      = 1;
  public static final int FIELD_ACCT_CURR_BAL     = 2;
  public static final int FIELD_ACCT_CLRD_BAL     = 3;
  public static final int FIELD_ACCT_REC_BALANCE  = 6;
  public static final int FIELD_ACCT_REC_CURR_BAL = 7;
  public static final int FIELD_ACCT_REC_CLRD_BAL = 8;
  public static final int FIELD_ACCT_CURR         = 4;
  public static final int FIELD_ACCT_TYPE         = 5;

  private boolean showNonRegisterAccounts = true;
  private RootAccount rootAccount;
  private PelnoviaGUI mdGUI;
  /**
   * Created by the first addTreeModelListener; while it is null there are no listeners, which lets
   * several account callbacks return early.
   */
  private Vector treeModelListeners = null;
  private String[] colNames = null;
  private boolean[] colEditable = null;
  private int[] colTypes = null;
  private UserPreferences prefs = null;
  
  private char decimalChar;
  private char groupChar;

  /**
   * Registers with the account tree and with preferences, then reads the current decimal character
   * at once.
   */
  public AccountTreeModel(PelnoviaGUI mdGUI, RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    this.mdGUI = mdGUI;
    rootAccount.addAccountListener(this);
    prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);
    preferencesUpdated();
  }


  public void goingAway() {

  }

  public void goneAway() {
    this.rootAccount.removeAccountListener(this);
    prefs.removeListener(this);
  }


  /**
   * Fires only on an actual change; a structure change from the root makes views reload the whole
   * tree under the new filter.
   */
  public void setShowNonRegisterAccounts(boolean val) {
    if (val != showNonRegisterAccounts) {
      showNonRegisterAccounts = val;
      TreeModelEvent event
        = new TreeModelEvent(this, rootAccount.getPath());
      SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED, event));
    }
  }

  private boolean accountIsViewable(Account acct) {
    if (showNonRegisterAccounts)
      return true;
    return acct.isRegisterAccount();
  }

  public void addTreeModelListener(TreeModelListener listener) {
    if(treeModelListeners == null) {
      treeModelListeners = new Vector();
    }
    treeModelListeners.addElement(listener);
  }

  public void removeTreeModelListener(TreeModelListener listener) {
    if(treeModelListeners != null) {
      treeModelListeners.removeElement(listener);
    }
  }

  /**
   * Counts only viewable subaccounts, so with A visible, B hidden and C visible, index 1 returns
   * C. An index past the last visible child gives null.
   */
  public Object getChild(Object parent, int index) {
    Account acct = (Account)parent;
    Account subAcct;
    int c = 0;
    
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      subAcct = acct.getSubAccount(i);
      if (accountIsViewable(subAcct)) {
        if(index == c) {
          return(subAcct);
        }
        c++;
      }
    }
    return(null);
  }

  public int getChildCount(Object parent) {
    Account acct = (Account)parent;
    int index =0;
    for(int i=0; i<acct.getSubAccountCount(); i++)
      if (accountIsViewable(acct.getSubAccount(i)))
        index++;
    return(index);
  }

  /**
   * Returns -1 for a hidden child or one that is not a direct subaccount; matching is by identity,
   * and hidden siblings before the child are not counted.
   */
  public int getIndexOfChild(Object parent, Object child) {
    Account acct = (Account)parent;
    if (!accountIsViewable((Account)child))
      return -1;
    int index = 0;
    
    Account subAcct = null;
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      subAcct = acct.getSubAccount(i);
      if(child == subAcct) {
        return(index);
      } else if (accountIsViewable(subAcct)) {
        index++;
      }
    }
    
   return(-1);
  }

  public Object getRoot() {
    return(rootAccount);
  }

  /**
   * A node whose only children are hidden is reported as a leaf.
   */
  public boolean isLeaf(Object node) {
    Account acct = (Account)node;
    Enumeration kids = acct.getSubAccounts();
    
    while(kids.hasMoreElements()) {
      if (accountIsViewable((Account)kids.nextElement()))
        return(false);
    }
    
    return(true);
  }

  public void valueForPathChanged(TreePath path, Object newValue) {

  }

  /**
   * Unlike the other account callbacks it posts even with no listeners; the dispatcher checks
   * again when it runs.
   */
  public void accountModified(Account account) {
    TreeModelEvent event
      = new TreeModelEvent(this, account.getPath());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_NODES_CHANGED, event));
  }

  public void accountBalanceChanged(Account account) {
    if(treeModelListeners == null) {
      return; // nothing to do
    }
    TreeModelEvent event
      = new TreeModelEvent(this, account.getPath());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_NODES_CHANGED, event));
  }

  /**
   * Deletions and additions reload the tree from the root rather than reporting only the changed
   * node.
   */
  public void accountDeleted(Account parentAcct, Account deletedAcct) {
    if(treeModelListeners == null) {
      return; // nothing to do
    }
    
    TreeModelEvent event
      = new TreeModelEvent(this, rootAccount.getPath());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED, event));
  }

  public void accountAdded(Account parentAcct, Account newAcct) {
    if(treeModelListeners == null) {
      return; // nothing to do
    }
    
    TreeModelEvent event
      = new TreeModelEvent(this, rootAccount.getPath());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED, event));
  }

  private static final int METHOD_TREE_NODES_CHANGED = 0;
  private static final int METHOD_TREE_NODES_INSERTED = 1;
  private static final int METHOD_TREE_NODES_REMOVED = 2;
  private static final int METHOD_TREE_STRUCTURE_CHANGED = 3;

  /**
   * Carries one event to every listener on the Swing event thread; methodID selects the listener
   * method, and any unrecognized ID falls back to treeStructureChanged.
   */
  private class TreeEventDispatcher implements Runnable {

    private int methodID;
    private TreeModelEvent evt;

    TreeEventDispatcher(int methodID, TreeModelEvent evt) {
      this.methodID = methodID;
      this.evt = evt;
    }

    public void run() {
      // Checked when the task runs, so the listener list in use is the one current then, not the
      // one current when the event was posted.
      if(treeModelListeners == null || evt == null) {
        return; // nothing to do
      }

      Enumeration en = treeModelListeners.elements();
      while(en.hasMoreElements()) {
        // Each listener call is guarded, so an exception from one is printed and the remaining
        // listeners still get the event.
        try {
          switch(methodID) {
            case METHOD_TREE_NODES_CHANGED:
              ((TreeModelListener)en.nextElement()).treeNodesChanged(evt);
              break;
            case METHOD_TREE_NODES_INSERTED:
              ((TreeModelListener)en.nextElement()).treeNodesInserted(evt);
              break;
            case METHOD_TREE_NODES_REMOVED:
              ((TreeModelListener)en.nextElement()).treeNodesRemoved(evt);
              break;
            case METHOD_TREE_STRUCTURE_CHANGED:
            default:
              ((TreeModelListener)en.nextElement()).treeStructureChanged(evt);
              break;
          } 
        } catch (Exception e) {
          System.err.println(String.valueOf(e));
          e.printStackTrace(System.err);
        }
      }
    } /* public void run() */

  } /* private class TreeEventDispatcher implements Runnable */

  
  // ========================== TREE TABLE ===========================

  
  public void preferencesUpdated() {
    // The group separator is the opposite of the decimal one: '.' when the decimal is ',',
    // otherwise ','.
    decimalChar = prefs.getDecimalChar();
    groupChar = (decimalChar==',')? '.' : ',';
  }

  /**
   * Copies all three arrays, so later changes by the caller don't affect the model. It must be
   * called before getValueAt, which reads colTypes without a null check. The column count comes
   * from colNames alone.
   */
  public void setTableInfo(String[] colNames, int[] colTypes, boolean[] colEditable) {
    this.colNames = new String[colNames.length];
    System.arraycopy(colNames, 0, this.colNames, 0, colNames.length);
    this.colTypes = new int[colTypes.length];
    System.arraycopy(colTypes, 0, this.colTypes, 0, colTypes.length);
    this.colEditable = new boolean[colEditable.length];
    System.arraycopy(colEditable, 0, this.colEditable, 0, colEditable.length);

  }

  public int getColumnCount() {
    return colNames==null ? 0 : colNames.length;
  }

  public String getColumnName(int col) {
    return colNames==null ? "?" : colNames[col];
  }

  /**
   * Column 0 holds the Account itself so the renderer can draw it; every other column is text.
   */
  public Class getColumnClass(int col) {
    if (col==0)
      return Account.class;
    else
      return String.class;
  }

  /**
   * Column 0 always counts as editable; other columns follow colEditable, and none of them are
   * editable before setTableInfo.
   */
  public boolean isCellEditable(Object node, int col) {
    return col==0 || ( (colEditable!=null)&&(colEditable[col]) );
  }

  public void setValueAt(Object aValue, Object node, int col) {

  }

  /**
   * The root shows blanks for balances and currency, but the type column is filled for every
   * account, root included. Recursive balances appear only for accounts with at least one viewable
   * child, so under the filter an account whose subaccounts are all hidden shows a blank.
   */
  public Object getValueAt(Object node, int col) {
    Account acct = (Account)node;
    if (acct==null) return "?";
    switch (colTypes[col]) {
      case FIELD_ACCT_NAME:
        return acct;
      case FIELD_ACCT_BALANCE:
        return (acct==rootAccount) ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), decimalChar);
      case FIELD_ACCT_CURR_BAL:
        return (acct==rootAccount) ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserCurrentBalance(), decimalChar);
      case FIELD_ACCT_CLRD_BAL:
        return (acct==rootAccount) ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserClearedBalance(), decimalChar);
      case FIELD_ACCT_CURR:
        return (acct==rootAccount) ? "" : acct.getCurrencyType().getIDString();
      case FIELD_ACCT_TYPE:
        return mdGUI.getStr("acct_type"+acct.getAccountType()+'s');
      case FIELD_ACCT_REC_BALANCE:
        return (acct==rootAccount) ? "" : (getChildCount(acct)>0) ? acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), decimalChar) : "";
      case FIELD_ACCT_REC_CURR_BAL:
        return (acct==rootAccount) ? "" : (getChildCount(acct)>0) ? acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserCurrentBalance(), decimalChar) : "";
      case FIELD_ACCT_REC_CLRD_BAL:
        return (acct==rootAccount) ? "" : (getChildCount(acct)>0) ? acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserClearedBalance(), decimalChar) : "";
      default:
        return "??";
    }

  }

}

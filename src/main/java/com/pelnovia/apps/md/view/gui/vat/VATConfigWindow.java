/*
 * A dialog that shows expense and income accounts as a tree table and lets the user edit each
 * account's VAT percentage and VAT account, both stored as account parameters "vat_pct" and
 * "vat_acct". VATTreeModel adapts the account tree to TreeModel and TreeTableModel, hiding every
 * other account type, and turns account listener callbacks into tree events. The rate field and
 * account choice are shared cell editors, and setValueAt reads them directly rather than the value
 * passed in. goneAway unregisters the model and the account choice from the root account before
 * closing.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.treetable.JTreeTable;
import com.pelnovia.awt.treetable.TreeTableModel;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class VATConfigWindow 
  extends SecondaryDialog
  implements OKButtonListener
{
  
  /**
   * These indices must match the order of colNames and of the table's column model, since both are
   * indexed with them.
   */
  private static final int ACCT_COLUMN = 0,
    ACCTTYPE_COLUMN = 1,
    AMOUNT_COLUMN = 2,
    CATEGORY_COLUMN = 3;

  /**
   * Placeholders only; the constructor replaces each entry with a localized string.
   */
  private String[] colNames = new String[] {
    "", "", "", ""
  };

  private JTreeTable mainTable;
  private VATTreeModel mainModel;
  private AccountTreeCellRenderer cellRenderer;

  private JRateField rateField;
  private JCheckBox applyVatBox;
  private AccountChoice acctChoice;
  private RootAccount rootAccount;
  
  public VATConfigWindow(PelnoviaGUI mdGUI, Frame parent, RootAccount rootAccount) {
    super(mdGUI, parent, mdGUI.getStr("exp_vat_editor"), false);
    this.rootAccount = rootAccount;
    
    colNames[ACCT_COLUMN] = mdGUI.getStr("table_column_account");
    colNames[ACCTTYPE_COLUMN] = mdGUI.getStr("account_type");
    colNames[AMOUNT_COLUMN] = mdGUI.getStr("vat_pct");
    colNames[CATEGORY_COLUMN] = mdGUI.getStr("table_column_account");
    
    JPanel p = new JPanel(new GridBagLayout());
  
    // The choice offers expense and liability accounts, serves as the editor for the VAT account
    // column, and its first entry is the default VAT account in setValueAt.
    acctChoice = new AccountChoice(rootAccount, mdGUI);
    acctChoice.setShowExpenseAccounts(true);
    acctChoice.setShowLiabilityAccounts(true);
    acctChoice.setCompactMode(true);
    
    // create custom components for our table editing
    rateField = new JRateField(12, prefs.getDecimalChar());
    // Blank is allowed because setValueAt treats a blank field as clearing the rate.
    rateField.setDefaultValue(0.0);
    rateField.setAllowBlank(true);
    applyVatBox = new JCheckBox();
    
    // now create the table model and table
    mainModel = new VATTreeModel();
    mainTable = new JTreeTable(mainModel);
    mainTable.setShowHorizontalLines(true);
    
    JTree tree = mainTable.getTreePart();
    
    mainTable.setRowSelectionAllowed(true);
    mainTable.setColumnSelectionAllowed(false);
    mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    TableColumnModel columns = mainTable.getColumnModel();
    TableColumn column = columns.getColumn(AMOUNT_COLUMN);
    DefaultCellEditor amountEditor = new DefaultCellEditor(rateField);
    // Editing starts on a single click instead of the default double-click.
    amountEditor.setClickCountToStart(1);
    column.setCellEditor(amountEditor);

    column = columns.getColumn(CATEGORY_COLUMN);
    DefaultCellEditor categoryEditor = new DefaultCellEditor(acctChoice);
    categoryEditor.setClickCountToStart(1);
    column.setCellEditor(categoryEditor);
 
    // use an account tree renderer
    cellRenderer = new AccountTreeCellRenderer(mdGUI);
    cellRenderer.setFillAllSpace(true);
    cellRenderer.setDrawAccountTypes(false);
    cellRenderer.setBackground(Color.white);
    tree.setCellRenderer(cellRenderer);
    // Rows use the renderer's height so the account tree lines up with the table rows.
    mainTable.setRowHeight(cellRenderer.preferredHeight);

    p.add(new JTextPanel(mdGUI.getStr("vat_config_exp")), AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
    p.add(new JScrollPane(mainTable), AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), AwtUtil.getConstraints(0, 2, 1f, 0f, 1, 1, true, false));
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    getContentPane().add(p);

    // The dialog's size and location are stored and restored under these keys.
    setRememberSizeLocationKeys("gui.expvated_size", "gui.expvated_location");

    // size columns
    columns.getColumn(ACCT_COLUMN).setPreferredWidth(60);
    columns.getColumn(ACCTTYPE_COLUMN).setPreferredWidth(40);
    columns.getColumn(AMOUNT_COLUMN).setPreferredWidth(50);
    columns.getColumn(CATEGORY_COLUMN).setPreferredWidth(60);
    // Passing -1 resizes every column to fill the table width, starting from the preferred widths
    // set above.
    mainTable.sizeColumnsToFit(-1);
  }

  /** OKButtonPanel notification */
  public void buttonPressed(int buttonNum) {
    // Only the OK answer closes the dialog; any other button number is ignored.
    if(buttonNum==OKButtonPanel.ANSWER_OK) goAway();
  }
  
  public void goneAway() {
    mainModel.goneAway();
    acctChoice.goneAway(); // make sure choice object unregisters
    super.goneAway();
  }
  
  // only expense and income accounts are shown
  private final boolean isAccountViewable(int acctType) {
    return
      acctType==Account.ACCOUNT_TYPE_EXPENSE ||
      acctType==Account.ACCOUNT_TYPE_INCOME;
  }

  private class VATTreeModel implements TreeModel, TreeTableModel, AccountListener {

    /**
     * Created on the first listener added; the fire methods return early while it is still null.
     */
    private Vector treeModelListeners = null;
    
    public VATTreeModel() {
      // register as a listener for account changes
      rootAccount.addAccountListener(this);
    }
    
    public void goneAway() {
      rootAccount.removeAccountListener(this);
    }

    public void addTreeModelListener(TreeModelListener l) {
      if(treeModelListeners==null) treeModelListeners = new Vector();
      treeModelListeners.addElement(l);
    }
    
    public void removeTreeModelListener(TreeModelListener l) {
      if(treeModelListeners==null) return;
      treeModelListeners.removeElement(l);
    }

    /**
     * The index counts only visible subaccounts: with subaccounts expense A, asset B, income C,
     * index 1 yields C. An index past the visible ones returns null.
     */
    public Object getChild(Object parent, int index) {
      Account acct = (Account)parent;
      
      // only return accounts we filter to show:
      int c = 0;
      Account subAcct = null;
      for(int i=0; i<acct.getSubAccountCount(); i++) {
	subAcct = acct.getSubAccount(i);
	if(isAccountViewable(subAcct.getAccountType())) {
	  if(index==c) return subAcct;
	  c++;
	}
      }
      
      return null;
    }
    public int getChildCount(Object parent) {
      Account acct = (Account)parent;
      int index = 0;
      for(int i=0; i<acct.getSubAccountCount(); i++) {
	if(isAccountViewable(acct.getSubAccount(i).getAccountType())) index++;
      }
      return index;
    }
    /**
     * A hidden child gives -1; otherwise the result is the number of visible siblings before it,
     * matching getChild.
     */
    public int getIndexOfChild(Object parent, Object child) {
      Account acct = (Account)parent;
      
      if(!isAccountViewable(((Account)child).getAccountType())) return -1;
      
      int index = 0;
      Account subAcct = null;
      for(int i=0; i<acct.getSubAccountCount(); i++) {
	subAcct = acct.getSubAccount(i);
	if(child==subAcct) return index;
	if(isAccountViewable(subAcct.getAccountType())) index++;
      }
      return -1;
    }
    
    public Object getRoot() { return rootAccount; }
    
    /**
     * Agrees with getChildCount: a node is a leaf exactly when it has no visible subaccounts.
     */
    public boolean isLeaf(Object node) {
      Account acct = (Account)node;

      // this account is not a leaf if it has children we show in the GUI
      Enumeration kids = acct.getSubAccounts();
      while(kids.hasMoreElements()) {
	if(isAccountViewable(((Account)kids.nextElement()).getAccountType())) return false;
      }
      
      // if it has no children visible here, treat it as a leaf
      return true;
    }
    /**
     * Nothing happens here because edits arrive through setValueAt.
     */
    public void valueForPathChanged(TreePath path, Object newValue) { }
    
    public void accountModified(Account account) {
      fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
    }

    public void accountBalanceChanged(Account account) {
      fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
    }

    public void accountDeleted(Account parentAcct, Account deletedAcct) {
      // A deletion reloads the whole tree from the root, while an addition below reloads only the
      // parent's subtree.
      fireTreeStructureChanged(new TreeModelEvent(this, rootAccount.getPath()));
    }
    
    public void accountAdded(Account parentAcct, Account newAcct) {
      fireTreeStructureChanged(new TreeModelEvent(this, parentAcct.getPath()));
    }
    
    /**
     * An exception from one listener is logged and does not stop the others from being notified.
     */
    private void fireTreeStructureChanged(TreeModelEvent event) {
      if(treeModelListeners==null) return;
      Enumeration en = treeModelListeners.elements();
      while(en.hasMoreElements()) {
	try {
	  ((TreeModelListener)en.nextElement()).treeStructureChanged(event);
	} catch(Exception e) {
	  System.err.println(""+e); e.printStackTrace(System.err);
	}
      }
    }
  
    private void fireTreeNodesChanged(TreeModelEvent event) {
      if(treeModelListeners==null) return;
      Enumeration en = treeModelListeners.elements();
      while(en.hasMoreElements()) {
	try {
	  ((TreeModelListener)en.nextElement()).treeNodesChanged(event);
	} catch(Exception e) {
	  System.err.println(String.valueOf(e)); e.printStackTrace(System.err);
	}
      }
    }
  
    ////
    // TreeTableModel methods, including modified TreeModel methods:
    ////
    
    public int getColumnCount() { return colNames==null ? 0 : colNames.length; }
    public String getColumnName(int col) { return colNames==null ? "?" : colNames[col]; }
    
    public Class getColumnClass(int col) {
      if(col==ACCT_COLUMN) return Account.class;
      return String.class;
    }
    
    public boolean isCellEditable(Object node, int col) {
      // Only an exact RootAccount instance is read-only; the type column is never editable, and
      // edits to the account column are dropped in setValueAt.
      if(node.getClass()==RootAccount.class) return false;
      if(col==ACCTTYPE_COLUMN) return false;
      return true;
    }
    
    /**
     * aValue is not used; the new value comes from the shared rateField or acctChoice that just
     * finished editing.
     */
    public void setValueAt(Object aValue, Object node, int col) {
      Account acct = (Account)node;
      
      // the root account can't be edited
      if(acct.getAccountType()==Account.ACCOUNT_TYPE_ROOT) return;

      Account category = null;
      switch(col) {
      case VATConfigWindow.ACCT_COLUMN: return; // can't set account via treetable
      case VATConfigWindow.ACCTTYPE_COLUMN: return; // can't set account type via treetable
      case VATConfigWindow.CATEGORY_COLUMN:
	category = acctChoice.getSelectedAccount();
	// With no account chosen, nothing is stored but the row is still refreshed below.
	if(category==null) break; // something's wrong
	acct.setParameter("vat_acct", category.getAccountNum());
	break;
      case VATConfigWindow.AMOUNT_COLUMN:
	// A blank rate removes "vat_pct" but leaves any "vat_acct" in place.
	if(rateField.getText().trim().length()<=0) {
	  // clear it
	  acct.setParameter("vat_pct", null);
	} else {
	  // set it
	  double rate = rateField.getValue();
	  acct.setParameter("vat_pct", rate);
	  
	  // set category, if needed...check if currently set
	  int acctNum = acct.getIntParameter("vat_acct", -1);
	  category = null;
	  if(acctNum>=0) {
	    category = acct.getRootAccount().getAccountById(acctNum);
	  }
	  if(category==null) {
	    // default to the first account in the choice
	    category = acctChoice.getAccountAt(0);
	    acct.setParameter("vat_acct", category.getAccountNum());
	  }
	}
	break;
      }
      // Calls the listener callback directly so the edited row redraws without waiting for an
      // account event.
      accountModified(acct);
    }

    public Object getValueAt(Object node, int col) {
      Account acct = (Account)node;
      
      Account category = null;
      switch(col) {

      case VATConfigWindow.ACCT_COLUMN: return acct;
      // The label key is "acct_type", then the numeric account type, then "s".
      case VATConfigWindow.ACCTTYPE_COLUMN: return mdGUI.getStr("acct_type" + acct.getAccountType() + "s");	  
      case VATConfigWindow.AMOUNT_COLUMN:
	String val = acct.getParameter("vat_pct", null);
	// The rate shows only when "vat_pct" is set and "vat_acct" resolves to an existing account;
	// otherwise the cell is blank.
	if(val==null) return "";
	// show empty if no category is selected:
	int acctNum = acct.getIntParameter("vat_acct", -1);
	category = null;
	if(acctNum>=0) {
	  category = acct.getRootAccount().getAccountById(acctNum);
	}
	if(category==null) return "";
	
	// return the rate as a formatted string
	return StringUtils.formatRate(acct.getDoubleParameter("vat_pct", 0.0), prefs.getDecimalChar());

      case VATConfigWindow.CATEGORY_COLUMN:
	// acctNum was declared in the amount case; that declaration is in scope for the whole switch
	// block, so it is only assigned here.
	acctNum = acct.getIntParameter("vat_acct", -1);
	category = null;
	if(acctNum>=0) {
	  category = acct.getRootAccount().getAccountById(acctNum);
	}
	// Returns null when no VAT account is set or the stored number matches no account.
	return category;
      }

      // Reached only for a column index outside the four defined columns.
      return "??";
    }
    
  }
  
}

/*
 * A dialog that shows the book's income and expense accounts as a tree-table and lets the user
 * attach a VAT percentage and a recording category to each. VATTreeModel serves the tree from the
 * live book, skipping every child that is not income or expense, and writes edits straight into
 * the account parameters vat_pct, vat_acct and vat_acct_id. The rate field and account selector
 * serve as the cell editors for the rate and category columns, and setValueAt reads their state
 * instead of the passed value. The model registers as a book account listener when built and is
 * unhooked through goneAway when the dialog closes.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.treetable.JTreeTable;
import com.pelnovia.awt.treetable.TreeTableModel;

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
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for setting VAT/GST on expense accounts.
 */
public class VATConfigWindow extends SecondaryDialog implements OKButtonListener {

    /**
     * Column indexes shared by colNames, the column-model lookups and the model's switch
     * statements, so they must stay in step with each other.
     */
    private static final int ACCT_COLUMN     = 0;
    private static final int ACCTTYPE_COLUMN = 1;
    private static final int AMOUNT_COLUMN   = 2;
    private static final int CATEGORY_COLUMN = 3;

    /**
     * Filled from localized strings in the constructor; the model's getColumnCount and
     * getColumnName read it.
     */
    private String[] colNames = new String[] { "", "", "", "" } ;

    private JTreeTable                mainTable;
    private VATTreeModel              mainModel;
    private AccountTreeCellRenderer cellRenderer;
    private JCheckBox                applyVatBox;
    private JRateField               rateField;
    private AccountSelector          acctChoice;

    private AccountBook book;

    public VATConfigWindow(PelnoviaGUI mdGUI, Frame parent, Account rootAccount) {
        super(mdGUI, parent, mdGUI.getStr("exp_vat_editor"), false);
        //
        this.book = rootAccount.getBook();
        colNames[ACCT_COLUMN]     = mdGUI.strings().table_column_account;
        colNames[ACCTTYPE_COLUMN] = mdGUI.strings().account_type;
        colNames[AMOUNT_COLUMN]   = mdGUI.strings().vat_pct;
        colNames[CATEGORY_COLUMN] = mdGUI.strings().table_column_category;

        // we now display a simple table, indicating the expense account heirarchy,
        // plus columns for Account Type, VAT %, and Recording Account
        JPanel p = new JPanel(new GridBagLayout());

        // The selector offers only expense and income accounts, the same types the tree shows,
        // each listed by its full name.
        acctChoice = new AccountSelector(mdGUI, book, new AcctFilter() {
            public boolean matches(@Nullable Account acct) {
                if (acct==null)
                    return false;
                switch(acct.getAccountType()) {
                    case EXPENSE:
                    case INCOME:
                        return true;
                    default:
                        return false;
                }
            }
            @NotNull
            public String format(@NotNull Account acct) {
                return acct.getFullAccountName();
            }
        });
        acctChoice.setStyle(AccountSelector.Style.REGISTER);
        acctChoice.setTypeable(false);
        // A null entry, labelled as any category, lets the user clear the cell; setValueAt then
        // leaves the account's stored category unchanged.
        acctChoice.setNullSelectionAllowed(true);
        acctChoice.setNullEntryLabel(mdGUI.strings().any_category);
        acctChoice.setShowIconInLabel(false);
        acctChoice.setSelectorButtonPosition(4);

        // create a box for typing in VAT % values - use the decimal point selected from preferences
        rateField = new JRateField(12, prefs.getDecimalChar());
        rateField.setDefaultValue(0.0);
        // Blank text is allowed because setValueAt treats a blank rate as "remove VAT settings"
        // for the row.
        rateField.setAllowBlank(true);

        applyVatBox = new JCheckBox();

        mainModel = new VATTreeModel();
        mainTable = new JTreeTable(mainModel);
        mainTable.setShowHorizontalLines(true);

        JTree tree = mainTable.getTreePart();

        mainTable.setRowSelectionAllowed(true);
        mainTable.setColumnSelectionAllowed(false);
        mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // hook in the default Pelnovia table header renderer
        mainTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));

        TableColumnModel columns = mainTable.getColumnModel();
        // The rate column is edited through the shared rateField, and a single click starts
        // editing.
        TableColumn column = columns.getColumn(AMOUNT_COLUMN);
        DefaultCellEditor amountEditor = new DefaultCellEditor(rateField);
        amountEditor.setClickCountToStart(1);
        column.setCellEditor(amountEditor);
        //
        column = columns.getColumn(CATEGORY_COLUMN);
        // The category column is edited through the shared acctChoice, whose selection setValueAt
        // reads on commit.
        TableCellEditor categoryEditor = acctChoice.toCellEditor();
        column.setCellEditor(categoryEditor);

        // setup the cell renderer so it looks like all the other Pelnovia account trees
        cellRenderer = new AccountTreeCellRenderer(mdGUI);
        // The renderer fills the whole cell and omits account types, since the type has its own
        // column.
        cellRenderer.setFillAllSpace(true);
        cellRenderer.setDrawAccountTypes(false);
        tree.setCellRenderer(cellRenderer);

        // add horizontal line above all the accounts (to take that from the L&F)
        tree.putClientProperty("JTree.lineStyle", "Horizontal");

        // Rows use the renderer's preferred height so account icons and names are not clipped.
        mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);

        // add our components to the window
        p.add(new JTextPanel(mdGUI.getStr("vat_config_exp")), AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
        p.add(new JScrollPane(mainTable), AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));
        p.add(new OKButtonPanel(mdGUI, this, 0), AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, false));

        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(p);

        // Preference keys under which the dialog's size and location are remembered between
        // openings.
        setRememberSizeLocationKeys("gui.expvated_size", "gui.expvated_location");

        columns.getColumn(ACCT_COLUMN).setPreferredWidth(60);
        columns.getColumn(ACCTTYPE_COLUMN).setPreferredWidth(40);
        columns.getColumn(AMOUNT_COLUMN).setPreferredWidth(50);
        columns.getColumn(CATEGORY_COLUMN).setPreferredWidth(60);
        // With -1 no single column counts as the one being resized, so the available width is
        // spread across all columns by their preferred widths.
        mainTable.sizeColumnsToFit(-1);
    }

    //----------------------------------------------------------------------
    // OkButtonListener interface
    //----------------------------------------------------------------------

    public void buttonPressed(int buttonNum) {
        // Only button 0 closes the dialog. There is no cancel, because each cell edit is already
        // written to its account when committed.
        if (buttonNum == 0) {
            goAway();
        }
    }

    public void goneAway() {
        // Unhooking before the base teardown stops the book from notifying a model whose dialog is
        // already closed.
        mainModel.goneAway(); // unhook us from being a listener
        acctChoice.goneAway();
        super.goneAway();
    }

    //----------------------------------------------------------------------
    // Helper functions
    //----------------------------------------------------------------------

    private class VATTreeModel implements TreeModel, TreeTableModel, AccountListener {
        /**
         * Created on the first addTreeModelListener; the fire methods return early while it is
         * still null.
         */
        private Vector treeModelListeners = null;

        public VATTreeModel() {
            book.addAccountListener(this);
        }

        /** called when we are done with this model - unhook listener */
        public void goneAway() {
            book.removeAccountListener(this);
        }

        public void addTreeModelListener(TreeModelListener l) {
            if (treeModelListeners == null) {
                treeModelListeners = new Vector();
            }
            treeModelListeners.addElement(l);
        }


        public void removeTreeModelListener(TreeModelListener l) {
            if (treeModelListeners != null) {
                treeModelListeners.removeElement(l);
            }
        }
        //--------------------------------------------------------------------------------
        // TreeModel stuff
        //--------------------------------------------------------------------------------
        /**
         * Computing the heirarchy, for our mainTreeTable, go through the indx parameter,
         * only returning accounts that should get displayed, and skipping those that shouldn't
         */

        public Object getChild(Object parent, int index) {
            // Maps a visible index onto sub-accounts, counting only viewable ones. With children
            // [A: hidden type, Food: expense, Salary: income], index 0 is Food, 1 is Salary and 2
            // gives null.
            Account acct = (Account) parent;
            int c = 0;
            Account subAcct = null;
            for (int i = 0; i < acct.getSubAccountCount(); i++) {
                subAcct = acct.getSubAccount(i);
                if (isAccountViewable(subAcct.getAccountType())) {
                    if (index == c) {
                        return subAcct;
                    }
                    c++;
                }
            }
            return null;
        }

        /**
         * Must count with the same rule as getChild, or the tree asks for indexes that return
         * null.
         */
        public int getChildCount(Object parent) {
            Account acct = (Account) parent;
            int index = 0;
            for (int i = 0; i < acct.getSubAccountCount(); i++) {
                if (isAccountViewable(acct.getSubAccount(i).getAccountType())) {
                    index++;
                }
            }
            return index;
        }

        /** returns -1 if the child isn't something we're displaying, an int otherwise */
        public int getIndexOfChild(Object parent, Object child) {
            Account acct = (Account) parent;
            // A hidden child has no visible position, so -1 is returned before scanning; -1 also
            // comes back if the child is not under this parent.
            if (!isAccountViewable(((Account) child).getAccountType())) return -1;
            //
            int index = 0;
            Account subAcct = null;
            for (int i = 0; i < acct.getSubAccountCount(); i++) {
                subAcct = acct.getSubAccount(i);
                // Compared by identity, so the child must be the same Account instance the book
                // holds.
                if (child == subAcct) {
                    // found it
                    return index;
                } else if (isAccountViewable(subAcct.getAccountType())) {
                    index++;
                }
            }
            return -1;
        }

        /**
         * The root is returned unfiltered even though its type is not viewable; only children pass
         * through isAccountViewable.
         */
        public Object getRoot() {
            return book.getRootAccount();
        }

        /**
         * An account whose sub-accounts are all hidden counts as a leaf, so the tree draws no
         * expand handle for it.
         */
        public boolean isLeaf(Object node) {
            Account acct = (Account) node;
            for (Account subacct: acct.getSubAccounts()) {
                if (isAccountViewable(subacct.getAccountType()))
                    return false;
            }
            return true;
        }

        /**
         * Edits arrive through setValueAt, so edits made through the tree part are ignored.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
        }



        public void accountModified(Account account) {
            // The event path is the account's full path from the root, which tells listeners which
            // row to repaint.
            fireTreeNodesChanged(new TreeModelEvent(this, account.getPath().toArray()));
        }

        public void accountBalanceChanged(Account account) {
            fireTreeNodesChanged(new TreeModelEvent(this, account.getPath().toArray()));
        }

        public void accountDeleted(Account parentAcct, Account deletedAcct) {
            // A deletion reloads the whole tree from the root, while an addition reloads only the
            // parent's subtree.
            fireTreeStructureChanged(new TreeModelEvent(this, book.getRootAccount().getPath().toArray()));
        }

        public void accountAdded(Account parentAcct, Account newAcct) {
            fireTreeStructureChanged(new TreeModelEvent(this, parentAcct.getPath().toArray()));
        }

        private void fireTreeStructureChanged(TreeModelEvent event) {
            if (treeModelListeners == null) {
                return;
            }
            Enumeration en = treeModelListeners.elements();
            while (en.hasMoreElements()) {
                // Each listener is called inside its own try, so one that throws does not stop the
                // rest from being notified.
                try {
                    ((TreeModelListener) en.nextElement()).treeStructureChanged(event);
                } catch (Exception e) {
                    System.err.println("" + e);
                    e.printStackTrace(System.err);
                }
            }
        }

        private void fireTreeNodesChanged(TreeModelEvent event) {
            if (treeModelListeners == null) {
                return;
            }
            Enumeration en = treeModelListeners.elements();
            while (en.hasMoreElements()) {
                try {
                    ((TreeModelListener) en.nextElement()).treeNodesChanged(event);
                } catch (Exception e) {
                    System.err.println("" + e);
                    e.printStackTrace(System.err);
                }
            }
        }

        //--------------------------------------------------------------------------------
        // Local version of the TreeTableModel
        //--------------------------------------------------------------------------------
        public int getColumnCount() {
            // Guards against a null colNames even though the field is always set when declared.
            return (colNames == null) ? 0 : colNames.length;
        }


        public String getColumnName(int col) {
            return colNames == null ? "?" : colNames[col];
        }

        public Class getColumnClass(int col) {
            if (col == ACCT_COLUMN) return Account.class;
            return "X".getClass();
        }

        /** we allow editing of everything but the top-level root account */
        public boolean isCellEditable(Object node, int col) {
            // The account column stays editable here, but setValueAt discards anything written to
            // it.
            if (col==ACCTTYPE_COLUMN) // Account type always read-only
                return false;
            // otherwise, not the root account
            if (node.getClass().equals(Account.class)) {
                Account acct = (Account) node;
                if (acct.getAccountType() == Account.AccountType.ROOT) {
                    return false;
                }
            }
            return true;
        }

        /**
         * aValue is ignored: the rate and category are read from rateField and acctChoice, the
         * editors bound to those columns.
         */
        public void setValueAt(Object aValue, Object node, int col) {
            Account acct = (Account) node;
            if (acct.getAccountType() == Account.AccountType.ROOT) return;
            switch (col) {
                case ACCT_COLUMN: // account
                    // we don't allow the account to get changed
                    return;
                case ACCTTYPE_COLUMN: // account type
                    // we don't allow the account to get changed
                    return;
                case AMOUNT_COLUMN: // vat amount
                    Account category = null;
                    // Blank rate text clears all three VAT parameters, so the row's rate and
                    // category both show empty afterwards.
                    if (rateField.getText().trim().length()<=0) {
                        acct.removeParameter("vat_pct");
                        acct.removeParameter("vat_acct");
                        acct.removeParameter("vat_acct_id");
                    } else {
                        double rate = rateField.getValue();
                        acct.setParameter("vat_pct", rate);
                        // if no VAT category specified yet, set it to the first one which we can find
                        category = acct.getAccountParameter("vat_acct", "vat_acct_id", null);
                        if (category==null) {
                            category = acctChoice.selectDefaultAccount();
                            acct.setAccountParameter("vat_acct", "vat_acct_id", category);
                        }
                    }
                    break;
                case CATEGORY_COLUMN:
                    // if they cleared it, don't do anything
                    category = acctChoice.getSelectedAccount();
                    // A null selection, including the any-category entry, leaves the stored
                    // category and rate as they were.
                    if (category==null)
                        break;
                    // otherwise, set it, but don't update the VAT % amount
                    acct.removeParameter("vat_acct");
                    acct.setParameter("vat_acct_id", category.getUUID());
                    break;
            }
            // Fired for every column that reaches here so listening views repaint the edited row.
            accountModified(acct); // fire that tree nodes were modified
        }

        public Object getValueAt(Object node, int col) {
            Account acct = (Account) node;
            Account category = null;
            switch (col) {
                case ACCT_COLUMN: // account - just return the item, so the renderer can present it nicely
                    return acct;
                case ACCTTYPE_COLUMN: // account type
                    // get a pretty string
                    return mdGUI.getResources().getShortAccountType(acct.getAccountType());
                case AMOUNT_COLUMN: // vat amount
                    // "" when we don't have both a VAT % and a category
                    String val = acct.getParameter("vat_pct", null);
                    if (val==null) return "";
                    category = acct.getAccountParameter("vat_acct", "vat_acct_id", null);
                    if (category==null) return "";
                    // Formatted with the user's decimal character, matching what rateField accepts
                    // when editing.
                    return StringUtils.formatRate(acct.getDoubleParameter("vat_pct", 0), prefs.getDecimalChar());
                case CATEGORY_COLUMN:
                    return acct.getAccountParameter("vat_acct", "vat_acct_id", null);
            }
            // Reached only for a column index outside the four defined above.
            return "??";
        }
    }

    /**
     * Only income and expense accounts are shown; every other type, ROOT included, is skipped by
     * the child methods. The selector's filter repeats this rule, so change both together.
     */
    private final boolean isAccountViewable(Account.AccountType acctType) {
        switch(acctType) {
            case EXPENSE:
            case INCOME:
                return true;
            default:
                return false;
        }
    }
}

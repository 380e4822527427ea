/*
 * Shows a dialog that lists the currency table's entries, with buttons to create, edit and delete
 * them. Editing a non-base type while a GUI is present opens a history window; editing the base
 * type, or editing with no GUI, uses an info panel inside a generic dialog. Deletion refuses the
 * base type and any type still used by an account under the current root. Deletions and
 * history-window edits set a dirty flag, and goneAway fires a single table-modified notice if that
 * flag is set before releasing the list model.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * The window to edit all the securities contained in the current currency
 * table.  This window is modal, so the main application will freeze while
 * it is active.
 */

public class EditSecuritiesWindow extends SecondaryDialog implements ActionListener {
    private JList currencyList;
    private CurrencyModel currencyModel;

    private CurrencyTable currencyTable;

    private JButton   doneButton;
    private JButton   editButton;
    private JButton   newButton;
    private JButton   delButton;

    private ResourceBundle resources;
    private PelnoviaGUI mdGUI;
    private Main main;
    /**
     * Kept so the history window opened from the edit path gets the frame passed to the
     * constructor as its parent.
     */
    private final Frame _parent;

    // true if there have been any changes made by this dialog
    private boolean dirty;

    public EditSecuritiesWindow(Frame parent, CurrencyTable currencyTable, ResourceBundle res,
                                Main main, PelnoviaGUI mdGUI) {
        super(mdGUI, parent, res.getString("edit_securities_win_title"), true);  // modal
        this.currencyTable = currencyTable;
        this.resources = res;
        this.mdGUI = mdGUI;
        this.main = main;
        _parent = parent;
        setDirty(false);

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(10, 10, 10, 10));

        // create the buttons
        this.editButton = new JButton(res.getString("edit..."));
        this.delButton  = new JButton(res.getString("delete"));
        this.newButton  = new JButton(res.getString("new..."));
        this.doneButton = new JButton(res.getString("done"));

        // create the currency list
        this.currencyModel = new CurrencyModel(currencyTable, 1);
        this.currencyList = new JList<>(currencyModel);
        // Single selection gives the edit and delete paths one entry to act on.
        this.currencyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list starts at column 0, row 1, spans ten rows and takes all the extra space.
        p.add(new JScrollPane(this.currencyList), AwtUtil.getConstraints(0, 1, (float) 1.0, (float) 1.0, 1, 10, true, true));

        // Buttons go down column 2 from row 1; the blank label at row 4 has vertical weight 1, so
        // it absorbs spare height and keeps Done at the bottom, apart from New, Edit and Delete.
        int y = 1;
        p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, (float) 0.0, (float) 0.0, 1, 1, false, false));
        p.add(this.newButton,  AwtUtil.getConstraints(2, y++, (float) 0.0, (float) 0.0, 1, 1, true, true));
        p.add(this.editButton, AwtUtil.getConstraints(2, y++, (float) 0.0, (float) 0.0, 1, 1, true, true));
        p.add(this.delButton,  AwtUtil.getConstraints(2, y++, (float) 0.0, (float) 0.0, 1, 1, true, true));
        p.add(new JLabel(" "), AwtUtil.getConstraints(2, y++, (float) 0.0, (float) 1.0, 1, 1, true, true));
        p.add(this.doneButton, AwtUtil.getConstraints(2, y++, (float) 0.0, (float) 0.0, 1, 1, true, true));
        getContentPane().add(p);

        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editButtonPressed();
                }
            }
        };
        this.currencyList.addMouseListener(mouseListener);
        this.doneButton.addActionListener(this);
        this.editButton.addActionListener(this);
        this.newButton.addActionListener(this);
        this.delButton.addActionListener(this);

        // Any exception from packing is ignored; the preferred size read next then sizes the
        // window with a margin of 20 by 40 pixels.
        try {
            pack();
        } catch (Exception e) { }
        Dimension prefsz = getPreferredSize();

        AwtUtil.setupWindow(this, prefsz.width + 20, prefsz.height + 40, 4);
    }

    /**
     * The modified notice is fired at most once, here, covering all marked changes made while the
     * dialog was open.
     */
    public void goneAway() {
        if (isDirty()) {
            currencyTable.fireCurrencyTableModified();
        }

        // release resources
        currencyModel.goneAway();
    }

    private void editButtonPressed() {
        CurrencyType curr = getSelectedCurrency();
        if (curr == null) {
            getToolkit().beep();
            return;
        }

        // The base type goes to the plain info panel, and so does any type when mdGUI is null.
        // dirty is set before the history window is shown, whether or not the user then changes
        // anything.
        if ((mdGUI != null) && (curr != curr.getTable().getBaseType())){

            CurrHistoryWindow chw =
                    new CurrHistoryWindow(currencyTable, curr, mdGUI, _parent);
            setDirty(true);
            chw.setVisible(true);
        }
        else {
            CurrInfoPanel cip = new CurrInfoPanel(main, curr);
            // A result of 2 leaves the currency unsaved; any other result writes the panel's
            // fields back through saveCurrency.
            if (2 == GenericDialog.showDialog(resources.getString("sec_edit_security"), cip, 3, this, resources))
                return;
            cip.saveCurrency();
        }
    }

    private void newButtonPressed() {
        // Starts from a blank entry dated today via Util.getStrippedDateInt and tied to
        // currencyTable; it is saved only if the dialog does not return 2.
        CurrencyType curr = new CurrencyType(-1, "", "", 1.0, 4,
            "", "", "",
                            Util.getStrippedDateInt(), 1, currencyTable);

        CurrInfoPanel cip = new CurrInfoPanel(main, curr);
        if (2 == GenericDialog.showDialog(resources.getString("new_sec_win"), cip, 3, this, resources))
            return;
        cip.saveCurrency();
        // Selects the new entry and scrolls the list so it is visible.
        this.currencyList.setSelectedValue(curr, true);
    }

    public CurrencyType getSelectedCurrency() {
        return (CurrencyType) this.currencyList.getSelectedValue();
    }

    private void delButtonPressed() {
        CurrencyType curr = (CurrencyType) this.currencyList.getSelectedValue();
        if (curr == null) {
            getToolkit().beep();
            return;
        }

        if (curr == currencyTable.getBaseType()) {
            // the base currency can't be removed
            JOptionPane.showMessageDialog(null,
                resources.getString("cannot_remove_currency2"),
                resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The in-use check covers every sub-account at any depth below the current root; the
        // root's own currency type is not compared.
        if (accountHasCurrency(main.getCurrentAccount(), curr)) {
            JOptionPane.showMessageDialog(null,
                resources.getString("cannot_remove_currency1"),
                resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        setDirty(true);
        currencyTable.removeCurrencyType(curr);
        currencyList.validate();
        currencyList.repaint();
    }

    // only called from delButtonPressed
    private boolean accountHasCurrency(Account acct, CurrencyType curr) {
        if (acct == null)
            return false;

        // Depth-first: each child is compared, then searched recursively, stopping at the first
        // match. Example: root to A to B with B using curr: A fails the comparison, the recursive
        // call on A finds B, and true is returned up the chain.
        for (int i = 0; i < acct.getSubAccountCount(); i++) {
            Account subAcct = acct.getSubAccount(i);

            if (subAcct.getCurrencyType() == curr)
                return true;

            boolean val = accountHasCurrency(subAcct, curr);
            if (val)
                return true;
        }
        return false;
    }

    /**
     * Button dispatch by source identity; double-clicks in the list reach editButtonPressed
     * through the mouse listener instead.
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == this.doneButton) {
            goAway();
        }
        else if (src == this.editButton) {
            editButtonPressed();
        }
        else if (src == this. newButton) {
            newButtonPressed();
        }
        else if (src == this.delButton) {
            delButtonPressed();
        }
    }

    private void setDirty(boolean b) {
        dirty = b;
    }

    private boolean isDirty() {
        return dirty;
    }
}

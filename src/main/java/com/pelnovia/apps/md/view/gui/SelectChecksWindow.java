/*
 * Modal dialog that lists every check in allChecks in a multi-select JList drawn by
 * RecTxnRenderer. It preselects the checks already in selectedChecks. OK captures the selected
 * rows and Cancel clears them, and the caller then reads the result through getSelectedChecks.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class SelectChecksWindow extends SecondaryDialog implements OKButtonListener {
    private JList checkList;
    /**
     * This is the candidate list, and its order sets the row indexes used for preselection.
     */
    private TxnSet allChecks;
    /**
     * This is null until OK is pressed, and null again after Cancel.
     */
    private Object selectedValues[] = null;
    private PelnoviaGUI mdGUI;

    public SelectChecksWindow(PelnoviaGUI mdGUI, Frame parent, Account account, TxnSet allChecks, TxnSet selectedChecks) {
        super(mdGUI, parent, mdGUI.getStr("printchk_select_checks"), true);
        this.allChecks = allChecks;
        this.mdGUI = mdGUI;
        // With window-close doing nothing, the selection is set only through buttonPressed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        GridBagLayout gridbag = new GridBagLayout();
        JPanel p = new JPanel(gridbag);
        p.setBorder(new EmptyBorder(10, 10, 0, 10));
        getContentPane().add(p);
        checkList = new JList(allChecks.toArray());
        // The same renderer draws the cells and, below, the column header.
        RecTxnRenderer txnRenderer = new RecTxnRenderer(mdGUI, account.getRootAccount(), false, null);
        checkList.setCellRenderer(txnRenderer);
        checkList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane checkScroll = new JScrollPane(checkList);
        checkScroll.setColumnHeaderView(txnRenderer.getHeaderRenderer(checkList));
        Vector selectedIndexesVect = new Vector();

        // just take out the checks that don't exist in the list
        for (int i = 0; i < selectedChecks.getSize(); i++) {
            // This edits the caller's selectedChecks in place, dropping any transaction that
            // allChecks does not contain.
            AbstractTxn txn = selectedChecks.getTxnAt(i);
            int index = allChecks.indexOf(txn);
            if (index < 0) {
                selectedChecks.removeTxnAt(i);
                // Stepping back re-examines index i, which now holds the element that followed the
                // removed one.
                i--;
            } else if (!selectedIndexesVect.contains(new Integer(index))) {
                selectedIndexesVect.addElement(new Integer(index));
            }
        }

        int selectedIndices[] = new int[selectedIndexesVect.size()];
        for (int i = 0; i < selectedIndices.length; i++) {
            selectedIndices[i] = ((Integer) selectedIndexesVect.elementAt(i)).intValue();
        }

        checkList.setSelectedIndices(selectedIndices);

        p.add(new JLabel(mdGUI.getStr("printchk_select_checks")), AwtUtil.getConstraints(0, 1, 1, 0, 2, 1, true, false));
        p.add(checkScroll, AwtUtil.getConstraints(0, 2, 1, 1, 2, 1, true, true));
        p.add(new OKButtonPanel(mdGUI, this), AwtUtil.getConstraints(0, 3, 0, 0, 2, 1, true, true));

        try {
            pack();
        } catch (Exception e) {
        }

        Dimension sz = getPreferredSize();
        // The window is 400 wide and 40 taller than the packed preferred height.
        AwtUtil.setupWindow(this, 400, sz.height + 40, 4);
    }

    public TxnSet getSelectedChecks() {
        // Null means the dialog was cancelled, or OK has not been pressed.
        if (selectedValues == null) {
            return null;
        }
        TxnSet returnVect = new TxnSet();
        // JList returns the selected values in ascending row order, so the new set follows the
        // list order.
        for (int i = 0; i < selectedValues.length; i++) {
            returnVect.addTxn((AbstractTxn) selectedValues[i]);
        }
        return returnVect;
    }

    public void buttonPressed(int buttonNum) {
        // Any button number other than OK or Cancel is ignored and leaves the dialog open.
        if (buttonNum == OKButtonPanel.ANSWER_OK) {
            selectedValues = checkList.getSelectedValues();
            goAway();
        } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
            selectedValues = null;
            goAway();
        }
    }
}

/*
 * Shows a non-modal dialog for printing one account's pending bank transactions as checks. The
 * constructor lays out the panels and fills the first check number, from the account's
 * "next_check_to_print" parameter or else its next check number. It then fills the check types
 * through rebuildCheckTypes, which schedules rebuildNumChecks for later. The print button runs
 * printChecks, which filters toBePrinted by the chosen mode and sends the queue to CheckPrinter.
 * It then asks LastPrintedCheckWindow which checks came out, numbers those transactions and closes
 * once nothing is pending. The chosen check type index is saved to preferences when the dialog
 * closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.checks.CalibratePrinterWindow;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PrintChecksWindow 
    extends SecondaryDialog
    implements ActionListener, ItemListener {
    
    private JTextField firstCheckNumField;

    private JRadioButton allChecksRadioButton,
                            checksThroughRadioButton,
                            selectedChecksRadioButton;
        
    private JButton selectChecksButton;
    private JDateField checksDateField;

    private JComboBox checkTypeChoice, numChecksChoice;

    private JButton printButton, doneButton, calibrateButton;

    private PelnoviaGUI mdGUI;
    private Account account;
    /**
     * toBePrinted is the caller's set and is changed in place: printChecks removes transactions
     * that cannot or need not be printed, and those that printed successfully. selectedChecks
     * drives the "selected checks" mode and is replaced whenever the selection window returns a
     * result.
     */
    private TxnSet toBePrinted, selectedChecks;
    private UserPreferences prefs;

    public PrintChecksWindow(PelnoviaGUI mdGUI, Frame parent,
                             Account account, TxnSet toBePrinted) {
        // create a Dialog now
        super(mdGUI, parent,
              mdGUI.getStr("print_checks") + ": " + account.getAccountName(),
              false);
        

        this.mdGUI = mdGUI;
        this.toBePrinted = toBePrinted;
        this.account = account;
        // Starts from cloneTxns() of the pending set, so the "selected checks" mode initially
        // covers the same transactions as "all checks".
        selectedChecks = toBePrinted.cloneTxns();
        prefs = mdGUI.getMain().getPreferences();

        checkTypeChoice = new JComboBox();
        numChecksChoice = new JComboBox();

        // A number stored by an earlier print run takes precedence, so reopening the dialog
        // continues after the last run's range.
        String nextCheckNum = account.getParameter("next_check_to_print");
        if(nextCheckNum == null) 
            nextCheckNum = String.valueOf(account.getNextCheckNumber());
        firstCheckNumField = new JTextField(nextCheckNum);

        allChecksRadioButton = new JRadioButton(mdGUI.getStr("all_checks"),
                                                true);
        checksThroughRadioButton = new JRadioButton(mdGUI.getStr("checks_through_date"), false);
        selectedChecksRadioButton = new JRadioButton(mdGUI.getStr("selected_checks"), false);
        ButtonGroup selCheckGroup = new ButtonGroup();
        selCheckGroup.add(allChecksRadioButton);
        selCheckGroup.add(checksThroughRadioButton);
        selCheckGroup.add(selectedChecksRadioButton);

        checksDateField = new JDateField(prefs.getShortDateFormatter());
        checksDateField.setDate(new Date());

        selectChecksButton = new JButton(mdGUI.getStr("select_checks"));
        printButton = new JButton(mdGUI.getStr("print_all_checks"));
        calibrateButton = new JButton(mdGUI.getStr("calibrate_printer"));
        doneButton = new JButton(mdGUI.getStr("cancel"));

        GridBagLayout gridbag = new GridBagLayout();

        JPanel mainPanel = new JPanel(gridbag),
                firstCheckPanel = new JPanel(gridbag),
                selectCheckPanel = new JPanel(gridbag),
                numChecksFirstPagePanel = new JPanel(gridbag),
                buttonPanel = new JPanel(gridbag);

        selectCheckPanel.setBorder(BorderFactory.createTitledBorder
                                   (BorderFactory.createEmptyBorder(6, 6, 6, 6),
                                   mdGUI.getStr("select_checks")));

        numChecksFirstPagePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Pressing Enter in the dialog triggers printing.
        getRootPane().setDefaultButton(printButton);
        getContentPane().add(mainPanel);

        
        firstCheckPanel.add(new JLabel(mdGUI.getStr("1st_chk_num") + ":  "),
                            GridC.getc(0, 0).label());
        firstCheckPanel.add(firstCheckNumField,
                            GridC.getc(1, 0).field());

        selectCheckPanel.add(allChecksRadioButton,
                             GridC.getc(0, 0).wx(1.0f).fillx());
        selectCheckPanel.add(checksThroughRadioButton,
                             GridC.getc(0, 1).wx(1.0f).fillx());
        selectCheckPanel.add(checksDateField,
                             GridC.getc(1, 1).wx(1.0f).fillx());
        selectCheckPanel.add(selectedChecksRadioButton,
                             GridC.getc(0, 2).wx(1.0f).fillx());
        selectCheckPanel.add(selectChecksButton,
                             GridC.getc(1, 2).wx(1.0f).fillx());

        numChecksFirstPagePanel.add(new JLabel(mdGUI.getStr("check_type") + ": "),
                                    GridC.getc(0, 0).label());

        numChecksFirstPagePanel.add(checkTypeChoice,
                                    GridC.getc(1, 0).wx(1.0f).fillx());

        numChecksFirstPagePanel.add(new JLabel(mdGUI.getStr("checks_on_1st_page") + ": "),
                                    GridC.getc(0, 1).wx(1.0f).fillx());
        numChecksFirstPagePanel.add(numChecksChoice,
                                    GridC.getc(1, 1).wx(1.0f).fillx());
        


        // The strut takes all the horizontal weight, which pushes the calibrate and print buttons
        // to the right edge.
        buttonPanel.add(Box.createHorizontalStrut(2), GridC.getc(0, 0).wx(1.0f));
        buttonPanel.add(calibrateButton, GridC.getc(1, 0).insets(0, 16, 0, 0));
        buttonPanel.add(printButton, GridC.getc(2, 0).insets(0, 16, 0, 0));

        mainPanel.add(firstCheckPanel, GridC.getc(0, 0).wx(1.0f).fillx().insets(16, 16, 12, 16));
        mainPanel.add(selectCheckPanel, GridC.getc(0, 1).wx(1.0f).fillx().insets(0, 0, 12, 0));
        mainPanel.add(numChecksFirstPagePanel, GridC.getc(0, 2).wx(1.0f).fillx().insets(0, 0, 12, 0));
        mainPanel.add(buttonPanel, GridC.getc(0, 3).wx(1.0f).fillx().south().insets(16, 0, 0, 0));

        // register as listener
        calibrateButton.addActionListener(this);
        printButton.addActionListener(this);
        doneButton.addActionListener(this);
        selectChecksButton.addActionListener(this);

        allChecksRadioButton.addItemListener(this);
        checksThroughRadioButton.addItemListener(this);
        selectedChecksRadioButton.addItemListener(this);

        // Picking a check type changes how many checks fit on a page, so the first-page count list
        // is rebuilt.
        checkTypeChoice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    checkTypeSelected();
                }
            });

        // The types must exist before the saved index is restored. JComboBox.setSelectedIndex
        // throws IllegalArgumentException for an index at or beyond the item count. If fewer
        // profiles exist now, the exception is swallowed and the index chosen by rebuildCheckTypes
        // stays.
        rebuildCheckTypes();
        try {
            checkTypeChoice.setSelectedIndex(prefs.getIntSetting("print.last_check_type", 0));
        } catch (Exception e) {
            // apparently when setSelectedItem is called while removeAllItems
            // is happening in rebuildCheckTypes, swing throws an out of bounds
            // exception.  Bad swing.
        }

        // The first-page list may still be empty here, because rebuildNumChecks has only been
        // scheduled. In that case this is setSelectedIndex(-1), which clears the selection; the
        // later rebuild then sees -1 and selects the last entry.
        numChecksChoice.setSelectedIndex(numChecksChoice.getItemCount() - 1);

        // Makes the date field and select button match the initially chosen "all checks" mode, so
        // both start disabled.
        refreshCheckSelection();

        // position it and show it
        AwtUtil.setupWindow(this, parent);          
    }
    
    public Account getAccount() {
        return account;
    }

    /**
     * Adds one renderer per check profile in the preferences, for the account's currency. It tries
     * to keep the previous position; Math.max maps an empty selection (-1) to the first type.
     */
    private synchronized void rebuildCheckTypes() {
        int selected = checkTypeChoice.getSelectedIndex();
        try {
            if(checkTypeChoice.getItemCount() > 0)
                checkTypeChoice.removeAllItems();
        } catch (Exception e) {
            // we expect this is getting called whenever checkTypeChoice is 
            // selected.  for some reason, this ends up throwing an index out of
            // bounds exception when we're just trying to call removeAllItems.
            // ugh.  ignore this failure
            System.err.println("Swing bug: " + e);
        }

        int checkTypeCount = prefs.getCheckProfileCount();

        account.getRootAccount().getCurrencyTable();
        CurrencyType currType = account.getCurrencyType();

        for(int i = 0; i < checkTypeCount; i++) {
            checkTypeChoice.addItem(CheckRenderer.getRenderer
                                    (mdGUI, currType, i));
        }
        checkTypeChoice.setSelectedIndex(Math.max(0, selected));
        // it would be great to just do rebuildNumChecks() right here but
        // that seems to end up setting up the combobox wrong.

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Runs after the current event finishes, so the number list is built from the
                    // type selection that was just set.
                    rebuildNumChecks();
                }
            });
    }

    private void checkTypeSelected() {
        rebuildNumChecks();
    }

    /**
     * Offers the counts 1 through the selected profile's "print.checks_per_page" setting,
     * defaulting to 3. It keeps the old position if it still fits, otherwise it selects the
     * largest count. Example: index 3 (four checks) under a new type allowing 3 gives items 1,2,3
     * with index 2 selected.
     */
    private synchronized void rebuildNumChecks() {
        int selected = numChecksChoice.getSelectedIndex();
        int checkType = checkTypeChoice.getSelectedIndex();
        // No check type is selected, for example while the type list is empty, so the list is left
        // unchanged.
        if(checkType < 0) return;
        int maxChecks = prefs.getCheckIntSetting(checkType,
                                                 "print.checks_per_page", 3);

        try {
            if(numChecksChoice.getItemCount() > 0)
                numChecksChoice.removeAllItems();
        } catch (Exception e) {
            // we expect this is getting called whenever checkTypeChoice is 
            // selected.  for some reason, this ends up throwing an index out of
            // bounds exception when we're just trying to call removeAllItems.
            // ugh.  ignore this failure
            System.err.println("Swing bug: " + e);            
        }
        for(int i = 0; i < maxChecks; i++) {
            numChecksChoice.addItem(String.valueOf(i + 1));
        }
        if(selected >=0 && selected < numChecksChoice.getItemCount()) {
            numChecksChoice.setSelectedIndex(selected);
        } else {
            numChecksChoice.setSelectedIndex(numChecksChoice.getItemCount() - 1);
        }
    }

    private void printChecks() {
        long firstCheckNum = -1;
        try {
            // The trimmed text must parse as a long. Otherwise the user is told and nothing is
            // printed or changed.
            firstCheckNum = Long.parseLong(firstCheckNumField.getText().trim());
        } catch (Exception e) {
            mdGUI.showInfoMessage(mdGUI.getStr("invalid_checknum"));
            return;
        }

        TxnSet printQueue = new TxnSet();

        // Removing from toBePrinted shifts later entries down, so i-- re-examines the same index.
        // Non-ParentTxn entries, and entries that no longer need printing, are dropped from the
        // shared set for good. Each remaining entry is queued according to the selected radio
        // button.
        for(int i = 0; i < toBePrinted.getSize(); i++) {
            AbstractTxn txn = toBePrinted.getTxnAt(i);
            if(!(txn instanceof ParentTxn)) {
                if (Main.DEBUG) {
                    System.err.println("cannot print non-bank transactions!!!");
                }
                toBePrinted.removeTxnAt(i);
                i--;
            } else if(!txn.needsToBePrinted()) {
                toBePrinted.removeTxnAt(i);
                i--;
            } else if(allChecksRadioButton.isSelected()) {
                printQueue.addTxn(txn);
            } else if(checksThroughRadioButton.isSelected()) {
                // Includes checks dated on or before the chosen date, comparing the integer date
                // forms.
                if(checksDateField.getDateInt() >= txn.getDateInt())
                    printQueue.addTxn(txn);
            } else if(selectedChecks.contains(txn)) {
                printQueue.addTxn(txn);
            }
        }

        // With an empty queue the dialog stays open, so the user can change the selection.
        if(printQueue.getSize() <= 0) {
            mdGUI.showInfoMessage(mdGUI.getStr("no_checks_to_print"));
            return;
        }

        CheckRenderer renderer = (CheckRenderer)checkTypeChoice.
            getSelectedItem();
        int checksPerPage = renderer.getMaxChecksPerPage();
        
        // The list index is zero-based, so adding 1 gives a count, capped by the renderer's real
        // page capacity. Example: index 2 means 3 checks, but a renderer holding 2 per page gives
        // 2.
        int checksOnFirstPage = Math.min(numChecksChoice.getSelectedIndex() + 1,
                                         checksPerPage);

        CheckPrinter printer = new CheckPrinter(mdGUI,
                                                renderer,
                                                checksOnFirstPage);
        // Check numbers are assigned consecutively in queue order, starting at firstCheckNum.
        int numChecks = printQueue.getSize();
        // If printing reports failure, no check numbers are assigned and the stored next number is
        // left as it was.
        if(!printer.printChecks(printQueue, false)) return;

        // now, see what checks printed successfully

        LastPrintedCheckWindow lastChkWin =
            new LastPrintedCheckWindow(mdGUI, null,
                                       firstCheckNum,
                                       firstCheckNum + numChecks - 1);

        // The window is offered the full range, for example 1001 through 1003 for three checks
        // starting at 1001; its answers are read once setVisible returns.
        lastChkWin.setVisible(true);

        // now, lets update the next check number
        long lastCheckPrinted = firstCheckNum + numChecks - 1;
        long lastSuccessfulChk = lastCheckPrinted;

        // Example: first error at 1003 gives lastSuccessfulChk 1002, so only the first two queued
        // transactions are numbered.
        if(!lastChkWin.allChecksPrinted()) {
            lastSuccessfulChk = lastChkWin.getFirstErrorCheck() - 1;
        }

        // The stored next number moves past the whole run, including checks reported as failed. In
        // the example above it becomes 1004.
        account.setParameter("next_check_to_print",
                             String.valueOf(lastCheckPrinted + 1));
        firstCheckNumField.setText(String.valueOf(lastCheckPrinted+1));
        // Queue position i corresponds to check number firstCheckNum + i. Each successful
        // transaction gets its number, is reported to the root transaction set as modified, and
        // leaves the pending set; failed ones stay pending for another run.
        for(int i = 0; i < printQueue.getSize(); i++) {
            ParentTxn txn = (ParentTxn)printQueue.getTxnAt(i);
            if( (i + firstCheckNum )  <= lastSuccessfulChk) {
                txn.setCheckNumber(String.valueOf(firstCheckNum + i));
                account.getRootAccount().getTransactionSet().txnModified(txn);
                toBePrinted.removeTxn(txn);
            }
        }

        // Closes only when no pending checks remain, saving the check type first; otherwise the
        // dialog stays open for another run.
        if(toBePrinted.getSize() <=0 ) {
            prefs.setSetting("print.last_check_type",
                             checkTypeChoice.getSelectedIndex());
            goAwayNow();
        }
    }

    /**
     * After the calibration window is shown, the type list is rebuilt from the current profile
     * count and settings.
     */
    private void calibratePrinter() {
        account.getRootAccount().getCurrencyTable();
        CurrencyType currType = account.getCurrencyType();
        CalibratePrinterWindow win = new CalibratePrinterWindow(mdGUI,
                                                                currType);
        win.setVisible(true);
        rebuildCheckTypes();
    }

    /**
     * A null result leaves the previous selection in place.
     */
    private void selectChecksToPrint() {
        SelectChecksWindow win = new SelectChecksWindow(mdGUI,
                                                        null, account,
                                                        toBePrinted,
                                                        selectedChecks);
        win.setVisible(true);
        TxnSet newSelectedChecks = win.getSelectedChecks();
        if(newSelectedChecks == null ) return;
        selectedChecks = newSelectedChecks;
    }

    /**
     * Disables both the date field and the select button first, then enables only the control that
     * belongs to the chosen mode.
     */
    private void refreshCheckSelection() {
        selectChecksButton.setEnabled(false);
        checksDateField.setEnabled(false);
        if(allChecksRadioButton.isSelected()) {
            // nothing to enable
        } else if(checksThroughRadioButton.isSelected()) {
            checksDateField.setEnabled(true);
        } else {
            selectChecksButton.setEnabled(true);
        }        
    }

    @Override
    public void goneAway() {
        prefs.setSetting("print.last_check_type",
                         checkTypeChoice.getSelectedIndex());
    }
    
    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        if(o == printButton) {
            printChecks();
        } else if(o == calibrateButton) {
            calibratePrinter();
        } else if(o == selectChecksButton) {
            selectChecksToPrint();
        }
    }

    /**
     * A selection change fires events for both the deselected and the newly selected button. The
     * refresh only reads the current state, so running it twice gives the same result.
     */
    public void itemStateChanged(ItemEvent evt) {
        Object src = evt.getSource();
        if(src == selectedChecksRadioButton ||
           src == allChecksRadioButton ||
           src == checksThroughRadioButton) {
            refreshCheckSelection();
        }
    }
}

/*
 * Modal dialog that makes the user type a localized confirmation word before an account is
 * deleted. The constructor lays out the question, a centered text field and a button panel. The
 * panel reports clicks to buttonPressed. Once the dialog is hidden, the caller reads
 * didUserConfirm to decide whether to delete.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ConfirmDeleteAccount extends JDialog implements OKButtonListener {
    
    /**
     * Stays false unless OK is pressed with matching text, so closing the dialog any other way
     * reads as no.
     */
    private boolean userConfirmed = false;
    private JTextField confirmField;
    private String confirmString;
    private PelnoviaGUI mdGUI;
    
    public ConfirmDeleteAccount(PelnoviaGUI mdGUI, Account acct) {
        super(mdGUI.getTopLevelFrame(), (mdGUI.getStr("delete")+": "+acct.getFullAccountName()), true);
        this.mdGUI = mdGUI;
        confirmString = mdGUI.getStr("confirm_yes");

        // The field is four columns wider than the confirmation word, so the whole word fits with
        // some slack.
        confirmField = new JTextField("", confirmString.length()+4);

        // set up the question area
        String question = mdGUI.getStr("confirm_del_acct_q");
        JTextPanel questionArea = new JTextPanel(question);        
        int currentY = 0;

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(10,10,5,10));
        int y=0;
        p.add(questionArea,
              AwtUtil.getConstraints(0,y++,1,1,3,1,false,false));
        // Expanding blank labels on both sides keep the field centered in the middle column.
        p.add(new JLabel(" "),
              AwtUtil.getConstraints(0,y,1,0,1,1,true,false));
        p.add(confirmField,
              AwtUtil.getConstraints(1,y,1,0,1,1,false,false));
        p.add(new JLabel(" "),
              AwtUtil.getConstraints(2,y++,1,0,1,1,true,false));
        p.add(Box.createVerticalStrut(14),
              AwtUtil.getConstraints(1,y++,0,0,1,1,false,false));
        p.add(new OKButtonPanel(mdGUI, this, 3),
              AwtUtil.getConstraints(0,y++,1,0,3,1,true,true));
        
        getContentPane().add(p);
        AwtUtil.setupWindow(this, 4);
    }
    
    public boolean didUserConfirm() { return userConfirmed; }
    
    private void cancelPressed() {
        userConfirmed = false;
        setVisible(false);
    }
    
    private void okPressed() {
        // The match is exact and case-sensitive. On a mismatch the dialog stays open and shows an
        // error, so only a correct entry or cancel closes it.
        if (confirmField.getText().equals(confirmString)) {
            userConfirmed = true;
            setVisible(false);
            
        } else {
            mdGUI.showErrorMessage(mdGUI.getStr("confirm_no_match"));
        }
    }
    
    /**
     * Respond to a button click in an OKButtonPanel.
     */
    public void buttonPressed(int buttonNum) {
        // Index 0 is OK and 2 is cancel; any other index is ignored.
        if (buttonNum == 0) {
            okPressed();
        } else if (buttonNum == 2) {
            cancelPressed();
        }
    }
}

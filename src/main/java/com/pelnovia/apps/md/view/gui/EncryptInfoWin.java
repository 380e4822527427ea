/*
 * Shows a modal dialog that turns encryption of the root account on or off and sets its password
 * and hint. The constructor fills the checkbox and fields from the account's current key and hint.
 * Ticking or clearing the checkbox enables or disables the password and hint inputs through
 * itemStateChanged. Only buttonPressed writes back to the account: OK applies the settings and
 * Cancel just hides the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.security.KeyUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for turning file encryption on or off and entering the
 * password and password hint.
 */
public class EncryptInfoWin extends SecondaryDialog implements OKButtonListener, ItemListener {
    // the root account whose encryption settings are edited
    private RootAccount rootAccount = null;

    // user interface components
    private JCheckBox encryptCheckbox;
    private JLabel hintLabel;
    private JTextField hintField;
    private JLabel passwdLabel;
    private JPasswordField passwdField;
    private JLabel confirmLabel;
    private JPasswordField confirmField;

    /**
     * All six password and hint controls follow the checkbox, so the inputs can only be edited
     * while encryption is selected.
     */
    private void updateEnabledItems() {
        boolean enabled = encryptCheckbox.isSelected();
        hintLabel.setEnabled(enabled);
        hintField.setEnabled(enabled);
        passwdLabel.setEnabled(enabled);
        passwdField.setEnabled(enabled);
        confirmLabel.setEnabled(enabled);
        confirmField.setEnabled(enabled);
    }

    // Listen for encrypt checkbox clicks
    @Override
	public void itemStateChanged (ItemEvent e) {
        Object src = e.getSource();
        if(src==encryptCheckbox) 
            updateEnabledItems();
    }

    // User choosing OK (0) or Cancel (2)
    @Override
	public void buttonPressed (int mode) {
        if(mode==0) {
            // Clearing the checkbox removes both the key and the hint, whatever is typed in the
            // fields.
            if(!encryptCheckbox.isSelected()) {
                // turn OFF encryption
                rootAccount.setEncryptionKey(null);
                rootAccount.setEncryptionHint(null);
            } else {
                String pwdenter = new String(passwdField.getPassword());
                String pwdconf = new String(confirmField.getPassword());
                // On a mismatch or an empty password, the method returns before setVisible(false).
                // The dialog stays open for correction, and the account keeps its earlier
                // settings.
                if(!pwdenter.equals(pwdconf)) {
                    mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
                    return;
                }
                if(pwdenter.length()<=0 ) {
                    mdGUI.showErrorMessage(mdGUI.getStr("pls_enter_passwd"));
                    return;
                }

				// encryption may not be available; fall back to no encryption
				byte[] keyBytes;
				// The key is derived before anything is stored. If the derivation throws, neither
				// the hint nor a new key is written, and the key is then set to null.
				try {
					//derive the key from the password
					keyBytes = KeyUtil.getPassphraseFromString(pwdenter);
					String hint = hintField.getText().trim();
					// A blank or whitespace-only hint is stored as null instead of as an empty
					// string.
					if(hint.length()<=0)
						hint = null;
					rootAccount.setEncryptionHint(hint);
					rootAccount.setEncryptionKey(keyBytes);
				} catch (Throwable  e) {
					if(Main.DEBUG) {
						System.err.println("Pelnovia caught exception: "+e);
						e.printStackTrace(System.err);
					}
					mdGUI.showErrorMessage(mdGUI.getStr("encrypt_not_available"));
					rootAccount.setEncryptionKey(null);
				}
			}
			// The dialog closes after a successful save and also after the error message in the
			// catch block.
			setVisible(false);
        } else if(mode==2)
            setVisible(false);
    }


    /**
     *  Construct and initialize a new dialog for file encryption settings.
     *
     * @param  mdGUI  the object providing the GUI.
     * @param  rootAccount  the root account whose encryption is edited
     */
    public EncryptInfoWin (PelnoviaGUI mdGUI,
                                RootAccount rootAccount) {
        super(mdGUI, mdGUI.getTopLevelFrame(), mdGUI.getStr("enter_passwd"), true);
        this.rootAccount = rootAccount;

        // initialize
        byte[] curpass = rootAccount.getEncryptionKey();

        // create user interface objects
        passwdLabel = new JLabel(mdGUI.getStr("password")+": ", JLabel.RIGHT);
            passwdField = new JPasswordField(25);
        confirmLabel = new JLabel(mdGUI.getStr("password_confirm")+": ", JLabel.RIGHT);
            confirmField = new JPasswordField(25);
        hintLabel = new JLabel(mdGUI.getStr("hint")+": ", JLabel.RIGHT);
            hintField = new JTextField(25);
        // The checkbox starts selected exactly when the account already has a key.
        encryptCheckbox = new JCheckBox(mdGUI.getStr("encrypt_file"), curpass!=null);
        if(curpass!=null) {
            // The stored key is turned back into text and placed in both fields, so pressing OK
            // without changes passes the match and empty checks.
            String stringedpass = KeyUtil.getStringFromPassphrase(curpass);
            passwdField.setText(stringedpass);
            confirmField.setText(stringedpass);
            String hint = rootAccount.getEncryptionHint();
            if(hint!=null)
                hintField.setText(hint);
        }
        JLabel unusedLabel = new JLabel("hooha");
        unusedLabel.setEnabled(false);

        // arrange user interface components
        int y=0;
        int x=0;
        JPanel sub = new JPanel(new GridBagLayout());
        sub.setBorder(new EmptyBorder(10,10,10,10));
            sub.add(
                new JTextPanel(mdGUI.getStr("encrypt_desc")),
                AwtUtil.getConstraints(x, y++, 1f, 1f, 2, 1, true, true)
            );
            sub.add(new JLabel(" ", JLabel.RIGHT), AwtUtil.getConstraints(x, y++, 0f, 0f, 1, 1, true, true));
            sub.add(encryptCheckbox, AwtUtil.getConstraints(x+1, y++, 1f, 0f, 1, 1, true, false));
            sub.add(passwdLabel, AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true));
                sub.add(passwdField, AwtUtil.getConstraints(x+1, y++, 1f, 0f, 1, 1, true, false));
            sub.add(confirmLabel, AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true));
                sub.add(confirmField, AwtUtil.getConstraints(x+1, y++, 1f, 0f, 1, 1, true, false));
            sub.add(hintLabel, AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true));
                sub.add(hintField, AwtUtil.getConstraints(x+1, y++, 1f, 0f, 1, 1, true, false));
            sub.add(new JLabel(" ", JLabel.RIGHT), AwtUtil.getConstraints(x, y++, 0f, 0f, 1, 1, true, true));
            sub.add(
                new OKButtonPanel(mdGUI, this, 3),
                AwtUtil.getConstraints(x, y++, 1f, 0f, 2, 1, true, false)
            );
        getContentPane().add(sub);
        
        // register to listen for events
        encryptCheckbox.addItemListener(this);
        
        // set state
        updateEnabledItems();

        // Pack and show the dialog
        pack();
        Dimension dim = getPreferredSize();
        // The dialog is sized 50 pixels wider and 60 taller than its packed preferred size, then
        // centered.
        setSize(dim.width+50, dim.height+60);
        AwtUtil.centerWindow(this);
    }



}

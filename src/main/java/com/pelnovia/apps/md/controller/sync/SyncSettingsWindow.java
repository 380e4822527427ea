/*
 * Shows a settings frame with a days-to-sync choice and Dropbox controls to enable or disable
 * syncing, show the encryption password and change it. The controls act on the SyncManager passed
 * in and on the syncer that manager held when the window was built. The day choice writes straight
 * through to the manager, which saves it at once. The Dropbox buttons go through the syncer and
 * its Dropbox interface. updateUIFromSettings pulls the current day count and syncer state into
 * the controls, both at construction and whenever the manager asks for a refresh.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * GUI for syncing the Pelnovia file
 */
public class SyncSettingsWindow extends SecondaryFrame {

	private static final boolean 

		GIVE_DROPBOX_AUTH_WARNING = true;

	private SyncManager syncManager = null;

	/**
	 * Captured once, in the constructor. Password reads and writes go through
	 * syncManager.getDropboxSyncer() instead, so they reach whichever syncer the manager holds at
	 * the time.
	 */
	private DropboxDocumentSyncer dropboxSyncer = null;

	private StreamTable settings;

	private JLabel statusLabel;

	private AbstractAction enableDropboxAction, setDropboxPasswordAction,
			showDropboxPasswordAction;

	private JLabel dropboxLabel;

	private JComboBox syncHistoryChoice;
	
	public SyncSettingsWindow(PelnoviaGUI gui, SyncManager syncer) {
		super(gui, gui.getStr("sync_window_title"));
		syncManager = syncer;
		dropboxSyncer = syncer.getDropboxSyncer();
		// Only these four counts can be picked. Because the box is not editable, a saved count
		// outside the list, such as 180, leaves the current selection unchanged when it is
		// applied.
		syncHistoryChoice = new JComboBox(new Integer[]{
				new Integer(30), new Integer(60), new Integer(90), new Integer(365)
		});
		
		statusLabel = new JLabel(" ");
		statusLabel.setForeground(Color.gray);

		dropboxLabel = new JLabel(" ", SwingConstants.LEFT);
		dropboxLabel.setForeground(Color.gray);
		
		// The "-enable-" label is a placeholder; updateDropboxButtons replaces it with "Enable" or
		// "Disable" before the frame is packed.
		enableDropboxAction = new AbstractAction("-enable-") {
			public void actionPerformed(ActionEvent e) {
				toggleDropboxEnabled();
			}
		};
		
		setDropboxPasswordAction = new AbstractAction(
				"Change Encryption Password") {
			public void actionPerformed(ActionEvent e) {
				setDropboxEncryptionPassword();
			}
		};
		
		showDropboxPasswordAction = new AbstractAction(
				"Show Encryption Password") {
			public void actionPerformed(ActionEvent e) {
				showDropboxEncryptionPassword();
			}
		};
		
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JPanel dropboxPanel = new JPanel(new GridBagLayout());
		dropboxPanel.setOpaque(false);
		
		int y = 0;
		JPanel tmpP = new JPanel(new GridBagLayout());
		tmpP.setOpaque(false);
		tmpP.add(new JLabel(mdGUI.getStr("days_to_sync") + ": "), GridC.getc(0, 0).label());
		tmpP.add(syncHistoryChoice, GridC.getc(1, 0));
		// This weighted strut takes up the spare width, so the label and the choice box stay
		// packed to the left.
		tmpP.add(Box.createHorizontalStrut(6), GridC.getc(2, 0).wx(1f)); 
		p.add(tmpP,        GridC.getc(0, y++).fillx().insets(8, 0, 8, 0));		
		p.add(dropboxPanel,   GridC.getc(0, y++).wxy(1, 1).fillboth());

		JLabel dropboxTitleLabel = new JLabel(mdGUI.getStr("dropbox_syncing"));
		tmpP = new JPanel(new GridBagLayout());
		tmpP.setOpaque(false);
		// The icon spans four rows on the left. Those rows hold the title, the enable button
		// beside the account label, the show-password button and the change-password button.
		tmpP.add(new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/dropbox_icon_72.png")), GridC.getc(0, 0).insets(8, 0, 8, 8).rowspan(4).north());
		tmpP.add(dropboxTitleLabel, GridC.getc(1, 0).colspan(2).southWest().fillboth().insets(8, 8, 8, 8));
		tmpP.add(new JButton(enableDropboxAction), GridC.getc(1, 1).wy(1f).insets(8, 8, 8, 8));
		tmpP.add(dropboxLabel,                     GridC.getc(2, 1).insets(8, 8, 8, 8).wx(1f).fillx());
		// Shares grid cell (2,1) with the account label, keeping that column at least 200 pixels
		// wide even while the label is blank.
		tmpP.add(Box.createHorizontalStrut(200),   GridC.getc(2, 1).insets(8, 8, 8, 8).wx(1f).fillx());
		tmpP.add(new JButton(showDropboxPasswordAction), GridC.getc(1, 2).colspan(2).west().insets(8,8,8,8));
		tmpP.add(new JButton(setDropboxPasswordAction), GridC.getc(1, 3).colspan(2).west().insets(8,8,8,8));
		
		dropboxPanel.add(tmpP, GridC.getc(0,0).wx(1f).fillboth().insets(12, 0, 0, 0)); 
		
		syncHistoryChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The cast always succeeds because the box holds only Integer items.
				syncManager.setSyncHistoryInDays(((Integer)syncHistoryChoice.getSelectedItem()).intValue());
			}
		});

		setContentPane(p);
		// Called before pack so the computed size reflects the final button labels and account
		// name.
		updateUIFromSettings();
		pack();
		setSize(getPreferredSize());
		
		setLocationRelativeTo(null);
		setResizable(false);
	}
	
	/**
	 * Flips syncing between enabled and disabled. Enabling needs a non-blank password; a password
	 * of "  " trims to length 0, so the user is prompted, and a cancelled or blank prompt aborts.
	 * A connection attempt follows, and if it throws, an error is shown and syncing stays off.
	 * Disabling disconnects only when the interface allows it. The flag is flipped either way.
	 */
	private void toggleDropboxEnabled() {
		DropboxInterface dropbox = dropboxSyncer.getDropbox();
		boolean isEnabled = dropboxSyncer.getSyncingEnabled();
		System.err.println("Toggling dropbox syncing... isEnabled:"
				+ isEnabled);

		String dbPass = getDropboxPassword();

		if (!isEnabled) {
			if ((dbPass == null || dbPass.trim().length() <= 0)
					&& !setDropboxEncryptionPassword()) {
				return;
			}

			try {
				// this is just to exercise the connection
				dropbox.getConnected();
			} catch (Exception e) {
				e.printStackTrace(System.err);
				mdGUI.showErrorMessage(this, mdGUI.getStr("dropbox_auth_err") + ": " + e.getMessage());
				// The buttons are refreshed so the account label matches whatever state the failed
				// connection left.
				updateDropboxButtons();
				return;
			}
		} else {
			if (dropbox.canDisconnect()) {
				dropbox.disconnect();
			}
		}
		
		// rebuild the button state
		dropboxSyncer.setSyncingEnabled(!isEnabled);
		updateDropboxButtons();
	}
	
	/**
	 * Changing the password is allowed only while syncing is on; showing it is always allowed. A
	 * single space, rather than empty text, keeps the label's row height when there is no account
	 * name.
	 */
	private void updateDropboxButtons() {
		boolean enabled = dropboxSyncer.getSyncingEnabled();
		setDropboxPasswordAction.setEnabled(enabled);
		enableDropboxAction.putValue(Action.NAME, (enabled ? "Disable" : "Enable"));
		DropboxInterface dropbox = dropboxSyncer.getDropbox();
		String label = dropbox.getAccountName();
		if (label != null) {
			dropboxLabel.setText(label);
		} else {
			dropboxLabel.setText(" ");
		}
	}
	
	private String getDropboxPassword() {
		return syncManager.getDropboxSyncer().getPassword();
	}

	/**
	 * The password sits in a read-only, borderless field, so it can be selected and copied but not
	 * edited.
	 */
	private void showDropboxEncryptionPassword() {

		JPanel passwdPanel = new JPanel(new GridBagLayout());
		String passwd = getDropboxPassword();
		JTextField passwdField = new JTextField(passwd);
		passwdField.setEditable(false);
		passwdField.setBackground(null);
		passwdField.setBorder(null);

		passwdPanel
				.add(new JLabel(
						"<html>Below is the password used to encrypt your data when syncing over dropbox</html>"),
						GridC.getc(0, 0).fillboth());
		passwdPanel.add(passwdField, GridC.getc(0, 1).insets(16, 16, 16, 16));
		
		JOptionPane.showMessageDialog(this, passwdPanel);
	}
	
	/**
	 * On OK, stores the field text exactly as typed, even if blank, and returns true only if it is
	 * not blank. Cancel or closing the dialog returns false and changes nothing.
	 */
	private boolean setDropboxEncryptionPassword() {

		JPanel passwdPanel = new JPanel(new GridBagLayout());

		String oldPasswd = syncManager.getDropboxSyncer().getPassword();
		String message;
		// A missing or blank stored password gets the first-time message; an existing one gets the
		// warning about re-syncing every device.
		if (oldPasswd == null || oldPasswd.trim().length() <= 0) {
			message = "<html>To sync via dropbox you must enter a password that is used to encrypt your data.</html>";

		} else {
			message = "<html>The password used to encrypt your data when syncing via dropbox <br/>" +
					"is shown below. Please note that changing this password will require <br/>" +
					"disconnecting and re-syncing Pelnovia on all devices that sync with this <br/>" +
					"file.</html>";
		}

		// The field is filled with the current password and is 30 columns wide.
		JTextField passwdField = new JTextField(oldPasswd, 30);
		passwdPanel
				.add(new JLabel(message),
						GridC.getc(0, 0).colspan(2).fillboth());
		// Placed in the same cell as the message, this strut gives the top row at least 100 pixels
		// of height.
		passwdPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 0)
				.colspan(2).fillboth());

		passwdPanel.add(new JLabel("Encryption Password:"), GridC.getc(0, 1)
				.label());
		passwdPanel.add(passwdField, GridC.getc(1, 1).field());
		
		int result = JOptionPane.showOptionDialog(this, passwdPanel,
				"Dropbox Encryption Password", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);

		if (result == JOptionPane.OK_OPTION) {
			syncManager.getDropboxSyncer().setPassword(passwdField.getText());
			return passwdField.getText().trim().length() > 0;
		}
		return false;
	}
		
	/**
	 * Called from the constructor and from SyncManager.refreshSyncSettingsWindow.
	 */
	public void updateUIFromSettings() {
		syncHistoryChoice.setSelectedItem(syncManager.getSyncHistoryInDays());
		updateDropboxButtons();
	}

}

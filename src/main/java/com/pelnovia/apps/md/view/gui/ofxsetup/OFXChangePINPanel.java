/*
 * Collects a user ID, the old PIN and the new PIN entered twice, for each realm of an online
 * service that has to change its PIN before signup, and steps through those realms one at a time
 * inside a wizard. The constructor builds the form and a bypass checkbox. activated() resets the
 * realm cursor and calls nextRealm() to load the first realm that needs a change. Each
 * storeValues() call checks the entries, asks the online manager to change the PIN for the current
 * realm, then moves on. It returns null to keep this pane showing while flagged realms remain, and
 * returns the account-choosing pane once none are left or the user bypasses.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * The panel the user sees that allows him/her to change their PIN.
 * 
 */
public class OFXChangePINPanel extends JPanel implements WizardPane {
	
	private Wizard wizard;
	private OFXSignupWizard ofxWizard;
	private OnlineService service;
	private PelnoviaGUI mdGUI;
	private MDAccountProxy account;
	
	// a list of realms (connection sets) that we need to update NOW!
	private String realms[] = null;
	/**
	 * Index into realms of the realm now on screen; -1 means none is loaded yet, and nextRealm()
	 * moves it forward.
	 */
	private int currentRealm = -1;
	
	private JCheckBox bypassBox;
	private JTextField userIDField;
	private JPasswordField oldPINField;
	private JPasswordField newPINField;
	private JPasswordField newPINField2;
	private JLabel realmLabel;
	
	/**
	 * Shows the panel that allows him/her to change their PIN.
	 */
	public OFXChangePINPanel(PelnoviaGUI mdGUI, OFXSignupWizard wiz, OnlineService svc, MDAccountProxy account,
							 String[] realmsToChange) {
		super(new GridBagLayout());
		this.account = account;
		realms = realmsToChange;
		currentRealm = -1;
		service = svc;
		this.mdGUI = mdGUI; ofxWizard = wiz;
		setLayout(new GridBagLayout());
		
		userIDField = new JTextField("", 15);
		oldPINField = new JPasswordField("",15);
		newPINField = new JPasswordField("",15);
		newPINField2 = new JPasswordField("",15);
		realmLabel = new JLabel("", JLabel.LEFT);
		bypassBox = new JCheckBox("<html>"+mdGUI.getStr("already_changed_pin")+"</html>");
		
		// Row counter; each y++ puts the next component on a new row, so the rows run description,
		// bypass box, realm, user ID, old PIN, new PIN, confirm PIN.
		int y = 0;
		setBorder(new EmptyBorder(10,10,10,10));
		add(new JTextPanel(mdGUI.getStr("ofx_signup_needs_pin_chg")
				+"\n\n"+mdGUI.getStr("ofx_chg_pin_desc")),
				GridC.getc(0, y++).wxy(1,1).colspan(2).fillboth());
		add(bypassBox, GridC.getc(1, y++).field());
		add(new JLabel(mdGUI.getStr("ofx_realm") + ": "), GridC.getc(0, y).label());
		add(realmLabel, GridC.getc(1, y++).field());
		add(new JLabel(mdGUI.getStr("ofx_userid") + ": "), GridC.getc(0, y).label());
		add(userIDField, GridC.getc(1, y++).field());
		add(new JLabel(mdGUI.getStr("ofx_oldpass") + ": "), GridC.getc(0, y).label());
		add(oldPINField, GridC.getc(1, y++).field());
		add(new JLabel(mdGUI.getStr("ofx_newpass") + ": "), GridC.getc(0, y).label());
		add(newPINField, GridC.getc(1, y++).field());
		add(new JLabel(mdGUI.getStr("ofx_newpass2") + ": "), GridC.getc(0, y).label());
		add(newPINField2, GridC.getc(1, y++).field());
		// padding
		add(Box.createVerticalStrut(10), GridC.getc(1, y++).wy(1));
		bypassBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				bypassBoxClicked();
			}
		});
		// Run once here so the fields' enabled state matches the checkbox before the user clicks
		// it.
		bypassBoxClicked();
	}
	
	/**
	 * When bypass is ticked, all four entry fields are disabled, and storeValues() then skips the
	 * checks and the PIN change.
	 */
	private void bypassBoxClicked() {
		boolean bypass = bypassBox.isSelected();
		userIDField.setEnabled(!bypass);
		oldPINField.setEnabled(!bypass);
		newPINField.setEnabled(!bypass);
		newPINField2.setEnabled(!bypass);
	}
	
	/**
	 * Scans forward from currentRealm+1 for the next realm the service flags as needing a PIN
	 * change, and skips unflagged realms. It puts that realm's name and stored user ID into the
	 * form and clears the three PIN fields. It returns the realm, or null when realms is null or
	 * used up. Example: with realms {A,B,C} where only C is flagged, starting from -1 it checks A
	 * and B and stops at C with currentRealm 2.
	 */
	private String nextRealm() {
		if(realms==null || (currentRealm+1)>=realms.length) return null;
		while(realms!=null && (currentRealm+1)<realms.length) {
			currentRealm++;
			if(service.getMustChngPINFirst(realms[currentRealm])) {
				realmLabel.setText(realms[currentRealm]);
				String userID = service.getUserId(realms[currentRealm], account);
				// When no user ID is stored for the realm, the field keeps its previous text.
				if(userID!=null) userIDField.setText(userID);
				oldPINField.setText("");
				newPINField.setText("");
				newPINField2.setText("");
				return realms[currentRealm];
			}
		}
		return null;
	}
	
	public void activated(Wizard wizard) {
		this.wizard = wizard;
		// Takes the wizard's current service, replacing the one given to the constructor.
		service = ofxWizard.getCurrentService();
		// Resetting to -1 restarts the scan from the first realm each time the pane is shown.
		currentRealm = -1;
		nextRealm();
		wizard.setNextButtonEnabled(true);
		validate();
	}
	
	public void goneAway() {}
	
	public boolean isLastPane() { return false; }
	
	public JComponent getPanel() { return this; }
	
	/**
	 * Returns the next pane, or null to keep the user here. The checks run in this order: both new
	 * entries equal, length within the realm's minimum and maximum inclusive, then the PIN change
	 * itself. Example with min 4 and max 8: "123" is rejected, while "1234" and "12345678" pass.
	 */
	public synchronized WizardPane storeValues() {
		if(!bypassBox.isSelected()) {
			
			String newPIN1 = new String(newPINField.getPassword());
			String newPIN2 = new String(newPINField2.getPassword());
			// Relies on activated() having pointed currentRealm at a loaded realm.
			String realm = realms[currentRealm];
			if(!newPIN1.equals(newPIN2)) {
				mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
				return null;
			}
			
			if(newPIN1.length() < service.getMinPasswdLength(realm)
					|| newPIN1.length() > service.getMaxPasswdLength(realm))
			{
				// The message is built from three resource pieces, with the minimum and maximum
				// lengths placed between them.
				String msg = mdGUI.getResources().getString("ofx_bad_pin1")
				+service.getMinPasswdLength(realm)+mdGUI.getResources().getString("ofx_bad_pin2")
				+service.getMaxPasswdLength(realm)+mdGUI.getResources().getString("ofx_bad_pin3");
				mdGUI.showErrorMessage(msg);
				return null;
			}
			
			try {
				OFXAuthInfo auth = new OFXAuthInfo(userIDField.getText(),
						new String(oldPINField.getPassword()),
						null, 0);
				
				// A false result keeps the user on this pane without this method showing any
				// message.
				if(!mdGUI.getOnlineManager().changePIN(service, auth, newPIN1)) {
					return null;
				}
			} catch (Exception e) {
				mdGUI.showErrorMessage(String.valueOf(e));
				e.printStackTrace(System.err);
				return null;
			}
			
			// After a successful change, the next flagged realm is loaded. While one remains, null
			// keeps the pane up with the form reset for that realm.
			if(nextRealm()==null) {
				return new OFXChooseAcctPanel(mdGUI, ofxWizard);
			} else {
				return null;
			}
		} else {
			return new OFXChooseAcctPanel(mdGUI, ofxWizard);
		}
	}
	
}

/*
 * Shows an editable form for one online bill payee: name, address, country, phone and a list of
 * account numbers held with that payee. The constructor builds the fields, lays them out on a grid
 * and loads the given payee through setPayee. actionPerformed edits only the in-memory account
 * list. saveSettings validates the trimmed field values against length limits and, only if every
 * check passes, copies them into the payee. The country combo's items are built in the same order
 * as Common.OFX_COUNTRY_CODES, and both setPayee and saveSettings depend on that order.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** 
 * Panel for editing an OFX bill payee.
 */
public class PayeePanel extends JPanel 
	implements ActionListener {

	/**
	 * Source of localized strings (getStr), error messages, beeps and the preferences used for the
	 * fallback country.
	 */
	private PelnoviaGUI mdGUI;
	private OnlineManager om;
	/**
	 * The payee that setPayee loads from and saveSettings writes into; it may be null, in which
	 * case saveSettings never stores anything.
	 */
	private OnlinePayee payee = null;

	private JTextField nameField, addr1Field, addr2Field, addr3Field, cityField, stateField,
			postalField, phoneField;
	private JComboBox countryChoice;
	
	/**
	 * Working copy of the account numbers; changes reach the payee only when saveSettings
	 * succeeds.
	 */
	private DefaultListModel custAcctListModel;
	private JList custAcctList;
	private JButton addAcctNumButton, delAcctNumButton, editAcctNumButton;

	private OnlineService svc;
	
	public PayeePanel(PelnoviaGUI mdGUI, OnlineManager om, OnlineService svc, OnlinePayee payee) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		this.om = om;
		this.svc = svc;
		this.payee = payee;
		
		custAcctListModel = new DefaultListModel();
		nameField = new JTextField("", 32);
		addr1Field = new JTextField("", 32);
		addr2Field = new JTextField("", 32);
		addr3Field = new JTextField("", 32);
		custAcctList = new JList(custAcctListModel);
		cityField = new JTextField("", 32);
		// The state and postal field widths of 5 and 11 match the maximum lengths that
		// saveSettings allows for them.
		stateField = new JTextField("", 5);
		postalField = new JTextField("", 11);
		addAcctNumButton = new JButton(mdGUI.getStr("add"));
		delAcctNumButton = new JButton(mdGUI.getStr("remove"));
		editAcctNumButton = new JButton(mdGUI.getStr("edit"));
		
		// create the combo box
		Vector<String> countryCodeNames = new Vector<String>();
		// Display names are added in code-list order, so combo index i corresponds to
		// OFX_COUNTRY_CODES.get(i), which saveSettings relies on.
		for (String countryCode : Common.OFX_COUNTRY_CODES) {
			countryCodeNames.add(Common.getCountryName(countryCode));
		}
		countryChoice = new JComboBox(countryCodeNames);
		
		phoneField = new JTextField("", 32);
	    // y is the grid row. Each y++ after a field starts a new row, and the three address lines
	    // stack under a single label. State and zip share one row (state in column 1, zip label in
	    // column 2, zip field in column 3), so only the zip field advances y.
	    int y = 0;
	    add(new JLabel(mdGUI.getStr("name")+":"), GridC.getc(0,y).label());
	    add(nameField, GridC.getc(1,y++).field().colspan(4));
	    
	    add(new JLabel(mdGUI.getStr("olb_fi_addr")+":"), GridC.getc(0,y).label());
	    add(addr1Field, GridC.getc(1,y++).field().colspan(4));
	    add(addr2Field, GridC.getc(1,y++).field().colspan(4));
	    add(addr3Field, GridC.getc(1,y++).field().colspan(4));
	    add(new JLabel(mdGUI.getStr("city")+":"), GridC.getc(0,y).label());
	    add(cityField, GridC.getc(1,y++).field().colspan(4));
	    add(new JLabel(mdGUI.getStr("state")+":"), GridC.getc(0,y).label());
	    add(stateField, GridC.getc(1,y).field());
	    add(new JLabel("  "+mdGUI.getStr("olb_fi_zip")+":"), GridC.getc(2,y).label());
	    add(postalField, GridC.getc(3,y++).field());
	    add(new JLabel(mdGUI.getStr("country")+":"), GridC.getc(0,y).label());
	    add(countryChoice, GridC.getc(1,y++).field().colspan(4));
	    add(new JLabel(mdGUI.getStr("phone")+":"), GridC.getc(0,y).label());
	    add(phoneField, GridC.getc(1,y++).field().colspan(4));
		add(new JLabel(mdGUI.getStr("acct_num_with_payee")+":"), GridC.getc(0,y).label().northEast());
		
		JPanel p = new JPanel(new GridBagLayout());
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.add(addAcctNumButton, GridC.getc(0,0).fillx().insets(2,4,2,0));
		p2.add(editAcctNumButton, GridC.getc(0,1).fillx().insets(2,4,2,0));
		p2.add(delAcctNumButton, GridC.getc(0,2).fillx().insets(2,4,2,0));
		
		p.add(new JScrollPane(custAcctList), GridC.getc(0,0).wxy(1,1).fillboth());
		// A 70-pixel strut in the same cell as the scroll pane keeps the account list at least
		// that tall even when it is empty.
		p.add(Box.createVerticalStrut(70), GridC.getc(0,0).wxy(1,1));
		p.add(p2, GridC.getc(1,0).north());
		
		add(p, GridC.getc(1,y++).field().colspan(4));
		
		addAcctNumButton.addActionListener(this);
		editAcctNumButton.addActionListener(this);
		delAcctNumButton.addActionListener(this);
		
	    // This must run last because setPayee fills every field and the list model, so all of them
	    // must exist first.
	    setPayee(payee);
        }

	@Override
	public void requestFocus() {
		super.requestFocus();
		nameField.requestFocus();
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		// A null result means the dialog was cancelled, and blank input is ignored. Over 32
		// characters shows an error, and duplicates are accepted.
		if (src == addAcctNumButton) {
			String newAcctNum = JOptionPane.showInputDialog(this, mdGUI.getStr("enter_bp_acct_num"));
			if (newAcctNum == null)
				return;
			newAcctNum = newAcctNum.trim();
			if (newAcctNum.length() <= 0)
				return;
			if (newAcctNum.length() > 32) {
				mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
				return;
			}
			custAcctListModel.addElement(newAcctNum);
		} 
		else 
		if (src == editAcctNumButton) {
			int selIdx = custAcctList.getSelectedIndex();
			if (selIdx < 0) {
				mdGUI.beep();
				return;
			}
			// The dialog is prefilled with the current value and applies the same rules as add; a
			// valid result replaces the entry at the same index.
			String oldAcctNum = (String)custAcctListModel.getElementAt(selIdx);
			if (oldAcctNum == null) {
				mdGUI.beep();
				return;
			}
			String newAcctNum = (String)JOptionPane.showInputDialog(this,
				mdGUI.getStr("enter_bp_acct_num"),
				"",
				JOptionPane.QUESTION_MESSAGE,
				null,
				null,
				oldAcctNum);
			if (newAcctNum == null)
				return;
			newAcctNum = newAcctNum.trim();
			if (newAcctNum.length() <= 0)
				return;
			if (newAcctNum.length() > 32) {
				mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
				return;
			}
			custAcctListModel.setElementAt(newAcctNum, selIdx);
		} 
		else 
		if (src == delAcctNumButton) {
			int selIdx = custAcctList.getSelectedIndex();
			if (selIdx < 0) {
				mdGUI.beep();
				return;
			}
			custAcctListModel.removeElementAt(selIdx);
		}
	}
	
	/**
	 * The country resets to index 0, the first entry in the code list.
	 */
	private void clearFields() {
		nameField.setText("");
		custAcctListModel.clear();
		addr1Field.setText("");
		addr2Field.setText("");
		addr3Field.setText("");
		cityField.setText("");
		stateField.setText("");
		postalField.setText("");
		countryChoice.setSelectedIndex(0);
		phoneField.setText("");
	}
	
	public void setPayee(OnlinePayee payee) {
		this.payee = payee;
		clearFields();
		if (payee == null)
			return;
		nameField.setText(payee.getPayeeName());
		custAcctListModel.clear();
		String[] accts = payee.getAccountNums();
		// A null array leaves the list empty and null entries are skipped. Lengths are not checked
		// here, so an entry over 32 characters is only rejected in saveSettings.
		for (int i=0; accts!=null && i<accts.length; i++) {
			if (accts[i] != null)
				custAcctListModel.addElement(accts[i]);
		}
		addr1Field.setText(payee.getAddr1());
		addr2Field.setText(payee.getAddr2());
		addr3Field.setText(payee.getAddr3());
		cityField.setText(payee.getCity());
		stateField.setText(payee.getState());
		postalField.setText(payee.getPostalCode());

		// set the country to an appropriate value
		String countryID = payee.getCountry(); // we need 3 letters
		// A value whose trimmed length is 3 is treated as a code. Otherwise the fallback order is
		// the saved "ofx.bp_country" preference, then the locale's two-letter country (uppercased,
		// for example "gb" to "GB") mapped through TWO_LETTER_COUNTRY_MAP, then "USA". The combo
		// is selected by display name, not by code.
		if ((countryID != null) && (countryID.trim().length() == 3)) {
		    // assume it's a 3-letter country code
		    countryChoice.setSelectedItem(Common.getCountryName(countryID));
		}
		else {
		    // retrieve the setting from the user's preferences, if it's here
		    String threeDigitCountry = mdGUI.getPreferences().getSetting("ofx.bp_country",null);
		    // if still blank, try to retrieve based on user's locale
		    if (threeDigitCountry == null) {
			String twoDigitCountry = mdGUI.getPreferences().getLocale().getCountry();
			if(twoDigitCountry != null) threeDigitCountry = Common.TWO_LETTER_COUNTRY_MAP.get(twoDigitCountry.toUpperCase());
			// if still blank, use USA
			if (threeDigitCountry == null) threeDigitCountry = "USA";
		    }
		    // select the country
		    countryChoice.setSelectedItem(Common.getCountryName(threeDigitCountry));
		}
	
		phoneField.setText(payee.getPhone());
	}
	
	/**
	 * Returns true only when every check passes and a payee is set. The first failing check shows
	 * its message and returns false, leaving the payee unchanged.
	 */
	public boolean saveSettings() {
		String name = nameField.getText().trim();
		String[] accts = new String[custAcctListModel.getSize()];
		custAcctListModel.copyInto(accts);
		
		String addr1 = addr1Field.getText().trim();
		String addr2 = addr2Field.getText().trim();
		String addr3 = addr3Field.getText().trim();
		String city = cityField.getText().trim();
		String state = stateField.getText().trim();
		String zip = postalField.getText().trim();
		String phone = phoneField.getText().trim();

		// save chosen country
		int countryIdx = countryChoice.getSelectedIndex();
		String countryID = null;
		// An in-range index is mapped back to its code through the shared code-list order.
		if (countryIdx >= 0 && countryIdx < Common.OFX_COUNTRY_CODES.size()) {
		    countryID = Common.OFX_COUNTRY_CODES.get(countryIdx);
		}
		else {
		    countryID = String.valueOf(countryChoice.getSelectedItem()); // probably won't make it through the checks below
		}
		countryID = countryID.trim();
		// The country is stored before any validation, so it is saved even when this method
		// returns false, and setPayee later uses it as a fallback.
		mdGUI.getPreferences().setSetting("ofx.bp_country", countryID);
		
		// Limits are: name, first address line, city and phone must be 1 to 32 characters; the
		// second and third address lines may be empty but no longer than 32; state must be 1 to 5;
		// zip 1 to 11; country exactly 3. For example, state "Texas" (5) passes but "Tex as" (6)
		// fails.
		if (name.length() <= 0 || name.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_name"));
			return false;
		}
		if (addr1.length() <= 0 || addr1.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
			return false;
		}
		if (addr2.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
			return false;
		}
		if (addr3.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
			return false;
		}
		if (city.length() <= 0 || city.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
			return false;
		}
		if (state.length() <= 0 || state.length() > 5) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_state"));
			return false;
		}
		if (zip.length() <= 0 || zip.length() > 11) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_zip"));
			return false;
		}
		if (countryID.length() != 3) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_country"));
			return false;
		}
		if (phone.length() <= 0 || phone.length() > 32) {
			mdGUI.showErrorMessage(mdGUI.getStr("bad_phone"));
			return false;
		}
		
		// Catches overlong account numbers that setPayee loaded without any check.
		for (int i=0; accts!=null && i<accts.length; i++) {
			if (accts[i] == null || accts[i].length() > 32) {
				mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
				return false;
			}
		}

		// With no payee (a null one was given) there is nothing to store the fields in.
		if (payee == null)
			return false;
		// Fields are written only after all checks have passed, so the payee is never partly
		// updated.
		payee.setPayeeName(name);
		payee.setAccountNums(accts);
		payee.setAddr1(addr1);
		payee.setAddr2(addr2);
		payee.setAddr3(addr3);
		payee.setCity(city);
		payee.setState(state);
		payee.setPostalCode(zip);
		payee.setCountry(countryID);
		payee.setPhone(phone);
		return true;
	}
}

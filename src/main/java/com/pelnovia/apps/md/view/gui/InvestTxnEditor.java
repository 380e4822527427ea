package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StreamTable;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;

/**
 * <p><b>A panel that is responsible for editing Investment transactions.</b></p>
 *
 */
public abstract class InvestTxnEditor
	extends JPanel
	implements PreferencesListener, InvestTxnEditInterface
{
	/**
	 * Subclasses add their fields through addField and newColumn, and implement populateFields,
	 * saveEdits and setEdits.
	 */
	protected UserPreferences prefs;
	protected PelnoviaGUI mdGUI;
	protected Account investAccount, selectedAccount;
	/**
	 * workingTxn is a duplicate made for editing; commitEdits writes the dates into origTxn.
	 */
	protected ParentTxn workingTxn = null, origTxn = null;
	private boolean onlineMode = false;

	// components
	private JPanel fieldPanel;
	private JLabel dateLabel;
	private JLabel taxDateLabel;
	private JLabel securityLabel;
	protected JDateField dateField;
	protected JDateField taxDateField;
	protected AccountChoice securityChoice;

	protected RootAccount rootAccount;
	/**
	 * Grid cursor: labels go in column x and fields in x+1. y starts at 1 because row 0 holds the
	 * column titles from newSeparatedColumn.
	 */
	private int x = 0;
	private int y = 1;

	/**
	 * Constructs a new investment transaction editor panel.
	 */
	public InvestTxnEditor(PelnoviaGUI mdGUI, InvestmentAccount investAccount) {
		super(new GridBagLayout());

		this.mdGUI = mdGUI;
		rootAccount = investAccount.getRootAccount();
		this.investAccount = investAccount;
		prefs = mdGUI.getMain().getPreferences();

		char dec = prefs.getDecimalChar();
		char groupChar = ((dec == ',') ? '.' : ',');

		dateField = new JDateField(prefs.getShortDateFormatter());
		taxDateField = new JDateField(prefs.getShortDateFormatter());

		securityChoice = new AccountChoice(investAccount.getRootAccount(), mdGUI);
		securityChoice.setCompactMode(true);
		securityChoice.setShowOnlyDescendantsOf(investAccount);
		securityChoice.setShowSecurityAccounts(true);
		securityChoice.selectDefaultItem();
		securityChoice.setOpaque(false);

		securityLabel = new JLabel(" ", SwingConstants.RIGHT);

		// create the field panel
		fieldPanel = new JPanel(new GridBagLayout());
		fieldPanel.setOpaque(false);

		// the date, tax date and security fields
		dateLabel = addField("txn_date", dateField);
		// The tax date field is only added if the preference is on at construction time; turning
		// it on later does not show it until a new editor is built.
		if (prefs.getBoolSetting("gen.separate_tax_date", false))
			taxDateLabel = addField("txn_tax_date", taxDateField);
		securityLabel = addField("sec", securityChoice);

		// add the field panel
		newColumn();
		add(fieldPanel, AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));

		setBorder(new EmptyBorder(0,10,0,10));

		// Removed again in goneAway; until then the preferences keep a reference to this editor.
		prefs.addListener(this);

		securityChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				securitySelected();
			}
		});
		preferencesUpdated();
	}

	public void setUI(ComponentUI ui){
		super.setUI(ui);
		// Reapplies the application's look to all child components whenever the UI changes.
		PelnoviaLAF.installUIRecursive(this);
	}

	protected void newColumn() {
		// Example: with fields in columns 0 and 1, the strut goes in column 2 and the next label
		// in column 3.
		x += 2;
		y = 1;
		fieldPanel.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(x, y,
								   0, 0, 1, 1, true, true));
		x++;
	}

	/**
	 * Example from x=0: struts go in columns 2 and 4 and the separator in 3, and the title and
	 * following labels go in column 5. The separator spans rows 0 to 20, so a column holds fields
	 * in rows 1 to 19.
	 */
	protected void newSeparatedColumn(String titleKey) {
		x += 2;
		y = 1;
		Component titleLabel;
		if (titleKey == null)
			titleLabel = Box.createVerticalStrut(1);
		else {
			titleLabel = new JLabel(mdGUI.getStr(titleKey));
			Font f = titleLabel.getFont();
			titleLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		}

		fieldPanel.add(Box.createHorizontalStrut(6), AwtUtil.getConstraints(x++, y,
								   0, 0, 1, 1, false, false));

		fieldPanel.add(new JSeparator(SwingConstants.VERTICAL), AwtUtil.getConstraints(x++, 0,
								   0, 1, 1, 21, true, true));

		fieldPanel.add(Box.createHorizontalStrut(6), AwtUtil.getConstraints(x++, y,
								   0, 0, 1, 1, false, false));

		fieldPanel.add(titleLabel, AwtUtil.getConstraints(x, 0,
								   0, 1, 1, 1, true, true));

		fieldPanel.add(Box.createVerticalStrut(1), AwtUtil.getConstraints(x, 20,
								   0, 1, 1, 1, true, true));
	}

	protected JLabel addField(String labelKey, JComponent field) {
		JLabel label = null;
		// With a null key no label is added and null is returned, but the field still goes in
		// column x+1.
		if (labelKey != null) {
			label = new JLabel(mdGUI.getStr(labelKey) + ": ", SwingConstants.RIGHT);
			fieldPanel.add(label, AwtUtil.getConstraints(x, y,
								   0, 0, 1, 1, true, true));
		}
		fieldPanel.add(field, AwtUtil.getConstraints(x + 1, y++,
								   1, 0, 1, 1, true, false));
		return label;
	}

	/**
	 * Called after a new security has been selected.
	 */
	protected void securitySelected() {
	}

	/**
	 * @see InvestTxnEditInterface#inputCheck()
	 */
	public boolean inputCheck() {
		return true;
	}

	/**
	 * @see InvestTxnEditInterface#getEdits()
	 */
	public StreamTable getEdits() {
		return saveEdits();
	}

	/**
	 * Saves any edits made into a StreamTable.
	 */
	public abstract StreamTable saveEdits();

	/**
	 * Sets unsaved edits from a StreamTable.
	 */
	public abstract void setEdits(StreamTable st);

	/**
	 * Sets whether the editor is in online mode.
	 */
	public void setOnlineMode(boolean isOnline) {
		onlineMode = isOnline;
	}

	/**
	 * Returns whether the editor is in online mode.
	 */
	public boolean getOnlineMode() {
		return onlineMode;
	}

	/**
	 * Sets the transaction that is worked on and
	 * sets the fields to values of that transaction.
	 */
	public void beginEditing(AbstractTxn aTxn) {
		ParentTxn txn = aTxn.getParentTxn();
		origTxn = txn;
		// Edits work on a copy; the original is only changed by commitEdits.
		workingTxn = txn.duplicate();

		if (workingTxn.getSplitCount() < 0)
			workingTxn.addSplit(new SplitTxn(workingTxn, 0, 1.0, securityChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
		else {
			// Security choice in order of preference: the security split's account if choosable,
			// then the parent's own account if it is not the investment account, then the first
			// viewable split account. If none match, the selection stays as it was.
			Account pAcct = workingTxn.getAccount();
			SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
			if ((stockTxn != null) &&  securityChoice.isAccountChoosable(stockTxn.getAccount()))
				securityChoice.setSelectedAccountItem(stockTxn.getAccount());
			else if ((pAcct != investAccount) && securityChoice.isAccountViewable(pAcct))
				securityChoice.setSelectedAccountItem(pAcct);
			else {
				// get the first split that is in the securityChoice
				for (int i = 0; i < workingTxn.getSplitCount(); i++) {
					Account acct = workingTxn.getSplit(i).getAccount();
					if (securityChoice.isAccountViewable(acct)) {
						securityChoice.setSelectedAccountItem(acct);
						break;
					}
				}
			}
		}

		dateField.setDate(new Date(workingTxn.getDate()));
		taxDateField.setDate(new Date(workingTxn.getTaxDate()));
		// Runs after the security and dates are set, so subclasses see them when they fill their
		// fields.
		populateFields();
	}

	/**
	 * Sets the selected security account.
	 */
	public void setSecurity(SecurityAccount securityAccount) {
		securityChoice.setSelectedAccountItem(securityAccount);
	}

	/**
	 * Returns the selected security account.
	 */
	public Account getSelectedSecurity() {
		return securityChoice.getSelectedAccount();
	}

	/**
	 * Sets the display according to the preferences.
	 * @see com.pelnovia.apps.md.controller.PreferencesListener#preferencesUpdated()
	 */
	public void preferencesUpdated() {
		boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
		if (taxDateLabel != null) {
			taxDateField.setVisible(showTaxDate);
			taxDateLabel.setVisible(showTaxDate);
		}
		setLabels();
	}

	/**
	 * Sets the labels used in field names to the localized ones.
	 */
	protected void setLabels() {
		dateLabel.setText(mdGUI.getStr("txn_date") + ": ");
		if (taxDateLabel != null)
			taxDateLabel.setText(mdGUI.getStr("txn_tax_date") + ": ");
		securityLabel.setText(mdGUI.getStr("sec") + ": ");
	}

	/**
	 * Populates the fields with the values of the transaction that is
	 * being edited.
	 */
	protected abstract void populateFields();

	/**
	 * Commits the changes and sets the relevant values into the current parent
	 * transaction that is being edited.
	 */
	public void commitEdits() {
		origTxn.setDate(dateField.getDate().getTime());
		// Becomes the default date for the next new transaction.
		TxnEditor.lastDate = origTxn.getDate();
		// When the tax date is hidden, it is kept equal to the transaction date.
		if (taxDateLabel != null && taxDateField.isVisible())
			origTxn.setTaxDate(taxDateField.getDate().getTime());
		else
			origTxn.setTaxDate(dateField.getDate().getTime());

		rootAccount.getTransactionSet().txnModified(origTxn);
	}

	/**
	 * Puts the focus on the component.
	 * Delegates the call to the date field.
	 */
	public void requestFocus() {
		dateField.requestFocus();
	}

	/**
	 * Grabs the focus of the component.
	 * Delegates the call to the date field.
	 */
	public void grabFocus() {
		dateField.grabFocus();
	}

	/**
	 * Gives the edited transaction date.
	 */
	public int getTxnDateInt() {
		return dateField.getDateInt();
	}

	/**
	 * Returns the relevant component of the transaction editor.
	 * By default the GUI is a JPanel (this).
	 */
	public JComponent getPanel() {
		return this;
	}

	/**
	 * Determines whether we can go away now or not.
	 * By default it returns true - i.e. can go away.
	 * @see com.pelnovia.apps.md.view.gui.InvestTxnEditInterface#goingAway()
	 */
	public boolean goingAway() {
		return true;
	}

	/**
	 * Creates a description for this investment transaction.
	 */
	public final String getDescriptionForTxn(long numShares, String txnType) {
		// A share count of zero takes the second choice (sell, short, transfer sell or expense).
		// An unknown type gives an empty string.
		if (txnType.equals("xfrtp_buysell"))
			return mdGUI.getStr(((numShares > 0) ? "sec_buy_txn" : "sec_sell_txn"));
		else if (txnType.equals("xfrtp_shortcover"))
			return mdGUI.getStr(((numShares > 0) ? "sec_cover_txn" : "sec_short_txn"));
		else if (txnType.equals("xfrtp_buysellxfr"))
			return mdGUI.getStr(((numShares > 0) ? "sec_xfrbuy_txn" : "sec_xfrsell_txn"));
		else if (txnType.equals("xfrtp_dividendxfr"))
			return mdGUI.getStr("sec_xfrdivdnd_txn");
		else if (txnType.equals("xfrtp_dividend"))
			return mdGUI.getStr("sec_divdnd_txn");
		else if (txnType.equals("xfrtp_miscincexp"))
			return mdGUI.getStr(((numShares > 0) ? "sec_miscinc_txn" : "sec_miscexp_txn"));
		else
			return "";
	}

	/**
	 * Notification method that our containing window has been closed.
	 * Removes all listeners used by us to enable garbage collection.
	 */
	public void goneAway() {
		// Must be called when the editor is discarded, or the preference listener keeps it alive.
		prefs.removeListener(this);
		securityChoice.goneAway();
	}
}

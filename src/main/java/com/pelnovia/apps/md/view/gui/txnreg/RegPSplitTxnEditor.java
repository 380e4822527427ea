/*
 * Edits one split of a transaction as a two-row register grid: payee, category account, tags,
 * payment and deposit, plus an exchange rate and an amount in the category's currency when that
 * currency differs from the parent account's. loadTxn copies a SplitTxn into the fields,
 * dataNeedsSaving compares the fields with a split, and saveTxn writes them back. Document
 * listeners keep the rate and the other amount in step. Editing payment, deposit or rate
 * recomputes the other amount, and editing the other amount recomputes the rate; two flags stop
 * each update from setting off the other. The payee field auto-completes from earlier splits and
 * address book entries, and leaving it can fill in the category, tags and amount.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Register editor for a single split of a transaction.
 */
@SuppressWarnings("serial")
public class RegPSplitTxnEditor extends RegTxnEditor
implements AutoCompletable, FocusListener
{
	/**
	 * Window whose total label storeAmounts refreshes; it may be null.
	 */
	private SplitsWindow splitWin = null;
	private RootAccount rootAcct = null;
	private AddressBook addressBook = null;
	/**
	 * Starts as the constructor's account and is replaced on each loadTxn by the parent
	 * transaction's account; payee matching and fillEditorFromAutoCompletion use it.
	 */
	private Account acct = null;
	/**
	 * Null until loadTxn runs; updateOtherAmount, updateRateFromAmounts and getCurrentCurrency
	 * return early while it is null.
	 */
	private SplitTxn currentTxn = null;

	private boolean showTaxDate = false;

	private String[] checkNumTags = new String[] {};
	private MDAction splitsAction = null;
	private MDAction newCategoryAction = null;

	private AutoCompletion payeeCompleter;
	/**
	 * Read from the "gen.case_sensitive_ac" preference, default false; only findAutoCompletions
	 * uses it, and the popup search always ignores case.
	 */
	private boolean caseSensitiveAutoCompletion = false;

	private TxnTextField payeeField = null;
	private TxnAcctField acctField = null;
	private TxnRateField rateField = null;
	private TxnTagsField tagsField = null;
	/**
	 * Amount in the category account's currency; it is shown only when the split crosses
	 * currencies.
	 */
	private TxnAmtField otherAmtField = null;
	private TxnAmtField paymentField = null;
	private TxnAmtField depositField = null;

	public RegPSplitTxnEditor(PelnoviaGUI mdGUI, SplitsWindow splitWin, Account acct) {
		super(mdGUI);
		this.acct = acct;
		CurrencyType curr = acct.getCurrencyType();
		this.splitWin = splitWin;

		this.rootAcct = acct.getRootAccount();
		this.addressBook = this.rootAcct.getAddressBook();

		this.payeeField = new TxnTextField(mdGUI);
		this.acctField = new TxnAcctField(mdGUI, rootAcct);
		this.tagsField = new TxnTagsField(mdGUI, rootAcct);
		this.otherAmtField = new TxnAmtField(mdGUI, curr);
		this.rateField = new TxnRateField(mdGUI);
		this.rateField.setInverseMode(true);
		this.paymentField  = new TxnAmtField(mdGUI, curr);
		this.depositField  = new TxnAmtField(mdGUI, curr);

		// The completer and this focus listener share the payee text field, so focusLost can read
		// the completer's match.
		payeeCompleter = new AutoCompletion(this, payeeField.getTextField());
		payeeField.getTextField().addFocusListener(this);
		
		// Picking another category can switch the split between single-currency and
		// cross-currency, so the rate editor is re-evaluated.
		acctField.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				updateRateEditor();
			}
		});

		// changedUpdate reports attribute changes only, not text edits, so only insertions and
		// removals recompute.
		DocumentListener amtConverter = new DocumentListener() {
			public void insertUpdate(DocumentEvent evt)  { updateOtherAmount();   }
			public void changedUpdate(DocumentEvent evt) { }
			public void removeUpdate(DocumentEvent evt)  { updateOtherAmount();   }
		};
		DocumentListener rateAdjuster = new DocumentListener() {
			public void insertUpdate(DocumentEvent evt)  { updateRateFromAmounts();   }
			public void changedUpdate(DocumentEvent evt) { }
			public void removeUpdate(DocumentEvent evt)  { updateRateFromAmounts();   }
		};
		// Payment, deposit and rate feed the other amount, while the other amount feeds the rate;
		// the two guard flags keep this loop from recursing.
		paymentField.getAmountField().getDocument().addDocumentListener(amtConverter);
		depositField.getAmountField().getDocument().addDocumentListener(amtConverter);
		rateField.getRateField().getDocument().addDocumentListener(amtConverter);
		otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);
		paymentField.setOppositeField(depositField);
		depositField.setOppositeField(paymentField);
	}

	public boolean getAutoRecordTxns() {
		return true;
	}

	/** Setting the check number is ignored by this editor */
	public void setCheckNumber(String checkNum) { }

	/** Sets the payee field */
	public void setPayee(String payee) {
		payeeField.setText(payee);
	}

	/** Setting the memo is ignored by this editor */
	public void setMemo(String memo) { }

	public Action[] getExtraActions() {
		return null;
	}

	/**
	 * With no category, or one in the parent account's currency, the rate is reset to 1.0 and
	 * hidden. Otherwise a new rate for the transaction's date is fetched only when the rate field
	 * does not already hold this currency pair, so a rate the user typed survives reselecting a
	 * category in the same currency.
	 */
	private void updateRateEditor() {
		Account thisAcct = currentTxn.getParentTxn().getAccount();
		if (thisAcct == null)
			return;

		Account category = acctField.getSelectedAccount();
		boolean interCurrency = (category != null) && (category.getCurrencyType() != thisAcct.getCurrencyType());
		if (!interCurrency) {
			rateField.setUserRate(1.0, null, null);
		} else {
			CurrencyType curr1 = thisAcct.getCurrencyType();
			CurrencyType curr2 = category.getCurrencyType();
			if (!rateField.hasCurrencies(curr1, curr2)) {
				rateField.setUserRate(CurrencyUtil.getUserRate(curr2, curr1, currentTxn.getDateInt()), curr1, curr2);
				// The fresh rate changes the converted amount, so the other amount is recomputed
				// at once.
				updateOtherAmount();
			}
		}
		rateField.setVisible(interCurrency);
		otherAmtField.setVisible(interCurrency);
	}

	/**
	 * Derives the rate from the two amounts. For a split amount of 10000 and an other amount of
	 * 8000 the ratio is 1.25, and the raw rate set is 1.0 / safeRate(1.25).
	 */
	private void updateRateFromAmounts() {
		try {
			// A change made by updateOtherAmount must not feed back into the rate.
			if (updatingOtherAmount) return;
			updatingRate = true;
			// The fields' documents also change while the editor is set up, before a txn is loaded.
			if (currentTxn == null) return;
			Account thisAcct = currentTxn.getParentTxn().getAccount();
			if (thisAcct == null) return;
			Account acct = acctField.getSelectedAccount();
			if (acct != null && acct.getCurrencyType() != thisAcct.getCurrencyType()) {
				// A zero other amount would divide by zero, so the rate is left as it is.
				if (otherAmtField.getAmount() == 0) return;
				CurrencyType curr1 = thisAcct.getCurrencyType();
				CurrencyType curr2 = acct.getCurrencyType();
	      // The cast to double keeps the ratio from being truncated by long division.
	      rateField.setRawRate(1.0 / Util.safeRate((double)Math.abs(getAmount()) /
	          Math.abs(otherAmtField.getAmount())), curr1, curr2);
			} else {
				rateField.setUserRate(1.0, null, null);
			}
		} finally {
			updatingRate = false;
		}
	}

	/**
	 * Re-entry guards shared by updateOtherAmount and updateRateFromAmounts; each is cleared in a
	 * finally block, so an early return cannot leave it set.
	 */
	private boolean updatingOtherAmount = false;
	private boolean updatingRate = false;
	/**
	 * Converts the split amount into the category's currency as round(|amount| /
	 * safeRate(rawRate)). For example, 10000 with a raw rate of 0.8 gives 12500, assuming safeRate
	 * returns 0.8 unchanged. In a single currency the amount is copied across unchanged and the
	 * field is hidden.
	 */
	private void updateOtherAmount() {
		try {
			if (updatingRate) return;
			updatingOtherAmount = true;
			if (currentTxn == null) return;
			Account acct = currentTxn.getParentTxn().getAccount();
			if (acct == null) return;
			Account category = acctField.getSelectedAccount();
			if (category == null) return;
			CurrencyType curr1 = acct.getCurrencyType();
			CurrencyType curr2 = category.getCurrencyType();
			// Only the magnitude is converted; saveTxn restores the sign from the payment and
			// deposit fields.
			long amt = Math.abs(getCurrentAmount());
			if (curr1 != null && curr1 != curr2) {
				long otherAmt = Math.round(amt / Util.safeRate(rateField.getRawRate()));
				otherAmtField.setAmount(curr2, otherAmt);
				otherAmtField.setVisible(true);
			} else {
				otherAmtField.setAmount(curr2, amt);
				otherAmtField.setVisible(false);
			}
		} finally {
			updatingOtherAmount = false;
		}
	}

	/**
	 * Lets the category field offer bank, card, investment, income, expense, asset, liability and
	 * loan accounts, with the parent transaction's account as the container account when a
	 * transaction is given.
	 */
	private AcctFilter getAcctSearch(AbstractTxn txn) {
		DefaultAcctSearch acctSearch = new DefaultAcctSearch();
		acctSearch.setFormatMethod(0);
		acctSearch.setShowBankAccounts(true);
		acctSearch.setShowCreditCardAccounts(true);
		acctSearch.setShowInvestAccounts(true);
		acctSearch.setShowIncomeAccounts(true);
		acctSearch.setShowExpenseAccounts(true);
		acctSearch.setShowAssetAccounts(true);
		acctSearch.setShowLiabilityAccounts(true);
		acctSearch.setShowLoanAccounts(true);
		if (txn != null) {
			Account containerAcct = txn.getParentTxn().getAccount();
			acctSearch.setContainerAccount(containerAcct);
		}
		return acctSearch;
	}

	/**
	 * Cells form a grid of two rows that matches getNumRowsUsed, in the columns of
	 * SplitRegisterType (description, category, tags, decrease, increase, rate). Row 0 is payee,
	 * account, tags, payment, deposit and rate. Row 1 is the other amount, under the deposit. Any
	 * other cell has no editor.
	 */
	public synchronized TxnEditField getEditorField(final int row, final int column) {
		if (row == 0) {
			switch (column) {
				case 0 : return (payeeField);
				case 1 : return (acctField);
				case 2 : return (tagsField);
				case 3 : return (paymentField);
				case 4 : return (depositField);
				case 5 : return (rateField);
			}
		} else if (row == 1) {
			switch (column) {
				case 4 : return (otherAmtField);
			}
		}
		return null;
	}

	/**
	 * Signed amount: the deposit minus the payment.
	 */
	public long getCurrentAmount() { return getAmount(); }
	public CurrencyType getCurrentCurrency() {
		if (currentTxn == null)
			return null;
		return currentTxn.getParentTxn().getAccount().getCurrencyType();
	}

	public void preferencesUpdated() {
		UserPreferences prefs = mdGUI.getPreferences();

		caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);

		// The local preference is read before the superclass refreshes its own settings.
		super.preferencesUpdated();
	}

	/** Returns true if the editor's values differ from the given transaction */
	public boolean dataNeedsSaving(AbstractTxn txn) {

		// Any other transaction type is logged and reported as needing a save.
		if (!(txn instanceof SplitTxn)) {
			System.err.println("Error:  trying to save non-split transaction in a split editor");
			return true;
		}

		SplitTxn stxn = (SplitTxn) txn;
		stxn.getParentTxn();

		// check each item
		if (!txn.getDescription().trim().equals(payeeField.getText().trim())) {
			return true;
		}

		// parent transaction amount
		if (stxn.getParentAmount() != getAmount())
			return true;
		// The other amount also follows any change to the rate.
		if (Math.abs(stxn.getValue()) != otherAmtField.getAmount())
			return true;
		// Accounts are compared by reference, so a different account object counts as a change.
		if (stxn.getAccount() != acctField.getSelectedAccount())
			return true;

		// check tags
		if (tagsField.tagsAreDifferent(stxn))
			return true;

		return false;
	}

	/** The number of rows used by this register when displaying the main transaction */
	public int getNumRowsUsed() {
		return 2;
	}

	/** Loads the provided transaction into this register */
	public void loadTxn(AbstractTxn txn) {
		// The cast accepts only SplitTxn; any other type throws ClassCastException.
		currentTxn = (SplitTxn) txn;

		// Filling the fields can mark the transaction dirty, so a transaction that was clean is
		// made clean again at the end.
		boolean wasDirty = txn.isDirty();

		acct = txn.getParentTxn().getAccount();
		CurrencyType curr = acct.getCurrencyType();

		acctField.setAccountFilter(getAcctSearch(txn), txn.getAccount());
		payeeField.setText(txn.getDescription());
		acctField.setRegularMode(txn.getAccount());
		tagsField.setTags(currentTxn);

		// set the amount
		setAmount(curr, currentTxn.getParentAmount());
		updateRateEditor();
		// The stored rate then replaces any rate fetched by updateRateEditor, and the stored value
		// replaces the recomputed other amount, so the fields show what was saved.
		rateField.setUserRate(CurrencyUtil.getUserRate(currentTxn.getOtherTxn(0).getAccount().getCurrencyType(), currentTxn.getAccount().getCurrencyType(), currentTxn.getRate()));
		otherAmtField.setAmount(txn.getAccount().getCurrencyType(), Math.abs(currentTxn.getValue()));

		if (!wasDirty)
			txn.resetDirty();
	}

	/**
	 * A negative amount goes to payment as a positive number and a positive one goes to deposit;
	 * for example, -2500 gives payment 2500 and deposit 0, and zero clears both.
	 */
	private void setAmount(CurrencyType curr, long amt) {
		paymentField.setAmount(curr, amt < 0 ? -(amt) : 0);
		depositField.setAmount(curr, amt > 0 ? (amt) : 0);
	}

	private long getAmount() {
		long newAmount = 0;
		newAmount -= paymentField.getAmount();
		newAmount += depositField.getAmount();
		return newAmount;
	}
	/**
	 * Same sign rule as getAmount, but built from each field's parseAmount result.
	 */
	private long parseAmount() {
		long newAmount = 0;
		newAmount -= paymentField.parseAmount();
		newAmount += depositField.parseAmount();
		return newAmount;
	}

	/** Saves the editor's values into the split transaction */
	protected boolean saveTxn(AbstractTxn atxn) {
		// Any other type is logged, and true is still returned.
		if (!(atxn instanceof SplitTxn)) {
			System.err.println("Error:  trying to save non-split transaction in a split editor");
			return true;
		}

		SplitTxn txn = (SplitTxn) atxn;
		txn.setDescription(payeeField.getText());
		// save the category
		txn.setAccount(acctField.getSelectedAccount());
		// save the tags
		tagsField.getTags(txn);
		// save the amounts and the rate
		long amount = getAmount();
		// The other amount takes the amount's sign. A deposit of 10000 with an other amount of
		// 8000 passes -8000 and -10000, so the split is stored opposite in sign to the amount in
		// the editor.
		long otherAmount = otherAmtField.getAmount() * (amount < 0 ? -1 : 1);
		txn.setAmount(-otherAmount, 1.0/Util.safeRate(rateField.getRawRate()), -amount);

		return true;
	}

	/**
	 * Pushes the parsed amount and the inverted rate into the split's parent amount, then
	 * refreshes the splits window total.
	 */
	private void storeAmounts() {
		SplitTxn txn = currentTxn;
		if (txn == null)
			return; // can't do anything if we don't have a transaction
		long amount = parseAmount();
		txn.setParentAmount(1.0/Util.safeRate(rateField.getRawRate()), amount);
		if (splitWin != null)
			splitWin.setTotalLabel();
	}

	/** Implements the AutoCompletable interface */
	public Object[] findAutoCompletions(final JTextComponent field, final String prefix)
	{
		if (field == payeeField.getTextField()) {
			if (prefix.length() < 1)
				return null;
			if (acct == null)
				return null;
			SplitTxn[] matches = acct.getRootAccount().getTransactionSet().matchSplitPayee(acct, prefix, caseSensitiveAutoCompletion, 1);
			if (matches != null && matches.length > 0)
				return matches;

			// look for address book entries
			int sizeOfBook = addressBook.getSize();
			for (int count=0; count<sizeOfBook; count++) {
				AddressBook.AddressEntry entry = addressBook.getEntry(count);
				if (entry.getName().startsWith(prefix))
					return new AddressBook.AddressEntry[] { entry };
			}
			return null;
		}
		return null;
	}

	/** Implements the AutoCompletable interface. Generates the text for each object */
	public String getTextForObject(final JTextComponent field, final Object obj)
	{
		if (obj instanceof AbstractTxn) {
			return ((AbstractTxn)obj).getDescription();
		} else if (obj instanceof AddressBook.AddressEntry) {
			return ((AddressBook.AddressEntry)obj).getName();
		} else if (obj instanceof String) {
			return ((String)obj);
		}
		return String.valueOf(obj);
	}

	/** Focus listener. Nothing is done when focus is gained */
	public void focusGained(FocusEvent evt) {
	}

	/** Focus listener. Fills the editor from the selected or auto-completed payee */
	public void focusLost(FocusEvent evt) {
		if (evt.getSource() == payeeField.getTextField()) {
			Object selObj = payeeField.getSelectedItem();
			if (selObj != null) {
				if( selObj instanceof SplitTxn ) {
					fillEditorFromAutoCompletion((SplitTxn) selObj);
				} else {
					System.err.println("Unidentified object selected in payee popup: " + selObj);
				}
				return;
			}
			selObj = payeeCompleter.getMatch();
			if (selObj == null)
				return;
			payeeField.setSelectedItem(selObj);
			if (selObj instanceof SplitTxn) {
				fillEditorFromAutoCompletion((SplitTxn) selObj);
			}
		}

	}

	/**
	 * Copies payee and category from the earlier split, but keeps tags the user has already chosen
	 * and any nonzero amount. The local acct shadows the field, so the currency comes from
	 * this.acct.
	 */
	public void fillEditorFromAutoCompletion(final SplitTxn fillTxn) {
		payeeField.setText(fillTxn.getDescription());

        Account acct = fillTxn.getAccount();
		acctField.setSelectedAccount(acct);

        TxnTag[] tags = tagsField.getSelectedTags();
		if( tags == null || tags.length <= 0 ) {
			tagsField.setTags(fillTxn);
		}
		if(getAmount() == 0) {
			setAmount(this.acct.getCurrencyType(), fillTxn.getParentAmount());
		}
	}

	/**
	 * Like setAmount(curr, amt), but the zero side's text is emptied so it shows blank instead of
	 * a zero amount.
	 */
	private void setAmount() {
		long amount = currentTxn == null ? 0 : currentTxn.getParentAmount();
		CurrencyType curr = acct.getCurrencyType();
		if (amount < 0) {
			paymentField.setAmount(curr, -(amount));
			depositField.setAmount(curr, 0);
			depositField.getAmountField().setText("");
		} else {
			paymentField.setAmount(curr, 0);
			paymentField.getAmountField().setText("");
			depositField.setAmount(curr, amount);
		}
	}

	public void dispose() {

	}

	/**
	 * Inner class to handle building popup entries to display
	 */
	private class PayeePopupSpec extends PopupEntrySpec {
		PayeePopupSpec(PelnoviaGUI mdGUI) {
			super(mdGUI);
		}

		public Iterator getPopupElements(final TxnTextField field) {
			JTextField textField = field.getTextField();
			String text = textField.getText();
			// Only the text before the selection start is searched, so a selected auto-completed
			// tail is ignored; at position 0 the whole text is used.
			int caretPos = textField.getSelectionStart();
			if (caretPos > 0)
				text = text.substring(0, caretPos);
			ArrayList elements = findRelevantPopupEntries( text );
			if( elements == null )
				return null;
			return elements.iterator();
		}

		/** Builds a list of popup entries pertinent to the supplied text */
		public ArrayList findRelevantPopupEntries( final String currentText ) {
			if( acct == null )
				return null;
			SplitTxn[] matches = rootAcct.getTransactionSet().matchSplitPayee(acct, currentText, false, 10);
			ArrayList matchList = new ArrayList();

			// add the matching payees
			for (int i = 0; matches != null && i < matches.length; i++) {
				if (matches[i] != null) {
					matchList.add(matches[i]);
				}
			}

			// finally, match against the address book entries
			String currentTextLower = currentText.toLowerCase();
			int sizeOfBook = addressBook.getSize();
			for (int count=0; count<sizeOfBook; count++) {
				AddressBook.AddressEntry entry = addressBook.getEntry(count);
				if (entry.getName().toLowerCase().indexOf(currentTextLower)>=0) {
					matchList.add(entry);
				}
			}

			// An empty list is returned as null, which getPopupElements passes on as null.
			if (matchList.size() <= 0)
				return null;  // no matches, return null
			return matchList;
		}

	}

}

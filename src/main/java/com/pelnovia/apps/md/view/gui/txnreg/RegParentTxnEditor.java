/*
 * Edits one parent transaction in a register row. loadTxn keeps the stored transaction as origTxn,
 * makes a working duplicate in currentTxn and fills the fields from it. saveTxn writes the field
 * values and the duplicate's splits back onto the transaction it is given. Payment and deposit
 * fields together form one signed amount. When the chosen category uses another currency, a rate
 * field and a foreign-amount field appear, and document listeners keep them in step, guarded by
 * two flags so they do not trigger each other. Several helpers, such as updateSplitFields and
 * updateRateEditor, dereference currentTxn without a null check, so loadTxn has to run first.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Parent transaction editor used in the register */
public class RegParentTxnEditor extends RegTxnEditor implements ActionListener, AutoCompletable, FocusListener {
  
  /**
   * Both come from the account given to the constructor and are used for account filters, payee
   * matching and the address-book scan.
   */
  private RootAccount rootAcct;
  private AddressBook addressBook;
	/**
	 * Replaced on every loadTxn by the loaded transaction's account; the payee lookups and the
	 * no-argument setAmount read it.
	 */
	private Account acct;
	/**
	 * currentTxn is the working copy that split edits change; origTxn is the stored transaction
	 * from loadTxn and is only read, for the cleared-status warnings in saveTxn.
	 */
	private ParentTxn currentTxn;
  private ParentTxn origTxn;
	/**
	 * Read here and again in preferencesUpdated; these decide whether row 1, columns 0 and 1,
	 * offer an editor at all.
	 */
	private boolean showTaxDate;
  private boolean showVATOption;
  /**
   * Starts empty so the check-number popup and autocompletion work before preferencesUpdated fills
   * it.
   */
  private String[] checkNumTags;
	
	/**
	 * Only read in fillEditorFromAutoCompletion; while it is false, a match replaces the splits
	 * only when the amount fields are empty.
	 */
	private boolean onlineMode;
	
	private MDAction splitsAction;
	private MDAction deleteSplitsAction;
	private MDAction newCategoryAction;
	private MDAction syncTaxDateAction;
	
	private AutoCompletion payeeCompleter;
	private AutoCompletion checkNumCompleter;
	/**
	 * Set only by preferencesUpdated and passed to the payee match used for inline completion.
	 */
	private boolean caseSensitiveAutoCompletion;

  private TxnDateField dateField;
  private TxnDateField taxDateField;
	private TxnTextField checkNumField;
  private TxnTextField payeeField;
	private TxnTextField memoField;
	private TxnAcctField acctField;
  private TxnStatusField statusField;
  private TxnRateField rateField;
	private TxnTagsField tagsField;
	private TxnAmtField otherAmtField;

  /**
   * Its selection matters only while showVATOption is on; saveTxn then applies VAT to the saved
   * transaction.
   */
  private TxnCheckboxField applyVatCB;

	/**
	 * The two fields are linked as opposites and read together by getAmount as deposit minus
	 * payment.
	 */
	private TxnAmtField paymentField;
	private TxnAmtField depositField;

	/** Constructor */
	public RegParentTxnEditor(PelnoviaGUI mdGUI, Account acct) {
		super(mdGUI);

		currentTxn = null;
		onlineMode = false;
		this.acct = acct;
    rootAcct = acct.getRootAccount();
    addressBook = rootAcct.getAddressBook();
		CurrencyType curr = acct.getCurrencyType();

    dateField = new TxnDateField(mdGUI);
    taxDateField = new TxnDateField(mdGUI);
    checkNumField = new TxnTextField(mdGUI, new CheckNumPopupSpec(mdGUI));
    payeeField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));
    memoField = new TxnTextField(mdGUI);
    acctField = new TxnAcctField(mdGUI, rootAcct);
    statusField = new TxnStatusField(mdGUI);
		tagsField = new TxnTagsField(mdGUI, rootAcct);
		otherAmtField = new TxnAmtField(mdGUI, curr);
    rateField = new TxnRateField(mdGUI);
    // The rate field is switched to inverse mode here, before any rate is set on it.
    rateField.setInverseMode(true);
    applyVatCB = new TxnCheckboxField(mdGUI);

    // Defaults are false, so the tax-date and VAT editors stay hidden unless the preferences turn
    // them on.
    showTaxDate = mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false);
    showVATOption = mdGUI.getPreferences().getBoolSetting("gen.use_vat", false);
    // An empty array, not null, so that the popup's Arrays.asList and the loop in
    // findAutoCompletions both work before preferencesUpdated runs.
    checkNumTags = new String[0];

    checkNumField.setNullEntryLabel(mdGUI.getStr("table_column_checknum"));
    payeeField.setNullEntryLabel(mdGUI.getStr("table_column_description"));
    memoField.setNullEntryLabel(mdGUI.getStr("table_column_memo"));
    acctField.setNullEntryLabel(mdGUI.getStr("category"));
		tagsField.setNullEntryLabel(mdGUI.getStr("table_column_tags"));
		otherAmtField.setNullEntryLabel(mdGUI.getStr("foreign_amt"));
		
		// The split, delete-splits and sync-tax-date actions use window-wide shortcuts; all of
		// them route to actionPerformed, which tells them apart with matchesCommand.
		splitsAction = addAction("split_txn", KeyStroke.getKeyStroke(KeyEvent.VK_L, PelnoviaGUI.ACCELERATOR_MASK),
				WHEN_IN_FOCUSED_WINDOW, this);
		deleteSplitsAction = addAction("del_splits", KeyStroke.getKeyStroke(KeyEvent.VK_K, PelnoviaGUI.ACCELERATOR_MASK),
				WHEN_IN_FOCUSED_WINDOW, this);
		newCategoryAction = addAction("new_category", null, WHEN_FOCUSED, this);
		syncTaxDateAction = addAction("sync_tax_date", KeyStroke.getKeyStroke(KeyEvent.VK_Y, PelnoviaGUI.ACCELERATOR_MASK),
				WHEN_IN_FOCUSED_WINDOW, this);
		addAction("", KeyStroke.getKeyStroke(KeyEvent.VK_Z, PelnoviaGUI.ACCELERATOR_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this);
		
		// The split action is offered from the category field so a single category can be turned
		// into several splits.
		acctField.setExtraActions(new MDAction[] { splitsAction });
		paymentField = new TxnAmtField(mdGUI, curr);
		depositField = new TxnAmtField(mdGUI, curr);
		paymentField.setOppositeField(depositField);
		depositField.setOppositeField(paymentField);

		// Focus listeners let focusLost finish completions and date copying once the user leaves
		// these fields.
		payeeCompleter = new AutoCompletion(this, payeeField.getTextField());
    payeeField.getTextField().addFocusListener(this);
    checkNumCompleter = new AutoCompletion(this, checkNumField.getTextField());
    checkNumField.getTextField().addFocusListener(this);
    dateField.getComponent().addFocusListener(this);
    taxDateField.getComponent().addFocusListener(this);

    // Any edit to the payment, deposit or rate text recalculates the foreign amount from the local
    // amount and the rate.
    DocumentListener amtConverter = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        updateOtherAmount();
      }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) {
        updateOtherAmount();
      } };

    // Editing the foreign amount works the other way and derives a new rate from the two amounts.
    DocumentListener rateAdjuster = new DocumentListener() {
        public void insertUpdate(DocumentEvent evt) {
          updateRateFromAmounts();
        }
        public void changedUpdate(DocumentEvent evt) { }
        public void removeUpdate(DocumentEvent evt) {
          updateRateFromAmounts();
        } };

    paymentField.getAmountField().getDocument().addDocumentListener(amtConverter);
    depositField.getAmountField().getDocument().addDocumentListener(amtConverter);
    rateField.getRateField().getDocument().addDocumentListener(amtConverter);
    otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);

    // Choosing a different category may change the currency pair, so the rate editor is shown,
    // hidden or reseeded.
    acctField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateRateEditor();
      } });



    // Lets the user step an all-digit check number with the keyboard: '-' or '_' lowers it by one,
    // '+' or '=' raises it, so "1041" followed by '+' becomes "1042". keyTyped consumes the same
    // characters so they are not also typed into the field, because keyPressed has already
    // rewritten the text.
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      public void keyTyped(KeyEvent evt) {
        if(currentTxn==null) {
          return;
        }
        Account account = currentTxn.getAccount();
        if(account==null) {
          return;
        }
        char ch = evt.getKeyChar();
        if(ch=='-' || ch=='_' || ch=='=' || ch=='+') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();
          }
        }
      }
      public void keyPressed(KeyEvent evt) {
        if(currentTxn==null) {
          return;
        }
        Account account = currentTxn.getAccount();
        if(account==null) {
          return;
        }
        char ch = evt.getKeyChar();
        if(ch=='-' || ch=='_') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            // The event is consumed before parsing, so a digit string too long for an int is
            // swallowed and the exception is only printed.
            try {
              evt.consume();
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal)-1));
            } catch(Throwable t) {
              t.printStackTrace();
            }
          }
        } else if(ch=='+' || ch=='=') {
          String chkNumVal = checkNumField.getText();
          if(StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal)+1));
            } catch(Throwable t) {
              t.printStackTrace();
            }
          } else if(chkNumVal.length()==0 && account!=null) {
            evt.consume();
            checkNumField.setText(String.valueOf(account.getNextCheckNumber()));
          }
        }
      }
    };

    checkNumField.getTextField().addKeyListener(checkNumAdjuster);
	}

	/** {@inheritDoc} */
	public boolean getAutoRecordTxns() {
		// Always false for this editor.
		return false;
	}

	/** {@inheritDoc} */
  public void setCheckNumber(String checkNum) {
    checkNumField.setText(checkNum);
  }

	/** {@inheritDoc} */
	public void setPayee(String payee) {
		payeeField.setText(payee);
	}

	/** {@inheritDoc} */
	public void setMemo(String memo) {
		memoField.setText(memo);
	}

	/** {@inheritDoc} */
	public Action[] getExtraActions() {
		// Split and delete-splits are the actions this editor adds to the register.
		return new Action[] { splitsAction, deleteSplitsAction };
	}

	/**
	 * Set while splits are being edited or deleted, so a second split request that arrives during
	 * that time returns at once.
	 */
	private boolean editingSplits = false;

	/** Opens the split edit window to edit the splits of the current transaction */
	public void editSplits() {
		if (currentTxn == null) {
			return;
		}
		if(editingSplits) {
			return;
		}
		CurrencyType currencyType = currentTxn.getAccount().getCurrencyType();
		currencyType.getTable();
		boolean startingFromOneTxn = (currentTxn.getSplitCount() == 1);
		try {
			editingSplits = true;
			// With a single split, the split is first given the category, payee and amount now
			// shown in the editor, so the window opens with what the user typed and not with stale
			// stored values.
			if(startingFromOneTxn) {
				// make sure the split takes the category, payee and amount currently in the editor
				SplitTxn otherTxn = currentTxn.getSplit(0);
				otherTxn.setAccount(acctField.getSelectedAccount());
				otherTxn.setDescription(payeeField.getText());
				CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
				// The rate field holds a user rate, so its inverse is turned into a raw rate
				// between the category currency and this account's currency before the parent
				// amount is set.
				double rate = CurrencyUtil.getRawRate(otherCurrency, currencyType, 1.0D / rateField.getUserRate());
				otherTxn.setParentAmount(rate, getAmount());
			}
			// A negative transaction id tells the window that the transaction is new; the current
			// amount and payee text are passed as well.
			SplitsWindow splitWin = new SplitsWindow(this, currentTxn, rootAcct, mdGUI,
					currentTxn.getAccount(), true, currentTxn.getTxnId() < 0, getAmount(), payeeField.getText());
			splitWin.setVisible(true);
		} finally {
			editingSplits = false;
			updateSplitFields();
		}
		acctField.requestFocus();
	}

	/** Delete all the splits of the current parent txn */
	private void deleteSplits() {
		if (currentTxn == null || currentTxn.getSplitCount() <= 1) {
			return;
		}
		editingSplits = true;
		long oldAmount = getAmount();
		try {
			while(currentTxn.getOtherTxnCount() > 1) {
				currentTxn.removeSplit(1);
			}
		} finally {
			editingSplits = false;
			updateSplitFields();
		}
		setAmount(currentTxn.getAccount().getCurrencyType(), oldAmount);
	}
	
	/**
	 * Needs a loaded currentTxn. With no category, or one in this account's currency, the rate is
	 * reset to 1 and hidden. With a different currency, the rate is seeded with the rate on the
	 * transaction date only when the field does not already hold this currency pair, so a rate the
	 * user typed survives repeated category events.
	 */
	private void updateRateEditor() {
		Account thisAcct = currentTxn.getAccount();
		if(thisAcct==null) {
			return;
		}
    Account category = acctField.getSelectedAccount();
		if(category==null || category.getCurrencyType()==thisAcct.getCurrencyType()) {
      // no rate editor needed
      rateField.setUserRate(1.0, null, null);
      rateField.getComponent().setVisible(false);
    } else {
      CurrencyType curr1 = thisAcct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();
      if(!rateField.hasCurrencies(curr1, curr2)) {
        // default to the rate on the transaction date
        rateField.setUserRate(CurrencyUtil.getUserRate(curr2, curr1, dateField.getDate()), curr1, curr2);
        updateOtherAmount();
      }
      rateField.getComponent().setVisible(true);
    }
	}

  /**
   * updatingRate is set so that rate-field changes made here do not call updateOtherAmount back,
   * and the method returns at once when updateOtherAmount caused the document change. Example: an
   * amount of 10000 with a foreign amount of 8000 gives 10000/8000 = 1.25, so 0.8 is passed as the
   * raw rate. The finally block clears the flag on every early return.
   */
  private void updateRateFromAmounts() {
    try {
      if(updatingOtherAmount) {
        return;
      }
      updatingRate = true;
      // The fields' documents also change while the editor is set up, before a txn is loaded.
      if(currentTxn==null) {
        return;
      }
      Account thisAcct = currentTxn.getAccount();
      if(thisAcct==null) {
        return;
      }
      Account acct = acctField.getSelectedAccount();
      if(acct==null || acct.getCurrencyType()==thisAcct.getCurrencyType()) {
        // no rate editor needed
        rateField.setUserRate(1.0, null, null);
      } else {
        // A zero foreign amount is skipped so the division below never uses it.
        if(otherAmtField.getAmount()==0) return;
        CurrencyType curr1 = thisAcct.getCurrencyType();
        CurrencyType curr2 = acct.getCurrencyType();
        rateField.setRawRate(1.0D/Util.safeRate(((double)Math.abs(getAmount())) /
                  Math.abs(otherAmtField.getAmount())), curr1, curr2);
      }
    } finally {
      updatingRate = false;
    }
  }

  private boolean updatingOtherAmount = false;
  private boolean updatingRate = false;

  /**
   * Mirror of updateRateFromAmounts, guarded by updatingOtherAmount. The absolute local amount is
   * divided by the raw rate and rounded. Example: 10000 at a raw rate of 0.8 becomes 12500. When
   * the account has no currency, or both currencies are the same, the amount is copied unchanged
   * and the field is hidden.
   */
  private void updateOtherAmount() {
    try {
      if(updatingRate) {
        return;
      }
      updatingOtherAmount = true;
      if(currentTxn==null) {
        return;
      }
      Account acct = currentTxn.getAccount();
      if(acct==null) {
        return;
      }
      Account category = acctField.getSelectedAccount();
      if(category==null) {
        return;
      }
      CurrencyType curr1 = acct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();
      long amt = Math.abs(getCurrentAmount());
      if(curr1==null || curr1==curr2) {
        otherAmtField.setAmount(curr2, amt);
        otherAmtField.setVisible(false);
      } else {
        // convert value of current account to foreign account
        long otherAmt = Math.round(amt / Util.safeRate(rateField.getRawRate()));
        otherAmtField.setAmount(curr2, otherAmt);
        otherAmtField.setVisible(true);
      }
    } finally {
      updatingOtherAmount = false;
    }
  }
	
	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent evt) {
		// Each action is checked in turn; sync-tax-date copies the transaction date into the
		// tax-date field.
		if (splitsAction.matchesCommand(evt)) {
			editSplits();
		} else
		if (deleteSplitsAction.matchesCommand(evt)) {
			deleteSplits();
		} else
    if(syncTaxDateAction.matchesCommand(evt)) {
      taxDateField.setDate(dateField.getDate());
    } else
    if(newCategoryAction.matchesCommand(evt)) {
    }
	}
	
	/**
	 * Builds the category filter for the account field with every account kind turned on; when a
	 * transaction is given, its own account is set as the container account.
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
		if(txn != null) {
			acctSearch.setContainerAccount(txn.getAccount());
		}
		return acctSearch;
	}

	/** {@inheritDoc} */
	public synchronized TxnEditField getEditorField(int row, int column) {
    // When the register hides the date column, every column index is shifted by one, so column 0
    // of row 0 yields the check-number field instead of the date.
    if(regInfo.getRegisterType().getSuppressDateColumn()) {
      column++;
    }
		if(row==0) {
			switch(column) {
			case 0:
				return dateField;
			case 1:
				return checkNumField;
			case 2:
				return payeeField;
			case 3:
				return acctField;
			case 4:
				return statusField;
			case 5:
				return paymentField;
			case 6:
				return depositField;
			}
		} else if(row==1) {
			switch(column) {
      case 0:
        return showTaxDate? taxDateField : null;
      case 1:
        return showVATOption? applyVatCB : null;
			case 2:
				return memoField;
      case 3:
        return tagsField;
			case 5:
        return rateField;
			case 6:
				return otherAmtField;
			}       
		}
		return null;
	}

	/** {@inheritDoc} */
	public long getCurrentAmount() {
		return getAmount();
	}

	/** {@inheritDoc} */
	public CurrencyType getCurrentCurrency() {
		// Null until a transaction has been loaded.
		if (currentTxn == null) {
			return null;
		}
		return currentTxn.getAccount().getCurrencyType();
	}

	/** {@inheritDoc} */
	public void preferencesUpdated() {
		UserPreferences prefs = mdGUI.getPreferences();
		checkNumTags = rootAcct.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
		showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    showVATOption = mdGUI.getPreferences().getBoolSetting("gen.use_vat", false);
		caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
		paymentField.setNullEntryLabel(mdGUI.getStr(regInfo.getRegisterType().getDecreaseColumnLabel()));
		depositField.setNullEntryLabel(mdGUI.getStr(regInfo.getRegisterType().getIncreaseColumnLabel()));
		super.preferencesUpdated();
	}

	/** {@inheritDoc} */
	public boolean dataNeedsSaving(AbstractTxn txn) {
		// The checks run from cheapest to costliest, and the first difference returns true. Memo
		// comparison turns the stored memo's newlines into spaces, and check number, payee and
		// memo are all trimmed. Split changes show up as a count mismatch against the working
		// copy, an amount change, or any working split that is new (negative id) or dirty.
		// Category and tags are only compared when there is exactly one split, because with
		// several splits the category field is a button.
		ParentTxn ptxn = (ParentTxn)txn.getParentTxn();
		if (dateField.getDate() != txn.getDateInt()) return true;
    if (taxDateField.getDate() != txn.getTaxDateInt()) {
      return true;
    }

		if (!ptxn.getCheckNumber().trim().equals(checkNumField.getText().trim()))
			return true;
		if (!txn.getDescription().trim().equals(payeeField.getText().trim()))
			return true;
		if (!ptxn.getMemo().trim().replace('\n', ' ').equals(memoField.getText().trim()))
			return true;

		/* Checks if splits need saving */
		if (ptxn.getSplitCount() != currentTxn.getOtherTxnCount()) {
			return true;
		}
		if(ptxn.getValue() != getAmount()) {
			return true;
		}
		for(int i=0; i<currentTxn.getSplitCount(); i++) {
			if(currentTxn.getSplit(i).getTxnId()<0 || currentTxn.getSplit(i).isDirty()) {
				return true;
			}
		}
		if(ptxn.getSplitCount() == 1) {
			if(txn.getOtherTxn(0).getAccount()!=acctField.getSelectedAccount()) {
				return true;
			}
			if(tagsField.tagsAreDifferent(ptxn.getSplit(0))) {
				return true;
			}
		}

		if (statusField.getStatus() != txn.getStatus()) {
			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	public void loadTxn(AbstractTxn txn) {
		acct = txn.getAccount();
		acct.getCurrencyType();
		ParentTxn ptxn = (ParentTxn) txn.getParentTxn();
		// A duplicate is edited so that split changes do not touch the stored transaction until
		// saveTxn copies them over.
		currentTxn = (ParentTxn) ptxn.duplicate();
    origTxn = ptxn;

		acctField.setAccountFilter(getAcctSearch(txn), AccountUtil.getDefaultCategoryForAcct(acct));

    // The VAT box starts checked only for new transactions, and only when VAT is in use.
    applyVatCB.setSelected(showVATOption && ptxn.getTxnId() < 0);
    dateField.setDate(ptxn.getDateInt());
    taxDateField.setDate(ptxn.getTaxDateInt());

		String checkNum = ptxn.getCheckNumber();
		// Outside scheduling mode, a stored check number wrapped in angle brackets is shown as the
		// account's next check number instead.
		if (!regInfo.getRegisterType().isInSchedulingMode() && checkNum.startsWith("<") && checkNum.endsWith(">")) {
			checkNumField.setText(String.valueOf(acct.getNextCheckNumber()));
		}
		else
			checkNumField.setText(checkNum);
    payeeField.setText(txn.getDescription());
    AddressBook.AddressEntry addr = ptxn.getAddress();
    // A linked address-book entry is selected in the payee field, so saveTxn can store it again.
    if(addr!=null) { payeeField.setSelectedItem(addr); }
		memoField.setText(ptxn.getMemo());
		statusField.setStatus(ptxn.getStatus());
		updateSplitFields();
	}
	
	/**
	 * Puts the fields in line with currentTxn's split count. With no split, the account's default
	 * category is shown and the rate editor refreshed. With one split, its category, rate and tags
	 * are shown. With several, the category becomes the split button and the amount, rate and tag
	 * fields are disabled. The split action's label then shows the count, for example "(3)" after
	 * the localized name.
	 */
	private void updateSplitFields() {
		boolean isSplit = currentTxn.getOtherTxnCount() > 1;
		deleteSplitsAction.setEnabled(isSplit);
    rateField.setEnabled(!isSplit);
		if(!isSplit) {
			if(currentTxn.getOtherTxnCount() > 0) {
				SplitTxn split = currentTxn.getParentTxn().getSplit(0);
				acctField.setRegularMode(split.getAccount());
        rateField.setRawRate(Util.safeRate(split.getRate()), currentTxn.getAccount().getCurrencyType(), split.getAccount().getCurrencyType());
				tagsField.setTags(currentTxn.getOtherTxn(0));
			} else {
				tagsField.setTags(null);
				acctField.setRegularMode(AccountUtil.getDefaultCategoryForAcct(currentTxn.getAccount()));
				updateRateEditor();
			}
		} else {
			acctField.setButtonMode(splitsAction);
			tagsField.setTags(null);
		}
		setAmount(currentTxn.getAccount().getCurrencyType(), currentTxn.getValue());
		paymentField.setEnabled(!isSplit);
		depositField.setEnabled(!isSplit);
		tagsField.setEnabled(!isSplit);
		splitsAction.putValue(Action.NAME, isSplit ? mdGUI.getStr("split_txn") + " ("+currentTxn.getOtherTxnCount()+")" :
				mdGUI.getStr("split_txn"));
	}

	/**
	 * A negative amount goes to payment as a positive number and a positive one to deposit; zero
	 * clears both. Example: -2500 gives payment 2500 and deposit 0.
	 */
	private void setAmount(CurrencyType curr, long amt) {
		paymentField.setAmount(curr, amt < 0 ? -amt : 0);
		depositField.setAmount(curr, amt > 0 ? amt : 0);
	}

	/**
	 * Deposit minus payment, so payment 2500 with deposit 0 gives -2500.
	 */
	private long getAmount() {
		long newAmount = 0;
		newAmount -= paymentField.getAmount();
		newAmount += depositField.getAmount();
		return newAmount;
	}

  /**
   * Splits hold the mirror of the parent amount, so for a split the editor amount is negated
   * before it is compared. When the value is unchanged the answer is false; otherwise the result
   * is true only when the stored status is 20.
   */
  private Boolean needsClearedWarning(AbstractTxn txn) {
    long amt;
    if(txn instanceof SplitTxn) {
      // other splits are always mirror amounts
      amt = -getAmount();
    } else {
      amt = getAmount();
    }
    if(amt==txn.getValue()) {
      // value hasn't changed
      return false;
    }
    // value has changed; warn if the txn was cleared
    if(txn.getStatus()==20 && amt != txn.getValue() ||
              txn.getStatus()!=statusField.getStatus() && txn.getStatus()==20) {
      return true;
    }
    return false;
  }

	/** {@inheritDoc} */
	protected boolean saveTxn(AbstractTxn txn) {
		ParentTxn ptxn = (ParentTxn)txn.getParentTxn();
		// The count limit only applies to new transactions in a limited main session, and never in
		// single-transaction or scheduling registers. The counter is kept as a parameter on the
		// root account and refuses the save once it reaches 100.
		boolean hasLimit = ptxn.getTxnId() < 0 && mdGUI.getMain().isLimited() &&
				!regInfo.getRegisterType().getSingleTxnMode() && !regInfo.getRegisterType().isInSchedulingMode();
		if(hasLimit) {
			int numTxns = rootAcct.getIntParameter("newtxncount", 0);
			if(numTxns >= 100) {
				mdGUI.showErrorMessage(mdGUI.getStr("txn_limit_msg"));
				return false;
			} else {
				rootAcct.setParameter("newtxncount", numTxns+1);
			}
		}
    boolean applyVAT = showVATOption && applyVatCB.isSelected();
    // The parent and then each stored split are checked, and declining any question aborts the
    // save before any field is written.
    if(needsClearedWarning(origTxn)) {
      if(!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn"))) {
        return false;
      }
    }
    for(int i=0; i<origTxn.getSplitCount(); i++) {
      if(needsClearedWarning(origTxn.getSplit(i))) {
        if(!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_other"))) {
          return false;
        }
      }
    }
		ptxn.setDateInt(dateField.getDate());
		// Without a separate tax date, the tax date follows the transaction date.
		if (showTaxDate) {
      ptxn.setTaxDateInt(taxDateField.getDate());
    } else {
      ptxn.setTaxDateInt(ptxn.getDateInt());
    }
		ptxn.setCheckNumber(checkNumField.getText());
		ptxn.setMemo(memoField.getText());
    txn.setStatus(statusField.getStatus());
    txn.setDescription(payeeField.getText());
    Object payeeObj = payeeField.getSelectedItem();
    // An address is stored only when the payee popup selection was an address-book entry;
    // otherwise the earlier address is left in place.
    if(payeeObj!=null && payeeObj instanceof AddressBook.AddressEntry) {
      ptxn.setAddress((AddressBook.AddressEntry) payeeObj);
    }

		// Code to create a split transaction
		if(currentTxn.getSplitCount() <= 1) {
			if (currentTxn.getSplitCount() < 1) {
				currentTxn.addSplit(
						new SplitTxn(currentTxn, 0, 0, 1.0d, acctField.getSelectedAccount(),
								"--------", -1L, AbstractTxn.STATUS_UNRECONCILED));
			}
			SplitTxn otherTxn = currentTxn.getSplit(0);
			otherTxn.setAccount(acctField.getSelectedAccount());
      otherTxn.setDescription(payeeField.getText());
      otherTxn.getAccount().getCurrencyType();
      long amount = getAmount();
      // The foreign amount takes the sign of the local amount, and the split gets both negated.
      // Example: a payment of 5000 gives amount -5000; a foreign amount of 4000 becomes -4000, so
      // the split is set to 4000 foreign and 5000 in parent terms.
      long otherAmount = otherAmtField.getAmount() * (amount < 0 ? -1 : 1);
			otherTxn.setAmount(-otherAmount, 1.0D / Util.safeRate(rateField.getRawRate()), -amount);
		}

		/* identify any differences in the accounts associated with splits */
		boolean splitAcctChanged = ptxn.getSplitCount() != currentTxn.getSplitCount();
		for (int i = 0; ptxn.getTxnId() != -1 && i < ptxn.getSplitCount(); i++) {
			if (i >= currentTxn.getSplitCount()) {
				break;
			}
			if (!ptxn.getSplit(i).getAccount().equals(currentTxn.getSplit(i).getAccount())) {
				splitAcctChanged = true;
				break;
			}
		}

		/* transfer values / remove splits */
		for (int i = 0; i < ptxn.getSplitCount(); i++) {
			SplitTxn split = ptxn.getSplit(i);
			int indexOfSplit = currentTxn.indexOfSplit(split);
			if(indexOfSplit<0) {
				// The split should be removed
				ptxn.removeSplit(split);
				i--;
			} else {
				// Transfer any changed values to the split
				SplitTxn editedSplit = currentTxn.getSplit(indexOfSplit);
				split.takeAmounts(editedSplit);
				split.setDescription(editedSplit.getDescription());
				split.setAccount(editedSplit.getAccount());
				split.setStatus(editedSplit.getStatus());
				TxnTag[] tags = rootAcct.getTxnTagSet().getTagsForTxn(editedSplit);
				TxnTagSet.setTagsForTxn(split, tags);
			}
		}
		
		// add any new splits
		for (int i = 0; i < currentTxn.getSplitCount(); i++) {
			SplitTxn split = currentTxn.getSplit(i);
			if (split.getTxnId() < 0) {
				ptxn.addSplit(split);
			}
		}
		
		// Tags from the tag field are applied only for a single split, because with several splits
		// that field is disabled.
		if(ptxn.getSplitCount()==1) {
			tagsField.getTags(ptxn.getSplit(0));
		}

    // VAT is applied last, so it sees the final set of splits.
    if(applyVAT) {
      TxnUtil.applyVAT(ptxn);
    }

		return true;
	}

	/** Methods required by AutoCompletable */
	public Object[] findAutoCompletions(JTextComponent field, String prefix) {
		if (field == payeeField.getTextField()) {
			if (prefix.length() < 1) {
				return null;
			}
			if(acct==null) {
				return null;
			}
			ParentTxn[] matches = (ParentTxn[])
					 acct.getRootAccount().getTransactionSet().matchPayee(acct, prefix, caseSensitiveAutoCompletion, 1);
			if(matches != null && matches.length > 0) {
				return matches;
			}
			// Scan the address book for autocomplete matches
			int sizeOfBook = addressBook.getSize();
			for (int count = 0; count < sizeOfBook; count++) {
				AddressBook.AddressEntry entry = addressBook.getEntry(count);
				if (entry.getName().startsWith(prefix)) {
					return new AddressBook.AddressEntry[] { entry };
				}
			}
			return null;
		} else
		if(field == checkNumField.getTextField()) {
			prefix = prefix.toUpperCase();	// case insensitive search
			for (int i = 0; i < checkNumTags.length; i++) {
				if (checkNumTags[i].toUpperCase().startsWith(prefix)) {
					return new Object[] { checkNumTags[i] };
				}
			}
		}
		return null;
	}

	/**
	 * Transactions show their description and address entries their name; anything else falls back
	 * to String.valueOf.
	 */
	public String getTextForObject(JTextComponent field, Object obj) {
		if (obj instanceof AbstractTxn) {
			return ((AbstractTxn)obj).getDescription();
		}
		if(obj instanceof AddressBook.AddressEntry) {
			return ((AddressBook.AddressEntry)obj).getName();
		}
		if(obj instanceof String) {
			return (String)obj;
		}
		return String.valueOf(obj);
	}

  /** doesn't do anything */
  public void focusGained(FocusEvent evt) { }

  /**
   * Temporary focus loss, such as to a popup, is ignored; the loops run once only so break can
   * skip the rest. For the payee field, a popup selection comes first, and an inline match is used
   * only when there is none. A selected entry that is not a transaction is only reported on
   * standard error.
   */
  public void focusLost(FocusEvent evt) {
    if(evt.getSource()==payeeField.getTextField()) {
      for(int c = 0; c < 1; c++) { // easy to break out of
        boolean isTemporary = evt.isTemporary();
        if (isTemporary) {
          // ignore, run if it's permanent
          break;
        }

        // first look to see if the popup registered a selection
        Object selObj;
        selObj = payeeField.getSelectedItem();
        if(selObj!=null) {
          // fill from the popup match
          if(selObj instanceof ParentTxn) {
            fillEditorFromAutoCompletion((ParentTxn)selObj, true);
          } else {
            System.err.println("Unidentified object selected in payee popup: " + selObj);
          }
          break;
        }
        
        // no popup match?  then see if there was an inline match
        selObj = payeeCompleter.getMatch();
        if(selObj==null) {
          break;
        }

        // invoke the popup to register the most likely selection
        payeeField.setSelectedItem(selObj);
        // fill from the inline match
        if(selObj instanceof ParentTxn) {
          fillEditorFromAutoCompletion((ParentTxn)selObj, true);
        }
      }
    } else if(evt.getSource()==dateField.getComponent()) {
      // Leaving the date field of a new transaction also copies the date into the tax date.
      if(currentTxn!=null && currentTxn.getTxnId()<0) {
        // left the date field on a new transaction
        taxDateField.setDate(dateField.getDate());
      } else {
        dateField.getDate();
      }
    } else if(evt.getSource()==taxDateField.getComponent()) {
      taxDateField.getDate();
    } else if(evt.getSource()==checkNumField.getTextField()) {
      for(int c = 0; c < 1; c++) { // easy to break out of
        boolean isTemporary = evt.isTemporary();
        if (isTemporary) {
          // ignore, run if it's permanent
          break;
        }
        // See if there is an inline match
        Object match = checkNumCompleter.getMatch();
        // An inline match that equals the text apart from case replaces it, so "print" takes the
        // tag's own spelling. A bracketed placeholder is then turned into the next check number,
        // outside scheduling mode.
        if (match!=null) {
          String matchStr = String.valueOf(match);
          if (matchStr.equalsIgnoreCase(checkNumField.getText())) {
            checkNumField.setText(matchStr);
          }
        }
        checkNumField.hidePopup();
        String strVal = checkNumField.getText().trim();
        if (!regInfo.getRegisterType().isInSchedulingMode() && strVal.startsWith("<") && strVal.endsWith(">")) {
          checkNumField.setText(String.valueOf(acct.getNextCheckNumber()));
        }
      }
    }
  }

	/** Fill the transaction editor with an auto-completed match */
	public void fillEditorFromAutoCompletion(ParentTxn fillTxn, boolean fixFocus) {
		payeeField.setText(fillTxn.getDescription());
		long txnValue = depositField.getAmount() - paymentField.getAmount();
		boolean isNewTxn = currentTxn==null || currentTxn.getTxnId()<0;
		boolean zeroCurrency = paymentField.getAmount()==0 && depositField.getAmount()==0 &&
				currentTxn.getSplitCount()<=1;
		boolean replaceCheckNum = (checkNumField.getText().trim().length() <= 0);
		boolean replaceMemo = (memoField.getText().trim().length() <= 0);
		boolean replaceSplits = zeroCurrency || (currentTxn.getSplitCount()<=1 &&
						// conditions under which we should overwrite...
				 		((txnValue == fillTxn.getValue() && onlineMode && isNewTxn)));
    boolean replaceCategory = replaceSplits ||
            (isNewTxn && currentTxn.getSplitCount()<=1);
		TxnTag[] currentTags = tagsField.getSelectedTags();
		boolean replaceTags = currentTags==null || currentTags.length <= 0;
		int splitCount = fillTxn.getSplitCount();
		if(splitCount > 1) {
      rateField.setEnabled(false);
			if(replaceSplits) {
				acctField.setButtonMode(splitsAction);
				paymentField.setEnabled(false);
				depositField.setEnabled(false);
        updateRateEditor();
			}
		} else {
      rateField.setEnabled(true);
			if (replaceCategory) {
				Account acct = fillTxn.getOtherTxn(0).getAccount();
        acctField.setRegularMode(acct);
        updateRateEditor();
			}
			if(replaceTags) {
				// update tags
				tagsField.setTags(fillTxn);
			}
		}
		// Only a check number that is not an integer is copied, so an old numeric check is not
		// reused; a number in braces becomes this editor's to-be-printed tag.
		if(replaceCheckNum) {
			if(String.valueOf(checkNumField.getText()).trim().length() <= 0) {
				String mChkNum = fillTxn.getCheckNumber();
				if(!StringUtils.isInteger(mChkNum)) {
					if(mChkNum.startsWith("{") && mChkNum.endsWith("}")) {
						checkNumField.setText(getToBePrintedTag());
					} else {
						checkNumField.setText(mChkNum);
					}
				}
			}
		}
		if(replaceMemo) {
			memoField.setText(fillTxn.getMemo());
		}
		if(replaceSplits) {
			// overwrite the existing splits
			while(currentTxn.getSplitCount() > 0) {
				currentTxn.removeSplit(0);
			}
			for(int i=0; i<fillTxn.getSplitCount(); i++) {
				SplitTxn split = fillTxn.getSplit(i);
				SplitTxn newSplit = new SplitTxn(currentTxn, 0, 0, 1.0d,
								split.getAccount(), split.getDescription(), -1L, AbstractTxn.STATUS_UNRECONCILED);
				newSplit.takeAmounts(split);
        TxnUtil.copyVATInfo(split, newSplit);
				currentTxn.addSplit(newSplit);
			}
			setAmount();
			if (currentTxn.getSplitCount() > 1) {
				paymentField.setEnabled(false);
				depositField.setEnabled(false);
				if (fixFocus) {
					editSplits();
          return;
				}
			} else {
				paymentField.setEnabled(true);
				depositField.setEnabled(true);
			}
		}
		if(fixFocus) {
			acctField.requestFocus();
		}
	}
	
	/**
	 * The localized print label wrapped in braces, the same form fillEditorFromAutoCompletion
	 * looks for.
	 */
	String getToBePrintedTag() {
		return "{" + mdGUI.getStr("chknum_print") + "}";
	}
	
	/**
	 * Like setAmount(curr, amt), but uses the working copy's value in the editor account's
	 * currency; with no transaction loaded it shows zero.
	 */
	private void setAmount() {
		long amount = currentTxn==null ? 0 : currentTxn.getValue();
		CurrencyType curr = acct.getCurrencyType();
		if (amount < 0) {
			paymentField.setAmount(curr, -amount);
			depositField.setAmount(curr, 0);
		} else {
			paymentField.setAmount(curr, 0);
			depositField.setAmount(curr, amount);
		}
	}

	/**
	 * Popup for the payee field, listing up to 10 payee matches from this account, then every
	 * address-book entry whose name contains the text, compared without case.
	 */
	private class PayeePopupSpec extends PopupEntrySpec {

		PayeePopupSpec(PelnoviaGUI mdGUI) {
			super(mdGUI);
		}

		public Iterator getPopupElements(TxnTextField field) {
			JTextField textField = field.getTextField();
			String text = textField.getText();
			// Only the text before the selection start is matched, so typing "Gro" with the caret
			// after it in "Grocery" searches for "Gro"; with the caret at 0 the whole text is
			// used.
			int caretPos = textField.getSelectionStart();
			if(caretPos>0) {
				text = text.substring(0, caretPos);
			}
			ArrayList elements = findRelevantPopupEntries(text);
			if(elements==null) {
				return null;
			}
			return elements.iterator();
		}

		public ArrayList findRelevantPopupEntries(String currentText) {
			if(acct==null) {
				return null;
			}
			// find matches in this account
			ParentTxn[] matches = (ParentTxn[])
							rootAcct.getTransactionSet().matchPayee(acct, currentText, false, 10);
			ArrayList matchList = new ArrayList();
			for(int i=0; matches!=null && i<matches.length; i++) {
				if(matches[i] != null) {
					matchList.add(matches[i]);
				}
			}
			String currentTextLower = currentText.toLowerCase();
			// scan the address book for other matches
			int sizeOfBook = addressBook.getSize();
			for (int count = 0; count < sizeOfBook; count++) {
				AddressBook.AddressEntry entry = addressBook.getEntry(count);
				if (entry.getName().toLowerCase().indexOf(currentTextLower)>=0) {
					matchList.add(entry);
				}
			}
			// An empty list is turned into null, which getPopupElements then returns as no popup.
			if(matchList.size() <= 0) {
				return null;
			} else {
				return matchList;
			}
		}

		/**
		 * Choosing a past transaction from the popup fills the rest of the editor, just as a
		 * permanent focus loss does.
		 */
		public void entryWasSelected(TxnTextField field, Object entry) {
			super.entryWasSelected(field, entry);
			if (entry != null && entry instanceof ParentTxn) {
				fillEditorFromAutoCompletion((ParentTxn)entry, true);
			}
		}
	}
	
	/**
	 * Popup for the check-number field, listing all configured tags with no filtering.
	 */
	private class CheckNumPopupSpec extends PopupEntrySpec {

		CheckNumPopupSpec(PelnoviaGUI mdGUI) {
			super(mdGUI);
		}
		
		public Iterator getPopupElements(TxnTextField field) {
			return Arrays.asList(checkNumTags).iterator();
		}
		
		public void entryWasSelected(TxnTextField field, Object entry) {
	    if(currentTxn==null) {
	      return;
	    }
	    Account account = currentTxn.getAccount();
	    if(account==null) {
	      return;
	    }
	    // A chosen tag that starts with "<" is turned into the account's next check number, except
	    // in scheduling mode, and the popup is closed. Any other entry is passed to the default
	    // handling unchanged.
	    if(regInfo.getRegisterType().isInSchedulingMode() ||
	    		entry==null || !(entry instanceof String) || !((String)entry).startsWith("<")) {
	      super.entryWasSelected(field, entry);
	    } else {
        String nextCheckStr = String.valueOf(account.getNextCheckNumber());
        checkNumField.setText(nextCheckStr);
        checkNumField.hidePopup();
	      super.entryWasSelected(field, nextCheckStr);
      }
		}

	}

}

/*
 * Applies one field change (payee, memo, check number, category, account or tags) to every
 * transaction selected in a register, chosen by the batchType given at construction.
 * actionPerformed reads the selection and works out a shared starting value, which falls back to
 * empty or null when the selection disagrees. It shows that value in a modal OK/Cancel dialog
 * through showField. After OK, buildTransactionCopies makes before and after duplicates and the
 * edits go onto the after copies. Both arrays then go to the undo manager's modifyTxns. Cancel, or
 * declining the cleared-transaction question, returns before any copy is made.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Its behaviour is fixed by batchType; a value matching none of the constants below does nothing
 * once the selection check has passed.
 */
public class BatchTxnChange extends MDAction {

	/**
	 The "Change Payee" option was selected. 
	*/
	public static final String CHANGE_PAYEE 	= "table_column_description";
	/**
	 The "Change Category" option was selected.
	*/
	public static final String CHANGE_CATEGORY 	= "category";
	/**
	 The "Change Check Number" option was selected. 
	 */
	public static final String CHANGE_CHECKNUM 	= "table_column_checknum";
	/**
	 The "Change Memo" option was selected. 
	*/
	public static final String CHANGE_MEMO 		= "memo";
	/**
	 The "Change Account" option was selected. 
	*/
	public static final String CHANGE_ACCOUNT 	= "account";
	/**
	 The "Change Tags" option was selected. 
	*/
	public static final String CHANGE_TAGS 		= "table_column_tags";
	
	/**
	 * Supplies the selected transactions and parents both the dialog and the no-selection error.
	 */
	private TxnRegister register;
	/**
	 * Chooses the branch in actionPerformed and also serves as the string key whose localized text
	 * names the field in the dialog message.
	 */
	private String batchType;
	
	/**
	 * The batch type is passed to the superclass as well as kept here.
	 */
	public BatchTxnChange(PelnoviaGUI mdGUI, TxnRegister register, String batchType) {
		super(mdGUI, batchType);
		this.register = register;
		this.batchType = batchType;
	}
	
	/**
	 * Returns true when the user agrees to go on; the category and account branches ask only if
	 * some affected transaction has a status other than 40.
	 */
	private boolean confirmChangeClearedTxn() {
		return mdGUI.askQuestion(mdGUI.getStr("question"),
				mdGUI.getStr("ask_save_cleared_txn"));
	}
	
	/**
	 * Wraps the given editor in a labelled panel and shows it in a modal dialog, returning true
	 * only for OK; callers then read the value straight from the editor they passed in.
	 */
	private boolean showField(final JComponent field) {
		final JPanel p = new JPanel(new GridBagLayout());
		String msg = mdGUI.getStr("batch_msg");
		final String fieldName = mdGUI.getStr(batchType);
		// The "{field}" placeholder in the localized message is replaced by the localized name of
		// the batch type.
		msg = StringUtils.replaceAll(msg, "{field}", fieldName);

		p.add(new JLabel(UiUtil.addLabelSuffix(mdGUI, msg)), GridC.getc(0, 0));
		
		p.add(field, GridC.getc(1, 0).wx(1.0F).fillx());
		// The 120-pixel strut under the field keeps the field column from collapsing to a narrow
		// width.
		p.add(Box.createHorizontalStrut(120), GridC.getc(1, 1));
		
		// focus the field whenever its dialog window gains focus
		field.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				final Component c = e.getComponent();
				// Acts only when the field has just become showing, which is when it sits in the
				// dialog's window and a window focus listener can be attached.
				if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					Window toplevel = SwingUtilities.getWindowAncestor(c);
					toplevel.addWindowFocusListener(new WindowAdapter() {
						@Override
						public void windowGainedFocus(WindowEvent e) {
							// Focusing and selecting the whole text means typing replaces the
							// prefilled value instead of adding to it.
							c.requestFocusInWindow();
							if (c instanceof JTextComponent) {
								((JTextComponent)c).selectAll();
							}
						}
					});
				}
			}
		});
		// This call blocks until the dialog closes; closing the window instead of pressing OK
		// returns a value other than OK_OPTION and counts as cancel.
		final int result = JOptionPane.showConfirmDialog(register, p, mdGUI.getStr("batch_change"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
				mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png"));
		return result == JOptionPane.OK_OPTION;
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// The entries may be parents or splits, and later branches treat the two kinds
		// differently.
		final AbstractTxn[] txns = register.getSelectedTxns();
		if ((txns == null) || (txns.length < 1)) {
			mdGUI.showErrorMessage(register, mdGUI.getStr("no_txns_selected"));
			return;
		}
		// The starting payee is the shared description, or empty if any differs; for example
		// "Rent", "Rent", "Gas" gives "".
		if (batchType.equals(CHANGE_PAYEE)) {
			// get the current description
			String payee = txns[0].getDescription();
			for (int i=1; i<txns.length; i++) {
				if (!txns[i].getDescription().equals(payee)) {
					payee = "";
					break;
				}
			}
			final JTextField payeeField = new JTextField(payee, 20);
			if (!showField(payeeField)) return;
			payee = payeeField.getText();	
			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			// After this call txns holds the matching transactions inside newTxns, so the edits
			// below land on the copies, while oldTxns keeps the prior state for undo.
			buildTransactionCopies(txns, oldTxns, newTxns);
			// now change the payee
			for (int i=0; i<txns.length; i++) {
				// A single-split parent gets the payee on both itself and its split so the two
				// match; with more splits, only the selected transaction itself, parent or split,
				// is changed.
				if (txns[i].getParentTxn().getSplitCount() == 1) {
					final ParentTxn ptxn = txns[i].getParentTxn();
					ptxn.setDescription(payee);
					ptxn.getSplit(0).setDescription(payee);
				} else {
					txns[i].setDescription(payee);
				}
			}			
			// Entries are paired by index, so oldTxns[i] and newTxns[i] describe the same
			// transaction before and after.
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_MEMO)) {
			// get the current memo
			String memo = null;
			for (int i=0; i<txns.length; i++) {
				final AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					final ParentTxn ptxn = (ParentTxn)txn;
					if (memo == null) {
						memo = ptxn.getMemo();
					} else if (!ptxn.getMemo().equals(memo)) {
						memo = "";
						break;
					}
				}
			}
			final JTextField memoField = new JTextField(memo, 20);
			if (!showField(memoField)) return;
			memo = memoField.getText();	
			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			// Selected splits are skipped, so their memos never change.
			for (int i=0; i<txns.length; i++) {
				final AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					((ParentTxn)txn).setMemo(memo);
				}
			}
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_CHECKNUM)) {
			// get the current check number
			String checknum = null;
			for (int i=0; i<txns.length; i++) {
				final AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					final ParentTxn ptxn = (ParentTxn)txn;
					if (checknum == null) {
						checknum = ptxn.getCheckNumber();
					} else if (!ptxn.getCheckNumber().equals(checknum)) {
						checknum = "";
						break;
					}
				}
			}
			final RootAccount root = txns[0].getAccount().getRootAccount();
			// The combo lists the root's check-number tags, and setEditable lets the user type a
			// value that is not in that list.
			final String[] checkNumTags = root.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
			final JComboBox checkNumField = new JComboBox(checkNumTags);
			checkNumField.setEditable(true);
			// When no parent was selected, the combo keeps whatever item it selects by default.
			if (checknum != null) checkNumField.setSelectedItem(checknum);
			
			if (!showField(checkNumField)) return;
			checknum = String.valueOf(checkNumField.getSelectedItem());
			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (int i=0; i<txns.length; i++) {
				if (txns[i] instanceof ParentTxn) {
					((ParentTxn)txns[i]).setCheckNumber(checknum);
				}
			}
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_CATEGORY)) {
			// get the current account other than the main one
			Account cat = txns[0].getOtherTxn(0).getAccount();
			
			// The selector starts on the account of the first selected transaction's first other
			// side.
			final RootAccount root = txns[0].getAccount().getRootAccount();
			// Offers only the eight listed account types, each shown by its indented name.
			final AccountSelector acctChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
				@Override
				public String format(Account acct) {
					return acct.getIndentedName();
				}
				@Override
				public boolean matches(Account acct) {
					if (acct == null) return false;
					// account type codes that may be chosen
					switch (acct.getAccountType()) {
					case Account.ACCOUNT_TYPE_BANK:
					case Account.ACCOUNT_TYPE_CREDIT_CARD:
					case Account.ACCOUNT_TYPE_INVESTMENT:
					case Account.ACCOUNT_TYPE_ASSET:
					case Account.ACCOUNT_TYPE_LIABILITY:
					case Account.ACCOUNT_TYPE_LOAN:
					case Account.ACCOUNT_TYPE_EXPENSE:
					case Account.ACCOUNT_TYPE_INCOME:
						return true;
					default:
						return false;
					}
				}			
			}, cat);
			acctChoice.setTypeable(false);
			if (!showField(acctChoice)) return;
			cat = acctChoice.getSelectedAccount();
			// check to see if we have any cleared transactions...
			boolean hasClearedTxns = false;
			final InvestFields fields = new InvestFields();
			for (int i=0; !hasClearedTxns && i<txns.length; i++) {
				final AbstractTxn txn = txns[i];
				// setFieldStatus loads the transaction into fields; a txnType of BANK marks a
				// transaction handled by the plain split edits below.
				fields.setFieldStatus(txn);
				if (fields.txnType.equals(InvestTxnType.BANK)) {
					// A BANK transaction needs confirmation when any of its other sides would move
					// to a different account and its status is not 40; the loops stop at the first
					// such case.
					for (int splitIdx=0; !hasClearedTxns && splitIdx<txn.getOtherTxnCount(); splitIdx++) {
						if (txn.getOtherTxn(splitIdx).getAccount() != cat) {
							if (txn.getStatus() != 40) hasClearedTxns = true;
						}
					}
				}
			}
			// Declining cancels the whole batch, because no copy has been made yet.
			if (hasClearedTxns) if (!confirmChangeClearedTxn()) return;
			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			// walk through the updated transactions, making the category changes
			for (int i=0; i<txns.length; i++) {
				final AbstractTxn txn = txns[i];
				fields.setFieldStatus(txn);
				// Investment parents change through InvestFields, and only when they have a
				// category that differs from the chosen one; storeFields writes it back into the
				// copy.
				if (txn.getAccount() instanceof InvestmentAccount && txn instanceof ParentTxn) {
					if (fields.hasCategory) {
						if (fields.category != cat) {
							fields.category = cat;
							fields.storeFields((ParentTxn)txn);
						}
					}
				} else {
					if (fields.txnType == InvestTxnType.BANK) {
						// The loop runs once, so only the first other side (index 0) is moved; a
						// transaction with no other side is left as it is.
						for (int sIdx = 0; sIdx < (1); sIdx++) {
							if (sIdx < txn.getOtherTxnCount()) {
								final Account oldCat = txn.getOtherTxn(sIdx).getAccount();
								txn.getOtherTxn(sIdx).setAccount(cat);
								// Amounts are recomputed only when the old and new accounts use
								// different currencies; both branches convert at the transaction's
								// date.
								if (!oldCat.getCurrencyType().equals(
										cat.getCurrencyType())) {
									final AbstractTxn otherTxn = txn.getOtherTxn(sIdx);
									if (otherTxn instanceof SplitTxn) {
										final SplitTxn split = (SplitTxn) otherTxn;
										// For a split, the negated parent amount is converted from
										// the transaction account's currency into the new
										// category's currency and passed in first, with the
										// unconverted negated parent amount as the second
										// argument.
										split.setAmount(CurrencyUtil.convertValue(
												-split.getParentAmount(), txn.getAccount()
														.getCurrencyType(), cat.getCurrencyType(), txn.getDateInt()),
												-split.getParentAmount());
									} else {
										// Otherwise every split of the parent keeps its value, and
										// its second amount is converted from the split account's
										// currency into the parent account's currency.
										final ParentTxn parentTxn = txn.getParentTxn();
										for (int si = 0; si < parentTxn.getSplitCount(); si++) {
											final SplitTxn split = parentTxn.getSplit(si);
											split.setAmount(split.getValue(), CurrencyUtil.convertValue(
													split.getValue(), split.getAccount().getCurrencyType(),
													parentTxn.getAccount().getCurrencyType(), txn.getDateInt()));
										}
									}
								}
							}
						}
					}
				}
			}
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_ACCOUNT)) {
			// get the current account
			Account acct = txns[0].getAccount();
			// Both the account choices and the transactions changed are limited to this currency,
			// compared by reference.
			final CurrencyType origCurr = acct.getCurrencyType();
			final RootAccount root = txns[0].getAccount().getRootAccount();
			final AccountSelector acctChoice = new AccountSelector(mdGUI, root, new CurrAcctSearch(origCurr), acct);
			acctChoice.setSelectedAccount(acct);
			acctChoice.setTypeable(false);
			
			if (!showField(acctChoice)) return;
			acct = acctChoice.getSelectedAccount();
			// check to see if we have any cleared transactions...
			boolean hasClearedTxns = false;
			final InvestFields fields = new InvestFields();
			for (final AbstractTxn txn : txns) {
				// ignore transactions with a different currency
				if (txn.getAccount().getCurrencyType() != origCurr) continue;
				fields.setFieldStatus(txn);
				// Only BANK transactions that would actually move to another account count, and
				// only when their status is not 40.
				if (fields.txnType == InvestTxnType.BANK && txn.getAccount() != acct) {
					if (txn.getStatus() != 40) {
						hasClearedTxns = true;
						break;
					}
				}
			}
			if (hasClearedTxns) if (!confirmChangeClearedTxn()) return;
			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			// walk through the updated transactions, making the account changes
			for (final AbstractTxn txn : txns) {
				// ignore transactions with a different currency
				if (txn.getAccount().getCurrencyType() != origCurr) continue;
				fields.setFieldStatus(txn);
				// Investment-type transactions and those in another currency keep their account.
				if (fields.txnType == InvestTxnType.BANK) txn.setAccount(acct);
			}
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_TAGS)) {
			// Tags come from the current account's tag set; if that set has none, the action ends
			// quietly without a dialog.
			final TxnTagSet allTagSet = mdGUI.getCurrentAccount().getTxnTagSet();
			if (allTagSet.getNumTags() == 0) {
				return;
			}
			// get the current tags, should they all match
			TxnTag[] tags = null;
			boolean allSplitsHaveSameTags = true;
			// The first split's tags become the reference. Any later split whose tags differ from
			// them clears tags and ends both loops.
			outerLoop: for (int ii = 0; ii < txns.length && allSplitsHaveSameTags; ii++) {
				final AbstractTxn txn = txns[ii];
				if (txn instanceof ParentTxn) {
					final ParentTxn ptxn = (ParentTxn) txn;
					for (int split = 0; split < ptxn.getSplitCount(); split++) {
						final SplitTxn splitTxn = ptxn.getSplit(split);
						if (tags == null) {
							tags = allTagSet.getTagsForTxn(splitTxn);
						} else {
							if (!splitHasSameTags(splitTxn, tags)) {
								tags = null;
								allSplitsHaveSameTags = false;
								break outerLoop;
							}
						}
					}
				}
			}
			// tags is null when the splits disagree or no parent was selected; otherwise it is the
			// tag list they all share.
			final TxnTagsField tagField = new TxnTagsField(mdGUI, mdGUI.getCurrentAccount());
			tagField.setSelectedTags(tags);
			
			if (!showField(tagField)) return;
			
			tags = tagField.getSelectedTags();

			// create transaction copies
			final ParentTxn[] oldTxns = new ParentTxn[txns.length];
			final ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			// Every split of every selected parent gets the same tag array; selected splits on
			// their own are skipped.
			for (final AbstractTxn txn : txns) {
				if (txn instanceof ParentTxn) {
					final ParentTxn ptxn = (ParentTxn) txn;
					for (int split = 0; split < ptxn.getSplitCount(); split++) {
						final SplitTxn splitTxn = ptxn.getSplit(split);
						TxnTagSet.setTagsForTxn(splitTxn, tags);
					}
				}
			}
			
			mdGUI.getUndoManager().modifyTxns(oldTxns, newTxns);
		}
	}

	/* Utility methods */
	
	/**
	 @param txns Transactions to copy
	 @param oldTxns duplicate target
	 @param newTxns duplicate target
	*/
	private static void buildTransactionCopies(final AbstractTxn[] txns, final ParentTxn[] oldTxns,
			final ParentTxn[] newTxns) {
		// create undo transactions
		for (int index = 0; index < txns.length; index++) {
			// Two separate duplicates are made so the old copy stays untouched while the new one
			// is edited.
			oldTxns[index] = txns[index].getParentTxn().duplicate();
			newTxns[index] = txns[index].getParentTxn().duplicate();
			// Maps the selected parent or split to its counterpart inside the new copy and
			// overwrites the caller's array entry with it.
			txns[index] = TxnUtil.getCorrespondingDuplicate(newTxns[index], txns[index]);
		}
	}
	
	/**
	 * This checks that the split has exactly the given tags, no more and no fewer.
	 */
	private boolean splitHasSameTags(final SplitTxn splitTxn, final TxnTag[] tags) {
		// The split's tags are read from the current account's tag set, as at the call site.
		final TxnTag[] splitTags = mdGUI.getCurrentAccount().getTxnTagSet().getTagsForTxn(splitTxn);
		// The length check and the containment loop together give an exact match when neither list
		// repeats a tag; for example, {A,B} against {A,C} has equal lengths but fails on C.
		if (splitTags.length != tags.length) {
			return false;
		}
		for (final TxnTag tag : tags) {
			if (!TxnTagSet.txnContainsTag(splitTxn, tag)) {
				return false;
			}
		}
		return true;
	}
	
	/* Inner Classes */
	
	private class CurrAcctSearch implements AcctFilter {
		/**
		 * The currency every offered account must have, compared by reference.
		 */
		private CurrencyType curr;
		
		CurrAcctSearch(final CurrencyType curr) {
			this.curr = curr;
		}
		
		@Override
		public String format(final Account acct) {
			// Shows accounts by their indented names, like the category filter.
			return acct.getIndentedName();
		}
		
		@Override
		public boolean matches(final Account acct) {
			// Allows the same eight account types as the category filter, but only those whose
			// currency is this exact currency object.
			if (acct == null) return false;
			// account type codes that may be chosen
			switch (acct.getAccountType()) {
			case Account.ACCOUNT_TYPE_BANK:
			case Account.ACCOUNT_TYPE_CREDIT_CARD:
			case Account.ACCOUNT_TYPE_INVESTMENT:
			case Account.ACCOUNT_TYPE_ASSET:
			case Account.ACCOUNT_TYPE_LIABILITY:
			case Account.ACCOUNT_TYPE_LOAN:
			case Account.ACCOUNT_TYPE_EXPENSE:
			case Account.ACCOUNT_TYPE_INCOME:
				return (acct.getCurrencyType() == curr);
			default:
				return false;
			}		
		}
	}
}

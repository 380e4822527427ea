/*
 * A Swing panel that hosts one type-specific investment transaction editor at a time, chosen from
 * a combo box of eleven transaction types, with delete, cancel and record buttons beneath it.
 * Picking a type asks InvestTxnUtil for an editor, swaps its component into txnPanel and, if a
 * transaction is current, loads it there. createNewTxn, editTxn and transactionUpdated set the
 * combo index, which fires the combo listener and so rebuilds the editor. The current transaction
 * must therefore be assigned before the index changes. Record checks and commits through the child
 * editor, then either closes the optional InvestTxnWindow and notifies the listener, or starts a
 * fresh transaction. Cancel and delete end the session the same way.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * <p><b>A panel that is responsible for editing Investment transactions.</b></p>
 *
 */
public class InvestTransactionEditor extends javax.swing.JPanel
	implements ActionListener
{
	/**
	 * Supplies localized strings, the preferences and the info message used when recording fails.
	 */
	private PelnoviaGUI mdGUI;

	/**
	 * May be null; when set, it receives doneEditing with the transaction each time a session
	 * ends.
	 */
	private EditInvestTxnListener txnListener = null;
	private InvestmentAccount investAccount;
	private JPanel txnPanel;
	/**
	 * Null until the first type selection; each selection replaces it, and the previous editor is
	 * handed to InvestTxnUtil.
	 */
	private InvestTxnEditInterface txnEditor = null;
	private Color bgColor = Color.white;
	/**
	 * Created lazily by createWindow and dropped by goneAway; when present, recordTxn closes the
	 * session instead of starting a new transaction.
	 */
	private InvestTxnWindow txnWindow = null;

	// layout components
	private JComboBox txnTypeChoice;
	private JLabel acctLabel;
	private JLabel txnTypeLabel;
	private JButton recordButton;
	private JButton cancelButton;
	private JButton deleteButton;

	/**
	 * While non-null, every type change loads this transaction into the new editor; goAwayNow
	 * clears it.
	 */
	private AbstractTxn txn = null;

	// parent of the transaction window
	private Component parent;
	private UserPreferences prefs;
	private StreamTable st = null;
	private boolean cancelled = false;
	/**
	 * When true, the buttons are left out of the layout, each new editor is told so, and recording
	 * does not start a blank transaction.
	 */
	private boolean onlineMode = false;

	public InvestTransactionEditor(PelnoviaGUI mdGUI, InvestmentAccount a,
							Component p) {
		this(mdGUI, a, p, null, false);
	}


	public InvestTransactionEditor(PelnoviaGUI mdGUI, InvestmentAccount a,
							Component p, EditInvestTxnListener listener) {
		this(mdGUI, a, p, listener, false);
	}


	public InvestTransactionEditor(PelnoviaGUI mdGUI,
									  InvestmentAccount a,
									  Component p,
									  EditInvestTxnListener listener,
									  boolean isOnline) {
		investAccount = a;
		this.mdGUI = mdGUI;
		parent = p;
		txnListener = listener;
		onlineMode = isOnline;

		prefs = mdGUI.getMain().getPreferences();

		char dec = prefs.getDecimalChar();
		char groupChar = ((dec == ',') ? '.' : ',');

		st = new StreamTable();

		GridBagLayout gridbag = new GridBagLayout();
		this.setLayout(gridbag);

		// Blank captions are replaced by localized text in preferencesUpdated.
		recordButton = new JButton(" ");
		cancelButton = new JButton(" ");
		deleteButton = new JButton(" ");
		txnPanel = new JPanel(new BorderLayout());
		JPanel btnPanel = new JPanel(gridbag);

		// The item order must match txnTypeForIndex and indexForTxnType, which map positions 0 to
		// 10 to types.
		txnTypeChoice = new JComboBox();
		txnTypeChoice.addItem(mdGUI.getStr("sec_buy_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_sell_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrbuy_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrsell_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_short_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_cover_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_divdnd_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrdivdnd_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_miscinc_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_miscexp_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_transfer_txn"));
		// Shows all eleven types without a scrollbar.
		txnTypeChoice.setMaximumRowCount(txnTypeChoice.getItemCount());

		txnTypeLabel = new JLabel(" ", SwingConstants.RIGHT);

		add(txnPanel, AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));

		add(btnPanel, AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));

		int x = 0;
		btnPanel.setBorder(new EmptyBorder(0,10,10,10));
		btnPanel.add(txnTypeLabel, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
		btnPanel.add(txnTypeChoice, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
		btnPanel.add(new JLabel(" "), AwtUtil.getConstraints(x++, 0, 1, 0, 1, 1, false, false));
		if (!onlineMode) {
			btnPanel.add(deleteButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
			btnPanel.add(cancelButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
			btnPanel.add(recordButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
		}

		recordButton.addActionListener(this);
		recordButton.setMnemonic('r');
		// Ctrl/Cmd-R anywhere in the focused window fires an event whose source is recordButton,
		// so actionPerformed treats it as a click.
		recordButton.registerKeyboardAction(this,
											"record_transaction",
											KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
											JComponent.WHEN_IN_FOCUSED_WINDOW);
		cancelButton.addActionListener(this);
		// Escape cancels from anywhere in the focused window.
		cancelButton.registerKeyboardAction(this,
											"cancel_transaction",
											KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
											JComponent.WHEN_IN_FOCUSED_WINDOW);
		deleteButton.addActionListener(this);
		deleteButton.setMnemonic('d');
		deleteButton.registerKeyboardAction(this,
											"delete_transaction",
											KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
											JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Runs only once the buttons and label exist, because it sets their text and bgColor.
		preferencesUpdated();

		// Added last because the first addItem selects an item and fires an action event;
		// registering earlier would build an editor during construction.
		txnTypeChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txnTypeSelected();
			}});
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		// Only the width comes from the layout; the height is pinned at 200.
		Dimension dim = super.getPreferredSize();
		dim.height = 200;
		return dim;
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#getMinimumSize()
	 */
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		dim.height = 200;
		return dim;
	}

	/**
	 * Creates the editor window if necessary.
	 */
	synchronized void createWindow() {
		// Reuses the existing window, bringing it forward if it is already showing.
		if (txnWindow != null) {
			if (txnWindow.isVisible()) {
				txnWindow.toFront();
				txnWindow.requestFocus();
			} else
				txnWindow.setVisible(true);
		} else {
			txnWindow = new InvestTxnWindow(mdGUI, this, parent);
			txnWindow.setVisible(true);
		}
	}

	InvestTxnType getSelectedTxnType() {
		// An index of -1 (no selection) falls to the default and yields BANK.
		return txnTypeForIndex(txnTypeChoice.getSelectedIndex());
	}

	/**
	 * Any index outside 0–9, including the transfer item at 10, maps to BANK.
	 */
	private InvestTxnType txnTypeForIndex(int i) {
		switch (i) {
			case 0: return InvestTxnType.BUY;
			case 1: return InvestTxnType.SELL;
			case 2: return InvestTxnType.BUY_XFER;
			case 3: return InvestTxnType.SELL_XFER;
			case 4: return InvestTxnType.SHORT;
			case 5: return InvestTxnType.COVER;
			case 6: return InvestTxnType.DIVIDEND;
			case 7: return InvestTxnType.DIVIDENDXFR;
			case 8: return InvestTxnType.MISCINC;
			case 9: return InvestTxnType.MISCEXP;
			default: return InvestTxnType.BANK;
		} 
	}
	
	/**
	 * BANK and any type not listed map to 10, the final transfer item.
	 */
	private int indexForTxnType(InvestTxnType txnType) {
		switch (txnType) {
			case BUY:			return 0;
			case SELL:			return 1;
			case BUY_XFER:		return 2;
			case SELL_XFER:		return 3;
			case SHORT:			return 4;
			case COVER:			return 5;
			case DIVIDEND:		return 6;
			case DIVIDENDXFR:	return 7;
			case MISCINC:		return 8;
			case MISCEXP:		return 9;
			default:			return 10;
		}
	}
	
	/**
	 * Handles a transaction type selection. Depending on the type selected,
	 * the appropriate editor is created.
	 */
	private void txnTypeSelected() {
		InvestTxnType selectedType = getSelectedTxnType();
		// The current editor is handed over so InvestTxnUtil can decide what to return for the new
		// type.
		// InvestTxnUtil takes the type's int code, which is its position in InvestTxnType.
		txnEditor = InvestTxnUtil.getTxnEditor(mdGUI, investAccount, selectedType.ordinal(), txnEditor);
		// Applied on every switch because the returned editor may be a new instance.
		txnEditor.setOnlineMode(onlineMode);

		txnPanel.removeAll();
		JComponent txnEditorComp = txnEditor.getPanel();
		// Tab from the combo moves into the new editor's panel.
		txnTypeChoice.setNextFocusableComponent(txnEditorComp);
		txnEditorComp.setBackground(bgColor);
		txnPanel.add(txnEditorComp, BorderLayout.CENTER);

		// This is how editTxn and createNewTxn reach the editor: they set txn, then change the
		// combo index, which leads here.
		if (txn != null)
			txnEditor.beginEditing(txn);

		// The child component changed, so the layout is recomputed here and in the container.
		validate();
		Component parent = getParent();
		if (parent != null)
			parent.validate();

		cancelled = false;
	}

	/**
	 * Creates the panel with an empty transaction.
	 */
	public void createNewTxn() {
		createNewTxn(null, getSelectedTxnType());
	}

	/**
	 * Creates the panel with a new transaction with a given security.
	 */
	public void createNewTxn(SecurityAccount securityAccount, InvestTxnType txnType) {
		Util.getStrippedDate();
		// The new transaction takes TxnEditor.lastDate, which InvestTxnEditor.commitEdits sets.
		// New entries therefore default to the last recorded date.
		txn = new ParentTxn(TxnEditor.lastDate, TxnEditor.lastDate,
							System.currentTimeMillis(), "", investAccount, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);

		txnTypeChoice.setEnabled(true);
		// JComboBox fires its action event even when the index is unchanged, so the editor is
		// always rebuilt and loads the new txn.
		txnTypeChoice.setSelectedIndex(indexForTxnType(txnType));
		txnTypeChoice.repaint();
		// Runs after the rebuild above, so the security goes to the editor that now shows the new
		// transaction.
		if ((txnEditor != null) && (securityAccount != null))
			txnEditor.setSecurity(securityAccount);

		if (txnEditor != null)
			txnTypeChoice.requestFocus();
	}

	/**
	 * Sets the type of the transaction editor according to
	 * the selected transaction. This is useful when a combined
	 * transaction is selected.
	 */
	public void transactionUpdated(AbstractTxn atxn) {
		// Nothing to do when no transaction is being edited.
		if ((atxn == null) || (txn == null))
			return;

		ParentTxn ptxn = atxn.getParentTxn();
		// Transactions are matched by parent identity, so any split of the current parent counts.
		if (ptxn == txn.getParentTxn()) {
			// the updated txn is our current txn
			txnTypeChoice.setEnabled(false);
			txnTypeChoice.setSelectedIndex(indexForTxnType(TxnUtil.getInvestTxnType(ptxn)));
			txnTypeChoice.repaint();
		}
	}

	/**
	 * Edits the given transaction.
	 */
	public void editTxn(AbstractTxn atxn) {
		// atxn must not be null.
		ParentTxn ptxn = atxn.getParentTxn();
		if (txn != null) {
			// The same parent is already loaded; returning keeps unsaved field values instead of
			// reloading them.
			if (ptxn == txn.getParentTxn())
				return;
		}
		txn = atxn;
		txnTypeChoice.setEnabled(false);
		// Triggers the rebuild in txnTypeSelected, which calls beginEditing with the txn assigned
		// just above.
		txnTypeChoice.setSelectedIndex(indexForTxnType(TxnUtil.getInvestTxnType(ptxn)));
		txnTypeChoice.repaint();

		Component parent = getParent();
		if (parent != null)
			parent.validate();
	}

	public AbstractTxn getCurrentTxn() {
		return txn;
	}

	/**
	 * Sets the screen values according to the preferences.
	 */
	public void preferencesUpdated() {
		// set the text of the labels
		recordButton.setLabel(mdGUI.getStr("record_txn"));
		cancelButton.setLabel(mdGUI.getStr("cancel_txn"));
		deleteButton.setLabel(mdGUI.getStr("delete_txn"));
		txnTypeLabel.setText(mdGUI.getStr("sec_txn_type") + ":  ");

		// Color(int) reads only the low 24 bits as RGB, so the top byte of the stored or default
		// value is ignored.
		bgColor = new Color(prefs.getIntSetting("gui.txn_edit_bg", 0xFFCCFFFF));
		// Editors created later get bgColor when they are swapped in.
		if (txnEditor != null)
			txnEditor.getPanel().setBackground(bgColor);
	}

	/**
	 * Determines whether we can go away now or not.
	 */
	public boolean goingAway() {
		// The child editor can veto closing; with no editor, closing is allowed.
		if (txnEditor != null) {
			if (!txnEditor.goingAway())
				return false;
		}
		return true;
	}

	/**
	 * Notification method that our containing window has been closed.
	 */
	public void goneAway() {
		// Lets the child unregister its preference listener and account choice.
		if (txnEditor != null)
			txnEditor.goneAway();

		if (txnWindow != null) {
			// Dropping the reference makes the next createWindow build a new window.
			txnWindow.goAwayNow();
			txnWindow = null;
		}
	}

	/**
	 * Deletes the transaction that is currently being edited.
	 */
	private void deleteTransaction() {
		// Removes the parent, whichever split was passed to editTxn; the session then ends even if
		// txn was null.
		if (txn != null)
			investAccount.getRootAccount().getTransactionSet().removeTxn(txn.getParentTxn());
		goAwayNow();
	}

	/**
	 * Cancels the current edits.
	 */
	public void cancelEdits() {
		goAwayNow();
	}

	/**
	 * Hides the window, notifies the listener and sets the current transaction to null.
	 */
	private void goAwayNow() {
		if (txnWindow != null)
			txnWindow.setVisible(false);
		// The listener receives txn before it is cleared below.
		if (txnListener != null)
			txnListener.doneEditing(this, txn);
		txn = null;
		cancelled = true;
	}

	/**
	 * Records the changes and disposes of the window.
	 */
	public boolean recordTxn() {
		try {
			// Returns false without committing when validation fails; any exception from checking
			// or committing is shown to the user, and false is returned.
			if (!txnEditor.inputCheck())
				return false;
			txnEditor.commitEdits();
		} catch (Exception e) {
			mdGUI.showInfoMessage("" + e);
			e.printStackTrace(System.err);
			return false;
		}

		// In a window, the session closes; inline and offline, a blank transaction of the
		// still-selected type follows.
		if (txnWindow != null)
			goAwayNow();
		else if (!onlineMode)
			// create a new empty transaction
			createNewTxn();

		return true;
	}

	/**
	 * ActionListener interface
	 */
	public void actionPerformed(ActionEvent evt) {
		// Keyboard shortcuts also arrive here with the button as source, so they follow the same
		// branches.
		if (evt.getSource() == recordButton)
			recordTxn();
		else if (evt.getSource() == cancelButton)
			cancelEdits();
		else if (evt.getSource() == deleteButton)
			deleteTransaction();
	}
}

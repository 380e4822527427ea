package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Account detail panel showing the transaction register and editor for an account
 */
public class DefaultAccountDetailPanel extends AccountDetailPanel
	implements AccountListener, ListSelectionListener, EditTransactionListener, 
	TransactionListener, PreferencesListener, ActionListener, TransactionSortListener {

	// Sort field IDs, in the same order as sortItemKeys
	private final static int[] sortFieldIDs = {
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		12
	};
	
	private Account account;

	// cache this from the CurrencyType for efficiency of reformatting
	private CurrencyType currencyType;
	
	private JLabel balanceLabel;
	private JLabel clearedBalanceLabel;
	private JLabel cBalLabel;
	private JLabel uBalLabel;
	private JMenu actionMenu;
	private JMenuItem newTxnMenu;
	private JMenuItem reconcileMenu;
	private JMenuItem printChksMenu;
	private JMenuItem printTxnsMenu;
	private JMenuItem findTxnMenu;
  private JMenuItem findAgainMenu;
	private JMenuItem twoLineMenu;
	private JMenuItem ascendingMenu;
	private JMenu sortMenu;
	private JRadioButtonMenuItem sortItems[];

	/**
	 * Index i here must line up with index i in sortFieldIDs, and both arrays must be the same
	 * length. The constructor sizes sortItems from this array, and actionPerformed, getSortBy and
	 * setSortKey map between the two by position.
	 */
	private String[] sortItemKeys = {
		"sortby_date",
		"sortby_date_entered",
		"sortby_description",
		"sortby_amount",
		"sortby_status",
		"sortby_account",
		"sortby_date_status",
		"sortby_date_amount",
		"sortby_date_check#",
		"sortby_check#",
		"sortby_status_check#"
	};

	private JButton newTxnButton;

	private TransactionList txnList;
	
	private EditTxnPanel txnEditor = null;
	
	private boolean editorIsVisible = false;
	
	private JPanel editorPanel;
	
	// for formatting, if number of decimal digits change
	private int centMult;
	// cache # digits to use on this currency
	private int numDecimals;

	// reconciler window
	private ReconcilerWindow reconcilerWindow = null;
	
	// access to the user preferences
	private UserPreferences prefs;

	// used when creating a new transaction, to track the last date
	// that a transaction was recorded on
	private long lastRecordedDate = System.currentTimeMillis();

	// last txn find request
  private TxnSearch lastSearch=null;

	// the transaction that is being recorded, or null if none.  Used to
	// ignore removal events for it while it is being recorded
	private AbstractTxn recordingTransaction = null;
	
	/***************************************************************************
	* PreferencesListener interface
	***************************************************************************/	
	
	/** As part of the PreferencesListener interface */
	public void preferencesUpdated() {
		super.preferencesUpdated();
		// setLabels touches every menu item and label, so this must not run before the constructor
		// has created them all.
		setLabels();
		txnList.preferencesUpdated();
		// The editor is created lazily and may not exist yet.
		if(txnEditor != null)
			txnEditor.preferencesUpdated();
	}
	
	/** Set the labels */	
	private void setLabels() {
		// localize the labels
		ResourceBundle resources = mdGUI.getResources();
		// This relies on sortItems and sortItemKeys having the same length.
		for(int i = 0; i < sortItems.length; i++)
			sortItems[i].setText(resources.getString(sortItemKeys[i]));
		actionMenu.setText(resources.getString("action_menu"));
		twoLineMenu.setText(resources.getString("show_two_lines"));
		sortMenu.setText(resources.getString("sort_by"));
		uBalLabel.setText(resources.getString("balance") + ":   ");
		cBalLabel.setText(resources.getString("cleared_balance") + ":   ");
		newTxnMenu.setText(resources.getString("new_transaction"));
		newTxnButton.setText(resources.getString("new_transaction"));
		printChksMenu.setText(resources.getString("print_checks"));
		printTxnsMenu.setText(resources.getString("print_transactions"));
		findTxnMenu.setText(resources.getString("find_txn"));
	  findAgainMenu.setText(resources.getString("find_again"));
		reconcileMenu.setText(resources.getString("reconcile"));
		ascendingMenu.setText(resources.getString("sort_ascending"));
		validate();		
	}
	
	/***************************************************************************
	* AccountDetailPanel methods
	***************************************************************************/	

	/** As part of the AccountDetailPanel inherited interface */
	public Account getAccount() {
		return account;
	}

	/** As part of the AccountDetailPanel inherited interface */	
	public synchronized void setAccount(Account newAccount) {
		if(!setCurrentTransaction(null)) {
			// the editor kept its transaction; take it off the view anyway
			editorIsVisible = false;
			editorPanel.removeAll();
			validate();
		}
		if(this.account != null)
			this.account.removeAccountListener(this);
		// Dropping the editor forces getTransactionEditor to build a new one bound to the new
		// account and its transaction set.
		txnEditor = null;
		this.account = newAccount;
		// newAccount must not be null; everything below dereferences it.
		this.currencyType = this.account.getCurrencyType();
		this.numDecimals = currencyType.getDecimalPlaces();  				
	  // This is the scale between whole units and stored amounts. For example, 2 decimal places
	  // gives 10^2 = 100.
	  this.centMult = (int)Math.round(Math.pow(10, numDecimals));  				
		reconcileMenu.setEnabled(this.account.isRegisterAccount());
		printChksMenu.setEnabled(this.account.isRegisterAccount());
		
		// get the sort order to use
		int defSortOrder = prefs.getIntSetting("gui.transaction_sort_order", 0);
		boolean defSortAsc = prefs.getBoolSetting("gui.transaction_sort_ascend", true);
		
		// set the sort order
		int sortOrder = this.account.getPreferredSortOrder(defSortOrder);
		boolean sortAsc = this.account.getPreferredSortAscending(defSortAsc);
		// This must run before the list model is built, because it selects the menu items and
		// writes the chosen order back to the account and the global preferences.
		setSortKey(sortOrder, sortAsc);

		// list model for transactions
		AccountTxnListModel txnListModel = new AccountTxnListModel(this.account, sortOrder, sortAsc, true);
		txnList.setTransactionSet(txnListModel);
		
		// listen for changes to the selected item
		txnList.addListSelectionListener(this);
		txnList.showLastItem();
		this.account.addAccountListener(this);
		
		// a new account results in new list of securities, etc
		getTransactionEditor().preferencesUpdated();
	}
	
	/** As part of the AccountDetailPanel inherited interface */
	public void activate() {
		// update the initial labels with the correct balances
		updateBalanceLabels();
		
		// listen for new transactions
		account.getRootAccount().getTransactionSet().addTransactionListener(this);
	}

	/**
	* Determine if this panel can be ejected at this time.  Allow it if it is
	* idle and displaying the list view or if it is not idle and the user
	* is okay with aborting their edits
	*/
	public boolean goingAway() {
		// The editor can veto leaving, for example while edits are pending. Then the panel stays
		// and nothing is reset.
		if((txnEditor != null) && (!txnEditor.goingAway()))
			return false;  // bail, it's not okay to leave
		setCurrentTransaction(null);		
		return true;
	}
	
	/**
	* Called when this panel is going away permanently.  We take the 
	* time here to de-allocate and clean-up anything so that it can
	* be garbage collected.
	*/
	public void goneAway() {
		// this will effect cleanup of the transaction list	
		txnList.goneAway();
	
		// close the reconciler window if it's opened
		if(reconcilerWindow != null)
			reconcilerWindow.cancelReconciling();
	
		// let the transaction editor cleanup as well
		if(txnEditor != null)
			txnEditor.goneAway();
		
		// This removes the listener that activate() added to the root account's transaction set.
		rootAccount.getTransactionSet().removeTransactionListener(this);	
		if(account != null)
			account.removeAccountListener(this);
	}
	
	/**
	 * This returns the field id of the selected sort radio item, or 0 when none is selected.
	 */
	private int getSortBy() {
		int sortBy = 0;
		for(int i=0; i<sortItems.length; i++) {
			if(sortItems[i].isSelected()) {
				sortBy = sortFieldIDs[i];
				break;
			}
		}
		return sortBy;
	}
	
	/** Update the labels */
	public void updateBalanceLabels() {
		// nothing to show until an account has been set
		if(account == null)
			return;
			
		char decChr = prefs.getDecimalChar();
		char sepChr = (decChr == ',' ? '.' : ',');
		balanceLabel.setText(currencyType.getPrefix() + " " +
				currencyType.format(account.getCurrentBalance(), decChr) + " " + currencyType.getSuffix());
		clearedBalanceLabel.setText(currencyType.getPrefix() + " " +
				currencyType.format(account.getClearedBalance(), decChr) + " " + currencyType.getSuffix());
		validate();
	}
	
	/***************************************************************************
	* AccountListener interface
	***************************************************************************/
	
	/** from AccountListener interface */
	public void accountModified(Account acct) {}
	
	/** from AccountListener interface */
	public void accountBalanceChanged(Account acct) {
		updateBalanceLabels();
	}

	/** from AccountListener interface: other accounts coming or going change nothing here */
	public void accountDeleted(Account parentAccount, Account deletedAccount) {}

	/** from AccountListener interface */
	public void accountAdded(Account parentAccount, Account newAccount) {}
	
	/**
	* Called to set the sorting.  Is not called when user clicks on the menu, that is processed
	* in actionPerformed.
	*/
	public void setSortKey(int sortBy, boolean ascending) {
	
		// update the menu selection
		for(int i=0; i<sortFieldIDs.length; i++) {
			if(sortFieldIDs[i] == sortBy)
				sortItems[i].setSelected(true);
		}
		ascendingMenu.setSelected(ascending);
		
		// This stores what the menu now shows, not the raw sortBy. An id missing from sortFieldIDs
		// leaves the earlier selection in place, or 0 if nothing was selected. The list itself is
		// not re-sorted here.
		account.setPreferredSortOrder(getSortBy());
		account.setPreferredSortAscending(ascending);
		
		// update the preferences
		prefs.setSetting("gui.transaction_sort_order", getSortBy());
		prefs.setSetting("gui.transaction_sort_ascend", ascending);  	
  }
  
	/** Sort the transactions */
	private void sortTransactions(int sortBy, boolean ascend) {
		// sort
		txnList.sortTransactions(sortBy, ascend);
		
		// now update the menu selection
		for(int i=0; i<sortFieldIDs.length; i++) {
			if(sortFieldIDs[i] == sortBy) {
				sortItems[i].setSelected(true);
				break;
			}
		}
		// Only the account's preference is updated here. Unlike setSortKey, the global
		// gui.transaction_sort_order and gui.transaction_sort_ascend settings are left as they
		// are.
		account.setPreferredSortOrder(getSortBy());
		account.setPreferredSortAscending(ascend);
	}

	/** As part of the AccountDetailPanel inherited interface; false if the editor kept its transaction */
	public boolean setCurrentTransaction(AbstractTxn txn) {
		if(txn == null) {
			// When the editor is hidden, the check short-circuits, so txnEditor is never touched
			// and may still be null. When the editor is visible, it can refuse to go away, and the
			// view then stays as it is.
			if(!editorIsVisible || txnEditor.goingAway()) {
				// go back to the account list view
				editorIsVisible = false;
				editorPanel.removeAll();
				txnList.unselectAll();
				
				validate();
				// give the list the focus again
				txnList.requestFocus();
			} else
				return false;
		} else {
			// get the editor component
			EditTxnPanel editorTxnPanel = getTransactionEditor();
			
			// see if we are already editing this transaction
			AbstractTxn curTxn = editorTxnPanel.getCurrentTransaction();
			// A negative id never counts as already editing, so a transaction without a real id
			// always goes through the editor's goingAway() check. Two transactions are the same
			// only when their ids match and are zero or more.
			boolean alreadyEditing = (curTxn != null) && (curTxn.getTxnId() == txn.getTxnId())
					&& (txn.getTxnId() >= 0);
	
			// only ask the editor to give up a different transaction
			if(!alreadyEditing && !editorTxnPanel.goingAway())
				return false;
	
			// show the editing view?		
			if(!editorIsVisible) {
				// txnEditor is not null here, because getTransactionEditor above created it if
				// needed.
				editorPanel.add(txnEditor, BorderLayout.CENTER);
				validate();
				editorIsVisible = true;
			}
	
			// set the current transaction
			editorTxnPanel.setCurrentTransaction(txn);
			
			// make sure this transaction is selected in the list
			txnList.setSelectedTransaction(txn);
	
     	// get the index of this record and check if we're supposed to scroll to it
      int idx = txnList.getIndexForTransaction(txn);
      // The scroll is deferred so it runs after the layout change from validate() has been
      // processed.
      if (prefs.getBoolSetting("gui.register_follows_txns", true))
      	SwingUtilities.invokeLater(new SelIdxRunnable(idx));
		}
		return true;
	}

	/**
	 * This holds the index found when the task was scheduled. The list may have changed by the
	 * time run() executes.
	 */
	private class SelIdxRunnable implements Runnable {
		int idx;
		public void run() {
			txnList.makeTransactionVisible(idx);
		};

		SelIdxRunnable(int idx) {
			this.idx = idx;
		}
	};

	/**
	* returns the transaction editor, creating it if necessary
	*/	
	private synchronized EditTxnPanel getTransactionEditor() {
		if(txnEditor != null)
			return txnEditor;
		txnEditor = new EditTxnPanel(mdGUI,account, txnList.getTxnSet(), this);
	return txnEditor;	
	}
	
	/***************************************************************************
	* EditTransactionListener 
	***************************************************************************/	
	
	/** from the EditTransactionListener interface: recorded, then a new transaction */
	public void txnRecorded(AbstractTxn txn) {
		recordTransaction(txn, true);
	}

	/** from the EditTransactionListener interface: the list follows the transaction set */
	public void txnDeleted(AbstractTxn txn) {
	}

	/** from the EditTransactionListener interface */
	public void recordTransaction(final AbstractTxn txn, boolean createNew) {
		// the most recent date that a transaction was recorded for
		lastRecordedDate = txn.getDate();
	
		// mark the transaction as currently recording, so that any events
		// are not processed
		this.recordingTransaction = txn;
	
		// send the updated transaction
		rootAccount.getTransactionSet().txnModified(txn);
		
		// get the index of this record and check if we're supposed to scroll to it
    int idx = txnList.getIndexForTransaction(txn);
    
    // no longer recording
    this.recordingTransaction = null;

		// if we should create a new transaction on record then do so now
		if(createNew) {
			// This is deferred so the new transaction or the return to the list happens after the
			// current record event has finished. The preference is read when the task runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(prefs.getBoolSetting("gui.new_txn_on_record", true))
						createNewTransaction();
					else
						setCurrentTransaction(null);
				}
			});
		}

    // A negative index means the transaction is not in this list, so there is nothing to scroll
    // to.
    if ((idx>=0) && (prefs.getBoolSetting("gui.register_follows_txns", true))) {
    	SwingUtilities.invokeLater(new SelIdxRunnable(idx));
    }
    
    // make sure the list is repainted
    txnList.repaint();
	}
	
	/**
	* from the EditTransactionListener interface.	
	*/
	public void cancelEdits() {
		// return to the list view (which results in the editor changing to list mode)
		SwingUtilities.invokeLater(new Runnable() {
  			public void run() {
					setCurrentTransaction(null);
   			}
		});
	}
	
	/***************************************************************************
	* ActionListener interface
	***************************************************************************/
	
	/** As part of the ActionListener interface */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		
		// The Ctrl/Cmd-N keyboard action registered on newTxnButton also arrives here with
		// newTxnButton as its source.
		if(src == newTxnMenu || src == newTxnButton) {
			createNewTransaction();
		} else if(src == reconcileMenu) {
			reconcileAccount();
		} else if(src == printChksMenu) {
			printChecks();
		} else if(src == printTxnsMenu) {
			printRegister();
    } else if(src == findTxnMenu) {
      findTransaction();
    } else if(src == findAgainMenu) {
      findTransactionAgain();
		} else if(src == twoLineMenu) {
			txnList.setTwoLineDisplay(twoLineMenu.isSelected());
		} else if(src == ascendingMenu) {
			sortTransactions(getSortBy(), ascendingMenu.isSelected());
		} else {
			// -1 marks a source that is not a sort item; such events are ignored.
			int sortBy = -1;
			for(int i = 0; i < sortItems.length; i++) {
				if(sortItems[i] == src) {
					sortBy = sortFieldIDs[i];
					break;
				}
			}
			if(sortBy >= 0)
				sortTransactions(sortBy, ascendingMenu.isSelected());
		}
	}
	
	/** Search for a transaction */
	private void findTransaction() {
		// get the transaction we are searching for
		TxnSearch search = FindTxnWindow.getTxnSearch(mdGUI);
		
		// Give the list the focus.  It seems that the invoker
		// of a modal dialog must regain the focus when the dialog is done.
		// Since this could be one of two different components (specifically the "New Transaction"
		// button or the transaction list), I just treat the invoker as the list.
		txnList.requestFocus();
		
    // A null search means the dialog was cancelled, and the previous search and the Find Again
    // state are kept.
    if(search != null) {
      // remember so we can do the search again
      lastSearch = search;
      
      // do the search
      findTransaction(-1, search);
      findAgainMenu.setEnabled(true);        
    }
	}
	
	/** do the last transaction search again */
	private void findTransactionAgain() {
    if(lastSearch == null)
      return;  // no previous search
      
    // the last selected value, or -1
	int firstIdx = txnList.getSelectedIndex();
    
    // do the find
    findTransaction(firstIdx, lastSearch);						
	}
	
  /**
   * The search runs forward only, from the row after firstIdx to the end, with no wrap-around. A
   * firstIdx of -1 starts at row 0. The toolkit beeps when nothing matches.
   */
  private void findTransaction(int firstIdx, TxnSearch search) {
		int size = txnList.getTransactionCount();
			
    // now start at the proper index and search from there
    boolean found = false;
    for(int i=firstIdx+1; i<size; i++) {
    	AbstractTxn txn = txnList.getTransactionAt(i);
    	// A null entry ends the search early, as if the end of the list had been reached.
    	if(txn == null)
    		break;
    	if(search.matches(txn)) {
        txnList.setSelectedTransaction(txn);
   			txnList.makeTransactionVisible(txn);
      	found = true;
        break;
      }
    }
      
    // did we find anything?
    if(!found) {
    	getToolkit().beep();
    }
  }

	/** Create a new transaction, auto-filling the date with the last one used */
	public void createNewTransaction() {
		txnList.unselectAll();
		long now = System.currentTimeMillis();	
		// The new transaction takes the date of the last recorded transaction. Before any
		// transaction is recorded, that is the time this panel was created.
		AbstractTxn txn = new ParentTxn(lastRecordedDate, lastRecordedDate, now, "", 
				account, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
		setCurrentTransaction(txn);
		// txnEditor exists even if the editor refused the switch, because setCurrentTransaction
		// always calls getTransactionEditor first.
		txnEditor.requestFocus();
	}

	/** Give the focus to the transaction list, if there is one */	
	public void requestFocus() {
		// txnList is null until the constructor creates it, so an early focus request goes to the
		// panel itself.
		if(txnList != null)
			txnList.requestFocus();
		else
			super.requestFocus();
	}
	
	/***************************************************************************
	* Printing and reconciling
	***************************************************************************/
	private void printChecks() {
		// This tries to leave the editor before collecting checks. If the editor refuses, printing
		// still goes ahead.
		setCurrentTransaction(null);
		TxnSet txns = new TxnSet();
		Enumeration en = txnList.getAllTransactions();
		while(en.hasMoreElements()) {
			AbstractTxn txn = (AbstractTxn)en.nextElement();
			if(txn.needsToBePrinted())
				txns.addTxn(txn);
		}
		// When no transaction needs printing, an info message is shown and no print window opens.
		if(txns.getSize() <= 0) {
			mdGUI.showInfoMessage(mdGUI.getStr("no_checks_to_print"));
			return;
		}

		PrintChecksWindow w = new PrintChecksWindow(mdGUI, AwtUtil.getFrame(this), account, txns);
		w.setVisible(true);
		repaint();
	}
	
	private void printRegister() {
		RegisterPrinter rp = new RegisterPrinter(mdGUI, txnList.getList(),
			txnList.getHeaderComponent(), account.getFullAccountName());
		rp.doPrintJob();
		
		repaint();
	}
	
	/** Reconcile this account */
	private void reconcileAccount() {
		// if there is a reconciler window open, bring to front, otherwise create a new one
		if((reconcilerWindow != null) && reconcilerWindow.isActive()) {
			reconcilerWindow.toFront();
			reconcilerWindow.requestFocus();
		} else {
			reconcilerWindow = null;
			// prompt the user for some data
			PreReconcilerWindow w = new PreReconcilerWindow(mdGUI, this, account, true);
			w.setVisible(true);
			// On cancel, no reconciler window is created and reconcilerWindow stays null.
			if(w.wasCancelled())
				return;
			long endBalance = w.getEndBalance();
			reconcilerWindow = new ReconcilerWindow(mdGUI, account, endBalance, w.getRecursive(), w.getAsOfDate(), this);
			reconcilerWindow.setVisible(true);
		}
	}
	
	/***************************************************************************
	* ListSelectionListener interface implementation
	***************************************************************************/	
	
	public void valueChanged(ListSelectionEvent evt) {
		// Intermediate events during a drag or multi-step selection are ignored, so the editor
		// switches only once per selection.
		if(!evt.getValueIsAdjusting()) {
			// change to editor mode			
			setCurrentTransaction(txnList.getSelectedTransaction());
		}
	}

	/***************************************************************************
	* TransactionListener interface implementation
	***************************************************************************/	
	
	/** As part of the TransactionListener interface */	
	public void transactionRemoved(AbstractTxn txn) {
		updateBalanceLabels();
		// This is an identity check against the transaction set in recordTransaction. It only
		// matches while txnModified is running there.
		if(txn == recordingTransaction)
			return;  // this can happen due to a split cleaning up
			
		// if we are editing this record, return to the list view
		if(txnEditor != null) {
			AbstractTxn curTxn = txnEditor.getCurrentTransaction();
			// The match is by transaction id, not identity, so a removed copy of the edited
			// transaction also closes the editor.
			if((curTxn != null) && (curTxn.getTxnId() == txn.getTxnId()))
				setCurrentTransaction(null);
		}
	}

	/** As part of the TransactionListener interface */	
	public void transactionAdded(AbstractTxn txn) {
		updateBalanceLabels();
		// The editor is refreshed the same way as for a modification.
		transactionModified(txn);
	}

	/** As part of the TransactionListener interface */	
	public void transactionModified(AbstractTxn txn) {
		updateBalanceLabels();

		// notify the transaction editor to update as well
		if(txnEditor != null)
			txnEditor.transactionUpdated(txn);
	}
	
	/***************************************************************************
	* Constructors and other support methods
	***************************************************************************/

	/** Downloaded transactions are not shown in this panel. */
	public boolean showOnlineTxns() {
		return false;
	}

	/**
	 * The main window's quick search does not apply here: this panel searches through its own find
	 * action.
	 */
	public void updateSearch(String text) {
	}

	public DefaultAccountDetailPanel(PelnoviaGUI mdGUI, RootAccount rootAccount) {

		super(mdGUI, rootAccount);
		setDoubleBuffered(false);
		
		// get local copy of prefs
		prefs = mdGUI.getMain().getPreferences();
		
		// layout components on screen *******************************************		
		GridBagLayout layout = new GridBagLayout();
		
		// this panel is used to hold the editing panel (which can be swapped in
		// and out of the screen view)
		editorPanel = new JPanel(new BorderLayout());

		// balance labels
		balanceLabel = new JLabel("?", SwingConstants.RIGHT);
		clearedBalanceLabel = new JLabel("?", SwingConstants.RIGHT);
		
		// main panel
		this.setLayout(layout);
		
		// create the transaction list		
		boolean twoLineMode = prefs.getSetting("gui.two_line_transactions", "n").equals("y");
		// This creates the list without a transaction set. setAccount supplies the model later.
		txnList = new TransactionList(mdGUI, rootAccount, twoLineMode, this, 0);
		// enable status toggle feature
		txnList.setStatusToggleEnabled(true);

		// create label items
		uBalLabel = new JLabel(" ", SwingConstants.RIGHT);
		cBalLabel = new JLabel(" ", SwingConstants.RIGHT);

		// create the button
		newTxnButton = new JButton(" ");
		newTxnButton.setMargin(new Insets(0, 3, 0, 3));
		
		JMenuBar localMenuBar = new JMenuBar();
		localMenuBar.setMinimumSize(new Dimension(100,22));
		actionMenu = new JMenu(mdGUI.getResources().getString("action_menu"));
		localMenuBar.add(actionMenu);
		// give the action menu a raised border and a drop-down arrow icon
		try {
   			actionMenu.setBorder(new BevelBorder(BevelBorder.RAISED));
   			actionMenu.setIcon(new ImageIcon(AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/down_arrow.gif")));
		} catch (Exception ignored) {};
		newTxnMenu = new JMenuItem(" ");
		actionMenu.add(newTxnMenu);
		reconcileMenu = new JMenuItem(" ");
		actionMenu.add(reconcileMenu);
		printChksMenu = new JMenuItem(" "); 
		actionMenu.add(printChksMenu);
		printTxnsMenu = new JMenuItem(" ");
		actionMenu.add(printTxnsMenu);
		findTxnMenu = new JMenuItem(" ");
		actionMenu.add(findTxnMenu);
		findAgainMenu = new JMenuItem(" ");
		actionMenu.add(findAgainMenu);
		twoLineMenu = new JCheckBoxMenuItem(" ", twoLineMode);
		actionMenu.add(twoLineMenu);
		sortMenu = new JMenu(" ");
		actionMenu.add(sortMenu);
		actionMenu.setHorizontalTextPosition(SwingConstants.LEFT);

		// the sort sub-menu
		ButtonGroup sortGroup = new ButtonGroup();
		// The array length comes from sortItemKeys, so setLabels and getSortBy index both arrays
		// with the same bound.
		sortItems = new JRadioButtonMenuItem[sortItemKeys.length];
		for(int i=0; i<sortItems.length; i++) {
			sortItems[i] = new JRadioButtonMenuItem(" ", false);
			sortMenu.add(sortItems[i]);
			sortGroup.add(sortItems[i]);
		}
		// Ascending is checked by default until setAccount applies the stored preference.
		ascendingMenu = new JCheckBoxMenuItem(" ", true);
		sortMenu.add(ascendingMenu);

		Container topPanel = new JPanel(layout);

		int col = 0;
		topPanel.add(localMenuBar, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, true));
		topPanel.add(new JLabel(" "), AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, true));
		topPanel.add(newTxnButton, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, true));
		topPanel.add(new JLabel(" "), AwtUtil.getConstraints(col++, 0, 1, 0, 1, 1, true, true));
			
		topPanel.add(uBalLabel, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, false));
		topPanel.add(balanceLabel, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, false));
			
		topPanel.add(new JLabel("    "), AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, false));
			
		topPanel.add(cBalLabel, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, false));
		topPanel.add(clearedBalanceLabel, AwtUtil.getConstraints(col++, 0, 0, 0, 1, 1, true, false));

    // find again should be disabled to start
    findAgainMenu.setEnabled(false);

		add(topPanel, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
		
		// add the transaction list
		add(txnList, AwtUtil.getConstraints(0, 4, 1, 1, 12, 1, true, true));
		
		// add the editor panel
		add(editorPanel, AwtUtil.getConstraints(0, 5, 1, 0, 12, 1, true, true));
		
		// attach event lsteners *************************************************
		newTxnButton.addActionListener(this);
		twoLineMenu.addActionListener(this);
		newTxnMenu.addActionListener(this);
		printChksMenu.addActionListener(this);
		printTxnsMenu.addActionListener(this);
		findTxnMenu.addActionListener(this);
		findAgainMenu.addActionListener(this);
		
		newTxnButton.setMnemonic('n');
		newTxnButton.registerKeyboardAction(this, "record_transaction", 
			KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), 
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		newTxnMenu.setMnemonic('n');
		newTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK));
		ascendingMenu.addActionListener(this);
		
		findTxnMenu.setMnemonic('f');
		findTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK));

		findAgainMenu.setMnemonic('g');
		findAgainMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, PelnoviaGUI.ACCELERATOR_MASK));

		reconcileMenu.addActionListener(this);

		// This sets all the localized texts, which stay as " " placeholders until this call. It
		// must come after every component above has been created.
		preferencesUpdated();
				
		// add listeners *********************************************************
		for(int i = 0; i < sortItems.length; i++) {
			sortItems[i].addActionListener(this);
		}
	}
	
}

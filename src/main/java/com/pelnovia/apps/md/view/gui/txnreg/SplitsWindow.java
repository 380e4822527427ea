/*
 * Shows a modal dialog for editing the splits of one parent transaction, with a register table
 * above a summary line and New, Delete and Done buttons. The inner list model reads and writes the
 * parent's own split list, so each add or removal in the dialog changes the parent transaction at
 * once. Each add or removal through the model also recalculates the debit/credit total label. The
 * constructor builds the model and register, and isNowVisible then opens the first split for
 * editing. On close, column widths are saved and the register is asked whether it may close.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class SplitsWindow
  extends SecondaryDialog
  implements ActionListener
{
  private JButton             deleteButton, newButton, doneButton, cancelButton;
  private TxnRegister         register;

  /**
   * parentTxn is the transaction whose split list the model edits directly.
   */
  private ParentTxn           parentTxn, origTxn;
  private RootAccount         rootAccount;
  private Account             account;  

  private SplitRegTxnModel    regModel;
  /**
   * Target amount handed in by the caller; when non-zero, a new split is pre-filled with whatever
   * part of this amount is not yet covered.
   */
  private long                initialAmount = 0;

  private JLabel              totalLabel;   // displays debit and credit
  private char                dec, groupChar;

	/**
	 * Copied from the constructor argument; nothing shown here reads it.
	 */
	private boolean showRates = true;

  public SplitsWindow(JComponent parentComponent, ParentTxn parentTxn, 
			RootAccount rootAcct, PelnoviaGUI mdGUI, Account account,
			boolean showRates, boolean askAboutPmtDep, 
			long initialAmount, String parentDesc)
  {
    super(
			mdGUI, 
			AwtUtil.getFrame(parentComponent), 
			mdGUI.getStr("split_win_title"),
			true);  // modal

    // Must be set before any split is created below, since the default split is built from it.
    this.initialAmount = initialAmount;

    this.origTxn = parentTxn;
    this.parentTxn = parentTxn;
    this.rootAccount = rootAcct;
    this.account = account;
		this.showRates = showRates;

		// Falls back to the parent's own description so the default split gets a label; a null
		// parent gives an empty string.
		if (StringUtils.isBlank(parentDesc)) {
			parentDesc = parentTxn!=null ? parentTxn.getDescription() : "";
		}

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    groupChar = (dec==',') ? '.' : ',';

    totalLabel = new JLabel(" ", SwingConstants.RIGHT);
    regModel = new SplitRegTxnModel(rootAccount);
    for (int i=0; i<parentTxn.getSplitCount(); i++) {    
      regModel.addTxn(parentTxn.getSplit(i));
    }
    
    // add default first split if no other splits
    if (regModel.getSize()<=0) { 
      regModel.addTxn(new SplitTxn(
					parentTxn, -initialAmount, -initialAmount, 1.0, 
					AccountUtil.getDefaultCategoryForAcct(account),
					parentDesc, -1L, AbstractTxn.STATUS_UNRECONCILED));
    }

    // Deletes coming from the register go through the model, so the one-split minimum and the
    // total refresh in removeTxn still apply.
    SplitRegisterType regType = new SplitRegisterType(mdGUI, this) {
      @Override
      public void deleteTxns(AbstractTxn[] txns) {
        for (int i=0; i<txns.length; i++) {
          regModel.removeTxn(txns[i]);
        }
      }
    };
    regType.setColumnIDsForAcct(parentTxn.getAccount());

    // After a split is recorded, the total is refreshed and editing moves to the next row. It
    // stays put on the last row, or when the split is no longer in the model.
    register = new TxnRegister(mdGUI, rootAcct, regType) {
      @Override
      public void txnRecorded(AbstractTxn txn) {
      	setTotalLabel();
        int txnIdx = regModel.getTxnIndex(txn);
        if (txnIdx<0) { return; }
        // move on to the next split, if any
        if (txnIdx!=(regModel.getSize()-1)) {
          register.beginEditing(regModel.getTxnAt(txnIdx+1));
        }
      }
    };

    register.setTxnModel(regModel);
    register.setPreferencesKey("split");

    doneButton = new JButton(mdGUI.getStr("done"));
    deleteButton = new JButton(mdGUI.getStr("delete_split"));
    newButton = new JButton(mdGUI.getStr("new_split"));

    GridBagLayout gridbag = new GridBagLayout();

    JPanel  buttonPanel = new JPanel(gridbag);
    JPanel contentPanel = new JPanel(new GridBagLayout());    

    JLabel parentLabel = new JLabel(getParentInfo(parentTxn));
    parentLabel.setEnabled(false);
    buttonPanel.add(parentLabel, 
      GridC.getc(0,0).wx(1f).colspan(4).fillboth().insets(4, 4, 2, 10));

    buttonPanel.add(totalLabel, 
      GridC.getc(0,1).wx(1f).colspan(4).fillboth().insets(2, 4, 4, 10));

    buttonPanel.add(newButton, GridC.getc(0,2));
    buttonPanel.add(deleteButton, GridC.getc(1,2).insets(0, 10, 0, 10));
    buttonPanel.add(Box.createHorizontalStrut(60), GridC.getc(2,2).wx(1f));
    buttonPanel.add(doneButton, GridC.getc(3,2).insets(0, 10, 0, 0));

    contentPanel.add(register, GridC.getc(0,0).wxy(1f, 1f).fillboth());     
    contentPanel.add(Box.createHorizontalStrut(800), GridC.getc(0,1));
    // The vertical strut shares cell (0,0) with the register, which sets a minimum height for that
    // row. The horizontal strut in (0,1) sets a minimum width.
    contentPanel.add(Box.createVerticalStrut(200), GridC.getc(0,0));

    contentPanel.add(buttonPanel, 
      GridC.getc(0,2).wx( 1f).fillx().insets(10, 10, 14, 10));

    setContentPane(contentPanel);

    doneButton.addActionListener(this);

    newButton.addActionListener(this);
    newButton.setMnemonic('n');
    // Accelerator+N and Accelerator+D work anywhere in the dialog, not only while the button has
    // focus.
    newButton.registerKeyboardAction(this, "new_split", 
      KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), 
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    deleteButton.addActionListener(this);
    deleteButton.setMnemonic('d');
    deleteButton.registerKeyboardAction(this, "del_split", 
      KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), 
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Shows the starting total before the dialog appears.
    setTotalLabel();

    addNotify();

    setPreferredSize(new Dimension(850,450));

    mdGUI.adjustWindow(this, null, new Dimension(850,450), "split_editor", null);
  }

  /**
   * Builds the grey header line: date, then check number and memo only when they are non-blank,
   * with the description always included. Parts are separated by four spaces. A null parent gives
   * an empty line.
   */
  private String getParentInfo(ParentTxn parentTxn) {
    if (parentTxn==null) { return ""; }
    StringBuilder sb = new StringBuilder();
    sb.append(UiUtil.getLabelText(mdGUI, "txn_date"));
    sb.append(prefs.getShortDateFormatter().format(parentTxn.getDateInt()));

		if (!StringUtils.isBlank(parentTxn.getCheckNumber())) {
	    sb.append("    ");
	    sb.append(UiUtil.getLabelText(mdGUI, "txn_checknum"));
	    sb.append(parentTxn.getCheckNumber());
		}

    sb.append("    ");
    sb.append(parentTxn.getDescription());

		if (!StringUtils.isBlank(parentTxn.getMemo())) {
	    sb.append("    ");
	    sb.append(UiUtil.getLabelText(mdGUI, "txn_memo"));
	    sb.append(parentTxn.getMemo());
		}

    return sb.toString();
  }

  /**
   * Starts editing the first split once the dialog is showing. The model always holds at least one
   * split after the constructor, so this normally opens row 0.
   */
  @Override
  public void isNowVisible() {
    super.isNowVisible();

    if (regModel.getSize()>0) {
      register.beginEditing(regModel.getTxnAt(0));
    }

    register.repaint();
  }

    /**
     * Sums each split's parent amount, so the total is in the parent transaction's terms. An empty
     * model gives 0.
     */
    private long getTotalValue() {
      long amt = 0;
      for (int i=regModel.getSize()-1; i>=0; i--) {
        amt += ((SplitTxn)regModel.getTxnAt(i)).getParentAmount();
      }
      return amt;
    }
  
  /**
   * Called after each add, removal and record to keep the summary in step with the split list.
   */
  void setTotalLabel() {
    // iterate over all rows
    long total = getTotalValue();
    

    long debitAmt=0, creditAmt=0;
    // The sign decides the column. A total of -2500 shows debit 2500 and credit 0, while +2500
    // shows debit 0 and credit 2500.
    if (total<0) { debitAmt = -total; }  // abs val
    else { creditAmt = total; }

    CurrencyType currency = account.getCurrencyType();
    // The prefix, a space and the formatted number are trimmed together, so a currency with an
    // empty prefix has no leading space.
    String totString = UiUtil.getLabelText(mdGUI, "txn_debit")  
		+
      (currency.getPrefix() + ' ' + currency.format(debitAmt, dec)).trim() +
      "   " +
      UiUtil.getLabelText(mdGUI, "txn_credit") +
      (currency.getPrefix() + ' ' + currency.format(creditAmt, dec)).trim() +
      " ";
     
    totalLabel.setText(totString);
  }


  /**
   * Window size and column widths are saved before the register is asked, so they are stored even
   * when closing is refused. Widths go under an account-specific key and under a general "split"
   * key.
   */
  @Override
  public boolean goingAway() {
    mdGUI.storeWindowSettings(this, "split_editor");

    // save column info across sessions
    String colPrefs = register.getColumnPreferences();
    prefs.setSetting("col_widths.split-"+account.getAccountNum(), colPrefs);
    prefs.setSetting("col_widths.split", colPrefs);
    
    // A false result from the register keeps the dialog open.
    if (!register.goingAway()) { return false; }
    return super.goingAway();
  }

  @Override
  public void goneAway() {
    register.goneAway();
    super.goneAway();
  }
  
  /**
   * Dispatches on the event source. All three paths end with a repaint and validate so the table
   * shows the new row set.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src==doneButton) {
      goAway();
    }  
    else if (src==newButton) {
      // record the edited row, if editing
      if (register.isEditingTxn()) {
        register.recordEdits();
      }

      // add a new row
      long amount = 0;
      if (initialAmount!=0) {
        amount = initialAmount - getTotalValue();
      }
      SplitTxn newSplit = new SplitTxn(
					parentTxn, -amount, -amount, 1.0, 
					AccountUtil.getDefaultCategoryForAcct(account), 
					"", -1, AbstractTxn.STATUS_UNRECONCILED);
      regModel.addTxn(newSplit);
      register.beginEditing(newSplit);
    }
    else if (evt.getSource()==deleteButton) {
      // At least one split must remain. With one split the beep sounds and nothing is removed;
      // removeTxn applies the same rule for each removal.
      if (regModel.getSize()<=1) { 
        mdGUI.beep();
        // the last split is left in this case
        return;
      }
      else {
        AbstractTxn[] selTxns = register.getSelectedTxns();
        AbstractTxn selTxn;
        for (int i=0; i<selTxns.length; i++) {
          selTxn = selTxns[i];
          // Null entries in the selection are skipped.
          if (selTxn==null) { continue; }   // nothing selected
          
          // cancel edits if one is in progress
          if (selTxn==register.getEditingTxn()) {
            register.cancelEdits();
          }
          regModel.removeTxn(selTxns[i]);
        }
      }
    }

    register.repaint();
    validate();
  }
  
  /**
   * List model backed directly by the splits of the parent transaction.
   */
  private class SplitRegTxnModel extends TxnListModel
  {

    SplitRegTxnModel(RootAccount root) {
      super(root, 1, true);
    }
    @Override
    public void connect() {
    }

    @Override
    public boolean doesTxnMatch(Txn txn) { return false; }

    public void disconnect() {
    }

    public void setStartBalance(long startBalance, boolean estimated) { }

    @Override
    public Iterator<AbstractTxn> iterator() {
      // Walks the live split list by index. next re-checks hasNext and reads the split while
      // holding the parent's lock, so the count check and the read happen together. Removal
      // through the iterator throws.
      return new Iterator<AbstractTxn>() {
        int currIdx = 0;
        public boolean hasNext() {
          return (currIdx < parentTxn.getSplitCount());
        }
        public AbstractTxn next() {
          SplitTxn split;
          synchronized(parentTxn) {
            if (!hasNext()) { 
              throw new NoSuchElementException(); 
            }
            split = parentTxn.getSplit(currIdx);
            currIdx++;
          }
          return split;
        }
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    public Enumeration getAllTransactions(){
      // Same live, index-based walk as iterator(), in Enumeration form.
      return new Enumeration(){
        int currIdx = 0;
        public boolean hasMoreElements() {
          return (currIdx < parentTxn.getSplitCount());
        }
        public Object nextElement() {
          SplitTxn split;
          synchronized(parentTxn) {
            if (!hasMoreElements()) { 
              throw new NoSuchElementException(); 
            }
            split = parentTxn.getSplit(currIdx);
            currIdx++;
          }
          return split;
        }
      };
    }

    @Override
    public Object	getElementAt(int idx) {
      return parentTxn.getSplit(idx);
    }

    /**
     * Refuses to remove the only remaining split and beeps instead. Otherwise it removes by the
     * split's current index, notifies list listeners for that one row and refreshes the total.
     */
    public void removeTxn(AbstractTxn txn) {
      if (parentTxn.getSplitCount()==1) {
        mdGUI.beep();
        return;
      }
      int idx = parentTxn.indexOfSplit((SplitTxn)txn);
      
      parentTxn.removeSplit(idx);        
      fireIntervalRemoved(this, idx, idx);
      setTotalLabel();
    }

    /**
     * The row index is looked up after adding, so the listener event uses wherever the parent
     * placed the split.
     */
    public void addTxn(SplitTxn newTxn) {
      parentTxn.addSplit(newTxn);
      int idx = parentTxn.indexOfSplit(newTxn);
      fireIntervalAdded(this, idx, idx);
      setTotalLabel();
    }  
    @Override
    public void toggleAscending() { }

    @Override
    public int getSortOrder() { 
      return 1; 
    }

    @Override
    public boolean getSortAscending() {
      return true;
    }

    @Override
    public void sortTransactions(int sortBy, boolean ascending) {}

    @Override
    public int getSize() { return parentTxn.getSplitCount(); }

    @Override
    public void recalcBalances() {}

    @Override
    public int getTxnIndex(AbstractTxn t) { 
      return parentTxn.indexOfSplit((SplitTxn)t); 
    }

    @Override
    public AbstractTxn getTxnAt(int txnNum) { 
      return parentTxn.getSplit(txnNum); 
    }
    
    @Override
    public void getTxnAt(int txnNum, TxnWrapper txnWrapper) {
      // Fills the caller's wrapper in place instead of returning a new object.
      txnWrapper.txn = getTxnAt(txnNum);
    }
  }

}

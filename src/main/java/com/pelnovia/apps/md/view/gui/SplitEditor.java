/*
 * A modal dialog that edits the split lines of one parent transaction in a scrolling SplitPanel
 * and writes the result back into the parent only when Done is pressed. The constructor loads the
 * parent's splits into the panel, or seeds one split when it has none. It also registers this
 * dialog as the panel's total listener, so the debit/credit label follows every edit. All button
 * and shortcut events go to actionPerformed, and New queues run on the event thread to select the
 * added row.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * The dialog window that is used to edit multiple split transactions for a single
 * parent transaction.
 */

public class SplitEditor extends SecondaryDialog	  
implements ActionListener, TotalListener, Runnable {

 private JButton deleteButton, newButton;
  private JButton doneButton, cancelButton;
  /**
   * Working rows; the parent transaction is changed only from this panel's split list in
   * okButtonPressed.
   */
  private SplitPanel splitPanel;
  private JScrollPane splitScroll;

  private ParentTxn parentTxn;
  private RootAccount rootAccount;
  private Account account;
  private CurrencyTable currencyTable;
  private CurrencyType currency;
  /**
   * Target total for the splits; New seeds each added split with what remains of it, and zero
   * means no target.
   */
  private long initialAmount = 0;
  private String initialDesc = "";

  private JLabel totalLabel;
  private PelnoviaGUI mdGUI;

  /**
   * dec is the preferred decimal separator passed to currency.format; otherDecimalChar is the
   * other of comma and period.
   */
  private char dec, otherDecimalChar;
  private boolean showRates = true;
  /**
   * When true, Done asks whether the splits are a payment, but only if none of them is negative.
   */
  private boolean askAboutPmtDep = true;

  public SplitEditor(JComponent parentComponent, ParentTxn parentTxn,
                     RootAccount rootAcct, PelnoviaGUI mdGUI,
                     Account account, boolean showRates, boolean askAboutPmtDep,
                     long initialAmount, String parentDesc) {
    super(mdGUI, AwtUtil.getFrame(parentComponent),
          mdGUI.getStr("split_win_title"), true);

    this.initialAmount = initialAmount;
    this.initialDesc = parentDesc;

    this.parentTxn = parentTxn;
    this.rootAccount = rootAcct;
    this.mdGUI = mdGUI;
    this.account = account;
    this.currencyTable = rootAcct.getCurrencyTable();
    this.currency = account.getCurrencyType();
    this.showRates = showRates;
    this.askAboutPmtDep = askAboutPmtDep;

    // A null or blank description falls back to the parent's, so the seeded first split inherits
    // it.
    if (initialDesc == null || initialDesc.trim().length() <= 0)
    {
      if (parentTxn != null) {
        initialDesc = parentTxn.getDescription();
      } else {
        initialDesc = "";
      }
    }

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // For example, ',' gives '.', and any other separator gives ','.
    otherDecimalChar = (dec == ',') ? '.' : ',';

    totalLabel = new JLabel(" ", JLabel.RIGHT);
    totalLabel.setBorder(new EtchedBorder());

    splitPanel = new SplitPanel(mdGUI, account, showRates);

    // The seed split carries the full initialAmount at rate 1.0 with the default category; its id
    // of -1 marks it as new, so okButtonPressed adds it to the parent.
    if (parentTxn.getSplitCount() == 0) {
      splitPanel.addSplit(new SplitTxn(parentTxn, initialAmount,
					1.0, account.getDefaultCategory(),
					initialDesc, -1, AbstractTxn.STATUS_UNRECONCILED));
    }

    splitScroll = new JScrollPane(splitPanel,
				  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    splitPanel.setScroller(splitScroll);

    splitScroll.setColumnHeaderView(splitPanel.getHeader());
    // One arrow-click on the scrollbar moves exactly one row.
    splitScroll.getVerticalScrollBar().setUnitIncrement(splitPanel.getRowHeight());

    doneButton = new JButton(mdGUI.getStr("done"));
    cancelButton = new JButton(mdGUI.getStr("cancel"));
    deleteButton = new JButton(mdGUI.getStr("delete_split"));
    newButton = new JButton(mdGUI.getStr("new_split"));

    GridBagLayout gridbag = new GridBagLayout();
    JPanel buttonPanel = new JPanel(gridbag);
    JPanel contentPanel = new JPanel(new BorderLayout());

    setContentPane(contentPanel);

    contentPanel.add(splitScroll, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    // The total spans all five columns of row 0; in row 1 the blank label at column 2 takes the
    // spare width, pushing Done and Cancel to the right.
    buttonPanel.add(totalLabel, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 5, 1, true, true));
    buttonPanel.add(newButton, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(deleteButton, AwtUtil.getConstraints(1, 1, 0.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(2, 1, 1.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(doneButton, AwtUtil.getConstraints(3, 1, 0.0f, 0.0f, 1, 1, true, true));
    buttonPanel.add(cancelButton, AwtUtil.getConstraints(4, 1, 0.0f, 0.0f, 1, 1, true, true));

    buttonPanel.setBorder( new EmptyBorder( 10, 10, 10, 10));

    // Grab button events
    doneButton.addActionListener(this);
    cancelButton.addActionListener(this);

    newButton.addActionListener(this);
    newButton.setMnemonic('n');
    // The shortcut reaches the same actionPerformed, which picks the branch by event source rather
    // than by the command string.
    newButton.registerKeyboardAction(this,
				     "new_split",
				     KeyStroke.getKeyStroke(KeyEvent.VK_N,
							    PelnoviaGUI.ACCELERATOR_MASK),
				     JComponent.WHEN_IN_FOCUSED_WINDOW);

    deleteButton.addActionListener(this);
    deleteButton.setMnemonic('d');
    deleteButton.registerKeyboardAction(this,
				     "del_split",
				     KeyStroke.getKeyStroke(KeyEvent.VK_D,
							    PelnoviaGUI.ACCELERATOR_MASK),
				     JComponent.WHEN_IN_FOCUSED_WINDOW);

    AwtUtil.setupWindow(this, 630, 300, AwtUtil.getFrame(parentComponent));
    splitPanel.addTotalListener(this);
    // The label is refreshed explicitly after loading, so it is right whether or not adding splits
    // fired totalUpdated.
    setSplits(parentTxn);
    setTotalLabel();

    mdGUI.adjustWindow(this, null, new Dimension(663, 257), "split_editor", null);

  }

  /** Sets the list of splits that should be edited. */
  private void setSplits(ParentTxn parentTxn)
  {
    for (int i=0; i<parentTxn.getSplitCount(); i++) {
      splitPanel.addSplit(parentTxn.getSplit(i));
    }
  }

  /** Gets the sum total of the splits. */
  private long getTotalValue()
  {
    // The sum comes from the panel in parent-currency units, not from the parent transaction.
    return splitPanel.getTotalParentAmt();
  }

  /** Sets the label with the total amount shown as either a debit
   * or a credit
   */
  private void setTotalLabel()
  {
    long total = getTotalValue();

    long debitAmt = 0;
    long creditAmt = 0;

    // A negative total shows as a debit and zero or positive as a credit; e.g. -2500 gives debit
    // 2500, credit 0.
    if (total < 0)
      debitAmt = -total;
    else
      creditAmt = total;

    // trim drops the leading space when the currency prefix is empty.
    String totString = 
	mdGUI.getStr("txn_debit") + ": " +
	(currency.getPrefix() + ' ' + currency.format(debitAmt,dec)).trim() + 
	"   " + mdGUI.getStr("txn_credit") + ": " +
	(currency.getPrefix() + ' ' + currency.format(creditAmt,dec)).trim() + " ";
    totalLabel.setText(totString);
  }

  /** Method called by splitpanel when total is updated. */
  public void totalUpdated()
  {
    setTotalLabel();
  }

  /** This is called when the "Done" button is pressed. It terminates editing,
   * grabs all The data in the table, and saves it into the parent transaction.
   */
  private void okButtonPressed()
  {
    boolean negateAmounts = false;
    // Commits any cell still being edited, so its value is in the list read next.
    splitPanel.stopEditing();
    Vector newSplits = splitPanel.getSplits();

    if (askAboutPmtDep)
    {
       // One negative split is taken as a sign already chosen, so the question is skipped.
       boolean hasNegative = false;
       for (Enumeration en = newSplits.elements(); en.hasMoreElements();)
       {
         SplitTxn split = (SplitTxn) en.nextElement();
         if (split.getParentAmount() < 0)
         {
           hasNegative = true;
           break;
         }
       }
       if (!hasNegative)
       {
         ChooseSplitType cstWin = new ChooseSplitType(mdGUI, this);
         cstWin.setVisible(true);

         // The answer is read as soon as setVisible returns.
         negateAmounts = cstWin.getIsPayment();
       }
    }

    if (negateAmounts)
    {
      for (Enumeration en = newSplits.elements(); en.hasMoreElements();)
      {
        SplitTxn split = (SplitTxn) en.nextElement();
        // Every split flips sign; e.g. 1000 and 500 become -1000 and -500.
        split.negateAmount();
      }
    }

    for (Enumeration en = newSplits.elements(); en.hasMoreElements();)
    {
      SplitTxn split = (SplitTxn) en.nextElement();
      // A negative id marks a split created in this dialog, which the parent does not hold yet.
      if (split.getTxnId() < 0)
        parentTxn.addSplit(split);
    }

    for (int i=0; i<parentTxn.getSplitCount(); i++)
    {
      SplitTxn split = parentTxn.getSplit(i);
      // Parent splits no longer in the panel's list are removed. Stepping i back after a removal
      // keeps the next split, which shifts into slot i, from being skipped; e.g. with A, B, C and
      // B dropped, C is checked at index 1.
      if (newSplits.indexOf(split) < 0)
      {
        if (parentTxn.removeSplit(split))
          i--;
      }
    }

    goAwayNow();

  }

  /** Invoked on the dispatch loop */
  public void run() {
    // Scroll to the last row.  Do this in the dispatch thread to give
    // time for the user interface to refresh itself.
    int numSplits = splitPanel.getNumSplits();
    // With no rows there is nothing to select.
    if (numSplits > 0)
    {
      splitPanel.setSelectedRow(numSplits-1);
    }
  }

  public boolean goingAway() {
    // Saves size and position under the same key that adjustWindow restores when the dialog opens.
    mdGUI.storeWindowSettings(this, "split_editor");
    return super.goingAway();
  }
  
  public void goneAway() {
    super.goneAway();
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

      if( src == doneButton )
      {
        okButtonPressed();
      }

      else if( src == cancelButton )
      {
        goAwayNow();

      }
      else if( src == newButton )
      {
        long amount = 0;
        // For example, a target of 10000 with splits totalling 7500 seeds 2500; without a target
        // the new split starts at 0.
        if (initialAmount != 0)
          amount = initialAmount - getTotalValue();

        splitPanel.addSplit(new SplitTxn(parentTxn, amount, 1.0,
                                         account.getDefaultCategory(), "",
                                         -1, AbstractTxn.STATUS_UNRECONCILED));
        // Get the SplitEditor to scroll to the last row.
        // Do this in the dispatch thread to give time for the user interface
        // to refresh itself.
        SwingUtilities.invokeLater(this);
      }

      // Delete a split
      else if( evt.getSource() == deleteButton )
      {
        // At least one split must remain, so deleting the last one only beeps.
        if (splitPanel.getNumSplits() <= 1) {
          mdGUI.beep();
          return;
        }

        int row = splitPanel.getSelectedRow();
        // With no row selected (-1), nothing is removed, but the label is still refreshed.
        if( row >= 0 ) {
          splitPanel.removeSplitAt(row);
        }
        setTotalLabel();
      }
      // Relays the layout after any action, since rows may have been added or removed.
      validate();
  }
}

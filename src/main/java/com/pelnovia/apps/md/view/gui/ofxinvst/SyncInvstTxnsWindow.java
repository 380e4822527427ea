/*
 * Presents a modal dialog where the user works through downloaded investment transactions one at a
 * time and either records each into the investment account or drops it. The constructor sorts the
 * incoming list and selects its first entry; each selection change runs onlineTxnSelected. That
 * method looks up an existing register entry by the institution's transaction ID and wraps the
 * result, or a freshly built draft transaction, in a TxnMatchSet. setTxn then loads the chosen
 * candidate into the shared InvestTransactionEditor. Recording or skipping removes the downloaded
 * entry from the list model and reselects the list head, so the list shrinks until nothing is left
 * to process.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.InvestTransactionEditor;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.OnlineTxnListModel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SyncInvstTxnsWindow
  extends JDialog
  implements ActionListener, ListSelectionListener
{
  private InvestmentAccount account;
  private PelnoviaGUI mdGUI;
  /**
   * Decimal places of the account's currency, read once at construction.
   */
  private int decPlaces;
  private OnlineManager olManager;
  /**
   * Owns the downloaded transactions still waiting to be handled; record and skip remove entries
   * from it, and hasMoreTxns decides when processing is finished.
   */
  private OnlineTxnListModel txnListModel;
  /**
   * Shows expense and income accounts; its default account becomes the target of the fee split
   * built in setupTxn.
   */
  private AccountListModel acctListModel;
  /**
   * Shows only income accounts; its default account receives the income split for dividend and
   * miscellaneous income or expense transactions.
   */
  private AccountListModel incAcctListModel;
  /**
   * Shows bank, investment, income and expense accounts; its default account is the other side of
   * the single split in a bank-type transaction.
   */
  private AccountListModel xfrAcctListModel;
  private JList txnList;
  /**
   * Match set for the currently selected downloaded transaction, or null when none is selected or
   * the list is empty; record, skip and matchSelected all act through it.
   */
  private TxnMatchSet txnMatches = null;
  private InvestTransactionEditor txnEditor;
  /**
   * Holds either the transaction editor or a label for unsupported transactions, swapped each time
   * a match is shown.
   */
  private JPanel txnPanel;
  private MDAction recordAction;
  private MDAction deleteAction;
  private JButton doneButton;
  private JButton acceptTxnButton;
  private JButton acceptAllTxnsButton;
  private JButton skipTxnButton;
  /**
   * Decimal separator from the user's preferences, used when formatting amounts for display.
   */
  private char dec = '.';
  private CustomDateFormat dateFormat;
  private static final int DEFAULT_MATCH = 0;
  private static final int EXACT_MATCH = 1;
  private static final int CORRECTION_MATCH = 2;
  private static final int DELETE_MATCH = 3;
  
  public SyncInvstTxnsWindow(PelnoviaGUI mdGUI, OnlineTxnList txns, InvestmentAccount account, OnlineManager olManager)
  {
    // The title must be built before super runs, so makeTitle is static and takes the GUI and
    // account as arguments; the final true makes the dialog modal.
    super(mdGUI.getTopLevelFrame(), makeTitle(mdGUI, account), true);
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
    this.olManager = olManager;
    this.mdGUI = mdGUI;
    this.account = account;
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.decPlaces = account.getCurrencyType().getDecimalPlaces();
    // Sorting happens before the list model wraps the transactions, so index 0 is always the first
    // entry in sorted order.
    txns.sortTransactions();
    this.acctListModel = new AccountListModel(account.getRootAccount());
    this.acctListModel.setShowExpenseAccounts(true);
    this.acctListModel.setShowIncomeAccounts(true);
    this.incAcctListModel = new AccountListModel(account.getRootAccount());
    this.incAcctListModel.setShowIncomeAccounts(true);
    this.xfrAcctListModel = new AccountListModel(account.getRootAccount());
    this.xfrAcctListModel.setShowBankAccounts(true);
    this.xfrAcctListModel.setShowInvestAccounts(true);
    this.xfrAcctListModel.setShowIncomeAccounts(true);
    this.xfrAcctListModel.setShowExpenseAccounts(true);
    JPanel mainPanel = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    this.txnPanel = new JPanel(new BorderLayout());
    this.txnListModel = new OnlineTxnListModel(txns);
    this.txnList = new JList(this.txnListModel);
    this.txnList.setCellRenderer(new OnlineTxnRenderer());
    this.recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
    this.deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
    // One editor is reused for every downloaded transaction; matchSelected reloads it with each
    // new candidate.
    this.txnEditor = new InvestTransactionEditor(mdGUI, account, this, null, true);
    this.skipTxnButton = new JButton(this.deleteAction);
    this.acceptTxnButton = new JButton(this.recordAction);
    this.doneButton = new JButton(mdGUI.getStr("done"));
    this.acceptAllTxnsButton = new JButton(mdGUI.getStr("accept_all_txns"));
    int y = 0;
    // The editor panel spans both columns across the top, while the transaction list and the
    // button column share the row beneath it.
    mainPanel.add(this.txnPanel, AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 2, 1, true, true));
    mainPanel.add(new JScrollPane(this.txnList), AwtUtil.getConstraints(0, y, 1.0F, 1.0F, 1, 1, true, true));
    mainPanel.add(buttonPanel, AwtUtil.getConstraints(1, y, 0.0F, 0.0F, 1, 1, true, true));
    y = 0;
    buttonPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
    buttonPanel.add(this.acceptTxnButton, AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, true, false));
    buttonPanel.add(this.acceptAllTxnsButton, AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, true, false));
    // Blank labels act as spacers, separating the skip button from the accept buttons above and
    // the done button below.
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 0.0F, 1.0F, 1, 1, true, true));
    buttonPanel.add(this.skipTxnButton, AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, true, true));
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 0.0F, 1.0F, 1, 1, true, true));
    buttonPanel.add(this.doneButton, AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, true, false));
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    // Ctrl/Cmd-R and Ctrl/Cmd-D fire the record and delete actions from anywhere in the window,
    // not only when a button has focus.
    mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
    mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
    mainPanel.getActionMap().put("record_txn", this.recordAction);
    mainPanel.getActionMap().put("delete_txn", this.deleteAction);
    this.doneButton.addActionListener(this);
    this.acceptAllTxnsButton.addActionListener(this);
    getContentPane().add(mainPanel);
    AwtUtil.setupWindow(this, 700, 350, mdGUI.getTopLevelFrame());
    this.txnList.addListSelectionListener(this);
    // Selecting index 0 fires valueChanged, but onlineTxnSelected is still called directly
    // afterwards so that the buttons are disabled when the list starts out empty.
    if (this.txnListModel.hasMoreTxns()) {
      this.txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
    validate();
  }
  
  /**
   * Builds a title such as "<title text>: <account>; <avail label>: <amount>; <ledger label>:
   * <amount>", where each balance part is added only if the account reports that balance.
   */
  public static String makeTitle(PelnoviaGUI mdGUI, Account acct)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(mdGUI.getStr("online_update_txns_title"));
    sb.append(": " + acct);
    if (acct.hasOnlineAvailBalance())
    {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_avail_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(acct.getOnlineAvailBalance(), mdGUI.getPreferences().getDecimalChar()));
    }
    if (acct.hasOnlineLedgerBalance())
    {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_ledger_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(acct.getOnlineLedgerBalance(), mdGUI.getPreferences().getDecimalChar()));
    }
    return sb.toString();
  }
  
  /**
   * Acts only once the selection has settled, so a drag or keyboard repeat does not rebuild the
   * match set and editor for every intermediate row.
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    if (!evt.getValueIsAdjusting()) {
      onlineTxnSelected();
    }
  }
  
  /**
   * Record and delete are matched by action command because they can come from a button or a key
   * binding; done and accept-all are plain buttons and are matched by source.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (this.recordAction.matchesCommand(evt))
    {
      acceptCurrentTransaction();
    }
    else if (this.deleteAction.matchesCommand(evt))
    {
      skipCurrentTransaction();
    }
    else if (src == this.doneButton)
    {
      finishUp();
    }
    else if (src == this.acceptAllTxnsButton)
    {
      acceptAllTransactions();
    }
  }
  
  /**
   * Releases the three account list models and the editor, then hides the dialog, which returns
   * control to whoever made the modal dialog visible.
   */
  private void finishUp()
  {
    this.acctListModel.goneAway();
    this.incAcctListModel.goneAway();
    this.xfrAcctListModel.goneAway();
    this.txnEditor.goneAway();
    setVisible(false);
  }
  
  /**
   * Null disables the editor and every action button; otherwise the match set's first candidate is
   * loaded into the editor and the buttons are enabled.
   */
  private synchronized void setTxn(TxnMatchSet matches)
  {
    this.txnMatches = matches;
    if (this.txnMatches == null)
    {
      this.txnEditor.setEnabled(false);
      this.skipTxnButton.setEnabled(false);
      this.acceptTxnButton.setEnabled(false);
      this.acceptAllTxnsButton.setEnabled(false);
    }
    else
    {
      // Called for its side effect: building the list items points selectedItem at the first
      // sorted candidate, and matchSelected then shows that candidate.
      this.txnMatches.getDefaultSelection();
      matchSelected();
      this.skipTxnButton.setEnabled(true);
      this.acceptTxnButton.setEnabled(true);
      this.acceptAllTxnsButton.setEnabled(true);
    }
  }
  
  /**
   * Produces only the default candidate, a new transaction built from the download, with match
   * type 0 and level 101.
   */
  private TxnMatchSet findMatches(OnlineTxn txn)
  {
    return new TxnMatchSet(txn, null, 0);
  }
  
  /**
   * Chooses the match type from the correction action: 0 is a plain download (exact match type 1
   * when the institution ID is already recorded, else a new-transaction set of type 0), 1 is a
   * correction of an earlier ID (type 2) and 2 is a deletion of one (type 3). A correction or
   * deletion whose target cannot be found, or an unknown action code, beeps, drops the entry and
   * runs again for whatever is now selected.
   */
  private void onlineTxnSelected()
  {
    OnlineTxn txn = (OnlineTxn)this.txnList.getSelectedValue();
    if (txn == null)
    {
      setTxn(null);
      return;
    }
    // Treats an exhausted model as no selection, even when the list widget still reports a
    // selected value.
    if (!this.txnListModel.hasMoreTxns())
    {
      setTxn(null);
      return;
    }
    if (txn.getCorrectionAction() == 0)
    {
      AbstractTxn txnMatch = this.olManager.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), this.account);
      if (txnMatch != null) {
        setTxn(new TxnMatchSet(txn, txnMatch, 1));
      } else {
        setTxn(findMatches(txn));
      }
    }
    else if (txn.getCorrectionAction() == 1)
    {
      AbstractTxn txnMatch = this.olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), this.account);
      if (txnMatch == null)
      {
        this.mdGUI.beep();
        this.txnListModel.removeTxn(txn);
        onlineTxnSelected();
      }
      else
      {
        setTxn(new TxnMatchSet(txn, txnMatch, 2));
      }
    }
    else if (txn.getCorrectionAction() == 2)
    {
      AbstractTxn txnMatch = this.olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), this.account);
      if (txnMatch == null)
      {
        this.mdGUI.beep();
        this.txnListModel.removeTxn(txn);
        onlineTxnSelected();
      }
      else
      {
        setTxn(new TxnMatchSet(txn, txnMatch, 3));
      }
    }
    else
    {
      System.err.println("Error: unknown correction type: " + txn.getCorrectionAction());
      this.mdGUI.beep();
      this.txnListModel.removeTxn(txn);
      onlineTxnSelected();
    }
  }
  
  /**
   * Records the head of the list repeatedly; each accept removes the entry it recorded and
   * reselects index 0 until the model reports nothing left.
   */
  private synchronized void acceptAllTransactions()
  {
    while (this.txnListModel.hasMoreTxns()) {
      acceptCurrentTransaction();
    }
  }
  
  /**
   * After a record the list head is reselected, because the recorded entry has been removed from
   * the model.
   */
  private synchronized void acceptCurrentTransaction()
  {
    if (this.txnMatches != null) {
      this.txnMatches.record();
    }
    if (this.txnListModel.hasMoreTxns()) {
      this.txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
  }
  
  private synchronized void matchSelected()
  {
    if (this.txnMatches != null) {
      this.txnMatches.matchSelected();
    }
  }
  
  /**
   * Drops the current downloaded transaction without writing anything to the account, then moves
   * to the new list head.
   */
  private synchronized void skipCurrentTransaction()
  {
    if (this.txnMatches != null) {
      this.txnMatches.skip();
    }
    if (this.txnListModel.hasMoreTxns()) {
      this.txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
  }
  
  /**
   * Draws each list row directly rather than through a label: a date column, the payee name and a
   * right-aligned amount over a white background, or light gray when selected.
   */
  private class OnlineTxnRenderer
    extends Component
    implements ListCellRenderer
  {
    private OnlineTxn txn = null;
    private boolean isSelected = false;
    private boolean isFocused = false;
    /**
     * Font metrics are captured on the first paint and then reused, along with the descent and
     * date-column width derived from them.
     */
    private FontMetrics fm = null;
    private int dateWidth;
    private int maxDescent;
    private int x = 0;
    private int y = 0;
    private int w = 0;
    private int h = 0;
    
    OnlineTxnRenderer() {}
    
    /**
     * JList takes its row height from this, so every row is 20 pixels tall.
     */
    public Dimension getPreferredSize()
    {
      return new Dimension(50, 20);
    }
    
    /**
     * Stores the cell geometry that paint uses for its fills and text positions.
     */
    public void setBounds(int x, int y, int w, int h)
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    
    public void paint(Graphics g)
    {
      if (this.fm == null)
      {
        this.fm = g.getFontMetrics();
        this.maxDescent = this.fm.getMaxDescent();
        // The name column starts 15 pixels past the width of today's date in the short date
        // format, used as a sample of a typical date string.
        this.dateWidth = (this.fm.stringWidth(dateFormat.format(new Date())) + 15);
      }
      Color bg = Color.white;
      if (this.isSelected) {
        bg = Color.lightGray;
      }
      Color fg = Color.black;
      g.setColor(bg);
      g.fillRect(0, 0, this.w, this.h);
      g.setColor(fg);
      // fall back to the initiated date when no usable posted date is present
      int datePosted = this.txn.getDatePostedInt();
      if (datePosted <= 19710101) {
        datePosted = this.txn.getDateInitiatedInt();
      }
      g.drawString(dateFormat.format(datePosted), this.x + 3, this.h - this.maxDescent);
      g.drawString(this.txn.getName(), this.x + this.dateWidth, this.h - this.maxDescent);
      String amtStr = account.getCurrencyType().format(this.txn.getTotalAmount(), dec);
      int amtWidth = this.fm.stringWidth(amtStr);
      g.setColor(bg);
      // A background strip 10 pixels wider than the amount is cleared at the right edge, so a long
      // name drawn earlier is covered before the amount is drawn over it.
      g.fillRect(this.w - (amtWidth + 10), 0, amtWidth + 10, this.h);
      g.setColor(fg);
      g.drawString(amtStr, this.x + this.w - (amtWidth + 3), this.h - this.maxDescent);
      g.setColor(Color.lightGray);
      // A light gray rule along the last pixel row separates adjacent rows.
      g.drawLine(0, this.h - 1, this.w, this.h - 1);
    }
    
    /**
     * One renderer instance is shared across all rows; it records the row's transaction and state
     * and returns itself, and the list paints it right away.
     */
    public Component getListCellRendererComponent(JList list, Object val, int index, boolean isSelected, boolean isFocused)
    {
      this.txn = ((OnlineTxn)val);
      this.isSelected = isSelected;
      this.isFocused = isFocused;
      return this;
    }
  }
  
  /**
   * Pairs a display label with a candidate transaction; toString returns the label so list and
   * combo views show the label text.
   */
  private class TxnMatchItem
  {
    AbstractTxn txn;
    String label;
    
    TxnMatchItem(String label, AbstractTxn txn)
    {
      this.label = label;
      this.txn = txn;
    }
    
    public String toString()
    {
      return this.label;
    }
  }
  
  /**
   * Holds the candidate register transactions for one downloaded transaction, each with a match
   * level, and serves them as a combo box model ordered by level. Candidates gather in the two
   * vectors and are moved into the parallel arrays by sortByMatchLevel; addMatch moves them back
   * to the vectors. After construction exactly one of the two storage pairs is non-null.
   */
  private class TxnMatchSet
    extends AbstractListModel
    implements ComboBoxModel
  {
    /**
     * Same value as the literal 50 used by computeListItems and getDefaultSelection.
     */
    private static final int AUTO_MATCH_THRESHOLD = 50;
    private Vector matchVect;
    private Vector matchLevelVect;
    private AbstractTxn[] matches = null;
    private int[] matchLevels = null;
    private TxnMatchItem[] listItems = null;
    /**
     * One of 0 (new transaction or possible matches), 1 (exact), 2 (correction) or 3 (delete);
     * types other than 0 accept only a single candidate.
     */
    private int matchType;
    private OnlineTxn onlineTxn;
    private SyncInvstTxnsWindow.TxnMatchItem selectedItem = null;
    
    TxnMatchSet(OnlineTxn onlineTxn)
    {
      this(onlineTxn, null, 0);
    }
    
    /**
     * The first candidate is added while the vector is still empty, which skips clamping, so level
     * 101 is kept and ranks above any later candidate, which is capped at 100.
     */
    TxnMatchSet(OnlineTxn onlineTxn, AbstractTxn matchedTxn, int matchType)
    {
      this.matchVect = new Vector();
      this.matchLevelVect = new Vector();
      this.onlineTxn = onlineTxn;
      this.matchType = matchType;
      if (matchedTxn != null) {
        addMatch(matchedTxn, 101);
      } else {
        addMatch(createDefaultNewTxn(onlineTxn), 101);
      }
    }
    
    /**
     * The draft is dated from the download's initiated date, uses the current time in milliseconds
     * as its third argument, starts unreconciled, and has its splits filled in by setupTxn.
     */
    private ParentTxn createDefaultNewTxn(OnlineTxn olTxn)
    {
      olTxn.getMemo();
      int date = olTxn.getDateInitiatedInt();
      ParentTxn ptxn = new ParentTxn(date, date, System.currentTimeMillis(), "", SyncInvstTxnsWindow.this.account, olTxn.getName(), olTxn.getInvestTxnType(), -1L, AbstractTxn.STATUS_UNRECONCILED);
      setupTxn(ptxn, olTxn);
      return ptxn;
    }
    
    /**
     * Finds the security sub-account with the given ID, adding one for an
     * existing security currency or creating a new security if none is found.
     */
    private Account findSecurityByID(String securityID, String securityIDType)
    {
      // IDs are compared after trimming; an empty ID returns null, and setupTxn then adds no
      // security split.
      securityID = securityID.trim();
      securityIDType = securityIDType.trim();
      if (securityID.length() <= 0) {
        return null;
      }
      // First search the account's existing security sub-accounts for a currency whose ID under
      // the given scheme equals the security ID.
      Enumeration subAccounts = SyncInvstTxnsWindow.this.account.getSubAccounts();
      Account subacct;
      CurrencyType curr;
      String acctSecID;
      while (subAccounts.hasMoreElements())
      {
        subacct = (Account)subAccounts.nextElement();
        curr = subacct.getCurrencyType();
        acctSecID = curr.getIDForScheme(securityIDType);
        if ((acctSecID != null) && (acctSecID.equals(securityID))) {
          return subacct;
        }
      }
      // Next, look for a currency of type code 1 carrying that ID; if one exists it receives a new
      // sub-account, so no duplicate currency is created.
      CurrencyTable ctable = SyncInvstTxnsWindow.this.account.getRootAccount().getCurrencyTable();
      Enumeration allCurrencies = ctable.getAllValues();
      while (allCurrencies.hasMoreElements())
      {
        curr = (CurrencyType)allCurrencies.nextElement();
        if (curr.getCurrencyType() == 1)
        {
          String existingID = curr.getIDForScheme(securityIDType);
          if ((existingID != null) && (existingID.equals(securityID)))
          {
            SecurityAccount secAcct = new SecurityAccount(curr.getName(), -1, curr, null, null, SyncInvstTxnsWindow.this.account);
            SyncInvstTxnsWindow.this.account.addSubAccount(secAcct);
            return secAcct;
          }
        }
      }
      String secID = securityID;
      if ((secID == null) || (secID.trim().length() <= 0)) {
        secID = securityIDType + "-" + securityID;
      }
      secID = "^" + secID;
      // No currency matched, so a new type-1 currency is added to the root table and tagged with
      // the ID under the given scheme, which lets the sub-account search above find it on later
      // lookups.
      CurrencyType newCurr = new CurrencyType(-1, secID, securityIDType + ":" + securityID, 1.0D, 4, "", SyncInvstTxnsWindow.this.mdGUI.getStr("shares"), "", Util.getStrippedDateInt(), 1, ctable);
      newCurr.setIDForScheme(securityIDType, securityID);
      ctable.addCurrencyType(newCurr);
      // The new sub-account is named from the scheme and ID joined by a hyphen, for example
      // "CUSIP-123456789".
      SecurityAccount newSecAcct = new SecurityAccount(securityIDType + "-" + securityID, -1, newCurr, null, null, SyncInvstTxnsWindow.this.account);
      SyncInvstTxnsWindow.this.account.addSubAccount(newSecAcct);
      return newSecAcct;
    }
    
    /**
     * Fills the draft from the download: a single split for bank-type transactions, otherwise
     * optional fee, income and security splits. Transaction types with no mapping leave the draft
     * with no splits.
     */
    private void setupTxn(ParentTxn txn, OnlineTxn olTxn)
    {
      String txnType = getTransactionType(olTxn);
      if (txnType == null) {
        return;
      }
      String fiTxnID = olTxn.getFITxnId();
      txn.setDescription(olTxn.getMemo());
      txn.setTransferType(txnType);
      if ((fiTxnID != null) && (fiTxnID.trim().length() > 0)) {
        txn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId().trim());
      }
      long totalAmount = olTxn.getTotalAmount();
      if (txnType.equals("xfrtp_bank"))
      {
        // Bank-type transactions use the posted date and check number, and book the negated
        // download amount against the default transfer account.
        txn.setDate(olTxn.getDatePosted());
        txn.setCheckNumber(olTxn.getCheckNum());
        SplitTxn bankSplit = new SplitTxn(txn, -olTxn.getAmount(), -olTxn.getAmount(), 1.0D, SyncInvstTxnsWindow.this.xfrAcctListModel.getDefaultAccount(), olTxn.getName(), -1L, AbstractTxn.STATUS_UNRECONCILED);
        txn.addSplit(bankSplit);
        return;
      }
      // Commission, taxes, fees and load are summed into a single fee split; when the sum is zero
      // no fee split is added.
      long commissionAmount = olTxn.getCommission() + olTxn.getTaxes() + olTxn.getFees() + olTxn.getLoad();
      if (commissionAmount != 0L)
      {
        SplitTxn feeSplit = new SplitTxn(txn, 0L, 0L, 1.0D, null, olTxn.getMemo(), -1L, AbstractTxn.STATUS_UNRECONCILED);
        feeSplit.setAccount(SyncInvstTxnsWindow.this.acctListModel.getDefaultAccount());
        feeSplit.setAmount(commissionAmount, commissionAmount);
        txn.addSplit(feeSplit);
        TxnUtil.setCommissionPart(feeSplit);
      }
      // Sells, investment expenses and incoming transfers have the fees taken from the total,
      // while every other type has them added. For example, with a total of 1000 and fees of 10, a
      // sell gives 990 and a buy gives 1010.
      if ((olTxn.getOFXTxnType().startsWith("SELL")) || (olTxn.getOFXTxnType().equals("INVEXPENSE")) || ((olTxn.getOFXTxnType().equals("TRANSFER")) && (olTxn.getTransferDirection().equals("IN")))) {
        totalAmount -= commissionAmount;
      } else {
        totalAmount += commissionAmount;
      }
      if ((txnType.equals("xfrtp_dividend")) || (txnType.equals("xfrtp_dividendxfr")) || (txnType.equals("xfrtp_miscincexp")))
      {
        SplitTxn incSplit = new SplitTxn(txn, 0L, 0L, 1.0D, null, olTxn.getMemo(), -1L, AbstractTxn.STATUS_UNRECONCILED);
        incSplit.setAccount(SyncInvstTxnsWindow.this.incAcctListModel.getDefaultAccount());
        // The income split always carries the negated absolute total, so 250 of dividend income is
        // booked as -250 whatever sign the download used.
        incSplit.setAmount(-Math.abs(totalAmount), -Math.abs(totalAmount));
        txn.addSplit(incSplit);
        TxnUtil.setIncomePart(incSplit);
        // Except for reinvestments, the cash has already been booked as income, so the total is
        // zeroed and the security split then carries no cash amount.
        if (!olTxn.getOFXTxnType().equals("REINVEST")) {
          totalAmount = 0L;
        }
      }
      Account secAcct = findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType());
      if (secAcct != null)
      {
        if (Main.DEBUG) {
          System.err.println("security: " + secAcct);
        }
        // Share counts are parsed with '.' as the decimal separator regardless of user preference,
        // and the same applies to prices below.
        long units = secAcct.getCurrencyType().parse(olTxn.getNumShares(), '.');
        // Sells force units and total to be negative, while buys and reinvestments force them
        // positive; all other types keep the signs from the download.
        if (olTxn.getOFXTxnType().startsWith("SELL"))
        {
          units = -Math.abs(units);
          totalAmount = -Math.abs(totalAmount);
        }
        else if (olTxn.getOFXTxnType().startsWith("BUY"))
        {
          units = Math.abs(units);
          totalAmount = Math.abs(totalAmount);
        }
        else if (olTxn.getOFXTxnType().equals("REINVEST"))
        {
          units = Math.abs(units);
          totalAmount = Math.abs(totalAmount);
        }
        // Markup is added to and markdown subtracted from the share price, so a price of 25 with a
        // markup of 0.5 becomes 25.5.
        double price = StringUtils.parseRate(olTxn.getSharePrice(), '.');
        String markupStr = olTxn.getMarkUp();
        if (markupStr.trim().length() > 0) {
          price += StringUtils.parseRate(markupStr, '.');
        }
        String markdownStr = olTxn.getMarkDown();
        if (markdownStr.trim().length() > 0) {
          price -= StringUtils.parseRate(markdownStr, '.');
        }
        // The split's rate is shares per unit of money, the inverse of the price.
        price = CurrencyUtil.getRawRate(secAcct.getCurrencyType(), txn.getAccount().getCurrencyType(), price != 0 ? 1.0 / price : 0);
        SplitTxn secSplit = new SplitTxn(txn, 0L, 0L, 1.0D, secAcct, olTxn.getMemo(), -1L, AbstractTxn.STATUS_UNRECONCILED);
        secSplit.setAccount(secAcct);
        // The split records the share units, the share-per-money rate and the cash total; marking
        // it as the security part afterwards lets TxnUtil.getSecurityPart find it later.
        secSplit.setAmount(units, price, totalAmount);
        txn.addSplit(secSplit);
        TxnUtil.setSecurityPart(secSplit);
        if (Main.DEBUG) {
          System.err.println("security split: " + secSplit);
        }
      }
    }
    
    /**
     * Maps the OFX transaction type, uppercased, to the transfer type used by setupTxn. Buy, sell
     * and option-closure types become short cover for a SHORT position and buy/sell otherwise.
     * SPLIT and JRNLSEC give null, and any type not listed falls through to bank.
     */
    private String getTransactionType(OnlineTxn olTxn)
    {
      String type = olTxn.getOFXTxnType().toUpperCase();
      boolean shortPos = olTxn.getPositionType().equalsIgnoreCase("SHORT");
      if (type.equals("SPLIT")) {
        return null;
      }
      if (type.equals("SELLSTOCK")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("SELLOTHER")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("SELLOPT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("SELLMF")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("SELLDEBT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("RETOFCAP")) {
        return "xfrtp_dividend";
      }
      if (type.equals("REINVEST")) {
        return "xfrtp_dividend";
      }
      if (type.equals("MARGININTEREST")) {
        return "xfrtp_dividend";
      }
      if (type.equals("JRNLSEC")) {
        return null;
      }
      if (type.equals("JRNLFUND")) {
        return "xfrtp_bank";
      }
      if (type.equals("INVEXPENSE")) {
        return "xfrtp_miscincexp";
      }
      if (type.equals("INCOME")) {
        return "xfrtp_miscincexp";
      }
      if (type.equals("CLOSUREOPT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("BUYSTOCK")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("BUYOTHER")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("BUYOPT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("BUYMF")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      if (type.equals("BUYDEBT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      return "xfrtp_bank";
    }
    
    /**
     * Builds the list items if no item has been selected yet, which selects the first sorted
     * candidate.
     */
    public Object getSelectedItem()
    {
      if (this.selectedItem == null) {
        computeListItems();
      }
      return this.selectedItem;
    }
    
    public void setSelectedItem(Object item)
    {
      this.selectedItem = ((SyncInvstTxnsWindow.TxnMatchItem)item);
    }
    
    /**
     * Reading the size sorts the candidates into arrays the first time, and again after any
     * addMatch.
     */
    public synchronized int getSize()
    {
      if (this.matches == null) {
        sortByMatchLevel();
      }
      return this.matches.length;
    }
    
    public synchronized Object getElementAt(int index)
    {
      if (this.matches == null) {
        sortByMatchLevel();
      }
      if (this.listItems == null) {
        computeListItems();
      }
      return this.listItems[index];
    }
    
    /**
     * Labels each candidate according to match type, sorting first. For type 0, index 0 is the new
     * transaction, index 1 is the best match when its level is at least 50, and the rest are
     * possible matches. The null check makes index 0 the selected item.
     */
    private synchronized void computeListItems()
    {
      this.selectedItem = null;
      sortByMatchLevel();
      this.listItems = new TxnMatchItem[this.matches.length];
      for (int i = 0; i < this.listItems.length; i++)
      {
        String prefix = "";
        switch (this.matchType)
        {
        case 0: 
          if (i == 0) {
            this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_new_txn"), this.matches[i]);
          } else if ((i == 1) && (this.matchLevels[i] >= 50)) {
            this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_best_match") + ": " + getTxnString(this.matches[i]), this.matches[i]);
          } else {
            this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_possible_match") + ": " + getTxnString(this.matches[i]), this.matches[i]);
          }
          break;
        case 1: 
          this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_exact_match") + ": " + getTxnString(this.matches[i]), this.matches[i]);
          break;
        case 2: 
          this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_correction_to") + ": " + getTxnString(this.matches[i]), this.matches[i]);
          break;
        case 3: 
          this.listItems[i] = new TxnMatchItem(SyncInvstTxnsWindow.this.mdGUI.getStr("olb_delete_txn") + ": " + getTxnString(this.matches[i]), this.matches[i]);
          break;
        default: 
          this.listItems[i] = new TxnMatchItem("??? - " + getTxnString(this.matches[i]), this.matches[i]);
        }
        if (this.selectedItem == null) {
          this.selectedItem = this.listItems[i];
        }
      }
    }
    
    /**
     * Returns the first candidate after index 0 whose level is strictly above 50, or index 0 if
     * none qualifies; with levels [101, 60, 40] that is index 1, while [101, 50] gives index 0.
     */
    public TxnMatchItem getDefaultSelection()
    {
      if (this.listItems == null) {
        computeListItems();
      }
      for (int i = 1; i < this.matches.length; i++) {
        if (this.matchLevels[i] > 50) {
          return this.listItems[i];
        }
      }
      return this.listItems[0];
    }
    
    /**
     * Formats a candidate as date, amount and description, followed by the security account name
     * when the parent transaction has a security split.
     */
    private String getTxnString(AbstractTxn txn)
    {
      if (txn == null) {
        return "<null>";
      }
      StringBuffer sb = new StringBuffer(40);
      sb.append(SyncInvstTxnsWindow.this.dateFormat.format(txn.getDateInt()));
      sb.append("  ");
      sb.append(SyncInvstTxnsWindow.this.account.getCurrencyType().format(txn.getValue(), SyncInvstTxnsWindow.this.dec));
      sb.append("  ");
      sb.append(txn.getDescription());
      SplitTxn secSplit = TxnUtil.getSecurityPart(txn.getParentTxn());
      if (secSplit != null)
      {
        sb.append("  ");
        sb.append(secSplit.getAccount().getAccountName());
      }
      return sb.toString();
    }
    
    /**
     * A candidate with no parent transaction shows the unsupported-transaction label; otherwise
     * the editor is loaded with that parent and placed in the panel.
     */
    synchronized void matchSelected()
    {
      ParentTxn currentTxn = null;
      if (this.selectedItem.txn != null) {
        currentTxn = this.selectedItem.txn.getParentTxn();
      }
      SyncInvstTxnsWindow.this.txnPanel.removeAll();
      if (currentTxn == null)
      {
        SyncInvstTxnsWindow.this.txnPanel.add(new JLabel(SyncInvstTxnsWindow.this.mdGUI.getStr("invst_unsprtd_txn"), 0), "Center");
      }
      else
      {
        if (currentTxn != null)
        {
          SyncInvstTxnsWindow.this.txnEditor.editTxn(currentTxn);
          SyncInvstTxnsWindow.this.repaint();
        }
        SyncInvstTxnsWindow.this.txnPanel.add(SyncInvstTxnsWindow.this.txnEditor, "Center");
      }
      SyncInvstTxnsWindow.this.validate();
    }
    
    /**
     * When the editor refuses to record, for example on invalid input, the download stays in the
     * list; otherwise it is removed, including the case where no parent transaction exists and
     * nothing is recorded.
     */
    synchronized void record()
    {
      ParentTxn currentTxn = null;
      if (this.selectedItem.txn != null) {
        currentTxn = this.selectedItem.txn.getParentTxn();
      }
      if (currentTxn != null) {
        if (!SyncInvstTxnsWindow.this.txnEditor.recordTxn()) {
          return;
        }
      }
      SyncInvstTxnsWindow.this.txnListModel.removeTxn(this.onlineTxn);
    }
    
    synchronized void skip()
    {
      SyncInvstTxnsWindow.this.txnListModel.removeTxn(this.onlineTxn);
    }
    
    /**
     * Clears cached labels because the candidate set is changing, and moves any sorted arrays back
     * into vectors before adding.
     */
    synchronized void addMatch(AbstractTxn newMatch, int matchLevel)
    {
      this.listItems = null;
      if (this.matchVect == null)
      {
        this.matchVect = new Vector(this.matches.length);
        for (int i = 0; i < this.matches.length; i++) {
          this.matchVect.addElement(this.matches[i]);
        }
        this.matchLevelVect = new Vector(this.matchLevels.length);
        for (int i = 0; i < this.matchLevels.length; i++) {
          this.matchLevelVect.addElement(Integer.valueOf(this.matchLevels[i]));
        }
        this.matches = null;
        this.matchLevels = null;
      }
      if (this.matchVect.size() > 0) {
        if (matchLevel < 0) {
          matchLevel = 0;
        } else if (matchLevel > 100) {
          matchLevel = 100;
        }
      }
      // Type 0 sets accept any number of candidates; other types accept only the first and print a
      // warning for the rest.
      if ((this.matchType == 0) || (this.matchVect.size() <= 0))
      {
        this.matchVect.addElement(newMatch);
        this.matchLevelVect.addElement(Integer.valueOf(matchLevel));
      }
      else
      {
        System.err.println("Warning: tried to match multiple transactions when only one is possible");
      }
    }
    
    /**
     * Converts the vectors to parallel arrays when needed, then sorts both arrays together using
     * the ordering in compare.
     */
    synchronized void sortByMatchLevel()
    {
      if (this.matches == null)
      {
        this.matches = new AbstractTxn[this.matchVect.size()];
        this.matchLevels = new int[this.matchVect.size()];
        for (int i = this.matches.length - 1; i >= 0; i--)
        {
          this.matches[i] = ((AbstractTxn)this.matchVect.elementAt(i));
          this.matchLevels[i] = ((Integer)this.matchLevelVect.elementAt(i)).intValue();
        }
        this.matchVect = null;
        this.matchLevelVect = null;
      }
      quicksortAscending(0, this.matches.length - 1);
    }
    
    /**
     * Recursion continues until a range has one element; the two sub-ranges meet at the index
     * returned by the partition step.
     */
    private final void quicksortAscending(int first, int last)
    {
      if (first < last)
      {
        int pivIndex = partitionAscending(first, last);
        quicksortAscending(first, pivIndex - 1);
        quicksortAscending(pivIndex, last);
      }
    }
    
    // orders by descending match level, then by ascending date
    private final int compare(int level1, AbstractTxn txn1, int level2, AbstractTxn txn2)
    {
      // The magnitudes 2 and 1 tell a level difference from a date difference, but the partition
      // step uses only the sign.
      if (level1 < level2) {
        return 2;
      }
      if (level2 < level1) {
        return -2;
      }
      if (txn1.getDateInt() < txn2.getDateInt()) {
        return -1;
      }
      if (txn2.getDateInt() < txn1.getDateInt()) {
        return 1;
      }
      return 0;
    }
    
    /**
     * Hoare-style partition around the middle element, scanning from both ends and swapping level
     * and transaction together so the two arrays stay aligned.
     */
    private final int partitionAscending(int first, int last)
    {
      int pivotIndex = (first + last) / 2;
      int pivotLevel = this.matchLevels[pivotIndex];
      AbstractTxn pivotTxn = this.matches[pivotIndex];
      while (first <= last)
      {
        while (compare(this.matchLevels[first], this.matches[first], pivotLevel, pivotTxn) < 0) {
          first++;
        }
        while (compare(this.matchLevels[last], this.matches[last], pivotLevel, pivotTxn) > 0) {
          last--;
        }
        if (first <= last)
        {
          int tempLevel = this.matchLevels[first];
          AbstractTxn tempTxn = this.matches[first];
          this.matches[first] = this.matches[last];
          this.matchLevels[first] = this.matchLevels[last];
          this.matches[last] = tempTxn;
          this.matchLevels[last] = tempLevel;
          first++;
          last--;
        }
      }
      // Returns the index where the right-hand sub-range starts.
      return first;
    }
  }
}

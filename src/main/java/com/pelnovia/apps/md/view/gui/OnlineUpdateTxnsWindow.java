/*
 * Runs a modal dialog that steps through a list of downloaded online transactions for one account
 * and lets the user record each one against the register or skip it. Choosing a row in the list
 * calls onlineTxnSelected. That method picks a match kind (an exact FI id hit, a correction, a
 * deletion, or a scored search) and builds a TxnMatchSet, which becomes the model of the match
 * combo box. Choosing a combo entry loads that transaction into the embedded editor. Record and
 * skip remove the downloaded transaction from the list model and reselect row 0. The nested
 * classes reach the window's account, editor, date format and decimal character through their
 * owner reference, and txnMatches always holds the set for the current row.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OnlineUpdateTxnsWindow
extends SecondaryDialog
implements ActionListener, ListSelectionListener {

  /**
   * When true, the matching and selection steps print traces to standard error.
   */
  public static boolean DEBUG = false;

  private Account account;
  private PelnoviaGUI mdGUI;
  private int decPlaces;
  private OnlineManager olManager;
  private OnlineTxnListModel txnListModel;
  private TxnEditorWrapper txnEditor;
  private JComboBox matchBox;
  private JList txnList;
  /**
   * The record action drives the accept button and its shortcut, and the delete action drives the
   * skip button and its shortcut.
   */
  private MDAction recordAction,deleteAction,doneAction;
  private JButton doneButton,acceptTxnButton,acceptAllTxnsButton,mergeButton,skipTxnButton;
  /**
   * Decimal separator used when formatting amounts in match labels and list cells; the constructor
   * replaces the default with the user's preference.
   */
  private char dec='.';

  // dates are displayed according to the user's preferences
  private CustomDateFormat dateFormat;

  private static final int MATCH_NONE=0;
  private static final int MATCH_EXACT=1;
  private static final int MATCH_INEXACT=2;

  /**
   * Match set for the selected downloaded transaction, or null when nothing is selected; record,
   * skip and match selection all act through it.
   */
  private TxnMatchSet txnMatches=null;

  /**
   * Match kinds that set how a TxnMatchSet labels its entries and what record() does:
   * DEFAULT_MATCH offers a new transaction plus scored candidates, while the others hold exactly
   * one target.
   */
  private static final int DEFAULT_MATCH=0;
  private static final int EXACT_MATCH=1;
  private static final int CORRECTION_MATCH=2;
  private static final int DELETE_MATCH=3;


  /**
   * Builds the layout, binds the shortcuts, then selects row 0 and loads its matches so the dialog
   * opens on the first downloaded transaction, or in the disabled state when the list is empty.
   */
  OnlineUpdateTxnsWindow(PelnoviaGUI mdGUI,
                         OnlineTxnList txns,
                         Account account,
                         OnlineManager olManager)
  {
    super(mdGUI, mdGUI.getTopLevelFrame(), makeTitle(mdGUI, account), true);
    this.dec=mdGUI.getMain().getPreferences().getDecimalChar();
    this.olManager=olManager;

    this.mdGUI=mdGUI;
    this.account=account;

    this.dateFormat=mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.decPlaces=account.getCurrencyType().getDecimalPlaces();

    // The caller's list is sorted in place before it is wrapped, so the order sortTransactions
    // produces decides which transaction sits at row 0 and is handled next.
    txns.sortTransactions();
    
    JPanel p=new JPanel(new GridBagLayout());
    JPanel bp=new JPanel(new GridBagLayout());
    matchBox=new JComboBox();

    this.txnEditor=new TxnEditorWrapper(mdGUI, account.getRootAccount());
    txnEditor.setOnlineMode(true);

    txnListModel=new OnlineTxnListModel(txns);
    txnList=new JList(txnListModel);
    txnList.setCellRenderer(new OnlineTxnRenderer(this));
    txnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    this.recordAction=new MDAction(mdGUI, "record_txn", "record_txn", this);
    this.deleteAction=new MDAction(mdGUI, "delete_txn", "delete_txn", this);
    this.doneAction=new MDAction(mdGUI, "done", "done", this);
    this.doneButton=new JButton(doneAction);
    this.skipTxnButton=new JButton(deleteAction);
    this.acceptTxnButton=new JButton(recordAction);
    this.acceptAllTxnsButton=new JButton(mdGUI.getStr("accept_all_txns"));

    // y counts grid rows: the editor is row 0, the match box row 1, and the transaction list
    // shares row 2 with the button column.
    int y=0;
    p.add(txnEditor, AwtUtil.getConstraints(0,y++,0,0,2,1,true,true));
    p.add(matchBox, AwtUtil.getConstraints(0,y++,0,0,2,1,true,true,4,8,4,8));
    p.add(new JScrollPane(txnList), AwtUtil.getConstraints(0,y,1,1,1,1,true,true));
    p.add(bp, AwtUtil.getConstraints(1,y,0,0,1,1,true,true));

    y=0;
    bp.setBorder(new EmptyBorder(0,10,0,0));
    bp.add(acceptTxnButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,false));
    bp.add(acceptAllTxnsButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,false));
    // Blank labels act as spacers that separate the accept buttons from skip, and skip from done.
    bp.add(new JLabel(" "), AwtUtil.getConstraints(0,y++,0,1,1,1,true,true));
    bp.add(skipTxnButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,true));
    bp.add(new JLabel(" "), AwtUtil.getConstraints(0,y++,0,1,1,1,true,true));
    bp.add(doneButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,false));

    p.setBorder(new EmptyBorder(10,10,10,10));

    // Bound WHEN_IN_FOCUSED_WINDOW so the record and delete shortcuts work while focus is inside
    // the editor or the list.
    p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
    p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
    p.getActionMap().put("record_txn", recordAction);
    p.getActionMap().put("delete_txn", deleteAction);

    // The match box and the accept-all button are told apart by event source in actionPerformed,
    // while the three MDActions are recognised by their command.
    matchBox.addActionListener(this);
    acceptAllTxnsButton.addActionListener(this);
    
    getContentPane().add(p);

    // The "online_txns" key is the same one goingAway uses to store the window settings, so size
    // and position persist between sessions.
    mdGUI.adjustWindow(this, mdGUI.getTopLevelFrame(), new Dimension(700,350), "online_txns", null);

    // The listener is added before row 0 is selected, so that selection already triggers matching.
    // The explicit call below also covers an empty list, where no selection event fires.
    txnList.addListSelectionListener(this);
      
    if (txnListModel.hasMoreTxns()) {
      txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
      
    this.validate();
  }

  
  /**
   * Static because the constructor needs the title inside its super call. The result is the title
   * text and the account, followed by "; label: amount" for each online balance the account
   * reports.
   */
  public static String makeTitle(PelnoviaGUI mdGUI, Account acct) {
    StringBuffer sb=new StringBuffer();
    sb.append(mdGUI.getStr("online_update_txns_title"));
    sb.append(": "+acct);

    if (acct.hasOnlineAvailBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_avail_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(acct.getOnlineAvailBalance(), mdGUI.getPreferences().getDecimalChar()));
    }
    if (acct.hasOnlineLedgerBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_ledger_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(acct.getOnlineLedgerBalance(), mdGUI.getPreferences().getDecimalChar()));
    }

    return sb.toString();
  }


  /**
   * Skips the intermediate events fired while a selection is still changing, so matching runs once
   * for each settled selection.
   */
  public void valueChanged(ListSelectionEvent evt) {
    if (!evt.getValueIsAdjusting())
      onlineTxnSelected();
  }

  
  /**
   * The action commands are checked before the source comparisons, so a command match wins even if
   * the source is also the combo box.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src=evt.getSource();

    if (recordAction.matchesCommand(evt)) {
      acceptCurrentTransaction();
    } else if (deleteAction.matchesCommand(evt)) {
      skipCurrentTransaction();
    } else if (doneAction.matchesCommand(evt)) {
      goAway();
    } else if (src==matchBox) {
      matchSelected();
    } else if (src==acceptAllTxnsButton) {
      acceptAllTransactions();
    }
  }


  /**
   * Saves the window geometry under the key used by adjustWindow in the constructor.
   */
  public boolean goingAway() {
    mdGUI.storeWindowSettings(this, "online_txns");
    return super.goingAway();
  }


  public void goneAway() {
    txnEditor.goneAway();
  }


  /**
   * With null, disables and empties the controls. Otherwise it installs the set as the combo model
   * and preselects its default entry. It then calls matchSelected directly so the editor shows
   * that entry whether or not the combo box raises an event.
   */
  private synchronized void setTxn(TxnMatchSet matches) {
    this.txnMatches=matches;

    if (txnMatches==null) {
      matchBox.setEnabled(false);
      txnEditor.setEnabled(false);
      matchBox.setModel(new DefaultComboBoxModel());

      skipTxnButton.setEnabled(false);
      acceptTxnButton.setEnabled(false);
      acceptAllTxnsButton.setEnabled(false);
    } else {
      matchBox.setEnabled(true);
      matchBox.setModel(txnMatches);
      matchBox.setSelectedItem(txnMatches.getDefaultSelection());
      matchSelected();

      skipTxnButton.setEnabled(true);
      acceptTxnButton.setEnabled(true);
      acceptAllTxnsButton.setEnabled(true);
    }
  }


  /**
   * Scores every transaction in this account whose value equals the downloaded amount. A base
   * score comes from the date gap and is then adjusted by FI id, check number, memo and payee.
   * Candidates are added after the new-transaction entry and sorted. Scores here can fall below 0
   * or rise above 100; addMatch clamps them.
   */
  private TxnMatchSet findMatches(OnlineTxn txn) {
    TxnMatchSet matches=new TxnMatchSet(this, txn);

    Account acct=account;
    if (acct==null)
      return matches;

    String fiTxnID=txn.getFITxnId();
    if (DEBUG) System.err.println(" finding matches for ID: "+fiTxnID);

    // A blank FI id counts as absent so that it cannot exclude any candidate.
    if (fiTxnID!=null && fiTxnID.trim().length()<=0)
      fiTxnID=null;

    int postDate=txn.getDatePostedInt();

    long amount=txn.getAmount();
    String payee=txn.getName().trim().toUpperCase();
    String memo=txn.getMemo().trim().toUpperCase();
    String checkNumStr;

    // checkNum stays -1 when the downloaded check number is not an integer string; the text is
    // kept in checkNumStr for the non-numeric comparison below.
    int checkNum=-1, matchLevel;
    checkNumStr=txn.getCheckNum().trim();
    if (StringUtils.isInteger(checkNumStr)) {
      try {
        checkNum=Integer.parseInt(checkNumStr);
      } catch (Exception ignored) {}
    }

    TransactionSet tset=account.getRootAccount().getTransactionSet();
    AbstractTxn tmpTxn;
    int tmpCheckNum,dateDiff;
    long dayDiff;
    String tmpFITxnID,tmpPayee,tmpMemo;
    Enumeration txns=tset.getAllTransactions();
    while (txns.hasMoreElements()) {
      tmpTxn=(AbstractTxn)txns.nextElement();
      if (tmpTxn.getAccount()==acct && 
          tmpTxn.getValue()==amount) {
        // Candidates outside -14..90 days are dropped. Negative gaps start lower: a gap of 3
        // scores 80-3=77, while a gap of -3 scores 55-3=52.
        dateDiff=Util.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
        if (dateDiff<-14 || dateDiff>90) {
          if (DEBUG) System.err.println("  date range mismatch!");
          continue;
        }

        dayDiff=Math.abs(dateDiff);
        if (dateDiff<0) {
          matchLevel=(int)(55-dayDiff);
        } else {
          matchLevel=(int)(80-dayDiff);
        }


        // see if the FI Txn ID matches...
        if (fiTxnID!=null) {
          tmpFITxnID=tmpTxn.getFiTxnId(txn.getProtocolType());
          if (tmpFITxnID!=null && !tmpFITxnID.equals(fiTxnID)) {
            if (DEBUG) System.err.println("  txnID mismatch! '"+tmpFITxnID+"'(existing) != '"+fiTxnID+"'(downloaded)");

            if (txn.getProtocolType()==2) {
              matchLevel-=150;
            } else {
              continue;
            }
          }
        }


        // A numeric download check number equal to the existing one sets the score to 100, which
        // replaces the date score. A different positive number subtracts 100, and a non-numeric
        // existing value subtracts 20. Without a numeric download number, an existing numeric one
        // costs 20, and equal non-numeric text adds 4.
        if (checkNum!=-1) {
          if (StringUtils.isInteger(tmpTxn.getCheckNumber())) {
            tmpCheckNum=-1;
            try {
              tmpCheckNum=Integer.parseInt(tmpTxn.getCheckNumber());
            } catch (Exception ignored) {
            }

            if (tmpCheckNum==checkNum) {
              matchLevel=100;
            } else if (tmpCheckNum>0) {
              matchLevel-=100;
            }
          } else {
            matchLevel-=20;
          }
        } else {
          if (StringUtils.isInteger(tmpTxn.getCheckNumber())) {
            matchLevel-=20;
          } else if (checkNumStr!=null && checkNumStr.length()>0 && checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber())) {
            matchLevel+=4;
          }
        }

        // Compares against the original downloaded payee stored by record when there is one, so
        // later edits to the description do not spoil matching.
        tmpPayee=tmpTxn.getTag("ol.orig-payee", null);
        if (tmpPayee==null)
          tmpPayee=tmpTxn.getDescription();
        tmpPayee=tmpPayee.toUpperCase();
        // Only a ParentTxn supplies a memo; other candidates compare with "", which fails the
        // length test below.
        tmpMemo=(tmpTxn instanceof ParentTxn)?((ParentTxn)tmpTxn).getMemo().trim().toUpperCase():"";

        // Containment in either direction counts, but both strings need more than 2 characters.
        // Memo and payee each add 5.
        if (memo.length()>2 && tmpMemo.length()>2 && (memo.indexOf(tmpMemo)>=0 || tmpMemo.indexOf(memo)>=0))
          matchLevel+=5;

        if (payee.length()>2 && tmpPayee.length()>2 && (payee.indexOf(tmpPayee)>=0 || tmpPayee.indexOf(payee)>=0))
          matchLevel+=5;

        // Example: same check number (100), memo and payee both contained (+5, +5) gives 110,
        // which addMatch stores as 100.
        matches.addMatch(tmpTxn, matchLevel);
      }
    }

    matches.sortByMatchLevel();

    return matches;
  }


  /**
   * Combo box entry that pairs a display label with its transaction; toString returns the label,
   * which is what the combo box shows.
   */
  private class TxnMatchItem {
    AbstractTxn txn; String label;
    TxnMatchItem(String label, AbstractTxn txn) {
      this.label=label;
      this.txn=txn;
    }
    public String toString() { return label; }

  }

  /**
   * Combo box model for one downloaded transaction. While being built it keeps candidates in two
   * parallel vectors. sortByMatchLevel turns them into parallel arrays, and addMatch turns them
   * back. The first entry goes in at level 101 without clamping and all later ones are clamped to
   * 0..100, so after sorting it stays at index 0.
   */
  private static class TxnMatchSet
    extends AbstractListModel
    implements ComboBoxModel {

    /**
     * A second entry at 50 or more is labelled as the best match. getDefaultSelection needs
     * strictly more than 50 to preselect an entry.
     */
    private static final int AUTO_MATCH_THRESHOLD=50;

    private Vector matchVect, matchLevelVect;
    private AbstractTxn[] matches;
    private int[] matchLevels;
    private TxnMatchItem[] listItems;
    /**
     * Set once at construction; it decides both the labels and the branch that record() takes.
     */
    private int matchType;
    private OnlineTxn onlineTxn;
    private TxnMatchItem selectedItem;

    private final OnlineUpdateTxnsWindow owner;
		
    TxnMatchSet(OnlineUpdateTxnsWindow window, OnlineTxn onlineTxn) {
      this(window, onlineTxn, null, DEFAULT_MATCH);
    }

    /**
     * The first entry is the given matched transaction or, when that is null, a newly built one.
     */
    TxnMatchSet(OnlineUpdateTxnsWindow window, OnlineTxn onlineTxn, AbstractTxn matchedTxn, int matchType) {
      owner = window;
      matchVect=new Vector();
      matchLevelVect=new Vector();
      matches=null;
      matchLevels=null;
      listItems=null;
      selectedItem=null;
      this.onlineTxn=onlineTxn;
      this.matchType=matchType;

      if (matchedTxn!=null)
        addMatch(matchedTxn, 101);
      else
        addMatch(createDefaultNewTxn(onlineTxn), 101);
    }

		
    /**
     * Builds an unsaved ParentTxn with the posted date and the downloaded payee and memo. It then
     * guesses a category from this account's history, scoring each transaction's stored original
     * payee and memo: payee exact (more than 3 characters) 100, contained 40; memo exact 70,
     * contained 20. If there is a best match, a single split for the downloaded amount uses the
     * best match's other-side account.
     */
    private ParentTxn createDefaultNewTxn(OnlineTxn olTxn) {
      ParentTxn ptxn=null;

      String olPayee=olTxn.getName();
      if (olPayee==null)
        olPayee="";
      else
        olPayee=olPayee.trim();

      String olMemo=olTxn.getMemo();
      if (olMemo==null)
        olMemo="";
      else
        olMemo=olMemo.trim();

      int date=olTxn.getDatePostedInt();
      ptxn=new ParentTxn
        (date,
         date,
         System.currentTimeMillis(),
         "",
         owner.account,
         olPayee,
         olMemo,
         -1,
         AbstractTxn.STATUS_UNRECONCILED);

      TransactionSet tset=owner.account.getRootAccount().getTransactionSet();

      AbstractTxn txn, bestMatch=null;
      int bestScore=-1, tmpScore=0;
      String txnOLPayee,txnOLMemo;

      Enumeration en=tset.getAllTransactions();
      while (en.hasMoreElements()) {
        txn=(AbstractTxn)en.nextElement();
        // Once the best score reaches 120, transactions dated before the current best are no
        // longer scored.
        if (txn.getAccount() == owner.account && (bestMatch==null || bestScore<120 || bestMatch.getDateInt()<=txn.getDateInt())) {
          txnOLPayee=txn.getTag("ol.orig-payee", "").trim();
          txnOLMemo=txn.getTag("ol.orig-memo", "").trim();

          tmpScore=0;
          if (olPayee.length()>3 && txnOLPayee.equals(olPayee)) {
            tmpScore+=100;
          } else if (olPayee.length()>3 && txnOLPayee.indexOf(olPayee)>=0) {
            tmpScore+=40;
          } else if (txnOLPayee.length()>3 && olPayee.indexOf(txnOLPayee)>=0) {
            tmpScore+=40;
          }

          if (txnOLMemo.length()>3 && txnOLMemo.equals(olMemo)) {
            tmpScore+=70;
          } else if (olMemo.length()>3 && txnOLMemo.indexOf(olMemo)>=0) {
            tmpScore+=20;
          } else if (txnOLMemo.length()>3 && olMemo.indexOf(txnOLMemo)>=0) {
            tmpScore+=20;
          }

          // bestScore starts at -1, so the first transaction examined becomes the best even with a
          // score of 0, and any history in the account produces a split.
          if (bestScore<0 || tmpScore>bestScore) {
            bestMatch=txn;
            bestScore=tmpScore;
          }
        }
      }

      if (bestMatch != null) {
        ptxn.addSplit(new SplitTxn(ptxn, olTxn.getAmount(), 1.0,
                        bestMatch.getOtherTxn(0).getAccount(),
                        olTxn.getName(),
                        -1L,
                        AbstractTxn.STATUS_UNRECONCILED));
        // 120 needs an exact payee (100) plus at least memo containment (20); the best possible
        // memo-led score is 70+40=110, so only a payee-exact match copies the description.
        if (bestScore>=120)
          ptxn.setDescription(bestMatch.getParentTxn().getDescription());
      }

      return ptxn;

    }


    /**
     * Sorts on first use so the combo box can query the model before any explicit sort.
     */
    public Object getSelectedItem() {
      if (matches==null)
        sortByMatchLevel();

      if (selectedItem==null)
        computeListItems();

      return selectedItem;
    }
		
    public void setSelectedItem(Object item) {
      selectedItem=(TxnMatchItem)item;
    }
		
    /**
     * Like getSelectedItem, it builds the arrays lazily because the combo box may ask for the size
     * first.
     */
    public synchronized int getSize() {
      if (matches==null)
        sortByMatchLevel();

      return matches.length;
    }

    public synchronized Object getElementAt(int index) {
      if (matches==null)
        sortByMatchLevel();

      if (listItems==null)
        computeListItems();

      return listItems[index];
    }

    /**
     * Rebuilds every label from matchType and the current arrays. It also clears selectedItem, so
     * any rebuild drops the current selection.
     */
    private synchronized void computeListItems(){

      selectedItem=null;
      listItems=new TxnMatchItem[(matches==null)?0:matches.length];

      for(int i=0;i<listItems.length;i++){
        String prefix="";
        switch(matchType) {
        case DEFAULT_MATCH:
          // In a default set, index 0 is always the new transaction and carries only the prefix,
          // because its fields are shown in the editor instead.
          if (i==0) {
            prefix=owner.mdGUI.getStr("olb_new_txn");
            listItems[i]=owner.new TxnMatchItem(prefix, matches[i]);
          } else if (i==1 && matchLevels[i]>=AUTO_MATCH_THRESHOLD) {
            prefix=owner.mdGUI.getStr("olb_best_match");
            listItems[i]=owner.new TxnMatchItem(prefix+": "+getTxnString(matches[i]), matches[i]);
          } else {
            prefix=owner.mdGUI.getStr("olb_possible_match");
            listItems[i]=owner.new TxnMatchItem(prefix+": "+getTxnString(matches[i]), matches[i]);
          }
          break;
        case EXACT_MATCH:
          prefix=owner.mdGUI.getStr("olb_exact_match");
          listItems[i]=owner.new TxnMatchItem(prefix+": "+getTxnString(matches[i]), matches[i]);
          break;
        case CORRECTION_MATCH:
          prefix=owner.mdGUI.getStr("olb_correction_to");
          listItems[i]=owner.new TxnMatchItem(prefix+": "+getTxnString(matches[i]), matches[i]);
          break;
        case DELETE_MATCH:
          prefix=owner.mdGUI.getStr("olb_delete_txn");
          listItems[i]=owner.new TxnMatchItem(prefix+": "+getTxnString(matches[i]), matches[i]);
          break;
        default:
          listItems[i]=owner.new TxnMatchItem("??? - "+getTxnString(matches[i]), matches[i]);
          break;
        }
      }      
    }


    /**
     * Get the match that should be pre-selected in this match set list.  If there
     * is a high matching transaction, it will be returned.  Otherwise, it will return
     * just the first item in the list.
     */
    public TxnMatchItem getDefaultSelection() {
      if (matches==null)
        sortByMatchLevel();

      if (listItems==null)
        computeListItems();

      // Starts at 1 so the new-transaction entry is used only when no candidate exceeds the
      // threshold; entries are sorted highest first, so the first hit is the best. Example: levels
      // [101, 77, 40] preselect item 1.
      for(int i=1;i<matches.length;i++) {
        if (matchLevels[i]>AUTO_MATCH_THRESHOLD)
          return listItems[i];
      }

      return listItems[0];
    }

    /**
     * Label text: date, amount, check number and description, then the other side: nothing for no
     * other transaction, its full account name for one, and the split label for more.
     */
    private String getTxnString(AbstractTxn txn) {
      if (txn==null)
        return "<null>";

      StringBuffer sb=new StringBuffer(40);
      sb.append(owner.dateFormat.format(txn.getDateInt()));
      sb.append("  ");
      sb.append(owner.account.getCurrencyType().format(txn.getValue(), owner.dec));
      sb.append("  ");
      sb.append(txn.getCheckNumber());
      sb.append("  ");
      sb.append(txn.getDescription());
      sb.append("  ");
      switch(txn.getOtherTxnCount()) {
      case 0:
        sb.append("");
        break;
      case 1:
        sb.append(txn.getOtherTxn(0).getAccount().getFullAccountName());
        break;
      default:
        sb.append(owner.mdGUI.getStr("split_label"));
        break;
      }

      return sb.toString();

    }


    /**
     * Acts only when the editor shows a different transaction, so choosing the same entry again
     * does not overwrite the user's edits. Check number, payee and memo fields that are empty are
     * filled from the download.
     */
    synchronized void matchSelected() {
      AbstractTxn currentTxn=selectedItem.txn;
      if (owner.txnEditor.getCurrentTransaction()!=currentTxn) {
        // show the selected transaction in the editor and fill in its empty
        // check number, payee and memo fields from the downloaded transaction
        owner.txnEditor.setCurrentTransaction(currentTxn);
        if (currentTxn==null || currentTxn.getCheckNumber().trim().length()<=0) {
          String chkNum=onlineTxn.getCheckNum().trim();
          // Example: "0042" becomes "42". If parsing fails, for example on overflow, a warning is
          // printed and the text is kept as it was.
          if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
            // strip leading zeros from numeric check numbers
            try {
              chkNum=String.valueOf(Integer.parseInt(chkNum));
            } catch (Exception ignored) {
              System.err.println("Warning: incorrectly formatted number: "+chkNum);
            }
          }
          owner.txnEditor.setCheckNumber(chkNum);
        }
        
        if (currentTxn==null || currentTxn.getDescription().trim().length()<=0) {
          owner.txnEditor.setPayee(onlineTxn.getName());
        }
        if (currentTxn==null ||
            (currentTxn instanceof ParentTxn && ((ParentTxn)currentTxn).getMemo().trim().length()<=0)) {
          owner.txnEditor.setMemo(onlineTxn.getMemo());
        }

      }
    }
		
		
    /**
     * Stores the original payee and memo as tags, which later runs of findMatches and
     * createDefaultNewTxn compare against. It then writes the FI id for the protocol, saves the
     * editor and notifies the transaction set. Corrections store the corrected id instead.
     * Deletions save the editor and then remove the matched parent. In every case the downloaded
     * transaction then leaves the list.
     */
    synchronized void record() {
      AbstractTxn currentTxn=selectedItem.txn;

      currentTxn.setTag("ol.orig-payee", onlineTxn.getName());
      currentTxn.setTag("ol.orig-memo", onlineTxn.getMemo());

      String fiTxnID=null;
      
      switch(matchType) {
      case DEFAULT_MATCH:
      case EXACT_MATCH:
        fiTxnID=onlineTxn.getFITxnId();
        if (fiTxnID!=null && fiTxnID.trim().length()>0) {
          currentTxn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
        }
        owner.txnEditor.saveTransaction();
        owner.account.getRootAccount().getTransactionSet().txnModified(currentTxn);
        break;
      case CORRECTION_MATCH:
        fiTxnID=onlineTxn.getCorrectedFITxnID();
        if (fiTxnID!=null && fiTxnID.trim().length()>0) {
          currentTxn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
        }
        owner.txnEditor.saveTransaction();
        owner.account.getRootAccount().getTransactionSet().txnModified(currentTxn);
        break;
      case DELETE_MATCH:
        owner.txnEditor.saveTransaction();
        owner.account.getRootAccount().getTransactionSet().removeTxn(currentTxn.getParentTxn());
        break;
      default:
        break;
      }

      owner.txnListModel.removeTxn(onlineTxn);
    }
		
    /**
     * Drops the downloaded transaction without changing the register.
     */
    synchronized void skip() {
      owner.txnListModel.removeTxn(onlineTxn);
    }
		
    /**
     * If the set was already sorted, the arrays are first turned back into vectors. Every entry
     * after the first is clamped to 0..100. Non-default sets accept only their first entry and
     * print a warning for any later one.
     */
    synchronized void addMatch(AbstractTxn newMatch, int matchLevel) {
      listItems=null;

      if (matchVect==null) {
        matchVect=new Vector((matches==null)?0:matches.length);
        for (int i=0; i<matches.length; i++)
          matchVect.addElement(matches[i]);
        
        matchLevelVect=new Vector(matchLevels.length);
        for (int i=0; i<matchLevels.length; i++)
          matchLevelVect.addElement(new Integer(matchLevels[i]));

        matches=null;
        matchLevels=null;
      }

      if (matchVect.size()>0) {
        if (matchLevel<0) {
          matchLevel=0;
        } else if (matchLevel>100) {
          matchLevel=100;
        }
      }

      if (matchType==DEFAULT_MATCH || matchVect.size()==0) {
        matchVect.addElement(newMatch);
        matchLevelVect.addElement(new Integer(matchLevel));
      } else {
        System.err.println("Warning: tried to match multiple transactions when only one is possible");
      }
    }
		
		
    /**
     * Moves the vectors into arrays and nulls the vectors, so the arrays are the only store until
     * the next addMatch. A second call without addMatch prints a message and sorts the existing
     * arrays again.
     */
    synchronized void sortByMatchLevel() {
      if (matches==null) {
        matches=new AbstractTxn[matchVect.size()];
        matchLevels=new int[matchVect.size()];
			
        for (int i=matches.length-1; i>=0; --i) {
          matches[i]=(AbstractTxn)matchVect.elementAt(i);
          matchLevels[i]=((Integer)matchLevelVect.elementAt(i)).intValue();
        }

        matchVect=null;
        matchLevelVect=null;
      } else {
        System.err.println("matches already exists");
      }

      quicksortAscending(0, matches.length-1);
    }
		
    /**
     * The order comes from compare, not from the name: higher levels first, and among equal levels
     * the earlier date first. The range is split at the index returned by partitionAscending, and
     * each side is sorted recursively.
     */
    private final void quicksortAscending(int first, int last) { 
      if (first < last) { 
        int piv_index = partitionAscending(first, last); 

        quicksortAscending(first, piv_index-1); 
        quicksortAscending(piv_index, last); 
      } 
    } 
		

    // compare level1/txn1 to level2/txn2, ordering higher levels first:
    // 2 if level1<level2, -2 if level1>level2
    // for equal levels: -1 if txn1 is dated earlier, 1 if later, 0 if the same date
    private final int compare(int level1, AbstractTxn txn1, int level2, AbstractTxn txn2) {
      
      if (level1<level2) {
        return 2;
      } else if (level2<level1) {
        return -2;
      } else if (txn1.getDateInt()<txn2.getDateInt()) {
        return -1;
      } else if (txn2.getDateInt()<txn1.getDateInt()) {
        return 1;
      } else {
        return 0;
      }
    }


    /**
     * Hoare-style partition around the middle element. Both scans move toward each other, and
     * out-of-place pairs are swapped in both parallel arrays so levels stay aligned with their
     * transactions. The returned index is where the right-hand part begins.
     */
    private final int partitionAscending(int first, int last) { 
      int tempLevel, pivotLevel, pivotIndex=(first+last)/2;
      pivotLevel=matchLevels[pivotIndex];
      AbstractTxn tempTxn, pivotTxn=matches[pivotIndex];

      while (first <= last) { 
			
        // find next to sort
        while (compare(matchLevels[first], matches[first], pivotLevel, pivotTxn) < 0) { 
          ++first; 
        } 

        while (compare(matchLevels[last], matches[last], pivotLevel, pivotTxn) > 0) { 
          --last; 
        } 

        // swap if first <= last
        if (first <= last) { 
          // swap matches
          tempTxn = matches[first]; 
          tempLevel = matchLevels[first]; 

          matches[first] = matches[last];
          matchLevels[first] = matchLevels[last];
				
          matches[last] = tempTxn; 
          matchLevels[last] = tempLevel; 
				

          // move down first and up last
          ++first; 
          --last; 
        } 
      } 

      return first; 
    } 


  }


  /**
   * Each pass records whatever entry is preselected for the transaction at row 0 (see
   * getDefaultSelection), which removes it, and then the next row is loaded.
   */
  private synchronized void acceptAllTransactions() {
    while (txnListModel.hasMoreTxns()) {
      acceptCurrentTransaction();
    }
  }


  /**
   * The recorded transaction has left the list, so row 0 is now the next one. onlineTxnSelected is
   * called explicitly because selecting an index that is already selected may raise no selection
   * event.
   */
  private synchronized void acceptCurrentTransaction() {
    if (txnMatches!=null)
      txnMatches.record();

    if (txnListModel.hasMoreTxns())
      txnList.setSelectedIndex(0);

    onlineTxnSelected();
  }

	
  private synchronized void matchSelected() {
    if (txnMatches!=null)
      txnMatches.matchSelected();
  }

	
  private synchronized void skipCurrentTransaction() {
    if (txnMatches!=null)
      txnMatches.skip();

    if (txnListModel.hasMoreTxns())
      txnList.setSelectedIndex(0);

    onlineTxnSelected();
  }


  /**
   * Chooses the match set from the correction action: none tries an exact FI id lookup, replace
   * and delete look up the corrected id. A delete with no target, or an unknown action, beeps,
   * drops the transaction and runs again for whatever the list then has selected.
   */
  private void onlineTxnSelected() {
    OnlineTxn txn = (OnlineTxn)txnList.getSelectedValue();
    if (txn == null) {
      setTxn(null);
      return;
    }

    if (DEBUG) System.err.println("selected "+txn);
    // Guards against a selected value still reported after the model has run out of transactions.
    if (!txnListModel.hasMoreTxns()) {
      setTxn(null);
      return;
    }

    AbstractTxn txnMatch;

    // With no correction, an exact FI id hit becomes a one-entry EXACT_MATCH set; otherwise the
    // scored search runs.
    if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_NONE) {
      // see if there is an exact match...
      txnMatch = 
        olManager.findTxnByFIID(txn.getFITxnId(), 
                                txn.getProtocolType(), 
                                account);
      if (DEBUG) System.err.println("exact FI match: "+txnMatch);
      if (txnMatch!=null) {
        setTxn(new TxnMatchSet(this, txn, txnMatch, EXACT_MATCH));
      } else {
        setTxn(findMatches(txn));
      }
    } else if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_REPLACE) {
      txnMatch=
        olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account);
      if (txnMatch!=null) {
        setTxn(new TxnMatchSet(this, txn, txnMatch, CORRECTION_MATCH));
      } else {
        setTxn(findMatches(txn));
      }
    } else if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_DELETE) {
      txnMatch=
        olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account);
      if (txnMatch==null) {
        mdGUI.beep();
        txnListModel.removeTxn(txn);
        onlineTxnSelected();
        return;
      } else {
        setTxn(new TxnMatchSet(this, txn, txnMatch, DELETE_MATCH));
      }
    } else {
      System.err.println("Error: unknown correction type: "+txn.getCorrectionAction());
      mdGUI.beep();
      txnListModel.removeTxn(txn);
      onlineTxnSelected();
    }

  }


  /**
   * One lightweight component reused for every cell. getListCellRendererComponent stores the row's
   * transaction and flags, and paint draws the date at the left, the name after a date-sized
   * column, the amount right-aligned, and a separator line. Font metrics are taken from the first
   * Graphics painted and then cached.
   */
  private static class OnlineTxnRenderer extends Component 
		implements ListCellRenderer {

    private OnlineTxn txn;
    private boolean isSelected;
    private boolean isFocused;
    private FontMetrics fm;
    private int dateWidth, maxDescent, x, y, w, h;

    private final OnlineUpdateTxnsWindow owner;

    OnlineTxnRenderer(OnlineUpdateTxnsWindow window) {
      owner = window;
      this.txn=null;
      this.isSelected=false;
      this.isFocused=false;
      fm=null;
      x=y=w=h=0;
    }

    /**
     * The fixed 20-pixel preferred height sets the height of every row.
     */
    public Dimension getPreferredSize() {
      return new Dimension(50,20);
    }

    /**
     * Only records the bounds; paint uses w and h from here.
     */
    public void setBounds(int x, int y, int w, int h) {
      this.x=x;
      this.y=y;
      this.w=w;
      this.h=h;
    }

    public void paint(Graphics g) {
      if (fm==null) {
        fm=g.getFontMetrics();
        maxDescent=fm.getMaxDescent();
        // The date column width is measured by formatting today's date and adding a 15-pixel gap.
        dateWidth=fm.stringWidth(owner.dateFormat.format(new Date()))+15;
      }

      Color bg=Color.white;
      if (isSelected) {
        bg=Color.lightGray;
      }

      Color fg=Color.black;

      g.setColor(bg);
      g.fillRect(0,0,w,h);

      g.setColor(fg);
      g.drawString(owner.dateFormat.format(txn.getDatePostedInt()),x+3,h-maxDescent);
      g.drawString(txn.getName(),x+dateWidth,h-maxDescent);
		
      String amtStr=owner.account.getCurrencyType().format(txn.getAmount(), owner.dec);
      int amtWidth=fm.stringWidth(amtStr);
      // Repaints the background behind the amount so that a long name running under it is covered
      // and the amount stays readable.
      g.setColor(bg);
      g.fillRect(w-(amtWidth+10),0,amtWidth+10,h);
		
      g.setColor(fg);
      g.drawString(amtStr,x+w-(amtWidth+3),h-maxDescent);

      g.setColor(Color.lightGray);
      g.drawLine(0,h-1,w,h-1);
    }

    /**********
     * ListCellRenderer interface
     */

    public Component getListCellRendererComponent(JList list, Object val,
                                                  int index, boolean isSelected,
                                                  boolean isFocused) {
      this.txn=(OnlineTxn)val;
      this.isSelected=isSelected;
      this.isFocused=isFocused;
	 
      return this;
    }

  }

}

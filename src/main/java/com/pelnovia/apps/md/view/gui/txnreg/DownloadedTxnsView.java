package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.OnlineTxnListModel;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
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
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DownloadedTxnsView implements ActionListener, ListSelectionListener {
    public static boolean DEBUG = false;
    
    private int decPlaces;
    
    private PelnoviaGUI mdGUI;
    private Account account;
    private OnlineManager olManager;
    private OnlineTxnListModel txnListModel;
    private OnlineTxnList olTxns;
    private AccountDetailPanel acctPanel;
    private TxnRegister register;
    
    private JComboBox matchBox;
    private JList txnList;
    private RegTxnEditor txnEditor = null;
    private JPanel txnListPanel;
    
    private MDAction recordAction, deleteAction, doneAction, acceptAllAction;
    private JButton doneButton, acceptTxnButton, acceptAllTxnsButton, deleteTxnButton;
    
    private char dec = '.';
    private CustomDateFormat dateFormat;
    
    private static final int MATCH_NONE = 0;
    private static final int MATCH_EXACT = 1;
    private static final int MATCH_INEXACT = 2;
    
    private TxnMatchSet txnMatches = null;
    
    private static final int DEFAULT_MATCH = 0;
    private static final int EXACT_MATCH = 1;
    private static final int CORRECTION_MATCH = 2;
    private static final int DELETE_MATCH = 3;
    
    public DownloadedTxnsView(PelnoviaGUI mdGUI,
    AccountDetailPanel acctPanel,
    TxnRegister register,
    OnlineTxnList txns,
    Account account,
    OnlineManager olManager) {
        this.acctPanel  = acctPanel;
        this.register   = register;
        this.olManager  = olManager;
        this.mdGUI      = mdGUI;
        this.account    = account;
        
        this.olTxns = txns;
        this.dec    = mdGUI.getMain().getPreferences().getDecimalChar();
        this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
        decPlaces = account.getCurrencyType().getDecimalPlaces();
        
        // sort the transactions
        txns.sortTransactions();
        
        // set up the panel
        txnListPanel = new JPanel(new GridBagLayout());
        // set up the UI components
        matchBox = new JComboBox();
        txnListModel = new OnlineTxnListModel(txns);
        txnList = new JList(txnListModel);
        txnList.setCellRenderer(new OnlineTxnRenderer(this));
        txnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // set up actions, buttons
        recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
        deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
        doneAction   = new MDAction(mdGUI, "done", "done", this);
        acceptAllAction = new MDAction(mdGUI, "accept_all_txns", "accept_all_txns", this);
        
        doneButton = new JButton(doneAction);
        deleteTxnButton = new JButton(deleteAction);
        acceptTxnButton = new JButton(recordAction);
        acceptAllTxnsButton = new JButton(acceptAllAction);
        int y = 0;
        JPanel bp = new JPanel(new GridBagLayout());
        // The match box spans both columns, above the list and the button column.
        txnListPanel.add(matchBox,           AwtUtil.getConstraints(0, y++, 0f, 0f, 2,1, true,  true, 4, 0, 4, 0));
        txnListPanel.add(new JScrollPane(txnList), AwtUtil.getConstraints(0, y,   1f, 1f, 1,1, true,  true));
        txnListPanel.add(bp,                       AwtUtil.getConstraints(1, y,   0f, 0f, 1,1, true,  true));
        y = 0;
        bp.setBorder(new EmptyBorder(0,10,0,0));
        bp.add(acceptTxnButton, AwtUtil.getConstraints(0, y++, 0f, 0f, 1,1, true,  false));
        // Struts with weighty 1 absorb the extra height, keeping record at the top, delete in the
        // middle and done at the bottom.
        bp.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, y++, 0f, 1f, 1,1, true,  true));
        bp.add(deleteTxnButton,  AwtUtil.getConstraints(0, y++, 0f, 0f, 1,1, true,  true));
        bp.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, y++, 0f, 1f, 1,1, true,  true));
        bp.add(doneButton,           AwtUtil.getConstraints(0, y++, 0f, 0f, 1,1, true,  false));
        
        txnListPanel.setBorder(new EmptyBorder(0,10,0,10));
        
        // connect up the shortcuts and actions
        txnListPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
        txnListPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
        
        txnListPanel.getActionMap().put("record_txn", recordAction);
        txnListPanel.getActionMap().put("delete_txn", deleteAction);
        
        // set up the listeners
        matchBox.addActionListener(this);
        txnList.addListSelectionListener(this);
        
        // Selecting the first download gives the call below something to match. With an empty list
        // it runs with nothing selected and disables the controls.
        if(txnListModel.hasMoreTxns()) {
            txnList.setSelectedIndex(0);
        }
        
        onlineTxnSelected();
    }
    
    /**
     * Returns false only when TxnMatchSet.goingAway reports that pending changes could not be
     * recorded.
     */
    public synchronized boolean goingAway() {
        boolean okToGo = true;
        if(txnMatches != null) {
            // try to record pending changes
            okToGo = txnMatches.goingAway();
        }
        // The account is told the downloaded list changed whether or not pending changes were
        // saved.
        account.downloadedTxnsUpdated();
        return okToGo;
    }
    
    public JPanel getComponent() {
        return txnListPanel;
    }
    public JButton getDefaultButton() {
        return acceptTxnButton;
    }
    public static String makeTitle(PelnoviaGUI mdGUI, Account acct) {
        StringBuffer sb = new StringBuffer();
        sb.append(mdGUI.getStr("online_update_txns_title"));
        sb.append(": " + acct);
        
        // Each balance is appended only when the account reports one.
        if(acct.hasOnlineAvailBalance()) {
            sb.append("; ");
            sb.append(mdGUI.getStr("ol_avail_bal"));
            sb.append(": ");
            sb.append(
            acct.getCurrencyType().formatFancy(acct.getOnlineAvailBalance(),
            mdGUI.getPreferences().getDecimalChar()));
        }
        if(acct.hasOnlineLedgerBalance()) {
            sb.append("; ");
            sb.append(mdGUI.getStr("ol_ledger_bal"));
            sb.append(": ");
            sb.append(
            acct.getCurrencyType().formatFancy(acct.getOnlineLedgerBalance(),
            mdGUI.getPreferences().getDecimalChar()));
        }
        return sb.toString();
    }
    
    public void valueChanged(ListSelectionEvent evt) {
        // Intermediate events are skipped while the selection is still changing, so matching runs
        // once per selection.
        if(evt.getValueIsAdjusting()) return;
        onlineTxnSelected();
    }
    
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if(recordAction.matchesCommand(evt)) {
            acceptCurrentTransaction();
        } else if(deleteAction.matchesCommand(evt)) {
            skipCurrentTransaction();
        } else if(doneAction.matchesCommand(evt)) {
            System.err.println("calling hideOnlineTxns");
            acctPanel.hideOnlineTxns();
        } else if(src == matchBox) {
            matchSelected();
        } else if(src == acceptAllTxnsButton) {
            acceptAllTransactions();
        }
        
    }
    
    /**
     * Null clears the register's online transaction and disables the match box and all action
     * buttons.
     */
    private synchronized void setTxn(TxnMatchSet matches) {
        txnMatches = matches;
        if(txnMatches == null) {
            matchBox.setEnabled(false);
            register.setOnlineTxn(null);
            matchBox.setModel(new DefaultComboBoxModel());
            deleteTxnButton.setEnabled(false);
            acceptTxnButton.setEnabled(false);
            acceptAllTxnsButton.setEnabled(false);
        } else {
            matchBox.setEnabled(true);
            // The model is installed before selecting so the default choice lands in this set.
            // matchSelected then pre-fills the editor with it.
            matchBox.setModel(txnMatches);
            
            // choose the top choice
            matchBox.setSelectedItem(txnMatches.getDefaultSelection());
            matchSelected();
            deleteTxnButton.setEnabled(true);
            acceptTxnButton.setEnabled(true);
            acceptAllTxnsButton.setEnabled(true);
        }
    }
    
    private TxnMatchSet findMatches(OnlineTxn txn) {
        TxnMatchSet matches = new TxnMatchSet(this, txn, null, 0);
        Account acct = account;
        if(acct == null) return matches;
        String fiTxnID = txn.getFITxnId();
        if(DEBUG) System.err.println(" finding matches for ID: " + fiTxnID);
        // A blank ID is treated as none so it cannot exclude candidates in the ID check below.
        if(fiTxnID!=null && fiTxnID.trim().length()<=0) fiTxnID = null; // no empty FIIDs
        int postDate = txn.getDatePostedInt();
        long amount = txn.getAmount();
        // Uppercased so the payee and memo containment checks below ignore case.
        String payee = txn.getName().trim().toUpperCase();
        String memo = txn.getMemo().trim().toUpperCase();
        
        // check number
        int checkNum = -1;
        // checkNum stays -1 when the text is not an integer or does not fit in an int; -1 means no
        // usable check number.
        String checkNumStr = txn.getCheckNum().trim();
        if(StringUtils.isInteger(checkNumStr)) {
            try { checkNum = Integer.parseInt(checkNumStr);
            } catch(Exception ex) { }
        }
        
        TransactionSet tset = account.getRootAccount().getTransactionSet();
        Enumeration txns = tset.getAllTransactions();
        while(txns.hasMoreElements()) {
            AbstractTxn tmpTxn = (AbstractTxn)txns.nextElement();
            // Only transactions in this account with exactly the same amount are candidates.
            if(tmpTxn.getAccount() == acct && tmpTxn.getValue() == amount) {
                int dateDiff = Util.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
                if(dateDiff >= -14 && dateDiff <= 90) {
                    long dayDiff = Math.abs(dateDiff);
                    // base match level is 80, or 55 for a negative date
                    // difference, reduced by one per day of difference
                    int matchLevel;
                    // Example: 10 days gives 80-10=70, and -3 gives 55-3=52. At the 90-day limit
                    // the base is 80-90=-10 before bonuses, which addMatch raises to 0.
                    if(dateDiff<0) matchLevel = (int)(55 - dayDiff);
                    else           matchLevel = (int)(80 - dayDiff);
                    
                    if(fiTxnID!=null) {
                        String tmpFITxnID = tmpTxn.getFiTxnId(txn.getProtocolType());
                        if(tmpFITxnID!=null && !tmpFITxnID.equals(fiTxnID)) {
                            if(DEBUG) System.err.println("  txnID mismatch! '"+tmpFITxnID+"'(existing) != '"+fiTxnID+"'(downloaded)");
                            // Other protocols treat differing IDs as different transactions. An
                            // existing transaction with no ID for this protocol is neither skipped
                            // nor penalized.
                            if(txn.getProtocolType()!=2) {
                                // a different ID means it isn't a match
                                continue;
                            } else {
                                // for protocol type 2, a mismatch lowers
                                // the match level dramatically, but doesn't
                                // exclude it
                                matchLevel -= 150;
                            }
                        }
                    }
                    if(checkNum != -1) {
                        if(StringUtils.isInteger(tmpTxn.getCheckNumber())==false) {
                            // mismatch -- one is not an integer according to our criteria!
                            matchLevel -= 20;
                        } else {
                            // only do stuff if the other is also an integer
                            int tmpCheckNum = -1;
                            try { tmpCheckNum = Integer.parseInt(tmpTxn.getCheckNumber());
                            } catch(Exception ex) { }
                            if(tmpCheckNum == checkNum) {
                                // An equal check number overrides everything above it, including
                                // the date penalty and the -150 ID penalty, and sets the level to
                                // 100 outright. Later payee and memo bonuses can raise it to 110,
                                // which addMatch clamps back to 100.
                                matchLevel = 100;
                            } else if(tmpCheckNum > 0) {
                                // mismatch -- close to exact match
                                matchLevel -= 100;
                            } else {
                                // negative check nums have no significance
                            }
                        }
                    } else {
                        if(StringUtils.isInteger(tmpTxn.getCheckNumber())) {
                            // mismatch, one is a number!
                            matchLevel -= 20;
                        } else {
                            // A non-numeric check string that is equal ignoring case adds a small
                            // bonus of 4.
                            if(checkNumStr.length()>0 && checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber())) {
                                matchLevel += 4;
                            }
                        }
                    }
                    // check payee and memo
                    String tmpPayee = tmpTxn.getTag("ol.orig-payee", null);
                    // Falls back to the description when no original payee tag was stored.
                    if(tmpPayee==null) tmpPayee = tmpTxn.getDescription();
                    tmpPayee = tmpPayee.toUpperCase();
                    String tmpMemo = tmpTxn instanceof ParentTxn ? 
                    ((ParentTxn)tmpTxn).getMemo().trim().toUpperCase() : "";
                    
                    // Containment counts in either direction, but both strings must exceed 2
                    // characters. Example: memo "RENT" inside "RENT PAYMENT" adds 5.
                    if(memo.length()>2 && tmpMemo.length()>2 &&
                    (memo.indexOf(tmpMemo)>=0 || tmpMemo.indexOf(memo)>=0)) {
                        // contained in the memo
                        matchLevel += 5;
                    }
                    if(payee.length()>2 && tmpPayee.length()>2 &&
                    (payee.indexOf(tmpPayee)>=0 || tmpPayee.indexOf(payee)>=0)) {
                        // contained in the payee
                        matchLevel += 5;
                    }
                    // now add the match
                    matches.addMatch(tmpTxn, matchLevel);
                } else {
                    if(DEBUG) System.err.println("  date range mismatch!");
                }
            }
        }
        
        // After sorting, the initial entry at 101 comes first, then real matches by level, then by
        // earlier date.
        matches.sortByMatchLevel();
        
        return matches;
    }
    
    private void onlineTxnSelected() {
        OnlineTxn txn = (OnlineTxn)txnList.getSelectedValue();
        if(txn == null) {
            setTxn(null);
            return;
        }
        
        if(DEBUG) System.err.println("selected " + txn);
        // A selected entry still clears the view when the model reports no remaining transactions.
        if(!txnListModel.hasMoreTxns()) {
            setTxn(null);
            return;
        }
        // Action 0 is a plain download. An existing transaction with the same online ID is the
        // only candidate; if there is none, scored matches are offered.
        if(txn.getCorrectionAction() == 0) {
            // first, check for an exact match
            AbstractTxn txnMatch = olManager.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account);
            if(DEBUG) System.err.println("exact FI match: "+txnMatch);
            if(txnMatch != null) {
                setTxn(new TxnMatchSet(this, txn, txnMatch, EXACT_MATCH));
            } else {
                setTxn(findMatches(txn));
            }
        } else if(txn.getCorrectionAction() == 1) {
            // txn replaces an existing one
            // check for an exact match of the corrected transaction
            AbstractTxn txnMatch = olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account);
            if(txnMatch != null) {
                setTxn(new TxnMatchSet(this, txn, txnMatch, CORRECTION_MATCH));
            } else {
                // couldn't follow correction -- try to find matches instead
                setTxn(findMatches(txn));
            }
        } else if(txn.getCorrectionAction() == 2) {
            // txn deletes an existing one.  If there's no matching
            // transaction, drop it from the list; otherwise offer to delete it.
            AbstractTxn txnMatch = olManager.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account);
            if(txnMatch == null) {
                // no previous txn -- strange, but fine;
                // just remove and move on
                mdGUI.beep();
                // Removing the entry and re-running the selection logic moves on to whatever is
                // selected next. Each consecutive removal adds one recursive call.
                txnListModel.removeTxn(txn);
                onlineTxnSelected();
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
    
    private synchronized void acceptAllTransactions() {
        // Each pass relies on record removing the current download from the model. The loop ends
        // only when the model is empty.
        while(txnListModel.hasMoreTxns()) {
            acceptCurrentTransaction();
        }
    }
    
    private synchronized void acceptCurrentTransaction() {
        // record the current txn info -- this also removes from the
        // online transactions list
        if(txnMatches != null) txnMatches.record();
        
        // if there are more transactions, select the top one
        if(txnListModel.hasMoreTxns()) {
            txnList.setSelectedIndex(0);
        } else {
            // With nothing left to accept, the done button becomes the root pane default.
            txnListPanel.getRootPane().setDefaultButton(doneButton);
        }
        onlineTxnSelected();
    }
    
    private synchronized void matchSelected() {
        if(txnMatches != null) txnMatches.matchSelected();
    }
    
    private synchronized void skipCurrentTransaction() {
        // skip the current transaction -- this also removes it from the
        // online transactions list
        if(txnMatches != null) txnMatches.skip();
        
        // if there are more transactions, select the top one
        if(txnListModel.hasMoreTxns()) {
            txnList.setSelectedIndex(0);
        }
        onlineTxnSelected();
    }
    
    /**
     * Combo box entry pairing a display label with the transaction it stands for.
     */
    private class TxnMatchItem {
        AbstractTxn txn;
        String label;
        TxnMatchItem(String label, AbstractTxn txn) { this.label = label; this.txn = txn; }
        public String toString() { return label; }
    }
    
    /**
     * Combo box model of candidate transactions for one download. Once sorted, index 0 holds the
     * initial choice.
     */
    private static class TxnMatchSet extends AbstractListModel implements ComboBoxModel {
        private static final int AUTO_MATCH_THRESHOLD = 50;
        
        private Vector matchVect, matchLevelVect;
        private AbstractTxn[] matches;
        private int[] matchLevels;
        
        private TxnMatchItem[] listItems;
        
        private int matchType;
        private OnlineTxn onlineTxn;
        private TxnMatchItem selectedItem;
        
        private final DownloadedTxnsView owner;
        
        TxnMatchSet(DownloadedTxnsView view, OnlineTxn onlineTxn) {
            this(view, onlineTxn, null, DEFAULT_MATCH);
        }
        
        TxnMatchSet(final DownloadedTxnsView view, OnlineTxn onlineTxn, AbstractTxn matchedTxn, int matchType) {
            owner = view;
            
            matchVect = new Vector();
            matchLevelVect = new Vector();
            this.matches = null;
            matchLevels = null;
            listItems = null;
            selectedItem = null;
            this.onlineTxn = onlineTxn;
            this.matchType = matchType;
            // mark the initial choice with match level > 100 so it sorts first
            if(matchedTxn != null) {
                addMatch(matchedTxn, 101);
            } else {
                // With no target given, the first entry is a new transaction built from the
                // download.
                addMatch(createDefaultNewTxn(onlineTxn), 101);
            }
        }
        
        public boolean goingAway() {
            AbstractTxn currentTxn = selectedItem==null ? null : selectedItem.txn;
            if(owner.txnEditor!=null && currentTxn!=null) {
                if(!owner.txnEditor.dataNeedsSaving(currentTxn)) return true;
                String question = owner.mdGUI.getStr("save_txn_changes?");
                if(owner.mdGUI.askQuestion(question, question)) {
                    return owner.txnEditor.recordTxn(currentTxn);
                }
            }
            return true;
        }
        
        private ParentTxn createDefaultNewTxn(OnlineTxn olTxn) {
            String olPayee = olTxn.getName();
            if(olPayee==null) olPayee = "";
            else olPayee = olPayee.trim();
            String olMemo = olTxn.getMemo();
            if(olMemo==null) olMemo = "";
            else olMemo = olMemo.trim();
            
            int date = olTxn.getDatePostedInt();
            ParentTxn ptxn = new ParentTxn(date, date,
            System.currentTimeMillis(), "", owner.account,
            olPayee, olMemo, -1, AbstractTxn.STATUS_UNRECONCILED);
            // try to find the best matching transaction
            
            TransactionSet tset = owner.account.getRootAccount().getTransactionSet();
            AbstractTxn bestMatch = null;
            int bestScore = -1;
            Enumeration en = tset.getAllTransactions();
            while(en.hasMoreElements()) {
                AbstractTxn txn = (AbstractTxn)en.nextElement();
                if(txn.getAccount() != owner.account) continue;
                // Once a candidate reaches 120 (an equal payee plus at least a contained memo,
                // 100+20), transactions dated before it are no longer scored. Later ones must
                // still score strictly higher to replace it.
                if(bestMatch!=null && bestScore>=120 && bestMatch.getDateInt()>txn.getDateInt()) continue;
                
                // now compute a simple quality score:  equal names is 100,
                // containing names is 40; containing memo is 20.  Equal memo is 70.
                // must also be longer than 3 characters.
                String txnOLPayee = txn.getTag("ol.orig-payee", "").trim();
                String txnOLMemo = txn.getTag("ol.orig-memo", "").trim();
                
                int tmpScore = 0;
                // These comparisons are case-sensitive, unlike those in findMatches. A payee
                // counts only when the string being searched for is longer than 3 characters.
                if(olPayee.length()>3 && txnOLPayee.equals(olPayee)) {
                    tmpScore += 100;
                } else if(olPayee.length()>3 && txnOLPayee.indexOf(olPayee)>=0) {
                    tmpScore += 40;
                } else if(txnOLPayee.length()>3 && olPayee.indexOf(txnOLPayee)>=0) {
                    tmpScore += 40;
                }
                if(txnOLMemo.length()>3 && txnOLMemo.equals(olMemo)) {
                    tmpScore += 70;
                } else if(olMemo.length()>3 && txnOLMemo.indexOf(olMemo)>=0) {
                    tmpScore += 20;
                } else if(txnOLMemo.length()>3 && olMemo.indexOf(txnOLMemo)>=0) {
                    tmpScore += 20;
                }
                // record the best match
                if(bestScore<0 || tmpScore>bestScore) {
                    bestMatch = txn;
                    bestScore = tmpScore;
                }
            }
            // clone the split data if found, else use defaults
            if(bestMatch != null) {
                // The split carries the full downloaded amount and takes its account from the best
                // match's first other transaction.
                ptxn.addSplit(new SplitTxn(ptxn, olTxn.getAmount(), 1.0, bestMatch.getOtherTxn(0).getAccount(), olTxn.getName(), -1, AbstractTxn.STATUS_UNRECONCILED));
                // Reaching 120 needs an equal payee plus a memo match. A contained payee with an
                // equal memo gives 40+70=110, which is not enough to copy the description.
                if(bestScore >= 120) {
                    // set the description too
                    ptxn.setDescription(bestMatch.getParentTxn().getDescription());
                }
            } else {
                ptxn.addSplit(new SplitTxn(ptxn, olTxn.getAmount(), 1.0, AccountUtil.getDefaultCategoryForAcct(owner.account), olTxn.getName(), -1, AbstractTxn.STATUS_UNRECONCILED));
            }
            // store the original payee information
            ptxn.setTag("ol.orig-payee", olPayee);
            ptxn.setTag("ol.orig-memo", olMemo);
            return ptxn;
        }
        
        // ComboBoxModel interface
        public Object getSelectedItem() {
            if(matches==null) sortByMatchLevel();
            // The rebuild leaves selectedItem null, so this returns null until setSelectedItem is
            // called.
            if(selectedItem==null) computeListItems();
            return selectedItem;
        }
        public void setSelectedItem(Object item) {
            selectedItem = (TxnMatchItem)item;
        }
        // ListModel interface
        public synchronized int getSize()             {
            if(matches==null) sortByMatchLevel();
            return matches.length;
        }
        public synchronized Object getElementAt(int index) {
            if(matches==null) sortByMatchLevel();
            if(listItems==null) computeListItems();
            return listItems[index];
        }
        
        private synchronized void computeListItems()   {
            // Rebuilding the labels creates new item objects and discards the current selection,
            // so callers must select again afterwards.
            selectedItem = null;
            listItems = new TxnMatchItem[matches==null ? 0 : matches.length];
            for(int i=0; i<listItems.length; i++) {
                String prefix = "";
                switch(matchType) {
                    case DEFAULT_MATCH:
                        if(i==0) {
                            listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_new_txn"), matches[i]);
                        } else if(i==1 && matchLevels[i] >= AUTO_MATCH_THRESHOLD) {
                            listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_best_match") + ": " + getTxnString(matches[i]), matches[i]);
                        } else {
                            listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_possible_match") + ": " + getTxnString(matches[i]), matches[i]);
                        }
                        break;
                    case EXACT_MATCH:
                        listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_exact_match") + ": " + getTxnString(matches[i]), matches[i]);
                        break;
                    case CORRECTION_MATCH:
                        listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_correction_to") + ": " + getTxnString(matches[i]), matches[i]);
                        break;
                    case DELETE_MATCH:
                        listItems[i] = owner.new TxnMatchItem(owner.mdGUI.getStr("olb_delete_txn") + ": " + getTxnString(matches[i]), matches[i]);
                        break;
                    default:
                        listItems[i] = owner.new TxnMatchItem("??? - " + getTxnString(matches[i]), matches[i]);
                }
            }
        }
        public TxnMatchItem getDefaultSelection() {
            if(matches==null) sortByMatchLevel();
            if(listItems==null) computeListItems();
            // skip the index-0 item, which is the initial choice,
            // and take the first match above the threshold
            for(int i=1; i<matches.length; i++) {
                // Index 0 never competes. The first later entry strictly above 50 wins, and
                // because entries are sorted by level that is the highest one. If none qualifies,
                // index 0 is returned: the new transaction, or the single exact, correction or
                // delete target.
                if(matchLevels[i]> AUTO_MATCH_THRESHOLD) {
                    return listItems[i];
                }
            }
            // if no match found, just return the first item
            return listItems[0];
        }
        
        private String getTxnString(AbstractTxn txn) {
            if(txn==null) return "<null>";
            StringBuffer sb = new StringBuffer(40);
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
            }
            return sb.toString();
        }
        
        synchronized void matchSelected() {
            // pre-fill the data in the selected transaction
            AbstractTxn currentTxn = selectedItem.txn;
            // A null editor means the register could not show the transaction. Clearing the list
            // selection fires valueChanged, which leads back to setTxn(null) and disables the
            // controls.
            owner.txnEditor = owner.register.setOnlineTxn(currentTxn);
            if(owner.txnEditor==null) {
                // couldn't display the transaction; just unselect
                owner.txnList.setSelectedIndices(new int[0]);
                return;
            }
            // The downloaded check number, payee and memo are filled in only where the chosen
            // transaction leaves them blank, so existing register data is kept.
            if(currentTxn==null || currentTxn.getCheckNumber().trim().length()<=0) {
                String chkNum = onlineTxn.getCheckNum().trim();
                // just "normalize" check numbers like "01002" --> "1002"
                if(chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
                    try {
                        chkNum = String.valueOf(Integer.parseInt(chkNum));
                    } catch(Exception ex) {
                        System.err.println("Warning: incorrectly formatted number: "+chkNum);
                    }
                }
                owner.txnEditor.setCheckNumber(chkNum);
            }
            if(currentTxn==null || currentTxn.getDescription().trim().length()<=0) {
                owner.txnEditor.setPayee(onlineTxn.getName());
            }
            if(currentTxn==null || (currentTxn instanceof ParentTxn && ((ParentTxn)currentTxn).getMemo().trim().length()<=0)) {
                owner.txnEditor.setMemo(onlineTxn.getMemo());
            }
        }
        
        synchronized void record() {
            String fiTxnID;
            AbstractTxn currentTxn = selectedItem.txn;
            
            // store the original payee information
            currentTxn.setTag("ol.orig-payee", onlineTxn.getName());
            currentTxn.setTag("ol.orig-memo", onlineTxn.getMemo());
            
            switch(matchType) {
                case DEFAULT_MATCH:
                case EXACT_MATCH:
                case CORRECTION_MATCH:
                    // A correction also stores the new ID from getFITxnId, not getCorrectedFITxnID,
                    // which onlineTxnSelected used to find the target.
                    fiTxnID = onlineTxn.getFITxnId();
                    // The ID is stored only when the online ID is non-blank; the editor records
                    // the transaction and the register scrolls to it either way.
                    if(fiTxnID!=null && fiTxnID.trim().length()>0) {
                        currentTxn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
                    }
                    owner.txnEditor.recordTxn(currentTxn);
                    owner.register.ensureTxnIsVisible(currentTxn);
                    break;
                case DELETE_MATCH:
                    // Deleting removes the whole parent transaction, even when the matched entry
                    // is a split.
                    owner.account.getRootAccount().getTransactionSet().removeTxn(currentTxn.getParentTxn());
                    break;
            }
            
            // Removing from the list model is what lets acceptAllTransactions advance. Unlike
            // skip, record calls removeTxn only on the list model, not on olTxns.
            owner.txnListModel.removeTxn(onlineTxn);
        }
        
        synchronized void skip() {
            owner.txnListModel.removeTxn(onlineTxn);
            owner.olTxns.removeTxn(onlineTxn);
        }
        synchronized void addMatch(AbstractTxn newMatch, int matchLevel) {
            listItems = null;
            // The match list lives either in the vectors (while adding) or in the arrays (after
            // sorting), never both. Adding after a sort copies the arrays back into vectors.
            // Clearing listItems forces the labels to be rebuilt.
            if(matchVect == null) {
                // convert from array to vector to accumulate data
                matchVect = new Vector(matches==null ? 0 : matches.length);
                for(int i=0; i<matches.length; i++) {
                    matchVect.addElement(matches[i]);
                }
                matchLevelVect = new Vector(matchLevels.length);
                for(int i=0; i<matchLevels.length; i++) {
                    matchLevelVect.addElement(Integer.valueOf(matchLevels[i]));
                }
                matches = null;
                matchLevels = null;
            }
            // Only the first entry skips the 0..100 clamp. The 101 given to the initial choice
            // therefore survives and outranks every real match, which is capped at 100.
            if(matchVect.size()>0) {
                if(matchLevel < 0) matchLevel = 0;
                else if(matchLevel > 100) matchLevel = 100;
            }
            // Exact, correction and delete sets keep only the one target given to the constructor.
            // Any further match is dropped with a warning.
            if(matchType != DEFAULT_MATCH && matchVect.size()>0) {
                System.err.println("Warning: tried to match multiple transactions when only one is possible");
            } else {
                matchVect.addElement(newMatch);
                matchLevelVect.addElement(Integer.valueOf(matchLevel));
            }
        }
        
        synchronized void sortByMatchLevel() {
            // The vectors are converted only while they are live. When the arrays already exist
            // they are resorted in place.
            if(matches == null) {
                // convert to array and then quicksort
                matches = new AbstractTxn[matchVect.size()];
                matchLevels = new int[matchVect.size()];
                // Fill order does not matter; the sort below decides the final order.
                for(int i=matches.length-1; i>=0; i--) {
                    // start from end (reverse order)
                    matches[i] = (AbstractTxn)matchVect.elementAt(i);
                    matchLevels[i] = ((Integer)matchLevelVect.elementAt(i)).intValue();
                }
                matchVect = null;
                matchLevelVect = null;
            } else System.err.println("matches already exists");
            
            quicksortAscending(0, matches.length-1);
        }
        
        private final void quicksortAscending(int first, int last) {
            if (first < last) {
                int piv_index = partitionAscending(first, last);
                quicksortAscending(first, piv_index - 1);
                // The partition returns the start of the right part, so the right-hand recursion
                // begins at piv_index, not piv_index+1.
                quicksortAscending(piv_index, last);
            }
        }
        
        /**
         * A positive result places txn1 after txn2, so higher match levels sort first despite the
         * method names. Equal levels fall back to the earlier date first. Example: levels 90 and
         * 70 return -2, which keeps 90 in front.
         */
        private final int compare(int level1, AbstractTxn txn1, int level2, AbstractTxn txn2) {
            if(level1 < level2) return 2;
            if(level2 < level1) return -2;
            if(txn1.getDateInt() < txn2.getDateInt()) return -1;
            if(txn2.getDateInt() < txn1.getDateInt()) return 1;
            return 0;
        }
        
        private final int partitionAscending(int first, int last) {
            int pivotIndex = (first + last) / 2;
            int     pivotLevel = matchLevels[pivotIndex];
            AbstractTxn pivotTxn   = matches[pivotIndex];
            
            while( first <= last ) {
                while(compare(matchLevels[first], matches[first], pivotLevel, pivotTxn)<0) first++;
                while(compare(matchLevels[last], matches[last], pivotLevel, pivotTxn)>0)   last--;
                if(first <= last) {
                    int tempLevel = matchLevels[first];
                    AbstractTxn tempTxn = matches[first];
                    
                    matches[first] = matches[last];
                    matchLevels[first] = matchLevels[last];
                    
                    matches[last]  = tempTxn;
                    matchLevels[last] = tempLevel;
                    
                    first++;
                    last--;
                }
            }
            
            return first;
        }
    }
    
    
    
    /**
     * Renderer that paints the cell itself: date on the left, payee after it, amount on the right.
     */
    private static class OnlineTxnRenderer extends java.awt.Component implements ListCellRenderer {
        private OnlineTxn txn;
        private boolean isSelected, isFocused;
        private FontMetrics fm;
        private int dateWidth, maxDescent;
        private int x, y, w, h;
        private final DownloadedTxnsView owner;
        OnlineTxnRenderer(DownloadedTxnsView view) {
            owner = view;
            txn = null;
            isSelected = false;
            isFocused = false;
            fm = null;
            x=0; y=0; w=0; h=0;
        }
        public Dimension getPreferredSize() {
            // Every row is 20 pixels high unless the list sets a fixed cell height.
            return new Dimension(50, 20);
        }
        /**
         * Only records the cell size; paint draws relative to these values.
         */
        public void setBounds(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w= w; this.h = h;
        }
        public void paint(Graphics g) {
            // Font metrics and the date column width are measured once, from the first Graphics,
            // and reused for every cell.
            if(fm==null) {
                fm = g.getFontMetrics();
                maxDescent = fm.getMaxDescent();
                // The width of today's formatted date plus 15 pixels of gap sets where the payee
                // starts.
                dateWidth = fm.stringWidth(owner.dateFormat.format(new Date()))+15;
            }
            
            Color bg = Color.white;
            if(isSelected) bg = Color.lightGray;
            
            Color fg = Color.black;
            
            // draw the background
            g.setColor(bg);
            g.fillRect(0,0,w,h);
            
            // draw the text
            g.setColor(fg);
            g.drawString(owner.dateFormat.format(txn.getDatePostedInt()), x+3, h-maxDescent);
            g.drawString(txn.getName(), x+dateWidth, h-maxDescent);
            
            // fill the value on the right
            String amtStr = owner.account.getCurrencyType().format(txn.getAmount(), owner.dec);
            int amtWidth = fm.stringWidth(amtStr);
            // The amount area is cleared with the background first, so a long payee is cut off
            // rather than drawn under the amount.
            g.setColor(bg);
            g.fillRect(w-(amtWidth+10), 0, amtWidth+10, h);
            g.setColor(fg);
            g.drawString(amtStr, x+w-(amtWidth+3), h-maxDescent);
            
            g.setColor(Color.lightGray);
            g.drawLine(0,h-1,w,h-1);
        }
        
        public Component getListCellRendererComponent(JList list,
        Object val,
        int index,
        boolean isSelected,
        boolean isFocused) {
            txn = (OnlineTxn)val;
            this.isSelected = isSelected;
            this.isFocused = isFocused;
            return this;
        }
    }
    
}

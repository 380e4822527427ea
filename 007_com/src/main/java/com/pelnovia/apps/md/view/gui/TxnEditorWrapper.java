/*
 * Shows one of two editors in the same panel, a parent-transaction editor or a split-transaction
 * editor, and switches between them based on the type of the transaction handed in. The field
 * currentTxnType records which editor is showing. Every delegating call (setters, modified check,
 * save, focus) uses it to reach that editor. The closing sequence is goingAway, which may prompt
 * and save, followed by goneAway on both editors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.awt.ShadowBorder;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is a wrapper over both Parent and SplitTxnEditors, switching between them as required.
 */
@Deprecated
public class TxnEditorWrapper extends JPanel {
  private PelnoviaGUI mdGUI;
  private SplitTxnEditor splitTxnEditor;
  private TxnEditor parentTxnEditor;
  /**
   * The VAT flag is stored no matter which editor is showing, but it is only passed on when the
   * parent editor saves.
   */
  private boolean applyVAT = false;

  private static final String PARENT_TXN_CARD = "p",
                              SPLIT_TXN_CARD = "s";
  /**
   * Stays null until the first non-null transaction arrives. After that it always holds one of the
   * two card constants.
   */
  private String currentTxnType = null;

  public TxnEditorWrapper(PelnoviaGUI mdGUI, AccountBook book) {
    this.mdGUI = mdGUI;
    splitTxnEditor = new SplitTxnEditor(mdGUI, book);
    parentTxnEditor = new TxnEditor(mdGUI, book);

    // layout
    setLayout(new BorderLayout());
    // The parent editor is placed first while the type is still null. The first ParentTxn
    // therefore still runs the swap block, which re-adds this same editor.
    add(parentTxnEditor, BorderLayout.CENTER);
    setUseRaisedBorder(false);
  }

  /**
   * With a raised border the panel is transparent and gets a shadow border;
   * otherwise it is opaque and has no border.
   */
  public void setUseRaisedBorder(boolean raisedBorder) {
    if (raisedBorder) {
      setOpaque(false);
      setBorder(new ShadowBorder());
    } else {
      setOpaque(true);
      setBorder(null);
    }
  }

  public void setApplyVAT(boolean applyIt) {
    applyVAT = applyIt;
  }

  public void setOnlineMode(boolean onlineMode) {
      this.parentTxnEditor.setOnlineMode(onlineMode);
    }

  public boolean getOnlineMode() {
    return this.parentTxnEditor.getOnlineMode();
  }

  public boolean canApplyVAT() {
    // False before any transaction is loaded and while a split is showing.
    return (currentTxnType != null && currentTxnType.equals(PARENT_TXN_CARD));
  }

  public void requestFocus() {
    if (currentTxnType == null) return;
    if (currentTxnType.equals(SPLIT_TXN_CARD))
      splitTxnEditor.requestFocus();
    else
      parentTxnEditor.requestFocus();
  }

  public AbstractTxn getCurrentTransaction() {
    if (currentTxnType == null)
      return null;
    return (currentTxnType.equals(SPLIT_TXN_CARD)) ? (AbstractTxn)splitTxnEditor.getCurrentTransaction() :
                                        (AbstractTxn) parentTxnEditor.getCurrentTransaction();
  }

  public void setCurrentTransaction(AbstractTxn txn) {
    if (txn != null && txn instanceof ParentTxn) {
      parentTxnEditor.setCurrentTransaction((ParentTxn)txn);
      // The panel contents are replaced only when the kind of transaction changes. Loading another
      // transaction of the same kind just refills the editor without a relayout. The identity
      // comparison works because the field only ever holds one of the two constants.
      if (currentTxnType != PARENT_TXN_CARD) {
        currentTxnType = PARENT_TXN_CARD;
        removeAll();
        add(parentTxnEditor, BorderLayout.CENTER);
        validate();
        repaint();
      }
    } else if (txn != null) {
      // Any non-null transaction that is not a ParentTxn is cast to SplitTxn and sent to the split
      // editor.
      splitTxnEditor.setCurrentTransaction((SplitTxn)txn);
      if (currentTxnType != SPLIT_TXN_CARD) {
        currentTxnType = SPLIT_TXN_CARD;
        removeAll();
        add(splitTxnEditor, BorderLayout.CENTER);
        validate();
        repaint();
      }
    } else {
      // A null clears the visible editor but leaves it showing and the type unchanged. Before any
      // transaction has been loaded it does nothing.
      if (currentTxnType == null) return;

      if (currentTxnType == SPLIT_TXN_CARD) {
        splitTxnEditor.setCurrentTransaction(null);
      } else {
        parentTxnEditor.setCurrentTransaction(null);
      }
    }
  }

  /**
   * Sets the value in the current editor.
   */
  public void setValue(long amount){
    getCurrentEditor().setValue(amount);
  }

  public void setDate(long date) {
    getCurrentEditor().setDate(date);
  }

  public void setTaxDate(long date) {
    getCurrentEditor().setTaxDate(date);
  }

  public void setCheckNumber(String checkNum) {
    getCurrentEditor().setCheckNumber(checkNum);
  }

  public void setPayee(String payee) {
    getCurrentEditor().setPayee(payee);
  }

  public void setMemo(String memo) {
    getCurrentEditor().setMemo(memo);
  }

  private TxnEditorInterface getCurrentEditor() {
    // With no transaction loaded, calls fall back to the parent editor, so setters called before
    // the first setCurrentTransaction reach the parent editor.
    return (currentTxnType == null || currentTxnType.equals(PARENT_TXN_CARD)) ? parentTxnEditor : splitTxnEditor;
  }

  public boolean isTransactionModified() {
    return getCurrentEditor().transactionModified();
  }

  public void preferencesUpdated() {
    parentTxnEditor.preferencesUpdated();
    splitTxnEditor.preferencesUpdated();
  }

  public boolean goingAway() {
    if (currentTxnType == null) return true;

    // if the transaction has been modified, we must ask the
    // user whether or not he wants to save the changes
    TxnEditorInterface currentEditor = getCurrentEditor();
    // A true result lets the view close. Yes saves and keeps the view open if the save fails, and
    // Cancel keeps it open. Any other answer discards the edits and leaves the decision to the
    // editor's own goingAway.
    if (currentEditor.transactionModified()){
      int answer = QuestionDialog.askQuestion(mdGUI.getStr("save_txn_changes?"),
                                              mdGUI.getStr("save_txn_changes?"),
                                              mdGUI,
                                              true
                                              );
      if (answer == JOptionPane.YES_OPTION){
        if (saveTransaction() == false){
          return false;
        }
      } else if (answer == JOptionPane.CANCEL_OPTION){
        return false;
      }
    }
    return currentEditor.goingAway();
  }

  public void goneAway() {
    // Both editors are notified because either may have been shown during this wrapper's life.
    parentTxnEditor.goneAway();
    splitTxnEditor.goneAway();
  }

  public boolean saveTransaction() {
    if (currentTxnType == null) return true;
    if (currentTxnType.equals(PARENT_TXN_CARD))
      return parentTxnEditor.saveTransaction(applyVAT);
    else
      return splitTxnEditor.saveTransaction();
  }
}

/*
 * Records transaction adds, changes and deletes as undoable edits, keeping up to 300. Each public
 * method builds an edit, applies it at once through its redo, then posts it through an
 * UndoableEditSupport whose listener is this manager, so it reaches addEdit, which also refreshes
 * the GUI's undo menus. Every edit finds the TransactionSet through the first transaction's root
 * account and uses that set for the whole batch. Redo and undo look transactions up by ID so they
 * act on the object the set actually holds.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class MDUndoManager extends UndoManager {

  private PelnoviaGUI mdGUI;
  private MDUndoManager thisManager;
  private UndoableEditSupport undoSupport;
  
  public MDUndoManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.thisManager = this;
    undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(thisManager);
    setLimit(300);
  }
  
  public void deleteTxn(AbstractTxn txn) {
    DelTxnEdit edit = new DelTxnEdit(txn);
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public void deleteTxns(AbstractTxn[] txns) {
    DelTxnEdit edit = new DelTxnEdit(txns);
    edit.redo();
    undoSupport.postEdit(edit);
  }
  
  public ParentTxn addTxn(ParentTxn txn) {
    if (txn==null) return null;
    // May return a different object than the one passed in when the set already held a transaction
    // with that ID.
    ParentTxn[] txns = addTxns(new ParentTxn[] { txn });
    return txns[0];
  }
  
  public ParentTxn[] addTxns(ParentTxn[] txns) {
    AddTxnEdit edit = new AddTxnEdit(txns);
    edit.redo();
    undoSupport.postEdit(edit);
    // This is the caller's own array, with entries replaced in place by stored objects during
    // redo.
    return edit.newTxns;
  }
  
  public void modifyTxn(ParentTxn origParent, ParentTxn modifiedTxn) {
    modifyTxns(new ParentTxn[] { origParent }, new ParentTxn[] { modifiedTxn });
  }
  
  public void modifyTxns(ParentTxn[] origParents, ParentTxn[] modifiedTxns) {
    ModTxnEdit edit = new ModTxnEdit(origParents, modifiedTxns);
    edit.redo();
    undoSupport.postEdit(edit);
  }
  
  /**
   * Every posted edit comes through here, so the undo and redo menu labels refresh after each
   * change.
   */
  public boolean addEdit(UndoableEdit anEdit) {
    boolean result = super.addEdit(anEdit);
    mdGUI.updateUndoMenus();
    return result;
  }

  private class AddTxnEdit extends AbstractUndoableEdit {
    ParentTxn[] newTxns;
    public AddTxnEdit(ParentTxn[] txns) {
      this.newTxns = txns;
    }
    public boolean canRedo() { return true; }
    public String getUndoPresentationName() {
      // The plural key is chosen for more than one transaction and "{num}" gets the count, for
      // example "undo_add_txns" with 3.
      String str = mdGUI.getStr(newTxns.length>1? 
                                "undo_add_txns" : "undo_add_txn");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newTxns.length));
    }
    public String getRedoPresentationName() {
      String str = mdGUI.getStr(newTxns.length>1? 
                                "redo_add_txns" : "redo_add_txn");      
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newTxns.length));
    }
    public void redo() {
      TransactionSet txns = null;
      for (int i=0; i<newTxns.length; i++) {
        if (txns==null) 
          txns = newTxns[i].getAccount().getRootAccount().getTransactionSet();
        long txnID = newTxns[i].getTxnId();
        // A negative ID marks a transaction never stored, so it is added as new. Otherwise it is
        // added again, and if the set holds another object with that ID, the values are copied
        // into that object, which replaces the array entry so a later undo removes the stored one.
        if (txnID < 0)
          txns.addNewTxn(newTxns[i]);
        else {
          AbstractTxn txn = txns.getTxnByID(txnID);
          ParentTxn realTxn = txn != null? txn.getParentTxn() : null;
          if (realTxn!=null && realTxn != newTxns[i]) {
        	  // the set holds a different object for this ID, so apply
        	  // the changes to that existing object and use it instead
        	  realTxn.takeValuesFrom(newTxns[i]);
        	newTxns[i] = realTxn;
          }   
          txns.addTxnAgain(newTxns[i]);
          
        }
      }
    }
    public void undo() {
      TransactionSet txns = null;
      for (int i=0; i<newTxns.length; i++) {
        if (txns==null) 
          txns = newTxns[i].getAccount().getRootAccount().getTransactionSet();
        txns.removeTxn(newTxns[i]);
      }
    }
    
  }
  
  
  private class ModTxnEdit extends AbstractUndoableEdit {
    private ParentTxn[] oldTxns;
    private ParentTxn[] newTxns;
    /**
     * oldTxns and newTxns are parallel arrays of equal length, matched by position.
     */
    ModTxnEdit(ParentTxn[] oldTxns, ParentTxn[] newTxns) {
      this.oldTxns = oldTxns;
      this.newTxns = newTxns;
    }
    public boolean canRedo() { return true; }
    
    public String getUndoPresentationName() {
      String str = mdGUI.getStr(oldTxns.length>1? 
                                "undo_mod_txns" : "undo_mod_txn");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxns.length));
    }
    public String getRedoPresentationName() {
      String str = mdGUI.getStr(oldTxns.length>1?
                   "redo_mod_txns" : "redo_mod_txn");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxns.length));
    }
    
    public void redo() {
      TransactionSet txns = null;
      for (int i=0; i<newTxns.length; i++) {
        if (txns==null) txns = newTxns[i].getAccount().getRootAccount().getTransactionSet();
        long txnID = newTxns[i].getTxnId();
        // look up the transaction in the set by its ID
        AbstractTxn txn = txnID<0? null :
        					txns.getTxnByID(txnID);
        ParentTxn realTxn = txn!=null? txn.getParentTxn() : null;
        // When the ID is not in the set or maps to this same object, a duplicate is stored as a
        // new transaction and another duplicate replaces the array entry, so the set never holds
        // the caller's object.
        if (realTxn==null || realTxn == newTxns[i]) {
        	// no distinct stored object: add a copy as a new transaction
          realTxn = newTxns[i].duplicate();
          txns.addNewTxn(realTxn);
          newTxns[i] = realTxn.duplicate();
        }
        else {
        	// apply the changes to the existing stored object
          realTxn.takeValuesFrom(newTxns[i]);
          txns.txnModified(realTxn);
        }
      }
    }
    
    public void undo() {
      TransactionSet txns = null;
      for (int i=0; i<newTxns.length; i++) {
        if (txns==null) txns = newTxns[i].getAccount().getRootAccount().getTransactionSet();
        // If the original has a negative ID it was never in the set, so undo only removes the
        // added transaction. Otherwise the stored object is reset to the original's values, or a
        // duplicate of the original is added if none is found.
        if (oldTxns[i].getTxnId()<0)
        	// the original was never stored, so just remove the new one
          txns.removeTxn(newTxns[i]);
        else {
          AbstractTxn currentTxn = txns.getTxnByID(newTxns[i].getTxnId());
          ParentTxn realTxn = null;
          if(currentTxn!=null && currentTxn instanceof ParentTxn) {
        	  realTxn = (ParentTxn) currentTxn;
          }
          if(realTxn==null) {
        	// restore the original by adding a copy of it
            realTxn = oldTxns[i].duplicate();
            txns.addNewTxn(realTxn);
            newTxns[i] = realTxn.duplicate();
          } else {
        	  // the transaction is already in the set, so revert its values
        	  realTxn.takeValuesFrom(oldTxns[i]);
        	  txns.txnModified(realTxn);
          }
        }
      }
    }
  }
    
  
  private class DelTxnEdit extends AbstractUndoableEdit {
    
    private ArrayList txns;
    
    DelTxnEdit(AbstractTxn txn) {
      txns = new ArrayList();
      txns.add(txn);
    }
    
    DelTxnEdit(AbstractTxn[] txns) {
      this.txns = new ArrayList(Arrays.asList(txns));
    }
  
    /**
     * Keeps the given list itself instead of copying it.
     */
    DelTxnEdit(ArrayList txns) {
      this.txns = txns;
    }
    
    public boolean canRedo() { return true; }
    
    public String getUndoPresentationName() {
      String str = mdGUI.getStr(txns.size()>1? 
                             "undo_del_txns" : "undo_del_txn");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(txns.size()));
    }
  
    public String getRedoPresentationName() {
      String str = mdGUI.getStr(txns.size()>1?
                                "redo_del_txns" : "redo_del_txn");    
      return StringUtils.replaceAll(str, "{num}", String.valueOf(txns.size()));
    }
  
    /**
     * Removes each transaction; undo puts the same objects back with addTxnAgain.
     */
    public void redo() {
      TransactionSet txnSet = null;
      Iterator it = txns.iterator();
      while (it.hasNext()) {
        AbstractTxn txn = (AbstractTxn) it.next();
        if (txnSet==null) txnSet = txn.getAccount().getRootAccount().getTransactionSet();
        txnSet.removeTxn(txn);
      }
    }
    
    public void undo() {
      TransactionSet txnSet = null;
      Iterator it = txns.iterator();
      while (it.hasNext()) {
        AbstractTxn txn = (AbstractTxn) it.next();
        if (txnSet==null) txnSet = txn.getAccount().getRootAccount().getTransactionSet();
        txnSet.addTxnAgain(txn);
      }
    }
    
  }
  
  
}

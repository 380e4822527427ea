package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.ShadowBorder;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Provides a wrapper around a TxnEditor panel and a SplitTxnEditor panel.
 * We use these two for regular and split transactions, so this class is here to
 * switch between them as the user selects different transactions.
 */
public class TxnEditorWrapper extends JPanel
{


  private PelnoviaGUI mdGUI;
  private SplitTxnEditor splitTxnEditor;
  private TxnEditor     parentTxnEditor;
  private boolean         applyVAT = false;

  private static final String PARENT_TXN_CARD = "p";
  private static final String SPLIT_TXN_CARD = "s";
  /**
   * This stays null until the first non-null transaction arrives, and after that it is always one
   * of the two card constants. It is compared both with equals and with ==, so it must only ever
   * be assigned from those constants.
   */
  private String currentTxnType = null;


	/** Creates the wrapper with a regular and a split transaction editor. */
  public TxnEditorWrapper(PelnoviaGUI mdGUI, RootAccount rootAcct)
  {
    this.mdGUI = mdGUI;
    splitTxnEditor = new SplitTxnEditor(mdGUI, rootAcct);
    parentTxnEditor = new TxnEditor(mdGUI, rootAcct);

    setLayout(new BorderLayout());
    // The regular editor is shown from the start, even though currentTxnType stays null.
    add(parentTxnEditor, BorderLayout.CENTER);
    setUseRaisedBorder( false );
  }

  public void setUseRaisedBorder(boolean raisedBorder ) {
    if (raisedBorder) {
      setOpaque( false );
      setBorder(new ShadowBorder());
    } else {
      setOpaque( true );
      setBorder(null);
    }
  }


  /** Sets the "Apply VAT" option, which allows the user to let the VAT transaction fields be reset.
        * It is off by default.
        */
  public void setApplyVAT(boolean applyIt)
  {
    applyVAT = applyIt;
  }

  public void setOnlineMode(boolean onlineMode) {
    parentTxnEditor.setOnlineMode(onlineMode);
  }


  public boolean getOnlineMode() {
    return parentTxnEditor.getOnlineMode();
  }

  /** returns true if the current transaction is a regular (non-split) transaction. */
  public boolean canApplyVAT()
  {
    return (currentTxnType!=null && currentTxnType.equals(PARENT_TXN_CARD));
  }


  /** Request that the transaction editor get focus, and put the cursor in the most convenient location. */
  public void requestFocus()
  {
		if(currentTxnType == null) return;
    else if(currentTxnType.equals(SPLIT_TXN_CARD) )
      splitTxnEditor.requestFocus();
    else
      parentTxnEditor.requestFocus();
  }

  /** Get the transaction this editor is showing, which is always the same one set
   * through setCurrentTransaction. If setCurrentTransaction is set to a new transaction,
   * without clearing the old one, the results of this are undefined. */
  public AbstractTxn getCurrentTransaction()
  {
		if(currentTxnType == null)
			return null;
    else if(currentTxnType.equals(SPLIT_TXN_CARD) )
      return splitTxnEditor.getCurrentTransaction();
    else
      return parentTxnEditor.getCurrentTransaction();
	}


  /** Set the transaction we're editing to the given value. */
  public void setCurrentTransaction(AbstractTxn t)
  {
		// Check for proper transaction type
		if( t != null && t instanceof ParentTxn)
		{
			parentTxnEditor.setCurrentTransaction((ParentTxn)t);

      // The panel is swapped only when the transaction type changes. Another transaction of the
      // same type just reloads the editor that is already showing.
      if (currentTxnType!=PARENT_TXN_CARD) {
        currentTxnType=PARENT_TXN_CARD;
	      removeAll();
	      add(parentTxnEditor, BorderLayout.CENTER);
        validate();
        repaint();
      }
		} else if( t != null )
		{
			// Any non-null transaction that is not a ParentTxn is cast to SplitTxn, so callers
			// must pass one of those two kinds.
			splitTxnEditor.setCurrentTransaction((SplitTxn)t);

      if (currentTxnType!=SPLIT_TXN_CARD) {
        currentTxnType=SPLIT_TXN_CARD;
	      removeAll();
	      add(splitTxnEditor, BorderLayout.CENTER);
        validate();
        repaint();
      }
		} else if( currentTxnType == null)
			return;
		else if(currentTxnType == SPLIT_TXN_CARD)
			splitTxnEditor.setCurrentTransaction(null);
		else
			parentTxnEditor.setCurrentTransaction(null);
	} // setCurrentTransaction()


  /** Sets the amount for this transaction. */
  public void setValue(long amount)
  {
    getCurrentEditor().setValue(amount);
  }

  /** Sets the date field for this transaction in the current editor. */
	public void setDate(long date)
  {
    getCurrentEditor().setDate(date);
  }


	/** Sets the tax date field for this transaction in the current editor. */
  public void setTaxDate(long date)
  {
    getCurrentEditor().setTaxDate(date);
	}


	/** Sets the check number field for this transaction in the current editor. */
  public void setCheckNumber(String checkNum)
  {
    getCurrentEditor().setCheckNumber(checkNum);
	}


	/** Sets the payee field for this transaction in the current editor. */
  public void setPayee(String payee)
  {
    getCurrentEditor().setPayee(payee);
	}

	/** Sets the memo field for this transaction in the current editor. */
  public void setMemo(String memo)
  {
    getCurrentEditor().setMemo(memo);
	}

  private TxnEditorInterface getCurrentEditor()
  {
    // Before any transaction has been set, the setters go to the regular editor.
    return (currentTxnType==null || currentTxnType.equals(PARENT_TXN_CARD) ?
      (TxnEditorInterface)parentTxnEditor :
      (TxnEditorInterface)splitTxnEditor);
  }

  public boolean isTransactionModified()
  {
    return getCurrentEditor().transactionModified();
  } // isTransactionModified()


  /** Tell the Txn Editor that preferences have been updated. */
  public void preferencesUpdated()
  {
    parentTxnEditor.preferencesUpdated();
    splitTxnEditor.preferencesUpdated();
  } // preferencesUpdated()


  public boolean goingAway() {

    if (currentTxnType == null)
      return true;	// nothing to do

    TxnEditorInterface currentEditor = getCurrentEditor();
    if (currentEditor.transactionModified()) {
      int answer = QuestionDialog.askQuestion(mdGUI.getStr("save_txn_changes?"), mdGUI.getStr("save_txn_changes?"), mdGUI, true);
      // 0 = save the changes, 2 = cancel
      if (answer==QuestionDialog.ANSWER_YES) {
        // A failed save keeps the editor open. Any answer other than 0 or 2 discards the changes
        // and continues.
        if (!saveTransaction()) {
          return false;
        }
      } else if (answer == QuestionDialog.ANSWER_CANCEL) {
        return false;
      }
    }
    // The current editor still gets the final say after the changes are saved or discarded.
    return currentEditor.goingAway();
  }

  public void goneAway() {
    // Both editors are released, whichever one is showing.
    parentTxnEditor.goneAway();
    splitTxnEditor.goneAway();
  }


  public boolean saveTransaction() {
    if (currentTxnType == null)
      return true; // nothing needs to be saved
    if(currentTxnType.equals(PARENT_TXN_CARD))
      return parentTxnEditor.saveTransaction(applyVAT);
    else
      return splitTxnEditor.saveTransaction();
  }

} // class TxnEditorWrapper

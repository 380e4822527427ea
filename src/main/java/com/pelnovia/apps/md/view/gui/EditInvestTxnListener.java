/*
 * Callback contract: implementers receive the editor and its transaction through doneEditing.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

public abstract interface EditInvestTxnListener {
    public abstract void doneEditing(InvestTransactionEditor editor, AbstractTxn txn);
}

package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

/**
 * A simple interface for when a Txn is recorded, deleted, or discarded.
 */
public interface EditTransactionListener {

	public void txnRecorded(AbstractTxn txn);
	
	public void txnDeleted(AbstractTxn txn);
	
	/**
	 * Called when edits are discarded; no transaction is passed.
	 */
	public void cancelEdits();

	/**
	 * EditTxnPanel's form: txn was saved by the editor; createNew asks for a new transaction to be
	 * started afterwards. By default this is txnRecorded.
	 */
	public default void recordTransaction(AbstractTxn txn, boolean createNew) {
		txnRecorded(txn);
	}

}

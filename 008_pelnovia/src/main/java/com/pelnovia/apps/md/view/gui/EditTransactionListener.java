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

}

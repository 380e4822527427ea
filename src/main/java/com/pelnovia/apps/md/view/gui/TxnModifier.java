/*
 * Declares a single callback that is handed an AbstractTxn to act on.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

public interface TxnModifier {

	public void modifyTxn(AbstractTxn txn);
	
}

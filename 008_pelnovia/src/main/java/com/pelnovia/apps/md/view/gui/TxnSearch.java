package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

/**
 * One search criterion: decides whether a single transaction belongs in the results.
 */
public interface TxnSearch 
{
	public boolean matches(AbstractTxn txn);
}

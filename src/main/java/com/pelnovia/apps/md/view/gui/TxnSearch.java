package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Txn;

/**
 * One search criterion: decides whether a single transaction belongs in the results.
 */
public interface TxnSearch 
{
	public boolean matches(Txn txn);

	/** True when the search lets every transaction through (no criterion set). */
	public boolean matchesAll();
}

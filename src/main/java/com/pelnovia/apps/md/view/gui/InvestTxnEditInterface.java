package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * <p><b>This interface is supported by all transaction editor panels.</b></p>
 *
 */
public interface InvestTxnEditInterface
{

	/**
	 * Called whenever this editor should begin editing a new transaction.
	 */
	public abstract void beginEditing(AbstractTxn txn);

	/**
	 * Called whenever this editor should save the changes to the
	 * displayed transaction and still continue editing it.
	 */
	public abstract void commitEdits();

	/**
	 * Called once the containing window has closed; implementations release listeners here.
	 */
	public abstract void goneAway();

	/**
	 * Returning false vetoes closing the containing window.
	 */
	public abstract boolean goingAway();

	/**
	 * Returns the relevant component of the transaction editor.
	 */
	public abstract JComponent getPanel();

	/**
	 * Sets the background color of the editor component.
	 */
	public abstract void setBackground(Color bgColor);

	/**
	 * Sets the security used by the current investment transaction.
	 */
	public void setSecurity(SecurityAccount acct);
	
	/**
	 * Checks whether the user input in the editor fields is valid.
	 * Returns true if the input is valid.
	 */
	public boolean inputCheck();
	
	/**
	 * Returns a StreamTable of any unsaved edits.
	 */
	public StreamTable getEdits();
	
	/**
	 * Sets unsaved edits from a StreamTable.
	 */
	public void setEdits(StreamTable edits);
	
	/**
	 * Sets whether the editor is in online mode.
	 */
	public void setOnlineMode(boolean isOnline);
	
	/**
	 * Returns whether the editor is in online mode.
	 */
	public boolean getOnlineMode();
}

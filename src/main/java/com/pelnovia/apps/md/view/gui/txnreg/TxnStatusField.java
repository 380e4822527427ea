/*
 * Wraps a StatusButton as a register edit field and passes status reads and writes, focus checks
 * and enabled state to the button. Inside the register, the button drops its border and paints its
 * own background.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.StatusButton;

import javax.swing.JComponent;

public class TxnStatusField
	implements TxnEditField
{
	/**
	 * The component to use for editing the status.
	 */
	private StatusButton statusButton;

	public TxnStatusField(PelnoviaGUI mdGUI) {
		statusButton = new StatusButton(mdGUI);
	}

	public boolean hasEditFocus() {
		return statusButton.hasFocus();
	}

	public byte getStatus() {
		return statusButton.getStatus();
	}

	public void setStatus(byte newStatus) {
		statusButton.setStatus(newStatus);
	}


	@Override
	public JComponent getComponent() {
		return statusButton;
	}


	@Override
	public void configureForRegister(RegTxnEditor editor) {
		statusButton.setBorder(null);
		statusButton.setOpaque(true);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		//nothing
	}

	@Override
	public void setEnabled(boolean v) {
		statusButton.setEnabled(v);
	}

}

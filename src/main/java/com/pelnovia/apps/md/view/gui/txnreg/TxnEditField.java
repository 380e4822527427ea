package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import javax.swing.JComponent;

/**
 * Contract for every editor placed in a register row: its component, a focus test, a preference
 * refresh, register-specific setup and enabling.
 */
public abstract interface TxnEditField {

  public abstract JComponent getComponent();

  public abstract boolean hasEditFocus();

  public abstract void preferencesUpdated(PelnoviaGUI mdGUI);

  public abstract void configureForRegister(RegTxnEditor editor);

  public abstract void setEnabled(boolean enabled);
}

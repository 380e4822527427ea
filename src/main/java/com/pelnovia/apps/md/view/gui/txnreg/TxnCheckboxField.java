/*
 * Wraps a small "apply_vat" checkbox for the transaction edit area. It is driven by an MDAction,
 * which supplies its label and is refreshed when preferences change. Its font is two points
 * smaller than the default, and it gets a white, opaque background when placed in a register.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Used within txn edit area.
 */
public class TxnCheckboxField
  implements TxnEditField
{

  private JCheckBox checkbox;
  private MDAction  checkboxAction;


  public TxnCheckboxField(PelnoviaGUI mdGUI) 
  {
    // The action supplies the checkbox label; preferencesUpdated refreshes that action.
    this.checkboxAction = new MDAction(mdGUI, "apply_vat", "apply_vat", null);
    this.checkbox = new JCheckBox(checkboxAction);
    
    Font f = checkbox.getFont();
    // slightly smaller than the default font
    checkbox.setFont(new Font(f.getName(), f.getStyle(), f.getSize()-2)); 
  }

  /** Implements TxnEditField. */
  public boolean hasEditFocus() {
    return checkbox.hasFocus();
  }

  public void setEnabled(boolean enabled) {
    checkbox.setEnabled(enabled);
  }
  
  public boolean isSelected() {
    return checkbox.isSelected();
  }
  public void setSelected(boolean selected) {
    checkbox.setSelected(selected);
  }

  /** Implements TxnEditField to display. */
  public JComponent getComponent() {
    return checkbox;
  }

  public void configureForRegister(RegTxnEditor editor) {
    // An opaque white background makes the checkbox fill its register cell.
    checkbox.setBackground(Color.white);
    checkbox.setOpaque(true);
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    checkboxAction.preferencesUpdated();
  }

}

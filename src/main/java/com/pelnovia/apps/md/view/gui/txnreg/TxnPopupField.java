/*
 * Adapts a PopupSelector to the register's edit-field interface, passing each call straight to the
 * selector built from the given items. Selection, listeners, renderer, placeholder and enabled
 * state all live on the selector. configureForRegister switches the selector into register mode
 * with the owning editor.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

/**
 * An edit field that lets the user choose from a popup list of items.
 */

public class TxnPopupField
	implements TxnEditField
{
	/**
	 * The popup selector component.
	 */
	private PopupSelector choice;

	public TxnPopupField(PelnoviaGUI mdGUI, Object[] items) {
		choice = new PopupSelector(mdGUI, items);
	}

	public void setNullEntryLabel(String nullEntryString) {
		choice.setNullEntryLabel(nullEntryString);
	}

	public boolean hasEditFocus() {
		return choice.hasFocus();
	}


	public void setPopupEntryRenderer(ListCellRenderer renderer) {
		choice.setRenderer(renderer);
	}

	public void addItemListener(ItemListener il) {
		choice.addItemListener(il);
	}

	public void removeItemListener(ItemListener il) {
		choice.removeItemListener(il);
	}

	/**
	 * Replaces the choices on the same selector object that getComponent returns, rather than
	 * building a new one.
	 */
	public void setPopupItems(Object[] items) {
		choice.setSelectableItems(items);
	}

	public Object getSelectedItem() {
		return choice.getSelectedItem();
	}

	public void setSelectedItem(Object newObj) {
		choice.setSelectedItem(newObj);
	}

	public int getSelectedIndex() {
		return choice.getSelectedIndex();
	}

	public void setSelectedIndex(int idx) {
		choice.setSelectedIndex(idx);
	}


	@Override
	public JComponent getComponent() {
		return choice;
	}


	@Override
	public void configureForRegister(RegTxnEditor editor) {
		choice.setRegisterMode(editor);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		//nothing
	}

	@Override
	public void setEnabled(boolean v) {
		choice.setEnabled(v);
	}

}

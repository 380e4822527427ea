/*
 * Serves one list of entries both as the table model and as the table's selection model, so the
 * check flag in each row is the selection. Rows are appended through add and cleared by reset.
 * Writing a Boolean to the check column updates the entry, repaints that row and reports the
 * change to the controller. The selection queries scan the entries' flags. Anchor and lead are
 * only stored, and the interval, listener and mode setters leave all state unchanged.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class AccountSelectListTableModel 
extends AbstractTableModel
implements ListSelectionModel {

	/**
	 * These positions are used both by getValueAt and by the view's column setup, and they must
	 * stay in step with the order in buildColumns.
	 */
	static final int SEL_INDEX = 0;
	static final int NAME_INDEX = 1;
	static final int TYPE_INDEX = 2;
	
	private final List<AccountSelectListTableEntry> _data;
	private final List<String> _columns;
	private final AccountSelectListController _controller;
	/**
	 * The value -1 means no anchor or lead has been set. The table's mouse handling reads and
	 * writes the lead through the selection model methods below.
	 */
	private int _anchorIndex = -1;
	private int _leadIndex = -1;
	
	AccountSelectListTableModel(AccountSelectListController controller) {
		_controller = controller;
		_data = new ArrayList<AccountSelectListTableEntry>();
		_columns = new ArrayList<String>();
		buildColumns(_controller.getResourceProvider());
	}

	AccountSelectListTableEntry getEntry(int row) {
		return _data.get(row);
	}
	
	void reset() {
		_data.clear();
	}
	
	/**
	 * The new row's index is the size before the append, so the insert event covers just that row.
	 * For example, with 5 rows the event reports 5..5. With fireEvent false no event is sent for
	 * the row.
	 */
	AccountSelectListTableEntry add(
		Account account, 
		String plainName,
		String fullName, 
		String type, 
		int accountId, 
		int accountType,
		boolean fireEvent)
	{
		int n = _data.size();
		AccountSelectListTableEntry e = 
			new AccountSelectListTableEntry(account, plainName, fullName, type, accountId, accountType);
		_data.add(e);
		if (fireEvent) {
			fireTableRowsInserted(n,n);
		}
		return e;
	}
	
	/**
	 * This is a linear scan that compares boxed ids by value. It returns -1 when no entry has the
	 * id.
	 */
	int getIndexOfAccountId(Integer accountId) {
		for (int i = 0; i < _data.size(); i++ ) {
			if (_data.get(i).getAccountId().equals(accountId)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 0;
	}

	public int getRowCount() {
		return _data.size();
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == 0 ? Boolean.class : String.class;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		AccountSelectListTableEntry data = _data.get(rowIndex);
		switch (columnIndex) {
		case SEL_INDEX:
			return data.isSelected();
		case NAME_INDEX:
			Account acct = data.getAccount();
			// The name column gives the Account object when the entry has one and falls back to
			// the indented name string, so the renderer must handle both.
			return acct != null ? acct :  data.getName();
		case TYPE_INDEX:
			return data.getType();
		default:
			return "";
		}
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		super.setValueAt(aValue, rowIndex, columnIndex);
		// Only the check column is written, and a value that is not a Boolean is ignored. The
		// entry's flag changes before the repaint and the controller notice, so both of them see
		// the new state.
		if (columnIndex == SEL_INDEX) {
			if (aValue instanceof Boolean) {
				AccountSelectListTableEntry entry = _data.get(rowIndex);
				boolean isSelected = (Boolean)(aValue);
				entry.setSelected(isSelected);
				
				// some data in this entry has changed; ask the table to redraw it
				//  this would usually indicate some other column in the row has been changed
				//  but here it indicates the 'selected' column has been changed
				fireTableRowsUpdated(rowIndex,rowIndex);
				_controller.fireSelectionChanged(entry.getAccountId(),isSelected);
			}
		}
	}
	
	@Override
	public String getColumnName(int column) {
		return _columns.get(column);
	}

	@Override
	public int findColumn(String columnName) {
		for (int i=0; i<_columns.size(); i++) {
			// The match is exact and case-sensitive against the localized header text, and -1
			// means not found.
			if (_columns.get(i).compareTo(columnName) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The order here must match SEL_INDEX, NAME_INDEX and TYPE_INDEX, because getColumnName looks
	 * up columns by position.
	 */
	private void buildColumns(MDResourceProvider resources) {
		_columns.add(""); // selected
		_columns.add(resources.getStr("account_name")); // name
		_columns.add(resources.getStr("type")); // type
	}
	
	/////////////////////////////////////////////////////////////
	// ListSelectionModel method implementations
	/////////////////////////////////////////////////////////////
	
	public void setSelectionInterval(int index0, int index1) {}
	
	public void addSelectionInterval(int index0, int index1) {}
	
	public void removeSelectionInterval(int index0, int index1) {}
	
	/**
	 * This scans from the first row and gives the lowest checked row or -1. isSelectionEmpty
	 * relies on that -1.
	 */
	public int getMinSelectionIndex() {
		for (int i=0; i < _data.size(); i++) {
			if (_data.get(i).isSelected()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The mirror scan from the last row gives the highest checked row.
	 */
	public int getMaxSelectionIndex() {
		for (int i=_data.size()-1; i >= 0; i--) {
			if (_data.get(i).isSelected()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An index out of range gives false instead of throwing, so callers may pass -1.
	 */
	public boolean isSelectedIndex(int index) {
		if (index < 0 || index >= _data.size()) {
			return false;
		}
		return _data.get(index).isSelected();
	}
	
	public int getAnchorSelectionIndex() {
		return _anchorIndex;
	}
	
	public void setAnchorSelectionIndex(int index) {
		_anchorIndex = index;
	}
	
	public int getLeadSelectionIndex() {
		return _leadIndex;
	}
	
	public void setLeadSelectionIndex(int index) {
		_leadIndex = index;
	}
	
	public void clearSelection() { 
	}
	
	public boolean isSelectionEmpty() {
		return (getMinSelectionIndex() == -1);
	}
	
	public void insertIndexInterval(int index, int length, boolean before) { 
	}
	
	public void removeIndexInterval(int index0, int index1) { 
	}
	
	public void setValueIsAdjusting(boolean valueIsAdjusting) {
	}
	
	public boolean getValueIsAdjusting() {
		return false;
	}
	
	public void setSelectionMode(int selectionMode) {
	}
	
	/**
	 * This always reports multiple intervals, since any mix of rows can be checked.
	 */
	public int getSelectionMode() {
		return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	}
	
	public void addListSelectionListener(ListSelectionListener l) {
	}
	
	public void removeListSelectionListener(ListSelectionListener l) {
	}
}

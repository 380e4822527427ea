package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.lang.InvalidArgumentException;

import java.util.List;
import java.util.Objects;

/**
 * Immutable class Table Column Identity object for looking up table column
 * properties for a GridColumnModel.
 */
public final class TableColumnIdentity {
	private final int index;
	private final String name;
	private final String label;
	private final String formattedString;

    /**
     * Constructor
     *
     * @param index The column index.
     * @param name  Column property name.
     * @param label Column name label.
     * @throws InvalidArgumentException
     */
    public TableColumnIdentity(int index, String name, String label) {
        super();
        InvalidArgumentException.throwIfNullOrBlank(name, "name");
        InvalidArgumentException.throwIfNullOrBlank(label, "label");
        this.index = index;
        this.name = name;
        this.label = label;
        // All fields are final, so the text is built once here and returned unchanged by
        // toString().
        this.formattedString = "Table Column Identity: [index=" + index + ", name=" + name + ",label=" + label + "]";
    }

    /**
     * Convenience static method to return a TableColumnIdentity object from a list of
     * TableColumnIdentity objects, when the column propertyName matches. Case must match.
     * 
     * @param tableColumnIdentities List of TableColumnIdentity instances.
     * @param propertyName Column propertyName to match.
     * @return {@link TableColumnIdentity}
     */
    public static TableColumnIdentity getTableColumnIdentity(List<TableColumnIdentity> tableColumnIdentities, String propertyName) {
    	// Linear scan where the first match wins and the match is case-sensitive. Returns null
    	// when nothing matches or the list is empty.
    	for(TableColumnIdentity tci : tableColumnIdentities) {
    		if (tci.getName().equals(propertyName))
    			return tci;
    	}
    	return null;
    }
    
	public final int getIndex() {
		return index;
	}
	
	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableColumnIdentity))
			return false;
		
		TableColumnIdentity that = (TableColumnIdentity)obj;
		// The int index is autoboxed, so this compares its value.
		return Objects.equals(this.index, that.index) &&
				Objects.equals(this.name, that.name) &&
				Objects.equals(this.label, that.label);
	}

	@Override
	public int hashCode() {
		// All three fields compared in equals feed the hash, so equal identities always hash
		// equally. Because the terms are summed, the hash does not depend on field order.
		int result = 17;
		result += 37 * Objects.hashCode(this.index);
		result += 37 * Objects.hashCode(this.name);
		result += 37 * Objects.hashCode(this.label);
		return result;
	}

	@Override
	public String toString() {
		return formattedString;
	}
}

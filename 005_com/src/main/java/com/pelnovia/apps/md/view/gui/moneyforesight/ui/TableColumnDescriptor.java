package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.InvalidArgumentException;

import java.util.Comparator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * {@link javax.swing.table.TableColumn} descriptor.
 */
public class TableColumnDescriptor {
	
	private final String propertyName;
	private final String columnLabel;
    private final Class<?> columnClass;
    private final Comparator<?> columnComparator;
    private final TableCellRenderer cellRenderer;
    private final TableCellEditor cellEditor;
    private final TableCellRenderer columnHeaderRenderer;
    private final TableCellEditor columnHeaderCellEditor;
    /**
     * Integer rather than int, so null can stand for "no preferred width set".
     */
    private final Integer preferredColumnWidth;
	private final boolean editable;
	
	/**
	 * Only the Builder can call this. propertyName and columnLabel go through throwIfNullOrBlank
	 * and columnClass through throwIfNull. Every other part is stored as given and may be null.
	 */
	private TableColumnDescriptor(String propertyName, 
			String columnLabel, 
			Class<?> columnClass,
			Comparator<?> columnComparator,
	        TableCellRenderer cellRenderer, 
	        TableCellEditor cellEditor, 
	        TableCellRenderer columnHeaderRenderer,
	        TableCellEditor columnHeaderCellEditor,
	        Integer preferredColumnWidth,
			boolean editable) {
		super();
		InvalidArgumentException.throwIfNullOrBlank(propertyName, "propertyName");
		InvalidArgumentException.throwIfNullOrBlank(columnLabel, "columnLabel");
		NullArgumentException.throwIfNull(columnClass, "columnClass");
		this.propertyName = propertyName;
		this.columnLabel = columnLabel;
        this.columnClass = columnClass;
        this.columnComparator = columnComparator;
        this.cellRenderer = cellRenderer;
        this.cellEditor = cellEditor;
        this.columnHeaderRenderer = columnHeaderRenderer;
        this.columnHeaderCellEditor = columnHeaderCellEditor;
        this.preferredColumnWidth = preferredColumnWidth;
		this.editable = editable;
	}

	public final String getPropertyName() {
		return propertyName;
	}

	public final String getColumnLabel() {
		return columnLabel;
	}

	public final Class<?> getColumnClass() {
		return columnClass;
	}

	public final Comparator<?> getColumnComparator() {
		return columnComparator;
	}

	public final TableCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public final TableCellEditor getCellEditor() {
		return cellEditor;
	}

	public final TableCellRenderer getColumnHeaderRenderer() {
		return columnHeaderRenderer;
	}

	public final TableCellEditor getColumnHeaderCellEditor() {
		return columnHeaderCellEditor;
	}

	public Integer getPreferredColumnWidth() {
		return preferredColumnWidth;
	}

	public boolean isEditable() {
		return editable;
	}


	/**
	 * Fluent builder for {@link TableColumnDescriptor} immutable class.
	 */
	public static class Builder {
		private final String propertyName;
		private final String columnLabel;
        /**
         * Defaults to Object.class, so a builder that never sets a class still passes the
         * constructor's non-null check on columnClass.
         */
        private Class<?> columnClass = Object.class;
        private Comparator<?> columnComparator;
        private TableCellRenderer cellRenderer;
        private TableCellEditor cellEditor;
        private TableCellRenderer columnHeaderRenderer;
        private TableCellEditor columnHeaderCellEditor;
        private Integer columnWidth;
		/**
		 * Columns are read-only unless editable(true) is called.
		 */
		private boolean editable;

		/**
		 * Nothing is checked here. A null or blank name or label is only rejected when build()
		 * runs.
		 */
		public Builder(String propertyName, String columnLabel) {
			this.propertyName = propertyName;
			this.columnLabel = columnLabel;
		}
		
		/**
		 * Each call creates a new descriptor from the builder's current state. Setter calls made
		 * afterwards do not change descriptors already built.
		 */
		public TableColumnDescriptor build() {
			return new TableColumnDescriptor(propertyName, 
					columnLabel, 
					columnClass, 
					columnComparator,
					cellRenderer, 
					cellEditor, 
					columnHeaderRenderer, 
					columnHeaderCellEditor,
					columnWidth,
					editable);
		}
		
		/** 
		 * Set column class.
		 * 
		 * @param columnClass Set to {@link Object} class if null.
		 * @return This builder.
		 */
		public Builder columnClass(Class<?> columnClass) {
			// Null is mapped back to Object.class instead of being stored, which keeps build()
			// from failing on the columnClass check.
			if (columnClass == null)
				this.columnClass = Object.class;
			else
				this.columnClass = columnClass;
			return this;
		}
		
		/** 
		 * Set column sort comparator.
		 * 
		 * @param columnComparator Column comparator.
		 * @return This builder.
		 */
		public Builder comparator(Comparator<?> columnComparator) {
			this.columnComparator = columnComparator;
			return this;
		}
		
		/**
		 * Set the column cell renderer.
		 * @param cellRenderer Cell renderer.
		 * @return This builder.
		 */
		public Builder cellRenderer(TableCellRenderer cellRenderer) {
			this.cellRenderer = cellRenderer;
			return this;
		}
		
		/**
		 * Set the column cell editor.
		 * @param cellEditor Cell editor.
		 * @return This builder.
		 */
		public Builder cellEditor(TableCellEditor cellEditor) {
			this.cellEditor = cellEditor;
			return this;
		}

		/**
		 * Set the column header renderer.
		 * @param columnHeaderRenderer Column header renderer.
		 * @return This builder.
		 */
		public Builder headerRenderer(TableCellRenderer columnHeaderRenderer) {
			this.columnHeaderRenderer = columnHeaderRenderer;
			return this;
		}
		
		/**
		 * Set the column header cell editor.
		 * @param columnHeaderCellEditor Column header editor. May be null or may be a valid editor.
		 * @return This builder.
		 */
		public Builder headerCellEditor(TableCellEditor columnHeaderCellEditor) {
			this.columnHeaderCellEditor = columnHeaderCellEditor;
			return this;
		}
		
		/**
		 * Set the preferred column width.
		 * 
		 * @param columnWidth Column width. May be null.
		 * @return This builder.
		 */
		public Builder preferredColumnWidth(Integer columnWidth) {
			this.columnWidth = columnWidth;
			return this;
		}
		
		/** 
		 * Set to true if the cell is editable.
		 * 
		 * @param editable True if editable.
		 * @return This builder.
		 */
		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}
	}
}

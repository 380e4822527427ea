/*
 * Holds a tabular report's title, subtitle, URI, column names with a weight and maximum width per
 * column, and an ordered list of rows. The column arrays are sized once from the names given to
 * the constructor, so column indexes must stay below that count. Layout code reads the weights, or
 * a total that is either set explicitly or summed from them.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import java.util.Vector;

public class Report {
	
	private String title = "";
	private String subTitle = "";
	private String reportURI = null;
	private int[] columnWeights;
	private int[] maxColumnWidths;
	private String[] columnNames;
	private Vector<RecordRow> rows = new Vector<RecordRow>();
	/**
	 * -1 means no explicit total has been set, so getTotalWeight sums the column weights instead.
	 */
	private int totalWeight = -1;
	public Object reference = null;
	
	public Report(String[] columnNames) {
		this.columnNames = columnNames;
		this.columnWeights = new int[columnNames.length];
		this.maxColumnWidths = new int[columnNames.length];
		// Every column starts at weight 10 and max width -1; for example, three columns give a
		// total weight of 30.
		for(int i=0; i<columnWeights.length; i++) {
			this.columnWeights[i] = 10;
			this.maxColumnWidths[i] = -1;
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	public void setURI(String uri) {
		this.reportURI = uri;
	}

	public String getURI() {
		return reportURI;
	}
	
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public String getSubTitle() {
		return subTitle;
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}
	
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	public void setTotalWeight(int newTotalWeight) {
		totalWeight = newTotalWeight;
	}

	public int getTotalWeight() {
		// Setting -1 again through setTotalWeight brings back the summed total.
		if(totalWeight != -1) return totalWeight;
		int totw = 0;
		for(int c=0; c<getColumnCount(); c++) {
			totw += getColumnWeight(c);
		}
		return totw;
	}
	
	/**
	 * Returns the array itself, so changes made by callers alter this report's weights.
	 */
	public int[] getColumnWeightList() {
		return columnWeights;
	}
	
	public int getColumnWeight(int col) {
		return columnWeights[col];
	}

	public int getMaxColumnWidth(int col) {
		return maxColumnWidths[col];
	}
	
	public void setMaxColumnWidth(int col, int maxWidth) {
		this.maxColumnWidths[col] = maxWidth;
	}

	public void setColumnWeight(int col, int weight) {
		columnWeights[col] = weight;
	}
	
	public int getRowCount() {
		return rows.size();
	}
	
	public RecordRow getRow(int i) {
		return (RecordRow)rows.elementAt(i);
	}
	
	public void addRow(RecordRow row) {
		rows.addElement(row);
	}
	
	public void removeRow(int rowIndex) {
		rows.remove(rowIndex);
	}
	
	/**
	 * where may equal getRowCount to append; a larger or negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void insertRow(RecordRow row, int where) {
		rows.insertElementAt(row, where);
	}
	
}

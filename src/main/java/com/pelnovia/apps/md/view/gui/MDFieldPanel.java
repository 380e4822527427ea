/*
 * Places label and field pairs in a GridBagLayout, keeping a current row and a base column that
 * the addRow overloads and incrementColumn move forward. Each logical column takes three grid
 * columns: the label at base+0, the field at base+1 and a horizontal spacer at base+2. String
 * labels become JLabels through the GUI's resources before layout.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JPanel with GridBagLayout containing a large-ish field and a label. If you
 * use this with just two components, it's a one-column layout. But you also
 * can start a new row to display more fields,
 * 
 * Call incrementColumn to go to the next logical column.
 */
public class MDFieldPanel extends JPanel {

	private static final int LABEL_X = 0;
	private static final int FIELD_X = 1;

	protected final PelnoviaGUI mdGUI;
	private int row, column;

	public MDFieldPanel(PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		row = column = 0;
	}

	public void incrementRow(int numRows) {
		// Math.max makes a rowSpan of 0 (a plain, non-filling row) still advance one row, while a
		// rowSpan of 3 advances three.
		row += Math.max(1, numRows);
	}

	public void incrementColumn() {
		// Ends the current column with an 8px strut in its field cell. It then moves the base by
		// three, so going from 0 to 3 puts the 16px spacer at grid column 2, row 0.
		addRow((Component) null, Box.createVerticalStrut(8));
		column += 3;
		row = 0;
		add(Box.createHorizontalStrut(16), GridC.getc(column - 1, row));
	}

	public void addRow(String label, Component fieldComponent) {
		addRow(label, fieldComponent, false);
	}

	public void addRow(String label, Component fieldComponent, boolean fillY) {
		addRow((label == null) ? null : new JLabel(mdGUI.getResources().labelify(label)), fieldComponent, fillY);
	}

	public void addRow(Component labelComponent, Component fieldComponent) {
		addRow(labelComponent, fieldComponent, false);
	}

	public void addRow(Component labelComponent, Component fieldComponent, boolean fillY) {
		addRow(labelComponent, fieldComponent, (fillY ? 1 : 0));
	}

	public void addRow(Component labelComponent, Component fieldComponent, int rowSpan) {
		if (labelComponent != null) {
			GridC c = GridC.getc(column + LABEL_X, row).label();
			// A positive rowSpan means the field will fill both ways, so the label is pinned
			// north-east with a 3px inset to line up with the field's top.
			if (rowSpan > 0)
				c.northEast().topInset(3);
			add(labelComponent, c);
		}
		if (fieldComponent != null) {
			GridC c = GridC.getc(column + FIELD_X, row).field();
			if (rowSpan > 1)
				c.rowspan(rowSpan);
			if (rowSpan > 0)
				c.fillboth();
			add(fieldComponent, c);
		}
		incrementRow(rowSpan);
	}

	/**
	 * Unlike the other overloads, this one never advances the row, so callers must call
	 * incrementRow themselves.
	 */
	public void addRow(Component labelComponent, Component fieldComponent, GridC fieldC) {
		fieldC = fieldC.copy();

		if (labelComponent != null) {
			add(labelComponent, GridC.getc(column + LABEL_X, row).label().north().topInset(3));
		}
		if (fieldComponent != null) {
			add(fieldComponent, fieldC.xy(column + FIELD_X, row));
		}
	}

}

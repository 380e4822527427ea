/*
 * Wraps a JLabel as a register edit field that draws a grey placeholder string while the label is
 * empty and unfocused. The label subclass repaints on focus gain and loss only when a placeholder
 * is set, so the hint appears and disappears as focus moves. setNullEntryLabel stores the hint and
 * repaints at once.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class TxnLabelField
	implements TxnEditField
{
	/**
	 * The label component displayed by this field.
	 */
	private JLabel theLabel;


	public TxnLabelField(PelnoviaGUI mdGUI) {
		// setup the description label
		this.theLabel = new JLabel("") {

			@Override
			protected void processFocusEvent(FocusEvent evt) {
				if (TxnLabelField.this.nullEntryLabel != null) {
					switch (evt.getID()) {
						case FocusEvent.FOCUS_GAINED:
						case FocusEvent.FOCUS_LOST:
							this.repaint();
							break;
					}
				}
				super.processFocusEvent(evt);
			}


			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (TxnLabelField.this.nullEntryLabel == null) { return; }
				if (this.hasFocus()) { return; }
				// Text that is blank after trimming counts as empty, so whitespace alone still
				// shows the hint.
				if (this.getText().trim().length() > 0) { return; }
				g.setColor(Color.lightGray);
				// The hint starts at x 0 with its baseline one font descent above the bottom edge,
				// so descenders stay inside the label.
				g.drawString(TxnLabelField.this.nullEntryLabel, 0,
					this.getHeight() - g.getFontMetrics().getDescent());
			}


		};
	}


	/**
	 * The string which should be displayed when the label is empty.
	 */
	private String nullEntryLabel = null;

	public void setNullEntryLabel(String label) {
		this.nullEntryLabel = label;
		theLabel.repaint();
	}


	public boolean hasEditFocus() {
		return theLabel.hasFocus();
	}

	public JLabel getLabel() {
		return theLabel;
	}


	@Override
	public JComponent getComponent() {
		return theLabel;
	}


	@Override
	public void configureForRegister(RegTxnEditor editor) {
		// Inside the register the label drops its border and paints its own background.
		theLabel.setBorder(null);
		theLabel.setOpaque(true);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		//nothing
	}

	@Override
	public void setEnabled(boolean v) {
		theLabel.setEnabled(v);
	}

}

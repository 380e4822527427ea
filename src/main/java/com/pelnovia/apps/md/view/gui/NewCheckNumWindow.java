/*
 * Asks the user for a check number: a typed custom value, a to-be-printed marker or a
 * next-check-number marker, chosen with three grouped radio buttons. The OK/Cancel panel calls
 * buttonPressed, which stores the choice and calls goAway, and the caller then reads getResult.
 * The custom text field is enabled only while the custom option is selected.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;


public class NewCheckNumWindow extends SecondaryDialog implements
	ActionListener, OKButtonListener {

	private JRadioButton customRadio, printRadio, nextChkRadio;

	private JTextField customField;

	private PelnoviaGUI mdGUI;

	/**
	 * Starts true so that getResult returns null unless OK was pressed.
	 */
	private boolean wasCancelled = true;

	private String result = null;


	public NewCheckNumWindow(PelnoviaGUI mdGUI, Component parent) {
		super(mdGUI,
			AwtUtil.getFrame(parent), mdGUI.getStr("new_check_tag"), true);
		this.mdGUI = mdGUI;
		JPanel p = new JPanel(new GridBagLayout());

		customRadio = new JRadioButton(mdGUI.getStr("custom"), true);
		printRadio = new JRadioButton(mdGUI.getStr("to_be_printed"), false);
		nextChkRadio = new JRadioButton(mdGUI.getStr("next_check_num"), false);

		// The custom option starts selected, so this field starts enabled.
		customField = new JTextField("", 6);

		ButtonGroup bg = new ButtonGroup();
		bg.add(customRadio);
		bg.add(printRadio);
		bg.add(nextChkRadio);

		// Rows: the custom option beside its field, then the print option, the next-number option
		// and the buttons, each of the last three spanning both columns.
		int y = 0;

		p.add(customRadio, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true,
			false));
		p.add(customField, AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true,
			false));

		p.add(printRadio, AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true,
			false));

		p.add(nextChkRadio, AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true,
			false));

		p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), AwtUtil
			.getConstraints(0, y, 1, 0, 2, 1, true, false));

		this.getContentPane().add(p);

		customRadio.addActionListener(this);
		printRadio.addActionListener(this);
		nextChkRadio.addActionListener(this);

		AwtUtil.setupWindow(this, parent);
	}




	private void checkTypeSelected() {
		customField.setEnabled(customRadio.isSelected());
	}


	/**
	 * Null after Cancel or if OK was never pressed; otherwise the value captured when OK was
	 * pressed.
	 */
	public String getResult() {
		return wasCancelled ? null : result;
	}


	/**
	 * Marker choices return a localized word in angle brackets for the next number or in braces
	 * for printing; the custom choice returns the field text trimmed, possibly empty.
	 */
	private String _getResult() {
		if (nextChkRadio.isSelected())
			return "<" + mdGUI.getStr("chknum_nextchecknum") + ">";
		else
			if (printRadio.isSelected())
				return "{" + mdGUI.getStr("chknum_print") + "}";
			else
				return customField.getText().trim();
	}


	/**
	 * @see com.pelnovia.apps.md.view.gui.OKButtonListener
	 */
	public void buttonPressed(int buttonNum) {
		// Button numbers other than OK and Cancel change nothing.
		if (buttonNum == OKButtonPanel.ANSWER_OK) {
			// OK button
			result = _getResult();
			wasCancelled = false;
			goAway();
		} else
			if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
				// CANCEL button
				result = null;
				wasCancelled = true;
				goAway();
			}
	}


	/**
	 * Listens for radio button clicks
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == customRadio || src == printRadio || src == nextChkRadio)
			checkTypeSelected();
	}

}

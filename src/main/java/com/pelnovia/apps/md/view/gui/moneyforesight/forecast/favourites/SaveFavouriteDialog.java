/*
 * Modal dialog that asks for a name for a saved forecast. The caller supplies the OK action, reads
 * the trimmed name with getFavouriteName, may ask overwriteIfNameExists, and then calls close.
 * Cancel and Escape dispose the dialog without running the OK action. Because the dialog is modal,
 * show blocks until it is disposed or hidden.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class SaveFavouriteDialog {
	private final JDialog dialog;
	/**
	 * Reused across showings, and show clears it each time.
	 */
	private JTextField textField = new JTextField(30);

	public SaveFavouriteDialog(final JFrame owner, final Action okAction) {
		NullArgumentException.throwIfNull(owner, "owner");
		NullArgumentException.throwIfNull(okAction, "okAction");
		this.dialog = new JDialog(owner, true);
		dialog.setTitle("Save Favourite");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(owner);
		dialog.add(createCentrePanel(), BorderLayout.CENTER);
		dialog.add(createButtonPanel(okAction), BorderLayout.PAGE_END);
		// The focus request in show runs before the dialog is visible, so this listener puts the
		// caret in the field once it appears.
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent e) {
				textField.requestFocusInWindow();
			}
		});
		dialog.pack();
	}

	private JPanel createCentrePanel() {
		final JLabel label = new JLabel("Please choose a name to identify this saved forecast.");

		final JPanel panel = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.gridx = 1;
		gbc.gridy = 1;
		panel.add(label, gbc);
		gbc.gridx = 1;
		gbc.gridy = 2;
		panel.add(textField, gbc);

		return panel;
	}

	private JPanel createButtonPanel(final Action okAction) {
		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = -6770626138642349381L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				dialog.dispose();
			}
		};

		final JButton okButton = new JButton(okAction);
		// Making OK the default button lets Enter trigger the supplied action from the text field.
		dialog.getRootPane().setDefaultButton(okButton);

		final JButton cancelButton = new JButton(cancelAction);

		final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		// Binding on the layered pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape cancel
		// whichever child has focus.
		final InputMap inputMap = dialog.getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final ActionMap actionMap = dialog.getLayeredPane().getActionMap();
		inputMap.put(escapeKeyStroke, "cancel");
		actionMap.put("cancel", cancelAction);

		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(okButton);
		panel.add(cancelButton);
		return panel;
	}

	public void show() {
		// Null empties the field, so a previous name never carries over to the next showing.
		textField.setText(null);
		textField.requestFocusInWindow();
		// Blocks here until Cancel, Escape, close or the window's close button disposes the
		// dialog.
		dialog.setVisible(true);
	}

	public String getFavouriteName() {
		final String text = textField.getText();
		// Strips surrounding whitespace, so "  Rent " becomes "Rent" and a whitespace-only entry
		// becomes "".
		return text == null ? null : text.trim();
	}

	public boolean overwriteIfNameExists() {
		final int response = JOptionPane.showOptionDialog(dialog,
				"The name you have chosen is already in use. Do you want to replace the existing saved favourite?",
				"Name in use",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, null, null);
		// Closing the prompt gives CLOSED_OPTION, which is treated the same as No.
		return response == JOptionPane.YES_OPTION;
	}

	public void close() {
		dialog.dispose();
	}
}

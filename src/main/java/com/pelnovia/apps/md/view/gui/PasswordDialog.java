package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class PasswordDialog
	extends SecondaryDialog
	implements OKButtonListener, ActionListener
{
	private JPasswordField passwdField;
	private JPanel p;
	private JLabel hintLabel;
	private JButton hintButton;
	private byte[] enteredPasswd = null;

	/**
	 * @param  mdGUI  PelnoviaGUI model
	 * @param  parent  parent frame of the dialog
	 * @param  filename  filename to display in dialog, no filename if null
	 * @param  hint  hint to display in dialog, no hint if null
	 */
	public PasswordDialog(PelnoviaGUI mdGUI, Frame parent, String filename, String hint)
	{
		super(mdGUI, parent, mdGUI.getStr("enter_passwd"), true);
		try
		{
			// set the window icon via reflection, ignoring any failure
			getClass().getMethod("setIconImage", new Class[]{Image.class}).invoke(this, new Object[]{mdGUI.getImages().getImage(mdGUI.getMain().getSourceInformation().getIconResource())});
		} catch (Throwable t){}

		int x = 0;
		int y = 0;

		GridBagLayout gridbag = new GridBagLayout();
		// the main panel of the dialog
		p = new JPanel(gridbag);
		p.setBorder(new EmptyBorder(20, 20, 10, 20));

		// create the descriptive text
		JTextPanel textPanel = new JTextPanel(mdGUI.getStr("enter_passwd_desc"));
		// Not focusable, so keyboard focus goes to the password field rather than the text.
		textPanel.setRequestFocusEnabled(false);
		textPanel.setFocusable(false);
		p.add(textPanel, GridC.getc(x, y++).colspan(2).fillboth());

		// create the filename label
		if (filename != null)
		{
			p.add(Box.createVerticalStrut(10), GridC.getc(0, y++));
			
			p.add(new JLabel(UiUtil.getLabelText(mdGUI, "file")), GridC.getc(x, y).label());
			filename = StringUtils.stripExtension(StringUtils.stripPath(filename));
			p.add(new JLabel(filename), GridC.getc(x+1, y++).field());
		}

		// create the text field and label
		p.add(Box.createVerticalStrut(20), GridC.getc(0, y++));
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "password")), GridC.getc(x, y).center());
		passwdField = new JPasswordField(25);
		passwdField.setRequestFocusEnabled(true);
		p.add(passwdField, GridC.getc(x+1, y++).field());

		// create the hint label
		if (hint != null)
		{
			p.add(Box.createVerticalStrut(10), GridC.getc(0, y++));
			p.add(new JLabel(UiUtil.getLabelText(mdGUI, "hint")), GridC.getc(x, y).label());
			hintLabel = new JLabel(hint, SwingConstants.LEFT);
			hintButton = new JButton(mdGUI.getStr("show_hint"));

			// The label's constraints are stored now, but the label itself is not added. showHint
			// later adds it without constraints, so it takes these and fills the cell the hint
			// button gave up.
			gridbag.setConstraints(hintLabel, GridC.getc(x+1, y).field());
			p.add(hintButton, GridC.getc(x+1, y++).wx(1));
			hintButton.addActionListener(this);
		}

		// make some height adjustments with this vertical strut
		p.add(Box.createVerticalStrut(20), GridC.getc(0, y++).wy(1));

		// create the panel with the OK & Cancel buttons
		OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL); // OK & Cancel buttons only
		// This panel also queues its own default-button setup. The explicit call below takes
		// effect right away because p is by then inside the dialog.
		p.add(buttonPanel, GridC.getc(x, y++).wx(1).colspan(2).fillx());

		// add the panel to the dialog
		getContentPane().add(p);

		// want pressing [Enter] in the text field to press the OK button also
		passwdField.addActionListener(this);

		// focus should go directly to the text field
		passwdField.requestFocusInWindow();

		// pack before positioning the window
		try
		{
			pack();
		} catch (Exception e){}

		AwtUtil.setupWindow(this, 4);

		// set the OK button as the default
		buttonPanel.setDefaultButton(p);
	}

	/**
	 * Focus is asked for again once the dialog is shown, since the earlier request in the
	 * constructor came before display.
	 */
	public void isNowVisible() {
	    requestFocus();
	    passwdField.requestFocusInWindow();
	}
	
	public byte[] getPassphrase()
	{ return enteredPasswd; }

	/** used by actionPerformed to show the password hint */
	private void showHint()
	{
		// Swaps the button for the label in the same grid cell, then validates so the layout
		// updates.
		p.remove(hintButton);
		p.add(hintLabel);
		p.validate();
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		if (src == passwdField)
			buttonPressed(OKButtonPanel.ANSWER_OK);
		else if (src == hintButton)
			showHint();
	}

	/** callback from the OKButtonListener when the user presses OK/Cancel */
	public void buttonPressed(int buttonNum)
	{
		if (buttonNum == OKButtonPanel.ANSWER_OK)
		{
			// The passphrase is captured only on OK. After a cancel it stays null.
			enteredPasswd = KeyUtil.getPassphraseFromString(new String(passwdField.getPassword()));
			goAway();
		}
		else if (buttonNum == OKButtonPanel.ANSWER_CANCEL)
			goAway();
	}
}

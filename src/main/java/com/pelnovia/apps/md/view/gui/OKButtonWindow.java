package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OKButtonWindow
	extends SecondaryDialog
	implements OKButtonListener
{
	private JComponent inputComponent;
	/**
	 * Stays ANSWER_CANCEL unless a button is pressed, so closing the window any other way reads as
	 * a cancel.
	 */
	private int result = OKButtonPanel.ANSWER_CANCEL;
	private OKButtonPanel okPanel;
	private OKButtonListener listener;
	private JPanel windowPanel = null;
	private Component parentComp = null;
	private Dimension maxWindowSize = null;

	/** full sized dialog window, with the given set of buttons */
	public OKButtonWindow(PelnoviaGUI mdGUI, Component parent, String title,
		OKButtonListener listener, int buttonSet)
	{ this(mdGUI, parent, title, listener, buttonSet, OKButtonPanel.DEFAULT_DEFAULT_ANSWER); }

	/** full sized dialog window, with the given set of buttons and the default
	 * answer if the return key is pressed. */
	public OKButtonWindow(PelnoviaGUI mdGUI, Component parent, String title,
		OKButtonListener listener, int buttonSet, int defaultButton)
	{
		super(mdGUI, AwtUtil.getFrame(parent), title, true);
		this.listener = listener;
		this.parentComp = parent;
		okPanel = new OKButtonPanel(mdGUI, this, buttonSet, defaultButton);
		windowPanel = new JPanel(new GridBagLayout());
		windowPanel.add(okPanel, GridC.getc(0, 1).wx(1f).fillx().insets(12, 12, 12, 12));
		this.getContentPane().add(windowPanel);
	}

	/** set the input panel and adjust the window to fit it.
	 * @param newInputComp input component to display */
	public void setInputPanel(JComponent newInputComp)
	{
		// Removes the previous input so that only one component holds row 0.
		if (inputComponent != null) windowPanel.remove(inputComponent);
		this.inputComponent = newInputComp;
		windowPanel.add(newInputComp, GridC.getc(0, 0).wxy(1, 1).fillboth().insets(12, 12, 0, 12));
		mdGUI.adjustWindow(this, parentComp, new Dimension(500, 400), null, maxWindowSize);
	}

	public OKButtonPanel getButtonPanel()
	{ return okPanel; }
	
	/** if not null, the maximum size of the window will be */
	public void setMaxWindowSize(Dimension maxWindowSize)
	{ this.maxWindowSize = maxWindowSize; }

	/** callback from the OKButtonListener when the result is pressed */
	public void buttonPressed(int answerCode)
	{
		// The result is stored before goAway so that showDialog returns the new value. The outer
		// listener is told after the window is dismissed.
		this.result = answerCode;
		goAway();
		if (listener != null) listener.buttonPressed(result);
	}
	
	public void isNowVisible() {
	    if (inputComponent != null) inputComponent.requestFocusInWindow();
	}

	public int showDialog(JComponent newInputComp)
	{
		setInputPanel(newInputComp);
		this.result = OKButtonPanel.ANSWER_CANCEL;
		this.setVisible(true);
		// Read after setVisible returns. It holds the button pressed during this showing, or a cancel.
		return result;
	}
}

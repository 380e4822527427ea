/*
 * A JLabel for toolbars that reapplies the shared secondary text colour and default font on every
 * look-and-feel update, stays non-opaque, and asks for one pixel more height than its content
 * needs; the constructors taking a PelnoviaGUI ignore it.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Dimension;

import javax.swing.JLabel;

public class ToolbarLabel extends JLabel {
	
	public ToolbarLabel(PelnoviaGUI mdGUI, String text) {
		this(text);
	}
	
	public ToolbarLabel(String text) {
		this(text, JLabel.LEFT);
	}
	
	public ToolbarLabel(PelnoviaGUI mdGUI, String text, int alignment) {
		this(text, alignment);
	}
		
	public ToolbarLabel(String text, int alignment) {
		super(text, alignment);
	}
	

    public void updateUI() {
    	super.updateUI();
    	setForeground(MDColors.getSingleton().secondaryTextFG);
    	setFont(MDFonts.getSingleton().defaultText);
    	// not opaque, so the background behind the label shows through
    	setOpaque(false);
    }
    
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height++;
        return d;
    }
    
}

/*
 * Provides a panel with an optional header strip (a show/hide button, a centered title and a close
 * button) above a white body. The add, remove, layout, font, colour and enabled overrides forward
 * to the body, so callers fill it like an ordinary JPanel. Show/hide uses the body's enabled state
 * as its expanded flag. Close records a PanelSettings entry in the "gui.home_page_manager"
 * preference table and then hides the panel. The header is hidden whenever the title is null.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.PanelSettings;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JSmartPanel extends JPanel implements ActionListener {

	JPanel hdr;
	JPanel body;
	JButton hdrButtonSH;
	JButton hdrButtonClose;
	JLabel titleLabel;
	String title;
	ImageIcon plus;
	ImageIcon minus;
	ImageIcon close;
	/**
	 * panelCode is used as a 1-based index into PanelSettings.prefNames, so code 1 selects
	 * prefNames[0].
	 */
	int panelCode;
	PelnoviaGUI mdGUI;
	UserPreferences prefs;
	
	
	public JSmartPanel(PelnoviaGUI mdGUI, int panelCode) {
		this(mdGUI, null, panelCode, false);
	}
	
	public JSmartPanel(PelnoviaGUI mdGUI, String title, int panelCode) {
		this(mdGUI, title, panelCode, false);
	}
	
	public JSmartPanel(PelnoviaGUI mdGUI,
					   String title, 
					   int panelCode,
					   boolean buttonsOn) {
		super();
		this.mdGUI = mdGUI;
		this.title = title;
		this.panelCode = panelCode;
		this.prefs = mdGUI.getMain().getPreferences();
		
		titleLabel = new JLabel(title, JLabel.CENTER);
		titleLabel.setForeground(Color.black);

		hdr  = new JPanel(new GridBagLayout());
		hdr.setBackground(Color.lightGray);
		
		// If an icon fails to load, the exception is swallowed and that icon stays null, so its
		// button shows no image.
		try {
			Image tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_plus.gif");
			plus = new ImageIcon(tmp);
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_minus.gif");
			minus = new ImageIcon(tmp);
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_close.gif"); 
			close = new ImageIcon(tmp); 
		} catch (Exception e) { /* whether the above worked or not isn't terribly important */ }

		hdrButtonSH  = new JButton(minus);
		hdrButtonSH.addActionListener(this);
		hdrButtonSH.setText("");
		hdrButtonClose = new JButton(close);
		hdrButtonClose.addActionListener(this);
		hdrButtonClose.setText("");

		// The two shorter constructors pass false, so their panels get no visible buttons.
		if (!buttonsOn) {
			hdrButtonSH.setVisible(false);
			hdrButtonClose.setVisible(false);
		}
		
		hdr.add( hdrButtonSH,
				 AwtUtil.getConstraints(0, 0, 0, 0,
				 						1, 
				 						1,
				 						false, false)
				);
		hdr.add( titleLabel,
				 AwtUtil.getConstraints(1, 0, 1, 0,
				 						1, 
				 						1,
				 						false, false)
				);
		hdr.add( hdrButtonClose,
				 AwtUtil.getConstraints(2, 0, 0, 0,
				 						1, 
				 						1,
				 						false, false)
				);
		body = new JPanel(new GridBagLayout());
		body.setBorder(new EmptyBorder(3, 3, 3, 3));
		body.setBackground(Color.white);

		// super is called here because the overridden setLayout and add would send these calls to
		// the body instead of this panel.
		super.setLayout(new GridBagLayout());
		super.add( hdr,
				   AwtUtil.getConstraints(0,0,1,0,
				   1,
				   1,
				   true,false)
				 );
		super.add( body,
			   AwtUtil.getConstraints(0,1,1,1,
			   1,
			   1,
			   true,true)
			 );

		// if no title make it invisible
		if (title == null) {
			hdr.setVisible(false);
		}

	}

	public Component add(Component comp) {
		return body.add(comp);
	}
	
	public Component add(String name, Component comp){
		return body.add(name, comp);
	}
	
	public Component add(Component comp, int index){
		return body.add(comp, index);
	}
	
	public void add(Component comp, Object constraints){
		body.add(comp, constraints);
	}
	
	public void add(Component comp, Object constraints, int index){
		body.add(comp, constraints, index);
	}
	
	public void remove(int index){
		body.remove(index);
	}
	public void remove(Component comp){
		body.remove(comp);	      
	}
	
	public void removeAll(){
		body.removeAll();
	}
	
	public LayoutManager getLayout(){
		return body.getLayout();
	}
	
	public void setLayout(LayoutManager mgr){
		// body is null while JPanel's own constructor runs and calls setLayout, so the overrides
		// must skip that case instead of failing.
		if (body != null)
			body.setLayout(mgr);
	}

	public void setFont(Font f) {
		if (body != null)
			body.setFont(f);

	}

	public void setForeground(Color clr) {
		if (body != null)
			body.setForeground(clr);

	}

	public void setBackground(Color clr){
		if (body != null)
			body.setBackground(clr);
	}
	
	public void setEnabled(boolean enabled) {
		if (body != null)
			body.setEnabled(enabled);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(hdrButtonSH)) {
			// Because setEnabled on this panel is also forwarded to the body, disabling the panel
			// from outside makes the next click expand it.
			boolean isExpanded = body.isEnabled();
			if ( isExpanded ) {
				// we need to collapse the panel
				hdrButtonSH.setIcon(plus);
				body.setEnabled(false);
				body.setVisible(false);
				// When collapsed, the panel shrinks to the header's size.
				setSize(hdr.getSize());
			} else {
				// expand the panel
				hdrButtonSH.setIcon(minus);
				body.setEnabled(true);
				body.setVisible(true);
			}
		}
		if (e.getSource().equals(hdrButtonClose)) {
			PanelSettings ps = new PanelSettings(null);
			// use the panelCode number as the index into the prefNames list of preference names
			ps.setPreferenceName(PanelSettings.prefNames[getPanelCode()-1]);
			ps.setRow(0); // the top row
			// If no table is stored yet, a new one is created; this panel's entry is then put in
			// under its preference name, with row 0, and the table is saved back.
			StreamTable settingsTable = (StreamTable) prefs.getSetting("gui.home_page_manager", (Object) null);
			if (settingsTable == null) {
				settingsTable = new StreamTable();
			}
			settingsTable.put(ps.getPreferenceName(),ps.makeSettings());
			prefs.setSetting("gui.home_page_manager", settingsTable);

			setVisible(false);
		}
	}


	public int getPanelCode() {
		return panelCode;
	}


	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		titleLabel.setText(title);
		// The header's visibility follows the same rule as in the constructor: it is shown only
		// for a non-null title.
		hdr.setVisible(title != null);
	}

	public void setButtonSH(ImageIcon icon) {
		hdrButtonSH.setIcon(icon);
	}
	
	public void setButtonClose(ImageIcon icon) {
		hdrButtonClose.setIcon(icon);
	}
}

/*
 * Shows a panel made of an optional header strip (collapse button, centred title, close button)
 * above a body panel. add, remove, layout, font, colour and enable calls are redirected to the
 * body, so callers fill it like an ordinary JPanel while the header stays fixed. A null title
 * hides the header, and both buttons stay hidden unless buttonsOn is true. The collapse button
 * toggles the body between shown and hidden. The close button writes a row-0 PanelSettings entry
 * for this panel into the "gui.home_page_manager" preferences table and hides the whole panel.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PanelSettings;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class JSmartPanel extends JPanel implements ActionListener{
	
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
	 * panelCode is 1-based for the close button: code 1 selects PanelSettings.prefNames[0], and 0
	 * or a code past the array's length would index out of bounds.
	 */
	int panelCode;
	
	PelnoviaGUI mdGUI;
	UserPreferences prefs;
	
	public JSmartPanel
	(PelnoviaGUI mdGUI, int panelCode){
			this(mdGUI, null, panelCode, false);
	}

	public JSmartPanel
	(PelnoviaGUI mdGUI, String title, int panelCode){
		this(mdGUI, title, panelCode, false);
	}

	public JSmartPanel
	(PelnoviaGUI mdGUI,
         String title, 
                 int panelCode,
	 boolean buttonsOn){	
	
		this.mdGUI = mdGUI;
		this.title = title;
		this.panelCode = panelCode;
		this.prefs = mdGUI.getMain().getPreferences();
		
		titleLabel = new JLabel(title, SwingConstants.CENTER);
		titleLabel.setForeground(Color.black);
		
		// Создание панели
        hdr = new JPanel(new GridBagLayout());
		hdr.setBackground(Color.lightGray);
		
		try {
            // Загрузка изображений
            Image tmp =  AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_plus.gif");
            plus=new ImageIcon(tmp);

			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_minus.gif");
			minus=new ImageIcon(tmp);
			
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_close.gif");
			close=new ImageIcon(tmp);
    	}			
		catch(Exception exc) 
		{} 
			
		// The collapse button starts with the minus icon, matching a visible body; actionPerformed
		// swaps it to plus on collapse.
		hdrButtonSH = new JButton(minus);
		hdrButtonSH.addActionListener(this);
		hdrButtonSH.setText("");
		
		hdrButtonClose = new JButton(close);
		hdrButtonClose.addActionListener(this);
		hdrButtonClose.setText("");
			
			
		if(buttonsOn){}
		else{
			hdrButtonSH.setVisible(false);
			hdrButtonClose.setVisible(false);
		}

		hdr.add(hdrButtonSH, AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, false, false));
		hdr.add(titleLabel, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, false, false));
		hdr.add(hdrButtonClose, AwtUtil.getConstraints(2, 0, 0f, 0f, 1, 1, false, false));
							
							
    	body = new JPanel(new GridBagLayout());
		body.setBorder(new EmptyBorder(3, 3, 3, 3));
		body.setBackground(Color.white);
    	// super is used here because this class's own setLayout and add overrides send everything
    	// to the body.
    	super.setLayout(new GridBagLayout());
    	super.add(hdr, AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, false));
		super.add(body, AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));
		
		// A null title hides the whole header strip, buttons included.
		if(title == null){
			hdr.setVisible(false);
		}
			
	}
	
    public Component add(Component comp)
    { 
		// All add overloads place components in the body, never beside the header.
		return body.add(comp);
    }

    public Component add(String name, Component comp)
    { 
		return body.add(name, comp);
    }

    public Component add(Component comp, int index)
    { 
	return body.add(comp, index);
    }

    public void add(Component comp, Object constraints)
    { 
	body.add(comp, constraints);
    }

    public void add(Component comp, Object constraints, int index)
    { 
	body.add(comp, constraints, index);
    }

    public void remove(int index)
    { 
	body.remove(index);
    }

    public void remove(Component comp)
    { 
	body.remove(comp);
    } 

    public void removeAll()
    { 
	body.removeAll();
    } 

    public LayoutManager getLayout()
    { 
	return body.getLayout();
    } 

    public void setLayout(LayoutManager mgr)
    { 
	// The null checks are needed because JPanel's own construction can call these setters before
	// body has been assigned.
	if (body != null) {
	    body.setLayout(mgr);
	}
    }

    public void setFont(Font f) {
	if (body != null) { body.setFont(f); }
    }
    
    public void setForeground(Color clr) { 
	if (body != null) { body.setForeground(clr); }
    }
    
    /**
     * Only the body changes colour; the header keeps its light grey.
     */
    public void setBackground(Color clr) { 
	if (body != null) { body.setBackground(clr); }
    }

    public void setEnabled(boolean enabled) { 
	if (body != null) { body.setEnabled(enabled); }
    }
	
	public void actionPerformed(ActionEvent e){
		if(e.getSource().equals(hdrButtonSH)){
				// The state is read from body.isEnabled, so a body disabled through
				// setEnabled(false) is expanded by the next click.
				boolean b = body.isEnabled();
				if (b){
					hdrButtonSH.setIcon(plus);
					body.setEnabled(false);
					body.setVisible(false);
					// Collapsing shrinks the panel to the header's size; expanding sets no size
					// and leaves it to the enclosing layout.
					setSize(hdr.getSize());
				}
				else{
					hdrButtonSH.setIcon(minus);
					body.setEnabled(true);
					body.setVisible(true);
				}
			}
			
			if(e.getSource().equals(hdrButtonClose)){
 				PanelSettings ps = new PanelSettings(null);
 				ps.setPreferenceName(PanelSettings.prefNames[getPanelCode() - 1]);
 				ps.setRow(0);
 				
 				// An existing table is reused or a new one created; the entry keyed by this
 				// panel's preference name replaces any earlier one, and the whole table is written
 				// back.
 				StreamTable settingsTable = (StreamTable) prefs.getSetting("gui.home_page_manager", (Object) null);
				if (settingsTable == null) {
					settingsTable = new StreamTable();
				}
				
				settingsTable.put(ps.getPreferenceName(),  ps.makeSettings());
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

	/**
	 * The header label shows the new title; a null title hides the header, as in the constructor.
	 */
	public void setTitle(String title) {
		this.title = title;
		titleLabel.setText(title);
		hdr.setVisible(title != null);
	}
	
	/**
	 * The given icon stays only until the next collapse or expand click sets plus or minus again.
	 */
	public void setButtonSH(ImageIcon icon){
		hdrButtonSH.setIcon(icon);
	}
	
	public void setButtonClose(ImageIcon icon){
		hdrButtonClose.setIcon(icon);
	}
}

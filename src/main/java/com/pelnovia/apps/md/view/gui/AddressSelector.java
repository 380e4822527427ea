/*
 * Shows an address-book icon whose picture depends only on whether an entry is selected. A click
 * opens a scrollable popup with one label per address-book entry, a blank spacer and a "none"
 * label. Clicking a label hides the popup, sets the selection (null for "none") and re-sends an
 * action event, with this selector as source, to every registered listener. A second path,
 * actionPerformed, takes an entry ID from an action command; it serves the MDAction menu built by
 * showPopup. The popup is rebuilt from the current address book each time it is shown.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.RootAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.UIManager;

public class AddressSelector extends JPanel implements MouseListener, ActionListener {
    
    private JLabel addrLabel;
    private PelnoviaGUI mdGUI;
    private RootAccount root;
    private AddressBook addressBook;
    /**
     * Menu colours come from UIManager in the constructor and may be null; init only applies the
     * normal colours when they are not null.
     */
    private Color menuBG = null;
    private Color menuFG = null;
    private Color menuBGSelected = null;
    private Color menuFGSelected = null;
    private Icon selectedAddrIcon;
    private Icon deselectedAddrIcon;
    /**
     * Holds ActionListeners; notifyListeners casts each element back to ActionListener.
     */
    private Vector listeners = new Vector();
    private JPopupMenu popup = null;
    private AddressBook.AddressEntry selectedEntry = null;

    public AddressSelector(PelnoviaGUI mdGUI, RootAccount root) {
        this.mdGUI = mdGUI;
        this.root = root;
	// The book is fetched once, but popups read it afresh each time, so entries added later still
	// appear.
	addressBook = root.getAddressBook();
        selectedAddrIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/addressbook_inuse.gif");
        deselectedAddrIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");
    	addrLabel = new JLabel(deselectedAddrIcon);
        add(addrLabel, BorderLayout.CENTER);
        menuBGSelected = UIManager.getColor("MenuItem.selectionBackground");
        menuFGSelected = UIManager.getColor("MenuItem.selectionForeground");
        menuBG = UIManager.getColor("background");
        menuFG = UIManager.getColor("foreground");
	addMouseListener(this);
        setToolTipText(mdGUI.getStr("addr_sel_tooltip"));
    }
    
    public AddressBook.AddressEntry getAddress() {
	return selectedEntry;
    }
    
    public void setAddress(AddressBook.AddressEntry addr) {
	selectedEntry = addr;
	// Only null is checked here, unlike AddressBookImagePanel, so an entry with any ID shows the
	// selected icon.
	addrLabel.setIcon((addr == null) ? deselectedAddrIcon : selectedAddrIcon);
	addrLabel.repaint();
    }
    
    private synchronized void addressbookChanged() {
    }
    
    public void mouseClicked(MouseEvent evt) {
        showTestPopup();
    }
    public void mousePressed(MouseEvent evt) { }
    public void mouseReleased(MouseEvent evt) { }
    public void mouseEntered(MouseEvent evt) { }
    public void mouseExited(MouseEvent evt) { }
    
    /* helper class to listen on something in the menu */
    private class AddrSelectionListener implements MouseListener {
	
	/**
	 * Stays null for the "none" label and for the blank spacer, so clicking "none" clears the
	 * selection.
	 */
	private AddressBook.AddressEntry addr = null;
        private JLabel label = null;
        /**
         * Only selectable labels get the mouse listener, so the spacer cannot be clicked or
         * highlighted.
         */
        private boolean selectable = false;
                
        AddrSelectionListener(AddressBook.AddressEntry entry) {
	    this.selectable = true;
            this.addr = entry;
	    this.label = new JLabel(entry.getName());
            init();
        }
        
        AddrSelectionListener(String txtLabel) {
	    this.selectable = true;
            this.addr = null;
	    this.label = new JLabel(txtLabel);
            init();
        }
        
        // make a blank menu item
        AddrSelectionListener() {
            this.selectable = false;
            this.addr = null;
	    this.label = new JLabel(" ");
            init();
        }
        
        JComponent getComponent() {
            return label;
        }
        
	private void init() {
            if (selectable) {
                label.addMouseListener(this);
            }
            // JLabel does not paint its background unless opaque, so without this the menu and
            // highlight colours would not show.
            label.setOpaque(true);
	    if (menuFG != null) {
		label.setForeground(menuFG);
	    }
	    if (menuBG != null) {
		label.setBackground(menuBG);
	    }
	}
        
	public void mousePressed(MouseEvent evt) { }
	
	public void mouseClicked(MouseEvent evt) { 
            // The popup is hidden before the selection changes, and listeners are told last, so
            // they read the new value through getAddress.
            if (AddressSelector.this.popup != null)
                AddressSelector.this.popup.setVisible(false);
	    AddressSelector.this.setAddress(addr);
	    AddressSelector.this.notifyListeners(
		new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null, 0));
	}
	
	public void mouseReleased(MouseEvent evt) { }
	public void mouseEntered(MouseEvent evt) { 
	    // highlight
	    label.setForeground(menuFGSelected);
	    label.setBackground(menuBGSelected);
	    label.repaint();
	}
	
	public void mouseExited(MouseEvent evt) { 
	    // remove highlight
	    label.setForeground(menuFG);
	    label.setBackground(menuBG);
	    label.repaint();
	}
    }
    
    
    /**
     * One grid row per entry plus the spacer and "none". Example: 20 entries give 22 rows, but the
     * popup is sized to min(15, 22) = 15 rows, 200 pixels wide, and the rest scrolls; 3 entries
     * give 5 rows and no scrollbar.
     */
    private synchronized void showTestPopup() {
        // Resetting to null means the block below always runs, so the popup always mirrors the
        // current book.
        popup = null;
	if (popup == null) {
            int numItems = addressBook.getSize() + 2;
	    popup = new JPopupMenu();
            JPanel p = new JPanel();
            p.setLayout(new GridLayout(numItems, 1));
	    for (int i=0; i<addressBook.getSize(); i++) {
                AddrSelectionListener t = new AddrSelectionListener(addressBook.getEntry(i));
                p.add(t.getComponent());
            }
            AddrSelectionListener empty = new AddrSelectionListener();
            p.add(empty.getComponent());
            // This label is never added to the popup; it is used only to measure the height of one
            // row, with 200x20 as the fallback.
            JLabel noneLabel = new JLabel(mdGUI.getStr("none"));
            AddrSelectionListener none = new AddrSelectionListener(mdGUI.getStr("none"));
            p.add( none.getComponent());
            noneLabel.addNotify();
            Dimension dim = noneLabel.getPreferredSize();
            if (dim == null) { dim = new Dimension(200,20); }
            Dimension popupDim = new Dimension(200, dim.height * Math.min(15, numItems));
	    JScrollPane scroller = new JScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // A one-cell GridLayout makes the scroll pane fill the container, which carries the
            // fixed preferred size.
            JPanel scrollContainer = new JPanel(new GridLayout(1, 1, 0, 0));
            scroller.setBorder(null);
            scrollContainer.add(scroller);
            scrollContainer.setPreferredSize(popupDim);
            popup.add(scrollContainer);
	}
	// Opens at the icon's top-left corner.
	popup.show(addrLabel, 0, 0);
    }
    
    /**
     * Builds a menu of MDAction items whose action command is the entry ID, plus "none" with "-1",
     * so that actionPerformed can map a choice back to an entry.
     */
    private synchronized void showPopup() {
	// rebuild the menu
        popup = null;
	if (popup == null) {
	    popup = new JPopupMenu();
            // Uses a heavyweight popup window instead of drawing the menu inside the frame's
            // layered pane.
            popup.setLightWeightPopupEnabled(false);
	    for (int i=0; i<addressBook.getSize(); i++) {
		AddressBook.AddressEntry addr = addressBook.getEntry(i);
		MDAction action = MDAction.makeNonKeyedAction(mdGUI, addr.getName(), String.valueOf(addr.getID()), this);
		action.setTargetObject(addr);
		popup.add(action);
            }
            popup.add(new JPopupMenu.Separator());
            popup.add(new MDAction(mdGUI, "none", "-1", this));
            // Packing lays the items out, so their y positions are known for the search below.
            popup.pack();
	}
	
	// find the selected item if any and pop it up
	int increment = -1;
	if (selectedEntry != null) {
	    // Matching is by object identity with the entry stored via setTargetObject; any exception
	    // in the loop is printed and leaves increment at -1.
	    MenuElement[] elements = popup.getSubElements();
	    try {
		for (int i=0; elements != null && i<elements.length; i++) {
		    MDAction action = (MDAction)((JMenuItem)elements[i]).getAction();
		    if (action.getTargetObject() == selectedEntry) {
			// Example: if the selected entry's item starts 40 pixels from the menu top, the menu
			// is shown at -40, so that item lies over this component.
			increment = ((JMenuItem)elements[i]).getLocation().y;
			break;
		    }
		}
	    } catch (Exception e) { 
		e.printStackTrace(System.err);
	    }
	}
	
	// pop the popup
        // Showing the popup increment pixels higher puts the selected entry's item over the
        // component. An offset of 0 or no match uses default placement.
        if (increment > 0) {
	    // increment is the increase to the top of the previously
	    // selected item, so subtract that to pop the menu such that
	    // the selected item appears above
	    popup.show(this, 0, -increment);
	} else {
            Point sp = this.getLocationOnScreen();
            int y = 0; 
            
            Toolkit tk = Toolkit.getDefaultToolkit();          
            if (tk != null) {
                Dimension ssz = tk.getScreenSize();
                Dimension psz = popup.getPreferredSize();
                
                // Example: screen height 800, component at y 700, menu height 250; 700+250=950
                // exceeds 800, so y = 800-950 = -150 and the menu ends at the screen bottom.
                if (sp.y + psz.height > ssz.height) {
                    y = y + (ssz.height - (sp.y + psz.height)); 
                }
            }
	    popup.show(this, 0, y);
        }
    }
    
    private void notifyListeners(ActionEvent origEvent) {
	// ID, command and modifiers are copied, but the source is replaced with this selector, so
	// listeners always see the selector and not an inner label or menu action.
	ActionEvent evt = new ActionEvent(this, origEvent.getID(),
					  origEvent.getActionCommand(),
					  origEvent.getModifiers());
	Enumeration elements = listeners.elements();
	while (elements.hasMoreElements()) {
	    ActionListener listener = (ActionListener)elements.nextElement();
	    listener.actionPerformed(evt);
	}
    }
    
    public void actionPerformed(ActionEvent evt) {
	try {
	    // The command holds an entry ID; a non-numeric command, or any failure in the lookup,
	    // clears the selection, and listeners are told in both cases.
	    long addrID = Long.parseLong(evt.getActionCommand());
            setAddress(addressBook.getEntryWithID(addrID));
	} catch (Exception e) {
	    setAddress(null);
	}
	notifyListeners(evt);
    }
    
    public void addActionListener(ActionListener l) {
	listeners.addElement(l);
    }
    
    public void removeActionListener(ActionListener l) {
	listeners.removeElement(l);
    }

    public void goneAway() {
    }
}

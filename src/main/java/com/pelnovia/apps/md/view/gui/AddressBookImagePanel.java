/*
 * Shows a clickable address-book image that shows one picture while an address entry with a
 * non-negative ID is set and another otherwise. A click builds a popup menu listing every entry
 * name plus a "no address" item. The chosen item's text is matched against the book to set the
 * entry, and a matched entry is then forwarded as an action event to the caller when it is a
 * TxnEditor. Both images are loaded once and shared by all panels.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ImagePanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AddressBookImagePanel extends ImagePanel implements ActionListener, MouseListener {
    /**
     * Shared by every panel and assigned only by the static block below; if loading throws, the
     * trace is printed and any image not yet assigned stays null.
     */
    private static Image inUseImage = null;
    private static Image notInUseImage = null;

    static {
    	try  {
    		inUseImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/addressbook_inuse.gif");
    		notInUseImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");
        } catch (Exception ex)  {
            ex.printStackTrace(System.err);
        }
    }
    
    private AddressBook book;
    /**
     * The current selection; null, or an entry whose ID is below 0, shows the not-in-use image.
     */
    private AddressBook.AddressEntry addressInUse;
    
    // rebuilt each time the panel is clicked
    private JPopupMenu popupMenu;
    
    private JMenuItem currentItemToReturn;
    private PelnoviaGUI mdGUI;
    private Object caller;
    
    public AddressBookImagePanel(AddressBook addressBook, PelnoviaGUI mdGUI, Object caller) {
        // The superclass starts with the plain image, and isNotActive then swaps in the shared
        // notInUseImage.
        super("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");
        this.mdGUI = mdGUI;
        this.caller = caller;
        book = addressBook;
        popupMenu = null;
        addressInUse = null;
        isNotActive();
        addMouseListener(this);
    }
    
    private void addressSelected(AddressBook.AddressEntry address) { }
    
    /**
     * Registering this panel on every item routes each choice to actionPerformed; popupMenu must
     * already be created by selectAddressBookEntry.
     */
    private void addToMenu(JMenuItem item) {
        item.addActionListener(this);
        popupMenu.add(item);
    }
    
    public void setAddress(AddressBook.AddressEntry address) {
        addressInUse = address;
        // An entry with a negative ID counts as no address, even though it is still stored and
        // returned by getAddress.
        if (addressInUse != null && addressInUse.getID() > -1) {
            isActive();
        } else {
            isNotActive();
        }
        
        repaint();
    }
    
    public AddressBook.AddressEntry getAddress() {
        return addressInUse;
    }
    
    private void isActive() {
        setImage(inUseImage);
    }
    
    private void isNotActive() {
        setImage(notInUseImage);
    }
    
    // == EVENT HANDLERS
    
    public void actionPerformed(ActionEvent evt) {
    	Object src = evt.getSource();
    	// Menu items carry only their text, so the chosen entry is found again by comparing names.
    	String selection = ((JMenuItem)src).getText();
    	
    	// search for and set the entry
    	boolean addressToNull = false;
    	// This label is built from the same two strings as the last item in
    	// selectAddressBookEntry; the two must match for the "no address" choice to be recognised.
    	if (selection.equals(mdGUI.getStr("no") + " " + mdGUI.getStr("address"))) {
            addressToNull = true;
        } else {
            // Starts as true so a name with no match clears the address; if names repeat, each
            // match calls setAddress and the last one wins.
            addressToNull = true;
            for (int count = 0; count < book.getSize(); count++) {
                if (book.getEntry(count).getName().equals(selection)) {
                    setAddress(book.getEntry(count));
                    addressToNull = false;
                }
            }
        }
    	// The caller is told only when an entry matched, with the command
    	// "AddressBookImagePanel:JMenuItem:" followed by the entry name.
    	if (addressToNull) {
            setAddress(null);
        } else if (caller instanceof TxnEditor) {
            ((TxnEditor)caller).actionPerformed(new ActionEvent(this, 0, "AddressBookImagePanel:JMenuItem:" + selection));
        }
    }
    

    private void selectAddressBookEntry() {
        // A fresh menu on every click, so entries added to or removed from the book since the last
        // click are shown.
        popupMenu = new JPopupMenu();
        
        for (int count = 0; count < book.getSize(); count++) {
            JMenuItem temp = new JMenuItem(book.getEntry(count).getName());
            addToMenu(temp);
        }

        popupMenu.add(new JPopupMenu.Separator());
        JMenuItem temp = new JMenuItem(mdGUI.getStr("no") + " " +
                                       mdGUI.getStr("address"));
        addToMenu(temp);
        
        // The panel must be showing on screen here, because the screen position is needed for the
        // overflow check below.
        Point sp = this.getLocationOnScreen();
        
        int x = 0;
        int y = 0;

        Toolkit tk = Toolkit.getDefaultToolkit();
        if (tk != null) {
            Dimension ssz = tk.getScreenSize();
            
            // shift the menu up if it would run off the bottom of the screen
            popupMenu.pack();
            Dimension psz = popupMenu.getPreferredSize();
            
            // Example: screen height 800, menu height 300, panel top at 600; since 800-300=500 is
            // less than 600, y becomes -(300-200) = -100, so the menu ends exactly at the screen
            // bottom.
            if (ssz.height - psz.height < sp.y) {
               y = y - (psz.height - (ssz.height - sp.y)); 
            }
        }
        
        popupMenu.show(this, x, y);
    }

    public void mouseClicked(MouseEvent evt) {
        selectAddressBookEntry();
    }
    
    public void mousePressed(MouseEvent evt) {
    }
    
    public void mouseReleased(MouseEvent evt) { 
    }
    
    public void mouseEntered(MouseEvent evt) { 
    }
    
    public void mouseExited(MouseEvent evt) { 
    }
}

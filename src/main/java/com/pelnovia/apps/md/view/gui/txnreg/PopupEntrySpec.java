package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.AddressBook.AddressEntry;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Image;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListCellRenderer;

/**
 * Supplies the popup list contents, icons and text for a TxnTextField. Subclasses provide the
 * elements.
 */
public abstract class PopupEntrySpec {
  
  // get the icon we use for address book
  static public Image addressImg = null;
  static public Icon addressIcon = null;
  static {
    // load the address book icon
    try {
      // If loading fails, the error is printed and addressIcon stays null, so address entries get
      // no icon.
      addressImg = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/address_icon.png");
      if (addressImg!=null) {
        addressIcon = new ImageIcon(addressImg);
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
  
  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  protected char decChar;
  
  public PopupEntrySpec(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getPreferences();
    // Sets decChar before any text is formatted. A subclass override runs here, before the
    // subclass constructor body.
    preferencesUpdated();
  }
  
  // use a new list cell renderer for the popup list if necessary
  public ListCellRenderer getPopupEntryRenderer() {
    // Subclasses override this to supply their own renderer.
    return null;
  }
  
  // update the preferences object if the prefs change
  public void preferencesUpdated() {
    this.decChar = prefs.getDecimalChar();
  }

  
  // method to get the items to show in the popup list for the given text
  public abstract Iterator getPopupElements(TxnTextField src);
  
  // get the icon to use for the object
  public Icon getIconForObject(TxnTextField field, Object listItem) {
    if (listItem == null) return null;
    if (listItem instanceof String) {
      return null;
    } else if (listItem instanceof AddressEntry) {
      return addressIcon;
    } else {
      return null;
    }
  }
  
  // gets the text for the item
  public String getTextForObject(TxnTextField field, Object obj) {
    // A null item is shown as the literal text "<null>".
    if (obj == null) return "<null>";
    
    // if it's a string we just return it
    if (obj instanceof String) {
      return (String)obj;
    }
    
    if (obj instanceof AbstractTxn) {
      AbstractTxn txn = (AbstractTxn)obj;
      // Transactions show their description, a separator, then their value in the account's
      // currency using decChar.
      return txn.getDescription() + ";   " + txn.getAccount().getCurrencyType().format(txn.getValue(), decChar);
    } else if (obj instanceof AddressEntry) {
      AddressEntry entry = (AddressEntry)obj;
      return entry.getName();
    } else {
      return String.valueOf(obj);
    }
  }
  
  // do something after an entry was selected
  public void entryWasSelected(TxnTextField field, Object entry) {
    // A null selection changes nothing and leaves the popup open.
    if (entry==null) {
      return;
    } else if (entry instanceof AbstractTxn) {
      AbstractTxn txn = (AbstractTxn)entry;
      field.setText(txn.getDescription());
      field.setIcon(null);
    } else if (entry instanceof AddressEntry) {
      field.setText(((AddressEntry)entry).getName());
      field.setIcon(addressIcon);
    } else {
      field.setText(String.valueOf(entry));
      field.setIcon(null);
    }
    // Text and icon are set first, then the item is recorded and the popup closed.
    field.setSelectedItem(entry);
    field.hidePopup();
  }
}

/*
 * Modal dialog for entering a license key. When the application is already registered, it shows
 * only a description and the button panel. Otherwise it also shows a purchase link that opens the
 * purchase URL, and a key text field. Pressing button 0 passes the trimmed key to
 * setRegistrationKey. On success it fires "md:licenseupdated" and closes; on failure it shows an
 * error and stays open. Button 2 closes the dialog without checking the key.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LicenseKeyWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  /**
   * Created only when the dialog opens unregistered; buttonPressed reads it only on that path.
   */
  private JTextField keyField;

  private boolean isRegistered=false;

  public LicenseKeyWindow(final PelnoviaGUI mdGUI, Frame owner) {
	// calls super(mdGUI, owner, title, modal)
	  super(mdGUI, owner, mdGUI.strings().key_title, true);

    isRegistered = mdGUI.getMain().isRegistered();
    final String purchaseURL = mdGUI.getMain().getSourceInformation().getPurchaseURL();
    AbstractAction purchaseAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        mdGUI.showInternetURL(purchaseURL);
      }
    };
    purchaseAction.putValue(AbstractAction.SHORT_DESCRIPTION, purchaseURL);
    purchaseAction.putValue(AbstractAction.NAME, purchaseURL);

    JTextPanel descPanel = new JTextPanel(isRegistered?mdGUI.strings().is_reg_desc:mdGUI.strings().key_desc);
    descPanel.setRequestFocusEnabled(false);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(20, 20, 15, 20));

    int y=0;
    // The rigid area shares row y with the description, giving that cell a minimum size of 300 by
    // 70.
    p.add(Box.createRigidArea(new Dimension(300, 70)), GridC.getc(0, y));
    p.add(descPanel, GridC.getc(0, y++).wxy(1,1).fillboth());

    if(!isRegistered) {
      keyField = new JTextField("", 28) {
        // Returning the preferred size keeps GridBagLayout from shrinking the field below its 28
        // columns.
        public Dimension getMinimumSize() {
          return super.getPreferredSize();
        }
      };
      // Shares its row with the purchase link and sets that row's minimum size.
      p.add(Box.createRigidArea(new Dimension(400,45)), GridC.getc(0, y));

      JLinkLabel purchaseLink = new JLinkLabel(purchaseAction) {
        public int getWidthHackLimit() {
          // Raises the limit to at least 600, keeping any larger value from the superclass.
          return Math.max(600,super.getWidthHackLimit());
        }
      };
      p.add(purchaseLink, GridC.getc(0, y++).wxy(1,0).topInset(8).center());
      p.add(keyField, GridC.getc(0, y++).wxy(1,0).topInset(12).center());
      p.add(Box.createRigidArea(new Dimension(400,12)), GridC.getc(0, y++));
    }

    p.add(new OKButtonPanel(mdGUI, this, isRegistered?0:3), GridC.getc(0, y++).wx(1).fillboth());

    getContentPane().add(p);
    AwtUtil.setupWindow(this, 4);
  }
  /**
   * The dialog reports its preferred size as its minimum, so it cannot be resized smaller than its
   * content.
   */
  public Dimension getMinimumSize() {
	    return getPreferredSize();
	}
  public void buttonPressed(int buttonNum) {
    if(buttonNum==0) {
      if(isRegistered) {
    	  goAwayNow();
      } else {
        String key = keyField.getText().trim();
        if(mdGUI.getMain().setRegistrationKey(key)) {
          mdGUI.getMain().fireAppEvent("md:licenseupdated");
          goAwayNow();
        } else {
          mdGUI.showErrorMessage(mdGUI.getStr("invalid_key"));
        }
      }
    } else if(buttonNum==2) {
      goAwayNow();
    }
  }
}

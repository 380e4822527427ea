/*
 * A dialog for entering a registration key, shaped by whether the program is already registered
 * when it opens. If registered, it shows only a description and a button that closes it. If not,
 * it shows the purchase URL and a key field, and the key is passed to setRegistrationKey. The
 * dialog closes on success and shows an error otherwise, leaving the dialog open for another try.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LicenseKeyWindow extends SecondaryDialog implements OKButtonListener {

   private JTextField keyField;
   private boolean isRegistered = false;

   public LicenseKeyWindow(PelnoviaGUI mdGUI, Frame parent) {
     super(mdGUI, parent, mdGUI.getStr("key_title"), true);
      // The registration state is read once here, and it fixes both the layout and the handling in
      // buttonPressed.
      isRegistered = mdGUI.getMain().isRegistered();

     JTextPanel descPanel = new JTextPanel(mdGUI.getStr(
              isRegistered ? "is_reg_desc" : "key_desc"));
      descPanel.setRequestFocusEnabled(false);
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(new EmptyBorder(20, 20, 15, 20));
      int y = 0;
      // Both struts and the description share row 0, because y only advances on the description's
      // line. The struts set a minimum cell size of 300 by 60.
      p.add(Box.createHorizontalStrut(300), AwtUtil.getConstraints(0, y, 1f, 1f, 3, 1, true, true));
      p.add(Box.createVerticalStrut(60), AwtUtil.getConstraints(0, y, 1f, 1f, 3, 1, true, true));
      p.add(descPanel, AwtUtil.getConstraints(0, y++, 1f, 1f, 3, 1, true, true));
      // keyField is created only in this branch. buttonPressed reads it only when unregistered, so
      // it is never null there.
      if (!isRegistered) {
        keyField = new JTextField("", 19);
        p.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, true, false));
        p.add(new JLabel(mdGUI.getMain().getSourceInformation().getPurchaseURL(), JLabel.CENTER),
                 AwtUtil.getConstraints(0, y++, 1f, 0f, 3, 1, true, true));
        p.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, true, false));
        // Two-pixel struts in columns 0 and 2 flank the key field in column 1.
        p.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, false, false));
        p.add(keyField, AwtUtil.getConstraints(1, y, 1f, 0f, 1, 1, false, false));
        p.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(2, y++, 1f, 0f, 1, 1, false, false));
        p.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, y++, 0f, 1f, 1, 1, true, false));
      }
      p.add(new OKButtonPanel(mdGUI, this,
              isRegistered ? 0 : 3),
              AwtUtil.getConstraints(0, y++, 1f, 0f, 3, 1, true, true));
      getContentPane().add(p);
      AwtUtil.setupWindow(this, 4);
   }

   /*
    *  Invoked when a button has been pressed. Contains the window-specific logic
    *  associated with the variety of buttons we have here.
    *
    *  @param  buttonNum  The number of the button pressed, according to the
    *                     number passed into OKButtonPanel
    */
   public void buttonPressed(int buttonNum) {
      if (buttonNum == 0) {
          // Once registered, the first button simply closes the dialog without reading a key.
          if (isRegistered) {
              goAwayNow();
              return;
          }
          String key = keyField.getText().trim();
          // When the key is rejected, the error is shown and the dialog stays open so the user can
          // retry.
          if (mdGUI.getMain().setRegistrationKey(key))
              goAwayNow();
          else
              mdGUI.showErrorMessage(mdGUI.getStr("invalid_key"));
      }
      else if (buttonNum == 2) {
          // Button number 2 closes the dialog without checking the key.
          goAwayNow();
      }
   }
}

/*
 * A modal dialog that asks which check, if any, was the first to fail to print in the inclusive
 * range firstCheckNum to lastCheckNum. Leaving the field blank means every check printed. Pressing
 * OK runs validateEntry, and the dialog hides only once the entry passes. Closing the window is
 * ignored, so OK is the only way out. The caller reads allChecksPrinted and getFirstErrorCheck
 * after the modal dialog hides.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LastPrintedCheckWindow extends JDialog implements OKButtonListener {

   private JTextField checkNumField;
   private long firstCheckNum, lastCheckNum;
   private PelnoviaGUI mdGUI;

   public LastPrintedCheckWindow(PelnoviaGUI mdGUI,
                                 Frame parent,
                                 long firstCheckNum,
                                 long lastCheckNum) {
      // The third argument makes the dialog modal, so showing it blocks the caller until
      // buttonPressed hides it.
      super(parent, mdGUI.getStr("printchk_verify"), true);
      this.firstCheckNum = firstCheckNum;
      this.lastCheckNum = lastCheckNum;
      this.mdGUI = mdGUI;
      // The window close box does nothing, so the user must answer through the OK button.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      GridBagLayout gridbag = new GridBagLayout();
      JPanel p = new JPanel(gridbag);
      p.setBorder(new EmptyBorder(12, 12, 12, 12));
      getContentPane().add(p);
      checkNumField = new JTextField("", 8);
      // The prompt is built from three localized pieces with the range bounds inserted between
      // them.
      p.add(new JTextPanel(mdGUI.getStr("printchk_first_err_text1") + firstCheckNum +
            mdGUI.getStr("printchk_first_err_text2") + lastCheckNum +
            mdGUI.getStr("printchk_first_err_text3")),
            AwtUtil.getConstraints(0, 0, 1f, 1f, 2, 1, false, false));
      // An empty label serves as a spacer row between the prompt and the entry row.
      p.add(new JLabel(" "), AwtUtil.getConstraints(0, 1, 1f, 1f, 2, 1, true, true));
      p.add(new JLabel(mdGUI.getStr("printchk_first_err_num")+": ", JLabel.LEFT),
            AwtUtil.getConstraints(0, 2, 0f, 1f, 1, 1, true, true));
      p.add(checkNumField, AwtUtil.getConstraints(1, 2, 1f, 1f, 1, 1, true, false));
      p.add(new JLabel(" "), AwtUtil.getConstraints(0, 3, 1f, 1f, 2, 1, true, true));
      p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK),
              AwtUtil.getConstraints(0, 4, 1f, 1f, 2, 1, false, false));
      AwtUtil.setupWindow(this, parent);
   }

   /**
    * Blank or whitespace-only text counts as no failed check, so this returns true.
    */
   public boolean allChecksPrinted() {
      return (checkNumField.getText().trim().length() <= 0);
   }

   /**
    * Blank or non-numeric text yields 0, the same value as an entered 0. Callers tell the blank
    * case apart with allChecksPrinted.
    */
   public long getFirstErrorCheck() {
      try {
        return Long.parseLong(checkNumField.getText().trim());
      } catch (Exception e) {
        return 0;
      }
   }

   /*
    *  Validates that this form has been filled out properly before sending it.
    *
    *  @return         true if the form is filled out okay, false otherwise.
    */
   private boolean validateEntry() {
      // A blank field is valid because it means all checks printed.
      if (checkNumField.getText().trim().length() <= 0)
         return true;
      boolean wasError = false;
      try {
         long num = Long.parseLong(checkNumField.getText().trim());
         // The bounds are inclusive. With a range of 100 to 110, both 100 and 110 pass and 111
         // fails.
         if (num < firstCheckNum || num > lastCheckNum)
            wasError = true;
      }
      catch (Exception e) {
        // Text that does not parse, such as "12a" or a number too large for a long, is treated the
        // same as an out-of-range value.
        wasError = true;
        if (Main.DEBUG)
           e.printStackTrace(System.err);
      }
      if (wasError) {
         mdGUI.showErrorMessage(mdGUI.getStr("printchk_first_err_error1") +
                             firstCheckNum + mdGUI.getStr("printchk_first_err_error2") +
                             lastCheckNum + mdGUI.getStr("printchk_first_err_error3"));
         return false;
      }

      return true;
   }

   /*
    *  Invoked when a button has been pressed. Contains the window-specific logic
    *  associated with the variety of buttons we have here.
    *
    *  @param  buttonNum  The number of the button pressed, according to the
    *                     number passed into OKButtonPanel
    */
   public void buttonPressed(int buttonNum) {
      if (buttonNum == OKButtonPanel.ANSWER_OK) {
         // The dialog is hidden rather than disposed, so the caller can still read the field
         // through the getters.
         if (validateEntry())
            setVisible(false);
      }
   }

}

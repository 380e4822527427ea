/*
 * Lays out checks on a printed page by splitting the page height into checksPerPage equal bands,
 * one check per band, and drawing the transaction's payee, date, amount in words and in figures,
 * and optionally memo and address, in the band. Each field's position is an integer pair read as
 * fractions of the band: X over 200 and Y over 100. refreshProperties loads these values and flags
 * from per-check-type preferences, and saveSettings writes them back under the same keys.
 * initConfigComponent builds the sliders, count choice and check boxes whose callbacks change the
 * fields that printCheckOnPage reads on its next call.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

public class StandardCheckRenderer extends CheckRenderer {

  /**
   * Number of equal vertical bands a page is split into; printCheckOnPage divides the page height
   * by it, and the choice built in initConfigComponent offers only 1 to 6.
   */
  private int checksPerPage;
  private boolean printMemo;
  private boolean printAddress;
  /**
   * Position pairs for each field: X is on a 0 to 200 scale and Y on a 0 to 100 scale of the check
   * band, so dateLoc 165,28 puts the date 82.5% across and 28% down.
   */
  private int dateLocX, dateLocY;
  private int payeeLocX, payeeLocY;
  private int memoLocX, memoLocY;
  private int addrLocX, addrLocY;
  private int amountNumLocX, amountNumLocY;
  private int amountTextLocX, amountTextLocY;
  private JSlider dateLocXSlider, dateLocYSlider;
  private JSlider payeeLocXSlider, payeeLocYSlider;
  private JSlider memoLocXSlider, memoLocYSlider;
  private JSlider addrLocXSlider, addrLocYSlider;
  private JSlider amountNumLocXSlider, amountNumLocYSlider;
  private JSlider amountTextLocXSlider, amountTextLocYSlider;
  /**
   * Raw combo box holding the strings "1" to "6"; its listener parses the selection back into
   * checksPerPage.
   */
  private javax.swing.JComboBox numChecksChoice;

  public StandardCheckRenderer(PelnoviaGUI gui, 
                               CurrencyType ct, 
                               int ct_check_type) {
    super(gui, ct, ct_check_type);
  }
  /**
   * Returns the configured count, so a caller sizing page slots sees the same value
   * printCheckOnPage divides by.
   */
  public int getMaxChecksPerPage() {
    return checksPerPage;
  }
  /**
   * Each key falls back to its default when the check type has no stored value; these keys and the
   * ones in saveSettings must stay identical or saved layouts will not reload.
   */
  protected void refreshProperties() {
    super.refreshProperties();
    dateLocX = prefs.getCheckIntSetting(checkType, "print.dateloc.x", 165);
    dateLocY = prefs.getCheckIntSetting(checkType, "print.dateloc.y", 28);
    payeeLocX =
      prefs.getCheckIntSetting(checkType, "print.payeeloc.x", 25);
    payeeLocY =
      prefs.getCheckIntSetting(checkType, "print.payeeloc.y", 42);
    memoLocX =
      prefs.getCheckIntSetting(checkType, "print.memoloc.x", 25);
    memoLocY =
      prefs.getCheckIntSetting(checkType, "print.memoloc.y", 83);
    addrLocX =
      prefs.getCheckIntSetting(checkType, "print.addrloc.x", 35);
    addrLocY =
      prefs.getCheckIntSetting(checkType, "print.addrloc.y", 72);
    amountNumLocX =
      prefs.getCheckIntSetting(checkType, "print.amountnumloc.x", 165);
    amountNumLocY =
      prefs.getCheckIntSetting(checkType, "print.amountnumloc.y", 42);
    amountTextLocX =
      prefs.getCheckIntSetting(checkType, "print.amounttextloc.x", 10);
    amountTextLocY =
      prefs.getCheckIntSetting(checkType, "print.amounttextloc.y", 51);
    printMemo =
      prefs.getCheckBoolSetting(checkType, "print.show_memo", true);
    printAddress =
      prefs.getCheckBoolSetting(checkType, "print.show_address", true);
    checksPerPage =
      prefs.getCheckIntSetting(checkType, "print.checks_per_page", 3);
  }
  /**
   * Stores the current in-memory values, including slider edits not yet saved, under the keys
   * refreshProperties reads.
   */
  public void saveSettings() {
    super.saveSettings();
    prefs.setCheckSetting(checkType, "print.dateloc.x", dateLocX);
    prefs.setCheckSetting(checkType, "print.dateloc.y", dateLocY);
    prefs.setCheckSetting(checkType, "print.memoloc.x", memoLocX);
    prefs.setCheckSetting(checkType, "print.memoloc.y", memoLocY);
    prefs.setCheckSetting(checkType, "print.addrloc.x", addrLocX);
    prefs.setCheckSetting(checkType, "print.addrloc.y", addrLocY);
    prefs.setCheckSetting(checkType, "print.payeeloc.x", payeeLocX);
    prefs.setCheckSetting(checkType, "print.payeeloc.y", payeeLocY);
    prefs.setCheckSetting(checkType, "print.amountnumloc.x", amountNumLocX);
    prefs.setCheckSetting(checkType, "print.amountnumloc.y", amountNumLocY);
    prefs.setCheckSetting(checkType, "print.amounttextloc.x", amountTextLocX);
    prefs.setCheckSetting(checkType, "print.amounttextloc.y", amountTextLocY);
    prefs.setCheckSetting(checkType, "print.show_memo", printMemo);
    prefs.setCheckSetting(checkType, "print.show_address", printAddress);
    prefs.setCheckSetting(checkType, "print.checks_per_page", checksPerPage);
  }
  
  /**
   * Draws one transaction into band checkSlot (0-based) of page. For a page 720 high with
   * checksPerPage 3, checkHeight is 240 and slot 2 starts at page.y + 480; any remainder of the
   * integer division is left unused at the bottom.
   */
  public void printCheckOnPage(Graphics g,
                               FontMetrics fm,
                               AbstractTxn txnToPrint,
                               Rectangle page,
                               int checkSlot,
                               boolean drawGrid,
                               boolean previewMode) {
    Account acct = txnToPrint.getAccount();
    CurrencyType currency = acct.getCurrencyType();
    int checkHeight = page.height / checksPerPage;
    int checkWidth = page.width;
    int xOffset = page.x;
    int yOffset = page.y + (checkHeight * checkSlot);
    // Restricts drawing to this band so text placed near an edge is cut off instead of spilling
    // into the neighbouring check.
    g.setClip(page.x, yOffset, checkWidth, checkHeight);
    if (previewMode) {
      g.setColor(Color.cyan);
      g.fillRect(xOffset, yOffset, checkWidth, checkHeight);
    }
    if (drawGrid) {
      g.setColor(Color.lightGray);
      // draw vertical lines
      for (int xCoord = 0; xCoord < checkWidth;
           xCoord += Math.max(1, 10 * checkWidth / 200)) {
        if (xCoord > 0)
          g.drawLine(xOffset + xCoord, yOffset,
                     xOffset + xCoord, yOffset + checkHeight);
      }
      // Horizontal lines fall every 10 units of the 100-unit Y scale; a 240-high band gives a step
      // of 24 pixels.
      for (int yCoord = 0; yCoord < checkHeight;
           yCoord += Math.max(1, 10 * checkHeight / 100)) {
        if (yCoord > 0)
          g.drawLine(xOffset,             yOffset + yCoord,
                     xOffset + checkWidth, yOffset + yCoord);
      }
      g.setColor(Color.black);
      g.drawRect(xOffset, yOffset, checkWidth, checkHeight);
    }
    // Each printField call passes the band origin and size plus the field's position as fractions,
    // for example payeeLocX 25 gives 25/200 = 0.125 of the width.
    g.setColor(Color.black);
    printField(String.valueOf(txnToPrint.getDescription()), g,
               xOffset, yOffset,
               checkWidth, checkHeight,
               (double)payeeLocX / 200.0, (double)payeeLocY / 100.0);
    printField(prefs.getShortDateFormatter().format(txnToPrint.
                                                     getDateInt()),
               g, xOffset, yOffset,
               checkWidth, checkHeight, 
               (double)dateLocX / 200.0, (double)dateLocY / 100.0);
    // A zero amount prints neither the spelled-out nor the numeric amount; Math.abs makes negative
    // values print as their magnitude.
    if (txnToPrint.getValue() != 0) {
      printField(mdGUI.getResources().
                 convertNumberToText(Math.abs(txnToPrint.getValue()),
                                     currency),
                 g, xOffset, yOffset, checkWidth, checkHeight,
                 (double)amountTextLocX / 200.0,
                 (double)amountTextLocY / 100.0);
    }
    if (txnToPrint.getValue() != 0) {
      String tmp;
      // Euro amounts get a "euro " prefix and a comma decimal separator; other currencies get a
      // "**" prefix and the separator held in dec.
      if ("EUR".equals(currency.getIDString())) {
        tmp = "euro " + currency.format(Math.abs(txnToPrint.getValue()),
                                        ',');
      } else {
        tmp = "**" + currency.format(Math.abs(txnToPrint.getValue()),
                                     dec);
      }
      printField(tmp, g, xOffset, yOffset, checkWidth, checkHeight,
                 (double)amountNumLocX / 200.0,
                 (double)amountNumLocY / 100.0);
    }
    // Memo and address are printed only for ParentTxn instances and are read through
    // getParentTxn(), each also gated by its own flag.
    if (printMemo && (txnToPrint instanceof ParentTxn)) {
      // print memo (from the parent txn) on the check
      printField(txnToPrint.getParentTxn().getMemo(),
                 g, xOffset, yOffset, checkWidth, checkHeight,
                 (double)memoLocX / 200.0, (double)memoLocY / 100.0);
    }
    if (printAddress && (txnToPrint instanceof ParentTxn)) {
      // print address (from the parent txn) on the check
      printAddress(txnToPrint.getParentTxn().getAddress(),
                 g, xOffset, yOffset, checkWidth, checkHeight,
                 (double)addrLocX / 200.0, (double)addrLocY / 100.0);
    }
  }
  /**
   * Adds one 0 to 200 slider per coordinate below the rows the superclass adds, then a count
   * choice and two check boxes; currentY is advanced after each row so the rows stack in the grid.
   */
  public void initConfigComponent() {
    super.initConfigComponent();
    dateLocXSlider =
      addSlider(0, 200, 10, "printadj_datelocX", dateLocX);
    dateLocYSlider =
      addSlider(0, 200, 10, "printadj_datelocY", dateLocY);
    payeeLocXSlider =
      addSlider(0, 200, 10, "printadj_payeelocX", payeeLocX);
    payeeLocYSlider =
      addSlider(0, 200, 10, "printadj_payeelocY", payeeLocY);
    memoLocXSlider =
      addSlider(0, 200, 10, "printadj_memolocX", memoLocX);
    memoLocYSlider =
      addSlider(0, 200, 10, "printadj_memolocY", memoLocY);
    addrLocXSlider =
      addSlider(0, 200, 10, "printadj_v_p_a_X", addrLocX);
    addrLocYSlider =
      addSlider(0, 200, 10, "printadj_v_p_a_Y", addrLocY);
    amountNumLocXSlider =
      addSlider(0, 200, 10, "printadj_amtnumlocX", amountNumLocX);
    amountNumLocYSlider =
      addSlider(0, 200, 10, "printadj_amtnumlocY", amountNumLocY);
    amountTextLocXSlider =
      addSlider(0, 200, 10, "printadj_amttextlocX", amountTextLocX);
    amountTextLocYSlider =
      addSlider(0, 200, 10, "printadj_amttextlocY", amountTextLocY);

    numChecksChoice = new javax.swing.JComboBox();
    for (int i = 1; i <= 6; i++) {
      numChecksChoice.addItem(String.valueOf(i));
    }
    // Selecting the stored count before the listener is attached keeps this initial selection from
    // reaching the handler.
    numChecksChoice.setSelectedItem(String.valueOf(checksPerPage));
    numChecksChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // A selection that does not parse as an integer is dropped and checksPerPage keeps its
        // earlier value.
        try {
          checksPerPage = Integer.parseInt(String.
           valueOf(numChecksChoice.getSelectedItem()));
          valueUpdated();
        } catch (Exception ex) {
          // just ignore if they didn't pick a number
        }
      }
    });
    configComponent.add(new JLabel(mdGUI.getStr("printadj_num_checks") + " ",
                                   JLabel.RIGHT),
                        AwtUtil.getConstraints(1, currentY, 0, 0, 1, 1,
                                               true, true));
    configComponent.add(numChecksChoice,
                        AwtUtil.getConstraints(2, currentY++,
                                               1.0f, 0f, 1, 1,
                                               true, true,
                                               GridBagConstraints.WEST));
    JCheckBox showMemoCheckBox =
      new JCheckBox(mdGUI.getStr("printadj_showmemo"), printMemo);
    // The check box spans two grid columns from column 2, unlike the label and choice pair above
    // it.
    configComponent.add(showMemoCheckBox,
                        AwtUtil.getConstraints(2, currentY++, 1.0f, 0f, 2, 1,
                                               true, true));
    // Each toggle copies the box state into its flag and calls valueUpdated so the change is
    // picked up.
    showMemoCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printMemo = ((JCheckBox)e.getSource()).isSelected();
        valueUpdated();
      }
    });
    JCheckBox showAddrCheckBox =
      new JCheckBox(mdGUI.getStr("printadj_showaddress"), printAddress);
    configComponent.add(showAddrCheckBox,
                        AwtUtil.getConstraints(2, currentY++, 1.0f, 0f, 2, 1,
                                               true, true));
    showAddrCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printAddress = ((JCheckBox)e.getSource()).isSelected();
        valueUpdated();
      }
    });
  }
  /**
   * Maps a changed slider to its field by identity comparison with the stored slider references;
   * any other component goes to the superclass so its own controls still update.
   */
  protected void valueUpdated(JComponent comp, int newVal) {
    if (comp == dateLocXSlider) {
      dateLocX = newVal;
    } else if (comp == dateLocYSlider) {
      dateLocY = newVal;
    } else if (comp == payeeLocXSlider) {
      payeeLocX = newVal;
    } else if (comp == payeeLocYSlider) {
      payeeLocY = newVal;
    } else if (comp == memoLocXSlider) {
      memoLocX = newVal;
    } else if (comp == memoLocYSlider) {
      memoLocY = newVal;
    } else if (comp == addrLocXSlider) {
      addrLocX = newVal;
    } else if (comp == addrLocYSlider) {
      addrLocY = newVal;
    } else if (comp == amountNumLocXSlider) {
      amountNumLocX = newVal;
    } else if (comp == amountNumLocYSlider) {
      amountNumLocY = newVal;
    } else if (comp == amountTextLocXSlider) {
      amountTextLocX = newVal;
    } else if (comp == amountTextLocYSlider) {
      amountTextLocY = newVal;
    } else {
      super.valueUpdated(comp, newVal);
    }
  }
}

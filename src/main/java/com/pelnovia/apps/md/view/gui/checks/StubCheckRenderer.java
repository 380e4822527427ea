/*
 * Lays out checks that carry a stub strip on their left and lets the user tune where each field
 * lands. Each page is cut into equal horizontal slots, one per check, and each slot is split into
 * a stub strip and the check area. Positions are stored as X in two-hundredths of an area's width
 * and Y in hundredths of its height, so layouts scale with the page. refreshProperties loads these
 * values from prefs for checkType, and saveSettings writes the same keys back. initConfigComponent
 * builds sliders whose changes come back through valueUpdated into the fields that
 * printCheckOnPage reads at draw time.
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
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * Renderer for one check type. Its layout fields are plain in-memory copies of the preferences, so
 * they change as the user moves controls and are persisted only when saveSettings runs.
 */
public class StubCheckRenderer extends CheckRenderer {

  /**
   * Check-area positions: each X is scaled by width / 200 and each Y by height / 100 of the check
   * area, not the whole slot.
   */
  private int payeeLocX;
  private int payeeLocY;
  private int dateLocX;
  private int dateLocY;
  private int memoLocX;
  private int memoLocY;

  private int amountNumLocX;
  private int amountNumLocY;
  private int amountTextLocX;
  private int amountTextLocY;

  /**
   * Stub positions, using the same scaling as the check fields but measured inside the stub strip.
   */
  private int stubDateLocX;
  private int stubDateLocY;
  private int stubPayeeLocX;
  private int stubPayeeLocY;
  private int stubAmtLocX;
  private int stubAmtLocY;
  private int stubMemoLocX;
  private int stubMemoLocY;
  private int stubCatLocX;
  private int stubCatLocY;
  private int stubAcctLocX;
  private int stubAcctLocY;

  /**
   * Number of equal slots per page and the divisor of the page height in printCheckOnPage; the
   * combo box offers 1 to 6.
   */
  private int checksPerPage;
  private boolean printMemo;

  /**
   * Stub strip width as a percentage of the page width; a value of 0 is turned into 1 at draw
   * time.
   */
  private int stubSize;

  /**
   * Slider references are kept so valueUpdated can tell which field a change belongs to by
   * comparing identities.
   */
  private JSlider payeeLocXSlider;
  private JSlider payeeLocYSlider;
  private JSlider dateLocXSlider;
  private JSlider dateLocYSlider;
  private JSlider memoLocXSlider;
  private JSlider memoLocYSlider;

  private JSlider amountNumLocXSlider;
  private JSlider amountNumLocYSlider;
  private JSlider amountTextLocXSlider;
  private JSlider amountTextLocYSlider;

  private JSlider stubDateLocXSlider;
  private JSlider stubDateLocYSlider;
  private JSlider stubPayeeLocXSlider;
  private JSlider stubPayeeLocYSlider;
  private JSlider stubAmtLocXSlider;
  private JSlider stubAmtLocYSlider;
  private JSlider stubMemoLocXSlider;
  private JSlider stubMemoLocYSlider;
  private JSlider stubCatLocXSlider;
  private JSlider stubCatLocYSlider;
  private JSlider stubAcctLocXSlider;
  private JSlider stubAcctLocYSlider;

  private JSlider stubSizeSlider;

  private JComboBox numChecksChoice;

  public StubCheckRenderer(PelnoviaGUI gui, CurrencyType cur, int checkType) {
    super(gui, cur, checkType);
  }

  @Override
  public int getMaxChecksPerPage() {
    // Returns the configured count as it stands, not a value derived from the page size.
    return checksPerPage;
  }

  @Override
  protected void refreshProperties () {
    // The superclass refresh runs first, so the bottomMargin read just below is the value left in
    // that field afterwards.
    super.refreshProperties();

    bottomMargin = prefs.getCheckIntSetting(checkType, "print.bottom-margin", 226);
    dateLocX = prefs.getCheckIntSetting(checkType, "print.dateloc.x", 159);
    dateLocY = prefs.getCheckIntSetting(checkType, "print.dateloc.y", 33);
    payeeLocX = prefs.getCheckIntSetting(checkType, "print.payeeloc.x", 17);
    payeeLocY = prefs.getCheckIntSetting(checkType, "print.payeeloc.y", 39);
    memoLocX = prefs.getCheckIntSetting(checkType, "print.memoloc.x", 11);
    memoLocY = prefs.getCheckIntSetting(checkType, "print.memoloc.y", 87);
    amountNumLocX = prefs.getCheckIntSetting(checkType, "print.amountnumloc.x", 155);
    amountNumLocY = prefs.getCheckIntSetting(checkType, "print.amountnumloc.y", 40);
    amountTextLocX = prefs.getCheckIntSetting(checkType, "print.amounttextloc.x", 9);
    amountTextLocY = prefs.getCheckIntSetting(checkType, "print.amounttextloc.y", 46);
    printMemo = prefs.getCheckBoolSetting(checkType, "print.show_memo", true);
    // Defaults to three checks per page when no preference is stored.
    checksPerPage = prefs.getCheckIntSetting(checkType, "print.checks_per_page", 3);

    stubDateLocX = prefs.getCheckIntSetting(checkType, "print.stub_date_x", 24);
    stubDateLocY = prefs.getCheckIntSetting(checkType, "print.stub_date_y", 31);
    stubPayeeLocX = prefs.getCheckIntSetting(checkType, "print.stub_payee_x", 36);
    stubPayeeLocY = prefs.getCheckIntSetting(checkType, "print.stub_payee_y", 45);
    stubAmtLocX = prefs.getCheckIntSetting(checkType, "print.stub_amt_x", 60);
    stubAmtLocY = prefs.getCheckIntSetting(checkType, "print.stub_amt_y", 62);
    stubMemoLocX = prefs.getCheckIntSetting(checkType, "print.stub_memo_x", 24);
    stubMemoLocY = prefs.getCheckIntSetting(checkType, "print.stub_memo_y", 73);
    stubCatLocX = prefs.getCheckIntSetting(checkType, "print.stub_cat_x", 24);
    stubCatLocY = prefs.getCheckIntSetting(checkType, "print.stub_cat_y", 83);
    stubAcctLocX = prefs.getCheckIntSetting(checkType, "print.stub_acct_x", 24);
    stubAcctLocY = prefs.getCheckIntSetting(checkType, "print.stub_acct_y", 93);

    // The default of 30 gives the stub 30% of the page width.
    stubSize = prefs.getCheckIntSetting(checkType, "print.stub_size", 30);
  }

  @Override
  public void saveSettings() {
    // Keys match those read in refreshProperties, so a save followed by a refresh reproduces the
    // same layout.
    super.saveSettings();

    prefs.setCheckSetting(checkType, "print.dateloc.x", dateLocX);
    prefs.setCheckSetting(checkType, "print.dateloc.y", dateLocY);
    prefs.setCheckSetting(checkType, "print.memoloc.x", memoLocX);
    prefs.setCheckSetting(checkType, "print.memoloc.y", memoLocY);
    prefs.setCheckSetting(checkType, "print.payeeloc.x", payeeLocX);
    prefs.setCheckSetting(checkType, "print.payeeloc.y", payeeLocY);
    prefs.setCheckSetting(checkType, "print.amountnumloc.x", amountNumLocX);
    prefs.setCheckSetting(checkType, "print.amountnumloc.y", amountNumLocY);
    prefs.setCheckSetting(checkType, "print.amounttextloc.x", amountTextLocX);
    prefs.setCheckSetting(checkType, "print.amounttextloc.y", amountTextLocY);
    prefs.setCheckSetting(checkType, "print.show_memo", printMemo);
    prefs.setCheckSetting(checkType, "print.checks_per_page", checksPerPage);

    prefs.setCheckSetting(checkType, "print.stub_date_x", stubDateLocX);
    prefs.setCheckSetting(checkType, "print.stub_date_y", stubDateLocY);
    prefs.setCheckSetting(checkType, "print.stub_payee_x", stubPayeeLocX);
    prefs.setCheckSetting(checkType, "print.stub_payee_y", stubPayeeLocY);
    prefs.setCheckSetting(checkType, "print.stub_amt_x", stubAmtLocX);
    prefs.setCheckSetting(checkType, "print.stub_amt_y", stubAmtLocY);
    prefs.setCheckSetting(checkType, "print.stub_memo_x", stubMemoLocX);
    prefs.setCheckSetting(checkType, "print.stub_memo_y", stubMemoLocY);
    prefs.setCheckSetting(checkType, "print.stub_cat_x", stubCatLocX);
    prefs.setCheckSetting(checkType, "print.stub_cat_y", stubCatLocY);
    prefs.setCheckSetting(checkType, "print.stub_acct_x", stubAcctLocX);
    prefs.setCheckSetting(checkType, "print.stub_acct_y", stubAcctLocY);

    prefs.setCheckSetting(checkType, "print.stub_size", stubSize);
  }

  /**
   * Draws the check of the given transaction: the check is its parent transaction, drawn on the
   * transaction's account.
   */
  public void printCheckOnPage(Graphics g, FontMetrics fm, AbstractTxn txnToPrint,
                               Rectangle page, int checkSlot, boolean drawGrid, boolean previewMode) {
    // drawGrid becomes showOutline and previewMode becomes showStub, the flag that paints the stub
    // and check backgrounds.
    printCheckOnPage(g, fm, txnToPrint.getParentTxn(), txnToPrint.getAccount(), page, checkSlot,
                     drawGrid, previewMode);
  }

  public void printCheckOnPage(Graphics g, FontMetrics fm, ParentTxn check,
                               Account account, Rectangle pageBounds,
                               int chkIndex, boolean showOutline, boolean showStub)
  {
    // Integer division: a 720-pixel-high page with 3 checks gives 240-pixel slots, and any
    // remainder rows stay unused.
    int totalHeight = pageBounds.height / checksPerPage;
    int totalWidth = pageBounds.width;
    // see if we have a stub width. If not, default to 1%
    if (stubSize == 0) stubSize = 1;
    int stubWidth = (int)Math.round(((double)stubSize / 100.0 * totalWidth));
    int checkWidth = totalWidth - stubWidth;

    int x = pageBounds.x;
    // chkIndex is zero-based: with 240-pixel slots, index 2 starts 480 pixels below the page top.
    int y = pageBounds.y + totalHeight * chkIndex;

    // Clipping to the slot keeps the preview fills from spilling into neighbouring checks.
    g.setClip(pageBounds.x, y, totalWidth, totalHeight);  // x y width height
    // Only this flag paints the backgrounds, white for the stub and cyan for the check, so the two
    // areas are visible.
    if (showStub) {
      g.setColor(Color.white);
      g.fillRect(x, y, stubWidth, totalHeight);
      g.setColor(Color.cyan);
      g.fillRect(x + stubWidth, y, checkWidth, totalHeight);
    }

    //======================
    // draw the stub part
    //======================
    g.setClip(x, y, stubWidth, totalHeight);

    // The grid step is a twentieth of the width and a tenth of the height. A 180-pixel stub gives
    // lines every 9 pixels, matching every 10 units of the 0–200 X scale. Math.max stops a zero
    // step on tiny areas, and i > 0 skips the left and top edges that drawRect covers.
    if (showOutline) {
      g.setColor(Color.lightGray);
      // vertical lines
      for (int i=0; i < stubWidth; i += Math.max(1, 10 * stubWidth / 200)) {
        if (i > 0) {
          g.drawLine(x+i, y, x+i, y+totalHeight);
        }
      }
      // horizontal lines
      for (int i=0; i<totalHeight; i+= Math.max(1, 10 * totalHeight / 100)) {
        if (i > 0) {
          g.drawLine(x, y+i, x+stubWidth, y+i);
        }
      }
      // the outline of the stub
      g.setColor(Color.black);
      // Drawn after the grid so the black border sits on top of the grey lines.
      g.drawRect(x, y, stubWidth, totalHeight);
    }

    // PAYEE
    g.setColor(Color.black);
    // Concatenating with an empty string always hands drawString a String. For example,
    // stubPayeeLocX 36 in a 180-pixel stub gives 32 pixels across, and a Y of 45 in a 240-pixel
    // slot gives a baseline 108 pixels down.
    g.drawString(check.getDescription()+"",
        x + (int)(stubWidth * stubPayeeLocX / 200.0),
        y + (int)(totalHeight * stubPayeeLocY / 100.0));
    // date
    g.drawString(prefs.getShortDateFormatter().format(new Date(check.getDate())),
        x + (int)(stubWidth * stubDateLocX / 200.0),
        y + (int)(totalHeight * stubDateLocY / 100.0));
    // amount
    g.drawString("**" + currency.format(Math.abs(check.getValue()), dec),
        x + (int)(stubWidth * stubAmtLocX / 200.0),
        y + (int)(totalHeight * stubAmtLocY / 100.0));

    // The memo is split from its end. The last line is drawn at the configured Y, and each earlier
    // line is drawn one line height higher. For "a\nb", "b" goes at locY and "a" goes at locY
    // minus scootY. An empty memo still runs the loop once and draws "".
    if (printMemo) {
      // multi-line support
      String memo = check.getMemo().trim();
      int locX = x + (int)(stubWidth * stubMemoLocX / 200.0);
      int locY = y + (int)(totalHeight * stubMemoLocY / 100.0);
      // One line's height from the font's maximum ascent plus descent, used as the upward step
      // between memo lines.
      int scootY = fm.getMaxAscent() + fm.getMaxDescent();
      do {
        String part;
        // check for both <CR> and <LF>
        int crIdx = memo.lastIndexOf('\n');
        int lfIdx = memo.lastIndexOf('\r');
        if (crIdx < 0 && lfIdx < 0) {
          part = memo;
          memo = "";
        } else {
          int lastIdx;
          if (crIdx >= 0 && lfIdx >= 0) {
            lastIdx = Math.max(crIdx, lfIdx);
          } else {
            lastIdx = crIdx >= 0 ? crIdx : lfIdx;
          }
          // The substring starts at the break character itself, so trim is what removes it from
          // the drawn line.
          part = memo.substring(lastIdx).trim();
          memo = memo.substring(0, lastIdx).trim();
        }
        g.drawString(part, locX, locY);
        locY -= scootY;
      } while (memo.length() > 0);
    }

    // category
    String catName;
    // Without an account the localized label text is drawn in place of a real category name.
    if (account == null) catName = mdGUI.getStr("category");
    else {
      Account cat = null;
      // Only the first split's account is used as the category. A check with no splits, or whose
      // first split has no account, prints an empty string.
      if (check.getSplitCount() > 0) cat = check.getSplit(0).getAccount();
      catName = (cat == null) ? "" : cat.getFullAccountName();
    }
    g.drawString(catName,
        x + (int)(stubWidth * stubCatLocX / 200.0),
        y + (int)(totalHeight * stubCatLocY / 100.0));

    // account name
    String accountName = account == null ? mdGUI.getStr("account") : account.getFullAccountName();
    // Same fallback as the category: the localized "account" label when no account is given.
    g.drawString(accountName,
        x + (int)(stubWidth * stubAcctLocX / 200.0),
        y + (int)(totalHeight * stubAcctLocY / 100.0));
    //======================
    // draw the check part
    //======================
    x = x + stubWidth;
    // x and totalWidth are reused so the check-area code below measures every position from the
    // check's own left edge and width.
    totalWidth = checkWidth;

    g.setClip(x, y, totalWidth, totalHeight);

    // Same grid rule as the stub, now over the check width, for example a 21-pixel step on a
    // 420-pixel check.
    if (showOutline) {
      g.setColor(Color.lightGray);
      // vertical lines
      for (int i=0; i < totalWidth; i += Math.max(1, 10 * totalWidth / 200)) {
        if (i > 0) {
          g.drawLine(x+i, y, x+i, y+totalHeight);
        }
      }
      // horizontal lines
      for (int i=0; i<totalHeight; i+= Math.max(1, 10 * totalHeight / 100)) {
        if (i > 0) {
          g.drawLine(x, y+i, x+totalWidth, y+i);
        }
      }
      // the outline of the check
      g.setColor(Color.black);
      g.drawRect(x, y, totalWidth, totalHeight);
    }

    //=====================
    // fill in the details
    //=====================
    // PAYEE
    g.setColor(Color.black);
    // Check-area fields scale by checkWidth: payeeLocX 17 on a 420-pixel check gives 35 pixels in
    // from the check's left edge.
    g.drawString(check.getDescription()+"",
        x + (int)(totalWidth * payeeLocX / 200.0),
        y + (int)(totalHeight * payeeLocY / 100.0));
    // date
    g.drawString(prefs.getShortDateFormatter().format(new Date(check.getDate())),
        x + (int)(totalWidth * dateLocX / 200.0),
        y + (int)(totalHeight * dateLocY / 100.0));
    // amount
    g.drawString(mdGUI.getResources().convertNumberToText(
        Math.abs(check.getValue()), currency),
        x + (int)(totalWidth * amountTextLocX / 200.0),
        y + (int)(totalHeight * amountTextLocY / 100.0));
    // The absolute value prints a negative transaction value as a positive amount, with "**" in
    // front as on the stub.
    g.drawString("**" + currency.format(Math.abs(check.getValue()), dec),
        x + (int)(totalWidth * amountNumLocX / 200.0),
        y + (int)(totalHeight * amountNumLocY / 100.0));

    // Same bottom-up line splitting as the stub memo, anchored at the check-area memo position.
    if (printMemo) {
      // multi-line support
      String memo = check.getMemo().trim();
      int locY = y + (int)(totalHeight * memoLocY / 100.0);
      int locX = x + (int)(totalWidth * memoLocX / 200.0);
      int scootY = fm.getMaxAscent() + fm.getMaxDescent();
      do {
        String part;
        // check for both <CR> and <LF>
        int crIdx = memo.lastIndexOf('\n');
        int lfIdx = memo.lastIndexOf('\r');
        if (crIdx < 0 && lfIdx < 0) {
          part = memo;
          memo = "";
        } else {
          int lastIdx;
          if (crIdx >= 0 && lfIdx >= 0) {
            lastIdx = Math.max(crIdx, lfIdx);
          } else {
            lastIdx = crIdx >= 0 ? crIdx : lfIdx;
          }
          part = memo.substring(lastIdx).trim();
          memo = memo.substring(0, lastIdx).trim();
        }
        g.drawString(part, locX, locY);
        locY -= scootY;
      } while (memo.length() > 0);
    }
  }

  @Override
  public void initConfigComponent() {
    super.initConfigComponent();
    // Position sliders cover 0 to 200 for both axes. On the X scale 200 is the full width, but a Y
    // above 100 lands below the slot and is clipped away.
    dateLocXSlider = addSlider(0, 200, 10, "printadj_datelocX", dateLocX);
    dateLocYSlider = addSlider(0, 200, 10, "printadj_datelocY", dateLocY);
    payeeLocXSlider = addSlider(0, 200, 10, "printadj_payeelocX", payeeLocX);
    payeeLocYSlider = addSlider(0, 200, 10, "printadj_payeelocY", payeeLocY);
    memoLocXSlider = addSlider(0, 200, 10, "printadj_memolocX", memoLocX);
    memoLocYSlider = addSlider(0, 200, 10, "printadj_memolocY", memoLocY);
    amountNumLocXSlider = addSlider(0, 200, 10, "printadj_amtnumlocX", amountNumLocX);
    amountNumLocYSlider = addSlider(0, 200, 10, "printadj_amtnumlocY", amountNumLocY);
    amountTextLocXSlider = addSlider(0, 200, 10, "printadj_amttextlocX", amountTextLocX);
    amountTextLocYSlider = addSlider(0, 200, 10, "printadj_amttextlocY", amountTextLocY);

    stubDateLocXSlider = addSlider(0, 200, 10, "printadj_stub_date_x", stubDateLocX);
    stubDateLocYSlider = addSlider(0, 200, 10, "printadj_stub_date_y", stubDateLocY);
    stubPayeeLocXSlider = addSlider(0, 200, 10, "printadj_stub_payee_x", stubPayeeLocX);
    stubPayeeLocYSlider = addSlider(0, 200, 10, "printadj_stub_payee_y", stubPayeeLocY);
    stubAmtLocXSlider = addSlider(0, 200, 10, "printadj_stub_amt_x", stubAmtLocX);
    stubAmtLocYSlider = addSlider(0, 200, 10, "printadj_stub_amt_y", stubAmtLocY);
    stubMemoLocXSlider = addSlider(0, 200, 10, "printadj_stub_memo_x", stubMemoLocX);
    stubMemoLocYSlider = addSlider(0, 200, 10, "printadj_stub_memo_y", stubMemoLocY);
    stubCatLocXSlider = addSlider(0, 200, 10, "printadj_stub_cat_x", stubCatLocX);
    stubCatLocYSlider = addSlider(0, 200, 10, "printadj_stub_cat_y", stubCatLocY);
    stubAcctLocXSlider = addSlider(0, 200, 10, "printadj_stub_acct_x", stubAcctLocX);
    stubAcctLocYSlider = addSlider(0, 200, 10, "printadj_stub_acct_y", stubAcctLocY);

    // The stub size slider is a percentage from 0 to 100. A 0 is turned into 1 when the check is
    // drawn.
    stubSizeSlider = addSlider(0, 100, 10, "printadj_stub_size", stubSize);

    // add choice for checks per page
    numChecksChoice = new JComboBox();
    // Items are strings, so the stored count is matched as text. A stored count outside 1–6 leaves
    // the uneditable combo's current selection unchanged.
    for (int i=1; i<=6; i++) numChecksChoice.addItem(String.valueOf(i));
    numChecksChoice.setSelectedItem(String.valueOf(checksPerPage));
    // The listener is added after the initial selection, so setting it does not fire a change. A
    // parse failure is swallowed and leaves checksPerPage as it was.
    numChecksChoice.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          checksPerPage = Integer.parseInt(String.valueOf(numChecksChoice.getSelectedItem()));
          valueUpdated();
        } catch (Exception ex) {
          // ignore
        }
      }
    });
    // currentY is the next free grid row. It advances only after the combo, so the label (column
    // 1) and the combo (column 2) share one row.
    configComponent.add(new JLabel(mdGUI.getStr("printadj_num_checks")+" ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(1, currentY, 0, 0, 1, 1, true, true));
    configComponent.add(numChecksChoice,
        AwtUtil.getConstraints(2, currentY++, 1, 0, 1, 1, true, true, GridBagConstraints.WEST));

    // add checkbox to print memo or not
    JCheckBox memoCheck = new JCheckBox(mdGUI.getStr("printadj_showmemo"), printMemo);
    // The checkbox starts in column 2 and spans two columns on its own row.
    configComponent.add(memoCheck,
        AwtUtil.getConstraints(2, currentY++, 1, 0, 2, 1, true, true));
    memoCheck.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // This logs the value before the change, because the field is only assigned on the next
        // line.
        System.err.println(" print memo updated: " + printMemo);
        printMemo = ((JCheckBox) e.getSource()).isSelected();
        valueUpdated();
      }
    });

  }

  @Override
  protected void valueUpdated(JComponent source, int newVal) {
    // Matches the event source by reference against each slider and stores the new value in the
    // paired field. Sources this class did not create fall through to the superclass.
    if (source == dateLocXSlider) {
      dateLocX = newVal;
    } else if (source == dateLocYSlider) {
      dateLocY = newVal;
    } else if (source == payeeLocXSlider) {
      payeeLocX = newVal;
    } else if (source == payeeLocYSlider) {
      payeeLocY = newVal;
    } else if (source == memoLocXSlider) {
      memoLocX = newVal;
    } else if (source == memoLocYSlider) {
      memoLocY = newVal;
    } else if (source == amountNumLocXSlider) {
      amountNumLocX = newVal;
    } else if (source == amountNumLocYSlider) {
      amountNumLocY = newVal;
    } else if (source == amountTextLocXSlider) {
      amountTextLocX = newVal;
    } else if (source == amountTextLocYSlider) {
      amountTextLocY = newVal;
    } else if (source == stubDateLocXSlider) {
      stubDateLocX = newVal;
    } else if (source == stubDateLocYSlider) {
      stubDateLocY = newVal;
    } else if (source == stubPayeeLocXSlider) {
      stubPayeeLocX = newVal;
    } else if (source == stubPayeeLocYSlider) {
      stubPayeeLocY = newVal;
    } else if (source == stubAmtLocXSlider) {
      stubAmtLocX = newVal;
    } else if (source == stubAmtLocYSlider) {
      stubAmtLocY = newVal;
    } else if (source == stubMemoLocXSlider) {
      stubMemoLocX = newVal;
    } else if (source == stubMemoLocYSlider) {
      stubMemoLocY = newVal;
    } else if (source == stubCatLocXSlider) {
      stubCatLocX = newVal;
    } else if (source == stubCatLocYSlider) {
      stubCatLocY = newVal;
    } else if (source == stubAcctLocXSlider) {
      stubAcctLocX = newVal;
    } else if (source == stubAcctLocYSlider) {
      stubAcctLocY = newVal;
    } else if (source == stubSizeSlider) {
      stubSize = newVal;
    } else {
      // Sliders made by the superclass are handled there, so the chain above must list every
      // slider field this class creates.
      super.valueUpdated(source, newVal);
    }
  }

}

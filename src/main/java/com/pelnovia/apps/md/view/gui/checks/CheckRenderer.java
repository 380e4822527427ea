/*
 * Lays out and prints checks for one check type, holding that type's margins (read from user
 * preferences) and the global print font. printCheck sets the font, clips drawing to the page
 * minus the margins, hands off to a subclass's printCheckOnPage, and can then draw gray guide
 * lines on the margin edges. getConfigComponent lazily builds a panel of margin sliders, each kept
 * in step with a text field; edits change the margin fields and notify registered CheckListeners.
 * saveSettings writes the current margins back to preferences. getRenderer picks the subclass from
 * a per-type setting.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class CheckRenderer {

  protected JPanel configComponent = null;
  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  protected char dec;
  protected char groupChar;
  protected CurrencyType currency;
  protected int checkType;

  protected int topMargin;
  protected int bottomMargin;
  protected int leftMargin;
  protected int rightMargin;

  protected String fontName;
  protected int fontSize;

  protected CheckRenderer(PelnoviaGUI mdGUI, CurrencyType currType, int checkType) {
    this.mdGUI = mdGUI;
    this.checkType = checkType;
    this.currency = currType;
    this.prefs = mdGUI.getMain().getPreferences();
    this.dec = prefs.getDecimalChar();
    // The grouping separator is the other of '.' and ','; any decimal char other than '.' yields
    // '.'.
    this.groupChar = (dec == '.' ? ',' : '.');
    // The listeners field has no initializer, so it must be created here before any listener is
    // added.
    this.listeners = new Vector();
    refreshProperties();
  }

  protected void refreshProperties() {
    // Margins are thousandths of the page size, so the bottom default of 50 reserves 5% of the
    // page height.
    this.topMargin = prefs.getCheckIntSetting(checkType, "print.top-margin", 0);
    this.bottomMargin = prefs.getCheckIntSetting(checkType, "print.bottom-margin", 50);
    this.leftMargin = prefs.getCheckIntSetting(checkType, "print.left-margin", 0);
    this.rightMargin = prefs.getCheckIntSetting(checkType, "print.right-margin", 0);

    // Font settings are global rather than per check type, and saveSettings writes only the
    // margins.
    this.fontSize = prefs.getIntSetting("print.font_size", 11);
    this.fontName = prefs.getSetting("print.font_name", "Serif");
  }

  public abstract int getMaxChecksPerPage();

  public void saveSettings() {
    prefs.setCheckSetting(checkType, "print.top-margin", this.topMargin);
    prefs.setCheckSetting(checkType, "print.bottom-margin", this.bottomMargin);
    prefs.setCheckSetting(checkType, "print.left-margin", this.leftMargin);
    prefs.setCheckSetting(checkType, "print.right-margin", this.rightMargin);
  }

  public final void printCheck(Graphics g,
                               AbstractTxn txnToPrint,
                               Dimension rawPageSize,
                               int checkSlot, boolean drawGrid,
                               boolean previewMode) {
    try {
      // Preview always uses a 6-point SansSerif font, whatever font is configured.
      if (previewMode)
        g.setFont(new Font("SansSerif", Font.PLAIN, 6));
      else
        g.setFont(new Font(fontName, Font.PLAIN, fontSize));
    } catch (Exception e) {
    	// If the font cannot be set, drawing goes on with the Graphics' current font.
    	if(Main.DEBUG) System.err.println("Warning:  unable to set font: "+e);
    }
    // Metrics are read after the font change so the subclass measures text in the font it will
    // draw with.
    FontMetrics fm = g.getFontMetrics();

    Rectangle printablePage = getPrintablePage(rawPageSize);
    g.setClip(printablePage.x, printablePage.y, printablePage.width,
              printablePage.height);

    printCheckOnPage(g, fm, txnToPrint, printablePage, checkSlot,
                     drawGrid, previewMode);

    if (drawGrid) {
      // The clip is cleared so the guide lines can run across the margins to the page edges.
      g.setClip(null);
      g.setColor(Color.gray);
      // Each line spans the whole raw page, marking the left, right, top and bottom edges of the
      // printable area.
      g.drawLine(printablePage.x, 0, printablePage.x, rawPageSize.height);
      g.drawLine(printablePage.x + printablePage.width, 0,
                 printablePage.x + printablePage.width, rawPageSize.height);
      g.drawLine(0, printablePage.y, rawPageSize.width, printablePage.y);
      g.drawLine(0, printablePage.y + printablePage.height, rawPageSize.width,
                 printablePage.y + printablePage.height);
    }
  }

  protected void printAddress(AddressBook.AddressEntry address, Graphics g,
                              int xOffset, int yOffset,
                              int checkWidth, int checkHeight,
                              double xPercent, double yPercent) {
    // No address means nothing is drawn.
    if (address == null)
      return;
    printField(address.getAddress(), g, xOffset, yOffset, checkWidth,
               checkHeight, xPercent, yPercent);
  }

  /** Draws a possibly multi-line value, starting with the last line at the
    * given position and moving upward for each preceding line. */
  protected void printField(String value, Graphics g,
                            int xOffset, int yOffset,
                            int checkWidth, int checkHeight,
                            double xPercent, double yPercent) {
    if (value == null || value.trim().length() <= 0)
      return;
    value = value.trim();

    // Positions are fractions of the check size from its offset; for example a checkWidth of 500
    // and an xPercent of 0.1 place x 50 units right of xOffset.
    int x = xOffset + (int)(checkWidth * xPercent);
    int y = yOffset + (int)(checkHeight * yPercent);
    FontMetrics fm = g.getFontMetrics();
    int lineHeight = fm.getMaxAscent() + fm.getMaxDescent();
    do {
      // lastCR holds the last '\n' and lastLF the last '\r', the reverse of what their names
      // suggest.
      int lastCR = value.lastIndexOf('\n');
      int lastLF = value.lastIndexOf('\r');
      String line;
      if (lastCR < 0 && lastLF < 0) {
        line = value;
        value = "";
      } else {
        int lastNL = Math.max(lastCR, lastLF);
        line = value.substring(lastNL + 1);
        // An adjacent pair such as "\r\n" counts as one break: for "A\r\nB", '\r' is at 1 and '\n'
        // at 2, so the line is "B" and value becomes "A"; cutting at index 2 alone would leave
        // "A\r" and print an empty line.
        if (lastCR >= 0 && lastLF >= 0 && Math.abs(lastCR - lastLF) == 1) {
          value = value.substring(0, Math.min(lastCR, lastLF));
        } else {
          value = value.substring(0, lastNL);
        }
      }
      // Empty lines are not drawn but still move y up by one line.
      if (line != null && line.length() > 0) {
        g.drawString(line, x, y);
      }
      // Moving y upward means the first line of the value ends up at the top and the last at the
      // given position.
      y -= lineHeight;
    } while (value.length() > 0);
  }

  /** Margins are stored in thousandths of the page size. */
  private Rectangle getPrintablePage(Dimension rawPageSize) {
    // Integer division truncates; a bottom margin of 50 on a page 792 high gives 39600 / 1000 =
    // 39.
    int top = (topMargin * rawPageSize.height) / 1000;
    int bottom = (bottomMargin * rawPageSize.height) / 1000;
    int left = (leftMargin * rawPageSize.width) / 1000;
    int right = (rightMargin * rawPageSize.width) / 1000;
    return new Rectangle(left, top,
                         rawPageSize.width-(left+right),
                         rawPageSize.height-(top+bottom));
  }

  public abstract void printCheckOnPage(Graphics g, FontMetrics fontMetrics,
                                        AbstractTxn txnToPrint,
                                        Rectangle size, int checkSlot,
                                        boolean drawGrid, boolean previewMode);

  /**
   * An unrecognized or unset check_type string falls back to the standard renderer.
   */
  public final static CheckRenderer getRenderer(PelnoviaGUI mdGUI,
                                                CurrencyType currType,
                                                int checkType) {
    String checkTypeStr = mdGUI.getMain().getPreferences().getCheckSetting(
                               checkType, "print.check_type", "standard");
    if (checkTypeStr.equals("voucher_checks")) {
      return new VoucherCheckRenderer(mdGUI, currType, checkType);
    } else if (checkTypeStr.equals("checks_with_stubs")) {
      return new StubCheckRenderer(mdGUI, currType, checkType);
    } else {
      return new StandardCheckRenderer(mdGUI, currType, checkType);
    }
  }

  /**
   * Builds a transaction detached from the real data: its own default currency table, root
   * account, bank and expense accounts, a sample address, and one split of 1234567 at rate 1.0.
   * Payee and memo are localized resource strings and all three dates are the current time.
   */
  public final static ParentTxn getFakeTransaction(PelnoviaGUI mdGUI) {
    CurrencyTable currTable = CurrencyTable.createDefaultTable("USD");
    RootAccount rootAccount = new RootAccount(
        new CurrencyType(-1, "fake", "fake", 0, 2, "fake", "fake", "fake",
                         0, 0, currTable), currTable);
    BankAccount bankAccount = new BankAccount("Checking", -1,
                                              currTable.getBaseType(), null,
                                              null, rootAccount, 0);
    Account expenseAccount = new ExpenseAccount("Misc", -1,
                                                currTable.getBaseType(), null,
                                                null, rootAccount);
    AddressBook ab = rootAccount.getAddressBook();
    // AddressEntry is an inner class, so it is created through the address book instance it
    // belongs to.
    AddressBook.AddressEntry fakeAddress = ab.new AddressEntry();
    fakeAddress.setAddress(
            "100 Sample Road\nAnytown, Examplestate 00000");
    ab.addEntry(fakeAddress);
    ParentTxn fakeTxn = new ParentTxn(new Date().getTime(),
                                      new Date().getTime(),
                                      new Date().getTime(),
                                      "",
                                      bankAccount,
                                      mdGUI.getStr("txn_payee"),
                                      mdGUI.getStr("txn_memo"),
                                      -1,
                                      AbstractTxn.STATUS_UNRECONCILED);
    fakeTxn.setAddress(fakeAddress);
    fakeTxn.addSplit(new SplitTxn(fakeTxn, 1234567, 1.0, expenseAccount,
                                  mdGUI.getStr("txn_payee"),
                                  -1,
                                  AbstractTxn.STATUS_UNRECONCILED));
    return fakeTxn;
  }

  /**
   * The panel is built once and then reused. It must exist before initConfigComponent runs,
   * because addSlider adds components to it.
   */
  public synchronized JPanel getConfigComponent() {
    if (configComponent != null) {
      return configComponent;
    }
    configComponent = new JPanel(new GridBagLayout());
    initConfigComponent();
    return configComponent;
  }


  private JSlider topMarginSlider;
  private JSlider bottomMarginSlider;
  private JSlider leftMarginSlider;
  private JSlider rightMarginSlider;

  protected void initConfigComponent() {
    // Sliders run from 0 to 800 thousandths, so a margin can take up to 80% of the page dimension.
    topMarginSlider = addSlider(0, 800, 10, "printadj_topmarg", topMargin);
    bottomMarginSlider = addSlider(0, 800, 10, "printadj_botmarg", bottomMargin);
    leftMarginSlider = addSlider(0, 800, 10, "printadj_leftmarg", leftMargin);
    rightMarginSlider = addSlider(0, 800, 10, "printadj_rightmarg", rightMargin);
  }

  /**
   * equals compares against this value.
   */
  protected int getCheckIndex() {
    return checkType;
  }

  /**
   * The next free row in the config panel's grid; each addSlider call uses one row.
   */
  protected int currentY = 0;

  protected JSlider addSlider(int min, int max, int increment,
                              String resourceName, int initialValue) {
    JSlider s = new JSlider(min, max);
    s.setValue(initialValue);
    JTextField t = new JTextField("", 3);
    s.setPaintTicks(false);
    // Each row places the label in column 1, the slider in column 2 and the text field in column
    // 3.
    configComponent.add(new JLabel(mdGUI.getStr(resourceName) + " ",
                                   JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentY, 0.0f, 0.0f, 1, 1, true, false));
    configComponent.add(s, AwtUtil.getConstraints(2, currentY, 0.0f, 0.0f,
                                                  1, 1, true, false));
    // currentY advances only after the last component, so all three share a row.
    configComponent.add(t, AwtUtil.getConstraints(3, currentY++, 0.0f, 0.0f,
                                                  1, 1, true, false,
                                                  0, 0, 0, 4));
    // The link is not stored; it stays reachable through the listeners it registers on the slider
    // and field.
    new SliderFieldLink(s, t);
    return s;
  }

  private Vector listeners;

  public void addCheckListener(CheckListener l) {
    listeners.addElement(l);
  }

  public void removeCheckListener(CheckListener l) {
    listeners.removeElement(l);
  }

  protected void valueUpdated() {
    int numListeners = listeners.size();
    // Walking the vector from the end lets a listener remove itself during its callback without
    // others being skipped.
    for(int i = listeners.size()-1; i >= 0; i--) {
      ((CheckListener)listeners.elementAt(i)).checkUpdated(this);
    }
  }

  protected void valueUpdated(JComponent comp, int value) {
    // Components that are not one of the four margin sliders leave every margin unchanged.
    if (comp == topMarginSlider) {
      this.topMargin = value;
    } else if (comp == bottomMarginSlider) {
      this.bottomMargin = value;
    } else if (comp == leftMarginSlider) {
      this.leftMargin = value;
    } else if (comp == rightMarginSlider) {
      this.rightMargin = value;
    }
  }

  /**
   * Keeps one slider and one text field in two-way sync and pushes every accepted value into the
   * renderer.
   */
  private class SliderFieldLink
                     extends KeyAdapter
                     implements ChangeListener, FocusListener {

    private JSlider slider;
    private JTextField textField;

    SliderFieldLink(JSlider slider, JTextField textField) {
      this.slider = slider;
      this.textField = textField;
      this.slider.addChangeListener(this);
      this.textField.addKeyListener(this);
      this.textField.addFocusListener(this);
      this.textField.setText(String.valueOf(slider.getValue()));
    }

    public void stateChanged(ChangeEvent evt) {
      int value = slider.getValue();
      // The margin field is updated before listeners are notified, so they see the new value.
      textField.setText(String.valueOf(value));
      valueUpdated(slider, value);
      valueUpdated();
    }

    public void keyReleased(KeyEvent evt) {
      int value = 0;
      try {
        // Text that is not an integer throws, and the catch leaves the slider and margins as they
        // were.
        value = Integer.parseInt(textField.getText().trim());
        slider.setValue(value);
        // setValue clamps to the slider range, so the value is read back; typing 900 stores 800,
        // and the slider's change event then rewrites the field to 800.
        value = slider.getValue();
        valueUpdated(slider, value);
        valueUpdated();
      } catch (Exception e) {}
    }
    public void focusGained(FocusEvent evt) {
    }
    public void focusLost(FocusEvent evt) {
      // Leaving the field applies its text as a key release would; the event argument is not used.
      keyReleased(null);
    }
  }

  @Override
  public String toString() {
    // Shows the saved configuration name for this check type, or "???" when none is set.
    return prefs.getCheckSetting(checkType, "print.config_name", "???");
  }


  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;
    // Two renderers are equal only when they share the same concrete class and check type.
    if (!o.getClass().equals(this.getClass())) {
      return false;
    } else {
      return (((CheckRenderer)o).getCheckIndex() == this.checkType);
    }
  }
}

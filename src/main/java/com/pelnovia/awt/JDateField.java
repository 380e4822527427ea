package com.pelnovia.awt;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.CustomDateFormat;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component that allows the user to enter dates, with hotkeys for
 * changing the date and a popup date picker.
 */

public class JDateField extends JTextField implements KeyListener
{
  /** The "dateChanged" property name */
  public static final String PROP_DATE_CHANGED = "dateChanged";

  private CustomDateFormat dateFormat = null;

  private Calendar cal = Calendar.getInstance();

  private FontMetrics fm = null;
  private boolean reformatOnFocusLost = true;

  private DatePicker picker = null;

  private int _selectedDate = Util.getStrippedDateInt();

  /**
   * Create a date field using the supplied DateFormat for parsing and
   * format of input text.
   */
  public JDateField(CustomDateFormat format) {
    // The default width in columns is the length of today's date in this format.
    this(format, format.format(new Date()).length());
  }

  /**
   * Create a date field using the supplied DateFormat and width (in columns).
   */
  public JDateField(CustomDateFormat format, int cols) {
    super(cols);

    dateFormat = format;
    initHotKeys();

    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        selectAll();
      }

      public void focusLost(FocusEvent evt) {
        // Hide the picker, then read the typed text back. Reading it may rewrite the text in
        // canonical form and fire dateChanged from the previously stored date.
        hidePicker();
        // fire off date property here
        internalSetDateInt(getDateInt());
      }
    });

    addMouseListener(new MouseAdapter() {
      // A click toggles the picker. It only opens when the field can be edited.
      public void mousePressed(MouseEvent evt) {
        if(picker != null && picker.isVisible()) {
          hidePicker();
        }
        else if(isEnabled() && isEditable()) {
          showPicker();
        }
      }
    });

    // _selectedDate starts as today, so unparsable text falls back to today until another date is
    // stored.
    setDateInt(_selectedDate);
  }

  public void setVisible(boolean vis) {
    super.setVisible(vis);
    if(!vis) {
      hidePicker();
    }
  }

  /**
   * Detaches the picker from its container as well as hiding it. The layered pane is repainted so
   * the area the picker covered is redrawn. Does nothing if the picker was never created.
   */
  private void hidePicker() {
    if(picker == null) { return; }
    picker.setVisible(false);
    Container parent = picker.getParent();
    if(parent != null) { parent.remove(picker); }
    JRootPane rootPane = SwingUtil.getRootPane(this);
    if(rootPane == null) { return; }
    JLayeredPane lp = rootPane.getLayeredPane();
    if(lp == null) { return; }
    lp.repaint();
  }

  /**
   * The picker is created lazily on first use, seeded with the parsed text. The same instance is
   * reused afterwards.
   */
  private void showPicker() {
    if(!isVisible()) { return; }
    if(picker == null) {
      picker = new DatePicker(parseDateInt());
      picker.setListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          int newDate = picker.getSelectedDate();
          // Only positive selections are applied; a selection of zero or less leaves the picker
          // open.
          if(newDate > 0) {
            setDateInt(newDate);
            hidePicker();
          }
        }
      });
    }

    JRootPane rootPane = SwingUtil.getRootPane(this);
    if(rootPane == null) { return; }

    JLayeredPane lp = rootPane.getLayeredPane();
    if(lp == null) {
      lp = new JLayeredPane();
      rootPane.setLayeredPane(lp);
    }

    if(!lp.isAncestorOf(picker)) {
      // MODAL_LAYER keeps the picker above the window's ordinary content.
      lp.add(picker, JLayeredPane.MODAL_LAYER);
    }

    if(setDatePickerBounds()) {
      picker.setVisible(true);
      lp.repaint();
    } else{
      // If no position fits inside the window, the picker is detached again instead of being shown
      // clipped.
      lp.remove(picker);
    }
  }

  public void reshape(int x, int y, int w, int h) {
    super.reshape(x, y, w, h);
    // Keep the open picker next to the field when the field moves or resizes.
    setDatePickerBounds();
  }

  /**
   * Positions the picker in root-pane coordinates and returns false if it cannot be placed. It
   * goes above the field when the field's centre is in the lower half of the window, otherwise
   * below, with a 4 px gap. It is right-aligned when the centre is in the right half. Example:
   * window 600 high, field at y=400 and 20 high: (400+10)/600 = 0.68, so pickerY = 400 -
   * pickerHeight - 4.
   */
  private boolean setDatePickerBounds() {
    if(picker == null) { return false; }

    JRootPane rootPane = SwingUtil.getRootPane(this);
    if(rootPane == null) { return false; }

    Dimension pickerSize = picker.getPreferredSize();
    Point myPosition = getLocation();

    myPosition = SwingUtilities.convertPoint(getParent(), myPosition,
        rootPane);

    Dimension mySize = getSize();

    Dimension winSize = rootPane.getSize();

    if(myPosition.y > winSize.height) { return false; }

    float relativeYPos = (float)(myPosition.y + (mySize.height/2)) /
                         (float)winSize.height;
    float relativeXPos = (float)(myPosition.x + (mySize.width/2)) /
                         (float)winSize.width;

    int pickerY = (relativeYPos >= 0.5f) ?
        myPosition.y - pickerSize.height - 4 : myPosition.y + mySize.height + 4;
    int pickerX = (relativeXPos >= 0.5f) ?
        myPosition.x + mySize.width - pickerSize.width : myPosition.x;

    // If the picker does not fit vertically, clamp it into the window and place it beside the
    // field, 4 px away. It is refused if it then overflows sideways.
    if(pickerY < 0 || pickerY+pickerSize.height > winSize.height) {
      pickerY = Math.max(0, Math.min(pickerY, winSize.height - pickerSize.height));
      // try to draw to the sides of the field
      if(relativeXPos < 0.5f) {
        pickerX = myPosition.x + mySize.width + 4;
      }
      else {
        pickerX = myPosition.x - pickerSize.width - 4;
      }

      if(pickerX < 0 || pickerX + pickerSize.width > winSize.width) {
        return false;
      }
    }

    picker.setBounds(pickerX, pickerY, pickerSize.width, pickerSize.height);

    return true;
  }

  public void setReformatOnFocusLost(boolean reformat) {
    this.reformatOnFocusLost = reformat;
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    Dimension dim = super.getMinimumSize();

    if(fm == null) {
      Font f = getFont();
      if(f != null) { fm = getFontMetrics(f); }
    }

    // Wide enough for the sample "88/88/888888". Falls back to 35 px while no font is set.
    int strWidth = fm == null ? 35 : fm.stringWidth("88/88/888888");
    dim.width = Math.max(dim.width, strWidth);

    return dim;
  }

  public void updateUI() {
    // The cached metrics belong to the old font; drop them when the look and feel changes.
    fm = null;
    super.updateUI();
  }

  public CustomDateFormat getDateFormat() {
    return this.dateFormat;
  }

  private void initHotKeys() {
    addKeyListener(this);
  }

  /**
   * Sets the date format for this date field.
   */
  public void setDateFormat(CustomDateFormat newFormat) {
    // Read the date with the old format before switching, then re-render it in the new one.
    int tmp = getDateInt();
    this.dateFormat = newFormat;
    setDateInt(tmp);
  }

  /**
   * Sets the date to a long date.
   */
  public void setDate(long date) {
    setDate(new Date(date));
  }

  /**
   * Sets the date to a specific date.
   */
  public void setDate(Date date) {
    setText(dateFormat.format(date));
    internalSetDateInt(Util.convertDateToInt(date));
  }

  /**
   * Set the date to a specific integer date (YYYYMMDD).
   */
  public void setDateInt(int date) {
    setText(dateFormat.format(date));
    internalSetDateInt(date);
  }

  private void internalSetDateInt(int newDate) {
    int oldDate = _selectedDate;
    _selectedDate = newDate;
    // int property changes fire only when the old and new values differ.
    firePropertyChange(PROP_DATE_CHANGED, oldDate, _selectedDate);
  }

  public void setText(String text) {
    super.setText(text);
    // Keeps the picker's selection in step with every text change.
    if(picker != null) {
      picker.setSelectedDate(parseDateInt());
    }
  }

  /**
   * Returns the supplied date formatted with the current date format.
   */
  public final String getStringFromDate(Date date) {
    return dateFormat.format(date);
  }

  /**
   * Returns the supplied integer date formatted with the current date format.
   */
  public final String getStringFromDateInt(int date) {
    return dateFormat.format(date);
  }

  /**
   * Parses the supplied string using the current date format, returning
   * the last selected date if it cannot be parsed.
   */
  public final int getDateIntFromString(String dateStr) {
    try {
      // Shares the field's Calendar instance across calls.
      Util.setCalendarDate(cal, dateFormat.parseInt(dateStr));

      int year = cal.get(cal.YEAR);
      // Two-digit years: 0-50 become 2000-2050, 51-99 become 1951-1999. For example, a parsed year
      // of 7 becomes 2007.
      if (year <= 50) {
        year+=2000;
        cal.set(cal.YEAR, year);
      } else if (year < 100) {
        year+=1900;
        cal.set(cal.YEAR, year);
      }

      return Util.convertCalToInt(cal);
    } catch(Exception ignore) {
      // Any parse failure returns the last stored date rather than throwing.
      return _selectedDate;
    }
  }

  /**
   * Parses the supplied string using the current date format.
   */
  public final Date getDateFromString(String dateStr) {
    return Util.convertIntDateToLong(getDateIntFromString(dateStr));
  }

  /**
   * Returns the date entered in the text field as a Date object.
   */
  public Date parseDate() {
    return getDateFromString(getText().trim());
  }

  /**
   * Returns the date entered in the text field as a YYYYMMDD integer
   */
  public int parseDateInt() {
    return getDateIntFromString(getText().trim());
  }

  /**
   * Returns the date entered in the text field as a Date object.
   */
  public synchronized Date getDate() {
    int date = internalGetDateInt();
    return Util.convertIntDateToLong(date);
  }

  /**
   * Returns the date entered in the text field as a YYYYMMDD value.
   */
  public synchronized int getDateInt() {
    return internalGetDateInt();
  }

  private synchronized int internalGetDateInt() {
    String text = getText().trim();
    int date = getDateIntFromString(text);

    // With reformatting on, reading the date rewrites the text in canonical form. This has the
    // side effect of resyncing the picker. Blank text is left alone: it is blank between the
    // remove and the insert of a setText, when a document listener may be reading the date and
    // the text must not be changed.
    if (reformatOnFocusLost && text.length() > 0) {
      String newText = getStringFromDateInt(date);
      if (!newText.equals(text)) {
        setText(newText);
      }
    }

    return date;
  }

  /** Increments the date by one day */
  public void incrementDate() {
    try {
      // The offsets are years, months and days, in that order.
      setDateInt(Util.incrementDate(getDateInt(), 0, 0, 1));
    } catch(Exception e) {
      if(Main.DEBUG) { e.printStackTrace(System.err); }
    }
  }

  /** Decrements the date by one day */
  public void decrementDate() {
    try {
      setDateInt(Util.incrementDate(getDateInt(), 0, 0, -1));
    } catch(Exception e) {
      if(Main.DEBUG) { e.printStackTrace(System.err); }
    }
  }

  /** Sets the date to the current date.  */
  public void gotoToday() {
    setDateInt(Util.getStrippedDateInt());
  }

  /**
   * Sets the date to the first day of the specified month OR
   * if date already set to first day of specified month, goes to
   * the first day of the previous month.
   */
  public void gotoFirstDayInMonth() {
    int curDate = parseDateInt();
    // In YYYYMMDD, day 01 means the first of the month. For example, 20240301 goes to 20240201.
    if(curDate % 100 == 1) {
      // already at first of month, 
      // so set to first day of previous month
      setDateInt(Util.incrementDate(curDate, 0, -1, 0));
    } 
    else {
      setDateInt(Util.firstDayInMonth(curDate));
    }
  }

  /**
   * Sets the date to the last day of the specified month OR
   * if date already set to last day of specified month, goes
   * to the last day of the next month
   */
  public void gotoLastDayInMonth() {
    int curDate = parseDateInt();
    // On the last day, adding two days lands in the next month, whose last day is then taken.
    // Example: 20240131 -> 20240202 -> 20240229.
    if(curDate == Util.lastDayInMonth(curDate)) {
      // already at last day of month,
      // so set to last day of next month
      setDateInt(Util.lastDayInMonth(Util.incrementDate(curDate, 0, 0, 2)));
    }
    else {
      setDateInt(Util.lastDayInMonth(curDate));
    }
  }

  /**
   * Sets the date to the first day of the specified year OR
   * if date already at first day of year, sets to first day
   * of previous year
   */
  public void gotoFirstDayInYear() {
    int curDate = parseDateInt();
    // A remainder of 101 means January 1st. For example, 20240101 goes to 20230101.
    if((curDate % 10000) == 101) {
      setDateInt(Util.incrementDate(curDate, -1, 0, 0));
    }
    else {
      setDateInt(Util.firstDayInYear(curDate));
    }
  }

  /**
   * Sets the date to the last day of the specified year OR
   * if date already at the last day of year, sets to last day
   * of next year
   */
  public void gotoLastDayInYear() {
    int curDate = parseDateInt();
    // On December 31st, adding two days lands in January of the next year. Example: 20231231 ->
    // 20240102 -> 20241231.
    if(curDate == Util.lastDayInYear(curDate)) {
      setDateInt(Util.lastDayInYear(Util.incrementDate(curDate, 0, 0, 2)));
    } else {
      setDateInt(Util.lastDayInYear(getDateInt()));
    }
  }

  /**
   * Selects the span after the next digit or space at or after the caret, up to just after the
   * following one. Both ends are capped at 10 characters.
   */
  private void moveCursorRight() {
    System.err.println("move cursor right...");
    int pl = 10;
    int cp1 = getCaretPosition();
    int cp2 = cp1;
    String text = getText();
    for(; cp1<pl; cp1++) {
      char ch = text.charAt(cp1);
      if(ch == ' ' || (ch >= '0' && ch <= '9')) {
        cp1++;
        break;
      }
    }
    for(cp2 = cp1; cp2<pl; cp2++) {
      char ch = text.charAt(cp2);
      if(ch == ' ' || (ch >= '0' && ch <= '9')) {
        cp2++;
        break;
      }
    }
    cp1 = Math.min(cp1, pl);
    cp2 = Math.min(cp2, pl);
    select(cp1, cp2);
  }

  private void moveCursorLeft() {

  }

  public void keyPressed(KeyEvent evt) { }

  public void keyReleased(KeyEvent evt) { }

  /**
   * Hotkeys are matched on the typed character. Each handled key is consumed so it is not inserted
   * into the text.
   */
  public void keyTyped(KeyEvent evt) {
    char ch = evt.getKeyChar();
    int keyCode = evt.getKeyCode();

    if(ch == ' ') {
      // show the date picker (space)
      evt.consume();
      showPicker();
    }
    else if(ch=='+' || ch=='=' || keyCode==KeyEvent.VK_UP) {
      // move to next day (+, up)
      evt.consume();
      incrementDate();
    }
    else if(ch=='-' || ch=='_' || keyCode==KeyEvent.VK_DOWN) {
      // move to previous day (-, down)
      evt.consume();
      decrementDate();
    }
    else if(ch=='t' || ch=='T') {
      // goto today's date (t)
      evt.consume();
      gotoToday();
    }
    else if(ch=='m' || ch=='M') {
      // goto first day in month (m)
      evt.consume();
      gotoFirstDayInMonth();
    }
    else if(ch=='h' || ch=='H') {
      // goto last day in month (h)
      evt.consume();
      gotoLastDayInMonth();
    }
    else if(ch=='y' || ch=='Y') {
      // goto first day in year
      evt.consume();
      gotoFirstDayInYear();
    }
    else if(ch=='r' || ch=='R') {
      // goto last day in year
      evt.consume();
      gotoLastDayInYear();
    }
    else if((ch>='a' && ch<='z') || (ch>='A' && ch<='Z') ||
            ch=='!' || ch=='@' || ch=='#' || ch=='$' || ch=='%' || ch=='^' ||
            ch=='&' || ch=='*' || ch=='(' || ch==')' || ch=='{' || ch=='}' ||
            ch=='[' || ch==']' || ch==';' || ch=='\'' ||ch=='"' || ch=='<' ||
            ch=='>' || ch=='?' || ch=='~' || ch=='`') {
      // Letters and these symbols are swallowed so they never reach the text. Digits and other
      // separators pass through.
      evt.consume();
    } else
    if (keyCode==KeyEvent.VK_RIGHT && (evt.isAltDown() || evt.isMetaDown())) {
      // move cursor to next field (alt/meta + right arrow)
      evt.consume();
      moveCursorRight();
    }
    else if (keyCode==KeyEvent.VK_LEFT && (evt.isAltDown() || evt.isMetaDown())) {
      // move cursor to previous field (alt/meta + left arrow)
      evt.consume();
      moveCursorLeft();
    }
  }

}

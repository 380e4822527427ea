/*
 * Keeps a date as text in a SimpleDateFormat pattern and parses it back when asked; pressing '+'
 * or '-' parses the current text, moves it one calendar day and rewrites the text, or beeps when
 * the text does not parse.
 */
package com.pelnovia.awt;

import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A text field holding a date; '+' and '-' step it by a day.
 *
 */
public class DateField extends TextField implements KeyListener {
  
  private SimpleDateFormat dateFormat = null;
  
  public DateField(SimpleDateFormat format) {
    dateFormat = format;
    initHotKeys();
  }
    
  public DateField(SimpleDateFormat format, int cols) {
    super(cols);
    dateFormat = format;
    initHotKeys();
  }
    
  private void initHotKeys() {
    addKeyListener(this);
  }
  
  public void setDate(Date date) {
    setText(dateFormat.format(date));
  }

  public Date getDate() {
    Date date;
    try {
      // The ParsePosition form returns null instead of throwing on unparseable text, and it
      // accepts a leading match, so extra characters after a valid date are ignored.
      date = dateFormat.parse(getText(), new ParsePosition(0));
    } catch (Exception e) {
      date = null;
    }
    return date;
  }

  public void incrementDate() {
    Date dt = getDate();
    if (dt==null) {
      getToolkit().beep(); 
      return;
     }
    addDays(dt, 1);
  }

  public void decrementDate() {
    Date dt = getDate();
    if (dt==null) {
      getToolkit().beep();
      return;
    }
    addDays(dt, -1);
  }

  // Steps by calendar days in the format's time zone, so 23- or 25-hour days are handled.
  private void addDays(Date dt, int days) {
    // Cloned so that setTime and add leave alone the calendar, and its time zone, that the format
    // itself uses for parsing and formatting.
    Calendar cal = (Calendar) dateFormat.getCalendar().clone();
    cal.setTime(dt);
    cal.add(Calendar.DATE, days);
    setDate(cal.getTime());
  }
  
  public void keyPressed(KeyEvent evt) {
    char ch = evt.getKeyChar();
    if (ch == '+') {
      evt.consume();
      incrementDate();
    } else if (ch == '-') {
      evt.consume();
      decrementDate();
    }
  }

  public void keyReleased(KeyEvent evt) {
  }

  public void keyTyped(KeyEvent evt) {
    // The key press already changed the date; consuming the typed event as well keeps the '+' or
    // '-' character out of the text.
    if (evt.getKeyChar() == '+' || evt.getKeyChar() == '-') evt.consume();
  }
}

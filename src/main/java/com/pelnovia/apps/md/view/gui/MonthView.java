/*
 * Draws one month as a grid of day cells that list each day's reminders, with arrow buttons that
 * step the month back or forward. setBounds sizes the title font and the arrow rectangles.
 * renderCalendar then draws the title, weekday headers, weekend shading, grid lines and cells, and
 * records each cell's bounds and date in dayRectangles. Those recorded cells drive
 * getDateUnderPoint and the HTML tooltips. Reminder changes, preference changes and month steps
 * all call render and repaint, and printCalendar reuses the same drawing with fixed fonts and
 * without the arrows, event shading or today outline.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderListener;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A component that shows reminders in a calendar view
 */
public class MonthView extends JComponent implements ReminderListener {
  /**
   * Holds midnight on day 1 of the shown month, as set in the constructor, so adding or
   * subtracting a month never clamps the day; renderCalendar clones it rather than moving it.
   */
  protected java.util.Calendar monthBeginning;
  private PelnoviaGUI mdGUI;
  /**
   * Off-screen image that render draws into when one exists; setBounds discards it because its
   * size would no longer match the component.
   */
  private Image bufferImg = null;
  /**
   * The arrow hit areas stay null until setBounds runs recalcButtons, and renderCalendar reads
   * them without a check, so any rendering, printing included, needs a prior setBounds.
   */
  private Rectangle nextMonthButton = null;
  private Rectangle prevMonthButton = null;
  /**
   * DayRect entries for the most recent renderCalendar call, printing included; cleared and
   * rebuilt on every call, and scanned by the hit-test and tooltip methods.
   */
  private Vector dayRectangles = new Vector();

  private Font titleFont;
  private Font normalFont;
  /**
   * Title formats from longest to shortest; renderCalendar falls back through them in this order
   * until the title fits between the arrows.
   */
  private DateFormat longDateFormat, dateFormat, shortDateFormat, superShortDateFormat;
  private CustomDateFormat tooltipDateFormat = new CustomDateFormat("y/m/d");

  /**
   * Shared by all instances; setDateHeaders overwrites these with locale weekday abbreviations
   * ordered from the calendar's first day of week, matching the grid's column order.
   */
  private static String dayHeader[] = {"S", "M", "T", "W", "R", "F", "S"};

  private ReminderSet reminderSet;

  private boolean showDayHeaders = true;

  private DayRect selectedDay = null;
  /** the decimal point character from the user preferences */
  private char dec = '.';


  /**
   * Shows the current month with no reminder set.
   */
  public MonthView(PelnoviaGUI mdGUI) {
    this(mdGUI, new Date());
  }

  public MonthView(PelnoviaGUI mdGUI, Date initialMonth) {
    this(mdGUI, initialMonth, null);
  }

  public MonthView(PelnoviaGUI mdGUI, ReminderSet reminderSet) {
    this(mdGUI, new Date(), reminderSet);
    setDateHeaders();
  }

  /**
   * reminderSet may be null, and renderCalendar then draws days without reminders.
   * preferencesUpdated runs last because it reads preferences through mdGUI, which must already be
   * assigned.
   */
  public MonthView(PelnoviaGUI mdGUI, Date initialMonth, ReminderSet reminderSet) {
    this.mdGUI = mdGUI;
    this.reminderSet = reminderSet;

    Calendar cal = Calendar.getInstance();
    cal.setTime(initialMonth);
    // Keeps only year and month, with the minimum day of month and no time of day: an initialMonth
    // on the 17th at 15:30 becomes the 1st at 00:00 of that month.
    cal = new GregorianCalendar(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.getMinimum(cal.DATE));
    monthBeginning = cal;

    longDateFormat = new SimpleDateFormat("MMMM yyyy");
    dateFormat = new SimpleDateFormat("MMM yyyy");
    shortDateFormat = new SimpleDateFormat("MM/yy");
    superShortDateFormat = new SimpleDateFormat("MMM");

    addMouseListener(new MonthMouseListener());

    preferencesUpdated();
  }

  /**
   * Fills the shared header array starting at the locale's first day of week; with Monday first,
   * index 0 gets Monday's abbreviation and index 6 Sunday's. It then replaces monthBeginning with
   * a new default Calendar holding the same instant.
   */
  private void setDateHeaders() {
    SimpleDateFormat monthFormat = new SimpleDateFormat("EEE");
    Calendar cal = Calendar.getInstance();
    // Moving to the first day of week within the current week gives a start whose next six days
    // complete the week.
    cal.set(cal.DAY_OF_WEEK, cal.getFirstDayOfWeek());
    for (int i=0; i<7; i++) {
      MonthView.dayHeader[i] = monthFormat.format(cal.getTime());
      cal.add(cal.DATE, 1);
    }

    cal.setTime(monthBeginning.getTime());
    monthBeginning = cal;
  }

  /**
   * Re-reads the tooltip date format and decimal character, rebuilds the weekday headers and
   * redraws; also run from the constructor.
   */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    tooltipDateFormat = prefs.getShortDateFormatter();
    this.dec = prefs.getDecimalChar();
    setDateHeaders();
    render();
    repaint();
  }


  /**
   * Returns the date int that Util.convertCalToInt gives for the cell containing p, or 0 when p
   * lies outside every cell, such as on the title row, the headers or before any rendering.
   */
  public int getDateUnderPoint(Point p) {
    Enumeration dayEnum = dayRectangles.elements();
    while (dayEnum.hasMoreElements()) {
      DayRect dayRect = (DayRect)dayEnum.nextElement();
      if (dayRect.bounds.contains(p)) {
        return Util.convertCalToInt(dayRect.day);
      }
    }
    return 0;
  }


  /**
   * Only presses inside the arrow rectangles react; presses on day cells do nothing here.
   */
  class MonthMouseListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      Point clickPoint = e.getPoint();
      if ((prevMonthButton != null) && (prevMonthButton.contains(clickPoint))) {
        gotoPreviousMonth();
      } else
      if ((nextMonthButton != null) && (nextMonthButton.contains(clickPoint))) {
        gotoNextMonth();
      }
    }
  }

  private void gotoPreviousMonth() {
    // monthBeginning is always the 1st, so stepping by a month cannot clamp the day or skip a
    // month.
    monthBeginning.add(Calendar.MONTH, -1);
    render();
    repaint();
  }

  private void gotoNextMonth() {
    monthBeginning.add(Calendar.MONTH, 1);
    render();
    repaint();
  }




  /**
   * @see com.pelnovia.apps.md.model.ReminderListener
   */
  public void reminderAdded(Reminder r) {
    reminderModified(r);
  }

  /**
   * @see com.pelnovia.apps.md.model.ReminderListener
   */
  public void reminderRemoved(Reminder r) {
    reminderModified(r);
  }

  /**
   * @see com.pelnovia.apps.md.model.ReminderListener
   */
  public void reminderModified(Reminder r) {
    // Additions and removals route here too; any change redraws the whole month so shading and
    // listed descriptions follow the reminder set.
    render();
    repaint();
  }






  /**
   * Finds the cell under the mouse from the last rendering and builds that day's tooltip; null, as
   * outside all cells, means no tooltip.
   */
  public String getToolTipText(MouseEvent evt) {
    Point clickPoint = evt.getPoint();
    Enumeration dayEnum = dayRectangles.elements();
    while (dayEnum.hasMoreElements()) {
      DayRect dayRect = (DayRect)dayEnum.nextElement();
      if (dayRect.bounds.contains(clickPoint)) {
        return getToolTipForDay(dayRect);
      }
    }
    return null;
  }


  /**
   * Builds an HTML table headed by the date in the user's short date format, with one row per
   * reminder: its description and, only for reminders whose class is exactly TransactionReminder,
   * the absolute transaction amount in the account's currency with the preferred decimal
   * character. Returns null when the day has no reminders.
   */
  private String getToolTipForDay(DayRect day) {
    Vector daysEvents = reminderSet.getEventsInDay(day.day);
    if (daysEvents.size() <= 0)
      return null;

    StringBuffer sb = new StringBuffer("<html><body><table cellpadding=0>");
    sb.append("<tr><th align=CENTER colspan=2 >");
    sb.append(tooltipDateFormat.format(day.day.getTime()));
    sb.append("</th></tr>");
    // If any lookup or formatting throws, the rows built so far stay, an ellipsis is appended and
    // the table is still closed.
    try {
      for (int i=0; i<daysEvents.size(); i++) {
        Reminder r = (Reminder)daysEvents.elementAt(i);
        sb.append("<tr><td>&nbsp;");
        sb.append(r.getDescription());
        sb.append("</td><td align=RIGHT>&nbsp;&nbsp;");
        if (r.getClass() == TransactionReminder.class) {
          TransactionReminder tr = (TransactionReminder)r;
          sb.append(tr.getTransaction().getAccount().getCurrencyType().format(
            Math.abs(tr.getTransaction().getValue()), dec));
        }
        sb.append("&nbsp;</td></tr>");
      }
    } catch (Exception e) { sb.append("..."); }
    sb.append("</table></body></html>");
    return sb.toString();
  }



  /**
   * A resize invalidates the buffer and the size-dependent layout; fonts go first because the
   * arrow rectangles are sized from the title font.
   */
  public void setBounds(int nx, int ny, int nw, int nh) {
    super.setBounds(nx, ny, nw, nh);
    bufferImg = null;
    Dimension newSize = getSize();
    recalcFonts(newSize);
    recalcButtons(newSize);
    repaint();
  }


  public void paintComponent(Graphics g) {
    renderCalendar(g, getSize(), false);
  }



  /**
   * Hides weekday headers below 120 pixels of height. Grows the bold title font one point at a
   * time, plain after the first step, while its line height stays under a sixth of the height and
   * its size under 18; at 280 pixels the limit is 46, so growth stops once the line height reaches
   * 46 or the size reaches 18.
   */
  private void recalcFonts(Dimension newSize) {
    normalFont = getFont();

    if (newSize.height < 120)
      showDayHeaders = false;
    else
      showDayHeaders = true;

    // redo the font
    String testStr = "30";
    titleFont = new Font(normalFont.getName(), Font.BOLD, normalFont.getSize());
    while (titleFont.getSize() < 18) {
      FontMetrics nfm = getFontMetrics(titleFont);
      if ((nfm.getMaxDescent()+nfm.getMaxAscent()) < (newSize.height/6))
        titleFont = new Font(titleFont.getName(), Font.PLAIN, titleFont.getSize()+1);
      else
        break;
    }
  }

  /**
   * Makes square arrow buttons whose side is the title font's line height, one at the left edge
   * and one flush with the right edge, each inset one pixel from its top-left corner.
   */
  private void recalcButtons(Dimension newSize) {
    // redo the button rectangles
    int buttonWidth;
    int buttonHeight;
    FontMetrics fm = getFontMetrics(titleFont);
    buttonWidth = buttonHeight = fm.getMaxAscent()+fm.getMaxDescent();
    int currentX = 0;
    prevMonthButton = new Rectangle(currentX+1, 1, buttonWidth-1, buttonHeight-1);
    currentX = getSize().width - buttonWidth;
    nextMonthButton = new Rectangle(currentX+1, 1, buttonWidth-1, buttonHeight-1);
  }



  /**
   * Draws into the off-screen buffer only when one exists; otherwise the following repaint draws
   * directly through paintComponent.
   */
  private final void render() {
    if (bufferImg == null)
      return;
    renderCalendar(bufferImg.getGraphics(), getSize(), false);
  }

  /**
   * Uses fixed 14-point bold title and 8-point bold header fonts and leaves out the arrows, event
   * shading and today outline, but still rebuilds dayRectangles with the print geometry.
   */
  public final void printCalendar(Graphics g, Dimension sz) {
    renderCalendar(g, sz, true);
  }

  /**
   * Scratch vertex arrays reused for both arrow triangles.
   */
  private final int[] xpts = {0, 0, 0};
  private final int[] ypts = {0, 0, 0};
  /**
   * Everything is derived from sz, so the same steps draw on screen, into the buffer or onto a
   * print page; the arrow rectangles place the title and the top of the grid.
   */
  private final void renderCalendar(Graphics g, Dimension sz, boolean printing) {
    if (g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
    }

    MDColors colors = mdGUI.getColors();

    Font f = (printing ? new Font(titleFont.getName(), Font.BOLD, 14) : titleFont);
    FontMetrics fm = g.getFontMetrics(f);
    int dayWidth = sz.width / 7;

    // write the months
    g.setColor(Color.black);
    g.setFont(f);
    String titleStr = longDateFormat.format(monthBeginning.getTime());
    // Space between the arrows; each shorter format is tried only when the previous one does not
    // fit, and the shortest is used even if it still overflows.
    int dateSpace = nextMonthButton.x - (prevMonthButton.x + prevMonthButton.width);
    if (fm.stringWidth(titleStr) >= dateSpace) {
      titleStr = dateFormat.format(monthBeginning.getTime());
      if (fm.stringWidth(titleStr) >= dateSpace) {
        titleStr = shortDateFormat.format(monthBeginning.getTime());
        if (fm.stringWidth(titleStr) >= dateSpace) {
          titleStr = superShortDateFormat.format(monthBeginning.getTime());
        }
      }
    }
    g.drawString(titleStr, (sz.width/2-fm.stringWidth(titleStr)/2), (fm.getMaxAscent()+2));

    // draw the previous month button
    if (!printing) {
      g.setColor(Color.black);
      // Left-pointing triangle: tip at the left middle, base along the right edge, inset two
      // pixels top and bottom.
      xpts[0] = prevMonthButton.x+2;
      xpts[1] = prevMonthButton.x+prevMonthButton.width;
      xpts[2] = prevMonthButton.x+prevMonthButton.width;
      ypts[0] = prevMonthButton.y + prevMonthButton.height/2;
      ypts[1] = prevMonthButton.y + 2;
      ypts[2] = prevMonthButton.y + prevMonthButton.height-2;
      g.fillPolygon(xpts, ypts, 3);

      // draw the next month button
      g.setColor(Color.black);
      // Mirror image of the previous triangle: tip at the right middle, base along the left edge.
      xpts[0] = nextMonthButton.x + nextMonthButton.width - 2;
      xpts[1] = nextMonthButton.x;
      xpts[2] = nextMonthButton.x;
      ypts[0] = nextMonthButton.y + nextMonthButton.height/2;
      ypts[1] = nextMonthButton.y + 2;
      ypts[2] = nextMonthButton.y + nextMonthButton.height-2;
      g.fillPolygon(xpts, ypts, 3);
    }

    // The grid starts one pixel below the arrow row even when printing, since the arrows set the
    // title row height.
    int currentY = nextMonthButton.y + nextMonthButton.height + 1;


    // font for the weekday headers
    f = (printing ? new Font(normalFont.getName(), Font.BOLD, 8) : normalFont);
    g.setFont(f);
    fm = g.getFontMetrics(f);

    // write the weekdays of the month
    Calendar cal = (Calendar)monthBeginning.clone();
    int firstDOW = cal.getFirstDayOfWeek();
    int thisMonthNum = cal.get(Calendar.MONTH);

    // Each header is centred in its column, with its baseline one pixel plus the descent above the
    // header row's bottom.
    if (showDayHeaders) {
      int headerHeight = fm.getMaxAscent()+fm.getMaxDescent()+2;
      g.setColor(Color.black);
      for (int d=0; d<7; d++) {
        g.drawString(dayHeader[d],
          (d*sz.width/7+dayWidth/2-fm.stringWidth(dayHeader[d])/2),
          currentY+headerHeight-fm.getMaxDescent()-1);
      }
      currentY+= headerHeight;
    }

    // paint the background of the grid
    g.setColor(Color.white);
    g.fillRect(0,currentY,sz.width,sz.height-currentY);

    g.setColor(colors.homePageAltBG);
    // color weekends
    int weekEndSlot = 1 - firstDOW;
    if (weekEndSlot < 0)
      weekEndSlot += 7;
    // The last column also takes the division remainder: at width 100, dayWidth is 14 and column 6
    // is 16 wide.
    int dw = (weekEndSlot == 6 ? (sz.width-6*dayWidth) : dayWidth);
    g.fillRect(dayWidth*weekEndSlot, currentY, dw, sz.height-currentY);
    weekEndSlot = 7 - firstDOW;
    if (weekEndSlot < 0)
      weekEndSlot += 7;
    dw = (weekEndSlot == 6 ? (sz.width-6*dayWidth) : dayWidth);
    g.fillRect(dayWidth*weekEndSlot, currentY, dw, sz.height-currentY);

    // paint lines
    g.setColor(Color.lightGray);
    g.drawLine(1*dayWidth, currentY, 1*dayWidth, sz.height);
    g.drawLine(2*dayWidth, currentY, 2*dayWidth, sz.height);
    g.drawLine(3*dayWidth, currentY, 3*dayWidth, sz.height);
    g.drawLine(4*dayWidth, currentY, 4*dayWidth, sz.height);
    g.drawLine(5*dayWidth, currentY, 5*dayWidth, sz.height);
    g.drawLine(6*dayWidth, currentY, 6*dayWidth, sz.height);
    // figure out how many days there are in this month
    cal.set(Calendar.DATE, 1);
    int dow = cal.get(Calendar.DAY_OF_WEEK);
    cal.add(Calendar.MONTH, 1); cal.add(Calendar.DATE, -1);
    int daysInMonth = cal.get(Calendar.DATE);
    // count the weeks the month spans
    int numWeeks = 1;
    for (int dayOfMonth=1; dayOfMonth<=daysInMonth; dayOfMonth++) {
      if ((dayOfMonth!=1) && (dow==firstDOW))
        numWeeks++;
      if (++dow > 7)
        dow=1;
    }
    // Integer division leaves a remainder that the last row absorbs.
    int weekHeight = (sz.height-currentY) / numWeeks;
    for (int w=0; w<numWeeks; w++) {
      g.drawLine(0, currentY+(weekHeight*w), sz.width, currentY+(weekHeight*w));
    }

    // shrink the font until a two-digit day label fits in a day cell
    String testStr = "30";
    // Starting from the header font, drops one point at a time until "30" fits a cell in height
    // and width, or stops below 4 points.
    for(;;) {
      if (f.getSize() < 4)
        break;
      FontMetrics nfm = g.getFontMetrics(f);
      if ((nfm.getMaxDescent()+nfm.getMaxAscent()) < weekHeight &&
          (nfm.stringWidth(testStr) < dayWidth))
        break;
      f = new Font(f.getName(), Font.PLAIN, f.getSize()-1);
    }

    int today = Util.getStrippedDateInt();
    // Day text is drawn two points smaller than the fitting size.
    f = new Font(f.getName(), Font.PLAIN, f.getSize()-2);
    g.setFont(f);
    FontMetrics nfm = g.getFontMetrics(f);
    dayRectangles.removeAllElements();
    int rowHeight = nfm.getMaxAscent();
    cal = (Calendar)monthBeginning.clone();
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    thisMonthNum = monthBeginning.get(Calendar.MONTH);
    int tmNum = cal.get(Calendar.MONTH);
    int tyNum = cal.get(Calendar.YEAR);
    Rectangle todayRect = null;
    int weekNum = 0;
    int row;
    boolean first = true;
    Rectangle clip = g.getClipBounds();
    // Walks each day of the month, placing it by weekday column and week row, recording its cell,
    // shading it when needed and listing as many reminder descriptions as fit.
    while(cal.get(Calendar.MONTH) == thisMonthNum) {
      int thisDayInt = Util.convertCalToInt(cal);
      int daySlot = cal.get(Calendar.DAY_OF_WEEK) - firstDOW;
      int dayOfMonth = cal.get(Calendar.DATE);
      String dayLabel = String.valueOf(dayOfMonth);
      if (daySlot < 0)
        daySlot += 7;
      // The row advances when a day lands in column 0, except for the 1st, which always sits in
      // row 0.
      if (daySlot==0 && !first) {
        weekNum++;
      }
      first = false;
      Vector daysEvents;
      if (reminderSet != null) {
        daysEvents = reminderSet.getEventsInDay(cal);
      } else {
        daysEvents = new Vector();
      }
      // draw the rectangle
      int dh;
      dw = (daySlot==6 ? (sz.width-6*dayWidth) : dayWidth);
      // The last row reaches the bottom edge, taking the remainder of the height division; cells
      // are inset one pixel so they sit inside the grid lines.
      dh = (weekNum==numWeeks-1 ? (sz.height-((numWeeks-1)*weekHeight))-1-currentY : weekHeight);
      Rectangle thisDaysRect = new Rectangle(dayWidth*daySlot+1, currentY+weekNum*weekHeight+1, dw-1, dh-1);
      // The clone keeps this cell's date fixed while cal moves on to the next day.
      DayRect dayRect = new DayRect(thisDaysRect, (Calendar)cal.clone());
      dayRectangles.addElement(dayRect);
      // Clipping to the cell keeps long descriptions out of the neighbouring cells; the clip is
      // reset from clip at the end of each day.
      g.clipRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
      if (!printing && daysEvents.size() > 0) {
        // Set to the "events" color if some events have occurred
        // or are slated to occur but have not yet been acknowledged
        boolean isColored=false;
        Enumeration en=daysEvents.elements();
        while (en.hasMoreElements()) {
          Reminder r=(Reminder)en.nextElement();
          // The cell is shaded if any of its reminders has an acknowledged date int below this
          // day's.
          if (r.getDateAcknowledgedInt() < thisDayInt)  {
            isColored=true;
            break;
          }
        }
        if (isColored) {
          g.setColor(colors.calEventBG);
          g.fillRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
        }
      }

      // The day number's baseline uses the header font's ascent; each description then goes one
      // ascent of the smaller day font lower.
      row = currentY+(weekHeight*weekNum)+fm.getMaxAscent()+1;
      g.setFont(f);
      g.setColor(Color.black);
      g.drawString(dayLabel, dayWidth*daySlot + 2, row);
      row += rowHeight;
      g.setFont(f);

      int i=0;
      for (i=0; i<daysEvents.size(); i++) {
        // Stops once the next baseline falls past the cell bottom, so only the descriptions that
        // fit are listed.
        if (row >= (thisDaysRect.y + thisDaysRect.height))
          break;
        Reminder r = (Reminder)daysEvents.elementAt(i);
        // Reminders already acknowledged for this day are drawn in gray.
        if (r.hasBeenAcknowledgedInt(Util.convertCalToInt(cal)))
          g.setColor(Color.gray);
        else
          g.setColor(Color.black);
        g.drawString(r.getDescription(), dayWidth*daySlot + 2, row);
        row += rowHeight;
      }

      cal.add(Calendar.DATE, 1);
      // Today's cell is outlined in red after the loop, one pixel outside the cell so the outline
      // covers the grid lines.
      if (thisDayInt == today)
        todayRect = thisDaysRect;
      g.setClip(clip);
    }
    if (!printing && todayRect != null) {
      g.clipRect(0,0,sz.width,sz.height);
      g.setColor(Color.red);
      g.drawRect(todayRect.x-1, todayRect.y-1, todayRect.width+1, todayRect.height+1);
      g.setClip(clip);
    }
  }

  /**
   * Finds the preferred size of this calendar component.
   *
   * @return			Preferred size of the calendar component
   */
  public Dimension getPreferredSize() {
    return new Dimension(100, 280);
  }

  /**
   * Finds the minimum size of this calendar component.
   *
   * @return			Minimum size of the calendar component
   */
  public Dimension getMinimumSize() {
    return new Dimension(100, 280);
  }


  /**
   * Pairs a cell's bounds with its own Calendar copy of that day, for hit tests and tooltips.
   */
  class DayRect {
    Rectangle bounds;
    Calendar day;
    DayRect(Rectangle bounds, Calendar day) {
      this.bounds = bounds;
      this.day = day;
    }
  }


}

/*
 * Draws a one-month calendar as a rounded panel and lets the user pick a day, with each date
 * passed around as an int equal to year*10000 + month*100 + day. The constructor places the
 * Calendar on the first of the month. paintComponent lays out the icons, headings and day cells
 * and records each one's hit rectangle. The mouse listener tests later presses against those
 * rectangles, so clicks act on whatever was last painted. Picking a day stores its int, notifies
 * the single ChangeListener and repaints, and the arrow icons move the Calendar by a month.
 */
package com.pelnovia.awt;

import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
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
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A calendar date picker.  Note: you may want to check on the
 * correctness of certain days first day of week handling.
 *
 */
public class DatePicker
  extends JComponent {

  private static Color weekBGColor = new Color(0.2f, 0.2f, 0.2f);
  private static Color fgColor = Color.white;
  private static Color selectedDayColor = new Color(0.1f, 0.1f, 0.1f, 1.0f);
  private static int SPACE_BETWEEN_WEEKS = 4;
  private static int WEEK_MARGIN = 4;
  private static int BORDER = 12;

  private static Image closeImg = null;
  private static Image nextImg = null;
  private static Image prevImg = null;
  private static boolean loadedImages = false;

  private Calendar cal = null;
  private DateFormat monthYearFmt = null;
  private Rectangle closeRect = new Rectangle(0,0,0,0);
  private Rectangle prevRect = new Rectangle(0,0,0,0);
  private Rectangle nextRect = new Rectangle(0,0,0,0);
  /**
   * One slot per day of the longest month plus a spare; paintComponent fills one per day shown and
   * gives the rest negative size, so no click lands in them.
   */
  private Rectangle[] dayRects = new Rectangle[32];
  /**
   * Int-encoded selected day, or a non-positive value for none; it may lie in a month other than
   * the one shown.
   */
  private int selectedDate = -1;
  private Shape prevButton = null;
  private Shape nextButton = null;
  private Shape nowButton = null;
  private ChangeListener listener = null;

  /**
   * Int-encoded date for each slot of dayRects, filled in step with them during painting.
   */
  final private int[] dates = new int[32];

  public DatePicker(int initialDate) {
    cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.YEAR, initialDate/10000);
    // The month is 1-based in the int but 0-based in Calendar, so a month field of 3 becomes index
    // 2.
    cal.set(Calendar.MONTH, (initialDate/100%100)-1);
    cal.set(Calendar.HOUR_OF_DAY, 11); // (this) hour of the day will not matter for the dates
    selectedDate = initialDate;

    // Images and weekday letters are static, so this block runs until one constructor gets through
    // it; on an exception the flag stays false and the next instance tries again.
    if (!loadedImages) {
      try {
        // set up Day Of Week header based on locale for first day.
        SimpleDateFormat monthFormat = new SimpleDateFormat("EEE");
        Calendar tmpcal = Calendar.getInstance();
        // Starts from the locale's first weekday so the header letters line up with the columns
        // that paintComponent computes from the same setting.
        tmpcal.set(Calendar.DAY_OF_WEEK, tmpcal.getFirstDayOfWeek());
        for (int i=0; i<7; i++) {
          dayHeader[i]=monthFormat.format(tmpcal.getTime()).substring(0,1);
          tmpcal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Passing this component makes loadImage wait on a MediaTracker until the image is loaded,
        // so its size is known at first paint; a missing resource gives null and that icon is
        // skipped.
        closeImg = AwtUtil.loadImage(getClass(), "/com/pelnovia/awt/images/close.png", this);
        prevImg = AwtUtil.loadImage(getClass(), "/com/pelnovia/awt/images/left_arrow.png", this);
        nextImg = AwtUtil.loadImage(getClass(), "/com/pelnovia/awt/images/right_arrow.png", this);
        loadedImages = true;
      } catch (Exception e) {
        System.err.println("Error loading mini-calendar images: " + e);
        e.printStackTrace(System.err);
      }
    }
    for (int i=0; i<dayRects.length; i++) {
      dayRects[i] = new Rectangle(0,0,0,0);
    }
    monthYearFmt = new SimpleDateFormat("MMM yyyy");
    addMouseListener(new MonthMouseListener());
  }

  public void setListener(ChangeListener listener) {
    this.listener = listener;
  }

  class MonthMouseListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      // An icon that never loaded keeps its zero-size rectangle, which contains no point.
      Point clickPoint = e.getPoint();
      if (closeRect.contains(clickPoint)) {
        // EXIT
        setVisible(false);
      } else if (prevRect.contains(clickPoint)) {
        gotoPreviousMonth();
      } else if (nextRect.contains(clickPoint)) {
        gotoNextMonth();
      } else {
        for (int i=0; i<dayRects.length; i++) {
          if (dayRects[i].contains(clickPoint)) {
            doClickOnDay(dates[i]);
            break;
          }
        }
      }
    }
  }

  public void setSelectedDate(int date) {
    this.selectedDate = date;
    // A non-positive date clears the selection without changing the month shown.
    if (date>0) {
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.YEAR, date/10000);
      cal.set(Calendar.MONTH, (date/100%100)-1);
    }
    repaint();
  }

  public int getSelectedDate() {
    return selectedDate;
  }

  private synchronized void doClickOnDay(int date) {
    selectedDate = date;
    // Read into a local once so the null check and the call see the same listener.
    ChangeListener l = listener;
    if (l!=null) {
      l.stateChanged(new ChangeEvent(this));
    }
    repaint();
  }

  private void gotoPreviousMonth() {
    cal.add(Calendar.MONTH, -1);
    repaint();
  }

  private void gotoNextMonth() {
    cal.add(Calendar.MONTH, +1);
    repaint();
  }

  public void setBounds(int nx, int ny, int nw, int nh) {
    super.setBounds(nx, ny, nw, nh);
    repaint();
  }

  static private String[] dayHeader = new String[] { "S", "M", "T", "W", "R", "F", "S" };
  /**
   * Reused on each paint so getBounds fills it instead of allocating; only its width and height
   * are used.
   */
  private Rectangle myBounds = new Rectangle(0,0,0,0);

  public void paintComponent(Graphics g) {
    Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
    if (g2 != null) {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
    }

    Rectangle bounds = getBounds(myBounds);

    Font f = getFont();
    FontMetrics fm = g.getFontMetrics(f);

    g.setColor(SwingUtil.hudBGColor);
    g.fillRoundRect(0,0, bounds.width-1, bounds.height-1, BORDER,BORDER);

    int lineHeight = fm.getHeight();
    int tborder = BORDER;
    // The side margins include half a line height, and dayWidth splits the remaining width into
    // seven equal columns.
    int lborder = BORDER + Math.round(lineHeight / 2.0f);
    int rborder = lborder;

    g.setFont(f);
    int y = lineHeight + BORDER;
    int strWidth;
    int descent = fm.getDescent();

    float dayWidth = (float) (bounds.width-lborder-rborder) / dayHeader.length;
    int intDayWidth = Math.round(dayWidth);

    // draw exit, previous and next icons
    int iconX = BORDER;
    // Icons go left to right from the top-left border, and each one's rectangle is recorded for
    // hit testing.
    if (closeImg != null) {
      g.drawImage(closeImg, iconX, BORDER, null);
      closeRect.x = iconX;
      closeRect.y = BORDER;
      closeRect.width = closeImg.getWidth(null);
      closeRect.height = closeImg.getHeight(null);
      iconX += closeRect.width + 10;
    }

    if (prevImg != null) {
      g.drawImage(prevImg, iconX, BORDER, null);
      prevRect.x = iconX;
      prevRect.y = BORDER;
      prevRect.width = prevImg.getWidth(null);
      prevRect.height = prevImg.getHeight(null);
      iconX += prevImg.getWidth(null) + 6;
    }
    if (nextImg != null) {
      g.drawImage(nextImg, iconX, BORDER, null);
      nextRect.x = iconX;
      nextRect.y = BORDER;
      nextRect.width = nextImg.getWidth(null);
      nextRect.height = nextImg.getHeight(null);
      iconX += nextImg.getWidth(null) + 6;
    }

    // do month heading
    g.setColor(fgColor);
    // Month and year are right-aligned against the border on the first text line.
    String monthYearStr = monthYearFmt.format(cal.getTime());
    strWidth = fm.stringWidth(monthYearStr);
    g.drawString(monthYearStr, bounds.width-strWidth-BORDER, y-descent);


    int firstDOW = cal.getFirstDayOfWeek();
    // Distance of the locale's first weekday from Calendar.SUNDAY (1), used to rotate DAY_OF_WEEK
    // into a column.
    int dowDelta = firstDOW - 1;

    y+=lineHeight;
    for (int i=0; i<dayHeader.length; i++) {
      int x  = lborder + Math.round(i * dayWidth);
      x += Math.round((dayWidth / 2f) - (fm.stringWidth(dayHeader[i])/2f));
      g.drawString(dayHeader[i], x, y-descent);
    }

    // do days --

    cal.set(Calendar.DAY_OF_MONTH, 1);
    int month = cal.get(Calendar.MONTH);
    int dayOfMonth = 1;
    int selectedDayOfMonth = -1;

    // The highlight is shown only when the selection falls in the displayed year and month.
    if (selectedDate>0 &&
        cal.get(Calendar.YEAR)==selectedDate/10000 &&
        month+1==(selectedDate/100%100)) {
      selectedDayOfMonth = selectedDate%100;
    }

    // Margin that centres a two-digit number in a cell; numbers are right-aligned at this margin
    // so one- and two-digit days line up.
    int dayXOffset = Math.round((dayWidth - fm.stringWidth("30")) / 2f);
    int i = 0;
    // Walks cal forward a day at a time until the month changes, so the loop ends on the first of
    // the next month.
    do {
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      // A new row band starts on the first weekday and on day 1, which may fall partway along a
      // row.
      if (dayOfWeek == firstDOW || dayOfMonth==1) {
        y+=lineHeight+SPACE_BETWEEN_WEEKS;
        g.setColor(weekBGColor);
        g.fillRoundRect(WEEK_MARGIN, y-lineHeight, bounds.width-WEEK_MARGIN*2, lineHeight, lineHeight,lineHeight);
      }
      String dateStr = String.valueOf(dayOfMonth);
      strWidth = fm.stringWidth(dateStr);

      // With Monday first, dowDelta is 1: Monday gives ((2-1-1)+7)%7+1 = 1 and Sunday gives
      // ((1-1-1)+7)%7+1 = 7, the last column.
      int dayOfWeekOffset = ((dayOfWeek - dowDelta - 1) + 7) % 7 + 1; // first day is always the 1st column
      // The offset is 1-based, so subtracting one cell width gives the cell's left edge.
      int x  = lborder + Math.round(dayOfWeekOffset * dayWidth) - intDayWidth;

      if (selectedDayOfMonth==dayOfMonth) {
        g.setColor(selectedDayColor);
        g.fillRect(x,y-lineHeight,intDayWidth,lineHeight);
      }

      g.setColor(fgColor);
      g.drawString(dateStr, x +intDayWidth-strWidth-dayXOffset, y-descent);

      dayRects[i].x = x;
      dayRects[i].y = y-lineHeight;
      dayRects[i].width = intDayWidth;
      dayRects[i].height = lineHeight;
      // Taken before the add below moves cal on to the next day.
      dates[i] = cal.get(Calendar.YEAR)*10000+(month+1)*100+dayOfMonth;
      dayOfMonth++;
      cal.add(Calendar.DAY_OF_MONTH, 1);
      i++;
    } while (cal.get(Calendar.MONTH)==month);
    for (; i<dayRects.length; i++) {
      dayRects[i].width = -1;
      dayRects[i].height = -1;
    }

    // Steps back into the displayed month and resets to its first day, so navigation and the next
    // paint start from the month just drawn.
    cal.add(Calendar.DAY_OF_MONTH, -2);
    cal.set(Calendar.DAY_OF_MONTH, 1);

    g.setColor(SwingUtil.hudBorderColor);
    if (g2 != null) g2.setStroke(new BasicStroke(2.0f));
    g.drawRoundRect(0,0, bounds.width-1, bounds.height-1, BORDER,BORDER);
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    Font f = getFont();
    if (f==null) {
      return super.getMinimumSize();
    }
    FontMetrics fm = getFontMetrics(f);
    // Width fits seven two-digit numbers with gaps plus both borders; height allows eight rows:
    // the heading, the weekday letters and up to six weeks.
    return new Dimension(fm.stringWidth("88  88  88  88  88  88  88")+BORDER*2+fm.getHeight() , (fm.getHeight()+SPACE_BETWEEN_WEEKS)*8+BORDER);
  }

  public static final void main(String[] argv) throws Exception {
    // Manual demo that shows one picker in a frame.
    DatePicker dp = new DatePicker(20070302);

    JFrame f = new JFrame("test");

    f.getContentPane().add(dp);
    f.pack();
    f.setSize(f.getPreferredSize());
    f.show();


  }
}

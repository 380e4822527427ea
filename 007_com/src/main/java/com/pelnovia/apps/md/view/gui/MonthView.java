/*
 * Shows one month as a grid of day cells listing each day's reminder occurrences, with a header
 * holding the month name and previous/next buttons. monthBeginning holds the first day of the
 * shown month. The navigation methods and the reminder callbacks change or keep it, then call
 * dateWasUpdated, which rebuilds the weekday labels and header text and repaints. setBounds calls
 * recalcFonts, which picks the title and cell fonts and decides whether weekday headers fit.
 * renderCalendar draws the grid for both screen and printing, and as it draws it refills
 * dayRectangles, which the tooltip lookup and getDateUnderPoint later search to map a point to a
 * day.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** A calendar display control. */
public class MonthView extends JPanel implements ReminderListener {
  /**
   * First day of the displayed month with its time stripped; navigation mutates it in place, and
   * rendering clones it before stepping through the days.
   */
  private Calendar          monthBeginning;
  private PelnoviaGUI     mdGUI;
  private AccountBook       book;
  private JPanel            headerPanel;
  private JLabel            headerLabel;
  private CalendarComponent calendarComponent;
  /**
   * One entry per day cell from the most recent render, holding the cell's bounds and its date;
   * empty until the first render.
   */
  private ArrayList<DayRect> dayRectangles = new ArrayList<DayRect>();
  private MDAction prevAction, nextAction;
  private Font               titleFont, normalFont;
  private DateFormat         longDateFormat, dateFormat, shortDateFormat, superShortDateFormat;
  private CustomDateFormat   tooltipDateFormat = new CustomDateFormat("y/m/d");
  /**
   * Weekday column labels, overwritten by dateWasUpdated with the locale's short names starting at
   * the configured first day of the week; being static, they are shared by every MonthView.
   */
  private static String[] dayHeader = { "S", "M", "T", "W", "R", "F", "S" };
  
  /**
   * Set by recalcFonts, which makes it false when the component is shorter than 120 pixels.
   */
  private boolean showDayHeaders=true;
  /**
   * Decimal character passed to currency formatting in tooltips, replaced from preferences in
   * preferencesUpdated.
   */
  private char dec = '.';
  
  /**
   * Create a new MonthView based on the supplied PelnoviaGUI instance
   */
  public MonthView(PelnoviaGUI mdGUI) {
     // Starts on the month containing the current date with no account book, so no reminders are
     // drawn and tooltips return null.
     this(mdGUI, new Date());
  }
  
  /**
   * Create a new MonthView based on the passed PelnoviaGUI instance
   *   and the passed initial month.
   */
  public MonthView(PelnoviaGUI mdGUI, Date initialMonth) {
     this(mdGUI, initialMonth, null);
  }
  
  /**
   * Create a new MonthView based on the passed PelnoviaGUI instance
   *   and the passed account book.
   */
  public MonthView(PelnoviaGUI mdGUI, AccountBook book) {
     this(mdGUI, new Date(), book);
  }
   
  /**
   * Create a new MonthView based on the passed PelnoviaGUI instance,
   *   the passed initial month and the passed account book.
   */
  public MonthView(PelnoviaGUI mdGUI, Date initialMonth, AccountBook book) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.book = book;
    Calendar cal = DateUtil.makeCal();
    cal.setTime(initialMonth);
    DateUtil.stripTimeFromCal(cal);
    // Together with the stripped time, moving to the calendar's minimum day of the month yields
    // midnight on the first of the month.
    cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
    monthBeginning = cal;
    
    // Four title formats from longest to shortest; renderCalendar tries them in this order and
    // keeps the first that fits.
    longDateFormat = new SimpleDateFormat("MMMM yyyy");
    dateFormat = new SimpleDateFormat("MMM yyyy");
    shortDateFormat = new SimpleDateFormat("MM/yy");
    superShortDateFormat = new SimpleDateFormat("MMM");
    
    calendarComponent = new CalendarComponent();
    // Any non-null text registers the component with Swing's tooltip manager, so the overriding
    // getToolTipText(MouseEvent) is consulted; this placeholder string is not what gets displayed.
    calendarComponent.setToolTipText("null");
    
    headerPanel = new JPanel(new GridBagLayout());
    
    prevAction = MDAction.create(mdGUI, null, e -> gotoPreviousMonth());
    nextAction = MDAction.create(mdGUI, null, e -> gotoNextMonth());
    headerLabel = new JLabel(" ");
    headerPanel.add(PelnoviaLAF.makeBackgroundsClear(headerLabel), GridC.getc(0,0).wx(1).fillx().leftInset(10));
    headerPanel.add(PelnoviaLAF.makePlainButton(prevAction), GridC.getc(1,0).leftInset(8));
    headerPanel.add(PelnoviaLAF.makePlainButton(nextAction), GridC.getc(2,0).leftInset(8).rightInset(10));
    
    add(headerPanel, GridC.getc(0,0).wx(1).fillx());
    add(calendarComponent, GridC.getc(0,2).wxy(1,1).fillboth());

    // Clicking the month title jumps back to the month containing today.
    headerLabel.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        gotoCurrentMonth();
      }
    });
    
    calendarComponent.setFocusable(true);
    // Clicking the grid gives it focus, which activates the key bindings below because they fire
    // while a descendant of this panel has focus.
    calendarComponent.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {calendarComponent.requestFocusInWindow();}});
    // install the keyboard shortcuts for next and previous month
    InputMap keys = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0), "prevMonth");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0), "nextMonth");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, PelnoviaGUI.ACCELERATOR_MASK_EX), "currentMonth");
    getActionMap().put("prevMonth", prevAction);
    getActionMap().put("nextMonth", nextAction);
    getActionMap().put("currentMonth", MDAction.create(mdGUI, null, e -> gotoCurrentMonth()));
    
    // Must run after the actions and label exist: it sets the arrow icons, tooltip date format and
    // decimal char from preferences, and fills the header label through dateWasUpdated.
    preferencesUpdated();
  }
  
  private void dateWasUpdated() {
    SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
    Calendar cal = DateUtil.makeCal();
    // Moves to the configured first weekday within the current week and then steps one day at a
    // time; with a Monday start the labels run Monday through Sunday.
    cal.set(Calendar.DAY_OF_WEEK, DateUtil.getMinDayOfWeek().getJavaCalValue());
    for(int i=0; i<7; i++) {
      dayHeader[i] = dayOfWeekFormat.format(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    
    // Copies the displayed month's instant into this fresh calendar and makes it the new
    // monthBeginning, so later navigation works on this calendar.
    Date monthDate = monthBeginning.getTime();
    cal.setTime(monthDate);
    monthBeginning = cal;
    headerLabel.setText(longDateFormat.format(monthDate));
    repaint();
  }
  
  /** called when the user updates their preferences */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    MDColors colors = mdGUI.getColors();
    MDImages images = mdGUI.getImages();
    // The arrow icons are re-tinted with the current text color on every call, so a change of
    // color scheme reaches them.
    prevAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_left.png", colors.defaultTextForeground));
    nextAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_right.png", colors.defaultTextForeground));
    tooltipDateFormat = prefs.getShortDateFormatter();
    dec = prefs.getDecimalChar();
    
    this.headerLabel.setForeground(colors.defaultTextForeground);
    this.headerPanel.setBackground(colors.homepageSectionBG);
    this.headerPanel.setOpaque(true);
    dateWasUpdated();
  }
  
  /** called when the UI has been changed */
  public void updateUI() {
    super.updateUI();
    // The JPanel constructor calls updateUI before mdGUI is assigned, so the preference refresh is
    // skipped until construction has set the fields.
    if(mdGUI==null) return;
    preferencesUpdated();
  }

  /**
   * Handle graphical representation of the calendar.
   */
  private class CalendarComponent extends JComponent {
    /**
     * Calculate the tooltip based on the day under the mouse.
     */
    public String getToolTipText( MouseEvent evt ) {
      // Get the location of mouse
      Point clickPoint = evt.getPoint();
      // Uses the cell bounds from the most recent render; returning null shows no tooltip over
      // areas outside every day cell.
      for(DayRect dayRect : dayRectangles) {
        if (dayRect.bounds.contains(clickPoint)) {
          return getToolTipForDay(dayRect);
        }
      }
      return null;
    }
    
    /**
     * Handle calendar drawing.
     */
    public void paintComponent(Graphics g) {
      renderCalendar(g, getSize(), false);
    }
    
    /**
     * Draws the title (printing only), weekday headers, background, weekend columns, grid lines
     * and then each day cell with its reminders, recording each cell in dayRectangles. With
     * printing true it uses the printable colors and the print font, and it skips event tinting
     * and the today outline.
     */
    private void renderCalendar(Graphics g, Dimension sz, boolean printing) {
      Graphics2D g2 = null;
      if(g instanceof Graphics2D) g2 = (Graphics2D)g;
      AwtUtil.enableAntiAliasing(g);
      MDColors colors = printing ? MDColors.getPrintableColors() : mdGUI.getColors();
      Font f = printing ? mdGUI.getFonts().print.deriveFont(mdGUI.getFonts().print.getSize2D()*1.5f) : titleFont;
      FontMetrics fm = g.getFontMetrics(f);
      g.setColor(colors.homepageSectionBG);
      g.fillRect(0,0, sz.width,fm.getMaxDescent()+fm.getMaxAscent()+2);
      // Integer division leaves up to six spare pixels, which column 6 absorbs in the width
      // calculations below; a width of 704 gives dayWidth 100 and a last column 104 wide.
      int day, dayWidth = sz.width / 7;
      g.setColor(colors.headerFG);
      g.setFont(f);

      // out of the available date formats, pick the one that fits
      String titleStr = longDateFormat.format(monthBeginning.getTime());
      int dateSpace = sz.width;
      // Falls back to a shorter format only while the candidate is at least as wide as the whole
      // component; the shortest format is used even if it still does not fit.
      if(fm.stringWidth(titleStr) >= dateSpace) {
        titleStr = dateFormat.format(monthBeginning.getTime());
        if(fm.stringWidth(titleStr) >= dateSpace) {
          titleStr = shortDateFormat.format(monthBeginning.getTime());
          if(fm.stringWidth(titleStr) >= dateSpace) {
            titleStr = superShortDateFormat.format(monthBeginning.getTime());
          }
        }
      }

      int currentY = 0;
      if(printing) { // only draw the top label when printing, otherwise it's in a separate panel
        // Centered horizontally, with its baseline two pixels below the font's maximum ascent.
        g.drawString(titleStr, sz.width/2 - fm.stringWidth(titleStr)/2, fm.getMaxAscent()+2);
        currentY += fm.getHeight();
      }
      
      // switch to the normal font
      f = printing ? mdGUI.getFonts().print : normalFont;
      g.setFont(f);
      fm = g.getFontMetrics(f);
      
      Calendar cal = (Calendar)monthBeginning.clone();
      int firstDOW = DateUtil.getMinDayOfWeek().getJavaCalValue();
      int currentMonth = cal.get(Calendar.MONTH);
      if(showDayHeaders) {
        int headerHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;
        g.setColor(colors.homepageSectionBG);
        g.fillRect(0, currentY, sz.width, headerHeight);
        g.setColor(colors.headerFG);
        for(int i=0; i<7; i++) {
          // Each label is centered within its column i.
          g.drawString(dayHeader[i], i*sz.width/7 + dayWidth/2 - fm.stringWidth(dayHeader[i])/2, currentY + headerHeight - fm.getMaxDescent() - 1);
        }
        currentY += headerHeight;
      }

      // Fill the whole area with the background color
      g.setColor(colors.defaultBackground);
      g.fillRect(0, currentY, sz.width, sz.height - currentY);
   
      // fill in weekend colour
      g.setColor(colors.homepageSectionBG);
      // Calendar.SUNDAY is 1 and SATURDAY is 7, so 1 - firstDOW and 7 - firstDOW, wrapped into
      // 0..6, are the Sunday and Saturday columns; with a Monday start (2), Sunday lands in column
      // 6 and Saturday in column 5.
      int weekEndSlot = 1 - firstDOW;
      if(weekEndSlot<0) weekEndSlot += 7;
      // Column 6 is stretched to the right edge to cover the spare pixels.
      int dw = weekEndSlot==6 ? sz.width - 6*dayWidth : dayWidth;
      g.fillRect(dayWidth*weekEndSlot, currentY, dw, sz.height-currentY);
      
      weekEndSlot = 7 - firstDOW;
      if(weekEndSlot<0) weekEndSlot += 7;
      dw = weekEndSlot==6 ? sz.width - 6*dayWidth : dayWidth;
      g.fillRect(dayWidth*weekEndSlot, currentY, dw, sz.height-currentY);
      
      // Draw the lines between the days of the week
      g.setColor(colors.mainPanelBorderColor);
      // Six separators at the inner column boundaries; none are drawn at the outer edges.
      g.drawLine(1*dayWidth,currentY,1*dayWidth,sz.height);
      g.drawLine(2*dayWidth,currentY,2*dayWidth,sz.height);
      g.drawLine(3*dayWidth,currentY,3*dayWidth,sz.height);
      g.drawLine(4*dayWidth,currentY,4*dayWidth,sz.height);
      g.drawLine(5*dayWidth,currentY,5*dayWidth,sz.height);
      g.drawLine(6*dayWidth,currentY,6*dayWidth,sz.height);
      
      // Reads the weekday of the 1st, then moves to the last day of the month to read its length;
      // for a 30-day month cal ends on day 30.
      cal.set(Calendar.DAY_OF_MONTH,1);
      int dow = cal.get(Calendar.DAY_OF_WEEK);
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DAY_OF_MONTH, -1);
      int daysInMonth = cal.get(Calendar.DAY_OF_MONTH);
      
      // A new row starts on each day after the 1st that falls on the first weekday; for a
      // Sunday-first week and a 31-day month beginning on Saturday, rows start on days 2, 9, 16,
      // 23 and 30, giving 6.
      int numWeeks = 1;
      for(int dayOfMonth = 1; dayOfMonth<=daysInMonth; dayOfMonth++) {
        if(dayOfMonth!=1 && dow==firstDOW) numWeeks++;
        // Wraps from Saturday (7) back to Sunday (1).
        dow++;
        if(dow>7) dow = 1;
      }
      
      // The remainder of this integer division goes to the last row, whose height is computed
      // separately below.
      int weekHeight = (sz.height - currentY) / numWeeks;
      for(int w=0; w<numWeeks; w++) {
        g.drawLine(0, currentY+weekHeight*w, sz.width, currentY+weekHeight*w);
      }
      
      // Shrinks the font one point at a time until a two-digit day number fits inside a cell's
      // width and height, and stops once the size drops below 4 even if it still does not fit.
      String testStr = "30";
      while(f.getSize()>=4) {
        FontMetrics nfm = g.getFontMetrics(f);
        if(nfm.getMaxDescent()+nfm.getMaxAscent()<weekHeight && nfm.stringWidth(testStr)<dayWidth) break;
        f = new Font(f.getName(), Font.PLAIN, f.getSize()-1); 
      }

      // ignore the time as we determine if something fits on today
      int today = DateUtil.getStrippedDateInt();
      // set up the font here so that we're not repeating it on each dayLabel drawn
      f = new Font(f.getName(), Font.PLAIN, f.getSize()-2);
      g.setFont(f);
      FontMetrics nfm = g.getFontMetrics(f);
      
      // Rebuilt on every render, so after printCalendar it holds the print layout until the next
      // screen paint.
      dayRectangles.clear();

      cal = (Calendar)monthBeginning.clone();
      cal.set(Calendar.HOUR_OF_DAY, 12);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      int thisMonthNum = monthBeginning.get(Calendar.MONTH);
      
      Rectangle todayRect = null;
      int weekNum = 0;
      boolean first = true;
      
      // Each cell narrows the clip with clipRect, so this saved clip is restored after every cell.
      Rectangle clip = g.getClipBounds();
      
      // get the set of reminders from the book
      ReminderSet reminderSet = book != null ? book.getReminders() : null;
      while (cal.get(Calendar.MONTH) == thisMonthNum) {
        int thisDayInt = DateUtil.convertCalToInt(cal);
        // The column relative to the first weekday, wrapped into 0..6; with a Monday start a
        // Sunday gives 1 - 2 = -1, which becomes 6.
        day = cal.get(Calendar.DAY_OF_WEEK) - firstDOW;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        String dayLabel = String.valueOf(dayOfMonth);
        if (day < 0) {
          day += 7;
        }

        // The row advances whenever column 0 is reached, except on the 1st, which stays in row 0
        // whatever its column.
        if(day==0 && !first) weekNum++; // increment the number of the week we're in if we're starting a new one
        first = false;
        
        // see how many reminders are due, if there are any, draw the text for them
        List<DateReminderPair> daysEvents;
        // Without a book, each day gets an empty list and only its number is drawn.
        if(reminderSet!=null) {
          daysEvents= reminderSet.getOccurrencesInDay(cal);
        } else {
          daysEvents = new ArrayList<DateReminderPair>();
        }

        // The last column and last row take the spare pixels so the cells reach the right and
        // bottom edges; each rectangle is inset one pixel from the grid lines.
        dw = day==6 ? sz.width - 6*dayWidth : dayWidth;
        int dh = weekNum==numWeeks-1 ? sz.height-(numWeeks-1)*weekHeight-1-currentY : weekHeight;
        Rectangle thisDaysRect = new Rectangle(dayWidth*day+1, currentY+weekNum*weekHeight+1, dw-1, dh-1);
        DayRect dayRect = new DayRect(thisDaysRect, (Calendar)cal.clone());
        dayRectangles.add(dayRect);
        // Clipping to the cell keeps long descriptions from spilling into neighbouring days.
        g.clipRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
        
        // On screen only, the cell is tinted when any occurrence's reminder was last acknowledged
        // before this day, using the past color for days before today.
        if(!printing && daysEvents.size()>0) {
          boolean isColored = false;
          boolean isPast = thisDayInt<today;
          for (DateReminderPair pair : daysEvents) {
            Reminder reminder = pair.reminder;
            if(reminder.getDateAcknowledgedInt()<thisDayInt) {
              isColored = true;
              break;
            }
          }
          
          if(isColored) {
            g.setColor(isPast ? colors.calPastEventBG : colors.calEventBG);
            g.fillRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
          }
        }
        
        // Lines are spaced by the ascent alone, so more of them fit in a short cell.
        int rowHeight = nfm.getMaxAscent(); // so that we show as much as possible of each line without overlapping with the previous
        // The day number's baseline uses the ascent of the larger normal font, not the small one.
        int row = currentY + weekHeight*weekNum + fm.getMaxAscent() + 1;
        g.setFont(f); // switch back to the little font
        g.setColor(colors.defaultTextForeground);
        g.drawString(dayLabel, dayWidth*day+6, row);
        
        row += rowHeight;
        
        g.setFont(f);
        // Listing stops once the next baseline would fall past the cell's bottom; the remaining
        // occurrences are not drawn.
        for (int i=0; i<daysEvents.size() && row<thisDaysRect.y+thisDaysRect.height; i++,row+=rowHeight) {
          DateReminderPair pair = daysEvents.get(i);
          Reminder r = pair.reminder;
          // Occurrences already acknowledged for this day are drawn in the dimmer tertiary color.
          if(r.hasBeenAcknowledgedInt(DateUtil.convertCalToInt(cal))) {
            g.setColor(colors.tertiaryTextFG);
          } else {
            g.setColor(colors.defaultTextForeground);
          }
          // One-off occurrences get a trailing asterisk, as in the tooltip.
          g.drawString(r.getDescription()+(pair.isOneOff()?"*":""), dayWidth*day+6, row);
        }

        // The today check uses thisDayInt, which was captured before this advance.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        if(thisDayInt == today) {
          todayRect = thisDaysRect;
        }

        g.setClip(clip);
      }
      if(!printing && todayRect!=null) {
        // The outline sits one pixel outside the cell on the grid lines, so it is drawn after all
        // cells, with the saved clip intersected with the component area.
        g.clipRect(0, 0, sz.width, sz.height);
        g.setColor(colors.futureTxnIndicator);
        g.drawRect(todayRect.x-1, todayRect.y-1, todayRect.width+1, todayRect.height+1);
        g.setClip(clip);
      }
    }
    
    public Dimension getPreferredSize() {
      // The preferred and minimum sizes are both fixed at 100 by 280.
      return new Dimension(100, 280);
    }
    
    public Dimension getMinimumSize() {
      return new Dimension(100, 280);
    }
  }

  /**
   * Builds an HTML table tooltip: a bold header with the date in the user's short date format,
   * then one row per occurrence with its description and, for transaction reminders, the absolute
   * amount in the occurrence's currency. Returns null when there is no book or the day has no
   * occurrences.
   */
  private String getToolTipForDay(DayRect day) {
    if(book==null) return null;
    List<DateReminderPair> daysEvents= book.getReminders().getOccurrencesInDay(day.day);
    if(daysEvents.size()<=0) return null;
    StringBuilder sb = new StringBuilder("<html><body><table cellpadding=0>");
    sb.append("<tr><td align=CENTER colspan=2><b>");
    sb.append(tooltipDateFormat.format(day.day.getTime()));
    sb.append("</b></td></tr>");
    // If building the rows throws, "..." is appended and the table is still closed, so a partial
    // tooltip is returned.
    try {
      for(DateReminderPair pair : daysEvents) {
        Reminder r = pair.reminder;
        sb.append("<tr><td>&nbsp;");
        sb.append(r.getDescription()).append(pair.isOneOff()?"*":"");
        sb.append("</td><td align=RIGHT>&nbsp;&nbsp;");
        // Reminders of other types get an empty amount cell.
        if(r.getReminderType()==Reminder.Type.TRANSACTION) {
          TotalAmount txnVal = pair.getOccurrenceValue();
          sb.append(txnVal.getCurrency().format(Math.abs(txnVal.getAmount()),dec));
        }
        sb.append("&nbsp;</td></tr>");
      }
    } catch(Exception e) {
      sb.append("...");
    }
    sb.append("</table></body></html>");
    return sb.toString();
  }
  
  private void recalcFonts(Dimension newSize) {
    // Below 120 pixels of height the weekday header row is left out.
    showDayHeaders = newSize.height>=120;
    boolean bigMode = newSize.getWidth() > 650;
    // full width mode
    // Try different font sizes, starting at the default font.  We check to make sure the height doesn't have to change.
    Font newFont = mdGUI.getFonts().defaultText; // TODO use better sizing algorithm
    // In big mode, grows the default text font two points at a time until it reaches 24 points or
    // its line height exceeds one eighteenth of the height; a height of 540 gives a 30-pixel
    // limit.
    if (bigMode) {
      while (newFont != null) {
        float newSize2d = newFont.getSize2D();
        if (newSize2d >= 24) break;
        FontMetrics fontMetrics = getFontMetrics(newFont);
        if (fontMetrics.getHeight() > newSize.height/18) break;
        newFont = newFont.deriveFont(newSize2d+2f);
      }
    }
    // Outside big mode the default text font is used unchanged.
    normalFont = (newFont==null) ? mdGUI.getFonts().defaultText : newFont;

    Font newTitleFont = mdGUI.getFonts().calendarTitle; // TODO use better sizing algorithm
    // The title font grows the same way, capped at 62 points in big mode and 34 otherwise, and
    // stops once its line height exceeds a sixth of the height.
    float maxSize = bigMode ? 62 : 34;
    while(newTitleFont != null) {
      if(newTitleFont.getSize2D()>=maxSize) break;
      FontMetrics fontMetrics = getFontMetrics(newTitleFont);
      if(fontMetrics.getHeight() > newSize.height/6) break;
      newTitleFont = newTitleFont.deriveFont(newTitleFont.getSize2D()+2f);
    }
    headerLabel.setFont(newTitleFont);
    titleFont = newTitleFont;
  }
    
  public JComponent getCalendarComponent() { 
    return calendarComponent; 
  }

  /**
   * Returns the date (as an int) of the day under the given point, or 0 if there is none.
   */
  public int getDateUnderPoint(Point p) {
    // Searches the cells from the last render and returns the day in the same int form DateUtil
    // produces.
    p = new Point(p);
    p.setLocation(p.getX(), p.getY());
    for(DayRect dayRect : dayRectangles) {
      if(dayRect.bounds.contains(p)) return DateUtil.convertCalToInt(dayRect.day);
    }
    return 0;
  }

  /** Reset the view to the current month */
  public void gotoCurrentMonth() {
    int today = DateUtil.getStrippedDateInt();
    // Splits the stripped date int by decimal digits: today/10000 is the year and (today/100)%100
    // the month, so a value whose last four digits are 0315 sets month index 2; the day stays 1
    // because monthBeginning is already on the first.
    monthBeginning.set(Calendar.YEAR,today/10000);
    // necessary since the month is 0 based
    monthBeginning.set(Calendar.MONTH,(today/100)%100-1);
    dateWasUpdated();
  }

  /** Move to the previous month */
  public void gotoPreviousMonth() {
    // Calendar.add carries into the year, so going back from January gives December of the
    // previous year.
    monthBeginning.add(Calendar.MONTH, -1);
    dateWasUpdated();
  }

  /** Move to the next month */
  public void gotoNextMonth() {
    monthBeginning.add(Calendar.MONTH, 1);
    dateWasUpdated();
  }

  // React to reminder changes
  
  public void reminderAdded(Reminder r) {
    // Every reminder change only refreshes the labels and repaints, because each render fetches
    // occurrences from the book again.
    reminderModified(r);
  }
  public void reminderRemoved(Reminder r) {
    reminderModified(r);
  }
  public void reminderModified(Reminder r) {
    dateWasUpdated();
  }
  
  /** Performed when the bounds have been updated */
  public void setBounds(int nx, int ny, int nw, int nh) {
    super.setBounds(nx, ny, nw, nh);
    // Fonts are recomputed before the repaint so the next paint uses sizes that match the new
    // bounds.
    recalcFonts(getSize());
    repaint();
  }
  
  /**
   * Pairs a cell's rectangle with its own clone of the calendar for that day, set to noon.
   */
  class DayRect {
    Rectangle bounds;
    Calendar day;
    
    DayRect(Rectangle bounds, Calendar day) {
      this.bounds = bounds;
      this.day = day;
    }
  }

  /**
   * Render the calendar for printing onto the given graphics.
   */
  public final void printCalendar(Graphics g, Dimension sz) {
    // Draws onto the caller's graphics at the given size, including the title line, and replaces
    // dayRectangles with the print layout.
    calendarComponent.renderCalendar(g, sz, true);
  }

}

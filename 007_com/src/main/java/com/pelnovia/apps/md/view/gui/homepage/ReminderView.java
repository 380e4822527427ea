/*
 * Shows scheduled reminders on the home page in two lists: occurrences that are due or overdue,
 * and occurrences coming up within a period the user picks, each with a total of payments and
 * deposits. ReminderView creates its ViewPanel on the first getGUIView call and passes setActive,
 * refresh and reset on to it. While active, the panel listens to the book's reminders, so any
 * added, removed or modified reminder queues a rebuild. Rebuilds go through a collapsing refresher
 * into reallyRefresh, which clears both list panels and adds one row of link labels per
 * occurrence. Clicking a row opens a notification window chosen by the reminder's type.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.util.AppTimer;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.BasicReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.LoanTxnReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnReminderNotificationWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ReminderView implements HomePageView {

  @SuppressWarnings("FieldCanBeLocal")
  private static DateFormat PERIOD_FMT = new SimpleDateFormat("EEE, MMM d");

  /**
   * Each constant holds the string stored under the "upcoming_setting" preference.
   * getSettingForValue maps that string back to a constant, and getLastDateToShow turns a constant
   * into the inclusive last day of the upcoming list.
   */
  public enum ShowUpcomingSetting { THIS_WEEK("this_week"), ONE_WEEK("one_week"), NEXT_WEEK("next_week"), TWO_WEEKS("14"),
    THIS_MONTH("this_month"), ONE_MONTH("one_month"), NEXT_MONTH("next_month"), TWO_MONTHS("two_months");

    private final String settingValue;
    ShowUpcomingSetting(String value) {
      this.settingValue = value;
    }

    /**
     * Builds the popup item text by replacing {period} with this constant's localized name and
     * {date} with its computed last date. The int date is converted to a Date before PERIOD_FMT
     * formats it.
     */
    public String getUserLabel(PelnoviaGUI mdGUI) {
      Date lastDate = DateUtil.convertIntDateToLong(this.getLastDateToShow());

      return mdGUI.strings().show_upcoming_through
          .replace("{period}", toString())
          .replace("{date}", PERIOD_FMT.format(lastDate));
    }

    /**
     * Works from today's stripped int date. The fixed-span cases add 7 or 14 days or 1 or 2
     * months. THIS_WEEK and THIS_MONTH end at the close of the current week or month. NEXT_WEEK
     * and NEXT_MONTH first step forward 7 days or one month, then take the end of that week or
     * month. reallyRefresh uses the result as an inclusive upper bound.
     */
    public int getLastDateToShow() {
      final int today = DateUtil.getStrippedDateInt();

      return switch (this) {
        case THIS_WEEK -> {
          yield DateUtil.lastDayInWeek(today);
        }
        case ONE_WEEK -> {
          yield DateUtil.incrementDate(today, 0, 0, 7);
        }
        case NEXT_WEEK -> {
          final int nextWeek = DateUtil.incrementDate(today, 0, 0, 7);
          yield DateUtil.lastDayInWeek(nextWeek);
        }
        case TWO_WEEKS -> {
          yield DateUtil.incrementDate(today, 0, 0, 14);
        }
        case THIS_MONTH -> {
          yield DateUtil.lastDayInMonth(today);
        }
        case ONE_MONTH -> {
          yield DateUtil.incrementDate(today, 0, 1, 0);
        }
        case NEXT_MONTH -> {
          final int nextMonth = DateUtil.incrementDate(today, 0, 1, 0);
          yield DateUtil.lastDayInMonth(nextMonth);
        }
        case TWO_MONTHS -> {
          yield DateUtil.incrementDate(today, 0, 2, 0);
        }
      };
    }

    /**
     * Makes an exact, case-sensitive match against each constant's stored value. A null or
     * unmatched string falls back to TWO_WEEKS, whose stored value "14" is also the default that
     * reallyRefresh passes to getSetting.
     */
    public static ShowUpcomingSetting getSettingForValue(String settingValue) {
      if (settingValue != null) {
        for (ShowUpcomingSetting setting : ShowUpcomingSetting.values()) {
          if (setting.settingValue.equals(settingValue)) {
            return setting;
          }
        }
      }
      return TWO_WEEKS; // default
    }

    @Override
    public String toString() {
      MDStrings strings = MDStrings.getSingleton();
      return switch (this) {
        case THIS_WEEK -> strings.this_week;
        case ONE_WEEK -> strings.show_upcoming_one_week;
        case NEXT_WEEK -> strings.show_upcoming_next_week;
        case TWO_WEEKS -> strings.show_upcoming_two_weeks;
        case THIS_MONTH -> strings.this_month;
        case ONE_MONTH -> strings.show_upcoming_one_month;
        case NEXT_MONTH -> strings.dr_next_month;
        case TWO_MONTHS -> strings.show_upcoming_two_months;
      };
    }

    private static final String[] DAY_KEYS = { "sun_s", "mon_s", "tue_s", "wed_s", "thu_s", "fri_s", "sat_s" };
  };

  /**
   * Created on the first getGUIView call and cleared by reset.
   */
  private ViewPanel view;
  private PelnoviaGUI mdGUI;
  /**
   * Kept even while no panel exists, so a panel built later can activate itself in its
   * constructor. The listener callbacks also read this flag.
   */
  private boolean active;
  private HomePageView thisView;
  /**
   * Vertical field insets only. Each list row label gets this border first.
   */
  private Border listItemBorder;

  public ReminderView(PelnoviaGUI mdGUI) {
    this.view = null;
    this.active = false;
    this.mdGUI = mdGUI;
    this.thisView = this;
    listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, 0, GridC.BOTTOM_FIELD_INSET, 0);
  }

  public String getID() {
    return "internal.reminders";
  }

  public String toString() {
    return mdGUI.getStr("scheduled_items");
  }

  /**
   * The unsynchronized check returns an existing panel quickly, and the synchronized block makes
   * sure only one panel is built. The book given on the first call stays with that panel; later
   * calls return the same panel whatever book they pass, until reset clears it.
   */
  public JComponent getGUIView(AccountBook book) {
    if (view != null) return view;
    synchronized(this) {
      if (view == null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }

  /**
   * activate registers the panel as a reminder listener and queues a refresh, and deactivate
   * unregisters it. With no panel yet, only the flag changes.
   */
  public void setActive(boolean val) {
    active = val;
    if (view != null) {
      if (val) view.activate();
      else view.deactivate();
    }
  }

  public void refresh() {
    if (view != null) {
      view.refresh();
    }
  }

  /**
   * Deactivates first so the discarded panel is no longer registered with the book's reminders.
   * The next getGUIView call then builds a new panel.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }


  /**
   * Lays out six grid rows: the header link, the due bar, the due list, the upcoming bar, the
   * upcoming list, and a strut with weighty 1 that takes spare height so the content stays at the
   * top.
   */
  private class ViewPanel extends JPanel implements JLinkListener, ReminderListener {
    private static final String EDIT_REMINDERS = "edit_reminders";
    private MDAction upcomingHeaderAction;
    private MDAction setPeriodAction;

    private AccountBook book;
    private JLinkLabel headerLabel;
    private JLabel dueLabel;
    private JLabel totalDueLabel;
    private JPanel duePanel;
    private JLabel totalUpcomingLabel;

    private JPanel upcomingPanel;
    private JLinkLabel upcomingLabel;
    private JLinkLabel upcomingPeriodLabel;
    private JPanel dueListPanel;
    private JPanel upcomingListPanel;

    ViewPanel(AccountBook book) {
      this.book = book;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);

      MDFonts fonts = mdGUI.getFonts();
      MDColors colors = mdGUI.getColors();

      // Drives the period selector. Its "-" label is replaced on every rebuild by setLabelString
      // with the current setting's name.
      setPeriodAction = new MDAction(null, "-") {
        @Override
        public void actionPerformed(ActionEvent evt) {
          showUpcomingOptions();
        }
      };
      setPeriodAction.putValue(Action.SMALL_ICON, mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));

      dueListPanel = new JPanel(gridbag);
      upcomingListPanel = new JPanel(gridbag);

      headerLabel = new JLinkLabel(MDAction.create(mdGUI, "scheduled_items", new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          Frame f = AwtUtil.getFrame(ViewPanel.this);
          // A plain click inside MainFrame shows the embedded reminders. With the accelerator
          // modifier held, or outside MainFrame, a separate reminders window opens instead.
          if(f instanceof MainFrame && (e.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) {
            ((MainFrame)f).getMainPanel().showEmbeddedReminders();
          } else {
            mdGUI.showReminders(f);
          }
        }
      }));
      headerLabel.setFont(fonts.header);
      headerLabel.setForeground(colors.homePageFG);

      dueLabel = new JLabel(mdGUI.getStrings().due_and_overdue.toUpperCase());
      dueLabel.setFont(fonts.defaultText);
      totalDueLabel = new JLabel(" ", SwingConstants.RIGHT);
      duePanel = new JPanel(new GridBagLayout());
      duePanel.add(dueLabel, GridC.getc(0,0).fillboth());
      duePanel.add(totalDueLabel, GridC.getc(1,0).wx(1).fillboth());

      upcomingHeaderAction = MDAction.create(mdGUI, null, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mdGUI.showUpcomingReminders(AwtUtil.getFrame(ViewPanel.this));
        }
      });
      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStrings().upcoming.toUpperCase());
      upcomingLabel = new JLinkLabel(upcomingHeaderAction);
      upcomingLabel.setFont(fonts.defaultText);
      // Raises the label's width limit to at least 400, and never below the superclass value.
      upcomingPeriodLabel = new JLinkLabel(setPeriodAction) {
        @Override
        public int getWidthHackLimit() {
          return Math.max(400, super.getWidthHackLimit());
        }
      };
      upcomingPeriodLabel.setForeground(colors.secondaryTextFG);
      upcomingPeriodLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
      upcomingPeriodLabel.setDrawUnderline(false);
      upcomingPeriodLabel.setHorizontalTextPosition(SwingConstants.LEFT);
      upcomingPeriodLabel.setFont(mdGUI.getFonts().defaultText);
      upcomingPeriodLabel.setHorizontalTextPosition(SwingConstants.LEFT);
      totalUpcomingLabel = new JLabel(" ", SwingConstants.RIGHT);
      upcomingPanel = new JPanel(new GridBagLayout());
      upcomingPanel.add(upcomingLabel, GridC.getc(0,0).filly());
      upcomingPanel.add(upcomingPeriodLabel, GridC.getc(1,0).filly().leftInset(12));
      upcomingPanel.add(totalUpcomingLabel, GridC.getc(2,0).wx(1).fillboth());

      add(headerLabel, GridC.getc(0,0).west().insets(0, 10, 0, 10));
      add(duePanel, GridC.getc(0,1).wx(1).fillboth().insets(8,0,0,0));
      add(dueListPanel, GridC.getc(0,2).wx(1).fillboth().insets(8,0,0,0));
      add(upcomingPanel, GridC.getc(0,3).wx(1).fillboth().insets(8,0,0,0));
      add(upcomingListPanel, GridC.getc(0,4).wx(1).fillboth().insets(8,0,0,0));
      add(Box.createVerticalStrut(2), GridC.getc(0,5).wy(1));

      // The due section stays hidden until a rebuild places at least one row in the overdue list.
      duePanel.setVisible(false);
      dueListPanel.setVisible(false);

      dueListPanel.setOpaque(false);
      upcomingListPanel.setOpaque(false);

      setBorder(PelnoviaLAF.homePageBorder);
      // JPanel's own constructor calls updateUI before these fields are set, which is why updateUI
      // checks for null. This call applies the colors once the child components exist.
      updateUI();

      // Covers setActive(true) having been called before this panel existed.
      if (active) {
        activate();
      }
    }

    /**
     * Shows a popup allowing the user to select the period to show.
     */
    public void showUpcomingOptions() {
      // Adds one menu item per constant, in declaration order. Choosing an item saves that
      // constant's value and queues a refresh, and the popup opens just below the selector label
      // at its left edge.
      JPopupMenu popup = new JPopupMenu();

      for (ShowUpcomingSetting setting : ShowUpcomingSetting.values()) {
        JMenuItem item = new JMenuItem(new MDAction(null, setting.getUserLabel(mdGUI)) {
          @Override
          public void actionPerformed(ActionEvent evt) {
            mdGUI.getPreferences().setSetting("upcoming_setting", setting.settingValue);
            ReminderView.this.refresh();
          }
        });
        popup.add(item);
      }

      Dimension labelSize = upcomingPeriodLabel.getSize();
      popup.show(upcomingPeriodLabel, 0, labelSize.height);
    }

    /**
     * Reads colors from the MDColors singleton, so Swing's own updateUI calls also repaint these
     * bars with the current theme.
     */
    public void updateUI() {
      MDColors colors = MDColors.getSingleton();

      if (dueLabel != null) {
        dueLabel.setForeground(colors.negativeBalFG);
      }

      if (duePanel != null) {
        duePanel.setOpaque(true);
        duePanel.setBackground(colors.homePageBG);
        duePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, colors.mainDivider),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        totalDueLabel.setForeground(colors.secondaryTextFG);
      }

      if (upcomingPanel != null) {
        upcomingPanel.setOpaque(true);
        upcomingPanel.setBackground(colors.homePageBG);
        upcomingPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, colors.mainDivider),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        totalUpcomingLabel.setForeground(colors.secondaryTextFG);
      }
    }

    void activate() {
      // Registers before refreshing, so a reminder change made during the first rebuild still
      // queues another one.
      book.getReminders().addReminderListener(this);
      refresh();
    }

    void deactivate() {
      book.getReminders().removeReminderListener(this);
    }

    /**
     * A field initializer runs before the constructor body, so the refresher already exists when
     * the constructor calls activate.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyRefresh();
      }
    });

    /**
     * Does nothing while refreshes are suspended. reallyRefresh checks again because suspension
     * may start after a refresh is queued.
     */
    void refresh() {
      if (mdGUI.getSuspendRefreshes())
        return;

      refresher.enqueueRefresh();
    }

    /**
     * Grid row counter shared by both list panels and not reset between sections, so upcoming rows
     * continue the numbering left by the due rows and the spacer. Empty GridBagLayout rows take no
     * height, so the gap is not visible.
     */
    private int currentRow = 0;

    /* Rebuilds the overdue and upcoming lists; run through the refresher so queued changes collapse into one refresh */
    void reallyRefresh() {
      if (mdGUI.getSuspendRefreshes())
        return;

      // Both lists are rebuilt from scratch each time, so every old label and spacer is removed
      // first.
      dueListPanel.removeAll();
      upcomingListPanel.removeAll();

      // The four totals start in the base currency, and their text is formatted with baseCurr.
      CurrencyType baseCurr = book.getCurrencies().getBaseType();

      TotalAmount overduePayments = new TotalAmount(baseCurr);
      TotalAmount overdueDeposits = new TotalAmount(baseCurr);

      TotalAmount upcomingPayments = new TotalAmount(baseCurr);
      TotalAmount upcomingDeposits = new TotalAmount(baseCurr);

      CustomDateFormat dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();

      currentRow = 0;

      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStr("upcoming").toUpperCase());

      char dec = mdGUI.getMain().getPreferences().getDecimalChar();

      // Records the first link item seen for each reminder across both sections. Only that item
      // gets isFirst true; later occurrences of the same reminder get false, and the flag goes to
      // the notification window.
      HashMap<Reminder, ReminderLinkItem> reminderTable = new HashMap<Reminder,ReminderLinkItem>();

      Calendar cal = Calendar.getInstance();
      // Today at midnight, the cutoff passed to getOverdueItems.
      cal.setTime(Util.stripTimeFromDate(cal.getTime()));

      boolean nothingOverdue = true;

      AppTimer timer = new AppTimer("Reminders View");

      // An int date one day after today. Occurrences on or after it count as upcoming.
      int tomorrow = DateUtil.incrementDate(DateUtil.getStrippedDateInt());
      ArrayList<ReminderLinkItem> upcomingItems = new ArrayList<ReminderLinkItem>();

      for (DateReminderPair dr : book.getReminders().getOverdueItems(cal)) {

        ReminderLinkItem linkItem;
        if (!reminderTable.containsKey(dr.reminder)) {
          linkItem = new ReminderLinkItem(dr, true);
          reminderTable.put(dr.reminder, linkItem);
        } else {
          linkItem = new ReminderLinkItem(dr, false);
        }

        // Example: if today is day D and an overdue item's occurrence date is D+3, then D+3 >=
        // D+1, so the item is queued for the upcoming list. Only occurrences up to D are listed as
        // overdue.
        if (dr.getOccurrenceDate() >= tomorrow) {
          // in this case, it doesn't really belong in the overdue list, so we'll add it to the upcoming queue
          upcomingItems.add(linkItem);
        } else {
            // else, it belongs in the overdue list...
            nothingOverdue = false;

            // Shows the occurrence date, not the pair's date. A trailing asterisk marks a one-off
            // occurrence, which also gets a tooltip from setOneOffTooltip.
            JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(dr.getOccurrenceDate()) + (dr.isOneOff() ? "*" : ""), linkItem, SwingConstants.LEFT);
            odLink1.setFont(mdGUI.getFonts().mono);
            odLink1.setBorder(listItemBorder);
            odLink1.setDrawUnderline(false);
            JLinkLabel odLink2 = new JLinkLabel("   " + dr.reminder.toString(), linkItem, SwingConstants.LEFT);
            odLink2.setBorder(listItemBorder);
            odLink2.setDrawUnderline(false);
            JLinkLabel odLink3 = null;
            if (dr.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
              TotalAmount txnVal = dr.getOccurrenceValue();
              long txnValue = txnVal.getAmount();
              // The sign of the occurrence value picks the total: negative values add to payments,
              // positive values add to deposits, and zero adds to neither.
              if (txnValue < 0)
                overduePayments.incrementBy(txnVal);
              else if (txnValue > 0)
                overdueDeposits.incrementBy(txnVal);
              // The amount shows as an absolute value. Deposits get a " + " prefix and payments
              // two spaces, so the digits line up in the mono font.
              odLink3 = new JLinkLabel(((txnValue > 0) ? " + " : "  ") + txnVal.getCurrency().formatFancy(Math.abs(txnValue), dec), linkItem, SwingConstants.RIGHT);
              odLink3.setFont(MDFonts.getSingleton().mono);
              odLink3.setBorder(listItemBorder);
              odLink3.setDrawUnderline(false);
            }

            // Even rows get the alternate background, giving a striped list.
            if (currentRow % 2 == 0) {
              odLink1.setOpaque(true);
              odLink1.setBackground(mdGUI.getColors().homePageAltBG);

              odLink2.setOpaque(true);
              odLink2.setBackground(mdGUI.getColors().homePageAltBG);

              if (odLink3 != null) {
                odLink3.setOpaque(true);
                odLink3.setBackground(mdGUI.getColors().homePageAltBG);
              }
            }
            // These AccountView borders replace the listItemBorder set above, so the row padding
            // matches AccountView.
            odLink1.setBorder(AccountView.nameBorder);
            odLink2.setBorder(AccountView.amountBorder);
            if(odLink3!=null) {
              odLink3.setBorder(AccountView.amountBorder);
            }

            setOneOffTooltip(dr, dateFormat, odLink1, odLink2, odLink3);
            dueListPanel.add(odLink1, GridC.getc(0,currentRow).fillboth());
            odLink1.addLinkListener(ViewPanel.this);
            // When there is no amount, as for note reminders, the name spans two columns so the
            // row still fills the width.
            dueListPanel.add(odLink2, GridC.getc(1,currentRow).wx(1).colspan((odLink3==null) ? 2 : 1).fillboth());
            odLink2.addLinkListener(ViewPanel.this);
            if (odLink3 != null) {
              dueListPanel.add(odLink3, GridC.getc(2,currentRow).fillboth());
              odLink3.addLinkListener(ViewPanel.this);
            }
            currentRow++;
        }
      }

      timer.log("rebuilt overdue list");

      // The section shows only if at least one row landed in the overdue list. Items that all
      // moved to the upcoming list leave it hidden.
      duePanel.setVisible(!nothingOverdue);
      dueListPanel.setVisible(!nothingOverdue);

      if (!nothingOverdue) {
        // Example: deposits of 100 and payments of -40 give the localized "total" word, then ":
        // +100 -40" in formatFancy's style. Payments are negated so they print as positive after "
        // -". With both totals zero the label text is empty.
        StringBuffer sb = new StringBuffer();
        if (overdueDeposits.getAmount() != 0)
          sb.append(" +").append(baseCurr.formatFancy(overdueDeposits.getAmount(), dec));
        if (overduePayments.getAmount() != 0)
          sb.append(" -").append(baseCurr.formatFancy(-overduePayments.getAmount(), dec));
        if (sb.length() > 0) {
          sb.insert(0, ": ");
          sb.insert(0, mdGUI.getStr("total"));
        }
        totalDueLabel.setText(sb.toString());

        // add some space in between sections...
        dueListPanel.add(Box.createVerticalStrut(18), GridC.getc(0,currentRow++));
      }


      // *******************
      // UPCOMING REMINDERS
      //
      cal = Calendar.getInstance();

      // determine, from saved setting, the last date to consider
      String upcomingSettingStr = mdGUI.getPreferences().getSetting("upcoming_setting", "14").trim();
      // The saved string is trimmed first. An unknown value falls back to the two-week period.
      ShowUpcomingSetting upcomingSetting = ShowUpcomingSetting.getSettingForValue(upcomingSettingStr);
      // Shows the active period's name in the selector label.
      setPeriodAction.setLabelString(upcomingSetting.toString());

      int lastDayToShow = upcomingSetting.getLastDateToShow();

      // get upcoming reminders for each day between tomorrow and the last day to show
      for (int currentDate = tomorrow; currentDate <= lastDayToShow; currentDate = DateUtil.incrementDate(currentDate)) {
        // Walks each day from tomorrow through lastDayToShow, inclusive, and lists the reminders
        // that fall on that day.
        cal.setTime(DateUtil.convertIntDateToLong(currentDate));
        for (Reminder r : book.getReminders().getRemindersOnDay(cal)) {
          // The pair's date is the day being walked.
          DateReminderPair linkData = new DateReminderPair(DateUtil.convertCalToInt(cal), r);

          ReminderLinkItem linkItem;
          // A reminder already seen, in the overdue list or on an earlier day, is not marked as
          // its first occurrence.
          if (!reminderTable.containsKey(r)) {
            linkItem = new ReminderLinkItem(linkData, true);
            reminderTable.put(r, linkItem);
          } else {
            linkItem = new ReminderLinkItem(linkData, false);
          }

          upcomingItems.add(linkItem);
        }
      }

      // pick up reminders deferred just before or to within the selected time period
      for (Reminder r : book.getReminders().getAllReminders()) {
        // Checks every deferred date of every reminder. A deferred pair is added only if its date
        // lies after lastDayToShow or is already acknowledged, and its occurrence date is still
        // within the period.
        for (Integer d : r.getDeferredDates()) {
          int date = d;
          DateReminderPair linkData = new DateReminderPair(date, r);
          boolean behindAck = r.hasBeenAcknowledgedInt(date);
          // deferred past the period or already acknowledged
          if (date > lastDayToShow || behindAck) {
            // only if the resulting occurrence falls within the period
            if (linkData.getOccurrenceDate() <= lastDayToShow) {
              // Marked first when the date is acknowledged or the reminder has no earlier
              // outstanding occurrence. These items skip reminderTable, so they do not change
              // other items' first flags.
              upcomingItems.add(new ReminderLinkItem(linkData, behindAck || !r.hasEarlierOutstanding(date)));
            }
          }
        }
      }

      // find the latest date among the upcoming items
      int lastScheduledDate = Math.max(lastDayToShow, tomorrow);
      // Deferred pairs can carry a date later than lastDayToShow, so the placement loop runs up to
      // the latest pair date. Example: a 14-day period with a pair dated 30 days ahead makes the
      // loop run 30 days.
      for (ReminderLinkItem linkItem : upcomingItems) {
        lastScheduledDate = Math.max(lastScheduledDate, linkItem.pair.date);
      }

      int upcomingCount = 0;
      // Places each upcoming item in day order. Within one day, items keep the order they were
      // added to upcomingItems.
      for (int currentDate = tomorrow; currentDate <= lastScheduledDate; currentDate = DateUtil.incrementDate(currentDate)) {
        // find all reminders for the day
        for (ReminderLinkItem linkItem : upcomingItems) {
          DateReminderPair dr = linkItem.pair;
          // Items dated before tomorrow, such as the ones moved from the overdue pass, are placed
          // on tomorrow, so each item is drawn exactly once.
          if (Math.max(dr.date, tomorrow) != currentDate)
            continue;

          Reminder r = dr.reminder;
          JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(dr.getOccurrenceDate()) + (dr.isOneOff() ? "*" : ""), linkItem, SwingConstants.LEFT);
          odLink1.setBorder(listItemBorder);
          odLink1.setDrawUnderline(false);

          JLinkLabel odLink2 = new JLinkLabel("   " + r.toString(), linkItem, SwingConstants.LEFT);
          odLink2.setBorder(listItemBorder);
          odLink2.setDrawUnderline(false);

          JLinkLabel odLink3 = null;
          if (r.getReminderType() == Reminder.Type.TRANSACTION) {
            TotalAmount txnVal = dr.getOccurrenceValue();
            long txnValue = txnVal.getAmount();
            if (txnValue < 0)
              upcomingPayments.incrementBy(txnVal);
            else if (txnValue > 0)
              upcomingDeposits.incrementBy(txnVal);
            odLink3 = new JLinkLabel(((txnValue > 0) ? " + " : "  ") + txnVal.getCurrency().formatFancy(Math.abs(txnValue), dec), linkItem, SwingConstants.RIGHT);
            odLink3.setBorder(listItemBorder);
            odLink3.setFont(MDFonts.getSingleton().mono);
            odLink3.setDrawUnderline(false);
          }

          // Stripes follow upcomingCount rather than currentRow, so the upcoming list starts its
          // own pattern with a shaded first row.
          if (upcomingCount % 2 == 0) {
            odLink1.setOpaque(true);
            odLink1.setBackground(mdGUI.getColors().homePageAltBG);

            odLink2.setOpaque(true);
            odLink2.setBackground(mdGUI.getColors().homePageAltBG);

            if (odLink3 != null) {
              odLink3.setOpaque(true);
              odLink3.setBackground(mdGUI.getColors().homePageAltBG);
            }
          }
          odLink1.setBorder(AccountView.nameBorder);
          odLink2.setBorder(AccountView.amountBorder);
          if(odLink3!=null) {
            odLink3.setBorder(AccountView.amountBorder);
          }

          setOneOffTooltip(dr, dateFormat, odLink1, odLink2, odLink3);
          upcomingListPanel.add(odLink1, GridC.getc(0, currentRow).fillboth());
          odLink1.addLinkListener(ViewPanel.this);
          upcomingListPanel.add(odLink2, GridC.getc(1, currentRow).wx(1).colspan((odLink3 == null) ? 2 : 1).fillboth());
          odLink2.addLinkListener(ViewPanel.this);
          if (odLink3 != null) {
            upcomingListPanel.add(odLink3, GridC.getc(2, currentRow).fillboth());
            odLink3.addLinkListener(ViewPanel.this);
          }
          currentRow++;
          upcomingCount++;
        }
      } // for date

      timer.log("rebuilt upcoming reminders list");

      // When nothing is upcoming, a centered placeholder fills the list, and the total goes back
      // to a single space, the same as its initial text.
      if (upcomingCount <= 0) {
        JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_upcoming"), SwingConstants.CENTER);
        tmpLabel.setForeground(mdGUI.getColors().tertiaryTextFG);
        upcomingListPanel.add(tmpLabel, GridC.getc(0,currentRow++).wx(1).fillx());
        totalUpcomingLabel.setText(" ");
      } else {
        // display summary information
        StringBuffer sb = new StringBuffer();
        if (upcomingDeposits.getAmount() != 0)
          sb.append(" +").append(baseCurr.formatFancy(upcomingDeposits.getAmount(), dec));
        if (upcomingPayments.getAmount() != 0)
          sb.append(" -").append(baseCurr.formatFancy(-upcomingPayments.getAmount(), dec));
        if (sb.length() > 0) {
          sb.insert(0, ": ");
          sb.insert(0, mdGUI.getStr("total"));
        }
        totalUpcomingLabel.setText(sb.toString());
      }

      // Lays out the new rows now, here and in the parent, since rows were added to an already
      // displayed panel.
      validate();
      Component comp = getParent();
      if (comp != null) comp.validate();

    } // reallyRefresh

    /**
     * Works only for one-off occurrences. The tooltip shows the pair's date and the base
     * transaction's absolute amount, formatted in that transaction's account currency, on every
     * non-null label of the row; the amount label is null for notes.
     */
    private void setOneOffTooltip(DateReminderPair dr, CustomDateFormat dateFormat, JLinkLabel ... rowLabels) {
      if(!dr.isOneOff()) {
        return;
      }
      ParentTxn baseTxn = dr.reminder.getTransaction();
      String baseAmount = baseTxn.getAccount().getCurrencyType().formatFancy(Math.abs(baseTxn.getValue()), mdGUI.getPreferences().getDecimalChar());
      String tooltip = mdGUI.strings().r_t_original_x.replace("{x}", dateFormat.format(dr.date)+" "+baseAmount);
      for( JLinkLabel label : rowLabels) {
        if(label == null) {
          continue;
        }
        label.setToolTipText(tooltip);
      }
    }

    // JLinkListener methods //////////////////////////////////////////////////

    public void linkActivated(Object link, InputEvent evt) {
      // Transaction reminders open the loan window if isLoanReminder is true and the plain
      // transaction window otherwise. Note reminders open the basic window, and other types open
      // nothing. Each window gets the pair's date and the first-occurrence flag.
      if (link instanceof ReminderLinkItem) {
        ReminderLinkItem linkItem = (ReminderLinkItem)link;

        if (linkItem.pair.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
          Reminder tr = linkItem.pair.reminder;
          if (tr.isLoanReminder()) {
            LoanTxnReminderNotificationWindow lwin =
              new LoanTxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(view), book, tr, linkItem.pair.date, linkItem.isFirstOccurrance);
            lwin.setVisible(true);
          } else {
            TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(this),
                                                                                   book, linkItem.pair.reminder, linkItem.pair.date, linkItem.isFirstOccurrance);
            win.setVisible(true);
          }
        } else if (linkItem.pair.reminder.getReminderType() == Reminder.Type.NOTE) {
          BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI, book,
                                                                                     linkItem.pair.reminder,
                                                                                     linkItem.pair.date, linkItem.isFirstOccurrance,
                                                                                     AwtUtil.getFrame(view));
          win.setVisible(true);
        }
      }
    }

    /**
     * Link payload for one row. All labels in the row share one instance, so clicking any cell
     * opens the same occurrence.
     */
    private class ReminderLinkItem {
      DateReminderPair pair;
      boolean isFirstOccurrance;

      public ReminderLinkItem(DateReminderPair pair, boolean isFirst) {
        this.pair = pair;
        this.isFirstOccurrance = isFirst;
      }
    }

    // ReminderListener methods //////////////////////////////////////////////////

    public void reminderRemoved(Reminder r) {
      // While the outer view is inactive, reminder changes queue no rebuild. activate rebuilds
      // anyway.
      if (!active)
        return;
      refresh();
    }

    public void reminderAdded(Reminder r) {
      // Same check as reminderRemoved: inactive views skip the rebuild.
      if (!active)
        return;
      refresh();
    }

    public void reminderModified(Reminder r) {
      // Same check as reminderRemoved: inactive views skip the rebuild.
      if (!active)
        return;
      refresh();
    }

  } // ViewPanel

}

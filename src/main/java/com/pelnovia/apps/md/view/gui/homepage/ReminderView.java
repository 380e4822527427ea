/*
 * Builds the home-page panel that lists overdue reminders and those falling in the next fourteen
 * days, each row made of clickable labels that open a notification window for that reminder.
 * ReminderView creates one inner ViewPanel on the first getGUIView call and passes setActive and
 * refresh on to it. While active, the panel listens to the root account's reminder set and
 * rebuilds every row on any add, remove or modify. Each row carries a ReminderLinkItem holding its
 * date and whether it is the first listed occurrence of that reminder, and linkActivated hands
 * both to the window it opens.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.DateReminderPair;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.BasicReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.LoanTxnReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnReminderNotificationWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.CustomDateFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ReminderView implements HomePageView {

  private PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  /**
   * Shared with ViewPanel, whose constructor and reminder callbacks read it; it can be set before
   * any panel exists, so a panel built later still starts listening.
   */
  private boolean active = false;
  private HomePageView thisView;
  /**
   * Every list label first gets this padding, but refresh then replaces it with
   * AccountView.nameBorder or AccountView.amountBorder before the label is added.
   */
  private Border listItemBorder;

  public ReminderView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.thisView = this;
    this.listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, 0, GridC.BOTTOM_FIELD_INSET, 0);
  }

  public String getID() {
    return "internal.reminders";
  }

  public String toString() {
    return mdGUI.getStr("scheduled_items");
  }

  /**
   * The unsynchronized check returns an existing panel cheaply; otherwise the panel is created
   * under the lock and rechecked, so concurrent first calls share one panel until reset clears it.
   */
  public JComponent getGUIView(RootAccount rootAccount) {
    if(this.view!=null) return(this.view);
    ViewPanel view;
    synchronized(this) {
      if(this.view==null) {
        this.view = new ViewPanel(rootAccount);
      }
      view = this.view;
    }
    return(view);
  }

  /**
   * The flag is stored before the panel is told, and the panel is activated or deactivated on
   * every call, whether or not the value changed.
   */
  public void setActive(boolean active) {
    this.active = active;
    if(view!=null) {
      if(active)
        view.activate();
      else
        view.deactivate();
    }
  }

  public void refresh() {
    if(view!=null) view.refresh();
  }

  /**
   * Deactivating first removes the panel's reminder listener before the panel is dropped; the next
   * getGUIView then builds a new panel for whatever root account it is given.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  private class ViewPanel extends JPanel implements JLinkListener, ReminderListener {

    private static final String EDIT_REMINDERS = "edit_reminders";

    private RootAccount rootAccount;

    private JPanel dueHeaderPanel;
    private JLinkLabel headerLabel;
    private JLabel dueLabel;
    private JLinkLabel upcomingLabel;
    private JPanel upcomingHeaderPanel;
    private JPanel dueListPanel;
    private JPanel upcomingListPanel;

    ViewPanel(RootAccount rootAccount) {

      this.rootAccount = rootAccount;

      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setBorder(PelnoviaLAF.homePageBorder);
      setOpaque(false);
      Font fn = getFont();
      fn = new Font(fn.getName(), Font.BOLD, fn.getSize()+2);

      // The same GridBagLayout instance lays out this panel and the three inner panels built here.
      dueHeaderPanel = new JPanel(gridbag);
      dueHeaderPanel.setOpaque(false);
      dueListPanel = new JPanel(gridbag);
      upcomingListPanel = new JPanel(gridbag);

      dueLabel = new JLabel(" ", JLabel.RIGHT);
      // Clicks on the header and upcoming labels go to the main controller through these URLs, not
      // to this panel's linkActivated.
      headerLabel = new JLinkLabel(" ", URLUtil.getPelnoviaURL("editreminders"),  JLabel.LEFT);
      upcomingLabel = new JLinkLabel(" ", URLUtil.getPelnoviaURL("showupcomingreminders"),  JLabel.RIGHT);
      headerLabel.setFont(fn);
      headerLabel.addLinkListener(mdGUI.getMain());
      upcomingLabel.addLinkListener(mdGUI.getMain());

      upcomingHeaderPanel = new JPanel(gridbag);
      upcomingHeaderPanel.setOpaque(false);
      
      dueHeaderPanel.add(headerLabel, GridC.getc(0,0));
      dueHeaderPanel.add(Box.createHorizontalStrut(10), GridC.getc(1,0).wx(1.0f));
      dueHeaderPanel.add(dueLabel, GridC.getc(2,0));
      
      upcomingHeaderPanel.add(Box.createHorizontalStrut(10), GridC.getc(0,0).wx(1.0f));
      upcomingHeaderPanel.add(upcomingLabel, GridC.getc(1,0));

      // Outer rows: 0 overdue header, 1 overdue list, 2 upcoming header, 3 upcoming list; the
      // strut in row 4 takes all spare height, which keeps the lists at the top.
      add(dueHeaderPanel, GridC.getc(0,0).fillboth());
      add(dueListPanel, GridC.getc(0,1).wx(1.0f).fillboth());
      add(upcomingHeaderPanel, GridC.getc(0,2).wx(1.0f).fillx());
      add(upcomingListPanel, GridC.getc(0,3).wx(1.0f).fillboth());
      add(Box.createVerticalStrut(2), GridC.getc(0,4).wy(1.0f));

      dueListPanel.setOpaque(false);
      upcomingListPanel.setOpaque(false);


      // Covers a view that was already made active before this panel existed, since setActive had
      // no panel to pass the flag to then.
      if(active) activate();
    }

    /**
     * Registers first and then rebuilds, so the rows match the reminder set from the moment change
     * events start arriving.
     */
    void activate() {
      rootAccount.getReminderSet().addReminderListener(this);
      refresh();
    }

    void deactivate() {
      rootAccount.getReminderSet().removeReminderListener(this);
    }

    /**
     * One grid row counter serves both lists and is not reset between them, so upcoming rows carry
     * on numbering after the overdue rows; GridBagLayout gives unused rows no height.
     */
    private int currentRow = 0;
    void refresh() {

      // While refreshes are suspended the old rows stay on screen unchanged.
      if(mdGUI.getSuspendRefreshes()) return;

      dueListPanel.removeAll();
      upcomingListPanel.removeAll();

      CustomDateFormat dateFormat = 
        mdGUI.getMain().getPreferences().getShortDateFormatter();
      currentRow = 0;
      headerLabel.setText(mdGUI.getStr("scheduled_items"));
      dueLabel.setText(mdGUI.getStr("overdue_items"));
      upcomingLabel.setText(mdGUI.getStr("upcoming_items"));
      char dec = mdGUI.getMain().getPreferences().getDecimalChar();

      // create a table to house the reminders
      Hashtable reminderTable = new Hashtable();

      // populate with overdue items first
      Calendar cal = Calendar.getInstance();
      // The calendar is set to midnight today, and overdue items are looked up relative to that
      // date.
      cal.setTime(Util.stripTimeFromDate(cal.getTime()));
      // A reminder can appear here more than once, one DateReminderPair for each date it was
      // missed.
      Vector overDueItems = rootAccount.getReminderSet().getOverdueItems(cal);
      for(int i=0; i<overDueItems.size(); i++) {
        DateReminderPair dr = (DateReminderPair)overDueItems.elementAt(i);
        ReminderLinkItem linkItem;

        // reminderTable keeps only the first item seen for each reminder. For example, a weekly
        // reminder missed on two dates gives two rows: the first in list order is marked first,
        // the other is not.
        if(!reminderTable.containsKey(dr.reminder)) {
          // create a new one
          linkItem = new ReminderLinkItem(dr.date, dr.reminder, true);
          reminderTable.put(dr.reminder, linkItem);

        } else {
          linkItem = new ReminderLinkItem(dr.date, dr.reminder, false);
        }

        // All labels in a row share one linkItem, so clicking the date, the name or the amount
        // opens the same window.
        JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(dr.date), linkItem, JLinkLabel.LEFT);
        odLink1.setBorder(listItemBorder);
        odLink1.setDrawUnderline(false);
        JLinkLabel odLink2 = new JLinkLabel("   "+dr.reminder.toString(), linkItem, JLinkLabel.LEFT);
        odLink2.setBorder(listItemBorder);
        odLink2.setDrawUnderline(false);
        JLinkLabel odLink3 = null;
        if(dr.reminder instanceof TransactionReminder) {
          AbstractTxn tr = ((TransactionReminder)dr.reminder).getTransaction();
          CurrencyType tcr = tr.getAccount().getCurrencyType();
          // Only transaction reminders get an amount column. The absolute value is formatted in
          // the transaction account's currency with the user's decimal character, so both outflows
          // and inflows show without a sign.
          odLink3 = new JLinkLabel
            ("  "+tcr.formatFancy(Math.abs(tr.getValue()), dec), linkItem, JLinkLabel.RIGHT);
          odLink3.setBorder(listItemBorder);
          odLink3.setDrawUnderline(false);
        }

        // currentRow starts at 0, so the first, third, fifth and later odd-numbered overdue rows
        // get the alternate background.
        if(currentRow%2 == 0) {
          odLink1.setOpaque(true);
          odLink1.setBackground(mdGUI.getColors().homePageAltBG);
          odLink2.setOpaque(true);
          odLink2.setBackground(mdGUI.getColors().homePageAltBG);
          if(odLink3!=null) {
            odLink3.setOpaque(true);
            odLink3.setBackground(mdGUI.getColors().homePageAltBG);
          }
        }

        odLink1.setBorder(AccountView.nameBorder);
        odLink2.setBorder(AccountView.amountBorder);
        if(odLink3!=null)
          odLink3.setBorder(AccountView.amountBorder);
          
        dueListPanel.add(odLink1, GridC.getc(0,currentRow).fillx());
          odLink1.addLinkListener(this);
        // Without an amount label the name spans two columns, reaching the right edge like rows
        // that do have an amount.
        dueListPanel.add(odLink2, GridC.getc(1,currentRow).wx(1.0f).colspan(odLink3==null?2:1).fillx());
          odLink2.addLinkListener(this);
        if(odLink3 != null) {
          dueListPanel.add(odLink3, GridC.getc(2, currentRow).fillx());
            odLink3.addLinkListener(this);
        }
        currentRow++;
      }

      if(overDueItems.size() <= 0) {
        // print a notice that there were no overdue items
        JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_overdue"), JLabel.CENTER);
        tmpLabel.setForeground(Color.gray);
        dueListPanel.add(tmpLabel, GridC.getc(0,currentRow++).wx(1.0f).colspan(3).fillx());
      }
      // An 18-pixel gap closes the overdue list, whether it holds rows or only the notice.
      dueListPanel.add(
        Box.createVerticalStrut(18),
        GridC.getc(0, currentRow++));

      // Starting from midnight today and adding a day before each lookup covers tomorrow through
      // fourteen days ahead. For example, from the 10th the loop asks for the 11th through the
      // 24th.
      cal = Calendar.getInstance();
      cal.setTime(Util.stripTimeFromDate(new Date()));
      // go forward number of days for upcoming items
      int upcomingCount = 0;
      for(int i=0; i<14; i++) {
        // increment calendar
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Vector rvect = rootAccount.getReminderSet().getRemindersOnDay(cal);
        for(int j=0; j<rvect.size(); j++) {
          Reminder r = (Reminder)rvect.elementAt(j);
          ReminderLinkItem linkItem;

          // reminderTable carries over from the overdue pass, so a reminder already listed as
          // overdue gets false for every upcoming row.
          if(!reminderTable.containsKey(r)) {
            // create a new one
            linkItem = new ReminderLinkItem(cal.getTime(), r, true);
            reminderTable.put(r, linkItem);

          } else {
            linkItem = new ReminderLinkItem(cal.getTime(), r, false);
          }
          JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(cal.getTime()), linkItem, JLinkLabel.LEFT);
          odLink1.setBorder(listItemBorder);
          odLink1.setDrawUnderline(false);
          JLinkLabel odLink2 = new JLinkLabel("   "+r.toString(), linkItem, JLinkLabel.LEFT);
          odLink2.setBorder(listItemBorder);
          odLink2.setDrawUnderline(false);
          JLinkLabel odLink3 = null;
          if(r instanceof TransactionReminder) {
            AbstractTxn tr = ((TransactionReminder)r).getTransaction();
            CurrencyType tcr = tr.getAccount().getCurrencyType();
            odLink3 = new JLinkLabel
              ("  "+tcr.formatFancy(Math.abs(tr.getValue()), dec), linkItem, JLinkLabel.RIGHT);
            odLink3.setBorder(listItemBorder);
            odLink3.setDrawUnderline(false);
          }
          // Striping here follows upcomingCount rather than currentRow, so the first upcoming row
          // is always shaded whatever the number of overdue rows.
          if(upcomingCount%2 == 0) {
           odLink1.setOpaque(true);
           odLink1.setBackground(mdGUI.getColors().homePageAltBG);
           odLink2.setOpaque(true);
           odLink2.setBackground(mdGUI.getColors().homePageAltBG);
           if(odLink3!=null) {
              odLink3.setOpaque(true);
              odLink3.setBackground(mdGUI.getColors().homePageAltBG);
            }
          }

          odLink1.setBorder(AccountView.nameBorder);
          odLink2.setBorder(AccountView.amountBorder);
          if(odLink3!=null)
            odLink3.setBorder(AccountView.amountBorder);

          upcomingListPanel.add(odLink1, GridC.getc(0, currentRow).fillx());
            odLink1.addLinkListener(this);
          upcomingListPanel.add(
            odLink2,
              GridC.getc(1, currentRow).wx(1.0f).colspan(odLink3==null?2:1).fillx());
              odLink2.addLinkListener(this);
          if(odLink3 != null) {
            upcomingListPanel.add(odLink3,GridC.getc(2, currentRow).fillx());
              odLink3.addLinkListener(this);
          }
          currentRow++;
          upcomingCount++;
        }
      }
      if(upcomingCount <= 0) {
        // print a notice that there were no upcoming items
        JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_upcoming"), JLabel.CENTER);
        tmpLabel.setForeground(Color.gray);
        upcomingListPanel.add(tmpLabel, GridC.getc(0,currentRow++).wx(1.0f).fillx());
      }

      // Children were removed and added, so this panel and its parent are validated to lay them
      // out again.
      validate();
      Component comp = getParent();
      if(comp != null) comp.validate();

    }

    /**
     * Picks the window by reminder type: loan transaction reminders, other transaction reminders,
     * then basic reminders. Other link objects, and reminders of any other type, do nothing.
     */
    public void linkActivated(Object link, InputEvent e) {
      if(link instanceof ReminderLinkItem) {
        ReminderLinkItem linkItem = (ReminderLinkItem)link;
        if(linkItem.reminder instanceof TransactionReminder) {
          TransactionReminder tr = (TransactionReminder)linkItem.reminder;
          if(tr.isLoanReminder()) {
            LoanTxnReminderNotificationWindow lwin = 
              new LoanTxnReminderNotificationWindow(
                mdGUI,
                AwtUtil.getFrame(view),
                rootAccount,
                tr,
                linkItem.date,
                linkItem.isFirstOccurrance);
            lwin.setVisible(true);

          } else {
            TxnReminderNotificationWindow win =
              new TxnReminderNotificationWindow(
                mdGUI,
                AwtUtil.getFrame(this),
                rootAccount,
                (TransactionReminder)linkItem.reminder,
                linkItem.date,
                linkItem.isFirstOccurrance);
            win.setVisible(true);
          }
        } else if(linkItem.reminder instanceof BasicReminder) {
          BasicReminderNotificationWindow win =
            new BasicReminderNotificationWindow(
              mdGUI,
              rootAccount,
              (BasicReminder)linkItem.reminder,
              linkItem.date,
              linkItem.isFirstOccurrance,
              AwtUtil.getFrame(view));
          win.setVisible(true);
        }
      }
    }
    /**
     * Pairs one displayed row with its reminder, its date and the first-occurrence flag for
     * linkActivated.
     */
    private class ReminderLinkItem {
      Date date;
      Reminder reminder;
      boolean isFirstOccurrance;
      public ReminderLinkItem(Date d, Reminder r, boolean isFirst) {
        date = d;
        reminder = r;
        isFirstOccurrance = isFirst;
      }
    }
    /**
     * All three callbacks are ignored while the view is inactive; otherwise any single change
     * rebuilds the whole panel.
     */
    public void reminderRemoved(Reminder r) {
      if(!active) return;

      refresh();
    }
    public void reminderAdded(Reminder r) {
      if(!active) return;

      refresh();
    }
    public void reminderModified(Reminder r) {
      if(!active) return;

      refresh();
    }
  }
}

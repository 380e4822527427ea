/*
 * Builds a scrollable list of reminder occurrences for a dialog: overdue items, every reminder
 * falling on each of the next 180 days, and deferred occurrences that land inside that window.
 * refresh gathers these into ReminderLinkItem rows and sorts them by occurrence date. Each row is
 * rendered as a date label, a description label and, for transaction reminders, an amount label,
 * all sharing one link object. Clicking any label reaches linkActivated, which opens the
 * notification window for the reminder's type. The dialog registers as a reminder listener after
 * the first build, rebuilds on every add, remove or modify, and unregisters in goneAway.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * The "Upcoming Items" window. Lists overdue reminders and all reminders dated within the next 180 days.
 */
public class ShowUpcomingRemindersWindow extends SecondaryDialog implements ReminderListener, JLinkListener {
	private AccountBook book;
	private ReminderSet reminderSet;
	private PelnoviaGUI mdGUI;
	private CustomDateFormat dateFormat;
	private com.pelnovia.apps.md.controller.UserPreferences prefs;
	private javax.swing.border.Border listItemBorder;
	private JPanel reminderList;
	private static final int upcomingdays = 180;
	/**
	 * Reloaded from the preferences at the start of each refresh and used to format amounts in
	 * rows and tooltips.
	 */
	private char dec = '.';
	/**
	 * Hold the labels of the row being rendered; setOneOffTooltip reads them, so it must run after
	 * all three are set for that row.
	 */
	public JLinkLabel label1=null, label2=null, label3=null;

	public ShowUpcomingRemindersWindow(Frame parent, AccountBook b, PelnoviaGUI mdGUI) {
		super(mdGUI, parent, mdGUI.getStr("upcoming_items"), true);
		this.book = b;
		this.mdGUI = mdGUI;
		this.reminderSet = b.getReminders();
		this.prefs = mdGUI.getMain().getPreferences();
		this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
		prefs.getDecimalChar();
		// One border instance is shared by every label in the list.
		this.listItemBorder = new javax.swing.border.EmptyBorder(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET);		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		this.reminderList = new JPanel(new GridBagLayout());
		this.reminderList.setBackground(mdGUI.getColors().defaultBackground);
		// Fills reminderList before it is wrapped in the scroll pane and before the listener is
		// registered at the end of the constructor.
		refresh();
		JScrollPane rlist = new JScrollPane(reminderList);
		// Scrolls 25 pixels per arrow click or wheel notch.
		rlist.getVerticalScrollBar().setUnitIncrement(25);
		mainPanel.add(rlist, 
				GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
		getContentPane().add(mainPanel);
		reminderSet.addReminderListener(this);
		// Supplies a 450 by 600 dimension along with the keys for the window's size and location.
		setRememberSizeLocationKeys("gui.upcoming_size", "gui.upcoming_location", new Dimension(450,600));
	}


	private void refresh() {
		// Rebuilds from scratch on every call, so repeated refreshes never duplicate rows.
		reminderList.removeAll();
		Calendar cal = Calendar.getInstance();
		// With the time cleared, the calendar marks the start of today for the overdue and per-day
		// lookups.
		Util.stripTimeFromCal(cal);
		int upcomingCount = 0;
		int currentRow = 0;
		JLabel connectLabel = null;
		dec = prefs.getDecimalChar();
	
		ArrayList<ReminderLinkItem> items = new ArrayList<ReminderLinkItem>();
		// overdue items
		HashSet<Reminder> reminderTable = new HashSet<Reminder>();
		for(DateReminderPair dr : reminderSet.getOverdueItems(cal)){
			// HashSet.add returns true only the first time a reminder is seen, so only its
			// earliest collected item, overdue ones first, is flagged as the first occurrence.
			items.add(new ReminderLinkItem(dr,reminderTable.add(dr.reminder)));
		}
		// upcoming items
		cal.add(Calendar.DATE, 1);
		// The scan begins tomorrow and covers 180 consecutive days, tomorrow through today plus
		// 180.
		for (int i = 0; i < upcomingdays; i++) {
			for(Reminder r : reminderSet.getRemindersOnDay(cal)) {
				items.add(new ReminderLinkItem(new DateReminderPair(DateUtil.convertCalToInt(cal),r),reminderTable.add(r)));
			}
			cal.add(Calendar.DATE, 1);			
		}
		// now get deferred items
		int endDate = DateUtil.convertCalToInt(cal);
		// After the day loop the calendar sits at today plus 181, which is endDate; if today is
		// day 0, days 1 to 180 were scanned and endDate is day 181.
		for (Reminder r : reminderSet.getAllReminders()) {
			for(int date : r.getDeferredDates()) {
				DateReminderPair pair = new DateReminderPair(date, r);
				boolean behindAck = r.hasBeenAcknowledgedInt(date);
				// add deferred items whose original date lies beyond the upcoming days or has
				// already been acknowledged, as long as the deferred date falls within the upcoming days
				if((date >= endDate || behindAck) && pair.getOccurrenceDate()<endDate) {
					// For deferred items the first-occurrence flag does not use the set above: it
					// is true when the original date was acknowledged or no earlier outstanding
					// occurrence exists.
					items.add(new ReminderLinkItem(pair, behindAck || !r.hasEarlierOutstanding(date)));
				}
			}
		}
		// sort
		items.sort(Comparator.comparingInt( item -> item.pair.getOccurrenceDate()));
		//render
		for(ReminderLinkItem linkItem : items) {
			// Items are sorted by occurrence date, the same date shown in label1.
			DateReminderPair dr = linkItem.pair;
			// List.sort is stable, so rows with the same date keep the order overdue, per-day,
			// then deferred; one-off items get a trailing "*" after the date.
			label1 = new JLinkLabel(dateFormat.format(dr.getOccurrenceDate())+(dr.isOneOff()?"*":""), linkItem, JLabel.LEFT);
			label1.addLinkListener(this);
			label1.setBorder(listItemBorder);
			label1.setDrawUnderline(false);
			// The leading spaces indent the description from the date column.
			label2 = new JLinkLabel("   "+dr.reminder.toString(), linkItem, JLabel.LEFT);
			label2.addLinkListener(this);
			label2.setBorder(listItemBorder);
			label2.setDrawUnderline(false);
			// Reset so that a row without an amount leaves no label from the previous row for the
			// tooltip and layout checks.
			label3 = null;
			// do coloring if necessary
			if (upcomingCount % 2 == 0) {
				// Even rows (0, 2, 4, ...) get the alternate background, striping the list; the
				// labels must be opaque for that background to paint.
				label1.setOpaque(true);
				label1.setBackground(mdGUI.getColors().homePageAltBG);					
				label2.setOpaque(true);
				label2.setBackground(mdGUI.getColors().homePageAltBG);					
			}

			// if we have a value, then add the link label over here ...
			if (dr.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
				// The amount is shown without a sign: positive values get a " + " prefix, zero and
				// negative values two spaces, so -25 appears as the formatted 25 after two spaces.
				TotalAmount txnVal = dr.getOccurrenceValue();
				label3 = new JLinkLabel((txnVal.getAmount() > 0  ? " + " : "  ") + txnVal.getCurrency().formatFancy(Math.abs(txnVal.getAmount()), dec), linkItem, JLabel.RIGHT);
				label3.addLinkListener(this);
				label3.setBorder(listItemBorder);
				label3.setDrawUnderline(false);
				if (upcomingCount % 2 == 0) {
					label3.setOpaque(true);
					label3.setBackground(mdGUI.getColors().homePageAltBG);					
				}
			}
			// Called once label3 is settled for this row, because the tooltip goes onto whichever
			// labels exist.
			setOneOffTooltip(dr);
			reminderList.add(label1, AwtUtil.getConstraints(0, currentRow, 0f, 0f, 1, 1, true, false));
			// Without an amount, the description spans columns 1 and 2.
			reminderList.add(label2, AwtUtil.getConstraints(1, currentRow, 1f, 0f, label3==null ? 2 : 1, 1, true, false));
			if (label3 != null) {
				reminderList.add(label3, AwtUtil.getConstraints(2, currentRow, 1f, 0f, 1, 1, true, false));
			}
			currentRow++;
			upcomingCount++;

			// limit the number of rows shown
			if (upcomingCount > 300) {
				// The count is checked after it is incremented, so at most 301 rows are rendered.
				break;
			}
		}
		connectLabel = new JLabel(" ");
		// An empty label one row below the last item spans three columns and takes all spare
		// height, keeping the rows packed at the top.
		reminderList.add(connectLabel, AwtUtil.getConstraints(0, currentRow + 1, 1f, 1f, 3, 1, true, true));
		// Lays out the rebuilt panel again after rows were removed and added.
		reminderList.validate();
	}

	/**
	 * Gives a one-off occurrence a tooltip that substitutes the pair's own date and the absolute
	 * value of the reminder's base transaction for the {x} placeholder; other items are left
	 * untouched.
	 */
	private void setOneOffTooltip(DateReminderPair dr) {
		if(!dr.isOneOff()) {
			return;
		}
		ParentTxn baseTxn = dr.reminder.getTransaction();
		String baseAmount = baseTxn.getAccount().getCurrencyType().formatFancy(Math.abs(baseTxn.getValue()), dec);
		String tooltip = mdGUI.strings().r_t_original_x.replace("{x}", dateFormat.format(dr.date)+" "+baseAmount);
		label1.setToolTipText(tooltip);
		label2.setToolTipText(tooltip);
		if(label3!=null) {
			label3.setToolTipText(tooltip);
		}
	}

	// ReminderListener methods
	@Override
	public void reminderRemoved(Reminder r) {
		// Every listener callback rebuilds the whole list, whichever reminder changed.
		refresh();
	}

	@Override
	public void reminderAdded(Reminder r) {
		refresh();
	}

	@Override
	public void reminderModified(Reminder r) {
		refresh();
	}

	@Override
	public void goneAway() {
		// Removes the listener added in the constructor so the closed dialog stops receiving
		// reminder events.
		this.book.getReminders().removeReminderListener(this);
	}

	// JLinkListener methods
	@Override
	public void linkActivated(Object link, InputEvent event) {
		// All labels of a row carry the same ReminderLinkItem, so a click on any of them opens the
		// same window; reminder types other than transaction and note are ignored.
		if(link instanceof ReminderLinkItem) {
			ReminderLinkItem linkItem = (ReminderLinkItem) link;
			if(linkItem.pair.reminder.getReminderType() == Reminder.Type.TRANSACTION){
				// Loan reminders get their own window; both transaction windows receive the pair's
				// date and the first-occurrence flag.
				if(linkItem.pair.reminder.isLoanReminder()){
					LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(mdGUI
							, (Frame)null, this.book, linkItem.pair.reminder, linkItem.pair.date, linkItem.isFirstOccurrance);
					lwin.setVisible(true);
				} else {
					TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI
							, (Frame)null, this.book, linkItem.pair.reminder, linkItem.pair.date, linkItem.isFirstOccurrance);
					win.setVisible(true);
				}
			} else if(linkItem.pair.reminder.getReminderType() == Reminder.Type.NOTE){
				// it is a note
				BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI
						, this.book, linkItem.pair.reminder, linkItem.pair.date, true, (Frame)null);
				win.setVisible(true);
			}
		}
	}

	/**
	 * Link object attached to a row's labels. It pairs the occurrence with whether this was the
	 * first time its reminder appeared in the list.
	 */
	private class ReminderLinkItem {
		DateReminderPair pair;
		boolean isFirstOccurrance;

		public ReminderLinkItem(DateReminderPair pair, boolean isFirst) {
			this.pair = pair;
			this.isFirstOccurrance = isFirst;
		}

	}
}

/*
 * Builds the home-page calendar panel on demand from the root account's reminders and keeps the
 * month display subscribed to reminder changes only while the view is active. getGUIView has to
 * run before setActive does anything beyond storing the flag, because setActive returns early
 * until both the calendar and the root account exist. reset unsubscribes the calendar and drops
 * the panel, so the next getGUIView builds a fresh one.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.CalendarMouseListener;
import com.pelnovia.apps.md.view.gui.HomePageBorder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.MonthView;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The calendar view.
 *
 */
public class CalendarView implements HomePageView 
{
	public static final String		ID = "internal.calendar"; //$NON-NLS-1$

	private PelnoviaGUI			mdGUI;
	private JPanel					view = null;
	private MonthView				calendar;
	private RootAccount				rootAccount = null;
	private boolean					active = false;
	private CalendarView			thisView;
	
	public CalendarView(PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
		thisView = this;
	}
	
	public String getID() 
	{
		return ID;
	}
	
	public String toString()
	{
		return mdGUI.getStr("home_calendar"); //$NON-NLS-1$
	}
	
	public JComponent getGUIView(RootAccount rootAccount)
	{
		// use simple test to see if we need to enter synchronized block
		if(view != null) {
			return view;
		}
		// Locking on this, the same lock reset holds, keeps building and clearing from
		// interleaving; the second null check stops a caller that waited on the lock from building
		// a second panel.
		synchronized(this) {
			if(view == null) {
				view = new JPanel(new BorderLayout());
				view.setOpaque(false);
				calendar = new MonthView(mdGUI, rootAccount.getReminderSet());
				calendar.setToolTipText("null"); //$NON-NLS-1$
				new CalendarMouseListener(mdGUI, calendar, rootAccount);
				view.add(calendar, "Center"); //$NON-NLS-1$
				HomePageBorder border = new HomePageBorder();
				Insets borderInsets = border.getBorderInsets(view);
				border.setBorderInsets(new Insets(borderInsets.top, 0, borderInsets.bottom, 0));
				view.setBorder(border);
				// rootAccount is stored only here, so setActive touches no listener until a panel
				// has been built.
				this.rootAccount = rootAccount;
			}
			return view;
		}
	}
	
	public void setActive(boolean active)
	{
		// Keeping the previous flag means the listener is added or removed only on a real change,
		// so calling setActive(true) twice registers the calendar once.
		boolean oldActive = this.active;
		this.active = active;
		// Before getGUIView has built the calendar, only the flag is updated.
		if(calendar == null || rootAccount == null) {
			return;
		}

		if(active && !oldActive)	{
			// became active
			if(calendar != null) {
				rootAccount.getReminderSet().addReminderListener(calendar);
			}
		} else if(!active && oldActive) {
			// became inactive
			if(calendar != null) {
				rootAccount.getReminderSet().removeReminderListener(calendar);
			}
		}
	}
	
	public void refresh() 
	{
		// Nothing is redrawn while the GUI is suspending refreshes.
		if (this.mdGUI.getSuspendRefreshes())
			return;
		if(calendar != null) {
			calendar.preferencesUpdated();
		}
	}
	
	public synchronized void reset()
	{
		// Deactivating first removes the calendar from the reminder listeners while the reference
		// to it is still held.
		setActive(false);
		view = null;
		calendar = null;
	}

}

/*
 * Holds a date together with a reminder in two public, mutable fields.
 */
package com.pelnovia.apps.md.model;

import java.util.Date;

public class DateReminderPair {
	public Date date;
	public Reminder reminder;
	
	public DateReminderPair (Date date, Reminder rem){
		this.date=date;
		this.reminder=rem;
	}
}

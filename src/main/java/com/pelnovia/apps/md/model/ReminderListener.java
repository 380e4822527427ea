package com.pelnovia.apps.md.model;

/**
 * Receives notifications when a reminder is added to, modified in or removed from a ReminderSet.
 */
public interface ReminderListener
{
  public void reminderAdded(Reminder reminder);

  public void reminderModified(Reminder reminder);

  public void reminderRemoved(Reminder reminder);
}

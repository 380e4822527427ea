/*
 * Orders Reminders by the account name that report.reminderAccount gives each, using an empty name
 * when no account is found; non-Reminder arguments fail the cast.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Reminder

class ReminderAccountNameComparator<T>(private val comparator: Comparator<in String>, private val report: ReminderDetailsReport): Comparator<Any> {
  override fun compare(
    a: Any?,
    b: Any?
  ): Int {
    return comparator.compare(report.reminderAccount(a as Reminder)?.accountName ?: "",
                              report.reminderAccount(b as Reminder)?.accountName ?: "")
  }

}

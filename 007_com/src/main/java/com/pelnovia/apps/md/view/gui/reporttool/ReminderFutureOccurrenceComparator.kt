/*
 * Orders DateReminderPair objects by occurrenceDate using compareValues, which puts a null date
 * first; other types fail the cast.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.DateReminderPair

class ReminderFutureOccurrenceComparator<T>: Comparator<Any> {
  override fun compare(
    a: Any?,
    b: Any?
  ): Int {
    return compareValues((a as DateReminderPair).occurrenceDate,
                         (b as DateReminderPair).occurrenceDate)
  }
}

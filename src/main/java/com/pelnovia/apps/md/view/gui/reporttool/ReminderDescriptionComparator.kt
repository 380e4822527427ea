/*
 * Orders Reminders by description through the supplied comparator; arguments that are not
 * Reminders fail the cast.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.model.Reminder

class ReminderDescriptionComparator<T>(private val comparator: Comparator<in String?>): Comparator<Any> {
  override fun compare(
    a: Any?,
    b: Any?
  ): Int {
    return comparator.compare((a as Reminder).description,
                                (b as Reminder).description)
  }

}

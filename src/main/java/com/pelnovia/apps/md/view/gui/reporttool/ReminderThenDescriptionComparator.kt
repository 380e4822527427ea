/*
 * Returns thenBy's result unless it is zero; only tied pairs are then cast to Reminder and ordered
 * by description with the supplied comparator.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.model.Reminder

class ReminderThenDescriptionComparator<T>(private val thenBy: Comparator<Any>, private val comparator: Comparator<in String>): Comparator<Any> {
  override fun compare(
    a: Any?,
    b: Any?
  ): Int {
    val previousCompare = thenBy.compare(a, b)
    return if (previousCompare != 0) {
      previousCompare
    } else {
      comparator.compare((a as Reminder).description,
                         (b as Reminder).description)
    }
  }

}

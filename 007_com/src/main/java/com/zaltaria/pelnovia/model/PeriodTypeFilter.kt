/*
 * Picks, from PeriodType.all(), the period types whose order is above or below a given type's
 * order, with EqualPolicy deciding whether types of equal order are kept. The four companion
 * instances cover each direction with each policy. Results keep the sequence returned by all().
 */
package com.zaltaria.pelnovia.model

interface PeriodTypeFilter {
  fun filter(periodType: PeriodType): Array<PeriodType>

  class LargerPeriodTypeFilter(private val policy: EqualPolicy) : PeriodTypeFilter {
    override fun filter(periodType: PeriodType): Array<PeriodType> {
      val all = PeriodType.all()
      val order = periodType.order
      val periodTypeList: MutableList<PeriodType> = ArrayList()
      for (pt in all) {
        // EXCLUDE keeps only strictly greater orders: given order 2, orders 3 and 4 pass but 2
        // does not. INCLUDE also keeps order 2.
        if (policy == EqualPolicy.EXCLUDE) {
          if (pt.order > order) {
            periodTypeList.add(pt)
          }
        } else {
          if (pt.order >= order) {
            periodTypeList.add(pt)
          }
        }
      }
      return periodTypeList.toTypedArray<PeriodType>()
    }
  }

  class NarrowerPeriodTypeFilter(policy: EqualPolicy) : PeriodTypeFilter {
    internal val policy = policy
    override fun filter(periodType: PeriodType): Array<PeriodType> {
      val all = PeriodType.all()
      val order = periodType.order
      val periodTypeList: MutableList<PeriodType> = ArrayList()
      for (pt in all) {
        // This mirrors the larger filter. EXCLUDE keeps strictly smaller orders, and INCLUDE also
        // keeps types whose order equals the given one.
        if (policy == EqualPolicy.EXCLUDE) {
          if (pt.order < order) {
            periodTypeList.add(pt)
          }
        } else {
          if (pt.order <= order) {
            periodTypeList.add(pt)
          }
        }
      }
      return periodTypeList.toTypedArray<PeriodType>()
    }
  }

  enum class EqualPolicy {
    INCLUDE,
    EXCLUDE
  }

  companion object {
    val FILTER_LARGER: PeriodTypeFilter = LargerPeriodTypeFilter(EqualPolicy.EXCLUDE)
    val FILTER_LARGER_OR_EQUAL: PeriodTypeFilter = LargerPeriodTypeFilter(EqualPolicy.INCLUDE)
    val FILTER_NARROWER: PeriodTypeFilter = NarrowerPeriodTypeFilter(EqualPolicy.EXCLUDE)
    val FILTER_NARROWER_OR_EQUAL: PeriodTypeFilter = NarrowerPeriodTypeFilter(EqualPolicy.INCLUDE)
  }
}

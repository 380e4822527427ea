package com.zaltaria.pelnovia.model

/**
 * An implementation of the [TxnSearch] interface that can be used to group together different
 * searches to perform against a Txn object.
 */
class AggregateTxnSearch : TxnSearch {
    enum class GroupingType {
        /** At least one search in the group must match. */
        UNION,

        /** All searches in the group must match. */
        INTERSECTION;


        /**
         * These codes must stay paired with fromInt so a stored value reads back as the same
         * grouping.
         */
        fun intValue(): Int {
            return when (this) {

                UNION -> 1
                INTERSECTION -> 2
            }
        }

        companion object {

            @JvmStatic
            fun fromInt(intValue: Int, defaultGrouping: GroupingType): GroupingType {
                // Unknown codes, including 0, fall back to defaultGrouping instead of failing.
                return when (intValue) {

                    1 -> UNION
                    2 -> INTERSECTION
                    else -> defaultGrouping
                }
            }
        }
    }


    private var grouping: GroupingType = GroupingType.UNION

    private var criteria: Array<TxnSearch> = emptyArray()

    fun setGrouping(newGrouping: GroupingType) {
        grouping = newGrouping
    }

    @Synchronized
    override fun matchesAll() : Boolean {
        // Empty criteria gives false for UNION and true for INTERSECTION; the reversed order
        // changes only which search is asked first.
        return when {
            this.grouping === GroupingType.UNION -> {
                // make sure at least one matches

                for (srch in criteria.reversed()) {
                    if (srch.matchesAll()) {
                        return true
                    }
                }

                false
            }

            else -> {
                // make sure all matches

                for (srch in criteria.reversed()) {
                    if (!srch.matchesAll()) {
                        return false
                    }
                }

                true
            }
        }
    }

    @Synchronized
    fun addCriteria(newSearch: TxnSearch?) {
        if (newSearch == null) return
        // plus builds a new array, so an unsynchronized matches() keeps iterating the array it
        // already read instead of seeing it change.
        criteria = criteria.plus(newSearch)
    }

    override fun matches(txn: Txn): Boolean {
        // With no criteria, UNION matches nothing and INTERSECTION matches every txn; both stop at
        // the first deciding search.
        if (grouping === GroupingType.UNION) {
            // make sure at least one matches
            for (srch in criteria) {
                if (srch.matches(txn)) {
                    return true
                }
            }
            return false

        } else {
            // make sure all matches
            for (srch in criteria) {
                if (!srch.matches(txn)) {
                    return false
                }
            }
            return true
        }
    }
}

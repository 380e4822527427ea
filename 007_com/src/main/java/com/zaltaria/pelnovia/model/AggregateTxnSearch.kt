/*
 * Combines child searches into one. Under UNION a transaction matches if any child matches, and
 * under INTERSECTION it matches only if every child matches. With no criteria, union yields false
 * and intersection yields true. matchesAll and addCriteria lock on this instance.
 */
package com.zaltaria.pelnovia.model

class AggregateTxnSearch : TxnSearch {
    enum class GroupingType {
        UNION,
        INTERSECTION;

        /**
         * intValue and fromInt round-trip each other, and any other integer, such as 0, maps to
         * the given default.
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
                when (intValue) {
                    1 -> return UNION
                    2 -> return INTERSECTION
                    else -> return defaultGrouping
                }
            }
        }
    }

    /**
     * A new search uses union grouping until setGrouping changes it.
     */
    private var grouping = GroupingType.UNION
    private var criteria = arrayOf<TxnSearch>()

    fun setGrouping(newGrouping: GroupingType) {
        grouping = newGrouping
    }

    override fun matchesAll(): Boolean {
        synchronized(this) {
            if (grouping == GroupingType.UNION) {
                // The reverse order does not change the result, because any single match decides
                // the union.
                for (i in criteria.indices.reversed()) {
                    if (criteria[i].matchesAll()) return true
                }
                return false
            } else {// intersection
                for (i in criteria.indices.reversed()) {
                    if (criteria[i].matchesAll() == false) return false
                }
                return true
            }
        }
    }

    fun addCriteria(newSearch: TxnSearch?) {
        synchronized(this) {
            if (newSearch == null) return
            var newCrits = arrayOfNulls<TxnSearch?>(criteria.size + 1)
            System.arraycopy(criteria, 0, newCrits, 0, criteria.size)
            newCrits[criteria.size] = newSearch
            // Appending creates a new array and reassigns the field, so an array that is already
            // being iterated is never changed.
            criteria = criteria + newSearch
        }
    }

    override fun matches(txn: Txn): Boolean {
        // For example, if child A matches and child B does not, union returns true at A while
        // intersection returns false at B.
        if (grouping == GroupingType.UNION) {
            for (s in criteria) {
                if (s.matches(txn)) return true
            }
            return false
        } else {// intersection
            for (s in criteria) {
                if (s.matches(txn) == false) return false
            }
            return true
        }
    }
}

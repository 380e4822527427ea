/*
 * Combines several account filters into one that matches under AND or OR logic. It formats
 * accounts with the first filter added.
 */
package com.zaltaria.pelnovia.model

import java.util.ArrayList

class CombinedAccountFilter(combinationType: CombinationType) : AcctFilter() {
    enum class CombinationType {
        AND,
        OR
    }

    private val filters: ArrayList<AcctFilter> = ArrayList()
    private var type = CombinationType.AND
    /**
     * Returns this, so calls can be chained, e.g.
     * CombinedAccountFilter(OR).addFilter(a).addFilter(b).
     */
    fun addFilter(filter: AcctFilter): CombinedAccountFilter {
        filters.add(filter)
        return this
    }

    /**
     * AND stops at the first filter that fails and is true when no filters exist. OR stops at the
     * first filter that passes and is false when no filters exist.
     */
    override fun matches(acct: Account?): Boolean {
        when (type) {
            CombinationType.AND -> {
                for (filter in filters) {
                    if (!filter.matches(acct)) {
                        return false
                    }
                }
                return true
            }

            CombinationType.OR -> {
                for (filter in filters) {
                    if (filter.matches(acct)) {
                        return true
                    }
                }
                return false
            }

            else -> {
                for (filter in filters) {
                    if (!filter.matches(acct)) {
                        return false
                    }
                }
                return true
            }
        }
    }

    /**
     * Uses the full account name when no filters have been added.
     */
    override fun format(acct: Account): String? {
        return if (filters.size > 0) filters[0].format(acct) else acct.getFullAccountName()
    }

    init {
        type = combinationType
    }
}

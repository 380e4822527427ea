/*
 * Combines several account filters into one, matching an account when all of them match (AND) or
 * when at least one does (OR). addFilter returns the same object, so calls can be chained.
 */
package com.zaltaria.pelnovia.model

class CombinedAccountFilter(combinationType: CombinationType) : AcctFilter() {
    private val filters = ArrayList<AcctFilter>()
    private var type: CombinationType

    init {
        this.type = combinationType
    }

    fun addFilter(filter: AcctFilter): CombinedAccountFilter {
        filters.add(filter)
        return this
    }

    enum class CombinationType {
        AND,
        OR
    }

    override fun matches(acct: Account?): Boolean {
        when (type) {
            // With no filters added, AND matches every account and OR matches none.
            CombinedAccountFilter.CombinationType.AND -> {
                for (filter in filters) {
                    if (!filter.matches(acct)) {
                        return false
                    }
                }
                return true
            }

            CombinedAccountFilter.CombinationType.OR -> {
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
     * Formatting comes from the first filter added, and falls back to the full account name when
     * there are no filters.
     */
    override fun format(acct: Account): String? {
        if (filters.size > 0) {
            return filters[0].format(acct)
        }

        return acct.fullAccountName
    }
}

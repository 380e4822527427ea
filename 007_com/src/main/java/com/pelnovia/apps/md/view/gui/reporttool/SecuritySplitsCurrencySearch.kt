/*
 * Matches only security currencies that have at least one split; a null currency never matches.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType

/**
 * Currency search that matches non-empty security currencies.
 */
class SecuritySplitsCurrencySearch : CurrencySearch() {
    override fun matches(curr: CurrencyType?): Boolean =
        curr?.run {
            currencyType == CurrencyType.Type.SECURITY && splits.isNotEmpty()
        } ?: false
}

/*
 * Selects currency types, optionally only those of one Type, and formats each by its name by
 * default. Subclasses override matches to narrow the selection. excludingHidden wraps any instance
 * so that it also rejects entries hidden in the UI.
 */
package com.zaltaria.pelnovia.model

import kotlin.jvm.JvmField

abstract class CurrencySearch {
    private var currType: CurrencyType.Type? = null

    constructor() {
        currType = null
    }

    constructor(currencyType: Int) {
        currType = CurrencyType.Type.typeForCode(currencyType)
    }

    constructor(currencyType: CurrencyType.Type?) {
        currType = currencyType
    }

    open fun matches(curr: CurrencyType?): Boolean {
        if (curr == null) {
            return false
        }
        // A null candidate never matches, even with no type restriction.
        return currType == null || currType === curr.getCurrencyType()
    }

    open fun format(curr: CurrencyType): String {
        return curr.getName()
    }

    fun excludingHidden(): CurrencySearch {
        // Captured so the anonymous subclass can delegate to this instance after its own hidden
        // check.
        val outer = this
        return object : CurrencySearch() {
            override fun matches(curr: CurrencyType?): Boolean {
                if (curr == null) {
                    return false
                }
                if (curr.getHideInUI()) {
                    return false
                }
                return outer.matches(curr)
            }

            override fun format(curr: CurrencyType): String {
                return outer.format(curr)
            }
        }
    }

    /**
     * These override matches outright, so they never consult currType and test the candidate's
     * type directly.
     */
    companion object {
        @JvmField
        val ALL_CURRENCIES_FILTER: CurrencySearch = object : CurrencySearch(){
            override fun matches(curr: CurrencyType?): Boolean {
                return if (curr == null) {
                    false
                } else (curr.getCurrencyType() == CurrencyType.Type.CURRENCY)
            }
        }
        @JvmField
        val ALL_SECURITIES_FILTER: CurrencySearch = object : CurrencySearch (){
            override fun matches(curr: CurrencyType?): Boolean {
                return if (curr == null) {
                    false
                } else (curr.getCurrencyType() == CurrencyType.Type.SECURITY)
            }
        }
    }
}

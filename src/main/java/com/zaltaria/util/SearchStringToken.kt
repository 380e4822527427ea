/*
 * Holds one search token, its quoted flag and numeric readings computed once.
 */
package com.zaltaria.util

data class SearchStringToken(val string : String, val quoted : Boolean) {
    /**
     * Null unless the text parses as a Long; "123.45" gives null.
     */
    val longValue = string.toLongOrNull()
    val doubleValue = string.toDoubleOrNull()
    val isNumeric = StringUtils.isNumeric(string)

    override fun toString(): String {
        return "'$string' (quoted=$quoted, isNumeric=$isNumeric, long=$longValue, double=$doubleValue)"
    }
}

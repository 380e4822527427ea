/*
 * Orders pairs by their Int first element and ignores the second.
 */
package com.zaltaria.pelnovia.model

import java.util.Comparator

class PairFirstComparator<T> : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}

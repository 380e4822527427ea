package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.model.SplitTxn

/**
 * Comparator for [SplitTxn]s that uses [ccIndex] to compare them.
 */
internal class CcIndexComparator<T : Any>(private val ccIndex: (SplitTxn) -> Int) : Comparator<T> {
    /**
     * Elements must be SplitTxn or a ClassCastException is thrown; equal ccIndex values tie.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as SplitTxn).let(ccIndex), (o2 as SplitTxn).let(ccIndex))
}

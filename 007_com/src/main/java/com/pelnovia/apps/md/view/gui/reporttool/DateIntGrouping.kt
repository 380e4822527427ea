/*
 * Lets Kotlin grouping operations such as eachCount or fold bucket currency splits by their
 * integer date.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencySplit

import kotlin.collections.Grouping

/**
 * [Grouping] of [CurrencySplit]s by their `dateInt`.
 */
internal class DateIntGrouping(private val source: Iterable<CurrencySplit>) : Grouping<CurrencySplit, Int> {
    override fun sourceIterator(): Iterator<CurrencySplit> = source.iterator()
    /**
     * Splits sharing a dateInt fall into the same group.
     */
    override fun keyOf(element: CurrencySplit): Int = element.dateInt
}

package com.zaltaria.pelnovia.model

/**
 * A Grouping that lumps elements together, using each element itself as its key.
 */
class PostLoadKeyGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    /**
     * Each string is its own key, so equal strings land in the same group.
     */
    override fun keyOf(element: String): String {
        return element
    }
}

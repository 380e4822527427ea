/*
 * Runs the parser on a sample query and prints its tokens.
 */
@file:JvmName("SearchStringKt")

package com.zaltaria.util

fun main(args : Array<String>) {
    val ss = SearchString("hello    123.45 '123.45' \"\" \"singlequote\" \"world of monkeys\"")
    ss.dumpTokens()
}

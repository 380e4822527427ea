package com.zaltaria.util

/**
 * Parse a String into a series of tokens, which can be used to facilitate search.
 * Tokens are separated by spaces, and several words can be combined into one token using quotes.
 */
class SearchString(val text : String) {
    val searchTokens = mutableListOf<SearchStringToken>()

    init {
        // Splits on single spaces only, so runs of spaces give empty tokens and tabs stay inside a
        // token.
        val tokens = text.split(" ")
        val startQuoteChars = listOf("\"", "'")

        // Empty means outside a quote; otherwise holds the quote that must close it, so a ' inside
        // "..." does not end it.
        var quoteChar = ""
        var stringSoFar = ""
        tokens.forEach { token ->
            if (quoteChar.length > 0) {
                // add to our current string so far
                if (token.endsWith(quoteChar)) {
                    // reached end of quoted string
                    val tokenString = token.removeSuffix(quoteChar)
                    // Empty tokens inside a quote still add a space, so 'a  b' keeps both spaces.
                    stringSoFar += " $tokenString"
                    searchTokens.add(SearchStringToken(stringSoFar, true))
                    quoteChar = ""
                } else {
                    // end of quote hasn't been reached yet
                    stringSoFar += " $token"
                }
            } else {
                if (token.isNotBlank()) {
                    val quoteStartChar = startQuoteChars.firstOrNull { token.startsWith(it) }
                    if (quoteStartChar != null) {
                        if (token.endsWith(quoteStartChar)) {
                            // quoted single word: strip the quotes and add it right away
                            searchTokens.add(SearchStringToken(token.removePrefix(quoteStartChar).removeSuffix(quoteStartChar), true))
                        } else {
                            quoteChar = quoteStartChar
                            // If the text ends before a closing quote, these words never become a
                            // token.
                            stringSoFar = token.removePrefix(quoteChar)
                        }
                    } else {
                        searchTokens.add(SearchStringToken(token, false))
                    }
                }
            }
        }
        // drop blank tokens, such as those left by an empty pair of quotes
        searchTokens.removeIf { token ->
            token.string.isBlank()
        }
    }

    fun dumpTokens() {
        println("SearchString: ${this.text}")
        println("  tokens: $searchTokens")
    }
}

package com.zaltaria.util

import java.io.EOFException
import java.io.IOException
import java.io.Reader
import java.io.Writer

/**
 * Parsing helpers for a quoted, backslash-escaped string format and for bare tokens ended by
 * separators.
 */
object StreamUtil {
    /**
     * Scans through the given input stream, and returns the first
     * non-whitespace character which is read, where 'whitespace'
     * is a space, tab, carriage return, or newline, comma, or semicolon.
     *
     * @throws EOFException If the stream contains no non-whitespace.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun getNonWhitespace(`in`: Reader): Char {
        // Separators are skipped one at a time; the first other character is returned and end of
        // stream throws, so the result is never a separator.
        while (true) {
            val ch = `in`.read()
            if (ch < 0) {
                throw EOFException()
            }
            when (ch) {
                ' '.code, '\r'.code, '\n'.code, ','.code, ';'.code, '\t'.code -> {
                }
                else -> return ch.toChar()
            }
        }
    }

    /**
     * Scans through the given input stream, returning an 'un-delimited' string.
     * An un-delimited string is an undelimited sequence of characters, such as
     *
     * ```
     * John
     * ```
     *
     * Reading stops at the first space, tab, newline, carriage return, comma,
     * semicolon or equals sign, or at the end of the stream. The character
     * that ends the string is consumed.
     *
     * Escaped backslashes, quotes, newlines and unicode escapes are unescaped;
     * any other backslash is kept together with the character after it.
     *
     *
     * @param ch The first character which was previously
     * read from the stream, which we use as the first
     * character of the string, if it's a valid
     * character of the string.
     * @throws IOException
     *
     * @see .readString
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readUndelimitedString(`in`: Reader, ch: Char): String {
        val sb = StringBuffer()
        // The caller has already consumed this character, so it is tested as a terminator before
        // anything else is read.
        var ch = ch
        // '\uFFFF' is what Reader.read()'s end-of-stream value -1 becomes as a Char
        while (ch != ' ' && ch != '\n' && ch != '\r' && ch != ',' && ch != ';' && ch != '\uFFFF' && ch != '=' && ch != '\t') {
            if (ch == '\\') {
                ch = `in`.read().toChar()
                if (ch == 'n') {
                    sb.append('\n')
                } else if (ch == '\\') {
                    sb.append('\\')
                } else if (ch == '"') {
                    sb.append('"')
                } else if (ch == 'u') {
                    var charInt = 0
                    for (i in 0..3) {
                        ch = `in`.read().toChar()
                        if (ch.code == -1) break
                        val digit = Character.digit(ch, 16)
                        if (digit < 0) break
                        charInt = charInt shl 4 or digit
                    }
                    sb.append(charInt.toChar())
                    // The last hex digit has been used, so the next character is read here and the
                    // loop retests it for a terminator.
                    ch = `in`.read().toChar()
                    continue
                } else if (ch == '\uFFFF') {
                    // A backslash at end of stream ends the token without being stored.
                    break
                } else {
                    // Unknown escapes keep their backslash, so unescaped
                    // paths such as "C:\Users\foo" survive unchanged.
                    sb.append('\\')
                    sb.append(ch)
                }
            } else {
                sb.append(ch)
            }
            // Terminators are read here too, so the one that ends the token is consumed.
            ch = `in`.read().toChar()
        }
        return sb.toString()
    }

    /**
     * Reads an escaped string, returning the contents. Escapes
     * are changed to the correct characters; the returned string
     * should be a valid string with no escape sequences.
     *
     * @throws IOException
     * @throws StringEncodingException If the string is not valid
     * (e.g. unexpected end).
     *
     * @see .readUndelimitedString
     */
    @Throws(StringEncodingException::class, IOException::class)
    @JvmStatic
    fun readString(`in`: Reader): String {
        val results = StringBuffer("")
        var ch: Char
        var gotNewline = false
        // The first unescaped '"' ends the string, so the caller must already have consumed the
        // opening quote.
        while (true) {
            ch = `in`.read().toChar()

            // '\uFFFF' is what Reader.read()'s end-of-stream value -1 becomes as a Char
            if (ch == '\uFFFF') {
                throw StringEncodingException("Unexpected End of String")
            }
            if (ch == '\\') {
                ch = `in`.read().toChar()

                // Unknown escapes keep the backslash, followed by the escaped character.
                when (ch) {
                    'n' -> results.append('\n')
                    '\\' -> results.append('\\')
                    '"' -> results.append('"')
                    'u' -> {
                        var charInt = 0
                        for (i in 0..3) {
                            ch = `in`.read().toChar()
                            if (ch.code == -1) break
                            val digit = Character.digit(ch, 16)
                            if (digit < 0) break
                            charInt = charInt shl 4 or digit
                        }
                        results.append(charInt.toChar())
                    }
                    else -> {
                        results.append('\\')
                        results.append(ch)
                    }
                }
                // Escaped characters skip the quote check, which keeps \" inside the string.
                continue
            }
            if (ch == '"') {
                return results.toString()
            }
            results.append(ch)
        }
    }

    /**
     * Return the string encoded, such that converting the result
     * to an escaped string via readString() would result in the
     * original string.
     */
    @JvmStatic
    fun encodeString(str: String): String {
        // Only quote and backslash are escaped. Newlines and other characters are written raw, and
        // readString keeps them as they are, so the text round-trips.
        val sb = StringBuffer("\"")
        var i = 0
        val n = str.length
        var ch = 0.toChar()
        while (i < n) {
            ch = str[i]
            when (ch) {
                '"', '\\' ->                    // escape the escape, and escape the quote
                    sb.append('\\')
                else -> {}
            }
            sb.append(ch)
            i++
        }
        sb.append("\"")
        return sb.toString()
    }

    /**
     * Outputs str to out, such that when read back in, you get the same string.
     */
    @Throws(IOException::class)
    fun writeString(str: String, out: Writer) {
        var i = 0
        val n = str.length
        var ch = 0.toChar()
        // This produces the same text as encodeString, written straight to out instead of built in
        // memory.
        out.write('"'.code)
        while (i < n) {
            ch = str[i]
            when (ch) {
                '"', '\\' -> out.write('\\'.code)
                else -> {}
            }
            out.write(ch.code)
            i++
        }
        out.write('"'.code)
    }
}

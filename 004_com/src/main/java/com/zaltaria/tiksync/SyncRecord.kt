/*
 * Keeps a labelled map of string keys to string values, flattens nested maps and lists into dotted
 * keys, and reads and writes each record as one text line. The put overloads turn each value into
 * a string or into a run of name.key and name.index entries, and a null value removes the key or
 * the subset. The getters turn strings back into numbers, booleans, byte arrays, lists and
 * sub-records. writeSet emits label:key=value&key=value and a newline with special characters
 * percent-escaped, and readSet clears the map and label and then parses that form back. getSubset
 * and getSublist rebuild nested records from dotted keys or from a record that putInline stored as
 * a single value.
 */
package com.zaltaria.tiksync

import com.zaltaria.util.StreamVector
import com.zaltaria.util.StringUtils
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.nio.charset.Charset
import kotlin.io.readText
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.internal.commonToUtf8String
import okio.source

/**
 * Values are held as strings; put never stores a null value, because the String overload turns
 * null into a removal.
 */
open class SyncRecord : HashMap<String, String?>() {
    var label: String = "" // label for the record; may never be null.
        set(newLabel) {
            // Interning makes records with the same label share one String instance.
            field = newLabel.intern()
        }

    /**
     * Flattens a list under name. Each non-null element gets the key name.N, and N counts only
     * non-null elements, so [a, null, b] yields name.0=a and name.1=b. Map and list elements
     * recurse into further dotted keys. A null list only clears the old name.* entries.
     */
    fun put(name: String, sublist: List<*>?) {
        var name = name
        // Clearing first means a shorter list leaves no stale trailing indexes; a plain value
        // stored under name itself is kept.
        removeSubset(name)
        if (sublist == null) return

        name += "."

        // set the values within the list, skipping nulls
        var i = 0
        sublist.filterNotNull().forEach {
            // The smart casts select the Map and List overloads; the last branch goes to
            // put(String, Any?) and stores toString().
            if (it is Map<*, *>) {
                put(name + i, it)
            } else if (it is List<*>) {
                put(name + i, it)
            } else {
                put(name + i, it)
            }
            i++
        }
    }

    /**
     * Removes each key that starts with prefix plus a dot. The key equal to prefix is kept, and a
     * prefix "a" does not touch "ab.x".
     */
    fun removeSubset(prefix: String?) {
        if (prefix == null) return

        val prefixDotted = "$prefix."
        // Removal goes through the key iterator, because removing from the map while looping over
        // its keys would throw ConcurrentModificationException.
        val itr: MutableIterator<String> = keys.iterator()
        while (itr.hasNext()) {
            if (itr.next().startsWith(prefixDotted)) {
                itr.remove()
            }
        }
    }

    /**
     * Add all the values
     */
    open fun putAllFromMap(map: Map<*, *>, excludingKeys: List<Any?>?) {
        // Keys listed in excludingKeys are skipped. Other keys are turned into text with toString,
        // so a null key becomes "null". Lists and maps are flattened, and a null value removes the
        // key.
        for (key in map.keys) {
            val value = map[key]
            if (excludingKeys?.contains(key) == true)
                continue

            if (value is List<*>) {
                this.put(key.toString(), value)
            } else if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                this.put(key.toString(), value as Map<*, *>)
            } else {
                this.put(key.toString(), value)
            }
        }
    }

    /**
     * Flattens the other record's entries into name.key; the other record's label is not copied.
     */
    fun put(name: String, value: SyncRecord) {
        put(name, value as Map<*, *>)
    }

    /**
     * Each entry becomes "name.key". Nested maps and lists become dotted keys, as in
     * put(String, List); other values are stored as their toString(). A null map only clears the
     * old subset.
     */
    fun put(name: String, value: Map<*, *>?) {
        var name = name
        removeSubset(name)
        // remove if the value is null
        if (value == null) return

        name += "."
        // Keys are turned into text by the string template, so {a={b=1}} under "x" yields x.a.b=1.
        for (key in value!!.keys) {
            val subval = value.get(key)
            if (subval is Map<*, *>) {
                put(name + key, subval)
            } else if (subval is List<*>) {
                put(name + key, subval)
            } else {
                put(name + key, subval)
            }
        }
    }

    /**
     * Stores the whole serialized record, label and trailing newline included, as one value under
     * name; getSubset(name) parses it back.
     */
    open fun putInline(name: String?, value: SyncRecord) {
        put(name!!, value.writeToString())
    }

    /**
     * A null value removes the key and returns its old value instead of storing null.
     */
    override fun put(key: String, value: String?): String? {
        return if (value == null) {
            remove(key)
        } else {
            super.put(key, value)
        }
    }

    /**
     * Handled as a list, so the elements become key.0, key.1 and so on.
     */
    fun put(key: String, vectorValue: StreamVector?) {
        put(key, vectorValue as List<*>?)
    }

    /**
     * Catch-all for other values: stores toString(), or removes the key when the value is null.
     */
    open fun put(key: String, value: Any?) {
        if (value == null) {
            remove(key)
        } else {
            put(key, value.toString())
        }
    }

    fun put(key: String, value: Long) {
        put(key, value.toString())
    }

    fun put(key: String, value: Double) {
        put(key, value.toString())
    }

    fun put(key: String, value: Int) {
        put(key, value.toString())
    }

    /**
     * put an int array
     * uses a single comma between each value
     *
     * @param key
     * @param value
     */
    fun put(key: String, value: IntArray?) {
        // [1, 2, 3] becomes "1,2,3"; an empty array stores the empty string and does not remove
        // the key.
        if (value == null) {
            remove(key)
        } else {
            val sb = StringBuilder()
            for (i in value) {
                if (sb.isNotEmpty()) sb.append(',')
                sb.append(i)
            }
            put(key, sb.toString())
        }
    }

    @Suppress("UNCHECKED_CAST")
    open fun put(key: String?, value: ByteArray?) {
        // A null array removes the key; the cast lets the nullable key be passed to remove.
        if (value == null) {
            (this as MutableMap<String?, String?>).remove(key)
        } else {
            // Stores the bytes as hex text, which getByteArray decodes back.
            put(key!!, StringUtils.encodeHex(value, false))
        }
    }

    fun put(key: String, value: Boolean) {
        // Booleans are stored as "1" or "0", which getBoolean reads back.
        put(key, stringValueFor(value))
    }

    @Synchronized
    @Throws(IOException::class)
    fun writeSet(out: BufferedSink) {
        // The label is escaped like keys and values, and ':' also becomes %3A, because the first
        // ':' on the line separates the label from the pairs. Colons in keys and values come after
        // that point and stay unescaped.
        out.writeUtf8(escapeSpecialCharacters(label).replace(":", "%3A"))
        out.writeUtf8(":")
        var firstItem = true
        // Pairs come out in HashMap iteration order, not sorted. Example: label "t" with x=1 and
        // y="a&b" gives t:x=1&y=a%26b and then a newline.
        for (key in keys) {
            if (!firstItem) out.writeUtf8("&")
            firstItem = false
            writeEscapedTxt(out, key)
            val value = get(key)
            if (value != null) {
                out.writeUtf8("=")
                writeEscapedTxt(out, value)
            }
        }
        // The newline ends the record; both parsers stop there, and toString strips it.
        out.writeByte(newlineByte.toInt())
    }

    @Throws(IOException::class)
    fun readSet(source: InputStream): Boolean {
        // Wraps the stream in an okio buffer and parses one line from it.
        return readSet(source.source().buffer())
    }

    @Deprecated("Please use readSet(String) or readSet(BufferedSource)")
    @Throws(IOException::class)
    fun readSet(source: Reader): Boolean {
        // Reads the whole reader into memory but parses only its first line.
        return readSet(source.readText())
    }

    @Throws(IOException::class)
    fun readSet(source: String): Boolean {
        // Copies the string into a Buffer and parses its first line.
        return readSet(Buffer().writeUtf8(source))
    }

    @Throws(IOException::class, Throwable::class)
    fun readSetByByte(source: BufferedSource): Boolean {
        clear()
        label = ""
        var b: Byte
        do {
            if (source.exhausted()) {
                return false
            }
            b = source.readByte()
        } while (Character.isWhitespace(b.toInt().toChar()))
        val bout = Buffer()
        while (true) {
            // A newline before any ':' gives a record that has only a label.
            if (b == newlineByte) { // end of set
                label = unescapeAndDecodeUTF8(bout.readByteArray())
                bout.clear()
                return true
            } else if (b == colonByte) { // end of label
                label = unescapeAndDecodeUTF8(bout.readByteArray())
                bout.clear()
                bout.clear()
                var key: String? = null

                // read all KV pairs
                while (true) {
                    // End of input counts as the end of the line; the short-circuit leaves b
                    // unchanged when the source is exhausted.
                    val finishedLine = source.exhausted() || source.readByte().also { b = it } == newlineByte
                    if (finishedLine) {
                        // if no value was specified, then be nice and use an empty string; an
                        // empty last piece, as when nothing follows the ':', adds no pair
                        if (key == null) {
                            if (bout.size > 0) put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                            bout.clear()
                        } else {
                            put(key, unescapeAndDecodeUTF8(bout.readByteArray()))
                            bout.clear()
                            key = null
                        }
                        return true
                    } else if (key == null && b == equalsByte) {
                        // end of key
                        key = unescapeAndDecodeUTF8(bout.readByteArray())
                        // Once key is set, later '=' bytes fall through to the value buffer, so
                        // a=b=c stores key a with value b=c.
                        bout.clear()
                    } else if (b == ampersandByte) {
                        // end of value, or no value
                        // if no value was specified, then be nice and use an empty string
                        if (key == null) {
                            // A piece without '=' becomes a key with an empty value, even when the
                            // piece is empty, so "x:&" stores key "" with value "".
                            put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                            bout.clear()
                        } else {
                            // The key is interned, as in the no-value branch above.
                            put(key.intern(), unescapeAndDecodeUTF8(bout.readByteArray()))
                            bout.clear()
                            key = null
                        }
                    } else {
                        // otherwise, we just update the buffer
                        bout.writeByte(b.toInt())
                    }
                }
            } else {
                // otherwise, we just update the buffer
                bout.writeByte(b.toInt())
                // If input ends inside the label, the bytes read so far become the label, but the
                // call returns false.
                if (source.exhausted()) {
                    if (bout.size > 0) {
                        label = unescapeAndDecodeUTF8(bout.readByteArray())
                        bout.clear()
                    }
                    return false
                }
                b = source.readByte()
            }
        }
    }

    @Throws(IOException::class)
    fun printHumanReadableContents(out: BufferedSink) {
        // Writes the label and every pair on one run of text, separated by two spaces, with no
        // newlines.
        out.writeUtf8("label: $label")
        for (key in keys) {
            out.writeUtf8("  $key: " + get(key))
        }
    }

    /**
     * Returns the record nested under prefix. A value stored directly under prefix is parsed as an
     * inline record and takes priority over any dotted keys; a plain value such as "5" parses to a
     * record holding key "5" with an empty value. Otherwise, or if parsing throws, the prefix.*
     * entries are copied with the prefix cut off, so p.a=1 and p.b=2 give a=1 and b=2 with an
     * empty label.
     */
    @Synchronized
    fun getSubset(prefix: String): SyncRecord {
        val subset = SyncRecord()
        val prefixVal = get(prefix)
        if (prefixVal != null) {
            // convert result back to bytes as stored and give us another stream to read
            try {
                subset.readSet(Buffer().writeString(prefixVal, Charsets.UTF_8))
                return subset
            } catch (e: Exception) {
                System.err.println("unable to parse subset: $e")
            }
        }
        val prefixDot = "$prefix."
        for (k in keys) {
            val key = k as String
            if (key.startsWith(prefixDot)) {
                // copy the entry with the prefix removed from its key
                val keySub = key.substring(prefixDot.length)
                subset.put(keySub, get(key))
            }
        }
        return subset
    }

    /**
     * Collects key.0, key.1 and so on, and stops at the first missing index, so a gap hides every
     * later element. If there are none, the list is empty.
     */
    fun getStringList(keyString: String): List<String> {
        var key = keyString
        var i = 0
        val strings = ArrayList<String>()
        key += "."
        while (true) {
            val string = getString("$key$i") ?: break
            strings.add(string)
            i++
        }
        return strings
    }

    @Throws(IOException::class)
    fun readSet(source: BufferedSource): Boolean {
        // Parses line by line; readSetByByte is the byte-level alternative.
        return readSetByLine(source)
    }

    @Throws(IOException::class)
    fun readSetByLine(source: BufferedSource): Boolean {
        clear()
        label = ""
        val line = source.readUtf8Line()?.trimStart()

        // The label is the text before the first ':', or empty if the line has none. In that case
        // substringAfter returns the whole line, which is then read as pairs, so "abc" gives an
        // empty label and key abc with value "".
        if (line != null) {
            // parse label
            label = unescapeSpecialCharacters(line.substringBefore(':', ""))

            // read all KV pairs
            val pairsString = line.substringAfter(':')
            if (pairsString.isEmpty()) return true

            // Each piece splits at its first '=', and a piece without '=' gets an empty value.
            // Escapes are undone only after splitting, so escaped '&' and '=' inside text survive.
            for (pair in pairsString.split('&')) {
                val key = unescapeSpecialCharacters(pair.substringBefore('='))
                val value = unescapeSpecialCharacters(pair.substringAfter('=', ""))
                put(key, value)
            }
            return true
        }
        return false
    }

    /**
     * @param prefix
     * @return the rows matching this prefix if available
     */
    fun getSublist(prefix: String): List<SyncRecord> {
        // Builds sub-records from prefix.0, prefix.1 and so on through getSubset, and stops at the
        // first empty one, so indexes must run without gaps from 0.
        var i = 0
        val subrecords = ArrayList<SyncRecord>()
        while (true) {
            val subrecord = getSubset("$prefix.$i")
            i++
            if (subrecord.size <= 0) return subrecords
            subrecords.add(subrecord)
        }
    }

    /**
     * A missing or unparseable value returns defaultValue; this includes digits with surrounding
     * spaces.
     */
    fun getInt(key: String, defaultValue: Int): Int {
        val result: String = get(key) ?: return defaultValue
        return try {
            Integer.parseInt(result)
        } catch (t: Throwable) {
            defaultValue
        }
    }

    /**
     * pull out an int array
     * requires single comma between each value
     *
     * @param key
     * @return integer array, 0 length if not available / not parseable
     */
    fun getIntArray(key: String): IntArray {
        val result = get(key) ?: return IntArray(0)
        // The array size comes from the field count, and a field that fails to parse becomes 0
        // without failing the whole array.
        val ints = IntArray(StringUtils.countFields(result, ','))
        for (i in ints.indices) {
            try {
                ints[i] = Integer.parseInt(StringUtils.fieldIndex(result, ',', i))
            } catch (t: Throwable) {
                ints[i] = 0
            }
        }
        return ints
    }

    fun getLong(key: String, defaultValue: Long): Long {
        val result: String = get(key) ?: return defaultValue
        return try {
            java.lang.Long.parseLong(result)
        } catch (t: Throwable) {
            defaultValue
        }
    }

    fun getDouble(key: String, defaultValue: Double): Double {
        val result: String = get(key) ?: return defaultValue
        return try {
            java.lang.Double.parseDouble(result)
        } catch (t: Throwable) {
            defaultValue
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // Only the first non-whitespace character counts: "yes" and "True" give true, "no" and "0"
        // give false, and anything else, or an empty value, gives defaultValue.
        val result: String = get(key)?.trimStart() ?: return defaultValue
        if (result.isNotEmpty()) {
            val charAt = result.first()
            if (charAt == '1' || charAt == 'y' || charAt == 't' || charAt == 'Y' || charAt == 'T') {
                return true
            } else if (charAt == '0' || charAt == 'n' || charAt == 'f' || charAt == 'N' || charAt == 'F') {
                return false
            }
        }
        return defaultValue
    }

    override fun clone(): SyncRecord {
        // Always returns a plain SyncRecord with the same label and entries, even when called on a
        // subclass.
        val clone = SyncRecord()
        clone.label = label
        clone.putAll(this)
        return clone
    }

    fun getString(key: String, defaultValue: String?): String? {
        return get(key) ?: defaultValue
    }

    fun getStringWithDefault(key: String, defaultValue: String): String {
        return get(key) ?: return defaultValue
    }

    fun getString(key: String): String? {
        return get(key)
    }

    fun getStr(key: String, defaultValue: String?): String? {
        return getString(key, defaultValue)
    }

    /**
     * @return String representation of this SyncRecord including the tag
     */
    fun writeToString(): String {
        // Serializes through writeSet, so the text keeps its trailing newline; toString drops it.
        return buffer.readString(standardCharset)
    }

    @Throws(IOException::class)
    fun writeToBytes(): ByteArray {
        // Produces the same bytes as writeToString, from a fresh Buffer on each call.
        val infoWriter = Buffer()
        writeSet(infoWriter)
        infoWriter.flush()
        infoWriter.close()
        return infoWriter.readByteArray()
    }

    val buffer: Buffer
        get() {
            // Each read of this property serializes the record again into a new Buffer.
            val buffer = Buffer()
            writeSet(buffer)
            return buffer
        }

    override fun toString(): String {
        val str = writeToString()
        // writeSet always writes at least ':' and a newline, so removing the last character stays
        // in range.
        return str.substring(0, str.length - 1)
    }

    fun toMultilineHumanReadableString(): String {
        val sb = StringBuilder()

        val label = label
        if (label.isNotEmpty()) {
            sb.append(label)
            sb.append("\n")
        }

        // Keys are sorted here, unlike writeSet, which uses map order.
        val keys = keys.map { it.toString() }.sorted()
        for (key in keys) {
            sb.append(key)
            sb.append(": ")
            sb.append(getString(key))
            sb.append('\n')
        }
        return sb.toString()
    }

    fun getByteArray(key: String): ByteArray? {
        val hexstr = get(key) ?: return null
        // Reverses put(String, ByteArray); a missing key gives null.
        return StringUtils.decodeHex(hexstr)
    }


    companion object {
        @JvmStatic
        val standardCharset: Charset = Charsets.UTF_8
        /**
         * Single-byte markers used by readSetByByte and writeSet.
         */
        val newlineByte = '\n'.code.toByte()
        val linefeedByte = '\r'.code.toByte()
        val colonByte = ':'.code.toByte()
        val equalsByte = '='.code.toByte()
        val ampersandByte = '&'.code.toByte()
        private val HEX =
                charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

        @JvmStatic
        fun createFrom(map: Map<*, *>): SyncRecord {
            // Does the same conversion as putAllFromMap, with no exclusions, into a new record
            // with an empty label.
            val result = SyncRecord()
            for (key in map.keys) {
                val value = map[key]
                if (value is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    result.put(key.toString(), value as List<*>?)
                } else if (value is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    result.put(key.toString(), value as Map<*, *>?)
                } else {
                    result.put(key.toString(), value)
                }
            }
            return result
        }

        @JvmStatic
        fun createFrom(list: List<*>): SyncRecord {
            val result = SyncRecord()
            var i = 0
            // Keys are list positions, and nulls count too. A null element is stored as the text
            // "null", since toString on null gives that. Nested maps and lists go through
            // put(String, SyncRecord) and end up as dotted keys such as 0.a.
            for (value in list) {
                if (value is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    result.put(i.toString(), createFrom(value as Map<*, *>))
                } else if (value is List<*>) {
                    result.put(i.toString(), createFrom(value))
                } else {
                    result.put(i.toString(), value.toString())
                }
                i++
            }
            return result
        }

        @JvmStatic
        fun stringValueFor(value: Boolean): String? {
            return if (value) "1" else "0"
        }

        private fun decodeUTF8(buf: ByteArray): String {
            return buf.commonToUtf8String()
        }

        private fun unescapeAndDecodeUTF8(buf: ByteArray): String {
            return unescapeAndDecodeUTF8(buf, 0, buf.size)
        }

        /**
         * Decodes %XX escapes byte by byte and writes the result back into buf from offset, so the
         * caller's array is overwritten. Other bytes, UTF-8 sequences included, are copied
         * unchanged. Example: the bytes a%3Db shrink to a=b, strLen drops from 5 to 3, and only
         * those 3 bytes are decoded.
         */
        fun unescapeAndDecodeUTF8(buf: ByteArray, offset: Int, length: Int): String {
            // take a first liberal pass at a % BYTE BYTE byte stream escape
            var strLoc = offset
            var strLen = length
            var b: Byte = 0
            var i = offset
            while (i < offset + length) {
                b = buf[i]
                // A '%' with fewer than two bytes after it in buf is kept as a literal byte.
                if (b == '%'.code.toByte() && i + 2 < buf.size) {
                    buf[strLoc++] = decodeHexBytes(buf[i + 1], buf[i + 2])
                    i += 2
                    strLen -= 2
                } else {
                    buf[strLoc++] = b
                }
                i++
            }
            return buf.commonToUtf8String(offset, strLen + offset)
        }

        /**
         * Decodes %XX escapes in place in sb, copies each resulting char into a byte array,
         * decodes those bytes as UTF-8 and then empties sb.
         */
        private fun unescapeAndReset(sb: java.lang.StringBuilder): String {
            var strLen = sb.length
            val buf = ByteArray(strLen)
            var bufLoc = 0

            var strLoc = 0
            var ch = 0.toChar()
            while (strLoc < strLen) {
                ch = sb[strLoc]
                if (ch == '%' && strLoc + 2 < strLen) {
                    ch = decodeHexChar(sb[strLoc + 1], sb[strLoc + 2])
                    sb.setCharAt(strLoc, ch)
                    sb.delete(strLoc + 1, strLoc + 3)
                    strLen -= 2
                }
                buf[bufLoc++] = ch.toInt().toByte()
                strLoc++
            }

            sb.setLength(0)
            return String(buf, 0, bufLoc, standardCharset)
        }

        /**
         * Turns two hex digits into one char. Digits map to 0-9, and letters from 'a' or 'A' map
         * to 10 and up, so %3D gives 3 and 13, which is 0x3D, '='. A character that is neither a
         * digit nor a lowercase letter is read as uppercase.
         */
        private fun decodeHexChar(ch1: Char, ch2: Char): Char {
            var ch1 = ch1
            var ch2 = ch2
            ch1 = (if (ch1 in '0'..'9') ch1 - '0'
            else if (ch1 in 'a'..'z') ch1 - 'a' + 10
            else ch1 - 'A' + 10).toChar()
            ch2 = (if (ch2 in '0'..'9') ch2 - '0'
            else if (ch2 in 'a'..'z') ch2 - 'a' + 10
            else ch2 - 'A' + 10).toChar()

            return (ch1.code shl 4 or ch2.code).toChar()
        }

        /**
         * Byte counterpart of decodeHexChar, applied to raw UTF-8 bytes.
         */
        private fun decodeHexBytes(ch1: Byte, ch2: Byte): Byte {
            val i1 =
                    if (ch1 >= '0'.code.toByte() && ch1 <= '9'.code.toByte()) ch1 - '0'.code.toByte()
                    else if (ch1 >= 'a'.code.toByte() && ch1 <= 'z'.code.toByte()) ch1 - 'a'.code.toByte() + 10
                    else ch1 - 'A'.code.toByte() + 10

            val i2 =
                    if (ch2 >= '0'.code.toByte() && ch2 <= '9'.code.toByte()) ch2 - '0'.code.toByte()
                    else if (ch2 >= 'a'.code.toByte() && ch2 <= 'z'.code.toByte()) ch2 - 'a'.code.toByte() + 10
                    else ch2 - 'A'.code.toByte() + 10

            return (i1 shl 4 or i2).toByte()
        }

        /**
         * Percent-encodes newline, carriage return, '=', '&', '%', '?' and ';', so a key or value
         * cannot end the line or split a pair; escaping '%' keeps decoding unambiguous. For
         * example, "a=b" becomes "a%3Db". Other characters, ':' included, pass through.
         */
        private fun escapeSpecialCharacters(str: String): String {
            val newStr = StringBuilder()
            val len = str.length

            for (i in 0 until len) {
                val ch = str[i]
                when (ch) {
                    '\n' -> newStr.append("%0A")
                    '\r' -> newStr.append("%0D")
                    '=' -> newStr.append("%3D")
                    '&' -> newStr.append("%26")
                    '%' -> newStr.append("%25")
                    '?' -> newStr.append("%3F")
                    ';' -> newStr.append("%3B")
                    else -> newStr.append(ch)
                }
            }
            return newStr.toString()
        }

        /**
         * Reverses escapeSpecialCharacters at the char level. Each %XX becomes one char, and a '%'
         * without two characters after it stays literal.
         */
        private fun unescapeSpecialCharacters(str: String): String {

            val sb = StringBuilder()
            val strLen = str.length

            var strLoc = 0
            var ch: Char
            while (strLoc < strLen) {
                ch = str[strLoc]
                if (ch == '%' && strLoc + 2 < strLen) {
                    ch = decodeHexChar(str[strLoc + 1], str[strLoc + 2])
                    sb.append(ch)
                    strLoc += 2
                } else {
                    sb.append(ch)
                }

                strLoc++
            }

            return sb.toString()
        }

        @Throws(IOException::class)
        private fun writeEscapedTxt(out: BufferedSink, str: String) {
            val encodedStr = escapeSpecialCharacters(str)
            out.writeUtf8(encodedStr)
        }
    }

}

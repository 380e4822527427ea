package com.zaltaria.tiksync

import com.zaltaria.util.StreamVector
import com.zaltaria.util.StringUtils

import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.nio.charset.Charset

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.internal.commonToUtf8String
import okio.source

/**
 * A map of String key values used to store serialization data.
 *
 * A SyncRecord writes to and reads from a single line of text in the following format:
 *
 * <ul>
 * <li>the "label", followed by a colon
 * <li>a list of fields, formatted as <code>KEY=VALUE</code> pairs, separated by '&amp;' (i.e., KEY1=VALUE1&amp;KEY2=VALUE2&amp;KEY3=VALUE3)
 * <li>the line is terminated by a newline
 * </ul>
 *
 * <p>When writing a SyncRecord, the following characters in the label, field names and values are
 * escaped using the '%' escape character followed by the 2-character hex code of the character:</p>
 * <ul>
 * <li>'\n' (newline) - %0A</li>
 * <li>'\r' (carriage return) - %0D</li>
 * <li>'%' (percent) - %25</li>
 * <li>'&amp;' (ampersand) - %26</li>
 * <li>';' (semicolon) - %3B</li>
 * <li>'=' (equals) - %3D</li>
 * <li>'?' (question mark) - %3F</li>
 * </ul>
 */
open class SyncRecord
/**
 * Constructs a state with an empty String label
 */
    : HashMap<String, String>() {

    /**
     * The label of this record; the value is stored interned.
     */
    var label: String = ""
        set(newLabel) {
            // The label is interned, so records with equal labels share one String instance.
            field = newLabel.intern()
        }

    /**
     * This method appends all of the elements from the specified Map (usually another SyncRecord),
     * skipping any keys contained in excludingKeys.
     *
     * @param map the Map to copy all elements from
     */
    open fun putAllFromMap(map: Map<*, *>, excludingKeys: List<Any?>?) {
        var v: Any?
        for (key: Any? in map.keys) {
            v = map[key]
            // A key listed in excludingKeys is skipped. A null excludingKeys skips nothing.
            if (excludingKeys?.contains(key) ?: false) {
                continue
            }

            // The branches look alike, but each smart cast selects a different put overload. Lists
            // and maps are flattened under "key.", other values are stored as toString(), and null
            // values remove the key.
            if (v is List<*>) {
                this.put(key.toString(), v)
            } else if (v is Map<*, *>) {
                this.put(key.toString(), v)
            } else {
                this.put(key.toString(), v)
            }
        }
    }

    /**
     * Places a list of objects in the record, prefixed by the provided name followed by
     * a '.' and a number starting at 0. Null elements are skipped and do not use up a number.
     * For example:
     *
     * <pre><code>
     * record.put("family", Arrays.asList("Father", "Mother", "Sister"));
     *
     * record.get("family.0");   // returns "Father"
     * record.get("family.2");   // returns "Sister"
     * </code></pre>
     *
     * @param name the base String name used for all of the keys in
     * the record, for example, if you provide "phone", the keys
     * could be "phone.0", "phone.1",...
     * @param sublist the list to place into the record
     */
    fun put(name: String, sublist: List<*>?) {
        val useBase = "$name."
        // Every "name." entry is cleared first, so a shorter list leaves no stale higher indices
        // from an earlier put. The entry named exactly name is kept.
        this.removeSubset(name)

        sublist ?: return
        var index = 0
        // The smart casts route each element to a different overload. A Map is flattened under
        // "name.i.", a List under "name.i." with its own indices, and anything else is stored as
        // toString(). For example, ["a", null, "b"] gives name.0=a and name.1=b.
        for (v: Any? in sublist) {
            if (v != null) {
                when (v) {
                    is Map<*, *> -> {
                        this.put(useBase + index, v)
                    }
                    is List<*> -> {
                        this.put(useBase + index, v)
                    }
                    else -> {
                        this.put(useBase + index, v)
                    }
                }
                // The index advances only for non-null elements.
                index++
            }
        }
    }

    fun removeSubset(prefix: String?) {
        // A null prefix removes nothing.
        if (prefix == null) return
        // For example, prefix "a" removes "a.x" and "a.0.y" but neither "a" nor "ab".
        val keyPrefix = "$prefix."
        val si = this.keys.iterator()
        while (si.hasNext()) {
            val key = si.next()
            if (key.startsWith(keyPrefix)) {
                // Entries are removed through the iterator, since removing from the map while
                // iterating its keys would throw ConcurrentModificationException.
                si.remove()
            }
        }
    }

    /**
     * Places inside record the state argument, prefixed by the name given and a '.'
     * for every field. In other words, oldstate.toMap() entries are converted from:<br></br>
     * Map(key--&gt;valueA, key2--&gt;valueB, key3--&gt;valueC)<br></br>
     * to
     * RecordState(name.key--&gt;valueA, name.key2--&gt;valueB, name.key3--&gt;valueC)
     *
     * @param name  String name to be prefixed to each field from state
     * given.
     * @param value the state to be included prefixed by name
     */
    fun put(name: String, value: SyncRecord) {
        // The cast selects the Map overload, which flattens fields under "name.". Without it, the
        // call would resolve to this method again.
        this.put(name, value as Map<*, *>)
    }

    /**
     * Places inside record the state argument, prefixed by the name given and a '.'
     * for every field. In other words, oldstate.toMap() entries are converted from:<br></br>
     * Map(key--&gt;valueA, key2--&gt;valueB, key3--&gt;valueC)<br></br>
     * to
     * RecordState(name.key--&gt;valueA, name.key2--&gt;valueB, name.key3--&gt;valueC)
     *
     * @param name  String name to be prefixed to each field from state
     * given.
     * @param value the state to be included prefixed by name
     */
    fun put(name: String, value: Map<*, *>?) {
        val nameAndSeparator = "$name."
        // This clears entries the same way as for lists, so keys missing from the new map do not
        // survive from an earlier put.
        this.removeSubset(name)

        value ?: return

        var key: String
        for (suffix: Any? in value.keys) {
            key = nameAndSeparator + suffix
            // Nested maps and lists become dotted keys, as in put(String, List). Any other value
            // is stored as its toString() form, and a null value removes that key.
            when (val subvalue = value[suffix]) {
                is Map<*, *> -> {
                    this.put(key, subvalue)
                }
                is List<*> -> {
                    this.put(key, subvalue)
                }
                else -> {
                    this.put(key, subvalue)
                }
            }
        }
    }

    /**
     * Stores the serialized form of value as a single entry under name.
     */
    open fun putInline(name: String?, value: SyncRecord) {
        // The whole record becomes one escaped line under name, and getSubset(name) parses it
        // back.
        this.put(name!!, value.writeToString())
    }

    /**
     * For each non-null put(): if a mapping for the specified key already exists, it is overwritten.
     * A null value removes the key.
     *
     * @param key   a property key.
     * @param value a value to which the key is to be mapped.
     */
    override fun put(key: String, value: String?): String? {
        // The typed put overloads end here. A null value removes the key instead of being stored,
        // and the previous value is returned.
        return if (value == null) {
            this.remove(key)
        } else {
            super.put(key, value)
        }
    }

    /**
     * Places the elements of the vector in the record, as with put(String, List).
     *
     * @param key the key to be placed into the stream
     * @param vectorValue the value corresponding to `key`
     */
    fun put(key: String, vectorValue: StreamVector?) {
        // The cast selects the List overload, which writes "key.0", "key.1" and so on. Without it,
        // the call would resolve to this method again.
        this.put(key, vectorValue as List<*>?)
    }

    /**
     * Maps the specified key to the String form of the specified value in this collection.
     * A null value removes the key.
     */
    open fun put(key: String, value: Any?) {
        if (value == null) {
            this.remove(key)
        } else {
            this.put(key, value.toString())
        }
    }

    /**
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     */
    fun put(key: String, value: Long) {
        this.put(key, value.toString())
    }

    /**
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     */
    fun put(key: String, value: Double) {
        this.put(key, value.toString())
    }


    /**
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     */
    fun put(key: String, value: Int) {
        this.put(key, value.toString())
    }

    /**
     * Maps the provided key to a comma-separated list of integers in the underlying map.
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     *
     */
    fun put(key: String, value: IntArray?) {
        if (value == null) {
            this.remove(key)
        } else {
            // Elements are joined with ',' and no spaces, so [1, -2, 3] becomes "1,-2,3". An empty
            // array stores "" rather than removing the key.
            val sb = StringBuilder()
            for (i: Int in value) {
                if (sb.isNotEmpty()) {
                    sb.append(',')
                }
                sb.append(i)
            }

            this.put(key, sb.toString())
        }
    }

    /**
     * Maps the provided key to the hex encoding of an array of bytes in the underlying map.
     *
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     *
     */
    open fun put(key: String?, value: ByteArray?) {
        if (value == null) {
            @Suppress("UNCHECKED_CAST")
            (this as MutableMap<String?, String?>).remove(key)
        } else {
            // getByteArray decodes this hex form. The cast lets removal accept a null key.
            this.put(key!!, StringUtils.encodeHex(value, false))
        }

    }

    /**
     * A boolean property of "true" or "false" is stored as "1" or "0" respectively.
     *
     * @param key the key to be placed into the stream
     * @param value the value corresponding to `key`
     */
    fun put(key: String, value: Boolean) {
        // The value is stored as "1" or "0", which getBoolean reads back by its first character.
        this.put(key, stringValueFor(value))
    }

    /**
     * Writes this instance as a single line with the currently-set 'label'.
     */
    @Synchronized
    @Throws(IOException::class)
    fun writeSet(out: BufferedSink) {
        // write the label
        out.writeUtf8(escapeSpecialCharacters(this.label).replace(":", "%3A"))
        // The ':' ends the label. The readers take the label from the text before the first ':'.
        out.writeUtf8(":")

        var firstItem = true
        var value: String?
        for (key: String in this.keys) {
            if (!firstItem) {
                out.writeUtf8("&")
            }
            firstItem = false

            // write KEY[=VALUE] tuple
            SyncRecord.writeEscapedTxt(out, key)
            value = this[key]
            // A key with no value is written without '='. Both readers map such a field to "".
            if (value != null) {
                out.writeUtf8("=")
                SyncRecord.writeEscapedTxt(out, value)
            }
        }
        // Byte 10 is '\n', the terminator both readers stop at.
        out.writeByte(10)
    }

    @Throws(IOException::class)
    fun readSet(source: InputStream): Boolean {
        val line = Buffer()
        var c = source.read()
        while (c != -1) {
            line.writeByte(c)
            if (c == '\n'.code) break
            c = source.read()
        }
        return readSet(line)
    }

    @Deprecated("Please use readSet(String) or readSet(BufferedSource)")
    fun readSet(source: Reader): Boolean {
        val line = StringBuilder()
        var c = source.read()
        while (c != -1) {
            line.append(c.toChar())
            if (c == '\n'.code) break
            c = source.read()
        }
        return readSet(line.toString())
    }

    fun readSet(source: String): Boolean {
        // Only the first line of source is parsed.
        return readSet(Buffer().writeUtf8(source))
    }

    @Throws(IOException::class)
    fun readSetByByte(source: BufferedSource): Boolean {
        var b: Byte
        // The record is cleared first, so fields from an earlier read do not mix with this line.
        this.clear()
        this.label = ""

        // skip leading whitespace
        do {
            // Leading whitespace, including blank lines, is skipped. Reaching the end before any
            // other byte returns false.
            if (source.exhausted()) {
                return false
            }
            b = source.readByte()
        } while (Character.isWhitespace(b.toInt().toChar()))

        val bout = Buffer()
        do { // at the beginning of each loop, b is a valid readable char
            when (b) {
                // A newline before any ':' gives a record with a label and no fields.
                newlineByte -> {
                    label = unescapeAndDecodeUTF8(bout.readByteArray())
                    bout.clear()
                    return true
                }
                colonByte -> {
                    label = unescapeAndDecodeUTF8(bout.readByteArray())
                    bout.clear()
                    bout.clear()

                    var key: String? = null
                    kvloop@ do {
                        // End of input inside the field list is treated like a newline: the
                        // pending field is stored and true is returned.
                        var finishedLine = source.exhausted()
                        if (!finishedLine) {
                            b = source.readByte()
                            finishedLine = b == newlineByte
                        }
                        if (finishedLine) {
                            if (key == null) {
                                // an empty last piece, as when nothing follows the ':', adds no field
                                if (bout.size > 0L) this.put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                                bout.clear()

                            } else {
                                this.put(key, unescapeAndDecodeUTF8(bout.readByteArray()))
                                bout.clear()
                                key = null
                            }

                            return true
                        }
                        if (b == linefeedByte) {
                            continue@kvloop
                        }
                        // Only the first '=' of a field ends its name; later ones go into the
                        // value bytes.
                        if ((key == null) && (b == equalsByte)) {
                            key = unescapeAndDecodeUTF8(bout.readByteArray())
                            bout.clear()

                            continue@kvloop
                        }

                        if (b == ampersandByte) {
                            // A field without '=' is stored with value "".
                            if (key == null) {
                                this.put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                                bout.clear()

                                continue@kvloop
                            }

                            this.put(key.intern(), unescapeAndDecodeUTF8(bout.readByteArray()))
                            bout.clear()
                            key = null
                            continue@kvloop
                        }

                        bout.writeByte(b.toInt())
                    } while (true)
                }
                else -> {
                    bout.writeByte(b.toInt())

                    // Input that ends before a ':' or newline keeps the bytes read so far as the
                    // label, but returns false.
                    if (source.exhausted()) {
                        if (bout.size > 0L) {
                            // we have some trailing String chars in the buffer...
                            label = unescapeAndDecodeUTF8(bout.readByteArray())
                            bout.clear()
                        }

                        return false
                    }
                    b = source.readByte()
                }
            }
        } while (true)
    }

    fun printHumanReadableContents(out: BufferedSink) {
        out.writeUtf8("label: ${this.label}")
        var value: Any?
        for (key: String in this.keys) {
            value = this[key]
            out.writeUtf8("  ${key}: $value")
        }
    }

    /**
     * Returns a new SyncRecord based on the field names and values prefixed by the given prefix
     * and a period. For example, given a SyncRecord with entries:
     * <pre>
     * a.b.x --&gt; 1
     * a.b.y --&gt; 2
     * a.c.x --&gt; 3
     * a.c.y --&gt; 4
     * </pre>
     * getSubSet("a.b") would return a SyncRecord with entries x-&gt;1, y-&gt;2
     *
     *
     * A special case occurs if a field with the exact name equal to prefix is present. In this case,
     * that field's value is parsed as a SyncRecord, and if parsing succeeds that record is returned.
     * For example, if the entries are:
     * <pre>
     * a.b --&gt; :x=10&amp;y=8
     * a.b.x -&gt; 1
     * a.b.y -&gt; 2
     * </pre>
     * getSubSet("a.b") would return a SyncRecord with entries x-&gt;10, y-&gt;8
     *
     * @param prefix the name prefix to filter by
     * @return a new SyncRecord prefixed by prefix
     */
    @Synchronized
    fun getSubset(prefix: String): SyncRecord {
        val subset = SyncRecord()

        // handle special case: this prefix exists, and the value it holds is a serialized SyncRecord,
        // in which case we parse that record and return it as the subset.
        val prefixVal = this[prefix]
        // When an entry named exactly prefix exists, its parsed form is returned even if the parse
        // yields no fields. The dotted entries are used only when no such entry exists or the
        // parse throws. putInline stores values in this serialized form.
        if (prefixVal != null) {
            try {
                subset.readSet(Buffer().writeString(prefixVal, Charsets.UTF_8))
                return subset
            } catch (e: Exception) {
                System.err.println("unable to parse subset: $e")
            }

        }

        var subKey: String?
        val keyPrefix = "$prefix."
        for (key: String in this.keys) {
            if (key.startsWith(keyPrefix)) {
                subKey = key.substring(keyPrefix.length)
                // Each matching key loses the prefix and its '.': under prefix "a.b", key "a.b.x"
                // becomes "x".
                subset.put(subKey, this[key])
            }
        }

        return subset
    }

    fun getStringList(keyString: String): List<String> {
        var index = 0
        val vector = ArrayList<String>()
        val useKey = "$keyString."
        do {
            // This stops at the first missing index. put(name, List) skips null elements without
            // using up an index, so that path leaves no gaps.
            val value = this.getString("${useKey}$index") ?: return vector

            vector.add(value)
            index++

        } while (true)
    }

    @Throws(IOException::class)
    fun readSet(source: BufferedSource): Boolean {
        // readSet overloads parse line by line. readSetByByte is a separate byte-level parser.
        return readSetByLine(source)
    }

    /**
     * Reads a single line from source and parses it into this record.
     *
     * @return false if the source has no line to read
     */
    @Throws(IOException::class)
    fun readSetByLine(source: BufferedSource): Boolean {
        this.clear()
        this.label = ""
        // readUtf8Line strips the line terminator, including a '\r' before the '\n'. A literal
        // '\r' in data is written as %0D, so it is not lost here. This returns false only when
        // source has nothing left to read.
        val line = source.readUtf8Line() ?: return false

        val strip = line.trimStart()

        // If the line has no ':', the label is "" and the whole line is read as fields, because
        // substringAfter returns the full string when the delimiter is missing.
        this.label = unescapeSpecialCharacters(strip.substringBefore(':', ""))
        // Splitting happens before unescaping, so an escaped '&' (%26) or '=' (%3D) inside a name
        // or value does not split a field. An empty field list adds no field.
        if (strip.substringAfter(':').isEmpty()) return true
        val tokens = strip.substringAfter(':').split('&')
        tokens.forEach { pair ->
            val key = unescapeSpecialCharacters(pair.substringBefore('=')).intern()
            val value = unescapeSpecialCharacters(pair.substringAfter('=', ""))
            this.put(key, value)
        }

        return true
    }

    fun getSublist(prefix: String): List<SyncRecord> {
        var index = 0
        var subrecord: SyncRecord
        val stateList = ArrayList<SyncRecord>()
        do {
            // The list ends at the first index whose subset is empty, so it depends on contiguous
            // indices as put(name, List) writes them. An element stored as an empty map also ends
            // the list there.
            subrecord = this.getSubset("$prefix.$index")
            index++

            if (subrecord.size <= 0) {
                return stateList
            }

            stateList.add(subrecord)
        } while (true)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        val result = this[key] ?: return defaultValue

        return try {
            // toInt does not trim, so " 5" or "5.0" return defaultValue. Any failure, not only a
            // format error, also gives the default.
            result.toInt()
        } catch (t: Throwable) {
            defaultValue
        }
    }

    fun getInt(key: String): Int? {
        val value = this[key] ?: return null

        return try {
            value.toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * If the String value is of the form xx,xx,xx, returns an array containing
     * the xx integer values.
     *
     * @return an empty array if the key is not found, otherwise an int[] containing a
     * parsed int for each entry. If parsing fails on a particular entry, the value for
     * that field will default to 0.
     */
    fun getIntArray(key: String): IntArray {
        val result = this[key] ?: return IntArray(0)

        val values = IntArray(StringUtils.countFields(result, ','))
        for (i: Int in values.indices) {
            try {
                // Each comma-separated field is parsed on its own, so one bad field becomes 0
                // without affecting the others.
                values[i] = StringUtils.fieldIndex(result, ',', i).toInt()
            } catch (t: Throwable) {
                values[i] = 0
            }
        }

        return values
    }

    fun getLong(key: String, defaultValue: Long): Long {
        val result = this[key] ?: return defaultValue

        return try {
            result.toLong()
        } catch (t: Throwable) {
            defaultValue
        }

    }

    fun getLong(key: String): Long? {
        val value = this[key] ?: return null

        return try {
            value.toLong()
        } catch (e: NumberFormatException) {
            null
        }

    }

    fun getDouble(key: String, defaultValue: Double): Double {
        val result = this[key] ?: return defaultValue

        return try {
            result.toDouble()
        } catch (t: Throwable) {
            defaultValue
        }

    }

    fun getDouble(key: String): Double? {
        val result = this[key] ?: return null

        return try {
            result.toDouble()
        } catch (t: Throwable) {
            null
        }

    }

    /**
     * @param defaultValue defaultValue value to return if no getBoolean value can be
     * found (this can be the case if the value is non-null but has
     * no boolean-equivalent, such as "N/A", or "Blue")
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val result = this[key] ?: return defaultValue

        return Companion.getBoolean(result, defaultValue)
    }

    /**
     * Returns a boolean equivalent of the value for `key`, or null if no boolean equivalent
     * can be determined.
     *
     * @return a boolean equivalent of the value for `key`, or null if no boolean equivalent
     * can be determined.
     */
    fun getBoolean(key: String): Boolean? {
        val value = this[key] ?: return null

        return Companion.getBoolean(value)
    }

    /**
     * Produces a shallow copy of this SyncRecord instance (entry Strings are not cloned as they are immutable).
     */
    public override fun clone(): SyncRecord {
        // This builds a plain SyncRecord instead of calling super.clone(), so a subclass instance
        // clones to the base type. Values are shared, immutable Strings.
        val theClone = SyncRecord()
        theClone.label = this.label
        theClone.putAll(this)
        return theClone
    }

    /**
     * @param defaultValue - value to return if key is not found is 'null'
     */
    fun getString(key: String, defaultValue: String?): String? {
        val result = this[key]
        return result ?: defaultValue
    }

    fun getStringWithDefault(key: String, defaultValue: String): String {
        var result = get(key)
        if (result == null) {
            result = defaultValue
        }
        return result
    }

    /**
     * @return - null if it's not found
     */
    fun getString(key: String): String? {
        return this[key]
    }

    /**
     * @param defaultValue - value to return if key is not found is 'null'
     */
    fun getStr(key: String, defaultValue: String?): String? {
        return this.getString(key, defaultValue)
    }

    /**
     * Returns the String format of this SyncRecord data, as it would appear in a real file,
     * terminated with a newline.
     */
    fun writeToString(): String {
        // The buffer is read as UTF-8, matching the writeUtf8 calls in writeSet.
        return this.getBuffer().readString(standardCharset)
    }

    /**
     * Equivalent to calling SyncRecord.writeToString().getBytes(standardCharset).
     */
    @Throws(IOException::class)
    fun writeToBytes(): ByteArray {
        val infoWriter = Buffer()
        writeSet(infoWriter)
        infoWriter.flush()
        infoWriter.close()
        return infoWriter.readByteArray()
    }

    fun getBuffer(): Buffer {
        val buffer = Buffer ()
        this.writeSet(buffer)
        return buffer
    }

    /**
     * Returns a string that's like writeToString(), but excludes the newline
     * ending character
     */
    override fun toString(): String {
        val str = writeToString()
        // writeSet always ends with '\n', so dropping the last character removes exactly that
        // newline.
        return str.substring(0, str.length - 1)
    }

    /**
     * Returns a multi-line String representing this state, starting with the
     * state's label (if any) and followed by its fields and values, one per line.
     */
    fun toMultilineHumanReadableString(): String {
        val sb = StringBuilder()
        val label = this.label
        if (label.isNotEmpty()) {
            sb.append(label).append("\n")
        }

        var value: String?
        val sorted = ArrayList<String>(this.keys)
        // Keys are sorted so this output is stable, unlike the HashMap order used by writeSet.
        sorted.sort()

        for (key: String in sorted) {
            sb.append(key).append(": ")
            value = this.getString(key)
            sb.append(value).append('\n')
        }

        return sb.toString()
    }

    /**
     * Convenience method for decoding a hex string encoded with SyncRecord.put(String,byte[]).
     * <p>For example:
     * <pre>
     * status.put("SSID", byteArrayValue);
     * ...
     * // later
     * byte[] ssidBytes = status.getByteArray("SSID");
     * </pre>
     *
     *
     * The values of the Strings are decoded into binary byte arrays.
     * @return a decoded byte array, or null if the key is not found.
     */
    fun getByteArray(key: String): ByteArray? {
        val result = this[key]
        return if (result == null) null else StringUtils.decodeHex(result)
    }

    companion object {
        @JvmStatic
        val standardCharset: Charset = Charsets.UTF_8

        val newlineByte: Byte = 10
        val linefeedByte: Byte = 13
        val colonByte: Byte = 58
        val equalsByte: Byte = 61
        val ampersandByte: Byte = 38
        private val HEX = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

        @JvmStatic
        fun createFrom(list: List<*>): SyncRecord {
            val state = SyncRecord()
            list.fold(0, { index: Int, member: Any? ->
               when (member) {
                is Map<*, *> -> {
                     // Nested maps and lists become SyncRecords flattened under the member's
                     // index. For example, ["x", {"k": "v"}] gives "0"="x" and "1.k"="v".
                     state.put(index.toString(), createFrom(member))
                 }
                 is List<*> -> {
                     state.put(index.toString(), createFrom(member))
                 }
                 else -> {
                     state.put(index.toString(), member.toString())
                 }
               }

                // Every member uses up an index, unlike in put(name, List).
                index + 1
            })
            return state
        }

        @JvmStatic
        fun createFrom(map: Map<*, *>): SyncRecord {
            val state = SyncRecord()
            var v: Any?
            for (key: Any? in map.keys) {
                v = map[key]
                // As in putAllFromMap, each smart cast picks a different put overload, so the
                // branches are not interchangeable.
                if (v is List<*>) {
                    state.put(key.toString(), v)
                } else if (v is Map<*, *>) {
                    state.put(key.toString(), v)
                } else {
                    state.put(key.toString(), v)
                }
            }

            return state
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
         * Interprets buf by decoding potentially escaped entries. The decoding is done in place,
         * so the contents of buf are modified.
         */
        fun unescapeAndDecodeUTF8(buf: ByteArray, offset: Int, length: Int): String {
            var strLen = length
            var strLoc = offset
            var b: Byte = 0
            var i = offset
            while (i < offset + length) {
                b = buf[i]
                // A '%' is decoded only when two more bytes follow it in buf. The decoded byte
                // goes to strLoc, which never passes i, so compacting toward offset never
                // overwrites bytes still to be read. For example, "a%3Db" becomes 'a','=','b', and
                // strLen drops from 5 to 3.
                if (b == '%'.code.toByte() && i + 2 < buf.size) {
                    buf[strLoc] = decodeHexBytes(buf[++i], buf[++i])
                    strLoc++
                    strLen -= 2
                } else {
                    buf[strLoc] = b
                    strLoc++
                }

                i++
            }

            // Only the compacted prefix of length strLen is decoded. The bytes after it in buf are
            // left over from the escaped form.
            return buf.commonToUtf8String(offset, offset + strLen)
        }

        /**
         * Unescapes all of the characters in sb, returning the decoded String and
         * resetting sb's length to zero.
         */
        private fun unescapeAndReset(sb: StringBuilder): String {
            var strLen = sb.length
            var bufLoc = 0
            val buf = ByteArray(strLen)
            var ch1: Char
            var ch2: Char

            var strLoc = 0
            while (strLoc < strLen) {
                ch2 = sb[strLoc]
                if (ch2 == '%' && strLoc + 2 < strLen) {
                    ch1 = sb[strLoc + 1]
                    ch2 = sb[strLoc + 2]
                    ch2 = decodeHexChar(ch1, ch2)
                    sb.setCharAt(strLoc, ch2)
                    sb.delete(strLoc + 1, strLoc + 3)
                    strLen -= 2
                }

                buf[bufLoc] = ch2.code.toByte()
                bufLoc++
                strLoc++
            }

            sb.setLength(0)
            return String(buf, 0, bufLoc, Charsets.UTF_8)
        }

        /**
         * Decodes the given ch1 and ch2 characters. The characters provided are
         * assumed to be characters in the range '0'-'9', 'A'-'Z', 'a'-'z'. If the
         * characters are passed with incorrect values, the value returned is
         * unspecified, but may be an unexpected character. This method does not throw
         * exceptions.
         *
         * @param ch1 the first character, or high 4 bits
         * @param ch2 the second character, or low 4 bits
         * @return the character represented by the 8 bits given by ch1 and ch2
         */
        private fun decodeHexChar(ch1: Char, ch2: Char): Char {
            var ch1 = ch1
            var ch2 = ch2
            ch1 = if (ch1 in '0'..'9') {
                (ch1 - '0').toChar()
            } else if (ch1 in 'a'..'z') {
                (ch1 - 'a' + 10).toChar()
            } else {
                (ch1 - 'A' + 10).toChar()
            }

            ch2 = if (ch2 in '0'..'9') {
                (ch2 - '0').toChar()
            } else if (ch2 in 'a'..'z') {
                (ch2 - 'a' + 10).toChar()
            } else {
                (ch2 - 'A' + 10).toChar()
            }

            // This uses the same mapping as decodeHexBytes, on chars. For example, "26" gives (2
            // shl 4) or 6 = 38, the code for '&'.
            val value = ch1.code shl 4 or ch2.code
            return value.toChar()
        }

        private fun decodeHexBytes(ch1: Byte, ch2: Byte): Byte {
            val i1: Int = if (ch1 >= '0'.code.toByte() && ch1 <= '9'.code.toByte()) {
                ch1 - '0'.code.toByte()
            } else if (ch1 >= 'a'.code.toByte() && ch1 <= 'z'.code.toByte()) {
                ch1 - 'a'.code.toByte() + 10
            } else {
                ch1 - 'A'.code.toByte() + 10
            }

            val i2: Int = if (ch2 >= '0'.code.toByte() && ch2 <= '9'.code.toByte()) {
                ch2 - '0'.code.toByte()
            } else if (ch2 >= 'a'.code.toByte() && ch2 <= 'z'.code.toByte()) {
                ch2 - 'a'.code.toByte() + 10
            } else {
                ch2 - 'A'.code.toByte() + 10
            }

            // Each byte maps '0'-'9' to 0-9 and 'a'-'z' to 10 and up. Anything else is treated as
            // 'A'-'F'. For "3D" this gives (3 shl 4) or 13 = 61, the byte for '='.
            return ((i1 shl 4) or i2).toByte()
        }

        /**
         * Escapes all special characters in str using the % convention.
         */
        private fun escapeSpecialCharacters(str: String): String {
            val newStr = StringBuilder()
            val length = str.length
            var ch: Char
            for (i in 0..length - 1) {
                ch = str[i]
                // '\n' and '\r' are escaped so a value never ends the line early, and '&' and '='
                // so it never splits a field. '%' itself is escaped, so every '%' in the output
                // starts an escape.
                when (ch) {
                    '\n' -> newStr.append("%0A")
                    '\r' -> newStr.append("%0D")
                    '%' -> newStr.append("%25")
                    '&' -> newStr.append("%26")
                    ';' -> newStr.append("%3B")
                    '=' -> newStr.append("%3D")
                    '?' -> newStr.append("%3F")
                    else -> newStr.append(ch)
                }
            }

            return newStr.toString()
        }

        /**
         * Returns the boolean equivalent of stringValue, or defaultValue if none can be determined.
         */
        fun getBoolean(stringValue: String?, defaultValue: Boolean): Boolean {
            val result = getBoolean(stringValue)
            return result ?: defaultValue
        }

        /**
         * Parses the string as a long integer.
         *
         * @return the parsed value, or null if the string is null, blank or not a valid long
         */
        fun getLong(stringValue: String?): Long? {
            stringValue ?: return null
            // Blank input gives null. Whitespace is not trimmed before toLong, so " 5" also gives
            // null.
            if (stringValue.isBlank()) {
                return null
            }

            return try {
                stringValue.toLong()
            } catch (t: NumberFormatException) {
                null
            }
        }

        fun getBoolean(stringValue: String?): Boolean? {
            stringValue ?: return null

            val value = stringValue.trimStart()
            if (value.isEmpty()) {
                return null
            }

            // Only the first non-blank character counts. "true", "Yes" and "1" are all true, "
            // no" is false, and "maybe" gives null.
            return when (value[0]) {
                'n', 'N', '0', 'F', 'f' -> false
                'y', 'Y', '1', 'T', 't' -> true
                else -> null
            }
        }

        /**
         * De-escapes all occurrences of % followed by two HEX characters
         */
        private fun unescapeSpecialCharacters(str: String): String {
            val sb = StringBuilder()
            val strLen = str.length
            var ch1: Char
            var ch2: Char = '\u0000'

            var strLoc = 0
            while (strLoc < strLen) {
                ch2 = str[strLoc]
                // A '%' is decoded only when two characters follow it. Otherwise it is copied
                // unchanged, so a trailing "%4" stays "%4".
                if (ch2 == '%' && strLoc + 2 < strLen) {
                    ch1 = str[strLoc + 1]
                    ch2 = str[strLoc + 2]
                    ch2 = decodeHexChar(ch1, ch2)
                    sb.append(ch2)
                    // This skips the two hex digits; the loop's own increment then moves past the
                    // '%'.
                    strLoc += 2
                } else {
                    sb.append(ch2)
                }

                strLoc++
            }

            return sb.toString()
        }

        /**
         * Writes str to out with its special characters escaped.
         */
        @Throws(IOException::class)
        private fun writeEscapedTxt(out: BufferedSink, str: String) {
            val encodedStr = escapeSpecialCharacters(str)
            out.writeUtf8(encodedStr)
        }
    }

}

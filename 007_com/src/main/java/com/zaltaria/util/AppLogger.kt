/*
 * Writes messages, errors and object dumps to standard error when the logger is enabled,
 * optionally prefixed with the time from logTimeFormat. The fluent setters return the same
 * instance so a logger can be configured in one chain. Enable changes are logged through
 * AppDebug.ALL and, unless suppressed, passed on to AppDebug listeners. stringForObject builds the
 * text for logObject, recursing into arrays, lists and maps up to a depth limit and reading other
 * objects' public fields and getters by reflection.
 */
package com.zaltaria.util

import java.util.Date

class AppLogger(val id: String, isEnabled: Boolean = false) {

    /**
     * Only setEnabled can change this, so every change gets logged and reported to listeners.
     */
    var isEnabled: Boolean = isEnabled
        private set

    var showTimestamps = true

    var includeInEnableAll = true
    var friendlyName: String = id

    var allowToggling = true
        private set

    @JvmOverloads
    fun setEnabled(enable: Boolean, notify: Boolean = true): AppLogger {
        // the "ALL" logger always stays enabled
        val newValue = id == "ALL" || enable
        // Setting the current value does nothing. Calling setEnabled(false) on "ALL" computes
        // true, so an already enabled ALL logger stays silent.
        if (newValue != isEnabled) {
            isEnabled = newValue
            val newValueStr = if (newValue) "Enabled" else "Disabled"
            AppDebug.ALL?.log("Log setting '$id' has been changed to: $newValueStr")
            // Passing notify=false skips AppDebug.notifyListeners, so a caller changing several
            // loggers can notify once afterwards.
            if (notify) {
                AppDebug.notifyListeners()
            }
        }
        return this
    }

    fun friendlyName(name: String): AppLogger {
        this.friendlyName = name
        return this
    }

    fun allowTogglingInUI(enableToggling: Boolean): AppLogger {
        allowToggling = enableToggling
        return this
    }

    fun setTimestamps(showTimestamps: Boolean): AppLogger {
        this.showTimestamps = showTimestamps
        return this
    }

    fun log(message: String? = null,
            error: Throwable? = null,
            lazyMessage: (() -> String)? = null,
            showTimestamp: Boolean = showTimestamps) {
        // This returns before lazyMessage runs, so a disabled logger never pays to build the text.
        if (!isEnabled)
            return

        var msgString = if (message != null) message else "<no message>"
        // When both are given, lazyMessage wins over message.
        if (lazyMessage != null)
            msgString = lazyMessage!!()

        if (showTimestamp) {
            System.err.println("${logTimeFormat.format(Date())}$msgString")
        } else {
            System.err.println(msgString)
        }
        // The stack trace is printed after the message line, on the same stream.
        if (error != null) {
            System.err.println("Error: ${error.localizedMessage}")
            error.printStackTrace(System.err)
        }
    }

    /**
     * These overloads give fixed signatures for the named-argument combinations, falling back to
     * the showTimestamps property when no timestamp flag is passed.
     */
    fun log(message: String) = log(message, null, showTimestamp = showTimestamps)
    fun log(message: String, error: Throwable) = log(message, error, null)
    fun log(message: String, error: Throwable, showTimestamp: Boolean) = log(message, error, null, showTimestamp)
    fun log(lazyMessage: () -> String) = log(lazyMessage = lazyMessage, showTimestamp = showTimestamps)
    fun log(lazyMessage: () -> String, error: Throwable) = log(null, error, lazyMessage)
    fun log(lazyMessage: () -> String, error: Throwable, showTimestamp: Boolean) = log(null, error, lazyMessage, showTimestamp)
    fun log(error: Throwable) = log(error = error, showTimestamp = showTimestamps)

    @JvmOverloads
    fun stringForObject(obj: Any?,
                        newlines: Boolean = false,
                        linePrefix: String = "",
                        maxLevels: Int = 3,
                        includeGetters: Boolean = false): String {

        if (obj == null)
            return "<null>"

        // Prefixes matter only in newline mode, and each nested level adds two spaces. For
        // example, linePrefix "" gives children the prefix "\n  ".
        val linePrefix = if (newlines) linePrefix else ""
        val nextMaxLevels = maxLevels - 1
        val nextPrefix = if (newlines) "\n$linePrefix  " else linePrefix
        val thisPrefix = if (newlines) "\n$linePrefix" else linePrefix

        when (obj) {
            is String -> {
                return "\"$obj\""
            }
            is Number -> {
                return obj.toString()
            }
            is Array<*> -> {
                // past the depth limit only the start of the array's identity string is shown
                return if (maxLevels <= 0)
                    obj.toString().substring(0 until 10)
                else
                    obj.joinToString(", ", "[", "]") { stringForObject(it, newlines, nextPrefix, nextMaxLevels, includeGetters) }
            }
            is List<*> -> {
                return if (maxLevels <= 0)
                    "[...]"
                else
                    obj.joinToString(", ", "[", "]") { stringForObject(it, newlines, nextPrefix, nextMaxLevels, includeGetters) }
            }
            is Map<*, *> -> {
                if (maxLevels <= 0)
                    return "{...}"
                // Keys are always rendered on one line without a prefix, while values follow the
                // newline setting.
                return obj.entries.map { stringForObject(it.key, false, "", nextMaxLevels, includeGetters) + " -> " + stringForObject(it.value, newlines, nextPrefix, nextMaxLevels, includeGetters) }.joinToString(", ", "{", "}")
            }
        }

        // Any other object is rendered as its simple class name followed by public fields and
        // getters. Their values use plain toString, not recursion. Without newlines a Point gives
        // "Point: x=1; y=2;".
        val clazz = obj.javaClass
        var s: String = linePrefix + clazz.simpleName + ":"

        try {
            val propertyPrefix = if (newlines) nextPrefix else " "
            val propertySuffix = if (newlines) "" else ";"

            // Field names are recorded here so that a getter for the same property is not shown
            // twice.
            val foundProperties = LinkedHashSet<String>()

            for (field in clazz.fields) {
                try {
                    s += propertyPrefix + field.name + "=" + field.get(obj) + propertySuffix
                    foundProperties.add(field.name)
                } catch (e: Throwable) {
                    // A field that cannot be read is reported to DEBUG, and the remaining fields
                    // are still listed.
                    AppDebug.DEBUG.log("Error checking object properties", e)
                }
            }

            if (includeGetters) {
                // bean-style getters whose property wasn't already shown as a public field
                for (m in clazz.methods) {
                    val name = m.name
                    // Matches no-argument get* methods and no-argument is* methods that return a
                    // primitive boolean. getName becomes "name" and isOpen becomes "open".
                    // Object.getClass also matches, which adds a "class" entry.
                    if (name.startsWith("get") && m.parameterCount == 0 || name.startsWith("is") && m.parameterCount == 0 && m.returnType == Boolean::class.javaPrimitiveType) {
                        var propertyName = if (name.startsWith("get")) name.substring(3) else name.substring(2)
                        propertyName = Character.toLowerCase(propertyName[0]) + propertyName.substring(1)
                        if (!foundProperties.contains(propertyName)) {
                            var propertyValue = m.invoke(obj)
                            s += propertyPrefix + propertyName + "=" + propertyValue + propertySuffix
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // The first failing getter ends the scan, and the text built so far is still returned.
            log("Error calculating log string for object $obj", e)
        }
        return s
    }

    fun logAllStacks() {
        if (!isEnabled)
            return

        // Each live thread is logged with its own header and frames.
        Thread.getAllStackTraces().forEach { thread, stack -> logStack(thread, stack) }
    }

    /**
     * With no arguments this logs the calling thread. A null maxLevels caps output at 100 frames.
     * Each line goes through log, so nothing prints when the logger is disabled.
     */
    fun logStack(thread: Thread = Thread.currentThread(), stack: Array<StackTraceElement> = thread.stackTrace, maxLevels: Int? = null) {
        log { "\"${thread.name}\" ${thread.state}" }
        stack.take(maxLevels ?: 100).forEach { log("\tat ${it}") }
    }

    @JvmOverloads
    fun logObject(message: String?,
                  obj: Any?,
                  newlines: Boolean = false,
                  linePrefix: String = "",
                  maxLevels: Int = 3) {
        // Checking early skips the reflection work in stringForObject when nothing would be
        // printed.
        if (!isEnabled)
            return

        val s = stringForObject(obj, newlines, linePrefix, maxLevels)

        // A null or empty message logs only the object text.
        log(if (message.isNullOrEmpty()) s else "$message: $s")
    }

    fun logObject(obj: Any?, newlines: Boolean = false) {
        logObject(null, obj, newlines, "", 3)
    }

    override fun toString(): String {
        return "AppLogger: id:'$id' isEnabled:$isEnabled showTimestamps:$showTimestamps includeInEnableAll:$includeInEnableAll"
    }
}

/*
 * Unchecked exception for a null argument that keeps the argument's name alongside its message.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.common

class NullArgumentException(message: String?, argumentName: String?) : RuntimeException(createMessage(message, argumentName)) {
    val argumentName: String? = argumentName

    companion object {
        private const val serialVersionUID = -314739253006962423L

        @JvmStatic
        fun throwIfNull(value: Any?, name: String) {
            if (null == value) {
                throw NullArgumentException(null, name)
            }
        }

        /**
         * Both null gives a null message; only a message gives it unchanged; both, such as "bad"
         * and "amount", gives "bad: argumentName=[amount]".
         */
        private fun createMessage(message: String?, argumentName: String?): String? {
            return if (null == message && null == argumentName) {
                null
            } else if (null == message) {
                "The '$argumentName' argument cannot be null"
            } else if (null == argumentName) {
                message
            } else {
                "$message: argumentName=[$argumentName]"
            }
        }
    }
}

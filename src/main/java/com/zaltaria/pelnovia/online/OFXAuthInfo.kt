/*
 * Holds OFX login credentials and an auth type, and converts them to and from a URL-encoded query
 * string for caching. toCacheString writes the type first, then each non-null field under its key,
 * and fromCacheString parses that string into a new instance, so both must keep the same keys.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.util.StringUtils

import java.net.URLEncoder
import java.util.HashMap

open class OFXAuthInfo @JvmOverloads constructor(
        val userId: String?,
        val passwd: String?,
        val extraAuth: String? = null,
        private val sessionCookie: String? = null,
        val authType: Int = AUTH_TYPE_FIXED
) {
    @JvmField
    var cacheKey: String? = null

    /**
     * No-argument form gives a null user and password with the anonymous type.
     */
    constructor() : this(null, null, authType = AUTH_TYPE_ANONYMOUS)

    fun hasExtraAuth() = extraAuth != null

    override fun toString() = toCacheString()

    fun toCacheString(): String {
        val sb = StringBuffer()
        sb.append("type=")
        sb.append(authType)
        if (userId != null) {
            sb.append("&userid=")
            // Encoding keeps any & or = inside a value from splitting the key=value pairs.
            sb.append(URLEncoder.encode(userId))
        }
        if (passwd != null) {
            sb.append("&pass=")
            sb.append(URLEncoder.encode(passwd))
        }
        if (extraAuth != null) {
            sb.append("&extra=")
            sb.append(URLEncoder.encode(extraAuth))
        }
        if (sessionCookie != null) {
            sb.append("&cookie=")
            sb.append(URLEncoder.encode(sessionCookie))
        }
        return sb.toString()
    }

    companion object {
        const val AUTH_TYPE_FIXED = 0
        const val AUTH_TYPE_ONETIME = 1
        const val AUTH_TYPE_HWTOKEN = 2
        const val AUTH_TYPE_ANONYMOUS = 3

        @JvmStatic
        fun fromCacheString(str: String?): OFXAuthInfo? {
            if (str == null) return null
            val params = HashMap<String, String>()
            StringUtils.parseURLParameters(str, params)
            val authTypeStr = params["type"]
            // A non-numeric type such as "type=x" leaves this AUTH_TYPE_FIXED default in place.
            var authType = AUTH_TYPE_FIXED
            try {
                authType = authTypeStr!!.toInt()
            } catch (nfe: NumberFormatException) {
            }
            // Keys missing from the string come back as null fields.
            return OFXAuthInfo(params["userid"], params["pass"], params["extra"], params["cookie"], authType)
        }
    }
}

package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.OnlineAccountProxy
import com.zaltaria.pelnovia.model.OnlineService

/**
 * A class that represents an error message on a FI.
 */
class ErrorMessage @JvmOverloads constructor(
        /** An error code - FI-specific */
        val errorCode: Int,
        /** An error string - FI-specific */
        val errorMessage: String?,
        /** Key for alternative local text */
        val localMessageKey: String?,
        /** an associated FI */
        var fI: OnlineService? = null,
        /** an associated account */
        val account: OnlineAccountProxy? = null) {
    /**
     * Formats as "(code) message [key]", e.g. "(15500) Bad sign-on [k]". The bracket part is
     * dropped when localMessageKey is null. A null errorMessage prints as "null".
     */
    override fun toString(): String {
        return "(" + errorCode + ") " + errorMessage + if (localMessageKey != null) " [$localMessageKey]" else ""
    }

    /**
     * Error codes the code checks for. The 8800xx values sit apart from the OFX range.
     */
    object Codes {
        const val OFX_INVALID_SIGNON_ERRCODE = 15500
        // MD+ : the item ID used to identify a bank connection has expired and needs to be updated.
        const val MDPLUS_ITEM_EXPIRED = 880011
        // MD+ : token no longer valid
        const val INVALID_ACCESS_TOKEN = 880012
        // MD+ :: not ready to complete operation yet, check back later
        const val PRODUCT_NOT_READY = 880013
    }
}

/*
 * Keeps the check-number popup settings as keyed entries in a SyncRecord and exposes them as typed
 * properties. Each getter passes a default for when its key is absent, and each setter writes
 * straight back to the same record. The recents choice is stored as a short string and turned back
 * into the enum by fromString.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord

/**
 * These functions pertain to the model behind the check-number popup list that is displayed when the user clicks on
 * the down arrow next to the check number field in the account register.
 */
class CheckNumSettings {

    enum class IncludeRecentsOption {
        GLOBAL, ACCOUNT, NONE;

        fun stringValue() : String {
            return when(this) {
                GLOBAL -> "global"
                NONE -> "none"
                ACCOUNT -> "acct"
            }
        }

        companion object {
            /**
             * Matching ignores case, and any other text, including null, falls through to ACCOUNT,
             * so unknown stored values read as ACCOUNT.
             */
            fun fromString(str : String?) : IncludeRecentsOption {
                return when {
                    str.equals("global", ignoreCase = true) -> GLOBAL
                    str.equals("none", ignoreCase = true) -> NONE
                    else -> ACCOUNT
                }
            }
        }
    }

    val info : SyncRecord

    constructor() {
        this.info = SyncRecord()
    }

    /**
     * Builds a new record and puts syncInfo's entries into it, so later setters write to this new
     * record rather than to syncInfo.
     */
    constructor(syncInfo: SyncRecord) {
        this.info = SyncRecord()
        this.info.putAll(syncInfo)
    }

    var popupStrings : List<String>
        get() {
            return info.getStringList("list")
        }
        set(popupStrings) {
            info.put("list", popupStrings)
        }

    var includeNextCheckNumber : Boolean
        get() = info.getBoolean("include_nextnum", true)
        set(includeIt) {
            info.put("include_nextnum", includeIt)
        }

    var includePrintCheckMarker : Boolean
        get() = info.getBoolean("include_print", true)
        set(includeIt) {
            info.put("include_print", includeIt)
        }

    /**
     * With no "recents" entry the default "acct" is read, which maps to ACCOUNT.
     */
    var recentsOption : IncludeRecentsOption
        get() = IncludeRecentsOption.fromString(info.getStr("recents", IncludeRecentsOption.ACCOUNT.stringValue()))
        set(includeRecents) {
            info.put("recents", includeRecents.stringValue())
        }

    /**
     * Reads 20 when no "max_recents" entry is stored.
     */
    var maximumRecents : Int
        get() = info.getInt("max_recents", 20)
        set(maxNumber) {
            info.put("max_recents", maxNumber)
        }

}

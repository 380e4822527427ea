package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord

/**
 * A set of {@link SyncRecord} values that provide settings for how the
 * check numbering dialog operates.
 */
class CheckNumSettings {

	/**
	 * Every setting is stored under a string key in this record. Getters and setters must use the
	 * same key.
	 */
	val info = SyncRecord()

	constructor() {}

	constructor(syncInfo: SyncRecord) {
		// Starts from the entries of the given record.
		info.putAll(syncInfo)
	}

	/**
	 * Returns a list of strings that represent the number popup.
	 *
	 * @return  A list of strings as Java String
	 */
	fun getPopupStrings(): List<String>? {
		return info.getStringList("list")
	}

	/**
	 * Returns whether the "next number" option should be displayed in the list of numbers on the
	 * Check Number popup window.
	 *
	 * @return  true to enable this "next number" item
	 */
	fun getIncludeNextCheckNumber(): Boolean {
		// Defaults to true when the key is absent.
		return info.getBoolean("include_nextnum", true)
	}

	/**
	 * Returns whether the "Print a check" option should be displayed in the list of numbers on the
	 * Check Number popup window.
	 *
	 * @return  true to enable this "print a check" item
	 */
	fun getIncludePrintCheckMarker(): Boolean {
		// Defaults to true when the key is absent.
		return info.getBoolean("include_print", true)
	}

	/**
	 * Returns when to include recently used check numbers.
	 */
	fun getRecentsOption(): IncludeRecentsOption {
		// A missing or unrecognised value falls back to ACCOUNT.
		return IncludeRecentsOption.fromString(info.getStr("recents", IncludeRecentsOption.ACCOUNT.stringValue()))
	}

	/**
	 * Returns the maximum number of recently used check numbers to include.
	 */
	fun getMaximumRecents(): Int {
		// Defaults to 20 when the key is absent.
		return info.getInt("max_recents", 20)
	}

	fun setPopupStrings(popupStrings: List<String>?) {
		info.put("list", popupStrings)
	}

	fun setIncludeNextCheckNumber(includeIt: Boolean) {
		info.put("include_nextnum", includeIt)
	}

	fun setIncludePrintCheckMarker(includeIt: Boolean) {
		info.put("include_print", includeIt)
	}

	fun setRecentsOption(includeRecents: IncludeRecentsOption) {
		info.put("recents", includeRecents.stringValue())
	}

	fun setMaximumRecents(maxNumber: Int) {
		info.put("max_recents", maxNumber)
	}

	enum class IncludeRecentsOption {
		GLOBAL,
		ACCOUNT,
		NONE;

		/**
		 * These strings are what gets stored. Changing one makes older saved values read back as
		 * ACCOUNT.
		 */
		fun stringValue(): String {
			when (this) {
				GLOBAL -> return "global"
				ACCOUNT -> return "acct"
				NONE -> return "none"
			}
			return "acct"
		}

		companion object {
			/**
			 * Matching ignores case. Null or any other text gives ACCOUNT.
			 */
			fun fromString(str: String?): IncludeRecentsOption {
				if (str.equals("global", true))
					return GLOBAL
				if (str.equals("none", true))
					return NONE
				return ACCOUNT
			}
		}
	}
}

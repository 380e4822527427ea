/*
 * Lists the compounding frequencies, maps each one to a resource key for display, and turns a
 * stored integer back into a type by its declaration position.
 */
package com.zaltaria.pelnovia.model

enum class CompoundingType {
    DAILY,
    WEEKLY,
    MONTHLY,
    ANNUALLY,
    QUARTERLY;

    val resourceKey: String
        get() {
            when (this) {
                CompoundingType.DAILY
                -> return "r_daily"

                CompoundingType.WEEKLY
                -> return "r_weekly"

                CompoundingType.MONTHLY
                -> return "r_monthly"

                CompoundingType.ANNUALLY
                -> return "r_annually"

                CompoundingType.QUARTERLY
                -> return "bdgt_int_q"
            }
        }

    companion object {

        const val CONFIG_KEY = "compounding"

        @JvmField
        val DEFAULT = DAILY

        /**
         * Matches on ordinal, so reordering the constants changes what stored numbers mean;
         * out-of-range values fall back to DAILY.
         */
        @JvmStatic
        fun fromInt(value: Int): CompoundingType {
            for (type in CompoundingType.values()) {
                if (type.ordinal == value) {
                    return type
                }
            }
            return DEFAULT
        }
    }
}

/*
 * Lists the kinds of investment transaction, groups them with small predicates, and gives each a
 * short string ID that can be looked up again. Display names come from a replaceable callback. The
 * companion fills an ID-to-type map once, when the class is initialized, so txnTypeForStringID can
 * turn a stored ID back into a constant.
 */
package com.pelnovia.apps.md.model

enum class InvestTxnType {
    BUY,
    SELL,
    BUY_XFER,
    SELL_XFER,
    BANK,
    DIVIDEND,
    SHORT,
    COVER,
    DIVIDENDXFR,
    MISCINC,
    MISCEXP,
    DIVIDEND_REINVEST;

    fun isBuy() = this == BUY || this == BUY_XFER
    fun isSell() = this == SELL || this == SELL_XFER
    /**
     * Counts the reinvest and transfer variants as dividends too, so all three dividend constants
     * answer true.
     */
    fun isDividend() = this == DIVIDEND || this == DIVIDEND_REINVEST || this == DIVIDENDXFR

    /**
     * Each read calls the current descriptionCallback, so replacing the hook changes the text of
     * every later read.
     */
    val shortDescription: String get() = descriptionCallback(this, true)
    val description: String get() = descriptionCallback(this, false)

    /**
     * IDs must stay unique; if two constants shared one, the lookup map would keep only the later
     * one.
     */
    val idString: String
        get() = when (this) {
            BUY -> "buy"
            BUY_XFER -> "buyx"
            SELL -> "sell"
            SELL_XFER -> "sellx"
            DIVIDEND -> "div"
            DIVIDEND_REINVEST -> "divr"
            DIVIDENDXFR -> "divx"
            BANK -> "bank"
            SHORT -> "short"
            COVER -> "cover"
            MISCINC -> "inc"
            MISCEXP -> "exp"
        }

    fun getIDString(): String = idString

    /** The resource keys of the short and the long name: "invst_txntype_" / "invst_txntypel_" and the ordinal. */
    fun getResourceKey(): String = "invst_txntype_$ordinal"
    /**
     * The keys depend on ordinal, so reordering the constants changes them; BANK, at ordinal 4,
     * gives "invst_txntype_4".
     */
    fun getLongResourceKey(): String = "invst_txntypel_$ordinal"

    companion object {
        @JvmField val DEFAULT = BANK
        /**
         * Holds all 12 constants, but in a display order that differs from the declaration order.
         */
        @JvmField val ALL_TXN_TYPES = arrayOf(
            BUY, BUY_XFER, SELL, SELL_XFER,
            DIVIDEND, DIVIDEND_REINVEST, DIVIDENDXFR,
            SHORT, COVER, MISCINC, MISCEXP, BANK
        )

        // Hook that lets the description texts be supplied from outside (e.g. localized)
        @JvmStatic
        var descriptionCallback: (InvestTxnType, Boolean) -> String = { txnType, isShort ->
            when (txnType) {
                BUY -> if (isShort) "Buy" else "Buy Shares"
                BUY_XFER -> if (isShort) "BuyXfr" else "Buy shares with funds from another account"
                SELL -> if (isShort) "Sell" else "Sell Shares"
                SELL_XFER -> if (isShort) "SellXfr" else "Sell shares and put resulting funds into another account"
                DIVIDEND -> if (isShort) "Div" else "Dividend"
                DIVIDEND_REINVEST -> if (isShort) "DivReinvest" else "Dividend reinvestment"
                DIVIDENDXFR -> if (isShort) "DivXfr" else "Dividend with funds going to another account"
                BANK -> if (isShort) "Xfr" else "Transfer funds to/from another account"
                SHORT -> if (isShort) "Short" else "Short Sell"
                COVER -> if (isShort) "Cover" else "Buy to Cover"
                MISCINC -> if (isShort) "MiscInc" else "Miscellaneous income for a security"
                MISCEXP -> if (isShort) "MiscExp" else "Miscellaneous expense for a security"
            }
        }

        /**
         * Declared before the init block, so the map exists when the loop fills it.
         */
        private val ALL_TYPES_BY_ID = HashMap<String, InvestTxnType>()
        init {
            for (type in InvestTxnType.values()) {
                ALL_TYPES_BY_ID[type.idString] = type
            }
        }

        @JvmStatic
        fun txnTypeForStringID(typeID: String?): InvestTxnType? {
            // A null or unknown ID gives null; the match is case-sensitive, so "divr" finds
            // DIVIDEND_REINVEST but "DIVR" finds nothing.
            return if (typeID == null) null else ALL_TYPES_BY_ID[typeID]
        }
    }
}

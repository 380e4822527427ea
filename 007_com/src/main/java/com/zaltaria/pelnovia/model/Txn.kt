package com.zaltaria.pelnovia.model

/**
 * Interface representing an effective transaction.
 */
interface Txn {

    /**
     * When this object was initially entered.  As a unix time stamp (converted to ms)
     */
    val dateEntered : Long

    /**
     * The date of this transaction as an int, taken as 'YYYYMMDD'
     */
    val dateInt : Int

    val taxDateInt : Int

    /**
     * In SplitTxn this is splitAmount, and in its flipped view it is parentAmount.
     */
    val value: Long

    val txnValue: CurrencyAmount

    val otherValue: CurrencyAmount

    /**
     * Returns the parent transaction for this txn view.  If this view is of
     * the top-level parent transaction, and not a split, this should be a reference
     * to itself.
     *
     * @return the parent of this txn view.
     */
    val parentTxn: ParentTxn

    /**
     * SplitTxn and its flipped view always report 1 here.
     */
    val otherTxnCount: Int

    /**
     * Returns the other txn for this transaction.  This will depend on the context of this object.
     * If this object is a ParentTxn, then this returns the split.  If this object is a SplitTxn, then
     * this returns the parent.  If this is a summation object, this will return the component at the
     * given index.
     * @param i   this value is ignored, unless this object is a summation of several contributing transactions.
     */
    fun getOtherTxn(i:Int): AbstractTxn?

    fun isTransferTo(acct: Account?): Boolean

    /**
     * This may be null, so callers must check before using it.
     */
    val otherSideAccount: Account?

    val transferType : String?

    val account : Account

    val keywords : List<String>

    /**
     * For a split these are the parent's keywords, and for the flipped view they are the split's
     * keywords.
     */
    val otherKeywords : List<String>

    val description : String

    /**
     * Kept alongside clearedStatus; the flipped view forwards both to the parent.
     */
    @Deprecated("Please use clearedStatus")
    var status : Byte

    var clearedStatus : AbstractTxn.ClearedStatus

    @Deprecated("Please use clearedStatus.character")
    val statusChar: Char

    val checkNumber: String

    val checkNumAsInt: Int

    var isNew: Boolean

    /**
     * The flipped view forwards parameters to its parent transaction.
     */
    fun getParameter(parameterName: String): String?

    fun getParameter(parameterName: String, defaultStr: String?): String?

    fun getEntryAmount() : CurrencyAmount?
}

package com.zaltaria.pelnovia.model

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.StringUtils
import java.text.NumberFormat
import java.util.Locale

/**
 * Transaction search that looks for a text or amount value in one field, or in all fields, of a transaction.
 */
class GenericTxnSearch @JvmOverloads constructor(field: Field, value: String, checkBothSides: Boolean, dateFormat: CustomDateFormat,
    decimalChar: Char = defaultLocaleDecimalChar
) : com.zaltaria.pelnovia.model.TxnSearch {
    private val field: Field
    private var value: String
    private val checkBothSides: Boolean
    private var amountStr = ""
    private val dateFormat: CustomDateFormat
    private var isQuoted = false
    private val decimalChar: Char

    /* set when the search text names an investment action */
    private var investActionSearch: InvestActionTxnSearch? = null

    /**
     * checkBothSides is always true and amountStr stays empty, so Field.ANY searches text and
     * dates only.
     */
    constructor(field: Field, value: String = "", dateFormat: CustomDateFormat): this(field, value, true, dateFormat) {}

    @JvmOverloads
    constructor(field: Field, value: String, decimalChar: Char, dateFormat: CustomDateFormat, isQuoted: Boolean = false): this(field, value, true, dateFormat, decimalChar) {
        // isQuoted turns amount matching from substring into whole-string equality after trimming.
        this.isQuoted = isQuoted
        if (field == Field.ANY) {
            // amountStr is filled only here and only for Field.ANY. The other constructors leave
            // it empty, which skips every amount and integer-date check in matches().
            amountStr = StringUtils.stripNonNumbers(value, decimalChar).trim()
            // Now we want to set it back into something that can be parsed using normal Java number APIs
            // that is, with a '.' as the decimal separator
            if (decimalChar != '.') {
                // For example, "12,5" with ',' as decimalChar becomes "12.5".
                amountStr = amountStr.replace(decimalChar, '.')
            }
        }
    }

    /**
     * Finds whether the given account's full name contains the search value
     */
    private fun matches(acct: Account?): Boolean {
        return acct != null && acct.fullAccountName.uppercase(Locale.getDefault()).contains(value)
    }

    /**
     * Finds whether the given string contains the search value
     */
    private fun matches(str: String?): Boolean {
        return str != null && str.uppercase(Locale.getDefault()).contains(value)
    }

    private fun matchesInvestActionField(txn: Txn): Boolean {
        if (investActionSearch != null) {
            return investActionSearch!!.matches(txn)
        }
        return false
    }

    override fun matches(txn: Txn): Boolean {
        when (field) {
            // With several other sides, their accounts are searched only when checkBothSides is
            // set; otherwise the transaction never matches.
            Field.ACCOUNT -> return when (txn.otherTxnCount) {
                0 -> {
                    false
                }
                1 -> {
                    matches(txn.getOtherTxn(0)?.account)
                }
                else -> {
                    if (checkBothSides) {
                        var i = txn.otherTxnCount - 1
                        while (i >= 0) {
                            if (matches(txn.getOtherTxn(i)?.account)) {
                                return true
                            }
                            --i
                        }
                        false
                    } else {
                        false
                    }
                }
            }

            Field.CHECKNUM -> {
                // Only the first other side's check number is searched.
                return matches(txn.getOtherTxn(0)?.checkNumber)
            }

            Field.PAYEE -> {
                // if either side matches, we consider it a match
                var matchFound = matches(txn.description)
                if (!matchFound) {
                    // check the other transaction as well
                    matchFound = matches(txn.getOtherTxn(0)?.description)
                } else {
                    // we found a match, so we're done
                    return true
                }
                // we still didn't find a match; if we can check both sides, let's do so
                if (!matchFound && checkBothSides && txn.otherTxnCount > 1) {
                    for (i in 0 until txn.otherTxnCount) {
                        matchFound = matches(txn.getOtherTxn(i)?.description)
                        if (matchFound) {
                            break
                        }
                    }
                }
                return matchFound
            }

            Field.ANY_TEXT, Field.ANY -> {
                if (field == Field.ANY) {
                    if (amountStr.isNotEmpty()) {
                        // check the dates
                        val cDate = txn.dateInt
                        // The raw integer date's digits, not the formatted date, are searched with
                        // the numeric text.
                        val dt = cDate.toString()
                        if (dt.contains(amountStr)) {
                            return true
                        }
                        val acctCurrency = txn.account.currencyType
                        var amount = acctCurrency.format(txn.value, '.')
                        // check quoted string first
                        if (isQuoted) {
                            // don't match the negative just because the user chose to show in quotes
                            if (!amountStr.contains("-")) {
                                // A quoted search must equal the whole formatted amount. The sign
                                // is dropped unless the search has one, so quoted "12.50" still
                                // matches an amount of -12.50.
                                amount = amount.replace("-", "")
                            }
                            if (amount.trim() == amountStr) {
                                return true
                            }
                        } else if (amount.contains(amountStr)) {
                            return true
                        }
                        // check the other side(s) of the transaction
                        val isSplit = txn.otherTxnCount > 1
                        var i = txn.otherTxnCount - 1
                        while (i >= 0) {
                            val child = txn.getOtherTxn(i)
                            if (child != null) {
                                if (child.hasKeywordSubstring(value, false)) {
                                    return true
                                }

                                // check the amount if it's a split
                                if (isSplit) {
                                    val txnCurrency = child.account.currencyType
                                    amount = txnCurrency.format(child.value, '.')
                                    if (isQuoted) {
                                        // don't match the negative just because the user chose to show in quotes
                                        if (!amountStr.contains("-")) {
                                            amount = amount.replace("-", "")
                                        }
                                        if (amount.trim() == amountStr) {
                                            return true
                                        }
                                    } else if (amount.contains(amountStr)) {
                                        return true
                                    }

                                    // checked again when the split's currency differs
                                    // from the account currency
                                    if (txnCurrency != txn.account.currencyType) {
                                        amount = txnCurrency.format(child.value, '.')
                                        if (isQuoted) {
                                            // don't match the negative just because the user chose to show in quotes
                                            if (!amountStr.contains("-")) {
                                                amount = amount.replace("-", "")
                                            }
                                            if (amount.trim() == amountStr) {
                                                return true
                                            }
                                        } else if (amount.contains(amountStr)) {
                                            return true
                                        }
                                    }
                                }
                            }
                            --i
                        }
                    }
                } else if (field == Field.ANY_TEXT) {
                    // ANY_TEXT checks keywords of every other side, then falls through to the
                    // shared date, memo, description, account and check-number checks below.
                    var i = txn.otherTxnCount - 1
                    while (i >= 0) {
                        val st = txn.getOtherTxn(i)
                        if (st != null) {
                            if (st.hasKeywordSubstring(value, false)) {
                                return true
                            }
                        }
                        --i
                    }
                    if (matchesInvestActionField(txn)) {
                        return true
                    }
                }

                // check the date
                val dt = dateFormat.format(txn.dateInt)
                // Compared against the date formatted with dateFormat, so partial dates in that
                // format can match.
                if (dt.contains(value)) {
                    return true
                }
                if (txn is ParentTxn) {
                    if (matches(txn.memo)) {
                        return true
                    }
                }
                if (matches(txn.description)) {
                    return true
                }
                // note : if "txn" is a split, this is a check of the description of the parent transaction
                if (matches(txn.parentTxn.description)) {
                    return true
                }
                if (matches(txn.account.accountName)) {
                    return true
                }
                if (matches(txn.checkNumber)) {
                    return true
                }
                if (matchesInvestActionField(txn)) {
                    return true
                }
                // With no other sides, the account-name search ends here as no match.
                when (txn.otherTxnCount) {
                    0 -> {
                        return false
                    }

                    1 -> {
                        if (matches(txn.getOtherTxn(0)?.account)) {
                            return true
                        }
                        if (checkBothSides) {
                            var i = txn.otherTxnCount - 1
                            while (i >= 0) {
                                if (matches(txn.getOtherTxn(i)?.account)) {
                                    return true
                                }
                                if (matches(txn.getOtherTxn(i)?.description)) {
                                    return true
                                }
                                --i
                            }
                        }
                        return false
                    }

                    else -> {
                        if (checkBothSides) {
                            var i = txn.otherTxnCount - 1
                            while (i >= 0) {
                                if (matches(txn.getOtherTxn(i)?.account)) {
                                    return true
                                }
                                if (matches(txn.getOtherTxn(i)?.description)) {
                                    return true
                                }
                                --i
                            }
                        }
                        return false
                    }
                }
            }

            Field.MEMO -> {
                // check the memo field for both sides of the txn
                if (txn is ParentTxn) {
                    if (matches(txn.memo)) {
                        return true
                    }
                } else if (txn is SplitTxn) {
                    if (matches(txn.description)) {
                        return true
                    }
                }
                if (checkBothSides) {
                    // this is never true if "txn" is an individual split, only if a transaction
                    if (txn is ParentTxn) {
                        // Each split's description is searched as that split's memo.
                        val splitCount = txn.splitCount
                        for (i in 0 until splitCount) {
                            val split = txn.getSplit(i)
                            if (split != null && split.description != null) {
                                if (matches(split.description)) {
                                    return true
                                }
                            }
                        }
                    } else if (txn is SplitTxn) {
                        // note : if "txn" is a split, then this would be a check on the parent transaction
                        if (matches(txn.parentTxn.memo)) {
                            return true
                        }
                    }
                }
                return false
            }
        }
    }

    override fun matchesAll(): Boolean {
        // An empty value, including one that was only spaces, matches every transaction.
        return value.isEmpty()
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GenericTxnSearch) {
            return false
        }
        val otherOne = other
        // Equality uses only the normalised value and field; checkBothSides, isQuoted, decimalChar
        // and dateFormat are ignored.
        return otherOne.value == value && otherOne.field === field
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + field.hashCode()
        return result
    }

    /**
     * List of fields that our search will know how to query
     */
    enum class Field {
        CHECKNUM, PAYEE, ACCOUNT, MEMO, ANY_TEXT, ANY
    }

    init {
        this.dateFormat = dateFormat
        this.decimalChar = decimalChar
        // Stored trimmed and uppercased in the default locale, and each matches() helper
        // uppercases its target the same way, so text matching ignores case. A value of only
        // spaces becomes empty.
        this.value = value.trim().uppercase(Locale.getDefault())
        this.field = field
        this.checkBothSides = checkBothSides
        // initialize our sub-search
        val actionCritList = StringUtils.splitIntoList(value, ' ')
        // Uses the constructor's raw text, not the trimmed and uppercased property, split on
        // single spaces.
        val actionSearch = InvestActionTxnSearch.makeSearchWithActionText(actionCritList)
        // investActionSearch stays null unless some action text was recognised, so
        // matchesInvestActionField() is then always false.
        if (!actionSearch.isEmpty()) {
            investActionSearch = actionSearch
        }
    }
}

private val defaultLocaleDecimalChar: Char = run {
    // Detects the default locale's decimal separator by formatting 1.1. For example, "1.1" gives
    // '.' and "1,1" gives ','. Any result without '.' is treated as ','.
    val formattedNum = NumberFormat.getNumberInstance().format(1.1)
    if (formattedNum.contains(".")) {
        '.'
    } else {
        ','
    }
}

/*
 * Decides whether one transaction matches a free-text search limited to one Field. The query is
 * trimmed and uppercased once, in the constructors, and each private matches helper uppercases its
 * candidate with Locale.ROOT and tests whether it contains the query, so every text test is a
 * case-insensitive substring check. The public matches(Txn) picks a branch by field and looks at
 * the transaction, its parentTxn and its other sides reached through getOtherTxn. checkBothSides
 * controls how many of those other sides are looked at. For ANY, the constructor that takes a
 * decimal character also builds a numeric string, which is tested against the date integer and the
 * formatted amount before the text checks run.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.StringUtils

import java.util.Locale

/**
 * The value and amountStr properties are reassigned only inside the constructors shown, so a
 * search gives the same answer for the same transaction every time it is asked.
 */
class GenericTxnSearch : TxnSearch {

    /**
     * Selects which parts of a transaction are searched. ANY runs the same text checks as ANY_TEXT
     * and adds two amount checks, which are active only when the decimal-character constructor
     * filled amountStr.
     */
    enum class Field {
        CHECKNUM,
        PAYEE,
        ACCOUNT,
        MEMO,
        ANY_TEXT,
        ANY
    }

    /**
     * When false, MEMO checks only a ParentTxn's own memo and PAYEE checks only the transaction's
     * own description. ACCOUNT then matches only when there is exactly one other side, and the ANY
     * and ANY_TEXT branches skip their loop over the other sides' accounts and descriptions. Both
     * constructors without this parameter set it to true.
     */
    private val checkBothSides: Boolean
    /**
     * Holds the normalized query. An empty value is contained in every non-null string, so it
     * matches almost anything, and matchesAll reports that case.
     */
    private var value: String
    /**
     * Stays empty unless the decimal-character constructor was used with Field.ANY. An empty
     * string turns off both amount checks in matches.
     */
    private var amountStr: String
    private val field: Field
    private val dateFormat: CustomDateFormat

    /**
     * Always sets checkBothSides to true. The default empty value makes matchesAll return true.
     */
    constructor(field: Field, value: String = "", dateFormat: CustomDateFormat) : this(field, value, true, dateFormat) {}

    constructor(field: Field, value: String, checkBothSides: Boolean, dateFormat: CustomDateFormat) {
        this.dateFormat = dateFormat
        this.amountStr = ""
        // Kotlin's uppercase() does not depend on the locale, which matches the Locale.ROOT used
        // on candidates. For example, "  rent " becomes "RENT".
        this.value = value.trim().uppercase()
        this.field = field
        this.checkBothSides = checkBothSides
    }

    /**
     * Passes an already normalized value to the main constructor. In the body, the name value
     * refers to the raw constructor parameter, not the property, so amountStr is built from the
     * text exactly as it was given.
     */
    constructor(field: Field, value: String, decimalChar: Char, dateFormat: CustomDateFormat) : this(field, value.trim().uppercase(), true, dateFormat) {
        if (field != Field.ANY) return // no decimal work required here
        // we also try to optimistically test as a decimal amount for text searches
        this.amountStr = StringUtils.stripNonNumbers(value, decimalChar)
        // For example, with decimalChar ',' the input "12,50" becomes "12.50", as long as
        // stripNonNumbers keeps the comma.
        if (decimalChar != '.') {
            // since all localized decimal formats in the class -> string conversion will use '.' as the
            // decimal divider, we need to convert the decimal in the provided string to '.' so we can
            // support formats with a typical decimal, such as ','
            amountStr = amountStr.replace(decimalChar, '.')
        }
    }

    /**
     * Tests fullAccountName, not accountName. A null account never matches.
     */
    private fun matches(account: Account?): Boolean {
        if (account == null) return false
        return account.fullAccountName.uppercase(Locale.ROOT).contains(this.value)
    }

    /**
     * A null string never matches. Any non-null string matches an empty query.
     */
    private fun matches(string: String?): Boolean {
        if (string == null) return false
        return string.uppercase(Locale.ROOT).contains(this.value)
    }

    /**
     * Every branch returns true at the first part that matches, so the order of the checks changes
     * only how much work is done, not the result.
     */
    override fun matches(txn: Txn): Boolean {
        when (field) {
            Field.MEMO -> return when {
                // With checkBothSides a split is matched on its parent's memo. Without it, only a
                // ParentTxn's own memo is checked, so splits never match here.
                checkBothSides -> this.matches(txn.parentTxn.memo)
                txn is ParentTxn -> this.matches(txn.memo)
                else -> false
            }
            Field.PAYEE -> {
                var matchFound = this.matches(txn.description)
                // Other-side descriptions are searched whenever there is at least one other
                // side.
                if (! matchFound && checkBothSides && txn.otherTxnCount > 0) {
                    var i = 0
                    while (i < txn.otherTxnCount) {
                        val otherTxn = txn.getOtherTxn(i)
                        matchFound = this.matches(otherTxn?.description)
                        if (matchFound) {
                            break
                        }
                        i++
                    }
                }
                return matchFound
            }
            // Only the other sides' accounts are tested, never txn.account. A single other side is
            // checked even without checkBothSides. With two or more, they are checked only when
            // checkBothSides is set, from the last index down. For example, three other sides with
            // checkBothSides false give false.
            Field.ACCOUNT -> return when (txn.otherTxnCount) {
                0 -> false
                1 -> {
                    val otherTxn = txn.getOtherTxn(0)
                    this.matches(otherTxn?.account)
                }
                else -> {
                    if (checkBothSides) {
                        for (i in txn.otherTxnCount - 1 downTo 0) {
                            val otherTxn = txn.getOtherTxn(i)
                            if (this.matches(otherTxn?.account)) {
                                return true
                            }
                        }
                    }
                    false
                }
            }
            Field.CHECKNUM -> {
                // This transaction's own check number is tested, then the first other side's if
                // there is one.
                if (this.matches(txn.checkNumber)) return true
                return txn.otherTxnCount > 0 && this.matches(txn.getOtherTxn(0)?.checkNumber)
            }
            Field.ANY -> {
                // an empty amount string would match every transaction
                if (amountStr.isNotEmpty() && txn.dateInt.toString().contains(amountStr)) {
                    return true
                }
                // The value is formatted with '.' as the decimal mark so it lines up with the '.'
                // that the constructor put into amountStr.
                if (amountStr.isNotEmpty() && txn.account.currencyType.format(txn.value, '.').contains(amountStr)) {
                    return true
                }
                // Keyword checks run on every other side from the last index down, whether or not
                // checkBothSides is set.
                for (i in txn.otherTxnCount - 1 downTo 0) {
                    txn.getOtherTxn(i)?.also {
                        if (it.hasKeywordSubstring(value, false)) {
                            return true
                        }
                    }
                }
                // The date is rendered by dateFormat, so a query typed in that display form can
                // match it.
                if (dateFormat.format(txn.dateInt).contains(this.value)) {
                    return true
                }
                // The memo is read only from a ParentTxn itself. The MEMO branch, by contrast,
                // uses the parent's memo for splits when checkBothSides is set.
                if (txn is ParentTxn && this.matches(txn.memo)) {
                    return true
                }
                if (this.matches(txn.description)) {
                    return true
                }
                // Lets a split match on its parent's description as well as its own.
                if (this.matches(txn.parentTxn.description)) {
                    return true
                }
                // Uses the short accountName, while the ACCOUNT-style checks below go through
                // fullAccountName.
                if (this.matches(txn.account.accountName)) {
                    return true
                }
                if (this.matches(txn.checkNumber)) {
                    return true
                }
                // With exactly one other side, its account is always tested. The checkBothSides
                // loop that follows covers only index 0, so it retests that account and adds that
                // side's description.
                return when (txn.otherTxnCount) {
                    0 -> false;
                    1 -> {
                        val otherTxn = txn.getOtherTxn(0)
                        if (this.matches(otherTxn?.account)) {
                            return true
                        }
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        return false
                    }
                    else -> {
                        // With two or more other sides, their accounts and descriptions are
                        // searched only when checkBothSides is set.
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        false
                    }
                }
            }
            // Runs the ANY text sequence without the amount checks, so amountStr has no effect
            // here.
            Field.ANY_TEXT -> {
                for (i in txn.otherTxnCount - 1 downTo 0) {
                    txn.getOtherTxn(i)?.also {
                        if (it.hasKeywordSubstring(value, false)) {
                            return true
                        }
                    }
                }
                if (dateFormat.format(txn.dateInt).contains(this.value)) {
                    return true
                }
                if (txn is ParentTxn && this.matches(txn.memo)) {
                    return true
                }
                if (this.matches(txn.description)) {
                    return true
                }
                if (this.matches(txn.parentTxn.description)) {
                    return true
                }
                if (this.matches(txn.account.accountName)) {
                    return true
                }
                if (this.matches(txn.checkNumber)) {
                    return true
                }
                return when (txn.otherTxnCount) {
                    0 -> false;
                    1 -> {
                        val otherTxn = txn.getOtherTxn(0)
                        if (this.matches(otherTxn?.account)) {
                            return true
                        }
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        return false
                    }
                    else -> {
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        false
                    }
                }
            }
            else -> {
                // Runs the same sequence of text checks as ANY_TEXT.
                for (i in txn.otherTxnCount - 1 downTo 0) {
                    txn.getOtherTxn(i)?.also {
                        if (it.hasKeywordSubstring(value, false)) {
                            return true
                        }
                    }
                }
                if (dateFormat.format(txn.dateInt).contains(this.value)) {
                    return true
                }
                if (txn is ParentTxn && this.matches(txn.memo)) {
                    return true
                }
                if (this.matches(txn.description)) {
                    return true
                }
                if (this.matches(txn.parentTxn.description)) {
                    return true
                }
                if (this.matches(txn.account.accountName)) {
                    return true
                }
                if (this.matches(txn.checkNumber)) {
                    return true
                }
                return when (txn.otherTxnCount) {
                    0 -> false;
                    1 -> {
                        val otherTxn = txn.getOtherTxn(0)
                        if (this.matches(otherTxn?.account)) {
                            return true
                        }
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        return false
                    }
                    else -> {
                        if (checkBothSides) {
                            for (i in txn.otherTxnCount - 1 downTo 0) {
                                txn.getOtherTxn(i)?.also {
                                    if (this.matches(it.account)) {
                                        return true
                                    }
                                    if (this.matches(it.description)) {
                                        return true
                                    }
                                }
                            }
                        }
                        false
                    }
                }
            }
        }
    }

    /**
     * Also true for a query that was only whitespace, because the constructors trim it.
     */
    override fun matchesAll() = value.isEmpty()

    /**
     * Equality ignores checkBothSides, amountStr and dateFormat. Two searches that differ only in
     * those fields compare equal even though matches can give them different results.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GenericTxnSearch) return false
        return other.value == this.value
                && other.field == this.field
    }

    override fun hashCode(): Int {
        // only uses the fields compared in equals
        var result = value.hashCode()
        result = 31 * result + field.hashCode()
        return result
    }
}

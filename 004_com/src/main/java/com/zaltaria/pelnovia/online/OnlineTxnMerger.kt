package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.OnlineTxn
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.regex.Pattern

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class OnlineTxnMerger(private val uiProxy: OnlineBankingUI, private val account: Account) {
    var shouldAutocreateCategories: Boolean
    private val book: AccountBook
    var shouldMergeTransactions: Boolean
    var onlineDateThreshold: Int
    var isMarkConfirmedTxnsAsCleared: Boolean
    var isPreferBankProvidedDates = false
    var shouldConfirmTransactions: Boolean

    /**
     * Every option starts off; an onlineDateThreshold of -1 selects the default date window in
     * findMatches.
     */
    init {
        this.book = account.book

        this.shouldAutocreateCategories = false
        this.shouldMergeTransactions = false
        this.shouldConfirmTransactions = false
        this.onlineDateThreshold = -1
        this.isMarkConfirmedTxnsAsCleared = false
        this.isPreferBankProvidedDates = false
    }

    /**
     * Trims and strips leading zeros from integer check numbers: " 000123 " becomes "123". Null
     * gives "". A value too large for an int keeps its zeros.
     */
    private fun getNiceCheckNum(chkNum: String?): String {
        var chkNum = chkNum
        if (chkNum == null) return ""

        // The trim predicate also removes control chars, not just spaces.
        chkNum = chkNum.trim { it <= ' ' }

        if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
            try {
                chkNum = Integer.parseInt(chkNum).toString()
            } catch (ex: Exception) {
                System.err.println("Warning: incorrectly formatted number: $chkNum")
            }

        }
        return chkNum
    }

    /**
     * The whole batch becomes one undoable change. Balance recalculation is switched off during
     * the loop and restored in finally, even when a merge throws. Every input txn appears in the
     * result whatever option was recorded for it.
     */
    fun mergeTransactionsIntoRegister(onlineTxns: List<OnlineTxn>): List<OnlineTxn> {
        val mergedTxns = ArrayList<OnlineTxn>()
        book.setRecalcBalances(false)
        val change = UndoableChange()
        try {
            for (txn in onlineTxns) {
                if (shouldMergeTransactions) {
                    mergeOnlineTxn(txn, change)
                } else {
                    addOnlineTxnWithoutMerging(txn, false, change)
                }
                mergedTxns.add(txn)
            }
            uiProxy.recordUndoableChange(change)
            account.downloadedTxnsUpdated()
        } finally {
            book.setRecalcBalances(true)
        }
        return mergedTxns
    }

    /**
     * Adds one POSSIBLE_MERGE option for each existing txn in the account with exactly the same
     * value that falls within the date window. Each option's score is 400 plus a matchLevel built
     * from check numbers, dates, cleared status, FI ids, memo and payee.
     */
    fun findMatches(txn: OnlineTxn, registerTxn: AbstractTxn?, matches: ArrayList<DownloadedTxnAction>) {
        val acct = account
        if (registerTxn == null) {
            // With no register txn there is always a NO_MATCH option that creates a fresh txn,
            // scored -100 so that any real match sorts ahead of it.
            matches.add(TxnMatch(txn, TxnMatchType.NO_MATCH, createDefaultNewTxn(txn), registerTxn, -100f))
        }
        // Investment accounts get only the new-txn option; they are never scored against existing
        // txns.
        if (acct.accountType == Account.AccountType.INVESTMENT) {
            return
        }
        var fiTxnID: String? = txn.fiTxnId
        if (DEBUG) {
            System.err.println(" finding matches for ID: $fiTxnID")
        }
        if (fiTxnID != null) {
            if (fiTxnID.trim { it <= ' ' }.isEmpty()) {
                fiTxnID = null
            }
        }

        val postDate = txn.datePostedInt
        val amount = txn.getAmount(acct)
        val fiID = txn.fiid

        // name, memo and checkNum must be non-null here; a null value throws.
        val payee = txn.name!!.trim { it <= ' ' }.uppercase(Locale.getDefault())
        val memoUpper = txn.memo!!.trim { it <= ' ' }.uppercase(Locale.getDefault())
        var checkNum = -1
        val checkNumStr = txn.checkNum!!.trim { it <= ' ' }
        if (StringUtils.isInteger(checkNumStr)) {
            try {
                checkNum = Integer.parseInt(checkNumStr)
            } catch (ex: Exception) {
                // ignore
            }

        }

        var dateDiff: Int
        // These are companion fields shared by every merger instance, and each call resets them. A
        // negative onlineDateThreshold selects 90 and 14 days; any other value sets both sides of
        // the window to it.
        if (onlineDateThreshold < 0) {
            NEWER_ONLINE_TXN_DATE_THRESHOLD = 90
            OLDER_ONLINE_TXN_DATE_THRESHOLD = 14
        } else {
            NEWER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
            OLDER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
        }
        for (tmpTxn in book.getTransactionSet().getTransactionsForAccount(acct)) {
            // Only txns with exactly the same value are candidates. New txns and the register txn
            // being re-matched are excluded.
            if (tmpTxn.getValue() == amount && !tmpTxn.isNew && tmpTxn !== registerTxn) {
                var matchLevel = 0
                var tmpCheckNum = -1
                var newerDateMultiplier = 1

                // A check number counts only when the trimmed text parses as an int; anything else
                // leaves checkNum at -1.
                if (checkNum != -1) {
                    // for incoming txn's with checknums, penalize previous
                    // items that have no checknum
                    if (StringUtils.isInteger(tmpTxn.checkNumber)) {
                        try {
                            tmpCheckNum = Integer.parseInt(tmpTxn.checkNumber)
                        } catch (ex: Exception) {
                            // ignore
                        }

                        if (tmpCheckNum == checkNum) {
                            matchLevel += 100
                            // A matching check number widens the window toward larger dateDiff
                            // values threefold and divides the day penalty by 3.
                            newerDateMultiplier = 3
                        } else if (tmpCheckNum > 0) {
                            // match on other checkNums is pretty much impossible
                            matchLevel -= 100
                        }
                    } else {
                        // we have a checknum, but the existing txn does not have a
                        // checknum.
                        matchLevel -= 20
                    }
                } else {
                    // if the incoming txn does not have a checknum, then consider
                    // all potential cases for a match, but penalize existing
                    // txns with checknums.
                    if (StringUtils.isInteger(tmpTxn.checkNumber)) {
                        matchLevel -= 20
                    } else if (checkNumStr.length > 0 && checkNumStr.equals(tmpTxn.checkNumber, ignoreCase = true)) {
                        // small bonus for matching txn types.
                        matchLevel += 4
                    }
                }
                dateDiff = DateUtil.calculateDaysBetween(tmpTxn.dateInt, postDate)
                // With the defaults, dateDiff must lie between -14 and 90, or between -14 and 270
                // when the check numbers match, since the multiplier is then 3.
                if (dateDiff <= NEWER_ONLINE_TXN_DATE_THRESHOLD * newerDateMultiplier && dateDiff >= -OLDER_ONLINE_TXN_DATE_THRESHOLD) {
                    val dayDiff = Math.abs(dateDiff.toDouble()).toLong()

                    // closer dates score higher; register txns dated after the
                    // posting date start from a lower base
                    if (dateDiff < 0)
                        // Example with no check numbers, nothing cleared and no FI ids: a dateDiff
                        // of 3 scores 80 - 3 = 77, and a dateDiff of -3 scores 55 - 3 = 52. With
                        // matching check numbers and a dateDiff of 150, the score is 100 + 80 -
                        // 150/3 = 130. The division is on Long values, so it truncates.
                        matchLevel += (55 - dayDiff).toInt()
                    else
                        matchLevel += (80 - dayDiff / newerDateMultiplier).toInt()

                    // Cleared txns are less likely to be the match for a new download, so they
                    // lose 15 points.
                    if (tmpTxn.clearedStatus == AbstractTxn.ClearedStatus.CLEARED) matchLevel -= 15

                    var tmpFITxnID: String? = null
                    if (fiTxnID != null) {
                        val tmpTxnFI = tmpTxn.fiid
                        tmpFITxnID = tmpTxn.getFiTxnId(txn.protocolType)
                        val sameFI = tmpTxnFI != null && fiID != null && tmpTxnFI == fiID
                        val diffFI = tmpTxnFI != null && fiID != null && tmpTxnFI != fiID
                        val sameTxnID = tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && tmpFITxnID == fiTxnID
                        val diffTxnID = tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && tmpFITxnID != fiTxnID

                        // The candidate is skipped outright when both sides share an FI but carry
                        // different FI txn ids, unless the protocol type is 2.
                        if (sameFI && diffTxnID) {
                            // the same FI and a different FI txn ID; only protocol type 2
                            // keeps this as a heavily penalized candidate
                            if (txn.protocolType != 2) {
                                continue
                            }
                            matchLevel -= 150
                        } else if (!diffTxnID && sameFI && sameTxnID) {
                            // The same FI and the same FI txn id add a large bonus on top of the
                            // amount and date score.
                            matchLevel += 100
                        }
                    }

                    // Compares against the payee as originally downloaded when one is stored, so
                    // later user edits to the description do not hide the match.
                    var tmpPayee: String? = tmpTxn.getParameter(ORIG_PAYEE_TAG, null)
                    if (tmpPayee == null)
                        tmpPayee = tmpTxn.description
                    tmpPayee = tmpPayee.uppercase(Locale.getDefault())

                    val tmpMemo = if (tmpTxn is ParentTxn)
                        tmpTxn.memo.trim { it <= ' ' }.uppercase(Locale.getDefault())
                    else
                        ""

                    // small bonus when the memo or payee text contains the other
                    if (memoUpper.length > 2 && tmpMemo.length > 2 && (memoUpper.indexOf(tmpMemo) >= 0 || tmpMemo.indexOf(memoUpper) >= 0)) {
                        matchLevel += 5
                    }
                    if (payee.length > 2 && tmpPayee.length > 2 && (payee.indexOf(tmpPayee) >= 0 || tmpPayee.indexOf(payee) >= 0)) {
                        matchLevel += 5
                    }
                    // The 400 offset keeps ordinary merges above similar-txn suggestions, which
                    // stay near 85 to 170, and above the NO_MATCH option at -100. It keeps them
                    // below the 1000 given to exact FI, correction and deletion matches.
                    val match = TxnMatch(txn, TxnMatchType.POSSIBLE_MERGE, tmpTxn, registerTxn, 400f + matchLevel)
                    // A matchLevel of 40 or more makes this the default. For example, a dateDiff
                    // of 45 with nothing else scores 35 and is not a default, but the payee and
                    // memo bonuses (+5 each) lift it to 45, which is.
                    if (matchLevel >= AUTO_MATCH_THRESHOLD) {
                        match.isDefault = true
                    }
                    matches.add(match)
                }
            }
        }
    }

    /**
     * Records the download as a brand-new txn, skipping every match search.
     */
    fun addOnlineTxnWithoutMerging(onlineTxn: OnlineTxn, markAsRead: Boolean, change: UndoableChange) {
        val txn = createDefaultNewTxn(onlineTxn)
        TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, txn, -100f).record(markAsRead, change)
    }

    /**
     * Only single-category suggestions are considered, since only one category can be copied. A
     * transfer needs a score of at least XFR_MATCH_THRESHHOLD.
     */
    private fun getBestMatchCleanUpFor(txn: AbstractTxn): TxnCleanup? {
        val matches = ArrayList<DownloadedTxnAction>()
        findSimilarPreviousTxns(txn, matches)
        Collections.sort(matches)
        var bestMatch: TxnCleanup? = null
        for (action in matches) {
            val match = action as TxnCleanup
            val matchingTxn = match.matchingTxn ?: continue
            if (matchingTxn.otherTxnCount != 1) continue
            // a transfer to another account needs a higher score before it is used
            if (isTransfer(matchingTxn)) {
                // 105 lies near the 110 maximum, so a transfer needs a practically exact payee
                // match and some memo agreement.
                if (match.score < XFR_MATCH_THRESHHOLD)
                    continue
            }
            if (bestMatch == null) {
                bestMatch = match
                continue
            }
            if (match.score > bestMatch.score) {
                bestMatch = match
            }
        }
        return bestMatch
    }

    /**
     * Any first other side outside an income or expense account counts as a transfer. txn must
     * have at least one other side.
     */
    private fun isTransfer(txn: AbstractTxn): Boolean {
        val otherTxn = txn.getOtherTxn(0)!!
        val otherSide = otherTxn.account
        if (otherSide.accountType == Account.AccountType.INCOME || otherSide.accountType == Account.AccountType.EXPENSE)
            return false
        return true
    }

    /**
     * Uses the first default option in score order. If no option is a default, it uses the
     * highest-scored option, which may be the NO_MATCH new-txn option. When gatherMyOptions adds
     * nothing, as with an unfound deletion, nothing is recorded.
     */
    fun mergeOnlineTxn(txn: OnlineTxn?, change: UndoableChange) {
        if (txn == null)
            return

        if (DEBUG) System.err.println("merging online txn:" + txn)

        val matches = ArrayList<DownloadedTxnAction>()
        gatherMyOptions(txn, null, matches)
        Collections.sort(matches)
        var defaultMatch: TxnMatch? = null

        if (DEBUG) System.err.println("matches for $txn")

        val size = matches.size
        for (i in 0..<size) {
            // Every option gathered for an OnlineTxn is a TxnMatch, so the cast holds.
            val match = matches[i] as TxnMatch
            if (DEBUG) System.err.println(" --> " + match.toDetailedString())
            if (match.shouldRecordUponImport()) {
                defaultMatch = match
                break
            } else if (defaultMatch == null) {
                defaultMatch = match
            }
        }

        if (DEBUG) System.err.println("using match: $defaultMatch")

        if (defaultMatch != null) {
            // Only a correction that repeats the fields of the txn's original download is recorded
            // as confirmed; everything else is recorded unconfirmed.
            defaultMatch!!.record(defaultMatch!!.shouldMarkAsRead(), change)
        }
    }

    /**
     * Removes what TxnMatch.record stored for a merge. The check number and memo are cleared only
     * while they still equal the downloaded values, so user edits survive. txn must not be null.
     */
    fun unmergeTxn(txn: AbstractTxn?, followupAction: DownloadedTxnAction?, change: UndoableChange): DownloadedTxnAction {
        val onlineTxn = txn!!.originalOnlineTxn
        val txnMatchTag = TxnMatchType.valueForString(txn.getParameter(MATCH_TYPE_TAG, "")!!)
        val wasMerged = txnMatchTag == TxnMatchType.POSSIBLE_MERGE || txnMatchTag == TxnMatchType.EXACT_MERGE
        val action: DownloadedTxnAction
        if (wasMerged && onlineTxn != null) {
            txn.setFiTxnId(onlineTxn.protocolType, null)
            txn.setIsNew(false)
            txn.removeParameter(MATCH_TYPE_TAG)
            txn.setOriginalOnlineTxn(null)
            txn.removeParameter(ORIG_PAYEE_TAG)
            txn.removeParameter(ORIG_MEMO_TAG)
            txn.setFIID(null)
            if (txn is ParentTxn) {
                val checkNum = getNiceCheckNum(onlineTxn.checkNum)
                if (StringUtils.isNumeric(checkNum)) {
                    // clear the check number if it came from the online txn
                    if (txn.getCheckNumber().trim { it <= ' ' } == checkNum) {
                        txn.getParentTxn().setCheckNumber("")
                    }
                }
            }
            if (txn is ParentTxn) {
                if (txn.getParentTxn().memo == onlineTxn.memo) txn.setMemo("")
            }

            change.finishModification(txn)
            // When a followup is given it is returned unchanged; otherwise the result suggests
            // recreating the download as a new txn.
            action = followupAction
                ?: TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100f)
        } else if (onlineTxn != null) {
            action = followupAction
                ?: TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100f)
        } else {
            // no online txn is attached; restore the stored original payee and memo
            System.err.println("warning: attempting to de-cleanup incorrectly imported txn: $txn")
            // With no online txn attached, the stored original payee and memo are put back,
            // falling back to the current values.
            txn.description = txn.getParameter(ORIG_PAYEE_TAG, txn.description)!!
            if (txn is ParentTxn) {
                val ptxn = txn.getParentTxn()
                ptxn.setMemo(txn.getParameter(ORIG_MEMO_TAG, ptxn.memo)!!)
            }
            txn.setIsNew(false)
            book.getTransactionSet().txnModified(txn)
            action = followupAction
                ?: object : TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, txn, -100f) {
                    fun record() {
                        // we're done, don't do anything
                    }

                    override fun record(markAsRead: Boolean, change: UndoableChange) {
                        // we're done, don't do anything
                    }
                }
        }
        return action
    }

    /**
     * Adds cleanup suggestions: earlier txns whose payee and memo resemble txn's, each offering
     * its description and category. Ranked, they keep at most MAX_SIMILAR_TXNS entries.
     */
    fun findSimilarPreviousTxns(txn: AbstractTxn, matches: ArrayList<DownloadedTxnAction>) {
        val currentCategory = if (txn.otherTxnCount == 1) txn.getOtherTxn(0)!!.account else null
        val currentAccount = txn.account
        val currentDescription = txn.description

        // Investment and security accounts never get cleanup suggestions.
        if (currentAccount.accountType == Account.AccountType.INVESTMENT || currentAccount.accountType == Account.AccountType.SECURITY) {
            return
        }

        val origPayee = stripGenericDescription(txn.getParameter(ORIG_PAYEE_TAG, txn.description)!!)
        val origMemo = txn.getParameter(ORIG_MEMO_TAG, getMemo(txn))!!

        if (DEBUG) {
            System.err.println("looking for match to desc=" + origPayee + ";   memo=" + origMemo)
        }
        val newMatches = TreeSet<DownloadedTxnAction>()
        var score = 0
        var lowScore = 0f
        // weight the results based on the desirability of the payee
        val newPayeeMatchMultiplier = if (isPayeeGeneric(origPayee)) 4f else 80f

        if (DEBUG) System.err.println("finding potential similar txns to " + txn)
        for (matchTxn in book.getTransactionSet().getTransactionsForAccount(currentAccount)) {
            if (matchTxn === txn || matchTxn.isNew) continue // don't match ourself, or new txns


            // extract the original payee and memo for existing entry, if present; otherwise
            // use the current content, assuming it was manually entered.
            var manualEntry = false
            // A txn with no stored original payee is treated as manually entered, and its current
            // description and memo stand in for the originals.
            var txnOLPayee = matchTxn.getParameter(ORIG_PAYEE_TAG, "")!!.trim { it <= ' ' }
            var txnOLMemo = matchTxn.getParameter(ORIG_MEMO_TAG, getMemo(matchTxn))!!.trim { it <= ' ' }
            if (StringUtils.isBlank(txnOLPayee)) {
                manualEntry = true
                txnOLPayee = matchTxn.description
                txnOLMemo = getMemo(matchTxn)
            }
            txnOLPayee = stripGenericDescription(txnOLPayee)

            // A txn with the same single category and description would suggest no change at all.
            // Multi-split txns have no currentCategory, so they are never skipped here.
            if (matchTxn.otherTxnCount == 1 && matchTxn.getOtherTxn(0)!!.account === currentCategory && matchTxn.description == currentDescription) {
                continue // we should ignore ourselves, but allow multi-splits.
            }

            // if the existing payee is a generic (e.g. check), then don't weight as
            // much; otherwise favor it over the incoming payee, which may be worthless
            val existingPayeeMatchMultiplier = if (isPayeeGeneric(txnOLPayee)) 3f else 20f
            // Worked example: identical plain payees score (80 + 20) * 1 = 100, and identical
            // memos add 10, giving 110. A payee like "CHECK 123" on the incoming side drops its
            // weight from 80 to 4.
            score = Math.round((newPayeeMatchMultiplier + existingPayeeMatchMultiplier) * getMatchScore(origPayee, txnOLPayee))
            score += Math.round(10 * getMatchScore(origMemo, txnOLMemo))
            // Example: 110 becomes 99 for an unedited imported txn, and 94 if it is also a
            // transfer to the current category.
            if (!manualEntry && matchTxn.description == txnOLPayee) {
                // make these slightly less likely, otherwise our own
                // imports would likely be matched.
                score = (score * 0.9).toInt()
                if (currentCategory != null && matchTxn.isTransferTo(currentCategory))
                    score = (score * 0.95).toInt()
            }


            // penalize entries dated more than 90 days apart, by up to 25%
            // once they are two further years apart
            var dateDiff = Math.abs(DateUtil.calculateDaysBetween(txn.dateInt, matchTxn.dateInt).toDouble()).toInt()
            // Example: dates 455 days apart give (455 - 90) / 730 = 0.5, a 12.5% penalty, so 100
            // becomes 87. From 820 days apart the penalty stays at 25%.
            if (dateDiff > 90) {
                dateDiff -= 90
                val datePenaltyRatio = Math.min(1.0, dateDiff / 730.0) * .25
                val dateMultiplier = 1.0 - datePenaltyRatio
                score = (score * dateMultiplier).toInt()
            }

            // penalize matches whose other side is missing or in an inactive account
            for (i in matchTxn.otherTxnCount - 1 downTo 0) {
                val otherTxn = matchTxn.getOtherTxn(i)
                // Each missing or inactive other side multiplies the score by 0.3, so two such
                // sides leave 9%.
                if (otherTxn == null || otherTxn.account.accountOrParentIsInactive) {
                    score = (score * .3).toInt()
                }
            }

            // Suggested from 60; made the default from 90. A plain payee match with no memo match
            // (100) therefore qualifies for both.
            if (score >= SIMILARITY_SUGGESTION_THRESHOLD) {
                var newMatch: TxnCleanup? = TxnCleanup(txn, matchTxn, score.toFloat())
                if (DEBUG) System.err.println("  similar: $newMatch")
                // floor gives the nearest entry ordered at or ahead of the new one. When it has
                // the same matchKey, only one of the two suggestions is kept.
                val duplicateMatch = newMatches.floor(newMatch) as TxnCleanup?
                if (duplicateMatch != null && duplicateMatch.matchKey == newMatch!!.matchKey) {
                    if (newMatch.score > duplicateMatch.score) {
                        if (DEBUG) System.err.println("    replacing duplicate: $duplicateMatch")
                        // this one is better, remove the previous approach
                        newMatches.remove(duplicateMatch)
                    } else {
                        newMatch = null
                    }
                }
                if (newMatch != null) {
                    if (newMatches.size < MAX_SIMILAR_TXNS) {
                        newMatches.add(newMatch)
                        lowScore = newMatches.last().score
                    } else {
                        if (score > lowScore) {
                            newMatches.add(newMatch)
                            newMatches.pollLast()
                            lowScore = newMatches.last().score
                        }
                    }
                    if (score >= SIMILARITY_DEFAULT_THRESHOLD)
                        newMatch.isDefault = true
                }
            }
        }
        matches.addAll(newMatches)
    }

    fun getRevertAction(olTxn: OnlineTxn, txn: AbstractTxn?): DownloadedTxnAction {
        val newTxn = createDefaultNewTxn(olTxn)
        newTxn.setIsNew(true)
        return TxnMatch(olTxn, TxnMatchType.REVERT, newTxn, txn, 0f)
    }

    /**
     * explore the options for merging the online txn in the existing
     * transactions, and a suggestion for a new transaction
     */
    fun gatherMyOptions(txn: OnlineTxn, registerTxn: AbstractTxn?, matches: ArrayList<DownloadedTxnAction>) {
        var foundTheMatch = false
        // correctionAction 0 is a normal download, 1 yields a CORRECTION and 2 yields a DELETION.
        // Any other value adds no options at all.
        if (txn.correctionAction == 0) {
            // normal previous-existence match
            val txnMatch = findMatchedTxn(txn, account)
            if (DEBUG) System.err.println("exact FI match: $txnMatch")
            if (txnMatch != null) {
                // A 1000 score puts FI-id matches ahead of every scored merge, and no similar-txn
                // suggestions are gathered afterwards.
                matches.add(TxnMatch(txn, TxnMatchType.EXACT_MERGE, txnMatch, 1000f))
                foundTheMatch = true
            } else {
                // if the register txn was edited since import, offer to revert it
                if (registerTxn != null) {
                    val origPayee = registerTxn.getParameter(ORIG_PAYEE_TAG, "")!!
                    val origMemo = registerTxn.getParameter(ORIG_MEMO_TAG, "")!!
                    // With no stored originals, the defaults are empty, so any non-empty
                    // description counts as edited. A revert is still offered only when the
                    // original online txn is attached.
                    if (registerTxn.description != origPayee || registerTxn.getParentTxn().memo != origMemo) {
                        val olTxn = registerTxn.originalOnlineTxn
                        if (olTxn != null)
                            matches.add(TxnMatch(olTxn, TxnMatchType.REVERT, registerTxn, 0f))
                    }
                }
                // look for possible merges
                findMatches(txn, registerTxn, matches)
            }
        } else if (txn.correctionAction == 1) {
            // try to match by previous correction suggestion
            var txnMatch = findTxnByFIID(txn.correctedFITxnID, txn.protocolType, account)
            if (txnMatch != null) {
                matches.add(TxnMatch(txn, TxnMatchType.CORRECTION, txnMatch, 1000f))
                foundTheMatch = true
            } else {
                // try to match by the current FITxnID
                txnMatch = findTxnByFIID(txn.fiTxnId, txn.protocolType, account)
                if (txnMatch != null) {
                    matches.add(TxnMatch(txn, TxnMatchType.CORRECTION, txnMatch, 1000f))
                    foundTheMatch = true
                } else {
                    findMatches(txn, registerTxn, matches)
                }
            }
        } else if (txn.correctionAction == 2) {
            // try to match by the CorrectFITxnID
            var txnMatch = if (registerTxn != null)
                // A known register txn is taken as the deletion target directly, without an FI id
                // lookup.
                registerTxn
            else
                findTxnByFIID(txn.correctedFITxnID, txn.protocolType, account)
            if (txnMatch == null) {
                // not found; try matching by the current FITxnID
                txnMatch = findTxnByFIID(txn.fiTxnId, txn.protocolType, account)
            }
            if (txnMatch != null) {
                matches.add(TxnMatch(txn, TxnMatchType.DELETION, txnMatch, 1000f))
                foundTheMatch = true
            } else {
                // A deletion whose target cannot be found adds no options, so nothing is recorded
                // for it.
                System.err.println("Error: cannot find txn to delete; ignoring $txn")
                return
            }
        } else {
            System.err.println("Warning: unknown correction type in online transaction: " + txn.correctionAction)
            return
        }
        // only for non-investment accounts, find similar txns
        if (!foundTheMatch && account.accountType != Account.AccountType.INVESTMENT) {
            // Similar-txn suggestions are gathered only when no definitive FI match was found.
            findSimilarTxns(txn, registerTxn, matches)
        }
    }

    fun getMatchingAction(registerTxn: AbstractTxn): DownloadedTxnAction {
        val olTxn = registerTxn.originalOnlineTxn

        var matchType = TxnMatchType.NO_MATCH
        try {
            matchType = TxnMatchType.valueForString(registerTxn.getParameter(MATCH_TYPE_TAG, "")!!)
        } catch (t: Throwable) {
            System.err.println("invalid match type: '" + registerTxn.getParameter(MATCH_TYPE_TAG, "") + "'")
        }

        val match = TxnMatch(olTxn, matchType, registerTxn, registerTxn, 100f)
        // Rebuilds the action stored on a register txn. It is the default unless no match type was
        // recorded, since missing or unknown codes read as NO_MATCH.
        match.isDefault = matchType != TxnMatchType.NO_MATCH
        return match
    }

    /**
     * Returns the named account under parentAcct, creating it if missing. "A:B:C" is split at the
     * last colon, so "A:B" is resolved recursively first and "C" is created under it. Each new
     * account takes fromAccount's currency, or the parent's. accountName must not be null.
     */
    private fun accountForName(
        book: AccountBook,
        parentAcct: Account?,
        accountName: String?,
        fromAccount: Account?,
        description: String?,
        defaultType: Account.AccountType
    ): Account {
        var parentAcct = parentAcct
        parentAcct = parentAcct ?: book.rootAccount

        val existing = parentAcct.getAccountByName(accountName!!, defaultType)
        if (existing != null) return existing

        // a name of the structure "foo:bar" should have
        // foo created as an account, and then bar as subaccount
        val colIdx = accountName.lastIndexOf(':')
        var subName = accountName
        if (colIdx >= 0) {
            val parentName = accountName.substring(0, colIdx)
            parentAcct = accountForName(book, parentAcct, parentName, fromAccount, description, defaultType)
            subName = accountName.substring(colIdx + 1)
        }


        val newAcct = Account.makeAccount(book, defaultType, parentAcct)
        newAcct.setEditingMode()
        newAcct.uuid // make sure the account has an ID
        newAcct.accountName = subName
        val currencySource = fromAccount ?: parentAcct
        newAcct.setCurrencyType(currencySource.currencyType)
        if (!StringUtils.isBlank(description)) {
            newAcct.bankName = description
        }
        if (DEBUG)
            System.err.println("Created account '" + newAcct.fullAccountName + "' (" + newAcct.accountType + ")")
        newAcct.syncItem()
        return newAcct
    }

    /**
     * A blank ID gives null. An existing security subaccount is reused when it holds the very same
     * currency object; otherwise one is created and the subaccounts are re-sorted.
     */
    private fun findSecurityByID(securityID: String?, securityIDType: String?): Account? {
        var securityID = securityID
        var securityIDType = securityIDType
        securityID = if (securityID == null) "" else securityID.trim()
        securityIDType = if (securityIDType == null) "" else securityIDType.trim()

        if (securityID.length <= 0) {
            return null
        }

        val secCurr = uiProxy.matchSecurity(null, securityID, securityIDType, securityID) ?: return null

        // see if we have a subaccount with this currency; comparison is by currency
        for (subacct in account.subAccounts) {
            if (secCurr === subacct.currencyType) return subacct
        }

        // create a new security subaccount
        val secAcct = Legacy.makeAccount(
            book, secCurr.getName(), -1, Account.AccountType.SECURITY,
            secCurr, null, null, account
        )
        secAcct.syncItem()
        account.sortAccounts()

        return secAcct
    }

    private fun getTransactionType(olTxn: OnlineTxn): InvestTxnType? {
        return olTxn.resolveInvestmentTxnType()
    }

    /**
     * generate a new txn (with no connections or matches) based on this OnlineTxn
     */
    fun createDefaultNewTxn(olTxn: OnlineTxn): ParentTxn {
        return if (account.accountType == Account.AccountType.INVESTMENT) {
            createInvestTxn(olTxn)
        } else {
            createNormalTxn(olTxn, null)
        }
    }

    private fun createInvestTxn(olTxn: OnlineTxn): ParentTxn {
        if (DEBUG)
            System.err.println("online invest txn: " + olTxn)
        var date = olTxn.datePostedInt
        // A posted date of 0 falls back to the initiated date.
        if (date == 0)
            date = olTxn.dateInitiatedInt

        val niceCheckNum = getNiceCheckNum(olTxn.checkNum)

        val txnID = DateUtil.getUniqueCurrentTimeMillis()
        val name = olTxn.name!!
        val memo = olTxn.memo!!
        val ptxn = ParentTxn.makeParentTxn(
            book, date, date, txnID, niceCheckNum, account, name,
            memo, -1, 40
        )
        val fields = InvestFields()
        fields.txnType = getTransactionType(olTxn) ?: InvestTxnType.BANK
        if (DEBUG)
            System.err.println("txntype: " + fields.txnType)
        if (fields.txnType == null)
            return ptxn

        fields.setFieldStatus(fields.txnType!!, ptxn)

        fields.date = date
        fields.taxDate = date
        fields.checkNum = niceCheckNum
        fields.payee = olTxn.name!!
        fields.memo = olTxn.memo!!

        fields.amount = olTxn.totalAmount

        if (fields.amount == 0L)
            fields.amount = olTxn.getAmount(account) // fall back when there is no total amount

        fields.xfrAcct = AccountUtil.getDefaultTransferAcct(account)

        // the fee is the absolute sum of commission, taxes, fees and load
        fields.fee = Math.abs((olTxn.commission + olTxn.taxes + olTxn.fees + olTxn.load).toDouble()).toLong()

        fields.feeAcct = AccountUtil.getDefaultCategoryForAcct(account)
        fields.category = AccountUtil.getDefaultCategoryForAcct(account)

        // note: security ID and type may be null; this is appropriate
        fields.security = findSecurityByID(olTxn.securityID, olTxn.securityIDType)
        if (fields.security != null) {
            val currencyType = fields.security!!.currencyType
            // numShares, sharePrice, markUp and markDown must be non-null whenever a security is
            // found.
            fields.shares = Math.abs(currencyType.parse(olTxn.numShares!!, '.').toDouble()).toLong()
            // keep the amount positive when shares are involved
            if (fields.amount < 0 && fields.shares != 0L) fields.amount = -fields.amount
            // The price is the share price plus any mark-up minus any mark-down; blank values are
            // skipped.
            var price = StringUtils.parseRate(olTxn.sharePrice!!, '.')
            val markupStr = olTxn.markUp!!
            if (markupStr.trim { it <= ' ' }.length > 0)
                price += StringUtils.parseRate(markupStr, '.')
            val markdownStr = olTxn.markDown!!
            if (markdownStr.trim { it <= ' ' }.length > 0)
                price -= StringUtils.parseRate(markdownStr, '.')

            fields.price = CurrencyUtil.getRawRate(
                fields.security!!.currencyType,
                account.currencyType, price
            )
        }

        fields.storeFields(ptxn)
        if (DEBUG) System.err.println("stored fields $fields as txn $ptxn")
        val fiTxnID = olTxn.fiTxnId
        // The FI txn id is stored trimmed, and only when it is not blank.
        if (fiTxnID != null && fiTxnID.trim { it <= ' ' }.length > 0) {
            ptxn.setFiTxnId(olTxn.protocolType, fiTxnID.trim { it <= ' ' })
        }
        return ptxn
    }

    /**
     * this function finds previous transactions that are similar
     * to a downloaded transaction.
     *
     * the comparison is based on payee and memo.
     */
    private fun findSimilarTxns(olTxn: OnlineTxn, registerTxn: AbstractTxn?, matches: ArrayList<DownloadedTxnAction>) {
        val newMatches = TreeSet<DownloadedTxnAction>()
        var score = 0
        var highScore = 0f
        var lowScore = 0f
        val payee = olTxn.name?.trim { it <= ' ' } ?: ""
        val memo = olTxn.memo?.trim { it <= ' ' } ?: ""
        // Payee and memo weigh 100 and 70 against the 85 needed below. An exact payee alone
        // qualifies; an exact memo alone (70) does not.
        val newPayeeMatchMultiplier = 100
        val newMemoMatchMultiplier = 70
        var bestMatch: AbstractTxn? = null

        if (DEBUG) System.err.println("finding potential similar txns to " + olTxn)
        for (txn in book.getTransactionSet().getTransactionsForAccount(account)) {
            // don't match ourself, or new txns
            if (txn.isNew || txn === registerTxn) continue

            // Only the stored downloaded originals are compared. Manually entered txns have empty
            // tags, so they score 0 and are never suggested.
            val txnOLPayee = txn.getParameter(ORIG_PAYEE_TAG, "")!!.trim { it <= ' ' }
            val txnOLMemo = txn.getParameter(ORIG_MEMO_TAG, "")!!.trim { it <= ' ' }

            score = Math.round(newPayeeMatchMultiplier * getMatchScore(payee, txnOLPayee))
            score += Math.round(newMemoMatchMultiplier * getMatchScore(memo, txnOLMemo))

            // score needed before a similar txn is suggested
            if (score >= 85) {
                if (DEBUG) {
                    System.err.println(
                        "  potential match with score " + score
                                + ": desc=" + txnOLPayee + "; memo=" + txnOLMemo + "; txn=" + txn
                    )
                }
                if (newMatches.size < MAX_SIMILAR_TXNS) {
                    // Each suggestion carries its own new txn, built with the similar txn's
                    // description and category.
                    newMatches.add(TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, createNormalTxn(olTxn, txn), registerTxn, score.toFloat()))
                    lowScore = newMatches.last().score
                    highScore = newMatches.first().score
                    bestMatch = (newMatches.first() as TxnMatch).matchingTxn
                } else if (score > lowScore) {
                    newMatches.add(TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, createNormalTxn(olTxn, txn), registerTxn, score.toFloat()))
                    newMatches.pollLast()
                    lowScore = newMatches.last().score
                    highScore = newMatches.first().score
                    bestMatch = (newMatches.first() as TxnMatch).matchingTxn
                }
            }
        }
        matches.addAll(newMatches)
    }

    /**
     * A similar txn supplies the payee and category. Without one, the category is either
     * auto-created from the online category name or the account's default, and may then be
     * overridden by the best cleanup suggestion.
     */
    private fun createNormalTxn(olTxn: OnlineTxn, similarTxn: AbstractTxn?): ParentTxn {
        val date = olTxn.datePostedInt
        val memo = olTxn.memo
        var payee = olTxn.name
        var similarCat: Account? = null

        // if we have a similar txn, make sure the non-base account is the same in our new txn
        if (similarTxn != null) {
            similarCat = similarTxn.getOtherTxn(0)!!.account
            payee = similarTxn.description
        } else {
            // no similar txn; autocreate a category for the online payee, if this was requested
            val autoCatName = olTxn.categoryName
            if (shouldAutocreateCategories && !StringUtils.isBlank(autoCatName)) {
                similarCat = accountForName(
                    book, null, autoCatName, account, "",
                    if (olTxn.getAmount(account) <= 0) Account.AccountType.EXPENSE else Account.AccountType.INCOME
                )
            }
            if (similarCat == null)
                similarCat = AccountUtil.getDefaultCategoryForAcct(account)
        }

        val txnID = DateUtil.getUniqueCurrentTimeMillis()
        val ptxn = ParentTxn.makeParentTxn(
            book,
            date, date, txnID, "", account, payee!!, memo!!, -1,
            40
        )
        ptxn.addSplit(
            SplitTxn.makeSplitTxn(
                ptxn, olTxn.getAmount(account),
                CurrencyUtil.getRawRate(account.currencyType, similarCat!!.currencyType, date),
                similarCat, payee, -1, 40
            )
        )
        if (similarTxn == null) {
            // no hit; use the category of the best similar previous txn
            val bestCategoryMatch: TxnCleanup? = getBestMatchCleanUpFor(ptxn)
            if (bestCategoryMatch != null) {
                ptxn.getOtherTxn(0).account = bestCategoryMatch.matchingTxn!!.getOtherTxn(0)!!.account
            }
        }
        TxnUtil.setRatesInTxn(ptxn)
        return ptxn
    }

    private fun getMatchScore(olStr: String, matchStr: String?): Float {
        val score = _getMatchScore(olStr, matchStr!!)
        if (DEBUG && score > 0.6 && matchStr.length > 0) {
            System.err.println("   score: " + score + " '" + olStr + "' >>>> '" + matchStr + "'")
        }
        return score
    }

    /**
     * Returns 0 to 1. Equal non-empty strings give 1. Otherwise, when the shorter string has more
     * than 3 chars, the matching prefix and suffix lengths are divided by the longer length.
     * Example: "ACME STORE" against "ACME SHOP" has a prefix of 6 and suffix of 0, giving 6 / 10 =
     * 0.6.
     */
    private fun _getMatchScore(olStr: String, matchStr: String): Float {
        if (olStr.length > 0 && matchStr == olStr) return 1.0f
        var prefixMatch = 0.0f
        var suffixMatch: Float
        var maxScore = 0.0f
        val totLen = Math.min(olStr.length, matchStr.length)
        val maxLen = Math.max(olStr.length, matchStr.length)
        var score = 0.0f
        if (totLen > 3) {
            var i: Int
            i = 0
            while (i < totLen) {
                val matchMatchUpperChar = Character.toUpperCase(matchStr[i])
                val olMatchUpperChar = Character.toUpperCase(olStr[i])
                // equal characters earn a full point; differing digits earn half a point
                if (olMatchUpperChar == matchMatchUpperChar) {
                    // ok, full-score award
                    prefixMatch += 1.0f
                } else if (Character.isDigit(olStr[i]) && Character.isDigit(matchStr[i])) {
                    // partial-match for two digits
                    prefixMatch += .5f
                } else {
                    break
                }
                ++i
            }
            suffixMatch = 0.0f
            // The prefix and suffix can overlap and count the same chars twice, which is why their
            // sum is capped at 1.
            val olStrIdx = olStr.length - 1
            val matchStrIdx = matchStr.length - 1
            i = 0
            while (i < totLen) {
                val matchMatchUpperChar = Character.toUpperCase(matchStr[matchStrIdx - i])
                val olMatchUpperChar = Character.toUpperCase(olStr[olStrIdx - i])
                // equal characters earn a full point; differing digits earn half a point
                if (olMatchUpperChar == matchMatchUpperChar) {
                    // ok, full-score award
                    suffixMatch += 1.0f
                } else if (Character.isDigit(olStr[olStrIdx - i]) && Character.isDigit(matchStr[matchStrIdx - i])) {
                    // partial-match for two digits
                    suffixMatch += .5f
                } else {
                    break
                }
                ++i
            }
            // score the prefix and suffix matches relative to the longer string, capped at 1
            score += Math.min(1.0f, prefixMatch / maxLen + suffixMatch / maxLen)
        }
        // now consider substring matches; these are weighted
        // differently, since partial substrings might easily
        // cancel out the action of a prefix or suffix score
        // above.
        if (score <= 0) {
            // Substring fallback, only when nothing scored above; it is case-sensitive. "ACME"
            // inside "THE ACME CO" shares no prefix or suffix, so it scores 0.3 this way, or 0.2
            // with the arguments reversed. Strings of 3 chars or fewer can score only by exact
            // equality.
            if (olStr.length > 3 && matchStr.indexOf(olStr) >= 0) score += .3f
            if (matchStr.length > 3 && olStr.indexOf(matchStr) >= 0) score += .2f
        }
        return Math.min(1.0f, score)
    }

    /**
     * One way to handle a downloaded txn. The score orders options, isDefault marks the one
     * applied automatically, and matchKey identifies duplicate suggestions.
     */
    abstract inner class DownloadedTxnAction : Comparable<Any?> {
        var score: Float = 0f
        var matchKey: String? = null

        abstract fun record(markAsRead: Boolean, change: UndoableChange)
        abstract val matchType: TxnMatchType
        abstract val matchingTxn: AbstractTxn?

        var isDefault = false

        abstract fun describeMatchOption(uiProxy: OnlineBankingUI): String

        open val isMergeAction: Boolean
            get() = false

        abstract fun toDetailedString(): String

        /**
         * Higher scores order first, so after Collections.sort the best option is at index 0, and
         * a TreeSet's first() holds the highest score. On equal scores the matchKeys decide, so a
         * TreeSet treats two options with equal score and equal key as one and drops the second
         * add.
         */
        override fun compareTo(o: Any?): Int {
            var otherScore = 0f
            var otherKey: String? = null
            if (o is DownloadedTxnAction) {
                otherScore = o.score
                otherKey = o.matchKey
            }
            val diff = score - otherScore
            if (diff < 0) return +1
            if (diff > 0) return -1

            if (matchKey != null && otherKey != null) return matchKey!!.compareTo(otherKey)
            // Last tie-break when scores are equal and a key is missing; returning 0 here would
            // make a TreeSet discard one of the options.
            return hashCode() - (o?.hashCode() ?: 0)
        }
    }

    enum class TxnMatchType(private val matchTypeCode: Int) {
        NO_MATCH(0),  // create a new txn, no similar match
        SIMILAR_MATCH(1),  // a similar pre-existing txn exists
        POSSIBLE_MERGE(2),  // a pre-existing txn exists
        EXACT_MERGE(3),  // a pre-existing txn exists, and the online txn
        // includes a valid fiTxnID, so avoid losing
        // any user-edited description or memo
        CORRECTION(4),  // online txn corrects incorrectly downloaded transaction
        DELETION(5),  // online txn marks txn as deleted
        REVERT(6); // revert an edited txn to its original online txn

        fun matchTypeCode(): Int {
            return matchTypeCode
        }

        companion object {
            @JvmStatic
            fun valueForString(matchTypeStr: String): TxnMatchType {
                // Non-integer text and unknown codes both give NO_MATCH.
                if (StringUtils.isInteger(matchTypeStr)) {
                    val matchTypeInt = matchTypeStr.toInt()
                    TxnMatchType.entries.forEach { matchType: TxnMatchType ->
                        if (matchType.matchTypeCode == matchTypeInt) return matchType
                    }
                }
                return NO_MATCH
            }
        }
    }

    inner class TxnCleanup(txn: AbstractTxn, suggestedSimilarTxn: AbstractTxn, score: Float) : DownloadedTxnAction() {
        var txn: AbstractTxn? = null
        override var matchingTxn: AbstractTxn? = null

        init {
            // the txn to be saved is taken from a duplicate of the original
            val newPTxn = txn.getParentTxn().duplicate()
            this.txn = TxnUtil.getCorrespondingDuplicate(newPTxn, txn)

            // now set the matchingTxn; this is the suggested match option
            val matchingPTxn = suggestedSimilarTxn.getParentTxn().duplicateAsNew()
            matchingTxn = TxnUtil.getCorrespondingDuplicate(matchingPTxn, suggestedSimilarTxn)
            this.score = score
            // Suggestions with the same lower-cased description and the same first category share
            // one key.
            matchKey = getReferenceIDForTxn(suggestedSimilarTxn)
        }

        override val matchType: TxnMatchType
            get() = TxnMatchType.SIMILAR_MATCH

        /**
         * Copies the suggestion's description onto txn and its single other side. The category is
         * copied when txn has one other side; multi-split suggestions copy their whole split
         * structure.
         */
        override fun record(markAsRead: Boolean, change: UndoableChange) {
            // update description (also matches description and other category
            // based on suggestion)
            change.beginModification(txn!!)

            // mark as uncommitted if not downloaded
            txn!!.setIsNew(!markAsRead)

            // set the description and category to be the same as the
            // suggested cleanup option
            txn!!.description = matchingTxn!!.description

            if (matchingTxn!!.otherTxnCount == 1) {
                txn!!.getOtherTxn(0)!!.description = matchingTxn!!.description
            }

            // when confirming, mark as cleared if the user prefers
            if (markAsRead && isMarkConfirmedTxnsAsCleared) {
                txn!!.setStatus(20)
            }

            if (txn!!.otherTxnCount == 1) {
                if (matchingTxn!!.otherTxnCount >= 1) {
                    txn!!.getOtherTxn(0)!!.account = matchingTxn!!.getOtherTxn(0)!!.account
                }
            }

            // if there are multiple child txns, copy the category structure from the master
            if (matchingTxn!!.otherTxnCount > 1 && matchingTxn is ParentTxn && txn is ParentTxn) {
                SplitTxnCopier.copySplits((matchingTxn as ParentTxn?)!!, (txn as ParentTxn?)!!)
            }

            TxnUtil.setRatesInTxn(txn!!)
            change.finishModification(txn!!)
        }

        override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
            var actionStr = uiProxy.getResourceString("olb_similar_option")!!
            val shortDateFormat = uiProxy.getShortDateFormat()!!
            val shortDate = shortDateFormat.format(DateUtil.convertIntDateToLong(matchingTxn!!.dateInt))
            actionStr = StringUtils.replaceAll(actionStr, "{orig_desc}", txn!!.description)
            actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", matchingTxn!!.description)
            actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, matchingTxn!!))
            actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", shortDate)
            if (DEBUG) {
                actionStr = "(score=" + score + "; default=" + isDefault + "): " + actionStr
            }
            return actionStr
        }

        override fun toString(): String {
            return toAbbreviatedString()
        }

        fun toAbbreviatedString(): String {
            val matchingTxn = this.matchingTxn as AbstractTxn
            val olTxn = matchingTxn.originalOnlineTxn
            val txn = txn as AbstractTxn
            return "[" + score + "]" +
                    "\t" + matchType +
                    " " + matchingTxn.dateInt +
                    " " + (if (olTxn == null) txn.description else olTxn.name) +
                    " " + matchingTxn.getOtherTxn(0)!!.account.fullAccountName +
                    " " + txn.value
        }

        override fun toDetailedString(): String {
            val sb = StringBuffer()
            sb.append("[ ").append(score).append(" ] ")
            sb.append("similar txn: ").append(matchingTxn)
            sb.append(" to clean up txn: ").append(txn)
            return sb.toString()
        }
    }

    /**
     * One option for handling a downloaded txn: merge it into matchingTxn, create matchingTxn as
     * new, correct it or delete it. registerTxn is the entry the download was previously recorded
     * as; when it differs from matchingTxn, record un-merges or deletes it first.
     */
    open inner class TxnMatch(onlineTxn: OnlineTxn?, matchType: TxnMatchType, matchingTxn: AbstractTxn, registerTxn: AbstractTxn?, matchScore: Float) :
        DownloadedTxnAction() {
        var onlineTxn: OnlineTxn? = onlineTxn
        override var matchingTxn: AbstractTxn = matchingTxn
        var registerTxn: AbstractTxn? = registerTxn
        override var matchType = TxnMatchType.NO_MATCH

        init {
            this.matchType = matchType
            this.score = matchScore
            // Corrections are always chosen by default.
            if (matchType == TxnMatchType.CORRECTION) {
                isDefault = true
            }
        }

        constructor(
            olTxn: OnlineTxn?,
            matchType: TxnMatchType,
            matchingTxn: AbstractTxn,
            matchScore: Float
        ) : this(olTxn, matchType, matchingTxn, null, matchScore) {
        }

        override fun toString(): String {
            return "TxnMatch: " +
                    "online:" + onlineTxn +
                    " -> match(type=" + stringForMatchType(matchType) + "):" + matchingTxn +
                    ";  register:" + registerTxn
        }

        fun shouldRecordUponImport(): Boolean {
            return isDefault
        }

        /**
         * True only when recording would fold a different register txn into matchingTxn.
         */
        override val isMergeAction: Boolean
            get() = registerTxn != null && !registerTxn!!.equals(matchingTxn)

        /**
         * True only for a correction whose matched txn is already confirmed and whose stored
         * original download has the same fields as this one.
         */
        fun shouldMarkAsRead(): Boolean {
            if (matchType == TxnMatchType.CORRECTION) {
                val originalOLTxn = if (matchingTxn != null && !matchingTxn!!.isNew) {
                    matchingTxn!!.originalOnlineTxn
                } else null
                if (originalOLTxn != null && originalOLTxn.containsSameFields(onlineTxn)) {
                    return true
                }
            }
            return false
        }

        fun record(change: UndoableChange) {
            // Confirms the txn only when shouldConfirmTransactions is set.
            record(shouldConfirmTransactions, change)
        }

        /**
         * handles the work of merging the suggestion with
         * the existing transaction.
         *
         * @param markAsRead is this txn being marked as read, or just
         * merged in.
         * @param change     the UndoableChange being tracked
         */
        override fun record(markAsRead: Boolean, change: UndoableChange) {
            var markAsRead = markAsRead
            change.beginModification(matchingTxn)
            // handle prior existing txn to which we're merging
            if (registerTxn != null && registerTxn !== matchingTxn) {
                change.beginModification(registerTxn!!)
                val registerMatchType =
                    TxnMatchType.valueForString(registerTxn!!.getParameter(MATCH_TYPE_TAG, "")!!)
                if (registerMatchType == TxnMatchType.POSSIBLE_MERGE || registerMatchType == TxnMatchType.EXACT_MERGE) {
                    val regTxn: AbstractTxn? = registerTxn
                    // Cleared before unmergeTxn runs because the followup is this object. Leaving
                    // it set would make the re-entered record un-merge the same register txn
                    // again.
                    registerTxn = null
                    // un-merge the register txn first; the followup action records the result
                    val followup = unmergeTxn(regTxn, this, change)
                    // if we're reverting -- removing the previous changes and not
                    // committing new ones -- then don't record or set the cleanup
                    if (matchType == TxnMatchType.REVERT) {
                        // A revert only undoes the earlier merge. The second pass therefore
                        // records a plain NO_MATCH that stays unconfirmed.
                        registerTxn = null // don't leave this intermediate txn
                        matchType = TxnMatchType.NO_MATCH
                        markAsRead = false
                    }
                    // unmergeTxn returns this same action as its followup, so this call re-enters
                    // record once. registerTxn was cleared beforehand, so the second pass skips
                    // the un-merge branch and goes on to update matchingTxn.
                    followup.record(markAsRead, change)
                    return
                } else {
                    // The register txn was not a merge target, so it is deleted; the downloaded
                    // txn is now represented by matchingTxn alone.
                    change.finishDeletion(registerTxn!!)
                }
            }
            // deletions remove the matched txn
            if (matchType == TxnMatchType.DELETION) {
                // A deletion only removes the matched txn; none of the online fields are copied.
                change.finishDeletion(matchingTxn!!)
                return
            }

            // ========== now consider updating or cleaning up the memo / payee combos, which
            // can happen whether or not we're merging, and whether or not we're clearing


            // mark as uncommitted if not downloaded
            matchingTxn!!.setIsNew(!markAsRead)

            // when confirming, mark as cleared if the user prefers
            if (markAsRead && isMarkConfirmedTxnsAsCleared) {
                matchingTxn!!.setStatus(20)
            }

            // Stored as the numeric code and read back through valueForString, so changing an
            // enum's code would misread txns already stored.
            matchingTxn!!.setParameter(MATCH_TYPE_TAG, matchType.matchTypeCode())
            val online = onlineTxn
            if (online != null) {
                // in the case of a correction, remember FI_TXNID is the new replacement
                // value, so take the corrected value.
                var fiTxnID = online.fiTxnId
                if (matchType == TxnMatchType.CORRECTION) {
                    // A correction carries the replacement id in correctedFITxnID, so that id is
                    // stored instead.
                    fiTxnID = online.correctedFITxnID
                }

                // all must do this if they have a FITxnID
                if (fiTxnID != null && fiTxnID.trim { it <= ' ' }.length > 0) {
                    matchingTxn!!.setFiTxnId(online.protocolType, fiTxnID)
                }
                // The original payee and memo are kept so that similar-txn matching can compare
                // downloaded text, and so unmergeTxn can undo the merge.
                matchingTxn!!.setOriginalOnlineTxn(online)
                matchingTxn!!.setParameter(ORIG_PAYEE_TAG, online.name)
                matchingTxn!!.setParameter(ORIG_MEMO_TAG, online.memo)
                matchingTxn!!.setFIID(online.fiid)

                // if the matched txn has no memo, check number or description, use the downloaded one
                if (matchingTxn is ParentTxn) {
                    // The downloaded check number, description and memo only fill blanks; values
                    // the user entered are kept.
                    if ((matchingTxn as ParentTxn?)!!.checkNumber.trim { it <= ' ' }.length <= 0)
                        (matchingTxn as ParentTxn?)!!.setCheckNumber(getNiceCheckNum(online.checkNum))
                }
                if (matchingTxn!!.description.trim { it <= ' ' }.length <= 0) {
                    matchingTxn!!.description = online.name!!
                }
                if (matchingTxn is ParentTxn) {
                    if ((matchingTxn as ParentTxn?)!!.parentTxn.getMemo().trim { it <= ' ' }.length <= 0)
                        (matchingTxn as ParentTxn?)!!.setMemo(online.memo!!)
                }
                // Replaces both the date and the tax date with the bank's date whenever that
                // preference is set.
                if (isPreferBankProvidedDates) {
                    matchingTxn!!.parentTxn.dateInt = online.date
                    matchingTxn!!.parentTxn.taxDateInt = online.date
                }
            }
            change.finishModification(matchingTxn)

            // ========== now consider updating historical currency rates based on transaction data
            // for transactions in investment accounts
            val ptxn = matchingTxn!!.parentTxn
            // For investment txns with a price and a security, the price also updates the
            // security's rate and history.
            if (ptxn.account.accountType == Account.AccountType.INVESTMENT) {
                val fields = InvestFields()
                fields.setFieldStatus(matchingTxn!!)
                // first get the register currency
                val acctCurr = ptxn.account.currencyType
                if (fields.hasPrice && fields.hasSecurity && fields.security != null) {
                    val longDate = DateUtil.convertIntDateToLong(ptxn.dateInt).getTime()
                    val curr = fields.curr!! // the price currency
                    val secCurr = fields.secCurr!! // the security being acted upon
                    val userPrice = CurrencyUtil.getUserRate(curr, secCurr, fields.price)
                    if (userPrice > 0) {
                        // update the latest price only if this is more recent
                        if (secCurr.getLongParameter("price_date", 0L) < longDate) {
                            // The latest rate is replaced only when this txn is newer than the
                            // date stored in price_date, so importing older txns does not
                            // overwrite a newer price.
                            secCurr.setRate(userPrice, curr)
                            secCurr.setParameter("price_date", longDate)
                        }
                        // favor the bank's date rather than ours
                        var date = onlineTxn!!.dateInitiatedInt
                        // onlineTxn must be non-null on this path. Dates of 0 fall through from
                        // the initiated date to the posted date and then to the register date.
                        if (date == 0) date = onlineTxn!!.datePostedInt
                        if (date == 0) date = ptxn.dateInt
                        // add a snapshot if there is none at this date
                        var needSnapshot = true
                        for (snap in secCurr.snapshots) {
                            if (date == snap.dateInt) {
                                // there is already a snapshot at this date
                                needSnapshot = false
                                break
                            }
                        }
                        // At most one snapshot is added per date; an existing snapshot at that
                        // date is left unchanged.
                        if (needSnapshot)
                            secCurr.setSnapshotInt(date, userPrice, curr).syncItem()
                    }
                }
            } // end if tracking rates
        }

        override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
            var actionStr = "?"

            // based on match suggestion type, acquire a string for the drop-down explanation
            actionStr = (when (matchType) {
                TxnMatchType.NO_MATCH -> uiProxy.getResourceString("olb_accept_suggestion")
                TxnMatchType.SIMILAR_MATCH -> uiProxy.getResourceString("olb_similar_option")
                TxnMatchType.POSSIBLE_MERGE -> uiProxy.getResourceString("olb_match_option")
                TxnMatchType.EXACT_MERGE -> uiProxy.getResourceString("olb_matched_option")
                TxnMatchType.CORRECTION -> uiProxy.getResourceString("olb_match_correction")
                TxnMatchType.DELETION -> uiProxy.getResourceString("olb_match_deletion")
                else -> {
                    System.err.println("Unrecognized match type: $matchType")
                    uiProxy.getResourceString("olb_accept_suggestion")
                }
            })!!

            // now fill the strings with important info; namely the OnlineTxn description and the match category

            actionStr = StringUtils.replaceAll(actionStr, "{orig_desc}", onlineTxn!!.name)
            actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", matchingTxn.description)
            actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, matchingTxn))

            // dates sometimes match options...
            if (matchingTxn != null) {
                actionStr = StringUtils.replaceAll(
                    actionStr, "{matched_date}",
                    uiProxy.getShortDateFormat()!!.format(DateUtil.convertIntDateToLong(matchingTxn.dateInt))
                )
            } else {
                actionStr = StringUtils.replaceAll(
                    actionStr, "{matched_date}",
                    uiProxy.getShortDateFormat()!!.format(DateUtil.convertIntDateToLong(onlineTxn!!.date))
                )
            }
            if (DEBUG) {
                actionStr = "(matchtype=" + matchType + "; score=" + score + "; default=" + isDefault + "): " + actionStr
            }
            return actionStr
        }

        /**
         * returns a string with the score and type of match
         */
        override fun toDetailedString(): String {
            val sb = StringBuffer()
            sb.append("[ ").append(score).append(" ] ")
            when (matchType) {
                TxnMatchType.NO_MATCH -> sb.append("no_match")
                TxnMatchType.SIMILAR_MATCH -> sb.append("similar_to")
                TxnMatchType.POSSIBLE_MERGE -> sb.append("match")
                TxnMatchType.EXACT_MERGE -> sb.append("exact_match")
                TxnMatchType.CORRECTION -> sb.append("correction")
                TxnMatchType.DELETION -> sb.append("delete_txn")
                else -> sb.append("???")
            }
            sb.append("  ")
            if (isDefault) {
                sb.append("[default]  ")
            }
            sb.append(onlineTxn).append(" ").append(matchingTxn)
            return sb.toString()
        }
    }

    object SplitTxnCopier {
        /**
         * copies all splits from the source to the target; they will have
         * different values since their value should be in the target currency.
         *
         * @param source the 'source' txn -- not modified
         * @param target the 'target' txn -- modified severely
         */
        fun copySplits(source: ParentTxn, target: ParentTxn) {
            var sourcePos: Long = 0
            var sourceNeg: Long = 0

            // accumulate positive and negative split values in the source
            val splitCount = source.splitCount

            for (i in 0..<splitCount) {
                val sTxn: SplitTxn = source.getSplit(i)!!
                if (sTxn.amount <= 0) sourceNeg += sTxn.amount
                else sourcePos += sTxn.amount
            }
            val sourceTotal = sourcePos + sourceNeg
            val c = source.account.currencyType
            val targetTotal = c.getDoubleValue(target.value)

            // first find the split-split sign factor by checking sign of the sum;
            // handle zero-value case.
            val TTS = if (sourceTotal != 0L) {
                targetTotal / c.getDoubleValue(sourceTotal)
            } else {
                1.0
            }
            // positive relationship
            // now get the split-split negative factor...
            val targetPos = TTS * c.getDoubleValue(sourcePos)
            // Whatever the positive splits do not cover is left for the negative splits. With no
            // negative source splits, the ratio computed next divides by zero and is NaN or
            // infinite, but it is only applied to negative split values, so it is never used.
            val targetNeg = targetTotal - targetPos
            // this gives us a Split-Split Negative Ratio, but
            // we have to first determine if TTNR should be negative.
            var ANR = targetNeg / c.getDoubleValue(sourceNeg)
            // if TTNR is opposite sign of TTS, then it's negative...
            ANR = if (TTS < 0 && ANR > 0) -1 * ANR else ANR
            // The two flips force ANR to take the sign of TTS, so negative splits scale in the
            // same direction as positive ones.
            ANR = if (TTS > 0 && ANR < 0) -1 * ANR else ANR

            while (target.splitCount > 0) target.removeSplit(0)
            val splitCount1 = source.splitCount
            for (i in 0..<splitCount1) {
                val split: SplitTxn = source.getSplit(i)!!
                val newSplit = SplitTxn.makeSplitTxn(
                    target, 0, 0, 1.0, split.account,
                    split.description, -1, 40
                )
                val splitValue = c.getDoubleValue(split.amount)
                val newSplitValue = c.getLongValue(if (splitValue < 0) splitValue * ANR else splitValue * TTS)
                // if the split txn currency is different from the transaction currency,
                // we need to convert the amounts.
                val splitCurrency = split.account.currencyType
                val newSplitAmount = CurrencyUtil.convertValue(newSplitValue, c, splitCurrency)

                newSplit.setAmount(-newSplitAmount, -newSplitValue)
                TxnUtil.copyVATInfo(split, newSplit)
                target.addSplit(newSplit)
            }

            // Each split is rounded separately by getLongValue and currency conversion, so the sum
            // can miss the target total by a few units. The difference goes into one split.
            if (target.value != c.getLongValue(targetTotal)) {
                // adjust a split to absorb the rounding difference
                val diff = c.getLongValue(targetTotal) - target.value
                addAmount(target, diff)
            }
        }

        /**
         * adds the requested difference to the last split whose
         * sign matches the difference
         */
        private fun addAmount(target: ParentTxn, amount: Long) {
            // Adds the difference to the last split whose sign matches it. A single split always
            // takes it. If no split has a matching sign, nothing is changed.
            val neg = amount < 0

            // for single totals, just adjust the amount
            if (target.splitCount == 1) {
                val split: SplitTxn = target.getSplit(0)!!
                split.setAmount(split.amount + amount)
                return
            }
            for (i in target.splitCount - 1 downTo 0) {
                val split: SplitTxn = target.getSplit(i)!!
                // use a split of matching sign
                if (neg && split.amount < 0) {
                    split.setAmount(split.amount + amount)
                    break
                }
                if (!neg && split.amount >= 0) {
                    split.setAmount(split.amount + amount)
                    break
                }
            }
        }

        /**
         * adjust the total value of the target based on the specified
         * target value, leaving the structure intact
         */
        @JvmStatic
        fun adjustValue(target: ParentTxn, targetValue: Long) {
            // The duplicate keeps the old split structure. The target is collapsed to its first
            // split holding targetValue, and copySplits then rescales the old proportions to that
            // total: splits of 70 and 30 adjusted to 50 become 35 and 15.
            val source = target.duplicate()
            while (target.splitCount > 1) target.removeSplit(1)
            val split = target.getSplit(0)!!
            split.setAmount(targetValue)
            copySplits(source, target)
        }
    }

    companion object {
        @JvmField
        var DEBUG: Boolean = false
        private val skipMatchingPatterns = ArrayList<Pattern>()

        init {
            // Matched with matches(), so only a whole payee such as "Check", "CHECK #123" or
            // "cheque 45" is generic; "CHECK 123 REFUND" is not.
            skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(C|c)(K|k) *#? *\\d*"))
            skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(Q|q)(U|u)(E|e) *#? *\\d*"))
        }

        const val MATCH_TYPE_TAG: String = "ol.match-type"
        const val ORIG_PAYEE_TAG: String = "ol.orig-payee"
        const val ORIG_MEMO_TAG: String = "ol.orig-memo"

        /**
         * Both thresholds apply to findSimilarPreviousTxns scores, which top out near 110, so they
         * are not strict percentages.
         */
        const val SIMILARITY_SUGGESTION_THRESHOLD: Int = 60 // if score is 60% or more, even suggest similarity
        const val SIMILARITY_DEFAULT_THRESHOLD: Int = 90 // if score is 90% or more, use similarity by default

        // similarity score required before the category of a transfer is suggested
        const val XFR_MATCH_THRESHHOLD: Int = 105

        /**
         * Reassigned by findMatches on every call; these initial values apply only until then.
         */
        var OLDER_ONLINE_TXN_DATE_THRESHOLD: Int = 14
        var NEWER_ONLINE_TXN_DATE_THRESHOLD: Int = 100
        // possible merges scoring at least this much are selected by default
        private const val AUTO_MATCH_THRESHOLD = 40

        private const val PERFECT_MATCH_SCORE = 1000f

        private const val MAX_SIMILAR_TXNS = 10

        @JvmStatic
        fun findTxnByFIID(fiTxnId: String?, protocolType: Int, account: Account): AbstractTxn? {
            if (StringUtils.isBlank(fiTxnId)) return null
            val tset = account.book.getTransactionSet()
            // Searches the whole book, not just account, and returns the first txn whose id for
            // the protocol matches.
            return tset.getFirstMatch(false, object : TxnSearch {
                override fun matchesAll(): Boolean = false

                override fun matches(txn: Txn): Boolean =
                    txn is AbstractTxn && fiTxnId == txn.getFiTxnId(protocolType)
            }) as AbstractTxn?
        }

        /**
         * find the txn in the account that matches an OnlineTxn by its FI identifiers
         */
        @JvmStatic
        fun findMatchedTxn(otxn: OnlineTxn?, account: Account): AbstractTxn? {
            // A blank FI txn id gives null. A level-1 match returns at once; otherwise the first
            // 0.7 match wins, because later ones must score strictly higher.
            if (otxn == null) return null
            val fiTxnID = otxn.fiTxnId
            val protocolType = otxn.protocolType
            val fiID = otxn.fiid
            val otxnValue = otxn.getAmount(account)
            val otxnDate = otxn.date
            if (StringUtils.isBlank(fiTxnID)) {
                return null
            }

            val tset = account.book.getTransactionSet()
            var score: Float
            var bestMatch: AbstractTxn? = null
            var bestScore = 0f
            // The transaction set is locked while it is iterated.
            synchronized(tset) {
                val txns = tset.iterableTxns()
                for (txn in txns) {
                    if (!txn.account.equals(account)) continue
                    score = getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn)
                    if (score <= 0f)
                        continue
                    if (score >= 1) return txn
                    if(score > bestScore) {
                        bestMatch = txn
                        bestScore = score
                    }
                }
            }
            return bestMatch
        }

        /**
         * strips generic prefixes such as "electronic payment to " from a description.
         */
        private fun stripGenericDescription(desc: String): String {
            var desc = desc
            // Strips listed prefixes case-insensitively: "Electronic Payment To ACME" becomes
            // "ACME".
            if (StringUtils.isBlank(desc)) return desc
            val genericPrefixes = arrayOf("electronic payment to ")
            var lowerDesc = desc.lowercase(Locale.getDefault())
            for (genericPrefix in genericPrefixes) {
                if (lowerDesc.startsWith(genericPrefix)) {
                    desc = desc.substring(genericPrefix.length)
                    lowerDesc = desc.lowercase(Locale.getDefault())
                }
            }
            return desc
        }

        /**
         * check if this is a generic payee, such as a check number
         */
        private fun isPayeeGeneric(payee: String): Boolean {
            for (p in skipMatchingPatterns) {
                if (p.matcher(payee).matches()) return true
            }
            return false
        }

        private fun getMemo(txn: AbstractTxn): String {
            return if (txn is ParentTxn) txn.memo else ""
        }

        /**
         * determine how well the txn matches the online identifiers:
         *
         * 1: FI txn ID matches and the FI matches
         * .7: FI txn ID matches and the FI is unknown
         * 0: no match
         */
        private fun getIDLevel(
            protocol: Int,
            amount: Long,
            fiID: String?,
            txnID: String?,
            date: Int,
            txn: AbstractTxn
        ): Float {
            // non-investment txns require an exact value match
            if (txn.account.accountType != Account.AccountType.INVESTMENT) {
                // A value difference of any size rules a non-investment txn out.
                if (amount != txn.value) return 0f
            }
            val daysBetween = DateUtil.calculateDaysBetween(txn.dateInt, date)
            // Txns more than 30 days apart never match by id.
            if (Math.abs(daysBetween.toDouble()) > 30) return 0f

            val testFIID = txn.fiid
            val fiTxnId = txn.getFiTxnId(protocol) ?: return 0f
            val testTxnID = fiTxnId

            var fiMatches = false
            if (testFIID != null && fiID != null) {
                // Two known FIIDs that differ rule the txn out even when the ids agree.
                if (testFIID != fiID) return 0f // FIID exists and is not same
                fiMatches = true
            }
            // at this point, FI is not known, or it is known and same;
            // see if FITxnID is known and same or not
            if (txnID != null && txnID == testTxnID) {
                return if (fiMatches) 1f else .7f // FI same or unknown, and FITxnID same
            }

            return 0f
        }

        fun stringForMatchType(matchType: TxnMatchType?): String {
            return when (matchType) {
                TxnMatchType.NO_MATCH -> "no match"
                TxnMatchType.SIMILAR_MATCH -> "similar"
                TxnMatchType.POSSIBLE_MERGE -> "possible merge"
                TxnMatchType.EXACT_MERGE -> "exact match"
                TxnMatchType.CORRECTION -> "correction"
                TxnMatchType.DELETION -> "delete"
                TxnMatchType.REVERT -> "revert"
                else -> "invalid match type"
            }
        }

        /**
         * generates a reference ID string for a txn from its description
         * and the account of its first other side
         */
        fun getReferenceIDForTxn(txn: AbstractTxn): String {
            val str = StringBuilder()
            str.append(txn.description.lowercase(Locale.getDefault()))
            str.append("^^^")
            // Only the first other side contributes, e.g. description "acme" with one category
            // gives "acme^^^^" followed by that category's uuid.
            val i = 0
            if (i < txn.otherTxnCount) {
                str.append("^").append(txn.getOtherTxn(i)!!.account.uuid)
            }
            return str.toString()
        }

        private fun getCategoryString(uiProxy: OnlineBankingUI, txn: AbstractTxn): String {
            // A txn without exactly one other side shows the split label.
            return if (txn.otherTxnCount == 1) txn.getOtherTxn(0)!!.account.fullAccountName
            else uiProxy.getResourceString("split_label")
        }
    }
}

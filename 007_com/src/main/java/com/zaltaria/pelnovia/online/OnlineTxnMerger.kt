package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.OnlineTxn
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils

import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.regex.Pattern

/**
 * Creates a new transaction merger for a register
 *
 * @param uiProxy (normally the GUI) used for callbacks
 * @param account The account associated with this transaction merger
 */
class OnlineTxnMerger(private val uiProxy: OnlineBankingUI, private val account: Account) {
    private val accountBook: AccountBook = account.book
    var shouldAutocreateCategories = false
        set(enabled) {
            field = enabled
        }
    var shouldMergeTransactions = false
        set(automerge) {
            field = automerge
        }
    var onlineDateThreshold = -1
        set(days) {
            field = days
        }
    var isMarkConfirmedTxnsAsCleared = false
        set(markAsCleared) {
            field = markAsCleared
        }
    var isPreferBankProvidedDates = false
        set(preferBank) {
            field = preferBank
        }
    var shouldConfirmTransactions = false
        set(confirm) {
            field = confirm
        }

    /**
     * Returns true if this transaction is likely to have a generic description, as assigned by the
     * bank.  For the time-being these usually don't match sufficiently well unless the underlying
     * data are unchanged, and generally have a different format than the existing descriptions.
     */
    private fun isPayeeGeneric(payee: String): Boolean {
        for (p in skipMatchingPatterns) {
            if (p.matcher(payee).matches()) {
                return true
            }
        }
        return false
    }

    /**
     * Only parent txns carry a memo. Other txns compare as an empty memo.
     */
    private fun getMemo(txn: AbstractTxn): String {
        return if (txn is ParentTxn) txn.memo else ""
    }

    /**
     * Imports a list of online transactions into the specified account
     *
     * @param onlineTxns The list of online transactions to import
     * @return a list of transactions that were imported
     */
    fun mergeTransactionsIntoRegister(onlineTxns: List<OnlineTxn>): List<OnlineTxn> {
        val mergedTxns: MutableList<OnlineTxn> = ArrayList()
        // Balance recalculation is suspended for the batch, and the finally block restores it even
        // when a merge throws.
        accountBook.setRecalcBalances(false)
        val change = UndoableChange()
        try {
            for (txn in onlineTxns) {
                if (shouldMergeTransactions)
                    mergeOnlineTxn(txn, change)
                else
                    addOnlineTxnWithoutMerging(txn, false, change)
                mergedTxns.add(txn)
            }
            // The whole batch is registered as a single undoable change.
            uiProxy.recordUndoableChange(change)
            account.downloadedTxnsUpdated()
        } finally {
            accountBook.setRecalcBalances(true)
        }
        return mergedTxns
    }

    private fun getNiceCheckNum(chkNum: String?): String {
        var chkNum = chkNum
        if (chkNum == null) {
            return ""
        }
        chkNum = chkNum.trim()
        // Leading zeros are dropped from numeric check numbers, so "00123" becomes "123".
        // Non-numeric values are only trimmed.
        if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
            try {
                chkNum = Integer.parseInt(chkNum).toString()
            } catch (e: Exception) {
                System.err.println("Warning: incorrectly formatted number: $chkNum")
            }
        }
        return chkNum
    }

    /**
     * @param txn           the originating OnlineTxn
     * @param registerTxn   the known matching transaction (if one is already known)
     * @param matches       the list of matches; results will be added to this list
     */
    fun findMatches(
        txn: OnlineTxn,
        registerTxn: AbstractTxn?,
        matches: ArrayList<DownloadedTxnAction>
    ) {
        val acct: Account = account

        // add a default "no match" action
        if (registerTxn == null) matches.add(
            TxnMatch(
                txn,
                TxnMatchType.NO_MATCH,
                createDefaultNewTxn(txn),
                -100f
            )
        )
        if (acct.accountType === Account.AccountType.INVESTMENT) {
            // partial matches are not searched for in investment accounts
            return
        }
        var fiTxnID = txn.fiTxnId
        DLOG.log { " finding matches for ID: $fiTxnID" }
        // An all-blank FI txn ID is treated as absent, which skips the ID comparison below.
        if (fiTxnID != null && fiTxnID.trim().length <= 0) {
            fiTxnID = null
        }
        val postDate = txn.datePostedInt
        val onlineAmount = txn.getAmount(acct)
        val registerAmount = if (registerTxn != null) registerTxn.getValue() else onlineAmount
        // When only the sign differs, the register amount is used, so its sign governs the search.
        // For example, online -5000 and register 5000 gives 5000. When the absolute values differ,
        // the online amount is used.
        val amount = if (Math.abs(onlineAmount) == Math.abs(registerAmount)) registerAmount else onlineAmount
        val fiID = txn.fiid
        val payee = txn.name.trim().uppercase(Locale.getDefault())
        val memo = txn.memo.trim().uppercase(Locale.getDefault())
        var checkNum = -1
        val checkNumStr = txn.checkNum.trim()
        if (StringUtils.isInteger(checkNumStr)) {
            try {
                checkNum = Integer.parseInt(checkNumStr)
            } catch (ignored: Exception) {
            }
        }
        var dateDiff = 0
        var tmpFITxnID: String? = null
        // These companion thresholds are shared by every merger instance and are reassigned on
        // each call. A negative setting gives 90 days for newer txns and 14 for older ones.
        // Otherwise one value is used for both sides, replacing the 14/100 set at class init.
        if (onlineDateThreshold < 0) {
            NEWER_ONLINE_TXN_DATE_THRESHOLD = 90
            OLDER_ONLINE_TXN_DATE_THRESHOLD = 14
        } else {
            NEWER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
            OLDER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
        }
        for (tmpTxn in accountBook.transactionSet.getTransactionsForAccount(acct)) {
            run {
                // find transactions in the register that match the specified parameters
                if (tmpTxn.getValue() != amount || tmpTxn.isNew || tmpTxn === registerTxn) {
                    return@run
                }
                var matchLevel = 0
                var newerDateMultiplier = 1
                if (checkNum != -1) {
                    if (StringUtils.isInteger(tmpTxn.checkNumber)) {
                        var tmpCheckNum = -1
                        try {
                            tmpCheckNum = Integer.parseInt(tmpTxn.checkNumber)
                        } catch (ignored: Exception) {
                        }
                        // An equal check number adds 100 and triples the window for newer dates. A
                        // different positive check number subtracts 100. A parse failure leaves
                        // tmpCheckNum at -1, which counts as neither.
                        if (tmpCheckNum == checkNum) {
                            matchLevel += 100
                            newerDateMultiplier = 3
                        } else if (tmpCheckNum > 0) {
                            matchLevel -= 100
                        }
                    } else {
                        // check was specified for an online txn but not this one, slight penalty
                        matchLevel -= 20
                    }
                } else {
                    if (StringUtils.isInteger(tmpTxn.checkNumber)) {
                        // check was not specified for an online txn but was for this
                        // and there isn't much of a point to comparing them, slight penalty
                        matchLevel -= 20
                    } else if (checkNumStr.length > 0) {
                        // check was not specified for either one but if the same non-numeric check *was* specified, slight bonus
                        if (checkNumStr.equals(tmpTxn.checkNumber, ignoreCase = true)) {
                            matchLevel += 4
                        }
                    }
                }
                // A positive dateDiff is accepted up to NEWER x multiplier, and a negative one
                // down to -OLDER. With defaults and a matching check number (multiplier 3), the
                // positive window reaches 270 days.
                dateDiff = DateUtil.calculateDaysBetween(tmpTxn.getDateInt(), postDate)
                if (dateDiff > NEWER_ONLINE_TXN_DATE_THRESHOLD * newerDateMultiplier || dateDiff < -OLDER_ONLINE_TXN_DATE_THRESHOLD) {
                    // the date difference is outside the acceptable window (a matching
                    // check number widens the window for newer transactions)
                    return@run
                }
                val dd = Math.abs(dateDiff.toDouble()).toLong()
                // Closer dates score higher, and the positive side starts higher: +3 days scores
                // 80-3=77, while -2 days scores 55-2=53. With a check-number match, +31 days
                // scores 80-31/3=70, using integer division.
                matchLevel += if (dateDiff < 0) {
                    (55 - dd).toInt()
                } else {
                    (80 - dd / newerDateMultiplier).toInt()
                }
                // An already-cleared register txn loses 15, which is enough to pull a borderline
                // match below AUTO_MATCH_THRESHOLD.
                if (tmpTxn.clearedStatus == AbstractTxn.ClearedStatus.CLEARED) {
                    // since the bank has reported that it's cleared already, we have slightly less confidence
                    // regarding the consistency of the txn dates (in contrast to the check numbers)
                    matchLevel -= 15
                }

                if (fiTxnID != null) {
                    // a financial institution transaction ID exists
                    val tmpTxnFI = tmpTxn.fiid
                    tmpFITxnID = tmpTxn.getFiTxnId(txn.protocolType)
                    val sameFI = tmpTxnFI != null && fiID != null && tmpTxnFI == fiID
                    val diffFI = tmpTxnFI != null && fiID != null && tmpTxnFI != fiID
                    val sameTxnID =
                        tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && tmpFITxnID == fiTxnID
                    val diffTxnID =
                        tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && tmpFITxnID != fiTxnID

                    // Same institution but a different txn ID rules the candidate out. Protocol
                    // type 2 is the exception: it only takes a 150 penalty.
                    if (sameFI && diffTxnID) {
                        // if the FI matches but the FI Txn ID doesn't, this can't be a match
                        if (txn.protocolType != 2) {
                            return@run
                        } else {
                            // this may be an updated version of the same txn
                            matchLevel -= 150
                        }
                    } else if (!diffTxnID && sameFI && sameTxnID) {
                        // if FI and the ID match, well then it's definitely a match
                        matchLevel += 100
                    }
                }
                // The stored original bank payee is preferred, so a user's later rename of the
                // description does not hide a match.
                val tmpPayee = (tmpTxn.getParameter(ORIG_PAYEE_TAG, null) ?: tmpTxn.description)
                    .uppercase(Locale.getDefault())
                val tmpMemo = if (tmpTxn is ParentTxn) {
                    tmpTxn.memo.trim().uppercase(Locale.getDefault())
                } else {
                    ""
                }

                // The memo and payee bonuses (+5 each) apply when one string contains the other
                // and both are longer than two characters. Both sides are upper-cased first; the
                // register payee is not trimmed.
                if (memo.length > 2 && tmpMemo.length > 2 && (memo.indexOf(tmpMemo) >= 0 || tmpMemo.indexOf(
                        memo
                    ) >= 0)
                ) {
                    matchLevel += 5
                }
                if (payee.length > 2 && tmpPayee.length > 2 && (payee.indexOf(tmpPayee) >= 0 || tmpPayee.indexOf(
                        payee
                    ) >= 0)
                ) {
                    matchLevel += 5
                }
                // The +400 offset lifts every candidate above the -100 no-match entry, unless
                // penalties push matchLevel below -500.
                val match: TxnMatch =
                    TxnMatch(txn, TxnMatchType.POSSIBLE_MERGE, tmpTxn, registerTxn, matchLevel + 400.0f)
                // A merge becomes the default once matchLevel reaches 40. A same-day match with no
                // check numbers gives 80. At -14 days the txn scores 41, which drops to 26 if the
                // txn is already cleared.
                if (matchLevel >= AUTO_MATCH_THRESHOLD) {
                    match.isDefault = true
                }
                matches.add(match)
            }
        }
    }

    fun addOnlineTxnWithoutMerging(onlineTxn: OnlineTxn, markAsRead: Boolean, change: UndoableChange) {
        val txn: AbstractTxn = createDefaultNewTxn(onlineTxn)
        TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, txn, -100f).record(markAsRead, change)
    }

    private fun getBestMatchCleanUpFor(txn: AbstractTxn): TxnCleanup? {
        val matches = ArrayList<DownloadedTxnAction>()
        findSimilarPreviousTxns(txn, matches)
        Collections.sort(matches)
        var bestMatch: TxnCleanup? = null
        // Only suggestions with a single other side qualify. A transfer needs a score of at least
        // 105. Among the qualifying suggestions, the first one with the top score is kept.
        for (i in matches.indices) {
            val match = matches[i] as TxnCleanup
            val matchingTxn = match.matchingTxn
            if (matchingTxn != null && matchingTxn.otherTxnCount == 1) {
                if (isTransfer(matchingTxn)) {
                    if (match.score < XFR_MATCH_THRESHHOLD) continue
                }
                if (bestMatch == null) {
                    bestMatch = match
                } else if (match.score > bestMatch.score) {
                    bestMatch = match
                }
            }
        }
        return bestMatch
    }

    private fun isTransfer(txn: AbstractTxn): Boolean {
        // The caller has already ensured exactly one other side. Anything other than an income or
        // expense account counts as a transfer.
        val otherTxn = txn.getOtherTxn(0)!!
        val otherSide = otherTxn.account
        return otherSide.accountType != Account.AccountType.INCOME && otherSide.accountType != Account.AccountType.EXPENSE
    }

    /**
     * Imports an online transaction into this register.
     */
    fun mergeOnlineTxn(txn: OnlineTxn?, change: UndoableChange) {
        if (txn == null) return
        DLOG.log { "merging online txn:$txn" }
        val matches = ArrayList<DownloadedTxnAction>()
        gatherMyOptions(txn, null, matches)
        Collections.sort(matches)
        var defaultMatch: TxnMatch? = null
        DLOG.log { "matches for $txn" }
        val size: Int = matches.size
        // The list is sorted by score, so the first default entry wins. With none marked default,
        // the highest-scoring match is recorded.
        for (i in 0 until size) {
            val match = matches[i] as TxnMatch
            DLOG.log { " --> " + match.toDetailedString() }
            if (match.shouldRecordUponImport()) {
                defaultMatch = match
                break
            }
            if (defaultMatch == null) {
                defaultMatch = match
            }
        }
        DLOG.log { "using match: $defaultMatch" }
        if (defaultMatch != null) {
            defaultMatch.record(defaultMatch.shouldMarkAsRead(), change)
        }
    }

    /**
     * Reverts a merged transaction to its state before the merge and returns the action to follow up with
     */
    fun unmergeTxn(txn: AbstractTxn?, followupAction: DownloadedTxnAction?, change: UndoableChange): DownloadedTxnAction {
        // txn must be non-null. The merge tags, ID, FIID and link are removed, and the check
        // number and memo are cleared only when they still equal the bank's values.
        val onlineTxn = txn!!.originalOnlineTxn
        val txnMatchTag: TxnMatchType =
            TxnMatchType.valueForString(txn.getParameter(MATCH_TYPE_TAG, "")!!)
        val wasMerged = txnMatchTag == TxnMatchType.POSSIBLE_MERGE || txnMatchTag == TxnMatchType.EXACT_MERGE
        if (wasMerged && onlineTxn != null) {
            /* Change the actual transaction from being an OFX transaction back into something that closer resembles
             * what it was before the merge occurred.
             */
            txn.setFiTxnId(onlineTxn.protocolType, null)
            txn.isNew = false
            txn.removeParameter(MATCH_TYPE_TAG)
            txn.originalOnlineTxn = null
            txn.removeParameter(ORIG_PAYEE_TAG)
            txn.removeParameter(ORIG_MEMO_TAG)
            txn.fiid = null
            if (txn is ParentTxn) {
                val checkNum = getNiceCheckNum(onlineTxn.checkNum)
                if (StringUtils.isNumeric(checkNum) && txn.getCheckNumber().trim() == checkNum) txn.parentTxn.checkNumber =
                    ""
            }
            if (txn is ParentTxn && txn.parentTxn.memo == onlineTxn.memo) txn.memo = ""

            change.finishModification(txn as PelnoviaSyncableItem)

            /* Now that the original transaction has been transformed into its previous state, a new
             * transaction based on the OnlineTxn is offered for the register.
             */
            return followupAction ?: TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100f)
        } else if (onlineTxn != null) {
            return followupAction ?: TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100f)
        } else {
            // For some reason, somebody tried to de-cleanup a txn that hadn't been
            // properly cleaned up in the first place.  Best we can do is rename it
            // to the original payee, hope that nobody noticed
            System.err.println("warning: attempting to de-cleanup incorrectly imported txn: $txn")
            // Without an online txn, only the original payee and memo are restored, and the txn is
            // left uncleared.
            txn.setDescription(txn.getParameter(ORIG_PAYEE_TAG, txn.getDescription())!!)
            if (txn is ParentTxn) {
                val ptxn = txn.parentTxn
                ptxn.memo = txn.getParameter(ORIG_MEMO_TAG, ptxn.memo)!!
            }

            // usually we need to set as cleared when confirming a transaction,
            // but since confirmation indicates that the original payee matched up
            // with a description, and that is far from being true here, we leave
            // these transactions uncleared in this case
            txn.isNew = false
            accountBook.transactionSet.txnModified(txn)

            val type: TxnMatchType = TxnMatchType.NO_MATCH
            return followupAction ?: object : TxnMatch(onlineTxn, type, txn, -100f) {
                fun record() {}

                override fun record(markAsRead: Boolean, change: UndoableChange) {}
            }
        }
    }

    /**
     * Adds a list of transactions that are perceived to be 'similar' to the specified transaction, based on the
     * original payee and memo of previous downloaded transactions.
     */
    fun findSimilarPreviousTxns(txn: AbstractTxn, matches: ArrayList<DownloadedTxnAction>) {
        val currentCategory = if (txn.otherTxnCount == 1) {
            txn.getOtherTxn(0)!!.account
        } else {
            null
        }
        val currentAccount = txn.account
        val currentDescription = txn.getDescription()

        // for security transactions we can't possibly match up properly with a txn that's
        // already in some other register (e.g. brokerage account)
        if (currentAccount.accountType === Account.AccountType.INVESTMENT || currentAccount.accountType === Account.AccountType.SECURITY) return
        val origPayee = stripGenericDescription(txn.getParameter(ORIG_PAYEE_TAG, txn.getDescription())!!)
        val origMemo = txn.getParameter(ORIG_MEMO_TAG, getMemo(txn))!!
        DLOG.log { "looking for match to desc=$origPayee;   memo=$origMemo" }
        val newMatches = TreeSet<DownloadedTxnAction>()
        var score = 0
        var payeeScore = 0
        var memoScore = 0
        var lowScore = 0f
        val newPayeeMatchMultiplier: Float = if (isPayeeGeneric(origPayee)) 4f else 80f
        DLOG.log { "finding potential similar txns to $txn" }
        for (matchTxn in accountBook.transactionSet.getTransactionsForAccount(currentAccount)) {
            if (matchTxn === txn || matchTxn.isNew) { // this is the same transaction
                continue
            }
            // if the match ("existing") candidate txn was entered manually, the raw
            // description and memo will not be present, so we must use the values exposed
            // through the user interface through getDescription() and getMemo()
            var manualEntry = false
            // An empty stored payee marks a manually entered txn. Its visible description and memo
            // are compared instead.
            var txnOLPayee: String = matchTxn.getParameter(ORIG_PAYEE_TAG, "")!!.trim()
            var txnOLMemo: String = matchTxn.getParameter(ORIG_MEMO_TAG, getMemo(matchTxn))!!.trim()
            if (StringUtils.isBlank(txnOLPayee)) {
                manualEntry = true
                txnOLPayee = matchTxn.description
                txnOLMemo = getMemo(matchTxn)
            }
            // strip generic descriptions from existing
            txnOLPayee = stripGenericDescription(txnOLPayee)

            // skip candidates that already have the same category and description
            if (matchTxn.otherTxnCount == 1) {
                val otherTxn = matchTxn.getOtherTxn(0)!!
                if (otherTxn.account === currentCategory &&
                    matchTxn.description == currentDescription
                ) continue
            }

            // Penalize match score for existing transactions if either payee looks generic
            val existingPayeeMatchMultiplier: Float = if (isPayeeGeneric(txnOLPayee)) 3f else 20f

            // Payee weight is the sum of the two multipliers. For two non-generic payees it is
            // 80+20=100, so identical payees score 100. A generic payee on both sides gives 4+3=7.
            payeeScore = Math.round(
                (newPayeeMatchMultiplier + existingPayeeMatchMultiplier) * getMatchScore(
                    origPayee,
                    txnOLPayee
                )
            )
            // Memo similarity is worth at most 10. Two empty memos score 0, because equality
            // counts only for non-empty strings.
            memoScore = Math.round(10 * getMatchScore(origMemo, txnOLMemo))
            score = payeeScore + memoScore
            // When the existing txn still carries its bank payee unchanged, the score is cut to
            // 90%. It is cut a further 5% if that txn is a transfer to the current category. For
            // example, 100 becomes 90, then 85.
            if (!manualEntry && matchTxn.description == txnOLPayee) {
                score = (score * 0.90).toInt()
                if (currentCategory != null && (matchTxn.isTransferTo(currentCategory))) score = (score * 0.95).toInt()
            }
            var dateDiff = Math.abs(
                DateUtil.calculateDaysBetween(
                    txn.getDateInt(),
                    matchTxn.getDateInt()
                ).toDouble()
            ).toInt()
            // Dates up to 90 days apart carry no penalty. Beyond that the penalty grows linearly
            // to 25% at 820 days. At 455 days, 365/730 gives a 12.5% cut, so 100 becomes 87.
            if (dateDiff > 90) {
                dateDiff -= 90
                val datePenaltyRatio = Math.min(1.0, dateDiff / 730.0) * 0.25
                val dateMultiplier = 1.0 - datePenaltyRatio
                score = (score * dateMultiplier).toInt()
            }

            // Sometimes the `otherTxn` entry for a transaction will reference a category that has since been
            // made inactive, and it no longer appears in the UI.  Matching transactions that rely on
            // such a category should be substantially less likely to be offered as matches.
            for (i in matchTxn.otherTxnCount - 1 downTo 0) {
                val otherTxn = matchTxn.getOtherTxn(i)
                if (otherTxn == null || otherTxn.account.accountOrParentIsInactive) score = (score * 0.3).toInt()
            }
            if (score >= SIMILARITY_SUGGESTION_THRESHOLD) {
                var newMatch: TxnCleanup? = TxnCleanup(txn, matchTxn, score.toFloat())
                DLOG.log { "  similar: $newMatch" }
                // The entry returned by floor is only the nearest one in sort order. When its
                // matchKey equals the new one, the higher score is kept and the other is dropped.
                val duplicateMatch: TxnCleanup? = newMatches.floor(newMatch) as TxnCleanup?
                if (duplicateMatch != null) {
                    if (duplicateMatch.matchKey == newMatch!!.matchKey) {
                        if (newMatch.score > duplicateMatch.score) {
                            DLOG.log { "    replacing duplicate: $duplicateMatch" }
                            newMatches.remove(duplicateMatch)
                        } else {
                            newMatch = null
                        }
                    }
                }
                if (newMatch != null) {
                    if (newMatches.size < MAX_SIMILAR_TXNS) {
                        newMatches.add(newMatch)
                        lowScore = newMatches.last().score
                    } else {
                        if (score > lowScore) {
                            newMatches.add(newMatch)
                            if (newMatches.size > MAX_SIMILAR_TXNS) newMatches.pollLast()
                            lowScore = newMatches.last().score
                        }
                    }
                    // Suggestions at 90 or more are marked default. The entry is already in the
                    // set, and the flag does not affect sort order.
                    if (score >= SIMILARITY_DEFAULT_THRESHOLD) {
                        newMatch.isDefault = true
                    }
                }
            }
        }
        matches.addAll(newMatches)
    }

    fun getRevertAction(olTxn: OnlineTxn, txn: AbstractTxn?): DownloadedTxnAction {
        val newTxn: ParentTxn = createDefaultNewTxn(olTxn)
        newTxn.isNew = true
        return TxnMatch(olTxn, TxnMatchType.REVERT, newTxn, txn, 0f)
    }

    /**
     * Creates a list of transaction matching actions for the specified transaction
     *
     * @param txn         an imported transaction
     * @param registerTxn the existing register transaction the options are calculated for, if any
     * @param matches     a list of matches, to be populated with options
     */
    fun gatherMyOptions(txn: OnlineTxn, registerTxn: AbstractTxn?, matches: ArrayList<DownloadedTxnAction>) {
        var foundTheMatch = false
        // A correction action of 0 is a normal txn, 1 replaces an earlier one, and 2 deletes one.
        // Any other value produces no options.
        if (txn.correctionAction == 0) {
            // find an exact FI match for this txn
            val txnMatch = findMatchedTxn(txn, account)
            DLOG.log { "exact FI match: $txnMatch" }
            if (txnMatch != null) {
                matches.add(TxnMatch(txn, TxnMatchType.EXACT_MERGE, txnMatch, 1000f))
                foundTheMatch = true
            } else {
                if (registerTxn != null) {
                    // if we are looking for matches against a merged or cleaned txn, we should add
                    // an action that reverts back to its original state
                    val origPayee: String = registerTxn.getParameter(ORIG_PAYEE_TAG, "")!!
                    val origMemo: String = registerTxn.getParameter(ORIG_MEMO_TAG, "")!!
                    // A revert is offered only when the register txn's description or memo differs
                    // from the stored originals, so there is something to restore.
                    if (registerTxn.description != origPayee || (registerTxn.parentTxn.memo != origMemo)) {
                        val olTxn = registerTxn.originalOnlineTxn
                        if (olTxn != null) {
                            matches.add(TxnMatch(olTxn, TxnMatchType.REVERT, registerTxn, 0f))
                        }
                    }
                }

                // there was no perfect FI match, so at this point we'll just find fuzzy matches
                // based on amount, check number, and date
                findMatches(txn, registerTxn, matches)
            }
        } else if (txn.correctionAction == 1) {
            // find the replacement txn
            var txnMatch = findTxnByFIID(txn.correctedFITxnID, txn.protocolType, account)
            if (txnMatch == null) txnMatch = findTxnByFIID(txn.fiTxnId, txn.protocolType, account)
            if (txnMatch != null) {
                matches.add(TxnMatch(txn, TxnMatchType.CORRECTION, txnMatch, 1000f))
                foundTheMatch = true
                return
            }

            // we were unable to identify the correction. Treat this like a normal txn.
            findMatches(txn, registerTxn, matches)
        } else if (txn.correctionAction == 2) {
            // If a delete action is specified we need to delete this original transaction.
            var txnMatch = registerTxn
            if (txnMatch == null) txnMatch = findTxnByFIID(txn.correctedFITxnID, txn.protocolType, account)
            if (txnMatch == null) {
                // fall back to looking up the txn by its own FI txn ID
                txnMatch = findTxnByFIID(txn.fiTxnId, txn.protocolType, account)
            }
            if (txnMatch != null) {
                matches.add(TxnMatch(txn, TxnMatchType.DELETION, txnMatch, 1000f))
                foundTheMatch = true
                return
            }
            System.err.println("Error: cannot find txn to delete; ignoring $txn")
            return
        } else {
            //since we don't currently know what to do in this case, let's punt
            System.err.println("Warning: unknown correction type in online transaction: " + txn.correctionAction)
            return
        }
        // Similar-txn suggestions are added only for normal txns without an exact ID match, and
        // never in investment accounts.
        if (!foundTheMatch) {
            if (account.accountType !== Account.AccountType.INVESTMENT) {
                findSimilarTxns(txn, registerTxn, matches)
            }
        }
    }

    /**
     * Each register transaction has a match-type parameter which indicates which
     * transaction it matched up with, plus a copy of the original transaction object.
     * If these parameters are present, this routine will reconstruct the transaction.
     */
    fun getMatchingAction(registerTxn: AbstractTxn): DownloadedTxnAction {
        // get the original OnlineTxn by looking at the link in the register txn
        val olTxn = registerTxn.originalOnlineTxn
        var matchType: TxnMatchType = TxnMatchType.NO_MATCH
        try {
            // A stored code that fails to parse falls back to NO_MATCH. Any other stored type
            // makes the rebuilt match the default action.
            matchType = TxnMatchType.valueForString(registerTxn.getParameter(MATCH_TYPE_TAG, "")!!)
        } catch (t: Throwable) {
            System.err.println("invalid match type: '" + registerTxn.getParameter(MATCH_TYPE_TAG, "") + "'")
        }
        val match: DownloadedTxnAction = TxnMatch(olTxn, matchType, registerTxn, registerTxn, 100.0f)

        // this is the default action if a match is found
        match.isDefault = matchType != TxnMatchType.NO_MATCH
        return match
    }

    /**
     * Returns an existing subaccount with the specified name, or creates one if necessary with the
     * specified parent.
     */
    private fun accountForName(
        book: AccountBook,
        parentAcct: Account?,
        accountName: String?,
        fromAccount: Account?,
        description: String,
        defaultType: Account.AccountType
    ): Account {
        var parentAcct = parentAcct
        if (parentAcct == null) parentAcct = book.rootAccount

        // try to find an existing account with the specified name
        val existing: Account? = parentAcct.getAccountByName(accountName!!, defaultType)
        if (existing != null) return existing

        // if there is a parent relationship indicated, find/create the parent account first
        var subName = accountName
        // The last colon splits the parent path from the leaf. "Auto:Fuel" finds or creates "Auto"
        // under the given parent, then creates "Fuel" under it.
        val colIdx = accountName.lastIndexOf(':')
        if (colIdx >= 0) {
            val parentName = accountName.substring(0, colIdx)
            parentAcct = accountForName(book, parentAcct, parentName, fromAccount, description, defaultType)
            subName = accountName.substring(colIdx + 1)
        }
        val element: Account = Account.makeAccount(book, defaultType, parentAcct)
        element.setEditingMode()
        element.uuid
        element.accountName = subName
        // A new account takes the source account's currency when one is given, and otherwise its
        // parent's currency.
        if (fromAccount == null) {
            element.setCurrencyType(parentAcct!!.currencyType)
        } else {
            element.setCurrencyType(fromAccount.currencyType)
        }
        if (!StringUtils.isBlank(description)) {
            element.bankName = description
        }
        DLOG.log { "Created account '" + element.fullAccountName + "' (" + element.accountType + ")" }
        element.syncItem()
        return element
    }

    private fun findSecurityByID(securityID: String?, securityIDType: String?): Account? {
        var securityID = securityID
        var securityIDType = securityIDType
        securityID = if (securityID == null) "" else securityID.trim()
        securityIDType = if (securityIDType == null) "" else securityIDType.trim()
        // A blank security ID gives no security. An existing subaccount with that currency is
        // reused before a new security account is created.
        if (securityID.length <= 0) {
            return null
        }
        val type = uiProxy.matchSecurity(null, securityID, securityIDType, securityID) ?: return null
        for (subacct in account.subAccounts) {
            if (type === subacct.currencyType) {
                return subacct
            }
        }

        // we'll reach here only if the security hasn't been used in the brokerage
        // account previously
        val secAcct: Account = Legacy.makeAccount(
            accountBook,
            type.name,
            -1,
            Account.AccountType.SECURITY,
            type,
            null,
            null,
            account
        )
        secAcct.syncItem()
        account.sortAccounts()
        return secAcct
    }

    private fun getTransactionType(olTxn: OnlineTxn): InvestTxnType? {
        return olTxn.resolveInvestmentTxnType()
    }

    /**
     * Creates a new transaction that will be offered as a default if the user chooses to accept
     * an imported transaction as ostensibly a different transaction.  No matter what, this must
     * return a transaction.
     */
    fun createDefaultNewTxn(olTxn: OnlineTxn): ParentTxn {
        return if (account.accountType === Account.AccountType.INVESTMENT) createInvestTxn(olTxn) else createNormalTxn(
            olTxn,
            null
        )
    }

    private fun createInvestTxn(olTxn: OnlineTxn): ParentTxn {
        var date: Int
        DLOG.log { "online invest txn: $olTxn" }
        date = olTxn.datePostedInt
        // The initiated date is used when no posted date is given.
        if (date == 0) {
            date = olTxn.dateInitiatedInt
        }

        val checkNum: String = getNiceCheckNum(olTxn.checkNum)
        val txn = ParentTxn(accountBook)
        txn.setEditingMode()
        txn.dateInt = date
        txn.taxDateInt = date
        txn.dateEntered = DateUtil.getUniqueCurrentTimeMillis()
        txn.checkNumber = checkNum
        txn.account = account
        txn.description = olTxn.name
        txn.memo = olTxn.memo
        txn.clearedStatus = AbstractTxn.ClearedStatus.UNRECONCILED
        val txnType: InvestTxnType = getTransactionType(olTxn) ?: return txn

        // We use InvestFields to avoid having to completely rewrite all the cashflow confusion
        val fields = InvestFields()
        fields.setFieldStatus(txnType, txn)
        fields.date = date
        fields.taxDate = date
        fields.checkNum = checkNum
        fields.payee = olTxn.name
        fields.memo = olTxn.memo
        fields.amount = olTxn.totalAmount
        // When the total is zero, the signed amount for this account is used instead.
        if (0L == fields.amount) {
            fields.amount = olTxn.getAmount(account)
        }

        fields.xfrAcct = AccountUtil.getDefaultTransferAcct(account)
        // Commission, taxes, fees and load are summed into one fee, and its sign is dropped.
        var fee: Double = (olTxn.commission + olTxn.taxes + olTxn.fees + olTxn.load).toDouble()
        fee = Math.abs(fee)
        fields.fee = fee.toLong()
        fields.feeAcct = AccountUtil.getDefaultCategoryForAcct(account)

        // category should always be the brokerage account's default, and not the security account that the txn is in
        fields.category = AccountUtil.getDefaultCategoryForAcct(account)
        fields.security = findSecurityByID(olTxn.securityID, olTxn.securityIDType)
        fields.secCurr = fields.security?.currencyType
        if (fields.security != null) {
            val currencyType: CurrencyType = fields.security!!.getCurrencyType()

            // occasionally the shares value will be negative, but it would be quite malformed
            // to treat this as a short sale (so we'll never create such transactions here)
            fields.shares = kotlin.math.abs(currencyType.parse(olTxn.numShares!!, '.').toDouble()).toLong()

            // InvestFields doesn't always work the amount sign properly
            if (fields.amount < 0 && (0L != fields.shares || fields.hasShares && !fields.negateSecurity)) {
                fields.amount = -fields.amount
            }
            var price: Double = StringUtils.parseRate(olTxn.sharePrice!!, '.')

            // if the imported transaction provides a `MARKUP` value then we should apply this to the broker price
            val markupStr: String = olTxn.markUp!!
            if (markupStr.trim().isNotEmpty()) {
                val markUp: Double = StringUtils.parseRate(markupStr, '.')
                price += markUp
            }
            // similarly, if the imported transaction provides a `MARKDOWN` value then we should apply this to the broker
            // price.
            val markdownStr: String = olTxn.markDown!!
            if (markdownStr.trim().isNotEmpty()) {
                val markdown: Double = StringUtils.parseRate(markdownStr, '.')
                price -= markdown
            }
            fields.price = CurrencyUtil.getRawRate(
                account.currencyType, fields.security!!.getCurrencyType(), price
            )
        }
        fields.storeFields(txn)
        DLOG.log { "stored fields $fields as txn $txn" }
        val fiTxnID: String? = olTxn.fiTxnId
        // A blank FI txn ID is not stored, so it never feeds later exact matching.
        if (fiTxnID != null && fiTxnID.trim().isNotEmpty()) {
            txn.setFiTxnId(olTxn.protocolType, olTxn.fiTxnId!!.trim())
        }
        return txn
    }

    private fun findSimilarTxns(
        olTxn: OnlineTxn, registerTxn: AbstractTxn?,
        matches: ArrayList<DownloadedTxnAction>
    ) {
        val newMatches = TreeSet<DownloadedTxnAction>()
        var score = 0
        var lowScore = 0f
        var highScore = 0f
        val payee = olTxn.name?.trim() ?: ""
        val memo = olTxn.memo?.trim() ?: ""
        var bestMatch: AbstractTxn? = null
        DLOG.log { "finding potential similar txns to $olTxn" }
        for (txn in accountBook.transactionSet.getTransactionsForAccount(account)) {
            if (txn.isNew || txn === registerTxn) {
                continue
            }

            val txnOLPayee: String = txn.getParameter(ORIG_PAYEE_TAG, "")!!.trim()
            val txnOLMemo: String = txn.getParameter(ORIG_MEMO_TAG, "")!!.trim()

            // Only stored original payees and memos are compared. Manually entered txns have none
            // and score 0. Identical payees alone give 100, which passes the 85 cutoff.
            score = Math.round(100 * getMatchScore(payee, txnOLPayee))
            score += Math.round(70 * getMatchScore(memo, txnOLMemo))
            if (score >= 85) {
                DLOG.log {
                    "  potential match with score " + score + ": desc=" + txnOLPayee +
                        "; memo=" + txnOLMemo + "; txn=" + txn
                }
                if (newMatches.size < MAX_SIMILAR_TXNS) {
                    newMatches.add(
                        TxnMatch(
                            olTxn,
                            TxnMatchType.SIMILAR_MATCH,
                            createNormalTxn(olTxn, txn),
                            registerTxn,
                            score.toFloat()
                        )
                    )
                    lowScore = newMatches.last().score
                    highScore = newMatches.first().score
                    bestMatch = newMatches.first().matchingTxn
                } else if (score > lowScore) {
                    newMatches.add(
                        TxnMatch(
                            olTxn,
                            TxnMatchType.SIMILAR_MATCH,
                            createNormalTxn(olTxn, txn),
                            registerTxn,
                            score.toFloat()
                        )
                    )
                    if (newMatches.size > MAX_SIMILAR_TXNS) newMatches.pollLast()
                    lowScore = newMatches.last().score
                    highScore = newMatches.first().score
                    bestMatch = newMatches.first().matchingTxn
                }
            }
        }
        matches.addAll(newMatches)
    }

    /**
     * Creates a new transaction that will be offered as a default if the user chooses to accept
     * an imported transaction as ostensibly a different transaction.  No matter what, this must
     * return a transaction.
     */
    private fun createNormalTxn(olTxn: OnlineTxn, similarTxn: AbstractTxn?): ParentTxn {
        val date = olTxn.datePostedInt
        val memo = olTxn.memo
        var payee: String? = olTxn.name
        var similarCat: Account? = null
        // A similar txn supplies both category and payee. Otherwise an auto-created category is
        // chosen, expense when the amount is at most zero and income when it is positive, falling
        // back to the account default.
        if (similarTxn != null) {
            similarCat = similarTxn.getOtherTxn(0)!!.account
            payee = similarTxn.getDescription()
        } else {
            val autoCatName = olTxn.categoryName
            if (shouldAutocreateCategories && !StringUtils.isBlank(autoCatName)) {
                similarCat = accountForName(
                    accountBook, null, autoCatName, account, "",
                    if (olTxn.getAmount(account) <= 0) Account.AccountType.EXPENSE else Account.AccountType.INCOME
                )
            }
            if (similarCat == null) similarCat = AccountUtil.getDefaultCategoryForAcct(account)
        }
        val ptxn: ParentTxn = ParentTxn.makeParentTxn(
            accountBook,
            date,
            date,
            DateUtil.getUniqueCurrentTimeMillis(),
            "",
            account,
            payee!!,
            memo!!,
            -1,
            40.toByte()
        )
        ptxn.addSplit(
            SplitTxn.makeSplitTxn(ptxn, olTxn.getAmount(account), CurrencyUtil.getRawRate(
                account.currencyType,
                similarCat.currencyType, date
            ),
                similarCat, payee, -1, 40.toByte()
            )
        )
        // The category of the best previous similar txn, if any, replaces the one chosen above.
        if (similarTxn == null) {
            val bestCategoryMatch: TxnCleanup? = getBestMatchCleanUpFor(ptxn)
            if (bestCategoryMatch != null) {
                val otherTxn = ptxn.getOtherTxn(0)
                val matchingTxn: AbstractTxn = bestCategoryMatch.matchingTxn!!
                val otherTxn1 = matchingTxn.getOtherTxn(0)!!
                otherTxn.account = otherTxn1.account
            }
        }
        TxnUtil.setRatesInTxn(ptxn)
        return ptxn
    }

    private fun getMatchScore(olStr: String, matchStr: String): Float {
        val score = _getMatchScore(olStr, matchStr)
        if (DLOG.isEnabled() && score > 0.6 && matchStr.length > 0) {
            System.err.println("   score: $score '$olStr' >>>> '$matchStr'")
        }
        return score
    }

    /**
     * Scores the similarity of two strings from their matching leading and trailing characters
     * (differing digits count half), falling back to substring containment.
     */
    private fun _getMatchScore(olStr: String, matchStr: String): Float {
        // Exact equality scores 1.0 only for a non-empty string and is case-sensitive. The prefix
        // and suffix passes below compare case-insensitively.
        if (olStr.length > 0 && matchStr == olStr) {
            return 1.0f
        }
        val maxScore = 0.0f
        val totLen = Math.min(olStr.length, matchStr.length)
        val maxLen = Math.max(olStr.length, matchStr.length)
        var score = 0.0f
        // Each matching leading or trailing character counts 1, and differing digits count 0.5.
        // Both runs are divided by the longer length. "AMAZON" and "AMAZING" share a prefix of 4
        // and no suffix, so they score 4/7, about 0.57. Overlapping runs can exceed 1, hence the
        // cap.
        if (totLen > 3) {
            var prefixMatch = 0.0f
            var suffixMatch = 0.0f
            for (i in 0 until totLen) {
                if (Character.toUpperCase(olStr[i]) == Character.toUpperCase(matchStr[i])) {
                    prefixMatch += 1.0f
                } else if (Character.isDigit(olStr[i]) && Character.isDigit(matchStr[i])) {
                    prefixMatch += 0.5f
                } else {
                    break
                }
            }
            val olStrIdx = olStr.length - 1
            val matchStrIdx = matchStr.length - 1
            for (i in 0 until totLen) {
                if (Character.toUpperCase(olStr[olStrIdx - i]) == Character.toUpperCase(matchStr[matchStrIdx - i])) {
                    suffixMatch += 1.0f
                } else if (Character.isDigit(olStr[olStrIdx - i]) && Character.isDigit(matchStr[matchStrIdx - i])) {
                    suffixMatch += 0.5f
                } else {
                    break
                }
            }
            score += Math.min(1.0f, prefixMatch / maxLen + suffixMatch / maxLen)
        }
        // Containment is only tried when prefix and suffix give nothing. olStr inside matchStr
        // adds 0.3, and the reverse adds 0.2.
        if (score <= 0.0f) {
            if (olStr.length > 3 && matchStr.indexOf(olStr) >= 0) {
                score += 0.3f
            }
            if (matchStr.length > 3 && olStr.indexOf(matchStr) >= 0) {
                score += 0.2f
            }
        }
        return Math.min(1.0f, score)
    }

    /**
     * Copies the split layout of one transaction to another, scaling the amounts proportionally
     */
    object SplitTxnCopier {
        fun copySplits(source: ParentTxn, target: ParentTxn) {
            // first figure out what proportional amount of change we want to give each split
            var sourceNeg: Long = 0
            var sourcePos: Long = 0
            for (i in 0 until source.splitCount) {
                val sTxn: SplitTxn = source.getSplit(i)!!
                if (sTxn.amount <= 0) sourceNeg += sTxn.amount else sourcePos += sTxn.amount
            }
            val sourceTotal = sourcePos + sourceNeg
            val c = source.account.currencyType
            val targetTotal = c.getDoubleValue(target.value)
            // TTS is the overall scale factor. With a zero source total it is 1. For source splits
            // +1200 and -200 and a target of 1500, TTS=1.5, targetPos=1800 and targetNeg=-300.
            val TTS = if (sourceTotal != 0L) (targetTotal / c.getDoubleValue(sourceTotal)) else 1.0
            val targetPos = TTS * c.getDoubleValue(sourcePos)
            val targetNeg = targetTotal - targetPos

            // answer to negative compensation question
            var ANR = targetNeg / c.getDoubleValue(sourceNeg)
            ANR = if (TTS < 0.0 && ANR > 0.0) -1.0 * ANR else ANR
            ANR = if (TTS > 0.0 && ANR < 0.0) -1.0 * ANR else ANR

            // now remove all the splits and copy from the desired format
            while (target.splitCount > 0) target.removeSplit(0)
            for (i in 0 until source.splitCount) {
                val split: SplitTxn = source.getSplit(i)!!
                val newSplit = SplitTxn.makeSplitTxn(
                    target, 0, 0, 1.0,
                    split.account, split.description, -1, 40.toByte()
                )
                val splitValue = c.getDoubleValue(split.amount)
                val newSplitValue = c.getLongValue(
                    if (splitValue < 0.0) splitValue * ANR
                    else splitValue * TTS
                )
                val splitCurrency = split.account.currencyType
                val newSplitAmount = CurrencyUtil.convertValue(
                    newSplitValue,
                    c, splitCurrency
                )

                // sign will be flipped in the setAmounts() call below
                newSplit.setAmount(-newSplitAmount, -newSplitValue)
                TxnUtil.copyVATInfo(split, newSplit)
                target.addSplit(newSplit)
            }

            // make sure everything jives
            if (target.value != c.getLongValue(targetTotal)) {
                val diff = c.getLongValue(targetTotal) - target.value
                addAmount(target, diff)
            }
        }

        /**
         * With one split, that split takes the whole difference. Otherwise the last split whose
         * sign matches the difference takes it, with zero counting as positive. If no split
         * matches, nothing changes.
         */
        private fun addAmount(target: ParentTxn, amount: Long) {
            // more than one split may be affected when the amount is changed, so look for the last
            // split whose sign matches the amount and apply the amount change to it
            val neg = amount < 0
            if (target.splitCount == 1) {
                // nothing to worry about, just one split that plain needs to change its amount
                val split: SplitTxn = target.getSplit(0)!!
                split.setAmount(split.amount + amount)
                return
            }
            for (i in target.splitCount - 1 downTo 0) {
                val split: SplitTxn? = target.getSplit(i)
                if (neg) {
                    // negative
                    if (split!!.amount < 0) {
                        split.setAmount(split.amount + amount)
                        return
                    }
                }
                if (!neg) {
                    // positive
                    if (split!!.amount >= 0) {
                        split.setAmount(split.amount + amount)
                        return
                    }
                }

                // keep looking
            }
        }

        /**
         * @param target      the transaction
         * @param targetValue total value of the transaction (e.g. 1500 for two splits, one with +1000 and one with +500)
         */
        @JvmStatic
        fun adjustValue(target: ParentTxn, targetValue: Long) {
            // The duplicate keeps the old split layout. The target is collapsed to one split
            // holding targetValue, and copySplits then spreads that total over the old layout in
            // proportion.
            val source = target.duplicate()
            while (target.splitCount > 1) {
                target.removeSplit(1)
            }
            val split = target.getSplit(0)!!
            split.setAmount(targetValue)
            copySplits(source, target)
        }
    }

    /**
     * A specialized TxnMatch class that is meant for use locally within the import engine
     */
    open inner class TxnMatch(
        var onlineTxn: OnlineTxn?,
        override var matchType: TxnMatchType,
        override var matchingTxn: AbstractTxn,
        var registerTxn: AbstractTxn?,
        matchScore: Float
    ) : DownloadedTxnAction() {
        init {
            score = matchScore
            if (matchType == TxnMatchType.CORRECTION) {
                this.isDefault = true
            }
        }

        constructor(
            olTxn: OnlineTxn?,
            matchType: TxnMatchType,
            matchingTxn: AbstractTxn,
            matchScore: Float
        ) : this(olTxn, matchType, matchingTxn, null, matchScore)

        override fun toString(): String {
            return "TxnMatch: online:" + onlineTxn + " -> match(type=" +
                stringForMatchType(matchType) + "):" +
                matchingTxn + ";  register:" + registerTxn
        }

        fun shouldRecordUponImport(): Boolean {
            return this.isDefault
        }

        /**
         * This is a merge when a register txn exists and differs from the txn being recorded.
         */
        override val isMergeAction: Boolean
            get() = registerTxn != null && !registerTxn!!.equals(matchingTxn)

        fun shouldMarkAsRead(): Boolean {
            // Only a correction whose earlier import carried identical fields counts as already
            // read.
            if (matchType == TxnMatchType.CORRECTION) {
                // a correction of an already-imported transaction with the same fields is a re-import
                val txn = if (matchingTxn.isNew) null else matchingTxn
                val originalOLTxn = txn?.originalOnlineTxn
                if (originalOLTxn != null && originalOLTxn.containsSameFields(onlineTxn)) {
                    return true
                }
            }
            return false
        }

        fun record(change: UndoableChange) {
            record(shouldConfirmTransactions, change)
        }

        override fun record(markAsRead: Boolean, change: UndoableChange) {
            var markAsRead = markAsRead
            change.beginModification(matchingTxn as PelnoviaSyncableItem)
            if (registerTxn != null && registerTxn !== matchingTxn) {
                change.beginModification(registerTxn!! as PelnoviaSyncableItem)
                // The register txn's stored match-type parameter decides the path. A
                // POSSIBLE_MERGE or EXACT_MERGE is unmerged first. Any other type means the
                // register txn is deleted and replaced by matchingTxn.
                val matchType = TxnMatchType.valueForString(registerTxn!!.getParameter(MATCH_TYPE_TAG, "")!!)
                if (matchType == TxnMatchType.POSSIBLE_MERGE || matchType == TxnMatchType.EXACT_MERGE) {
                    val regTxn = registerTxn
                    // The register txn is cleared before unmergeTxn because this match is passed
                    // in as the follow-up action. When followup.record runs, it re-enters this
                    // method with registerTxn null, so it skips this branch instead of looping.
                    registerTxn = null
                    val followup: DownloadedTxnAction =
                        unmergeTxn(regTxn, this@TxnMatch, change)
                    // A REVERT recorded through the unmerge is downgraded to a plain NO_MATCH that
                    // stays unread, so the restored register txn still shows as new.
                    if (this.matchType == TxnMatchType.REVERT) {
                        registerTxn = null
                        this.matchType = TxnMatchType.NO_MATCH
                        markAsRead = false
                    }
                    followup.record(markAsRead, change)
                    return
                }
                change.finishDeletion(registerTxn!! as PelnoviaSyncableItem)
            }
            if (matchType == TxnMatchType.DELETION) {
                change.finishDeletion(matchingTxn as PelnoviaSyncableItem)
                return
            }
            // Recording a txn as read also clears it when the cleared option is on.
            matchingTxn.isNew = !markAsRead
            if (markAsRead && isMarkConfirmedTxnsAsCleared) {
                matchingTxn.clearedStatus = AbstractTxn.ClearedStatus.CLEARED
            }
            matchingTxn.setParameter(MATCH_TYPE_TAG, matchType.matchTypeCode())
            if (onlineTxn != null) {
                // store the financial institution transaction ID in case we want to merge later
                var fiTxnID = onlineTxn!!.fiTxnId
                // A correction stores the replacement ID, so later imports match against the
                // corrected txn.
                if (matchType == TxnMatchType.CORRECTION) {
                    // if this is a correction match, then store the updated fiTxnID
                    fiTxnID = onlineTxn!!.correctedFITxnID
                }
                if (fiTxnID != null && fiTxnID.trim().isNotEmpty()) {
                    matchingTxn.setFiTxnId(onlineTxn!!.protocolType, fiTxnID)
                }

                // attach a reference to the originating OnlineTxn object
                matchingTxn.originalOnlineTxn = onlineTxn

                // keep a backup copy of various pieces of information
                matchingTxn.setParameter(ORIG_PAYEE_TAG, onlineTxn!!.name)
                matchingTxn.setParameter(ORIG_MEMO_TAG, onlineTxn!!.memo)
                matchingTxn.setFIID(onlineTxn!!.fiid)

                // if this is a non-investment transaction and the onlinetxn
                // has a check-number, then apply it
                if (matchingTxn is ParentTxn) {
                    // The bank check number and description fill in only blank values and never
                    // overwrite user entries.
                    if (matchingTxn.checkNumber.trim().isEmpty()) {
                        (matchingTxn as ParentTxn).checkNumber = getNiceCheckNum(onlineTxn!!.checkNum)
                    }
                }

                // if no description has been manually entered, then set it to the payee
                if (matchingTxn.description.trim().isEmpty()) {
                    matchingTxn.description = onlineTxn!!.name
                }

                // if the user has specified to record bank-specified dates, then record them now
                if (isPreferBankProvidedDates) {
                    val parentTxn = matchingTxn.parentTxn
                    parentTxn.dateInt = onlineTxn!!.date
                    matchingTxn.parentTxn.taxDateInt = onlineTxn!!.date
                }
            }
            change.finishModification(matchingTxn as PelnoviaSyncableItem)
            val ptxn: ParentTxn = matchingTxn.parentTxn
            if (ptxn.account.accountType === Account.AccountType.INVESTMENT) {
                // update the current price of the security (to reflect the value currently shown in the txn)
                // and add another historical record of the rate if one does not currently exist for the date
                val fields = InvestFields()
                fields.setFieldStatus(matchingTxn as Txn)
                ptxn.account.currencyType

                if (fields.hasPrice && fields.hasSecurity && fields.security != null &&
                    fields.shares != 0L
                ) {
                    // get the date currently on the transaction being updated
                    val longDate = DateUtil.convertIntDateToLong(ptxn.getDateInt()).time
                    val curr = fields.curr!!
                    val secCurr = fields.secCurr!!
                    val userPrice = CurrencyUtil.getUserRate(
                        curr, secCurr, fields.price
                    )

                    if (userPrice > 0.0) {
                        // only update the security's current price if this date is more recent than
                        // the date of the stored price
                        if (fields.secCurr!!.getLongParameter("price_date", 0L) < longDate) {
                            fields.secCurr!!.setRate(userPrice, fields.curr)
                            fields.secCurr!!.setParameter("price_date", longDate)
                        }

                        var needSnapshot = true
                        // use the date_initiated field to know exactly the date on which the
                        // order originated.  If this doesn't exist, fall back to the date_posted.
                        // if that doesn't exist, use the date on the register transaction.
                        var date = onlineTxn!!.dateInitiatedInt
                        if (date == 0) {
                            date = onlineTxn!!.datePostedInt
                        }
                        if (date == 0) {
                            date = ptxn.getDateInt()
                        }
                        for (ss in fields.secCurr!!.getSnapshots()) {
                            if (date == ss.dateInt) {
                                // we found an existing snapshot on that date, so do not modify
                                needSnapshot = false
                                break
                            }
                        }
                        if (needSnapshot) {
                            fields.secCurr!!.setSnapshotInt(date, userPrice, fields.curr).syncItem()
                        }
                        return
                    }
                }
            }
        }

        override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
            var actionStr = "?"
            val resourceString: String? = when (matchType) {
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
            }
            actionStr = resourceString!!
            actionStr = StringUtils.replaceAll(actionStr, "{orig_desc}", onlineTxn!!.name)
            val matchingTxn = matchingTxn
            actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", matchingTxn!!.description)
            actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, matchingTxn))
            actionStr = if (matchingTxn != null) {
                val shortDate = uiProxy.shortDateFormat!!.format(
                    DateUtil.convertIntDateToLong(
                        matchingTxn.getDateInt()
                    )
                )
                StringUtils.replaceAll(actionStr, "{matched_date}", shortDate)
            } else {
                val shortDate = uiProxy.shortDateFormat!!.format(
                    DateUtil.convertIntDateToLong(onlineTxn!!.date)
                )
                StringUtils.replaceAll(actionStr, "{matched_date}", shortDate)
            }

            if (DLOG.isEnabled()) {
                actionStr = "(matchtype=$matchType; score=$score; default=$isDefault): $actionStr"
            }
            return actionStr
        }

        override fun toDetailedString(): String {
            val sb = StringBuffer()
            sb.append("[ ")
            sb.append(score)
            sb.append(" ] ")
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
            if (this.isDefault) {
                sb.append("[default]  ")
            }
            sb.append(onlineTxn)
            sb.append(" ")
            sb.append(matchingTxn)
            return sb.toString()
        }
    }

    /**
     * An action that cleans up a transaction to resemble a similar existing transaction
     */
    inner class TxnCleanup : DownloadedTxnAction {
        var txn: AbstractTxn?
        override var matchingTxn: AbstractTxn?

        constructor(txn: AbstractTxn, suggestedSimilarTxn: AbstractTxn,
                    score: Float) {
            // Both txns are duplicates, so building a suggestion never touches the register.
            // matchKey comes from the original suggested txn so that equal suggestions collapse
            // together.
            this.txn = TxnUtil.getCorrespondingDuplicate(txn.parentTxn.duplicate(), txn)
            matchingTxn =
                TxnUtil.getCorrespondingDuplicate(
                    suggestedSimilarTxn.parentTxn.duplicateAsNew(),
                    suggestedSimilarTxn
                )
            this.score = score
            matchKey = getReferenceIDForTxn(suggestedSimilarTxn)
        }

        override val matchType: TxnMatchType
            get() = TxnMatchType.SIMILAR_MATCH

        /**
         * Description, a single-category account and, for multi-split sources, the proportional
         * split layout are copied from the suggestion. Rates are reset afterwards.
         */
        override fun record(markAsRead: Boolean, change: UndoableChange) {
            change.beginModification(txn!! as PelnoviaSyncableItem)
            txn!!.isNew = !markAsRead
            txn!!.setDescription(matchingTxn!!.description)
            if (matchingTxn!!.otherTxnCount == 1) {
                txn!!.getOtherTxn(0)!!.setDescription(matchingTxn!!.description)
            }
            if (markAsRead && this@OnlineTxnMerger.isMarkConfirmedTxnsAsCleared) {
                txn!!.setStatus(20.toByte())
            }
            if (txn!!.otherTxnCount == 1) {
                if (matchingTxn!!.otherTxnCount >= 1) {
                    val otherTxn = txn!!.getOtherTxn(0)!!
                    val otherTxn1 = matchingTxn!!.getOtherTxn(0)!!
                    otherTxn.account = otherTxn1.account
                }
            }
            if (matchingTxn!!.otherTxnCount > 1 && matchingTxn is ParentTxn && txn is ParentTxn) {
                SplitTxnCopier.copySplits(matchingTxn as ParentTxn, txn as ParentTxn)
            }
            TxnUtil.setRatesInTxn(txn!!)

            change.finishModification(txn!! as PelnoviaSyncableItem)
        }

        override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
            var actionStr: String? = uiProxy.getResourceString("olb_similar_option")
            val shortDate = uiProxy.shortDateFormat!!.format(
                DateUtil.convertIntDateToLong(
                    matchingTxn!!.getDateInt()
                )
            )
            var result: String = StringUtils.replaceAll(actionStr!!, "{orig_desc}", txn!!.getDescription())
            result = StringUtils.replaceAll(result, "{matched_desc}", matchingTxn!!.getDescription())
            result = StringUtils.replaceAll(
                result,
                "{matched_cat}",
                getCategoryString(uiProxy, matchingTxn)
            )
            result = StringUtils.replaceAll(result, "{matched_date}", shortDate)
            if (DLOG.isEnabled()) {
                result = "(score=$score; default=$isDefault): $result"
            }
            return result
        }

        override fun toString(): String {
            return toAbbreviatedString()
        }

        fun toAbbreviatedString(): String {
            val olTxn = matchingTxn!!.originalOnlineTxn
            val score = score
            val matchType = matchType
            val dateInt = matchingTxn!!.getDateInt()
            val description: String = if (olTxn == null) {
                txn!!.getDescription()
            } else {
                olTxn.name
            }
            val fullAccountName = matchingTxn!!.getOtherTxn(0)!!.account.fullAccountName
            return "[$score]\t$matchType $dateInt $description $fullAccountName ${txn!!.getValue()}"
        }

        override fun toDetailedString(): String {
            val sb = StringBuffer()
            sb.append("[ ")
            sb.append(score)
            sb.append(" ] ")
            sb.append("similar txn: ")
            sb.append(matchingTxn)
            sb.append(" to clean up txn: ")
            sb.append(txn)
            return sb.toString()
        }
    }

    /**
     * This is a local class used to store the state of actions
     */
    abstract inner class DownloadedTxnAction : Comparable<Any?> {
        var score = 0f
        var matchKey: String? = null
        abstract val matchingTxn: AbstractTxn?
        var isDefault = false

        abstract fun record(markAsRead: Boolean, change: UndoableChange)
        abstract fun describeMatchOption(uiProxy: OnlineBankingUI): String
        abstract val matchType: TxnMatchType
        abstract fun toDetailedString(): String
        open val isMergeAction: Boolean
            /**
             * @return true if this represents a merge action (default is [false])
             */
            get() = false

        /**
         * Sorting is by score in descending order. Equal scores fall back to matchKey, and then to
         * the hash-code difference. The TreeSets here use this ordering, so it also decides which
         * entries count as duplicates.
         */
        override fun compareTo(other: Any?): Int {
            // higher scores sort first
            var otherScore = 0f
            var otherKey: String? = null
            if (other is DownloadedTxnAction) {
                otherScore = other.score
                otherKey = other.matchKey
            }
            val diff = (score - otherScore)
            if (diff < 0) {
                return 1
            } else if (diff > 0) {
                return -1
            }
            val thisKey = this.matchKey
            return if (thisKey != null && otherKey != null) {
                thisKey.compareTo(otherKey)
            } else {
                hashCode() - (other?.hashCode() ?: 0)
            }
        }
    }

    /**
     * These integer codes are written into each txn under MATCH_TYPE_TAG and read back by
     * valueForString. Renumbering them changes the meaning of txns that are already stored.
     */
    enum class TxnMatchType(private val matchTypeCode: Int) {
        NO_MATCH(0), SIMILAR_MATCH(1), POSSIBLE_MERGE(2), EXACT_MERGE(3), CORRECTION(4), DELETION(5), REVERT(6);

        fun matchTypeCode(): Int {
            return matchTypeCode
        }

        companion object {
            @JvmStatic
            fun valueForString(matchTypeStr: String): TxnMatchType {
                if (StringUtils.isInteger(matchTypeStr)) {
                    val matchTypeInt = Integer.parseInt(matchTypeStr)
                    for (matchType in entries) {
                        if (matchType.matchTypeCode == matchTypeInt) {
                            return matchType
                        }
                    }
                }
                return NO_MATCH
            }
        }
    }

    companion object {
        /**
         * The logger
         */
        @JvmField
        val DLOG: AppLogger = AppDebug.logger("TXNMERGER")
        private val skipMatchingPatterns: MutableList<Pattern> = ArrayList()

        /**
         * If a score is higher than this, it's an exact match
         */
        private const val PERFECT_MATCH_SCORE = 1000f

        /**
         * Match level at or above which a possible merge becomes the default action
         */
        private const val AUTO_MATCH_THRESHOLD = 40

        /**
         * Tag used for serialization/storage of information in AbstractTxn objects
         */
        const val MATCH_TYPE_TAG: String = "ol.match-type"

        /**
         * Tag used for serialization/storage of information in AbstractTxn objects
         */
        const val ORIG_PAYEE_TAG: String = "ol.orig-payee"

        /**
         * Tag used for serialization/storage of information in AbstractTxn objects
         */
        const val ORIG_MEMO_TAG: String = "ol.orig-memo"

        /**
         * The maximum number of similar transactions to find
         */
        private const val MAX_SIMILAR_TXNS = 10

        /**
         * The minimum score for a previous transaction to be suggested as similar
         */
        const val SIMILARITY_SUGGESTION_THRESHOLD: Int = 60

        /**
         * The score at or above which a similar-transaction suggestion becomes the default action
         */
        const val SIMILARITY_DEFAULT_THRESHOLD: Int = 90

        /**
         * The minimum score for a similar transaction whose other side is a transfer
         */
        const val XFR_MATCH_THRESHHOLD: Int = 105

        /**
         * The number of days earlier for which to search for transactions.
         * The default value is 14 days.
         */
        var OLDER_ONLINE_TXN_DATE_THRESHOLD: Int

        /**
         * The number of days later for which to search for transactions.
         * Default value is 100 days.
         */
        var NEWER_ONLINE_TXN_DATE_THRESHOLD: Int

        init {
            // Each letter pair matches either case. matches() must cover the whole payee, so
            // "Check #123" counts as generic but "Check from Bob" does not.
            skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(C|c)(K|k) *#? *\\d*"))
            skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(Q|q)(U|u)(E|e) *#? *\\d*"))
            OLDER_ONLINE_TXN_DATE_THRESHOLD = 14
            NEWER_ONLINE_TXN_DATE_THRESHOLD = 100
        }

        /**
         * Known prefixes are compared case-insensitively. "Electronic Payment to ACME" becomes
         * "ACME".
         */
        private fun stripGenericDescription(desc: String): String {
            var desc = desc
            if (StringUtils.isBlank(desc)) {
                return desc
            }

            // create a list of generic prefix strings (all lowercase) and strip these if encountered
            val genericPrefixes = arrayOf<String?>("electronic payment to ")

            // strip each known prefix in turn, in case a bank combines several in the same description
            var lowerDesc = desc.lowercase(Locale.getDefault())
            for (gp in genericPrefixes) {
                if (lowerDesc.startsWith(gp!!)) {
                    desc = desc.substring(gp.length)
                    lowerDesc = desc.lowercase(Locale.getDefault())
                }
            }
            return desc
        }

        @JvmStatic
        fun findTxnByFIID(fiTxnId: String?, protocolType: Int, account: Account): AbstractTxn? {
            // A blank ID never matches. The search covers the whole book, not just this account,
            // and returns the first hit.
            if (StringUtils.isBlank(fiTxnId)) return null

            // we pass in the account just to avoid having to pass in the book
            val tset = account.book.transactionSet
            return tset.getFirstMatch(false, object : TxnSearch {
                override fun matchesAll(): Boolean = false

                override fun matches(txn: Txn): Boolean =
                    txn is AbstractTxn && txn.getFiTxnId(protocolType) == fiTxnId
            }) as AbstractTxn?
        }

        /**
         * Find a transaction that matches the specified OnlineTxn
         *
         * @param otxn The OnlineTxn from OFX
         * @return The matching transaction or null if no transaction is found
         */
        @JvmStatic
        fun findMatchedTxn(otxn: OnlineTxn?, account: Account): AbstractTxn? {
            if (otxn == null) return null
            val fiTxnID: String? = otxn.fiTxnId
            val protocolType: Int = otxn.protocolType
            val fiID: String? = otxn.fiid
            val otxnValue = otxn.getAmount(account)
            val otxnDate: Int = otxn.date
            if (StringUtils.isBlank(fiTxnID)) return null

            // we pass in the account just to avoid having to pass in the book
            val tset = account.book.transactionSet
            var bestMatch: AbstractTxn? = null
            var bestScore = 0f
            // The scan holds the transaction set's lock. A score of 1 returns at once; a best
            // partial match is returned only after the full pass.
            synchronized(tset) {
                for (txn in tset.iterableTxns()) {
                    // Only txns in this account are considered, because the same bank txn may have
                    // been imported into several accounts.
                    if (txn.account.equals(account)) {
                        // prefer txns in this account instead of any other register because it's possible to
                        // import the same txn to multiple accounts
                        val score = getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn)
                        if (score <= 0) continue
                        if (score >= 1) {
                            // return the first perfect match
                            return txn
                        } else {
                            if (score > bestScore) {
                                // store the best match so far
                                bestMatch = txn
                                bestScore = score
                            }
                        }
                    }
                }
                return bestMatch
            }
        }

        /**
         * Returns 0 when the candidate has no stored ID for this protocol, or is more than 30 days
         * off. It also returns 0 when its amount differs in a non-investment account. It returns 1
         * when IDs and FIIDs match, and 0.7 when the IDs match but either FIID is missing.
         */
        private fun getIDLevel(
            protocol: Int,
            amount: Long,
            fiID: String?,
            txnID: String?,
            date: Int,
            txn: AbstractTxn
        ): Float {
            // amount must MUST match for normal transactions
            if (txn.account.accountType !== Account.AccountType.INVESTMENT &&
                amount != txn.getValue()
            ) return 0f

            // the transaction date must be somewhat close (within a month)
            val daysBetween = DateUtil.calculateDaysBetween(txn.getDateInt(), date)
            if (Math.abs(daysBetween.toDouble()) > 30) return 0f
            val testFIID: String? = txn.fiid
            val testTxnID: String? = txn.getFiTxnId(protocol)
            if (testTxnID == null) return 0f

            var fiMatches = false
            // Two differing FIIDs rule the candidate out even when the txn IDs are equal.
            if (testFIID != null && fiID != null) {
                // both FIIDs exist
                if (testFIID != fiID) {
                    // if the financial institution ID doesn't match then we can exit early
                    return 0f
                } else fiMatches = true
            }
            if (txnID != null && txnID == testTxnID) {
                return if (fiMatches) 1f else 0.7f
            } else {
                return 0f
            }
        }

        fun stringForMatchType(matchType: TxnMatchType?): String {
            when (matchType) {
                TxnMatchType.NO_MATCH -> return "no match"
                TxnMatchType.SIMILAR_MATCH -> return "similar"
                TxnMatchType.POSSIBLE_MERGE -> return "possible merge"
                TxnMatchType.EXACT_MERGE -> return "exact match"
                TxnMatchType.CORRECTION -> return "correction"
                TxnMatchType.DELETION -> return "delete"
                TxnMatchType.REVERT -> return "revert"
                else -> {}
            }
            return "invalid match type"
        }

        /**
         * The key is the lower-cased description followed by "^^^" and then "^" plus the account
         * uuid of each other side. Txns with the same description and categories produce the same
         * key.
         */
        fun getReferenceIDForTxn(txn: AbstractTxn): String {
            val str = StringBuilder()
            str.append(txn.getDescription().lowercase(Locale.getDefault()))
            str.append("^^^")
            var i = 0
            while (i < txn.otherTxnCount) {
                str.append("^")
                str.append(txn.getOtherTxn(i)!!.account.uuid)
                i++
            }
            return str.toString()
        }

        private fun getCategoryString(uiProxy: OnlineBankingUI, txn: AbstractTxn?): String? {
            // A single other side shows its full account name. Anything else shows the split
            // label.
            return txn!!.otherTxnCount.let { if (it == 1) txn.getOtherTxn(0)!!.account.fullAccountName else uiProxy.getResourceString("split_label") }
        }
    }
}

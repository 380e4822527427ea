/*
 * Merges downloaded online transactions into one account's register. For each download,
 * gatherMyOptions collects candidate actions: an exact or corrected FI-id match, a deletion,
 * possible matches scored on amount, date, check number and text, similar earlier transactions, or
 * a plain new transaction. These candidates are sorted by descending score, and the first default
 * one (or else the top one) is recorded. TxnMatch writes the download's id and ol.* tags onto a
 * register transaction, and those tags later let unmergeTxn, getMatchingAction and revert options
 * rebuild or undo the merge. TxnCleanup relabels and recategorizes a transaction after an earlier
 * similar one. SplitTxnCopier rescales one transaction's splits onto another's total.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * This class is used to merge online txns with the user's register,
 * auto-deleting/correcting/cleaning up auto-imported transactions.
 */
public class OnlineTxnMerger {

    /**
     * Tag keys stored on recorded register transactions: the match type as a decimal string, the
     * downloaded name and memo, and the whole online transaction in serialized form, which
     * getOriginalOnlineTxn reads back.
     */
    public static final String MATCH_TYPE_TAG = "ol.match-type";
    public static final String ORIG_PAYEE_TAG = "ol.orig-payee";
    public static final String ORIG_MEMO_TAG  = "ol.orig-memo";
    public static final String ORIG_TXN_TAG   = "ol.orig-txn";

    /**
     * Cutoffs for findSimilarPreviousTxns, where a score is payee similarity times 100 plus memo
     * similarity times 10: candidates under 60 are dropped and those at 90 or more are marked
     * default.
     */
    public static final int SIMILARITY_SUGGESTION_THRESHOLD = 60;
    public static final int SIMILARITY_DEFAULT_THRESHOLD    = 90;

    public static final int XFR_MATCH_THRESHHOLD = 135;

    /**
     * Day windows for possible matches, measured from a register date to the download's posted
     * date; findMatches overwrites both statics on every call, so all merger instances share
     * whatever was last set.
     */
    public static int OLDER_ONLINE_TXN_DATE_THRESHOLD    = 14;
    public static int NEWER_ONLINE_TXN_DATE_THRESHOLD     = 100;

    /**
     * Match type codes; record stores the chosen one in MATCH_TYPE_TAG, and unmergeTxn and record
     * compare that tag text against POSSIBLE and EXACT to tell a merge into an existing entry.
     */
    public static final int NO_TXN_MATCH                  = 0;
    public static final int SIMILAR_TXN_MATCH             = 1;
    public static final int POSSIBLE_TXN_MATCH            = 2;
    public static final int EXACT_TXN_MATCH               = 3;
    public static final int CORRECTED_TXN_MATCH           = 4;
    public static final int DELETE_TXN_MATCH              = 5;
    public static final int REVERT_TXN_MATCH              = 6;

    /**
     * A possible match whose match level (the score before the 400 offset added in findMatches)
     * reaches 40 is flagged default, so mergeOnlineTxn records it without asking.
     */
    private static final int AUTO_MATCH_THRESHOLD = 40;

    /** This indicates the highest possible score for an exact match */
    private static final float PERFECT_MATCH_SCORE = 1000f;

    /** The max number of similar txns to ask the user about */
    private static final int MAX_SIMILAR_TXNS = 10;

    /** debugging output */
    public static boolean DEBUG = false;

    private OnlineManager olManager;
    private Account account;
    private UserPreferences prefs;

    /**
     * @param olManager  the online manager
     * @param account    the account that is involved
     */
    public OnlineTxnMerger(OnlineManager olManager, Account account) {
        this.olManager = olManager;
        this.account = account;
        // Preferences are cached once here; record and TxnCleanup.record read the clear-on-confirm
        // setting from this copy.
        this.prefs = olManager.getMain().getPreferences();
    }

    /** Merges or adds each downloaded transaction into the register. */
    public void mergeTransactionsIntoRegister() {

        // Each downloaded transaction is consumed from the account's pending list as it is
        // handled.
        OnlineTxnList txnList = account.getDownloadedTxns();
        // Balance recalculation is switched off for the batch and switched back on in the finally
        // block, even if a merge throws.
        account.getRootAccount().setRecalcBalances(false);
        // With the preprocess preference off, downloads go straight in as new transactions and no
        // matching is attempted.
        boolean preProcess = olManager.getMain().getPreferences().getBoolSetting("gen.preprocess_dwnlds", false);
        try {
            // The update step decrements and then increments, so i stays 0: each pass handles the
            // head of the list and relies on removeTxn shrinking it, so the loop stops once the
            // list is empty.
            for (int i = 0; i< txnList.getTxnCount(); i--, i++) {
                OnlineTxn txn = txnList.getTxn(i);
                if (preProcess) {
                    mergeOnlineTxn(txn);
                } else {
                    addOnlineTxnWithoutMerging(txn, false);
                }
                txnList.removeTxn(txn);
            }
            // The account is told once, after the whole batch, that its downloaded list changed.
            account.downloadedTxnsUpdated();
        } finally {
            account.getRootAccount().setRecalcBalances(true);
        }
    }

    /**
     * Normalizes a check number for display and storage: null becomes "", whitespace is trimmed,
     * and an all-digit value with leading zeros loses them, so "000123" becomes "123".
     */
    private String getNiceCheckNum(String chkNum) {
        if (chkNum == null) return "";
        chkNum = chkNum.trim();
        if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
            try {
                // A digit string too long for an int makes parseInt throw; the warning is printed
                // and the trimmed text is kept unchanged.
                chkNum = String.valueOf(Integer.parseInt(chkNum));
            } catch (Exception e) {
                System.err.println("Warning: incorrectly formatted number: "+chkNum);
            }
        }
        return chkNum;
    }

    /**
     * Figures out if there are any likely matches/corrections/cleanups for the
     * given online transaction
     *
     * @param txn  the online transaction to be merged
     * @param registerTxn  any associated transaction in the register - possibly null
     * @param matches      a list in which the various TxnMatch options should be
     *                     placed that the user can then choose from
     */
    public void findMatches(OnlineTxn txn, AbstractTxn registerTxn, ArrayList matches) {
        // Fills matches with a no-match default (only when no register transaction is given) plus
        // one POSSIBLE_TXN_MATCH per register entry of this account with the same value inside the
        // date window, each scored from a date-based match level plus 400.
        Account acct = this.account;
        if (acct == null)
            return;

        // always offer the option of doing nothing...
        if (registerTxn == null)
            matches.add(new TxnMatch(txn, NO_TXN_MATCH, createDefaultNewTxn(txn), registerTxn, -100f));

        // Investment accounts get only the do-nothing option; no amount-based matching is done for
        // them.
        if (acct instanceof InvestmentAccount)
            return;

        String fiTxnID = txn.getFITxnId();
        // see what we can pull from the online txn
        if (DEBUG)
            System.err.println(" finding matches for ID: "+fiTxnID);
        // A blank FI transaction id is treated as absent, which skips the id comparison below.
        if (fiTxnID!=null && fiTxnID.trim().length()<=0)
            fiTxnID = null;
        int postDate = txn.getDatePostedInt();
        long amount = txn.getAmount();
        String fiID = txn.getFIID();
        String payee = txn.getName().trim().toUpperCase();
        String memo = txn.getMemo().trim().toUpperCase();
        // -1 marks "no numeric check number"; it stays -1 when the downloaded check text is not an
        // integer.
        int checkNum = -1;
        String checkNumStr = txn.getCheckNum().trim();
        if (StringUtils.isInteger(checkNumStr)) {
            try {
                checkNum = Integer.parseInt(checkNumStr);
            } catch (Exception e) { }
        }

        TransactionSet tset = this.account.getRootAccount().getTransactionSet();
        UserPreferences prefs = olManager.getMain().getPreferences();
        // A negative or missing preference gives a 90-day newer window and a 14-day older window;
        // any set value is used for both directions.
        int onlineDateThreshold = prefs.getIntSetting("net.downloaded_txn_date_window", -1);
        if( onlineDateThreshold < 0) {
            // use our default
            NEWER_ONLINE_TXN_DATE_THRESHOLD = 90;
            OLDER_ONLINE_TXN_DATE_THRESHOLD = 14;
        } else {
            NEWER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold;
            OLDER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold;
        }

        Enumeration txns = tset.getAllTransactions();

        while (txns.hasMoreElements()) {
            AbstractTxn tmpTxn = (AbstractTxn)txns.nextElement();
            // Candidates must be in this account and have exactly the downloaded amount; entries
            // still marked new and the register transaction being re-matched are skipped.
            if (   tmpTxn.getAccount() != acct
                    || tmpTxn.getValue() != amount
                    || tmpTxn.isNew()
                    || tmpTxn == registerTxn ) continue;
            // Entries whose day difference falls outside the newer/older windows are dropped
            // before scoring.
            int dateDiff = Util.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
            if (dateDiff > NEWER_ONLINE_TXN_DATE_THRESHOLD || dateDiff < (-1 * OLDER_ONLINE_TXN_DATE_THRESHOLD))
                continue;
            long dayDiff = Math.abs(dateDiff);
            int matchLevel;
            // A negative day difference starts from 55 and any other from 80, minus the absolute
            // number of days. For example, a difference of +3 gives 77, while -3 gives 52.
            if (dateDiff<0) {
                matchLevel = (int)(55 - dayDiff);
            }
            else {
                matchLevel = (int)(80 - dayDiff);
            }
            // Cleared entries are penalized by 15, so 77 becomes 62.
            if (tmpTxn.getStatus()==AbstractTxn.STATUS_CLEARED) matchLevel -= 15;
            // FI ids only count when the download has one. With the same institution and a
            // different id, the candidate is skipped unless the protocol type is 2, which costs
            // 150. A different id otherwise costs 600. The same institution and id add 100. A
            // matching id with unknown institutions changes nothing.
            if (fiTxnID!=null) {
                String tmpTxnFI = tmpTxn.getFIID();
                String tmpFITxnID = tmpTxn.getFiTxnId(txn.getProtocolType());
                boolean sameFI = (tmpTxnFI!=null && fiID!=null && tmpTxnFI.equals(fiID));
                boolean diffFI = (tmpTxnFI!=null && fiID!=null && !tmpTxnFI.equals(fiID));
                boolean sameTxnID = (tmpFITxnID!=null && fiTxnID!=null && tmpFITxnID.equals(fiTxnID));
                boolean diffTxnID = (tmpFITxnID!=null && fiTxnID!=null && !tmpFITxnID.equals(fiTxnID));

                if (sameFI && diffTxnID) {
                    // downloaded transaction for the same bank/investment house,
                    // but with a different transaction ID
                    if (txn.getProtocolType()==2) {
                        // protocol type 2 may still match, at a much lower score
                        matchLevel -= 150;
                    } else {
                        // any other protocol: not a match
                        continue;
                    }
                }
                else if (diffTxnID) {
                    // the FITIDs differ, so this is very unlikely to be a match
                    matchLevel -= 600;
                }
                else if (sameFI && sameTxnID) {
                    // hey, looks like we're likely the same txn!
                    matchLevel += 100;
                }
            }

            // When the download has a numeric check number, an equal candidate number adds 100 (62
            // becomes 162), a different positive one subtracts 100, and a non-numeric candidate
            // loses 20.
            if (checkNum!=-1) {
                if (StringUtils.isInteger(tmpTxn.getCheckNumber())) {
                    int tmpCheckNum = -1;
                    try {
                        tmpCheckNum = Integer.parseInt(tmpTxn.getCheckNumber());
                    } catch (Exception e) { }
                    if (tmpCheckNum==checkNum) {
                        matchLevel += 100;
                    }
                    else if (tmpCheckNum>0) {
                        matchLevel -= 100;
                    }
                } else {
                    matchLevel -= 20;
                }
            } else {
                // Without a numeric downloaded check number, numbered candidates lose 20, and a
                // non-empty non-numeric check text equal to the candidate's, ignoring case, adds
                // 4.
                if (StringUtils.isInteger(tmpTxn.getCheckNumber())) {
                    matchLevel -= 20; // assume this is a deposit... txns with numbers are less likely matches
                } else {
                    if (  checkNumStr.length()>0
                            && checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber()))
                        matchLevel += 4;
                }
            }

            // The candidate's own downloaded name is preferred over its current description, so a
            // payee the user renamed still compares against the bank's text.
            String tmpPayee = tmpTxn.getTag(ORIG_PAYEE_TAG, null);
            if (tmpPayee==null) tmpPayee = tmpTxn.getDescription();
            tmpPayee = tmpPayee.toUpperCase();
            String tmpMemo  = (tmpTxn instanceof ParentTxn)
                    ? ((ParentTxn)tmpTxn).getMemo().trim().toUpperCase()
                    : "";
            // A memo or payee adds 5 when both are longer than 2 characters and either contains
            // the other; the downloaded side is upper-cased and trimmed, the candidate side
            // upper-cased.
            if (  (memo.length() > 2)
                    && (tmpMemo.length() > 2)
                    && ( (memo.indexOf(tmpMemo) >= 0)
                    || (tmpMemo.indexOf(memo) >= 0) )
                    ) {
                matchLevel += 5;
            }
            if (   (payee.length() > 2)
                    && (tmpPayee.length() > 2)
                    && ( (payee.indexOf(tmpPayee) >= 0)
                    || (tmpPayee.indexOf(payee) >= 0) )
                    ) {
                matchLevel += 5;
            }

            // Adding 400 ranks matches above the -100 no-match option unless heavy penalties
            // apply. The highest reachable score is 690 (80+100+100+5+5+400), which stays below
            // the 1000 used for exact matches. The earlier example of 162 gives 562.
            TxnMatch match = new TxnMatch(txn, POSSIBLE_TXN_MATCH, tmpTxn, registerTxn, matchLevel + 400);
            if (matchLevel>=AUTO_MATCH_THRESHOLD) {
                match.isDefault = true;
            }
            matches.add(match);

        }

    } // findMatches()


    /**
     * This will add the downloaded txn in without trying to find a
     * match in the register or clean-up the text
     *
     * @param markAsRead  if true mark this import as already "read"
     */
    public void addOnlineTxnWithoutMerging(OnlineTxn onlineTxn, boolean markAsRead) {
        // The new transaction from createDefaultNewTxn is recorded through a no-match action with
        // no register transaction, so nothing is removed or unmerged.
        ParentTxn txn = createDefaultNewTxn(onlineTxn);
        DownloadedTxnAction action = new TxnMatch(onlineTxn,NO_TXN_MATCH,txn,-100.0f);
        action.record(markAsRead);
    }


    /**
     * Runs the previous-transaction similarity search for txn and keeps the highest-scoring
     * cleanup whose similar transaction has exactly one other side that is an income or expense
     * account; it returns null if none qualifies.
     */
    private TxnCleanup getBestMatchCleanUpFor(AbstractTxn txn) {
        ArrayList matches = new ArrayList();
        findSimilarPreviousTxns(txn, matches);
        Collections.sort(matches);
        TxnCleanup bestMatch = null;
        for (int i = 0; (matches != null && i < matches.size()); i++) {
            TxnCleanup match = (TxnCleanup) matches.get(i);
            // Only single-split suggestions are considered, because isTransfer and the caller both
            // read other side 0.
            if (match.suggestedSimilarTxn.getOtherTxnCount() == 1) {
                // make sure it's not a transfer: check if the other side is not an
                // income or expense account
                if ((!isTransfer(match.suggestedSimilarTxn)))
                {
                    if (bestMatch == null) {
                        bestMatch = match;
                    }
                    else if (match.score > bestMatch.score) {
                        bestMatch = match;
                    }
                }
            }
        }
        return bestMatch;
    }

    /**
     * True when the first other side is neither an income nor an expense account, that is, a
     * transfer to another real account.
     */
    private boolean isTransfer(AbstractTxn txn) {
        Account otherSide = txn.getOtherTxn(0).getAccount();
        return !(otherSide instanceof IncomeAccount)
                && !(otherSide instanceof ExpenseAccount);
    }

    /**
     * Figures out merging action to perform and executes it.
     */
    public void mergeOnlineTxn(OnlineTxn txn) {
        // Gathers all options for one download and records one of them: the first in score order
        // flagged default, or else the highest-scored option.
        if (txn==null) return;
        if (DEBUG) System.err.println("merging online txn:"+txn);
        ArrayList matches = new ArrayList();
        gatherMyOptions(txn, null, matches);
        // compareTo orders actions by descending score, so index 0 is the best.
        Collections.sort(matches);
        TxnMatch defaultMatch = null;
        if (Main.DEBUG) System.err.println("matches for "+txn);
        for (int i = 0; (matches != null && i < matches.size()); i++) {
            TxnMatch match = (TxnMatch) matches.get(i);
            if (Main.DEBUG) System.err.println(" --> " + match.toDetailedString());
            if (match.shouldRecordUponImport()) {
                defaultMatch = match;
                break;
            }
            // Remembers the top-scored option as a fallback in case no option is flagged default.
            if (defaultMatch == null) defaultMatch = match;
        }
        if (Main.DEBUG) System.err.println("using match: "+defaultMatch);
        // no options were gathered (e.g. an ignored deletion)
        if (defaultMatch != null) defaultMatch.record();
    }

    /**
     * Figures out if the given transaction is a cleanup of another,
     * and undoes that action. otherwise the method ends up redirecting
     * the followupAction to the best matching action to allow the user
     * to perform the undo.
     *
     * @param txn  an existing transaction in the user's register
     * @return the followup action, or a default action if none was given
     */
    public DownloadedTxnAction unmergeTxn(AbstractTxn txn, DownloadedTxnAction followupAction) {

        // Undoes an earlier merge on a register transaction. It returns followupAction when one is
        // given; otherwise it returns a fresh no-match action built from the stored download, or
        // an action whose record does nothing when no download is stored.
        OnlineTxn onlineTxn = getOriginalOnlineTxn(txn);
        // see if there is an online txn associated with this
        String txnMatchTag = txn.getTag(OnlineTxnMerger.MATCH_TYPE_TAG, "");

        // Only POSSIBLE and EXACT matches attached download data to an entry the user already had,
        // so only those need the download's id, tags and FIID stripped.
        boolean wasMerged = txnMatchTag.equals(String.valueOf(POSSIBLE_TXN_MATCH))
                || txnMatchTag.equals(String.valueOf(EXACT_TXN_MATCH));
        if (wasMerged && onlineTxn!=null) {
            // this transaction is actually a new transaction - not a corrected
            // transaction, remove the association with the existing transaction
            txn.setFiTxnId(onlineTxn.getProtocolType(), null);
            txn.setIsNew(false);
            txn.removeTag(OnlineTxnMerger.MATCH_TYPE_TAG);
            txn.removeTag(OnlineTxnMerger.ORIG_TXN_TAG);
            txn.removeTag(OnlineTxnMerger.ORIG_PAYEE_TAG);
            txn.removeTag(OnlineTxnMerger.ORIG_MEMO_TAG);
            txn.setFIID(null);

            // the check number/memo may have been added
            String checkNum = getNiceCheckNum(onlineTxn.getCheckNum());
            // The check number is cleared only if it is numeric and equals the normalized
            // downloaded one, and the memo only if it equals the downloaded memo; fields the user
            // typed differently are kept.
            if (   (txn instanceof ParentTxn)
                    && StringUtils.isNumeric(checkNum)
                    && txn.getCheckNumber().trim().equals(checkNum))
                txn.getParentTxn().setCheckNumber("");
            if (   (txn instanceof ParentTxn)
                    && txn.getParentTxn().getMemo().equals(onlineTxn.getMemo()))
                ((ParentTxn)txn).setMemo("");
            account.getRootAccount().getTransactionSet().txnModified(txn);
            return followupAction!=null 
                    ? followupAction
                    : new TxnMatch(onlineTxn, NO_TXN_MATCH, createDefaultNewTxn(onlineTxn), -100f);
        }

        // For other match types with a stored download, the entry is left as is and only the
        // follow-up is chosen.
        if (onlineTxn!=null) {
            return followupAction!=null 
                    ? followupAction
                    : new TxnMatch(onlineTxn, NO_TXN_MATCH, createDefaultNewTxn(onlineTxn), -100f);
        }

        // With no stored download, the entry is reverted to its stored original name and memo (the
        // literal keys equal ORIG_PAYEE_TAG and ORIG_MEMO_TAG), falling back to the current
        // values.
        System.err.println("warning: attempting to de-cleanup incorrectly imported txn: "+txn);
        txn.setDescription(txn.getTag("ol.orig-payee", txn.getDescription()));
        if (txn instanceof ParentTxn) {
            ParentTxn ptxn = txn.getParentTxn();
            ptxn.setMemo(txn.getTag("ol.orig-memo", ptxn.getMemo()));
        }
        txn.setIsNew(false);
        account.getRootAccount().getTransactionSet().txnModified(txn);
        // The default action returned here overrides both record methods with empty bodies, so
        // recording it changes nothing.
        return followupAction!=null
                ? followupAction
                : new TxnMatch(onlineTxn,NO_TXN_MATCH,txn,-100f) { public void record() { } public void record(boolean bool) { } };
    }


    public static OnlineTxn getOriginalOnlineTxn(AbstractTxn txn) {
        // Rebuilds the download stored by record under ORIG_TXN_TAG, returning null when the tag
        // is blank.
        String origTxnStr = txn.getTag(OnlineTxnMerger.ORIG_TXN_TAG);
        if (StringUtils.isBlank(origTxnStr)) return null;
        StreamTable txnInfo = new StreamTable();
        // Parse errors are swallowed, so a damaged tag still yields an OnlineTxn built from
        // whatever the table holds.
        try {
            txnInfo.readFrom(origTxnStr);
        } catch (Exception e) {
        }
        return new OnlineTxn(null, txnInfo);
    }

    /**
     * Only parent transactions have a memo; split parts compare as "".
     */
    private static String getMemo(AbstractTxn txn) {
        return txn instanceof ParentTxn ? ((ParentTxn)txn).getMemo() : "";
    }
    /**
     * Returns a list of cleanup matches based on similar previous transactions.
     *
     * @param txn  the transaction that has been marked new and may need cleaning up.
     * @param matches a list that will receive the matches (type TxnCleanup)
     */
    public void findSimilarPreviousTxns(AbstractTxn txn, ArrayList matches) {

        // The current category is known only for single-split transactions, and null otherwise.
        Account currentCategory = (txn.getOtherTxnCount()==1) ? txn.getOtherTxn(0).getAccount() : null;
        Account currentAccount = txn.getAccount();
        String currentDescription = txn.getDescription();
        // Investment and security accounts are never offered cleanups.
        if (currentAccount instanceof InvestmentAccount || currentAccount instanceof SecurityAccount) return;

        // Compares using the downloaded name and memo when tagged, so earlier renames of this same
        // entry do not hide matches.
        String origPayee = txn.getTag(OnlineTxnMerger.ORIG_PAYEE_TAG, txn.getDescription());
        String origMemo = txn.getTag(OnlineTxnMerger.ORIG_MEMO_TAG, getMemo(txn));

        if (DEBUG) System.err.println("looking for match to desc="+origPayee+";   memo="+origMemo);

        TransactionSet tset = this.account.getRootAccount().getTransactionSet();
        TreeSet newMatches = new TreeSet();
        float lowScore = 0;

        String olPayees[] = StringUtils.split(origPayee.trim(),' ');
        String olMemos[] = StringUtils.split(origMemo.trim(),' ');

        Enumeration en = tset.getAllTransactions();
        while (en.hasMoreElements()) {
            AbstractTxn matchTxn = (AbstractTxn)en.nextElement();
            if (   matchTxn.getAccount() != currentAccount
                    || matchTxn == txn
                    || matchTxn.isNew() ) continue;
            // An entry without a downloaded-payee tag counts as entered by hand and is compared by
            // its own description and memo.
            boolean manualEntry = false;
            String txnOLPayee = matchTxn.getTag(ORIG_PAYEE_TAG, "").trim();
            String txnOLMemo = matchTxn.getTag(ORIG_MEMO_TAG, getMemo(matchTxn)).trim();
            if (txnOLPayee.length()<=0) {
                manualEntry = true; // this txn was created by hand
                txnOLPayee = matchTxn.getDescription();
                txnOLMemo = getMemo(matchTxn);
            }

            // it's possible that the user moved a transaction from the suspense
            // category to the "real" category for a clean up - and we could suggest it again...
            if (matchTxn.getOtherTxnCount()==1
                    && matchTxn.getOtherTxn(0).getAccount() == currentCategory
                    && matchTxn.getDescription().equals(currentDescription))
                continue;

            // Payee similarity weighs 100 and memo similarity 10. For example, an identical payee
            // (1.0) and a half-similar memo (0.5) give 100 + 5 = 105.
            int payeeScore = Math.round(100 * getMatchScore(origPayee, txnOLPayee));
            int memoScore = Math.round(10 * getMatchScore(origMemo, txnOLMemo));
            int score = payeeScore + memoScore;

            // When the earlier entry still carries the downloaded name, the score is scaled by 0.9
            // and truncated to int: 105 becomes 94. If it is also already a transfer to the
            // current category, a further 0.95 gives 89, below the default cutoff.
            if (!manualEntry && matchTxn.getDescription().equals(txnOLPayee)) {
                // lower the score slightly because the user kept the downloaded name
                score *= 0.9;

                // lower it further if it is already a transfer to the current category
                if ((currentCategory != null) && matchTxn.isTransferTo(currentCategory)) {
                    score *= 0.95;
                }
            }
            // Scores below 60 are never suggested.
            if (score<SIMILARITY_SUGGESTION_THRESHOLD) continue;

            TxnCleanup newMatch = null;
            // The TreeSet keeps at most 10 cleanups in descending score order, so last() is the
            // lowest kept. A candidate whose score equals one already kept is not added, because
            // compareTo returns 0 for equal scores.
            if (newMatches.size()<MAX_SIMILAR_TXNS) {
                newMatches.add(newMatch = new TxnCleanup(txn, matchTxn, score));
                lowScore = ((TxnCleanup)newMatches.last()).score;
            } else if (score>lowScore) {
                // When full, a better candidate is added and the lowest is dropped only if the add
                // succeeded, so the set stays at 10.
                if (newMatches.add(newMatch = new TxnCleanup(txn, matchTxn, score))) newMatches.pollLast();
                lowScore = ((TxnCleanup)newMatches.last()).score;
            }
            // Scores of 90 or more are flagged default. A tied candidate that was not added can
            // still be flagged here, but it never reaches the result.
            if (newMatch!=null && score>=SIMILARITY_DEFAULT_THRESHOLD) {
                newMatch.isDefault = true;
            }
        }

        matches.addAll(newMatches);

    } // findSimilarPreviousTxns()


    public DownloadedTxnAction getRevertAction(OnlineTxn olTxn, AbstractTxn txn) {
        // Builds a revert option: a fresh default transaction marked new, with txn as the register
        // entry that record will unmerge or remove.
        AbstractTxn newTxn = createDefaultNewTxn(olTxn);
        newTxn.setIsNew(true);
        return new TxnMatch(olTxn, REVERT_TXN_MATCH, newTxn, txn, 0.0f);
    }


    /**
     * Gathers matched options for the given OnlineTxn.
     * <p/>
     * If there is an associated AbstractTxn in the register and it can be removed,
     * then the matchings performed are done as if it did not exist.  That is,
     * if a suggestion is recorded, it is as if the AbstractTxn was never associated
     * with the txn.  (That way, the user can re-revert a transaction.)
     */
    public void gatherMyOptions(OnlineTxn txn, AbstractTxn registerTxn, ArrayList matches) {
        // Chooses options by the download's correction action. NONE tries an exact FI match and
        // otherwise offers a revert and possible matches. REPLACE looks up the corrected id.
        // DELETE targets registerTxn or the corrected id. Similar-transaction suggestions are
        // added only when no definitive match was found and the account is not an investment
        // account.
        boolean foundTheMatch = false;
        if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_NONE) {
            // An exact FI match scores 1000, above every possible match, so it sorts first.
            AbstractTxn txnMatch = olManager.findMatchedTxn(txn, account);
            if (DEBUG) System.err.println("exact FI match: "+txnMatch);
            if (txnMatch!=null) {
                matches.add(new TxnMatch(txn, EXACT_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE));
                foundTheMatch = true;
            } else {
                // if the user has reverted the transaction before, then we revert the
                // revert...
                if (registerTxn!=null) {
                    // A revert option is offered when the register entry's description or memo no
                    // longer equals its stored downloaded values, meaning it was cleaned up; it
                    // uses the stored download with score 0.
                    String origPayee = registerTxn.getTag(ORIG_PAYEE_TAG, "");
                    String origMemo = registerTxn.getTag(ORIG_MEMO_TAG, "");
                    if (   !registerTxn.getDescription().equals(origPayee)
                            || !registerTxn.getParentTxn().getMemo().equals(origMemo)) {
                        OnlineTxn olTxn = getOriginalOnlineTxn(registerTxn);
                        if (olTxn!=null) {
                            matches.add(new TxnMatch(olTxn, REVERT_TXN_MATCH, registerTxn, 0.0f));
                        }
                    }
                }
                findMatches(txn,registerTxn,matches);
            }
        }
        else if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_REPLACE) {
            // A replacement is matched to the register entry holding the id it corrects, and
            // record then writes the corrected id onto it.
            AbstractTxn txnMatch = olManager.findTxnByFIID(txn.getCorrectedFITxnID(),txn.getProtocolType(),account);
            if (txnMatch!=null) {
                matches.add(new TxnMatch(txn, CORRECTED_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE));
                foundTheMatch = true;
            }
            else {
                findMatches(txn,registerTxn,matches);
            }
        }
        else if (txn.getCorrectionAction()==OnlineTxn.CORRECTION_DELETE) {
            // A deletion with no target found leaves matches empty, so mergeOnlineTxn records
            // nothing for it.
            AbstractTxn txnMatch = registerTxn != null ? registerTxn : olManager.findTxnByFIID(txn.getCorrectedFITxnID(),txn.getProtocolType(),account);
            if (txnMatch==null) {
                System.err.println("Error: cannot find txn to delete; ignoring "+txn);
                return;
            }
            matches.add(new TxnMatch(txn, DELETE_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE));
            foundTheMatch = true;
        }
        else {
            System.err.println("Warning: unknown correction type in online transaction: "+txn.getCorrectionAction());
            return;
        }
        // A found exact, corrected or delete match skips the similarity search.
        if (!foundTheMatch && !(account instanceof InvestmentAccount))
            findSimilarTxns(txn, registerTxn, matches);
    }


    /**
     * Returns the action that is the closest to the current match/state of this object.
     *
     * @param registerTxn  the register transaction to use
     */
    public DownloadedTxnAction getMatchingAction(AbstractTxn registerTxn) {
        // Rebuilds the action that produced registerTxn from its tags, with the entry as both the
        // matching and the register transaction, so record's removal branch is skipped.
        OnlineTxn olTxn = getOriginalOnlineTxn(registerTxn);
        int matchType = 0;
        try {
            // A missing or non-numeric match type tag is logged and falls back to 0, which is
            // NO_TXN_MATCH.
            matchType = Integer.parseInt(registerTxn.getTag(MATCH_TYPE_TAG, ""));
        } catch ( Throwable t ) {
            System.err.println("invalid match type: '"+registerTxn.getTag(MATCH_TYPE_TAG, "")+"'");
        }
        TxnMatch match = new TxnMatch(olTxn, matchType, registerTxn, registerTxn, 100);
        // Any stored match other than no-match is shown as the default choice.
        match.isDefault = (matchType!=OnlineTxnMerger.NO_TXN_MATCH);
        return match;
    }


    /**
     * Represents an action that may be performed on a downloaded/register transaction.
     */
    public abstract class DownloadedTxnAction implements Comparable {

        /**
         * Ranking score used by compareTo; isDefault marks the option recorded automatically on
         * import.
         */
        float score = 0.0f;
        boolean isDefault = false;

        public float getScore() {
            return score;
        }

        public abstract int getMatchType();
        public abstract AbstractTxn getMatchingTxn();
        public abstract void record(boolean markAsRead);
        public abstract String describeMatchOption(PelnoviaGUI mdGUI);
        public abstract String toDetailedString();
        public boolean isDefault() {
            return isDefault;
        }

        /**
         * Sorts by descending score: the higher score compares as smaller. Non-action objects
         * count as score 0, and equal scores compare as 0, which TreeSet treats as duplicates.
         */
        public int compareTo(Object o) {
            float otherScore = 0.0f;
            if (o instanceof DownloadedTxnAction) otherScore=((DownloadedTxnAction)o).getScore();
            float diff = score-otherScore;
            if (diff<0.0f) return 1;
            if (diff>0.0f) return -1;
            return 0;
        }

    } // class DownloadedTxnAction


    public class TxnMatch extends DownloadedTxnAction {

        /**
         * onlineTxn is the download, txn is the transaction to write it onto, and registerTxn is
         * an existing register entry this action replaces, or null.
         */
        public OnlineTxn onlineTxn;
        public AbstractTxn registerTxn;
        public AbstractTxn txn;
        public int matchType = 0;

        /**
         * The four-argument form has no register transaction, so record neither unmerges nor
         * removes anything first.
         */
        TxnMatch(OnlineTxn olTxn, int matchType, AbstractTxn matchTxn, float matchScore) {
            this(olTxn, matchType, matchTxn, null, matchScore);
        }

        TxnMatch(OnlineTxn olTxn, int matchType, AbstractTxn matchTxn, AbstractTxn registerTxn, float matchScore) {
            this.onlineTxn = olTxn;
            this.registerTxn = registerTxn;
            this.matchType = matchType;
            this.txn = matchTxn;
            this.score = matchScore;
        }

        public int getMatchType() {
            return matchType;
        }


        public AbstractTxn getMatchingTxn() { return txn; }


        /**
         * Returns true if this txn should be automatically recorded when imported into the
         * user's register.
         */
        public boolean shouldRecordUponImport() {
            // Import recording follows the default flag set by the search that produced this
            // match.
            return isDefault;
        }


        /**
         * Recording without arguments leaves the transaction marked new and pending.
         */
        public void record() { record(false); }
        /**
         * @param markAsRead  if true mark this import as already "read"
         */
        public void record(boolean markAsRead) {

            // get rid of the old transaction, if it was created as a result of a match
            if (registerTxn!=null && registerTxn!=txn) {
                // if the existing transaction was imported from OFX, and we are
                // trying to correct it, we should un-correct it first
                String matchType = registerTxn.getTag(OnlineTxnMerger.MATCH_TYPE_TAG, "");
                // A register entry created by a POSSIBLE or EXACT merge is unmerged instead of
                // removed. The field is nulled first because unmergeTxn returns this object as the
                // follow-up, and the second record call must skip this branch.
                if (matchType.equals(String.valueOf(POSSIBLE_TXN_MATCH))
                        || matchType.equals(String.valueOf(EXACT_TXN_MATCH))) {
                    AbstractTxn regTxn = registerTxn;
                    registerTxn = null;
                    DownloadedTxnAction followup = unmergeTxn(regTxn, this);
                    // For a revert, unmerging already restored the entry, so the follow-up records
                    // as an unread no-match.
                    if (this.matchType == REVERT_TXN_MATCH) {
                        // we've already done what the user wants - continue
                        this.registerTxn = null;
                        this.matchType = NO_TXN_MATCH;
                        markAsRead = false;
                    }
                    followup.record(markAsRead);
                    return;
                }
                // Any other replaced register entry, such as an earlier default new transaction,
                // is removed before txn is written.
                account.getRootAccount().getTransactionSet().removeTxn(registerTxn);
            }
            // A deletion only removes the target entry; no tags are written and the pending flag
            // is not set.
            if (matchType == DELETE_TXN_MATCH) {
                account.getRootAccount().getTransactionSet().removeTxn(txn);
                return;
            }
            else {
                // Corrections store the corrected id, so a later download carrying that id finds
                // this entry as an exact match.
                String fiTxnID = onlineTxn.getFITxnId();
                if (matchType == CORRECTED_TXN_MATCH)
                    fiTxnID = onlineTxn.getCorrectedFITxnID();
                if ( fiTxnID!=null && fiTxnID.trim().length()>0) {
                    txn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
                }
                // Unread imports stay marked new, so they show up for the user to confirm.
                txn.setIsNew(!markAsRead);
                // These tags are what unmergeTxn, getMatchingAction, getOriginalOnlineTxn and the
                // similarity searches read back later.
                txn.setTag(OnlineTxnMerger.MATCH_TYPE_TAG, String.valueOf(matchType));
                txn.setTag(OnlineTxnMerger.ORIG_TXN_TAG, onlineTxn.toSerializedString());
                txn.setTag(OnlineTxnMerger.ORIG_PAYEE_TAG, onlineTxn.getName());
                txn.setTag(OnlineTxnMerger.ORIG_MEMO_TAG, onlineTxn.getMemo());
                txn.setFIID(onlineTxn.getFIID());
                // Only imports marked read are cleared, and only when the clear-confirmed
                // preference is on.
                if (markAsRead 
                        && prefs.getBoolSetting("net.clear_confirmed_txns", false)) {
                    txn.setStatus(AbstractTxn.STATUS_CLEARED);
                }
                // Check number, description and memo are filled from the download only when empty,
                // so values the user entered survive a match.
                if (txn instanceof ParentTxn) {
                    if (txn.getCheckNumber().trim().length()<=0) {
                        ((ParentTxn)txn).setCheckNumber(getNiceCheckNum(onlineTxn.getCheckNum()));
                    }
                }
                if (txn.getDescription().trim().length()<=0) {
                    txn.setDescription(onlineTxn.getName());
                }
                if (txn instanceof ParentTxn) {
                    if (txn.getParentTxn().getMemo().trim().length()<=0){
                        ((ParentTxn)txn).setMemo(onlineTxn.getMemo());
                    }
                }
                account.getRootAccount().getTransactionSet().txnModified(txn);
            }
            // Unread records flag the account as having pending downloaded transactions.
            if (!markAsRead) {
                // we have pending (to be placed) transactions; set a flag on this account
                txn.getAccount().setParameter("ol.haspendingtxns", true);
            }
        }

        public String describeMatchOption(PelnoviaGUI mdGUI) {
            // Builds the option label from a localized template, substituting the download name,
            // the matched description, category and date.
            String actionStr = "?";
            switch (matchType) {
                case NO_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_accept_suggestion");
                    break;
                case SIMILAR_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_similar_option");
                    break;
                case POSSIBLE_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_match_option");
                    break;
                case CORRECTED_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_match_correction");
                    break;
                case DELETE_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_match_deletion");
                    break;
                case EXACT_TXN_MATCH:
                    actionStr = mdGUI.getStr("olb_matched_option");
                    break;
                // REVERT_TXN_MATCH and any unlisted code land here, are logged, and use the
                // accept-suggestion text.
                default:
                    System.err.println("Unrecognized match type: "+matchType);
                    actionStr = mdGUI.getStr("olb_accept_suggestion");
                    break;
            }
            actionStr = StringUtils.replaceAll(actionStr,"{orig_desc}", onlineTxn.getName());
            actionStr = StringUtils.replaceAll(actionStr,"{matched_desc}", txn.getDescription());
            actionStr = StringUtils.replaceAll(actionStr,"{matched_cat}", OnlineTxnMerger.getCategoryString(mdGUI, txn));
            if (txn!=null) {
                actionStr = StringUtils.replaceAll(actionStr,"{matched_date}", mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()));
            } else {
                actionStr = StringUtils.replaceAll(actionStr,"{matched_date}", mdGUI.getPreferences().getShortDateFormatter().format(onlineTxn.getDate()));
            }
            if (Main.DEBUG) actionStr="(matchtype="+matchType+"; score="+getScore()+"; default="+isDefault()+"): "+actionStr;
            return actionStr;
        }

        /**
         * Debug text: score, match kind, default flag, then both transactions.
         */
        public String toDetailedString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");
            sb.append(score);
            sb.append(" ] ");
            switch (matchType) {
                case NO_TXN_MATCH:
                    sb.append("no_match"); break;
                case SIMILAR_TXN_MATCH:
                    sb.append("similar_to"); break;
                case POSSIBLE_TXN_MATCH:
                    sb.append("match"); break;
                case CORRECTED_TXN_MATCH:
                    sb.append("correction"); break;
                case DELETE_TXN_MATCH:
                    sb.append("delete_txn"); break;
                case EXACT_TXN_MATCH:
                    sb.append("exact_match"); break;
                default:
                    sb.append("???"); break;
            }
            sb.append("  ");
            if (isDefault) sb.append("[default]  ");
            sb.append(onlineTxn);
            sb.append(" ");
            sb.append(txn);
            return sb.toString();
        }

    } // class TxnMatch

    /**
     * A single-split transaction shows its other account's full name; split transactions show the
     * localized split label.
     */
    private static String getCategoryString(PelnoviaGUI mdGUI, AbstractTxn txn) {
        if (txn.getOtherTxnCount()==1) {
            return txn.getOtherTxn(0).getAccount().getFullAccountName();
        }
        else {
            return mdGUI.getStr("split_label");
        }
    }


    /**
     * Finds or creates the sub-account holding the security with this id. A blank id returns null,
     * so createInvestTxn then records no shares or price.
     */
    private Account findSecurityByID(String securityID, String securityIDType) {

        securityID = securityID.trim();
        securityIDType = securityIDType.trim();
        if (securityID.length()<=0) return null;

        // see if a security already exists
        CurrencyType secCurr = olManager.getDefaultUIProxy().matchSecurity(null, securityID, securityIDType, securityID);
        // An unknown security gets a new currency type whose id is "^" followed by the security
        // id, which is added to the root's currency table and registered under the download's id
        // scheme.
        if (secCurr==null) {
            String secID = securityID;
            String securityName = secID;
            if (securityName==null || securityName.trim().length()<=0) {
                securityName = "Unknown";
                secID = securityName;
            }
            secID = "^"+secID;
            CurrencyTable ctable = account.getRootAccount().getCurrencyTable();
            secCurr = new CurrencyType(-1,
                    secID,
                    securityName,
                    1.0,
                    4,
                    "",
                    olManager.getMain().getResources().getString("sec_shares"),
                    "",
                    Util.getStrippedDateInt(),
                    1,
                    ctable);
            ctable.addCurrencyType(secCurr);
            secCurr.setIDForScheme(securityIDType, securityID);
        }

        // now see if we can find a sub-account of that security in this account
        Enumeration en = account.getSubAccounts();
        // An existing sub-account already using that security is reused, so repeated downloads
        // share one holding account.
        while (en.hasMoreElements()) {
            Account subacct = (Account)en.nextElement();
            if (secCurr == subacct.getCurrencyType()) return subacct;
        }
        // create the account...
        SecurityAccount secAcct = new SecurityAccount(securityIDType+"-"+securityID,
                -1,
                secCurr,
                null,
                null,
                account);
        // A new security account is named "scheme-id", added under this account, and the
        // sub-accounts are re-sorted.
        account.addSubAccount(secAcct);
        account.sortAccounts();
        return secAcct;
    }


    /**
     * Maps the download's OFX transaction type to a register investment type; null means
     * unsupported (SPLIT, JRNLSEC, CLOSUREOPT).
     */
    private InvestTxnType getTransactionType(OnlineTxn olTxn) {
        String type = olTxn.getOFXTxnType().toUpperCase();
        boolean shortPos = olTxn.getPositionType().equalsIgnoreCase("SHORT");
        if (type.equals("SPLIT")) {
            return null; // SPLITs are not handled, ignore them
        }
        else if (type.equals("SELLSTOCK") || type.equals("SELLOTHER") || type.equals("SELLOPT") || type.equals("SELLMF") || type.equals("SELLDEBT")) {
            // Sells on a short position become SHORT and buys on one become COVER; otherwise they
            // are SELL and BUY.
            return shortPos
                    ? InvestTxnType.SHORT
                    : InvestTxnType.SELL;
        }
        else if (type.equals("RETOFCAP")) {
            return InvestTxnType.DIVIDEND;
        }
        else if (type.equals("REINVEST")) {
            return InvestTxnType.DIVIDEND_REINVEST;
        }
        else if (type.equals("MARGININTEREST")) {
            return InvestTxnType.MISCEXP;
        }
        else if (type.equals("JRNLSEC")) {
            return null;
        }
        else if (type.equals("JRNLFUND")) {
            return InvestTxnType.BANK;
        }
        else if (type.equals("INVEXPENSE")) {
            return InvestTxnType.MISCEXP;
        }
        else if (type.equals("INCOME")) {
            // INCOME becomes a dividend only for income type DIV, and miscellaneous income
            // otherwise.
            if (olTxn.getIncomeType().equalsIgnoreCase("DIV")) {
                return InvestTxnType.DIVIDEND;
            } else {
                return InvestTxnType.MISCINC;
            }
        }
        else if (type.equals("CLOSUREOPT")) {
            // might be a cover here, we need a way to deal with this better
            return null;
        }
        else if (type.equals("BUYSTOCK") || type.equals("BUYOTHER") || type.equals("BUYOPT") || type.equals("BUYMF") || type.equals("BUYDEBT")) {
            return shortPos
                    ? InvestTxnType.COVER
                    : InvestTxnType.BUY;
        }
        else {
            // otherwise, decide whether it's likely to be a buy/sell or simply a transfer
            String numShares = olTxn.getNumShares();
            // Unlisted types are guessed from the share count: a leading "-" means shares moved
            // out, any other non-empty count means shares moved in, and no count means a cash
            // entry.
            if (numShares.trim().length()>0) {
                if (numShares.startsWith("-")) {
                    return InvestTxnType.SELL_XFER;
                }
                else {
                    return InvestTxnType.BUY_XFER;
                }
            }
            else {
                return InvestTxnType.BANK;
            }
        }
    }


    public ParentTxn createDefaultNewTxn(OnlineTxn olTxn) {
        // Investment accounts get an investment transaction; all other accounts get a plain
        // single-split transaction whose category is guessed from earlier similar entries.
        if (this.account instanceof InvestmentAccount) {
            return createInvestTxn(olTxn);
        }
        else {
            return createNormalTxn(olTxn, null);
        }
    }


    /**
     * When importing transactions fresh - and under the assumptions that it
     * really is a fresh import, this method generates a most likely default
     * choice for the merging process.
     */
    private ParentTxn createInvestTxn(OnlineTxn olTxn) {
        // Builds the default investment transaction from the download, filling InvestFields and
        // storing them into a new parent transaction dated on the trade date.
        if (Main.DEBUG) System.err.println("online invest txn: "+olTxn);
        int date = olTxn.getTradeDateInt();
        String niceCheckNum = getNiceCheckNum(olTxn.getCheckNum());
        ParentTxn ptxn = new ParentTxn(date, date, System.currentTimeMillis(), niceCheckNum, account, olTxn.getName(), olTxn.getMemo(), -1, AbstractTxn.STATUS_UNRECONCILED);

        InvestFields fields = new InvestFields();
        fields.txnType = getTransactionType(olTxn);
        if (Main.DEBUG) System.err.println("txntype: "+fields.txnType);
        // An unsupported type returns the bare parent with payee, memo and check number but no
        // investment fields.
        if (fields.txnType==null) {
            // we better shore up other fields here too
            return ptxn;
        }
        fields.setFieldStatus(fields.txnType, ptxn);
        fields.date = date;
        fields.taxDate = date;
        fields.checkNum = niceCheckNum;
        fields.payee = olTxn.getName();
        fields.memo = olTxn.getMemo();
        // The total amount is preferred; a zero total falls back to the plain amount.
        fields.amount = olTxn.getTotalAmount();
        if (fields.amount==0) fields.amount=olTxn.getAmount();
        // An expense is stored as the positive amount paid, as the download gives it negative.
        if (fields.txnType==InvestTxnType.MISCEXP) fields.amount=Math.abs(fields.amount);
        fields.xfrAcct = AccountUtil.getDefaultTransferAcct(account);
        // Commission, taxes, fees and load are summed before taking the absolute value, so the fee
        // is positive.
        fields.fee = Math.abs(olTxn.getCommission()+olTxn.getTaxes()+olTxn.getFees()+olTxn.getLoad());
        fields.feeAcct = AccountUtil.getDefaultCategoryForAcct(account);
        fields.category = AccountUtil.getDefaultCategoryForAcct(account);
        // With a security, amount and shares are made positive, and the investment type carries
        // the direction instead.
        fields.security = findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType());
        if (fields.security!=null) {
            fields.amount = Math.abs(fields.amount);
            fields.shares = Math.abs(fields.security.getCurrencyType().parse(olTxn.getNumShares(), '.'));
            double price = StringUtils.parseRate(olTxn.getSharePrice(), '.');
            String markupStr = olTxn.getMarkUp();
            if (markupStr.trim().length()>0) price += StringUtils.parseRate(markupStr, '.');
            String markdownStr = olTxn.getMarkDown();
            if (markdownStr.trim().length()>0) price -= StringUtils.parseRate(markdownStr, '.');

            // The split's rate is shares per unit of money, the inverse of the price.
            fields.price = CurrencyUtil.getRawRate(fields.security.getCurrencyType(), account.getCurrencyType(), price != 0 ? 1.0 / price : 0);
        }
        fields.storeFields(ptxn);

        if (Main.DEBUG) System.err.println("stored fields "+fields+" as txn "+ptxn);

        // The FI id is attached after storeFields, so later downloads can match this entry
        // exactly.
        String fiTxnID = olTxn.getFITxnId();
        if ( fiTxnID!=null && fiTxnID.trim().length()>0) {
            ptxn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId().trim());
        }
        return ptxn;
    }


    /**
     * Uses a very simple comparison algorithm to sort through matches
     */
    private void findSimilarTxns(OnlineTxn olTxn,
                                 AbstractTxn registerTxn,
                                 ArrayList matches) {
        // Suggests SIMILAR_TXN_MATCH options for a download by comparing its name and memo with
        // the stored downloaded name and memo of earlier non-new entries in this account. Each
        // option is a new transaction copying the earlier entry's payee and category.
        TransactionSet tset = this.account.getRootAccount().getTransactionSet();
        TreeSet newMatches = new TreeSet();
        float lowScore = 0;
        float highScore = 0;
        String payee = olTxn.getName();
        payee = payee==null ? "" : payee.trim();
        String memo = olTxn.getMemo();
        memo = memo==null ? "" : memo.trim();
        AbstractTxn bestMatch = null;
        Enumeration en = tset.getAllTransactions();
        while (en.hasMoreElements()) {
            AbstractTxn txn = (AbstractTxn)en.nextElement();
            if (txn.getAccount() != this.account || txn.isNew()) continue;
            if (txn==registerTxn) continue;
            // Entries without download tags compare against "", which always scores 0, so
            // hand-entered transactions are never suggested here.
            String txnOLPayee = txn.getTag(ORIG_PAYEE_TAG, "").trim();
            String txnOLMemo = txn.getTag(ORIG_MEMO_TAG, "").trim();
            // Name similarity weighs 100 and memo similarity 70; at least 85 is needed. For
            // example, an identical name (100) alone passes, while a 0.5 name and 0.5 memo give 50
            // + 35 = 85, which also passes.
            int score = Math.round(100 * getMatchScore(payee, txnOLPayee));
            score += Math.round(70 * getMatchScore(memo, txnOLMemo));
            if (score<85) continue;
            // Same bounded TreeSet scheme as findSimilarPreviousTxns: at most 10 options, in
            // descending score order, and equal scores are not kept twice.
            if (newMatches.size()<MAX_SIMILAR_TXNS) {
                newMatches.add(new TxnMatch(olTxn, SIMILAR_TXN_MATCH, createNormalTxn(olTxn, txn), registerTxn, score));
                lowScore = ((TxnMatch)newMatches.last()).score;
                highScore = ((TxnMatch)newMatches.first()).score;
                bestMatch = ((TxnMatch)newMatches.first()).txn;
            } else if (score>lowScore) {
                if (newMatches.add(new TxnMatch(olTxn, SIMILAR_TXN_MATCH, createNormalTxn(olTxn, txn), registerTxn, score))) newMatches.pollLast();
                lowScore = ((TxnMatch)newMatches.last()).score;
                highScore = ((TxnMatch)newMatches.first()).score;
                bestMatch = ((TxnMatch)newMatches.first()).txn;
            }
        }
        matches.addAll(newMatches);
    }


    /**
     * Builds a one-split transaction for the download dated on its posted date. The split carries
     * the downloaded amount and goes to the similar entry's first other account with its
     * description as payee, or else to the account's default category.
     */
    private ParentTxn createNormalTxn(OnlineTxn olTxn, AbstractTxn similarTxn) {
        int date = olTxn.getDatePostedInt();
        String memo = olTxn.getMemo();
        String payee = olTxn.getName();
        Account similarCat = AccountUtil.getDefaultCategoryForAcct(account) /*suspense*/;
        if (similarTxn!=null) {
            similarCat = similarTxn.getOtherTxn(0).getAccount();
            payee = similarTxn.getDescription();
        }
        ParentTxn ptxn = new ParentTxn(date,
                date,
                System.currentTimeMillis(),
                "",
                account,
                payee,
                memo,
                -1,
                AbstractTxn.STATUS_UNRECONCILED);
        // The split's rate converts from this account's currency to the category's currency on the
        // posting date.
        ptxn.addSplit(new SplitTxn(ptxn,
                olTxn.getAmount(),
                CurrencyUtil.getRawRate(account.getCurrencyType(),
                        similarCat.getCurrencyType(),
                        date),
                similarCat,
                payee,
                -1,
                AbstractTxn.STATUS_UNRECONCILED));
        // Without a given similar entry, the category is replaced by the one from the best
        // non-transfer cleanup match for the new transaction's payee, if there is one.
        if (similarTxn==null) {
            TxnCleanup bestCategoryMatch = getBestMatchCleanUpFor(ptxn);
            if (bestCategoryMatch != null)
                ptxn.getOtherTxn(0).setAccount(bestCategoryMatch.suggestedSimilarTxn.getOtherTxn(0).getAccount());
        }
        // Rates are refreshed after the category may have changed currency.
        TxnUtil.setRatesInTxn(ptxn);
        return ptxn;
    }


    /**
     * This method must be speedy
     */
    private float getMatchScore(String olStr, String matchStr) {
        // Scores text similarity from 0 to 1; the match searches call this for every candidate
        // transaction.
        return _getMatchScore(olStr,matchStr);
    }

    /**
     * This method must be speedy
     */
    private float _getMatchScore(String olStr, String matchStr) {

        // Equal strings score 1 only when longer than 3 characters. Strings of 3 characters or
        // fewer always score 0, because both the prefix and the substring checks need more than 3.
        if (olStr.length()>3 && matchStr.equals(olStr)) return 1.0f;
        float maxScore = 0;
        // The scan length is the shorter string's length, while the divisor is the longer one's,
        // so extra length on either side lowers the score.
        int totLen = Math.min(olStr.length(), matchStr.length());
        int maxLen = Math.max(olStr.length(), matchStr.length());

        float score = 0.0f;

        // check beginning characters
        if (totLen > 3) {
            float prefixMatch = 0.0f;
            float suffixMatch = 0.0f;
            // Counts matching leading characters case-insensitively; a pair of differing digits
            // counts half, and the first other mismatch stops the count.
            for (int i = 0; i < totLen; i++) {
                if (Character.toUpperCase(olStr.charAt(i)) == Character.toUpperCase(matchStr.charAt(i)))
                    prefixMatch++;
                else if (Character.isDigit(olStr.charAt(i)) && Character.isDigit(matchStr.charAt(i)))
                    prefixMatch += 0.5;
                else break;
            }

            // Counts matching trailing characters the same way, aligning both strings at their
            // ends.
            int olStrIdx = olStr.length() - 1;
            int matchStrIdx = matchStr.length() - 1;
            for (int i = 0; i < totLen; i++) {
                if (Character.toUpperCase(olStr.charAt(olStrIdx - i)) == Character.toUpperCase(matchStr.charAt(matchStrIdx - i)))
                    suffixMatch++;
                else if (Character.isDigit(olStr.charAt(olStrIdx - i)) && Character.isDigit(matchStr.charAt(matchStrIdx - i)))
                    suffixMatch += 0.5;
                else break;
            }

            // The prefix and suffix shares are summed and capped at 1. For example, "GROCER"
            // against "GROCERY" has 6 prefix matches and no suffix match, giving 6/7, about 0.86.
            score += Math.min(1.0f, (prefixMatch / (maxLen)) + (suffixMatch / (maxLen)));
        }

        // see if either is a substring
        if (score <= 0) {
            // Only when the ends share nothing, case-sensitive containment gives partial credit.
            // For example, "ACME" inside "XACMEX" scores 0.3, and the reverse containment scores
            // 0.2.
            if (olStr.length() > 3 && matchStr.indexOf(olStr) >= 0) score += 0.3f;
            if (matchStr.length() > 3 && olStr.indexOf(matchStr) >= 0) score += 0.2f;
        }

        return Math.min(1.0f, score);

    }


    /**
     * Represents the action which transforms an automatically imported
     * online transaction to a "normal" flavor transaction.
     */
    public class TxnCleanup extends DownloadedTxnAction {

        /**
         * originalTxn is the register entry, txn is the working copy that is edited, and
         * suggestedSimilarTxn is built from the earlier entry whose payee and category are copied.
         */
        public AbstractTxn originalTxn;
        public AbstractTxn txn;
        public AbstractTxn suggestedSimilarTxn;

        /**
         * Creates a "similarity match"
         */
        public TxnCleanup(AbstractTxn txn, AbstractTxn suggestedSimilarTxn, float score) {
            // The parent is copied and then mapped back to the part corresponding to txn, so a
            // split input yields the matching split of the copy.
            this.originalTxn = txn;
            this.txn = txn.getParentTxn().duplicate();
            this.txn = TxnUtil.getCorrespondingDuplicate(this.txn, txn);
            this.suggestedSimilarTxn = (AbstractTxn)suggestedSimilarTxn.getParentTxn().createNew();
            this.suggestedSimilarTxn = TxnUtil.getCorrespondingDuplicate(this.suggestedSimilarTxn, suggestedSimilarTxn);
            this.score = score;
        }

        public int getMatchType() {
            return SIMILAR_TXN_MATCH;
        }

        /**
         * The similar entry is what the option shows as its match.
         */
        public AbstractTxn getMatchingTxn() { return suggestedSimilarTxn; }

        public AbstractTxn getTxn() { return txn; }

        public void record(boolean markAsRead) {
            // Copies the similar entry's description onto the working copy and its single split,
            // and its first category when the copy has one split. Multi-split categories are
            // rescaled by SplitTxnCopier to this transaction's value.
            txn.setIsNew(!markAsRead);
            txn.setDescription(suggestedSimilarTxn.getDescription());  // todo: create a new copy
            if (suggestedSimilarTxn.getOtherTxnCount()==1) {
                txn.getOtherTxn(0).setDescription(suggestedSimilarTxn.getDescription());
            }
            if (   markAsRead
                    && prefs.getBoolSetting("net.clear_confirmed_txns", false)) {
                txn.setStatus(AbstractTxn.STATUS_CLEARED);
            }
            // The category is copied only when the working copy has exactly one split.
            if (txn.getOtherTxnCount()==1 && suggestedSimilarTxn.getOtherTxnCount()>=1) {
                txn.getOtherTxn(0).setAccount(suggestedSimilarTxn.getOtherTxn(0).getAccount());
            }
            if (suggestedSimilarTxn.getOtherTxnCount()>1 && suggestedSimilarTxn instanceof ParentTxn && txn instanceof ParentTxn) {
                SplitTxnCopier.copySplits((ParentTxn)suggestedSimilarTxn, (ParentTxn)txn);
            }
            TxnUtil.setRatesInTxn(txn);
            // The edit reaches the register through the undo manager, given a duplicate of the
            // original parent as the prior state and the edited copy's parent.
            olManager.getMDGUI().getUndoManager().modifyTxn(originalTxn.getParentTxn().duplicate(), txn.getParentTxn());

            if (!markAsRead) {
                // we have pending (to be placed) transactions; set a flag on this account
                txn.getAccount().setParameter("ol.haspendingtxns", true);
            }
        }

        /**
         * Fills the similar-option template with the working copy's description and the similar
         * entry's description, category and date.
         */
        public String describeMatchOption(PelnoviaGUI mdGUI) {
            String actionStr = mdGUI.getStr("olb_similar_option");
            actionStr = StringUtils.replaceAll(actionStr,"{orig_desc}", txn.getDescription());
            actionStr = StringUtils.replaceAll(actionStr,"{matched_desc}", suggestedSimilarTxn.getDescription());
            actionStr = StringUtils.replaceAll(actionStr,"{matched_cat}", OnlineTxnMerger.getCategoryString(mdGUI,suggestedSimilarTxn));
            actionStr = StringUtils.replaceAll(actionStr,"{matched_date}", mdGUI.getPreferences().getShortDateFormatter().format(suggestedSimilarTxn.getDateInt()));
            if (Main.DEBUG) actionStr="(score="+getScore()+"; default="+isDefault()+"): "+actionStr;
            return actionStr;
        }

        public String toString() {
            return toDetailedString();
        }

        public String toDetailedString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");
            sb.append(score);
            sb.append(" ] ");
            sb.append("similar txn: ");
            sb.append(suggestedSimilarTxn);
            sb.append(" to clean up txn: ");
            sb.append(txn);
            return sb.toString();

        }

    } // class TxnCleanup


    public static class SplitTxnCopier {


        /**
         * Copies source's splits onto target, scaling them so target keeps its own total. Positive
         * splits scale by the total ratio, and negative splits scale so the remainder is absorbed.
         * For example, source splits of +120 and -20 (total 100) onto a target of 50 give a ratio
         * of 0.5, so the splits become 60 and -10.
         */
        public static void copySplits(ParentTxn source, ParentTxn target) {
            CurrencyType c;
            // first compute the various totals in the parent
            long sourceTotal = 0;
            long sourceNeg = 0;
            long sourcePos = 0;
            // Splits of zero or less are summed as negative and the rest as positive; both sums
            // are in source's account currency.
            for (int i = 0; i < source.getSplitCount(); i++) {
                SplitTxn sTxn = source.getSplit(i);
                if (sTxn.getAmount() <= 0)
                    sourceNeg += sTxn.getAmount();
                else
                    sourcePos += sTxn.getAmount();
            }
            sourceTotal = sourcePos + sourceNeg;
            c = source.getAccount().getCurrencyType();
            double targetTotal = c.getDoubleValue(target.getValue());

            // A zero source total leaves values unscaled (ratio 1).
            double TTS = (sourceTotal != 0) ? targetTotal / c.getDoubleValue(sourceTotal) : 1;
            double targetPos = TTS * c.getDoubleValue(sourcePos);
            double targetNeg = targetTotal - targetPos;

            double PR = TTS;  // positive split scaling ratio equals total transaction scaling ratio
            // The negative share is targetNeg/sourceNeg, here -10/-20 = 0.5. Its sign is then
            // forced to follow the positive ratio.
            double ANR = targetNeg / c.getDoubleValue(sourceNeg);  // negative split scaling ratio

            ANR = (PR < 0 && ANR > 0) ? -1.0 * ANR : ANR;  // normalize sign if PR is negative
            ANR = (PR > 0 && ANR < 0) ? -1.0 * ANR : ANR;  // normalize sign if PR is positive

            // Then remove all splits from the target txn
            while (target.getSplitCount() > 0) {
                target.removeSplit(0);
            }
            // Finally copy the splits to the target
            for (int i = 0; i < source.getSplitCount(); i++) {
                SplitTxn split = source.getSplit(i);
                // Each copy keeps the source split's account and description; the scaled value is
                // converted into that account's currency and stored negated, paired with the
                // negated value.
                SplitTxn newSplit = new SplitTxn(target, 0, 0, 1.0, split.getAccount(), split.getDescription(), -1, AbstractTxn.STATUS_UNRECONCILED);
                double splitValue = c.getDoubleValue(split.getAmount());
                long newSplitValue = c.getLongValue((splitValue < 0) ? splitValue * ANR : splitValue * PR);
                CurrencyType splitCurrency = split.getAccount().getCurrencyType();
                long newSplitAmount = CurrencyUtil.convertValue(newSplitValue, c, splitCurrency);
                newSplit.setAmount(-newSplitAmount, -newSplitValue);
                TxnUtil.copyVATInfo(split, newSplit);
                target.addSplit(newSplit);
            }
            // Rounding in getLongValue can leave the new splits a unit or so off the intended
            // total; the difference goes to one split through addAmount.
            if (target.getValue() != c.getLongValue(targetTotal)) {
                // we're off by a cent or so here - let's just add it on to one of the splits
                long diff = c.getLongValue(targetTotal) - target.getValue();
                addAmount(target, diff);
            }
        }

        /**
         * Puts a rounding remainder on one split: the only split, or else the last split whose
         * sign matches the remainder (negative for a negative remainder, zero or positive
         * otherwise). Nothing changes if no split matches.
         */
        private static void addAmount(ParentTxn target, long amount) {
            boolean neg = (amount < 0);
            // try adding directly to a single split
            if (target.getSplitCount()==1) {
                SplitTxn split = target.getSplit(0);
                split.setAmount(split.getAmount()+amount);
                return;
            }
            for (int i=target.getSplitCount()-1; i>=0; i--) {
                SplitTxn split = target.getSplit(i);
                if (neg && split.getAmount()<0) {
                    split.setAmount(split.getAmount()+amount);
                    return;
                } else if (!neg && split.getAmount()>=0) {
                    split.setAmount(split.getAmount()+amount);
                    return;
                }
            }
        }


        /**
         * Sets target to targetValue while keeping its split proportions: it snapshots the splits,
         * collapses target to its first split holding the new value, and then copySplits rescales
         * the snapshot onto that total.
         */
        public static void adjustValue(ParentTxn target, long targetValue) {
            ParentTxn source = target.duplicate();
            while (target.getSplitCount()>1) {
                target.removeSplit(1);
            }
            target.getSplit(0).setAmount(targetValue);
            copySplits(source, target);
        }

    } // class SplitTxnCopier


}

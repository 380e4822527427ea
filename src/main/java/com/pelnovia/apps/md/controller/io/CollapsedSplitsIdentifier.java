package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;

import java.util.ArrayList;

/**
 * Finds a single-sided transaction that duplicates a group of splits in another parent: same
 * account, same date, and a value exactly opposite the group's total.
 */
public class CollapsedSplitsIdentifier {

    /**
     * Returns true only when inputTxn has exactly one other side and matches a potential-problem
     * group in some multi-split parent on that other side's account.
     */
    public static boolean isCollapsedSplit(AbstractTxn inputTxn) {
        if (inputTxn.getOtherTxnCount() != 1) {
            return false; // collapsed splits only happen when there is just a single other side
        }
        ArrayList<GroupedSplits.Group> potentialProblemGroups = getOtherSidePotentialProblemGroupsFor(inputTxn);
    	for (GroupedSplits.Group group : potentialProblemGroups) {
    		if (isTransactionCollapsedSplitForGroup(inputTxn, group)) { return true; }
    	}
    	return false;
    }

    public static void removeResultingCollapsedSplitsFor(ParentTxn txn) {
    	// Parents with fewer than two other sides are left untouched.
    	if (txn.getOtherTxnCount() < 2) { return; } // nothing to do
    	TransactionSet transactionSet = txn.getAccount().getRootAccount().getTransactionSet();
    	GroupedSplits groupedSplits = getGroupedSplitsFor(txn);
    	for (GroupedSplits.Group group : groupedSplits.getGroups()) {
    		if (!group.isPotentialProblem()) { continue; }
    		// At most one matching transaction is removed per group, the first one found in the
    		// account's transaction set.
    		AbstractTxn collapsedSplit = findMatchForGroup(group);
    		if (collapsedSplit != null) {
    			transactionSet.removeTxn(collapsedSplit);
    			System.err.println("Removing collapsed split: " + collapsedSplit + "\n");
    		}
    	}
    }

	private static AbstractTxn findMatchForGroup(GroupedSplits.Group group) {
		Account otherSideAccount = group.getAccount();
		TxnSet txnSet = getTxnSetFor(otherSideAccount);
		for (AbstractTxn txn : txnSet) {
			if (isTransactionCollapsedSplitForGroup(txn, group)) { return txn; }
        }
		return null;
	}

	private static TxnSet getTxnSetFor(Account account) {
		return account.getRootAccount().getTransactionSet().getTransactionsForAccount(account);
	}

	private static ArrayList<GroupedSplits.Group> getOtherSidePotentialProblemGroupsFor(AbstractTxn inputTxn) {
        ArrayList<GroupedSplits.Group> potentialProblemSplits = new ArrayList<>();
        Account otherSideAccount = inputTxn.getOtherTxn(0).getAccount();
        TxnSet txnSet = getTxnSetFor(otherSideAccount);
        for (AbstractTxn txn : txnSet) {
        	// The date is compared before grouping, so splits are only grouped for candidates on
        	// the same day.
        	if (inputTxn.getDateInt() != txn.getDateInt()) { continue; }
        	if (!(txn instanceof ParentTxn)) { continue; }
			ParentTxn ptxn = (ParentTxn) txn;
			// Parents with zero or one split are skipped.
			if (ptxn.getSplitCount() <= 1) { continue; }
			// At this point the candidate txn could have collapsedSplit as one of its splits
			GroupedSplits groupedSplits = getGroupedSplitsFor(ptxn);
        	for (GroupedSplits.Group group : groupedSplits.getGroups()) {
        		if (group.isPotentialProblem()) {
        			potentialProblemSplits.add(group);
        		}
        	}
		}
        return potentialProblemSplits;
	}

	private static GroupedSplits getGroupedSplitsFor(ParentTxn txn) {
		return new GroupedSplits(txn);
	}

	private static boolean isTransactionCollapsedSplitForGroup(AbstractTxn txn, GroupedSplits.Group group) {
		if (txn == group.getParentTxn()) { return false; } // must not be the group's own parent
		if (txn.getAccount() != group.getAccount()) { return false; }
		// Exact equality on value: a group totalling 2500 matches only a value of -2500.
		if (txn.getValue() != -group.totalValue()) { return false; } // balanced by group in exactly opposite direction
		if (txn.getDateInt() != group.getDateInt()) { return false; }
		return true;
	}

}

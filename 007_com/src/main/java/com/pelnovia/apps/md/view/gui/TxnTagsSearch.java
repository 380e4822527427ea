package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

import java.util.Collections;
import java.util.List;

/**
 * A search filter for transactions based on tags applied to the transaction
 * @see TagLogic
 */
public class TxnTagsSearch implements TxnSearch
{

    /**
     * Shared with the caller rather than copied, so the sort below reorders the caller's list in
     * place.
     */
    private final List<String> _includedTags;
    /**
     * Must not be null; matches switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    private final TagLogic _combineLogic;

    /**
     * Constructor for the search
     * @param included List containing the tags to search
     * @param combine The {@link TagLogic} to apply when searching for tags
     */
    public TxnTagsSearch(final List<String> included, final TagLogic combine)
    {
        _includedTags = included;
        if(_includedTags != null)
            Collections.sort(_includedTags);
        _combineLogic = combine;
    }

    /**
     * @see TxnSearch#matches(Txn)
     */
    public final boolean matches(final Txn txn)
    {
        switch (_combineLogic)
        {
            case EXACT:
                return isExactMatch(txn);
            case AND:
                return hasAllMatch(txn);
            // Any value other than EXACT and AND is treated as any-tag logic.
            default:
                return hasAnyMatch(txn);
        }
    }

    public boolean matchesAll()
    {
        // with no tags to look for and non-exact logic, every transaction matches
        if(!TagLogic.EXACT.equals(_combineLogic) && (_includedTags == null || _includedTags.size() == 0))
            return true;
        // EXACT with an empty tag list still filters: it accepts only transactions whose own or
        // split tag list is empty.
        return false;
    }

    /**
     * Check for exact match on tags
     * @param txn The txn to match against
     * @return <code>true</code> if exact match, <code>false</code> if not.
     * @see TagLogic#EXACT
     */
    private boolean isExactMatch(final Txn txn)
    {
        // Needs a non-null tag list. The parent and each split are tested on their own, and one
        // exact hit is enough.
        if(hasExactTags(txn))
            return true;
        else
        {
            int otherCount = txn.getOtherTxnCount();
            for(int i=0;i<otherCount;i++)
            {
                if(hasExactTags(txn.getOtherTxn(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for transaction to have all tags
     * @param txn The txn to match against
     * @return <code>true</code> if txn has all tags, <code>false</code> if not.
     * @see TagLogic#AND
     */
    private boolean hasAllMatch(final Txn txn)
    {
        if(_includedTags == null || _includedTags.size() == 0)
            return true;
        else
        {
            // check the parent txn first
            boolean keyMatch = hasAllTags(txn.getKeywords());
            // All tags must sit on one transaction. With tags [a, b], a parent tagged a and a
            // split tagged b do not match.
            if(keyMatch)
            {
                return true;
            }
            else
            {
                int otherCount = txn.getOtherTxnCount();
                for(int i=0;i<otherCount;i++)
                {
                    keyMatch = hasAllTags(txn.getOtherTxn(i).getKeywords());
                    if(keyMatch)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Check for exact tags.  That is, the number of tags in txn and the tag list must be the same, and all tags in both lists must match.
     * @param txn The {@link Txn} to match against
     * @return <code>true</code> if txn has exact tags, <code>false</code> if not.
     */
    private boolean hasExactTags(final Txn txn)
    {
        final List<String> txnTags = txn.getKeywords();
        // The size check rejects supersets: [a, b, c] against [a, b] fails even though it contains
        // both.
        if(txnTags.size() != _includedTags.size())
            return false;
        else
            return hasAllTags(txnTags);
    }

    /**
     * Compare two lists to ensure one contains all elements of another
     * @param txnTags The tags to match against
     * @return <code>true</code> if txnTags contains all values in <code>_includedTags</code>, <code>false</code> if not
     */
    private boolean hasAllTags(final List<String> txnTags)
    {
        for (String includedTag : _includedTags)
        {
            // List.contains compares with equals, so tag matching is case-sensitive.
            if (!txnTags.contains(includedTag))
                return false;
        }
        return true;
    }

    /**
     * Check for any tags in the txn list
     * @param txnTags The list of tags to match against
     * @return <code>true</code> if txnTags contains any tags in the <code>_includedTags</code> list
     */
    private boolean hasAnyTag(final List<String> txnTags)
    {
        for (String includedTag : _includedTags) {
            if (txnTags.contains(includedTag))
                return true;
        }
        return false;
    }

    /**
     * Check for any match
     * @param txn The txn to compare to
     * @return <code>true</code> if txn has any matching tags in the list, <code>false</code> if not.
     * @see TagLogic#OR
     */
    private boolean hasAnyMatch(final Txn txn)
    {
        if(_includedTags == null || _includedTags.size() == 0)
            return true;
        else
        {
            boolean hasMatch = hasAnyTag(txn.getKeywords());
            if(hasMatch)
                return true;
            else
                return hasAnyTag(txn.getOtherKeywords());
        }
    }
}

package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;

import java.util.Arrays;

/**
 * Return true if a transaction match the criteria based in the selected tags and selected logic.
 */
public class TxnTagsSearch implements TxnSearch {
  private final TxnTag[] _includedTags;
  private final TagLogic _combineLogic;
  
  /**
   * Constructor.
   * 
   * @param included
   *          Tags to include in search.
   * @param combine
   *          Combine logic (Contains ANY tags selected, Contains ALL tags selected or Tags are EXACTLY the tags selected).
   */
  public TxnTagsSearch(TxnTag[] included, final TagLogic combine) {
    // The caller's array is sorted in place, not copied.
    _includedTags = included;
    if (_includedTags != null) {
      Arrays.sort(_includedTags);
    }
    _combineLogic = combine;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelnovia.apps.md.model.TxnSearch#matches(com.pelnovia.apps.md.model.Txn)
   */
  public final boolean matches(Txn txn) {
    // combine must not be null, or the switch throws. Any value other than EXACT or AND is treated
    // as ANY.
    switch (_combineLogic) {
    case EXACT:
      return isExactMatch(txn);
    case AND:
      return hasAllMatch(txn);
    default:
      return hasAnyMatch(txn);
    }
  }

  public boolean matchesAll() {
    // With no tags, ANY and ALL match everything. EXACT still has to test each transaction,
    // because it then matches only transactions with no tags.
    return
      !TagLogic.EXACT.equals(_combineLogic) && (_includedTags == null || _includedTags.length == 0);
  }

  /**
   * Matches when the parent alone, or any single split alone, carries exactly the search tags. For
   * EXACT the tag array must not be null, since its length is read directly.
   */
  private boolean isExactMatch(final Txn txn) {
    // If the transaction has all the required tags return true
    boolean match = hasExactTags(txn);
    
    if (match) {
      return true;
    }
    
    // Reached here, if this isn't a ParentTxn with the exact tags return false.
    if (!(txn instanceof ParentTxn)) {
      return false;
    }

    final ParentTxn parentTxn = (ParentTxn) txn;
    // Check All SplitTxn's
    for (int i = 0; i < parentTxn.getSplitCount(); i++) {
      final SplitTxn splitTxn = parentTxn.getSplit(i);
      match = hasExactTags(splitTxn);

      if (match) {
        return true;
      }
    }
    
    // Reached here, all the splits didn't have the exact tags set
    return false;
  }

  /**
   * All tags must sit on one transaction. With tags A and B, a parent with A and a split with B
   * does not match.
   */
  private boolean hasAllMatch(final Txn txn) {
    // If there are not tags to search for or empty, return true
    if (_includedTags == null || _includedTags.length <= 0) {
      return true;
    }

    boolean result = hasAllTags(txn);

    if (result) {
      return result;
    }
    
    // Reached here, if this is not a ParentTxn return false.
    if (!(txn instanceof ParentTxn)) {
      return false;
    }
    
    final ParentTxn parentTxn = (ParentTxn) txn;
    // Check All SplitTxn's
    for (int i = 0; i < parentTxn.getSplitCount(); i++) {
      final SplitTxn splitTxn = parentTxn.getSplit(i);
      result = hasAllTags(splitTxn);
      
      if (result) {
        return true;
      }
    }
    
    // Reached here, none of the splits had all the tags set
    return result;
  }

  private boolean hasExactTags(final Txn txn) {
    // If the number of tags set on the transaction are different than the number
    // on the search criteria then return false.
    if (TxnTagSet.txnTagCount(txn) != _includedTags.length) {
      return false;
    }
   
    // Check if the rest of the tags match
    return hasAllTags(txn);
  }

  private boolean hasAllTags(final Txn txn) {
    for (final TxnTag includedTag : _includedTags) {
      if (!TxnTagSet.txnContainsTag(txn, includedTag)) {
        // If does not have one of the required tags then return false
        return false;
      }
    }
    return true;
  }

  private boolean hasAnyTag(final Txn txn) {
    for (final TxnTag includedTag : _includedTags) {
      if (TxnTagSet.txnContainsTag(txn, includedTag)) {
        // Has one of the required tags.
        return true;
      }
    }
    return false;
  }

  /**
   * Any one search tag on the parent or on any split is enough.
   */
  private boolean hasAnyMatch(final Txn txn) {
    // If there are not tags to search for or empty, return true
    if (_includedTags == null || _includedTags.length <= 0) {
      return true;
    }

    // Check the main Txn
    if (hasAnyTag(txn)) {
      return true;
    }
   
    // Reached here, if this is not a ParentTxn return false.
    if (!(txn instanceof ParentTxn)) {
      return false;
    }
    
    final ParentTxn parentTxn = (ParentTxn) txn;
    // Check All SplitTxn's
    for (int i = 0; i < parentTxn.getSplitCount(); i++) {
      final SplitTxn splitTxn = parentTxn.getSplit(i);
      if (hasAnyTag(splitTxn)) {
        return true;
      }
    }
    return false;
  }
}

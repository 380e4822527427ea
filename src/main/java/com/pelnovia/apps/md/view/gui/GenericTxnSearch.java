/*
 * Decides whether a transaction matches a search string that has been trimmed and upper-cased,
 * using a field code to pick what is searched. The check-number, payee, account and memo modes
 * return from their own case. The any modes (and the numeric mode when no date or amount hits)
 * fall through to shared checks in turn: tag names, memo, description, account names, check number
 * and the other sides. The set of matching tag IDs is worked out on the first call and cached in
 * instance state for all later calls.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class GenericTxnSearch implements TxnSearch {
  public static final int FIELD_CHECKNUM = 0;
  public static final int FIELD_PAYEE    = 1;
  public static final int FIELD_ACCOUNT  = 2;
  public static final int FIELD_MEMO     = 3;
  public static final int FIELD_ANY      = 50;
  public static final int FIELD_ANY_INCLUDING_NUMERIC = 70;

  /**
   * When false, payee mode checks only this description, account mode rejects splits with several
   * other sides, memo mode reads the parent's memo, and the any modes skip the final loop over
   * other sides.
   */
  private final boolean _checkBothSides;

  private String value;
  private int field;
  private String amountStr = "";

  public GenericTxnSearch(int field, String value) {
    this(field, value, true);
  }

  public GenericTxnSearch(int field, String value, boolean checkBothSides) {
    if(value == null) {
      this.value = "";
    } else {
      this.value = value.trim().toUpperCase();
    }
    this.field = field;
    _checkBothSides = checkBothSides;
  }

  /**
   * Only the numeric-any mode fills amountStr, from the raw untrimmed value. It replaces
   * decimalChar with '.' to line up with amounts formatted with '.' in matches().
   */
  public GenericTxnSearch(int field, String value, char decimalChar) {
    this(field, value, true);
    if(field == FIELD_ANY_INCLUDING_NUMERIC) {
      this.amountStr = StringUtils.stripNonNumbers(value, decimalChar);
      if(decimalChar!='.') {
        this.amountStr = this.amountStr.replace(decimalChar, '.');
      }
    }
  }

  /**
   * Compares in lower case and returns each hit as "|id|", or null when no tag matches. The pipes
   * make a containment check find |12| but not the 12 inside |123|. An empty value matches every
   * tag name.
   */
  private String[] matchTags(TxnTagSet tagset) {
    String value = this.value.toLowerCase();
    ArrayList<String> matches = null;
    Iterator iter = tagset.getAllTags();
    while(iter.hasNext()) {
      TxnTag tag = (TxnTag)iter.next();
      if(tag.getName().toLowerCase().indexOf(value)>=0) {
        if(matches==null) {
          matches = new ArrayList<String>();
        }
        matches.add("|"+tag.getID()+"|");
      }
    }
    if(matches==null) {
      return null;
    }
    return matches.toArray(new String[matches.size()]);
  }

  /**
   * Filled once from the tag set of the first transaction's root account, then reused for every
   * later transaction, even one under another root.
   */
  private String[] tags = null;
  private boolean checkedTags = false;
  
  public boolean matches(Txn txn) {
    boolean matches = false;
    switch(field) {
      case FIELD_CHECKNUM:
        matches = txn.getCheckNumber().toUpperCase().indexOf(value) >= 0;
        return matches;
      case FIELD_PAYEE:
        matches = txn.getDescription().toUpperCase().indexOf(value) >= 0;
        // Other sides are scanned only for a split, meaning more than one other side.
        if(!matches && _checkBothSides && txn.getOtherTxnCount()>1) {
          for(int index=0; index<txn.getOtherTxnCount(); index++) {
            matches = txn.getOtherTxn(index).getDescription().toUpperCase().indexOf(value)>=0;
            if(matches) {
              return matches;
            }
          }
        }
        return matches;
      case FIELD_ACCOUNT:
        // A single other side is checked whatever _checkBothSides is. With several, they are
        // scanned only when _checkBothSides is true.
        switch (txn.getOtherTxnCount()) {
          case 0:
            return false;
          case 1:
            return txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value) >= 0;
          default:
            if(_checkBothSides) {
              for(int index=txn.getOtherTxnCount()-1; index>=0; index--) {
                if(txn.getOtherTxn(index).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0) {
                  return true;
                }
              }
            }
            return false;
        }
      case FIELD_MEMO:
        if(!_checkBothSides) {
          // Any transaction answers with its parent's memo. With both sides on, only a ParentTxn
          // can match.
          return txn.getParentTxn().getMemo().toUpperCase().indexOf(value) >= 0;
        }
        return (txn instanceof ParentTxn) && ((ParentTxn) txn).getMemo().toUpperCase().indexOf(value)>=0;
      case FIELD_ANY_INCLUDING_NUMERIC:
        // an empty amount string would match every transaction
        if(amountStr.length()>0 && String.valueOf(txn.getDateInt()).indexOf(amountStr)>=0) {
          return true;
        }
        // Formatted with '.' to match how amountStr was normalised in the constructor.
        String fmt = txn.getAccount().getCurrencyType().format(txn.getValue(),'.');
        if(amountStr.length()>0 && fmt.indexOf(amountStr)>=0) {
          return true;
        }
    }

    // The any modes reach here. Other sides match when their md.txntags string contains any cached
    // "|id|".
    if(!checkedTags) {
      tags = matchTags(txn.getAccount().getRootAccount().getTxnTagSet());
      checkedTags = true;
    }
    if(tags!=null) {
      for(int i=txn.getOtherTxnCount()-1; i>=0; i--) {
        String txnTags = txn.getOtherTxn(i).getTag("md.txntags");
        if(txnTags == null) {
          continue;
        }
        for(int k=tags.length-1; k>=0; k--) {
          if(txnTags.indexOf(tags[k])>=0) {
            return true;
          }
        }
      }
    }

    // should probably do this with an interface operation as opposed to a runtime check
    if(txn instanceof ParentTxn && ((ParentTxn)txn).getMemo().toUpperCase().indexOf(value)>=0) {
      return true;
    }

    if(txn.getDescription().toUpperCase().indexOf(value) >= 0) {
      return true;
    }

    if(txn.getAccount().getAccountName().toUpperCase().indexOf(value) >= 0) {
      return true;
    }
    if(txn.getCheckNumber().toUpperCase().indexOf(value) >= 0) {
      return true;
    }
    // With no other sides this returns false before the both-sides loop.
    switch (txn.getOtherTxnCount()) {
      case 0:
        return false;
      case 1:
        if (txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value) >= 0) {
          return true;
        }
        break;
      default:
        break;
    }
    if(_checkBothSides) {
      for(int i=txn.getOtherTxnCount()-1; i>=0; i--) {
        if(txn.getOtherTxn(i).getAccount().getFullAccountName().toUpperCase().indexOf(value) >= 0) {
          return true;
        }

        // get the description of other transactions as well (perhaps make this a user option?)
        if(txn.getOtherTxn(i).getDescription().toUpperCase().indexOf(value) >= 0) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean matchesAll() {
    // The constructor never leaves value null, so in practice this means an empty search.
    return (value == null) || (value.length() <= 0);
  }

  String getValue() {
    return value;
  }

  int getField() {
    return field;
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(!(obj instanceof GenericTxnSearch)) {
      return false;
    }
    GenericTxnSearch txnSrch = (GenericTxnSearch)obj;
    // Only value and field are compared, so searches that differ in _checkBothSides or amountStr
    // count as equal.
    return (txnSrch.getValue().equals(this.value) &&  (txnSrch.getField() == this.field));
  }

  @Override
  public int hashCode() {
    return 31 * value.hashCode() + field;
  }
}

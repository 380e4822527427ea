package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Txn;

/**
 * compares the range of values within a transaction.
 *
 */
public class TxnAmountSearch
  implements TxnSearch
{
  private final double minValue, maxValue;
  private final boolean _checkBothSides;

  public TxnAmountSearch(final double val)
   { this(val, val); }

  public TxnAmountSearch(final double min,
                         final double max)
    { this(min, max, true); }


  /** checkBothSides specifies whether to check the transaction against the values given
    * or also perform a check of the same range against the amounts of the other sides
    * of the transaction, each in its own account's currency.
    * <p>
    * In other words, set checkBothSides to TRUE if you're looking for transactions that are equal to
    * min and max in ANY way within the transaction, and set it to FALSE if you're looking for
    * transactions that have a debit or credit of a specified amount when viewed from a register.
    */
  public TxnAmountSearch(final double min,
                         final double max,
                         final boolean checkBothSides)
  {
    // Only absolute values matter, and the bounds may come in either order. For example, (-5, 2)
    // gives the range 2..5.
    minValue = Math.min(Math.abs(min), Math.abs(max));
    maxValue = Math.max(Math.abs(min), Math.abs(max));
    _checkBothSides = checkBothSides;
  }


  // TxnSearch interface

  /** This method will be called for all txns and should be very quick. */
  public final boolean matches(final Txn txn)
  {
    // The long amount is turned into a double in its account's currency. Both bounds are
    // inclusive.
    double val = txn.getAccount().getCurrencyType().getDoubleValue(txn.getValue());
    val = Math.abs(val);
    if (val >= minValue && val <= maxValue)
      // main amount matches
      return true;

    if (_checkBothSides) {
      // check the other sides of the transaction
      for (int index = txn.getOtherTxnCount() - 1; index >= 0; index--) {
        AbstractTxn otxn = txn.getOtherTxn(index);
        val = otxn.getAccount().getCurrencyType().getDoubleValue(otxn.getValue());
        val = Math.abs(val);
        if (val >= minValue && val <= maxValue)
          // this amount matches instead
          return true;
      }
    }

    // doesn't match at all
    return false;
  }

  /** Whenever this is true, all txns are included in the result set, without asking matches */
  public boolean matchesAll()
    { return false; }
}

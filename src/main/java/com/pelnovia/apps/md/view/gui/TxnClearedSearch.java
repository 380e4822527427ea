package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Txn;

/**
 * Searches transactions looking for ones that match any of the specified cleared/reconciling/uncleared status
 *
 */
public class TxnClearedSearch implements TxnSearch {
    private final boolean _allowCleared;
    private final boolean _allowReconciling;
    private final boolean _allowUncleared;

    /**
     * parameters will indicate whether transactions of the appropriate status should return 'true' for matches().
     */
    public TxnClearedSearch(final boolean allowCleared,
                            final boolean allowReconciling,
                            final boolean allowUncleared) {
        _allowCleared = allowCleared;
        _allowReconciling = allowReconciling;
        _allowUncleared = allowUncleared;
    }

    // TxnSearch interface

    /**
     * This method will be called for all txns and should be very quick.
     */
    public final boolean matches(final Txn txn) {
        // A status other than 20, 30 or 40 never matches. With all three flags false, nothing
        // matches.
        final byte clearedStatus = txn.getStatus();

        // status codes: 20 cleared, 30 reconciling, 40 uncleared
        if (_allowCleared && AbstractTxn.STATUS_CLEARED == clearedStatus) return true;

        if (_allowReconciling && AbstractTxn.STATUS_RECONCILING == clearedStatus) return true;

        return _allowUncleared && AbstractTxn.STATUS_UNRECONCILED == clearedStatus;
    }

    /**
     * Whenever this is true, all txns are included in the result set, without asking matches
     */
    public boolean matchesAll() {
        return false;
    }
}

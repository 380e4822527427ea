/*
 * After a transaction is edited, records the exchange rates implied by its cross-currency splits.
 * modifyTxn walks the related transactions from last to first, picks the split in each pair, and
 * when the split's account currency differs from its parent's, passes both currencies, the split's
 * rate and the transaction date to updateDataWithRate. That method orients the pair, updates the
 * stored current rate only when the date is newer than the saved "price_date", and adds a dated
 * snapshot unless one already exists for that date.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.TxnModifier;

public class DefaultPostEditTxnModifier implements TxnModifier {
    
    public void modifyTxn(AbstractTxn txn) {
        AbstractTxn otherTxn;
        for (int txnIndex = txn.getOtherTxnCount() - 1; txnIndex>= 0; txnIndex--) {
            otherTxn = txn.getOtherTxn(txnIndex);
            // If the other side is not a split, the edited transaction itself is taken as the
            // split.
            SplitTxn split = (otherTxn instanceof SplitTxn) ? (SplitTxn) otherTxn : (SplitTxn) txn;
            CurrencyType curr1 = split.getAccount().getCurrencyType();
            CurrencyType curr2 = split.getParentTxn().getAccount().getCurrencyType();
            if (!curr1.equals(curr2)) {
                updateDataWithRate(curr1, curr2, split.getRate(), txn.getDateInt());
            }
        }
    }

    public void updateDataWithRate(final CurrencyType curr1, final CurrencyType curr2, double rawRate, final int date) {
        if (curr1==null || curr2==null || curr1.equals(curr2))
            return;
        CurrencyType currA=curr1, currB=curr2;
        // make sure that currA is not the base currency
        if (currB.getCurrencyType()==CurrencyType.Type.SECURITY || currA.getBook().getCurrencies().getBaseType().equals(currA)) { 
            // swap currencies
            CurrencyType tmp = currB;
            currB = currA;
            currA = tmp;
            // also invert the rate
            rawRate = 1.0/Util.safeRate(rawRate);
        }
        double userRate = CurrencyUtil.getUserRate(currB,currA, rawRate);
        // update latest rate, if more recent
        long longDate = com.zaltaria.util.DateUtil.convertIntDateToLong(date).getTime();
        // price_date holds milliseconds; a transaction dated before the last stored rate leaves
        // the current rate unchanged but can still add a snapshot.
        if (currA.getLongParameter("price_date", 0L) < longDate) {
            currA.setUserRate(1.0/Util.safeRate(userRate),currB);
            currA.setParameter("price_date", longDate);
        }
        // add snapshot if not present
        boolean needSnapshot = true;
        for (CurrencySnapshot snap : currA.getSnapshots()) {
            if (date==snap.getDateInt()) {
                needSnapshot = false; // repeated date, no snapshot needed
                break;
            }
        }
        if (needSnapshot)
            currA.setSnapshotInt(date, userRate, currB);
    }
}

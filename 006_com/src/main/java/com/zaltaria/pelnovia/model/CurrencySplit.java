/*
 * Represents one split event for a currency: its int date, ratio, old and new share counts, and
 * owning currency. Each setter stores the value both in a field and in the synced record under dt,
 * ratio, oldshrs, newshrs or curr. itemWasUpdated reloads every field from that record and
 * resolves the currency id through the book. registerWithCurrency keeps the currency's split list
 * in step by detaching from the previous currency and attaching to the new one. makeSplit builds a
 * split through the setters and links the currency last.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

public final class CurrencySplit extends PelnoviaSyncableItem {

    public static final String SYNCABLE_TYPE_VALUE = "csplit";

    CurrencyType currency;

    int date = 0;
    /**
     * These defaults match the fallbacks itemWasUpdated uses when a key is missing from the
     * record.
     */
    double splitRatio = 1.0;
    private int oldShares = 1;
    private int newShares = 1;

    public CurrencySplit(AccountBook book) {
        super(book);
    }

    @Override
    public final String getSyncItemType() {
        return SYNCABLE_TYPE_VALUE;
    }

    @Override
    public synchronized void itemWasUpdated() {
        this.date = info.getInt("dt", 0);
        this.splitRatio = info.getDouble("ratio", 1.0);
        this.oldShares = info.getInt("oldshrs", 1);
        this.newShares = info.getInt("newshrs", 1);
        String currencyID = info.getString("curr", null);
        PelnoviaSyncableItem curr = book.getItemForID(currencyID);
        // An unknown id or an item that is not a CurrencyType gives null, which detaches the split
        // from its current currency.
        CurrencyType newCurr = (curr != null && curr instanceof CurrencyType) ? (CurrencyType)curr : null;
        registerWithCurrency(newCurr);
    }

    public final double getSplitRatio() {
        return splitRatio;
    }

    public final long getDate() {
        // The field holds the int date form, so it is converted to a Date and then to
        // milliseconds.
        return DateUtil.convertIntDateToLong(date).getTime();
    }

    public final int getDateInt() {
        return date;
    }

    public final int getOldShares() {
        return oldShares;
    }
    public final int getNewShares() {
        return newShares;
    }

    public final void setDate(long date) {
        setDateInt(DateUtil.convertLongDateToInt(date));
    }

    void setCurrency(CurrencyType newCurrency) {
        // The UUID is stored first and then read back, so the link follows whatever the book
        // resolves for that id.
        setParameter("curr", newCurrency==null ? null : newCurrency.getUUID());
        registerWithCurrency();
    }

    void registerWithCurrency() {
        String currencyID = info.getString("curr", null);
        PelnoviaSyncableItem curr = book.getItemForID(currencyID);
        CurrencyType newCurr = (curr != null && curr instanceof CurrencyType) ? (CurrencyType)curr : null;
        registerWithCurrency(newCurr);
    }

    private void registerWithCurrency(CurrencyType newCurrency) {
        // The identity check keeps the split from being removed from and re-added to the same
        // currency.
        if (this.currency != newCurrency) {
            if (this.currency != null) {
                this.currency._removeSplit(this);
            }
            if (newCurrency != null) {
                newCurrency._addSplit(this);
            }
            this.currency = newCurrency;
        }
    }
    public final void setDateInt(int date) {
        this.date = date;
        setParameter("dt", date);
    }
    public final void setSplitRatio(double newRatio) {
        splitRatio = newRatio;
        setParameter("ratio", newRatio);
    }

    public final void setSplitRatio(int oldShares, int newShares) {
        if (oldShares == 0) {
            // Zero old shares divides by 0.0001 instead, so 2 new shares gives a ratio of 20000.
            setSplitRatio(newShares / 0.0001);
        } else {
            // For example, 1 old and 3 new shares give a ratio of 3.0.
            setSplitRatio(newShares / (double)oldShares);
        }
        setOldShares(oldShares);
        setNewShares(newShares);
    }
    public final void setOldShares(int oldShares) {
        this.oldShares = oldShares;
        setParameter("oldshrs", oldShares);
    }
    public final void setNewShares(int newShares) {
        this.newShares = newShares;
        setParameter("newshrs", newShares);
    }

    @Override
    public final String toString() {
        return "Stock split: date=" + date + "; ratio=" + splitRatio;
    }

    public static CurrencySplit makeSplit(AccountBook book, CurrencyType currency, int date, double splitRatio, int oldShares, int newShares) {
        CurrencySplit ss = new CurrencySplit(book);
        ss.setDateInt(date);
        ss.setSplitRatio(splitRatio);
        ss.setOldShares(oldShares);
        ss.setNewShares(newShares);
        ss.setCurrency(currency);
        return ss;
    }

}

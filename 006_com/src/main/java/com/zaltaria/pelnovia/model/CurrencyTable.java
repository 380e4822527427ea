package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the currency table for the data model.
 */
public class CurrencyTable implements Iterable<CurrencyType> {

    /**
     * The list of listeners to notify/dispatch for any
     * updates to this table
     */
    private ArrayList<CurrencyListener> listeners = new ArrayList<CurrencyListener>();
    private ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>();
    private CurrencyType baseType;
    private CurrencyType fallbackType;

    private boolean dirty = false;

    /** A private reference to the instance of AccountBook */
    private AccountBook book = null;
    /**
     * Guards the currency list in the lookup, sort, rebase and dirty methods. It is a different
     * monitor from the table itself, which the synchronized methods lock.
     */
    private Object LOCK = "lock";
    private boolean doNotifications = true;
    private boolean pendingNotifications = false;

    /**
     * Base class constructor
     */
    public CurrencyTable(AccountBook book) {
        this.book = book;
    }

    /**
     * Add a listener to this table.
     *
     * @param listener the listener to add
     */
    public void addCurrencyListener(CurrencyListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener from this table.
     *
     * @param listener the listener to remove
     */
    public void removeCurrencyListener(CurrencyListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears out all listeners from this table
     */
    void clearListeners() {
        listeners.clear();
    }

    @Override
    public Iterator<CurrencyType> iterator() {
        return currencies.iterator();
    }

    /**
     * Fire an event to all listeners that this table has been updated
     */
    public void fireCurrencyTableModified() {
        // While notifications are off, changes are only remembered. They are fired once, when
        // notifications are turned back on.
        if (!doNotifications) {
            pendingNotifications = true;
            return;
        }
        for (CurrencyListener listener : listeners) {
            // A failing listener is logged so the remaining listeners still get the event.
            try {
                listener.currencyTableModified(this);
            } catch (Exception ex) {
                System.err.println("Exception during exception dispatching: " + ex);
                ex.printStackTrace(System.err);
            }
        }
        pendingNotifications = false;
    }

    public void setFireNotifications(boolean doNotifications) {
        // Only a switch from off to on with something pending fires. Turning notifications off, or
        // setting the value they already have, just stores it.
        if (!doNotifications || this.doNotifications == doNotifications) {
            this.doNotifications = doNotifications;
        } else {
            this.doNotifications = doNotifications;
            if (pendingNotifications) {
                fireCurrencyTableModified();
            }
        }
    }

    /**
     * Utility method to retreive the default base CurrencyType currency.
     * If none is currently set, the first CurrencyType available is returned.
     *
     * @return the default base currency
     */
    public synchronized CurrencyType getBaseType() {
        // if we already have a base type, then return it
        if (baseType != null) {
            return baseType;
        }

        // look for the currency marked as the base currency
        for (CurrencyType c : currencies) {
            if (c == null)
                continue;
            // The first result is cached in baseType. A currency marked "isbase" wins over list
            // order.
            if (c.getBooleanParameter("isbase", false)) {
                baseType = c;
                return c;
            }
        }

        // if none could be found, then simply return the first non-null item in the array
        for (CurrencyType c : currencies) {
            if (c != null) {
                baseType = c;
                return c;
            }
        }

        // lastly, just make sure we return something at least
        return getFallbackCurrency();
    }

    /**
     * Retrieve a reference to the active instance of AccountBook
     *
     * @return the reference to the open AccountBook
     */
    public AccountBook getBook() {
        return book;
    }

    /**
     * Return a fallback currency in the event that there are no currencies
     * available to return.
     *
     * @return a CurrencyType; never null
     */
    public synchronized CurrencyType getFallbackCurrency() {
        CurrencyType c = baseType;
        if (c != null) {
            return c;
        }
        c = this.fallbackType;
        if (c == null) {
            // Created once with an empty record and never added to the list, so the same instance
            // is returned until a base exists.
            c = this.fallbackType = new CurrencyType(this);
            c.itemWasUpdated(new SyncRecord());
        }
        return c;
    }

    /**
     * Utility method to see if the object passed in is in this currency table
     *
     * @param curr a CurrencyType instance
     * @return a boolean value
     */
    public final boolean contains(CurrencyType curr) {
        if (curr == null) {
            return false;
        }
        return (currencies.contains(curr));
    }

    /**
     * Set a new base currency on this currency table.
     *
     * @param newBaseType the new base currency
     */
    public synchronized void setBaseType(CurrencyType newBaseType) {
        if (newBaseType == this.baseType || newBaseType == null) {
            return;
        }
        // Every other currency is rebased first, then the new base itself, and only after that
        // does baseType change.
        synchronized (LOCK) {
            // loop thru all other currencies and convert them to the new base
            for (CurrencyType it : currencies) {
                if (it == null || it.getUUID() == newBaseType.getUUID())
                    continue;
                it.convertToNewBase(newBaseType);
            }
            // also set up the base as expected
            newBaseType.convertToNewBase(newBaseType);

            if (!contains(newBaseType)) {
                // Added as loading, so this step fires no notification. The table is marked dirty
                // further down anyway.
                addCurrencyType(newBaseType, true);
            }

            // set the new base in our lookup table
            this.baseType = newBaseType;
            // The base's user rate is pinned to 1.0.
            this.baseType.setUserRate(1.0);

            // now update the root account to use the new base
            try {
                Account root = book.getRootAccount();
                if (root != null) {
                    root.setCurrencyType(newBaseType);
                }
            } catch (Exception e) {
                System.err.println("error setting new base currency: " + e);
                e.printStackTrace(System.err);
            }
            dirty = true;
        }
    }

    void sortEntries() {
        // sort the currency array by name
        synchronized (LOCK) {
            // Lookups return the first match, so this order decides which of two same-named
            // entries is found.
            Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR);
        }
    }

    public CurrencyType getCurrencyByUUID(String uuid) {
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                // Unlike getBaseType, these lookups do not skip null entries.
                if (ct.getUUID().equals(uuid)) {
                    return ct;
                }
            }
        }
        return null;
    }

    public CurrencyType getCurrencyByID(int id) {
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                if (ct.getID()==id) {
                    return ct;
                }
            }
        }
        return null;
    }

    public CurrencyType getCurrencyByIDString(String typeID) {
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                if (ct.getIDString().equals(typeID)) {
                    return ct;
                }
            }

            // try a second time to find one ignoring case
            for (CurrencyType ct : currencies) {
                if (ct.getIDString().equalsIgnoreCase(typeID)) {
                    return ct;
                }
            }
        }
        return null;
    }

    public CurrencyType getCurrencyByTickerSymbol(String ticker) {
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                if (ct.getTickerSymbol().equals(ticker)) {
                    return ct;
                }
            }

            // try a second time to find one ignoring case
            for (CurrencyType ct : currencies) {
                if (ct.getTickerSymbol().equalsIgnoreCase(ticker)) {
                    return ct;
                }
            }
        }
        return null;
    }

    public CurrencyType getCurrencyByName(String name) {
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                if (ct.getName().equals(name)) {
                    return ct;
                }
            }

            // try a second time to find one ignoring case
            for (CurrencyType ct : currencies) {
                if (ct.getName().equalsIgnoreCase(name)) {
                    return ct;
                }
            }
        }
        return null;
    }

    public synchronized void addCurrencyType(CurrencyType newType) {
        addCurrencyType(newType, false);
    }

    public synchronized void addCurrencyType(CurrencyType newType, boolean isLoading) {
        if (newType == null) {
            return;
        }
        synchronized (LOCK) {
            // A currency already in the list is ignored, so adding it twice changes nothing and
            // fires nothing.
            if (this.contains(newType)) {
                return;
            }
            currencies.add(newType);
            if (!isLoading) {
                dirty = true;
            }
        }

        // Syncing and notifying happen outside LOCK, and only for adds that are not part of
        // loading.
        if (!isLoading) {
            newType.syncItem();
            fireCurrencyTableModified();
        }
    }

    void currencyWasDeleted(CurrencyType type) {
        if (currencies.remove(type)) {
            fireCurrencyTableModified();
        }
    }

    /**
     * Process the addition of a CurrencyType object. The added currency
     * is added to the list of current currencies.
     *
     * @param item the CurrencyType added to the datamodel
     */
    void currencyWasAdded(CurrencyType item) {
        currencyWasUpdated(item);
    }

    /**
     * Process the modification of a CurrencyType object. It is added to the table if missing
     * and an event is fired that all listeners can process.
     *
     * @param item the CurrencyType that was modified
     */
    void currencyWasUpdated(CurrencyType item) {
        // Adds and updates share this path. The item is appended only if it is absent, but
        // listeners are notified either way.
        if (!currencies.contains(item)) {
            currencies.add(item);
        }
        fireCurrencyTableModified();
    }

    /**
     * Get the number of items in the table
     *
     * @return the number of CurrencyType objects in this table
     */
    public long getCurrencyCount() {
        return currencies.size();
    }

    public String getUniqueCurrId(String ticker) {
        synchronized (LOCK) {
            ticker = ticker != null ? ticker.trim() : "";
            if (ticker.length() <= 0) {
                // A null or blank ticker becomes "STK". Suffixes count from 1: "STK", then "STK1",
                // "STK2" and so on. The check ignores case, so an existing "stk" also blocks
                // "STK".
                ticker = "STK";
            }

            String testId = ticker;
            for (int id = 1; getCurrencyByIDString(testId) != null; ++id)
                testId = ticker + id;
            return testId;
        }
    }

    public void resetDirtyFlags() {
        synchronized (LOCK) {
            dirty = false;
            for (CurrencyType ct : currencies) {
                ct.resetDirtyFlags();
            }
        }
    }

    /**
     * Returns the rate of curr2 relative to curr1 on the given date, or 10000 if
     * curr1 has no rate on that date.
     */
    public final double getRelativePriceInt(CurrencyType curr1, CurrencyType curr2, int date) {
        double priceFromBase = curr1.getUserRateByDateInt(date);
        // With no rate for curr1 on that date, 10000 is returned instead of dividing by zero.
        if (priceFromBase == 0) {
            return (10000.0);
        }

        // Compared by reference with the cached baseType. A curr1 rate of 2.0 gives 0.5 here.
        if (curr2 == baseType) {
            return (1 / priceFromBase); //this is basically the reciprocal of the above price.
        }
        return (curr2.getUserRateByDateInt(date) / priceFromBase);
    }

    /**
     * Utility method to return a raw conversion rate from a user-entered rate.  A user entered
     * rate is for a whole number of from units, while a raw rate is only valid as a straight
     * multiplier.
     *
     * @param fromCurrency the "from" currency
     * @param toCurrency   the "to" currency
     * @param userRate     a user-entered rate
     * @return a raw conversion rate
     */
    public static final double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
        // Scales by the decimal-place difference from minus to: from 2 places to 0, a user rate of
        // 1.5 gives 150.
        return userRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
    }

    /**
     * Utility method to return a user-entered rate for the specified
     * {@link CurrencyType}.   A user entered
     * rate is for a whole number of from units, while a raw rate is only valid as a straight
     * multiplier.<br>
     * <b>Note:</b> that while numerically identical to the
     * {@link CurrencyTable#getRawRate(CurrencyType, CurrencyType, double)} method,
     * this is semantically distinct.
     *
     * @param fromCurrency the "from" currency
     * @param toCurrency   the "to" currency
     * @param rawRate      a raw conversion rate
     * @return a user-entered rate
     */
    public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, double rawRate) {
        return rawRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
    }

    public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
        return getUserRate(fromCurrency, toCurrency, CurrencyUtil.getRawRate(fromCurrency, toCurrency));
    }

    /**
     * Utility method to exchange between two currencies.
     *
     * @param value the value in the fromCurrency
     * @param from  the current currency
     * @param to    the new currency
     * @return a new balance expressed in the to currency
     */
    public static final long convertValue(long value, CurrencyType from, CurrencyType to) {
        // The same currency returns the value unchanged, without any rounding.
        if (from == to)
            return value;
        return Math.round(value * CurrencyUtil.getRawRate(from, to));
    }

    /**
     * Utility method to exchange between two currencies. This leverages the provided user rate
     *
     * @param value    the value in the fromCurrency
     * @param from     the current currency
     * @param to       the new currency
     * @param userRate a user-entered rate
     * @return a new balance expressed in the to currency
     */
    public static final long convertValue(long value, CurrencyType from, CurrencyType to, double userRate) {
        int fDecimalPlaces = from.getDecimalPlaces();
        int tDecimalPlaces = to.getDecimalPlaces();
        // The exponent here is to minus from, the reverse of getRawRate: 1000 units at 2 places
        // into 0 places at rate 1.0 gives 10.
        return Math.round(value * userRate * Math.pow(10.0, tDecimalPlaces - fDecimalPlaces));
    }

    /**
     * Utility method to exchange between two currencies using the price for a particular date.
     *
     * @param value    the value in the fromCurrency
     * @param from     the current currency
     * @param to       the new currency
     * @param dateInt  the integer representation of a date at which to grab the exchange rate
     * @return a new balance expressed in the to currency
     */
    public static final long convertValue(long value, CurrencyType from, CurrencyType to, int dateInt) {
        return Math.round(value * CurrencyUtil.getRawRate(from, to, dateInt));
    }

    /**
     * Prints the name, raw rate and user rate of each currency to the error stream.
     */
    public void dumpCurrencies() {
        System.err.println("Currency Name\t\traw rate\t\tuser rate");
        for (CurrencyType ct : currencies) {
            System.err.println(ct.getName() + "\t\t" + ct.getRawRate() + "\t\t" + ct.getUserRate());
        }
        System.err.println("");
    }

    /**
     * Converts a value from one currency to another by way of the base currency.
     */
    public long convertValueXXX(long value, CurrencyType currentType, CurrencyType newType) {
        if (currentType == newType) {
            return value;
        }

        // convert to base units
        long baseValue;
        // A currency that is not the base is first inverted into base units and then converted
        // out. While baseType is still null, every currency takes that path.
        if (currentType == baseType) {
            baseValue = value;
        } else {
            baseValue = currentType.invertValue(value);
        }
        // convert to new units
        if (newType == baseType) {
            return baseValue;
        }
        return newType.convertValue(baseValue);
    }

    public List<CurrencyType> getAllCurrencies() {
        // This is a read-only view, so later changes to the table show through it.
        return Collections.unmodifiableList(this.currencies);
    }

    synchronized void removeAllExceptBase() {
        // Read before clearing, since it may pick the base from the list. The result is never
        // null, so an empty table ends up holding the fallback currency.
        CurrencyType base = getBaseType();
        currencies.clear();
        if (base != null) {
            currencies.add(base);
        }
    }

    public boolean isDirty() {
        // The table's own flag is checked before asking each currency.
        if (this.dirty)
            return true;
        synchronized (LOCK) {
            for (CurrencyType ct : currencies) {
                if (ct.isDirty())
                    return true;
            }
            return false;
        }
    }

}

package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The model for a combo box containing currency type information
 */
public class CurrencyModel
        extends AbstractListModel
        implements ComboBoxModel, CurrencyListener {
    /**
     * A filtered snapshot of the table, replaced with a new Vector on every resynchronize.
     */
    private Vector currencies;
    private CurrencyTable currencyTable;
    private CurrencyType selectedType = null;
    /**
     * The type code filter; a negative value lists every type.
     */
    private int currencyType;
    /**
     * Decides which types are listed when set; null leaves it to the type code.
     */
    private CurrencySearch currencySearch;
    
    /**
     * A new list containing all currency and security types
     *
     * @param table The currency table
     */
    public CurrencyModel(CurrencyTable table) {
        this(table, -1);
    }
    
    /**
     * Create a new list containing only certain type of currency;
     * a negative typeCode includes all types
     */
    public CurrencyModel(CurrencyTable table, int typeCode) {
        this(table, typeCode, null);
    }

    /**
     * Create a new list containing only the types that search matches
     */
    public CurrencyModel(CurrencyTable table, CurrencySearch search) {
        this(table, -1, search);
    }

    private CurrencyModel(CurrencyTable table, int typeCode, CurrencySearch search) {
        currencySearch = search;
        currencyTable = table;
        currencyType = typeCode;
        resynchronize();
        // The initial selection is the base type if it passes the filter, otherwise the first
        // entry. With an empty list it stays null.
        if (currencies.size() > 0) {
            selectedType = table.getBaseType();
            if (selectedType == null || !currencies.contains(selectedType)) {
                selectedType = (CurrencyType) currencies.elementAt(0);
            }
        }
        // The table keeps a reference to this model until goneAway removes it.
        table.addCurrencyListener(this);
    }
    
    public void goneAway() {
        currencyTable.removeCurrencyListener(this);
    }
    
    /**
     * Null entries are never listed.
     */
    private boolean isVisible(CurrencyType c) {
        if (c == null) {
            return false;
        }
        if (currencySearch != null) {
            return currencySearch.matches(c);
        }
        if (currencyType >= 0) {
            return (c.getCurrencyType() == currencyType);
        }
        return true;
    }
    
    /**
     *Reset the list after currencies have been added
     */
    public synchronized void resynchronize() {
        // The selection is not revalidated here, so it can point to a type that is no longer
        // listed.
        CurrencyType list[] = currencyTable.getAllCurrencies();
        currencies = new Vector();
        for (int i = 0; i < list.length; i++) {
            CurrencyType curr = list[i];
            if (isVisible(list[i])) {
                currencies.addElement(list[i]);
            }
        }
        // The range -1 to -1 tells listeners the whole list may have changed.
        fireContentsChanged(this, -1, -1);
    }
    
    /* CurrencyListener */
    public void currencyTableModified(CurrencyTable table) {
        resynchronize();
    }
    
    /* ListModel */
    
    /**
     * @return The number of currency types in the list
     */
    public int getSize() {
        return currencies.size();
    }
    
    public Object getElementAt(int i) {
        return currencies.elementAt(i);
    }
    
    /* ComboBoxModel */
    
    /**
     * @return The currently selected currency type
     */
    public Object getSelectedItem() {
        return selectedType;
    }
    
    /**
     * Set an index, which is a number rather than a currency object
     *
     * @param index The index to be selected
     */
    public void setSelectedIndex(int index) {
        // An out-of-range index clears the selection instead of throwing.
        if (index >= 0 && index < currencies.size()) {
            setSelectedItem((CurrencyType) currencies.elementAt(index));
        } else {
            setSelectedItem(null);
        }
    }
    
    /**
     * Given a currency, find out what its index is
     *
     * @param item The item whose index is needed
     *
     * @return The corresponding index value
     */
    public int getIndexOfCurrency(Object item) {
        return currencies.indexOf(item);
    }
    
    /**
     * Select a particular currency type
     *
     * @param item The item to be selected
     */
    public void setSelectedItem(Object item) {
        // The item is not checked against the list. A null clears the selection, and anything
        // other than a CurrencyType fails the cast.
        selectedType = (CurrencyType) item;
        fireContentsChanged(this, -1, -1);
    }
}

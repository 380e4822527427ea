/*
 * Combines child TxnSearch objects so that a transaction matches when any child matches (UNION) or
 * only when every child matches (INTERSECTION). addCriteria replaces the array instead of changing
 * it, so matches can read a snapshot without locking.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Txn;

/**
  * this is a Search on Transactions that aggregates other Searches and
  * Criteria.
  * to add a criterion, call addCriteria();  to set the way the multiple
  * criterion are combined, use setGrouping with the UNION or INTERSECTION constants
  */
public class AggregateTxnSearch implements TxnSearch {
        
    public static final byte UNION = 1;
    public static final byte INTERSECTION = 2;
    
    /**
     * matchesAll treats any value other than UNION as intersection, while matches returns false
     * for a value that is neither constant.
     */
    private byte grouping = UNION;
    
    private TxnSearch[] criteria = new TxnSearch[0];
    
    public AggregateTxnSearch() { }
    
    public void setGrouping(byte newGrouping) {
        grouping = newGrouping;
    }
    
    /**
     * With no criteria, union gives false and intersection gives true.
     */
    public synchronized boolean matchesAll() {
        if (grouping == UNION) {
            for (int i=criteria.length-1; i>=0; i--) {
                if (criteria[i].matchesAll()) {
                    return true;
                }
            }
            return false;
        } else {
            for (int i=criteria.length-1; i>=0; i--) {
                if (!criteria[i].matchesAll()) {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * set a criteria to be searched on
     */
    public synchronized void addCriteria(TxnSearch newSearch) {
        if (newSearch == null) {
            return;
        }
        
        // The new array is filled and then published in one assignment, so a concurrent matches
        // call sees either the old set or the new one, never a partly filled array.
        TxnSearch[] newCriteria = new TxnSearch[criteria.length + 1];
        System.arraycopy(criteria, 0, newCriteria, 0, criteria.length);
        
        newCriteria[criteria.length] = newSearch;
        criteria = newCriteria;
    }
    
    public final boolean matches(Txn txn) {
        // Local copies keep one call consistent if criteria or grouping change meanwhile. Example
        // with A matching and B not: union returns true at A, intersection returns false at B;
        // with no criteria, union gives false and intersection true.
        TxnSearch[] tmpCriteria = criteria;
        byte tmpGrouping = grouping;
        for (int i=0; i<tmpCriteria.length; i++) {
            if (tmpCriteria[i].matches(txn)) {
                if (tmpGrouping == UNION) {
                    if (tmpCriteria.length > 1) {
                        return true;
                    } else if (tmpCriteria.length <= 1) {
                        return true;
                    }
                }
            } else {
                if (tmpGrouping == INTERSECTION) {
                    return false;
                }
            }
        }
        return (tmpGrouping == INTERSECTION);
    }
}

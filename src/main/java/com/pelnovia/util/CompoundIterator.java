/*
 * Iterates every element of the first iterator, then every element of the second. Once next finds
 * the first exhausted, it switches to the second for good, and remove goes to whichever iterator
 * is active.
 */
package com.pelnovia.util;

import java.util.Iterator;

/**
 * A little iterator wrapper that takes two iterators into consideration.
 */
public class CompoundIterator<T> implements Iterator<T> {
    
    private Iterator<T> first;
    private Iterator<T> second;
    /**
     * Flipped to false only inside next, never in hasNext, so remove keeps targeting the iterator
     * that produced the last element.
     */
    private boolean onFirst = true;

    public CompoundIterator(Iterator<T> first, Iterator<T> second) {
        this.first = first;
        this.second = second;
    }
    
    @Override
    public void remove() {
        if (onFirst) {
            first.remove();
        } else {
            second.remove();
        }
    }

    @Override
    public T next() {
        if (onFirst) {
            if (first.hasNext()) return first.next();
            onFirst = false;
            return second.next();
        }
        return second.next();
    }

    @Override
    public boolean hasNext() {
        if (onFirst && first.hasNext()) return true;
        return second.hasNext();
    }

}

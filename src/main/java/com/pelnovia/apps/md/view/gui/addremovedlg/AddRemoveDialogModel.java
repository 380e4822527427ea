package com.pelnovia.apps.md.view.gui.addremovedlg;

/**
 * What the add/remove list needs to know about its items: the header an item is grouped under, the
 * text it is shown and sorted by, and how to make an array of items.
 */
public interface AddRemoveDialogModel<T> {

    /** The header text of the group the item is listed under. */
    String getNodeHeader(T item);

    /** A new array of items of the given size. */
    T[] getNodeArray(int size);

    /** The text the item is shown with. */
    String getItemDisplayText(T item);

    /** The text the items of one group are sorted by. */
    String getItemSortingText(T item);
}

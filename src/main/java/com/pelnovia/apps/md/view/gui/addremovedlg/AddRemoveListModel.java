/*
 * Groups items under header strings and flattens them into the rows a Swing list shows. add files
 * each item under the header that getNodeHeader returns. rebuildDisplayText then lays out each
 * header row followed by its indented items, and records which rows are headers and which item
 * each other row holds. sort puts each group in name order and rebuilds. Events go out only when
 * add is called with notify, when clear is called with notify, or when notifyListeners is called,
 * so batches of silent adds must be followed by one of these.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractListModel;

class AddRemoveListModel<T> extends AbstractListModel
{
    /**
     * Items grouped by header text; the TreeMap keeps the headers in natural String order, which
     * fixes the order of the header rows on screen.
     */
    private final Map<String, List<T>> _nodeList;
    /**
     * This field, _displayText and _typeIndices are derived views of _nodeList: the visible rows,
     * the item behind each item row, and the header rows. Only rebuildDisplayText refills them.
     */
    private final Map<Integer, T> _displayIndex;
    private final List<String> _displayText;
    private final Set<Integer> _typeIndices;
    /**
     * Set on every change to the grouped data and cleared by rebuildDisplayText; sort uses it to
     * skip a rebuild when nothing changed.
     */
    private boolean _needsRebuild;

    private final AddRemoveDialogModel<T> _nodeSelectModel;

    AddRemoveListModel(AddRemoveDialogModel<T> model) {
        _nodeSelectModel = model;

        _nodeList = new TreeMap<String, List<T>>();
        _displayIndex = new HashMap<Integer, T>();
        _displayText = new ArrayList<String>();
        _typeIndices = new HashSet<Integer>();
    }

    /**
     * Empties the groups only; the display rows stay as they were until the next rebuild, and the
     * event names just row 0.
     */
    void clear(boolean notify) {
        _nodeList.clear();
        _needsRebuild = true;

        if(notify)
            fireContentsChanged(this, 0, 0);
    }

    void add(T item, boolean notify) {
        // Row count before this call, used to work out how many rows the call added.
        int index = getSize();

        // Add each item to the list that is labeled with its type
        String nodeTypeDisplay = _nodeSelectModel.getNodeHeader(item);
        List<T> nodeList = _nodeList.get(nodeTypeDisplay);
        if(null == nodeList) {
            nodeList = new ArrayList<T>();
        }

        // Items equal to one already in the group are skipped, so re-adding one adds no row and
        // fires no event.
        if(!isNodeInList(nodeList, item)) {
            nodeList.add(item);
        }

        _needsRebuild = true;
        _nodeList.put(nodeTypeDisplay, nodeList);

        if(notify) {
            rebuildDisplayText();
            // Example: with header A and one item (2 rows), adding the first item of header B
            // gives 4 rows, added = 2 and row = 3, so rows 2 to 3 are reported. A duplicate gives
            // added = 0 and no event. If earlier silent adds leave added larger than the rows up
            // to this item, the whole range is reported as changed instead.
            int added = getSize() - index;
            int row = getDisplayRow(item);
            if(added > 0 && row >= added - 1)
                fireIntervalAdded(this, row - added + 1, row);
            else if(added != 0)
                fireContentsChanged(this, 0, Math.max(index, getSize()) - 1);
        }
    }

    /**
     * Fires no event itself, so listeners see the new order only after notifyListeners.
     */
    void sort() {
        // Sort the lists by name
        for(List<T> nodesByType : _nodeList.values()) {
            if(nodesByType.size() > 0) {
                // getNodeArray supplies an array of type T with the list's length, which toArray
                // fills so Arrays.sort can apply the T comparator.
                T[] values = nodesByType.toArray(_nodeSelectModel.getNodeArray(nodesByType.size()));
                Arrays.sort(values, new NodeSorterByName());
                nodesByType.clear();
                nodesByType.addAll(Arrays.asList(values));
                _needsRebuild = true;
            }
        }

        // If the underlying data needs to be rebuilt, do so
        if(_needsRebuild)
            rebuildDisplayText();
    }

    boolean isNodeTypeHeader(int index) { return _typeIndices.contains(index); }

    void notifyListeners() {
        // For an empty list this is -1.
        int lastIndex = getSize() - 1;

        fireContentsChanged(this, 0, lastIndex);
    }

    public int getSize() {
        return _displayText.size();
    }

    public Object getElementAt(int index) {
        return _displayText.get(index);
    }
    
    /**
     * Headers come out in key order, each followed by its items in list order and indented by five
     * spaces; item rows are mapped back to their item.
     */
    private void rebuildDisplayText() {
        _displayText.clear();
        _displayIndex.clear();
        _typeIndices.clear();

            for(String nodeType : _nodeList.keySet()) {
                int index = _displayText.size();

                // Add the target type
                _displayText.add(nodeType);
                _typeIndices.add(index);

                List<T> nodesByType = _nodeList.get(nodeType);
                for(T node : nodesByType) {
                    StringBuffer buffer = new StringBuffer();

                    // Padding
                    buffer.append("     ");
                    buffer.append(_nodeSelectModel.getItemDisplayText(node));
                    index = _displayText.size();
                    _displayText.add(buffer.toString());
                    _displayIndex.put(index, node);
                }
        }

        _needsRebuild = false;
    }

    /**
     * Matches by identity rather than equals and scans every item row; returns -1 when the item
     * has no row.
     */
    private int getDisplayRow(T node) {
        for(Map.Entry<Integer, T> entry : _displayIndex.entrySet()) {
            if(entry.getValue() == node)
                return entry.getKey();
        }
        return -1;
    }

    private boolean isNodeInList(List<T> nodeList, T node) {
        for(T existingNode : nodeList) {
        if(existingNode.equals(node)) {
                return true;
            }
        }
        return false;
    }

    public T getByDisplayIndex(int index) {
        return _displayIndex.get(index);
    }
    
    /**
     * Only header rows hold a map key; the padded text of an item row matches no key, so null
     * comes back for it.
     */
    public List<T> getAllByTypeIndex(int index) {
        String nodeType = _displayText.get(index);

        return _nodeList.get(nodeType);
    }

    private class NodeSorterByName implements Comparator<T>
    {
        /**
         * Null items sort first, then items whose sort text is null, then the rest by
         * case-sensitive String.compareTo.
         */
        public int compare(T item1, T item2) {
            if(item1 == null && item2 == null)
                return 0;

            if(item1 == null)
                return -1;

            if(item2 == null)
                return 1;

            String lhsName = _nodeSelectModel.getItemSortingText(item1);
            String rhsName = _nodeSelectModel.getItemSortingText(item2);

            if(lhsName == null && rhsName == null)
                return 0;

            if(lhsName == null)
                return -1;

            if(rhsName == null)
                return 1;

            return lhsName.compareTo(rhsName);
        }
    }
}

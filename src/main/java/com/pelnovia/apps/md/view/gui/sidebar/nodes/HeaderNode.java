/*
 * Groups sidebar nodes under a heading for one child type and sub type, and implements the Swing
 * TreeNode child methods over its own Vector of children. The add method also points the child's
 * header at this node, and remove clears it, so the two links stay in step only through these
 * methods. Headers are ranked by a fixed ordinal derived from the type and sub type. Equality and
 * hashing use only that type pair. The expanded flag starts true and is written out by
 * getSettings.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class HeaderNode extends SBTreeNode implements Comparable<HeaderNode> {

    private final SideBarNodeType _childType;

    private final int _childSubType;

    private boolean _expanded = true;

    private final int _ordinal;

    private Icon icon = null;

    private final Vector<SBTreeNode> _children;

    public HeaderNode(PelnoviaGUI mdGUI, SideBarNodeType childType, int subType) {
	// The URI is built from the child type alone, so headers that differ only by sub type share a
	// URI.
	super(mdGUI, "header:" + childType);
	_childType = childType;
	_childSubType = subType;
	_ordinal = calculateSortingOrdinal(childType, subType);
	_children = new Vector<SBTreeNode>();
    }	

    public boolean hasTypes(SideBarNodeType type, int subType) { return type.equals(_childType) && _childSubType == subType; }

    public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {}

    public SideBarNodeType getHeaderKey() { return SideBarNodeType.HEADER; }

    public String getText() { return SideBarNodeFactory.getNodeTypeHeader(mdGUI, _childType, _childSubType); }

    /**
     * Every header returns the same constant sort key; the ranking among headers comes from the
     * ordinal in compareTo.
     */
    public String getSortKey() { return "z"; }

    public String getToolTipText() {
	return null;
    }

    public String getURL() { return null; }

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) {
	this.icon = icon;
    }

    public void update(PelnoviaGUI mdGui) {}

    public Icon getDot(boolean isSelected) { return null; }

    public String getDotToolTipText() { return null; }

    public String getRightHandText() { return null; }

    public String getSettings()	{
	StreamTable stream = new StreamTable();
	stream.put("NodeType", SideBarNodeType.HEADER);
	stream.put("hdrType", _childType);
	stream.put("subType", _childSubType);
	stream.put("expand", _expanded);
	return stream.writeToString();
    }

    public void cleanUp() {}

    public int getSortingOrdinal() { return _ordinal; }

    /** The header of a node subtree consists of the common child parameters */
    public SideBarNodeType getChildType() {	return _childType; }

    public int getChildSubType() {	return _childSubType; }
    
    public boolean isExpanded() { return _expanded; }

    public void setExpanded(boolean expanded) { _expanded = expanded; }

    public String toString() { return getText(); }

    public int hashCode() {
	int hash = 19;
	hash = 37 * hash + _childType.hashCode();
	hash = 37 * hash + _childSubType;
	return hash;
    }
    
    public boolean equals(Object obj) {
	if (obj == this) return true;
	if (!(obj instanceof HeaderNode)) return false;
	HeaderNode other = (HeaderNode) obj;
	return _childType.equals(other._childType) && _childSubType == other._childSubType;
    }

    public int compareTo(HeaderNode other) {
	// Ordinals lie between 0 and 100, so the subtraction cannot overflow; a bank header (0) ranks
	// before a budget header (10).
	return _ordinal - other.getSortingOrdinal();
    }

    /** Position of this header in the sidebar; lower values come first */
    private int calculateSortingOrdinal(SideBarNodeType childType, int subType) {
	// An ACCOUNT header with a sub type not listed here falls through every later test and gets
	// 100, the same as any unmatched type.
	if(SideBarNodeType.ACCOUNT.equals(childType)) {
	    if(subType == Account.ACCOUNT_TYPE_BANK) return 0;
	    if(subType == Account.ACCOUNT_TYPE_CREDIT_CARD) return 1;
	    if(subType == Account.ACCOUNT_TYPE_INVESTMENT) return 2;
	    if(subType == Account.ACCOUNT_TYPE_LOAN) return 3;
	    if(subType == Account.ACCOUNT_TYPE_ASSET) return 4;
	    if(subType == Account.ACCOUNT_TYPE_LIABILITY) return 5;
	}
	if(SideBarNodeType.INCOME.equals(childType)) return 6;
	if(SideBarNodeType.EXPENSE.equals(childType)) return 7;
	if(SideBarNodeType.BUDGET.equals(childType)) return 10;
	if(SideBarNodeType.GRAPH.equals(childType)) return 20;
	if(SideBarNodeType.REPORT.equals(childType)) return 21;
	if(SideBarNodeType.REPGRAPH.equals(childType)) return 30;
	return 100;
    }

    //=========== TreeNode ============
    public TreeNode getChildAt(int childIndex) { return (TreeNode)_children.get(childIndex); }

    public int getChildCount() {  return _children.size(); }

    /** Linear search for the child's position; -1 if it is not a child */
    public int getIndex(TreeNode node) {
	int index = -1;
	if(node != null) {
	    for(int count = 0; count < _children.size(); count++) {
		// Matching uses equals, so the result is the first equal child, not necessarily the same
		// object.
		if(node.equals(_children.get(count)))  {
		    index = count;
		    break;
		}
	    }
	}
	return index;
    }

    public boolean getAllowsChildren() { return true; }

    public boolean isLeaf() { return false; }

    public Enumeration children() {
	// The enumeration reads the live Vector without copying it, so children added or removed
	// during iteration change what it returns.
	return new Enumeration<TreeNode>() {
		private int _current = 0;

		public boolean hasMoreElements() { return _current < _children.size(); }

		public TreeNode nextElement() {	return (TreeNode) _children.get(_current++); }
	    };
    }
    
    /**
     * The child is told its header here; remove clears it.
     */
    public void add(SBTreeNode child) {
	// No duplicate check is made, so adding an equal node twice stores it twice.
	_children.add(child);
	child.setHeader(this);
    }

    public boolean remove(SBTreeNode child) {
	// Vector.remove drops only the first equal element, and the child's header is cleared only
	// when something was actually removed.
	boolean removed = _children.remove(child);
	if(removed) child.setHeader(null);
	return removed;
    }
}

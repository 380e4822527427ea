/*
 * Represents a non-clickable section heading in the side bar tree that owns the nodes of one child
 * type and subtype. Adding or removing a child also sets or clears that child's header pointer,
 * and that pointer is what the child returns as its tree parent. Headers are ordered by a fixed
 * ordinal worked out once from the type and subtype. The heading text comes from the child type.
 * The type, subtype and expanded flag are written to a settings string for later restore. Two
 * headers are equal when they share the same type and subtype pair.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public class HeaderNode extends SBTreeNode implements Comparable<HeaderNode> {
  private final SideBarNodeType _childType;
  /**
   * Integer subtype code; for ACCOUNT headers it is read as an AccountType code to choose the
   * ordinal.
   */
  private final int _childSubType;
  /**
   * Computed once in the constructor from the final type and subtype, so it never changes.
   */
  private final int _ordinal;
  /**
   * Kept in step with each child's header pointer by add, remove and removeAllChildren.
   */
  private final List<SBTreeNode> _children;

  /**
   * Persisted under "expand" by getSettings.
   */
  private boolean _expanded = true; // default to true

  public HeaderNode(final PelnoviaGUI mdGUI, final SideBarNodeType childType, final int subType) {
    // The node URI is "header:" followed by the child type's string form.
    super(mdGUI, "header:"+childType); 
    _childType = childType;
    _childSubType = subType;
    _ordinal = calculateSortingOrdinal(childType, subType);
    _children = new Vector<SBTreeNode>();
  }
  /**
   * Matches on the same type and subtype pair that equals and hashCode use.
   */
  public boolean hasTypes(final SideBarNodeType t, final int st) {
    return t.equals(_childType) && (_childSubType==st);
  }
  @Override
  public PelnoviaSyncableItem getRepresentedObject() {
    return null;
  }
  @Override
  public void nodeWasSelected(final SideBarController sideBar, final boolean newWindow) { /* header nodes can't be clicked */ }

  public SideBarNodeType getHeaderKey() {
    return SideBarNodeType.HEADER;
  }

  @Override
  public String getText() {
    return _childType.getNodeTypeHeader(mdGUI, _childSubType);
  }

  @Override
  public String getSortKey() {
    // Every header returns this same key, so compareNode between two headers is 0; headers are
    // ordered by compareTo on their ordinal.
    return "z";
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public String getURL() {
    return null;
  }

  @Override
  public String getIconPath() {
    return null;
  }

  @Override
  public Icon getDot(boolean isSelected) {
    return null;
  }

  @Override
  public String getDotToolTipText() {
    return null;
  }

  @Override
  public String getRightHandText() {
    return null;
  }

  @Override
  public String getSettings() {
    // Records the node type and the header's own type, subtype and expanded flag, so a header can
    // be rebuilt with its collapsed or expanded state.
    final StreamTable st = new StreamTable();
    st.put("NodeType", SideBarNodeType.HEADER);
    st.put("hdrType", _childType);
    st.put("subType", _childSubType);
    st.put("expand", _expanded);
    return st.writeToString();
  }

  @Override
  public void cleanUp() { /* nothing to clean up*/ }
  
  public int getSortingOrdinal() {
    return _ordinal;
  }
  @Override
  public SideBarNodeType getChildType() {
    return _childType;
  }
  @Override
  public int getChildSubType() {
    return _childSubType;
  }

  public boolean isExpanded() {
    return _expanded;
  }
  public void setExpanded(final boolean b) {
    _expanded = b;
  }
  @Override
  public String toString() {
    return getText();
  }

  @Override
  public int hashCode() {
    // Mixes exactly the fields equals compares, so equal headers get equal hash codes.
    int hc = 19;
    hc = (37 * hc) + _childType.hashCode();
    hc = (37 * hc) + _childSubType;
    return hc;
  }

  @Override
  public boolean equals(final Object o) { 
    if(o==this) { return true; }
    if(!(o instanceof HeaderNode)) { return false; }
    final HeaderNode that = (HeaderNode)o;
    return     _childType.equals(that._childType)
            && _childSubType==that._childSubType;
  }

  @Override
  public int compareTo(final HeaderNode that) {
    // Ordinals lie between 0 and 100, so the subtraction cannot overflow; BANK (0) against LOAN
    // (3) gives -3, so bank sorts first.
    return this._ordinal - that.getSortingOrdinal();
  }
  /**
   * The gaps between values leave room between groups. For example, ACCOUNT with the credit card
   * code gives 1, while INCOME gives 6 whatever the subtype.
   */
  private int calculateSortingOrdinal(final SideBarNodeType _childType, final int subType) {
    final AccountType subt = AccountType.typeForCode(subType);
    if(SideBarNodeType.ACCOUNT.equals(_childType)) {
      if(subt==AccountType.BANK) { return 0; }
      if(subt==AccountType.CREDIT_CARD) { return 1; }
      if(subt==AccountType.INVESTMENT) { return 2; }
      if(subt==AccountType.LOAN) { return 3; }
      if(subt==AccountType.ASSET) { return 4; }
      if(subt==AccountType.LIABILITY) { return 5; }
    }
    if(SideBarNodeType.INCOME.equals(_childType)) { return 6; }
    if(SideBarNodeType.EXPENSE.equals(_childType)) { return 7; }

    // skip 8 and 9

    if(SideBarNodeType.BUDGET.equals(_childType)) { return 10; }

    // skip 11-19

    if(SideBarNodeType.GRAPH.equals(_childType)) { return 20; }
    if(SideBarNodeType.REPORT.equals(_childType)) { return 21; }

    // skip 22-29

    if(SideBarNodeType.REPGRAPH.equals(_childType)) { return 30; }

    // Everything unmatched sorts last, including an ACCOUNT header whose subtype is not one of the
    // six listed.
    return 100;
  }

  // --------- TreeNode Interface ---------
  
  @Override public TreeNode getChildAt(final int childIndex) { return _children.get(childIndex); }
  @Override public int getChildCount() { return _children.size(); }
  @Override
  public int getIndex(final TreeNode node) {
    // Matches with equals rather than identity; returns -1 for a null node or one not found.
    int idx = -1;
    if(node!=null) {
      for(int i=0; i<_children.size(); i++) {
        if(node.equals(_children.get(i))) {
          idx = i;
          break;
        }
      }
    }
    return idx;
  }
  @Override public boolean getAllowsChildren() { return true; }
  @Override public boolean isLeaf() { return false; }

  @Override
  public Enumeration<TreeNode> children() {
    return new Enumeration<TreeNode>() {
      int _current = 0;

      // Reads the live list by position, so it reflects the list as it is at each call.
      @Override public boolean hasMoreElements() { return _current<_children.size(); }
      @Override public TreeNode nextElement() { return _children.get(_current++); }
    };
  }
  
  public void add(final SBTreeNode child) {
    _children.add(child);
    // Sets the back-pointer that the child's getParent returns.
    child.setHeader(this);
  }
  
  public boolean remove(final SBTreeNode child) {
    final boolean removed = _children.remove(child);
    if(removed) {
      // The header is cleared only if the child was actually in this list, so a node held by
      // another header keeps its pointer.
      child.setHeader(null);
    }
    return removed;
  }
  
  public void removeAllChildren() {
    // Detaches every child before emptying the list so none keeps a stale parent.
    for(final SBTreeNode child: _children) {
      child.setHeader(null);
    }
    _children.clear();
  }
  
  @Override
  public void sortChildren(final Comparator<SBTreeNode> comp) {
    // Sorts this level and then recurses; leaf children inherit a no-op sortChildren.
    _children.sort(comp);
    for(final SBTreeNode child: _children) {
      child.sortChildren(comp);
    }
  }

}

package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;

import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Node of the sidebar tree.  This is implemented as a <code>TreeNode</code> so
 * that it can be displayed in a <code>JTree</code>.  Generally each of the
 * sidebar node classes will extend this abstract class instead.
 */
public abstract class SBTreeNode implements TreeNode {
  
  /** Reference to the GUI class */
  protected final PelnoviaGUI mdGUI;
  /**
   * This is never checked for null. ReportNode's hashCode and equals call methods on it, so they
   * require it to be non-null.
   */
  private final String _uri;
  /**
   * This stays null until setHeader is called, so getParent() returns null for an unattached node.
   */
  private HeaderNode _header = null;
  private int indentDepth = 0;
  
  /**
   * Construct this node with the specified reference to the main GUI object.
   * @param mdGUI  Pelnovia GUI object
   * @param uri  resource identifier for this node
   */
  public SBTreeNode(PelnoviaGUI mdGUI, String uri) {
    this.mdGUI = mdGUI;
    _uri = uri;
  }
  
  /**
   * Set the indent depth for this node.
   * @param newIndentDepth  New indent depth
   */
  public void setIndentDepth(int newIndentDepth) {
    // No range check is made; the value is stored as given.
    this.indentDepth = newIndentDepth;
  }
  
  /**
   * Indent depth for this node.
   * @return  Indent depth
   */
  public int getIndentDepth() {
    return this.indentDepth;
  }
  
  /**
   * This sets the header for this node.  It is equivalent to a parent in
   * the tree structure.
   * @param header The header this node is attached to (or null)
   */
  public void setHeader(HeaderNode header) {
    _header = header;
  }

  /**
   * This is equivalent to getParent() in the TreeNode definition; right now
   * it is always just the header, so change this if you ever want to introduce
   * another layer of depth
   */
  public HeaderNode getParent() {
    // The return type is narrowed from TreeNode to HeaderNode. That is allowed because Java return
    // types are covariant.
    return _header;
  }

  /**
   * Update the node
   * @param mdGui  the main MD GUI
   */
  public void update(PelnoviaGUI mdGui) {
  }
  
  /**
   * This method handles the event for the side bar node to be made
   * active.
   * @param sidebar  the Sidebar Component
   * @param inNewWindow  indicates whether this process needs to take place in a
   *                     new window or an existing one
   */
  public abstract void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow);

  /**
   * @return the type of node that this node would generate
   */
  public abstract SideBarNodeType getChildType();

  /**
   * @return the sub-type of node that this node would generate
   */
  public abstract int getChildSubType();

  /**
   * @return a serialized string representing the node that would be created as
   *         a child of this node
   */
  public abstract String getSettings();
  
  /**
   * Returns the tool tip text for this node or null.  This defaults to the 
   * text for the node.
   * @return the tool tip text for this node, or null
   */
  public String getToolTipText() { 
    // The default tooltip equals getText(). ReportNode relies on this when it checks for its
    // suffix.
    return getText();
  }

  /**
   * Returns the text that represents this node
   * @return the String to be used for this node
   */
  public abstract String getText();
  
  /**
   * @return the string used to sort this node
   */
  public String getSortKey() {
    return getText();
  }

  public int compareNode(SBTreeNode other) {
    // String.compareTo orders by UTF-16 code unit, so sorting is case-sensitive. For example,
    // "Zeta" sorts before "alpha". A null sort key on either side throws NullPointerException.
    return getSortKey().compareTo(other.getSortKey());
  }
  
  /**
   * Returns the external path for this node
   * @return the String corresponding to this node
   */
  public String getURL() { 
    return _uri; 
  }
  
  /**
   * Returns the icon for this node, or null if there is none
   * @return the Icon to be used for this node 
   */
  public abstract Icon getIcon();

  /**
   * Get the colored dot (or similar) for the node, null if there is none
   * @param isSelected  true if the node is selected
   * @return the Icon representing the status (if any)
   */
  public Icon getDot(boolean isSelected) {
    return null;
  }
  
  /**
   * Get a tool tip for the dot associated with this node
   * @return the String to be used for this node's dot
   */
  public String getDotToolTipText() { 
    return getText();
  }
  
  /**
   * Get some text to be displayed to the right of the node, null if there is
   * none
   */
  public String getRightHandText() {
    return null;
  }
  
  /**
   * Do any cleanup when the node is no longer being used
   */
  public void cleanUp() {
    // by default do nothing
  }
  
  /**
   * Overridden from Object
   */
  public String toString() {
    // JTree's default renderer shows toString(), so the label equals getText().
    return getText();
  }
  
  /**
   * @return always returns null
   */
  public Enumeration children() { 
    // This returns null rather than an empty enumeration, so callers must check for null before
    // iterating.
    return null; 
  }
  
  /**
   * @return always returns null
   */
  public TreeNode getChildAt(int childIndex) { 
    return null; 
  }
  
  /**
   * @return always returns 0
   */
  public int getChildCount() { 
    return 0; 
  }
  
  /**
   * @return always returns -1
   */
  public int getIndex(TreeNode node) { 
    return -1; 
  }
  
  /**
   * @return always returns false
   */
  public boolean getAllowsChildren() { 
    // Together with isLeaf() and getChildCount(), this keeps every node a leaf. The hierarchy
    // lives in the header link, not in tree children.
    return false; 
  }
  
  /**
   * @return always returns true
   */
  public boolean isLeaf() { 
    return true; 
  }
}

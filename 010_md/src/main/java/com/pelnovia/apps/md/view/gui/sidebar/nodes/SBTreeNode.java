/*
 * Gives side bar entries a shared Swing TreeNode base that acts as a childless leaf unless a
 * subclass overrides the child methods, as HeaderNode does. A node's parent is the HeaderNode set
 * through setHeader. Sorting uses a lower-cased text key, and removability is decided by the
 * node's child type. A static helper builds report and graph URLs.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController;

import java.awt.Color;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/*
 * Basic node in the side bar tree. By default a node is a leaf with no children.
 */
abstract public class SBTreeNode implements TreeNode {
  final public PelnoviaGUI mdGUI;
  private final String _uri;
  /**
   * Null until HeaderNode.add sets it; reset to null when the node is removed from its header.
   */
  private HeaderNode _header = null;

  private int indentDepth = 0;
  private boolean temporaryHighlight = false;

  public SBTreeNode(final PelnoviaGUI mdGUI, final String uri) {
    this.mdGUI = mdGUI;
    _uri = uri;
  }
  
  public void setIndentDepth(final int newIndentDepth) {
    indentDepth = newIndentDepth;
  }

  public int getIndentDepth() {
    return indentDepth;
  }
  
  public void setHeader(final HeaderNode hdr) {
    _header = hdr;
  }
  @Override
  public HeaderNode getParent() {
    // Returns the owning header, or null when the node sits under none.
    return _header;
  }
  public boolean isTopLevelNode() {
    return false;
  }
  public abstract PelnoviaSyncableItem getRepresentedObject();
  public abstract void nodeWasSelected(SideBarController sideBar, boolean isSinglePanel);
  public abstract SideBarNodeType getChildType();
  public abstract int getChildSubType();
  public abstract String getSettings();

  public String getToolTipText() {
    return getText();
  }

  public abstract String getText();
  public String getSortKey() {
    // Lower-casing makes ordering ignore case: "apple" sorts before "Bank".
    return getText().toLowerCase();
  }
  public int compareNode(final SBTreeNode that) {
    // Ordinary String ordering of the two sort keys; negative when this node comes first.
    return this.getSortKey().compareTo(that.getSortKey());
  }
  public String getURL() {
    return _uri;
  }
  public abstract String getIconPath();
  public Color getIconTint() {
    // The default tint is the GUI's standard text foreground colour.
    return mdGUI.getColors().defaultTextForeground;
  }
  public void update(final PelnoviaGUI mdGUI) { /* default is nothing */ }
  public Icon getDot(final boolean highlighted) {
    return null;
  }
  public String getDotToolTipText() {
    return getText();
  }

  public String getRightHandText() {
    return null;
  }
  public Color getRightHandTextColor() {
    return null;
  }

  // Cleans up anything that may link back to and possibly leak memory (such as images, large color tables, etc.)
  public void cleanUp() {
  }

  @Override
  public String toString() {
    return getText();
  }

  @Override
  public TreeNode getChildAt(final int childIndex) { return null; }
  @Override
  public int getChildCount() { return 0; }
  public boolean isInactive() { return false; }
  @Override
  public int getIndex(final TreeNode node) { return -1; }
  @Override
  public boolean getAllowsChildren() { return false; }
  public void sortChildren(final Comparator<SBTreeNode> comp) { /* leaf node - no children */ }
  @Override
  public boolean isLeaf() { return true; }
  @Override
  public Enumeration children() { return null; }

  public static String getURIForReport(final ReportSpec report) {
    final StringBuilder buf = new StringBuilder();
    // Chooses the prefix from the report type: "showreport:" for TEXT, "showgraph:" for GRAPH.
    switch(report.getReportGenerator().getReportType()) {
      case TEXT:
        buf.append("showreport:");
        break;
      case GRAPH:
        buf.append("showgraph:");
        break;
    }
    buf.append(report.getReportGenerator().getLongID());
    // Appends the generator's long ID and passes the report parameters to URLUtil to build the
    // final URL.
    return URLUtil.getPelnoviaURL(buf.toString(), report.getReportParameters());
  }

  public void setTemporaryHighlight(final boolean tempHighlight) {
  }

  public boolean isRemovable() {
    // ROOT, HEADER, HOME_PAGE and REMINDERS nodes cannot be removed; item nodes such as accounts,
    // categories, budgets and reports can.
    switch(this.getChildType()) {
      case ROOT:
      case HEADER:
      case HOME_PAGE:
      case REMINDERS:
        return false;
      case ACCOUNT:
      case CATEGORY:
      case INCOME:
      case EXPENSE:
      case BUDGET:
      case REPGRAPH:
      case REPORT:
      case GRAPH:
        return true;
    }
    // Any child type not listed above is treated as not removable.
    return false;
  }
}

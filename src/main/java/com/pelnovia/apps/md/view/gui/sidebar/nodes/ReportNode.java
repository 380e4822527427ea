package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

/**
 * Node in the sidebar tree which refers to a report
 */
public class ReportNode extends SBTreeNode {
  private final String displayName;
  private final String _className;
  private String memorizedName = null;
  private final boolean _isMemorized;
  private String _memorizedSuffix = "";
  
  /**
   * Construct a node with the specified parameters
   * @param mdGUI  The GUI
   * @param className  The report class name
   * @param uri  URI of the report
   * @param displayName  Name to display for the report
   * @param isMemorized <code>true</code> if this is a memorized report
   */
  public ReportNode(PelnoviaGUI mdGUI, String className, String uri, String displayName, boolean isMemorized) {
    super(mdGUI, uri);
    _className = className;
    _isMemorized = isMemorized;
    // The localized suffix is built for every report but only applied to memorized ones. For
    // example, if getStr returns "Memorized", the suffix is " (Memorized)".
    this._memorizedSuffix = String.format(" (%s)", mdGUI.getStr("Memorized"));
    
    if (isMemorized) {
      // memorizedName stays null for non-memorized reports, and nodeWasSelected passes it on as
      // null. For memorized reports, the suffix is appended after stripping, so the display text
      // ends with it.
      this.memorizedName = GraphReportUtil.getStrippedMemorizedName(mdGUI, displayName);
      this.displayName = this.memorizedName + this._memorizedSuffix;
    } else {
      this.displayName = displayName;
    }
    
    // Reports are drawn one level deeper than their header.
    setIndentDepth(1);   
  }
  
  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getText()
   */
  public String getText() {
    return displayName;
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#nodeWasSelected(com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent, boolean) 
   */
  public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
    if(inNewWindow) {
      sidebar.getGUI().showReport(getText(), memorizedName, getURL());
    }
    else {
      sidebar.getMainPanel().showEmbeddedReport(getText(), memorizedName, getURL());
    }
  }
  
  /**
   * Indicates whether this is a memorized report
   * @return <code>true</code> if this is a memorized report, <code>false</code>
   *          otherwise
   */
  public boolean isMemorized() {
    return _isMemorized;
  }
  
  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getToolTipText() 
   */
  @Override
  public String getToolTipText() {
    String tipText = super.getToolTipText();
    // For a memorized report, the inherited tooltip is getText(), which already ends with the
    // suffix. This check stops it being appended twice, as in "Budget (Memorized) (Memorized)". It
    // only adds the suffix when a subclass changes the text or tooltip.
    if (this._isMemorized && !tipText.endsWith(this._memorizedSuffix)) {
      tipText += this._memorizedSuffix;
    }
    
    return tipText;
  }
  
  /**
   * Icon to use for reports
   * @return the Icon to be used for this node 
   */
  public Icon getIcon() {
    return mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/report.png");
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getChildType()
   */
  public SideBarNodeType getChildType() {
    return SideBarNodeType.REPGRAPH;
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getChildSubType()
   */
  @Override
  public int getChildSubType() {
    // Memorized reports get their own sub-type, -2, while all others get -1.
    if(_isMemorized) return -2;
    return -1;
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getSettings()
   */
  public String getSettings() {
    StreamTable stream = new StreamTable();
    stream.put("NodeType", SideBarNodeType.REPORT);
    stream.put("rptId", _className);
    stream.put("rptURL", getURL());
    // The display text goes through getStrippedMemorizedName, the same call the constructor
    // applies to memorized names. It is applied to non-memorized names as well.
    stream.put("rptName", GraphReportUtil.getStrippedMemorizedName(mdGUI, getText()));
    stream.put("memorized", _isMemorized);
    return stream.writeToString();    
  }
  
  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // hashCode uses the same three values as equals(), so URL, text and class name must all be
    // non-null. The memorized flag is not compared directly; it only shows through the suffix in
    // the text.
    int hash = 19;
    hash = 37*hash + getURL().hashCode();
    hash = 37*hash + getText().hashCode();
    hash = 37*hash + _className.hashCode();
    return hash;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object) 
   */
  @Override
  public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(!(obj instanceof ReportNode)) {
      return false;
    }
    ReportNode other = (ReportNode)obj;
    return getURL().equals(other.getURL()) &&
           getText().equals(other.getText()) &&
           _className.equals(other._className);
  }
}

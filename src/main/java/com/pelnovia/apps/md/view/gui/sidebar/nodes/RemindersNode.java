/*
 * Sidebar leaf node for scheduled items that takes its label from a localized string and, when
 * selected, shows reminders either in a separate window or embedded in the main panel. Its
 * settings string records only the node type, and both equality and hashing rest on the label
 * alone.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

/**
 * A tree node in the sidebar component
 */
public class RemindersNode extends SBTreeNode {
  
  public static final int TREE_INDEX = 1;

  /**
   * Construct this node
   * @param mdGUI  the GUI object
   */
  RemindersNode(PelnoviaGUI mdGUI) {
    // The base class keeps this URL and returns it from getURL().
    super(mdGUI, URLUtil.getPelnoviaURL("remindershome"));
  }
  
  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getText()
   */
  public String getText() {
    return mdGUI.getStr("scheduled_items");
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#nodeWasSelected(com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent, boolean) 
   */
  public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
    // The flag passed in from the sidebar decides between a window opened through the GUI and a
    // view inside the main panel.
    if(inNewWindow) {
      sidebar.getGUI().showReminders(sidebar.getMainPanel().mainFrame);
    }
    else {
      sidebar.getMainPanel().showEmbeddedReminders();
    }
  }
  
  /**
   * Icon to use for reminders
   * @return the Icon to be used for this node 
   */
  public Icon getIcon() {
    return mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/reminder.png");
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getChildType()
   */
  public SideBarNodeType getChildType() {
    return SideBarNodeType.REMINDERS;
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getChildSubType()
   */
  @Override
  public int getChildSubType() {
    // No sub-type is distinguished here; ReportNode uses the same -1 for reports that are not
    // memorized.
    return -1;
  }

  /**
   * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode#getSettings()
   */
  public String getSettings() {
    StreamTable stream = new StreamTable();
    // Only the node type is written, with no URL or label.
    stream.put("NodeType", SideBarNodeType.REMINDERS);
    return stream.writeToString();
  }
  
  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    int hash = 19;
    // This starts from 37*19 = 703 and adds the label's hash, so the result matches the label-only
    // test in equals.
    hash = 37*hash + getText().hashCode();
    return hash;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(!(obj instanceof RemindersNode)) {
      return false;
    }
    RemindersNode other = (RemindersNode)obj;
    // Two instances are equal whenever the string lookup gives them the same label.
    return getText().equals(other.getText());
  }

}

/*
 * Shows the Home entry in the sidebar. Selecting it opens the root account data from the sidebar's
 * model, either in a new window or in the main panel.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

public class HomePageNode extends SBTreeNode {

    public static final int TREE_INDEX = 0;

    HomePageNode(PelnoviaGUI mdGUI, RootAccount root)   {
	super(mdGUI, URLUtil.getPelnoviaURL("gohome"));
    }

    public String getText() { return mdGUI.getStr("home"); }

    public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
	if (inNewWindow) {
	    sidebar.getGUI().selectAccountNewWindow(sidebar.getModel().getData());
	} else {
	    sidebar.getMainPanel().selectAccount(sidebar.getModel().getData());
	}
    }

    public Icon getIcon() {
	return mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/home.png");
    }

    public SideBarNodeType getChildType() { return SideBarNodeType.HOME_PAGE; }

    public int getChildSubType() { return -1; }

    public String getSettings() {
	StreamTable stream = new StreamTable();
	// Only the node type is saved, since the node holds no other state.
	stream.put("NodeType", SideBarNodeType.HOME_PAGE);
	return stream.writeToString();
    }

    public int hashCode() {
	int hash = 19;
	// Identity rests on the localized home text, so any two home page nodes built with the same
	// strings are equal.
	hash = (37 * hash) + getText().hashCode();
	return hash;
    }

    public boolean equals(Object obj) {
	if(obj == this) return true;
	if(!(obj instanceof HomePageNode)) return false;
	HomePageNode other = (HomePageNode) obj;
	return getText().equals(other.getText());
    }

}

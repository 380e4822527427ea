package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item that the side bar can show for a data file: its accounts, optionally its categories,
 * its budgets and the standard and memorized graphs and reports. Each node is placed under a
 * header of its type (in a tree of its own), so that getParent() tells its group.
 */
public class FullSideBarItemList {

    private final List<SBTreeNode> _nodes = new ArrayList<SBTreeNode>();

    /**
     * @param rootAcct           the data file's root account (none: an empty list)
     * @param mdGui              the GUI object
     * @param includeCategories  true to list the income and expense categories too
     */
    public FullSideBarItemList(RootAccount rootAcct, PelnoviaGUI mdGui, boolean includeCategories) {
        if (rootAcct == null) return;
        _nodes.addAll(SideBarNodeFactory.getFullAccountNodeList(mdGui, rootAcct));
        if (includeCategories) {
            _nodes.addAll(SideBarNodeFactory.getFullCategoryNodeList(mdGui, rootAcct));
        }
        _nodes.addAll(SideBarNodeFactory.getFullBudgetNodeList(mdGui, rootAcct));
        _nodes.addAll(SideBarNodeFactory.getFullGraphNodeList(rootAcct, mdGui));
        _nodes.addAll(SideBarNodeFactory.getFullReportNodeList(rootAcct, mdGui));
        SideBarNodeFactory.setNodeHeaders(new HeaderNode(mdGui, SideBarNodeType.ROOT, 0), _nodes);
    }

    /** The listed nodes, in the order above. */
    public List<SBTreeNode> getFullNodeList() {
        return _nodes;
    }
}

/*
 * Lets the user pick sidebar items from the full set of nodes the data can offer, as an
 * AddRemoveDialog typed to SBTreeNode. The constructor first builds that full list, then refreshes
 * every node through update, and only then hands the current selection to init. The order matters
 * because the refresh reads the list and runs before init. The other overrides tell the base
 * dialog how to group, label, sort and allocate nodes.
 */
package com.pelnovia.apps.md.view.gui.sidebar.adddlg;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog;
import com.pelnovia.apps.md.view.gui.sidebar.FullSideBarItemList;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

public class AddRemoveSideBarDialog extends AddRemoveDialog<SBTreeNode>  {

	private final FullSideBarItemList _fullItemList;

	public AddRemoveSideBarDialog(Frame owner, PelnoviaGUI mdGui, RootAccount data, 
									List<SBTreeNode> current, int layoutMode, String titleKey) {
		super(owner, mdGui, titleKey, layoutMode);
		_fullItemList = new FullSideBarItemList(data, mdGui, true);
		updateNodes(mdGui);
		init(current, false);
		setSpecialDisplayFilter(new ArrayList<>(), new Color(96, 96, 96), 1);
	}
	
	protected List<SBTreeNode>getFullItemList() {
		return _fullItemList.getFullNodeList();
	}
	
	/**
	 * A node without a header gets an empty group label. Under a combined report-and-graph header,
	 * the label is picked by the node's own class: a GraphNode there shows the GRAPH heading and a
	 * ReportNode the REPORT heading. The sub type still comes from the header in both cases.
	 */
	public String getNodeHeader(SBTreeNode node) {
		HeaderNode parent = node.getParent();
		if(parent == null) return "";
		SideBarNodeType nodeType = parent.getChildType();
		if(SideBarNodeType.REPGRAPH.equals(nodeType)) {
			if(node instanceof GraphNode)  {
				nodeType = SideBarNodeType.GRAPH;
			}
			if(node instanceof ReportNode)  {
				nodeType = SideBarNodeType.REPORT;
			}
		}
		return SideBarNodeFactory.getNodeTypeHeader(_resources, nodeType, parent.getChildSubType());
	}
	
	/**
	 * Supplies typed arrays, which the generic base class cannot create on its own.
	 */
	public SBTreeNode[] getNodeArray(int size) { return new SBTreeNode[size]; }
	
	public String getItemDisplayText(SBTreeNode node) { return node.getToolTipText(); }
	
	public String getItemSortingText(SBTreeNode node) { return node.getSortKey(); }
	
	// Refreshes every node of the full item list in one pass.
	private void updateNodes(PelnoviaGUI mdGui) {
		for(SBTreeNode node : _fullItemList.getFullNodeList())  {
			node.update(mdGui);
		}
	}
}

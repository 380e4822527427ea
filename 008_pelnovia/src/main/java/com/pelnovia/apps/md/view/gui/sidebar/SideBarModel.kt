/*
 * Holds the sidebar's node list and a DefaultTreeModel rooted at that list's root header. reload
 * rebuilds the list and then calls updateTreeModel. updateTreeModel signals a structure change,
 * runs updateTree, and fires treeModelChanged. updateTree updates every node, loads header state
 * from settings, and has the controller fire updateTreeView. A removal edits the list and the tree
 * in place, then queues a reload through the refresher unless the GUI has suspended refreshes.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.awt.CollapsibleRefresher

import javax.swing.tree.DefaultTreeModel

/**
 * Model class for the sidebar.  Contains a list of nodes, and the tree model for
 * the sidebar.
 */
class SideBarModel(private val controller: SideBarController, data: AccountBook) {
    var data: AccountBook
    var treeModel: DefaultTreeModel
        private set
    /**
     * The node list decides which nodes exist, and the tree model only presents its root header.
     */
    private val nodeList: SidebarNodeList
    private val mdGUI: PelnoviaGUI
    /**
     * This lock guards the structure-change call and node cleanup. Other reads of the node list
     * don't take it.
     */
    private val _treeModelSync = Any()
    private val refresher: CollapsibleRefresher

    init {
        this.data = data
        mdGUI = controller.gui
        nodeList = SidebarNodeList(this.data, mdGUI, NodeListType.currentItems)
        treeModel = DefaultTreeModel(nodeList.getRootHeader(), false)
        // With asksAllowsChildren set to true, DefaultTreeModel decides leaf status from
        // getAllowsChildren rather than from the child count, so an empty header still shows as a
        // branch.
        treeModel = DefaultTreeModel(nodeList.getRootHeader(), true)
        refresher = CollapsibleRefresher { this.reload() }
    }

    /**
     * A copy is returned, so callers can't alter the model's list.
     */
    val currentNodes: List<SBTreeNode>
        get() = ArrayList(nodeList.getNodes())

    /**
     * The list is filtered again on every call, so it reflects the nodes as they are at that
     * moment.
     */
    val removableNodes: List<SBTreeNode>
        /**
         * Returns the nodes that can be removed from the sidebar.
         */
        get() = nodeList.getNodes().stream().filter(SBTreeNode.Companion::isRemovableNode).toList()

    /**
     * A linear scan returns the first node whose getURL equals the URI. A null URI, or no match,
     * gives null.
     */
    fun nodeWithURI(uri: String?): SBTreeNode? {
        if (uri == null) {
            return null
        }
        for (node: SBTreeNode in nodeList.getNodes()) {
            val testURI = node.getURL()
            if (testURI != null && testURI == uri) {
                return node
            }
        }
        return null
    }

    fun homeNode(): HomePageNode {
        return nodeList.getHomePageNode()
    }

    fun updateTreeModel() {
        synchronized(_treeModelSync) {
            // tell the model that the structure below the root has changed
            treeModel.nodeStructureChanged(nodeList.getRootHeader())
        }
        updateTree(true)
        controller.eventNotify.firePropertyChange("treeModelChanged", null, treeModel)
    }

    fun reload() {
        nodeList.reloadNodes()
        updateTreeModel()
    }

    fun cleanup() {
        // Nodes are updated and the view notified one last time before every node's cleanUp runs
        // under the lock.
        updateTreeModel()
        synchronized(_treeModelSync) {
            // clean up all nodes
            for (node: SBTreeNode in nodeList.getNodes()) {
                node.cleanUp()
            }
        }
    }

    fun saveHeaderState() {
        nodeList.saveHeadersToSettings()
    }

    fun removeNode(nodeToDelete: SBTreeNode?) {
        removeNodeFromList(nodeToDelete)
    }

    fun removeNodeFromList(nodeToDelete: SBTreeNode?) {
        if (nodeToDelete == null) {
            return
        }
        val isSelectedNode = nodeToDelete == controller.selectedNode
        // The tree is changed only when the node list actually held the node. With a null parent,
        // DefaultTreeModel.nodeStructureChanged does nothing.
        if (nodeList.removeNode(nodeToDelete)) {
            val parent = nodeToDelete.getParent()
            if (parent != null) {
                parent.remove(nodeToDelete)
            }
            treeModel.nodeStructureChanged(parent)
            saveAndRefresh()
        }
    }

    private fun saveAndRefresh() {
        if (mdGUI.suspendRefreshes) {
            // refreshes are suspended
            return
        }
        refresher.enqueueRefresh()
    }

    fun updateAfterDelete(nodeToDelete: SBTreeNode?) {
        removeNodeFromList(nodeToDelete)
    }

    /**
     * Updates all the nodes in the sidebar and reloads the header state,
     * notifying the controller if requested.
     */
    fun updateTree(notify: Boolean) {
        // Every node refreshes itself first, and then header state is loaded from settings.
        // Passing false skips the view notification.
        val gui: PelnoviaGUI = mdGUI ?: return
        for (node: SBTreeNode in nodeList.getNodes()) {
            node.update(gui)
        }
        nodeList.loadHeadersFromSettings()
        if (notify) {
            controller.notifyTreeUpdated()
        }
    }
}

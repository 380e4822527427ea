/*
 * Holds the sidebar's node list and the Swing tree model rooted at its root header, and turns list
 * changes into tree notifications and controller events. reload rebuilds the list, and
 * updateTreeModel then announces a structure change, refreshes every node and fires
 * "treeModelChanged". Removals detach a node from its parent and queue a refresh through the
 * refresher, which runs reload, unless GUI refreshes are suspended.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.awt.CollapsibleRefresher

import javax.swing.tree.DefaultTreeModel

class SideBarModel(controller: SideBarController, data: AccountBook) {

    private val nodeList: SidebarNodeList
    private val controller: SideBarController

    private val mdGUI: PelnoviaGUI

    /**
     * Sync on this when accessing or updating the treeModel
     */
    private val _treeModelSync = Any()
    val treeModel: DefaultTreeModel
    var data: AccountBook

    private val refresher: CollapsibleRefresher

    /**
     * Returns a copy, so callers can iterate it while the list changes.
     */
    val currentNodes: List<SBTreeNode>
        get() = ArrayList(nodeList.getNodes())


    val removableNodes: List<SBTreeNode>
        get() = nodeList.getNodes()
            .stream()
            .filter { obj: SBTreeNode -> obj.isRemovable }
            .toList()


    /**
     * Find the node whose URL matches the given URI
     */
    fun nodeWithURI(uri: String?): SBTreeNode? {
        if (uri == null) {
            return null
        }

        // Linear scan that returns the first node whose url equals the URI; nodes with a null url
        // never match.
        for (node in nodeList.getNodes()) {
            val testURI = node.url
            if (testURI?.equals(uri) == true) {
                return node
            }
        }
        return null
    }

    fun homeNode(): HomePageNode {
        return nodeList.getHomePageNode()
    }

    /**
     * Notify the tree model that its structure changed, then update all nodes
     * and tell listeners that the tree model changed.
     */
    fun updateTreeModel() {
        // Only the structure notification is done under the lock; node updates and event firing
        // run outside it.
        synchronized(this._treeModelSync) {
            treeModel.nodeStructureChanged(nodeList.getRootHeader())
        }
        updateTree(true)
        controller.eventNotify.firePropertyChange("treeModelChanged", null, this.treeModel)
    }

    fun reload() {
        nodeList.reloadNodes()

        updateTreeModel()
    }

    fun cleanup() {
        // The tree is refreshed before each node's cleanUp runs under the lock.
        updateTreeModel()
        synchronized(this._treeModelSync) {
            for (node in nodeList.getNodes()) {
                node.cleanUp()
            }
        }
    }

    fun removeNode(nodeToDelete: SBTreeNode?) {
        if (nodeToDelete == null) return
        removeNodeFromList(nodeToDelete)
    }

    fun removeNodeFromList(nodeToDelete: SBTreeNode?, markAsRemoved: Boolean = true) {
        if (nodeToDelete == null) return

        // Detaching happens only when the list reports a change. A user removal passes true for
        // markAsRemoved, while updateAfterDelete passes false for objects that no longer exist.
        if (nodeList.removeNode(nodeToDelete, markAsRemoved)) {
            nodeToDelete.parent?.also {
                if (it != nodeToDelete) it.remove(nodeToDelete)
                treeModel.nodeStructureChanged(it)
            }
            saveAndRefresh()
        }
    }

    private fun saveAndRefresh() {
        // While refreshes are suspended, nothing is queued, so the tree stays as it is until some
        // later reload.
        if (this.mdGUI.suspendRefreshes) return
        refresher.enqueueRefresh()
    }

    fun updateAfterDelete(nodeToDelete: SBTreeNode?) {
        removeNodeFromList(nodeToDelete, false)
    }

    fun updateTree(notify: Boolean) {
        for (node in nodeList.getNodes()) {
            node.update()
        }

        if (notify) {
            controller.notifyTreeUpdated()
        }
    }

    init {
        this.controller = controller
        this.data = data
        this.mdGUI = this.controller.mdGUI
        nodeList = SidebarNodeList(this.data, mdGUI, NodeListType.currentItems)
        // Passing true makes leaf status depend on each node's allowsChildren rather than its
        // child count.
        treeModel = DefaultTreeModel(nodeList.getRootHeader(), true)
        refresher = CollapsibleRefresher({ this.reload() })
    }
}

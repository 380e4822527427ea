/*
 * Keeps the sidebar tree of an open book in step with the book, the preferences and the app, and
 * tracks which sidebar node is selected. The init block builds the model and the view and links
 * them through a property-change channel. It then registers listeners on the book and the GUI, and
 * those listeners reload or refresh the model. Selection goes through selectNode: it updates a
 * history stack, lets the node react, then has the view highlight the path that a recursive search
 * from the root header finds. The top of that stack is what selectedNode reports, and cleanUp
 * unregisters every listener that init added.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.BudgetList
import com.zaltaria.pelnovia.model.BudgetListener
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.MemorizedItemListener
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.Misc
import com.pelnovia.apps.md.controller.AppEventListener
import com.pelnovia.apps.md.controller.PreferencesListener
import com.pelnovia.apps.md.view.gui.AccountPanel
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode

import java.awt.Frame
import java.util.Stack

import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.event.SwingPropertyChangeSupport
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

class SideBarController(mdGUI: PelnoviaGUI, mainPanel: AccountPanel) {

    val model: SideBarModel
    /**
     * Property-change channel whose source is the model; the view registered in init receives
     * "treeModelChanged" and "updateTreeView" through it.
     */
    val eventNotify: SwingPropertyChangeSupport

    @get:JvmName("getGUI")
    val mdGUI: PelnoviaGUI
    val mainPanel: AccountPanel

    private val view: SideBarView

    /**
     * History of previously viewed side bar items
     */
    private val previousNodes:Stack<SBTreeNode?> = Stack<SBTreeNode?>()


    /**
     * Modified accounts and balance changes only refresh existing nodes. A deleted account drops
     * its node without marking it as removed. An added non-category account reloads the whole list
     * only when it is flagged for the sidebar.
     */
    private val accountListener: AccountListener = object : AccountListener {
        override fun accountModified(acct: Account?) {
            model.updateTree(true);
        }

        override fun accountBalanceChanged(acct: Account?) {
            model.updateTree(true);
        }

        override fun accountDeleted(parent: Account?, acct: Account?) {
            // The node is found by the URI built from the account, so an account that has no
            // sidebar node is ignored.
            val nodeToDelete = model.nodeWithURI(AccountNode.getAccountNodeURI(acct)) ?: return
            model.updateAfterDelete(nodeToDelete)
        }

        override fun accountAdded(parent: Account?, acct: Account?) {
            if (acct == null) return
            if (acct.accountType.isCategory) return
            if (acct.showInSidebar) {
                model.reload()
            }
        }
    }

    private val _currencyListener = object : CurrencyListener {
        override fun currencyTableModified(currencyTable:CurrencyTable?) {
            model.updateTree(true);
        }
    }


    private val _appEventListener: AppEventListener = object : AppEventListener {
        override fun handleEvent(appEvent: String) {
            // Matches on a prefix, so any event starting with this string cleans up the model's
            // nodes; the listeners themselves stay registered until cleanUp.
            if (appEvent.startsWith("md:file:closing")) model.cleanup()
        }
    }

    private val _memorizedItemListener: MemorizedItemListener = object : MemorizedItemListener {
        override fun memorizedReportRemoved(spec: ReportSpec?) {
            spec ?: return
            spec.reportGenerator ?: return

            // A new node is built from the spec and handed to the model for removal, so the
            // deletion depends on how the node list matches it against its stored nodes; a null
            // report type skips the removal.
            val nodeToDelete = when (spec.reportType ?: return) {
                ReportSpec.Type.TEXT -> ReportNode(mdGUI, spec)
                ReportSpec.Type.GRAPH -> GraphNode(mdGUI, spec)
            }
            model.updateAfterDelete(nodeToDelete)
        }

        override fun memorizedReportAdded(spec: ReportSpec?) {
            spec ?: return
            spec.reportGenerator ?: return
            addMemorizedItemIfNew(spec)
        }

        override fun memorizedReportModified(spec: ReportSpec?) {
            spec ?: return
            spec.reportGenerator ?: return
            // A modification is handled as an addition, so it reloads only when the spec is shown
            // in the sidebar and no equal removable node exists yet.
            memorizedReportAdded(spec)
        }
    }

    private val _preferencesListener: PreferencesListener = object : PreferencesListener {
        override fun preferencesUpdated() {
            this@SideBarController.reload()
        }
    }

    private val budgetListener: BudgetListener = object : BudgetListener {
        // List-level changes are ignored; each add, remove or modify of a single budget reloads
        // the list.
        override fun budgetListModified(budgetList: BudgetList) = Unit
        override fun budgetAdded(budget: Budget) {
            this@SideBarController.model.reload()
        }

        override fun budgetRemoved(budget: Budget) {
            this@SideBarController.model.reload()
        }

        override fun budgetModified(budget: Budget) {
            this@SideBarController.model.reload()
        }
    }

    fun cleanUp() {
        // With no book on the panel, this returns before anything is unregistered.
        val book = mainPanel.book ?: return
        mdGUI.main.removeAppEventListener(_appEventListener)
        mdGUI.preferences.removeListener(_preferencesListener)
        book.removeAccountListener(accountListener)
        book.budgets.removeListener(budgetListener)
        book.memorizedItems.removeListener(_memorizedItemListener)
        book.currencies.removeCurrencyListener(_currencyListener)
        eventNotify.removePropertyChangeListener(view)
        model.cleanup()
    }

    fun removeNode(node: SBTreeNode?) {
        model.removeNode(node)
        // Every history entry equal to the node is dropped, so selectedNode cannot report the
        // removed node.
        previousNodes.removeIf { it == node }
    }

    val homeNode: SBTreeNode
        get() = model.homeNode()

    fun reload() {
        // The selection is captured before the reload. It is then found again by equality in the
        // rebuilt tree; if no match exists, the view is given a null path.
        val currentSelection = selectedNode
        model.reload()
        view.updateExpansionStates()
        if (currentSelection != null) {
            view.selectNode(
                findNodeInTree(
                    model.treeModel,
                    currentSelection
                )
            )
        }
    }

    fun getTreeModel(): TreeModel {
        return model.treeModel
    }

    fun addNodes(parent: JPanel) {
        showAddDialog(parent)
    }

    fun selectedDetailChanged() {
        // Syncs the sidebar to the panel that is currently visible; if no node carries that URI,
        // the selection is left unchanged.
        val visibleURI = mainPanel.visiblePanel.uri
        val for_selection = selectedNode
        val nodeToSelect = model.nodeWithURI(visibleURI) ?: return
        if (nodeToSelect == for_selection) {             // we're no different than before
            return
        }
        selectNode(nodeToSelect, false)
    }

    /**
     * @param  nodeInfo          Node to select. If null, no node will be selected instead of
     *                           changing the selection
     * @param inSeparateWindow  Open in separate window instead of same window
     */
    fun selectNode(nodeInfo: SBTreeNode?, inSeparateWindow: Boolean) {
        val oldNode = selectedNode
        // Reselecting the current node in the same window does nothing.
        if (!inSeparateWindow && Misc.isEqual(oldNode, nodeInfo)) {
            return;
        }

        if (!inSeparateWindow) {
            // Pops trailing null entries and entries equal to the new node, but always keeps at
            // least one entry. Example: history [home, A, null], then selecting A pops null and A,
            // then pushes A, giving [home, A].
            while (previousNodes.size > 1 && (previousNodes.peek() == null || Misc.isEqual(previousNodes.peek(), nodeInfo))) {
                previousNodes.pop()
            }
            previousNodes.push(nodeInfo)
        }
        // A null node is pushed onto the history, so selectedNode becomes null and the view clears
        // its highlight.
        if (nodeInfo == null) {
            view.selectNode(null)
            return
        }
        nodeInfo.nodeWasSelected(this, inSeparateWindow)
        // Opening in a separate window leaves the history alone. If the node was already selected,
        // the sidebar falls back to the previous entry. Example: history [home, A], and opening A
        // separately pops A, then reselects home in this window.
        if (inSeparateWindow) {
            if (Misc.isEqual(oldNode, nodeInfo)) { // we're selecting the same node again, so sync account panel and sidebar
                while (previousNodes.size > 1 && Misc.isEqual(previousNodes.peek(), nodeInfo)) { // remove duplicate selected items
                    previousNodes.pop()
                }
                var fallbackNode: SBTreeNode? = null
                if (!previousNodes.isEmpty() && previousNodes.peek() != null) {
                    fallbackNode = previousNodes.peek()
                } else {
                    // When the history is empty or its top is null, the home node becomes the
                    // fallback and is recorded as the selection.
                    fallbackNode = homeNode
                    previousNodes.push(fallbackNode)
                }

                fallbackNode!!.nodeWasSelected(this, false)
                view.selectNode(findNodeInTree(model.treeModel, fallbackNode))
            }
        } else {
            view.selectNode(findNodeInTree(model.treeModel, nodeInfo))
        }
    }

    /**
     * Node currently selected in the sidebar
     */
    val selectedNode: SBTreeNode?
        get() = if (!previousNodes.isEmpty()) previousNodes.peek() else null

    private fun showAddDialog(parent: JPanel) {
        val choiceArray = model.currentNodes
        val dlg = AddRemoveSideBarDialog(
            mainPanel.mainFrame as Frame?,
            mdGUI,
            model.data,
            choiceArray,
            AddRemoveDialog.AddRemoveMode.ONLY_ADD,
            "add_sidebar_dlg_title"
        )
        dlg.loadData()
        dlg.setHeadersAreSpecial(true)
        dlg.pack()
        dlg.setLocationRelativeTo(parent)
        dlg.isVisible = true

        // A result of 0 counts as acceptance. Each chosen node's represented object is flagged for
        // the sidebar, nodes without one are skipped, and one reload follows.
        if (dlg.result == 0) {
            val newItems = dlg.selectedNodes
            for (node in newItems) {
                node ?: continue
                val syncItem = node.representedObject ?: continue
                syncItem.showInSidebar = true
            }
            model.reload()
        }
        // Runs whether the dialog was accepted or not.
        dlg.cleanUp()
    }

    fun notifyTreeUpdated() {
        // Both values are null, and PropertyChangeSupport fires whenever either value is null, so
        // every call reaches the listeners.
        eventNotify.firePropertyChange("updateTreeView", null, null)
        view.updateExpansionStates()
    }

    /**
     * Locate treePath for given node
     * @param searchNode target node
     * @return path pointing to node
     */
    fun findNodeInTree(model: TreeModel, searchNode: SBTreeNode): TreePath? {
        // The root must be a HeaderNode, or this cast throws. The root is never matched itself.
        val root = model.root as HeaderNode
        return searchTreeRecursively(searchNode, root, TreePath(root))
    }

    /**
     * Depth-first search in child order that returns the first match. Header nodes are only
     * descended into and never compared, so searching for a header returns null.
     */
    private fun searchTreeRecursively(searchNode: SBTreeNode, searchRoot: HeaderNode, treePath: TreePath): TreePath? {
        val childEnum = searchRoot.children()
        while (childEnum.hasMoreElements()) {
            val childNode = childEnum.nextElement() as SBTreeNode
            if (childNode is HeaderNode) { // recurse into header and continue search there. Adding this item to the description chain
                val subPath = searchTreeRecursively(searchNode, childNode, treePath.pathByAddingChild(childNode))
                if (subPath != null) {
                    return subPath
                }
            } else if (searchNode == childNode) {
                return treePath.pathByAddingChild(childNode)
            }
        }
        return null
    }

    fun addMemorizedItemIfNew(spec: ReportSpec) {
        // A null report type returns early. The node is built only to check whether an equal
        // removable node exists; the reload happens only for specs shown in the sidebar that are
        // not yet present.
        val addedNode: SBTreeNode = when (spec.reportType ?: return) {
            ReportSpec.Type.TEXT -> ReportNode(mdGUI, spec)
            ReportSpec.Type.GRAPH -> GraphNode(mdGUI, spec)
        }
        if (spec.showInSidebar && !model.removableNodes.contains(addedNode)) {
            reload()
        }
    }

    init {
        // mdGUI must be assigned before the model is built, because the model's init reads
        // controller.mdGUI.
        this.mainPanel = mainPanel
        this.mdGUI = mdGUI
        val book = mainPanel.book
        model = SideBarModel(this, book)
        eventNotify = SwingPropertyChangeSupport(model)
        // The view must exist and be registered before updateTreeModel, because that call ends in
        // notifyTreeUpdated, which fires to listeners and calls view.updateExpansionStates.
        view = SideBarView(this)
        eventNotify.addPropertyChangeListener(view)
        model.updateTreeModel()
        mdGUI.main.addAppEventListener(_appEventListener)
        mdGUI.preferences.addListener(_preferencesListener)
        book.memorizedItems.addListener(_memorizedItemListener)
        book.budgets.addListener(budgetListener)
        book.addAccountListener(accountListener)
        book.currencies.addCurrencyListener(_currencyListener)
    }

    fun getView(parent: JSplitPane?): JPanel {
        return view.getView(parent)
    }
}

/*
 * Connects the sidebar tree to the open account book and the rest of the GUI. The constructor
 * builds a SideBarModel and a SideBarView, and it subscribes the view to model changes through
 * eventNotify. It also registers listeners on app events, preferences, memorized reports, budgets,
 * accounts and currencies, so that a change in the book refreshes the nodes, rebuilds the list or
 * removes one node. A stack of visited nodes is kept, and its top is the current selection.
 * selectNode pushes onto that stack, tells the node it was chosen, and then highlights the
 * TreePath that a depth-first search under header nodes finds. cleanUp undoes the registrations
 * made in the constructor.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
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

import java.util.Stack

import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.event.SwingPropertyChangeSupport
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

class SideBarController(private val mdGUI: PelnoviaGUI, val mainPanel: AccountPanel) {

    val model: SideBarModel
    val eventNotify: SwingPropertyChangeSupport

    private val view: SideBarView

    // history of selected nodes; the top is the current selection
    private val previousNodes = Stack<SBTreeNode?>()

    /**
     * Modifications and balance changes only refresh the existing nodes through updateTree. A
     * deletion removes just the matching node. An addition rebuilds the whole list, but only for a
     * non-category account that is flagged showInSidebar.
     */
    private val accountListener = object : AccountListener {
        override fun accountModified(account: Account?) {
            model.updateTree(true)
        }

        override fun accountBalanceChanged(account: Account?) {
            model.updateTree(true)
        }

        override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {
            // we need to find the node that corresponds to this account,
            // then delete it from the list
            val nodeToDelete: SBTreeNode = model.nodeWithURI(AccountNode.getAccountNodeURI(deletedAccount))
                    ?: return
            // The node is looked up by the URI that AccountNode builds for the deleted account, so
            // an account with no sidebar node is ignored.
            model.updateAfterDelete(nodeToDelete)
        }

        override fun accountAdded(parentAccount: Account?, newAccount: Account?) {
            if (newAccount == null) {
                return
            }
            if (newAccount.accountType.isCategory) {
                return
            }
            if (newAccount.showInSidebar) {
                model.reload()
            }
        }
    }
    /**
     * A change to the currency table re-runs update on every node and notifies the view, without
     * rebuilding the node list.
     */
    private val _currencyListener = object : CurrencyListener {
        override fun currencyTableModified(table: CurrencyTable?) {
            model.updateTree(true)
        }
    }
    private val _appEventListener = object : AppEventListener {
        override fun handleEvent(eventID: String) {
            // The checks use prefixes, so any event ID that starts with one of these strings
            // matches. Header state is written to settings before a save, and every node is
            // cleaned up when the file closes.
            if (eventID.startsWith("md:file:presave")) {
                model.saveHeaderState()
            }
            if (eventID.startsWith("md:file:closing")) {
                model.cleanup()
            }
        }
    }
    private val _memorizedItemListener: MemorizedItemListener = object : MemorizedItemListener {
        override fun memorizedReportRemoved(spec: ReportSpec?) {
            if (spec == null) {
                return
            }
            // A fresh ReportNode or GraphNode is built for the removed spec. removeNode on the
            // node list must treat it as equal to the node already shown. A spec without a
            // generator or report type, or of any other type, is ignored.
            val reportGenerator: ReportSpec.ReportGenerator = spec.getReportGenerator() ?: return
            val reportType: ReportSpec.Type = reportGenerator.getReportType() ?: return
            when (reportType) {
                ReportSpec.Type.TEXT -> model.updateAfterDelete(ReportNode(gui, spec))
                ReportSpec.Type.GRAPH -> model.updateAfterDelete(GraphNode(gui, spec))
                else -> {}
            }
        }

        override fun memorizedReportAdded(spec: ReportSpec?) {
            if (spec == null) {
                return
            }
            addMemorizedItemIfNew(spec)
        }

        override fun memorizedReportModified(spec: ReportSpec?) {
            // A modified report goes through the add path, so a spec that is now flagged
            // showInSidebar but not yet shown triggers a reload.
            memorizedReportAdded(spec)
        }

    }
    private val _preferencesListener: PreferencesListener = object : PreferencesListener {
        override fun preferencesUpdated() {
            // This uses the controller's reload rather than model.reload, so the current selection
            // is found again in the rebuilt tree.
            reload()
        }
    }
    private val budgetListener = object : BudgetListener {
        override fun budgetListModified(budgetList: BudgetList) {
        }

        override fun budgetAdded(budget: Budget) {
            // Adding or removing a budget changes which nodes exist, so the list is rebuilt. A
            // modified budget only needs the tree model refreshed.
            model.reload()
        }

        override fun budgetRemoved(budget: Budget) {
            model.reload()
        }

        override fun budgetModified(budget: Budget) {
            model.updateTreeModel()
        }
    }

    /**
     * The JvmName annotation makes Java callers see the getter as getGUI.
     */
    @get:JvmName("getGUI")
    val gui: PelnoviaGUI
        get() = mdGUI

    /**
     * The order matters. eventNotify uses the model as its event source, so the model must exist
     * first. The view is registered as a listener before updateTreeModel runs, so it receives the
     * first treeModelChanged event.
     */
    init {
        val book = mainPanel.book
        model = SideBarModel(this, book)
        eventNotify = SwingPropertyChangeSupport(model)
        view = SideBarView(this)

        val data: AccountBook = mainPanel.book
        eventNotify.addPropertyChangeListener(view)

        model.updateTreeModel()

        // attach ourselves as a listener
        mdGUI.main.addAppEventListener(_appEventListener)
        // Each registration here has a matching removal in cleanUp. A listener added here without
        // a removal there would outlive the sidebar.
        mdGUI.getPreferences().addListener(_preferencesListener)
        data.getMemorizedItems().addListener(_memorizedItemListener)
        data.getBudgets().addListener(budgetListener)
        data.addAccountListener(accountListener)
        data.getCurrencies().addCurrencyListener(_currencyListener)
    }

    val treeModel: TreeModel
        /**
         * retrieves the current tree model
         */
        get() = model.treeModel

    /**
     * Returns the sidebar view for the given split pane.
     */
    fun getView(parent: JSplitPane?): JPanel {
        return view.getView(parent)
    }

    fun cleanUp() {
        val book: AccountBook
        // When the panel has no book, this returns before any listener is removed, and
        // model.cleanup is skipped as well.
        book = mainPanel.getBook() ?: return

        mdGUI.main.removeAppEventListener(_appEventListener)
        mdGUI.getPreferences().removeListener(_preferencesListener)
        book.removeAccountListener(accountListener)
        book.getBudgets().removeListener(budgetListener)
        book.getMemorizedItems().removeListener(_memorizedItemListener)
        book.getCurrencies().removeCurrencyListener(_currencyListener)
        eventNotify.removePropertyChangeListener(view)
        model.cleanup()
    }

    fun removeNode(node: SBTreeNode?) {
        model.removeNode(node)
        // The node is also purged from the selection history, so neither selectedNode nor a later
        // fallback can return a node that has been removed.
        previousNodes.removeIf { it == node }
    }

    /**
     * The node list is rebuilt, and the previous selection is found again by searching the new
     * tree with ==. If no equal node is found, the view receives a null path.
     */
    fun reload() {
        val previousNode = selectedNode
        model.reload()
        if (previousNode != null) {
            view.selectNode(findNodeInTree(model.treeModel, previousNode))
        }
    }

    val homeNode: SBTreeNode
        get() = model.homeNode()

    fun addNodes(view: JPanel) {
        showAddDialog(view)
    }

    //  called every time the user has been viewing another panel, elsewhere
    //  in the UI, and we want to update our view to reflect the same panel
    fun selectedDetailChanged() {
        // The URI of the panel shown in the main area is matched to a node. Nothing happens if no
        // node matches or if that node is already selected. Otherwise it is selected as ordinary
        // in-place navigation, which pushes it onto the history.
        val uri = mainPanel.getVisiblePanel().getURI()
        val currentNode = selectedNode
        val nodeToSelect: SBTreeNode = model.nodeWithURI(uri) ?: return
        if (nodeToSelect == currentNode) {
            return
        }
        selectNode(nodeToSelect, false)
    }

    //  select the node in the sidebar
    fun selectNode(nodeInfo: SBTreeNode?, inSeparateWindow: Boolean) {
        val oldNode = selectedNode
        // Reselecting the current node in place does nothing. Opening a node in a separate window
        // always goes ahead, even if it is current.
        if (!inSeparateWindow && Misc.isEqual(oldNode, nodeInfo)) {
            // already selected
            return
        }
        // create the stack of nodes
        if (!inSeparateWindow) {
            // Nulls and copies of the target are popped off the top, leaving at least one entry,
            // so that revisits don't stack up duplicates. For example, with [home, A, null] and A
            // selected, both A and null are popped, leaving [home], and then A is pushed to give
            // [home, A].
            while (previousNodes.size > 1 && (previousNodes.peek() == null || Misc.isEqual(previousNodes.peek(), nodeInfo))) {
                previousNodes.pop()
            }
            previousNodes.push(nodeInfo)
        }
        // A null selection is still recorded, with null on top, and then the view's selection is
        // cleared.
        if (nodeInfo == null) {
            view.selectNode(null)
            return
        }
        // The node opens its own content, and the flag tells it whether that happens in a separate
        // window.
        nodeInfo.nodeWasSelected(this, inSeparateWindow)
        if (inSeparateWindow) {
            // we should reselect the previously selected node, since we did not navigate to this node
            if (Misc.isEqual(oldNode, nodeInfo)) {
                while (previousNodes.size > 1 && Misc.isEqual(previousNodes.peek(), nodeInfo)) {
                    previousNodes.pop()
                }
                val lastSelectedNode = if (previousNodes.isNotEmpty() && previousNodes.peek() != null && !Misc.isEqual(previousNodes.peek(), nodeInfo)) previousNodes.peek() else {
                    val homeNode: SBTreeNode = homeNode
                    previousNodes.push(homeNode)
                    homeNode
                }
                lastSelectedNode!!.nodeWasSelected(this, false)
                view.selectNode(findNodeInTree(model.treeModel, lastSelectedNode))
            }
        } else {
            val path = findNodeInTree(model.treeModel, nodeInfo)
            view.selectNode(path)
        }
    }

    /**
     * This is null both when the history is empty and when its top entry is null.
     */
    val selectedNode: SBTreeNode?
        get() = if (previousNodes.isNotEmpty()) previousNodes.peek() else null

    /**
     * The dialog only allows adding nodes. It is given the current nodes, and its result is read
     * as soon as setVisible returns.
     */
    private fun showAddDialog(parent: JPanel) {
        val currentNodes = model.currentNodes
        val dlg = AddRemoveSideBarDialog(mainPanel.mainFrame, mdGUI, model.data, currentNodes, AddRemoveDialog.AddRemoveMode.ONLY_ADD, "add_sidebar_dlg_title")
        dlg.loadData()
        dlg.setHeadersAreSpecial(true)
        dlg.pack()
        dlg.setLocationRelativeTo(parent)
        dlg.setVisible(true)
        if (dlg.getResult() == JOptionPane.OK_OPTION) {
            // mark the items that were added
            for (newNode: SBTreeNode? in dlg.getSelectedNodes()) {
                // A null node, or a node with no represented object, is skipped. Any other node
                // has its object flagged so that the rebuild includes it.
                newNode?.getRepresentedObject()?.setShowInSidebar(true) ?: continue
            }
            // Header state must be saved before reload. The reload ends in updateTree, which loads
            // header state back from settings and would otherwise overwrite the current state with
            // older values.
            model.saveHeaderState()
            model.reload()
        }
        dlg.cleanUp()
    }

    fun notifyTreeUpdated() {
        // Both values are null, but PropertyChangeSupport still delivers the event, because it
        // drops an event only when old and new are non-null and equal.
        eventNotify.firePropertyChange("updateTreeView", null, null)
    }

    fun findNodeInTree(model: TreeModel, searchNode: SBTreeNode): TreePath? {
        // The root must be a HeaderNode, or the cast throws. The root is never a match itself, so
        // the returned path always starts at the root.
        val searchRoot = model.root as HeaderNode
        val rootPath = TreePath(searchRoot)
        return searchTreeRecursively(searchNode, searchRoot, rootPath)
    }

    // depth-first search for the node below the given header
    private fun searchTreeRecursively(searchNode: SBTreeNode, searchRoot: HeaderNode, treePath: TreePath): TreePath? {
        // Only header nodes are descended into. Any other node is compared with ==, and the first
        // match found in child order wins.
        val enumeration = searchRoot.children()
        while (enumeration.hasMoreElements()) {
            val currentNode: SBTreeNode = enumeration.nextElement() as SBTreeNode
            if (currentNode is HeaderNode) {
                val childPath = treePath.pathByAddingChild(currentNode)
                val itemPath = searchTreeRecursively(searchNode, currentNode, childPath)
                // if we found it, or it anywhere below the header, then return it,
                // otherwise we will continue to search other nodes in the tree
                if (itemPath != null) {
                    return itemPath
                }
            } else if (searchNode == currentNode) {
                return treePath.pathByAddingChild(currentNode)
            }
        }
        return null
    }

    fun addMemorizedItemIfNew(spec: ReportSpec) {
        val reportGenerator: ReportSpec.ReportGenerator = spec.getReportGenerator() ?: return
        val reportType: ReportSpec.Type = reportGenerator.getReportType() ?: return
        val newNode: SBTreeNode
        when (reportType) {
            ReportSpec.Type.TEXT -> newNode = ReportNode(mdGUI, spec)
            ReportSpec.Type.GRAPH -> newNode = GraphNode(mdGUI, spec)
        }
        // The reload happens only when the spec should be shown and no equal node is already among
        // the removable nodes. This stops repeated add or modify events from rebuilding the list
        // each time.
        if (spec.showInSidebar && !model.removableNodes.contains(newNode)) {
            reload()
        }
    }
}

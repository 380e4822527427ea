package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringEncodingException
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.graphtool.ReportComparator
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.RemindersNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType
import java.util.Comparator
import kotlin.jvm.JvmOverloads

/**
 * Holds the sidebar both as a tree under rootHeader and as the flat nodes list, which contains
 * every attached header and item. currentItems shows only flagged items, while allPossibleItems
 * also lists unflagged accounts, budgets, graphs and reports.
 */
class SidebarNodeList @JvmOverloads constructor(
    val book: AccountBook,
    val mdGUI: PelnoviaGUI,
    val listType: NodeListType = NodeListType.currentItems
) {
    /**
     * The root is created eagerly because addNode and the header lookups compare against it by
     * identity.
     */
    val rootHeader = HeaderNode(this.mdGUI, this.book, SideBarNodeType.ROOT, 0)
    val nodes: MutableList<SBTreeNode> = mutableListOf()

    /**
     * Lazy, so each node or header exists only once it is first reached through addNode and is the
     * same instance on every later reload.
     */
    val homePageNode: HomePageNode by lazy { HomePageNode(this.mdGUI, this.book) }
    val remindersNode: RemindersNode by lazy { RemindersNode(this.mdGUI, this.book) }
    val bankHeader: HeaderNode by lazy { HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.BANK.code()) }
    val creditCardHeader: HeaderNode by lazy { HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.CREDIT_CARD.code()) }
    val investHeader: HeaderNode by lazy { HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.INVESTMENT.code()) }
    val assetHeader: HeaderNode by lazy { HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.ASSET.code()) }
    val liabilityHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.LIABILITY.code()) }
    val loanHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.ACCOUNT, Account.AccountType.LOAN.code()) }
    val incomeHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.INCOME, Account.AccountType.INCOME.code()) }
    val expenseHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.EXPENSE, Account.AccountType.EXPENSE.code()) }
    val budgetHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.BUDGET, -1) }
    val graphsReportsHeader:HeaderNode by lazy {  HeaderNode(this.mdGUI, this.book, SideBarNodeType.REPGRAPH, -1) }
    /**
     * Graphs and reports are pre-sorted with this comparator before insertion, separately from
     * NodeComparator.
     */
    val graphReportComparator: ReportComparator = ReportComparator(mdGUI.getResources())


    init {
        // Run this only once so if they delete nodes it doesn't automatically
        // come back
        if (this.listType == NodeListType.currentItems) {
            // Migration runs before reloadNodes because it only sets showInSidebar flags, which
            // the reload then reads to decide what appears.
            this.migrateFromPre2024Configuration()
        }
        this.reloadNodes()
    }

    /**
     * This includes the visible header nodes, not only the items under them.
     */
    val count: Int
        get() = this.nodes.size

//  ******************************************************************************
//  *                       Migration functions                                  *
//  ******************************************************************************
    // To ease migration our serialization layer reuses the log structure for
    // the old sidebar stored on the LocalStorage. This is why the names are so
    // confusing
    private fun migrateFromPre2024Configuration() {
        val storage = book.localStorage ?: return
        // Note: we always persist this setting as TRUE. So if the user reverts their
        // file back to a version prior to 2024 we won't have to deal with these
        // mismatched settings
        val hasMigrated = storage.getBoolean(MIGRATED_NODES_2024_SETTINGS_KEY)
        if (hasMigrated == true) return
        // removed nodes
        // Note: We have extra checks in here because depending on when the user
        // last saved their file we may not have either string. So if that is
        // the case then just mark the settings migrated and continue on.
        var hasChanges = false
        var numRemoved = 0
        var numAdded = 0

        val removedNodeSettings = storage.getStringWithDefault(REMOVED_NODES_SETTINGS_KEY, "")
        val addedNodeSettings = storage.getStringWithDefault(ADDED_NODES_SETTINGS_KEY, "")
        // When neither legacy string is present, there is nothing to migrate, so the flag is set
        // and saved at once to stop later runs from re-checking.
        if (removedNodeSettings.isBlank() && addedNodeSettings.isBlank()) {
            // don't do the migration just mark it as done
            storage.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            storage.save()
            return
        }

        // We made it here, so walk through the settings and migrate them
        if (!removedNodeSettings.isBlank()) {
            val nodeStr = StreamTable()
            try {
                nodeStr.readFrom(removedNodeSettings)
            } catch (e: java.lang.Exception) {
                AppDebug.ALL.log("Error parsing removed nodes table", e)
            }
            // If readFrom threw, nodeStr may hold nothing, and isNullOrEmpty below covers a null
            // or empty list.
            val nodeData = nodeStr.getStrList(NODES_KEY)

            if (!nodeData.isNullOrEmpty()) {
                for (nodeSettings in nodeData) {
                    val removedNode = loadMigratedNodeFromSettings(this.mdGUI, this.book, nodeSettings)
                    // A null result is skipped silently here; only nodes without a represented
                    // object are logged.
                    if (removedNode != null) {
                        val syncItem = removedNode.representedObject
                        if (syncItem != null) {
                            syncItem.showInSidebar = false
                            hasChanges = true
                            numRemoved++
                        } else {
                            AppDebug.ALL.log("Unable to migrate removed node from legacy sidebar settings: $nodeSettings")
                        }
                    }
                }
            }
        }

        if (!addedNodeSettings.isBlank()) {
            val nodeStr = StreamTable()
            try {
                nodeStr.readFrom(addedNodeSettings)
            } catch (ignore: StringEncodingException) {
                // Only StringEncodingException is caught here, unlike the removed-nodes block,
                // which catches any Exception. After a caught failure the partially read table is
                // still queried.
                ignore.printStackTrace() // @TODO: Log this, but CONTINUE!
            }

            val nodeData = nodeStr.getStrList(NODES_KEY)
            if (!nodeData.isNullOrEmpty()) {
                for (nodeSettings in nodeData) {
                    val newNode = loadMigratedNodeFromSettings(this.mdGUI, this.book, nodeSettings)
                    if (newNode != null) {
                        val syncItem = newNode.representedObject
                        // Unlike the removed-nodes loop, a resolved node whose represented object
                        // is null is still counted as added and marks hasChanges.
                        syncItem?.showInSidebar = true
                        hasChanges = true
                        numAdded++
                    } else {
                        AppDebug.ALL.log("Unable to migrate added node from legacy sidebar settings: $nodeSettings")
                    }
                }
            }
        }

        // The migrated flag is saved only when something was applied. If the legacy strings are
        // present but no entry resolves, the flag stays unset and the migration runs again on the
        // next load.
        if (hasChanges) {
            AppDebug.ALL.log { "Migrated sidebar settings. Added: $numAdded and removed: $numRemoved items" }
            storage.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            storage.save()
        }
    }

    private fun addNode(node: SBTreeNode): HeaderNode {
        val header: HeaderNode

        if (node.isTopLevelNode) {
            // it's easier to let the node tell us what it's header should be
            // than to try to determine here
            header = this.rootHeader
        } else if (node is HeaderNode) {
            header = this.rootHeader
        } else when (node.childType) {
            // Nodes whose childType is ACCOUNT, CATEGORY, INCOME or EXPENSE must be AccountNode
            // instances, or this cast throws ClassCastException.
            SideBarNodeType.ACCOUNT -> header = this.accountHeader((node as AccountNode))
            SideBarNodeType.CATEGORY -> header = this.accountHeader((node as AccountNode))
            SideBarNodeType.INCOME -> header = this.accountHeader((node as AccountNode))
            SideBarNodeType.EXPENSE -> header = this.accountHeader((node as AccountNode))
            SideBarNodeType.HOME_PAGE -> header = this.rootHeader
            SideBarNodeType.REMINDERS -> header = this.rootHeader
            SideBarNodeType.BUDGET -> header = this.budgetHeader
            SideBarNodeType.REPORT -> header = this.graphsReportsHeader
            SideBarNodeType.GRAPH -> header = this.graphsReportsHeader
            SideBarNodeType.REPGRAPH -> header = this.graphsReportsHeader
            SideBarNodeType.ROOT -> header = this.rootHeader
            SideBarNodeType.HEADER -> header = this.rootHeader
        }

        // A header joins the tree only when its first child is added, so empty sections never
        // appear. The contains check keeps a header from being added to rootHeader and nodes
        // twice.
        if (this.rootHeader != header && !this.nodes.contains(header)) {
            // add header to top level root node
            // This is actually going to show the header node in the tree
            // We make sure not to add duplicate headers
            this.rootHeader.add(header)
            // we have been storing the nodes separate from the underlying jtree structure
            this.nodes.add(header)
        }

        header.add(node)
        this.nodes.add(node)

        return header
    }

    /**
     * SECURITY accounts share the investment header, and ROOT accounts go directly under
     * rootHeader.
     */
    private fun accountHeader(node: AccountNode): HeaderNode {
        // determine which header we should actually add this node too.
        return when (node.account.accountType) {
            Account.AccountType.ROOT -> this.rootHeader
            Account.AccountType.INCOME -> this.incomeHeader
            Account.AccountType.EXPENSE -> this.expenseHeader
            Account.AccountType.BANK -> this.bankHeader
            Account.AccountType.CREDIT_CARD -> this.creditCardHeader
            Account.AccountType.ASSET -> this.assetHeader
            Account.AccountType.LIABILITY -> this.liabilityHeader
            Account.AccountType.LOAN -> this.loanHeader
            Account.AccountType.INVESTMENT -> this.investHeader
            Account.AccountType.SECURITY -> this.investHeader
        }
    }

    fun reloadNodes() {
        // Header nodes are created lazily once and reused across reloads, so their old children
        // must be detached here, before the nodes list that reaches them is cleared; otherwise
        // stale nodes would stay under the headers.
        this.rootHeader.removeAllChildren()

        for (node in this.nodes) {
            if (node is HeaderNode) {
                node.removeAllChildren()
            }
        }
        this.nodes.clear()

        // add the top level home and remineders nodes
        this.addNode(this.homePageNode)
        this.addNode(this.remindersNode)

        // add accounts. Categories next
        val accountIter = AccountUtil.getAccountIterator(this.book)
        while (accountIter.hasNext()) {
            val account = accountIter.next() as Account
            val aType = account.accountType
            if (getAllowInSidebar(aType) && !aType.isCategory) {
                if (listType == NodeListType.allPossibleItems || account.showInSidebar) {
                    this.addNode(AccountNode(this.mdGUI, account))
                }
            }
        }
        // This is a second pass over the same accounts, so every category follows all accounts in
        // nodes. Categories ignore allPossibleItems and appear only when showInSidebar is set.
        val catIter = AccountUtil.getAccountIterator(this.book)
        while (catIter.hasNext()) {
            val account = catIter.next() as Account
            val aType = account.accountType
            if (getAllowInSidebar(aType) && aType.isCategory) {
                // only add if a user requested
                if (account.showInSidebar) {
                    this.addNode(AccountNode(this.mdGUI, account))
                }
            }
        }
        // budgets
        for (budget in this.book.budgets.allBudgets) {
            // only add if a user requested
            if (listType == NodeListType.allPossibleItems || budget.showInSidebar) {
                this.addNode(BudgetNode(this.mdGUI, budget))
            }
        }
        // graphs
        for (info in this.book.memorizedItems.graphs.sortedWith(graphReportComparator)) {
            // only add if a user requested
            if (listType == NodeListType.allPossibleItems || info.showInSidebar) {
                val node = GraphNode(this.mdGUI, info)
                this.addNode(node)
            }
        }
        // reports
        for (info in this.book.memorizedItems.reports.sortedWith(graphReportComparator)) {
            // only add if a user requested
            if (listType == NodeListType.allPossibleItems || info.showInSidebar) {
                val node = ReportNode(this.mdGUI, info)
                this.addNode(node)
            }
        }
        // NodeComparator orders by type sortOrder, then subtype, then the node's own comparison.
        this.rootHeader.sortChildren(NodeComparator())

    }

    /**
     * Return true if we are removing a real sidebar object, as opposed to one of the default root, header
     */
    fun removeNode(nodeToDelete: SBTreeNode, markAsRemoved: Boolean = true): Boolean {
        // The node is not detached from the tree or the nodes list here; only the flag changes,
        // and reloadNodes rebuilds from the flags. Headers and the root have no represented
        // object, so they return false. With markAsRemoved false this only reports the current
        // flag.
        var wasRemoved = false
        val obj = nodeToDelete.representedObject
        if (obj != null) {
            wasRemoved = obj.showInSidebar
            if (markAsRemoved) {
                obj.showInSidebar = false
            }
        }
        return wasRemoved
    }

    /**
     * Ties at every level return 0 and are logged, so equal nodes keep whatever order the sort
     * leaves them in.
     */
    private class NodeComparator : Comparator<SBTreeNode> {
        override fun compare(left: SBTreeNode, right: SBTreeNode): Int {
            // compare by type sort order
            var cmp = left.childType.sortOrder.compareTo(right.childType.sortOrder)
            if (cmp != 0) return cmp
            // by subtype next
            cmp = left.childSubType.compareTo(right.childSubType)
            if (cmp != 0) return cmp
            // Finally it goes to the node itself. This will take care of
            // putting up top the headers at the top level
            cmp = left.compareNode(right)
            if (cmp != 0) return cmp

            AppDebug.DEBUG.log { "Sidebar nodes '$left' and '$right' seem to be equivalent when sorting!" }
            return 0
        }
    }


    companion object {
        /**
         * These three keys live in the book's local storage. The first two hold legacy StreamTable
         * strings, each with a NODES_KEY string list.
         */
        const val REMOVED_NODES_SETTINGS_KEY = "gui.sourceList_remnodes"
        const val ADDED_NODES_SETTINGS_KEY = "gui.sourceList_addnodes"
        const val MIGRATED_NODES_2024_SETTINGS_KEY = "gui.sourceList_migrated2024"

        /**
         * These are field names inside the individual legacy node StreamTables.
         */
        const val HEADER_SETTINGS_KEY = "gui.sourceList_headers"
        const val NODE_TYPE_KEY = "NodeType"
        const val ACCOUNT_TYPE_KEY = "acctType"
        const val ACCOUNT_ID_KEY = "acctId"
        const val BUDGET_ID_KEY = "bdgtId"
        const val REPGRAPH_ID_KEY = "rptId"
        const val REPGRAPH_URL_KEY = "rptURL"

        const val REPGRAPH_NAME_KEY = "rptName"
        const val REPGRAPH_MEMORIZED_KEY = "memorized"
        const val HEADER_TYPE_KEY = "hdrType"
        const val HEADER_SUBTYPE_KEY = "subType"
        const val HEADERS_KEY = "heads"
        const val NODES_KEY = "nodes"

        /**
         * Rebuilds one node from a single legacy StreamTable string. Returns null on a parse
         * error, an unknown type or a missing account, budget or report.
         */
        private fun loadMigratedNodeFromSettings(mdGui: PelnoviaGUI, book: AccountBook,
                                                 nodeSettings: String): SBTreeNode? {
            val nodeStr = StreamTable()
            try {
                nodeStr.readFrom(nodeSettings)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace() // @TODO: Log this, but CONTINUE!
                return null
            }
            // Entries without a NodeType cannot be mapped to any node, so they are dropped.
            val type = nodeStr[NODE_TYPE_KEY] as String? ?: return null
            val nodeType = SideBarNodeType.fromString(type)
            if (nodeType == SideBarNodeType.ACCOUNT || nodeType == SideBarNodeType.INCOME || nodeType == SideBarNodeType.EXPENSE
                    || nodeType == SideBarNodeType.CATEGORY) {
                // if new format, we can just do an account number lookup
                val acctID = nodeStr.getInt(ACCOUNT_ID_KEY, -1)
                // A missing acctId reads as the -1 default. Any negative id falls through to the
                // final null return.
                if (acctID >= 0) {
                    val account = book.getAccountByNum(acctID) ?: return null // @TODO: Log this?

                    return AccountNode(mdGui, account)
                }
            } else if (nodeType == SideBarNodeType.BUDGET) {
                val budIDStr = nodeStr.getStr(BUDGET_ID_KEY, "")
                // An empty or missing budget key falls through to the null return.
                if (budIDStr != null && budIDStr.length > 0) {
                    val budget = book.budgets.getBudgetWithKey(budIDStr)
                    if (budget != null) {
                        return BudgetNode(mdGui, budget)
                    }
                }
            } else if (nodeType == SideBarNodeType.GRAPH) {
                // nodes for graph lists will have a uuid. See if we can find the report
                // from the account book. If so, create a new node for that report
                // type and add it to the list.
                var needsSearch = true
                // Once the uuid resolves to a ReportSpec, the legacy search is skipped even when
                // that spec has no reportGenerator. In that case the method returns null rather
                // than falling back.
                val uuid = nodeStr.getStr("uuid", null)
                if (uuid != null) {
                    val spec = book.getItemForID(uuid)
                    if (spec != null) {
                        val info = spec as? ReportSpec
                        if (info != null) {
                            // we have already upgraded this spec to a graph so
                            // we will never need to search
                            needsSearch = false
                            // make sure the URL is valid
                            if (info.reportGenerator != null) {
                                // we found the node so add it
                                return GraphNode(mdGui, info)
                            }
                        }
                    }
                }
                if (needsSearch) {
                    // try to load based on the report URI. We might need
                    val idOrClass = nodeStr.getStr(REPGRAPH_ID_KEY, "")
                    // The id is checked only for presence; the lookup itself uses the stored url,
                    // name and memorized flag.
                    if (idOrClass != null && idOrClass.length > 0) {
                        // this is an older version of the user file where the
                        // nodes are based on either a class name (most built in
                        // true graphs) or a URL/ID to a file. Also reports we
                        // migrated will be a class name, but never a graph
                        val url = nodeStr.getStr(REPGRAPH_URL_KEY, "")
                        val name = nodeStr.getStr(REPGRAPH_NAME_KEY, "")
                        val memo = nodeStr.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        val info = GraphReportGenerator.findOrMakeReportInfo(book, name, url, memo)
                        if (info != null) {
                            // we found the node so add it
                            return GraphNode(mdGui, info)
                        }
                    }
                }
            } else if (nodeType == SideBarNodeType.REPORT) {
                // nodes for report lists will have a uuid. See if we can find the report
                // from the account book. If so, create a new node for that report
                // type and add it to the list.
                var needsSearch = true
                // This mirrors the GRAPH branch but builds a ReportNode from the same lookups.
                val uuid = nodeStr.getStr("uuid", null)
                if (uuid != null) {
                    val spec = book.getItemForID(uuid)
                    if (spec != null) {
                        val info = spec as? ReportSpec
                        if (info != null) {
                            // we have already upgraded this spec to a graph so
                            // we will never need to search
                            needsSearch = false
                            if (info.reportGenerator != null) {
                                // we found the node so add it
                                return ReportNode(mdGui, info)
                            }
                        }
                    }
                }
                if (needsSearch) {
                    // try to load based on the report URI. We might need
                    val idOrClass = nodeStr.getStr(REPGRAPH_ID_KEY, "")
                    if (idOrClass != null && idOrClass.length > 0) {
                        // this is an older version of the user file where the
                        // nodes are based on either a class name (most built in
                        // true graphs) or a URL/ID to a file. Also reports we
                        // migrated will be a class name, but never a graph
                        val url = nodeStr.getStr(REPGRAPH_URL_KEY, "")
                        val name = nodeStr.getStr(REPGRAPH_NAME_KEY, "")
                        val memo = nodeStr.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        val info = GraphReportGenerator.findOrMakeReportInfo(book, name, url, memo)
                        if (info != null) {
                            // we found the node so add it
                            return ReportNode(mdGui, info)
                        }
                    }
                }
            }

            // if we made it here then the node wasn't found, so continue
            // @TODO: Log this?
            return null
        }
    }
}

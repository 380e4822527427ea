/*
 * Builds and maintains a two-level sidebar tree for an AccountBook: a root HeaderNode holds fixed
 * nodes and per-type headers, and each header holds item nodes for accounts, categories, budgets,
 * graphs and reports. Construction may first move legacy added/removed node lists into each item's
 * showInSidebar flag, then reloadNodes rebuilds the tree by sending every node through addNode,
 * which picks its header and records both in the flat nodes list. After a rebuild, header expanded
 * states are restored from the book's local storage, and saveHeadersToSettings writes them back.
 * listType decides whether hidden accounts, budgets, graphs and reports are included.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringEncodingException
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.RemindersNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType

/**
 * The init block runs migration and a full reload, so the book and GUI must be usable as soon as
 * this object is constructed.
 */
class SidebarNodeList @JvmOverloads constructor(
    /**
     * [AccountBook] object to use for constructing the sidebar item list.
     */
    val book: AccountBook,
    /**
     * [PelnoviaGUI] object to use to access preference settings
     */
    val mdGUI: PelnoviaGUI,
    /**
     * Designates what to list in the source list.
     *
     * Should be one of the following types:
     * > [NodeListType.currentItems], [NodeListType.allPossibleItems]
     */
    val listType: NodeListType = NodeListType.currentItems)
{
    /**
     * Root [HeaderNode] used as the root for the TreeModel.
     */
    val rootHeader = HeaderNode(mdGUI, SideBarNodeType.ROOT, 0)
    /**
     * Flat record of every node placed by addNode, including each header attached under rootHeader
     * but never rootHeader itself; reloadNodes clears and refills it.
     */
    val nodes = mutableListOf<SBTreeNode>()

    /**
     * Headers are counted along with items, so one bank account shown under its header adds two to
     * the count.
     */
    fun getCount(): Int {
        return nodes.size
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    // SidebarNodeList Logic
    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Lazily created fixed nodes and the headers that group the items of each type.
     */
	val homePageNode: HomePageNode by lazy {
	    HomePageNode(mdGUI, book)
	}
    val remindersNode: RemindersNode by lazy {
	    RemindersNode(mdGUI)
	}
	val bankHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.BANK.code)
	}
	val creditCardHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.CREDIT_CARD.code)
	}
	val investHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.INVESTMENT.code)
	}
	val assetHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.ASSET.code)
	}
	val liabilityHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.LIABILITY.code)
	}
	val loanHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.ACCOUNT, Account.AccountType.LOAN.code)
	}
	val incomeHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.INCOME, Account.AccountType.INCOME.code)
	}
	val expenseHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.EXPENSE, Account.AccountType.EXPENSE.code)
	}
	val budgetHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.BUDGET, -1)
	}
	val graphsReportsHeader: HeaderNode by lazy {
	    HeaderNode(mdGUI, SideBarNodeType.REPGRAPH, -1)
	}

    /**
     * Migrates the legacy sidebar settings when listing the current items,
     * then loads the nodes.
     */
    init {
        // An allPossibleItems list never migrates or writes the migration flag; only the
        // current-items list does.
        if (NodeListType.currentItems == listType) {
            migrateFromPre2024Configuration()
        }
        // Reloading after migration lets the showInSidebar flags just set decide which nodes
        // appear.
        reloadNodes()
    }

    /**
     * Runs at most until the migration flag is stored. The flag is stored when both legacy strings
     * are blank, or when at least one node was migrated; if legacy data exists but nothing could
     * be migrated, the flag stays unset and the work is retried on the next construction.
     */
    private fun migrateFromPre2024Configuration() {
        val storage = book.localStorage ?: return
        if (storage.getBoolean(MIGRATED_NODES_2024_SETTINGS_KEY) == true) { return }
        val removedStr = storage.getStringWithDefault(REMOVED_NODES_SETTINGS_KEY, "")
        val addedStr = storage.getStringWithDefault(ADDED_NODES_SETTINGS_KEY, "")
        if (removedStr.isBlank() && addedStr.isBlank()) {
            storage.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            storage.save()
            return
        }
        var migrated = false
        var numRemoved = 0
        var numAdded = 0
        // Removed entries are applied before added ones, so an item listed in both ends with
        // showInSidebar set to true.
        if (!removedStr.isBlank()) {
            val removedNodesTable = StreamTable()
            // A parse failure is printed and processing goes on with whatever the table holds
            // after the failed read.
            try {
                removedNodesTable.readFrom(removedStr)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace()
            }
            val nodeData = removedNodesTable.getStrList(NODES_KEY)
            if (nodeData.isNotEmpty()) {
                for (nodeSettings in nodeData) {
                    // A null result from the loader is skipped silently; only a resolved node
                    // without a represented object is logged.
                    loadMigratedNodeFromSettings(mdGUI, book, nodeSettings)?.let {
                        // A node needs a represented object to carry the hidden flag, so one
                        // without it is logged and not counted.
                        if (it.getRepresentedObject() != null) {
                            it.getRepresentedObject()?.setShowInSidebar(false)
                            migrated = true
                            numRemoved += 1
                        } else {
                            println("Unable to migrate removed node from legacy sidebar settings: $nodeSettings")
                        }
                    }
                }
            }
        }
        if (!addedStr.isBlank()) {
            val addedNodesTable = StreamTable()
            try {
                addedNodesTable.readFrom(addedStr)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace()
            }
            val nodeData = addedNodesTable.getStrList(NODES_KEY)
            if (nodeData.isNotEmpty()) {
                for (nodeSettings in nodeData) {
                    // In this pass a node counts as migrated even when its represented object is
                    // null, because the flag call is skipped rather than the count.
                    val newNode = loadMigratedNodeFromSettings(mdGUI, book, nodeSettings)
                    if (newNode != null) {
                        newNode.getRepresentedObject()?.setShowInSidebar(true)
                        migrated = true
                        numAdded += 1
                    } else {
                        println("Unable to migrate added node from legacy sidebar settings: $nodeSettings")
                    }
                }
            }
        }
        // Storage is written only when something changed, which keeps the migration flag unset if
        // every entry failed to resolve.
        if (migrated) {
            AppDebug.ALL.log { "Migrated legacy sidebar settings: $numAdded added, $numRemoved removed" }
            storage.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            storage.save()
        }
    }

    /**
     * Returns with no change when the book has no local storage or the stored header string cannot
     * be parsed. Only HeaderNode children directly under rootHeader are visited, so it must run
     * after the headers are attached.
     */
    fun loadHeadersFromSettings() {
        val storage = book.localStorage ?: return
        val headerSettings = StreamTable.readFrom(storage.getString(HEADER_SETTINGS_KEY)) ?: return
        val headerData = headerSettings.getStrList(HEADERS_KEY)
		for (currentNode in rootHeader.children()) {
            if (currentNode is HeaderNode) {
                updateHeaderExpandedSetting(headerData, currentNode)
            }
        }
	}

    /**
     * Scans the stored entries in order and applies the first one whose type parses and whose
     * subtype matches this header, then stops. Entries with no subtype are skipped via the
     * MIN_VALUE sentinel, a missing expanded value defaults to true, and a header with no matching
     * entry keeps its current state.
     */
    private fun updateHeaderExpandedSetting(headerData: Array<String>, headerNode: HeaderNode) {
        for (headerSetting in headerData) {
            StreamTable.readFrom(headerSetting)?.let { settings ->
                (settings.get(HEADER_TYPE_KEY) as? String)?.let { typeString ->
                    SideBarNodeType.fromString(typeString)?.let { type ->
                        val marker = Int.MIN_VALUE
                        val subType = settings.getInt(HEADER_SUBTYPE_KEY, marker)
                        val expanded = settings.getBoolean(HEADER_EXPANDED_KEY, true)
                        if (subType != marker && headerNode.hasTypes(type, subType)) {
                            headerNode.setExpanded(expanded)
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * The when has no else branch, so every AccountType must be listed. SECURITY shares the
     * investment header and ROOT maps to rootHeader itself.
     */
    private fun accountHeader(node: AccountNode): HeaderNode {
	    return when (node.account.accountType) {
	        Account.AccountType.ROOT -> rootHeader
	        Account.AccountType.BANK -> bankHeader
	        Account.AccountType.CREDIT_CARD -> creditCardHeader
	        Account.AccountType.INVESTMENT, Account.AccountType.SECURITY -> investHeader
	        Account.AccountType.ASSET -> assetHeader
	        Account.AccountType.LIABILITY -> liabilityHeader
	        Account.AccountType.LOAN -> loanHeader
            Account.AccountType.EXPENSE -> expenseHeader
            Account.AccountType.INCOME -> incomeHeader
	    }
	}

    /**
     * Top-level nodes and headers go straight under rootHeader; all others are routed by
     * childType, and unlisted types also fall back to rootHeader. Returns the header the node was
     * placed under.
     */
    fun addNode(node: SBTreeNode): HeaderNode {
		val header = if (node.isTopLevelNode()) {
		        rootHeader
		    } else if (node is HeaderNode) {
		        rootHeader
		    } else {
                when (node.childType) {
                    SideBarNodeType.ROOT, SideBarNodeType.HEADER -> rootHeader
                    // Nodes with these child types must be AccountNode instances, or the cast
                    // throws ClassCastException.
                    SideBarNodeType.ACCOUNT, SideBarNodeType.CATEGORY,
                    SideBarNodeType.INCOME, SideBarNodeType.EXPENSE -> accountHeader(node as AccountNode)
                    SideBarNodeType.HOME_PAGE -> rootHeader
                    SideBarNodeType.BUDGET -> budgetHeader
                    SideBarNodeType.REPGRAPH, SideBarNodeType.REPORT, SideBarNodeType.GRAPH -> graphsReportsHeader
                    SideBarNodeType.REMINDERS -> rootHeader
                    else -> rootHeader
                }
            }
        // A header is attached and recorded only the first time a node is routed to it. For
        // example, two bank accounts add bankHeader once and each account once, so nodes grows by
        // three.
        if ((rootHeader != header) && !nodes.contains(header)) {
            rootHeader.add(header)
            nodes.add(header)
        }
        header.add(node)
        nodes.add(node)
        return header
	}

    /**
     * Overwrites the whole stored header value with one settings string per HeaderNode currently
     * in nodes, so stored state for headers not present now is dropped.
     */
    fun saveHeadersToSettings() {
        val storage = book.localStorage ?: return
        val headerSettings = arrayListOf<String>()
        rootHeader.children()
        // Headers are taken from the flat list, which holds every attached header and excludes
        // rootHeader, so the root's own state is not saved.
        for (currentNode in nodes) {
            if (currentNode !is HeaderNode) { continue }
            headerSettings.add(currentNode.settings)
        }
        val settings = StreamTable()
        settings.setField(HEADERS_KEY, headerSettings.toTypedArray())
        storage.put(HEADER_SETTINGS_KEY, settings.writeToString())
        storage.save()
	}

    ///////////////////////////////////////////////////////////////////////////////
    // Convenience Method(s)
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Rebuilds the sidebar node list based on the NodeListType of [listType].
     * [NodeListType.currentItems] will only add those items that are set to be
     * shown in the sidebar. [NodeListType.allPossibleItems] will add all accounts,
     * budgets, graphs and reports even if not previously shown; categories are
     * only added when set to be shown.
     */
	fun reloadNodes() {
        // Children are cleared from the root and from every known header before the list is
        // emptied, because the cached header instances are reused and would otherwise keep the old
        // children when added again.
        rootHeader.removeAllChildren()
        for (node in nodes) {
            (node as? HeaderNode)?.removeAllChildren()
        }
        nodes.clear()
        // Nodes are added in this order: fixed nodes, non-category accounts, categories, budgets,
        // graphs, then reports.
        addNode(homePageNode)
		addNode(remindersNode)
        // Non-category accounts come first and follow listType; the second pass adds categories
        // only after all other accounts have been placed.
        for (iter in AccountUtil.getAccountIterator(book)) {
			val account = iter as Account
			val accountType = account.accountType
			if (getAllowInSidebar(accountType) &&
				!accountType.isCategory &&
				((NodeListType.allPossibleItems == listType) || account.showInSidebar)
			) {
				addNode(AccountNode(mdGUI, account))
			}
		}
        for (iter in AccountUtil.getAccountIterator(book)) {
			val account = iter as Account
			val accountType = account.accountType
			if (getAllowInSidebar(accountType) && accountType.isCategory && account.showInSidebar) {
				addNode(AccountNode(mdGUI, account))
			}
		}
        for (budget in book.budgets.allBudgets) {
            if (NodeListType.allPossibleItems == listType || budget.showInSidebar) {
                addNode(BudgetNode(mdGUI, budget))
            }
        }
        for  (graph in book.memorizedItems.allGraphs) {
            if (NodeListType.allPossibleItems == listType || graph.showInSidebar) {
                // The resource name is written onto the book's graph object itself, not only onto
                // the sidebar node.
                if (!graph.isMemorized) {
                    graph.name = mdGUI.resources.getString(graph)
                }
                addNode(GraphNode(mdGUI, graph))
            }
        }
        for  (report in book.memorizedItems.allReports) {
            if (NodeListType.allPossibleItems == listType || report.showInSidebar) {
                if (!report.isMemorized) {
                    report.name = mdGUI.resources.getString(report)
                }
                addNode(ReportNode(mdGUI, report))
            }
        }
        // Expanded states are restored last, when every header in use is already attached under
        // rootHeader.
        loadHeadersFromSettings()
	}

    /**
     * Orders nodes by parent when both parents exist and neither is the reports/graphs header;
     * otherwise it orders by childType sortOrder. Ties fall through to childSubType and then
     * compareNode.
     */
    private class NodeComparator : Comparator<SBTreeNode> {

            override fun compare(node0: SBTreeNode, node1: SBTreeNode): Int {
                val parent0 = node0.getParent()
                val parent1 = node1.getParent()
                var result = if (parent0 != null && SideBarNodeType.REPGRAPH != parent0.getHeaderKey() &&
                                 parent1 != null && SideBarNodeType.REPGRAPH != parent1.getHeaderKey()) {
                                 parent0.compareTo(parent1)
                             } else {
                                 node0.childType.sortOrder - node1.childType.sortOrder
                             }
                if (result != 0) { return result }
                result = node0.childSubType - node1.childSubType
                if (result != 0) { return result }
                result = node0.compareNode(node1)
                return result
            }
        }

    /**
     * Hides the represented object by clearing its showInSidebar flag and returns true only if it
     * was shown before. The node stays in the tree and in nodes until the next reload drops it
     * from a current-items list.
     */
    fun removeNode(nodeToDelete: SBTreeNode): Boolean {
        var wasRemoved = false
        nodeToDelete.getRepresentedObject()?.let {
            wasRemoved = it.showInSidebar
            it.setShowInSidebar(false)
        }
        nodeToDelete.getParent()
        return wasRemoved
    }

    /**
     * The first four keys name values in the book's local storage; the rest name fields inside
     * StreamTable entries for nodes and headers.
     */
    companion object {
        const val REMOVED_NODES_SETTINGS_KEY = "gui.sourceList_remnodes"
        const val ADDED_NODES_SETTINGS_KEY = "gui.sourceList_addnodes"
        const val MIGRATED_NODES_2024_SETTINGS_KEY = "gui.sourceList_migrated2024"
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
        const val HEADER_EXPANDED_KEY = "expand"
        const val HEADERS_KEY = "heads"
        const val NODES_KEY = "nodes"

        /**
         * Turns one legacy node entry into a node bound to an object that exists in the book.
         * Returns null on a parse failure, a missing or unmatched type, a missing id, or an object
         * that cannot be found.
         */
        private fun loadMigratedNodeFromSettings(mdGUI: PelnoviaGUI, book: AccountBook, nodeSettings: String): SBTreeNode? {
            val stream = StreamTable()
            try {
                stream.readFrom(nodeSettings)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace()
                return null
            }
            val type = stream.get(NODE_TYPE_KEY) as String? ?: return null
            val nodeType = SideBarNodeType.fromString(type)
            if (SideBarNodeType.ACCOUNT == nodeType ||
                SideBarNodeType.INCOME == nodeType || SideBarNodeType.EXPENSE == nodeType ||
                SideBarNodeType.CATEGORY == nodeType
            ) {
                // A missing id reads as the -1 default, and any negative id is rejected before the
                // lookup.
                val accountID = stream.getInt(ACCOUNT_ID_KEY, -1)
                if (accountID >= 0) {
                    val account: Account? = book.getAccountByNum(accountID)
                    if (account != null) {
                        return AccountNode(mdGUI, account)
                    }
                }
            } else if (SideBarNodeType.BUDGET == nodeType) {
                stream.getStr(BUDGET_ID_KEY, "")?.let { budgetKey ->
                    if (budgetKey.isNotEmpty()) {
                        val budget: Budget? = book.budgets.getBudgetWithKey(budgetKey)
                        if (budget != null) {
                            return BudgetNode(mdGUI, budget)
                        }
                    }
                }
            } else if (SideBarNodeType.GRAPH == nodeType) {
                // Graphs first try a uuid lookup that must yield a ReportSpec, then fall back to
                // the older id, URL and name fields.
                val uuid = stream.getStr("uuid", null)
                if (uuid != null) {
                    val item = book.getItemForID(uuid)
                    if (item is ReportSpec) {
                        return GraphNode(mdGUI, item)
                    }
                }
                // The id field is only checked for being non-empty; the lookup itself uses the
                // URL, name and memorized values.
                stream.getStr(REPGRAPH_ID_KEY, "")?.let { className ->
                    if (className.isNotEmpty()) {
                        val uri = stream.getStr(REPGRAPH_URL_KEY, "")
                        val name = stream.getStr(REPGRAPH_NAME_KEY, "")
                        val isMemorized = stream.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        // If the generator returns null, the method falls through and returns
                        // null.
                        GraphReportGenerator.findOrMakeReportInfo(book, name, uri, isMemorized)?.let {
                            return GraphNode(mdGUI, it)
                        }
                    }
                }
            } else if (SideBarNodeType.REPORT == nodeType) {
                // Reports resolve the same way as graphs: by uuid first, then by the older fields,
                // producing a ReportNode instead.
                val uuid = stream.getStr("uuid", null)
                if (uuid != null) {
                    val item = book.getItemForID(uuid)
                    if (item is ReportSpec) {
                        return ReportNode(mdGUI, item)
                    }
                }
                stream.getStr(REPGRAPH_ID_KEY, "")?.let { className ->
                    if (className.isNotEmpty()) {
                        val uri = stream.getStr(REPGRAPH_URL_KEY, "")
                        val name = stream.getStr(REPGRAPH_NAME_KEY, "")
                        val isMemorized = stream.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        GraphReportGenerator.findOrMakeReportInfo(book, name, uri, isMemorized)?.let {
                            return ReportNode(mdGUI, it)
                        }
                    }
                }
            }
            return null
        }
    }
}

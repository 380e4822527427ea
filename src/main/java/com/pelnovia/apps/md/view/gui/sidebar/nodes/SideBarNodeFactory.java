package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.MemorizedItemManager;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.FullSideBarItemList;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.Misc;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringEncodingException;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Builds the side bar's node lists and tree, and stores the user's changes as differences from the
 * full list of available items.
 */
public final class SideBarNodeFactory {
    // Parameter definitions for node/header arrangement
    private static final String SIDEBAR_ADD_NODES_V1 = "gui.sourceList_addnodes";
    /**
     * These names are the persisted parameter keys. Renaming them leaves existing saved settings
     * unread.
     */
    private static final String SIDEBAR_REMOVE_NODES_V1 = "gui.sourceList_remnodes";
    private static final String SIDEBAR_HEADERS_V1 = "gui.sourceList_headers";

    /**
     * Load the list of side bar nodes from the user's configuration.
     * 
     * @param rootAcct  - The root account object from the data file.
     * @param mdGui     - The GUI object.
     * @return          - The list of side bar nodes.
     */
    public static List<SBTreeNode> loadUserListFromSettings(final RootAccount rootAcct, final PelnoviaGUI mdGui) {
        // A null root means the nodes are grouped under throwaway headers and not added to any
        // visible tree.
        return loadFromSettings(rootAcct, mdGui, null);
    }

    /**
     * Load the list of side bar nodes from the user's configuration.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @param rootNode      - The tree root node.  If non-null will automatically add the nodes to the tree after loading.
     * @return              - The list of side bar nodes.
     */
    public static List<SBTreeNode> loadFromSettings(final RootAccount rootAcct, final PelnoviaGUI mdGui, final HeaderNode rootNode) {
        List<SBTreeNode> nodes = new ArrayList<SBTreeNode>();
        if(rootAcct==null) return nodes;

        // Get the full list of node items
        FullSideBarItemList fullList = new FullSideBarItemList(rootAcct, mdGui, false);
        for (SBTreeNode fullNode : fullList.getFullNodeList()) {
            // addNoDuplicates keeps the first occurrence, so the full list's order is preserved
            // before sorting.
            Misc.addNoDuplicates(nodes, fullNode);
        }
        // Now get the rest of the information from the parameters.
        boolean doRemoveNodes = rootAcct.doesParameterExist(SIDEBAR_REMOVE_NODES_V1);
        String removedNodes = null;
        if(doRemoveNodes) {
            removedNodes = rootAcct.getParameter(SIDEBAR_REMOVE_NODES_V1);
            doRemoveNodes = !StringUtils.isBlank(removedNodes);
        }
        boolean doAddNodes = rootAcct.doesParameterExist(SIDEBAR_ADD_NODES_V1);
        String addedNodes = null;
        if(doAddNodes) {
            addedNodes = rootAcct.getParameter(SIDEBAR_ADD_NODES_V1);
            doAddNodes = !StringUtils.isBlank(addedNodes);
        }
        // Blank parameters count the same as missing ones. If neither holds content, the default
        // full list is used unchanged.
        if(!doRemoveNodes && !doAddNodes) {
            // Neither parameter has content, the user has not modified the list.
            prepareNodeList(mdGui, nodes, rootNode);
            return nodes;
        }

        // Removals are applied before additions, so a node listed in both parameters ends up
        // present. Removal matches by equals(), so a rebuilt node must compare equal to its
        // counterpart in the full list, or it silently stays.
        if(doRemoveNodes) {
            // Load the list of nodes to remove from the full list
            StreamTable removedNodesTable = new StreamTable();
            // A parse failure is only printed. The table then yields no "nodes" list, and the
            // null/empty check below skips the step.
            try { removedNodesTable.readFrom(removedNodes); } catch(StringEncodingException ignore) { ignore.printStackTrace(); }
            String[] nodeData = removedNodesTable.getStrList("nodes");
            if(nodeData!=null && nodeData.length>0) {
                for (String nodeSettings : nodeData) {
                    SBTreeNode newNode = loadNodeFromSettings(mdGui, rootAcct, nodeSettings);
                    if(newNode!=null) {
                        nodes.remove(newNode);
                    }
                }
            }
        }
        if(doAddNodes) {
            // Load the list of nodes to add to the full list
            StreamTable addedNodesTable = new StreamTable();
            try { addedNodesTable.readFrom(addedNodes); } catch(StringEncodingException ignore) { ignore.printStackTrace(); }
            String[] nodeData = addedNodesTable.getStrList("nodes");
            if(nodeData!=null && nodeData.length>0) {
                for (String nodeSettings : nodeData) {
                    SBTreeNode newNode = loadNodeFromSettings(mdGui, rootAcct, nodeSettings);
                    if(newNode!=null) {
                        Misc.addNoDuplicates(nodes, newNode);
                    }
                }
            }
        }
        // Sort the list of nodes.
        prepareNodeList(mdGui, nodes, rootNode);
        return nodes;
    }

    /**
     * Persist the user selected modifications of the side bar nodes.  Only persisting the added/removed
     * information and not the entire list.  If the list is empty the parameters will not be changed.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @param nodeList      - The current list of nodes.
     */
    public static void saveNodesToSettings(final RootAccount rootAcct, final PelnoviaGUI mdGui, final List<SBTreeNode> nodeList) {
        // An empty or null list returns without touching the parameters, so an empty tree can
        // never overwrite the saved customisation with "everything removed".
        if(rootAcct==null || nodeList==null || nodeList.isEmpty()) return;

        // Get the full list of node items
        FullSideBarItemList fullList = new FullSideBarItemList(rootAcct, mdGui, false);

        // Build the list of nodes to remove
        List<SBTreeNode> removedNodes = new ArrayList<SBTreeNode>();
        // Removed nodes are whatever the full list offers that the current list lacks. The full
        // list is rebuilt on every load, so new accounts, budgets or reports show up unless they
        // were explicitly removed.
        for (SBTreeNode possibleNode : fullList.getFullNodeList()) {
            if(!nodeList.contains(possibleNode)) {
                removedNodes.add(possibleNode);
            }
        }
        rootAcct.setParameter(SIDEBAR_REMOVE_NODES_V1, saveNodesToSettings(removedNodes));

        // Build the list of nodes to add - only income/expense nodes are kept
        List<SBTreeNode> addedNodes = new ArrayList<SBTreeNode>();
        // Only nodes whose child type is INCOME or EXPENSE are written as additions. Any other
        // node missing from the full list is not persisted and will not reappear on the next load.
        for (SBTreeNode existingNode : nodeList) {
            SideBarNodeType t = existingNode.getChildType();
            if(!SideBarNodeType.INCOME.equals(t) && !SideBarNodeType.EXPENSE.equals(t)) continue;
            Misc.addNoDuplicates(addedNodes, existingNode);
        }
        // The additions are rewritten in full each time, so a previously saved income or expense
        // node that is no longer in the list is dropped.
        rootAcct.setParameter(SIDEBAR_ADD_NODES_V1, saveNodesToSettings(addedNodes));
        // Mark the account as modified after changing the settings.
        rootAcct.accountModified(rootAcct);
    }

    /**
     * Save the current settings to the persistent parameters.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param barModel      - The side bar tree model.
     */
    public static void saveHeadersToSettings(final RootAccount rootAcct, final DefaultTreeModel barModel) {
        if(rootAcct==null) return;

        rootAcct.setParameter(SIDEBAR_HEADERS_V1, saveHeadersToSettings(barModel));
    }

    /**
     * Build the side bar TreeModel from the persistent settings.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @return              - The new side bar node tree model.
     */
    public static DefaultTreeModel getBarModelFromSettings(final RootAccount rootAcct, final PelnoviaGUI mdGui) {

        // Create the TreeModel for our side bar
        HeaderNode root = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
        DefaultTreeModel result = new DefaultTreeModel(root, false);
        // The empty model is returned rather than null, so callers always get a usable tree even
        // without data or a GUI.
        if(rootAcct==null || mdGui==null) return result;

        // The home page and reminders nodes are added first, so they are the root's first children
        // ahead of every header created while loading.
        root.add(new HomePageNode(mdGui, rootAcct));
        root.add(new RemindersNode(mdGui));
        loadFromSettings(rootAcct, mdGui, root);
        // This must run after loadFromSettings, because it only visits headers that already exist
        // as direct children of the root.
        loadHeadersFromSettings(rootAcct, mdGui, result);
        return result;
    }

    /**
     * Prepare the list of nodes for display by correctly adding them to the tree.
     *
     * @param root      - The root of the tree.
     * @param nodeList  - The list of nodes to add.
     */
    public static void setNodeHeaders(final HeaderNode root, final List<SBTreeNode> nodeList) {
        for (SBTreeNode node : nodeList) {
            HeaderNode parent = getParentNode(root, node);
            parent.add(node);
        }
    }

    /**
     * Get the node header text depending on the type/subtype.
     *
     * @param resources - The resource provider for Strings.
     * @param type      - The node type.
     * @param subType   - The node sub-type.
     * @return          - The node header text to display.
     */
    public static String getNodeTypeHeader(final MDResourceProvider resources, final SideBarNodeType type, final int subType) {
        switch(type) {
            case ACCOUNT:
                switch (subType) {
                    case Account.ACCOUNT_TYPE_BANK:
                        return resources.getStr("acct_type1000S");
                    case Account.ACCOUNT_TYPE_CREDIT_CARD:
                        return resources.getStr("acct_type2000S");
                    case Account.ACCOUNT_TYPE_INVESTMENT:
                        return resources.getStr("acct_type3000S");
                    case Account.ACCOUNT_TYPE_LIABILITY:
                        return resources.getStr("acct_type4600S");
                    case Account.ACCOUNT_TYPE_ASSET:
                        return resources.getStr("acct_type4300S");
                    case Account.ACCOUNT_TYPE_LOAN:
                        return resources.getStr("acct_type5000S");
                    // ACCOUNT sub-types not listed here fall through and yield an empty header
                    // text.
                    default:
                        break;
                }
                break;
            case CATEGORY:
                return resources.getStr("CATEGORIES");
            case INCOME:
                return resources.getStr("INCOME CAT");
            case EXPENSE:
                return resources.getStr("EXPENSE CAT");
            case BUDGET:
                return resources.getStr("BUDGETS");
            case HOME_PAGE:
                return resources.getStr("home");
            case REPGRAPH:
                return resources.getStr("REPGRAPHS");
            case GRAPH:
                return resources.getStr("GRAPHS");
            case REPORT:
                return resources.getStr("REPORTS");
        }
        // Types without a case, including an unmatched ACCOUNT sub-type, give an empty string
        // rather than null.
        return "";
    }

    /**
     * Get a list of all available account nodes.
     *
     * @param mdGui         - The GUI object.
     * @param rootAcct      - The root account object from the data file.
     * @return              - The list of available account nodes.
     */
    public static List<SBTreeNode> getFullAccountNodeList(final PelnoviaGUI mdGui, final RootAccount rootAcct) {
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        Iterator acctIter = AccountUtil.getAccountIterator(rootAcct);
        while (acctIter.hasNext()) {
            Account account = (Account) acctIter.next();
            int type = account.getAccountType();
            // The two category types, plus the root and security types, are left out of the account
            // nodes.
            if (type != Account.ACCOUNT_TYPE_EXPENSE &&
                    type != Account.ACCOUNT_TYPE_INCOME &&
                    type != Account.ACCOUNT_TYPE_ROOT &&
                    type != Account.ACCOUNT_TYPE_SECURITY) {
                nodeList.add(new AccountNode(mdGui, account));
            }
        }
        return nodeList;
    }

    /**
     * Get a list of all available category nodes.
     *
     * @param mdGui         - The GUI object.
     * @param rootAcct      - The root account object from the data file.
     * @return              - The list of available category nodes.
     */
    public static List<SBTreeNode> getFullCategoryNodeList(final PelnoviaGUI mdGui, final RootAccount rootAcct) {
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        Iterator acctIter = AccountUtil.getAccountIterator(rootAcct);
        while (acctIter.hasNext()) {
            Account account = (Account) acctIter.next();
            int type = account.getAccountType();
            // Only the two types excluded from the account list are taken here, so no account
            // appears in both lists.
            if (type != Account.ACCOUNT_TYPE_EXPENSE &&
                    type != Account.ACCOUNT_TYPE_INCOME) {
                continue;
            }
            nodeList.add(new AccountNode(mdGui, account));
        }
        return nodeList;
    }

    /**
     * Get a list of all available budget nodes.
     *
     * @param mdGui         - The GUI object.
     * @param rootAcct      - The root account object from the data file.
     * @return              - The list of available budget nodes.
     */
    public static List<SBTreeNode> getFullBudgetNodeList(final PelnoviaGUI mdGui, final RootAccount rootAcct) {
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        // rootAcct must be non-null here. Nodes follow the budget list's index order.
        BudgetList budgetList = rootAcct.getBudgetList();
        for (int index = 0; index < budgetList.getBudgetCount(); index++) {
            nodeList.add(new BudgetNode(mdGui, budgetList.getBudget(index)));
        }
        return nodeList;
    }

    /**
     * Get a list of all available graph nodes.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @return              - The list of available graph nodes.
     */
    public static List<SBTreeNode> getFullGraphNodeList(final RootAccount rootAcct, final PelnoviaGUI mdGui) {
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        loadStandardGraphs(rootAcct, mdGui, nodeList);
        // The standard graphs are loaded before the memorized ones, so memorized entries go
        // through addNoDuplicates against the standard set.
        loadMemorizedGraphs(mdGui, rootAcct, nodeList);
        return nodeList;
    }

    /**
     * Get a list of all available report nodes.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @return              - The list of available report nodes.
     */
    public static List<SBTreeNode> getFullReportNodeList(final RootAccount rootAcct, final PelnoviaGUI mdGui) {
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        loadStandardReports(rootAcct, mdGui, nodeList);
        loadMemorizedReports(mdGui, rootAcct, nodeList);
        return nodeList;
    }

    /**
     * Collect the nodes contained in the tree, directly under the root or under a header.
     *
     * @param model         - The side bar tree model.
     * @return              - An ordered list of SBTreeNodes.
     */
    public static List<SBTreeNode> getNodesFromTree(final TreeModel model) {
        // The root must be a HeaderNode. Only the root's direct children and one header level
        // below them are collected, in tree order with duplicates dropped.
        HeaderNode root = (HeaderNode)model.getRoot();
        List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
        Enumeration children = root.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if(child instanceof HeaderNode) {
                HeaderNode hdrNode = (HeaderNode)child;
                Enumeration hdrChildren = hdrNode.children();
                while (hdrChildren.hasMoreElements()) {
                    Object head = hdrChildren.nextElement();
                    if(head instanceof SBTreeNode) {
                        Misc.addNoDuplicates(nodeList, (SBTreeNode)head);
                    }
                }
            } else if(child instanceof SBTreeNode) {
                Misc.addNoDuplicates(nodeList, (SBTreeNode)child);
            }
        }
        return nodeList;
    }

    /**
     * Find the specified node inside the tree.
     * 
     * @param model - The side bar tree model.
     * @param searchNode - The node to search for.
     * @return - The path to the node.
     */
    public static TreePath findNodeInTree(final TreeModel model, final SBTreeNode searchNode) {
        HeaderNode root = (HeaderNode)model.getRoot();
        TreePath startPath = new TreePath(root);
        return searchTreeRecursively(searchNode, root, startPath);
    }

    /**
     * Set the parent header nodes so that the full list is ordered corrected when added to the display tree.
     *
     * @param mdGui - The GUI object.
     * @param nodes - The side bar nodes.
     * @param root  - The tree root node.  If non-null will already be prepared (automatically add the nodes to the tree after
     *                  loading).  If null will create a new root node to be used.
     */
    private static void prepareNodeList(final PelnoviaGUI mdGui, final List<SBTreeNode> nodes, final HeaderNode root) {
        // Now create the side bar header nodes from the list of nodes and
        // rearrange the list appropriately.
        HeaderNode rootNode;
        // With no root supplied, a throwaway root is used. The nodes still get placed under
        // headers and grouped, but they end up in no displayed tree.
        if(root==null) {
            rootNode = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
        } else {
            rootNode = root;
        }
        // Sorting must happen before setNodeHeaders, because getParentNode creates headers in the
        // order leaves arrive. The sort order therefore decides the header order.
        Collections.sort(nodes, new NodeComparator());
        setNodeHeaders(rootNode, nodes);
    }

    /**
     * Find the specified node inside the tree.
     *
     * @param searchNode - The node to search for.
     * @param searchRoot - The node to search from.
     * @param treePath - The current path.
     * @return - The path to the node.
     */
    private static TreePath searchTreeRecursively(final SBTreeNode searchNode, final HeaderNode searchRoot, final TreePath treePath) {
        Enumeration children = searchRoot.children();
        while (children.hasMoreElements()) {
            // Every child is cast to SBTreeNode. Headers are searched depth-first and never
            // matched themselves, and the first leaf equal to searchNode wins.
            SBTreeNode childNode = (SBTreeNode)children.nextElement();
            if(childNode instanceof HeaderNode) {
                HeaderNode parent = (HeaderNode)childNode;
                TreePath result = searchTreeRecursively(searchNode, parent, treePath.pathByAddingChild(parent));
                if(result!=null) {
                    return result;
                }
            } else if(searchNode.equals(childNode)) {
                return treePath.pathByAddingChild(childNode);
            }
        }
        // Null means the node is not under this header or any header below it.
        return null;
    }

    /**
     * Load a single node item based on the settings for that node.
     *
     * @param mdGui         - The GUI object.
     * @param rootAcct      - The root account.
     * @param nodeSettings  - The node settings to load.
     * @return              - The constructed node or null if not found.
     */
    private static SBTreeNode loadNodeFromSettings(final PelnoviaGUI mdGui, final RootAccount rootAcct, final String nodeSettings) {
        StreamTable stream = new StreamTable();
        boolean valid = false;
        // An unparseable entry yields null, and callers skip null nodes.
        try { stream.readFrom(nodeSettings); valid = true; } catch(StringEncodingException ignore) { ignore.printStackTrace(); }
        if(!valid) return null;

        SBTreeNode result = null;
        String type = (String)stream.get("NodeType");
        SideBarNodeType nodeType = SideBarNodeType.fromString(type);
        if(SideBarNodeType.ACCOUNT.equals(nodeType) ||
                SideBarNodeType.INCOME.equals(nodeType) ||
                SideBarNodeType.EXPENSE.equals(nodeType) ||
                SideBarNodeType.CATEGORY.equals(nodeType)) {
            // A missing or negative acctId yields no node. An id whose account no longer exists
            // also yields null, so deleted accounts drop out of the saved settings.
            int accountID = stream.getInt("acctId", -1);
            if(accountID>=0) {
                Account account = rootAcct.getAccountById(accountID);
                if(account!=null) {
                    result = new AccountNode(mdGui, account);
                }
            }
        } else if(SideBarNodeType.BUDGET.equals(nodeType)) {
            String budgetKey = stream.getStr("bdgtId", "");
            if(budgetKey!=null && budgetKey.length()>0) {
                Budget b = rootAcct.getBudgetList().getBudgetWithKey(budgetKey);
                if(b!=null) {
                    result = new BudgetNode(mdGui, b);
                }
            }
        } else if(SideBarNodeType.GRAPH.equals(nodeType)) {
            // A graph needs a non-empty rptId (its class name). The URL and name default to empty
            // strings, and "memorized" defaults to false.
            String className = stream.getStr("rptId", "");
            if(className!=null && className.length()>0) {
                String uri = stream.getStr("rptURL", "");
                String name = stream.getStr("rptName", "");
                boolean isMemorized = stream.getBoolean("memorized", false);
                result = new GraphNode(mdGui, className, uri, name, isMemorized);
            }
        } else if(SideBarNodeType.REPORT.equals(nodeType)) {
            String className = stream.getStr("rptId", "");
            if(className!=null && className.length()>0) {
                String uri = stream.getStr("rptURL", "");
                String name = stream.getStr("rptName", "");
                boolean isMemorized = stream.getBoolean("memorized", false);
                result = new ReportNode(mdGui, className, uri, name, isMemorized);
            }
        }
        return result;
    }

    /**
     * Set the expanded headers from the persistent settings.
     *
     * @param rootAcct      - The root account object from the data file.
     * @param mdGui         - The GUI object.
     * @param treeModel     - The side bar tree model.
     */
    private static void loadHeadersFromSettings(final RootAccount rootAcct, final PelnoviaGUI mdGui, final DefaultTreeModel treeModel) {
        String headerSettings = rootAcct.getParameter(SIDEBAR_HEADERS_V1);
        String[] headerData = new String[] { };
        if(headerSettings!=null && headerSettings.length()>0) {
            StreamTable headerSettingsTable = new StreamTable();
            try { headerSettingsTable.readFrom(headerSettings); } catch(StringEncodingException ignore) { ignore.printStackTrace(); }
            headerData = headerSettingsTable.getStrList("heads");
        }
        HeaderNode root = (HeaderNode)treeModel.getRoot();
        // Only top-level headers are visited. Deeper headers keep their default expansion.
        Enumeration children = root.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if(child instanceof HeaderNode) {
                HeaderNode headerNode = (HeaderNode)child;
                updateHeaderExpandedSetting(headerData, headerNode);
            }
        }
    }

    /**
     * Update the expanded setting of the specified header based on the list of header
     * settings.
     *
     * @param headerData    - The list of header settings from the persistent data.
     * @param headerNode    - The header node to set the setting for.
     */
    private static void updateHeaderExpandedSetting(final String[] headerData, final HeaderNode headerNode) {
        for (String headerSetting : headerData) {
            StreamTable settings = new StreamTable();
            try { settings.readFrom(headerSetting); } catch(StringEncodingException ignore) { ignore.printStackTrace(); }
            String t = (String)settings.get("hdrType");
            SideBarNodeType type = SideBarNodeType.fromString(t);
            // Integer.MIN_VALUE marks a missing sub-type. Entries with no sub-type or an unknown
            // header type are ignored, not applied to every header.
            int st = Integer.MIN_VALUE;
            int subType = settings.getInt("subType", st);
            // A header is expanded unless its entry says otherwise. Headers with no matching entry
            // keep their current state, and only the first matching entry is used.
            boolean expanded = settings.getBoolean("expand", true);
            if(type!=null && subType!=st && headerNode.hasTypes(type, subType)) {
                headerNode.setExpanded(expanded);
                break;
            }
        }
    }

    /**
     * Load memorized graph items.
     *
     * @param mdGui     - The GUI object.
     * @param rootAcct  - The root account.
     * @param nodeList  - The growing list of nodes.
     */
    private static void loadMemorizedGraphs(final PelnoviaGUI mdGui, final RootAccount rootAcct, final List<SBTreeNode> nodeList) {
        MemorizedItemManager manager = rootAcct.getMemorizedItemManager();
        Map<String, StreamTable> graphs = manager.getMemorizedGraphs();
        // The memorized key becomes the node's display name. Entries without a URI or resolvable
        // class are skipped.
        for (String graphKey : graphs.keySet()) {
            String uri = manager.getGraphURIFromSettings(graphs.get(graphKey));
            if(uri!=null && uri.length()>0) {
                String className = manager.getGraphClassFromUri(uri);
                if(className!=null && className.length()>0) {
                    Misc.addNoDuplicates(nodeList, new GraphNode(mdGui, className, uri, graphKey, true));
                }
            }
        }
    }

    /**
     * Load the standard graph items.
     *
     * @param rootAcct  - The root account.
     * @param mdGui     - The GUI object.
     * @param nodeList  - The growing list of nodes.
     */
    private static void loadStandardGraphs(final RootAccount rootAcct, final PelnoviaGUI mdGui, final List<SBTreeNode> nodeList) {
        final String[] graphNames = new String[]{
            "com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph",
            "com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph" };

        // The standard entries are added without a duplicate check. Each class name must yield a
        // generator, since its name is read directly.
        for (String className : graphNames) {
            GraphReportGenerator graph = GraphReportGenerator.getGenerator(className, rootAcct, mdGui);
            String uri = URLUtil.getPelnoviaURL("showgraph:" + className);
            nodeList.add(new GraphNode(mdGui, className, uri, graph.getName(), false));
        }
    }

    /**
     * Load memorized report items.
     *
     * @param mdGui     - The GUI object.
     * @param rootAcct  - The root account.
     * @param nodeList  - The growing list of nodes.
     */
    private static void loadMemorizedReports(final PelnoviaGUI mdGui, final RootAccount rootAcct, final List<SBTreeNode> nodeList) {
        MemorizedItemManager manager = rootAcct.getMemorizedItemManager();
        Map<String, StreamTable> reports = manager.getMemorizedReports();
        for (String reportKey : reports.keySet()) {
            String uri = manager.getReportURIFromSettings(reports.get(reportKey));
            if(uri!=null && uri.length()>0) {
                String className = manager.getReportClassFromUri(uri);
                if(className!=null && className.length()>0) {
                    Misc.addNoDuplicates(nodeList, new ReportNode(mdGui, className, uri, reportKey, true));
                }
            }
        }
    }

    /**
     * Load the standard report items.
     *
     * @param rootAcct  - The root account.
     * @param mdGui     - The GUI object.
     * @param nodeList  - The growing list of nodes.
     */
    private static void loadStandardReports(final RootAccount rootAcct, final PelnoviaGUI mdGui, final List<SBTreeNode> nodeList) {
        final String[] reportNames = new String[]{
            "com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport",
            "com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport",
            "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport",
            "com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport",
            "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport",
            "com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport",
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport",
            "com.pelnovia.apps.md.view.gui.reporttool.TransferReport",
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport",
            "com.pelnovia.apps.md.view.gui.reporttool.TxnReport",
            "com.pelnovia.apps.md.view.gui.reporttool.SearchReport",
            "com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport",
            "com.pelnovia.apps.md.view.gui.reporttool.BudgetReport",
            "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport",
            "com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport",
            "com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport",
            "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport",
            "com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport",
            "com.pelnovia.apps.md.view.gui.reporttool.VATReport",
            "com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport" };

        for (String className : reportNames) {
            GraphReportGenerator report = GraphReportGenerator.getGenerator(className, rootAcct, mdGui);
            String uri = URLUtil.getPelnoviaURL("showreport:" + className);
            nodeList.add(new ReportNode(mdGui, className, uri, report.getName(), false));
        }
    }

    /**
     * Persist the current header settings to the settings.
     *
     * @param model             - The side bar node tree model.
     * @return                  - The list of settings.
     */
    private static String saveHeadersToSettings(final TreeModel model) {
        HeaderNode root = (HeaderNode)model.getRoot();
        List<String> headerSettings = new ArrayList<String>();
        Enumeration children = root.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if(child instanceof HeaderNode) {
                HeaderNode header = (HeaderNode)child;
                headerSettings.add(header.getSettings());
            }
        }
        StreamTable settings = new StreamTable();
        // The "heads" key must match the key read in loadHeadersFromSettings. Only the headers
        // directly under the root are saved.
        settings.setField("heads", headerSettings.toArray(new String[headerSettings.size()]));
        return settings.writeToString();
    }

    /**
     * Persist the list of nodes to the settings string.
     *
     * @param nodeList          - The list of nodes.
     * @return                  - The list of settings.
     */
    private static String saveNodesToSettings(final List<SBTreeNode> nodeList) {
        List<String> nodeSettings = new ArrayList<String>();
        for (SBTreeNode node : nodeList) {
            nodeSettings.add(node.getSettings());
        }
        StreamTable settings = new StreamTable();
        // The "nodes" key must match the key read in loadFromSettings for both the add and remove
        // parameters.
        settings.setField("nodes", nodeSettings.toArray(new String[nodeSettings.size()]));
        return settings.writeToString();
    }

    /**
     * Get the parent header node to add the leaf node in to.
     *
     * @param root      - The tree root node.
     * @param leaf      - The leaf node.
     * @return          - The parent header node.
     */
    private static HeaderNode getParentNode(final HeaderNode root, final SBTreeNode leaf) {
        // A header passed as a leaf stays at the root level.
        if(leaf instanceof HeaderNode) return root;

        SideBarNodeType leafType = leaf.getChildType();
        int leafSubType = leaf.getChildSubType();
        // A leaf whose child type is HEADER goes straight under the root. Any other leaf joins the
        // first top-level header with the same child type and a matching sub-type, and a new
        // header is appended when none matches. Header order in the tree therefore follows the
        // order leaves arrive in.
        if(leafType!=SideBarNodeType.HEADER) {
            for(int childIndex=0; childIndex<root.getChildCount(); childIndex++) {
                TreeNode child = root.getChildAt(childIndex);
                if(child instanceof HeaderNode) {
                    HeaderNode header = (HeaderNode)child;
                    boolean subTypeEqual;
                    // Every negative sub-type counts as the same group, so leaves with different
                    // negative sub-types share one header.
                    if(leafSubType<0) {
                        subTypeEqual = header.getChildSubType()<0;
                    } else {
                        subTypeEqual = header.getChildSubType()==leafSubType;
                    }
                    if(header.getChildType().equals(leafType) && subTypeEqual) {
                        leaf.setHeader(header);
                        return header;
                    }
                }
            }
            HeaderNode newHeader = new HeaderNode(root.mdGUI, leafType, leafSubType);
            root.add(newHeader);
            return newHeader;
        }
        return root;
    }


    /** Orders nodes by parent header (or child type), then sub-type, then the nodes themselves. */
    private static class NodeComparator implements Comparator<SBTreeNode> {
        public int compare(final SBTreeNode left, final SBTreeNode right) {
            int scoreDiff;
            HeaderNode leftParent = left.getParent();
            HeaderNode rightParent = right.getParent();
            // Parent headers are compared only when both nodes have one and neither is a REPGRAPH
            // header. Otherwise the nodes are ordered by child-type score, which is the case for
            // nodes that have no header yet.
            if(leftParent != null && !SideBarNodeType.REPGRAPH.equals(leftParent.getHeaderKey()) &&
                    rightParent != null && !SideBarNodeType.REPGRAPH.equals(rightParent.getHeaderKey())) {
                scoreDiff = leftParent.compareTo(rightParent);
            } else {
                scoreDiff = scoreForChildType(left.getChildType()) - scoreForChildType(right.getChildType());
            }
            if (scoreDiff != 0) {
                return scoreDiff;
            }
            // Within the same header or type, nodes are ordered by sub-type, and then by the
            // nodes' own comparison.
            scoreDiff = left.getChildSubType() - right.getChildSubType();
            if (scoreDiff != 0) {
                return scoreDiff;
            }
            return left.compareNode(right);
        }
    }

    /**
     * Only the relative order matters. Types without a case, such as CATEGORY, score 20 and sort
     * after every listed type.
     */
    private static int scoreForChildType(final SideBarNodeType nodeType) {
        switch(nodeType) {
            case ROOT:          return 0;
            case HEADER:        return 1;
            case ACCOUNT:       return 2;
            case INCOME:        return 3;
            case EXPENSE:       return 4;
            case HOME_PAGE:     return 5;
            case BUDGET:        return 6;
            case REPGRAPH:      return 7;
            case GRAPH:         return 8;
            case REPORT:        return 9;
            case REMINDERS:     return 10;
        }
        return 20;
    }

    /**
     * Hidden constructor.
     */
    private SideBarNodeFactory() { }
}

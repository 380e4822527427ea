/*
 * Keeps a side bar tree model in step with the open account data and the GUI, and writes side bar
 * changes back to settings. The model lives in a DefaultTreeModel guarded by a lock object;
 * setData and setGUI attach five listener objects to the root account, its budget list, its
 * memorized item manager, the main app and the preferences, detaching them from the previous
 * objects first. Structural changes follow one path: take the node list from the tree, add, remove
 * or replace a node, then saveAndRefresh writes headers and nodes to settings and reload rebuilds
 * the tree, which setTreeModel installs after cleaning the old nodes. Balance, account and
 * preference changes only refresh node contents through updateTree.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.BudgetListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class SideBarModel {
	// Instance Variables
	private SideBarComponent _controller;
	/**
	 * Replaced as a whole by setTreeModel; getTreeModel and setTreeModel touch it under
	 * _treeModelSync.
	 */
	private DefaultTreeModel _treeModel;
	/**
	 * Set only through setData; the memorized graph and report handlers dereference it, so they
	 * rely on setData having run.
	 */
	private RootAccount _rootAccount;
	/**
	 * Set only through setGUI; while null, updateTree does nothing.
	 */
	private PelnoviaGUI _mdGui;

	// thread synchronization object to safe guard tree model access
	private final Object _treeModelSync = new Object();

	// Bridges between Pelnovia events and SideBars
	private final BudgetListener _budgetListener = new SideBarBudgetListener();
	/**
	 * Each listener is a single final instance, so the exact object added in setData or setGUI is
	 * the one later removed.
	 */
	private final AccountListener _accountListener = new SideBarAccountListener();
	private final AppEventListener _appEventListener = new SideBarEventListener();
	private final PropertyChangeListener _memorizedItemListener = new SideBarMemorizedListener();
	private final PreferencesListener _preferencesListener = new SideBarPreferencesListener();

	/**
	 * Starts with a lone ROOT header node so the model is not null before the first reload.
	 */
	SideBarModel(final SideBarComponent controller) {
		this._controller = controller;
		final HeaderNode root = new HeaderNode(this._mdGui, SideBarNodeType.ROOT, 0);
		this._treeModel = new DefaultTreeModel(root, false);
	}

	/**
	 * cleanup runs before the swap so cleanUp reaches the nodes of the outgoing model; a null
	 * model is stored, skips updateTree, and is still announced.
	 */
	void setTreeModel(final DefaultTreeModel treeModel) {
		cleanup();

		synchronized (this._treeModelSync) {
			this._treeModel = treeModel;
		}

		// Need to update the nodes after loading the new model
		if (this._treeModel != null) {
			updateTree(true);
		}

		// Observers of the controller's change support get the new model as the new value; the old
		// value is always passed as null.
		this._controller._eventNotify.firePropertyChange("treeModelChanged", null, treeModel);
	}

	DefaultTreeModel getTreeModel() {
		synchronized (this._treeModelSync) {
			return this._treeModel;
		}
	}

	/**
	 * Linear scan of every node in the tree; the first node whose URL equals uri wins, and a null
	 * uri or no match gives null.
	 */
	public SBTreeNode nodeWithURI(final String uri) {
		if (uri == null) {
			return null;
		}

		for (final SBTreeNode node : SideBarNodeFactory.getNodesFromTree(getTreeModel())) {
			final String testURI = node.getURL();
			if (testURI != null && testURI.equals(uri)) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Rebuilds the whole tree from saved settings, so any change not yet saved through
	 * saveAndRefresh is dropped here.
	 */
	void reload() {
		setTreeModel(SideBarNodeFactory.getBarModelFromSettings(this._rootAccount, this._mdGui));
	}

	/**
	 * Calls cleanUp on every node of the current model while holding the lock; a null model makes
	 * this a no-op.
	 */
	void cleanup() {
		if (this._treeModel == null) {
			return;
		}
		synchronized (this._treeModelSync) {
			final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(this._treeModel);
			for (final SBTreeNode node : currentList) {
				node.cleanUp();
			}
		}
	}

	/**
	 * Detaches from the old root account's three sources before attaching, so events from a
	 * previously open book stop reaching this model; passing null only detaches.
	 */
	void setData(final RootAccount rootAccount) {
		if (this._rootAccount != null) {
			this._rootAccount.removeAccountListener(this._accountListener);
			this._rootAccount.getBudgetList().removeListener(this._budgetListener);
			this._rootAccount.getMemorizedItemManager().removePropertyChangeListener(this._memorizedItemListener);
		}

		this._rootAccount = rootAccount;

		if (this._rootAccount != null) {
			this._rootAccount.addAccountListener(this._accountListener);
			this._rootAccount.getBudgetList().addListener(this._budgetListener);
			this._rootAccount.getMemorizedItemManager().addPropertyChangeListener(this._memorizedItemListener);
		}
	}

	public RootAccount getData() {
		return this._rootAccount;
	}

	/**
	 * Same detach-then-attach order as setData, applied to the app event source and the
	 * preferences.
	 */
	void setGUI(final PelnoviaGUI mdGUI) {
		if (this._mdGui != null) {
			this._mdGui.getMain().removeAppEventListener(this._appEventListener);
			this._mdGui.getPreferences().removeListener(this._preferencesListener);
		}

		this._mdGui = mdGUI;

		if (this._mdGui != null) {
			this._mdGui.getMain().addAppEventListener(this._appEventListener);
			this._mdGui.getPreferences().addListener(this._preferencesListener);
		}
	}

	PelnoviaGUI getGUI() {
		return this._mdGui;
	}

	// Removes the SBTreeNode from the model
	void removeNode(final SBTreeNode nodeToDelete) {
		// Unlike updateAfterDelete, the list here comes from saved settings rather than from the
		// current tree.
		final List<SBTreeNode> currentList = SideBarNodeFactory.loadUserListFromSettings(getData(), getGUI());
		removeNodeFromList(currentList, nodeToDelete);
	}

	/**
	 * List.remove matches through SBTreeNode.equals; when nothing matches, the list, tree and
	 * settings stay untouched.
	 */
	void removeNodeFromList(final List<SBTreeNode> currentList, final SBTreeNode nodeToDelete) {
		nodeToDelete.equals(this._controller.getSelectedNode());

		// Only a node found in the list is detached from its header and triggers a save and
		// rebuild.
		final boolean found = currentList.remove(nodeToDelete);
		if (found) {
			final HeaderNode parent = nodeToDelete.getParent();
			if (parent != null) {
				parent.remove(nodeToDelete);
			}
			this._treeModel.nodeStructureChanged(parent);
			saveAndRefresh(currentList);
		}
	}

	/**
	 * Headers are saved from the tree model before the node list, then reload rebuilds the tree
	 * from both.
	 */
	private void saveAndRefresh(final List<SBTreeNode> currentList) {
		SideBarNodeFactory.saveHeadersToSettings(getData(), getTreeModel());
		SideBarNodeFactory.saveNodesToSettings(getData(), getGUI(), currentList);
		reload();
	}

	/**
	 * Callers pass the node found by URI, or a probe node built to match through equals.
	 */
	private void updateAfterDelete(final SBTreeNode nodeToDelete) {
		// nothing to remove if the item was not shown in the side bar
		if (nodeToDelete == null) {
			return;
		}
		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		removeNodeFromList(currentList, nodeToDelete);
	}

	/**
	 * Returns true only when a node was added, saved and reloaded, so the caller can skip a second
	 * reload.
	 */
	private boolean addMemorizedGraphIfNew(final String graphName) {
		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		for (final SBTreeNode node : currentList) {
			if (node instanceof GraphNode) {
				final GraphNode graphNode = (GraphNode) node;
				// A graph counts as present only if it is memorized and its text equals the name.
				if (graphNode.isMemorized() && graphName.equals(graphNode.getText())) {
					// If already added then do nothing
					return false;
				}
			}
		}

		// The URI comes from the memorized item manager by name, and the class name is then looked
		// up from that URI.
		final String uri = this._rootAccount.getMemorizedItemManager().getGraphURI(graphName);
		final String className = this._rootAccount.getMemorizedItemManager().getGraphClassFromUri(uri);
		final GraphNode nodeToAdd = new GraphNode(this._mdGui, className, uri, graphName, true);
		currentList.add(nodeToAdd);
		saveAndRefresh(currentList);
		return true;
	}

	/**
	 * Mirrors addMemorizedGraphIfNew for reports, using report URIs and report class lookups.
	 */
	private boolean addMemorizedReportIfNew(final String reportName) {
		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		for (final SBTreeNode node : currentList) {
			if (node instanceof ReportNode) {
				final ReportNode reportNode = (ReportNode) node;
				if (reportNode.isMemorized() && reportName.equals(reportNode.getText())) {
					// If already added then do nothing
					return false;
				}
			}
		}

		final String uri = this._rootAccount.getMemorizedItemManager().getReportURI(reportName);
		final String className = this._rootAccount.getMemorizedItemManager().getReportClassFromUri(uri);
		final ReportNode nodeToAdd = new ReportNode(this._mdGui, className, uri, reportName, true);
		currentList.add(nodeToAdd);
		saveAndRefresh(currentList);
		return true;
	}

	private void handleChangeGraphName(final String oldName, final String newName) {
		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		final String uri = this._rootAccount.getMemorizedItemManager().getGraphURI(newName);
		final String className = this._rootAccount.getMemorizedItemManager().getGraphClassFromUri(uri);
		// This probe node, built with the old name and the class the node was added with, finds
		// the existing entry through equals. The URI is looked up under the new name.
		final GraphNode nodeToUpdate = new GraphNode(this._mdGui, className, uri, oldName, true);
		// indexOf compares through equals; -1 means the old name is not in the side bar and
		// nothing is saved.
		final int index = currentList.indexOf(nodeToUpdate);
		if (index >= 0) {
			// Replacing at the same index keeps the entry's place: for [A, G(old), B] with index 1
			// the list becomes [A, G(new), B].
			currentList.remove(index);
			final GraphNode newNode = new GraphNode(this._mdGui, className, uri, newName, true);
			currentList.add(index, newNode);
			saveAndRefresh(currentList);
		}
	}

	/**
	 * Mirrors handleChangeGraphName with report nodes: the probe carries the old name, the
	 * replacement the new one.
	 */
	private void handleChangeReportName(final String oldName, final String newName) {
		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		final String uri = this._rootAccount.getMemorizedItemManager().getReportURI(newName);
		final String className = this._rootAccount.getMemorizedItemManager().getReportClassFromUri(uri);
		final ReportNode nodeToUpdate = new ReportNode(this._mdGui, className, uri, oldName, true);
		final int index = currentList.indexOf(nodeToUpdate);
		if (index >= 0) {
			currentList.remove(index);
			final ReportNode newNode = new ReportNode(this._mdGui, className, uri, newName, true);
			currentList.add(index, newNode);
			saveAndRefresh(currentList);
		}
	}

	/**
	 * Refreshes each node against the GUI without changing the tree's structure; notify also fires
	 * "updateTreeView" through the controller.
	 */
	private void updateTree(final boolean notify) {
		if (this._mdGui == null) {
			return;
		}

		final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
		final PelnoviaGUI mdGui = this._mdGui;
		for (final SBTreeNode node : currentList) {
			node.update(mdGui);
		}

		if (notify) {
			this._controller._eventNotify.firePropertyChange("updateTreeView", null, null);
		}
	}

	// ============ LISTENER CLASSES =============================================================================
	private class SideBarBudgetListener implements BudgetListener {
		/**
		 * Changes to the list as a whole leave the side bar as it is.
		 */
		public void budgetListModified(final BudgetList budgetList) {
		}

		/**
		 * A new budget is appended at the end of the node list and saved before the rebuild.
		 */
		public void budgetAdded(final Budget budget) {
			final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
			final BudgetNode nodeToAdd = new BudgetNode(SideBarModel.this._mdGui, budget);
			currentList.add(nodeToAdd);
			saveAndRefresh(currentList);
		}

		public void budgetRemoved(final Budget budget) {
			// The node is found by the URI built from the budget key; if the budget is not shown,
			// the lookup gives null and nothing changes.
			updateAfterDelete(nodeWithURI(BudgetNode.uriForBudgetKey(budget.getKey())));
		}

		public void budgetModified(final Budget budget) {
			// reload the tree so that it picks up the changed budget
			reload();
		}
	}

	private class SideBarAccountListener implements AccountListener {
		/**
		 * Edits and balance changes only refresh node contents; nothing is saved and the tree
		 * keeps its structure.
		 */
		public void accountModified(final Account account) {
			updateTree(true);
		}

		public void accountBalanceChanged(final Account account) {
			updateTree(true);
		}

		public void accountDeleted(final Account parentAccount, final Account deletedAccount) {
			// The node is located by the deleted account's node URI; an account not shown yields
			// null and is ignored.
			final SBTreeNode nodeToDelete = nodeWithURI(AccountNode.getAccountNodeURI(deletedAccount));
			updateAfterDelete(nodeToDelete);
		}

		public void accountAdded(final Account parentAccount, final Account newAccount) {
			// expense and income accounts are not added to the side bar
			if (newAccount.getAccountType() != Account.ACCOUNT_TYPE_EXPENSE
					&& newAccount.getAccountType() != Account.ACCOUNT_TYPE_INCOME) {
				// Any other account type is appended to the end of the list and saved.
				final List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
				currentList.add(new AccountNode(SideBarModel.this._mdGui, newAccount));
				saveAndRefresh(currentList);
			}
		}
	}

	private class SideBarEventListener implements AppEventListener {
		public void handleEvent(final String eventID) {
			if (eventID == null) {
				return;
			}

			// Matching by prefix also accepts event IDs that carry extra text after these names.
			if (eventID.startsWith("md:file:presave")) {
				// before the book file is saved we need to write out the headers
				SideBarNodeFactory.saveHeadersToSettings(getData(), getTreeModel());
			}

			if (eventID.startsWith("md:file:closing")) {
				// call cleanUp on each node
				cleanup();
			}
		}
	}

	private class SideBarMemorizedListener implements PropertyChangeListener {
		public void propertyChange(final PropertyChangeEvent event) {
			final String eventID = event.getPropertyName();

			// For removals, the old value carries the name and the new value the URI; a probe node
			// built from them finds the shown entry through equals.
			if ("gen.memorized_graphs_removed".equals(eventID)) {
				final String graphName = (String) event.getOldValue();
				final String uri = (String) event.getNewValue();
				final String className = SideBarModel.this._rootAccount.getMemorizedItemManager().getGraphClassFromUri(uri);
				updateAfterDelete(new GraphNode(SideBarModel.this._mdGui, className, uri, graphName, true));
			} else if ("gen.memorized_graphs_memorized".equals(eventID)) {
				final String newGraphName = (String) event.getNewValue();
				// When the name is null or already shown, no save happened, so a plain reload
				// refreshes the tree instead.
				boolean alreadyRefreshed = false;
				if (newGraphName != null) {
					alreadyRefreshed = addMemorizedGraphIfNew(newGraphName);
				}
				if (!alreadyRefreshed) {
					reload();
				}
			} else if ("gen.memorized_graphs_nameChange".equals(eventID)) {
				// Old and new values carry the previous and current names.
				handleChangeGraphName((String) event.getOldValue(), (String) event.getNewValue());
			} else if ("gen.memorized_reports_removed".equals(eventID)) {
				final String reportName = (String) event.getOldValue();
				final String uri = (String) event.getNewValue();
				final String className = SideBarModel.this._rootAccount.getMemorizedItemManager().getReportClassFromUri(uri);
				updateAfterDelete(new ReportNode(SideBarModel.this._mdGui, className, uri, reportName, true));
			} else if ("gen.memorized_reports_memorized".equals(eventID)) {
				final String newReportName = (String) event.getNewValue();
				boolean alreadyRefreshed = false;
				if (newReportName != null) {
					alreadyRefreshed = addMemorizedReportIfNew(newReportName);
				}
				if (!alreadyRefreshed) {
					reload();
				}
			} else if ("gen.memorized_reports_nameChange".equals(eventID)) {
				handleChangeReportName((String) event.getOldValue(), (String) event.getNewValue());
			}
		}
	}

	private class SideBarPreferencesListener implements PreferencesListener {
		/**
		 * A preference change only refreshes node contents, for example how they are displayed.
		 */
		public void preferencesUpdated() {
			updateTree(true);
		}
	}
}

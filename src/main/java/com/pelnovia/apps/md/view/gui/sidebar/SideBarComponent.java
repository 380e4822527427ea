package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.DisposablePanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog;
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;

import java.util.List;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The side bar of a main window's account panel: owns the side bar model (nodes and listeners on
 * the data file) and its view (the tree), and keeps the selected node in step with the panel that
 * the account panel shows. The model tells the view of changes through _eventNotify.
 */
public class SideBarComponent {

    /** Carries "treeModelChanged" and "updateTreeView" from the model to the view. */
    final SwingPropertyChangeSupport _eventNotify;

    private final AccountPanel _mainPanel;
    private final SideBarModel _model;
    private final SideBarView _view;

    /** History of selected nodes; the top is the current selection. */
    private final Stack<SBTreeNode> _previousNodes = new Stack<SBTreeNode>();

    public SideBarComponent(AccountPanel mainPanel) {
        _mainPanel = mainPanel;
        _model = new SideBarModel(this);
        _eventNotify = new SwingPropertyChangeSupport(_model);
        _view = new SideBarView(this);
        // The view is registered before any model is loaded, so it receives the first
        // "treeModelChanged" event.
        _eventNotify.addPropertyChangeListener(_view);
    }

    public void setGUI(PelnoviaGUI mdGUI) {
        _model.setGUI(mdGUI);
    }

    public PelnoviaGUI getGUI() {
        return _model.getGUI();
    }

    public void setData(RootAccount rootAccount) {
        _model.setData(rootAccount);
    }

    public SideBarModel getModel() {
        return _model;
    }

    public AccountPanel getMainPanel() {
        return _mainPanel;
    }

    public DefaultTreeModel getTreeModel() {
        return _model.getTreeModel();
    }

    /** The view for the given split pane (whose divider the view's gripper moves). */
    public JPanel getView(JSplitPane parent) {
        return _view.getView(parent);
    }

    /**
     * Rebuilds the tree from the data file's settings and selects again the node that was
     * selected, if it is still there.
     */
    public void reload() {
        SBTreeNode previousNode = getSelectedNode();
        _model.reload();
        if (previousNode != null) {
            TreePath path = SideBarNodeFactory.findNodeInTree(getTreeModel(), previousNode);
            if (path != null) _view.selectNode(path);
        }
    }

    /** Detaches the listeners from the data file and the GUI and releases the nodes. */
    public void cleanUp() {
        _model.cleanup();
        _model.setData(null);
        _model.setGUI(null);
    }

    /** The home page node: the first HomePageNode under the tree's root. */
    public SBTreeNode getHomeNode() {
        TreeNode root = (TreeNode) getTreeModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode child = root.getChildAt(i);
            if (child instanceof HomePageNode) return (SBTreeNode) child;
        }
        return null;
    }

    /** The node currently selected, or null before the first selection. */
    public SBTreeNode getSelectedNode() {
        return _previousNodes.isEmpty() ? null : _previousNodes.peek();
    }

    /** Removes the node from the side bar (and from the saved side bar settings). */
    public void removeNode(SBTreeNode node) {
        _model.removeNode(node);
        // Every history entry of the removed node is dropped, so no fallback can return to it.
        while (_previousNodes.remove(node)) { }
    }

    /** Shows the dialog that adds items to the side bar, placed over the given view. */
    public void addNodes(JPanel parent) {
        RootAccount data = _model.getData();
        if (data == null) return;
        List<SBTreeNode> currentNodes = SideBarNodeFactory.getNodesFromTree(getTreeModel());
        AddRemoveSideBarDialog dlg = new AddRemoveSideBarDialog(_mainPanel.mainFrame, getGUI(), data, currentNodes,
                                                                AddRemoveDialog.AddRemoveMode.ONLY_ADD, "add_sidebar_dlg_title");
        dlg.loadData();
        dlg.setHeadersAreSpecial(true);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
        if (dlg.getResult() == 0) {
            List<SBTreeNode> newNodes = dlg.getSelectedNodes();
            if (!newNodes.isEmpty()) {
                for (SBTreeNode node : newNodes) {
                    if (!currentNodes.contains(node)) currentNodes.add(node);
                }
                // Headers are written from the live tree before the reload rebuilds it from the
                // settings.
                SideBarNodeFactory.saveHeadersToSettings(data, getTreeModel());
                SideBarNodeFactory.saveNodesToSettings(data, getGUI(), currentNodes);
                reload();
            }
        }
        dlg.cleanUp();
    }

    /**
     * Called whenever the account panel has shown another panel: selects the node of the panel
     * that is now visible, if the side bar has one.
     */
    public void selectedDetailChanged() {
        DisposablePanel visible = _mainPanel.getVisiblePanel();
        if (visible == null) return;
        SBTreeNode nodeToSelect = _model.nodeWithURI(visible.getURI());
        if (nodeToSelect == null) return;
        if (nodeToSelect.equals(getSelectedNode())) return;
        selectNode(nodeToSelect, false);
    }

    /**
     * Selects the node in the side bar and shows what it stands for.
     * @param nodeInfo          the node to select; null clears the selection
     * @param inSeparateWindow  true to show the node in a window of its own
     */
    public void selectNode(SBTreeNode nodeInfo, boolean inSeparateWindow) {
        SBTreeNode oldNode = getSelectedNode();
        if (!inSeparateWindow && isEqual(oldNode, nodeInfo)) {
            return; // already selected
        }
        if (!inSeparateWindow) {
            // Null entries and copies of the new node are popped off the top, so the history never
            // holds the same node twice in a row. The bottom entry is always kept.
            while (_previousNodes.size() > 1 && (_previousNodes.peek() == null || isEqual(_previousNodes.peek(), nodeInfo))) {
                _previousNodes.pop();
            }
            _previousNodes.push(nodeInfo);
        }
        if (nodeInfo == null) {
            _view.selectNode(null);
            return;
        }
        nodeInfo.nodeWasSelected(this, inSeparateWindow);
        if (inSeparateWindow) {
            // The selected node went to a window of its own, so the main panel goes back to the
            // previous entry, or to the home page when there is none.
            if (isEqual(oldNode, nodeInfo)) {
                while (_previousNodes.size() > 1 && isEqual(_previousNodes.peek(), nodeInfo)) {
                    _previousNodes.pop();
                }
                SBTreeNode fallbackNode;
                if (!_previousNodes.isEmpty() && _previousNodes.peek() != null && !isEqual(_previousNodes.peek(), nodeInfo)) {
                    fallbackNode = _previousNodes.peek();
                } else {
                    fallbackNode = getHomeNode();
                    _previousNodes.push(fallbackNode);
                }
                if (fallbackNode != null) {
                    fallbackNode.nodeWasSelected(this, false);
                    _view.selectNode(SideBarNodeFactory.findNodeInTree(getTreeModel(), fallbackNode));
                }
            }
        } else {
            _view.selectNode(SideBarNodeFactory.findNodeInTree(getTreeModel(), nodeInfo));
        }
    }

    private static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

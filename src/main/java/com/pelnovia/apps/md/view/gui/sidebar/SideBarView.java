/*
 * Builds the sidebar panel: a JTree over the controller's tree model inside a scroll pane, plus a
 * bottom bar with an add button and, when a parent split pane is supplied, a gripper that drags or
 * toggles that pane's divider. The controller pushes property change events that either swap in a
 * new tree model or repaint it. User clicks may only settle on leaf nodes; programmatic selections
 * go through selectNode and a flag. Header expansion state lives on each HeaderNode, is written
 * back by the expansion listener and re-applied by expandTree after every model swap. _tree stays
 * null until the first getView call runs layoutUI.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.apps.md.view.gui.StatusPanel;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.RemindersNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SideBarView implements PropertyChangeListener {

    /**
     * Supplies the tree model, GUI resources and the select, add and remove operations that every
     * handler here delegates to.
     */
    private final SideBarComponent _controller;
    private JPanel _view;
    private JTree _tree = null;
    private JLabel _gripper;
    private JSplitPane _parentSplitter;

    /**
     * True only while selectNode is applying a selection, so the selection listener can tell
     * program selections from user clicks.
     */
    private boolean _systemGeneratedSelection = false;
    private MDAction _removeAction;
    private MDAction _openSeparateAction;

    SideBarView(SideBarComponent controller) {
        _controller = controller;
    }

    /**
     * The first call builds the panel, and that call's split pane decides whether a gripper
     * exists. Later calls return the same panel and only replace the stored split pane reference.
     */
    public JPanel getView(JSplitPane parent) {
        _parentSplitter = parent;

        if (_view == null)
            layoutUI();

        return _view;
    }

    // Restores the expanded/collapsed state of the header nodes in the JTree
    public void expandTree(JTree tree) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        expandNodes(tree, new TreePath(root));
    }

    /**
     * Walks the tree depth-first, visiting only HeaderNode children, and handles each node after
     * its children. JTree.expandPath also expands a path's ancestors, so this child-first order
     * lets each header's own collapsed state win over an expanded descendant.
     */
    private void expandNodes(JTree tree, TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() > 0) {
            for (Enumeration e = node.children(); e.hasMoreElements(); ) {
                TreeNode subNode = (TreeNode) e.nextElement();
                // Only HeaderNode instances are expanded.
                if (subNode instanceof HeaderNode) {
                    expandNodes(tree, parent.pathByAddingChild(subNode));
                }
            }
        }
        if (!(node instanceof HeaderNode)) return;

        HeaderNode header = (HeaderNode)node;

        // The ROOT header is left as it is.
        if (!SideBarNodeType.ROOT.equals(header.getHeaderKey())) {
            if (header.isExpanded()) {
                tree.expandPath(parent);
            } else {
                tree.collapsePath(parent);
            }
        }
    }

    /**
     * Runs on the controller's calling thread. A model swap is applied synchronously, so the tree
     * never paints the old model's paths against a new model.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        final String name = event.getPropertyName();

        // Tree model changes are handled immediately; everything else is deferred to the event thread.
        if ("treeModelChanged".equals(name)) {
            handlePropertyChangeEvent(event, name);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                handlePropertyChangeEvent(event, name);
            }
        });
    }

    /**
     * Both branches check _tree because events can arrive before layoutUI has created it. Clearing
     * a non-empty selection runs the selection listener with a null node, which is passed on to
     * the controller.
     */
    private void handlePropertyChangeEvent(PropertyChangeEvent event, String name) {
        if ("treeModelChanged".equals(name) && _tree != null) {
            _tree.clearSelection();
            _tree.setModel(_controller.getTreeModel());
            expandTree(_tree);
        }

        if ("updateTreeView".equals(name) && _tree != null)
            _tree.repaint();
    }

    /**
     * Listeners are attached before updateUI and expandTree. The expansion events fired while
     * restoring state therefore reach the expansion listener, which writes the same values back
     * into the headers.
     */
    private void layoutUI() {
       _tree = new SideBarTree(_controller.getTreeModel());

        _view = new JPanel(new BorderLayout());
        if (Platform.isOSX()) {
            _view.setOpaque(false);
            _view.setBackground(null);
        }

        _view.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, _controller.getGUI().getColors().mainPanelBorderColor));
        _tree.addMouseListener(new SideBarTreeMouseListener());
        _tree.addTreeSelectionListener(new SideBarTreeSelectionListener());
        _tree.addTreeExpansionListener(new SideBarTreeExpansionListener());
        _tree.setFocusTraversalKeysEnabled(false);

        // The SideBarTree override routes this call to SideBarTreeUI.setupTree, which applies the
        // sidebar's look to the tree.
        _tree.updateUI();

        expandTree(_tree);

        JScrollPane treeView = new JScrollPane(_tree);
        treeView.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        treeView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        treeView.setBorder(BorderFactory.createEmptyBorder());
        _view.add(treeView, BorderLayout.CENTER);
        JPanel bottomBar = buildBottomBar();
        _view.add(bottomBar, BorderLayout.SOUTH);
        _view.setBackground(SideBarTreeUI.SIDEBAR_BACKGROUND);
        treeView.setBackground(SideBarTreeUI.SIDEBAR_BACKGROUND);
    }

    private JPanel buildBottomBar() {
        JPanel bottomBar = new StatusPanel(_controller.getGUI(), new BorderLayout());
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        bottomBar.setOpaque(false);
        buttonPanel.setOpaque(false);

        if (Platform.isOSX()) {
            bottomBar.setBackground(null);
            buttonPanel.setBackground(null);
        }

        // Only a split pane passed to the first getView call gets a gripper. Its handler keeps
        // that pane even if later calls pass another one.
        if (_parentSplitter != null) {
            _gripper = new JLabel();
            _gripper.setIcon(_controller.getGUI().getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/gripper.png"));
            _gripper.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            bottomBar.add(_gripper, BorderLayout.EAST);
            GripperMouseMovementHandler gripperMouseListener = new GripperMouseMovementHandler(_parentSplitter);
            _gripper.addMouseListener(gripperMouseListener);
            _gripper.addMouseMotionListener(gripperMouseListener);
        }

        JButton addButton = new PlainButton(_controller.getGUI().getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_add.png"));
        buttonPanel.add(addButton, GridC.getc(0, 0).insets(4, 10, 4, 0));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _controller.addNodes(_view);
                _tree.requestFocusInWindow();
            }
        });
        // The zero-height strut in column 5 takes all spare width (weight 1), so the add button
        // stays pinned at the left edge.
        buttonPanel.add(javax.swing.Box.createVerticalStrut(0), GridC.getc(5, 0).wx(1));
        bottomBar.add(buttonPanel, BorderLayout.WEST);
        return bottomBar;
    }

    /**
     * The flag is also cleared here. Setting a path that is already selected fires no selection
     * event, so the listener would never reset it.
     */
    void selectNode(TreePath treePath) {
        _systemGeneratedSelection = true;
        _tree.setSelectionPath(treePath);
        _systemGeneratedSelection = false;
    }

    /**
     * Hands the home node to the controller without going through selectNode on this view.
     */
    private void selectHomePage() {
        _tree.clearSelection();
        _controller.selectNode(_controller.getHomeNode(), false);
    }

    // *****************************************************************************************************************
    // SubClasses
    // *****************************************************************************************************************

    /**
     * The tree itself that is on the side bar.
     */
    private class SideBarTree extends JTree {
        SideBarTree(TreeModel model) {
            super(model);
        }

        /**
         * JTree calls updateUI from its constructor and on look-and-feel changes. Each of those
         * calls gets the sidebar UI setup instead of the default one.
         */
        @Override
        public void updateUI() {
            SideBarTreeUI.setupTree(this, _controller.getGUI());
        }
    }

    /** Handles the selection of a node in the sidebar. */
    private class SideBarTreeSelectionListener implements TreeSelectionListener {

        /**
         * Three cases. A program selection is passed to the controller and scrolled into view. A
         * leaf or an empty selection is passed to the controller. A non-leaf is undone. For
         * example, clicking a header while leaf X is selected sets the path back to X. That
         * re-enters this method with X as the new lead, a leaf, so the controller receives X.
         */
        public void valueChanged(TreeSelectionEvent event) {
            SBTreeNode node = (SBTreeNode)_tree.getLastSelectedPathComponent();

            // A system-generated selection is just selected, not opened in a separate window.
            if (_systemGeneratedSelection) {
                _controller.selectNode(node, false);
                _systemGeneratedSelection = false;
                TreePath newPath = event.getNewLeadSelectionPath();

                // Prevent NPE from JTree using TreePath directly below...
                if(newPath != null)
                    _tree.scrollPathToVisible(newPath);

                return;
            }

            if(node == null || node.isLeaf()) {
                _controller.selectNode(node, false);
                return;
            }

            // Non-leaf nodes can't be selected: re-select the previous node, or the home page if there is none.
            TreePath previousPath = event.getOldLeadSelectionPath();
            if(previousPath != null) {
                _tree.setSelectionPath(previousPath);
                return;
            }

            selectHomePage();
        }
    }

    /**
     * Stores each expand or collapse on the HeaderNode itself, so expandTree can restore it after
     * the model is replaced.
     */
    private class SideBarTreeExpansionListener implements TreeExpansionListener {

        public void treeExpanded(TreeExpansionEvent event) {
            HeaderNode header = (HeaderNode)event.getPath().getLastPathComponent();
            if(header == null) return;
            header.setExpanded(true);
        }

        public void treeCollapsed(TreeExpansionEvent event) {
            HeaderNode header = (HeaderNode)event.getPath().getLastPathComponent();
            header.setExpanded(false);
        }
    }

    private class SideBarTreeMouseListener extends MouseAdapter {

        /**
         * Popups are checked on press, click and release because the platform popup trigger fires
         * on different events. Ctrl-click or command-click through the accelerator mask also opens
         * the menu.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            if(event.isPopupTrigger() || (SwingUtilities.isRightMouseButton(event) && event.getModifiers() == 0)
                    // Command-click on macOS, ctrl-click elsewhere
                    || ((event.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0)) {
                System.err.println("showing popup due to right-press, cmd/ctrl-press or popup-trigger");
                event.consume();
                showPopupMenu(event);
            }
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (event.isPopupTrigger()) {
                event.consume();
                showPopupMenu(event);
                return;
            } else if(SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
                event.consume();
                SBTreeNode node = getNodeFromMouseEvent(event);
                if (node == null) return;
                if (node instanceof HeaderNode || node instanceof HomePageNode) return;

                _controller.selectNode(node, true);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                event.consume();
                showPopupMenu(event);
                return;
            }
        }
    }

    /**
     * Returns null when the point lies outside every row, for example below the last node.
     */
    private SBTreeNode getNodeFromMouseEvent(MouseEvent event) {
        JTree tree = (JTree) event.getSource();
        TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (path == null) return null;
        return (SBTreeNode) path.getLastPathComponent();
    }

    /**
     * New actions are built on each popup and stored in fields so ContextMenuListener can tell
     * which one fired. Headers and the home page get no menu, and reminders show a disabled remove
     * entry.
     */
    private void showPopupMenu(MouseEvent event) {
        SBTreeNode node = getNodeFromMouseEvent(event);
        if (node == null) return;

        if (node instanceof HeaderNode || node instanceof HomePageNode) return;

        _removeAction = new MDAction(_controller.getGUI(), "remove_from_sidebar", "remove_from_sidebar",
                new ContextMenuListener(node));
        _openSeparateAction = new MDAction( _controller.getGUI(), "open_new_win", "open_new_win",
                new ContextMenuListener(node));
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem(_openSeparateAction));
        menu.addSeparator();
        JMenuItem removeMenu = new JMenuItem(_removeAction);
        if (node instanceof RemindersNode) {
            removeMenu.setEnabled(false);
        }
        menu.add(removeMenu);
        menu.show(_tree, event.getX(), event.getY());
    }

    /**
     * Holds the node under the cursor when the menu opened, so the chosen action applies to that
     * node rather than to the current selection.
     */
    private class ContextMenuListener implements ActionListener {
        private final SBTreeNode _node;

        ContextMenuListener(SBTreeNode node) {
            _node = node;
        }

        public void actionPerformed(ActionEvent event) {
            if (_removeAction.matchesCommand(event)) {
                _controller.removeNode(_node);
            } else if (_openSeparateAction.matchesCommand(event)) {
                _controller.selectNode(_node, true);
            }
        }
    }

    /**
     * Drives the parent split pane's divider from the gripper. Mouse points are converted into the
     * splitter's coordinates, so the divider follows the cursor.
     */
    private class GripperMouseMovementHandler extends MouseAdapter implements MouseMotionListener {
        private final JSplitPane _splitter;
        /**
         * Divider location minus cursor x, in splitter coordinates, recorded at press so dragging
         * keeps the grab offset instead of jumping.
         */
        private transient int _mouseDelta;

        GripperMouseMovementHandler(JSplitPane splitter) {
            _splitter = splitter;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            MouseEvent convertedEvent = SwingUtilities.convertMouseEvent(_gripper, event, _splitter);
            _mouseDelta = _splitter.getDividerLocation() - convertedEvent.getPoint().x;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
                int minimumLocation = _splitter.getMinimumDividerLocation();
                int currentLocation = _splitter.getDividerLocation();
                if (currentLocation > minimumLocation)
                    _splitter.setDividerLocation(minimumLocation);
                else
                    _splitter.setDividerLocation(_splitter.getLastDividerLocation());
            }
        }

        // MouseMotionListener
        public void mouseDragged(MouseEvent event) {
            MouseEvent convertedEvent = SwingUtilities.convertMouseEvent(_gripper, event, _splitter);
            int newLocation = convertedEvent.getPoint().x + _mouseDelta;
            // Keep the divider within the splitter's allowed range.
            int boundedNewLocation = Math.max(_splitter.getMinimumDividerLocation(), Math.min(newLocation, _splitter.getMaximumDividerLocation()));
            _splitter.setDividerLocation(boundedNewLocation);
        }

        // MouseMotionListener
        public void mouseMoved(MouseEvent event) {
        }

    }
}

/*
 * Swing UI delegate for the sidebar tree that replaces BasicTreeUI row painting so every row spans
 * the visible width. setupTree installs it, and installDefaults copies colours, glyph icons and
 * fonts from the app singletons into the static selection colours, the header font and colour, and
 * the tree settings. paint walks the visible paths from the top of the clip, drawing expand
 * controls, then header nodes as plain bold text and other nodes through the cell renderer across
 * the full row. The first header painted after a font change measures that font and may raise the
 * row height.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.HSLColorUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SideBarTreeUI extends BasicTreeUI {

	/**
	 * Used by paint when the tree reports no insets.
	 */
	private final static Insets NO_INSET = new Insets(0, 0, 0, 0);
	private static final float LIGHTER_ADJUST = 0.2f;
	static final int MIN_ROW_SIZE = 32;
	static final int HEADER_VERTICAL_OFFSET = 4;
	/**
	 * Selection colours are static, so they are shared by every tree using this UI, and each
	 * installDefaults call overwrites them.
	 */
	static Color SELECTED_BG1;
	static Color SELECTED_BG2;
	static Color SELECTED_UNFOCUSED_BG1;
	static Color SELECTED_UNFOCUSED_BG2;

	private Font _headerFont = UIManager.getFont("Tree.font");
	/**
	 * -1 means the header font has not been measured yet, which makes the next header paint
	 * measure it and adjust the row height.
	 */
	private int _headerDescent = -1;
	private Color _headerColor;
	static Color HIGHLIGHT_BACKGROUND_DARK;
	static Color HIGHLIGHT_UNFOCUSED_BACKGROUND_DARK;
	static final Color BUBBLE_BACKGROUND_NORMAL = new Color(134,153,189);
	static final Color BUBBLE_BACKGROUND_SEL = Color.WHITE;
	static final Color BUBBLE_FOREGROUND_NORMAL = Color.WHITE;
	static final Color BUBBLE_FOREGROUND_SEL = HIGHLIGHT_BACKGROUND_DARK;
	static final Color RIGHT_FOREGROUND_SEL = Color.WHITE;

	public static void setupTree(JTree newTree) {
		newTree.setBorder(BorderFactory.createEmptyBorder());
		newTree.setUI(new SideBarTreeUI());
	}

	/**
	 * Stores the base colour and a variant 0.2 lighter in HSL, derived once here rather than on
	 * each paint.
	 */
	static void setHighlightBackground(Color color) {
		SELECTED_BG1 = color;
		float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_BG1);
		SELECTED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
	}

	static void setHighlightUnfocusedBackground(Color color) {
		SELECTED_UNFOCUSED_BG1 = color;
		float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_UNFOCUSED_BG1);
		SELECTED_UNFOCUSED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
	}

	void setHeaderFont(Font headerFont) {
		_headerFont = headerFont;
		_headerDescent = -1;
	}

	void setHeaderColor(Color color) {
		_headerColor = color;
	}

	/**
	 * Replaces the whole cell renderer, so the tree field must already be set, which holds only
	 * from installDefaults onward.
	 */
	void setNodeFont(Font nodeFont) {
		tree.setCellRenderer(new SideBarTreeCellRenderer(nodeFont));
	}

	@Override
	protected void installDefaults() {
		// The superclass call comes first because it sets up the defaults that the following lines
		// then override.
		super.installDefaults();

		MDColors colors = MDColors.getSingleton();
		MDImages images = MDImages.getSingletonImages();
		MDFonts fonts = MDFonts.getSingleton();
		Font font = fonts.defaultText;
		setHeaderColor(colors.sidebarHeader);

		int fontSize = font.getSize();
		setExpandedIcon(images.getIconWithColor(
				"/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_expanded.png",
				colors.defaultTextForeground));
		setCollapsedIcon(images.getIconWithColor(
				"/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_collapsed.png",
				colors.defaultTextForeground));
		setHighlightBackground(colors.sidebarSelectedBG);
		setHighlightUnfocusedBackground(colors.sidebarUFSelectedBG);
		// The header font is the default text font, bold and one point larger.
		setHeaderFont(font.deriveFont(Font.BOLD, fontSize + 1.0f));
		setNodeFont(font);

		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setEditable(false);
		tree.setBackground(colors.sidebarBackground);
		tree.setForeground(colors.defaultTextForeground);
		tree.setShowsRootHandles(true);
		tree.setRowHeight(MIN_ROW_SIZE);
		// Registration is needed so tooltips set by the cell renderer are shown.
		ToolTipManager.sharedInstance().registerComponent(tree);
	}

	/**
	 * Reports each row as the tree width less 10 pixels on each side, ignoring node indentation;
	 * with a tree width of 200 this gives x 10 and width 180.
	 */
	@Override
	public Rectangle getPathBounds(JTree tree, TreePath path) {
		if (tree != null && treeState != null) {
			Insets insets = tree.getInsets();
			Rectangle bounds = treeState.getBounds(path, null);
			if (bounds == null) {
				return bounds;
			}
			if (insets != null) {
				bounds.y += insets.top;
			}
			Rectangle treeBounds = tree.getBounds();
			return new Rectangle(10, bounds.y, treeBounds.width - 20, bounds.height);
		} else {
			return null;
		}
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		if (tree != c) {
			throw new InternalError("incorrect component");
		} else if (treeState == null) {
			return;
		} else {
			Graphics2D g2 = (Graphics2D) g;
			AwtUtil.enableAntiAliasing(g);
			Rectangle paintBounds = g2.getClipBounds();
			Rectangle treeBounds = tree.getVisibleRect();
			// rows are painted across the visible width, so a partial clip triggers a repaint of that width
			if (paintBounds != null && (paintBounds.x > treeBounds.x
					|| paintBounds.x + paintBounds.width < treeBounds.x + treeBounds.width)) {
				tree.repaint(treeBounds.x, paintBounds.y, treeBounds.width, paintBounds.height);
				return;
			}
			if (paintBounds == null) {
				paintBounds = tree.getBounds();
			}
			Insets insets = tree.getInsets();
			if (insets == null) {
				insets = NO_INSET;
			}
			// Painting starts at the row nearest the top of the clip, not at the first row.
			TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
			Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
			int row = treeState.getRowForPath(initialPath);
			int endY = paintBounds.y + paintBounds.height;
			// drawingCache is inherited from BasicTreeUI and cleared so it holds nothing from an
			// earlier paint.
			drawingCache.clear();
			if (initialPath != null && paintingEnumerator != null) {
				boolean done = false;
				Rectangle boundsBuffer = new Rectangle();

				while (!done && paintingEnumerator.hasMoreElements()) {
					TreePath path = (TreePath)paintingEnumerator.nextElement();
					if (path != null) {
						boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
						boolean hasBeenExpanded;
						boolean isExpanded;
						if (isLeaf) {
							hasBeenExpanded = isExpanded = false;
						} else {
							isExpanded = treeState.getExpandedState(path);
							hasBeenExpanded = tree.hasBeenExpanded(path);
						}

						Rectangle bounds = treeState.getBounds(path, boundsBuffer);
						if (bounds == null) {
							return;
						}

						bounds.x += insets.left;
						bounds.width -= insets.left + insets.right;
						bounds.y += insets.top;
						bounds.height -= insets.top + insets.bottom;
						if (this.shouldPaintExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf)) {
							this.paintExpandControl(g2, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
						}

						Rectangle rowBounds = new Rectangle(paintBounds.x, bounds.y, paintBounds.width, bounds.height);
						this.paintRow(g2, rowBounds, bounds, path, row, isExpanded, isLeaf);
						// Stops once a row's bottom reaches the bottom of the clip, so rows below
						// it are not visited.
						if (bounds.y + bounds.height >= endY) {
							done = true;
						}
					} else {
						done = true;
					}

					++row;
				}
			}
			// Drops the renderer components added while painting the rows.
			rendererPane.removeAll();
		}
	}

	@Override
	protected void drawCentered(Component c, Graphics graphics, Icon icon, int midX, int midY) {
		// Icons are centred and then moved down by the same 4 pixels as header text so the glyphs
		// line up with it.
		icon.paintIcon(c, graphics, midX - icon.getIconWidth() / 2, midY - icon.getIconHeight() / 2 + HEADER_VERTICAL_OFFSET);
	}

	private void paintRow(Graphics g, Rectangle rowBounds, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean isLeaf) {
		Graphics2D g2 = (Graphics2D) g;
		// A row counts as focused only when the tree itself has focus and the row is the lead
		// selection.
		int leadIndex;
		if (tree.hasFocus()) {
			leadIndex = tree.getLeadSelectionRow();
		} else {
			leadIndex = -1;
		}
		// Each node in the model must be an SBTreeNode, or this cast throws.
		SBTreeNode node = (SBTreeNode) path.getLastPathComponent();
		boolean hasFocus = (leadIndex == row);
		boolean selected = tree.isRowSelected(row);
		if (node instanceof HeaderNode) {
			// bounds is not what we want for x or y
			paintHeader(g2, node, path, rowBounds.x + 18, rowBounds.y, bounds.height);
		} else {
			// Non-header rows are stamped by the renderer across the full row width, not the
			// node's indented bounds.
			java.awt.Component component = currentCellRenderer.getTreeCellRendererComponent(tree, node, selected, isExpanded, isLeaf, row, hasFocus);
			rendererPane.paintComponent(g, component, tree, rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, true);
		}
	}

	private void paintHeader(Graphics2D g2, SBTreeNode node, TreePath path, int x, int y, int height) {
		// Called for its side effect, which may change the tree's row height during the paint.
		getHeaderDescent(g2);

		g2.setFont(_headerFont);
		String renderText = node.toString();
		if (renderText == null) {
			return;
		}
		FontMetrics fm = g2.getFontMetrics(_headerFont);
		// Centres the text in the row, then lowers it by 4; for example, with a height of 32, a
		// font height of 16 and an ascent of 12, the baseline is y + 8 + 12 + 4 = y + 24.
		int yLoc = y + (height - fm.getHeight()) / 2 + fm.getAscent();
		g2.setColor(_headerColor);
		g2.drawString(renderText, x, yLoc + (float) HEADER_VERTICAL_OFFSET);
	}

	private void getHeaderDescent(Graphics2D g2) {
		// Runs once per header font, since setHeaderFont resets the descent to -1.
		if (_headerDescent < 0) {
			FontMetrics fm = g2.getFontMetrics(_headerFont);
			_headerDescent = fm.getMaxDescent();
			// Rows are at least 32 pixels tall: a font height of 18 keeps 32, and a font height of
			// 34 gives 36.
			tree.setRowHeight(Math.max(fm.getHeight() + 2, MIN_ROW_SIZE));
		}
	}
}

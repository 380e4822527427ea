package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.awt.ArrowIcon;
import com.pelnovia.awt.HSLColorUtil;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SideBarTreeUI extends BasicTreeUI
{
  private static final Insets NO_INSET = new Insets(0, 0, 0, 0);

  // make the highlights a bit lighter than what the user chose
  private static final float LIGHTER_ADJUST = 0.20f;
  
  //The minimum height of each row
  static final int MIN_ROW_SIZE = 24;

  //The colors we use for the highlights
  static Color SELECTED_BG1 = Color.DARK_GRAY;
  static Color SELECTED_BG2 = Color.GRAY;
  static Color SELECTED_UNFOCUSED_BG1 = Color.GRAY;
  static Color SELECTED_UNFOCUSED_BG2 = Color.LIGHT_GRAY;

  //fonts etc
  private Font _headerFont = UIManager.getFont("Tree.font"); //font to use for header labels
  private int _headerDescent = -1; //The descent for the header font
  private Color _headerColor = Color.DARK_GRAY; //The color for the header labels

  // this is the color used to paint the sidebar background
  static final Color SIDEBAR_BACKGROUND = new Color(209, 215, 226);
  
  //Some colors to use
  static final Color HIGHLIGHT_BACKGROUND_DARK = new Color(7, 84, 173);
  static final Color HIGHLIGHT_UNFOCUSED_BACKGROUND_DARK = new Color(106, 120, 150);

  static final Color BUBBLE_BACKGROUND_NORMAL = new Color(134, 153, 189);
  static final Color BUBBLE_BACKGROUND_SEL = Color.WHITE;

  static final Color BUBBLE_FOREGROUND_NORMAL = Color.WHITE;
  static final Color BUBBLE_FOREGROUND_SEL = HIGHLIGHT_BACKGROUND_DARK;

  static final Color RIGHT_FOREGROUND_NORMAL = new Color(96, 96, 96);
  static final Color RIGHT_FOREGROUND_SEL = Color.WHITE;

  private PelnoviaGUI mdGUI;
  
  /**
   * Constructor - pass in the current GUI
   */
  public SideBarTreeUI(PelnoviaGUI mdGUI)
  {
    this.mdGUI = mdGUI;
  }
  
  /*
   * Sets up a tree so it has a border and a SideBarTreeUI, which in turn
   * sets the selection mode and various other flags that it needs.
   */
  public static void setupTree(final JTree newTree, PelnoviaGUI mdGUI)
  {
    newTree.setBorder(BorderFactory.createEmptyBorder(4,2,4,6));
    SideBarTreeUI treeUI = new SideBarTreeUI(mdGUI);
    newTree.setUI(treeUI);
  }
  
  static void setHighlightBackground(Color color)
  {
    SELECTED_BG1 = color;
    // The second highlight color is the chosen color made lighter by LIGHTER_ADJUST in HSL. These
    // statics are shared by every instance.
    float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_BG1);
    SELECTED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
  }
  
  static void setHighlightUnfocusedBackground(Color color)
  {
    SELECTED_UNFOCUSED_BG1 = color;
    float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(SELECTED_UNFOCUSED_BG1);
    SELECTED_UNFOCUSED_BG2 = HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
  }
  
  /**
   * Set the font to use for headers
   * @param newFont - the new font
   */
  void setHeaderFont(Font newFont)
  {
    _headerFont = newFont;
    _headerDescent = -1;
  }
  
  /**
   * Set the color to use for headers
   * @param newColor - the new color
   */
  void setHeaderColor(Color newColor)
  {
    _headerColor = newColor;
  }
  
  /**
   * Set the font to use for tree nodes
   * @param nodeFont - the new font
   */
  void setNodeFont(Font nodeFont)
  {
    // Requires tree to be set, so this may only run after installation has begun.
    tree.setCellRenderer(new SideBarTreeCellRenderer(mdGUI, nodeFont));
  }
  
  /**
   * Installs UI defaults.
   */
  protected void installDefaults() {
    super.installDefaults();
    
    // "Tree.font" must be defined, or deriveFont below throws.
    Font baseFont = UIManager.getFont("Tree.font");

    //Set up the header font and color
    setHeaderFont(baseFont.deriveFont(Font.BOLD));
    setHeaderColor(Color.DARK_GRAY);
    
    //Set the expand/collapse icons, sized from the font
    int fontSize = baseFont.getSize();
    // Both arrow sizes are forced to be odd. For example, font size 13 gives length 6, raised to
    // 7, and width 9, which stays 9.
    int arrowLength = fontSize / 2;
    int arrowWidth = fontSize * 3 / 4;
    if(arrowLength % 2 == 0)
      arrowLength += 1;
    if(arrowWidth % 2 == 0)
      arrowWidth += 1;
      
    setExpandedIcon(new ArrowIcon(SwingConstants.SOUTH, true, arrowLength, arrowWidth));
    setCollapsedIcon(new ArrowIcon(SwingConstants.EAST, true, arrowLength, arrowWidth));
    
    //Initialize the selection highlight colors
    setHighlightBackground(HIGHLIGHT_BACKGROUND_DARK);
    setHighlightUnfocusedBackground(HIGHLIGHT_UNFOCUSED_BACKGROUND_DARK);
    
    //Initialize the node font
    setNodeFont(baseFont);
    
    //Set the tree defaults that we want
    tree.setRootVisible(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setEditable(false);
    tree.setBackground(SIDEBAR_BACKGROUND);
    tree.setForeground(Color.BLACK);
    tree.setShowsRootHandles(true);
        
    // This is the starting height; the first header measurement can raise it.
    tree.setRowHeight(MIN_ROW_SIZE);
    
    ToolTipManager.sharedInstance().registerComponent(tree);
  }
  
  /**
   * Get the bounds for a path, spanning the full width of the tree
   */
  public Rectangle getPathBounds(JTree tree, TreePath path) {
    if(tree != null && treeState != null) {
      Insets insets = tree.getInsets();
      Rectangle bounds = treeState.getBounds(path, null);
      if (bounds == null) {
        return bounds;
      }
      if (insets != null) {
        bounds.y += insets.top;
      }
      Rectangle treeBounds = tree.getBounds();
      // The returned x is 0 and the width is the whole tree width, so hit tests and selection
      // cover the full row; only the top inset shifts y.
      return new Rectangle(0, bounds.y, treeBounds.width, bounds.height);
      
    }
    return null;
  }
  
  /**
   * Paints the tree.
   */
  public void paint(Graphics g, JComponent c) {
    if(tree != c) {
      // A UI instance paints only the tree it was installed on.
      throw new InternalError("incorrect component");
    }
    if (treeState == null) {
      return;
    }
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
    Rectangle paintBounds = g2.getClipBounds();
    Rectangle treeBounds = tree.getVisibleRect();
    
    //Repaint the full visible width if only part of a row was requested
    if(paintBounds != null && (paintBounds.x > treeBounds.x
        || paintBounds.x + paintBounds.width < treeBounds.x + treeBounds.width)) {
      // Rows are painted across the visible width, so a narrower clip is turned into a repaint
      // request of that width and nothing is painted in this pass.
      tree.repaint(treeBounds.x, paintBounds.y, treeBounds.width, paintBounds.height);
      return;
    }
    if(paintBounds == null) {
      paintBounds = tree.getBounds();
    }
    
    Insets insets = tree.getInsets();
    if(insets == null) {
      insets = NO_INSET;
    }
    
    //Get the enumeration of the paths to paint
    TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
    // If no path is found for the clip top, initialPath is null and the loop below is skipped.
    Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
    int row = treeState.getRowForPath(initialPath);
    int endY = paintBounds.y + paintBounds.height;
    
    drawingCache.clear();
    
    if(initialPath != null && paintingEnumerator != null) {
      boolean done = false;
      Rectangle boundsBuffer = new Rectangle();
      
      while(!done && paintingEnumerator.hasMoreElements()) {
        TreePath path = (TreePath)paintingEnumerator.nextElement();
        if(path != null) {
          boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
          boolean isExpanded;
          boolean hasBeenExpanded;
          if(isLeaf) {
            isExpanded = hasBeenExpanded = false;
          } else {
            isExpanded = treeState.getExpandedState(path);
            hasBeenExpanded = tree.hasBeenExpanded(path);
          }
          Rectangle bounds = treeState.getBounds(path, boundsBuffer);
          if(bounds == null)
            return;

          bounds.x += insets.left;
          bounds.y += insets.top;
          
          if(shouldPaintExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf))
            paintExpandControl(g2, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
          Rectangle rowBounds = new Rectangle(paintBounds.x, bounds.y, paintBounds.width, bounds.height);
          paintRow(g2, rowBounds, bounds, path, row, isExpanded, isLeaf);
          // Stop once a row reaches or passes the bottom edge of the clip.
          if(bounds.y + bounds.height >= endY)
            done = true;
        } else {
          done = true;
        }
        row++;
      }
    }
    // The renderer pane keeps the components it painted, so they are released after each paint
    // pass.
    rendererPane.removeAll();
  }
  
  /**
   * Center an icon in the given graphics
   */
  protected void drawCentered(Component c, Graphics graphics, Icon icon, int midX, int midY)
  {
    // Only the collapsed icon is centered vertically and shifted down by the header descent; any
    // other icon is drawn with its top at midY.
    boolean isCollapsed = icon.equals(collapsedIcon);
    int xLoc = midX - (int)Math.ceil(icon.getIconWidth() / 2.0);
    int yLoc;
    if(isCollapsed){
      //center vertically, then shift down by the header font descent
      getHeaderDescent((Graphics2D)graphics);
      yLoc = midY - (int)Math.ceil(icon.getIconHeight() / 2.0) + _headerDescent;
    } else {
      //expanded icons get no offset
      yLoc = midY;
    }
    icon.paintIcon(c, graphics, xLoc, yLoc);
  }  
  
  /**
   * Paint a row
   */
  private void paintRow(Graphics g, Rectangle rowBounds, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean isLeaf) {
    Graphics2D g2 = (Graphics2D) g;
    
    int leadIndex;
    if(tree.hasFocus()) {
      leadIndex = tree.getLeadSelectionRow();
    } else {
      // Without focus no row counts as the lead, so hasFocus is false for every row.
      leadIndex = -1;
    }
    
    // Every node in the model must be an SBTreeNode, or this cast throws.
    SBTreeNode node = (SBTreeNode)path.getLastPathComponent(); 
    boolean selected;
    boolean hasFocus = (leadIndex == row);
    selected = tree.isRowSelected(row);

    // Header nodes bypass the cell renderer and are painted without any selection state.
    if(node instanceof HeaderNode){
      paintHeader(g2, node, bounds.x, bounds.y, bounds.height);
    } else {
      //Normal node - paint as needed
      
      Component component = currentCellRenderer.getTreeCellRendererComponent(tree, node, selected, isExpanded, isLeaf, row, hasFocus);
      
      // The renderer component fills rowBounds, which spans the clip width rather than the node's
      // own bounds.
      rendererPane.paintComponent(g, component, tree, rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, true);
    }
  }
  
  /**
   * Paint a header node
   */  
  private void paintHeader(final Graphics2D g2, SBTreeNode node, int x, int y, int height)
  {
    getHeaderDescent(g2);
    g2.setFont(_headerFont);
    
    //find where to vertical origin
    int yLoc = y + height - _headerDescent;
    
    // The header text is drawn twice: first in white one pixel lower, then in the header color at
    // the real position, which leaves a light edge under the text.
    g2.translate(0, 1);
    g2.setColor(Color.WHITE);
    
    String renderText = node.toString();
    if(renderText == null)
      return; 
    g2.drawString(renderText, x, yLoc);
    
    g2.translate(0, -1);

    g2.setColor(_headerColor);
    g2.drawString(renderText, x, yLoc);
  }
  
  /**
   * Compute the header descent if needed and adjust the row height to fit
   */
  private void getHeaderDescent(Graphics2D g2)
  {
    // A descent of -1 means the header font has not been measured yet; setHeaderFont resets it, so
    // the next paint measures again and resets the row height. For example, a font height of 15
    // gives max(17, 24) = 24.
    if(_headerDescent < 0){
      FontMetrics fm = g2.getFontMetrics(_headerFont);
      _headerDescent = fm.getMaxDescent();
      tree.setRowHeight(Math.max(fm.getHeight() + 2, MIN_ROW_SIZE));
    }    
  }
  
}

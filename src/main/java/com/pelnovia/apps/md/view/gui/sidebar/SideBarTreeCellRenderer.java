package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws one (non-header) row of the side bar across the full width of the tree: the selection
 * highlight (a gradient between the SideBarTreeUI highlight colors), the node's icon and text
 * indented by its indent depth, its status dot, and its right-hand text (a balance) at the right
 * edge. The node's tool tip is the row's tool tip.
 */
class SideBarTreeCellRenderer extends JComponent implements TreeCellRenderer {

    private static final int INDENT_WIDTH = 12;
    private static final int GAP = 4;

    private final PelnoviaGUI mdGUI;
    private final Font _font;

    private SBTreeNode _node;
    private boolean _selected;
    private boolean _treeFocused;

    SideBarTreeCellRenderer(PelnoviaGUI mdGUI, Font nodeFont) {
        this.mdGUI = mdGUI;
        _font = nodeFont;
        setOpaque(false);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        _node = (value instanceof SBTreeNode) ? (SBTreeNode) value : null;
        _selected = selected;
        _treeFocused = tree.hasFocus();
        setFont(_font != null ? _font : tree.getFont());
        setToolTipText(_node == null ? null : _node.getToolTipText());
        return this;
    }

    /**
     * Rows are drawn across the whole width of the tree and cut their text to fit, so a row asks
     * for no more width than its indent and icon: the tree then never grows wider than the side
     * bar (SideBarTreeUI paints only when it can paint the tree's full width).
     */
    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int height = Math.max(fm.getHeight() + 4, SideBarTreeUI.MIN_ROW_SIZE);
        int width = GAP;
        if (_node != null) {
            width += _node.getIndentDepth() * INDENT_WIDTH;
            Icon icon = _node.getIcon();
            if (icon != null) width += icon.getIconWidth() + GAP;
        }
        return new Dimension(width, height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (_node == null) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();

            if (_selected) {
                Color top = _treeFocused ? SideBarTreeUI.SELECTED_BG2 : SideBarTreeUI.SELECTED_UNFOCUSED_BG2;
                Color bottom = _treeFocused ? SideBarTreeUI.SELECTED_BG1 : SideBarTreeUI.SELECTED_UNFOCUSED_BG1;
                g2.setPaint(new GradientPaint(0, 0, top, 0, height, bottom));
                g2.fillRect(0, 0, width, height);
            }

            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            int baseline = (height - fm.getHeight()) / 2 + fm.getAscent();

            // right-hand side: the balance text, then the status dot at the far right
            int right = width - GAP;
            Icon dot = _node.getDot(_selected);
            if (dot != null) {
                right -= dot.getIconWidth();
                dot.paintIcon(this, g2, right, (height - dot.getIconHeight()) / 2);
                right -= GAP;
            }
            String rightText = _node.getRightHandText();
            if (rightText != null && rightText.length() > 0) {
                int textWidth = fm.stringWidth(rightText);
                right -= textWidth;
                g2.setColor(_selected ? SideBarTreeUI.RIGHT_FOREGROUND_SEL : SideBarTreeUI.RIGHT_FOREGROUND_NORMAL);
                g2.drawString(rightText, right, baseline);
                right -= GAP * 2;
            }

            // left-hand side: indent, icon, text (cut to the room left of the right-hand side)
            int x = GAP + _node.getIndentDepth() * INDENT_WIDTH;
            Icon icon = _node.getIcon();
            if (icon != null) {
                icon.paintIcon(this, g2, x, (height - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + GAP;
            }
            String text = _node.getText();
            if (text != null) {
                text = clip(text, fm, right - x);
                g2.setColor(_selected ? Color.WHITE : Color.BLACK);
                g2.drawString(text, x, baseline);
            }
        } finally {
            g2.dispose();
        }
    }

    /** The text, shortened with an ellipsis to fit the given width. */
    private static String clip(String text, FontMetrics fm, int room) {
        if (fm.stringWidth(text) <= room) return text;
        String ellipsis = "\u2026";
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + ellipsis) > room) end--;
        return end <= 0 ? "" : text.substring(0, end) + ellipsis;
    }
}

/*
 * Hosts at most one dashboard item, the budget item or the net-worth item, chosen by name from the
 * preference key gui.dashboard.item and saved back there on each selection. The constructor builds
 * both items once and then selects one. Switching deactivates the old item, swaps the single child
 * and sets an oval border only while an item is shown. A private border class paints a rounded
 * gradient with two shaded lines along its top edge.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/** the dashboard panel */
public class Dashboard extends JPanel {

	private PelnoviaGUI mdGUI;
	private RootAccount root;
	private static final int PREFERRED_HEIGHT = 30; // normal size

	/**
	 * Item whose component is currently added, or null when nothing is shown; selection changes
	 * are detected by comparing references to it.
	 */
	private DashboardItem currentItem = null;
	private DashboardItem budgetItem = null;
	private DashboardItem netWorthItem = null;

	
	public Dashboard(PelnoviaGUI mdGUI, RootAccount acct) {
		this.mdGUI = mdGUI;
		root = acct;

		setOpaque(false);

		setLayout(new GridBagLayout());

		// Both items are created before showItem runs, so it can switch between these same
		// instances.
		budgetItem = new BudgetDashboardItem(mdGUI, root);
		netWorthItem = new NetWorthDashboardItem(mdGUI, root);

		showItem(mdGUI.getPreferences().getSetting("gui.dashboard.item", "budget") );
	}
	
	/**
	 * Matches names case-insensitively, so NetWorth selects the net-worth item; null becomes none,
	 * and an unknown name clears the dashboard but is still saved as given.
	 */
	private void showItem(String newItem) {
		if(newItem == null) {
			newItem = "none";
		}
		if(newItem.equalsIgnoreCase("budget")) {
			setSelectedItem(budgetItem);
		} else if(newItem.equalsIgnoreCase("networth")) {
			setSelectedItem(netWorthItem);
		} else { // none or an invalid item
			setSelectedItem(null);
 		}
		// The preference is rewritten on every call, even when the selection does not change.
		mdGUI.getPreferences().setSetting("gui.dashboard.item", newItem );

	}
	
	public void showNothing() {
		showItem( "none" );
	}
	public void showBudget() {
		showItem( "budget" );
	}
	public void showNetWorth() {
		showItem( "networth" );
	}
	
	private void setSelectedItem(DashboardItem newItem) {
		// Reselecting the shown item stops here, so setActive is not called again and the
		// component is not added twice.
		if(newItem == currentItem) {
			return;
		}

		if(currentItem != null) {
			// The old item is deactivated before removal; the net-worth item, for one, stops
			// listening to account changes then.
			currentItem.setActive(false);
		}
		// Clearing children and border first keeps at most one item in the grid cell and leaves no
		// border when nothing is selected.
		removeAll();
		setBorder(null);
		
		if(newItem != null) {
			add(newItem.getComponent(), GridC.getc(0, 0).wxy(1, 1).fillboth().insets(0, 6, 0, 6) );
			
			newItem.setActive(true);		

			setBorder(PelnoviaLAF.ovalBorder);
		}
		currentItem = newItem;
				
		doLayout();
		repaint();
	}


	private class DashboardBorder extends AbstractBorder {
		private static final int LEFT_EDGE_SZ = 6;
		private static final int RIGHT_EDGE_SZ = 6;
		
		private static final int TOP_EDGE_SZ = 8;
		private static final int BOTTOM_EDGE_SZ = 8;
		
		private MDColors colors;
		private Paint gradientPaint;
		
		DashboardBorder() {
			colors = mdGUI.getColors();
			// Colour runs from dashboardBG1 at y 0 to dashboardBG2 at y 30; below 30 it stays
			// dashboardBG2.
			gradientPaint = new GradientPaint(0, 0, colors.dashboardBG1, 0, 30, colors.dashboardBG2);
		}
		
		private Insets insets = new Insets(TOP_EDGE_SZ, LEFT_EDGE_SZ, BOTTOM_EDGE_SZ, RIGHT_EDGE_SZ);;
		
		public Insets getBorderInsets(Component c) {
			return insets;
		}

		public boolean isBorderOpaque() {
			return false;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			int topLeftX =  x + LEFT_EDGE_SZ;
			int topLeftY =  y + TOP_EDGE_SZ;
			
			int topRightX =  x + width - RIGHT_EDGE_SZ;
			int topRightY =  y + TOP_EDGE_SZ;
			
			int botLeftX =  x + LEFT_EDGE_SZ;
			int botLeftY =  y + height - BOTTOM_EDGE_SZ;
			
			int botRightX =  x + width - RIGHT_EDGE_SZ;
			int botRightY =  y + height - BOTTOM_EDGE_SZ;
			

			if(! (g instanceof Graphics2D))
				return;
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);			
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
			g2.setPaint(gradientPaint);

			g2.fillRoundRect(x, y, width-1, height-1, LEFT_EDGE_SZ, TOP_EDGE_SZ);
			
			// get the outside background color
			Color outsideBG = Color.gray;
			// Falls back to gray when the component has no parent.
			Component parent = c.getParent();
			if(parent != null)
				outsideBG = parent.getBackground();
			// Three successive darker() steps from the parent's background; the row at y uses the
			// darkest and the row below it the second step.
			Color topLine2Col = outsideBG.darker();
			Color topLine1Col = topLine2Col.darker();
			Color topLine0Col = topLine1Col.darker();
			
			
			g2.setColor(topLine0Col);
			g2.draw(new Line2D.Double(x + LEFT_EDGE_SZ, y, x + width - RIGHT_EDGE_SZ, y));
			
			g2.setColor(topLine1Col);
			g2.draw(new Line2D.Double(x + LEFT_EDGE_SZ, y + 1, x + width - RIGHT_EDGE_SZ, y + 1));			
		}
	}
}

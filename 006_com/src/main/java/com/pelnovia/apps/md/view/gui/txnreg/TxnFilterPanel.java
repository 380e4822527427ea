/*
 * Builds a filter bar of three side-by-side panels: labels on the left, a segmented row of toggle
 * buttons in the center, and buttons on the right. The left and right panels take the extra width,
 * which keeps the center group centered. leftX and rightX hold the next free grid column in their
 * panels. Filters are later found and selected through each toggle button's action command.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class TxnFilterPanel extends JPanel
{
    private PelnoviaGUI mdGUI;
    private int leftX = 0,
                rightX = 0;
    private JToggleButton firstButton = null;
    private JPanel centerPanel = new JPanel(new GridBagLayout()),
                   rightPanel = new JPanel(new GridBagLayout()),
                   leftPanel = new JPanel(new GridBagLayout());

    public TxnFilterPanel(PelnoviaGUI mdGUI) {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
    	setBackground(mdGUI.getColors().filterBarBG);
        
        leftPanel.setOpaque(false);
        leftPanel.setBackground(null);

        rightPanel.setOpaque(false);
        rightPanel.setBackground(null);

        centerPanel.setOpaque(false);
        centerPanel.setBackground(null);
        
        this.add(leftPanel, GridC.getc(0, 0).wx(1.0f).fillboth());
        this.add(centerPanel, GridC.getc(1, 0).center());
        this.add(rightPanel, GridC.getc(2, 0).wx(1.0f).fillboth().east());

        // The strut sits at column 80, to the right of the label columns that leftX counts up from
        // 0.
        leftPanel.add(Box.createVerticalStrut(30), 
                GridC.getc(80, 0).wx(1.0f));
        // The strut takes column 0 and advances rightX, so buttons added later follow it.
        rightPanel.add(Box.createVerticalStrut(30), 
                GridC.getc(rightX++, 0).wx(1.0f));
    }

    /**
     * Replaces every child, including the three sub-panels, with one strut; the sub-panel fields
     * still refer to the removed panels.
     */
    public void removeAll() {
       super.removeAll();
       // keep a strut in the emptied panel
       add(Box.createHorizontalStrut(20), GridC.getc(80, 0).wx(1.0f));
   }

    /** assign the filter action set to this panel, one toggle button per action */
    public List<JToggleButton> setFilterActions(List<Action> filterActions)
    {
        // size and the current count of built buttons choose each button's segment shape: with 3
        // actions the indexes 0, 1, 2 become LEFT, MIDDLE, RIGHT, and a single action gets BOTH.
        int size = filterActions.size(), nextX = 0;
        List<JToggleButton> buttons = new ArrayList<JToggleButton>();

        for (Action action : filterActions)
        {
            JToggleButton button = new JToggleButton(action);
            // Set only once, on the first button of the first call.
            if (firstButton == null) { firstButton = button; }

            FlatButtonUI.FlatButtonType buttonType;
            if (size == 1)
            {
                buttonType = FlatButtonUI.FlatButtonType.BOTH;
            }
            else if (buttons.size() == 0)
            {
                buttonType = FlatButtonUI.FlatButtonType.LEFT;
            }
            else if (buttons.size() == size-1)
            {
                buttonType = FlatButtonUI.FlatButtonType.RIGHT;
            }
            else
            {
                buttonType = FlatButtonUI.FlatButtonType.MIDDLE;
            }

            mdGUI.applyFilterBarProperties(button, buttonType);

            Dimension sz = button.getPreferredSize();
            // Buttons are at least 100 pixels wide.
            sz.width = Math.max(sz.width, 100);
            button.setPreferredSize(sz);
            
            // nextX starts at 0 on each call, so a second call places its buttons in the same
            // columns as the first.
            centerPanel.add(button, GridC.getc(nextX++, 0).center());
            
            button.setFocusable(false);
            buttons.add(button);
        }
        return buttons;
    }
    
   /**
    * doClick fires the matching button's action as a user click would; a name with no match does
    * nothing.
    */
   public void selectFilter(String name) {
	   for (Component c : centerPanel.getComponents()) {
		   if (c instanceof JToggleButton) {
			   JToggleButton tb = (JToggleButton)c;
			   if (name.equals(tb.getActionCommand())) {
				   tb.doClick();
				   return;
			   }
		   }
	   }
   }
   
   /**
    * Returns the command of the first selected toggle button, or null if none is selected.
    */
   public String getSelectedFilter() {
	   for (Component c : centerPanel.getComponents()) {
		   if (c instanceof JToggleButton) {
			   JToggleButton tb = (JToggleButton)c;
			   if (tb.isSelected()) {
				   return tb.getActionCommand();
			   }
		   }
	   }
	   return null;
   }
    
    /** register a component that should appear on the left side (likely a label) */
    public void addLeftSideLabel(JLabel label)
    {
        int verticalPadding = 0;
        int horizontalPadding = 4;

        // The strut already counts as one component, so the first label gets double left padding:
        // 8 pixels instead of 4.
        leftPanel.add(label, 
                GridC.getc(leftX++, 0).insets(verticalPadding, (leftPanel.getComponentCount() <= 1 ? (2*horizontalPadding) : horizontalPadding), verticalPadding, horizontalPadding));
    }
    
    /** register an action to show on the right side (likely a button), the
     * corresponding newly created button is returned */
    public JButton addRightSideButton(Action action) {
        int verticalPadding = 0;
        int horizontalPadding = 4;

        JButton button = new JButton(action);
        // Each right-side button is styled as a standalone segment.
        mdGUI.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
        rightPanel.add(button, 
                GridC.getc(rightX++, 0).insets(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding));
        return button;
    }
}

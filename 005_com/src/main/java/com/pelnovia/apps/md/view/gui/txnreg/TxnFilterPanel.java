/*
 * Builds the filter bar above a register as three sub-panels in one row: a left panel for labels
 * and buttons, a centre panel for the filter toggle buttons, and a right panel for extra buttons.
 * The left and right panels take all spare width, which keeps the centre group centred.
 * setFilterActions creates one toggle per action, and selectFilter and getSelectedFilter find
 * toggles in the centre panel by action command. updateUI re-colours the panels and re-styles each
 * centre toggle by its position, so the group reads as one segmented control.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.CustomFilterButton;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class TxnFilterPanel extends JPanel {

  private PelnoviaGUI mdGUI;
  /**
   * Next grid column for components added to the side panels; each add increments the counter it
   * uses.
   */
  private int             leftX = 0, rightX =0;
  private JPanel          centerPanel = new JPanel(new GridBagLayout());
  private JPanel          rightPanel = new JPanel(new GridBagLayout());
  private JPanel          leftPanel = new JPanel(new GridBagLayout());

  public TxnFilterPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    add(leftPanel,
        GridC.getc(0, 0).wx(1.0f).fillboth().west());
    add(centerPanel,
        GridC.getc(1, 0).center());
    add(rightPanel,
        GridC.getc(2, 0).wx(1.0f).fillboth().east());
    // The vertical struts give the bar a minimum height of 30. The left strut sits at column 80,
    // so labels added at lower columns stay before it.
    leftPanel.add(Box.createVerticalStrut(30),
        GridC.getc(80, 0).wx(1.0f));
    rightPanel.add(Box.createVerticalStrut(30),
        GridC.getc(rightX++, 0).wx(1.0f));
  }

  // after removing all components, put back a horizontal strut at the end
  public void removeAll() {
    super.removeAll();
    add(Box.createHorizontalStrut(20), GridC.getc(80,0).wx(1.0f));
  }

  public List<JToggleButton> setFilterActions(List<Action> filterActions) {
    int size = filterActions.size();
    int nextX = 0;
    int buttonIndex = 0;
    List<JToggleButton> buttons = new ArrayList<JToggleButton>();
    for (Action action : filterActions) {
      // The empty updateUI stops look-and-feel changes from resetting the filter-bar styling; the
      // panel's own updateUI restyles these buttons instead.
      JToggleButton button = new JToggleButton(action) {
        @Override
        public void updateUI() {
          // ignore updating UI
        }
      };
      FlatButtonUI.FlatButtonType buttonType;
      // Segment shape follows position: a single action gets BOTH; otherwise the first is LEFT,
      // the last is RIGHT and the rest are MIDDLE. So three actions give LEFT, MIDDLE, RIGHT.
      if(size == 1) {
        buttonType = FlatButtonUI.FlatButtonType.BOTH;
      } else {
        if (buttonIndex == 0) {
          buttonType = FlatButtonUI.FlatButtonType.LEFT;
        } else if (buttonIndex == size - 1) {
          buttonType = FlatButtonUI.FlatButtonType.RIGHT;
        } else {
          buttonType = FlatButtonUI.FlatButtonType.MIDDLE;
        }
      }
      PelnoviaLAF.applyFilterBarProperties(button, buttonType);
      buttonIndex++;
      Dimension sz = button.getPreferredSize();
      // Each toggle is at least 100 wide. Focus is turned off so that clicking a filter leaves
      // keyboard focus where it was.
      sz.width = Math.max(sz.width, 100);
      button.setPreferredSize(sz);
      centerPanel.add(button, GridC.getc(nextX++, 0).center());
      button.setFocusable(false);
      buttons.add(button);
    }
    updateUI();
    return buttons;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    Color bgColor = MDColors.getSingleton().filterBarBG;
    setBackground(bgColor);
    setOpaque(true);
    // JPanel's constructor calls updateUI before this class's fields are assigned, so these guards
    // skip the sub-panel work during construction.
    if(mdGUI == null) return;

    if(centerPanel == null) return;
    centerPanel.setBackground(bgColor);
    leftPanel.setBackground(bgColor);
    rightPanel.setBackground(bgColor);

    // find all the buttons
    List<JToggleButton> buttons = new ArrayList<JToggleButton>();
    for(Component comp : centerPanel.getComponents()) {
      if (comp instanceof JToggleButton) {
        JToggleButton tb = (JToggleButton) comp;
        buttons.add(tb);
      }
    }

    // Toggles are re-typed by their order in the centre panel. Any JToggleButton added through
    // addCenterPanelButton therefore also gets its shape recomputed here.
    int size = buttons.size();
    int buttonIndex = 0;
    for(JToggleButton button : buttons) {
      FlatButtonUI.FlatButtonType buttonType;
      if(size == 1) {
        buttonType = FlatButtonUI.FlatButtonType.BOTH;
      } else {
        if (buttonIndex == 0) {
          buttonType = FlatButtonUI.FlatButtonType.LEFT;
        } else if (buttonIndex == size - 1) {
          buttonType = FlatButtonUI.FlatButtonType.RIGHT;
        } else {
          buttonType = FlatButtonUI.FlatButtonType.MIDDLE;
        }
      }
      PelnoviaLAF.applyFilterBarProperties(button, buttonType);
      buttonIndex++;
    }
  }

  public void selectFilter(String name) {
    // Clicks the first component whose action command equals name, which fires its action and
    // changes the selection; name must not be null. A CustomFilterButton is matched through its
    // main button.
    for(Component c : centerPanel.getComponents()) {
      if(c instanceof CustomFilterButton) {
        CustomFilterButton cfb = (CustomFilterButton)c;
        if(name.equals(cfb.getMainButton().getActionCommand())) {
          cfb.doClick();
          return;
        }
      }
      if(c instanceof JToggleButton) {
        JToggleButton tb = (JToggleButton)c;
        if(name.equals(tb.getActionCommand())) {
          tb.doClick();
          return;
        }
      }
    }
  }

  public String getSelectedFilter() {
    // Returns the action command of the first selected button in the centre panel, or null when
    // none is selected.
    for(Component c : centerPanel.getComponents()) {
      if(c instanceof CustomFilterButton) {
        CustomFilterButton cfb = (CustomFilterButton)c;
        if(cfb.getMainButton().isSelected()) {
          return cfb.getMainButton().getActionCommand();
        }
      }
      if(c instanceof JToggleButton) {
        JToggleButton tb = (JToggleButton)c;
        if(tb.isSelected()) {
          return tb.getActionCommand();
        }
      }
    }
    return null;
  }

  public void addLeftSideLabel(JLabel label) {
    // The first label after the strut gets a left inset of 8 and later ones get 4, leaving extra
    // space at the bar's left edge.
    int insY = 0;
    int insX = 4;
    leftPanel.add(
        label,
        GridC.getc(leftX++, 0).insets(insY,
            leftPanel.getComponentCount() <= 1 ? insX*2 : insX,
            insY, insX));
  }

  public JButton addLeftSideButton(Action action) {
    int insY = 0;
    int insX = leftPanel.getComponentCount() <= 1 ? 8 : 4;
    JButton button = new JButton(action){
      @Override
      public void updateUI() {
        super.updateUI();
        PelnoviaLAF.applyFilterBarProperties(this, FlatButtonUI.FlatButtonType.BOTH);
      }
    };
    button.updateUI();
    leftPanel.add(
        button,
        GridC.getc(rightX++, 0).insets(insY, insX, insY, insX));

    return button;
  }

  public void addCenterPanelButton(AbstractButton button, int index) {
    // The button is styled as a right-hand segment and placed at the caller's column, so it can
    // sit after the filter toggles, which occupy columns from 0.
    PelnoviaLAF.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.RIGHT);
    centerPanel.add(button, GridC.getc(index, 0).center());
  }

  public JButton addRightSideButton(Action action) {
    int insY = 0;
    int insX = 4;
    JButton button = new JButton(action){
      @Override
      public void updateUI() {
        super.updateUI();
        PelnoviaLAF.applyFilterBarProperties(this, FlatButtonUI.FlatButtonType.BOTH);
      }
    };
    button.updateUI();
    rightPanel.add(
        button,
        GridC.getc(rightX++, 0).insets(insY, insX, insY, insX));

    return button;
  }

}

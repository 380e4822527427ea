/*
 * Lays out one row of filter toggle buttons on the left and plain buttons on the right in a
 * GridBagLayout. Toggle buttons take grid columns from 0 upward and plain buttons from 100 upward.
 * A weighted strut at column 80 takes the spare width, so the plain buttons sit at the right edge.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Standard components for the bottom of a register that let you pick a filter,
 * and have small buttons off to the right hand side.
 * @noinspection unchecked,CanBeFinal
 */
public class TxnFilterPanel
  extends JPanel
{
  private int nextX = 0;
  private int buttonRow = 0;
  /**
   * Starting plain buttons at column 100 keeps them past the strut column 80.
   */
  private int lastX = 100;

  private PelnoviaGUI mdGUI;

  /**
   * Fallback button that selectFilter clicks when no action command matches.
   */
  private JToggleButton firstButton = null;

  private int verticalPadding = 0;
  private int horizontalPadding = 4;

  public
  TxnFilterPanel(PelnoviaGUI md)
  {
    super(new GridBagLayout());
    mdGUI = md;
    setOpaque(false);
    // The vertical strut gives the row a height of at least 30.
    add(Box.createVerticalStrut(30),GridC.getc(80,buttonRow));
    add(Box.createHorizontalStrut(20),GridC.getc(80,buttonRow).wx(1.0f));
  }

  /**
   * Clearing the panel also drops the struts, so they are added again and the counters reset;
   * otherwise new buttons would lose their spacing and right alignment.
   */
  public void removeAll() {
    super.removeAll();
    this.nextX = 0;
    this.lastX = 100;
    this.buttonRow = 0;
    this.firstButton = null;
    add(Box.createVerticalStrut(30), GridC.getc(80, buttonRow));
    add(Box.createHorizontalStrut(20), GridC.getc(80, buttonRow).wx(1.0f));
  }

  public JToggleButton addFilterAction(Action a) {
    JToggleButton jb = new JToggleButton(a);
    if (firstButton == null) {
      firstButton = jb;
    }
    mdGUI.applyFilterBarProperties(jb);
    // The first toggle button gets 8 pixels of left padding instead of 4.
    int leftPadding = nextX==0 ? horizontalPadding*2 : horizontalPadding; 
    add(jb, GridC.getc(nextX++, buttonRow).insets(verticalPadding, leftPadding, verticalPadding, horizontalPadding));
    return jb;
  }


  /**
   * A null or unmatched command clicks the first toggle button instead, if one exists.
   */
  public void selectFilter(String actionCommand) {
    for (int i = 0; ((actionCommand!=null) && i < this.getComponentCount()); i++) {
      Component c = getComponent(i);
      if (c instanceof JToggleButton) {
        JToggleButton tb = (JToggleButton) c;
        if (actionCommand.equals(tb.getActionCommand())) {
          tb.doClick();
          return;
        }
      }
    }
    if (firstButton!=null) {
      firstButton.doClick();
    }
  }

  /**
   * Returns the command of the first selected toggle button in component order, or null.
   */
  public String getSelectedFilter() {
    for (int i = 0; i < this.getComponentCount(); i++) {
      Component c = getComponent(i);
      if (c instanceof JToggleButton) {
        JToggleButton tb = (JToggleButton) c;
        if (tb.isSelected()) {
          return tb.getActionCommand();
        }
      }
    }
    return null;
  }

  public JButton addNormalButton(Action a) {
    JButton jb = new JButton(a);
    mdGUI.applyFilterBarProperties(jb);
    add(jb, GridC.getc(lastX++, buttonRow).insets(verticalPadding,horizontalPadding,verticalPadding,horizontalPadding));
    return jb;
  }

}

/*
 * Runs a step-by-step dialog that shows one WizardPane at a time as a card in a card layout.
 * Pressing next asks the current pane to store its values and return the following pane, which is
 * added as a new card named after the stack depth and then activated. When a pane reports itself
 * last, the button reads finish, and a non-null result from storing closes the dialog. Every pane
 * shown is remembered so each can be told when the dialog goes away.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class Wizard 
  extends SecondaryDialog 
  implements ActionListener
{   
  private JButton nextButton, cancelButton;
  private JPanel contentPanel;
  
  private CardLayout cardLayout;
  /**
   * Panes already left behind; its size names the card currently shown, so the first pane is card
   * "0".
   */
  private Stack paneStack = new Stack();
  /**
   * Each distinct pane shown so far, kept without duplicates so goneAway reaches each one exactly
   * once.
   */
  private Vector allPanes = new Vector();
  private WizardPane currentPane;
  
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if(src == nextButton) {
      nextButtonPressed();
    } else if(src == cancelButton) {
      goAwayNow();      
    } 
  }
  
  
  
  /**
   * Notifies every pane ever shown, including the current one, not only those still on the stack.
   */
  public void goneAway() {
    Enumeration i = allPanes.elements();
    while(i.hasMoreElements()) {
      WizardPane p = (WizardPane)i.nextElement();
      p.goneAway();
    }
  }

  
  
  private void nextButtonPressed() {
    try {
      if(currentPane.isLastPane()) { 
        WizardPane r = currentPane.storeValues();
        if(r != null) goAwayNow();
        return; 
      }
      WizardPane nextPane = currentPane.storeValues();
      // A null result means the pane refused to advance, so the wizard stays on it.
      if(nextPane == null) return;
      if(!allPanes.contains(nextPane)) {
        allPanes.addElement(nextPane);
      }
      
      paneStack.push(currentPane);
      // Stays disabled until setNextButtonEnabled is called, such as by the new pane, which
      // receives this wizard in activated.
      nextButton.setEnabled(false);
      // Pushing first makes the name one higher than the previous card, e.g. the second pane
      // becomes card "1".
      contentPanel.add(nextPane.getPanel(), 
          String.valueOf(paneStack.size()));
      cardLayout.show(contentPanel, String.valueOf(paneStack.size()));
      currentPane = nextPane;
      currentPane.activated(this);
      if(currentPane.isLastPane()) {
        nextButton.setLabel(mdGUI.getStr("finish"));
      }
    } catch(Exception e) {
      if(Main.DEBUG) e.printStackTrace(System.err);
      mdGUI.showErrorMessage(mdGUI.getStr("error") + ": " 
          + String.valueOf(e));
    }
  }
  
  
  public void setNextButtonEnabled(boolean be) {
    nextButton.setEnabled(be);
  }
  
  
  public Wizard(Frame frame, PelnoviaGUI mg, String title, WizardPane firstPane, boolean modal) {
    super(mg, frame, title, modal);
    currentPane = firstPane;
    allPanes.addElement(firstPane);
        
    JPanel wizPanel = new JPanel(new GridBagLayout());
    
    cardLayout = new CardLayout(10, 10);
    contentPanel = new JPanel(cardLayout);
    contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    wizPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    nextButton = new JButton(mg.getStr("next") + " >>");
    cancelButton = new JButton(mg.getStr("cancel"));
    // Starts disabled for the first pane as well, until setNextButtonEnabled turns it on.
    nextButton.setEnabled(false);
    
    // add all the components
    getContentPane().add(wizPanel);
    wizPanel.add(contentPanel, AwtUtil.getConstraints(0, 1, 1, 1, 4, 1, true, true));
    wizPanel.add(cancelButton, AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));
    wizPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 2, 1, 0, 1, 1, true, true));
    wizPanel.add(nextButton, AwtUtil.getConstraints(3, 2, 0, 0, 1, 1, true, true));
    
    nextButton.addActionListener(this);
    cancelButton.addActionListener(this);
    
    // activate the first card
    contentPanel.add(currentPane.getPanel(), String.valueOf(paneStack.size()));
    cardLayout.show(contentPanel, String.valueOf(paneStack.size()));
    if(currentPane.isLastPane()) {
      nextButton.setLabel(mg.getStr("finish"));
    }
    currentPane.activated(this);
    
    // set the window size
    setSize(520, 400);
    
    // set the initial screen location
    AwtUtil.setWindowPosition(this, frame);
  }
}

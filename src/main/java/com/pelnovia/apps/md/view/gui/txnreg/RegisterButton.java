/*
 * Plain button for registers, given a white background and a line border one shade darker in both
 * constructors.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.border.LineBorder;

/* Buttons used in registers.
 */
public class RegisterButton extends JButton
{
  /**
   * Base colour for the background, and darkened for the border.
   */
  private Color realBG = Color.white;
  
  public RegisterButton(Action a) {
    super(a);
    init();
  }
  
  public RegisterButton(String txt) {
    super(txt);
    init();
  }
  
  private void init() {
    setBackground(realBG);
    setBorder(new LineBorder(realBG.darker()));
    addMouseMotionListener(new MouseMotionListener() { 
      public void mouseDragged(MouseEvent evt) { }
      public void mouseMoved(MouseEvent evt) { }
        public void mouseEntered(MouseEvent evt) { setBackground(Color.red); repaint(); }
        public void mouseExited(MouseEvent evt) { setBackground(realBG); repaint(); }
    });
  }
}

/*
 * An AbstractButton with a default model and basic UI whose paint only draws the given image at
 * the origin, so no text, border or pressed look appears.
 */
package com.pelnovia.awt;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.plaf.basic.BasicButtonUI;

public class JToolbarButton
extends AbstractButton
{
  private Image buttonImage = null;
   
  public JToolbarButton(Image buttonImage) {
    this.buttonImage = buttonImage;
    setModel(new DefaultButtonModel());
    setUI(new BasicButtonUI());
  }
  
  public void paint(Graphics g) {
    g.drawImage(buttonImage, 0,0,this);
  }   
}

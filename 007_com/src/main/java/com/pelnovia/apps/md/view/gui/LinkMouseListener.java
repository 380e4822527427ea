package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/*************************************************************************\
* Mouse listener used by linked labels to process mouse actions  
*  *************************************************************************/
class LinkMouseListener
  implements MouseListener, Runnable
{
  private static final Color activeLinkFG = new Color(0xFF8888);
  
  private JLabel linkLabel;
  private Action linkAction;
  private Color origFG = Color.black;
  private MouseEvent evt = null;

  LinkMouseListener(JLabel linkLabel, Action linkAction) {
    this.linkLabel = linkLabel;
    this.linkAction = linkAction;
  }
  private boolean working = false;
  /**
   * origFG is captured before the highlight color is applied, so run() can restore it.
   */
  public void mouseClicked(MouseEvent evt) {
    // we need to do this in a "later" thread to allow the text to get
    // redrawn in the proper color to indicate that the link has been clicked
    if (!working) this.origFG = linkLabel.getForeground();
    linkLabel.setForeground(activeLinkFG);
    linkLabel.repaint();
    working = true;
    this.evt = evt;
    SwingUtilities.invokeLater(this);
  }
  public void run() {
    try {
      // Without a stored mouse event, the modifiers fall back to 0. A
      // missing command key becomes the string "null".
      ActionEvent evt = new ActionEvent(linkLabel,
        ActionEvent.ACTION_PERFORMED,
        String.valueOf(linkAction.getValue(Action.ACTION_COMMAND_KEY)),
        (this.evt==null?0:this.evt.getModifiers()));
      linkAction.actionPerformed(evt);
    } finally {
      working = false;
      linkLabel.setForeground(origFG);
      linkLabel.repaint();
    }
  }
  public void mouseReleased(MouseEvent evt) { }
  public void mousePressed(MouseEvent evt) { }
  public void mouseEntered(MouseEvent evt) {
    linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 
  }
  public void mouseExited(MouseEvent evt) { 
    linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
  }
}

package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Makes a label act like a link. The cursor turns to a hand on hover, and a click recolours the
 * label and runs the action later on the event thread.
 */
class LinkMouseListener implements MouseListener, Runnable {

  /* Color of the link while it is active, i.e. while its action is
     pending or running. */
  private static final Color activeLinkFG = new Color(0xFF8888);

  private JLabel linkLabel;
  private Action linkAction;
  private Color origFG = Color.black;
  private MouseEvent evt = null;

  LinkMouseListener(JLabel linkLabel, Action linkAction) {
    this.linkLabel = linkLabel;
    this.linkAction = linkAction;
  }

  // true while the link action is pending or running
  private boolean working = false;

  public void mouseClicked(MouseEvent evt) {
    if (this.working) {
      return;
    }
    // The current colour is saved before recolouring so run() can restore it.
    this.origFG = this.linkLabel.getForeground();
    this.linkLabel.setForeground(activeLinkFG);
    this.linkLabel.repaint();
    this.working = true;
    this.evt = evt;
    // The action is deferred so the active colour can be painted before the action runs.
    SwingUtilities.invokeLater(this);
  }

  public void run() {
    try {
      /* Create an "artificial" event which we pass to the action, so that
         it looks as if the action was performed on the link label itself. */
      ActionEvent evt2 = new ActionEvent(
        this.linkLabel,
        ActionEvent.ACTION_PERFORMED,
        String.valueOf(this.linkAction.getValue("ActionCommandKey")),
        evt == null ? 0 : evt.getModifiers());
      this.linkAction.actionPerformed(evt2);
    } finally {
      // This is in finally so the colour and flag are restored even if the action throws.
      this.working = false;
      this.linkLabel.setForeground(this.origFG);
      this.linkLabel.repaint();
    }
  }

  public void mouseReleased(MouseEvent evt) {}
  public void mousePressed(MouseEvent evt) {}

  public void mouseEntered(MouseEvent evt) {
    this.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
  
  public void mouseExited(MouseEvent evt) {
    this.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

}

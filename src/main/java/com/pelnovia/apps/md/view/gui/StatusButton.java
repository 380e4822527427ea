/*
 * Provides a 22 by 22 pixel control that shows and edits a transaction's reconcile status, held as
 * a byte in the status field. Clicks and the space or M keys step that value through
 * incrementStatus. Popup triggers and the up or down arrow keys open a menu of three actions, and
 * the choice made there comes back through actionPerformed. Every change ends in repaint, and
 * paintComponent then draws the matching shared icon, or plain background for uncleared, followed
 * by a focus outline.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

public
class StatusButton extends JComponent
  implements MouseListener, KeyListener, FocusListener,
             ImageObserver, ActionListener
{
  /**
   * Cleared status icon Image
   */
  public static Image               statusIconCleared;

  /**
   * Uncleared status icon Image
   */
  public static Image               statusIconUncleared;

  /**
   * Reconciling status icon Image
   */
  public static Image               statusIconReconciling;


  /**
   * Action to show the uncleared status item
   */
  private MDAction                  unclearedAction;

  /**
   * Action to show the reconciling status item
   */
  private MDAction                  reconcilingAction;

  /**
   * Action to show the cleared status item
   */
  private MDAction                  clearedAction;

  /** 
   * The current reconcile status of the button (40 = uncleared)
   */
  private byte status = AbstractTxn.STATUS_UNRECONCILED;  

  static {
    statusIconCleared     = null;
    statusIconUncleared   = null;
    statusIconReconciling = null;
    // The three icons are shared by every button; if a load throws, the catch keeps class
    // initialisation from failing, and that icon and any not yet loaded stay null.
    try {
      statusIconReconciling = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_reconciling.png");
      statusIconCleared = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_cleared.png");
      statusIconUncleared = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_uncleared.png");
    } catch(Throwable t) {
      t.printStackTrace(System.err);
    }
  }

  public StatusButton(PelnoviaGUI mdGUI) {
    // Each action is tied to one status and given that status's icon, so the popup entries look
    // like the button itself.
    this.unclearedAction = new MDAction(mdGUI, "uncleared", "uncleared", this);
    unclearedAction.putValue("SmallIcon", new ImageIcon(statusIconUncleared));

    this.reconcilingAction = new MDAction(mdGUI, "reconciling", "reconciling", this);
    reconcilingAction.putValue("SmallIcon", new ImageIcon(statusIconReconciling));
    
    this.clearedAction = new MDAction(mdGUI, "cleared", "cleared", this);
    clearedAction.putValue("SmallIcon", new ImageIcon(statusIconCleared));
  
    addMouseListener(this);
    addKeyListener(this);
    addFocusListener(this);
    setBorder( new BevelBorder(BevelBorder.LOWERED) );
  }
  
  public
  void setStatus(byte newStatus) {
    // No check is made here: any value other than cleared or reconciling is painted the same way
    // as uncleared.
    status = newStatus;
    repaint();
  }
  
  public
  byte getStatus() {
    return status;
  }
  
  public
  boolean isFocusTraversable() {
    // Returning true lets keyboard focus reach the button, which the key shortcuts below depend
    // on.
    return true;
  }
  
  public
  void paintComponent(Graphics g) {

    // Clearing first wipes the previous icon and focus outline before the new state is drawn.
    g.clearRect(0, 0, getWidth(), getHeight());

    switch(status) {
      case AbstractTxn.STATUS_CLEARED: // cleared
        g.drawImage(statusIconCleared, 0, 0, this);
        break;

      case AbstractTxn.STATUS_RECONCILING: // reconciling
        g.drawImage(statusIconReconciling, 0, 0, this);
        break;
	
      // Uncleared, and any unknown status, draws no icon, only the background colour.
      default:
      	g.setColor(this.getBackground());
      	g.fillRect(0,0,getWidth(),getHeight());
        break;
    }
    
    // The outline is drawn last so it sits on top of the icon; the focus listeners repaint so it
    // appears and disappears.
    if(hasFocus()) {
      g.setColor(Color.darkGray);
      g.drawRect(0,0,getWidth()-1,getHeight()-1);
    }

  }
  
  public 
  boolean imageUpdate(Image img, int infoFlags,
                      int x, int y, int width, int height) {
    repaint();
    // Returning true asks for further updates, which continue while the image height is unknown or
    // not all bits have arrived; each update repaints so the icon shows once loaded.
    return ((img.getHeight(this)<=0)||((infoFlags&ImageObserver.ALLBITS)==0));
  }
  
  
  /**
   * Increments the reconcilation status
   */
  private void incrementStatus() {
    // The cycle runs cleared to uncleared to reconciling to cleared; for example reconciling
    // becomes cleared, while uncleared or any other value becomes reconciling.
    switch(status) {
      // Iterate through all three combinations
      // 20 = cleared
      // 30 = reconciling
      // 40 = uncleared
    case AbstractTxn.STATUS_CLEARED:
      status = AbstractTxn.STATUS_UNRECONCILED;
      break;
    case AbstractTxn.STATUS_RECONCILING:
      status = AbstractTxn.STATUS_CLEARED;
      break;
    default:      
      status = AbstractTxn.STATUS_RECONCILING;
      break;
    }    
    repaint();
  }

  public 
  void mouseClicked(MouseEvent evt) {
     incrementStatus();
     // Taking focus after a click lets the following key presses reach this button.
     requestFocus();
  }

  public 
  void mouseEntered(MouseEvent evt) { }

  public 
  void mouseExited(MouseEvent evt) { }
  
  public 
  void mousePressed(MouseEvent evt) {
    // The popup trigger is checked on both press and release because platforms differ in which
    // event carries it.
    if (evt.isPopupTrigger()) {
      showPopup();
    }
  }
  
  public 
  void mouseReleased(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      showPopup();
    }
  }
  
  public 
  void keyPressed(KeyEvent evt) {
    switch(evt.getKeyCode()) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_DOWN:
        // Consuming the arrow key keeps other listeners from acting on it as well.
        evt.consume();
        showPopup();
        break;
    }
  }
  
  public
  void keyReleased(KeyEvent evt) { }
  
  public
  void keyTyped(KeyEvent evt) {
    if( (evt.getKeyChar() == ' ')
        ||(evt.getKeyChar() == 'm')
        ||(evt.getKeyChar() == 'M') ) {
      evt.consume();
      incrementStatus();
    }
  }
  
  public
  void showPopup() {
    // A new menu is built on each call from the three shared actions and shown at the button's
    // top-left corner.
    JPopupMenu popup = new JPopupMenu();
    popup.add(this.unclearedAction);
    popup.add(this.reconcilingAction);
    popup.add(this.clearedAction);
    popup.show(this,0,0);
  }
  
  public
  void focusGained(FocusEvent evt) {
    repaint();
  }
  
  public
  void focusLost(FocusEvent evt) {
    repaint();
  }

  
  /**
   * Handle changes from the pop-up menu
   * @param evt the event that triggered this method
   */
  public void actionPerformed(ActionEvent evt) {    
    
    // The actions are checked in turn; an event matching none of them leaves the status unchanged.
    if (unclearedAction.matchesCommand(evt)) {
      this.status = AbstractTxn.STATUS_UNRECONCILED;
      repaint();
    }
    else if(reconcilingAction.matchesCommand(evt)) {
      this.status = AbstractTxn.STATUS_RECONCILING;
      repaint();
    }
    else if(clearedAction.matchesCommand(evt)) {
      this.status = AbstractTxn.STATUS_CLEARED;
      repaint();
    }
  }
  
  public
  Dimension getPreferredSize() {
    return new Dimension(22, 22);
  }
  
  public
  Dimension getMinimumSize() {
    return getPreferredSize();
  }
  
  public
  Dimension getMaximumSize() {
    return new Dimension(22, 22);
  }
  
}

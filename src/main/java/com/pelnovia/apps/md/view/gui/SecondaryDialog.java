package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 Convenience class to get shared functionality of both SecondaryFrame and SecondaryDialog.
 <p>
 Classes that just want to use the version of SecondaryWindow with a JDialog don't have to
 reimplement a monstrous amount of stuff; they can just extend this and override a few simple things.  
 <p>
 Like SecondaryFrame, this is intended to be removed from the Window menu when goAway() is called,
 automatically if the user closes the window, or manually if it's done programmatically. 
 This object is registered and unregistered with PelnoviaGUI when it is created and destroyed.
 <p>
 The size and location of the dialog are saved if the subclass supplies prefs keys
 through setRememberSizeLocationKeys().  They are restored when the dialog is shown,
 falling back to the default size if no saved location or size is available.
 These items are not touched if neither key is set.
 */
public abstract class SecondaryDialog extends JDialog implements SecondaryWindow {
  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  
  private boolean usesDataFile = true;
  
  private boolean disposing  = false;

  private String _saveSizeKey = null;
  private String _saveLocKey  = null;
  private Dimension _defaultSize = new Dimension(400,300);
  
  
  public SecondaryDialog(PelnoviaGUI mdGUI, 
                         Frame parent,
                         String title) {

    this(mdGUI, parent, title, false);
  }


  /**
   * Registers with the GUI and as a preferences listener. goAwayNow undoes both.
   */
  @SuppressWarnings("serial") 
  public SecondaryDialog(PelnoviaGUI mdGUI, 
                         Frame parent,
                         String title,
                         boolean modal) {
    
    super(parent, title, modal);
    this.mdGUI= mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();

    mdGUI.registerSecondaryWindow(this);
    prefs.addListener(this);
    
    // Both keystrokes close through goAway, so goingAway() can still veto them.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK),"close_window");
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"close_window");
      
      
    getRootPane().getActionMap().put("close_window",new MDAction(mdGUI, "close_window", "close_window", 
      new ActionListener() { public void actionPerformed(ActionEvent evt) { goAway(); }}
    ));

    // The close button then does not hide the dialog itself. processEvent routes WINDOW_CLOSING to
    // goAway instead.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // we have to do the following in order to initiate KeyEvents
    enableEvents(WindowEvent.WINDOW_CLOSING);  
    
    mdGUI.getMain().getPlatformHelper().initializeWindow(this);
  }
  
  /**
   * WINDOW_CLOSING is consumed here and never reaches super, so window listeners don't see it.
   * WINDOW_OPENED focuses and runs isNowVisible before normal dispatch.
   */
  public final void processEvent(AWTEvent evt) {
    int id = evt.getID();
    if (id==WindowEvent.WINDOW_CLOSING) {
      goAway();
      return;
    } else if (id==WindowEvent.WINDOW_OPENED) {
      requestFocus(); 
      isNowVisible();
    }
    
    super.processEvent(evt);
  }
  
  public void requestFocus() { super.requestFocus(); }
  
  public String getWindowName() {
    return getTitle();
  }
  
  public void preferencesUpdated() {}
  
  /** what to do after we are solidly showing in the Swing event thread */
  public void isNowVisible() { transferFocus(); }
  
  /**
   * Hiding is not a plain hide. It runs the full goAway teardown, and only when the dialog is
   * visible. Showing restores the saved bounds first.
   */
  public final void setVisible(boolean vis) { 
    if(vis) {
      loadSizeAndLocation();
      super.setVisible(vis);
    } else {
      if(isVisible()) 
        goAway();
    }
  }

  /**
   * Bounds are saved after hiding but before dispose, while getSize and getLocation are still
   * valid. Errors in goneAway are logged so that dispose still runs.
   */
  protected final void goAwayNow() {
    if(isVisible()) super.setVisible(false);
    saveSizeAndLocation();
    
    mdGUI.secondaryWindowFinished(this);
    prefs.removeListener(this);
    try { goneAway(); } catch (Throwable e) { e.printStackTrace(System.err); }
    dispose();
  }
  
  ///////////////////////////////////////////////
  // save and load of remember size and location
  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
    setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
  }

  /**
   * A null defaultSize keeps the current default of 400x300.
   */
  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize) {
    _saveSizeKey = sizePrefsKey;
    _saveLocKey  = locationPrefsKey;
    if(defaultSize!=null) _defaultSize = defaultSize;
  }
  
  private void saveSizeAndLocation() {
    if(_saveSizeKey!=null) prefs.setSizeSetting(_saveSizeKey, getSize());
    if(_saveLocKey!=null) prefs.setXYSetting(_saveLocKey, getLocation());
  }
  
  /**
   * Either key alone triggers a restore. A missing location or a zero width or height falls back
   * to the default size. The saved location comes back as a Dimension whose width and height are
   * passed as x and y.
   */
  private void loadSizeAndLocation() {
    if(_saveSizeKey==null && _saveLocKey==null) return;

    Dimension sizeSetting = (_saveSizeKey!=null) ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;
    Dimension loc         = (_saveLocKey!=null) ? prefs.getSizeSetting(_saveLocKey) : null;
    
    if(loc==null || sizeSetting.width==0 || sizeSetting.height==0) {
      AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height, (Frame)getParent());
    } else {
      AwtUtil.setupWindow(this, sizeSetting.width, sizeSetting.height, loc.width, loc.height, (Frame)getParent());
    }
  }
  
  
  /**
   * A nested call from within super.dispose on the same thread returns at once. The flag is
   * cleared afterward, so a later dispose still works.
   */
  public synchronized void dispose() {
    if(disposing) return; // avoid double-dispose
    try {
      disposing = true;
      super.dispose();
    } finally {
      disposing = false;
    }
  }
  
  public final boolean getUsesDataFile() {
    return usesDataFile;
  }
  
  public final void setUsesDataFile(boolean usesDataFile) {
    this.usesDataFile = usesDataFile;
  }
  
  /**
   * A veto or an exception from goingAway leaves the dialog open and returns false.
   */
  public final boolean goAway() {
    try {
      if (!goingAway()) return false;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
    goAwayNow(); 
    return true;
  }
  
  public boolean goingAway() { return true; }
  public void goneAway()  { }
  public Window getWindow() { return this; }
}

/*
 * Base frame for secondary windows that registers with the GUI and as a preferences listener when
 * built, and undoes both when it closes. Closing by the accelerator-W binding, the close box, a
 * typed meta-W or setVisible(false) all go through goAway, which lets a subclass refuse through
 * goingAway before goAwayNow hides, saves bounds, unregisters, calls goneAway and disposes. Size
 * and location are restored on show and saved on close only when keys were set through
 * setRememberSizeLocationKeys.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class SecondaryFrame extends JFrame implements SecondaryWindow, KeyListener {
  protected PelnoviaGUI mdGUI;
  public UserPreferences prefs;
  public MainMenu mainMenu = null;
  
  private boolean usesDataFile = true;
  
  private boolean disposing  = false;

  private String _saveSizeKey = null;
  private String _saveLocKey  = null;
  private Dimension _defaultSize = new Dimension(800,600);
  
  
  public SecondaryFrame(PelnoviaGUI mdGUI, String title) {
    super(title);
    
    this.mdGUI      = mdGUI;
    this.prefs      = mdGUI.getMain().getPreferences();
    this.mainMenu   = new MainMenu(mdGUI, this);
    
    Image icon = mdGUI.getImages().getImage(mdGUI.getMain().getSourceInformation().getIconResource());
    if (null != icon) setIconImage(icon);

    mdGUI.registerSecondaryWindow(this);
    prefs.addListener(this);
    
    // add the window's close shortcut
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK),"close_window");
    getRootPane().getActionMap().put("close_window",new MDAction(mdGUI, "close_window", "close_window", 
      new ActionListener() { public void actionPerformed(ActionEvent evt) { goAway(); }}
    ));
    
    mdGUI.getMain().getPlatformHelper().initializeWindow(this);
    
    setExtendedState(JFrame.NORMAL);
    
    // The close box does nothing by itself; processEvent catches the closing event so the close
    // passes through goAway and can be refused.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // we have to do the following in order to initiate KeyEvents
    enableEvents(WindowEvent.WINDOW_CLOSING);  
    enableEvents(WindowEvent.WINDOW_OPENED);  
    enableEvents(WindowEvent.WINDOW_ACTIVATED);  
  }
 
  
  
  /**
   * Sets the title of this frame and updates the window menu.
   * @param newTitle the title to be displayed in the frame's border.
   */
  public void setTitle(String newTitle) {
    super.setTitle(newTitle);
    // The window list update is skipped while no MainMenu is assigned.
    if (mainMenu!=null) 
      mainMenu.updateWindows();
  }
  
  public String getWindowName() {
    return getTitle();
  }
  

  public boolean getUsesDataFile() {
    return usesDataFile;
  }
  
  protected void setUsesDataFile(boolean usesDataFile) {
    this.usesDataFile = usesDataFile;
  }
  
  /**
   * If a view is able to provide a dashboard implementation, this method
   * should be overridden to provide a dashboard specific to the view.
   * 
   * @return {@code null} if there is no dashboard implementation specific to
   *         this view
   */
  public Dashboard getDashboard() {
    return null;
  }
  
  
  /**
   * Returns the account selected in the main panel if this is the MainFrame,
   * otherwise null.
   */
  public Account getSelectedAccount() {
    if (this instanceof MainFrame) {
      AccountPanel mainPanel = ((MainFrame)this).getMainPanel();
      
      // A MainFrame whose main panel is null also gives null.
      if (mainPanel != null) {
        return mainPanel.getSelectedAccount();
      }
    }
    
    return null;
  }
  
  public boolean selectAccount(Account accountToSelect) {
    return false;
  }
  
  public JTextField getSearchField() {
    return null;
  }
  
  public final void processEvent(AWTEvent evt) {
    evt.getID();
    // Opening and activation refresh the window menu and still reach the superclass handler; a
    // closing event goes to goAway and is not passed on, so the frame stays open if goingAway
    // refuses.
    switch (evt.getID()) {
    case WindowEvent.WINDOW_OPENED:
      if (mainMenu != null)
        mainMenu.updateWindows();
      requestFocus();
      break;

    case WindowEvent.WINDOW_ACTIVATED:
      if (mainMenu != null)
        mainMenu.updateWindows();
      break;
      
    case WindowEvent.WINDOW_CLOSING:
      goAway();
      return;
    }
    
    super.processEvent(evt);
  }
  
  public void keyPressed(KeyEvent evt) {}
  public void keyReleased(KeyEvent evt) {}
  public void keyTyped(KeyEvent evt) {
    // A typed W with meta held closes the frame; either letter case counts.
    if (evt.isMetaDown() && (Character.toUpperCase(evt.getKeyChar()) == 'W'))
      goAway();
  }
  
  public void preferencesUpdated() {}
  
  
  public void setVisible(boolean vis) { 
    // Bounds are restored before the frame is shown so it first appears at its saved size; hiding
    // a visible frame becomes a full close through goAway.
    if(vis) {
      loadSizeAndLocation();
      super.setVisible(vis);
      if(mainMenu!=null) mainMenu.updateEnabledMenus();
    } else {
      if(isVisible()) 
        goAway();
    }
  }

  protected final void goAwayNow() {
    // Uses super.setVisible because the overridden setVisible(false) would route back into goAway.
    if(isVisible()) super.setVisible(false);
    saveSizeAndLocation();
    mdGUI.secondaryWindowFinished(this);
    prefs.removeListener(this);
    try {
      goneAway();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    // Off the event thread dispose waits for the event thread while holding this frame's lock,
    // which the event thread needs to dispose it, so it runs there instead.
    if (SwingUtilities.isEventDispatchThread()) dispose();
    else SwingUtilities.invokeLater(new Runnable() { public void run() { dispose(); } });
  }
  
  
  public synchronized void dispose() {
    // The flag stops a dispose that re-enters this method during super.dispose from running twice;
    // it is cleared afterward, so a later call runs again.
    if(disposing) return; // avoid double-dispose
    try {
      disposing = true;
      super.dispose();
    } finally {
      disposing = false;
    }
  }
  
  
  public final boolean goAway() {
    try {
      // An exception from goingAway is printed and treated as a refusal, so the frame stays open
      // and false is returned.
      if (!goingAway()) return false;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
    goAwayNow(); 
    return true;
  }
  
  public boolean goingAway() { return true; }
  /**
   * The default hook passes the close on to this frame's MainMenu, if it has one.
   */
  public void    goneAway()  { 
    MainMenu menu = mainMenu;
    if (menu != null) {
      menu.goneAway();
    }
  }
  public Window getWindow() { return this; }
  
  
  ///////////////////////////////////////////////
  // save and load of remember size and location
  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
    setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
  }

  

  public void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize) {
    _saveSizeKey = sizePrefsKey;
    _saveLocKey  = locationPrefsKey;
    if(defaultSize!=null) _defaultSize = defaultSize;
  }

  
  
  private void saveSizeAndLocation() {
    if(_saveSizeKey!=null) prefs.setSizeSetting(_saveSizeKey, getSize());
    if(_saveLocKey!=null) prefs.setXYSetting(_saveLocKey, getLocation());
  }
  
  /**
   * The location is read with getSizeSetting, so its width and height serve as x and y. Saved
   * values are used only when a location exists and the size is non-zero; otherwise the default
   * size is applied. For example, with only a size key set, a saved 1024x768 is ignored and the
   * frame opens at 800x600, since no location is read.
   */
  private void loadSizeAndLocation() {
    if(_saveSizeKey==null && _saveLocKey==null) return;

    Dimension sizeSetting = (_saveSizeKey!=null) ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;
    Dimension loc         = (_saveLocKey!=null) ? prefs.getSizeSetting(_saveLocKey) : null;
    
    if(loc==null || sizeSetting.width==0 || sizeSetting.height==0) {
      AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height);
    } else {
      AwtUtil.setupWindow(this, sizeSetting.width, sizeSetting.height, loc.width, loc.height);
    }
  }
}

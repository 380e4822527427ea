/*
 * Extends Swing's AbstractAction with chainable setters and static factories for building menu and
 * toolbar actions. When a PelnoviaGUI is given, the label is treated as a resource key: the
 * display name and an optional "<key>_tooltip" tooltip are looked up, and preferencesUpdated
 * reapplies these, along with any named icon, so they can be refreshed later. Without a GUI, or
 * after setNonKeyLabel, the label text is used as is. actionPerformed forwards to the stored
 * callback, and matchesCommand lets a shared listener recognize this action's events by source,
 * command string or display name.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * A shortcut managing class for our keyed actions
 *
 * Centralizes icon and label resources and provides a full set of
 * commands for setting properties.
 */
public class MDAction extends AbstractAction {
  
  public static final String ICON_DIR = "/com/pelnovia/apps/md/view/gui/icons/";
  
  /**
   * May be null, in which case no resource lookups are made.
   */
  protected PelnoviaGUI mdGUI;
  
  /**
   * Holds either a resource key or, after setNonKeyLabel, literal label text; usesKey tells which.
   */
  private String labelKey = null;

  /**
   * When null, actionPerformed does nothing.
   */
  private ActionListener callback;

  /**
   * Kept alongside ACTION_COMMAND_KEY so getCommand can answer without reading the property map.
   */
  private String cmd;
  
  private Object targetObject;
  
  /**
   * True only when labels should be looked up in the GUI's resources; in this class it is set true
   * only where mdGUI is non-null.
   */
  private boolean usesKey;
  
  /**
   * Icon name and optional tint reapplied by preferencesUpdated; the color is null for an untinted
   * icon.
   */
  private String iconName;
  
  private Color iconColor;
  
  /**
   * In all cases: labelKey is the name of the command. The label itself is looked up in the resource file.
   */
  public MDAction(PelnoviaGUI mdGUI, String labelKey) {
    this(mdGUI, labelKey, labelKey, null);
    
  }
  
  public MDAction(PelnoviaGUI mdGUI, String labelKey, ActionListener callback) {
    this(mdGUI, labelKey, labelKey, callback);
  }
  
  public MDAction(PelnoviaGUI mdGUI, String labelKey, String commandKey, ActionListener callback) {
    // The initial name is empty for a null key, the raw key when there is no GUI, and the
    // looked-up string otherwise.
    super(labelKey==null ? "" : (mdGUI==null?labelKey:mdGUI.getStr(labelKey)));
    this.usesKey = mdGUI != null;
    this.mdGUI = mdGUI;
    this.labelKey = labelKey;
    this.callback = callback;
    cmd = commandKey;
    super.putValue(Action.ACTION_COMMAND_KEY, commandKey);
    // Loads an icon from ICON_DIR plus the label key; getIcon gives null when no such resource
    // exists.
    super.putValue(Action.SMALL_ICON, getIcon(ICON_DIR+labelKey));
    // Also sets the tooltip when the resources contain the key followed by "_tooltip".
    preferencesUpdated();
  }

  /**
   * Leaves mdGUI null and usesKey false, so preferencesUpdated skips the resource lookups for
   * actions built with the chained setters.
   */
  public MDAction() {
  }

  /**
   * static construction methods to support generic chained building syntax
   */
  public static MDAction make(String name) {
    return new MDAction().name(name);
  }
  
  public static MDAction makeKeyed(PelnoviaGUI mdGUI, String labelKey) {
    return new MDAction(mdGUI, labelKey);
  }
  
  public static MDAction make() {
    return new MDAction();
  }
  
  public static MDAction make(Icon smallIcon) {
    return new MDAction().smallIcon(smallIcon);
  }
  
  /* core elements of an action - just some setters which all return the action for chained building */
  public MDAction name(String name) {
    putValue(Action.NAME, name);
    return this;
  }
  
  public MDAction smallIcon(Icon icon) {
    putValue(Action.SMALL_ICON, icon);
    return this;
  }
  
  public MDAction largeIcon(Icon icon) {
    putValue(Action.LARGE_ICON_KEY, icon);
    return this;
  }
  
  public MDAction tooltip(String tooltip) {
    super.putValue(Action.SHORT_DESCRIPTION, tooltip);
    return this;
  }
  
  public MDAction longDescription(String longDescription) {
    super.putValue(Action.LONG_DESCRIPTION, longDescription);
    return this;
  }
  
  public MDAction command(String commandKey) {
    super.putValue(Action.ACTION_COMMAND_KEY, commandKey);
    // Updates both the property and the cached field so getCommand and matchesCommand agree.
    cmd = commandKey;
    return this;
  }
  
  public MDAction callback(ActionListener callback) {
    this.callback = callback;
    return this;
  }
  
  public MDAction selected(boolean selected) {
    super.putValue(Action.SELECTED_KEY, selected);
    return this;
  }
  
  public boolean isSelected() {
    // A missing or non-Boolean value is reported as not selected.
    Object val = getValue(Action.SELECTED_KEY);
    if (val instanceof Boolean) {
      return ((Boolean)val).booleanValue();
    }
    return false;
  }
  
  public MDAction shortcut(KeyStroke keystroke) {
    putValue(Action.ACCELERATOR_KEY, keystroke);
    return this;
  }
  
  public MDAction shortcut(boolean acceleratorKey, boolean shiftKey, boolean altKey, int keyCode) {
    // Modifier masks are OR'ed together; for example (true, true, false, key) gives the platform
    // accelerator mask plus SHIFT_DOWN_MASK.
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, 
        (acceleratorKey ? PelnoviaGUI.ACCELERATOR_MASK : 0) |
        (shiftKey ? InputEvent.SHIFT_DOWN_MASK : 0) |
        (altKey ? InputEvent.ALT_DOWN_MASK : 0)));
    return this;
  }
  
  public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String labelKey,
      String command, ActionListener callback) {
    return new MDAction(mdGUI, labelKey, command, callback);
  }
  
  public static MDAction makeNonKeyedAction(PelnoviaGUI mdGUI, String label,
      String commandKey, ActionListener callback) {
    // The constructor first treats label as a key; setNonKeyLabel then replaces NAME with the
    // literal text and clears usesKey, so later preference updates keep it.
    MDAction action = new MDAction(mdGUI, label, commandKey, callback);
    action.setNonKeyLabel(label);
    return action;
  }
  
  public static MDAction makeIconAction(PelnoviaGUI mdGUI, Icon icon,
      ActionListener callback) {
    // A null label key makes the action's name empty, so only the icon identifies it.
    MDAction action = new MDAction(mdGUI, null, callback);
    action.addIcon(icon);
    return action;
  }
  
  public void setNonKeyLabel(String nonKeyLabel) {
    this.labelKey = nonKeyLabel;
    usesKey = false;
    putValue(NAME,nonKeyLabel);
  }

  /**
   * Get the Pelnovia GUI.
   */
  public PelnoviaGUI getPelnoviaGUI() {
    return mdGUI;
  }
  
  public void setLabelString(String label) {
    // a null label reverts to the keyed label when a GUI is available
    usesKey = mdGUI != null && label == null;

    // For example, with no GUI a null label puts "?" as the name, while a non-null label is always
    // used literally.
    if (!usesKey) {
      if (label == null) {
        label = "?"; // don't send null label names
      }
      putValue(NAME, label);
    } else if (labelKey != null) {
      putValue(NAME, mdGUI.getStr(labelKey));
    }
  }
  
  public MDAction addIcon(Icon icon) {
    super.putValue(Action.SMALL_ICON, icon);
    return this;
  }
  
  public void setTargetObject(Object obj) {
    targetObject = obj;
  }
  
  public Object getTargetObject() {
    return targetObject;
  }
  
  public String getCommand() {
    // Prefers the cached command, then the ACTION_COMMAND_KEY property, and returns null if
    // neither is set.
    String cmd = this.cmd;
    if (cmd != null) return cmd;
    Object cmdObj = super.getValue(Action.ACTION_COMMAND_KEY);
    if (cmdObj != null) return String.valueOf(cmdObj);
    return null;
  }
  
  public String getName() {
  	Object nameObj = getValue(Action.NAME);
  	return nameObj == null ? "" : String.valueOf(nameObj);
  }
  

  public void preferencesUpdated() {
    // Must be called after the resources change so the name and tooltip follow the new strings; a
    // tooltip is replaced only when its "_tooltip" key exists.
    if (usesKey && labelKey != null) {
      super.putValue(Action.NAME, mdGUI.getStr(labelKey));
      String tooltipKey = labelKey + "_tooltip";
      if (mdGUI.getResources().containsKey(tooltipKey)) {
        super.putValue(Action.SHORT_DESCRIPTION, mdGUI.getStr(tooltipKey));
      }
    }
    if (iconName != null) {
      // The tinted variant is requested only when a color was supplied through icon(name, color).
      if (iconColor != null) {
        addIcon(MDImages.getSingletonImages().getIconWithColor(iconName, iconColor));
      } else {
        addIcon(MDImages.getSingletonImages().getIcon(iconName));
      }
    }
  }
  
  public void setLabelKey(String newLabelKey) {
    String oldValue = labelKey;
    labelKey = newLabelKey;
    // The key itself serves as the default text when the string table has no entry; the property
    // change reports old and new keys, not display names.
    super.putValue(Action.NAME, MDStrings.getSingleton().getString(labelKey, labelKey));
    super.firePropertyChange(Action.NAME, oldValue, newLabelKey);
  }
  
  public void setMnemonicKey(int key) {
    putValue(MNEMONIC_KEY, key);
  }
  
  public void setShortcut(PelnoviaGUI mdGUI, int keyCode) {
    // Uses the accelerator mask alone; setShiftShortcut below adds Shift.
    setShortcut(true, false, false, keyCode);
  }
  
  public void setShiftShortcut (PelnoviaGUI mdGUI, int keyCode) {
    setShortcut(true, true, false, keyCode);
  }
  
  public void setShortcut(boolean acceleratorKey, boolean shiftKey, boolean altKey, int keyCode) {
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode,
        (acceleratorKey ? PelnoviaGUI.ACCELERATOR_MASK : 0) |
        (shiftKey ? InputEvent.SHIFT_DOWN_MASK : 0) | 
        (altKey ? InputEvent.ALT_DOWN_MASK : 0))
    );
  }
  
  public void setAccelerator(KeyStroke ks) {
    putValue(ACCELERATOR_KEY, ks);
  }
  
  public void setShortDescription(String shortDesc) {
    putValue(SHORT_DESCRIPTION, shortDesc);
  }
  
  public String getShortDescription() {
  	Object desc = getValue(SHORT_DESCRIPTION);
  	return desc == null ? "" : String.valueOf(desc);
  }
  
  public void setAccelerator(String ksString) {
    setAccelerator(KeyStroke.getKeyStroke(ksString));
  }
  
  /* returns the icon resource at this path, or null if there is none */
  public ImageIcon getIcon(String path) {
    URL url = getClass().getResource(path);
    return url != null ? new ImageIcon(url) : null;
  }
  
  @Override
  public void actionPerformed(ActionEvent evt) {
    if (callback != null) {
      callback.actionPerformed(evt);
    }
  }
  
  public boolean matchesCommand(ActionEvent evt) {
    // Checked in order: the event came from this action, then the command string matches, then the
    // display name matches.
    if (evt.getSource() == this) {
      return true;
    }
    String tmp = getCommand();
    if (tmp!=null && tmp.equals(evt.getActionCommand()) ) {
      return true;
    }
    tmp = getName();
    if (tmp!=null && tmp.equals(evt.getActionCommand()) ) {
      return true;
    }
    return false;
  }

  public void setCallback(ActionListener callback) {
    this.callback = callback;
    // Setting a null callback also disables the action, and a non-null one enables it.
    setEnabled(callback != null);
  }

  
  /* begin static utility methods for building actions used by MD */
  /* make all of these return the action we made for easy one liner use */
  
  public static MDAction create(PelnoviaGUI mdGUI, String key, ActionListener callback) {
    return create(mdGUI, key, key, false, 0, callback);
  }
  
  public static MDAction create(PelnoviaGUI mdGUI, String key, String command, ActionListener callback) {
    return create(mdGUI, key, command, false, 0, callback);
  }
  
  public static MDAction create(PelnoviaGUI mdGUI, String key, boolean shiftShortcut, int shortcutKey, ActionListener callback) {
    return create(mdGUI, key, key, shiftShortcut, shortcutKey, callback);
  }
  
  public static MDAction create(PelnoviaGUI mdGUI, String key, String command, int shortcutKey, boolean acceleratorMask, boolean shiftMask, boolean altMask, ActionListener callback) {
    MDAction action = new MDAction(mdGUI, key, command, callback);
    // A shortcut key of 0 means no accelerator is installed.
    if (shortcutKey != 0) action.setShortcut(acceleratorMask, shiftMask, altMask, shortcutKey);    
    return action;
  }
  
  public static MDAction create(PelnoviaGUI mdGUI, String key, String command, boolean shiftShortcut, int shortcutKey, ActionListener callback) {
    // The accelerator mask is applied whenever a nonzero key is given, so a Shift shortcut always
    // combines Shift with the accelerator.
    return create(mdGUI, key, command, shortcutKey, shortcutKey != 0, shiftShortcut, false, callback);
  }

  public MDAction icon(String iconName) {
    return icon(iconName, null);
  }
  
  public MDAction iconWithDefaultForeground(String iconName) {
    return icon(iconName, MDColors.getSingleton().defaultTextForeground);
  }
  
  public MDAction icon(String iconName, Color iconColor) {
    this.iconName = iconName;
    this.iconColor = iconColor;
    // Reapplies the icon at once, and also refreshes the keyed name and tooltip as a side effect.
    preferencesUpdated();
    return this;
  }
  
  public MDAction put(String actionKey, Object value) {
    putValue(actionKey, value);
    return this;
  }
  
  public MDAction enabled(boolean enabled) {
    setEnabled(enabled);
    return this;
  }
  
  public MDAction target(Object targetObject) {
    this.targetObject = targetObject;
    return this;
  }
  
  public MDAction mnemonicKey(final int key) {
    setMnemonicKey(key);
    return this;
  }
  
}

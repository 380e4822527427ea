/*
 * Provides a Swing action whose display name, tooltip and icon can come from resource keys looked
 * up through PelnoviaGUI, and whose click is forwarded to an optional ActionListener callback.
 * With a non-null GUI the label is "keyed" and preferencesUpdated re-reads its name, tooltip and
 * named icon; without one the label text is used as given. Fluent setters and static make/create
 * factories let an action be configured in one expression. matchesCommand lets shared listeners
 * tell which action fired an event.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Pre-defined GUI Action with a Swing icon, menu Item and toolbar Button
 */
public class MDAction extends AbstractAction {

    public static final String ICON_DIR = "/com/pelnovia/apps/md/view/gui/icons/";
    protected PelnoviaGUI mdGUI;
    private String labelKey;
    private ActionListener callback;
    private String cmd;
    private Object targetObject;
    private boolean usesKey = false;
    private String iconName;
    private Color iconColor;
    
    /**
     * Construct an Action whose command is the same as its label key.
     */
    public MDAction(PelnoviaGUI mdGUI, String labelKey) {
        this(mdGUI, labelKey, labelKey, null);
    }
    
    /**
     * Construct an Action whose command is the same as its label key.
     */
    public MDAction(PelnoviaGUI mdGUI, String labelKey, ActionListener callback) {
        this(mdGUI, labelKey, labelKey, callback);
    }
    
    public MDAction(PelnoviaGUI mdGUI, String labelKey, String cmd, ActionListener callback) {
        // Null label key gives an empty name; without a GUI the key itself is the name; otherwise
        // it is the GUI's localized string.
        super(labelKey == null ? "" : (mdGUI == null ? labelKey : mdGUI.getStr(labelKey)));
        usesKey = mdGUI != null;
        this.mdGUI = mdGUI;
        this.labelKey = labelKey;
        this.callback = callback;
        this.cmd = cmd;
        super.putValue(ACTION_COMMAND_KEY, cmd);
        
        // small icon looked up in the icon directory by label key
        super.putValue(SMALL_ICON, getIcon(ICON_DIR+labelKey));
        // For keyed actions this also sets the tooltip when a "<labelKey>_tooltip" resource
        // exists.
        preferencesUpdated();
    }
    
    /**
     * Leaves usesKey false and no label key, so preferencesUpdated touches only a named icon; the
     * chained setters fill in everything else.
     */
    public MDAction() {
    }

      
    /*
     * methods to chain the set functions to allow for one line 
     * action.name()...
     * 
     */
    
    public static MDAction make(String name) {
      return new MDAction().name(name);
    }
    
    public static MDAction make() {
      return new MDAction();
    }

    public static MDAction make(Icon smallIcon) {
      return new MDAction().smallIcon(smallIcon);
    }

    public MDAction name(String name) {
      putValue(NAME, name);
      return this;
    }

    public MDAction smallIcon(Icon smallIcon) {
      putValue(SMALL_ICON, smallIcon);
      return this;
    }
    
    public MDAction largeIcon(Icon largeIcon) {
      putValue(LARGE_ICON_KEY, largeIcon);
      return this;
    }

    public MDAction tooltip(String tooltip) {
      super.putValue(SHORT_DESCRIPTION, tooltip);
      return this;
    }

    public MDAction longDescription(String longDescription) {
      super.putValue(LONG_DESCRIPTION, longDescription);
      return this;
    }

    public MDAction command(String command) {
      super.putValue(ACTION_COMMAND_KEY, command);
      return this;
    }
    
    public MDAction callback(ActionListener callback) {
        this.callback = callback;
        return this;
    }
    
    public MDAction shortcut(KeyStroke keyStroke) {
      putValue(ACCELERATOR_KEY, keyStroke);
      return this;
    }
    
    public MDAction shortcut(boolean command, boolean shift, boolean alt, int key) {
      // Example: command and shift give ACCELERATOR_MASK | SHIFT_DOWN_MASK for the given key code.
      int mask = (command ? PelnoviaGUI.ACCELERATOR_MASK : 0)
          | (shift ? InputEvent.SHIFT_DOWN_MASK : 0)
          | (alt ? InputEvent.ALT_DOWN_MASK : 0);
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, mask));
      return this;
    }

    /**
     * Construct a keyed action.
     * 
     * @param mdGUI    remains {@code null} for an an action that is not keyed like an icon.
     */
    public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String labelKey, String cmd, ActionListener callback) {
        return new MDAction(mdGUI, labelKey, cmd, callback);
    }

    /**
     * @param mdGUI    a {@code null} reference can be passed in for non-keyed menu actions.
     */
    public static MDAction makeNonKeyedAction(PelnoviaGUI mdGUI, String label, String cmd, ActionListener callback) {
        // The constructor may localize the label through the GUI; setNonKeyLabel then restores the
        // raw text and clears usesKey so preferencesUpdated will not localize it again.
        MDAction action = new MDAction(mdGUI, label, cmd, callback);
        action.setNonKeyLabel(label);
        return action;
    }
    
    public static MDAction makeIconAction(PelnoviaGUI mdGUI, Icon icon, ActionListener callback) {
        // A null label key gives an empty name and a null command, so the icon is the action's
        // visible face.
        MDAction action = new MDAction(mdGUI, null, callback);
        action.addIcon(icon);
        return action;
    }
    
    public void setNonKeyLabel(String nonKeyLabel) {
        this.labelKey = nonKeyLabel;
        this.usesKey = false;
        putValue(NAME, nonKeyLabel);
    }

    public PelnoviaGUI getPelnoviaGUI() {
		return mdGUI;
	}

    public void setLabelString(String labelString) {
        // Passing null with a GUI keeps the action keyed and its current name; any other case
        // shows the given text, or "?" for null.
        this.usesKey = mdGUI != null && labelString == null;
        if(!usesKey) {
            if(labelString==null) labelString="?";
            putValue(NAME, labelString);
        }
    }

    public MDAction addIcon(Icon icon) {
        putValue(SMALL_ICON, icon);
        return this;
    }
    
    public void setTargetObject(Object obj) {
        this.targetObject = obj;
    }
    
    public Object getTargetObject() {
        return targetObject;
    }
    
    /* allows access to cmd variable from MDAction class */
    public String	getCommand() {
        return cmd;
    }
    
    public String	getName() {
        return String.valueOf(getValue(NAME));
    }   
    
    public void preferencesUpdated() {
        // Only keyed actions re-read their name; the tooltip is set only if its resource key
        // exists, so a missing one leaves any earlier tooltip in place.
        if(usesKey && labelKey!=null) {
            super.putValue(NAME, mdGUI.getStr(labelKey));
            String tooltipLabelKey = labelKey+"_tooltip";
            if(mdGUI.getResources().containsKey(tooltipLabelKey)) {
                super.putValue(SHORT_DESCRIPTION, mdGUI.getStr(tooltipLabelKey));
            }
        }

        // A named icon, tinted when a color was given, replaces whatever small icon is set.
        if (iconName != null)
          if (iconColor!=null)
            addIcon(MDImages.getSingletonImages().getIconWithColor(iconName, iconColor));
          else
            addIcon(MDImages.getSingletonImages().getIcon(iconName));

    }

    /**
     * @param labelKey the labelKey to set
     */
    public void setLabelKey(String labelKey) {
        String oldLabelKey = this.labelKey;
        this.labelKey = labelKey;
        
         // Falls back to the key itself when MDStrings has no entry, and does this whether or not
         // the action is keyed.
         super.putValue(NAME, MDStrings.getSingleton().getString(this.labelKey, this.labelKey));
        // Besides the NAME change putValue reports, listeners get one more NAME event carrying the
        // old and new label keys.
        super.firePropertyChange(NAME, oldLabelKey, labelKey);
    }
    
    public void setMnemonicKey(int keycode) {
        putValue(MNEMONIC_KEY, keycode);
    }
    
    public void setShortcut(PelnoviaGUI mdGUI, int keyCode) {
        // The GUI argument is not used; this is a command-key shortcut with no shift or alt.
        setShortcut(true, false, false, keyCode);
    }

    public void setShiftShortcut(PelnoviaGUI mdGUI, int keyCode) {
        setShortcut(true, true, false, keyCode);
    }

    public void setShortcut(boolean commandKey, boolean isShift, boolean isOption, int key) {
        int mask = (commandKey ? PelnoviaGUI.ACCELERATOR_MASK : 0) |
                   (isShift    ? InputEvent.SHIFT_DOWN_MASK      : 0) |
                   (isOption   ? InputEvent.ALT_DOWN_MASK        : 0);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, mask));
    }

    public void setAccelerator(KeyStroke keyStroke) {
        putValue(ACCELERATOR_KEY, keyStroke);
    }

    public void setShortDescription(String shortDescription) {
        putValue(SHORT_DESCRIPTION, shortDescription);
    }

    public void setAccelerator(String keyStrokeRep) {
        setAccelerator(KeyStroke.getKeyStroke(keyStrokeRep));
    }
    
    /* Get an icon from a path */
    public ImageIcon getIcon(String path) {
        // Looked up on the classpath relative to this class, so the path must start with "/" to be
        // taken from the root, as ICON_DIR does.
        URL icon = this.getClass().getResource(path);
        if (icon != null) {
          return new ImageIcon(icon);
        }
        return null;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a callback the click does nothing.
        if(callback!=null) {
            callback.actionPerformed(e);
        }
    }

    public boolean matchesCommand(ActionEvent evt) {
        // Checks in order: event source is this action, then the cmd given at construction, then
        // the display name; command(...) changes ACTION_COMMAND_KEY but not cmd, so it does not
        // affect this test.
        if (evt.getSource() == this) {
            return true;
        }
        
        String tmp = getCommand();
        if (tmp != null && tmp.equals(evt.getActionCommand())) {
            return true;
        }

        // getName turns a missing name into the text "null".
        tmp = getName();
        return tmp != null && tmp.equals(evt.getActionCommand());
    }

    public void setCallback(ActionListener callback) {
        this.callback = callback;
        // Unlike callback(...), this also enables the action only while a callback is present.
        setEnabled(callback!=null);
    }

    public static MDAction create(PelnoviaGUI mdGUI, String labelKey, ActionListener callback) {
      return create(mdGUI, labelKey, labelKey, false, 0, callback);
    }

    public static MDAction create(PelnoviaGUI mdGUI, String labelKey, String cmd, ActionListener callback) {
      return create(mdGUI, labelKey, cmd, false, 0, callback);
    }

    public static MDAction create(PelnoviaGUI mdGUI, String labelKey, boolean shift, int key, ActionListener callback) {
      return create(mdGUI, labelKey, labelKey, shift, key, callback);
    }

    public static MDAction create(PelnoviaGUI mdGUI, String labelKey, String cmd, int shortCutKeyCode, boolean shortCutKeyMask, boolean shiftMask, boolean altMask, ActionListener callback) {
      // A key code of 0 means no shortcut is set, whatever the mask flags are.
      MDAction action = new MDAction(mdGUI, labelKey,  cmd, callback);
      if (shortCutKeyCode!=0)
        action.setShortcut(shortCutKeyMask, shiftMask, altMask, shortCutKeyCode);
      return action;
    }

    public static MDAction create(PelnoviaGUI mdGUI, String labelKey, String cmd, boolean shift, int key, ActionListener callback) {
      // A non-zero key always gets the command mask, plus shift if asked, never alt.
      return create(mdGUI, labelKey, cmd, key, key!=0, shift, false, callback);
    }

    public MDAction icon(String iconName) {
      return icon(iconName, null);
    }

    public MDAction iconWithDefaultForeground(String iconName) {
      // Tints the named icon with the default text foreground color.
      return icon(iconName, MDColors.getSingleton().defaultTextForeground);
    }

    public MDAction icon(String iconName, Color color) {
      this.iconName = iconName;
      this.iconColor = color;
      // Applies the icon at once rather than waiting for the next preferences update.
      preferencesUpdated();
      return this;
    }
    
    public MDAction put(String key, Object value) {
      putValue(key, value);
      return this;
    }
    
    public MDAction enabled(boolean enabled) {
      setEnabled(enabled);
      return this;
    }
    
    public MDAction target(Object o) {
      targetObject = o;
      return this;
    }
    
    
}

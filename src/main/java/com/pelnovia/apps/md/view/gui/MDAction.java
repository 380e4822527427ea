/*
 * Wraps a Swing action whose label, tooltip and icon come from the GUI's string resources under a
 * label key, and whose work goes to a replaceable ActionListener callback. The constructors
 * resolve the name, store the command, look up an icon under ICON_DIR and then call
 * preferencesUpdated, which re-reads the localized name and an optional key_tooltip entry while
 * the action is keyed. Static factories add shortcuts or switch the action to fixed, non-keyed
 * text, and matchesCommand lets a shared listener tell which action fired.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class MDAction extends AbstractAction {
 
 public static final String ICON_DIR = "/com/pelnovia/apps/md/view/gui/icons/";
 
 /**
  * The GUI that supplies localized strings and the resource table; when null, labels are used as
  * given and the action is never keyed.
  */
 protected PelnoviaGUI mdGUI;
 
 /**
  * Resource key for the name; the tooltip is looked up under this key plus _tooltip. After
  * setNonKeyLabel it holds the plain text instead.
  */
 private String labelKey = null;
 private ActionListener callback;
 private String cmd; 
 private Object targetObject;
 /**
  * True while the name follows the resources; preferencesUpdated refreshes the name and tooltip
  * only when this is set.
  */
 private boolean usesKey;
 
 public MDAction(PelnoviaGUI mdgui, String labelKey) {
   this(mdgui, labelKey, labelKey, null);
 }
 
 /**
  * @param labelKey The resource key.
  */
 public MDAction(PelnoviaGUI mdgui, String labelKey, ActionListener callback) {
   this(mdgui, labelKey, labelKey, callback);
 }
 
 /**
  * @param labelKey The resource key.
  */
 public MDAction(PelnoviaGUI mdgui, String labelKey, String commandKey, ActionListener callback) {
   // Initial name: empty for a null key, the key itself without a GUI, else the localized text
   // from getStr.
   super(labelKey == null ? "" : (mdgui == null ? labelKey : mdgui.getStr(labelKey)));
   usesKey = mdgui != null;
   this.mdGUI = mdgui;
   this.labelKey = labelKey;
   this.callback = callback;
   cmd = commandKey;
   // Kept both in the field and as ACTION_COMMAND_KEY, so buttons built from this action report it
   // as their action command.
   super.putValue(Action.ACTION_COMMAND_KEY, commandKey);
   
   // Looks for an icon resource named exactly by the key under ICON_DIR; a null key is
   // concatenated as the text null, and a missing resource leaves SMALL_ICON null.
   super.putValue(Action.SMALL_ICON, getIcon(ICON_DIR+labelKey));
   // Runs last because it reads mdGUI, labelKey and usesKey, which must already be set.
   preferencesUpdated();
 }

 public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String key, String commandKey, ActionListener callback) {
   return new MDAction(mdGUI, key, commandKey, callback);
 }
 public static MDAction makeNonKeyedAction(PelnoviaGUI mdGUI, String name, String commandKey, ActionListener callback) {
   // The constructor has already localized name through the GUI; setNonKeyLabel replaces that with
   // the raw text and turns keying off, so later preference updates leave it alone.
   MDAction act = new MDAction(mdGUI, name, commandKey, callback);
   act.setNonKeyLabel(name);
   return act;
 }
 /**
  * An action whose name is the given (already localized) text, for one-line set-ups such as
  * MDAction.make(text).callback(listener).
  */
 public static MDAction make(String name) {
   // With no GUI the action is not keyed, and the name doubles as label key and command.
   return new MDAction(null, name, null);
 }

 /**
  * Unlike setCallback, this leaves the enabled state unchanged.
  */
 public MDAction callback(ActionListener callback) {
   this.callback = callback;
   return this;
 }

 public static MDAction makeIconAction(PelnoviaGUI mdGUI, Icon icon, ActionListener callback) {
   // A null key gives an empty name and a null command, so the icon added next is what shows.
   MDAction act = new MDAction(mdGUI, null, callback);
   act.addIcon(icon);
   return act;
 }
 public void setNonKeyLabel(String nonKey) {
   this.labelKey = nonKey;
   this.usesKey = false;
   putValue(NAME, nonKey);
 }

 public PelnoviaGUI getPelnoviaGUI() {
   return mdGUI;
 }

 public void setLabelString(String name) {
   // Passing null while mdGUI is set switches back to keyed labels and shows the keyed text.
   // Without mdGUI, null is shown as "?".
   usesKey = (mdGUI!=null && name==null);
   if (!usesKey) {
     if (name==null)
       name = "?";
     putValue(NAME, name);
   } else if (labelKey!=null) {
     putValue(NAME, mdGUI.getStr(labelKey));
   }
 }
 
 public MDAction addIcon(Icon icon) {
   putValue(Action.SMALL_ICON, icon);
   return this;
 }

 public void setTargetObject(Object obj) {
   this.targetObject = obj;
 }
 
 public Object getTargetObject() {
   return targetObject;
 }
 
 public String getCommand() {
   return cmd;
 }
 
 public String getName() {
   return String.valueOf(getValue(NAME));
 }

 public void preferencesUpdated() {
   // Skipped for non-keyed actions, so text set by setNonKeyLabel or setLabelString survives
   // preference changes. The tooltip is only replaced when the resources hold the tooltip key;
   // otherwise an earlier tooltip stays.
   if (usesKey && labelKey!=null) {
     super.putValue(NAME, mdGUI.getStr(labelKey));
     String tooltipKey = labelKey + "_tooltip";
     if (mdGUI.getResources().containsKey(tooltipKey)) {
       super.putValue(SHORT_DESCRIPTION, mdGUI.getStr(tooltipKey));
     }
   }
 }
 
 public void setLabelKey(String newLabelKey) {
   String oldValue = labelKey;
   this.labelKey = newLabelKey;
   // Needs a non-null mdGUI. putValue already notifies listeners of the new localized name; the
   // extra event reports the old and new keys under the same NAME property. usesKey is not
   // changed.
   super.putValue(NAME, mdGUI.getStr(labelKey));
   super.firePropertyChange(NAME, oldValue, newLabelKey);
 }
 
 
 
 public void setMnemonicKey(int key) {
   putValue(MNEMONIC_KEY, new Integer(key));
 }

 /**
  * @param shortcutKey
  */
 public void setShortcut(PelnoviaGUI mdGUI, int shortcutKey) {
   // The key is combined with the GUI's accelerator mask; the Shift variant below adds
   // SHIFT_DOWN_MASK, so S gives mask+S there versus mask+Shift+S.
   putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcutKey, PelnoviaGUI.ACCELERATOR_MASK));
 }
 public void setShiftShortcut(PelnoviaGUI mdGUI, int shortcutKey) {
   putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcutKey, PelnoviaGUI.ACCELERATOR_MASK | KeyEvent.SHIFT_DOWN_MASK));
 }

 /**
  * @param keyStroke
  */
 public void setAccelerator(KeyStroke keyStroke) {
   putValue(Action.ACCELERATOR_KEY, keyStroke);
 }
 
 /**
  * @param shortDesc
  */
 public void setShortDescription(String shortDesc) {
   putValue(Action.SHORT_DESCRIPTION, shortDesc);
 }

 /**
  * @param ksString
  */
 public void setAccelerator(String ksString) {
   // KeyStroke.getKeyStroke returns null for text it cannot parse, which clears the accelerator.
   setAccelerator(KeyStroke.getKeyStroke(ksString));
 }
 
 
 public ImageIcon getIcon(String image) {
  // The leading slash in the path makes the lookup absolute on the class path rather than relative
  // to this class's package.
  URL iconURL = getClass().getResource(image);
  if (iconURL != null) {
   return new ImageIcon(iconURL);
  }
  return null;
 } 
 
 //****************************************************************************
 // ActionListener implementation
 //****************************************************************************
 
 public void actionPerformed(ActionEvent e) {
   // With no callback the event is ignored.
   if (callback!=null)
     callback.actionPerformed(e);
 }

 /**
  * True for events fired by this action itself, or whose action command equals the command or the
  * displayed name; the name check uses the current localized text, so it follows resource changes.
  */
 public boolean matchesCommand(ActionEvent e) {
   if (e.getSource()==this)
     return true;
   String tmp = getCommand();
   if (tmp!=null)
     if (tmp.equals(e.getActionCommand()))
       return true;
   tmp = getName();
   if (tmp!=null)
     if (tmp.equals(e.getActionCommand()))
       return true;
   return false;
 }

 public void setCallback(ActionListener newCallback) {
   this.callback = newCallback;
   // A null callback disables the action and a non-null one enables it.
   setEnabled(callback!=null);
 }

 public static MDAction create(PelnoviaGUI mdGUI, String id, ActionListener actionListener) {
   return create(mdGUI, id, id, false, 0, actionListener);
 }

 public static MDAction create(PelnoviaGUI mdGUI, String id, String cmd, ActionListener actionListener) {
   return create(mdGUI, id, cmd, false, 0, actionListener);
 }

 public static MDAction create(PelnoviaGUI mdGUI, String id, boolean useShift, int key, ActionListener actionListener) {
   return create(mdGUI, id, id, useShift, key, actionListener);
 }
 public static MDAction create(PelnoviaGUI mdGUI, String id, String cmd, boolean useShift, int key,
                               ActionListener actionListener) {
   MDAction mda = new MDAction(mdGUI, id, cmd, actionListener);
   // A key of 0 means no shortcut; useShift picks the Shift variant.
   if (key!=0) {
     if (useShift)
       mda.setShiftShortcut(mdGUI, key);
     else
       mda.setShortcut(mdGUI, key);
   }
   return mda;
 }


}

/*
 * Lets the user pick any number of transaction tags through a read-only text field and a popup
 * list. The root account's tag set supplies the entries. The chosen tags live in selectedTags: the
 * popup renderer reads it to draw each row's checked or unchecked icon, and updateTextLabel turns
 * it into the comma-separated field text. setTags loads a transaction's current tags, the user
 * toggles rows in the popup, and getTags writes the list back to the transaction. tagsAreDifferent
 * compares the two without writing anything.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TxnTagsField
  extends JPanel
  implements TxnEditField, ActionListener
{
  public static Image selectorImg = AccountSelector.selectorImg;
  public static Image miniSelectorImg = AccountSelector.miniSelectorImg;
  /**
   * Row icons for tags that are and aren't in selectedTags; the static block loads them, and they
   * stay null if loading fails, in which case rows draw text only.
   */
  public static ImageIcon selectedImg = null;
  public static ImageIcon unselectedImg = null;
  
  private ScrollingPopup popup = null;
  private JButton selectorButton;
  private JTextField textField;
  private JList popupList = null;
  private MDAction doneAction;
  private String nullEntryLabel = null;
  /**
   * The root account's tag set, which supplies the popup's entries and each transaction's current
   * tags.
   */
  private TxnTagSet tags;
  /**
   * Tags currently chosen in this field, in the order they were added, which is also the order of
   * names in the text field.
   */
  private ArrayList selectedTags;
  private TagPopupRenderer renderer;
  
  public TxnTagsField(PelnoviaGUI mdGUI, RootAccount rootAccount)
  {
    super(new GridBagLayout());
    tags = rootAccount.getTxnTagSet();
    textField = new JTextField("")
    {
      // Repaints when focus is gained or lost, so the placeholder drawn in
      // paintComponent appears and disappears with focus.
      protected void processFocusEvent(FocusEvent evt)
      {
        if (nullEntryLabel != null) {
          switch (evt.getID())
          {
          case FocusEvent.FOCUS_GAINED: 
          case FocusEvent.FOCUS_LOST: 
            repaint();
            break;
          }
        }
        super.processFocusEvent(evt);
      }
      
      // shows the placeholder label while the field is empty and unfocused
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        if (nullEntryLabel == null) {
          return;
        }
        if (hasFocus()) {
          return;
        }
        if (getText().trim().length() > 0) {
          return;
        }
        g.setColor(Color.lightGray);
        g.drawString(nullEntryLabel, 0, getHeight() - g.getFontMetrics().getDescent());
      }
    };
    // Read-only: tags change only through the popup, which a click or either handled key code
    // opens.
    textField.setEditable(false);
    if (PelnoviaGUI.javaVersion > 100400000) {
      textField.setFocusable(true);
    }
    selectedTags = new ArrayList();
    selectorButton = new JButton(new ImageIcon(selectorImg));
    selectorButton.putClientProperty("JButton.buttonType", "toolbar");
    selectorButton.setOpaque(false);
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
    selectorButton.setBorderPainted(false);
    // This action's command closes the popup in actionPerformed.
    doneAction = new MDAction(mdGUI, "done", "done", this);
    
    renderer = new TagPopupRenderer();
    
    setOpaque(false);
    // The selector button sits in column 0, left of the stretching text field;
    // configureForRegister moves it to column 2.
    add(selectorButton, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(textField, AwtUtil.getConstraints(1, 0, 1.0F, 0.0F, 1, 1, true, true));
    popup = new ScrollingPopup();
    
    textField.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt)
      {
        if (!isEnabled()) {
          return;
        }
        int keyCode = evt.getKeyCode();
        // Either key code, pressed with no modifier keys, opens the popup; consuming the event
        // keeps the text field from also handling it.
        if ((keyCode == 38) && (evt.getModifiers() == 0))
        {
          evt.consume();
          selectorButtonPressed();
        }
        else if ((keyCode == 40) && (evt.getModifiers() == 0))
        {
          evt.consume();
          selectorButtonPressed();
        }
      }
    });
    // A click anywhere in the read-only field opens the popup, just as the button does.
    textField.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        if (!isEnabled()) {
          return;
        }
        selectorButtonPressed();
      }
    });
    selectorButton.addActionListener(this);
  }
  
  public void setNullEntryLabel(String nullEntryLabel)
  {
    this.nullEntryLabel = nullEntryLabel;
    repaint();
  }
  
  /**
   * True if the popup, the button, the text field, the current popup list or the panel itself
   * holds focus, so focus moving into the popup still counts as editing this field.
   */
  public boolean hasEditFocus()
  {
    if ((popup != null) && (popup.hasFocus())) {
      return true;
    }
    if ((selectorButton != null) && (selectorButton.hasFocus())) {
      return true;
    }
    if ((textField != null) && (textField.hasFocus())) {
      return true;
    }
    if ((popupList != null) && (popupList.hasFocus())) {
      return true;
    }
    return hasFocus();
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    // The done action is checked first; the source is compared to the selector button only when it
    // doesn't match.
    if (doneAction.matchesCommand(evt))
    {
      if (popup != null) {
        popup.hidePopup();
      }
    }
    else if (evt.getSource() == selectorButton) {
      selectorButtonPressed();
    }
  }
  
  /**
   * Replaces the selection with the given array's tags; null gives an empty selection. The popup
   * list, if built, is repainted so its icons follow.
   */
  public synchronized void setSelectedTags(TxnTag[] tags)
  {
    selectedTags.clear();
    for (int i = 0; (tags != null) && (i < tags.length); i++) {
      selectedTags.add(tags[i]);
    }
    if (popupList != null) {
      popupList.repaint();
    }
    updateTextLabel();
  }
  
  /**
   * Returns a new array, so changes to it don't affect the field.
   */
  public synchronized TxnTag[] getSelectedTags()
  {
    return (TxnTag[])selectedTags.toArray(new TxnTag[selectedTags.size()]);
  }
  
  /**
   * Appends the tag without checking whether it is already selected.
   */
  public synchronized void setTagSelected(TxnTag tag)
  {
    selectedTags.add(tag);
    if (popupList != null) {
      popupList.repaint();
    }
    updateTextLabel();
  }
  
  /**
   * Starts a fresh list from the transaction's tags in the tag set; a null result leaves the
   * selection empty. Unlike setSelectedTags, this swaps in a new list object rather than clearing
   * the old one.
   */
  public synchronized void setTags(AbstractTxn txn)
  {
    selectedTags = new ArrayList();
    TxnTag[] tmp = tags.getTagsForTxn(txn);
    for (int i = 0; (tmp != null) && (i < tmp.length); i++) {
      selectedTags.add(tmp[i]);
    }
    if (popupList != null) {
      popupList.repaint();
    }
    updateTextLabel();
  }
  
  public synchronized void getTags(AbstractTxn txn)
  {
    // Stores the current selection on the transaction through the static tag-set call, in
    // selection order.
    TxnTagSet.setTagsForTxn(txn, (TxnTag[])selectedTags.toArray(new TxnTag[selectedTags.size()]));
  }
  
  /**
   * Compares as sets: sizes first, then membership both ways. Example: transaction tags [a, b] and
   * selection [b, a] have equal size, and each element of one is in the other, so the result is
   * false. [a, b] against [a, c] returns true at the first step, since b is not in the selection.
   */
  public synchronized boolean tagsAreDifferent(AbstractTxn txn)
  {
    ArrayList txnTags = new ArrayList();
    TxnTag[] tmp = tags.getTagsForTxn(txn);
    for (int i = 0; i < tmp.length; i++) {
      txnTags.add(tmp[i]);
    }
    if (txnTags.size() != selectedTags.size()) {
      return true;
    }
    for (int i = txnTags.size() - 1; i >= 0; i--)
    {
      if (!selectedTags.contains(txnTags.get(i))) {
        return true;
      }
      if (!txnTags.contains(selectedTags.get(i))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Rebuilds the popup on every call: a new list of the tag set's sorted tags with fresh
   * listeners. It then shows the popup anchored to this panel and moves focus into the list so key
   * presses reach its listener.
   */
  public synchronized void selectorButtonPressed()
  {
    popup.removeAll();
    popup.setLayout(new BorderLayout());
    popupList = new JList(tags.getSortedTags());
    popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    popupList.setCellRenderer(renderer);
    popup.add(popupList, "Center");
    
    popupList.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        e.consume();
        toggleSelectedTag();
      }
    });
    // Hovering moves the list highlight to the row under the pointer, so a click or the toggle key
    // acts on that row; a point outside any row (index below zero) leaves the highlight alone.
    popupList.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        int idx = popupList.locationToIndex(e.getPoint());
        if (idx >= 0) {
          popupList.setSelectedIndex(idx);
        }
      }
    });
    popupList.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // One key code closes the popup and leaves the selection as it is; the other toggles the
        // highlighted tag and keeps the popup open.
        switch (e.getKeyCode())
        {
        case 10: 
          if (popup != null)
          {
            popup.hidePopup();
            e.consume();
          }
          break;
        case 32: 
          e.consume();
          toggleSelectedTag();
        }
      }
    });
    popup.showPopup(this, 0, 0, getHeight());
    popupList.requestFocus();
  }
  
  /**
   * Adds the highlighted tag to the selection if it is absent, otherwise removes it; the list
   * highlight itself is unchanged. Does nothing when no popup has been built or no row is
   * highlighted.
   */
  private void toggleSelectedTag()
  {
    if (popupList == null) {
      return;
    }
    Object selectedVal = popupList.getSelectedValue();
    if (selectedVal == null) {
      return;
    }
    if (selectedTags.contains(selectedVal)) {
      selectedTags.remove(selectedVal);
    } else {
      selectedTags.add(selectedVal);
    }
    updateTextLabel();
    popupList.repaint();
  }
  
  /**
   * Joins tag names with ", ": tags named food and travel give "food, travel". An empty selection
   * gives an empty field, which lets the placeholder show.
   */
  private void updateTextLabel()
  {
    StringBuffer sb = new StringBuffer("");
    Iterator iter = selectedTags.iterator();
    while (iter.hasNext())
    {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(((TxnTag)iter.next()).getName());
    }
    textField.setText(sb.toString());
  }
  
  public void setForeground(Color c)
  {
    super.setForeground(c);
    if (textField != null) {
      textField.setForeground(c);
    }
  }
  
  /**
   * Focus goes to the text field so its key listener can open the popup.
   */
  public void requestFocus()
  {
    textField.requestFocus();
  }
  
  public JComponent getComponent()
  {
    return this;
  }
  
  /**
   * Register layout: the button moves to the right of the field, leaves focus traversal and takes
   * the mini image. The background is read before applyEditorUI runs, so the button and panel get
   * the field's earlier background colour.
   */
  public void configureForRegister(RegTxnEditor editor)
  {
    remove(selectorButton);
    add(selectorButton, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true));
    
    Color bg = textField.getBackground();
    if (PelnoviaGUI.javaVersion > 100400000) {
      selectorButton.setFocusable(false);
    }
    editor.applyEditorUI(textField);
    
    selectorButton.setIcon(new ImageIcon(miniSelectorImg));
    selectorButton.setOpaque(true);
    selectorButton.setBackground(bg);
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
    setBackground(bg);
  }
  
  public void preferencesUpdated(PelnoviaGUI mdGUI)
  {
    doneAction.preferencesUpdated();
  }
  
  /**
   * Enables or disables the panel, field and button together; the field's key and mouse listeners
   * check the panel's state and do nothing while it is disabled.
   */
  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    textField.setEnabled(enable);
    selectorButton.setEnabled(enable);
  }
  
  /**
   * Draws each tag with its toString text and a selected or unselected icon chosen by membership
   * in selectedTags; the list's own highlight only sets the colours.
   */
  private class TagPopupRenderer
    extends JLabel
    implements ListCellRenderer
  {
    public TagPopupRenderer()
    {
      setHorizontalTextPosition(SwingConstants.RIGHT);
      setOpaque(true);
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setText(value.toString());
      setIcon(selectedTags.contains(value) ? TxnTagsField.selectedImg : TxnTagsField.unselectedImg);
      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setEnabled(list.isEnabled());
      setFont(list.getFont());
      return this;
    }
  }
  
  /**
   * Loads the two row icons once per class; on an error it prints a message, and any icon not yet
   * loaded stays null.
   */
  static
  {
    try
    {
      selectedImg = new ImageIcon(AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/tag_selected.png"));
      unselectedImg = new ImageIcon(AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/tag_unselected.png"));
    }
    catch (Exception e)
    {
      System.err.println("Error loading tag (un)selected icons: " + e);
    }
  }
}

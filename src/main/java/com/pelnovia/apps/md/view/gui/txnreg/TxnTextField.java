/*
 * A text field with an optional popup list of choices, used as one editing field of a transaction
 * register. Without a popup spec it is a plain text field with an icon label on its left. With
 * one, a selector button, either handled key code, or a press-drag-release on the button opens a
 * popup whose entries, icons, text and renderer come from the spec. A choice in the popup goes
 * back to the spec through entryWasSelected, while selectedObject records the object the text
 * currently stands for and drives the icon. Any change to the text clears selectedObject and the
 * icon.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class TxnTextField
  extends JPanel
  implements TxnEditField
{
  private JTextField textField;
  /**
   * Source of popup entries, icons and text, and receiver of choices; when null, no button, popup
   * or renderer is created and the popup methods return without acting.
   */
  private PopupEntrySpec popupSpec;
  private JButton selectorButton;
  private ScrollingPopup popup;
  private JList popupList;
  /**
   * The object the current text stands for, or null once the text is edited.
   */
  private Object selectedObject;
  private JLabel iconLabel;
  private String nullEntryLabel = null;
  private ListCellRenderer renderer;
  
  /**
   * Default row renderer, used when the spec returns none; it is coloured like a combo box from
   * the current UI defaults.
   */
  private class TextPopupRenderer
    extends JLabel
    implements ListCellRenderer
  {
    private Color bg;
    private Color fg;
    private Color selBG;
    private Color selFG;
    
    TextPopupRenderer(PelnoviaGUI mdGUI)
    {
      preferencesUpdated(mdGUI);
      setOpaque(true);
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // Icon and text come from the spec, which is passed the outer field through txnTextField,
      // because this refers to the renderer here.
      setIcon(popupSpec.getIconForObject(txnTextField, value));
      setText(popupSpec.getTextForObject(txnTextField, value));
      setBackground(isSelected ? selBG : bg);
      setForeground(isSelected ? selFG : fg);
      return this;
    }
    
    /**
     * Rereads the four combo box colours, so changed UI defaults show up after the next
     * preferences update.
     */
    public void preferencesUpdated(PelnoviaGUI mdGUI)
    {
      javax.swing.UIDefaults uiDefaults = javax.swing.UIManager.getDefaults();
      bg = uiDefaults.getColor("ComboBox.background");
      fg = uiDefaults.getColor("ComboBox.foreground");
      selBG = uiDefaults.getColor("ComboBox.selectionBackground");
      selFG = uiDefaults.getColor("ComboBox.selectionForeground");
    }
  }
  
  /**
   * Outer instance that the renderer hands to the spec.
   */
  private TxnTextField txnTextField = this;
  private boolean poppedUp;
  
  public TxnTextField(PelnoviaGUI mdGUI) {
    this(mdGUI, null);
  }
  
  /**
   * Components: icon label in column 0, text field in column 1 taking the extra width, and the
   * selector button in column 2 only when a spec is given.
   */
  public TxnTextField(PelnoviaGUI mdGUI, PopupEntrySpec popupSpec) {
    super(new java.awt.GridBagLayout());
    
    this.popupSpec = popupSpec;
    
    iconLabel = new JLabel("");
    
    if (popupSpec != null) {
      selectorButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png"));
      
      selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
      if (com.pelnovia.apps.md.view.gui.PelnoviaGUI.javaVersion > 100400000) {
        // The button is kept out of focus traversal so keyboard focus stays in the text field.
        selectorButton.setFocusable(false);
      }
      popup = new ScrollingPopup();
      // The spec's own renderer is preferred; the default is built only if the spec returns null.
      renderer = popupSpec.getPopupEntryRenderer();
      if (renderer == null) {
        renderer = new TextPopupRenderer(mdGUI);
      }
      add(selectorButton, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true));
    }
    
    textField = new JTextField()
    {
      protected void processFocusEvent(FocusEvent evt)
      {
        if (nullEntryLabel != null) {
          switch (evt.getID()) {
          case FocusEvent.FOCUS_GAINED: 
          case FocusEvent.FOCUS_LOST: 
            repaint();
            break; }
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
    add(iconLabel, GridC.getc(0, 0).fillboth());
    add(textField, GridC.getc(1, 0).wx(1.0F).fillx());
    

    textField.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent evt) {
        // Selecting all on focus lets typing replace the whole entry.
        textField.selectAll();
      }
      
    });
    // Every insert, removal or attribute change, including those made by setText, drops the chosen
    // object and its icon, so a selection never outlives the text it matched.
    textField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
    {
      public void insertUpdate(javax.swing.event.DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
      

      public void changedUpdate(javax.swing.event.DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
      

      public void removeUpdate(javax.swing.event.DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
    });
    if (popupSpec != null) {
      textField.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent evt) {
          // Either key code with no modifier keys opens the popup with focus in the list, but only
          // while the text field is visible.
          if (!textField.isVisible()) {
            return;
          }
          int keyCode = evt.getKeyCode();
          if ((keyCode == 38) && (evt.getModifiers() == 0)) {
            evt.consume();
            selectorButtonPressed();
          }
          else if ((keyCode == 40) && (evt.getModifiers() == 0)) {
            evt.consume();
            selectorButtonPressed();
          }
        }
      });
      selectorButton.addMouseListener(new MouseAdapter()
      {
        // Pressing the button rebuilds and shows the popup at once, so the user can drag onto an
        // entry and release there.
        public void mousePressed(MouseEvent e)
        {
          if (!textField.isVisible()) {
            return;
          }
          showPopup(true, true);
        }
        
        public void mouseReleased(MouseEvent e)
        {
          // A release outside the button is forwarded to the popup list's mouse listeners. Their
          // mouseReleased either reports the entry under the pointer or just hides the popup; the
          // event's coordinates are still the button's.
          if (!selectorButton.contains(e.getPoint()))
          {
            MouseListener[] ml = (MouseListener[])popupList.getListeners(MouseListener.class);
            if (ml.length > 0) {
              for (int i = 0; i < ml.length; i++) {
                if (ml != null) {
                  ml[i].mouseReleased(e);
                }
              }
            }
          }
        }
      });
      selectorButton.addMouseMotionListener(new MouseMotionAdapter()
      {
        public void mouseDragged(MouseEvent e)
        {
          // While the button is held, drags are forwarded to the list's motion listeners, which
          // move the highlight as the pointer passes over rows.
          MouseMotionListener[] mml = (MouseMotionListener[])popupList.getListeners(MouseMotionListener.class);
          if (mml.length > 0) {
            for (int i = 0; i < mml.length; i++) {
              if (mml != null) {
                mml[i].mouseDragged(e);
              }
            }
          }
        }
      });
    }
  }
  
  public void setNullEntryLabel(String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
    repaint();
  }
  
  public void requestFocus()
  {
    if (textField != null) {
      textField.requestFocus();
    }
    else {
      super.requestFocus();
    }
  }
  
  public boolean hasEditFocus()
  {
    if ((textField != null) && (textField.hasFocus())) {
      return true;
    }
    if ((selectorButton != null) && (selectorButton.hasFocus())) {
      return true;
    }
    if ((popup != null) && (popup.hasFocus())) {
      return true;
    }
    if ((popupList != null) && (popupList.hasFocus())) {
      return true;
    }
    return hasFocus();
  }
  
  public void hidePopup()
  {
    if (popup != null) {
      popup.hidePopup();
    }
  }
  
  public String getText() {
    return textField.getText();
  }
  
  public void setText(String newText)
  {
    // Text is set only when it differs, so setting the same text fires no document events and
    // keeps the selected object and icon. The caret goes to the start so the beginning of a long
    // text shows; an IllegalStateException from the update is ignored.
    if (!textField.getText().equals(newText)) {
      try {
        textField.setText(newText);
        textField.setCaretPosition(0);
      }
      catch (IllegalStateException e) {}
    }
  }
  
  /**
   * Revalidates only when the icon actually changes, since the label's size, and so the field's
   * width, depend on it.
   */
  public void setIcon(Icon newIcon)
  {
    if (iconLabel.getIcon() != newIcon) {
      iconLabel.setIcon(newIcon);
      validate();
    }
  }
  
  public JComponent getComponent() {
    return this;
  }
  
  public JTextField getTextField() {
    return textField;
  }
  
  /**
   * Register styling: the icon label and button become opaque and take the text field's background
   * after the editor UI has been applied to the field.
   */
  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(textField);
    iconLabel.setOpaque(true);
    iconLabel.setBackground(textField.getBackground());
    if (selectorButton != null) {
      selectorButton.setOpaque(true);
      selectorButton.setBackground(textField.getBackground());
    }
  }
  
  /**
   * Only the default renderer is refreshed; a renderer supplied by the spec is left as it is.
   */
  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    ListCellRenderer r = renderer;
    if ((r != null) && ((r instanceof TextPopupRenderer))) {
      ((TextPopupRenderer)r).preferencesUpdated(mdGUI);
    }
  }
  

  /**
   * Passes the highlighted entry to the spec; this method neither stores the entry nor hides the
   * popup.
   */
  private void popupSelection()
  {
    if ((popupList == null) || (popup == null)) {
      return;
    }
    Object selectedObj = popupList.getSelectedValue();
    if (selectedObj != null) {
      popupSpec.entryWasSelected(this, selectedObj);
    }
  }
  
  /**
   * Fills a new list from the spec's iterator, where a null iterator gives an empty list, and
   * attaches click, release, hover, drag and key handlers; any earlier list is discarded.
   */
  private void constructPopup() {
    if ((popup == null) || (popupSpec == null)) {
      return;
    }
    popup.removeAll();
    popup.setLayout(new BorderLayout());
    Vector elements = new Vector();
    for (Iterator iter = popupSpec.getPopupElements(this); (iter != null) && (iter.hasNext());) {
      elements.addElement(iter.next());
    }
    popupList = new JList(elements);
    popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    

    popupList.setCellRenderer(renderer);
    popup.add(popupList, "Center");
    
    popup.validate();
    

    popupList.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e) {
        popupSelection();
      }
      
      public void mouseReleased(MouseEvent e)
      {
        // Releasing on the entry that is already the selected object just closes the popup;
        // releasing on any other entry reports it. Example: with selectedObject A, a press on the
        // button, a drag to B and a release pass B to the spec.
        if (popupList.getSelectedValue() != selectedObject) {
          popupSelection();
        } else {
          hidePopup();
        }
      }
    });
    popupList.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        // Hover moves the highlight to the row under the pointer.
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }
      
      public void mouseDragged(MouseEvent e)
      {
        Point p = e.getPoint();
        // A drag forwarded from the selector button is shifted up by the button's height before
        // looking up the row.
        if (e.getSource() == selectorButton) {
          p.setLocation(p.getX(), p.getY() - selectorButton.getHeight());
        }
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }
    });
    popupList.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode())
        {
        // The one handled key code reports the highlighted entry to the spec; other keys keep
        // their default list behaviour.
        case 10: 
          popupSelection();
        }
      }
      
    });
  }
  


  public void selectorButtonPressed()
  {
    showPopup(true, true);
  }
  
  /**
   * Rebuilds the list when none exists, when forced, or when the popup is hidden, and shows
   * nothing if the spec gave no entries. The current selected object is highlighted and scrolled
   * into view before showing. The requestFocus flag chooses whether the list or the text field
   * takes focus afterwards.
   */
  public synchronized void showPopup(boolean forceRebuildPopup, boolean requestFocus) {
    if (popup == null) {
      return;
    }
    if ((popupList == null) || (forceRebuildPopup) || (!popup.isVisible())) {
      constructPopup();
    }
    if ((popupList == null) || (popupList.getModel().getSize() <= 0)) {
      return;
    }
    
    if (selectedObject != null) {
      popupList.setSelectedValue(selectedObject, true);
    }
    popup.showPopup(textField, 0, 0, textField.getHeight());
    if (requestFocus) {
      popupList.requestFocus();
    } else {
      textField.requestFocus();
    }
  }
  
  public Object getSelectedItem() { return selectedObject; }
  


  /**
   * Sets the icon from the spec for the new item, null included, and moves the list highlight only
   * while the popup is visible. Because the document listener calls this with null, an item set
   * before a setText that changes the text is lost; set the text first.
   */
  public void setSelectedItem(Object selectedItem)
  {
    if (popupSpec != null) {
      setIcon(popupSpec.getIconForObject(this, selectedItem));
    }
    if ((selectedItem != null) && (popupList != null)) {
      if (popup.isVisible()) {
        popupList.setSelectedValue(selectedItem, true);
      }
    }
    selectedObject = selectedItem;
  }
}

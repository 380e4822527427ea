/*
 * An editable text cell for a transaction register that can also offer a drop-down list of
 * choices. When a PopupEntrySpec is given, a selector button and a ScrollingPopup are added. The
 * spec supplies the list entries and their icons and text, and entryWasSelected tells it when the
 * user picks one. The list is rebuilt from the spec each time it is opened by the button or the
 * arrow keys, and a press-drag-release on the button is forwarded to the list. The chosen object
 * and the icon beside the text are kept in step by setSelectedItem, and any edit to the text
 * clears both.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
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

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TxnTextField
  extends JPanel
  implements TxnEditField
{
  private PelnoviaGUI mdGUI;
  private JTextField textField;
  private PopupEntrySpec popupSpec;
  private JButton selectorButton;
  private ScrollingPopup popup;
  private JList popupList;
  /**
   * The chosen popup entry. Every document change in the text field resets it to null, so callers
   * must call setText before setSelectedItem or the selection is lost.
   */
  private Object selectedObject;
  private JLabel iconLabel;
  /**
   * Placeholder text passed to PelnoviaLAF.paintPlaceholder on every paint; null also turns off
   * the extra focus repaints below.
   */
  private String nullEntryLabel = null;
  private ListCellRenderer renderer;
  private boolean poppedUp;

  public TxnTextField(PelnoviaGUI mdGUI)
  {
    this(mdGUI, null);
  }

  public TxnTextField(PelnoviaGUI mdGUI, PopupEntrySpec popupSpec)
  {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.popupSpec = popupSpec;

    this.iconLabel = new JLabel("")
    {
      public void updateUI()
      {
        super.updateUI();
        PelnoviaLAF.applyRegisterUI(this);
        // Kept out of the focus cycle so Tab moves between text fields only.
        setFocusable(false);
      }
    };
    add(this.iconLabel, GridC.getc(0, 0).fillboth());
    if (popupSpec != null)
    {
      this.selectorButton = new JButton()
      {
        public void updateUI()
        {
          super.updateUI();
          MDImages images = MDImages.getSingletonImages();
          MDColors colors = MDColors.getSingleton();
          setIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.registerTextFG));
          setPressedIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
          PelnoviaLAF.applyRegisterUI(this);
          setFocusable(false);
        }

      };

      this.selectorButton.updateUI();

      this.popup = new ScrollingPopup();
      this.renderer = popupSpec.getPopupEntryRenderer();
      // A spec that returns no renderer falls back to the built-in one, which takes text and icons
      // from the spec.
      if (this.renderer == null) {
        this.renderer = new TextPopupRenderer(mdGUI);
      }

      add(this.selectorButton, GridC.getc(2, 0).fillboth());
    }
    this.textField = new JTextField()
    {
      public void updateUI()
      {
        super.updateUI();
        setHorizontalAlignment(SwingConstants.LEFT);
        PelnoviaLAF.applyRegisterUI(this);
      }

      protected void processFocusEvent(FocusEvent evt)
      {
        // Codes 1004 and 1005 are FOCUS_GAINED and FOCUS_LOST. The field is repainted on both so
        // the placeholder is redrawn as focus changes; this is skipped when there is no
        // placeholder.
        if (TxnTextField.this.nullEntryLabel != null) {
          switch (evt.getID()) {
          case 1005:
          case 1004:
            repaint();
          }
        }

        super.processFocusEvent(evt);
      }

      public void paintComponent(Graphics g) {
        super.paintComponent(g);

        PelnoviaLAF.paintPlaceholder(g, TxnTextField.this.nullEntryLabel, this);
      }
    };
    add(this.textField, GridC.getc(1, 0).wxy(1.0F, 1.0F).fillboth());
    this.textField.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent evt) {
        // Selecting all on focus lets typing replace the whole value.
        TxnTextField.this.textField.selectAll();
      }
    });
    this.textField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e) {
        // Any typed change means the text no longer names the chosen entry, so the selection and
        // its icon are dropped.
        TxnTextField.this.setSelectedItem(null);
        TxnTextField.this.setIcon(null);
      }

      public void changedUpdate(DocumentEvent e) {
        TxnTextField.this.setSelectedItem(null);
        TxnTextField.this.setIcon(null);
      }

      public void removeUpdate(DocumentEvent e) {
        TxnTextField.this.setSelectedItem(null);
        TxnTextField.this.setIcon(null);
      } } );
    if (popupSpec != null)
    {
      this.textField.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent evt)
        {
          if (!TxnTextField.this.textField.isVisible()) {
            return;
          }
          int keyCode = evt.getKeyCode();
          // Codes 38 and 40 are the Up and Down keys; any modifier held means the key is not
          // treated as a popup key.
          boolean isUpArrow = (keyCode == 38) && (evt.getModifiers() == 0);
          boolean isDownArrow = (keyCode == 40) && (evt.getModifiers() == 0);
          if ((TxnTextField.this.popupList != null) && (TxnTextField.this.popupList.isVisible()) && ((isUpArrow) || (isDownArrow)))
          {
            // An already open popup is rebuilt first, and showPopup re-selects the current object
            // if there is one. If nothing ends up selected, Down picks the first row and Up the
            // last: with 5 entries, Up selects index 4. Otherwise the key goes to the list so its
            // own bindings move the selection.
            TxnTextField.this.selectorButtonPressed();
            int selectedIndex = TxnTextField.this.popupList.getSelectedIndex();
            if ((selectedIndex < 0) && (TxnTextField.this.popupList.getModel().getSize() > 0)) {
              if (isDownArrow)
                TxnTextField.this.popupList.setSelectedIndex(0);
              else if (isUpArrow) {
                TxnTextField.this.popupList.setSelectedIndex(TxnTextField.this.popupList.getModel().getSize() - 1);
              }
            }
            else
              TxnTextField.this.popupList.dispatchEvent(evt);
          }
          else if (isUpArrow) {
            // With the popup closed, either arrow opens it, and consuming the key stops the text
            // field from acting on it.
            evt.consume();
            TxnTextField.this.selectorButtonPressed();
          } else if (isDownArrow) {
            evt.consume();
            TxnTextField.this.selectorButtonPressed();
          }
        }
      });
      this.selectorButton.addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e) {
          if (!TxnTextField.this.textField.isVisible()) {
            return;
          }

          TxnTextField.this.showPopup(true, true);
        }

        public void mouseReleased(MouseEvent e) {
          // A release away from the button ends a press-drag gesture over the popup, so it is
          // handed to the list's mouse listeners. This lets a single drag choose an entry.
          if (!TxnTextField.this.selectorButton.contains(e.getPoint())) {
            MouseListener[] listeners = TxnTextField.this.popupList.getListeners(MouseListener.class);
            if (listeners.length > 0) {
              for (int i = 0; i < listeners.length; i++)
                if (listeners != null)
                  listeners[i].mouseReleased(e);
            }
          }
        }
      });
      this.selectorButton.addMouseMotionListener(new MouseMotionAdapter()
      {
        public void mouseDragged(MouseEvent e) {
          // Drags keep the list's highlight under the pointer while the mouse button is still held
          // after pressing the selector.
          MouseMotionListener[] motionListeners = TxnTextField.this.popupList.getListeners(MouseMotionListener.class);
          if (motionListeners.length > 0)
            for (int i = 0; i < motionListeners.length; i++)
              if (motionListeners != null)
                motionListeners[i].mouseDragged(e);
        }
      });
    }
  }

  public void updateUI()
  {
    super.updateUI();
    PelnoviaLAF.applyRegisterUI(this);
  }

  public void setNullEntryLabel(String nullEntryLabel)
  {
    this.nullEntryLabel = nullEntryLabel;
    repaint();
  }

  public void requestFocus()
  {
    if (this.textField != null) {
      this.textField.requestFocus();
    }
    else
      super.requestFocus();
  }

  public boolean hasEditFocus()
  {
    // Focus may sit in any part of the composite, including the open popup, so each part is
    // checked before the panel itself.
    if ((this.textField != null) && (this.textField.hasFocus()))
      return true;
    if ((this.selectorButton != null) && (this.selectorButton.hasFocus()))
      return true;
    if ((this.popup != null) && (this.popup.hasFocus()))
      return true;
    if ((this.popupList != null) && (this.popupList.hasFocus())) {
      return true;
    }
    return hasFocus();
  }

  public void hidePopup() {
    if (this.popup != null)
      this.popup.hidePopup();
  }

  public String getText()
  {
    return this.textField.getText();
  }

  public void setText(String newText)
  {
    // Equal text is left alone, which avoids firing document events that would clear the selection
    // and move the caret.
    if (!this.textField.getText().equals(newText))
      try {
        this.textField.setText(newText);
        this.textField.setCaretPosition(0);
      } catch (IllegalStateException e) {
      }
  }

  public void setIcon(Icon newIcon) {
    // The check is by identity. A null icon hides the label, and validate re-lays out the panel so
    // the text field takes the space.
    if (this.iconLabel.getIcon() != newIcon) {
      this.iconLabel.setIcon(newIcon);
      this.iconLabel.setVisible(newIcon != null);
      validate();
    }
  }

  public JComponent getComponent() {
    return this;
  }

  public JTextField getTextField() {
    return this.textField;
  }

  public void configureForRegister(RegTxnEditor editor) {
    // The icon label and button take the text field's background after the editor styles it, so
    // the three parts share one background.
    editor.applyEditorUI(this.textField);

    this.iconLabel.setOpaque(true);
    this.iconLabel.setBackground(this.textField.getBackground());
    if (this.selectorButton != null) {
      this.selectorButton.setOpaque(true);
      this.selectorButton.setBackground(this.textField.getBackground());
    }
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI)
  {
    ListCellRenderer currentRenderer = this.renderer;
    // Only the built-in renderer is refreshed; a renderer supplied by the spec is left as it is.
    if ((currentRenderer != null) && ((currentRenderer instanceof TextPopupRenderer)))
      ((TextPopupRenderer)currentRenderer).updateUI();
  }

  private void popupSelection() {
    JList list = this.popupList;
    ScrollingPopup currentPopup = this.popup;
    if ((list == null) || (currentPopup == null))
      return;
    Object selectedObj = list.getSelectedValue();
    // A null selection is not reported, so Enter or a release on an empty list does nothing.
    if (selectedObj != null) {
      this.popupSpec.entryWasSelected(this, selectedObj);
    }
  }

  private void constructPopup() {
    if ((this.popup == null) || (this.popupSpec == null))
      return;
    this.popup.removeAll();
    this.popup.setLayout(new BorderLayout());
    Vector elements = new Vector();
    // A null iterator gives an empty list, which showPopup then declines to display.
    Iterator iter = this.popupSpec.getPopupElements(this);
    while ((iter != null) && (iter.hasNext())) {
      elements.addElement(iter.next());
    }

    this.popupList = new JList(elements);
    // Mode 0 is single selection.
    this.popupList.setSelectionMode(0);
    this.popupList.setCellRenderer(this.renderer);
    this.popup.add(this.popupList, "Center");
    this.popup.validate();

    this.popupList.addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e) {
        // Picking the entry that is already chosen just closes the popup instead of reporting it
        // again.
        if (TxnTextField.this.popupList.getSelectedValue() != TxnTextField.this.selectedObject)
          TxnTextField.this.popupSelection();
        else
          TxnTextField.this.hidePopup();
      }
    });
    this.popupList.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        TxnTextField.this.popupList.setSelectedIndex(TxnTextField.this.popupList.locationToIndex(p));
      }

      public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        // drag events arrive in the selector button's coordinates
        p.setLocation(p.getX(), p.getY() - TxnTextField.this.selectorButton.getHeight());
        TxnTextField.this.popupList.setSelectedIndex(TxnTextField.this.popupList.locationToIndex(p));
      }
    });
    this.popupList.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        // Code 10 is Enter, which commits the highlighted row just as a mouse release does.
        case 10:
          TxnTextField.this.popupSelection();
        }
      }
    });
  }

  public void selectorButtonPressed()
  {
    showPopup(true, true);
  }

  public synchronized void showPopup(boolean forceRebuildPopup, boolean requestFocus)
  {
    if (this.popup == null) {
      return;
    }
    // The list is rebuilt when it is missing, when a rebuild is forced, or when the popup is
    // hidden, so entries reflect the spec's current contents each time it opens.
    if ((this.popupList == null) || (forceRebuildPopup) || (!this.popup.isVisible())) {
      constructPopup();
    }
    // An empty list leaves the popup unshown and focus unchanged.
    if ((this.popupList == null) || (this.popupList.getModel().getSize() <= 0))
      return;
    if (this.selectedObject != null) {
      this.popupList.setSelectedValue(this.selectedObject, true);
    }
    this.popup.showPopup(this, 0, 0, this.textField.getHeight());

    if (requestFocus) {
      // Focus is requested on a later event-queue pass so it happens after the popup has been
      // shown.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run() {
          TxnTextField.this.popupList.requestFocus();
        }
      });
    }
    else
    {
      this.textField.requestFocus();
    }
  }

  public Object getSelectedItem() {
    return this.selectedObject;
  }

  public void setSelectedItem(Object selectedItem) {
    if (this.popupSpec != null) {
      // The icon is refreshed from the spec even for null, so clearing the selection also updates
      // the icon.
      setIcon(this.popupSpec.getIconForObject(this, selectedItem));
    }
    if (selectedItem != null) {
      // A null item leaves the list highlight as it is; a non-null item is scrolled into view only
      // while the popup is open.
      if ((this.popupList != null) && (this.popup.isVisible())) {
        this.popupList.setSelectedValue(selectedItem, true);
      }
    }
    this.selectedObject = selectedItem;
  }

  private class TextPopupRenderer extends DefaultListCellRenderer
  {
    TextPopupRenderer(PelnoviaGUI mdGUI)
    {
      preferencesUpdated(mdGUI);
      setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      MDColors colors = MDColors.getSingleton();
      // Colors are read from the MDColors singleton on every call, so a color change shows on the
      // next repaint without a rebuild.
      setBackground(isSelected ? colors.registerSelectedBG : colors.registerBG1);
      setForeground(isSelected ? colors.registerSelectedFG : colors.registerTextFG);
      setIcon(TxnTextField.this.popupSpec.getIconForObject(TxnTextField.this, value));
      // Text and icon come from the spec, not from the value's toString.
      setText(TxnTextField.this.popupSpec.getTextForObject(TxnTextField.this, value));
      return comp;
    }
  }
}

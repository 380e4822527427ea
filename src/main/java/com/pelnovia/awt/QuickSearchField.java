package com.pelnovia.awt;

import com.pelnovia.util.StringUtils;
import com.pelnovia.apps.md.view.gui.SearchFieldBorder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A special JTextField that behaves as a quick search field much like Mac OS X's
 * search field does.
 */

public class QuickSearchField extends JTextField {
  /**
   * The default cursor shows over the icons and the text cursor elsewhere.
   */
  private static final Cursor TEXT_CURSOR = new Cursor(Cursor.TEXT_CURSOR);
  private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
  /**
   * @return 'Quick Search:' followed by the text of this field.
   */
  public @Override String toString() {
    return "Quick Search: " + getText();
  }

  /** The property identifier for when the popup menu is changed. */
  public static final String PROP_POPUP_MENU = "popupMenu";
  private SearchFieldBorder border = new SearchFieldBorder();
  private String placeholderText = null;

  /** Creates a search field drawn for a surrounding of the given colour. */
  public QuickSearchField(Color outerBackground) {
    this();
    setOuterBackground(outerBackground);
  }

  /** Creates a default search field. */
  public QuickSearchField() {
    // Starts empty with a width of 20 columns.
    super("", 20);
    setPlaceholderText("Search...");
    setBorder(border);

    // handle presses and clicks on the search and cancel icons
    addMouseListener(new MouseAdapter() {
      // A release over cancel clears the field. A release over search shows the popup at the
      // pointer, if one is set. Both pressed flags end up false, so neither icon stays drawn as
      // pressed.
      public @Override void mouseReleased(MouseEvent e) {
        Point p = e.getPoint();
        boolean isCancel = border.isOverCancel(p, QuickSearchField.this);
        boolean isSearch = border.isOverSearch(p, QuickSearchField.this);

        if (isCancel) {
          border.setCancelIconPressed(true);
          cancelEntry();
          repaint();
        } else {
          border.setCancelIconPressed(false);
        }

        if (isSearch) {
          border.setSearchIconPressed(true);

          if (popupMenu != null) {
            popupMenu.show(e.getComponent(), p.x, p.y);
          }
          border.setSearchIconPressed(false);
        } else {
          border.setSearchIconPressed(false);
        }
        repaint();
      }

      public @Override void mousePressed(MouseEvent e) {
        Point p = e.getPoint();

        border.setSearchIconPressed(border.isOverSearch(p, QuickSearchField.this));
        border.setCancelIconPressed(border.isOverCancel(p, QuickSearchField.this));

        // select the whole field when the cancel icon is pressed
        if (border.isCancelIconPressed()) {
          // The whole text is selected on a cancel press, so the text about to be cleared is
          // highlighted.
          setSelectionStart(0);
          setSelectionEnd(getText().length());
        }

        repaint();
      }
    });

    addMouseMotionListener(new MouseMotionAdapter() {
      public @Override void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();

        // The cancel area only counts while there is text to clear.
        boolean isOverCancelAndNotBlank = border.isOverCancel(p, QuickSearchField.this) && getText().length() > 0;
        if (border.isOverSearch(p, QuickSearchField.this) || isOverCancelAndNotBlank) {
          setCursor(DEFAULT_CURSOR);
        } else {
          setCursor(TEXT_CURSOR);
        }
      }
    });



    // check for typing and automatically show X if we've actually typed something
    getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        border.setCancelVisible(true);
      }

      // Removal hides the cancel icon only once the field is empty. Any insert shows it.
      public void removeUpdate(DocumentEvent e) {
        if (e.getDocument().getLength() <= 0) {
          border.setCancelVisible(false);
        }
      }

      public void changedUpdate(DocumentEvent e) {
        border.setCancelVisible(e.getDocument().getLength() > 0);
      }
    });

    // catch the escape key
    registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        cancelEntry();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
    setOpaque(true);
  }

  public void paintComponent(Graphics g) {
    // The border is painted first and the normal content over it. The placeholder is drawn last.
    paintBorder(g);
    super.paintComponent(g);
    String txt = placeholderText;
    if (StringUtils.isBlank(txt)) {
      return;
    }

    // The placeholder shows only when the field is unfocused and blank. Its baseline sits the font
    // descent above the bottom inset.
    if (!hasFocus() && StringUtils.isBlank(getText())) {
      Insets insets = border.getBorderInsets(this, new Insets(0, 0, 0, 0));
      g.setFont(getFont());
      g.setColor(Color.gray);
      g.drawString(txt, insets.left, getHeight() - insets.bottom - g.getFontMetrics().getDescent());
      // Restores the Graphics colour for any painting that follows.
      g.setColor(getForeground());
    }
  }

  /**
   * @return the text shown when no text is typed into the field.
   */
  public String getPlaceholderText() {
    return placeholderText;
  }

  /**
   * Sets the placeholder text that is shown when no text is typed into the field.
   */
  public void setPlaceholderText(String newEmptyText) {
    placeholderText = newEmptyText;
    repaint();
  }

  private JPopupMenu popupMenu;

  /**
   * @return the <code>JPopupMenu</code> set on this component. The default value is null.
   * @see #setPopupMenu(javax.swing.JPopupMenu)
   */
  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  /**
   * Sets the menu that you want to be shown when the left icon to handle the dropdown is pressed.
   */
  public void setPopupMenu(JPopupMenu value) {
    JPopupMenu oldValue = popupMenu;
    popupMenu = value;
    // Bound property; listeners get both the old and the new menu.
    firePropertyChange(PROP_POPUP_MENU, oldValue, value);
  }

  private void cancelEntry() {
    // Clearing fires removeUpdate with length 0, which hides the cancel icon.
    setText("");
    border.setCancelIconPressed(false);
  }

  public void setOuterBackground(Color outerBackground) {
    if(border!=null)
      border.setOuterColor(outerBackground);
  }
}

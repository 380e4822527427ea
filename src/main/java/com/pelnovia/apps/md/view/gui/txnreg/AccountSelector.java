/*
 * An account picker panel that pairs a type-ahead text field (or a read-only label) with a button
 * that opens a scrolling popup of the accounts accepted by an AcctFilter, plus any extra actions.
 * The current choice lives in selectedAccount. setSelectedAccount and the completer's selectAcct
 * both change it and call itemStateChanged to notify the registered ItemListeners. updateEditor
 * copies the chosen account's formatted name into both the text field and the label. Text typed
 * into the field is matched by findMatch and completed through AccountCompleter. AccountCellEditor
 * lets the same panel act as a JTable cell editor, handing back the panel itself and reporting the
 * selected account as the cell value.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.CreateAccountWizard;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;

/**
 * <p>This control allows a string to be entered or the account to be
 * selected, and provides autocompletion consistent with other
 * Pelnovia functionality.</p>
 *
 * <p>This control allows the user to type in a account name/prefix or
 * click the downarrow button to select an account or action (add new
 * account or category via wizard).</p>
 */


public class AccountSelector
  extends JPanel
  implements ItemSelectable, ActionListener
{
  /**
   * Shared one-pixel margin that setEmbeddedMode applies to the text field.
   */
  private static Insets defaultMargin = new Insets(1, 1, 1, 1);

  /**
   * Button icons loaded once for the class: selectorImg for the normal button, and
   * miniSelectorImg, which setEmbeddedMode swaps in.
   */
  public static Image selectorImg = null,
    miniSelectorImg = null;

  static {
    // A load failure is only printed to stderr, and both images keep whatever value they had at
    // that point.
    try {
      selectorImg = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/selector.png");
      miniSelectorImg = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png");
    } catch(Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  /**
   * GUI context handed to the renderer and to the create-account wizard.
   */
  private PelnoviaGUI mdGUI;

  /**
   * Root of the tree that the popup, the completion passes and selectFirstAccount walk through.
   */
  private RootAccount root;

  /**
   * Current choice. setSelectedAccount refuses to set it to null while disallowNullSelection is
   * true, but the completer can set null when nulls are allowed.
   */
  private Account selectedAccount = null;

  /**
   * Decides which accounts are selectable and how an account is turned into text. Completion
   * matches typed prefixes against that formatted text.
   */
  private AcctFilter acctSearch;

  /**
   * Fallback used when typed text matches nothing and nothing is selected, and by
   * selectDefaultAccount.
   */
  private Account defaultAccount;

  /**
   * ItemListeners in insertion order, notified by itemStateChanged.
   */
  private ArrayList listeners = new ArrayList();

  /**
   * When false, the label replaces the text field and requestFocus does nothing.
   */
  private boolean typeableAccount = true;

  /** the string to show in the text editor when text is null */
  String nullEntryLabel = null;

  /** disallow null selection? */
  private boolean disallowNullSelection = true;


  /** show the account icon in the label */
  private boolean showIconInLabel = true;

  /** the associated cell editor */
  private AccountCellEditor editor;

  /** renderer for the popup list and other things */
  private AccountTreeCellRenderer renderer;

  /** the text field for entry of an account name */
  private JTextField textField;

  /** the label for display of an account name */
  private JLabel accountLabel;

  /** the button to click to show the account popup */
  private JButton selectorButton;

  /** whether the account name is currently being edited */
  private boolean editingAcctName = false;

  /**
   * MDActions shown as buttons in the popup's non-scrolling area. Stays null until setExtraActions
   * is called.
   */
  private ArrayList extraActions = null;

  /** the popup holding all the actions and accounts */
  private ScrollingPopup popup = null;

  /** the list showing the accounts that matched */
  JList acctPopupList = null;

  /** whether the popup needs to be re-built */
  private boolean popupNeedsConstruction = true;

  /**
   * Handed back by AccountCellEditor as its editing component.
   */
  private AccountSelector thisObj = this;

  /**
   * Text colour used for a selected account. When it is null, updateEditor uses black.
   */
  private Color textFg;

  /**
   * Candidate name for a category that does not exist yet, captured by insertUpdate and cleared by
   * resetNewCategory.
   */
  private String newCategory = "";

  /**
   * Refilled with every account in the tree, whether or not it passes the filter, each time the
   * popup is built.
   */
  private DefaultListModel accountListModel = new DefaultListModel();

  /**
   * The default is the first account from AccountUtil's iteration under root that passes the
   * filter, or null if none does.
   */
  public AccountSelector(PelnoviaGUI mdGUI, RootAccount root, AcctFilter search) {
    this(mdGUI, root, search, getFirstMatchUnderAccount(root, search));
  }

  /**
   * Build an account selector control.
   */
  public AccountSelector(PelnoviaGUI mdGUI,
                         RootAccount root,
                         AcctFilter search,
                         Account defaultAccount) {
    // Grid columns: 0 holds the button when it is on the left, 1 holds the editor (weight 1, so it
    // takes the spare width), and 2 holds the button when it is on the right.
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    this.root = root;
    this.acctSearch = search;
    this.defaultAccount = defaultAccount;

    // Text field that paints nullEntryLabel as light gray placeholder text.
    textField = new JTextField() {
        @Override
        public String toString()
        {
          return "acct sel text field";
        }

        // The placeholder is hidden while the field has focus, so any focus change must repaint to
        // show or hide it. This only matters when a label is set.
        protected void processFocusEvent(FocusEvent evt)
        {
          if (nullEntryLabel != null) {
            switch (evt.getID()) {
              case FocusEvent.FOCUS_GAINED:
              case FocusEvent.FOCUS_LOST:
                repaint();
                break;
            }
          }
          super.processFocusEvent(evt);
        }


        // The placeholder is drawn only when a label exists, the field is not focused and its text
        // is blank; whitespace-only text counts as blank.
        public void paintComponent(Graphics g) {
          super.paintComponent(g);

          Color oldColor = g.getColor();

          if (nullEntryLabel == null) {
            return;
          }

          if (isFocusOwner()) {
            return;
          }

          if (getText().trim().length() > 0) {
            return;
          }

          g.setColor(Color.lightGray);

          // The baseline sits above the font descent plus the bottom margin and inset. For
          // example, height 20, descent 4, bottom margin 1 and bottom inset 2 give y = 20 - 4 - 3
          // = 13.
          int xshift = 0,
            yshift = 0;

          Insets margins = getMargin();
          if (margins != null) {
            xshift += margins.left;
            yshift += margins.bottom;
          }

          margins = getInsets();
          if (margins != null) {
            xshift += margins.left;
            yshift += margins.bottom;
          }

          g.drawString(nullEntryLabel,
                       xshift,
                       getHeight() - g.getFontMetrics().getDescent() - yshift);

          g.setColor(oldColor);
        }
      };

    selectorButton = new JButton(new ImageIcon(selectorImg));
    selectorButton.putClientProperty("JButton.buttonType", "toolbar");
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
    selectorButton.setContentAreaFilled(false);

    renderer = new AccountTreeCellRenderer(mdGUI);

    // Label used when the control is not typeable. It paints the same gray placeholder, offset by
    // its insets.
    accountLabel = new ToolbarLabel(" ") {
        @Override
        public String toString()
        {
          return "acct sel label";
        }

        public void paintComponent(Graphics g) {
          super.paintComponent(g);

          Color oldColor = g.getColor();

          if (nullEntryLabel == null) {
            return;
          }

          if (isFocusOwner()) {
            return;
          }

          if (getText().trim().length() > 0) {
            return;
          }

          g.setColor(Color.lightGray);

          int xshift = 0,
            yshift = 0;

          Insets margins = getInsets();
          if (margins != null) {
            xshift += margins.left;
            yshift += margins.bottom;
          }

          g.drawString(nullEntryLabel,
                       margins.left,
                       getHeight() - g.getFontMetrics().getDescent() - yshift);

          g.setColor(oldColor);
        }
      };
    accountLabel.setOpaque(false);

    setOpaque(false);

    // Starts in typeable layout, with the field in column 1 and the button in column 2. The label
    // is only added by setTypeable(false).
    add(selectorButton, GridC.getc(2, 0).fillboth());
    add(textField,      GridC.getc(1, 0).wx(1f).fillboth());

    // The completer's constructor also registers it as a focus listener on the field.
    textField.getDocument().addDocumentListener(new AccountCompleter());
    textField.addKeyListener(new KeyAdapter() {
        @Override
        public String toString()
        {
          return "acct sel key adapter";
        }

        public void keyPressed(KeyEvent evt)
        {
          int keyCode = evt.getKeyCode();

          // Up or Down with no modifier keys opens the popup instead of moving the caret. The
          // event is consumed so the field ignores it. Shift+Down, for example, passes through.
          if (keyCode == KeyEvent.VK_UP &&
              evt.getModifiers() == 0) {
            evt.consume();
            selectorButtonPressed();
          } else if (keyCode == KeyEvent.VK_DOWN &&
                     evt.getModifiers() == 0) {
            evt.consume();
            selectorButtonPressed();
          }
        }
      });

    // A press anywhere on the label opens the popup, so in label mode the whole label acts as the
    // button.
    accountLabel.addMouseListener(new MouseListener() {
        @Override
        public String toString()
        {
          return "acct sel mouse listener";
        }

        public void mousePressed(MouseEvent evt)
        {
          selectorButtonPressed();
        }

        public void mouseReleased(MouseEvent evt) {}
        public void mouseClicked(MouseEvent evt) {}

        public void mouseEntered(MouseEvent evt) {}
        public void mouseExited(MouseEvent evt) {}
      });

    selectorButton.addActionListener(this);
  }

  /** get the root account */

  public RootAccount getRootAccount()
  {
    return root;
  }

  /** check that an account is acceptable given the constraints */

  public boolean containsAccount(Account acct)
  {
    // Null is acceptable only when null selection is allowed. Otherwise the filter alone decides;
    // the account's place in the tree is not checked.
    if (acct == null) {
      return !disallowNullSelection;
    }

    return acctSearch.matches(acct);
  }

  /** set the null entry label */

  public void setNullEntryLabel(String nullEntryLabel)
  {
    // Kept for the placeholder painting and for updateEditor, and passed to the renderer so table
    // cells show the same text.
    this.nullEntryLabel = nullEntryLabel;

    // set it in the renderer
    renderer.setNullEntryLabel(nullEntryLabel);
    repaint();
  }

  /** return the renderer for this account selector */

  public TableCellRenderer getCellRenderer()
  {
    // The same renderer instance also draws the popup list entries.
    return renderer;
  }

  /** return the cell editor representing this selector */

  public AccountCellEditor toCellEditor()
  {
    // One editor per selector, created on first request. Every table that uses it edits through
    // this same panel.
    if (editor == null) {
      editor = new AccountCellEditor();
    }

    return editor;
  }


  public void setNullSelectionAllowed(boolean allowed)
  {
    // Stored inverted. By default null selection is disallowed.
    disallowNullSelection = !allowed;
  }

  /** set whether to show the account icon in the label */

  public void setShowIconInLabel(boolean showIconInLabel)
  {
    // Only takes effect on the next updateEditor call.
    this.showIconInLabel = showIconInLabel;
  }

  private void resetNewCategory() {
    newCategory = "";
  }
  /**
   * Returns false, so every caller below takes its non-category branch.
   */
  private boolean isCreatingNewCategory() {
    return false;
  }
  /**
   * Opens a modal wizard limited to expense and income types and prefilled with catName; this call
   * blocks until the wizard closes. It reads selectedAccount's root, so a selection must exist. A
   * created account is added under root and selected, which notifies listeners.
   */
  private void createNewCategory(String catName) {
    CreateAccountWizard wizard =
      new CreateAccountWizard(null, selectedAccount.getRootAccount(), mdGUI, catName,
                              new int[] { Account.ACCOUNT_TYPE_EXPENSE, Account.ACCOUNT_TYPE_INCOME });
    wizard.setModal(true);
    wizard.setVisible(true);

    Account newAccount = wizard.getNewAccount();
    if (newAccount != null) {
      root.addSubAccount(newAccount);
      setSelectedAccount(newAccount);
    }
  }

  /**
   * Loads the cell value into the outer selector and returns the selector itself as the editing
   * component.
   */
  public class AccountCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
  {
    /**
     * Number of mouse clicks needed to start editing. The default of 2 means a double-click.
     */
    private int clickCountToStart = 2;

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
      // A null value clears the selection, which is ignored when nulls are disallowed. A String is
      // matched by prefix through setSelectedAccountByName, and an Account is selected directly.
      // Any other type is logged and treated as null.
      if (value == null) {
        setSelectedAccount(null);
      } else if (value instanceof String) {
        setSelectedAccountByName((String) value);
      } else if (value instanceof Account) {
        setSelectedAccount((Account) value);
      } else {
        System.err.println("Warning: unknown value for acct=" +
                           value + "; class=" + value.getClass());
        setSelectedAccount(null);
      }

      return thisObj;
    }

    public void setClickCountToStart(int clickCount)
    {
      this.clickCountToStart = clickCount;
    }

    public boolean isCellEditable(EventObject e)
    {
      if (e instanceof MouseEvent) {
        // With the default of 2, a single click returns false and a double click returns true.
        // Non-mouse events defer to AbstractCellEditor.
        return ((MouseEvent) e).getClickCount() >= getClickCountToStart();
      }

      return super.isCellEditable(e);
    }

    public int getClickCountToStart()
    {
      return clickCountToStart;
    }

    public Object getCellEditorValue()
    {
      // Whatever account is selected when editing stops is what the table stores.
      return getSelectedAccount();
    }
  }

  /**
   * Only the child controls change; super is not called, so the panel's own enabled flag stays as
   * it was.
   */
  public void setEnabled(boolean enabled)
  {
    if (textField != null) {
      textField.setEnabled(enabled);
    }

    if (accountLabel != null) {
      accountLabel.setEnabled(enabled);
    }

    if (selectorButton != null) {
      selectorButton.setEnabled(enabled);
    }
  }

  /** sets whether the account name can be typed in */

  public synchronized void setTypeable(boolean typeable)
  {
    // Removes all three children and re-adds the ones the mode needs. Typeable mode puts the
    // button on the right (column 2); label mode puts it on the left (column 0).
    typeableAccount = typeable;

    remove(textField);
    remove(accountLabel);
    remove(selectorButton);

    if (typeable) {
      add(textField, GridC.getc(1, 0).wx(1f).fillboth());
      setSelectorButtonPosition(4);
    } else {
      add(accountLabel, GridC.getc(1, 0).wx(1f).fillboth());
      setSelectorButtonPosition(2);
    }
  }

  /** 2 puts the selector button on the left, 4 on the right */

  public void setSelectorButtonPosition(int position)
  {
    // Values other than 2 and 4 leave the button where it is.
    switch (position) {
      case 2:
        remove(selectorButton);
        add(selectorButton, GridC.getc(0, 0).fillboth());
        break;
      case 4:
        remove(selectorButton);
        add(selectorButton, GridC.getc(2, 0).fillboth());
        break;
    }
  }


  /**
   * updateEditor overwrites both children's colours on its next run, using textFg, gray or black.
   */
  public void setForeground(Color c)
  {
    super.setForeground(c);
    if (textField != null) {
      textField.setForeground(c);
    }
    if (accountLabel != null) {
      accountLabel.setForeground(c);
    }
  }

  public void setTextBgColor(Color c)
  {
    if (textField != null) {
      textField.setBackground(c);
      // A null colour makes the field transparent, so the panel background shows through.
      textField.setOpaque(c != null);
    }
  }

  public void setTextFgColor(Color c)
  {
    if (textField != null) {
      // Only stored here. updateEditor applies it when an account is selected.
      textFg = c;
    }
  }

  public void setTextBorder(Border b)
  {
    if (textField != null) {
      textField.setBorder(b);
    }
  }

  public void setTextFont(Font f)
  {
    if (textField != null) {
      textField.setFont(f);
    }
  }

  /** add an event listener for editing listeners */

  public void addEditingListener(EventListener e)
  {
    // Only KeyListeners are taken, and they go on the field and the button but not on the label or
    // the popup list. Other listener types are ignored.
    if (e instanceof KeyListener) {
      if (textField != null) {
        textField.addKeyListener((KeyListener) e);
      }

      if (selectorButton != null) {
        selectorButton.addKeyListener((KeyListener) e);
      }
    }
  }

  public void requestFocus()
  {
    // In label mode the focus request is dropped; the panel itself never requests focus here.
    if (typeableAccount) {
      textField.requestFocus();
    }
  }

  /** check whether editing will occur in the account list */

  public boolean hasEditFocus()
  {
    // Focus in the popup or its list also counts, so callers can tell that editing is still in
    // progress while the popup is open.
    if (textField != null && textField.isFocusOwner()) {
      return true;
    }

    if (accountLabel != null && accountLabel.isFocusOwner()) {
      return true;
    }

    if (selectorButton != null && selectorButton.isFocusOwner()) {
      return true;
    }

    if (popup != null && popup.isFocusOwner()) {
      return true;
    }

    if (acctPopupList != null && acctPopupList.isFocusOwner()) {
      return true;
    }

    return isFocusOwner();
  }

  public void setExtraActions(MDAction[] actions)
  {
    // Copies the array, so later changes to the caller's array do not reach the popup. A null
    // array gives an empty list, and the popup is marked for rebuilding.
    ArrayList newActions = new ArrayList();
    for (int i = 0; actions != null && i < actions.length; i++) {
      newActions.add(actions[i]);
    }

    extraActions = newActions;
    resetPopup();
  }

  /** set the editor field in the transaction register */

  public void setRegisterMode(RegTxnEditor editor)
  {
    // Register mode is embedded mode plus the register editor's styling applied to the text field.
    setEmbeddedMode();

    editor.applyEditorUI(textField);
  }

  /** set the editor field not in the register (in the detail line) */

  public void setEmbeddedMode() {
    // resetup with the selector button in the right

    remove(selectorButton);
    add(selectorButton, GridC.getc(2, 0).fillboth());

    // The field's background is reused for the button and the panel so the control reads as one
    // box.
    Color bg = textField.getBackground();

    if (PelnoviaGUI.javaVersion > 100400000) {
      // A non-focusable button keeps keyboard focus and tab traversal on the text field.
      selectorButton.setFocusable(false);
    }

    accountLabel.setOpaque(false);

    textField.setBorder(PelnoviaLAF.emptyBorder);
    textField.setMargin(defaultMargin);

    selectorButton.setIcon(new ImageIcon(miniSelectorImg));
    selectorButton.setOpaque(true);
    selectorButton.setBackground(bg);
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));

    setBackground(bg);
  }

  /** changes the editor account criteria */

  public void setAccountFilter(AcctFilter search, Account defaultAcct)
  {
    // Selects the given account, which is ignored if it is null and nulls are disallowed, and
    // notifies listeners if it changed. The stored defaultAccount is left as it was.
    acctSearch = search;

    setSelectedAccount(defaultAcct);
    resetPopup();
  }

  /** clear/reset the popup */

  private void resetPopup()
  {
    popupNeedsConstruction = true;

    // Empties the existing popup so it cannot show stale entries before it is rebuilt.
    if (popup != null) {
      popup.removeAll();
    }
  }

  /** the action button is being pressed */

  public void selectorButtonPressed()
  {
    // The keyboard, label and button paths all come through here, so disabling the button blocks
    // all three.
    if (!selectorButton.isEnabled()) {
      return;
    }

    // popupNeedsConstruction starts true and resetPopup sets it again. When it is set, a new popup
    // is built with the action buttons first, then the account list.
    if (popupNeedsConstruction) {
      popup = new ScrollingPopup();
      popup.setLayout(new GridBagLayout());

      int y = 0;

      JPanel nonScrollP = null;

      // One button per action, stacked one row each. This panel also listens to each button, so
      // actionPerformed hides the popup when one is clicked.
      for (int i = 0; extraActions != null && i < extraActions.size(); i++) {
        if (nonScrollP == null) {
          nonScrollP = new JPanel(new GridBagLayout());
          popup.setNonScrollContainer(nonScrollP);
        }

        JButton newButton = new JButton((Action) extraActions.get(i));

        newButton.addActionListener(this);

        nonScrollP.add(newButton, GridC.getc(0, y++).insets(2, 6, 2, 6));
      }

      // acctVect collects only the accounts that pass the filter, in iteration order, and becomes
      // the list's data.
      Vector acctVect = new Vector();
      accountListModel.clear();

      for (Iterator iter = AccountUtil.getAccountIterator(root);
           iter.hasNext(); ) {
        Account acct = (Account) iter.next();

        if (acctSearch.matches(acct)) {
          acctVect.addElement(acct);
        }

        accountListModel.addElement(acct);
      }

      acctPopupList = new JList(acctVect);
      acctPopupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      acctPopupList.setCellRenderer(renderer);

      // One scroll step equals one renderer row.
      popup.setScrollIncrement(AccountTreeCellRenderer.preferredHeight);

      popup.add(acctPopupList, GridC.getc(0, y++).wxy(1f, 1f).fillboth());

      // A single click accepts the entry under the pointer.
      acctPopupList.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e)
          {
            e.consume();
            acceptPopupSelection();
          }
        });

      // Hovering selects the row under the pointer, so a click accepts the highlighted row.
      // locationToIndex gives -1 for an empty list, which is skipped.
      acctPopupList.addMouseMotionListener(new MouseMotionAdapter() {
          public void mouseMoved(MouseEvent e)
          {
            int idx = acctPopupList.locationToIndex(e.getPoint());

            if (idx >= 0) {
              acctPopupList.setSelectedIndex(idx);
            }
          }
        });

      // Enter accepts the selection; other keys keep the list's default navigation.
      acctPopupList.addKeyListener(new KeyAdapter() {
          public void keyPressed(KeyEvent e)
          {
            switch (e.getKeyCode()) {
              case KeyEvent.VK_ENTER:
                e.consume();
                acceptPopupSelection();
                break;
            }
          }
        });
    }

    popup.showPopup(this, 0, 0, selectorButton.getHeight());

    // Preselects and scrolls to the current account, then moves focus into the list so the arrow
    // keys and Enter work there.
    Account selAcct = getSelectedAccount();
    if (selAcct != null) {
      acctPopupList.setSelectedValue(getSelectedAccount(), true);
    }

    acctPopupList.requestFocus();
  }

  /**
   * An MDAction hides the popup first and then runs with its own command. An Account becomes the
   * selection. With no selection, or any other type, it returns and the popup stays open.
   */
  void acceptPopupSelection()
  {
    JList acctList = acctPopupList;
    if (acctList != null && popup != null) {
      Object selectedObj = acctList.getSelectedValue();

      if (selectedObj instanceof MDAction) {
        if (popup != null) {
          popup.hidePopup();
        }

        MDAction mda = (MDAction) selectedObj;
        mda.actionPerformed(new ActionEvent(this,
                                            ActionEvent.ACTION_PERFORMED,
                                            mda.getCommand()));
      } else if (selectedObj instanceof Account) {
        setSelectedAccount((Account) selectedObj);
      } else {
        return;
      }

      // Stopping the cell editor makes the table commit getCellEditorValue, which is the newly
      // chosen account.
      if (editor != null) {
        editor.stopCellEditing();
      }

      if (popup != null) {
        popup.hidePopup();
      }
    }
  }

/**
 * Makes two passes over the filter-accepted accounts in iteration order. The first pass matches
 * formatted names case-sensitively; with subAccount set, it returns the first accepted direct
 * child of the first prefix match that has one, and otherwise keeps scanning. The second pass
 * ignores case and subAccount. For example, "foo" misses "Food" in the first pass but finds it in
 * the second. An empty string matches the first accepted account. Returns null when there is no
 * filter.
 */
private Account findMatch(String acctName, boolean subAccount)
{
  if (acctSearch == null) {
      return null;
  }

  Iterator iter = AccountUtil.getAccountIterator(root);
  while(iter.hasNext()) {
    Account acct = (Account)iter.next();
    if(!acctSearch.matches(acct)) continue;
    if(!acctSearch.format(acct).startsWith(acctName)) continue;
    if(subAccount) {
      for(int i=0;i<acct.getSubAccountCount(); i++) {
	Account subAcct = acct.getSubAccount(i);
	if(acctSearch.matches(subAcct)) {
	  return subAcct;
	}
      }
    }
    else
      return acct;
  }

  String lower=acctName.toLowerCase();
  Iterator iter1 = AccountUtil.getAccountIterator(root);
  while(iter1.hasNext()) {
    Account acct = (Account)iter1.next();
    if(!acctSearch.matches(acct)) continue;
    if(! acctSearch.format(acct).toLowerCase().startsWith(lower)) continue;
    return acct;
  }

  return null;
}

  /**
   * Completes typed text into the full account name and highlights the completed tail, so further
   * typing overwrites it. Swing forbids changing a document inside its own listener, so setNewText
   * and selectAcct store newText and caretPos and queue this Runnable, and run applies them later
   * on the event thread.
   */
  private class AccountCompleter implements DocumentListener, FocusListener, Runnable {
    private Account newAccount;
    private String  newText= null;
    /**
     * -1 means nothing is pending, and run returns early.
     */
    private int caretPos=-1;
    private boolean notify;

    AccountCompleter()
    {
      textField.addFocusListener(this);
    }

    /**
     * Refreshes the field from the selection, which shows empty text instead of the placeholder
     * while focused, and selects all of it so typing replaces it.
     */
    public void focusGained(FocusEvent evt)
  {
    if (isCreatingNewCategory()) {
      // we need to not reset the text if we are creating a new category by typing
    }else {
      updateEditor();

      // select all of the text
      textField.select(0, textField.getText().length());
    }
  }

    /**
     * Leaving the field rewrites it to the selected account's formatted name with the caret at the
     * end (selChars 0), discarding partial input.
     */
    public void focusLost(FocusEvent evt)
    {
      if (isCreatingNewCategory()) {
        // queue this up to happen later
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
              createNewCategory(newCategory);
              resetNewCategory();
            }
          });
      } else {
        selectAcct(selectedAccount, 0);
      }
    }

    /**
     * Uses the same lock as setNewText and selectAcct, so pending values cannot change halfway
     * through. For example, newText "Groceries" with caretPos 3 leaves "ceries" highlighted after
     * "Gro".
     */
    public void run() {
      synchronized(this) {
        if(newText==null || caretPos<0) return;
        boolean isDifferent = !textField.getText().equals(newText);
        // Setting only differing text avoids an extra insert event.
        if(isDifferent) {
	      textField.setText(newText);
        }

        if (!isCreatingNewCategory()) {
          textField.select(caretPos,newText.length());
        }

        if(isDifferent) {
	      textField.repaint();
        }
        newAccount = null;
      }
    }

    private void runOnEventThread() {
      SwingUtilities.invokeLater(this); // as AWT Thread
    }

    private synchronized void setNewText(String newText, int caretPos) {
      this.newText = newText;
      this.caretPos = caretPos;
      runOnEventThread();
    }

    /**
     * Highlights the whole name: selChars equals the length, so caretPos is 0.
     */
    private synchronized void selectAcct(Account acct) {
      selectAcct(acct, acctSearch.format(acct).length());
    }

    /**
     * selChars counts the trailing characters to highlight. A 9-character name with selChars 6
     * gives caretPos 3; selChars 0 puts the caret at the end with nothing highlighted. Listeners
     * are notified at once, while the text update is deferred.
     */
    private synchronized void selectAcct(Account acct, int selChars)
    {
      newAccount = acct;
      boolean wasChanged = newAccount != selectedAccount;
      selectedAccount = acct;
      newText = acctSearch.format(acct);
      caretPos = newText.length()-selChars;
      runOnEventThread();

      if (wasChanged) {
        itemStateChanged();
      }
    }

    /**
     * Deletions and attribute changes trigger no completion, so backspace simply removes
     * characters.
     */
    public void changedUpdate(DocumentEvent evt) {}
    public void removeUpdate(DocumentEvent evt) {}

    /**
     * Fired when text is added to the field.
     *
     * @param evt the event containing the change
     */
    public void insertUpdate(DocumentEvent evt) {
      if(textField==null) {
	      return;
      }

      try {
        editingAcctName = true;

        Document doc = evt.getDocument();
        int offset = evt.getOffset();
        int len =  evt.getLength();

        try {
	      Account currentAcct = selectedAccount;
	      String currentAcctStr = currentAcct==null?null:acctSearch.format(currentAcct);
	      // An insert that leaves the text equal to the selected account's formatted name is
	      // ignored. This stops run's own setText, and updateEditor's, from restarting completion.
	      if(currentAcctStr!=null && currentAcctStr.equals(doc.getText(0,doc.getLength()))) return;

	      // A multi-character insert, such as a paste or setText, matches against the whole
	      // document; a single keystroke takes the prefix path further down.
	      if(len!=1) {
	        String stringToMatch = doc.getText(0,doc.getLength());
	        // tries to look for it
	        Account currentMatch = findMatch(stringToMatch, false);
	        // if no match
	        if(currentMatch==null) {
	          // With no match, the field falls back to the previous selection, or else the
	          // default, with the caret at the end. Without either, it keeps null when nulls are
	          // disallowed, or clears to null when they are allowed.
	          Account lastAcct = selectedAccount;
	          if (lastAcct == null) {
	            lastAcct = defaultAccount;
	          }

	          // string did not match, reset to null template
	          if (lastAcct != null) {
	            if (!isCreatingNewCategory()) {
                  selectAcct(lastAcct, 0);
                }
	            return;
	          }

	          if (disallowNullSelection) {
	            selectAcct(selectedAccount, 0);
	            return;
	          }

	          selectAcct(null, 0);
	          return;
	        }

	        // Highlights what lies past the pasted text. For example, "Gro" matched to "Groceries"
	        // gives selChars 9 - 3 = 6.
	        if (currentMatch != selectedAccount) {
	          selectAcct(currentMatch,
		                 acctSearch.format(currentMatch).length() - stringToMatch.length());
	        }

	        return;
	      }

	      // Only the text up to and including the new character is matched, so anything after the
	      // caret is ignored.
	      String stringToMatch = doc.getText(0, offset + len);
	      // A typed colon descends into the current account's first accepted direct child. The
	      // highlighted tail is as long as the child's own name.
	      if (stringToMatch.endsWith(":")) {
            // a colon was typed in

            if (currentAcct == null) {
              // no current account to descend into
            } else {
              // select the next subaccount
              for (int i = 0; i < currentAcct.getSubAccountCount(); i++) {
                Account tmpSelection = currentAcct.getSubAccount(i);
                if (acctSearch.matches(tmpSelection)) {
                  String acctName = tmpSelection.getAccountName();
                  selectAcct(tmpSelection, acctName.length());
                  return;
                }
              }
            }
          }

	      // Reached when a colon found no child to descend into. The colon is stripped and
	      // findMatch looks for a child of the first account with that prefix.
	      boolean selectSubAccount = stringToMatch.endsWith(":");

	      if (selectSubAccount) {
            stringToMatch = stringToMatch.substring(0, stringToMatch.length() - 1);
          }

	      Account acctMatch = findMatch(stringToMatch, selectSubAccount);

	      // If nothing is selected, this picks the default when nulls are disallowed, or else only
	      // notifies listeners. If something is selected, the typed text is kept as a candidate
	      // category name below.
	      if(acctMatch==null) {
            if (selectedAccount == null){
              if (disallowNullSelection) {
                selectAcct(defaultAccount);
              } else {
                itemStateChanged();
              }
              if (isCreatingNewCategory()) {
                resetNewCategory();
                selectAcct(acctMatch);
              }
              return;
            }

	    // assume it is a new category
	    int startOffset = doc.getStartPosition().getOffset();
	    int endOffset = doc.getEndPosition().getOffset();
	    String text = doc.getText(startOffset, endOffset);

	    // For a single-character insert, the last character is dropped after capitalization. For
	    // example, a 3-character result becomes 2 characters, caretPos becomes 1, and run
	    // highlights the last character.
	    newCategory = StringUtils.capitalizeFirst(text);
	    if (evt.getLength() == 1) {
	      // drop the last character
	      newCategory = newCategory.substring(0, newCategory.length() - 1);
	    }

	    int length = newCategory.length();
	    int caretPosition = length - 1;
	    // update the field with the new category name
	    setNewText(newCategory, caretPosition);

	    return;
          }

	  // we might have clicked on an existing account, remove that state
	  resetNewCategory();

          if(selectSubAccount) {
            selectAcct(acctMatch, acctMatch.getAccountName().length());
          }
          else {
	    System.out.println("Selecting account: " + acctMatch.getFullAccountName());
            // Highlights the part of the full name beyond the typed prefix. A 14-character name
            // with offset 3 and len 1 gives selChars 10 and caretPos 4.
            selectAcct(acctMatch, acctMatch.getFullAccountName().length() - (offset + len));
          }

        }
        catch(Exception ex) {
          // Errors, including BadLocationException from getText, are logged rather than thrown
          // back into the document's notification.
          System.err.println("Exception during autocompletion: " + ex);
          ex.printStackTrace(System.err);
        }
      } finally {
        if (!isCreatingNewCategory()) {
          editingAcctName = false;
        }
      }
    }
  }

  /** update the editor with the currently selected account */

  private final synchronized void updateEditor()
  {
    // make sure the editor is connected
    if (textField == null || accountLabel == null) {
      return;
    }

    Account acct = selectedAccount;

    boolean oldEditingFlag = editingAcctName;
    editingAcctName = true;

    if (acct == null) {
      textField.setForeground(Color.gray);
      accountLabel.setForeground(Color.gray);

      String label = textField.isFocusOwner()?"":nullEntryLabel;
      if (label == null) {
        label = "";
      }

      textField.setText(label);
      accountLabel.setIcon(null);
      accountLabel.setText(label);
    } else {
      textField.setForeground(textFg != null ? textFg : Color.black);
      accountLabel.setForeground(Color.black);

      String label = acctSearch.format(acct);
      textField.setText(label);
      textField.setCaretPosition(0);
      accountLabel.setText(label);
      accountLabel.setIcon(showIconInLabel?renderer.getIconForAccount(acct):null);
    }

    editingAcctName = oldEditingFlag;

    // repaint
    repaint();
  }

  /** select the default account to occur while creating a new transaction */

  public Account selectDefaultAccount()
  {
    // setSelectedAccount refreshes only when it accepts the value, so the explicit updateEditor
    // also covers a rejected null. The default is returned even when it was not applied.
    setSelectedAccount(defaultAccount);
    updateEditor();

    return defaultAccount;
  }

  /** select the first account */

  public Account selectFirstAccount()
  {
    // Selects the first account in iteration order that passes the filter. If there is none, the
    // current selection is returned unchanged.
    for (Iterator iter = AccountUtil.getAccountIterator(root);
         iter.hasNext(); ) {
      Account acct = (Account) iter.next();

      if (acctSearch.matches(acct)) {
        setSelectedAccount(acct);

        return acct;
      }
    }

    return selectedAccount;
  }

  public void setSelectedAccount(Account acct)
  {
    // A disallowed null is silently ignored; the old selection stays and nothing fires.
    if (acct == null && disallowNullSelection) {
      return;
    }

    // Compared by identity, so selecting the same object again refreshes the editor without
    // notifying listeners.
    boolean wasChanged = acct != selectedAccount;
    selectedAccount = acct;
    updateEditor();

    if (wasChanged) {
      itemStateChanged();
    }
  }

  public void setSelectedAccountByName(String acctName)
  {
    // When nothing matches and nulls are disallowed, this falls back to the default only if
    // nothing is selected; otherwise the current choice stays. When nulls are allowed, no match
    // clears the selection.
    Account acct = findMatch(acctName, false);

    if (acct == null && disallowNullSelection) {
      // select the default account
      if (selectedAccount == null) {
        selectDefaultAccount();
      }
    }else {
      setSelectedAccount(acct);
    }
  }

  public Account getSelectedAccount()
  {
    return selectedAccount;
  }

  /** get this selector's currently selected item */

  public Object[] getSelectedObjects()
  {
    // Always a one-element array, even when it holds null.
    return new Account[] {selectedAccount};
  }

  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource() == selectorButton) {
      selectorButtonPressed();
    } else {
      if (popup != null) {
        popup.hidePopup();
      }
    }
  }

  /** add an item Listener - should be called in awt event thread only */

  public void addItemListener(ItemListener listener)
  {
    if (listener == null) {
      return;
    }

    // Duplicates are allowed, and a listener added twice is notified twice.
    listeners.add(listener);
  }

  /** remove an item listener - should be called in awt event thread only */

  public void removeItemListener(ItemListener listener)
  {
    if (listener == null) {
      return;
    }

    listeners.remove(listener);
  }

  /** notifies listeners that the item selected has changed - should be called in awt event thread only */

  public void itemStateChanged()
  {
    // Always reports SELECTED with the current account as the item, even when that account is
    // null.
    ItemEvent evt = new ItemEvent(this,
                                  ItemEvent.ITEM_STATE_CHANGED,
                                  selectedAccount,
                                  ItemEvent.SELECTED);
    for (Iterator it = listeners.iterator();
         it.hasNext();
         ) {
      ItemListener listener = (ItemListener) it.next();

      listener.itemStateChanged(evt);
    }
  }

  public void goneAway()
  {
  }

  /**
   * Returns the first account from AccountUtil's iterator starting at acct that passes the filter,
   * or null. The short constructor uses this to pick its default.
   */
  public static Account getFirstMatchUnderAccount(Account acct, AcctFilter search)
  {
    for (Iterator it = AccountUtil.getAccountIterator(acct);
         it.hasNext(); ) {
      Account subacct = (Account) it.next();
      if (search.matches(subacct)) {
        return subacct;
      }
    }

    return null;
  }
}

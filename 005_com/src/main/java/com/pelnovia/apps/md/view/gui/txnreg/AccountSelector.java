/*
 * A Swing panel that lets the user pick one account from a book. The user can type a name and get
 * live suggestions, or open a suggestion popup from a button. The current choice lives in
 * selectedAccount. setSelectedAccount and the completer's selectAcct change it, refresh the
 * visible text through updateEditor, and then notify registered ItemListeners. Typed text passes
 * through the AccountCompleter document listener into CategorySuggestion matching and the
 * CategorySuggestionsPanel popup. When nothing matches and creation is enabled, the text is held
 * in newCategory so that Enter or losing focus opens the account-creation wizard. The same panel
 * also serves as a table cell editor, and its layout and look follow the Style value.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.suggestion.CategorySuggestion;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.CreateAccountWizard;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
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
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

/**
 * Implements ItemSelectable so callers can watch the selection through ItemListeners; the one
 * selected object is the current account, which may be null.
 */
public class AccountSelector 
  extends JPanel
  implements ItemSelectable,
             ActionListener
{
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  /**
   * NONE means no styling has been applied yet; setVisible(true) promotes it to DEFAULT, and
   * REGISTER puts the selector button on the right with the register look.
   */
  public enum Style{DEFAULT,REGISTER,CONFIRMATION,NONE};

  /**
   * Starts as null; setSelectedAccount refuses null while disallowNullSelection is true, but the
   * completer's selectAcct assigns directly.
   */
  private Account selectedAccount = null;
  /**
   * Decides which accounts are offered and how an account is turned into display text; replaced
   * through setAccountFilter.
   */
  private AcctFilter acctSearch;
  /**
   * Fallback chosen when a looked-up name matches nothing and null is not allowed; it is null when
   * no account passes the filter.
   */
  private Account defaultAccount;

  private ArrayList<ItemListener> listeners = new ArrayList<ItemListener>();

  /**
   * Chooses between the editable text field layout and the read-only label layout; see
   * setTypeable.
   */
  private boolean typeableAccount = true;
  /**
   * Placeholder painted in grey when the field or label is empty and unfocused; null turns
   * placeholder painting off.
   */
  private String nullEntryLabel = null;
  /**
   * Starts true, so null is rejected until setNullSelectionAllowed(true) is called.
   */
  private boolean disallowNullSelection = true;
  private boolean suppressFullNamesInPopup = false;
  private boolean showIconInLabel = true;
  private Style style = Style.NONE;
  private boolean canCreateCategories = false;

  private AccountTreeCellRenderer renderer;
  private JTextField textField;
  private JLabel accountLabel;
  private JButton selectorButton;
  /**
   * Set while typed text is being matched, and briefly by updateEditor while it rewrites the
   * field.
   */
  private boolean editingAcctName = false;
  /**
   * Actions handed to the suggestions panel when it is built.
   */
  private ArrayList extraActions = null;
  /**
   * Reference to this panel that the cell editor returns as its editing component.
   */
  private AccountSelector thisObj;
  /**
   * Foreground used in updateEditor for a non-null selection; null falls back to the default text
   * colour.
   */
  private Color textFg = null;
  /**
   * Text that matched no account while creation was enabled; a non-blank value means a new
   * category is pending.
   */
  private String newCategory = "";
  private CategorySuggestion categorySuggestions;
  private CategorySuggestionsPanel categorySuggestionsPanel;
  /**
   * Last wizard opened; focusLost checks its visibility so focus moving into the wizard does not
   * start a second one.
   */
  private CreateAccountWizard createAccountDialog;
  private boolean showSuggestionsOnFocus = true;
  
  /**
   * The default selection is the first account under root, in iterator order, that passes the
   * filter, or null if none does.
   */
  public AccountSelector(final PelnoviaGUI mdGUI, final Account root, final AcctFilter search) {
    this(mdGUI, root, search, getFirstMatchUnderAccount(root, search));
  }

  public AccountSelector(final PelnoviaGUI mdGUI, final AccountBook book, final AcctFilter search) {
    this(mdGUI, book, search, getFirstMatchUnderAccount(book.getRootAccount(), search));
  }
      
  /**
   * The root is only used to reach its book; later suggestions and name lookups start from the
   * book's root account.
   */
  public AccountSelector(final PelnoviaGUI mdGUI, final Account root, final AcctFilter search,
                         final Account defaultAccount) {
    this(mdGUI, root.getBook(), search, defaultAccount);
  }

  /**
   * CategorySuggestion is built from the same filter as acctSearch and must stay in step with it,
   * which setAccountFilter does.
   */
  public AccountSelector(final PelnoviaGUI mdGUI, final AccountBook book, final AcctFilter search,
                         final Account defaultAccount) {
    super(new GridBagLayout());
    this.thisObj = this;
    this.mdGUI = mdGUI;
    this.book = book;
    this.acctSearch = search;
    this.defaultAccount = defaultAccount;
    categorySuggestions = new CategorySuggestion(this.book, search);
    
    // The field's updateUI runs again on every look-and-feel change, so the style-specific colours
    // and borders are reapplied each time.
    this.textField = new JTextField() {
      @Override public void updateUI() {
        super.updateUI();
        // NONE keeps the plain look-and-feel appearance of the field.
        if (style == Style.NONE) return;
        final MDColors colors = MDColors.getSingleton();
        switch (style) {
          case REGISTER: {
            PelnoviaLAF.applyRegisterUI(this);
            break;
          }
          case CONFIRMATION: {
            setBackground(null);
            if (!Platform.isMac()) this.setBorder(PelnoviaLAF.zeroBorder);
            setForeground(isEditable() ? colors.registerTextFG : colors.secondaryTextFG);
            break;
          }
          case DEFAULT: {
            this.setOpaque(true);
            setBackground(null);
            if (!Platform.isMac()) this.setBorder(PelnoviaLAF.zeroBorder);
            setForeground(isEditable() ? colors.registerTextFG : colors.secondaryTextFG);
            break;
          }
        }
      }
      @Override public String toString() { return "acct sel text field"; }
      // Repainting on focus changes makes the placeholder appear when focus leaves and vanish when
      // it arrives.
      @Override protected void processFocusEvent(final FocusEvent evt) {
        if (AccountSelector.this.nullEntryLabel != null) {
          switch (evt.getID()) {
            case FocusEvent.FOCUS_GAINED:
            case FocusEvent.FOCUS_LOST:
              repaint();
              break;
          }
        }
        super.processFocusEvent(evt);
      }
      @Override public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        final Color oldColor = g.getColor();
        if (AccountSelector.this.nullEntryLabel == null) return;
        if (isFocusOwner()) return;
        if (getText().trim().length() > 0) return;
        g.setColor(mdGUI.getColors().tertiaryTextFG);
        // The margin and inset left edges set the x offset, and the bottom values lift the
        // baseline; for example, margin left 2 plus inset left 3 gives x 5, and height 20, descent
        // 4 and bottoms 1 plus 2 give a baseline at y 13.
        int xshift = 0, yshift = 0;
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
        g.drawString(AccountSelector.this.nullEntryLabel, xshift,
                     getHeight() - g.getFontMetrics().getDescent() - yshift);
        g.setColor(oldColor);
      }
    };
    final MDImages images = mdGUI.getImages();
    final MDColors colors = mdGUI.getColors();
    // The icon name depends on typeableAccount and style, and updateUI fetches the icons again so
    // they follow theme colours and the current foreground.
    this.selectorButton = new JButton(images.getIconWithColor(selectorImageName(), colors.defaultTextForeground)) {
      @Override public void updateUI() {
        super.updateUI();
        final MDColors colors = MDColors.getSingleton();
        final MDImages images = MDImages.getSingletonImages();
        Color fg = this.getForeground();
        if (fg == null) fg = colors.defaultTextForeground;
        setIcon(images.getIconWithColor(selectorImageName(), fg));
        setPressedIcon(images.getIconWithColor(selectorImageName(), colors.secondaryTextFG));
        if (AccountSelector.this.style == Style.REGISTER) PelnoviaLAF.applyRegisterUI(this);
        else {
          setContentAreaFilled(false);
          setBorderPainted(false);
        }
        // Not focusable, so pressing it leaves keyboard focus in the text field, and tab traversal
        // skips it.
        setFocusable(false);
      }
    };
    this.renderer = new AccountTreeCellRenderer(mdGUI);
    // Shown instead of the field when the selector is not typeable; a mouse release on it opens
    // the popup just like the button.
    this.accountLabel = new JLabel(" ") {
      @Override public void updateUI() {
        super.updateUI();
        AccountSelector.this.textField.getBackground();
        AccountSelector.this.textField.getForeground();
        this.setOpaque(false);
      }
      @Override public String toString() { return "acct sel label"; }
      @Override public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        final Color oldColor = g.getColor();
        if (AccountSelector.this.nullEntryLabel == null) return;
        if (isFocusOwner()) return;
        if (getText().trim().length() > 0) return;
        g.setColor(MDColors.getSingleton().secondaryTextFG);
        int yshift = 0;
        final Insets margins = getInsets();
        if (margins != null) yshift += margins.bottom;
        // The label's placeholder uses the secondary colour and starts at the left inset, with no
        // margin term.
        g.drawString(AccountSelector.this.nullEntryLabel, margins.left,
                     getHeight() - g.getFontMetrics().getDescent() - yshift);
        g.setColor(oldColor);
      }
    };
    this.accountLabel.setOpaque(false);
    this.setOpaque(false);
    
    // setTypeable adds the first child components; until it runs, the panel is empty.
    setTypeable(typeableAccount);
    
    // AccountCompleter registers itself as the field's focus listener in its constructor, so one
    // object handles both typing and focus.
    this.textField.getDocument().addDocumentListener(new AccountCompleter());
    
    // Arrow keys only act when the popup exists and is active, and only without modifiers.
    this.textField.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_UP && evt.getModifiers() == 0) {
          if (categorySuggestionsPanel != null && categorySuggestionsPanel.isActive()) {
            categorySuggestionsPanel.scroll(evt);
          }
        } else if (keyCode == KeyEvent.VK_DOWN && evt.getModifiers() == 0) {
          if (categorySuggestionsPanel != null && categorySuggestionsPanel.isActive()) {
            categorySuggestionsPanel.scroll(evt);
          }
        } else if (keyCode == KeyEvent.VK_ESCAPE) {
          // Escape dismisses the popup only when a new category is pending, but it always clears
          // the pending name.
          if (isCreatingNewCategory()) {
            categorySuggestionsPanel.dismiss();
          }
          resetNewCategory();
        } else if (keyCode == KeyEvent.VK_ENTER
            && categorySuggestionsPanel != null && categorySuggestionsPanel.isActive()) {
          String selectedAccountName = categorySuggestionsPanel.getHighlightedCategory();
          if (isCreatingNewCategory()) {
            createNewCategory();
          } else {
            setSelectedAccountByName(selectedAccountName);
          }
          resetNewCategory();
          categorySuggestionsPanel.dismiss();
          // re-dispatch as a tab so that enter moves on to the next field
          evt.setKeyCode(KeyEvent.VK_TAB);
          textField.dispatchEvent(evt);
          // Consuming the event after re-dispatching it keeps the original Enter from being
          // processed any further.
          evt.consume();
        }
      }      
    });

    this.accountLabel.addMouseListener(new MouseAdapter() {
      @Override public String toString() { return "acct sel mouse listener"; }
      @Override
      public void mouseReleased(MouseEvent evt) {
        // The button's enabled state also gates the label, so a disabled selector ignores clicks.
        if (selectorButton.isEnabled()) selectorButtonPressed();
      }
    });
    
    this.selectorButton.addActionListener(this);
  }

  /**
   * The first time the panel is shown with no style, DEFAULT is applied, which moves the button to
   * the left and refreshes the UI.
   */
  public void setVisible(boolean vis) {
    if (vis && this.style==Style.NONE) setStyle(Style.DEFAULT);
    super.setVisible(vis);
  }

  public void setCanCreateCategories(boolean canCreateCategories) {
    this.canCreateCategories = canCreateCategories;
  }

  public Account getRootAccount() {
    return this.book.getRootAccount();
  }

  public AccountBook getBook() {
    return this.book;
  }

  public void setShowSuggestionsOnFocus(boolean show) {
    this.showSuggestionsOnFocus = show;
  }

  public void setShowFullAccountName(boolean showFullAccountName) {
    this.renderer.setShowFullAccountName(showFullAccountName);
  }

  public void setSuppressFullNamesInPopup(boolean suppressFullNamesInPopup) {
    this.suppressFullNamesInPopup = suppressFullNamesInPopup;
  }

  public void addKeyListener(final KeyListener listener) {
    this.textField.addKeyListener(listener);
  }

  /**
   * Null counts as contained only when null selection is allowed; any other account is judged by
   * the current filter.
   */
  public boolean containsAccount(final Account acct) {
    if (acct == null) return !this.disallowNullSelection;
    return this.acctSearch.matches(acct);
  }
  
  public void setNullEntryLabel(final String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
    // Passed on to the renderer so that the popup shows the same text for an empty entry.
    this.renderer.setNullEntryLabel(nullEntryLabel);
    repaint();
  }

  /**
   * Created lazily by toCellEditor and then shared, so every table cell edits through this one
   * panel.
   */
  private AccountCellEditor editor = null;
  public class AccountCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
  {
    /**
     * Two clicks are needed by default before a mouse event starts editing.
     */
    private int clickCountToStart = 2;
    public Component getTableCellEditorComponent(final JTable table,
                                                 final Object value,
                                                 final boolean isSelected,
                                                 final int row,
                                                 final int column)
    {
      // A null cell value is applied without refreshing the editor, and it is ignored entirely
      // when null is disallowed, so the previous selection stays; a String is resolved by account
      // name.
      if (value == null) AccountSelector.this.setSelectedAccount(null, false);
      else if (value instanceof String)
        AccountSelector.this.setSelectedAccountByName((String)value);
      else if (value instanceof Account)
        AccountSelector.this.setSelectedAccount((Account)value, true);
      else {
        System.err.println("Warning: unknown value for acct="+value+"; class="+value.getClass());
        AccountSelector.this.setSelectedAccount(null, false);
      }
      return AccountSelector.this.thisObj;
    }
    public void setClickCountToStart(int clickCount) {
      this.clickCountToStart = clickCount;
    }
    /**
     * Mouse events must reach clickCountToStart clicks; any other event is left to
     * AbstractCellEditor.
     */
    public boolean isCellEditable(EventObject e) {
      if (e instanceof MouseEvent) 
        return ((MouseEvent)e).getClickCount() >= getClickCountToStart();
      return super.isCellEditable(e);
    }
    public int getClickCountToStart() {
      return clickCountToStart;
    }
    /**
     * Reads the selection when editing stops, so choices made by typing or in the popup reach the
     * table.
     */
    public Object getCellEditorValue() {
      return AccountSelector.this.getSelectedAccount();
    }
  }
  
  public AccountCellEditor toCellEditor() {
    if (this.editor == null) this.editor = new AccountCellEditor();
    return this.editor;
  }

  public void setNullSelectionAllowed(boolean allowed) {
    // Stored inverted, as the flag that blocks null.
    this.disallowNullSelection = !allowed;
  }

  public void setShowIconInLabel(boolean showIconInLabel) {
    this.showIconInLabel = showIconInLabel;
  }
  
  /**
   * This also runs from the JPanel constructor before any fields are set, while textField is still
   * null, hence the fallback background.
   */
  public void updateUI() {
    super.updateUI();
    if (this.style==Style.REGISTER) PelnoviaLAF.applyRegisterUI(this);
    else setBackground(this.textField == null?MDColors.getSingleton().defaultBackground:this.textField.getBackground());
  }

  /**
   * Only the child components change state; the panel's own enabled flag is left as it is.
   */
  public void setEnabled(boolean enabled) {
    if (this.textField != null) this.textField.setEnabled(enabled);
    if (this.accountLabel != null) this.accountLabel.setEnabled(enabled);
    if (this.selectorButton != null) this.selectorButton.setEnabled(enabled);
  }

  /**
   * Removes all three children, then places the field or the label in grid column 1, with the
   * button at column 2 (position 4) when typeable or column 0 (position 2) otherwise.
   */
  public synchronized void setTypeable(boolean typeable) {
    this.typeableAccount = typeable;
    remove(this.textField);
    remove(this.accountLabel);
    remove(this.selectorButton);
    if (typeable) {
      this.add(this.textField, GridC.getc(1, 0).wxy(1.0f, 1.0f).fillboth());
      setSelectorButtonPosition(4);
    } else {
      this.add(this.accountLabel, GridC.getc(1, 0).wx(1.0f).fillboth());
      setSelectorButtonPosition(2);
    }
  }

  /**
   * Only 2 (left, column 0) and 4 (right, column 2) are recognised; any other value leaves the
   * button in place but still refreshes the UI.
   */
  public void setSelectorButtonPosition(final int position) {
    switch (position) {
      case 2: 
        remove(this.selectorButton);
        add(this.selectorButton, GridC.getc(0, 0).fillboth());
        break;
      case 4:
        remove(this.selectorButton);
        add(this.selectorButton, GridC.getc(2, 0).fillboth());
        break;
    }
    updateUI();
  }
  
  public void setForeground(Color c) {
    super.setForeground(c);
    if (this.textField != null) this.textField.setForeground(c);
    if (this.accountLabel != null) this.accountLabel.setForeground(c);
  }

  /**
   * A null colour also makes the field non-opaque, so the panel background shows through.
   */
  public void setTextBgColor(Color c) {
    if (this.textField != null) {
      this.textField.setBackground(c);
      this.textField.setOpaque(c != null);
    }
  }

  /**
   * Only stored; it takes effect on the next updateEditor call with a non-null selection.
   */
  public void setTextFgColor(Color c) {
    if (this.textField != null)
      this.textFg = c;
  }

  public void setTextFont(Font f) {
    if (this.textField != null) this.textField.setFont(f);
  }

  /**
   * Only KeyListeners are attached, to both the field and the button; any other listener type is
   * ignored.
   */
  public void addEditingListener(EventListener e) {
    if (e instanceof KeyListener) {
      if (this.textField != null) this.textField.addKeyListener((KeyListener)e);
      if (this.selectorButton != null) this.selectorButton.addKeyListener((KeyListener)e);
    }
  }

  /**
   * When the selector is not typeable the request is dropped, and neither the label nor the button
   * takes focus.
   */
  public void requestFocus() {
    if (typeableAccount) this.textField.requestFocus();
  }

  public boolean requestFocusInWindow() {
    if (typeableAccount) return this.textField.requestFocusInWindow();
    return false;
  }
  
  public boolean hasEditFocus() {
    if (this.textField != null && this.textField.isFocusOwner()) return true;
    if (this.accountLabel != null && this.accountLabel.isFocusOwner()) return true;
    if (this.selectorButton != null && this.selectorButton.isFocusOwner()) return true;
    return this.isFocusOwner();
  }

  /**
   * Copies the actions, turning null into an empty list, and drops the popup so that the next
   * getCategorySuggestionsPanel builds one with the new actions.
   */
  public void setExtraActions(MDAction[] actions) {
    ArrayList newActions = new ArrayList();
    for (int i=0; actions != null && i<actions.length; i++)
      newActions.add(actions[i]);
    this.extraActions = newActions;
    categorySuggestionsPanel = null;
  }

  public void setRegisterMode(RegTxnEditor editor) {
    this.setStyle(Style.REGISTER);
  }

  /**
   * Setting the style it already has does nothing, so the layout is not redone.
   */
  public void setStyle(final Style newStyle) {
    if (newStyle == this.style) return;
    this.style = newStyle;
    styleWasChanged();
  }

  /**
   * REGISTER puts the button on the right; every other style puts it on the left.
   */
  private void styleWasChanged() {
    switch (this.style) {
      case REGISTER: {
        setSelectorButtonPosition(4);
        break;
      }
      default: setSelectorButtonPosition(2);
    }
    updateUI();
  }

  /**
   * Updates both the local filter and the suggestion matcher, then selects the new default; a null
   * default is ignored while null is disallowed.
   */
  public void setAccountFilter(AcctFilter search, Account defaultAcct) {
    this.acctSearch = search;
    this.defaultAccount = defaultAcct;
    categorySuggestions.setFilter(search);
    setSelectedAccount(defaultAcct, true);
  }

  /** Display the category suggestion panel attached to the button.  Assume that the mouse was clicked on the button. */
  void selectorButtonPressed() {
    // The button lists the root's sub-accounts that pass the filter, while focusGained uses
    // AccountUtil.allMatchesForSearch; full names are shown only when typeable and not suppressed.
    categorySuggestionsPanel = getCategorySuggestionsPanel();
    List<Account> accounts = book.getRootAccount().getSubAccounts(acctSearch);
    categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup);
    categorySuggestionsPanel.setHighlightedCategory(getSelectedAccount());
  }

  /**
   * Built lazily with the extra actions current at that moment.
   */
  public CategorySuggestionsPanel getCategorySuggestionsPanel() {
    if (categorySuggestionsPanel == null)
      categorySuggestionsPanel = new CategorySuggestionsPanel(this, extraActions, mdGUI,6);
    return categorySuggestionsPanel;
  }

  /**
   * Turns document edits into suggestion matching, resolves the popup on focus changes, and as a
   * Runnable pushes pending text and caret changes to the field later on the event thread.
   */
  private class AccountCompleter 
    implements DocumentListener, 
               FocusListener,
               Runnable
  {
    /**
     * newText and caretPos are pending values guarded by this object's lock; run does nothing
     * while newText is null or caretPos is negative.
     */
    private Account newAccount;
    private String newText = null;
    private int     caretPos = -1;
        
    AccountCompleter() {
      textField.addFocusListener(this);
    }
    
    /**
     * Selects the whole text, then, when enabled, shows every account that matches the filter,
     * with the current one highlighted.
     */
    public void focusGained(FocusEvent evt) {
      textField.select(0, textField.getText().length());
      if (textField == null || !showSuggestionsOnFocus) return;
      List<Account> accounts = AccountUtil.allMatchesForSearch(book.getRootAccount(), acctSearch);
      categorySuggestionsPanel = getCategorySuggestionsPanel();
      categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount&&!suppressFullNamesInPopup);
      categorySuggestionsPanel.setHighlightedCategory(getSelectedAccount());
      return;
    }

    public void focusLost(FocusEvent evt) {
      // With a creation pending, a visible wizard means focus moved into it, so nothing more
      // happens.
      if (isCreatingNewCategory()) {
        if (createAccountDialog != null
            && createAccountDialog.isVisible()) {
          return;
        }
        if (categorySuggestionsPanel != null) categorySuggestionsPanel.dismiss();        
        // Deferred so that the focus change completes before the modal wizard blocks in
        // createNewCategory.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            createNewCategory(newCategory);
            resetNewCategory();
          }
        });
      } else {
        if (categorySuggestionsPanel != null
            && categorySuggestionsPanel.isActive()) {
          String selectedAccountName = categorySuggestionsPanel.getHighlightedCategory();
          // If the text still equals the current account's formatted name, that account is kept;
          // otherwise the highlighted name is chosen, and an unknown name falls back to the
          // default when null is disallowed.
          if(selectedAccount != null && 
              acctSearch.format(selectedAccount).equalsIgnoreCase(textField.getText())){
            resetNewCategory();
            categorySuggestionsPanel.dismiss();
          }else{
            setSelectedAccountByName(selectedAccountName);
            categorySuggestionsPanel.dismiss();
          }
        }
        // Zero selected characters puts caretPos at the text length, so the caret ends up at the
        // end with nothing selected.
        selectAcct(selectedAccount, 0);
      }
    }

    /**
     * Selecting as many characters as the text has gives caretPos 0, so the whole name is
     * selected; for example, "Food" gives select(0, 4).
     */
    private synchronized void selectAcct(Account acct) {
      selectAcct(acct, acctSearch.format(acct).length());
    }

    /**
     * The field update is queued, but listeners are told at once when the account reference
     * changed; for example, "Food:Groceries" (14 characters) with selChars 3 gives caretPos 11,
     * selecting the last three characters.
     */
    private synchronized void selectAcct(Account acct, int selChars) {
      this.newAccount = acct;
      boolean wasChanged = (newAccount != selectedAccount);
      selectedAccount = acct;
      this.newText = acctSearch.format(acct);
      this.caretPos = this.newText.length() - selChars;
      runOnEventThread();
      if (wasChanged) itemStateChanged();
    }



    public void run() {
      synchronized (this) {
        if (this.newText == null || this.caretPos < 0) 
          return;
        // The text is set only when it differs, which avoids firing document events for identical
        // text.
        boolean isDifferent = !textField.getText().equals(this.newText);
        if (isDifferent) textField.setText(this.newText);
        // The selection is skipped while a creation is pending or the popup is open, so the text
        // the user is typing is not overwritten by a selection.
        if (!isCreatingNewCategory()
            && (categorySuggestionsPanel == null || !categorySuggestionsPanel.isActive())) {
          textField.select(this.caretPos, this.newText.length());
        }
        if (isDifferent) { textField.repaint(); }
        this.newAccount = null;
      }
    }
    
    private void runOnEventThread() {
      SwingUtilities.invokeLater(this);
    }

    private synchronized void setNewText(String newText, int caretPos) {
      this.newText = newText;
      this.caretPos = caretPos;
      runOnEventThread();
    }
    
    public void changedUpdate(DocumentEvent evt) {
      //We don't need to do anything here, changedUpdate() only occurs for formatting
      //changes.  We don't do any formatting so there should be no changes anyway.
    }

    /**
     * Deletions of several characters at once cause no matching.
     */
    public void removeUpdate(DocumentEvent evt) {
      // single-character deletions are matched the same way as typed text
      if (evt.getLength() == 1)
        insertUpdate(evt);
    }

    public void insertUpdate(DocumentEvent evt) {
      if (textField == null) return;
      editingAcctName = true;
      String stringToMatch = textField.getText();
      // Text that equals the current account's formatted name needs no suggestions and clears any
      // pending creation.
      if (selectedAccount != null && acctSearch.format(selectedAccount).equalsIgnoreCase(stringToMatch)) {
        resetNewCategory();
        editingAcctName = false;
        return;
      }
      // Newlines are stripped before matching.
      List<Account> accounts = categorySuggestions.findMatches(stringToMatch.replace("\n", ""));
      if (accounts.size() > 0) {
        if (categorySuggestionsPanel != null) {
          // Suggestions appear only when the popup already exists and the field has focus;
          // otherwise editingAcctName stays true.
          if (textField.hasFocus()) {
            categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount&&!suppressFullNamesInPopup);
            resetNewCategory();
            editingAcctName = false;
          }
        }
      } else {
        // The text is recorded as a pending new category even when the popup is not shown.
        if (canCreateCategories) {
          ArrayList<String> strings = new ArrayList<String>(1);
          strings.add(" "+mdGUI.strings().create_cat+" \"" + stringToMatch + "\"");
          if (categorySuggestionsPanel != null && textField.hasFocus()) {
            categorySuggestionsPanel.showSuggestedStrings(strings);
          }
          newCategory = stringToMatch;
        }
      }
    }

  }

  public boolean isTypeable() {
    return typeableAccount;
  }

  /**
   * The small glyph is used when typeable or in register style; the large one only for a read-only
   * label outside register style.
   */
  private String selectorImageName() {
    if (typeableAccount) return "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png";
    if (this.style==Style.REGISTER) return "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png";
    return "/com/pelnovia/apps/md/view/gui/glyphs/selector.png";
  }

  /**
   * A null selection shows tertiary-coloured text: an empty field while focused so the user can
   * type, otherwise the placeholder.
   */
  private final synchronized void updateEditor() {
    if (textField == null || accountLabel == null) return;
    Account acct = selectedAccount;
    boolean oldEditingFlag = editingAcctName;
    editingAcctName = true; // don't select completion on entry
    if (acct == null) {
      textField.setForeground(mdGUI.getColors().tertiaryTextFG);
      accountLabel.setForeground(mdGUI.getColors().tertiaryTextFG);
      String label = textField.isFocusOwner() ? "" : nullEntryLabel;
      if (label == null) label = "";
      textField.setText(label);
      accountLabel.setIcon(null);
      accountLabel.setText(label);
    } else {
      Color fg = (textFg!=null) ? textFg : mdGUI.getColors().defaultTextForeground;
      textField.setForeground(fg);
      accountLabel.setForeground(fg);
      String label = acctSearch.format(acct);
      // The root account shows the localised "home" string in the field, while the label keeps the
      // filter's formatted name.
      if(acct.getAccountType().equals(AccountType.ROOT)){
        textField.setText(mdGUI.getStr("home"));
      }else{
        textField.setText(label);
      }
      // The caret goes to the start so that long names show their beginning.
      textField.setCaretPosition(0);
      accountLabel.setText(label);
      accountLabel.setIcon(showIconInLabel ? MDImages.getSingletonImages().getIconForAccount(acct) : null);
    }
    // The previous editing flag is restored, so this method leaves editingAcctName as it found it.
    editingAcctName = oldEditingFlag;
    repaint();
  }

  /**
   * Returns the default even when nothing changed, which happens when it is null and null is
   * disallowed.
   */
  public Account selectDefaultAccount() {
    setSelectedAccount(defaultAccount, true);
    return defaultAccount;
  }

  /**
   * Picks the first account in AccountUtil's iteration order that passes the filter; if none does,
   * the current selection is kept and returned.
   */
  public Account selectFirstAccount() {
    Iterator iter = AccountUtil.getAccountIterator(book.getRootAccount());
    while (iter.hasNext()) {
      Account acct = (Account)iter.next();
      if (acctSearch.matches(acct)) {
        setSelectedAccount(acct);
        return acct;
      }
    }
    return this.selectedAccount;
  }

  public void setSelectedAccount(Account acct) {
    setSelectedAccount(acct, true);
  }
  
  /**
   * Null is silently refused while disallowed. The editor is refreshed when asked or when the
   * field is empty, and listeners fire only when the account reference changes.
   */
  public void setSelectedAccount(Account acct, boolean updateEditor) {
    if (acct == null && disallowNullSelection) return;
    boolean wasChanged = (acct != selectedAccount);
    selectedAccount = acct;
    if (updateEditor || textField.getText().length() == 0) {
      updateEditor();
    }
    if (wasChanged) itemStateChanged();
  }
    
  /**
   * Names are looked up from the book's root; an unknown name selects the default while null is
   * disallowed, and otherwise makes the selection null.
   */
  public void setSelectedAccountByName(String acctName) {
    Account acct = book.getRootAccount().getAccountByName(acctName);
    if (acct == null && disallowNullSelection) selectDefaultAccount();
    else setSelectedAccount(acct, true);
  }

  public void selectText() {
    textField.requestFocus();
    textField.selectAll();
  }
    
  public Account getSelectedAccount() {
    return selectedAccount;
  }

  /**
   * Always a one-element array, whose element may be null.
   */
  public Object[] getSelectedObjects() {
    return new Account[] { selectedAccount };
  }
  
  public void actionPerformed(final ActionEvent evt) {
    if (evt.getSource().equals(this.selectorButton)) selectorButtonPressed();
  }

  public void addItemListener(final ItemListener listener) {
    if (listener == null) return;
    this.listeners.add(listener);
  }

  public void removeItemListener(final ItemListener listener) {
    if (listener == null) return;
    this.listeners.remove(listener);
  }
  
  /**
   * Each listener gets the same event carrying the current account, called synchronously in the
   * order it was added.
   */
  void itemStateChanged() {
    ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                                  this.selectedAccount, ItemEvent.SELECTED);
    Iterator it = this.listeners.iterator();
    while (it.hasNext()) {
      ((ItemListener)it.next()).itemStateChanged(evt);
    }
  }

  private void resetNewCategory() {
    this.newCategory = "";
  }

  /**
   * A creation is pending only while newCategory is not blank.
   */
  public boolean isCreatingNewCategory() {
    return !StringUtils.isBlank(newCategory);
  }

  public void createNewCategory() {
    createNewCategory(newCategory);
    resetNewCategory();
  }

  /**
   * For example, "Food:Snacks" opens the wizard under an existing "Food" account with the name
   * "Snacks"; "A:B:C" uses only "B". If the parent is not found, the whole text becomes the name
   * under the root.
   */
  private void createNewCategory(String catName) {
    Account rootAccount = selectedAccount != null ? selectedAccount.getRootAccount() : book.getRootAccount();
    if (catName.contains(":")) {
      String[] categories = catName.split(":");
      Account parentCategory = rootAccount.getAccountByName(categories[0]);
      if (parentCategory != null && categories.length > 1) {
        rootAccount = parentCategory;
        catName = categories[1];
      }
    }
    // The wizard only offers expense and income types; because it is modal, setVisible blocks
    // until it closes, and a created account is then selected.
    createAccountDialog = new CreateAccountWizard(null, rootAccount, mdGUI, catName, new AccountType[]{AccountType.EXPENSE, AccountType.INCOME});
    createAccountDialog.setModal(true);
    createAccountDialog.setVisible(true);
    Account newAccount = createAccountDialog.getNewAccount();
    if (newAccount != null) {
      setSelectedAccount(newAccount, true);
    }
  }

  /**
   * Clearing the pending name stops a later loss of focus from opening the wizard.
   */
  public void goneAway() {
    resetNewCategory();
  }



  /**
   * Static because the constructors call it before the instance exists; it returns null when no
   * account under acct matches.
   */
  private static Account getFirstMatchUnderAccount(Account acct, AcctFilter search) {
    Iterator it = AccountUtil.getAccountIterator(acct);
    while (it.hasNext()) {
      Account subacct = (Account)it.next();
      if (search.matches(subacct)) return subacct;
    }
    return null;
  }
  
}

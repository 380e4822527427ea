package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.uri.URIParams;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SearchRegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnRegisterModel;
import com.pelnovia.apps.md.view.gui.TxnReminderInfoWindow;
import com.pelnovia.apps.md.view.gui.TxnSearch;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits transactions
 */
public class TxnRegister extends JPanel implements ActionListener, AdjustmentListener, Runnable, MDScrollable {
  PelnoviaGUI mdGUI;
  private RootAccount rootAccount;
  private int firstIdx = 0;
  TxnRegisterType registerType;
  RegisterInfo registerInfo;
  private RegHeader registerHeader;
  private SearchRegTxnListModel searchModel;
  private TxnRegisterModel listModel;
  Hashtable selectedTxns = new Hashtable();
  private TxnRegister thisRegister;
  private JScrollBar scrollbar;
  private TxnListRenderer txnList;
  private RegTxnEditor extraTxnEditor = null,
      currentTxnEditor = null;
  private AbstractTxn currentEditTxn = null;
  AbstractTxn lastSelectedTxn = null;
  private TxnButtonPanel editButtonPanel = null;

  private JPanel newTxnPanel = null,
      extraTxnPanel = null;

  private boolean isEditable = true;

  private MDAction upAction,
      downAction,
      shiftUpAction,
      shiftDownAction,
      endAction,
      beginAction,
      pgupAction,
      pgdnAction;
  // The register types and the reconcile window hook into these actions.
  public MDAction editTxnAction,
      deleteSelTxnAction,
      clearTxnAction,
      unclearTxnAction,
      reconcileTxnAction;
  private MDAction oneLineAction,
      twoLineAction,
      showOtherSideAction,
      memorizeAction,
      moveTxnAction,
      regPopupAction,
      sortMenuAction,
      sortAscendingAction;

  private JButton regPopupButton;
  private JPopupMenu actionMenu;

  // the searches of the main and the secondary (unconfirmed) transactions, and the filter over both
  private TxnSearch primarySearch = null;
  private TxnSearch secondarySearch = null;
  private TxnSearch secondaryFilter = null;
  private boolean secondaryListVisible = false;
  private JComponent dividerComponent = null;
  private String preferencesKey = null;
  private ArrayList actionListeners = new ArrayList();
  private ArrayList selectionListeners = new ArrayList();
  /** Decorator that the register lists use for their rows instead of the default one (if set). */
  TxnDecorator customDecorator = null;
  /** Where the user double-clicked to edit: the editor field there gets the focus. */
  Point focusPnt = null;
  private ArrayList sortActions,
      sortMenuItems;
  private JCheckBoxMenuItem sortAscendingMenuItem;

  /**
   * Create an empty list model display
   */
  public TxnRegister(PelnoviaGUI gui, RootAccount rootAccount, TxnRegisterType register) {
    // TxnButtonPanel uses this to register its key bindings on the register.
    this.thisRegister = this;
    this.mdGUI = gui;
    this.rootAccount = rootAccount;
    this.registerType = register;
    this.registerInfo = new RegisterInfo(register, this);
    this.registerHeader = new RegHeader(registerType, this, registerInfo);
    editButtonPanel = new TxnButtonPanel(this);
    newTxnPanel = new JPanel(new GridBagLayout());
    extraTxnPanel = new JPanel(new BorderLayout());
    // The register starts with a search that matches nothing, so it is empty until setTxnSearch or
    // setTxnModel provides content.
    searchModel = new SearchRegTxnListModel(rootAccount, new TxnSearch() {
      public boolean matchesAll() {
        return false;
      }

      public boolean matches(Txn txn) {
        return false;
      }
    }, 0, true);
    listModel = searchModel;
    txnList = new TxnListRenderer(this);
    // The scrollbar starts with an empty range, and positionChanged sets the real values.
    this.scrollbar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);

    // now set up all of the action mappings
    downAction = addAction("arrow_down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_IN_FOCUSED_WINDOW);
    // These arrow and page bindings are registered for the whole window, so they work without the
    // register itself having focus.
    upAction = addAction("arrow_up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), WHEN_IN_FOCUSED_WINDOW);

    shiftDownAction = addAction("shift_arrow_down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), WHEN_IN_FOCUSED_WINDOW);
    shiftUpAction = addAction("shift_arrow_up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), WHEN_IN_FOCUSED_WINDOW);

    pgupAction = addAction("pg_up", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_IN_FOCUSED_WINDOW);
    pgdnAction = addAction("pg_down", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_IN_FOCUSED_WINDOW);
    endAction = addAction("end", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), WHEN_IN_FOCUSED_WINDOW);
    beginAction = addAction("begin", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), WHEN_IN_FOCUSED_WINDOW);
    editTxnAction = addAction("edittxn", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_IN_FOCUSED_WINDOW);
    deleteSelTxnAction = addAction("del_sel_txns", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, PelnoviaGUI.ACCELERATOR_MASK), WHEN_IN_FOCUSED_WINDOW);
    clearTxnAction = addAction("set_cleared", null, WHEN_IN_FOCUSED_WINDOW);
    unclearTxnAction = addAction("set_uncleared", null, WHEN_IN_FOCUSED_WINDOW);
    reconcileTxnAction = addAction("set_reconciling", null, WHEN_IN_FOCUSED_WINDOW);

    // add the accelerator for other side
    showOtherSideAction = addAction("show_other_side", KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, PelnoviaGUI.ACCELERATOR_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // add action for memorize transaction
    memorizeAction = addAction("memorize_txn", null, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    sortAscendingAction = addAction("sort_ascending", null, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // add the action popup menu
    actionMenu = new JPopupMenu();

    // setup the action menu
    // add the memorize item
    actionMenu.add(memorizeAction);

    // add the other side item
    actionMenu.add(showOtherSideAction);

    // add separator
    actionMenu.addSeparator();

    actionMenu.add(unclearTxnAction);
    actionMenu.add(reconcileTxnAction);
    actionMenu.add(clearTxnAction);

    // add separator/delete
    actionMenu.addSeparator();
    actionMenu.add(deleteSelTxnAction);

    // These actions exist only for multi-row types that allow single-line mode. Otherwise they
    // stay null, which is why actionPerformed checks them for null.
    if ((registerType.getRowsPerTxn() > 1) && (registerType.canDoSingleLineMode())) {
      oneLineAction = addAction("one_line_mode", KeyStroke.getKeyStroke(KeyEvent.VK_1, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), WHEN_IN_FOCUSED_WINDOW);
      twoLineAction = addAction("two_line_mode", KeyStroke.getKeyStroke(KeyEvent.VK_2, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), WHEN_IN_FOCUSED_WINDOW);

      actionMenu.addSeparator();
      actionMenu.add(oneLineAction);
      actionMenu.add(twoLineAction);
    }

    // A sort key at index i maps to SORT_IDS[i], so the two arrays must stay parallel. Choosing a
    // field keeps the current ascending flag.
    ActionListener sortListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command == null) {
          return;
        }

        for (int i = 0; i < RegisterInfo.SORT_KEYS.length; i++) {
          if (command.equalsIgnoreCase(RegisterInfo.SORT_KEYS[i])) {
            registerInfo.setSortByID(RegisterInfo.SORT_IDS[i], registerInfo.sortAscending);
            sortFieldUpdated();
            break;
          }
        }
      }
    };

    // add separator
    actionMenu.addSeparator();

    sortMenuAction = new MDAction(mdGUI, "sort_by", "sort_by", null);
    JMenu sortMenu = new JMenu(sortMenuAction);
    actionMenu.add(sortMenu);

    sortActions = new ArrayList();
    sortMenuItems = new ArrayList();
    ButtonGroup sortButtonGroup = new ButtonGroup();

    // The menu items are stored at the same indexes as SORT_KEYS, and updateSortSelection looks
    // them up by SORT_IDS position.
    for (int i = 0; i < RegisterInfo.SORT_KEYS.length; i++) {
      MDAction sortAction = new MDAction(mdGUI, RegisterInfo.SORT_KEYS[i], RegisterInfo.SORT_KEYS[i], sortListener);
      JRadioButtonMenuItem sortItem = new JRadioButtonMenuItem(sortAction);
      sortMenu.add(sortItem);
      sortActions.add(sortAction);
      sortMenuItems.add(sortItem);
      sortButtonGroup.add(sortItem);
    }

    sortAscendingMenuItem = new JCheckBoxMenuItem(sortAscendingAction);
    actionMenu.add(sortAscendingMenuItem);

    // This must follow the creation of sortAscendingMenuItem, because that item is used once
    // sortMenuItems exists.
    updateSortSelection();

    // the register type may set up its own action menu
    registerType.configureRegister(this);

    regPopupAction = new MDAction(null, null, "reg_popup", this);
    regPopupAction.putValue("SmallIcon", mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector.png"));
    regPopupButton = new JButton(regPopupAction);
    regPopupButton.setBorderPainted(false);
    regPopupButton.setBackground(Color.white);
    regPopupButton.setBorder(new EmptyBorder(0, 0, 0, 0));

    // Grid layout: the header and popup button are in row 0, the list and scrollbar in row 1,
    // new-transaction editing in row 2, and the online-txn editor in row 3.
    this.setLayout(new GridBagLayout());
    this.add(registerHeader, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, true));
    this.add(regPopupButton, AwtUtil.getConstraints(1, 0, 0.0f, 0.0f, 1, 1, true, true, 15));
    this.add(txnList, AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));
    this.add(scrollbar, AwtUtil.getConstraints(1, 1, 0.0f, 1.0f, 1, 1, true, true));
    this.add(newTxnPanel, AwtUtil.getConstraints(0, 2, 1.0f, 0.0f, 1, 1, true, true));
    scrollbar.addAdjustmentListener(this);

    // Add the mouse wheel listener
    MDScrollUtil.addScrolling(this);

    // Make main panel focusable for keyboard events
    if (mdGUI.javaVersion > 100400000) {
      setFocusable(true);
    }

    // And list renderer we've added, too
    if (mdGUI.javaVersion > 100400000) {
      txnList.setFocusable(true);
    }
    txnList.addMouseListener(new MouseListener() {
      public void mousePressed(MouseEvent evt) {
        // Clicks on the txn being edited are left to the editor's own fields.
        AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
        if (clickedTxn == null) {
          return;
        }

        if (currentEditTxn == clickedTxn) {
          return;
        }

        boolean controlClick = (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0;
        boolean popup = evt.isPopupTrigger();
        // Besides isPopupTrigger, a middle or right button press also counts off the Mac. Some
        // platforms report the trigger only on release, and only presses are handled here.
        popup = popup || (!PelnoviaGUI.isMac && (((evt.getModifiers() & InputEvent.BUTTON2_MASK) != 0) || ((evt.getModifiers() & InputEvent.BUTTON3_MASK) != 0)));

        // A right-click inside an existing multiple selection keeps it. A click outside it
        // replaces the selection with the clicked txn. The menu appears only if the editor allowed
        // the change.
        if (popup) {
          // make sure the clicked transaction is selected before showing the menu
          if (selectedTxns.size() <= 0) {
            // if we can select this item (i.e. the current editor agrees) we'll show the
            // context menu
            if (addToSelectedTransactions(clickedTxn)) {
              showContextMenu(evt.getPoint());
            }
          } else {
            if (selectedTxns.containsKey(clickedTxn)) {
              showContextMenu(evt.getPoint());
            } else {
              if (setSelectedTransaction(clickedTxn)) {
                showContextMenu(evt.getPoint());
              }
            }
          }
        } else if (controlClick) {
          if (selectedTxns.containsKey(clickedTxn)) {
            removeFromSelectedTransactions(clickedTxn);
          } else {
            // add the new one to the list of selected transactions
            addToSelectedTransactions(clickedTxn);
          }
        } else if (evt.isShiftDown()) {
          if (lastSelectedTxn != null) {
            int lastIdx = listModel.getTransactionIndex(lastSelectedTxn);
            if (lastIdx >= 0) {
              int idx = listModel.getTransactionIndex(clickedTxn);
              if (idx < 0) {
                return;
              }

              // can do a range from old to the new txn
              if (lastIdx <= idx) {
                // Swaps so that idx is the lower bound. The range is inclusive at both ends and is
                // added to the existing selection, each add going through the editor's save check.
                int tmp = lastIdx;
                lastIdx = idx;
                idx = tmp;
              }

              while (idx <= lastIdx) {
                AbstractTxn txn = listModel.getTxnAt(idx++);
                addToSelectedTransactions(txn);
              }
            }
          }
        } else if (!isEditable() || (currentEditTxn == null) && (evt.getClickCount() != 2) || !isEditable()) {
          // just select the transaction without editing it
          mouseClickedOnTxn(clickedTxn);
          if (!isEditable() && (evt.getClickCount() == 2)) {
            // A double-click on a register that cannot be edited goes out as a "doubleclick"
            // action, with the register as its source.
            fireActionEvent(new ActionEvent(thisRegister, ActionEvent.ACTION_PERFORMED, "doubleclick", evt.getModifiers()));
          }
        } else {
          // otherwise start editing this transaction
          if (beginEditing(clickedTxn)) {
            // This branch runs on a double-click, or on any plain click while another txn is being
            // edited, so editing follows the clicks.
            if (currentTxnEditor != null) {
              // forward focus to the appropriate field

              Point clickPoint = evt.getPoint();
              // The click is translated into the editor's coordinates. Only y needs shifting,
              // because the editor always starts at x = 0.
              Component c = currentTxnEditor.getComponentAt(clickPoint.x, clickPoint.y - currentTxnEditor.getY());
              if ((c != null) && (c.isFocusTraversable()) && (c != currentTxnEditor)) {
                c.requestFocus();
              }
            }
          }
        }

        // This is the anchor for the next shift-click or shift-arrow, and it gets the outline when
        // painted.
        lastSelectedTxn = clickedTxn;
        repaint();
      }

      public void mouseEntered(MouseEvent evt) {
      }

      public void mouseExited(MouseEvent evt) {
      }

      public void mouseClicked(MouseEvent evt) {
      }

      public void mouseReleased(MouseEvent evt) {
      }
    });

    // set up the list listener
    listModel.addListDataListener(new ListDataListener() {
      public void contentsChanged(ListDataEvent evt) {
        positionChanged();
      }

      public void intervalAdded(ListDataEvent evt) {
        positionChanged();
      }

      public void intervalRemoved(ListDataEvent evt) {
        positionChanged();
      }
    });
  }

  // ---------------------------------------------------------------------
  // The filters that the account panels offer over a register (the "secondary filter"). Each
  // one's toString() is the resource key of its label (the filter buttons use it).

  /** Lets every transaction through. */
  public static final TxnSearch allTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return true; }
    public boolean matchesAll() { return true; }
    public String toString() { return "txn_filter_all"; }
  };

  /** Lets no transaction through. */
  public static final TxnSearch noTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return false; }
    public boolean matchesAll() { return false; }
    public String toString() { return "txn_filter_none"; }
  };

  /** Transactions that are still marked new (downloaded or entered and not yet looked at). */
  public static final TxnSearch newTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return txn.isNew(); }
    public boolean matchesAll() { return false; }
    public String toString() { return "txn_filter_new"; }
  };

  /** Transactions that are not cleared. */
  public static final TxnSearch unclearedTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return txn.getStatus() != AbstractTxn.STATUS_CLEARED; }
    public boolean matchesAll() { return false; }
    public String toString() { return "txn_filter_uncleared"; }
  };

  /** Transactions dated within the last 30 days (today included). */
  public static final TxnSearch lastThirtyTxnFilter = new DaysTxnFilter(30, "txn_filter_last30days");

  /** Transactions dated within the last 60 days (today included). */
  public static final TxnSearch lastSixtyTxnFilter = new DaysTxnFilter(60, "txn_filter_last60days");

  /** Transactions dated in the current month. */
  public static final TxnSearch thisMonthTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return txn.getDateInt() / 100 == Util.getStrippedDateInt() / 100; }
    public boolean matchesAll() { return false; }
    public String toString() { return "txn_filter_thismonth"; }
  };

  /** Transactions dated in the current year. */
  public static final TxnSearch thisYearTxnFilter = new TxnSearch() {
    public boolean matches(Txn txn) { return txn.getDateInt() / 10000 == Util.getStrippedDateInt() / 10000; }
    public boolean matchesAll() { return false; }
    public String toString() { return "txn_filter_thisyear"; }
  };

  private static final class DaysTxnFilter implements TxnSearch {
    private final int numDays;
    private final String labelKey;

    DaysTxnFilter(int numDays, String labelKey) {
      this.numDays = numDays;
      this.labelKey = labelKey;
    }

    public String toString() { return labelKey; }

    public boolean matches(Txn txn) {
      int today = Util.getStrippedDateInt();
      int firstDate = Util.incrementDate(today, 0, 0, -(numDays - 1));
      int date = txn.getDateInt();
      return date >= firstDate && date <= today;
    }

    public boolean matchesAll() { return false; }
  }

  /**
   * Shows the transactions that match either search: the main ones (e.g. the confirmed
   * transactions of an account) and the secondary ones (e.g. its unconfirmed, downloaded
   * transactions); the secondary filter applies to both.
   */
  public synchronized void setTxnSearch(final TxnSearch primary, final TxnSearch secondary) {
    primarySearch = primary;
    secondarySearch = secondary;
    if (secondary == null) {
      setTxnSearch(primary);
      return;
    }
    setTxnSearch(new TxnSearch() {
      public boolean matches(Txn txn) {
        return primary.matches(txn) || secondary.matches(txn);
      }
      public boolean matchesAll() {
        return primary.matchesAll() || secondary.matchesAll();
      }
    });
  }

  /** Shows only the transactions of the current search(es) that the filter lets through. */
  public synchronized void setSecondaryFilter(TxnSearch filter) {
    secondaryFilter = filter;
    if (listModel == searchModel) {
      searchModel.setFilter(filter);
    }
    positionChanged();
  }

  /** Whether the secondary (unconfirmed) transactions are set apart below the divider. */
  public boolean isSecondaryListVisible() {
    return secondaryListVisible;
  }

  public void setSecondaryListVisible(boolean visible) {
    secondaryListVisible = visible;
    if (dividerComponent != null) {
      dividerComponent.setVisible(visible);
    }
    revalidate();
    repaint();
  }

  /** The component (e.g. a label with the number of unconfirmed transactions) shown as divider. */
  public void setDividerComponent(JComponent divider) {
    if (dividerComponent != null) {
      remove(dividerComponent);
    }
    dividerComponent = divider;
    if (divider != null) {
      this.add(divider, AwtUtil.getConstraints(0, 4, 1.0f, 0.0f, 2, 1, true, true));
      divider.setVisible(secondaryListVisible);
    }
    revalidate();
  }

  /**
   * Sets the key under which the column widths of this register are kept in the preferences
   * ("col_widths."+key) and applies the widths stored there.
   */
  public void setPreferencesKey(String key) {
    preferencesKey = key;
    if (key == null) {
      return;
    }
    String colWidths = mdGUI.getPreferences().getSetting("col_widths." + key, "");
    if (colWidths != null && colWidths.length() > 0) {
      loadColumnPreferences(colWidths);
    }
  }

  public String getPreferencesKey() {
    return preferencesKey;
  }

  /** Shows each transaction on one row (true) or on as many rows as the register type uses. */
  public void setSingleLineMode(boolean oneLine) {
    if (registerInfo.oneLineMode != oneLine) {
      registerInfo.oneLineMode = oneLine;
      positionEditors();
      repaint();
    }
  }

  public boolean getSingleLineMode() {
    return registerInfo.oneLineMode;
  }

  /** Whether a transaction is being edited. */
  public boolean isEditingTxn() {
    return currentEditTxn != null;
  }

  /** The editor of the transaction being edited, or null. */
  public RegTxnEditor getTxnEditor() {
    return currentEditTxn == null ? null : currentTxnEditor;
  }

  /** The extra transaction (e.g. a downloaded or a new one) is edited below the register. */
  public synchronized RegTxnEditor setExtraTxn(AbstractTxn txn) {
    return setOnlineTxn(txn);
  }

  /**
   * Scrolls to where the user expects to start: the end of the list where the latest
   * transactions are (the bottom when sorted ascending, the top otherwise).
   */
  public synchronized void scrollToLogicalPosition() {
    if (listModel.getSortAscending()) {
      scrollToLast();
    } else {
      firstIdx = 0;
      positionChanged();
    }
  }

  /** Uses the given popup menu as the register's action menu. */
  public void setActionPopup(JPopupMenu popup) {
    if (popup != null) {
      actionMenu = popup;
    }
  }

  /** Whether clicking the header of the given (view) column sorts by it. */
  public boolean columnIsSortable(int column) {
    return registerType.columnViewToModel(column) >= 0;
  }

  /** Listeners are told of a double-click ("doubleclick") on a register that cannot be edited. */
  public void addActionListener(ActionListener l) {
    if (l != null && !actionListeners.contains(l)) actionListeners.add(l);
  }

  public void removeActionListener(ActionListener l) {
    actionListeners.remove(l);
  }

  void fireActionEvent(ActionEvent evt) {
    Object[] listeners = actionListeners.toArray();
    for (int i = 0; i < listeners.length; i++) {
      ((ActionListener) listeners[i]).actionPerformed(evt);
    }
  }

  /** Listeners are told whenever the selected transactions change. */
  public void addSelectionListener(ListSelectionListener l) {
    if (l != null && !selectionListeners.contains(l)) selectionListeners.add(l);
  }

  public void removeSelectionListener(ListSelectionListener l) {
    selectionListeners.remove(l);
  }

  private void fireSelectionChanged() {
    Object[] listeners = selectionListeners.toArray();
    if (listeners.length == 0) return;
    ListSelectionEvent evt = new ListSelectionEvent(this, 0, Math.max(0, listModel.getSize() - 1), false);
    for (int i = 0; i < listeners.length; i++) {
      ((ListSelectionListener) listeners[i]).valueChanged(evt);
    }
  }

  /**
   * A plain click on a transaction (not a popup, range or edit click) selects it. Subclasses hook
   * in here (e.g. the reconcile window toggles the status); false means it was not selected.
   */
  public boolean mouseClickedOnTxn(AbstractTxn txn) {
    return setSelectedTransaction(txn);
  }

  /** Selects the transaction and, if asked, scrolls it into view. */
  public synchronized boolean setSelectedTransaction(AbstractTxn txn, boolean makeVisible) {
    boolean result = setSelectedTransaction(txn);
    if (result && makeVisible && txn != null) {
      ensureTxnIsVisible(txn);
    }
    return result;
  }

  /**
   * Selects the first new transaction at or after the given index; clears the selection when
   * there is none.
   */
  public synchronized boolean selectNextNewTxn(int afterIdx) {
    for (int i = Math.max(0, afterIdx); i < listModel.getSize(); i++) {
      AbstractTxn txn = listModel.getTxnAt(i);
      if (txn != null && txn.isNew()) {
        return setSelectedTransaction(txn, true);
      }
    }
    setSelectedTransaction(null);
    return false;
  }

  /** Remembers which field of the editor has the focus, so that the next edited txn gets it. */
  void updateFocusIdx(RegTxnEditor editor) {
    if (editor == null) return;
    Component focused = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focused != null && SwingUtilities.isDescendingFrom(focused, editor)) {
      focusPnt = SwingUtilities.convertPoint(focused.getParent(), focused.getLocation(), editor);
      focusPnt.y = Math.min(focusPnt.y, Math.max(0, editor.getHeight() - 1));
    }
  }

  /** Shows the action menu at the given point of the given component. */
  public void showContextMenu(Component c, Point p) {
    actionMenu.show(c, p.x, p.y);
  }

  public RegisterInfo getRegisterInfo() {
    return registerInfo;
  }

  public RegHeader getRegisterHeader() {
    return registerHeader;
  }

  public TxnRegisterType getRegisterType() {
    return registerType;
  }

  /**
   * All row-height arithmetic goes through this, so one-line mode changes scrolling, hit-testing
   * and painting together.
   */
  public int getRowsPerTxn() {
    if (registerInfo.oneLineMode) {
      return 1;
    }

    return registerType.getRowsPerTxn();
  }

  public boolean isEditable() {
    return isEditable && registerType.isEditable();
  }

  /**
   * If the pending edit cannot be saved, the flag stays unchanged and false is returned.
   */
  public boolean setEditable(boolean editable) {
    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!saveEditsIfDifferentFrom(null)) {
      return false;
    }

    isEditable = editable;

    return true;
  }

  /**
   * Returns null when the pending edit cannot be saved. Any main-grid edit is dropped without
   * cancelEdits. An editor instance is added at row 3 only when it differs from the previous one,
   * and is reused otherwise.
   */
  public synchronized RegTxnEditor setOnlineTxn(AbstractTxn txn) {
    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!saveEditsIfDifferentFrom(txn)) {
      return null;
    }

    currentTxnEditor = null;
    currentEditTxn = null;

    RegTxnEditor newEditor = registerType.getTxnEditor(txn);
    newTxnPanel.removeAll();
    txnList.removeAll();

    // if the new editor is not the old one
    // make sure to update everything accordingly
    if (extraTxnEditor != newEditor) {
      // remove the old editor if existing
      if (extraTxnEditor != null) {
        this.remove(extraTxnEditor);
      }

      // if a new editor, add it
      if (newEditor != null) {
        newEditor.init(registerInfo, true);
        this.add(newEditor, AwtUtil.getConstraints(0, 3, 1.0f, 0.0f, 1, 1, true, true));
      }

      extraTxnEditor = newEditor;
      this.validate();
    }

    // if we have a valid online transaction, set up the fields for it
    if (extraTxnEditor != null) {
      extraTxnEditor.loadTxn(txn);
    }

    return extraTxnEditor;
  }

  /**
   * Add an action with the given labelkey to the component
   */
  private final MDAction addAction(String labelKey, KeyStroke ks, int context) {
    // The label key is also the action-map key. A null keystroke makes the action reachable from
    // menus only.
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, this);

    if (ks != null) {
      this.getInputMap(context).put(ks, labelKey);
      action.putValue(Action.ACCELERATOR_KEY, ks);
    }

    this.getActionMap().put(labelKey, action);

    return action;
  }

  /**
   * Walks the model from index 0 to find the row's y position. Rows before firstIdx keep the
   * off-screen y, and from firstIdx on each row adds rowHeight. Example: rowHeight 36, firstIdx 5,
   * txn at index 8 gives y = 3 * 36 = 108. The height comes from the editor, not the row. If the
   * txn is not found, rect is left untouched, so its width stays 0, and positionEditors uses that
   * to hide the buttons.
   */
  private boolean getEditorBounds(AbstractTxn txn, RegTxnEditor editor, Rectangle rect) {
    if ((txn == null) || (editor == null)) {
      return false;
    }

    // transactions above the first visible one stay off-screen
    int txnY = -300,
        rowHeight = registerInfo.rowHeight * getRowsPerTxn();
    AbstractTxn testTxn = null;
    int numTxns = listModel.getSize();
    for (int txnIdx = 0; txnIdx < numTxns; txnIdx++) {
      testTxn = (AbstractTxn) listModel.getTxnAt(txnIdx);
      if (txnIdx == firstIdx) {
        txnY = 0;
      }

      // if no more transactions, bail out
      if (testTxn == null) {
        return false;
      }

      if (testTxn == txn) {
        rect.x = 0;
        rect.y = txnY;
        rect.width = txnList.getWidth();
        rect.height = editor.getEditorHeight();

        // The result is true only when the editor's top edge lies inside the register, even if its
        // lower part is cut off.
        return (txnY >= 0) && (txnY < getHeight());
      }

      if (txnIdx >= firstIdx) {
        txnY += rowHeight;
      }
    }

    return false;
  }

  /**
   * Steps one row at a time from firstIdx until the row's top edge passes y. Example: with
   * rowHeight 36, y = 50 gives firstIdx + 1, and y = 36 gives firstIdx. y = 0, or a point below
   * the last transaction, gives null.
   */
  private AbstractTxn getTxnAtPoint(Point p) {
    AbstractTxn clickedTxn = null;
    int y = p.y;
    int txnIdx = firstIdx,
        txnY = 0;
    int rowHeight = registerInfo.rowHeight * getRowsPerTxn();
    while (txnY < y) {
      clickedTxn = listModel.getTxnAt(txnIdx++);
      if (clickedTxn == null) {
        break;
      }

      txnY += rowHeight;
    }

    return clickedTxn;
  }

  void columnsResized() {
    if (currentTxnEditor != null) {
      currentTxnEditor.setFieldAlignment();
    }

    repaint();
  }

  /**
   * Clamps firstIdx so the end of the list can still fill the view, then syncs the scrollbar.
   * Example: with 100 txns and 20 visible rows, firstIdx is at most 81, and the scrollbar gets
   * value 81, extent 20, range 0..101. A negative result, as when the list is shorter than the
   * view, becomes 0.
   */
  private void positionChanged() {
    // limit the first position such that the last is visible
    firstIdx = Math.min(firstIdx, listModel.getSize() - txnList.getNumVisibleRows() + 1);

    if (firstIdx < 0) {
      firstIdx = 0;
    }

    // now update the scrollbar
    scrollbar.setValues(firstIdx, Math.min(listModel.getSize(), txnList.getNumVisibleRows()), 0, listModel.getSize() + 1);

    // finally position the editors accordingly and update displayed register
    // content
    positionEditors();
    txnList.repaint();
  }

  public AbstractTxn getEditingTxn() {
    return currentEditTxn;
  }

  public AbstractTxn[] getSelectedTxns() {
    // The array follows the hashtable's iteration order, not the register order. So txns[0] is an
    // arbitrary member of a multiple selection.
    return (AbstractTxn[]) ((AbstractTxn[]) selectedTxns.keySet().toArray(new AbstractTxn[0]));
  }

  /**
   * Positions the editors. To be called if visible entry positions
   * change
   */
  synchronized void positionEditors() {
    // obtain the button panel's size
    Dimension btnPanelSize = editButtonPanel.getPreferredSize();

    // Editors are placed in two ways. A transaction that is not in the list model, such as a new
    // one, is edited in newTxnPanel below the list, with the buttons under it. Any other
    // transaction is edited inside txnList at the row's own position, with the button panel
    // directly below the editor.
    Rectangle editR = new Rectangle(0, 0, 0, 0),
        buttonsR = new Rectangle(0, 0, btnPanelSize.width, btnPanelSize.height);

    getEditorBounds(currentEditTxn, currentTxnEditor, editR);
    // The buttons are moved off-screen when the editor has no bounds or when the register type
    // records edits automatically, because they would have no use there.
    if ((editR.width == 0) || registerType.getAutoRecordTxns()) {
      buttonsR.y = -300;
    } else {
      buttonsR.y = editR.y + editR.height;
    }

    if (extraTxnEditor != null) {

    }

    // if the current transaction doesn't exist in our register
    // then we put it in the newTxnPanel, add some buttons and
    // then quit
    if ((currentEditTxn != null) && (listModel.getTransactionIndex(currentEditTxn) < 0)) {
      // Emptying a panel invalidates it even when it is already empty, and the layout that this
      // starts calls back here (txnList.setBounds), so only a panel with content is emptied.
      if (txnList.getComponentCount() > 0) {
        txnList.removeAll();
      }

      // if there is no component added, add one
      if (!newTxnPanel.isAncestorOf(currentTxnEditor)) {
        newTxnPanel.add(currentTxnEditor, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 2, 1, true, true));
        newTxnPanel.add(editButtonPanel, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
        newTxnPanel.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true));
        this.validate();
      }
    } else {
      if (newTxnPanel.getComponentCount() > 0) {
        newTxnPanel.removeAll();
      }
      // set the position as appropriate if we're editing
      if (currentTxnEditor != null) {
        if (!txnList.isAncestorOf(currentTxnEditor)) {
          txnList.add(currentTxnEditor);
        }

        currentTxnEditor.setBounds(editR);

        if (!txnList.isAncestorOf(editButtonPanel)) {
          txnList.add(editButtonPanel);
        }
      }

      // position the button panel
      editButtonPanel.setBounds(buttonsR);

      this.validate();
    }

    // The visible row count depends on where the editor now sits, so it is recalculated only after
    // the editor and buttons are placed.
    txnList.calcNumVisibleRows();
    txnList.validate();
  }

  /**
   * A null txn returns true and changes nothing, after the editor has been given the chance to
   * save.
   */
  public synchronized boolean addToSelectedTransactions(AbstractTxn txn) {
    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!saveEditsIfDifferentFrom(txn)) {
      return false;
    }
    if (txn != null) {
      // The Hashtable is used as a set. Hashtable rejects null values, so a placeholder string is
      // stored.
      selectedTxns.put(txn, "");

      selectedTxnsUpdated();
    }

    return true;
  }

  private void selectedTxnsUpdated() {
    int numTxns = selectedTxns.size();

    // Memorize and show-other-side need exactly one selected transaction, and the status and
    // delete actions need at least one.
    memorizeAction.setEnabled(numTxns == 1);
    showOtherSideAction.setEnabled(numTxns == 1);
    deleteSelTxnAction.setEnabled(numTxns > 0);
    clearTxnAction.setEnabled(numTxns > 0);
    unclearTxnAction.setEnabled(numTxns > 0);
    reconcileTxnAction.setEnabled(numTxns > 0);

    sortAscendingMenuItem.setState(registerInfo.sortAscending);
    fireSelectionChanged();
  }

  public synchronized boolean removeFromSelectedTransactions(AbstractTxn txn) {
    // remove this transaction from the set if not null
    if (txn != null) {
      selectedTxns.remove(txn);

      selectedTxnsUpdated();
    }

    return true;
  }

  /**
   * A single-element array counts as staying on that transaction, so selecting the edited txn
   * alone never prompts to save.
   */
  public synchronized boolean setSelectedTransactions(AbstractTxn[] txns) {
    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!saveEditsIfDifferentFrom((txns != null) && (txns.length == 1) ? txns[0] : null)) {
      return false;
    }

    // If the editor refused, the old selection is kept unchanged, because the method returned
    // before this point.
    selectedTxns.clear();

    for (int i = 0; (txns != null) && (i < txns.length); i++) {
      AbstractTxn txn = txns[i];
      if (txn != null) {
        selectedTxns.put(txn, "");
      }
    }

    selectedTxnsUpdated();

    return true;
  }

  public synchronized boolean setSelectedTransaction(AbstractTxn txn) {
    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!saveEditsIfDifferentFrom(txn)) {
      return false;
    }

    selectedTxns.clear();

    if (txn != null) {
      selectedTxns.put(txn, "");
    }

    selectedTxnsUpdated();

    return true;
  }

  /**
   * Returns false only when recording the old edit fails, and callers must then leave the current
   * state alone. It returns true when nothing is being edited, when newTxn is the edited txn, when
   * nothing changed (the edit is then cancelled), or when the user declines to save.
   */
  public synchronized boolean saveEditsIfDifferentFrom(AbstractTxn newTxn) {
    AbstractTxn oldTxn = currentEditTxn;
    RegTxnEditor oldEditor = currentTxnEditor;

    // if no selected transaction or no current txn to save, just
    // bail
    if ((oldTxn == null) || (oldEditor == null)) {
      return true;
    }

    // if we're switching edit transactions
    if ((oldTxn != null) && (oldEditor != null) && (oldTxn != newTxn)) {
      // if the editor indicates the entry doesn't have any changes, then
      // cancel the editing and allow a new transaction to be
      if (!oldEditor.dataNeedsSaving(currentEditTxn)) {
        cancelEdits();

        return true;
      }

      // if we automatically record changes, we only do this
      if (registerType.getAutoRecordTxns()) {
        // With auto-record, changes are saved without asking.
        return oldEditor.recordTxn(oldTxn);
      }

      String question = mdGUI.getStr("save_txn_changes?");
      // If the user answers no, the result is still true and the edit is not cancelled here.
      if (mdGUI.askQuestion(question, question)) {
        return oldEditor.recordTxn(oldTxn);
      }
    }

    return true;
  }

  public synchronized void setStartBalance(long balance, boolean negate) {
    listModel.setStartBalance(balance, negate);
    txnList.repaint();
  }

  /**
   * Returns the sum of all values that are in this register
   */
  public synchronized long getTxnValue() {
    long value = 0;

    for (Enumeration en = listModel.getAllTransactions(); en.hasMoreElements();) {
      value += ((AbstractTxn) en.nextElement()).getValue();
    }

    return value;
  }

  public TxnRegisterModel getTxnModel() {
    return listModel;
  }

  /**
   * A null model is ignored. If clearing the selection is refused, the old model stays connected
   * and in use. The old model is disconnected before the new one connects and is installed.
   */
  public synchronized void setTxnModel(TxnRegisterModel model) {
    if (model == null) {
      return;
    }

    // cancel out all edits
    cancelEdits();

    // force selection to be cleared
    if (!setSelectedTransactions(null)) {
      return;
    }

    if (listModel != null) {
      listModel.disconnect();
    }

    model.connect();

    this.listModel = model;

    // perform a forced position change
    positionChanged();

    // forced position editors
    positionEditors();
  }

  public synchronized void setTxnSearch(TxnSearch txnSearch) {
    // here we just force the selection to be cleared
    if (!setSelectedTransactions(null)) {
      return;
    }

    this.currentEditTxn = null;

    // The same search model is reused, so when it is already current, setTxnModel disconnects and
    // then reconnects it.
    searchModel.setSearch(txnSearch);
    setTxnModel(searchModel);
  }

  /**
   * Makes the given transaction the selected one and position the
   * cursor to this txn.
   *
   * We also request the focus which forwards it to the appropriate
   * field editor
   */
  public synchronized boolean setCurrentTxn(AbstractTxn txn) {
    txnList.requestFocus();

    // update the selected transaction
    boolean result = setSelectedTransaction(txn);

    // ensure it is visible
    ensureTxnIsVisible(txn, true);

    // give focus to the txn editor
    if (result && (currentTxnEditor != null)) {
      currentTxnEditor.requestFocus();
    }

    return result;
  }

  /**
   * The edited transaction is kept in view after sorting only if it was on screen before, meaning
   * its index was from firstIdx to firstIdx + visible rows. Example: 20 visible rows and a new
   * index of 50 with firstIdx 10 give firstIdx 31.
   */
  public synchronized void sortFieldUpdated() {
    // see if we have a previously edited transaction
    int visibleIdx = -1;
    AbstractTxn eTxn = currentEditTxn;

    // check if we still have a visible last edit transaction
    if (eTxn != null) {
      int idx = listModel.getTransactionIndex(eTxn);
      if ((idx < firstIdx) || (idx > (firstIdx + txnList.getNumVisibleRows()))) {
        eTxn = null;
      }
    }

    // now sort according to the given field
    listModel.sortTransactions(registerInfo.getSortID(),
        registerType.getColumnSortAscending(registerInfo.getSortColumn(), registerInfo.getSortAscending()));

    // if we had a previous edit transaction, position it again
    if (eTxn != null) {
      int idx = listModel.getTransactionIndex(eTxn);

      // limit any such reset such that it is in view
      if (idx < firstIdx) {
        firstIdx = idx;
      } else if (idx >= (firstIdx + txnList.getNumVisibleRows())) {
        firstIdx = Math.max(0, idx - txnList.getNumVisibleRows() + 1);
      }
    }

    // do forced repaint
    positionChanged();

    repaint();

    // update the sort selection
    updateSortSelection();
  }

  /**
   * An unknown sort ID leaves the radio button selection as it was.
   */
  private void updateSortSelection() {
    // check if we have any menu items at all
    if (sortMenuItems == null) {
      return;
    }

    sortAscendingMenuItem.setState(registerInfo.getSortAscending());
    int sortID = registerInfo.sortID;

    // check which sort item to select
    JRadioButtonMenuItem sortItem = null;
    for (int i = 0; i < RegisterInfo.SORT_IDS.length; i++) {
      if (sortID == RegisterInfo.SORT_IDS[i]) {
        sortItem = (JRadioButtonMenuItem) sortMenuItems.get(i);
        break;
      }
    }

    // no currently known menu item?
    if (sortItem == null) {
      return;
    }

    // select it
    sortItem.setSelected(true);
  }

  /**
   * Returns false to let a pending edit that cannot be saved stop the close.
   */
  public boolean goingAway() {
    return saveEditsIfDifferentFrom(null);
  }

  public synchronized void goneAway() {
    listModel.disconnect();
  }

  /**
   * Repaints the transaction list; invoked later once editing has begun
   */
  public void run() {
    // force a repaint after the editing is done
    txnList.repaint();
  }

  public void txnRecorded(AbstractTxn txn) {
  }

  /**
   * Records the edits and also refocuses a new text field
   */
  public final boolean recordEdits() {
    // isNewTxn must be computed before recording, since afterwards the txn is in the model.
    // Callers must ensure an editor is active, because currentTxnEditor is used without a check.
    AbstractTxn txn = currentEditTxn;
    boolean isNewTxn = (txn != null) && (listModel.getTransactionIndex(txn) < 0);

    if (!currentTxnEditor.recordTxn(currentEditTxn)) {
      return false;
    }

    cancelEdits();

    // if the option is set, automatically begin editing a new
    // transaction after recording a new one
    if (isNewTxn && (txn != null) && (txn.getAccount() != null) && mdGUI.getPreferences().getBoolSetting("gui.new_txn_on_record", false)) {
      AbstractTxn newTxn = registerType.getAutomaticNewTxn(txn);
      if (newTxn != null) {
        beginEditing(newTxn);
      }
    }

    // position it accordingly
    if (txn != null) {
      ensureTxnIsVisible(txn, true);
    }

    // finished
    return true;
  }

  /**
   * Prompts for confirmation to delete the transaction
   */
  public final void deleteTxn() {
    AbstractTxn txn = currentEditTxn;
    if (txn == null) {
      return;
    }

    // ask for confirmation if this option is set
    if (mdGUI.getPreferences().getBoolSetting("confirm_transaction_changes", true)) {
      if (!mdGUI.askQuestion(mdGUI.getStr("rec_delete_txn?"))) {
        return;
      }
    }

    deleteTxn(txn);
  }

  /**
   * Deletes all selected transactions. The user will be prompted
   * to confirm the deletion.
   */
  public final void deleteSelectedTxns() {
    AbstractTxn[] txns = getSelectedTxns();
    if ((txns == null) || (txns.length <= 0)) {
      return;
    }

    // Unlike deleteTxn(), this always asks, whatever the confirm preference says.
    if (!mdGUI.askQuestion(mdGUI.getStr("delete_txns_q"))) {
      return;
    }

    // The follow-up selection is taken from the last array entry before anything is deleted. Any
    // exception while looking it up just leaves nextTxn null, and nothing is then selected.
    AbstractTxn nextTxn = null;
    for (int i = 0; i < txns.length; i++) {
      if (i == (txns.length - 1)) {
        try {
          int nextIdx = listModel.getTransactionIndex(txns[i]) + 1;
          nextTxn = listModel.getTxnAt(nextIdx);
          while ((nextTxn != null) && Arrays.asList(txns).contains(nextTxn)) {
            nextTxn = listModel.getTxnAt(++nextIdx);
          }
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }

      deleteTxn(txns[i]);
    }

    if (nextTxn != null) {
      setSelectedTransaction(nextTxn);
      ensureTxnIsVisible(nextTxn, false);
    }

    repaint();
  }

  private final void deleteTxn(AbstractTxn txn) {
    registerType.deleteTxn(txn);
    if (txn == currentEditTxn) {
      cancelEdits();
    }
  }

  public void showContextMenu(Point p) {
    actionMenu.show(txnList, p.x, p.y);
  }

  public void showContextMenu() {
    actionMenu.pack();

    Dimension dim = actionMenu.getPreferredSize();
    if (dim == null) {
      dim = new Dimension(0, 0);
    }

    // Right-aligns the menu with the button and opens it below.
    actionMenu.show(regPopupButton, -dim.width, regPopupButton.getHeight());
  }

  public void printRegister(String title) {
    TxnRegisterPrinter printer = new TxnRegisterPrinter(mdGUI, this, title);

    printer.doPrintJob();
  }

  /**
   * Returns true at once for the txn already being edited. If the register type has no editor for
   * it, the result is false but the selection has already moved to it.
   */
  public boolean beginEditing(AbstractTxn editTxn) {
    // first check if we're not leaving the transaction
    if ((editTxn == currentEditTxn)) {
      return true;
    }

    // first, we try if the current editor allows a new
    // transaction to be specified (i.e. save edit)
    if (!setSelectedTransaction(editTxn)) {
      return false;
    }

    txnList.requestFocus();

    // first, make sure the transaction is visible
    ensureTxnIsVisible(editTxn, true);

    // request a transaction editor
    RegTxnEditor newEditor = registerType.getTxnEditor(editTxn);
    if (newEditor != null) {
      // set the new editor's state
      newEditor.init(registerInfo, true);
      newEditor.setFieldAlignment();

      // load the new transaction
      newEditor.loadTxn(editTxn);

      // set the current txn and editor
      currentEditTxn = editTxn;
      currentTxnEditor = newEditor;

      // set the last selected txn to this one now
      lastSelectedTxn = editTxn;

      positionEditors();

      currentTxnEditor.requestFocus();
      if (focusPnt != null) {
        // The field at the remembered point (a double-click or the field used on the previous
        // txn) takes the focus.
        Component c = currentTxnEditor.getComponentAt(focusPnt.x, focusPnt.y);
        if ((c != null) && c.isFocusable() && (c != currentTxnEditor)) {
          c.requestFocus();
        }
        focusPnt = null;
      }

      // Calls run() after pending events, to repaint once the editor is in place.
      SwingUtilities.invokeLater(this);

      return true;
    }

    return false;
  }

  /**
   * Only the edited transaction is cleared. The editor object stays, and positionEditors gives it
   * an empty rectangle, which hides it. Focus is moved on first, so keystrokes do not land in
   * hidden fields.
   */
  public final void cancelEdits() {
    currentEditTxn = null;

    // forward focus to the rest of the components if the current txn editor
    // had a focus
    if (currentTxnEditor != null) {
      Component focusComp = SwingUtilities.findFocusOwner(currentTxnEditor);
      if (focusComp != null) {
        currentTxnEditor.nextFocus();
      }
    }

    positionEditors();
    txnList.repaint();
  }

  /**
   * Scrollbar listener
   */
  public void adjustmentValueChanged(AdjustmentEvent evt) {
    // The scrollbar value is used as firstIdx directly. positionChanged is not called, so the
    // scrollbar is not reset from inside its own event.
    firstIdx = evt.getValue();

    positionEditors();
    txnList.repaint();
  }

  public synchronized void ensureTxnIsVisible(AbstractTxn txn) {
    ensureIndexIsVisible(listModel.getTransactionIndex(txn), false);
  }

  private synchronized void ensureTxnIsVisible(AbstractTxn txn, boolean forEditing) {
    int idx = listModel.getTransactionIndex(txn);
    ensureIndexIsVisible(idx, forEditing);
  }

  public synchronized void ensureIndexIsVisible(int idx) {
    ensureIndexIsVisible(idx, false);
  }

  /**
   * Ensures the given index is visible.
   */
  private synchronized void ensureIndexIsVisible(int idx, boolean forEditing) {
    // A negative index, meaning the txn is not in the model, is ignored. Example: 20 visible rows,
    // firstIdx 0 and idx 25 give firstIdx 6, or 7 when editing, leaving room for the editor.
    // positionChanged clamps the result further.
    if (idx < 0) {
      return;
    }

    // check if the given index is above the current
    // first index
    if (idx < firstIdx) {
      firstIdx = idx;
      positionChanged();
    } else if (idx > ((firstIdx + txnList.getNumVisibleRows()) - 1)) {
      // when editing, leave an extra row below the txn for the editor
      if (forEditing) {
        idx++;
      }

      // scroll down so that the index is visible
      firstIdx = Math.max(0, Math.min(listModel.getSize() - 1, idx - txnList.getNumVisibleRows() + 1));
      positionChanged();
    }
  }

  public synchronized void scrollToLast() {
    // Overshoots on purpose, and positionChanged clamps it to size - visible + 1.
    firstIdx = listModel.getSize() - txnList.getNumVisibleRows() + 2;
    positionChanged();
  }

  public void scrollBlocks(int numBlocks) {
    // One block is a full page of visible rows. The result is not clamped here, but
    // positionChanged clamps it.
    firstIdx += numBlocks * txnList.getNumVisibleRows();
    positionChanged();
  }

  /**
   * Changes the first index by the given number of units
   */
  public void scrollUnits(int numUnits) {
    firstIdx += numUnits;
    positionChanged();
  }

  public Component getComponent() {
    return txnList;
  }

  /**
   * Generates a preference string for restoring column headers and
   * selection
   */
  public String getColumnPreferences() {
    // Example output: sort=3&ascending=yes&first=12&oneline=no&cols=80,120,60.
    // loadColumnPreferences reads the same keys.
    if (registerInfo == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    sb.append("sort=");
    sb.append(registerInfo.getSortID());
    sb.append("&ascending=");
    sb.append(registerInfo.getSortAscending() ? "yes" : "no");
    sb.append("&first=");
    sb.append(firstIdx);

    sb.append("&oneline=");
    sb.append((registerInfo.oneLineMode) ? "yes" : "no");
    sb.append("&cols=");
    for (int i = 0, numCols = registerType.getNumColumns(); i < numCols; i++) {
      if (i != 0) {
        sb.append(',');
      }

      sb.append(registerInfo.getColumnWidth(i));
    }

    return sb.toString();
  }

  /**
   * colWidthPrefs must not be null. A string without '=' is taken as a bare comma list of column
   * widths. The widths are applied only if there is a field for the last column. Extra fields are
   * ignored, each width is at least 4, and a single unparsable width discards them all.
   */
  public void loadColumnPreferences(String colWidthPrefs) {
    if (registerInfo == null) {
      return;
    }

    URIParams params = new URIParams(colWidthPrefs);
    String cols = (colWidthPrefs.indexOf('=') < 0) ? colWidthPrefs : params.get("cols", null);

    if (cols != null) {
      int numCols = registerType.getNumColumns();
      // only proceed if we're not going to exceed column boundaries
      if (StringUtils.fieldIndex(cols, ',', numCols - 1).length() > 0) {
        int totalWidth = 0;
        int[] widths = new int[numCols];
        boolean somethingIsBroken = false;
        for (int i = 0; i < numCols; i++) {
          String ws = StringUtils.fieldIndex(cols, ',', i);
          try {
            widths[i] = Math.max(4, Integer.parseInt(ws));
          } catch (Exception e) {
            System.err.println("Error setting column widths: " + e);
            somethingIsBroken = true;

            break;
          }
        }

        // set the new column widths if we don't run into column issues
        if (!somethingIsBroken) {
          registerInfo.setNewColumnWidths(widths);
        }
      }
    }

    // restore sort
    int sortID = params.getInt("sort", -1);
    // A missing or negative sort ID keeps the current sort.
    if (sortID >= 0) {
      registerInfo.setSortByID(sortID, params.getBoolean("ascending", true));
      sortFieldUpdated();
    }

    // restore first
    int first = params.getInt("first", listModel.getSize() - txnList.getNumVisibleRows() + 3);
    // The restored scroll position must be within the list and allowed by the register type. When
    // "first" is missing, the default is used only if it also passes this check.
    if (first >= 0 && first < listModel.getSize() && registerType.restoreScrollPosition()) {
      firstIdx = first;
      positionChanged();
    }

    if ((registerType.getRowsPerTxn() > 1) && (registerType.canDoSingleLineMode())) {
      boolean oneLineMode = params.getBoolean("oneline", false);

      if (oneLineMode != registerInfo.oneLineMode) {
        registerInfo.oneLineMode = oneLineMode;
        repaint();
      }
    }
  }

  public void preferencesUpdated() {
    upAction.preferencesUpdated();
    downAction.preferencesUpdated();
    shiftUpAction.preferencesUpdated();
    shiftDownAction.preferencesUpdated();
    endAction.preferencesUpdated();
    beginAction.preferencesUpdated();
    pgupAction.preferencesUpdated();
    pgdnAction.preferencesUpdated();
    editTxnAction.preferencesUpdated();
    deleteSelTxnAction.preferencesUpdated();
    clearTxnAction.preferencesUpdated();
    unclearTxnAction.preferencesUpdated();
    reconcileTxnAction.preferencesUpdated();
    showOtherSideAction.preferencesUpdated();
    memorizeAction.preferencesUpdated();
    regPopupAction.preferencesUpdated();
    sortAscendingAction.preferencesUpdated();
    sortMenuAction.preferencesUpdated();
  }

  public void actionPerformed(ActionEvent evt) {
    if (regPopupAction.matchesCommand(evt)) {
      if (actionMenu.isVisible()) {
        actionMenu.hide();
      } else {
        showContextMenu();
      }
    } else if (editTxnAction.matchesCommand(evt)) {
      if (!isEditable()) {
        return;
      }

      if ((currentEditTxn != null) && (currentTxnEditor != null)) {
        recordEdits();
      } else {
        AbstractTxn[] txns = getSelectedTxns();
        if ((txns == null) || (txns.length < 1)) {
          return;
        }

        // Enter edits the first entry of getSelectedTxns, which is an arbitrary one when several
        // are selected.
        beginEditing(txns[0]);
      }
    } else if (shiftUpAction.matchesCommand(evt)) {
      // extend the current selection by one item up
      if (lastSelectedTxn == null) {
        return;
      }

      // get the previous transaction if there is one
      int lastIdx = listModel.getTransactionIndex(lastSelectedTxn);
      // Stops at the top row, or when the anchor is no longer in the model (index -1).
      if (lastIdx <= 0) {
        return;
      }

      AbstractTxn txn = listModel.getTxnAt(lastIdx - 1);
      if (txn != null) {
        addToSelectedTransactions(txn);
        ensureIndexIsVisible(lastIdx - 1);
        lastSelectedTxn = txn;
        repaint();
      }
    } else if (shiftDownAction.matchesCommand(evt)) {
      // extend the current selection by one item down
      if (lastSelectedTxn == null) {
        return;
      }

      // get the next transaction if there is one
      int lastIdx = listModel.getTransactionIndex(lastSelectedTxn);
      // Stops at the last row, or when the anchor is no longer in the model.
      if (lastIdx < 0 || lastIdx + 1 >= listModel.getSize()) {
        return;
      }

      AbstractTxn txn = listModel.getTxnAt(lastIdx + 1);
      if (txn != null) {
        addToSelectedTransactions(txn);
        lastSelectedTxn = txn;
        ensureIndexIsVisible(lastIdx + 1);
        repaint();
      }
    } else if (upAction.matchesCommand(evt)) {
      AbstractTxn[] txns = getSelectedTxns();
      AbstractTxn selectedTxn = ((txns != null) && (txns.length > 0)) ? txns[0] : currentEditTxn;
      int txnIdx = (selectedTxn == null) ? -1 : listModel.getTransactionIndex(selectedTxn);
      boolean editing = (selectedTxn != null) && (selectedTxn == currentEditTxn);

      // With the accelerator held, or with no selected txn in the model, the arrow scrolls one row
      // instead of moving the selection. While editing, the edit moves to the neighbouring row
      // through beginEditing, which saves or prompts first.
      if ((txnIdx >= 0) && ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0)) {
        if (selectedTxn != null) {
          int idx = listModel.getTransactionIndex(selectedTxn);

          // it may happen that the transaction doesn't exist any longer in the model
          if ((idx <= 0) || ((idx - 1) >= listModel.getSize())) {
            return;
          }

          AbstractTxn newTxn = listModel.getTxnAt(idx - 1);

          if (!editing) {
            setSelectedTransaction(newTxn);
          }

          lastSelectedTxn = newTxn;
          boolean changedPosition = editing;

          if (firstIdx > (idx - 1)) {
            firstIdx = idx - 1;
            changedPosition = true;
          }

          if (editing) {
            beginEditing(newTxn);
          }

          // notify listeners
          positionChanged();
        }
      } else {
        scrollUnits(-1);
      }
    } else if (downAction.matchesCommand(evt)) {
      AbstractTxn[] txns = getSelectedTxns();
      AbstractTxn selectedTxn = ((txns != null) && (txns.length > 0)) ? txns[0] : currentEditTxn;
      int txnIdx = (selectedTxn == null) ? -1 : listModel.getTransactionIndex(selectedTxn);
      boolean editing = (selectedTxn != null) && (selectedTxn == currentEditTxn);

      if ((txnIdx >= 0) && ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0)) {
        if (selectedTxn != null) {
          int idx = listModel.getTransactionIndex(selectedTxn);
          if ((idx >= 0) && ((idx + 1) < listModel.getSize())) {
            AbstractTxn newTxn = listModel.getTxnAt(idx + 1);

            if (!editing) {
              setSelectedTransaction(newTxn);
            }

            lastSelectedTxn = newTxn;
            boolean changedPosition = editing;

            // Scrolls until the new row sits above the last visible row. Example: 20 visible rows,
            // firstIdx 0 and idx 18 give firstIdx 1.
            while ((firstIdx + txnList.getNumVisibleRows() - 2) <= idx) {
              changedPosition = true;
              firstIdx++;
            }

            if (editing) {
              beginEditing(newTxn);
            }

            // notify any listeners that we moved
            positionChanged();
          }
        }
      } else {
        scrollUnits(1);
      }
    } else if (beginAction.matchesCommand(evt)) {
      firstIdx = 0;
      positionChanged();
    } else if (endAction.matchesCommand(evt)) {
      // positionChanged pulls this back so the last page is full.
      firstIdx = listModel.getSize() - 1;
      positionChanged();
    } else if (pgupAction.matchesCommand(evt)) {
      scrollBlocks(-1);
    } else if (pgdnAction.matchesCommand(evt)) {
      scrollBlocks(1);
    } else if (deleteSelTxnAction.matchesCommand(evt)) {
      deleteSelectedTxns();
    } else if (showOtherSideAction.matchesCommand(evt)) {
      AbstractTxn[] txns = getSelectedTxns();
      if (txns == null || txns.length != 1) {
        return;
      }

      mdGUI.showOtherSideOfTxn(txns[0]);
    } else if (memorizeAction.matchesCommand(evt)) {
      AbstractTxn[] txns = getSelectedTxns();
      // The copy, with its tags cleared, is only handed to the reminder window. Nothing is stored
      // here.
      if (txns == null || txns.length != 1) {
        return;
      }

      // create a copy of the selected transaction
      ParentTxn memTxn = txns[0].getParentTxn().createNew();

      // clear all tags
      memTxn.clearTags();

      // create a new transaction reminder for the copied transaction
      TransactionReminder reminder = new TransactionReminder(-1,
          memTxn.getDescription(),
          Util.getStrippedDate(),
          0,
          -1,
          null,
          0,
          null,
          0,
          false,
          memTxn);

      // show the reminder window
      TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(mdGUI, AwtUtil.getFrame(this), reminder, rootAccount);
      reminderWin.setVisible(true);
    } else if (clearTxnAction.matchesCommand(evt)) {
      // ask for confirmation if this option is set
      if (mdGUI.getPreferences().getBoolSetting("confirm_transaction_changes", true)) {
        if (!mdGUI.askQuestion(mdGUI.getStr("mark_txns_cleared_q"))) {
          return;
        }
      }

      AbstractTxn[] txns = getSelectedTxns();
      TransactionSet txnSet = rootAccount.getTransactionSet();

      for (int i = 0; (txns != null) && (i < txns.length); i++) {
        // Each changed txn is reported to the transaction set so others see the change. With no
        // selection, the loop does nothing.
        txns[i].setStatus((byte) 20);
        txnSet.txnModified(txns[i]);
      }
    } else if (unclearTxnAction.matchesCommand(evt)) {
      // ask for confirmation if this option is set
      if (mdGUI.getPreferences().getBoolSetting("confirm_transaction_changes", true)) {
        if (!mdGUI.askQuestion(mdGUI.getStr("mark_txns_uncleared_q"))) {
          return;
        }
      }

      AbstractTxn[] txns = getSelectedTxns();
      TransactionSet txnSet = rootAccount.getTransactionSet();

      for (int i = 0; (txns != null) && (i < txns.length); i++) {
        txns[i].setStatus(AbstractTxn.STATUS_UNRECONCILED);
        txnSet.txnModified(txns[i]);
      }
    } else if (reconcileTxnAction.matchesCommand(evt)) {
      // ask for confirmation if this option is set
      if (mdGUI.getPreferences().getBoolSetting("confirm_transaction_changes", true)) {
        if (!mdGUI.askQuestion(mdGUI.getStr("mark_txns_reconciling_q"))) {
          return;
        }
      }

      AbstractTxn[] txns = getSelectedTxns();
      TransactionSet txnSet = rootAccount.getTransactionSet();

      for (int i = 0; (txns != null) && (i < txns.length); i++) {
        txns[i].setStatus((byte) 30);
        txnSet.txnModified(txns[i]);
      }
    } else if ((oneLineAction != null) && (oneLineAction.matchesCommand(evt))) {
      if (!registerInfo.oneLineMode) {
        registerInfo.oneLineMode = true;
        repaint();
      }
    } else if ((twoLineAction != null) && (twoLineAction.matchesCommand(evt))) {
      if (registerInfo.oneLineMode) {
        registerInfo.oneLineMode = false;
        repaint();
      }
    } else if (sortAscendingAction.matchesCommand(evt)) {
      // toggle the registerinfo
      registerInfo.setSortByID(registerInfo.getSortID(), !registerInfo.getSortAscending());

      // update the sort fields
      sortFieldUpdated();
    }
  }

  /**
   * This is the repainter for the transaction list only.
   */
  private static class TxnListRenderer extends JComponent {
    private Rectangle bounds,
        renderRect;
    private int numVisibleRows;
    private final TxnRegister txnRegister;

    TxnListRenderer(TxnRegister register) {
      this.txnRegister = register;
      this.numVisibleRows = 0;
      setLayout(null);
      // The placeholder height lets the first row count work before the layout sets real bounds.
      bounds = new Rectangle(0, 0, 18, 500);
      renderRect = new Rectangle(0, 0, 0, 0);
      calcNumVisibleRows();
    }

    public void setBounds(int x, int y, int w, int h) {
      // positionEditors lays the register out again, which sets these bounds once more: only a
      // change of bounds goes on to reposition, so that nested layout ends.
      boolean changed = (x != bounds.x) || (y != bounds.y) || (w != bounds.width) || (h != bounds.height);
      super.setBounds(x, y, w, h);
      if (!changed) {
        return;
      }

      bounds.x = x;
      bounds.y = y;
      bounds.width = w;
      bounds.height = h;

      calcNumVisibleRows();
      if (numVisibleRows > 1) {
        // A page click then keeps one row of overlap with the previous view.
        txnRegister.scrollbar.setBlockIncrement(numVisibleRows - 1);
      }

      txnRegister.positionChanged();
      txnRegister.positionEditors();
    }

    /**
     * Integer division drops a partly visible last row. Example: height 500 and rowHeight 36 give
     * 13 rows. If a visible editor uses 3 rows, this drops to 11, because the editor's first row
     * was already counted. rowHeight must be positive.
     */
    public void calcNumVisibleRows() {
      int rowHeight = txnRegister.registerInfo.rowHeight * txnRegister.getRowsPerTxn(),
          numItems = txnRegister.listModel.getSize();

      // correct the number of visible rows and check if we're editing
      // below the last position
      int rows = bounds.height / rowHeight;
      Rectangle eRect = new Rectangle(0, 0, 0, 0);
      if (txnRegister.getEditorBounds(txnRegister.currentEditTxn, txnRegister.currentTxnEditor, eRect)) {
        rows -= txnRegister.currentTxnEditor.getNumRowsUsed();
        rows++; // the row where the editor starts
      }

      numVisibleRows = rows;
    }

    public int getNumVisibleRows() {
      return numVisibleRows;
    }

    public void paintComponent(Graphics g1) {
      Graphics2D g = (Graphics2D) g1;
      TxnWrapper txnw = new TxnWrapper();
      txnw.isFocused = hasFocus() || txnRegister.hasFocus();

      g.setColor(txnRegister.mdGUI.getColors().register1);
      g.fillRect(0, 0, bounds.width, bounds.height);

      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      // paint the txns starting from the first id
      renderRect.x = 0;
      renderRect.y = 0;
      renderRect.width = bounds.width;
      renderRect.height = txnRegister.registerInfo.rowHeight * txnRegister.getRowsPerTxn();

      // now paint the individual transactions
      boolean multipleSelections = txnRegister.selectedTxns.size() > 1;
      int numItems = txnRegister.listModel.getSize();
      Shape oldClip = g.getClip();
      // A skipped null row does not advance y, so the following rows close the gap.
      for (int i = txnRegister.firstIdx; (i < numItems) && (renderRect.y < bounds.height); i++) {
        txnRegister.listModel.getTxnAt(i, txnw);

        // skip a null txn in our list (meaning that an intermediate txn is
        // being deleted)
        if (txnw.txn == null) {
          continue;
        }

        boolean selected = txnRegister.selectedTxns.containsKey(txnw.txn);

        // The clip is reset for each row, so one row's drawing cannot spill into the next.
        g.setClip(oldClip);
        g.clipRect(renderRect.x, renderRect.y, renderRect.width, renderRect.height);

        // The edited txn is not drawn as selected, because its editor covers the row.
        txnw.row = i;
        txnw.isSelected = selected && (txnRegister.currentEditTxn != txnw.txn);
        txnRegister.registerType.renderTxn(g,
            txnRegister.registerInfo,
            renderRect,
            txnw,
            false,
            false);

        // draw a nice indicator of which transaction was last used
        if (txnw.txn == txnRegister.lastSelectedTxn) {
          g.setColor(Color.black);
          g.drawRect(renderRect.x, renderRect.y, renderRect.width - 1, renderRect.height - 1);
        }

        // move the y position down
        renderRect.y += renderRect.height;
      }

      g.setClip(oldClip);

      super.paintComponent(g1);
    }
  }

  private static class TxnButtonPanel extends JPanel implements ActionListener {
    private MDAction recordAction,
        cancelAction,
        deleteAction,
        actionAction;
    JButton actionButton;
    private JPopupMenu actionMenu;
    private final TxnRegister txnRegister;

    TxnButtonPanel(TxnRegister register) {
      this.txnRegister = register;
      recordAction = new MDAction(register.mdGUI, "record_txn", "record_txn", this);
      cancelAction = new MDAction(register.mdGUI, "cancel_txn", "cancel_txn", this);
      deleteAction = new MDAction(register.mdGUI, "delete_txn", "delete_txn", this);

      actionAction = new MDAction(null, null, "actions", this);
      actionAction.putValue("SmallIcon", actionAction.getIcon("/com/pelnovia/apps/md/view/gui/icons/actions.png"));
      actionButton = new JButton(actionAction);

      JButton recordButton = new JButton(recordAction);
      JButton cancelButton = new JButton(cancelAction);
      JButton deleteButton = new JButton(deleteAction);

      // set up the colors of all the buttons
      MDColors colors = register.mdGUI.getColors();

      // background
      actionButton.setBackground(colors.headerBG);
      cancelButton.setBackground(colors.headerBG);
      deleteButton.setBackground(colors.headerBG);
      recordButton.setBackground(colors.headerBG);

      // content area
      actionButton.setContentAreaFilled(false);
      cancelButton.setContentAreaFilled(false);
      deleteButton.setContentAreaFilled(false);
      recordButton.setContentAreaFilled(false);

      // text
      actionButton.setForeground(colors.headerFG);
      cancelButton.setForeground(colors.headerFG);
      deleteButton.setForeground(colors.headerFG);
      recordButton.setForeground(colors.headerFG);

      // borders
      Border btnBorder = new EmptyBorder(2, 8, 2, 8);
      actionButton.setBorder(btnBorder);
      recordButton.setBorder(btnBorder);
      cancelButton.setBorder(btnBorder);
      deleteButton.setBorder(btnBorder);

      // opaqueness
      actionButton.setOpaque(true);
      cancelButton.setOpaque(true);
      deleteButton.setOpaque(true);
      recordButton.setOpaque(true);
      setOpaque(true);
      setBackground(Color.lightGray);

      this.setLayout(new GridBagLayout());
      this.add(actionButton, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, 0, 1, 1, 0));
      this.add(cancelButton, AwtUtil.getConstraints(1, 0, 0.0f, 0.0f, 1, 1, 0, 1, 1, 0));
      this.add(deleteButton, AwtUtil.getConstraints(2, 0, 0.0f, 0.0f, 1, 1, 0, 1, 1, 0));
      this.add(recordButton, AwtUtil.getConstraints(3, 0, 0.0f, 0.0f, 1, 1, 0, 1, 1, 1));

      // Bound on the register, not the panel, so these keys reach the editor fields inside the
      // register.
      InputMap inMap = register.thisRegister.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
      inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
      inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel_txn");

      ActionMap aMap = register.thisRegister.getActionMap();
      aMap.put("record_txn", recordAction);
      aMap.put("delete_txn", deleteAction);
      aMap.put("cancel_txn", cancelAction);
    }

    /**
     * Requires an edited transaction, because currentEditTxn is used without a check.
     */
    public void showActionPopup() {
      // build a fresh popup menu each time
      JPopupMenu actionMenu = new JPopupMenu();

      // add the memorize item
      actionMenu.add(txnRegister.memorizeAction);

      RegTxnEditor editor = txnRegister.currentTxnEditor;
      AbstractTxn editTxn = txnRegister.currentEditTxn;
      // add the show other side of transaction item
      if (editTxn.getTxnId() > 0) {
        // Show-other-side is offered only for a txn with a positive ID.
        actionMenu.add(txnRegister.showOtherSideAction);
      }

      // add editor specific stuff
      if (editor != null) {
        Action[] extraActions = editor.getExtraActions();
        for (int i = 0; (extraActions != null) && (i < extraActions.length); i++) {
          actionMenu.add(extraActions[i]);
        }
      }

      actionMenu.show(actionButton, 0, actionButton.getHeight());
    }

    public void actionPerformed(ActionEvent evt) {
      if (recordAction.matchesCommand(evt)) {
        // only process this event if we have a valid transaction loaded
        if ((txnRegister.currentEditTxn != null) && (txnRegister.currentTxnEditor != null)) {
          txnRegister.recordEdits();
        }
      } else if (cancelAction.matchesCommand(evt)) {
        txnRegister.cancelEdits();
      } else if (actionAction.matchesCommand(evt)) {
        // just show the appropriate context menu
        showActionPopup();
      } else if (deleteAction.matchesCommand(evt)) {
        if (txnRegister.currentEditTxn != null) {
          // The edited txn is deleted without the confirmation that deleteTxn() asks for.
          txnRegister.deleteTxn(txnRegister.currentEditTxn);
        } else {
          txnRegister.deleteSelectedTxns();
        }
      }
    }
  }
}

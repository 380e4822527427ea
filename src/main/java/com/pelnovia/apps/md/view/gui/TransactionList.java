package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of transactions.  This class ties the
 * transaction renderers and model together into a cohesive view.
 */
public class TransactionList
  extends JPanel
  implements TransactionSortListener, ListSelectionListener
{

  /** bank format list. */
  public static final int LIST_TYPE_BANK        = 0;
  /** reconciler list. */
  public static final int LIST_TYPE_RECONCILER  = 1;
  /** security transaction list. */
  public static final int LIST_TYPE_SECURITY    = 2;
  /** ledger transaction list. */
  public static final int LIST_TYPE_LEDGER      = 3;
  /** a basic column-formatted list. */
  public static final int LIST_TYPE_BASIC       = 4;
  /** investment list. */
  public static final int LIST_TYPE_INVESTMENT  = 5;
  /** Credit Card. */
  public static final int LIST_TYPE_CREDIT_CARD =6;

  private PelnoviaGUI mdGUI;
  private RootAccount rootAccount;
  private TxnListModel transactionSet;
  private JList       transactionList;
  private JComponent  headerComponent;
  private int         rendererType;
  private JScrollPane listScroll;
  private AbstractTxnRenderer txnRenderer;
  /**
   * Shared empty index array that unselectAll passes to clear the selection.
   */
  private final int[] noSel = new int[0];
  private TransactionSortListener sortListener;
  private Vector selectionListeners;
  private boolean enableStatusToggle = false;
  private UserPreferences prefs;
  
  public JComponent getHeaderComponent() {
    return headerComponent;
  }

  public JList getList() {
    return transactionList;
  }

  public void setStatusToggleEnabled (boolean val) {
    enableStatusToggle = val;
  }

  public void valueChanged(ListSelectionEvent e) {
    // Events sent while the selection is still adjusting are dropped, so listeners get one event
    // per finished change, with this panel as the source.
    if (e.getValueIsAdjusting())   // sorry, folks - not interested in this level of detail.
      return;
    notifyListeners(new ListSelectionEvent(this,
                             e.getFirstIndex(),
                             e.getLastIndex(),
                             false));
  }

  /**
   * Cycles 40 -> 30 -> 20 -> 40, matching StatusButton; any other code becomes 40. The change is
   * then reported to the root account's transaction set.
   */
  private void toggleStatusFlag(AbstractTxn txn) {
    if (txn == null)
      return;
    switch (txn.getStatus()) {
      case AbstractTxn.STATUS_RECONCILING:
        txn.setStatus(AbstractTxn.STATUS_CLEARED);
        break;
      case AbstractTxn.STATUS_UNRECONCILED:
        txn.setStatus(AbstractTxn.STATUS_RECONCILING);
        break;
      default:
        txn.setStatus(AbstractTxn.STATUS_UNRECONCILED);
        break;
    }
    rootAccount.getTransactionSet().txnModified(txn);
  }

  public void addListSelectionListener(ListSelectionListener s) {
    if (selectionListeners==null)
      selectionListeners = new Vector();
    if (!selectionListeners.contains(s))
      selectionListeners.addElement(s);
  }
  
  public void removeListSelectionListener(ListSelectionListener s) {
    if (selectionListeners==null)
      return;
    selectionListeners.removeElement(s);
  }

  public void preferencesUpdated() {
    txnRenderer.preferencesUpdated();
    // Reconciler lists use color1 for both stripes, so their rows do not alternate; other lists
    // alternate color1 and color2. Settings and defaults are packed RGB ints given to new Color.
    if (rendererType == LIST_TYPE_RECONCILER) {
      Color c = new Color(prefs.getIntSetting("gui.txn_list_color1", -1));
      txnRenderer.setColor1(c);
      txnRenderer.setColor2(c);
    }
    else {
      txnRenderer.setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1", -3342337)));
      txnRenderer.setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2", -1)));
    }
    repaint();
  }

  /**
   * Tells the usual model to refresh itself.
   * <br>Inelegant.  This isn't even usually necessary, but was necessary
   * when entering transactions in the register and then saving them.
   */
  public void refresh() {
    if (transactionSet!=null) {
      transactionSet.refresh();
    }
  }

  /**
   * Selects the rows at the specified indices.
   * @see javax.swing.JList#setSelectedIndices
   */
  public void setSelectedIndices(int[] selected) {
    transactionList.setSelectedIndices(selected);
  }

  /**
   * Returns the selected transactions.  If the selection is empty,
   * an empty array is returned.
   *
   * @see javax.swing.JList#getSelectedValues
   */
  public Object[] getSelectedValues() {
    int[] selectedIndices = transactionList.getSelectedIndices();
    if (selectedIndices == null)
      return null;
    // Filled back to front by index through the model; entries are null when no model is set.
    AbstractTxn[] r = new AbstractTxn[selectedIndices.length];
    System.err.println(" " + selectedIndices.length + " items selected");
    for (int i=selectedIndices.length-1; i>=0; i--) {
      r[i] = getTransactionAt(selectedIndices[i]);
    }
    return r;
  }
  
  /**
   * Sets the selection mode for the list.
   * @see javax.swing.JList#setSelectionMode
   */
  public void setSelectionMode(int selectionMode) {
    transactionList.setSelectionMode(selectionMode);
  }

  /**
   * Installs a new transactionSet into the view.
   */
  public void setTransactionSet(TxnListModel transactionSet) {
    // The previous model is disconnected before it is replaced.
    if (this.transactionSet!=null) {
      this.transactionSet.disconnect();
    }
    
    this.transactionSet = transactionSet;
    if (this.transactionSet == null) {
      // A null model becomes an empty DefaultListModel, because JList rejects a null model.
      transactionList.setModel(new DefaultListModel());
    }
    else {
      transactionList.setModel(this.transactionSet);
      // Keeps the renderer's sort field and direction in step with the newly installed model.
      if (txnRenderer!=null)
        txnRenderer.setSortField(this.transactionSet.getSortOrder(), this.transactionSet.getSortAscending());
    }
    transactionList.removeListSelectionListener(this);
    transactionList.addListSelectionListener(this);
  }

  /**
   * Tells the view to show the last item in the list.
   * Useful when a new transaction is added that can't be in the view.
   */
  public void showLastItem() {
    // Deferred to the event queue so it runs after pending list updates. The last item is at the
    // end when ascending and at index 0 when descending.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if ((transactionSet!=null) && (transactionList!=null)) {
          if (transactionSet.getSortAscending())
            transactionList.ensureIndexIsVisible(transactionSet.getSize()-1);
          else
            transactionList.ensureIndexIsVisible(0);
        }
      }
    });
  }

  /**
   * Installs the display format for the list
   */
  public void setTwoLineDisplay(boolean twoLine) {
    // Records whether the selected row was on screen, since the row-height change below can move
    // it out of view.
    int oldSelectedIndex = transactionList.getSelectedIndex();
    boolean wasVisible =
      (oldSelectedIndex >= transactionList.getFirstVisibleIndex())   &&
      (oldSelectedIndex <= transactionList.getLastVisibleIndex());
    txnRenderer.setDisplayTwoLines(twoLine);
    // notify the world
    mdGUI.getMain().getPreferences().setSetting("gui.two_line_transactions", twoLine);

    // A prototype value lets the JList size every row from one cell. It is reset after the line
    // mode changes so the row height follows.
    transactionList.setPrototypeCellValue(new TxnWrapper(new ParentTxn(0, 0, 0, "", null, "PROTOTYPE", "", -1, AbstractTxn.STATUS_UNRECONCILED), 0));
    // The header is rebuilt from the renderer after the display mode changes.
    listScroll.setColumnHeaderView(txnRenderer.getHeaderRenderer(transactionList));
    
    if (wasVisible) {
      // make it visible still
      transactionList.ensureIndexIsVisible(oldSelectedIndex);
    }
  }

  /**
   * If the subject transaction exists in the list,
   * it will be highlighted with the current highlight color
   */
  public void setHighlightTransaction(AbstractTxn t) {
    txnRenderer.setHighlightTransaction(t);
  }

  /**
   * After the re-sort, the same row index is selected again, not the same transaction.
   */
  public void sortTransactions(int n, boolean ascending) {
    int oldSelectedIndex = transactionList.getSelectedIndex();
    txnRenderer.setSortField(n, ascending);
    transactionSet.sortTransactions(n, ascending);
    // for a new sort, show the selected transaction
    if (oldSelectedIndex >= 0) {
      transactionList.setSelectedIndex(oldSelectedIndex);
      transactionList.ensureIndexIsVisible(oldSelectedIndex);
    }
  }
  
  public int getSelectedIndex() {
    return transactionList.getSelectedIndex();
  }

  TxnListModel getTxnSet() {
    return transactionSet;
  }

  /**
   * Returns the currently selected transaction, or null if
   * none is selected.
   */
  public AbstractTxn getSelectedTransaction() {
    TxnWrapper w=null;
    // The selected value is expected to be a TxnWrapper; any failure while reading or casting it
    // returns null.
    try {
    w = (TxnWrapper)transactionList.getSelectedValue();
    } catch (Throwable t) {
      // something ugly happened!
      return null;
    }
    if (w==null)
      return null;
    return w.txn;
  }

  /**
   * Returns a count of the transactions in the view.
   */
  public int getTransactionCount() {
    if (transactionSet==null) {
      return 0;
    }
    return transactionSet.getSize();
  }
  
  /**
   * Returns the transaction at the specified index.
   */
  public AbstractTxn getTransactionAt(int index) {
    if (transactionSet==null)
      return null;
    return transactionSet.getTxnAt(index);
  }

  /**
   * Selects the transaction in the list, if it's present.
   */
  public void setSelectedTransaction(AbstractTxn transaction) {
    if (transactionSet!=null)
      transactionList.setSelectedIndex(transactionSet.getTransactionIndex(transaction));
  }

  /**
   * Returns the index of the transaction in the view, or -1
   * if that transaction is not visible.
   */
  public int getIndexForTransaction(AbstractTxn transaction) {
    if (transactionSet == null)
      return -1;
    return transactionSet.getTransactionIndex(transaction);
  }

  /**
   * Poses the current view to show the specified transaction.
   * If the transaction is not in this view, nothing happens.
   */
  public void makeTransactionVisible(AbstractTxn transaction) {
    int index = getIndexForTransaction(transaction);
    if (index >= 0) {
      transactionList.ensureIndexIsVisible(index);
    }
  }

  /**
   * Poses the current view to show the specified transaction.
   * If the transaction is not in this view, nothing happens.
   */
  public void makeTransactionVisible(int index) {
    if (index >= 0) {
      transactionList.ensureIndexIsVisible(index);
    }
  }
  

  /**
   * Empties the selection
   */
  public void unselectAll() {
    transactionList.setSelectedIndices(noSel);
  }

  /**
   * Returns all transactions in the list, in whatever order that list of
   * transactions currently possesses.
   */
  public Enumeration getAllTransactions() {
    if (transactionSet==null)
      return (new Vector()).elements();
    return transactionSet.getAllTransactions();
  }

  /**
   * Unlike sortTransactions, this also forwards the key to the sort listener and leaves the
   * selection alone. Each target is skipped when null.
   */
  public void setSortKey(int col, boolean ascending) {
    if (transactionSet!=null) {
      transactionSet.sortTransactions(col, ascending);
    }
    if (sortListener!=null) {
      sortListener.setSortKey(col, ascending);
    }
    if (txnRenderer!=null) {
      txnRenderer.setSortField(col, ascending);
    }
  }

  private void notifyListeners(ListSelectionEvent e) {
    if (selectionListeners==null)
      return;
    // Listeners are called from last added to first.
    for(int i=selectionListeners.size()-1;i>=0;--i) {
      ((ListSelectionListener)selectionListeners.elementAt(i)).valueChanged(e);
    }
  }

  /**
   * Disconnects the model and drops all selection listeners.
   */
  void goneAway() {
    // Afterwards the list has no model and no listeners; a later addListSelectionListener starts a
    // new vector.
    if (transactionSet!=null) {
      transactionSet.disconnect();
      transactionSet = null;
    }
    transactionList.removeListSelectionListener(this);
    if (selectionListeners!=null)
      selectionListeners.removeAllElements();
    selectionListeners = null;
  }

  /**
   * Creates a list using the renderer for the given list type.
   */
  public TransactionList(PelnoviaGUI mdGUI,
                         RootAccount rootAccount,
                         boolean twoLineDisplay,
                         TransactionSortListener sortListener,
                         int rendererType) {
    // rendererType picks the renderer. LIST_TYPE_LEDGER and unknown values print a warning and
    // fall back to BasicTxnRenderer.
    this.mdGUI = mdGUI;
    this.rootAccount = rootAccount;
    this.sortListener = sortListener;
    this.rendererType = rendererType;
    setLayout(new BorderLayout());
    prefs = mdGUI.getMain().getPreferences();

    // build the UI
    transactionSet = null;
    transactionList = new JList();

    switch (rendererType) {
      case LIST_TYPE_BANK: // bank transaction list
        txnRenderer = new RegTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;
      
      case LIST_TYPE_RECONCILER:  // reconciler list
        txnRenderer = new RecTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;

      case LIST_TYPE_SECURITY: // security list
        txnRenderer = new SecurityTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;

      case LIST_TYPE_BASIC:
        txnRenderer = new BasicTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;

      case LIST_TYPE_INVESTMENT:
        txnRenderer = new InvestTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;

      case LIST_TYPE_CREDIT_CARD:
        txnRenderer = new CCTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;
        
      case LIST_TYPE_LEDGER:
      default:
        System.err.println("warning: unknown list type: "+rendererType);
        txnRenderer = new BasicTxnRenderer(mdGUI, rootAccount, twoLineDisplay, this);
      break;
    }

    transactionList.setCellRenderer(txnRenderer);
    // Single selection by default; setSelectionMode can change it later.
    transactionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    headerComponent = txnRenderer.getHeaderRenderer(transactionList);
    
    // The vertical bar is always shown, so the viewport width does not change as rows come and go.
    // There is never a horizontal bar, so rows are laid out to the viewport width.
    listScroll = new JScrollPane(
          transactionList,
          JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    listScroll.setColumnHeaderView(headerComponent);
      
    add(listScroll, BorderLayout.CENTER);

    // Applies the colors once. This class does not register with the preferences itself, so later
    // changes arrive only through calls to preferencesUpdated.
    preferencesUpdated();
  }
}

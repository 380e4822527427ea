/*
 * Edits the splits of one transaction as a scrolling grid: one TableRow per SplitTxn, stacked in a
 * GridBagLayout, with a HeaderComponent that paints column titles and lets column borders be
 * dragged. The header and all rows share one array of column rectangles. adjustColumns fills in
 * their widths from stored fractions or defaults, calculateColumnPositions derives the x offsets,
 * and each row places its fields at those bounds with no layout manager. modelToView copies a
 * split into the row's fields, and viewToModel copies the fields back; callers trigger viewToModel
 * before reading splits or totals. Focus events track the selected row and column, so up and down
 * arrows keep the column while changing rows, and amount edits are reported to registered
 * TotalListeners.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The panel is the key listener for every field in every row, so arrow keys in any field move
 * between rows.
 */
public class SplitPanel extends JPanel implements KeyListener {    //extends JPanel
  /**
   * Column indices into columnRects and columnNames, in left-to-right order; the rate column
   * exists only when rates are shown.
   */
  private static final int
    COL_PAYEE   = 0,
    COL_ACCOUNT = 1,
    COL_STATUS  = 2,
    COL_AMOUNT  = 3,
    COL_RATE    = 4;

  private static final byte
    ALIGN_RIGHT = 0,
    ALIGN_LEFT = 1,
    ALIGN_CENTER = 2;


  /**
   * Height given to every column rectangle; the rows themselves report a height of 25.
   */
  private static final int rowHeight = 24;

  /**
   * Geometry shared by the header and all rows; only widths and x offsets change after
   * construction.
   */
  Rectangle[] columnRects = null;

  private String[] columnNames = null;

  /**
   * TableRow objects in display order; each row's rowIndex must equal its position here, which
   * removeSplitAt restores after a removal.
   */
  private Vector rows;

  private int nextRow = 1;

  private CurrencyTable currencyTable = null;
  private CurrencyType currencyType = null;

  private PelnoviaGUI mdGUI;

  private Account containerAcct = null;

  /**
   * Next grid row for addSplit; it only grows, so every added row gets a fresh grid y, even after
   * removals.
   */
  private int rowNum = 0;

  /**
   * Index of the row whose field last gained focus, or -1; after removals it is adjusted, and
   * getSelectedRow still guards against it being out of range.
   */
  private int selectedRow = -1;

  /**
   * Column of the field that last gained focus, reused when arrow keys move to another row; -1
   * makes the target row fall back to its payee field.
   */
  private int currentColumn = -1;

  private char dec;
  /**
   * The separator that is not the decimal character: a decimal ',' gives '.', and any other
   * decimal character gives ','.
   */
  private char complementChar;
  private boolean caseSensitiveAutoCompletion;

  /**
   * Fixed at construction; the column count and the preference key for column widths both depend
   * on it.
   */
  private boolean showRates = true;

  HeaderComponent header = null;

  private Vector totalListeners;

  private JScrollPane scrollPane = null;

  public int getRowHeight() {
    return rowHeight;
  }

  /**
   * Only the up and down arrows are handled; the selected row itself changes later, when
   * focusGained fires in the target row.
   */
  public final void keyPressed(KeyEvent evt) {
    int kc = evt.getKeyCode();

    if (kc==KeyEvent.VK_UP)
      selectPreviousRow();
    else
    if (kc==KeyEvent.VK_DOWN)
      selectNextRow();
  }

  public final void keyReleased(KeyEvent evt) {}

  public final void keyTyped(KeyEvent evt) {}

  /**
   * Focuses the payee field of the given row, which makes it the selected row through focusGained.
   */
  public synchronized void setSelectedRow(int selRow) {
    ((TableRow)rows.elementAt(selRow)).requestFocus();
  }

  public synchronized int getNumSplits() {
    return rows.size();
  }

  /**
   * Each row is flushed into its SplitTxn before collection, so the returned splits include edits
   * still sitting in the fields.
   */
  public synchronized Vector getSplits() {
    Vector v = new Vector();
    for (int i=0; i<rows.size(); i++) {
      TableRow row = (TableRow)rows.elementAt(i);
      row.viewToModel();
        v.addElement(((TableRow)rows.elementAt(i)).split);
    }
    return v;
  }

  /**
   * The replacement row reuses the old row's GridBag constraints, so it appears in the same slot;
   * its field widths are set from the current columnRects before focus moves to it.
   */
  public synchronized void setSplitAt(SplitTxn stxn, int row) {
    TableRow oldRow = (TableRow)rows.elementAt(row);
    GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(oldRow);
    remove(oldRow);
    rows.removeElementAt(row);
    TableRow newRow = new TableRow(this, stxn, this, row);
    rows.insertElementAt(newRow, row);
    add(newRow, gbc);
    newRow.setFieldWidths();
    setSelectedRow(row);
    validate();
    repaint();
  }

  /** Call if split account changes and rates can be updated */
  public synchronized void updateSplit(SplitTxn stxn) {
    // Matches by object identity, so only the row holding this exact SplitTxn is reloaded from the
    // model.
    for (int i=rows.size()-1; i>=0; i--) {
      TableRow row = (TableRow)rows.elementAt(i);
      if (row.split==stxn) // only want to do this for changed split!
        row.modelToView();
    }
  }

  public SplitPanel(PelnoviaGUI gui, Account accountData, boolean showRates) {
    containerAcct = accountData;

    mdGUI = gui;
    currencyTable = containerAcct.getRootAccount().getCurrencyTable();
    currencyType = containerAcct.getCurrencyType();
    this.showRates = showRates;

    totalListeners = new Vector();

    // Four columns without rates, five with; columnNames always has five entries, and only the
    // first columnRects.length are drawn.
    columnRects = new Rectangle[showRates?5:4];
    for (int i=0; i<columnRects.length; i++)
      columnRects[i] = new Rectangle(0,0,0,rowHeight);

    ResourceBundle res = mdGUI.getResources();
    columnNames = new String[] {res.getString("table_column_description"),
                     res.getString("table_column_account"),
                     res.getString("table_column_clearedchar"),
                     res.getString("table_column_amount"),
                     res.getString("table_column_rate")};

    setLayout(new GridBagLayout());

    // Decimal character and auto-completion case sensitivity are read once here and reused by
    // every row this panel creates.
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec             = prefs.getDecimalChar();
    complementChar  = (dec==',')?'.':',';

    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", true);

    rows = new Vector();

    setLayout(new GridBagLayout());
    add(new JLabel(" "), AwtUtil.getConstraints(0,100,1,1,1,1,false,false));
  }

  void setScroller(JScrollPane scrollPane) { this.scrollPane = scrollPane; }

  /**
   * Layout is validated only when the last split is added, so a batch costs one layout pass; an
   * empty vector removes all rows without revalidating.
   */
  public synchronized void setSplits(Vector splits) {
    for (int i=0; i<rows.size(); i++)
      remove(((JPanel)rows.elementAt(i)));
    rows.removeAllElements();
    for (int i=0; i<splits.size(); i++) {
      addSplit(((SplitTxn)splits.elementAt(i)), i==splits.size()-1);
    }
  }

  public synchronized void addSplit(SplitTxn split) {
    addSplit(split, true);
  }

  /**
   * Adds the row at the next grid row and sizes its fields. When validate is false, the header
   * repaint, layout and row colouring wait for a later add, but scrolling is attempted for every
   * row.
   */
  private void addSplit(SplitTxn split, boolean validate) {
    TableRow row = new TableRow(this, split, this, rows.size());
    rows.addElement(row);

    add(row, AwtUtil.getConstraints(0,rowNum++,1,0,5,1,true,true));
    row.setFieldWidths();
    if (validate) {
      if (header != null) header.repaint();
      validate();
      colorSelectedRow();
    }
    scrollToRow(row);
  }

  void scrollToRow(TableRow row) {
    if (scrollPane != null) {
      JViewport viewPort = scrollPane.getViewport();
      if (viewPort != null) {
        try {
          viewPort.scrollRectToVisible(row.bounds());
        }
        catch (Exception e) {
          // Scrolling failures are printed and ignored, so adding a split does not fail because of
          // them.
          e.printStackTrace(System.err);
        }
      }
    }
  }

  public synchronized void removeSplitAt(int i) {
    TableRow row = (TableRow)rows.elementAt(i);
    rows.removeElementAt(i);
    remove(row);
    // Indices are renumbered because every row after the removed one shifts up by one.
    for (int j=0; j<rows.size(); j++)
      ((TableRow)rows.elementAt(j)).rowIndex  = j;
    // With three rows: if row 2 is selected and row 0 is removed, the selection becomes 1. If row
    // 2 is selected and removed, two rows remain, so the selection moves to 1. Removing the only
    // row leaves -1.
    if (selectedRow > i)
      selectedRow--;
    else
    if (selectedRow==i &&
          selectedRow>=rows.size())
      selectedRow--;
    colorSelectedRow();
    validate();
    repaint();
  }


  private synchronized void selectPreviousRow() {
    // Focuses the same column in the row above; selectedRow updates later, when that field's focus
    // event arrives.
    if (selectedRow > 0) {
      TableRow row = (TableRow)rows.elementAt(selectedRow-1);
      if (row != null)
        row.setSelectedColumn(currentColumn);
    }
  }

  private synchronized void selectNextRow() {
    // The bound rows.size()-1 keeps selectedRow+1 in range; with selectedRow at -1, the first row
    // gets focus.
    if (selectedRow < rows.size()-1) {
      TableRow row = (TableRow)rows.elementAt(selectedRow+1);
      if (row != null)
        row.setSelectedColumn(currentColumn);
    }
  }

  /**
   * The selected row is gray and all others are white; with selectedRow at -1, every row is white.
   */
  private void colorSelectedRow() {
    for (int i=0; i<rows.size(); i++) {
      ((TableRow)rows.elementAt(i)).setBackground(selectedRow==i?Color.gray:Color.white);
    }
  }


  public int getSelectedRow() {
    if (selectedRow >= 0 && selectedRow < rows.size())
      return selectedRow;
    else
      return -1;
  }

  public void editingStarted(int row) {
    selectedRow = row;
    colorSelectedRow();
  }

  public synchronized int getSplitCount() {
    return rows.size();
  }

  /**
   * Only the selected row is flushed first; the other rows contribute whatever their SplitTxn
   * already holds. The result is the sum of the parent amounts.
   */
  public synchronized long getTotalParentAmt() {
    if (selectedRow >= 0 &&
        selectedRow < rows.size())
      ((TableRow)rows.elementAt(selectedRow)).viewToModel();

    long total = 0;
    for (int i=rows.size()-1; i>=0; i--) {
      TableRow row = (TableRow)rows.elementAt(i);
      total += row.split.getParentAmount();
    }
    return total;
  }

  public synchronized SplitTxn getSplitAt(int i) {
    TableRow row = (TableRow)rows.elementAt(i);
    row.viewToModel();
    return row.split;
  }

  public synchronized void stopEditing() {
    for (int i=0; i<rows.size(); i++) {
      ((TableRow)rows.elementAt(i)).viewToModel();
    }
  }

  public void addTotalListener(TotalListener l) {
    totalListeners.addElement(l);
  }

  public void removeTotalListener(TotalListener l) {
    totalListeners.removeElement(l);
  }

  /**
   * Reached on every change to any amount field's text through the document listener, and again
   * when amount editing stops.
   */
  private void notifyTotalListeners() {
    for (int i=0; i<totalListeners.size(); i++)
      ((TotalListener)totalListeners.elementAt(i)).totalUpdated();
  }

  /**
   * Only the amount column affects totals, so edits to other columns send no notification.
   */
  public void editingStopped(int row, int columnCode) {
    if (columnCode==COL_AMOUNT)
      notifyTotalListeners();
  }


  // ---------------------------------------------------------------------------------------------------------------------
  // ----------------------------------------------------  TABLE ROW  ----------------------------------------------------
  // ---------------------------------------------------------------------------------------------------------------------

  static class TableRow extends JPanel implements FocusListener, ItemListener, DocumentListener, AutoCompletable {
    /**
     * Field widgets placed by setFieldWidths; rateField stays null when rates are hidden.
     */
    AccountChoice accountChoice;
    JTextField payeeField;
    StatusButton statusButton;
    JCurrencyField amountField;
    JRateField rateField;
    SplitTxn      split;
    /**
     * Position in the panel's rows vector, reported to the panel on focus so it can mark this row
     * selected.
     */
    int           rowIndex = -1;
    SplitPanel    splitPanel;
    /**
     * The panel supplies shared state (account, currencies, column geometry, preferences), while
     * splitPanel receives key events; the panel passes itself as both.
     */
    private final SplitPanel panel;

    TableRow(SplitPanel p,SplitTxn      split, SplitPanel  splitPanel, int  rowIndex) {
        super();
        this.panel = p;
    matchedSplit = null;
    rateField = null;

    this.split      = split;
    this.rowIndex   = rowIndex;
    this.splitPanel = splitPanel;

    accountChoice = new AccountChoice(panel.containerAcct.getRootAccount(), panel.mdGUI);
    accountChoice.setContainerAccount(panel.containerAcct);

    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    accountChoice.setShowIncomeAccounts(true);
    accountChoice.setShowExpenseAccounts(true);
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);
    accountChoice.setShowLoanAccounts(true);

    // The account box is editable, so its editor component also gets the focus listener below.
    accountChoice.setEditable(true);
    accountChoice.selectDefaultAccount();

    payeeField = new JTextField("", 10);

    statusButton = new StatusButton(panel.mdGUI);

    amountField = new JCurrencyField (panel.currencyType, panel.currencyTable, panel.dec, panel.complementChar);
        amountField. setAllowQuickDecimal(true);
        amountField.updatePreferences(panel.mdGUI.getMain().getPreferences());

        if (panel.showRates) {
      // The rate field starts disabled; updateRate enables it only when the chosen account uses
      // another currency.
      rateField = new JRateField(panel.dec);
      rateField.setEnabled(false);
    }

    // With no layout manager, field bounds come only from setFieldWidths.
    setLayout(null);

    add(accountChoice);
    add(payeeField);
    add(statusButton);
    add(amountField);

    if (panel.showRates)
      add(rateField);

    accountChoice.addFocusListener(this);
    // Focus on the editable combo's text editor reports the editor as its source, which
    // getColumnOfComponent maps to -1, so arrow navigation from there lands on the payee field.
    ComboBoxEditor acctEditor = accountChoice.getEditor();
    if (acctEditor != null) {
      Component acctEditorComp = acctEditor.getEditorComponent();
      if (acctEditorComp != null)
        acctEditorComp.addFocusListener(this);
    }
    accountChoice.addItemListener(this);
    accountChoice.addKeyListener(splitPanel);
    payeeField.addFocusListener(this);
    payeeField.addKeyListener(splitPanel);
    statusButton.addFocusListener(this);
    statusButton.addKeyListener(splitPanel);
    amountField.addFocusListener(this);
    amountField.addKeyListener(splitPanel);
    // Every change to the amount text notifies total listeners, so totals follow typing before
    // focus leaves the field.
    amountField.getDocument().addDocumentListener(this);
    if (panel.showRates) {
      rateField.addFocusListener(this);
      rateField.addKeyListener(splitPanel);
    }
    payeeCompleter = new AutoCompletion(this, payeeField);

    // Runs last because it writes into every field created above.
    modelToView();
  }

  /**
   * Focusing a row always means focusing its payee field.
   */
  public void requestFocus() {
    payeeField.requestFocus();
  }

  public void modelToView() {
    Account acct = split.getAccount();
    if (acct == null)
      accountChoice.selectDefaultAccount();
    else
      accountChoice.setSelectedAccount(acct);

    // updateRate runs before the rate is loaded so the field's enabled state matches the account;
    // the stored rate below then replaces any default it set.
    updateRate();
    payeeField.setText(split.getDescription());
    statusButton.setStatus(split.getStatus());
    amountField.setValue(split.getParentAmount());

    if (panel.showRates && acct != null) {
      CurrencyType otherCurr = acct.getCurrencyType();
      // The split's rate is inverted before display; a stored rate of 0.8 passes 1.25.
      double rate = CurrencyTable.getUserRate(otherCurr, panel.currencyType, 1.0/split.getRate());
      rateField.setValue(rate);
    }
  }

  /**
   * Writes the fields back into the SplitTxn. The parent amount comes from the amount field and a
   * rate; without a rate column, the split's existing rate is reused.
   */
  public void viewToModel() {
    Account acct = accountChoice.getSelectedAccount();
    split.setAccount(acct);
    split.setDescription(payeeField.getText());
    split.setStatus(statusButton.getStatus());

    if (panel.showRates) {
      CurrencyType splitCurr = acct.getCurrencyType();
      double rate = rateField.getValue();
      // A zero rate would make 1/rate infinite, so it becomes 0.0001, which passes 10000 to the
      // conversion.
      if (rate==0) rate = 0.0001;
      rate = CurrencyTable.getRawRate(splitCurr, panel.currencyType, 1/rate);
      // When both sides use the same currency, the rate is exactly 1, whatever the field shows.
      if (splitCurr==panel.currencyType)
        rate = 1;
      split.setParentAmount(rate, amountField.getValue());
    }
    else
      split.setParentAmount(split.getRate(), amountField.getValue());
  }

  public void setFieldWidths() {
    // Returns early until adjustColumns has given the columns a width; rows added before that have
    // their fields placed later by adjustRows.
    if (panel.columnRects[COL_PAYEE].width <= 0) return;

    accountChoice.setBounds(panel.columnRects[COL_ACCOUNT]);
    payeeField   .setBounds(panel.columnRects[COL_PAYEE]);
    statusButton .setBounds(panel.columnRects[COL_STATUS]);
    amountField  .setBounds(panel.columnRects[COL_AMOUNT]);
    if (panel.showRates)
      rateField.setBounds(panel.columnRects[COL_RATE]);
    repaint();
  }

  public void insertUpdate(DocumentEvent e) { panel.notifyTotalListeners(); }
  public void changedUpdate(DocumentEvent e) { panel.notifyTotalListeners(); }
  public void removeUpdate(DocumentEvent e) { panel.notifyTotalListeners(); }

  public void focusGained(FocusEvent evt) {
    // Records which column and row gained focus; the panel then marks this row selected and
    // recolours all rows.
    panel.currentColumn = getColumnOfComponent(evt.getSource());
    panel.editingStarted(rowIndex);
  }

  /**
   * An unknown column, including -1, falls back to the payee field.
   */
  void setSelectedColumn(int column) {
    JComponent comp = getComponentOfColumn(column);
    if (comp != null)
      comp.requestFocus();
    else
      payeeField.requestFocus();
  }

  private JComponent getComponentOfColumn(int column) {
    switch (column) {
      case COL_ACCOUNT:
        return accountChoice;
      case COL_PAYEE:
        return payeeField;
      case COL_STATUS:
        return statusButton;
      case COL_AMOUNT:
        return amountField;
      case COL_RATE:
        return rateField;
      default:
        return null;
    }
  }

  /**
   * Only the field widgets themselves match; any other source, such as the combo's editor
   * component, gives -1.
   */
  private int getColumnOfComponent(Object comp) {
       if (comp == accountChoice)
          return COL_ACCOUNT;
       else
         if (comp == payeeField)
           return COL_PAYEE;
         else
           if (comp == statusButton)
             return COL_STATUS;
           else
             if (comp == amountField)
               return COL_AMOUNT;
             else
               if (comp == rateField)
                 return COL_RATE;

      return -1;
  }


  private SplitTxn matchedSplit;
  private AutoCompletion payeeCompleter;

  /**
   * Payee completions show the transaction's description, or an empty string for anything that is
   * not a transaction; other fields use String.valueOf.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if (field == payeeField) {
      String result = "";
      if (obj instanceof AbstractTxn)
        return ((AbstractTxn)obj).getDescription();
      else
        return result;
    }
    else
      return String.valueOf(obj);
  }


  /**
   * Needs at least two typed characters. Only the first match is kept in matchedSplit, which
   * focusLost later copies into the row.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    if (field == payeeField) {
      // check for matches
      if (prefix.length()<2) return null;

      SplitTxn[] matches = panel.containerAcct.getRootAccount().getTransactionSet().matchSplitPayee(panel.containerAcct, prefix, panel.caseSensitiveAutoCompletion, 1);

      if (matches != null && matches.length > 0)
        matchedSplit = matches[0];
      else
        matchedSplit = null;

      if (matchedSplit == null) return null;
      else {
        return new Object[] {matchedSplit};
      }
    }
    return null;
  }


  /**
   * After a successful payee completion, the matched split's description and account are copied
   * in. Its amount is copied only while the row's amount is zero, so a typed amount is never
   * overwritten.
   */
  public void focusLost(FocusEvent evt) {
    int column = getColumnOfComponent(evt.getSource());

    Object src = evt.getSource();
    if (src == payeeField) {
      if (payeeCompleter.completionWasSuccessful() &&
        matchedSplit != null) {
        payeeField.setText(matchedSplit.getDescription());

        Account acct = matchedSplit.getAccount();
        accountChoice.setSelectedAccount(acct);

        // set amount if zero
        if (amountField.getValue() == 0) {
                amountField.setValue( matchedSplit.getParentAmount());
          panel.editingStopped(rowIndex, COL_AMOUNT);
        }
      }
    }

    // Reports the end of editing for the column that lost focus; for the amount column, this
    // notifies total listeners.
    if (column >= 0)
      panel.editingStopped(rowIndex, column);

    int amountCol = (rateField != null && rateField.isEnabled()) ? COL_RATE : COL_AMOUNT;
    if (column == amountCol) {
    }

  }

  /**
   * The rate is fixed at 1.0 and disabled when no account is chosen or the account shares the
   * parent currency or has none. For another currency the field is enabled, and only new splits
   * (negative transaction id) load the table's current user rate; existing splits keep the rate
   * modelToView loaded.
   */
  private void updateRate() {
    if (rateField == null) return;
    Account otherAccount = accountChoice.getSelectedAccount();

    if (otherAccount == null) {
      rateField.setValue(1.0);
      rateField.setEnabled(false);
    }
    else {
      CurrencyType otherCurr = otherAccount.getCurrencyType();
      if (otherCurr==null || otherCurr==panel.currencyType) {
        rateField.setValue(1.0);
        rateField.setEnabled(false);
      }
      else {
        if (split.getTxnId() < 0)
          rateField.setValue(CurrencyTable.getUserRate(otherCurr, panel.currencyType));
        rateField.setEnabled(true);
      }
    }

  }

  /** AccountChoice item state changed */
  public void itemStateChanged(ItemEvent evt) {
    // Changing the account re-evaluates whether a rate applies.
    if (panel.showRates) {
      updateRate();
    }
  }

  /**
   * Rows have a fixed height of 25; field positions inside come from columnRects, not from these
   * sizes.
   */
  public Dimension getMinimumSize() {
    return new Dimension(20,25);
  }

  public Dimension getPreferredSize() {
    return new Dimension(500,25);
  }

  } // class TableRow

  /**
   * Every resize recomputes column widths from stored fractions or defaults, repositions all row
   * fields and repaints the header.
   */
  public void reshape(int x, int y, int w, int h) {
    super.reshape(x,y,w,h);
    adjustColumns();
    header.repaint();
  }

  /**
   * Stores each column width as a fraction of the panel width, formatted with '.' and followed by
   * a comma. The key gets a "_w/rates" suffix when rates are shown, so the two layouts are kept
   * apart. Nothing is saved before the columns have a width.
   */
  final synchronized void saveColWidths() {
    if (columnRects[0].width <= 0) return;

    StringBuffer sb = new StringBuffer();
    double w = getWidth();
    for (int i=0; i<columnRects.length; i++) {
      sb.append(StringUtils.formatRate((double)columnRects[i].width/w,'.'));
      sb.append(',');
    }
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    prefs.setSetting("gui.split_column_widths" + (showRates?"_w/rates":""), sb.toString());
  }

  private int lastWidth = 0;
  private synchronized void adjustColumns() {
    int totalWidth = getWidth();
    if (totalWidth <= 0) return;
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    String cwstr = prefs.getSetting("gui.split_column_widths" + (showRates?"_w/rates":""));

    // The stored string is used only if it has a non-empty field for the last column; otherwise
    // the defaults apply.
    if (cwstr==null ||
      StringUtils.fieldIndex(cwstr, ',', columnRects.length - 1).length()<=0)
    {
      // Default layout: fixed status, amount and rate widths, with the rest split evenly between
      // account and payee. For a width of 600 with rates, the fixed columns use 242, leaving 179
      // each.
      columnRects[COL_STATUS].width = 22;
      columnRects[COL_AMOUNT].width = 110;
      if (showRates) columnRects[COL_RATE].width = 110;

      int usedWidth = columnRects[COL_STATUS].width + columnRects[COL_AMOUNT].width + (showRates?columnRects[COL_RATE].width:0);

      columnRects[COL_ACCOUNT].width = (totalWidth-usedWidth)/2;
      columnRects[COL_PAYEE  ].width = (totalWidth-usedWidth)/2;
    }
    else {
      int usedWidth = 0;
      for (int i=0; i<columnRects.length; i++) {
        String ws = StringUtils.fieldIndex(cwstr, ',', i);
        int colw = 5;
        try {
          // Each fraction is scaled to the current width, with a minimum of 5 pixels; an entry
          // that cannot be parsed also gives 5. For example, 0.3 of 600 gives 180.
          colw = Math.max((int)(Double.parseDouble(ws) * totalWidth), 5);
        }
        catch (Exception e) {}
        columnRects[i].width = colw;
        columnRects[i].x     = usedWidth;
        usedWidth += colw;
      }
    }
    lastWidth = totalWidth;
    // The x offsets are derived again from the widths, which also covers the default branch, where
    // x is never set.
    calculateColumnPositions();
    adjustRows();
  }

  final void adjustRows() {
    for (int i=0; i<rows.size(); i++) {
      ((TableRow)rows.elementAt(i)).setFieldWidths();
    }
  }

  /**
   * Created lazily and cached, so every caller shares one header bound to this panel.
   */
  public synchronized HeaderComponent getHeader() {
    if (header == null)
      header = new HeaderComponent(this, this);
    return header;
  }

  /**
   * Columns are laid edge to edge from 0; widths of 179, 179 and 22 give x offsets of 0, 179 and
   * 358.
   */
  final void calculateColumnPositions() {
    if (columnRects.length > 0)
      columnRects[0].x = 0;
    for (int i=1; i<columnRects.length; i++)
      columnRects[i].x = columnRects[i-1].x + columnRects[i-1].width;
  }

  static class HeaderComponent extends JComponent {
    SplitPanel splitPanel;
    /**
     * Set by mouseMoved when the pointer is near a draggable border, and left unchanged while the
     * button is held, since a drag sends mouseDragged instead.
     */
    boolean isDragging = false;
    /**
     * Index of the column to the left of the border being dragged.
     */
    int resizeColumn = -1;
    /**
     * Cached title height plus padding, computed once the font is known; -1 until then.
     */
    int headerHeight = -1;
    private FontMetrics fm = null;
    private final SplitPanel panel;

    HeaderComponent(SplitPanel p,SplitPanel spltPanel) {
        super();
        this.panel = p;
        splitPanel = spltPanel;

      this.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent evt) {
          // Highlights the column under the pointer; outside every column the width stays 0 and
          // nothing visible is filled.
          Color highlightColor = new Color(200,225,255);

          Graphics g = getGraphics();
          g.setColor(highlightColor);

          int w=0;
          int rx0=0;
          // Sums widths until the pointer's column is found, leaving rx0 at its left edge; the
          // strict comparisons mean a pointer exactly on an edge matches no column.
          for (int i=0; i<panel.columnRects.length; i++) {
            int rx = rx0 + panel.columnRects[i].width;
            if (evt.getX() > rx0 && evt.getX() < rx) {
              w = panel.columnRects[i].width;
              break;
            }
            else rx0 = rx;
          }

          g.fillRect(rx0+3,3, w-3,splitPanel.header.headerHeight-6);

          g.dispose();
        }

        // Repaints the pressed column in the header colour and draws a bevel: white top and left
        // edges for a positive x, gray otherwise.
        public void mouseReleased(MouseEvent evt) {
          Graphics g = getGraphics();

          int w=0;
          int rx0=0;
          for (int i=0; i<panel.columnRects.length; i++) {
            int rx = rx0 + panel.columnRects[i].width;
            if (evt.getX() > rx0 && evt.getX() < rx) {
              w = panel.columnRects[i].width;
              break;
            }
            else rx0 = rx;
          }

          g.setColor(Color.lightGray);
          g.fillRect(rx0+3,3, w-3,splitPanel.header.headerHeight-6);

          if (evt.getX() > 0)
            g.setColor(Color.white);
          else
            g.setColor(Color.gray);
          g.drawLine(rx0,0, rx0+w,0);
          g.drawLine(rx0,0, rx0,3+splitPanel.header.headerHeight-6);

          g.setColor(Color.gray);
          g.drawLine(rx0,3+splitPanel.header.headerHeight-6, rx0+w,3+splitPanel.header.headerHeight-6);
          g.drawLine(rx0+w,0, rx0+w,splitPanel.header.headerHeight-6);

          g.dispose();
        }
        });

      addMouseMotionListener(new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent evt) {
          // Only a drag that starts at a border resizes anything.
          if (!isDragging) return;
          int cx = 0;
          if (resizeColumn >= 0) {
            // cx becomes the left edge of resizeColumn.
            for (int i=0; i<resizeColumn; i++)
              cx += panel.columnRects[i].width;
          }

          // The border follows the pointer while the two adjacent columns keep their combined
          // width, each at least 5 pixels. With cx at 179, widths of 179 and 22, and the pointer
          // at 340, the right column becomes 40 and the left becomes 161.
          panel.columnRects[resizeColumn+1].width = Math.max(cx + panel.columnRects[resizeColumn].width + panel.columnRects[resizeColumn+1].width - evt.getX(), 5);
          panel.columnRects[resizeColumn  ].width = Math.max(evt.getX() - cx, 5);
          // Columns further right keep their width, clamped to at least 5.
          for (int i=resizeColumn+2; i<panel.columnRects.length; i++)
            panel.columnRects[i].width = Math.max(panel.columnRects[i].width, 5);

          // Positions and row fields update live; nothing is saved to preferences here.
          panel.calculateColumnPositions();
          panel.adjustRows();
          repaint();
        }

        public void mouseMoved(MouseEvent evt) {
          // A result above zero arms dragging at that border; anything else restores the default
          // cursor and disarms dragging.
          int colBoundry = isOverBorder(evt.getX());
          if (colBoundry > 0) {
            setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
            resizeColumn = colBoundry;
            isDragging = true;
          }
          else {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            resizeColumn = -1;
            isDragging = false;
          }
        }
        });

    }

    /**
     * Returns the column whose right edge lies within 3 pixels of x, or -1. The last column's
     * right edge never counts, and the scan stops once x lies left of a border. With widths of
     * 179, 179 and 22, an x of 360 passes column 0 and returns 1.
     */
    final int isOverBorder(int x) {
      final int fuzz = 3;

      int currX = 0;
      for (int col=0; col<panel.columnRects.length; col++) {
        if (col==0)
          currX += panel.columnRects[COL_PAYEE].width;
        else if (col>=panel.columnRects.length-1)
          return -1;
        else
          currX += panel.columnRects[col].width;
        if (x < currX - fuzz)
          return -1;
        if (x > currX + fuzz)
          continue;
        return col;
      }
      return -1;
    }

    /**
     * Preferred width is fixed at 100, with the minimum height.
     */
    public Dimension getPreferredSize() {
      Dimension min = getMinimumSize();
      min.width = 100;
      return min;
    }

    /**
     * Height is the font height plus 4, computed on the first call once a font is available and
     * then cached in headerHeight; until then 10 is returned.
     */
    public Dimension getMinimumSize() {
      int h = 10;
      if (headerHeight < 0) {
        if (fm == null) {
          Font f = getFont();
          if (f != null)
            fm = getFontMetrics(f);
          if (fm != null) {
            h = headerHeight = fm.getHeight() + 4;
          }
        }
      }
      else
        h = headerHeight;
      return new Dimension(20, h);
    }

    public void paint(Graphics g) {
      int w = getWidth();
      int h = getHeight();

      int th = h;
      PelnoviaGUI gui=panel.mdGUI;
      // On the Mac, with a header image available, the image is stretched over the header and only
      // the dividers and bottom line are drawn; otherwise a light gray bevelled background with
      // dark dividers is painted.
      if (PelnoviaGUI.isMac && AbstractTxnRenderer.tableHeaderImage != null) {
        g.drawImage(AbstractTxnRenderer.tableHeaderImage, 0,0,w,th,this);

        g.setColor(Color.gray);
        g.drawLine(0,h-1,w-1,h-1);

        for (int i=panel.columnRects.length-1; i>0; i--)
          g.drawLine(panel.columnRects[i].x, 0, panel.columnRects[i].x, h);
      }
      else {

      g.setColor(Color.lightGray);
      g.fillRect(0,0, w,h);

        g.setColor(Color.white);
      g.drawLine(0,0, w,0);
      g.drawLine(0,0, 0,h);

      g.setColor(Color.darkGray);
      g.drawLine(0,h-1,w-1,h-1);
      g.drawLine(w-1,0, w-1,h-1);

      g.setColor(Color.darkGray);
      for (int i=1; i<panel.columnRects.length; i++)
        g.drawLine(panel.columnRects[i].x, 0, panel.columnRects[i].x, h);
      }

      g.getClip();
      fm = g.getFontMetrics();


      g.setColor(Color.black);

      // Each title is clipped to its column and centred in it, with the baseline 4 pixels above
      // the bottom. A 60-pixel title in a 179-pixel column starting at 0 is drawn at x 59.
      Rectangle r = new Rectangle(0,0,0,h);
      int i=0;
      for (i=0; i<panel.columnRects.length; i++) {
        r.width = panel.columnRects[i].width;
        g.setClip(r);
        g.clipRect(r.x,r.y, r.width, r.height);
        g.drawString(panel.columnNames[i], (int)(r.x+r.width/2.0 - fm.stringWidth(panel.columnNames[i])/2.0), r.y+r.height - 4);
        r.x += panel.columnRects[i].width;
      }
    }
  } // class HeaderComponent

} // class SplitPanel class

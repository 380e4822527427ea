/*
 * Builds a dialog for editing one currency or security: its current rate relative to a chosen view
 * currency, its dated history of snapshots, and, for a security (type code 1), its stock splits.
 * Prices are shown in the view currency but stored as inverse rates against the base currency, so
 * display and editing both convert through the base, using the rate on each snapshot's date. Every
 * button handler first calls finishCurrentEdits, which saves the top rate field and the view
 * currency tag and stops any open cell editor so pending text reaches the table models. Edits set
 * the shared wereChanges flag, and goneAway acts on it by re-sorting the data and notifying
 * currency table listeners.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.EditingCellEditor;
import com.pelnovia.awt.EditingTable;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The dialog is its own ActionListener for the done, edit, split and currency-choice controls; the
 * history buttons use MDActions instead.
 */
public class CurrHistoryWindow
extends SecondaryDialog
implements ActionListener
{
  /**
   * Each key joins an MDAction to the input map and action map entries made in setupHistoryTable,
   * so the Delete and Insert keys reach the same handlers as the buttons.
   */
  static private final String DELETE_ACTION_KEY = "delete";
  static private final String INSERT_ACTION_KEY = "insert";

  /**
   * Set by an identity comparison with the base type; when true, HistTableModel makes every
   * history cell read-only.
   */
  private boolean
    isBaseCurrency = false;

  private HistTableModel
    histModel;
  private JTable
    histTable;
  private JRateField
    histRateField;
  private JDateField
    histDateField;
  private JRateField
    dailyHighField,
    dailyLowField;
  private JTextField
    dailyVolumeField;
  /**
   * These are built in the constructor before setupHistoryTable runs, because that method puts
   * them in the table's action map.
   */
  private final MDAction
    _delHistAction,
    _newHistAction;
  private CurrencyModel
    currModel;
  private JComboBox
    currencyChoice;
  private JRateField
    rateField;
  private JButton
    newSplitButton,
    delSplitButton,
    doneButton,
    editCurrButton;
  /**
   * Each stays null until its column is set up; the volume, high and low editors exist only for
   * securities, so finishCurrentEdits checks each one for null.
   */
  private DefaultCellEditor
    rateEditor = null,
    dateEditor = null,
    dlEditor = null,
      dhEditor = null,
    dvEditor = null;
  private JTable
    splitTable;
  private SplitTableModel
    splitModel;
  private JDateField
    splitDateField;
  private JRateField
    splitRateField;
  /**
   * Created only for securities and null otherwise.
   */
  private DefaultCellEditor
    splitDateEditor = null,
    splitRatioEditor = null;
  private ResourceBundle
    resources;
  /**
   * Assigned in setupHistoryTable and then used by the split date field and both table models, so
   * it has to be set before any of them is used.
   */
  private CustomDateFormat
    dateFormat;
  private CurrencyType
    currencyType;
  /**
   * Starts from the currency's "relative_to_currid" tag or falls back to the base type;
   * finishCurrentEdits writes it back to that tag.
   */
  private CurrencyType
    viewCurr; //the currency that we're seeing things relative to
  private CurrencyTable
    currencyTable;
  /**
   * Read once when the dialog is built; every new snapshot or split gets this date, however long
   * the dialog stays open.
   */
  private final int today = Util.getStrippedDateInt();
  /**
   * Decimal separator from user preferences, used by every rate field and for formatting and
   * parsing numbers.
   */
  private char
    dec;
  private PelnoviaGUI
    mdGUI;
  /**
   * Set by any change to the currency's rate, tag, snapshots or splits; goneAway only sorts and
   * fires the modified event when it is true.
   */
  private boolean
    wereChanges = false;
  private Frame
    _parentFrame;

  public CurrHistoryWindow(CurrencyTable currencyTable,
			   CurrencyType currencyType,
			   PelnoviaGUI mdGUI, Frame parent)
  {
    super (mdGUI, parent,
	   mdGUI.getStr ("curr_hist_title"), true);

    _parentFrame = parent;
    this.currencyTable = currencyTable;
    this.currencyType = currencyType;
    isBaseCurrency = (currencyType == currencyTable.getBaseType ());
    this.mdGUI = mdGUI;
    resources = mdGUI.getResources ();

    UserPreferences prefs =
      mdGUI.getMain ().getPreferences ();
    dec = prefs.getDecimalChar ();

    editCurrButton = new JButton (resources.getString ("edit..."));
    doneButton = new JButton (resources.getString ("done"));

    _newHistAction = new MDAction(mdGUI, "curr_new", INSERT_ACTION_KEY, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newHistButtonPressed();
      }
    });
    _delHistAction = new MDAction(mdGUI, "curr_del", DELETE_ACTION_KEY, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delHistButtonPressed();
      }
    });
    MDAction clearHistAction = new MDAction(mdGUI, "clear", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearHistButtonPressed();
      }
    });

    MDAction importHistAction = new MDAction(mdGUI, "import_data...", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
       importHistButtonPressed();
      }
    });
    JButton newHistButton = new JButton(_newHistAction);
    JButton delHistButton = new JButton(_delHistAction);
    JButton clearHistButton = new JButton(clearHistAction);
    JButton importHistButton = new JButton(importHistAction);
    newSplitButton = new JButton (resources.getString ("curr_new"));
    delSplitButton = new JButton (resources.getString ("curr_del"));

    JLabel currNameLabel = new JLabel (currencyType.getName (), SwingConstants.LEFT);

    // The choice lists only currencies whose type code is 0, so securities (type code 1 in
    // isSecurity) can't be picked as the view currency.
    currModel = new CurrencyModel (
      currencyTable,
      new CurrencySearch () {
	public boolean matches (CurrencyType curr) {
	  return (curr.getCurrencyType () == 0);
	}
      });
      currencyChoice = new JComboBox<>(currModel);

      // get the preferred relative currency
      String relativeCurrID =
      currencyType.getTag ("relative_to_currid");
      if (relativeCurrID != null) {
	viewCurr = currencyTable.getCurrencyByIDString (relativeCurrID);
      }
      // Covers both a missing tag and an ID that the lookup doesn't resolve.
      if (viewCurr == null) {
	viewCurr = currencyTable.getBaseType ();
      }
      // The item is selected before the listener is added, so building the dialog doesn't run
      // currencyChoiceSelected and its finishCurrentEdits.
      currencyChoice.setSelectedItem (viewCurr);
      currencyChoice.addActionListener (this);

      rateField = new JRateField (12, dec);
      rateField.setShortRatesEnabled (true);
      // The top field shows the current rate as a price in the view currency.
      rateField.setValue (CurrencyUtil.getUserRate (currencyType,
                                                    viewCurr));

      // This has to run after the two MDActions exist and before the split date field is built,
      // since it sets dateFormat.
      setupHistoryTable ();

      // Only securities get a split table and its editors.
      if (isSecurity ()) {
	splitModel = new SplitTableModel ();
	splitTable = new JTable (splitModel);
	splitTable.setRowSelectionAllowed (true);
	splitTable.setColumnSelectionAllowed (false);
	splitTable.setSelectionMode
          (ListSelectionModel.SINGLE_SELECTION);

	TableColumn column0 = splitTable.getColumnModel ().getColumn (0);
	splitDateField = new JDateField (dateFormat);
	splitDateField.setBorder (null);
        splitDateField.setMinimumSize(new Dimension(splitDateField.getMinimumSize().width, 30));
	splitDateEditor = new DefaultCellEditor (splitDateField);
	splitDateEditor.setClickCountToStart (1);

	column0.setCellEditor (splitDateEditor);

	TableColumn column1 = splitTable.getColumnModel ().getColumn (1);
	splitRateField = new JRateField (dec);
	splitRateField.setBorder (null);
        splitRateField.setMinimumSize(new Dimension(splitRateField.getMinimumSize().width, 30));
	splitRatioEditor = new DefaultCellEditor (splitRateField);
	splitRatioEditor.setClickCountToStart (1);

	column1.setCellEditor (splitRatioEditor);
      }

      GridBagLayout gridbag = new GridBagLayout ();
      JPanel p = new JPanel (gridbag);
      JPanel histBtnP = new JPanel (gridbag);
      JPanel splitBtnP = new JPanel (gridbag);
      JPanel btnPanel = new JPanel (gridbag);

      p.setBorder (new EmptyBorder (10, 10, 10, 5));

      // y moves down one row after the last component of each row is added.
      String currNmKey = isSecurity ()
        ? "sec_name" : "currency_name";
      int x = 0;
      int y = 0;
      p.add (new JLabel (resources.getString (currNmKey) + ":",
                         SwingConstants.RIGHT),
             AwtUtil.getConstraints
             (x, y, 1, 0, 1, 1, true, true, 6, 6, 4, 6));
      p.add (currNameLabel, AwtUtil.getConstraints
             (x + 1, y, 1, 0, 1, 1, true, true, 6, 0, 4, 0));
      p.add(editCurrButton, AwtUtil.getConstraints
            (x + 2, y++, 0, 0, 1, 1, false, false, 6, 4, 4, 0));
      p.add (new JLabel (resources.getString ("currency") + ":",
                         SwingConstants.RIGHT),
             AwtUtil.getConstraints
             (x, y, 1, 0, 1, 1, true, true, 0, 6, 4, 6));
      p.add (currencyChoice, AwtUtil.getConstraints
             (x + 1, y++, 1, 0, 2, 1, true, false, 0, 0, 4, 0));

      String rateLabelKey = isSecurity ()
        ? "sec_current_price" : "table_column_rate";

      p.add (new JLabel (resources.getString (rateLabelKey) + ":",
                         SwingConstants.RIGHT),
             AwtUtil.getConstraints
             (x, y, 1, 0, 1, 1, true, true, 0, 6, 4, 6));
      p.add (rateField, AwtUtil.getConstraints
             (x + 1, y++, 1, 0, 2, 1, true, false, 0, 0, 0, 0));

      p.add (new JScrollPane (histTable), AwtUtil.getConstraints
             (x, y, 1, 1, 3, 1, true, true, 10, 4, 0, 0));
      p.add (histBtnP, AwtUtil.getConstraints
             (x + 4, y++, 0, 1, 1, 1, true, true));
      histBtnP.setBorder (new EmptyBorder (10, 10, 0, 5));

      histBtnP.add (newHistButton, GridC.getc().xy(0, 0).fillx());
      histBtnP.add (delHistButton, GridC.getc().xy(0, 1).fillx());
      histBtnP.add (clearHistButton, GridC.getc().xy(0, 2).fillx());
      histBtnP.add (importHistButton, GridC.getc().xy(0, 3).fillx());
      histBtnP.add (Box.createVerticalStrut (10), GridC.getc().xy(0, 4).wy(1.0f));

      if (isSecurity ()) {
        p.add (new JLabel (resources.getString ("curr_splits"),
                           SwingConstants.CENTER),
               AwtUtil.getConstraints
               (x, y++, 1, 0, 3, 1, true, true, 10, 0, 4, 0));
	p.add (new JScrollPane (splitTable), AwtUtil.getConstraints
               (x, y, 1, 0, 3, 1, true, true));
	p.add (splitBtnP, AwtUtil.getConstraints
               (x + 4, y++, 0, 0, 1, 1, true, true));
	splitBtnP.setBorder (new EmptyBorder (0, 10, 0, 5));

	splitBtnP.add (newSplitButton, GridC.getc().xy(0, 0).fillx());
	splitBtnP.add (delSplitButton, GridC.getc().xy(0, 1).fillx());
	splitBtnP.add (Box.createVerticalStrut (15), GridC.getc().xy(0, 2).wy(1.0f));

	// Unlike the history buttons, the split buttons go through actionPerformed.
	newSplitButton.addActionListener (this);
	delSplitButton.addActionListener (this);
      }

      btnPanel.add (doneButton, AwtUtil.getConstraints
                    (1, 0, 1, 0, 1, 1, false, false));

      // An empty label adds a spacer row above the Done button panel.
      p.add (new JLabel (" "), AwtUtil.getConstraints
             (0, y++, 1, 0, 4, 1, true, true));
      p.add (btnPanel, AwtUtil.getConstraints
             (0, y, 1, 0, 5, 1, true, true));

      getContentPane().add (p);

      doneButton.addActionListener (this);
      editCurrButton.addActionListener(this);

      // The dialog's size and location are saved under these preference keys, with 600 by 450 as
      // the default size.
      setRememberSizeLocationKeys ("gui.currency_hist_size",
                                   "gui.currency_hist_location",
                                   new Dimension (600, 450));
  }

  /**
   * Builds the history table, its Delete and Insert key bindings, and one single-click editor and
   * alternating-colour renderer per column; columns 2 to 4 are set up only for securities,
   * matching the five columns HistTableModel has in that case.
   */
  private void setupHistoryTable() {
    histModel = new HistTableModel();
    histTable = new EditingTable(histModel);
    histTable.setRowSelectionAllowed(true);
    histTable.setColumnSelectionAllowed(false);
    histTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
    histTable.setRowHeight(histTable.getRowHeight () + 8);

    histTable.setShowHorizontalLines (false);
    histTable.setShowVerticalLines (true);

    // WHEN_IN_FOCUSED_WINDOW makes Delete and Insert work anywhere in the dialog window, not only
    // while the table has focus.
    histTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0), DELETE_ACTION_KEY);
    histTable.getActionMap().put(DELETE_ACTION_KEY, _delHistAction);
    histTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), INSERT_ACTION_KEY);
    histTable.getActionMap().put(INSERT_ACTION_KEY, _newHistAction);
    TableColumn column0 = histTable.getColumnModel().getColumn(0);
    UserPreferences prefs =
        mdGUI.getMain().getPreferences();

    dateFormat = prefs.getShortDateFormatter();
    histDateField = new JDateField(dateFormat);
    histDateField.setBorder(null);
    dateEditor = new EditingCellEditor(histDateField);
    // A click count of 1 starts editing on the first click instead of the default double click.
    dateEditor.setClickCountToStart(1);
    column0.setCellEditor(dateEditor);
    column0.setCellRenderer(new AlternateBackgroundCellRenderer());


    TableColumn column1 = histTable.getColumnModel().getColumn(1);
    histRateField = new JRateField(dec);
    histRateField.setBorder(null);
    rateEditor = new EditingCellEditor(histRateField);
    rateEditor.setClickCountToStart(1);
    column1.setCellEditor(rateEditor);
    column1.setCellRenderer(new AlternateBackgroundCellRenderer());

    if (isSecurity()) {
      TableColumn column2 = histTable.getColumnModel().getColumn(2);
      dailyVolumeField = new JTextField("");
      dailyVolumeField.setBorder(null);
      dvEditor = new EditingCellEditor(dailyVolumeField);
      dvEditor.setClickCountToStart(1);
      column2.setCellEditor(dvEditor);
      column2.setCellRenderer(new AlternateBackgroundCellRenderer());

      TableColumn column3 = histTable.getColumnModel().getColumn(3);
      dailyHighField = new JRateField(dec);
      dailyHighField.setBorder(null);
      dailyHighField.setMinimumSize(new Dimension(dailyHighField.getMinimumSize().width, 30));
      dhEditor = new EditingCellEditor(dailyHighField);
      dhEditor.setClickCountToStart(1);
      column3.setCellEditor(dhEditor);
      column3.setCellRenderer(new AlternateBackgroundCellRenderer());

      TableColumn column4 = histTable.getColumnModel().getColumn(4);
      dailyLowField = new JRateField(dec);
      dailyLowField.setMinimumSize(new Dimension(dailyLowField.getMinimumSize().width, 30));
      dlEditor = new EditingCellEditor(dailyLowField);
      dlEditor.setClickCountToStart(1);
      column4.setCellEditor(dlEditor);
      column4.setCellRenderer(new AlternateBackgroundCellRenderer());
    }
  }

  /**
   * Saves the top rate field as the currency's user rate. The price is first moved to the base
   * currency, then inverted. For example, 2.0 entered with the base as view gives a stored rate of
   * 0.5; with a view currency whose rate to base is 3, it gives 6 and then 1/6. The method also
   * saves the view currency tag and then stops every open cell editor.
   */
  private void finishCurrentEdits () {
    double oldRate = currencyType.getUserRate ();
    double currRate = rateField.getValue ();
    if (currRate == 0) {
      // A zero price would make 1/currRate infinite, so it is raised to .0001, which stores a rate
      // of 10000.
      currRate = .0001; // allow very low bound
    }
    if (!viewCurr.equals (currencyTable.getBaseType ())) {
      // currency is not based off the base currency so mult by getting
      // us the rate of the base currency
      double viewRateMult = CurrencyUtil.getUserRate
        (viewCurr, currencyTable.getBaseType ());
      currRate *= viewRateMult;
    }
    double newRate = (1 / currRate);
    // The doubles are compared exactly, so only a real change marks the dialog as changed.
    if (newRate != oldRate) {
      currencyType.setUserRate (1 / currRate);
      wereChanges = true;
    }
    String oldCurrencyID =
      currencyType.getTag ("relative_to_currid");
    String newCurrencyID = viewCurr.getIDString ();
    // The old tag can be null the first time; equals(null) is false, so the tag is written then.
    if (!newCurrencyID.equals (oldCurrencyID)) {
      currencyType.setTag ("relative_to_currid", newCurrencyID);
      wereChanges = true;
    }
    // Stopping the editors commits their text through the models' setValueAt. Because this happens
    // before callers such as currencyChoiceSelected change viewCurr, pending cells are converted
    // with the old view currency.
    if (dateEditor != null) { dateEditor.stopCellEditing (); }
    if (rateEditor != null) { rateEditor.stopCellEditing (); }
    if (dlEditor != null) { dlEditor.stopCellEditing (); }
    if (dhEditor != null) { dhEditor.stopCellEditing (); }
    if (dvEditor != null) { dvEditor.stopCellEditing (); }
    if (splitDateEditor != null) { splitDateEditor.stopCellEditing (); }
    if (splitRatioEditor != null) { splitRatioEditor.stopCellEditing (); }
  }

  /**
   * Adds a snapshot for today using the user rate that finishCurrentEdits just saved, then sorts
   * so row indices follow snapshot order. The whole table is refreshed because the new row can
   * land at any position.
   */
  private void newHistButtonPressed () {
    finishCurrentEdits ();
    currencyType.addSnapshotInt (today, currencyType.getUserRate ());
    wereChanges = true;
    currencyType.sortSnapshots ();
    histModel.fireTableDataChanged();
  }

  private void delHistButtonPressed () {
    finishCurrentEdits ();
    int selRow = histTable.getSelectedRow();
    // Beeps instead of deleting when no row is selected (index -1) or the index is beyond the
    // snapshot list.
    if (selRow < 0 || selRow >= currencyType.getSnapshotCount ()) {
      getToolkit().beep ();
    } else {
      currencyType.removeSnapshot (selRow);
      wereChanges = true;
      histModel.fireTableRowsDeleted(selRow, selRow);
    }
  }

  private void clearHistButtonPressed() {
    finishCurrentEdits();
    int selRow;
    // Rows are removed from the last index down, so each removal leaves the indices of the rows
    // still to be removed unchanged.
    for (selRow = histModel.getRowCount() - 1; selRow >= 0; selRow--) {
      currencyType.removeSnapshot(selRow);
    }
    wereChanges = true;
    histModel.fireTableDataChanged();
  }

  /**
   * Opens the import dialog for this currency and reads its success flag once setVisible returns;
   * the table is refreshed and marked changed only on success.
   */
  private void importHistButtonPressed() {
    finishCurrentEdits();
    ImportCurrHistoryWindow histDlg = new ImportCurrHistoryWindow(currencyType, _parentFrame, mdGUI.getCurrentAccount(), mdGUI);
    histDlg.setVisible(true);
    if (histDlg.getImportSuccess()) {
      wereChanges = true;
      histModel.fireTableDataChanged();
    }
  }

  /**
   * Edits are saved under the old view currency first; then the top field and every table price
   * are shown again relative to the new one.
   */
  private void currencyChoiceSelected () {
    finishCurrentEdits ();
    viewCurr = (CurrencyType)currencyChoice.getSelectedItem ();
    rateField.setValue (CurrencyUtil.getUserRate
                        (currencyType, viewCurr));
    histModel.fireTableDataChanged ();
  }

  /**
   * Adds a split dated today; splits are not sorted here, only in goneAway.
   */
  private void newSplitButtonPressed () {
    finishCurrentEdits ();
    currencyType.addStockSplitInt (today, 1, 1, 1);
    wereChanges = true;
    splitModel.fireTableDataChanged ();
  }

  /**
   * Same bounds check and beep as for history rows, but on the split list.
   */
  private void delSplitButtonPressed () {
    finishCurrentEdits ();
    int selRow = splitTable.getSelectedRow ();
    if (selRow < 0 ||
        selRow >= currencyType.getStockSplitCount ()) {
      getToolkit ().beep ();
    } else {
      currencyType.removeStockSplit (selRow);
      wereChanges = true;
      splitModel.fireTableRowsDeleted (selRow, selRow);
    }
  }

  /**
   * Shows the edit panel in a generic dialog; an option value of 2 returns without calling
   * saveCurrency, and any other value saves.
   */
  private void editCurrencyButtonPressed () {
    CurrInfoPanel cip =
      new CurrInfoPanel (mdGUI.getMain (), currencyType);
    String editTitleKey = (isSecurity () ?
                           "sec_edit_security" : "edit_currency_win_title");
    int option = GenericDialog.showDialog (resources.getString (editTitleKey),
                                           cip, 3, this,
                                           resources);
    if (option == 2) {
      return;
    }
    cip.saveCurrency ();
  }

  private void doneButtonPressed () {
    goAway ();
  }

  /**
   * Type code 1 marks a security; it decides the split table, the extra history columns and
   * several labels.
   */
  private boolean isSecurity () {
    return (currencyType.getCurrencyType () == 1);
  }

  /**
   * Pending edits are saved before the superclass decides on closing, so closing the window keeps
   * what was typed.
   */
  public boolean goingAway () {
    finishCurrentEdits ();
    return super.goingAway ();
  }

  /**
   * Runs after the dialog closes. Edited dates can leave snapshots or splits out of order, so both
   * lists are sorted before listeners are told the table changed; currModel.goneAway runs in every
   * case.
   */
  public void goneAway () {
    if (wereChanges) {
      currencyType.sortStockSplits ();
      currencyType.sortSnapshots ();
      currencyTable.fireCurrencyTableModified ();
    }
    currModel.goneAway ();
  }

  /**
   * Dispatches by event source; any source not listed only produces an info message.
   */
  public void actionPerformed (ActionEvent evt) {
    Object src = evt.getSource();
    if (src == newSplitButton) {
      newSplitButtonPressed ();
    } else if (src == delSplitButton) {
      delSplitButtonPressed ();
    } else if (src == doneButton) {
      doneButtonPressed ();
    } else if (src == currencyChoice) {
      currencyChoiceSelected ();
    } else if (src == editCurrButton) {
      editCurrencyButtonPressed ();
    } else {
      mdGUI.showInfoMessage ("unknown action from: " + src);
    }
  }

  /**
   * Exposes the currency's snapshots as rows by index. The column set is fixed when the model is
   * built: date, price, volume, high and low for a security, or date and rate otherwise.
   */
  class HistTableModel
  extends AbstractTableModel
  {
    String[] colNames;

    public HistTableModel () {
      if (isSecurity ()) {
        colNames = new String[] {
          resources.getString ("table_column_date"),
          resources.getString ("sec_price"),
          resources.getString ("sec_vol"),
          resources.getString ("sec_dayhigh"),
          resources.getString ("sec_daylow")
        };
      } else {
        colNames = new String[] {
          resources.getString ("table_column_date"),
          resources.getString ("table_column_rate")
        };
      }
    }

    public String getColumnName (int col) {
      return colNames[col];
    }

    public int getRowCount () {
      return currencyType.getSnapshotCount();
    }

    public int getColumnCount () {
      return colNames.length;
    }

    /**
     * Every cell is editable except for the base currency, whose rates are not edited here.
     */
    public boolean isCellEditable (int row, int col) {
      return !isBaseCurrency;
    }

    /**
     * An empty string is shown when there is no snapshot at that row.
     */
    public Object getValueAt (int row, int column) {
      CurrencyType.Snapshot snapshot = currencyType.getSnapshot(row);
      if (snapshot == null) {
        return "";
      }
      switch (column) {
        case 0:
          return dateFormat.format(snapshot.getDateInt());
        case 1:
          return displayPriceToUser(snapshot.getUserRate(), snapshot.getDateInt());
        case 2:
          return String.valueOf(snapshot.getDailyVolume());
        case 3:
          return displayPriceToUser(snapshot.getUserDailyHigh(), snapshot.getDateInt());
        case 4:
          return displayPriceToUser(snapshot.getUserDailyLow(), snapshot.getDateInt());
      }
      return "";
    }

    /**
     * Converts a stored rate into a price in the view currency, using the view currency's rate on
     * the snapshot's date. For a value safeRate leaves unchanged: rate 0.5 with the base as view
     * shows 2; with a view rate of 4 it becomes 2, which shows 0.5. The text is then formatted
     * with the view currency's decimal places as a minimum.
     */
    private String displayPriceToUser(double rawRate, int dateInt) {
      double rate = Util.safeRate(rawRate);
      if (!viewCurr.equals(currencyTable.getBaseType())) {
        // we're not relative to the base, so determine the rate of the
        // base currency multiplied by our rate

        double currRate =
            CurrencyUtil.getUserRate(viewCurr, currencyTable.getBaseType(), dateInt);
        rate *= currRate;
      }
      return StringUtils.formatMinDecimals(StringUtils.formatRate(1 / rate, dec), dec, viewCurr.getDecimalPlaces());
    }

    /**
     * The reverse of displayPriceToUser: a price of 2 with the base as view gives a stored rate of
     * 0.5. Unlike finishCurrentEdits, it uses the view rate on the snapshot's own date.
     */
    private double getRateFromPrice(double userPrice, int dateInt) {
      double rate = Util.safeRate(userPrice);
      if (!viewCurr.equals(currencyTable.getBaseType())) {
        // we're not relative to the base, so determine the rate of the
        // base currency multiplied by our rate

        double currRate = CurrencyUtil.getUserRate(viewCurr, currencyTable.getBaseType(), dateInt);
        rate *= currRate;
      }
      return 1 / Util.safeRate(rate);
    }

    /**
     * aValue is ignored; each column reads the editor field set up for it in setupHistoryTable, so
     * a column's editor and the field read here must stay paired.
     */
    public void setValueAt(Object aValue, int row, int column) {
      CurrencyType.Snapshot snapshot = currencyType.getSnapshot(row);
      double oldRate, newRate;
      switch (column) {
        case 0: // date
          int oldDate = snapshot.getDateInt();
          // The editor's date has its time removed and is then turned into the int date form that
          // snapshots store.
          int newDate = Util.convertLongDateToInt(
                  Util.stripTimeFromDate(histDateField.getDate()).getTime());
          if (newDate != oldDate) {
            snapshot.setDateInt(newDate);
            wereChanges = true;
          }
          break;
        case 1: // price
          oldRate = snapshot.getUserRate();
          newRate = getRateFromPrice(histRateField.getValue(), snapshot.getDateInt());
          if (newRate != oldRate) {
            snapshot.setUserRate (newRate);
            wereChanges = true;
          }
          if (row == getRowCount() - 1) {
          }
          break;
        case 2: // volume
          // If the stripped text doesn't parse as a long (Long.parseLong throws on empty text, for
          // example), the field beeps and the old volume is kept.
          try {
            long oldVol = snapshot.getDailyVolume();
            long newVol = Long.parseLong
                    (StringUtils.stripNonNumbers(dailyVolumeField.getText(), dec));
            if (newVol != oldVol) {
              snapshot.setDailyVolume(newVol);
              wereChanges = true;
            }
          } catch (Exception e) {
            getToolkit().beep();
          }
          break;
        case 3: // daily high
          double oldHigh = snapshot.getUserDailyHigh();
          double newHigh = getRateFromPrice(dailyHighField.getValue(), snapshot.getDateInt());
          if (newHigh != oldHigh) {
            snapshot.setUserDailyHigh(newHigh);
            wereChanges = true;
          }
          break;
        case 4: // low
          double oldLow = snapshot.getUserDailyLow();
          double newLow = getRateFromPrice(dailyLowField.getValue(), snapshot.getDateInt());
          if (newLow != oldLow) {
            snapshot.setUserDailyLow(newLow);
            wereChanges = true;
          }
          break;
      } // switch (column)
      // The cell is refreshed even when nothing changed, so rejected input shows the stored value
      // again.
      histModel.fireTableCellUpdated (row, column);
    } // setValueAt()

  } // class HistTableModel


  /**
   * Exposes the currency's stock splits as rows by index; it is built only for securities, and
   * every cell can be edited.
   */
  class SplitTableModel
    extends AbstractTableModel
  {
    String[] colNames;

    public SplitTableModel () {
      colNames = new String[] {
	resources.getString ("table_column_date"),
	resources.getString ("table_column_splitratio")
      };
    }

    public String getColumnName (int col) {
      return colNames[col];
    }

    public int getRowCount () {
      return currencyType.getStockSplitCount ();
    }

    public int getColumnCount () {
      return colNames.length;
    }

    public boolean isCellEditable (int row, int col) {
      return true;
    }

    public Object getValueAt (int row, int column) {
      CurrencyType.StockSplit split =
	currencyType.getStockSplit (row);
      if (split == null) {
	return "";
      }
      switch (column) {
      case 0:
	// Split dates are stored as long milliseconds and wrapped in a Date, unlike the int dates of
	// snapshots.
	return dateFormat.format (new Date (split.getDate ()));
      case 1:
	return StringUtils.formatRate
          (split.getSplitRatio (), dec);
      }
      return "";
    }

    /**
     * Like the history model, this reads the split editors' fields directly and ignores aValue.
     */
    public void setValueAt (Object aValue, int row, int column) {
      CurrencyType.StockSplit split =
	currencyType.getStockSplit (row);
      long oldDate, newDate;
      double oldRatio, newRatio;
      switch (column) {
      case 0: // date
	oldDate = split.getDate ();
	newDate = Util.stripTimeFromDate
          (splitDateField.getDate ()).getTime ();
	if (newDate != oldDate) {
	  split.setDate (newDate);
	  wereChanges = true;
	}
	break;
      case 1: // ratio
	oldRatio = split.getSplitRatio ();
	// The ratio is stored exactly as entered, with no currency conversion.
	newRatio = splitRateField.getValue ();
	if (newRatio != oldRatio) {
	  split.setSplitRatio (newRatio);
	  wereChanges = true;
	}
	break;
      } // switch (column)
      splitModel.fireTableCellUpdated (row, column);
    } // setValueAt()

  } // class SplitTableModel

  /**
   * Alternates the background of unselected rows between the two home page colours; selected rows
   * keep the selection colour set by the superclass.
   */
  private class AlternateBackgroundCellRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // DefaultTableCellRenderer returns itself, so calling setBackground on this renderer changes
      // the component being returned.
      JComponent result = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The single renderer component is reused for every cell, so the background has to be set on
      // each call or one row's colour would carry over to the next.
      if (!isSelected) {
        if (row % 2 == 0) {
          setBackground(mdGUI.getColors().homePageBG);
        } else {
          setBackground(mdGUI.getColors().homePageAltBG);
        }
      }
      return result;
    }
  }
} // class CurrHistoryWindow

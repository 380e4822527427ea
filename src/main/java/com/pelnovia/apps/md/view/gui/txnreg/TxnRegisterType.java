package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.SwingUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A type of register (e.g. account register,  security register, investment register) that
 * the txnRegister table knows how to display.  Note that this is the function of the register,
 * not the specifics of one register.
 */
public class TxnRegisterType {

  // -------------------
  // Static variables/functions
  // -------------------

  private static Color lineColor=new Color(14277081);

  /** Alignment options for rendering text on the register */
  public static final byte ALIGN_RIGHT = 0;
  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_CENTER = 2;
  
  public String[][] rowIDs=null;

  
  protected Image clearedIcon=null;
  protected Image reconcilingIcon=null;
  protected Image onlineTxnIcon=null;
  protected Image newTxnIcon=null;
  protected Image splitTxnIcon=null;
  
  /** The distance between icons within one cell */
  private static final int ICON_SHIFT=10;

  // -------------------
  // Instance variables 
  // -------------------
  /** The labels to use in each column, for each row **/
  private String[][] rowLabels=null;

  
  protected MDColors colors = null;

  private CustomDateFormat dateFmt;

  /** Indicates whether to show full account paths in the register */
  private boolean showFullAcctPath=false;
  
  /** Label placed before # in split txn column */
  private String splitLabel1="";
  
  /** Label placed after # in split txn column */
  private String splitLabel2="";
  
  /** The decimal character */
  protected char dec='.';
  
  /** The decimal character that is not in use */
  protected char otherDec=',';
  PelnoviaGUI mdGUI;

  /** The labels to use for each row ID */
  private String[][] rowNames;

  /**
   * Indicates whether this register deals with global transactions, or with transactions
   * that are within accounts that appear elsewhere in the full account list.
   */
  private boolean affectsGlobalTxns=true;

  /**
   * Indicates whether we're on a single-transaction view and the columns should be
   * adjusted accordingly.
   */
  private boolean singleTxnMode = false;
  
  private boolean suppressDateColumn;
  private boolean schedulingMode=false;

  protected String decreaseKey = "table_column_decrease";
  protected String increaseKey = "table_column_increase";
  



  /**
   * Created on first use by getTxnEditor and kept for the life of this register type.
   */
  private RegSplitTxnEditor splitTxnEditor;
  private RegParentTxnEditor parentTxnEditor;

  private String colPrefID="none";


  // --------------------
  // Constructors
  // --------------------

  public TxnRegisterType(PelnoviaGUI mdGUI) {
    this.mdGUI=mdGUI;

    dateFmt = mdGUI.getPreferences().getShortDateFormatter();
    
    // Two parallel rows of column IDs, one per register line; a null marks a cell left empty on
    // the second line. getNumColumns counts only row 0, so both rows are read with that width.
    rowIDs=new String[2][];
    rowIDs[0]=new String[] { 
        "table_column_date", "table_column_checknum", "table_column_description", "category", "table_column_clearedchar", 
        "table_column_decrease", "table_column_increase", "table_column_balance"
    };
    rowIDs[1]=new String[] { 
        "table_column_taxdate", null, "table_column_memo", "table_column_tags", null, 
        "table_column_rate", "foreign_amt", null
    };
    
    reconcilingIcon=mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_reconciling.png");
    clearedIcon=mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_cleared.png");
    onlineTxnIcon=mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_online.png");
    newTxnIcon=mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_new.png");
    splitTxnIcon=mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/txn_status_split.png");
    // This runs overridable methods (getRowsPerTxn, getNumColumns, getColumnKey) from the
    // constructor, so subclass overrides execute before the subclass's own field initializers.
    preferencesUpdated();
  }

  // --------------------
  // Instance methods
  // --------------------

  public boolean getSingleTxnMode() {
    return singleTxnMode;
  }

  public void setSingleTxnMode(boolean singleTxnMode) {
    this.singleTxnMode = singleTxnMode;
  }

  public boolean isInSchedulingMode()  { return schedulingMode; }
  public void setSchedulingMode(boolean mode) {
    this.schedulingMode=mode;
  }

  public boolean getSuppressDateColumn() {
    return suppressDateColumn;
  }

  public void setSuppressDateColumn(boolean suppressDateColumn) {
    this.suppressDateColumn = suppressDateColumn;
  }

  /**
   * Configures this register (using the supplied register as a template) with whatever
   * information is necessary for this register.
   */
  void configureRegister(TxnRegister reg) {
  }

  /**
   * In general this will return TRUE, which indicates that this register will display
   * transactions that are global (and that change will affect the Java global txn listener).
   * However, when the register is really displaying transactions just within one account,
   * and that account is listed separately in the main acct panel, then this will return
   * FALSE to prevent any issues of double-undoes for this transaction.
   */
  public boolean affectsGlobalTxns() { return affectsGlobalTxns; }
  public void setAffectsGlobalTxns(boolean affectsThem) {
    affectsGlobalTxns=affectsThem;
  }

  public boolean getAutoRecordTxns() { return false; } 

  public boolean enableOnlineReconcilation() { return false; }

  public boolean restoreScrollPosition() { return true; }

  /**
   * This returns TRUE if the ColumnCommand with the supplied commID
   * can apply to everything that this register type will display.
   */
  public boolean allowsBatchChanges(String commID) { return true; }

  /**
   * Whether single-line mode is allowed
   */
  public boolean canDoSingleLineMode() { return true; }

  /**
   * By default, passes the delete to the undo manager.
   * Subclasses can override this to do something else.
   */
  public void deleteTxns(AbstractTxn[] txns) {
    mdGUI.getUndoManager().deleteTxns(txns);
  }

  /**
   * Deletes one transaction, as deleteTxns does.
   */
  public void deleteTxn(AbstractTxn txn) {
    deleteTxns(new AbstractTxn[] { txn });
  }


  /**
   * Whether transactions dated in the future should be highlighted.  For register types
   * that only display transactions that have already occurred (e.g. security register),
   * return FALSE.
   */
  public boolean getHighlightsFutureTxns() { return true;  }


  
  
  /**
   * Sets the column IDs for the register to be appropriate for the specific account type
   * passed in.  Subclasses will probably override this method to handle related accounts
   * such as Investment accounts or Security accounts.
   */
  public void setColumnIDsForAcct(Account acct) {
    String decreaseColID = "table_column_decrease";
    String increaseColID = "table_column_increase";
    switch (acct.getAccountType()) {
      case Account.ACCOUNT_TYPE_BANK:
        decreaseColID = "txn_debit";
        increaseColID = "txn_credit";
        break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        decreaseColID = "table_column_cc_charge";
        increaseColID = "table_column_cc_pmt";
        break;
      case Account.ACCOUNT_TYPE_INCOME:
        // the increase and decrease columns are swapped for this account type
        increaseColID = "table_column_decrease";
        decreaseColID = "table_column_increase";
        break;
    }
    // Account types not listed keep the generic decrease and increase IDs.
    setAmountColumnIDs(decreaseColID, increaseColID);
  }
  
  public synchronized void setAmountColumnIDs(String decreaseColID, String increaseColID) {
    decreaseKey = decreaseColID;
    increaseKey = increaseColID;
    // The cached labels in rowNames depend on these keys, so they are rebuilt at once.
    preferencesUpdated();
  }
  
  public String getDecreaseColumnLabel() {
    return decreaseKey;
  }
  
  public String getIncreaseColumnLabel() {
    return increaseKey;
  }


  

  /**
   * Indicates whether the data in the register can be edited.  
   * By default this is TRUE, but in some situations
   * it can be set to FALSE.
   */
  public boolean isEditable() {return true; }


  public boolean clickTogglesTxnStatus() { return false; }


  /**
   * Returns a new, automatic transaction for the account of the last transaction.
   * This defaults to a blank ParentTxn dated with the last entered transaction date;
   * subclasses can override this method to return a transaction based on what
   * the user is currently typing
   */
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    // lastTxn must not be null; only its account is used, and both dates come from the last date
    // entered in AccountDetailPanel.
    return new ParentTxn(AccountDetailPanel.lastTxnDate, AccountDetailPanel.lastTxnDate, System.currentTimeMillis(), "", lastTxn.getAccount(),
                         "", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
  }

  /**
   * Returns the number of rows used per transaction.  For instance, on investment
   * registers two rows will be used per register (one for cash-impact valued at
   * bank amount, and one for unit-value).
   */
  public int getRowsPerTxn() { return 2; }

  // -------------------
  // Interpreting Registers
  // -------------------

  /** 
   * Returns the number of columns that will appear in the register.
   * This accounts for the value of suppressDateColumn.
   */
  public int getNumColumns() {
    // Each of the two flags removes one column; with rowIDs[0] holding eight IDs, both set gives
    // six.
    int offset = 0;
    if (getSuppressDateColumn()) { offset++; }
    if (getSingleTxnMode()) { offset++; }
    return rowIDs[0].length-offset;
  }


  /**
   * Returns the column ID key for the given row and column, or "?" if
   * the position is out of range.
   */
  public String getColumnKey(int row, int column) {
    // if the date column is suppressed, then we bump up
    // the column number by one
    if (suppressDateColumn) { column++; }
    // Row 0, columns 5 and 6 (after the date shift) always come from the account-specific amount
    // keys rather than rowIDs, so setAmountColumnIDs can relabel them.
    if (row==0 && column==5) return decreaseKey;
    if (row==0 && column==6) return increaseKey;
    if (row<0 || row>=rowIDs.length) return "?";
    if (column<0 || column>=rowIDs[row].length) return "?";
    // Null entries in rowIDs are returned as null, not "?"; preferencesUpdated leaves their labels
    // null.
    return rowIDs[row][column];
  }
  
  public synchronized String getColumnLabel(int row, int column) {
    if (rowNames==null) return "?";
    if (row<0 || row>=rowNames.length) return "?";
    if (column<0 || column>=rowNames[row].length) return "?";
    return rowNames[row][column];
  }


  /**
   * Returns a transaction editor for the supplied Txn and this register.
   * For most registers, this supports only full-transaction editing.
   * However, for more complex registers (e.g. Investment registers, and
   * any register that can deal with registers within itself) this
   * method will have to do more.
   */
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    // A null transaction gets no editor.
    if (txn==null)
      return null;

    // One editor of each kind is created lazily and reused for every later transaction; each is
    // built with the account of the first transaction that needed it.
    if (txn instanceof SplitTxn) {
      if (splitTxnEditor==null)
        splitTxnEditor = new RegSplitTxnEditor(mdGUI, txn.getAccount());
      return splitTxnEditor;
    } else {
      if (parentTxnEditor==null)
        parentTxnEditor = new RegParentTxnEditor(mdGUI, txn.getAccount());
      return parentTxnEditor;
    }
  }


  /**
   * This method is called during register initialization, and can
   * also be called anytime the user changes their preferences to
   * update the drawing and behavior of the register.  The retrieval
   * of ColumnLabels, etc. takes a significant chunk of processing
   * time that should be avoided during normal use of the register.
   */
  public void preferencesUpdated() {

    colors = mdGUI.getColors();
    UserPreferences prefs = mdGUI.getPreferences();


    splitLabel1=mdGUI.getStr("split_label1");
    splitLabel2=mdGUI.getStr("split_label2");

    showFullAcctPath=prefs.getBoolSetting("show_full_account_path", true);

  	// fetch a decimal and get the other character
    dec=prefs.getDecimalChar();
    // Whichever of comma and period is not the decimal character; any other decimal character
    // gives a comma.
    otherDec=(dec==',' ? '.' : ',');
    
    // since this fetches all the column names and stores
    // them in an array for each row, it's better to load
    // it all right now and keep it in memory
    String[][] tmpNames = new String[getRowsPerTxn()][];
    // Labels are filled into a new array and assigned to rowNames only when complete.
    for(int i=0; i<tmpNames.length; i++) {
      tmpNames[i] = new String[getNumColumns()];
      for(int j=0; j<tmpNames[i].length; j++) {
        String colID = getColumnKey(i,j);
        // IDs with no entry (the null cells) leave their label null.
        if (colID != null) {
          tmpNames[i][j] = mdGUI.getStr(colID);
        }
      }
    }
    rowNames = tmpNames;
  }
  
  public void storePreferences() {
    // by default, do nothing
  }

  /**
   * By default we give the amount fields more space (particularly the balance).
   * They can override this method to create more or less than this when
   * rendering the 'preview' panel below the register.
   */
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    // The index is shifted so the cases always refer to the layout with the date column present;
    // the other width and weight methods do the same.
    if (suppressDateColumn) { col++; }
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return info.currencyWidth;
      case 4: return 18;
      case 5: return info.currencyWidth;
      case 6: return info.currencyWidth;
      case 7: return info.currencyWidth;
      default: return 20;
    }
  }

  public int getColMinWidth(RegisterInfo info, int col) {
    if (suppressDateColumn) { col++; }
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return info.currencyWidth;
      case 4: return 15;
      case 5: return info.currencyWidth;
      case 6: return info.currencyWidth;
      default: return 20;
    }
  }

  public int getColPreferredWidth(RegisterInfo info, int col) {
    if (suppressDateColumn) { col++; }
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return info.currencyWidth;
      case 2: return 400;
      case 3: return 200;
      case 4: return 15;
      case 5: return info.currencyWidth;
      case 6: return info.currencyWidth;
      default: return 100;
    }
  }

  /*
   * Set the column weight for new table columns
   */
  public float getColResizeWeight(int col) {
    if (suppressDateColumn) { col++; }
    switch(col) {
      case 2: return 2;
      case 3: return 1;
    }
    return 0;
  }

  /**
   * Converts the column's Model ID (used internally) to its View ID,
   * (which is the location on-screen). This method corrects for 
   * whether we're skipping the date column.
   */
  public int columnModelToView(int col) {
    // Model columns not listed stay -1. When the date column is suppressed every mapped view index
    // moves down one, so the date's view 0 becomes -1.
    int viewCol=-1;
    switch (col) {
      case 0:
      case 1:
      case 6:
      case 7:
      case 8:
        viewCol=0; break;
      case 2:
        viewCol=2; break;
      case 3:
        viewCol=5; break;
      case 4:
      case 12:
        viewCol=4; break;
      case 5:
        viewCol=3; break;
      case 9:
        viewCol=1; break;
    }
    if (suppressDateColumn) {
      if (viewCol >= 0) {
        viewCol--;
      }
    }
    return viewCol;
  }

  /**
   * Converts the column's View ID (used by visual JTable) to its Model ID
   */
  public int columnViewToModel(int col) {
    // The view index is first shifted to the layout with the date column present. Views 5 and 6
    // both map to model 3; anything unmapped returns -1.
    if (suppressDateColumn) { col++; }
    switch (col) {
      case 0: return 0;
      case 1: return 9;
      case 2: return 2;
      case 3: return 5;
      case 4: return 4;
      case 5: return 3;
      case 6: return 3;
      default: return -1;
    }
  }

  /**
   * normally this returns just what is passed in, so columns are sorted in the
   * normal order that they would display them.
   * For column 6 the sort order is reversed.
   */
  public synchronized boolean getColumnSortAscending(int column, boolean ascending) {
    // Column 6 (5 with the date column suppressed) sorts opposite to the requested direction;
    // all others keep it.
    return column==(suppressDateColumn ? 5 : 6) ? !ascending : ascending;
  }


  // -------------------
  // Drawing
  // -------------------

  /**
   * Renders this transaction onto the supplied canvas.
   */
  public final synchronized void renderTxn(Graphics g, RegisterInfo info, 
                                           Rectangle rect, TxnWrapper txnw, 
                                           boolean printing, boolean highlightView)
  {
    g.setFont(info.listFont);
    // One-line mode paints a single row regardless of getRowsPerTxn.
    int numRows=info.oneLineMode ? 1 : getRowsPerTxn();
    
    int height = rect.height;
    
    if (highlightView) {
      g.setColor(SwingUtil.hudBGColor);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      
      if (g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D) g;
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(SwingUtil.hudBorderStroke);
        g2.setColor(SwingUtil.hudBorderColor);
        g2.drawRect(rect.x, rect.y, rect.width, rect.height);
        g2.setStroke(oldStroke);
      }
      
      // reset fg color
      g.setColor(SwingUtil.hudFGColor);
    } else {
      txnw.decorator.paintBackground(this, g, info, rect, numRows, txnw);      
    }
    
    info.checkColumns(rect.width);
    g.setColor(Color.black);

    // A missing rendering-hint method is reported and painting continues without the hint.
    try {
      if (g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
      }
    } catch (NoSuchMethodError err) {
      System.err.println("error invoking rendering hint: " + err);
    }

    // A wrapper with no transaction still gets its background and foreground decoration.
    if (txnw.txn != null) {
      paintTransaction(g, info, rect, txnw, highlightView);
    }
    
    // paint foreground
    if (highlightView) {
      // by default we paint a border around the register
        g.setColor(SwingUtil.hudBorderColor);
        if (g instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D) g;
          g2.setStroke(SwingUtil.hudBorderStroke);
        }
        g.drawRoundRect(0, 0, rect.width, rect.height, 4, 4); 
    } else {
      txnw.decorator.paintForeground(this, g, info, rect, numRows, txnw);      
    }
    
  }

  /*
   * Returns the txn description.  For SplitTxn's this returns the Parent Txn's description
   * since often the split txn detail will be blank but the overall txn is not.
   */
  private static final String getTxnDescription(AbstractTxn txn) {
    // Compares the exact class, so only SplitTxn itself, not a subclass, takes the parent's
    // description.
    if (txn.getClass()==SplitTxn.class)
      return txn.getParentTxn().getDescription();
    return txn.getDescription();
  }
  
  /**
   * For a split, its own description serves as the memo, falling back to the parent's memo in
   * brackets when empty, e.g. "[rent]"; any other transaction shows its parent's memo.
   */
  private static final String getTxnMemo(AbstractTxn txn) {
    String memo = "";
    if (txn.getClass()==SplitTxn.class) {
      memo=txn.getDescription();
      if (memo.length() <= 0)
        memo = "[" + txn.getParentTxn().getMemo() + "]";
    } else {
      memo=txn.getParentTxn().getMemo();
    }
    return memo;
  }

  /**
   * Paints the supplied transaction onto the buffer using the supplied RegisterInfo and
   * the boundaries in the supplied Rectangle object.
   */
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, 
                                  TxnWrapper txnw, boolean highlight)
  {
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    if (highlight) {
        fgColor = SwingUtil.hudFGColor;
    }
    
    AbstractTxn txn = txnw.txn;
    CurrencyType curr = txn.getAccount().getCurrencyType();
    Shape clip = g.getClip();

    // With no check number of its own and exactly one other side, the other side's number is shown
    // in brackets, e.g. "[1042]".
    String checkNum = txn.getCheckNumber();
    if (checkNum.length() == 0 && txn.getOtherTxnCount() == 1) {
    	checkNum = txn.getOtherTxn(0).getCheckNumber();
    	if (checkNum.length() > 0) checkNum = "[" + checkNum + "]";
    }
    
    // Without column rectangles nothing is drawn; returning here leaves rect as the caller passed
    // it, since it is not yet modified.
    Rectangle[] rects = info.rowRectangles;
    if (rects==null) return;
    
    // rect is the caller's object and is halved and shifted below; these originals are restored at
    // the end.
    int origHeight = rect.height, origY = rect.y;

    // each of the two lines gets half of the height
    rect.height /= 2;
    
    // line 1
    
    int txnDate = txn.getDateInt();
    g.setColor(fgColor);
    paintDate(g, info, rect, rects[0], txnDate, clip);
    paintField(g, info, rect, rects[1], checkNum, ALIGN_LEFT, clip);

    paintIcons(g, info, rect, rects[2], txn, clip);
    paintField(g, info, rect, rects[2], getTxnDescription(txn), ALIGN_LEFT, clip);

    paintAcct(g, info, rect, rects[3], txn, clip);
    paintStatus(g, info, rect, rects[4], txn.getStatus(), clip);
    long amount = txn.getValue();
    // Zero and negative amounts go in the decrease column as positive text, e.g. -1500 is
    // formatted as 1500; positive amounts go in the increase column.
    if (amount <= 0L) {
        paintField(g, info, rect, rects[5], curr.formatSemiFancy(-amount, dec), ALIGN_RIGHT, clip);
    } else {
        paintField(g, info, rect, rects[6], curr.formatSemiFancy(amount, dec), ALIGN_RIGHT, clip);
    }
    if (rects.length>7) {
        // The balance column exists only when there are more than seven column rectangles. Its
        // color follows the sign of the balance, except on selected rows, which keep the
        // foreground color.
        if (!txnw.isSelected) g.setColor(txnw.balance >= 0L ? colors.positiveBalFG : colors.negativeBalFG);
        paintField(g, info, rect, rects[7], curr.formatSemiFancy(txnw.balance, dec), ALIGN_RIGHT, clip);
        if (!txnw.isSelected) g.setColor(fgColor);
    }
    if (!info.oneLineMode) {

    	// line 2
    	rect.y += rect.height;
    	
    	// The tax date is shown on the second line only when it differs from the transaction date,
    	// in gray unless the row is selected.
    	int taxDate=txn.getTaxDateInt();
    	if (taxDate != txnDate) {
    		if (!txnw.isSelected) g.setColor(Color.gray);
    		paintDate(g, info, rect, rects[0], taxDate, clip);
    		if (!txnw.isSelected) g.setColor(fgColor);
    	}
    	
      if (!txnw.isSelected) g.setColor(Color.gray);
      paintField(g, info, rect, rects[2], getTxnMemo(txn), ALIGN_LEFT, clip);
      paintTags(g, info, rect, rects[3], txn, clip);
      
      // Rate and converted amount are shown only for a transaction with exactly one other side.
      if (txn.getOtherTxnCount()==1) {
          AbstractTxn otherTxn = txn.getOtherTxn(0);
          boolean isSplit = otherTxn instanceof SplitTxn;
          double rate = 1.0;
          if (isSplit) {
            SplitTxn splitTxn = ((SplitTxn) otherTxn);
            rate = CurrencyUtil.getUserRate(curr, otherTxn.getAccount().getCurrencyType(), Util.safeRate(splitTxn.getRate()));
          } else {
            // Reached only when the other side is not a SplitTxn, so this transaction itself must
            // be one; the rate lookup runs with the currencies in the opposite order, so its
            // result is inverted here.
            SplitTxn splitTxn = ((SplitTxn) txn);
            rate = 1.0/Util.safeRate(CurrencyUtil.getUserRate(otherTxn.getAccount().getCurrencyType(), curr, splitTxn.getRate()));
          }
          
          // only show the rate and the converted amount when the rate isn't 1
          if (rate != 1.0) {
              String rateStr = StringUtils.formatShortRate(rate, dec);
              paintField(g, info, rect, rects[5], rateStr, ALIGN_LEFT, clip);
              // The converted amount is the absolute value of the other side, in the other
              // account's currency.
              String convAmt = otherTxn.getAccount().getCurrencyType().formatSemiFancy(Math.abs(otherTxn.getValue()), dec);
              paintField(g, info, rect, rects[6], convAmt, ALIGN_RIGHT, clip);
          }
      }
    	
    }
      
    // The extra rows start below the transaction's own rows; rect.y is moved past them here and
    // put back at the end of the method.
    if (highlight) {
      // here we paint the rest of the content of split transaction if we need to
      rect.y += info.rowHeight*(getRowsPerTxn()-1);
      g.setClip(clip);
      ParentTxn ptxn = txn.getParentTxn();
      int splitCount = ptxn.getSplitCount();
      
      // the "original payee" and "original memo" are added as extra rows
      // after the splits
      int extraHeight = 0;
      String olPayee=txn.getTag("ol.orig-payee", null);
      if (StringUtils.isBlank(olPayee)) olPayee=null;
      String olMemo=txn.getTag("ol.orig-memo", null);
      if (StringUtils.isBlank(olMemo)) olMemo=null;
      // One row each for a non-blank original payee and original memo, plus, for the parent only,
      // one per split when there are two or more; e.g. three splits and an original payee give
      // four rows.
      int extraRows = (olPayee==null?0:1) 
                     +(olMemo==null?0:1) + (txn == ptxn && splitCount>1 ? splitCount : 0);
      
      if (extraRows>0) {
        Graphics2D g2 = null;
        if (g instanceof Graphics2D) {
          g2=(Graphics2D)g;
        }
        
        // erase background
        g.setClip(null);
        // The clip was cleared just above so the background and the extra rows can extend past the
        // cell's own bounds.
        g.setColor(SwingUtil.hudBGColor);
        
        // The box starts at the description column and stops before the last column; the -2 and +4
        // widen it by two pixels on each side.
        int splitIndent = info.rowRectangles[2].x;
        g.fillRoundRect(rect.x + splitIndent - 2, rect.y, 
                        rect.width -splitIndent-info.rowRectangles[info.rowRectangles.length-1].width + 4, 
                        extraRows*info.rowHeight, 4, 4);
        
        if (txn == ptxn && splitCount > 1) {
          for(int i=0; i<splitCount; i++) {
            SplitTxn split = ptxn.getSplit(i);
            g.setColor(SwingUtil.hudFGColor);
            paintField(g, info, rect, rects[2], split.getDescription(), ALIGN_LEFT, clip);
            paintAcct(g, info, rect, rects[3], split.getAccount(), clip);
            paintStatus(g, info, rect, rects[4], split.getStatus(), clip);
            long samt = split.getParentAmount();
            if (samt < 0L) {
              paintField(g, info, rect, rects[5], curr.formatSemiFancy(-samt, dec), ALIGN_RIGHT, clip);                
            } else {
              paintField(g, info, rect, rects[6], curr.formatSemiFancy(samt, dec), ALIGN_RIGHT, clip);                
            }
            rect.y += info.rowHeight;
          }
          
          g.setColor(Color.lightGray);
          // Vertical separators run from the bottom of the last split row up through all
          // splitCount rows, at the left edges of columns 3 to 6.
          for (int col=3; col<7; col++) {
            g.drawLine(rect.x+info.rowRectangles[col].x, rect.y+0,
                       rect.x+info.rowRectangles[col].x, rect.y-info.rowHeight*splitCount);
          }
        }
        
        if (olPayee!=null) {
          olPayee = UiUtil.getLabelText(mdGUI, "original_payee")+olPayee;
          g.setColor(SwingUtil.hudFGColor);
          paintField(g, info, rect, rects[2], olPayee, ALIGN_LEFT, clip);
          rect.y += info.rowHeight;
        }

        if (olMemo!=null) {
          olMemo = UiUtil.getLabelText(mdGUI, "original_memo")+olMemo;
          g.setColor(SwingUtil.hudFGColor);
          paintField(g, info, rect, rects[2], olMemo, ALIGN_LEFT, clip);
          rect.y += info.rowHeight;
        }

        // The border uses rects[7], so it is drawn only when a balance column exists and
        // Graphics2D is available for the stroke.
        if (g2 != null && rects.length>7) {
          Stroke oldStroke = g2.getStroke();
          g2.setStroke(SwingUtil.hudBorderStroke);
          g2.setColor(SwingUtil.hudBorderColor);
          g.drawRoundRect(rect.x + splitIndent - 2, rect.y-extraRows*info.rowHeight, 
                          rect.width -splitIndent-rects[7].width + 4, info.rowHeight*extraRows, 4, 4);
          g2.setStroke(oldStroke);
        }
        
      }    	
    }
    
    rect.height = origHeight;
    rect.y = origY;
    
    // reset clip before we return
    g.setClip(clip);
    
  }
  
  
  protected final void paintIcons(Graphics g, RegisterInfo info, Rectangle rect, 
                                  Rectangle colRect, AbstractTxn txn, Shape clip) 
  {
    // Icons are placed from the right edge of the column leftward, so the first condition that
    // holds takes the rightmost slot.
    int iconNum=0;
    // the order in which these appear determines the order on the screen
    if (txn.isNew()) 
      paintIcon(g, info, rect, colRect, iconNum++, newTxnIcon, clip);
    if (txn.wasDownloaded()) 
    	paintIcon(g, info, rect, colRect, iconNum++, onlineTxnIcon, clip);
    // The split icon appears only for a split whose parent has more than one split.
    if (txn instanceof SplitTxn && txn.getParentTxn().getSplitCount() > 1)
      paintIcon(g, info, rect, colRect, iconNum++, splitTxnIcon, clip);
  }
  
  protected final void paintDate(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect, int dt, Shape clip) {
    paintField(g, info, rect, colRect, dateFmt.format(dt), ALIGN_LEFT, clip);
  }
  
  /**
   * Paints the content of the tags column.  this will usually be the tags of
   * the other side of the split, except if there are no tags on the other side,
   * in which case the tags of this side are drawn in brackets.
   */
  protected final void paintTags(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect,
                                 AbstractTxn thisTxn, Shape clip) {
    TxnTagSet tagset = thisTxn.getAccount().getRootAccount().getTxnTagSet();
    TxnTag[] tags;
    int otherTxnCount = thisTxn.getOtherTxnCount();
    // Tags are shown only for a transaction with exactly one other side.
    if (otherTxnCount != 1) return;
    AbstractTxn otherTxn = thisTxn.getOtherTxn(0);
    tags = tagset.getTagsForTxn(otherTxn);
    boolean tagsFromOtherSide = false;
    // With no tags on the other side, this transaction's own tags are used and wrapped in
    // brackets, and the flag is true in that case; e.g. own tags a and b give "[a,b]".
    if (tags==null || tags.length<=0) {
      tags=tagset.getTagsForTxn(thisTxn);
      tagsFromOtherSide=true;
    }
    StringBuffer sb=null;
    // Null tag entries are skipped; if none remain, nothing is painted.
    for(int i=0; tags!=null && i<tags.length; i++) {
      if (tags[i]!=null) {
        if (sb==null)
          sb = tagsFromOtherSide ? new StringBuffer("[") : new StringBuffer();
        else
          sb.append(",");
        sb.append(tags[i].getName());
      }
    }
    if (sb != null) {
      if (tagsFromOtherSide) sb.append("]");
      paintField(g, info, rect, colRect, sb.toString(), ALIGN_LEFT, clip);
    }
  }

  
  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect,
                                 AbstractTxn txn, Shape clip) {
    String acctStr=null;
    int otherTxnCount=txn.getOtherTxnCount();
    // No other side paints an empty string, one paints that account's name (full path if the
    // preference is on), and more paint the split labels around the count, e.g. splitLabel1 + 3 +
    // splitLabel2.
    switch (otherTxnCount) {
      case 0: acctStr=""; break;
      case 1:
        if (showFullAcctPath)
          acctStr=txn.getOtherTxn(0).getAccount().getFullAccountName();
        else 
          acctStr=txn.getOtherTxn(0).getAccount().getAccountName();
        break;
      default:
        acctStr=splitLabel1+otherTxnCount+splitLabel2;
        break;
    }
    paintField(g, info, rect, colRect, acctStr, ALIGN_LEFT, clip);
  }
  
  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect,
                                 Account acct, Shape clip) {
    // A null account draws nothing.
    if (acct==null) return;
    String acctStr=showFullAcctPath ? acct.getFullAccountName() : acct.getAccountName();
    paintField(g, info, rect, colRect, acctStr, ALIGN_LEFT, clip);    
  }
  
  protected final void paintStatus(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect, 
                                   byte status, Shape clip) {
    int x=rect.x + colRect.x + 2;
    int y=rect.y + colRect.y + 2;
    g.setClip(clip);
    g.clipRect(x, y, colRect.width, colRect.height);
    // Status 20 draws the cleared icon and 30 the reconciling icon; any other status leaves the
    // cell empty.
    if (status == 20) 
      g.drawImage(clearedIcon, x, y, null, null);
    else if (status == 30) 
      g.drawImage(reconcilingIcon, x, y, null, null);
    g.setClip(clip);
  }
  
  protected final void paintIcon(Graphics g, RegisterInfo info, Rectangle rect, Rectangle colRect, 
                                 int iconNum, Image icon, Shape clip) {
    int x=rect.x + colRect.x + 1;
    int y=rect.y + colRect.y + 1;
    g.setClip(clip);
    g.clipRect(x, y, colRect.width, colRect.height);
    // Each slot is ICON_SHIFT pixels left of the previous; in a 200-pixel column icons start 186,
    // 176 and 166 pixels in, plus the one-pixel inset.
    x += colRect.width - 4 - ICON_SHIFT*(iconNum+1);
    g.drawImage(icon, x, y, null, null);
    g.setClip(clip);
  }

  /**
   * Each paint helper narrows the clip to its cell and restores the caller's clip afterwards, so
   * text and images stay inside their column. A null text draws nothing.
   */
  protected void paintField(Graphics g, RegisterInfo info, Rectangle rect, 
                            Rectangle colRect, String text, int align, Shape clip) {
    if (text == null) return;
    g.setClip(clip);
    g.clipRect(rect.x+colRect.x, rect.y+colRect.y, colRect.width, colRect.height);
    switch (align) {
      case ALIGN_RIGHT:
        // Right alignment leaves two pixels at the right edge; the baseline sits baseLine+1 pixels
        // above the cell bottom.
        g.drawString(text, rect.x + colRect.x + colRect.width - info.fontMetrics.stringWidth(text) - 2, 
                     rect.y + colRect.y + colRect.height - info.baseLine - 1);
        break;
      case ALIGN_CENTER:
        g.drawString(text, rect.x + colRect.x + (int)(colRect.width/2.0-info.fontMetrics.stringWidth(text)/2.0), 
                     rect.y + colRect.y + colRect.height - info.baseLine - 1);
        break;
      default:
        g.drawString(text, rect.x + colRect.x + 2, rect.y + colRect.y + colRect.height - info.baseLine - 1);
    }
    g.setClip(clip);
  }
  
  // --------------------
  // static methods
  // --------------------

  public static TxnRegisterType getRegisterTypeForAccount(PelnoviaGUI mdGUI, Account account) {
    int type = account.getAccountType();
    switch(type) {
      case Account.ACCOUNT_TYPE_BANK:
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
      case Account.ACCOUNT_TYPE_ASSET:
      case Account.ACCOUNT_TYPE_LIABILITY:
      case Account.ACCOUNT_TYPE_EXPENSE:
      case Account.ACCOUNT_TYPE_INCOME:
        return new TxnRegisterType(mdGUI);
      case Account.ACCOUNT_TYPE_INVESTMENT: 
        return new InvestRegisterType(mdGUI);
      case Account.ACCOUNT_TYPE_SECURITY:
        return new SecurityRegisterType(mdGUI);
    }
    // Account types not listed return null, so callers must handle a missing register type.
    return null;
  }
  

}

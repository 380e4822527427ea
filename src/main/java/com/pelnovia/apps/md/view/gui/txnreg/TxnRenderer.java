/*
 * Renders every transaction row of a JList with one reusable component.
 * getListCellRendererComponent copies the row's transaction, balance, index and selection state
 * into fields, and paint then draws the background and column separators before handing off to the
 * subclass's paintTransaction. Column geometry is kept in the row1Headers/row2Headers rectangles.
 * init creates them, the first sizing fills them from saved width fractions or from subclass
 * defaults, and later resizes rescale them. The nested HeaderComponent shares these rectangles: it
 * paints the header, turns clicks into sort requests and lets the user drag column borders. init
 * must run before any sizing or painting, and the date format, font metrics, baseline and split
 * labels are static, so every instance shares them.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TransactionSortListener;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Code to render each transaction in a list appropriately.  A single instance is used
 * to render all rows at the moment they need to be rendered.
 */
public abstract class TxnRenderer extends Component
                                  implements ListCellRenderer, ImageObserver {
  /**
   * Localized labels for the top header line, built by updateResources from the subclass's keys;
   * null entries stay null and paintField skips them.
   */
  private String[] row1Names;
  private String[] row2Names;
  /**
   * View index of the sorted column, or -1 for none; paintHeader draws the highlight and arrow
   * only when it is 0 or more.
   */
  int sortColumn = -1;
  boolean sortAscending = true;
  //local flag to indicate whether preferences are set to display AA text
  private boolean doRenderingHints = false;

  /**
   * Height of one text line; init replaces the default 18 with the font height plus 2 when a
   * List.font is available.
   */
  int rowHeight = 18;
  protected Font listFont = null;
  /**
   * Cached current date int that paint compares with each transaction's date; it is static and,
   * together with initTime, refreshed at most once every 60000 ms for all instances.
   */
  private static int today;
  private static long initTime = -1;

  /**
   * Per-row state written by getListCellRendererComponent and read by paint and paintTransaction;
   * it describes only the row currently being rendered.
   */
  protected AbstractTxn transaction = null;
  protected long balance;
  protected int index = 0;
  private JList list = null;
  private boolean isSelected = false;
  private boolean hasFocus = false;

  /**
   * Read by subclasses; changing it through setReverseAmountLabels reruns init.
   */
  protected boolean reverseAmountLabels = false;
  /**
   * Last bounds accepted by setBounds or reshape; w is the old width that adjustFieldWidths scales
   * from and the divisor used by saveColWidths.
   */
  private int x = 0;
  private int y = 0;
  private int w = 0;
  private int h = 0;

  protected RootAccount rootAccount;
  protected CurrencyTable currencyTable;
  protected PelnoviaGUI mdGUI;
  TransactionSortListener sortListener = null;
  /**
   * Id of a transaction painted as selected even when the list does not select it; -1 means no
   * highlight.
   */
  private long highlightTxnID = -1;

  //formatters
  private static CustomDateFormat shortDateFormat;
  /**
   * Static metrics set lazily from the first Graphics that restoreColWidths receives; paintField
   * and paintHeader measure text with it.
   */
  private static FontMetrics fm = null;
  /**
   * Distance from the bottom of a field rectangle up to the text baseline, taken from the font's
   * maximum descent.
   */
  private static int baseLine = 4;

  //String constants
  private static String splitLabel1;
  private static String splitLabel2;
  /**
   * Static, so whichever instance last ran updateResources decides the account name style for all
   * of them.
   */
  static boolean showFullAcctPath = false;

  //images
  public static Image clearedIcon = null;
  public static Image reconcilingIcon = null;
  public static Image tableHeaderImage = null;
  public static Image selTableHeaderImage = null;
  /**
   * Column that absorbs rounding leftovers in adjustFieldWidths; a negative width in this column
   * marks column positions as not yet computed.
   */
  private int sizeableColumn;
  /**
   * Decimal character read once in the constructor; init does not reread it, and altDecimalChar
   * holds whichever of ',' and '.' this is not.
   */
  protected char dec;
  protected char altDecimalChar;

  private Color color1 = Color.white;
  private Color color2 = Color.cyan;
  private Color futureColor = Color.orange;
  /**
   * Created lazily by getHeaderRenderer and repainted after width or sort changes.
   */
  private HeaderComponent headerRenderer = null;
  protected boolean twoLines = false;
  private UserPreferences prefs;
  /**
   * Preference key under which saveColWidths stores the comma-separated width fractions and from
   * which restoreColWidths reads them.
   */
  private String colPrefID;
  private int numCols;

  // column header bounds, also used for mouse handling
  Rectangle[] row1Headers;
  /**
   * Mirrors row1Headers' x and width through calculateColumnPositions but sits one rowHeight
   * lower, for the second line of two-line rows.
   */
  Rectangle[] row2Headers;

  // sort arrows
  private int[] arrowPolyX = {0, 0, 0};
  /**
   * Vertex buffers reused for the sort arrow triangle; paintHeader fills them before each
   * fillPolygon.
   */
  private int[] arrowPolyY = {0, 0, 0};

  /** Load the images used for rendering */
  static {
    // Images load once per class; if one load throws, it and any image after it stay null, and
    // paintHeader checks the header images for null before using them.
    try {
      tableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader.gif");
      selTableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader_sel.gif");
      reconcilingIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif");
      clearedIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_cleared_icon.gif");
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
  /**
   *  Constructor
   *
   * @param mdGUI            The PelnoviaGUI
   * @param rootAccount      The RootAccount
   * @param showTwoLines     Flag indicating that two lines should be displayed
   * @param colPrefID        String ID used for storing the list column settings in preferences
   * @param sortListener     Listener notified when a header is clicked to change the sort
   */
  public TxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAccount, boolean showTwoLines, String colPrefID, TransactionSortListener sortListener) {
    // Delegates with cyan as color1 and white as color2.
    this(mdGUI, rootAccount, showTwoLines, Color.cyan, Color.white, colPrefID, sortListener);
  }

  /**
   * Does not call init, so init must run before this renderer is sized or painted, since setBounds
   * and paint index row1Headers, which stays null until then.
   */
  public TxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAccount, boolean showTwoLines, Color color1, Color color2, String colPrefID, TransactionSortListener sortListener) {
    this.colPrefID = colPrefID;
    twoLines = showTwoLines;
    this.color1 = color1;
    this.color2 = color2;
    this.mdGUI = mdGUI;
    // Preferences come from the GUI's main object and are also used to read and write the saved
    // column widths.
    prefs = mdGUI.getMain().getPreferences();
    this.sortListener = sortListener;
    this.rootAccount = rootAccount;
    this.currencyTable = rootAccount.getCurrencyTable();
    dec = prefs.getDecimalChar();
    // identify the alternate decimal character
    altDecimalChar = dec == ',' ? '.' : ',';
  }

  /* =========================================================*/


  protected abstract String[] getFirstRowLabels();
  /**
   * Both label arrays hold string keys that updateResources translates through mdGUI.getStr;
   * paintHeader indexes them by column, so each needs at least getColumnCount entries.
   */
  protected abstract String[] getSecondRowLabels();
  /**
   * setDefaultFieldWidths copies the first numCols values returned here into the top-row
   * rectangles, and calculateColumnPositions derives the rest.
   */
  protected abstract int[] getPreferredFieldWidths(FontMetrics fm, int totalWidth);
  protected abstract int getColumnCount();
  /**
   * Index of the column whose width takes up rounding leftovers and whose negative width signals
   * unsized columns.
   */
  protected abstract int getSizeableColumn();

  /**
   *  Paints the actual transaction contents (over the background of the row) */
  protected abstract void paintTransaction(Graphics g);


  /**
   * Converts a model sort field id to a header column index; setSortField stores the result in
   * sortColumn for highlighting.
   */
  protected abstract int columnModelToView(int modelSortId);

  /**
   * Converts a header column index back to a model sort id; a negative result makes the header
   * ignore clicks on that column.
   */
  protected abstract int columnViewToModel(int sortColumn);


  /**
   * Rebuilding the rectangles discards the current column widths; because they are reset to -1,
   * the next setBounds or header paint restores them from preferences. If List.font is missing,
   * rowHeight and baseLine keep their earlier values.
   */
  protected void init() {
    listFont = UIManager.getFont("List.font");
    if (listFont != null) {
      // These metrics are local; the static fm is filled later by restoreColWidths.
      FontMetrics fm = getFontMetrics(listFont);
      // For example, a font height of 15 gives rowHeight 17.
      rowHeight = fm.getHeight() + 2;
      baseLine = fm.getMaxDescent();
    }
    // Cached once per init; both rectangle arrays and every column loop are sized from it.
    numCols = getColumnCount();
    splitLabel1 = mdGUI.getStr("split_label1");
    splitLabel2 = mdGUI.getStr("split_label2");
    sizeableColumn = getSizeableColumn();

    // initialize the table header objects
    row1Headers = new Rectangle[numCols];
    row2Headers = new Rectangle[numCols];
    for (int i = 0; i < numCols; i++) {
      // initialize the rectangles
      row1Headers[i] = new Rectangle();
      row1Headers[i].height = rowHeight;
      // An x and width of -1 mark the column as unsized for setBounds and HeaderComponent.paint.
      row1Headers[i].x  = -1;
      row1Headers[i].width  = -1;
      row1Headers[i].y  = 0;

      row2Headers[i] = new Rectangle();
      row2Headers[i].height = rowHeight;
      row2Headers[i].x  = -1;
      row2Headers[i].width  = -1;
      // Second-line rectangles start one rowHeight below the first line.
      row2Headers[i].y  = rowHeight;
    }

    updateResources();
  }
  
  /* =================================================================== */

  /** Listen to changes in preferences.  These changes include date format
   *  and the colors used.
   */
  void preferencesUpdated() {
    // Reruns the whole init, so labels, colors and date format are reread and column widths are
    // restored from preferences at the next sizing.
    init();
  }
  
  /* =================================================================== */
  
  private void updateResources() {
    // Read here and applied to the Graphics in paint before the transaction text is drawn.
    this.doRenderingHints = prefs.getBoolSetting("aa_hint", false);
    showFullAcctPath = prefs.getBoolSetting("show_full_account_path", false);
    // Falls back to the given default when the setting is absent.
    futureColor = new Color(prefs.getIntSetting("gui.txn_list_color_fut", 0xffffff00));
    shortDateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    splitLabel1 = mdGUI.getStr("split_label1");
    splitLabel2 = mdGUI.getStr("split_label2");

    // Each non-null key is replaced in place by its localized string; a null array leaves the loop
    // without any work.
    row1Names = getFirstRowLabels();
    for (int i = 0; row1Names != null && i < row1Names.length; i++) {
      if (row1Names[i] != null) {
        row1Names[i] = mdGUI.getStr(row1Names[i]);
      }
    }
    row2Names = getSecondRowLabels();
    for (int i = 0; row2Names != null && i < row2Names.length; i++) {
      if (row2Names[i] != null) {
        row2Names[i] = mdGUI.getStr(row2Names[i]);
      }
    }
  }
  
  
  // ======================================================================
  // Set methods

  /**
   *  Setting reverse labels true swaps the meanings of the increase/decrease labels.
   */
  public void setReverseAmountLabels(boolean reverseLabels) {
    // Rerunning init lets subclasses rebuild their labels with the swapped meanings.
    reverseAmountLabels = reverseLabels;
    preferencesUpdated();
  }

  /* =================================================================== */
  
  /**
   *  Set the primary background color
   */
  public void setColor1(Color c) {
    this.color1 = c;
  }
  
  /* =================================================================== */
  
  /**
   *  Set the alernate background color
   */
  public void setColor2(Color c) {
    this.color2 = c;
  }
  
  /* =================================================================== */
  
  /**
   *  Save the column widths
   */
  Object saveColumns() {
    // Returns a numCols by 2 snapshot in which [j][0] copies the top-row rectangle and [j][1] the
    // bottom one, so later drags do not alter it; restoreColumns expects exactly this shape.
    Rectangle[][] rows = new Rectangle[row1Headers.length][2];
    for (int j = row1Headers.length - 1; j >= 0; j--) {
      Rectangle r = row1Headers[j];
      if (r != null) {
        rows[j][0] = new Rectangle(r.x, r.y, r.width, r.height);
      }
      r = row2Headers[j];
      if (r != null) {
        rows[j][1] = new Rectangle(r.x, r.y, r.width, r.height);
      }
    }
    return rows;
  }

  /* =================================================================== */

  /**
   *  Restore the column widths 
   */
  void restoreColumns(Object obj) {
    // Casts back to the array built by saveColumns and copies values into the existing rectangles;
    // a null entry leaves that rectangle unchanged, and the snapshot needs at least as many
    // columns as now exist.
    Rectangle[][] rows = (Rectangle[][]) obj;
    for (int j = row1Headers.length - 1; j >= 0; j--) {
      Rectangle r = rows[j][0];
      if (r != null) {
        row1Headers[j].x = r.x;
        row1Headers[j].y = r.y;
        row1Headers[j].width = r.width;
        row1Headers[j].height = r.height;
      }
      r = rows[j][1];
      if (r != null) {
        row2Headers[j].x = r.x;
        row2Headers[j].y = r.y;
        row2Headers[j].width = r.width;
        row2Headers[j].height = r.height;
      }
    }
  }

  /* =================================================================== */

  /**
   * Retrieve the column width percentages from preferences.
   * @param g Graphics used to obtain the font metrics
   * @param newW New width to use.
   */
  public void restoreColWidths(Graphics g, int newW) {
    // With no Graphics, for example when getGraphics is called before the component is displayed,
    // widths stay unsized so a later call can try again.
    if (g == null) {
      return;
    }
    // The first Graphics seen sets the static metrics and baseline for all instances.
    if (fm == null) {
      fm = g.getFontMetrics();
      baseLine = fm.getMaxDescent();
    }

    // If the given width is <= 0, we're not really painting this component
    if (newW <= 0) {
      // A zero or negative width falls back to the subclass's default widths for that width.
      setDefaultFieldWidths(newW);
      return;
    }
    String cwstr = prefs.getSetting(colPrefID);
    // The saved string is used only when its field at index numCols - 1 is non-empty, so a string
    // saved for fewer columns falls back to the defaults.
    if (cwstr != null && StringUtils.fieldIndex(cwstr, ',', numCols - 1).length() > 0) {
      int totalWidth = 0;
      for (int i = 0; i < numCols; i++) {
        String ws = StringUtils.fieldIndex(cwstr, ',', i);
        int colw = 5;
        try {
          // Each field is a fraction of the total width; for example "0.25" with newW 400 gives
          // 100. Results under 5, or fields that fail to parse, become 5, and columns are laid out
          // left to right through the running totalWidth with no correction for rounding.
          colw = Math.max((int) (Double.parseDouble(ws) * newW), 5);
        } catch (Exception e) {
          // keep the minimum width if the saved value can't be parsed
        }

        row1Headers[i].width = colw;
        row1Headers[i].x  = totalWidth;
        row2Headers[i].width = colw;
        row2Headers[i].x  = totalWidth;
        
        totalWidth += colw;
      }
    } else {
      // No saved string, set default widths
      setDefaultFieldWidths(newW);
    }
  }

  /* =================================================================== */

  /**
   * Save the column widths to the proper preferences
   */
  public void saveColWidths() {
    // Skipped until a width is known, so the division never uses zero. Each top-row width is
    // stored as a fraction of w with '.' as the decimal point and followed by a comma; for
    // example, a width of 100 out of 400 is stored as 0.25.
    if (row1Headers != null && w > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < numCols; i++) {
        sb.append(StringUtils.formatRate((double)row1Headers[i].width / w, '.'));
        sb.append(',');
      }
      prefs.setSetting(colPrefID, sb.toString());
    }
  }

  // ======================================================================
  // Render control methods

  /**
   *  Preferred size used in some places */
  public Dimension getPreferredSize() {
    // Width is a fixed 500; height is one row, or two rows in two-line mode.
    return new Dimension(500, twoLines ? rowHeight * 2 : rowHeight);
  }
  
  /* =================================================================== */
  
  public void setDisplayTwoLines( boolean showTwoLines ) {
    // Only affects the preferred height and how paint splits the background; it does not rerun
    // init.
    this.twoLines = showTwoLines;
  }
  
  
  public void setHighlightTransaction( AbstractTxn txn ) {
    if ( txn != null ) {
      // Only the id is kept, and getListCellRendererComponent compares it with each row's
      // transaction.
      highlightTxnID = txn.getTxnId();
    }
    else {
      highlightTxnID = -1;
    }
  }

  /* =================================================================== */
  
  /* (non-Javadoc)
   * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
   */
  public final Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
    // Remembered so that imageUpdate can repaint the list once image data arrives.
    this.list = list;
    // The wrapper class is looaded once and cached in txnWrapperClass; only values of exactly that
    // class are unwrapped, and every other value must be a non-null AbstractTxn.
    if ( value.getClass() == ( txnWrapperClass == null ? (txnWrapperClass = loadClass("com.pelnovia.apps.md.view.gui.TxnWrapper")) : txnWrapperClass ) ) {
      TxnWrapper wrapper = (TxnWrapper)value;
      transaction = wrapper.txn;
      balance = wrapper.balance;
    }
    else {
      transaction = (AbstractTxn)value;
      // Plain transactions carry no running balance, so 0 is stored.
      balance = 0;
    }
    this.index = index;
    // A row is drawn as selected either because the list selects it or because its id matches
    // highlightTxnID.
    this.isSelected = isSelected || highlightTxnID == transaction.getTxnId();
    this.hasFocus = cellHasFocus;
    // The same component is returned for every row and its fields are overwritten on each call, so
    // the list must paint it before asking for the next row, as Swing's cell renderer pane does.
    return this;
  }

  /* =================================================================== */
  
  /* (non-Javadoc)
   * @see java.awt.Component#setBounds(int, int, int, int)
   */
  public void setBounds(int x, int y, int w, int h) {
    // Non-positive widths are ignored completely, keeping the previous bounds and columns.
    if (w <= 0) {
      return;
    }

    // On first sizing, the width of -1 set by init triggers a restore from preferences; afterwards
    // a width change, for example from 400 to 800, scales every column by 2. If getGraphics yields
    // null, the widths stay at -1 and the restore is retried on the next call.
    if (row1Headers[sizeableColumn].width < 0 && w > 0) {
      // Column positions not yet known, set header positions
      // using saved width percentages
      restoreColWidths(getGraphics(), w);
    } else if (w != this.w) {
      // Component has just been resized, scale the existing
      // column widths
      adjustFieldWidths(this.w, w);
    }
    // The stored bounds change only after the column update, so adjustFieldWidths receives the old
    // width.
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  /* =================================================================== */
  
  /* (non-Javadoc)
   * @see java.awt.Component#reshape(int, int, int, int)
   */
  public void reshape(int x, int y, int w, int h) {
    // Repeats setBounds' steps for callers that use the deprecated reshape entry point.
    if (w <= 0) {
      return;
    }

    if (row1Headers[sizeableColumn].width < 0 && w > 0) {
      // Column positions not yet known, set header positions
      // using saved width percentages
      restoreColWidths(getGraphics(), w);
    } else if (w != this.w) {
      // Component has just been resized, scale the existing
      // column widths
      adjustFieldWidths(this.w, w);
    }
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  /* =================================================================== */
  
   public void paint(Graphics g) {
    // 60000 ms is one minute; because initTime is static, the refresh is shared by every renderer.
    if (initTime <= 0 ||
        initTime + 60000 < System.currentTimeMillis()) {
      // refresh the cached current date once per minute
      initTime = System.currentTimeMillis();
      today = Util.getStrippedDateInt();
    }

    // fill in background
    if (isSelected) {
      // use the selected image on OS X
      if (PelnoviaGUI.isMacOSX) {
        // On Mac OS X the selected header image is stretched across the row; elsewhere the row is
        // filled light gray.
        g.drawImage(selTableHeaderImage, 0, 0, w, h, this);
      } else {
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, h);
      }
    } else if (transaction.getDateInt() > today) {
      // Rows dated after today use futureColor, which overrides the alternating colors but not
      // selection.
      g.setColor(futureColor);
      g.fillRect(0, 0, w, h);
    } else if (twoLines) {
      // do not fill alternating colors
      int halfH = h / 2;
      // In two-line mode each row's top line uses color1 and its bottom line color2; for example,
      // h 36 gives two 18-pixel bands.
      g.setColor(color1);
      g.fillRect(0, 0, w, halfH);
      g.setColor(color2);
      g.fillRect(0, halfH, w, h - halfH);
    } else {
      // fill in alternating colors
      g.setColor((index % 2 == 0) ? color1 : color2);
      // In single-line mode even indices use color1 and odd ones color2.
      g.fillRect(0, 0, w, h);
    }
    // column line separators
    g.setColor(Color.lightGray);
    // Draws a separator at the left edge of every column except the first, running from the
    // top-row x to the bottom-row x.
    for (int i = numCols - 1; i > 0; i--) {
      g.drawLine(row1Headers[i].x, 0, row2Headers[i].x, h);
    }
    g.drawLine(w - 1, 0, w - 1, h);
    g.drawLine(w - 1, 0, w - 1, h);

    // Black is the default text color that paintTransaction starts with.
    g.setColor(Color.black);

    // The cast assumes a Graphics2D; a NoSuchMethodError is logged and painting continues without
    // the hint.
    if (doRenderingHints) {
      try {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      } catch (NoSuchMethodError err) {
        System.err.println("error invoking rendering hint: " + err);
        err.printStackTrace(System.err);
      }
    }

    // the rendering hints above must be set before the text is painted
    paintTransaction(g);

    // The clip is cleared first because paintField leaves it narrowed to the last field drawn; no
    // focus rectangle is drawn on Mac OS X.
    if (hasFocus) {
      if (!PelnoviaGUI.isMacOSX) {
        g.setColor(Color.gray);
        g.setClip(null);
        g.drawRect(0, 0, w - 1, h - 1);
      }
    }
  }

  /* =================================================================== */
  
  private void setDefaultFieldWidths(int width) {
    // Uses the static fm; only top-row widths are set here, and calculateColumnPositions derives
    // the x positions and the bottom row.
    int[] colWidths = getPreferredFieldWidths( fm, width );
    for ( int i = 0; i < numCols; i++ ) {
      row1Headers[i].width = colWidths[i];
    }
    calculateColumnPositions();
  }
  
  /* =================================================================== */
  
  private void adjustFieldWidths(int oldWidth, int newWidth) {
    // Scales each width in proportion to the new total; for example, widths 100 and 300 going from
    // 400 to 500 become 125 and 375, and any rounding difference is then added to the sizeable
    // column so the widths sum to newWidth.
    int totalWidth = 0;
    for (int i = 0; i < numCols; i++) {
      row1Headers[i].width = (int)Math.round((double)(row1Headers[i].width * newWidth) / oldWidth );
      totalWidth += row1Headers[i].width;
    }

    //This takes care of any rounding errors in width calc.
    row1Headers[sizeableColumn].width += newWidth - totalWidth;
    calculateColumnPositions();
    // Lets the header follow the rescaled columns.
    if (headerRenderer != null) {
      headerRenderer.repaint();
    }
  }

  /* =================================================================== */
  
  final void calculateColumnPositions() {
    // Each column starts where the previous one ends; for example, widths 50, 100 and 80 give x
    // positions 0, 50 and 150, and the bottom row copies both values.
    for (int i = 0; i < numCols; i++) {
      row2Headers[i].width = row1Headers[i].width;
      if (i == 0) {
        row1Headers[i].x  = 0;
        row2Headers[i].x  = 0;
      } else {
        row1Headers[i].x  = row1Headers[i - 1].x  + row1Headers[i - 1].width;
        row2Headers[i].x  = row1Headers[i].x ;
      }
    }
  }

  /* =================================================================== */
  private void paintHeader(Graphics g, Color bgColor, Dimension size) {
    // These locals hide the fields: the header's size comes from the header component, not from
    // the renderer's stored bounds.
    int w = size.width;
    int h = size.height;
    int rowHeight = h;
    
    // set the header font
    if (listFont != null) {
      g.setFont(listFont);
    }
    
    if (twoLines) {
      // In two-line mode each header label row gets half the height.
      rowHeight = h / 2;
    }

    // On Mac OS X the header image is stretched over each label row with gray separator lines;
    // other platforms get a bevel with a white top and left edge and a dark gray bottom and right
    // edge.
    if (PelnoviaGUI.isMacOSX && tableHeaderImage != null) {
      //OS X
      g.drawImage(tableHeaderImage, 0, 0, w, rowHeight, this);
      if (twoLines) {
        g.drawImage(tableHeaderImage, 0, rowHeight, w, rowHeight, this);
      }
      g.setColor(Color.gray);
      g.drawLine(0, h - 1, w - 1, h - 1); // horiz
      // column line separators
      for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x , 0, row1Headers[i].x , h);
      }
      if (twoLines) {
        // center horizontal line
        g.drawLine(0, h / 2, size.width, h / 2);
      }
    } else {
      //Other platforms
      g.setColor(bgColor);
      g.fillRect(1, 1, w - 1, h - 1); // fill in the background of header
      g.setColor(Color.white);
      g.drawLine(0, 0, w, 0); // horiz
      g.drawLine(0, 0, 0, h); // vert
      g.setColor(Color.darkGray);
      g.drawLine(0, h - 1, w - 1, h - 1); // horiz
      g.drawLine(w - 1, 0, w - 1, h - 1); // vert
      // column line separators
      for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
      }
      if (twoLines) {
        // center horizontal line
        g.drawLine(0, h / 2, size.width, h / 2);
      }
    }

    // The highlight uses the top-row rectangle of the sorted column only.
    if (sortColumn >= 0) {
      // draw highlights around the header cell
      Rectangle r = row1Headers[sortColumn];
      g.setColor(Color.gray);
      if (PelnoviaGUI.isMacOSX && selTableHeaderImage != null) {
        // use the selected image on OS X
        if (sortColumn == 0) {
          // The first column gets the full rectangle; other columns are inset by 1 pixel so the
          // separator line stays visible.
          g.drawImage(selTableHeaderImage, r.x, r.y, r.width, r.height, this);
        } else {
          g.drawImage(selTableHeaderImage, r.x + 1, r.y, r.width - 1, r.height, this);
        }
      } else {
        // Draw rectangular lines
        if (sortColumn < numCols) {
          g.drawLine(r.x, r.y, r.x + r.width, r.y);
        } else {
          g.drawLine(r.x, r.y + 1, r.x + r.width, r.y + 1);
        }
        if (sortColumn == 0 || sortColumn == numCols) {
          g.drawLine(r.x, r.y, r.x, r.y + r.height);
        } else {
          g.drawLine(r.x + 1, r.y, r.x + 1, r.y + r.height);
        }
      }
      // draw the sort arrow
      if (sortAscending) {
        // The triangle sits at the right of the cell; the ascending arrow points down, with its
        // tip at y + 13, and the descending arrow points up. For example, r.x 100 and width 80
        // give x values 177, 173 and 169.
        arrowPolyX[0] = r.x + r.width - 3;
        arrowPolyX[1] = r.x + r.width - 7;
        arrowPolyX[2] = r.x + r.width - 11;
        arrowPolyY[0] = r.y + 5;
        arrowPolyY[1] = r.y + 13;
        arrowPolyY[2] = r.y + 5;
      } else {
        arrowPolyX[0] = r.x + r.width - 3;
        arrowPolyX[1] = r.x + r.width - 7;
        arrowPolyX[2] = r.x + r.width - 11;
        arrowPolyY[0] = r.y + 13;
        arrowPolyY[1] = r.y + 5;
        arrowPolyY[2] = r.y + 13;
      }
      g.fillPolygon(arrowPolyX, arrowPolyY, 3);
    }

    // Saved once so that each paintField call starts again from the header's full clip before
    // narrowing it to its own cell.
    Shape c = g.getClip();

    int textLine = 0;
    if ( twoLines ) {
      textLine = h / 2 - fm.getMaxDescent();
    } else {
      textLine = h - fm.getMaxDescent() - 2;
    }

    g.setColor(Color.black);
    // Both label rows are drawn centered in their cells, and null labels are skipped.
    for ( int i=numCols-1; i>=0; i-- ) {
      paintField( g, c, row1Headers[i], row1Names[i], ALIGN_CENTER);
      paintField( g, c, row2Headers[i], row2Names[i], ALIGN_CENTER);
    }

  }

  /* =================================================================== */
  
  public void printHeader(Graphics g, Dimension dim) {
    // Paints the header on white, which is meant for print output.
    paintHeader(g, Color.white, dim);
  }
  
  /* =================================================================== */
  
  protected static final void paintDate(Graphics g, Shape s,
                                        Rectangle r, int dt) {
    // Depends on the static shortDateFormat, so updateResources must have run for some instance
    // first.
    paintField(g, s, r, shortDateFormat.format(dt), ALIGN_LEFT);
  }
  
  /* =================================================================== */
  
  protected static final void paintAcct(Graphics g, Shape s,
                                        Rectangle r,
                                        AbstractTxn txn) {
    String acctStr = null;
    // No other side gives an empty label, one gives that account's name (the full path when
    // showFullAcctPath is set), and more give the split labels around the count, for example
    // splitLabel1 + "3" + splitLabel2.
    int otherTxnCount = txn.getOtherTxnCount();
    switch ( otherTxnCount ) {
      case 0:
        acctStr = "";
        break;
      case 1:
        acctStr = ( showFullAcctPath ? txn.getOtherTxn(0).getAccount().getFullAccountName() : txn.getOtherTxn(0).getAccount().getAccountName() );
        break;
      default:
        acctStr = new StringBuffer().append( splitLabel1 ).append(otherTxnCount).append(splitLabel2).toString();
        break;
    }
    paintField(g, s, r, acctStr, ALIGN_LEFT);
  }
  
  /* =================================================================== */
  
  /** Draws the string clipped to the given rectangle with the given alignment.
   */
  protected static final void paintField(final Graphics g, final Shape s,
                                        final Rectangle r, final String str,
                                        final byte align) {
    // A null string draws nothing and leaves the clip unchanged.
    if (str == null) {
      return;
    }
    // The clip is reset to s and then intersected with the field so the text cannot spill into
    // neighboring columns; it stays narrowed after the method returns.
    g.setClip(s);
    g.clipRect(r.x, r.y, r.width, r.height);

    // draw field label
    switch (align) {
      case ALIGN_RIGHT:
        // Right alignment keeps a 2-pixel inset; for example, r.x 100, width 80 and a string 30
        // pixels wide start at x 148.
        g.drawString(str, r.x + r.width - fm.stringWidth(str) - 2, r.y + r.height - baseLine);
        break;
      case ALIGN_CENTER:
        // Centers the text: with r.x 100, width 80 and a 30-pixel string, drawing starts at 100 +
        // 40 - 15 = 125.
        g.drawString(str, (int)(r.x + r.width / 2.0 - fm.stringWidth(str) / 2.0), r.y + r.height - baseLine);
        break;
      default:
        // Left alignment, and any unknown align value, uses a 2-pixel inset.
        g.drawString(str, r.x + 2, r.y + r.height - baseLine);
        break;
    }
  }
  
  /* =================================================================== */
  
  protected final void drawClearedStatus(Graphics g, Shape s,
                                        Rectangle r,
                                        byte status) {
    // The clip stays narrowed to the field even when the status matches neither icon and nothing
    // is drawn.
    g.setClip(s);
    g.clipRect(r.x, r.y, r.width, r.height);

    // 20 = cleared, 30 = reconciling
    if (status == 20) {
      // The icon's top is placed at y -2 whatever r.y is, so it always lines up with the first
      // line of the row.
      g.drawImage(clearedIcon,
                  r.x + 2,
                  -2,
                  null,
                  this);
    } else if (status == 30) {
      g.drawImage(reconcilingIcon,
                  r.x + 2,
                  -2,
                  null,
                  this);
    }
  }

  public final HeaderComponent getHeaderRenderer(JList txnList) {
    // Only one header is ever created; the list passed on the first call is the one it repaints,
    // and later arguments are ignored.
    if (headerRenderer == null) {
      headerRenderer = new HeaderComponent(this, txnList, this);
    }
    return headerRenderer;
  }

  public void setSortField(int newSortField, boolean ascending) {
    // Only updates the header display; the sort listener is not notified from here.
    sortColumn = columnModelToView(newSortField);
    sortAscending = ascending;
    // update header
    if (headerRenderer != null) {
      headerRenderer.repaint();
    }
  }

  /* =================================================================== */

  public boolean imageUpdate(Image img, int infoFlags, int x, int y,
                             int width, int height) {
    // Repaints the list as image data arrives and returns true while more updates are wanted, that
    // is while the height is still unknown or the ALLBITS flag is not yet set.
    if (list != null) {
      list.repaint();
    }
    return (img.getHeight(this) <= 0 || (infoFlags & ImageObserver.ALLBITS) == 0);
  }


  /**
   * Header component for the list.  Handles sorting and column resizing and
   * delegates sizing and painting back to the TxnRenderer instance.
   */
  static class HeaderComponent extends JComponent implements ImageObserver {
    /**
     * The list repainted once a column resize drag ends.
     */
    JList txnList;
    /**
     * Resize state: resizeColumn is the column left of the border being dragged, or -1, and
     * isDragging is true only while such a drag is active.
     */
    boolean isDragging;
    int resizeColumn;
    /**
     * Lets the anonymous listeners reach this header for repaint and cursor changes.
     */
    HeaderComponent myself;
    private TxnRenderer renderer;

    /**
     * getHeaderRenderer passes the same renderer as both owner and renderer; owner is used for
     * geometry and sorting, renderer for size and bounds.
     */
    final TxnRenderer owner;
    
    /* ===================================================================== */

    HeaderComponent(final TxnRenderer owner, 
                    JList txnList, 
                    final TxnRenderer renderer) {

      this.owner = owner;
      this.isDragging = false;
      this.resizeColumn = -1;
      this.txnList = txnList;
      this.renderer = renderer;
      this.myself = this;

      this.addMouseListener( new MouseAdapter() {

                               public void mouseClicked(MouseEvent evt) {
                                 // Clicks do nothing when there is no sort listener.
                                 if ( owner.sortListener == null ) return;

                                 Point p = new Point(evt.getX(), evt.getY());
                                 int modelSortId = -1;
                                 for (int i = 0; i < owner.row1Headers.length; i++) {
                                   // Hit testing uses only the top-row rectangles, which span y 0
                                   // to rowHeight, so in two-line mode a click on the second
                                   // header line matches no column.
                                   if (owner.row1Headers[i].contains(p)) {
                                     modelSortId = owner.columnViewToModel(i);
                                     if (modelSortId >= 0) {
                                       if (owner.sortListener != null) {
                                         // A click on a new column keeps the current direction,
                                         // and a click on the sorted column requests the opposite
                                         // one; sortAscending itself is not changed here.
                                         if (i != owner.sortColumn) {
                                           owner.sortListener.setSortKey(modelSortId, owner.sortAscending);
                                         }
                                         else {
                                           // reverse the sort on a second click of the same column
                                           owner.sortListener.setSortKey(modelSortId, !owner.sortAscending);
                                         }
                                       }
                                       // Stores the view index straight away so the highlight
                                       // moves without waiting for setSortField.
                                       owner.sortColumn = i;
                                       myself.repaint();
                                     }
                                     break;
                                   }
                                 }
                               }

                               public void mousePressed(MouseEvent evt) {
                                 // A press within 3 pixels of a column border starts a resize of
                                 // the column on its left.
                                 resizeColumn = isOverBorder(evt.getX());
                                 if (resizeColumn >= 0) {
                                   isDragging = true;
                                 }
                                 else {
                                   isDragging = false;
                                 }
                               }

                               public void mouseReleased(MouseEvent evt) {
                                 if (isDragging) {
                                   // After a drag the list is repainted to match the header, and
                                   // the new widths are stored as fractions.
                                   repaintList();
                                   myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                   // save the new column size parameters
                                   owner.saveColWidths();
                                 }
                                 isDragging = false;
                                 resizeColumn = -1;
                               }

                               public void mouseExited(MouseEvent evt) {
                                 if (!isDragging) {
                                   myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                 }
                               }
                             }
      );

      this.myself.addMouseMotionListener( new MouseMotionListener() {

        public void mouseMoved(MouseEvent evt) {
          // Hovering over a border shows the resize cursor; dragging is enabled only if an earlier
          // press already picked a column.
          int boundary = isOverBorder(evt.getX());
          if (boundary >= 0) {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            if (resizeColumn >= 0) {
              isDragging = true;
            }
            else {
              isDragging = false;
            }
          } else {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            isDragging = false;
            resizeColumn = -1;
          }
        }

        public void mouseDragged(MouseEvent evt) {
	        // Ignores drags that did not start on a border.
	        if (!isDragging) {
		        myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        return;
	        }
	
	        int x = evt.getX();
	        int prevColWidths = 0;
	        int oldColWidth = -1;
	
          // x is clamped so that both columns next to the border keep at least 2 pixels and their
          // combined width is kept; for example, two columns of 100 starting at 0 limit x to 2
          // through 198, and dragging to 150 gives widths 150 and 50.
          for (int i = 0; i < resizeColumn; i++) {
            prevColWidths += owner.row1Headers[i].width;
          }
          if (x < prevColWidths + 2) {
            x = prevColWidths + 2;
          }
          if (x > prevColWidths + owner.row1Headers[resizeColumn].width
                     + owner.row1Headers[resizeColumn+1].width - 2) {
            x = prevColWidths + owner.row1Headers[resizeColumn].width
                + owner.row1Headers[resizeColumn+1].width - 2;
          }
          oldColWidth = owner.row1Headers[resizeColumn].width;
          owner.row1Headers[resizeColumn].width = x - prevColWidths;
          owner.row1Headers[resizeColumn+1].width =
            owner.row1Headers[resizeColumn+1].width + oldColWidth - owner.row1Headers[resizeColumn].width;
          // Only the header repaints during the drag; the list catches up on release.
          owner.calculateColumnPositions();
          myself.repaint();
	      }
      });
    }
    
    /* ===================================================================== */

    public boolean imageUpdate(Image img, int infoFlags, int x, int y,
                               int width, int height) {
      // Repaints the header as image data arrives and follows the same return rule as the
      // renderer.
      repaint();
      return (img.getHeight(this) <= 0
              || (infoFlags & ImageObserver.ALLBITS) == 0);
    }
    
    /* ===================================================================== */
    
    final void repaintList() {
      txnList.repaint();
    }
    
    /* ===================================================================== */
    
    final int isOverBorder(int x) {
      // Walks the right border of every column but the last; the first border within 3 pixels of x
      // wins, and it returns -1 as soon as x lies left of a border's zone. For example, widths 100
      // and 200 make x 97 to 103 return 0 and x 96 return -1.
      int fuzz = 3;
      int currX = 0;
      for (int col = 0; col < owner.numCols - 1; col++) {
        currX += owner.row1Headers[col].width;
        if (x < currX - fuzz) {
          return -1;
        }
        if (x <= currX + fuzz) {
          return col;
        }
      }
      return -1;
    }
    
    /* ===================================================================== */
    
    public Dimension getPreferredSize() {
      // The header has the same preferred size as a row.
      return renderer.getPreferredSize();
    }
    
    /* ===================================================================== */
    
    public void setBounds(int nx, int ny, int nw, int nh) {
      // Forwarding the bounds makes the renderer's columns follow the header's width, and the
      // header can be sized before any list row is.
      renderer.setBounds(nx, ny, nw, nh);
      super.setBounds(nx, ny, nw, nh);
    }

		/**
		 *  Paint */
    public void paint(Graphics g) {
      // When the columns are still unsized or the metrics are unset, they are restored from this
      // Graphics and the owner's width is set right away, so the next setBounds compares against
      // it instead of starting over.
      Dimension dim = getSize();
      // Check if the column positions are known
      if ((owner.row1Headers[owner.sizeableColumn].width < 0 && dim.width > 0)
           || fm == null) {
        owner.restoreColWidths(g, dim.width);
        owner.w = dim.width;  // get the width right away
      }

      // Uses the component's own background color for the non-Mac bevel fill.
      owner.paintHeader(g, getBackground(), dim);
    }
  }
  
  /* ===================================================================== */

  static Class txnWrapperClass;
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can be used
   * inside an expression in getListCellRendererComponent.
   */
  static Class loadClass( String name ) {
    try {
      return Class.forName( name );
    }
    catch ( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * Alignment codes for paintField; any value other than right or center draws left-aligned.
   */
  public static final byte ALIGN_RIGHT  = 0;
  public static final byte ALIGN_LEFT   = 1;
  public static final byte ALIGN_CENTER = 2;
  
}

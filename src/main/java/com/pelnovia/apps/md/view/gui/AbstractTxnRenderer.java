/*
 * Draws each transaction row of a Swing list as a single reused component, and supplies a matching
 * header component with column titles, a sort arrow and draggable column borders. Column layout
 * lives in two parallel rectangle arrays, one per text row. Header drags, resize events and stored
 * width fractions from preferences all rewrite these arrays, so the rows and the header share one
 * layout. Subclasses supply labels, preferred widths, column index mappings and the
 * per-transaction drawing. This class paints backgrounds, separators, selection and focus, and
 * offers static helpers for text, dates and account names. init must run after construction and
 * before layout or painting, because it builds the rectangles.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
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
   * Acts as both list cell renderer and image observer: the list hands it each row's value, then
   * calls paint on this same component, so per-row fields hold only the row currently being drawn.
   */
  public abstract class AbstractTxnRenderer 
     extends Component
          implements ListCellRenderer,
                     ImageObserver
    {
      protected int         rowHeight         = 18;
      protected Font        listFont          = null;
      /**
       * Today's date as an integer, shared by all renderers and refreshed by paint at most once a
       * minute; rows dated later than this get the future color.
       */
      private static int          today;
      private static long         initTime          = -1;
      
      /**
       * Set in getListCellRendererComponent just before painting; subclasses read transaction,
       * balance and index in paintTransaction.
       */
      protected AbstractTxn transaction = null;
      protected long        balance;
      protected int         index       = 0;
      private   JList       list        = null;
      private   boolean     isSelected  = false;
      private   boolean     hasFocus    = false;
      
      protected boolean reverseAmountLabels = false;
      
      /**
       * Current bounds; w also serves as the total width that saveColWidths divides by to store
       * column fractions.
       */
      private int x = 0;
      private int y = 0;
      private int w = 0;
      private int h = 0;
      
      protected RootAccount   rootAccount;
      protected CurrencyTable currencyTable;
      protected PelnoviaGUI  mdGUI;
  
       TransactionSortListener sortListener = null;

        /**
         * Id of a transaction to draw as selected even when the list has not selected it; -1 when
         * none is set.
         */
        private long highlightTxnID     = -1;
          /**
           * These statics are shared by every renderer instance, because the static paint helpers
           * (paintField, paintDate, paintAcct) read them.
           */
          private static CustomDateFormat shortDateFormat;
            /**
             * Set from the first Graphics passed to restoreColWidths while still null; paintField
             * measures text with it.
             */
            private static FontMetrics fm = null;
              private static int baseLine = 4;
                private static String splitLabel1;
                  private static String splitLabel2;
                    static boolean showFullAcctPath = false;
    
    private int sizeableColumn;
    
    /**
     * Decimal separator taken from preferences; com_2 is the other of ',' and '.'.
     */
    protected char dec;
    protected char com_2;
     
      private Color      color1            =  Color.white;
      private Color      color2            =  Color.cyan;    
      private Color      futureColor       =  Color.orange;
    
      private HeaderComponent headerRenderer = null;
      
      protected boolean twoLines        = false;
  
      protected UserPreferences prefs;

    private String colPrefID;
    
    private int             numCols;
    
    private String row1Names[];
    private String row2Names[];
    
    /**
     * One rectangle per column for the first and second text rows. Widths are kept equal by
     * calculateColumnPositions, and the second row sits one rowHeight lower.
     */
    protected Rectangle row1Headers[];
    protected Rectangle row2Headers[];
        /**
         * Sort column in view index terms, or -1 for no arrow; sortAscending picks the arrow
         * direction.
         */
        int sortColumn      = -1;
          boolean sortAscending = true;
          
      /**
       * Reused scratch arrays for the three points of the sort-arrow triangle.
       */
      private int[] arrowPolyX = new int[] { 0, 0, 0 };
        private int[] arrowPolyY = new int[] { 0, 0, 0 };
    
      private boolean doRenderingHints = false;

          public static Image clearedIcon     = null;
            public static Image reconcilingIcon = null;
              public static Image tableHeaderImage = null;
                public static Image selTableHeaderImage = null;

          public static final byte ALIGN_RIGHT  = 0;
            public static final byte ALIGN_LEFT   = 1;
              public static final byte ALIGN_CENTER = 2;
    
      protected abstract String[] getFirstRowLabels ();
  
        protected abstract String[] getSecondRowLabels ();
    
          protected abstract int[] getPreferredFieldWidths (FontMetrics fm, int width);
    
            protected abstract int getColumnCount ();

              protected abstract int getSizeableColumn ();

                protected abstract void paintTransaction (Graphics g);

                  protected abstract int columnModelToView(int sortKey);

    protected abstract int columnViewToModel(int sortKey);

          static{
            try {
                  tableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader.gif");
                      selTableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader_sel.gif");
                        reconcilingIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif");
                          clearedIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_cleared_icon.gif");
                          }catch( Exception ex ){
                              ex.printStackTrace( System.err );
                            }
              }
    
      /**
       * Uses cyan for the first color and white for the second.
       */
      public AbstractTxnRenderer (PelnoviaGUI mdui,
                                  RootAccount   ra,
                                  boolean       sep,
                                  String        prefColsID,
                                  TransactionSortListener sl) {
                                  
        this( mdui,
              ra,
              sep,
              Color.cyan,
              Color.white,
              prefColsID,
              sl);  
        }

public AbstractTxnRenderer (PelnoviaGUI mdui,
                            RootAccount   ra,
                            boolean       sep,
                            Color         c1,
                            Color         c2,
                            String prefColsID,
                            TransactionSortListener sl) {
  this.colPrefID = prefColsID;
  this.twoLines  = sep;
  this.color1    = c1;
  this.color2    = c2;
  
  this.mdGUI     = mdui;
    
  // Preferences supply the decimal character now and the colors, flags and stored widths that init
  // reads later.
  this.prefs     = mdui.getMain().getPreferences();

  this.sortListener = sl;  
    this.rootAccount = ra;
      this.currencyTable = ra.getCurrencyTable();
        
        this.dec = prefs.getDecimalChar();
          // Picks the grouping character opposite the decimal one, e.g. dec ',' gives '.', and any
          // other dec gives ','.
          this.com_2 = dec==',' ? '.' : ',';
    }


  /**
   * Builds the column rectangles and reloads settings. It must run before setBounds, paint or the
   * header are used, since those index row1Headers without null checks.
   */
  protected void init (){
              this.listFont = (Font) UIManager.getFont( "List.font" );
            
                if( listFont != null ){
                      // This local shadows the static fm, so the static field is still set only by
                      // restoreColWidths.
                      FontMetrics fm = getFontMetrics( listFont );
                        
                          // Row height is the font height plus 2 pixels, e.g. a 16-pixel font
                          // gives 18, the same as the default used when no list font exists.
                          rowHeight = fm.getHeight() + 2;
                            
                              baseLine = fm.getMaxDescent();
                      }
              
                    numCols = getColumnCount();    
                        
                        splitLabel1  = mdGUI.getStr("split_label1");
                          splitLabel2  = mdGUI.getStr("split_label2");
                            
                                    this.sizeableColumn = getSizeableColumn();
        
                                    // Width and x of -1 mark a column as not yet laid out;
                                    // setBounds and the header's paint test the sizeable column's
                                    // width for this to decide when to load stored widths.
                                    row1Headers = new Rectangle[numCols];
                                      row2Headers = new Rectangle[numCols];
                                        
                                            for(int i = 0; i < numCols; i++) {
          
                                           row1Headers[i]           = new Rectangle();
                                  row1Headers[i].height   = rowHeight;
                         row1Headers[i].x        = -1;
                   row1Headers[i].width    = -1;
             row1Headers[i].y        = 0;
          
                                    row2Headers[i]          = new Rectangle();
                             row2Headers[i].height   = rowHeight;
                       row2Headers[i].x        = -1;
                 row2Headers[i].width    = -1;
           row2Headers[i].y        = rowHeight;
            }  

                updateResources();
      }

        /**
         * Rebuilds everything through init, so row heights, labels and colors follow changed
         * preferences.
         */
        public void preferencesUpdated (){
                  this.init();
          }
   
     /**
      * Rereads display settings and turns the subclass's label keys into display strings.
      */
     private void updateResources (){
           doRenderingHints    = prefs.getBoolSetting( "aa_hint",  false);

                  showFullAcctPath = prefs.getBoolSetting( "show_full_account_path", false );
          
                      // The stored integer goes through Color(int), which takes its low 24 bits as
                      // RGB.
                      futureColor          = new Color(prefs.getIntSetting("gui.txn_list_color_fut",-256));
            
                          shortDateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();

                        splitLabel1  = mdGUI.getStr("split_label1");
                      splitLabel2  = mdGUI.getStr("split_label2");
                
                    row1Names     = getFirstRowLabels();
                
                    // Entries of the returned array are replaced in place by the strings mdGUI
                    // looks up; null entries stay null, and paintField then draws nothing for that
                    // column.
                    for(int i=0; row1Names!=null && i<row1Names.length; i++ ){
               if( row1Names[i]!=null ){
                 row1Names[i] = mdGUI.getStr( row1Names[i] );
           }
    }
          
row2Names     = getSecondRowLabels();
    
    for(int i=0; row2Names!=null && i<row2Names.length; i++ ){
             if( row2Names[i]!=null ){
                  row2Names[i] = mdGUI.getStr( row2Names[i] );
            }
     }
           }
    
      /**
       * Runs a full preferencesUpdated so that labels depending on the flag are fetched again.
       */
      public void setReverseAmountLabels( boolean flg ){
            this.reverseAmountLabels = flg;

                this.preferencesUpdated();
        }
   
     public void setColor1 (Color c){
           this.color1 = c;
     }

        public void setColor2 (Color c){
              this.color2 = c;
        }
    
      /**
       * Snapshot of the current layout as a [column][row] array of copied rectangles, for
       * restoreColumns to bring back later.
       */
      Object saveColumns(){
            Rectangle rows[][] = new Rectangle[ row1Headers.length ][2];
    
      for( int j=row1Headers.length-1; j>=0; j-- ){
               Rectangle r = row1Headers[j];
          
                   if( r!=null ){
            rows[j][0] = new Rectangle( r.x, r.y, r.width, r.height);
                  }
                
                  r = row2Headers[j];

                      if( r!=null ){
                  rows[j][1] = new Rectangle( r.x, r.y, r.width, r.height);
                  }
          }
        
      return rows;
    }
    
      /**
       * Expects an array made by saveColumns with the same column count; copies values into the
       * existing rectangles so other holders of them see the restored layout.
       */
      void restoreColumns( Object o ){
            Rectangle rows[][] = (Rectangle[][]) (Rectangle[][]) o;
    
      for( int j=row1Headers.length-1; j>=0; j-- ){
               Rectangle r = rows[j][0];

              if( r!=null ){
                  row1Headers[j].x      = r.x;
                      row1Headers[j].y      = r.y;
                      row1Headers[j].width  = r.width;
                      row1Headers[j].height = r.height;
              }
            r = rows[j][1];

                if( r!=null ){
                 row2Headers[j].x      = r.x;
                            row2Headers[j].y      = r.y;
                          row2Headers[j].width  = r.width;
                      row2Headers[j].height = r.height;
                }
            }
          
      }

    /**
     * Lays out columns for total width newW, using the fractions stored under colPrefID when the
     * stored string has a value for the last column, otherwise the subclass's preferred widths.
     */
    public void restoreColWidths( Graphics g, int newW){
               // Nothing is done without a Graphics, so the layout stays unset until a later call
               // supplies one.
               if( g==null )
                             return;
            
                if( fm==null ){
                      fm = g.getFontMetrics();
                            
                      baseLine = fm.getMaxDescent();
                      }
            
                if( newW<=0 ){
                setDefaultFieldWidths( newW );
                        
                        return;
                      }
        
                String cwstr = prefs.getSetting( colPrefID );
                
                // A stored string counts as usable only when its field for the last column is
                // non-empty; a shorter list falls back to default widths.
                if( cwstr != null && StringUtils.fieldIndex(cwstr, ',', numCols-1).length() > 0){
          int totalWidth = 0;

                     for(int i=0; i<numCols; i++ ){
    String ws = StringUtils.fieldIndex(cwstr, ',', i);
      int colw  = 5;

                  try{
                      // Each stored value is a fraction of the total width, e.g. "0.25" with newW
                      // 400 gives 100 pixels; results are at least 5, and an unparsable field
                      // keeps the 5.
                      colw = Math.max( (int) (new Double(ws).doubleValue() * newW), 5);
                      }catch( Exception ex){
                            
                          }
                          row1Headers[i].width   = colw;
                    // Both rows get the same x and width, laid out left to right.
                    row1Headers[i].x       = totalWidth;
                      row2Headers[i].width   = colw;
                    row2Headers[i].x       = totalWidth;
                            
                            totalWidth += colw;
          }
              }else{
                  setDefaultFieldWidths( newW );
              }    
        }
          
    /**
     * Stores each column width as a fraction of the current width, written with '.' whatever the
     * locale. Each value is followed by a comma, e.g. widths 100 and 300 over 400 give
     * "0.25,0.75,". Nothing is saved before the layout exists or while w is 0.
     */
    public void saveColWidths(){
      if( row1Headers != null && this.w > 0) {

            StringBuffer sb = new StringBuffer();
          
                for( int i=0; i<numCols; i++ ){
                    sb.append( StringUtils.formatRate( (double) row1Headers[i].width / this.w, '.'));
          
              sb.append( ',' );
            }
            
            prefs.setSetting( colPrefID, sb.toString() );      
       }
    }
        
    /**
     * Width 500 is only a hint; the list stretches the cell. Height is one or two rows.
     */
    public Dimension getPreferredSize (){
        return new Dimension( 500, 
                              twoLines ? rowHeight*2 : rowHeight);
    }

    public void setDisplayTwoLines (boolean val){
          this.twoLines = val;
      }

        /**
         * Stores only the id, so a different object for the same transaction still highlights.
         */
        public void setHighlightTransaction (AbstractTxn tx){
                if( tx != null ){
                  this.highlightTxnID = tx.getTxnId();
                  }else{
                      this.highlightTxnID = -1;
                    }
          }

    /**
     * Returns this same component for every row after loading the row's data into fields that
     * paint reads.
     */
    public final Component getListCellRendererComponent (JList list, 
                                                         Object o, 
                                                         int index, 
                                                         boolean isSel, 
                                                         boolean hasFocus) {
  
        this.list = list;

        // The wrapper class is looked up by name on first use and cached in txnWrapperClass. Only
        // an exact class match is unwrapped; any other value must be an AbstractTxn, and its
        // balance becomes 0.
        if( o.getClass() == (txnWrapperClass==null ? 
                              (txnWrapperClass=loadClass("com.pelnovia.apps.md.view.gui.TxnWrapper")) : txnWrapperClass) ){
                      TxnWrapper wrapper = (TxnWrapper) o;
                      
                      this.transaction = wrapper.txn;
                        
                        this.balance = wrapper.balance;
                      }else{
                        this.transaction = (AbstractTxn) o;
                            this.balance     = 0;
                    }
                
                    this.index      = index;
                
                    // Selected also when this transaction's id equals the highlight id.
                    this.isSelected = isSel || highlightTxnID==this.transaction.getTxnId();
                        this.hasFocus   = hasFocus;

                        return this;
    }

    /**
     * Zero or negative widths are ignored. The first positive width loads stored widths; later
     * width changes rescale the columns from the previous width before this.w is updated, so
     * adjustFieldWidths sees old and new.
     */
    public void setBounds (int x, int y, int w, int h ){
      if( w<=0 ){
          return;
      }
          // restoreColWidths returns without layout if getGraphics gives null, so the width can
          // stay -1 and this branch runs again on the next call.
          if( row1Headers[sizeableColumn].width<0 && w>0 ){
          restoreColWidths( this.getGraphics(), w );
          }else if( w!= this.w ){      
            adjustFieldWidths( this.w,w );
          }

        this.x = x;
        this.y = y;
    this.w = w;
  this.h = h;
    }

    /**
     * Same logic as setBounds for callers that use the older reshape method.
     */
    public void reshape (int x, int y, int w, int h ) {
         if( w<=0 ){
            return;
         }
  
      if( row1Headers[sizeableColumn].width<0 && w>0 ){
  
          restoreColWidths( this.getGraphics(), w );
                  
      }else if( w!= this.w ){      
              adjustFieldWidths( this.w,w );
               }
        
      this.x = x;
        this.y = y;
      this.w = w;
        this.h = h;
      }

    public void paint (Graphics g) {
    
     // Refreshes the shared today value when it is unset or over 60,000 ms old, so rows become
     // future or current within about a minute of the date changing.
     if( initTime<=0 || initTime + (60*1000)<System.currentTimeMillis() ){
              initTime = System.currentTimeMillis();
                today = Util.getStrippedDateInt();
          }
  
        // Background priority: selection first, then future date, then the regular colors.
        if (isSelected) {
          if( mdGUI.isMacOSX ){
            
            g.drawImage( selTableHeaderImage,0,0,w,h, this );
              
          }else{
            g.setColor(Color.lightGray);
                g.fillRect(0, 0, w, h);
            }
        } else {
                      if( transaction.getDateInt() > today ){
                g.setColor( futureColor );      
                g.fillRect(0, 0, w, h);  
              }else{
            // In two-line mode each row shows color1 on its top half and color2 on its bottom
            // half; in single-line mode rows alternate colors by index, even rows color1.
            if (twoLines) {
          int th1 = h / 2;
                  g.setColor(color1);
          g.fillRect(0, 0, w, th1);
                    g.setColor(color2);
              g.fillRect(0, th1, w, h - th1);
            } else {
                  g.setColor(index % 2 == 0 ? color1 : color2);
              g.fillRect(0, 0, w, h);
            }
        }
      }
  
    g.setColor( Color.lightGray );
  
        // Separators are drawn at the left edge of every column except the first, down the full
        // row height.
        for( int i=numCols-1; i>0; i--){
      g.drawLine( row1Headers[i].x, 0, row2Headers[i].x, h);
          }

            g.drawLine( w-1, 0, w-1, h );
          
              // Draw border
                g.drawLine( w-1, 0, w-1, h );
                  
            g.setColor( Color.black );
              
              // The Graphics2D cast and hint call sit in a try so that a NoSuchMethodError is
              // printed and painting continues without the hint.
              if(doRenderingHints){
                     try{
                                  ((Graphics2D) g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                                    }catch( NoSuchMethodError err ){
                                            System.err.println("error invoking rendering hint: " + err );

                                                err.printStackTrace(System.err);
                                        } 
              }
            
          // Subclass drawing happens after the background and separators, in black, so text lands
          // on top.
          paintTransaction( g );
        
              if (hasFocus) {
            if( !mdGUI.isMacOSX ){
                      g.setColor(Color.gray); 
                  g.setClip(null);  
                  g.drawRect(0, 0, w-1, h-1); 
                }
          }
    }
    
    /**
     * Takes the subclass's widths for the given total width. The array must have at least numCols
     * entries; only the first row is set here, and calculateColumnPositions copies widths to the
     * second row and sets x.
     */
    private void setDefaultFieldWidths( int width){
      int colWidths[] = getPreferredFieldWidths( fm, width );
      
    for (int i = 0; i < numCols; i++) {
        row1Headers[i].width = colWidths[i];
        }
      
      calculateColumnPositions();
    }
    
    /**
     * Scales every column by newWidth/oldWidth, rounded, and gives the rounding remainder to the
     * sizeable column. E.g. widths 100,100,100 from 300 to 400 give 133 each, total 399, so the
     * sizeable column gets 1 more.
     */
    private void adjustFieldWidths (int oldWidth, int newWidth) {
  int totalWidth = 0;
    
        for (int i = 0; i < numCols; i++) {
              row1Headers[i].width = (int) Math.round((double) (row1Headers[i].width
                     * newWidth)
                                                          / oldWidth);
                    totalWidth += row1Headers[i].width;
        }
  
          row1Headers[sizeableColumn].width += newWidth - totalWidth;

          calculateColumnPositions();

        // let the header component know things have changed
          if (headerRenderer != null) {
              headerRenderer.repaint();
          }
    }
    
    /**
     * Copies widths into the second row and lays columns edge to edge from x 0, so each x is the
     * sum of the widths before it. Run after any width change.
     */
    final void calculateColumnPositions () {
    for (int i = 0; i < numCols; i++) {
      row2Headers[i].width = row1Headers[i].width;

        if (i == 0) {
            // first column
          row1Headers[i].x = 0;
          row2Headers[i].x = 0;
        } else {
            // totally safe to write this way because
          // row1Headers[i].x and row2Headers[i].x are always
            // the same.
          row1Headers[i].x = row1Headers[i - 1].x + row1Headers[i - 1].width;
                row2Headers[i].x = row1Headers[i].x;     
        }
    }      
    }
    
    /**
     * Draws the header into a box of the given size; local w and h shadow the row bounds, so
     * header and printing can use their own sizes.
     */
    private void paintHeader (Graphics g, Color hBGColor, Dimension size) {
    int w = size.width;
    int h = size.height;
    int rowHeight = h;
  
        if (this.listFont != null) {
          g.setFont( this.listFont );
      }
      
    if (twoLines) {
          rowHeight = h / 2;
    }

        // On macOS the header image is stretched over each text row; otherwise a filled box gets a
        // light top-left edge and a dark bottom-right edge.
        if( mdGUI.isMacOSX && tableHeaderImage != null){
            g.drawImage( tableHeaderImage,0,0,w,rowHeight, this);
          
                if( twoLines ){
                    g.drawImage( tableHeaderImage,0,rowHeight,w,rowHeight, this );
            }
            
            g.setColor( Color.gray );
                g.drawLine(0, h-1, w-1, h-1);

              for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
                }
            
                if (twoLines) {          
                    g.drawLine(0, h / 2, size.width, h / 2);
                }
                }else{
                g.setColor(hBGColor);
            g.fillRect(1, 1, w - 1, h - 1);
          
                    g.setColor(Color.white);
                  g.drawLine(0, 0, w, 0);
                    g.drawLine(0, 0, 0, h);
  
                g.setColor(Color.darkGray);
                  g.drawLine(0, h - 1, w - 1, h - 1);
                    g.drawLine(w - 1, 0, w - 1, h - 1);
            
              for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
                }
            
                if (twoLines) {          
                    g.drawLine(0, h / 2, size.width, h / 2);
                }
            }
          
                // The sorted column gets an outline or the selected header image, then a small
                // triangle 3 to 11 pixels in from its right edge.
                if (sortColumn >= 0) {
                    Rectangle r = row1Headers[sortColumn];
                  
                      g.setColor( Color.gray );
                  
                      if( mdGUI.isMacOSX && selTableHeaderImage!=null ){
                    if( sortColumn==0 ){
                                g.drawImage( selTableHeaderImage,r.x,r.y, r.width, r.height, this );
                                      }else{
                                      g.drawImage( selTableHeaderImage,r.x+1,r.y, r.width-1, r.height, this );
                                  }
                          }else{
            if( sortColumn<numCols ){
                      g.drawLine(r.x, r.y, r.x + r.width, r.y);
                        }else{
            g.drawLine(r.x, r.y+1, r.x + r.width, r.y+1);
            }

            if( sortColumn==0 || sortColumn==numCols ){
                              g.drawLine(r.x, r.y, r.x, r.y + r.height);
                            }else{
          g.drawLine(r.x+1, r.y, r.x + 1, r.y + r.height);
          }
        }
      


              // Ascending puts the triangle's single point at the bottom (y 13 of the row, two
              // points at y 5); descending flips it.
              if( sortAscending ){
                arrowPolyX[0] = r.x + r.width - 3;
              arrowPolyX[1] = r.x + r.width - 7;
            arrowPolyX[2] = r.x + r.width - 11;
          arrowPolyY[0] = r.y + 5;
        arrowPolyY[1] = r.y + 13;
      arrowPolyY[2] = r.y + 5;
          }else{
          arrowPolyX[0] = r.x + r.width - 3;
        arrowPolyX[1] = r.x + r.width - 7;
      arrowPolyX[2] = r.x + r.width - 11;
    arrowPolyY[0] = r.y + 13;
  arrowPolyY[1] = r.y + 5;
arrowPolyY[2] = r.y + 13;
}
          g.fillPolygon(arrowPolyX, arrowPolyY, 3);
        }

      Shape c = g.getClip();
      
      int textLine;
      if (twoLines) {
            textLine = h/2 - this.fm.getMaxDescent();
      } else {
            textLine = h - this.fm.getMaxDescent() - 2;
      }
        g.setColor(Color.black);
          // Titles are centered in each column of both rows; paintField skips null names.
          for (int i = numCols - 1; i >= 0; i--) {
      paintField(g, c, row1Headers[i], row1Names[i], ALIGN_CENTER);
        paintField(g, c, row2Headers[i], row2Names[i], ALIGN_CENTER);
  }

  }

    /**
     * Uses a white background, for printing.
     */
    public void printHeader (Graphics g, Dimension size) {
          paintHeader (g, Color.white, size);
      }

  /**
   * Formats the date integer with the shared short date format and draws it left-aligned.
   */
  protected static final void paintDate (Graphics g, Shape c, 
                                             Rectangle r, int dInt){
            paintField( g, c, r,
                               shortDateFormat.format( dInt ),
                         AbstractTxnRenderer.ALIGN_LEFT);
    }
      protected static final void paintAcct (Graphics g, Shape c, 
                           Rectangle r, 
                                   AbstractTxn txn){

          String acctStr = null;
        int otherTxnCount = txn.getOtherTxnCount();
      // The label depends on how many other transactions this one is linked to: none gives an
      // empty label, one gives that transaction's account name (full path if the preference is
      // set), more gives splitLabel1 + count + splitLabel2, e.g. count 3 gives label1 + "3" +
      // label2.
      switch( otherTxnCount ){
          case 0:
                acctStr="";
                    break;
                case 1:
                        if( showFullAcctPath ){
                                acctStr
                        = txn.getOtherTxn(0).getAccount().getFullAccountName();
                            }else{
                                    acctStr 
                                            = txn.getOtherTxn(0).getAccount().getAccountName();
                                }
                  break;
            default:
                acctStr =
          splitLabel1 + otherTxnCount + splitLabel2;
                  break;
      }

    paintField( g, c, r, acctStr, ALIGN_LEFT);
  }

/**
 * Draws text inside one column. The clip is reset to c and then narrowed to r, so long text is cut
 * at the column edge and does not run into the next column.
 */
protected static final void paintField (Graphics g,
                                        Shape c,
                                            Rectangle r,
                                                String str,
                                                   byte align) {
      
          if (str == null) return;
      
          g.setClip(c);  
        g.clipRect(r.x, r.y, r.width, r.height);
        
              switch (align) {
        case ALIGN_RIGHT:
          // Right alignment leaves 2 pixels of padding; the text baseline sits baseLine (the
          // font's max descent) above the cell's bottom.
          g.drawString(str, 
                       r.x + r.width - fm.stringWidth(str) - 2, 
                                       r.y + r.height - baseLine);
              break;
        case ALIGN_CENTER:
              g.drawString(str, 
                               (int) (r.x + r.width/2.0 - fm.stringWidth(str)/2.0),
                               r.y + r.height - baseLine);
            break;
    default:
            g.drawString(str, r.x + 2, r.y + r.height - baseLine);
      }
      
    }

  /**
   * Draws the icon for a cleared or reconciling status within the column's clip; any other status
   * code draws nothing.
   */
  protected final void drawClearedStatus (Graphics g, 
                                          Shape c, 
                                            Rectangle r,
                              byte cStatus){
    
      g.setClip(c);  

    g.clipRect(r.x, r.y, r.width, r.height);
    
      // 20 = cleared, 30 = reconciling
      if( cStatus == 20 ){
              g.drawImage( clearedIcon, r.x+2, -2, null, this );
      }else if( cStatus == 30 ){
            g.drawImage( reconcilingIcon, r.x+2, -2, null, this );
      }
    }

    /**
     * Created on first call and reused after that; later calls ignore their txnList argument.
     */
    public final HeaderComponent getHeaderRenderer (JList txnList) {

          if (headerRenderer == null) {
          headerRenderer = new HeaderComponent(this, txnList, this);
    }
        return headerRenderer;
  }

  /**
   * Takes the sort key in model terms and converts it to a view column for the arrow.
   */
  public void setSortField (int newSortField, boolean sortAscending){          
        this.sortColumn        = columnModelToView(newSortField);
    this.sortAscending = sortAscending;

    if (headerRenderer != null) {
                  headerRenderer.repaint();
            }

      }

  /**
   * Repaints the list whenever an image loads more data. Returning true asks for more updates
   * while the height is unknown or the ALLBITS flag is not yet set.
   */
  public boolean imageUpdate(Image img, 
                                 int flags, 
                                 int x, 
                                 int y, 
                                 int w, 
                                 int h){

    if( list != null ){
      list.repaint();
    }

    return (img.getHeight(this) <= 0 || (flags & ImageObserver.ALLBITS) == 0);
  }
    
       /**
        * Header strip above the list. Clicks pick the sort column, and dragging a border between
        * two columns moves width from one to the other; both change the owner's rectangles
        * directly.
        */
       static class HeaderComponent
                extends JComponent
             implements ImageObserver
      {
          /**
           * resizeColumn is the column whose right border is grabbed, or -1; isDragging holds only
           * while a border was pressed.
           */
          JList txnList;
          
                boolean    isDragging;
                    int        resizeColumn;    
                  HeaderComponent myself;
    
                      private AbstractTxnRenderer renderer; 
                        final AbstractTxnRenderer owner;

            HeaderComponent(AbstractTxnRenderer owner, JList txnList, AbstractTxnRenderer t_renderer) {
          this.owner        = owner;
                this.isDragging   = false;
              this.resizeColumn = -1;
              
            this.txnList  = txnList;
              this.renderer = t_renderer;
            this.myself   = this;
                
            addMouseListener(new MouseAdapter() {
        public void mouseClicked (MouseEvent evt) {
          // Without a sort listener, clicks do nothing.
          if( owner.sortListener == null )
            return;
                
                    Point p = new Point (evt.getX(), evt.getY());

                            // Only first-row rectangles are tested, so a click counts only when
                            // its y falls within the first row's band.
                            for (int i = 0; i < owner.row1Headers.length; i++) {
                if( ! owner.row1Headers[i].contains (p)){
                    continue;
                  }

                        // A negative model id marks a column that cannot be sorted, so the click
                        // is ignored.
                        int modelSortId = owner.columnViewToModel(i);
                                    
                                      if( modelSortId >= 0 ){
                                if( owner.sortListener != null ){
                    // A new column keeps the current direction; clicking the sorted column again
                    // asks for the opposite. sortAscending itself is left as is here, since
                    // setSortField is the method that stores a direction.
                    if( i != owner.sortColumn ){
                                owner.sortListener.setSortKey(modelSortId, owner.sortAscending);
                                      }else{
                                                  owner.sortListener.setSortKey(modelSortId, !owner.sortAscending);
                                                }
                }
                
                owner.sortColumn = i;
                    
                                myself.repaint();
                                      }

                                        break;
            }
          }

                          // Dragging starts only if the press lands within 3 pixels of an inner
                          // border.
                          public void mousePressed (MouseEvent evt) {
            resizeColumn = isOverBorder(evt.getX());

                if (resizeColumn >= 0) {
            isDragging = true;
              } else {
            isDragging = false;
                }
        }

        public void mouseReleased (MouseEvent evt) {
          // After a drag the list is repainted with the new layout and the widths are saved to
          // preferences.
          if (isDragging) {
                            repaintList();
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                      
                    owner.saveColWidths();
                }

                  isDragging =   false;
                resizeColumn = -1;
        }

            public void mouseExited (MouseEvent evt) {
      if (!isDragging) {
                  myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }
      }

    });

    myself.addMouseMotionListener(new MouseMotionListener() {
        public void mouseMoved (MouseEvent evt) {
                          // Shows the resize cursor near a border; a move away clears the drag
                          // state.
                          if (isOverBorder(evt.getX()) >= 0) {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));

                    if (resizeColumn >= 0) {
                    isDragging = true;
                } else {
                isDragging = false;
                        }
                } else {
              myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            isDragging   = false;
            resizeColumn = -1;
          }
        }

      // Moves the border between resizeColumn and the column to its right, keeping the two
      // columns' total width and every other column unchanged.
      public void mouseDragged (MouseEvent evt) {
        if (!isDragging) {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return; // we're not dragging a new size for a column
        }
        
            int x                  = evt.getX();
              int prevColWidths = 0;
          
                    for (int i = 0; i < resizeColumn; i++) {
                prevColWidths += owner.row1Headers[i].width;
              }
          
            // The border is clamped so each of the two columns keeps at least 2 pixels; e.g.
            // widths 100 and 200 with no columns before allow x from 2 to 298.
            if (x < prevColWidths + 2)
                  x = prevColWidths + 2;   // 2 = MARGIN

                if (x > (prevColWidths + owner.row1Headers[resizeColumn].width 
                        + owner.row1Headers[resizeColumn + 1].width - 2)) {
              x = prevColWidths + owner.row1Headers[resizeColumn].width 
                    + owner.row1Headers[resizeColumn + 1].width - 2;   // 2 = MARGIN
                  }
                
                  int oldColWidth = owner.row1Headers[resizeColumn].width;
                    
                      // update the affected columns while keeping the other column size unchanged
                          owner.row1Headers[resizeColumn].width = x - prevColWidths;
                          
              owner.row1Headers[resizeColumn + 1].width = 
            owner.row1Headers[resizeColumn + 1].width 
                          + oldColWidth - owner.row1Headers[resizeColumn].width;
                            
              owner.calculateColumnPositions();

                myself.repaint();
          }

                });
  }

  /**
   * Repaints the header as image data arrives; the return value follows the same rule as the
   * renderer's imageUpdate.
   */
  public boolean imageUpdate(Image img, 
                                 int flags, 
                                 int x, 
                                 int y, 
                                 int w, 
                                 int h){

    this.repaint();

    return (img.getHeight(this) <= 0 || (flags & ImageObserver.ALLBITS) == 0);
  }
      
      final void repaintList () {
          txnList.repaint();
      }
      
      /**
       * Walks the right edges of all columns but the last. It returns the first column whose edge
       * is within 3 pixels of x, and -1 as soon as x lies left of an edge minus 3. E.g. widths
       * 100,200: x 98 gives 0, x 90 gives -1. The last column is never returned, so resizeColumn +
       * 1 stays in range.
       */
      final int isOverBorder (int x) {
    int fuzz     = 3;
                int currX    = 0;

                  for (int col = 0; col< owner.numCols-1; col++) {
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
          
      public Dimension getPreferredSize(){
          return renderer.getPreferredSize();
      }
      
      /**
       * Header bounds are passed to the renderer too, so a header resize rescales the shared
       * columns.
       */
      public void setBounds( int x, int y, int w, int h){
          
                  renderer.setBounds(x,y,w,h);
                  
                  super.setBounds(x, y, w, h);
              }
               
public void paint (Graphics g) {
      Dimension d = getSize();

                // On the first paint, or while the shared font metrics are unset, lays out columns
                // for the header width and records it as the owner's width, so saveColWidths has a
                // width to divide by.
                if( (owner.row1Headers[owner.sizeableColumn].width<0 && d.width>0) || fm==null ){
                          owner.restoreColWidths( g, d.width);
                              
                                owner.w = d.width;
                          }

                  owner.paintHeader( g, getBackground(), d );
        }
    }
  
    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the same message.
     */
    static Class loadClass( String cname ){
            try{
                  return( Class.forName( cname ) );
          }catch( ClassNotFoundException cnfe ){
          throw new NoClassDefFoundError( cnfe.getMessage() );
        }
}

      /**
       * Cache for the wrapper class, filled on first use in getListCellRendererComponent.
       */
      static Class txnWrapperClass;
  }

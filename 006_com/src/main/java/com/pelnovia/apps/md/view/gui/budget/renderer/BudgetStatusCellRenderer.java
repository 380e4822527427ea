/*
 * Draws and edits the budget status cells of a table, each showing an actual amount, a localized
 * "of" separator and a budgeted amount on one line, with a progress bar beneath in column 2. A
 * single BudgetStatusCell is reused for every rendered cell; getTableCellRendererComponent copies
 * the status, row, column and selection into it before each paint. The editor lays a currency
 * field over the budgeted text of a second BudgetStatusCell, so the colours and bar of the cell
 * underneath follow each keystroke. getBudgetStatusItemLayout measures text with the default font
 * and is shared by painting and by placing the editor field, so both agree on positions.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetProgressBar;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class BudgetStatusCellRenderer extends JPanel implements TableCellRenderer {

  private char dec;
  private char groupChar;
  private BudgetProgressBar progressBar;
  /**
   * Size of the progress bar; the layout centres it horizontally and places it 6 pixels below the
   * middle of the cell.
   */
  Dimension progressSize = new Dimension(120,5);
  private Font defaultFont, selectedFont;
  private PelnoviaGUI mdGUI;
  private java.awt.Rectangle editorRect = new java.awt.Rectangle(0,0,20,20); 
  /**
   * One component shared by all rendered cells, reconfigured before each cell is painted.
   */
  private BudgetStatusCell cellRenderer;
  private String ofText = " of ";

  
  public BudgetStatusCellRenderer(PelnoviaGUI theGUI) {
    dec = UserPreferences.getInstance().getDecimalChar();
    // The grouping separator is taken as the opposite of the decimal character: a ',' decimal
    // gives '.' grouping, anything else gives ','.
    groupChar = (dec == ',')  ?  '.' : ',';

    mdGUI = theGUI;
    setOpaque(true);

    // The localized word is trimmed and padded with two spaces on each side to give a gap between
    // the two amounts.
    ofText = "  "+mdGUI.getStr("of_string").trim()+"  ";
    progressBar = new BudgetProgressBar(0, 100);
    progressBar.setPreferredSize(progressSize);
    progressBar.setMinimumSize(progressSize);
    progressBar.setSize(progressSize);

    UserPreferences prefs = UserPreferences.getInstance();
    // The user's font increment, default 0, is added to the size of the standard label font; the
    // bold variant marks selected cells in column 2.
    int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
    Font f = (new JLabel(" ")).getFont();
    defaultFont = f.deriveFont(f.getSize2D()+fontIncrement);
    selectedFont = defaultFont.deriveFont(Font.BOLD);
    cellRenderer = new BudgetStatusCell();
  }
  
  /**
   * Each call builds a separate editor with its own panel, field and background cell.
   */
  public TableCellEditor getTableCellEditor() {
    System.err.println("creating new table cell editor");
    return new BudgetStatusEditor();
  }
  
  
  class BudgetStatusCell extends JComponent {
      
      BudgetStatus status = null;
      boolean isEditor = false;
      int column=0;
      int row = 0;
      public boolean isSelected = false;
      Rectangle actualRect = new Rectangle();
      Rectangle budgetedRect = new Rectangle();
      Rectangle barRect = new Rectangle();
      Rectangle ofRect = new Rectangle();
      
      /**
       * The background is filled first so that an empty cell with a null status still shows row
       * striping or selection colour.
       */
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        MDColors colors = mdGUI.getColors();

        Rectangle bounds = getBounds(); 
        bounds.x = 0;
        bounds.y = 0;
        Dimension dim = getSize();
        // Even rows use the first register colour and odd rows the second; selection overrides
        // both.
        Color bgColor = row%2==0 ? colors.register1 : colors.register2;
        if(isSelected) {
          bgColor = colors.registerSelectedBG;
        }
        g.setColor(bgColor);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        BudgetStatus s = status;
        if(s==null)
          return;
        // Desktop font hints are applied when the toolkit supplies them; otherwise text
        // antialiasing is switched on. A NoSuchMethodError from these calls is only logged, and
        // painting continues.
        try{
            if(g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;
                Toolkit tk = Toolkit.getDefaultToolkit();
                Map map = (Map)tk.getDesktopProperty("awt.font.desktophints");
                if(map!=null)
                  g2.addRenderingHints(map);
                else
                  g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        } 
        catch(java.lang.NoSuchMethodError err) {
          System.err.println("error invoking rendering hint: "+err);
        }

        getBudgetStatusItemLayout(g, dim, barRect, budgetedRect, actualRect, ofRect);
        CurrencyType curr = s.getCurrencyType();
        long actual = s.getActualAmount();
        long budgeted = s.getBudgetedAmount();
        String actualText = curr.formatNoDecimals(actual);
        String budgetedText = curr.formatNoDecimals(budgeted);
        Color color = isSelected ? colors.registerSelectedFG : Color.BLACK;
        // The bold font is used only for a selected cell in column 2.
        Font font = isSelected && column==2 ? selectedFont : defaultFont;



      // A positive budget is coloured healthy, acceptable or alert by the status checks for the
      // account type. With a zero budget, no spending stays black, income counts as healthy and
      // any other activity is an alert. A negative budget is always an alert.
      if (budgeted > 0) {
        if (s.isHealthy(s.getCategory().getAccountType())) {
          color = colors.budgetHealthyColor;
        } else if (s.isOK(s.getCategory().getAccountType())) {
          color = colors.budgetAcceptableColor;
        } else {
          color = colors.budgetAlertColor;
        }
      } else {
        if (budgeted == 0 ) {

          if(actual == 0 ) {
            color = Color.BLACK;
          } else {
            if (s.getCategory().getAccountType() == Account.AccountType.INCOME) {
              color = colors.budgetHealthyColor;
            } else {
              color = colors.budgetAlertColor;
            }
          }
        }  else {
          color = colors.budgetAlertColor;
        }
      }
      // Selection overrides the status colour so the text stays readable on the selected
      // background.
      if(isSelected)
        color = colors.registerSelectedFG;
      g.setFont(defaultFont);
      g.setColor(isSelected ? colors.registerSelectedFG : Color.GRAY);
      // Each string is drawn with its baseline at the bottom of its rectangle, which is the
      // vertical middle of the cell.
      g.drawString(ofText, ofRect.x, ofRect.y+ofRect.height);
      g.setFont(font);
      g.setColor(color);
      // The actual amount is right-aligned against the left edge of the "of" text, measured in the
      // font set just above.
      g.drawString(actualText, 
              actualRect.x+actualRect.width-g.getFontMetrics().stringWidth(actualText), 
              actualRect.y+actualRect.height);
      g.setColor(isSelected ? colors.registerSelectedFG : Color.BLACK);
      g.drawString(budgetedText, budgetedRect.x, budgetedRect.y+budgetedRect.height);
      // The bar is drawn only in column 2 and only when both amounts are non-zero.
      if(column==2 && budgeted!=0 && actual!=0) {
        progressBar.setValue(s, s.getCategory().getAccountType());
        // A child graphics context is translated and clipped to the bar's rectangle, so the bar
        // paints at its own origin; it is disposed even if painting throws.
        Graphics barG = g.create(barRect.x, barRect.y, barRect.width, barRect.height);
        try {
          progressBar.paint(barG);
        } finally {
          barG.dispose();
        }
      }
    } // paintComponent
    
  } // cellRenderer

    /**
     * Fills the four rectangles passed in for a cell of the given size, centring the "of" text.
     * For a 200 by 40 cell with "of" 40 wide: "of" spans x 80 to 120, actual 0 to 80, budgeted 120
     * to 200, all with height 20, and the bar sits at x 40, y 26.
     */
    public void getBudgetStatusItemLayout (Graphics g, Dimension cellSize, 
            Rectangle progressBarRect, Rectangle budgetedRect, Rectangle actualRect, Rectangle ofRect) {

      g.setFont(defaultFont);
    
      int textBaseline = (cellSize.height/2);
      FontMetrics textFM = g.getFontMetrics();
      int ofWidth = textFM.stringWidth(ofText);
      int ofTextLeft = (cellSize.width/2)-((ofWidth)/2);
      int ofTextRight = (cellSize.width/2)+((ofWidth)/2);

      ofRect.setBounds(ofTextLeft, 0, ofWidth, textBaseline);
      actualRect.setBounds(0,0,ofTextLeft,textBaseline);
      // The budgeted rectangle reuses the left width, so both amounts get equal space either side
      // of the separator.
      budgetedRect.setBounds(ofTextRight, 0, ofTextLeft, textBaseline);
      progressBarRect.setBounds(cellSize.width/2-(progressSize.width/2), (cellSize.height/2)+6, progressSize.width, progressSize.height);
    } // getBudgetStatusItemLayout


    /**
     * The value must be a BudgetStatus, or null for an empty cell; the same shared component is
     * returned for every cell.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        cellRenderer.status = (BudgetStatus)value;
        cellRenderer.column = column;
        cellRenderer.row = row;
        cellRenderer.isSelected = isSelected;
        return cellRenderer;
    } // getTableCellRendererComponent
    

  /**
   * Edits only the budgeted amount, keeping the category and actual amount of the status being
   * edited.
   */
  public class BudgetStatusEditor extends AbstractCellEditor implements TableCellEditor {
      
        private Rectangle editorActualRect = new Rectangle();
        private Rectangle editorBudgetedRect = new Rectangle();
        private Rectangle editorProgressRect = new Rectangle();
        private Rectangle editorOfRect = new Rectangle();
        BudgetStatus editingStatus = null;
        private BudgetStatusCell backgroundCell;
        JTable theTable;
        
        JPanel editorPanel;
        JCurrencyField editorField = null;

        
        BudgetStatusEditor() {
          // With a null layout the panel positions its children itself whenever the table sizes
          // it. The layout is measured with the table's graphics, so getTableCellEditorComponent
          // must already have set theTable.
          editorPanel = new JPanel() {
            public void setBounds(int x, int y, int w, int h) {
                super.setBounds(x, y, w, h);
                Dimension editorSize = new Dimension(w,h);
                Graphics tableG = theTable.getGraphics();
                try {
                  getBudgetStatusItemLayout(tableG, editorSize, 
                        editorProgressRect, editorBudgetedRect, editorActualRect, editorOfRect);
                } finally {
                  tableG.dispose();
                }
                backgroundCell.setBounds(0,0,w,h);
                // The field is shifted one pixel left and four down and sized to the budgeted text
                // area, so the typed value overlays the painted budgeted amount.
                editorField.setBounds(editorBudgetedRect.x-1, editorBudgetedRect.y+4, editorBudgetedRect.width, editorBudgetedRect.height-1);
            }
            // Sends focus handed to the panel on to the currency field.
            public void transferFocus() {
                editorField.requestFocus();
            }
          };
          editorField = new JCurrencyField();
          editorField.setDecimalCharacter(dec, groupChar);
          editorField.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
          backgroundCell = new BudgetStatusCell();
          backgroundCell.isEditor = true;
          // Selecting all text on focus means typing replaces the old amount.
          editorField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent e) {
                editorField.selectAll();
            }
        });
        // Firing the field's action, typically pressing Enter, ends the edit.
        Action action = new javax.swing.AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        };
        editorField.setAction(action);
        // Every change to the text rebuilds the status and repaints the background cell, so the
        // colours and bar preview the new budget.
        editorField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                budgetedValueChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                budgetedValueChanged();
            }
            public void changedUpdate(DocumentEvent e) {
                budgetedValueChanged();
            }
        });

        // The field is added first, so it stays above the background cell in paint order.
        editorPanel.add(editorField);
        editorPanel.add(backgroundCell);
        editorPanel.setLayout(null);
        editorPanel.setOpaque(false);
          
      }
        
      /**
       * Requires a status from getTableCellEditorComponent; the actual amount and category are
       * carried over and only the budgeted amount is taken from the text.
       */
      private void budgetedValueChanged() {
		editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(), editorField.parseValue());
        backgroundCell.status = editingStatus;
        backgroundCell.repaint();
      }
        
      public boolean isCellEditable(java.util.EventObject evt) {
        return true;
      }
      /**
       * Returning false keeps the table's selection unchanged when editing starts.
       */
      public boolean shouldSelectCell(java.util.EventObject anEvent) {
        return false;
      }
      /**
       * The value must be a BudgetStatus; the field is loaded with its currency and budgeted
       * amount before the panel is returned.
       */
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, 
                      int row, int column) {
        BudgetStatus newStatus = (BudgetStatus)value;
        theTable = table;
        editingStatus = newStatus;
        backgroundCell.isSelected = isSelected;
        backgroundCell.status = newStatus;
        backgroundCell.row = row;
        backgroundCell.column = column;
        editorField.setCurrencyType(newStatus.getCurrencyType());
        editorField.setValue(newStatus.getBudgetedAmount());
        return editorPanel;
      }
      /**
       * The status is rebuilt from the current text first, so the table receives the latest typed
       * amount.
       */
      public Object getCellEditorValue() {
          budgetedValueChanged();
          return editingStatus;
      }
        
        /**
         * The final status takes the field's value before the base class ends editing and notifies
         * listeners.
         */
        public boolean stopCellEditing() { 
            editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(), editorField.getValue());
            return super.stopCellEditing();
        } // stopCellEditing
     
      
        
    }

}

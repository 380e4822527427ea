/*
 * Displays a report in a Swing panel: editable title and subtitle fields above a scrollable JTable
 * whose model reads rows and column names directly from the current report. Edits typed into
 * either field are copied back into the report by the document listener, and a double-click on a
 * row passes that row's reference object to the GUI. setReport swaps the report in, fires
 * structure and data changes, then reapplies column order, the shared cell renderer and column
 * widths, in that order. Preference changes rebuild the fonts and renderers; the listener is
 * registered in addNotify and removed in removeNotify. saveReport writes the same title, headers
 * and cells as an HTML 4 page.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A custom JPanel that displays a report and allows scrolling.
 * To display a report in the viewer, use the setReport() method.
 */
public class ReportViewer extends JPanel implements DocumentListener, MouseListener, PreferencesListener {

  /**
   * Source of colors, preferences and localized strings, and the target that shows a row's
   * reference object on double-click.
   */
  private PelnoviaGUI mdGUI;

  /**
   * Editable fields rather than labels, so the user can change the title and subtitle; every edit
   * is copied into the current report by insertUpdate and removeUpdate.
   */
  private JTextField titleLabel;
  private JTextField dateLabel;
  private JTable reportTable;
  private ReportTableModel tableModel;

  /**
   * Always non-null: the constructor installs a placeholder so the table model can be queried
   * before setReport is first called.
   */
  private Report report;
  /**
   * Replaced on every preference update, because the renderer takes its font when it is
   * constructed.
   */
  private ReportCellRenderer reportCellRenderer;

  private Color color1; // renderer bgcolor for even-indexed rows
  private Color color2; // renderer bgcolor for odd-indexed rows
  private ReportFonts fonts;
  /**
   * Read only by setColumnWidths, so it must be set before setReport for it to affect the widths
   * of that report.
   */
  private boolean _isLandscape=false;
  
  public ReportViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    color1 = Color.white;
    // Even rows paint white and odd rows paint the GUI's alternate home page background, giving
    // striped rows.
    color2 = mdGUI.getColors().homePageAltBG;
    
    setBackground(Color.white);

    report = new Report(new String[] { "" });

    tableModel = new ReportTableModel();
    reportTable = new JTable(tableModel);
    // With auto-creation on, each fireTableStructureChanged discards and rebuilds all
    // TableColumns, losing order, widths and renderers; this is why setReport reapplies all three
    // afterwards.
    reportTable.setAutoCreateColumnsFromModel(true);
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // allow horiz scrolling
    reportTable.setRowSelectionAllowed(false);
    reportTable.setShowGrid(false);

    GridBagLayout gridbag = new GridBagLayout();

    setLayout(gridbag);

    // The layout manager fills the viewport as much as possible.
    JPanel headerPanel = new JPanel(gridbag);
    headerPanel.setBackground(Color.white);
    
    JPanel reportPanel = new JPanel(gridbag);
    reportPanel.setBackground(Color.white);

    add(headerPanel, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    add(reportPanel, AwtUtil.getConstraints(0, 1, 1, 1, 2, 1, true, true));

    titleLabel = new JTextField("");
    titleLabel.setBorder(null);
    titleLabel.setOpaque(false);
    titleLabel.setHorizontalAlignment(JTextField.CENTER);
    titleLabel.getDocument().addDocumentListener(this);

    dateLabel = new JTextField("");
    dateLabel.setBorder(null);
    dateLabel.setOpaque(false);
    dateLabel.setHorizontalAlignment(JTextField.CENTER);
    dateLabel.getDocument().addDocumentListener(this);

    reportTable.addMouseListener(this);

    // Must run before any report is shown: it creates reportCellRenderer and the header renderer
    // that setColumnRenderer installs, and it sets the row height from the subtitle font.
    preferencesUpdated();

    headerPanel.add(titleLabel, GridC.getc(0, 0).wx(1).fillx());
    headerPanel.add(dateLabel, GridC.getc(0, 1).wx(1).fillx().insets(4,10,10,10));

    // Both scrollbars are always shown, so the viewport width does not change as the content grows
    // or shrinks.
    JScrollPane scrollPane = new JScrollPane(reportTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    reportPanel.add(scrollPane, GridC.getc(0, 0).wxy(1, 1).fillboth());
  }

  /**
   * The press handler acts only on the second or later press of a multi-click, so single clicks do
   * nothing. No row sorter is installed, so the view row index is used directly as the report row
   * index. Clicks below the last row, rows the report returns as null and rows without a reference
   * are all ignored.
   */
  public void mousePressed(MouseEvent evt) {
    if (evt.getClickCount() <= 1) {
      return;
    }
    int rowIdx = reportTable.rowAtPoint(evt.getPoint());
    if (rowIdx < 0) {
      return;
    }
    RecordRow row = report.getRow(rowIdx);
    if (row == null) {
      return;
    }
    Object reference = row.reference;
    if (reference == null) {
      return;
    }
    mdGUI.displayReferenceObject(reference);
  }

  @Override
  public void mouseReleased(MouseEvent evt) {}

  @Override
  public void mouseClicked(MouseEvent evt) {}

  @Override
  public void mouseEntered(MouseEvent evt) {}

  @Override
  public void mouseExited(MouseEvent evt) {}

  /**
   * Insert and remove both copy the field's whole text, so the report always holds the current
   * field contents, whatever part of it changed.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
    if (e.getDocument() == titleLabel.getDocument()) {
      report.setTitle(titleLabel.getText());
    } else if (e.getDocument() == dateLabel.getDocument()) {
      report.setSubTitle(dateLabel.getText());
    }
  }

  /**
   * Attribute changes do not alter the text, so there is nothing to copy into the report.
   */
  @Override
  public void changedUpdate(DocumentEvent e) {}

  @Override
  public void removeUpdate(DocumentEvent e) {
    if (e.getDocument() == titleLabel.getDocument()) {
      report.setTitle(titleLabel.getText());
    } else if (e.getDocument() == dateLabel.getDocument()) {
      report.setSubTitle(dateLabel.getText());
    }
  }

  /**
   * The field is reassigned before the labels are set, because setText fires the document
   * listeners and they must write into the new report rather than the old one. The columns must be
   * rebuilt before reordering, the order must be applied before the renderer, and widths come last
   * because saved widths are applied by view position.
   */
  public void setReport(Report report, int[] columnWidths, int[] columnOrder) {
    this.report = report;
    titleLabel.setText(report.getTitle());
    dateLabel.setText(report.getSubTitle());
    tableModel.fireTableStructureChanged();
    tableModel.fireTableDataChanged();

    setColumnOrder(columnOrder);
    setColumnRenderer();
    setColumnWidths(columnWidths);
  }

  public Report getReport() {
    return report;
  }

  /**
   * Lists, for each view position, the model column shown there; after the user swaps the first
   * two of three columns the result is {1, 0, 2}. This is the format setColumnOrder accepts.
   */
  public int[] getColumnOrder() {
    int[] columnOrder = new int[reportTable.getColumnModel().getColumnCount()];
    for (int i = columnOrder.length - 1; i >= 0; i--) {
      columnOrder[i] = reportTable.convertColumnIndexToModel(i);
    }
    return columnOrder;
  }
  
  public boolean isLandscape(){
      return _isLandscape;
  }
  
  public void setLandscape(boolean isLandscape){
      _isLandscape=isLandscape;
  }

  /**
   * validate runs first so that actual widths reflect the current layout. The result is in view
   * order; usePreferred returns the stored preferred widths instead of the widths on screen.
   */
  public double[] getColumnWidths(boolean usePreferred) {
    reportTable.validate();

    TableColumnModel columnModel = reportTable.getColumnModel();
    double[] columnWidths = new double[columnModel.getColumnCount()];
    for (int c = columnWidths.length - 1; c >= 0; c--) {
      if (usePreferred) {
        columnWidths[c] = columnModel.getColumn(c).getPreferredWidth();
      } else {
        columnWidths[c] = columnModel.getColumn(c).getWidth();
      }
    }
    return columnWidths;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);
    preferencesUpdated();
  }

  @Override
  public void removeNotify() {
    // Unregistering on detach stops the preferences from holding a reference to a panel that is no
    // longer shown.
    mdGUI.getMain().getPreferences().removeListener(this);
    super.removeNotify();
  }

  @Override
  public void preferencesUpdated() {
    updateFonts();
    // The row height tracks the subtitle font, plus 4 pixels, with a 15 pixel minimum; a preferred
    // height of 17 gives rows of 21.
    reportTable.setRowHeight(Math.max(15, dateLabel.getPreferredSize().height + 4));
    validate(); // redraw
  }

  /**
   * Called right after the columns are rebuilt, while view index still equals model index. An
   * identity order such as {0, 1, 2} returns early. Otherwise the first count columns are removed
   * from back to front, so that the remaining indexes stay valid, and are kept by model index.
   * They are then re-added in the requested order, so {2, 0, 1} shows model columns 2, 0 and 1.
   * Columns past count stay in the model, and the re-added columns are appended after them.
   */
  private void setColumnOrder(int[] columnOrder) {
    if (columnOrder == null || columnOrder.length == 0) {
      return;
    }
    boolean needsRearrange = false;
    for (int index = 0; index < columnOrder.length; index++) {
      if (columnOrder[index] != index) {
        needsRearrange = true;
        break;
      }
    }
    if (!needsRearrange) {
      return;
    }
    TableColumnModel colModel = reportTable.getColumnModel();
    int count = Math.min(colModel.getColumnCount(), columnOrder.length);

    TableColumn[] modelColumns = new TableColumn[count];
    for (int modelIndex = count - 1; modelIndex >= 0; modelIndex--) {
      modelColumns[modelIndex] = colModel.getColumn(modelIndex);
      colModel.removeColumn(modelColumns[modelIndex]);
    }
    for (int viewIndex = 0; viewIndex < count; viewIndex++) {
      int modelIndex = columnOrder[viewIndex];
      // An entry that is not below count is skipped, so the column with that model index is not
      // added back.
      if (modelIndex < count) {
        colModel.addColumn(modelColumns[modelIndex]);
        modelColumns[modelIndex].setModelIndex(modelIndex);
      }
    }
  }

  /**
   * Every column shares one renderer instance; this must be rerun after each column rebuild and
   * after updateFonts replaces the renderer.
   */
  private void setColumnRenderer() {
    TableColumnModel colModel = reportTable.getColumnModel();

    for (int i = 0; i < colModel.getColumnCount(); i++) {
      colModel.getColumn(i).setCellRenderer(reportCellRenderer);
    }
  }

  /**
   * fonts must be assigned before either renderer is constructed, because both constructors read
   * their fonts from it.
   */
  private void updateFonts() {
    fonts = ReportFonts.getScreenFonts();

    dateLabel.setFont(fonts.getSubtitleFont());
    titleLabel.setFont(fonts.getTitleFont());

    reportCellRenderer = new ReportCellRenderer();
    reportTable.getTableHeader().setDefaultRenderer(new ReportHeaderRenderer());
    setColumnRenderer();
  }

  /**
   * Saved widths take precedence, then content-based sizing for landscape, then weight-based
   * sizing; a null or empty array counts as no saved widths.
   */
  private void setColumnWidths(int[] columnWidths) {
    if (columnWidths != null && columnWidths.length > 0) {
      setColumnWidthsFromSaved(columnWidths);
    } else if (_isLandscape) {
      setColumnWidthsByContent();
    } else {
      setColumnWidthsByWeight();
      reportTable.sizeColumnsToFit(-1);
    }
  }

  /**
   * Widths apply by view position, and any extra entries or extra columns are ignored. Resizing is
   * turned off so the table keeps these widths and scrolls horizontally instead of squeezing them.
   */
  private void setColumnWidthsFromSaved(int[] columnWidths) {
    int numCols = Math.min(report.getColumnCount(), columnWidths.length);
    TableColumnModel colModel = reportTable.getColumnModel();
    for (int index = 0; index < numCols; index++) {
      TableColumn col = colModel.getColumn(index);
      col.setPreferredWidth(columnWidths[index]);
    }
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // no more layout
  }

  /**
   * Each column starts at its header width plus 6, and any wider row label replaces that value; 6
   * more pixels are then added as padding. A 40 px header with a widest label of 80 px gives 86;
   * with a widest label of 30 px it stays 46, giving 52. If the padded total is under 700 px the
   * columns are stretched to fill the table; otherwise they keep their widths and the table
   * scrolls.
   */
  private void setColumnWidthsByContent() {
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // no more layout
    FontMetrics fm = reportTable.getFontMetrics(reportTable.getFont());
    int numCols = report.getColumnCount();

    TableColumnModel colModel = reportTable.getColumnModel();

    int totPrefSize = 0; // in pixels
    for (int i = 0; i < numCols; i++) {
      // get max col width, starting from the padded header width
      int maxColW = fm.stringWidth(String.valueOf(report.getColumnName(i)))+6;
      for (int r = report.getRowCount() - 1; r >= 0; r--) {
        RecordRow row = report.getRow(r);
        String label = row.getLabel(i);
        if (label == null) {
          continue;
        }
        int tmpw = fm.stringWidth(label);
        if (maxColW < 0 || tmpw > maxColW) {
          maxColW = tmpw;
        }
      }
      TableColumn col = colModel.getColumn(i);
      col.setPreferredWidth(maxColW+6); // pad width
      totPrefSize += maxColW+6; // pad width
    }
    if (totPrefSize < 700) { // to do: replace with window width
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    } else {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // scroll if
      // necessary
    }
    reportTable.sizeColumnsToFit(-1);
  }

  /**
   * Each column gets its share of 500 px by weight; weights 1 and 3 (total 4) give 125 and 375. A
   * positive per-column maximum caps that column. A total weight of zero or less leaves the widths
   * untouched. Subsequent-columns mode means dragging one column edge resizes the columns to its
   * right.
   */
  private void setColumnWidthsByWeight() {
    int totalWeight = report.getTotalWeight();
    if (totalWeight <= 0) {
      return;
    }
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    for (int c = 0; c < report.getColumnCount(); c++) {
      TableColumn column = reportTable.getColumnModel().getColumn(c);
      column.setCellRenderer(reportCellRenderer);
      int w = (int) Math.round(((double) report.getColumnWeight(c)) / 
          ((double) totalWeight) * 500/*window width*/);
      column.setPreferredWidth(Math.round(w));
      int maxWidth = report.getMaxColumnWidth(c);
      if (maxWidth > 0) {
        column.setMaxWidth(maxWidth);
      }
    }
    reportTable.sizeColumnsToFit(-1);
  }

  /**
   * Spaces become &nbsp; so that runs of spaces survive in HTML. The index skips past each
   * inserted entity so it is not scanned again. For example, "a <b" gives "a&nbsp;&lt;b".
   */
  private String htmlify(String text) {
    StringBuffer sb = new StringBuffer(text);
    for (int i = 0; i < sb.length(); i++) {
      char ch = sb.charAt(i);
      if (ch == ' ') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "nbsp;");
        i += "nbsp;".length();
      } else if (ch == '<') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "lt;");
        i += "lt;".length();
      } else if (ch == '>') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "gt;");
        i += "gt;".length();
      }
    }
    return sb.toString();
  }

  /**
   * The ISO-8859-1 encoding matches the charset declared in the META tag; characters outside that
   * set are replaced when they are encoded.
   */
  public void saveReport(OutputStream outStream) throws IOException {
    PrintStream out = new PrintStream(outStream, false, "ISO-8859-1");
    out.println("");
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
    out.println("<HTML><HEAD>");
    out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">" );
    out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
    out.println("   <TITLE>" + htmlify(titleLabel.getText()) + "</TITLE>");
    out.println("</HEAD>" );
    out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
    out.println("&nbsp;");
    out.println("<CENTER>");
    out.println("  <H1>" + htmlify(titleLabel.getText()) + "</H1>");
    out.println("  <H3>" + htmlify(dateLabel.getText()) + "</H3>");
    out.println("</CENTER>\n<P>");

    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");

    out.println(" <TR>");
    // Headers follow the on-screen column order, and each cell converts its view index to a model
    // index so that cells stay under their headers after the columns are reordered.
    for (int i = 0; i < reportTable.getColumnCount(); i++) {
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">"
          + htmlify(reportTable.getColumnName(i))
          + "</TH>");
    }
    out.println(" </TR>" );

    for (int r = 0; r < report.getRowCount(); r++) {
      out.println(" <TR>");
      RecordRow row = report.getRow(r);

      for (int c = 0; c < report.getColumnCount(); c++) {
        int col = reportTable.convertColumnIndexToModel(c); // adjust for reordering
        String sval = row.getLabel(col);

        String alignment = null;
        switch (row.getAlignment(col)) {
          case RecordRow.ALIGN_RIGHT:
            alignment = "RIGHT";
            break;
          case RecordRow.ALIGN_CENTER:
            alignment = "CENTER";
            break;
          default:
            alignment = "LEFT";
            break;
        }

        String color = null;
        switch (row.getColor(col)) {
          case RecordRow.COLOR_RED:
            color = "#FF0000";
            break;
          case RecordRow.COLOR_BLUE:
            color = "#0000FF";
            break;
          case RecordRow.COLOR_GRAY:
            color = "#888888";
            break;
          default:
            color = null;
            break;
        }

        // Bold style is exported as bold, matching the bold font the screen renderer uses for it.
        boolean bold = row.getStyle(col) == RecordRow.STYLE_BOLD;
        String bgcolor = "#FFFFFF";

        out.print("  <TD ALIGN=\"" + alignment + "\">");
        if (color != null) {
          out.print("<FONT COLOR=\"" + color + "\">");
        }
        if (bold) {
          out.print("<B>");
        }
        // The leading non-breaking space gives every cell some content, even when the label is
        // empty.
        out.print("&nbsp;" + htmlify(sval));
        if (bold) {
          out.print("</B>");
        }
        if (color != null) {
          out.print("</FONT>");
        }
        out.println("</TD>");
      }
      out.println(" </TR>");
    }

    out.println("</TABLE>");
    out.println("<HR>");
    // The footer pairs a localized caption with the current time in Date's default text form.
    out.println("<i>" + htmlify(mdGUI.getResources().getString("report_generated")) + ": " +
        htmlify("" + new Date()) + "<br>");
    out.println(htmlify("Pelnovia 2012 (825)") + "</i>");

    out.println("</BODY>");
    out.println("</HTML>");
    // PrintStream does not throw on write errors; checkError flushes the stream and reports
    // whether any write failed. The stream is closed before throwing, and closing it also closes
    // the caller's stream.
    boolean writeFailed = out.checkError();
    out.close();
    if (writeFailed) {
      throw new IOException("Error writing report");
    }
  } // saveReport()

  /**
   * Our class for rendering the cells of the table: alternating row
   * backgrounds, total lines, and per-cell font, alignment and color.
   */
  private class ReportCellRenderer extends DefaultTableCellRenderer {
    /**
     * One instance renders every cell, so getTableCellRendererComponent overwrites these fields
     * for each cell just before paint reads them.
     */
    Font theFont;
    String label;
    boolean isSelected;
    boolean hasFocus;
    Color fgColor;
    byte alignment;
    boolean total;
    int row;

    public ReportCellRenderer() {
      setFont(fonts.getNormalFont());
    }

    /**
     * Painting is done here in full, without calling super.paint, so the default label painting
     * never runs. Row parity picks the stripe color. The text baseline sits at the height minus
     * the font's maximum descent minus 1: a 21 px row with a descent of 4 draws at y 16. In a 100
     * px cell, a 30 px string is centered at x 35 and right-aligned at x 68.
     */
    public void paint(Graphics g) {
      Dimension sz = getSize();
      //paint background
      g.setColor(row%2==0?color1:color2);
      g.fillRect(0,0,sz.width,sz.height);
      //paint the optional border
      if (hasFocus) {
        g.setColor(Color.gray);
        g.drawRect(0, 0, sz.width - 1, sz.height - 1);
      }
      //paint the total line
      g.setColor(Color.black);
      // A subtotal or grand-total cell gets a black rule along its top edge, separating it from
      // the rows above.
      if (total) {
        g.drawLine(0, 0, getSize().width + 1, 0);
      }
      
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      FontMetrics fm = g.getFontMetrics(theFont);
      g.setFont(theFont);

      g.setColor(fgColor);
      if (alignment==RecordRow.ALIGN_CENTER) { // centered
        g.drawString(label, sz.width/2 - fm.stringWidth(label)/2, sz.height-fm.getMaxDescent()-1);
      } else if (alignment==RecordRow.ALIGN_RIGHT) { // right aligned
        g.drawString(label, sz.width-fm.stringWidth(label)-2, sz.height-fm.getMaxDescent()-1);
      } else {
        g.drawString(label, 2, sz.height-fm.getMaxDescent()-1);
      }

    }

    /**
     * The value argument is ignored; the label, style, alignment and color are read from the
     * report row, using the model column so that reordered columns render correctly.
     */
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column
    ) {
      this.isSelected = isSelected;
      this.hasFocus = hasFocus;
      this.row = row;

      RecordRow rec = report.getRow(row);
      column = table.convertColumnIndexToModel(column); // for reordering
      label = rec.getLabel(column);

      // Subtotals and grand totals both draw a line along the cell's top edge.
      switch (rec.getTotal(column)) {
        case RecordRow.TOTAL_SUBTOTAL:
        case RecordRow.TOTAL_GRANDTOTAL:
          total = true;
          break;
        default:
          total = false;
          break;
      }
      switch (rec.getStyle(column)) {
        case RecordRow.STYLE_BOLD:
          theFont = fonts.getBoldFont();
          break;
        case RecordRow.STYLE_ITALIC:
          theFont = fonts.getItalicFont();
          break;
        default:
          theFont = fonts.getNormalFont();
          break;
      }

      alignment = rec.getAlignment(column);

      // handle the color...
      switch (rec.getColor(column)) {
        case RecordRow.COLOR_RED:
          fgColor = Color.red;
          break;
        case RecordRow.COLOR_BLUE:
          fgColor = Color.blue;
          break;
        default:
          fgColor = Color.black;
          break;
      }

      // We just handle background in the paint()...
      return (this);

    } // getTableCellRendererComponent
  }

  /**
   * Every call reads through the report field, so swapping the report and firing change events is
   * all that is needed to show a new one. getValueAt returns "???" when the report has no row at
   * that index.
   */
  private class ReportTableModel extends AbstractTableModel {
    public int getRowCount() {
      return report.getRowCount();
    }

    public String getColumnName(int col) {
      return report.getColumnName(col);
    }

    public int getColumnCount() {
      return report.getColumnCount();
    }

    public Object getValueAt(int row, int col) {
      RecordRow rec = report.getRow(row);
      if (rec == null) {
        return "???";
      }
      return rec.getLabel(col);
    }
  }
  
  /**
   * One panel with two stacked labels is reused for every header cell. The empty border leaves a
   * one-pixel gap on the right and bottom edge of each header.
   */
  private class ReportHeaderRenderer extends DefaultTableCellRenderer {
	  
	  private final JPanel _renderer = new JPanel( new GridBagLayout() );
	  private final JLabel _label1;
	  private final JLabel _label2;
	  
	  ReportHeaderRenderer() {
		  super();
		  _renderer.setBorder(BorderFactory.createEmptyBorder(0,0,1,1));
		  _label1 = new JLabel();
		  _label1.setFont(fonts.getHeaderFont());
		  _label1.setHorizontalAlignment(JLabel.CENTER);
          _label1.setBackground(Color.WHITE);
          _label1.setOpaque(true);
		  _label2 = new JLabel();
		  _label2.setFont(fonts.getHeaderFont());
		  _label2.setHorizontalAlignment(JLabel.CENTER);
		  _label2.setBackground(Color.WHITE);
          _label2.setOpaque(true);
		  _renderer.add(_label1, GridC.getc(0, 0).wxy(1, 1).fillboth());
		  _renderer.add(_label2, GridC.getc(0, 1).wxy(1, 1).fillboth());
	  }
	  
	  @Override
	  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		  // The text is split at the last newline, so "Net\nWorth" shows "Net" above "Worth"; text
		  // with no newline hides the second label. A value that is not a String leaves the
		  // previous text in place.
		  if(value instanceof String) {
			  String text = (String)value;
			  int delim = text.lastIndexOf('\n');
			  if(delim>=0) { // if we have two lines
				  _label1.setText(text.substring(0,delim));
				  _label2.setVisible(true);
				  _label2.setText(text.substring(delim+1));
			  } else { // if one line
				  _label1.setText(text);
				  _label2.setVisible(false);
			  }
			  _renderer.validate(); // force layout
		  }
		  return _renderer;
	  }
	  
  }
}

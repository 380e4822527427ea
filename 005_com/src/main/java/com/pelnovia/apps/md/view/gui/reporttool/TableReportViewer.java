/*
 * Shows a Report as an editable title and subtitle above a scrollable JTable, and can write the
 * same content out as an HTML page. The table model and the cell renderer both read rows, labels,
 * styles, alignments and colors from the current report field. So setReport only swaps that field,
 * fires model events, reattaches the renderer and recomputes column widths. Typing in the two
 * header fields is copied back into the report through the document callbacks. Preference and
 * look-and-feel changes rebuild the fonts and renderer, resizes recompute widths, and a double
 * click opens a row's reference object.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Registers itself as listener for header text edits, table mouse presses and preference changes,
 * and handles all three in this class.
 */
public class TableReportViewer extends JPanel implements DocumentListener, MouseListener, PreferencesListener
{
  private PelnoviaGUI     mdGUI;
  private JTextField        titleLabel;
  private JTextField        dateLabel;
  private JTable            reportTable;
  private ReportTableModel  tableModel;
  private ReportCellRenderer    reportCellRenderer;
  private Report            report;
  /**
   * Row background for odd view rows in the renderer, reloaded from MDColors on every updateUI.
   */
  private Color             color1;
  /**
   * Row background for even view rows, reloaded together with color1.
   */
  private Color             color2;
  /**
   * Replaced on every updateFonts call; the renderer constructor reads it, so it must be set
   * before a renderer is created.
   */
  private ReportFonts       reportFonts;

  /**
   * Only stored and returned by the landscape accessors.
   */
  private boolean           _isLandscape = false;

  public TableReportViewer(PelnoviaGUI mdGUI)
  {
    this.mdGUI = mdGUI;

    UserPreferences prefs = mdGUI.getMain().getPreferences();
    // Registration makes preferencesUpdated run when the user preferences change.
    prefs.addListener(this);

    // Placeholder report built from a single empty string, so the model, renderer and width code
    // have a report to read before setReport is first called.
    report = new Report(new String[] { "" });
    tableModel = new ReportTableModel();
    reportTable = new JTable(tableModel)
    {
      // Look-and-feel changes reinstall UI defaults in super.updateUI, so transparency, background
      // and the hidden grid are applied again afterwards.
      public void updateUI()
      {
        super.updateUI();
        setOpaque(false);
        setBackground(MDColors.getSingleton().defaultBackground);
        setShowGrid(false);
      }
    };
    reportTable.setShowGrid(false);
    reportTable.setAutoCreateColumnsFromModel(true);
    // With resizing off, the preferred widths set by setColumnWidthsByContent stay as set until
    // that method picks the resize mode.
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    reportTable.setRowSelectionAllowed(false);

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel headerPanel = new JPanel(gridbag)
    {
      public void updateUI()
      {
        super.updateUI();
        setBackground(MDColors.getSingleton().headerBG);
      }
    };
    JPanel reportPanel = new JPanel(gridbag)
    {
      public void updateUI()
      {
        super.updateUI();
        setBackground(MDColors.getSingleton().defaultBackground);
      }
    };

    add(headerPanel, AwtUtil.getConstraints(0, 0, 1.0f, 0, 1, 1, true, true));
    add(reportPanel, AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 2, 1, true, true));

    // A borderless, non-opaque text field looks like a label on the header background but stays
    // editable, and edits reach the report through the document listener.
    titleLabel = new JTextField("")
    {
      public void updateUI()
      {
        super.updateUI();
        setBorder(null);
        setOpaque(false);
        setBackground(null);
      }
    };
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.getDocument().addDocumentListener(this);
    dateLabel = new JTextField("")
    {
      public void updateUI()
      {
        super.updateUI();
        setBorder(null);
        setOpaque(false);
        setBackground(null);
      }
    };
    dateLabel.setHorizontalAlignment(SwingConstants.CENTER);
    dateLabel.getDocument().addDocumentListener(this);
    // Only presses are handled, in mousePressed, to catch double clicks.
    reportTable.addMouseListener(this);

    // Runs only once both text fields exist. updateUI is already called from the JPanel
    // constructor before any field is assigned, and updateFonts returns early while dateLabel is
    // null. The row height also comes from dateLabel's preferred size.
    preferencesUpdated();

    headerPanel.add(titleLabel, GridC.getc(0, 0).wx(1).fillx().insets(6, 10, 0, 10));
    headerPanel.add(dateLabel, GridC.getc(0, 1).wx(1).fillx().insets(4, 10, 10, 10));

    // The horizontal bar appears only when the columns are wider than the viewport, which happens
    // while the table runs with AUTO_RESIZE_OFF.
    JScrollPane scrollPane =
      new JScrollPane(
        reportTable,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
      {
        public void updateUI()
        {
          super.updateUI();
          setBorder(BorderFactory.createEmptyBorder());
          setBackground(MDColors.getSingleton().defaultBackground);
        }
      };
    scrollPane.getHorizontalScrollBar().setBlockIncrement(2);
    reportPanel.add(scrollPane, GridC.getc(0, 0).wxy(1, 1).fillboth());

    // Widths are recomputed on resize and show because the choice between stretching and scrolling
    // compares their total with the panel's current width.
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        setColumnWidthsByContent();
      }

      public void componentShown(ComponentEvent e)
      {
        setColumnWidthsByContent();
      }
    });

  }

  /**
   * Also runs on look-and-feel switches, so the row colors and fonts follow the new theme.
   */
  public void updateUI()
  {
    super.updateUI();
    MDColors colors = MDColors.getSingleton();
    setBackground(colors.defaultBackground);
    color1 = colors.registerBG1;
    color2 = colors.registerBG2;
    updateFonts();
  }

  public void mousePressed(MouseEvent evt)
  {
    // The click count is already set on the second press, so the reference opens on the press
    // rather than on release.
    if(evt.getClickCount() > 1)
    {
      int rowIdx = reportTable.rowAtPoint(evt.getPoint());
      if(rowIdx < 0)
        return;
      RecordRow row = report.getRow(rowIdx);
      if(row == null)
        return;
      Object reference = row.reference;
      if(reference == null)
        return;
      // A split stands for one part of a transaction, so its parent transaction is opened instead.
      if(reference instanceof SplitTxn)
        reference = ((SplitTxn)reference).getParentTxn();
      mdGUI.displayReferenceObject(reference);
    }
  }
  public void mouseReleased(MouseEvent evt)
  {
  }
  public void mouseClicked(MouseEvent evt)
  {
  }
  public void mouseEntered(MouseEvent evt)
  {
  }
  public void mouseExited(MouseEvent evt)
  {
  }

  /**
   * JTextField.setText removes and then inserts text, so both callbacks copy the field's full
   * text. For example, setReport with title "Sales" first sets the report title to "" on removal,
   * then back to "Sales" on insertion.
   */
  public void insertUpdate(DocumentEvent e)
  {
    if(e.getDocument() == titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if(e.getDocument() == dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }
  /**
   * Plain text fields fire this only for attribute changes, which do not affect the title or
   * subtitle.
   */
  public void changedUpdate(DocumentEvent e)
  {
  }
  public void removeUpdate(DocumentEvent e)
  {
    if(e.getDocument() == titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if(e.getDocument() == dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }

  /**
   * The field must be assigned first because the model and renderer read it. The structure change
   * makes the table recreate its columns, since autoCreateColumnsFromModel is on. That drops the
   * per-column renderers, so setColumnRenderer has to come after it, and widths are set last on
   * the new columns.
   */
  public void setReport(Report report)
  {
    this.report = report;
    titleLabel.setText(report.getTitle());
    dateLabel.setText(report.getSubTitle());
    
    tableModel.fireTableStructureChanged();
    tableModel.fireTableDataChanged();
    setColumnRenderer();
    setColumnWidthsByContent();
  }
  public Report getReport()
  {
    return report;
  }

  /**
   * Entry i is the model index shown at view position i. For example, if model column 2 is dragged
   * to the front of three columns, the result is [2, 0, 1].
   */
  public int[] getColumnOrder()
  {
    int[] columnOrder = new int[reportTable.getColumnModel().getColumnCount()];
    for(int i=columnOrder.length-1; i>=0; i--)
      columnOrder[i] = reportTable.convertColumnIndexToModel(i);
    return columnOrder;
  }

  public boolean isLandscape()
  {
    return _isLandscape;
  }

  public void setLandscape(boolean isLandscape)
  {
    _isLandscape = isLandscape;
  }


  public double[] getColumnWidths(boolean usePreferred)
  {
    // Validation first lets getWidth report the laid-out widths rather than stale ones.
    reportTable.validate();

    TableColumnModel columnModel = reportTable.getColumnModel();
    double[] columnWidths = new double[columnModel.getColumnCount()];

    for(int c=columnWidths.length-1; c>=0; c--)
    {
      if(usePreferred)
        columnWidths[c] = columnModel.getColumn(c).getPreferredWidth();
      else
        columnWidths[c] = columnModel.getColumn(c).getWidth();
    }
    return columnWidths;
  }

  public void preferencesUpdated()
  {
    updateFonts();
    // For example, a subtitle field 17 pixels tall gives rows 21 pixels high, and the height never
    // drops below 15.
    reportTable.setRowHeight(Math.max(15, dateLabel.getPreferredSize().height + 4));
    validate();
  }

  private void setColumnOrder(int[] columnOrder)
  {
    // Null, empty or identity orders leave the columns as they are.
    if(columnOrder == null || columnOrder.length == 0)
      return;

    boolean needsRearrange = false;
    for(int i=0; i<columnOrder.length; i++)
      if(columnOrder[i] != i)
      {
        needsRearrange = true;
        break;
      }
    if(!needsRearrange)
      return;

    TableColumnModel colModel = reportTable.getColumnModel();
    // Only the first count entries of columnOrder are used, and columns past count stay where they
    // are.
    int count = Math.min(colModel.getColumnCount(), columnOrder.length);
    TableColumn ta[] = new TableColumn[count];
    // Columns are removed from the last one backwards so that the index passed to getColumn still
    // refers to an unremoved column.
    for(int i=count-1; i>=0; i--)
    {
      ta[i] = colModel.getColumn(i);
      colModel.removeColumn(ta[i]);
    }
    // Columns are added back in the order given. For example, [1, 0] puts the former second column
    // first.
    for(int i=0; i<count; i++)
    {
      int index = columnOrder[i];
      if(index < count)
        colModel.addColumn(ta[index]);
      ta[index].setModelIndex(index);
    }
  }

  private void setColumnRenderer()
  {
    if(reportTable == null)
      return;

    TableColumnModel colModel = reportTable.getColumnModel();
    for(int i=0; i<colModel.getColumnCount(); i++)
      colModel.getColumn(i).setCellRenderer(reportCellRenderer);
    reportTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
  }

  private void updateFonts()
  {
    if(dateLabel == null)
      return;

    // A new renderer follows because the renderer's constructor sets its font from reportFonts,
    // and each column must then be pointed at the new renderer.
    reportFonts = ReportFonts.getScreenFonts();
    dateLabel.setFont(reportFonts.getSubtitleFont());
    titleLabel.setFont(reportFonts.getTitleFont());

    reportCellRenderer = new ReportCellRenderer();
    setColumnRenderer();
  }

  private void setColumnWidthsFromSaved(int[] columnWidths)
  {
    // At most as many widths are applied as both the report and the saved array have. They go to
    // view positions, not model indexes.
    int numCols = Math.min(report.getColumnCount(), columnWidths.length);
    TableColumnModel colModel = reportTable.getColumnModel();
    for(int i=0; i<numCols; i++)
    {
      TableColumn col = colModel.getColumn(i);
      col.setPreferredWidth(columnWidths[i]);
    }
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  }
    

  private void setColumnWidthsByContent()
  {
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    FontMetrics fm = reportTable.getFontMetrics(reportTable.getFont());
    int numCols = report.getColumnCount();
    TableColumnModel colModel = reportTable.getColumnModel();
    int totPrefSize = 0;
    for (int i = 0; i < numCols; i++)
    {
      int maxColW = fm.stringWidth(String.valueOf(report.getColumnName(i))) + 6;
      for(int r = report.getRowCount() - 1; r >= 0; r--)
      {
        RecordRow row = report.getRow(r);
        String label = row.getLabel(i);
        if(label != null)
        {
          int tmpw = fm.stringWidth(label);
          if(maxColW < 0 || tmpw > maxColW)
            maxColW = tmpw;
        }
      }
      // The column is looked up by its view position so the width follows the model column after
      // the user reorders columns.
      TableColumn col = colModel.getColumn(reportTable.convertColumnIndexToView(i));
      col.setPreferredWidth(maxColW + 16);
      totPrefSize += maxColW + 16;
    }

    // If the columns fit, AUTO_RESIZE_ALL_COLUMNS stretches them to fill the panel; otherwise they
    // keep their widths and the horizontal scrollbar appears. Before layout, getWidth is 0, so any
    // report with columns starts in scrolling mode until a resize event.
    int viewWidth = getWidth();
    if(totPrefSize <= viewWidth)
    {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    } else
    {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    reportTable.sizeColumnsToFit(-1);
  }

  private void setColumnWidthsByWeight()
  {
    int totalWeight = report.getTotalWeight();
    // Does nothing when the total weight is zero or negative.
    if(totalWeight <= 0)
      return;

    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    for(int c=0; c<report.getColumnCount(); c++)
    {
      TableColumn column = reportTable.getColumnModel().getColumn(c);
      column.setCellRenderer(reportCellRenderer);
      // Each column gets its weight's share of 500 pixels. For example, weights 1 and 3 (total 4)
      // give 125 and 375. A positive maximum width from the report also caps the column.
      int w = (int)Math.round(((double)report.getColumnWeight(c))/
                totalWeight * 500);
      column.setPreferredWidth(Math.round(w));
      int maxWidth = report.getMaxColumnWidth(c);
      if(maxWidth > 0)
        column.setMaxWidth(maxWidth);
    }

    reportTable.sizeColumnsToFit(-1);
  }

  /**
   * Spaces become non-breaking so runs of spaces survive in HTML, and angle brackets are escaped.
   * For example, "a <b>" becomes "a&nbsp;&lt;b&gt;". The index skips past the inserted entity so
   * it is not scanned again.
   */
  private String htmlify(String str)
  {
    StringBuffer sb = new StringBuffer(str);
    for(int i=0; i<sb.length(); i++)
    {
      char ch = sb.charAt(i);
      if(ch == ' ')
      {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "nbsp;");
        i += "nbsp;".length();
      } else if(ch == '<')
      {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "lt;");
        i += "lt;".length();
      } else if(ch == '>')
      {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "gt;");
        i += "gt;".length();
      } else if(ch > 255)
      {
        // ISO-8859-1 has no byte for it, so it is written as a numeric reference.
        String ref = "#" + (int)ch + ";";
        // For example, the euro sign, char value 8364, becomes "&#8364;".
        sb.setCharAt(i, '&');
        sb.insert(i+1, ref);
        i += ref.length();
      }
    }
    return sb.toString();
  }

  public void saveReport(OutputStream outStream) throws IOException
  {
    MDColors printColors = MDColors.getPrintableColors();
    // The stream encodes ISO-8859-1 to match the charset declared in the META tag; htmlify turns
    // characters above 255 into numeric references, so none are lost. Closing this PrintStream at
    // the end also closes outStream.
    PrintStream out = new PrintStream(outStream, false, "ISO-8859-1");
    out.println("");
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
    out.println("<HTML><HEAD>");
    out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
    out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
    out.println("   <TITLE>"+htmlify(titleLabel.getText())+"</TITLE>");
    out.println("</HEAD>");
    out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
    out.println("&nbsp;");
    out.println("<CENTER>");
    out.println("  <H1>"+htmlify(titleLabel.getText())+"</H1>");
    out.println("  <H3>"+htmlify(dateLabel.getText())+"</H3>");
    out.println("</CENTER>\n<P>");
    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");

    out.println(" <TR>");
    // Header cells come from the table, so they follow the on-screen column order.
    for(int i=0; i<reportTable.getColumnCount(); i++)
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">"+htmlify(reportTable.getColumnName(i))+"</TH>");
    out.println(" </TR>");

    for(int r=0; r<report.getRowCount(); r++)
    {
      out.println(" <TR>");
      RecordRow row = report.getRow(r);
      for(int c=0; c<report.getColumnCount(); c++)
      {
        // Each view position is mapped to its model column so body cells line up with the
        // reordered headers.
        int col = reportTable.convertColumnIndexToModel(c);
        String sval = row.getLabel(col);
        String alignment;
        switch(row.getAlignment(col))
        {
          case 2:
            alignment = "RIGHT";
            break;
          case 4:
            alignment = "CENTER";
            break;
          default:
            alignment = "LEFT";
        }
        String color = null;
        switch(row.getColor(col))
        {
          case 2:
            color = "#"+AwtUtil.hexStringForColor(printColors
              .negativeBalFG);
            break;
          case 4:
            color = "#"+AwtUtil.hexStringForColor(printColors
              .reportBlueFG);
            break;
          case 5:
            color = "#"+AwtUtil.hexStringForColor(printColors
              .secondaryTextFG);
            break;
          default:
            color = null;
        }
        // Only style 2 is carried over, as bold; other styles are written as plain text.
        boolean bold = (row.getStyle(col) == 2);
        String bgcolor = "#FFFFFF";
        out.print("  <TD ALIGN=\""+alignment+"\">");
        if(color != null)
          out.print("<FONT COLOR=\""+color+"\">");
        if(bold)
          out.print("<B>");
        out.print("&nbsp;"+htmlify(sval == null ? "" : sval));
        if(bold)
          out.print("</B>");
        if(color != null)
          out.print("</FONT>");
        out.println("</TD>");
      }
      out.println(" </TR>");
    }
    out.println("</TABLE>");
    out.println("<HR>");
    // The footer combines the localized "report_generated" string with the current time from
    // Date.toString.
    out.println("<i>"+htmlify(mdGUI.getResources().getString("report_generated"))+": "
     +htmlify(String.valueOf(new Date()))+"<br>");
    out.println(htmlify("Pelnovia 2022.2 (4060)")+"</i>");
    out.println("</BODY>");
    out.println("</HTML>");
    // PrintStream swallows write errors, so the error flag is read before closing and turned into
    // an IOException for the caller.
    boolean failed = out.checkError();
    out.close();
    if(failed)
      throw new IOException("Error writing report");
  }

  /**
   * One instance serves every cell. getTableCellRendererComponent stores the cell's label, font,
   * color, alignment and total flag in fields, and the table then paints the component right away,
   * so paint draws from those fields.
   */
  private class ReportCellRenderer extends DefaultTableCellRenderer
  {
    Font      theFont;
    String    label;
    boolean   isSelected;
    boolean   hasFocus;
    Color     fgColor;
    byte      alignment;
    boolean   total;
    int       row;

    public ReportCellRenderer()
    {
      // Reads the outer reportFonts, which must already be set.
      setFont(reportFonts.getNormalFont());
    }

    public void paint(Graphics g)
    {
      AwtUtil.enableAntiAliasing(g);
      Dimension sz = getSize();
      // Row parity picks the stripe: odd view rows use color1 and even rows use color2.
      g.setColor(row % 2 == 1 ? color1 : color2);
      g.fillRect(0, 0, sz.width, sz.height);
      g.setColor(MDColors.getSingleton().defaultTextForeground);

      // A cell marked as a total gets a rule across its top edge.
      if(total)
        g.drawLine(0, 0, getSize().width + 1, 0);

      // The baseline sits just above the cell's bottom, leaving room for the font's largest
      // descent. For example, a right-aligned 30-pixel label in a 100-pixel cell starts at x = 60.
      FontMetrics fm = g.getFontMetrics(theFont);
      g.setFont(theFont);
      g.setColor(fgColor);
      // 4 = centered, 2 = right-aligned, anything else is left-aligned
      if(alignment == 4)
        g.drawString(label, sz.width/2 - fm.stringWidth(label) / 2,
          sz.height - fm.getMaxDescent() - 1);
      else if(alignment == 2)
        g.drawString(label, sz.width - fm.stringWidth(label)-10,
          sz.height - fm.getMaxDescent() - 1);
      else
        g.drawString(label, 10, sz.height - fm.getMaxDescent() - 1);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
           boolean isSelected, boolean hasFocus, int row, int column)
    {
      this.isSelected = isSelected;
      this.hasFocus = hasFocus;
      this.row = row;

      MDColors colors = MDColors.getSingleton();

      // The view row index is used directly as the report row, while the column is mapped from
      // view to model.
      RecordRow rec = report.getRow(row);
      column = table.convertColumnIndexToModel(column);
      label = rec.getLabel(column);
      if(label == null)
        label = "";

      // Total values 1 and 2 both draw the rule.
      switch(rec.getTotal(column))
      {
        case 1:
        case 2:
          total = true;
          break;
        default:
          total = false;
      }

      // Style 2 uses bold and style 4 uses italic; anything else uses the normal font.
      switch(rec.getStyle(column))
      {
        case 2:
          theFont = reportFonts.getBoldFont();
          break;
        case 4:
          theFont = reportFonts.getItalicFont();
          break;
        default:
          theFont = reportFonts.getNormalFont();
      }

      alignment = rec.getAlignment(column);

      // Color 4 gives blue and 2 gives red; anything else uses the default text color.
      switch(rec.getColor(column))
      {
        case 4:
          fgColor = colors.reportBlueFG;
          break;
        case 2:
          fgColor = colors.reportRedFG;
          break;
        default:
          fgColor = colors.defaultTextForeground;
      }
      return this;
    }
  }

  /**
   * Reads everything from the outer report field on each call, so replacing the report only needs
   * model events fired. The renderer does not use getValueAt; it looks the row up itself.
   */
  private class ReportTableModel extends AbstractTableModel
  {
    public int getRowCount()
    {
      return report.getRowCount();
    }
    public String getColumnName(int col)
    {
      return report.getColumnName(col);
    }
    public int getColumnCount()
    {
      return report.getColumnCount();
    }
    public Object getValueAt(int row, int col)
    {
      RecordRow rec = report.getRow(row);
      // A missing row shows "???" instead of failing.
      return (rec == null) ? "???" : rec.getLabel(col);
    }
  }

}

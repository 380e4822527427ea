/*
 * Writes a Report to a byte stream either as delimited text or as an HTML table. A given
 * ExportFormat picks the delimiter, whether a UTF-8 byte order mark comes first, and whether the
 * HTML path runs. The plain-delimiter constructor leaves the format null, so it always writes
 * delimited text with no mark. Delimited output is the title, the subtitle, a blank line, one
 * header line, then one line per row. Each cell goes through escape so that numbers and line
 * breaks cannot split or end a field.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.util.StringUtils;
import com.pelnovia.awt.ResizingTextArea;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

public class ReportDelimitedExporter
{
  private final char decimalChar;
  private final char thousandsSeparator;
  private final char delimiter;
  private final String thousandsSeparatorString;
  /** the export format, or null when built with a plain delimiter */
  private final ExportFormat format;
  /** the charset of the text, or null for the platform default */
  private final Charset exportCharset;

  private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

  /**
   * The formats a report can be copied in. The _WITH_BOM ones start with a UTF-8 byte order mark
   * so that spreadsheets read the encoding right.
   */
  public enum ExportFormat
  {
    HTML,
    TABDEL,
    COMMADEL,
    COMMA_DELIMITED_WITH_BOM,
    TAB_DELIMITED_WITH_BOM;

    public boolean shouldWriteBOM()
    {
      return this == COMMA_DELIMITED_WITH_BOM || this == TAB_DELIMITED_WITH_BOM;
    }

    /** the field delimiter; HTML never uses it */
    public char getDelimiter()
    {
      switch (this)
      {
        case TABDEL:
        case TAB_DELIMITED_WITH_BOM:
          return '\t';
        case COMMADEL:
        case COMMA_DELIMITED_WITH_BOM:
          return ',';
        default:
          return ' ';
      }
    }
  }
  
  public ReportDelimitedExporter(char delimiter, char decimalChar)
  {
    this(delimiter, decimalChar, null, null);
  }

  public ReportDelimitedExporter(ExportFormat format, char decimalChar, Charset exportCharset)
  {
    this(format.getDelimiter(), decimalChar, format, exportCharset);
  }

  private ReportDelimitedExporter(char delimiter, char decimalChar, ExportFormat format, Charset exportCharset)
  {
    this.delimiter = delimiter;
    this.decimalChar = decimalChar;
    // Any decimal character other than '.' gives '.' as the thousands separator, so ',' pairs with
    // '.'.
    this.thousandsSeparator = (decimalChar == '.' ? ',' : '.');
    this.thousandsSeparatorString = String.valueOf(this.thousandsSeparator);
    this.format = format;
    this.exportCharset = exportCharset;
  }
  
  public void export(Report reportToExport, OutputStream outStream)
    throws Exception
  {
    // The BOM goes to the raw stream before any text.
    if (this.format != null && this.format.shouldWriteBOM()) {
      outStream.write(UTF8_BOM);
    }
    // The PrintStream wraps the same stream, so its text follows the mark; it is flushed but never
    // closed, leaving the caller's stream open.
    PrintStream out = (this.exportCharset != null) ? new PrintStream(outStream, false, this.exportCharset)
                                                   : new PrintStream(outStream);
    // HTML output skips the delimited layout entirely and returns after flushing.
    if (this.format == ExportFormat.HTML) {
      exportHtml(reportToExport, out);
      out.flush();
      return;
    }
    
    // A null title or subtitle still writes an empty line, so the header line is always the fourth
    // line.
    out.println(reportToExport.getTitle() != null ? reportToExport.getTitle() : "");
    out.println(reportToExport.getSubTitle() != null ? reportToExport.getSubTitle() : "");
    out.println("");
    for (int ii = 0; ii < reportToExport.getColumnCount(); ii++)
    {
      if (ii != 0) {
        out.print(this.delimiter);
      }
      String tmp = reportToExport.getColumnName(ii);
      if (tmp == null) {
        tmp = "";
      }
      String headerResult = tmp;
      // Two-line headers become one: a blank line is dropped and two nonblank lines are joined
      // with an underscore, so "Date\nTax Date" becomes "Date_Tax Date" and "Account\n " becomes
      // "Account".
      if (tmp.contains("\n"))
      {
        String[] lines = tmp.split(ResizingTextArea.LINEEND_REGEX);
        if (lines.length > 1)
        {
          if ((StringUtils.isBlank(lines[0])) && (!StringUtils.isBlank(lines[1]))) {
            headerResult = lines[1];
          } else if ((!StringUtils.isBlank(lines[0])) && (StringUtils.isBlank(lines[1]))) {
            headerResult = lines[0];
          } else {
            headerResult = lines[0] + "_" + lines[1];
          }
        }
      }
      out.print(escape(headerResult));
    }
    out.println("");
    // Every row writes exactly getColumnCount cells, with null labels as empty fields, so each
    // line has the same number of delimiters.
    for (int r = 0; r < reportToExport.getRowCount(); r++)
    {
      RecordRow row = reportToExport.getRow(r);
      for (int c = 0; c < reportToExport.getColumnCount(); c++)
      {
        if (c != 0) {
          out.print(this.delimiter);
        }
        String tmp = row.getLabel(c);
        if (tmp == null) {
          tmp = "";
        }
        out.print(escape(tmp));
      }
      out.println("");
    }
    out.flush();
  }

  /**
   * Writes the report as an HTML table: title, subtitle, column headers, then one row per report
   * row with the row's alignment, color and bold style.
   */
  private void exportHtml(Report report, PrintStream out)
  {
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
    out.println("<HTML><HEAD>");
    if (this.exportCharset != null) {
      out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=" + this.exportCharset.name() + "\">");
    }
    out.println("   <TITLE>" + htmlify(report.getTitle()) + "</TITLE>");
    out.println("</HEAD><BODY>");
    out.println("<CENTER>");
    out.println("  <H1>" + htmlify(report.getTitle()) + "</H1>");
    out.println("  <H3>" + htmlify(report.getSubTitle()) + "</H3>");
    out.println("</CENTER>");
    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\" BORDER=\"0\">");
    out.println(" <TR>");
    for (int c = 0; c < report.getColumnCount(); c++) {
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">" + htmlify(report.getColumnName(c)) + "</TH>");
    }
    out.println(" </TR>");
    for (int r = 0; r < report.getRowCount(); r++) {
      RecordRow row = report.getRow(r);
      // Rows alternate white and light gray, starting with white on row 0.
      out.println(" <TR BGCOLOR=\"" + (r % 2 == 0 ? "#FFFFFF" : "#F5F5F5") + "\">");
      for (int c = 0; c < report.getColumnCount(); c++) {
        String alignment;
        switch (row.getAlignment(c)) {
          case RecordRow.ALIGN_RIGHT:  alignment = "RIGHT"; break;
          case RecordRow.ALIGN_CENTER: alignment = "CENTER"; break;
          default:                     alignment = "LEFT"; break;
        }
        String color;
        switch (row.getColor(c)) {
          case RecordRow.COLOR_RED:  color = "#FF0000"; break;
          case RecordRow.COLOR_BLUE: color = "#0000FF"; break;
          case RecordRow.COLOR_GRAY: color = "#888888"; break;
          // Any other color value gets no FONT tag and shows in the page's default color.
          default:                   color = null; break;
        }
        boolean bold = (row.getStyle(c) == RecordRow.STYLE_BOLD);
        out.print("  <TD ALIGN=\"" + alignment + "\">");
        if (color != null) out.print("<FONT COLOR=\"" + color + "\">");
        if (bold) out.print("<B>");
        out.print(htmlify(row.getLabel(c)));
        if (bold) out.print("</B>");
        if (color != null) out.print("</FONT>");
        out.println("</TD>");
      }
      out.println(" </TR>");
    }
    out.println("</TABLE>");
    out.println("</BODY></HTML>");
  }

  /**
   * Spaces become &nbsp;, &lt; and &gt; are escaped, a newline (two-line column headers) becomes
   * a line break, and other characters outside printable ASCII become numeric references. Null
   * gives an empty string.
   */
  private static String htmlify(String str)
  {
    if (str == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == ' ') sb.append("&nbsp;");
      else if (ch == '&') sb.append("&amp;");
      else if (ch == '<') sb.append("&lt;");
      else if (ch == '>') sb.append("&gt;");
      else if (ch == '\n') sb.append("<BR>");
      else if (ch < ' ' || ch > '~') sb.append("&#").append((int) ch).append(';');
      else sb.append(ch);
    }
    return sb.toString();
  }
  
  /**
   * Prepares one cell for delimited text: separators that clash with the delimiter are removed or
   * swapped, then any delimiter left becomes a space, and LF and CR become the two-character
   * escapes \n and \r.
   */
  private String escape(String str)
  {
    // When the decimal mark equals the delimiter, thousands separators are dropped and the decimal
    // mark is swapped: with ',' decimals and commas, "1.234,50" becomes "1234.50".
    if (this.decimalChar == this.delimiter) {
      str = str.replace(this.thousandsSeparatorString, "").replace(this.decimalChar, this.thousandsSeparator);
    }
    // When the thousands separator equals the delimiter it is removed: with '.' decimals and
    // commas, "1,234.50" becomes "1234.50".
    if (this.thousandsSeparator == this.delimiter) {
      str = str.replace(this.thousandsSeparatorString, "");
    }
    // The builder pass runs only if a delimiter, LF or CR remains, so most cells return unchanged.
    if (str.indexOf(this.delimiter) >= 0 || str.indexOf('\n') >= 0 || str.indexOf('\r') >= 0)
    {
      StringBuilder sb = new StringBuilder(str);
      for (int i = 0; i < sb.length(); i++)
      {
        char ch = sb.charAt(i);
        if (ch == this.delimiter)
        {
          sb.setCharAt(i, ' ');
        }
        else if (ch == '\n')
        {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "n");
          // Moves i onto the inserted letter so the loop's increment steps past it instead of
          // checking it again.
          i += "n".length();
        }
        else if (ch == '\r')
        {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "r");
          i += "r".length();
        }
      }
      return sb.toString();
    }
    return str;
  }
}

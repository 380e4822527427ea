package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.ResizingTextArea;

import java.io.OutputStream;
import java.io.PrintStream;

public class ReportDelimitedExporter
{
  private final char decimalChar;
  private final char thousandsSeparator;
  private final char delimiter;
  private final String thousandsSeparatorString;
  
  public ReportDelimitedExporter(char delimiter, char decimalChar)
  {
    this.delimiter = delimiter;
    this.decimalChar = decimalChar;
    // The thousands separator is whichever of '.' and ',' is not the decimal character.
    this.thousandsSeparator = (decimalChar == '.' ? ',' : '.');
    this.thousandsSeparatorString = String.valueOf(this.thousandsSeparator);
  }
  
  public void export(Report reportToExport, OutputStream outStream)
    throws Exception
  {
    PrintStream out = new PrintStream(outStream);
    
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
      // Two-line headers are folded into one. "Account\n " becomes "Account", and "Date\nTax Date"
      // becomes "Date_Tax Date".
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
  }
  
  private String escape(String str)
  {
    // With ',' as both decimal and delimiter, the thousands separator is '.'. So "1.234,56" is
    // written as "1234.56".
    if (this.decimalChar == this.delimiter) {
      return str.replace(this.thousandsSeparatorString, "").replace(this.decimalChar, this.thousandsSeparator);
    }
    // With ',' as both delimiter and thousands separator, "1,234.56" is written as "1234.56".
    if (this.thousandsSeparator == this.delimiter) {
      return str.replace(this.thousandsSeparatorString, "");
    }
    if (str.indexOf(this.delimiter) >= 0)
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
          // Skips the inserted letter so it is not examined again.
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

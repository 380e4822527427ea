/*
 * Copies a report to the system clipboard in a format the user picks from a popup menu. The static
 * copyReport builds a one-off instance holding the GUI, parent frame, report and optional anchor
 * component, then shows the menu. Each of the five menu entries exports the report through
 * ReportDelimitedExporter into an in-memory buffer, using the preferences' decimal character and
 * export charset. The text is then placed on the clipboard, and failures are reported through the
 * GUI's error dialog with the parent frame as owner.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter.ExportFormat;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class CopyReportWindow {
  final PelnoviaGUI mdGUI;
  final Frame parent;
  final Report report;
  final JComponent source;
  
  public CopyReportWindow(PelnoviaGUI gui, Frame parent, Report report, JComponent source) {
    this.mdGUI = gui;
    this.parent = parent;
    this.report = report;
    this.source = source;
  }

  private void showUI() {
    JPopupMenu menu = new JPopupMenu(mdGUI.strings().export_format);

    menu.add(MDAction.make(mdGUI.strings().format_tabdel).callback(e -> copyClipboard(ExportFormat.TABDEL)));
    menu.add(MDAction.make(mdGUI.strings().format_tabdel_with_bom).callback(e -> copyClipboard(ExportFormat.TAB_DELIMITED_WITH_BOM)));
    menu.add(MDAction.make(mdGUI.strings().format_commadel).callback(e -> copyClipboard(ExportFormat.COMMADEL)));
    menu.add(MDAction.make(mdGUI.strings().format_commadel_with_bom).callback(e -> copyClipboard(ExportFormat.COMMA_DELIMITED_WITH_BOM)));
    menu.add(MDAction.make(mdGUI.strings().format_html).callback(e -> copyClipboard(ExportFormat.HTML)));
    
    // With a source, the menu opens just below its bottom-left corner; otherwise it opens at the
    // current mouse pointer position.
    if(source!=null) {
      menu.show(source, 0, source.getHeight());
    } else {
      Point p = MouseInfo.getPointerInfo().getLocation();
      menu.show(null, p.x, p.y);
    }
  }
  
  public static void copyReport(PelnoviaGUI gui, Frame parent, Report report, JComponent source) {
    new CopyReportWindow(gui, parent, report, source).showUI();
  }
  
  private void copyClipboard(ExportFormat rtcExport) {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    String result=null;
    try {
      ReportDelimitedExporter xp = new ReportDelimitedExporter(rtcExport, mdGUI.getPreferences().getDecimalChar(), mdGUI.getPreferences().getExportCharset());
      xp.export(report, baos);
      // Decoding with the same export charset used for encoding keeps non-ASCII characters intact
      // in the copied text.
      result=baos.toString(mdGUI.getPreferences().getExportCharset());
    } catch (Exception e) {
      result = null;
      mdGUI.showErrorMessage(parent, mdGUI.strings().err_copy_report_clipboard+": "+e, e);
    }
    
    // An export failure or an empty export leaves the clipboard unchanged.
    if(result== null || result.isEmpty()) return;  // ignore empty

    StringSelection stringSelection=new StringSelection(result);

    try {
      // The selection is also passed as its own clipboard owner.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection,stringSelection);
    }catch(Throwable t) {
      t.printStackTrace(System.err);
      mdGUI.showErrorMessage(parent, mdGUI.strings().err_copy_report_clipboard+": "+t);
    }
  }
}

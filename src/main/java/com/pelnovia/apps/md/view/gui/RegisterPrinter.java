package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class RegisterPrinter implements MDPrintable
{
  private PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  private JList list;
  private JComponent header;
  private ListModel model;
  private ListCellRenderer renderer;
  private String title;
  
  public RegisterPrinter(PelnoviaGUI mdGUI, JList list, JComponent header, String title) {
    this.mdGUI = mdGUI;
    this.list = list;
    this.header = header;
    this.title = title;

    // The model and renderer are captured once, so a later change of the list's model is not seen
    // by the printer.
    ListModel model = list.getModel();

    this.model = model;
    renderer = list.getCellRenderer();

    prefs = mdGUI.getPreferences();        
  }
  
  public boolean usesWholePage() {
    return false;
  }

  public boolean isLandscape() {
    return true;
  }
  
  /**
   * The job title comes from a resource string; the title field is what is drawn on each page.
   */
  public String getTitle() {
    return mdGUI.getStr("printreg_print_hdr");
  }

  public void doPrintJob() {
    // An empty list shows a message and prints nothing.
    if (model.getSize() <= 0) {
      mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
      return;
    }
    Object savedColumns = null;
    if (renderer instanceof AbstractTxnRenderer) {
      savedColumns = ((AbstractTxnRenderer)renderer).saveColumns();
    }
    try {
      MDPrinter printer = MDPrinter.createPrinter(mdGUI);
      printer.print(this, com.pelnovia.awt.AwtUtil.getFrame(list));
    } finally {
      if (savedColumns != null) {
        if (renderer instanceof AbstractTxnRenderer) {
          ((AbstractTxnRenderer)renderer).restoreColumns(savedColumns);
        }
      }
    }
  }

  public String getSettingsKey() {
    return "registers";
  }
  
  /**
   * Each call rebuilds the layout from scratch, and pageIndex alone selects which rows are drawn.
   */
  public boolean printPage(Graphics g, int pageIndex, 
                           double width, double height, int res) {

    int y = 0;
    int usedHeight = 0;

    Font font = g.getFont();
    String fontFamily = prefs.getSetting("print.font_name", font.getName());
    int fontSize = prefs.getIntSetting("print.font_size", 10);
    
    font = new Font(fontFamily, Font.PLAIN, fontSize);

    g.setFont(font);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    // y is the bottom of the first text line, and text is drawn at y minus the max descent so
    // descenders stay inside it.
    y += fm.getHeight();
    usedHeight += fm.getHeight();
    g.drawString(title, 
      2, 
      y-fm.getMaxDescent());
    
    
    String pageStr = mdGUI.getStr("page")+" "+(pageIndex+1);
    g.drawString(pageStr, 
      (int)(width-fm.stringWidth(pageStr)-2), 
      y-fm.getMaxDescent());
    if (header != null) {
      int hdrHeight = header.getPreferredSize().height;
      Rectangle r = header.getBounds();
      // The header is stretched to the page width only while it paints, then its screen bounds are
      // put back.
      header.setBounds(0, 0, (int)width, hdrHeight);
      Graphics hg = g.create(0, y, (int)width, hdrHeight);
      header.paint(hg);
      hg.dispose();
      header.setBounds(r);
      
      y += hdrHeight;
      usedHeight += hdrHeight;
    }
    usedHeight += fm.getHeight();
    // get the row height from the renderer of the first row
    
    int textH = 25;
    if (model.getSize() > 0) {
      Object obj = model.getElementAt(0);
      Component renderComp = renderer.getListCellRendererComponent(list, obj, 0, false, false);
      textH = renderComp.getPreferredSize().height;
    }
    
    // Example: height 540, usedHeight 60 and textH 24 give 20 rows per page, so page index 1
    // starts at record 20.
    int numLinesInBody = (int)Math.round(Math.floor((height-usedHeight)/textH));
    int recordIdx = numLinesInBody * pageIndex;
    int lineOnPage = 0;
    while ((recordIdx < model.getSize()) && (lineOnPage < numLinesInBody)) {
      Object obj = model.getElementAt(recordIdx);
      Component renderComp = renderer.getListCellRendererComponent(list, obj, recordIdx, false, false);
      renderComp.setBounds(0, 0, (int)width, textH);
      Graphics rg = g.create(0, y, (int)width, textH);
      renderComp.paint(rg);
      rg.dispose();
      y += textH;
      recordIdx++;
      lineOnPage++;
    }
    
    // draw the copyright line at the bottom of the page
    g.setFont(font);
    g.setColor(Color.black);
    fm = g.getFontMetrics();
    mdGUI.getStr("copyright");
    g.drawString(mdGUI.getStr("copyright"), 2, y + fm.getHeight() - fm.getMaxDescent());
    
    // True means records remain past this page; an index past the end draws no rows and returns
    // false.
    return recordIdx < model.getSize();
  }
  
}

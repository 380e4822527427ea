/*
 * Prints the transactions of a register in landscape, page by page, using the register's header
 * and its type's row renderer. doPrintJob hands this object to an MDPrinter, which calls printPage
 * with each page index. Each page draws the title and page number, then the column header, then as
 * many rows as fit. The per-page row count depends only on page height, header height and row
 * height, so page n starts at record n times that count.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.RegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;

public class TxnRegisterPrinter implements MDPrintable {

  private PelnoviaGUI mdGUI;

  private static final String TEST_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%";

  protected UserPreferences prefs;
  private RegHeader header;
  private RegisterInfo regInfo;
  private TxnRegisterType regType;
  private RegTxnListModel model;
  private String title;

  public TxnRegisterPrinter(PelnoviaGUI mdGUI,
                            TxnRegister reg,
                            String title)
  {
    this.mdGUI = mdGUI;
    regInfo = reg.getRegisterInfo().getPrintingInfo();
    header = reg.getRegisterHeader();
    model = reg.getTxnModel();
    regType = reg.getRegisterType();
    this.title = title;
    prefs = mdGUI.getPreferences();
  }

  public boolean usesWholePage() {
    return false;
  }

  public boolean isLandscape() { return true; }

  public String getTitle() {
    return mdGUI.getStr("printreg_print_hdr");
  }

  public void doPrintJob() {
    // An empty register shows a message instead of starting a print job.
    if(model.getSize() <= 0) {
      mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
      return;
    }
    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    printer.print(this, AwtUtil.getFrame(regInfo.getRegister()));
  }

  public String getSettingsKey() {
    return "registers";
  }

  public boolean printPage(Graphics2D g,
                           int pageIndex,
                           double width,
                           double height,
                           int resolution)
  {
    int y = 0, usedHeight = 0;
    // Drawing is scaled down by the GUI font scale, and width and height are divided by the same
    // factor so layout works in unscaled units. For example, with a font scale of 2, scale is 0.5,
    // and a 600-wide page is laid out as 1200.
    double scale = 1.0 / mdGUI.calculateFontScale(g);
    g.scale(scale, scale);
    width /= scale;
    height /= scale;
    regInfo.checkColumns((int)width);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    regInfo.listFont.getSize2D();
    // Line height comes from the register list font's metrics for a sample string, not from the
    // graphics context's current font.
    LineMetrics lm = regInfo.listFont.getLineMetrics(TEST_STRING, g.getFontRenderContext());
    int lineHeight = (int)lm.getHeight();
    y += lineHeight;
    usedHeight += lineHeight;
    g.drawString(title, 2, y - fm.getMaxDescent());
    String pageStr = mdGUI.getStr("page") + " " + (pageIndex+1);
    g.drawString(pageStr, (int)(width - fm.stringWidth(pageStr) - 2), y - fm.getMaxDescent());
    Rectangle rect = new Rectangle(0, y, (int)width, (int)height);
    if(header != null) {
      rect.height = header.getPreferredSize().height;
      header.paintHeader(g, new Rectangle(rect), regInfo);
      rect.y += rect.height;
      usedHeight += rect.height;
    }
    rect.height = regInfo.getTxnHeight();
    // This counts the rows that fit below the title and header. With height 500, 40 already used
    // and rows 20 high, floor(460 / 20) = 23 rows, so page index 1 starts at record 23.
    int numLinesInBody = (int)Math.round(Math.floor((height - usedHeight) / rect.height));
    int recordIdx = numLinesInBody * pageIndex;
    TxnWrapper txnw = new TxnWrapper();
    for(int lineOnPage = 0; recordIdx < model.getSize() && lineOnPage < numLinesInBody; lineOnPage++,recordIdx++) {
      model.getTxnAt(recordIdx, txnw);
      txnw.row = recordIdx;
      regType.renderTxn(g, regInfo, rect, txnw, true, false);
      rect.y += rect.height;
    }
    // Returns true while records remain after this page.
    return (recordIdx < model.getSize());
  }

}

/*
 * Prints a register's transactions as landscape pages. Each page has a title line with the page
 * number at the right, then the register header, then as many transaction rows as fit below. The
 * page index times the rows per page picks the first record, and printPage returns whether records
 * remain after that page.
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
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Printing the register...
 */

public class TxnRegisterPrinter
  implements MDPrintable
{
  private PelnoviaGUI mdGUI;
  protected UserPreferences prefs;

  private RegHeader header;
  private RegisterInfo regInfo;
  private TxnRegisterType regType;
  private RegTxnListModel model;
  private String title;

  public
  TxnRegisterPrinter(PelnoviaGUI md, TxnRegister reg, String title)
  {
    mdGUI = md;
    // Uses the register's printing column info, which printPage refits to each page width.
    regInfo = reg.getRegisterInfo().getPrintingInfo();
    header = reg.getRegisterHeader();
    model = reg.getTxnModel();
    regType = reg.getRegisterType();
    this.title = title;
    prefs = mdGUI.getPreferences();
  }

  public boolean
  usesWholePage()
  { return false; }

  public boolean
  isLandscape()
  { return true; }

  public String
  getTitle()
  { return mdGUI.getStr("printreg_print_hdr"); }

  public void
  doPrintJob()
  {
    // An empty register shows a message instead of starting a print job.
    if (model.getSize()<=0) {
      mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
      return;
    }
    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    printer.print(this,AwtUtil.getFrame(regInfo.getRegister()));
  }

  public String
  getSettingsKey()
  { return "registers"; }

  public boolean
  printPage(Graphics g,
	    int index,
	    double imageablePagewidth,
	    double imageablePageHeight,
	    int dpi)
  {
    int y = 0;

    int usedHeight = 0;

    // fit the columns to the page width
    regInfo.checkColumns((int)imageablePagewidth);

    // draw the title
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    y += fm.getHeight();
    usedHeight += fm.getHeight();
    // Text is drawn on its baseline, so the descent is subtracted from the line bottom; the title
    // sits 2 pixels from the left and the page number, counted from 1, sits 2 pixels from the
    // right.
    g.drawString(title,2,y-fm.getMaxDescent());

    String str1=mdGUI.getStr("page")+" "+(index+1);
    g.drawString(
	str1,
	(int)(imageablePagewidth-fm.stringWidth(str1)-2),
	y-fm.getMaxDescent());

    Rectangle rect =
      new Rectangle(0,y,(int)imageablePagewidth,(int)imageablePageHeight);

    // draw the header below the title: paintHeader draws from the top of g and leaves g moved
    // down past the header, so the rows start at 0 on the moved g
    g.translate(0, y);
    // Without a header, only the title height counts as used.
    if (header!=null) {
      rect.height = header. getPreferredSize().height;
      header.paintHeader(g,Color.lightGray,rect,regInfo);
      usedHeight += rect.height;
    }

    // now print out the table...
    rect.y = 0;
    rect.height = regInfo.getTxnHeight();
    // Rows per page is the remaining height divided by row height, rounded down: a page 600 high
    // with 40 used and rows of 20 gives 28 rows, so page index 2 starts at record 56.
    int numLinesInBody = (int)Math.round(
	Math.floor(
	   (imageablePageHeight-usedHeight)/rect.height));
    int recordIdx = numLinesInBody * index;

    // One wrapper is reused for every row; getTxnAt fills it, and row is set to the absolute
    // record index rather than the line on the page.
    TxnWrapper txnw = new TxnWrapper();
    for (int lineOnPage=0;
	 recordIdx<model.getSize() && lineOnPage<numLinesInBody;
	 lineOnPage++,recordIdx++)
    {
      model.getTxnAt(recordIdx,txnw);
      txnw.row = recordIdx;
      regType.renderTxn(g,regInfo,rect,txnw,true,false);
      rect.y += rect.height;
    }
    // report whether there are more records left to print
    return recordIdx < model.getSize();
  }
}

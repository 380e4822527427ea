package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Prints a group of transactions to Paper.
 */
public class CheckPrinter implements MDPrintable {
  /** the renderer responsible for printing the abstract items onto paper */
  private CheckRenderer renderer;
  private PelnoviaGUI mdGUI;
  /**
   * Lets the first page start partly used; later pages take getMaxChecksPerPage().
   */
  private int checksOnFirstPage;
  private TxnSet checksToPrint;
  /** are we previewing or printing? */
  private boolean previewMode = false;

  public CheckPrinter(PelnoviaGUI mdGUI, CheckRenderer renderer, int checksOnFirstPage) {
    this.mdGUI = mdGUI;
    this.renderer = renderer;
    this.checksOnFirstPage = checksOnFirstPage;
  }

  /**
   * Print the checks.
   */
  public boolean printChecks(TxnSet checks, boolean previewMode) {
    // Stored on the instance because the printer calls back printPage for each page.
    this.checksToPrint = checks;
    this.previewMode = previewMode;
    return MDPrinter.createPrinter(mdGUI).print(this, mdGUI.getTopLevelFrame());
  }

  public String getTitle() {
    return mdGUI.getStr("printchk_print_hdr");
  }

  public boolean usesWholePage() {
    return true;
  }

  public boolean isLandscape() {
    return false;
  }

  public String getSettingsKey() {
    return "checks";
  }

  /**
   * Each call recounts from the first check to reach pageIndex. For example, with 1 check on the
   * first page, 3 per page and 5 checks, page 0 prints check 0, page 1 prints checks 1 to 3, and
   * page 2 prints check 4. Returns true only while checks remain after this page, and false at
   * once for an empty set.
   */
  public boolean printPage(Graphics g, int pageIndex, double width, double height, int resolution) {
    int checksPerPage = renderer.getMaxChecksPerPage();
    int checksOnPage = checksOnFirstPage;
    int currentPageIdx = 0;
    int currentCheckIdx = 0;
    // the main loop - every check
    while (currentCheckIdx < checksToPrint.getSize()) {
      // early termination if we're past the requested page
      if (currentPageIdx > pageIndex) {
        // The requested page lies past the last check.
        return false;
      }
      if (currentPageIdx == pageIndex) {
        Dimension pageSize = new Dimension((int) width, (int) height);
        int checkSlot = 0;
        AbstractTxn txnToPrint = null;
        while (currentCheckIdx < checksToPrint.getSize() && checksOnPage > 0) {
          txnToPrint = checksToPrint.getTxnAt(currentCheckIdx++);
          // translate the coordinates and place the check
          renderer.printCheck(g, txnToPrint, pageSize, checkSlot, previewMode, false);
          checkSlot++;
          checksOnPage--;
        }
        return currentCheckIdx < checksToPrint.getSize();
      } else {
        checksOnPage--;
        currentCheckIdx++;
      }
      // have used up all checks on page?
      if (checksOnPage <= 0) {
        checksOnPage = checksPerPage;
        currentPageIdx++;
      }
    }
    return false;
  }

  /**
   * Prints a test page filled with sample checks
   */
  public final synchronized void printTestPage() {
    if (renderer == null) {
      return;
    }
    int maxChecks = renderer.getMaxChecksPerPage();
    ParentTxn txn = CheckRenderer.getFakeTransaction(mdGUI);
    TxnSet txnSet = new TxnSet();
    // The same fake transaction fills every slot of one page.
    for (int i=0; i<maxChecks; i++) {
      txnSet.addTxn(txn);
    }
    // Test pages are always printed in preview mode.
    printChecks(txnSet, true);
  }
}

/*
 * Drives register printing end to end in the running program, then calls the register printer
 * directly. The test first counts completed print jobs with the lpstat command. It then triggers
 * the print action with a Grocer transaction in Checking, answers the modal print dialog and polls
 * until the count moves. After that it prints into off-screen images twice. The first time uses a
 * page only tall enough for one row, to check the more-pages result. The second uses a white page
 * and a red header colour, to check where the header sits.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;

import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * File > Print Transactions on an account register, to the default printer (CUPS with the
 * cups-pdf printer here): the print dialog is answered with Print and CUPS completes one more job.
 */
public class PrintRegisterTest {

  /**
   * Counts the lines lpstat prints for completed jobs, with its error output merged in. Only the
   * change between two calls matters to the caller, not the absolute number.
   */
  private static int completedJobs() throws Exception {
    Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o").redirectErrorStream(true).start();
    int n = 0;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      while (r.readLine() != null) n++;
    }
    // The output is read to the end before waiting, so the child process cannot stall on a full
    // pipe.
    p.waitFor();
    return n;
  }

  @Test
  public void printTransactionsSendsTheRegisterToThePrinter() throws Exception {
    assertNotNull("a default printer (CUPS + cups-pdf)", PrintServiceLookup.lookupDefaultPrintService());
    PelnoviaGUI gui = start().getGUI();
    RootAccount root = gui.getCurrentAccount();
    Account checking = find(root, "Checking");
    onEdt(() -> add(root, checking, find(root, "Groceries"), "Grocer", -2500));
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(checking));
    Thread.sleep(500);
    int before = completedJobs();

    MDAction print = frame.mainMenu.printTxnsAction;
    // Queued with later so this thread stays free to press Print in the dialog that the action
    // opens.
    later(() -> print.actionPerformed(new ActionEvent(print, ActionEvent.ACTION_PERFORMED, "print_transactions")));
    click(button(JDialog.class, "Print"));
    int after = before;
    // Polls up to 300 times at 100 ms, about 30 seconds, and stops as soon as the completed-job
    // count changes.
    for (int i = 0; i < 300 && after == before; i++) { Thread.sleep(100); after = completedJobs(); }
    assertEquals(before + 1, after);

    // a page that leaves one row over asks for another page, which prints it
    onEdt(() -> add(root, checking, find(root, "Groceries"), "Baker", -700));
    boolean[] more = onEdt(() -> {
      TxnRegister reg = first(frame, TxnRegister.class, null);
      TxnRegisterPrinter printer = new TxnRegisterPrinter(gui, reg, "Checking");
      java.awt.Graphics g = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
      // The page height fits the title line, the column header and one and a half rows. With two
      // transactions, page 0 therefore holds one row and leaves the second over.
      double oneRowPage = g.getFontMetrics().getHeight() + reg.getRegisterHeader().getPreferredSize().height
          + reg.getRegisterInfo().getPrintingInfo().getTxnHeight() * 1.5;
      // printPage's result tells whether another page follows. Here page 0 returns true, and page
      // 1, which takes the last row, returns false.
      return new boolean[] {printer.printPage(g, 0, 800, oneRowPage, 72), printer.printPage(g, 1, 800, oneRowPage, 72)};
    });
    assertEquals(2, (int) onEdt(() -> first(frame, TxnRegister.class, null).getTxnModel().getSize()));
    assertTrue("page 1 of 2 asks for page 2", more[0]);
    assertFalse(more[1]);

    // the title line (account, page number) stays above the column header
    int topMiddle = onEdt(() -> {
      java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = page.getGraphics();
      g.setColor(java.awt.Color.white);
      g.fillRect(0, 0, 800, 600);
      gui.getColors().tableHeaderBG = java.awt.Color.red;      // to tell the header's fill apart
      new TxnRegisterPrinter(gui, first(frame, TxnRegister.class, null), "Checking").printPage(g, 0, 800, 600, 72);
      // Reads the pixel at the top centre with alpha masked off. White means the title area shows
      // there, not the red header fill.
      return page.getRGB(400, 1) & 0xffffff;
    });
    assertEquals("the header does not cover the title line", 0xffffff, topMiddle);
  }
}

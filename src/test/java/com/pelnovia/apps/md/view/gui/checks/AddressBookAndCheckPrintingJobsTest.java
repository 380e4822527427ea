/*
 * Exercises the address book and check printing in four tests that run in name order and share one
 * started program. The first saves an address entry and confirms it survives a save and re-read.
 * The second makes a register field's autocomplete pick that entry for a new check and records it.
 * The third prints that check through the Print Checks window and the system print dialog, then
 * waits for the check to be numbered and for a new file in the PDF output folder. The fourth
 * renders a check into a graphics object that records every string drawn.
 */
package com.pelnovia.apps.md.view.gui.checks;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.LastPrintedCheckWindow;
import com.pelnovia.apps.md.view.gui.PrintChecksWindow;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookEntryWindow;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;

/**
 * Tools > Address Book (an address saved), then File > Print Checks of a check to that payee, to the
 * default printer (CUPS with the cups-pdf printer "PDF" here, output in ~/PDF), from the program's start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressBookAndCheckPrintingJobsTest {
  /**
   * Set once before the tests and shared by all of them; the order fixed on the class lets later
   * tests rely on what earlier ones left behind.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;
  /**
   * The check made and recorded by the second test; the third prints it, so run on its own the
   * third finds this null.
   */
  private static ParentTxn picked;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  @Test
  public void a_addressBookSavesTheNewEntry() throws Exception {
    // The address book is opened through later, and window then waits for it to show.
    later(() -> gui.showAddressBook(frame()));
    AddressBookWin book = window(AddressBookWin.class);
    click(button(AddressBookWin.class, "Add"));
    AddressBookEntryWindow entry = window(AddressBookEntryWindow.class);
    onEdt(() -> {
      // The first text field takes the name and the first text area the two-line address.
      first(entry, JTextField.class, null).setText("Jane Roe");
      first(entry, JTextArea.class, null).setText("12 Elm Street\nSpringfield");
      return null;
    });
    click(button(AddressBookEntryWindow.class, "OK"));
    while (onEdt(entry::isShowing)) Thread.sleep(50);
    assertEquals(1, (int) onEdt(() -> first(book, JList.class, null).getModel().getSize()));
    onEdt(() -> { book.dispose(); return null; });

    // The entry is checked again in a saved and re-read file, with the line break in the address
    // kept.
    AddressBook saved = saveAndReadBack().getAddressBook();
    assertEquals(1, saved.getSize());
    assertEquals("Jane Roe", saved.getEntry(0).getName());
    assertEquals("12 Elm Street\nSpringfield", saved.getEntry(0).getAddress());
  }

  /**
   * In the Checking register, the payee field offers the address-book entry as the user types
   * "Jan"; choosing it and recording the transaction attaches that address to it.
   */
  @Test
  public void b_registerPayeeFieldPicksTheAddress() throws Exception {
    Account checking = find(root, "Checking");
    com.pelnovia.apps.md.view.gui.MainFrame frame = mainFrame();
    // A fresh check with an empty payee and no address; the register has to attach the address.
    picked = onEdt(() -> check(checking, 123456, null));
    onEdt(() -> { frame.selectAccount(checking); return null; });
    com.pelnovia.apps.md.view.gui.txnreg.TxnRegister reg = null;
    // Polls up to five seconds for the register to appear after the account is selected.
    for (int i = 0; i < 50 && (reg = first(frame, com.pelnovia.apps.md.view.gui.txnreg.TxnRegister.class, null)) == null; i++) Thread.sleep(100);
    com.pelnovia.apps.md.view.gui.txnreg.TxnRegister r = reg;
    onEdt(() -> {
      assertTrue(r.beginEditing(picked));
      com.pelnovia.apps.md.view.gui.txnreg.RegParentTxnEditor ed =
          (com.pelnovia.apps.md.view.gui.txnreg.RegParentTxnEditor) r.getTxnEditor();
      boolean chosen = false;
      // Each text field of the editor is asked for completions of the partial name. The field that
      // offers exactly one address entry is filled with the entry's name and given it as the
      // selected item, as picking it from the popup would.
      for (com.pelnovia.apps.md.view.gui.txnreg.TxnTextField f : allOf(ed, com.pelnovia.apps.md.view.gui.txnreg.TxnTextField.class)) {
        Object[] offered = ed.findAutoCompletions(f.getTextField(), "Jan");
        if (offered != null && offered.length == 1 && offered[0] instanceof AddressBook.AddressEntry) {
          f.setText(((AddressBook.AddressEntry) offered[0]).getName());   // as choosing it from the popup does
          f.setSelectedItem(offered[0]);
          chosen = true;
        }
      }
      assertTrue("the payee field offers the address-book entry", chosen);
      // The assertions below expect recording to copy the chosen entry's name into the description
      // and to attach its address.
      assertTrue(ed.recordTxn(picked));
      return null;
    });
    assertNotNull(picked.getAddress());
    assertEquals("Jane Roe", picked.getAddress().getName());
    assertEquals("Jane Roe", picked.getDescription());
  }

  /** A check to print ("{Print}" as its number) with the payee's address; Print All Checks sends it to the printer and numbers it. */
  @Test
  public void c_printChecksPrintsToPdfAndNumbersTheCheck() throws Exception {
    Account checking = find(root, "Checking");
    ParentTxn chk = picked;
    // Output folder under the HOME variable; its entry count before printing is the baseline.
    File pdfDir = new File(System.getenv("HOME"), "PDF");
    int before = count(pdfDir);

    later(() -> gui.showPrintChecksWindow(frame(), checking));
    PrintChecksWindow win = window(PrintChecksWindow.class);
    // The window's first text field holds the starting check number, so the single check gets 101.
    onEdt(() -> { first(win, JTextField.class, null).setText("101"); return null; });   // first check number
    click(button(PrintChecksWindow.class, "Print"));
    click(printDialogButton());                                                     // the print dialog
    click(button(LastPrintedCheckWindow.class, "OK"));                              // all checks came out
    // Waits up to thirty seconds for the "{Print}" marker to be replaced by the assigned number.
    for (int i = 0; i < 300 && "{Print}".equals(chk.getCheckNumber()); i++) Thread.sleep(100);
    assertEquals("101", chk.getCheckNumber());
    // Then waits up to thirty seconds more for exactly one new file to appear in the folder.
    for (int i = 0; i < 300 && count(pdfDir) == before; i++) Thread.sleep(100);
    assertEquals("one more PDF from cups-pdf in " + pdfDir, before + 1, count(pdfDir));
  }

  /** What the standard layout writes on the page: payee, amount in words and figures, memo, address lines. */
  @Test
  public void d_standardCheckCarriesPayeeAmountInWordsAndAddress() throws Exception {
    Account checking = find(root, "Checking");
    List<String> drawn = new ArrayList<>();
    onEdt(() -> {
      // 123456 hundredths is 1,234.56. The assertions expect it in words as one thousand two
      // hundred thirty-four and 56/100, and in figures with or without a grouping comma.
      ParentTxn chk = check(checking, 123456, root.getAddressBook().getEntry(0));
      CheckRenderer renderer = CheckRenderer.getRenderer(gui, checking.getCurrencyType(), 0);
      // drawString records the text instead of painting it, and create returns the same object, so
      // text drawn through any derived graphics lands in the same list.
      Graphics g = new DebugGraphics(new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).getGraphics()) {
        @Override public void drawString(String s, int x, int y) { drawn.add(s); }
        @Override public Graphics create() { return this; }
      };
      // The page size passed matches the image size.
      renderer.printCheck(g, chk, new java.awt.Dimension(612, 792), 0, false, false);   // as CheckPrinter.printPage does
      return null;
    });
    assertTrue(drawn.toString(), drawn.contains("Jane Roe"));
    assertTrue(drawn.toString(), drawn.contains("One thousand two hundred thirty-four and 56/100"));
    assertTrue(drawn.toString(), drawn.contains("**1234.56") || drawn.contains("**1,234.56"));
    assertTrue(drawn.toString(), drawn.contains("12 Elm Street"));
    assertTrue(drawn.toString(), drawn.contains("Springfield"));
  }

  /** A payment of value to be printed ("{Print}" as its number), to the given address if any. */
  private static ParentTxn check(Account acct, long value, AddressBook.AddressEntry to) {
    // With no address the payee is empty; "{Print}" as the check number marks the payment for
    // printing.
    String payee = to == null ? "" : to.getName();
    ParentTxn p = new ParentTxn(20260110, 20260110, 0L, "{Print}", acct, payee, "rent", -1L, AbstractTxn.STATUS_UNRECONCILED);
    Account cat = find(root, "Rent");
    // One split for the full value, to the Rent category, or back to the account itself when no
    // such category is found.
    p.addSplit(new SplitTxn(p, value, value, 1.0, cat != null ? cat : acct, payee, -1L, AbstractTxn.STATUS_UNRECONCILED));
    if (to != null) p.setAddress(to);
    // Added to the root's transaction set so that it is part of the file's data.
    root.getTransactionSet().addNewTxn(p);
    return p;
  }

  /** The Print button of the printer's dialog (a dialog other than the Print Checks window). */
  private static javax.swing.AbstractButton printDialogButton() throws Exception {
    for (int i = 0; i < 300; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        // Any showing dialog except the Print Checks window, which has its own Print button; tried
        // 300 times at 100 ms, about thirty seconds, before the error.
        if (w instanceof JDialog && !(w instanceof PrintChecksWindow) && w.isShowing()) {
          javax.swing.AbstractButton b = first(w, javax.swing.AbstractButton.class, "Print");
          if (b != null) return b;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no print dialog");
  }

  /**
   * Depth-first walk of every nested child, collecting all matches rather than the first; c itself
   * is not tested.
   */
  private static <T> java.util.List<T> allOf(java.awt.Container c, Class<T> type) {
    java.util.List<T> out = new java.util.ArrayList<>();
    for (java.awt.Component k : c.getComponents()) {
      if (type.isInstance(k)) out.add(type.cast(k));
      if (k instanceof java.awt.Container) out.addAll(allOf((java.awt.Container) k, type));
    }
    return out;
  }

  private static int count(File dir) {
    // list gives null for a missing folder, which counts as zero.
    String[] n = dir.list();
    return n == null ? 0 : n.length;
  }

  private static com.pelnovia.apps.md.view.gui.MainFrame frame() {
    // Wraps the interrupt in an unchecked exception so the call fits inside the lambda passed to
    // later.
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}

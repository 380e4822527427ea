/*
 * Drives the running program's Account commands through its real windows: the create wizard, the
 * info window, delete confirmations and the chart-of-accounts printout. After each change it saves
 * and reads the file back, checking the saved tree as well as the in-memory one. The tests run in
 * name order and share state: a creates Visa, b renames it Visa Gold, c deletes it and then tries
 * the root. d then adds a loan against the Checking account of the starting file, and e measures
 * the category printout. The calls that open windows go through later, and the windows are then
 * worked with click and onEdt.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;

/** Account > New / Edit / Delete, as a new user does them from the program's start (Xvfb). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
  /**
   * Shared by every test; set once when the program starts.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  @Test
  public void a_wizardCreatesTheChosenTypeAndTheFileKeepsIt() throws Exception {
    MainFrame frame = mainFrame();
    later(() -> gui.createAccount(root, frame));
    // Picks the account type and moves on; the wait gives the next wizard page time to be shown
    // before it is looked up.
    click(button(CreateAccountWizard.class, "Credit Card"));
    click(button(CreateAccountWizard.class, "Next >"));
    Thread.sleep(500);
    CreateAccountWizard wiz = window(CreateAccountWizard.class);
    // The wizard's first text field takes the name, and it is set on the event thread.
    onEdt(() -> { first(wiz, JTextField.class, null).setText("Visa"); return null; });
    click(button(CreateAccountWizard.class, "OK"));
    while (onEdt(wiz::isShowing)) Thread.sleep(100);

    Account visa = find(root, "Visa");
    assertNotNull(visa);
    assertEquals(Account.ACCOUNT_TYPE_CREDIT_CARD, visa.getAccountType());
    // The account is checked again in the file read back, so a change that lives only in memory
    // fails here.
    Account saved = find(saveAndReadBack(), "Visa");
    assertNotNull("saved file has the new account", saved);
    assertEquals(Account.ACCOUNT_TYPE_CREDIT_CARD, saved.getAccountType());
  }

  @Test
  public void b_accountInfoWindowRenamesTheAccount() throws Exception {
    // Visa is the account that test a created.
    Account visa = find(root, "Visa");
    later(() -> gui.editAccount(visa, frame()));
    AccountInfoWindow win = window(AccountInfoWindow.class);
    onEdt(() -> { first(win, JTextField.class, null).setText("Visa Gold"); return null; });
    click(button(AccountInfoWindow.class, "OK"));
    while (onEdt(win::isShowing)) Thread.sleep(100);
    assertEquals("Visa Gold", visa.getAccountName());
    assertNotNull(find(saveAndReadBack(), "Visa Gold"));
  }

  @Test
  public void c_deleteAsksThenRemovesTheAccountButNeverTheRoot() throws Exception {
    Account visa = find(root, "Visa Gold");
    later(() -> gui.deleteAccount(visa, frame()));
    click(button(JDialog.class, "Yes"));
    // Polls up to 50 × 100 ms = 5 seconds for the account to disappear.
    for (int i = 0; i < 50 && find(root, "Visa Gold") != null; i++) Thread.sleep(100);
    assertNull(find(root, "Visa Gold"));
    assertNull(find(saveAndReadBack(), "Visa Gold"));

    java.util.concurrent.atomic.AtomicReference<Boolean> deleted = new java.util.concurrent.atomic.AtomicReference<>();
    // deleteAccount's return value is captured from the other thread; null means it has not
    // returned yet.
    later(() -> deleted.set(gui.deleteAccount(root, frame())));
    click(button(JDialog.class, "OK"));   // the "can't delete the root" message
    for (int i = 0; i < 50 && deleted.get() == null; i++) Thread.sleep(100);
    // Refusing to delete the root must report false.
    assertEquals(Boolean.FALSE, deleted.get());
  }

  @Test
  public void d_newLoanRecordsItsPrincipalAsATransferIntoTheChosenAccount() throws Exception {
    // Checking comes from the file the program starts with.
    Account checking = find(root, "Checking");
    long before = checking.getBalance();
    later(() -> gui.createAccount(root, frame()));
    click(button(CreateAccountWizard.class, "Loan"));
    click(button(CreateAccountWizard.class, "Next >"));
    Thread.sleep(500);
    CreateAccountWizard wiz = window(CreateAccountWizard.class);
    onEdt(() -> {
      first(wiz, JTextField.class, null).setText("Car Loan");
      // The principal is 5000.00, entered in cents.
      first(wiz, com.pelnovia.awt.JCurrencyField.class, null).setValue(500000);
      return null;
    });
    click(button(CreateAccountWizard.class, "OK"));
    // The dialogs are answered in the order the wizard shows them.
    click(button(JDialog.class, "Yes"));                 // record a transfer of the principal?
    click(button(TransferWindow.class, "OK"));            // into the first account offered: Checking
    click(button(JDialog.class, "No"));                  // no payment reminder
    while (onEdt(wiz::isShowing)) Thread.sleep(100);

    Account loan = find(root, "Car Loan");
    assertNotNull(loan);
    assertEquals(before + 500000, checking.getBalance());
    // The principal moves 5000.00 into Checking and leaves the loan at −5000.00.
    assertEquals(-500000, loan.getBalance());
    RootAccount saved = saveAndReadBack();
    assertEquals(before + 500000, find(saved, "Checking").getBalance());
    assertEquals(-500000, find(saved, "Car Loan").getBalance());
  }

  @Test
  public void e_categoryListPrintoutAsksForAnotherPageForTheOneCategoryLeftOver() throws Exception {
    later(gui::showCategories);
    COAWindow win = window(COAWindow.class);
    boolean[] more = onEdt(() -> {
      // AccountsPrinter is a private nested class, so it is built by reflection with the window as
      // its outer instance.
      java.lang.reflect.Constructor<?> make =
          Class.forName(COAWindow.class.getName() + "$AccountsPrinter").getDeclaredConstructor(COAWindow.class);
      make.setAccessible(true);
      java.awt.Graphics g = new java.awt.image.BufferedImage(600, 800, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
      MDPrintable sizer = (MDPrintable) make.newInstance(win);
      // Printing page 0 on a tall page fills in lineHeight and headerHeight, which are read back
      // just below.
      sizer.printPage(g, 0, 600, 800, 72);   // measures the rows as printing does
      int rows = ((javax.swing.table.TableModel) field(win, "tableModel")).getRowCount();
      int lineHeight = field(sizer, "lineHeight"), headerHeight = field(sizer, "headerHeight");
      // The page height fits the header, all rows but one and half a line; for example, a 40
      // header with 10 rows of 12 gives 40 + 108 + 6 = 154.
      double allButOneRow = headerHeight + (rows - 1) * lineHeight + lineHeight / 2.0;
      // A fresh printer is used, so the real run starts with none of the measuring run's page
      // state.
      MDPrintable printer = (MDPrintable) make.newInstance(win);
      return new boolean[] {printer.printPage(g, 0, 600, allButOneRow, 72), printer.printPage(g, 1, 600, allButOneRow, 72)};
    });
    assertTrue("page 1 leaves the last category over and asks for page 2", more[0]);
    assertFalse(more[1]);
    onEdt(() -> { win.dispose(); return null; });
  }

  /**
   * Wraps mainFrame's InterruptedException so it can be called inside lambdas.
   */
  private static MainFrame frame() {
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}

/*
 * Starts the program once for the whole class and works its loan tools, its field calculator and
 * its create-account wizard through the real windows. Each test opens a window with later, finds
 * components with first or field, and edits them inside onEdt. It then reads the results on the
 * event thread and disposes the window. The wizard test then looks through the root account's
 * reminders for the loan payment and checks its splits. The zero-rate test builds a
 * LoanAccountInfoPanel directly without showing it. combos and all gather components from nested
 * containers.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.event.FocusEvent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

/** Tools > Loan Calculator, Tools > Calculator and a loan account with its payment reminder, from the program's start. */
public class LoanAndCalculatorJobsTest {
  /**
   * Shared by every test, so state left by one test, such as the Mortgage account, stays visible
   * to later ones.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;

  @BeforeClass
  public static void startProgram() throws Exception {
    // start() runs once before the tests; the current account it opens is the root that accounts
    // and reminders are added to.
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  /** 100,000.00 at 6% over 30 years, monthly: the annuity payment rounded up to the cent, interest on the running balance, paid off at the end. */
  @Test
  public void loanCalculatorBuildsTheAmortizationSchedule() throws Exception {
    later(() -> gui.showLoanTools());
    LoanToolsWin win = window(LoanToolsWin.class);
    LoanCalculator calc = first(win, LoanCalculator.class, null);
    onEdt(() -> {
      JCurrencyField amount = first(calc, JCurrencyField.class, null);
      // Amounts are in cents: 10000000 is 100,000.00.
      amount.setValue(10000000);
      // focusLost is called directly with the edited field as the source, once after the amount
      // and again after the rate, so the schedule is rebuilt from both values.
      calc.focusLost(new FocusEvent(amount, FocusEvent.FOCUS_LOST));   // as leaving the field does
      JRateField apr = first(calc, JRateField.class, null);
      apr.setText("6");
      calc.focusLost(new FocusEvent(apr, FocusEvent.FOCUS_LOST));
      return null;
    });
    JTable t = first(calc, JTable.class, null);
    // 30 years of monthly payments gives 360 rows. Column 1 is principal, 2 is interest, 3 is
    // extra principal and 4 is the balance.
    assertEquals(360, (int) onEdt(t::getRowCount));
    assertEquals("500.00", onEdt(() -> t.getValueAt(0, 2)));          // 100,000 x 0.5%
    // The payment 100,000 x 0.005 / (1 - 1.005^-360) = 599.5505 is rounded up to 599.56.
    assertEquals("99.56", onEdt(() -> t.getValueAt(0, 1)));           // 599.56 - 500.00
    assertEquals("99900.44", onEdt(() -> t.getValueAt(0, 4)));
    assertEquals("0.00", onEdt(() -> t.getValueAt(359, 4)));
    // Removing the dot reads "x.yy" as cents. Because the payment was rounded up, the last row's
    // principal must be below the regular 599.56.
    assertTrue(Long.parseLong(((String) onEdt(() -> t.getValueAt(359, 1))).replace(".", "")) < 59956);
    onEdt(() -> { win.dispose(); return null; });
  }

  /** Extra principal typed into the first payment that more than pays off 100,000.00 (6%, 30 years): only the excess is left out, so nothing is owed after it. */
  @Test
  public void extraPrincipalThatPaysOffTheLoanLeavesNothingOwing() throws Exception {
    later(() -> gui.showLoanTools());
    LoanToolsWin win = window(LoanToolsWin.class);
    LoanCalculator calc = first(win, LoanCalculator.class, null);
    JTable t = first(calc, JTable.class, null);
    onEdt(() -> {
      JCurrencyField amount = first(calc, JCurrencyField.class, null);
      amount.setValue(10000000);
      calc.focusLost(new FocusEvent(amount, FocusEvent.FOCUS_LOST));
      JRateField apr = first(calc, JRateField.class, null);
      apr.setText("6");
      calc.focusLost(new FocusEvent(apr, FocusEvent.FOCUS_LOST));
      // Editing through editCellAt, the editor component and stopCellEditing commits the value the
      // same way a typed edit would, so the table recalculates.
      t.editCellAt(0, 3);                                            // the extra principal cell
      ((JTextField) t.getEditorComponent()).setText("100000");
      t.getCellEditor().stopCellEditing();
      return null;
    });
    // The finally block disposes the window even when an assert fails, so later tests open a fresh
    // loan tools window.
    try {
      assertEquals("99.56", onEdt(() -> t.getValueAt(0, 1)));         // the regular principal stays
      // Before the extra payment the balance is 100,000.00 - 99.56 = 99,900.44, so the 100,000
      // typed in is cut to that amount.
      assertEquals("99900.44", onEdt(() -> t.getValueAt(0, 3)));      // the extra is cut to the rest
      assertEquals("0.00", onEdt(() -> t.getValueAt(0, 4)));
    } finally {
      onEdt(() -> { win.dispose(); return null; });
    }
  }

  /** Points vs. Rates, 200,000.00 at 6% against 5.5% with 2 points: B starts below zero, and the value axis reaches below it. */
  @Test
  public void pointsVsRatesAxisReachesBelowTheScenarioWithPoints() throws Exception {
    later(() -> gui.showLoanTools());
    LoanToolsWin win = window(LoanToolsWin.class);
    PointsVsRate pvr = first(win, PointsVsRate.class, null);
    try {
      com.pelnovia.awt.graph.LineGraphModel m = onEdt(() -> {
        ((JCurrencyField) field(pvr, "loanAmtField")).setValue(20000000);
        ((JRateField) field(pvr, "rate1Field")).setText("6");
        ((JRateField) field(pvr, "rate2Field")).setText("5.5");
        ((JRateField) field(pvr, "pts2Field")).setText("2");
        // A null event is passed, so the recalculation uses all four fields and not one named
        // source.
        pvr.focusLost(null);
        // The graph's model is a private field of JGraph, so it is read by reflection after the
        // recalculation.
        java.lang.reflect.Field f = com.pelnovia.awt.graph.JGraph.class.getDeclaredField("model");
        f.setAccessible(true);
        return (com.pelnovia.awt.graph.LineGraphModel) f.get(field(pvr, "graph"));
      });
      assertTrue(m.getMinYValue() < 0);
      assertTrue(m.getYTickValues(18, 200)[0] <= m.getMinYValue());   // step 50,000.00: -50,000.00, not 0.00
    } finally {
      onEdt(() -> { win.dispose(); return null; });
    }
  }

  /**
   * Sets the whole formula in one step and then reads the label starting with "= ". 12*3+4/2 is 36
   * + 2 = 38. The result label must already be updated when the first onEdt call returns.
   */
  @Test
  public void calculatorEvaluatesTheFormulaAsItIsTyped() throws Exception {
    later(() -> gui.showCalculator(frame()));
    FieldCalculator calc = window(FieldCalculator.class);
    onEdt(() -> { first(calc, JTextField.class, null).setText("12*3+4/2"); return null; });
    String shown = onEdt(() -> {
      for (JLabel l : all(calc)) if (l.getText() != null && l.getText().startsWith("= ")) return l.getText();
      return null;
    });
    assertEquals("= 38", shown);
    onEdt(() -> { calc.dispose(); return null; });
  }

  /**
   * Creates a 100,000.00 loan at 6% with 12 payments a year through the wizard and accepts a
   * payment reminder. It then finds that reminder among all the root's reminders and checks the
   * payment and its two splits, in cents.
   */
  @Test
  public void newLoanAccountWithPaymentReminder() throws Exception {
    later(() -> gui.createAccount(root, frame()));
    click(button(CreateAccountWizard.class, "Loan"));
    click(button(CreateAccountWizard.class, "Next >"));
    // Gives the wizard time to build its loan page before its fields are looked up.
    Thread.sleep(500);
    CreateAccountWizard wiz = window(CreateAccountWizard.class);
    onEdt(() -> {
      first(wiz, JTextField.class, null).setText("Mortgage");
      first(wiz, JCurrencyField.class, null).setValue(10000000);
      for (javax.swing.JComboBox<?> c : combos(wiz)) {
        // The payments-per-year combo is picked out by its shape, 9 items with "52" last, not by
        // name.
        if (c.getItemCount() == 9 && "52".equals(c.getItemAt(8))) c.setSelectedItem("12");   // payments a year
      }
      JRateField apr = first(wiz, JRateField.class, null);
      apr.setText("6");
      // Losing focus on the rate is what makes the panel recalculate the payment from the fields
      // set above.
      first(wiz, LoanAccountInfoPanel.class, null).focusLost(new FocusEvent(apr, FocusEvent.FOCUS_LOST));
      return null;
    });
    click(button(CreateAccountWizard.class, "OK"));
    answer("No");                                        // no transfer of the principal
    answer("Yes");                                       // a payment reminder
    window(LoanTxnReminderInfoWindow.class);
    click(button(LoanTxnReminderInfoWindow.class, "OK"));
    while (onEdt(wiz::isShowing)) Thread.sleep(100);

    LoanAccount loan = (LoanAccount) find(root, "Mortgage");
    assertNotNull(loan);
    TransactionReminder found = null;
    for (Object r : java.util.Collections.list(root.getReminderSet().getAllReminders())) {
      // Keeps the last TransactionReminder whose transaction transfers to the new loan.
      if (r instanceof TransactionReminder && ((TransactionReminder) r).getTransaction().isTransferTo(loan)) found = (TransactionReminder) r;
    }
    assertNotNull("a payment reminder for the loan", found);
    // 100,000.00 at 6% over 180 monthly payments: 843.86; the first one is 500.00 interest and 343.86 principal
    assertEquals(84386, loan.getMonthlyPayment());
    com.pelnovia.apps.md.model.ParentTxn pay = found.getTransaction();
    assertEquals("Checking", pay.getAccount().getAccountName());
    // The principal split goes to the loan and the interest split goes to the loan's interest
    // account. Both are negative amounts in cents.
    assertEquals(-34386, pay.getSplit(0).getAmount());
    assertEquals(loan, pay.getSplit(0).getAccount());
    assertEquals(-50000, pay.getSplit(1).getAmount());
    assertEquals(loan.getInterestAccount(), pay.getSplit(1).getAccount());
  }

  /** At 0% the payment is the principal plus points over the payments, plus escrow, as at any other rate. */
  @Test
  public void zeroRateLoanPaymentCountsPointsAndEscrow() throws Exception {
    long pmt = onEdt(() -> {
      // Built and filled on the event thread; calculatePayment is called directly, so no focus
      // event is needed.
      LoanAccountInfoPanel p = new LoanAccountInfoPanel(new LoanAccount("Zero", -1, root.getCurrencyTable().getBaseType(), null, null, root, 0), gui);
      ((JCurrencyField) field(p, "startBalanceField")).setValue(1200000);   // 12,000.00
      ((JRateField) field(p, "pointsField")).setValue(1.0);                 // 120.00 of points
      ((JCurrencyField) field(p, "escrowPaymentField")).setValue(5000);     // 50.00
      ((javax.swing.JComboBox<?>) field(p, "numPaymentsChoice")).setSelectedItem("12");
      p.calculatePayment();
      return ((JCurrencyField) field(p, "calculatePmtField")).getValue();
    });
    assertEquals(101000 + 5000, pmt);                                        // 12,120.00 / 12 + 50.00
  }

  /** Clicks the button of the question dialog and waits until that dialog has gone. */
  private static void answer(String text) throws Exception {
    // The dialog window is found before the click, so the wait loop still has it to poll once the
    // click starts closing it.
    javax.swing.AbstractButton b = button(JDialog.class, text);
    java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(b);
    click(b);
    while (onEdt(w::isShowing)) Thread.sleep(50);
  }

  /**
   * Collects combo boxes at every depth. A combo box is not searched for nested combos.
   */
  private static java.util.List<javax.swing.JComboBox<?>> combos(java.awt.Container c) {
    java.util.List<javax.swing.JComboBox<?>> out = new java.util.ArrayList<>();
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.JComboBox) out.add((javax.swing.JComboBox<?>) k);
      else if (k instanceof java.awt.Container) out.addAll(combos((java.awt.Container) k));
    }
    return out;
  }

  /**
   * Unlike combos, this also recurses into labels, since every Swing component is a Container.
   */
  private static java.util.List<JLabel> all(java.awt.Container c) {
    java.util.List<JLabel> out = new java.util.ArrayList<>();
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof JLabel) out.add((JLabel) k);
      if (k instanceof java.awt.Container) out.addAll(all((java.awt.Container) k));
    }
    return out;
  }

  /**
   * Turns the checked InterruptedException into a RuntimeException, so frame() can be called
   * inside lambdas that cannot throw it.
   */
  private static MainFrame frame() {
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}

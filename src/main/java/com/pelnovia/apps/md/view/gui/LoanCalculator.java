/*
 * Builds a payment schedule for a loan from six inputs: currency, amount borrowed, APR, points,
 * payments per year and term in years. It shows the schedule in a table and fills three read-only
 * summary fields. Combo-box changes go through actionPerformed and saveFields, and edits to the
 * APR, points and amount fields go through focusLost; both paths then call updateEverything, which
 * has the inner PaymentScheduleModel rebuild every row. That model reads the outer panel's saved
 * inputs, currencyType and decimalChar, and writes the summary fields. Extra principal typed into
 * the table's fourth column is stored per row and kept by row index across rebuilds.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LoanCalculator
  extends JPanel
  implements ActionListener, FocusListener
{

  // variables
  private LoanToolsWin loanTools;
  private PelnoviaGUI mdGUI;
  private RootAccount rootAccount;

  private CurrencyModel currModel;
  private JComboBox currencyChoice;
  private JCurrencyField amountField;
  private JRateField aprField;
  private JRateField pointsField;
  private JComboBox paymentsPerYearChoice;
  private JComboBox numYearsChoice;
  private JCurrencyField extraPrincipalField;
  private JTable paymentTable;
  private PaymentScheduleModel paymentSchedule;

  /**
   * The index of each entry matches the item at the same index in paymentsPerYearChoice, so
   * saveFields turns the selected index into a payment count through this array.
   */
  private int[] paymentsPerYearValues = new int[]{1, 2, 3, 4, 6, 12, 24, 26, 52};
  private String colHeaders[];            // column headers

  private int paymentsPerYear;            // number of payments per year
  private int numPayments;                // total number of payments
  private double apr;                     // APR to charge
  private double points;                  // % points to charge
  private long amountBorrowed;            // amount borrowed

  private CurrencyType currencyType;
  private char decimalChar;
  private char otherDecimalChar;
  private JCurrencyField paymentAmountField;
  private JCurrencyField totalAmountField;
  private JCurrencyField totalInterestField;

  public LoanCalculator(RootAccount rootAccount,
                        PelnoviaGUI mdGUI)
  {
    super(new GridBagLayout());
    // save variables
    this.rootAccount = rootAccount;
    this.mdGUI = mdGUI;

    UserPreferences prefs = mdGUI.getMain().getPreferences();
    decimalChar = prefs.getDecimalChar();
    // The alternate separator is the other of '.' and ','. For example, a preference of ',' gives
    // '.', and any character other than '.' gives '.'.
    otherDecimalChar = (decimalChar == '.' ? ',' : '.');

    // load variables
    CurrencyTable ct = this.rootAccount.getCurrencyTable();
    CurrencyType baseType = ct.getBaseType();
    currModel = new CurrencyModel(ct);
    this.currencyChoice = new JComboBox(currModel);
    // The listeners are not registered yet, so this selection fires nothing that is handled; the
    // first calculation happens in currencyTypeSelected near the end of the constructor.
    this.currencyChoice.setSelectedItem(baseType);

    this.amountField = new JCurrencyField(12, baseType, ct,
      decimalChar, otherDecimalChar);
    this.amountField.setAllowQuickDecimal(true);

    this.totalInterestField = new JCurrencyField(12, baseType, ct,
      decimalChar, otherDecimalChar);
    totalInterestField.setEditable(false);


    this.paymentAmountField = new JCurrencyField(12, baseType, ct,
      decimalChar, otherDecimalChar);
    paymentAmountField.setEditable(false);

    this.totalAmountField = new JCurrencyField(12, baseType, ct,
      decimalChar, otherDecimalChar);
    totalAmountField.setEditable(false);


    this.paymentsPerYearChoice = new JComboBox();
    for (int i = 0; i < this.paymentsPerYearValues.length; i++) {
      this.paymentsPerYearChoice.addItem(
        String.valueOf(this.paymentsPerYearValues[i]));
    }
    // Index 5 selects 12 payments per year in paymentsPerYearValues.
    this.paymentsPerYearChoice.setSelectedIndex(5);

    final int MAX_NUM_YEARS = 45;
    String[] numYearsVals = new String[MAX_NUM_YEARS];
    for (int i = 0; i < MAX_NUM_YEARS; i++) {
      numYearsVals[i] = String.valueOf(i + 1);
    }
    this.numYearsChoice = new JComboBox(numYearsVals);
    // Index 29 selects "30" years, because saveFields reads the year count as the selected index
    // plus one.
    this.numYearsChoice.setSelectedIndex(29);

    this.extraPrincipalField = new JCurrencyField(12, baseType, ct,
      decimalChar, otherDecimalChar);
    this.extraPrincipalField.setAllowQuickDecimal(true);
    // This field is the cell editor for the extra principal column below, and setValueAt reads its
    // value instead of the value the table passes in.
    this.extraPrincipalField.setBorder(null);

    this.aprField = new JRateField(12, decimalChar);

    this.pointsField = new JRateField(7, decimalChar);

    // The order here must match the column cases in getValueAt: 0 number, 1 principal, 2 interest,
    // 3 extra principal, 4 balance.
    this.colHeaders = new String[]
      {this.mdGUI.getStr("pmt_num"),
      this.mdGUI.getStr("pmt_principal"),
      this.mdGUI.getStr("pmt_interest"),
      this.mdGUI.getStr("pmt_xtra_princ"),
      this.mdGUI.getStr("pmt_balance")};

    this.paymentSchedule = new PaymentScheduleModel();
    this.paymentTable = new JTable(paymentSchedule);

    DefaultTableCellRenderer demoRenderer = new DefaultTableCellRenderer();
    demoRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    // getValueAt returns Strings for every column, so registering for Object.class right-aligns
    // every cell, amounts included.
    this.paymentTable.setDefaultRenderer(Object.class, demoRenderer);
    TableColumnModel columns = this.paymentTable.getColumnModel();
    // Column 3 is the only column isCellEditable allows, and it takes a currency editor.
    TableColumn column = columns.getColumn(3);

    DefaultCellEditor prncplEditor = new DefaultCellEditor(extraPrincipalField);
    column.setCellEditor(prncplEditor);
    // A single click starts editing an extra-principal cell.
    prncplEditor.setClickCountToStart(1);

    int y = 0;
    // layout the components
    JPanel top = new JPanel(new GridBagLayout());

    // add the first row
    top.add(new JLabel(this.mdGUI.getStr("currency") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.currencyChoice,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // add the second row
    top.add(new JLabel(this.mdGUI.getStr("amt_borrowed") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.amountField,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // add the third row
    top.add(new JLabel(this.mdGUI.getStr("apr") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.aprField,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // add the fourth row
    top.add(new JLabel(this.mdGUI.getStr("loan_pts") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.pointsField,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // add the fifth row
    top.add(new JLabel(this.mdGUI.getStr("pmts_per_year") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.paymentsPerYearChoice,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // add the sixth row
    top.add(new JLabel(this.mdGUI.getStr("num_years") + ": ",
      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, true));
    top.add(this.numYearsChoice,
      AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, true));

    // The inputs go in row 0, and the table goes in row 1 with a vertical weight of 1.0, so it
    // takes any extra height. The summary goes in row 2.
    add(top, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, true));
    add(new JScrollPane(paymentTable),
        AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));

    // place summary panel at the bottom
    JPanel sp = new JPanel(new GridBagLayout());
    sp.setBorder(new TitledBorder(new EtchedBorder(),
                                  this.mdGUI.getStr("summary")));
    sp.add(new JLabel(this.mdGUI.getStr("pmt_amount") + ": ",
                      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, true));
    sp.add(this.paymentAmountField,
        AwtUtil.getConstraints(1, 0, 0.0f, 0.0f, 1, 1, true, true));
    sp.add(new JLabel(this.mdGUI.getStr("pmt_total_int") + ": ",
                      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));
    sp.add(this.totalInterestField,
        AwtUtil.getConstraints(1, 1, 0.0f, 0.0f, 1, 1, true, true));
    sp.add(new JLabel(this.mdGUI.getStr("pmt_total") + ": ",
                      SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, 2, 1.0f, 0.0f, 1, 1, true, true));
    sp.add(this.totalAmountField,
        AwtUtil.getConstraints(1, 2, 0.0f, 0.0f, 1, 1, true, true));

    add(sp, AwtUtil.getConstraints(0, 2, 1.0f, 0.0f, 1, 1, true, true));
    setBorder(new EmptyBorder(10, 10, 10, 10));

    // This runs before the listeners are added, so numPayments and the other saved inputs are set
    // once before any focus or action event reads them.
    currencyTypeSelected();

    this.currencyChoice.addActionListener(this);
    this.paymentsPerYearChoice.addActionListener(this);
    this.numYearsChoice.addActionListener(this);
    this.aprField.addFocusListener(this);
    this.pointsField.addFocusListener(this);
    this.amountField.addFocusListener(this);
  }

  /**
   * Re-reads the decimal separator and pushes it to every currency and rate field. Firing a data
   * change makes the table reformat its cells with the new decimalChar; the schedule itself is not
   * recalculated.
   */
  public void preferencesUpdated()
  {
    UserPreferences prefs = this.mdGUI.getMain().getPreferences();
    this.decimalChar = prefs.getDecimalChar();
    this.otherDecimalChar = (decimalChar == '.' ? ',' : '.');

    this.amountField.setDecimalCharacter(decimalChar, this.otherDecimalChar);
    this.amountField.updatePreferences(prefs);
    this.aprField.setDecimalCharacter(decimalChar);
    this.pointsField.setDecimalCharacter(decimalChar);

    this.extraPrincipalField.setDecimalCharacter(decimalChar,
            this.otherDecimalChar);
    this.extraPrincipalField.updatePreferences(prefs);

    this.paymentAmountField.setDecimalCharacter(decimalChar,
                    this.otherDecimalChar);
    this.totalAmountField.setDecimalCharacter(decimalChar,
            this.otherDecimalChar);
    this.totalInterestField.setDecimalCharacter(decimalChar,
          this.otherDecimalChar);
    this.paymentSchedule.fireTableDataChanged();
  }

  public String getWindowName()
  {
    // return the window name
    return this.mdGUI.getStr("tools_loan_calc");
  }

  public void focusGained(FocusEvent evt)
  {
  }

  /**
   * Each branch updates only its own saved value and rebuilds only when the field's value differs
   * from that value, so tabbing through an unchanged field does nothing. The combo-box values stay
   * as saveFields last stored them.
   */
  public void focusLost(FocusEvent evt)
  {
    Object src = evt.getSource();
    if (src == this.aprField) {
      if (this.apr != this.aprField.getValue()) {
        this.apr = this.aprField.getValue();
        this.updateEverything();
      }
    } else if (src == this.amountField) {
      if (this.amountField.getValue() != this.amountBorrowed) {
        this.amountBorrowed = this.amountField.getValue();
        this.updateEverything();
      }
    } else if (src == this.pointsField) {
      if (this.points != this.pointsField.getValue()) {
        this.points = this.pointsField.getValue();
        this.updateEverything();
      }
    }
  }


  /**
   * A change to either combo box calls saveFields before rebuilding, because numPayments depends
   * on both boxes.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == this.currencyChoice) {
      this.currencyTypeSelected();
    } else if (src == this.paymentsPerYearChoice) {
      this.saveFields();
      this.updateEverything();
    } else if (src == this.numYearsChoice) {
      this.saveFields();
      this.updateEverything();
    }
  }

  public void goneAway()
  {
    currModel.goneAway();
  }

  /**
   * Every currency field, the table's extra-principal editor included, switches to the selected
   * CurrencyType. Stored amounts are not converted, and the next saveFields and rebuild format
   * them in the new currency.
   */
  private void currencyTypeSelected()
  {
    // save the currency selected
    this.currencyType = (CurrencyType) this.currencyChoice.getSelectedItem();
    // set the currency type for each of the fields
    this.amountField.setCurrencyType(this.currencyType);
    this.totalAmountField.setCurrencyType(this.currencyType);
    this.paymentAmountField.setCurrencyType(this.currencyType);
    this.totalInterestField.setCurrencyType(this.currencyType);
    this.extraPrincipalField.setCurrencyType(this.currencyType);
    // populate "global" variables
    this.saveFields();
    // update everything
    this.updateEverything();
  }


  /**
   * The total number of payments is payments per year times years. With the defaults (index 5 →
   * 12, index 29 → 30 years) that is 12 × 30 = 360.
   */
  private void saveFields()
  {
    this.paymentsPerYear =
      this.paymentsPerYearValues[this.paymentsPerYearChoice.getSelectedIndex()];
    this.numPayments = this.paymentsPerYear *
        (this.numYearsChoice.getSelectedIndex() + 1);
    this.apr = this.aprField.getValue();
    this.points = this.pointsField.getValue();
    this.amountBorrowed = this.amountField.getValue();
  }

  private void updateEverything()
  {
    this.paymentSchedule.recalcPayments();
  }

  /**
   * Holds one table row; amounts are longs in the same units as the JCurrencyField values they
   * come from.
   */
  class Payment
  {
    int pmtNum;
    long date;
    long principalPaid;
    long extraPrincipalPaid;
    long interestPaid;
    long balance;

    public Payment()
    {
      pmtNum = 0;
      date = 0;
      principalPaid = 0;
      extraPrincipalPaid = 0;
      interestPaid = 0;
      balance = 0;
    }
  }

  /**
   * Starts with an empty array, so the table has no rows until the first recalcPayments.
   */
  class PaymentScheduleModel
    extends AbstractTableModel
  {

    private Payment[] payments;

    public PaymentScheduleModel()
    {
      // initialize stuff
      this.payments = new Payment[0];
    }

    public int getRowCount()
    {
      // return total number of payments (number of rows)
      return this.payments.length;
    }

    public int getColumnCount()
    {
      // return number of columns (to match column names)
      return LoanCalculator.this.colHeaders.length;
    }

    public String getColumnName(int col)
    {
      // return a column header by number
      return LoanCalculator.this.colHeaders[col];
    }

    /**
     * Amounts are formatted with the currencyType and decimalChar in force when the cell is
     * painted; a column outside 0 to 4 gives "?".
     */
    public Object getValueAt(int row, int col)
    {
      // retrieve payment for this row (zero-indexed)
      Payment pmt = this.payments[row];
      switch (col) {
        case 0:
          // payment number
          return String.valueOf(pmt.pmtNum);
        case 1:
          // principal paid
          return LoanCalculator.this.currencyType.format(
            pmt.principalPaid, LoanCalculator.this.decimalChar);
        case 2:
          // interest paid
          return LoanCalculator.this.currencyType.format(
            pmt.interestPaid, LoanCalculator.this.decimalChar);
        case 3:
          // extra principal paid
          return LoanCalculator.this.currencyType.format(
            pmt.extraPrincipalPaid, LoanCalculator.this.decimalChar);
        case 4:
          // balance remaining
          return LoanCalculator.this.currencyType.format(
            pmt.balance, LoanCalculator.this.decimalChar);
      }

      // invalid column
      return "?";
    }

    public boolean isCellEditable(int row, int col)
    {
      // return TRUE if the specified cell on the specified row is editable
      return col == 3;
    }

    /**
     * The value comes from the editor field, not aValue. The whole schedule is then rebuilt, so
     * balances and the final-payment cap in later rows reflect the new extra payment.
     */
    public void setValueAt(Object aValue, int row, int col)
    {
      if (col == 3) {
        // user edited extraPrincipleAmount; save new value
        this.payments[row].extraPrincipalPaid =
            LoanCalculator.this.extraPrincipalField.getValue();
        this.recalcPayments();
      }
    }

    private void recalcPayments()
    {
      // build the schedule of payments
      Payment[] newPayments = new Payment[LoanCalculator.this.numPayments];
      int sz = this.payments.length;

      // calculate how much is paid each month and how much is paid
      // to principal and how much to interest
      // calculate total for interest and principal

      if (LoanCalculator.this.apr == 0) {
        // The payment formula divides by (1 + rate)^n − 1, which is 0 at a zero rate, so a tiny
        // rate keeps the result finite. The tiny rate is written back to the outer apr field.
        LoanCalculator.this.apr = .00001;
      }

      // cvt apr to a %
      double adjustedRate = LoanCalculator.this.apr / 100;
      // cvt points to %
      double adjustedPoints = LoanCalculator.this.points / 100;
      // get monthly rate
      double monthlyRate = adjustedRate / LoanCalculator.this.paymentsPerYear;
      // add the points to the principal amount
      long totalAmountBorrowed = LoanCalculator.this.amountBorrowed +
          Math.round(LoanCalculator.this.amountBorrowed * adjustedPoints);
      // calc monthly payments
      double monthPandI = Math.ceil(totalAmountBorrowed *
          (monthlyRate * Math.pow(1 + monthlyRate, LoanCalculator.this.numPayments) /
           (Math.pow(1 + monthlyRate, LoanCalculator.this.numPayments) - 1)));
      // monthPandI is the level payment P·r(1+r)^n / ((1+r)^n − 1), rounded up, where P includes
      // the points. For example, 100000 at 12% APR, 12 payments a year and 1 year gives r = 0.01
      // and a payment of about 8884.88, which ceil makes 8885. With 2 points, P would be 100000 +
      // 2000 = 102000.
      long monthlyPandI = (long) monthPandI;
      long monthlyPmt = monthlyPandI;
      // calc monthly interest
      double monthlyInterest = totalAmountBorrowed * monthlyRate;

      // the amount that goes to principal
      long monthlyPrincipal = Math.round(monthlyPandI - monthlyInterest);

      // initialize the balance
      long balance = totalAmountBorrowed;

      // These running totals feed the summary fields after the loop.
      long cumulativeInterest = 0;
      long cumulativePrincipal = 0;
      long paymentPrincipal = 0;

      // Interest is the rounded opening balance times the period rate, and regular principal is
      // the fixed payment minus that interest. For example, an opening balance of 100000 at r =
      // 0.01 gives interest 1000, principal 7885 and an ending balance of 92115.
      for (int i = 0; i < newPayments.length; i++) {
        // initialize new payment
        newPayments[i] = new Payment();

        // set the payment number
        newPayments[i].pmtNum = i + 1;
        // calculate the amount of interest paid
        newPayments[i].interestPaid = Math.round(balance * monthlyRate);
        // calc amount of principal paid
        newPayments[i].principalPaid = monthlyPandI - newPayments[i].interestPaid;

        // Extra principal is copied from the old schedule by row index. New rows past the old
        // length start at 0, and old rows past the new length are dropped.
        if (this.payments != null && i < this.payments.length) {
          // migrate extraPrinciple amount from old payments array
          newPayments[i].extraPrincipalPaid = this.payments[i].extraPrincipalPaid;
        }
        // calculate actual amount of principal paid
        paymentPrincipal = newPayments[i].principalPaid +
                                   newPayments[i].extraPrincipalPaid;
        // This caps the payment so that it never takes more than the remaining balance; extra
        // principal is cut first, then regular principal. For example, with balance 500, principal
        // 700 and extra 300, the excess is 500. Extra becomes 300 − 500 = −200, so it is set to 0
        // and 200 is taken from principal, leaving 500 paid. Rows after payoff have a balance of
        // 0, so their principal is cut to 0.
        if (paymentPrincipal > balance) {
          // balance not sufficient to pay off this payment;
          // take the difference from extra principal
          long principalToNotPay = paymentPrincipal - balance;
          if (newPayments[i].extraPrincipalPaid > 0) {
            // subtract whatever was to have been paid from the extraPrincipal
            // in order to completely pay off the loan
            newPayments[i].extraPrincipalPaid -= principalToNotPay;
            if (newPayments[i].extraPrincipalPaid < 0) {
              // not enough prinicipal paid to pay off loan; adjust
              // principalToNotPay to represent the actual amount to not pay
              principalToNotPay = -newPayments[i].extraPrincipalPaid;
              newPayments[i].extraPrincipalPaid = 0;
            } else {
              // The extra principal alone absorbed the whole excess, so regular principal is left
              // as it was.
              principalToNotPay = 0;
            }
          }
          // This is also reached when the row had no extra principal, in which case the whole
          // excess comes out of regular principal.
          if (principalToNotPay > 0) {
            // subtract regular principal amount paid
            newPayments[i].principalPaid -= principalToNotPay;
          }
          // recalculate the amount of principal paid
          paymentPrincipal = newPayments[i].principalPaid +
                                     newPayments[i].extraPrincipalPaid;
        }
        // set the new balance
        balance -= paymentPrincipal;
        // add to cumulative totals
        cumulativePrincipal += paymentPrincipal;
        cumulativeInterest += newPayments[i].interestPaid;

        // set the ending balance
        newPayments[i].balance = balance;
        // The balance shown is never below 0, even if the running balance is.
        if (balance < 0) {
          newPayments[i].balance = 0;
        }
      }

      // The payment amount shown is the level payment only and does not include any extra
      // principal.
      LoanCalculator.this.paymentAmountField.setValue(monthlyPandI);
      LoanCalculator.this.totalInterestField.setValue(cumulativeInterest);
      // The total is all interest plus all principal actually paid, including extra principal and
      // the capped final payment.
      LoanCalculator.this.totalAmountField.setValue(cumulativeInterest +
        cumulativePrincipal);

      // The new rows are swapped in before the change event, so the table reads the new schedule
      // when it repaints.
      this.payments = newPayments;
      this.fireTableDataChanged();
    }
  }
}

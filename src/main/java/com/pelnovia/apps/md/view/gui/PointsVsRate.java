/*
 * Compares two loan offers, each with an interest rate and a percentage of points, by charting how
 * much principal each has paid down month by month and saying when one overtakes the other. The
 * constructor builds the shared inputs, two scenario panels, a read-only advice area and a line
 * graph, then calls preferencesUpdated to fill in localized labels and separator characters.
 * Losing focus in any of the six input fields reruns updateAdvice. That method amortizes both
 * loans, replaces the graph model and writes the advice text.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.graph.DataSetUtilities;
import com.pelnovia.awt.graph.JLineGraph;
import com.pelnovia.awt.graph.LineGraphModel;
import com.pelnovia.awt.graph.XYGraphDataSet;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The panel registers itself as the focus listener on each input field and as the action listener
 * on the currency combo box.
 */
public class PointsVsRate extends JPanel implements ActionListener, FocusListener {
  private PelnoviaGUI mdGUI;
  private RootAccount rootAccount;
  
  // components
  private JLineGraph graph;
  private LineGraphModel graphModel;
  
  private CurrencyModel currModel;
  private JComboBox currencyChoice;
  private JLabel currencyLabel;
  
  private JLabel loanAmtLabel;
  private JLabel loanTermLabel;
  private JLabel rate1Label;
  private JLabel rate2Label;
  private JLabel pts1Label;
  private JLabel pts2Label;
  private JTextArea descArea;

  private JCurrencyField loanAmtField;
  private JTextField loanTermField;
  private JRateField rate1Field;
  private JRateField rate2Field;
  private JRateField pts1Field;
  private JRateField pts2Field;
  
  private TitledBorder scenarioABorder;
  private TitledBorder scenarioBBorder;
  
  /**
   * Both separators are the default char until preferencesUpdated sets them from the user
   * preferences; groupingChar is always the other of comma and period.
   */
  private char dec;
  private char groupingChar;

  /**
   * Localized scenario names, reused as the graph series names and inside the advice sentence.
   */
  private String scenarioATxt;
  private String scenarioBTxt;
  
  public PointsVsRate(RootAccount rootAccount,
                      PelnoviaGUI mdGUI)
  {
    super();
    this.mdGUI = mdGUI;
    this.rootAccount = rootAccount;
    
    //--- components (Top section) ---
    CurrencyTable ct = rootAccount.getCurrencyTable();
    CurrencyType baseType = ct.getBaseType();
    currModel = new CurrencyModel(ct);
    currencyChoice = new JComboBox(currModel);
    currencyChoice.setSelectedItem(baseType);
    currencyLabel = new JLabel("", SwingConstants.RIGHT);
    
    loanAmtLabel = new JLabel("", SwingConstants.RIGHT);
    // The separators passed here are still unset; preferencesUpdated, called at the end of the
    // constructor, applies the real ones to this field.
    loanAmtField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
    loanAmtField.setAllowQuickDecimal(false);
    loanTermLabel = new JLabel("", SwingConstants.RIGHT);
    loanTermField = new JTextField("30");
    rate1Label = new JLabel("", SwingConstants.RIGHT);
    rate2Label = new JLabel("", SwingConstants.RIGHT);
    pts1Label = new JLabel("", SwingConstants.RIGHT);
    pts2Label = new JLabel("", SwingConstants.RIGHT);
    
    // A period is the starting decimal character, replaced by the preference value in
    // preferencesUpdated.
    rate1Field = new JRateField(10, '.');
    rate2Field = new JRateField(10, '.');
    pts1Field = new JRateField(10, '.');
    pts2Field = new JRateField(10, '.');
    
    descArea = new JTextArea("", 4, 30);
    descArea.setLineWrap(true);
    descArea.setWrapStyleWord(true);
    descArea.setBorder(new EmptyBorder(5, 5, 5, 5));
    // Disabled so the advice cannot be edited; the foreground is then forced to black to keep it
    // readable.
    descArea.setEnabled(false);
    descArea.setForeground(Color.black);

    // The graph starts with no model and stays empty until updateAdvice has a nonzero amount and a
    // positive term.
    graph = new JLineGraph(null);
    
    //--- finish layout (Top section) ---
    GridBagLayout gridbag = new GridBagLayout();
    
    setLayout(gridbag);
    
    JPanel commonPanel = new JPanel(gridbag);
    commonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    
    commonPanel.add(currencyLabel,
          AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
    commonPanel.add(currencyChoice,
          AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true));

    commonPanel.add(loanAmtLabel,
          AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    commonPanel.add(loanAmtField,
          AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, true));
    commonPanel.add(loanTermLabel,
          AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));
    commonPanel.add(loanTermField,
          AwtUtil.getConstraints(1, 2, 1, 0, 1, 1, true, true));
    
    JPanel scenarioAPanel = new JPanel(gridbag);
    scenarioABorder = new TitledBorder(new EtchedBorder());
    scenarioAPanel.setBorder(scenarioABorder);
    
    scenarioAPanel.add(rate1Label,
          AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
    scenarioAPanel.add(rate1Field,
          AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true));
    scenarioAPanel.add(pts1Label,
          AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    scenarioAPanel.add(pts1Field,
          AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, true));

    JPanel scenarioBPanel = new JPanel(gridbag);
    scenarioBBorder = new TitledBorder(new EtchedBorder());
    scenarioBPanel.setBorder(scenarioBBorder);

    scenarioBPanel.add(rate2Label,
          AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
    scenarioBPanel.add(rate2Field,
          AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true));
    scenarioBPanel.add(pts2Label,
          AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    scenarioBPanel.add(pts2Field,
          AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, true));
    
    add(commonPanel,
          AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));

    add(scenarioAPanel,
          AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));
    add(scenarioBPanel,
          AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, true));

    add(descArea,
          AwtUtil.getConstraints(0, 2, 1, 0, 2, 1, true, false));

    add(graph,
          AwtUtil.getConstraints(0, 3, 1, 2, 2, 1, true, true));
    
    // listen to events
    loanAmtField.addFocusListener(this);
    loanTermField.addFocusListener(this);
    rate1Field.addFocusListener(this);
    rate2Field.addFocusListener(this);
    pts1Field.addFocusListener(this);
    pts2Field.addFocusListener(this);
    currencyChoice.addActionListener(this);

    // Must run after the borders and labels exist, because it sets their titles and text. It also
    // sets the scenario names that updateAdvice reads.
    preferencesUpdated();
  }

  /**
   * Every input is recomputed on focus loss, so a change is only reflected once the user leaves
   * the field.
   */
  public void focusLost(FocusEvent evt) {
    updateAdvice();
  }

  public void focusGained(FocusEvent evt) { }

  /**
   * Recomputes both amortization schedules from scratch on each call. It sets the graph model to
   * null and returns early when the amount is zero or the term is not a positive whole number of
   * years.
   */
  private void updateAdvice() {
    CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();

    int years = -1;

    long loanAmount = loanAmtField.getValue();

    try {
      // A term that is not an integer leaves years at -1 and writes "-1" back into the field, so
      // the check below clears the graph.
      years = Integer.parseInt(loanTermField.getText().trim());
    } catch(Exception e) {
      // parse error -- leave years as -1
      loanTermField.setText(String.valueOf(years));
    }

    if(loanAmount == 0 || years <= 0) {
      graph.setModel(null);
      return;
    }

    // Payments are monthly. A 30-year term gives 360 entries in each of the three arrays.
    int numPayments = years * 12;
    // The fields hold percentages. For example, 6.5 becomes 0.065 here and then 0.065 / 12 per
    // month.
    double rate1 = rate1Field.getValue() / 100.0;
    double rate2 = rate2Field.getValue() / 100.0;
    double points1 = pts1Field.getValue() / 100.0;
    double points2 = pts2Field.getValue() / 100.0;

    double[] xvalues = new double[numPayments];
    double[] yvalues1 = new double[numPayments];
    double[] yvalues2 = new double[numPayments];

    double monthlyRate1 = rate1 / 12;
    double monthlyRate2 = rate2 / 12;

    // calculate principal + points
    long amountBorrowed1 = loanAmount + Math.round(loanAmount * points1);
    long amountBorrowed2 = loanAmount + Math.round(loanAmount * points2);

    // calculate monthly payment -- amortizable
    long monthlyPmt1 = monthlyRate1 == 0 ?
                          Math.round((double) amountBorrowed1 / numPayments) :
                          Math.round(amountBorrowed1 *
                          (monthlyRate1 *
                            Math.pow(1 + monthlyRate1, numPayments) /
                          (Math.pow(1 + monthlyRate1, numPayments) - 1)));
    long monthlyPmt2 = monthlyRate2 == 0 ?
                          Math.round((double) amountBorrowed2 / numPayments) :
                          Math.round(amountBorrowed2 *
                          (monthlyRate2 *
                            Math.pow(1 + monthlyRate2, numPayments) /
                          (Math.pow(1 + monthlyRate2, numPayments) - 1)));

    double monthlyInterest1 = amountBorrowed1 * monthlyRate1;
    long monthlyPrincipal1 = Math.round(monthlyPmt1 - monthlyInterest1);
    long totalAmt1 = amountBorrowed1;

    double monthlyInterest2 = amountBorrowed2 * monthlyRate2;
    long monthlyPrincipal2 = Math.round(monthlyPmt2 - monthlyInterest2);
    long totalAmt2 = amountBorrowed2;

    if(Main.DEBUG) {
      System.err.println("\n\n\nMonthly payment1: " + monthlyPmt1 + 
                       "  payment2: " + monthlyPmt2);
      System.err.println("totalAmt1: " + totalAmt1 +
                       "  totalAmt2: " + totalAmt2);
    }

    long cumulativePayments1 = 0;
    long cumulativePayments2 = 0;

    // Both schedules advance in the same loop so that index i refers to the same month in each
    // series.
    for(int i=0; i<numPayments; i++) {
      xvalues[i] = i+1;  // 1 .. n

      // Interest is charged on the balance still owed and rounded to a whole unit. The rest of the
      // fixed payment goes to principal.
      long pmtInterest = Math.round(totalAmt1 * monthlyRate1);
      long pmtPrincipal = monthlyPmt1 - pmtInterest;

      // check to make sure we don't overpay
      if(pmtPrincipal > totalAmt1) {
        long principalToNotPay = pmtPrincipal - totalAmt1;
        if(principalToNotPay > 0) {
          pmtPrincipal -= principalToNotPay;
        }
      }
      totalAmt1 -= pmtPrincipal;
      cumulativePayments1 += pmtPrincipal + pmtInterest;

      // Plotted against the original amount, not the amount borrowed, so a loan with points starts
      // below zero. With 102000 borrowed and 150 of principal in month one, the balance is 101850
      // and the value plotted is -1850.
      yvalues1[i] = loanAmount - totalAmt1;

      pmtInterest = Math.round(totalAmt2 * monthlyRate2);
      pmtPrincipal = monthlyPmt2 - pmtInterest;

      // check to make sure we don't overpay
      if(pmtPrincipal > totalAmt2) {
        long principalToNotPay = pmtPrincipal - totalAmt2;
        if(principalToNotPay > 0) {
          pmtPrincipal -= principalToNotPay;
        }
      }
      totalAmt2 -= pmtPrincipal;
      cumulativePayments2 += pmtPrincipal + pmtInterest;

      yvalues2[i] = loanAmount - totalAmt2;
    }

    int inflectionPoint = -1;
    double cmp = 0;
    double newCmp = 0;   // > 0 == scenario 1 has paid down more
    boolean oneHasBetterPoints = true;

    // Finds the first month where the sign of the difference between the two paid-down amounts
    // flips. cmp holds the previous difference. Because cmp starts at 0, the first month alone can
    // never count as a crossing, and a month whose difference is exactly zero also resets cmp to
    // 0.
    for(int i=0; i<numPayments; i++) {
      newCmp = yvalues1[i] - yvalues2[i];

      if(Main.DEBUG) {
        System.err.println((i) + ": newCmp: " + newCmp +
               " val1: " + yvalues1[i] +
               " val2: " + yvalues2[i]);
      }
      // Scenario A was behind and is now ahead, so it is named as the better choice from this
      // month on.
      if(cmp < 0 && newCmp > 0) {
        oneHasBetterPoints = true;
        inflectionPoint = i;    // this one has better points
        break;
      } else if(cmp > 0 && newCmp < 0) {
        oneHasBetterPoints = false;
        inflectionPoint = i;   // this one has better points
        break;
      } else {
        cmp = newCmp;
      }
    }

    // Series colors match the scenario border title colors set in preferencesUpdated: blue for A,
    // red for B.
    XYGraphDataSet dataSet1 =
      new XYGraphDataSet(scenarioATxt, null, null, xvalues, yvalues1, Color.blue);
    XYGraphDataSet dataSet2 =
      new XYGraphDataSet(scenarioBTxt, null, null, xvalues, yvalues2, Color.red);

    LineGraphModel lgm =
        new LineGraphModel(new XYGraphDataSet[] { dataSet1, dataSet2});

    lgm.setXAxisType(DataSetUtilities.TYPE_INT);
    lgm.setThreeD(false);
    // Formats graph values in the currency selected when this method runs.
    lgm.setValueLabeler(new CurrencyGraphLabeler(mdGUI, ct));
    graph.setModel(lgm);

    // No sign change means one scenario stays ahead for the whole term, or the two stay equal. No
    // advice is shown in that case.
    if(inflectionPoint < 0) {
      // no inflection point -- or it's unclear which is better
      descArea.setText("");
    } else {
      String betterPoints;
      String worsePoints;
      if(oneHasBetterPoints) {
        betterPoints = scenarioATxt;
        worsePoints = scenarioBTxt;
      } else {
        betterPoints = scenarioBTxt;
        worsePoints = scenarioATxt;
      }
      // inflectionPoint is a zero-based index, while the x axis numbers payments from 1. Index 40
      // is therefore reported as 3 years and 4 months and is plotted at payment 41.
      int infYears = inflectionPoint / 12;
      int infMonths = inflectionPoint % 12;

      // advise
      StringBuffer advice = new StringBuffer(40);
      advice.append(mdGUI.getStr("pnts_vs_rate_advice0"));
      advice.append(infYears);
      advice.append(mdGUI.getStr("pnts_vs_rate_advice1"));
      advice.append(infMonths);
      advice.append(mdGUI.getStr("pnts_vs_rate_advice2"));
      advice.append(betterPoints);
      advice.append(mdGUI.getStr("pnts_vs_rate_advice3"));
      advice.append(worsePoints);
      advice.append(mdGUI.getStr("pnts_vs_rate_advice4"));
      descArea.setText(advice.toString());
    }
  }

  /**
   * Only the currency combo box is registered for action events, so any other source is ignored.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == currencyChoice) { currencyTypeSelected(); }
  }

  /**
   * Changing the currency only retypes the loan amount field. The graph and advice are not
   * recomputed until a field next loses focus.
   */
  private void currencyTypeSelected() {
    CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
    if(ct != null) {
      loanAmtField.setCurrencyType(ct);
    }
  }

  /**
   * Can be called again after the user changes preferences. It reapplies the decimal and grouping
   * characters and reloads every localized label and border title.
   */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // A comma decimal character gives a period for grouping; any other decimal character gives a
    // comma.
    groupingChar = (dec == ',') ? '.' : ',';
    rate1Field.setDecimalCharacter(dec);
    rate2Field.setDecimalCharacter(dec);
    pts1Field.setDecimalCharacter(dec);
    pts2Field.setDecimalCharacter(dec);

    loanAmtField.setDecimalCharacter(dec, groupingChar);
    loanAmtField.updatePreferences(prefs);

    scenarioATxt = mdGUI.getStr("scenario_a");
    scenarioBTxt = mdGUI.getStr("scenario_b");

    scenarioABorder.setTitle(" " +
                             scenarioATxt +
                             ": ");
    scenarioBBorder.setTitle(" " +
                             scenarioBTxt +
                             ": ");
    scenarioABorder.setTitleColor(Color.blue);
    scenarioBBorder.setTitleColor(Color.red);

    currencyLabel.setText(mdGUI.getStr("currency") + ": ");
    loanAmtLabel.setText(mdGUI.getStr("loan_amt") + ": ");
    loanTermLabel.setText(mdGUI.getStr("loan_term_yrs") + ": ");
    rate1Label.setText(mdGUI.getStr("loan_rate") + ": ");
    rate2Label.setText(mdGUI.getStr("loan_rate") + ": ");
    pts1Label.setText(mdGUI.getStr("loan_pts") + ": ");
    pts2Label.setText(mdGUI.getStr("loan_pts") + ": ");
  }

  public void goneAway() {
  }

  /**
   * A non-static inner class, so each instance keeps a reference to the enclosing panel. Every
   * field starts at zero.
   */
  class Payment {
    int pmtNum = 0;
    long date = 0;
    long principalPaid = 0;
    long extraPrincipalPaid = 0;
    long interestPaid = 0;
    long balance = 0;
  }
}

/*
 * Presents a window for editing one of several account budgets as a tree table and for summarizing
 * them. The inner tree model shows every viewable account under the root account, and the model
 * and its edits share the selected budget index and the shared cell editor components with the
 * outer window. Each edit, budget switch, clear or guess recomputes the summary grid. The
 * recompute walks the account tree and adds each non-zero budget amount into income or per-class
 * expense buckets, one bucket for each interval. The constructor must create the summary labels
 * and editor components before the model and before calling preferencesUpdated, because both of
 * those write to them straight away.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.awt.treetable.JTreeTable;
import com.pelnovia.awt.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class BudgetTool extends SecondaryFrame
                                implements OKButtonListener, ActionListener {

    /**
     * Column indices shared by the column model, colNames, isCellEditable, setValueAt and
     * getValueAt, so they must match the order of the columns the model reports.
     */
    private static final int ACCT_COLUMN = 0;
    private static final int ACCTTYPE_COLUMN = 1;
    private static final int AMOUNT_COLUMN =2;
    private static final int INTERVAL_COLUMN = 3;
    private static final int CLASS_COLUMN = 4;

    /**
     * Header text for each column; the constructor and preferencesUpdated fill it in from
     * localized strings, and the model's column count is this array's length.
     */
    private String[] colNames = {"", "", "", "", ""};
    private JTreeTable mainTable;
    private BudgetTreeModel mainModel;
    private AccountTreeCellRenderer cellRenderer;
    private JCurrencyField amountField;
    private JComboBox intervalChoice;
    /**
     * Budget interval codes as stored on accounts; their order fixes the order of the interval
     * combo items, the summary columns and intervalMultiplier.
     */
    private static final String[] intervalIDs = { "w", "m", "q", "y" };
    /**
     * Number of periods per year for each interval code, in the same order as intervalIDs;
     * updateSummaryInfo multiplies by it to turn a per-interval amount into a yearly one, e.g. a
     * monthly amount of 100 counts as 1200.
     */
    private static final double[] intervalMultiplier = { 52.142857142857146,12.0,4.0,1.0 };
    private JComboBox classChoice;
    /**
     * Budget class codes; their order fixes the class combo items and summary rows 1 to 3, while
     * row 0 of the summary holds income.
     */
    private static final String[] classIDs = { "m", "d", "r" };
    private JComboBox budgetChoice;
    private JButton renameBudgetButton, guessBudgetButton, clearBudgetButton;
    /**
     * classNameLabels has one more slot than classIDs because index 0 labels the income row.
     */
    private JLabel[] classNameLabels, intervalNameLabels;
    /**
     * Summary amounts indexed [row][interval], where row 0 is income and row j+1 is class j.
     */
    private JLabel[][] amountSummaryLabels;
    private JLabel periodTotalNameLabel;
    private JLabel[] periodTotalLabels;
    private JLabel[] netTotalLabels;
    private JLabel netTotalNameLabel;

    private RootAccount rootAccount;
    private JLabel budgetLabel;
    private TitledBorder summaryBorder;

    /**
     * Index of the budget being shown; setBudgetID writes it, and computeSummary, resetBudget and
     * the model's get and set methods read it.
     */
    private int budgetID = 0;

    public BudgetTool(PelnoviaGUI mdGUI, RootAccount rootAccount) {
        super(mdGUI, mdGUI.getStr("bdgt_title"));

        this.rootAccount = rootAccount;

        // These labels must exist before the model is built below, since the model's constructor
        // calls updateSummaryInfo, which sets their text.
        classNameLabels = new JLabel[classIDs.length + 1];
        intervalNameLabels = new JLabel[intervalIDs.length];
        periodTotalLabels = new JLabel[intervalIDs.length];
        netTotalLabels = new JLabel[intervalIDs.length];
        periodTotalNameLabel = new JLabel(" ", SwingConstants.RIGHT);
        netTotalNameLabel = new JLabel(" ", SwingConstants.RIGHT);
        amountSummaryLabels
                        = new JLabel[classIDs.length + 1][intervalIDs.length];

        for (int i=0; i<classIDs.length + 1; i++) {
            classNameLabels[i] = new JLabel(" ", SwingConstants.RIGHT);
        }

        for (int i=0; i<intervalIDs.length; i++) {
            intervalNameLabels[i] = new JLabel(" ", SwingConstants.RIGHT);
            periodTotalLabels[i] = new JLabel(" ", SwingConstants.RIGHT);
            netTotalLabels[i] = new JLabel(" ", SwingConstants.RIGHT);

            // The income row and the last class row use underlining labels, while the other class
            // rows use plain labels.
            amountSummaryLabels[0][i] = new JUnderlineLabel(" ",
                                                            SwingConstants.RIGHT);
            amountSummaryLabels[0][i].setForeground(Color.black);

            for (int j=0; j<classIDs.length; j++) {
                if (j == classIDs.length - 1) {
                    amountSummaryLabels[j + 1][i] = new JUnderlineLabel(" ",
                                                                SwingConstants.RIGHT);
                }
                else {
                    amountSummaryLabels[j + 1][i] = new JLabel(" ",
                                                                SwingConstants.RIGHT);
                }
                amountSummaryLabels[j + 1][i].setForeground(Color.black);
            }
        }

        colNames[ACCT_COLUMN] = mdGUI.getStr("table_column_account");
        colNames[ACCTTYPE_COLUMN] = mdGUI.getStr("account_type");
        colNames[AMOUNT_COLUMN] = mdGUI.getStr("table_column_amount");
        colNames[INTERVAL_COLUMN] = mdGUI.getStr("table_column_interval");
        colNames[CLASS_COLUMN] = mdGUI.getStr("budget_class");

        // Building the model registers it as an account listener and computes the summary for
        // budget 0, so this comes after the labels exist.
        mainModel = new BudgetTreeModel(mdGUI, 0);
        mainTable = new JTreeTable(mainModel);

        budgetChoice = new JComboBox(getBudgetIDs());
        budgetLabel = new JLabel(" ", SwingConstants.RIGHT);

        guessBudgetButton = new JButton(" ");
        renameBudgetButton = new JButton(" ");
        clearBudgetButton = new JButton(mdGUI.getStr(" "));

        // first column (account name)
        JTree tree = mainTable.getTreePart();
        cellRenderer = new AccountTreeCellRenderer(mdGUI);
            cellRenderer.setDrawAccountTypes(false);
            cellRenderer.setBackground(Color.white);
        tree.setCellRenderer(cellRenderer);
        mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
        mainTable.setRowSelectionAllowed(true);
        mainTable.setColumnSelectionAllowed(false);
        mainTable.setSelectionMode(
            javax.swing.ListSelectionModel.SINGLE_SELECTION);

        // third column (amounts)
        char dec = prefs.getDecimalChar();
        // The grouping character is always the other one of '.' and ',', so a decimal ',' gives a
        // grouping '.'.
        char com1 = dec == '.' ? ',' : '.';
        // The field starts in the base currency; BudgetAmountEditor switches it to each row's
        // account currency before every edit.
        amountField = new JCurrencyField(rootAccount.getCurrencyTable().getBaseType(),
                                         rootAccount.getCurrencyTable(),
                                         dec, com1);
        amountField.updatePreferences(mdGUI.getPreferences());

        TableColumnModel columns = mainTable.getColumnModel();

        TableColumn column = columns.getColumn(AMOUNT_COLUMN);
        // The amount editor is built on the shared amountField, and setValueAt reads the committed
        // value straight from that field.
        DefaultCellEditor amountEditor= new BudgetAmountEditor(this, amountField);
            amountEditor.setClickCountToStart(1);
        column.setCellEditor(amountEditor);

        DefaultTableCellRenderer amountRenderer
                                      = new DefaultTableCellRenderer();
            amountRenderer.setHorizontalTextPosition(
                                          SwingConstants.RIGHT);
            amountRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        column.setCellRenderer(amountRenderer);


        // fourth column (intervals)
        intervalChoice = new JComboBox();
        column = columns.getColumn(INTERVAL_COLUMN);
        // The interval and class editors wrap shared combos; setValueAt turns their selected index
        // back into a code, so the item order must match intervalIDs and classIDs.
        DefaultCellEditor intervalEditor= new DefaultCellEditor(intervalChoice);
            intervalEditor.setClickCountToStart(1);
        column.setCellEditor(intervalEditor);

        // fifth column (class)
        classChoice = new JComboBox();
        column = columns.getColumn(CLASS_COLUMN);
        DefaultCellEditor classEditor= new DefaultCellEditor(classChoice);
            classEditor.setClickCountToStart(1);
        column.setCellEditor(classEditor);

        // put everything together
        JPanel p = new JPanel(new GridBagLayout());
        // top
        JPanel ip = new JPanel(new GridBagLayout());
         // bottom
        JPanel sp = new JPanel(new GridBagLayout());
            summaryBorder = new TitledBorder(new EtchedBorder());
            sp.setBorder(summaryBorder);

        // Fills the combos, labels and border title with localized text; this needs summaryBorder,
        // amountField and both combos to have been created above.
        preferencesUpdated();

        JScrollPane scrollPane = new JScrollPane(mainTable);
        p.setBorder(new EmptyBorder(10, 10, 10, 10));

        ip.add(budgetLabel, AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true));
        ip.add(budgetChoice, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true));
        ip.add(renameBudgetButton, AwtUtil.getConstraints(3, 0, 0f, 0f, 1, 1, true, true));
        ip.add(guessBudgetButton, AwtUtil.getConstraints(4, 0, 0f, 0f, 1, 1, true, true));
        ip.add(clearBudgetButton, AwtUtil.getConstraints(5, 0, 0f, 0f, 1, 1, false, true));

        p.add(ip, AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
        p.add(scrollPane, AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));

        // The summary grid has interval names across row 0, row names down column 0, amounts in
        // rows 1 to classIDs.length+1, period totals in the next row and net totals in the last;
        // with 3 classes those are rows 5 and 6.
        for (int i=0; i<intervalIDs.length; i++) {
            sp.add(intervalNameLabels[i], AwtUtil.getConstraints(i + 1, 0, 1f, 0f, 1, 1, true, true));
        }
        for (int i=0; i<classIDs.length + 1; i++) {
            sp.add(classNameLabels[i], AwtUtil.getConstraints(0, i + 1, 0f, 1f, 1, 1, true, true));
        }

        for (int i=0; i<classIDs.length + 1; i++) {
            for (int j=0; j<intervalIDs.length; j++) {
                sp.add(amountSummaryLabels[i][j], AwtUtil.getConstraints(1 + j, 1 + i, 0f, 0f, 1, 1, true, true));
            }
        }
        sp.add(periodTotalNameLabel, AwtUtil.getConstraints(0, classIDs.length + 2, 0, 0, 1, 1, true, true));
        for (int i=0; i<intervalIDs.length; i++) {
            sp.add(periodTotalLabels[i], AwtUtil.getConstraints(1 + i, classIDs.length + 2, 0, 0, 1, 1, true, true));
        }

        sp.add(netTotalNameLabel, AwtUtil.getConstraints(0, classIDs.length + 3, 0, 0, 1, 1, true, true));
        for (int i=0; i<intervalIDs.length; i++) {
            sp.add(netTotalLabels[i], AwtUtil.getConstraints(1 + i, classIDs.length + 3, 0, 0, 1, 1, true, true));
        }

        p.add(sp, AwtUtil.getConstraints(0, 2, 1f, 0f, 1, 1, true, true));

        OKButtonPanel okb = new OKButtonPanel(mdGUI, this,
                                              OKButtonPanel.QUESTION_OK);
        p.add(okb, AwtUtil.getConstraints(0, 3, 1f, 0f, 1, 1, true, true));
        getContentPane().add(p);

        budgetChoice.addActionListener(this);
        renameBudgetButton.addActionListener(this);
        guessBudgetButton.addActionListener(this);
        clearBudgetButton.addActionListener(this);
        clearBudgetButton.setNextFocusableComponent(okb);

        // The saved location is read as a Dimension whose width and height are used as the x and y
        // position.
        Dimension sz = prefs.getSizeSetting("gui.budget_size");
        Dimension loc = prefs.getSizeSetting("gui.budget_location");
        AwtUtil.setupWindow(this, sz.width, sz.height, loc.width, loc.height,
                            mdGUI.getTopLevelFrame());
        columns.getColumn(ACCT_COLUMN).setPreferredWidth(150);
        columns.getColumn(ACCTTYPE_COLUMN).setPreferredWidth(40);
        columns.getColumn(AMOUNT_COLUMN).setPreferredWidth(50);
        columns.getColumn(INTERVAL_COLUMN).setPreferredWidth(40);

        // Runs after the preferred widths are set so that the table fits them to the viewport;
        // then the model is pointed at the budget selected in the combo.
        mainTable.sizeColumnsToFit(-1);
        rebuildBudgetChoice();
        budgetSelected();
    }

    public String getWindowName() {
        return mdGUI.getStr("bdgt_title");
    }

    /**
     * Only the OK answer is handled; it saves the window geometry and closes the window.
     */
    public void buttonPressed(int buttonNum) {
        switch(buttonNum) {
            case OKButtonPanel.ANSWER_OK:
                doneButtonPressed();
                break;
        }
    }

    /**
     * Dispatches on the event source: budget switch, rename, guess, or clear with confirmation.
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == budgetChoice) {
            budgetSelected(); repaint();
        } else
        if (src == renameBudgetButton) {
            // This local index shadows the budgetID field; it is the combo position, which is also
            // the budget number passed to setBudgetName.
            int budgetID = budgetChoice.getSelectedIndex();
            if (budgetID >= 0) {
                String name = javax.swing.JOptionPane.showInputDialog(this,
                              mdGUI.getStr("enter_budget_name"));
                // A cancelled dialog (null) or an all-blank name leaves the budget name unchanged.
                if (name != null && name.trim().length() > 0) {
                    name = name.trim();
                    rootAccount.setBudgetName(budgetID, name);
                    // The combo gets a new model so that it shows the new name, and the old
                    // selection is then restored by index.
                    budgetChoice.setModel(new DefaultComboBoxModel(
                                                getBudgetIDs()));
                    budgetChoice.setSelectedIndex(budgetID);
                }
            }
        } else
        if (src == guessBudgetButton) {
            guessBudgetButtonPressed();
        } else
        if (src == clearBudgetButton) {
            int result = JOptionPane.showConfirmDialog(this,
                                mdGUI.getStr("generic_confirm"),
                                "", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                // Clearing only zeroes amounts; the repaint shows the blank amount cells, and the
                // summary is recomputed to all zeros.
                resetBudget(rootAccount);
                repaint();
                updateSummaryInfo();
            }
        }
    }

    /**
     * Sets the current budget's amount to 0 on this account and, recursively, on every sub-account
     * of any type; intervals and classes are left as they are.
     */
    private void resetBudget(Account acct) {
        acct.setBudgetAmount(budgetID, 0L);
        for (int i=acct.getSubAccountCount() -1; i>=0; i--) {
            resetBudget(acct.getSubAccount(i));
        }
    }

    private void rebuildBudgetChoice() {
        budgetChoice.getSelectedIndex();
    }

    /**
     * A combo with no selection (-1) falls back to budget 0; setBudgetID then stores the index and
     * recomputes the summary.
     */
    private void budgetSelected() {
        int idx = budgetChoice.getSelectedIndex();
        if (idx < 0) idx = 0;
        mainModel.setBudgetID(idx);
    }

    /**
     * Beeps and does nothing when no budget is selected; otherwise it opens the guess dialog for
     * that budget.
     */
    private void guessBudgetButtonPressed() {
        int budgetID = budgetChoice.getSelectedIndex();
        if (budgetID < 0) {
            mdGUI.beep();
            return;
        }
        GuessBudgetWindow ebw = new GuessBudgetWindow(mdGUI, this, rootAccount, budgetID);
        // The whole tree is told that its nodes changed only when showWindow returns true, but the
        // summary is recomputed either way.
        if (ebw.showWindow()) {
            mainModel.fireTreeNodesChanged(new TreeModelEvent(this, rootAccount.getPath()));
        }
        updateSummaryInfo();
    }

    /**
     * Saves the window size and position to preferences before closing.
     */
    private void doneButtonPressed() {
        prefs.setSizeSetting("gui.budget_size", getSize());
        prefs.setXYSetting("gui.budget_location", getLocation());
        goAway();
    }

    /**
     * Summary buckets rebuilt by each updateSummaryInfo call: income indexed by interval, and
     * expenses indexed by class and then interval.
     */
    private long[] budgetedIncome = null;
    private long[][] budgetedExpenses = null;
        /**
         * Lazily filled Class caches used by the model's getColumnClass and isCellEditable.
         */
        static Class accountClass;
        static Class stringClass;
        static Class rootAccountClass;
        static Class incomeAccountClass;

    /**
     * Resets the buckets, fills them through computeSummary, then sets every summary label;
     * amounts are formatted in the root account's currency with the current decimal character.
     */
    private void updateSummaryInfo() {
        budgetedIncome = new long[intervalIDs.length];
        budgetedExpenses = new long[classIDs.length][intervalIDs.length];
        for (int i=0; i<intervalIDs.length; i++) {
            budgetedIncome[i] = 0;
            for (int j=0; j<classIDs.length; j++) {
                budgetedExpenses[j][i] = 0;
            }
        }
        CurrencyType curr = rootAccount.getCurrencyType();
        CurrencyTable ct = rootAccount.getCurrencyTable();
        curr.getDecimalPlaces();
        computeSummary(rootAccount, curr, ct);
        long totalYearlyAmount = 0;
        long totalMonthlyAmount = 0;
        long totalWeeklyAmount = 0;
        long totalQuarterlyAmount = 0;
        long[] periodTotalAmounts = new long[intervalIDs.length];
        long[] netTotalAmounts = new long[intervalIDs.length];
        // The period total for each interval column is income minus all classes in that column;
        // e.g. monthly income 3000 and monthly expenses of 1000 and 500 give a monthly period
        // total of 1500.
        for (int i=0; i<intervalIDs.length; i++) {
            periodTotalAmounts[i] = budgetedIncome[i];
        }
        // Besides filling the per-cell labels, this loop folds every bucket into one yearly net
        // figure by multiplying it by its periods per year, e.g. monthly income 3000 adds 36000
        // and a yearly expense of 1200 subtracts 1200.
        for (int i=0; i<intervalIDs.length; i++) {
            totalYearlyAmount += budgetedIncome[i] * intervalMultiplier[i];
            amountSummaryLabels[0][i].setText(curr.format(budgetedIncome[i], dec));
            for (int j=0; j<classIDs.length; j++) {
                totalYearlyAmount -= budgetedExpenses[j][i] * intervalMultiplier[i];
                amountSummaryLabels[j + 1][i].setText(curr.format(budgetedExpenses[j][i], dec));
                periodTotalAmounts[i] -= budgetedExpenses[j][i];
            }
        }

        // split the yearly net total into weekly, monthly and quarterly amounts

        double tempTWA = totalYearlyAmount /365.0 * 7;
        // The yearly net is divided evenly by 12 and 4, e.g. a yearly net of 34800 gives 2900
        // monthly and 8700 quarterly, each rounded to the nearest whole unit.
        double tempTMA = totalYearlyAmount /12.0;
        double tempTQA = totalYearlyAmount/4.0;

        totalMonthlyAmount = Math.round(tempTMA);
        totalWeeklyAmount = Math.round(tempTWA);
        totalQuarterlyAmount = Math.round(tempTQA);

        // The net total labels follow the intervalIDs order, so index 3 shows the unsplit yearly
        // figure.
        netTotalLabels[0].setText(curr.format(totalWeeklyAmount, dec));
        netTotalLabels[1].setText(curr.format(totalMonthlyAmount, dec));
        netTotalLabels[2].setText(curr.format(totalQuarterlyAmount, dec));
        netTotalLabels[3].setText(curr.format(totalYearlyAmount, dec));

        for (int i=0; i<intervalIDs.length; i++) {
            periodTotalLabels[i].setText(curr.format(periodTotalAmounts[i], dec));
        }
    }

    /**
     * Visits sub-accounts in reverse order and recurses into each viewable one before adding its
     * own amount, so every viewable descendant under a chain of viewable accounts is counted,
     * while accounts below a non-viewable type are skipped.
     */
    private void computeSummary(Account ac, CurrencyType curr, CurrencyTable ct) {
        Account sac = null;
        int acctType = -1;
        long amt = 0;
        String intervalID = null;
        int intervalIdx = 0;
        for (int i=ac.getSubAccountCount() - 1; i>=0; i--) {
            sac = ac.getSubAccount(i);
            acctType = sac.getAccountType();
            if (isAccountViewable(acctType)) {
                // recurse
                computeSummary(sac, curr, ct);
                // add in budget amounts
                amt = sac.getBudgetAmount(budgetID);
                // Zero amounts are skipped; any other amount is converted from the account's
                // currency to the root currency before it is added.
                if (amt != 0) {
                    amt = CurrencyTable.convertValue(amt,
                            sac.getCurrencyType(), curr);
                    intervalID = sac.getBudgetInterval(budgetID);
                    // An interval code not found in intervalIDs falls back to index 0, so such an
                    // amount lands in the first interval column.
                    intervalIdx = indexForIntervalID(intervalID);
                    // An income account is summed as income and has no class. Every other viewable
                    // type is filed as an expense under its budget class.
                    if (acctType == Account.ACCOUNT_TYPE_INCOME) {
                        budgetedIncome[intervalIdx] += amt;
                    }
                    else {
                        int classIdx = indexForClassID(sac.getBudgetClass(budgetID));
                        budgetedExpenses[classIdx][intervalIdx] += amt;
                    }
                }
            }
        }
    }

    /**
     * Returns the position of classID in classIDs, or 0 when it is not found, so an unknown class
     * is summed under the first class.
     */
    private final int indexForClassID(String classID) {
        for (int i=classIDs.length-1; i>=0; i--) {
            if (classID.equals(classIDs[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the position of intervalID in intervalIDs, or 0 when it is not found.
     */
    private final int indexForIntervalID(String intervalID) {
        for (int i=intervalIDs.length-1; i>=0; i--) {
            if (intervalID.equals(intervalIDs[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reapplies localized text and the decimal character wherever they appear, and can be called
     * again after the preferences change.
     */
    public void preferencesUpdated() {
        summaryBorder.setTitle(mdGUI.getStr("summary"));

        budgetLabel.setText(mdGUI.getStr("bdgt_name") + ": ");
        renameBudgetButton.setText(mdGUI.getStr("rename..."));
        guessBudgetButton.setText(mdGUI.getStr("bdgt_calc"));
        clearBudgetButton.setText(mdGUI.getStr("clear"));

        // reset the budget amount field with any changes to preferences
        dec = prefs.getDecimalChar();
        // Writes the dec and com2 fields, which updateSummaryInfo and getValueAt use for
        // formatting.
        com2 = dec == '.' ? ',' : '.';
        amountField.setDecimalCharacter(dec, com2);
        amountField.updatePreferences(mdGUI.getPreferences());

        // The selected index is kept across the refill, so an open edit keeps its choice; the
        // items are re-added in intervalIDs order, which setValueAt relies on.
        int selIdx = intervalChoice.getSelectedIndex();
        if (intervalChoice.getItemCount() > 0)
            intervalChoice.removeAllItems();
        for (int i=0; i<intervalIDs.length; i++) {
            intervalChoice.addItem(mdGUI.getStr("bdgt_int_" + intervalIDs[i]));
        }
        if (selIdx >= 0 && selIdx < intervalIDs.length)
            intervalChoice.setSelectedIndex(selIdx);

        // Same refill for the class combo, with its items in classIDs order.
        selIdx = classChoice.getSelectedIndex();
        if (classChoice.getItemCount() > 0)
            classChoice.removeAllItems();
        for (int i=0; i<classIDs.length; i++) {
            classChoice.addItem(mdGUI.getStr("bdgt_class_" + classIDs[i]));
        }
        if (selIdx >= 0 && selIdx < classIDs.length)
            classChoice.setSelectedIndex(selIdx);

        for (int i=0; i<intervalIDs.length; i++) {
            intervalNameLabels[i].setText(mdGUI.getStr("bdgt_int_" + intervalIDs[i]));
        }

        classNameLabels[0].setText(mdGUI.getStr("report_incomes") + ": ");
        for (int i=0; i<classIDs.length; i++) {
            classNameLabels[i + 1].setText(mdGUI.getStr("bdgt_class_" + classIDs[i]) + ": ");
        }

        periodTotalNameLabel.setText(mdGUI.getStr("p_total") + ": ");
        netTotalNameLabel.setText(mdGUI.getStr("n_total") + ": ");

        colNames[ACCT_COLUMN] = mdGUI.getStr("table_column_account");
        colNames[ACCTTYPE_COLUMN] = mdGUI.getStr("account_type");
        colNames[AMOUNT_COLUMN] = mdGUI.getStr("table_column_amount");
        colNames[INTERVAL_COLUMN] = mdGUI.getStr("table_column_interval");
        colNames[CLASS_COLUMN] = mdGUI.getStr("budget_class");
    }

    /**
     * Detaches the model from the root account so that it stops getting account events after the
     * window closes.
     */
    public void goneAway() {
        mainModel.goneAway();
    }

    /**
     * Budgets cover only expense, income, asset, liability and loan accounts; the tree, the
     * summary and the child indexing all filter through this test.
     */
    private final boolean isAccountViewable(int acctType) {
        return acctType == Account.ACCOUNT_TYPE_EXPENSE ||
               acctType == Account.ACCOUNT_TYPE_INCOME ||
               acctType == Account.ACCOUNT_TYPE_ASSET ||
               acctType == Account.ACCOUNT_TYPE_LIABILITY ||
               acctType == Account.ACCOUNT_TYPE_LOAN;
    }

    /**
     * Always returns 10 names, one for each budget slot; each comes from the root account, with a
     * generated name such as the 'budget' string followed by 1 for slot 0 passed as the second
     * argument.
     */
    public String[] getBudgetIDs() {
        String[] names = new String[10];
        for (int i=0; i<names.length; i++) {
            names[i] = rootAccount.getBudgetName(i,
                        mdGUI.getStr("budget") + " " + (i+1));
        }
        return names;
    }

        /**
         * Decimal and grouping characters for formatting; they start as '.' and ',' and
         * preferencesUpdated resets them.
         */
        private char dec = '.';
        private char com2 = ',';

    /**
     * Adapts the account tree to JTreeTable: the nodes are Account objects, only viewable
     * sub-accounts become children, and column values come from the outer window's current budget.
     */
    private class BudgetTreeModel implements TreeModel, TreeTableModel,
            AccountListener {

        private Vector treeModelListeners = null;
        private PelnoviaGUI mdGUI;
        private UserPreferences prefs;
        public BudgetTreeModel(PelnoviaGUI mdGUI, int budgetID) {
            this.mdGUI = mdGUI;
            rootAccount.addAccountListener(this);
            setBudgetID(budgetID);
        }

        /**
         * Writes the outer budgetID field, so every later read of a cell or of the summary uses
         * the new budget.
         */
        public void setBudgetID(int newBudgetID) {
            budgetID = newBudgetID;
            if (prefs != null) fireTreeNodesChanged(new TreeModelEvent(this, rootAccount.getPath()));
            updateSummaryInfo();
        }

        public void goneAway() {
            rootAccount.removeAccountListener(this);
        }

        /**
         * Listeners are kept in a Vector that is created on the first add; while it is null,
         * firing does nothing.
         */
        public void addTreeModelListener(TreeModelListener l) {
            if (treeModelListeners==null)
                treeModelListeners = new Vector();
            treeModelListeners.addElement( l );
        }

        public void removeTreeModelListener(TreeModelListener l)
        {
            if (treeModelListeners!=null)
                treeModelListeners.removeElement( l );
        }

        /**
         * Maps a visible index to the nth viewable sub-account, skipping other types; e.g. for
         * sub-accounts [expense, bank, income], index 1 returns the income account, and an index
         * past the end returns null.
         */
        public Object getChild(Object parent, int index) {
            Account acct = (Account)parent;
            int c = 0;
            Account subAcct = null;
            for (int i=0; i<acct.getSubAccountCount(); i++) {
                subAcct = acct.getSubAccount(i);
                if (isAccountViewable(subAcct.getAccountType())) {
                    if (index == c) return subAcct;
                    c++;
                }
            }
            return null;
        }

        /**
         * Counts only viewable sub-accounts, which keeps it consistent with getChild and isLeaf.
         */
        public int getChildCount(Object parent) {
            Account acct = (Account)parent;
            int index = 0;
            for (int i=0; i<acct.getSubAccountCount(); i++) {
                if (isAccountViewable(acct.getSubAccount(i).getAccountType()))
                    index++;
            }
            return index;
        }

        /**
         * Returns the child's position among its viewable siblings, or -1 when the child is not
         * viewable or not a direct sub-account of parent.
         */
        public int getIndexOfChild(Object parent,
                                   Object child)
        {
            Account acct = (Account)parent;
            if (!isAccountViewable(((Account)child).getAccountType())) return -1;
            int index = 0;
            Account subAcct = null;
            for (int i=0; i<acct.getSubAccountCount(); i++) {
                subAcct = acct.getSubAccount(i);
                if (child == subAcct) {
                    return index;
                }
                if (isAccountViewable(subAcct.getAccountType()))
                    index++;
            }
            return -1;
        }

        public Object getRoot() {
            return rootAccount;
        }

        /**
         * A node counts as a leaf when none of its sub-accounts is viewable, even if it has
         * sub-accounts of other types.
         */
        public boolean isLeaf(Object node) {
            Account acct = (Account)node;
            Enumeration en = acct.getSubAccounts();
            while (en.hasMoreElements()) {
                if (isAccountViewable(((Account)en.nextElement()).getAccountType()))
                    return false;
            }
            return true;
        }

        /**
         * Tree edits are applied through setValueAt, so this does nothing.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
        }


        /**
         * A change to the account's data or balance repaints only that account's node.
         */
        public void accountModified(Account account) {
            fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
        }

        public void accountBalanceChanged(Account account) {
            fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
        }

        /**
         * A deletion rebuilds the structure from the root, and an addition rebuilds from the new
         * account's parent.
         */
        public void accountDeleted(Account parentAcct, Account deletedAcct) {
            fireTreeStructureChanged(new TreeModelEvent(this, rootAccount.getPath()));
        }

        public void accountAdded(Account parentAcct, Account newAcct) {
            fireTreeStructureChanged(new TreeModelEvent(this, parentAcct.getPath()));
        }

        /**
         * Each listener is called in turn; an exception from one is printed and the loop carries
         * on to the rest.
         */
        private void fireTreeStructureChanged(TreeModelEvent event)
        {
            if (treeModelListeners==null)
                return;

            Enumeration en = treeModelListeners.elements();
            while (en.hasMoreElements()) {
                try {
                    TreeModelListener tml = (TreeModelListener)en.nextElement();
                    tml.treeStructureChanged(event);
                } catch (Exception e) {
                    System.err.println(e+"");
                    e.printStackTrace(System.err);
                }
            }
        }

        private void fireTreeNodesChanged(TreeModelEvent event)
        {
            if (treeModelListeners==null)
                return;

            Enumeration en = treeModelListeners.elements();
            while (en.hasMoreElements()) {
                try {
                    TreeModelListener tml = (TreeModelListener)en.nextElement();
                    tml.treeNodesChanged(event);
                } catch (Exception e)  {
                    System.err.println(String.valueOf(e));
                    e.printStackTrace(System.err);
                }
            }
        }

        public int getColumnCount() {
            return  colNames == null ? 0 : colNames.length;
        }

        public String getColumnName(int col) {
            return  colNames==null ? "?" : colNames[col];
        }

        /**
         * Column 0 reports Account so that the tree part renders it, and all other columns report
         * String; both Class objects are cached after the first lookup.
         */
        public Class getColumnClass(int col) {
            if (col == 0) {
                return accountClass == null ? (accountClass =
                        classForName("com.pelnovia.apps.md.model.Account")) : accountClass;
            } else {
                return stringClass == null? (stringClass =
                        classForName("java.lang.String")) : stringClass;
            }
        }

        /**
         * The root account's row is never editable and the account type column is never editable;
         * the class column is read-only for IncomeAccount rows, since income is summed without a
         * class.
         */
        public boolean isCellEditable(Object node, int col) {
            if (node.getClass() ==
                    (rootAccountClass == null ?
                     (rootAccountClass = classForName("com.pelnovia.apps.md.model.RootAccount")) :
                     rootAccountClass)) return false;
            if (col==ACCTTYPE_COLUMN) {
                return false;
            } else if (col==ACCT_COLUMN) {
                return true;
            } else if (col==CLASS_COLUMN) {
                return node.getClass() !=
                        (incomeAccountClass == null ?
                         (incomeAccountClass = classForName("com.pelnovia.apps.md.model.IncomeAccount")) :
                         incomeAccountClass);
            } else {
                return true;
            }
        }

        /**
         * Values are read from the shared editor components rather than from aValue, so the editor
         * must commit before this runs, and each successful change recomputes the summary.
         */
        public void setValueAt(Object aValue, Object node, int col) {
            Account acct = (Account)node;
            // The root account ignores every edit.
            if (acct.getAccountType() == Account.ACCOUNT_TYPE_ROOT) return;
            switch (col) {
                case ACCT_COLUMN: {
                } break;
                case ACCTTYPE_COLUMN: {
                } break;
                case AMOUNT_COLUMN: {
                    acct.setBudgetAmount(budgetID, amountField.getValue());
                    updateSummaryInfo();
                } break;
                case INTERVAL_COLUMN: {
                    int intIdx = intervalChoice.getSelectedIndex();
                    // The selected index is turned back into a code by position in intervalIDs; a
                    // negative index beeps instead of storing anything.
                    if (intIdx >= 0 && intIdx <= intervalIDs.length) {
                        acct.setBudgetInterval(budgetID, intervalIDs[intIdx]);
                        updateSummaryInfo();
                    } else {
                        mdGUI.beep();
                    }
                } break;
                case CLASS_COLUMN: {
                    int classIdx = classChoice.getSelectedIndex();
                    // The class index maps to classIDs in the same way, and a negative index
                    // beeps.
                    if (classIdx >= 0 && classIdx <= classIDs.length) {
                        acct.setBudgetClass(budgetID, classIDs[classIdx]);
                        updateSummaryInfo();
                    } else {
                        mdGUI.beep();
                    }
                } break;
            };
        }

        /**
         * Builds string keys from the stored codes for localized lookup; the amount shows blank
         * when it is zero and is otherwise formatted in the account's own currency.
         */
        public Object getValueAt(Object node, int col) {
            Account acct = (Account)node;
            switch (col) {
                case ACCTTYPE_COLUMN: {
                    return mdGUI.getStr("acct_type" +
                        (acct.getAccountType()) + "s");
                }
                case ACCT_COLUMN: {
                    return acct;
                }
                case AMOUNT_COLUMN: {
                    long val = acct.getBudgetAmount(budgetID);
                    return val == 0 ? "" : acct.getCurrencyType().format(val, dec);
                }
                case INTERVAL_COLUMN: {
                    return mdGUI.getStr("bdgt_int_" +
                        acct.getBudgetInterval(budgetID));
                }
                case CLASS_COLUMN: {
                    return mdGUI.getStr("bdgt_class_" +
                        acct.getBudgetClass(budgetID));
                }
            };
            // Any column index outside the five known ones shows "??".
            return "??";
        }

    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so that the lazy Class lookups need no
     * checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cell editor for the amount column that sets the shared currency field to the edited row's
     * currency before handing it out.
     */
    private static class BudgetAmountEditor extends DefaultCellEditor {
        private final BudgetTool budgetTool;
        BudgetAmountEditor(BudgetTool tool, JCurrencyField amountField) {
            super(amountField);
            this.budgetTool = tool;
        }

        public Component getTableCellEditorComponent(JTable t, Object val, boolean isSelected,
                                                     int row, int column) {
            // Column 0 of the table yields the row's Account through the model's getValueAt, which
            // gives the currency to edit in.
            Account acct = (Account)t.getValueAt(row, 0);
            this.budgetTool.amountField.setCurrencyType(acct.getCurrencyType());
            return super.getTableCellEditorComponent(t, val, isSelected, row, column);
        }
    }

}

/*
 * Shows a window with one table row for each current transaction reminder of an account book,
 * giving its account, its dates and its amount spread as weekly, monthly and yearly averages.
 * Calling show or reset attaches a listener to the book's reminder set and rebuilds the rows, and
 * every reminder that is later added, removed or changed rebuilds them again through the same
 * refresh path. Averages are computed in the book's base currency and stored in the rows. They are
 * converted back to each row's account currency only when a cell is painted. The File menu writes
 * the current table model to a CSV file.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.CsvExporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Each instance keeps one frame for its whole life; show or reset can point the same view at
 * another book by swapping the reminder set it listens to.
 */
public class ReminderSummaryView {

    private final JFrame jframe = new JFrame("Reminder Summary");

    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    /**
     * This fixed pattern only date-stamps the suggested export file name and is separate from the
     * user's display format held in pelnoviaDateFormatter.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ReminderSummaryTableModel tableModel = new ReminderSummaryTableModel();
    /**
     * A single listener instance is reused, so the object passed to removeReminderListener is the
     * same one that was added.
     */
    private final ReminderListener reminderListener = new ReminderListenerImpl();

    /**
     * Both stay empty until a book is set. While the book is empty, getBaseCurrency throws, and
     * while the reminder set is empty, the row list is empty.
     */
    private Optional<AccountBook> accountBookOptional = Optional.empty();
    private Optional<ReminderSet> reminderSetOptional = Optional.empty();

    public ReminderSummaryView(PelnoviaDateFormatter pelnoviaDateFormatter) {

        NullArgumentException.throwIfNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;

        jframe.setJMenuBar(createMenuBar());
        jframe.add(createCentrePanel());
        jframe.add(createButtonPanel(), BorderLayout.SOUTH);
        // The components are added before pack so the frame is sized from their preferred sizes,
        // including the table's 800 by 600 viewport; setLocationRelativeTo(null) then centres the
        // frame on screen.
        jframe.pack();
        jframe.setLocationRelativeTo(null);
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(createFileMenu());
        return menuBar;
    }

    private JMenu createFileMenu() {

        JMenu menu = new JMenu("File");

        Action exportToCsvAction = new AbstractAction("Export to CSV...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onExportForecastActionPerformed();
            }
        };

        JMenuItem exportToCsvMenuItem = new JMenuItem(exportToCsvAction);
        menu.add(exportToCsvMenuItem);

        menu.addSeparator();

        // Disposing the frame leaves the reminder listener registered until reset or
        // onAccountBookClosing detaches it.
        JMenuItem closeMenuItem = new JMenuItem(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                jframe.dispose();
            }
        });
        menu.add(closeMenuItem);

        return menu;
    }

    private JPanel createCentrePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(createTable(), BorderLayout.CENTER);
        return panel;
    }

    private JScrollPane createTable() {
        JTable table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        // With sorting on, view row indexes can differ from model indexes, so the renderer
        // converts them before it reads a row.
        table.setAutoCreateRowSorter(true);
        table.setPreferredScrollableViewportSize(new Dimension(800, 600));
        // This must run after the JTable exists, because it looks up the table's columns, which
        // were created from the model.
        tableModel.configure(table);
        return new JScrollPane(table);
    }

    private JPanel createButtonPanel() {

        Action closeAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                jframe.dispose();
            }
        };

        // Escape fires the same close action as the button.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, jframe.getLayeredPane());

        JButton closeButton = new JButton(closeAction);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(closeButton);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        return panel;
    }

    /**
     * The rows are rebuilt before the frame becomes visible, so it opens with current data.
     */
    public void show(AccountBook accountBook) {
        reset(accountBook);
        jframe.setVisible(true);
    }

    /**
     * This can be called while the window is open to switch to another book, or with null to clear
     * the table.
     */
    public void reset(AccountBook accountBook) {
        setAccountBook(accountBook);
        refresh();
    }

    /**
     * Every call rebuilds all rows from scratch; single rows are never updated on their own.
     */
    private void refresh() {
        List<ReminderSummaryTableRow> reminderRows = createReminderRows();
        tableModel.setRows(reminderRows);
    }

    private void setAccountBook(AccountBook accountBook) {

        // The listener is detached from the previous book's reminder set first, so that set no
        // longer triggers refreshes of this view.
        reminderSetOptional.ifPresent(this::removeReminderListener);

        // A null book leaves both optionals empty, which produces an empty table.
        accountBookOptional = Optional.ofNullable(accountBook);

        reminderSetOptional = accountBookOptional.map(AccountBook::getReminders);
        reminderSetOptional.ifPresent(this::addReminderListener);
    }

    private List<ReminderSummaryTableRow> createReminderRows() {
        // Only transaction reminders that are still current become rows; with no reminder set the
        // result is an empty list.
        if(reminderSetOptional.isPresent()) {

            return reminderSetOptional.get().getAllReminders()
                .stream()
                .filter(this::reminderIsTransactionType)
                .filter(this::reminderIsCurrent)
                .map(this::createTableRow)
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private boolean reminderIsTransactionType(Reminder reminder) {
        return reminder.getReminderType() == Reminder.Type.TRANSACTION;
    }

    /**
     * A last date int of 0 always counts as current. Otherwise today's int must be numerically
     * less than the last date's, so a reminder whose last date is today is dropped.
     */
    private boolean reminderIsCurrent(Reminder reminder) {

        int todayDateInt = DateUtil.getDateIntForToday();
        int lastDateInt = reminder.getLastDateInt();

        return lastDateInt == 0 || todayDateInt < lastDateInt;
    }

    /**
     * Empty date Optionals become null in the row, and the renderer paints a null date as empty
     * text.
     */
    private ReminderSummaryTableRow createTableRow(Reminder transactionReminder) {

        String reminderDescription = transactionReminder.getDescription();
        Account account = getAccount(transactionReminder);
        Double yearlyAverageInBaseCurrency = getReminderYearlyAverage(transactionReminder);

        Optional<LocalDate> initialDate = DateUtil.getLocalDateFor(transactionReminder.getInitialDateInt());
        Optional<LocalDate> lastDate = DateUtil.getLocalDateFor(transactionReminder.getLastDateInt());

        return new ReminderSummaryTableRow(
            reminderDescription,
            account,
            initialDate.orElse(null),
            lastDate.orElse(null),
            yearlyAverageInBaseCurrency
        );
    }

    /**
     * One occurrence's value is converted from the transaction's account currency to the base
     * currency as a long, turned into a double by the base type's getDoubleValue, then multiplied
     * by the yearly occurrence count. For example, 50.0 with 12 occurrences gives 600.0.
     */
    private Double getReminderYearlyAverage(Reminder transactionReminder) {

        ParentTxn parentTxn = transactionReminder.getTransaction();

        long txnAmountInAccountCurrency = parentTxn.getValue();

        CurrencyType accountCurrencyType = parentTxn.getAccount().getCurrencyType();
        // Rows are built only while a reminder set is present, and that set is only ever taken
        // from a set book, so the IllegalStateException in getBaseCurrency is not reached on this
        // path.
        CurrencyType baseCurrencyType = getBaseCurrency();

        long txnAmountInBaseCurrencyAsLong =
            CurrencyUtil.convertValue(txnAmountInAccountCurrency, accountCurrencyType, baseCurrencyType);

        double txnAmountInBaseCurrencyAsDouble =
            baseCurrencyType.getDoubleValue(txnAmountInBaseCurrencyAsLong);

        double yearlyOccurrences = getYearlyOccurrences(transactionReminder);

        return txnAmountInBaseCurrencyAsDouble * yearlyOccurrences;
    }

    /**
     * The counts of all repeat patterns are added, so a reminder with both daily and monthly
     * settings counts both. Example: repeatDaily 7, no weekly days, monthly days 1 and 15 with
     * modifier 0, and not yearly gives 365/7 ≈ 52.14 + 0 + 24 + 0 ≈ 76.14.
     */
    private double getYearlyOccurrences(Reminder transactionReminder) {
        double dayOccurrencesPerYear = getDayOccurrencesPerYear(transactionReminder);
        double weekOccurrencesPerYear = getWeekOccurrencesPerYear(transactionReminder);
        double monthOccurrencesPerYear = getMonthOccurrencesPerYear(transactionReminder);
        int yearlyOccurrence = getYearlyOccurrence(transactionReminder);
        return dayOccurrencesPerYear
            + weekOccurrencesPerYear
            + monthOccurrencesPerYear
            + yearlyOccurrence;
    }

    private double getDayOccurrencesPerYear(Reminder transactionReminder) {
        int repeatDaily = transactionReminder.getRepeatDaily();
        // A repeatDaily of 0 adds no daily occurrences and avoids dividing by zero. Otherwise 365
        // is divided by the interval, so 1 gives 365 and 14 gives about 26.07.
        return repeatDaily == 0 ? 0 : (double) 365 / repeatDaily;
    }

    private double getWeekOccurrencesPerYear(Reminder transactionReminder) {
        int[] repeatWeeklyDays = transactionReminder.getRepeatWeeklyDays();
        // Only positive array entries count, so zeros and negatives are ignored and a repeated
        // value counts each time.
        long occurrencesPerWeek = Arrays.stream(repeatWeeklyDays).filter(value -> value > 0).count();
        int repeatWeeklyModifier = transactionReminder.getRepeatWeeklyModifier();
        // The modifier is checked even when no weekly days are set. An unknown value throws inside
        // the stream in createReminderRows, and the whole refresh fails.
        double multiplier = getWeeksPerYearMultiplier(repeatWeeklyModifier);
        return occurrencesPerWeek * multiplier;
    }

    /**
     * This returns the factor applied to the weekly day count: modifier 0 gives 52, modifier 5
     * gives 4, and modifiers 1 to 4 and 6 give 12. Example: two weekly days with modifier 0 give
     * 104 occurrences a year.
     */
    private double getWeeksPerYearMultiplier(int repeatWeeklyModifier) {
        switch (repeatWeeklyModifier) {
            case 0:
                return 52;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return 12;
            case 5:
                return 4;
            default:
                throw new IllegalArgumentException("Unknown repeatWeeklyModifier: " + repeatWeeklyModifier);
        }
    }

    private double getMonthOccurrencesPerYear(Reminder transactionReminder) {
        int[] repeatMonthly = transactionReminder.getRepeatMonthly();
        // As with weekly days, only positive entries count as occurrences per month.
        long occurrencesPerMonth = Arrays.stream(repeatMonthly).filter(value -> value > 0).count();
        int repeatMonthlyModifier = transactionReminder.getRepeatMonthlyModifier();
        double monthsPerYearMultiplier = getMonthsPerYearMultiplier(repeatMonthlyModifier);
        return occurrencesPerMonth * monthsPerYearMultiplier;
    }

    /**
     * A set yearly flag adds exactly one occurrence.
     */
    private int getYearlyOccurrence(Reminder transactionReminder) {
        return transactionReminder.getRepeatYearly() ? 1 : 0;
    }

    private double getMonthsPerYearMultiplier(int repeatMonthlyModifier) {
        switch (repeatMonthlyModifier) {
            case 0: // monthly
                return 12;
            case 1: // every 2 months
                return 6;
            case 2: // every 3 months
                return 4;
            case 3: // every 4 months
                return 3;
            case 4: // every 6 months
                return 2;
            // Any other modifier, negative or above 4, throws, and the whole row build fails.
            default:
                throw new IllegalArgumentException("Unknown repeatMonthlyModifier: " + repeatMonthlyModifier);

        }
    }

    /**
     * The row's account is the transaction's account, which also decides the currency the averages
     * are shown in.
     */
    private Account getAccount(Reminder reminder) {
        ParentTxn parentTxn = reminder.getTransaction();
        return parentTxn.getAccount();
    }

    /**
     * This throws IllegalStateException while no book is set. The renderer also calls it for every
     * amount cell it paints.
     */
    private CurrencyType getBaseCurrency() {
        return accountBookOptional
            .orElseThrow(() -> new IllegalStateException("AccountBook has not been set"))
            .getCurrencies().getBaseType();
    }

    /**
     * This detaches from the reminder set and refreshes to an empty table; accountBookOptional is
     * left as it was.
     */
    public void onAccountBookClosing() {
        reminderSetOptional.ifPresent(this::removeReminderListener);
        reminderSetOptional = Optional.empty();
        refresh();
    }

    private void removeReminderListener(ReminderSet reminderSet) {
        reminderSet.removeReminderListener(reminderListener);
    }

    private void addReminderListener(ReminderSet reminderSet) {
        reminderSet.addReminderListener(reminderListener);
    }

    /**
     * The suggested file name carries today's date in yyyy-MM-dd form and sits in the chooser's
     * current directory. Nothing is written unless the user approves the dialog, and the exporter
     * receives the model rather than the JTable.
     */
    private void onExportForecastActionPerformed() {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return "*.csv";
            }

            @Override
            public boolean accept(File file) {
                // Folders stay listed for navigation. The match is case-sensitive, so only files
                // whose names end in lower-case ".csv" are listed.
                return file.isDirectory() || file.getName().endsWith(".csv");
            }
        });

        String formattedDate = dateTimeFormatter.format(LocalDate.now());
        File dummyFile = new File(
            fileChooser.getCurrentDirectory(),
            "com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight-reminder-summary-" + formattedDate + ".csv");
        fileChooser.setSelectedFile(dummyFile);

        // The save dialog is modal to the frame and blocks until the user chooses.
        int response = fileChooser.showSaveDialog(jframe);
        if (response == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            CsvExporter csvExporter = new CsvExporter();
            csvExporter.export(selectedFile, tableModel);
        }
    }

    /**
     * Every reminder event, whatever its kind, rebuilds all rows through refresh.
     */
    private class ReminderListenerImpl implements ReminderListener {

        @Override
        public void reminderRemoved(Reminder reminder) {
            refresh();
        }

        @Override
        public void reminderAdded(Reminder reminder) {
            refresh();
        }

        @Override
        public void reminderModified(Reminder reminder) {
            refresh();
        }
    }

    /**
     * The order of the addColumn calls in the constructor fixes the indexes used by getValueAt and
     * configure. Adding or moving a column means changing both the calls and the switch in
     * getValueAt.
     */
    public class ReminderSummaryTableModel extends AbstractTableModel {

        private static final String NAME_COLUMN_NAME = "Name";
        private static final String ACCOUNT_COLUMN_NAME = "Account";
        private static final String INITIAL_DATE_COLUMN_NAME = "Initial Date";
        private static final String LAST_DATE_COLUMN_NAME = "Last Date";
        private static final String WEEKLY_COLUMN_NAME = "Weekly";
        private static final String MONTHLY_COLUMN_NAME = "Monthly";
        private static final String YEARLY_COLUMN_NAME = "Yearly";

        private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
        private final List<ReminderSummaryTableRow> rows = new ArrayList<>();

        public ReminderSummaryTableModel() {

            // One renderer instance is shared by all seven columns and chooses its formatting from
            // the column's name.
            Renderer renderer = new Renderer();

            addColumn(NAME_COLUMN_NAME, String.class, renderer);
            addColumn(ACCOUNT_COLUMN_NAME, String.class, renderer);
            addColumn(INITIAL_DATE_COLUMN_NAME, LocalDate.class, renderer);
            addColumn(LAST_DATE_COLUMN_NAME, LocalDate.class, renderer);
            addColumn(WEEKLY_COLUMN_NAME, Double.class, renderer);
            addColumn(MONTHLY_COLUMN_NAME, Double.class, renderer);
            addColumn(YEARLY_COLUMN_NAME, Double.class, renderer);
        }

        private void addColumn(String columnName,
                               Class<?> columnClass,
                               TableCellRenderer columnCellRenderer) {

            // columnName is passed as both builder arguments. getColumnName later reads back the
            // label, and the renderer matches it against the name constants.
            TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName, columnName);

            builder.columnClass(columnClass);

            if (columnCellRenderer != null) {
                builder.cellRenderer(columnCellRenderer);
            }

            columnDescriptors.add(builder.build());
        }

        @Override
        public String getColumnName(int column) {
            return columnDescriptors.get(column).getColumnLabel();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columnDescriptors.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnDescriptors.get(columnIndex).getColumnClass();
        }

        /**
         * These are model indexes, since JTable converts view indexes before calling; an index
         * outside 0 to 6 returns null.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            ReminderSummaryTableRow row = rows.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return row.getReminderName();
                case 1:
                    return row.getAccountName();
                case 2:
                    return row.getInitialDate();
                case 3:
                    return row.getLastDate();
                case 4:
                    return row.getWeeklyAverage();
                case 5:
                    return row.getMonthlyAverage();
                case 6:
                    return row.getYearlyAverage();
                default:
                    return null;
            }
        }


        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // All cells are read-only, so no cell editor is ever started, even if configure
            // installs one.
            return false;
        }

        public void clear() {
            rows.clear();
            fireTableDataChanged();
        }

        /**
         * Each descriptor's renderer and editor are copied onto the table column at the same
         * index. This relies on the columns still being in model order, as they are right after
         * the JTable is created.
         */
        public void configure(JTable table) {

            for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {

                TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
                TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);

                TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();
                if (cellRenderer != null) {
                    tableColumn.setCellRenderer(cellRenderer);
                }

                TableCellEditor cellEditor = columnDescriptor.getCellEditor();
                if (cellEditor != null) {
                    tableColumn.setCellEditor(cellEditor);
                }
            }
        }

        /**
         * The whole content is replaced and a full data change is fired, so the table and its
         * sorter redraw from scratch.
         */
        public void setRows(List<ReminderSummaryTableRow> tableRows) {

            rows.clear();
            rows.addAll(tableRows);
            fireTableDataChanged();
        }

        private class Renderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {

                // super returns this renderer itself as a JLabel with the default text and
                // selection colours, and the branches below only change its text and alignment.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // The view column is converted to the model column so that the name check still
                // works after the user drags columns around.
                String columnName = getColumnName(table.convertColumnIndexToModel(column));

                if (WEEKLY_COLUMN_NAME.equals(columnName)
                    || MONTHLY_COLUMN_NAME.equals(columnName)
                    || YEARLY_COLUMN_NAME.equals(columnName)) {

                    // right align and money-format the value
                    String formattedAmount = getFormattedAmount(table, row, (Double) value);
                    // The stored base-currency value is converted to the row's account currency
                    // before formatting, so rows of different accounts each show in their own
                    // currency.
                    label.setText(formattedAmount);
                    // The label is shared across cells, so this right alignment stays until
                    // another branch resets it, which is why the last branch sets left alignment
                    // explicitly.
                    label.setHorizontalAlignment(SwingConstants.RIGHT);

                } else if (INITIAL_DATE_COLUMN_NAME.equals(columnName)
                    || LAST_DATE_COLUMN_NAME.equals(columnName)) {

                    LocalDate localDateOrNull = (LocalDate) value;
                    if (localDateOrNull != null) {
                        // Dates are shown in the user's chosen format through
                        // pelnoviaDateFormatter, not with LocalDate.toString.
                        label.setText(pelnoviaDateFormatter.format(localDateOrNull));
                    } else {
                        label.setText("");
                    }

                } else {
                    // left align non-numeric values (i.e. everything else)
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return label;
            }

            /**
             * The amount goes from base double to base long, then to account long, then to account
             * double. The shown value is therefore rounded through both currencies' long forms.
             */
            private String getFormattedAmount(JTable table, int row, Double amountInBaseCurrencyAsDouble) {
                CurrencyType accountCurrencyType = getAccountCurrencyType(table, row);
                double amountInAccountCurrencyAsDouble = convertToAccountCurrency(amountInBaseCurrencyAsDouble, accountCurrencyType);
                return AmountFormatter.getFormattedAmount(amountInAccountCurrencyAsDouble, accountCurrencyType);
            }

            private CurrencyType getAccountCurrencyType(JTable table, int row) {
                // The renderer receives a view row index. With sorting on, it must be converted
                // before indexing rows, or another row's currency would be used.
                int modelRowIndex = table.convertRowIndexToModel(row);
                ReminderSummaryTableRow tableRow = rows.get(modelRowIndex);
                Account account = tableRow.getAccount();
                return account.getCurrencyType();
            }

            private double convertToAccountCurrency(Double amountInBaseCurrencyAsDouble, CurrencyType accountCurrencyType) {
                // The base type is fetched again for every painted amount cell.
                CurrencyType baseCurrency = getBaseCurrency();
                long amountInBaseCurrencyAsLong = baseCurrency.getLongValue(amountInBaseCurrencyAsDouble);
                long amountInAccountCurrencyAsLong =
                    CurrencyUtil.convertValue(amountInBaseCurrencyAsLong, baseCurrency, accountCurrencyType);
                return accountCurrencyType.getDoubleValue(amountInAccountCurrencyAsLong);
            }
        }
    }
}

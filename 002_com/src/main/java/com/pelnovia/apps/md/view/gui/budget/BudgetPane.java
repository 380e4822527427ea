/*
 * Shows one budget as a table of spending categories, with a toolbar to pick which categories
 * appear and which period is shown. activate builds the toolbar and an empty main panel the first
 * time; setBudget then fills that panel with a table for the budget's items, so it must come after
 * activate. The table model holds the current period. The previous and next buttons, the period
 * selection window and the header mouse handler all change or read that period through the model.
 * updateModels then copies the three periods around it into the header's summary views and
 * relabels the date button.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.DisposablePanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.apps.md.view.gui.budget.view.DateSelectionWindow;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.table.JTableHeader;

public class BudgetPane extends DisposablePanel {

    /**
     * The table, its model and the header summary views are rebuilt on every setBudget, so these
     * two fields always refer to the latest budget.
     */
    private BudgetTableView budgetView;
    private Budget budget;
    /**
     * Taken from the GUI when the pane is built and kept for its whole life; its categories and
     * currency feed every table model.
     */
    private final Account rootAccount;
    private final PelnoviaGUI mdGUI;

    private ToolbarLabel titleLabel;
    private JPanel mainPanel;

    private JToggleButton all;
    private JToggleButton budgeted;
    private JToggleButton active;
    private JButton currentDateButton;
    private BudgetTableModel tableModel;

    private BudgetPane thisBudgetPane;
    private MDAction currentDateAction;
    /**
     * Created on first use by showPeriodSelection and reused afterwards, so the window keeps its
     * state between openings.
     */
    private DateSelectionWindow periodSelector;


    public BudgetPane(PelnoviaGUI mdGUI) {
        this.rootAccount = mdGUI.getCurrentAccount();
        this.mdGUI = mdGUI;
        this.thisBudgetPane = this;
    }

    /**
     * Must run after activate has built the GUI, because the title label, the "all" toggle and the
     * main panel it uses are created there. An IOException from building the view is printed and
     * the title still shows the new name.
     */
    public void setBudget(Budget budget) {
        if (budget == null) {
            throw new IllegalArgumentException("Budget can't be null");
        }

        this.budget = budget;

        // Update title.
        titleLabel.setText("  " + budget.getName());

        //Populate the budget view.
        try {
            populateView();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Budget getBudget() {
        return this.budget;
    }

    /**
     * Return the name of this page. The current budget's name.
     *
     * @return budget name
     */
    @Override
    public String getName() {
        return titleLabel == null ? null : titleLabel.getText();
    }

    @Override
    public String getURI() {
        // With no budget set yet, the pane reports the home URL so navigation never needs a budget
        // key.
        if (budget == null) {
            return URLUtil.getPelnoviaURL("gohome");
        } else {
            return URLUtil.getBudgetURL(budget.getKey());
        }
    }

    /**
     * If this is the first activation, initialize the GUI elements.
     * If not, then do a refresh() on the budget view.
     */
    @Override
    public void activate() {
        // mainPanel is assigned only in createGUI, so a null value marks the first activation.
        if (mainPanel == null) {
            createGUI();
        } else {
            budgetView.refresh();
        }
    }

    /**
     * Called when Budget Pane is about to go away. Returning true allows deactivate to happen.
     *
     * @return true
     */
    @Override
    public boolean goingAway() {
        return true;
    }

    @Override
    public void goneAway() {
        // no-op
    }

    /**
     * Builds the header row left to right in one GridBagLayout row, with x as the running column
     * index. The main panel is left empty here and filled later by populateView.
     */
    private void createGUI() {
        setLayout(new BorderLayout());

        // Add toolbar.
        titleLabel = new ToolbarLabel("");
        // The title uses the label's own font in bold, four points larger.
        Font titleFont = titleLabel.getFont();
        titleLabel.setFont(
                titleFont.deriveFont(Font.BOLD, titleFont.getSize() + 4));
        titleLabel.setOpaque(false);

        int x = 0;
        JPanel headerContainer = new JPanel(new GridBagLayout());
        headerContainer.setOpaque(false);
        headerContainer.add(titleLabel, GridC.getc(x++, 0));
        // This strut sits between the title and the buttons and is the only cell given a weight
        // here, so it should take the spare width and push the buttons to the right.
        headerContainer.add(Box.createHorizontalStrut(30), GridC.getc(x++, 0).wx(1));

        // Set up the period navigation buttons.
        JButton previousDateButton = new JButton(new MDAction(mdGUI, null) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                advanceRecedePeriod(ChangePeriod.RECEDE);
            }
        }.addIcon(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/left_triangle.png")));

        JButton nextDateButton = new JButton(new MDAction(mdGUI, null) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                advanceRecedePeriod(ChangePeriod.ADVANCE);
            }
        }.addIcon(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png")));

        // The date button shows the current period's description, which updateModels sets, and
        // opens the period selection window when clicked.
        currentDateAction = MDAction.create(mdGUI, null,
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        //Show the period selection window to get the user's desired period.
                        showPeriodSelection();
                    }
                });

        currentDateButton = new JButton(currentDateAction);

        JButton[] allButtons = {previousDateButton, currentDateButton, nextDateButton};
        // On a Mac the three period buttons get the Aqua "textured" style. Elsewhere they get the
        // application's standard toolbar styling.
        if (mdGUI.isMac) {
            for (JButton button : allButtons) {
                button.putClientProperty("JButton.buttonType", "textured");
            }
        } else {
            for (JButton button : allButtons) {
                mdGUI.applyToolbarButtonProperties(button);
            }
        }

        // Layout and add date view buttons used to set the displayed period of time.
        headerContainer.add(previousDateButton, GridC.getc(x++, 0));
        // x is not advanced here, so the strut and the date button share one cell. The strut's
        // 120-pixel width sets a lower bound for that column, which the date button then fills.
        headerContainer.add(Box.createHorizontalStrut(120), GridC.getc(x, 0));
        headerContainer.add(currentDateButton, GridC.getc(x++, 0).fillx());
        headerContainer.add(nextDateButton, GridC.getc(x++, 0));
        headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0));

        // Set up toggle buttons for button actions.
        this.all = new JToggleButton(new MDAction(mdGUI, "bdgt_all") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                budgetView.setRowFilter(BudgetFilters.ALL_CATEGORIES);
            }
        });

        this.budgeted =
                new JToggleButton(new MDAction(mdGUI, "bdgt_amt_s") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        budgetView.setRowFilter(BudgetFilters.BUDGETED_CATEGORIES);
                    }
                });

        this.active = new JToggleButton(new MDAction(mdGUI, "bdgt_active") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                budgetView.setRowFilter(BudgetFilters.ACTIVE_CATEGORIES);
            }
        });

        // "All" is the filter populateView installs, so selecting it here keeps the button in step
        // with the table.
        all.setSelected(true);        // Default to "All" categories panel.
        JToggleButton[] toggleButtons = {all, budgeted, active};
        if (mdGUI.isMac) {
            for (JToggleButton button : toggleButtons) {
                button.putClientProperty("JButton.buttonType", "segmentedRoundRect");
            }

            // The segment positions make the three toggles draw as one joined control on a Mac.
            all.putClientProperty("JButton.segmentPosition", "first");
            budgeted.putClientProperty("JButton.segmentPosition", "middle");
            active.putClientProperty("JButton.segmentPosition", "last");
        } else {
            for (JToggleButton button : toggleButtons) {
                mdGUI.applyToolbarButtonProperties(button);
            }
        }

        // Manage the toggle buttons as a group but lay them out separately.
        ButtonGroup tabButtonGroup = new ButtonGroup();
        tabButtonGroup.add(all);
        tabButtonGroup.add(budgeted);
        tabButtonGroup.add(active);

        headerContainer.add(all, GridC.getc(x++, 0));
        headerContainer.add(budgeted, GridC.getc(x++, 0));
        headerContainer.add(active, GridC.getc(x++, 0));
        headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0));


        JButton openBudgetsButton = new JButton(new MDAction(mdGUI, "budgets...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mdGUI.showBudgetTool();
            }
        });

        mdGUI.applyToolbarButtonProperties(openBudgetsButton);
        headerContainer.add(openBudgetsButton, GridC.getc(x++, 0));

        headerContainer.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0));
        // The header row goes at the top of the BorderLayout and the main panel fills the centre
        // below it.
        add(headerContainer, BorderLayout.PAGE_START);

        mainPanel = new JPanel(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Put the budget categories into a table and add the table to the GUI.
     *
     * @throws IOException
     */
    private void populateView() throws IOException {

        // "now" becomes the model's starting date, so each newly loaded budget opens on the period
        // that contains today.
        Date now = Calendar.getInstance().getTime();
        List<Account> accounts = AccountUtil.allMatchesForSearch(rootAccount, AcctFilter.CATEGORY_FILTER);
        // Sorting before the model is built fixes the row order: account types in descending code
        // order, then full name.
        Collections.sort(accounts, CATEGORY_SORT_COMPARATOR);
        tableModel = new BudgetTableModel(accounts, budget.getItemList(), now, rootAccount.getCurrencyType());
        budgetView = new BudgetTableView(mdGUI, tableModel);
        // The filter is reset to "All" for each new budget, and the toggle is selected to match,
        // whatever filter was chosen before.
        budgetView.setRowFilter(BudgetFilters.ALL_CATEGORIES);
        all.setSelected(true);
        // The header summary views belong to the new table, so they must be given their periods
        // before the table is shown.
        updateModels();
        budgetView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Remove the table header's default mouse handling.
        JTableHeader header = budgetView.getTableHeader();
        // Removing every default listener turns off JTableHeader's built-in handling, such as
        // dragging columns and resizing them. After that only the handler below reacts to the
        // mouse on the header.
        for (MouseListener mouseListener : header.getMouseListeners()) {
            header.removeMouseListener(mouseListener);
        }

        for (MouseMotionListener mmListener : header.getMouseMotionListeners()) {
            header.removeMouseMotionListener(mmListener);
        }

        // We're adding mouse/motion listeners to show popups and affect button highlighting.
        BudgetTableMouseHandler mouser = new BudgetTableMouseHandler();
        header.addMouseListener(mouser);
        header.addMouseMotionListener(mouser);

        // Add the table and its header to a scroll pane.
        JScrollPane scrollPane = new JScrollPane(budgetView);
        // The header is set as the scroll pane's column header explicitly, so it stays in view
        // while the rows scroll.
        scrollPane.setColumnHeaderView(budgetView.getTableHeader());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Removing the old contents first stops a second setBudget from stacking a new table on
        // top of the previous one.
        mainPanel.removeAll();
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.setOpaque(false);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private enum ChangePeriod {

        ADVANCE,

        RECEDE

    }

    /**
     * Show the period selector and let the user pick the period to view.
     */
    private void showPeriodSelection() {
        if (periodSelector == null) {
            // The pane passes itself so the window can call budgetPeriodSelected back with the
            // user's choice.
            periodSelector = new DateSelectionWindow(thisBudgetPane, mdGUI);
        }

        // The popover is anchored to the date button, so it opens beside the label it will change.
        periodSelector.showPopoverFromComponent(currentDateButton);
    }

    /**
     * Changes the period length and then refreshes the header views. Repainting the header is
     * needed because the summary views draw inside it.
     */
    private void setPeriodType(PeriodType newPeriodType) {
        tableModel.setPeriodType(newPeriodType);
        updateModels();
        budgetView.getTableHeader().repaint();
    }

    /**
     * Currently does nothing.
     */
    public void deselectPeriodSummaryViews() {
    }

    /**
     * Unfocus all period views.
     */
    public void unfocusPeriodSummaryViews() {
        // Turns off the highlight on all three header summary views. mouseExited calls this, and
        // mouseMoved calls it before it highlights one view again.
        budgetView.getCurrentPeriodView().highlight(false);
        budgetView.getPreviousPeriodView().highlight(false);
        budgetView.getNextPeriodView().highlight(false);
    }

    /**
     * Update the period columns of the table. Advance or recede one period.
     *
     * @param changePeriod: Whether to advance or recede a period.
     */
    private void advanceRecedePeriod(ChangePeriod changePeriod) {
        // The final branch is reached only if changePeriod is null-free but neither constant,
        // which the two-value enum rules out in practice.
        if (changePeriod.equals(ChangePeriod.ADVANCE)) {
            tableModel.advancePeriod();
        } else if (changePeriod.equals(ChangePeriod.RECEDE)) {
            tableModel.recedePeriod();
        } else {
            return;  // Something has gone wrong.
        }

        updateModels();
        // The data-changed event makes the table reload every cell for the new period. The header
        // repaint below redraws the summary views, which are not part of the table's rows.
        this.tableModel.fireTableDataChanged();
        this.tableModel.getCurrentBudgetPeriod().getDescription();

        budgetView.getTableHeader().repaint();
    }

    /**
     * Invoked if the period selector dialog selection is made.
     *
     * @param value      - position in combo box
     * @param year       - the year to set the table/budget to
     * @param periodType - which kind of period was selected by the user
     */
    public void budgetPeriodSelected(int value, int year, PeriodType periodType) {
        this.tableModel.getCurrentDate();

        // The start date is built as an int date from a cleared Calendar, so any time fields and
        // unset fields take Calendar defaults. For a period type not listed below it stays 0.
        int startDate = 0;
        if (periodType.equals(PeriodType.MONTH)) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based, so value 0 gives January and value 11 gives
            // December.
            cal.set(Calendar.MONTH, value);
            startDate = DateUtil.convertCalToInt(cal);
        } else if (periodType.equals(PeriodType.WEEK)) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            // value is zero-based, so value 0 gives week 1 and value 51 gives week 52.
            cal.set(Calendar.WEEK_OF_YEAR, value + 1);  // calendar uses base 1 for week #
            startDate = DateUtil.convertCalToInt(cal);
        } else if (periodType.equals(PeriodType.BIWEEK)) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            // For example, value 3 sets week 7.
            cal.set(Calendar.WEEK_OF_YEAR, value * 2 + 1);
            startDate = DateUtil.convertCalToInt(cal);
        } else if (periodType.equals(PeriodType.YEAR)) {
            startDate = DateUtil.getDate(year, 1, 1);
        }

        // create budget period
        BudgetPeriod budgetPeriod = new BudgetPeriod(startDate, periodType);
        this.tableModel.setCurrentBudgetPeriod(budgetPeriod);
        updateModels();
        budgetView.getTableHeader().repaint();
    }

    /**
     * Update the models of the current header panels.
     */
    private void updateModels() {

        // The three header views are fetched from the current table view, so this must run after
        // populateView has built one.
        BudgetPeriodSummaryModel prevModel = budgetView.getPreviousPeriodView().getModel();
        BudgetPeriodSummaryModel currModel = budgetView.getCurrentPeriodView().getModel();
        BudgetPeriodSummaryModel nextModel = budgetView.getNextPeriodView().getModel();

        prevModel.setBudgetPeriod(this.tableModel.getPreviousBudgetPeriod());
        currModel.setBudgetPeriod(this.tableModel.getCurrentBudgetPeriod());
        nextModel.setBudgetPeriod(this.tableModel.getNextBudgetPeriod());

        // Update the period button label.
        currentDateAction.setLabelString(this.tableModel.getCurrentBudgetPeriod().getDescription());
    }

    /**
     * Returns the view at a given point
     *
     * @param p - the point
     * @return the view at a given point
     */
    private BudgetPeriodSummaryView getViewAtPoint(Point p) {
        // columnAtPoint returns -1 outside any column, and the result depends on what
        // getMonthViewAtColumn does with that value.
        int column = budgetView.getTableHeader().columnAtPoint(p);
        return budgetView.getMonthViewAtColumn(column);
    }

    /**
     * Handles mouse events on the table header, which populateView has stripped of its default
     * listeners. Clicks on a period view's button open its popup, presses mark the view as
     * selected, and moves highlight the period under the pointer.
     */
    class BudgetTableMouseHandler implements MouseListener, MouseMotionListener {

        @Override
        public void mouseClicked(MouseEvent e) {

            Point point = e.getPoint();
            int column = budgetView.getTableHeader().columnAtPoint(point);

            // Column 0 holds the category names and has no period view, so clicks there are
            // ignored.
            if (column == 0)   // first column - mouse clicks are exempt from processing here
                return;

            BudgetPeriodSummaryView view = getViewAtPoint(point);
            Rectangle periodRect = budgetView.getTableHeader().getHeaderRect(column);
            // Converts the click to coordinates inside the column's header cell. For example, a
            // click at (250, 10) in a column whose cell starts at x 200 becomes (50, 10), which
            // isPointOverButton checks.
            Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);

            if (view != null && view.isPointOverButton(periodPoint)) {
                BudgetPeriod budgetPeriod = tableModel.getBudgetPeriodForColumn(column);
                int now = DateUtil.getStrippedDateInt();

                // The popup opens only for periods that end today or later. Stripped date ints
                // compare in calendar order, so a period that ended yesterday is skipped.
                if (budgetPeriod.getEndDate() >= now) {
                    view.showPopupMenu(mdGUI, getBudget(), tableModel, e.getComponent(), new Point(periodRect.x, periodRect.y), budgetPeriod);
                    deselectPeriodSummaryViews();
                    view = getViewAtPoint(point);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {

            // Uses the same cell-local conversion as mouseClicked, so press and click agree on
            // whether the pointer is over a button.
            BudgetPeriodSummaryView view = getViewAtPoint(e.getPoint());
            Point point = e.getPoint();
            int column = budgetView.getTableHeader().columnAtPoint(point);
            Rectangle periodRect = budgetView.getTableHeader().getHeaderRect(column);
            Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);

            if (view != null && view.isPointOverButton(periodPoint)) {
                view.select(true);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // do nothing yet
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // do nothing yet
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the header clears every highlight, so no view stays lit after the pointer is
            // gone.
            unfocusPeriodSummaryViews();
            deselectPeriodSummaryViews();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // do nothing yet
        }

        /**
         * Highlight the button where the mouse is poised.
         *
         * @param highlightView - the view to highlight
         */
        private void highlightPeriodHeaderButton(BudgetPeriodSummaryView highlightView) {
            // Compares by identity, so at most one of the three views is highlighted, and a null
            // argument clears all three.
            BudgetPeriodSummaryView current = budgetView.getCurrentPeriodView();
            BudgetPeriodSummaryView previous = budgetView.getPreviousPeriodView();
            BudgetPeriodSummaryView next = budgetView.getNextPeriodView();

            current.highlight(highlightView == current);
            previous.highlight(highlightView == previous);
            next.highlight(highlightView == next);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Clearing first and then highlighting at most one view keeps only the period under
            // the pointer lit as it moves across columns.
            unfocusPeriodSummaryViews();
            Point point = e.getPoint();
            BudgetPeriodSummaryView view = getViewAtPoint(point);
            BudgetPeriodSummaryView highlightView = null;

            if (view != null) {
                // The date rule is read from the view's own model, which updateModels keeps in
                // step with the table's periods.
                BudgetPeriod bp = view.getModel().getBudgetPeriod();
                int viewDate = bp.getEndDate();
                int now = DateUtil.getStrippedDateInt();
                // Only highlight periods ending today or later
                if (viewDate >= now) {
                    highlightView = view;
                }
            }

            highlightPeriodHeaderButton(highlightView);
        }
    }

    /**
     * Sorts accounts first by type then by full name.
     */
    private static final Comparator<Account> CATEGORY_SORT_COMPARATOR = new Comparator<Account>() {
        @Override
        public int compare(Account lhs, Account rhs) {
            if (lhs == null) {
                return rhs == null ? 0 : -1;
            }
            if (rhs == null) {
                return 1;
            }

            // Sort opposite of code order.
            final int typeComp = rhs.getAccountType().compareCodeTo(lhs.getAccountType());
            if (typeComp != 0) {
                return typeComp;
            } else {
                return lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
            }
        }
    };
}

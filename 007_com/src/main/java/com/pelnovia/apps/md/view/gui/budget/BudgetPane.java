/*
 * Shows one budget as a table of category rows, headed by summaries of the previous, current and
 * next budget periods. activate must run before setBudget, because createGUI builds the title
 * label and the empty main panel that setBudget and the loader write into. setBudget swaps the
 * book listener and calls populateView, which builds a BudgetTableModel from the sorted category
 * accounts and pre-caches actual amounts on a single background thread. It then finishes on the UI
 * thread by building the BudgetTableView. The header arrows and the date popover move the model's
 * current period, and updateModels then syncs the three summary views and the date label.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.DisposablePanel;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.apps.md.view.gui.budget.view.DateSelectionWindow;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;

/**
 * UI for a budget instance
 */
public class BudgetPane extends DisposablePanel
{
    /**
     * Null until the first background load completes in finishPopulateView, so header actions must
     * check it before use.
     */
    private BudgetTableView budgetView;
    private Budget budget;
    /**
     * Fixed at construction from the GUI's current account; category rows are always gathered
     * beneath this account.
     */
    private final Account rootAccount;
    private final PelnoviaGUI mdGUI;
    private JLabel titleLabel;
    private JPanel mainPanel;
    private JToggleButton all;
    private JToggleButton budgeted;
    private JToggleButton active;
    private JButton openBudgetsButton;
    private JButton currentDateButton;
    /**
     * Replaced by every populateView call; the background callback compares its captured model
     * with this field to drop the results of a superseded load.
     */
    private BudgetTableModel tableModel;
    private BudgetPane thisBudgetPane;
    /**
     * Its label string is the current period description, rewritten by updateModels each time the
     * period changes.
     */
    private MDAction currentDateAction;
    /**
     * Kept so the same listener instance can be removed from the old book when the budget changes,
     * and on goneAway.
     */
    private AccountListener accountListener;

    /** Single-thread executor used to load budget data off the UI thread. */
    private final ExecutorService budgetExecutor = Executors.newFixedThreadPool(1);


    /**
     * Default constructor
     * @param mdGUI PelnoviaGUI instance
     */
    public BudgetPane(PelnoviaGUI mdGUI)
    {
        this.rootAccount = mdGUI.getCurrentAccount();
        this.mdGUI = mdGUI;
        this.thisBudgetPane = this;
    }

    /**
     * True from the start of setBudget until the UI-thread callback of the background load runs,
     * or until populateView throws.
     */
    private boolean loadingBudget = false;
    /**
     * Set the budget to use for this instance
     * @param budget The budget to use
     */
    public void setBudget(Budget budget)
    {
        // Repeating a request for the budget that is still loading is ignored. A different budget
        // starts a new load, and the older load's callback then returns early because its model no
        // longer matches tableModel.
        if(loadingBudget && budget.equals(this.budget))
        {
            // same budget is already loading
            return;
        }

        loadingBudget = true;
        if(budget == null)
        {
            throw new IllegalArgumentException("Budget can't be null");
        }
        // Detaches from the previous budget's book first, so its balance changes no longer refresh
        // the new table.
        if(accountListener != null && this.budget != null)
        {
            this.budget.getBook().removeAccountListener(accountListener);
        }
        this.budget = budget;
        // titleLabel exists only after createGUI, so this line needs an earlier activate call; the
        // two spaces are part of the name that getName returns.
        titleLabel.setText("  " + budget.getName());
        try
        {
            // Returns as soon as the background load is queued; the table itself is built later on
            // the UI thread.
            populateView();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Clears the flag so the same budget can be retried, and returns before any listener
            // is registered on the new book.
            loadingBudget = false;
            return;
        }
        // Only balance changes trigger a refresh; added, deleted and modified accounts leave the
        // table as it is.
        budget.getBook().addAccountListener(accountListener = new AccountListener()
        {
            public void accountModified(Account account) {}

            public void accountBalanceChanged(Account account)
            {
                // Reads the field when the event fires, so it refreshes whichever model is current
                // at that moment.
                tableModel.refresh();
            }

            public void accountDeleted(Account parent, Account acct) {}

            public void accountAdded(Account parent, Account acct) {}
        });

    }

    /**
     * @return The budget for this instance
     */
    public Budget getBudget()
    {
        return budget;
    }

    /**
     * @see DisposablePanel#getName()
     */
    public String getName()
    {
        // Returns null until createGUI has made the label; otherwise the padded budget name.
        return titleLabel == null ? null : titleLabel.getText();
    }

    /**
     * @see DisposablePanel#getURI()
     */
    public String getURI()
    {
        // Without a budget the URI leads home; otherwise it encodes the budget key.
        if(budget == null)
        {
            return URLUtil.getPelnoviaURL("gohome");
        }
        else
        {
            return URLUtil.getBudgetURL(budget.getKey());
        }
    }

    /**
     * @see DisposablePanel#activate()
     */
    public void activate()
    {
        // The first activation builds the header and an empty main panel, and later ones refresh
        // the table if it has loaded.
        if(mainPanel == null)
            createGUI();
        else
        {
            if(budgetView != null)
                budgetView.refresh();
        }
    }

    public boolean goingAway()
    {
        return true;
    }

    /**
     * After shutdown the executor takes no new tasks, so a later setBudget would fail when it
     * queues its load; the pane is not meant to be reused after this.
     */
    public void goneAway() {
        if (budget != null) {
            budget.getBook().removeAccountListener(accountListener);
        }
        budgetExecutor.shutdown();
    }

    /**
     * @see javax.swing.JComponent#updateUI()
     */
    public void updateUI()
    {
        super.updateUI();
        // Re-applies the segmented filter and toolbar styling each time the look and feel is
        // updated.
        applyButtonStyling();
    }

    private void applyButtonStyling()
    {
        // The buttons stay null until createGUI runs, so each one is styled only once it exists;
        // LEFT, MIDDLE and RIGHT place the three toggles as one segmented bar.
        if (all != null)
            PelnoviaLAF.applyFilterBarProperties(all, FlatButtonUI.FlatButtonType.LEFT);
        if (budgeted != null)
            PelnoviaLAF.applyFilterBarProperties(budgeted, FlatButtonUI.FlatButtonType.MIDDLE);
        if (active != null)
            PelnoviaLAF.applyFilterBarProperties(active, FlatButtonUI.FlatButtonType.RIGHT);
        if (openBudgetsButton != null)
            PelnoviaLAF.applyToolbarButtonProperties(openBudgetsButton);
    }

    /**
     * Initialize the gui
     */
    private void createGUI()
    {
        setLayout(new BorderLayout());
        MDColors colors = mdGUI.getColors();
        titleLabel = new JLabel("");
        titleLabel.setFont(mdGUI.getFonts().detailTitle);
        titleLabel.setForeground(colors.filterBarFG);
        titleLabel.setOpaque(false);
        // x is the running GridBag column. The title takes column 0 and a weighted strut takes
        // column 1, absorbing spare width so the rest of the row sits to the right.
        int x = 0;
        JPanel headerContainer = new JPanel(new GridBagLayout());
        headerContainer.setOpaque(true);
        headerContainer.setBackground(mdGUI.getColors().filterBarBG);
        headerContainer.add(titleLabel, GridC.getc(x++, 0));
        headerContainer.add(Box.createHorizontalStrut(30), GridC.getc(x++, 0).wx(1));
        JButton previousDateButton, nextDateButton;
        previousDateButton = PelnoviaLAF.makePlainButton(new MDAction(mdGUI, null)
        {
            public void actionPerformed(ActionEvent evt)
            {
                advanceRecedePeriod(ChangePeriod.RECEDE);
            }
        }.addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_left.png", colors.filterBarFG)));
        previousDateButton.setBorderPainted(false);
        previousDateButton.setForeground(colors.filterBarFG);
        nextDateButton = PelnoviaLAF.makePlainButton(new MDAction(mdGUI, null)
        {
            public void actionPerformed(ActionEvent evt)
            {
                advanceRecedePeriod(ChangePeriod.ADVANCE);
            }
        }.addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", colors.filterBarFG)));
        nextDateButton.setBorderPainted(false);
        currentDateAction = new MDAction(mdGUI, null)
        {
            public void actionPerformed(ActionEvent evt)
            {
                showPeriodSelection();
            }
        };
        currentDateButton = new JButton(currentDateAction);
        PelnoviaLAF.applyButtonBarProperties(currentDateButton);
        currentDateButton.setForeground(colors.filterBarFG);
        headerContainer.add(previousDateButton, GridC.getc(x++, 0));
        // x is not advanced here, so this strut shares column 3 with the date button and sets a
        // minimum width of 120 for the filled button. The next button takes column 4, the toggles
        // 6 to 8, and the budgets button 10.
        headerContainer.add(Box.createHorizontalStrut(120), GridC.getc(x, 0));
        headerContainer.add(currentDateButton, GridC.getc(x++, 0).fillx());
        headerContainer.add(nextDateButton, GridC.getc(x++, 0));
        headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++,0));
        // tabs
        all = new JToggleButton(new MDAction(mdGUI, "bdgt_all")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Until the background load has built the table view, choosing a filter does
                // nothing.
                if(budgetView != null)
                    budgetView.setRowFilter(BudgetFilters.ALL_CATEGORIES);
            }
        });
        budgeted = new JToggleButton(new MDAction(mdGUI, "bdgt_amt_s")
        {
            public void actionPerformed(ActionEvent evt)
            {
                if(budgetView != null)
                    budgetView.setRowFilter(BudgetFilters.BUDGETED_CATEGORIES);
            }
        });
        active = new JToggleButton(new MDAction(mdGUI, "bdgt_active")
        {
            public void actionPerformed(ActionEvent evt)
            {
                if(budgetView != null)
                    budgetView.setRowFilter(BudgetFilters.ACTIVE_CATEGORIES);
            }
        });
        // Starts selected to match the ALL_CATEGORIES filter that finishPopulateView applies.
        all.setSelected(true);

        applyButtonStyling();

        // Grouping makes the three toggles mutually exclusive, so exactly one filter shows as
        // active.
        ButtonGroup tabButtonGroup = new ButtonGroup();
        tabButtonGroup.add(all);
        tabButtonGroup.add(budgeted);
        tabButtonGroup.add(active);
        headerContainer.add(all, GridC.getc(x++, 0));
        headerContainer.add(budgeted, GridC.getc(x++,0));
        headerContainer.add(active, GridC.getc(x++,0));
        headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++,0));
        openBudgetsButton = new JButton(new MDAction(mdGUI, "budgets...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mdGUI.showBudgetTool();
            }
        });
        PelnoviaLAF.applyToolbarButtonProperties(openBudgetsButton);
        headerContainer.add(openBudgetsButton, GridC.getc(x++,0));
        headerContainer.add(Box.createHorizontalStrut(10), GridC.getc(x++,0));
        add(headerContainer, BorderLayout.PAGE_START);

        // Stays empty until finishPopulateView adds the table; its being non-null is also how
        // activate knows the GUI was built.
        mainPanel = new JPanel(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Initialize the view
     */
    private void populateView() throws IOException {
        // Becomes the model's starting date, so the first current period is the one containing
        // today.
        Date now = Calendar.getInstance().getTime();
        CurrencyType base = mdGUI.getCurrentBook().getCurrencies().getBaseType();
        AcctFilter categoryFilter = AcctFilter.CATEGORY_FILTER;
        // Gathers every category account under rootAccount, ordered by CATEGORY_SORT_COMPARATOR.
        List<Account> accounts = AccountUtil.allMatchesForSearch(rootAccount, categoryFilter);
        Collections.sort(accounts, CATEGORY_SORT_COMPARATOR);
        BudgetItemList budgetItemList = budget.getItemList();

        // Items are only collected in the loop and removed after it, so the list is not changed
        // while it is being iterated.
        List<BudgetItem> toRemove = new ArrayList<>();
        for (BudgetItem item : budgetItemList) {
            // remove any non category items
            Account acct = item.getTransferAccount();
            // Drops items that have no transfer account or whose account does not pass the
            // category filter.
            if (acct == null || !categoryFilter.matches(acct))
                toRemove.add(item);
        }
        if (toRemove.size() > 0) {
            System.err.println("info: removing " + toRemove.size() + " non-applicable budget items from " + budget.getName());
            for (BudgetItem itemToRemove : toRemove)
                budgetItemList.removeItem(itemToRemove);

            // Saved only when something was removed, so a clean budget is not written back.
            budgetItemList.saveEdits();
        }

        tableModel = new BudgetTableModel(accounts, budgetItemList, now, base);

        // A final local lets the task and callback work on this load's model even if tableModel is
        // replaced meanwhile.
        final BudgetTableModel model = tableModel;
        // NOTE: this is spawned off so we don't slow down the UI/main thread.
        budgetExecutor.execute(() -> {
            try
            {
                // pre-load the actual amounts for the previous, current and next budget periods
                budgetItemList.preCacheActualAmounts(
                        List.of(model.getPreviousBudgetPeriod().getDateRange(),
                                model.getCurrentBudgetPeriod().getDateRange(),
                                model.getNextBudgetPeriod().getDateRange()));
            }
            finally
            {
                // Runs from finally so the UI callback is queued even if pre-caching throws. A
                // superseded load returns without touching the view or the flag, leaving the newer
                // load's callback to clear it.
                UiUtil.runOnUIThread(() -> {
                    if(model != tableModel)
                        return;
                    try
                    {
                        finishPopulateView();
                    }
                    finally
                    {
                        // Cleared even if building the view throws, so a later setBudget is not
                        // blocked.
                        loadingBudget = false;
                    }
                });
            }
        });
    }

    /**
     * Finished populating the view with data
     */
    private void finishPopulateView()
    {
        budgetView = new BudgetTableView(mdGUI, tableModel);
        budgetView.setRowFilter(BudgetFilters.ALL_CATEGORIES);
        // updateModels reads the summary views through budgetView, so it must run after the view
        // is created and linked to the model.
        tableModel.setTableView(budgetView);
        updateModels();
        budgetView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JTableHeader header = budgetView.getTableHeader();

        // Removes every existing header mouse and motion listener, so header clicks and moves
        // reach only BudgetTableMouseHandler.
        for(MouseListener l: header.getMouseListeners())
        {
            header.removeMouseListener(l);
        }

        for(MouseMotionListener l: header.getMouseMotionListeners())
        {
            header.removeMouseMotionListener(l);
        }

        BudgetTableMouseHandler mouser = new BudgetTableMouseHandler();
        header.addMouseListener(mouser);
        header.addMouseMotionListener(mouser);
        JScrollPane scrollPane = new JScrollPane(budgetView);
        scrollPane.setColumnHeaderView(budgetView.getTableHeader());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The vertical scrollbar is always shown.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.setOpaque(false);
    }

    private static enum ChangePeriod
    {
        ADVANCE, RECEDE;
    }

    private DateSelectionWindow periodSelector;
    private void showPeriodSelection()
    {
        // Created on first use and reused afterwards.
        if(periodSelector == null)
        {
            periodSelector = new DateSelectionWindow(thisBudgetPane, mdGUI);
        }
        periodSelector.showPopoverFromComponent(currentDateButton);
    }

    /**
     * Set the budget period
     * @param newPeriodType The new period type
     */
    private void setPeriodType(PeriodType newPeriodType)
    {
        // Changes the model's period length, then re-syncs the three summary headers and repaints
        // the header.
        tableModel.setPeriodType(newPeriodType);
        updateModels();
        budgetView.getTableHeader().repaint();
    }

    public void deselectPeriodSummaryViews()
    {
    }

    public void unfocusPeriodSummaryViews()
    {
        budgetView.getCurrentPeriodView().highlight(false);
        budgetView.getPreviousPeriodView().highlight(false);
        budgetView.getNextPeriodView().highlight(false);
    }

    /**
     * Advance or Recede by one period
     * @param changePeriod One of {@link com.pelnovia.apps.md.view.gui.budget.BudgetPane.ChangePeriod#ADVANCE}
     * or {@link com.pelnovia.apps.md.view.gui.budget.BudgetPane.ChangePeriod#RECEDE}
     */
    private void advanceRecedePeriod(ChangePeriod changePeriod)
    {
        if(budgetView == null)
            return;
        // Move the model by one period, push the new neighbouring periods into the headers, and
        // fire a data change so every cell is refetched for the new period.
        if(changePeriod.equals(ChangePeriod.ADVANCE))
            tableModel.advancePeriod();
        else if(changePeriod.equals(ChangePeriod.RECEDE))
            tableModel.recedePeriod();
        else
            return;
        updateModels();
        tableModel.fireTableDataChanged();
        tableModel.getCurrentBudgetPeriod().getDescription();
        budgetView.getTableHeader().repaint();
    }

    /**
     * The meaning of value depends on the type. MONTH takes a zero-based month, WEEK a zero-based
     * week, and BIWEEK a zero-based biweek. YEAR ignores value, and any other type leaves
     * startDate at 0.
     */
    public void budgetPeriodSelected(int value, int year, PeriodType selectionPeriodType)
    {
        tableModel.getCurrentDate();
        int startDate = 0;
        if(selectionPeriodType.equals(PeriodType.MONTH))
        {
            Calendar cal = Calendar.getInstance();
            // clear drops today's fields, so unset parts such as the time do not leak into the
            // result. Value 2 gives the first day of March, because Calendar months start at 0.
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, value);
            startDate = DateUtil.convertCalToInt(cal);
        }
        else if(selectionPeriodType.equals(PeriodType.WEEK))
        {
            Calendar cal = DateUtil.makeCal();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            // Value 0 gives week 1; with only the year and week set, the calendar resolves to the
            // first day of that week under its own week settings.
            cal.set(Calendar.WEEK_OF_YEAR, value + 1);
            startDate = DateUtil.convertCalToInt(cal);
        }
        else if(selectionPeriodType.equals(PeriodType.BIWEEK))
        {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.YEAR, year);
            // Each biweek covers two week numbers: value 3 gives week 7.
            cal.set(Calendar.WEEK_OF_YEAR, (value*2)+1);
            startDate = DateUtil.convertCalToInt(cal);
        }
        else if(selectionPeriodType.equals(PeriodType.YEAR))
        {
            // Months are 1-based here, so this is January 1 of the chosen year.
            startDate = DateUtil.getDate(year, 1, 1);
        }
        // The model takes the new current period and derives its previous and next periods from
        // it.
        BudgetPeriod budgetPeriod = new BudgetPeriod(startDate, selectionPeriodType);
        tableModel.setCurrentBudgetPeriod(budgetPeriod);
        updateModels();
        budgetView.getTableHeader().repaint();
    }


    /**
     * Needs budgetView to exist. It gives each of the three header summary models its period from
     * tableModel and relabels the date button.
     */
    private void updateModels()
    {
        BudgetPeriodSummaryModel prevModel, currModel, nextModel;
        prevModel = budgetView.getPreviousPeriodView().getModel();
        currModel = budgetView.getCurrentPeriodView().getModel();
        nextModel = budgetView.getNextPeriodView().getModel();
        prevModel.setBudgetPeriod(tableModel.getPreviousBudgetPeriod());
        currModel.setBudgetPeriod(tableModel.getCurrentBudgetPeriod());
        nextModel.setBudgetPeriod(tableModel.getNextBudgetPeriod());
        currentDateAction.setLabelString(tableModel.getCurrentBudgetPeriod().getDescription());
    }

    /**
     * Get the corresponding {@link BudgetPeriodSummaryView} for the mouse point
     * @param p The mouse click point
     * @return The view of the summary or <code>null</code> if not found
     */
    private BudgetPeriodSummaryView getViewAtPoint(Point p)
    {
        // Maps the header column under the point to its summary view; the result is null where a
        // column has none.
        int column = budgetView.getTableHeader().columnAtPoint(p);
        return budgetView.getMonthViewAtColumn(column);
    }

    class BudgetTableMouseHandler implements MouseListener, MouseMotionListener
    {
        public void mouseClicked(MouseEvent e)
        {
            Point point = e.getPoint();
            int column = budgetView.getTableHeader().columnAtPoint(point);
            // Column 0 holds the category names and has no summary button.
            if(column == 0)
                // ignore the category column
                return;
            BudgetPeriodSummaryView view = getViewAtPoint(point);
            if(view == null)
                return;
            // adjust the point to the view point
            Rectangle periodRect =  budgetView.getTableHeader().getHeaderRect(column);
            // isPointOverButton expects coordinates relative to the header cell; a click at x 350
            // in a cell starting at x 300 becomes x 50.
            Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);
            if(view.isPointOverButton(periodPoint))
            {
                BudgetPeriod budgetPeriod = tableModel.getBudgetPeriodForColumn(column);
                // only allow budget assignments for periods that haven't ended yet
                int now = DateUtil.getStrippedDateInt();
                // Dates are compared as integers, so a period ending today still accepts
                // assignments.
                if(budgetPeriod.getEndDate() >= now)
                {
                	// The popup is anchored at the top-left corner of the clicked header cell.
                	view.showPopupMenu(mdGUI, getBudget(), tableModel, e.getComponent(), new Point(periodRect.x, periodRect.y), budgetPeriod);
                	deselectPeriodSummaryViews();
                	view = getViewAtPoint(point);
                }
            }
        }
        public void mousePressed(MouseEvent e)
        {
            // Marks the view selected on press when the pointer is over its button; unlike clicks,
            // this does not check whether the period has ended.
            BudgetPeriodSummaryView view = getViewAtPoint(e.getPoint());
            Point point = e.getPoint();
            int column = budgetView.getTableHeader().columnAtPoint(point);
            Rectangle periodRect =  budgetView.getTableHeader().getHeaderRect(column);
            Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);
            if(view != null && view.isPointOverButton(periodPoint))
            {
                view.select(true);
            }
        }
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e)
        {
        	// Leaving the header clears every highlight so no stale hover state remains.
        	unfocusPeriodSummaryViews();
        	deselectPeriodSummaryViews();
        }
        public void mouseDragged(MouseEvent e) {}

        /**
         * Highlights the header button of <code>highlightView</code> and removes the highlight from the
         * others. If highlightView is <code>null</code> then none of the headers get highlighted.
         * @param highlightView The view to highlight.
         */
        private void highlightPeriodHeaderButton(BudgetPeriodSummaryView highlightView)
        {
            BudgetPeriodSummaryView current, previous, next;
            current = budgetView.getCurrentPeriodView();
            previous = budgetView.getPreviousPeriodView();
            next = budgetView.getNextPeriodView();
            // Compares by identity, so a null argument clears all three highlights.
            current.highlight(highlightView == current);
            previous.highlight(highlightView == previous);
            next.highlight(highlightView == next);
        }

        public void mouseMoved(MouseEvent e)
        {
            // Each move clears all highlights first, then highlights the hovered view only if its
            // period has not ended, matching the rule for clicks.
            unfocusPeriodSummaryViews();
            Point point = e.getPoint();
            BudgetPeriodSummaryView view = getViewAtPoint(point);
            BudgetPeriodSummaryView highlightView = null;
            if(view != null)
            {
                BudgetPeriod bp = view.getModel().getBudgetPeriod();
                int viewDate = bp.getEndDate();
                int now = DateUtil.getStrippedDateInt();
                if(viewDate >= now)
                {
                    highlightView = view;
                }
            }
            highlightPeriodHeaderButton(highlightView);
        }

    }

    /**
     * Nulls sort first, then account types in reverse code order, then full names ascending; two
     * accounts of the same type sort as "Food:Dining" before "Food:Groceries".
     */
    private static final Comparator<Account> CATEGORY_SORT_COMPARATOR = new Comparator<Account>()
    {
        public int compare(Account lhs, Account rhs)
        {
            if (lhs == null)
                return (rhs == null) ? 0 : -1;
            if (rhs == null)
                return 1;

            // The arguments are swapped here, which reverses the type order.
            int typeComp = rhs.getAccountType().compareCodeTo(lhs.getAccountType());
            if (typeComp != 0)
                return typeComp;

            return lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
        }
    };
}

package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetStrategy;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.model.ExpandedEnum;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;

/**
 * A BudgetPeriodSummaryView objects draws the UI component that appears in the column header of a <code>BudgetTableView</code>.
 * It consists of a button with the period description, and 3 lines (Actual amount OF Budgeted amount + BudgetProgressBar)
 */
public class BudgetPeriodSummaryView extends JPanel implements TableCellRenderer {
    private BudgetPeriodSummaryModel model;
    private BudgetTableView budgetTable;
    private final JButton periodLabel; // description of period
    private final JLabel textLabel; // actual and budgeted amounts
    private BudgetProgressBar progressBar; // progress bar control
    /**
     * Read once, when the class loads, from the user preferences' resources.
     */
    private static final String OF; // for displaying "$ 100.0 of $1,000"
    private final boolean expanded; // expanded or collapsed view

    static {
        UserPreferences prefs = UserPreferences.getInstance();
        Resources res = prefs.getResources();
        OF = res.getString("of_string");
    }

    /**
     * Constructor
     * @param budgetTable enclosing budget detail table view
     * @param model model
     * @param expandedEnum the view is expanded or collapsed ?
     */
    public BudgetPeriodSummaryView(BudgetTableView budgetTable, BudgetPeriodSummaryModel model, ExpandedEnum expandedEnum) {
        super(new GridBagLayout());
        this.budgetTable = budgetTable;
        this.model = model;
        this.expanded = expandedEnum.toBoolean();

        // build components
        // the period label is a button with rounded rectangle style
        periodLabel = new JButton();
        periodLabel.putClientProperty("JButton.buttonType", "roundRect");
        periodLabel.setBorderPainted(false);
        // The period button spans all three grid columns of the top row.
        GridC c = GridC.getc(0, 0).insets(5, 5, 5, 5).center().filly();
        c.gridwidth=3;
        add(periodLabel, c);
        // textLabel displays actual and budgeted amounts
        textLabel = new JLabel();
        textLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        // The amount label sits alone in grid column 2 of row 1.
        c = GridC.getc(2, 1).insets(5, 5, 5, 5).center();
        c.gridwidth = 1;
        add(textLabel, c);

        // draw a progress bar if view is expanded
        // or an empty component if not expanded
        c = GridC.getc(0, 2).insets(5, 5, 10, 5).center();
        c.gridwidth = 3;
        // Both the progress bar and its collapsed placeholder use this size, so the bottom row
        // keeps the same height in either mode.
        Dimension d = new Dimension(150, 8);
        Font font = null;
        if (expanded) {
            font = getFont().deriveFont(Font.BOLD, 16);
            progressBar = new BudgetProgressBar(0, 100);
            progressBar.setPreferredSize(d);
            add(progressBar, c);
        } else {
            font = getFont().deriveFont(Font.PLAIN, 14);
            // A blank label, not an empty string, so the placeholder still reserves its row when
            // collapsed.
            JLabel label = new JLabel(" ");
            label.setPreferredSize(d);
            add(label, c);
        }
        periodLabel.setFont(font);

        // register with the model to be notified of model changes
        model.register(this);
        setBackground(BudgetTableView.TABLE_BACKGROUND);
    }

    /**
     * Shows a popup menu, allowing to choose a budgetStrategy
     * @param mdGUI mdGUI
     * @param budget the budget
     * @param tableModel the underlying model
     * @param component the component in which the popup is shown
     * @param p the mouse pressed location for calculating popup location
     * @param budgetPeriod the period for which we're choosing a strategy
     */
    public void showPopupMenu(final PelnoviaGUI mdGUI, final Budget budget, final BudgetTableModel tableModel, Component component, Point p, final BudgetPeriod budgetPeriod) {
        // define Pelnovia Actions for each possible strategy
        MDAction[] actions = new MDAction[] {
            new MDAction(mdGUI, "budget_copy_and_rollover_prev_period") {
                @Override public void actionPerformed(ActionEvent evt) {
                    BudgetStrategy.COPY_ROLLOVER.apply(budget, budgetPeriod);
                    tableModel.fireTableDataChanged();
                }
            },
            new MDAction(mdGUI, "budget_copy_prev_period") {
                @Override public void actionPerformed(ActionEvent evt) {
                    BudgetStrategy.COPY.apply(budget, budgetPeriod);
                    tableModel.fireTableDataChanged();
                }
            },
            new MDAction(mdGUI, "budget_use_prev_actual") {
                @Override public void actionPerformed(ActionEvent evt) {
                    BudgetStrategy.USE_ACTUAL_AMOUNT.apply(budget, budgetPeriod);
                    tableModel.fireTableDataChanged();
                }
            },
        };

        // build the popup menu
        JPopupMenu popupMenu = new JPopupMenu();
        for (MDAction action : actions) {
            popupMenu.add(action);
        }
        // add listener to deselect button when menu disappears
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuCanceled(PopupMenuEvent e) {
                System.err.println("cancelled");
            }

            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                System.err.println("hiding popup");
                select(false); // reset button state after popup auto-closes
                highlight(false);
            }

            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                System.err.println("appearing");
            }
        });
        // Shows the button pressed while the menu is open.
        select(true);
        Rectangle rect = periodLabel.getBounds(); // the period label bounds (of the button)
        // Offsets the click point by the button's bounds so the menu opens just under the button,
        // at its bottom edge.
        popupMenu.show(component, p.x + rect.x, p.y + rect.y + rect.height);
    }

    /**
     * Selects/deselects the header. Button is shown in 'pressed' state when selected.
     * @param select select or deselect ?
     */
    public void select(boolean select) {
        System.err.println("selected: " + select);
        periodLabel.setSelected(select);
        budgetTable.getTableHeader().repaint();
    }

    /**
     *
     * @return is the header selected ?
     */
    public boolean isSelected() {
        return periodLabel.isSelected(); // the period label (button) selected state
    }

    /**
     * Highlight/unhighlight the header (button with border painted)
     * @param highlight highlight ?
     */

    public void highlight(boolean highlight) {
        periodLabel.setBorderPainted(highlight);
        budgetTable.getTableHeader().repaint();
    }

    /**
     *
     * @param p
     * @return is this point over period button
     */
    public boolean isPointOverButton(Point p) {
        return periodLabel.getBounds().contains(p);
    }

    /**
     *
     * @return model
     */
    public BudgetPeriodSummaryModel getModel() {
        return model;
    }

    /**
     * refresh view with latest amounts.
     */
    public void refresh() {
        BudgetPeriod budgetPeriod = model.getBudgetPeriod();
        // String.valueOf turns a null description into the text "null" instead of throwing.
        periodLabel.setText(String.valueOf(budgetPeriod.getDescription()));

        // Dates are compared as stripped int dates. The drop-down triangle appears only for
        // periods that end today or later.
        int now = DateUtil.getStrippedDateInt();
        if (budgetPeriod.getEndDate() >= now) {
            Icon icon = MDImages.getMDIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png");
            periodLabel.setIcon(icon);
            periodLabel.setIconTextGap(10);
        } else {
            periodLabel.setIcon(null);
        }

        long budgetedAmount = model != null ? model.getBudgetedAmount() : 0;
        CurrencyType currencyType = model.getCurrencyType();
        // Only positive amounts are rounded. Zero and negative amounts are formatted exactly as
        // stored.
        if (budgetedAmount > 0) {
            budgetedAmount = roundAmount(budgetedAmount, currencyType);
        }
        // The budgeted amount is followed by the currency suffix, and the actual amount is
        // preceded by the prefix. trim removes the joining space when the prefix or suffix is
        // empty.
        String budgetedAmountStr = (currencyType.formatNoDecimals(budgetedAmount) + " " + currencyType.getSuffix()).trim();

        long actualAmount = model != null ? model.getActualAmount() : 0;
        if (actualAmount > 0) {
            actualAmount =  roundAmount(actualAmount, currencyType);
        }
        String actualAmountStr = (currencyType.getPrefix() + " " + currencyType.formatNoDecimals(actualAmount)).trim();

        textLabel.setText(actualAmountStr + " " + OF + " " + budgetedAmountStr);
        budgetTable.getTableHeader().repaint();
        // Collapsed views have no progress bar, so this call is skipped for them.
        if (expanded) {
            drawProgressBar();
        }
    }

    /**
     * Return the current tableHeader component initialized
     * for this value. On each call to this method, <code>refresh</code> is called
     * to ensure we display the latest amounts.
     * @param table unused
     * @param value the cell value, merely ignored here since the same model is used for all cells anyway
     * @param isSelected unused
     * @param hasFocus unused
     * @param row unused
     * @param column unused
     * @return the component for this cell.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        refresh();
        return this;
    }

    private void drawProgressBar() {
        // progress
        if (model != null) {
            Long budgetedAmount = model.getBudgetedAmount();
            Long actualAmount = model.getActualAmount();

            BudgetStatus status = new BudgetStatus(null, actualAmount, budgetedAmount);
            progressBar.setValue(status);
        }
    }

    private static long roundAmount(long amount, CurrencyType currencyType) {
        int decimalPlaces = currencyType.getDecimalPlaces();
        double divider = Math.pow(10, decimalPlaces);
        long roundedAmount =  Math.round(amount / divider);
        amount = (long)(roundedAmount * divider);
        return amount;
    }

}

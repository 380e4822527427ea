/*
 * Renders a budget table cell holding a BudgetStatus as right-aligned HTML text. The text shows
 * the actual amount in a colour picked from the status, then "of" and the budgeted amount. A cell
 * whose budgeted amount is zero shows empty text instead.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer implementation for rendering the actual amount for a budgeted category.
 */
public class ActualAmountCellRenderer extends DefaultTableCellRenderer {

    private static final String HEADER = "<html>";
    private static final String FOOTER = "&nbsp;&nbsp;&nbsp;</html>";
    private static final String RED_FONT = "<b><font color='red'>";
    private static final String GREEN_FONT = "<font color='green'>";
    private static final String YELLOW_FONT = "<font color='yellow'>";
    private static final String FONT_END = "</font></b> ";

    /**
     * This is read once when the renderer is built, so a later change to the preference does not
     * reach this instance.
     */
    private char decimalChar = UserPreferences.getInstance().getDecimalChar();
    /**
     * Constructor for the actual cell renderer.
     */
    public ActualAmountCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, 
            final Object value, 
            final boolean isSelected, 
            final boolean hasFocus, 
            final int row, 
            final int column) {
        // The cast assumes every value in the rendered column is a BudgetStatus; any other type
        // throws ClassCastException.
        BudgetStatus status = (BudgetStatus) value;
        if (status.getBudgetedAmount() == 0) {
            // With nothing budgeted, the default renderer gets an empty string, so the cell shows
            // no amount.
            super.getTableCellRendererComponent(table, 
                    "", 
                    isSelected, 
                    hasFocus, 
                    row, 
                    column);            
        } else {
            renderActualAmount(status);
        }
        return this;
    }
    private void renderActualAmount(final BudgetStatus status) {
        long actualValue = status.getActualAmount();
        CurrencyType currency = status.getCurrencyType();
        StringBuilder text = new StringBuilder(HEADER);
        // The checks run in order: isHealthy takes priority over isOK, and a status that is
        // neither falls through to red.
        if (status.isHealthy()) {
            text.append(GREEN_FONT);
        } else if (status.isOK()) {
            text.append(YELLOW_FONT);
        } else {
            text.append(RED_FONT);
        }
        // Both amounts are formatted by the status's currency with the user's decimal character.
        text.append(currency.format(actualValue, decimalChar));
        text.append(FONT_END);
        text.append(" of ");
        text.append(currency.format(status.getBudgetedAmount(), decimalChar));
        text.append(FOOTER);
        setText(text.toString());
    }
}

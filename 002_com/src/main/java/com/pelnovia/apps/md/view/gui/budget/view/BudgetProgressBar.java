package com.pelnovia.apps.md.view.gui.budget.view;

import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetBarUI;

import java.awt.Color;

import javax.swing.JProgressBar;

/**
 * A horizontal progress bar indicating spending status relative to
 * a budget.  A progress bar shows a ratio between value and maximum
 * as a outlined bar, from 0 to the ratio percentage.
 *
 */
public class BudgetProgressBar extends JProgressBar {

    private BudgetBarUI bbUI = new BudgetBarUI();

    private static final Color HEALTH_COLOR = Color.green.darker();
    private static final Color WARNING_COLOR = Color.yellow.darker();
    private static final Color DANGER_COLOR = Color.red.darker();

    public BudgetProgressBar() {
        this(0, 100);
    }

    public BudgetProgressBar(int min, int max) {
        super(min, max);
        setUI(bbUI);
    }

    /**
     * Use setValue(BudgetStatus) 
     */
    @Override
    public void setValue(int n) {
        throw new UnsupportedOperationException("Use setValue(BudgetStatus)");
    }

    /**
     * Updates the progressValue.  Normalizes the incoming value, then if
     * the normalized value is different than our current value, updates our
     * progressValue and repaints.
     *
     * @param status The BudgetStatus that controls how this budget
     *               progress bar will display
     */
    public void setValue(BudgetStatus status) {
        int value = status.getNormalizedBudgetRatio(getMaximum());
        // Colors are recomputed only when the normalized value changes. A status change that keeps
        // the same value leaves the old colors in place.
        if (value == getValue()) {
            // no change
            return;
        }
        super.setValue(value);
        // Healthy is green on white and OK is yellow on white. Anything else is red on a yellow
        // background.
        if (status.isHealthy()) {
            setHealthy();
        } else if (status.isOK()) {
            setNormal();
        } else {
            setDanger();
        }
        repaint();
    }

    /**
     * Changes the color scheme to indicate a healthy budget situation
     */
    private void setHealthy() {
        setBackground(Color.white);
        setForeground(HEALTH_COLOR);
        bbUI.setOutlineColor(HEALTH_COLOR);
    }

    /**
     * Changes the color scheme to indicate a warning budget situation
     */
    private void setNormal() {
        setBackground(Color.white);
        setForeground(WARNING_COLOR);
        bbUI.setOutlineColor(WARNING_COLOR);
    }

    /**
     * Changes the color scheme to indicate a dangerous budget situation
     */
    private void setDanger() {
        setBackground(WARNING_COLOR);
        setForeground(DANGER_COLOR);
        bbUI.setOutlineColor(DANGER_COLOR);
    }
}

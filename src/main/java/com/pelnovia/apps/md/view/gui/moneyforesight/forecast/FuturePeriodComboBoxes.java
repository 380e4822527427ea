/*
 * Pairs a quantity combo box with a unit combo box so unit names read in singular or plural form
 * to match the chosen quantity. The unit combo's own renderer is wrapped so only its text changes,
 * and any action on the quantity combo repaints the unit combo so the text follows the new
 * quantity. Callers fill and read both boxes through the getters.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.AbstractListCellRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * <p>Groups together 2 JComboBoxes that configure a FuturePeriod value. E.g. "3" and "Months".</p>
 */
public final class FuturePeriodComboBoxes {

    private final JComboBox<Integer> futurePeriodQuantityCombo;
    private final JComboBox<FuturePeriod.Unit> futurePeriodUnitCombo;

    public FuturePeriodComboBoxes() {
        futurePeriodQuantityCombo = new JComboBox<>();
        futurePeriodUnitCombo = new JComboBox<>();

        // The original renderer is kept as the delegate, so layout and selection colours stay as
        // the look and feel draws them and only the label text is replaced.
        final ListCellRenderer<? super FuturePeriod.Unit> renderer = futurePeriodUnitCombo.getRenderer();
        futurePeriodUnitCombo.setRenderer(new FuturePeriodUnitComboCellRenderer(renderer));

        // Ensure that changing the item selected also causes the renderer to redraw itself.
        futurePeriodQuantityCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                futurePeriodUnitCombo.repaint();
            }
        });
    }

    public JComboBox<Integer> getQuantityCombo() {
        return futurePeriodQuantityCombo;
    }

    public JComboBox<FuturePeriod.Unit> getUnitCombo() {
        return futurePeriodUnitCombo;
    }

    /**
     * <p>Handles pluralising the name of the units.
     * e.g. 1 Year.
     *      2 Years</p>
     */
    private class FuturePeriodUnitComboCellRenderer extends AbstractListCellRenderer<FuturePeriod.Unit> {
        private final ListCellRenderer<? super FuturePeriod.Unit> delegate;

        private FuturePeriodUnitComboCellRenderer(ListCellRenderer<? super FuturePeriod.Unit> delegate) {
            this.delegate = delegate;
        }

        public Component getListCellRendererComponent(JList<? extends FuturePeriod.Unit> list, FuturePeriod.Unit unit,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // Expects the delegate to return a JLabel, as the Swing default renderer does; a null
            // unit keeps the delegate's text.
            JLabel label = (JLabel) delegate.getListCellRendererComponent(list, unit, index, isSelected, cellHasFocus);
            if (unit == null) {
                return label;
            }

            label.setText(getLabelText(unit));
            return label;
        }

        @Override
        protected String getLabelText(final FuturePeriod.Unit unit) {
            // equals(1) compares with Integer 1, so only a quantity of exactly 1 picks the
            // singular form; 2, 3 or any other value picks the plural.
            if (futurePeriodQuantityCombo.getSelectedItem().equals(1)) {
                return unit.toStringSingular();
            } else {
                return unit.toStringPlural();
            }
        }

        @Override
        protected String getLabelTooltipText(FuturePeriod.Unit value) {
            return null;
        }
    }
}

package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Encapsulates the combo boxes used to select the future period to calculate balances for.
 */
public final class FuturePeriodComboBoxes {

    /**
     * The combo that will contain the future period value.
     */
    private final JComboBox<Integer> futurePeriodQuantityCombo = new JComboBox<>();
    /**
     * The combo that will contain the future period unit.
     */
    private final JComboBox<FuturePeriod.Unit> futurePeriodUnitCombo = new JComboBox<>();


    /**
     * Keeps the look-and-feel's own renderer as the delegate so colours and selection highlighting
     * stay the same, and only the label text is replaced.
     */
    public FuturePeriodComboBoxes() {
        final ListCellRenderer<? super FuturePeriod.Unit> originalRenderer = this.futurePeriodUnitCombo.getRenderer();
        this.futurePeriodUnitCombo.setRenderer(new FuturePeriodUnitComboCellRenderer(originalRenderer));
        // Unit text depends on the quantity combo, not on the unit combo's own model. Without this
        // repaint, the unit combo would keep its old wording until something else repainted it.
        this.futurePeriodQuantityCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The quantity has changed - repaint the future period unit combo, so that
                // any 'to string' representation of the items that varies based on quantity is refreshed:
                FuturePeriodComboBoxes.this.futurePeriodUnitCombo.repaint();
            }
        });
    }


    /**
     * Return the combo that contains the quantity (number) of future period units.
     * @return The combo that contains the quantity of future period units. Never {@code null}.
     */
    public JComboBox<Integer> getQuantityCombo() {
        return this.futurePeriodQuantityCombo;
    }

    /**
     * Return the combo that contains the {@link com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod.Unit}.
     * @return The combo that contains the {@link com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod.Unit}.
     *          Never {@code null}.
     */
    public JComboBox<FuturePeriod.Unit> getUnitCombo() {
        return this.futurePeriodUnitCombo;
    }


    /**
     * A cell renderer for the future period units combo box that renders the units so that they are pluralised
     * (or not) based on the quantity of future period units to use in the calculations.
     */
    private class FuturePeriodUnitComboCellRenderer implements ListCellRenderer<FuturePeriod.Unit> {

        /** The renderer capable of rendering the unit cell contents. */
        private final ListCellRenderer<? super FuturePeriod.Unit> delegate;


        /**
         * Constructor.
         * @param delegate The renderer capable of rendering the unit cell contents. Must not be {@code null}.
         */
        private FuturePeriodUnitComboCellRenderer(
                final ListCellRenderer<? super FuturePeriod.Unit> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(
                final JList<? extends FuturePeriod.Unit> list,
                final FuturePeriod.Unit unit,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {

            // The cast assumes the delegate returns a JLabel, as the default Swing combo renderer
            // does. A delegate returning any other component would throw ClassCastException here.
            final JLabel label = (JLabel) this.delegate.getListCellRendererComponent(list, unit, index, isSelected,
                    cellHasFocus);

            // A null unit, such as an empty selection, keeps the delegate's rendering unchanged.
            if (unit == null) {
                return label;
            }

            final Object selectedQuantity = futurePeriodQuantityCombo.getSelectedItem();
            // Only exactly 1 gives the singular form; 0, any other number and no selection all use
            // the plural. Comparing with equals avoids unboxing a null selected item.
            if (Integer.valueOf(1).equals(selectedQuantity)) {
                // Display the singular version.
                label.setText(unit.toStringSingular());
            } else {
                label.setText(unit.toStringPlural());
            }

            return label;
        }
    }

}

package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Abstract {@link DefaultListCellRenderer} implementation.
 */
public abstract class AbstractListCellRenderer<LIST_ITEM> extends DefaultListCellRenderer {

    private static final long serialVersionUID = 2421210123371002398L;

    /**
     * This method is final so subclasses supply only the text, tooltip and icon. The cast is
     * unchecked, so an item of the wrong type fails with ClassCastException only once a subclass
     * method uses it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The value can be null, for example for an empty combo box selection, so subclass methods
        // must accept null.
        LIST_ITEM listItem = (LIST_ITEM) value;

        // The superclass sets the selection colours and font. The same label is reused for every
        // cell, so text, tooltip and icon must all be set again each time.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setText(getLabelText(listItem));
        label.setToolTipText(getLabelTooltipText(listItem));
        label.setIcon(getLabelIcon(listItem));

        return label;
    }

    /**
     * Gets the label text to show.
     *
     * @param listItem List item to show.
     * @return Label text to show.
     */
    protected abstract String getLabelText(LIST_ITEM listItem);

    /**
     * Gets the label tooltip text to show.
     *
     * @param listItem List item to show.
     * @return Label tooltip text to show.
     */
    protected abstract String getLabelTooltipText(LIST_ITEM listItem);

    /**
     * Gets the icon to show for a list item.
     *
     * @param listItem List item to show.
     * @return Icon to show, or {@code null} for none.
     */
    protected Icon getLabelIcon(LIST_ITEM listItem) {
        // By default no icon is shown.
        return null;
    }

}

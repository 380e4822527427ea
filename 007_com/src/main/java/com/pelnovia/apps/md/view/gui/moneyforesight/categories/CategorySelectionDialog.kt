/*
 * Builds a modal dialog around a ShuttleList that moves accounts between an available list and a
 * selected list, both kept sorted by CategoryComparator. The constructor lays out the shuttle list
 * and a right-aligned row of caller-supplied OK and Apply buttons once. show() refills both lists
 * and then blocks while the dialog is visible. The caller's actions read the outcome through
 * getSelectedCategoryIds() and close the dialog through dispose(); the dialog itself closes only
 * on Escape or the window close button.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.account.CategoryComparator
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.stream.Collectors
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class CategorySelectionDialog(val mdGUI: PelnoviaGUI, owner: JFrame, okAction: Action, applyAction: Action) {
    private val comparator = CategoryComparator()
    /**
     * Available and selected lists share one comparator, so an account moved across keeps the same
     * ordering on both sides.
     */
    private val availableCategories = SortedObservableList<Account>(comparator)
    private val selectedCategories = SortedObservableList<Account>(comparator)
    private val categoryShuttleList = ShuttleList("Add >",
        "Add except >>",
        "Add all >>",
        "< Remove",
        "<< Remove except",
        "<< Remove all",
        AccountTreeCellRenderer(mdGUI),
        availableCategories, selectedCategories)

    /**
     * Modal, so setting it visible does not return until the dialog is hidden or disposed.
     */
    private val dialog = JDialog(owner, true)

    init {
        dialog.title = "Category Selector"
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.preferredSize = Dimension(800, 800)
        dialog.isResizable = true
        dialog.add(createCentrePanel())
        dialog.add(createButtonPanel(okAction, applyAction), BorderLayout.SOUTH)
        // Packing after both panels are added sizes the window from the 800 by 800 preferred size.
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
    }

    private fun createCentrePanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = EmptyBorder(10, 10, 10, 10)
        panel.add(categoryShuttleList.displayableComponent, BorderLayout.CENTER)
        return panel
    }

    private fun createButtonPanel(okAction: Action, applyAction: Action): JPanel {
        val closeAction = MDAction.make("Close").target { dialog.dispose() }
        // Escape runs closeAction, which disposes the dialog without running the OK or Apply
        // action.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.layeredPane)
        val okButton = JButton(okAction)
        // Pressing Enter anywhere in the dialog fires okAction.
        dialog.rootPane.defaultButton = okButton
        val panel = JPanel(FlowLayout(FlowLayout.RIGHT))
        panel.add(okButton)
        panel.add(JButton(applyAction))
        panel.border = BorderFactory.createEmptyBorder(5, 0, 5, 5)
        return panel
    }

    fun show(availableCategories: List<Account>?, selectedCategories: List<Account>?) {
        // Both lists must be filled before the visibility call, because that call blocks until the
        // dialog closes.
        this.availableCategories.replaceAllWith(availableCategories)
        this.selectedCategories.replaceAllWith(selectedCategories)
        dialog.isVisible = true
    }

    /**
     * Builds the result from whatever the selected list holds right now, so Apply can read it
     * while the dialog is still open.
     */
    fun getSelectedCategoryIds(): Set<String> {
        return selectedCategories.stream()
            .map { acct -> acct.uuid }
            .collect(Collectors.toSet())
    }

    fun dispose() = dialog.dispose()
}

/*
 * Shows a modal dialog with the forecastable accounts in an upper table and the markers of the
 * selected account in a lower table, with Add and Remove buttons beside the markers. Selecting an
 * account row runs onAccountSelected, which loads that account's markers from accountHelper into
 * the marker model. Edits made through the marker model are handed back by its callback and stored
 * against whichever account is selected at that moment. updateButtons recomputes both buttons'
 * enabled state after every selection change and removal. show() reloads the account rows before
 * making the dialog visible, and the Close button and Esc both dispose it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.WindowConstants

class AccountOptionsDialog(
    val owner: JFrame,
    val accountHelper: AccountHelper
) {

    private val accountsTable = JTable()
    private val accountMarkerTable = JTable()

    private val accountOptionsTableModel = AccountOptionsTableModel()
    /**
     * The callback receives the whole marker list from the model; when no account row is selected
     * it returns early and nothing is written through the helper.
     */
    private val accountMarkerTableModel = AccountMarkerTableModel { markers ->
        val acct = getSelectedAccount() ?: return@AccountMarkerTableModel
        accountHelper.updateAccountMarkers(acct, markers)
    }

    /**
     * The true flag makes the dialog modal, so setting it visible in show() blocks the caller
     * until the dialog is disposed.
     */
    private val dialog = JDialog(owner, true).apply {
        title = "Foresight - Account Options"
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        isResizable = true
    }

    /** Adds a new marker to the selected account and shows it in the markers table */
    private val addMarkerButton = JButton().apply {
            action = object : AbstractAction("Add") {
                private val serialVersionUID = 6955252273449330072L

                override fun actionPerformed(e: ActionEvent) {
                    // Without a selected account the action does nothing; updateButtons also keeps
                    // this button disabled in that state.
                    val selectedAccount1 = getSelectedAccount() ?: return
                    val markerInfo = AccountMarkerInfo().apply {
                        name = "New marker"
                        accountUUID = selectedAccount1.uuid
                    }
                    // The marker is registered with the helper first and then appended to the
                    // table, so the table matches what the helper holds for the selected account.
                    accountHelper.addMarkerToAccount(markerInfo, selectedAccount1)
                    accountMarkerTableModel.addMarker(markerInfo)
                }
            }
        }

    /** Removes selected markers */
    private val removeMarkerButton = JButton().apply {
        action = object : AbstractAction("Remove") {
            private val serialVersionUID = 6955252273449330072L

            override fun actionPerformed(e: ActionEvent) {
                // After removal the selection may be empty, so updateButtons runs again to disable
                // Remove.
                accountMarkerTableModel.removeRows(accountMarkerTable.selectedRows)
                updateButtons()
            }
        }
    }

    init {
        accountOptionsTableModel.rows = accountHelper.forecastableAccounts
        // Nothing is selected yet at construction, so both buttons start disabled.
        updateButtons()

        initAccountsTable()

        // full-dialog assembly
        dialog.add(createCentrePanel(), BorderLayout.CENTER)
        dialog.add(createBottomPanel(), BorderLayout.SOUTH)

        // pack must follow the panel assembly, because it sizes the dialog from the 600x400 and
        // 350x80 preferred viewports plus labels and buttons.
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
    }

    private fun initAccountsTable() {
        accountsTable.apply {
            preferredScrollableViewportSize = Dimension(600, 400)
            model = accountOptionsTableModel
            accountOptionsTableModel.configureColumns(accountsTable)
            // Only settled selections reload the markers, so a drag across rows does not refetch
            // them for every row it passes.
            selectionModel.addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    onAccountSelected()
                }
            }
        }
    }

    private fun createCentrePanel(): JSplitPane {
        // A resize weight of 1.0 gives all extra height to the accounts table on top, while the
        // markers pane keeps its preferred height.
        return JSplitPane(JSplitPane.VERTICAL_SPLIT, createAccountsTable(), createMarkersPanel())
            .apply { resizeWeight = 1.0 }
    }

    private fun createMarkersPanel(): JPanel {
        val markersPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
            add(JLabel("Markers"), BorderLayout.NORTH)
        }

        // center panel containing the markers table + the required buttons
        val centerPanel = JPanel(BorderLayout()).apply {
            add(createAccountMarkersTable(), BorderLayout.CENTER)

            // buttons
            val buttonPanel = JPanel(java.awt.GridLayout(3, 1, 0, 5)).apply {
                add(addMarkerButton)
                add(removeMarkerButton)
            }

            add(buttonPanel, BorderLayout.EAST)
        }

        markersPanel.add(centerPanel, BorderLayout.CENTER)
        return markersPanel
    }

    private fun createAccountsTable(): JPanel {
        return JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
            val scrollPane = JScrollPane(accountsTable)

            add(JLabel("Accounts"), BorderLayout.NORTH)
            add(scrollPane, BorderLayout.CENTER)
        }
    }

    private fun createAccountMarkersTable(): JScrollPane {
        accountMarkerTable.apply {
            preferredScrollableViewportSize = Dimension(350, 80)
            model = accountMarkerTableModel
        }
        accountMarkerTableModel.configureColumns(accountMarkerTable)

        // No valueIsAdjusting check is needed here because updateButtons only reads selection
        // state and is cheap to repeat.
        accountMarkerTable.selectionModel.addListSelectionListener {
            updateButtons()
        }

        return JScrollPane(accountMarkerTable)
    }

    /**
     * Creates the bottom panel of the dialog
     */
    private fun createBottomPanel(): JPanel {
        return createButtonPanel()
    }

    /**
     * Binds Esc to closing the dialog and creates the right-aligned button panel
     */
    private fun createButtonPanel(): JPanel {
        val closeAction = object : AbstractAction("Close") {
            private val serialVersionUID = -2105700358399101940L
            override fun actionPerformed(e: ActionEvent) {
                dialog.dispose()
            }
        }
        // Esc runs the same action as the Close button, so both paths dispose the dialog in the
        // same way.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.layeredPane)

        return JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            border = BorderFactory.createEmptyBorder(5, 0, 5, 5)
            add(JButton(closeAction))
        }
    }

    private fun onAccountSelected() {

        val selectedIndex = accountsTable.selectedRow
        // A selectedRow of -1 means no account is selected, and the markers table is then emptied.
        if (selectedIndex != -1) {
            val account = accountOptionsTableModel.getAccountAtRow(selectedIndex)
            val markersForAccount = accountHelper.getMarkersForAccount(account!!)
            accountMarkerTableModel.rows = markersForAccount

        } else {
            accountMarkerTableModel.clear()
        }

        updateButtons()
    }

    fun close() {
        dialog.dispose()
    }

    fun show() {
        // The accounts are fetched again on every show, so changes made in the helper since
        // construction appear.
        val markedAccounts = accountHelper.forecastableAccounts
        accountOptionsTableModel.rows = markedAccounts

        dialog.isVisible = true
    }

    private fun updateButtons() {
        val isAccountSelected = accountsTable.selectedRow != -1
        addMarkerButton.isEnabled = isAccountSelected

        // Remove is enabled when at least one marker row is selected, so selecting two rows gives
        // a count of 2 and enables it.
        val isMarkerSelected = accountMarkerTable.selectedRowCount != 0
        removeMarkerButton.isEnabled = isMarkerSelected
    }

    private fun getSelectedAccount(): Account? {
        val selectedIndex = accountsTable.selectedRow
        // A negative index, which Swing reports as -1 for no selection, maps to null so callers
        // can return early.
        return if (selectedIndex < 0) {
            null
        } else {
            accountOptionsTableModel.getAccountAtRow(selectedIndex)
        }
    }
}

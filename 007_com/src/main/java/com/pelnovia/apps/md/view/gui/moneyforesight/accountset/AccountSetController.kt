/*
 * Drives the account set management window: it builds the AccountSetView with actions bound to its
 * own handlers, and those handlers open dialogs, confirm removals and pass the results into the
 * AccountSetViewModel taken from the repository. Each of the three edit dialogs is created on
 * first use, kept in a field and reused, while its backing model is reset before every showing.
 * Adding and editing share one dialog and one model per kind of data, and on save the model's mode
 * or stored id decides whether a new item is added or the selected one is updated. The edit-set,
 * account list and remove flows act only when the view model has a matching selection.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset

import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import java.awt.event.ActionEvent
import java.util.Optional
import java.util.UUID
import javax.swing.AbstractAction
import javax.swing.JOptionPane

/**
 *
 * Presents a UI for managing Account Sets to the user. Handles interactions in the [AccountSetView].
 *
 * It will add new account sets and update existing account sets when triggered. This triggers the
 * [AccountSetModelRepository] to persist the data.
 *
 * Overall, this class handles configuration of savings goals and accounts to use within an
 * account set.
 */
class AccountSetController(
    val featureModuleContext: FeatureModuleContext,

    val dateFormatter: PelnoviaDateFormatter,
    accountSetModelRepository: AccountSetModelRepository,

    val accountHelper: AccountHelper
) {
    /**
     * The repository registers a property change listener on this same instance and saves on each
     * event.
     */
    private val accountSetViewModel = accountSetModelRepository.accountSetViewModel

    private val editAccountListViewModel = EditAccountListViewModel()

    private val editSavingsGoalViewModel = EditSavingsGoalViewModel(featureModuleContext)

    /**
     * One name-and-description model serves both adding and editing account sets, so it must be
     * reset to the right mode before each showing; the validator is given the repository.
     */
    private val accountSetNameAndDescriptionModel = AccountSetNameAndDescriptionModel(
            AccountSetNameValidator(accountSetModelRepository), "Add Account Set")

    /**
     * Property initializers run in declaration order, so this must stay below the view model it
     * reads; its frame later parents every dialog and confirmation box. The three Edit... actions,
     * the two Add... actions and the two Remove actions are told apart only by their position in
     * this argument list.
     */
    private val accountSetView = AccountSetView(
            accountSetViewModel,
            MDAction.make("Add...").target { onShowAddAccountSetDialogActionPerformed() },
            MDAction.make("Edit...").target { onShowEditAccountSetDialogActionPerformed() },

            MDAction.make("Remove").target { onRemoveAccountSetActionPerformed() },

            MDAction.make("Edit...").target { onShowEditAccountListDialogActionPerformed() },

            MDAction.make("Add...").target { onShowAddSavingsGoalDialogActionPerformed() },
            MDAction.make("Edit...").target { onShowEditSavingsGoalDialogActionPerformed() },
            MDAction.make("Remove").target { onRemoveSavingsGoalActionPerformed() },

            dateFormatter
    )

    /**
     * Null until the matching init method runs; after that the same dialog is reused for every
     * later opening.
     */
    private var editAccountSetDialog : EditAccountSetDialog ?= null

    private var editSavingsGoalDialog : EditSavingsGoalDialog ?= null

    private var editAccountListDialog : EditAccountListDialog ?= null

    private fun onShowAddAccountSetDialogActionPerformed() {
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog()
        }

        // Reset before each showing so values left from an earlier add or edit do not carry over.
        accountSetNameAndDescriptionModel.resetInAddMode()

        editAccountSetDialog!!.show()
    }

    private fun onShowAddSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog()
        }

        editSavingsGoalViewModel.resetInAddMode()

        editSavingsGoalDialog!!.show()
    }

    private fun onShowEditAccountSetDialogActionPerformed() {
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog()
        }

        // With no account set selected, nothing is shown and the click does nothing.
        accountSetViewModel.selectedAccountSetOptional.ifPresent { selectedAccountSet ->
            accountSetNameAndDescriptionModel.resetInEditMode(selectedAccountSet)
            editAccountSetDialog!!.show()
        }
    }

    private fun onShowEditSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog()
        }

        accountSetViewModel.selectedSavingsGoalOptional.ifPresent { selectedSavingsGoal ->
            editSavingsGoalViewModel.resetInEditMode(selectedSavingsGoal)
            editSavingsGoalDialog!!.show()
        }
    }

    private fun onShowEditAccountListDialogActionPerformed() {
        if (editAccountListDialog == null) {
            initEditAccountListDialog()
        }

        accountSetViewModel.selectedAccountSetOptional.ifPresent { selectedAccountSet ->
            val selectedAccounts = selectedAccountSet.accounts

            // Loads the list model with every forecastable account and the accounts the selected
            // set already holds.
            editAccountListViewModel.reset(accountHelper.forecastableAccounts, selectedAccounts)

            editAccountListDialog!!.show()
        }
    }

    private fun onRemoveAccountSetActionPerformed() {
        accountSetViewModel.selectedAccountSetOptional.ifPresent {
            accountSetModel ->
            val response = JOptionPane.showConfirmDialog(
                accountSetView.frame,
                "Do you want to remove the " + accountSetModel.name +
                    " account set?",
                "Remove Account Set",
                JOptionPane.YES_NO_OPTION
            )
            // Only an explicit Yes removes; No or closing the box keeps the set.
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedAccountSet()
            }
        }
    }

    private fun onRemoveSavingsGoalActionPerformed() {
        accountSetViewModel.selectedSavingsGoalOptional.ifPresent { savingsGoal ->
            val response = JOptionPane.showConfirmDialog(
                accountSetView.frame,
                "Do you want to remove the selected savings goal?",
                "Remove Savings Goal",
                JOptionPane.YES_NO_OPTION
            )
            // Only an explicit Yes removes; No or closing the box keeps the goal.
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedSavingsGoal()
            }
        }
    }

    private fun initEditAccountSetDialog() {
        editAccountSetDialog = EditAccountSetDialog(
            accountSetView.frame,
            accountSetNameAndDescriptionModel,
            MDAction.make("Save").target { onEditAccountSetSaveActionPerformed() },
            MDAction.make("Cancel").target { onEditAccountSetCancelActionPerformed() })
    }

    private fun initEditAccountListDialog() {
        // Inside these AbstractAction objects, plain this would refer to the action, so the
        // qualified this@AccountSetController is needed to reach the handlers.
        val saveAction = object : AbstractAction("Save") {
            override fun actionPerformed(e: ActionEvent) { this@AccountSetController.onEditAccountListSaveActionPerformed() }
        }
        val cancelAction = object : AbstractAction("Cancel") {
            override fun actionPerformed(e: ActionEvent) { this@AccountSetController.onEditAccountListCancelActionPerformed() }
        }

        editAccountListDialog = EditAccountListDialog(
            accountSetView.frame,
            editAccountListViewModel,
            saveAction,
            cancelAction
        )
    }

    private fun initEditSavingsGoalDialog() {
        val saveAction = object : AbstractAction("Save") {
            override fun actionPerformed(e: ActionEvent) { this@AccountSetController.onEditSavingsGoalSaveActionPerformed() }
        }
        val cancelAction = object : AbstractAction("Cancel") {
            override fun actionPerformed(e: ActionEvent) { this@AccountSetController.onEditSavingsGoalCancelActionPerformed() }
        }

        editSavingsGoalDialog = EditSavingsGoalDialog(
            accountSetView.frame,
            editSavingsGoalViewModel,
            dateFormatter,
            saveAction,
            cancelAction
        )

    }

    private fun onEditAccountSetSaveActionPerformed() {
        // A present id routes to an update of that set, and an empty id to adding a new set; the
        // dialog is disposed in both cases.
        val accountSetIdOptional = accountSetNameAndDescriptionModel.accountSetId
        if (accountSetIdOptional.isPresent) {
            updateAccountSet()
        } else {
            addNewAccountSet()
        }
        closeEditAccountSetDialog()
    }

    private fun onEditAccountListSaveActionPerformed() {
        updateAccountList()
        closeEditAccountListDialog()
    }

    private fun onEditSavingsGoalSaveActionPerformed() {
        // In add mode the new goal gets a random UUID and is attached to the currently selected
        // account set; otherwise the selected goal gets the dialog's date and amount.
        if (editSavingsGoalViewModel.isAddMode()) {
            val date = editSavingsGoalViewModel.date
            val currencyAmount = editSavingsGoalViewModel.currencyAmount
            val savingsGoal = SavingsGoal(
                    UUID.randomUUID(),
                    date,
                    currencyAmount)
            accountSetViewModel.addSavingsGoalsToSelectedAccountSet(savingsGoal)
        } else {
            updateSavingsGoal()
        }
        // The cancel handler is reused here only to dispose the dialog after saving.
        onEditSavingsGoalCancelActionPerformed()
    }

    private fun updateAccountSet() {
        // A null description becomes an empty Optional. get() on the id relies on the save handler
        // having checked isPresent first, and with an empty id it would throw
        // NoSuchElementException.
        accountSetViewModel.updateAccountSet(
                accountSetNameAndDescriptionModel.accountSetId.get(),
                accountSetNameAndDescriptionModel.name,
                Optional.ofNullable(accountSetNameAndDescriptionModel.description))
    }

    private fun updateSavingsGoal() {
        accountSetViewModel.updateSelectedSavingsGoal(
                editSavingsGoalViewModel.date,
                editSavingsGoalViewModel.currencyAmount)
    }

    private fun updateAccountList() {
        accountSetViewModel.updateAccountsForSelectedAccountSet(editAccountListViewModel.selectedAccounts)
    }

    private fun addNewAccountSet() {
        // A new set starts with a random UUID, the entered name, the description wrapped as an
        // Optional (empty when null) and two empty lists.
        val accountSetModel = AccountSetModel(
                UUID.randomUUID(),
                accountSetNameAndDescriptionModel.name,
                Optional.ofNullable(accountSetNameAndDescriptionModel.description),
                    emptyList(),
                    emptyList()
        )


        accountSetViewModel.addNewAccountSet(accountSetModel)
    }

    private fun closeEditAccountSetDialog() {
        // Disposing hides the dialog, but the field keeps it, so the next Add or Edit shows the
        // same instance.
        if (editAccountSetDialog != null) {
            editAccountSetDialog!!.dispose()
        }
    }

    private fun closeEditAccountListDialog() {
        if (editAccountListDialog != null) {
            editAccountListDialog!!.dispose()
        }
    }

    private fun onEditAccountSetCancelActionPerformed() {
        if (editAccountSetDialog != null) {
            editAccountSetDialog!!.dispose()
        }
    }

    private fun onEditAccountListCancelActionPerformed() {
        if (editAccountListDialog != null) {
            editAccountListDialog!!.dispose()
        }
    }

    private fun onEditSavingsGoalCancelActionPerformed() {
        if (editSavingsGoalDialog != null) {
            editSavingsGoalDialog!!.dispose()
        }
    }

    /**
     * Shows the main view; the dialogs are created only when their actions first fire.
     */
    fun show() {
        accountSetView.show()
    }
}

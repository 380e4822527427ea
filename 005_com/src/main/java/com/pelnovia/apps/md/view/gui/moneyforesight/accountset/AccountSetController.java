/*
 * Runs the account-set screen: the constructor builds the main view and hands it seven Swing
 * actions, whose handlers either open an add/edit dialog or ask for confirmation before a removal.
 * Each dialog is built the first time it is needed and then kept for reuse. Before each showing,
 * its editing model (name and description, savings goal, or account list) is reset. On Save, the
 * handler reads that editing model and applies the change to the AccountSetViewModel shared with
 * the repository. The edit, remove and account-list handlers act only when the view model reports
 * a selected account set or savings goal; otherwise they do nothing.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.Account;
import com.jgoodies.validation.Validator;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;

import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class AccountSetController {

    private final AccountSetViewModel accountSetViewModel;

    private final AccountSetNameAndDescriptionModel accountSetNameAndDescriptionModel;

    /**
     * Unlike the savings-goal model, this editing model needs nothing from the context, so it is
     * created with the field; it is refilled by reset before every showing of the account-list
     * dialog.
     */
    private final EditAccountListViewModel editAccountListViewModel = new EditAccountListViewModel();

    private final EditSavingsGoalViewModel editSavingsGoalViewModel;

    private final AccountSetView accountSetView;

    private final AccountHelper accountHelper;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    /**
     * The three dialogs stay null until their first use, when the matching init method creates
     * them; the close and cancel handlers check for null so they can run before that.
     */
    private EditAccountSetDialog editAccountSetDialog;
    private EditSavingsGoalDialog editSavingsGoalDialog;
    private EditAccountListDialog editAccountListDialog;

    public AccountSetController(FeatureModuleContext featureModuleContext,
                                PelnoviaDateFormatter pelnoviaDateFormatter,
                                AccountSetModelRepository accountSetModelRepository,
                                AccountHelper accountHelper) {
        // All four arguments are checked before any field is set, so a null argument fails with
        // the parameter's name instead of later inside a handler.
        NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
        NullArgumentException.throwIfNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
        NullArgumentException.throwIfNull(accountSetModelRepository, "accountSetModelRepository");
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");
        this.editSavingsGoalViewModel = new EditSavingsGoalViewModel(featureModuleContext);
        // This is the same view model instance the repository listens to, so every change made
        // through it below triggers the repository's save.
        this.accountSetViewModel = accountSetModelRepository.getAccountSetViewModel();
        this.accountHelper = accountHelper;
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        // Each action only forwards to a private handler; the string is the label the view shows.
        Action showAddAccountSetDialogAction = new AbstractAction("Add...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowAddAccountSetDialogActionPerformed();
            }
        };
        Action showEditAccountSetDialogAction = new AbstractAction("Edit...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowEditAccountSetDialogActionPerformed();
            }
        };
        Action showAddSavingsGoalDialogAction = new AbstractAction("Add...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowAddSavingsGoalDialogActionPerformed();
            }
        };
        Action showEditSavingsGoalDialogAction = new AbstractAction("Edit...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowEditSavingsGoalDialogActionPerformed();
            }
        };
        Action showEditAccountListDialogAction = new AbstractAction("Edit...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowEditAccountListDialogActionPerformed();
            }
        };
        Action removeAccountSetAction = new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveAccountSetActionPerformed();
            }
        };
        Action removeSavingsGoalAction = new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveSavingsGoalActionPerformed();
            }
        };
        // The validator is built from the repository and attached to the name/description model
        // that the add/edit account-set dialog edits.
        Validator<AccountSetNameAndDescriptionModel> validator = new AccountSetNameValidator(accountSetModelRepository);
        accountSetNameAndDescriptionModel = new AccountSetNameAndDescriptionModel(validator, "Add Account Set");
        // Several actions share a label ("Add...", "Edit...", "Remove"), so only the argument
        // order decides which button runs which handler; swapping two arguments would bind a
        // button to the wrong handler without any error.
        accountSetView = new AccountSetView(accountSetViewModel, showAddAccountSetDialogAction, showEditAccountSetDialogAction,
                removeAccountSetAction, showEditAccountListDialogAction, showAddSavingsGoalDialogAction,
                showEditSavingsGoalDialogAction, removeSavingsGoalAction, pelnoviaDateFormatter);
    }

    /**
     * Adding needs no selection, so the dialog is always shown.
     */
    private void onShowAddAccountSetDialogActionPerformed() {
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog();
        }
        // The reset must come before show, or the dialog would open with whatever the previous add
        // or edit left in the model.
        accountSetNameAndDescriptionModel.resetInAddMode();
        editAccountSetDialog.show();
    }

    private void onShowAddSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog();
        }
        editSavingsGoalViewModel.resetInAddMode();
        editSavingsGoalDialog.show();
    }

    /**
     * The dialog is created even when nothing is selected, but it is filled and shown only if the
     * view model reports a selected set.
     */
    private void onShowEditAccountSetDialogActionPerformed() {
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog();
        }
        accountSetViewModel.getSelectedAccountSetOptional().ifPresent(selectedAccountSet -> {
            accountSetNameAndDescriptionModel.resetInEditMode(selectedAccountSet);
            editAccountSetDialog.show();
        });
    }

    private void onShowEditSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog();
        }
        accountSetViewModel.getSelectedSavingsGoalOptional().ifPresent(selectedSavingsGoal -> {
            editSavingsGoalViewModel.resetInEditMode(selectedSavingsGoal);
            editSavingsGoalDialog.show();
        });
    }

    /**
     * The selected set's current accounts are passed as the preselected entries, out of all
     * forecastable accounts offered by AccountHelper.
     */
    private void onShowEditAccountListDialogActionPerformed() {
        if (editAccountListDialog == null) {
            initEditAccountListDialog();
        }
        accountSetViewModel.getSelectedAccountSetOptional().ifPresent(selectedAccountSet -> {
            List<Account> selectedAccounts = selectedAccountSet.getAccounts();
            editAccountListViewModel.reset(accountHelper.getForecastableAccounts(), selectedAccounts);
            editAccountListDialog.show();
        });
    }

    /**
     * Any answer other than Yes, including closing the confirm box, leaves the selected set in
     * place.
     */
    private void onRemoveAccountSetActionPerformed() {
        accountSetViewModel.getSelectedAccountSetOptional().ifPresent(accountSetModel -> {
            int response = JOptionPane.showConfirmDialog(accountSetView.getFrame(), "Do you want to remove the " +
                    accountSetModel.getName() + " account set?", "Remove Account Set", JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedAccountSet();
            }
        });
    }

    /**
     * Same flow as removing a set, except that the message does not name the goal.
     */
    private void onRemoveSavingsGoalActionPerformed() {
        accountSetViewModel.getSelectedSavingsGoalOptional().ifPresent(savingsGoal -> {
            int response = JOptionPane.showConfirmDialog(accountSetView.getFrame(), "Do you want to remove the " +
                    "selected savings goal?", "Remove Savings Goal", JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedSavingsGoal();
            }
        });
    }

    /**
     * The Save and Cancel actions are created only once per dialog, because the dialog is stored
     * and reused afterwards.
     */
    private void initEditAccountSetDialog() {
        Action saveAction = new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditAccountSetSaveActionPerformed();
            }
        };
        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditAccountSetCancelActionPerformed();
            }
        };
        // The view's frame is the dialog's parent window.
        editAccountSetDialog = new EditAccountSetDialog(accountSetView.getFrame(),
                accountSetNameAndDescriptionModel, saveAction, cancelAction);
    }

    private void initEditAccountListDialog() {
        Action saveAction = new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditAccountListSaveActionPerformed();
            }
        };
        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditAccountListCancelActionPerformed();
            }
        };
        editAccountListDialog = new EditAccountListDialog(accountSetView.getFrame(),
                editAccountListViewModel, saveAction, cancelAction);
    }

    private void initEditSavingsGoalDialog() {
        Action saveAction = new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditSavingsGoalSaveActionPerformed();
            }
        };
        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditSavingsGoalCancelActionPerformed();
            }
        };
        editSavingsGoalDialog = new EditSavingsGoalDialog(accountSetView.getFrame(), editSavingsGoalViewModel,
                pelnoviaDateFormatter, saveAction, cancelAction);
    }

    /**
     * Add or edit is decided only by whether the editing model holds an account-set id: present
     * means update that set, empty means create a new one. The dialog is disposed in both cases.
     */
    private void onEditAccountSetSaveActionPerformed() {
        Optional<UUID> accountSetIdOptional = accountSetNameAndDescriptionModel.getAccountSetId();
        if (accountSetIdOptional.isPresent()) {
            updateAccountSet();
        } else {
            addNewAccountSet();
        }
        closeEditAccountSetDialog();
    }

    private void onEditAccountListSaveActionPerformed() {
        updateAccountList();
        closeEditAccountListDialog();
    }

    /**
     * In add mode, a new goal with a random UUID is attached to the selected account set;
     * otherwise the selected goal is overwritten. getDate().get() throws if the model holds no
     * date, so Save requires that a date has been set.
     */
    private void onEditSavingsGoalSaveActionPerformed() {
        if (editSavingsGoalViewModel.isAddMode()) {
            LocalDate date = editSavingsGoalViewModel.getDate().get();
            CurrencyAmount currencyAmount = editSavingsGoalViewModel.getCurrencyAmount();
            SavingsGoal savingsGoal = new SavingsGoal(UUID.randomUUID(), date, currencyAmount);
            accountSetViewModel.addSavingsGoalsToSelectedAccountSet(savingsGoal);
        } else {
            updateSavingsGoal();
        }
        // The cancel handler is reused here just to dispose the dialog after saving.
        onEditSavingsGoalCancelActionPerformed();
    }

    /**
     * This is reached only from the branch that found the id present. Optional.ofNullable turns a
     * null description into an empty Optional.
     */
    private void updateAccountSet() {
        accountSetViewModel.updateAccountSet(accountSetNameAndDescriptionModel.getAccountSetId().get(),
                accountSetNameAndDescriptionModel.getName(),
                Optional.ofNullable(accountSetNameAndDescriptionModel.getDescription()));
    }

    /**
     * The update targets whichever goal is currently selected, not a goal looked up by id.
     */
    private void updateSavingsGoal() {
        accountSetViewModel.updateSelectedSavingsGoal(editSavingsGoalViewModel.getDate().get(),
                editSavingsGoalViewModel.getCurrencyAmount());
    }

    private void updateAccountList() {
        accountSetViewModel.updateAccountsForSelectedAccountSet(editAccountListViewModel.getSelectedAccounts());
    }

    /**
     * A new set starts with empty account and savings-goal lists; accounts are added later through
     * the account-list dialog.
     */
    private void addNewAccountSet() {
        AccountSetModel accountSetModel = new AccountSetModel(UUID.randomUUID(),
                accountSetNameAndDescriptionModel.getName(),
                Optional.ofNullable(accountSetNameAndDescriptionModel.getDescription()),
                Collections.emptyList(),
                Collections.emptyList());
        accountSetViewModel.addNewAccountSet(accountSetModel);
    }

    /**
     * dispose releases the window, but the dialog object is kept, and the next show reuses it
     * after its model has been reset.
     */
    private void closeEditAccountSetDialog() {
        if (editAccountSetDialog != null) {
            editAccountSetDialog.dispose();
        }
    }

    private void closeEditAccountListDialog() {
        if (editAccountListDialog != null) {
            editAccountListDialog.dispose();
        }
    }

    private void onEditAccountSetCancelActionPerformed() {
        if (editAccountSetDialog != null) {
            editAccountSetDialog.dispose();
        }
    }

    private void onEditAccountListCancelActionPerformed() {
        if (editAccountListDialog != null) {
            editAccountListDialog.dispose();
        }
    }

    private void onEditSavingsGoalCancelActionPerformed() {
        if (editSavingsGoalDialog != null) {
            editSavingsGoalDialog.dispose();
        }
    }

    /**
     * Displays the main account-set view built in the constructor.
     */
    public void show() {
        accountSetView.show();
    }
}

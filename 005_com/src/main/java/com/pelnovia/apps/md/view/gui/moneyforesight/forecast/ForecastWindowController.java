/*
 * Controls the cash-flow forecast window. It builds the ForecastWindow with Swing actions wired to
 * handler methods, creates secondary dialogs lazily on first use, and saves settings and the last
 * visible forecast. AbstractForecasterController supplies the view model, data set manager,
 * favourites and preference access; the protected overrides here forward display updates to the
 * window. Construction ends with reset(), which loads preferences into the view model. show() then
 * loads a migrated legacy favourite or else the last visible forecast, generates it and shows the
 * window. The Close action and the window's close button share one save-or-discard path before
 * closeForecaster runs.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetController;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountOptionsDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardRemindersDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.ManageFavouritesDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.SaveFavouriteDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.gettingstarted.GettingStartedDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.PromptToGenerateTransactionRemindersDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary.ReminderSummaryView;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.CsvExporter;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ForecastWindowController extends AbstractForecasterController {

	/**
	 * Fixed id for the implicit forecast, the unnamed working state kept between sessions. It is
	 * passed to the base class, used as the id when committing that state, and used as the
	 * fallback when the model has no saved id.
	 */
	private static final UUID KEY_IMPLICIT_SAVED_FORECAST_ID = UUID.fromString("aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa");
	private static final LegacyLastVisibleForecastKey KEY_LAST_VISIBLE_FORECAST_WINDOW = new LegacyLastVisibleForecastKey("moneyforesight.lastVisibleForecast");
	private static final LastVisibleForecastKey KEY_LAST_VISIBLE_FORECAST_WINDOW_ID = new LastVisibleForecastKey("moneyforesight.lastVisibleForecastId");

	/**
	 * These codes match indexes into PROMPT_USER_FOR_SAVE_OPTIONS, because
	 * JOptionPane.showOptionDialog returns the index of the chosen custom option. Index 3
	 * ("Cancel") and -1 (dialog closed) both fall to the default case in
	 * onCloseForecastActionPerformed.
	 */
	private static final int PROMPT_FOR_SAVE_OPTION__SAVE = 0;
	private static final int PROMPT_FOR_SAVE_OPTION__DONT_SAVE = 1;
	private static final int PROMPT_FOR_SAVE_OPTION__SAVE_AS = 2;
	private static final Object[] PROMPT_USER_FOR_SAVE_OPTIONS = new Object[]{"Save", "Don't Save", "Save As...", "Cancel"};

	/**
	 * Used only to put the current date into the suggested export file name.
	 */
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private final ShutdownCallback shutdownCallback;

	private ForecastWindow forecastWindow;
	private AccountOptionsDialog accountOptionsDialog;
	private SaveFavouriteDialog saveFavouriteDialog;
	private ManageFavouritesDialog manageFavouritesDialog;
	private CreditCardRemindersDialog creditCardRemindersDialog;
	private GettingStartedDialog gettingStartedDialog;
	private PromptToGenerateTransactionRemindersDialog promptToGenerateTransactionRemindersDialog;
	private ReminderSummaryView reminderSummaryView;
	private AccountSetController accountSetController;

	/**
	 * True only while the Save As dialog is being shown from the close prompt. In that state a
	 * successful OK in onSaveFavouriteOkActionPerformed also closes the forecaster.
	 */
	private boolean windowIsClosing = false;

	public ForecastWindowController(
			final FeatureModuleContext featureModuleContext,
			final FavouritesRepository favouritesRepository,
			final AccountSetModelRepository accountSetModelRepository,
			final AccountHelper accountHelper,
			final ShutdownCallback shutdownCallback,
			final ForesightUserPreferences foresightUserPreferences,
			final PelnoviaDateFormatter pelnoviaDateFormatter
	) {
		super(
				featureModuleContext,
				new DataSetManager(accountHelper, new ForecastTransactionsTableModel(pelnoviaDateFormatter)),
				accountHelper,
				foresightUserPreferences,
				pelnoviaDateFormatter,
				favouritesRepository,
				accountSetModelRepository,
				KEY_IMPLICIT_SAVED_FORECAST_ID,
				KEY_LAST_VISIBLE_FORECAST_WINDOW_ID,
				KEY_LAST_VISIBLE_FORECAST_WINDOW
		);
		this.shutdownCallback = Objects.requireNonNull(shutdownCallback, "shutdownCallback");

		// The close button goes through the same handler as the Close action, so either way the
		// user gets the same save prompt.
		WindowListener windowListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCloseForecastActionPerformed();
			}
		};

		Action calculateForecastAction = new AbstractAction("Calculate") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCalculateForecastActionPerformed();
			}
		};
		Action exportForecastAction = new AbstractAction("Export to CSV...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportForecastActionPerformed();
			}
		};
		Action showAccountOptionsDialogAction = new AbstractAction("Account Options...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowManageAccountMarkersActionPerformed();
			}
		};
		Action saveFavouritesAction = new AbstractAction("Save") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSaveActionPerformed();
			}
		};
		Action showSaveFavouritesDialogAction = new AbstractAction("Save As...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowSaveFavouritesActionPerformed();
			}
		};
		Action revertChangesAction = new AbstractAction("Revert") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRevertChangesActionPerformed();
			}
		};
		Action showManageFavouritesDialogAction = new AbstractAction("Manage Favourites...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowManageFavouritesDialogActionPerformed();
			}
		};
		Action showCreditCardRemindersDialogAction = new AbstractAction("Credit Card Reminders...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowCreditCardRemindersDialogActionPerformed();
			}
		};
		Action closeForecastAction = new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCloseForecastActionPerformed();
			}
		};
		Action showRemindersViewAction = new AbstractAction("Reminder Summary...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowReminderSummaryViewActionPerformed();
			}
		};
		Action showGettingStartedDialogAction = new AbstractAction("Getting Started...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowGettingStartedDialogActionPerformed();
			}
		};

		// The window receives every action and shared collaborator at once. reset() must run after
		// this assignment, because later handlers call forecastWindow.getFrame().
		forecastWindow = new ForecastWindow(
				getForecastViewModel(),
				windowListener,
				calculateForecastAction,
				exportForecastAction,
				closeForecastAction,
				showAccountOptionsDialogAction,
				saveFavouritesAction,
				showSaveFavouritesDialogAction,
				revertChangesAction,
				showManageFavouritesDialogAction,
				showCreditCardRemindersDialogAction,
				showRemindersViewAction,
				showGettingStartedDialogAction,
				getDataSetManager(),
				getPelnoviaDateFormatter(),
				getBaseCurrencyType(),
				getDataSetManager().getForecastTransactionsTableModel(),
				featureModuleContext, accountHelper
		);
		// No secondary view exists yet at this point, so resetReminderSummaryView does nothing on
		// this first call.
		reset();
	}

	/**
	 * Reloads the view model from stored settings. Three flags come from getBooleanPreference and
	 * default to true. showAccountMarkers is read straight from the root account's parameters,
	 * also defaulting to true, which mirrors how saveSettings writes it. The account list is reset
	 * before the flags are applied.
	 */
	public void reset() {
		boolean includeOverdueReminders = getBooleanPreference("moneyforesight.includeOverdueReminders", true);
		boolean markZeroBalance = getBooleanPreference("moneyforesight.markZeroBalance", true);
		boolean showTotal = getBooleanPreference("moneyforesight.showTotal", true);
		boolean showAccountMarkers = getCurrentRootAccount().getBooleanParameter("moneyforesight.showAccountMarkers", true);
		List<Account> forecastableAccounts = getForecastableAccounts();
		getForecastViewModel().resetAccounts(forecastableAccounts);
		getForecastViewModel().setIncludeOverdueReminders(includeOverdueReminders);
		getForecastViewModel().setMarkZeroBalance(markZeroBalance);
		getForecastViewModel().setShowAccountMarkers(showAccountMarkers);
		getForecastViewModel().setShowTotal(showTotal);
		resetReminderSummaryView();
	}

	/**
	 * The reminder summary exists only after it has been opened once. Until then there is nothing
	 * to refresh, and it gets the current account book when it is first shown.
	 */
	private void resetReminderSummaryView() {
		if (reminderSummaryView != null) {
			AccountBook accountBook = getCurrentAccountBook();
			reminderSummaryView.reset(accountBook);
		}
	}

	private void initManageAccountMarkersDialog() {
		accountOptionsDialog = new AccountOptionsDialog(forecastWindow.getFrame(), getAccountHelper());
	}

	private void initSaveFavouriteDialog() {
		Action okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSaveFavouriteOkActionPerformed();
			}
		};
		saveFavouriteDialog = new SaveFavouriteDialog(forecastWindow.getFrame(), okAction);
	}

	private void initManageFavouritesDialog() {
		Action loadAction = new AbstractAction("Load") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLoadFavouriteActionPerformed();
			}
		};
		Action removeAction = new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveFavouriteActionPerformed();
			}
		};
		manageFavouritesDialog = new ManageFavouritesDialog(forecastWindow.getFrame(), loadAction, removeAction);
	}

	private void initCreditCardRemindersDialog() {
		creditCardRemindersDialog = new CreditCardRemindersDialog(forecastWindow.getFrame(), getAccountHelper());
	}

	private void initReminderSummaryView() {
		reminderSummaryView = new ReminderSummaryView(getPelnoviaDateFormatter());
	}

	private void initAccountSetController() {
		accountSetController = new AccountSetController(getFeatureModuleContext(), getPelnoviaDateFormatter(), getAccountSetModelRepository(), getAccountHelper());
	}

	/**
	 * Order matters. migrateLegacyFavourite runs first, and any id it returns takes priority over
	 * the stored last visible id. The forecast is generated before the window appears. At most one
	 * start-up dialog is shown: the reminders prompt when the book has no reminders and the
	 * preference allows it, otherwise the getting-started dialog if its preference allows.
	 */
	public void show() {
		Optional<UUID> legacyFavouriteId = migrateLegacyFavourite();
		UUID lastVisibleForecastId = legacyFavouriteId.orElseGet(this::getLastVisibleForecastId);
		loadSavedForecastInfoAndGenerateForecast(lastVisibleForecastId);
		forecastWindow.show();
		if (noTransactionRemindersInAccountBook() && getForesightUserPreferences().showPromptToGenerateTransactionReminders()) {
			showPromptToGenerateTransactionReminders();
		} else if (getForesightUserPreferences().showGettingStartedDialog()) {
			showGettingStartedDialog();
		}
	}

	/**
	 * With no account book open this returns false, so the prompt to generate reminders is not
	 * shown.
	 */
	private boolean noTransactionRemindersInAccountBook() {
		return getCurrentAccountBookOptional()
				.map(accountBook -> accountBook.getReminders().getAllReminders().isEmpty())
				.orElse(false);
	}

	private void showPromptToGenerateTransactionReminders() {
		initPromptToGenerateTransactionRemindersDialog();
		promptToGenerateTransactionRemindersDialog.show();
	}

	private void showGettingStartedDialog() {
		initGettingStartedDialog();
		gettingStartedDialog.show();
	}

	/**
	 * Created at most once. Both windowClosing and windowClosed store the "don't show again"
	 * choice, so the preference is saved whether the dialog is dismissed by its frame or disposed
	 * by its own code.
	 */
	private void initGettingStartedDialog() {
		if (gettingStartedDialog == null) {
			WindowListener windowListener = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					onCloseGettingStartedDialogActionPerformed();
				}

				@Override
				public void windowClosed(WindowEvent e) {
					onCloseGettingStartedDialogActionPerformed();
				}
			};
			gettingStartedDialog = new GettingStartedDialog(forecastWindow.getFrame(), windowListener);
		}
	}

	/**
	 * Lazily created once, like the getting-started dialog. Both close events store the "don't
	 * show again" choice in the user preferences.
	 */
	private void initPromptToGenerateTransactionRemindersDialog() {
		if (promptToGenerateTransactionRemindersDialog == null) {
			WindowListener windowListener = new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					onClosePromptToGenerateTransactionRemindersDialogActionPerformed();
				}

				@Override
				public void windowClosed(WindowEvent e) {
					onClosePromptToGenerateTransactionRemindersDialogActionPerformed();
				}
			};
			promptToGenerateTransactionRemindersDialog = new PromptToGenerateTransactionRemindersDialog(forecastWindow.getFrame(), windowListener, getFeatureModuleContext());
		}
	}

	private void onCalculateForecastActionPerformed() {
		refreshForecast();
	}

	/**
	 * Recalculating always regenerates the whole forecast from the current model.
	 */
	@Override
	protected void refreshForecast() {
		generateForecast();
	}

	private void onExportForecastActionPerformed() {
		JFileChooser fileChooser = new JFileChooser();

		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*.csv";
			}

			@Override
			public boolean accept(File file) {
				// Folders stay listed for navigation. Matching is case-sensitive, so only files
				// whose names end in lower-case ".csv" pass the filter.
				return file.isDirectory() || file.getName().endsWith(".csv");
			}
		});

		// The suggested name combines a fixed prefix, today's date as yyyy-MM-dd and ".csv",
		// placed in the chooser's current directory. The user can edit it. The chosen file is
		// passed to CsvExporter as is, with no extension added.
		String formattedDate = dateTimeFormatter.format(LocalDate.now());
		File dummyFile = new File(fileChooser.getCurrentDirectory(), "com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight-forecast-" + formattedDate + ".csv");
		fileChooser.setSelectedFile(dummyFile);

		int response = fileChooser.showSaveDialog(forecastWindow.getFrame());
		// Export happens only on approval. Cancel or a chooser error writes nothing.
		if (response == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			CsvExporter csvExporter = new CsvExporter();
			DataSetManager datasetManager = getDataSetManager();
			ForecastTransactionsTableModel forecastTransactionsTableModel = datasetManager.getForecastTransactionsTableModel();
			csvExporter.export(selectedFile, forecastTransactionsTableModel);
		}
	}

	/**
	 * Works on the row selected in the manage dialog. The repository and view model are updated
	 * only when a row is selected.
	 */
	private void onRemoveFavouriteActionPerformed() {
		SavedForecastInfo savedForecastInfo = manageFavouritesDialog.getSelectedFavourite();
		if (savedForecastInfo != null) {
			removeFavourite(savedForecastInfo);
			getForecastViewModel().onSavedForecastInfoRemoved(savedForecastInfo);
		}
		manageFavouritesDialog.removeFavourite(savedForecastInfo);
	}

	/**
	 * If the name is already used and overwrite is not ticked, nothing happens and the dialog
	 * stays open so the user can choose another name. Every save creates a fresh random id and is
	 * marked explicit (implicit = false), so the close logic treats it as a named favourite from
	 * then on.
	 */
	private void onSaveFavouriteOkActionPerformed() {
		String chosenName = saveFavouriteDialog.getFavouriteName();
		boolean nameExists = favouriteNameExists(chosenName);
		if (!nameExists || saveFavouriteDialog.overwriteIfNameExists()) {
			List<Account> selectedAccounts = getForecastViewModel().getSelectedAccounts();
			FuturePeriod selectedFuturePeriod = getForecastViewModel().getFuturePeriod();
			boolean implicit = false;
			SavedForecastInfo info = new SavedForecastInfo(
					UUID.randomUUID(),
					chosenName,
					selectedAccounts,
					selectedFuturePeriod,
					implicit
			);
			saveFavourite(info);
			getForecastViewModel().setSavedForecastInfo(info);
			saveFavouriteDialog.close();
			// Completes a close that was paused at the Save As choice in
			// onCloseForecastActionPerformed.
			if (windowIsClosing) {
				closeForecaster();
			}
		}
	}

	private void onLoadFavouriteActionPerformed() {
		SavedForecastInfo savedForecastInfo = manageFavouritesDialog.getSelectedFavourite();
		generateForecastForSavedForecastInfo(savedForecastInfo);
	}

	/**
	 * For an implicit forecast, the current state is saved silently under the implicit id. For a
	 * modified named favourite, the user is asked. For an unmodified named favourite, only its id
	 * is recorded as last visible.
	 */
	private void onCloseForecastActionPerformed() {
		// go through hierarchy of possibilities
		// * is in implicit state, i.e., legacy/favourite "last-save"
		// * is explicit but dirty
		// * is explicit but not dirty
		if (getForecastViewModel().isImplicitSavedForecastInfo()) {
			saveLastVisibleForecastFromCurrentModel();
			closeForecaster();
		} else if (getForecastViewModel().isDirty()) {
			int response = promptUserForSaveInstructions(getForecastViewModel().getSavedForecastInfoName());
			switch (response) {
				case PROMPT_FOR_SAVE_OPTION__SAVE:
					// "Save" commits the edits to the current favourite and makes it the last
					// visible forecast before closing.
					saveLastVisibleForecastFromCurrentModel();
					closeForecaster();
					break;
				case PROMPT_FOR_SAVE_OPTION__DONT_SAVE:
					// "Don't Save" records only which forecast was open and discards the edits.
					saveLastVisibleForecastId();
					closeForecaster();
					break;
				case PROMPT_FOR_SAVE_OPTION__SAVE_AS:
					// "Save As" does not close directly. The flag lets the dialog's OK handler
					// close after saving. It is cleared again once the show call returns, so an
					// unrelated later Save As does not close the window.
					windowIsClosing = true;
					onShowSaveFavouritesActionPerformed();
					windowIsClosing = false;
					break;
				default:
					// cancel
					break;
			}
		} else {
			saveLastVisibleForecastId();
			closeForecaster();
		}
	}

	/**
	 * YES_NO_CANCEL_OPTION is overridden by the four custom options, so the return value is an
	 * index into PROMPT_USER_FOR_SAVE_OPTIONS, or -1 if the dialog is closed. "Save" is the
	 * default button.
	 */
	private int promptUserForSaveInstructions(String favouriteName) {
		return JOptionPane.showOptionDialog(
				forecastWindow.getFrame(),
				"Your " + favouriteName + " favourite has been modified. Would you like to save your changes?",
				"Save Modified Favourite?",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				PROMPT_USER_FOR_SAVE_OPTIONS,
				PROMPT_USER_FOR_SAVE_OPTIONS[0]
		);
	}

	private void onCloseGettingStartedDialogActionPerformed() {
		boolean dontShowAgain = gettingStartedDialog.isDontShowAgainSelected();
		getForesightUserPreferences().setDontShowGettingStartedDialog(dontShowAgain);
	}

	private void onClosePromptToGenerateTransactionRemindersDialogActionPerformed() {
		boolean dontShowAgain = promptToGenerateTransactionRemindersDialog.isDontShowAgainSelected();
		getForesightUserPreferences().setDontShowPromptToGenerateTransactionReminders(dontShowAgain);
	}

	private void onShowManageAccountMarkersActionPerformed() {
		if (accountOptionsDialog == null) {
			initManageAccountMarkersDialog();
		}
		accountOptionsDialog.show();
	}

	/**
	 * Commits pending edits through the same view-model call used when closing, then stores the
	 * result. Unlike the close path, it does not update the last visible forecast id.
	 */
	private void onSaveActionPerformed() {
		SavedForecastInfo savedForecastInfo = getForecastViewModel().commitChangesAndGetSavedForecastInfo(KEY_IMPLICIT_SAVED_FORECAST_ID);
		saveFavourite(savedForecastInfo);
	}

	private void onRevertChangesActionPerformed() {
		getForecastViewModel().revertChanges();
	}

	private void onShowSaveFavouritesActionPerformed() {
		if (saveFavouriteDialog == null) {
			initSaveFavouriteDialog();
		}
		saveFavouriteDialog.show();
	}

	/**
	 * Only explicit favourites are listed, so the implicit working state cannot be loaded or
	 * removed here.
	 */
	private void onShowManageFavouritesDialogActionPerformed() {
		if (manageFavouritesDialog == null) {
			initManageFavouritesDialog();
		}
		List<SavedForecastInfo> savedFavourites = getFavouritesRepository().getExplicitFavourites();
		manageFavouritesDialog.show(savedFavourites);
	}

	private void onShowCreditCardRemindersDialogActionPerformed() {
		if (creditCardRemindersDialog == null) {
			initCreditCardRemindersDialog();
		}
		creditCardRemindersDialog.show();
	}

	/**
	 * The summary is created on first use and shown for the account book that is open at that
	 * moment.
	 */
	private void onShowReminderSummaryViewActionPerformed() {
		if (reminderSummaryView == null) {
			initReminderSummaryView();
		}
		AccountBook accountBook = getCurrentAccountBook();
		reminderSummaryView.show(accountBook);
	}

	private void onShowAccountSetViewActionPerformed() {
		if (accountSetController == null) {
			initAccountSetController();
		}
		accountSetController.show();
	}

	private void onShowGettingStartedDialogActionPerformed() {
		if (gettingStartedDialog == null) {
			initGettingStartedDialog();
		}
		gettingStartedDialog.show();
	}

	@Override
	protected void onCloseForecaster(AccountBook accountBook) {
		saveSettings();
		if (saveFavouriteDialog != null) {
			saveFavouriteDialog.close();
		}
		if (forecastWindow != null) {
			forecastWindow.close();
		}
		if (manageFavouritesDialog != null) {
			manageFavouritesDialog.close();
		}
		shutdownCallback.onShutdown();
	}

	/**
	 * Stores the view-model flags as root-account parameters that reset() reads back. The first
	 * three are written as strings built by concatenating the boolean; only the last uses
	 * setParameter with a boolean value.
	 */
	private void saveSettings() {
		Account rootAccount = getCurrentRootAccount();
		rootAccount.setParameterNoNotify("moneyforesight.includeOverdueReminders", "" + getForecastViewModel().isIncludeOverdueReminders());
		rootAccount.setParameterNoNotify("moneyforesight.markZeroBalance", "" + getForecastViewModel().isMarkZeroBalance());
		rootAccount.setParameterNoNotify("moneyforesight.showTotal", "" + getForecastViewModel().isShowTotal());
		rootAccount.setParameter("moneyforesight.showAccountMarkers", getForecastViewModel().isShowAccountMarkers());
	}

	/**
	 * Commits the model under the implicit key, saves it as a favourite and records its id as last
	 * visible. show() reloads it next time.
	 */
	private void saveLastVisibleForecastFromCurrentModel() {
		SavedForecastInfo lastVisibleSavedForecastInfo = getForecastViewModel().commitChangesAndGetSavedForecastInfo(KEY_IMPLICIT_SAVED_FORECAST_ID);
		saveFavourite(lastVisibleSavedForecastInfo);
		saveLastVisibleForecastId(lastVisibleSavedForecastInfo.getId());
	}

	/**
	 * If the model has no saved-forecast id, the implicit id is stored, so show() always has an id
	 * to load.
	 */
	private void saveLastVisibleForecastId() {
		UUID savedForecastId = getForecastViewModel().getSavedForecastInfoId().orElse(KEY_IMPLICIT_SAVED_FORECAST_ID);
		saveLastVisibleForecastId(savedForecastId);
	}

	@Override
	protected void updateFutureDate(LocalDate futureDate) {
		forecastWindow.setFutureDate(futureDate);
	}

	@Override
	protected void resetAccountMarkers(List<AccountMarkers> markers) {
		forecastWindow.displayAccountMarkers(markers);
	}

	@Override
	protected void updateMarkersForAccount(Account account, AccountMarkers markers) {
		forecastWindow.updateMarkersForAccount(account, markers);
	}

	@Override
	protected void updateDisplayCurrency(CurrencyType displayCurrencyType) {
		forecastWindow.updateDisplayCurrency(displayCurrencyType);
	}

	public void toFront() {
		forecastWindow.getFrame().toFront();
	}

	/**
	 * Listeners are detached before settings and the last visible id are stored for the closing
	 * book. This path does not close the forecast window or call the shutdown callback.
	 */
	public void onAccountBookClosing() {
		detachListeners();
		saveSettings();
		saveLastVisibleForecastId();
		if (reminderSummaryView != null) {
			reminderSummaryView.onAccountBookClosing();
		}
	}

	@Override
	protected void updateTransactionSumResult(TransactionSumResult transactionSumResult) {
		forecastWindow.updateTransactionSumResult(transactionSumResult);
	}

	/**
	 * Called once at the end of onCloseForecaster, after the forecast window and any open
	 * favourite dialogs are closed.
	 */
	public interface ShutdownCallback {
		void onShutdown();
	}
}

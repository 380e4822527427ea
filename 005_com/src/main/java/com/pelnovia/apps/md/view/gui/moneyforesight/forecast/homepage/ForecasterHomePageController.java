package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.AbstractForecasterController;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LastVisibleForecastKey;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LegacyLastVisibleForecastKey;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;

import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Controller for the Foresight home page view. Its four display flags are kept as root account
 * parameters with the suffix ".homePage", and its last visible forecast is stored under a fixed
 * implicit id.
 */
public class ForecasterHomePageController extends AbstractForecasterController implements HomePageView {
	/**
	 * Unique view instance id. (I.e. a default home page)
	 */
	private static final String VIEW_ID = "com.pelnovia.modules.features." +
		"com.pelnovia.apps.md.view.gui.moneyforesight." +
		"moneyforesight.homepage";

	/**
	 * Key under which the id of the last visible forecast is stored.
	 */
	private static final LastVisibleForecastKey PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID =
		new LastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePageId");

	/**
	 * Legacy key under which a SavedForecastInfo object
	 * referencing the last visible forecast was stored.
	 *
	 * See: {@link #migrateLegacyFavourite()} for more information.
	 */
	private static final LegacyLastVisibleForecastKey PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE =
		new LegacyLastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePage");

	/**
	 * The fixed ID of the implicit SavedForecastInfo used by the home page.
	 */
	private static final UUID IMPLICIT_SAVED_FORECAST_ID = UUID.fromString("bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb");

	/**
	 * Action that is run when the user selects OK in the Settings dialog.
	 */
	private final Action settingsOkAction = new SettingsDialogOkAction();

	/**
	 * Action that is run when the user selects Apply in the Settings dialog.
	 */
	private final Action settingsApplyAction = new SettingsDialogApplyAction();

	/**
	 * Action that is run when the user selects Cancel or presses the ESC key while the Settings dialog is showing.
	 */
	private final Action settingsCancelAction = new SettingsDialogCancelAction();

	/**
	 * Lazily instantiated {@link ForecasterHomePage}.
	 */
	private ForecasterHomePage homePage;

	/**
	 * Display currency. May be empty.
	 */
	private Optional<CurrencyType> displayCurrencyType = Optional.empty();

	/**
	 * Lazily instantiated settings dialog.
	 */
	private ForecasterHomePageSettingsDialog settingsDialog;

	/**
	 * Flag indicating whether the init event has not yet been recorded.
	 */
	private boolean initEventNotYetRecorded = true;

	/**
	 * Flag indicating whether the refresh has yet to occur on the first launch.
	 */
	private boolean firstRefresh = true;

	/**
	 * Flag indicating whether the init has yet to occur on the first launch.
	 */
	private boolean firstLaunch = true;

	/**
	 * Constructor.
	 *
	 * @param featureModuleContext feature module context. Must not be null.
	 * @param accountHelper account helper. Must not be null.
	 * @param foresightUserPreferences forecaster user preferences. Must not be null.
	 * @param pelnoviaDateFormatter date formatter. Must not be null.
	 * @param favouritesRepository saved forecast info data layer. Must not be null.
	 * @param accountSetModelRepository saved account set models. Must not be null.
	 */
	public ForecasterHomePageController(FeatureModuleContext featureModuleContext,
										AccountHelper accountHelper,
										ForesightUserPreferences foresightUserPreferences,
										PelnoviaDateFormatter pelnoviaDateFormatter,
										FavouritesRepository favouritesRepository,
										AccountSetModelRepository accountSetModelRepository)
	{
		// Passes the fixed implicit id and both last-visible keys, new and legacy, so the shared
		// base class can load, save and migrate this view's forecast.
		super(featureModuleContext,
			new DataSetManager(accountHelper),
			accountHelper,
			foresightUserPreferences,
			pelnoviaDateFormatter,
			favouritesRepository,
			accountSetModelRepository,
			IMPLICIT_SAVED_FORECAST_ID,
			PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID,
			PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE);
	}

	/* ************************************************************************
	 * HomePageView interface
	 * ************************************************************************ */

	@Override
	public JComponent getGUIView(AccountBook accountBook) {
        // The account book argument is ignored. The same lazily built home page is returned on
        // every call.
        lazyInitHomePage();
        return homePage;
	}

	/* ************************************************************************
	 * ...end: HomePageView interface
	 * ************************************************************************ */

	/**
	 * Initialize chart panel if not done already.
	 *
	 * @return A reference to the {@link ForecasterHomePage}.
	 */
	private ForecasterHomePage lazyInitHomePage() {
		// Built at most once. Every later call returns the same instance, so callers may call this
		// freely.
		if (homePage == null) {
			Action showSettingsAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onShowSettingsActionPerformed();
				}
			};

			homePage = new ForecasterHomePage(
				getDataSetManager(),
				getBaseCurrencyType(),
				showSettingsAction,
				this.getPelnoviaDateFormatter(),
				getAccountHelper());
		}
		return homePage;
	}

	/**
	 * Called when the user requests to show settings for this view.
	 * The settings user interface is in a non-modal dialog.
	 */
	private void onShowSettingsActionPerformed() {
		// The dialog is reused while it exists. Apply keeps it open, while OK and Cancel dispose
		// it, so the next show builds a fresh one.
		if (settingsDialog == null) {
            settingsDialog = new ForecasterHomePageSettingsDialog(
				getForecastViewModel(),
				settingsOkAction,
				settingsApplyAction,
				settingsCancelAction);
		}
		// The dialog binds the enabled state of the future period combos to this flag, so they are
		// editable whenever settings are shown.
		getForecastViewModel().setFuturePeriodEnabled(true);
		settingsDialog.setVisible(true);
	}

	@Override
	public String getID() {
		return VIEW_ID;
	}

	@Override
	public void refresh() {
        // Only the first refresh regenerates the forecast; later calls do nothing. Use
        // refreshForecast to force a rebuild.
        if (firstRefresh) {
            refreshForecast();
            firstRefresh = false;
        }
	}

	@Override
	public void refreshForecast() {
		// Settings are read first so the forecast is generated with the stored flags rather than
		// stale view model values.
		loadSettings();
		generateForecast();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateTransactionSumResult(TransactionSumResult transactionSumResult) {
		// Results that arrive before the home page exists are dropped, not queued.
		if (homePage != null) {
			homePage.updateForTransactionSumResult(transactionSumResult);
		}
	}

	@Override
	public void reset() {
		// Not used.
	}

	@Override
	public void setActive(boolean active) {
		// Not used.
	}

	@Override
	public String toString() {
		return "Foresight";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateFutureDate(LocalDate futureDate) {
		if (homePage != null) {
			homePage.updateChartDateRange(futureDate);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateDisplayCurrency(CurrencyType displayCurrencyType) {
		// The remembered currency changes only while the home page exists. Before that, the field
		// stays at its previous value.
		if (homePage != null) {
            homePage.updateDisplayCurrency(displayCurrencyType);
			this.displayCurrencyType = Optional.ofNullable(displayCurrencyType);
		}
	}

	@Override
	protected void onCloseForecaster(AccountBook accountBook) {
		// Not used.
	}

	/* ************************************************************************
	 * Settings
	 * ************************************************************************ */

	/**
	 * Load home page settings from the root account parameters.
	 */
	private void loadSettings() {
		// Each flag defaults to true when its parameter has never been stored.
		final Account rootAccount = getCurrentRootAccount();

		getForecastViewModel().setIncludeOverdueReminders(
			rootAccount.getBooleanParameter("moneyforesight.includeOverdueReminders.homePage",
				true));

		getForecastViewModel().setMarkZeroBalance(
			rootAccount.getBooleanParameter("moneyforesight.markZeroBalance.homePage",
				true));

		getForecastViewModel().setShowAccountMarkers(
			rootAccount.getBooleanParameter("moneyforesight.showAccountMarkers.homePage",
				true));

		getForecastViewModel().setShowTotal(
			rootAccount.getBooleanParameter("moneyforesight.showTotal.homePage",
				true));

			// Going through lazyInitHomePage means loading settings also builds the home page if
			// it does not exist yet.
			lazyInitHomePage().setZeroBalanceMarkerVisible(getForecastViewModel().isMarkZeroBalance());
			lazyInitHomePage().setShowAccountMarkersVisible(getForecastViewModel().isShowAccountMarkers());
	}

	/**
	 * Save home page settings to the root account parameters.
	 */
	private void saveSettings() {
		final Account rootAccount = getCurrentRootAccount();

		rootAccount.setParameter("moneyforesight.includeOverdueReminders.homePage",
			getForecastViewModel().isIncludeOverdueReminders());

		rootAccount.setParameter("moneyforesight.markZeroBalance.homePage",
			getForecastViewModel().isMarkZeroBalance());

		rootAccount.setParameter("moneyforesight.showAccountMarkers.homePage",
			getForecastViewModel().isShowAccountMarkers());

		rootAccount.setParameter("moneyforesight.showTotal.homePage",
			getForecastViewModel().isShowTotal());
	}

	/**
	 * Save the last visible forecast and remember its id.
	 */
	private void saveLastVisibleForecast() {
		// Falls back to the fixed implicit id when the view model carries no id of its own.
		final SavedForecastInfo lastVisibleSavedForecastInfo =
			new SavedForecastInfo(getForecastViewModel().getSavedForecastInfoId().orElse(IMPLICIT_SAVED_FORECAST_ID),
				getForecastViewModel().getSavedForecastInfoName(),
				getForecastViewModel().getSelectedAccounts(),
				getForecastViewModel().getFuturePeriod(),
				getForecastViewModel().isImplicitSavedForecastInfo());

		saveFavourite(lastVisibleSavedForecastInfo);
		saveLastVisibleForecastId(lastVisibleSavedForecastInfo.getId());
	}

	/**
	 * Called when an account book has been opened.
	 */
	public void onAccountBookOpened() {
		// Accounts are reset before a saved forecast is loaded, so its selection applies against
		// the current book's accounts.
		final List<Account> forecastableAccounts = getForecastableAccounts();
		getForecastViewModel().resetAccounts(forecastableAccounts);
        // Migrate any legacy favourite.
        Optional<UUID> legacyFavouriteId = migrateLegacyFavourite();

        // Load the saved forecast, migrated or not (or use the default settings).
        final UUID lastVisibleForecastId = legacyFavouriteId.orElseGet(this::getLastVisibleForecastId);
        // A migrated legacy favourite takes priority over the stored last visible id.
        loadSavedForecastInfoAndGenerateForecast(lastVisibleForecastId);
        // Load settings should come at the end, as they will overwrite any settings
        // in a loaded favourite.
        loadSettings();
	}


	/**
	 * Called when the user hits the Apply button while the settings dialog is showing.
	 */
	private void onSettingsApplyActionPerformed() {
		// Order matters here. refreshForecast reloads the flags from root parameters, so they must
		// be saved first or the user's changes would be overwritten.
		updateSettings();
		saveLastVisibleForecast();
		refreshForecast();
	}

	/**
	 * Called when the user hits OK while the settings dialog is showing.
	 */
	private void onSettingsOkActionPerformed() {
		// Apply must run before the dialog is destroyed, because updateSettings does nothing once
		// settingsDialog is null.
		onSettingsApplyActionPerformed();
		destroySettingsDialog();
	}

	/**
	 * Update view to use updated settings and save settings.
	 */
	private void updateSettings() {
		// Without an open dialog, nothing is pushed to the view or saved.
		if (settingsDialog == null) {
			return;
		}

		lazyInitHomePage().setZeroBalanceMarkerVisible(getForecastViewModel().isMarkZeroBalance());
		lazyInitHomePage().setShowAccountMarkersVisible(getForecastViewModel().isShowAccountMarkers());

		saveSettings();
	}

	/**
	 * Called when the user hits Cancel while the settings dialog is showing.
	 */
	private void onSettingsCancelActionPerformed() {
		// Nothing is saved on cancel. The next loadSettings restores the four flags from the
		// stored parameters.
		if (settingsDialog == null) {
			return;
		}
		destroySettingsDialog();
	}

	/**
	 * Hide and dispose of the settings dialog.
	 */
	private void destroySettingsDialog() {
		// Hide before dispose. Clearing the field makes the next show build a new dialog.
		settingsDialog.setVisible(false);
		settingsDialog.dispose();
		settingsDialog = null;
	}

	/* ******************************************************************************
	 * Action implementations.
	 * ****************************************************************************** */

	/**
	 * OK action for settings dialog. This would be invoked when the user clicks the OK button.
	 */
	private class SettingsDialogOkAction extends AbstractAction {
		SettingsDialogOkAction() {
			super("OK");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			onSettingsOkActionPerformed();
		}
	}

	/**
	 * Apply action for settings dialog. This would be invoked when the user clicks the Apply button.
	 */
	private class SettingsDialogApplyAction extends AbstractAction {
		SettingsDialogApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			onSettingsApplyActionPerformed();
		}
	}

	/**
	 * Cancel action for settings dialog. This would be invoked when the user clicks the Cancel button.
	 */
	private class SettingsDialogCancelAction extends AbstractAction {
		SettingsDialogCancelAction() {
			super("Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			onSettingsCancelActionPerformed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void resetAccountMarkers(List<AccountMarkers> markers) {
		if (homePage != null) {
			homePage.resetAccountMarkers(markers);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateMarkersForAccount(Account account, AccountMarkers markers) {
		if (homePage != null) {
			homePage.updateMarkersForAccount(account, markers);
		}
	}

	/**
	 * Called when the account book is closing.
	 */
	public void onAccountBookClosing() {
		// Listeners are detached so the closing book no longer drives this controller.
		detachListeners();
	}
}

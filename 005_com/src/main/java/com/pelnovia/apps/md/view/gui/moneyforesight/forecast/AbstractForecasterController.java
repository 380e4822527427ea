/*
 * Keeps the state shared by the forecast views and turns it into forecasts. A ForecastViewModel
 * holds the selected accounts, the future period and the display options. generateForecast reads
 * that state, takes the reminders and transactions of the current account book and passes them to
 * DataSetManager.refresh; the callback then pushes the display currency, account markers and sum
 * result to subclass hooks. Reminder and transaction listeners are attached on the first
 * generateForecast, removed in closeForecaster, and each event regenerates the forecast on the
 * Swing event thread only when the changed transaction affects the current data set. Preferences,
 * the last visible forecast id and a legacy JSON memento are stored as parameters on the current
 * root account.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.google.gson.Gson;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountNameComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * Abstract class containing the code that is common to the forecaster
 * controllers.
 */
public abstract class AbstractForecasterController {

    //A listener that is notified of any reminder/transaction changes.
    private final ReminderListener reminderListener = new InternalReminderListener();
    /**
     * The same listener instances are passed to both the add and the remove calls, so
     * detachListeners unregisters exactly the objects that the attach methods registered.
     */
    private final TransactionListener transactionListener = new InternalTransactionListener();

    //JSON mapper for serialising objects and maps to/from JSON.
    private final Gson jsonMapper = ForesightGson.GSON;

    //Class containing all data required by the view.
    private final ForecastViewModel forecastViewModel = new ForecastViewModel(new AccountNameComparator());

    /**
     * Collaborators supplied by the constructor; none are replaced afterwards.
     */
    private final FeatureModuleContext featureModuleContext;
    private final DataSetManager dataSetManager;
    private final AccountHelper accountHelper;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final FavouritesRepository favouritesRepository;
    private final AccountSetModelRepository accountSetModelRepository;
    /**
     * Becomes the id of every forecast migrated from the legacy memento, so each migration
     * produces a favourite with this one id.
     */
    private final UUID implicitSavedForecastId;
    /**
     * Root account parameter key under which the legacy JSON memento of the last visible forecast
     * may be stored; migrateLegacyFavourite reads it and then removes it.
     */
    private final LegacyLastVisibleForecastKey legacyLastVisibleKey;
    /**
     * Root account parameter key whose value is the string form of the last visible forecast's
     * UUID.
     */
    private final LastVisibleForecastKey lastVisibleKey;
    private final ForesightUserPreferences foresightUserPreferences;

    /**
     * Guards against registering the same listener twice; set only after a registration succeeds
     * and cleared by detachListeners.
     */
    private boolean listeningToReminders = false;
    private boolean listeningToTransactions = false;

    /**
     * Construct the controller for this forecaster.
     *
     * @param featureModuleContext Class allowing access to Pelnovia functionality.
     * @param dataSetManager Class responsible for preparing data to be viewed in the forecast.
     * @param accountHelper Used for all account-related (and related) operations.
     * @param foresightUserPreferences The user's current preferences that affect this plugin.
     * @param pelnoviaDateFormatter Class used for formatting date according to the user's Pelnovia preferences.
     * @param favouritesRepository Saves and load favourite saved forecast settings.
     * @param accountSetModelRepository Saves and loads account set information.
     */
    protected AbstractForecasterController(
            FeatureModuleContext featureModuleContext,
            DataSetManager dataSetManager,
            AccountHelper accountHelper,
            ForesightUserPreferences foresightUserPreferences,
            PelnoviaDateFormatter pelnoviaDateFormatter,
            FavouritesRepository favouritesRepository,
            AccountSetModelRepository accountSetModelRepository,
            UUID implicitSavedForecastId,
            LastVisibleForecastKey lastVisibleKey,
            LegacyLastVisibleForecastKey legacyLastVisibleKey) {

        this.featureModuleContext = featureModuleContext;
        this.dataSetManager = dataSetManager;
        this.accountHelper = accountHelper;
        this.foresightUserPreferences = foresightUserPreferences;
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        this.favouritesRepository = favouritesRepository;
        this.accountSetModelRepository = accountSetModelRepository;
        this.implicitSavedForecastId = implicitSavedForecastId;
        this.lastVisibleKey = lastVisibleKey;
        this.legacyLastVisibleKey = legacyLastVisibleKey;

        //By default the future period is three months.
        final FuturePeriod initialFuturePeriod = new FuturePeriod(3, FuturePeriod.Unit.MONTHS);
        // Gives generateForecast a period to use before any saved forecast has been loaded.
        forecastViewModel.setFuturePeriod(initialFuturePeriod);
        forecastViewModel.setFuturePeriodEnabled(true);

        //Listen for the updating of account markers and credit card reminders.
        this.accountHelper.addMarkerUpdateListener(this::onAccountMarkersUpdated);
        this.accountHelper.addCreditCardReminderUpdateListener(this::onCreditCardReminderUpdated);
    }

    /**
     * Rebuilds the markers for one account only, and does nothing unless the account is displayed
     * and has a series index. This avoids recalculating the whole forecast.
     */
    private void onAccountMarkersUpdated(final Account account) {
        if (this.dataSetManager.isDisplayingAccount(account)) {
            final List<AccountMarkerInfo> accountMarkerInfos = getAccountMarkers(account);
            this.dataSetManager.getSeriesIndexForAccount(account.getUUID())
                    .ifPresent(seriesIndex -> {
                        final AccountMarkers accountMarkers = new AccountMarkers(account.getUUID(),
                                seriesIndex, accountMarkerInfos);
                        updateMarkersForAccount(account, accountMarkers);
                    });
        }
    }

    /**
     * A credit card reminder change leads to a full refreshForecast rather than a marker update,
     * and only for an account that is currently displayed.
     */
    private void onCreditCardReminderUpdated(final Account account) {
        if (this.dataSetManager.isDisplayingAccount(account)) {
            refreshForecast();
        }
    }

    protected final ForesightUserPreferences getForesightUserPreferences() {
        return foresightUserPreferences;
    }

    protected final ForecastViewModel getForecastViewModel() {
        return forecastViewModel;
    }

    /**
     * Refreshes the forecast that the user is currently viewing.
     */
    protected abstract void refreshForecast();

    protected final List<Account> getForecastableAccounts() {
        return this.accountHelper.getForecastableAccounts();
    }

    /**
     * Writes the saved accounts and period into the view model before calling generateForecast,
     * because generateForecast reads its inputs back from the view model. A null argument leaves
     * the view model and the current forecast unchanged.
     */
    protected final void generateForecastForSavedForecastInfo(SavedForecastInfo savedForecastInfo) {

        //Generate nothing if there is no saved forecast info.
        if(savedForecastInfo == null) {
            return;
        }

        final Set<Account> accounts = savedForecastInfo.getAccounts();
        this.forecastViewModel.setSelectedAccounts(accounts);
        this.forecastViewModel.setFuturePeriod(savedForecastInfo.getFuturePeriod());

        //Ensure that the forecast view model knows the given saved forecast info so it can be used later.
        this.forecastViewModel.setSavedForecastInfo(savedForecastInfo);
        generateForecast();
    }

    /**
     * Stores the id as a string on the root account without notifying listeners. It throws
     * IllegalStateException when no account book is loaded; getLastVisibleForecastId parses the
     * value back.
     */
    protected final void saveLastVisibleForecastId(final UUID savedForecastInfoId) {
        getCurrentRootAccount().setParameterNoNotify(lastVisibleKey.getValue(), savedForecastInfoId.toString());
    }

    /**
     * Takes a snapshot of the view model settings, works out a single display currency and sends
     * the future date to the view at once. It then starts DataSetManager.refresh with a callback
     * that applies the currency, markers and sum result when the calculation is done. Listeners
     * are attached before refresh, so changes made from then on trigger regeneration.
     */
    protected final void generateForecast() {

        final SortedObservableList<Account> selectedAccounts = this.forecastViewModel.getSelectedAccounts();
        final FuturePeriod futurePeriod = this.forecastViewModel.getFuturePeriod();
        final boolean includeOverdueReminders = this.forecastViewModel.isIncludeOverdueReminders();
        final boolean showTotal = this.forecastViewModel.isShowTotal();

        final AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();

        //Before we fetch the data ensure the display currency is correct.
        final CurrencyType displayCurrencyType = determineDisplayCurrencyType(selectedAccounts);

        final LocalDate futureDate = futurePeriod.getFutureDate();

        final ReminderSet reminderSet = accountBook.getReminders();
        final TransactionSet transactionSet = accountBook.getTransactionSet();
        // The future date is sent to the view before the calculation starts. The currency, markers
        // and sums wait for the callback.
        updateFutureDate(futureDate);

        //Create a callback that executes post forecast calculation.
        DataSetManager.ForecastCalculationCallback forecastCalculationCallback = (TransactionSumResult transactionSumResult) -> {
            // Markers are built from series indexes looked up in dataSetManager, so they are
            // gathered in the callback after refresh has done its calculation and not before it.
            updateDisplayCurrency(displayCurrencyType);
            displayMarkersForAccounts(selectedAccounts);
            updateTransactionSumResult(transactionSumResult);
        };

        //If this is a new instance of this controller then we need to attach the
        //listeners in order to respond to any reminder/transaction changes.
        attachListeners();
        // All inputs come from the locals captured above, so later view model changes don't alter
        // this call.
        this.dataSetManager.refresh(selectedAccounts, futurePeriod, reminderSet, transactionSet,
                displayCurrencyType, includeOverdueReminders, showTotal, forecastCalculationCallback);
    }

    /**
     * No-op hook that receives each calculation's sum result; subclasses that show totals override
     * it.
     */
    protected void updateTransactionSumResult(TransactionSumResult transactionSumResult) {}

    //-------------------------------------------------
    //---------- Listeners for updating data ----------
    //-------------------------------------------------

    private void attachListeners() {
        // Each attach method is guarded by its own flag, so calling this on every generateForecast
        // registers each listener at most once.
        attachReminderListener();
        attachTransactionListener();
    }

    private void attachReminderListener() {
        // The flag is set only inside ifPresent, so when no account book is loaded no listener is
        // added and the next call tries again.
        if (!listeningToReminders) {
            getCurrentAccountBookOptional().ifPresent(accountBook -> {
                final ReminderSet reminderSet = accountBook.getReminders();
                reminderSet.addReminderListener(reminderListener);
                listeningToReminders = true;
            });
        }
    }

    private void attachTransactionListener() {
        // Same pattern as for reminders: it only attaches if a book is present and only once until
        // detachListeners clears the flag.
        if (!listeningToTransactions) {
            getCurrentAccountBookOptional().ifPresent(accountBook -> {
                final TransactionSet transactionSet = accountBook.getTransactionSet();
                transactionSet.addTransactionListener(transactionListener);
                listeningToTransactions = true;
            });
        }
    }

    //----------------------------------------------------
    //---------- Internal implementation logic. ----------
    //----------------------------------------------------

    /**
     * Collects the markers of the given accounts and replaces any existing
     * markers with them.
     *
     * @param accounts The accounts that we are to show markers for.
     */
    private void displayMarkersForAccounts(Collection<Account> accounts) {
        // An account with no series index in dataSetManager contributes no markers. The collected
        // list replaces all existing markers even when it is empty, which clears any markers still
        // shown.
        final List<AccountMarkers> markersList = new ArrayList<>();
        for (Account account : accounts) {
            String accountUUID = account.getUUID();
            final List<AccountMarkerInfo> accountMarkerInfos = getAccountMarkers(account);
            this.dataSetManager.getSeriesIndexForAccount(accountUUID).ifPresent(seriesIndex -> {
                AccountMarkers markers = new AccountMarkers(accountUUID, seriesIndex, accountMarkerInfos);
                markersList.add(markers);
            });
        }
        resetAccountMarkers(markersList);
    }

    private List<AccountMarkerInfo> getAccountMarkers(Account account) {
        return this.accountHelper.getMarkersForAccount(account);
    }

    /**
     * Replaces every marker in the view with the given list.
     */
    protected abstract void resetAccountMarkers(List<AccountMarkers> markersList);

    /**
     * Replaces the markers of one account only; called from onAccountMarkersUpdated.
     */
    protected abstract void updateMarkersForAccount(Account account, AccountMarkers accountMarkers);

    /**
     * Called synchronously in generateForecast before the data refresh begins.
     */
    protected abstract void updateFutureDate(LocalDate futureDate);

    /**
     * Called from the refresh callback with the currency chosen by determineDisplayCurrencyType.
     */
    protected abstract void updateDisplayCurrency(CurrencyType currencyType);

    /**
     * Determines the correct currency type. If any of the selected accounts use
     * a different currency from another of the selected accounts, then the base
     * currency is returned, otherwise the 1st currency is returned. Typically
     * when there is only one account selected, this will return the currency
     * used by that account.
     *
     * @param accounts The currently selected ones.
     * @return The correct currency type to display.
     */
    private CurrencyType determineDisplayCurrencyType(Collection<Account> accounts) {
        // Example: two accounts in the same currency return that currency. If a third account uses
        // another currency, the loop returns the base currency when it reaches that account. An
        // empty selection also returns the base currency. The first account is compared with
        // itself, which always matches.
        CurrencyType baseCurrencyType = this.featureModuleContext
                .getCurrentAccountBook()
                .getCurrencies()
                .getBaseType();

        if (accounts.isEmpty()) {
            return baseCurrencyType;
        }

        final Account firstAccount = accounts.iterator().next();
        final CurrencyType refCurrencyType = firstAccount.getCurrencyType();

        //If any of the currency types differ, then just return the base currency.
        for(Account account : accounts) {
            if (!account.getCurrencyType().equals(refCurrencyType)) {
                return baseCurrencyType;
            }
        }

        return refCurrencyType;
    }

    /**
     * Non-transaction reminders are filtered out before anything is scheduled. Regeneration is
     * queued with invokeLater, so it runs on the Swing event thread whichever thread fired the
     * event.
     */
    protected final void processReminderEvent(Reminder reminder) {
        //Only transaction reminders are of interest.
        if (reminder.getReminderType() != Reminder.Type.TRANSACTION) {
            return;
        }

        //Handled later on the EDT.
        SwingUtilities.invokeLater(() -> {
            final ParentTxn parentTxn = reminder.getTransaction();
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn);
        });
    }

    /**
     * Each transaction event is reduced to its parent transaction, which is the form that
     * affectsCurrentDataSet takes, and it is then handled on the Swing event thread.
     */
    protected final void processTransactionEvent(AbstractTxn txn) {
        //Handled later on the EDT.
        SwingUtilities.invokeLater(() -> {
            final ParentTxn parentTxn = txn.getParentTxn();
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn);
        });
    }

    /**
     * Changes to transactions outside the displayed data set are ignored, so unrelated edits don't
     * cause a recalculation.
     */
    private void generateForecastIfTxnAffectsCurrentDataSet(ParentTxn parentTxn) {
        //If a reminder or transaction update affects the currently displayed forecast, regenerate it.
        if (this.dataSetManager.affectsCurrentDataSet(parentTxn)) {
            generateForecast();
        }
    }

    /**
     * Order: listeners are detached first so no queued change regenerates against cleared data,
     * then the data set is cleared, and the subclass hook runs last. getCurrentAccountBook throws
     * IllegalStateException when no book is loaded, after the first two steps have already run.
     */
    public final void closeForecaster() {

        //Detach any listeners like reminder/transaction listeners as they are no
        //longer required.
        detachListeners();

        this.dataSetManager.clear();

        onCloseForecaster(getCurrentAccountBook());
    }

    /**
     * Removes both listeners with no check of the flags, then clears the flags so that the next
     * generateForecast attaches them again.
     */
    protected final void detachListeners() {
        final AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
        accountBook.getReminders().removeReminderListener(reminderListener);
        listeningToReminders = false;

        accountBook.getTransactionSet().removeTransactionListener(transactionListener);
        listeningToTransactions = false;
    }

    /**
     * Called by the non-abstract 'closeForecaster' method.
     */
    protected abstract void onCloseForecaster(AccountBook accountBook);

    //----------------------------------------------------------
    //---------- Accessor methods to the developerApi ----------
    //----------------------------------------------------------

    public final AccountBook getCurrentAccountBook() {
        // Throws IllegalStateException instead of returning null when no account book is loaded.
        return Optional.ofNullable(this.featureModuleContext.getCurrentAccountBook())
                .orElseThrow(() -> new IllegalStateException("No AccountBook is currently loaded."));
    }
    /**
     * Empty when no account book is loaded; the attach methods use this so that they skip
     * registration.
     */
    public final Optional<AccountBook> getCurrentAccountBookOptional() {
       return Optional.ofNullable(this.featureModuleContext.getCurrentAccountBook());
    }

    /**
     * Every parameter read and write in this class goes through this root account, so all of them
     * throw IllegalStateException when no book is loaded.
     */
    public final Account getCurrentRootAccount() {
        return Optional.ofNullable(this.featureModuleContext.getCurrentAccountBook())
                .map(AccountBook::getRootAccount)
                .orElseThrow(() -> new IllegalStateException(
                        "Current root account is null. No AccountBook is currently loaded."));
    }

    protected final DataSetManager getDataSetManager() {
        return dataSetManager;
    }

    protected final AccountHelper getAccountHelper() {
        return accountHelper;
    }

    /**
     * Uses the same lookup as the empty-selection case of determineDisplayCurrencyType.
     */
    protected final CurrencyType getBaseCurrencyType() {
        return this.featureModuleContext
                .getCurrentAccountBook()
                .getCurrencies()
                .getBaseType();
    }

    protected final FeatureModuleContext getFeatureModuleContext() {
        return featureModuleContext;
    }

    //------------------------------------------------------------
    //---------- Methods to support save preferences -------------
    //------------------------------------------------------------

    protected final boolean getBooleanPreference(String prefKey, boolean defaultValue) {
        // A missing or blank parameter gives defaultValue. Otherwise Boolean.valueOf is used, so
        // only "true" in any letter case gives true: "yes" or "1" give false, not the default.
        Account rootAccount = getCurrentRootAccount();
        String booleanString = rootAccount.getParameter(prefKey);

        if (StringUtil.isNullOrBlank(booleanString)) {
            return defaultValue;
        }

        return Boolean.valueOf(booleanString);
    }

    protected final void loadSavedForecastInfoAndGenerateForecast(UUID savedForecastId) {
        // If no favourite has the id, the forecast is built from the settings already in the view
        // model instead.
        Optional<SavedForecastInfo> savedForecastInfoOptional = this.favouritesRepository.findById(savedForecastId);

        if (savedForecastInfoOptional.isPresent()) {
            generateForecastForSavedForecastInfo(savedForecastInfoOptional.get());
        } else {
            //No saved forecast info found, generate a forecast from the current settings.
            generateForecast();
        }
    }

    /**
     * Returns null when the parameter is missing or blank. A value that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    protected final UUID getLastVisibleForecastId() {
        final String rawId = getCurrentRootAccount().getParameter(this.lastVisibleKey.getValue());
        if(StringUtil.isNullOrBlank(rawId)) {
            return null;
        }

        return UUID.fromString(rawId);
    }

    /**
     * Loads the legacy memento, gives it the implicit id and saves it as a favourite, then records
     * that id as the last visible forecast. The returned Optional holds the implicit id when a
     * memento was migrated and is empty otherwise.
     */
    protected final Optional<UUID> migrateLegacyFavourite() {
        final Optional<SavedForecastInfo> savedForecastInfoOptional = loadLegacySavedForecastInfo()
                .map(this::toLastVisibleForecast);

        savedForecastInfoOptional.ifPresent(this::saveFavourite);
        // The favourite is saved before its id is recorded, so the stored last visible id points
        // to a favourite that has already been added.
        savedForecastInfoOptional.map(SavedForecastInfo::getId).ifPresent(this::saveLastVisibleForecastId);

        // Clean up the old memento.
        getCurrentRootAccount().removeParameter(this.legacyLastVisibleKey.getValue());
        return savedForecastInfoOptional.map(SavedForecastInfo::getId);
    }

    /**
     * Copies the name, accounts and period but replaces the id with implicitSavedForecastId and
     * marks the result implicit.
     */
    private SavedForecastInfo toLastVisibleForecast(final SavedForecastInfo savedForecastInfo) {
        final String name = savedForecastInfo.getName();
        final Set<Account> accounts = savedForecastInfo.getAccounts();
        final FuturePeriod futurePeriod = savedForecastInfo.getFuturePeriod();
        final boolean implicit = true;
        return new SavedForecastInfo(this.implicitSavedForecastId,
                name, accounts, futurePeriod, implicit);
    }

    private Optional<SavedForecastInfo> loadLegacySavedForecastInfo() {
        final String key = this.legacyLastVisibleKey.getValue();
        final Account rootAccount = getCurrentRootAccount();
        final String lastVisibleForecastJson = rootAccount.getParameter(key);
        // The trim check treats a parameter made only of whitespace as absent.
        if (lastVisibleForecastJson == null || lastVisibleForecastJson.trim().isEmpty()) {
            return Optional.empty();
        }

        // Gson turns the JSON into a memento, and createFromMemento resolves it against the
        // current account book.
        try {
            final SavedForecastInfoMemento savedForecastInfoMemento =
                    this.jsonMapper.fromJson(lastVisibleForecastJson, SavedForecastInfoMemento.class);

            final SavedForecastInfo fromMemento =
                    SavedForecastInfo.createFromMemento(savedForecastInfoMemento, getCurrentAccountBook());

            return Optional.of(fromMemento);
        } catch (Exception e) {
            rootAccount.removeParameter(key);
            System.err.println("Invalid memento string for last visible forecast [" + lastVisibleForecastJson + "]");
            return Optional.empty();
        }
    }

    protected final PelnoviaDateFormatter getPelnoviaDateFormatter() {
        return pelnoviaDateFormatter;
    }

    protected final AccountSetModelRepository getAccountSetModelRepository() {
        return accountSetModelRepository;
    }

    protected final FavouritesRepository getFavouritesRepository() {
        return favouritesRepository;
    }

    /**
     * Thin delegations to the favourites repository; removal goes by the favourite's id, not by
     * the object.
     */
    protected final void saveFavourite(final SavedForecastInfo savedForecastInfo) {
        favouritesRepository.addFavourite(savedForecastInfo);
    }

    protected final void removeFavourite(final SavedForecastInfo savedForecastInfo) {
        favouritesRepository.removeFavourite(savedForecastInfo.getId());
    }

    protected final boolean favouriteNameExists(final String name) {
        return favouritesRepository.favouriteNameExists(name);
    }

    //-----------------------------------------------------
    //---------- Listener classes for the events ----------
    //-----------------------------------------------------

    private class InternalReminderListener implements ReminderListener {
        /**
         * Added, modified and removed events are handled in the same way: processReminderEvent
         * filters them and schedules any regeneration.
         */
        @Override
        public void reminderAdded(Reminder reminder) {
            processReminderEvent(reminder);
        }

        @Override
        public void reminderModified(Reminder reminder) {
            processReminderEvent(reminder);
        }

        @Override
        public void reminderRemoved(Reminder reminder) {
            processReminderEvent(reminder);
        }
    }

    /**
     * Each of the three transaction events goes to processTransactionEvent, which maps it to its
     * parent transaction and schedules the check on the event thread.
     */
    private class InternalTransactionListener implements TransactionListener {
        @Override
        public void transactionAdded(AbstractTxn txn) {
            processTransactionEvent(txn);
        }

        @Override
        public void transactionModified(AbstractTxn txn) {
            processTransactionEvent(txn);
        }

        @Override
        public void transactionRemoved(AbstractTxn txn) {
            processTransactionEvent(txn);
        }
    }
}

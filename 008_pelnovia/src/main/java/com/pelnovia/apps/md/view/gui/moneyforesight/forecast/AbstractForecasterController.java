/*
 * Drives a forecast view by keeping the user's choices (selected accounts, future period,
 * overdue-reminder and total flags) in a ForecastViewModel and handing them, with the open account
 * book's reminders and transactions, to the DataSetManager. Subclasses draw the results through
 * abstract hooks for the future date, display currency, account markers and closing.
 * generateForecast is the central path: it attaches reminder and transaction listeners once a book
 * is loaded, and their events hop onto the Swing event thread and, when the changed transaction
 * touches the shown data set, queue a refresh that calls generateForecast again. Saved forecasts
 * come from a favourites repository, while the last visible forecast id is kept as a root-account
 * parameter, with a one-time migration from an older JSON form. closeForecaster detaches the
 * listeners and clears the data set.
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
import com.pelnovia.awt.CollapsibleRefresher;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * <p>Base class that groups together methods that are shared by all Forecast implementations.</p>
 */
public abstract class AbstractForecasterController {

    /**
     * Single listener instances are kept so the same objects registered by the attach methods can
     * later be removed in detachListeners.
     */
    private final ReminderListener reminderListener = new InternalReminderListener();
    private final TransactionListener transactionListener = new InternalTransactionListener();
    /**
     * Used only to parse the legacy last-visible-forecast JSON in loadLegacySavedForecastInfo.
     */
    private final Gson jsonMapper = ForesightGson.GSON;
    /**
     * Holds the UI state that generateForecast reads all of its inputs from; it is given a name
     * comparator for ordering accounts.
     */
    private final ForecastViewModel forecastViewModel = new ForecastViewModel(new AccountNameComparator());
    private final FeatureModuleContext featureModuleContext;
    private final DataSetManager dataSetManager;
    private final AccountHelper accountHelper;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final FavouritesRepository favouritesRepository;
    private final AccountSetModelRepository accountSetModelRepository;
    /**
     * Fixed id stamped onto the forecast built by toLastVisibleForecast during legacy migration.
     */
    private final UUID implicitSavedForecastId;
    /**
     * Root-account parameter keys: the legacy key holds a JSON memento that migrateLegacyFavourite
     * removes, while lastVisibleKey holds a plain UUID string.
     */
    private final LegacyLastVisibleForecastKey legacyLastVisibleKey;
    private final LastVisibleForecastKey lastVisibleKey;
    private final ForesightUserPreferences foresightUserPreferences;

    // When set, data change events are ignored and do not trigger a refresh.
    protected boolean ignoreDataChanges = false;

    /**
     * These flags keep each listener registered at most once across repeated generateForecast
     * calls; detachListeners resets them.
     */
    private boolean listeningToReminders = false;
    private boolean listeningToTransactions = false;

    protected AbstractForecasterController(FeatureModuleContext featureModuleContext,
                                           DataSetManager dataSetManager,
                                           AccountHelper accountHelper,
                                           ForesightUserPreferences foresightUserPreferences,
                                           PelnoviaDateFormatter pelnoviaDateFormatter,
                                           FavouritesRepository favouritesRepository,
                                           AccountSetModelRepository accountSetModelRepository,
                                           final UUID implicitSavedForecastId,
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

        // Default view before any saved forecast is applied: three months ahead, with the period
        // control enabled.
        FuturePeriod initialFuturePeriod = new FuturePeriod(3, FuturePeriod.Unit.MONTHS);
        forecastViewModel.setFuturePeriod(initialFuturePeriod);
        forecastViewModel.setFuturePeriodEnabled(true);

        // A marker change redraws only that account's markers, while a credit-card reminder change
        // reruns the whole forecast; both handlers ignore accounts the data set is not showing.
        this.accountHelper.addMarkerUpdateListener(this::onAccountMarkersUpdated);
        this.accountHelper.addCreditCardReminderUpdateListener(this::onCreditCardReminderUpdated);
    }

    /**
     * Rebuilds one account's markers and passes them to updateMarkersForAccount; if the data set
     * has no series index for the account, nothing is updated.
     */
    private void onAccountMarkersUpdated(Account account) {
        if (dataSetManager.isDisplayingAccount(account)) {
            List<AccountMarkerInfo> accountMarkerInfos = getAccountMarkers(account);
            dataSetManager.getSeriesIndexForAccount(account.getUUID()).ifPresent((seriesIndex) -> {
                AccountMarkers accountMarkers = new AccountMarkers(account.getUUID(), seriesIndex, accountMarkerInfos);
                updateMarkersForAccount(account, accountMarkers);
            });
        }
    }

    private void onCreditCardReminderUpdated(Account account) {
        if (dataSetManager.isDisplayingAccount(account)) {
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
     * Subclass hook, called here when a displayed account's credit-card reminder changes.
     */
    protected abstract void refreshForecast();

    protected final List<Account> getForecastableAccounts() {
        return accountHelper.getForecastableAccounts();
    }

    /**
     * <p>Given a SavedForecastInformation, prepare the forecast according to the information given.</p>
     *
     * @param savedForecastInfo Specifies which accounts and what future period should be displayed
     *                          in the forecast.
     */
    protected final void generateForecastForSavedForecastInfo(SavedForecastInfo savedForecastInfo) {
        // A null info leaves the view model untouched and generates nothing.
        if (savedForecastInfo == null) {
            return;
        }

        Set<Account> accounts = savedForecastInfo.getAccounts();
        // Accounts, period and the info itself are stored first because generateForecast reads its
        // inputs only from the view model.
        forecastViewModel.setSelectedAccounts(accounts);
        forecastViewModel.setFuturePeriod(savedForecastInfo.getFuturePeriod());
        forecastViewModel.setSavedForecastInfo(savedForecastInfo);
        generateForecast();
    }

    protected final void saveLastVisibleForecastId(final UUID savedForecastInfoId) {
        // Saved without change notification as the UUID's string form, which
        // getLastVisibleForecastId parses back; throws IllegalStateException when no book is
        // loaded.
        getCurrentRootAccount().setParameterNoNotify(lastVisibleKey.getValue(), savedForecastInfoId.toString());
    }

    /**
     * Data-change refreshes go through this refresher, which is built to call generateForecast,
     * rather than calling it directly.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(this::generateForecast);

    private void refresh() {
        if (ignoreDataChanges) { // used when accounts etc. selected by code rather than user
            return;
        }
        // The field is not final, so it is checked before use.
        if (refresher != null) {
            refresher.enqueueRefresh();
        }
    }

    /**
     * <p>Generate a forecast and display using the current ui options.</p>
     */
    protected final void generateForecast() {
        // The display currency is computed once here and captured by the callback, so the currency
        // shown matches the one sent to the calculation.
        SortedObservableList<Account> selectedAccounts = forecastViewModel.getSelectedAccounts();
        FuturePeriod futurePeriod = forecastViewModel.getFuturePeriod();
        boolean includeOverdueReminders = forecastViewModel.isIncludeOverdueReminders();
        boolean showTotal = forecastViewModel.isShowTotal();
        AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
        CurrencyType displayCurrencyType = determineDisplayCurrencyType(selectedAccounts);
        LocalDate futureDate = futurePeriod.getFutureDate();
        ReminderSet reminderSet = accountBook.getReminders();
        TransactionSet transactionSet = accountBook.getTransactionSet();

        // The future date is pushed to the UI before the calculation starts, not from the
        // callback.
        updateFutureDate(futureDate);

        // Runs when the data set manager has a result: currency first, then markers (which look up
        // each account's series index in the data set manager), then the sums.
        final DataSetManager.ForecastCalculationCallback forecastCalculationCallback = (transactionSumResult) -> {
            updateDisplayCurrency(displayCurrencyType);
            displayMarkersForAccounts(selectedAccounts);
            updateTransactionSumResult(transactionSumResult);
        };

        // Called on every run; the flags make repeats no-ops, and nothing is attached while no
        // book is loaded, so a later run tries again.
        attachListeners();

        dataSetManager.refresh(selectedAccounts,
                futurePeriod,
                reminderSet,
                transactionSet,
                displayCurrencyType,
                includeOverdueReminders,
                showTotal,
                forecastCalculationCallback);
    }

    /**
     * Empty hook; subclasses may override it to use the sums from the calculation.
     */
    protected void updateTransactionSumResult(TransactionSumResult transactionSumResult) {
    }

    private void attachListeners() {
        attachReminderListener();
        attachTransactionListener();
    }

    private void attachReminderListener() {
        if (! listeningToReminders) {
            // With no book loaded the flag stays false, so the next generateForecast retries the
            // registration.
            getCurrentAccountBookOptional().ifPresent(accountBook -> {
                ReminderSet reminderSet = accountBook.getReminders();
                reminderSet.addReminderListener(reminderListener);
                listeningToReminders = true;
            });
        }
    }

    private void attachTransactionListener() {
        if (! listeningToTransactions) {
            getCurrentAccountBookOptional().ifPresent(accountBook -> {
                TransactionSet transactionSet = accountBook.getTransactionSet();
                transactionSet.addTransactionListener(transactionListener);
                listeningToTransactions = true;
            });
        }
    }

    /**
     * Accounts without a series index in the data set are skipped, and the collected list replaces
     * all markers at once through resetAccountMarkers.
     */
    private void displayMarkersForAccounts(Collection<Account> accounts) {
        List<AccountMarkers> markersList = new ArrayList<>();

        for (Account account : accounts) {
            String accountUUID = account.getUUID();
            List<AccountMarkerInfo> accountMarkerInfos = getAccountMarkers(account);
            dataSetManager.getSeriesIndexForAccount(accountUUID).ifPresent((seriesIndex) -> {
                AccountMarkers markers = new AccountMarkers(accountUUID, seriesIndex, accountMarkerInfos);
                markersList.add(markers);
            });
        }

        resetAccountMarkers(markersList);
    }

    private List<AccountMarkerInfo> getAccountMarkers(Account account) {
        return accountHelper.getMarkersForAccount(account);
    }

    /**
     * resetAccountMarkers gets markers for all shown accounts after a full forecast;
     * updateMarkersForAccount gets one account's markers after a marker change.
     */
    protected abstract void resetAccountMarkers(List<AccountMarkers> markersList);

    protected abstract void updateMarkersForAccount(Account account, AccountMarkers accountMarkers);

    /**
     * Called after a forecast calculation, to update the ui.
     */
    protected abstract void updateFutureDate(LocalDate futureDate);

    /**
     * <p>Called after a forecast calculation, to update the ui.</p>
     */
    protected abstract void updateDisplayCurrency(CurrencyType displayCurrencyType);

    /**
     * Returns the shared currency when every account has the same one, else the book's base
     * currency. Example: two USD accounts give USD; one USD and one EUR account give the base
     * currency; an empty selection also gives the base currency.
     */
    private CurrencyType determineDisplayCurrencyType(Collection<Account> accounts) {
        CurrencyType baseCurrencyType = featureModuleContext.getCurrentAccountBook().getCurrencies().getBaseType();
        if (accounts.isEmpty()) {
            return baseCurrencyType;
        }

        Account firstAccount = accounts.iterator().next();
        CurrencyType refCurrencyType = firstAccount.getCurrencyType();
        for (Account account : accounts) {
            if (!account.getCurrencyType().equals(refCurrencyType)) {
                return baseCurrencyType;
            }
        }
        return refCurrencyType;
    }

    /**
     * <p>Called by the internal reminder listener.</p>
     */
    protected final void processReminderEvent(Reminder reminder) {
        // Only transaction reminders are considered; every other reminder type never triggers a
        // refresh.
        if (reminder.getReminderType() != Reminder.Type.TRANSACTION) {
            return;
        }
        // The check and refresh are deferred to the Swing event thread, where the forecast UI is
        // updated.
        SwingUtilities.invokeLater(() -> {
            ParentTxn parentTxn = reminder.getTransaction();
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn);
        });
    }

    /**
     * <p>Called by the internal transaction listener.</p>
     */
    protected final void processTransactionEvent(AbstractTxn txn) {
        SwingUtilities.invokeLater(() -> {
            ParentTxn parentTxn = txn.getParentTxn();
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn);
        });
    }

    /**
     * Refreshes only when the data set manager reports that the transaction touches the shown
     * data; refresh still does nothing while ignoreDataChanges is set.
     */
    private void generateForecastIfTxnAffectsCurrentDataSet(ParentTxn parentTxn) {
        if (dataSetManager.affectsCurrentDataSet(parentTxn)) {
            refresh();
        }
    }

    /**
     * <p>Called when the forecaster window is closed.</p>
     */
    public final void closeForecaster() {
        // Detaching before clearing stops new data events from queuing refreshes once the data set
        // is cleared.
        detachListeners();
        dataSetManager.clear();
        onCloseForecaster(getCurrentAccountBook());
    }

    /**
     * Removes both listeners from the current book and resets the flags so a later
     * generateForecast attaches them again.
     */
    protected final void detachListeners() {
        AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
        accountBook.getReminders().removeReminderListener(reminderListener);
        listeningToReminders = false;
        accountBook.getTransactionSet().removeTransactionListener(transactionListener);
        listeningToTransactions = false;
    }

    /**
     * Called last in closeForecaster with the book from getCurrentAccountBook, which throws if
     * none is loaded.
     */
    protected abstract void onCloseForecaster(AccountBook accountBook);

    /**
     * Throws IllegalStateException rather than returning null; getCurrentAccountBookOptional suits
     * callers for whom no book is a normal case.
     */
    public final AccountBook getCurrentAccountBook() {
        AccountBook accountBook = Optional.ofNullable(featureModuleContext.getCurrentAccountBook()).orElseThrow(
                () -> new IllegalStateException("No AccountBook is currently loaded."));
        return accountBook;
    }

    public final Optional<AccountBook> getCurrentAccountBookOptional() {
        return Optional.ofNullable(featureModuleContext.getCurrentAccountBook());
    }

    public final Account getCurrentRootAccount() {
        Account rootAccount = Optional.ofNullable(featureModuleContext.getCurrentAccountBook())
                .map(AccountBook::getRootAccount)
                .orElseThrow(() -> new IllegalStateException(
                        "Current root account is null. No AccountBook is currently loaded."));
        return rootAccount;
    }

    protected final DataSetManager getDataSetManager() {
        return dataSetManager;
    }

    protected final AccountHelper getAccountHelper() {
        return accountHelper;
    }

    protected final CurrencyType getBaseCurrencyType() {
        return featureModuleContext.getCurrentAccountBook().getCurrencies().getBaseType();
    }

    protected final FeatureModuleContext getFeatureModuleContext() {
        return featureModuleContext;
    }

    /**
     * Reads a root-account parameter: null or blank gives defaultValue, and other text goes
     * through Boolean.valueOf, so "TRUE" is true while "yes" is false.
     */
    protected final boolean getBooleanPreference(String prefKey, boolean defaultValue) {
        Account rootAccount = getCurrentRootAccount();
        String booleanString = rootAccount.getParameter(prefKey);
        if (StringUtil.isNullOrBlank(booleanString)) {
            return defaultValue;
        } else {
            return Boolean.valueOf(booleanString);
        }
    }

    /**
     * When no favourite has the id, a forecast is generated from the view model's current state
     * instead.
     */
    protected final void loadSavedForecastInfoAndGenerateForecast(final UUID savedForecastId) {
        Optional<SavedForecastInfo> savedForecastInfoOptional = favouritesRepository.findById(savedForecastId);
        if (savedForecastInfoOptional.isPresent()) {
            generateForecastForSavedForecastInfo(savedForecastInfoOptional.get());
        } else {
            generateForecast();
        }
    }

    /**
     * Returns null when the parameter is missing or blank; a value that is not a UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    protected final UUID getLastVisibleForecastId() {
        String rawId = getCurrentRootAccount().getParameter(lastVisibleKey.getValue());
        if (StringUtil.isNullOrBlank(rawId)) {
            return null;
        }

        return UUID.fromString(rawId);
    }

    /**
     * Turns the legacy entry into a favourite under the implicit id, stores it and records its id
     * as last visible; returns that id, or empty when nothing could be loaded.
     */
    protected final Optional<UUID> migrateLegacyFavourite() {
        Optional<SavedForecastInfo> savedForecastInfoOptional = loadLegacySavedForecastInfo().map(this::toLastVisibleForecast);

        savedForecastInfoOptional.ifPresent(this::saveFavourite);
        savedForecastInfoOptional.map(SavedForecastInfo::getId).ifPresent(this::saveLastVisibleForecastId);

        // Removes saved forecast info even if not successfully migrated
        getCurrentRootAccount().removeParameter(legacyLastVisibleKey.getValue());

        return savedForecastInfoOptional.map(SavedForecastInfo::getId);
    }

    /**
     * Only the name, accounts and future period are carried over from the legacy entry.
     */
    private SavedForecastInfo toLastVisibleForecast(SavedForecastInfo savedForecastInfo) {
        // copy details into a new object that uses the implicit saved forecast id
        String name = savedForecastInfo.getName();
        Set<Account> accounts = savedForecastInfo.getAccounts();
        FuturePeriod futurePeriod = savedForecastInfo.getFuturePeriod();
        boolean implicit = true;
        return new SavedForecastInfo(implicitSavedForecastId, name, accounts, futurePeriod, true);
    }

    private Optional<SavedForecastInfo> loadLegacySavedForecastInfo() {
        String key = legacyLastVisibleKey.getValue();
        final Account rootAccount = getCurrentRootAccount();
        String lastVisibleForecastJson = rootAccount.getParameter(key);
        // Missing or whitespace-only text means there is no legacy entry.
        if (lastVisibleForecastJson == null || lastVisibleForecastJson.trim().isEmpty()) {
            return Optional.empty();
        }

        // Any parse or conversion failure deletes the stored text so it is not parsed again, logs
        // it to standard error and yields empty.
        try {
            SavedForecastInfoMemento savedForecastInfoMemento = jsonMapper.fromJson(lastVisibleForecastJson, SavedForecastInfoMemento.class);
            SavedForecastInfo fromMemento = SavedForecastInfo.createFromMemento(savedForecastInfoMemento, getCurrentAccountBook());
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

    protected final void saveFavourite(SavedForecastInfo savedForecastInfo) {
        favouritesRepository.addFavourite(savedForecastInfo);
    }

    protected final void removeFavourite(SavedForecastInfo savedForecastInfo) {
        favouritesRepository.removeFavourite(savedForecastInfo.getId());
    }

    protected final boolean favouriteNameExists(String name) {
        return favouritesRepository.favouriteNameExists(name);
    }

    /**
     * Each reminder add, modify or remove goes to processReminderEvent, which filters by reminder
     * type.
     */
    private class InternalReminderListener implements ReminderListener {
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
     * Each transaction add, modify or remove goes to processTransactionEvent, which checks the
     * transaction's parent against the shown data set.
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

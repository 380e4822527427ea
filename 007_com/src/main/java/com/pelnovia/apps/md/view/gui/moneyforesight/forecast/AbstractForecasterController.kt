package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.google.gson.Gson
import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.TransactionListener
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightCalculationListener
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightForecastCalculation
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import com.pelnovia.awt.CollapsibleRefresher
import com.pelnovia.util.UiUtil

import java.util.Optional
import java.util.UUID
import java.util.function.Consumer
import java.util.function.Function

import javax.swing.SwingUtilities

/**
 * Base class for the forecaster controllers.  These classes do not deal
 * with any chart or table display processing directly, however they provide the functionality to generate all of the model
 * data needed to populate the charts and tables.
 *
 *
 * This class handles the generation of forecast data, along with the listeners which are used to update the forecast data
 * when transactions or reminders displayed in the forecast are modified.  It is up to individual subclasses to
 * populate their views / displays with the Forecast data.
 */
abstract class AbstractForecasterController protected constructor(
    protected val featureModuleContext: FeatureModuleContext,
    protected val dataSetManager: DataSetManager,
    protected val foresightUserPreferences: ForesightUserPreferences,
    protected val pelnoviaDateFormatter: PelnoviaDateFormatter,
    protected val favouritesRepository: FavouritesRepository,
    protected val accountSetModelRepository: AccountSetModelRepository,
    private val implicitSavedForecastId: UUID,
    private val lastVisibleKey: LastVisibleForecastKey,
    private val legacyLastVisibleKey: LegacyLastVisibleForecastKey
) : ForesightCalculationListener {
    /**
     * Held as fields so the exact instance added in attach*Listener is the one removed in
     * detachListeners.
     */
    private val reminderListener: ReminderListener = InternalReminderListener()
    private val transactionListener: TransactionListener = InternalTransactionListener()
    private val jsonMapper: Gson

    protected val forecastViewModel: ForecastViewModel
    protected val accountHelper: AccountHelper

    protected var ignoreDataChanges: Boolean = false

    // these listeners do not get added until the user actually attempts
    // to update or display the chart
    private var listeningToReminders = false
    /**
     * Both flags stop the same listener instance being registered twice. They only turn true once
     * a book exists, so a failed attach is retried on the next generateForecast, and
     * detachListeners resets them.
     */
    private var listeningToTransactions = false

    /**
     * Null until the first foresightCalculationReset; marker and credit card reminder updates are
     * ignored until then.
     */
    private var graphData: ForesightForecastCalculation? = null

    private val refresher: CollapsibleRefresher

    init {
        jsonMapper = ForesightGson.GSON

        forecastViewModel = ForecastViewModel(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
        this.accountHelper = dataSetManager.getAccountHelper()

        // Requests arriving in quick succession collapse into one generateForecast call.
        refresher = CollapsibleRefresher(Runnable { this.generateForecast() })

        // setup sensible defaults
        val initialFuturePeriod = FuturePeriod(3, FuturePeriod.Unit.MONTHS)
        // Defaults to a three-month future period, with the future date always enabled.
        forecastViewModel.setFuturePeriod(initialFuturePeriod)

        // always show future date
        forecastViewModel.setFuturePeriodEnabled(true)

        // the following listeners are set up so that if the user modifies
        // a Account marker or credit card end date / reminder whilst
        // viewing the chart, then the dataset will be refreshed
        accountHelper.addMarkerUpdateListener(object : AccountHelper.MarkerUpdateListener {
            override fun accountMarkersUpdated(account: Account) {
                this@AbstractForecasterController.onAccountMarkersUpdated(account)
            }
        })
        accountHelper.addCreditCardReminderUpdateListener(object : AccountHelper.CreditCardReminderUpdateListener {
            override fun reminderUpdated(account: Account) {
                this@AbstractForecasterController.onCreditCardReminderUpdated(account)
            }
        })

        // listen to background data refresh / computation events
        dataSetManager.addCalculationListener(this)
    }

    private fun onAccountMarkersUpdated(account: Account) {
        val data = graphData
        if (data == null || !data.isDisplayingAccount(account)) {
            // user not display account on the graph
            return
        }

        // markers for account were updated -> update the graph
        // (even though markers do not affect calculations, we still
        // refresh the graph)
        val accountMarkerInfos = getAccountMarkers(account)
        // An account with no series index in the current calculation gets no marker update.
        val seriesIndex = data.getSeriesIndexByAccountUUID()[account.getUUID()]
        if (seriesIndex != null) {
            val accountMarkers = AccountMarkers(account.getUUID(), seriesIndex, accountMarkerInfos)
            updateMarkersForAccount(account, accountMarkers)
        }
    }

    private fun onCreditCardReminderUpdated(account: Account) {
        val data = graphData
        if (data == null || !data.isDisplayingAccount(account)) {
            // user not display account on the graph
            return
        }

        // reminder date for account was updated -> update the graph
        // (even though credit card reminder does not affect calculations,
        // we still refresh the graph)
        refreshForecast()
    }

    protected abstract fun refreshForecast()

    protected val forecastableAccounts: List<Account>
        get() = accountHelper.getForecastableAccounts()

    /**
     * A null argument is a no-op. Accounts, period and saved info are all set on the view model
     * before generateForecast reads them back.
     */
    protected fun generateForecastForSavedForecastInfo(savedForecastInfo: SavedForecastInfo?) {
        if (savedForecastInfo == null) {
            // nothing to do
            return
        }

        val accounts = savedForecastInfo.getAccounts()
        forecastViewModel.setSelectedAccounts(accounts)
        forecastViewModel.setFuturePeriod(savedForecastInfo.getFuturePeriod())
        forecastViewModel.setSavedForecastInfo(savedForecastInfo)
        generateForecast()
    }

    protected fun saveLastVisibleForecastId(savedForecastInfoId: UUID) {
        val rootAccount = this.currentRootAccount
        // Stored as the UUID's string form, which lastVisibleForecastId parses back.
        rootAccount.setParameterNoNotify(lastVisibleKey.getValue(), savedForecastInfoId.toString())
    }

    fun refresh() {
        // Only suppresses queued refreshes; direct calls to generateForecast still run.
        if (ignoreDataChanges) {
            return
        }

        // enqueue a refresh task, which will generate the forecast
        // after a small delay.  if another refresh is requested by
        // the UI during the delay, then the delay will be reset
        refresher.enqueueRefresh()
    }

    protected fun generateForecast() {
        // get the currently active AccountBook; if there is no AccountBook (unlikely)
        // then exit early without regenerating the forecast
        val book = this.currentAccountBookOptional
        // Without a book, no forecast is produced and no listeners are attached.
        if (book == null) {
            return
        }

        val selectedAccounts = forecastViewModel.getSelectedAccounts()
        val futurePeriod = forecastViewModel.getFuturePeriod()
        val includeOverdueReminders = forecastViewModel.isIncludeOverdueReminders()
        val showTotal = forecastViewModel.isShowTotal()
        // Called only after the null check above, because determineDisplayCurrencyType reads
        // currentAccountBook, which throws when no book is loaded.
        val displayCurrencyType = determineDisplayCurrencyType(selectedAccounts)
        val reminderSet = book.getReminders()
        val transactionSet = book.getTransactionSet()

        // Listeners are attached on the first generation, not at construction, and only once per
        // attach/detach cycle.
        attachListeners()

        // kick off the actual forecast generation
        dataSetManager.refresh(
            selectedAccounts,
            futurePeriod,
            reminderSet,
            transactionSet,
            displayCurrencyType,
            includeOverdueReminders,
            showTotal
        )
    }

    /**
     * Stored here rather than on finish, so the marker and reminder handlers already see the
     * calculation that is running.
     */
    override fun foresightCalculationReset(data: ForesightForecastCalculation) {
        // keep track of the data currently being displayed
        graphData = data

        // update the xAxis label to reflect the future date
        updateFutureDate(data.getFutureDate())
    }

    /**
     * Order: the future date label, then currency and formatters, then markers, then the sum
     * result, which subclasses may leave empty.
     */
    override fun foresightCalculationFinished(data: ForesightForecastCalculation) {
        // update the xAxis label to reflect the future date
        updateFutureDate(data.getFutureDate())

        // update the table's currency type label and formatters
        updateDisplayCurrency(data.getReferenceCurrency())

        // update the chart with the markers for each account
        displayMarkersForAccounts(data, data.getAccounts())

        updateTransactionSumResult(data)
    }

    /**
     * Can be overridden by subclasses.  Not all subclasses
     * need to handle displaying the results of a sum
     */
    protected open fun updateTransactionSumResult(data: ForesightForecastCalculation) {
    }

    private fun attachListeners() {
        // listen to changes in reminders and transactions so that we can
        // recalculate the forecast if required
        this.attachReminderListener()
        this.attachTransactionListener()
    }

    private fun attachReminderListener() {
        if (!listeningToReminders) {
            val book = this.currentAccountBookOptional
            if (book != null) {
                val reminderSet = book.getReminders()
                reminderSet.addReminderListener(reminderListener)
                listeningToReminders = true
            }
        }
    }

    private fun attachTransactionListener() {
        if (!listeningToTransactions) {
            val book = this.currentAccountBookOptional
            if (book != null) {
                book.getTransactionSet().addTransactionListener(transactionListener)
                listeningToTransactions = true
            }
        }
    }

    /**
     * Builds the complete marker list and hands it over in one resetAccountMarkers call. Accounts
     * without a series index are left out.
     */
    private fun displayMarkersForAccounts(data: ForesightForecastCalculation, accounts: Collection<Account>) {
        val markersList = ArrayList<AccountMarkers>()
        for (account in accounts) {
            val accountUUID = account.getUUID()
            val accountMarkerInfos: List<AccountMarkerInfo> = this.getAccountMarkers(account)
            val seriesIndex = data.getSeriesIndexByAccountUUID()[accountUUID]
            if (seriesIndex != null) {
                val markers = AccountMarkers(accountUUID, seriesIndex, accountMarkerInfos)
                markersList.add(markers)
            }
        }
        this.resetAccountMarkers(markersList)
    }

    private fun getAccountMarkers(account: Account): List<AccountMarkerInfo> {
        return accountHelper.getMarkersForAccount(account)
    }

    protected abstract fun resetAccountMarkers(markers: List<AccountMarkers>)

    protected abstract fun updateMarkersForAccount(account: Account?, markers: AccountMarkers?)

    protected abstract fun updateFutureDate(futureDate: Int)

    protected abstract fun updateDisplayCurrency(displayCurrencyType: CurrencyType?)

    /**
     * Empty selection gives the base currency. Two accounts both in euros give euros. One in euros
     * and one in dollars gives the base currency.
     */
    private fun determineDisplayCurrencyType(accounts: Collection<Account>): CurrencyType {
        val baseCurrencyType =
            this.currentAccountBook.getCurrencies().getBaseType()

        if (accounts.isEmpty()) {
            return baseCurrencyType
        }

        val firstAccount = accounts.iterator().next()
        val refCurrencyType = firstAccount.getCurrencyType()
        for (account in accounts) {
            if (account.getCurrencyType() != refCurrencyType) {
                return baseCurrencyType
            }
        }

        return refCurrencyType
    }

    /**
     * Only TRANSACTION reminders are considered; null and other reminder types are dropped before
     * any UI work is queued.
     */
    protected fun processReminderEvent(reminder: Reminder?) {
        if (reminder == null || reminder.getReminderType() != Reminder.Type.TRANSACTION) {
            // ignore missing reminders, and non-transaction reminders
            return
        }

        // if the reminder is part of the current dataset, then recalculate the forecast
        UiUtil.runOnUIThread(Runnable {
            val parentTxn = reminder.getTransaction()
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn)
        })
    }

    protected fun processTransactionEvent(txn: AbstractTxn?) {
        if (txn == null) {
            // ignore missing transactions
            return
        }

        // if the transaction is part of the current dataset, then recalculate the forecast
        SwingUtilities.invokeLater(Runnable {
            // A split's own change is checked through its parent transaction, which is what
            // affectsCurrentDataSet takes.
            val parentTxn = txn.getParentTxn()
            generateForecastIfTxnAffectsCurrentDataSet(parentTxn)
        })
    }

    private fun generateForecastIfTxnAffectsCurrentDataSet(parentTxn: ParentTxn) {
        if (dataSetManager.affectsCurrentDataSet(parentTxn)) {
            // Goes through refresh(), so ignoreDataChanges and the collapsing delay both apply.
            this.refresh()
        }
    }

    /**
     * Listeners are detached before the data set is cleared, so later book events do not queue
     * refreshes against a cleared data set.
     */
    fun closeForecaster() {
        detachListeners()
        dataSetManager.clear()
        onCloseForecaster(this.currentAccountBookOptional)
    }

    protected fun detachListeners() {
        val accountBook = this.currentAccountBookOptional
        if (accountBook == null) {
            return
        }

        accountBook.getReminders().removeReminderListener(reminderListener)
        listeningToReminders = false

        accountBook.getTransactionSet().removeTransactionListener(transactionListener)
        listeningToTransactions = false
    }

    protected abstract fun onCloseForecaster(accountBook: AccountBook?)

    val currentAccountBookOptional: AccountBook?
        get() = featureModuleContext.getCurrentAccountBook()

    val currentAccountBook: AccountBook
        get() = this.currentAccountBookOptional ?: throw IllegalStateException("No AccountBook is currently loaded")

    val currentRootAccount: Account
        get() = this.currentAccountBook.getRootAccount()

    protected val baseCurrencyType: CurrencyType
        get() = this.currentAccountBook.getCurrencies().getBaseType()

    protected fun getBooleanPreference(prefKey: String, defaultValue: Boolean): Boolean {
        val rootAccount = this.currentRootAccount
        val booleanString = rootAccount.getParameter(prefKey)
        // A missing or blank value gives defaultValue. Any other value is true only when it equals
        // "true", ignoring case; for example, "yes" gives false.
        if (StringUtil.isNullOrBlank(booleanString)) {
            return defaultValue
        }
        return java.lang.Boolean.parseBoolean(booleanString)
    }

    protected fun loadSavedForecastInfoAndGenerateForecast(savedForecastId: UUID?) {
        val info = if (savedForecastId != null) favouritesRepository.findById(savedForecastId) else null
        if (info != null) {
            this.generateForecastForSavedForecastInfo(info)
        } else {
            this.generateForecast()
        }
    }

    val lastVisibleForecastId: UUID?
        get() {
            val rootAccount = this.currentRootAccount
            val rawId = rootAccount.getParameter(lastVisibleKey.getValue())
            // A non-blank value that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException.
            return if (StringUtil.isNullOrBlank(rawId)) null else UUID.fromString(rawId)
        }

    /**
     * Migrates the legacy last-visible forecast in a fixed order: load and convert it, store it as
     * a favourite, record its id as the last visible forecast, then remove the legacy parameter.
     * The legacy parameter is removed even when nothing was found or it failed to parse, so this
     * runs to completion at most once per book. Returns the converted id, or empty.
     */
    protected fun migrateLegacyFavourite(): Optional<UUID> {
        val optional = this.loadLegacySavedForecastInfo()
        val savedForecastInfoOptional = optional.map<SavedForecastInfo>(Function { savedForecastInfo: SavedForecastInfo ->
            this.toLastVisibleForecast(
                savedForecastInfo
            )
        })

        // store the converted forecast as a favourite
        savedForecastInfoOptional.ifPresent(Consumer { info: SavedForecastInfo? ->
            this.saveFavourite(
                info
            )
        })

        // save the last saved forecast (to the root account)
        val optional1 = savedForecastInfoOptional.map<UUID>(Function { obj: SavedForecastInfo -> obj.getId() })
        optional1.ifPresent(Consumer { savedForecastInfoId: UUID -> this.saveLastVisibleForecastId(savedForecastInfoId) })

        // remove the legacy parameter from the root account
        val rootAccount = this.currentRootAccount
        rootAccount.removeParameter(legacyLastVisibleKey.getValue())

        val optional2 = savedForecastInfoOptional.map<UUID>(Function { obj: SavedForecastInfo -> obj.getId() })
        return optional2
    }

    private fun toLastVisibleForecast(savedForecastInfo: SavedForecastInfo): SavedForecastInfo {
        val name = savedForecastInfo.getName()
        val accounts = savedForecastInfo.getAccounts()
        val futurePeriod = savedForecastInfo.getFuturePeriod()
        val implicit = true // last visible forecast is always implicit
        // Every converted forecast gets the same implicitSavedForecastId and implicit = true,
        // whatever id the legacy memento held.
        return SavedForecastInfo(implicitSavedForecastId, name, accounts, futurePeriod, implicit)
    }

    private fun loadLegacySavedForecastInfo(): Optional<SavedForecastInfo> {
        val key = legacyLastVisibleKey.getValue()
        val rootAccount = this.currentRootAccount
        val lastVisibleForecastJson = rootAccount.getParameter(key)
        // trim { it <= ' ' } strips the same characters as Java's String.trim, so a value of only
        // spaces or control characters counts as absent.
        if (lastVisibleForecastJson != null && lastVisibleForecastJson.trim { it <= ' ' }.isNotEmpty()) {
            try {
                val savedForecastInfoMemento: SavedForecastInfoMemento = jsonMapper.fromJson<SavedForecastInfoMemento>(
                    lastVisibleForecastJson,
                    SavedForecastInfoMemento::class.java
                )
                val currentAccountBook = this.currentAccountBook
                val fromMemento = SavedForecastInfo.createFromMemento(savedForecastInfoMemento, currentAccountBook)
                return Optional.of<SavedForecastInfo>(fromMemento)
            } catch (e: Exception) {
                // the memento is invalid, so remove it from the root account
                rootAccount.removeParameter(key)
                System.err.println("Invalid memento string for last visible forecast [" + lastVisibleForecastJson + "]")
            }
        }

        return Optional.empty<SavedForecastInfo>()
    }

    protected fun saveFavourite(savedForecastInfo: SavedForecastInfo?) {
        // A null argument throws NullPointerException at the !!.
        favouritesRepository.addFavourite(savedForecastInfo!!)
    }

    protected fun removeFavourite(savedForecastInfo: SavedForecastInfo) {
        val id = savedForecastInfo.getId()
        favouritesRepository.removeFavourite(id)
    }

    protected fun favouriteNameExists(name: String?): Boolean {
        // A null name throws NullPointerException at the !!.
        return favouritesRepository.favouriteNameExists(name!!)
    }

    private inner class InternalReminderListener : ReminderListener {
        override fun reminderAdded(r: Reminder) {
            this@AbstractForecasterController.processReminderEvent(r)
        }

        override fun reminderModified(r: Reminder) {
            this@AbstractForecasterController.processReminderEvent(r)
        }

        override fun reminderRemoved(r: Reminder) {
            this@AbstractForecasterController.processReminderEvent(r)
        }
    }

    /**
     * Null transactions are passed through and dropped in processTransactionEvent.
     */
    private inner class InternalTransactionListener : TransactionListener {
        override fun transactionAdded(txn: AbstractTxn?) {
            this@AbstractForecasterController.processTransactionEvent(txn)
        }

        override fun transactionModified(txn: AbstractTxn?) {
            this@AbstractForecasterController.processTransactionEvent(txn)
        }

        override fun transactionRemoved(txn: AbstractTxn?) {
            this@AbstractForecasterController.processTransactionEvent(txn)
        }
    }
}

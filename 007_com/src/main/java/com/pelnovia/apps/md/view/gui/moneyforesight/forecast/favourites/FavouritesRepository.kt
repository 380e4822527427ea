/*
 * Keeps the saved forecasts, called favourites, in an in-memory map keyed by id, loading them from
 * JSON in a root-account parameter when a book opens and clearing them when it closes. On opening
 * it also imports favourites stored under the older Forecaster parameters (a count plus numbered
 * entries), renames imports whose names clash, saves once if any were imported, and then deletes
 * those old parameters. Public mutators change the map and then call saveFavourites, which
 * serialises every memento and writes only when the JSON differs. Every public method is
 * synchronized on the instance, so map access is serialised.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster.ForecasterFavouriteInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.UUID
import java.util.stream.Stream

/**
 * Manages and persists the user's favourites.
 * Favourites are stored as a JSON string in the MD db.
 */
class FavouritesRepository(val featureModuleContext: FeatureModuleContext) {

    /**
     * Adding an info whose id is already present replaces the entry; HashMap iteration order is
     * unspecified, so saved and returned order is too.
     */
    private val favouritesById: MutableMap<UUID, SavedForecastInfo> = HashMap()
    private val gson: Gson = ForesightGson.GSON

    @Synchronized
    fun onAccountBookOpened() {
        // Clearing comes first, so a missing current book leaves the repository empty rather than
        // holding the previous book's favourites.
        favouritesById.clear()

        // load the favourites from the new book
        val accountBook = featureModuleContext.currentAccountBook ?: return

        loadSavedForecastMementosFrom(accountBook)
            .stream()
            .filter { it.isNotAnUnmigratedLastVisibleForecast } // skip unmigrated last-visible forecasts
            .map { SavedForecastInfo.createFromMemento(it, accountBook) }
            .forEach { addFavouriteInternal(it) }

        // migrate Forecaster favourites
        var migratedCount = 0
        // Each import gets a fresh random UUID, so it never overwrites an existing entry; the name
        // clash check also sees imports added earlier in this same pass.
        loadForecasterFavourites(accountBook)
            .map(this::convertToForesightFavourite)
            .map(this::renameIfClashing)
            .forEach { addFavouriteInternal(it); migratedCount++ }
        // A save runs only when the import added entries; the plain load above never writes.
        if (migratedCount > 0) {
            saveFavourites()
        }
        // The old parameters are removed whether or not each entry loaded, so entries that failed
        // to parse are not retried.
        deleteForecasterFavourites(accountBook)
    }

    @Synchronized
    fun onAccountBookClosing() {
        favouritesById.clear()
    }

    private fun deleteForecasterFavourites(accountBook: AccountBook) {
        val count = getCountOfForecasterFavourites(accountBook)
        val rootAccount = accountBook.rootAccount
        // Entries are numbered from 1, so a count of 3 removes the .1, .2 and .3 keys before the
        // count key itself.
        for (i in 0..<count) {
            rootAccount.removeParameter("forecaster.favourites.${i + 1}")
        }

        rootAccount.removeParameter("forecaster.favourites.count")
    }

    private fun renameIfClashing(savedForecastInfo: SavedForecastInfo): SavedForecastInfo {
        val name = savedForecastInfo.name
        if (favouriteNameExists(name)) {
            // Only the name changes; id, accounts, period and implicit flag are carried over, so
            // "Savings" becomes "Savings (migrated from Forecaster)".
            return SavedForecastInfo(
                savedForecastInfo.id,
                "$name (migrated from Forecaster)",
                savedForecastInfo.accounts,
                savedForecastInfo.futurePeriod,
                savedForecastInfo.isImplicit
            )
        }

        return savedForecastInfo
    }

    private fun convertToForesightFavourite(forecasterFavourite: ForecasterFavouriteInfo): SavedForecastInfo {
        // Imported favourites always get isImplicit false, so they count as explicit favourites.
        return SavedForecastInfo(
            UUID.randomUUID(),
            forecasterFavourite.name,
            forecasterFavourite.accounts,
            forecasterFavourite.futurePeriod,
            false
        )
    }

    private fun loadForecasterFavourites(accountBook: AccountBook): Stream<ForecasterFavouriteInfo> {
        val count = getCountOfForecasterFavourites(accountBook)
        val forecasterFavouriteInfos = LinkedList<ForecasterFavouriteInfo>()
        for (i in 0..<count) {
            // A favourite that fails to load is printed and skipped, and the remaining indices are
            // still tried.
            try {
                val forecasterFavouriteInfo = loadForecasterFavouriteInfo(i + 1, accountBook)
                forecasterFavouriteInfos += forecasterFavouriteInfo
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return forecasterFavouriteInfos.stream()
    }

    /**
     * Loads the Forecaster favourite stored under the given index in the root account's parameters.
     */
    private fun loadForecasterFavouriteInfo(
        index: Int,
        accountBook: AccountBook
    ): ForecasterFavouriteInfo {
        val rootAccount = accountBook.rootAccount
        val rawMemento = rootAccount.getParameter("forecaster.favourites.$index")
        val instance: ForecasterFavouriteInfo =
            ForecasterFavouriteInfo.getInstance(rawMemento, rootAccount)
        return instance
    }

    private fun getCountOfForecasterFavourites(accountBook: AccountBook): Int {
        val rootAccount = accountBook.rootAccount
        // A missing count parameter yields 0, which makes the load and delete loops run no
        // iterations.
        return rootAccount.getIntParameter("forecaster.favourites.count", 0)
    }

    /**
     * Loads the previously saved forecasts (known as favourites) from a given account.
     * An empty list is returned if no such forecasts are found or an error occurs.
     */
    private fun loadSavedForecastMementosFrom(accountBook: AccountBook): List<SavedForecastInfoMemento> {
        val rootAccount = accountBook.rootAccount
        val savedForecastsJson: String? = rootAccount.getParameter(KEY_SAVED_FORECASTS)
        // A null or blank parameter returns an empty list without calling the JSON parser.
        if (StringUtil.isNullOrBlank(savedForecastsJson)) {
            return emptyList()
        }

        // deserialise the JSON into a list of mementos
        try {
            // The TypeToken keeps the generic element type, so Gson builds
            // SavedForecastInfoMemento objects rather than generic maps.
            val collectionType: Type = object : TypeToken<List<SavedForecastInfoMemento>>() {}.type
            return gson.fromJson(savedForecastsJson, collectionType)
        } catch (e: Exception) {
            // invalid or incompatible JSON
            e.printStackTrace()
        }

        return emptyList()
    }

    @Synchronized
    private fun saveFavourites() {
        val accountBook = featureModuleContext.currentAccountBook ?: return
        val rootAccount = accountBook.rootAccount

        // The whole map is serialised on each save, not just the entry that changed.
        val mementos = favouritesById.values.stream().map { it.memento }.toList()
        val json = gson.toJson(mementos)

        // A missing parameter reads as "", so an empty map serialises to "[]", differs from it,
        // and is still written.
        val oldJSON = rootAccount.getParameter(KEY_SAVED_FORECASTS, "")

        // only save if something has changed
        if (json != oldJSON) {
            rootAccount.setParameterNoNotify(KEY_SAVED_FORECASTS, json)
            rootAccount.syncItem()
        }
    }

    @Synchronized
    fun favouriteNameExists(name: String): Boolean =
        favouritesById.values.parallelStream().anyMatch { it.name == name }

    @Synchronized
    fun addFavourite(info: SavedForecastInfo) {
        // An existing entry with the same id is replaced before the full set is saved.
        favouritesById[info.id] = info
        saveFavourites()
    }

    /**
     * Does not save, so building the map while a book opens causes no writes.
     */
    private fun addFavouriteInternal(info: SavedForecastInfo) {
        favouritesById[info.id] = info
    }

    @Synchronized
    fun removeFavourite(savedForecastInfo: SavedForecastInfo) {
        val id = savedForecastInfo.id
        removeFavourite(id)
    }

    @Synchronized
    fun removeFavourite(savedForecastInfoId: UUID) {
        // Removing an id that is absent leaves the map as it was, and saveFavourites then writes
        // only if the serialised JSON differs.
        favouritesById.remove(savedForecastInfoId)
        saveFavourites()
    }

    @Synchronized
    fun getFavourites(): List<SavedForecastInfo> {
        // Returns a copy, so callers can iterate or change it without holding the lock or
        // affecting the map.
        return ArrayList(favouritesById.values)
    }

    @Synchronized
    fun getExplicitFavourites(): List<SavedForecastInfo> =
        getFavourites().stream().filter { it.isExplicit }.toList()

    @Synchronized
    fun findById(savedForecastId: UUID): SavedForecastInfo? {
        // Returns null for an unknown id, including after onAccountBookClosing has cleared the
        // map.
        return favouritesById[savedForecastId]
    }

    companion object {
        private const val KEY_SAVED_FORECASTS = "moneyforesight.savedForecasts"
    }

}

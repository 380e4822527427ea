/*
 * Keeps the saved forecasts for the current account book in an in-memory map keyed by ID and
 * persists them as a JSON list of mementos in a root account parameter. Opening a book clears the
 * map and loads the stored JSON. It then imports favourites kept in numbered legacy parameters,
 * renaming any whose name is already taken. It rewrites the JSON when any legacy count is present
 * and then deletes those legacy parameters. Public add and remove methods change the map and then
 * save, and the save writes only when the serialized JSON differs from what is stored. Public
 * methods synchronize on the instance because they share the map.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster.ForecasterFavouriteInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Manages the saving / loading of Foresight favourites.
 */
public class FavouritesRepository {
	/**
	 * Root account parameter holding the JSON array of all favourites' mementos.
	 */
	private static final String KEY_SAVED_FORECASTS = "moneyforesight.savedForecasts";
	/**
	 * A put with an existing ID replaces that entry; HashMap order is unspecified, so both
	 * getFavourites and the saved JSON follow hash order, not insertion order.
	 */
	private final Map<UUID, SavedForecastInfo> favouritesById = new HashMap<>();
	private final Gson gson = ForesightGson.GSON;
	private final FeatureModuleContext featureModuleContext;

	public FavouritesRepository(FeatureModuleContext featureModuleContext) {
		NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");

		this.featureModuleContext = featureModuleContext;
	}

	/**
	 * The map is cleared before the null check so favourites from a previously open book never
	 * survive. Stored favourites are added before legacy ones, so renameIfClashing compares
	 * against them; for example, a legacy "Savings" next to a stored "Savings" becomes "Savings
	 * (migrated from Forecaster)".
	 */
	public synchronized void onAccountBookOpened() {
		AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
		favouritesById.clear();
		if (accountBook == null) {
			return;
		}
		loadSavedForecastMementosFrom(accountBook).stream()
				.filter(SavedForecastInfoMemento::isNotAnUnmigratedLastVisibleForecast)
				.map(memento -> SavedForecastInfo.createFromMemento(memento, accountBook))
				.forEach(this::addFavouriteInternal);
		loadForecasterFavourites(accountBook)
				.map(this::convertToForesightFavourite)
				.map(this::renameIfClashing)
				.forEach(this::addFavouriteInternal);
		// Migrated favourites are written to the stored JSON before the legacy parameters go. The
		// legacy parameters are removed for every index up to the count, including entries that
		// failed to load.
		if (getCountOfForecasterFavourites(accountBook) > 0) {
			// saveFavourites looks up the current account book again rather than using this
			// argument.
			saveFavourites();
		}
		deleteForecasterFavourites(accountBook);
	}

	public synchronized void onAccountBookClosing() {
		favouritesById.clear();
	}

	/**
	 * The count is read before anything is removed, and the count parameter itself is deleted
	 * last.
	 */
	private void deleteForecasterFavourites(AccountBook accountBook) {
		int count = getCountOfForecasterFavourites(accountBook);
		Account rootAccount = accountBook.getRootAccount();
		// Legacy favourites are stored with 1-based indices
		for (int i = 0; i < count; i++) {
			rootAccount.removeParameter("forecaster.favourites." + (i + 1));
		}
		rootAccount.removeParameter("forecaster.favourites.count");
	}

	/**
	 * Only the name changes; the ID, accounts, future period and implicit flag are carried over.
	 */
	private SavedForecastInfo renameIfClashing(SavedForecastInfo savedForecastInfo) {
		String name = savedForecastInfo.getName();
		if (favouriteNameExists(name)) {
			return new SavedForecastInfo(savedForecastInfo.getId(),
					name + " (migrated from Forecaster)",
					savedForecastInfo.getAccounts(),
					savedForecastInfo.getFuturePeriod(),
					savedForecastInfo.isImplicit());
		}

		return savedForecastInfo;
	}

	/**
	 * Each migrated favourite gets a new random ID and is always explicit, because the implicit
	 * flag is false.
	 */
	private SavedForecastInfo convertToForesightFavourite(ForecasterFavouriteInfo forecasterFavourite) {
		String name = forecasterFavourite.getName();
		Collection<Account> accounts = forecasterFavourite.getAccounts();
		FuturePeriod futurePeriod = forecasterFavourite.getFuturePeriod();
		return new SavedForecastInfo(UUID.randomUUID(),
				name,
				accounts,
				futurePeriod,
				false);
	}

	/**
	 * A failure at one index is printed and skipped while the rest still load; with a count of 3
	 * and index 2 failing, two favourites are returned.
	 */
	private Stream<ForecasterFavouriteInfo> loadForecasterFavourites(AccountBook accountBook) {
		int count = getCountOfForecasterFavourites(accountBook);
		List<ForecasterFavouriteInfo> forecasterFavouriteInfos = new LinkedList<>();
		for (int i = 0; i < count; i++) {
			try {
				ForecasterFavouriteInfo forecasterFavouriteInfo = loadForecasterFavouriteInfo(i + 1, accountBook);
				forecasterFavouriteInfos.add(forecasterFavouriteInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return forecasterFavouriteInfos.stream();
	}

	private ForecasterFavouriteInfo loadForecasterFavouriteInfo(int index, AccountBook accountBook) {
		Account rootAccount = accountBook.getRootAccount();
		String rawMemento = rootAccount.getParameter("forecaster.favourites." + index);
		return ForecasterFavouriteInfo.getInstance(rawMemento, rootAccount);
	}

	private int getCountOfForecasterFavourites(AccountBook accountBook) {
		Account rootAccount = accountBook.getRootAccount();
		// Defaults to 0 when the parameter is absent, so neither the load loop nor the delete loop
		// runs.
		return rootAccount.getIntParameter("forecaster.favourites.count", 0);
	}

	private List<SavedForecastInfoMemento> loadSavedForecastMementosFrom(AccountBook accountBook) {
		Account rootAccount = accountBook.getRootAccount();
		String savedForecastsJson = rootAccount.getParameter(KEY_SAVED_FORECASTS);
		// A null or blank parameter means no favourites; malformed JSON is printed and also yields
		// an empty list.
		if (StringUtil.isNullOrBlank(savedForecastsJson)) {
			return Collections.emptyList();
		}

		try {
			Type collectionType = new TypeToken<List<SavedForecastInfoMemento>>() {
			}.getType();
			return gson.fromJson(savedForecastsJson, collectionType);
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Serializes every entry's memento and writes and syncs the root account only when the result
	 * differs from the stored JSON, or from "" when nothing is stored.
	 */
	private synchronized void saveFavourites() {
		AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
		if (accountBook == null) {
			return;
		}

		Account rootAccount = accountBook.getRootAccount();
		List<SavedForecastInfoMemento> mementos = favouritesById.values()
				.stream()
				.map(SavedForecastInfo::getMemento)
				.collect(Collectors.toList());

		String json = gson.toJson(mementos);
		String oldJSON = rootAccount.getParameter(KEY_SAVED_FORECASTS, "");
		if (!json.equals(oldJSON)) {
			rootAccount.setParameterNoNotify(KEY_SAVED_FORECASTS, json);
			rootAccount.syncItem();
		}
	}

	public synchronized boolean favouriteNameExists(String name) {
		// Uses an exact, case-sensitive String.equals comparison on names.
		return favouritesById.values().parallelStream().anyMatch(sfi -> sfi.getName().equals(name));
	}

	/**
	 * Adding the same ID again replaces the entry; the change is persisted immediately.
	 */
	public synchronized void addFavourite(SavedForecastInfo info) {
		NullArgumentException.throwIfNull(info, "info");
		favouritesById.put(info.getId(), info);
		saveFavourites();
	}

	/**
	 * Does not save; it is called only from onAccountBookOpened, which already holds the lock and
	 * saves once at the end when legacy favourites exist.
	 */
	private void addFavouriteInternal(SavedForecastInfo info) {
		NullArgumentException.throwIfNull(info, "info");
		favouritesById.put(info.getId(), info);
	}

	public synchronized void removeFavourite(SavedForecastInfo savedForecastInfo) {
		NullArgumentException.throwIfNull(savedForecastInfo, "favouriteInfo");
		removeFavourite(savedForecastInfo.getId());
	}

	/**
	 * An unknown ID changes nothing, and saveFavourites then finds the JSON unchanged and skips
	 * the write.
	 */
	public synchronized void removeFavourite(UUID savedForecastInfoId) {
		NullArgumentException.throwIfNull(savedForecastInfoId, "savedForecastInfoId");

		favouritesById.remove(savedForecastInfoId);
		saveFavourites();
	}

	public synchronized List<SavedForecastInfo> getFavourites() {
		// Returns a new list, so changing it does not alter the repository's map.
		return new ArrayList<>(favouritesById.values());
	}

	public synchronized List<SavedForecastInfo> getExplicitFavourites() {
		return getFavourites().stream().filter(SavedForecastInfo::isExplicit).collect(Collectors.toList());
	}

	public synchronized Optional<SavedForecastInfo> findById(UUID savedForecastId) {
		// Empty when the ID is not in the map.
		return Optional.ofNullable(favouritesById.get(savedForecastId));
	}
}

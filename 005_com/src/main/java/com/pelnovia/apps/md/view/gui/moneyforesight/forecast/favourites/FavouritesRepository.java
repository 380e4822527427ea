/*
 * Keeps saved forecasts in memory, keyed by id, and mirrors them as one JSON string parameter on
 * the current account book's root account. When a book opens, it loads the stored mementos and
 * skips unmigrated last-visible forecasts. It then imports the numbered legacy
 * "forecaster.favourites.N" parameters, renames any whose name clashes, and deletes those legacy
 * parameters. Every add or remove rewrites the whole JSON parameter through saveFavourites. Public
 * methods are synchronized on the instance, so a map change and its save happen together.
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

public class FavouritesRepository {
	private static final String KEY_SAVED_FORECASTS = "moneyforesight.savedForecasts";
	/**
	 * Keyed by each favourite's id, so adding a favourite whose id already exists replaces the
	 * earlier one.
	 */
	private final Map<UUID, SavedForecastInfo> favouritesById;
	private final Gson gson;
	private final FeatureModuleContext featureModuleContext;

	public FavouritesRepository(final FeatureModuleContext featureModuleContext) {
		this.favouritesById = new HashMap<>();
		this.gson = ForesightGson.GSON;
		NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
		this.featureModuleContext = featureModuleContext;
	}

	/**
	 * Does nothing when no book is open. Stored favourites are added before legacy ones so that
	 * renameIfClashing can compare names against them. Each addFavourite call also saves, so the
	 * JSON parameter is rewritten once per favourite loaded.
	 */
	public synchronized void onAccountBookOpened() {
		final AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		if (accountBook == null) {
			return;
		}

		loadSavedForecastMementosFrom(accountBook).stream()
				.filter(SavedForecastInfoMemento::isNotAnUnmigratedLastVisibleForecast)
				.map(memento -> SavedForecastInfo.createFromMemento(memento, accountBook))
				.forEach(this::addFavourite);

		loadForecasterFavourites(accountBook).map(this::convertToForesightFavourite)
				.map(this::renameIfClashing).forEach(this::addFavourite);
		// Runs after the import has read the legacy entries; entries that failed to load are
		// removed as well.
		deleteForecasterFavourites(accountBook);
	}

	/**
	 * Legacy keys are 1-based: a count of 3 removes ".1", ".2" and ".3", then the count key
	 * itself.
	 */
	private void deleteForecasterFavourites(final AccountBook accountBook) {
		final int count = getCountOfForecasterFavourites(accountBook);
		final Account rootAccount = accountBook.getRootAccount();

		for (int i = 1; i <= count; i++) {
			rootAccount.removeParameter("forecaster.favourites." + i);
		}

		rootAccount.removeParameter("forecaster.favourites.count");
	}

	/**
	 * Appends one fixed suffix and keeps the id, accounts, period and implicit flag. For example,
	 * "Rent" becomes "Rent (migrated from Forecaster)" when a favourite named "Rent" already
	 * exists.
	 */
	private SavedForecastInfo renameIfClashing(final SavedForecastInfo savedForecastInfo) {
		final String name = savedForecastInfo.getName();
		if (favouriteNameExists(name)) {
			return new SavedForecastInfo(savedForecastInfo.getId(),
					name + " (migrated from Forecaster)",
					savedForecastInfo.getAccounts(),
					savedForecastInfo.getFuturePeriod(),
					savedForecastInfo.isImplicit());
		} else {
			return savedForecastInfo;
		}
	}

	private SavedForecastInfo convertToForesightFavourite(final ForecasterFavouriteInfo forecasterFavourite) {
		final String name = forecasterFavourite.getName();
		final Collection<Account> accounts = forecasterFavourite.getAccounts();
		final FuturePeriod futurePeriod = forecasterFavourite.getFuturePeriod();
		// Each legacy favourite gets a fresh random id and is stored as not implicit, which is the
		// last constructor argument.
		return new SavedForecastInfo(UUID.randomUUID(), name, accounts, futurePeriod, false);
	}

	private Stream<ForecasterFavouriteInfo> loadForecasterFavourites(final AccountBook accountBook) {
		final int count = getCountOfForecasterFavourites(accountBook);
		final List<ForecasterFavouriteInfo> forecasterFavouriteInfos = new LinkedList<>();
		// The loop index is 0-based but the keys are 1-based, hence i + 1. An entry that throws
		// has its stack trace printed and is skipped, and the remaining entries still load.
		for (int i = 0; i < count; i++) {

			try {
				final ForecasterFavouriteInfo forecasterFavouriteInfo = loadForecasterFavouriteInfo(i + 1, accountBook);
				forecasterFavouriteInfos.add(forecasterFavouriteInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return forecasterFavouriteInfos.stream();
	}

	private ForecasterFavouriteInfo loadForecasterFavouriteInfo(final int index, final AccountBook accountBook) {
		final Account rootAccount = accountBook.getRootAccount();
		final String rawMemento = rootAccount.getParameter("forecaster.favourites." + index);
		return ForecasterFavouriteInfo.getInstance(rawMemento, rootAccount);
	}

	/**
	 * A missing or non-numeric count makes Integer.parseInt throw NumberFormatException, which
	 * gives 0, so nothing is imported or deleted.
	 */
	private int getCountOfForecasterFavourites(final AccountBook accountBook) {
		final Account rootAccount = accountBook.getRootAccount();
		final String count = rootAccount.getParameter("forecaster.favourites.count");
		try {
			return Integer.parseInt(count);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Gives an empty list for a null or blank parameter. It also gives an empty list for any parse
	 * failure, after printing the stack trace.
	 */
	private List<SavedForecastInfoMemento> loadSavedForecastMementosFrom(final AccountBook accountBook) {
		final Account rootAccount = accountBook.getRootAccount();
		final String savedForecastsJson = rootAccount.getParameter(KEY_SAVED_FORECASTS);
		if (StringUtil.isNullOrBlank(savedForecastsJson)) {
			return Collections.emptyList();
		} else {
			try {
				// The anonymous TypeToken subclass captures the generic
				// List<SavedForecastInfoMemento> type, which erasure would otherwise hide from
				// Gson.
				final Type collectionType = new TypeToken<List<SavedForecastInfoMemento>>() {

				}.getType();
				final List<SavedForecastInfoMemento> deserialised = gson.fromJson(savedForecastsJson, collectionType);
				return deserialised;
			} catch (Exception e) {
				e.printStackTrace();
				return Collections.emptyList();
			}
		}
	}

	/**
	 * A no-op when no book is open. Otherwise it replaces the parameter with the full current set
	 * rather than patching single entries.
	 */
	private synchronized void saveFavourites() {

		final AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
		if (accountBook == null) {
			// Nothing to save
			return;
		}

		final Account rootAccount = accountBook.getRootAccount();
		rootAccount.removeParameter(KEY_SAVED_FORECASTS);

		final List<SavedForecastInfoMemento> mementos = createMementosForSavedForecasts();
		final String json = gson.toJson(mementos);
		rootAccount.setParameterNoNotify(KEY_SAVED_FORECASTS, json);
	}

	private List<SavedForecastInfoMemento> createMementosForSavedForecasts() {
		return this.favouritesById.values().stream().map(SavedForecastInfo::getMemento).collect(Collectors.toList());
	}

	public synchronized boolean favouriteNameExists(final String name) {
		// Uses an exact, case-sensitive String.equals, so "rent" and "Rent" do not clash.
		return favouritesById.values().parallelStream().anyMatch(sfi -> sfi.getName().equals(name));
	}

	public synchronized void addFavourite(final SavedForecastInfo info) {
		NullArgumentException.throwIfNull(info, "info");
		this.favouritesById.put(info.getId(), info);
		saveFavourites();
	}

	/**
	 * Delegates to the id overload, so removal saves in the same way.
	 */
	public synchronized void removeFavourite(final SavedForecastInfo savedForecastInfo) {
		NullArgumentException.throwIfNull(savedForecastInfo, "favouriteInfo");
		removeFavourite(savedForecastInfo.getId());
	}

	public synchronized void removeFavourite(final UUID savedForecastInfoId) {
		NullArgumentException.throwIfNull(savedForecastInfoId, "savedForecastInfoId");
		favouritesById.remove(savedForecastInfoId);
		saveFavourites();
	}

	public synchronized List<SavedForecastInfo> getFavourites() {
		// Returns a copy, so callers can iterate without holding the lock. Its order follows the
		// HashMap, not the order of insertion.
		return new ArrayList<>(this.favouritesById.values());
	}

	public synchronized List<SavedForecastInfo> getExplicitFavourites() {
		return getFavourites().stream().filter(SavedForecastInfo::isExplicit).collect(Collectors.toList());
	}

	public synchronized Optional<SavedForecastInfo> findById(final UUID savedForecastId) {
		return Optional.ofNullable(this.favouritesById.get(savedForecastId));
	}
}

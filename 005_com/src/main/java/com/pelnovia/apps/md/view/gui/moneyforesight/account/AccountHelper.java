/*
 * Reads and writes forecast settings stored on the accounts of the current account book: a chart
 * color kept as an integer preference, and marker lists and credit-card reminder info kept as JSON
 * parameters. Account lookups walk the tree down from the book's root account, either by a fixed
 * set of account types or by a predicate, and return the results sorted by name. Each lookup asks
 * the context for the current book at call time and yields an empty result when there is none.
 * Marker and reminder writes replace the whole stored value and then call the registered listeners
 * synchronously.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.account;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardReminderInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;
import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.Color;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AccountHelper {

	private static final String PARAM_NAME_COLOR = "moneyforesight.account.color";

	private static final String PARAM_NAME_ACCOUNT_MARKERS = "moneyforesight.account.markers";

	private static final String CREDIT_CARD_REMINDER_INFO = "moneyforesight.creditcardreminder.info";

	private final FeatureModuleContext featureModuleContext;

	/**
	 * Every list this class builds is sorted with this comparator, so callers see accounts in name
	 * order rather than in tree order.
	 */
	private final Comparator<Account> accountNameComparator = new AccountNameComparator();

	private final Gson gson = ForesightGson.GSON;

	/**
	 * Copy-on-write lets a listener register another listener while a notification loop is running
	 * without a ConcurrentModificationException. The loop iterates over the snapshot taken when it
	 * started. Adding the same listener twice makes it get called twice.
	 */
	private final List<MarkerUpdateListener> markerUpdateListeners = new CopyOnWriteArrayList<>();

	private final List<CreditCardReminderUpdateListener> creditCardReminderUpdateListeners = new CopyOnWriteArrayList<>();

	/**
	 * These three sets are filled only in the constructor and are read by the type-based tree
	 * walk.
	 */
	private final Set<Account.AccountType> forecastableAccountTypes = new HashSet<>();

	private final Set<Account.AccountType> creditCardAccountTypes = new HashSet<>();

	private final Set<Account.AccountType> bankAccountTypes = new HashSet<>();

	public AccountHelper(FeatureModuleContext featureModuleContext) {
		NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
		this.featureModuleContext = featureModuleContext;
		// Forecastable means these six types, and excludes INCOME, EXPENSE, ROOT and SECURITY.
		this.forecastableAccountTypes.add(Account.AccountType.ASSET);
		this.forecastableAccountTypes.add(Account.AccountType.BANK);
		this.forecastableAccountTypes.add(Account.AccountType.CREDIT_CARD);
		this.forecastableAccountTypes.add(Account.AccountType.LIABILITY);
		this.forecastableAccountTypes.add(Account.AccountType.LOAN);
		this.forecastableAccountTypes.add(Account.AccountType.INVESTMENT);

		this.creditCardAccountTypes.add(Account.AccountType.CREDIT_CARD);

		this.bankAccountTypes.add(Account.AccountType.BANK);
	}

	public void applyDefaultAccountColors() {
		List<Account> forecastableAccounts = this.getForecastableAccounts();
		// Only forecastable accounts that have no stored color are considered. They are capped at
		// the size of the default chart palette, so any uncolored accounts beyond that count keep
		// no color. Because the list comes back sorted by name, colors are handed out in name
		// order.
		List<Account> accountsWithNoColor = forecastableAccounts.stream().filter(account -> !AccountHelper.getColorFor(account).isPresent()).limit(Colors.DEFAULT_CHART_COLORS.size()).collect(Collectors.toList());
		// A fresh enumerator is created on each call, so every run starts from the enumerator's
		// first color.
		ColorEnumerator colors = new ColorEnumerator();
		for (int i = 0; i < accountsWithNoColor.size(); i++) {
			Account account = accountsWithNoColor.get(i);
			AccountHelper.setAccountColor(account, colors.nextColor());
		}
	}

	/**
	 * A null collection gives an empty set, and duplicate UUIDs collapse into one entry.
	 */
	public static Set<String> getUUIDsFrom(Collection<Account> accounts) {
		if (accounts == null) {
			return Collections.emptySet();
		}
		return accounts.stream().map(PelnoviaSyncableItem::getUUID).collect(Collectors.toSet());
	}

	public static String getDisplayNameFor(Account.AccountType accountType) {
		switch (accountType) {
		case EXPENSE:
			return "Expense";
		case INCOME:
			return "Income";
		case CREDIT_CARD:
			return "Credit Card";
		case LOAN:
			return "Loan";
		case LIABILITY:
			return "Liability";
		case BANK:
			return "Bank";
		case ASSET:
			return "Asset";
		case INVESTMENT:
			return "Investment";
		case ROOT:
			return "Root";
		case SECURITY:
			return "Security";
		default:
			// Any enum constant not listed above falls back to its raw constant name.
			return accountType.name();
		}
	}

	public List<Account> getForecastableAccounts() {
		return this.getAccounts(this.forecastableAccountTypes);
	}

	public List<Account> getActiveCreditCardAccounts() {
		return this.getAccounts(this.creditCardAccountTypes);
	}

	/**
	 * Type-based walk used by the forecastable, credit-card and bank queries. The root account
	 * itself is never included.
	 */
	private List<Account> getAccounts(Set<Account.AccountType> accountTypes) {
		List<Account> accounts = new ArrayList<>();
		AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		if (accountBook != null) {
			this.addSubAccounts(accountBook.getRootAccount(), accounts, accountTypes);
		}
		accounts.sort(this.accountNameComparator);
		return accounts;
	}

	public List<Account> getAllAccounts() {
		return this.getAccounts((acct) -> true, false);
	}

	public Optional<Account> getAccountByUuid(String accountUuid) {
		List<Account> accountsForUUIDs = this.getAccountsForUUIDs(Collections.singletonList(accountUuid));
		return accountsForUUIDs.stream().findFirst();
	}

	public List<Account> getAccounts(Predicate<Account> accountPredicate) {
		return this.getAccounts(accountPredicate, false);
	}

	public List<Account> getAllAccounts(boolean includeRootAccount) {
		return this.getAccounts((acct) -> true, includeRootAccount);
	}

	/**
	 * Unlike the type-based walk, this visits every descendant. A child is reached even when its
	 * parent fails the predicate.
	 */
	private List<Account> getAccounts(Predicate<Account> accountPredicate, boolean includeRootAccount) {
		List<Account> accounts = new ArrayList<>();
		AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		if (accountBook != null) {
			Account rootAccount = accountBook.getRootAccount();
			if (includeRootAccount) {
				// The root is added before sorting, so it takes its place by name rather than
				// staying first.
				accounts.add(rootAccount);
			}
			this.addSubAccounts(rootAccount, accounts, accountPredicate);
		}
		accounts.sort(this.accountNameComparator);
		return accounts;
	}

	/**
	 * Collects the same accounts as the predicate walk without the root. It builds the full sorted
	 * list first and then streams it, so the stream is not lazy over the tree.
	 */
	public Stream<Account> getAccountStream(Predicate<Account> accountPredicate) {
		List<Account> accounts = new ArrayList<>();
		AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		if (accountBook != null) {
			this.addSubAccounts(accountBook.getRootAccount(), accounts, accountPredicate);
		}
		accounts.sort(this.accountNameComparator);
		return accounts.stream();
	}

	// Only descends into active accounts whose type matches.
	private void addSubAccounts(Account parentAcct, List<Account> accounts, Set<Account.AccountType> accountTypes) {
		int sz = parentAcct.getSubAccountCount();
		for (int i = 0; i < sz; i++) {
			Account acct = parentAcct.getSubAccount(i);
			Account.AccountType accountType = acct.getAccountType();
			// Example: an inactive BANK account is skipped along with all of its sub-accounts,
			// even active ones. A BANK account placed under an INCOME account is never reached
			// either.
			if (accountTypes.contains(accountType) && !acct.getAccountIsInactive()) {
				accounts.add(acct);
				this.addSubAccounts(acct, accounts, accountTypes);
			}
		}
	}

	private void addSubAccounts(Account parentAcct, List<Account> accounts, Predicate<Account> accountPredicate) {
		int sz = parentAcct.getSubAccountCount();
		for (int i = 0; i < sz; i++) {
			Account acct = parentAcct.getSubAccount(i);
			if (accountPredicate.test(acct)) {
				accounts.add(acct);
			}
			// The recursion sits outside the if, so a non-matching account's children are still
			// tested.
			this.addSubAccounts(acct, accounts, accountPredicate);
		}
	}

	public Optional<Color> getColorForAccountUuid(String accountUuid) {
		return this.getAccountByUUID(accountUuid).flatMap(AccountHelper::getColorFor);
	}

	/**
	 * An account without the preference reads as 0 and is treated the same as one whose color was
	 * cleared.
	 */
	public static Optional<Color> getColorFor(Account account) {
		int rgbValue = account.getPreferenceInt(PARAM_NAME_COLOR, 0);
		// 0 means no color has been assigned
		if (rgbValue == 0) {
			return Optional.empty();
		}
		// The one-argument Color constructor ignores the high byte and yields an opaque color.
		// Opaque black is stored by setAccountColor as the nonzero ARGB value 0xFF000000, so it is
		// not mistaken for "no color".
		return Optional.of(new Color(rgbValue));
	}

	public static void setAccountColor(Account account, Color color) {
		if (color == null) {
			// Writing 0 clears the color, because getColorFor reads 0 as empty.
			account.setPreference(PARAM_NAME_COLOR, 0);
		} else {
			account.setPreference(PARAM_NAME_COLOR, color.getRGB());
		}
	}

	/**
	 * Returns an empty list when the parameter is blank, or when parsing fails; the failure is
	 * printed. A successful parse is copied into a new ArrayList, so that result is modifiable.
	 * The empty results are not modifiable.
	 */
	public List<AccountMarkerInfo> getMarkersForAccount(Account account) {
		String rawMarkersString = account.getParameter(PARAM_NAME_ACCOUNT_MARKERS);
		if (StringUtil.isNullOrBlank(rawMarkersString)) {
			return Collections.emptyList();
		}
		try {
			final Type collectionType = new TypeToken<List<AccountMarkerInfo>>() {
			}.getType();
			List<AccountMarkerInfo> tempResult = this.gson.fromJson(rawMarkersString, collectionType);
			return new ArrayList<>(tempResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Collections.emptyList();
	}

	public void addMarkerToAccount(AccountMarkerInfo marker, Account account) {
		NullArgumentException.throwIfNull(marker, "marker");
		NullArgumentException.throwIfNull(account, "selectedAccount");
		List<AccountMarkerInfo> accountMarkers = this.getMarkersForAccount(account);
		// The copy is needed because the list from getMarkersForAccount may be an unmodifiable
		// empty list.
		List<AccountMarkerInfo> tempList = new ArrayList<>(accountMarkers);
		tempList.add(marker);

		// This is a read-modify-write of the whole stored JSON, so the new marker is appended
		// after the existing ones.
		this.updateAccountMarkers(account, tempList);
	}

	public void updateAccountMarkers(Account account, List<AccountMarkerInfo> markers) {
		NullArgumentException.throwIfNull(account, "account");
		NullArgumentException.throwIfNull(markers, "markers");
		try {
			// The full list is serialized and overwrites the previous parameter. Passing an empty
			// list stores an empty JSON array.
			String json = this.gson.toJson(markers);
			account.setParameter(PARAM_NAME_ACCOUNT_MARKERS, json);

			// Listeners run only after the parameter was written. If serialization or the write
			// throws, the error is printed and no listener is notified.
			this.notifyMarkerUpdateListeners(account);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addMarkerUpdateListener(MarkerUpdateListener listener) {
		this.markerUpdateListeners.add(listener);
	}

	public void addCreditCardReminderUpdateListener(CreditCardReminderUpdateListener listener) {
		this.creditCardReminderUpdateListeners.add(listener);
	}

	private void notifyMarkerUpdateListeners(Account account) {
		for (MarkerUpdateListener listener : this.markerUpdateListeners) {
			listener.accountMarkersUpdated(account);
		}
	}

	private void notifyCreditCardReminderUpdateListeners(Account account) {
		for (CreditCardReminderUpdateListener listener : this.creditCardReminderUpdateListeners) {
			listener.reminderUpdated(account);
		}
	}

	public List<Account> getAccountsForUUIDs(List<String> accountUUIDs) {
		AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		// A null UUID list or a missing book gives an empty list, not an exception.
		if (accountBook == null || accountUUIDs == null) {
			return Collections.emptyList();
		}
		List<Account> result = new ArrayList<>(accountUUIDs.size());
		for (String accountUuid : accountUUIDs) {
			Account account = accountBook.getAccountByUUID(accountUuid);
			// Unknown UUIDs are dropped silently. The result keeps the input order and may be
			// shorter than the input.
			if (account != null) {
				result.add(account);
			}
		}
		return result;
	}

	public Optional<Account> getAccountByUUID(String accountUUID) {
		AccountBook accountBook = this.featureModuleContext.getCurrentAccountBook();
		if (accountBook == null) {
			return Optional.empty();
		}
		// ofNullable turns an unknown UUID into an empty Optional.
		return Optional.ofNullable(accountBook.getAccountByUUID(accountUUID));
	}

	public List<Account> getActiveBankAccounts() {
		return this.getAccounts(this.bankAccountTypes);
	}

	public void updateCreditCardReminder(Account creditCardAccount, CreditCardReminderInfo creditCardReminderInfo) {
		NullArgumentException.throwIfNull(creditCardAccount, "creditCardAccount");
		NullArgumentException.throwIfNull(creditCardReminderInfo, "creditCardReminderInfo");
		try {
			String json = this.gson.toJson(creditCardReminderInfo);
			// The reminder is stored as a single JSON object and replaces any earlier one for this
			// account.
			creditCardAccount.setParameter(CREDIT_CARD_REMINDER_INFO, json);

			this.notifyCreditCardReminderUpdateListeners(creditCardAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null, not an empty object, when nothing is stored or when the stored JSON cannot be
	 * parsed.
	 */
	public CreditCardReminderInfo getCreditCardReminderInfo(Account creditCardAccount) {
		String reminderInfoJson = creditCardAccount.getParameter(CREDIT_CARD_REMINDER_INFO);
		if (StringUtil.isNullOrBlank(reminderInfoJson)) {
			return null;
		}
		return this.convertReminderInfoJson(reminderInfoJson);
	}

	private CreditCardReminderInfo convertReminderInfoJson(String reminderInfoJson) {
		try {
			return this.gson.fromJson(reminderInfoJson, CreditCardReminderInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public AccountBook getCurrentAccountBook() {
		return this.featureModuleContext.getCurrentAccountBook();
	}

	/**
	 * Implementations are called on the thread that updated the markers, once for each
	 * registration, with the account whose markers were rewritten.
	 */
	public interface MarkerUpdateListener {

		public void accountMarkersUpdated(Account account);
	}

	/**
	 * Called synchronously after a credit-card reminder was stored on the given account.
	 */
	public interface CreditCardReminderUpdateListener {

		public void reminderUpdated(Account account);
	}

}

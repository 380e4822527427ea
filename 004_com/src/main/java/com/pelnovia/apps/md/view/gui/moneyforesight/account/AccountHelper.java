package com.pelnovia.apps.md.view.gui.moneyforesight.account;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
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

/**
 * This class contains utility methods for working with accounts in MoneyForesight.
 */
public final class AccountHelper {
	
	private final AccountBook book;
	private static final String PARAM_NAME_COLOR = "moneyforesight.account.color";
	private static final String PARAM_NAME_ACCOUNT_MARKERS = "moneyforesight.account.markers";
	private static final String CREDIT_CARD_REMINDER_INFO = "moneyforesight.creditcardreminder.info";
	private final Comparator<Account> accountNameComparator = new AccountNameComparator();
	private final Gson gson = ForesightGson.GSON;
	/**
	 * Copy-on-write lists let a listener be added during notification; each loop iterates over a
	 * snapshot.
	 */
	private final List<MarkerUpdateListener> markerUpdateListeners = new CopyOnWriteArrayList<>();
	private final List<CreditCardReminderUpdateListener> creditCardReminderUpdateListeners = new CopyOnWriteArrayList<>();
	private final Set<AccountType> forecastableAccountTypes = new HashSet<>();
	private final Set<AccountType> creditCardAccountTypes = new HashSet<>();
	private final Set<AccountType> bankAccountTypes = new HashSet<>();
	
	/**
	 * 
	 * @param book The current AccountBook instance.
	 */
	public AccountHelper(AccountBook book) {
		this.book = book;
		// EXPENSE, INCOME, ROOT and SECURITY are excluded, and since recursion stops at
		// non-matching accounts, nothing beneath them is considered either.
		forecastableAccountTypes.add(AccountType.ASSET);
		forecastableAccountTypes.add(AccountType.BANK);
		forecastableAccountTypes.add(AccountType.CREDIT_CARD);
		forecastableAccountTypes.add(AccountType.LIABILITY);
		forecastableAccountTypes.add(AccountType.LOAN);
		forecastableAccountTypes.add(AccountType.INVESTMENT);
		creditCardAccountTypes.add(AccountType.CREDIT_CARD);
		bankAccountTypes.add(AccountType.BANK);
	}
	
	/**
	 * Assigns colors to forecastable accounts that do not already have an assigned color.
	 */
	public void applyDefaultAccountColors() {
		final List<Account> forecastableAccounts = getForecastableAccounts();
		// Only as many uncolored accounts as DEFAULT_CHART_COLORS has entries are colored, taken
		// in name order; the rest stay uncolored until a later call. Each call uses a new
		// ColorEnumerator, so the color sequence starts over.
		final List<Account> accountsWithNoColor = forecastableAccounts.stream()
			.filter(account -> !getColorFor(account).isPresent())
			.limit(Colors.DEFAULT_CHART_COLORS.size())
			.collect(Collectors.toList());
		final ColorEnumerator colors = new ColorEnumerator();
		for (int i = 0; i < accountsWithNoColor.size(); i++) {
			final Account account = accountsWithNoColor.get(i);
			setAccountColor(account, colors.nextColor());
		}
	}
	
	/**
	 * Duplicate UUIDs collapse into one entry.
	 */
	public static Set<String> getUUIDsFrom(Collection<Account> accounts) {
		if (accounts == null) {
			return Collections.emptySet();
		}
		return accounts.stream().map(PelnoviaSyncableItem::getUUID).collect(Collectors.toSet());
	}
	
	/**
	 * Gets the nicely formatted display name for the specified {@link AccountType}.
	 * @param accountType The {@link AccountType} instance to lookup.
	 * @return The nicely formatted display name for the specified AccountType.
	 */
	public static String getDisplayNameFor(AccountType accountType) {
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
		}
		// Fallback for types not listed above; a null type throws NullPointerException from the
		// switch.
		return accountType.name();
	}
	
	/**
	 * Returns a list of all accounts that are forecastable and <em>not</em> inactive.
	 * @return A list of all accounts that are forecastable and <em>not</em> inactive.
	 */
	public List<Account> getForecastableAccounts() {
		return getAccounts(forecastableAccountTypes);
	}
	
	public List<Account> getActiveCreditCardAccounts() {
		return getAccounts(creditCardAccountTypes);
	}
	
	private List<Account> getAccounts(Set<AccountType> accountTypes) {
		final List<Account> accounts = new ArrayList<>();
		addSubAccounts(book.getRootAccount(), accounts, accountTypes);
		// Sorting by name discards the tree order built by the recursion.
		accounts.sort(accountNameComparator);
		return accounts;
	}
	
	/**
	 * Returns a list of all accounts, including inactive ones, sorted by account name.
	 * @return A list of all accounts, including inactive ones, sorted by account name.
	 */
	public List<Account> getAllAccounts() {
		return getAccounts(acct -> true, false);
	}
	
	public Optional<Account> getAccountByUuid(String accountUuid) {
		List<Account> accountsForUUIDs = getAccountsForUUIDs(Collections.singletonList(accountUuid));
		return accountsForUUIDs.stream().findFirst();
	}
	
	/**
	 * Returns a list of accounts that match the specified predicate. Accounts are sorted by name.
	 * @param accountPredicate The predicate to match.
	 * @return A list of accounts that match the specified predicate that is sorted by account name.
	 */
	public List<Account> getAccounts(Predicate<Account> accountPredicate) {
		return getAccounts(accountPredicate, false);
	}
	
	public List<Account> getAllAccounts(boolean includeRootAccount) {
		return getAccounts(acct -> true, includeRootAccount);
	}
	
	private List<Account> getAccounts(Predicate<Account> accountPredicate, boolean includeRootAccount) {
		final List<Account> accounts = new ArrayList<>();
		final Account rootAccount = book.getRootAccount();
		// The root is added before sorting, so it ends up wherever the name comparator places it.
		if (includeRootAccount) {
			accounts.add(rootAccount);
		}
		addSubAccounts(rootAccount, accounts, accountPredicate);
		accounts.sort(accountNameComparator);
		return accounts;
	}
	
	/**
	 * Returns a stream of accounts that match the specified predicate. Accounts are sorted by name.
	 * @param accountPredicate The predicate to match.
	 * @return A stream of accounts that match the specified predicate that is sorted by account name.
	 */
	public Stream<Account> getAccountStream(Predicate<Account> accountPredicate) {
		final List<Account> accounts = new ArrayList<>();
		addSubAccounts(book.getRootAccount(), accounts, accountPredicate);
		accounts.sort(accountNameComparator);
		return accounts.stream();
	}
	
	/**
	 * Descends only into accounts that match a type and are active, so a matching account under an
	 * excluded or inactive parent is left out, e.g. an active bank account nested under an
	 * inactive one.
	 */
	private void addSubAccounts(Account parentAcct, List<Account> accounts, Set<AccountType> accountTypes) {
		final int sz = parentAcct.getSubAccountCount();
		for (int i = 0; i < sz; i++) {
			final Account acct = parentAcct.getSubAccount(i);
			final AccountType accountType = acct.getAccountType();
			if (accountTypes.contains(accountType) && !acct.getAccountIsInactive()) {
				accounts.add(acct);
				addSubAccounts(acct, accounts, accountTypes);
			}
		}
	}
	
	/**
	 * Unlike the type-set overload, this visits every descendant whatever its parent matched, and
	 * keeps inactive accounts unless the predicate rejects them.
	 */
	private void addSubAccounts(Account parentAcct, List<Account> accounts, Predicate<Account> accountPredicate) {
		final int sz = parentAcct.getSubAccountCount();
		for (int i = 0; i < sz; i++) {
			final Account acct = parentAcct.getSubAccount(i);
			if (accountPredicate.test(acct)) {
				accounts.add(acct);
			}
			addSubAccounts(acct, accounts, accountPredicate);
		}
	}
	
	public Optional<Color> getColorForAccountUuid(String accountUuid) {
		return getAccountByUUID(accountUuid).flatMap(AccountHelper::getColorFor);
	}
	
	/**
	 * Returns the chart color for the specified account.
	 * @param account The account to inspect for an assigned chart color.
	 * @return An {@link Optional} instance containing the assigned chart color for the specified account. If the account does not
	 * have an assigned chart color, this method will return an empty {@link Optional} instance.
	 */
	public static Optional<Color> getColorFor(Account account) {
		// A stored 0 means no color. getRGB includes the alpha byte, so opaque black is stored as
		// 0xFF000000 (-16777216) and stays distinct from unset.
		final int rgbValue = account.getPreferenceInt(PARAM_NAME_COLOR, 0);
		if (rgbValue == 0) {
			return Optional.empty();
		}
		return Optional.of(new Color(rgbValue));
	}
	
	/**
	 * Sets the chart color for the specified account.
	 * @param account The account instance.
	 * @param color The chart color to associate with the account. If this parameter is {@code null}, then the account's color will be reset.
	 */
	public static void setAccountColor(Account account, Color color) {
		if (color == null) {
			// Writing 0 makes getColorFor report no color.
			account.setPreference(PARAM_NAME_COLOR, 0);
		} else {
			account.setPreference(PARAM_NAME_COLOR, color.getRGB());
		}
	}
	
	/**
	 * Gets the configured markers for the specified account.
	 * @param account The account instance.
	 * @return The configured markers for the specified account.
	 */
	public List<AccountMarkerInfo> getMarkersForAccount(Account account) {
		final String rawMarkersString = account.getParameter(PARAM_NAME_ACCOUNT_MARKERS);
		if (StringUtil.isNullOrBlank(rawMarkersString)) {
			return Collections.emptyList();
		}
		// Any parse failure is printed and treated as no markers; a stored JSON null makes
		// fromJson return null, the copy below then throws, and the catch returns an empty list.
		try {
			Type collectionType = new TypeToken<List<AccountMarkerInfo>>(){}.getType();
			List<AccountMarkerInfo> tempResult = gson.fromJson(rawMarkersString, collectionType);
			return new ArrayList<>(tempResult);
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}
	
	/**
	 * Adds the specified marker to the specified account.
	 * @param marker The marker to add.
	 * @param account The account to add the marker to.
	 */
	public void addMarkerToAccount(AccountMarkerInfo marker, Account account) {
		NullArgumentException.throwIfNull(marker, "marker");
		NullArgumentException.throwIfNull(account, "selectedAccount");
		final List<AccountMarkerInfo> accountMarkers = getMarkersForAccount(account);
		// The copy is needed because getMarkersForAccount returns an immutable empty list when
		// nothing is stored or parsing fails. There is no duplicate check, so the same marker can
		// be added twice.
		final List<AccountMarkerInfo> tempList = new ArrayList<>(accountMarkers);
		tempList.add(marker);
		updateAccountMarkers(account, tempList);
	}
	
	/**
	 * Updates the markers for the specified account.
	 * @param account The account to update.
	 * @param markers The new markers for the specified account.
	 */
	public void updateAccountMarkers(Account account, List<AccountMarkerInfo> markers) {
		NullArgumentException.throwIfNull(account, "account");
		NullArgumentException.throwIfNull(markers, "markers");
		// Listeners hear of the change only after the parameter is written. A failure while
		// serializing, storing or inside a listener is printed, not rethrown, and later listeners
		// are skipped.
		try {
			final String json = gson.toJson(markers);
			account.setParameter(PARAM_NAME_ACCOUNT_MARKERS, json);
			notifyMarkerUpdateListeners(account);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a listener that will be notified when an account's markers are updated.
	 * @param listener The listener to add.
	 */
	public void addMarkerUpdateListener(MarkerUpdateListener listener) {
		markerUpdateListeners.add(listener);
	}
	
	/**
	 * Adds a listener that will be notified when an account's credit card reminder is updated.
	 * @param listener The listener to add.
	 */
	public void addCreditCardReminderUpdateListener(CreditCardReminderUpdateListener listener) {
		creditCardReminderUpdateListeners.add(listener);
	}
	
	private void notifyMarkerUpdateListeners(Account account) {
		for (MarkerUpdateListener listener : markerUpdateListeners) {
			listener.accountMarkersUpdated(account);
		}
	}
	
	private void notifyCreditCardReminderUpdateListeners(Account account) {
		for (CreditCardReminderUpdateListener listener : creditCardReminderUpdateListeners) {
			listener.reminderUpdated(account);
		}
	}
	
	/**
	 * Given a list of Account UUIDs, this method retrieves the corresponding accounts.
	 */
	public List<Account> getAccountsForUUIDs(List<String> accountUUIDs) {
		if (accountUUIDs == null) {
			return Collections.emptyList();
		}
		// Unknown UUIDs are dropped, duplicates are kept and input order is preserved.
		List<Account> result = new ArrayList<>(accountUUIDs.size());
		for (String accountUuid : accountUUIDs) {
			final Account account = book.getAccountByUUID(accountUuid);
			if (account != null) {
				result.add(account);
			}
		}
		return result;
	}
	
	public Optional<Account> getAccountByUUID(String accountUUID) {
		return Optional.ofNullable(book.getAccountByUUID(accountUUID));
	}
	
	public List<Account> getActiveBankAccounts() {
		return getAccounts(bankAccountTypes);
	}
	
	/**
	 * Updates the <code>CreditCardReminderInfo</code> instance for the specified account.
	 * @param creditCardAccount The credit card account.
	 * @param creditCardReminderInfo The <code>CreditCardReminderInfo</code> instance.
	 */
	public void updateCreditCardReminder(Account creditCardAccount, CreditCardReminderInfo creditCardReminderInfo) {
		NullArgumentException.throwIfNull(creditCardAccount, "creditCardAccount");
		NullArgumentException.throwIfNull(creditCardReminderInfo, "creditCardReminderInfo");
		// As with markers, listeners are notified only after the write, and a failure is printed
		// rather than rethrown.
		try {
			final String json = gson.toJson(creditCardReminderInfo);
			creditCardAccount.setParameter(CREDIT_CARD_REMINDER_INFO, json);
			notifyCreditCardReminderUpdateListeners(creditCardAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both when no reminder is stored and when the stored JSON fails to parse.
	 */
	public CreditCardReminderInfo getCreditCardReminderInfo(Account creditCardAccount) {
		final String reminderInfoJson = creditCardAccount.getParameter(CREDIT_CARD_REMINDER_INFO);
		if (StringUtil.isNullOrBlank(reminderInfoJson)) {
			return null;
		}
		return convertReminderInfoJson(reminderInfoJson);
	}
	
	private CreditCardReminderInfo convertReminderInfoJson(String reminderInfoJson) {
		try {
			return gson.fromJson(reminderInfoJson, CreditCardReminderInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public AccountBook getCurrentAccountBook() {
		return book;
	}
	
	public static interface MarkerUpdateListener {
		
		public void accountMarkersUpdated(Account account);
	}
	
	public static interface CreditCardReminderUpdateListener {
		
		public void reminderUpdated(Account account);
	}
	
}

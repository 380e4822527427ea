/*
 * Keeps the link between online account IDs and local Accounts in a single book-wide syncable
 * item. Each mapping is one parameter, keyed "map.none:::<onlineID>" when no service applies or
 * "map.<serviceID>:::<onlineID>" for a service. An instance is bound to one service's key prefix
 * and, for a service with an ID, can fall back to the service-less keys. Static helpers do a
 * one-time migration from older per-account fields, reverse-map an account to its links, and turn
 * an online account type into local-type filters using tables filled in the static block. Changes
 * made through setMapping are stored in memory and persist only when syncItem is called.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * For the given OnlineService, maps online accounts to Pelnovia accounts.
 * The same Online account may map to multiple Pelnovia accounts for different online services.
 */
public class OnlineAccountMapping {

	/**
	 * Fixed ID of the single storage item; getMappingStorage looks it up and creates it under this
	 * ID, so every instance for the same book shares one item.
	 */
	private static final String ONLINE_ACCOUNT_MAPPINGS_OBJ_ID = "online_acct_mapping";
	// prefix when the mapping is not a service-specific mapping. shouldn't ever change!
	private static final String NON_SERVICE_MAP_PREFIX = "map.none:::";
	// prefix for service mappings. shouldn't ever change
	private static final String SERVICE_MAP_PREFIX = "map.";
	/**
	 * Separates the service ID from the online account ID within a key;
	 * findServiceReferencesToAccount splits keys at its first occurrence.
	 */
	private static final String SERVICE_MAP_INFIX = ":::";

	private final AccountBook book;
	private final PelnoviaSyncableItem mappings;
	private final String mapPrefix;
	/**
	 * Built only when the service has a non-blank ID. The nested instance has a null service and
	 * therefore no fallback of its own, so lookups fall back at most one level.
	 */
	private final OnlineAccountMapping noServiceMapping;
	private final OnlineService onlineService;

	public OnlineAccountMapping(AccountBook book, OnlineService service) {
		this.book = book;
		this.mappings = getMappingStorage(book);
		this.onlineService = service;
		// A service whose ID is blank gets the service-less prefix and shares those keys.
		// onlineService stays non-null, though, so getKnownOnlineAccounts still lists the
		// service's own accounts.
		String serviceID=service==null ? null : service.getTIKServiceID();
		this.mapPrefix=prefixForServiceID(serviceID);
		this.noServiceMapping=StringUtils.isBlank(serviceID) ? null : new OnlineAccountMapping(book,null);
	}

	/**
	 * Example: "s1" gives "map.s1:::", while null or blank gives "map.none:::". The service-less
	 * prefix also starts with "map.", which is why reverse lookups must exclude it explicitly.
	 */
	private static String prefixForServiceID(String serviceID) {
		if(StringUtils.isBlank(serviceID)) return NON_SERVICE_MAP_PREFIX;
		return SERVICE_MAP_PREFIX + serviceID + SERVICE_MAP_INFIX;
	}

	public static class NameAndID {
		public final String accountName;
		public final String accountID;
		private OnlineAccountInfo accountInfo=null;
		/**
		 * The ID doubles as the display name when nothing else is known about the account.
		 */
		NameAndID(String accountID) {
			this(accountID,accountID);
			this.accountInfo=null;
		}
		NameAndID(String accountName,String accountID) {
			// A null name becomes "", which lets getKnownOnlineAccounts sort by name without null
			// checks.
			this.accountName= accountName==null ? "" : accountName;
			this.accountID=accountID;
		}
		NameAndID(final OnlineAccountInfo onlineAccount) {
			this(onlineAccount.getDisplayName(),onlineAccount.getAccountNumber());
			this.accountInfo=onlineAccount;
		}

		/** when possible, return the known onlineAccount info */
		public OnlineAccountInfo getAccountInfo() { return accountInfo; }
	}

	/**
	 * With no service, every key under this prefix becomes an entry whose name and ID are both the
	 * text after the prefix; that includes accounts tracked with the "_none_" placeholder.
	 */
	public List<NameAndID> getKnownOnlineAccounts() {
		// we always return 'NameAndID', but if service==null we don't actually know the name (yet)
		if(onlineService==null) {
			// all of our mappings correspond to online accounts
			return mappings.getParameterKeys().stream().filter(key->key.startsWith(mapPrefix)).map(kk -> new NameAndID(kk.substring(mapPrefix.length()))).collect(Collectors.toList());
		}

		// the service is all the information we have about known online accounts. this map dedupes account IDs.
		Map<String, NameAndID> idMap = new HashMap<>();
		// Keyed by account number, so a later account with the same number replaces an earlier
		// one. Accounts with a null number collapse into a single entry.
		for(OnlineAccountInfo onlineAccount : onlineService.getAvailableAccounts()) {
			idMap.put(onlineAccount.getAccountNumber(),new NameAndID(onlineAccount));
		}
		List<NameAndID> accounts=new ArrayList<>(idMap.values());
		accounts.sort(Comparator.comparing(o -> o.accountName));
		return accounts;
	}

	// copies the online account numbers stored on the local accounts into the central mapping storage,
	// then records service-specific mappings for the accounts each online service knows about
	public static void migrateFromAccountData(AccountBook book) {
		PelnoviaSyncableItem mappings=getMappingStorage(book);

		// The flag is written only after both passes finish, so a book that is already marked
		// returns at once and the work runs once per book.
		if(mappings.getBooleanParameter("migrated",false)) {
			return; // already migrated!
		}

		Map<String, Account> oldAccountNumMap=new HashMap<>();
		OnlineAccountMapping oldMapping=new OnlineAccountMapping(book,null);
		List<String> olAccountNumbers=new ArrayList<>();
		// Each local account contributes up to two trimmed IDs: its OFX account number and its
		// "ofx_import_acct_num" parameter. The list is cleared for each account and reused.
		for(Iterator<Account> it=AccountUtil.getAccountIterator(book);it.hasNext();) {
			Account account=it.next();
			olAccountNumbers.clear();
			String acctID=account.getOFXAccountNumber();
			if(!StringUtils.isBlank(acctID)) olAccountNumbers.add(acctID.trim());
			acctID=account.getParameter("ofx_import_acct_num",null);
			if(!StringUtils.isBlank(acctID)) olAccountNumbers.add(acctID.trim());

			for(String ofxAccountID:olAccountNumbers) {
				if (!StringUtils.isBlank(ofxAccountID)) {
					Account prevAccount=oldAccountNumMap.get(ofxAccountID);
					// oldAccountNumMap keeps the first account found, but only to detect clashes.
					// setMapping runs for every account, so the stored mapping ends up with the
					// last one, as the message says.
					if(prevAccount!=null) {
						// the last iterated account ends up in the mapping
						System.err.println("multiple local accounts match to online account number '"+ofxAccountID+"':");
						System.err.println("  both '"+prevAccount+"' and '"+account+"' (we'll keep the latter one)");
					} else {
						oldAccountNumMap.put(ofxAccountID, account);
					}
					oldMapping.setMapping(ofxAccountID,account);
				}
			}
		}

		List<SyncableItem> services = book.getItemsWithType("olsvc");
		for(final SyncableItem serviceObj:services) {
			if (!(serviceObj instanceof OnlineService)) continue;
			OnlineService service=(OnlineService)serviceObj;
			OnlineAccountMapping serviceMap=new OnlineAccountMapping(book,service);

			// for every online account, see if we have any account mappings
			for(OnlineAccountInfo availableAccount: service.getAvailableAccounts()) {
				String onlineAccountNumber=availableAccount.getAccountNumber();
				if(StringUtils.isBlank(onlineAccountNumber)) {
					System.err.println("online account "+availableAccount+" has no unique ID! skipping it");
					continue;
				}

				// Passing true lets the lookup fall back to the service-less mapping written in
				// the first pass, and a hit is then copied under the service's own key. Example:
				// the first pass writes "map.none:::1234" to account A, and a service "s1" that
				// lists 1234 gains "map.s1:::1234" for A.
				Account currentAccount=serviceMap.getAccountForOnlineID(onlineAccountNumber,null,true);
				if(currentAccount!=null) {
					serviceMap.setMapping(onlineAccountNumber,currentAccount);
				}
			}
		}

		// all accounts were migrated
		mappings.setParameter("migrated",true);
		// Without this sync, neither the migrated mappings nor the flag are persisted.
		mappings.syncItem();
	}

	public boolean syncItem() {
		return mappings.syncItem();
	}

	public void setMapping(String onlineAccountID, Account account) {
		// Only the service-less mapping records an unmapped online account, using the "_none_"
		// placeholder value.
		if(onlineService==null && account==null) {
			// we're tracking an online account that we aren't yet mapped to
			mappings.setParameter(mapPrefix + onlineAccountID,"_none_");
		} else {
			mappings.setAccountParameter(null, mapPrefix + onlineAccountID, account);
		}
	}

	public Account getAccountForOnlineID(String onlineAccountID, Account defaultValue) {
		return getAccountForOnlineID(onlineAccountID,defaultValue,false);
	}

	/**
	 * Reads this instance's prefixed key first. Only when that is absent, the flag is true and a
	 * fallback exists does it consult the service-less key. The default is returned if both miss.
	 */
	public Account getAccountForOnlineID(String onlineAccountID, Account defaultValue, boolean checkNonServiceValues) {
		Account match=mappings.getAccountParameter(null,mapPrefix+onlineAccountID,null);

		if(match==null && noServiceMapping!=null && checkNonServiceValues) {
			match=noServiceMapping.getAccountForOnlineID(onlineAccountID,defaultValue);
		}
		return match!=null ? match : defaultValue;
	}

	/**
	 * Returns the viewable-accounts filter for a null info, a blank type or an unknown type.
	 * Otherwise the type is lower-cased and trimmed before lookup; for example, " Checking "
	 * becomes "checking" and matches bank, investment and asset accounts.
	 */
	public static AcctFilter filterForOnlineAccountType(final OnlineAccountInfo accountInfo) {
		if(accountInfo==null) return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;

		// normalize this value to lowercase
		String onlineType=accountInfo.getAccountType();
		if(StringUtils.isBlank(onlineType)) {
			return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
		}

		onlineType=onlineType.toLowerCase(Locale.ROOT).trim();
		AcctFilter filter=accountTypeFilterMap.get(onlineType);
		return filter!=null ? filter : AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
	}

	// given an online account type, return the local account types that it could match against
	public static List<Account.AccountType> localTypesForOnlineAccountType(final OnlineAccountInfo acctInfo) {
		final String onlineType=acctInfo==null ? null : acctInfo.getAccountType();
		final Map<Account.AccountType, Object> typeMap=StringUtils.isBlank(onlineType) ? null : onlineTypeToLocalTypes.get(onlineType.toLowerCase(Locale.ROOT).trim());
		return List.copyOf(typeMap==null ? ALL_ONLINEABLE_TYPES.keySet() : typeMap.keySet());
	}

	// which online service links reference this local account?
	public static List<OnlineServiceLink> findServiceReferencesToAccount(final OnlineService service, final Account account) {
		final List<OnlineServiceLink> allServiceLinks=findServiceReferencesToAccount(account);

		// A null service selects the service-less links, which the general overload skips. It
		// finds them by matching the stored value against the account's UUID, and each resulting
		// link has a null service ID.
		if(service==null) {
			// collect the non-service links
			final List<OnlineServiceLink> noServiceLinks=new ArrayList<>();
			final PelnoviaSyncableItem mappings=getMappingStorage(account.book);
			for(final String paramKey : mappings.getParameterKeys()) {
				if(paramKey.startsWith(NON_SERVICE_MAP_PREFIX) && mappings.getParameter(paramKey,"").equals(account.getUUID())) {
					noServiceLinks.add(new OnlineServiceLink(null,paramKey.substring(NON_SERVICE_MAP_PREFIX.length()),account));
				}
			}
			return noServiceLinks;
		} else {
			// filter down to the specific service
			final String serviceID=service.getTIKServiceID();
			// Keeps only the links whose parsed service ID equals this service's ID.
			return allServiceLinks.stream().filter(link -> serviceID.equals(link.onlineServiceID)).collect(Collectors.toList());
		}
	}

	/**
	 * Lists every available account of the chosen services that has no mapping under that
	 * service's own key. The two-argument lookup does not consult service-less mappings, and the
	 * same account listed twice is added twice.
	 */
	public static List<NameAndID> findUnmatchedReferences(final AccountBook book, final OnlineService filterService) {
		List<OnlineService> services = filterService!=null ? List.of(filterService) : book.getItemsWithType("olsvc").stream().filter(obj -> obj instanceof OnlineService).map(obj -> (OnlineService) obj).collect(Collectors.toList());
		List<NameAndID> unmatchedAccounts=new ArrayList<>();

		for(OnlineService svc : services) {
			OnlineAccountMapping svcMap=new OnlineAccountMapping(book,svc);
			for(OnlineAccountInfo onlineAccount: svc.getAvailableAccounts()) {
				NameAndID nameAndID=new NameAndID(onlineAccount);
				if(svcMap.getAccountForOnlineID(nameAndID.accountID,null)==null) {
					unmatchedAccounts.add(nameAndID);
				}
			}
		}

		return unmatchedAccounts;
	}

	/** returns the list of (service, online account ID) links that map to the given account */
	public static List<OnlineServiceLink> findServiceReferencesToAccount(final Account account) {
		if(account==null) return null;

		final String accountID=account.getUUID();
		final PelnoviaSyncableItem mappings = getMappingStorage(account.book);

		final List<OnlineServiceLink> foundLinks=new ArrayList<>();
		for(final String paramKey : mappings.getParameterKeys()) {
			final String parameterVal=mappings.getParameter(paramKey,"");

			if(!parameterVal.equals(accountID)) continue;
			// Service-less keys also begin with "map.", so they must be skipped before the
			// service-prefix test.
			if(paramKey.startsWith(NON_SERVICE_MAP_PREFIX)) continue;
			if(!paramKey.startsWith(SERVICE_MAP_PREFIX)) continue;

			final int infixIdx=paramKey.indexOf(SERVICE_MAP_INFIX);
			if(infixIdx<0) continue;
			// Example: "map.s1:::1234" gives service ID "s1" and online account ID "1234". Keys
			// without the separator were skipped just above.
			final String serviceID=paramKey.substring(SERVICE_MAP_PREFIX.length(),infixIdx);
			final String onlineAccountID=paramKey.substring(infixIdx+SERVICE_MAP_INFIX.length());
			foundLinks.add(new OnlineServiceLink(serviceID,onlineAccountID,account));
		}
		return foundLinks;
	}

	/**
	 * Returns the book's existing item, or creates it with the fixed ID and syncs it so the book
	 * can find it by that ID. Being synchronized on the class, two concurrent first calls cannot
	 * both create it.
	 */
	private synchronized static PelnoviaSyncableItem getMappingStorage(AccountBook book) {
		PelnoviaSyncableItem item= book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
		if(item==null) {
			item=new PelnoviaSyncableItem(book);
			item.setParameter("id",ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
			item.setParameter("obj_type","misc"); // LocalStorageCodes.OBJTYPE_MISC
			item.syncItem();
			assert(book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID)==item);
		}
		return item;
	}

	private static final Map<String,AcctFilter> accountTypeFilterMap=new HashMap<>();
	private static final Map<String,Map<Account.AccountType,Object>> onlineTypeToLocalTypes=new HashMap<>();
	/**
	 * Used as a set of the local types an online account may map to; only the keys are ever read.
	 */
	private static final Map<Account.AccountType,Object> ALL_ONLINEABLE_TYPES=Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.CREDIT_CARD, ""),
			Map.entry(Account.AccountType.LIABILITY, ""),
			Map.entry(Account.AccountType.ASSET, "")
	);

	static {
		// All table keys are lowercase to match the lower-cased lookups. These tables must be
		// declared above this block, because static initialisers run in textual order; otherwise
		// ALL_ONLINEABLE_TYPES would still be null when it is put under "all".
		final String DEPOSITORY="depository";
		final String CHECKING="checking";
		final String SAVINGS ="savings";
		final String CREDIT  ="credit";
		final String LINE    ="creditline";
		final String INVEST  ="investment";
		final String BROKER  ="brokerage";
		final String MORK    ="moneymrkt";
		final String LOAN    ="loan";

		final String OTHER   ="other";
		final String ALL     ="all";

		onlineTypeToLocalTypes.put(DEPOSITORY, Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.ASSET, "")
		));
		onlineTypeToLocalTypes.put(CHECKING, Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.ASSET, "")
		));
		onlineTypeToLocalTypes.put(SAVINGS, Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.ASSET, "")
		));
		onlineTypeToLocalTypes.put(CREDIT, Map.ofEntries(
			Map.entry(Account.AccountType.CREDIT_CARD, ""),
			Map.entry(Account.AccountType.LIABILITY, "")
		));
		onlineTypeToLocalTypes.put(LINE, Map.ofEntries(
			Map.entry(Account.AccountType.CREDIT_CARD, ""),
			Map.entry(Account.AccountType.LIABILITY, "")
		));
		onlineTypeToLocalTypes.put(MORK, Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.ASSET, "")
		));
		onlineTypeToLocalTypes.put(LOAN, Map.ofEntries(
			Map.entry(Account.AccountType.CREDIT_CARD, ""),
			Map.entry(Account.AccountType.LIABILITY, "")
		));
		onlineTypeToLocalTypes.put(INVEST, Map.ofEntries(
			Map.entry(Account.AccountType.INVESTMENT, "")
		));
		onlineTypeToLocalTypes.put(BROKER, Map.ofEntries(
			Map.entry(Account.AccountType.INVESTMENT, "")
		));
		onlineTypeToLocalTypes.put(OTHER, Map.ofEntries(
			Map.entry(Account.AccountType.BANK, ""),
			Map.entry(Account.AccountType.INVESTMENT, ""),
			Map.entry(Account.AccountType.CREDIT_CARD, ""),
			Map.entry(Account.AccountType.LIABILITY, ""),
			Map.entry(Account.AccountType.ASSET, "")
		));

		onlineTypeToLocalTypes.put(ALL, ALL_ONLINEABLE_TYPES);

		// Builds one filter per online type from the same map, so filterForOnlineAccountType and
		// localTypesForOnlineAccountType always agree on the allowed types.
		for(String onlineType : onlineTypeToLocalTypes.keySet()) {
			accountTypeFilterMap.put(onlineType,new AccountTypeFilter(onlineTypeToLocalTypes.get(onlineType)));
		}
	}

	private static class AccountTypeFilter implements AcctFilter {
		final Map<Account.AccountType,Object> typeMap;
		AccountTypeFilter(Map<Account.AccountType,Object> allowedTypes) {
			typeMap=allowedTypes;
		}
		/**
		 * An account matches when its local type is a key of the allowed-type map.
		 */
		public boolean matches(Account acct) { return typeMap.containsKey(acct.getAccountType()); }
		public String format(Account acct) { return acct==null ? "" : acct.getFullAccountName(); }
	}
}

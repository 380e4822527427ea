package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the set of included account IDs. An empty set matches no account. In the collapsed form
 * from getAllIncludedCollapsed, a negative value -T stands for every account of allowed type T.
 */
public class AccountFilter {

    private final Set<Integer> _includedAccounts = new HashSet<Integer>();  // set of account IDs included in this filter
    private final Set<Integer> _allowedAccountTypes = new HashSet<Integer>();

    private int _maxCount = 0;  // max number of fully defined accounts
    private FullAccountList _fullList = null;

    private final String _allDisplayKey;

    private static final String L10N_NONE = "none";
    private static final String L10N_ALL = "accountfilter.all";
    private static final String N12E_COMMA = ", ";
    private static final String N12E_EMPTY = "";
    private static final String N12E_SPACE = " ";

    // --------------------------------------------------------------------------------
    /**
     * Creates an empty filter; the given resource key is used to display the "all accounts" state
     */
    public AccountFilter(String allDisplayKey) {
        _allDisplayKey = allDisplayKey;
    }

    /**
     * Create a copy
     */
    public AccountFilter(AccountFilter copyMe) {

        // just copy members over to new
        _includedAccounts.addAll(copyMe._includedAccounts);
        _allowedAccountTypes.addAll(copyMe._allowedAccountTypes);

        // The included and allowed-type sets are copied, but the FullAccountList reference is
        // shared with the source filter.
        _fullList = copyMe._fullList;
        _maxCount = copyMe._maxCount;
        _allDisplayKey = copyMe._allDisplayKey;
    }

    public String getAllDisplayResourceKey() {
        return _allDisplayKey;
    }

    public void reset() {
        _includedAccounts.clear();
    }

    public void addAllowedType(int newType) {
        _allowedAccountTypes.add(newType);
    }

    public boolean isAllowedType(int accType) {
        // Types are compared by absolute value, so a negative type marker from the collapsed form
        // matches its positive type.
        return _allowedAccountTypes.contains(Math.abs(accType));
    }

    public Set<Integer> getAllowedTypes() {
        return new HashSet<Integer>(_allowedAccountTypes);
    }

    // --------------------------------------------------------------------------------
    /**
     * Adds an account to the filter
     *
     * @return true if included, false if account not allowed by types
     */
    public boolean include(Account account) {
        // A disallowed type leaves the included set unchanged and returns false.
        if (isAllowedType(account.getAccountType())) {
            _includedAccounts.add(account.getAccountNum());
            return true;
        }
        return false;
    }

    public void includeId(int accountId) {
        includeId(Integer.valueOf(accountId));
    }

    public void includeId(Integer accountId) {
        _includedAccounts.add(accountId);
    }

    /**
     * Includes all account of the provided type (one like user sees in drop downs like "checking" group)
     *
     * @return true if included, false if type not allowed by types
     */
    public boolean includeAllOfType(int accountTypeId) {
        int accountType = Math.abs(accountTypeId);
        if (isAllowedType(accountType)) {
            // Requires setFullList to have been called first, because _fullList is dereferenced
            // here without a null check.
            for (Integer accountId : _fullList.getAccountsIDsOfType(accountType)) {
                includeId(accountId);
            }
            return true;
        }
        return false;
    }

    // --------------------------------------------------------------------------------
    /**
     * Removes (or excludes) an account to the filter
     *
     * @return true if excluded, false if account not considered by types
     */
    public boolean exclude(Account account) {
        // Accounts of a disallowed type are never removed, even if they were added earlier through
        // includeId.
        if (isAllowedType(account.getAccountType())) {
            _includedAccounts.remove(account.getAccountNum());
            return true;
        }
        return false;
    }

    public void excludeId(int accountId) {
        excludeId(Integer.valueOf(accountId));
    }

    public void excludeId(Integer accountId) {
        _includedAccounts.remove(accountId);
    }

    /**
     * Excludes all account of the provided type (one like user sees in drop downs like "checking" group)
     *
     * @return true if excluded, false if type not allowed by types
     */
    public boolean excludeAllOfType(int accountTypeId) {
        int accountType = Math.abs(accountTypeId);
        if (isAllowedType(accountType)) {
            for (Integer accountId : _fullList.getAccountsIDsOfType(accountType)) {
                excludeId(accountId);
            }
            return true;
        }
        return false;
    }

    // --------------------------------------------------------------------------------
    public Collection<Integer> getAllIncluded() {
        return new HashSet<Integer>(_includedAccounts);
    }

    public List<Account> buildIncludedAccountList(RootAccount data) {

        List<Account> current = new ArrayList<Account>(_includedAccounts.size());

        for (Integer accountId : _includedAccounts) {
            Account included = data.getAccountById(accountId);
            // IDs unknown to the root are skipped. The contains check keeps out an Account that
            // several IDs resolve to, at the cost of a linear scan per ID.
            if (included != null && !current.contains(included)) {
                current.add(included);
            }
        }
        return current;
    }

    public int getIncludedCount() {
        return _includedAccounts.size();
    }

    public boolean filter(Account account) {

        // An empty filter matches nothing, never everything.
        if (_includedAccounts.isEmpty()) {
            return false;
        }

        return _includedAccounts.contains(account.getAccountNum());
    }

    public boolean filterId(int accountId) {
        return filterId(Integer.valueOf(accountId));
    }

    public boolean filterId(Integer accountId) {

        if (_includedAccounts.isEmpty()) {
            return false;
        }
        return _includedAccounts.contains(accountId);
    }

    public FullAccountList getFullList() {
        return _fullList;
    }

    /**
     * Setting a list puts the filter into the "all included" state. A null list clears the
     * included set but keeps the previous _maxCount.
     */
    public void setFullList(FullAccountList list) {
        _fullList = list;

        // set the current state to be all included
        if (_fullList != null) {
            // The count is taken before reset so that isAllAccounts has a target to compare
            // against once all IDs are added back.
            _maxCount = _fullList.getCount();
        }
        this.reset();
        if (_fullList != null) {
            for (Integer accountID : _fullList.getFullAccountIDs()) {
                _includedAccounts.add(accountID);
            }
        }
    }

    /**
     * Only the count is compared, not the IDs. With no full list ever set, _maxCount is 0, so an
     * empty filter reports "all".
     */
    public boolean isAllAccounts() {
        return (_includedAccounts.size() == _maxCount);
    }

    /**
     * Returns the included IDs, with each allowed type whose accounts are all included replaced by
     * its negated type. Example: if type T has accounts 5 and 6 and both are included, {5, 6, 9}
     * becomes {-T, 9}.
     */
    public Collection<Integer> getAllIncludedCollapsed() {

        if (_includedAccounts.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Integer> accountIDsofType;

        HashSet<Integer> result = new HashSet<Integer>(_includedAccounts);

        // do reduction in place here in this loop
        for (Integer accountType : _allowedAccountTypes) {
            int type = accountType.intValue();

            accountIDsofType = _fullList.getAccountsIDsOfType(type);

            // if there are not accounts of this type, then the actual user group is empty but not the same as excluded
            if (accountIDsofType.isEmpty()) {
                // A type with no accounts is still marked as -T, so an empty group is not treated
                // as excluded. getDisplayString skips these markers.
                result.add(-type);
                continue;
            }

            boolean allOfType = true;
            for (Integer accountID : accountIDsofType) {
                // if any are missing, just leave result the way it was
                if (!result.contains(accountID)) {
                    allOfType = false;
                    break;
                }
            }
            if (allOfType) {
                // if we had them all of each need, then remove each and add in the type (negative number)
                for (Integer accountID : accountIDsofType) {
                    result.remove(accountID);
                }
                result.add(-type);
            }
        }

        return result;
    }

    // --------------------------------------------------------------------------------
    public String getDisplayString(RootAccount rootAccount, MDResourceProvider resources) {

        // The "all" state is checked before the empty state.
        if (isAllAccounts()) {
            return resources.getStr(_allDisplayKey);
        } else if (_includedAccounts.isEmpty()) {
            return resources.getStr(L10N_NONE);
        }
        StringBuilder result = new StringBuilder();

        Collection<Integer> included = getAllIncludedCollapsed();
        for (Integer accountID: included) {
            int acctId = accountID.intValue();
            if (acctId < 0) {
                // Markers for types that have no accounts produce no "All ..." title.
                if (!_fullList.getAccountsIDsOfType(-acctId).isEmpty()) {
                    if (result.length() > 0) {
                        result.append(N12E_COMMA);
                    }
                    result.append(getAllOfTypeTitle(resources, -acctId));
                }
            } else {
                if (result.length() > 0) {
                    result.append(N12E_COMMA);
                }
                result.append(getAccountName(rootAccount, acctId));
            }
        }
        return result.toString();
    }

    /**
     * Returns an empty string when the root is null or the ID is unknown.
     */
    public static String getAccountName(RootAccount rootAccount, int accountID) {
        if (rootAccount != null) {
            Account acct = rootAccount.getAccountById(accountID);
            if (acct == null){
                return N12E_EMPTY;
            } else {
                return acct.getAccountName();
            }
        }
        return N12E_EMPTY;
    }

    public int hashCode() {
        int result = 23;
        result = 37 * result + _maxCount;
        result = 37 * result + _allowedAccountTypes.hashCode();
        result = 37 * result + _includedAccounts.hashCode();
        return result;
    }

    /**
     * _fullList and _allDisplayKey are not part of equality.
     */
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccountFilter)) {
            return false;
        }
        AccountFilter other = (AccountFilter) obj;

        if (_maxCount != other._maxCount) {
            return false;
        }
        if (!_allowedAccountTypes.equals(other._allowedAccountTypes)) {
            return false;
        }
        return _includedAccounts.equals(other._includedAccounts);
    }

    // --------------------------------------------------------------------------------
    /**
     * Build the appropriate title for "all" accounts of a certain type, such as "All Expenses", "All Investments", etc.
     */
    private String getAllOfTypeTitle(MDResourceProvider resources, Integer accountType) {

        StringBuilder buffer = new StringBuilder(resources.getStr(L10N_ALL));
        buffer.append(N12E_SPACE);
        buffer.append(BudgetBarUtil.getAccountTypeName(resources, accountType));

        return buffer.toString();
    }

    // --------------------------------------------------------------------------------
    /**
     * Account search that matches the accounts included in this filter
     */
    private class AcctFilterSearch implements AcctFilter {

        public String format(Account acct) {
            return acct.getFullAccountName();
        }

        public boolean matches(Account acct) {
            return filter(acct);

        }
    }

    private AcctFilter cachedSearch = null;

    /**
     * The filter lazily creates one search object and reuses it. The search calls filter() on each
     * match, so later changes to this filter show through.
     */
    public synchronized AcctFilter getAcctSearch() {
        if (cachedSearch != null) {
            return cachedSearch;
        }
        cachedSearch = new AcctFilterSearch();
        return cachedSearch;
    }
}

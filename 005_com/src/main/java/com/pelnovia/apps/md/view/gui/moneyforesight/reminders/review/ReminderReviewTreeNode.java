/*
 * Builds a tree of category accounts in which each node holds one account's past transaction and
 * reminder totals, looked up by account UUID in two TransactionSumResult objects. The constructor
 * recurses into sub-accounts, so the whole tree is built at once and is not changed by this class
 * afterwards. Amounts are stored as doubles in the account's own currency and are converted to the
 * book's base currency on each read. The WithSubAccounts getters add a node's amount to the
 * amounts of all its kept descendants. Nodes compare equal by account UUID alone.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCount;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class ReminderReviewTreeNode {
    private final Account account;
    private final AmountAndCount pastTxnAmountAndCount;
    private final AmountAndCount pastReminderAmountAndCount;
    private final double pastTxnSum;
    private final double pastReminderSum;

    private final List<ReminderReviewTreeNode> childNodes = new ArrayList<>();

    /**
     * Only sub-accounts are filtered, by membership in includedCategoryIds and by EXPENSE or
     * INCOME type, so the account passed in is kept whatever its type. Each child is fully built
     * before the zero check. An included sub-account with no amount of its own therefore survives
     * only when some kept descendant has a nonzero reminder or transaction total.
     */
    public ReminderReviewTreeNode(final Account account, TransactionSumResult pastTxnSumResult,
                                  TransactionSumResult pastReminderSumByAccountId,
                                  Set<String> includedCategoryIds) {
        NullArgumentException.throwIfNull(account, "account");
        NullArgumentException.throwIfNull(pastTxnSumResult, "pastTxnSumResult");
        NullArgumentException.throwIfNull(pastReminderSumByAccountId, "pastReminderSumByAccountId");

	    this.account = account;
	    this.pastTxnAmountAndCount = pastTxnSumResult.getAmountAndCountBy(this.account.getUUID());
	    this.pastReminderAmountAndCount = pastReminderSumByAccountId.getAmountAndCountBy(this.account.getUUID());

        this.pastTxnSum = txnSum(pastTxnAmountAndCount);
        this.pastReminderSum = txnSum(pastReminderAmountAndCount);

        childNodes.addAll(account.getSubAccounts().stream()
                .filter(acct -> includedCategoryIds.contains(acct.getUUID()))
                .filter(this::isExpenseOrIncomeAccount)
                .map(subAccount -> new ReminderReviewTreeNode(subAccount, pastTxnSumResult,
                        pastReminderSumByAccountId, includedCategoryIds))
                .filter(node -> node.getReminderSumWithSubAccountsInBaseCurrency() != 0 ||
                        node.getTxnSumWithSubAccountsInBaseCurrency() != 0)
                .collect(Collectors.toList()));
    }

    private boolean isExpenseOrIncomeAccount(Account account) {
        Account.AccountType accountType = account.getAccountType();
        return accountType == Account.AccountType.EXPENSE || accountType == Account.AccountType.INCOME;
    }

    /**
     * Turns the stored long amount into a double in this account's currency. The base-currency
     * conversion happens later, in convertToBaseCurrency.
     */
    private double txnSum(AmountAndCount amountAndCount) {
        long txnAmountLong = amountAndCount.getAmount();
        return account.getCurrencyType().getDoubleValue(txnAmountLong);
    }

    public int getChildCount() {
        return childNodes.size();
    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    public Object getChild(int index) {
        if (index < 0 || index >= childNodes.size()) {
            return null;
        }

        return childNodes.get(index);
    }

    /**
     * Equality rests on the account UUID only, and getIndexOfChild depends on this through
     * List.indexOf.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReminderReviewTreeNode that = (ReminderReviewTreeNode) o;
        return account.getUUID().equals(that.account.getUUID());
    }

    @Override
    public int hashCode() {
        return account.getUUID().hashCode();
    }

    @Override
    public String toString() {
        return account.getAccountName();
    }

    public String getAccountUuid() {
        return account.getUUID();
    }

    /**
     * Holds only this node and its kept descendants. Sub-accounts dropped for exclusion or for
     * zero totals are absent.
     */
    public Set<String> getAccountUuidsIncludingDescendants() {
        Set<String> set = new HashSet<>();
        set.add(getAccountUuid());
        childNodes.forEach(childNode -> set.addAll(childNode.getAccountUuidsIncludingDescendants()));
        return set;
    }

    public int getIndexOfChild(ReminderReviewTreeNode child) {
        return childNodes.indexOf(child);
    }

    /**
     * Gets the total amount of past transactions sum for this node in base currency.
     */
    public double getTxnSumInBaseCurrency() {
	    return getAmountInBaseCurrency(pastTxnSum);
    }

    /**
     * Gets the total amount of past transactions sum for this node and all descendant nodes in base currency.
     */
    public double getTxnSumWithSubAccountsInBaseCurrency() {
        double sum = getTxnSumInBaseCurrency();
        for (ReminderReviewTreeNode child : childNodes) {
            sum += child.getTxnSumWithSubAccountsInBaseCurrency();
        }

        return sum;
    }

    /**
     * Gets the total amount of past reminders sum for this node in base currency.
     */
    public double getReminderSumInBaseCurrency() {
	    return getAmountInBaseCurrency(pastReminderSum);
    }

    /**
     * Gets the total amount of past reminders sum for this node and all descendant nodes in base currency.
     */
    public double getReminderSumWithSubAccountsInBaseCurrency() {
        double sum = getReminderSumInBaseCurrency();
        for (ReminderReviewTreeNode child : childNodes) {
            sum += child.getReminderSumWithSubAccountsInBaseCurrency();
        }

        return sum;
    }

    private double getAmountInBaseCurrency(double amount) {
        return convertToBaseCurrency(amount);
    }

    /**
     * The stored double is turned back into a long in account-currency units, converted, and then
     * turned into a double in base currency. This round trip is repeated on every call.
     */
    private double convertToBaseCurrency(double accountCurrencyAmount) {
        CurrencyType baseCurrency = getBaseCurrency();
        CurrencyType accountCurrency = getAccountCurrency();

        long accountCurrencyAmountLong = accountCurrency.getLongValue(accountCurrencyAmount);
        long baseCurrencyAmountAsLong = CurrencyUtil.convertValue(accountCurrencyAmountLong, accountCurrency,
                baseCurrency);
        return baseCurrency.getDoubleValue(baseCurrencyAmountAsLong);
    }

    private CurrencyType getAccountCurrency() {
        return account.getCurrencyType();
    }

    /**
     * The base currency comes from the book of the account's root account, so all nodes under one
     * root share it.
     */
    public CurrencyType getBaseCurrency() {
        return account.getRootAccount().getBook().getCurrencies().getBaseType();
    }

    /**
     * Positive when actual transactions exceed reminders for this account alone, without
     * descendants.
     */
    public double getDiffInBaseCurrency() {
        return getTxnSumInBaseCurrency() - getReminderSumInBaseCurrency();
    }

    public double getDiffWithSubAccountsInBaseCurrency() {
        return getTxnSumWithSubAccountsInBaseCurrency() - getReminderSumWithSubAccountsInBaseCurrency();
    }

    /**
     * Walks descendants depth-first, passing each node to the visitor before its children. This
     * node itself is never passed to the visitor.
     */
    public void visitChildren(Consumer<ReminderReviewTreeNode> visitor) {
        childNodes.forEach(childNode -> {
            visitor.accept(childNode);
            childNode.visitChildren(visitor);
        });
    }

    /**
     * The count covers this account alone and does not include descendants.
     */
    public long getTxnCount() {
        return pastTxnAmountAndCount.getCount();
    }

    /**
     * Returns the internal list itself, so any change a caller makes alters this node's children.
     */
    public List<ReminderReviewTreeNode> getChildren() {
        return childNodes;
    }
}

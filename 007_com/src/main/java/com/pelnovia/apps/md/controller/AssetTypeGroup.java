package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.resources.Resources;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A holding utility class for convenient grouping of accounts into types, and
 * holding their balances, converted to a target currency.
 * <p>
 * A group is identified either by a legacy "assetTypeKey" string (deprecated) or by an
 * {@link AssetClassificationTypeSubType}, which keeps the classification, the type and the
 * subtype separate.
 * <p>
 * The methods {@link #getDisplayName(Resources, boolean)},
 * {@link #getDisplayName(Resources, AssetClassificationTypeSubType, boolean)},
 * {@link AssetClassification#getDisplayName(Resources)} and
 * {@link AssetClassificationTypeSubType#getDisplayName(Resources, boolean)} provide
 * the string representation of this data for UI.
 */
public class AssetTypeGroup {

    /**
     * Classifies a group as either an asset or a debt.
     */
    public enum AssetClassification {
        /**
         * Constant order is the sort order: COMPARATOR compares classifications by ordinal, so
         * ASSET groups sort before DEBT groups. Reordering these changes how groups are ordered.
         */
        ASSET,
        DEBT;

        /**
         * For UI display, given Resources
         * @param resources Any {@link Resources} impl.
         * @return UI display
         */
        public String getDisplayName(Resources resources) {
            // A null Resources gives "?" instead of throwing, so a caller without resources still
            // gets a non-null label.
            if (resources == null) return "?";
            return switch (this) {
                case ASSET -> resources.strings().acct_type4300s;
                case DEBT -> resources.strings().debt;
            };
        }
    }

    /*
     * A grouping key made of an asset classification, a type and a subtype, each of which
     * may be null.  Instances sort by classification first, then by type and subtype using
     * a locale-aware collator, with nulls first.
     */
    public record AssetClassificationTypeSubType(
            @Nullable AssetClassification assetClassification,
            @Nullable String assetType,
            @Nullable String assetSubType
    ) implements Comparable<AssetClassificationTypeSubType> {

        /**
         * Collator instances are not meant to be shared across threads, so each thread gets its
         * own. That thread's default locale is read once, when the thread first compares.
         */
        private static final ThreadLocal<Collator> COLLATOR = ThreadLocal.withInitial(
                () -> {
                    Collator c = Collator.getInstance(Locale.getDefault());
                    // SECONDARY strength ignores case but not accents. "Bond" and "bond" compare
                    // as 0 here even though the records are not equal(). A TreeMap or TreeSet
                    // keyed on this type treats them as one key.
                    c.setStrength(Collator.SECONDARY);
                    return c;
                }
        );

        /**
         * @param resources             The Resources.
         * @param includeClassification Whether to include the {@link #assetClassification}.
         * @return The UI display
         */
        public @NotNull String getDisplayName(@NotNull Resources resources, boolean includeClassification) {
            return AssetTypeGroup.getDisplayName(resources, this, includeClassification);
        }

        /**
         * Keys compare by classification, then type, then subtype. A null part sorts before any
         * non-null value at the same level, so unclassified groups come first.
         */
        public static final Comparator<AssetClassificationTypeSubType> COMPARATOR = Comparator
                .comparing(
                        AssetClassificationTypeSubType::assetClassification,
                        Comparator.nullsFirst(Comparator.comparing(Enum::ordinal))
                )
                .thenComparing(
                        AssetClassificationTypeSubType::assetType,
                        Comparator.nullsFirst((s1, s2) -> COLLATOR.get().compare(s1, s2))
                )
                .thenComparing(
                        AssetClassificationTypeSubType::assetSubType,
                        Comparator.nullsFirst((s1, s2) -> COLLATOR.get().compare(s1, s2))
                );

        @Override
        public int compareTo(@NotNull AssetClassificationTypeSubType that) {
            return COMPARATOR.compare(this, that);
        }
    }


    @Deprecated
    private final @Nullable String assetTypeKey;
    /**
     * Values are already converted to the target currency at the as-of date. Adding the same
     * account again replaces its balance rather than adding to it.
     */
    private final @NotNull Map<@NotNull Account, @NotNull Long> accountBalanceMap = new HashMap<>();
    private final @NotNull CurrencyType targetCurrency;
    private final int asOfDate;
    private long total = 0;
    /**
     * Set by addAccount and cleared by getTotalBalance. While it is false, the stored total is
     * returned without summing again.
     */
    private boolean needRecalc = false;

    // this will always be null if using the Deprecated Constructor
    private final @Nullable AssetClassificationTypeSubType assetClassificationTypeSubType;

    /**
     * Constructs the atg
     * @param assetTypeKey - unique-ish representation string for the asset type and other legacy compond morphologies
     * @param targetCurrency - the convert to currency, which should be the target basis for relative type totals
     * @param asOfDate - the convert to date
     */
    @Deprecated
    public AssetTypeGroup(@NotNull String assetTypeKey, @NotNull CurrencyType targetCurrency, int asOfDate) {
        this.assetTypeKey = assetTypeKey;
        this.targetCurrency = targetCurrency;
        this.asOfDate = asOfDate;
        this.assetClassificationTypeSubType = null;
    }

    /**
     * constructs the atg
     * @param targetCurrency - the convert to currency, which should be the target basis for relative type totals
     * @param asOfDate - the convert to date
     * @param assetClassificationTypeSubType, the grouping of asset classification with the type and subtype
     *                                              information that categorizes the asset
     */
    public AssetTypeGroup(
            @NotNull CurrencyType targetCurrency, int asOfDate,
            @NotNull AssetClassificationTypeSubType assetClassificationTypeSubType) {
        this.assetTypeKey = null;
        this.targetCurrency = targetCurrency;
        this.asOfDate = asOfDate;
        this.assetClassificationTypeSubType = assetClassificationTypeSubType;
    }

    /**
     * @return the atst - may be {@code null} in the case that this is a legacy situation.
     */
    public @Nullable AssetClassificationTypeSubType getAssetClassificationTypeSubType() {
        return this.assetClassificationTypeSubType;
    }

    /**
     * Uses the new {@link AssetClassificationTypeSubType} if it is available, other the legacy {@link #assetTypeKey}.
     * @param resources Any {@link Resources} impl.
     * @param includeClassification If the {@link #assetClassificationTypeSubType} should include the
     *                              {@link AssetClassification}.  The {@link #assetTypeKey} ignores this flag.
     * @return A display name per the passed in args.
     */
    public @NotNull String getDisplayName(@NotNull Resources resources,
                                          boolean includeClassification) {

        // The classification key takes priority. The legacy key is used only for groups built with
        // the deprecated constructor.
        var actst = getAssetClassificationTypeSubType();
        if (actst != null) {
            return AssetTypeGroup.getDisplayName(resources, actst, includeClassification);
        }
        // A legacy group whose key is blank yields "", since every other part passed here is null.
        return AssetTypeGroup.getDisplayName(resources, this.assetTypeKey, null, null, null, includeClassification);
    }

   /**
     * Adds the account to the group, normalizing it to the target currency
     * @param account to add
     * @param balance to add - the native balance
     */
    public void addAccount(@NotNull Account account, long balance) {
        // Conversion happens once, on insert. Later reads of balances and totals never convert
        // again.
        this.accountBalanceMap.put(
                account,
                CurrencyUtil.convertValue(balance, account.getCurrencyType(), this.targetCurrency, this.asOfDate));
        this.needRecalc = true;
    }

    /**
     * @return the accounts in the group
     */
    public @NotNull List<@NotNull Account> getAccountList() {
        // Returns a copy, so callers can change the list without touching the group. Order follows
        // the HashMap and is not stable.
        return new ArrayList<>(this.accountBalanceMap.keySet());
    }

    /**
     * @param account the account
     * @return the account balance within the group - negative amounts are zeroed out
     */
    @Deprecated
    public long getBalance(@NotNull Account account) {
        return getBalance(account, false);
    }

    /**
     * @param account the account
     * @param allowNegative - whether should allow negative balances within the group
     * @return the account balance within the group.
     */
    public long getBalance(@NotNull Account account, boolean allowNegative) {
        // An account not in the group counts as 0.
        var bal = this.accountBalanceMap.getOrDefault(account, 0L);
        return bal < 0 && !allowNegative ? 0 : bal;
    }

    /**
     * @param account the account
     * @return the percentage of the total group balance represented by the account as a double between 0 and 1.
     */
    @Deprecated
    public double getPercent(@NotNull Account account) {
        return getPercent(account, false);
    }

    /**
     * @param account the account
     * @param allowNegative whether should allow negative values
     * @return the fraction of the total group balance represented by the account
     */
    public double getPercent(@NotNull Account account, boolean allowNegative) {
        var total = getTotalBalance(allowNegative);
        var bal = getBalance(account, allowNegative);
        // A zero total or balance gives 0.0, which also avoids dividing by zero. Example: balance
        // 250 of total 1000 gives 0.25. With negatives allowed, balance 500 with another account
        // at -100 gives 500/400 = 1.25.
        return total == 0 || bal == 0 ? 0.0 :
                this.targetCurrency.getDoubleValue(bal) / this.targetCurrency.getDoubleValue(total);
    }

    /**
     * @return the total group balance as the sum of all accounts within the group
     */
    @Deprecated
    public long getTotalBalance() {
        // negative totals are zeroed out
        return getTotalBalance(false);
    }

    /**
     * @param allowNegative whether a negative total is kept rather than zeroed out
     * @return the total group balance as the sum of all accounts within the group
     */
    public long getTotalBalance(boolean allowNegative) {

        // The sum is only redone after addAccount has marked the group stale. Otherwise the stored
        // total is returned whatever allowNegative is.
        if (this.needRecalc) {
            this.total = 0;

            for (long bal : this.accountBalanceMap.values()) {
                this.total += bal;
            }

            // With allowNegative false, a negative sum is logged and stored as 0. The stored 0 is
            // what later calls return until another account is added.
            if (total < 0 && !allowNegative) {
                AppDebug.ALL.log("Zeroing out negative balance for asset type " + assetTypeKey + ": " + this.targetCurrency.formatSemiFancy(total, '.'));
                this.total = 0;
            }

            this.needRecalc = false;
        }

        return this.total;
    }

    /**
     * ASSET_TYPES and DEBT_TYPES share no member. Any account type in neither set has no
     * classification.
     */
    public static final EnumSet<Account.AccountType> ASSET_TYPES = EnumSet.of(
            Account.AccountType.INVESTMENT, Account.AccountType.ASSET,
            Account.AccountType.BANK, Account.AccountType.SECURITY);
    public static final EnumSet<Account.AccountType> DEBT_TYPES = EnumSet.of(
            Account.AccountType.CREDIT_CARD, Account.AccountType.LIABILITY,
            Account.AccountType.LOAN);

    /**
     * Gets the asset classification.
     * @param acctType the account type
     * @return the classification, or {@code null} if the type is neither an asset nor a debt
     */
    public static @Nullable AssetClassification getAssetClassification(@NotNull Account.AccountType acctType) {
        if (isAsset(acctType)) {
            return AssetClassification.ASSET;
        } else if (isDebt(acctType)) {
            return AssetClassification.DEBT;
        } else {
            // Any account type outside both sets lands here, so callers must handle null.
            return null;
        }
    }

    /**
     * Gets the asset classification
     * @param account the account
     * @return the classification, or {@code null} if the account is neither an asset nor a debt
     */
    public static @Nullable AssetClassification getAssetClassification(@NotNull Account account) {
        return getAssetClassification(account.getAccountType());
    }

    /**
     * @param acctType the enum form of installed account type
     * @return if considered an asset
     */
    public static boolean isAsset(@NotNull Account.AccountType acctType) {
        return ASSET_TYPES.contains(acctType);
    }

    /**
     * @param account to check
     * @return if account is a treated as an asset
     */
    public static boolean isAsset(@NotNull Account account) {
        return isAsset(account.getAccountType());
    }

    /**
     * @param acctType the enum form of installed account type
     * @return if our internal type is defined as Debt
     */
    public static boolean isDebt(@NotNull Account.AccountType acctType) {
        return DEBT_TYPES.contains(acctType);
    }

    /**
     * @param account - to check
     * @return if account is a treated as an debt
     */
    public static boolean isDebt(@NotNull Account account) {
        return isDebt(account.getAccountType());
    }

    /**
     * Given a consistent {@link AssetClassificationTypeSubType}, return the
     * UI display name.
     * @param resources Any {@link Resources} impl.
     * @param atSt The {@link AssetClassificationTypeSubType} to render.
     * @param includeClassification whether to include the {@link AssetClassification} display name
     *                              in the display name as a prefix.
     * @return A UI display name
     */
    public static @NotNull String getDisplayName(@NotNull Resources resources,
                                                 @NotNull AssetClassificationTypeSubType atSt,
                                                 boolean includeClassification) {
        return getDisplayName(
                resources,
                null,
                atSt.assetClassification(),
                atSt.assetType(),
                atSt.assetSubType(),
                includeClassification
        );
    }

    /**
     * Responsible for providing the display name for the asset type category
     * @param resources the current resources
     * @param assetTypeKey a legacy String assetTypeKey
     * @param assetClassification the passed in {@link AssetClassification}
     * @param type the asset type as a string
     * @param subType the asset subtype as a string
     * @param includeClassification whether we wish order of display name as:
     *                             {@code <AssetClassification>: <type> : <subType>}
     *                             or simply:
     *                             {@code <type> : <subType>}
     *                             A non-blank assetTypeKey is returned as is.
     * @return the UI dispaly
     */
    public static @NotNull String getDisplayName(@NotNull Resources resources,
                                                 @Nullable String assetTypeKey,
                                                 @Nullable AssetClassification assetClassification,
                                                 @Nullable String type, @Nullable String subType,
                                                 boolean includeClassification) {

        // if we have a legacy assetTypeKey, then just return that
        if (assetTypeKey != null && !StringUtils.isBlank(assetTypeKey)) return assetTypeKey;

        // Example: DEBT, "Loan", "Auto" with the classification included gives "<debt label>: Loan
        // : Auto". The separator after the classification is ": ", while the one before the
        // subtype is " : ".
        StringBuilder key = new StringBuilder();
        if (includeClassification && assetClassification != null) {
            key.append(assetClassification.getDisplayName(resources));
            key.append(": ");
        }

        // A blank type adds nothing, so a lone subtype renders as " : Auto". If both are blank,
        // the result is "" or just the classification prefix.
        key.append(StringUtils.isBlank(type) ? "" : type);
        if (!StringUtils.isBlank(subType)) {
            key.append(" : ");
            key.append(subType);
        }
        return key.toString();
    }
}

/*
 * Defines a stored report description whose settings (name, generator, type, parameters) live as
 * parameters of a syncable item rather than as fields. The nested Type and ReportGenerator enums
 * decode those stored strings. ReportGenerator registers each constant's long and short IDs into a
 * shared lowercase lookup map, which reportTypeForID reads. Only specs flagged as memorized take
 * part in sync and use the inherited preference keys; the others build their preference keys from
 * the generator ID.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.getNullIfBlank
import java.util.Locale

/** Stores a report. */
class ReportSpec(book: AccountBook) : PelnoviaSyncableItem(book) {

    enum class Type {
        TEXT,
        GRAPH;

        companion object {

            @JvmStatic
            fun typeFromString(typeName: String?): Type? {
                return if (getNullIfBlank(typeName) == null) {
                    TEXT
                } else {
                    when {
                        typeName.equals(TEXT.asString(), true) -> TEXT
                        typeName.equals(GRAPH.asString(), true) -> GRAPH
                        else -> null
                    }
                }
            }
        }

        /**
         * These strings are what the reportType setter persists under "type" and what
         * typeFromString matches back, so changing them makes previously stored specs decode as
         * null.
         */
        fun asString(): String {
            return when (this) {
                GRAPH -> "graph"
                TEXT -> "text"
            }
        }
    }

    enum class ReportGenerator(
        val longID: String?,
        val shortID: String?,
        val reportType: Type
    ) {
        NETWORTH_G("com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph", "networthgraph", Type.GRAPH),
        ACCBALANCE_G("com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph", "acctbalgraph", Type.GRAPH),
        ASSETALLOCATE_G("com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph", "assetdistgraph", Type.GRAPH),
        CURRENCY_G("com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph", "currgraph", Type.GRAPH),
        EXPENSES_G("com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph", "expensesgraph", Type.GRAPH),
        INCOME_EXPENSE_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph", "incexpgraph", Type.GRAPH),
        INCOME_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph", "incomegraph", Type.GRAPH),
        SECPERF_G("com.pelnovia.apps.md.view.gui.graphtool.SecurityPerformanceGraph", "secperfgraph", Type.GRAPH),

        NETWORTH_T("com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport", "networthrpt", Type.TEXT),
        BALANCESOVERTIME_T("com.pelnovia.apps.md.view.gui.reporttool.BalancesOverTimeReport", "balsovrtmerpt", Type.TEXT),
        ACCBALANCE_T("com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport", "acctbalrpt", Type.TEXT),
        ACCT_DETAILS_T("com.pelnovia.apps.md.view.gui.reporttool.AccountDetailsReport", "acctdetsrpt", Type.TEXT),
        ASSETALLOCATE_T("com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport", "assetdistrpt", Type.TEXT),
        DETAILEDCASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport", "detcashflowrpt", Type.TEXT),
        CASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport", "cashflowrpt", Type.TEXT),
        INCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport", "incexprpt", Type.TEXT),
        DETAILEDINCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport", "detincexprpt", Type.TEXT),
        TXN_T("com.pelnovia.apps.md.view.gui.reporttool.TxnReport", "txnrpt", Type.TEXT),
        XFER_T("com.pelnovia.apps.md.view.gui.reporttool.TransferReport", "xfrrpt", Type.TEXT),
        DETAILEDXFER_T("com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport", "detxfrrpt", Type.TEXT),
        SEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.SearchReport", "searchrpt", Type.TEXT),
        INVSEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport", "invsearchrpt", Type.TEXT),
        BUDGET_T("com.pelnovia.apps.md.view.gui.reporttool.BudgetReport", "budgetrpt", Type.TEXT),
        MISSCHECKS_T("com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport", "misschecksrpt", Type.TEXT),
        COSTBASIS_T("com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport", "costbasisrpt", Type.TEXT),
        CAPGAINS_T("com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport", "capgainsrpt", Type.TEXT),
        INVESTPERF_T("com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport", "investperfrpt", Type.TEXT),
        PORTFOLIO_T("com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport", "portfoliorpt", Type.TEXT),
        VAT_T("com.pelnovia.apps.md.view.gui.reporttool.VATReport", "vatrpt", Type.TEXT),
        TAGTOTAL_T("com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport", "tagtotalrpt", Type.TEXT),
        RECONCILIATION_T("com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport", "reconcilerpt", Type.TEXT),
        REMINDER_DETAILS_T("com.pelnovia.apps.md.view.gui.reporttool.ReminderDetailsReport", "remdetsrpt", Type.TEXT),
        SECURITY_HISTORY_T("com.pelnovia.apps.md.view.gui.reporttool.PriceHistoryReport", "sec_price_history", Type.TEXT),
        SECURITY_DETAILS_T("com.pelnovia.apps.md.view.gui.reporttool.SecurityDetailsReport", "secdetsrpt", Type.TEXT),
        SECURITY_LOT_DETAILS_T("com.pelnovia.apps.md.view.gui.reporttool.SecurityLotDetailsReport", "seclotdetsrpt", Type.TEXT),
        SECURITY_SPLITS_T("com.pelnovia.apps.md.view.gui.reporttool.SecuritySplitsReport", "secsplitsrpt", Type.TEXT),
        CURRENCY_HISTORY_T("com.pelnovia.apps.md.view.gui.reporttool.CurrencyHistoryReport", "curr_rate_history", Type.TEXT),
        CAT_DETAILS_T("com.pelnovia.apps.md.view.gui.reporttool.CategoryDetailsReport", "catdetsrpt", Type.TEXT);

        companion object {
            @JvmStatic
            fun reportTypeForID(shortIDOrClassname: String): ReportGenerator? {
                val lookupKey = shortIDOrClassname.lowercase(Locale.ROOT)
                val repGen = reportGeneratorsByIDs[lookupKey] ?: return null
                // hide a report if it's debug only and debug is not enabled
                if (repGen.isDebugOnly() && !AppDebug.DEBUG.isEnabled()) {
                    return null
                }
                return repGen
            }

            @JvmStatic
            fun reportTypeForLegacyID(reportID: String): ReportGenerator? = reportTypeForID(reportID)
        }

        /**
         * Runs once per constant, putting both its long and short ID into the shared map; a later
         * constant with a colliding ID would overwrite the earlier entry.
         */
        init {
            if (longID != null) reportGeneratorsByIDs[longID.lowercase(Locale.ROOT)] = this
            if (shortID != null) reportGeneratorsByIDs[shortID.lowercase(Locale.ROOT)] = this
        }

    }

    constructor(book: AccountBook, name: String?, repgen: ReportGenerator?) : this(book) {
        // Editing mode is switched on before the parameter writes below.
        setEditingMode()
        // A null name is stored as an empty string.
        this.name = name ?: ""
        this.reportGenerator = repgen
    }

    /**
     * Returning false means changes are not pushed automatically.
     */
    override fun autoSyncsChanges(): Boolean {
        return false
    }

    private val syncItemType = "mem_rpt"

    /**
     * When no "name" parameter exists, falls back to the generator's enum constant name, e.g.
     * "NETWORTH_G".
     */
    var name: String?
        get() {
            var ret = getParameter("name")
            if (ret == null) {
                ret = getNullIfBlank(reportGenerator?.name)
            }
            return ret
        }
        set(newName) {
            setParameter("name", newName)
        }

    var reportGenerator: ReportGenerator?
        get() {
            // Resolution goes through reportTypeForID, so a stored ID that is unknown or hidden as
            // debug-only yields null here.
            val rpt = reportGeneratorID ?: return null
            return ReportGenerator.reportTypeForID(rpt)
        }
        set(repgen) {
            // Only the short ID is stored; assigning a generator also overwrites the stored type,
            // while assigning null clears the ID and leaves the stored type unchanged.
            setParameter("rpt_gen", repgen?.shortID)
            repgen?.let {
                reportType = it.reportType
            }
        }

    var reportType: Type?
        get() {
            // A resolvable generator's own type takes precedence over the stored "type" parameter,
            // which is only consulted when the generator is missing or unresolvable.
            reportGenerator?.let {
                return it.reportType
            }
            return Type.typeFromString(getNullIfBlank(getParameter("type")))
        }
        set(newType) {
            // Null is ignored, so the stored type cannot be cleared through this setter.
            newType?.let {
                setParameter("type", it.asString())
            }
        }

    var reportParameters: SyncRecord
        get() = getInfo().getSubset("params")
        set(params) {
            setParameter("params", params)
        }

    var isMemorized: Boolean
        get() = getInfo().getBoolean("memorized", false)
        set(isMemorized) {
            getInfo().put("memorized", isMemorized)
        }

    val reportGeneratorID: String?
        get() = getNullIfBlank(getParameter("rpt_gen"))

    val memorizedCopy: ReportSpec
        get() = ReportSpec(book).apply {
            this.reportGenerator = this@ReportSpec.reportGenerator
            this.name = this@ReportSpec.name
            this.reportParameters = this@ReportSpec.reportParameters
            // Marking the copy memorized makes it syncable and switches it to the inherited
            // preference keys.
            this.isMemorized = true
        }

    override fun getPrefKey(key: String): String {
        // Non-memorized specs share preferences per generator: generator "networthrpt" with key
        // "width" gives "rpt:networthrpt.width".
        return if (isMemorized) {
            super.getPrefKey(key)
        } else {
            "rpt:" + this.reportGeneratorID + "." + key
        }
    }

    override fun isSyncable(): Boolean {
        return isMemorized
    }

    override fun getSyncItemType(): String {
        return syncItemType
    }

    override fun toString(): String {
        // A blank name falls through to the generator's short ID, then to a fixed placeholder.
        return getNullIfBlank(this.name) ?: reportGenerator?.shortID ?: "<unknown report>"
    }

    companion object {

        /**
         * Holds the same value as the private syncItemType returned by getSyncItemType.
         */
        const val SYNCABLE_TYPE_VALUE = "mem_rpt"

        /**
         * Filled by ReportGenerator's init block and read only by reportTypeForID.
         */
        private val reportGeneratorsByIDs = HashMap<String, ReportGenerator>()
    }

}

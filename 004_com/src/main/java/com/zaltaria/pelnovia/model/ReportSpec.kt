/*
 * Describes a saved report: which generator to run, its name, its parameters and whether it is
 * memorized, all stored as parameters on a syncable item of type "mem_rpt". The nested
 * ReportGenerator enum pairs each generator with a class-name ID, a short ID and a Type. It
 * registers both IDs, lowercased, in a map held by the companion, so either ID finds it without
 * regard to case. A spec stores only the generator's class-name ID under "rpt_gen" and resolves it
 * back through that map when read; getMemorizedCopy builds a new spec in the same book from these
 * fields.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.CustomDateFormat
import java.util.Locale

open class ReportSpec : PelnoviaSyncableItem {
    enum class Type {
        TEXT,
        GRAPH;

        /**
         * GRAPH maps to "graph" and TEXT to "text"; typeFromString reads these back.
         */
        fun asString(): String {
            when (this) {
                GRAPH -> return "graph"
                TEXT -> return "text"
            }
            return "text"
        }

        companion object {
            @JvmStatic
            fun typeFromString(typeName: String?): Type {
                if (typeName != null) {
                    if (typeName.equals(GRAPH.asString(), ignoreCase = true)) return GRAPH
                }
                return TEXT
            }
        }
    }

    /**
     * longID is a fully qualified class name, shortID a short key, and reportType says whether the
     * output is a graph or text.
     */
    enum class ReportGenerator private constructor(
        val longID: String?, val shortID: String?,
        val reportType: Type
    ) {
        /**
         * Graph generators come first and the text ones start at NETWORTH_T; subjects repeat
         * across the two groups, as with NETWORTH_G and NETWORTH_T, but every longID and shortID
         * differs, so each key maps to one constant.
         */
        NETWORTH_G("com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph", "networthgraph", Type.GRAPH),
        ACCBALANCE_G("com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph", "acctbalgraph", Type.GRAPH),
        ASSETALLOCATE_G(
            "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph",
            "assetdistgraph",
            Type.GRAPH
        ),
        CURRENCY_G("com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph", "currgraph", Type.GRAPH),
        EXPENSES_G("com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph", "expensesgraph", Type.GRAPH),
        INCOME_EXPENSE_G(
            "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph",
            "incexpgraph",
            Type.GRAPH
        ),
        INCOME_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph", "incomegraph", Type.GRAPH),
        SECPERF_G(
            "com.pelnovia.apps.md.view.gui.graphtool.SecurityPerformanceGraph",
            "secperfgraph",
            Type.GRAPH
        ),
        NETWORTH_T("com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport", "networthrpt", Type.TEXT),
        ACCBALANCE_T(
            "com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport",
            "acctbalrpt",
            Type.TEXT
        ),
        ASSETALLOCATE_T(
            "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport",
            "assetdistrpt",
            Type.TEXT
        ),
        DETAILEDCASHFLOW_T(
            "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport",
            "detcashflowrpt",
            Type.TEXT
        ),
        CASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport", "cashflowrpt", Type.TEXT),
        INCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport", "incexprpt", Type.TEXT),
        DETAILEDINCEXP_T(
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport",
            "detincexprpt",
            Type.TEXT
        ),
        TXN_T("com.pelnovia.apps.md.view.gui.reporttool.TxnReport", "txnrpt", Type.TEXT),
        XFER_T("com.pelnovia.apps.md.view.gui.reporttool.TransferReport", "xfrrpt", Type.TEXT),
        DETAILEDXFER_T(
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport",
            "detxfrrpt",
            Type.TEXT
        ),
        SEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.SearchReport", "searchrpt", Type.TEXT),
        INVSEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport", "invsearchrpt", Type.TEXT),
        BUDGET_T("com.pelnovia.apps.md.view.gui.reporttool.BudgetReport", "budgetrpt", Type.TEXT),
        MISSCHECKS_T(
            "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport",
            "misschecksrpt",
            Type.TEXT
        ),
        COSTBASIS_T("com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport", "costbasisrpt", Type.TEXT),
        CAPGAINS_T("com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport", "capgainsrpt", Type.TEXT),
        INVESTPERF_T(
            "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport",
            "investperfrpt",
            Type.TEXT
        ),
        PORTFOLIO_T(
            "com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport",
            "portfoliorpt",
            Type.TEXT
        ),
        VAT_T("com.pelnovia.apps.md.view.gui.reporttool.VATReport", "vatrpt", Type.TEXT),
        TAGTOTAL_T("com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport", "tagtotalrpt", Type.TEXT),
        RECONCILIATION_T(
            "com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport",
            "reconcilerpt",
            Type.TEXT
        ),
        /**
         * Its short ID uses underscores, unlike the others; lookup still works because keys are
         * only lowercased.
         */
        SECURITY_HISTORY_T(
            "com.pelnovia.apps.md.view.gui.reporttool.PriceHistoryReport",
            "sec_price_history",
            Type.TEXT
        );

        /**
         * Runs as each constant is created, filling the companion's map with both IDs lowercased
         * in the default locale; null IDs are skipped, and an equal later ID would replace the
         * earlier entry.
         */
        init {
            if (this.longID != null) reportGeneratorsByIDs.put(this.longID.lowercase(Locale.getDefault()), this)
            if (this.shortID != null) reportGeneratorsByIDs.put(this.shortID.lowercase(Locale.getDefault()), this)
        }

        companion object {
            @JvmStatic
            fun reportTypeForID(shortIDOrClassname: String): ReportGenerator? {
                return reportGeneratorsByIDs.get(shortIDOrClassname.lowercase(Locale.getDefault()))
            }

            /**
             * @param reportID - class name or short ID of the report
             * @return the matching report generator, otherwise null
             */
            @JvmStatic
            fun reportTypeForLegacyID(reportID: String): ReportGenerator? {
                // Legacy IDs go through the same map; there is no separate table.
                return reportTypeForID(reportID)
            }
        }
    }

    constructor(book: AccountBook) : super(book) {
    }

    /**
     * setEditingMode is called before the name and generator are written; repgen must be non-null
     * because setReportGenerator uses !!.
     */
    constructor(book: AccountBook, name: String?, repgen: ReportGenerator?) : this(book) {
        setEditingMode()
        this.setName(name)
        this.setReportGenerator(repgen)
    }

    override fun getSyncItemType(): String {
        return SYNCABLE_TYPE_VALUE
    }

    override fun autoSyncsChanges(): Boolean {
        return false
    }

    fun getName(): String? {
        return getParameter("name", "")
    }

    fun setName(newName: String?) {
        setParameter("name", newName)
    }

    /**
     * Stored under "rpt_name", apart from the generator under "rpt_gen"; getMemorizedCopy does not
     * carry it over.
     */
    var reportID: String?
        get() = getParameter("rpt_name", "")
        set(newName) {
            setParameter("rpt_name", newName)
        }

    fun getReportParameters(): SyncRecord? {
        // The parameters are the "params" subset of the item's info record, and
        // setReportParameters writes that record back whole.
        return this.getInfo().getSubset("params")
    }

    fun setReportParameters(params: SyncRecord?) {
        this.setParameter("params", params)
    }

    fun isMemorized(): Boolean {
        return getInfo().getBoolean("memorized", false)
    }

    fun setMemorized(isMemorized: Boolean) {
        // Written straight into the info record, while name, reportID, parameters and generator go
        // through setParameter.
        this.getInfo().put("memorized", isMemorized)
    }

    /**
     * The new spec gets the generator, name and parameters and is marked memorized. The source's
     * generator must resolve, since setReportGenerator throws on null.
     */
    fun getMemorizedCopy(): ReportSpec {
        val newInfo = ReportSpec(this.getBook())
        newInfo.setReportGenerator(getReportGenerator())
        newInfo.setName(getName())
        newInfo.setReportParameters(this.getReportParameters())
        newInfo.setMemorized(true)
        return newInfo
    }

    override fun toString(): String {
        // Throws NullPointerException if getName() returns null.
        return getName()!!
    }

    fun getReportGenerator(): ReportGenerator? {
        // Returns null when "rpt_gen" is unset or holds an ID not in the map; setReportGenerator
        // writes a longID here.
        val repGenID = getParameter("rpt_gen", null)
        return if (repGenID != null) ReportGenerator.reportTypeForID(repGenID) else null
    }

    fun setReportGenerator(repgen: ReportGenerator?) {
        // Only longID is stored; a null generator throws.
        setParameter("rpt_gen", repgen!!.longID)
    }

    companion object {
        /**
         * Keyed by the lowercased longIDs and shortIDs that the ReportGenerator init block adds;
         * reportTypeForID reads it.
         */
        private val reportGeneratorsByIDs: MutableMap<String?, ReportGenerator> =
            HashMap<String?, ReportGenerator>()

        const val SYNCABLE_TYPE_VALUE: String = "mem_rpt"

        const val MD_SHOWGRAPH: String = "showgraph"

        const val MD_SHOWREPORT: String = "showreport"

        private val dateFmt: CustomDateFormat = CustomDateFormat("m/d/y")
    }
}

/*
 * Builds an asset allocation pie chart from a book's account balances as of one date.
 * getConfigPanel creates the Swing widgets for the as-of date, currency, account list and filter
 * flags. setParameters loads saved values back into those widgets. generate reads the widgets,
 * records their state in a SyncRecord so setParameters can restore it later, and calls the
 * companion's generateGraph. The companion adds security sub-accounts to the selection, converts
 * each balance to the target currency, groups accounts into AssetTypeGroup buckets by
 * classification, type and subtype, and turns each bucket into a pie slice with tooltip lines and
 * percentages. When debt balances are included, debt buckets become signed slices and the subtitle
 * splits the total into assets and debt.
 */
package com.pelnovia.apps.md.view.gui.graphtool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil.getStrippedDateInt
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.AssetTypeGroup
import com.pelnovia.apps.md.controller.AssetTypeGroup.AssetClassification
import com.pelnovia.apps.md.controller.AssetTypeGroup.AssetClassificationTypeSubType
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.resources.Resources
import com.pelnovia.awt.GridC.getc
import com.pelnovia.awt.JDateField
import com.pelnovia.awt.ResizingTextArea
import com.pelnovia.awt.graph.GraphDataSet
import java.awt.Shape
import java.awt.event.ItemListener
import java.awt.geom.RoundRectangle2D
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import org.jfree.chart.LegendItem
import org.jfree.chart.LegendItemCollection
import org.jfree.chart.LegendItemSource
import org.jfree.data.general.PieDataset

/**
 * Generates a pie graph of allocations between account types.
 */
class AssetAllocationGraph() : GraphGenerator() {
    /**
     * Every widget field stays null until getConfigPanel builds the panel. setParameters and
     * generate dereference them with !!, so getConfigPanel must run first.
     */
    private var asOfField: JDateField? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var accountList: AccountSelectList? = null
    /**
     * The 3D and legend boxes are created hidden, so their values only ever come from loaded
     * settings.
     */
    private var show3dBox: JCheckBox? = null
    private var showLegendBox: JCheckBox? = null
    private var onlyShowActiveAcctsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    /**
     * Toggling this box rebuilds the account list's filter, which adds or removes the debt account
     * types.
     */
    private var includeDebtNegativeBalancesCheckBox: JCheckBox? = null

    override fun getName() = strings.graph_asset_alloc

    /**
     * Calls getConfigPanel first so that every widget exists, and so they are rebuilt when a reset
     * is signalled. Only then are the stored values copied into the widgets.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)

        val loadedSettings = checkForDefaultSettings(settings, reset)

        // "today" is stored as a keyword so a saved graph follows the current day. Any other value
        // is parsed as a date, with today as the fallback if parsing fails.
        val dateStr = loadedSettings.getString("as_of", "today")
        asOfField!!.dateInt = if ("today" == dateStr) {
            getStrippedDateInt()
        } else {
            MDURLUtil.getDate(
                loadedSettings,
                "as_of",
                getStrippedDateInt()
            )
        }
        // The currency is only touched when the key is present. The default passed to getStr is
        // the current selection's id, or the base currency's id. If the id is not found in ctable,
        // the current selection is kept.
        if (loadedSettings.containsKey("to_curr_id")) {
            val currIdString =
                loadedSettings.getStr("to_curr_id", (currencyChoice?.selectedItem as? CurrencyType ?: book.currencies.baseType).idString)
            val currencyByIDString = ctable.getCurrencyByIDString(currIdString)
            // set the currency choice only if the currency was found
            if (currencyByIDString != null) {
                currencyChoice?.selectedItem = currencyByIDString
            }
        }
        // Any flag missing from the settings defaults to unchecked.
        showLegendBox!!.isSelected = loadedSettings.getBoolean("show_legend", false)
        show3dBox!!.isSelected = loadedSettings.getBoolean("show_3d", false)
        (onlyShowActiveAcctsCheckBox)!!.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, false)
        (onlyShowNWAccountsBox)!!.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false)
        (includeDebtNegativeBalancesCheckBox)!!.isSelected =
            loadedSettings.getBoolean(
                PARAM_INCLUDE_DEBT_NEGATIVE_BALANCES,
                false
            )
        // Without an "accounts" key the list keeps whatever selection its filter produced.
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), accountList)
        }
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The widgets are only recreated on reset or on first use. Otherwise the existing panel is
        // returned with its current widget state intact.
        if (reset || configPanel == null) {
            // configPanel is dereferenced with !! straight after this call, so setupConfigPanel
            // must leave it non-null.
            setupConfigPanel(reset)

            val prefs = mdGUI.main.preferences
            asOfField = JDateField(prefs.getShortDateFormatter())

            currencyChoice = JComboBox<CurrencyType>(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))
            onlyShowActiveAcctsCheckBox = JCheckBox(strings.only_show_active_accounts)
            onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
            includeDebtNegativeBalancesCheckBox = JCheckBox(strings.include_debt_negative_balances)
            // This listener is registered before accountList exists, hence the null-safe let. It
            // passes the old filter to buildAccountFilter so the user's exclusions survive the
            // switch.
            includeDebtNegativeBalancesCheckBox!!.addItemListener(ItemListener {
                accountList?.let { t ->
                    t.accountFilter = buildAccountFilter(t.accountFilter)
                }
            })

            // This must run after the debt checkbox is created, because buildAccountFilter reads
            // that box. A fresh box is unchecked, so the first filter leaves out the debt types.
            setupAccountSelector()

            // y is the grid row. A label and its field share a row, and the field's post-increment
            // moves on to the next row.
            var y = 0
            configPanel!!.add(JLabel(mdGUI.strings.report_asofdate.getLabelify()), getc(1, y).label())
            configPanel!!.add(asOfField, getc(2, y++).field())

            show3dBox = JCheckBox(mdGUI.strings.show_3d)
            show3dBox!!.isVisible = false
            showLegendBox = JCheckBox(mdGUI.strings.show_legend)
            showLegendBox!!.isVisible = false
            // The currency row is only shown when multi-currency is enabled. currencyChoice still
            // exists either way, so generate can always read its selection.
            if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                configPanel!!.add(
                    JLabel(mdGUI.strings.currency.getLabelify()), getc(1, y).label()
                )
                configPanel!!.add(currencyChoice, getc(2, y++).field())
            }
            configPanel!!.add(onlyShowActiveAcctsCheckBox, getc(2, y++).field())
            configPanel!!.add(onlyShowNWAccountsBox, getc(2, y++).field())

            configPanel!!.add(JLabel(mdGUI.strings.graph_account.getLabelify()), getc(1, y).label())
            // The account list gets weight 1,1 and fills both directions, so it takes all the
            // spare space in the panel.
            accountList?.let { accountsList ->
                accountsList.layoutComponentUI()
                configPanel!!.add(
                    accountsList.getView(), getc(2, y++).field().wxy(1f, 1f).fillboth()
                )
            }
            configPanel!!.add(includeDebtNegativeBalancesCheckBox, getc(2, y++).field())
        }
        return configPanel!!
    }

    /**
     * Captures the current widget state into a new SyncRecord and builds the graph from it.
     * Returns null when there is nothing to plot, and in that case nothing is saved.
     */
    override fun generate(): Any? {
        val config = SyncRecord()

        loadSettingsFromPreferences()

        // colorise
        GraphDataSet.resetColors()
        val asOfDateF = asOfField!!
        val asOfDate = asOfDateF.dateInt
        // This mirrors setParameters: if the date equals today it is stored as "today" so that
        // reloading tracks the current date.
        if (asOfDate == getStrippedDateInt()) {
            config.put("as_of", "today")
        } else {
            MDURLUtil.putDate(config, "as_of", asOfDate)
        }
        // When no CurrencyType is selected, the base currency is used for both conversion and
        // display.
        val targetCurrency = currencyChoice?.selectedItem as? CurrencyType ?: book.currencies.baseType
        config.put("to_curr_id", targetCurrency.idString)
        // set up the list of accounts
        accountList!!.let { account ->
            val accounts = account.accountFilter.buildIncludedAccountList(book)
            // The encoded selection is what setParameters later passes to
            // GraphReportUtil.selectIndices.
            config.put("accounts", GraphReportUtil.encodeAcctList(accountList))

            val showLegend = (showLegendBox)!!.isSelected
            config.put("show_legend", showLegend)
            val show3d = (show3dBox)!!.isSelected
            config.put("show_3d", show3d)
            val onlyShowActiveAccounts = (onlyShowActiveAcctsCheckBox)!!.isSelected
            config.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccounts)
            val onlyShowNwAccounts = (onlyShowNWAccountsBox)!!.isSelected
            config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNwAccounts)
            val includeDebtNegativeBalances = (includeDebtNegativeBalancesCheckBox)!!.isSelected
            config.put(PARAM_INCLUDE_DEBT_NEGATIVE_BALANCES, includeDebtNegativeBalances)

            // Get the explicit net worth filter to pass to the generator so the user can toggle
            // the net worth accounts only filter...
            val explicitNWCalculator = NetWorthCalculator(book, targetCurrency)
            // The calculator's flag is set to the inverse of the net-worth-only box. Its
            // accountFilter is then used in buildParentChildAccountList, which drops any account
            // that does not match it.
            explicitNWCalculator.ignoreAccountSpecificNetWorthFlags = !onlyShowNwAccounts
            val explicitNWFilter = explicitNWCalculator.accountFilter

            // The elvis return makes generate return null before the default settings or info are
            // updated.
            val graphData = generateGraph(
                mdGUI.resources,
                book,
                targetCurrency,
                dec,
                accounts,
                asOfDate,
                asOfDateF.text,
                showLegend,
                show3d,
                includeDebtNegativeBalances,
                onlyShowActiveAccounts,
                explicitNWFilter
            ) ?: return null

            // The settings are only persisted as defaults when this generator is in
            // default-settings mode.
            if (this._isDefaultSettings) {
                saveToDefaultSettings(config)
            }

            // copy configuration from this class to the GraphData object so we can recreate
            val newInfo = info.memorizedCopy.apply {
                // The memorized copy of info takes the same config that is attached to graphData,
                // so the graph can be recreated from either one.
                setReportParameters(config)
            }
            info = newInfo
            graphData.setSettings(config)
            return graphData
        }
    }

    /**
     * If any components held out references to the GraphGenerator we need to remove/release them here...
     */
    override fun goneAway() {
        // The account list is cleaned up after the superclass releases its own references.
        super.goneAway()
        accountList?.let {
            it.cleanUp()
        }
    }

    /**
     * Builds the account selector in type mode. Selecting an investment account also selects its
     * child accounts, which is how the securities under it get picked up.
     */
    private fun setupAccountSelector() {
        accountList = AccountSelectList(mdGUI).also { asl ->
            // only allow asset accounts (not securities)
            asl.setAccountFilter(buildAccountFilter(null))
            asl.setMode(AccountSelectListMode.MODE_TYPE)
            // don't bother listing security accounts, these will get autoselected when parent investment account is selected
            asl.setAutoSelectChildAccounts(true)
        }
    }

    /**
     * Build the specific account filter to use here
     */
    private fun buildAccountFilter(existingFilter: AccountFilter?): AccountFilter {
        // The null-safe read falls back to false when the checkbox does not exist yet.
        val includeDebtNegativeBalances = (includeDebtNegativeBalancesCheckBox)?.isSelected ?: false
        // SECURITY is dropped from the allowed types. Securities enter the graph only as children
        // of a selected investment account, through buildParentChildAccountList.
        val accountFilter = AccountFilter("all_accounts").also { f ->
            // only allow asset accounts (not securities)
            AssetTypeGroup.ASSET_TYPES.forEach {
                if (it != Account.AccountType.SECURITY) {
                    f.addAllowedType(it)
                }
            }
            // Debt types are allowed only while the checkbox is ticked, so unticking it removes
            // those accounts from the list.
            if (includeDebtNegativeBalances) {
                AssetTypeGroup.DEBT_TYPES.forEach {
                    f.addAllowedType(it)
                }
            }
            // The full account list is built from the book through this filter.
            f.fullList = FullAccountList(book, f, true)
        }
        // Carries exclusions over from the old filter. Take each account the new filter includes:
        // if its type was allowed before and the old filter rejected it, it is excluded again.
        // Types the old filter did not allow, such as newly added debt types, start out included.
        // For example, a savings account the user had unticked stays unticked when the debt box is
        // toggled, while the new debt accounts appear ticked.
        if (existingFilter != null) {
            // maintain the previous account selections if they remain filtered in...
            val existingAllowedTypes = existingFilter.allowedTypes
            accountFilter.buildIncludedAccountList(book).forEach { account ->
                if (existingAllowedTypes.contains(account.accountType) && !existingFilter.filter(account)) {
                    accountFilter.exclude(account)
                }
            }
        }
        return accountFilter
    }

    /**
     * The main graph data presented...
     */
    data class AssetAllocPieGraphSection(
        /**
         * The asset type section info for the graph section
         */
        val assetClassificationTypeSubType: AssetTypeGroup.AssetClassificationTypeSubType,
        /**
         * The name label for the section, displayed on the pie chart itself
         */
        val name: String,
        /**
         * The details displayed in the tooltip hovering over the pie slice
         */
        val details: Array<String>,
        /**
         * The display value in the section
         */
        val displayValue: String,
        /**
         * The URI to navigate to if the section is clicked/tapped
         */
        val uri: String?,
        /**
         * Total section value in base currency for the respective section (asset or debt)
         */
        val sectionTotal: Long,
        /**
         * The portion (percent) of the 100% pie (how big is this slice?) that this section represents
         */
        val portion: Double,
        /**
         * Flag indicating that the dataset will include the debt ratios...
         */
        val includeDebtNegativeBalances: Boolean
    ) {
        /**
         * This override is needed because a data class compares array properties by reference.
         * Here details is compared with contentEquals, and every other property is compared by
         * value.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AssetAllocPieGraphSection

            if (sectionTotal != other.sectionTotal) return false
            if (portion != other.portion) return false
            if (includeDebtNegativeBalances != other.includeDebtNegativeBalances) return false
            if (assetClassificationTypeSubType != other.assetClassificationTypeSubType) return false
            if (name != other.name) return false
            if (!details.contentEquals(other.details)) return false
            if (displayValue != other.displayValue) return false
            if (uri != other.uri) return false

            return true
        }

        /**
         * Uses contentHashCode for details so that the hash agrees with equals. Two sections with
         * equal content therefore hash alike.
         */
        override fun hashCode(): Int {
            var result = sectionTotal.hashCode()
            result = 31 * result + portion.hashCode()
            result = 31 * result + includeDebtNegativeBalances.hashCode()
            result = 31 * result + assetClassificationTypeSubType.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + details.contentHashCode()
            result = 31 * result + displayValue.hashCode()
            result = 31 * result + (uri?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Custom display of the pie legend info
     */
    private class AssetAllocationLegend(val graphData: GraphSet) : LegendItemCopier {
        /**
         * Holds null until copyFrom has run at least once.
         */
        private var _legendItems: LegendItemCollection? = null

        override fun getLegendItems(): LegendItemCollection? {
            return _legendItems
        }

        /**
         * Rebuilds every legend item from the source. Only the label is changed, replaced by the
         * multi-line label from getItemLabel, and the shape, replaced by LEGEND_ITEM_BOX. Paints,
         * strokes, lines and texts are copied as they are.
         */
        override fun copyFrom(source: LegendItemSource) {
            val legItems = LegendItemCollection()
            source.getLegendItems().let { sourceList ->
                for (itemIx in 0 until (sourceList.getItemCount())) {
                    val sourceItem = sourceList.get(itemIx)
                    val targetItem = LegendItem(
                        getItemLabel(itemIx),
                        sourceItem.description,
                        sourceItem.toolTipText,
                        sourceItem.urlText,
                        sourceItem.isShapeVisible(),
                        LEGEND_ITEM_BOX, // NOTE: instead of using source.getShape(), always use the LEGEND_ITEM_BOX
                        sourceItem.isShapeFilled(),
                        sourceItem.getFillPaint(),
                        sourceItem.isShapeOutlineVisible(),
                        sourceItem.getOutlinePaint(),
                        sourceItem.getOutlineStroke(),
                        sourceItem.isLineVisible(),
                        sourceItem.getLine(),
                        sourceItem.getLineStroke(),
                        sourceItem.getLinePaint()
                    )
                    legItems.add(targetItem)
                }
            }
            _legendItems = legItems
        }

        /**
         * Looks up the pie key at the same index as the legend item and joins its name and each
         * details line with ResizingTextArea.NEWLINE. For a name of "Cash" with details ["Value:
         * 100", "50.00 % "], the result is those three lines. A key that is not a PieGraphSection
         * gives an empty label.
         */
        fun getItemLabel(itemIx: Int): String {
            return StringBuilder().apply {
                val key = graphData.pieGraph.getKey(itemIx)
                (key as? GraphSet.PieGraphSection)?.let { pieKey ->
                    append(pieKey.name)
                    pieKey.details.forEach {
                        append(ResizingTextArea.NEWLINE).append(it)
                    }
                }
            }.toString()
        }
    }

    companion object {
        /**
         * These keys are shared by setParameters and generate, so a saved SyncRecord round-trips
         * through them.
         */
        const val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
        const val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
        const val PARAM_INCLUDE_DEBT_NEGATIVE_BALANCES = "include_debt_negative_balances"

        /**
         * A public entry point that returns only the pie dataset. Debt balances, the active-only
         * filter and the net worth filter are all switched off. Returns null when generateGraph
         * finds no sections.
         */
        @JvmStatic
        fun getPieData(
            resources: Resources,
            book: AccountBook,
            targetCurrency: CurrencyType,
            decimal: Char,
            accounts: List<Account>,
            asOfDate: Int,
            dateText: String,
            showLegend: Boolean,
            show3d: Boolean
        ): PieDataset<*>? {
            val graphData = generateGraph(
                resources,
                book,
                targetCurrency,
                decimal,
                accounts,
                asOfDate,
                dateText,
                showLegend,
                show3d,
                false,
                false,
                null
            )
            return graphData?.pieGraph
        }

        private fun generateGraph(
            resources: Resources,
            book: AccountBook,
            targetCurrency: CurrencyType,
            decimal: Char,
            accounts: List<Account>,
            asOfDate: Int,
            dateText: String,
            showLegend: Boolean,
            show3d: Boolean,
            includeDebtNegativeBalances: Boolean,
            onlyShowActiveAccts: Boolean,
            explicitNWFilter: AcctFilter?
        ): GraphSet? {
            // Assembles the GraphSet. It adds one pie section per bucket, builds a subtitle with
            // totals, and attaches the legend copier and the 3D flag.
            val graphData = GraphSet(resources.strings().graph_asset_alloc)
            graphData.setShowKey(showLegend)
            val sections = generateGraphSections(
                resources,
                book,
                targetCurrency,
                decimal,
                accounts,
                asOfDate,
                includeDebtNegativeBalances,
                onlyShowActiveAccts,
                explicitNWFilter
            )
            // Returning null here propagates up through getPieData and generate.
            if (sections.isEmpty()) {
                return null
            }
            var assetsTotal: Long = 0
            var debtsTotal: Long = 0
            // In debt mode the sections are sorted by signed total, largest first, so positive
            // asset slices come before negative ones. Otherwise they keep the key order of the
            // sorted bucket map.
            for (section in (if (includeDebtNegativeBalances) sections.sortedByDescending { it.sectionTotal } else sections)) {
                // so we can get the pie segment color by index
                graphData.addPieSection(section.name, section.details, section.displayValue, section.uri, section.portion)
                val sectionTotal = section.sectionTotal
                // Each section's total is added to either the asset sum or the debt sum, depending
                // on its classification. Sections that are neither are counted in no total.
                if (section.assetClassificationTypeSubType.assetClassification() == AssetClassification.ASSET) {
                    assetsTotal += sectionTotal
                }
                if (section.assetClassificationTypeSubType.assetClassification() == AssetClassification.DEBT) {
                    debtsTotal += sectionTotal
                }
            }
            // The grand total is the plain sum of the two sums. For example, assets of 10000 and
            // debts totalling -4000 give 6000. Assets are then about 166.7 % and debt about -66.7
            // % of that net figure.
            val grandTotal = getNetTotal(assetsTotal, debtsTotal)
            val homeAssetsPercent: Double
            val debtPercent: Double
            // A zero net total would divide by zero, so both percentages fall back to 0.0.
            homeAssetsPercent = if (grandTotal != 0L) {
                (100.0 * (assetsTotal.toDouble()) / (grandTotal.toDouble()))
            } else {
                0.0
            }

            debtPercent = if (grandTotal != 0L) {
                (100.0 * (debtsTotal.toDouble()) / (grandTotal.toDouble()))
            } else {
                0.0
            }
            val subTitle = StringBuilder()
            subTitle.append(resources.strings().as_of.getLabelify())
            subTitle.append(dateText)
            // This puts a blank line between the date line and the total lines.
            subTitle.append("\n \n")
            // In debt mode the subtitle shows the net total on one line, then the asset and debt
            // sums, each with its percentage of the net to one decimal place. Otherwise it shows
            // just the total.
            if (includeDebtNegativeBalances) {
                // provide additional info on the asset and debt totals/percentages of the accounts
                subTitle.append(resources.strings().n_total.getLabelify() + targetCurrency.formatFancy(grandTotal, decimal))
                subTitle.append("\n")
                subTitle.append(
                    resources.strings().home_asset_balances.getLabelify() + targetCurrency.formatFancy(assetsTotal, decimal) + " (" +
                            StringUtils.formatRate(homeAssetsPercent, decimal, 1, true) + " %)"
                )
                subTitle.append("  -  ")
                subTitle.append(
                    resources.strings().debt.getLabelify() + targetCurrency.formatFancy(debtsTotal, decimal) + " (" +
                            StringUtils.formatRate(debtPercent, decimal, 1, true) + " %)"
                )
            } else {
                subTitle.append(resources.strings().report_total.getLabelify() + targetCurrency.formatFancy(grandTotal, decimal))
            }
            graphData.subTitle = subTitle.toString()
            // The custom legend is only attached when the legend is shown. Otherwise the copier is
            // cleared.
            if (showLegend) {
                graphData.legendCopier = AssetAllocationLegend(graphData)
            } else {
                graphData.legendCopier = null
            }

            graphData.setShowIn3D(show3d)

            return graphData
        }

        /**
         * Turns the selected accounts into one pie section per AssetTypeGroup bucket. Returns an
         * empty list when there is nothing to plot.
         */
        private fun generateGraphSections(
            resources: Resources,
            book: AccountBook,
            targetCurrency: CurrencyType,
            decimal: Char,
            accounts: List<Account>,
            asOfDate: Int,
            includeDebtNegativeBalances: Boolean,
            onlyShowActiveAccts: Boolean,
            explicitNWFilter: AcctFilter?
        ): List<AssetAllocPieGraphSection> {
            // Filters the selection and expands it with security sub-accounts before any balances
            // are computed.
            val allRequiredAccounts = buildParentChildAccountList(accounts, onlyShowActiveAccts, explicitNWFilter)
            val assetMap = fastBuildTypeBalances(
                resources, book, allRequiredAccounts, targetCurrency, asOfDate, includeDebtNegativeBalances
            )
            // calculate the total as it is currently...
            var assetsTotal: Long = 0
            var debtsTotal: Long = 0
            // The sums are taken first because every section needs them to work out its
            // percentages. Buckets with a null or unrecognized classification are left out of both
            // sums.
            for (sectionType in assetMap.values) {
                val v = sectionType.getTotalBalance(includeDebtNegativeBalances)
                when (sectionType.assetClassificationTypeSubType?.assetClassification()) {
                    AssetClassification.ASSET -> assetsTotal += v
                    AssetClassification.DEBT -> debtsTotal += v
                    else -> {
                        // skip
                    }
                }
            }
            val totalValue: Long = assetsTotal + debtsTotal
            val sectionCount = assetMap.size
            // verify that the data set has at least one item
            if ((assetsTotal == 0L && debtsTotal == 0L) || sectionCount < 1) {
                return emptyList()
            }
            val valPrefix = resources.strings().sec_value.getLabelify()
            val sections = ArrayList<AssetAllocPieGraphSection>(sectionCount)
            for ((sectionTypeInfo, sectionType) in assetMap.entries) {
                val value = sectionType.getTotalBalance(includeDebtNegativeBalances)
                // A sign prefix is only shown in debt mode: "+" for zero or more and "-" for
                // negative.
                val namePrefix = when {
                    !includeDebtNegativeBalances -> ""
                    value >= 0 -> "+"
                    else -> "-"
                }
                val displayValue = targetCurrency.formatFancy(value, decimal)
                // The share of the net total. For example, a value of 3000 out of 6000 gives 50.0.
                // A negative debt value gives a negative percent.
                val percent = if (totalValue != 0L) 100.0 * (value.toDouble()) / (totalValue.toDouble()) else 0.0
                // The displayed tooltip for the segment
                // format as percent of assets/debt if necessary BEFORE percent of total
                val displayList = mutableListOf<String>(valPrefix + displayValue)
                // In debt mode the tooltip lists the share of the section's own class first, then
                // the share of the overall total. Both are shown to two decimal places.
                if (includeDebtNegativeBalances) {
                    var classTotal: Long = 0
                    var classTotLabel = "?"
                    when (sectionTypeInfo.assetClassification()) {
                        AssetClassification.ASSET -> {
                            classTotal = assetsTotal
                            classTotLabel = resources.strings().home_asset_balances
                        }

                        AssetClassification.DEBT -> {
                            classTotal = debtsTotal
                            classTotLabel = resources.strings().debt
                        }

                        else -> {}
                    }
                    // For example, a debt value of -1000 out of a debt sum of -4000 gives 25.00 %
                    // of debt. A class total of zero gives 0.0.
                    val percentOfClass =
                        if (classTotal != 0L) {
                            100.0 * value.toDouble() / classTotal.toDouble()
                        } else 0.0
                    displayList.add(
                        StringUtils.formatRate(percentOfClass, decimal, 2, true) + " % " +
                                resources.strings().of_string.getLabelify() + classTotLabel
                    )
                    displayList.add(
                        StringUtils.formatRate(percent, decimal, 2, true) + " % " +
                                resources.strings().of_string.getLabelify() + resources.strings().n_total
                    )
                } else {
                    displayList.add(
                        StringUtils.formatRate(percent, decimal, 2, true) + " % "
                    )
                }
                val displays = displayList.toTypedArray()
                sections.add(
                    AssetAllocPieGraphSection(
                        sectionTypeInfo,
                        namePrefix + AssetTypeGroup.getDisplayName(resources, sectionTypeInfo, includeDebtNegativeBalances),
                        displays,
                        displayValue,
                        null,
                        value,
                        abs(percent),
                        includeDebtNegativeBalances
                    )
                )
            }
            return sections.toList()
        }

        /**
         * Given the initial account selections, process into a subset for the graph to display based
         * on the filters provided with this report/graph.
         *
         * At the end of this, the set will contain unique items to be taken into consideration for the
         * graph;
         *
         * * if the appropriate flag has been set, it will only contain active accounts
         * * accounts not matched by the explicit net worth filter (if any) are left out
         * * security sub-accounts of selected investment accounts are added after their parent
         *
         */
        fun buildParentChildAccountList(
            selectedAccountList: List<Account>,
            onlyShowActiveAccts: Boolean,
            explicitNWFilter: AcctFilter?
        ): Set<Account> {
            // mutableSetOf keeps insertion order and ignores duplicates. A security that is
            // selected directly and also reached through its investment parent is therefore
            // counted only once, and each child follows its parent.
            val parentChildAcctsSet = mutableSetOf<Account>()
            for (acct in selectedAccountList) {
                // if only including active accounts then skip any inactive accounts
                if (onlyShowActiveAccts && (acct.accountOrParentIsInactive)) {
                    continue
                }
                // skip anything with explicit net worth reporting disabled
                if (explicitNWFilter == null || explicitNWFilter.matches(acct)) {
                    parentChildAcctsSet.add(acct)
                    // if parent investment type, get the securities registered under the account and place
                    // in the list (children must come AFTER the parent!! so look up when we're at the parent level
                    // and set here in order)
                    if (acct.accountType == Account.AccountType.INVESTMENT) {
                        for (subAcct in acct.subAccounts) {
                            // if only including active accounts then skip any inactive accounts
                            if ((!onlyShowActiveAccts || !subAcct.accountOrParentIsInactive) &&
                                subAcct.accountType == Account.AccountType.SECURITY &&
                                (explicitNWFilter == null || explicitNWFilter.matches(subAcct))
                            ) {
                                parentChildAcctsSet.add(subAcct)
                            }
                        }
                    }
                }
            }
            return parentChildAcctsSet
        }

        /**
         * Debts are added, not subtracted, so the result is a net figure only if debt totals
         * arrive as negative values.
         */
        private fun getNetTotal(assetVal: Long, debtTotal: Long) = assetVal + debtTotal

        private fun fastBuildTypeBalances(
            resources: Resources,
            book: AccountBook,
            accounts: Set<Account>,
            targetCurrency: CurrencyType,
            asOfDate: Int,
            includeDebtNegativeBalances: Boolean
        ): Map<AssetClassificationTypeSubType, AssetTypeGroup> {
            // Wraps the multi-date version with one date and takes its only map.
            return fastBuildTypeBalances(resources, book, accounts, targetCurrency, intArrayOf(asOfDate), includeDebtNegativeBalances).first()
        }

        /**
         * Build up a set of balances in a map of asset type to the AssetGroup object for that type
         * @return One map of balances per requested as-of date
         */
        fun fastBuildTypeBalances(
            resources: Resources,
            book: AccountBook,
            accounts: Set<Account>,
            targetCurrency: CurrencyType,
            asOfDates: IntArray,
            includeDebtNegativeBalances: Boolean
        ): List<Map<AssetClassificationTypeSubType, AssetTypeGroup>> {
            // An empty array throws IllegalArgumentException here, instead of producing an empty
            // result list.
            require(asOfDates.isNotEmpty())

            // Balances for all requested dates are computed in a single call and then read per
            // date below.
            val balances = NetWorthCalculator.computeAccountBalancesByAsOfDates(book, accounts, asOfDates, null, false, false)

            val assetTypeMapByAsOfDate = ArrayList<Map<AssetClassificationTypeSubType, AssetTypeGroup>>(asOfDates.size)
            for (asOfDate in asOfDates) {
                // track the type totals
                val assetTypeMap = sortedMapOf<AssetClassificationTypeSubType, AssetTypeGroup>()
                for (acct in accounts) {
                    val totalAmount = balances.getBalance(acct, asOfDate)
                    // The balance in the account's own currency goes to addAccount, while the
                    // decision to include the account below uses the converted balance. An account
                    // with no balance counts as 0 and is never added.
                    val localAcctBalance = totalAmount?.amount ?: 0L
                    val targetBalance = if (totalAmount == null) {
                        0L
                    } else {
                        // The balance is converted to the target currency at the rate for that
                        // as-of date.
                        CurrencyUtil.convertValue(totalAmount.amount, totalAmount.currency, targetCurrency, asOfDate)
                    }
                    // Positive balances are always included. Negative ones are included only in
                    // debt mode, and zero balances never are.
                    if (targetBalance > 0 || (includeDebtNegativeBalances && targetBalance < 0)) {
                        val typeInfo = getTypeInfo(resources, acct)
                        // Each type key gets a single bucket, created the first time an account
                        // with that key turns up.
                        assetTypeMap.getOrPut(typeInfo) {
                            AssetTypeGroup(targetCurrency, asOfDate, typeInfo)
                        }.addAccount(acct, localAcctBalance)
                    }
                }
                assetTypeMapByAsOfDate.add(assetTypeMap)
            }
            return assetTypeMapByAsOfDate
        }

        /**
         * SECURITY accounts are keyed by their security type and subtype. Every other account is
         * keyed by its account type alone.
         */
        private fun getTypeInfo(resources: Resources, acct: Account): AssetClassificationTypeSubType {
            return when (acct.accountType) {
                Account.AccountType.SECURITY -> getTypeInfoSecurity(resources, acct)
                else -> getTypeInfoGeneral(resources, acct)
            }
        }

        /**
         * Blank security type or subtype strings become null via getNullIfBlank, so they group
         * together.
         */
        private fun getTypeInfoSecurity(resources: Resources, secAcct: Account): AssetClassificationTypeSubType {
            return AssetClassificationTypeSubType(
                AssetTypeGroup.getAssetClassification(secAcct),
                resources.getString(secAcct.securityType).getNullIfBlank(),
                secAcct.securitySubType.getNullIfBlank()
            )
        }

        private fun getTypeInfoGeneral(resources: Resources, acct: Account): AssetClassificationTypeSubType {
            // BANK and INVESTMENT both use the cash label, so when their classification matches,
            // their balances land in the same bucket.
            val assetType = when (val actType = acct.accountType) {
                Account.AccountType.BANK,
                Account.AccountType.INVESTMENT -> {
                    resources.strings().cash
                }

                else -> {
                    // account type by default
                    resources.getShortAccountType(actType)
                }
            }
            return AssetClassificationTypeSubType(
                AssetTypeGroup.getAssetClassification(acct),
                assetType.getNullIfBlank(),
                null // general accounts don't use the sub-type...
            )
        }

        /**
         * A 16 by 32 rounded rectangle centred on the origin, spanning x from -8 to 8 and y from
         * -16 to 16, with 16-unit corner arcs. It is used as the shape for every legend item.
         */
        private val LEGEND_ITEM_BOX: Shape = RoundRectangle2D.Double(-8.0, -16.0, 16.0, 32.0, 16.0, 16.0)
    }
}

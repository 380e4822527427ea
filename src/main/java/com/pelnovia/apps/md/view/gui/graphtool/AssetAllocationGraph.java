/*
 * Builds an asset-allocation pie graph from a configuration panel that holds an as-of date, a
 * target currency, an account selection and 3D and legend flags. generate() reads these widgets,
 * records them in a StreamTable that is turned into a URI, and passes them to a static pipeline
 * that getPieData also uses without the GUI. In that pipeline, buildTypeBalances and
 * accumulateAccount group each selected account with a positive converted balance under a type
 * label. generateGraphSections turns each group into a section with its value and percentage, and
 * generateGraph adds a subtitle and an optional legend copier. The widget fields exist only after
 * getConfigPanel has run, so setParameters builds the panel before it applies any setting.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AssetTypeGroup;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.data.general.PieDataset;

public class AssetAllocationGraph extends GraphGenerator {
    /**
     * Placed between a security type's display name and a non-empty subtype to form one group key,
     * so each type and subtype pair becomes its own pie section.
     */
    public static final String SUBTYPE_DELIM = " : ";

    /**
     * Rounded rectangle centred on the origin, 16 wide and 32 tall with 16-unit corner arcs, used
     * as the swatch shape for every item the legend copier rebuilds.
     */
    private static final Shape LEGEND_ITEM_BOX = new RoundRectangle2D.Double(-8, -16, 16, 32, 16, 16);

    /**
     * These widgets stay null until getConfigPanel creates them, and a reset replaces them with
     * new instances.
     */
    private JDateField _asofField = null;
    private JComboBox _currencyChoice;
    private AccountSelectList _accountList;
    private JCheckBox _show3dBox;
    private JCheckBox _showLegendBox;

    public String getName() {
        return mdGUI.getStr("graph_asset_alloc");
    }

    /**
     * The panel must be built, or rebuilt on reset, before values are written, because every field
     * below is created there; a stored "today" keeps the graph following the current date instead
     * of a fixed one.
     */
    public void setParameters(StreamTable settings) {
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
        String dateStr = loadedSettings.getStr("as_of", "today");
        if ("today".equals(dateStr)) {
            _asofField.setDateInt(Util.getStrippedDateInt());
        } else {
            // The field's current date is passed as the fallback value for getDate.
            _asofField.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", _asofField.getDateInt()));
        }
        // The currency is changed only when the stored id resolves in the currency table; an
        // unknown id leaves the current selection as it is.
        if (loadedSettings.containsKey("to_curr_id")) {
            CurrencyType ctDefault = (CurrencyType) _currencyChoice.getSelectedItem();
            String currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString());
            CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
            if (currencyType != null) {
                _currencyChoice.setSelectedItem(currencyType);
            }
        }
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
        }
        // Flags missing from the settings default to false, which leaves the legend and 3D options
        // off.
        _showLegendBox.setSelected(loadedSettings.getBoolean("show_legend", false));
        _show3dBox.setSelected(loadedSettings.getBoolean("show_3d", false));
    }

    /**
     * Returns the cached panel unless a reset is requested. Rows are placed by incrementing y, so
     * when multi-currency is disabled the currency row is skipped and the account list moves up a
     * row. The legend checkbox is created hidden and is not added to the panel, so its state comes
     * only from loaded settings.
     */
    @Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
        if (!reset && _configPanel != null) {
            return _configPanel;
        }
        setupConfigPanel(reset);
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        _asofField = new JDateField(prefs.getShortDateFormatter());
        CurrencyModel currencyModel = new CurrencyModel(rootAccount.getCurrencyTable(), 0);
        _currencyChoice = new JComboBox(currencyModel);
        setupAccountSelector();
        int y = 0;
        _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1, y).label());
        _configPanel.add(_asofField, GridC.getc(2, y++).field());
        _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
        _configPanel.add(_show3dBox, GridC.getc(2, y++).field());
        _showLegendBox = new JCheckBox(mdGUI.getStr("show_legend"), false);
        _showLegendBox.setVisible(false);
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
            _configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
        }
        _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_account")), GridC.getc(1, y).label());
        _accountList.layoutComponentUI();
        // The account list takes all spare space (weight 1.0 in both directions) and fills it both
        // ways, so it grows with the dialog.
        _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
        return _configPanel;
    }

    /**
     * The keys written to config match the keys setParameters reads ("as_of", "to_curr_id",
     * "accounts", "show_legend", "show_3d"), so a saved URI restores the same graph.
     */
    public Object generate() {
        StreamTable config = new StreamTable();
        loadSettingsFromPreferences();
        // Resets the shared series colours so each generated graph starts its colour assignment
        // afresh.
        GraphDataSet.resetColors();

        int asofDate = _asofField.getDateInt();
        // A date equal to today is stored as the literal "today" rather than as a number, which is
        // the case setParameters checks for.
        if (asofDate == Util.getStrippedDateInt()) {
            config.put("as_of", "today");
        } else {
            MDURLUtil.putDate(config, "as_of", asofDate);
        }
        CurrencyType baseCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
        config.put("to_curr_id", baseCurrency.getIDString());
        List<Account> accountSet = _accountList.getAccountFilter().buildIncludedAccountList(rootAccount);
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

        boolean showLegend = _showLegendBox.isSelected();
        config.put("show_legend", showLegend);
        boolean show3d = _show3dBox.isSelected();
        config.put("show_3d", show3d);

        GraphSet graphData = generateGraph(mdGUI, rootAccount, baseCurrency, _dec, accountSet,
                asofDate, _asofField.getText(), showLegend, show3d);
        // A null result means no group had a positive total; the error dialog is skipped when
        // message dialogs are suppressed, and the caller still receives null.
        if (graphData == null) {
            if (!_suppressMessageDialogs) {
                mdGUI.showErrorMessage(AwtUtil.getFrame(_configPanel), mdGUI.getStr("nothing_to_graph"));
            }
            return null;
        }

        String uri = getURI(config);
        // Only a run on the default settings overwrites the saved defaults with this URI.
        if (_isDefaultSettings) {
            saveToDefaultSettings(uri);
        }
        graphData.setURI(getClassName() + uri);
        return graphData;
    }

    /**
     * Cleans up the account list after the superclass; _accountList is set only by getConfigPanel,
     * so the panel must have been built first.
     */
    public void goneAway() {
        super.goneAway();
        _accountList.cleanUp();
    }

    /**
     * Static entry point with no GUI dependency; it returns null in the same case generate()
     * reports "nothing to graph".
     */
    public static PieDataset getPieData(MDResourceProvider resources, RootAccount root,
                CurrencyType baseCurrency, char decimal, List<Account> accountSet,
                int asofDate, String dateText, boolean showLegend, boolean show3d) {
        GraphSet graphData = generateGraph(resources, root, baseCurrency, decimal, accountSet,
                asofDate, dateText, showLegend, show3d);
        if (graphData == null) {
            return null;
        }
        return graphData.getPieGraph();
    }

    private static GraphSet generateGraph(MDResourceProvider resources, RootAccount root,
                CurrencyType baseCurrency, char decimal, List<Account> accountSet,
                int asofDate, String dateText, boolean showLegend, boolean show3d) {
        // Returns null instead of an empty graph when generateGraphSections yields no sections, so
        // both callers can detect the case.
        GraphSet graphData = new GraphSet(resources.getStr("graph_asset_alloc"));
        graphData.setShowKey(showLegend);
        List<AssetAllocPieGraphSection> sections = generateGraphSections(resources, root,
                baseCurrency, decimal, accountSet, asofDate);
        if (sections.isEmpty()) {
            return null;
        }
        // The total is the sum of each section's raw long value and is formatted in the base
        // currency for the subtitle.
        long total = 0L;
        for (AssetAllocPieGraphSection section : sections) {
            graphData.addPieSection(section._name, section._details, section._displayValue,
                section._uri, section._portion);
            total += section._sectionTotal;
        }
        // The subtitle is the as-of label and date text, a line holding one space, then the total
        // label and amount.
        StringBuilder sb = new StringBuilder(UiUtil.getLabelText(resources, "as_of"));
        sb.append(dateText);
        sb.append("\n \n");
        sb.append(UiUtil.getLabelText(resources, "report_total"));
        sb.append(baseCurrency.formatFancy(total, decimal));
        graphData.setSubTitle(sb.toString());
        // The legend copier is installed only when the legend is shown; otherwise it is cleared so
        // no rebuilt legend labels are produced.
        if (showLegend) {
            graphData.setLegendCopier(new AssetAllocationLegend(graphData));
        } else {
            graphData.setLegendCopier(null);
        }
        graphData.setShowIn3D(show3d);
        return graphData;
    }

    private void setupAccountSelector() {
        // account type codes offered in the selector
        AccountFilter accountFilter = new AccountFilter("all_accounts");
        accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
        accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
        accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
        // The full list is built from the root using the filter, then handed back to the same
        // filter.
        FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
        accountFilter.setFullList(fullAccountList);
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
    }

    /**
     * Returns an empty list when there are no groups or the group totals sum to zero, which also
     * avoids dividing by zero below.
     */
    private static List<AssetAllocPieGraphSection> generateGraphSections(MDResourceProvider resources,
                RootAccount root, CurrencyType baseCurrency, char decimal, Collection<Account> accounts,
                int asofDate) {
        Map<String, AssetTypeGroup> sectionMap = buildTypeBalances(resources, root, accounts, baseCurrency, asofDate);
        long totalValue = 0L;
        for (AssetTypeGroup sectionValue : sectionMap.values()) {
            totalValue += sectionValue.getTotalBalance();
        }
        int sectionCount = sectionMap.size();
        if ((totalValue == 0L) || (sectionCount < 1)) {
            return Collections.emptyList();
        }
        String valPrefix = UiUtil.getLabelText(resources, "sec_value");
        List<AssetAllocPieGraphSection> result = new ArrayList<AssetAllocPieGraphSection>(sectionCount);
        // Keys come from a TreeMap, so sections appear in sorted order of their type label.
        for (String key : sectionMap.keySet()) {
            long value = sectionMap.get(key).getTotalBalance();
            // Multiplying by 100.0 makes the division floating point; with value 1 and total 3,
            // percent is 33.333..., then round(3333.33) = 3333 gives 33.33.
            double percent = (100.0D * value) / totalValue;
            percent = Math.round(percent * 100) / 100.0D;
            String displayValue = baseCurrency.formatFancy(value, decimal);
            // The details array holds two lines, the prefixed value and the percentage, which the
            // legend later appends under the section name.
            result.add(new AssetAllocPieGraphSection(key,
                    new String[] {
                        valPrefix + displayValue,
                        StringUtils.formatShortRate(percent, decimal) + " %"
                    }, displayValue, null, value, percent));
        }
        return result;
    }

    public static Map<String, AssetTypeGroup> buildTypeBalances(MDResourceProvider resources,
                RootAccount root, Collection<Account> accountList, CurrencyType baseCurrency, int asofDate) {
        // A TreeMap keeps the group keys sorted, which fixes the order of the pie sections.
        Map<String, AssetTypeGroup> sectionMap = new TreeMap<String, AssetTypeGroup>();
        for (Account account : accountList) {
            // investment accounts contribute their sub-accounts as well as their own balance
            if (account.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
                // Only direct sub-accounts are visited; deeper levels below them are not walked
                // here.
                for (int subIndex = 0; subIndex < account.getSubAccountCount(); subIndex++) {
                    Account acct = account.getSubAccount(subIndex);
                    accumulateAccount(resources, root, acct, asofDate, baseCurrency, sectionMap);
                }
                // The investment account itself is added after its sub-accounts, and
                // getTypeKeyGeneral files its own balance under the "cash" label.
                accumulateAccount(resources, root, account, asofDate, baseCurrency, sectionMap);
            } else {
                accumulateAccount(resources, root, account, asofDate, baseCurrency, sectionMap);
            }
        }
        return sectionMap;
    }

    /**
     * Zero and negative converted balances are skipped, so they never reach any group. The
     * positivity test uses the amount converted to the target currency, while addAccount receives
     * the account's own-currency balance; the group itself is created with the target currency and
     * as-of date.
     */
    private static void accumulateAccount(MDResourceProvider resources, RootAccount root, Account account,
                int asofDate, CurrencyType parentCurrency, Map<String, AssetTypeGroup> sectionMap) {
        long accountBalance = AccountUtil.getBalanceAsOfDate(root, account, asofDate, true);
        long balance = CurrencyTable.convertValue(accountBalance, account.getCurrencyType(),
                        parentCurrency, asofDate);
        if (balance > 0L) {
            String typeKey;
            if (account.getAccountType() != Account.ACCOUNT_TYPE_SECURITY) {
                typeKey = getTypeKeyGeneral(resources, account);
            } else {
                // Security accounts are cast to SecurityAccount without a check, so any account
                // of that type must be one.
                typeKey = getTypeKeySecurity(resources, (SecurityAccount) account);
            }
            AssetTypeGroup typeBalance = sectionMap.get(typeKey);
            // A group is created the first time its key is seen, and later accounts with the same
            // key are added to it.
            if (typeBalance == null) {
                typeBalance = new AssetTypeGroup(typeKey, parentCurrency, asofDate);
                sectionMap.put(typeKey, typeBalance);
            }
            typeBalance.addAccount(account, accountBalance);
        }
    }

    /**
     * A null or empty subtype gives the security type's display name alone, so those securities
     * share one section per type.
     */
    public static String getTypeKeySecurity(MDResourceProvider resources, SecurityAccount secAcct) {
        StringBuilder key = new StringBuilder(secAcct.getSecurityType().toDisplayString(resources));
        String subType = secAcct.getSecuritySubType();
        if ((subType != null) && (subType.length() > 0)) {
            key.append(SUBTYPE_DELIM);
            key.append(subType);
        }
        return key.toString();
    }

    /**
     * Bank and investment accounts both map to the shared "cash" label, so their balances merge
     * into one section.
     */
    public static String getTypeKeyGeneral(MDResourceProvider resources, Account account) {
        int accountType = account.getAccountType();
        if ((accountType == Account.ACCOUNT_TYPE_BANK)
                || (accountType == Account.ACCOUNT_TYPE_INVESTMENT)) {
            return resources.getStr("cash");
        } else {
            // Builds the resource key from the numeric type, so type N looks up "acct_typeNs".
            // Bank and investment accounts never reach this branch.
            return resources.getStr("acct_type" + accountType + 's');
        }
    }

    /**
     * Holds one pie section: its name, its two detail lines, the formatted value, a URI (always
     * null from generateGraphSections), the raw base-currency total and a percentage rounded to
     * two decimals.
     */
    private static class AssetAllocPieGraphSection {
        final String _name;
        final String[] _details;
        final String _displayValue;
        final String _uri;
        final long _sectionTotal;
        final double _portion;

        AssetAllocPieGraphSection(String name, String[] details, String displayValue,
                String uri, long sectionTotal, double portion) {
            _name = name;
            _details = details;
            _displayValue = displayValue;
            _uri = uri;
            _sectionTotal = sectionTotal;
            _portion = portion;
        }
    }

    /**
     * Rebuilds the chart's legend so that each item shows the section name plus its detail lines
     * and uses the rounded swatch shape.
     */
    private static class AssetAllocationLegend implements LegendItemCopier {
        private final GraphSet _graphData;
        private LegendItemCollection _legendItems;

        public AssetAllocationLegend(GraphSet graphData) {
            _graphData = graphData;
            _legendItems = null;
        }

        /**
         * Returns null until copyFrom has run at least once.
         */
        public LegendItemCollection getLegendItems() {
            return _legendItems;
        }

        /**
         * Each call discards the previous collection and rebuilds it from the source. Only the
         * label and shape change; paints, strokes, line, tooltip and URL are copied from the
         * source item.
         */
        public void copyFrom(LegendItemSource source) {
            _legendItems = new LegendItemCollection();
            LegendItemCollection sourceList = source.getLegendItems();
            for (int itemIndex=0; itemIndex < sourceList.getItemCount(); itemIndex++) {
                LegendItem sourceItem = sourceList.get(itemIndex);
                LegendItem targetItem = new LegendItem(getItemLabel(itemIndex),
                        sourceItem.getDescription(), sourceItem.getToolTipText(), sourceItem.getURLText(),
                        sourceItem.isShapeVisible(), LEGEND_ITEM_BOX, sourceItem.isShapeFilled(),
                        sourceItem.getFillPaint(), sourceItem.isShapeOutlineVisible(),
                        sourceItem.getOutlinePaint(), sourceItem.getOutlineStroke(),
                        sourceItem.isLineVisible(), sourceItem.getLine(), sourceItem.getLineStroke(),
                        sourceItem.getLinePaint());
                _legendItems.add(targetItem);
            }
        }

        /**
         * Looks up the pie key at the same index as the legend item, so it relies on legend items
         * being in the same order as the pie keys. A null key gives an empty label; otherwise the
         * name is followed by each detail on its own line.
         */
        private String getItemLabel(int itemIndex) {
            StringBuilder result = new StringBuilder();
            GraphSet.PieGraphSection key = (GraphSet.PieGraphSection) _graphData.getPieGraph().getKey(itemIndex);
            if (key != null) {
                result.append(key.name);
                String[] details = key.details;
                for (String detail: details) {
                    result.append(ResizingTextArea.NEWLINE);
                    result.append(detail);
                }
            }
            return result.toString();
        }
    }
}

/*
 * Builds a report of security prices over a chosen date range. generate reads the config panel's
 * date range, selected securities and rounding choice, and writes them into a settings record. It
 * then fills a five-column report with a heading row per security, one row per in-range snapshot
 * and a bold average row. setParameters first builds or reuses the panel through getConfigPanel,
 * then restores the saved date range, selection and rounding into those components. The rounding
 * combo is shared by panel building, restoring and generation, and its value applies only to
 * securities with no decimal setting of their own.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencySearch;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriceHistoryReport extends ReportGenerator {
    /**
     * Settings key under which generate stores the rounding combo's value and setParameters reads
     * it back.
     */
    private final String PARAM_DEFAULT_ROUNDING = "default_rounding";
    private CurrencySelectList currencyList;
    /**
     * Created in getConfigPanel and reused by setParameters, so it stays null until the panel has
     * been built once.
     */
    @Nullable
    private JComboBox<IntDisplayChoice> displayDecimalsChoice = null;

    public String getName() {
        return MDStrings.getSingleton().security_price_history;
    }

    /**
     * generate adds these columns in declared order; getID returns the constant's name, which
     * serves as the column key.
     */
    public enum ColumnType  {
        security, price, volume, low, high;
        @NotNull
        public String getID() {
            return toString();
        }

        @NotNull
        public String getTitle(@NotNull MDStrings myStrings) {
            // Maps each column to its localized header in the supplied strings.
            String s;
            switch (this) {
                case security:
                    s = myStrings.sec;
                    break;
                case price:
                    s = myStrings.table_column_price;
                    break;
                case volume:
                    s = myStrings.sec_vol;
                    break;
                case low:
                    s = myStrings.sec_daylow;
                    break;
                case high:
                    s = myStrings.sec_dayhigh;
                    break;
                default:
                    throw new MatchException(null, null);
            }
            return s;
        }
    }

    @Override
    public void setParameters(SyncRecord settings) {
        // The reset signal is checked before the panel is built, so a reset forces fresh
        // components instead of reusing the existing ones.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        // Settings are resolved only after the panel exists, because the loads below write into
        // its date ranger, currency list and rounding combo.
        SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
        dateRanger.loadFromParameters(loadedSettings);
        // Falls back to the "accounts" key when no "currencies" entry is saved.
        currencyList.restoreSelection(loadedSettings.getString("currencies", loadedSettings.getString("accounts")));
        // Passing the existing combo makes getDecimalsPlacesChoice only change its selection
        // instead of building a new one; a saved value with no matching item leaves "automatic"
        // selected.
        getDecimalsPlacesChoice(loadedSettings.getInt(PARAM_DEFAULT_ROUNDING), displayDecimalsChoice);
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
        // The panel and its components are built once and then reused unless a reset is requested.
        if (reset || configPanel == null) {
            setupConfigPanel(reset);
            setupSecuritySelector();
            // Null arguments create a fresh combo with "automatic" selected.
            displayDecimalsChoice = getDecimalsPlacesChoice(null, null);
            int y = 0;
            // The value returned by addToPanel advances the grid row, so the security list starts
            // below the date controls.
            y += dateRanger.addToPanel(configPanel, 1, y, true);
            currencyList.layoutComponentUI();
            // The security list takes all spare space in column 2, and the row counter then moves
            // on, putting the rounding label and combo on the next row.
            configPanel.add(currencyList.getView(), GridC.getc(2, y++).field().wxy((float)1, (float)1).fillboth());
            configPanel.add(new JLabel(StringUtilsKt.getLabelify(strings.default_price_rounding)), GridC.getc(1, y).label());
            configPanel.add(displayDecimalsChoice, GridC.getc(2, y++).field());
        }
        return configPanel;
    }

    @Nullable
    public Object generate() {
        this.loadSettingsFromPreferences();
        SyncRecord config = new SyncRecord();
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);
        config.put("currencies", currencyList.encodeSelection());
        // The combo is created in getConfigPanel, so that method must have run before generate.
        assert (displayDecimalsChoice != null) && (displayDecimalsChoice.getSelectedItem() != null);
        // A null value is the "automatic" choice; formatPrice passes it on as the decimal count
        // unless the security has its own setting.
        @Nullable Integer defaultRounding = ((IntDisplayChoice) displayDecimalsChoice.getSelectedItem()).value;
        config.put(PARAM_DEFAULT_ROUNDING, defaultRounding);
        // Every column is right aligned, including the security/date column; heading rows override
        // this with alignLeft.
        Report2 report = new Report2().title(getName()).subTitle(dateRange.format(_dateFormat));
        for (ColumnType col : List.of(ColumnType.security, ColumnType.price, ColumnType.volume, ColumnType.low, ColumnType.high)) {
            report.addColumn(col.getID()).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        }
        // Settings are stored only when at least one price was reported; otherwise null is
        // returned and config is discarded.
        boolean success = this.generatePriceReport(report, dateRange, currencyList.getSelectedCurrencies(), defaultRounding);
        if (!success) {
            return null;
        } else {
            this.storeReportSettings(config, report);
            return report;
        }
    }

    /**
     * Turns a stored snapshot rate into a displayed price, e.g. a rate of 0.04 gives 25; a zero
     * rate yields 0 instead of infinity.
     */
    private static double invertRate(double rate) {
        return rate == (double)0 ? (double)0 : (double)1 / rate;
    }

    private boolean generatePriceReport(@NotNull Report2 report, DateRange dateRange, List<CurrencyType> currencies, @Nullable Integer defaultRounding) {
        // Keeps non-null securities in selection order, skipping duplicates; currencies of any
        // other type are dropped.
        List<CurrencyType> securities = new java.util.ArrayList<CurrencyType>();
        for (CurrencyType curr : currencies) {
            if (curr != null && curr.getCurrencyType() == CurrencyType.Type.SECURITY && !securities.contains(curr)) {
                securities.add(curr);
            }
        }
        // false tells generate there is nothing to report, and generate then returns null.
        if (securities.isEmpty()) {
            return false;
        }
        securities.sort(CurrencyType::compareToCurrency);
        int overallNumPrices = 0;
        for (CurrencyType security : securities) {
            CurrencyType relativeCurr = security.getRelativeCurrency();
            // Lows, highs and volumes have their own counts because zero values are skipped, so
            // each average divides only by the snapshots that had that data.
            double totPrices = 0.0;
            double totHighs = 0.0;
            double totLows = 0.0;
            long totVolumes = 0L;

            int numPrices = 0;
            int numHighs = 0;
            int numLows = 0;
            int numVolumes = 0;

            boolean lastSecurityHidden = false;
            for (CurrencySnapshot snap : security.getSnapshots()) {
                // Snapshots whose date falls outside the range add nothing to rows, sums or
                // counts.
                if (!dateRange.containsInt(snap.getDateInt())) {
                    continue;
                }
                // Set only when a snapshot is in range, so it stays false for a security with no
                // in-range data.
                lastSecurityHidden = security.getHideInUI();
                // The heading row is added before the first in-range snapshot, so a security with
                // none in range gets no rows at all.
                if (numPrices == 0) {
                    // The relative currency's ID is appended only when the security is not priced
                    // in the book's base currency.
                    String secNameSuffix = relativeCurr == book.getCurrencies().getBaseType() ? "" : " (" + relativeCurr.getIDString() + ")";
                    ReportRow row = report.addRow();
                    row.addCell(security.getName() + " " + secNameSuffix).alignLeft().styleBold().colorInactive(lastSecurityHidden).reference(security);
                }
                double rate = invertRate(snap.getRate());
                // A zero low or high inverts to 0, which shows as a blank cell and is left out of
                // that column's average.
                double lowRate = invertRate(snap.getDailyLow());
                double highRate = invertRate(snap.getDailyHigh());
                long volume = snap.getDailyVolume();
                ReportRow row = report.addRow();
                row.addCell(_dateFormat.format(snap.getDateInt())).colorInactive(lastSecurityHidden);
                row.addCell(formatPrice(security, rate, dec, defaultRounding)).colorInactive(lastSecurityHidden);
                row.addCell((volume != 0L) ? String.valueOf(volume) : "").colorInactive(lastSecurityHidden);
                row.addCell(lowRate <= (double)0 ? "" : formatPrice(security, lowRate, dec, defaultRounding)).colorInactive(lastSecurityHidden);
                row.addCell(highRate <= (double)0 ? "" : formatPrice(security, highRate, dec, defaultRounding)).colorInactive(lastSecurityHidden);
                row.setDefaultReference(security);
                totPrices += rate;
                numPrices += 1;
                if (lowRate > (double)0) {
                    totLows += lowRate;
                    numLows += 1;
                }
                if (highRate > (double)0) {
                    totHighs += highRate;
                    numHighs += 1;
                }
                if (volume > 0) {
                    totVolumes += volume;
                    numVolumes += 1;
                }
            }
            overallNumPrices += numPrices;
            if (numPrices > 0) {
                ReportRow row = report.addRow();
                row.addCell(strings.graph_avg);
                row.addCell(formatPrice(security, totPrices / numPrices, dec, defaultRounding));
                // The volume average uses long division, so a total of 1000 over 3 days shows 333.
                row.addCell(numVolumes != 0 ? String.valueOf(totVolumes / numVolumes) : "");
                row.addCell(numLows != 0 ? formatPrice(security, totLows / numLows, dec, defaultRounding) : "");
                row.addCell(numHighs != 0 ? formatPrice(security, totHighs / numHighs, dec, defaultRounding) : "");
                row.setDefaultStyle(CellStyle.Style.BOLD);
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
                // Copied into a final local because the lambda needs an effectively final value.
                boolean finalLastSecurityHidden = lastSecurityHidden;
                row.getVisibleCells().forEach( cell ->
                        cell.colorInactive(finalLastSecurityHidden)
                );
                row.setDefaultReference(security);

                report.addSeparatorRow();
            }
        }
        // True only if at least one snapshot across all securities fell in the range.
        return overallNumPrices > 0;
    }

    public void goneAway() {
        super.goneAway();
        // Releases the currency list after the base class has done its own cleanup.
        this.currencyList.cleanUp();
    }

    private void setupSecuritySelector() {
        this.currencyList = new CurrencySelectList(mdGUI, book, new CurrencySearch() {
            public boolean matches(@Nullable CurrencyType curr) {
                // The selector offers only non-null securities that are not hidden in the UI.
                return curr != null && !curr.getHideInUI() && curr.getCurrencyType() == CurrencyType.Type.SECURITY;
            }
        });
    }

    /**
     * Pairs a decimal count, null for "automatic", with its label; toString makes the combo
     * display the label.
     */
    private record IntDisplayChoice(@Nullable Integer value, @NotNull String stringValue) {
        @NotNull
        public String toString() {
            return stringValue;
        }
    }

    @NotNull
    private JComboBox<IntDisplayChoice> getDecimalsPlacesChoice(@Nullable Integer initialSelection, @Nullable JComboBox<IntDisplayChoice> comboChoice) {
        if (comboChoice == null) {
            // A new combo holds 22 items: "automatic" at index 0, then the counts 0 to 20.
            comboChoice = new JComboBox<IntDisplayChoice>();
            comboChoice.addItem(new IntDisplayChoice(null, strings.automatic));
            for (int i = 0; i <= 20; i++) {
                comboChoice.addItem(new IntDisplayChoice(i, String.valueOf(i)));
            }
        }

        // Selection defaults to "automatic" and then moves to the first item whose value equals
        // initialSelection, e.g. 4 selects index 5, while 25 or null leaves index 0.
        comboChoice.setSelectedIndex(0);
        for (int i = 0; i < comboChoice.getItemCount(); i++) {
            IntDisplayChoice choice = comboChoice.getItemAt(i);
            if (Objects.equals(choice.value, initialSelection)) {
                comboChoice.setSelectedIndex(i);
                break;
            }
        }

        return comboChoice;
    }

    private String formatPrice(CurrencyType security, double rate, char decimalChar, @Nullable Integer defaultMaxDecPlaces) {
        // The security's own decimal places take precedence; the report-wide default is used only
        // when it has none.
        Integer decimals = security.getPriceDisplayDecimalPlaces();
        if (decimals == null) {
            decimals = defaultMaxDecPlaces;
        }
        return StringUtils.formatRate(rate, decimalChar, decimals, false);
    }
}

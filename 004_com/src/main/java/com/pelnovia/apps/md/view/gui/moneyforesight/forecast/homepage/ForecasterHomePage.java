/*
 * Provides the Foresight forecast widget for the home page. ForecasterHomePage builds one
 * ForecasterHomePageView on the first getGUIView call and forwards refresh and activation to it.
 * reset closes the view and drops it, so the next getGUIView builds a new one. The inner view
 * extends AbstractForecasterController and passes in home-page preference keys and a fixed
 * implicit forecast ID. It lays out a title, a settings link and a chart, and the controller's
 * overridden hooks update the chart. Activation resets the accounts, migrates any legacy
 * favourite, loads the last visible forecast and reads settings stored in root account parameters.
 * The settings dialog's Apply and OK actions write the settings back, save the current forecast as
 * a favourite and regenerate the chart.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.AbstractForecasterController;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LastVisibleForecastKey;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.LegacyLastVisibleForecastKey;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.ForecastChart;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.SettingsLabelFactory;
import com.pelnovia.awt.GridC;
import com.pelnovia.modules.features.moneyforesight.Main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

public class ForecasterHomePage implements HomePageView {

    private static final String VIEW_ID
            = "com.pelnovia.modules.features.com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight."
            + "homepage";

    private static final LastVisibleForecastKey PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID
            = new LastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePageId");
    private static final LegacyLastVisibleForecastKey PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE
            = new LegacyLastVisibleForecastKey("moneyforesight.lastVisibleForecastHomePage");

    /**
     * Fixed ID used when the view model has no saved forecast ID, so each such save of the home
     * page forecast reuses one ID.
     */
    private static final UUID IMPLICIT_SAVED_FORECAST_ID =
            UUID.fromString("bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb");

    private final Main main;

    /**
     * Null until the first getGUIView call and again after reset.
     */
    private ForecasterHomePageView homePageView = null;

    public ForecasterHomePage(Main main) {
        this.main = main;
    }

    @Override
    public JComponent getGUIView(AccountBook accountBook) {
        // Once a view exists, the accountBook argument is ignored and the same panel is returned.
        if (homePageView != null) {
            return homePageView.view;
        }
        homePageView = new ForecasterHomePageView(accountBook, main);
        return homePageView.view;
    }

    @Override
    public String getID() {
        return VIEW_ID;
    }

    @Override
    public void refresh() {
        if (homePageView != null) {
            homePageView.refresh();
        }
    }

    @Override
    public void reset() {
        if (homePageView != null) {
            // Detaches the controller's listeners before the view is dropped.
            homePageView.onAccountBookClosing();
            homePageView = null;
        }
    }

    @Override
    public void setActive(boolean active) {
        if (homePageView != null) {
            homePageView.setActive(active);
        }
    }

    @Override
    public String toString() {
        return "Foresight";
    }

    class ForecasterHomePageView extends AbstractForecasterController {
        private static final long serialVersionUID = 4140885282793671730L;

        private JPanel view;

        private final JLabel titleLabel = new JLabel("Foresight Forecast");
        private final ForecastChart forecastChart;
        private final PelnoviaDateFormatter pelnoviaDateFormatter;

        private final JLabel transactionSumTitleLabel = new JLabel();
        private final JLabel differenceAmountLabel = new JLabel();

        private Optional<CurrencyType> displayCurrencyType = Optional.empty();

        private ForecasterHomePageSettingsDialog settingsDialog;

        private boolean initEventNotYetRecorded = true;

        /**
         * The controller receives the module's shared favourites and account set repositories
         * along with the home-page-specific last visible forecast keys.
         */
        public ForecasterHomePageView(AccountBook book, Main main) {
            super(main.getExposedContext(), new DataSetManager(main.getAccountHelper()), main.getPreferences(),
                    main.getDateFormatter(),
                    main.getFavouritesRepository(), main.getAccountSetModelRepository(), IMPLICIT_SAVED_FORECAST_ID,
                    PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE_ID, PREFS_KEY_LAST_VISIBLE_FORECAST_HOME_PAGE);


            view = new JPanel(new GridBagLayout());



            final Action showSettingsAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onShowSettingsActionPerformed();
                }
            };

            view.setBorder(PelnoviaLAF.homePageBorder);

            MDColors colors = MDColors.getSingleton();
            Font chartTitleFont = new Font(JFreeChart.DEFAULT_TITLE_FONT.getName(), JFreeChart.DEFAULT_TITLE_FONT.getStyle(), 14);
            titleLabel.setFont(chartTitleFont);
            titleLabel.setForeground(colors.defaultTextForeground);

            // Built after the superclass constructor so the base currency, data set manager, date
            // formatter and account helper are available.
            forecastChart = new ForecastChart(super.getBaseCurrencyType(),
                    getDataSetManager(), getPelnoviaDateFormatter(),
                    0, new Dimension(100, 300), super.getAccountHelper());

            pelnoviaDateFormatter = getPelnoviaDateFormatter();

            // Row 0 holds the stretching title in column 0 and the settings label in column 1; row
            // 1 holds the chart, which spans both columns and takes all extra space.
            view.add(titleLabel, GridC.getc(0, 0).fillx().wx(1).insets(0, 12, 0, 12));
            view.add(SettingsLabelFactory.createSettingsLabel(showSettingsAction),
                    GridC.getc(1, 0).insets(0, 0, 0, 12));
            view.add(forecastChart.getChartPanel(), GridC.getc(0, 1).wxy(1,1).fillboth().colspan(2).topInset(12));
            view.add(Box.createVerticalStrut(100), GridC.getc(0, 1));


        }

        private JPanel createTransactionSumPanel() {
            JPanel panel = new JPanel();
            panel.add(transactionSumTitleLabel);
            panel.add(differenceAmountLabel);
            return panel;
        }

        /**
         * The title always starts at today; for a future date it reads like "Foresight Forecast
         * (<today> to <future date>)", with both dates formatted by the date formatter, and the
         * chart is moved to the same end date.
         */
        void updateChartDateRange(LocalDate futureDate) {
            NullArgumentException.throwIfNull(futureDate, "futureDate");

            String startDateString = pelnoviaDateFormatter.format(LocalDate.now());
            String futureDateString = pelnoviaDateFormatter.format(futureDate);
            String title = "Foresight Forecast"
                    + " (" + startDateString + " to " + futureDateString + ")";
            titleLabel.setText(title);

            forecastChart.setFutureDate(futureDate);
        }

        @Override
        protected void resetAccountMarkers(List<AccountMarkers> markers) {
            forecastChart.resetAccountMarkers(markers);
        }

        @Override
        protected void updateMarkersForAccount(Account account, AccountMarkers markers) {
            forecastChart.updateMarkersForAccount(account, markers);
        }

        void setZeroBalanceMarkerVisible(boolean visible) {
            forecastChart.setZeroBalanceMarkerVisible(visible);
        }

        void setShowAccountMarkersVisible(boolean visible) {
            forecastChart.setMarkersVisible(visible);
        }

        public void updateForTransactionSumResult(TransactionSumResult transactionSumResult) {
            // Does nothing until updateDisplayCurrency has supplied a non-null currency.
            if (!displayCurrencyType.isPresent()) {
                return;
            }

            CurrencyType currencyType = displayCurrencyType.get();

            String positiveAmountFormatted = transactionSumResult.getAbsolutePositiveAmountFormatted(currencyType);
            String negativeAmountFormatted = transactionSumResult.getAbsoluteNegativeAmountFormatted(currencyType);
            String differenceFormatted = transactionSumResult.getDifferenceAmountFormatted(currencyType);

            // Incoming shows the absolute negative amount and Outgoing the absolute positive
            // amount.
            transactionSumTitleLabel.setText(" Incoming: " + negativeAmountFormatted + " Outgoing: " + positiveAmountFormatted + " Difference: ");

            differenceAmountLabel.setText(differenceFormatted);
            Color differenceColor = getDifferenceColor(transactionSumResult.getDifferenceLong());
            differenceAmountLabel.setForeground(differenceColor);


        }

        /**
         * Picks the colour from the sign: 0 gives black, 500 gives dark green and -500 gives dark
         * red.
         */
        private Color getDifferenceColor(long differenceAmount) {
            if (differenceAmount == 0) {
                return Color.BLACK;
            }

            if (differenceAmount > 0) {
                return Colors.DARK_GREEN;
            }

            return Colors.DARK_RED;
        }

        /**
         * These three actions are created once per view and passed to every settings dialog it
         * builds.
         */
        private final Action settingsOkAction =
                new SettingsDialogOkAction();
        private final Action settingsApplyAction =
                new SettingsDialogApplyAction();
        private final Action settingsCancelAction =
                new SettingsDialogCancelAction();


        /**
         * An inactive view ignores data changes and detaches its listeners; becoming active
         * reloads accounts, forecast and settings.
         */
        public void setActive(boolean active) {

            ignoreDataChanges = !active;
            if (active) {
                onAccountBookOpened();
            } else {
                onAccountBookClosing();
            }
        }


        /**
         * A migrated legacy favourite's ID takes priority over the stored last visible ID.
         * Settings are read after the forecast is loaded, and their marker flags are then applied
         * to the chart.
         */
        public void onAccountBookOpened() {
            List<Account> forecastableAccounts = getForecastableAccounts();
            getForecastViewModel().resetAccounts(forecastableAccounts);

            Optional<UUID> legacyFavouriteId = migrateLegacyFavourite();

            UUID lastVisibleForecastId = legacyFavouriteId.orElseGet(() -> getLastVisibleForecastId());
            loadSavedForecastInfoAndGenerateForecast(lastVisibleForecastId);
            loadSettings();
        }

        private class SettingsDialogOkAction extends AbstractAction {
            SettingsDialogOkAction() {
                super("OK");
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                onSettingsOkActionPerformed();
            }
        }

        private class SettingsDialogApplyAction extends AbstractAction {
            SettingsDialogApplyAction() {
                super("Apply");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                onSettingsApplyActionPerformed();
            }
        }

        private class SettingsDialogCancelAction extends AbstractAction {
            SettingsDialogCancelAction() {
                super("Cancel");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                onSettingsCancelActionPerformed();
            }
        }

        /**
         * Applies and saves the dialog's marker settings, stores the current forecast as a
         * favourite and as the last visible one, and then regenerates the forecast.
         */
        private void onSettingsApplyActionPerformed() {
            updateSettings();
            saveLastVisibleForecast();
            refreshForecast();
        }

        /**
         * OK is Apply followed by closing the dialog.
         */
        private void onSettingsOkActionPerformed() {
            onSettingsApplyActionPerformed();
            destroySettingsDialog();
        }

        /**
         * Does nothing when no dialog is open.
         */
        private void updateSettings() {
            if (settingsDialog == null) {
                return;
            }
            setZeroBalanceMarkerVisible(getForecastViewModel().isMarkZeroBalance());
            setShowAccountMarkersVisible(getForecastViewModel().isShowAccountMarkers());
            saveSettings();
        }

        private void onSettingsCancelActionPerformed() {
            if (settingsDialog == null) {
                return;
            }
            destroySettingsDialog();
        }

        /**
         * Hides, disposes and clears the dialog so the next show builds a new one.
         */
        private void destroySettingsDialog() {
            settingsDialog.setVisible(false);
            settingsDialog.dispose();
            settingsDialog = null;
        }

        private void onShowSettingsActionPerformed() {
            if (settingsDialog == null) {
                // An existing dialog is reused; a new one shares the controller's view model and
                // the three actions.
                settingsDialog = new ForecasterHomePageSettingsDialog(
                        getForecastViewModel(),
                        settingsOkAction, settingsApplyAction, settingsCancelAction);
            }

            // The future period is enabled before the dialog is shown.
            getForecastViewModel().setFuturePeriodEnabled(true);
            settingsDialog.setVisible(true);

        }

        public void onAccountBookClosing() {
            detachListeners();
        }

        private void loadSettings() {
            Account rootAccount = getCurrentRootAccount();

            // Each flag defaults to true when its parameter is absent.
            getForecastViewModel().setIncludeOverdueReminders(rootAccount
                    .getBooleanParameter("moneyforesight.includeOverdueReminders.homePage", true));
            getForecastViewModel().setMarkZeroBalance(rootAccount
                    .getBooleanParameter("moneyforesight.markZeroBalance.homePage", true));
            getForecastViewModel().setShowAccountMarkers(rootAccount
                    .getBooleanParameter("moneyforesight.showAccountMarkers.homePage", true));
            // The concatenation yields "moneyforesight.showTotal.homePage", the same key
            // saveSettings writes.
            getForecastViewModel().setShowTotal(rootAccount.getBooleanParameter("moneyforesight.showTotal" +
                    ".homePage", true));

            setZeroBalanceMarkerVisible(getForecastViewModel().isMarkZeroBalance());
            setShowAccountMarkersVisible(getForecastViewModel().isShowAccountMarkers());
        }

        /**
         * Writes the same four home page keys that loadSettings reads, using the view model's
         * current values.
         */
        private void saveSettings() {
            Account rootAccount = getCurrentRootAccount();

            rootAccount.setParameter("moneyforesight.includeOverdueReminders.homePage",
                    getForecastViewModel().isIncludeOverdueReminders());
            rootAccount.setParameter("moneyforesight.markZeroBalance.homePage",
                    getForecastViewModel().isMarkZeroBalance());
            rootAccount.setParameter("moneyforesight.showAccountMarkers.homePage",
                    getForecastViewModel().isShowAccountMarkers());
            rootAccount.setParameter("moneyforesight.showTotal.homePage",
                    getForecastViewModel().isShowTotal());

        }

        private void saveLastVisibleForecast() {
            // Falls back to the fixed implicit ID when the view model has no saved forecast ID;
            // the name, selected accounts, future period and implicit flag are copied from the
            // view model.
            SavedForecastInfo lastVisibleSavedForecastInfo = new SavedForecastInfo(
                    getForecastViewModel().getSavedForecastInfoId().orElse(IMPLICIT_SAVED_FORECAST_ID),
                    getForecastViewModel().getSavedForecastInfoName(),
                    getForecastViewModel().getSelectedAccounts(),
                    getForecastViewModel().getFuturePeriod(),
                    getForecastViewModel().isImplicitSavedForecastInfo()
            );

            saveFavourite(lastVisibleSavedForecastInfo);
            // Records this forecast's ID so the next activation loads it again.
            saveLastVisibleForecastId(lastVisibleSavedForecastInfo.getId());
        }

        @Override
        public void refreshForecast() {
            // Settings are reloaded from the root account before the forecast is generated, so the
            // chart's marker flags match the stored values.
            loadSettings();
            generateForecast();
        }

        @Override
        protected void updateTransactionSumResult(TransactionSumResult transactionSumResult) {
            updateForTransactionSumResult(transactionSumResult);
        }

        @Override
        protected void updateFutureDate(LocalDate futureDate) {
            updateChartDateRange(futureDate);
        }

        @Override
        protected void updateDisplayCurrency(CurrencyType displayCurrencyType) {
            // A null currency clears the display currency, and transaction sum updates are then
            // ignored.
            this.displayCurrencyType = Optional.ofNullable(displayCurrencyType);
        }

        /**
         * The home page performs no extra work when the forecaster closes.
         */
        @Override
        protected void onCloseForecaster(AccountBook accountBook) {
        }
    }
}

/*
 * Shows a chart of reminder review data for one date range and category selection, under a title
 * label that shows the range and next to an icon that opens a settings dialog. The review state
 * (period, start and end dates, included categories, category-centric mode) lives in this panel's
 * fields. The dialog's OK and Apply copy its values into those fields, store them as JSON on the
 * book's root account, and ask for a refresh. Refresh requests go through a CollapsibleRefresher
 * that ends in reallyRefresh, which refills the time series collection the chart draws from.
 * loadSavedInfoAndGenerate, also run by setAccountBook, reads the stored JSON back, falls back to
 * defaults for anything missing, and then refreshes.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

public class ReminderReviewPanel extends JPanel {

    /**
     * Root-account parameter key that holds the last applied settings as JSON; saveInfo writes it
     * and loadSavedInfo reads it or removes it.
     */
    private static final String PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE = "com.pelnovia.apps.md.view.gui.moneyforesight.lastVisibleReminderReviewHomePage";

    /**
     * Shared with the chart through its constructor: reallyRefresh refills this collection and the
     * chart draws whatever it holds.
     */
    private final ReminderReviewTimeSeriesCollection reminderReviewTimeSeriesCollection = new ReminderReviewTimeSeriesCollection();
    private final JLabel titleLabel = new JLabel("Foresight Review");
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private AccountBook book;
    private final Action settingsOkAction = new SettingsDialogOkAction();
    private final Action settingsApplyAction = new SettingsDialogApplyAction();
    private final Action settingsCancelAction = new SettingsDialogCancelAction();
    /**
     * The open settings dialog, or empty when none is open. onShowSettingsActionPerformed focuses
     * an existing dialog instead of making another, so at most one exists at a time.
     */
    private Optional<ReminderReviewHomePageSettingsDialog> settingsDialogOptional = Optional.empty();
    private final CategorySelection categorySelection;
    /**
     * Default period; the constructor derives the first startDate and endDate from it.
     */
    private ReminderReviewPeriod reviewPeriod = ReminderReviewPeriod.ONE_MONTH_AGO;
    /**
     * Effective range passed to the chart refresh and shown in the title; updateSettings and
     * loadSavedInfoAndGenerate overwrite it together with reviewPeriod.
     */
    private LocalDate startDate;
    private LocalDate endDate;
    private CategoryCentric categoryCentric = CategoryCentric.INCOME;

    public ReminderReviewPanel(final AccountBook book, final PelnoviaDateFormatter pelnoviaDateFormatter, final AccountHelper accountHelper) {
        super(new GridBagLayout());
        this.book = book;
        this.pelnoviaDateFormatter = Objects.requireNonNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
        this.setBorder(PelnoviaLAF.homePageBorder);
        // Keeps the JFreeChart default title font's name and style but uses size 14. The title
        // label and the chart share it.
        final Font chartTitleFont = new Font(JFreeChart.DEFAULT_TITLE_FONT.getName(), JFreeChart.DEFAULT_TITLE_FONT.getStyle(), 14);
        this.titleLabel.setFont(chartTitleFont);
        this.titleLabel.setForeground(MDColors.getSingleton().defaultTextForeground);

        final ReminderReviewChart reminderReviewChart = new ReminderReviewChart(
                "Reminder Review Chart",
                book.getCurrencies().getBaseType(),
                this.reminderReviewTimeSeriesCollection,
                pelnoviaDateFormatter,
                chartTitleFont,
                0,
                new Dimension(150, 300),
                new Dimension(150, 150));
        // The chart's own title is cleared because titleLabel shows the title with the date range
        // instead.
        reminderReviewChart.setChartTitle(null);

        this.add(this.titleLabel, GridC.getc(0, 0).fillx().wx(1.0f).insets(0, 12, 0, 12));
        this.add(this.createSettingsLabel(), GridC.getc(1, 0).rightInset(12));
        this.add(reminderReviewChart.getChartPanel(), GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().colspan(2).topInset(12));
        // A strut in the same grid cell as the chart, so that row keeps at least 100 pixels of
        // height.
        this.add(Box.createVerticalStrut(100), GridC.getc(0, 1).colspan(2));

        this.categorySelection = new CategorySelection(accountHelper);
        // Sets only the initial range and title text. No chart data is computed here; the
        // collection is filled only when refresh runs.
        this.startDate = this.reviewPeriod.getStartDate();
        this.endDate = this.reviewPeriod.getEndDate();
        this.updateChartDateRange();
    }

    private JLabel createSettingsLabel() {
        final Icon icon = MDImages.getSingletonImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", MDColors.getSingleton().defaultTextForeground);
        final JLabel settingsLabel = new JLabel(icon);
        settingsLabel.setToolTipText("Settings");
        settingsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                ReminderReviewPanel.this.onShowSettingsActionPerformed();
            }

            @Override
            public void mouseEntered(final MouseEvent e) {
                settingsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                settingsLabel.setCursor(Cursor.getDefaultCursor());
            }
        });
        return settingsLabel;
    }

    /**
     * Builds the title as "Foresight Review (start to end)", formatting both dates with the
     * panel's formatter. It is called after every change to the dates.
     */
    private void updateChartDateRange() {
        final String startDateString = this.pelnoviaDateFormatter.format(this.startDate);
        final String endDateString = this.pelnoviaDateFormatter.format(this.endDate);
        final String title = "Foresight Review (" + startDateString + " to " + endDateString + ")";
        this.titleLabel.setText(title);
    }

    private final CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

    void refresh() {
        if (this.refresher != null) {
            this.refresher.enqueueRefresh();
        }
    }

    /**
     * Passes a copy of the included category ids, the book's reminders and transactions, the base
     * currency and the current mode to the collection, then re-renders the title for the current
     * dates.
     */
    private void reallyRefresh() {
        final Set<String> includedCategoryIds = new HashSet<>(this.categorySelection.getIncludedCategoryIds());
        this.reminderReviewTimeSeriesCollection.refresh(this.startDate, this.endDate, this.book.getReminders(), this.book.getTransactionSet(), this.book.getCurrencies().getBaseType(), includedCategoryIds, this.categoryCentric);
        this.updateChartDateRange();
    }

    /**
     * If a dialog is already open it is only focused. Closing the window runs
     * destroySettingsDialog, which empties settingsDialogOptional so the next click builds a new
     * dialog.
     */
    private void onShowSettingsActionPerformed() {
        if (this.settingsDialogOptional.isPresent()) {
            this.settingsDialogOptional.ifPresent(ReminderReviewHomePageSettingsDialog::requestFocus);
            return;
        }
        final WindowAdapter windowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                ReminderReviewPanel.this.destroySettingsDialog();
            }
        };
        final ReminderReviewHomePageSettingsDialog settingsDialog = new ReminderReviewHomePageSettingsDialog(
                this.pelnoviaDateFormatter,
                this.settingsOkAction,
                this.settingsApplyAction,
                this.settingsCancelAction,
                windowAdapter
        );
        // The new dialog starts from the current mode and the current split of categories into
        // excluded and included.
        settingsDialog.setCategoryCentric(this.categoryCentric);
        settingsDialog.show(this.categorySelection.excluded(), this.categorySelection.included());
        this.settingsDialogOptional = Optional.of(settingsDialog);
    }

    /**
     * updateSettings must run first so that the saved record and the refresh both use the dialog's
     * new values.
     */
    private void onSettingsApplyActionPerformed() {
        this.updateSettings();
        this.saveLastVisibleReminderReview();
        this.refresh();
    }

    /**
     * Does nothing when no dialog is open, because the values come from the dialog itself.
     */
    private void updateSettings() {
        if (!this.settingsDialogOptional.isPresent()) {
            return;
        }
        final ReminderReviewHomePageSettingsDialog settingsDialog = this.settingsDialogOptional.get();
        this.reviewPeriod = settingsDialog.getSelectedPeriod();
        this.startDate = settingsDialog.getStartDate();
        this.endDate = settingsDialog.getEndDate();
        this.categorySelection.setIncludedCategoryIds(settingsDialog.getSelectedCategoryIds());
        this.categoryCentric = settingsDialog.getCategoryCentric();
        this.updateChartDateRange();
    }

    private void saveLastVisibleReminderReview() {
        final List<String> includedCategoryIds = this.categorySelection.getIncludedCategoryIds();
        // The fixed name marks this record as the last visible review. The raw start and end dates
        // are stored even when the period is not a custom one.
        final SavedReminderReviewInfo lastVisibleReminderReviewInfo = new SavedReminderReviewInfo("last_visible_reminder_review_home_page", this.reviewPeriod, this.startDate, this.endDate, includedCategoryIds, this.categoryCentric);
        this.saveInfo(lastVisibleReminderReviewInfo);
    }

    private void saveInfo(final SavedReminderReviewInfo savedReminderReviewInfo) {
        final SavedReminderReviewInfoMemento memento = savedReminderReviewInfo.getMemento();
        final String jsonMemento = ForesightGson.GSON.toJson(memento);
        // Stored under the same key that loadSavedInfo reads.
        this.book.getRootAccount().setParameterNoNotify(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE, jsonMemento);
    }

    /**
     * Apply runs before destroy because updateSettings reads from settingsDialogOptional. In the
     * reverse order it would find the Optional empty and save the old values.
     */
    private void onSettingsOkActionPerformed() {
        this.onSettingsApplyActionPerformed();
        this.destroySettingsDialog();
    }

    /**
     * Cancel closes the dialog without copying any of its values into the panel.
     */
    private void onSettingsCancelActionPerformed() {
        if (!this.settingsDialogOptional.isPresent()) {
            return;
        }

        this.destroySettingsDialog();
    }

    /**
     * Disposes the dialog if one is open. Either way the Optional is left empty.
     */
    private void destroySettingsDialog() {
        this.settingsDialogOptional.ifPresent(ReminderReviewHomePageSettingsDialog::dispose);
        this.settingsDialogOptional = Optional.empty();
    }

    /**
     * Each field falls back on its own: the period keeps its current value, the dates come from
     * that period, the categories become empty and the mode becomes INCOME. The period is set
     * before the dates because the date fallbacks read this.reviewPeriod.
     */
    void loadSavedInfoAndGenerate() {
        final Optional<SavedReminderReviewInfo> savedInfo = this.loadSavedInfo();
        this.reviewPeriod = savedInfo.map(SavedReminderReviewInfo::getReviewPeriod).orElse(this.reviewPeriod);
        // The saved info returns its stored dates only for CUSTOM_DATES. For any other period the
        // range is recomputed from the period when it is loaded.
        this.startDate = savedInfo.map(SavedReminderReviewInfo::getStartDateForReview).orElse(this.reviewPeriod.getStartDate());
        this.endDate = savedInfo.map(SavedReminderReviewInfo::getEndDateForReview).orElse(this.reviewPeriod.getEndDate());
        this.categorySelection.setIncludedCategoryIds(savedInfo.map(SavedReminderReviewInfo::getIncludedCategoryIds).orElse(Collections.emptySet()));
        this.categoryCentric = savedInfo.map(SavedReminderReviewInfo::getCategoryCentric).orElse(CategoryCentric.INCOME);
        this.refresh();
    }

    /**
     * Returns empty for a missing or blank value. If the JSON fails to parse or the memento is
     * rejected, for example because a required field is null, the parameter is removed and the
     * error is logged, so the same bad value is not read again.
     */
    Optional<SavedReminderReviewInfo> loadSavedInfo() {
        final String key = PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE;
        final Account rootAccount = this.book.getRootAccount();
        final String mementoJson = rootAccount.getParameter(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE);
        if (mementoJson == null || mementoJson.trim().isEmpty()) {
            return Optional.empty();
        }

        try {
            final SavedReminderReviewInfoMemento savedMemento = ForesightGson.GSON.fromJson(mementoJson, SavedReminderReviewInfoMemento.class);
            return Optional.of(SavedReminderReviewInfo.createFromMemento(savedMemento));
        } catch (final Exception e) {
            rootAccount.removeParameter(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE);
            System.err.println("Invalid memento string for last visible home page reminder review [" + mementoJson + "]");
            e.printStackTrace();
            return Optional.empty();
        }
    }

    /**
     * The new book serves all later refreshes and saves, and the settings are reloaded from its
     * root account right away.
     */
    public void setAccountBook(final AccountBook accountBook) {
        this.book = accountBook;
        this.loadSavedInfoAndGenerate();
    }

    /**
     * The three actions are handed to each settings dialog, and each one calls the matching
     * handler on this panel.
     */
    private class SettingsDialogOkAction extends AbstractAction {

        SettingsDialogOkAction() {
            super("OK");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            ReminderReviewPanel.this.onSettingsOkActionPerformed();
        }
    }

    private class SettingsDialogApplyAction extends AbstractAction {

        SettingsDialogApplyAction() {
            super("Apply");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            ReminderReviewPanel.this.onSettingsApplyActionPerformed();
        }
    }

    private class SettingsDialogCancelAction extends AbstractAction {

        SettingsDialogCancelAction() {
            super("Cancel");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            ReminderReviewPanel.this.onSettingsCancelActionPerformed();
        }
    }
}

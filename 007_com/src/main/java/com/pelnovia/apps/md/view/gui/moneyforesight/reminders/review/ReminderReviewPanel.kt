/*
 * Draws a reminder review chart over a chosen date range, with a title naming that range and a
 * settings button that opens a dialog for the period, dates, included categories and category
 * centric mode. The dialog's OK, Apply and Cancel actions copy its values into this panel's
 * fields, save them as a JSON memento on the book's root account and enqueue a refresh. The
 * refresh runs through a CollapsibleRefresher, which calls reallyRefresh to rebuild the time
 * series from the book's reminders and transactions. loadSavedInfoAndGenerate reads the same
 * memento back, so the last applied settings return when a book is loaded or swapped.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.awt.CollapsibleRefresher
import com.pelnovia.awt.GridC

import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.HashSet
import java.util.Optional

import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants.HORIZONTAL

import org.jfree.chart.JFreeChart

/**
 * book is a var so that setAccountBook can swap it; every later read goes through this field, so
 * saving, loading and refreshing all follow the current book.
 */
class ReminderReviewPanel(private val mdGUI: PelnoviaGUI,
                          private var book: AccountBook,
                          private val pelnoviaDateFormatter: PelnoviaDateFormatter,
                          accountHelper: AccountHelper?) : JPanel(GridBagLayout()) {

    private val reminderReviewTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
    private val titleLabel = JLabel("Foresight Review")
    private val settingsOkAction = SettingsDialogOkAction()
    private val settingsApplyAction = SettingsDialogApplyAction()
    private val settingsCancelAction = SettingsDialogCancelAction()
    /**
     * Non-empty only while a settings dialog is open; it keeps a second dialog from opening and
     * gives the Apply and OK actions the dialog to read from.
     */
    private var settingsDialogOptional = Optional.empty<ReminderReviewHomePageSettingsDialog>()
    private val categorySelection: CategorySelection
    /**
     * The default period seeds startDate and endDate in init; the dialog or saved info can later
     * set dates that differ from the period's own dates.
     */
    private var reviewPeriod = ReminderReviewPeriod.ONE_MONTH_AGO
    private var startDate: Int
    private var endDate: Int
    private var categoryCentric = CategoryCentric.INCOME
    /**
     * refresh() only enqueues work here; the chart is rebuilt when the refresher calls
     * reallyRefresh.
     */
    private val refresher = CollapsibleRefresher(::reallyRefresh)

    init {
        border = PelnoviaLAF.homePageBorder
        val chartTitleFont = Font(
                JFreeChart.DEFAULT_TITLE_FONT.name,
                JFreeChart.DEFAULT_TITLE_FONT.style,
                14)
        titleLabel.font = chartTitleFont
        titleLabel.foreground = MDColors.getSingleton().defaultTextForeground
        val settingsAction = MDAction
                .make(MDImages.getSingletonImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
                        MDColors.getSingleton().defaultTextForeground))
                .tooltip("Settings")
                .callback { onShowSettingsActionPerformed() }
        val reminderReviewChart = ReminderReviewChart(
                "Reminder Review Chart",
                book.currencies.baseType,
                reminderReviewTimeSeriesCollection,
                pelnoviaDateFormatter,
                chartTitleFont,
                HORIZONTAL,
                Dimension(150, 300),
                Dimension(150, 150))
        add(titleLabel, GridC.getc(0, 0).fillx().wx(1f).insets(0, 12, 0, 12))
        add(PelnoviaLAF.makePlainButton(settingsAction),
                GridC.getc(1, 0)
                        .rightInset(12)
                        .filly())
        add(reminderReviewChart.chartPanel,
                GridC.getc(0, 1)
                        .wxy(1f, 1f)
                        .fillboth()
                        .colspan(2)
                        .topInset(12))
        // The strut shares grid cell (0,1) with the chart panel, so that row keeps at least its
        // 100-pixel height.
        add(Box.createVerticalStrut(100),
                GridC.getc(0, 1)
                        .colspan(2))
        // accountHelper must be non-null here, or the !! throws and the panel is never built.
        this.categorySelection = CategorySelection(accountHelper!!)
        this.startDate = reviewPeriod.startDate
        this.endDate = reviewPeriod.endDate
        // Sets the title to the default range before any refresh has run.
        updateChartDateRange()
    }

    private fun updateChartDateRange() {
        val startDateString = pelnoviaDateFormatter.format(startDate)
        val endDateString = pelnoviaDateFormatter.format(endDate)
        titleLabel.text = "Foresight Review ($startDateString to $endDateString)"
    }

    fun refresh() {
        refresher.enqueueRefresh()
    }

    private fun reallyRefresh() {
        // A copy is taken, so later changes to the selection's own set do not reach the set passed
        // to the collection.
        val includedCategoryIds = HashSet(categorySelection.includedCategoryIds)
        reminderReviewTimeSeriesCollection.refresh(
                startDate,
                endDate,
                book.reminders,
                book.transactionSet,
                book.currencies.baseType,
                includedCategoryIds,
                categoryCentric
        )
        // The title is set after the recompute so it names the same dates the chart was built
        // from.
        updateChartDateRange()
    }

    private fun onShowSettingsActionPerformed() {
        // A dialog is already open, so it is brought forward instead of creating a second one.
        if (settingsDialogOptional.isPresent) {
            settingsDialogOptional.ifPresent { obj: ReminderReviewHomePageSettingsDialog -> obj.requestFocus() }
            return
        }
        val settingsDialog = ReminderReviewHomePageSettingsDialog(
                mdGUI,
                pelnoviaDateFormatter,
                settingsOkAction,
                settingsApplyAction,
                settingsCancelAction,
                object : WindowAdapter() {
                    // Closing the window from its frame disposes it and clears the optional, as
                    // Cancel does, so the next settings click opens a fresh dialog.
                    override fun windowClosing(e: WindowEvent) {
                        destroySettingsDialog()
                    }
                })
        settingsDialog.setCategoryCentric(categoryCentric)
        settingsDialog.show(categorySelection.excluded(), categorySelection.included())
        // Stored only after show, so a dialog that was never shown is not tracked.
        settingsDialogOptional = Optional.of(settingsDialog)
    }

    /**
     * Order matters: fields are copied from the dialog first, so the saved memento and the refresh
     * both use the new values.
     */
    private fun onSettingsApplyActionPerformed() {
        updateSettings()
        saveLastVisibleReminderReview()
        refresh()
    }

    private fun updateSettings() {
        // With no open dialog, the fields stay as they are, yet the caller still saves and
        // refreshes with them.
        if (!settingsDialogOptional.isPresent) return
        val settingsDialog = settingsDialogOptional.get()
        this.reviewPeriod = settingsDialog.selectedPeriod
        this.startDate = settingsDialog.startDate
        this.endDate = settingsDialog.endDate
        this.categorySelection.setIncludedCategoryIds(settingsDialog.selectedCategoryIds)
        this.categoryCentric = settingsDialog.categoryCentric
        updateChartDateRange()
    }

    /**
     * Saves the current fields under the fixed label, overwriting any earlier saved review.
     */
    private fun saveLastVisibleReminderReview() {
        val includedCategoryIds = categorySelection.includedCategoryIds
        val lastVisibleReminderReviewInfo = SavedReminderReviewInfo(
                "last_visible_reminder_review_home_page",
                reviewPeriod, startDate, endDate, includedCategoryIds, categoryCentric)
        saveInfo(lastVisibleReminderReviewInfo)
    }

    /**
     * The memento is turned into JSON with Gson and stored as a parameter on the root account,
     * under the key from the companion object.
     */
    private fun saveInfo(savedReminderReviewInfo: SavedReminderReviewInfo) {
        val memento = savedReminderReviewInfo.memento
        val jsonMemento = ForesightGson.GSON.toJson(memento)
        val rootAccount = book.rootAccount
        rootAccount.setParameterNoNotify(
                PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE,
                jsonMemento
        )
    }

    /**
     * Apply runs before the dialog is destroyed because updateSettings reads from the still-open
     * dialog; the reverse order would save and refresh with stale values.
     */
    private fun onSettingsOkActionPerformed() {
        onSettingsApplyActionPerformed()
        destroySettingsDialog()
    }

    private fun onSettingsCancelActionPerformed() {
        // Cancel discards the dialog's values; the panel's fields and saved memento are left as
        // they were.
        if (!settingsDialogOptional.isPresent) {
            return
        }
        destroySettingsDialog()
    }

    /**
     * It can be called when no dialog is open; the optional just stays empty.
     */
    private fun destroySettingsDialog() {
        settingsDialogOptional.ifPresent { obj -> obj.dispose() }
        settingsDialogOptional = Optional.empty()
    }

    /**
     * If nothing valid is saved, the current fields are kept and a refresh is still queued.
     */
    fun loadSavedInfoAndGenerate() {
        val maybeSavedReminderReviewInfo = loadSavedInfo()
        if (maybeSavedReminderReviewInfo != null) {
            reviewPeriod = maybeSavedReminderReviewInfo.reviewPeriod
            startDate = maybeSavedReminderReviewInfo.startDateForReview
            endDate = maybeSavedReminderReviewInfo.endDateForReview
            categorySelection.setIncludedCategoryIds(maybeSavedReminderReviewInfo.includedCategoryIds)
            categoryCentric = maybeSavedReminderReviewInfo.categoryCentric
        }
        refresh()
    }

    fun loadSavedInfo(): SavedReminderReviewInfo? {
        val key = PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE
        val rootAccount = book.rootAccount
        val jsonMemento = rootAccount.getParameter(key)
        // A missing or blank parameter means no review was saved.
        if (jsonMemento == null || jsonMemento.isBlank()) return null
        try {
            val savedReminderReviewInfoMemento = ForesightGson.GSON.fromJson(jsonMemento, SavedReminderReviewInfoMemento::class.java)
            return SavedReminderReviewInfo.createFromMemento(savedReminderReviewInfoMemento)
        } catch (e: Exception) {
            rootAccount.removeParameter(key)
            AppDebug.ALL.log("Invalid memento string for last visible home page reminder review [$jsonMemento]", e)
        }
        return null
    }

    /**
     * Saved settings live on each book's root account, so switching books loads the new book's
     * settings before refreshing.
     */
    fun setAccountBook(accountBook: AccountBook) {
        book = accountBook
        loadSavedInfoAndGenerate()
    }

    /**
     * Each action is created once with the panel and handed to every dialog; it only forwards to
     * the panel's handler.
     */
    private inner class SettingsDialogOkAction : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) {
            onSettingsOkActionPerformed()
        }
    }

    private inner class SettingsDialogApplyAction : AbstractAction("Apply") {
        override fun actionPerformed(e: ActionEvent) {
            onSettingsApplyActionPerformed()
        }
    }

    private inner class SettingsDialogCancelAction : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent) {
            onSettingsCancelActionPerformed()
        }
    }

    companion object {
        /**
         * Parameter name on the root account under which the last applied review is stored as
         * JSON.
         */
        private const val PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE = "com.pelnovia.apps.md.view.gui.moneyforesight.lastVisibleReminderReviewHomePage"
    }
}

/*
 * Shows a reminder review chart on the home page, using a review period, start and end dates,
 * included categories and a category-centric mode. getGUIView stores the account book and then
 * builds the panel. Storing the book loads the saved settings from a JSON parameter on the root
 * account and queues a refresh. The refresh fills the time series collection that the chart draws
 * from. The settings dialog copies its values back into these same fields on Apply or OK, saves
 * them as JSON and refreshes. Only one settings dialog is open at a time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;

public class ReminderReviewHomePage implements HomePageView
{
	private static final String VIEW_ID = "com.pelnovia.apps.md.view.gui.moneyforesight.homepage.reminderreview";
	private static final String PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE = "com.pelnovia.apps.md.view.gui.moneyforesight.lastVisibleReminderReviewHomePage";	

	// this is updated in the refresh, on the Swing UI Thread.
	private final JLabel titleLabel				= new JLabel("Foresight Review");
	private final PelnoviaDateFormatter pelnoviaDateFormatter;
	
	/**
	 * One instance is shared: the chart built in createPanel draws from it, and refresh refills it
	 * in place, so the chart updates without being rebuilt.
	 */
	private final ReminderReviewTimeSeriesCollection reminderReviewTimeSeriesCollection = new ReminderReviewTimeSeriesCollection();
	/**
	 * Empty until getGUIView runs. While empty, refresh and saveInfo do nothing and loadSavedInfo
	 * returns empty.
	 */
	private Optional<AccountBook> accountBook = Optional.empty();
	
	// Action classes
	private final Action settingsOkAction 			= new SettingsDialogOkAction(); 
	private final Action settingsApplyAction 		= new SettingsDialogApplyAction();
	private final Action settingsCancelAction 		= new SettingsDialogCancelAction();
	/**
	 * Holds the open settings dialog, if any. destroySettingsDialog clears it, so a later click
	 * builds a new dialog.
	 */
	private Optional <ReminderReviewHomePageSettingsDialog> settingsDialogOptional 	= Optional.empty();
	
	// categories
	private final CategorySelection categorySelection;	
	
	// chart visible state
	private ReminderReviewPeriod reviewPeriod		= ReminderReviewPeriod.ONE_MONTH_AGO;
	/**
	 * startDate and endDate are the range passed to the collection on refresh and shown in the
	 * title. They come from the period, the saved info or the dialog.
	 */
	private LocalDate startDate;
	private LocalDate endDate;
	private boolean initEventNotYetRecorded = true;
	private CategoryCentric categoryCentric = CategoryCentric.INCOME;
	
	/**
	 * Both arguments must be non-null. The dates start from the default ONE_MONTH_AGO period, so
	 * the title shows a range before any account book is loaded.
	 */
	public ReminderReviewHomePage(final PelnoviaDateFormatter pelnoviaDateFormatter,
			final AccountHelper accountHelper) {
		Objects.requireNonNull(accountHelper, "accountHelper");
		this.pelnoviaDateFormatter = Objects.requireNonNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
		this.categorySelection = new CategorySelection(accountHelper);
		this.startDate = reviewPeriod.getStartDate();
		this.endDate = reviewPeriod.getEndDate();
		this.updateChartDateRange();
	}
	
	private JPanel createPanel(final CurrencyType baseCurrencyType) {
		JPanel jPanel = new JPanel(new GridBagLayout());
		jPanel.setBorder(PelnoviaLAF.homePageBorder);
		
		// Keeps the name and style of JFreeChart's default title font but uses size 14. The same
		// font goes to the title label and to the chart.
		Font chartTitleFont = new Font(JFreeChart.DEFAULT_TITLE_FONT.getName(), JFreeChart.DEFAULT_TITLE_FONT.getStyle(), 14);
		
		this.titleLabel.setFont(chartTitleFont);
		this.titleLabel.setForeground(MDColors.getSingleton().defaultTextForeground);

		ReminderReviewChart reminderReviewChart = new ReminderReviewChart("Reminder Review Chart",
				baseCurrencyType,
				this.reminderReviewTimeSeriesCollection,
				this.pelnoviaDateFormatter,
				chartTitleFont, 
				0,
				new Dimension(150,300),
				new Dimension(150, 150)
		);
		
		// the title is shown by titleLabel instead of the chart
		reminderReviewChart.setChartTitle(null); 
		// The title takes column 0 of row 0 with all the horizontal weight, which pushes the
		// settings icon in column 1 to the right edge.
		jPanel.add(this.titleLabel, GridC.getc(0,0).fillx().wx(1.0f).insets(0, 12, 0, 12));
		jPanel.add(createSettingsLabel(), GridC.getc(1,0).rightInset(12));
		// The chart spans both columns of row 1 and takes all the spare space in both directions.
		jPanel.add(reminderReviewChart.getChartPanel(), GridC.getc(0,1).wxy(1.0f, 1.0f).fillboth().colspan(2).topInset(12));
		// The 100-pixel vertical strut shares the chart's cell, so that row asks for at least that
		// height even if the chart panel prefers less.
		jPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 1).colspan(2));
		
		return jPanel;
	}

	/**
	 * Clicking the icon opens the settings dialog, or focuses it if it is already open. The hand
	 * cursor is shown only while the mouse is over the icon.
	 */
	private JLabel createSettingsLabel() {
		Icon icon = MDImages.getSingletonImages().getIconWithColor(
				"/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
				MDColors.getSingleton().defaultTextForeground);
		JLabel settingsLabel = new JLabel(icon);
		settingsLabel.setToolTipText("Settings");
		settingsLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e) {
				ReminderReviewHomePage.this.onShowSettingsActionPerformed();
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
	
	private void updateChartDateRange() {
		String startDateString = this.pelnoviaDateFormatter.format(startDate);
		String endDateString = this.pelnoviaDateFormatter.format(endDate);
		// For example, the title becomes "Foresight Review (<start> to <end>)", with each date
		// formatted by pelnoviaDateFormatter.
		String title = "Foresight Review (" + startDateString + " to " + endDateString + ")";
		this.titleLabel.setText(title);
	}
	
	@Override
	public String getID() {
		return VIEW_ID;
	}

	@Override
	public JComponent getGUIView(final AccountBook accountBook) {
		this.resetAccountBook(accountBook);
		// accountBook must be non-null here because it is dereferenced for its base currency.
		CurrencyType baseType = accountBook.getCurrencies().getBaseType();
		return this.createPanel(baseType);
	}
	
	private void resetAccountBook(final AccountBook accountBook) {
		if(this.accountBook.isPresent()) {
		}
		
		// A null book leaves the Optional empty, so onAccountBookOpened falls back to defaults and
		// its refresh does nothing.
		this.accountBook = Optional.ofNullable(accountBook);
		
		if(this.accountBook.isPresent()) {
		}
		
		this.onAccountBookOpened();
	}


	@Override
	public void setActive(final boolean b) {
	}

	@Override
	public String toString() {
		return "Foresight - Reminder Review";
	}

	@Override
	public void refresh() {
		this.accountBook.ifPresent( acctBook -> SwingUtilities.invokeLater(() -> {
			// Copies the included IDs into a new set before handing them to the collection.
			final Set<String> includedCategoryIds	= new HashSet<>(this.categorySelection.getIncludedCategoryIds());
			this.reminderReviewTimeSeriesCollection.refresh(
					startDate,
					endDate,
					acctBook.getReminders(),
					acctBook.getTransactionSet(),
					acctBook.getCurrencies().getBaseType(),
					includedCategoryIds,
					this.categoryCentric);
			this.updateChartDateRange();
		}));		
	}

	@Override
	public void reset() {
		this.refresh();
	}

	/**
	 * If a dialog is already open it is only focused. Otherwise a new dialog is built with the
	 * shared actions and seeded with the current mode and category lists.
	 */
	private void onShowSettingsActionPerformed() {
		if (this.settingsDialogOptional.isPresent()) {
			this.settingsDialogOptional.ifPresent(ReminderReviewHomePageSettingsDialog::requestFocus);
			return;
		}

		// The dialog does nothing on close by itself, so closing its window relies on this adapter
		// to dispose it and clear the field.
		WindowAdapter windowAdapter = new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				ReminderReviewHomePage.this.destroySettingsDialog();
			}
		};
		
		ReminderReviewHomePageSettingsDialog settingsDialog = new ReminderReviewHomePageSettingsDialog(
				this.pelnoviaDateFormatter,
				this.settingsOkAction,
				this.settingsApplyAction,
				this.settingsCancelAction,
				windowAdapter);

		settingsDialog.setCategoryCentric(this.categoryCentric);
		settingsDialog.show(this.categorySelection.excluded(), this.categorySelection.included());
		
		// Stored after show returns. The dialog is modeless, so show does not wait for the user.
		this.settingsDialogOptional = Optional.of(settingsDialog);
	}
	
	/**
	 * The order matters: fields are updated from the dialog first, then saved, then the chart is
	 * refreshed. The dialog stays open after Apply.
	 */
	private void onSettingsApplyActionPerformed() {
		this.updateSettings();
		this.saveLastVisibleReminderReview();
		this.refresh();
	}

	/**
	 * Does nothing without an open dialog; otherwise it copies every setting from the dialog.
	 */
	private void updateSettings() {
		if (! this.settingsDialogOptional.isPresent()) {
			return;
		}
		
		ReminderReviewHomePageSettingsDialog settingsDialog = this.settingsDialogOptional.get();
		
		// update settings...
		this.reviewPeriod = settingsDialog.getSelectedPeriod();
		this.startDate = settingsDialog.getStartDate();
		this.endDate = settingsDialog.getEndDate();
		this.categorySelection.setIncludedCategoryIds(settingsDialog.getSelectedCategoryIds());
		this.categoryCentric = settingsDialog.getCategoryCentric();
		this.updateChartDateRange();
	}

	private void saveLastVisibleReminderReview() {
		List<String> includedCategoryIds 	= this.categorySelection.getIncludedCategoryIds();
		SavedReminderReviewInfo lastVisibleReminderReviewInfo = new SavedReminderReviewInfo(
				"last_visible_reminder_review_home_page", 
				this.reviewPeriod, 
				this.startDate, 
				this.endDate, 
				includedCategoryIds,
				this.categoryCentric);
		
		// Saved under one fixed key, so each save replaces the previous one.
		this.saveInfo(lastVisibleReminderReviewInfo, PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE);		
	}	
	
	/**
	 * The memento is written as Gson JSON to a root account parameter without sending a
	 * notification. Nothing is saved when no book is present.
	 */
	private void saveInfo(final SavedReminderReviewInfo savedReminderReviewInfo, final String key){
		SavedReminderReviewInfoMemento memento = savedReminderReviewInfo.getMemento();
		String jsonMemento = ForesightGson.GSON.toJson(memento);
		this.accountBook.ifPresent( acctBook -> acctBook.getRootAccount().setParameterNoNotify(key, jsonMemento));
	}

	/**
	 * Apply has to run before the dialog is destroyed, because updateSettings reads from the
	 * dialog and returns early once the field is cleared.
	 */
	private void onSettingsOkActionPerformed() {
		this.onSettingsApplyActionPerformed();
		this.destroySettingsDialog();
	}

	/**
	 * Drops any edits made in the dialog; the page's fields keep their last applied values.
	 */
	private void onSettingsCancelActionPerformed() {
		if (! this.settingsDialogOptional.isPresent()) {
			return;
		}
		
		this.destroySettingsDialog();
	}
	
	private void destroySettingsDialog() {
		this.settingsDialogOptional.ifPresent(ReminderReviewHomePageSettingsDialog::dispose);
		this.settingsDialogOptional = Optional.empty();
	}	

	/**
	 * Each action class is created once per page and reused by every dialog instance.
	 */
	private class SettingsDialogOkAction extends AbstractAction
	{
		SettingsDialogOkAction() {
			super("OK");
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			ReminderReviewHomePage.this.onSettingsOkActionPerformed();
		}
	}
	
	private class SettingsDialogApplyAction extends AbstractAction
	{
		SettingsDialogApplyAction() {
			super("Apply");
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			ReminderReviewHomePage.this.onSettingsApplyActionPerformed();
		}
	}
	
	private class SettingsDialogCancelAction extends AbstractAction
	{
		SettingsDialogCancelAction() {
			super("Cancel");
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			ReminderReviewHomePage.this.onSettingsCancelActionPerformed();
		}
	}

	public void onAccountBookOpened() {
		this.loadSavedInfoAndGenerate();
	}

	/**
	 * The period is set first because the date fallbacks ask the possibly updated period for its
	 * dates. Without saved info, categories become an empty set and the mode becomes INCOME.
	 */
	private void loadSavedInfoAndGenerate() {
		// load!
		final Optional<SavedReminderReviewInfo> savedInfo = this.loadSavedInfo();
		this.reviewPeriod = savedInfo.map(SavedReminderReviewInfo::getReviewPeriod).orElse(this.reviewPeriod);
		this.startDate = savedInfo.map(SavedReminderReviewInfo::getStartDateForReview).orElse(this.reviewPeriod.getStartDate());
		this.endDate = savedInfo.map(SavedReminderReviewInfo::getEndDateForReview).orElse(this.reviewPeriod.getEndDate());
		categorySelection.setIncludedCategoryIds(savedInfo.map(SavedReminderReviewInfo::getIncludedCategoryIds).orElse(Collections.emptySet()));
		this.categoryCentric = savedInfo.map(SavedReminderReviewInfo::getCategoryCentric).orElse(CategoryCentric.INCOME);
		
		// refresh to regenerate
		this.refresh();
	}
	
	/**
	 * Returns empty when there is no book, no parameter or a blank value.
	 */
	private Optional<SavedReminderReviewInfo> loadSavedInfo() {
		String prefsKey = PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE;
		
		if (! this.accountBook.isPresent()) {
			return Optional.empty();
		}
		
		Account rootAccount = this.accountBook.get().getRootAccount();
		String mementoJson = rootAccount.getParameter(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE);
		
		if (mementoJson == null || mementoJson.trim().isEmpty()) {
			return Optional.empty();
		}
		
		try {
			SavedReminderReviewInfoMemento savedReminderReviewInfoMemento = ForesightGson.GSON.fromJson(mementoJson, SavedReminderReviewInfoMemento.class);
			return Optional.of(SavedReminderReviewInfo.createFromMemento(savedReminderReviewInfoMemento));
		} catch (Exception e) {
			// clear the saved info, it's not right for some reason!		
			rootAccount.removeParameter(PREFS_KEY_LAST_VISIBLE_REMINDER_REVIEW_HOME_PAGE);
			
			System.err.println("Invalid memento string for last visible home page reminder review [" + mementoJson + "]");
			e.printStackTrace();
			
			return Optional.empty();
		}
	}
}

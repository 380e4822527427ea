/*
 * Wraps a modeless JDialog where the user picks a review period with start and end date fields, a
 * category-centric mode, and categories moved by a shuttle list between two sorted lists. The
 * caller supplies the OK, Apply and Cancel actions and a window listener, so the dialog only holds
 * state. The caller reads the state through the getters when an action fires. show refills both
 * lists and then makes the dialog visible. Escape runs the cancel action, and the close box is
 * left to the listener.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.CategoryComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategoryListCellRenderer;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ReminderReviewHomePageSettingsDialog
{
	/**
	 * Created with no owner, so the dialog is modeless and not tied to any frame.
	 */
	private final JDialog dialog 						= new JDialog();
	private final CategoryComparator comparator 		= new CategoryComparator();
	/**
	 * Both lists share one comparator. The shuttle list moves accounts between them, and
	 * selectedCategories is what getSelectedCategoryIds reads.
	 */
	private final SortedObservableList<Account> availableCategories = new SortedObservableList<>(comparator);
	private final SortedObservableList<Account> selectedCategories = new SortedObservableList<>(comparator);
	private final ShuttleList<Account> categoryShuttleList = new ShuttleList<Account>(
			"Add >", 
			Optional.of("Add except >>"),
			"Add all >>", 
			"< Remove", 
			Optional.of("<< Remove except"),
			"<< Remove all", 
			Optional.of(new CategoryListCellRenderer()),
			availableCategories, 
			selectedCategories);

	private final ReviewPeriodSelectionComponents reviewPeriodSelectionComponents;
	private final CategoryCentricSelectionComponents categoryCentricSelectionComponents = new CategoryCentricSelectionComponents();
	
	/**
	 * Every argument must be non-null, or NullArgumentException is thrown before any component is
	 * built.
	 */
	public ReminderReviewHomePageSettingsDialog(
			final PelnoviaDateFormatter pelnoviaDateFormatter,
			final Action okAction,
			final Action applyAction,
			final Action cancelAction,
			final WindowListener windowListener) {
		NullArgumentException.throwIfNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
		NullArgumentException.throwIfNull(okAction, "okAction");
		NullArgumentException.throwIfNull(applyAction, "applyAction");
		NullArgumentException.throwIfNull(cancelAction, "cancelAction");
		NullArgumentException.throwIfNull(windowListener, "windowListener");

		this.reviewPeriodSelectionComponents = new ReviewPeriodSelectionComponents(pelnoviaDateFormatter);
		// Closing the window does nothing by itself; the supplied listener decides what happens.
		this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.dialog.addWindowListener(windowListener);
		this.dialog.add(this.createPeriodPanel(), BorderLayout.NORTH);
		this.dialog.add(this.createCategorySelectionPanel(), BorderLayout.CENTER);
		this.dialog.add(this.createButtonBar(okAction, applyAction, cancelAction), BorderLayout.SOUTH);
		
		// make "ESCAPE" trigger the cancel action.
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		// Binding Escape on the layered pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it fire
		// wherever focus is inside the dialog.
		InputMap inputMap = this.dialog.getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = this.dialog.getLayeredPane().getActionMap();
		inputMap.put(escapeKeyStroke, "cancel");
		actionMap.put("cancel", cancelAction);
		
		this.dialog.setTitle("Reminder Review Home Page Settings");
		// The dialog is packed before it is positioned, so centring on the screen uses its final
		// size.
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(null);		
	}

	private JPanel createPeriodPanel() {
		JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		comboPanel.add(new JLabel("Review Period:"));
		comboPanel.add(this.reviewPeriodSelectionComponents.getReviewPeriodCombo());
		comboPanel.add(this.reviewPeriodSelectionComponents.getStartDateField());
		comboPanel.add(this.reviewPeriodSelectionComponents.getEndDateField());
		comboPanel.add(this.categoryCentricSelectionComponents.getPanel());
		return comboPanel;
	}
	
	private JComponent createCategorySelectionPanel() {
		JComponent categoryShuttleList = this.categoryShuttleList.getDisplayableComponent();
		categoryShuttleList.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return categoryShuttleList;
	}
	
	private Component createButtonBar(final Action okAction, final Action applyAction, final Action cancelAction) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(okAction);
		buttonPanel.add(okButton);
		buttonPanel.add(new JButton(applyAction));
		buttonPanel.add(new JButton(cancelAction));			
		// Makes Enter trigger the OK action.
		this.dialog.getRootPane().setDefaultButton(okButton);

		return buttonPanel;
	}
	
	ReminderReviewPeriod getSelectedPeriod() {
		return this.reviewPeriodSelectionComponents.getSelectedPeriod();
	}

	/**
	 * The period must be non-null. The dates are passed to the period components as given.
	 */
	void initReviewPeriod(final ReminderReviewPeriod period, final LocalDate startDate, final LocalDate endDate) {
		NullArgumentException.throwIfNull(period, "period");
		this.reviewPeriodSelectionComponents.reset(period, startDate, endDate);
	}

	void setReviewPeriodEnabled(final boolean enabled) {
		this.reviewPeriodSelectionComponents.setEnabled(enabled);
	}

	public void dispose() {
		this.dialog.setVisible(false);
		this.dialog.dispose();
	}

	/**
	 * Both lists are replaced, not merged, so each show reflects the caller's lists at that
	 * moment.
	 */
	public void show(final List<Account> availableCategories, final List<Account> selectedCategories) {
		this.availableCategories.replaceAllWith(availableCategories);
		this.selectedCategories.replaceAllWith(selectedCategories);
		
		this.dialog.setVisible(true);
	}
	
	public Set<String> getSelectedCategoryIds() {
		// Collects the UUIDs of the selected accounts into a set, so duplicates collapse to one
		// ID.
		return this.selectedCategories.stream().map(PelnoviaSyncableItem::getUUID).collect(Collectors.toSet());
	}

	public LocalDate getStartDate() {
		return this.reviewPeriodSelectionComponents.getStartDate();
	}
	public LocalDate getEndDate() {
		return this.reviewPeriodSelectionComponents.getEndDate();
	}

	public void requestFocus() {
		this.dialog.requestFocus();
	}

	public CategoryCentric getCategoryCentric() {
		return this.categoryCentricSelectionComponents.getSelectedCategoryCentric();
	}

	public void setCategoryCentric(final CategoryCentric categoryCentric) {
		this.categoryCentricSelectionComponents.setCategoryCentric(categoryCentric);
	}
}

/*
 * Builds the settings window for the forecast home page. Each check box and both future-period
 * combos are bound through BeanBinder to the supplied ForecastViewModel, so the user's edits go
 * straight into that model. The account shuttle list is filled from the model's available and
 * selected accounts. The dialog does no saving itself: it lays out the components and routes the
 * OK, Apply and Cancel buttons, the Escape key and the Enter key to the actions passed in by its
 * caller.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ForecastViewModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.FuturePeriodComboBoxes;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ForecasterHomePageSettingsDialog extends JDialog {

	private static final long serialVersionUID = -7988977796306577647L;

	private final BeanBinder<ForecastViewModel> beanBinder;
	private final ShuttleList<Account> accountShuttleList;
	private final FuturePeriodComboBoxes futurePeriodComboBoxes = new FuturePeriodComboBoxes();
	private final JCheckBox includeOverdueCheckBox = new JCheckBox("Include Overdue Reminders");
	private final JCheckBox markZeroBalanceCheckBox = new JCheckBox("Mark Zero Balance");
	private final JCheckBox showAccountMarkersCheckBox = new JCheckBox("Show Account Markers");
	private final JCheckBox showTotalCheckBox = new JCheckBox("Show Total");

	public ForecasterHomePageSettingsDialog(
		final ForecastViewModel forecastViewModel,
		final Action okAction,
		final Action applyAction,
		final Action cancelAction)
	{
		super();

		// These checks run before any binding or component is built, so a null argument fails here
		// with NullArgumentException rather than later inside the UI code.
		NullArgumentException.throwIfNull(forecastViewModel, "forecastViewModel");
		NullArgumentException.throwIfNull(okAction, "okAction");
		NullArgumentException.throwIfNull(applyAction, "applyAction");
		NullArgumentException.throwIfNull(cancelAction, "cancelAction");

		beanBinder = new BeanBinder<>(forecastViewModel);
		accountShuttleList = new ShuttleList<>(
			forecastViewModel.getAvailableAccounts(),
			forecastViewModel.getSelectedAccounts());

		// The bound components are created as field initialisers, so the bindings can be set up
		// before the panels that display them.
		initBindings();

		add(createCriteriaPanel(), BorderLayout.NORTH);
		add(createCenterPanel(), BorderLayout.CENTER);
		add(createButtonBar(okAction, applyAction, cancelAction), BorderLayout.PAGE_END);

		// Enable ESC key to close dialog.
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		// Binding to the layered pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work
		// whichever child has focus, and it runs the same cancelAction as the Cancel button.
		InputMap inputMap = getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = getLayeredPane().getActionMap();
		inputMap.put(escapeKeyStroke, "cancel");
		actionMap.put("cancel", cancelAction);

		setTitle("Foresight Home Page Settings");
		setAlwaysOnTop(true);
		// pack() must come before setLocationRelativeTo(null), so the centring uses the dialog's
		// final packed size.
		pack();
		setLocationRelativeTo(null);
	}

	private void initBindings() {
		beanBinder.bindCheckBox(
			"includeOverdueReminders",
			includeOverdueCheckBox);

		beanBinder.bindCheckBox(
			"markZeroBalance",
			markZeroBalanceCheckBox);

		beanBinder.bindCheckBox(
			"showAccountMarkers",
			showAccountMarkersCheckBox);

		beanBinder.bindCheckBox(
			"showTotal",
			showTotalCheckBox);

		// Each combo takes its items from a choices property and writes the user's pick to a
		// separate property, for example futurePeriodQuantityChoices and futurePeriodQuantity.
		beanBinder.bindCombo(
			"futurePeriodQuantityChoices",
			"futurePeriodQuantity",
			futurePeriodComboBoxes.getQuantityCombo());

		beanBinder.bindCombo(
			"futurePeriodUnitChoices",
			"futurePeriodUnit",
			futurePeriodComboBoxes.getUnitCombo());

		// Both combos follow the single model property futurePeriodEnabled, so they are always
		// enabled or disabled together.
		beanBinder.connectAndUpdate(
			"futurePeriodEnabled",
			futurePeriodComboBoxes.getQuantityCombo(),
			"enabled");

		beanBinder.connectAndUpdate(
			"futurePeriodEnabled",
			futurePeriodComboBoxes.getUnitCombo(),
			"enabled");
	}

	private JPanel createCenterPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(accountShuttleList.getDisplayableComponent(), BorderLayout.CENTER);
		return panel;
	}

	private JPanel createCriteriaPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// Column 1 holds the label in row 1 and the combos in row 2. Column 2 holds the four check
		// boxes in rows 1 to 4.
		gbc.gridx = 1;
		gbc.gridy = 1;
		panel.add(new JLabel("Future Period"), gbc);

		JPanel comboPanel = new JPanel();
		comboPanel.add(futurePeriodComboBoxes.getQuantityCombo());
		comboPanel.add(futurePeriodComboBoxes.getUnitCombo());
		gbc.gridx = 1;
		gbc.gridy = 2;
		panel.add(comboPanel, gbc);

		// The same constraints object is reused, so this inset and the WEST anchor below apply
		// only to the check box column, which gets a 10-pixel left gap.
		gbc.insets = new Insets(0, 10, 0, 0);

		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(includeOverdueCheckBox, gbc);

		gbc.gridx = 2;
		gbc.gridy = 2;
		panel.add(markZeroBalanceCheckBox, gbc);

		gbc.gridx = 2;
		gbc.gridy = 3;
		panel.add(showAccountMarkersCheckBox, gbc);

		gbc.gridx = 2;
		gbc.gridy = 4;
		panel.add(showTotalCheckBox, gbc);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return panel;
	}

	private Component createButtonBar(final Action okAction, final Action applyAction, final Action cancelAction) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(okAction);
		buttonPanel.add(okButton);
		buttonPanel.add(new JButton(applyAction));
		buttonPanel.add(new JButton(cancelAction));
		// Making OK the default button lets Enter trigger okAction.
		getRootPane().setDefaultButton(okButton);
		return buttonPanel;
	}
}

/*
 * Builds a modal dialog over an edited copy of the budget bar settings and keeps its controls and
 * that copy in step. Control events go to the SettingsController, except the budget choice, which
 * writes straight into the editing settings. Limit and color property events from the
 * SettingsModel, and each limit check, refill every control through loadFromSettings. The
 * constructor places and wires the controls but leaves them empty, so loadData has to run before
 * the dialog is shown. OK commits any typed limits and calls apply, and both the buttons and the
 * window's close box end in close, which runs its teardown once.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.SettingsController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetLimit;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The budget bars settings dialog: which budget, which categories get a bar, the three limits
 * with their colors and the display options. Edits go to a copy of the settings (SettingsModel);
 * OK applies them through the SettingsController, Cancel drops them. The dialog's place and size
 * are kept in the settings.
 */
public class SettingsDialog extends JDialog implements OKButtonListener, PropertyChangeListener {

	/**
	 * The settings in use; in this class they are only touched in close, to keep the dialog's
	 * place and size.
	 */
	private final BudgetBarSettings _settings;
	/**
	 * Holds the edited copy and the budget list; it gets the category list in the constructor and
	 * is cleaned up in close.
	 */
	private final SettingsModel _model;
	/**
	 * Takes the checkbox and limit changes and gives the strings and the edited settings that
	 * loadFromSettings reads.
	 */
	private final SettingsController _controller;
	private final AccountSelectList _categoryList;

	/**
	 * Its items come from the model's budget list model; a new selection is copied into the
	 * editing settings by its item listener.
	 */
	private final JComboBox _budgetChoice;
	private final JCheckBox _showFullCatCheck;
	private final JCheckBox _autoRollUpCheck;
	private final JCheckBox _incomeAsMaxCheck;
	/**
	 * The three limit fields show percentages, turned from thousandths by formatLimit.
	 */
	private final JTextField _underField = new JTextField(5);
	private final JTextField _warningField = new JTextField(5);
	private final JTextField _overField = new JTextField(5);
	/**
	 * The color buttons carry no real text; their background, set in loadFromSettings, shows the
	 * limit's color.
	 */
	private final JButton _underColor = new JButton("    ");
	private final JButton _warningColor = new JButton("    ");
	private final JButton _overColor = new JButton("    ");

	/**
	 * Set by the first close so that later calls do nothing, since windowClosing and buttonPressed
	 * can both reach close.
	 */
	private boolean _closed = false;

	/**
	 * @param mdGui          the Pelnovia UI
	 * @param owner          the frame that owns the dialog (may be null)
	 * @param controller     the budget bar controller whose settings are edited
	 * @param data           the data file
	 * @param settings       the settings in use
	 * @param categoryFilter the categories that can be chosen
	 */
	public SettingsDialog(final PelnoviaGUI mdGui, final Frame owner,
			final IBudgetBarController controller, final RootAccount data,
			final BudgetBarSettings settings, final AccountFilter categoryFilter) {
		// The true makes the dialog modal.
		super(owner, controller.getStr("settingsTitle.text"), true);
		_settings = settings;
		// The model gets the settings in use and the SettingsController wraps the model, so edits
		// stay in the copy until OK.
		_model = new SettingsModel(data, owner, categoryFilter, settings, controller);
		_controller = new SettingsController(_model, controller);

		_categoryList = new AccountSelectList(mdGui);
		// The category list's filter is built by the model, and the list is then handed back to
		// the model as its account selector.
		_categoryList.setAccountFilter(_model.createAccountFilter());
		_model.setAccountSelector(_categoryList);

		_budgetChoice = new JComboBox(_model.getBudgetListModel());
		_showFullCatCheck = new JCheckBox(_controller.getStr("showFullCat.text"));
		_autoRollUpCheck = new JCheckBox(_controller.getStr("autoRollUp.text"));
		_incomeAsMaxCheck = new JCheckBox(_controller.getStr("incomeAsMax.text"));

		// Controls are placed and wired here but not filled; loadData fills them.
		layoutUI(mdGui);
		addListeners();
		_model.addPropertyChangeListener(this);

		// The close box does not dispose directly; windowClosing goes through close, so the place
		// and size are saved and the property listener removed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent event) {
				close();
			}
		});
		pack();
	}

	/**
	 * Fills the controls from the settings.
	 */
	public void loadData() {
		// The model is refreshed first, so loadFromSettings and the special display read its
		// current state.
		_model.refresh();
		loadFromSettings();
		updateSpecialDisplay();
	}

	/**
	 * Any answer other than OK closes without applying.
	 */
	public void buttonPressed(final int answerCode) {
		if (answerCode == OKButtonPanel.ANSWER_OK) {
			// take any value still being typed
			validateLimit(_underField);
			validateLimit(_warningField);
			validateLimit(_overField);
			// apply runs only after all three fields are validated, and each validation also
			// refills the controls.
			_controller.apply();
		}
		close();
	}

	/**
	 * Changes of the edited copy (limits and colors) are shown in the controls.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		final String name = event.getPropertyName();
		// Other property names are ignored, and a match reloads all controls, not just the changed
		// one. A picked color reaches its button only through a reload like this, since the color
		// listener does not set the background itself.
		if (name != null && (name.startsWith("limit_") || name.startsWith("color_"))) {
			loadFromSettings();
		}
	}

	private void close() {
		// The guard keeps the position from being saved and the model from being cleaned up twice.
		if (_closed) {
			return;
		}
		_closed = true;
		// The place and size go to the settings in use, not to the edited copy, so they are kept
		// even after Cancel.
		_settings.saveSettingsDialogPosition(getLocation(), getSize());
		_model.removePropertyChangeListener(this);
		_model.cleanUp();
		dispose();
	}

	private void layoutUI(final PelnoviaGUI mdGui) {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// y counts grid rows; each y++ puts the next control on a new row.
		int y = 0;

		panel.add(new JLabel(_controller.getStr("budget") + ":"),
				AwtUtil.getConstraints(0, y, 0.0F, 0.0F, 1, 1, true, false, 2, 0, 2, 6));
		panel.add(_budgetChoice, AwtUtil.getConstraints(1, y++, 1.0F, 0.0F, 1, 1, true, false, 2, 0, 2, 0));

		panel.add(new JLabel(_controller.getStr("catsLabel") + ":"),
				AwtUtil.getConstraints(0, y, 0.0F, 0.0F, 1, 1, true, false, 6, 0, 2, 6));
		panel.add(new JLabel(_controller.getStr("catsHelp")),
				AwtUtil.getConstraints(1, y++, 1.0F, 0.0F, 1, 1, true, false, 6, 0, 2, 0));
		// The category list builds its UI before its view is added.
		_categoryList.layoutComponentUI();
		// Spans both columns and is the only row with vertical weight, so it takes any extra
		// height.
		panel.add(_categoryList.getView(), AwtUtil.getConstraints(0, y++, 1.0F, 1.0F, 2, 1, true, true, 2, 0, 6, 0));

		final JPanel limits = new JPanel(new GridBagLayout());
		limits.setBorder(BorderFactory.createTitledBorder(_controller.getStr("limits.text")));
		// The three rows share columns in one grid, so the fields and color buttons line up.
		addLimitRow(limits, 0, "under.text", _underField, _underColor);
		addLimitRow(limits, 1, "warning.text", _warningField, _warningColor);
		addLimitRow(limits, 2, "over.text", _overField, _overColor);
		panel.add(limits, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 2, 1, true, false, 4, 0, 4, 0));

		panel.add(_showFullCatCheck, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 2, 1, true, false));
		panel.add(_autoRollUpCheck, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 2, 1, true, false));
		panel.add(_incomeAsMaxCheck, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 2, 1, true, false));

		final OKButtonPanel buttons = new OKButtonPanel(mdGui, this, OKButtonPanel.QUESTION_OK_CANCEL);
		// The buttons report back through buttonPressed, since this dialog is their
		// OKButtonListener.
		panel.add(buttons, AwtUtil.getConstraints(0, y, 1.0F, 0.0F, 2, 1, true, false, 10, 0, 0, 0));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
	}

	private void addLimitRow(final JPanel limits, final int row, final String labelKey,
			final JTextField field, final JButton colorButton) {
		limits.add(new JLabel(_controller.getStr(labelKey) + ":"),
				AwtUtil.getConstraints(0, row, 0.0F, 0.0F, 1, 1, true, false, 2, 6, 2, 6));
		limits.add(field, AwtUtil.getConstraints(1, row, 0.0F, 0.0F, 1, 1, true, false, 2, 0, 2, 2));
		limits.add(new JLabel("%"), AwtUtil.getConstraints(2, row, 0.0F, 0.0F, 1, 1, true, false, 2, 0, 2, 8));
		// Opaque so that the background color is painted as the swatch.
		colorButton.setOpaque(true);
		colorButton.setBorderPainted(true);
		limits.add(colorButton, AwtUtil.getConstraints(3, row, 0.0F, 0.0F, 1, 1, false, false, 2, 0, 2, 6));
		// An empty label with all the horizontal weight takes the spare width, keeping the row to
		// the left.
		limits.add(new JLabel(""), AwtUtil.getConstraints(4, row, 1.0F, 0.0F, 1, 1, true, false));
	}

	private void addListeners() {
		_budgetChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent event) {
				// Item listeners also hear the old item being deselected; only the newly selected
				// one is acted on.
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// The budget key goes straight into the editing settings, then the category
					// list's special display is rebuilt for that budget.
					_model.getEditingSettings().setBudgetKey(_model.getSelectedBudgetKey());
					updateSpecialDisplay();
				}
			}
		});
		// Clicks go to the controller at once; loadFromSettings sets the boxes with setSelected,
		// which fires no action event, so a reload does not call these back.
		_showFullCatCheck.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				_controller.setShowFullCategoryName(_showFullCatCheck.isSelected());
			}
		});
		_autoRollUpCheck.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				_controller.setAutoRollUpCategories(_autoRollUpCheck.isSelected());
			}
		});
		_incomeAsMaxCheck.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				_controller.setIncomeAsMaximum(_incomeAsMaxCheck.isSelected());
			}
		});
		// Enter and losing focus both validate, so a value counts even when the user tabs away
		// without Enter.
		for (final JTextField field : new JTextField[] { _underField, _warningField, _overField }) {
			field.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					validateLimit(field);
				}
			});
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(final FocusEvent event) {
					validateLimit(field);
				}
			});
		}
		// Each button gets the BudgetLimit of the editing settings as it is when the listeners are
		// added.
		addColorListener(_underColor, "under.text", _controller.getSettings().getUnderLimit());
		addColorListener(_warningColor, "warning.text", _controller.getSettings().getWarningLimit());
		addColorListener(_overColor, "over.text", _controller.getSettings().getOverLimit());
	}

	private void addColorListener(final JButton button, final String labelKey, final BudgetLimit limit) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				final Color color = JColorChooser.showDialog(SettingsDialog.this,
						_controller.getStr(labelKey), limit.getColor());
				// A cancelled chooser returns null, and the color stays as it was.
				if (color != null) {
					limit.setColor(color);
				}
			}
		});
	}

	/**
	 * Hands the typed value to the controller; an illegal value is put back to the current one.
	 */
	private void validateLimit(final JTextField field) {
		// Blanks around the value are dropped: " 85.5 " is passed as "85.5".
		final String text = field.getText().trim();
		// The field is picked by identity; any field other than the under and warning fields is
		// treated as the over field.
		if (field == _underField) {
			_controller.validateUnderLimit(text);
		} else if (field == _warningField) {
			_controller.validateWarningLimit(text);
		} else {
			_controller.validateOverLimit(text);
		}
		// The reload always follows, so the field shows the accepted value or goes back to the
		// current one.
		loadFromSettings();
	}

	private void loadFromSettings() {
		// Reads the edited copy, not the settings in use.
		final BudgetBarSettings editing = _controller.getSettings();
		_underField.setText(formatLimit(editing.getUnderLimit().getLimitInThousandths()));
		_warningField.setText(formatLimit(editing.getWarningLimit().getLimitInThousandths()));
		_overField.setText(formatLimit(editing.getOverLimit().getLimitInThousandths()));
		_underColor.setBackground(editing.getUnderLimit().getColor());
		_warningColor.setBackground(editing.getWarningLimit().getColor());
		_overColor.setBackground(editing.getOverLimit().getColor());
		_showFullCatCheck.setSelected(_controller.getShowFullCategoryName());
		_autoRollUpCheck.setSelected(_controller.getAutoRollUpCategories());
		_incomeAsMaxCheck.setSelected(_controller.getIncomeAsMaximum());
	}

	/**
	 * The categories of the chosen budget are shown specially in the category list.
	 */
	private void updateSpecialDisplay() {
		// Rebuilt on each load and each budget change, as the included categories depend on the
		// chosen budget.
		_categoryList.setSpecialDisplayFilter(_model.buildIncludedInBudgetFilter());
	}

	// a limit in thousandths as a percentage: 800 gives "80", 855 gives "85.5"
	private static String formatLimit(final int limitInThousandths) {
		// Whole percentages print without a decimal, so 1000 gives "100"; any other value prints
		// one decimal, so 5 gives "0.5".
		if (limitInThousandths % 10 == 0) {
			return Integer.toString(limitInThousandths / 10);
		}
		return Double.toString(limitInThousandths / 10.0);
	}
}

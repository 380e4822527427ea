/*
 * Modal editor for a CurrencyTable: it lists the currencies and lets the user add, edit or delete
 * them or choose the base currency. Button clicks are routed through actionPerformed, and a double
 * click in the list edits the selected entry. Changes set a dirty flag instead of notifying at
 * once; goneAway sends one table-modified event when the flag is set and then detaches the list
 * model. Editing a non-base currency opens its history window when a GUI is present; the base
 * currency, or a missing GUI, uses an info panel inside a generic dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class EditCurrencyWindow
	extends SecondaryDialog
	implements ActionListener
{

	private JLabel baseLabel;
	private JList currencyList;
	private CurrencyModel currencyModel;
	private CurrencyTable currencyTable;
	private JButton doneButton;
	private JButton editButton;
	private JButton newButton;
	private JButton delButton;
	private JButton setBaseButton;
	private ResourceBundle resources;
	private Main main;
	private final Frame _parent;
	/**
	 * Set by base changes, deletions and opening a history window; read once in goneAway.
	 */
	private boolean dirty;

	public EditCurrencyWindow(	Frame parent,
								CurrencyTable currencyTable,
								ResourceBundle rb,
								Main main,
								PelnoviaGUI mdGUI)
	{
		super(mdGUI, parent, rb.getString("edit_currency_win_title"), true);
		this.currencyTable = currencyTable;
		resources = rb;
		this.main = main;
		this._parent = parent;
		setDirty(false);

		// The window close box does nothing, so the Done button is the way out.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		editButton = new JButton(rb.getString("edit..."));
		delButton = new JButton(rb.getString("delete"));
		newButton = new JButton(rb.getString("new..."));
		doneButton = new JButton(rb.getString("done"));
		setBaseButton = new JButton(rb.getString("set_base_currency"));
		baseLabel = new JLabel(" ", SwingConstants.CENTER);
		// Needs baseLabel created and the table to have a base type, since toString is called on
		// it.
		setBaseLabel();
		currencyModel = new CurrencyModel(currencyTable, 0);
		currencyList = new JList(currencyModel);

		p.add(baseLabel, AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));
		p.add(new JScrollPane(currencyList),
							AwtUtil.getConstraints(0, 1, 1, 1, 1, 10,
									true, true));
		// The list spans rows 1 to 10 of column 0; buttons stack in column 2 from row 1, and the
		// blank labels with vertical weight 1 take spare height, keeping New, Edit and Delete at
		// the top, Set Base in the middle and Done at the bottom.
		int y = 1;
		p.add(Box.createHorizontalStrut(10),
			AwtUtil.getConstraints(1, y, 0, 0, 1, 1, false, false));
		p.add(newButton,
			AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(editButton,
			AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(delButton,
			AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(new JLabel(" "),
			AwtUtil.getConstraints(2, y++, 0, 1, 1, 1, true, true));
		p.add(setBaseButton,
			AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(new JLabel(" "),
			AwtUtil.getConstraints(2, y++, 0, 1, 1, 1, true, true));
		p.add(doneButton,
			AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		getContentPane().add(p);

		currencyList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					editButtonPressed();
			}
		});

		setBaseButton.addActionListener(this);
		doneButton.addActionListener(this);
		editButton.addActionListener(this);
		newButton.addActionListener(this);
		delButton.addActionListener(this);

		// Any exception from pack is swallowed; the size is then taken from getPreferredSize and
		// padded by 20 and 40, so 300x200 becomes 320x240.
		try {
			pack();
		} catch (Exception ignored) {
		}
		Dimension prefsz = getPreferredSize();
		AwtUtil.setupWindow(this, prefsz.width + 20, prefsz.height + 40,
			4);
	}

	public void goneAway() {
		if (isDirty()) {
			currencyTable.fireCurrencyTableModified();
		}
		currencyModel.goneAway();
	}

	private void editButtonPressed() {
		CurrencyType curr = getSelectedCurrency();
		if (curr == null) {
			getToolkit().beep();
			return;
		}

		// The dirty flag is set before the history window opens, whether or not anything is
		// changed there.
		if (mdGUI != null && curr.getTable().getBaseType() != curr) {
			CurrHistoryWindow chw = new CurrHistoryWindow(currencyTable, curr,
				mdGUI, _parent);
			setDirty(true);
			chw.setVisible(true);
		} else {
			CurrInfoPanel cip = new CurrInfoPanel(main, curr);
			// A return value of 2 leaves without saving; any other result saves the panel's values
			// into curr.
			if (2 == GenericDialog.showDialog
				(resources.getString("edit_currency_win_title"),
					cip, 3, this, resources)) {
				return;
			}
			cip.saveCurrency();
		}
	}

	private void newButtonPressed() {
		// The new currency is bound to this table and stamped with today's stripped date; it is
		// saved only when the dialog does not return 2, after which it is selected and scrolled
		// into view.
		CurrencyType curr =
			new CurrencyType
				(-1, "", "", 1.0, 2, "", "", "",
					Util.getStrippedDateInt(), 0, currencyTable);
		CurrInfoPanel cip = new CurrInfoPanel(main, curr);

		if (2 == GenericDialog.showDialog
			(resources.getString("new_currency_win_title"),
				cip, 3, this, resources)) {
			return;
		}
		cip.saveCurrency();
		currencyList.setSelectedValue(curr, true);
	}

	public CurrencyType getSelectedCurrency() {
		return (CurrencyType) currencyList.getSelectedValue();
	}

	private void setBaseButtonPressed() {
		CurrencyType curr = getSelectedCurrency();
		if (curr == null) {
			getToolkit().beep();
			return;
		}
		currencyTable.setBaseType(curr);
		setDirty(true);
		setBaseLabel();
	}

	private void setBaseLabel() {
		baseLabel.setText(resources.getString("base_currency") + ": "
			+ currencyTable.getBaseType().toString());
	}

	private void delButtonPressed() {
		Object[] selectedObjs = currencyList.getSelectedValues();

		// Taken before any removal so the same row position can be reselected afterwards.
		int oldSelectedIdx = currencyList.getSelectedIndex();

		if (selectedObjs == null || selectedObjs.length == 0) {
			getToolkit().beep();
			return;
		}

		boolean currencyDeleted = false;

		for (int i = 0; selectedObjs != null && i < selectedObjs.length; i++) {
			CurrencyType curr = (CurrencyType) selectedObjs[i];
			if (curr == null) {
				continue;
			}
			// The base currency and currencies used in the current account's tree are reported and
			// skipped; the rest of the selection is still processed.
			if (curr == currencyTable.getBaseType()) {
				JOptionPane.showMessageDialog(null,
					resources.getString("cannot_remove_currency2")
						+ ":\n  " + curr.getName(),
					resources.getString("error"),
					JOptionPane.ERROR_MESSAGE);
			} else if (accountHasCurrency(main.getCurrentAccount(), curr)) {
				JOptionPane.showMessageDialog(null,
					resources.getString("cannot_remove_currency1")
						+ ":\n  " + curr.getName(),
					resources.getString("error"),
					JOptionPane.ERROR_MESSAGE);
			} else {
				currencyTable.removeCurrencyType(curr);
				currencyDeleted = true;
			}
		}

		if (currencyDeleted) {
			setDirty(true);
			// With five rows and index 3 selected, deleting one leaves four rows and row 3 is
			// reselected; had index 4 been selected, the selection is cleared.
			if (oldSelectedIdx >= 0 && oldSelectedIdx < currencyModel.getSize()) {
				currencyList.setSelectedIndex(oldSelectedIdx);
			} else {
				currencyList.setSelectedIndices(new int[]{});
			}
			currencyList.validate();
			currencyList.repaint();
		}
	}

	private boolean accountHasCurrency(Account acct, CurrencyType curr) {
		if (acct == null) {
			return false;
		}
		// search the subaccounts recursively
		for (int i = 0; i < acct.getSubAccountCount(); i++) {
			Account subAcct = acct.getSubAccount(i);
			if (subAcct.getCurrencyType() == curr) {
				return true;
			} else {
				boolean val = accountHasCurrency(subAcct, curr);
				if (val) {
					return true;
				}
			}
		}
		return false;
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		// Sources other than these five buttons are ignored.
		if (src == doneButton)
			goAway();
		else if (src == editButton)
			editButtonPressed();
		else if (src == newButton)
			newButtonPressed();
		else if (src == delButton)
			delButtonPressed();
		else if (src == setBaseButton)
			setBaseButtonPressed();
	}

	private void setDirty(boolean b) {
		dirty = b;
	}

	private boolean isDirty() {
		return dirty;
	}
}

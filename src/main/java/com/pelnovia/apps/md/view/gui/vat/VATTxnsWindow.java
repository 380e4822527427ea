/*
 * Builds a dialog in which the user picks an account and, in a VATTxnTableModel table, edits the
 * VAT rate and VAT account of that account's splits that qualify for VAT. Choosing an account
 * passes it to the model, which replaces its row search. The rate and VAT-account columns get
 * single-click editors whose values go to the model's setValueAt. OK closes the dialog, and
 * goneAway releases the model and both account choosers before the superclass cleanup.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class VATTxnsWindow extends SecondaryDialog implements OKButtonListener {

	private JTable mainTable;
	private VATTxnTableModel tableModel;
	private JRateField rateField;
	private AccountChoice vatCatChoice;
	private AccountChoice acctChoice;

	public VATTxnsWindow(PelnoviaGUI mdGUI, Frame parent, RootAccount rootAccount) {
		super(mdGUI, parent, mdGUI.getStr("vat_txns_editor"), false);
		this.tableModel = new VATTxnTableModel(mdGUI, rootAccount);
		JPanel p = new JPanel(new GridBagLayout());

		// Source account list: every type is enabled first, then expense and income stay on while
		// security, liability and root accounts are turned off.
		this.acctChoice = new AccountChoice(rootAccount, mdGUI);
		this.acctChoice.showAllAccountTypes();
		this.acctChoice.setShowExpenseAccounts(true);
		this.acctChoice.setShowIncomeAccounts(true);
		this.acctChoice.setShowSecurityAccounts(false);
		this.acctChoice.setShowLiabilityAccounts(false);
		this.acctChoice.setShowRootAccounts(false);
		this.acctChoice.selectDefaultAccount();

		this.vatCatChoice = new AccountChoice(rootAccount, mdGUI);
		this.vatCatChoice.setShowExpenseAccounts(true);
		this.vatCatChoice.setShowLiabilityAccounts(true);
		this.vatCatChoice.setCompactMode(true);

		// Blank is allowed so the user can clear a rate, which the model treats as removing the
		// VAT split.
		this.rateField = new JRateField(12, this.prefs.getDecimalChar());
		this.rateField.setDefaultValue(0.0D);
		this.rateField.setAllowBlank(true);

		this.mainTable = new JTable(this.tableModel);
		this.mainTable.setShowHorizontalLines(true);
		this.mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
		this.mainTable.setRowSelectionAllowed(true);
		this.mainTable.setColumnSelectionAllowed(false);
		this.mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		TableColumnModel columns = this.mainTable.getColumnModel();
		// 3 and 7 are VATRATE_COLUMN and TAX_CATEGORY_COLUMN; each editor is attached only if the
		// model displays that column.
		int rateColumn = this.tableModel.getColumnIndex(3);
		if (rateColumn >= 0) {
			TableColumn column = columns.getColumn(rateColumn);
			DefaultCellEditor amountEditor = new DefaultCellEditor(this.rateField);
			amountEditor.setClickCountToStart(1);
			column.setCellEditor(amountEditor);
		}
		int vatAcctColumn = this.tableModel.getColumnIndex(7);
		if (vatAcctColumn >= 0) {
			TableColumn column = columns.getColumn(vatAcctColumn);
			// The chooser's selected Account becomes the value passed to setValueAt, which ignores
			// anything that is not an Account.
			DefaultCellEditor categoryEditor = new DefaultCellEditor(this.vatCatChoice);
			categoryEditor.setClickCountToStart(1);
			column.setCellEditor(categoryEditor);
		}
		p.add(new JTextPanel(mdGUI.getStr("vat_txns_exp")), AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 1, 1, true, true));
		p.add(this.acctChoice, AwtUtil.getConstraints(0, 1, 1.0F, 0.0F, 1, 1, false, false, 4, 4, 4, 4));
		// Only the table row has vertical weight, so extra dialog height goes to the table.
		p.add(new JScrollPane(this.mainTable), AwtUtil.getConstraints(0, 2, 1.0F, 1.0F, 1, 1, true, true));
		p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), AwtUtil.getConstraints(0, 3, 1.0F, 0.0F, 1, 1, true, false));
		p.setBorder(new EmptyBorder(10, 10, 10, 10));

		getContentPane().add(p);
		setRememberSizeLocationKeys("gui.vattxns_size", "gui.vattxns_location", new Dimension(600, 550));
		this.mainTable.sizeColumnsToFit(-1);

		// The chooser already holds its default selection, so selectionUpdated is also called
		// directly afterwards to fill the table with that account on open.
		this.acctChoice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				VATTxnsWindow.this.selectionUpdated();
			}
		});
		selectionUpdated();
	}

	private void selectionUpdated() {
		this.tableModel.setAccount(this.acctChoice.getSelectedAccount());
	}

	@Override
	public void buttonPressed(int buttonNum) {
		if (buttonNum == OKButtonPanel.ANSWER_OK) {
			goAway();
		}
	}

	/**
	 * Releases the model's list model and both choosers, then lets the dialog finish its own
	 * cleanup.
	 */
	@Override
	public void goneAway() {
		this.tableModel.disconnect();
		this.acctChoice.goneAway();
		this.vatCatChoice.goneAway();

		super.goneAway();
	}
}

/*
 * A dialog that lists the root account's budgets and lets the user create, edit, duplicate, print
 * or delete them. The list model is filled from the root's BudgetList and kept in step by
 * registering the window as a listener on it; goneAway unregisters it. Edits go through the static
 * editBudget, which works on a clone inside a dialog and writes back only on OK, so new and
 * duplicated budgets reach the BudgetList only after OK. Printing and clipboard copy build a
 * six-column Report from a BudgetInfoPanel's table, with column weights taken from measured text
 * widths.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.BudgetListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.GenericDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.RecordRow;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

/**
 * Handles its own buttons' actions and the BudgetList change callbacks; a double click on a list
 * entry acts like Edit.
 */
public class BudgetListWindow extends SecondaryDialog implements ActionListener, BudgetListener {
	
	/**
	 * Holds Budget objects from budgetListModel; it is still null during the first rebuild, which
	 * rebuildBudgetList checks for.
	 */
	private JList budgetList;
	
	private RootAccount root;
		
	private BudgetList budgets;
	
	private DefaultListModel budgetListModel;
	
	private JButton doneButton;
	private JButton editButton;
	private JButton copyButton;
	private JButton newButton;
	private JButton delButton;
	private JButton printButton;
	
	public BudgetListWindow(PelnoviaGUI mdGUI, JFrame parent, RootAccount root) {
		super(mdGUI, parent, mdGUI.getStr("budget_list_win_title"), false);
		this.root = root;
		budgets = root.getBudgetList();
		// Sorting happens before the model is filled, so the initial list order follows the sorted
		// order.
		budgets.sortBudgets();
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		
		editButton = new JButton(mdGUI.getStr("edit..."));
		copyButton = new JButton(mdGUI.getStr("make_duplicate")+"...");
		delButton = new JButton(mdGUI.getStr("delete")+"...");
		newButton = new JButton(mdGUI.getStr("new..."));
		doneButton = new JButton(mdGUI.getStr("done"));
		printButton = new JButton(mdGUI.getStr("report_print"));
		
		budgetListModel = new DefaultListModel();
		// The model is filled before the JList exists, so this rebuild skips the selection
		// restore.
		rebuildBudgetList();
		budgetList = new JList(budgetListModel);

		// Registered only after the initial fill; from here on the callbacks below rebuild or
		// patch the model.
		budgets.addListener(this);
		
		p.add(new JScrollPane(budgetList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), 
				AwtUtil.getConstraints(0, 1, 1, 1, 1, 10, true, true));
		
		// An empty 110-pixel strut under the list keeps column 0 at least that wide.
		p.add(Box.createHorizontalStrut(110), GridC.getc().xy(0, 2));
		
		// Buttons stack in column 2 from row 1: New 1, Edit 2, Duplicate 3, Print 4, Delete 5, a
		// 20-pixel vertical gap 6, Done 7.
		int y = 1;
		// A 10-pixel gap in column 1 separates the list from the button column.
		p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, 0, 0, 1, 1, false, false));
		p.add(newButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(editButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(copyButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(printButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(delButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(2, y++, 0, 1, 1, 1, true, true));
		p.add(doneButton, AwtUtil.getConstraints(2, y, 0, 0, 1, 1, true, true));
				
		getContentPane().add(p);
		
		budgetList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2)
					editButtonPressed();
			}
		});
		
		doneButton.addActionListener(this);
		editButton.addActionListener(this);
		copyButton.addActionListener(this);
		newButton.addActionListener(this);
		delButton.addActionListener(this);
		printButton.addActionListener(this);
		
		// Any exception from pack is swallowed; the preferred size is read afterwards either way.
		try {
			pack();
		} catch (Exception e) {}
		Dimension prefsz = this.getPreferredSize();
		// The size passed with the two preference keys is the packed preferred size enlarged by 20
		// pixels wide and 40 tall, e.g. 300x200 becomes 320x240.
		setRememberSizeLocationKeys("gui.budget_list_size", "gui.budget_list_location", new Dimension(prefsz.width+20,prefsz.height+40));
		
	}
	
	public void goneAway() {
		// Stops the BudgetList from calling back into this window.
		budgets.removeListener(this);
	}
			
	/**
	 * Returns false on Cancel, leaving budget untouched; on OK saveBudget writes the panel's edits
	 * into the clone, then setBudgetInfo copies the clone into budget and true is returned.
	 */
	public static boolean editBudget(final PelnoviaGUI mdGui, final RootAccount rootAccount, final Component parent, Budget budget) {
		Budget clonedBudget = budget.cloneBudget();
		final BudgetInfoPanel bip = new BudgetInfoPanel(mdGui, rootAccount, clonedBudget);
		// Captured once from parent; the Print and Copy buttons use it only to measure text widths
		// for the report.
		final Graphics2D graphics = (Graphics2D)parent.getGraphics();
		JButton printButton = new JButton(mdGui.getStr("report_print"));
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doPrintBudget(bip, mdGui, graphics);
			}
		});
		JButton copyButton = new JButton(mdGui.getStr("copy_to_clipboard"));
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doCopyBudgetToClipboard(bip, mdGui, graphics);
			}
		});

		// Print and Copy appear as extra buttons and act on the panel while the dialog stays open.
		if (GenericDialog.showDialog(mdGui.getStr("edit_budget_win_title"), bip, GenericDialog.QUESTION_OK_CANCEL, parent, mdGui.getResources(), new JButton[] { printButton, copyButton }) == GenericDialog.ANSWER_CANCEL)
			return false;
		bip.saveBudget();
		budget.setBudgetInfo(clonedBudget);
		return true;
	}
	
	private static void doPrintBudget(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
		// Any failure is printed and shown to the user; nothing propagates to the caller.
		try {
			ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
			GraphReportUtil.printReport(mdGUI, viewer, false, true);
		} catch (Exception e) {
			e.printStackTrace();
			mdGUI.showErrorMessage(e);
		}
	}
	
	private static void doCopyBudgetToClipboard(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
		try {
			ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
			GraphReportUtil.copyReport(mdGUI, viewer);
		} catch (Exception e) {
			e.printStackTrace();
			mdGUI.showErrorMessage(e);
		}
	}

	/**
	 * Each column weight starts at its header's pixel width and grows to the widest cell text,
	 * e.g. a 40-pixel header with cells of 35 and 52 pixels gives a weight of 52.
	 */
	private static ReportViewer generateBudgetReport(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
		// Chooses between the full account path and the plain account name for the category
		// column; defaults to the full path.
		boolean fullName = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
		JTable table = bip.getBudgetTable();
		Budget budget = bip.getBudget();
		Report rpt = new Report(new String[] { 
				mdGUI.getStr("amount"),
				"    ",
				mdGUI.getStr("category"), 
				mdGUI.getStr("bdgti_interval"),
				mdGUI.getStr("graph_begindate"),
				mdGUI.getStr("graph_enddate") });
		rpt.setTitle(budget.getName());
		int[] widths = new int[6];
		FontMetrics fm = graphics.getFontMetrics(); 
		for (int column = 0; column < 6; column++) {
			widths[column] = measureStringWidth(rpt.getColumnName(column), graphics, fm);
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			String[] cellText = new String[6];
			cellText[0] = (String) table.getValueAt(row, 0);
			cellText[1] = (String) table.getValueAt(row, 1);
			// The table's third column holds Account objects here; the name form follows the
			// fullName preference.
			cellText[2] = fullName ? ((Account) table.getValueAt(row, 2)).getFullAccountName() : ((Account) table.getValueAt(row, 2)).getAccountName();
			cellText[3] = (String) table.getValueAt(row, 3);
			cellText[4] = (String) table.getValueAt(row, 4);
			cellText[5] = (String) table.getValueAt(row, 5);
			for (int column = 0; column < 6; column++) {
				widths[column] = Math.max(widths[column], measureStringWidth(cellText[column], graphics, fm));
			}
			RecordRow rowDef = new RecordRow(cellText, new byte[] { 2, 4, 1, 4, 4, 4 }, new byte[] { 1, 5, 1, 1, 1, 1 }, null, null);
			rpt.addRow(rowDef);
		}
		for (int column = 0; column < 6; column++) {
			rpt.setColumnWeight(column, widths[column]);
		}
		ReportViewer viewer = new ReportViewer(mdGUI);
		viewer.setReport(rpt, null, null);
		return viewer;
	}

	private static int measureStringWidth(String text, Graphics2D graphics, FontMetrics fm) {
		// The floating-point width is truncated to an int.
		return (int) fm.getStringBounds(text, graphics).getWidth(); 
	}
	
	private void printButtonPressed() {
		Budget budget = this.getSelectedBudget();
		if(budget==null)
			{ getToolkit().beep(); return; }
		// Print builds a fresh panel on the stored budget itself, not on a clone, since nothing is
		// edited.
		BudgetInfoPanel bip = new BudgetInfoPanel(mdGUI, root, budget);
		doPrintBudget(bip, mdGUI, (Graphics2D)this.getGraphics());
	}

	private void copyButtonPressed() {
		Budget budget = this.getSelectedBudget();
		if(budget==null)
			{ getToolkit().beep(); return; }
		// The copy gets the localized "copy of" prefix and a space before the original name;
		// editBudget clones it again, so it changes only on OK.
		Budget clonedBudget = budget.cloneBudget();
		clonedBudget.setName(mdGUI.getStr("copy_of") + " " + budget.getName());
		if (!editBudget(mdGUI, root, this, clonedBudget))
			return;
		// Added to the BudgetList only after OK, then selected and scrolled to if the model
		// contains it.
		budgets.addBudget(clonedBudget);
		budgetList.setSelectedValue(clonedBudget, true);
	}

	
	private void editButtonPressed() {
		Budget budget = this.getSelectedBudget();
		if(budget==null)
			{ getToolkit().beep(); return; }
		if (!editBudget(mdGUI, root, this, budget))
			return;
		budgetList.setSelectedValue(budget, true);
	}
	
	
	private void newButtonPressed() {
		// A fresh budget tied to root, with the default name; it is discarded unless the edit
		// dialog ends with OK.
		Budget newBudget = new Budget(null, root);
		newBudget.setName(mdGUI.getStr("default_new_budget_name"));
		if (!editBudget(mdGUI, root, this, newBudget))
			return;
		budgets.addBudget(newBudget);
		budgetList.setSelectedValue(newBudget, true);		
	}
	
	public Budget getSelectedBudget() {
		return (Budget)budgetList.getSelectedValue();
	}
	
	private void delButtonPressed() {
		Budget budget = this.getSelectedBudget();
		if(budget==null)
			{ getToolkit().beep(); return; }
		// The model is not touched here; the entry disappears through the budgetRemoved callback.
		if(!mdGUI.askQuestion(mdGUI.getStr("delete_budget_q")))
			return;
		budgets.removeBudget(budget);
	}
	
	public void actionPerformed(ActionEvent evt) {
		// Dispatches by comparing the event source with each button; unknown sources are ignored.
		Object src = evt.getSource();
		
		if(src==doneButton)
			goAway();
		else if(src==editButton)
			editButtonPressed();
		else if(src==copyButton)
			copyButtonPressed();
		else if(src==newButton)
			newButtonPressed();
		else if(src==delButton)
			delButtonPressed();
		else if(src==printButton)
			printButtonPressed();
	}

	
	private void rebuildBudgetList() {
		// Keeps the selection across a rebuild: the selected value is saved, the model cleared and
		// refilled, skipping null budgets, and the value reselected only if it is still present.
		Object selVal = budgetList==null ? null : budgetList.getSelectedValue();
		budgetListModel.removeAllElements();
		for(int i=0; i<budgets.getBudgetCount(); i++) {
			Budget b = budgets.getBudget(i);
			if(b==null) continue;
			budgetListModel.addElement(b);
		}
		if(selVal!=null && budgetList!=null && budgetListModel.contains(selVal))
			budgetList.setSelectedValue(selVal, true);
	}
	
	
	public void budgetListModified(BudgetList budgetList) {
		// Any list-wide change triggers a full rebuild.
		rebuildBudgetList();
	}

	
	public void budgetAdded(Budget budget) {
		// Full rebuild rather than an insert, which also keeps the selection.
		rebuildBudgetList();
	}

	
	/**
	 * Budgets not shown in the model are ignored. The removal shifts later entries down, so the
	 * entry that followed the removed one is selected at idx, if there is one.
	 */
	public void budgetRemoved(Budget budget) {
		int idx = budgetListModel.indexOf(budget);
		if(idx<0) return;
		// The removed element is non-null here since it came from indexOf; selection moves only if
		// an entry now sits at idx.
		if(budgetListModel.remove(idx)!=null && idx<budgetListModel.getSize()) {
			budgetList.setSelectedIndex(idx);
		}
	}

	
	public void budgetModified(Budget budget) {
		int idx = budgetListModel.indexOf(budget);
		if(idx<0) return;
		// Setting the same object back makes the model fire a contents-changed event, so the JList
		// repaints the entry, e.g. after a rename.
		budgetListModel.set(idx, budget);
	}
	
}

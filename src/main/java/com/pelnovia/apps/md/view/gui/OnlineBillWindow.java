/*
 * A modal dialog that lists an account's online bill payments and lets the user add new ones. The
 * list model is built from the account's bill-pay payments and drawn by one shared renderer. The
 * New button opens a payment window, then submits the result through the online manager and
 * refreshes the model. The Done button hides the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class OnlineBillWindow extends JDialog
	implements ActionListener {

	private Account account;
	private PelnoviaGUI mdGUI;
	private OnlineManager olManager;

	private OnlinePmtListModel pmtListModel;
	private JList pmtList;
	private JButton doneButton;
	private JButton newButton;
	private JButton deleteButton;
	private JButton editButton;
	
	/**
	 * One instance paints every row. getListCellRendererComponent stores the row's payment and
	 * selection state, then the list calls setBounds and paint, which read that stored state.
	 */
	private class OnlineBillRenderer extends Component
		implements ListCellRenderer {
		private OnlinePayment pmt;
		private boolean isSelected;
		private boolean isFocused;
		private FontMetrics fm;
		private int dateWidth;
		private char dec, otherDec;
		private int maxDescent;

		private int x, y, w, h;

		public Dimension getPreferredSize() {
			return new Dimension(50, 20);
		}

		/**
		 * Only the size is used to fill each row; paint draws relative to 0,0 except for the text
		 * x offset.
		 */
		public void setBounds(int xx, int yy, int ww, int hh) {
			x = xx;
			y = yy;
			w = ww;
			h = hh;
		}

		public void paint(Graphics g) {
			// Font metrics are cached on the first paint, so later font changes are not picked up.
			if (fm == null) {
				fm = g.getFontMetrics();
				maxDescent = fm.getMaxDescent();
			}

			Color bg = Color.white;
			if (isSelected)
				bg = Color.lightGray;
			Color fg = Color.black;

			g.setColor(bg);
			g.fillRect(0, 0, w, h);
			g.setColor(fg);
			// The baseline sits maxDescent above the bottom so descenders stay inside the row. For
			// example, with h of 20 and a descent of 4 the text is drawn at y 16.
			int ypos = h - maxDescent;
			g.drawString(pmt.getPayeeName(), x, ypos);

			// The stored amount is parsed with '.' as its separator, then formatted with the
			// user's preferred decimal character.
			long amt = account.getCurrencyType().parse(pmt.getAmount(), '.');
			String amtStr = account.getCurrencyType().format(amt, dec);
			int amtWidth = fm.stringWidth(amtStr);

			g.setColor(bg);
			// A background strip 10 px wider than the amount is painted over any payee name
			// running beneath it. For example, with w of 300 and amtWidth of 40 it covers 250 to
			// 300, and the text starts 3 px from the right edge, at x + 257.
			g.fillRect(w - (amtWidth + 10), 0, amtWidth + 10, h);
			g.setColor(fg);
			g.drawString(
				amtStr,
				x + w - (amtWidth + 3),
				h - maxDescent);

			g.setColor(Color.lightGray);
			g.drawLine(0, h - 1, w, h - 1);
		}

		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {
			pmt = (OnlinePayment) value;
			this.isSelected = isSelected;
			isFocused = cellHasFocus;

			return this;
		}

		OnlineBillRenderer() {
			pmt = null;
			isSelected = isFocused = false;
			fm = null;
			x = y = w = h = 0;

			// This reads the outer mdGUI field, so the renderer must be created after the dialog's
			// constructor assigns it.
			dec = mdGUI.getMain().getPreferences().getDecimalChar();
			otherDec = (dec == '.') ? ',' : '.';
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == doneButton)
			finishUp();
		else if (source == editButton)
			System.err.println("need to edit!");
		else if (source == newButton)
			newPayment();
		else if (source == deleteButton)
			System.err.println("need to delete!");
	}

	private void newPayment() {
		OnlinePaymentWindow opw =
		new OnlinePaymentWindow(mdGUI, account, olManager);
		opw.setVisible(true);
		if (opw.getWasCancelled())
			return;
		try {
			// If getPayment or the submit throws, the message is shown and the list is left
			// unrefreshed.
			OnlinePayment opmt = opw.getPayment();

			// The payment carries its own payee (list id or full details), so no payee object is
			// passed.
			olManager.submitNewPayment(account, opmt, null);
			pmtListModel.refresh();
		} catch (Exception e) {
			mdGUI.showErrorMessage(String.valueOf(e));
		}
	}

	private void finishUp() {
		setVisible(false);
	}

	OnlineBillWindow(
		PelnoviaGUI mdGUI,
		Account acct,
		OnlineManager onMgr) {

		// The final true makes the dialog modal over the top-level frame.
		super(
			mdGUI.getTopLevelFrame(),
			mdGUI.getStr("online_bills_title"),
			true);

		olManager = onMgr;
		this.mdGUI = mdGUI;
		this.account = acct;

		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(new EmptyBorder(15, 15, 15, 15));

		pmtListModel = new OnlinePmtListModel(account.getBillPayFI().getPayments());
		pmtList = new JList(pmtListModel);
		pmtList.setCellRenderer(new OnlineBillRenderer());

		editButton = new JButton(mdGUI.getStr("edit"));
		newButton = new JButton(mdGUI.getStr("new"));
		deleteButton = new JButton(mdGUI.getStr("delete"));
		doneButton = new JButton(mdGUI.getStr("done"));

		main.add(
			new JScrollPane(pmtList),
			AwtUtil.getConstraints(0, 0, 1F, 1F, 1, 5, true, true));
		main.add(newButton,
			AwtUtil.getConstraints(1, 0, 0F, 0F, 1, 1, true, true));
		main.add(editButton,
			AwtUtil.getConstraints(1, 1, 0F, 0F, 1, 1, true, true));
		main.add(deleteButton,
			AwtUtil.getConstraints(1, 2, 0F, 0F, 1, 1, true, true));
		// This blank label takes all the vertical slack in column 1, which pushes Done to the
		// bottom while the list spans all five rows at its left.
		main.add(new JLabel(" "),
			AwtUtil.getConstraints(1, 3, 0F, 1F, 1, 1, true, true));
		main.add(doneButton,
			AwtUtil.getConstraints(1, 4, 0F, 0F, 1, 1, true, true));

		doneButton.addActionListener(this);
		editButton.addActionListener(this);
		newButton.addActionListener(this);
		deleteButton.addActionListener(this);

		getContentPane().add(main);
		setSize(450, 350);
		AwtUtil.setWindowPosition(this, mdGUI.getTopLevelFrame());
	}

}

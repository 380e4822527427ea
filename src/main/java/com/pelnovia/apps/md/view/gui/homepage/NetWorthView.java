/*
 * Totals the current balances of active accounts under the root, leaving out income, expense and
 * root balances, converts each to the base currency, and shows the sum in a home-page panel linked
 * to the net worth report. The outer class creates one ViewPanel on demand and passes setActive
 * and refresh to it. While active, the panel listens for account and currency-table changes and
 * recomputes the whole total on each. The decimal character is read when a panel is built and kept
 * in a field of the outer class.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JLinkLabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The net worth view.
 *
 */
public class NetWorthView implements HomePageView 
{

	public static final String		ID = "internal.networth"; //$NON-NLS-1$
	
	protected PelnoviaGUI			mdGUI;
	private ViewPanel				view = null;
	private boolean					active = false;
	private NetWorthView			thisView;
	/**
	 * Stays '.' until a ViewPanel constructor replaces it with the preference value.
	 */
	private char					dec = '.';

	public NetWorthView(PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
		thisView = this;
	}
	
	public String getID() 
	{
		return ID;
	}
	
	public String toString()
	{
		return mdGUI.getStr("net_worth"); //$NON-NLS-1$
	}
	
	public JComponent getGUIView(RootAccount rootAccount)
	{
		// use simple test to see if we need to enter synchronized block
		if(view != null) {
			return view;
		}
		// The second null check inside the lock stops a caller that waited from building a second
		// panel.
		synchronized(this) {
			if(view == null) {
				view = new ViewPanel(rootAccount);
			}
			return view;
		}
	}
	
	public void setActive(boolean active)
	{
		// The flag is kept even with no panel, so a panel built later activates itself in its
		// constructor.
		this.active = active;
		if(view != null) {
			if(active) {
				view.activate();
			} else {
				view.deactivate();
			}
		}
	}
	
	public void refresh() 
	{
		if(view != null) {
			view.refresh();
		}
	}
	
	public synchronized void reset()
	{
		setActive(false);
		view = null;
	}
	
	/** ViewPanel is the inner panel that is shown in the Net Worth view. **/
	private class ViewPanel extends JPanel implements AccountListener, CurrencyListener {
		
		private static final String REPORT_URL = "pelnovia:showreport:NetWorthReport"; //$NON-NLS-1$
		private RootAccount rootAccount;
		JLinkLabel valueLabel=null;
		CurrencyType baseCurr;
		/**
		 * Running total as a long in base-currency units, zeroed by refresh before each walk.
		 */
		private long netWorth = 0;
		
		ViewPanel(RootAccount rootAccount) {
			super(new GridBagLayout());
			this.rootAccount = rootAccount;
			setBorder(PelnoviaLAF.homePageBorder);
			setOpaque(false);
			
			dec = mdGUI.getMain().getPreferences().getDecimalChar();
			
			Font font = getFont();
			font = new Font(font.getName(), Font.BOLD, font.getSize()+2);
			
			// Both the title and the amount carry the report link and send clicks to the main
			// application's link listener.
			JLinkLabel headerLabel = new JLinkLabel(mdGUI.getStr("net_worth"), REPORT_URL, SwingConstants.LEFT); //$NON-NLS-1$
			headerLabel.setFont(font);
			headerLabel.setForeground(Color.black);
			headerLabel.addLinkListener(mdGUI.getMain());
			valueLabel = new JLinkLabel(" ", REPORT_URL, SwingConstants.RIGHT);
			valueLabel.setFont(font);
			valueLabel.addLinkListener(mdGUI.getMain());
			add(headerLabel, AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 1, 1, true, true));
			add(valueLabel, AwtUtil.getConstraints(1, 0, 0.0F, 0.0F, 1, 1, true, true));
			add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(0, 1, 0.0F, 1.0F, 1, 1, false, false));
			if(active) {
				activate();
			}
		}
		
		private void getAccountBalance(Account acct) {
			// don't record inactive accounts
			if(acct.getAccountOrParentIsInactive()) {
				return;
			}
			// skip the balances of expense and income categories and the root
			int acctType = acct.getAccountType();
			// Root, expense and income accounts add nothing themselves, but their subaccounts are
			// still walked below.
			if(acctType != Account.ACCOUNT_TYPE_EXPENSE
					&& acctType != Account.ACCOUNT_TYPE_INCOME
					&& acctType != Account.ACCOUNT_TYPE_ROOT) {
				CurrencyType fromCurr = acct.getCurrencyType();
				long balance = acct.getCurrentBalance();
				// Each balance is converted to the base currency before it is added, so accounts
				// in different currencies can be summed.
				long newBalance = CurrencyTable.convertValue(balance, fromCurr, baseCurr);
				netWorth += newBalance;
			}

			// process the subaccounts too
			int count = acct.getSubAccountCount();
			Account subacct;
			// Subaccounts are visited from last to first; the order does not change the sum.
			for(int ii=count-1; ii>=0; ii--) {
				subacct = acct.getSubAccount(ii);
				getAccountBalance(subacct);
			}
		}
		
		void activate() {
			rootAccount.addAccountListener(this);
			rootAccount.getCurrencyTable().addCurrencyListener(this);
			refresh();
		}
		void deactivate() {
			rootAccount.removeAccountListener(this);
			rootAccount.getCurrencyTable().removeCurrencyListener(this);
		}
		
		void refresh() {
			if (mdGUI.getSuspendRefreshes())
				return;

			// Zeroing the total and re-reading the base currency lets a change of base currency
			// show on the next refresh.
			netWorth = 0;
			baseCurr = rootAccount.getCurrencyTable().getBaseType();
			
			// walk through all the accounts adding up balances
			getAccountBalance(rootAccount);
			valueLabel.setText(baseCurr.formatFancy(netWorth, dec));
			// Balances of 500 and -800 sum to -300, which is shown in red; zero or more is shown
			// in black.
			valueLabel.setForeground(netWorth<0 ? Color.red : Color.black);
			repaint();
		}

		/**
		 * @see com.pelnovia.apps.md.model.CurrencyListener#currencyTableModified(com.pelnovia.apps.md.model.CurrencyTable)
		 */
		public void currencyTableModified(CurrencyTable ctable) {
			refresh();
		}

		public void accountBalanceChanged(Account acct) {
			refresh();
		}

		public void accountDeleted(Account pacct, Account cacct) {
			refresh();
		}

		/**
		 * Only balance changes, additions and deletions trigger a recompute.
		 */
		public void accountModified(Account acct)
		{
			// we don't need to do anything when an account is modified
		}

		public void accountAdded(Account pacct, Account nacct) {
			refresh();
		}
	}
}

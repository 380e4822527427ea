/*
 * Shows a home-page list of exchange rates for each visible currency that is not a security and
 * whose rate is not 1.0, with a header link that opens the currency editor and a "1/x" link that
 * flips every rate and saves that choice in preferences. The outer class builds one ViewPanel on
 * demand and forwards setActive and refresh to it. While active, the panel listens to the currency
 * table and rebuilds all its rows on each change. Clicking a currency's name or rate opens that
 * currency for editing.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.StringUtils;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The exchange rate view.
 *
 */
public class ExchangeRateView implements HomePageView 
{

	private PelnoviaGUI			mdGUI;
	private ViewPanel				view = null;
	private boolean					active = false;
	private HomePageView			thisView;
	
	public ExchangeRateView(PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
		thisView = this;
	}
	
	public String getID() 
	{
		return "internal.exch_rates"; //$NON-NLS-1$
	}
	
	public String toString()
	{
		return mdGUI.getStr("home_exchangerates"); //$NON-NLS-1$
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
	
	/** ViewPanel is the inner panel that is shown in the Exchange Rates view. **/
	private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {
		
		private RootAccount rootAccount;
		private boolean invertCurrencies = false;
		
		/**
		 * The header links carry these strings as their link objects and linkActivated compares
		 * against them; currency rows carry the CurrencyType itself instead.
		 */
		private static final String		INVERT_CURRENCIES = "IC";
		private static final String		EDIT_RATES = "ER";
		private JPanel					listPanel;
		private JLinkLabel				headerLabel;
		
		ViewPanel(RootAccount rootAccount) {
			this.rootAccount = rootAccount;
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			setOpaque(false);
			setBorder(PelnoviaLAF.homePageBorder);
			
			Font font = getFont();
			font = new Font(font.getName(), Font.BOLD, font.getSize()+2);
			
			// The inverted display starts from the saved preference, false when none is stored.
			invertCurrencies = mdGUI.getMain().getPreferences().getBoolSetting("gui.home.invert_rates", false); //$NON-NLS-1$
			
			JPanel headerPanel = new JPanel(new GridBagLayout());
			headerPanel.setOpaque(false);
			// The header text is a placeholder until refresh sets it from the view's toString.
			headerLabel = new JLinkLabel(" ", EDIT_RATES, SwingConstants.LEFT); 
			JLinkLabel invertLabel = new JLinkLabel("1/x", INVERT_CURRENCIES, SwingConstants.RIGHT); 
			
			listPanel = new JPanel(gridbag);
			
			headerLabel.setFont(font);
			
			headerLabel.addLinkListener(this);
			invertLabel.addLinkListener(this);
			
			add(headerPanel, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true));
			headerPanel.add(headerLabel, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
			headerPanel.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(1, 0, 1.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
			headerPanel.add(invertLabel, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
			add(listPanel, AwtUtil.getConstraints(0, 1, 1.0F, 0.0F, 1, 1, true, true));
			// The strut in row 2 takes all extra height (weight 1.0), which keeps the header and
			// list at the top.
			add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0, 2, 0.0F, 1.0F, 1, 1, false, false));
			listPanel.setOpaque(false);
			if(active) {
				activate();
			}
		}
		
		void activate() {
			rootAccount.getCurrencyTable().addCurrencyListener(this);
			refresh();
		}
		void deactivate() {
			rootAccount.getCurrencyTable().removeCurrencyListener(this);
		}
		
		void refresh() {
			if (mdGUI.getSuspendRefreshes())
				return;

			// Old rows are removed before the table check, so a missing currency table leaves an
			// empty list.
			listPanel.removeAll();
			CurrencyTable ct = rootAccount.getCurrencyTable();
			if (ct == null)
				return;

			headerLabel.setText(thisView.toString());

			char dec = mdGUI.getMain().getPreferences().getDecimalChar();

			CurrencyType[] currencies = ct.getAllCurrencies();
			CurrencyType currency = null;

			ct.getBaseType();
			int numCurrencies = 0;
			// numCurrencies counts only rows actually shown, so it is also the grid row (starting
			// at 1) and decides the striping.
			for(int i=0; i<currencies.length; i++) {
				currency = currencies[i];
				// only visible currencies (type 0), not securities
				if(!currency.getHideInUI() && currency.getCurrencyType() == 0) {
					JLinkLabel nameLabel = new JLinkLabel(currency.getName(), currency, SwingConstants.LEFT);
					double rate = currency.getUserRate();
					// A rate of exactly 1.0 gets no row and is not counted.
					if(rate == 1.0) {
						continue;
					}
					if(invertCurrencies) {
						// A zero rate would divide to infinity, so it becomes 0.0000001 and shows
						// as 10,000,000; a rate of 0.8 inverts to 1.25.
						if(rate == 0.0) {
							rate = 0.0000001;
						}
						rate = 1.0/rate;
					}
					numCurrencies++;
					JLinkLabel rateLabel = new JLinkLabel(
							StringUtils.formatShortRate(rate, dec), currency, SwingConstants.RIGHT);

					// Shown rows 2, 4, 6 and so on get the alternate background on both labels.
					if(numCurrencies%2 == 0) {
						nameLabel.setOpaque(true);
						nameLabel.setBackground(mdGUI.getColors().homePageAltBG);

						rateLabel.setOpaque(true);
						rateLabel.setBackground(mdGUI.getColors().homePageAltBG);
					}
					nameLabel.setDrawUnderline(false);
					rateLabel.setDrawUnderline(false);
					
					nameLabel.setBorder(AccountView.nameBorder);
					rateLabel.setBorder(AccountView.amountBorder);

					listPanel.add(nameLabel, GridC.getc().xy(0, numCurrencies).wx(1).fillboth().pady(2));
					listPanel.add(rateLabel, GridC.getc().xy(1, numCurrencies).fillboth().pady(2));
					nameLabel.addLinkListener(this);
					rateLabel.addLinkListener(this);
				} 
			}
			// When every currency was skipped, the whole panel is hidden rather than showing an
			// empty header.
			if(numCurrencies>0) {
				this.setVisible(true);
				validate();
			} else {
				this.setVisible(false);
			}
		}
		
		public void linkActivated(Object link, InputEvent evt) {
			if(link.equals(INVERT_CURRENCIES)) {
				// The new state is saved to preferences before rebuilding, so it survives a later
				// panel being built.
				invertCurrencies = !invertCurrencies;
				mdGUI.getMain().getPreferences().setSetting("gui.home.invert_rates", invertCurrencies); //$NON-NLS-1$
				refresh();
			} else if(link.equals(EDIT_RATES)) {
				// shift to edit exchange rates
				mdGUI.editCurrencies(AwtUtil.getFrame(this));
			} else if(link instanceof CurrencyType) {
				mdGUI.editCurrency((CurrencyType)link);
			}
		}

		/**
		 * @see com.pelnovia.apps.md.model.CurrencyListener#currencyTableModified(com.pelnovia.apps.md.model.CurrencyTable)
		 */
		public void currencyTableModified(CurrencyTable currencyTable) {
			// Called only while the panel is registered with the currency table, that is, between
			// activate and deactivate.
			refresh();
		}
		
	}
}

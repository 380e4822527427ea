/*
 * Shows net worth as a label, a small filled line graph of its history and the latest total, with
 * a popup on the label that picks the last year, the last month by day, or all dates. While active
 * the item listens for account balance changes; each change or period choice sets a flag and
 * queues networthCalculation on the background thread. That job builds chained interval buckets
 * from transactions and starting balances and hands the totals to the event thread through
 * NetWorthState, which sets values and repaints.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountIterator;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.awt.GridC;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** The graphical net-worth dashboard display */
public class NetWorthDashboardItem extends JPanel implements DashboardItem, AccountListener
{

	private PelnoviaGUI mdGUI;
	private RootAccount root;

	private boolean isActive = false;
	private Object calculationLock = new Object();

	private Color lineColor;
	private Color graphColor;
	
	private MDAction thisMonthAction;
	private MDAction thisYearAction;
	private MDAction allTimeAction;

	private NetWorthMeterComponent meterComp;
	private JLabel netWorthLabel;

	private JLabel amtLabel;
	private CurrencyType baseCurrency;
	/**
	 * Net-worth history, oldest first and newest last; null until the first calculation finishes,
	 * and the graph draws only axes then.
	 */
	private long[] values;
	
	private static final int LAST_TWELVE_MONTHS = 0;
	private static final int THIS_MONTH = 1;
	private static final int ALL_DATES = 2;
	
	private Thread backgroundCalcThread = new Thread();
	/**
	 * Starts at the last twelve months; each popup action changes it and then queues a
	 * recalculation.
	 */
	private int timePeriod = LAST_TWELVE_MONTHS;

	// cache the decimal point
	private char dec = '.';

	public NetWorthDashboardItem(PelnoviaGUI mdGUI, RootAccount root) {
		this.mdGUI = mdGUI;
		this.root = root;

		setLayout(new GridBagLayout());
		setOpaque(false);

		netWorthLabel = new ToolbarLabel(" ");

		meterComp = new NetWorthMeterComponent();
		
		amtLabel = new ToolbarLabel("");
		
		thisMonthAction = new MDAction(mdGUI, "this_month", "last_30_days", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				timePeriod = THIS_MONTH;
				recalcNeeded();
			}
		});
		thisYearAction = new MDAction(mdGUI, "this_year", "this_year", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				timePeriod = LAST_TWELVE_MONTHS;
				recalcNeeded();
			}
		});
		allTimeAction = new MDAction(mdGUI, "all_dates", "all_dates", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				timePeriod = ALL_DATES;
				recalcNeeded();
			}
		});
		
		add(new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png")), GridC.getc(0, 0).center().insets(0, 0, 0, 2));
		
		
		add(netWorthLabel, GridC.getc(1, 0).center().fillboth());
		add(meterComp, GridC.getc(2, 0).wxy(1, 1).fillboth());
		add(amtLabel, GridC.getc(3, 0).center());
		
		preferencesUpdated();

		netWorthLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				showPopup();
			}
		});
	}

	private void showPopup() {
		JPopupMenu popup = new JPopupMenu();

		popup.add(thisMonthAction);
		popup.add(thisYearAction);
		popup.add(allTimeAction);

		popup.show(netWorthLabel, 0, netWorthLabel.getHeight());
	}

	
	public void setActive(boolean active) {
		// cache the decimal char
		dec = mdGUI.getPreferences().getDecimalChar();
		if(active == isActive)
			return;

		if(active) {
			root.addAccountListener(this);
			// Activation registers for changes and recomputes, since balances may have changed
			// while inactive; deactivation keeps the last values.
			recalcNeeded();
		} else {
			root.removeAccountListener(this);
		}
		isActive = active;
	}

	public void preferencesUpdated() {
		lineColor = mdGUI.getColors().headerBG.darker();
		graphColor = Color.gray;
		netWorthLabel.setText(mdGUI.getStr("net_worth")+": ");
	}

	/** AccountListener interface */
	public void accountModified(Account account) {		
	}

	/** AccountListener interface */
	public void accountBalanceChanged(Account account) {
		recalcNeeded();
	}

	/** AccountListener interface */
	public void accountDeleted(Account parentAccount, Account deletedAccount) {
		
	}

	/** AccountListener interface */
	public void accountAdded(Account parentAccount, Account newAccount) {
		
	}
		
	/**
	 * Set before queuing and cleared by the job, so several requests queued before a run collapse
	 * into one calculation; later runs see false and return.
	 */
	private boolean recalcNeeded = false;
	
	private void recalcNeeded()	{
		recalcNeeded = true;
		mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(networthCalculation);
	}

	private Runnable networthCalculation = new Runnable() {
		public void run()	{
			
			if(! recalcNeeded)
				return;
			
			synchronized (calculationLock)	{				
				// Cleared before any data is read, so a balance change during this run sets it
				// again and queues a fresh calculation.
				recalcNeeded = false;
				baseCurrency = root.getCurrencyTable().getBaseType();

				int frequency = Calendar.MONTH;
				int today = Util.getStrippedDateInt();

				int firstDate = today;
				int lastDate = today;

				Calendar cal = Calendar.getInstance();


				// Widens firstDate and lastDate from today to span every transaction; only the
				// all-dates period keeps this span, the others overwrite it below.
				for (Enumeration en = root.getTransactionSet().getAllTransactions(); en.hasMoreElements();)
				{
					AbstractTxn txn = (AbstractTxn)en.nextElement();
					int txnDate = txn.getDateInt();
					if (txnDate < firstDate)
						firstDate  = txnDate;
					if (txnDate > lastDate)
						lastDate = txnDate;
				}				

				switch(timePeriod) {
				case ALL_DATES:
					frequency = Calendar.MONTH;
					break;
				case LAST_TWELVE_MONTHS:
					frequency = Calendar.MONTH;
					// Monthly buckets going back one year from today; the this-month case instead
					// uses daily buckets starting one calendar month ago.
					firstDate = Util.incrementDate(today,-1,0,0);
					lastDate = today;
					break;
				case THIS_MONTH:
					frequency = Calendar.DATE;
					lastDate = today;
					cal.add(Calendar.MONTH, -1);
					firstDate = Util.convertCalToInt(cal);
					break;
				}

				Util.setCalendarDate(cal,firstDate);
				
				HashMap<?, ?>map = new HashMap<Object, Object>();

				// copy the transaction list and sort it in date order
				TxnSet txns = root.getTransactionSet().getAllTxns();
				AccountUtil.sortTransactions(txns, 0);

				// start running backwards from today, finding the
				// net worth as of each interval during history
				int numTxns = txns.getSize();
				// The newest bucket holds lastDate; each bucket made later is older and links to
				// the newer one through previousInterval.
				IntervalAmount currInterval = intervalForDate( lastDate, frequency, null );
				ArrayList<IntervalAmount> intervals = new ArrayList<IntervalAmount>();
				intervals.add( currInterval );
				// Walking from the newest transaction back, those after lastDate are skipped, and
				// one before the current bucket's start but on or after firstDate opens an older
				// bucket. Earlier transactions stay in the oldest bucket. Buckets exist only where
				// transactions fall, so a month with no transactions gets no point.
				for (int i=numTxns-1; i>=0; i--) {
					AbstractTxn txn = txns.getTxn(i);
					
					int txnDate = txn.getDateInt();
					if(txnDate > lastDate)
						continue;
					if(! txn.getAccount().shouldBeIncludedInNetWorth())
						continue;
					
					if(txnDate >= firstDate
						&&
						txnDate < currInterval.firstIntervalDate) {
						
						currInterval = intervalForDate( txnDate, frequency, currInterval );
						intervals.add( currInterval );
					}
					
					// applyTxn also adds the amount to every newer bucket, so each bucket ends up
					// with the running balance as of its own end date.
					currInterval.applyTxn(txn);
				}


				int numIntervals = intervals.size();
				IntervalAmount firstInterval = numIntervals > 0 ? intervals.get(numIntervals-1) : null;

				if (firstInterval != null) {
					// apply the starting balance of every account to the
					// oldest interval, which passes it on to the later ones
					firstInterval.applyStartingBalanceOfAllAccounts(root);
				}

				// Reversed so index 0 is the oldest bucket and the last index, also used for the
				// label, is the newest.
				long[] intervalTotals = new long[ intervals.size() ];
				for (int i=0; i<intervalTotals.length; i++) {
					intervalTotals[i] = intervals.get( numIntervals-i-1 ).baseAmount;
				}

				SwingUtilities.invokeLater(new NetWorthState(firstInterval == null ? ("") //$NON-NLS-1$ 
														: baseCurrency.formatFancy(intervalTotals[numIntervals - 1], dec), intervalTotals));
			}
		}

	};
	
	/**
	 * Carries one result to the event thread, where the label text and values are replaced
	 * together before repainting.
	 */
	class NetWorthState implements Runnable	{
		String totalLabel = "";
		long[] netWorthHistory;
		
		NetWorthState(String totalLabel, long[] netWorthHistory) { 
			this.totalLabel = totalLabel; this.netWorthHistory = netWorthHistory;
		}
		public void run() {
			amtLabel.setText(totalLabel);
			values = netWorthHistory;
			repaint();
		}
	}
	
	/**
	 * For DATE the bucket is the single day; for YEAR it starts at firstDayInYear and ends a year
	 * later; otherwise it starts on the first of the month and ends on the first of the next.
	 */
	private IntervalAmount intervalForDate(int adate, int frequency, IntervalAmount prevInterval) {
		int firstIntervalDate = adate;
		int intDate = 0;				
		switch (frequency)
		{
			case Calendar.YEAR:
				firstIntervalDate = Util.firstDayInYear(adate);
				intDate = Util.incrementDate(firstIntervalDate,1,0,0);
				break;
			case Calendar.DATE:
				firstIntervalDate = adate;
				intDate = adate;
				break;
			default:
				firstIntervalDate = Util.firstDayInMonth(adate);
				intDate = Util.incrementDate(firstIntervalDate,0,1,0);
				break;
		}
		
		return new IntervalAmount(firstIntervalDate, intDate, prevInterval);
	}
	
	/**
	 * baseAmount is a net worth in base currency valued at intDate; previousInterval points to the
	 * next newer bucket.
	 */
	private class IntervalAmount {		
		long dateTime;
		int intDate;
		int firstIntervalDate;		
		long baseAmount;
		private IntervalAmount previousInterval;

		IntervalAmount( int firstIntervalDate, int intDate, IntervalAmount previousInterval ) {
			this.firstIntervalDate = firstIntervalDate;
			this.previousInterval = previousInterval;
			this.intDate = intDate;
			this.dateTime = Util.convertIntDateToLong(this.intDate).getTime();
			baseAmount = 0;
		}
		
		public void applyTxn( AbstractTxn txn ) {
			
			if( !txn.getAccount().shouldBeIncludedInNetWorth() )
				return;
			
			CurrencyType txnCurr = txn.getAccount().getCurrencyType();

			long amt = txn.getValue();
			// Adjusted for splits between the transaction date and intDate, then converted at the
			// rate for intDate, so each bucket values holdings at its own end date.
			amt = txnCurr.adjustValueForSplitsInt( txn.getDateInt(), amt, intDate );
			
			amt = CurrencyUtil.convertValue(amt, txnCurr, baseCurrency, intDate);

			this.baseAmount += amt;
			
			if( previousInterval != null ) {
				previousInterval.applyTxn( txn );
			}
		}

		public void applyStartingBalanceOfAllAccounts( RootAccount acct ) {
			for( AccountIterator accts = new AccountIterator( root ); accts.hasNext(); ) {
				Account account = accts.next();
				applyStartingBalanceOfAccount( account );
			}
		}
		public void applyStartingBalanceOfAccount( Account acct ) {
			// An account counts only in buckets whose end date is on or after its creation date,
			// but the call still passes on to newer buckets.
			if( acct.getCreationDateInt() <= intDate
				&&
			acct.shouldBeIncludedInNetWorth() ) {
				
				CurrencyType acctCurr = acct.getCurrencyType();
				long amt = acct.getStartBalance();
				if( amt != 0 ) {
					amt = acctCurr.adjustValueForSplitsInt( acct.getCreationDateInt(), amt, intDate );
				}
				
				this.baseAmount += CurrencyUtil.convertValue( amt, acctCurr,baseCurrency, intDate);
			}

			if( previousInterval != null ) {
				previousInterval.applyStartingBalanceOfAccount( acct );
			}
		}
		
		public String toString() {
			return "interval(dt:" + intDate + ", amt: " + baseCurrency.formatFancy( baseAmount, '.' ) + ")";
		}
	}
	
	public JComponent getComponent() {
		return this;
	}

	private class NetWorthMeterComponent  extends JComponent {

		public void paint(Graphics g) {
			Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D) g : null;
			int width = getWidth();
			int height = getHeight();
			int halfHeight = height/2;
			width -= 5;
			int strWidth = 4;

			g.setColor(lineColor);
			// Draws a left axis at x 4 and a bottom axis, then clips to the area inside them
			// before plotting.
			g.drawLine(strWidth, 0, strWidth, height);
			g.drawLine(strWidth, height-1, width, height-1);
			g.clipRect(strWidth+1, 0, width - strWidth - 1, height - 1);
			
			
			if(values == null)
				return;
			
			synchronized(calculationLock) {
				// find the max and min
				long min = 0;
				long max = 0;
			
				for(int i=0; i<values.length; i++) {
					if(i == 0 || values[i] > max)
						max = values[i];
					if(i == 0 || values[i] < min)
						min = values[i];
				}
				// Returning here leaves only axes for a single value or a flat history, and keeps
				// max minus min from being zero in the ratio below.
				if(min == max) {
					// TODO: Do something special for a flat line
					return;
				}

				int graphWidth = width - strWidth - 2;
				int graphHeight = height - 1;

				// Example: height 31 gives graphHeight 30 and yRatio 27 over the range, so max
				// plots at y 3 and min at y 30.
				float yRatio = (float) (graphHeight-3) / (max - min);
				float yShift = min * yRatio;
				// Example: width 105 becomes 100, graphWidth 94; ten values give xRatio 9.4 and x
				// from 4 to 89.
				float xRatio = (float) (graphWidth) / values.length;
			
				int numPoints = values.length + 2;

				int xPoints[] = new int[numPoints];
				int yPoints[] = new int[numPoints];
			
				for(int i=0; i<values.length; i++) {
					xPoints[i+1] = strWidth + (Math.round(i * xRatio));
					yPoints[i+1] = graphHeight - (Math.round((values[i] - min) * yRatio));
				}
						
				long zeroWillBeAt = Math.round((0-min) * yRatio);
			
				// closing stuff
				xPoints[0] = strWidth;
				// Extra points at the bottom edge under the first and last values close the
				// polygon so the fill reaches the base.
				yPoints[0] = height;
			
				xPoints[numPoints-1] = xPoints[numPoints-2];
				yPoints[numPoints-1] = height;

				if( g2 != null ) {
					g2.setPaint( new GradientPaint(0f, 0f, graphColor.brighter(), 0f, height, graphColor.darker()) );
				}
				else {
					g.setColor(graphColor);
				}
			
				g.fillPolygon(xPoints, yPoints, numPoints);

				g.setColor(graphColor.darker());
				if( g2 != null ) {
					g2.setStroke( new BasicStroke( 1.0f ) );
				}
				
				// The outline reuses the closing points, so it also draws vertical edges at both
				// ends.
				g.drawPolyline(xPoints, yPoints, numPoints);
			}	
		}		
	}
}

/*
 * Builds the root account's home page as a card layout: one card is a scrolling page with a header
 * strip above one or two columns of home page views, the other is a search card with a read-only
 * transaction register. Which column each view goes in comes from three preference lists, and
 * views not named in any list are added to a column by a size rule. Layout and refresh requests go
 * through CollapsibleRefresher objects and are dropped while the GUI reports suspended refreshes.
 * activate attaches listeners and marks views active, and goneAway removes and deactivates the
 * same ones. The header's license, rating and extension-warning strips are rebuilt on app events,
 * module list changes and added transactions.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterPrinter;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class RootAccountDetailPanel extends com.pelnovia.apps.md.view.gui.AccountDetailPanel implements PreferencesListener, ViewListener, AppEventListener, ModuleListener {

	/**
	 * Prints the search register; updateSearch installs it as the main menu's print callback only
	 * while the search card is showing.
	 */
	private MDAction printSearchAction;

	/**
	 * Keys passed to add() and cards.show() to switch between the home page card and the search
	 * card.
	 */
	private static final String MAIN_CARD_ID = "main";
	private static final String SEARCH_CARD_ID = "search";
	private JPanel headerPanel, mainPanel, leftPanel, rightPanel, regPanel;
	private ViewFactory viewFactory = null;
	/**
	 * Start as empty arrays so the refresh, activate and goneAway loops run zero times until
	 * loadViews fills them.
	 */
	private HomePageView[] leftSideViews = new HomePageView[0];
	private HomePageView[] rightSideViews = new HomePageView[0];
	
	private CardLayout cards;

	StreamTable settingsTable = null;

	private final JScrollPane scrollPane;

	public RootAccountDetailPanel(AccountPanel panel) {
		super(panel);
		viewFactory = new ViewFactory(mdGUI.getMain(), mdGUI);

		cards = new CardLayout();

		printSearchAction = new MDAction(mdGUI, "report_print", null) {
			public void actionPerformed(ActionEvent evt) {
				// searchReg stays null until the first non-blank search, so printing before then
				// does nothing.
				if(searchReg == null) return;
				TxnRegisterPrinter printer = new TxnRegisterPrinter(mdGUI, searchReg, mdGUI.getStr("find_txn"));
				printer.doPrintJob();
			}
		};

		regPanel = new JPanel(new GridBagLayout());
		// Row 0 of the search card: the weighted strut takes the spare width and pushes the two
		// buttons to the right; updateSearch later puts the register in row 1.
		regPanel.add(Box.createHorizontalStrut(12), GridC.getc(0,0).wx(1.0f));
		MDAction detailedSearchAction = new MDAction(mdGUI, "advanced_search", null) {
			public void actionPerformed(ActionEvent evt) {
				TxnSearchWindow findWin = new TxnSearchWindow(mdGUI);
				AwtUtil.setupWindow(findWin, thisPanel);
				findWin.setVisible(true);
			}
		};

		regPanel.add(PelnoviaLAF.makeButtonBarButton(detailedSearchAction), GridC.getc(1,0).east().insets(4,12,4,4));
		regPanel.add(PelnoviaLAF.makeButtonBarButton(printSearchAction), GridC.getc(2,0).east().insets(4,12,4,4));

		mainPanel = new JPanel();
		mainPanel.setOpaque(true);
		leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setOpaque(false);
		rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		headerPanel = new JPanel(new GridBagLayout());
		headerPanel.setOpaque(false);
		
		// The header sits north of the columns inside the scrolled container, so license, rating
		// and warning strips scroll with the views.
		JPanel containerPanel = new JPanel(new BorderLayout());
		containerPanel.add(headerPanel, BorderLayout.NORTH);
		containerPanel.add(mainPanel, BorderLayout.CENTER);

		scrollPane = new JScrollPane(containerPanel);
		// Scrolls 10 pixels per unit step instead of the scroll bar's default.
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BorderLayout());

		cards = new CardLayout();
		setLayout(cards);
		add(scrollPane, MAIN_CARD_ID);
		add(regPanel, SEARCH_CARD_ID);
		// The home page card is shown first; updateSearch switches cards later.
		cards.show(thisPanel, MAIN_CARD_ID);
		// Applies the theme colors and loads the views, which queues the first layout.
		preferencesUpdated();
	}


	/**
	 * Rereads the column preferences and queues a new layout.
	 */
	public void resetHomePageViews() {
		loadViews();
	}

	/**
	 * There should be no overall balance string for the tree of accounts.
	 */
	public String getBalanceString() {
		return "";
	}

	/** JComponent override */
	public void updateUI() {
		// Swing calls this on a look-and-feel change, so colors are reapplied and the views
		// reloaded.
		super.updateUI();
		preferencesUpdated();
	}

	/**
	 * Maps the view IDs in the three preference lists to views through viewFactory, adds any other
	 * known view to a column, then copies the lists into the arrays and queues a layout.
	 */
	private void loadViews() {
		Vector<HomePageView> unused = new Vector<HomePageView>(), left = new Vector<HomePageView>(), right = new Vector<HomePageView>();
		
		StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
		// A missing setting counts as an empty list, so a fresh install ends up placing every view
		// by the rule below.
		if (leftVect == null) leftVect = new StreamVector();
		StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
		if (rightVect == null) rightVect = new StreamVector();
		StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
		if (unusedVect == null) unusedVect = new StreamVector();

		// sort the saved views into the left, right and unused lists
		HomePageView view;
		Enumeration leftViews = leftVect.elements();
		while (leftViews.hasMoreElements()) {
			// IDs that viewForID does not resolve (returns null) are dropped, so a stale ID in the
			// preferences simply disappears.
			view = viewFactory.viewForID(String.valueOf(leftViews.nextElement()));
			if (view != null) left.addElement(view);
		}
		Enumeration rightViews = rightVect.elements();
		while (rightViews.hasMoreElements()) {
			view = viewFactory.viewForID(String.valueOf(rightViews.nextElement()));
			if (view != null) right.addElement(view);
		}
		Enumeration unusedViews = unusedVect.elements();
		while (unusedViews.hasMoreElements()) {
			view = viewFactory.viewForID(String.valueOf(unusedViews.nextElement()));
			if (view != null) unused.addElement(view);
		}

		// add any views which need to be displayed to a column
		for( HomePageView homeView : viewFactory.getAllViews() ) {
			if( left.contains( homeView ) )
				continue;
			if( right.contains( homeView ) )
				continue;
			if( unused.contains( homeView ) )
				continue;
			// not used before, so add it to the smaller column
			int rsz = right.size();
			int lsz = left.size();
			// When one column is empty and the other has at least two views, the new view joins
			// the non-empty column; otherwise it goes left only if left is strictly shorter, and
			// ties go right. Example: left 3, right 0 gives left; left 1, right 0 gives right;
			// left 2, right 2 gives right.
			if( rsz <= 0 && lsz > 1 )
				left.addElement( homeView );
			else if( lsz <= 0 && rsz > 1 )
				right.addElement( homeView );
			else if( lsz < rsz )
				left.addElement( homeView );
			else
				right.addElement( homeView );
		}

		leftSideViews = new HomePageView[left.size()];
		left.copyInto(leftSideViews);
		rightSideViews = new HomePageView[right.size()];
		right.copyInto(rightSideViews);
		layoutViews();
	}

	/**
	 * Layout requests are passed to this refresher's enqueueRefresh instead of rebuilding the
	 * panels inline.
	 */
	private CollapsibleRefresher layouter = new CollapsibleRefresher( new Runnable() {
		public void run() {
			reallyLayoutViews();
		}
	} );
	void layoutViews() {
		// While refreshes are suspended the request is dropped, not saved, so some later call must
		// trigger layout again.
		if( mdGUI.getSuspendRefreshes() )
			return;
		layouter.enqueueRefresh();
	}

	/**
	 * Rebuilds both columns from scratch from the current arrays, then queues a refresh.
	 */
	private void reallyLayoutViews() {
		// clear the GUI completely
		mainPanel.removeAll();
		leftPanel.removeAll();
		rightPanel.removeAll();

		// With no left views the right panel fills the page alone; this branch also handles both
		// arrays being empty.
		if(leftSideViews.length <= 0) {
			// we only have a right side
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(rightPanel, BorderLayout.CENTER);
		} else if(rightSideViews.length <= 0) {
			// we only have a left side
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(leftPanel, BorderLayout.CENTER);
		} else {
			// both sides are possible, use a grid layout
			mainPanel.setLayout(new GridLayout(1, 2));
			mainPanel.add(leftPanel);
			mainPanel.add(rightPanel);
		}
		
		// add left side views
		int row = 0;
		for(int i = 0; i < leftSideViews.length; i++) {
			if(leftSideViews[i] == null) continue;
			// A view may give no component for this book; it is skipped, and row only advances for
			// added components, so no gaps are left.
			JComponent comp = leftSideViews[i].getGUIView(book);
			if(comp == null) continue;
			
			leftPanel.add(comp, GridC.getc(0, row++).wx(1.0f).fillboth().center().insets(11, 20, 11, 10));
		}
		// The vertical strut with weight y 1 takes up spare height, keeping the views packed at
		// the top.
		leftPanel.add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1.0f));
		
		// add right side views
		row = 0;
		for(int i = 0; i < rightSideViews.length; i++) {
			if(rightSideViews[i] == null) continue;
			JComponent comp = rightSideViews[i].getGUIView(book);
			if(comp == null) continue;
			
			// The insets mirror the left column (outer 20, inner 10), so the gap between columns
			// is 20 pixels.
			rightPanel.add(comp, GridC.getc(0, row++).wx(1.0f).fillboth().center().insets(11, 10, 11, 20));
		}
		rightPanel.add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1.0f));
	
		// refresh the views
		refresh();
	}

	// PreferencesListener
	public void preferencesUpdated() {
		// Does nothing while mdGUI is null.
		if(mdGUI == null) return;

		MDColors colors = mdGUI.getColors();
		mainPanel.setBackground(colors.homePageBG);
		mainPanel.setForeground(colors.homePageFG);
		scrollPane.setBackground(mdGUI.getColors().homePageBG);
		// Every preference change therefore re-sorts the views and queues a full layout, not only
		// a recolor.
		loadViews();
	}

	// ViewListener
	public void viewListModified() {
		// A view list change only refreshes the existing views; it does not reread the column
		// preferences.
		refresh();
	}

	/**
	 * Refresh requests go through this refresher's enqueueRefresh, like layout requests.
	 */
	private CollapsibleRefresher refresher = new CollapsibleRefresher(  new Runnable() {
		public void run() {
			reallyRefresh();
		}
	} );
	void refresh() {
		if( mdGUI.getSuspendRefreshes() )
			return;
		refresher.enqueueRefresh();
	}
	/**
	 * Each view is refreshed inside its own try, so one failing view is logged and the others
	 * still refresh; validation then runs from this panel inward.
	 */
	void reallyRefresh() {
		// refresh views
		for(int i = 0; i < leftSideViews.length; i++) try {
			if(leftSideViews[i] != null) leftSideViews[i].refresh();
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			System.err.println("Error refreshing summary view: "+t);
			t.printStackTrace(System.err);
		}

		for(int i = 0; i < rightSideViews.length; i++) try {
			if(rightSideViews[i] != null) rightSideViews[i].refresh();
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			System.err.println("Error refreshing summary view: "+t);
			t.printStackTrace(System.err);
		}
		
		// revalidate the views
		validate();
		mainPanel.validate();
		leftPanel.validate();
		rightPanel.validate();
	}

	// ****************************************************************************
	// AccountDetailPanel
	// ****************************************************************************

	/**
	 * Returns the root account of the book, or null if there is no book.
	 */
	public Account getAccount() {
		return (book == null ? null : book.getRootAccount());
	}

	/**
	 * The root node never shows online transactions.
	 */
	public boolean showOnlineTxns() {
		return false; // not appropriate to annotate in the root node
	}

	/**
	 * No-op: this panel always shows the book's root account.
	 */
	public void setAccount(Account account) { }

	// ****************************************************************************
	// TXN SEARCH
	// ****************************************************************************
	
	private TxnRegister searchReg = null;
	private TxnRegisterType searchRegType = null;
	/**
	 * Base criteria passed to searchFromString; it accepts only ParentTxn instances and reports
	 * that it does not match every transaction.
	 */
	private TxnSearch baseSearchCriteria = new TxnSearch() {
		public boolean matches(Txn txn) { return txn instanceof ParentTxn; }
		public boolean matchesAll() { return false; }
	};
	
	/**
	 * A blank string returns to the home page card and disables the menu print action; otherwise
	 * the register is built on the first call only, and later calls just replace its search.
	 */
	public void updateSearch(String searchText) {
		if (!StringUtils.isBlank(searchText)) {
			if (searchReg == null) {
				searchRegType = new TxnRegisterType(mdGUI) {
					public boolean isEditable() { return false; }
					// Read-only register type showing one column fewer than its parent type.
					public int getNumColumns() { return super.getNumColumns() - 1; }
				};
				searchReg = new TxnRegister(mdGUI, book, searchRegType);
				searchReg.setSingleLineMode(true);
				searchReg.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						AbstractTxn[] txns = searchReg.getSelectedTxns();
						// On activation, the first selected transaction is shown; an empty or null
						// selection is ignored.
						if(txns == null || txns.length <= 0) return;
						mdGUI.showTxn(txns[0]);
					}
				});
				// Row 1 under the button bar, spanning the columns and taking all spare space.
				regPanel.add(searchReg, GridC.getc(0,1).wxy(1.0f,1.0f).colspan(10).fillboth());
			}
			
			searchReg.setTxnSearch(searchFromString(searchText, baseSearchCriteria, null));
			
			cards.show(RootAccountDetailPanel.this, SEARCH_CARD_ID);
			// While the search card is visible the main menu's print action prints the search
			// results.
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(printSearchAction);
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(true);
		} else {
			cards.show(RootAccountDetailPanel.this, MAIN_CARD_ID);
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(null);
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
			
		}
	}
	
 
	

	// ****************************************************************************
	// REGISTERING
	// ****************************************************************************

	private class InfoPanel extends JPanel implements ActionListener
	{
		/**
		 * InfoPanel is the demo-license strip: infoLabel shows the remaining transaction count and
		 * the buttons lead to purchase or key entry.
		 */
		private ToolbarLabel infoLabel;
		private JButton closeButton;

		InfoPanel() {
			super(new GridBagLayout());
			
			this.infoLabel = new ToolbarLabel(mdGUI, " ") {
				public void updateUI() {
					super.updateUI();
					this.setForeground(MDColors.getSingleton().filterBarFG);
				}
			};
			this.closeButton = PelnoviaLAF.makeCloseButton(mdGUI.getImages());
			
			// One flag picks both the button label and the URL opened, upgrade or direct purchase.
			boolean upgradeable = mdGUI.getMain().isUpgradeable();
			final MDStrings strings = mdGUI.strings();
			MDAction buyAction = MDAction.make(upgradeable ? strings.buy_upgrade : strings.buy_now).callback(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (upgradeable) {
								mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getUpgradePurchaseURL());
							}
							else {
								mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
							}
						}
					
			});
			JButton purchaseButton = new JButton(buyAction) {
				public void updateUI() {
					super.updateUI();
					PelnoviaLAF.applyFilterBarProperties(this);
				}
			};
			
			JButton enterKeyButton = new JButton(new MDAction(mdGUI, "enter_license_key") {
				public void actionPerformed(ActionEvent evt) {
					new LicenseKeyWindow(mdGUI, AwtUtil.getFrame(RootAccountDetailPanel.this.thisPanel)).setVisible(true);
				}
			}) {
				public void updateUI() {
					super.updateUI();
					PelnoviaLAF.applyFilterBarProperties(this);
				}
			}; 
			enterKeyButton.updateUI();
			purchaseButton.updateUI();
		
			// The label's weight takes the slack; the empty columns between 0 and 18 have no
			// width, so the buttons sit at the right edge.
			this.add(this.infoLabel, GridC.getc(0,0).fillboth().wx(1.0f).west().insets(4,8,4,16));
			this.add(purchaseButton, GridC.getc(18,0));
			this.add(enterKeyButton, GridC.getc(19,0).insets(0, 8, 0, 0));
			this.add(this.closeButton, GridC.getc(20,0).insets(8,8,8,8));
			
			closeButton.addActionListener(this);
		}

		public void updateUI() {
			super.updateUI();
			this.setOpaque(true);
			this.setBackground(MDColors.getSingleton().filterBarBG);
		}

		/**
		 * The close button only hides the strip; licensePanel stays set, so the next
		 * updateRegistrationPanel call, such as after an added transaction, shows it again.
		 */
		public void actionPerformed(ActionEvent evt) {
			this.setVisible(false);
		}

		public void setText(String newText) {
			this.infoLabel.setText(newText);
		}
	}

	private class WarningPanel extends JPanel
	{
		private JLabel warningLabel;

		/**
		 * One button per non-null action, placed from column 20 rightward after the stretching
		 * label.
		 */
		WarningPanel(List<Action> buttonActions) {
			super(new GridBagLayout());
			
			mdGUI.getColors();
			
			this.warningLabel = new JLabel(" ") {
				public void updateUI() {
					super.updateUI();
					this.setForeground(new Color(0xFFF494));
				}
			};
			
			this.add(this.warningLabel, GridC.getc(0,0).fillboth().wx(1.0f).west().insets(4,8,4,16));
			
			int buttonX = 20;
			for (Action buttonAction : buttonActions) {
				if (buttonAction == null) continue;
				JButton actionButton = new JButton(buttonAction) {
					public void updateUI() {
						super.updateUI();
						PelnoviaLAF.applyFilterBarProperties(this, FlatButtonUI.FlatButtonType.BOTH);
					}
				}; 
				actionButton.updateUI();
				this.add(actionButton, GridC.getc(buttonX++,0).insets(4, 8, 4, 8));
			}
		}

		public void updateUI() {
			super.updateUI();
			// Fixed background and label colors that do not come from the MDColors theme.
			this.setBackground(new Color(0xC92625));
			this.setOpaque(true);
		}

		public void setWarningText(String newText) {
			this.warningLabel.setText(newText);
		}
	}
	
	private class ExtensionWarningPanel extends WarningPanel {
		private FeatureModule extension;
		ExtensionWarningPanel(FeatureModule extension) {
			// Uninstall reports any failure through showErrorMessage; ignore stores the
			// extension's current build under its confirmedext key and rebuilds the warnings,
			// which skip a module whose stored build equals its build, so a new build warns again.
			super(List.of(
				MDAction.create(mdGUI, "unsigned_ext_uninstall", event -> {
					try {
						mdGUI.getMain().uninstallModule(extension);
					}
					catch (Exception e) {
						mdGUI.showErrorMessage(e);
					}
				}),
				MDAction.create(mdGUI, "ignore", event -> {
					prefs.setSetting("confirmedext." + extension.getIDStr(), extension.getBuild());
					updateExtensionWarnings();
				})
			));
			this.extension = extension;
			String warningMsg = mdGUI.getStr("unsigned_ext_warning_short");
			// The name replaces the {name} placeholder in the localized text, with "<unknown>" for
			// a null extension.
			String extName = extension == null ? "<unknown>" : extension.getName();
			warningMsg = warningMsg.replace("{name}", extName);
			this.setWarningText(warningMsg);
		}
		
		public String getExtensionID() {
			return extension.getIDStr();
		}
	}
	
	private BegForRatingPanel ratingPanel = null;
	private RatingInfo ratingInfo = null;

	/**
	 * Creates RatingInfo once, with a callback that calls this method again; the rating strip is
	 * added at header row 1 when a prompt is due and removed when it is not.
	 */
	private void updateRatingPanel() {
		if (ratingInfo == null) {
			ratingInfo = new RatingInfo(mdGUI.getMain()) {
				public void ratingInfoWasUpdated() { 
					updateRatingPanel();
				}
			};
		}

		if(!ratingInfo.shouldPrompt()) {
			if(ratingPanel != null) {
				if(headerPanel.isAncestorOf(ratingPanel)) {
					headerPanel.remove(ratingPanel);
				}
				ratingPanel = null;
				// The header's parent is the scrolled container, so validating it relays the
				// header rows and the columns.
				headerPanel.getParent().validate();
			}
		} else {
			if(ratingPanel == null) {
				ratingPanel = new BegForRatingPanel(mdGUI, ratingInfo);
				headerPanel.add(ratingPanel, GridC.getc(0,1).fillx().wx(1.0f));
			}
			ratingPanel.setVisible(true);
			headerPanel.getParent().validate();
		}
	}
	
	private InfoPanel licensePanel = null;

	/**
	 * The strip at header row 0 appears only for a limited build with an open book; otherwise any
	 * existing strip is removed.
	 */
	private void updateRegistrationPanel() {
		boolean isLimited = mdGUI.getMain().isLimited();
		
		if(isLimited && book != null) {
			if(licensePanel == null) {
				licensePanel = new InfoPanel();
				headerPanel.add(licensePanel, GridC.getc(0,0).fillx().wx(1.0f));
			}

			String statusStr = mdGUI.getStr("num_txns_left_in_demo");

			int numTxns = book.getLocalStorage().getInt("newtxncount", 0);
			// Remaining count is 100 minus the book's newtxncount, never below zero: 37 gives 63,
			// 120 gives 0.
			statusStr = StringUtils.replaceAll(statusStr, "{num}", String.valueOf(Math.max(0, 100 - numTxns)));
			
			licensePanel.setText(statusStr);
			licensePanel.setVisible(true);
			headerPanel.getParent().validate();
		} else {
			if(licensePanel != null) {
				if(headerPanel.isAncestorOf(licensePanel)) {
					headerPanel.remove(licensePanel);
				}
				licensePanel = null;
				headerPanel.getParent().validate();
			}
		}
	}
	
	private List<ExtensionWarningPanel> extensionWarnings = new ArrayList<>();
	/**
	 * Removes all current warnings, then adds one for each unverified module whose confirmed build
	 * (-999 when none is stored) differs from its build, from header row 200 so they come after
	 * the license and rating strips.
	 */
	private void updateExtensionWarnings() {
		boolean updatedWarnings = false;
		// remove existing warnings
		for (ExtensionWarningPanel warning : extensionWarnings) {
			headerPanel.remove(warning);
			updatedWarnings = true;
		}
		extensionWarnings.clear();
		// find which extensions need approval
		FeatureModule[] extensions = mdGUI.getMain().getLoadedModules();
		int warningIdx = 200;
		for (FeatureModule extension : extensions) {
			if (extension.isVerified()) continue;
			int lastApprovedBuild = prefs.getIntSetting("confirmedext." + extension.getIDStr(), -999);
			if (lastApprovedBuild == extension.getBuild()) continue;
			ExtensionWarningPanel warning = new ExtensionWarningPanel(extension);
			headerPanel.add(warning, GridC.getc(0,warningIdx++).fillx().wx(1.0f));
			extensionWarnings.add(warning);
			updatedWarnings = true;
		}
		if (updatedWarnings) {
			Container container = headerPanel;
			container.doLayout();
			// Lays out the header again and then its next two ancestors, stopping early at a null
			// parent.
			for (int i = 0 ; (i < 3) && (container != null) ; container = container.getParent(), i++) {
				container.doLayout();
			}
		}
	}

	// ****************************************************************************
	// EDITING
	// ****************************************************************************

	public void createNewTransaction() { }

	/**
	 * Always returns false, so no transaction is selected on the root page.
	 */
	public boolean setCurrentTransaction(AbstractTxn tuple) {
		return false;
	}
	
	// ****************************************************************************
	// ACTIVATION
	// ****************************************************************************

	public void activate() {
		// Listeners are added first; layout runs at once on the event dispatch thread and is
		// queued otherwise, then each view is marked active.
		Main main = mdGUI.getMain();
		main.addViewListener(this);
		main.addViewListener(viewFactory);
		main.addAppEventListener(this);
		main.addModuleListener(this);

		if(SwingUtilities.isEventDispatchThread())
			reallyLayoutViews();
		else
			layoutViews();

		// call the "activate" methods for all homepage views
		for(int i = 0; i < leftSideViews.length; i++) try {
			if(leftSideViews[i] != null) leftSideViews[i].setActive(true);
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			t.printStackTrace(System.err);
		}
		for(int i = 0; i < rightSideViews.length; i++) try {
			if(rightSideViews[i] != null) rightSideViews[i].setActive(true);
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			t.printStackTrace(System.err);
		}

		// reset the search field
		super.mainPanel.resetSearchField("", true);
		

		
		// Needs a non-null book here; goneAway removes this listener.
		book.getTransactionSet().addTransactionListener(txnListener);	
		this.updateRegistrationPanel();
		
		updateExtensionWarnings();
		updateRatingPanel();
		updateExtensionWarnings();
	}
	
	/**
	 * Only additions matter, because they change the demo count; the update is posted to the Swing
	 * event thread through invokeLater.
	 */
	TransactionListener txnListener = new TransactionListener() {
		public void transactionAdded(AbstractTxn t) {
			SwingUtilities.invokeLater( new Runnable() { public void run() {updateRegistrationPanel(); } });
		}
		public void transactionModified(AbstractTxn t) {
		}
		public void transactionRemoved(AbstractTxn t) {
		}		
	};


	/**
	 * Always true, so this panel never blocks being closed.
	 */
	public boolean goingAway() {
		return true;
	}

	/**
	 * Undoes activate: removes the same four listeners, deactivates each view and detaches the
	 * transaction listener.
	 */
	public void goneAway() {
		Main main = mdGUI.getMain();
		main.removeViewListener(this);
		main.removeViewListener(viewFactory);
		main.removeAppEventListener(this);
		main.removeModuleListener(this);

		for(int i = 0; i < leftSideViews.length; i++) try {
			if(leftSideViews[i] != null) leftSideViews[i].setActive(false);
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			t.printStackTrace(System.err);
		}
		for(int i = 0; i < rightSideViews.length; i++) try {
			if(rightSideViews[i] != null) rightSideViews[i].setActive(false);
		} catch(Throwable t) {
			// we don't want bugs in the view code to cause the entire app to fail
			t.printStackTrace(System.err);
		}

		viewFactory.goneAway();

		book.getTransactionSet().removeTransactionListener(txnListener);
	}

	/**
	 * Only the license-updated event is handled; it re-evaluates the demo strip, and other event
	 * IDs are ignored.
	 */
	public void handleEvent(String eventID) {
		if(eventID.equals("md:licenseupdated")){
			updateRegistrationPanel();
		}
	}


	@Override
	public void moduleListUpdated() {
		// Any change to the loaded modules rebuilds the extension warnings.
		updateExtensionWarnings();
	}
}

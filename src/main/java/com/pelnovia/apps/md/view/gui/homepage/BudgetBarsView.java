package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.BudgetListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetBarHomePage;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * View component for budget bars
 *
 */
public class BudgetBarsView implements HomePageView, PropertyChangeListener {

	private BudgetBarHomePage _view  = null;
	private final IBudgetBarController _controller;
	private final PelnoviaGUI _mdGui;

	private final PreferencesListener _prefListener = new BudgetBarPreferencesListener();
    private final BudgetListener _budgetListener = new BudgetBarBudgetListener();
    private final AccountListener _accountListener = new BudgetBarAccountListener();
    /**
     * 8 * 1000 = 8000 ms, the tool-tip display time passed to every BudgetBarHomePage this class
     * creates.
     */
    private final int _toolTipDelay = 8 * ( 1000 ); // number of ms to display tool-tips

    /**
     * Set by init and cleared by reset. While it is false, refresh does nothing.
     */
    private boolean _initDone = false;

    /**
     * Constructor
     * @param mdGui Pelnovia overall UI
     */
    public BudgetBarsView(final PelnoviaGUI mdGui) {
    	_mdGui = mdGui;

    	final BudgetBarModel model = new BudgetBarModel(mdGui);
    	_controller = new BudgetBarController(model, mdGui, this);

    	// listen for changes in the Date Range drop down
    	model.addPropertyChangeListener(this);
    }


	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#getID()
	 */
	public String getID() {
		return "BudgetBars";
	}

	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#getGUIView(com.pelnovia.apps.md.model.RootAccount)
	 */
	public JComponent getGUIView(final RootAccount rootAccount) {

		// init runs on every call, before getView, so getView skips its own init. Each call also
		// re-registers the data and preferences listeners.
		init(rootAccount);
		return getView();
	}

	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#setActive(boolean)
	 */
	public void setActive(boolean active) {

		getView().setVisible(active);
	}

	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#refresh()
	 */
	public void refresh() {

		// Events that arrive before init, or after reset, are ignored rather than recalculating a
		// controller that has no data.
		if(_initDone) {
			_controller.recalculate();
			getView().loadFromModel();
			getView().layoutUI();
		}
	}

	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#reset()
	 */
	public void reset() {

		// Listeners are removed from whatever account is current now, which is only the one init
		// attached them to if the account has not changed since.
		final RootAccount data = _mdGui.getCurrentAccount();
		if (data != null) {
			removeDataListeners(data);
		}
		removePreferencesListener();

		// cleanup the controller
		_controller.cleanUp();

		// Clearing both fields makes the next getView or getGUIView run init again and build a new
		// BudgetBarHomePage.
		_initDone = false;
		_view = null;
	}

	/**
	 * @see com.pelnovia.apps.md.view.HomePageView#toString()
	 */
	@Override
	public String toString() {

		return _mdGui.getStr("title.text"); //$NON-NLS-1$
	}

	/**
	 * Listen for changes to the 'Date Range' drop down
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		final String eventName = event.getPropertyName();
		if ("dateRangeOption".equals(eventName)) { //$NON-NLS-1$
			// Unlike a date-range change, this also revalidates the parent, so the container lays
			// out the rebuilt view again.
			refresh();
		} else if ("UpdateAll".equals(eventName)) { //$NON-NLS-1$
			// get the view component
			final BudgetBarHomePage view = getView();

			// Rebuild the budgets
			refresh();

			// Revalidate the parent
			final Container parent = view.getParent();
			// The view may not have been added to a container yet.
			if(parent != null) {
				parent.validate();
			}
		}
	}

	/**
	 * Gets the top level view component
	 * @return View component - Will be created if needed.
	 */
	public BudgetBarHomePage getView() {

		// The view is created lazily. init runs first when needed, so the view is built from a
		// controller that already has its data and settings.
		if(_view == null && _controller != null) {

			if(!_initDone) {
				init(_mdGui.getCurrentAccount());
			}

			// create the view and populate it
			_view = new BudgetBarHomePage(_controller, _toolTipDelay);
			_view.layoutUI();
		}

		return _view;
	}

	/**
	 * Order matters: the controller gets the data before settings are loaded from it, and
	 * listeners go on last. A null account still gets settings, but no data listeners.
	 */
	private void init(final RootAccount rootAccount) {

		// get the data from the MD framework and save references to it
		_controller.setData(rootAccount);
		createSettings(rootAccount);
		addDataListeners(rootAccount);
		addPreferencesListener();

		_initDone = true;
	}

	/**
	 * Load up or reload the persisted settings that the controller will use
	 * @param data Pelnovia data
	 */
	private void createSettings(final RootAccount data) {

		// The home page copy of the settings is editable.
		final boolean readOnly = false; // the home page view is not read-only

		final BudgetBarSettings settings = new BudgetBarSettings(_mdGui, readOnly);
		settings.loadFromSettings(data);
		_controller.setSettings(settings);
	}

	private void addPreferencesListener() {
		if(_mdGui != null) {
			_mdGui.getPreferences().addListener(_prefListener);
		}
	}

	private void addDataListeners(final RootAccount data) {
		if(data != null) {
			data.getBudgetList().addListener(_budgetListener);
			data.addAccountListener(_accountListener);
		}
	}

	private void removeDataListeners(final RootAccount data) {
		if(data != null) {
			data.getBudgetList().removeListener(_budgetListener);
			data.removeAccountListener(_accountListener);
		}
	}

	private void removePreferencesListener() {
		if(_mdGui != null) {
			_mdGui.getPreferences().removeListener(_prefListener);
		}
	}

	/**
	 * Internal class for listening for changes in the MD preferences
	 */
	private class BudgetBarPreferencesListener implements PreferencesListener {

		/**
		 * Event fires if anything in the MD preferences changes.
		 * @see com.pelnovia.apps.md.controller.PreferencesListener#preferencesUpdated()
		 */
		public void preferencesUpdated() {
			// Settings are rebuilt from the account the controller already holds, then the bars
			// are recalculated.
			final RootAccount rootAccount = _controller.getData();
			createSettings(rootAccount);
			refresh();
		}
	};

	/**
	 * Internal class for listening for changes in the Pelnovia budgets
	 */
	private class BudgetBarBudgetListener implements BudgetListener {

		/**
		 * @see com.pelnovia.apps.md.model.BudgetListener#budgetListModified(com.pelnovia.apps.md.model.BudgetList)
		 */
		public void budgetListModified(final BudgetList budgetList) {
			// we don't need to do anything when the list of budgets is flagged as having been modified
		}

		/**
		 * @see com.pelnovia.apps.md.model.BudgetListener#budgetAdded(com.pelnovia.apps.md.model.Budget)
		 */
		public void budgetAdded(final Budget budget) {
			// we don't need to do anything when a budget is added
		}

		/**
		 * @see com.pelnovia.apps.md.model.BudgetListener#budgetRemoved(com.pelnovia.apps.md.model.Budget)
		 */
		public void budgetRemoved(final Budget budget) {
			refresh();
		}

		/**
		 * @see com.pelnovia.apps.md.model.BudgetListener#budgetModified(com.pelnovia.apps.md.model.Budget)
		 */
		public void budgetModified(final Budget budget) {
			refresh();
		}

	};

	/**
	 * Internal class for listening for changes in the Pelnovia Accounts
	 */
	private class BudgetBarAccountListener implements AccountListener {

		/**
		 * @see com.pelnovia.apps.md.model.AccountListener#accountModified(com.pelnovia.apps.md.model.Account)
		 */
		public void accountModified(Account acct) {
			// there's nothing we need to do
		}

		/**
		 * @see com.pelnovia.apps.md.model.AccountListener#accountBalanceChanged(com.pelnovia.apps.md.model.Account)
		 */
		public void accountBalanceChanged(Account acct) {
			// we only want to refresh the data when there's a change to an account we're
			// actually using in our budgets
			if(_controller.isAccountUsed(acct)) {
				// Balance changes on accounts no budget uses are ignored, which avoids a full
				// recalculation per transaction.
				refresh();
			}
		}

		/**
		 * @see com.pelnovia.apps.md.model.AccountListener#accountDeleted(com.pelnovia.apps.md.model.Account, com.pelnovia.apps.md.model.Account)
		 */
		public void accountDeleted(Account parentAcct, Account delAcct) {
			// refresh the budgets whenever an account is deleted
			refresh();
		}

		/**
		 * @see com.pelnovia.apps.md.model.AccountListener#accountAdded(com.pelnovia.apps.md.model.Account, com.pelnovia.apps.md.model.Account)
		 */
		public void accountAdded(Account parentAcct, Account newAcct) {
			// we don't need to do anything when an account is added
		}
	};



}

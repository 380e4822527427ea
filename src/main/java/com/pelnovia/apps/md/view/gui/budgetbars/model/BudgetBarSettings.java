package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.BasePropertyChangeReporter;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringEncodingException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Contains the settings data that was configured in the Settings dialog. Used internally and by the bar display panel
 * to get current settings.
 *
 */
public class BudgetBarSettings extends BasePropertyChangeReporter {
	// ****************************
	// SAVED SETTINGS DATA
	// ****************************

	// saved date range option
	private DateRangeOption _dateRangeType;
	// saved size and location of the settings dialog
	private Point _settingsDlgLocation = null;
	private Dimension _settingsDlgSize = null;
	
	// current date range, built from the selected date range option
	private DateRange _displayInterval;	
	
	// KEY of the currently selected Budget
	private String _budgetKey;
	// setting for showing full category path names
	private boolean _showFullCategoryName; 
	// supports auto roll up feature when category data exceeds 100%
	private boolean _autoRollUpCategories;
    // if we should use the 100% total income in the graph
    private boolean _incomeAsMaximum;
	// MAP of Integer <ident, categoryID> of all selected budget categories.  ident is the order index of the selected
	// category.
	private final Map<Integer,Integer> _categoryIds; 

	// *****************************
	// BUDGET LIMIT DATA
	// *****************************	
	private final BudgetLimit _underLimit;
	private final BudgetLimit _warnLimit;
	private final BudgetLimit _overLimit;
	
	// *****************************
	// OTHER STORED DATA
	// *****************************
	// array of the available choices for Date Range.  Used internally to create a selection list.
	private final List<String> _dateRangeKeys;
	// flag to toggle PropertyChangeSupport firing of notification events	
	private boolean _fireNotifications;
	private final PelnoviaGUI _mdGui;
	// the decimal character used for the locale
	private final char _decimalChar;
	// when set, nothing is written back to the settings or preferences
	private final boolean _readOnly;
	

	/*============================================================
	* CONSTRUCTOR
	============================================================*/
	
	public BudgetBarSettings(final PelnoviaGUI mdGui, boolean readOnly) {
		// Default settings are read from the GUI preferences when a GUI is given; without one they
		// fall back to fixed values and nothing is written to preferences.
		super();
		_mdGui = mdGui;
		_dateRangeKeys = new ArrayList<String>();
		_fireNotifications = true;
		_categoryIds = new TreeMap<Integer,Integer>();
		if (_mdGui != null) {
			_decimalChar = _mdGui.getPreferences().getDecimalChar();
		} else {
			_decimalChar = '.';
		}
		_readOnly = readOnly;
		// The limits fire through this object's own change support, so their limit and colour
		// events reach the same listeners as the settings events.
		_underLimit = new BudgetLimit(BudgetLimitType.UNDER, _eventNotify);
		_warnLimit = new BudgetLimit(BudgetLimitType.WARNING, _eventNotify);
		_overLimit = new BudgetLimit(BudgetLimitType.OVER, _eventNotify);
			
		loadChoiceList();
		// setDefaults() needs _mdGui, _categoryIds and the three limits, so it must stay after
		// their assignment.
		setDefaults();
	}
	
	/**
	 * Copies every persisted setting through copyTo(). The dialog position and size are not copied
	 * and stay null.
	 */
	public BudgetBarSettings(final BudgetBarSettings settings) {
		_mdGui = settings._mdGui;  // no need to copy this object, use the same one
		_decimalChar = settings._decimalChar;
		_readOnly = settings._readOnly;
		
		_dateRangeKeys = new ArrayList<String>();
		_fireNotifications = true;
		_categoryIds = new TreeMap<Integer,Integer>();
		_underLimit = new BudgetLimit(BudgetLimitType.UNDER, _eventNotify);
		_warnLimit = new BudgetLimit(BudgetLimitType.WARNING, _eventNotify);
		_overLimit = new BudgetLimit(BudgetLimitType.OVER, _eventNotify);
		
		// copyTo() runs the setters, so _dateRangeType and _displayInterval are set here. It also
		// writes the date range preference unless read-only. Events fire, but the new instance has
		// no listeners yet.
		settings.copyTo(this);
		loadChoiceList();
	}
	
	// copies all settings values to the passed instance
	public final void copyTo(BudgetBarSettings thatSettings) {
		// Besides copying, setDateRangeOption() rebuilds the target's date range and saves the
		// option to preferences.
		thatSettings.setDateRangeOption(this.getDateRangeOption());
		thatSettings.setBudgetKey(this.getBudgetKey());
		// Limits are copied through their encoded string form, so the target keeps its own Color
		// and type instead of sharing state.
		thatSettings.getUnderLimit().loadFromSettings(BudgetLimitType.UNDER, this._underLimit.saveToSettings());
		thatSettings.getWarningLimit().loadFromSettings(BudgetLimitType.WARNING, this._warnLimit.saveToSettings());
		thatSettings.getOverLimit().loadFromSettings(BudgetLimitType.OVER, this._overLimit.saveToSettings());
		// The map overload keeps the exact order indexes, gaps included, rather than renumbering
		// them.
		thatSettings.setSelectedCategoryIds(this._categoryIds);
		thatSettings.setShowFullCategoryName(this._showFullCategoryName);
		thatSettings.setAutoRollUpCategories(this._autoRollUpCategories);
        thatSettings.setIncomeAsMaximum(this._incomeAsMaximum);
	}
	
	/*============================================================
	* GETTERS/SETTERS for internal settings
	============================================================*/	
	
	public PelnoviaGUI getMDGUI() {
		return _mdGui;
	}
	
	String getBudgetKey() {
		return _budgetKey;
	}
	
	// updates the budget key (Setter does not save)
	public void setBudgetKey(String newSelectedBudgetKey) {
		String old = _budgetKey;
		_budgetKey = newSelectedBudgetKey;
		if (_fireNotifications == true) {
			_eventNotify.firePropertyChange("selectedBudget", old, newSelectedBudgetKey);
		}				
	}
	
	// return the most recently selected date range.  Other classes use this to get the current date range
	DateRange getDateRange() {
		return _displayInterval;
	}

	// returns the current Date Range Option key
	String getDateRangeOption() {
		return this._dateRangeType.getResourceKey();
	}

	public Point getSettingsDialogSavedLocation() {
		return _settingsDlgLocation;
	}	

	public Dimension getSettingsDialogSavedSize() {
		return _settingsDlgSize;
	}
	
	public boolean getShowFullCategoryName() {
		return _showFullCategoryName;
	}
	
	public void setShowFullCategoryName(boolean showFullCategoryName) {
		boolean old = this._showFullCategoryName;
		_showFullCategoryName = showFullCategoryName;
		if (_fireNotifications == true) {
			_eventNotify.firePropertyChange("showFullName", old, showFullCategoryName);
		}		
	}
	
	public boolean getAutoRollUpCategories() {
		return true;
	}
	
	public void setAutoRollUpCategories(boolean autoRollUp) {
		boolean old = _autoRollUpCategories;
		_autoRollUpCategories = autoRollUp;
		if (this._fireNotifications == true) {
			_eventNotify.firePropertyChange("autoRollUp", old, autoRollUp);
		}	
	}

    public boolean getIncomeAsMaximum() {
        return this._incomeAsMaximum;
    }

    public void setIncomeAsMaximum(boolean incomeAsMaximum) {
        boolean old = this._incomeAsMaximum;
        this._incomeAsMaximum = incomeAsMaximum;
        if (_fireNotifications == true) {
            _eventNotify.firePropertyChange("incomeAsMax", old, incomeAsMaximum);
        }
    }

    // modifies the current date range setting
	void setDateRangeOption(String dateRangeOption) {
		// The other fields are derived from this key, so it is set first: the display interval is
		// rebuilt, then the option is stored as a preference.
		_dateRangeType = DateRangeOption.fromKey(dateRangeOption);
		buildDateRangeFromOption();
		saveDateRangeToPreferences();
	}


	// sets the location where the settings dialog was when it was closed
	public void saveSettingsDialogPosition(Point location, Dimension size) {
		if (_readOnly) {
			return;
		}
		
		// Both fields are cleared first, so a null argument or a missing GUI leaves null behind
		// rather than the previous value. Copies are stored so later changes to the caller's
		// objects do not leak in.
		_settingsDlgLocation = null;
		_settingsDlgSize = null;
		if (_mdGui != null) {
			if (location != null) {
				_settingsDlgLocation = new Point(location.x, location.y);
				_mdGui.getPreferences().setXYSetting("gui.budgetbars_settings_location", location);
			}
			if (size != null) {
				_settingsDlgSize = new Dimension(size.width, size.height);
				_mdGui.getPreferences().setSizeSetting("gui.budgetbars_settings_size", size);
			}
		}
	}
	
	// MUST ONLY Contain list of selected ID's (non-negative values).  
	public List<Integer> getSelectedCategoryIds() {
		// A copy in ascending order-index order, because the TreeMap iterates by key.
		return new ArrayList<Integer>(_categoryIds.values());
	}
	
	// updates the full list of currently selected Budget Categories.
	//
	// parm.newCategoryList - passed list of the new category ID's to select for display.
	void setSelectedCategoryIds(List<Integer> newCategoryList)  {		
		// recall existing data
		List<Integer> currentCategories = new ArrayList<Integer>(_categoryIds.values());
		// position of the next item (index).  This is based on the existing number of categories
		int orderIndex = currentCategories.size();	
		
		// insert & index new category ID's and handle any "flush" account types
		Map<Integer, Integer> newCategoryIds = new TreeMap<Integer, Integer>();
		for (Integer newCategoryId : newCategoryList) {			
			// currentCategories is taken before the loop, so a new ID repeated in the list is
			// added once per occurrence. An existing ID repeated overwrites its own rank.
			if (currentCategories.contains(newCategoryId) == true) {
				// new category ID matches existing category also in list.  Find the key of the existing data and
				// re-insert that pair so it does not change the original index.
				int existingIndex = currentCategories.indexOf(newCategoryId);
				newCategoryIds.put(existingIndex, newCategoryId);
			} else if (newCategoryId < 0) {
				// must be one of the "Flush" options, create data for each entry				
				for (Integer accountNum : AccountUtil.getAccountIdsOfType(_mdGui.getCurrentAccount(), -newCategoryId)) {
					newCategoryIds.put(orderIndex, accountNum);
					orderIndex++;
				}
			} else {
				// category ID does not match an existing ID inside the list, add as new data to the end
				newCategoryIds.put(orderIndex, newCategoryId);
				orderIndex++;
			}
		}
	
		// now save result
		this._categoryIds.clear();	
		// Renumbers to 0..n-1 in sorted order, so getCategoryOrderIndex() returns a dense position
		// after this call.
		orderIndex = 0;
		for (Integer categoryId : newCategoryIds.values()) {
			this._categoryIds.put(orderIndex, categoryId); 
			orderIndex++;
		}

		categoryListUpdated();
	}
	
	//  special method that preserves the passed order indexes and sets them exactly.
	void setSelectedCategoryIds(Map<Integer, Integer> newCategoryList)  {
		_categoryIds.clear();
		_categoryIds.putAll(newCategoryList);
		categoryListUpdated();
	}	
	
	public void categoryListUpdated() {
		if (_fireNotifications == true) {
			// With both values null the event always fires, since PropertyChangeSupport only skips
			// equal non-null values.
			_eventNotify.firePropertyChange("budgetBarCatList", null, null);
		}				
	}

	/*============================================================
	* STATE SAVE / RESTORE METHODS
	============================================================*/	

	// load the settings stored in the root account parameters OR if not present then build defaults from scratch and
	// immediately save them
	public void loadFromSettings(RootAccount root) {
		// Only a missing parameter triggers the build-and-save path. A present but empty value
		// below gets defaults that are not saved.
		if (root.doesParameterExist("budgetBar") == false) {
			// no plugin settings exist.  Normally for a first-start.  Setup initial defaults and immediately save them
			buildInitialSettings(root);
			return;
		}
	
		String settings = root.getParameter("budgetBar");
		if (settings == null || settings.length() == 0) {
			setDefaults();
		} else {
			try {
				StreamTable stream = new StreamTable();
				stream.readFrom(settings);				
				// Fields are assigned directly, so loading fires no change events.
				this._budgetKey = stream.getStr("budgetName", "");
				// categories - parse "index:id" pairs
				String[] catStrList = stream.getStrList("cats");			
				_categoryIds.clear();
				int backupIndex = 0;
				// Each entry is either "id", which takes its list position as index, or
				// "index:id". Any other shape is skipped but still advances the position.
				for (String catStr : catStrList) {
                    String[] keyPair = catStr.split(":");
                    if (keyPair.length == 1) {
                        // ID only, use the position as index
                        _categoryIds.put(backupIndex, Integer.valueOf(keyPair[0]));
                    } else if (keyPair.length == 2) {
                        // "index:id" pair
                        _categoryIds.put(Integer.valueOf(keyPair[0]), Integer.valueOf(keyPair[1]));
                    }
                    backupIndex++;
				}
				
				String value;
				// limit settings
				value = stream.getStr("underLimit", "");
				_underLimit.loadFromSettings(BudgetLimitType.UNDER, value);
				value = stream.getStr("warnLimit", "");
				_warnLimit.loadFromSettings(BudgetLimitType.WARNING, value);
				value = stream.getStr("overLimit", "");
				_overLimit.loadFromSettings(BudgetLimitType.OVER, value);

				_showFullCategoryName = stream.getBoolean("showFullCatName", false);
				// A missing key falls back to the defaults used by setDefaults(). The date range
				// is not stored here; it comes from preferences.
				_autoRollUpCategories = stream.getBoolean("autoRollUp", true);
                this._incomeAsMaximum = stream.getBoolean("incomeAsMax", false);
			} catch (StringEncodingException e) {
				System.err.println("Error loading settings for Budget Bar plugin, setting defaults.");
				setDefaults(); 				
			}
		}
	}

	// saves the current settings to the root account parameters
	public void saveToSettings(RootAccount root) {
		if (_readOnly) {
			return;
		}
		StreamTable stream = new StreamTable();	
		stream.put("budgetName", this._budgetKey);
		// categories - stored key Pairs as encoded string "index:id"
		String[] catStrList = new String[_categoryIds.size()];
		int index = 0;
		// Keys come out in ascending order. The index is written explicitly, so gaps survive a
		// save and load.
		for (Integer orderIndex : _categoryIds.keySet()) {
			Integer categoryID = _categoryIds.get(orderIndex);
			// insure correct ordering
			catStrList[index] = orderIndex.toString() + ":" + categoryID.toString();
			index++;
		}
		stream.setField("cats", catStrList);
		stream.put("underLimit", _underLimit.saveToSettings());
		stream.put("warnLimit", _warnLimit.saveToSettings());
		stream.put("overLimit", _overLimit.saveToSettings());
		
		stream.put("showFullCatName", this._showFullCategoryName);
		stream.put("autoRollUp", _autoRollUpCategories);
        stream.put("incomeAsMax", _incomeAsMaximum);

		String settings = stream.writeToString();
		root.setParameter("budgetBar", settings);
	}

	/*============================================================
	* PUBLIC GETTERS
	============================================================*/	
	
	// return the list of supported Date Range choice keys
	public List<String> getDateRangeChoiceKeys() {
		return _dateRangeKeys;
	}
	
	// return the Budget Limit settings (category level)
	public BudgetLimit getUnderLimit() {
		return _underLimit;
	}
	
	public BudgetLimit getWarningLimit() {
		return _warnLimit;
	}
	
	public BudgetLimit getOverLimit() {
		return _overLimit;
	}
	
	// return the decimal character for the current locale
	public char getDecimalChar() {
		return _decimalChar;
	}

	/*============================================================
	* SUPPORT METHODS
	============================================================*/
	
	// sets or clears the on/off flag for firing PropertyChangeSupport event notifications
	void suspendNotifications(boolean suspend) {
		// The limits share this object's change support, so they are switched together with it.
		this._fireNotifications = !suspend;
		_underLimit.suspendNotifications(suspend);
		_warnLimit.suspendNotifications(suspend);
		_overLimit.suspendNotifications(suspend);
	}
	
	// returns the data index for the passed category ID or -1 if not found
	public int getCategoryOrderIndex(Integer categoryId) {		
		// Linear scan. If an ID occurs more than once, the lowest index wins.
		for (Map.Entry<Integer,Integer> pair : _categoryIds.entrySet()) {
			if (pair.getValue().equals(categoryId) == true) {
				return pair.getKey().intValue();
			}
		}
		return -1;		
	}

	// returns the internal map of selected categories.  Map keys are order indexes and
	// pair values are category ID's.
	public Map<Integer, Integer> getCategoryMap() {
		// This is the live map. Changes made through it fire no notification and bypass
		// renumbering.
		return _categoryIds;
	}
	
	// ************************************************************
	// * HELPER FUNCTIONS
	// ************************************************************	
	
	// Builds default intial settings and saves them immediately.  Called when no settings exist yet.
	private void buildInitialSettings(RootAccount root) {
		setDefaults();

		// get what the default budget key should be
		String budgetKey = getDefaultBudgetKey(root);
		if (budgetKey == null) {
			return;
		}

		// Calls setBudgetKey() and setSelectedCategoryIds(), so change events fire here unless
		// suspended.
		addNonzeroBudgetItems(root, budgetKey);
	
		// Reached only when a budget exists. Otherwise nothing is saved, and the next load runs
		// this first-start path again.
		saveToSettings(root);
	}	

	// find the best Budget Key to display for default.  If a pre-existing key exists, try to use it.  If not, just return
	// the last Budget from the Budget list;
	private String getDefaultBudgetKey(RootAccount root) {
		BudgetList budgetList = root.getBudgetList();
		// A key saved under this root parameter is preferred, but only while it still names an
		// existing budget.
		String budgetKey = root.getParameter("sel_iyf_bdgt", null);
		if (budgetKey != null) {
			Budget budget = budgetList.getBudgetWithKey(budgetKey);
			if (budget != null) {
				// a budget exists with the saved key.  Use it as-is
				return budgetKey;
			}
		}

		// no valid saved budget key, just grab the last one in the list.  Return null if none exist yet.
		if (budgetList.getBudgetCount() > 0) {
			return budgetList.getBudget(budgetList.getBudgetCount() - 1).getKey();
		} else {
			// failed completely, return null
			return null;
		}
	}
	
	// load all income and expense categories with non-zero budget amount values into the current list.  Used in cases
	// where no settings are available and this is an initial setup.  
	// budgetKey - key to use.  Must already be validated as a real key (use getDefaultBudgetKey() call above)
	private void addNonzeroBudgetItems(RootAccount root, String budgetKey) {
		Budget budget = root.getBudgetList().getBudgetWithKey(budgetKey);
		List<Integer> categoryIds = new ArrayList<Integer>();
		for (BudgetItem item : budget.toArray()) {
			Account category = item.getTransferAccount();
			if (category != null) {
				// Items with a zero amount are left out. A category with several non-zero items is
				// added once per item.
				if (item.getAmount() != 0L) {
					if (category.getAccountType() == Account.ACCOUNT_TYPE_INCOME || category.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE) {
						categoryIds.add(category.getAccountNum());
					}
				}
			}				
		}
		setBudgetKey(budgetKey);
		setSelectedCategoryIds(categoryIds);
	}
	
	// obtains list of the resource keys with the display ordering for all the intervals we support
	private void loadChoiceList() {
		_dateRangeKeys.clear();
		// get list of supported date range options (excludes ALL DATES and CUSTOM options)
		List<DateRangeOption> options = new ArrayList<DateRangeOption>();
		for (DateRangeOption candidate : DateRangeOption.values()) {
			if ( ! DateRangeOption.DR_ALL_DATES.equals(candidate)
				&& ! DateRangeOption.DR_CUSTOM_DATE.equals(candidate)) {
				options.add(candidate);
			}
		}
		// Ascending by sort key, so the choice list follows the option's display order rather than
		// enum order.
		Collections.sort(options, new Comparator<DateRangeOption>() {
			@Override
			public int compare(DateRangeOption o1, DateRangeOption o2) {
				return (o1.getSortKey() - o2.getSortKey());
			}
		});
		for (DateRangeOption dateRange : options) {
			_dateRangeKeys.add(dateRange.getResourceKey());
		}		
	}

	// builds the DateRange for the currently set option
	private void buildDateRangeFromOption() {
		_displayInterval = _dateRangeType.getDateRange();
	}

	// saves the currently selected date range option to the preferences
	private void saveDateRangeToPreferences() {
		if (_readOnly) {
			return;
		}
		if (_mdGui != null) {
			_mdGui.getPreferences().setSetting("budgetbars_date_range", this._dateRangeType.getResourceKey());
		}
	}

	// called on initial creation and on any failure when attempting to load the settings.
	private void setDefaults() {
		_showFullCategoryName = false;
		_autoRollUpCategories = true;
        _incomeAsMaximum = false;
		_categoryIds.clear();
		_budgetKey = "";
		
		if (_mdGui != null) {
			// The stored preference wins. This month is used when none is saved.
			_dateRangeType = DateRangeOption.fromKey(_mdGui.getPreferences().getSetting("budgetbars_date_range", DateRangeOption.DR_THIS_MONTH.getResourceKey()));
			buildDateRangeFromOption();
			_settingsDlgLocation = _mdGui.getPreferences().getXYSetting("gui.budgetbars_settings_location", -1, -1);
			// -1,-1 is the "never saved" value passed above. Both coordinates must be negative to
			// count as unset.
			if (_settingsDlgLocation.x < 0 && _settingsDlgLocation.y < 0) {
				_settingsDlgLocation = null;
			}
			_settingsDlgSize = _mdGui.getPreferences().getSizeSetting("gui.budgetbars_settings_size", 0, 0);
			// 0 x 0 is the "never saved" size, so it maps to null and the dialog picks its own
			// size.
			if (_settingsDlgSize.width == 0 && _settingsDlgSize.height == 0) {
				_settingsDlgSize = null;
			}
		} else {
			// this reverts to default safely but is ONLY applicable when mdGUI is passed as null
			_dateRangeType = DateRangeOption.DR_THIS_MONTH;
			_displayInterval = new DateRange();
			_settingsDlgLocation = null;
			_settingsDlgSize = null;
		}
		
		// Limit defaults depend on each limit's type, which was set at construction.
		_underLimit.setDefaults();
		_warnLimit.setDefaults();
		_overLimit.setDefaults();
	}
}

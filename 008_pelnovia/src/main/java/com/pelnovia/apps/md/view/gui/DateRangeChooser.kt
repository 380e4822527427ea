package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.view.resources.DisplayableChoice
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import com.pelnovia.util.BasePropertyChangeReporter

import java.awt.Component
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusListener
import java.awt.event.ItemEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Arrays
import java.util.Comparator

import javax.swing.AbstractAction
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A set of controls that allow chooses a date range in the user interface
 */
open class DateRangeChooser(
	private val mdGUI: PelnoviaGUI,
	val defaultOption: DateRangeOption = DateRangeOption.DR_YEAR_TO_DATE,
	val enablePeriodParameters: Boolean = true,
	val excludeOptions: MutableList<DateRangeOption> = mutableListOf()
) :
	BasePropertyChangeReporter() {
	private val strings: MDStrings // a reference to the strings interface

	/** the set of possible date ranges in the pull down  */
	private val dateRangeOptions: Array<DateRangeChoice>

	/** this is the range that matches custom dates  */

	private var customOption: DateRangeChoice? = null

	/** this is the range that matches all dates  */

	private var allDatesOption: DateRangeChoice? = null

	val startDateField: JDateField
	val endDateField: JDateField

	/** this optionally wraps the [DateRange] and allows period adjustments  */
	var periodParameters: DateRangePeriodParameters? = null
		set(value) {
			// Every assignment, even of an equal value, rewrites the date fields, fires change
			// events and refreshes the buttons.
			field = value
			periodWasUpdated()
		}

	val rangeChoice: JComboBox<DateRangeChoice>

	val startJLabel: JLabel
	val endJLabel: JLabel
	val rangeChoiceLabel: JLabel
	val paramsLabel: JLabel

	private var ignoreDateChanges = false
	private var isEnabled = true
	private var oldRange: DateRange? = null
	private var oldOption: DateRangeOption? = null
	private var oldParams: DateRangePeriodParameters? = null

	val prevPeriodAction = MDAction.make(
		MDImages.getMDIconWithColor(
			"/com/pelnovia/apps/md/view/gui/glyphs/horizontal-left.png",
			mdGUI.getColors().defaultTextForeground
		)
	).callback { prevPeriodPressed()}

	val nextPeriodAction = MDAction.make(
		MDImages.getMDIconWithColor(
			"/com/pelnovia/apps/md/view/gui/glyphs/horizontal-right.png",
			mdGUI.getColors().defaultTextForeground
		)
	).callback { nextPeriodPressed()}

	val expandPeriodAction = MDAction.make(
		MDImages.getMDIconWithColor(
			"/com/pelnovia/apps/md/view/gui/glyphs/horizontal-expand.png",
			mdGUI.getColors().defaultTextForeground
		)
	).callback { expandPeriodPressed()}

	val compressPeriodAction = MDAction.make(
		MDImages.getMDIconWithColor(
			"/com/pelnovia/apps/md/view/gui/glyphs/horizontal-compress.png",
			mdGUI.getColors().defaultTextForeground
		)
	).callback { compressPeriodPressed()}

	val resetPeriodAction = MDAction.make(
		MDImages.getMDIconWithColor(
			"/com/pelnovia/apps/md/view/gui/glyphs/reset.png",
			mdGUI.getColors().defaultTextForeground
		)
	).callback { resetPeriodPressed()}

	/**
	 * Always an empty list.
	 */
	val actionListeners: List<ActionListener>
		get() = emptyList()

	val focusListeners: List<FocusListener>
		get() = emptyList()

	/**
	 * The result is a copy; later listener changes do not affect it.
	 */
	val propertyChangeListeners: List<PropertyChangeListener>
		get() = _eventNotify.getPropertyChangeListeners().toList()

	/**
	 * The name of the date chooser, if associated
	 */
	var name: String? = null

	/**
	 * Constructor without focus listener or action listener
	 *
	 * @param mdGUI        the GUI object to pass to the date range chooser
	 */
	constructor( mdGUI: PelnoviaGUI) : this(mdGUI, DateRangeOption.DR_YEAR_TO_DATE, false, mutableListOf())

	/**
	 * Strings interface
	 */
	fun getStrings(): MDStrings {
		return strings
	}

	/**
	 * @param mdGUI the GUI
	 * @param enableOffsetPeriods if values for [.getDateRange] are offsets for previous/next periods
	 */
	constructor(mdGUI: PelnoviaGUI, enableOffsetPeriods: Boolean)
			: this(mdGUI, DateRangeOption.DR_YEAR_TO_DATE, enableOffsetPeriods, mutableListOf())

	private fun prevPeriodPressed() {
		// The guard keeps a call from acting beyond the limits reported by updateEnabledStatus.
		// With null parameters the result stays null.
		if (!prevPeriodAction.isEnabled) return
		this.periodParameters = this.periodParameters?.incrementing(-1)
	}

	private fun nextPeriodPressed() {
		if (!nextPeriodAction.isEnabled) return
		this.periodParameters = this.periodParameters?.incrementing(1)
	}

	private fun expandPeriodPressed() {
		if (!expandPeriodAction.isEnabled) return
		this.periodParameters = this.periodParameters?.incrementing(0, 1)
	}

	private fun compressPeriodPressed() {
		if (!compressPeriodAction.isEnabled) return
		this.periodParameters = this.periodParameters?.incrementing(0, -1)
	}

	private fun resetPeriodPressed() {
		// There is no enabled guard here; when the parameters already equal the default this only
		// re-runs the setter.
		this.periodParameters = this.periodParameters?.copy(0, 1)
	}

	private fun createDateRangeOptions(mdGUI: PelnoviaGUI): Array<DateRangeChoice> {
		var choices = arrayOf<DateRangeChoice>()
		for (drOption in DateRangeOption.entries) {
			val choice = DateRangeChoice(mdGUI, drOption, drOption.keyStroke)
			// Recorded before the exclusion check. The init block guarantees neither of these
			// options is excluded.
			if (drOption == DateRangeOption.DR_CUSTOM_DATE) {
				customOption = choice
			} else if (drOption == DateRangeOption.DR_ALL_DATES) {
				allDatesOption = choice
			}
			if (excludeOptions.contains(drOption)) continue
			choices = choices.plus(DateRangeChoice(mdGUI, drOption, drOption.keyStroke))
		}
		// The pull down follows each option's sortKey in ascending order, not enum order.
		Arrays.sort(choices, DateRangeSortComparator())
		return choices
	}

	/**
	 * Adds the specific actions for each date choice
	 */
	private fun setupHotKeyMap() {
		for (choice in dateRangeOptions) {
			// WHEN_IN_FOCUSED_WINDOW lets the shortcuts work while any component in the window has
			// focus.
			rangeChoice.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(choice.keyStroke, choice.getActionMapKey())
			rangeChoice.getActionMap().put(
				choice.getActionMapKey(), DateRangeChoiceAction(
					choice
				)
			)
		}
	}

	/**
	 * Utilities that interrogate the choice
	 *
	 * @return true if a custom date range is selected
	 */
	val isCustomAsOfDatesSelected: Boolean
		get()  {
			return rangeChoice.selectedItem == customOption
		}

	/**
	 * Indicate whether the all dates date range option is selected
	 *
	 * @return true is yes else false
	 */
	fun isAllAsOfDatesSelected(): Boolean {
		return allDatesSelected
	}

	val allDatesSelected: Boolean
		get() = rangeChoice.selectedItem == allDatesOption

	fun selectAllDates() {
		rangeChoice.selectedItem = allDatesOption
		dateRangeWasSelected()
	}

	/**
	 * Sync UI elements with preferences
	 */
	fun preferencesUpdated() {
		val prefs = mdGUI.getPreferences()
		val res = mdGUI.getResources()

		startDateField.dateFormat = prefs.shortDateFormatter
		endDateField.dateFormat = prefs.shortDateFormatter

		startJLabel.text = res.labelify(mdGUI.getStrings().report_begindate)
		endJLabel.text = res.labelify(mdGUI.getStrings().report_enddate)
		rangeChoiceLabel.text = res.labelify(mdGUI.getStrings().srch_by_date)
		paramsLabel.foreground = mdGUI.getColors().secondaryTextFG
		prevPeriodAction.tooltip(mdGUI.getStrings().daterange_previous_period_tooltip)
		nextPeriodAction.tooltip(mdGUI.getStrings().daterange_next_period_tooltip)
		expandPeriodAction.tooltip(mdGUI.getStrings().daterange_expand_period_tooltip)
		compressPeriodAction.tooltip(mdGUI.getStrings().daterange_compress_period_tooltip)
		resetPeriodAction.tooltip(mdGUI.getStrings().daterange_reset_period_tooltip)
		paramsLabel.toolTipText = mdGUI.getStrings().daterange_params_tooltip

		// The index is remembered before the model is replaced. Restoring by index relies on
		// dateRangeOptions keeping its order.
		val dateRangeSel = rangeChoice.selectedIndex
		val savedParams = this.periodParameters
		rangeChoice.model = DefaultComboBoxModel(dateRangeOptions)
		// The longest label plus the " Ctrl-m " suffix becomes the prototype, so the closed box is
		// wide enough for any entry with its shortcut. protoChoice is null only when every label
		// is empty.
		var prototypeText = ""
		var protoChoice: DateRangeChoice? = null
		for (choice in dateRangeOptions) {
			val text = choice.value.toString()
			if (text.length > prototypeText.length) {
				prototypeText = text
				protoChoice = choice
			}
		}
		if (protoChoice == null) {
			protoChoice = dateRangeOptions[0]
		}
		rangeChoice.prototypeDisplayValue = DateRangeChoice(
			mdGUI,
			protoChoice.value,
			protoChoice.keyStroke, null, " Ctrl-m "
		)
		// Every option shows in the popup without scrolling.
		rangeChoice.maximumRowCount = dateRangeOptions.size
		if (dateRangeSel>= 0) {
			rangeChoice.selectedIndex = dateRangeSel
			this.periodParameters = savedParams
		}
	}

	val choice: JComponent
		get() = rangeChoice

	val choiceLabel: JComponent
		get() = rangeChoiceLabel

	val startField: JComponent
		get() = startDateField

	val startLabel: JComponent
		get() = startJLabel

	val endField: JComponent
		get() = endDateField

	val endLabel: JComponent
		get() = endJLabel

	/**
	 * Adds the various components to the given JPanel
	 * @param panel the panel that will get the elements added
	 * @param startingX the starting X location for the elements
	 * @param startingY the starting Y location for the elements
	 * @param includeChoiceLabel true if the choice label should be added
	 * before the choice value
	 * @param horizontal not used by this layout
	 * @return the number of vertical rows added by this panel to the layout
	 */
	@JvmOverloads
	fun addToPanel(
		panel: JPanel,
		startingX: Int = 0,
		startingY: Int = 0,
		includeChoiceLabel: Boolean = true,
		horizontal: Boolean = true
	): Int {
		val x = startingX
		var y = startingY
		val initialY = y

		if (includeChoiceLabel) {
			// the name of the choice "Date Range:" <[comboBox]>
			panel.add(rangeChoiceLabel, GridC.getc(x, y).label())
		}

		val choiceP = JPanel(GridBagLayout())

		var choiceX = 0

		// the choice
		choiceP.add(rangeChoice, GridC.getc(choiceX++, 0))

		var button = PelnoviaLAF.makePlainButton(prevPeriodAction)
		// Buttons are not focusable, so clicking one leaves keyboard focus where it was.
		button.isFocusable = false
		// the prev choice
		choiceP.add(button, GridC.getc(choiceX++, 0).filly())

		button = PelnoviaLAF.makePlainButton(nextPeriodAction)
		button.isFocusable = false
		// the next choice
		choiceP.add(button, GridC.getc(choiceX++, 0).filly())

		button = PelnoviaLAF.makePlainButton(expandPeriodAction)
		button.isFocusable = false
		// the expand choice
		choiceP.add(button, GridC.getc(choiceX++, 0).filly())

		button = PelnoviaLAF.makePlainButton(compressPeriodAction)
		button.isFocusable = false
		// the compress choice
		choiceP.add(button, GridC.getc(choiceX++, 0).filly())

		button = PelnoviaLAF.makePlainButton(resetPeriodAction)
		button.isFocusable = false
		// the reset choice
		choiceP.add(button, GridC.getc(choiceX++, 0).filly())

		choiceP.add(paramsLabel, GridC.getc(choiceX, 0).leftInset(10).west())

		// wx(1f) gives this column the panel's spare horizontal width.
		panel.add(choiceP, GridC.getc(x + 1, y).wx(1f).west())
		y++

		val rangeP = JPanel(GridBagLayout())

		var rangeX = 0

		// the from date
		rangeP.add(startDateField, GridC.getc(rangeX++, 0))
		// an "-"
		rangeP.add(JLabel(" - "), GridC.getc(rangeX++, 0))
		// the end date
		rangeP.add(endDateField, GridC.getc(rangeX, 0))
		// Two rows are always added: the choice row and the date row.
		panel.add(rangeP, GridC.getc(x + 1, y).west())
		y++

		return y - initialY
	}

	/**
	 * This will indicate the pull down should be set to the relative type
	 *
	 * @param dateOption range type indicated by the DateRangeOptions static value type
	 * @return true if the type is valid else false if not found
	 */
	fun setSelectedOption(dateOption: DateRangeOption): Boolean {
		val found = dateRangeOptions.firstOrNull{it.value == dateOption}
		if (found != null) {
			rangeChoice.selectedItem = found
			// Called directly because setting the item that is already selected fires no
			// ItemEvent, so the item listener would not run.
			dateRangeWasSelected()
			return true
		}
		return false
	}

	/**
	 * This will indicate the pull down should be set to the relative type
	 *
	 * @param dateOptionKey date option parameter indicated by the value type
	 * @return true if the type is valid else false if not found
	 */
	fun setSelectedOptionKey(dateOptionKey: String?): Boolean {
		val option = DateRangeOption.fromKey(dateOptionKey)
		if (option != null) {
			return setSelectedOption(option)
		} else {
			return false
		}
	}

	/**
	 * This will indicate the pull down should be set to the relative type
	 *
	 * @param dateOptionKey date option parameter indicated by the value type
	 * @deprecated Please use [.setSelectedOption]
	 */
	@Deprecated("Please use setSelectedOption(DateRangeOption)")
	fun setOption(dateOptionKey: String?) {
		val option = DateRangeOption.fromKey(dateOptionKey, DateRangeOption.DEFAULT)
		if (option != null) {
			setSelectedOption(option)
		}
	}

	/**
	 * Return the key from the pull down selection box that matches the time type string representation
	 *
	 * @return The selected date range option object
	 */
	fun getSelectedOption(): DateRangeOption {
		return dateRangeOptions[getSelectedIndex()].value
	}

	fun getSelectedIndex(): Int {
		val sel = rangeChoice.selectedIndex
		// No selection counts as the first sorted option, so getSelectedOption always has a value.
		return if (sel < 0) 0 else sel
	}

	fun setStartDate(startDate: Int) {
		// Custom is selected before the date is written. The field's change event then sees
		// custom, and the explicit call below covers the case where no event fired.
		rangeChoice.selectedItem = customOption
		startDateField.dateInt = startDate
		dateRangeWasSelected()
	}

	fun setEndDate(endDate: Int) {
		rangeChoice.selectedItem = customOption
		endDateField.dateInt = endDate
		dateRangeWasSelected()
	}

	/**
	 * Returns the date range based off of the user pull down selection and
	 * if available and aligned with the selected option, the user entered dates
	 * when the option is the custom option
	 *
	 * @return the date range
	 */
	val dateRange: DateRange
		get() = getDateRangeFromSelectedOption(true)

	fun optionWasChanged() {

		val newRange = getDateRangeFromSelectedOption(true)
		val newOption = getSelectedOption()
		val newParams = this.periodParameters

		// All three changes use the same property name, with a DateRange, a DateRangeOption or
		// DateRangePeriodParameters (possibly null) as values. Listeners must not assume the value
		// type.
		if (newRange != this.oldRange) {
			_eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, this.oldRange, newRange)
		}
		if (newOption != this.oldOption) {
			_eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, this.oldOption, newOption)
		}
		if (newParams != this.oldParams) {
			_eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, this.oldParams, newParams)
		}

		// These cached values make the next call fire only for what actually changed.
		this.oldRange = newRange
		this.oldOption = newOption
		this.oldParams = newParams

		updateEnabledStatus()
	}


	fun loadFromParameters(settings: SyncRecord): Boolean {
		return loadFromParameters(settings, defaultOption)
	}

	/**
	 * loads the state of the date range chooser using the given input map
	 * @return true if a valid dates were loaded, false if the stored date range is not valid
	 */
	fun loadFromParameters(settings: SyncRecord, defaultOption: DateRangeOption): Boolean {
		/**
		 * get the time range from the saved parameters
		 */
		var drOption = DateRangeOption.fromKey(settings.getString("daterange_option"))
		if (drOption == null) {
			drOption = defaultOption
		}

		// A stored key that matches no option falls back to defaultOption. The result stays false
		// if that option is not in the pull down.
		var foundSetting = setSelectedOption(drOption)

		paramsLabel.text = toLabelString(this.periodParameters)

		/* if it is a custom range set all the dates in the pull down */
		if (drOption == DateRangeOption.DR_CUSTOM_DATE) {

			// the from date
			if (isValidDateRange(settings)) {
				// A missing date reads as 0. These lines run only when isValidDateRange accepted
				// both stored dates.
				setStartDate(MDURLUtil.getDate(settings, PARAM_START_DATE, 0))

				// the end date
				setEndDate(MDURLUtil.getDate(settings, PARAM_END_DATE, 0))

				foundSetting = true
			}
		}

		// Parameters are read only after the option is selected, because selecting it clears
		// periodParameters. Reversing the order would discard the stored values. A missing or
		// unparsable string falls back to default parameters.
		if (foundSetting && drOption.isTransformable) {
			var parameters = DateRangePeriodParameters.fromStorageString(settings[PARAM_RANGE_PARAMS] as String?)
			if (parameters == null) {
				parameters = DateRangePeriodParameters()
			}
			this.periodParameters = parameters
		}

		return foundSetting
	}

	/**
	 * This will store the elements of the date range chooser into the passed
	 * SyncRecord.
	 */
	fun storeToParameters(settings: SyncRecord) {
		val dateRange = dateRange
		val selectedChoice = getSelectedOption()
		settings["daterange_option"] = selectedChoice.resourceKey
		// Null for non-transformable options.
		settings[PARAM_RANGE_PARAMS] = this.periodParameters?.toStorageString()
		if (dateRange != null && selectedChoice == DateRangeOption.DR_CUSTOM_DATE) {
			// the from date
			MDURLUtil.putDate(settings, PARAM_START_DATE, dateRange.startDateInt)
			// the to date
			MDURLUtil.putDate(settings, PARAM_END_DATE, dateRange.endDateInt)
		} else {
			// Non-custom ranges are recomputed from the option on load, so the stored dates are
			// zeroed.
			MDURLUtil.putDate(settings, PARAM_START_DATE, 0)
			MDURLUtil.putDate(settings, PARAM_END_DATE, 0)
		}
	}

	private fun dateRangeWasSelected() {
		val selectedOption = getSelectedOption()
		if (selectedOption.isTransformable) {
			// Existing parameters are kept here. They only survive when the item listener did not
			// clear them first, i.e. when the selection did not actually change.
			this.periodParameters = periodParameters ?: DateRangePeriodParameters()
		} else {
			this.periodParameters = null
		}
		optionWasChanged()
	}

	/**
	 * @param isEnabled true if enabled else not
	 * @param shouldHide true if it should also be hidden when disabled
	 */
	@JvmOverloads
	fun setEnabled(isEnabled: Boolean, shouldHide: Boolean = false) {
		this.isEnabled = isEnabled
		updateEnabledStatus(shouldHide)
	}

	private fun updateEnabledStatus(shouldHide: Boolean = false) {
		// Null parameters, as for non-transformable options, disable all period buttons.
		prevPeriodAction.isEnabled = this.periodParameters?.canDecreaseOffset ?: false
		nextPeriodAction.isEnabled = this.periodParameters?.canIncreaseOffset ?: false
		expandPeriodAction.isEnabled = this.periodParameters?.canExpandMultiple ?: false
		compressPeriodAction.isEnabled = this.periodParameters?.canCompressMultiple ?: false
		resetPeriodAction.isEnabled = this.periodParameters?.isDifferentFromDefault ?: false

		val comps = listOf(
			startJLabel,
			endJLabel,
			startDateField,
			endDateField,
			rangeChoiceLabel,
			rangeChoice
		)

		// The period buttons and paramsLabel are not in this list; their state comes only from
		// periodParameters.
		for (comp in comps) {
			comp.isEnabled = this.isEnabled
			if (shouldHide) {
				comp.isVisible = this.isEnabled
			}
		}
	}

	/**
	 * This compares against the range with periodParameters applied, so dates produced by an
	 * offset do not count as a custom edit.
	 */
	private fun datesVaryFromSelectedOption(): Boolean {
		val startDate = startDateField.dateInt
		val endDate = endDateField.dateInt
		val range = getDateRangeFromSelectedOption()
		return startDate != range.startDateInt || endDate != range.endDateInt
	}

	fun getDateRangeFromSelectedOption(applyParameters: Boolean = true): DateRange {
		val selectedOption = getSelectedOption()
		if (selectedOption == DateRangeOption.DR_CUSTOM_DATE) {
			return DateRange(startDateField.parseDate(), endDateField.parseDate())
		} else {
			return selectedOption.getDateRange(if (applyParameters) this.periodParameters else null)
		}
	}

	private fun periodWasUpdated() {
		// ignoreDateChanges is raised while the fields are rewritten, because each write fires
		// "dateChanged". Without it, DateOffsetPropertyChangeListener would treat the computed
		// dates as a user edit and could switch the choice to custom.
		if (this.ignoreDateChanges) return
		// update the start and end date fields to reflect new calculated date range
		val dateRange = getDateRangeFromSelectedOption()
		this.ignoreDateChanges = true
		startDateField.dateInt = dateRange.startDateInt
		endDateField.dateInt = dateRange.endDateInt
		this.ignoreDateChanges = false

		paramsLabel.text = toLabelString(this.periodParameters)

		optionWasChanged()
		updateEnabledStatus()
	}

	/**
	 * Builds the controls and selects the default option
	 */
	init {
		this.strings = mdGUI.getStrings()
		// the custom and all dates options can't be excluded
		excludeOptions.removeAll { drOption ->
			drOption == DateRangeOption.DR_CUSTOM_DATE || drOption == DateRangeOption.DR_ALL_DATES
		}
		this.dateRangeOptions = createDateRangeOptions(mdGUI)

		// create the lower elements
		val propChangeListener = DateOffsetPropertyChangeListener()

		this.startDateField = JDateField(mdGUI)
		startDateField.addPropertyChangeListener("dateChanged", propChangeListener)

		this.endDateField = JDateField(mdGUI)
		endDateField.addPropertyChangeListener("dateChanged", propChangeListener)

		// we want to listen for mouse clicks so we can detect if the user is editing the date field
		// and if so, change the date range to custom
		val clickListener = DateClickListener()
		startDateField.addMouseListener(clickListener)
		endDateField.addMouseListener(clickListener)

		this.startJLabel = JLabel(" ", 4)
		this.endJLabel = JLabel(" ", 4)
		this.rangeChoiceLabel = JLabel(" ", 4)
		this.paramsLabel = JLabel("     ")

		this.rangeChoice = JComboBox()
		// Called before the item listener is attached, so filling the model here fires no period
		// logic. Line 694 then selects the default with the listener in place.
		preferencesUpdated()

		// change the key selection to be based on keyboard shortcuts where applicable
		rangeChoice.keySelectionManager = object : JComboBox.KeySelectionManager {
			// The original manager is captured before replacement, so keys without a matching
			// shortcut fall back to the normal type-ahead.
			private val defaultManager = rangeChoice.getKeySelectionManager()
			override fun selectionForKey(_key: Char, model: ComboBoxModel<*>?): Int {
				val key = Character.toUpperCase(_key)
				val length = dateRangeOptions.size
				for (i in 0..<length) {
					val choice = dateRangeOptions[i]
					val ks = choice.keyStroke
					// KeyStroke.getKeyChar is CHAR_UNDEFINED for key-code strokes, so only
					// character strokes match here. The returned index is valid because the model
					// holds dateRangeOptions in the same order.
					if (ks != null && ks.getKeyChar() == key) {
						return i
					}
				}
				if (defaultManager != null) {
					return defaultManager.selectionForKey(key, model)
				}
				return -1
			}
		}

		rangeChoice.setRenderer(DateRangeListRenderer())

		rangeChoice.addItemListener { e ->
			if (e.stateChange == ItemEvent.SELECTED) {
				// A user pick drops the previous option's offsets, so dateRangeWasSelected starts
				// the new option with default DateRangePeriodParameters.
				periodParameters = null
				dateRangeWasSelected()
			}
		}

		setupHotKeyMap()
		setSelectedOption(defaultOption)
	}

	/**
	 * A generic wrapper for each date range option
	 *
	 * @property keyStroke The bound key stroke for this date range, if applicable
	 */
	class DateRangeChoice(
		resources: MDResourceProvider,
		option: DateRangeOption,
		val keyStroke: KeyStroke?,
		val params: DateRangePeriodParameters? = null,
		val suffix: String? = null
	) :
		DisplayableChoice<DateRangeOption>(resources, option) {
		override fun toString(): String {
			// Only the prototype value is built with a suffix; list entries show the plain label.
			if (this.suffix == null)
				return super.toString()
			else {
				return super.toString() + this.suffix
			}
		}

		fun getActionMapKey(): String {
			// The key is unique per option because resourceKey differs per option.
			return "DateRangeChooser." + this.value.resourceKey
		}
	}

	/**
	 * Handles when a user clicks in the date field. Sets it to custom
	 */
	private inner class DateClickListener : MouseAdapter() {
		override fun mouseClicked(event: MouseEvent) {
			// a double click with the left button switches to the custom range
			if (SwingUtilities.isLeftMouseButton(event) && event.clickCount > 1) {
				rangeChoice.selectedItem = customOption
			}
		}
	}

	/**
	 * Register when the start and end fields change after a value is entered
	 */
	private inner class DateOffsetPropertyChangeListener : PropertyChangeListener {
		override fun propertyChange(event: PropertyChangeEvent) {
			if (this@DateRangeChooser.ignoreDateChanges) return

			if (event.propertyName == "dateChanged") {
				val selectedOption = getSelectedOption()

				// selectedOption is read before the switch to custom. In that case the item
				// listener reports the change, and the check below skips a second
				// optionWasChanged.
				if (selectedOption != DateRangeOption.DR_CUSTOM_DATE) {
					// only set to custom if the dates vary from the calculated range
					if (datesVaryFromSelectedOption()) {
						rangeChoice.selectedItem = customOption
					}
				}

				if (selectedOption == DateRangeOption.DR_CUSTOM_DATE) {
					// only update option was changed when custom date range
					optionWasChanged()
				}
			}
		}
	}

	private inner class DateRangeSortComparator : Comparator<DateRangeChoice> {
		override fun compare(o1: DateRangeChoice, o2: DateRangeChoice): Int {
			return o1.value.sortKey - o2.value.sortKey
		}
	}

	/**
	 * Special renderer that will render the hot keys on the list
	 */
	private inner class DateRangeListRenderer : DefaultListCellRenderer() {
		private val _renderer: JMenuItem

		init {
			// A JMenuItem is used so the shortcut is drawn the way menus draw accelerators.
			_renderer = JMenuItem()
		}

		override fun getListCellRendererComponent(
			list: JList<*>?, value: Any, index: Int,
			isSelected: Boolean, cellHasFocus: Boolean
		): Component {
			val result =
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
			val choice = value as DateRangeChoice
			_renderer.setText(result.getText())
			// The item is opaque only when selected, so the highlight background shows and other
			// rows keep the list background.
			_renderer.setOpaque(isSelected)
			var showAccelerator = false
			try {
				// Index -1 is the closed box's own display, so the shortcut text appears only in
				// the open popup list.
				showAccelerator = (rangeChoice.isPopupVisible && index >= 0)
			} catch (t: Throwable) {
				t.printStackTrace(System.err)
			}
			if (showAccelerator) {
				_renderer.setAccelerator(choice.keyStroke)
			} else {
				_renderer.setAccelerator(null)
			}
			_renderer.setSelected(isSelected)
			_renderer.setForeground(result.getForeground())
			_renderer.setBackground(result.getBackground())
			_renderer.setEnabled(result.isEnabled())
			return _renderer
		}
	}

	/**
	 * Action that selects a date range choice
	 */
	private inner class DateRangeChoiceAction
	/**
	 * Define the action parameters
	 *
	 * @param _choice Time period choice
	 */(private val _choice: DateRangeChoice) : AbstractAction() {
		override fun actionPerformed(event: ActionEvent) {
			rangeChoice.selectedItem = _choice
		}
	}

	companion object {
		@JvmField
		var LOG: AppLogger = AppDebug.logger("DateRangeChooser").setEnabled(false, false)
			.also {
				it.setIncludeInEnableAll(false)
				it.setShowTimestamps(true)
			}

		/**
		 * The property name used when the date range changes
		 */
		const val PROP_DATE_RANGE_CHANGED: String = "dateRangeChanged"

		/**
		 * Parameter constants used in the state maps
		 */
		const val PARAM_START_DATE: String = "start_date"
		const val PARAM_END_DATE: String = "end_date"
		/** store [DateRangePeriodParameters] as a string  */
		const val PARAM_RANGE_PARAMS: String = "range_params"

		/** The Default values for the global Time pull down menu  */
		@Deprecated("Use {@link DateRangeOption#DR_YEAR_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_YEAR_TO_DATE: String = "year_to_date"
		@Deprecated("Use {@link DateRangeOption#DR_QUARTER_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_QUARTER_TO_DATE: String = "quarter_to_date"
		@Deprecated("Use {@link DateRangeOption#DR_MONTH_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_MONTH_TO_DATE: String = "month_to_date"
		@Deprecated("Use {@link DateRangeOption#DR_THIS_YEAR} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_THIS_YEAR: String = "this_year"
		@Deprecated("Use {@link DateRangeOption#DR_THIS_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_THIS_QUARTER: String = "this_quarter"
		@Deprecated("Use {@link DateRangeOption#DR_THIS_MONTH} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_THIS_MONTH: String = "this_month"
		@Deprecated("Use {@link DateRangeOption#DR_LAST_YEAR} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_LAST_YEAR: String = "last_year"
		@Deprecated("Use {@link DateRangeOption#DR_LAST_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_LAST_QUARTER: String = "last_quarter"
		@Deprecated("Use {@link DateRangeOption#DR_LAST_MONTH} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_LAST_MONTH: String = "last_month"
		@Deprecated("Use {@link DateRangeOption#DR_LAST_12_MONTHS} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_LAST_12_MONTHS: String = "last_12_months"
		@Deprecated("Use {@link DateRangeOption#DR_ALL_DATES} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_ALL_DATES: String = "all_dates"
		@Deprecated("Use {@link DateRangeOption#DR_CUSTOM_DATE} and  {@link DateRangeOption#getResourceKey()} instead. ")
		const val DR_CUSTOM_DATE: String = "custom_date"

        @JvmStatic
		fun isValidDateRange(drSettings: SyncRecord): Boolean {
			val startInt = MDURLUtil.getDate(drSettings, PARAM_START_DATE, 0)
			val endInt = MDURLUtil.getDate(drSettings, PARAM_END_DATE, 0)
			// Missing dates read as 0 before validation.
			return DateRange(startInt, endInt).isDateRangeValid()
		}

		/**
		 * Create a single shortcut object
		 *
		 * @param mdGUI The GUI interface
		 * @param dateKey Date range key indicator
		 * @return The date range choice object or null if invalid
		 */
		@JvmStatic
		fun createDateRangeChoiceFromKey(
			mdGUI: PelnoviaGUI,
			dateKey: String
		): DateRangeChoice? {
			// Returns null when no option has the given resource key.
			for (drOption in DateRangeOption.entries) {
				if (drOption.resourceKey == dateKey) {
					return DateRangeChoice(
						mdGUI,
						drOption,
						drOption.keyStroke
					)
				}
			}
			return null
		}
	}
}

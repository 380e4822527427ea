package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StreamTable;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Supplies a preset chooser plus start and end date fields. Callers place the components
 * themselves or use getPanel.
 */
public class DateRangeChooser
        implements ItemListener
{
  /**
   * Position of "all_dates" in the list built by preferencesUpdated, with the custom entry right
   * after it. Reordering the items breaks these indexes and the switch in dateRangeSelected.
   */
  private static final int ALL_DATES_IDX = 10;

  /**
   * The resource key (DateRangeOption key, as stored in settings) of each entry, in the order
   * preferencesUpdated lists them.
   */
  private static final String[] OPTION_KEYS = {
    "year_to_date", "quarter_to_date", "month_to_date",
    "this_year", "this_quarter", "this_month",
    "last_year", "last_quarter", "last_month", "last_12_months",
    "all_dates", "custom_date"
  };

  /** Listeners are told "dateRangeChanged" whenever the chosen range changes. */
  private final PropertyChangeSupport _eventNotify = new PropertyChangeSupport(this);
  private DateRange oldRange = null;
  /** True while dateRangeSelected sets both fields, so each single field change is not reported. */
  private boolean settingDates = false;

  private PelnoviaGUI mdGUI;

  private JDateField startField;
  private JDateField endField;
  private JComboBox dateRangeChoice;
  private JLabel startLabel, endLabel, choiceLabel;

  public DateRangeChooser (PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;

    UserPreferences prefs = mdGUI.getPreferences();
    this.startField = new JDateField(prefs.getShortDateFormatter());
    this.endField = new JDateField(prefs.getShortDateFormatter());
    this.startLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.endLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.choiceLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.dateRangeChoice = new JComboBox();

    // The list is filled before dates are computed, and the listener is added last so construction
    // triggers no item events. The new model selects index 0, year to date.
    preferencesUpdated();
    dateRangeSelected();
    dateRangeChoice.addItemListener(this);
    // Dates typed into the fields of a custom range change the range too, once a field takes the
    // finished date (focus lost or a date set), not at every key.
    PropertyChangeListener dateEdits = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) { if (!settingDates) rangeChanged(); }
    };
    this.startField.addPropertyChangeListener(JDateField.PROP_DATE_CHANGED, dateEdits);
    this.endField.addPropertyChangeListener(JDateField.PROP_DATE_CHANGED, dateEdits);
  }

  public JComponent getStartLabel() {
    return this.startLabel;
  }

  public JComponent getStartField() {
    return this.startField;
  }

  public JComponent getEndLabel() {
    return this.endLabel;
  }

  public JComponent getEndField() {
    return this.endField;
  }

  public JComponent getChoiceLabel() {
    return this.choiceLabel;
  }

  public JComponent getChoice() {
    return this.dateRangeChoice;
  }

  public boolean getAllDatesSelected() {
    return (dateRangeChoice.getSelectedIndex() == ALL_DATES_IDX);
  }

  /* Programattically set the "all dates" option. */
  public void selectAllDates() {
    dateRangeChoice.setSelectedIndex(ALL_DATES_IDX);
    dateRangeSelected();
  }

  /**
   * Rebuilds the labels in the current language and restores the previous index. Once the listener
   * is registered, that restore can rerun dateRangeSelected.
   */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getPreferences();
    this.startField.setDateFormat(prefs.getShortDateFormatter());
    this.endField.setDateFormat(prefs.getShortDateFormatter());
    this.startLabel.setText(mdGUI.getStr("report_begindate") + ": ");
    this.endLabel.setText(mdGUI.getStr("report_enddate") + ": ");
    this.choiceLabel.setText(mdGUI.getStr("srch_by_date") + ": ");

    int selIdx = dateRangeChoice.getSelectedIndex();

    String[] new_items = {mdGUI.getStr("year_to_date"),
      mdGUI.getStr("quarter_to_date"),
      mdGUI.getStr("month_to_date"),

      mdGUI.getStr("this_year"),
      mdGUI.getStr("this_quarter"),
      mdGUI.getStr("this_month"),

      mdGUI.getStr("last_year"),
      mdGUI.getStr("last_quarter"),
      mdGUI.getStr("last_month"),
      mdGUI.getStr("last_12_months"),
      mdGUI.getStr("all_dates"),
      mdGUI.getStr("custom_date")
    };
    dateRangeChoice.setModel(new DefaultComboBoxModel(new_items));
    if (selIdx >= 0) {
      dateRangeChoice.setSelectedIndex(selIdx);
    }
  }

  public JPanel getPanel() {
    JPanel p = new JPanel(new GridBagLayout());

    int r = 0;

    p.add(getChoiceLabel(), AwtUtil.getConstraints(0, r, 0f, 0f, 1, 1, true, true));
    p.add(getChoice(), AwtUtil.getConstraints(1, r++, 1f, 0f, 1, 1, true, false));

    p.add(getStartLabel(), AwtUtil.getConstraints(0, r, 0f, 0f, 1, 1, true, true));
    p.add(getStartField(), AwtUtil.getConstraints(1, r++, 1f, 0f, 1, 1, true, false));

    p.add(getEndLabel(), AwtUtil.getConstraints(0, r, 0f, 0f, 1, 1, true, true));
    p.add(getEndField(), AwtUtil.getConstraints(1, r++, 1f, 0f, 1, 1, true, false));

    return p;
  }

  /**
   * Either key switches to the custom range. A missing key keeps the field's current date, and a
   * date that fails to parse falls back to it.
   */
  public void setFromParameters(Hashtable params) {
    boolean dateSet = false;

    if (params.containsKey("start_date")) {
      this.startField.setDate(MDURLUtil.getDate(params, "start_date", this.startField.getDate()));
      dateSet = true;
    }

    if (params.containsKey("end_date")) {
      this.endField.setDate(MDURLUtil.getDate(params, "end_date", this.endField.getDate()));
      dateSet = true;
    }

    if (dateSet) {
      this.dateRangeChoice.setSelectedIndex(ALL_DATES_IDX+1);    //Custom date range
      dateRangeSelected();
    }
  }

  /**
   * All dates gives an unbounded DateRange rather than the dates in the fields.
   */
  public DateRange getDateRange() {
    return (getAllDatesSelected() ? new DateRange() :
            new DateRange(startField.getDate(), endField.getDate()));
  }

  /**
   * A negative index is treated as year to date. Presets overwrite both fields and disable them,
   * and only the custom entry leaves them editable with the user's dates.
   */
  private void dateRangeSelected() {
    int selType = dateRangeChoice.getSelectedIndex();

    if (selType < 0) {
      selType = 0;
    }

    boolean customRange = false;

    Calendar cal = Calendar.getInstance();
    Date now = cal.getTime();
    settingDates = true;
    switch (selType) {
      case 0:    //Year To Date
        this.endField.setDate(now);
        this.startField.setDate(Util.firstDayInYear(now));
        break;
      case 1:    //Quarter To Date
        this.endField.setDate(now);
        this.startField.setDate(Util.firstDayInQuarter(now));
        break;
      case 2:    //Month To Date
        this.endField.setDate(now);
        this.startField.setDate(Util.firstDayInMonth(now));
        break;

      case 3:    //This Year
        this.startField.setDate(Util.firstDayInYear(now));
        this.endField.setDate(Util.lastDayInYear(now));
        break;
      case 4:    //This Quarter
        this.startField.setDate(Util.firstDayInQuarter(now));
        this.endField.setDate(Util.lastDayInQuarter(now));
        break;
      case 5:    //This Month
        this.startField.setDate(Util.firstDayInMonth(now));
        this.endField.setDate(Util.lastDayInMonth(now));
        break;

      case 6:    //Last Year
        // Stepping back from the first of the month avoids day clamping. On 31 March, going back
        // one month from the 31st would land on 28 or 29 February instead.
        cal.setTime(Util.firstDayInMonth(now));
        cal.add(Calendar.YEAR, -1);
        this.startField.setDate(Util.firstDayInYear(cal.getTime()));
        this.endField.setDate(Util.lastDayInYear(cal.getTime()));
        break;
      case 7:    //Last Quarter
        cal.setTime(Util.firstDayInMonth(now));
        cal.add(Calendar.MONTH, -3);
        this.startField.setDate(Util.firstDayInQuarter(cal.getTime()));
        this.endField.setDate(Util.lastDayInQuarter(cal.getTime()));
        break;
      case 8:    //Last Month
        // On 31 March this gives 1 February through the last day of February.
        cal.setTime(Util.firstDayInMonth(now));
        cal.add(Calendar.MONTH, -1);
        this.startField.setDate(cal.getTime());
        this.endField.setDate(Util.lastDayInMonth(cal.getTime()));
        break;
      case 9:    //Last 12 Months
        this.endField.setDate(now);
        // Covers the same calendar day a year earlier, including time of day, up to now.
        cal.add(Calendar.MONTH, -12);
        this.startField.setDate(cal.getTime());
        break;

      case ALL_DATES_IDX:    //All Dates
        // The range runs from the epoch to one year ahead, so future-dated entries within a year
        // are included.
        this.startField.setDate(new Date(0));
        cal.add(Calendar.YEAR, 1);
        this.endField.setDate(cal.getTime());
        break;

      default:
        customRange = true;
    }
    settingDates = false;

    this.startField.setEnabled(customRange && this.dateRangeChoice.isEnabled());
    this.endField.setEnabled(customRange && this.dateRangeChoice.isEnabled());

    rangeChanged();
  }

  /** Tells the listeners if the range differs from the one they were last told. */
  private void rangeChanged() {
    DateRange newRange = getDateRange();
    if (!newRange.equals(this.oldRange)) {
      _eventNotify.firePropertyChange("dateRangeChanged", this.oldRange, newRange);
    }
    this.oldRange = newRange;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    _eventNotify.addPropertyChangeListener(listener);
  }

  /** Enables or disables all the controls; the date fields stay disabled unless custom. */
  public void setEnabled(boolean enabled) {
    this.dateRangeChoice.setEnabled(enabled);
    this.choiceLabel.setEnabled(enabled);
    this.startLabel.setEnabled(enabled);
    this.endLabel.setEnabled(enabled);
    dateRangeSelected();
  }

  /**
   * Selects the entry whose resource key (a DateRangeOption key) is optionKey.
   * @return false if no entry has that key
   */
  public boolean setOption(String optionKey) {
    for (int i = 0; i < OPTION_KEYS.length; i++) {
      if (OPTION_KEYS[i].equals(optionKey)) {
        // Called directly too, since selecting the entry already selected fires no ItemEvent.
        this.dateRangeChoice.setSelectedIndex(i);
        dateRangeSelected();
        return true;
      }
    }
    return false;
  }

  /** Switches to the custom range with the given start (YYYYMMDD). */
  public void setStartDate(int startDate) {
    this.dateRangeChoice.setSelectedIndex(ALL_DATES_IDX+1);
    this.startField.setDateInt(startDate);
    dateRangeSelected();
  }

  /** Switches to the custom range with the given end (YYYYMMDD). */
  public void setEndDate(int endDate) {
    this.dateRangeChoice.setSelectedIndex(ALL_DATES_IDX+1);
    this.endField.setDateInt(endDate);
    dateRangeSelected();
  }

  /**
   * Loads the choice stored by storeToParameters; year to date if none is stored.
   * @return true if a valid setting was loaded
   */
  public boolean loadFromParameters(StreamTable settings) {
    return loadFromParameters(settings, OPTION_KEYS[0]);
  }

  public boolean loadFromParameters(StreamTable settings, DateRangeOption defaultOption) {
    return loadFromParameters(settings, defaultOption.getResourceKey());
  }

  private boolean loadFromParameters(StreamTable settings, String defaultKey) {
    String optionKey = settings.getStr("daterange_option", null);
    boolean foundSetting = optionKey != null && setOption(optionKey);
    // A stored key that matches no entry falls back to the default.
    if (!foundSetting) {
      optionKey = defaultKey;
      setOption(optionKey);
    }

    // A custom range also restores its dates, when both are stored and in order.
    if ("custom_date".equals(optionKey)) {
      int startInt = MDURLUtil.getDate(settings, "start_date", 0);
      int endInt = MDURLUtil.getDate(settings, "end_date", 0);
      if (startInt > 0 && endInt > 0 && startInt <= endInt) {
        setStartDate(startInt);
        setEndDate(endInt);
        foundSetting = true;
      }
    }
    return foundSetting;
  }

  /**
   * Stores the choice under "daterange_option"; the dates are stored only for a custom range
   * (others are recomputed from the choice when loaded), else as 0.
   */
  public void storeToParameters(StreamTable settings) {
    int sel = this.dateRangeChoice.getSelectedIndex();
    if (sel < 0) sel = 0;
    settings.put("daterange_option", OPTION_KEYS[sel]);
    if (sel == ALL_DATES_IDX+1) {
      DateRange range = getDateRange();
      MDURLUtil.putDate(settings, "start_date", range.getStartDateInt());
      MDURLUtil.putDate(settings, "end_date", range.getEndDateInt());
    } else {
      MDURLUtil.putDate(settings, "start_date", 0);
      MDURLUtil.putDate(settings, "end_date", 0);
    }
  }

  public void itemStateChanged(ItemEvent e) {
    // A combo box sends both a deselect and a select event for each change, so this can run twice,
    // and both runs read the same index.
    if (e.getSource() == this.dateRangeChoice) {
      dateRangeSelected();
    }
  }
}

package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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

    this.startField.setEnabled(customRange);
    this.endField.setEnabled(customRange);
  }

  public void itemStateChanged(ItemEvent e) {
    // A combo box sends both a deselect and a select event for each change, so this can run twice,
    // and both runs read the same index.
    if (e.getSource() == this.dateRangeChoice) {
      dateRangeSelected();
    }
  }
}

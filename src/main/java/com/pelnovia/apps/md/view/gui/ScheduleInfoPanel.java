/*
 * Edits a reminder's schedule in a form: a start date, an optional end date, and four tabs for
 * daily, weekly, monthly and yearly repetition. setScheduleData copies a Reminder into the
 * controls, ticks the matching boxes and selects the first tab that has data. getScheduleData
 * writes the controls back into a Reminder through its setters. Both the constructor's listeners
 * and setScheduleData run the same two helpers. One enables the end-date field and the other puts
 * a marker icon on each tab that has at least one active option.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own ActionListener, so every listened checkbox triggers the same refresh of the
 * end-date field and the tab icons.
 */
public class ScheduleInfoPanel extends JPanel
                               implements ActionListener {

  // weekly
  private JComboBox wModifierChoice;

  /**
   * Weekday checkboxes, one per Calendar day constant; getScheduleData collects them Sunday first,
   * so the weekly array comes out in ascending Calendar order.
   */
  private JCheckBox wMonCheckbox;

  private JCheckBox wTueCheckbox;

  private JCheckBox wWedCheckbox;

  private JCheckBox wThuCheckbox;

  private JCheckBox wFriCheckbox;

  private JCheckBox wSatCheckbox;

  private JCheckBox wSunCheckbox;

  // monthly
  private JComboBox mModifierChoice;

  /**
   * Day-of-month checkboxes for days 1 to 31; each one's number is the value stored in the
   * reminder's monthly array.
   */
  private JCheckBox m1Checkbox;

  private JCheckBox m2Checkbox;

  private JCheckBox m3Checkbox;

  private JCheckBox m4Checkbox;

  private JCheckBox m5Checkbox;

  private JCheckBox m6Checkbox;

  private JCheckBox m7Checkbox;

  private JCheckBox m8Checkbox;

  private JCheckBox m9Checkbox;

  private JCheckBox m10Checkbox;

  private JCheckBox m11Checkbox;

  private JCheckBox m12Checkbox;

  private JCheckBox m13Checkbox;

  private JCheckBox m14Checkbox;

  private JCheckBox m15Checkbox;

  private JCheckBox m16Checkbox;

  private JCheckBox m17Checkbox;

  private JCheckBox m18Checkbox;

  private JCheckBox m19Checkbox;

  private JCheckBox m20Checkbox;

  private JCheckBox m21Checkbox;

  private JCheckBox m22Checkbox;

  private JCheckBox m23Checkbox;

  private JCheckBox m24Checkbox;

  private JCheckBox m25Checkbox;

  private JCheckBox m26Checkbox;

  private JCheckBox m27Checkbox;

  private JCheckBox m28Checkbox;

  private JCheckBox m29Checkbox;

  private JCheckBox m30Checkbox;

  private JCheckBox m31Checkbox;
  
  /**
   * Stands for the last day of the month and is stored as 32, one past the highest real day, so it
   * cannot clash with a real day number.
   */
  private JCheckBox mLastCheckbox;

  /**
   * Start date of the schedule; its date int is loaded from the reminder and its date is written
   * back through setInitialDate.
   */
  private JDateField
    firstDayField;

  /**
   * Turns daily repetition on; when it is clear, getScheduleData stores 0 whatever repeatDaysField
   * holds.
   */
  private JCheckBox
    repeatCheckbox;

  /**
   * Free text for the day interval; it is parsed only in getScheduleData, and text that does not
   * parse stores 0.
   */
  private JTextField
    repeatDaysField;

  private JCheckBox
    repeatYearlyCheckbox;

  /**
   * Whether an end date applies; lastDayChecker keeps lastDayField enabled exactly when this is
   * selected.
   */
  private JCheckBox
    lastDayCheckbox;

  private JDateField
    lastDayField;
  
  /**
   * Marker icon for tabs that have an active option; it stays null if the image fails to load, and
   * then the tabs show no marker.
   */
  private Icon
    checkedTabImage;

  /**
   * Tab order fixed at construction: 0 daily, 1 weekly, 2 monthly, 3 annually; iconChecker and
   * setScheduleData address tabs by these indexes.
   */
  private JTabbedPane
    intervalPane;
  /**
   * Holds the reminder most recently passed to setScheduleData.
   */
  private Reminder lastSetReminder = null;
  
  /**
   * Builds all controls with label text taken from mdGUI.getStr and date fields using the
   * preferences' short date formatter, then lays them out and registers this panel as listener.
   * The end-date field starts enabled until the first setScheduleData or checkbox action calls
   * lastDayChecker.
   */
  public ScheduleInfoPanel(PelnoviaGUI mdGUI) {
    this.setLayout(new GridBagLayout());
    JPanel firstPanel = new JPanel(new GridBagLayout());
    firstPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
    intervalPane = new JTabbedPane();
    intervalPane.setBorder(new EmptyBorder(10, 0, 0, 0));

    JPanel
      weeklyPanel = new JPanel(new GridBagLayout()),
      monthlyPanel = new JPanel(new GridBagLayout()),
      yearlyPanel = new JPanel(new GridBagLayout()),
      repeatingPanel = new JPanel(new GridBagLayout());

    PelnoviaLAF.fixForMac(weeklyPanel);
    
    // Failure to load the icon is only reported on stderr, so the panel still builds and works
    // without tab markers.
    try {
      checkedTabImage = new ImageIcon(
        AwtUtil.loadImage(
          "/com/pelnovia/apps/md/view/gui/images/md_txn_cleared_icon.gif"
        )
      );
    } catch (Exception e) {
      System.err.println("Icon for ScheduleInfoPanel tab pane not found.");
    }
    
    wMonCheckbox = new JCheckBox(mdGUI.getStr("mon_s"));
    wTueCheckbox = new JCheckBox(mdGUI.getStr("tue_s"));
    wWedCheckbox = new JCheckBox(mdGUI.getStr("wed_s"));
    wThuCheckbox = new JCheckBox(mdGUI.getStr("thu_s"));
    wFriCheckbox = new JCheckBox(mdGUI.getStr("fri_s"));
    wSatCheckbox = new JCheckBox(mdGUI.getStr("sat_s"));
    wSunCheckbox = new JCheckBox(mdGUI.getStr("sun_s"));
    // Combo index matches the monthly modifier value 0 to 4 that setScheduleData and
    // getScheduleData convert to and from, so the order of these five strings must not change.
    String[] mModifiers = { mdGUI.getStr("r_m_every"),
                            mdGUI.getStr("r_m_every_other"),
                            mdGUI.getStr("r_m_every_third"),
                            mdGUI.getStr("r_m_every_fourth"),
                            mdGUI.getStr("r_m_every_sixth") };
    mModifierChoice = new JComboBox(mModifiers);
    m1Checkbox = new JCheckBox(mdGUI.getStr("r_m_1"));
    m2Checkbox = new JCheckBox(mdGUI.getStr("r_m_2"));
    m3Checkbox = new JCheckBox(mdGUI.getStr("r_m_3"));
    m4Checkbox = new JCheckBox(mdGUI.getStr("r_m_4"));
    m5Checkbox = new JCheckBox(mdGUI.getStr("r_m_5"));
    m6Checkbox = new JCheckBox(mdGUI.getStr("r_m_6"));
    m7Checkbox = new JCheckBox(mdGUI.getStr("r_m_7"));
    m8Checkbox = new JCheckBox(mdGUI.getStr("r_m_8"));
    m9Checkbox = new JCheckBox(mdGUI.getStr("r_m_9"));
    m10Checkbox = new JCheckBox(mdGUI.getStr("r_m_10"));
    m11Checkbox = new JCheckBox(mdGUI.getStr("r_m_11"));
    m12Checkbox = new JCheckBox(mdGUI.getStr("r_m_12"));
    m13Checkbox = new JCheckBox(mdGUI.getStr("r_m_13"));
    m14Checkbox = new JCheckBox(mdGUI.getStr("r_m_14"));
    m15Checkbox = new JCheckBox(mdGUI.getStr("r_m_15"));
    m16Checkbox = new JCheckBox(mdGUI.getStr("r_m_16"));
    m17Checkbox = new JCheckBox(mdGUI.getStr("r_m_17"));
    m18Checkbox = new JCheckBox(mdGUI.getStr("r_m_18"));
    m19Checkbox = new JCheckBox(mdGUI.getStr("r_m_19"));
    m20Checkbox = new JCheckBox(mdGUI.getStr("r_m_20"));
    m21Checkbox = new JCheckBox(mdGUI.getStr("r_m_21"));
    m22Checkbox = new JCheckBox(mdGUI.getStr("r_m_22"));
    m23Checkbox = new JCheckBox(mdGUI.getStr("r_m_23"));
    m24Checkbox = new JCheckBox(mdGUI.getStr("r_m_24"));
    m25Checkbox = new JCheckBox(mdGUI.getStr("r_m_25"));
    m26Checkbox = new JCheckBox(mdGUI.getStr("r_m_26"));
    m27Checkbox = new JCheckBox(mdGUI.getStr("r_m_27"));
    m28Checkbox = new JCheckBox(mdGUI.getStr("r_m_28"));
    m29Checkbox = new JCheckBox(mdGUI.getStr("r_m_29"));
    m30Checkbox = new JCheckBox(mdGUI.getStr("r_m_30"));
    m31Checkbox = new JCheckBox(mdGUI.getStr("r_m_31"));
    mLastCheckbox = new JCheckBox(mdGUI.getStr("r_m_last"));
    
    // Both date fields take the short date formatter from the preferences, so dates are shown and
    // parsed in the user's chosen format.
    firstDayField = new JDateField(mdGUI.getMain().getPreferences()
                                    .getShortDateFormatter());
    repeatCheckbox = new JCheckBox(mdGUI.getStr("r_e_1"));
    repeatDaysField = new JTextField();
    repeatYearlyCheckbox = new JCheckBox(mdGUI.getStr("r_rpt_yearly"));
    lastDayCheckbox = new JCheckBox();
    // Only the end-date checkbox needs this listener in order to toggle lastDayField; the other
    // checkboxes are registered further down.
    lastDayCheckbox.addActionListener(this);
    lastDayField = new JDateField(mdGUI.getMain().getPreferences()
                                   .getShortDateFormatter());
    
    // Top row: start-date label and field, a spacer, then the end-date checkbox, its label and
    // field.
    firstPanel.add(new JLabel(mdGUI.getStr("sch_f_d") + ": "),
                   AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
    firstPanel.add(firstDayField,
                   AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true));
    firstPanel.add(new JLabel(" "),
                   AwtUtil.getConstraints(2, 0, 1, 0, 1, 1, true, true));
    firstPanel.add(lastDayCheckbox,
                   AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, true, true));
    firstPanel.add(new JLabel(mdGUI.getStr("sch_l_d") + ": "),
                   AwtUtil.getConstraints(4, 0, 0, 0, 1, 1, true, true));
    firstPanel.add(lastDayField,
                   AwtUtil.getConstraints(5, 0, 1, 0, 1, 1, true, true));

    // Combo index matches the weekly modifier value 0 to 6 used by setScheduleData and
    // getScheduleData, so these seven entries must stay in this order.
    String[] wModifiers = { mdGUI.getStr("r_w_every"),
                            mdGUI.getStr("r_w_first"),
                            mdGUI.getStr("r_w_second"),
                            mdGUI.getStr("r_w_third"),
                            mdGUI.getStr("r_w_fourth"),
                            mdGUI.getStr("r_w_fifth"),
                            mdGUI.getStr("r_w_last"), };
    wModifierChoice = new JComboBox(wModifiers);
    GridBagLayout
      gridbag = new GridBagLayout();

    // The same GridBagLayout instance is set on the weekly panel and on both of its sub-panels.
    weeklyPanel.setLayout(gridbag);

    JPanel
      weeklyPanel1 = new JPanel(),
      weeklyPanel2 = new JPanel();

    weeklyPanel1.setLayout(gridbag);
    weeklyPanel2.setLayout(gridbag);
    weeklyPanel1.add(new JLabel(mdGUI.getStr("r_w") + ": "),
                     AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, false, true));
    weeklyPanel1.add(wModifierChoice,
                     AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, true));
    weeklyPanel1.add(new JLabel(" "),
                     AwtUtil.getConstraints(0, 1, 0, 1, 1, 1, false, true));

    // Weekday boxes are added Sunday first, in the same order getScheduleData collects them.
    weeklyPanel2.add(wSunCheckbox,
                     AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wMonCheckbox,
                     AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wTueCheckbox,
                     AwtUtil.getConstraints(2, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wWedCheckbox,
                     AwtUtil.getConstraints(3, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wThuCheckbox,
                     AwtUtil.getConstraints(4, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wFriCheckbox,
                     AwtUtil.getConstraints(5, 0, 1, 0, 1, 1, false, false));
    weeklyPanel2.add(wSatCheckbox,
                     AwtUtil.getConstraints(6, 0, 1, 0, 1, 1, false, false));
    weeklyPanel.add(weeklyPanel1,
                    AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, false));
    weeklyPanel.add(weeklyPanel2,
                    AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, false));
    weeklyPanel.add(new JLabel(mdGUI.getStr("of_the_month"), JLabel.CENTER),
                    AwtUtil.getConstraints(0, 2, 1, 1, 1, 1, true, false));

    // Holder row for the monthly modifier label and combo; it spans the full width above the day
    // grid.
    JPanel tmpP = new JPanel(new GridBagLayout());

    tmpP.add(new JLabel(mdGUI.getStr("r_w") + ": "),
             AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, false));
    tmpP.add(mModifierChoice,
             AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, false));
    tmpP.add(Box.createVerticalStrut(5),
             AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    monthlyPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    monthlyPanel.add(tmpP,
                     AwtUtil.getConstraints(0, 0, 1, 0, 8, 1, true, true));
    // For day n the first two constraint arguments are (n-1)/4+1 and (n-1)%4+1, so day 10 gets 3
    // and 2; the last-day box continues the pattern at 8 and 4 after day 31.
    monthlyPanel.add(m1Checkbox,
                     AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m2Checkbox,
                     AwtUtil.getConstraints(1, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m3Checkbox,
                     AwtUtil.getConstraints(1, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m4Checkbox,
                     AwtUtil.getConstraints(1, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m5Checkbox,
                     AwtUtil.getConstraints(2, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m6Checkbox,
                     AwtUtil.getConstraints(2, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m7Checkbox,
                     AwtUtil.getConstraints(2, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m8Checkbox,
                     AwtUtil.getConstraints(2, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m9Checkbox,
                     AwtUtil.getConstraints(3, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m10Checkbox,
                     AwtUtil.getConstraints(3, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m11Checkbox,
                     AwtUtil.getConstraints(3, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m12Checkbox,
                     AwtUtil.getConstraints(3, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m13Checkbox,
                     AwtUtil.getConstraints(4, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m14Checkbox,
                     AwtUtil.getConstraints(4, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m15Checkbox,
                     AwtUtil.getConstraints(4, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m16Checkbox,
                     AwtUtil.getConstraints(4, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m17Checkbox,
                     AwtUtil.getConstraints(5, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m18Checkbox,
                     AwtUtil.getConstraints(5, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m19Checkbox,
                     AwtUtil.getConstraints(5, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m20Checkbox,
                     AwtUtil.getConstraints(5, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m21Checkbox,
                     AwtUtil.getConstraints(6, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m22Checkbox,
                     AwtUtil.getConstraints(6, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m23Checkbox,
                     AwtUtil.getConstraints(6, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m24Checkbox,
                     AwtUtil.getConstraints(6, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m25Checkbox,
                     AwtUtil.getConstraints(7, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m26Checkbox,
                     AwtUtil.getConstraints(7, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m27Checkbox,
                     AwtUtil.getConstraints(7, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m28Checkbox,
                     AwtUtil.getConstraints(7, 4, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m29Checkbox,
                     AwtUtil.getConstraints(8, 1, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m30Checkbox,
                     AwtUtil.getConstraints(8, 2, 1, 0, 1, 1, true, false));
    monthlyPanel.add(m31Checkbox,
                     AwtUtil.getConstraints(8, 3, 1, 0, 1, 1, true, false));
    monthlyPanel.add(mLastCheckbox,
                     AwtUtil.getConstraints(8, 4, 1, 0, 1, 1, true, false));

    // Empty labels with nonzero weight on either side pad the single yearly checkbox and the daily
    // row.
    yearlyPanel.add(new JLabel(""),
                    AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    yearlyPanel.add(repeatYearlyCheckbox,
                    AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, true, true));
    repeatingPanel.add(new JLabel(""),
                       AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    repeatingPanel.add(repeatCheckbox,
                       AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, true, true));
    repeatingPanel.add(repeatDaysField,
                       AwtUtil.getConstraints(2, 0, 1, 0, 1, 1, true, true));
    repeatingPanel.add(new JLabel(" " + mdGUI.getStr("r_e_2"), JLabel.LEFT),
                       AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, true, true));
    repeatingPanel.add(new JLabel(""),
                       AwtUtil.getConstraints(4, 0, 1, 0, 1, 1, true, true));

    // Add order sets the tab indexes that iconChecker and setScheduleData use; inserting or
    // reordering tabs here means updating those numeric indexes too.
    intervalPane.add(mdGUI.getStr("r_daily"), repeatingPanel);
    intervalPane.add(mdGUI.getStr("r_weekly"), weeklyPanel);
    intervalPane.add(mdGUI.getStr("r_monthly"), monthlyPanel);
    intervalPane.add(mdGUI.getStr("r_annually"), yearlyPanel);
    
    // Each weekday, day-of-month, daily and yearly checkbox sends its action to actionPerformed so
    // the tab markers follow the user's clicks; the combos and the day-count text field have no
    // listener and do not refresh the markers.
    wMonCheckbox.addActionListener(this);
    wTueCheckbox.addActionListener(this);
    wWedCheckbox.addActionListener(this);
    wThuCheckbox.addActionListener(this);
    wFriCheckbox.addActionListener(this);
    wSatCheckbox.addActionListener(this);
    wSunCheckbox.addActionListener(this);
    m1Checkbox.addActionListener(this);
    m2Checkbox.addActionListener(this);
    m3Checkbox.addActionListener(this);
    m4Checkbox.addActionListener(this);
    m5Checkbox.addActionListener(this);
    m6Checkbox.addActionListener(this);
    m7Checkbox.addActionListener(this);
    m8Checkbox.addActionListener(this);
    m9Checkbox.addActionListener(this);
    m10Checkbox.addActionListener(this);
    m11Checkbox.addActionListener(this);
    m12Checkbox.addActionListener(this);
    m13Checkbox.addActionListener(this);
    m14Checkbox.addActionListener(this);
    m15Checkbox.addActionListener(this);
    m16Checkbox.addActionListener(this);
    m17Checkbox.addActionListener(this);
    m18Checkbox.addActionListener(this);
    m19Checkbox.addActionListener(this);
    m20Checkbox.addActionListener(this);
    m21Checkbox.addActionListener(this);
    m22Checkbox.addActionListener(this);
    m23Checkbox.addActionListener(this);
    m24Checkbox.addActionListener(this);
    m25Checkbox.addActionListener(this);
    m26Checkbox.addActionListener(this);
    m27Checkbox.addActionListener(this);
    m28Checkbox.addActionListener(this);
    m29Checkbox.addActionListener(this);
    m30Checkbox.addActionListener(this);
    m31Checkbox.addActionListener(this);
    mLastCheckbox.addActionListener(this);
    repeatCheckbox.addActionListener(this);
    repeatYearlyCheckbox.addActionListener(this);
    
    PelnoviaLAF.fixForMacRecursive(weeklyPanel);
    PelnoviaLAF.fixForMacRecursive(monthlyPanel);
    PelnoviaLAF.fixForMacRecursive(yearlyPanel);
    PelnoviaLAF.fixForMacRecursive(repeatingPanel);
    
    // The top row and the tab pane both span two cells; the tab pane sits in the second row with
    // vertical weight, so it takes extra height.
    this.add(firstPanel,
             AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));
    this.add(intervalPane,
             AwtUtil.getConstraints(0, 1, 1, 1, 2, 1, true, true));
  }
  
  /**
   * Enables lastDayField only while lastDayCheckbox is selected, so a disabled field signals that
   * no end date will be saved.
   */
  private void lastDayChecker() {
    if (lastDayCheckbox.isSelected())
      lastDayField.setEnabled(true);
    else
      lastDayField.setEnabled(false);
  }
  
  /**
   * Runs on any registered checkbox action without checking the source; both refreshes are cheap
   * and idempotent, so recomputing everything keeps the end-date field and all four tab icons
   * consistent.
   */
  public void actionPerformed(ActionEvent e) {
    lastDayChecker();
    iconChecker();
  }
  
  /**
   * Recomputes all four tab icons from the current checkbox states: a tab gets checkedTabImage if
   * any of its boxes is selected and loses its icon otherwise. Only checkboxes count, so typed
   * text in the day-count field or a combo choice alone never marks a tab.
   */
  private void iconChecker() {
    if (repeatCheckbox.isSelected())
      intervalPane.setIconAt(0, checkedTabImage);
    else
      intervalPane.setIconAt(0, null);

    if (wMonCheckbox.isSelected() || wTueCheckbox.isSelected()
        || wWedCheckbox.isSelected() || wThuCheckbox.isSelected()
        || wFriCheckbox.isSelected() || wSatCheckbox.isSelected()
        || wSunCheckbox.isSelected())
      intervalPane.setIconAt(1, checkedTabImage);
    else
      intervalPane.setIconAt(1, null);

    // Any one of the 31 day boxes or the last-day box marks the monthly tab.
    if (m1Checkbox.isSelected() || m2Checkbox.isSelected()
        || m3Checkbox.isSelected() || m4Checkbox.isSelected()
        || m5Checkbox.isSelected() || m6Checkbox.isSelected()
        || m7Checkbox.isSelected() || m8Checkbox.isSelected()
        || m9Checkbox.isSelected() || m10Checkbox.isSelected()
        || m11Checkbox.isSelected() || m12Checkbox.isSelected()
        || m13Checkbox.isSelected() || m14Checkbox.isSelected()
        || m15Checkbox.isSelected() || m16Checkbox.isSelected()
        || m17Checkbox.isSelected() || m18Checkbox.isSelected()
        || m19Checkbox.isSelected() || m20Checkbox.isSelected()
        || m21Checkbox.isSelected() || m22Checkbox.isSelected()
        || m23Checkbox.isSelected() || m24Checkbox.isSelected()
        || m25Checkbox.isSelected() || m26Checkbox.isSelected()
        || m27Checkbox.isSelected() || m28Checkbox.isSelected()
        || m29Checkbox.isSelected() || m30Checkbox.isSelected()
        || m31Checkbox.isSelected() || mLastCheckbox.isSelected())
      intervalPane.setIconAt(2, checkedTabImage);
    else
      intervalPane.setIconAt(2, null);

    if (repeatYearlyCheckbox.isSelected())
      intervalPane.setIconAt(3, checkedTabImage);
    else
      intervalPane.setIconAt(3, null);
  }
  
  /**
   * Loads the reminder into every control, resetting each group before filling it so no state from
   * a previous reminder remains. The first non-empty category in the order daily, weekly, monthly,
   * yearly decides which tab is shown; if none applies, the current tab stays selected. For
   * example, a reminder with a daily interval of 3 and weekdays set opens on tab 0, and the weekly
   * boxes are still ticked behind it.
   */
  public void setScheduleData(Reminder r) {
    // Becomes true once a tab has been chosen, so later categories cannot override an earlier
    // one's tab selection.
    boolean setTab = false;
    lastSetReminder = r;

    firstDayField.setDateInt(r.getInitialDateInt());

    int lastDay = r.getLastDateInt();

    // 0, 19691231 and 19700101 are all treated as "no end date"; the checkbox is cleared and the
    // field gets Util.getStrippedDateInt(), so enabling it later starts from that value instead of
    // an empty field.
    if (lastDay == 0 || lastDay == 19691231 || lastDay == 19700101) {
      lastDayCheckbox.setSelected(false);
      lastDayField.setDateInt(Util.getStrippedDateInt());
    } else {
      lastDayCheckbox.setSelected(true);
      lastDayField.setDateInt(lastDay);
    }

    int everyNDays = r.getRepeatDaily();

    // Only a positive interval counts as daily repetition; 0 or a negative value clears the
    // checkbox and empties the text field.
    if (everyNDays > 0) {
      repeatCheckbox.setSelected(true);
      repeatDaysField.setText(String.valueOf(everyNDays));
      // setTab is always false at this point; the check keeps this block the same shape as the
      // later category blocks.
      if (!setTab) {
        intervalPane.setSelectedIndex(0);
        setTab = true;
      }
    } else {
      repeatCheckbox.setSelected(false);
      repeatDaysField.setText("");
    }

    // Weekly days are Calendar day-of-week constants; values that match none of them tick no box,
    // and a null array leaves all seven clear.
    int[] days = r.getRepeatWeeklyDays();

    wMonCheckbox.setSelected(false);
    wTueCheckbox.setSelected(false);
    wWedCheckbox.setSelected(false);
    wThuCheckbox.setSelected(false);
    wFriCheckbox.setSelected(false);
    wSatCheckbox.setSelected(false);
    wSunCheckbox.setSelected(false);

    if (days != null) 
      for (int i = 0; i < days.length; i++) {
        int
          d = days[i];

        if (d == Calendar.SUNDAY)
          wSunCheckbox.setSelected(true);
        else if (d == Calendar.MONDAY)
          wMonCheckbox.setSelected(true);
        else if (d == Calendar.TUESDAY)
          wTueCheckbox.setSelected(true);
        else if (d == Calendar.WEDNESDAY)
          wWedCheckbox.setSelected(true);
        else if (d == Calendar.THURSDAY)
          wThuCheckbox.setSelected(true);
        else if (d == Calendar.FRIDAY)
          wFriCheckbox.setSelected(true);
        else if (d == Calendar.SATURDAY)
          wSatCheckbox.setSelected(true);

        // The weekly tab is chosen for any element in a non-empty array, even one that ticked no
        // box; an empty array selects nothing.
        if (!setTab) {
          intervalPane.setSelectedIndex(1);
          setTab = true;
        }
      }

    int mmIdx = 0;

    // Modifier values 1 to 4 map straight to the same combo index; anything else, including
    // negative or larger values, falls back to index 0.
    switch (r.getRepeatMonthlyModifier()) {
    case 1:
      mmIdx = 1;
      break;

    case 2:
      mmIdx = 2;
      break;

    case 3:
      mmIdx = 3;
      break;

    case 4:
      mmIdx = 4;
      break;

    default:
      mmIdx = 0;
      break;
    }

    mModifierChoice.setSelectedIndex(mmIdx);

    int wmIdx = 0;

    // Same mapping for the weekly modifier over 1 to 6, with out-of-range values shown as index 0.
    switch (r.getRepeatWeeklyModifier()) {
    case 1:
      wmIdx = 1;
      break;

    case 2:
      wmIdx = 2;
      break;

    case 3:
      wmIdx = 3;
      break;

    case 4:
      wmIdx = 4;
      break;

    case 5:
      wmIdx = 5;
      break;

    case 6:
      wmIdx = 6;
      break;

    default:
      wmIdx = 0;
      break;
    }
    wModifierChoice.setSelectedIndex(wmIdx);

    // Reuses days for the monthly array, whose values are day numbers 1 to 31 plus 32 for the last
    // day of the month.
    days = r.getRepeatMonthly();

    m1Checkbox.setSelected(false);
    m2Checkbox.setSelected(false);
    m3Checkbox.setSelected(false);
    m4Checkbox.setSelected(false);
    m5Checkbox.setSelected(false);
    m6Checkbox.setSelected(false);
    m7Checkbox.setSelected(false);
    m8Checkbox.setSelected(false);
    m9Checkbox.setSelected(false);
    m10Checkbox.setSelected(false);
    m11Checkbox.setSelected(false);
    m12Checkbox.setSelected(false);
    m13Checkbox.setSelected(false);
    m14Checkbox.setSelected(false);
    m15Checkbox.setSelected(false);
    m16Checkbox.setSelected(false);
    m17Checkbox.setSelected(false);
    m18Checkbox.setSelected(false);
    m19Checkbox.setSelected(false);
    m20Checkbox.setSelected(false);
    m21Checkbox.setSelected(false);
    m22Checkbox.setSelected(false);
    m23Checkbox.setSelected(false);
    m24Checkbox.setSelected(false);
    m25Checkbox.setSelected(false);
    m26Checkbox.setSelected(false);
    m27Checkbox.setSelected(false);
    m28Checkbox.setSelected(false);
    m29Checkbox.setSelected(false);
    m30Checkbox.setSelected(false);
    m31Checkbox.setSelected(false);
    mLastCheckbox.setSelected(false);

    // As with weekly days, the monthly tab is chosen for any element in a non-empty array, and
    // values outside 1 to 32 are ignored.
    if (days != null) {
      for (int d = 0; d < days.length; d++) {
        if (!setTab) {
          intervalPane.setSelectedIndex(2);
          setTab = true;
        }

        if (days[d] == 1)
          m1Checkbox.setSelected(true);
        else if (days[d] == 2)
          m2Checkbox.setSelected(true);
        else if (days[d] == 3)
          m3Checkbox.setSelected(true);
        else if (days[d] == 4)
          m4Checkbox.setSelected(true);
        else if (days[d] == 5)
          m5Checkbox.setSelected(true);
        else if (days[d] == 6)
          m6Checkbox.setSelected(true);
        else if (days[d] == 7)
          m7Checkbox.setSelected(true);
        else if (days[d] == 8)
          m8Checkbox.setSelected(true);
        else if (days[d] == 9)
          m9Checkbox.setSelected(true);
        else if (days[d] == 10)
          m10Checkbox.setSelected(true);
        else if (days[d] == 11)
          m11Checkbox.setSelected(true);
        else if (days[d] == 12)
          m12Checkbox.setSelected(true);
        else if (days[d] == 13)
          m13Checkbox.setSelected(true);
        else if (days[d] == 14)
          m14Checkbox.setSelected(true);
        else if (days[d] == 15)
          m15Checkbox.setSelected(true);
        else if (days[d] == 16)
          m16Checkbox.setSelected(true);
        else if (days[d] == 17)
          m17Checkbox.setSelected(true);
        else if (days[d] == 18)
          m18Checkbox.setSelected(true);
        else if (days[d] == 19)
          m19Checkbox.setSelected(true);
        else if (days[d] == 20)
          m20Checkbox.setSelected(true);
        else if (days[d] == 21)
          m21Checkbox.setSelected(true);
        else if (days[d] == 22)
          m22Checkbox.setSelected(true);
        else if (days[d] == 23)
          m23Checkbox.setSelected(true);
        else if (days[d] == 24)
          m24Checkbox.setSelected(true);
        else if (days[d] == 25)
          m25Checkbox.setSelected(true);
        else if (days[d] == 26)
          m26Checkbox.setSelected(true);
        else if (days[d] == 27)
          m27Checkbox.setSelected(true);
        else if (days[d] == 28)
          m28Checkbox.setSelected(true);
        else if (days[d] == 29)
          m29Checkbox.setSelected(true);
        else if (days[d] == 30)
          m30Checkbox.setSelected(true);
        else if (days[d] == 31)
          m31Checkbox.setSelected(true);
        else if (days[d] == 32)
          mLastCheckbox.setSelected(true);
      }
    }
    // Yearly repetition is a plain flag and selects tab 3 only when no earlier category claimed a
    // tab.
    repeatYearlyCheckbox.setSelected(r.getRepeatYearly());

    if (!setTab && r.getRepeatYearly()) {
      intervalPane.setSelectedIndex(3);
      setTab = true;
    }
    // setSelected on a checkbox does not fire an ActionEvent, so these refreshes must be called
    // here, after all boxes are set, or the end-date field and tab icons would reflect the
    // previous reminder.
    lastDayChecker();
    iconChecker();
  }
  
  /**
   * Writes the form into the given reminder, one setter call per category: yearly flag, weekly
   * modifier and days, monthly modifier and days, start date, daily interval, then end date. Every
   * category is written even if its tab was never opened, so cleared boxes overwrite earlier
   * values with empty arrays or 0.
   */
  public void getScheduleData(Reminder r) {
    r.setRepeatYearly(repeatYearlyCheckbox.isSelected());

    Vector 
      dow = new Vector();
    int
      wm = 0;

    // The inverse of the mapping in setScheduleData: combo index 0 to 6 becomes modifier 0 to 6;
    // an index of -1 when nothing is selected also gives 0.
    switch (wModifierChoice.getSelectedIndex()) {
    case 1:
      wm = 1;
      break;

    case 2:
      wm = 2;
      break;

    case 3:
      wm = 3;
      break;

    case 4:
      wm = 4;
      break;

    case 5:
      wm = 5;
      break;

    case 6:
      wm = 6;
      break;

    default:
      wm = 0;
      break;
    }

    // Collected Sunday to Saturday, so with Monday and Friday ticked the array is
    // {Calendar.MONDAY, Calendar.FRIDAY} in ascending order.
    if (wSunCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.SUNDAY));

    if (wMonCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.MONDAY));

    if (wTueCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.TUESDAY));

    if (wWedCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.WEDNESDAY));

    if (wThuCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.THURSDAY));

    if (wFriCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.FRIDAY));

    if (wSatCheckbox.isSelected())
      dow.addElement(new Integer(Calendar.SATURDAY));

    // The array is sized from the vector, so with no weekday ticked an empty array, not null, is
    // passed to setRepeatWeekly.
    int
      i = 0,
      days[] = new int[dow.size()];
    
    // i advances with the enumeration, so each element lands in the next slot in insertion order.
    for (Enumeration en = dow.elements(); en.hasMoreElements(); i++) {
      days[i] = ((Integer)en.nextElement()).intValue();
    }
    r.setRepeatWeekly(wm, days);
    dow = null;

    Vector
      dom = new Vector();
    int
      mm = 0;

    // Combo index 0 to 4 becomes monthly modifier 0 to 4, the inverse of setScheduleData's
    // mapping.
    switch (mModifierChoice.getSelectedIndex()) {
    case 1:
      mm = 1;
      break;

    case 2:
      mm = 2;
      break;

    case 3:
      mm = 3;
      break;

    case 4:
      mm = 4;
      break;

    default:
      mm = 0;
      break;
    }

    // Days are added in ascending order 1 to 31, with 32 last, so ticking 15 and the last-day box
    // gives {15, 32}.
    if (m1Checkbox.isSelected())
      dom.addElement(new Integer(1));

    if (m2Checkbox.isSelected())
      dom.addElement(new Integer(2));

    if (m3Checkbox.isSelected())
      dom.addElement(new Integer(3));

    if (m4Checkbox.isSelected())
      dom.addElement(new Integer(4));

    if (m5Checkbox.isSelected())
      dom.addElement(new Integer(5));

    if (m6Checkbox.isSelected())
      dom.addElement(new Integer(6));

    if (m7Checkbox.isSelected())
      dom.addElement(new Integer(7));

    if (m8Checkbox.isSelected())
      dom.addElement(new Integer(8));

    if (m9Checkbox.isSelected())
      dom.addElement(new Integer(9));

    if (m10Checkbox.isSelected())
      dom.addElement(new Integer(10));

    if (m11Checkbox.isSelected())
      dom.addElement(new Integer(11));

    if (m12Checkbox.isSelected())
      dom.addElement(new Integer(12));

    if (m13Checkbox.isSelected())
      dom.addElement(new Integer(13));

    if (m14Checkbox.isSelected())
      dom.addElement(new Integer(14));

    if (m15Checkbox.isSelected())
      dom.addElement(new Integer(15));

    if (m16Checkbox.isSelected())
      dom.addElement(new Integer(16));

    if (m17Checkbox.isSelected())
      dom.addElement(new Integer(17));

    if (m18Checkbox.isSelected())
      dom.addElement(new Integer(18));

    if (m19Checkbox.isSelected())
      dom.addElement(new Integer(19));

    if (m20Checkbox.isSelected())
      dom.addElement(new Integer(20));

    if (m21Checkbox.isSelected())
      dom.addElement(new Integer(21));

    if (m22Checkbox.isSelected())
      dom.addElement(new Integer(22));

    if (m23Checkbox.isSelected())
      dom.addElement(new Integer(23));

    if (m24Checkbox.isSelected())
      dom.addElement(new Integer(24));

    if (m25Checkbox.isSelected())
      dom.addElement(new Integer(25));

    if (m26Checkbox.isSelected())
      dom.addElement(new Integer(26));

    if (m27Checkbox.isSelected())
      dom.addElement(new Integer(27));

    if (m28Checkbox.isSelected())
      dom.addElement(new Integer(28));

    if (m29Checkbox.isSelected())
      dom.addElement(new Integer(29));

    if (m30Checkbox.isSelected())
      dom.addElement(new Integer(30));

    if (m31Checkbox.isSelected())
      dom.addElement(new Integer(31));

    // 32 stands for the last day of the month
    if (mLastCheckbox.isSelected())
      dom.addElement(new Integer(32));

    // Fresh array sized to the monthly selection; i is reset because the weekly loop left it at
    // the weekly count.
    days = new int[dom.size()];
    i = 0;
    
    for (Enumeration en = dom.elements(); en.hasMoreElements(); i++) {
      days[i] = ((Integer)en.nextElement()).intValue();
    }
    r.setRepeatMonthly(mm, days);
    dom = null;
    
    // Passes the time value of the start-date field's date as the reminder's initial date.
    r.setInitialDate(firstDayField.getDate().getTime());

    // The interval is parsed only when daily repeat is ticked; empty or non-numeric text is caught
    // and stores 0, and a parsed 0 or negative number is stored as it is.
    if (repeatCheckbox.isSelected()) {
      try {
        r.setRepeatDaily(Integer.parseInt(repeatDaysField.getText()));
      } catch (Exception e) {
        r.setRepeatDaily(0);
      }
    } else
      r.setRepeatDaily(0);

    // With the end-date box clear, 0 is stored, one of the values setScheduleData reads as "no end
    // date", so an edit round trip keeps the checkbox clear.
    if (lastDayCheckbox.isSelected()) {
      r.setLastDateInt(lastDayField.getDateInt());
    } else
      r.setLastDateInt(0);
  }

}

/*
 * Read-only panel that shows a financial institution's name, address, URL and last-update date
 * from an OnlineService. The constructor lays out one label per row through addField. setFI later
 * fills those labels from a service, or blanks them through clearFields when it is given null.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;

import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OFXConnectionInfoPanel extends JPanel {
  private PelnoviaGUI mdGUI;

  private OnlineService service = null;
  private UserPreferences prefs;
  private JTextField userIdField;
  private JTextField passwdField;
  private JLabel dateUpdatedLabel;
  private JLabel fiNameLabel;
  private JLabel fiAddr1Label;
  private JLabel fiAddr2Label;
  private JLabel fiCityStateLabel;
  private JLabel fiZipLabel;
  private JLabel fiCountryLabel;
  private JLabel urlLabel;

  public OFXConnectionInfoPanel(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    prefs = mdGUI.getMain().getPreferences();

    setLayout(new GridBagLayout());

    fiNameLabel = new JLabel("");
    fiAddr1Label = new JLabel("");
    fiAddr2Label = new JLabel("");
    fiCityStateLabel = new JLabel("");
    fiZipLabel = new JLabel("");
    fiCountryLabel = new JLabel("");
    urlLabel = new JLabel("");
    dateUpdatedLabel = new JLabel("");

    int y = 0;
    addField("olb_fi_name", fiNameLabel, y++);
    addField("olb_fi_addr", fiAddr1Label, y++);
    // A null key adds no caption, so the second address line sits directly under the first in the
    // value column.
    addField(null, fiAddr2Label, y++); 
    addField("olb_fi_citystate", fiCityStateLabel, y++);
    addField("olb_fi_zip", fiZipLabel, y++);
    addField("olb_fi_ctry", fiCountryLabel, y++);
    addField("olb_fi_url", urlLabel, y++);
    addField("olb_fi_dateup", dateUpdatedLabel, y++);
  }

  private void addField(String label, JComponent inputField, int y) {
    if (label != null)
      add(new JLabel(mdGUI.getResources().getString(label)+": "), 
          GridC.getc(0, y).label());
    add(inputField, GridC.getc(1, y).field());
  }

  public void setFI(OnlineService service) {
    this.service = service;
    if (service == null) {
      clearFields();
      return;
    }
    CustomDateFormat dtFmt = prefs.getLongDateFormatter();
    // The service's update time is wrapped in a Date as milliseconds and formatted with the user's
    // long date format.
    dateUpdatedLabel.setText(dtFmt.format(new Date(service.getDateUpdated())));
    fiNameLabel.setText(service.getFIName());
    fiAddr1Label.setText(service.getFIAddress1());
    fiAddr2Label.setText(service.getFIAddress2()+" ");
    // Joining with ", " and then trimming leaves just "," when city and state are both blank, and
    // the length check above 1 turns that case into an empty label. A city of "Oslo" with no state
    // gives "Oslo,", which is shown.
    String cityStateStr =
      (service.getFICity()+", "+service.getFIState()).trim();
    fiCityStateLabel.setText(cityStateStr.length()>1 ? cityStateStr : "");
    fiZipLabel.setText(service.getFIZip());
    fiCountryLabel.setText(service.getFICountry());
    urlLabel.setText(service.getFIUrl());
    // Lays the panel out again after the labels have changed their text.
    validate();
  }

  /**
   * Unlike setFI, this does not call validate.
   */
  public void clearFields() {
    dateUpdatedLabel.setText("");
    fiNameLabel.setText("");
    fiAddr1Label.setText("");
    fiAddr2Label.setText("");
    fiCityStateLabel.setText("");
    fiZipLabel.setText("");
    fiCountryLabel.setText("");
    urlLabel.setText("");
  }
}

/*
 * Dialog that collects registration details, prefilled from reg.* preference settings, and submits
 * them to a registration server when OK is pressed. saveFields URL-encodes the fields into a query
 * string, and registerInfo sends it and checks whether the first response line is SUCCESS. On
 * success, hasRegistered is set for didUserRegister to report; on failure the entries are written
 * back to preferences so the next dialog starts filled in. Name and email must be non-empty before
 * anything is sent.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class RegisterWindow
        extends SecondaryDialog
        implements OKButtonListener {

    /**
     * Registration endpoint; registerInfo appends the encoded form data to it as a query string.
     */
    private static final String REGISTER_URL = "http://registration.example/cgi-bin/register";

    private JTextField nameField;
    private JTextField emailField;

    private JTextField addressField1;
    private JTextField addressField2;
    private JTextField cityField;
    private JTextField stateField;
    private JTextField countryField;
    private JTextField zipField;
    private JTextField phoneField;

    private JRadioButton yesMailButton;
    private JRadioButton noMailButton;

    /**
     * Set only after the server answers SUCCESS.
     */
    private boolean hasRegistered = false;

    private PelnoviaGUI mdGUI;
    private UserPreferences prefs;
    private JFrame parent;

    public RegisterWindow(PelnoviaGUI mdGUI, JFrame parent) {
        super(mdGUI, parent, mdGUI.getStr("reg_window"), true);
        this.mdGUI = mdGUI;
        this.parent = parent;

        prefs = mdGUI.getMain().getPreferences();

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // Each field starts with the value saved by an earlier failed attempt, or empty; the
        // second argument is the column width.
        nameField = new JTextField(prefs.getSetting("reg.name", ""), 35);
        emailField = new JTextField(prefs.getSetting("reg.email", ""), 35);
        addressField1 = new JTextField(prefs.getSetting("reg.address1", ""), 35);
        addressField2 = new JTextField(prefs.getSetting("reg.address2", ""), 35);
        cityField = new JTextField(prefs.getSetting("reg.city", ""), 20);
        stateField = new JTextField(prefs.getSetting("reg.state", ""), 15);
        countryField = new JTextField(prefs.getSetting("reg.country", ""), 20);
        zipField = new JTextField(prefs.getSetting("reg.zip", ""), 10);
        phoneField = new JTextField(prefs.getSetting("reg.phone", ""), 14);

        JTextPanel txtPanel = new JTextPanel(mdGUI.getStr("product_info"));
        ButtonGroup choiceGroup = new ButtonGroup();
        // The ButtonGroup keeps the two choices exclusive. When reg.contactok is false neither
        // button starts selected, and that state is sent as contactok=false.
        yesMailButton = new JRadioButton(mdGUI.getStr("yes_emails"),
                prefs.getBoolSetting("reg.contactok", true));
        choiceGroup.add(yesMailButton);
        noMailButton = new JRadioButton(mdGUI.getStr("no_emails"));
        choiceGroup.add(noMailButton);

        // y counts grid rows and is advanced by the last component of each row. City/state and
        // country/zip share rows across grid columns 0 to 3, and an asterisk marks a required
        // field.
        int y = 0;
        mainPanel.add(
                new JLabel("*" + mdGUI.getStr("name") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(nameField,
                AwtUtil.getConstraints(1, y++, 1, 0, 5, 1, true, false));

        mainPanel.add(
                new JLabel("*" + mdGUI.getStr("email") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(emailField,
                AwtUtil.getConstraints(1, y++, 1, 0, 5, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("phone") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(phoneField,
                AwtUtil.getConstraints(1, y++, 1, 0, 5, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("address1") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(addressField1,
                AwtUtil.getConstraints(1, y++, 1, 0, 5, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("address2") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(addressField2,
                AwtUtil.getConstraints(1, y++, 1, 0, 5, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("city") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(cityField,
                AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("state") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(2, y, 0, 0, 1, 1, true, false));
        mainPanel.add(stateField,
                AwtUtil.getConstraints(3, y++, 1, 0, 1, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("country") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        mainPanel.add(countryField,
                AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("zip") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(2, y, 0, 0, 1, 1, true, false));
        mainPanel.add(zipField,
                AwtUtil.getConstraints(3, y++, 1, 0, 1, 1, true, false));

        mainPanel.add(
                new JLabel(mdGUI.getStr("req_field")),
                AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false));

        mainPanel.add(Box.createVerticalStrut(6),
                AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));

        mainPanel.add(txtPanel,
                AwtUtil.getConstraints(1, y++, 0, 0, 5, 1, true, false));

        mainPanel.add(Box.createVerticalStrut(4),
                AwtUtil.getConstraints(1, y++, 0, 0, 1, 1, false, false));

        mainPanel.add(yesMailButton,
                AwtUtil.getConstraints(1, y++, 0, 0, 5, 1, true, false));

        mainPanel.add(Box.createVerticalStrut(4),
                AwtUtil.getConstraints(1, y++, 0, 0, 1, 1, false, false));

        mainPanel.add(noMailButton,
                AwtUtil.getConstraints(1, y++, 0, 0, 5, 1, true, false));

        mainPanel.add(Box.createVerticalStrut(6),
                AwtUtil.getConstraints(1, y++, 0, 0, 1, 1, false, false));

        mainPanel.add(new OKButtonPanel(mdGUI, this, 3),
                AwtUtil.getConstraints(0, y++, 1, 0, 6, 1, true, false));

        getContentPane().add(mainPanel);

        AwtUtil.setupWindow(this, 4);
    }

    /**
     * Pairs are joined with '&' except before the first, and key and value are both encoded, e.g.
     * city "New York" adds "city=New+York". The one-argument encode uses the platform default
     * charset.
     */
    private static final void addInfo(StringBuffer sb, String key, String val) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(key));
        sb.append("=");
        sb.append(URLEncoder.encode(val));
    }

    /**
     * Fields are sent in a fixed order, followed by the source ID and the mail choice.
     */
    private void saveFields() {
        StringBuffer postString = new StringBuffer();
        addInfo(postString, "name", nameField.getText());
        addInfo(postString, "email", emailField.getText());
        addInfo(postString, "address1", addressField1.getText());
        addInfo(postString, "address2", addressField2.getText());
        addInfo(postString, "city", cityField.getText());
        addInfo(postString, "state", stateField.getText());
        addInfo(postString, "country", countryField.getText());
        addInfo(postString, "zip", zipField.getText());
        addInfo(postString, "phone", phoneField.getText());
        addInfo(postString, "source", mdGUI.getMain().getSourceInformation().getSourceID());
        addInfo(postString, "contactok", yesMailButton.isSelected() ? "true" : "false");

        // Preferences are written only when registration fails; a success leaves any earlier reg.*
        // values unchanged.
        if (registerInfo(postString)) {
            hasRegistered = true;
        } else {
            prefs.setSetting("reg.name", nameField.getText());
            prefs.setSetting("reg.email", emailField.getText());
            prefs.setSetting("reg.address1", addressField1.getText());
            prefs.setSetting("reg.address2", addressField2.getText());
            prefs.setSetting("reg.city", cityField.getText());
            prefs.setSetting("reg.state", stateField.getText());
            prefs.setSetting("reg.country", countryField.getText());
            prefs.setSetting("reg.zip", zipField.getText());
            prefs.setSetting("reg.phone", phoneField.getText());
            prefs.setSetting("reg.contactok", yesMailButton.isSelected());
        }
    }

    /**
     * Opens the URL with the data as a query string and reads one response line. Only a trimmed
     * "SUCCESS" returns true. Any other line shows an error and returns false, and a missing line
     * is thrown so that it takes the exception path, whose message includes the exception text.
     */
    private final boolean registerInfo(StringBuffer postData) {
        BufferedReader in = null;
        try {
            URL dataURL = new URL(REGISTER_URL + "?" + postData);
            URLConnection conn = dataURL.openConnection();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = in.readLine();
            // The raw first response line is always written to stderr.
            System.err.println("REG_RESP:" + line);
            if (line == null) {
                throw new Exception("No response from server");
            }

            line = line.trim();
            if (line.equals("SUCCESS")) {
                return true;
            }

            // otherwise...
            mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
        } catch (Exception e) {
            // Stack traces are printed only in debug mode; the user always sees the message.
            if (Main.DEBUG) {
                e.printStackTrace(System.err);
            }

            mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response")
                    + "\n\n" + e);
        } finally {
            // Close failures are ignored, so they cannot hide the result already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // if we get here, the registration did not succeed

        return false;
    }

    public boolean didUserRegister() {
        return hasRegistered;
    }

    /**
     * Button 0 checks only that name and email are non-empty, so whitespace-only values pass.
     * After saveFields, the dialog closes whether registration succeeded or not. Button 2 closes
     * without sending or saving, and other button numbers are ignored.
     */
    public void buttonPressed(int buttonNum) {
        switch (buttonNum) {
            case 0:
                if (nameField.getText() == null
                        || emailField.getText() == null
                        || nameField.getText().length() == 0
                        || emailField.getText().length() == 0) {
                    mdGUI.showInfoMessage(mdGUI.getStr("missing_field"));
                } else {
                    saveFields();
                    goAwayNow();
                }
                break;
            case 2:
                goAwayNow();
                break;
        }
    }
}

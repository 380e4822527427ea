/*
 * Shows a modal dialog that asks the user to register with a name and email address. Register
 * sends both values as query parameters in a GET request to a fixed address and reads the first
 * reply line. A reply of "SUCCESS" records the registration in the preferences and closes the
 * dialog. Not Now only hides the dialog, and Never records an opt-out preference before hiding it.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegistrationNotificationWindow extends SecondaryDialog {

	/**
	 * Base address only; registerUser appends the encoded name and email as query parameters.
	 */
	private static final String REGISTER_URL = "http://register.example/cgi-bin/register";
	private JButton registerButton;
	private JButton notNowButton;
	private JButton neverButton;
	private JTextField nameField;
	private JTextField emailField;
	
	
	/**
	 * Kept for localized strings and error messages after construction.
	 */
	private PelnoviaGUI mdGUI;
	/**
	 * Receives the registration and opt-out flags written by the button handlers.
	 */
	private UserPreferences prefs;
	
	public RegistrationNotificationWindow(PelnoviaGUI mdGUI, UserPreferences prefs) {
		super(mdGUI, null, mdGUI.getStr("reg_notice2"), true); // Modal
		this.mdGUI = mdGUI;
		this.prefs = prefs;

		registerButton = new JButton(mdGUI.getStr("reg_now"));
		notNowButton = new JButton(mdGUI.getStr("reg_later"));
		neverButton = new JButton(mdGUI.getStr("reg_never"));

		nameField = new JTextField("", 25);
		emailField = new JTextField("", 25);
		
		// Grid row counter, incremented after each row: message row 0, name 1, email 2, strut 3,
		// buttons 4.
		int x = 0;
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		mainPanel.add(new JTextPanel(mdGUI.getStr("reg_message2")),
				GridC.getc(0, x++).wxy(1, 1).colspan(2).fillboth().insets(0,0,20,0));

		
		mainPanel.add(new JLabel(mdGUI.getStr("name")), GridC.getc(0, x).label());
		mainPanel.add(nameField, GridC.getc(1, x++).field());

		mainPanel.add(new JLabel(mdGUI.getStr("email")), GridC.getc(0, x).label());
		mainPanel.add(emailField, GridC.getc(1, x++).field());

		mainPanel.add(Box.createVerticalStrut(6), GridC.getc(0, x++).wy(1));

		JPanel bp = new JPanel(new GridBagLayout());
		// The weight and west anchor give Never all spare width, so Not Now and Register sit
		// together at the right edge.
		bp.add(neverButton, GridC.getc(0, 0).west().wx(1).insets(0, 0, 0, 60));
		bp.add(notNowButton, GridC.getc(1, 0).insets(0, 0, 0, 12));
		bp.add(registerButton, GridC.getc(2, 0));

		mainPanel.add(bp, GridC.getc(0, x).colspan(2).fillx().insets(20,0,0,0));

		getContentPane().add(mainPanel);

		AwtUtil.setupWindow(this, 4);

		registerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				registerUser();
			}
		});

		notNowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});

		neverButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				stopBuggingMe();
			}
		});		
	}
		
	private void registerUser() {
		BufferedReader in = null;
		try {
			// Values are trimmed and then URL-encoded as UTF-8, so a name of " Ann Lee " is sent
			// as name=Ann+Lee.
			URL dataURL = new URL(REGISTER_URL + "?name=" + URLEncoder.encode(nameField.getText().trim(), "UTF8") + 
					"&email=" + URLEncoder.encode(emailField.getText().trim(), "UTF8"));
			URLConnection conn = dataURL.openConnection();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first line of the reply is read; anything after it is ignored.
			String line = in.readLine();
			// An empty reply is thrown so that the catch block reports it like a network failure.
			if (line == null)
				throw new Exception("No response from server");
			line = line.trim();
			// The match is exact and case-sensitive after trimming, so "success" counts as a
			// failure.
			if (line.equals("SUCCESS")) {
				prefs.setSetting("gen.has_registered", true);
				setVisible(false);
				return;
			}
			// Any other reply shows the error and closes the dialog without setting the registered
			// flag.
			mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
			setVisible(false);
		} catch (Exception e) {
			if (Main.DEBUG) e.printStackTrace(System.err);
			// On an exception the dialog stays open, unlike the unexpected-reply case above.
			mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
		} finally {
			// Errors while closing the reader are ignored.
			try { in.close(); } catch (Exception e) { }
		}
	}


	/**
	 * Records the opt-out in the preferences and hides the dialog, without contacting the server.
	 */
	private void stopBuggingMe() {
		prefs.setSetting("gen.dont_bother_register", true);
		setVisible(false);
	}
}

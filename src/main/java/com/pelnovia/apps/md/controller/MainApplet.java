/*
 * The applet shows a login form whose texts come from applet parameters, records the entered
 * username and password, and then starts Main with itself as host. Main reaches the server through
 * the stream methods. Each one builds a query for the file helper servlet relative to the applet's
 * code base, naming an action (retrieve or save), a file (Accounts.md or preferences.dict) and the
 * stored credentials. doLogin must run before any stream method, because the queries read username
 * and passwd.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Pelnovia main applet used as the 'frontend', i.e. started from the web page.
 */
public class MainApplet extends JApplet implements ActionListener {

	/**
	 * new URL(getCodeBase(), ...) resolves this path, and the leading slash makes it relative to
	 * the server root rather than the applet's directory.
	 */
	private static final String FILE_HELPER_PATH = "/servlets/pelnovia.FileHandler";

	private JTextField usernameField;
	private JPasswordField passwdField;
	private JButton startButton;
	private String initError = null;
	private JPanel loginPanel = null;
	private String username = null;
	private String passwd = null;
	private String currentFile = null;

    /**
     * Init the applet.
     */
    public void init() {
		System.err.println("initializing applet...0");
		usernameField = new JTextField("",15);
		passwdField = new JPasswordField("",15);
		// A missing applet parameter yields null here, so a label would read "null: ".
		startButton = new JButton(this.getParameter("str_login"));

		loginPanel = new JPanel(new GridBagLayout());
		loginPanel.add(new JLabel(this.getParameter("str_username")+": ", JLabel.RIGHT),
            AwtUtil.getConstraints(1,1,0,0,1,1,true,true));
		loginPanel.add(usernameField,    AwtUtil.getConstraints(2,1,0,0,1,1,true,true));
		loginPanel.add(new JLabel(this.getParameter("str_password")+": ", JLabel.RIGHT),
            AwtUtil.getConstraints(1,2,0,0,1,1,true,true));
		loginPanel.add(passwdField,      AwtUtil.getConstraints(2,2,0,0,1,1,true,true));
		loginPanel.add(startButton,      AwtUtil.getConstraints(1,3,0,0,2,1,false,false));

		// Enter in the username field only moves focus to the password. Enter in the password
		// field or a button click logs in (see actionPerformed).
		usernameField.addActionListener(this);
		passwdField.addActionListener(this);
		startButton.addActionListener(this);

		getContentPane().add(loginPanel);
    }

	/**
     * The start method is run after the init method completes, or after
     * a call to restart the applet.
     */
    public void start() {
    }

    /**
     * Stop the applet.
     */
    public void stop() {
    }

	/**
     * Re-enable the login panel and clear the password.
     */
    void logout() {
		// Only the form is reset. The stored username and passwd fields keep their values.
		loginPanel.setEnabled(true);
		passwdField.setText("");
    }

    /**
     * Login to Pelnovia.
     */
    private void doLogin() {
		// The form stays disabled after a successful start and is re-enabled only if Main fails to
		// start. The credentials are captured first because the stream methods read them.
		loginPanel.setEnabled(false);
		username = usernameField.getText();
		passwd = new String(passwdField.getPassword());
		// start the real main program now
		try {
			Main main = new Main(this);
			main.startApplet();
		} catch (Exception e) {
			// roll back the UI
			System.err.println("Unable to start pelnovia: "+e);
			e.printStackTrace(System.err);
			loginPanel.setEnabled(true);
		}
    }

    /**
     * Open the data file.
     */
	InputStream getOpenDataStream() {
		try {
			StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
			// For user "a b" and password "x" the query becomes
			// "/servlets/pelnovia.FileHandler?action=retrieve&file=Accounts.md&username=a+b&passwd=x",
			// since URLEncoder turns a space into '+'.
			queryStr.append("?"+"action"+"="+"retrieve");
			queryStr.append("&"+"file"+"="+"Accounts.md");
			queryStr.append("&"+"username"+"="+URLEncoder.encode(username));
			queryStr.append("&"+"passwd"+"="+URLEncoder.encode(passwd));
			URL dataURL = new URL(getCodeBase(), queryStr.toString());
			// Any failure is printed and the method returns null, so callers must check for null.
			return dataURL.openStream();	// gets input stream to the raw data file
		} catch (Exception e) {
			System.err.println("Error: " + e);
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Every write goes straight to the connection's output stream. The request is completed and
	 * checked only in close, so a save that is never closed is never confirmed.
	 */
	private class URLStream extends OutputStream {
		private URLConnection connection = null;
		private OutputStream out = null;
		URLStream(URLConnection conn) throws IOException {
			connection = conn;
			connection.setDoOutput(true);
			out = connection.getOutputStream();
		}
		public void write(int b) throws IOException { out.write(b); }
		public void write(byte[] b) throws IOException {out.write(b); }
		public void write(byte[] b, int offset, int len) throws IOException { out.write(b, offset, len); }
		public void flush() throws IOException { out.flush(); }
		public void close() throws IOException {
			// close the output side
			try { out.close(); } catch (Throwable t) {}
			InputStream in = null;
			in = connection.getInputStream();	// flush the data
			// read back the response and make sure there was no problem
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
			String line = null;
			System.err.println("servlet response: ");
			while ((line = reader.readLine()) != null) { System.err.println(line); }
			reader.close();
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection)connection).getResponseCode();
				// Only 2xx codes pass: 204 succeeds, while 302 or 500 throws. Other kinds of
				// connection get no code check.
				if (code < 200 || code >= 300) throw new IOException("Save failed, servlet response code: "+code);
			}
		}

	}

	/**
	 * Unlike the retrieve methods, failures here reach the caller as IOException instead of a null
	 * result.
	 */
	public OutputStream getSaveDataStream() throws IOException {
		StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
		queryStr.append("?"+"action"+"="+"save");
		queryStr.append("&"+"file"+"="+"Accounts.md");
		queryStr.append("&"+"username"+"="+URLEncoder.encode(username));
		queryStr.append("&"+"passwd"+"="+URLEncoder.encode(passwd));
		URL dataURL = new URL(getCodeBase(), queryStr.toString());
		System.err.println("Getting save data stream...");
		return new URLStream(dataURL.openConnection());
	}

	/**
	 * This matches getSaveDataStream but targets preferences.dict.
	 */
	public OutputStream getSavePreferencesStream() throws IOException {
		StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
		queryStr.append("?"+"action"+"="+"save");
		queryStr.append("&"+"file"+"="+"preferences.dict");
		queryStr.append("&"+"username"+"="+URLEncoder.encode(username));
		queryStr.append("&"+"passwd"+"="+URLEncoder.encode(passwd));
		URL dataURL = new URL(getCodeBase(), queryStr.toString());
		System.err.println("Getting save data stream...");
		return new URLStream(dataURL.openConnection());
	}

	/**
	 * This mirrors getOpenDataStream for preferences.dict and likewise returns null on any
	 * failure.
	 */
	public InputStream getOpenPreferencesStream() {
		try {
			StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
			queryStr.append("?"+"action"+"="+"retrieve");
			queryStr.append("&"+"file"+"="+"preferences.dict");
			queryStr.append("&"+"username"+"="+URLEncoder.encode(username));
			queryStr.append("&"+"passwd"+"="+URLEncoder.encode(passwd));
			URL dataURL = new URL(getCodeBase(), queryStr.toString());
			return dataURL.openStream();	// gets input stream to the raw data file
		} catch (Exception e) {
			System.err.println("Error: " + e);
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * User submitted data in the UI, which affects our controls...
	 */
    public void actionPerformed(ActionEvent evt) {
        // Events from any other source are ignored.
        Object src = evt.getSource();

		if (src == usernameField) {
			passwdField.requestFocus();
		} else if (src == passwdField) {
			doLogin();
		} else if (src == startButton) {
			doLogin();
		}
    }
}

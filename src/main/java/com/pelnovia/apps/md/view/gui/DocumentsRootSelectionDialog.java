/*
 * Modal prompt asking where documents should live: the default folder under the home directory or
 * a custom folder. The constructor builds the whole dialog once; show blocks until the option
 * pane's OK sets its value, and getWorkingDirectory then reports the choice. Picking the custom
 * radio reveals a button that opens a native folder dialog on macOS or a Swing directory chooser
 * elsewhere, and a successful pick updates workingDir and the custom radio's label.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.Platform;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DocumentsRootSelectionDialog {

	private final Frame parent;
	/**
	 * Holds the default path until selectDirectory succeeds; getWorkingDirectory returns it only
	 * when the home radio is not selected.
	 */
	private File workingDir = null;

	private JRadioButton customSelection;
	private JRadioButton homeSelection;
	private JButton selectionButton;
	private JDialog dialog;
	private final Resources resources;

	public DocumentsRootSelectionDialog(Frame parent, Resources resources) {
		this.parent = parent;
		this.resources = resources;
		// Default location is a Pelnovia folder inside the user's home directory. It is kept
		// unless a custom directory is picked.
		workingDir = new File(System.getProperty("user.home") +
			File.separator + "Pelnovia");
		createGUI();
	}

	public File getWorkingDirectory() {
		// The home radio's label is the default path string, so it is rebuilt as a File; with the
		// custom radio selected but no folder picked yet, workingDir still holds the default path.
		return homeSelection.isSelected() ? new File(homeSelection.getText()) : workingDir;
	}


	private void selectDirectory() {
		File chosenFile = null;

		if (Platform.isOSX()) {
			// Set only around this FileDialog so it selects folders, then cleared so later
			// FileDialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog fd = new FileDialog(parent,
					resources.getString("fc_location"),
					FileDialog.LOAD);
			// Blocks until the dialog closes, since FileDialog is modal.
			fd.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			if (fd.getDirectory() == null) {
				// user cancelled
				return;
			}
			chosenFile = new File(fd.getDirectory(), fd.getFile());
		} else {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle(resources.getString("fc_location"));
			int returnVal = fc.showOpenDialog(parent);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				chosenFile = fc.getSelectedFile();
				if (chosenFile == null) {
					return;
				}
				// If a file comes back, its containing folder is used instead.
				if (chosenFile.isFile()) {
					chosenFile = chosenFile.getParentFile();
				}
			} else {
				// user cancelled
				return;
			}
		}
		// A Pelnovia subfolder is always appended, so choosing /data gives /data/Pelnovia.
		workingDir = new File(chosenFile, "Pelnovia");
		customSelection.setText(workingDir.getAbsolutePath());
	}


	private void createGUI() {

		String home = workingDir.getAbsolutePath();
		selectionButton = new JButton(resources.getString("fc_location"));

		homeSelection = new JRadioButton(home, true);
		customSelection = new JRadioButton("Custom Location...");

	    ButtonGroup group = new ButtonGroup();
	    group.add(homeSelection);
	    group.add(customSelection);

		selectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectDirectory();
			}
		});

		// Item listeners fire on deselection as well as selection, so each radio toggle reaches
		// both listeners.
		homeSelection.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				selectionButton.setVisible(false);
			}
		});

		customSelection.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				selectionButton.setVisible(true);
			}
		});

	    JPanel mainPanel = new JPanel();
	    BoxLayout layout = new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS);
	    mainPanel.setLayout(layout);
	    mainPanel.add(homeSelection);
	    mainPanel.add(customSelection);
	    mainPanel.add(selectionButton);

	    final String message = resources.getString("choose_documents_dir");

		// Create an array of the text and components to be displayed.
		Object[] options = {message, mainPanel};

		URL iconURL =
			getClass().getResource(
				"/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png");
		Icon icon = new ImageIcon(iconURL);
		// DEFAULT_OPTION gives the pane a single OK button, which is the only way the dialog
		// closes because the window close box is set to do nothing.
		final JOptionPane optionPane = new JOptionPane(options,
										JOptionPane.QUESTION_MESSAGE,
										JOptionPane.DEFAULT_OPTION,
										icon);

		 // Create the JDialog and set up its content.
		dialog = new JDialog();
		dialog.setModal(true);
		dialog.setContentPane(optionPane);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		optionPane.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				System.out.println("ok pressed: " + prop);
				// The pane fires many property changes; only a value change while the dialog is
				// showing hides it, which ends the modal setVisible call in show.
				if (dialog.isVisible()
						&& (e.getSource() == optionPane)
						&& (prop.equals(JOptionPane.VALUE_PROPERTY))) {
					// If you were going to check something
					// before closing the window, you'd do
					// it here.
					dialog.setVisible(false);
				}
			}
		});

	}

	public void show() {
		dialog.pack();
		// pack runs while the button is still visible, so the computed size includes it; hiding it
		// afterwards matches the home radio being selected by default.
		selectionButton.setVisible(false);
		// null centres the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
}

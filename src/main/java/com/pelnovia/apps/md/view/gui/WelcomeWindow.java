/*
 * Builds the start-up window: a list of known account books on the right, buttons on the left for
 * creating a file, importing a file, importing QEM data and getting help, and buttons along the
 * bottom for opening a book. Callers go through showWelcomeWindow, which moves onto the Swing
 * event thread and reuses one static instance, refreshing the book list each time it is shown. A
 * static listener, registered once on mdGUI, hides that instance whenever a MainFrame is added.
 * Closing the window clears the static reference and exits the application if no MainFrame
 * remains.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.AccountBookModel;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The constructor builds the whole layout at once, so the window is a fixed set of components
 * whose only changing parts are the book list, the open action's enabled state and visibility.
 */
public class			WelcomeWindow
						extends JFrame
{
	
	/**
	 * mdGUI supplies localized strings, icons, preferences, colors and the window registry, and
	 * carries out every file operation started here.
	 */
	private PelnoviaGUI mdGUI;

	/**
	 * The two ends of the gradient that GradientPanel paints behind the left and right panels.
	 */
	private Color color1	= new Color(240,240,240);
	private Color color2	= Color.white;
	
	// These are the actions that the various buttons perform
	private MDAction newFileAction, importFileAction, 
					 importQEMAction, 
					 helpAction, 
					 subscribeAction,
					 openAction,
					 openOtherAction;
	
	/**
	 * The list holds AccountBook objects, and its selection decides whether openAction is enabled.
	 */
	private JList 			fileList;
	private JLabel 			infoLabel;
	/**
	 * This is read once in the constructor and is not refreshed when the static instance is shown
	 * again later.
	 */
	private AccountBook		currentBook;
	/**
	 * This alias of this lets the anonymous listeners pass the window as the parent of dialogs.
	 */
	private WelcomeWindow 	thisWindow;

	// ================================================================
	
	public 					WelcomeWindow(PelnoviaGUI mdGUI) {
		super(mdGUI.getStr("getting_started_win_title"));
		this.mdGUI = mdGUI;
		this.thisWindow = this;
		
		currentBook = mdGUI.getMain().getCurrentAccountBook();
		AppSource source = mdGUI.getMain().getSourceInformation();

		String versionString = mdGUI.getStr("welcome_version");
		// The {version} placeholder in the localized string is filled with fixed text.
		versionString = versionString.replace("{version}", "2012.5 (862)");
		
		// This opens whatever row is selected; openBook ignores null, so firing it with no
		// selection does nothing.
		openAction = new MDAction(mdGUI, "open") {
			public void actionPerformed(ActionEvent evt) {
				openBook((AccountBook)fileList.getSelectedValue());
			}
		};
		
		openOtherAction = new MDAction(mdGUI, "open_other") {
			public void actionPerformed(ActionEvent evt) {
				// The chooser is parented to this window's frame, and its result goes straight to
				// openFile.
				mdGUI.openFile(mdGUI.askForAccountFileToLoad(AwtUtil.getFrame(thisWindow)));
			}
		};
		
		newFileAction = new MDAction(mdGUI, "welcome_create_file") {
			public void actionPerformed(ActionEvent evt) {
				mdGUI.newFile(AwtUtil.getFrame(thisWindow));
			}
		};
		newFileAction.putValue(MDAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_create_file_desc"));
	
		importFileAction = new MDAction(mdGUI, "welcome_import_file") {
			public void actionPerformed(ActionEvent evt) {
				mdGUI.importFile(AwtUtil.getFrame(thisWindow));
			}
		};
		importFileAction.putValue(MDAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_file_desc"));
	
		importQEMAction = new MDAction(mdGUI, "welcome_import_qem") {
			public void actionPerformed(ActionEvent evt) {
				importFromQEM();
			}
		};
		importQEMAction.putValue(MDAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_qem_desc"));
	
		helpAction = new MDAction(mdGUI, "welcome_get_help") {
			public void actionPerformed(ActionEvent evt) {
				mdGUI.showInternetURL(mdGUI.getMain().getSourceInformation().getSupportURL());
			}
		};
		helpAction.putValue(MDAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_get_help_desc"));

		subscribeAction = new MDAction(mdGUI, "welcome_subscribe") {
			public void actionPerformed(ActionEvent evt) {
			}
		};
		subscribeAction.putValue(MDAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_subscribe_desc"));
		
		// Only these four actions get buttons, stacked top to bottom in this order.
		MDAction actions[] = { newFileAction, 
							   importFileAction, 
							   importQEMAction, 
							   helpAction };
		JPanel actionPanel = new JPanel(new GridBagLayout());
		actionPanel.setOpaque(false);
		int i = 0;
		for (MDAction action : actions) {
			// Each button takes the next row of column 0, and i advances past it.
			actionPanel.add(new WelcomeButton(action), GridC.getc(0,i++).fillboth());
		}
	
		// force a minimum width
		actionPanel.add(Box.createHorizontalStrut(450), GridC.getc(0,i++));

		/*
		 *  Panel with a list of available data files and an "open" button
		 */
	
		fileList = new JList();
		// Single selection makes getSelectedValue the one book to open.
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lsl) {
				// The open action is re-evaluated on every selection change.
				updateOpenAction();
			}
		});
		fileList.setCellRenderer(new AccountBookRenderer());
		
		// A single space keeps the label's height even before any text is set.
		infoLabel = new JLabel(" ");
		
		JPanel gp = new GradientPanel(new GridBagLayout(), color1, color2, true);
		gp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel leftPanel = new JPanel(new GridBagLayout());
		JLabel title = new JLabel(
				mdGUI.getStr("welcome_to_xxx").replace("{appname}", source.getAppName()),
				mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/images/app_icon_128.png"),
				JLabel.CENTER);
		title.setHorizontalTextPosition(JLabel.CENTER);
		title.setVerticalTextPosition(JLabel.BOTTOM);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 30));
		
		leftPanel.add(title, GridC.getc(0,0).wxy(1,0).fillboth());
		leftPanel.add(new JLabel(versionString), GridC.getc(0,1).center());
			
		leftPanel.add(actionPanel, GridC.getc(0,2).north().fillboth().wxy(1,1).insets(10,0,0,0));
	
		JPanel rightPanel = new JPanel(new GridBagLayout());
		JLabel acctSetsLabel = new JLabel(mdGUI.getStr("account_sets"));
		acctSetsLabel.setFont(acctSetsLabel.getFont().deriveFont(Font.BOLD));
		rightPanel.add(acctSetsLabel, GridC.getc(0,0).west().fillboth());
		rightPanel.add(new JScrollPane(fileList), GridC.getc(0,1).wxy(1,1).fillboth());
		rightPanel.add(infoLabel, GridC.getc(0,2).west().fillboth());

		// This shares row 1 with the scroll pane, giving the list a minimum width of 312.
		rightPanel.add(Box.createHorizontalStrut(312), GridC.getc(0,1));
	
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(new JButton(openOtherAction), GridC.getc(0,0).insets(8,10,8,0));
		// With weight 1 this strut soaks up extra width, pushing the open button to the right
		// edge.
		bottomPanel.add(Box.createHorizontalStrut(200), GridC.getc(1,0).wx(1.0f));
		bottomPanel.add(new JButton(openAction), GridC.getc(2,0).insets(8,10,8,10));
		bottomPanel.setOpaque(false);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		
		gp.add(leftPanel, GridC.getc(0,0).wxy(1,1).fillboth());
		// A zero x-weight on the right panel sends all extra width to the left panel.
		gp.add(rightPanel, GridC.getc(1,0).wxy(0,1).fillboth());

		p.add(gp, GridC.getc(0,0).wxy(1,1).fillboth());
		p.add(bottomPanel, GridC.getc(0,1).wx(1.0f).fillboth());

		leftPanel.setOpaque(false);
		rightPanel.setOpaque(false);
		bottomPanel.setOpaque(false);
		
		getContentPane().add(p);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// If the user clicks on the close button, clear the "welcomeWindow" field (so we
				// clear the reference)
				welcomeWindow = null;
				// If all data windows are closed, exit the application
				exitIfNoDataWindowsAreOpen();
				dispose();
			}
		});
		
		// Listen for window events so we can catch the MainFrame open event
		// and close the welcome window...
		if (!mainFrameListenerAdded) {
			mainFrameListenerAdded = true;
			mdGUI.addWindowListener(mainFrameListener);
		}
		
		// allow double-clicks on the list to open an item
		fileList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The first click of a double-click has already selected the row, so the selected
				// value is the clicked book.
				if (e.getClickCount()==2) {
					fileList.locationToIndex(e.getPoint());
					openBook((AccountBook)fileList.getSelectedValue());
				}
			} 
		});
		
		// W with the accelerator mask works anywhere in the window; it only hides the window, so
		// the static instance stays reusable.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
		getRootPane().getActionMap().put("close_window", new MDAction(mdGUI, "close_window", "close_window", 
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setVisible(false);
				}
			}
		));
		
		// Files dropped onto the content panel are passed to ImportFileTransferHandler.
		p.setTransferHandler(new ImportFileTransferHandler(mdGUI));
	
		// The list is filled before pack so that the packed size accounts for its contents.
		updateAccountBookList();
		pack();
		
		AwtUtil.setupWindow(this, 4);
		AwtUtil.setupWindow(this, 802, 522, 4);

	}

	/*
	 * Override setVisible() to refresh our list of account books
	 */
	@Override
	public void setVisible(boolean vis) {
		// Refreshing before showing lets books created or imported since the last showing appear.
		if (vis) updateAccountBookList();
		super.setVisible(vis);
	}

	/*
	 * Refresh the list of account books
	 */
	private void updateAccountBookList() {
		// This replaces the list's data with a snapshot array, so later changes to
		// AccountBookModel appear only at the next refresh.
		fileList.setListData(AccountBookModel.getAccountBooks().toArray());
	}

	/*
	 * Enable or disable the open action, depending if anything is selected
	 */
	private void updateOpenAction() {
		Object selItem = fileList.getSelectedValue();
		// The open action is enabled exactly when a row is selected.
		openAction.setEnabled(selItem != null);
	}

	/*
	 * If no MainFrames are open, exit the application.
	 */
	private void exitIfNoDataWindowsAreOpen() {
		// A single MainFrame among the registered secondary windows is enough to keep the
		// application running.
		for (SecondaryWindow window : thisWindow.mdGUI.getSecondaryWindows()) {
			if (window instanceof MainFrame) return;
		}
		thisWindow.mdGUI.exit();
	}

    private Border normalActionBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private Border hoverActionBorder = BorderFactory.createLineBorder(Color.gray, 1);
	
	/*
	 * Extends JPanel and has a JButton inside with some useful cosmetics
	 */
	private class		 	WelcomeButton
							extends JPanel {
	
		private JButton theButton;
		
		WelcomeButton(MDAction action)
		{
			super(new GridBagLayout());
			setOpaque(false);
			// Swing renders the html text as the bold action name with its long description on the
			// line below.
			theButton = new JButton("<html><p><b>" + action.getName()
							+ "</b><br/>" + action.getValue(MDAction.LONG_DESCRIPTION)
							+ "</p></html>");
			// The button never takes keyboard focus.
			theButton.setFocusable(false);
			theButton.setBorderPainted(false);
			theButton.addActionListener(action);
			// This client property is a look-and-feel hint for a square button style.
			theButton.putClientProperty("JButton.buttonType", "square");
			add(theButton, GridC.getc(1,1).wx(1).fillboth());
			
			MouseAdapter mouser = new MouseAdapter() {
				public void mouseEntered(MouseEvent mouseEvent) {
					theButton.setBorderPainted(true);
				}
				public void mouseExited(MouseEvent mouseEvent) {
					theButton.setBorderPainted(false);
				}
			};
			theButton.addMouseListener(mouser);
		}
	}

	/*
	 * Open a book
	 */
	public void openBook(AccountBook book)
	{
		// nothing to open
		if (book == null) return;
		// The book's location string becomes a File, and OpenFileAction carries out the open.
		new OpenFileAction(new File(book.getLocation()), mdGUI).execute();
	}

	/*
	 * Import from QEM
	 */
	private void importFromQEM() {
		UserPreferences		prefs = mdGUI.getPreferences();
		FileDialog			fwin = new FileDialog(thisWindow, mdGUI.getStr("choose_qem_file"), FileDialog.LOAD);
		try {
			if (Platform.isOSX()) {
				// This makes the native dialog choose folders; the finally block resets it so
				// later dialogs pick files again.
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
			}
			fwin.setFilenameFilter(
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// The suffix match ignores case, and null names are rejected.
						return (name!=null) && name.toLowerCase().endsWith(".quickendata");
					}
				}
			);
			// The import directory is preferred, then the data directory; if neither is set, the
			// dialog keeps its own default.
			String defaultDir = prefs.getSetting("gen.import_dir",
							prefs.getSetting("gen.data_dir", null));
			if (defaultDir != null) {
				fwin.setDirectory(defaultDir);
			}
			// The dialog is modal, so this blocks until the user picks or cancels.
			fwin.setVisible(true);
			String fileName = fwin.getFile();
			String dirName = fwin.getDirectory();
			// On cancel both values are null and the method returns, but the finally block still
			// runs.
			if (fileName == null || dirName == null) return;
			File f = new File(dirName,fileName);
			// Both preferences point at the chosen file's parent folder.
			prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
			prefs.setSetting("gen.import_dir", f.getParentFile().getAbsolutePath());
	
	    	// Create a fresh account book, under an unused name, to import into.
			File bookFolder = AccountBook.getUnusedFileNameWithBase(StringUtils.stripExtension(f.getName()));
			AccountBook book = AccountBook.accountBookForFolder(bookFolder);
	    	// The empty book is seeded with the localized default currency before data is imported
	    	// into it.
	    	book.initializeNewEmptyAccounts(mdGUI.getStr("default_currency"));
			// This overwrites gen.data_dir with the directory string the dialog returned.
			prefs.setSetting("gen.data_dir", dirName);
	    	
			AccountBook newBook = Qem2MdConvert.importQEMData(mdGUI, book, f);
			// A null result means no book came out of the import, so nothing is made current or
			// saved.
			if (newBook != null) {
				mdGUI.getMain().setCurrentBook(newBook);
				mdGUI.getMain().saveAccountBook(newBook);
			}
		} catch (IllegalArgumentException e) {
			// the new book's folder could not be created
			mdGUI.showErrorMessage(e);
		} finally {
			// This runs on every exit path, including the early return and any exception, on every
			// platform.
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
		}
	}

	/**
	 * The one shared instance: null until the first showing, and null again after the close button
	 * is used.
	 */
	private static WelcomeWindow welcomeWindow = null;

	private static boolean mainFrameListenerAdded = false;

	/**
	 * Being static, this acts on whichever instance welcomeWindow holds at the time, and it
	 * ignores window removals.
	 */
	private static final MDWindowListener mainFrameListener = new MDWindowListener() {
		public void windowRemoved(SecondaryWindow win) {}
		public void windowAdded(SecondaryWindow win) {
			if (win instanceof MainFrame && welcomeWindow != null) {
				// if a MainFrame appears, hide the welcome window
				// we don't dispose since we hold a static reference
				// and we just keep using this one...
				welcomeWindow.setVisible(false);
			}
		}
	};
	
	/**
	 * Only displays the WelcomeWindow if it's not already active.  Only one instance of the welcome
	 * window should be open at a time.
	 * @param mdGUI		The active PelnoviaGUI.
	 */
	public static void showWelcomeWindow(final PelnoviaGUI mdGUI) {
		// Calls made off the event thread re-queue themselves on it, so creating the window and
		// touching the static field happen only there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showWelcomeWindow(mdGUI);
				}
			});
		}
		else {
			// The instance is created lazily; later calls reuse it, and setVisible(true) refreshes
			// its list.
			if (welcomeWindow == null) welcomeWindow = new WelcomeWindow(mdGUI);
			welcomeWindow.setVisible(true);
		}
	}
	
	/*
	 * A cell renderer that will display the file name and the modified date
	 */
	private class AccountBookRenderer extends JPanel implements ListCellRenderer {
		private JLabel mainLabel, secondaryLabel;
		private DateFormat dateFormat = DateFormat.getDateTimeInstance();
		
		AccountBookRenderer() {
			super(new GridBagLayout());
			mainLabel = new JLabel(" ");
			Font mainFont = mainLabel.getFont();
			mainLabel.setFont(mainFont.deriveFont(Font.BOLD));
			secondaryLabel = new JLabel(" ");
			secondaryLabel.setForeground(Color.gray);
			secondaryLabel.setFont(mainFont.deriveFont(Font.PLAIN, mainFont.getSize2D()-2));
			add(mainLabel, GridC.getc(0,0).wx(1.0f).fillboth().insets(2, 6, 2, 6));
			add(secondaryLabel, GridC.getc(0,1).wx(1.0f).fillboth().insets(0, 10, 2, 6));
		}
		
		public Component getListCellRendererComponent(JList jList, Object value, int index, boolean selected, boolean hasFocus) {
			// Values that are not AccountBook objects are shown with a "??" prefix and no second
			// line.
			if (!(value instanceof AccountBook)) {
				mainLabel.setText("??"+value);
				secondaryLabel.setText("");
				return(this);
			}
			AccountBook book = (AccountBook)value;
			boolean isEnabled = ((currentBook == null) || !currentBook.equals(book));
			mainLabel.setText(book.getName());
			// The date is cleared first, so a failed timestamp lookup leaves the line blank
			// instead of showing the previous row's date.
			secondaryLabel.setText("");
			try {
				// File.lastModified returns 0 for a missing file, which would format as the epoch
				// date in the default locale's date-time style.
				secondaryLabel.setText(dateFormat.format(new Date(book.getRootAccountFile().lastModified())));
			} catch (Exception e) {
				System.err.println("error getting file timestamp: "+e);
				e.printStackTrace(System.err);
			}
			MDColors colors = mdGUI.getColors();
			if (selected) {
				// Selected rows use the focused or unfocused selection background from mdGUI's
				// colors.
				this.setBackground(hasFocus ? colors.registerSelectedBG : colors.registerUnfocusedSelectedBG);
				mainLabel.setForeground(colors.registerSelectedFG);
				secondaryLabel.setForeground(colors.registerSelectedFG);
			} else {
				// Unselected rows are reset to white, black and gray, undoing colors left over
				// from a selected row.
				setBackground(Color.white);
				mainLabel.setForeground(Color.black);
				secondaryLabel.setForeground(Color.gray);
			}
			return(this);
		}
		
	}

}

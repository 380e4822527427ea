/*
 * Opens a separate help window whose pane starts at the requested section. Later calls to
 * showSection reuse that pane, so each jump is added to its back/forward history.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;


public class HelpFrame extends SecondaryFrame {

	/**
	 * Section names are page names resolved against the page currently shown, so they work only
	 * while a help page is loaded.
	 */
	public static final String CONTENTS_SECTION = "index.html";
	public static final String INDEX_SECTION = "ind.html";
	public static final String STATUS_SECTION = "http://vendor.example/synch/app/status.html";
	public static final String INTRO_SECTION = "begin.html";
	public static final String SHORTCUTS_SECTION = "shortcuts.html";
	public static final String TITLE = "Pelnovia 2006r4 (529)";
	public static final String FOOTER_PAGE = "footer.html";

	private HelpPane helpPane;

    public HelpFrame(PelnoviaGUI mdGUI, String section) {
		super(mdGUI, mdGUI.getStr("help_win_title"));

		// The help directory comes from the localized string table; the pane finds its index page
		// there first.
		helpPane = new HelpPane(mdGUI, mdGUI.getStr("help_dir"), section);
		getContentPane().add(helpPane);

		AwtUtil.setupWindow(this, 600, 450, 4);		
	}

	// Display the specific section of the help file...
	public void showSection(String section) {
		// Failures are only logged and beeped inside the pane; the returned success flag is
		// dropped here.
		helpPane.gotoURL(section);
	}

}

/*
 * Shows one root account's data in a window whose content is a single AccountPanel, and keeps the
 * window title in step with the selected account and the file's saved state. selectAccount is the
 * central path: it swaps the root, moves this frame's file listener from the old root to the new
 * one, rebuilds the panel and then hands the account to the panel. Most other methods forward to
 * the current panel and return null or do nothing when there is none. Workspace settings are
 * restored when the frame is built and saved when closing is confirmed, under the
 * DEFAULT_WORKSPACE name.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.MDFileListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JRootPane;
import javax.swing.JTextField;

public class MainFrame extends SecondaryFrame
implements PreferencesListener, MDFileListener, SecondaryWindow
{
	/**
	 * Workspace name used for stored window settings and, in restoreWorkspace, for the preference
	 * key gui.is_maximized-mainwindow.
	 */
	public static final String DEFAULT_WORKSPACE = "mainwindow";

	private RootAccount rootAccount;
	/**
	 * Set by selectAccount when a non-null root is chosen; null until then.
	 */
	private AccountPanel currentPanel=null;

	public MainFrame(PelnoviaGUI mdGUI, RootAccount a) {
		super(mdGUI, mdGUI.getMain().getSourceInformation().getAppName());
		setIconImage(mdGUI.getImages().getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
		getContentPane().setLayout(new BorderLayout());
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
		mdGUI.getMain().getSourceInformation();
		// On OS X the root pane is made transparent and given the brushed-metal client property,
		// so the window background shows through.
		if (Platform.isOSX()) {
			JRootPane rootPane = getRootPane();
			rootPane.putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
			rootPane.setOpaque(false);
			rootPane.setBackground(null);
		}
		setBackground(null);
		// The layout must be set first because selectAccount adds the panel to the CENTER region;
		// restoreWorkspace comes last so the new panel exists and can restore its own state.
		selectAccount(a);
		restoreWorkspace(DEFAULT_WORKSPACE);
	}

	public PelnoviaGUI getGUI() {
		return mdGUI;
	}

	/**
	 * Updates the title for our own root account, otherwise stops listening to the given one.
	 */
	public void dirtyStateChanged(RootAccount root) {
		if(rootAccount == null || rootAccount != root)
			root.removeFileListener(this);
		else
			setTitleBar();
	}

	public void setStatus(String s, double d) {
		if (currentPanel!=null) {
			// Exact class comparison, so a subclass of AccountPanel gets no status updates.
			if (currentPanel.getClass()==AccountPanel.class) {
				currentPanel.setStatus(s, d);
			}
		}
	}

	/**
	 * Switching to a different root asks the current panel to go away, then discards all undo
	 * edits. If it refuses, this returns false and the old root stays selected. A null account
	 * clears the window and returns true.
	 */
	public boolean selectAccount(Account a) {

		RootAccount newRoot = (a==null ? null : a.getRootAccount());

		// Identity comparison: selecting another account under the same root skips this block and
		// only changes the selection inside the existing panel.
		if (newRoot!=rootAccount) {
			// The old panel may veto the switch, and this check comes before undo edits are
			// discarded or listeners moved, so a refusal leaves everything untouched.
			if (currentPanel!=null && !currentPanel.goingAway())
				return false;
			mdGUI.getUndoManager().discardAllEdits();
			// The listener moves from the old root to the new one so that only the shown root's
			// dirty-state changes reach dirtyStateChanged.
			if (rootAccount!=null)
				rootAccount.removeFileListener(this);
			rootAccount=newRoot;
			if(rootAccount != null)
				rootAccount.addFileListener(this);
			if (currentPanel!=null)
				currentPanel.goneAway();
			getContentPane().removeAll();
			// Refreshes the undo menu after the edits were discarded above.
			mainMenu.updateUndoMenu();

			if (newRoot!=null) {
				Container container = getContentPane();

				container.add(currentPanel=new AccountPanel(this), BorderLayout.CENTER);
				setTitleBar();
				// rootAccount now equals newRoot, so this inner call skips the switch block and
				// passes a straight to the new panel.
				selectAccount(a);
			}
			getContentPane().validate();
		}

		if(a != null) {
			// The panel's answer becomes the method's result, and menus are re-enabled to match
			// the new selection.
			boolean result = currentPanel.selectAccount(a);
			mainMenu.updateEnabledMenus();
			return result;
		}
		return true;
	}

	public void showEmbeddedBudget(String budgetKey) {
		if (currentPanel!=null)
			currentPanel.showEmbeddedBudget(budgetKey);
	}

	public void showEmbeddedReminders() {
		if (currentPanel!=null)
			currentPanel.showEmbeddedReminders();
	}
	public Dashboard getDashboard() {
		if (currentPanel!=null && currentPanel instanceof AccountPanel)
			return currentPanel.getDashboard();
		return null;
	}

	public JTextField getSearchField() {
		return (currentPanel!=null ? currentPanel.getSearchField() : null);
	}

	/**
	 * Off Mac, with a non-root account selected, a data file at /data/Budget.md and unsaved
	 * changes, the buffer holds the account's full name followed by " - /data/Budget.md *" before
	 * it goes through stripExtension.
	 */
	public void setTitleBar() {
		if (rootAccount==null) {
			setTitle(mdGUI.getMain().getSourceInformation().getAppName());
			return;
		}

		File accountFile = rootAccount.getDataFile();
		StringBuffer titleSB = new StringBuffer();

		Account selAcct = getSelectedAccount();
		String selectionStr = null;
		// The root itself shows its short name; any other account shows its full name.
		selectionStr = (selAcct==null ? null : (selAcct instanceof RootAccount?selAcct.getAccountName():selAcct.getFullAccountName()));

		// With no account selected, the visible panel's name, if there is one, is used instead.
		if (selectionStr==null && currentPanel!=null) {
			DisposablePanel panel = currentPanel.getVisiblePanel();
			if (panel!=null)
				selectionStr = panel.getName();
		}

		if (selectionStr==null) {
			titleSB.append(mdGUI.getMain().getSourceInformation().getAppName());
		} else {
			titleSB.append(selectionStr);
		}

		// On Mac only the file name is shown and the unsaved marker is left out; elsewhere the
		// full path is shown, plus " *" when the file needs saving. A root with no data file gets
		// " *" on every platform.
		if (accountFile!=null) {
			titleSB.append(" - ");
			titleSB.append(PelnoviaGUI.isMac ? accountFile.getName() : accountFile.getPath());
			if(rootAccount.fileNeedsToBeSaved() && !PelnoviaGUI.isMac)
				titleSB.append(" *");
		}
		else
			titleSB.append(" *");
		String title = StringUtils.stripExtension(titleSB.toString());

		setTitle(title);
	}

	public Account getSelectedAccount() {
		if (currentPanel!=null)
			return currentPanel.getSelectedAccount();
		else
			return null;
	}

	public AccountDetailPanel getAccountPanel() {
		// Only an AccountDetailPanel that is currently visible is returned; any other visible view
		// gives null.
		if (currentPanel!=null && currentPanel.getVisiblePanel() instanceof AccountDetailPanel)
			return (AccountDetailPanel)currentPanel.getVisiblePanel();
		else
			return null;
	}

	public AccountPanel getMainPanel() {
		if (currentPanel!=null && currentPanel instanceof AccountPanel)
			return currentPanel;
		else
			return null;
	}

	public boolean goingAway() {
		// Only for the last main frame: if it shows the GUI's current account and that account has
		// unsaved data, the save result is returned directly, skipping the superclass check and
		// the workspace save below.
		if (mdGUI.getMainFrameCount()==1) {
			boolean needsPrompt = rootAccount != null && rootAccount.equals( mdGUI.getCurrentAccount() );
			if((needsPrompt) && (mdGUI.getCurrentAccount().isUnsavedData()) ) {
				return mdGUI.saveCurrentAccount();
			}
		}
		boolean goingAway = super.goingAway();
		// Settings are stored and the listener removed only once closing is confirmed.
		if (goingAway) {
			saveWorkspace(DEFAULT_WORKSPACE);
			if(rootAccount != null)
				rootAccount.removeFileListener(this);
		}
		return goingAway;
	}

	public void saveWorkspace(String name) {
		mdGUI.storeWindowSettings(this, name);
		if (currentPanel!=null)
			currentPanel.saveWorkspace(name);
	}

	/**
	 * Fixed 1150x650 size that pack() in restoreWorkspace sizes the frame to before the stored
	 * settings are applied.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(1150, 650);
	}

	public void restoreWorkspace(final String name) {
		try {
			// exceptions from pack() are ignored
			pack();
		} catch (Exception e) {
		}
		// Stored settings for name are applied over the packed size; 1200x650 is passed as a
		// separate size argument.
		mdGUI.adjustWindow(this, null, null, name, new Dimension(1200, 650));
		if (currentPanel!=null)
			currentPanel.restoreWorkspace(name);
		// For the default workspace the key is gui.is_maximized-mainwindow; a missing key counts
		// as not maximized.
		if(prefs.getBoolSetting("gui.is_maximized-" + name,false)) {
			setExtendedState(MAXIMIZED_BOTH);
		}
		// Remove iconified state so the frame does not come back minimized
		if ((getExtendedState() & MainFrame.ICONIFIED)!=0) {
			System.err.println("un-minimizing iconified frame:" +this);
			// Extended state is a bit set, so the ICONIFIED bit is tested with a mask; NORMAL is
			// zero, so this also clears any maximized bits set just above.
			setExtendedState(MainFrame.NORMAL);
		}
	}

}

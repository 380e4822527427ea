/*
 * Lets the user choose the financial institution for an online banking signup from a combo box
 * filled from the shared OnlineInfo, or add one by searching or by entering it by hand. Each
 * addition goes through a dialog and then a RefreshFITask run under a ProcessIndicator, which
 * updates the institution's service info. A failure stored in refreshError stops the addition and
 * is reported to the user. The panel listens to OnlineInfo, so any change there rebuilds the combo
 * box, and itemSelected() keeps Next enabled only while an item is selected. storeValues() saves
 * the chosen service and goes to the PIN change pane if any realm demands a PIN change first, else
 * to the account chooser.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineInfoListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.ProcessIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>
 * The panel the user sees that allows him/her to choose a Financial
 * Institution for this online banking signup.
 * 
 */
public class OFXChooseFIPanel extends JPanel implements WizardPane, OnlineInfoListener {
	
	private Wizard wizard;
	private OFXSignupWizard ofxWizard;
	
	/**
	 * Holds OnlineService objects in OnlineInfo's index order; rebuildFIChoice() refills it.
	 */
	private JComboBox fiChoice;
	private OnlineInfo onlineInfo;
	private PelnoviaGUI mdGUI;
	
	/**
	 * Shows the panel that allows him/her to choose the FI.
	 */
	public OFXChooseFIPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz, OnlineInfo onlineInfo) {
		super(new GridBagLayout());
		mdGUI = mdcGUI; ofxWizard = wiz;
		this.onlineInfo = onlineInfo;
		
		fiChoice = new JComboBox();
		
		JButton newFIButton = new JButton(mdGUI.getStr("new_fi"));
		JButton newFIButton2 = new JButton(mdGUI.getStr("new_manual_fi"));
		
		add(new JLabel(mdGUI.getResources().getString("fi") + ": "),
				GridC.getc(1, 1).label());
		add(fiChoice, GridC.getc(2, 1).field());
		add(newFIButton, GridC.getc(2, 3).east().insets(10,0,10,0));
		add(newFIButton2, GridC.getc(2, 4).east());
		add(Box.createVerticalStrut(10), GridC.getc(2, 4));
		
		newFIButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addNewFI();
			}
		});
		
		newFIButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addNewManualFI();
			}
		});
		
		fiChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) { itemSelected(); }
		});
		
		onlineInfo.addListener(this);
		
		// The wizard is still null during construction, so these calls only fill the list and
		// leave Next alone until activated().
		rebuildFIChoice();
		itemSelected();
		
	}
	
	public void goneAway() { }
	
	/**
	 * Allows the user to add a new Financial Institution
	 */
	@SuppressWarnings("unchecked")
	private synchronized void addNewFI() {
		
		// Requires activated() to have set wizard. Next stays off while the dialog and refresh
		// run; the cancel and error returns below set it again through itemSelected().
		wizard.setNextButtonEnabled(false);
		
		// getSelectedFI is read right after setVisible returns. Null means nothing was chosen, and
		// the method then leaves after itemSelected() sets Next again.
		OFXFindFIWin win = new OFXFindFIWin(mdGUI, AwtUtil.getFrame(this));
		win.setVisible(true);
		OnlineService newService = win.getSelectedFI();
		if(newService==null) { itemSelected(); return; }
		
		// An institution already in OnlineInfo is updated in place rather than added twice. The
		// loop finds its entry with isSameAs; if no entry matches, the method only resyncs Next
		// and returns.
		if(onlineInfo.containsService(newService)) {
			for(int i=0; i<fiChoice.getItemCount(); i++) {
				OnlineService svc = (OnlineService)fiChoice.getItemAt(i);
				if(svc.isSameAs(newService)) {
					// must get the new signup URL
					svc.setMsgSetURL(1, newService.getBootstrapURL());
					// must get all other new signup info
					svc.mergeDataTables(newService.getTable());
					// refresh the existing service object
					refreshError = null;
					// refreshError is read right after invokeTask returns. It is cleared first so
					// a stale error from an earlier refresh is not reported.
					ProcessIndicator indicator = new ProcessIndicator(mdGUI);
					indicator.invokeTask(new RefreshFITask(svc), mdGUI.getStr("ofx_getting_fi_prof"));
					if(refreshError!=null) {
						itemSelected();
						mdGUI.reportError(refreshError);
						return;
					}
					fiChoice.setSelectedIndex(i);
					itemSelected();
					return;
				}
			}
			itemSelected();
			return;
		}
		refreshError = null;
		try {
			ProcessIndicator indicator = new ProcessIndicator(mdGUI);
			indicator.invokeTask(new RefreshFITask(newService), mdGUI.getStr("ofx_getting_fi_prof"));
			
			if(refreshError!=null) {
				itemSelected();
				mdGUI.reportError(refreshError);
				return;
			}
			
			
			// The service is added only after a successful refresh. The code takes the last entry
			// of the rebuilt list to be the service just added.
			onlineInfo.addService(newService);
			rebuildFIChoice();
			fiChoice.setSelectedIndex(fiChoice.getItemCount() - 1);
			itemSelected();
		} catch (Exception e) {
			System.err.println("Got error: "+e);
			e.printStackTrace(System.err);
			mdGUI.showErrorMessage(String.valueOf(e));
			itemSelected();
		}			
		refreshError = null;
	}
	
	/**
	 * Allows the user to add a new Financial Institution
	 */
	@SuppressWarnings("unchecked")
	private synchronized void addNewManualFI() {
		// Same flow as addNewFI for an institution entered by hand, except that Next is not
		// touched. For an institution already known, only the bootstrap URL is copied, not the
		// data tables.
		OFXEnterFIWin win = new OFXEnterFIWin(mdGUI, AwtUtil.getFrame(this));
		win.setVisible(true);
		OnlineService newService = win.getNewFI();
		if(newService==null) return;
		
		if(onlineInfo.containsService(newService)) {
			for(int i=0; i<fiChoice.getItemCount(); i++) {
				OnlineService svc = (OnlineService)fiChoice.getItemAt(i);
				if(svc.isSameAs(newService)) {
					// must get the new signup URL
					svc.setMsgSetURL(1, newService.getBootstrapURL());
					// refresh the existing service object
					refreshError = null;
					ProcessIndicator indicator = new ProcessIndicator(mdGUI);
					indicator.invokeTask(new RefreshFITask(svc), mdGUI.getStr("ofx_getting_fi_prof"));
					if(refreshError!=null) {
						mdGUI.reportError(refreshError);
						return;
					}
					fiChoice.setSelectedIndex(i);
					return;
				}
			}
			return;
		}
		refreshError = null;
		try {
			ProcessIndicator indicator = new ProcessIndicator(mdGUI);
			indicator.invokeTask(new RefreshFITask(newService), mdGUI.getStr("ofx_getting_fi_prof"));
			
			if(refreshError!=null) {
				mdGUI.reportError(refreshError);
				return;
			}
			
			
			onlineInfo.addService(newService);
			rebuildFIChoice();
			fiChoice.setSelectedIndex(fiChoice.getItemCount() - 1);
		} catch (Exception e) {
			System.err.println("Got error: "+e);
			e.printStackTrace(System.err);
			mdGUI.showErrorMessage(String.valueOf(e));
		}			
		refreshError = null;
	}

	/**
	 * Failure from the latest RefreshFITask. run() sets it, and the adding method reads it after
	 * invokeTask; it is reset to null before and after each addition.
	 */
	private Exception refreshError = null;

	/**
	 * Refreshes the information from the web server
	 * runs as a task.
	 */
	private class RefreshFITask implements Runnable
	{
		private OnlineService newService;

		RefreshFITask(OnlineService newService) {
			this.newService = newService;
		}
		
		/**
		 * Updates the service info through the online manager, and refreshes it over a connection
		 * as well only when the service reports that it needs an FI profile check. Any exception
		 * is stored instead of being thrown.
		 */
		public void run() {
			try {
				OnlineManager olMgr = mdGUI.getOnlineManager();
				olMgr.updateServiceInfo(newService);
				if(newService.needsFIProfileCheck()) {
					olMgr.getConnection(newService).refreshServiceInfo();
				}
			} catch(Exception e) {
				e.printStackTrace(System.err);
				refreshError = e;
			}
		}
	}

	public void activated(Wizard wizard) {
		this.wizard = wizard;
		wizard.setNextButtonEnabled(fiChoice.getItemCount() > 0
				&& fiChoice.getSelectedItem() != null);
	}
	
	/**
	 * Called on selection changes and after each add attempt; it does nothing until activated()
	 * has set wizard.
	 */
	public void itemSelected() {
		if (wizard != null)
			wizard.setNextButtonEnabled(fiChoice.getItemCount() > 0
					&& fiChoice.getSelectedItem() != null);
	}
	
	/**
	 * Shows the user a list of all of the service objects from the pelnovia object
	 */
	@SuppressWarnings("unchecked")
	private void rebuildFIChoice() {
		// The previous selection index is kept so it can be restored after the list is refilled.
		int sel = fiChoice.getSelectedIndex();
		if (fiChoice.getItemCount() > 0)
			fiChoice.removeAllItems();
		
		// Reads services by index until getService returns null, so i ends as the service count.
		for (int i = 0;; i++) {
			OnlineService svc = onlineInfo.getService(i);
			if (svc == null) {
				// i is now the number of services
				if (i > 0) {
					// Restores the old index when it is in range, or index 0 when it was -1.
					// Example: sel 2 with five services selects index 2 again, while sel 5 with
					// three services leaves whatever selection the refilled combo box has.
					if (sel < i) {
						fiChoice.setSelectedIndex(Math.max(sel, 0));
					}
					if (wizard != null) {
						// Next is enabled whenever at least one service exists, whether or not a
						// selection was restored.
						wizard.setNextButtonEnabled(true);
					}
				} else {
					if (wizard != null) {
						wizard.setNextButtonEnabled(false);
					}
				}
				return;
			}
			fiChoice.addItem(svc);
		}
	}

	public JComponent getPanel() { return this; }
	
	private WizardPane nextPane = null;

	public synchronized WizardPane storeValues() {
		OnlineService service = (OnlineService)fiChoice.getSelectedItem();
		if(service == null) return null;
		ofxWizard.setCurrentService(service);
		// A single flagged realm is enough to route to the PIN pane, which receives every realm
		// and skips the unflagged ones itself.
		String[] realms = service.getRealms();
		
		// determine if we must switch to PIN change mode now!
		boolean needsPINChange = false;
		for(int i=0; i<realms.length; i++) {
			if(service.getMustChngPINFirst(realms[i])) needsPINChange = true;
		}
		if(needsPINChange) {
			Account acct = ofxWizard.getAccount();
			// Stays null when the wizard has no account chosen yet.
			MDAccountProxy acctProxy = null;
			if(acct!=null) {
				acctProxy = new MDAccountProxy(acct);
			}		
			return new OFXChangePINPanel(mdGUI, ofxWizard, service, acctProxy, realms);
		}
		
		return new OFXChooseAcctPanel(mdGUI, ofxWizard);
	}
	
	public boolean isLastPane() { return false; }
	
	/**
	 * Any change to OnlineInfo refills the combo box.
	 */
	public void onlineInfoModified(OnlineInfo info) { rebuildFIChoice(); }
	
}

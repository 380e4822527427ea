/*
 * Wizard page where the user picks a financial institution from a combo box filled with
 * OnlineInfo's services, then passes that choice to the signup wizard. The constructor registers
 * the panel as an OnlineInfo listener so every change rebuilds the combo, and goneAway removes
 * that listener. The new-FI button defers addNewFI to the event thread. It shows a search dialog,
 * refreshes the chosen service's profile through an OFX connection under a task indicator, and
 * adds the service. storeValues records the selection and returns a cached account-choice pane.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineInfoListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OFXChooseFIPanel extends JPanel implements WizardPane, OnlineInfoListener
{
  private Wizard         wizard;
  private OFXSignupWizard ofxWizard;
  private JComboBox       fiChoice;
  private OnlineInfo      onlineInfo;
  private PelnoviaGUI   mdGUI;
  /**
   * Set by RefreshFITask when the refresh fails and read by addNewFI after invokeTask returns; it
   * is cleared both before and after each refresh.
   */
  private Exception      refreshError = null;
  private WizardPane      nextPane = null;

  public void goneAway() {
    onlineInfo.removeListener(this);
  }

  /** Runs in the event thread: Lets the user create a new FI */
  final synchronized void addNewFI() {

    OFXFindFIWin dlg = new OFXFindFIWin(mdGUI, AwtUtil.getFrame(this));
    dlg.setVisible(true);
    OnlineService newService = dlg.getSelectedFI();
    if (newService == null)
      return;

    // A known FI is neither refreshed nor added again; its combo entry is found with isSameAs
    // rather than equals and selected instead.
    if (onlineInfo.containsService(newService)) {
      // find itemIndex of existing FI
      for (int ii=0; ii<fiChoice.getItemCount(); ii++) {
        if (((OnlineService)fiChoice.getItemAt(ii)).isSameAs(newService)) {
          fiChoice.setSelectedIndex(ii);
          break;
        }
      }
      return;
    }

    // query for the FI information
    refreshError = null;
    try {
      TaskIndicator task = new TaskIndicator(mdGUI, this);
      task.invokeTask(new RefreshFITask(newService), mdGUI.getStr("ofx_getting_fi_prof"));
      if (refreshError != null) {
        mdGUI.reportError(refreshError);
        return;
      }

      // After the rebuild the code selects the last combo item, taking it to be the service just
      // added.
      onlineInfo.addService(newService);
      rebuildFIChoice();
      fiChoice.setSelectedIndex(fiChoice.getItemCount()-1);
    } catch (Exception e) {
      System.err.println("Got error: " + e);
      e.printStackTrace(System.err);
      mdGUI.showErrorMessage(String.valueOf(e));
    }
    refreshError = null;
  }

  /** the framework calls this to let the panel know it is now active */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    wizard.setNextButtonEnabled(fiChoice.getItemCount()>0 && fiChoice.getSelectedItem()!=null);
  }

  public void itemSelected() {
    if (wizard!=null) {
      wizard.setNextButtonEnabled(fiChoice.getItemCount()>0 && fiChoice.getSelectedItem()!=null);
    }
  }

  /** rebuilds the fiChoice combo with the most recent info */
  private void rebuildFIChoice() {
    // The old index is kept so the selection survives the refill. For example, index 2 with five
    // services stays 2. If only two services remain, 2 is out of range and no index is set. An
    // index of -1, meaning nothing was selected, becomes 0 through Math.max.
    int selIndex = fiChoice.getSelectedIndex();

    if (fiChoice.getItemCount()>0)
      fiChoice.removeAllItems();
    int count = 0;

    // Indexes are read upward until getService returns null, which marks the end, so count
    // finishes as the number of services added.
    for (count=0; true; count++) {
      OnlineService ols = onlineInfo.getService(count);
      if (ols == null)
        break;

      fiChoice.addItem(ols);
    }

    // Next is enabled only when at least one FI is listed; it is disabled when the list is empty.
    if (count>0) {
      if (selIndex<count)
        fiChoice.setSelectedIndex(Math.max(selIndex, 0));
      if (wizard!=null)
        wizard.setNextButtonEnabled(true);
    } else {
      if (wizard!=null)
        wizard.setNextButtonEnabled(false);
    }
  }

  public JComponent getPanel() { return this; }

  /** The user hit the Next button, the wizard wants us to store values from
      this wizard panel.   Return the next wizard pane in the sequence. */
  synchronized public WizardPane storeValues() {
    // A null selection returns null, so the wizard receives no next pane.
    OnlineService ols = (OnlineService)fiChoice.getSelectedItem();
    if (ols == null)
      return null;

    ofxWizard.setCurrentService(ols);
    
    // create the next panel
    if (nextPane == null)
      nextPane = new OFXChooseAcctPanel(mdGUI, ofxWizard);
    return nextPane;
  }

  public boolean isLastPane() {
    return false;
  }

  public void onlineInfoModified(OnlineInfo origInfo) {
    rebuildFIChoice();
  }

  public OFXChooseFIPanel(PelnoviaGUI mdGUI, OFXSignupWizard ofxWizard, OnlineInfo onlineInfo) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.ofxWizard = ofxWizard;
    this.onlineInfo = onlineInfo;

    // create panel
    fiChoice = new JComboBox();
    JButton newAcctButton = new JButton(mdGUI.getResources().getString("new_fi"));
    add(new JLabel(mdGUI.getResources().getString("fi") + ": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, false));
    add(fiChoice, AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, false, false));
    add(new JLabel(" "), AwtUtil.getConstraints(2, 2, 1f, 0f, 1, 1, false, false));
    add(newAcctButton, AwtUtil.getConstraints(2, 3, 1f, 0f, 1, 1, false, false));

    // install listeners
    newAcctButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() { addNewFI(); }
        });
      }
    });
    // Every selection change re-checks whether Next may be enabled.
    fiChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        itemSelected();
      }
    });
    onlineInfo.addListener(this);
    rebuildFIChoice();
    // This has no effect until activated sets wizard, and activated then runs the same check.
    itemSelected();
  }
  
  /**
   * Errors are stored in refreshError rather than thrown, so addNewFI can report them after the
   * task indicator finishes.
   */
  private class RefreshFITask implements Runnable {
    private OnlineService    newService;
    
    public void run() {
      try {
        OFXConnection con = new OFXConnection(mdGUI.getMain(), newService);
        con.refreshServiceInfo();
      } catch (Exception e) {
        e.printStackTrace(System.err);
        refreshError = e;
      }
    }
    
    RefreshFITask(OnlineService newService) {
      this.newService = newService;
    }
  }
}

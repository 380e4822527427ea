package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * JDialog derivative that downloads the list of financial institutions
 * and lets the user pick one.
 */
public class OFXFindFIWin
  extends JDialog
  implements OKButtonListener {
  // Where the FI list is downloaded from:
  private static final String LOOKUP_FI_URL
    = "https://secure.finance-app.example/synch/app/fi_list.dict";
  /**
   * In debug mode the list is read from a relative file URL, resolved against the working
   * directory.
   */
  private static final String DEBUG_LOOKUP_FI_URL = "file:./test_fi_list.dict";

  /**
   * This starts true, so closing the dialog any way other than OK with a selected row makes
   * getSelectedFI return null.
   */
  private boolean wasCancelled = true;
  private PelnoviaGUI mdGUI;

  // Our components:
  private OKButtonPanel okButtonPanel;
  private FITableModel fiTableModel;
  private JTable fiTable;

  /**
   * After filtering, matches holds exactly the listed FIs, so table row i is element i.
   */
  private StreamTable selectedFi = null;
  private StreamVector matches = null;

  /**
   * A small private class that implements Runnable for running the lookup
   * code after the dialog has been set up.
   */
  private class FIRetriever
    implements Runnable {
    /**
     * This runs on the event thread after the constructor. doLookup catches its own errors, so the
     * title always switches afterwards.
     */
    public void run() {
      doLookup();
      setTitle(mdGUI.getStr("olb_new_connection"));
      itemSelected();
    }
  }

  // An event handler method that enables the appropriate buttons when the
  // selected FI changes.
  private void itemSelected() {
    if (fiTable.getSelectedRow() >= 0) {
      okButtonPanel.getOKButton().setEnabled(true);
    } else {
      okButtonPanel.getOKButton().setEnabled(false);
    }
  }

  /**
   * The lookup method for online banking FI's.
   */
  private void doLookup() {
    try {
      // Clear our match list and our table:
      matches = new StreamVector();
      while (fiTableModel.getRowCount() > 0) {
        fiTableModel.removeRow(0);
      }
      itemSelected();

      // Pick the location of the FI list:
      String url = Main.DEBUG ? DEBUG_LOOKUP_FI_URL : LOOKUP_FI_URL;

      // Create a GET connection to the URL:
      URL u = new URL(url);
      URLConnection uc = u.openConnection();
      InputStreamReader rdr = new InputStreamReader(uc.getInputStream(), "UTF8");

      // Read the results into our StreamTable matches array:
      StreamTable st = new StreamTable();
      try {
        st.readFrom(new BufferedReader(rdr));
      } finally {
        rdr.close();
      }
      // If there is no "matches" entry, the result is null: the loop is skipped, the table stays
      // empty and OK stays disabled.
      matches = (StreamVector) st.get("matches");

      for (int i = 0; matches != null && i < matches.size(); i++) {
        StreamTable matchTab = (StreamTable) matches.elementAt(i);
        // Missing bounds default to 0 and 99999999, so an entry without them is always kept.
        int minVer = matchTab.getInt("min_version", 0);
        int maxVer = matchTab.getInt("max_version", 99999999);
        // drop FIs that don't support this version (246)
        if(246 < minVer || 246 > maxVer) {
          // Removing the entry keeps matches in step with the table rows, and i-- re-examines the
          // element that shifted into slot i.
          matches.removeElementAt(i);
          i--;
          continue;
        }
        // A missing name or access type is shown as "?".
        fiTableModel.addRow(new Object[] {
                            matchTab.get("fi_name", "?"),
                            matchTab.get("access_type", "?")});
      }

      // Select the first row, if any:
      if (fiTableModel.getRowCount() > 0) {
        fiTable.getSelectionModel().setSelectionInterval(0, 0);
      }
      itemSelected();
    } catch (Exception e) {
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
      // Any failure while fetching, reading or casting ends the lookup with an error message; rows
      // added before the failure stay listed.
      mdGUI.showErrorMessage(mdGUI.getStr("error")+
                               ": "+e);
    }
  }

  /**
   * Method returns an OnlineService for the selected Financial
   * Institution, or null if the dialog was cancelled.
   */
  public OnlineService getSelectedFI() {
    if (wasCancelled) {
      return null;
    }
    return new OnlineService(null, selectedFi);
  }

  /**
   * The method required to implement the OKButtonListener interface:
   */
  public void buttonPressed(int id) {
    // If Cancelled, just set the cancelled flag; otherwise, establish the
    // selected FI:
    if (id == OKButtonPanel.ANSWER_CANCEL) {
      // Id 2 cancels and id 0 confirms; any other id leaves the dialog open.
      wasCancelled = true;
      setVisible(false);
    } else if (id == OKButtonPanel.ANSWER_OK) {
      if (matches != null) {
        int row = fiTable.getSelectedRow();
        // OK with no selected row closes the dialog but leaves wasCancelled as it was.
        if (row >= 0) {
          selectedFi = (StreamTable) matches.elementAt(row);
          wasCancelled = false;
        }
      }
      setVisible(false);
    }
  }

  /**
   * Private class extended from DefaultTableModel that prevents columns
   * from being edited.
   */
  private static class FITableModel
      extends DefaultTableModel {
    private final OFXFindFIWin findWin;

    /**
     * Returns false to prevent editing.
     */
    public boolean isCellEditable(int row, int col) {
      return false;
    }

    /**
     * Keeps a reference to the owning window.
     */
    FITableModel(OFXFindFIWin dfw) {
      findWin = dfw;
    }
  }

  // The Constructor in which we layout our window:
  public OFXFindFIWin(PelnoviaGUI mdGUI, Frame mySuperFrame) {
    // Call the JDialog superclass:
    super(mySuperFrame, mdGUI.getStr("dling_fi_list"), true);
    this.mdGUI = mdGUI;

    // Create the content panel and set it in the JDialog:
    JPanel contentPanel = new JPanel(new GridBagLayout());
    contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(contentPanel);

    // Instantiate the table model and the table:
    fiTableModel = new FITableModel(this);
    fiTableModel.addColumn(mdGUI.getStr("olb_fitable_finame"));
    fiTableModel.addColumn(mdGUI.getStr("olb_fitable_accesstype"));

    fiTable = new JTable(fiTableModel);
    // Single selection means getSelectedRow identifies the one chosen FI.
    fiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Add the table to the window:
    contentPanel.add(new JScrollPane(fiTable),
                     AwtUtil.getConstraints(0, 2, 1.0f,
                                            1.0f, 3, 1, true, true));

    // The OK, Cancel button panel along the bottom of the FI list:
    contentPanel.add(okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
                     AwtUtil.getConstraints(0, 3, 1.0f,
                                            0.0f, 3, 1, true, false));

    // Update the buttons whenever the selection changes:
    fiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent ev) {
        itemSelected();
      }
    });

    // Set our initial size and position:
    this.setSize(490, 300);
    AwtUtil.setWindowPosition(this, mySuperFrame);

    // Retrieve the FI list once the dialog is set up:
    SwingUtilities.invokeLater(new FIRetriever());
    // This runs before the lookup fills the table, so OK starts disabled.
    itemSelected();
  }
}

/*
 * Wizard pane that fetches a remote extension list, shows the entries this build can use and that
 * are newer than what is loaded, and downloads the chosen one. activated disables Next, shows a
 * wait cursor and fills the table through downloadModuleList, which restores both when it
 * finishes. On Next, storeValues downloads the selected entry's file with DownloaderTask under a
 * TaskIndicator and hands the temporary file to AddModuleWizard.setModuleFile for loading. It then
 * returns a ModuleInfoPane for the result, or shows an error message and yields null instead of a
 * next pane.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TaskIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

class DownloadSelector extends JPanel implements WizardPane {

  private AddModuleWizard  addModuleWizard;
  private PelnoviaGUI    mdGUI;
  /**
   * Column 0 of each row holds the ModuleMetaData object itself, which storeValues reads back for
   * the selected row.
   */
  private DefaultTableModel tableModel;
  private JTable           table;
  private Wizard           wizard;

  { wizard = null; }


  /**
   * Called when this pane is first activated in the wizard.
   * @param wiz the wizard
   */
  public void activated(Wizard wiz) {
    this.wizard = wiz;
    // Next stays disabled and the wait cursor stays shown until downloadModuleList, which runs
    // synchronously here, finishes and resets both.
    wizard.setNextButtonEnabled(false);
    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    downloadModuleList();
  }

  /** Store any values in this pane the user has changed. */
  public WizardPane storeValues() {
    int row = table.getSelectedRow();
    // No selection or an empty first cell yields null, so no next pane is produced.
    if(row<0) return null;
    ModuleMetaData md = (ModuleMetaData) tableModel.getValueAt(row, 0);
    if(md == null) return null;
    // Next is disabled during the download and re-enabled by the finally block on every exit path,
    // including the early null returns.
    wizard.setNextButtonEnabled(false);
    try {
      TaskIndicator ti = new TaskIndicator(mdGUI, wizard, true);
      DownloaderTask dlTask = new DownloaderTask(ti,
        md.getModuleDownloadURL());
      ti.invokeTask(dlTask, mdGUI.getStr("dling_module"));
      if(dlTask.getError()!=null) {
        mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+dlTask.getError());
        return null;
      }
      try {
        // The downloaded file is marked for deletion at cleanup. A signature problem may prompt
        // the user inside this call, and a rejection there surfaces as an exception that is
        // reported below.
        addModuleWizard.setModuleFile(md.getModuleID(),
                                      dlTask.getTempFile(), true);
      } catch (Exception e) {
        if(Main.DEBUG) {
          e.printStackTrace(System.err);
        }
        mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
        return null;
      }
    } finally {
      wizard.setNextButtonEnabled(true);
    }
    return new ModuleInfoPane(addModuleWizard, mdGUI);
  }

  /** Return the component to put in the wizard. */
  public JComponent getPanel() { return this; }


  /** Return true if this is the last pane in the wizard. */
  public boolean isLastPane() {
    return false;
  }

  /** The wizard has proceeded beyond this panel. */
  public void goneAway() { }


  /**
   * Each stage catches its own exceptions, so a failed fetch still falls through with an empty
   * table, finds no feature_modules entry and adds no rows, and the cursor and Next button are
   * restored at the end either way.
   */
  private void downloadModuleList() {
    StreamTable extHub = new StreamTable();
    BufferedReader reader = null;
    try {
      URL url =
        new URL(Main.DEBUG
                ?"http://updates.example/synch/app/extensions.dev"
                :"http://updates.example/synch/app/extensions.dct");
      reader = new BufferedReader
         (new InputStreamReader(url.openStream(), "UTF8"));
      extHub.readFrom(reader);
    } catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if(Main.DEBUG)
        e.printStackTrace(System.err);
    } finally {
      if(reader!=null) { try { reader.close(); } catch (Throwable t) { } }
    }

    try {
      Vector v = (StreamVector) extHub.get("feature_modules");
      FeatureModule modules[] = mdGUI.getMain().getLoadedModules();
      if(v!=null) {
        for(int i=0; i<v.size(); i++) {
          Object obj = v.elementAt(i);
          if(obj instanceof StreamTable) {
            ModuleMetaData md = new ModuleMetaData((StreamTable) obj);
            // build number of this application
            int build = 246;
            // An entry is dropped unless this build lies within its inclusive supported range; for
            // example, min 200 and max 250 keep build 246, while max 240 drops it.
            if(build < md.getMinimumSupportedBuild()
               || build > md.getMaximumSupportedBuild())
              continue;
            boolean shouldOffer = true;
            // An entry is hidden if any loaded module with the same ID already has an equal or
            // higher build: a loaded build 5 hides a listed build 5 but still offers build 6.
            for(int j=0; j<modules.length; j++) {
              if(modules[j].getIDStr().equals(md.getModuleID()) &&
                 modules[j].getBuild()>=md.getBuild()) {
                shouldOffer = false;
              }
            }
            if(shouldOffer) {
              // With no size text the build column gets an Integer; otherwise it gets text such as
              // "6 (S)" for build 6 and size text S.
              if(md.getSize().length()==0) {
                tableModel.addRow(new Object[] { md, Integer.valueOf(md.getBuild()),
                                                 md.getVendor() });
              } else {
                tableModel.addRow(new Object[] { md, ""+md.getBuild()+" ("+
                                                 md.getSize()+")",
                                                 md.getVendor() });
              }
            }
          }
        }
      }
    } catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if(Main.DEBUG)
        e.printStackTrace(System.err);
    }

    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    wizard.setNextButtonEnabled(true);
  }

  DownloadSelector(AddModuleWizard addModuleWizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = addModuleWizard;
    String cols[] = new String[] { mdGUI.getStr("ext_name"),
                                   mdGUI.getStr("build"),
                                   mdGUI.getStr("ext_src") };
    tableModel = new DefaultTableModel(cols, 0);
    table = new JTable(tableModel);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getColumnModel().getColumn(1).setMaxWidth(200);
    table.getColumnModel().getColumn(1).setPreferredWidth(40);

    add(new JTextPanel(mdGUI.getStr("ext_selectdl_desc")),
        AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    add(new JScrollPane(table),
        AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));
  }

  /**
   * Downloads one URL into a temporary file and reports progress to the TaskIndicator. On any
   * Throwable it stores the message in error and clears tempFile, so callers check getError before
   * using getTempFile.
   */
  private class DownloaderTask implements Runnable {

    private TaskIndicator taskWin;
    private String urlString;
    private File tempFile;
    private String error;

    { tempFile = null; error = null; }

    public void run() {
      try {
        URL url = new URL(urlString);
        String fileName = url.getFile();
        int s = fileName.lastIndexOf('/');
        if(s>=0) fileName = fileName.substring(s+1);
        // The temp name keeps only the text before the first dot of the last path segment: a path
        // ending in "/ext/tool.v2.jar" gives "tool.tmp" in the temporary directory.
        int d = fileName.indexOf('.');
        String baseName = fileName;
        if(d>=0) baseName = fileName.substring(0, d);
        tempFile = new File(Common.getTemporaryDirectory(),baseName+".tmp");
        FileOutputStream fileOut = new FileOutputStream(tempFile);
        InputStream in = null;
        try {
        URLConnection conn = url.openConnection();
        in = conn.getInputStream();
        int size = conn.getContentLength();
        int amountDownloaded = 0;
        int avail;
        byte buf[] = new byte[1024];
        while((size<0 || amountDownloaded<size) &&
              (avail=in.read(buf, 0, buf.length))>=0) {
          fileOut.write(buf, 0, avail);
          amountDownloaded += avail;
          // Progress is the percentage downloaded and is reported only when the length is known:
          // 512 of 2048 bytes sets 25.
          if(size>0)
            taskWin.setValue
              (Math.round(100f*((float) amountDownloaded/(float) size)));
        }
        // Syncing pushes the file contents to disk before the file is loaded; a failure to sync is
        // ignored.
        try { fileOut.getFD().sync(); } catch (Exception e) {}
        } finally {
          fileOut.close();
          if(in!=null) try { in.close(); } catch (Exception e) { }
        }
      } catch (Throwable e) {
        if(Main.DEBUG) {
          System.err.println("Got error: "+e);
          e.printStackTrace(System.err);
        }
        error = String.valueOf(e);
        tempFile = null;
      }
    }

    public File getTempFile() { return tempFile; }

    public String getError() { return error; }

    DownloaderTask(TaskIndicator taskWin, String urlString) {
      this.taskWin = taskWin;
      this.urlString = urlString;
    }
  }

}

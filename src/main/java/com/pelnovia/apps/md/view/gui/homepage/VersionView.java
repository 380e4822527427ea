/*
 * Shows a home-page panel that, on request, asks a server for a newer application build and for
 * extensions the user can install or upgrade. The check link starts a background thread that
 * downloads an extension list and a build file. It then hands the results to the Swing event
 * thread, which rebuilds the version row and the extension list. Clicking an offered extension
 * downloads it on another background thread to a temporary file and passes that file to the
 * add-module wizard. The update link runs an installed updater module or fetches it first, and
 * module-list changes rebuild the extension list once a check has succeeded.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.extensions.AddModuleWizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** View containing information about available versions */
public class VersionView implements HomePageView {

  public static final String ID = "internal.versions";

  private PelnoviaGUI mdGUI;
  private VersionPanel view = null;

  private static final String MD_UPDATE_URL = "http://updates.example/synch/app/2007/current_build.dct";


  public VersionView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  public String getID() {
    return ID;
  }

  public String toString() {
    return mdGUI.getStr("home_versions");
  }

  /**
   * Same double-checked lazy creation as the other home-page views; this panel makes no use of the
   * root account.
   */
  public JComponent getGUIView(RootAccount rootAccount) {
    if (view!=null) return view;
    synchronized(this) {
      if (view==null) {
        view = new VersionPanel();
      }
      return view;
    }
  }

  /**
   * Deactivation discards the panel, so reactivating builds a new one with no downloaded results;
   * activation itself does nothing.
   */
  public void setActive(boolean active) {
    if (!active) {
      view = null;
    }
  }

  /** When a set of refreshes have occurred, then this method
      will be called. */
  public void refresh() {
    // Only the check link's localized text depends on preferences, so that is all a refresh
    // updates.
    if (view!=null) view.preferencesUpdated();
  }

  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  /** view to check for updates and notify user */
  private class VersionPanel extends JPanel implements JLinkListener, ModuleListener
  {
    private static final String UPDATE_LINK = "ul";
    private static final String CHECK_LINK  = "cl";

    /**
     * Set only after both downloads succeed; until then, module-list changes do not rebuild the
     * extension list.
     */
    private boolean hasDownloaded = false;

    private JLinkLabel checkLink;
    private JPanel extPanel;  // has ext info
    private JPanel versionPanel; // has version info
    /**
     * ModuleMetaData entries from the last successful extension list, in server order.
     */
    private Vector extData;
    /**
     * Recorded during a check: whether a module with ID "updater" is loaded, and the server's
     * entry for it. upgradePelnovia uses both.
     */
    private boolean hasUpdaterExt = false;
    private ModuleMetaData updaterMetaInfo = null;


    VersionPanel()
    {
      setOpaque(false);
      setBorder(PelnoviaLAF.homePageBorder);
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      extPanel = new JPanel(gridbag);
      extPanel.setOpaque(false);
      versionPanel = new JPanel(gridbag);
      versionPanel.setOpaque(false);
      checkLink = new JLinkLabel(" ", CHECK_LINK, JLabel.LEFT);
      // The check link starts in the version row and is replaced by the result of a check.
      versionPanel.add(checkLink, AwtUtil.getConstraints(0,0, 1,0, 1,1, false,false, GridBagConstraints.WEST, 2,0,2,2));
      add(versionPanel, AwtUtil.getConstraints(0,0, 1,0, 1,1, true,false));
      add(extPanel, AwtUtil.getConstraints(0,1, 1,0, 1,1, true,false));
      add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0,2, 0,1, 1,1, false,false));
      preferencesUpdated();
      checkLink.addLinkListener(this);
      // Registering here lets moduleListUpdated refresh the offered extensions after an install.
      VersionView.this.mdGUI.getMain().addModuleListener(this);
    }

    void preferencesUpdated() {
      checkLink.setText(VersionView.this.mdGUI.getStr("check_versions_ext"));
    }

    public void moduleListUpdated() {
      if (hasDownloaded) buildExtPanel();
    }

    // set while a download is in progress
    private boolean downloading = false;

    /** download the version and extension information from the server */
    private void downloadVersionInfo() {
      int currentBuild;
      boolean newBuild=false;
      // The flag is tested and set under the panel's lock, so a second check started while one
      // runs returns at once.
      synchronized(this) {
        if (downloading) return;
        downloading = true;
      }
      try {
        VersionView.this.mdGUI.setStatus(VersionView.this.mdGUI.getStr("dling_versions"),0);

        StreamTable extInfo = new StreamTable();
        StreamTable mdInfo = new StreamTable();
        URL url = new URL(Main.DEBUG?"http://updates.example/synch/app/extensions.dev":"http://updates.example/synch/app/extensions.dct");
        try (BufferedReader bin = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"))) {
          extInfo.readFrom(bin);
        }
        // Each StreamTable element of feature_modules describes one module. Other element types
        // are ignored, and a missing list yields no entries.
        StreamVector moduleList = (StreamVector)extInfo.get("feature_modules");
        Vector metaList = new Vector();
        FeatureModule[] installedModules = VersionView.this.mdGUI.getMain().getLoadedModules();
        // hasUpdaterExt is only ever set to true here; a later check does not clear it.
        for (int i=0; installedModules!=null && i<installedModules.length; i++) {
          if (installedModules[i].getIDStr().equals("updater")) hasUpdaterExt = true;
        }
        for (int i=0; moduleList!=null && i<moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          if (obj instanceof StreamTable) {
            ModuleMetaData metaData = new ModuleMetaData((StreamTable)obj);
            if (metaData.getModuleID().equals("updater")) updaterMetaInfo = metaData;
            metaList.addElement(metaData);
          }
        }
        extData = metaList;

        // read the current build file
        url = new URL(MD_UPDATE_URL);
        try (BufferedReader bin = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"))) {
          mdInfo.readFrom(bin);
        }
        // A missing current_build key falls back to 0. A newer build is reported only when the
        // server number is strictly greater than the running build's.
        currentBuild = mdInfo.getInt("current_build", 0);
        newBuild = currentBuild > VersionView.this.mdGUI.getMain().getBuild();
        VersionView.this.mdGUI.setStatus("",0);
	hasDownloaded = true;
      } catch (Exception e) {
        VersionView.this.mdGUI.setStatus(VersionView.this.mdGUI.getStr("error")+": "+e,0);
        return;
      } finally {
        downloading = false;
      }
      final boolean foundNewBuild = newBuild;
      // This method runs on a background thread, so the rebuild is posted to the Swing event
      // thread. Each ancestor is then revalidated so the home page lays out the new rows.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
      buildVersionPanel(foundNewBuild);
      buildExtPanel();
    	Container parent = VersionPanel.this;
      while (parent!=null) {
        parent = parent.getParent();
        if (parent!=null) parent.validate();
      }
      VersionPanel.this.repaint();
        }
      });
    }



    /**
     * Lists extensions whose supported-build range fits and that are either not loaded or loaded
     * with an older build than the one offered.
     */
    private void buildExtPanel() {
      extPanel.removeAll();
      FeatureModule[] installedModules = VersionView.this.mdGUI.getMain().getLoadedModules();
      boolean addedSome = false;
      if (extData!=null && extData.size() > 0)
      {
        boolean newbuildornew;
        JLinkLabel extLabel;
        // Extension rows start at y=2 because rows 0 and 1 are filled afterwards with a spacer and
        // the heading, added only if at least one extension was offered.
        int y = 2;
        ModuleMetaData metaData;
        for (int i=0; i<extData.size(); i++) {
          metaData = (ModuleMetaData)extData.elementAt(i);
          // only offer extensions that support build 825
          if (!(825>=metaData.getMinimumSupportedBuild() && 825<=metaData.getMaximumSupportedBuild())) continue;
          newbuildornew=true;
          for (int j=0;j<installedModules.length; j++) {
            // A loaded module with the same ID and an equal or higher build hides the entry. For
            // example, offered build 12 is hidden by loaded build 12 but shown over loaded build
            // 11.
            if (installedModules[j].getIDStr().equals(metaData.getModuleID()) && installedModules[j].getBuild()>=metaData.getBuild())
            {
              newbuildornew=false;
            }
                    }
          if (newbuildornew) {
            extLabel = new JLinkLabel(metaData.getModuleName(), metaData, JLabel.LEFT);
            extPanel.add(extLabel, AwtUtil.getConstraints(0,y,0,0,1,1,false,false,GridBagConstraints.WEST,2,2,2,2));
            extPanel.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(1,y++,1,0,1,1,false,false));
            extLabel.addLinkListener(this);
            addedSome = true;
              }
        }
      }
      if (addedSome) {
        extPanel.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0,0,1,0,2,1,false,false));
        extPanel.add(new JLabel(VersionView.this.mdGUI.getStr("newextavail"), JLabel.LEFT),
          AwtUtil.getConstraints(0,1,1,0,2,1,true,false,2,0,2,2));
      }
      // Walks up to the top container validating each ancestor, since the panel's size may change
      // with its content.
      Container parent = this;
      while (parent!=null) {
        parent = parent.getParent();
        if (parent!=null) parent.validate();
      }
    }


    /**
     * Replaces the whole version row, including the check link, with either an update offer or an
     * up-to-date message.
     */
    private void buildVersionPanel(boolean newBuild) {
      versionPanel.removeAll();
      if (newBuild) {
        JLabel announceLabel = new JLabel(VersionView.this.mdGUI.getStr("new_version")+"  ", JLabel.LEFT);
        JLinkLabel updateLink = new JLinkLabel(VersionView.this.mdGUI.getStr("click2update"), UPDATE_LINK, JLinkLabel.LEFT);
        versionPanel.add(announceLabel, AwtUtil.getConstraints(0,0,0,0,1,1,false,false));
        versionPanel.add(updateLink, AwtUtil.getConstraints(1,0,0,0,1,1,false,false));
        updateLink.addLinkListener(this);
      } else {
        versionPanel.add(new JLabel(VersionView.this.mdGUI.getStr("have_most_recent_version")),
          AwtUtil.getConstraints(0,0,1,0,1,1,true,false));
      }
      Container parent = this;
      while (parent!=null) {
        parent = parent.getParent();
        if (parent!=null) parent.validate();
      }
    }


    /** run the updater extension, or fetch it if it isn't installed */
    private void upgradePelnovia() {
      // Prefers the installed updater module, reached through its module URL. Otherwise it
      // downloads the updater using metadata from the last check; with neither, the click does
      // nothing.
      if (hasUpdaterExt) {
        VersionView.this.mdGUI.getMain().showURL("pelnovia:fmodule:updater:update");
      } else if (updaterMetaInfo!=null) {
        goGetExtension(updaterMetaInfo);
      }
    }

    /**
     * Downloads the module into the temporary directory and hands the file to the add-module
     * wizard. It then rebuilds the extension list so a newly installed module drops out.
     */
    private void goGetExtension(ModuleMetaData metaData) {
      File tempFile = null;
      try {
        String statusStr = VersionView.this.mdGUI.getStr("dling_module");
        VersionView.this.mdGUI.setStatus(statusStr,0.01);
        URL url = new URL(metaData.getModuleDownloadURL());
        // The temp name is the URL's last path segment up to its first dot, plus ".tmp"; for a
        // path /a/chart.v2.jar the file is chart.tmp.
        String fileName = url.getFile();
        int slashIdx = fileName.lastIndexOf('/');
        if (slashIdx>=0) {
          fileName = fileName.substring(slashIdx+1);
        }
        int dotIdx = fileName.indexOf('.');
        String baseFileName = fileName;
        if (dotIdx>=0) baseFileName = fileName.substring(0, dotIdx);
        tempFile = new File(Common.getTemporaryDirectory(), baseFileName+".tmp");
        URLConnection conn = url.openConnection();
        try (FileOutputStream tempOut = new FileOutputStream(tempFile);
             InputStream netIn = conn.getInputStream()) {
        int contentLength = conn.getContentLength();
        int n=0, r=0;
        byte buf[] = new byte[1024];
        // Reads in 1024-byte chunks until the declared length is reached or the stream ends. When
        // the length is unknown (negative), only end of stream stops the loop.
        while ((contentLength<0 || n<contentLength) && (r=netIn.read(buf, 0, buf.length))>=0) {
          tempOut.write(buf, 0, r);
          n += r;
          // Progress is the fraction read, so 512 of 2048 bytes gives 0.25; with an unknown length
          // it stays at 0.01.
          VersionView.this.mdGUI.setStatus(statusStr, contentLength>0 ? ((float)n)/contentLength : 0.01);
        }
        try {
          // Forces the written bytes to disk before the wizard reads the file; a sync failure is
          // ignored.
          tempOut.getFD().sync();
        } catch (Exception e) {
        }
        try {
          netIn.close();
        } catch (Exception ignore) {}
        }
      } catch (Throwable t) {
        if (Main.DEBUG) {
          System.err.println("Got error: "+t);
          t.printStackTrace(System.err);
        }
        VersionView.this.mdGUI.setStatus(VersionView.this.mdGUI.getStr("error")+": "+t,0);
        // After a failure, the wizard is still opened but receives null in place of the downloaded
        // file.
        tempFile = null;
      }

      try {
        AddModuleWizard addModuleWizard = new AddModuleWizard(AwtUtil.getFrame(VersionPanel.this), VersionView.this.mdGUI, metaData, tempFile);
        VersionView.this.mdGUI.setStatus("",0);
        addModuleWizard.doIt();
      } catch (Exception e) {
        VersionView.this.mdGUI.showErrorMessage(e);
      }

      buildExtPanel();
    }

    public void linkActivated(Object target, InputEvent evt) {
      // Targets are compared by identity, which works because each label was built with the same
      // constant.
      if (target==CHECK_LINK) {
        if (downloading) return;
        Thread t = new Thread(new Runnable() {
          public void run() {
            downloadVersionInfo();
          }
        });
        // Low priority and daemon, so an unfinished check does not keep the JVM running.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
      } else if (target==UPDATE_LINK) {
        upgradePelnovia();
      } else if (target instanceof ModuleMetaData) {
        // Each extension click starts its own low-priority daemon download thread.
        Thread t = new Thread(new ExtensionGetter((ModuleMetaData)target));
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
      }
    }

    /**
     * Carries the clicked module's metadata to goGetExtension on a background thread.
     */
    private class ExtensionGetter implements Runnable {
      private ModuleMetaData metaData;
      ExtensionGetter(ModuleMetaData metaData) { this.metaData = metaData; }
      public void run() {
        goGetExtension(metaData);
      }
    }

  }

}

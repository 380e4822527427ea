/*
 * Builds a scrollable list that merges the downloadable extension catalog with the locally
 * installed modules, and drives installing, upgrading and uninstalling them. The constructor lays
 * out the list area and calls reloadExtensionInfo, which shows a progress indicator and hands
 * downloadExtensions to the application's background thread. That method reads the remote list,
 * filters it, builds one ModuleInfoPanel per extension, sorts the panels by title and swaps them
 * into listPanel on the event thread. A panel's install button downloads the module file to a
 * temporary file in the background, then calls installFromFile on the event thread.
 * installFromFile loads the module, asks the user about an unverifiable signature, confirms and
 * installs; addFromFile feeds a user-chosen file into the same path, and each install or uninstall
 * rebuilds the whole list.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * View that allows browsing for extensions from the Pelnovia web site.
 */

public class ExtensionListView
  extends JPanel
{

  private PelnoviaGUI mdGUI;
  private JLabel messageLabel;
  private JPanel listPanel;
  private Color errorColor = Color.RED.darker();
  /**
   * Captured from the label's default foreground in the constructor, so updateDownloadStatus can
   * switch back from errorColor to the original look.
   */
  private Color normalColor;
  /**
   * Refreshed at the start of every downloadExtensions run, so it reflects the modules loaded when
   * the list was last rebuilt.
   */
  private FeatureModule[] installedModules = null;

  public ExtensionListView(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    messageLabel = new JLabel(" ");
    normalColor = messageLabel.getForeground();
    listPanel = new JPanel(new GridBagLayout());


    // listPanel and the rigid area below share cell (0,0) across both columns, so the 600x500 area
    // holds a minimum size for the list region while it shows only the progress label.
    add(listPanel, GridC.getc(0, 0).wxy(1.0f, 1.0f).colspan(2).fillboth());
    add(Box.createRigidArea(new Dimension(600, 500)), GridC.getc(0, 0).colspan(2));

    add(messageLabel, GridC.getc(1, 1).wx(1.0f).fillx());

    // Starts the first asynchronous load; the constructor returns before any extension rows exist.
    reloadExtensionInfo();
  }

  /**
   * Lets the user pick an extension file in a native dialog that opens in the directory stored
   * under "gen.last_ext_file_dir", then installs it under an ID guessed from the file.
   */
  public void addFromFile() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    FileDialog fwin = new FileDialog(AwtUtil.getFrame(this), mdGUI.getStr("choose_ext_file"), FileDialog.LOAD);
    String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
    if(lastDirectory != null) fwin.setDirectory(lastDirectory);
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // A cancelled dialog yields a null file or directory; nothing is remembered or installed in
    // that case.
    if(fileName == null || dirName == null) return;

    // The directory is stored before the readability check, so even an unreadable choice becomes
    // the next starting directory.
    prefs.setSetting("gen.last_ext_file_dir", dirName);
    File moduleFile = new File(dirName, fileName);
    try {
      if(!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(
            mdGUI.getStr("unable_to_read_file")+": "+moduleFile.getPath());
        return;
      }
    } catch (Exception e) {
      mdGUI.reportError(e);
      return;
    }
    installFromFile(moduleFile, ModuleLoader.guessModuleIDFromFile(moduleFile));
  }

  public void installFromFile(File moduleFile, String extensionID) {
    // extensionID must be non-null because it is lowercased here; the excluded list is matched
    // against the lowercase form.
    if(mdGUI.getMain().getSourceInformation().getExcludedExtensions().contains(extensionID.toLowerCase())) {
      mdGUI.showErrorMessage(ExtensionListView.this, mdGUI.getStr("excluded_extension_message"));
      return;
    }

    // Stays true unless the user accepts an unverifiable signature, and is passed to installModule
    // so installing uses the same verification choice as loading did.
    boolean verifyModule = true;
    FeatureModule module = null;

    try {
      // First attempt loads with signature verification on (third argument true).
      module = mdGUI.getMain().getExternalFeatureModule(extensionID, moduleFile, true);
    } catch (MDException e) {
      // 1001: the extension's signature could not be verified
      if(e.getCode() != 1001) {
        e.printStackTrace();
        mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e);
        return;
      }

      // shouldLoadAnyway is read right after setVisible returns, so the answer taken is whatever
      // the window holds at that point; declining ends the install.
      SignatureWarningWindow win = new SignatureWarningWindow(mdGUI, ExtensionListView.this);
      win.setVisible(true);
      if(win.shouldLoadAnyway()) {
        try {
          System.err.println("LOADING EXTENSION WITH INVALID SIGNATURE!");
          // Second attempt passes false to skip verification for the module the user chose to
          // trust.
          module = mdGUI.getMain().getExternalFeatureModule(extensionID, moduleFile, false);
          verifyModule = false;
          System.err.println("DONE LOADING EXTENSION WITH INVALID SIGNATURE!");
        } catch (Exception e2) {
          mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e2);
          return;
        }
      } else {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e);
      return;
    }

    // The confirmation dialog reuses a row panel switched into confirmation mode, so the user sees
    // the name, version, vendor and description of the file actually loaded.
    ModuleInfoPanel infoPanel = new ModuleInfoPanel();
    infoPanel.setConfirmationInfo(module, mdGUI.getStr("update_ext_msg"));

    String positiveAnswer = mdGUI.getStr("install_extension");
    String cancelAnswer = mdGUI.getStr("cancel");

    JOptionPane confirmWindow = new JOptionPane(infoPanel,
        JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION,
        null,
        new Object[]{positiveAnswer, cancelAnswer});

    JDialog window = confirmWindow.createDialog(ExtensionListView.this, mdGUI.getStr("add_module"));
    window.setVisible(true);

    // Identity comparison works because JOptionPane returns the same String instance that was
    // passed as an option; closing the dialog yields a different value and counts as cancel.
    if(confirmWindow.getValue() == positiveAnswer) {
      try {
        mdGUI.getMain().installModule(moduleFile, extensionID, verifyModule);
        // Rebuilding the list makes the new module show as installed or upgraded.
        reloadExtensionInfo();

      } catch (Exception e) {
        mdGUI.reportError(mdGUI.getStr("There was an error installing the extension"), e);
      }
    }
  }

  /**
   * Replaces the current rows with a label and an indeterminate bar, then queues
   * downloadExtensions; the finished list arrives later through invokeLater.
   */
  public void reloadExtensionInfo() {
    listPanel.removeAll();
    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    // Weighting both rows vertically, with the label anchored south and the bar north, keeps the
    // pair centred in the panel.
    listPanel.add(new JLabel(mdGUI.getStr("downloading_extension_list")),
        GridC.getc(0, 0).south().wy(1.0f));
    listPanel.add(progressBar,
        GridC.getc(0, 1).north().wy(1.0f).insets(16, 16, 16, 16));
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(
        new Runnable() {
          public void run() {
            downloadExtensions();
          }
        });
  }

  private void downloadExtensions() {
    // Takes a single snapshot of the loaded modules, used both to mark installed entries and to
    // add local-only rows.
    installedModules = mdGUI.getMain().getLoadedModules();
    FeatureModule[] installed = installedModules;
    // Excluded extensions and bundled modules are never offered for download
    List<String> excluded = mdGUI.getMain().getSourceInformation().getExcludedExtensions();
    // Copied so that adding bundled IDs does not change the list returned by the source
    // information.
    ArrayList<String> excludedIDs = new ArrayList<String>(excluded);
    for(FeatureModule installedMod: installed) {
      if(installedMod.isBundled()) {
        // Lowercased to match the lowercased catalog IDs tested below; bundled modules still get a
        // row later, built from local data.
        excludedIDs.add(installedMod.getIDStr().toLowerCase());
      }
    }

    StreamTable downloadInfo = new StreamTable();
    // With extensions disabled, downloadInfo stays empty and the list shows only installed
    // modules.
    if(mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
      BufferedReader in = null;
      try {
        // The pelnovia.extension_list_url system property overrides the default list location.
        URL url = new URL(System.getProperty(
            "pelnovia.extension_list_url",
            "https://extensions.example/synch/app/extensions.dct"));
        in = new BufferedReader(
            new InputStreamReader(url.openStream(), "UTF8"));
        downloadInfo.readFrom(in);
      } catch (Exception e) {
        // A failed download is shown but does not stop the method; the empty table still lets
        // installed modules be listed.
        mdGUI.showErrorMessage(AwtUtil.getFrame(this), String.valueOf(e));
        if (Main.DEBUG)
          e.printStackTrace(System.err);
      } finally {
        if(in != null) {
          try {
            in.close();
          } catch(Throwable t) {
          }
        }
      }
    }

    ArrayList<ModuleInfoPanel> modPanels = new ArrayList<ModuleInfoPanel>();
    HashMap<String, ModuleInfoPanel> panelMap = new HashMap<String, ModuleInfoPanel>();
    try {
      // Pull out the "feature_modules" entry in the file
      StreamVector moduleList = (StreamVector)downloadInfo.get("feature_modules");
      if(moduleList != null) {
        for(int i=0; i<moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          // Entries that are not tables are skipped silently.
          if(obj instanceof StreamTable) {
            ModuleMetaData extInfo = new ModuleMetaData((StreamTable)obj);

            if (excludedIDs.contains(extInfo.getModuleID().toLowerCase()))
              continue;

            // An entry is kept only when 825 lies inside its inclusive [minimum, maximum]
            // supported range: minimum 800 and maximum 900 keep it, minimum 830 drops it.
            int pelnoviaBuild = 825;
            if(pelnoviaBuild < extInfo.getMinimumSupportedBuild()) continue;
            if(pelnoviaBuild > extInfo.getMaximumSupportedBuild()) continue;

            // Dropped only when all three hold: not sandbox-friendly, running on macOS, and the
            // app is sandboxed.
            if(!extInfo.isMacSandboxFriendly() && Platform.isOSX() &&
                mdGUI.getMain().getPlatformHelper().isSandboxed()) continue;

            FeatureModule existingMod = null;
            for(FeatureModule mod: installed) {
              // Case-insensitive match links a catalog entry to its installed module, which
              // decides whether the row offers install, upgrade or neither.
              if(mod.getIDStr().equalsIgnoreCase(extInfo.getModuleID())) {
                existingMod = mod;
                break;
              }
            }

            ModuleInfoPanel infoPanel = new ModuleInfoPanel();
            infoPanel.setModuleInfo(extInfo, existingMod);
            modPanels.add(infoPanel);
            // Keyed by lowercase ID so the local pass below does not add a second row for a module
            // already listed.
            panelMap.put(extInfo.getModuleID().toLowerCase(), infoPanel);
          }
        }
      }

    } catch (Exception e) {
      // A parse error stops the catalog loop, but rows built before it are kept and local modules
      // are still added.
      mdGUI.reportError(mdGUI.getStr("error_getting_ext_list"), e);
    }

    // Now process local extensions that have not already been added to the list from the downloaded list
    for(FeatureModule mod: installed) {
      // Installed modules absent from the filtered catalog, such as bundled ones or ones outside
      // the build range, get a row built only from local information.
      if(!panelMap.containsKey(mod.getIDStr().toLowerCase())) {
        // No panel created. Make one now, using the local extension information.
        ModuleInfoPanel infoPanel = new ModuleInfoPanel();
        infoPanel.setModuleInfo(null, mod);
        panelMap.put(mod.getIDStr().toLowerCase(), infoPanel);
        modPanels.add(infoPanel);
      }
    }

    // Sort the panel list and show it
    Collections.sort(modPanels, new ModInfoPanelComparator());

    final JPanel p = new JPanel(new GridBagLayout());
    int y=0;
    for (ModuleInfoPanel infoPanel : modPanels) {
      p.add(infoPanel, GridC.getc(0, y++).wx(1.0f).fillboth());
    }

    // The zero-height strut takes all extra vertical weight, so the rows stay packed at the top of
    // the scroll view.
    p.add(Box.createVerticalStrut(0), GridC.getc(0, y++).wy(1.0f));

    // The row panel is built off the event thread but attached to the visible hierarchy only from
    // the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        listPanel.removeAll();
        JScrollPane scrollPane = new JScrollPane(p,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBackground(Color.white);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20); // Make channel scrolling speed a bit better
        listPanel.add(scrollPane,
            GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
        listPanel.validate();
      }
    });
  }

  /**
   * One row of the list, and also the Runnable that downloads its extension; extInfo is the
   * catalog entry and existingMod the installed module, and either may be null.
   */
  private class ModuleInfoPanel
    extends JPanel
    implements ActionListener, Runnable
  {
    private JLabel headerLabel;
    private JLabel titleLabel;
    private JLabel infoLabel;
    private JTextArea descriptionArea;
    private JButton installButton;
    private JButton uninstallButton;
    private JProgressBar progressBar;
    private ModuleMetaData extInfo;
    private FeatureModule existingMod;
    private File extensionFile = null;
    /**
     * Set only in setModuleInfo and never cleared, so a panel describes the state at the time it
     * was built.
     */
    private boolean isUpgrade = false;
    private boolean isInstalled = false;
    /**
     * Remembers the label chosen in setModuleInfo so the button text can be restored after a
     * download attempt.
     */
    private String installButtonLabel = "...";

    ModuleInfoPanel() {
      super();
      setLayout(new GridBagLayout());

      add(headerLabel = new JLabel(" "),
          GridC.getc(0, 0).fillx().wx(1).insets(4, 10, 4, 10));
      add(titleLabel = new JLabel(" "),
          GridC.getc(0, 1).fillx().wx(1).insets(4, 10, 4, 10));
      add(installButton = new JButton(" "),
          GridC.getc(1, 1).east().insets(4, 10, 4, 10).fillx());
      add(uninstallButton = new JButton(mdGUI.getStr("ext_uninstall")),
          GridC.getc(1, 2).east().insets(4, 10, 4, 10).fillx());
      add(infoLabel = new JLabel(" "),
          GridC.getc(0, 2).fillx().wx(1).insets(0, 10, 4, 10));
      // The progress bar shares cell (1,2) with the uninstall button and stays hidden until a
      // download starts.
      add(progressBar = new JProgressBar(),
          GridC.getc(1, 2).east().insets(0, 10, 4, 10));
      add(descriptionArea = new JTextArea(3, 40),
          GridC.getc(0, 3).fillx().colspan(2).wx(1).insets(4, 10, 10, 10));

      setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
      // This client property is a macOS look-and-feel hint for the button style.
      installButton.putClientProperty("JButton.buttonType", "textured");
      installButton.addActionListener(this);
      uninstallButton.putClientProperty("JButton.buttonType", "textured");
      uninstallButton.addActionListener(this);
      progressBar.setIndeterminate(true);
      progressBar.setVisible(false);
      headerLabel.setVisible(false);
      descriptionArea.setEditable(false);
      descriptionArea.setBorder(null);
      descriptionArea.setLineWrap(true);
      descriptionArea.setWrapStyleWord(true);
      descriptionArea.setOpaque(false);
      descriptionArea.setMaximumSize(new Dimension(400, 1000)); // Make sure the width is limited.

      // Sizes derive from the label's font: a 12-point base gives a 14.4-point bold title and
      // 9.6-point info and description text.
      Font baseFont = titleLabel.getFont().deriveFont(Font.PLAIN);
      float baseSize = baseFont.getSize2D();
      titleLabel.setFont(baseFont.deriveFont(Font.BOLD).deriveFont(baseSize*1.2f));
      infoLabel.setFont(baseFont.deriveFont(Font.ITALIC).deriveFont(baseSize*0.8f));
      infoLabel.setForeground(Color.darkGray);
      descriptionArea.setFont(baseFont.deriveFont(baseSize*0.8f));
      descriptionArea.setForeground(Color.darkGray);
    }

    /**
     * Returns the title text used by the comparator; it is " " until module information is set.
     */
    String getModuleName() {
      return titleLabel.getText();
    }

    void setModuleInfo(ModuleMetaData extInfo, FeatureModule existingMod) {
      this.extInfo = extInfo;
      this.existingMod = existingMod;

      setBackground(Color.WHITE);
      isInstalled = existingMod != null;
      
      // An upgrade needs both sources and a strictly newer catalog build; an equal or older
      // catalog build counts as merely installed.
      if(extInfo != null && existingMod != null) {
        if(existingMod.getBuild() < extInfo.getBuild()) isUpgrade = true;
      }

      // Three states: installed build 5 with catalog build 7 gives an enabled Upgrade button, 7
      // against 7 gives a disabled Installed button, and no installed module gives an enabled
      // Install button.
      if(isUpgrade) {
        installButton.setText(installButtonLabel = mdGUI.getStr("ext_upgrade"));
        installButton.setEnabled(true);
      } else if(isInstalled) {
        installButton.setText(installButtonLabel = mdGUI.getStr("ext_installed"));
        installButton.setEnabled(false);
      } else {
        installButton.setText(installButtonLabel = mdGUI.getStr("ext_install"));
        installButton.setEnabled(true);
      }

      if(isInstalled) {
        uninstallButton.setVisible(true);
      } else {
        uninstallButton.setVisible(false);
      }

      if(extInfo != null) {
        titleLabel.setText(extInfo.getModuleName());
        StringBuilder sb = new StringBuilder();

        // If we found an installed module AND an update for it in the list, we show the highest of the two build numbers.
        long extBuild = existingMod == null ? extInfo.getBuild() : Math.max(extInfo.getBuild(), existingMod.getBuild());
        sb.append("v").append(extBuild);

        if (isUpgrade) {
          // For installed 5 and catalog 7 the line reads "v7 (update from v5)" followed by " - "
          // and the vendor, if one is set.
          sb.append(" (").append(mdGUI.getStr("update_from")).append(" v").append(existingMod.getBuild()).append(')');
        }

        String vendor = extInfo.getVendor();
        if(vendor != null && vendor.trim().length() > 0) {
          if(sb.length() > 0) sb.append(" - ");
          sb.append(vendor);
        }

        infoLabel.setText(sb.toString());
        descriptionArea.setText(extInfo.getDescription());

      } else if (existingMod != null) {
        titleLabel.setText(existingMod.getName());
        StringBuilder sb = new StringBuilder();
        sb.append("v").append(existingMod.getBuild());
        String vendor = existingMod.getVendor();
        if(vendor != null && vendor.trim().length() > 0) {
          if(sb.length() > 0) sb.append(" - ");
          sb.append(vendor);
        }

        infoLabel.setText(sb.toString());
        descriptionArea.setText(existingMod.getDescription());
      }
      validate();
    }

    /**
     * Display the info from the specified module, but as if it were about to be installed, with
     * an introductory line explaining the operation
     */
    public void setConfirmationInfo(FeatureModule newModule, String confirmationText) {
      // Drops the bottom divider and hides both buttons, since this panel sits inside a dialog
      // that supplies its own answer buttons.
      setBorder(BorderFactory.createEmptyBorder());

      // Look as nondescript as possible, because we are embedded in a JOptionPane instead of the normal extension UI area
      headerLabel.setText(confirmationText);
      headerLabel.setVisible(true);
      installButton.setVisible(false);
      uninstallButton.setVisible(false);

      titleLabel.setText(newModule.getName());
      StringBuilder sb = new StringBuilder();
      sb.append("v").append(newModule.getBuild());

      String vendor = newModule.getVendor();
      if(vendor != null && vendor.trim().length() > 0) {
        if(sb.length() > 0) sb.append(" - ");
        sb.append(vendor);
      }

      infoLabel.setText(sb.toString());
      descriptionArea.setText(newModule.getDescription());
    }

    public void actionPerformed(ActionEvent evt) {
      if(evt.getSource() == installButton) {
        // The button is disabled during the download so a second click cannot start a parallel
        // one; run restores it when finished.
        installButton.setText(mdGUI.getStr("ext_downloading"));
        installButton.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(this);
      } else if(evt.getSource() == uninstallButton) {
        try {
          // The list is rebuilt even when uninstalling fails, so the rows reflect whatever state
          // resulted.
          mdGUI.getMain().uninstallModule(existingMod);
        } catch (Exception e) {
          mdGUI.reportError(e);
        }

        // Rebuild the list since the module's status has changed (it is no longer installed).
        reloadExtensionInfo();
      }
    }

    /**
     * runs on a background thread only.
     */
    public void run() {
      File tempFile = null;
      FileOutputStream tempOut = null;
      InputStream netIn = null;
      try {
        URL url = new URL(extInfo.getModuleDownloadURL());

        // The temp file prefix comes from the URL's last path segment cut at its first dot: a path
        // ending in "/mod.v2.ext" gives "mod".
        String fileName = url.getFile();
        int slashIdx = fileName.lastIndexOf('/');
        if(slashIdx >= 0) {
          fileName = fileName.substring(slashIdx+1);
        }

        String baseFileName = fileName;
        int dotIdx = baseFileName.indexOf('.');
        if(dotIdx >= 0) baseFileName = fileName.substring(0, dotIdx);


        // Download into a temp file in the application's temporary directory
        tempFile = File.createTempFile(baseFileName, ".tmp", Common.getTemporaryDirectory());
        // The downloaded copy is deleted when the JVM exits, not after installation.
        tempFile.deleteOnExit();

        tempOut = new FileOutputStream(tempFile);
        URLConnection conn = url.openConnection();
        netIn = conn.getInputStream();
        int contentLength = conn.getContentLength();
        int r = 0;
        int n = 0;
        byte[] buf = new byte[1024];
        // With a known length the loop stops once that many bytes are read (2500 takes 1024, 1024,
        // 452); with length -1 it reads until end of stream.
        while(contentLength < 0 || n < contentLength) {
          if((r = netIn.read(buf, 0, buf.length)) < 0) break;
          tempOut.write(buf, 0, r);
          n += r;
        }

        // Forces the bytes to disk before the file is handed to the loader.
        try { tempOut.getFD().sync(); } catch (Exception ignored) {}
        tempOut.close();
        try { netIn.close(); } catch (Exception ignored) {}

      } catch (final Throwable error) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mdGUI.reportError(error);
          }
        });
        return;

      } finally {
        if(tempOut != null) {
          try { tempOut.close(); } catch (Exception ignored) {}
        }
        if(netIn != null) {
          try { netIn.close(); } catch (Exception ignored) {}
        }
        // Runs on success and failure alike, hiding the progress bar and restoring the button's
        // earlier label and enabled state.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progressBar.setVisible(false);
            installButton.setEnabled(true);
            installButton.setText(installButtonLabel);
          }
        });
      }
      
      final File extTempFile = tempFile;
      // Installation shows dialogs, so it is posted to the event thread after the download
      // finishes.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          installFromFile(extTempFile, extInfo.getModuleID());
        }
      });
    }
  }

  public class ModInfoPanelComparator
      implements Comparator<ModuleInfoPanel>
  {
    public int compare(ModuleInfoPanel p1, ModuleInfoPanel p2) {
      // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
      return p1.getModuleName().compareTo(p2.getModuleName());
    }
  }

  private void updateDownloadStatus(final String status, final boolean error) {
    // Callers on any thread are redirected to the event thread, because the label must be changed
    // there.
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            updateDownloadStatus(status, error);
          }
        }
      );
      return;
    }

    // A null status clears the text and icon but leaves the last foreground color in place.
    if(status == null) {
      messageLabel.setText(" ");
      messageLabel.setIcon(null);
    } else {
      messageLabel.setText(status);
      messageLabel.setForeground(error ? errorColor : normalColor);
    }
  }
}

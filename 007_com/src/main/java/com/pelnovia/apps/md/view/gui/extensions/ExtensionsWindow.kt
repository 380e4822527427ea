/*
 * Runs a Swing window for managing extensions, with three tabbed lists for available, installed
 * and updateable extensions. Each reload downloads a remote catalog on a background thread and
 * then, on the event thread, sorts its entries into those lists against the loaded modules.
 * Installing from a local file checks the exclusion list, loads the module with signature
 * checking, lets the user override a failed certificate, asks for confirmation, installs, then
 * reloads. A static weak reference guarded by a lock tracks the open window, and goneAway clears
 * it.
 */
package com.pelnovia.apps.md.view.gui.extensions

import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTabbedPane

/**
 * Displays the Extensions management screen.
 */
class ExtensionsWindow(mdGUI: com.pelnovia.apps.md.view.gui.PelnoviaGUI)
  : com.pelnovia.apps.md.view.gui.SecondaryFrame(mdGUI, mdGUI.strings().manage_extensions) {

  override fun goneAway() {
    synchronized(currentWindowLock) {
      val currWin = currentWindow
      // The identity check clears the shared reference only when it still points at this window,
      // so a window registered later through getExtensionsWindow is not dropped.
      if(currWin != null && currWin.get() === this) {
        currentWindow = null
      }
    }
    super.goneAway()
  }
  /** The list of available extensions */ private val availableList = ExtensionListView()
  /** The list of extensions that can be updated */ private val updateableList = ExtensionListView()
  /** The list of currently installed extensions */ private val installedList = ExtensionListView()
  /** The message label shown at the bottom of the window */ private val messageLabel: JLabel
  /** The action to have the user identify an extension file to install */ private val fromFileAction: com.pelnovia.apps.md.view.gui.MDAction
  /** The action to update all out-of-date extensions */ private val updateAllAction: com.pelnovia.apps.md.view.gui.MDAction
  /** The button for updating all out-of-date extensions */ private val updateAllButton: JButton
  /** The progress bar */ private val progressBar: JProgressBar
  /** The extension IDs we have suppressed locally */ private val suppressedExtensions: List<String>
  /** The structured information we downloaded about available extensions */ private var availableExtensionInfo: com.zaltaria.util.StreamTable = com.zaltaria.util.StreamTable()

  /**
   * Every field is assigned before reloadExtensionInfo runs, because that call sets messageLabel
   * at once and the later event-thread update reads the progress bar, the lists and
   * updateAllAction.
   */
  init {
    setUsesDataFile(false)
    // Read once at construction, so suppressions changed later are not seen by this window.
    suppressedExtensions = mdGUI.main.getSuppressedExtensionIDs()
    progressBar = JProgressBar()
    progressBar.setIndeterminate(true)

    val p = JPanel(GridBagLayout())
    // Rows are: 0 tabs plus a 600x500 rigid area sharing that cell as a size floor, 1 message
    // label, 2 button row, 3 progress bar.
    val gc = GridC.getc(0, 0).wxy(1f, 1f).fillboth()

    val tabs = JTabbedPane()
    tabs.addTab(strings.available_extensions, null, this.availableList)
    tabs.addTab(strings.installed_extensions, null, this.installedList)
    tabs.addTab(strings.updateable_extensions, null, this.updateableList)
    p.add(tabs, gc)

    this.updateAllAction = object: com.pelnovia.apps.md.view.gui.MDAction(mdGUI, "update_all") {
      override fun actionPerformed(evt: ActionEvent) {
        updateAll()
      }
    }
    // Stays disabled until updateFromInfo finds at least one updateable extension.
    this.updateAllAction.setEnabled(false)
    this.updateAllButton = JButton(updateAllAction)
    this.messageLabel = JLabel(" ")
    this.fromFileAction = com.pelnovia.apps.md.view.gui.MDAction.make(strings.add_from_file___).callback {
      addFromFile()
    }

    p.add(progressBar, GridC.getc(0, 3).insets(0, 10, 6, 10).fillx())
    p.add(messageLabel, GridC.getc(0, 1).wx(1f))
    p.add(Box.createRigidArea(Dimension(600, 500)), GridC.getc(0, 0))
    val buttons = JPanel(GridBagLayout())
    // The add-from-file button exists only when extensions are enabled, though the action itself
    // is always created.
    if(mdGUI.main.sourceInformation.extensionsEnabled) {
      buttons.add(JButton(fromFileAction), GridC.getc(0,0))
    }
    buttons.add(Box.createHorizontalStrut(12), GridC.getc(1,0).wx(1f))
    buttons.add(updateAllButton, GridC.getc(2, 0))

    p.add(buttons, GridC.getc(0, 2).insets(6,10, 6, 10).fillx());
    // The remembered size falls back to 800x600 when no stored value exists.
    setRememberSizeLocationKeys("ext_mgmt_winsz", "ext_mgmt_winloc", Dimension(800, 600))
    this.reloadExtensionInfo()
    setContentPane(p)
  }

  /**
   * Centers before showing; showYourself shows the window without centering it.
   */
  @Synchronized
  fun showExtensionsManager() {
    AwtUtil.centerWindow(this)
    isVisible = true
  }

  /** Opens a file select dialog */
  fun addFromFile() {
    val prefs = mdGUI.main.preferences
    val fwin: FileDialog = com.pelnovia.apps.md.view.gui.MDFileDialog(AwtUtil.getFrame(this), strings.choose_ext_file, FileDialog.LOAD)
    // The directory from the last successful pick is reused as the dialog's start point.
    val lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null)
    if(lastDirectory!=null) {
      fwin.directory = lastDirectory
    }
    fwin.isVisible = true
    val fileName = fwin.file
    val dirName = fwin.directory
    // A cancelled dialog leaves file or directory null, and nothing is saved or installed.
    if (fileName == null || dirName == null) return
    // The directory is stored before the file is checked, so it is remembered even when the file
    // proves unreadable.
    prefs.setSetting("gen.last_ext_file_dir", dirName)
    var moduleFile = File(dirName, fileName)
    try {
      // A missing or unreadable file gets an error message, and an exception thrown by these
      // checks is reported instead; both end the attempt.
      if(!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(strings.unable_to_read_file+": "+moduleFile.path)
        return
      }
    } catch(se: Exception) {
      mdGUI.reportError(se)
      return
    }
    installFromFile(moduleFile, com.pelnovia.apps.md.controller.ModuleLoader.guessModuleIDFromFile(moduleFile))
  }

  /** Installs the extension from file, after getting confirmation from the user. */
  fun installFromFile(moduleFile: File, extensionID: String) {
    val excludedExtensions: List<String?> = mdGUI.main.sourceInformation.excludedExtensions
    // The ID is lowercased with the default locale, while the excluded entries are compared
    // exactly as stored.
    if(excludedExtensions.contains(extensionID.lowercase(Locale.getDefault()))) {
      mdGUI.showErrorMessage(this, strings.excluded_extension_message)
      return
    }
    // Stays true unless the user overrides a signature failure, and is then passed to
    // installModule so the install uses the same verification choice as the load.
    var verifyModule = true
    var module: com.pelnovia.apps.md.controller.FeatureModule? = null
    try {
      module = mdGUI.main.getExternalFeatureModule(extensionID, moduleFile, true)
    } catch (e1: com.pelnovia.apps.md.controller.MDException) {
      // user may want to load an extension that contains an invalid certificate
      if (e1.code != 1001) {
        com.zaltaria.util.AppDebug.ALL.log(strings.error_loading_ext_file + " for module: '" + extensionID + "' file: " + moduleFile, e1)
        mdGUI.reportError(strings.error_loading_ext_file + " for module: '" + extensionID + "'", e1)
        return
      } else {
        // ask the user if they want to proceed
        val win = SignatureWarningWindow(mdGUI, this)
        win.isVisible = true
        if (! win.shouldLoadAnyway()) {
          return
        }
        try {
          com.zaltaria.util.AppDebug.ALL.log("LOADING EXTENSION WITH INVALID SIGNATURE!")
          // The also block sets verifyModule to false and passes false in one expression, before
          // the call runs.
          module = mdGUI.main.getExternalFeatureModule(extensionID, moduleFile, false.also { verifyModule = it })
          com.zaltaria.util.AppDebug.ALL.log("DONE LOADING EXTENSION WITH INVALID SIGNATURE!")
        } catch (e: Exception) {
          com.zaltaria.util.AppDebug.ALL.log(strings.error_loading_ext_file + " for module: '" + extensionID + "' file: " + moduleFile, e)
          mdGUI.reportError(strings.error_loading_ext_file + " for module: '" + extensionID + "'", e)
          return
        }
      }
    } catch (e: Exception) {
      com.zaltaria.util.AppDebug.ALL.log(strings.error_loading_ext_file + " for module: '" + extensionID + "' file: " + moduleFile, e)
      mdGUI.reportError(strings.error_loading_ext_file + " for module: '" + extensionID + "'", e)
      return
    }
    // A load that returns null without throwing is treated as a failure.
    if (module == null) {
      com.zaltaria.util.AppDebug.ALL.log(strings.error_loading_ext_file + " for module: '" + extensionID + "' file: " + moduleFile + " - module is null?!")
      mdGUI.showErrorMessage(strings.error_loading_ext_file + " for module: '" + extensionID + " - module is null?!")
      return
    }
    val infoPanel = ModuleInfoPanel(this)
    infoPanel.setConfirmationInfo(module, strings.update_ext_msg)
    val positiveAnswer = strings.install_extension
    val cancelAnswer = strings.cancel
    val os = arrayOf<Any>(positiveAnswer, cancelAnswer)
    val confirmWindow = JOptionPane(infoPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, os)
    val window: JDialog = confirmWindow.createDialog(this, strings.add_module)
    window.isVisible = true
    val `val` = confirmWindow.getValue()
    // getValue returns the chosen option object, so the identity test against the install string
    // is true only for that button; cancelling or closing the dialog yields another value and
    // nothing is installed.
    if (`val` === positiveAnswer) {
      try {
        mdGUI.main.installModule(moduleFile, extensionID, verifyModule)
        // Reloading rebuilds all three tabs so the new module shows as installed.
        reloadExtensionInfo()
      } catch (e: Exception) {
        mdGUI.reportError(strings.install_ext_error, e)
      }
    }
  }

  /** Refreshes the extension lists after an extension is uninstalled */
  fun extensionWasUninstalled(extInfo: com.pelnovia.apps.md.controller.ModuleMetaData?, existingMod: com.pelnovia.apps.md.controller.FeatureModule?) {
    // Both arguments are ignored; a full catalog reload recomputes every list.
    reloadExtensionInfo()
  }

  /** Perform a lookup on the server to determine the latest version */
  fun reloadExtensionInfo() {
    this.messageLabel.setText(strings.downloading_extension_list)
    progressBar.setIndeterminate(true)
    // Each call starts its own thread; whichever result is posted to the event thread last
    // replaces availableExtensionInfo.
    Thread({
             downloadExtensions()
           }, "Load Extension Info Thread").start()
  }

  /** The thread which downloads the extension info from the server */
  private fun downloadExtensions() {
    // Remains empty when extensions are disabled or the download fails, so updateFromInfo then
    // lists only installed modules.
    val downloadInfo = com.zaltaria.util.StreamTable()
    if(mdGUI.main.sourceInformation.extensionsEnabled) {
      var inputStream: java.io.BufferedReader? = null
      try {
        // A system property can override the catalog address.
        val url = java.net.URI(System.getProperty("pelnovia.extension_list_url", "https://extensions.example/app/md/extensions.dct")).toURL()
        inputStream = java.io.BufferedReader(java.io.InputStreamReader(url.openStream(), java.nio.charset.StandardCharsets.UTF_8))
        downloadInfo.readFrom(inputStream)
        // Success clears the message label.
        updateDownloadStatus("", false)
      } catch (e: Exception) {
        updateDownloadStatus(strings.unable_to_update_extension_info, true)
        com.zaltaria.util.AppDebug.ALL.log(e)
      } finally {
        // Close failures are ignored so they cannot mask the download result already reported.
        try { inputStream?.close() } catch (t: Throwable) { /* do nothing */
        }
      }
    }
    // All UI state and availableExtensionInfo are changed only on the event thread.
    javax.swing.SwingUtilities.invokeLater(Runnable {
      progressBar.setIndeterminate(false)
      availableExtensionInfo = downloadInfo
      updateFromInfo()
    })
  }

  /** Update all out-of-date extensions */
  private fun updateAll() {
    // Disabled first so repeated clicks do nothing; only a later updateFromInfo can enable it
    // again.
    updateAllAction.setEnabled(false)
    for(infoPanel in this.updateableList.getExtensions()) {
      infoPanel.install()
    }
  }

  /** Now that we have the downloaded info, update the UI with any information we downloaded */
  private fun updateFromInfo() {
    val installed: Array<out com.pelnovia.apps.md.controller.FeatureModule> = mdGUI.main.loadedModules
    // Suppressed IDs plus the lowercased IDs of bundled modules are hidden from the catalog lists;
    // bundled modules can still appear under installed through the second loop.
    val excludedIDs = ArrayList<String>(suppressedExtensions)
    for(installedMod in installed) {
      if(installedMod.isBundled()) {
        excludedIDs.add(installedMod.getIDStr().lowercase(Locale.getDefault()))
      }
    }
    // figure out the detailed info at the bottom of the screen
    val downloadablePanels: MutableList<ModuleInfoPanel> = java.util.ArrayList<ModuleInfoPanel>()
    val updatePanels: MutableList<ModuleInfoPanel> = java.util.ArrayList<ModuleInfoPanel>()
    val installedPanels: MutableList<ModuleInfoPanel> = java.util.ArrayList<ModuleInfoPanel>()
    val panelMap: MutableMap<String, ModuleInfoPanel> = java.util.HashMap<String, ModuleInfoPanel>()
    // look for info on the remote server about each module
    try {
      // A missing key yields no catalog entries; a value of another type throws and ends in the
      // error report below.
      val moduleList = availableExtensionInfo["feature_modules"] as com.zaltaria.util.StreamVector?
      if (moduleList != null) {
        for (obj in moduleList) {
          // Entries that are not tables are skipped.
          if (obj is com.zaltaria.util.StreamTable) {
            val extInfo = com.pelnovia.apps.md.controller.ModuleMetaData(obj)
            if (excludedIDs.contains(extInfo.getModuleID().lowercase(Locale.getDefault()))) continue  // excluded list of extension ids
            // The constant 5513 must lie within min..max inclusive: min 5000 and max 6000 keeps
            // the entry, min 5600 skips it.
            if (5513 < extInfo.getMinimumSupportedBuild() || 5513 > extInfo.getMaximumSupportedBuild()) continue  // excluded current build
            // Even a range containing 5513, such as min 0 and max 9000, is skipped when the
            // minimum is below 1000.
            if (extInfo.getMinimumSupportedBuild() < 1000) continue // skip records with an invalid minimum build
            if (!extInfo.isMacSandboxFriendly && Platform.isMac() && mdGUI.main.platformHelper.isConstrainedToSandbox) continue  // extension not usable in the Mac sandbox
            // look for an installed module with that ID
            var existingMod: com.pelnovia.apps.md.controller.FeatureModule? = null
            // The first installed module whose ID matches case-insensitively is taken.
            for (mod in installed) {
              if (mod.getIDStr().equals(extInfo.getModuleID(), ignoreCase = true)) {
                // found installed module. updated or current?
                existingMod = mod
                break
              }
            }
            val isInstalled = existingMod != null
            // With installed build 10 and catalog build 12 the entry appears in all three tabs;
            // with equal builds it appears under available and installed only.
            val isUpdateable = existingMod != null && existingMod.getBuild() < extInfo.getBuild()
            if (isUpdateable) {
              val updatePanel = ModuleInfoPanel(this)
              updatePanel.setModuleInfo(extInfo, existingMod, true)
              updatePanels.add(updatePanel)
            }
            if (isInstalled) {
              val infoPanel = ModuleInfoPanel(this)
              infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable)
              installedPanels.add(infoPanel)
            }
            // Every catalog entry that passes the filters appears under available, installed or
            // not.
            val infoPanel = ModuleInfoPanel(this)
            infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable)
            downloadablePanels.add(infoPanel)
            // The map records which IDs the catalog covered, so the next loop adds only installed
            // modules it missed.
            panelMap[extInfo.getModuleID().lowercase(Locale.getDefault())] = infoPanel
          }
        }
      }
    } catch (e: Exception) {
      // Panels built before the exception are still shown.
      mdGUI.reportError(strings.error_getting_ext_list, e)
    }
    // any installed modules not found in the list downloaded from the server?
    for (mod in installed) {
      val moduleID = mod.getIDStr().lowercase()
      // Installed modules absent from the catalog and not suppressed get a panel with no metadata,
      // shown only under installed and never as updateable.
      if (!panelMap.containsKey(mod.getIDStr().lowercase(Locale.getDefault())) && !suppressedExtensions.contains(moduleID)) {
        val infoPanel = ModuleInfoPanel(this)
        infoPanel.setModuleInfo(null, mod, false)
        panelMap[mod.getIDStr().lowercase(Locale.getDefault())] = infoPanel
        installedPanels.add(infoPanel)
      }
    }
    // sort by name
    val comparator1 = java.util.Comparator.comparing(ModuleInfoPanel::moduleName)
    downloadablePanels.sortWith(comparator1)
    updatePanels.sortWith(comparator1)
    installedPanels.sortWith(comparator1)
    this.availableList.setExtensions(downloadablePanels)
    this.updateableList.setExtensions(updatePanels)
    this.installedList.setExtensions(installedPanels)
    // Update-all is enabled exactly when at least one updateable panel exists.
    updateAllAction.setEnabled(!updatePanels.isEmpty())
    this.validate()
  }

  /**
   * Sets the current status message, in a thread safe fashion
   */
  private fun updateDownloadStatus(status: String?, error: Boolean) {
      // Calls from other threads repost themselves to the event thread, so the label is only
      // touched there.
      if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
        javax.swing.SwingUtilities.invokeLater {
          updateDownloadStatus(status, error)
        }
      } else {
        // Null becomes a single space, the same text the label starts with.
        messageLabel.setText(status ?: " ")
        messageLabel.foreground = if(error) colors.errorMessageForeground else colors.defaultTextForeground
      }
    }

  companion object {
    /**
     * A weak reference lets a closed window be garbage collected; getExtensionsWindow then creates
     * a new one.
     */
    private var currentWindow: WeakReference<ExtensionsWindow>? = null

    @kotlin.jvm.JvmStatic
    fun showYourself(mdGUI: com.pelnovia.apps.md.view.gui.PelnoviaGUI) {
      getExtensionsWindow(mdGUI).setVisible(true)
    }

    /** @return the current ExtensionsWindow for a PelnoviaGUI, creating it if not present */
    @kotlin.jvm.JvmStatic
    fun getExtensionsWindow(mdGUI: com.pelnovia.apps.md.view.gui.PelnoviaGUI): ExtensionsWindow {
        // Holding the lock keeps concurrent callers from creating two windows; an existing window
        // is returned whatever mdGUI is passed.
        synchronized(currentWindowLock) {
          val reference = currentWindow
          var extWin = reference?.get()
          if (extWin == null) {
            extWin = ExtensionsWindow(mdGUI)
            currentWindow = WeakReference(extWin)
          }
          return extWin
        }
      }

    /**
     * The same lock guards goneAway, so clearing and creating the reference cannot interleave.
     */
    private val currentWindowLock = Any()
  }
}

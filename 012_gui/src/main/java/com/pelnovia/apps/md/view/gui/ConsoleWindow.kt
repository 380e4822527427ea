/*
 * Shows the application's log file in a read-only text window that keeps growing as new lines are
 * written, and offers diagnostic tools from a popup menu. A daemon LogReader thread opens the log
 * file, skips the bytes already consumed or cleared, and appends new text to the text area until
 * the window goes away. The popup menu is rebuilt on every click from the current book, its syncer
 * and the registered loggers. Its items copy or log diagnostics, reveal files and folders, toggle
 * loggers, scan a sync folder, or reset sync state behind confirmation dialogs. showConsoleWindow
 * hands out a single shared instance under a lock, and goingAway drops it again, while the
 * companion's logPosition carries over between instances so cleared text stays hidden when the
 * window is reopened.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.OnlineAccountMapping
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.Syncer
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import com.zaltaria.util.DateUtil.convertIntDateToLong
import com.zaltaria.util.DateUtil.incrementDate
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.labelify
import com.zaltaria.util.logTimeFormat
import com.zaltaria.util.prependWarning
import com.pelnovia.apps.md.controller.Common
import com.pelnovia.apps.md.controller.JVMStats
import com.pelnovia.apps.md.controller.io.FileUtils
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Date
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.text.BadLocationException
import javax.swing.text.DefaultHighlighter
import kotlin.math.max
import kotlin.math.min

class ConsoleWindow @JvmOverloads constructor(
  mdGUI: PelnoviaGUI,
  private val logFile: File = mdGUI.main.logFile
) : SecondaryFrame(mdGUI, mdGUI.strings().console_window_title) {

  private val logField = JTextArea()
  private val doc = logField.document
  /**
   * Reader over the log file, left null until LogReader opens it successfully; after that it is
   * kept and only closed when the reader loop ends.
   */
  private var file: InputStreamReader? = null
  /**
   * Count of UTF-8 bytes consumed from the log file, including any skipped at open, so it is the
   * offset that clearLog and reset store into logPosition.
   */
  private var bytesRead: Long = 0
  /**
   * Loop condition for LogReader; goneAway sets it false, which ends the thread and closes the
   * reader after its current pass.
   */
  private var windowIsVisible = true

  private val showMenuButton: JButton

  init {
    super.setUsesDataFile(false)

    // We just want the log file displayed

    logField.isEditable = false
    logField.border = BorderFactory.createEmptyBorder(0, 10, 0, 10)
    logField.font = mdGUI.fonts.code
    showMenuButton = PelnoviaLAF.makeButtonBarButton(
      MDAction.make(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png"))
        .callback { showPopupMenu() })
    val logScroll = JScrollPane(logField)

    val p = JPanel(GridBagLayout())
    // The log scroll pane fills row 0 across all seven columns and takes all spare space; the
    // vertical strut placed in the same row adds a 200-pixel minimum height to it.
    p.add(logScroll, GridC.getc(0, 0).wxy(1f, 1f).colspan(7).fillboth())
    p.add(Box.createVerticalStrut(200), GridC.getc(1, 0))
    // Row 1 runs left to right: menu button, then a glue that takes the spare width and pushes the
    // rest right, then Clear and Save; x is bumped after each cell.
    var x = 0
    p.add(showMenuButton, GridC.getc(x++, 1).insets(2, 12, 2, 4))
    p.add(Box.createHorizontalGlue(), GridC.getc(x++, 1).wx(1f))
    p.add(makeButton(MDAction.make(strings.clear).callback { clearLog() }), GridC.getc(x++, 1).insets(2, 4, 2, 4))
    p.add(makeButton(MDAction.make(strings.save).callback { saveConsole() }), GridC.getc(x, 1).insets(2, 4, 2, 12))

    contentPane = p
    pack()

    // scroll to end when we open
    addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent) {
        // Scrolls once the window is first shown so the newest entries are in view; LogReader also
        // scrolls once when it first reaches the end of the file.
        scrollToEnd()
      }
    })

    // Find text in the console log
    rootPane.actionMap.put("find-text", FindAction())
    // WHEN_IN_FOCUSED_WINDOW makes the accelerator-F binding work whichever component in the
    // window has focus.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), "find-text"
    )

    // Thread to show new log entries as they arrive
    Thread(LogReader(), "MD::ConsoleWindow::LogReader").also {
      // Daemon so the reader never keeps the JVM alive on exit; low priority because it only polls
      // the file.
      it.isDaemon = true
      it.priority = Thread.MIN_PRIORITY
    }.start()
  }

  /**
   * Target for captureString: stderr prints the text with System.err.println, and clipboard copies
   * it.
   */
  enum class InfoDestination {
    stderr,
    clipboard,
  }

  /**
   * Builds a new popup menu on every click so the book, sync statistics, JVM-stats toggle and
   * logger checkboxes reflect the state at that moment, then shows it just below the menu button.
   */
  private fun showPopupMenu() {
    val logExport = JPopupMenu()

    val book = mdGUI.currentBook
    val syncer = book?.syncer
    val syncFolder = syncer?.syncFolder

    // Copy the console log text
    logExport.add(MDAction.make(strings.copy_to_clipboard).callback {
      copyToClipboard(logField.text)
    })

    /*
     * Files & folders
     */
    // A submenu to display relevant files & folders
    JMenu(strings.show_files_folders).let { filesFoldersMenu ->
      makeFileMenu(strings.show_dataset_folder, file = book?.getRootFolder())?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_sync_folder, book?.syncer?.syncFolder?.underlyingPathOrURL)?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_preferences_file_folder, file = Common.getPreferencesFile())?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_custom_theme_file_folder, file = ThemeInfo.getCustomThemeFile())?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_console_file_folder, file = mdGUI.main.logFile)?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_extensions_folder, file = Common.getFeatureModulesDirectory())?.let { filesFoldersMenu.add(it) }
      makeFileMenu(strings.show_auto_backup_folder, file = FileUtils.getBackupDir(prefs))?.let { filesFoldersMenu.add(it) }
      // The last manual backup location is a stored preference string, so it goes through the path
      // parameter and is treated as a URL if it starts with http.
      makeFileMenu(strings.show_last_manual_backup_folder, prefs.getSetting("backup.last_saved"))?.let { filesFoldersMenu.add(it) }
      logExport.addSeparator()
      logExport.add(filesFoldersMenu)
    }

    /*
     * MD+
     */
    logExport.addSeparator()
    // Information about MD+
    logExport.add(MDAction.make(strings.copy_mdplus_settings).callback {
      captureMDPlusInfo(InfoDestination.clipboard)
    })
    logExport.add(MDAction.make(strings.log_mdplus_settings).callback {
      captureMDPlusInfo(InfoDestination.stderr)
    })

    // JVM stats
    logExport.add(MDAction.make(strings.show_jvm_stats).callback { AppDebug.ALL.log(JVMStats.getJVMStats().toString()) })
    // Offers the JVM stats toggle only when a background thread exists; the label names the action
    // that flips the current state.
    mdGUI.main.backgroundThread?.let { bgThread ->
      if (bgThread.isJVMStatsEnabled) {
        logExport.add(MDAction.make(strings.jvm_stats_disable).callback { bgThread.enableJVMStats(false) })
      } else {
        logExport.add(MDAction.make(strings.jvm_stats_enable).callback { bgThread.enableJVMStats(true) })
      }
    }

    /*
     * Sync
     */
    if (syncFolder == null) {
      logExport.add(MDAction.make(strings.syncing.labelify + strings.disabled).enabled(false))
    } else {
      logExport.addSeparator()
      logExport.add(MDAction.make(strings.syncing.labelify + strings.enabled).enabled(false))
      // Prefers the stats of the last completed sync and falls back to the running pass; a null
      // finished time appends " so far". For example, 120 scanned and 3 downloaded with 1 scan
      // error reads "Scanned: 120; Downloaded: 3 (errors: 1); ...".
      val stats = syncer!!.lastSyncStats ?: syncer.currentSyncStats
      val scanned = stats.scannedTxnFiles.size
      val downloaded = stats.downloadedTxnFiles.size
      val scannedErrors = stats.scannedWithErrors.size
      val uploaded = stats.uploadedTxnFiles.size
      val pushedErrors = stats.pushedWithErrors.size

      logExport.add(
        MDAction.make(
          "Scanned: $scanned; " +
              "Downloaded: $downloaded${if (scannedErrors > 0) " (errors: $scannedErrors)" else ""}; " +
              "Uploaded: $uploaded${if (pushedErrors > 0) " (errors: $pushedErrors)" else ""}; " +
              "Elapsed time: ${stats.elapsedTimeInSeconds} seconds" +
              (if (stats.finished == null) " so far" else "")
        ).enabled(false)
      )
      logExport.add(MDAction.make(strings.copy_sync_status).callback {
        captureSyncStatus(InfoDestination.clipboard)
      })
      logExport.add(MDAction.make(strings.log_sync_status).callback {
        captureSyncStatus(InfoDestination.stderr)
      })
      logExport.add(MDAction.make(strings.analyze_sync_folder).callback {
        analyzeSyncFolder(syncFolder)
      })
      // The same sync folder entry as in the files submenu, repeated at top level while syncing is
      // on.
      makeFileMenu(strings.show_sync_folder, book?.syncer?.syncFolder?.underlyingPathOrURL, null)?.let { logExport.add(it) }
      val syncUtilsMenu = JMenu(MDAction.make(strings.utilities))
      logExport.add(syncUtilsMenu)

      // Offers only the conversion that changes the current role: a primary node can become
      // secondary and the reverse; both paths ask for confirmation and need a restart.
      if (syncer.isPrimaryNode) {
        syncUtilsMenu.add(MDAction.make(strings.convert_file_to_secondary.prependWarning).callback {
          updatePrimaryStatus(false)
        })
      } else {
        val label = strings.convert_file_to_primary.prependWarning
        syncUtilsMenu.add(MDAction.make(label).callback {
          updatePrimaryStatus(true)
        })
      }

      // Display name of the sync folder, substituted for {sync_name} in both reset labels.
      val syncName = mdGUI.resources.getString(syncFolder)
      syncUtilsMenu.add(MDAction.make(strings.reset_local_from_sync.prependWarning
        .replace("{sync_name}", syncName))
        .callback { resetLocalFromSync() })
      syncUtilsMenu.add(MDAction.make(strings.reset_synced_from_local.prependWarning
        .replace("{sync_name}", syncName))
        .callback { resetSyncFromLocal() })
    }

    /*
     * Logging
     */
    logExport.addSeparator()
    logExport.add(MDAction.make(strings.logging).enabled(false))
    // One checkbox per registered logger, in the order AppDebug returns them.
    for (logger in AppDebug.getAllLoggers()) {
      logExport.add(makeToggleAction(logger))
    }

    logExport.show(showMenuButton, 0, showMenuButton.size.height)
  }

  /**
   * Runs the scan on a new thread named after the folder so a large or remote folder doesn't block
   * the UI. Output goes to a logger made just for this scan, without timestamps and left out of
   * enable-all toggles.
   */
  private fun analyzeSyncFolder(folder: SyncFolder) {
    val logger = AppLogger(folder.toString(), true)
    logger.friendlyName = "Scanner of $folder"
    logger.showTimestamps = false
    logger.includeInEnableAll = false
    val scanThread = Thread {
      scanFolder(folder, logger)
      logger.log("Scan complete")
    }.also { it.name = folder.toString() }
    scanThread.start()
  }

  /**
   * Logs each file with its modification time, or "<unknown>", then recurses depth-first into each
   * subfolder. Errors are caught per folder, so a failing subfolder is logged and its siblings are
   * still scanned.
   */
  private fun scanFolder(folder: SyncFolder, logger: AppLogger) {
    try {
      logger.log("\nFolder: " + (folder.underlyingPathOrURL ?: folder))
      for (filename in folder.listFiles("")) {
        val modified = folder.getModified(filename)?.let { logTimeFormat.format(it).trim() } ?: "<unknown>"
        logger.log("$filename\t($modified)")
      }

      for (subfolder in folder.listSubfolders("")) {
        scanFolder(folder.folderForPath(subfolder), logger)
      }
    } catch (throwable: Throwable) {
      logger.log("Error scanning ${folder.underlyingPathOrURL}", throwable)
    }
  }

  /**
   * The checkbox shows the logger's enabled state at build time and is greyed out when the logger
   * does not allow toggling; clicking it flips the logger itself.
   */
  private fun makeToggleAction(logger: AppLogger): JCheckBoxMenuItem {
    val menuItem = JCheckBoxMenuItem(
      MDAction.make("Log " + logger.friendlyName)
        .selected(logger.isEnabled)
        .enabled(logger.allowToggling)
        .callback {
          logger.setEnabled(!logger.isEnabled)
        }
    )
    // Swing's basic menu UI honours this property and keeps the popup open, so several loggers can
    // be toggled in one visit.
    menuItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
    return menuItem
  }

  /**
   * Stores the consumed byte count in the shared logPosition before emptying the text, so a
   * console reopened later skips the cleared part of the file. The file itself is untouched, and
   * errors from removing the text are ignored.
   */
  private fun clearLog() {
    logPosition = bytesRead
    try {
      doc.remove(0, doc.length)
    } catch (t: Throwable) {
    }
  }

  /**
   * Builds a report with the sync folder location, the last finished pass if there is one, and the
   * running pass. With no open book or no syncer it reports "No files open" instead.
   */
  private fun captureSyncStatus(destination: InfoDestination) {
    val book = mdGUI.currentBook
    if (book != null) {
      val syncer = book.syncer
      if (syncer != null) {
        val sb = StringBuilder()
        syncer.syncFolder?.let { folderFile ->
          sb.append("Sync folder: ").append(folderFile.underlyingPathOrURL ?: "$folderFile").append("\n")
        }

        syncer.lastSyncStats?.let { lastStats ->
          sb.append("Previous sync stats:\n" + lastStats.debugString + "\n")
        }

        sb.append("Current sync stats:\n" + syncer.currentSyncStats.debugString + "\n")

        captureString(sb.toString(), destination)
        return
      }
    }
    captureString("No files open", destination)
  }

  private fun captureString(string: String, destination: InfoDestination) {
    when (destination) {
      InfoDestination.clipboard -> copyToClipboard(string)
      InfoDestination.stderr -> System.err.println(string)
    }
  }

  /**
   * Collects the output of two debugging dumps in memory and sends it as one string. The
   * PrintStream writes UTF-8 and the buffer is decoded with the same charset after a flush, so
   * non-ASCII text survives the round trip.
   */
  private fun captureMDPlusInfo(destination: InfoDestination) {
    val book = mdGUI.currentBook
    if (book == null) {
      captureString("No files open, so no MD+ debugging information is available", destination)
    } else {
      val out = ByteArrayOutputStream()
      val printStream = PrintStream(out, true, StandardCharsets.UTF_8)

      PlaidConnection(book, DefaultOnlineUIProxy(mdGUI, book, null)).printDebuggingInfo(printStream)
      OnlineAccountMapping(book, null).dumpMappingInfo(printStream)

      printStream.flush()
      val mdPlusInfo = out.toString(StandardCharsets.UTF_8)
      printStream.close()

      captureString(mdPlusInfo, destination)
    }
  }

  /**
   * Canonical path when it differs from the absolute one, such as through a symlink; null when
   * they match or when resolving throws.
   */
  val File.canonicalPathIfDifferent: String?
    get() {
      return try {
        val canPath = this.canonicalPath
        return if (canPath != this.absolutePath) {
          canPath
        } else
          null
      } catch (t: Throwable) {
        null
      }
    }

  /**
   * Builds a submenu for one location. A file argument wins; otherwise path becomes a File unless
   * it starts with http, in which case it is kept as a URL. Returns null when neither gives a
   * location or a local file is missing. For example, "/tmp/a.log" gets copy, reveal and
   * write-to-console items, while an http path gets copy, open-in-browser and write-to-console.
   */
  fun makeFileMenu(title: String, path: String? = null, file: File? = null): JMenu? {
    val theFile: File? = file ?: (if (path != null && !path.startsWith("http")) File(path) else null)
    val urlString: String? = if (theFile == null) path else null

    val fullPath = theFile?.absolutePath ?: urlString
    if (fullPath == null)
      return null

    // first, make sure the file exists
    if (theFile != null && !theFile.exists()) {
      return null
    }

    // Titles may carry a {filename} placeholder, which is filled with the full path or URL.
    val fileMenu = JMenu(title.replace("{filename}", fullPath))
    fileMenu.add(MDAction.make(fullPath).enabled(false))

    // if the canonical path is different (e.g. with a symlink), show that as well
    theFile?.canonicalPathIfDifferent?.let { canPath ->
      fileMenu.add(MDAction.make("canonical: $canPath").enabled(false))
    }

    /*
     * Copy to clipboard
     */
    fileMenu.add(MDAction.make(strings.copy_to_clipboard).callback { copyToClipboard(fullPath) })

    /*
     * Show at file location
     */
    theFile?.let { file ->
      if (file.exists()) {
        // The label follows the platform: Finder wording on Mac, a generic file-location label
        // elsewhere.
        val revealTitle = if (Platform.isMac()) strings.show_in_finder else strings.show_file_location
        fileMenu.add(MDAction.make(revealTitle).callback { mdGUI.main.platformHelper.openDirectory(file) })
      }
    }

    /*
     * Open browser
     */
    if (urlString != null)
      fileMenu.add((MDAction.make(strings.open_in_browser).callback { mdGUI.showInternetURL(urlString) }))

    /*
     * Write to console
     */
    fileMenu.add(MDAction.make(strings.write_to_console).callback {
      // Writes the title and location to the log, plus the canonical path when it differs, so they
      // show up in this console.
      AppDebug.ALL.log("$title: '$fullPath'")
      theFile?.canonicalPathIfDifferent?.let { canPath ->
        AppDebug.ALL.log("Canonical path differs: '$canPath'")
      }
    })

    return fileMenu
  }

  /**
   * Saves by copying the log file on disk, not the text area, so the copy includes text removed
   * with Clear. The chosen directory is stored under the first preference key offered to the
   * chooser. A cancelled dialog leaves file or directory null and nothing is saved; copy failures
   * are only logged.
   */
  private fun saveConsole() {
    val parent: Frame = this
    val f = mdGUI.getFileChooser(
      parent,
      strings.choose_file,
      FileDialog.SAVE,
      FileExtensionFilter(mutableListOf(".txt", ".log")),
      listOf("_save_console_dir", "gen.data_dir")
    )
    f.isVisible = true
    val filename = f.file
    val dir = f.directory
    if (filename == null || dir == null) {
      return
    }
    prefs.setSetting("_save_console_dir", dir)
    val dest = File(dir, filename).toPath()
    try {
      Files.copy(logFile.toPath(), dest, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
      AppDebug.ALL.log("Failed to copy console logfile: '$logFile' to '$dest' - error: " + e, e)
    }
  }

  private fun scrollToEnd() {
    // Moving the caret to the document end makes the text area scroll there.
    logField.caretPosition = logField.document.length
  }

  @Suppress("unused")
  private fun scrollToBeginning() {
    logField.caretPosition = 0
  }

  private fun makeButton(callback: MDAction): JButton {
    return JButton(callback).also { it.putClientProperty("JButton.buttonType", "roundRect") }
  }

  /**
   * Showing the console also turns on debug mode by setting the system property and enabling the
   * DEBUG logger; hiding it changes neither.
   */
  override fun setVisible(vis: Boolean) {
    if (vis) {
      System.setProperty("pelnovia.debug", "true")
      AppDebug.DEBUG.setEnabled(true)
    }
    super.setVisible(vis)
  }

  /**
   * Saves the window bounds under the console key first. If the superclass lets the window close,
   * the shared instance is cleared under the lock, but only when it is this window, so the next
   * showConsoleWindow builds a new one.
   */
  override fun goingAway(): Boolean {
    mdGUI.storeWindowSettings(this, "console")
    val goingAway = super.goingAway()
    if (goingAway) {
      synchronized(singletonLock) {
        if (sharedInstance === this) {
          sharedInstance = null
        }
      }
    }
    return goingAway
  }

  override fun goneAway() {
    // Stops LogReader's loop before the superclass tears the window down.
    windowIsVisible = false
    super.goneAway()
  }

  /**
   * Appends at the document end; LogReader calls it from its own thread with each chunk read.
   */
  private fun addString(str: String) {
    try {
      doc.insertString(doc.length, str, null)
    } catch (e: BadLocationException) {
      AppDebug.ALL.log("ConsoleWindow::addString() ERROR: $e", e)
    }

  }

  /**
   * Empties the text and aligns logPosition with the bytes consumed. LogReader calls it before
   * reading anything when the file is shorter than logPosition, so bytesRead is normally still
   * zero and reading restarts at the start of the file.
   */
  private fun reset() {
    try {
      doc.remove(0, doc.length)
      logPosition = bytesRead
    } catch (e: Exception) {
      AppDebug.ALL.log("unable to reset log reader: $e", e)
    }
  }

  /**
   * Polls the log file every 75 ms and appends whatever new text it finds, until windowIsVisible
   * turns false.
   */
  private inner class LogReader : Runnable {
    override fun run() {
      // Reads at most 32768 characters per pass; a larger backlog arrives over several passes.
      val buf = CharArray(32768)
      var firstRun = true

      while (windowIsVisible) {
        // Opening happens once; after that the same reader is kept and returns more text as the
        // file grows.
        if (file == null) {
          try {
            // A missing file is retried every five seconds.
            if (!logFile.exists()) {
              Thread.sleep(5000)
              continue
            }

            val fin = FileInputStream(logFile)
            // A saved offset beyond the file's end cannot apply, so it is dropped. For example,
            // logPosition 5,000 with a 1,000-byte file resets to 0 and the whole file is shown.
            if (logFile.length() < logPosition)
              reset()

            // Skips bytes hidden by an earlier Clear and counts them as read, so later clears
            // store the correct offset.
            if (logPosition > 0) {
              bytesRead = logPosition
              fin.skip(logPosition)
            }

            // Decodes as UTF-8, matching the byte counting below.
            file = InputStreamReader(fin, StandardCharsets.UTF_8)
          } catch (e: Exception) {
            // Opening errors are logged and retried after two seconds.
            AppDebug.ALL.log("Error loading log file: $e", e)
            try {
              Thread.sleep(2000)
            } catch (t: Throwable) {
            }
            continue
          }
        }

        try {
          // read returns -1 at end of file; a later pass after the sleep tries again and picks up
          // text appended in the meantime.
          val r = file!!.read(buf)
          if (r > 0) {
            // Only display if it is visible
            if (windowIsVisible) {
              val str = String(buf, 0, r)
              addString(str)
              // Counts bytes by re-encoding the decoded chunk, so logPosition stays a byte offset
              // usable with skip. For example, "a€b" is 3 chars but 5 bytes.
              bytesRead += str.toByteArray(StandardCharsets.UTF_8).size.toLong()
            }
          } else {
            if (firstRun) {
              try {
                // The first end of file means the backlog is loaded; invokeAndWait runs the scroll
                // on the event thread and waits for it, and it happens only once.
                SwingUtilities.invokeAndWait { this@ConsoleWindow.scrollToEnd() }
              } catch (ex: InterruptedException) {
              }

              firstRun = false
            }
          }
        } catch (e: Exception) {
          AppDebug.ALL.log("Error reading log file: $e", e)
        } finally {
          try {
            // Sleeps after every pass, successful or not, to bound the polling rate.
            Thread.sleep(75)
          } catch (t: Throwable) {
          }
        }
      }
      try {
        // Closes the reader once the loop ends.
        file?.close()
      } catch (t: Throwable) {
      }
    }
  }

  /**
   * Search dialog bound to accelerator-F. Its fields persist between uses so repeated searches
   * continue from the previous match: lastPosn and previousEndPosn are the next start points
   * forward and backward, and lastDirection is the option index (0 Next, 1 Previous) preselected
   * next time.
   */
  internal inner class FindAction : AbstractAction() {
    var lastSearch = ""
    var lastPosn = -1
    var previousEndPosn = -1
    var lastDirection = 0

    override fun actionPerformed(e: ActionEvent?) {
      // Create a search panel
      val p = JPanel(FlowLayout())
      val lbl = JLabel(strings.find___)
      val tf = JTextField(lastSearch, 20)

      p.add(lbl)
      p.add(tf)
      // Once the field is placed in the dialog it takes focus and selects its text, then removes
      // the listener so this happens only on first display.
      tf.addAncestorListener(object : AncestorListener {
        override fun ancestorAdded(event: AncestorEvent?) {
          val txtField = event?.component as JTextField
          txtField.requestFocusInWindow()
          txtField.selectAll()
          txtField.removeAncestorListener(this)
        }

        override fun ancestorRemoved(event: AncestorEvent?) {}
        override fun ancestorMoved(event: AncestorEvent?) {}
      })

      // showOptionDialog returns the index of the chosen option, so 0 (OK_OPTION) is Next and 1
      // (NO_OPTION) is Previous; Cancel or closing the dialog gives other values, which count as
      // cancel.
      val searchOptions = arrayOf(strings.next, strings.previous, strings.cancel)
      val defaultDirection = searchOptions[lastDirection]

      val response = JOptionPane.showOptionDialog(
        this@ConsoleWindow,
        p,
        strings.find___,
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        searchOptions,
        defaultDirection
      )
      var lSwitch = false
      val searchWhat = when (response) {
        JOptionPane.OK_OPTION, JOptionPane.NO_OPTION -> {
          // lSwitch marks a change of direction since the last search.
          if (response != lastDirection)
            lSwitch = true
          lastDirection = response
          tf.text.trim()
        }

        else -> null // They chose cancel
      }

      // Nothing to search for
      if (searchWhat == null || searchWhat == "")
        return

      // Search within the content of the text displayed
      val theText = logField.text
      logField.highlighter.removeAllHighlights()
      var pos = -1
      var startPos = 0
      var endPos = -1
      val direction: String
      when (response) {
        JOptionPane.OK_OPTION -> {
          direction = "[${strings.next}]"
          // Repeating the same term continues after the last forward match: a match for "err" at
          // 10 stored lastPosn 13, so the next Next starts at 13. After a backward match at 50,
          // lastPosn is 47, and switching to Next adds length + 1 to start at 51.
          if (searchWhat == lastSearch) {
            startPos = lastPosn
            if (lSwitch)
              startPos += searchWhat.length + 1
          }
          lastSearch = searchWhat
          pos = theText.indexOf(searchWhat, startPos, true)
          AppDebug.DEBUG.log { "Search $direction Pos: $pos, searchWhat: '$searchWhat', startPos: $startPos, endPos: $endPos" }
        }
        else -> {
          direction = "[${strings.previous}]"
          endPos = theText.length - 1
          // Repeating a backward search ends just before the previous match: a match at 50 leaves
          // previousEndPosn 49, so the next Previous looks at or before 49.
          if (searchWhat == lastSearch) {
            if (previousEndPosn < 0)
              previousEndPosn = theText.length - 1
            endPos = max(0, previousEndPosn)
            if (lSwitch)
              endPos = max(0, lastPosn - 1)
          }
          lastSearch = searchWhat
          pos = theText.lastIndexOf(searchWhat, endPos, true)
          AppDebug.DEBUG.log { "Search $direction Pos: $pos, searchWhat: '$searchWhat', startPos: $startPos, endPos: $endPos" }
        }
      }
      if (pos >= 0) {
        logField.caretPosition = pos
        // Highlights the match, capped at the text length, and moves the caret there so the area
        // scrolls to it.
        logField.highlighter.addHighlight(pos, min(pos + searchWhat.length, theText.length), DefaultHighlighter.DefaultPainter)
        when (response) {
          JOptionPane.OK_OPTION -> {
            lastPosn = pos + searchWhat.length
            previousEndPosn = theText.length - 1
          }
          else -> {
            lastPosn = pos - searchWhat.length
            previousEndPosn = pos - 1
          }
        }
      } else {
        // When nothing is found both start points go back to the ends of the text, so the next
        // search in either direction wraps around.
        lastPosn = 0
        previousEndPosn = theText.length - 1
        mdGUI.showInfoMessage(this@ConsoleWindow, "Searching $direction text not found")
      }
    }
  }

  /**
   * Changes the current file's primary or secondary sync role after a warning dialog; with no open
   * accounts it just beeps. The change only takes effect after a restart, which the user is told.
   */
  private fun updatePrimaryStatus(newPrimaryStatus: Boolean) {
    val ext = mdGUI.main.currentAccounts
    if (ext == null) {
      mdGUI.beep()
      return
    }

    val confirm = strings.confirm_update_primary_status + "\n" +
        strings.confirm_action_disclaimer +
        "\n\n"

    if (JOptionPane.showConfirmDialog(this, confirm, strings.generic_confirm, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return
    }

    ext.setIsMasterSyncNode(newPrimaryStatus)
    JOptionPane.showMessageDialog(this, strings.please_restart_for_changes)
  }

  /**
   * After confirmation, asks the syncer to push a full fresh copy of local data to the sync
   * folder. Missing accounts or syncer just beep; failures are logged and shown.
   */
  private fun resetSyncFromLocal() {
    val ext = mdGUI.main.currentAccounts
    if (ext == null) {
      mdGUI.beep()
      return
    }

    val syncer = ext.book.syncer
    if (syncer == null) {
      mdGUI.beep()
      return
    }

    val syncName = mdGUI.resources.getString(syncer.syncFolder)

    val confirm = (strings.confirm_reset_sync_from_local +
        "\n" +
        strings.confirm_action_disclaimer +
        "\n\n").replace("{sync_name}", syncName)

    if (JOptionPane.showConfirmDialog(this, confirm, strings.generic_confirm, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return
    }

    // do the operation
    try {
      syncer.forceResyncFromLocal()
    } catch (e: Exception) {
      AppDebug.ALL.log("Error while resetting and waiting for remote data", e)
      mdGUI.showErrorMessage("Error while setting flag to re-push new sync data", e)
      return
    }

    mdGUI.showInfoMessage(this, "Pelnovia will now push a new set of data to the sync folder")
  }

  /**
   * After confirmation, replaces local data with what is in the sync folder. The work runs as a
   * task under TaskIndicator, and any exception LocalResetter captured is reported once invokeTask
   * returns.
   */
  private fun resetLocalFromSync() {
    val ext = mdGUI.main.currentAccounts
    if (ext == null) {
      mdGUI.beep()
      return
    }

    val syncer = ext.book.syncer
    if (syncer == null) {
      mdGUI.beep()
      return
    }

    val syncName = mdGUI.resources.getString(syncer.syncFolder)

    val confirm = (strings.confirm_reset_local_from_sync +
        "\n" +
        strings.confirm_action_disclaimer +
        "\n\n").replace("{sync_name}", syncName)

    if (JOptionPane.showConfirmDialog(this, confirm, strings.generic_confirm, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return
    }

    val taskWin = TaskIndicator(mdGUI, this, true)
    val task = LocalResetter(taskWin, syncer)
    taskWin.invokeTask(task, mdGUI.strings.reset_local_from_sync)

    val e = task.exception
    if (e != null) {
      mdGUI.showErrorMessage("Error resetting local data from sync folder. The process may not have completed", e)
    }
  }

  /**
   * Keeps the exception in a field instead of throwing, so the caller can read it after the task
   * ends.
   */
  private inner class LocalResetter(val taskUI: TaskIndicator, val syncer: Syncer) : Runnable {
    var exception: Exception? = null

    override fun run() {
      try {
        syncer.resetSyncingAndWaitForRemoteData()
      } catch (e: Exception) {
        AppDebug.ALL.log("Error while resetting and waiting for remote data", e)
        exception = e
      }
    }
  }

  @Suppress("unused")
  private fun beginSyncCleanup() {
    val book = mdGUI.currentBook
    if (book == null) {
      mdGUI.beep()
      return
    }

    val syncer = book.syncer
    if (syncer == null) {
      mdGUI.beep()
      return
    }

    val folder = syncer.syncFolder
    if (folder == null) {
      mdGUI.beep()
      return
    }

    val lastStats = syncer.lastSyncStats
    if (lastStats == null) {
      mdGUI.showErrorMessage("Please try again after the first sync pass has completed")
      return
    }

    val numScannedFiles = lastStats.scannedTxnFiles.size
    if (numScannedFiles < 200) {
      mdGUI.showErrorMessage("There are fewer than 200 synced change files, so it doesn't seem like a sync folder cleanup would be useful")
      return
    }

    val dateOptions =
      DateUtil.firstDayInMonth(DateUtil.today).let { firstOfThisMonth: Int ->
        listOf(
          incrementDate(firstOfThisMonth, 0, -1, 0),
          incrementDate(firstOfThisMonth, 0, -2, 0),
          incrementDate(firstOfThisMonth, 0, -3, 0),
          incrementDate(firstOfThisMonth, 0, -4, 0),
          incrementDate(firstOfThisMonth, 0, -5, 0),
          incrementDate(firstOfThisMonth, 0, -6, 0),
          incrementDate(firstOfThisMonth, -1, 0, 0),
          incrementDate(firstOfThisMonth, -2, 0, 0),
        )
      }.map {
        convertIntDateToLong(it)
      }

    val msg = mdGUI.strings.sync_cleanup_message.replace("{num_files}", "${lastStats.scannedTxnFiles.size}") + "\n\n"
    val selection = JOptionPane.showInputDialog(
      this, msg, mdGUI.strings.sync_cleanup_title,
      JOptionPane.QUESTION_MESSAGE, null, dateOptions.toTypedArray(), dateOptions[5]
    )
    val threshold = selection as? Date ?: return

    val taskWin = TaskIndicator(mdGUI, this, true)
    val task = SyncFolderCleaner(taskWin, folder, lastStats, threshold)
    taskWin.invokeTask(task, mdGUI.strings.sync_cleanup_title)

    val e = task.exception
    if (e != null) {
      mdGUI.showErrorMessage("Error cleaning up sync folder. The cleaning process may not have completed", e)
    }
  }

  /**
   * Deletes synced change files last modified before the threshold day. Progress shows the date
   * checks as the first half and the deletions as the second, updated every tenth item: with 200
   * scanned files, 100 checked gives 0.25; with 40 to delete, 20 deleted gives 0.75.
   */
  private inner class SyncFolderCleaner(
    val taskUI: TaskIndicator,
    val syncFolder: SyncFolder,
    val lastStats: Syncer.SyncStatsMain,
    val thresholdDate: Date
  ) : Runnable {
    var exception: Exception? = null

    override fun run() {
      val numScannedFiles = lastStats.scannedTxnFiles.size
      if (numScannedFiles <= 0) {
        return
      }

      // The threshold is the first minute of the chosen day, so files modified on that day are
      // kept.
      val thresholdLong = DateUtil.firstMinuteInDay(thresholdDate).time
      val toDelete = ArrayList<Syncer.TxnFileInfo>()

      var dateCount = 0
      for (item in lastStats.scannedTxnFiles) {
        try {
          // Files without a known modification time are skipped and never deleted.
          val modified = syncFolder.getModified(item.remotePath) ?: continue
          if (modified.time < thresholdLong) {
            toDelete.add(item)
          }
        } catch (e: Exception) {
          AppDebug.ALL.log("Unable to get modification date for ${item.remotePath}: $e")
        }

        if (++dateCount % 10 == 0) {
          taskUI.setValue(0.5 * dateCount / numScannedFiles)
        }
      }

      var deleteCount = 0
      val numToDelete = toDelete.size
      AppDebug.ALL.log("Proceeding to delete $numToDelete files")
      for (item in toDelete) {
        try {
          syncFolder.delete(item.remotePath)
        } catch (e: Exception) {
          AppDebug.ALL.log("Unable to delete ${item.remotePath}: $e")
        }

        if (++deleteCount % 10 == 0) {
          taskUI.setValue(0.5 + 0.5 * deleteCount / numToDelete)
        }
      }
    }
  }

  /**
   * singletonLock guards sharedInstance; logPosition is shared by every console instance, so a
   * Clear carries over to windows opened later.
   */
  companion object {
    private val singletonLock = Object()

    private var sharedInstance: ConsoleWindow? = null
    private var logPosition: Long = 0

    @JvmStatic
    fun showConsoleWindow(mdGUI: PelnoviaGUI) {
      synchronized(singletonLock) {
        if (sharedInstance == null) {
          sharedInstance = ConsoleWindow(mdGUI)
          mdGUI.adjustWindow(sharedInstance, null, Dimension(600, 450), "console", Dimension(1000, 1000))
          sharedInstance!!.isVisible = true
          return
        }
        sharedInstance!!.isVisible = true
      }
    }
  }
}

/*
 * Shows a log file in a read-only text area and keeps it current as the file grows. A low-priority
 * daemon thread reads new text, appends it to the document, and scrolls to the end after the first
 * full pass. The UI thread sets the volatile visibility flag in goneAway, and the reader loop
 * stops when it sees that flag. The companion object holds one shared window and a read offset
 * that survives across windows, so text cleared in one window stays hidden in the next. Showing
 * the window turns on every debug flag, while closing or hiding it turns them off.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.OnlineAccountMapping
import com.zaltaria.pelnovia.online.OnlineBankingUI
import com.zaltaria.util.AppDebug
import com.zaltaria.util.copyToClipboard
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

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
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
import javax.swing.text.Document

/**
 * With JvmOverloads, Java callers get a one-argument constructor that reads the application's own
 * log file.
 */
class ConsoleWindow @JvmOverloads constructor(mdGUI: PelnoviaGUI,
                                              private val logFile: File = mdGUI.main.getLogFile())
  : SecondaryFrame(mdGUI, mdGUI.strings().console_window_title)
{
  private val strings: MDStrings = mdGUI.getStrings()

  /**
   * The reader thread appends file text to this area's document; the user cannot edit it.
   */
  private val logField: JTextArea
  private val doc: Document
  /**
   * A null value tells the reader loop to open or reopen the log file before it reads again.
   */
  private var file: InputStreamReader? = null
  /**
   * Counts the UTF-8 bytes from the start of the file that have been consumed so far. The reader
   * compares it with the file length to detect a rolled log, and clear and reset copy it into
   * logPosition.
   */
  private var bytesRead: Long = 0
  /**
   * The UI thread writes this flag in goneAway and the reader thread polls it, so every read must
   * see the latest value.
   */
  @Volatile
  private var windowIsVisible: Boolean = true

  private val showMenuButton: JButton
  private val showJVMStats: MDAction
  private val copyLogAction: MDAction
  private val saveLogAction: MDAction
  private val clearLogAction: MDAction
  private val copyMDPlusAction: MDAction
  private val logMDPlusAction: MDAction

  init {
    logField = JTextArea()
    doc = logField.document
    windowIsVisible = true

    this.showJVMStats = MDAction
        .make(strings.show_jvm_stats)
        .callback { AppDebug.ALL.log(JVMStats.getJVMStats().toString()) }
    this.copyLogAction = MDAction.make(strings.copy_to_clipboard).callback { copyToClipboard(logField.text) }
    this.saveLogAction = MDAction.make(strings.save).callback { this.saveConsole() }
    // Clearing only empties the displayed text. Moving logPosition to bytesRead means a reopened
    // reader skips the bytes already shown instead of loading them again. Any error during removal
    // is ignored.
    this.clearLogAction = MDAction.make(strings.clear).callback {
      logPosition = bytesRead
      try {
        doc.remove(0, doc.length)
      } catch (ignored: Throwable) {
        // ignore
      }
    }
    this.copyMDPlusAction = MDAction.make(strings.copy_mdplus_settings).callback { captureMDPlusInfo(InfoDestination.clipboard) }
    this.logMDPlusAction = MDAction.make(strings.log_mdplus_settings).callback { captureMDPlusInfo(InfoDestination.stderr) }

    super.setUsesDataFile(false) // no data file stuff here

    logField.isEditable = false
    logField.border = BorderFactory.createEmptyBorder(0, 10, 0, 10)
    logField.font = mdGUI.fonts.code

    val showMenuAction = MDAction
        .make(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png"))
        .callback { this.showPopupMenu() }
    this.showMenuButton = PelnoviaLAF.makeButtonBarButton(showMenuAction)

    val logScroll = JScrollPane(logField)
    val p = JPanel(GridBagLayout())
    // Row 0 holds the scrolling log across seven columns and takes all extra space. Row 1 holds
    // the menu button, then glue that pushes Clear and Save to the right.
    p.add(logScroll, GridC.getc(0, 0).wxy(1f, 1f).colspan(7).fillboth())
    p.add(Box.createVerticalStrut(200), GridC.getc(1, 0))
    var x = 0
    p.add(showMenuButton, GridC.getc(x++, 1).insets(2, 12, 2, 4))
    p.add(Box.createHorizontalGlue(), GridC.getc(x++, 1).wx(1.0f))
    p.add(makeButton(clearLogAction), GridC.getc(x++, 1).insets(2, 4, 2, 4))
    p.add(makeButton(saveLogAction), GridC.getc(x++, 1).insets(2, 4, 2, 12))

    setContentPane(p)
    pack()

    // The first scroll to the end happens when the window opens; the reader thread does it again
    // once the existing file has been read.
    addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent) {
        scrollToEnd()
      }
    })

    // # add a handler for Cmd/Ctrl+F
    rootPane.actionMap.put("find-text", FindAction())
    // WHEN_IN_FOCUSED_WINDOW lets the find shortcut work whichever child component has focus.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), "find-text"
    )

    // As a daemon the thread never keeps the JVM alive. It runs until goneAway clears
    // windowIsVisible.
    val readerThread = Thread(LogReader(), "MD::ConsoleWindow::LogReader")
    readerThread.isDaemon = true
    readerThread.priority = Thread.MIN_PRIORITY
    readerThread.start()
  }

  /**
   * Chooses where captureMDPlusInfo sends its report.
   */
  enum class InfoDestination {
    stderr,
    clipboard
  }

  /**
   * The menu is built again on each click, so its file entries reflect the current book and
   * settings. addFileMenu drops any entry whose location is null or whose file does not exist.
   */
  private fun showPopupMenu() {
    // the general sub menu
    val generalSubMenu = JMenu(strings.show_general_utilities)
    generalSubMenu.add(this.showJVMStats)

    val popupMenu = JPopupMenu()
    popupMenu.add(this.copyLogAction)
    popupMenu.addSeparator()
    popupMenu.add(this.copyMDPlusAction)
    popupMenu.add(this.logMDPlusAction)

    // files and folders
    val filesMenu = JMenu(strings.show_files_folders)
    var show_dataset_folder = strings.show_dataset_folder
    filesMenu.addFileMenu(
        show_dataset_folder, null, mdGUI.getMain().getCurrentAccountBook()?.getRootFolder()
    )
    var show_sync_folder = strings.show_sync_folder
    // The sync folder is passed as a string because it may be a URL rather than a local path.
    filesMenu.addFileMenu(
        show_sync_folder, mdGUI.getCurrentBook()?.getSyncer()?.getSyncFolder()?.underlyingPathOrURL, null
    )
    var show_preferences_file_folder = strings.show_preferences_file_folder
    filesMenu.addFileMenu(
        show_preferences_file_folder, null, Common.getPreferencesFile()
    )
    var show_custom_theme_file_folder = strings.show_custom_theme_file_folder
    filesMenu.addFileMenu(
        show_custom_theme_file_folder, null, ThemeInfo.getCustomThemeFile()
    )
    var show_console_file_folder = strings.show_console_file_folder
    filesMenu.addFileMenu(
        show_console_file_folder, null, mdGUI.main.logFile
    )
    var show_extensions_folder = strings.show_extensions_folder
    filesMenu.addFileMenu(
        show_extensions_folder, null, Common.getFeatureModulesDirectory()
    )
    var show_auto_backup_folder = strings.show_auto_backup_folder
    filesMenu.addFileMenu(
        show_auto_backup_folder, null, FileUtils.getBackupDir(prefs)
    )
    var show_last_manual_backup_folder = strings.show_last_manual_backup_folder
    // The last manual backup location comes from a saved setting, so it may be absent and its
    // entry skipped.
    filesMenu.addFileMenu(
        show_last_manual_backup_folder, prefs.getSetting("backup.last_saved"), null
    )
    popupMenu.add(filesMenu)

    // add the sub menu
    popupMenu.add(generalSubMenu)

    val menuButtonSize = showMenuButton.size
    // Shows the menu directly under the button by using the button's height as the y offset.
    popupMenu.show(this.showMenuButton, 0, menuButtonSize.height)
  }

  /**
   * For the clipboard the report goes into an in-memory UTF-8 stream, which is then decoded to one
   * string. For stderr it is written straight to the stream.
   */
  private fun captureMDPlusInfo(destination: InfoDestination) {
    if (destination == InfoDestination.clipboard) {
      val bout = ByteArrayOutputStream()
      val printStream = PrintStream(bout, true, StandardCharsets.UTF_8)
      this.writeMDPlusInfo(printStream)
      printStream.flush()
      val s = String(bout.toByteArray(), StandardCharsets.UTF_8)
      copyToClipboard(s)
    } else if (destination == InfoDestination.stderr) {
      this.writeMDPlusInfo(System.err)
    }

  }

  /**
   * Returns the canonical path only when it differs from the absolute path, as with symbolic
   * links. It returns null when they match or when resolving the path throws.
   */
  val java.io.File.canonicalPathIfDifferent: String?
    get() {
      try {
        val canPath = this.getCanonicalPath()
        if (canPath != this.getAbsolutePath()) {
          return canPath
        }
      } catch (ignored: Throwable) {
      }

      return null
    }

  /**
   * Adds a submenu for one location, given as a File or as a path string. A path starting with
   * "http" is treated as a URL and never as a file; any other path becomes a File.
   */
  fun javax.swing.JMenu.addFileMenu(title: String, path: String? = null, file: File? = null) {
    var file = file
    if (file == null) {
      file = if (path != null) (if (path.startsWith("http")) null else java.io.File(path)) else null
    }
    val f = file
    val urlString = if (f == null) path else null
    // The label is the file's absolute path, or the URL when there is no file. The elvis return
    // leaves the menu unchanged when both are null.
    val fullPath = if (f != null) f.absolutePath else urlString ?: return
    // A local file that does not exist adds nothing at all.
    if (f != null && !f.exists()) return

    // A "{filename}" placeholder in the title is replaced by the full path.
    val titleMenu = javax.swing.JMenu(title.replace("{filename}", fullPath))
    this.add(titleMenu)
    // This disabled item only displays the path.
    titleMenu.add(MDAction.make(fullPath).enabled(false))
    if (f != null) {
      val canonicalPathIfDifferent = f.canonicalPathIfDifferent
      if (canonicalPathIfDifferent != null) {
        val canPath = canonicalPathIfDifferent
        titleMenu.add(MDAction.make("canonical: $canPath").enabled(false))
      }
    }

    titleMenu.add(MDAction
        .make(strings.copy_to_clipboard)
        .callback { copyToClipboard(fullPath) }
    )
    if (f != null && f.exists()) {
      // The reveal item's label depends on the platform; the action opens the file's directory
      // through the platform helper.
      val revealTitle = if (Platform.isMac()) strings.show_in_finder else strings.show_file_location
      titleMenu.add(MDAction
          .make(revealTitle)
          .callback { mdGUI.main.platformHelper.openDirectory(f) }
      )
    }

    // Only URL entries, which have no local file, get an open-in-browser item.
    if (urlString != null) {
      titleMenu.add(MDAction
          .make(strings.open_in_browser)
          .callback { mdGUI.showInternetURL(urlString) }
      )
    }

    // Writes the title and path, plus any differing canonical path, to the debug log.
    titleMenu.add(MDAction
        .make(strings.write_to_console)
        .callback {
          AppDebug.ALL.log("$title: '$fullPath'")
          if (f != null) {
            val canonicalPathIfDifferent = f.canonicalPathIfDifferent
            if (canonicalPathIfDifferent != null) {
              AppDebug.ALL.log("Canonical path differs: '$canonicalPathIfDifferent'")
            }
          }
        }
    )
  }

  /**
   * With no open book it prints a notice, beeps and stops. Otherwise it prints the debugging info
   * of a PlaidConnection built with a default online UI proxy, then the account mapping dump for
   * the same book.
   */
  private fun writeMDPlusInfo(out: PrintStream) {
    val book = mdGUI.currentBook
    if (book == null) {
      out.println("No files open, so no MD+ debugging information is available")
      mdGUI.beep()
      return
    }
    val connection = PlaidConnection(book, DefaultOnlineUIProxy(mdGUI, book, null) as OnlineBankingUI)
    connection.printDebuggingInfo(out)

    // dump the account mapping info
    val mapping = OnlineAccountMapping(book, null)
    mapping.dumpMappingInfo(out)
  }

  // ask the user what file to save to, then save it there
  private fun saveConsole() {
    val chooser = mdGUI.getFileChooser(
        this, mdGUI.strings().choose_file, FileDialog.SAVE,
        PelnoviaGUI.FileExtensionFilter(mutableListOf(".txt", ".log")),
        listOf("_save_console_dir", "gen.data_dir")
    )
    chooser.isVisible = true

    val fileName = chooser.file
    val dirName = chooser.directory
    // A cancelled dialog leaves the file or directory null, and then nothing is saved.
    if (fileName == null || dirName == null) return

    prefs.setSetting("_save_console_dir", dirName)
    val copyTo = File(dirName, fileName).toPath()
    var errorOccurred: Exception? = null
    try {
      val path = logFile.toPath()
      // An existing target file is overwritten. A failed copy is only logged, with no message
      // shown to the user.
      Files.copy(path, copyTo, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
      errorOccurred = e
    }

    // log a warning if the copy failed
    if (errorOccurred != null) {
      AppDebug.ALL.log("Failed to copy console logfile: '$logFile' to '$copyTo' - error: $errorOccurred", errorOccurred)
    }
  }

  private fun scrollToEnd() {
    logField.caretPosition = logField.document.length
  }

  private fun scrollToBeginning() {
    logField.caretPosition = 0
  }

  private fun makeButton(callback: MDAction): JButton {
    val button = JButton(callback)
    button.putClientProperty("JButton.buttonType", "roundRect")
    return button
  }

  /**
   * Sets the system property and all AppDebug flags together.
   */
  private fun toggleDebugFlags(debug: Boolean) {
    System.setProperty("pelnovia.debug", debug.toString())
    if (debug) {
      AppDebug.enableAllFlags()
    } else {
      AppDebug.disableAllFlags()
    }
  }

  /**
   * Showing the console turns every debug flag on, and hiding it turns them off.
   */
  override fun setVisible(vis: Boolean) {
    this.toggleDebugFlags(vis)
    super.setVisible(vis)
  }

  /**
   * Saves the window geometry under "console" and turns the debug flags off. If the superclass
   * agrees to close, it clears the shared instance, but only if that instance is this window, so
   * the next showConsoleWindow builds a new one.
   */
  override fun goingAway(): Boolean {
    mdGUI.storeWindowSettings(this, "console")
    this.toggleDebugFlags(false)
    val result = super.goingAway()
    if (result) {
      synchronized(singletonLock) {
        if (sharedInstance == this) {
          sharedInstance = null
        }
      }
    }

    return result
  }

  override fun goneAway() {
    // # notify the reader thread that the window went away
    windowIsVisible = false
    super.goneAway()
  }

  /**
   * Called from the reader thread and always appends at the end of the document.
   */
  private fun addString(str: String) {
    try {
      doc.insertString(doc.length, str, null)
    } catch (schidt: BadLocationException) {
      AppDebug.ALL.log("ConsoleWindow::addString() ERROR: $schidt", schidt)
    }
  }

  /**
   * Empties the text and sets logPosition to the current bytesRead. After a roll-over bytesRead is
   * already 0, so the next open reads the new file from its start.
   */
  private fun reset() {
    try {
      doc.remove(0, doc.length)
      logPosition = bytesRead
    } catch (ohNoes: Exception) {
      AppDebug.ALL.log("unable to reset log reader: $ohNoes", ohNoes)
    }
  }

  // ----------------------------------------------
  inner class FindAction : AbstractAction() {
    /**
     * The query of the previous search; a different query restarts from the edge of the text.
     */
    var lastSearch: String = ""
    /**
     * After a Next match this is the index just past the match; after a Previous match it is the
     * match start minus the query length; after a miss it is 0.
     */
    var lastPosn: Int = -1
    /**
     * The highest index the next Previous search may start from; a value below 0 means the end of
     * the text.
     */
    var previousEndPosn: Int = -1
    /**
     * Holds 0 for Next and 1 for Previous. It picks the default button and detects a change of
     * direction.
     */
    var lastDirection: Int = 0

    override fun actionPerformed(arg0: ActionEvent?) {
      val p = JPanel(FlowLayout())
      val lbl = JLabel(mdGUI.strings().find___)
      val tf = JTextField(lastSearch, 20)
      p.add(lbl)
      p.add(tf)
      // give the search field the focus once the dialog shows it
      tf.addAncestorListener(object : AncestorListener {
        override fun ancestorAdded(event: AncestorEvent) {
          event.component.requestFocusInWindow()
        }

        override fun ancestorRemoved(event: AncestorEvent) {}

        override fun ancestorMoved(event: AncestorEvent) {}
      })

      val searchOptions = arrayOf<Any>(
          mdGUI.strings().next,
          mdGUI.strings().previous,
          mdGUI.strings().cancel
      )
      // The button chosen last time becomes the default button.
      val defaultDirection = searchOptions[lastDirection]
      val response = JOptionPane.showOptionDialog(
          this@ConsoleWindow, p, mdGUI.strings().find___, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
          null, searchOptions, defaultDirection
      )
      var searchWhat: String? = null
      var lSwitch = false
      // 0 is Next and 1 is Previous. Cancel, or closing the dialog, gives another value and ends
      // the search. lSwitch records whether the direction changed.
      when (response) {
        0, 1 -> {
          lSwitch = response != lastDirection
          lastDirection = response
          searchWhat = tf.text.trim()
        }
        else -> return
      }
      if (searchWhat == null || searchWhat == "") return

      // # check the order of the response - move forward or back
      val theText = logField.text
      val highlighter = logField.highlighter
      // Old highlights are removed before every search, even one that finds nothing.
      highlighter.removeAllHighlights()
      var startPos = 0
      var endPos = 0
      var pos = 0

      if (response == 0) {
        // move forward
        val direction = "[" + mdGUI.strings().next + "]"
        // The search continues from lastPosn only when the query is unchanged; otherwise it starts
        // at 0. Example: Previous found "abc" at 20, so lastPosn is 17; switching to Next starts
        // at 17 + 3 + 1 = 21, past the start of that match.
        if (searchWhat == lastSearch) {
          startPos = lastPosn
          if (lSwitch) startPos += searchWhat.length + 1
        }
        lastSearch = searchWhat
        // The true argument makes the search ignore case.
        pos = theText.indexOf(searchWhat, startPos, true)
        AppDebug.DEBUG.log { "Searching $direction pos: $pos search: '$searchWhat' start: $startPos" }
      } else {
        // move backward
        val direction = "[" + mdGUI.strings().previous + "]"
        endPos = theText.length - 1
        if (searchWhat == lastSearch) {
          // The first Previous search with the same query starts from the last character of the
          // text.
          if (previousEndPosn < 0) previousEndPosn = theText.length - 1
          endPos = Math.max(0, previousEndPosn)
          // When switching from Next, lastPosn is one past the end of the last match, so the
          // search looks back from just before the start of that match.
          if (lSwitch) endPos = lastPosn - searchWhat.length - 1
        }
        lastSearch = searchWhat
        // lastIndexOf searches backward from endPos, ignoring case; a negative endPos finds
        // nothing.
        pos = theText.lastIndexOf(searchWhat, endPos, true)
        AppDebug.DEBUG.log { "Searching $direction pos: $pos search: '$searchWhat' start: $startPos end: $endPos" }
      }

      if (pos >= 0) {
        // Moving the caret to the match scrolls it into view.
        logField.caretPosition = pos
        highlighter.addHighlight(
            pos, Math.min(pos + searchWhat.length, theText.length), DefaultHighlighter.DefaultPainter
        )
        // Example: Next finds a 3-letter query at 40, so the next Next starts at 43. Previous
        // finding it at 40 sets previousEndPosn to 39, so the next Previous finds an earlier
        // match.
        if (response == 0) {
          lastPosn = pos + searchWhat.length
          previousEndPosn = theText.length - 1
        } else {
          lastPosn = pos - searchWhat.length
          previousEndPosn = pos - 1
        }
      } else {
        // After a miss, a Next search starts from index 0 and a Previous search from the end of
        // the text.
        lastPosn = 0
        previousEndPosn = theText.length - 1
        val direction = if (response == 0) mdGUI.strings().next else mdGUI.strings().previous
        mdGUI.showInfoMessage(this@ConsoleWindow, "Searching [$direction] text not found")
      }
    }
  }

  // ----------------------------------------------
  private inner class LogReader : Runnable {
    override fun run() {
      // Each read takes up to 32768 characters.
      val buf = CharArray(32768)
      var r = 0

      // Stays true until the first end-of-file, which marks the end of the existing text.
      var firstRun = true

      // the log file may go away and come back at any time - it may not even
      // be there to start with.  also when we roll the log we'll end up with
      // a new file and start with a truncated text for this window.
      while (windowIsVisible) {
        if (file == null) {
          try {
            // if the log file doesn't exist yet then sleep for a few seconds
            // and try again
            if (!logFile.exists()) {
              // A log file that does not exist yet is checked for again every five seconds.
              Thread.sleep(5000)
              continue
            }

            // if the log file is currently smaller than where we think we
            // were reading then we've just started over - destroy the text
            // we have and start back at the beginning.
            val fin = FileInputStream(logFile)
            if (logFile.length() < logPosition) {
              reset()
            }

            // if there was something left in the file from last time then
            // skip it so we don't read it over again.
            if (logPosition > 0) {
              // bytesRead includes the skipped bytes, so roll-over detection compares against the
              // whole file. Example: a logPosition of 5000 skips 5000 bytes and starts bytesRead
              // at 5000.
              bytesRead = logPosition
              try {
                // The stream is closed before the error is rethrown, so the open fails without
                // leaving the file handle open.
                fin.skip(logPosition)
              } catch (e: Exception) {
                fin.close()
                throw e
              }
            }

            // UTF-8 decoding matches the UTF-8 byte count kept in bytesRead.
            file = InputStreamReader(fin, StandardCharsets.UTF_8)
          } catch (ohNoes: Exception) {
            // log it and move on
            AppDebug.ALL.log("Error loading log file: $ohNoes", ohNoes)
            try {
              // After a failed open the loop waits two seconds and tries again.
              Thread.sleep(2000)
            } catch (ignored: Throwable) {
            }

            continue
          }
        }

        try {
          r = file!!.read(buf)
          if (r > 0) {
            // Visibility is checked again so no text is added after the window has gone away.
            if (windowIsVisible) {
              val s = String(buf, 0, r)
              addString(s)
              // The characters are encoded back to UTF-8 to count file bytes. For example, "é" is
              // one character but two bytes.
              bytesRead += s.toByteArray(StandardCharsets.UTF_8).size.toLong()
            }
          } else {
            // A file shorter than what has been read means the log was rolled over, so the
            // reader starts again on the new file.
            if (logFile.length() < bytesRead) {
              file!!.close()
              file = null
              bytesRead = 0
              // bytesRead is already 0, so reset sets logPosition to 0 and the reopened file is
              // read from its start.
              reset()
            }
            // see if we just finished reading the initial file from disk.
            // if so then scroll to the end
            if (firstRun) {
              try {
                // The caret must be set on the Swing event thread; invokeAndWait keeps the reader
                // waiting until the scroll is done.
                SwingUtilities.invokeAndWait { this@ConsoleWindow.scrollToEnd() }
              } catch (ohNoes: InterruptedException) {
                // ignore
              }
            }
            firstRun = false
          }
        } catch (schmidt: Exception) {
          // this "can never happen" but does happen somehow.  instead of
          // crashing just note it and try again
          AppDebug.ALL.log("Error reading log file: $schmidt", schmidt)
        } finally {
          // under some circumstances we stay in this "wait 75 milliseconds" loop
          // on the CPU (theory).  putting the sleep in a 'finally' clause will
          // mean that we don't starve the CPU waiting for input.
          try {
            Thread.sleep(75)
          } catch (ignored: Throwable) {
          }
        }
      }
      try {
        // Closes the reader once the window has gone away; any error while closing is ignored.
        file?.close()
      } catch (ignored: Throwable) {
      }
    }
  }

  /**
   * Holds the single shared window and the read offset that every ConsoleWindow uses.
   */
  companion object {
    @JvmStatic
    fun showConsoleWindow(mdGUI: PelnoviaGUI) {
      synchronized(singletonLock) {
        if (sharedInstance == null) {
          sharedInstance = ConsoleWindow(mdGUI)
          mdGUI.adjustWindow(sharedInstance, null, Dimension(600, 450), "console", Dimension(1000, 1000))
          sharedInstance!!.isVisible = true
        } else {
          sharedInstance!!.isVisible = true
        }
      }
    }

    private val singletonLock = Any()
    private var sharedInstance: ConsoleWindow? = null
    /**
     * Clear and reset set this value, and a newly opened reader skips this many bytes, so it also
     * applies to windows created later.
     */
    private var logPosition: Long = 0
  }
}

/*
 * Shows the application's log file in a read-only Swing text area and adds a popup menu of
 * diagnostic, file-location, sync and logging tools. The constructor builds the window and starts
 * a daemon LogReader thread that opens the log file once, skips to the shared logPosition, and
 * appends new text every 75 ms until goneAway clears windowIsVisible. clearLog and reset copy
 * bytesRead into the companion's logPosition, so a console window opened later starts after text
 * that was cleared. The companion keeps a single shared window under singletonLock:
 * showConsoleWindow creates or re-shows it, and goingAway drops the reference. The popup menu is
 * rebuilt on every click, so it reflects the current book, sync state, JVM stats setting and
 * logger states.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.OnlineAccountMapping
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.Syncer
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.AppTimer
import com.zaltaria.util.DateUtil
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.dispatch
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
import java.nio.charset.StandardCharsets.UTF_8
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

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers

/**
 * The main debug console window.
 */
class ConsoleWindow @JvmOverloads constructor(
	mdGUI: PelnoviaGUI,
	private val logFile: File = mdGUI.main.logFile
) : SecondaryFrame(mdGUI, mdGUI.strings().console_window_title) {

	/**
	 * Read-only text area that the LogReader thread appends log text to; FindAction searches its
	 * text.
	 */
	private val logField = JTextArea()
	private val doc = logField.document // we do a lot of raw document handling
	/**
	 * Decoded reader over the log file; LogReader opens it lazily once the file exists, and it is
	 * never set back to null afterwards.
	 */
	private var file: InputStreamReader? = null
	/**
	 * Byte offset in the log file that the displayed text has reached; it starts at logPosition
	 * when the file is opened and grows by the UTF-8 size of each chunk appended.
	 */
	private var bytesRead = 0L
	/**
	 * Loop condition of LogReader; goneAway sets it to false, which ends the thread and closes the
	 * reader, and nothing here sets it back to true.
	 */
	private var windowIsVisible = true

	private val showMenuButton: JButton

	init {
		usesDataFile = false

		logField.isEditable = false
		// Adds 10 px of padding on the left and right so text does not touch the scroll pane
		// edges.
		logField.border = BorderFactory.createEmptyBorder(0, 10, 0, 10)
		logField.font = mdGUI.fonts.code

		// create the popup menu button on the bottom of the console window
		val showMenuAction = MDAction.make(
			mdGUI.images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png", mdGUI.colors.defaultTextForeground)
		).callback {
			this.showPopupMenu()
		}
		showMenuButton = PelnoviaLAF.makeButtonBarButton(showMenuAction)

		val logScroll = JScrollPane(logField)
		val p = JPanel(GridBagLayout())
		p.add(logScroll, GridC.getc(0, 0).wxy(1f, 1f).colspan(7).fillboth())
		p.add(Box.createVerticalStrut(200), GridC.getc(1, 0))
		// Column counter for the bottom row: menu button in 0, glue in 1 taking the spare width so
		// Clear and Save sit at the right, Clear in 2 and Save in 3.
		var x = 0
		p.add(showMenuButton, GridC.getc(x++, 1).insets(2, 12, 2, 4))
		p.add(Box.createHorizontalGlue(), GridC.getc(x++, 1).wx(1f))
		p.add(makeButton(MDAction.make(strings.clear).callback { this.clearLog() }), GridC.getc(x++, 1).insets(2, 4, 2, 4))
		p.add(makeButton(MDAction.make(strings.save).callback { this.saveConsole() }), GridC.getc(x, 1).insets(2, 4, 2, 12))
		contentPane = p

		pack()

		this.addWindowListener(object : WindowAdapter() {
			// Moves the caret to the end when the window first opens so the newest log lines are
			// in view.
			override fun windowOpened(e: WindowEvent) = this@ConsoleWindow.scrollToEnd()
		})

		// add the ability to search
		rootPane.actionMap.put("find-text", FindAction())
		// Binding with WHEN_IN_FOCUSED_WINDOW makes the accelerator-F find shortcut work wherever
		// focus is inside this window.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), "find-text")

		// kick off another thread to handle the actual printing
		val readerThread = Thread(LogReader(), "MD::ConsoleWindow::LogReader")
		// As a daemon the reader does not keep the JVM alive, and minimum priority keeps tailing
		// from competing with the UI.
		readerThread.isDaemon = true
		readerThread.priority = Thread.MIN_PRIORITY
		readerThread.start()
	}

	/**
	 * Target chosen by the menu items for captureString: standard error or the system clipboard.
	 */
	enum class InfoDestination {
		stderr,
		clipboard,
	}

	/**
	 * Builds a new menu on each call so every entry matches current state, then shows it just
	 * below the menu button.
	 */
	private fun showPopupMenu() {
		val popupMenu = JPopupMenu()

		// Get things we may need for menus
		val book = mdGUI.currentBook
		// With no open book these are null; makeFileMenu then returns null for the book-related
		// entries, so they are left out.
		val syncer = book?.syncer
		val syncFolder = syncer?.syncFolder

		//
		// Copy Console Log to Clipboard
		//
		popupMenu.add(MDAction.make(strings.copy_to_clipboard).callback {
			val text = logField.text
			copyToClipboard(text)
		})

		//
		// Files and Folder Menu
		//
		val filesMenu = JMenu(strings.show_files_folders)

		// dataset folder
		makeFileMenu(strings.show_dataset_folder, null, book?.rootFolder, book?.localStorage)?.let {
			filesMenu.add(it)
		}

		// sync folder
		makeFileMenu(strings.show_sync_folder, book?.syncer?.syncFolder?.underlyingPathOrURL, syncFolder = book?.syncer?.syncFolder)?.let {
			filesMenu.add(it)
		}

		// preferences file
		makeFileMenu(strings.show_preferences_file_folder, null, Common.getPreferencesFile())?.let {
			filesMenu.add(it)
		}

		// theme file
		makeFileMenu(strings.show_custom_theme_file_folder, null, ThemeInfo.getCustomThemeFile())?.let {
			filesMenu.add(it)
		}

		// console log file
		makeFileMenu(strings.show_console_file_folder, null, mdGUI.main.logFile)?.let {
			filesMenu.add(it)
		}

		// extensions folder
		makeFileMenu(strings.show_extensions_folder, null, Common.getFeatureModulesDirectory())?.let {
			filesMenu.add(it)
		}

		// AutoBackup folder
		makeFileMenu(strings.show_auto_backup_folder, null, FileUtils.getBackupDir(prefs))?.let {
			filesMenu.add(it)
		}

		// Last Manual Backup file
		makeFileMenu(strings.show_last_manual_backup_folder, prefs.getSetting("backup.last_saved"))?.let {
			filesMenu.add(it)
		}

		//
		// Reports / Diagnostics
		//
		popupMenu.addSeparator()
		popupMenu.add(filesMenu)

		// MD+ Diagnostic reports
		popupMenu.addSeparator()
		popupMenu.add(MDAction.make(strings.copy_mdplus_settings).callback { captureMDPlusInfo(InfoDestination.clipboard) })
		popupMenu.add(MDAction.make(strings.log_mdplus_settings).callback { captureMDPlusInfo(InfoDestination.stderr) })

		// JVM stats
		popupMenu.add(MDAction.make(strings.show_jvm_stats).callback { AppDebug.ALL.log(JVMStats.getJVMStats().toString()) })
		// Only the toggle opposite to the current JVM stats state is offered; with no background
		// thread neither appears.
		mdGUI.main.backgroundThread?.let { bgThread ->
			if (bgThread.isJVMStatsEnabled) {
				popupMenu.add(MDAction.make(strings.jvm_stats_disable).callback { bgThread.enableJVMStats(false) })
			} else {
				popupMenu.add(MDAction.make(strings.jvm_stats_enable).callback { bgThread.enableJVMStats(true) })
			}
		}

		// Sync status + log sync status
		when (syncFolder) {
			// A non-null syncFolder can only come from a non-null syncer, so the else branch can
			// use syncer directly.
			null -> {
				popupMenu.add(MDAction.make("${strings.syncing.labelify}${strings.disabled}").enabled(false))
			}
			else -> {
				popupMenu.addSeparator()
				popupMenu.add(MDAction.make("${strings.syncing.labelify}${strings.enabled}").enabled(false))

				val lastStats = syncer.lastSyncStats
				// Prefers the last completed pass; otherwise uses the pass in progress, whose
				// finished value is null, which adds " so far" to the elapsed time.
				val stats = lastStats ?: syncer.currentSyncStats
				val scanned = stats.scannedTxnFiles.size
				val downloaded = stats.downloadedTxnFiles.size
				val scanErrs = stats.scannedWithErrors.size
				// The error suffix appears only for non-zero counts, for example 12 downloads with
				// 3 scan errors gives "Downloaded: 12 (errors: 3)".
				val downErrs = if (scanErrs > 0) " (errors: $scanErrs)" else ""
				val uploaded = stats.uploadedTxnFiles.size
				val uploadErrs = stats.pushedWithErrors.size
				val upErrs = if (uploadErrs > 0) " (errors: $uploadErrs)" else ""

				// Example label: "Scanned: 40; Downloaded: 12; Uploaded: 2; Elapsed time: 5
				// seconds so far".
				val syncStr = "Scanned: $scanned; " +
				              "Downloaded: ${downloaded}${downErrs}; " +
				              "Uploaded: ${uploaded}${upErrs}; " +
				              "Elapsed time: ${stats.elapsedTimeInSeconds} seconds${if (stats.finished == null) " so far" else ""}"
				popupMenu.add(MDAction.make(syncStr).enabled(false))

				popupMenu.add(MDAction.make(strings.copy_sync_status).callback { captureSyncStatus(InfoDestination.clipboard) })
				popupMenu.add(MDAction.make(strings.log_sync_status).callback { captureSyncStatus(InfoDestination.stderr) })

				// Analyze sync folder
				popupMenu.add(MDAction.make(strings.analyze_sync_folder).callback { analyzeSyncFolder(syncFolder) })

				// Show sync folder
				makeFileMenu(strings.show_sync_folder, book?.syncer?.syncFolder?.underlyingPathOrURL)?.let {
					popupMenu.add(it)
				}

				// utilities
				val syncUtils = JMenu(MDAction.make(strings.utilities))
				popupMenu.add(syncUtils)

				// Only the conversion opposite to this node's current primary role is offered.
				if (syncer.isPrimaryNode)
					syncUtils.add(MDAction.make(strings.convert_file_to_secondary.prependWarning).callback { updatePrimaryStatus(false) })
				else
					syncUtils.add(MDAction.make(strings.convert_file_to_primary.prependWarning).callback { updatePrimaryStatus(true) })

				// The sync folder's display name replaces the {sync_name} placeholder in both
				// warning labels.
				val syncName = mdGUI.resources.getString(syncFolder)
				syncUtils.add(MDAction.make(strings.reset_local_from_sync.prependWarning.replace("{sync_name}", syncName!!)).callback { resetLocalFromSync() })
				syncUtils.add(MDAction.make(strings.reset_synced_from_local.prependWarning.replace("{sync_name}", syncName)).callback { resetSyncFromLocal() })
			}
		}

		//
		// logging categories
		//
		popupMenu.addSeparator()
		popupMenu.add(MDAction.make(strings.logging).enabled(false))
		// One checkbox per known logger, so logging categories can be switched on and off from the
		// console.
		for (logger in AppDebug.allLoggers) {
			popupMenu.add(makeToggleAction(logger))
		}

		// show the menu
		val menuButtonSize = showMenuButton.size
		// A y offset equal to the button height puts the menu directly under the button.
		popupMenu.show(showMenuButton, 0, menuButtonSize.height)
	}

	/**
	 * Runs on the IO dispatcher so a slow folder scan does not block the UI; the result and any
	 * exception are written to the log through the timer's logger.
	 */
	private fun analyzeSyncFolder(syncFolder: SyncFolder) = dispatch(Dispatchers.IO) {
		val timer = AppTimer("Folder Scan", AppDebug.ALL)
		timer.log("Beginning scan of $syncFolder")
		try {
			val info = syncFolder.getPathInfo(null, true, true, true) { false }
			timer.log("finished scan")
			info.writeToLog(timer.logger)
		} catch (e: Exception) {
			timer.logger.log("Error scanning sync folder", e)
		}
	}

	/**
	 * Logs every file with its modification time and then recurses into each subfolder. Each call
	 * catches its own errors, so a failing subfolder is logged while its parent goes on with the
	 * remaining subfolders.
	 */
	private fun scanFolder(syncFolder: SyncFolder, logger: AppLogger) {
		try {
			logger.log("\nFolder: ${syncFolder.underlyingPathOrURL ?: syncFolder}")
			for (filename in syncFolder.listFiles("")) {
				val modified = syncFolder.getModified(filename)
				// A missing modification date is logged as "<unknown>".
				val modifiedStr = modified?.let { logTimeFormat.format(it).trim() } ?: "<unknown>"
				logger.log("$filename\t($modifiedStr)")
			}
			for (subdir in syncFolder.listSubfolders("")) {
				scanFolder(syncFolder.folderForPath(subdir), logger)
			}
		} catch (error: Throwable) {
			logger.log("Error scanning ${syncFolder.underlyingPathOrURL}", error)
		}
	}

	private fun makeToggleAction(logger: AppLogger): JCheckBoxMenuItem {
		val actionLabel = "Log ${logger.friendlyName}"
		// The item starts checked when the logger is enabled, is disabled for loggers that do not
		// allow toggling, and each click flips the logger's state.
		return JCheckBoxMenuItem(MDAction.make(actionLabel)
				.selected(logger.isEnabled)
				.enabled(logger.allowToggling)
				.callback { logger.setEnabled(!logger.isEnabled) }
		).apply { putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true) }
	}

	/**
	 * Recording bytesRead in the shared logPosition means a console window created later skips the
	 * cleared text. Removal errors are ignored.
	 */
	private fun clearLog() {
		logPosition = bytesRead
		try {
			doc.remove(0, doc.length)
		} catch (_: Throwable) {
		}
	}

	/**
	 * Builds a plain-text report of the sync folder, the previous pass's stats when there are any,
	 * and the current pass's stats, then sends it to the destination.
	 */
	private fun captureSyncStatus(destination: InfoDestination) {
		// Diagnostic sync report
		val book = mdGUI.currentBook
		val syncer = book?.syncer
		if (book == null || syncer == null) {
			captureString("No files open", destination)
			return
		}

		val lines = StringBuilder()
		val syncFolder = syncer.syncFolder
		if (syncFolder != null) {
			lines.append("Sync folder: ${syncFolder.underlyingPathOrURL ?: syncFolder}\n")
		}
		val lastStats = syncer.lastSyncStats
		if (lastStats != null) {
			lines.append("Previous sync stats:\n${lastStats.debugString}\n")
		}
		lines.append("Current sync stats:\n${syncer.currentSyncStats.debugString}\n")
		captureString(lines.toString(), destination)
	}

	private fun captureString(string: String, destination: InfoDestination) = when (destination) {
		InfoDestination.clipboard -> copyToClipboard(string)
		InfoDestination.stderr -> System.err.println(string)
	}

	/**
	 * Collects Plaid connection debugging output and account mapping details into an in-memory
	 * UTF-8 buffer and sends the text to the destination.
	 */
	private fun captureMDPlusInfo(destination: InfoDestination) {
		// MD+ Diagnostic reports
		val book = mdGUI.currentBook
		if (book == null) {
			captureString("No files open, so no MD+ debugging information is available", destination)
			return
		}

		// create a print stream writing to a buffer
		val bout = ByteArrayOutputStream()
		// Autoflush is on; the explicit flush below still makes sure everything is in the buffer
		// before it is read.
		val out = PrintStream(bout, true, UTF_8)
		// generate the debugging information
		val connection = PlaidConnection(book, DefaultOnlineUIProxy(mdGUI, book, null))
		connection.printDebuggingInfo(out)
		// generate the account mapping information
		OnlineAccountMapping(book, null).dumpMappingInfo(out)
		// flush the stream to the output buffer
		out.flush()
		// copy data out as a string
		val infoString = bout.toString(UTF_8)
		// close the stream
		out.close()
		captureString(infoString, destination)
	}

	/**
	 * Gives the canonical path only when it differs from the absolute path, for example through a
	 * symbolic link; it gives null when they match or when resolving throws.
	 */
	val File.canonicalPathIfDifferent: String?
		get() = try {
			this.canonicalPath.takeIf { it != this.absolutePath }
		} catch (ignore: Throwable) {
			null
		}

	fun makeFileMenu(title: String, path: String? = null, file: File? = null, syncFolder: SyncFolder? = null): JMenu? {
		val f = file ?: path?.takeIf { !it.startsWith("http") }?.let { File(it) }
		val is_url = f == null
		val fullPath = f?.absolutePath ?: path ?: return null
		if (f != null && !f.exists()) {
			return null
		}
		// Labels may hold a {filename} placeholder, which is replaced with the full path.
		val menu = JMenu(title.replace("{filename}", fullPath))
		menu.add(MDAction.make(fullPath).enabled(false))
		f?.canonicalPathIfDifferent?.let { canPath ->
			menu.add(MDAction.make("canonical: $canPath").enabled(false))
		}
		menu.add(MDAction.make(strings.copy_to_clipboard).callback { copyToClipboard(fullPath) })
		if (f != null && f.exists()) {
			val revealTitle = if (Platform.isMac()) strings.show_in_finder else strings.show_file_location
			menu.add(MDAction.make(revealTitle).callback { mdGUI.main.platformHelper.openDirectory(f) })
		}
		if (is_url) {
			menu.add(MDAction.make(strings.open_in_browser).callback { mdGUI.showInternetURL(path) })
		}
		menu.add(MDAction.make(strings.write_to_console).callback {
			AppDebug.ALL.log("$title: '$fullPath'")
			f?.canonicalPathIfDifferent?.let { canPath -> AppDebug.ALL.log("Canonical path differs: '$canPath'") }
		})
		syncFolder?.let {
			menu.add(MDAction.make(strings.analyze_sync_folder).callback { analyzeSyncFolder(it) })
		}
		return menu
	}

	/**
	 * Copies the whole log file rather than the text area, so text removed with Clear is still
	 * saved.
	 */
	private fun saveConsole() {
		val chooseFile = strings.choose_file
		val filter = FileExtensionFilter(mutableListOf(".txt", ".log"))
		val chooser = mdGUI.getFileChooser(this,
				chooseFile,
				1,
				filter,
				listOf("_save_console_dir", "gen.data_dir")
		)
		chooser.isVisible = true
		val fileName = chooser.file
		val dirName = chooser.directory
		// The chooser leaves the file or directory null when the user cancels.
		if (fileName == null || dirName == null) return

		// Remembering the directory makes the next save open in the same place, since this key is
		// the first one given to the chooser.
		prefs.setSetting("_save_console_dir", dirName)
		val copyTo = File(dirName, fileName).toPath()
		try {
			// An existing file at the target is overwritten; a failed copy is only logged.
			Files.copy(logFile.toPath(), copyTo, StandardCopyOption.REPLACE_EXISTING)
		} catch (e: Exception) {
			AppDebug.ALL.log("Failed to copy console logfile: '$logFile' to '$copyTo' - error: $e", e)
		}
	}

	private fun scrollToEnd() {
		logField.caretPosition = logField.document.length
	}

	private fun scrollToBeginning() {
		logField.caretPosition = 0
	}

	private fun makeButton(callback: MDAction): JButton {
		return JButton(callback).apply { putClientProperty("JButton.buttonType", "roundRect") }
	}

	/**
	 * Showing the console also switches on the debug system property and the DEBUG logger, so more
	 * detail reaches the log.
	 */
	override fun setVisible(vis: Boolean) {
		if (vis) {
			// enable debugging if we're showing the console window
			System.setProperty("pelnovia.debug", "true")
			AppDebug.DEBUG.setEnabled(true)
		}
		super.setVisible(vis)
	}

	/**
	 * Saves the window geometry under "console". Only if the superclass allows closing is the
	 * singleton cleared, and only when it still points to this window.
	 */
	override fun goingAway(): Boolean {
		mdGUI.storeWindowSettings(this, "console")
		val retVal = super.goingAway()
		if (retVal) synchronized(singletonLock) {
			if (sharedInstance === this)
				sharedInstance = null
		}
		return retVal
	}

	override fun goneAway() {
		// Stops the LogReader loop, which then closes the file reader.
		windowIsVisible = false
		super.goneAway()
	}

	private fun addString(str: String) {
		try {
			// Appends at the end of the document so log text stays in file order.
			doc.insertString(doc.length, str, null)
		} catch (e: BadLocationException) {
			AppDebug.ALL.log("ConsoleWindow::addString() ERROR: $e", e)
		}
	}

	/**
	 * Called by LogReader when the log file has shrunk below logPosition. It runs before bytesRead
	 * is set from logPosition, while bytesRead is still 0, so logPosition becomes 0 and reading
	 * starts again from the beginning.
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
	 * Tails the log file: opens it once, then keeps reading whatever has been appended, adds it to
	 * the text area, and pauses between reads.
	 */
	private inner class LogReader : Runnable {
		override fun run() {
			// Each read takes at most 32K characters; with the 75 ms pause that limits display to
			// about 437K characters a second.
			val buf = CharArray(32 * 1024)
			var firstRun = true /* needed to force potential initial scroll to end */
			while (windowIsVisible) {
				// The file is opened only once it exists; until then the loop retries every 5
				// seconds.
				if (file == null) {
					try {
						if (!logFile.exists()) {
							Thread.sleep(5000L) // try again in a moment
							continue
						}
						val fin = FileInputStream(logFile)
						// if the file has shrunk since we started reading, clear the log and reset position
						if (logFile.length() < logPosition) {
							reset()
						}
						// if we have read a little already, skip forward to that position
						if (logPosition > 0L) {
							// Starting the counter at logPosition keeps bytesRead in file-offset
							// terms, so it can be stored back into logPosition later.
							bytesRead = logPosition
							fin.skip(logPosition)
						}
						// The byte skip must land on a character boundary; because bytesRead
						// counts only whole decoded characters, the stored offsets do.
						file = InputStreamReader(fin, UTF_8)
					} catch (e: Exception) {
						AppDebug.ALL.log("Error loading log file: $e", e)
						try {
							Thread.sleep(2000L) // opening the file failed, give it a moment to try again
						} catch (ignore: Throwable) {
						}
						continue
					}
				}
				try {
					val reader = file!!
					val r = reader.read(buf)
					// At the current end of the file the read returns -1, but later reads return
					// new data as the log grows, which is what makes the window tail the file.
					if (r > 0) {
						if (windowIsVisible) {
							val str = String(buf, 0, r)
							addString(str)
							// Counts UTF-8 bytes, not characters, because logPosition is used as a
							// byte skip; for example "é\n" is 2 characters but 3 bytes.
							bytesRead += str.toByteArray(UTF_8).size
						}
					} else {
						// The first time the backlog has been read, the view is scrolled to the
						// end once on the event thread; invokeAndWait waits for that to finish.
						if (firstRun) {
							try {
								SwingUtilities.invokeAndWait { scrollToEnd() }
							} catch (_: InterruptedException) {
							}
						}
						firstRun = false
					}
				} catch (e: Exception) {
					AppDebug.ALL.log("Error reading log file: $e", e)
				} finally {
					try {
						// pause briefly between reads
						Thread.sleep(75L)
					} catch (ignore: Throwable) {
					}
				}
			}
			try {
				// Closes the reader once the window has gone away, ending this thread.
				file?.close()
			} catch (_: Exception) {
			}
		}
	}

	/**
	 * The last search text, positions and direction persist between invocations so repeated Next
	 * or Previous continues from the last match. lastDirection is 0 for Next and 1 for Previous
	 * and also selects the dialog's default button.
	 */
	inner class FindAction : AbstractAction() {
		var lastSearch = ""
		var lastPosn = -1
		var previousEndPosn = -1
		var lastDirection = 0

		override fun actionPerformed(e: ActionEvent?) {
			val p = JPanel(FlowLayout())
			val lbl = JLabel(strings.find___)
			val tf = JTextField(lastSearch, 20)
			p.add(lbl)
			p.add(tf)
			tf.addAncestorListener(object : AncestorListener {
				override fun ancestorAdded(event: AncestorEvent?) {
					// Once the field is on screen it takes focus and selects the previous search
					// so typing replaces it; the listener then removes itself so this happens only
					// once.
					val comp = event?.component as JTextField
					comp.requestFocusInWindow()
					comp.selectAll()
					comp.removeAncestorListener(this)
				}
				override fun ancestorRemoved(event: AncestorEvent?) {}
				override fun ancestorMoved(event: AncestorEvent?) {}
			})
			val searchOptions = arrayOf(strings.next, strings.previous, strings.cancel)
			val defaultDirection = searchOptions[lastDirection]
			val response = JOptionPane.showOptionDialog(this@ConsoleWindow, p, strings.find___,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, searchOptions, defaultDirection)
			var search: String? = null
			var lSwitch = false
			when (response) {
				// 0 is Next and 1 is Previous; Cancel or closing the dialog returns. lSwitch
				// records that the direction changed since the last search.
				0, 1 -> {
					if (response != lastDirection) {
						lSwitch = true
					}
					lastDirection = response
					search = tf.text.trim()
				}
				else -> return
			}
			// A blank search does nothing beyond remembering the chosen direction.
			if (search != null && search != "") {
				val theText = logField.text
				val highlighter = logField.highlighter
				highlighter.removeAllHighlights()
				val pos: Int
				val direction: String
				var startPos: Int
				var endPos: Int
				if (response == 0) {   // search forwards
					direction = "[" + strings.next + "]"
					startPos = 0
					// A repeated search resumes at lastPosn, the end of the previous match; a new
					// search starts from 0. For example in "abab" searching "ab" finds 0, sets
					// lastPosn to 2, and the next Next finds 2.
					if (search == lastSearch) {
						startPos = lastPosn
						if (lSwitch) {
							startPos += search.length + 1
						}
					}
					lastSearch = search
					// The third argument makes the match case-insensitive.
					pos = theText.indexOf(search, startPos, true)
				} else {
					direction = "[" + strings.previous + "]"
					endPos = theText.length - 1
					// Backward search finds the last match starting at or before endPos. In "abab"
					// the first Previous for "ab" starts at 3 and finds 2; previousEndPosn then
					// becomes 1, so the next one finds 0.
					if (search == lastSearch) {
						if (previousEndPosn < 0) previousEndPosn = theText.length - 1
						endPos = Math.max(0, previousEndPosn)
						if (lSwitch) {
							endPos = lastPosn - search.length - 1
						}
					}
					lastSearch = search
					pos = theText.lastIndexOf(search, endPos, true)
				}
				if (pos >= 0) {
					logField.setCaretPosition(pos)
					// The end of the highlight is capped at the text length.
					highlighter.addHighlight(pos, Math.min(pos + search.length, theText.length), DefaultHighlighter.DefaultPainter)
					if (response == 0) {
						lastPosn = pos + search.length
						previousEndPosn = theText.length - 1
					} else {
						lastPosn = pos - search.length
						previousEndPosn = pos - 1
					}
				} else {
					// When nothing is found the positions are reset, so the next search starts
					// again from the start going forward or from the end going backward.
					lastPosn = 0
					previousEndPosn = theText.length - 1
					mdGUI.showInfoMessage(this@ConsoleWindow, "Searching $direction text not found")
				}
			}
		}
	}

	/**
	 * Beeps when no data file is open; otherwise, after confirmation, it changes this node's
	 * primary sync role, which takes effect after a restart.
	 */
	private fun updatePrimaryStatus(newPrimaryStatus: Boolean) {
		val currentAccounts = mdGUI.main.currentAccounts
		if (currentAccounts == null) {
			mdGUI.beep()
			return
		}
		val message = strings.confirm_update_primary_status + "\n" + strings.confirm_action_disclaimer + "\n\n"
		val confirmed = JOptionPane.showConfirmDialog(this, message, strings.generic_confirm,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION
		if (confirmed) {
			currentAccounts.setIsMasterSyncNode(newPrimaryStatus)
			JOptionPane.showMessageDialog(this, strings.please_restart_for_changes)
		}
	}

	/**
	 * After confirmation it asks the syncer to push the local data to the sync folder again; an
	 * error is logged and shown.
	 */
	private fun resetSyncFromLocal() {
		val currentAccounts = mdGUI.main.currentAccounts
		if (currentAccounts == null) {
			mdGUI.beep()
			return
		}
		val syncer = currentAccounts.book.syncer
		if (syncer == null) {
			mdGUI.beep()
			return
		}
		val syncName = mdGUI.resources.getString(syncer.syncFolder)
		// The {sync_name} placeholder in the confirmation text is replaced with the sync folder's
		// display name.
		val message = (strings.confirm_reset_sync_from_local +
				'\n' +
				strings.confirm_action_disclaimer +
				"\n\n").replace("{sync_name}", syncName!!)
		val confirmed = JOptionPane.showConfirmDialog(this, message, strings.generic_confirm,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION
		if (confirmed) {
			try {
				syncer.forceResyncFromLocal()
			} catch (e: java.lang.Exception) {
				AppDebug.ALL.log("Error while resetting and waiting for remote data", e)
				mdGUI.showErrorMessage("Error while setting flag to re-push new sync data", e)
			}
			mdGUI.showInfoMessage(this, "Pelnovia will now push a new set of data to the sync folder")
		}
	}

	private fun resetLocalFromSync() {
		val currentAccounts = mdGUI.main.currentAccounts
		if (currentAccounts == null) {
			mdGUI.beep()
			return
		}
		val syncer = currentAccounts.book.syncer
		if (syncer == null) {
			mdGUI.beep()
			return
		}

		// warn the user
		val syncName = mdGUI.resources.getString(syncer.syncFolder)
		val message = (strings.confirm_reset_local_from_sync +
				'\n' +
				strings.confirm_action_disclaimer +
				"\n\n").replace("{sync_name}", syncName!!)
		val confirmed = JOptionPane.showConfirmDialog(this, message, strings.generic_confirm,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION
		if (confirmed) {

			// The reset runs as a LocalResetter task shown through a TaskIndicator; the captured
			// exception is read after invokeTask returns.
			val taskWin = TaskIndicator(mdGUI, this, true)
			val resetter = LocalResetter(taskWin, syncer)
			taskWin.invokeTask(resetter, mdGUI.strings.reset_local_from_sync)
			val exception = resetter.exception
			if (exception != null) {
				mdGUI.showErrorMessage("Error resetting local data from sync folder. The process may not have completed", exception)
			}
		}
	}

	@Suppress("IncorrectFormatting")
	private inner class LocalResetter constructor(val taskUI: TaskIndicator,
	                                        @Suppress("MemberVisibilityCanBePrivate") val syncer: Syncer
	) : Runnable {

		/**
		 * Holds the failure from run instead of throwing, so the caller can show it after the
		 * task.
		 */
		var exception:Exception? = null

		override fun run() {
			try {
				syncer.resetSyncingAndWaitForRemoteData()
			} catch (e: java.lang.Exception) {
				AppDebug.ALL.log("Error while resetting and waiting for remote data", e)
				exception = e
			}
		}
	}

	/**
	 * Requires an open book with a sync folder and a finished sync pass with at least 200 scanned
	 * change files. It then offers eight cutoff dates stepped back from the first day of the
	 * current month, defaulting to the sixth, and deletes older change files in a task window.
	 */
	private fun beginSyncCleanup() {
		val currentAccounts = mdGUI.currentBook
		if (currentAccounts == null) {
			mdGUI.beep()
			return
		}
		val syncer = currentAccounts.syncer
		if (syncer == null) {
			mdGUI.beep()
			return
		}
		val syncFolder = syncer.syncFolder
		if (syncFolder == null) {
			mdGUI.beep()
			return
		}
		val lastStats = syncer.lastSyncStats
		if (lastStats == null) {
			mdGUI.showErrorMessage("Please try again after the first sync pass has completed")
			return
		}
		if (lastStats.scannedTxnFiles.size < 200) {
			mdGUI.showErrorMessage("There are fewer than 200 synced change files, so it doesn't seem like a sync folder cleanup would be useful")
			return
		}
		val today = DateUtil.firstDayInMonth(DateUtil.today)
		val thresholdIntDates = listOf(
				DateUtil.incrementDate(today, 0, -1, 0),
				DateUtil.incrementDate(today, 0, -2, 0),
				DateUtil.incrementDate(today, 0, -3, 0),
				DateUtil.incrementDate(today, 0, -4, 0),
				DateUtil.incrementDate(today, 0, -5, 0),
				DateUtil.incrementDate(today, 0, -6, 0),
				DateUtil.incrementDate(today, -1, 0, 0),
				DateUtil.incrementDate(today, -2, 0, 0),
		)
		val thresholdDates = thresholdIntDates.map { DateUtil.convertIntDateToLong(it) }
		val message = mdGUI.strings.sync_cleanup_message.replace("{num_files}", lastStats.scannedTxnFiles.size.toString()) +
				"\n\n"
		val selection = JOptionPane.showInputDialog(this, message, mdGUI.strings.sync_cleanup_title,
				JOptionPane.QUESTION_MESSAGE, null, thresholdDates.toTypedArray(), thresholdDates[5]) as? Date ?: return

		val taskWin = TaskIndicator(mdGUI, this, true)
		val cleaner = SyncFolderCleaner(taskWin, syncFolder, lastStats, selection)
		taskWin.invokeTask(cleaner, mdGUI.strings.sync_cleanup_title)
		val exception = cleaner.exception
		if (exception != null) {
			mdGUI.showErrorMessage("Error cleaning up sync folder. The cleaning process may not have completed", exception)
			return
		}
	}

	/**
	 * Deletes scanned change files whose modification time is before midnight at the start of the
	 * threshold date. Checking dates fills the first half of the progress bar and deleting fills
	 * the second, updated every 10 files: with 400 scanned, 200 checked shows 0.25, and 50 of 100
	 * deleted shows 0.75.
	 */
	@Suppress("IncorrectFormatting")
	private inner class SyncFolderCleaner constructor(val taskUI: TaskIndicator,
	                                            val syncFolder: SyncFolder,
	                                            val lastStats: Syncer.SyncStatsMain,
	                                            val thresholdDate: Date) : Runnable {

		var exception: Exception? = null

		override fun run() {
			val numScannedFiles = lastStats.scannedTxnFiles.size
			// Returning early when nothing was scanned also avoids dividing by zero in the
			// progress value.
			if (numScannedFiles <= 0) return
			val thresholdLong = DateUtil.firstMinuteInDay(thresholdDate).time

			val toDelete = mutableListOf<Syncer.TxnFileInfo>()
			var dateCount = 0
			for (scannedTxnFile in lastStats.scannedTxnFiles) {
				try {
					// A file whose modification date is unknown or cannot be read is kept; errors
					// are logged and the scan goes on.
					syncFolder.getModified(scannedTxnFile.remotePath)?.let { fileModifiedDate ->
						if (fileModifiedDate.time < thresholdLong) {
							// the file was modified before our cutoff
							toDelete.add(scannedTxnFile)
						}
					}
				} catch (e: Exception) {
					AppDebug.ALL.log("Unable to get modification date for ${scannedTxnFile.remotePath}: $e")
				}
				dateCount++
				if (dateCount % 10 == 0) {
					taskUI.value = 0.5 * (dateCount.toDouble() / numScannedFiles)
				}
			}

			var deleteCount = 0
			val numToDelete = toDelete.size
			AppDebug.ALL.log("Proceeding to delete $numToDelete files")
			for (fileToDelete in toDelete) {
				try {
					// A failed delete is logged and the rest are still tried.
					syncFolder.delete(fileToDelete.remotePath)
				} catch (e: Exception) {
					AppDebug.ALL.log("Unable to delete ${fileToDelete.remotePath}: $e")
				}
				deleteCount++
				if (deleteCount % 10 == 0) {
					taskUI.value = 0.5 + 0.5 * (deleteCount.toDouble() / numToDelete)
				}
			}
		}
	}

	companion object {

		private val singletonLock = Any()

		/**
		 * Byte offset in the log file where a new console window starts reading; it lives in the
		 * companion, so clearing survives closing and reopening the window.
		 */
		private var logPosition = 0L
		private var sharedInstance: ConsoleWindow? = null

		@JvmStatic
		fun showConsoleWindow(mdGUI: PelnoviaGUI) {
			synchronized(singletonLock) {
				sharedInstance.let { ref ->
					if (null == ref) {
						val window = ConsoleWindow(mdGUI)
						mdGUI.adjustWindow(window, null, Dimension(600, 450), "console", Dimension(1000, 1000))
						// Showing the window goes through the setVisible override, which also
						// turns on debug logging.
						window.isVisible = true
						sharedInstance = window
					} else {
						ref.isVisible = true
					}
				}
			} /* end lock singleton */
		}
	}
}

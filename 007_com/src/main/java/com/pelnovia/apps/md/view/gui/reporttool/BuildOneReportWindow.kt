/*
 * Shows a dialog that wraps a report generator's configuration panel with save and reset buttons
 * and, for a ReportGenerator, a landscape checkbox. When the user saves, the dialog either passes
 * the settings back to a listener or builds the result itself. The constructor lays out the panels
 * and registers a global key dispatcher; while Alt is held, the save action is relabelled and
 * builds the report directly, using the export-mode flag. buildReport sends the generator's output
 * to a graph window or a report window. goneAway removes the dispatcher and calls the generator's
 * goneAway only when there is no listener.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.OKButtonListener
import com.pelnovia.apps.md.view.gui.OKButtonPanel
import com.pelnovia.apps.md.view.gui.SecondaryDialog
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow
import com.pelnovia.awt.AwtUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Frame
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.ItemEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * A non-null listener gets code 0 on save and code 2 on the other handled button, and the dialog
 * then closes; with a null listener, save builds the report here.
 */
class BuildOneReportWindow(mdGUI: PelnoviaGUI,
                           parent: Frame?,
						   val generator: GraphReportGenerator,
						   val listener: OKButtonListener?) :
	SecondaryDialog(mdGUI, parent, generator.name, false),
	OKButtonListener {

	/**
	 * Its callback flips its own selected state; that state is read only when save is pressed
	 * while Alt is held.
	 */
	private val exportModeAction: MDAction
	private val exportModeBox: JCheckBoxMenuItem
	private val saveAction: MDAction
	private val keyHandler: KeyEventDispatcher
	/**
	 * Changed only through setAltState, which keeps the save action's label matching this flag.
	 */
	private var altState = false

	init {
		exportModeAction = MDAction.make(mdGUI.strings.export_data_mode)
			.selected(false)
			.callback { exportModeAction.selected(! exportModeAction.isSelected) }

		// keep the menu open when this item is clicked
		exportModeBox = JCheckBoxMenuItem(exportModeAction).apply { putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true) }

		// With Alt held, the listener is bypassed and the report is built with the export-mode
		// flag; otherwise saveSettings runs with export mode off.
		saveAction = MDAction.make(strings.save).callback {
			if (altState) {
				buildReport(exportModeAction.isSelected)
			} else {
				saveSettings()
			}
		}

		keyHandler = KeyEventDispatcher { evt ->
			if (evt.keyCode == KeyEvent.VK_ALT) {
				// while alt is held down the save button opens the report instead
				setAltState(evt.id == KeyEvent.KEY_PRESSED)
			}
			// Returning false lets the focus manager go on delivering the event, so this
			// dispatcher only observes Alt and never consumes keys.
			false
		}

		val p = JPanel(BorderLayout())
		p.border = EmptyBorder(8, 10, 8, 10)
		val settingsPanel = JPanel(BorderLayout())
		settingsPanel.add(generator.configPanel, BorderLayout.CENTER)
		settingsPanel.border = EmptyBorder(0, 0, 8, 0)
		p.add(settingsPanel, BorderLayout.CENTER)
		val buttonPanel = OKButtonPanel(mdGUI, this, 3)
		buttonPanel.setOKAction(saveAction)
		val resetButton = JButton(mdGUI.strings.reset)
		// Only a ReportGenerator gets the landscape box, and the reset handler is given the box so
		// it can re-read the generator's value after a reset.
		if (generator is ReportGenerator) {
			val landscape = generator.isLandscape
			val layoutBox = JCheckBox(mdGUI.strings.report_landscape, landscape)
			layoutBox.addItemListener { evt -> generator.setLandscape(evt.stateChange == ItemEvent.SELECTED) }
			resetButton.addActionListener { doReset(generator, settingsPanel, layoutBox) }
			buttonPanel.setExtraButtons(arrayOf<JComponent>(resetButton, layoutBox))
		} else {
			resetButton.addActionListener { doReset(generator, settingsPanel, null) }
			buttonPanel.setExtraButtons(arrayOf<JComponent>(resetButton))
		}
		p.add(buttonPanel, BorderLayout.SOUTH)
		contentPane = p
		// The size and location are remembered under these keys, with 600 by 496 as the starting
		// size.
		setRememberSizeLocationKeys("gui.one_graph_rep_size",
			"gui.one_graph_rep_location",
			Dimension(600, 496))

		// This registration is global and stays active after the dialog closes unless goneAway
		// removes it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyHandler)
	}

	private fun setAltState(newValue: Boolean) {
		// Events that would not change the state return early, so the label changes only when the
		// state actually switches.
		if (newValue == altState) return

		altState = newValue
		if (newValue) {
			saveAction.name(strings.open_in_mini_window)
			repaint()
		} else {
			saveAction.name(strings.save)
		}
	}

	private fun doReset(generator: GraphReportGenerator, settingsPanel: JPanel, layout: JCheckBox?) {
		// Passing null is the reset; the panel is then revalidated, and the box is re-read because
		// it does not follow the generator by itself.
		generator.setParameters(null)
		settingsPanel.validate()
		if (layout != null) {
			// The cast holds because the constructor passes a non-null box only when the generator
			// is a ReportGenerator.
			layout.isSelected = (generator as ReportGenerator).isLandscape
		}
	}

	/**
	 * exportMode matters only on the build path; the listener path ignores it.
	 */
	private fun saveSettings(exportMode : Boolean = false) {
		// if the listener is non null it means that we'll just pass back the config settings when they choose the OK button
		// if it's null then it means that the OK button opens the report window
		if (listener != null) {
			listener.buttonPressed(0)
			this.goAway()
		} else {
			buildReport(exportMode)
		}
	}

	override fun getWindowName(): String {
		// get the friendly name
		return generator.name
	}

	override fun goneAway() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyHandler)
		//  if the listener is null then it means that the OK button causes a report window to be opened
		// this means that we're done with the generator so it can be cleaned up
		if (listener == null) {
			generator.goneAway()
		}
	}

	/**
	 * Only codes 0 and 2 are handled, and every other code does nothing; code 2 is passed on to
	 * the listener, if there is one, before the dialog closes.
	 */
	override fun buttonPressed(answerCode: Int) {
		when (answerCode) {
		 	0 -> saveSettings()
			2 -> {
				listener?.buttonPressed(2)
				this.goAway()
			}
        }
	}

	/**
	 * Any exception from setting export mode or from buildIt is shown and logged together with the
	 * generator's name, and no window opens.
	 */
	private fun buildReport(exportMode : Boolean) {
		var grObj: Any? = null
		try {
			if (generator is ReportGenerator) {
				generator.setDataExportMode(exportMode)
			}
			grObj = generator.buildIt()
		} catch (ex: Exception) {
			mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.strings.gen_report_error, ex)
			AppDebug.ALL.log(mdGUI.strings.gen_report_error + " '" + generator.name + "'", ex)
			return
		}
		// A null result shows a message; a GraphSet opens a graph window; a Report is converted
		// first; a Report2 is shown as it is; any other type opens nothing.
		if (grObj == null) {
			mdGUI.showErrorMessage(GraphReportUtil.nullResultMessage(mdGUI, generator))
		} else if (grObj is GraphSet) {
			val graphWin = ShowGraphWindow(mdGUI, AwtUtil.getFrame(this), generator.info)
			graphWin.setGraph(grObj)
			graphWin.setVisible(true)
		} else if (grObj is Report) {
			val reportData = grObj.convertToNewReport()
			val reportWin = ShowReportWindow(mdGUI, AwtUtil.getFrame(this), generator.info, reportData)
			reportWin.setVisible(true)
		} else if (grObj is Report2) {
			val reportData = grObj
			val reportWin = ShowReportWindow(mdGUI, AwtUtil.getFrame(this), generator.info, reportData)
			reportWin.setVisible(true)
		}
	}
}

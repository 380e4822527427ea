/*
 * Shows the controller's entries as a list of checkable rows, with a row of clickable labels above
 * it for select all, select none, the type menus and a mode toggle. layoutViewUI must run once
 * after construction: it builds the labels, then setupTable installs the renderer, row height and
 * mouse listener and asks the controller to load data. Clicks never go through JList selection to
 * tick rows; the mouse listener calls controller.selectRow or selectRowRange instead, and the
 * renderer draws each entry's isSelected as a checkbox. "filterChange" and "selModeChange"
 * property events refresh the mode label's text, and setEnabled cascades to every nested child
 * component.
 */
package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.insetBy
import com.pelnovia.awt.leftSubrect
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.font.TextAttribute
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.text.AttributedCharacterIterator
import java.util.LinkedHashMap
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.math.roundToInt

class AccountSelectListView internal constructor(val controller: AccountSelectList) : JPanel(), PropertyChangeListener {
    private val list = JList<AccountSelectListEntry>()
    private val mdGUI: PelnoviaGUI = controller.mdGUI
    private val clickLabels = ClickLabelListPanel()
    /**
     * typeLabel and exceptTypeLabel are assigned only when more than one type is allowed; their
     * click handlers use !! because a label can only be clicked after addLabel has returned and
     * the field has been set.
     */
    private var typeLabel: JComponent? = null
    private var exceptTypeLabel: JComponent? = null
    /**
     * Stays null when at most one type is allowed, and updateModeLabel then does nothing.
     */
    private var modeAction: MDAction? = null
    /**
     * Tooltip shown instead of the controller's tooltip on a row that is both selected and marked
     * special by the controller.
     */
    private var specialToolTip: String? = null

    init {
        // The model is assigned again in setupTable just before loadData, so both assignments
        // point at the same controller model.
        this.list.model = controller.model
        this.layout = GridBagLayout()
        this.minimumSize = Dimension(200, 88)
    }

    fun layoutViewUI() {
        clickLabels.addLabel(mdGUI.strings.select.getLabelify())

        clickLabels.addLabel(
            MDAction.makeKeyedAction(mdGUI, "all", "list_select_all", object : ActionListener {
                override fun actionPerformed(evt: ActionEvent) {
                    this@AccountSelectListView.controller.selectAll()
                    this@AccountSelectListView.list.requestFocusInWindow()
                }
            })
        )

        clickLabels.addLabel(
            MDAction.makeKeyedAction(mdGUI, "none", "list_select_none", object : ActionListener {
                override fun actionPerformed(evt: ActionEvent) {
                    this@AccountSelectListView.controller.selectNone()
                    this@AccountSelectListView.list.requestFocusInWindow()
                }
            })
        )

        // With allowedTypeCount of 1 or less, only the "select", all and none labels are shown,
        // with no type menus and no mode toggle.
        if (1 < controller.allowedTypeCount) {
            typeLabel = clickLabels.addLabel(
                MDAction.makeKeyedAction(mdGUI, "type", "type_menu_label", object : ActionListener {
                    override fun actionPerformed(evt: ActionEvent) {
                        // The boolean tells the controller which menu to show: true from the type
                        // label, false from the except-type label.
                        this@AccountSelectListView.controller.showTypeMenu(this@AccountSelectListView.typeLabel!!, true)
                        this@AccountSelectListView.list.requestFocusInWindow()
                    }
                }).addIcon(mdGUI.images.getIconWithColor(
                    "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.colors.defaultTextForeground))
            )
            exceptTypeLabel = clickLabels.addLabel(
                MDAction.makeKeyedAction(mdGUI, "except_type", "except_menu_label", object : ActionListener {
                    override fun actionPerformed(evt: ActionEvent) {
                        this@AccountSelectListView.controller.showTypeMenu(this@AccountSelectListView.exceptTypeLabel!!, false)
                        this@AccountSelectListView.list.requestFocusInWindow()
                    }
                }).addIcon(mdGUI.images.getIconWithColor(
                    "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.colors.defaultTextForeground))
            )
        }

        if (1 < controller.allowedTypeCount) {
            clickLabels.addLabel(mdGUI.strings.show.getLabelify())

            // In MODE_TYPE the label gets the by-individual text; in MODE_ACCOUNT or
            // MODE_ALL_ACCOUNTS it gets the by-type text.
            val text = if (AccountSelectListMode.MODE_TYPE == controller.selectionMode) {
                getByIndividualText()
            } else {
                getByTypeText()
            }
            modeAction = MDAction.make(text).command("mode_label").callback({ this.toggleDisplayMode() })
            clickLabels.addLabel(this.modeAction)
        }
        clickLabels.layoutUI()
        add(clickLabels, GridC.getc(0, 0).west())

        setupTable()
        val tableSP = JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        add(tableSP, GridC.getc(0, 1).wxy(1f, 1f).fillboth())
    }

    /**
     * MODE_ACCOUNT switches to MODE_TYPE, and any other mode, including MODE_ALL_ACCOUNTS,
     * switches to MODE_ACCOUNT. The label text is not changed here; it changes only when a
     * "selModeChange" event reaches propertyChange.
     */
    private fun toggleDisplayMode() {
        val mode = controller.selectionMode
        if (AccountSelectListMode.MODE_ACCOUNT == mode) {
            controller.selectionMode = AccountSelectListMode.MODE_TYPE
        } else {
            controller.selectionMode = AccountSelectListMode.MODE_ACCOUNT
        }
        enableTable(true)
        list.requestFocusInWindow()
    }

    /**
     * Component.setEnabled does not reach child components, so enableTable walks the list and the
     * label panel recursively.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enableTable(enabled)
    }

    /**
     * Both event names lead to the same refresh, so a filter change also re-derives the mode label
     * text from the current selection mode.
     */
    override fun propertyChange(event: PropertyChangeEvent) {
        val eventId = event.propertyName
        if ("filterChange" == eventId) {
            updateModeLabel()
        }
        if ("selModeChange" == eventId) {
            updateModeLabel()
        }
    }

    private fun enableTable(enabled: Boolean) {
        recurseEnable(list, enabled)
        recurseEnable(clickLabels, enabled)
    }

    /**
     * Row height is 1.5 times the font height, so a font height of 16 gives 24-pixel rows; the
     * renderer's layout does not set the row height.
     */
    private fun setupTable() {
        list.cellRenderer = SelectCellRenderer()
        val fm = list.getFontMetrics(list.font)
        list.fixedCellHeight = (fm.height * 1.5).roundToInt()
        list.model = controller.model
        list.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        // loadData runs after the model is attached, so the list shows the entries as soon as they
        // load.
        controller.loadData()
        val mouseListener = SelectTableMouseListener()
        list.addMouseListener(mouseListener)
    }

    fun setSpecialDisplayToolTip(toolTip: String?) {
        this.specialToolTip = toolTip
    }

    /**
     * A new label text can change its width, so the label panel is laid out again and this panel
     * is revalidated.
     */
    private fun updateModeLabel() {
        if (modeAction == null) {
            return
        }
        if (AccountSelectListMode.MODE_TYPE == controller.selectionMode) {
            modeAction!!.setNonKeyLabel(getByIndividualText())
        } else {
            modeAction!!.setNonKeyLabel(getByTypeText())
        }
        clickLabels.invalidate()
        clickLabels.layoutUI()
        invalidate()
        revalidate()
    }

    private fun getByIndividualText(): String = mdGUI.strings.selby_acct_both

    private fun getByTypeText(): String = mdGUI.strings.selby_type_both

    /**
     * A single instance draws every row, so each call must reset every property it sets, or the
     * previous row's values remain.
     */
    private inner class SelectCellRenderer
        : JPanel(SelectCellLayout()), ListCellRenderer<AccountSelectListEntry> {
        val checkbox = JCheckBox()
        val label = AccountTreeCellRenderer(mdGUI)
        val colors = mdGUI.colors
        // A bold-weight attribute map that is applied to the label's font for selected special
        // rows.
        private val specialSettings: Map<AttributedCharacterIterator.Attribute, Any>

        init {
            val settings = LinkedHashMap<AttributedCharacterIterator.Attribute, Any>()
            settings[TextAttribute.WEIGHT] = TextAttribute.WEIGHT_BOLD
            specialSettings = settings
            add(checkbox)
            add(label)
        }

        override fun getListCellRendererComponent(
            list: JList<out AccountSelectListEntry>?,
            value: AccountSelectListEntry?,
            row: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component? {
            // A null list or value returns the panel unchanged, still holding whatever the
            // previous row left in it.
            if (list == null) {
                return this
            }
            if (value == null) {
                return this
            }

            isOpaque = true
            checkbox.isOpaque = false
            label.isOpaque = false
            checkbox.isSelected = value.isSelected
            checkbox.isEnabled = list.isEnabled
            // The entry name, indented by its depth in the entry constructor, goes to the label
            // before the account is rendered with a null list.
            label.setNullEntryLabel(value.name)
            label.getListCellRendererComponent(null, value.account, row, isSelected, cellHasFocus)

            this.isEnabled = list.isEnabled

            border = if (cellHasFocus) {
                UIManager.getBorder("Table.focusCellHighlightBorder")
            } else {
                PelnoviaLAF.emptyBorder
            }

            foreground = if (isEnabled) {
                list.foreground
            } else {
                UIManager.getColor("Label.disabledForeground")
            }
            background = if (isSelected) colors.sidebarSelectedBG else colors.listBackground

            // The controller's per-row tooltip is the default; the branch below overrides it only
            // when the row is selected and the list is enabled.
            toolTipText = this@AccountSelectListView.controller.getTooltip(row)

            val special = this@AccountSelectListView.controller.isRowSpecial(row)
            val enabled = list.isEnabled
            // A selected special row gets a bold label and specialToolTip, and any other selected
            // row has no tooltip at all.
            if (isSelected && enabled) {
                if (special) {
                    label.font = font.deriveFont(specialSettings)
                    toolTipText = this@AccountSelectListView.specialToolTip
                } else {
                    toolTipText = null
                }
            }
            validate()
            return this
        }
    } // end of list cell renderer

    private inner class SelectCellLayout : LayoutManager {
        override fun addLayoutComponent(name: String, comp: Component) {
        }

        override fun removeLayoutComponent(comp: Component) {
        }

        /**
         * Only the width matters in practice, because the list's fixed cell height decides the row
         * height.
         */
        override fun preferredLayoutSize(parent: Container): Dimension = Dimension(200, 50)

        override fun minimumLayoutSize(parent: Container): Dimension = this.preferredLayoutSize(parent)

        override fun layoutContainer(parent: Container) {
            // Lays out only SelectCellRenderer parents; any other container is left alone.
            val cell = parent as? SelectCellRenderer ?: return

            // layout the content panel
            val b = parent.getBounds()
            // zero out the X and Y to make later calcs easier
            b.location = Point(0, 0)

            // The checkbox gets a 44-pixel strip at the left of the cell, inset by 10, and the
            // label's bounds come from the whole cell inset by that same 44.
            val checkboxWidth = 44
            val checkbox = cell.checkbox
            checkbox.bounds = leftSubrect(b, checkboxWidth).insetBy(10)
            cell.label.bounds = b.insetBy(checkboxWidth)
        }
    } // end of SelectCellLayout

    /**
     * Holds the anchor row for range selection across presses; it is the only code here that
     * changes which rows are ticked.
     */
    private inner class SelectTableMouseListener : MouseAdapter() {
        /**
         * The last row that was pressed.
         */
        private var lastLeadIndex: Int? = null

        /**
         * Called whenever a mouse button is pressed.
         * @param event the event.
         */
        override fun mousePressed(event: MouseEvent) {
            // maybe not a left mouse button event
            if (!SwingUtilities.isLeftMouseButton(event) || AwtUtil.isPopupTrigger(event)) {
                // Right-button and popup-trigger presses leave every row unchanged.
                return
            }

            if (!list.isEnabled) {
                // not enabled
                return
            }

            val leadIndex = lastLeadIndex
            val rowIndex = list.locationToIndex(event.point)
            // locationToIndex gives -1 on an empty list, and it can give an index that is not in
            // the controller model, so both cases are ignored.
            if (rowIndex < 0 || rowIndex >= controller.model.getSize()) {
                return
            }

            // if the shift key is down then we need to select the row if not already selected
            if (leadIndex != null && AwtUtil.isSelectionExtensionEvent(event)) {
                if (leadIndex >= 0 && rowIndex != leadIndex) {
                    // ensure the range is selected
                    controller.selectRowRange(leadIndex, rowIndex, true)
                }
                return
            }

            // remember the last row number
            lastLeadIndex = rowIndex
            // reverse the value?
            val entry =controller.model.getElementAt(rowIndex)
            controller.selectRow(rowIndex, !entry.isSelected, true)
        }
    }

    companion object {
        /**
         * Sets the flag on the component and then on each descendant, depth first.
         */
        private fun recurseEnable(parent: Component, enabled: Boolean) {
            parent.isEnabled = enabled
            if (parent is Container) {
                for (child in parent.components) {
                    recurseEnable(child, enabled)
                }
            }
        }
    }
}
// end of the AccountSelectListView class

/*
 * Shows a register's transactions as a virtually scrolled list: the inner Renderer paints
 * transaction row groups straight from listModel starting at firstVisibleIndex, and a vertical
 * scroll bar mirrors that index. positionChanged is the one step that clamps the top index, pushes
 * it into the scroll bar, repositions the register's editors and repaints; model changes,
 * scrolling, key moves and resizes all end there. numVisibleRows, computed by the renderer from
 * its height and any on-screen editor, bounds every scrolling calculation. The mouse and key
 * listener turns clicks and arrow keys into selection and editing calls on reg. A drop target
 * attaches dropped files to the transaction under the pointer or imports them into the enclosing
 * register account.
 */
package com.pelnovia.apps.md.view.gui.txnreg

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.MediaType
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getFileExtension
import com.pelnovia.apps.md.view.gui.AccountDetailPanel
import com.pelnovia.apps.md.view.gui.DropTargetDelegate
import com.pelnovia.apps.md.view.gui.GenericDropTargetListener
import com.pelnovia.apps.md.view.gui.ImportFileTransferHandler
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.RegTxnListModel
import com.pelnovia.apps.md.view.gui.TxnWrapper
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.TIKScrollBarUI
import com.pelnovia.util.UiUtil

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Stroke
import java.awt.event.ActionEvent
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollBar
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.ToolTipManager
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

import kotlin.jvm.JvmOverloads
import kotlin.jvm.functions.Function2

/**
 * The panel has a null layout manager, so the GridC constraints passed to add in init have no
 * effect and doLayout places the renderer and scroll bar by hand. As MDScrollable its scrollUnits
 * and scrollBlocks move the top index, and as DropTargetDelegate it answers for files dragged over
 * the renderer.
 */
class TxnRegisterList(val reg: TxnRegister, listModel: RegTxnListModel) : JPanel(null), MDScrollable, DropTargetDelegate {
    /**
     * Meant to be replaced through setNewModel, which moves the list data listener across before
     * assigning; setting this property directly skips that move.
     */
    var listModel: RegTxnListModel = listModel
        set(newModel: RegTxnListModel) {
            field = newModel
        }

    /**
     * Orientation 1 is JScrollBar.VERTICAL. Its value is the top transaction's index and its
     * maximum the transaction count, both set in positionChanged. updateUI runs from the
     * JScrollBar constructor and on each look-and-feel change, so the custom UI and background are
     * reapplied every time.
     */
    val scrollBar: JScrollBar = object : JScrollBar(1, 0, 0, 0, 0) {
        public override fun updateUI() {
            setUI(TIKScrollBarUI())
            setBackground(MDColors.getSingleton().defaultBackground)
        }
    }
    private val txnListRenderer = Renderer()
    /**
     * Model index of the transaction drawn in the top row; positionChanged keeps it between 0 and
     * size - numVisibleRows + 1, but several methods write it first and rely on that call to clamp
     * it.
     */
    private var firstVisibleIndex = 0
    /**
     * Last pointer position from mouse moves, drags or drag-over; used to find the transaction for
     * drops and for the Alt info overlay.
     */
    private var lastMousePoint: Point? = null
    /**
     * True while Alt is held over the list; makes the renderer draw the pointed transaction's info
     * on top of the other rows.
     */
    private var showTxnInfo = false
    private val listDataListener: ListDataListener?
    var debug: Boolean = false
    /**
     * Transaction under the pointer at the last mouse move, handed to txnTooltipCallback; cleared
     * when the pointer leaves.
     */
    private var lastPointedTransaction: AbstractTxn? = null
    private val dropTargetListener: GenericDropTargetListener<TxnRegisterList>
    /**
     * Transaction under a file drag; the renderer paints it with the drag background and a dashed
     * border.
     */
    internal var dragAwareTxn: AbstractTxn? = null
    /**
     * When set, supplies the renderer's tooltip text from the pointed transaction and the mouse
     * event.
     */
    var txnTooltipCallback: Function2<AbstractTxn?, MouseEvent, String>? = null

    init {
        isOpaque = true
        setBackground(reg.mdGUI.getColors().defaultBackground)
        add(txnListRenderer, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth())
        add(scrollBar, GridC.getc(1, 0).wxy(0.0f, 1.0f).fillboth())
        // This listener closes a loop with positionChanged: that method calls setValues, which
        // fires this listener, which copies the value back into firstVisibleIndex. Dragging the
        // thumb therefore moves the list without positionChanged running.
        scrollBar.addAdjustmentListener(object : AdjustmentListener {
            override fun adjustmentValueChanged(evt: AdjustmentEvent) {
                firstVisibleIndex = evt.getValue()
                reg.positionEditors()
                txnListRenderer.repaint()
            }
        })
        // One listener object takes mouse, motion, focus and key events; focus and keys are
        // watched on both the panel and the renderer since either may own focus.
        val evtListener = RegMouseListener()
        txnListRenderer.addMouseListener(evtListener)
        txnListRenderer.addMouseMotionListener(evtListener)
        txnListRenderer.addFocusListener(evtListener)
        addFocusListener(evtListener)
        txnListRenderer.addKeyListener(evtListener)
        addKeyListener(evtListener)
        MDScrollUtil.addScrolling(this)
        setRequestFocusEnabled(true)
        // Drops land on the renderer, which covers the visible rows, and reach this object through
        // its DropTargetDelegate methods.
        dropTargetListener = GenericDropTargetListener<TxnRegisterList>(this)
        txnListRenderer.setDropTarget(dropTargetListener.getDropTarget())
        // Every change to the model re-clamps the top index and scroll bar to the new size without
        // jumping to the end.
        listDataListener = object : ListDataListener {
            override fun contentsChanged(evt: ListDataEvent) {
                positionChanged(false)
            }

            override fun intervalAdded(evt: ListDataEvent) {
                positionChanged(false)
            }

            override fun intervalRemoved(evt: ListDataEvent) {
                positionChanged(false)
            }
        }
        // Runs only after listDataListener has been assigned, since setNewModel hands that field
        // to the model.
        setNewModel(this.listModel)
        // Keeps focus on the list rather than the scroll bar so arrow keys reach the key
        // listeners.
        scrollBar.setFocusable(false)
    }

    /**
     * JPanel's constructor calls updateUI before this class's properties are assigned, so reg can
     * still be null on that first call despite its non-null type; the check skips
     * preferencesUpdated then.
     */
    override fun updateUI() {
        super.updateUI()
        setFocusable(true)
        setRequestFocusEnabled(true)
        if (reg != null) {
            preferencesUpdated()
        }
    }

    fun preferencesUpdated() {
        reg.getRegisterType().preferencesUpdated()
    }

    /**
     * The scroll bar gets its preferred width at the right edge and the renderer the rest.
     * Example: a 600×400 panel with a 15 px bar puts the bar at x = 585 and gives the renderer
     * 585×400, whose setBounds then recomputes the row count.
     */
    override fun doLayout() {
        super.doLayout()
        val d = getSize()
        val scrollSz = scrollBar.getPreferredSize()
        scrollBar.setBounds(d.width - scrollSz.width, 0, scrollSz.width, d.height)
        txnListRenderer.setBounds(0, 0, d.width - scrollSz.width, d.height)
        reg.positionEditors()
    }

    /**
     * A block is a page of numVisibleRows; the sum may run past either end and is clamped in
     * positionChanged.
     */
    override fun scrollBlocks(numBlocks: Int) {
        firstVisibleIndex += numBlocks * txnListRenderer.numVisibleRows
        positionChanged(false)
    }

    override fun scrollUnits(numUnits: Int) {
        firstVisibleIndex += numUnits
        positionChanged(false)
    }

    /**
     * The renderer, not the panel, is returned as the component that scrolls.
     */
    override fun getComponent(): Component {
        return txnListRenderer
    }

    /**
     * Maps screen ends to sort ends: in an ascending sort the bottom holds the largest values and
     * is reported as "max". When the whole list fits, both ends are reached and "max" wins because
     * it is checked first. Returns null when scrolled in between; setPosition reads these strings
     * back.
     */
    fun getLogicalPosition(): String? {
        if (if (reg.getRegisterInfo().sortID.isAscending()) isAtBottom() else isAtTop()) {
            return "max"
        }
        if (if (reg.getRegisterInfo().sortID.isAscending()) isAtTop() else isAtBottom()) {
            return "min"
        }
        return null
    }

    /**
     * Example: 50 transactions, 20 visible rows and top index 31 give 31 + 20 = 51 ≥ 50, so true.
     */
    fun isAtBottom(): Boolean {
        return firstVisibleIndex + txnListRenderer.numVisibleRows >= listModel.getSize()
    }

    fun isAtTop(): Boolean {
        return firstVisibleIndex <= 0
    }

    /**
     * Moves the listener off the old model before swapping, so only the current model triggers
     * positionChanged.
     */
    fun setNewModel(newModel: RegTxnListModel) {
        listModel.removeListDataListener(listDataListener)
        listModel = newModel
        newModel.addListDataListener(listDataListener)
    }

    /**
     * The top index is capped at size - numVisibleRows + 1, or set to that cap when scrolling to
     * the end, and floored at 0. Example: 50 transactions and 20 rows give a cap of 31; 10
     * transactions give -9, which the floor turns into 0. The scroll bar then gets value = top
     * index, extent = min(size, rows) and range 0..size.
     */
    fun positionChanged(scrollToEnd: Boolean) {
        if (scrollToEnd) {
            firstVisibleIndex = listModel.getSize() - txnListRenderer.numVisibleRows + 1
        } else {
            firstVisibleIndex = Math.min(
                firstVisibleIndex, listModel.getSize() - txnListRenderer.numVisibleRows + 1
            )
        }
        if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0
        }
        val newExtent = Math.min(listModel.getSize(), txnListRenderer.numVisibleRows)
        val newMax = listModel.getSize()
        scrollBar.setValues(firstVisibleIndex, newExtent, 0, newMax)
        reg.positionEditors()
        txnListRenderer.repaint()
    }

    /**
     * The row count depends on rows per transaction, so it is recomputed first; the page step is
     * one less than the visible rows so a page keeps one row of overlap, and it is left unchanged
     * when only one row fits.
     */
    fun rowsPerTxnChanged() {
        txnListRenderer.calcNumVisibleRows()
        if (txnListRenderer.numVisibleRows > 1) {
            scrollBar.setBlockIncrement(txnListRenderer.numVisibleRows - 1)
        }
        positionChanged(false)
    }

    /**
     * Fills rect with where the editor for txn belongs and returns whether that spot is on screen.
     * Transactions above the top row, or whose top edge is below the panel, get y = -300 and
     * false. Only the top edge is compared with the height, so an editor starting on the last row
     * counts as visible. Example: row height 18, 2 rows per transaction, index 12 with top 10
     * gives y = 2 × 36 = 72. The height is the editor's own, or one row group when editor is null.
     */
    fun getEditorBounds(txn: AbstractTxn?, editor: RegTxnEditor?, rect: Rectangle): Boolean {
        if (txn == null) {
            return false
        }
        var givenTxnIndex = listModel.getTxnIndex(txn)
        if (givenTxnIndex < 0) {
            return false
        }
        if (givenTxnIndex < firstVisibleIndex) {
            rect.x = 0
            rect.y = -300
            rect.width = txnListRenderer.getWidth()
            rect.height = if (editor == null) reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn() else editor.getEditorHeight()
            return false
        }
        val rowHeight = reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn()
        givenTxnIndex -= firstVisibleIndex
        val editorY = givenTxnIndex * rowHeight
        if (editorY <= getHeight()) {
            rect.x = 0
            rect.y = editorY
            rect.width = txnListRenderer.getWidth()
            rect.height = if (editor == null) reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn() else editor.getEditorHeight()
            return true
        }
        rect.x = 0
        rect.y = -300
        rect.width = txnListRenderer.getWidth()
        rect.height = if (editor == null) reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn() else editor.getEditorHeight()
        return false
    }

    /**
     * Adds the editor to the renderer when its slot is on screen, otherwise removes every child of
     * the renderer. The row count is recomputed afterwards because calcNumVisibleRows subtracts
     * the rows an on-screen editor takes.
     */
    fun placeEditor(editor: RegTxnEditor, txn: AbstractTxn?): Boolean {
        val editR = Rectangle(0, 0, 0, 0)
        val shouldBeVisible = getEditorBounds(txn, editor, editR)
        if (shouldBeVisible == false) {
            txnListRenderer.removeAll()
        } else {
            if (!txnListRenderer.isAncestorOf(editor as Component)) {
                txnListRenderer.add(editor as Component)
            }

            editor.setBounds(editR)
        }
        txnListRenderer.calcNumVisibleRows()
        txnListRenderer.validate()
        return shouldBeVisible
    }

    /**
     * Converts a y coordinate into a model index in whole row groups, treating every row above the
     * point as standard height. Example: row height 18, 2 rows per transaction, y = 100 and top 10
     * give 100 / 36 = 2, so index 12. Null points and indices outside the model give null.
     */
    fun getTxnAtPoint(p: Point?): AbstractTxn? {
        if (p == null || firstVisibleIndex < 0) {
            return null
        }
        val registerHeight = reg.getRegisterInfo().rowHeight
        val rowHeight = registerHeight * reg.getRowsPerTxn()
        val rowIndex = p.y / rowHeight + firstVisibleIndex
        if (rowIndex < 0 || rowIndex >= listModel.getSize()) {
            return null
        }
        return listModel.getTxnAt(rowIndex)
    }

    /**
     * Scans from afterIdx itself, floored at 0, for the first new transaction and tries to select
     * it. If the register refuses that selection the scan stops with false instead of trying later
     * ones; if none is found the selection is cleared.
     */
    @Synchronized
    fun selectNextNewTxn(afterIdx: Int): Boolean {
        var i = Math.max(0, afterIdx)
        val size = listModel.getSize()
        while (i < size) {
            val txn = listModel.getTxnAt(i)
            if (txn.isNew()) {
                if (reg.setSelectedTransaction(txn, true)) {
                    ensureIndexIsVisible(i, false)
                    return true
                }
                return false
            }
            i += 1
        }
        reg.setSelectedTransaction(null)
        return false
    }

    /**
     * Copies the model's transactions in its iteration order into a new list the caller may change
     * without touching the model.
     */
    fun getTxns(): MutableList<AbstractTxn> {
        val txns = ArrayList<AbstractTxn>()
        for (txn in listModel) {
            txns.add(txn)
        }
        return txns
    }

    /**
     * Scrolls only when needed. An index above the top becomes the top row; an index in the last
     * visible row or below makes the list scroll so it lands in the last row. Example: 20 rows,
     * top 0, index 25 gives 25 - 20 + 1 = 6 as the new top, putting it in row 19. Negative
     * indices, as for transactions missing from the model, return before focus is requested.
     */
    @Synchronized
    private fun ensureIndexIsVisible(idx: Int, requestFocusIfPresent: Boolean = false) {
        var idx = idx
        if (idx < 0) {
            return
        }
        if (idx < firstVisibleIndex) {
            firstVisibleIndex = idx
            positionChanged(false)
        } else if (idx > firstVisibleIndex + txnListRenderer.numVisibleRows - 2) {
            idx = Math.max(0, Math.min(listModel.getSize() - 1, idx - txnListRenderer.numVisibleRows + 1))
            firstVisibleIndex = idx
            positionChanged(false)
        }
        if (requestFocusIfPresent) {
            requestFocus()
        }
    }

    @Synchronized
    fun scrollToBottom() {
        // Passing true makes positionChanged set the top index to its cap rather than keep the
        // current one.
        positionChanged(true)
    }

    @Synchronized
    fun scrollToTop() {
        firstVisibleIndex = 0
        positionChanged(false)
    }

    /**
     * Min and max name ends of the sort order, not of the screen, so the direction flips for
     * descending sorts.
     */
    @Synchronized
    fun scrollToMin() {
        if (reg.getRegisterInfo().sortID.isAscending()) {
            scrollToTop()
        } else {
            scrollToBottom()
        }
    }

    @Synchronized
    fun scrollToMax() {
        if (reg.getRegisterInfo().sortID.isAscending()) {
            scrollToBottom()
        } else {
            scrollToTop()
        }
    }

    /**
     * Does nothing when a transaction dated today is already on screen. Otherwise it finds the
     * first contiguous run of today's transactions; if a date past today in sort order comes
     * first, that single transaction stands in for the run. The run's middle is centred, with the
     * top index at most the run's first index and at least 0. Example: run 40..44 with 20 rows
     * gives (40 + 44) / 2 - 10 = 32.
     */
    @Synchronized
    fun scrollToToday() {
        val today = DateUtil.getStrippedDateInt()
        val firstVisibleIdx = firstVisibleIndex
        // Last index actually on screen, capped at the final transaction for short lists.
        val lastVisibleIdx = Math.min(
            listModel.getSize() - 1, firstVisibleIdx + txnListRenderer.numVisibleRows - 1
        )
        var i = firstVisibleIdx
        while (i <= lastVisibleIdx) {
            val txn = listModel.getTxnAt(i)
            if (txn.getDateInt() == today) {
                return
            }
            i += 1
        }
        val ascending = reg.getRegisterInfo().sortID.isAscending()
        var firstTodayIdx = -1
        var lastTodayIdx = -1
        val size = listModel.getSize()
        for (i1 in 0..<size) {
            val txn = listModel.getTxnAt(i1)
            val txnDate = txn.getDateInt()
            if (txnDate == today) {
                if (firstTodayIdx < 0) {
                    firstTodayIdx = i1
                }
                lastTodayIdx = i1
            } else {
                // Stops at the first different date after the run starts, so only the first run
                // counts.
                if (firstTodayIdx >= 0) {
                    break
                }
                // Dates are compared as ints; reaching one past today in the sort direction means
                // no transaction from today lies before it.
                if (ascending && txnDate > today || !ascending && txnDate < today) {
                    firstTodayIdx = i1
                    lastTodayIdx = i1
                    break
                }
            }
        }
        if (firstTodayIdx >= 0) {
            firstVisibleIndex = Math.max(
                0,
                Math.min(firstTodayIdx, (firstTodayIdx + lastTodayIdx) / 2 - txnListRenderer.numVisibleRows / 2)
            )
            positionChanged(false)
        }
    }

    /**
     * Accepts the strings getLogicalPosition produces, the literal ends "top" and "bottom", or a
     * top index as a decimal number. A number is applied only if it lies inside the model and the
     * register type allows restoring the scroll position; unparsable text is ignored.
     */
    fun setPosition(position: String) {
        if ("max" == position) {
            scrollToMax()
            return
        } else if ("min" == position) {
            scrollToMin()
            return
        } else if ("bottom" == position) {
            scrollToBottom()
            return
        } else if ("top" == position) {
            scrollToTop()
            return
        }
        try {
            val first = Integer.parseInt(position)
            if ((first >= 0) && (first < listModel.getSize())) {
                if (reg.getRegisterType().restoreScrollPosition()) {
                    firstVisibleIndex = first
                    positionChanged(false)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Re-sorts while keeping the transaction being edited in view, but only if it was in the
     * window before the sort; that check also lets through one index past the last visible row.
     * After sorting, the top index moves just far enough to show it again, as the top row or the
     * last row.
     */
    @Synchronized
    fun sortFieldUpdated() {
        var eTxn = reg.getEditingTxn()
        // we won't keep the txn we are editing if it isn't visible
        if (eTxn != null) {
            val idx = listModel.getTxnIndex(eTxn)
            if (((idx < firstVisibleIndex) ||
                        (idx > firstVisibleIndex + txnListRenderer.numVisibleRows))
            ) {
                eTxn = null
            }
        }
        val sortOrder = reg.getRegisterInfo().getSortID()
        listModel.sortTransactions(sortOrder)
        if (eTxn != null) {
            val idx = listModel.getTxnIndex(eTxn)
            // An index of -1 here sets the top to -1, which positionChanged floors at 0.
            if (idx < firstVisibleIndex) {
                firstVisibleIndex = idx
            } else if (idx >= firstVisibleIndex + txnListRenderer.numVisibleRows) {
                firstVisibleIndex = Math.max(0, idx - txnListRenderer.numVisibleRows + 1)
            }
        }
        positionChanged(false)
        repaint()
    }

    /**
     * Moves one transaction up from the first selected one, or from the edited one when nothing is
     * selected. While editing, the selection stays put and editing moves to the new transaction
     * instead; otherwise the selection moves. The list scrolls only if the new index is above the
     * top row.
     */
    private fun keyboardUpPressed() {
        reg.updateFocusIdx(reg.getTxnEditor())
        val txns = reg.getSelectedTxns()
        var txn = if (txns == null || txns.size <= 0) null else txns[0]
        if (txn == null) {
            txn = reg.getEditingTxn()
        }
        val selectedTxn = txn
        val editing = (selectedTxn != null) && (selectedTxn == reg.getEditingTxn())
        if (selectedTxn != null) {
            val idx = listModel.getTxnIndex(selectedTxn)
            if ((idx > 0) && (idx - 1 < listModel.getSize())) {
                val newTxn = listModel.getTxnAt(idx - 1)
                if (!editing) {
                    reg.setSelectedTransaction(newTxn)
                }
                reg.setLastSelectedTxn(newTxn)
                if (firstVisibleIndex > idx - 1) {
                    firstVisibleIndex = idx - 1
                }
                if (editing) {
                    reg.beginEditing(newTxn)
                }
                positionChanged(false)
            }
        }
    }

    /**
     * Same move downward. The focus owner is captured before beginEditing so that, if it sat
     * inside this list, focus can later be moved on the event thread to the first component of its
     * focus traversal policy.
     */
    private fun keyboardDownPressed() {
        reg.updateFocusIdx(reg.getTxnEditor())
        val txns = reg.getSelectedTxns()
        val selectedTxn = if (txns == null || txns.size <= 0) reg.getEditingTxn() else txns[0]
        val editing = (selectedTxn != null) && (selectedTxn == reg.getEditingTxn())
        if (selectedTxn != null) {
            val idx = listModel.getTxnIndex(selectedTxn)
            val fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
            if ((idx >= 0) && (idx + 1 < listModel.getSize())) {
                val newTxn = listModel.getTxnAt(idx + 1)
                if (!editing) {
                    reg.setSelectedTransaction(newTxn)
                }
                reg.setLastSelectedTxn(newTxn)
                // Advances the top until the moved-from index sits above the last two rows.
                // Example: 20 rows, top 0, idx 18: 0 + 18 ≤ 18 makes the top 1, then 19 ≤ 18
                // fails, leaving the new transaction 19 in row 18.
                while (firstVisibleIndex + txnListRenderer.numVisibleRows - 2 <= idx) {
                    firstVisibleIndex += 1
                }
                if (editing) {
                    reg.beginEditing(newTxn)
                    if (fc != null && this != fc && isAncestorOf(fc)) {
                        SwingUtilities.invokeLater(FocusRunner(fc))
                    }
                }
                positionChanged(false)
            }
        }
    }

    /**
     * Shift+Up grows or shrinks a range anchored at the last selected transaction. If the one
     * above is already selected the range is shrinking, so the anchor itself is deselected;
     * otherwise the one above is added. Either way the anchor moves up one.
     */
    fun handleShiftUpAction() {
        if (reg.getLastSelectedTxn() == null) {
            return
        }
        val lastIdx = listModel.getTxnIndex(reg.getLastSelectedTxn())
        if (lastIdx <= 0) {
            return
        }
        val txn = listModel.getTxnAt(lastIdx - 1)
        if (txn != null) {
            if (reg.selectedTxns.containsKey(txn)) {
                reg.removeFromSelectedTransactions(reg.getLastSelectedTxn())
            } else {
                reg.addToSelectedTransactions(txn)
            }
            ensureIndexIsVisible(lastIdx - 1, false)
            reg.setLastSelectedTxn(txn)
            repaint()
        }
    }

    /**
     * The downward counterpart of handleShiftUpAction, stopping at the last transaction.
     */
    fun handleShiftDownAction() {
        if (reg.getLastSelectedTxn() == null) {
            return
        }
        val lastIdx = listModel.getTxnIndex(reg.getLastSelectedTxn())
        if (lastIdx < 0 || lastIdx + 1 >= listModel.getSize()) {
            return
        }
        val txn = listModel.getTxnAt(lastIdx + 1)
        if (txn != null) {
            if (reg.selectedTxns.containsKey(txn)) {
                reg.removeFromSelectedTransactions(reg.getLastSelectedTxn())
            } else {
                reg.addToSelectedTransactions(txn)
            }
            reg.setLastSelectedTxn(txn)
            ensureIndexIsVisible(lastIdx + 1, false)
            repaint()
        }
    }

    /**
     * Moves the selection when a current transaction is in the list and the accelerator modifier
     * is not held; otherwise it only scrolls the view by one row.
     */
    fun handleUpAction(evt: ActionEvent) {
        val txns = reg.getSelectedTxns()
        val selectedTxn = if ((txns == null) || (txns.size <= 0)) reg.getEditingTxn() else txns[0]
        val txnIdx = if (selectedTxn == null) -1 else listModel.getTxnIndex(selectedTxn)
        if (txnIdx >= 0 && (evt.getModifiers() and PelnoviaGUI.ACCELERATOR_MASK) == 0) {
            keyboardUpPressed()
        } else {
            scrollUnits(-1)
        }
    }

    fun handleDownAction(evt: ActionEvent) {
        val txns = reg.getSelectedTxns()
        val selectedTxn = if ((txns == null) || (txns.size <= 0)) reg.getEditingTxn() else txns[0]
        val txnIdx = if (selectedTxn == null) -1 else listModel.getTxnIndex(selectedTxn)
        if (txnIdx >= 0 && (evt.getModifiers() and PelnoviaGUI.ACCELERATOR_MASK) == 0) keyboardDownPressed() else scrollUnits(
            1
        )
    }

    /**
     * A file is accepted only while the pointer is over a transaction and its extension maps to
     * the document or image media type.
     */
    override fun isAcceptableFile(f: File): Boolean {
        val txn = getTxnAtPoint(lastMousePoint) ?: return false
        val extension = StringUtils.getExtensionFromFilename(f.getName())
        val givenFileMediaType = MediaType.withExtension(extension)
        return givenFileMediaType == MediaType.DOCUMENT || givenFileMediaType == MediaType.IMAGE
    }

    /**
     * Over a transaction, any file with an importable extension prompts for import, attach or
     * cancel. showOptionDialog returns the chosen index, so import is YES_OPTION (0), attach
     * NO_OPTION (1), cancel 2, or CLOSED_OPTION (-1) if dismissed. Attach falls through to the
     * attaching code; the others return here, import after scheduling importFiles. With no
     * transaction under the pointer, every file is imported into the enclosing register account.
     */
    override fun droppedFiles(attachmentFiles: List<File>) {
        val txn = getTxnAtPoint(lastMousePoint)
        if (txn != null) {
            val anyDraggable = attachmentFiles.any { file -> ImportFileTransferHandler.DRAGGABLE_EXTENSIONS.contains(file.getName().getFileExtension()?.lowercase(Locale.ROOT)) }
            if (anyDraggable) {
                val strings = reg.mdGUI.getStrings()
                val options = arrayOf<String?>(strings._import, strings.attach, strings.cancel)
                val choice = JOptionPane.showOptionDialog(
                    this, strings.import_or_attach_files, strings.question, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]
                )
                if (choice != JOptionPane.NO_OPTION) {
                    dragExited()
                    if (choice == JOptionPane.YES_OPTION) {
                        SwingUtilities.invokeLater(object : Runnable {
                            override fun run() {
                                reg.mdGUI.importFiles(attachmentFiles, getContextRegisterAccount())
                            }
                        })
                    }
                    return
                }
            }
        }
        if (txn != null) {
            // Off the event thread, attaches each file under a key made unique by a random UUID,
            // then marks the transaction modified; done runs back on the event thread and clears
            // the drag highlight.
            object : SwingWorker<Void?, Void?>() {
                override fun doInBackground(): Void? {
                    for (attachmentFile in attachmentFiles) {
                        txn.setAttachmentTag("reg_attach_" + UUID.randomUUID(), attachmentFile)
                    }
                    val currentBook = reg.mdGUI.getCurrentBook()
                    currentBook!!.getTransactionSet().txnModified(txn)
                    return null
                }

                override fun done() {
                    this@TxnRegisterList.dragAwareTxn = null
                }
            }.execute()
        } else {
            SwingUtilities.invokeLater(object : Runnable {
                override fun run() {
                    reg.mdGUI.importFiles(attachmentFiles, getContextRegisterAccount())
                }
            })
        }
    }

    /**
     * Walks up the parent chain and returns the account of the nearest AccountDetailPanel whose
     * account is a register account, passing over panels whose account is not; null when none is
     * found.
     */
    private fun getContextRegisterAccount(): Account? {
        var comp: Container? = this
        while (comp != null) {
            if (comp is AccountDetailPanel) {
                val account = comp.getAccount()
                if (account.isRegisterAccount()) {
                    return account
                }
            }
            comp = comp.getParent()
        }
        return null
    }

    override fun dragEntered() {
    }

    override fun dragExited() {
        dragAwareTxn = null
        repaint()
    }

    /**
     * Tracks the pointer during a drag so the row under it is highlighted and the drop later uses
     * the same row.
     */
    override fun dragOver(location: Point?) {
        lastMousePoint = location
        dragAwareTxn = getTxnAtPoint(lastMousePoint)
        repaint()
    }

    /**
     * JvmOverloads gives Java callers a one-argument form with requestFocus false. A transaction
     * missing from the model yields a negative index, which does nothing.
     */
    @JvmOverloads
    fun ensureTxnIsVisible(txn: AbstractTxn?, requestFocus: Boolean = false) {
        ensureIndexIsVisible(listModel.getTxnIndex(txn), requestFocus)
    }

    /**
     * Returns null for a null transaction, one missing from the model, or the last one.
     */
    fun getNextTxnAfter(txn: AbstractTxn?): AbstractTxn? {
        if (txn == null) {
            return null
        }
        var index = listModel.getTxnIndex(txn)
        if (index < 0) {
            return null
        }
        index += 1
        if (index >= listModel.getSize()) {
            return null
        }
        return listModel.getTxnAt(index)
    }

    fun getTxnIndex(txn: AbstractTxn?): Int {
        return listModel.getTxnIndex(txn)
    }

    fun goneAway() {
        // Detaches the list data listener so later model changes no longer reposition this list.
        listModel.removeListDataListener(listDataListener)
    }

    /**
     * Runs on the event thread to move focus into a component. With neither an index nor a point
     * it focuses the first component of the focus traversal policy; with an index, the child at
     * that index; with a point, the focusable child there, the point's y made relative by
     * subtracting the component's y. When PelnoviaGUI.javaVersion is below the constant, a
     * JComponent just requests focus in its window.
     */
    private inner class FocusRunner : Runnable {
        var comp: Component

        var focusIdx: Int
        var focusPnt: Point?

        constructor(comp: Component) {
            this.comp = comp
            this.focusIdx = -1
            this.focusPnt = null
        }

        constructor(comp: Component, focusIdx: Int) {
            this.comp = comp
            this.focusIdx = focusIdx
            this.focusPnt = null
        }

        constructor(comp: Component, focusPnt: Point?) {
            this.comp = comp
            this.focusIdx = -1
            this.focusPnt = focusPnt
        }

        public override fun run() {
            if (this.comp is JComponent) {
                val jcomp = this.comp as JComponent
                if (PelnoviaGUI.javaVersion >= 100400000) {
                    if (this.focusIdx == -1 && this.focusPnt == null) {
                        val firstComponent: Component? = jcomp.getFocusTraversalPolicy().getFirstComponent(jcomp)
                        firstComponent?.requestFocusInWindow()
                    } else if (this.focusIdx != -1 && this.focusPnt == null) {
                        val focusComponent: Component? = jcomp.getComponent(this.focusIdx)
                        focusComponent?.requestFocusInWindow()
                    } else if (this.focusIdx == -1 && this.focusPnt != null) {
                        val c = jcomp.getComponentAt(
                            this.focusPnt!!.x,
                            this.focusPnt!!.y - jcomp.getY()
                        )
                        if ((c != null && c.isFocusable()) && c != jcomp) {
                            c.requestFocus()
                        }
                    }
                } else {
                    (this.comp as JComponent).requestFocusInWindow()
                }
            } else {
                this.comp.requestFocus()
            }
        }
    }

    /**
     * Pressing Alt turns the info overlay on, and releasing any key turns it off.
     */
    private inner class RegMouseListener : MouseListener, KeyListener, FocusListener, MouseMotionListener {
        @Synchronized
        public override fun keyPressed(evt: KeyEvent) {
            if (evt.getKeyCode() == KeyEvent.VK_ALT) {
                showTxnInfo = true
                txnListRenderer.repaint()
            }
        }

        @Synchronized
        override fun keyReleased(evt: KeyEvent?) {
            if (showTxnInfo) {
                showTxnInfo = false
                txnListRenderer.repaint()
            }
        }

        override fun keyTyped(evt: KeyEvent?) {
        }

        override fun focusGained(evt: FocusEvent?) {
            txnListRenderer.repaint()
        }

        override fun focusLost(evt: FocusEvent?) {
            txnListRenderer.repaint()
        }

        /**
         * Records the pointed transaction and point for tooltips and the overlay, forwards the
         * event to the tooltip manager only when a tooltip callback exists, and repaints so the
         * overlay follows the pointer.
         */
        override fun mouseMoved(evt: MouseEvent) {
            val txn = getTxnAtPoint(evt.getPoint())
            lastPointedTransaction = txn
            lastMousePoint = evt.getPoint()
            if (evt.isAltDown()) {
                showTxnInfo = true
            } else if (showTxnInfo) {
                showTxnInfo = false
            }
            if (txnTooltipCallback != null) {
                ToolTipManager.sharedInstance().mouseMoved(evt)
            }
            txnListRenderer.repaint()
        }

        override fun mouseDragged(evt: MouseEvent) {
            lastMousePoint = evt.getPoint()
            if (showTxnInfo) {
                txnListRenderer.repaint()
            }
        }

        /**
         * Clicks outside any transaction or on the edited one are ignored. A popup trigger selects
         * the clicked transaction when nothing or something else is selected, and shows the menu
         * only if that succeeds; a toggle click flips its membership; an extension click adds the
         * range from the last selected transaction; a plain click first lets the register save
         * edits to another transaction. Each path that does not return early makes the clicked
         * transaction the new anchor.
         */
        override fun mousePressed(evt: MouseEvent) {
            // we need to make sure the register is the focus owner first thing
            val fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
            if (fc == null || (reg != fc && !txnListRenderer.isAncestorOf(fc))) {
                requestFocus()
            }
            val clickedTxn = getTxnAtPoint(evt.getPoint())
            if (clickedTxn == null) {
                return
            }

            if (reg.getEditingTxn() == clickedTxn) {
                return
            }

            if (AwtUtil.isPopupTrigger(evt)) {
                if (reg.selectedTxns.size <= 0) {
                    // nothing selected yet: select the clicked txn, then show the popup
                    if (reg.addToSelectedTransactions(clickedTxn)) {
                        reg.showContextMenu(evt.getComponent(), evt.getPoint())
                    }
                } else if (reg.selectedTxns.containsKey(clickedTxn)) {
                    reg.showContextMenu(evt.getComponent(), evt.getPoint())
                } else {
                    // With a different selection, the popup first replaces it with the clicked
                    // transaction.
                    if (reg.setSelectedTransaction(clickedTxn)) {
                        reg.showContextMenu(evt.getComponent(), evt.getPoint())
                    }
                }
            } else if (AwtUtil.isSelectionToggleEvent(evt)) {
                if (reg.selectedTxns.containsKey(clickedTxn)) {
                    reg.removeFromSelectedTransactions(clickedTxn)
                } else {
                    reg.addToSelectedTransactions(clickedTxn)
                }
            } else if (AwtUtil.isSelectionExtensionEvent(evt)) {
                if (reg.getLastSelectedTxn() != null) {
                    var lastIdx = listModel.getTxnIndex(reg.getLastSelectedTxn())
                    if (lastIdx >= 0) {
                        var idx = listModel.getTxnIndex(clickedTxn)
                        if (idx < 0) {
                            return
                        }
                        // The also idiom swaps the two so idx is the lower bound. Example: anchor
                        // 5, click 9 swaps to idx 5, lastIdx 9 and adds 5 through 9; anchor 9,
                        // click 5 needs no swap.
                        if (lastIdx <= idx) {
                            lastIdx = idx.also { idx = lastIdx }
                        }
                        val txnsToAdd = ArrayList<AbstractTxn>()
                        while (idx <= lastIdx) {
                            txnsToAdd.add((listModel.getElementAt(idx++) as AbstractTxn))
                        }
                        reg.addToSelectedTransactions(txnsToAdd)
                    }
                }
            } else {
                // Returns without changing the anchor when the edits cannot be saved.
                if (!reg.saveEditsIfDifferentFrom(clickedTxn)) {
                    return
                }
                reg.cancelEdits()
                reg.mouseClickedOnTxn(clickedTxn)
            }
            reg.setLastSelectedTxn(clickedTxn)
            repaint() // make sure they see changes in selection
        }

        override fun mouseEntered(evt: MouseEvent?) {
        }

        override fun mouseExited(evt: MouseEvent?) {
            lastPointedTransaction = null
            if (showTxnInfo) {
                showTxnInfo = false
                txnListRenderer.repaint()
            }
        }

        override fun mouseClicked(evt: MouseEvent?) {
        }

        /**
         * A double click begins editing the transaction under the pointer in an editable register
         * and records the click point; otherwise it fires a "doubleclick" action event from the
         * register carrying the click's modifiers.
         */
        override fun mouseReleased(evt: MouseEvent) {
            val clickedTxn = getTxnAtPoint(evt.getPoint())
            if (evt.getClickCount() >= 2) {
                if (reg.isEditable()) {
                    reg.beginEditing(clickedTxn)
                    reg.setFocusPnt(evt.getPoint())
                } else {
                    val aevt = ActionEvent(reg, ActionEvent.ACTION_FIRST, "doubleclick", evt.getModifiers())
                    reg.fireActionEvent(aevt)
                }
            }
        }
    }

    /**
     * Paints the visible transactions straight from the model; its only child is the editor when
     * placeEditor adds one.
     */
    private inner class Renderer : JComponent() {
        private val DRAG_BG_COLOR: Color? = reg.mdGUI.getColors().registerUnfocusedSelectedBG
        private val DASHED: Stroke =
            BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2.0f, floatArrayOf(4.0f, 2.0f), 0.0f)
        /**
         * Mirror of this component's bounds, kept by setBounds; it starts 500 high so
         * calcNumVisibleRows in init has a height before the first layout.
         */
        private val bounds = Rectangle(0, 0, 18, 500)
        private val renderRect = Rectangle(0, 0, 0, 0)

        /**
         * Count of transaction slots that fit, used by every scrolling and clamping calculation in
         * the enclosing list.
         */
        var numVisibleRows: Int = 0
            private set

        init {
            setFocusable(false)
            calcNumVisibleRows()
            // A non-null tooltip text registers the component with the tooltip manager, which then
            // asks getToolTipText at each position.
            setToolTipText("")
        }

        override fun getToolTipText(e: MouseEvent): String? {
            if (txnTooltipCallback != null) {
                return txnTooltipCallback!!.invoke(lastPointedTransaction, e)
            }
            return null
        }

        /**
         * Each resize recomputes the row count and page step and re-clamps the position, since the
         * row count decides the highest allowed top index.
         */
        public override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
            super.setBounds(x, y, w, h)
            bounds.x = x
            bounds.y = y
            bounds.width = w
            bounds.height = h
            calcNumVisibleRows()
            if (numVisibleRows > 1) {
                scrollBar.setBlockIncrement(numVisibleRows - 1)
            }
            positionChanged(false)
            reg.positionEditors()
        }

        /**
         * Whole row groups that fit in the height, adjusted when the editor is on screen: its rows
         * replace the one slot its transaction would use. Example: height 400, row height 18, 1
         * row per transaction gives 22; with a 3-row editor visible, 22 - 3 + 1 = 20.
         */
        fun calcNumVisibleRows() {
            val rowHeight = reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn()
            var rows = bounds.height / rowHeight
            if (getEditorBounds(reg.getEditingTxn(), reg.getTxnEditor(), Rectangle(0, 0, 0, 0))) {
                val txnEditor = reg.getTxnEditor()
                rows -= txnEditor?.getNumRowsUsed() ?: 0
                rows += 1
            }
            numVisibleRows = rows
        }

        /**
         * A single TxnWrapper is refilled by the model for each row and handed to the register
         * type to draw. Each row is clipped to its slot, and drawing stops once the next slot
         * would start below the bottom. While editing, a dimmed overlay covers the whole list; the
         * Alt info row is drawn after it, undimmed and on top, with the balance saved when its row
         * was reached.
         */
        override fun paintComponent(g1: Graphics?) {
            val g = g1 as Graphics2D
            val txnw = TxnWrapper()
            if (reg.getCustomDecorator() != null) {
                txnw.decorator = reg.getCustomDecorator()
            }
            txnw.decorator.initialize(reg.mdGUI)
            txnw.isFocused = this@TxnRegisterList.hasFocus()
            g.setColor(reg.mdGUI.getColors().defaultBackground)
            g.fillRect(0, 0, bounds.width, bounds.height)
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT
            )
            renderRect.x = 0
            renderRect.y = 0
            renderRect.width = bounds.width
            renderRect.height = reg.getRegisterInfo().rowHeight * reg.getRowsPerTxn()
            // Only the transaction under the pointer while Alt is held gets the extra info
            // rendering.
            val infoTxn = if (showTxnInfo) getTxnAtPoint(lastMousePoint) else null
            var infoRect: Rectangle? = null
            var infoBalance: Long = 0
            val numItems = listModel.getSize()
            var i = firstVisibleIndex
            val oldClip = g.getClip()
            var selected = false
            while (i < numItems) {
                listModel.getTxnAt(i, txnw)
                // A row whose wrapper comes back without a transaction is skipped without using a
                // slot.
                if (txnw.txn == null) {
                    i += 1
                    continue
                }
                if ((infoTxn != null) &&
                    infoTxn == txnw.txn && reg.getRegisterType().supportsHighlighting()
                ) {
                    // make sure this txn renders last
                    infoRect = Rectangle(renderRect)
                    infoRect!!.height = reg.getRegisterInfo().rowHeight * reg.getRegisterType().getRowsPerTxn()
                    infoBalance = txnw.balance
                }
                selected = reg.selectedTxns.containsKey(txnw.txn)
                g.clipRect(renderRect.x, renderRect.y, renderRect.width, renderRect.height)
                txnw.row = i
                // The edited transaction is never drawn as selected, even if it is in the
                // selection.
                txnw.isSelected = selected && reg.getEditingTxn() != txnw.txn
                if ((dragAwareTxn != null) && txnw.txn.equals(dragAwareTxn)) {
                    reg.getRegisterType().renderTxn(g, reg.getRegisterInfo(), renderRect, txnw, false, true, false, DRAG_BG_COLOR)
                    g.setColor(Color.darkGray)
                    val currentStroke = g.getStroke()
                    g.setStroke(DASHED)
                    g.drawRect(renderRect.x, renderRect.y, renderRect.width - 1, renderRect.height - 1)
                    g.setStroke(currentStroke)
                } else {
                    reg.getRegisterType().renderTxn(g, reg.getRegisterInfo(), renderRect, txnw, false, false)
                }
                renderRect.y += renderRect.height
                i += 1
                // Restores the clip taken before the loop, since clipRect only narrows the current
                // clip.
                g.setClip(oldClip)
                if (renderRect.y > bounds.height) {
                    break
                }
            }
            if (reg.getEditingTxn() != null) {
                val paint = g.getPaint()
                g.setPaint(dimmedRegisterOverlay)
                g.fillRect(0, 0, bounds.width, bounds.height)
                g.setPaint(paint)
            }
            if (infoRect != null) {
                txnw.balance = infoBalance
                txnw.txn = infoTxn
                reg.getRegisterType().renderTxn(g, reg.getRegisterInfo(), infoRect, txnw, false, true)
            }
        }
    }

    companion object {
        private val dimmedRegisterOverlay: Color? = MDColors.dimmedRegisterOverlay
    }
}

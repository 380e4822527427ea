package com.pelnovia.apps.md.view.gui.txnreg

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSortOrder
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.Util
import com.pelnovia.apps.md.view.gui.AccountDetailPanel
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.TxnModifier
import com.pelnovia.apps.md.view.gui.TxnWrapper
import com.pelnovia.awt.AwtUtil

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Rectangle
import java.awt.Shape
import java.awt.Stroke

import javax.swing.JPopupMenu

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max

open class TxnRegisterType(@JvmField var mdGUI: PelnoviaGUI) {
    @JvmField
    val colors: MDColors

    var rowIDs: Array<Array<String>>? = null

    protected var onlineTxnIcon: Image? = null
    protected var onlineTxnIconSelected: Image? = null
    protected var onlineMergedIcon: Image? = null
    protected var onlineMergedIconSelected: Image? = null
    protected var newTxnIcon: Image? = null
    protected var newTxnIconSelected: Image? = null
    protected var addressIcon: Image? = null
    protected var addressIconSelected: Image? = null
    protected var splitTxnIcon: Image? = null
    protected var splitTxnIconSelected: Image? = null
    protected var attachmentIcon: Image? = null
    protected var attachmentIconSelected: Image? = null
    private var rowLabels: Array<Array<String>>? = null
    private var dateFmt: CustomDateFormat? = null
    private var showFullAcctPath = false

    private var splitLabel1: String = ""
    private var splitLabel2: String = ""

    @JvmField
    protected var dec: Char = '.'

    @JvmField
    protected var groupChar: Char = ','

    @JvmField
    protected var decreaseKey: String = "table_column_decrease"

    @JvmField
    protected var increaseKey: String = "table_column_increase"

    var images: MDImages

    private lateinit var rowNames: Array<Array<String>>

    private var affectsGlobalTxns = true
    open var singleTxnMode = false
    var suppressDateColumn = false

    /**
     * Returns true if this TxnRegisterType is being used in a scheduling situation.
     */
    var isInSchedulingMode = false
        private set
    private var useFromAccount = false
    var decreaseColumnLabel: String? = "table_column_decrease"
        protected set
    var increaseColumnLabel: String? = "table_column_increase"
        protected set

    private var splitTxnEditor: RegSplitTxnEditor? = null
    private var parentTxnEditor: RegParentTxnEditor? = null
    private val colPrefID = "none"

    var postEditModifier: TxnModifier? = null

    /**
     * Specify whether this TxnRegisterType should be used in a scheduling situation.
     *
     * @param schedulingMode True if this TxnRegisterType should behave in scheduling mode
     */
    fun setSchedulingMode(schedulingMode: Boolean) {
        isInSchedulingMode = schedulingMode
    }

    /**
     * Whether this register type supplies an alternate popup menu (see getAlternatePopup).
     *
     * @return false by default
     */
    open fun usesAlternatePopup(register: TxnRegister?): Boolean = false

    fun setUseFromAccountName(useFrom: Boolean) {
        useFromAccount = useFrom
    }

    open fun configureRegister(reg: TxnRegister?) {}

    fun affectsGlobalTxns() = affectsGlobalTxns

    fun setAffectsGlobalTxns(affectsThem: Boolean) {
        affectsGlobalTxns = affectsThem
    }

    /**
     * @return Should this register automatically add and delete transactions as the user types
     */
    open fun getAutoRecordTxns(): Boolean = false

    /**
     * @return Should this register enable special controls for reconciling to online balances.
     */
    open fun enableOnlineReconcilation(): Boolean = false

    /**
     * @return Should the register restore the previous scroll position at the next opportunity.
     */
    open fun restoreScrollPosition(): Boolean = true

    /**
     * @return Should the register allow the user to edit a batch of transactions for the specified type of change.
     */
    open fun allowsBatchChanges(batchChangeType: String?): Boolean = true

    /**
     * @return Should the register enable the Single-Line Mode menu item.
     */
    open fun canDoSingleLineMode(): Boolean = true

    /**
     * Every deletion goes into one UndoableChange, recorded once, so a single undo restores them
     * all. The book is taken from the first transaction. An empty array records nothing.
     */
    open fun deleteTxns(txns: Array<AbstractTxn>) {
        val change = UndoableChange()
        var book: AccountBook? = null
        for (n in txns.indices) {
            if (book == null)
                book = txns[n].book
            change.finishDeletion(txns[n] as PelnoviaSyncableItem)
        }
        if (book != null) {
            val undoManager = book.undoManager!!
            undoManager.recordChange(change)
        }
    }

    /**
     * Order matters here. colors must be set before preferencesUpdated() loads icons with it, and
     * rowIDs must exist before preferencesUpdated() calls getNumColumns() and getColumnKey().
     * preferencesUpdated() is open, so a subclass override runs before that subclass's own fields
     * are initialised.
     */
    init {
        colors = mdGUI.colors
        rowIDs = Array(2) { i->
            if( i==0)
                arrayOf("table_column_date", "table_column_checknum", "table_column_description", "category", "table_column_clearedchar",
                    decreaseColumnLabel!!, increaseColumnLabel!!,
                    "table_column_balance")
            else
                arrayOf("table_column_taxdate", "", "table_column_memo", "table_column_tags",
                    "", "table_column_rate", "foreign_amt",
                    "")
        }

        images = mdGUI.images
        preferencesUpdated()
    }

    open fun getHighlightsFutureTxns(): Boolean {
        return true
    }

    fun setColumnIDsForAcct(acct: Account) {
        var decreaseColID = "table_column_decrease"
        var increaseColID = "table_column_increase"
        val accountType = acct.accountType
        when (accountType) {
            Account.AccountType.BANK -> {
                decreaseColID = "txn_debit"
                increaseColID = "txn_credit"
            }

            Account.AccountType.CREDIT_CARD -> {
                decreaseColID = "table_column_cc_charge"
                increaseColID = "table_column_cc_pmt"
            }

            // Income registers swap the two generic keys, so decreases fall under the increase
            // label.
            Account.AccountType.INCOME -> {
                decreaseColID = "table_column_increase"
                increaseColID = "table_column_decrease"
            }
            else -> {}
        }
        setAmountColumnIDs(decreaseColID, increaseColID)
    }

    @Synchronized
    fun setAmountColumnIDs(decreaseColID: String?, increaseColID: String?) {
        decreaseColumnLabel = decreaseColID
        increaseColumnLabel = increaseColID
        preferencesUpdated()
    }

    open fun isEditable() = true

    fun clickTogglesTxnStatus(): Boolean = false

    open fun getAutomaticNewTxn(lastTxn: AbstractTxn): AbstractTxn? {
        return ParentTxn.makeParentTxn(lastTxn.book, AccountDetailPanel.lastTxnDate, AccountDetailPanel.lastTxnDate, System.currentTimeMillis(), "", lastTxn.account, "", "", -1L, 40.toByte())
    }

    open fun getRowsPerTxn(): Int = 2

    open fun getAlternatePopup(reg: TxnRegister?): JPopupMenu? {
        return null
    }

    open fun getNumColumns(): Int {
        // The date column drops out when suppressed, and singleTxnMode drops one more from the
        // end. With 8 IDs and both flags set, 6 columns remain.
        var offset = if (suppressDateColumn) 1 else 0
        if (singleTxnMode)
            offset++
        val ss = rowIDs!![0]
        return ss.size - offset
    }

    /**
     * Returns the Pelnovia ID associated with this column (possibly null).
     *
     * @param row    The row to be checked
     * @param column The target column
     * @return The ID or key used to name this graphic column
     */
    open fun getColumnKey(row: Int, column: Int): String? {
        // A suppressed date column shifts every view index one to the right, so callers always
        // pass view columns. For example, view column 4 becomes model column 5, the decrease
        // column.
        var column = column
        // if not showing the date column, then we shift right to account for it
        if (suppressDateColumn)
            column++
        if (row == 0 && column == 5) {
            return decreaseColumnLabel
        }
        // Columns 5 and 6 of row 0 read the live labels, not rowIDs. rowIDs copied the labels only
        // once, at construction, and setAmountColumnIDs may change them later.
        return if (row == 0 && column == 6) {
            increaseColumnLabel
        } else if (row < 0 || row >= rowIDs!!.size || column < 0 || column >= rowIDs!![row].size) {
            "?"
        } else rowIDs!![row][column]
    }

    /**
     * Returns the label text for a given column number.
     * Column zero is the far left column.
     *
     * @param row    the line containing the label.
     * @param column the column for the label
     * @return The label text
     */
    @Synchronized
    fun getColumnLabel(row: Int, column: Int): String {
        // An out-of-range row or column returns "?" instead of throwing.
        if (rowNames.isEmpty())
            return "?"
        return if (row < 0 || row >= rowNames.size || column < 0 || column >= rowNames[row].size) "?" else rowNames[row][column]
    }

    @Synchronized
    open fun getTxnEditor(txn: AbstractTxn?): RegTxnEditor? {
        if (txn == null) {
            return null
        }
        // One editor per kind is created lazily and reused. It keeps the account of the first
        // transaction that asked for it.
        if (txn is SplitTxn) {
            if (splitTxnEditor != null) {
                return splitTxnEditor
            }
            splitTxnEditor = RegSplitTxnEditor(mdGUI, txn.account)
            return splitTxnEditor
        }

        if (parentTxnEditor != null) {
            return parentTxnEditor
        }
        parentTxnEditor = RegParentTxnEditor(mdGUI, txn.account)
        return parentTxnEditor
    }

    /**
     * Load settings.
     */
    open fun preferencesUpdated() {
        dateFmt = mdGUI.preferences.shortDateFormatter
        onlineTxnIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerUnconfirmedIconFG)
        onlineTxnIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerSelectedFG)
        onlineMergedIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_merged.png", colors.registerUnconfirmedIconFG)
        onlineMergedIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_merged.png", colors.registerSelectedFG)
        newTxnIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerUnconfirmedIconFG)
        newTxnIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerSelectedFG)
        addressIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedBG)
        addressIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedFG)
        splitTxnIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedBG)
        splitTxnIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedFG)
        attachmentIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedBG)
        attachmentIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedFG)

        val prefs = mdGUI.preferences

        splitLabel1 = mdGUI.getStr("split_label1")
        splitLabel2 = mdGUI.getStr("split_label2")
        showFullAcctPath = prefs.getBoolSetting("show_full_account_path", true)

        dec = prefs.decimalChar
        // The grouping character is always the opposite of the decimal character: ',' when dec is
        // '.', otherwise '.'.
        groupChar = if (dec == ',') '.' else ','

        // The labels are built in a local array and published in one assignment. A synchronized
        // reader of rowNames then sees the old set or the new one, never a partly filled one.
        val tmpNames = Array(getRowsPerTxn()) { Array(getNumColumns()) { ""} }

        for (row in tmpNames.indices) {
            for (col in tmpNames[row].indices) {
                // Blank keys, such as the empty slots in row 1, are skipped and keep an empty
                // label.
                val colID = getColumnKey(row, col).nullIfBlank ?: continue
                tmpNames[row][col] = mdGUI.getStr(colID)
            }
        }

        rowNames = tmpNames
    }

    fun storePreferences() {}

    open fun getPreferredFieldWidth(info: RegisterInfo, col: Int): Int {
        var col2 = col
        if (suppressDateColumn) {
            col2++
        }
        when (col2) {
            0 -> return info.dateWidth
            1 -> return info.currencyWidth
            4 -> return 18
            5 -> return info.currencyWidth
            6 -> return info.currencyWidth
            7 -> return info.currencyWidth
        }
        return 20
    }

    open fun getColMinWidth(info: RegisterInfo, col: Int): Int {
        var col2 = col
        if (suppressDateColumn) {
            col2++
        }
        when (col2) {
            0 -> return info.dateWidth
            1 -> return info.currencyWidth
            5 -> return info.currencyWidth
            6 -> return info.currencyWidth
            4 -> return 15
        }
        return 20
    }

    open fun getColPreferredWidth(info: RegisterInfo, col: Int): Int {
        var col2 = col
        if (suppressDateColumn) {
            col2++
        }
        when (col2) {
            0 -> return info.dateWidth
            1 -> return info.currencyWidth
            2 -> return 400
            3 -> return 200
            5 -> return info.currencyWidth
            6 -> return info.currencyWidth
            4 -> return 15
        }
        return 100
    }

    open fun getColResizeWeight(col: Int): Float {
        var col2 = col
        if (suppressDateColumn) {
            col2++
        }
        when (col2) {
            // Extra width goes to the description and category columns in a 2:1 ratio. All other
            // columns keep their size.
            2 -> return 2f
            3 -> return 1f
        }
        return 0f
    }

    open fun columnModelToView(col: TxnSortOrder?): Int {
        if (col == null) return -1
        val col2 = col.ascendingOrder
        // Only ascendingOrder is tested, so both directions of a sort map to the same column.
        // AMOUNT maps to column 5 only.
        var colView = if (col2.isDateOrder)
            0
        else
            when (col2) {
                TxnSortOrder.CHECKNUM, TxnSortOrder.CHECKNUM_INT, TxnSortOrder.CHECKNUM_PARENT -> 1
                TxnSortOrder.DESCRIPTION -> 2
                TxnSortOrder.ACCOUNT, TxnSortOrder.CATEGORY -> 3
                TxnSortOrder.STATUS_THEN_CKNUM, TxnSortOrder.STATUS_THEN_DATE -> 4
                TxnSortOrder.AMOUNT -> 5
                else -> -1
            }
        // With the date column suppressed, indexes shift left by one and -1 stays -1. A date order
        // then yields -1, and AMOUNT yields 4.
        if (suppressDateColumn && colView >= 0) {
            colView--
        }
        return colView
    }

    open fun columnViewToModel(col: Int): TxnSortOrder? {
        var col2 = col
        if (suppressDateColumn) {
            col2++
        }
        when (col2) {
            0 -> return TxnSortOrder.defaultDateOrder()
            1 -> return TxnSortOrder.CHECKNUM
            2 -> return TxnSortOrder.DESCRIPTION
            3 -> return TxnSortOrder.CATEGORY
            4 -> return TxnSortOrder.STATUS_THEN_DATE
            5 -> return TxnSortOrder.AMOUNT
            6 -> return TxnSortOrder.AMOUNT
        }
        return null
    }

    @Synchronized
    open fun getColumnSortAscending(column: Int, ascending: Boolean): Boolean {
        // Both amount columns sort by AMOUNT, so column 6 reverses the direction relative to
        // column 5.
        return if (column == (if (suppressDateColumn) 5 else 6)) {
            !ascending
        } else ascending
    }

    open fun supportsHighlighting(): Boolean {
        return true
    }

    @Synchronized
    fun renderTxn(g: Graphics, info: RegisterInfo, rect: Rectangle, txn: TxnWrapper, printing: Boolean, highlightMode: Boolean) {
        renderTxn(g, info, rect, txn, printing, highlightMode, true, colors.hudBG)
    }

    @Synchronized
    fun renderTxn(g: Graphics, info: RegisterInfo, rect: Rectangle, txn: TxnWrapper, printing: Boolean, highlightMode: Boolean, highlightBorders: Boolean, highlightColor: Color?) {
        var highlightMode = highlightMode
        var highlightBorders = highlightBorders
        AwtUtil.enableAntiAliasing(g)
        // Highlighting is ignored, borders included, when this type does not support it.
        if (highlightMode && !supportsHighlighting()) {
            highlightMode = false
            highlightBorders = false
        }
        g.font = info.listFont
        // One-line mode paints a single row, whatever getRowsPerTxn() returns.
        val numRows = if (info.oneLineMode) 1 else getRowsPerTxn()
        if (highlightMode) {
            g.color = highlightColor
            g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 6, 6)
            if (highlightBorders) {
                if (g is Graphics2D) {
                    val oldStroke = g.getStroke()
                    g.setStroke(highlightBorderStroke)
                    g.color = colors.hudBorderColor
                    g.drawRect(rect.x, rect.y, rect.width, rect.height)
                    g.setStroke(oldStroke)
                }
                g.color = colors.hudFG
            }
        } else {
            txn.decorator.paintBackground(this, g, info, rect, numRows, txn)
        }
        // Column rectangles are refreshed for the current width before any field is painted.
        info.checkColumns(rect.width)
        g.color = txn.decorator.getForegroundColor(txn)
        if (txn.txn != null) {
            paintTransaction(g, info, rect, txn, highlightMode)
        }
        if (highlightMode && highlightBorders) {
            g.color = colors.hudBorderColor
            if (g is Graphics2D) {
                g.setStroke(highlightBorderStroke)
            }

            g.drawRoundRect(0, 0, rect.width, rect.height, 4, 4)
        } else {
            txn.decorator.paintForeground(this, g, info, rect, numRows, txn)
        }
    }

    protected open fun paintTransaction(g: Graphics, info: RegisterInfo, rect: Rectangle, txnw: TxnWrapper, highlightMode: Boolean) {
        var fgColor = txnw.decorator.getForegroundColor(txnw)
        if (highlightMode) {
            fgColor = colors.hudFG
        }
        val txn = txnw.txn
        val curr = txn.account.currencyType
        val c = g.clip
        var checkNum = txn.checkNumber
        // When this side has no check number and exactly one other side exists, that side's number
        // is shown in brackets, e.g. "[1024]".
        if (checkNum.isEmpty() && txn.otherTxnCount == 1) {
            val otherTxn = txn.getOtherTxn(0)!!
            checkNum = otherTxn.checkNumber
            if (checkNum.isNotEmpty())
                checkNum = "[$checkNum]"
        }
        val rects = info.rowRectangles ?: return
        val origHeight = rect.height
        val origY = rect.y

        // Each half of the row rectangle holds one text line. rect is the caller's object, so its
        // height and y are restored at the end.
        rect.height /= 2

        val txnDate = txn.dateInt
        g.color = fgColor
        paintDate(g, info, rect, rects[0], txnDate, c)
        paintField(g, info, rect, rects[1], checkNum, ALIGN_LEFT, c, false)
        // paint 1 or more small icons
        val iconsWidth = paintIcons(g, info, rect, rects[2], txnw, c)
        val descRect = Rectangle(rects[2])
        descRect.width -= max(0, iconsWidth)
        paintField(g, info, rect, descRect, getTxnDescription(txn), ALIGN_LEFT, c)
        paintAcct(g, info, rect, rects[3], txn, c)
        paintStatus(g, info, rect, rects[4], txn.clearedStatus, c)
        val amount = txn.value
        // paint debit/credit
        if (amount <= 0) {
            paintField(g, info, rect, rects[5], curr.formatSemiFancy(-amount, dec), ALIGN_RIGHT, c)
        } else {
            paintField(g, info, rect, rects[6], curr.formatSemiFancy(amount, dec), ALIGN_RIGHT, c)
        }
        // The balance column is painted only when an eighth column rectangle exists.
        if (rects.size > 7) {
            if (!txnw.isSelected && !highlightMode)
                g.color = if (txnw.balance >= 0L) colors.positiveBalFG else colors.negativeBalFG
            paintField(g, info, rect, rects[7], curr.formatSemiFancy(txnw.balance, dec), ALIGN_RIGHT, c)
            if (!txnw.isSelected && !highlightMode) {
                g.color = fgColor
            }
        }
        if (!info.oneLineMode || highlightMode) {
            rect.y += rect.height
            if (!txnw.isSelected) {
                g.color = fgColor
            }
            val taxDate = txn.taxDateInt
            if (taxDate != txnDate) {
                paintDate(g, info, rect, rects[0], taxDate, c)
            }
            paintField(g, info, rect, rects[2], getTxnMemo(txn), ALIGN_LEFT, c)
            paintTags(g, info, rect, rects[3], txn as Txn, c)
            // only handle the single split case
            if (txn.otherTxnCount == 1) {
                val otherTxn = txn.getOtherTxn(0)
                var rate = 1.0
                // The other side is a split, so this is the parent and the rate comes straight
                // from the split. Otherwise this is the split and the rate is taken from it, then
                // inverted to read from this account's currency.
                if (otherTxn is SplitTxn) {
                    rate = CurrencyUtil.getUserRate(curr, otherTxn.account.currencyType, Util.safeRate(otherTxn.rate))
                } else {
                    rate = 1 / Util.safeRate(CurrencyUtil.getUserRate(otherTxn!!.account.currencyType, curr, (txn as SplitTxn).rate))
                }
                if (rate != 1.0) {
                    paintField(g, info, rect, rects[5], StringUtils.formatShortRate(rate, dec), ALIGN_LEFT, c, false)
                    paintField(g, info, rect, rects[6], otherTxn!!.account.currencyType.formatSemiFancy(abs(otherTxn.value), dec), ALIGN_RIGHT, c, false)
                }
            }
        }
        if (highlightMode) {
            // Moves below the remaining text rows before painting extra lines under the
            // transaction.
            rect.y += info.rowHeight * (getRowsPerTxn() - 1)
            val ptxn = txn.parentTxn
            val splitCount = txn.otherTxnCount
            var extraRows = 0
            var extraStr1: String?
            var extraStr2: String?
            var extraHeight = 0

            // There is one extra line for each non-blank original memo and original payee, plus
            // one per split when there is more than one. For example, a 3-split parent with an
            // original payee needs 4 extra lines.
            extraStr1 = txn.getParameter("ol.orig-memo").nullIfBlank
            extraStr2 = txn.getParameter("ol.orig-payee").nullIfBlank
            if (extraStr1 != null) {
                extraRows++
            }
            if (extraStr2 != null) {
                extraRows++
            }
            if (splitCount > 1) {
                extraRows += splitCount
            }
            if (extraRows > 0) {
                var g2: Graphics2D? = null
                if (g is Graphics2D) {
                    g2 = g
                }
                g.color = colors.hudBG
                val splitIndent = info.rowRectangles[2].x
                // The background runs from 2 px left of the description column to 2 px past the
                // start of the last column.
                g.fillRect(rect.x + splitIndent - 2, rect.y, rect.width - splitIndent - info.rowRectangles[info.rowRectangles.size - 1].width + 4, extraRows * info.rowHeight)
                // Split lines are listed only when the row is the parent itself.
                if (txn === ptxn && splitCount > 1) {
                    for (i in 0 until splitCount) {
                        val split = ptxn.getSplit(i)!!
                        g.color = colors.hudFG
                        paintField(g, info, rect, rects[2], split.description, ALIGN_LEFT, c)
                        paintAcct(g, info, rect, rects[3], split.account, c)
                        paintStatus(g, info, rect, rects[4], split.clearedStatus, c)
                        val samt = split.parentAmount
                        // Unlike the main line, a zero split amount goes to the increase column.
                        if (samt < 0) {
                            paintField(g, info, rect, rects[5], curr.formatSemiFancy(-samt, dec), ALIGN_RIGHT, c)
                        } else {
                            paintField(g, info, rect, rects[6], curr.formatSemiFancy(samt, dec), ALIGN_RIGHT, c)
                        }
                        rect.y += info.rowHeight
                    }
                }
                // The payee line is painted before the memo line. Each is prefixed with its
                // localized label.
                if (extraStr2 != null) {
                    extraStr2 = mdGUI.strings.original_payee.labelify + extraStr2
                    g.color = colors.hudFG
                    // draw *on top* of the description field only
                    paintField(g, info, rect, rects[2], extraStr2, ALIGN_LEFT, c)
                    rect.y += info.rowHeight
                }
                if (extraStr1 != null) {
                    extraStr1 = mdGUI.strings.original_memo.labelify + extraStr1
                    g.color = colors.hudFG
                    // draw *on top* of the description field only
                    paintField(g, info, rect, rects[2], extraStr1, ALIGN_LEFT, c)
                    rect.y += info.rowHeight
                }
            }
            g.clip = c
        }
        rect.height = origHeight
        rect.y = origY
        g.clip = c
    }

    /**
     * Paint the row of small status icons and return the width they take up.
     */
    protected fun paintIcons(g: Graphics, info: RegisterInfo?, rect: Rectangle, colRect: Rectangle, txnw: TxnWrapper, c: Shape?): Int {
        var iconNum = 0
        // A new transaction shows only the new icon, never a download icon.
        if (txnw.txn.isNew) {
            paintIcon(g, info, rect, colRect, iconNum++, (if (txnw.isSelected) newTxnIconSelected else newTxnIcon)!!, c)
        } else {
            if (txnw.txn.wasDownloaded()) {
                if (txnw.txn.downloadMatchType.isMerge) {
                    paintIcon(g, info, rect, colRect, iconNum++, if (txnw.isSelected) onlineMergedIconSelected!! else onlineMergedIcon!!, c)
                } else {
                    paintIcon(g, info, rect, colRect, iconNum++, if (txnw.isSelected) onlineTxnIconSelected!! else onlineTxnIcon!!, c)
                }
            }
        }
        if (txnw.txn is SplitTxn) {
            // The split icon appears only when the parent has more than one split.
            if ((txnw.txn as SplitTxn).getParentTxn().splitCount > 1) {
                paintIcon(g, info, rect, colRect, iconNum++, if (txnw.isSelected) splitTxnIconSelected!! else splitTxnIcon!!, c)
            }
        }
        if (txnw.txn.hasAttachments()) {
            paintIcon(g, info, rect, colRect, iconNum++, if (txnw.isSelected) attachmentIconSelected!! else attachmentIcon!!, c)
        }
        if (txnw.txn.address != null) {
            paintIcon(g, info, rect, colRect, iconNum++, if (txnw.isSelected) addressIconSelected!! else addressIcon!!, c)
        }
        val extra = (if (iconNum > 0) 8 else 0)
        // Each icon takes ICON_SHIFT pixels, one more ICON_SHIFT is always reserved, and 8 px is
        // added when any icon was drawn. Two icons give 2*12 + 12 + 8 = 44; no icons give 12.
        return iconNum * ICON_SHIFT + ICON_SHIFT + extra
    }

    /**
     * Paint a date, centered in the column.
     *
     * @param g        the graphics to paint on
     * @param colRect  rectangle in the row, for the registers columns.
     * @param dt       date integer
     * @param s        shape of the register canvas, used to limit/clip min/max dimensions.
     */
    protected fun paintDate(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, dt: Int, s: Shape?) {
        // Dates are centred and drawn in the monospaced font.
        paintField(g, info, r, colRect, dateFmt!!.format(dt), ALIGN_CENTER, s, true)
    }

    protected fun paintTags(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, thisTxn: Txn, s: Shape?) {
        val otherTxnCount = thisTxn.otherTxnCount
        // Tags are shown only when exactly one other side exists.
        if( otherTxnCount != 1 )
            return // don't bother showing tags unless just one other side of the transaction
        val otherTxn = thisTxn.getOtherTxn( 0 )!!
        var tags = otherTxn.keywords
        var tagsFromOtherSide = false
        // If the other side has no tags, this transaction's own tags are used instead and wrapped
        // in brackets. For example, ["a", "", "b"] becomes "[a,b]". Blank tags are dropped, and if
        // all are blank nothing is painted.
        if( tags.isEmpty() ) {
            tags = thisTxn.keywords
            tagsFromOtherSide = true
        }
        var sb:StringBuffer? = null
        for(tag in tags) {
            if( tag.nullIfBlank == null) continue
            if( sb==null ) {
                sb = if (tagsFromOtherSide) StringBuffer("[") else StringBuffer()
            } else {
                sb.append(",")
            }
            sb.append(tag)
        }
        if( sb!=null ) {
            if( tagsFromOtherSide ) sb.append("]")
            paintField( g, info, r, colRect, sb.toString(), ALIGN_LEFT, s )
        }
    }

    /**
     * Paint the transaction's Category(s) string.
     *
     * @param g        the graphics to paint on
     * @param colRect  rectangle in the row, for the registers columns.
     * @param txn      transaction
     * @param s        shape of the register canvas, used to limit/clip min/max dimensions.
     */
    protected fun paintAcct(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, txn: AbstractTxn, s: Shape?) {
        val otherTxnCount = txn.otherTxnCount
        // No other side gives an empty string. One other side gives its account, or this
        // transaction's own account when useFromAccount is set. More than one gives splitLabel1 +
        // count + splitLabel2.
        val acctStr = when {
            otherTxnCount == 0 -> ""
            otherTxnCount == 1 -> {
                val account = if( useFromAccount ) txn.account else txn.getOtherTxn( 0 )!!.account
                if ( showFullAcctPath ) account.fullAccountName else account.accountName
            }
            else -> splitLabel1 + otherTxnCount + splitLabel2
        }
        paintField( g, info, r, colRect, acctStr, ALIGN_LEFT, s )
    }

    /**
     * Paint the name of the given account.
     *
     * @param g        the graphics to paint on
     * @param colRect  rectangle in the row, for the registers columns.
     * @param acct     the account to paint; nothing is painted if null.
     * @param s        shape of the register canvas, used to limit/clip min/max dimensions.
     */
    protected fun paintAcct(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, acct: Account?, s: Shape?) {
        if (acct == null)
            return
        val acctStr = if (showFullAcctPath) acct.fullAccountName else acct.accountName
        paintField(g, info, r, colRect, acctStr, ALIGN_LEFT, s)
    }

    /**
     * Paint the status char as graphics.
     *
     * @param g        the graphics to paint on
     * @param col      rectangle in the row, for the registers columns.
     * @param status   the cleared status of the transaction.
     * @param s        shape of the register canvas, used to limit/clip min/max dimensions.
     */
    protected fun paintStatus(g: Graphics, info: RegisterInfo?, r: Rectangle, col: Rectangle, status: AbstractTxn.ClearedStatus?, s: Shape?) {
        var x = r.x + col.x
        val y = r.y + col.y

        // The status image is clipped to its cell and centred in it.
        g.clip = s
        g.clipRect(x, y, col.width, col.height)
        val img = images.getStatusImage(status)
        g.drawImage(img, x + col.width / 2 - img.getWidth(null) / 2,
                y + col.height / 2 - img.getHeight(null) / 2, null, null)
        g.setClip(s)
    }

    /**
     * Paint a small icon in the column.
     *
     * @param g        the graphics to paint on
     * @param r        rectangle in the row.
     * @param col      rectangle in the row, for the registers columns.
     * @param iconNum  the number of the icon in the row (first is 0)
     * @param icon     the image of the icon to paint in the cell.
     * @param s        shape of the register canvas, used to limit/clip min/max dimensions.
     */
    protected fun paintIcon(g: Graphics, info: RegisterInfo?, r: Rectangle, col: Rectangle, iconNum: Int, icon: Image, s: Shape?) {
        var x = r.x + col.x + 1
        val y = r.y + col.y

        g.clip = s
        g.clipRect(x, y, col.width, col.height)
        // Icons are laid out leftward from the column's right edge. Icon 0 sits 24 px in from the
        // edge, and each later one is 12 px further left. The image is centred on x + 6.
        x += col.width - ICON_SHIFT - ICON_SHIFT * (iconNum + 1)
        g.drawImage(icon, x + 6 - icon.getWidth(null) / 2, y + col.height / 2 - icon.getHeight(null) / 2, null, null)

        g.setClip(s)
    }

    /**
     * Paint the string str within the indicated column of the row.
     *
     * @param r      rectangle in the row relative to table data top.
     * @param colRect    rectangle in the table data for this column.
     * @param str    the string to paint
     * @param align  value indicating alignment to the left, right or centered.
     * @param s      shape of the register canvas, used to limit/clip min/max dimensions.
     */
    fun paintField(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, str: String?, align: Byte, s: Shape?) {
        // Right-aligned fields, which are the amounts, default to the monospaced font.
        paintField(g, info, r, colRect, str, align, s, align == ALIGN_RIGHT)
    }

    /**
     * Paint the string str within the indicated column of the row.
     *
     * @param r      rectangle in the row relative to table data top.
     * @param colRect    column rectangle in the table data.
     * @param str    the string to paint
     * @param align  value indicating alignment to the left, right or centered.
     * @param s      shape of the register canvas, used to limit/clip min/max dimensions.
     * @param monoSpaceFont - draw the string in the monospaced font.
     */
    protected fun paintField(g: Graphics, info: RegisterInfo, r: Rectangle, colRect: Rectangle, str: String?, align: Byte, s: Shape?, monoSpaceFont: Boolean) {
        if (str == null)
            return

        // The clip is the intersection of the canvas shape and this cell, so overlong text is cut
        // at the cell edge. Afterwards the clip is reset to s, not to whatever clip was set
        // before.
        g.clip = s
        g.clipRect(r.x + colRect.x, r.y + colRect.y, colRect.width, colRect.height)
        val fm = if (monoSpaceFont) info.monoFontMetrics else info.fontMetrics
        g.font = if (monoSpaceFont) info.monoFont else info.listFont

        when (align) {
            ALIGN_CENTER -> g.drawString(str,
                    r.x + colRect.x + (colRect.width / 2.0 - fm.stringWidth(str) / 2.0).toInt(),
                    r.y + colRect.y + colRect.height - info.baseLine - 1)

            // Right-aligned text ends COLUMN_LEFT_MARGIN pixels short of the cell's right edge.
            // Every alignment puts the baseline at the cell bottom minus info.baseLine minus 1.
            ALIGN_RIGHT -> g.drawString(str,
                    r.x + colRect.x + colRect.width - fm.stringWidth(str) - COLUMN_LEFT_MARGIN,
                    r.y + colRect.y + colRect.height - info.baseLine - 1)

            ALIGN_LEFT -> g.drawString(str,
                    r.x + colRect.x + COLUMN_LEFT_MARGIN,
                    r.y + colRect.y + colRect.height - info.baseLine - 1)

            else -> g.drawString(str,
                    r.x + colRect.x + COLUMN_LEFT_MARGIN,
                    r.y + colRect.y + colRect.height - info.baseLine - 1)
        }

        g.setClip(s)
    }

    companion object {
        const val ALIGN_RIGHT = 0.toByte()
        const val ALIGN_LEFT = 1.toByte()
        const val ALIGN_CENTER = 2.toByte()

        private const val ICON_SHIFT = 12
        const val COLUMN_LEFT_MARGIN = 11

        /**
         * the stroke used when drawing the highlighted transaction border
         */
        var highlightBorderStroke: Stroke = BasicStroke(2f)

        private fun getTxnDescription(txn: AbstractTxn): String? {
            // This compares the exact class, not `is`, so only a plain SplitTxn takes its parent's
            // description.
            return if (txn.javaClass == SplitTxn::class.java)
                (txn as SplitTxn).getParentTxn().description
            else
                txn.description
        }

        private fun getTxnMemo(txn: AbstractTxn): String {
            var memo = ""
            // A split's memo is its own description unless that repeats the description already
            // shown. If so, or if it is empty, the parent's memo is used in brackets, e.g.
            // "[rent]".
            if (txn.javaClass == SplitTxn::class.java) {
                memo = txn.description
                if (memo == getTxnDescription(txn)) {
                    memo = ""
                }
                if (memo.isEmpty()) {
                    memo = txn.parentTxn.memo
                    if (memo.isNotEmpty()) {
                        memo = "[$memo]"
                    }
                }
            } else {
                memo = txn.parentTxn.memo
            }
            return memo
        }

        /**
         * Returns a TxnRegisterType that is appropriate for the specified account.
         *
         * @param mdGUI   the root object of the application
         * @param account the account for which the TxnRegisterType is needed
         * @return an appropriate TxnRegisterType
         */
        @JvmStatic
        fun getRegisterTypeForAccount(mdGUI: PelnoviaGUI, account: Account): TxnRegisterType? {
            var type: TxnRegisterType? = null
            val accountType = account.accountType
            when (accountType) {
                Account.AccountType.BANK -> {
                    type = TxnRegisterType(mdGUI)
                }

                Account.AccountType.CREDIT_CARD -> {
                    type = TxnRegisterType(mdGUI)
                }

                Account.AccountType.ASSET -> {
                    type = TxnRegisterType(mdGUI)
                }

                Account.AccountType.LIABILITY -> {
                    type = TxnRegisterType(mdGUI)
                }

                Account.AccountType.EXPENSE, Account.AccountType.INCOME -> {
                    type = TxnRegisterType(mdGUI)
                }

                Account.AccountType.INVESTMENT -> {
                    type = InvestRegisterType(mdGUI)
                }

                Account.AccountType.SECURITY -> {
                    type = SecurityRegisterType(mdGUI)
                }

                else -> {
                    // Account types not listed get no register type.
                    type = null
                }
            }
            return type
        }
    }
}

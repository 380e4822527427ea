package com.pelnovia.apps.md.view.gui.txnreg

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.UndoableChange
import com.pelnovia.apps.md.view.gui.AccountDetailPanel
import com.pelnovia.apps.md.view.gui.CheckNumbersEditor
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.TxnModifier
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Insets
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.Locale
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.border.LineBorder

/**
 * A class that implements a group of fields to modify/add a single transaction.  Various register types will
 * have subclasses that use these fields in slightly differing ways.
 */
abstract class RegTxnEditor(@JvmField val mdGUI: PelnoviaGUI) : JComponent() {

    /**
     * Holds information about the register that owns this editor.
     */
    @JvmField
    var regInfo: RegisterInfo? = null

    /**
     * The 2 dimensional array of all the fields used by this editor.
     */
    lateinit var fields: Array<Array<TxnEditField?>>
        private set

    /**
     * Holds the current height of the editor panel.
     */
    @get:Synchronized
    var editorHeight = 10
        private set

    private val focusBounds = Rectangle(0, 0, 0, 0)

    init {
        // Null layout, because setFieldAlignment places every field component by hand from the
        // register's column rectangles.
        setLayout(null)
        setOpaque(true)
        setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, mdGUI.colors.headerBorder))
    }

    /**
     * Being a focus cycle root keeps keyboard traversal cycling within this editor's fields.
     */
    override fun isFocusCycleRoot(): Boolean {
        return true
    }

    override fun getPreferredSize(): Dimension {
        return Dimension(500, this.editorHeight)
    }

    override fun getMinimumSize(): Dimension {
        return Dimension(200, this.editorHeight)
    }

    /**
     * Returns the field for a specific grid location as described by the row and column parameters.
     */
    abstract fun getEditorField(row: Int, column: Int): TxnEditField?

    class GridCoordinates(var row: Int, var column: Int)

    /**
     * The class that manages popups for check numbers
     */
    protected inner class CheckNumPopupSpec(mdGUI: PelnoviaGUI, account: Account) : PopupEntrySpec(mdGUI) {
        var account: Account = account
            set(value) {
                // Changing the account drops the cached check numbers so the next popup loads the
                // new account's list.
                field = value
                cachedChecknums = null
            }

        private var cachedChecknums: List<String>? = null

        override fun getPopupElements(field: TxnTextField): Iterator<*> {
            val text = field.textField.text.trim { it <= ' ' }.lowercase(Locale.getDefault())
            // The popup lists the cached check number tags, then a final action that opens the
            // list editor.
            val options = ArrayList<Any>(this.checkNumTags)
            options.add(MDAction.make(mdGUI.strings().edit_list).callback { evt: ActionEvent? ->
                CheckNumbersEditor.editCheckNumbers(mdGUI, account)
                // The cache is cleared after editing so the popup shows the edited list next time.
                cachedChecknums = null
            })
            return options.iterator()
        }

        override fun entryWasSelected(field: TxnTextField, entry: Any?) {
            if (entry is String) {
                // we allow for a special "use next check number" - but only in the non-scheduling case
                if (!regInfo!!.registerType.isInSchedulingMode && entry.startsWith("<")) {
                    val checkNum = account.nextCheckNumber.toString()
                    field.text = checkNum
                    field.hidePopup()
                    super.entryWasSelected(field, checkNum)
                    return
                }
            }
            super.entryWasSelected(field, entry)
        }

        val checkNumTags: List<String>
            get() {
                var checkNumTags = cachedChecknums
                // The list is fetched from resources once per account and reused until the cache
                // is cleared.
                if (checkNumTags == null) {
                    checkNumTags = mdGUI.resources.getCheckNumberList(account)
                    cachedChecknums = checkNumTags
                }
                return checkNumTags!!
            }
    }

    fun getFocusedFieldCoordinates(): GridCoordinates? {
        // This returns null when nothing has focus or the focus owner is not inside any field. A
        // field matches when the focus owner lies within its component.
        val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return null
        val numRows = numRowsUsed
        val numCols = regInfo!!.registerType.numColumns
        // The scan is column by column, so the first matching field found in column order wins.
        for (c in 0 until numCols) {
            for (r in 0 until numRows) {
                val field = getEditorField(r, c) ?: continue
                val owner = field.component ?: continue
                if (owner === focusOwner || owner.isAncestorOf(focusOwner)) {
                    return GridCoordinates(r, c)
                }
            }
        }
        return null
    }

    /**
     * Explicitly set focus to a particular grid coordinate.
     */
    fun setFocusedField(fieldLoc: GridCoordinates) {
        val field = getEditorField(fieldLoc.row, fieldLoc.column) ?: return
        val comp = field.component ?: return
        if (comp.isFocusable) {
            comp.requestFocus()
        }
    }

    open val numRowsUsed: Int
        get() = 2

    override fun updateUI() {
        setBorder(LineBorder(mdGUI.colors.headerBorder, 1))
    }

    /**
     * Setup the various fields and components in the editor, so that these components can be used to create or edit
     * transactions.
     *
     * @param regInfo information about the register that owns this editor
     * @param registerMode whether the fields should be configured for use in a register
     */
    @Synchronized
    fun init(regInfo: RegisterInfo, registerMode: Boolean) {
        // Only the first call takes effect, so fields are built and added once. A later call with
        // another RegisterInfo is ignored.
        if (this.regInfo != null) {
            return
        }
        this.regInfo = regInfo
        val rt = regInfo.registerType
        setBackground(Color.white)
        // The height follows the row count, e.g. 2 rows at a row height of 20 gives 40 pixels.
        this.editorHeight = this.numRowsUsed * regInfo.rowHeight
        preferredSize = Dimension(500, this.editorHeight)
        minimumSize = Dimension(200, this.editorHeight)
        val numRowsUsed = this.numRowsUsed
        // This is a numRowsUsed by numColumns grid. Slots with no editor field stay null, so every
        // reader of fields must skip nulls.
        val tmpFields = Array(numRowsUsed) { arrayOfNulls<TxnEditField>(rt.numColumns) }
        for (i in tmpFields.indices) {
            for (j in tmpFields[i].indices) {
                val field = getEditorField(i, j)
                if (field != null) {
                    if (registerMode) {
                        field.configureForRegister(this)
                    }
                    val comp = field.component
                    if (comp != null) {
                        add(comp)
                    }
                }
                tmpFields[i][j] = field
            }
        }
        fields = tmpFields
        preferencesUpdated()
    }

    abstract val currentAmount: Long

    abstract val currentCurrency: CurrencyType?

    /**
     * Check if the user has changed any fields on the editor and the data needs to be saved.  This only applies to
     * editors that are actively editing a transaction object (or templates).  If this editor is used in a non-editing
     * way it is OK to just return false.
     *
     * @return check if the data entered in the editor should be saved back to a transaction
     */
    abstract fun dataNeedsSaving(txn: AbstractTxn?): Boolean

    /**
     * Save the data in the editor to a transaction that has been selected by the user.
     *
     * @param txn the transaction to be modified with the data in this editor
     */
    protected abstract fun saveTxn(txn: AbstractTxn?): Boolean

    /**
     * Set the check number displayed in the editor.  This is only valid for editors that have a checknum field.
     * Non-checkbook editors which do not display a checknum field can ignore this method.
     * Use this method sparingly, only when you think it is OK to set the check number.
     *
     * @param checkNum the string representation of a check number
     */
    abstract fun setCheckNumber(checkNum: String?)

    /**
     * Set the payee displayed in the editor.  This is only valid for editors that have a payee field.
     * If this method is used on an editor that lacks this field, the method will be ignored.  Use this method
     * sparingly, only when you think it is OK to set the payee.  If the field is actively being edited, then clobbering
     * the value will be undesireable.
     *
     * @param payee the payee value to set
     */
    abstract fun setPayee(payee: String?)

    /**
     * Set the memo displayed in the editor.  This is only valid for editors that have a memo field.
     * If this method is used on an editor that lacks this field, the method will be ignored.  Use this method
     * sparingly, only when you think it is OK to set the memo.  If the field is actively being edited, then clobbering
     * the value will be undesireable.
     *
     * @param memo the memo value to set
     */
    abstract fun setMemo(memo: String?)

    /**
     * Record a transaction, making it part of the book, and creating an UndoableChange.
     *
     * @param txn       the transaction to modify with the view values; this txn should already have all the data in its
     * fields except for the values stored in the view
     * @param modifier  a callback that gets invoked after all the edit information has been gathered
     * and before the change is finalized
     *
     * @return TRUE if the transaction was recorded, FALSE if not
     */
    fun recordTxnWithModifier(txn: AbstractTxn, modifier: TxnModifier?): Boolean {
        return recordTxnWithModifier(txn, null, modifier)
    }

    /**
     * Record a transaction, making it part of the book, and adding it to the supplied UndoableChange, if it is not
     * null, or creating a new UndoableChange and adding to that.
     *
     * @param txn           the transaction to modify with the view values; this txn should already have all the data in
     * its fields except for the values stored in the view
     * @param outerChange   an optional UndoableChange that this txn should be added to in the event that this call is
     * made as part of a larger edit operation
     * @param modifier      a callback that gets invoked prior to finishing the change
     *
     * @return TRUE if the transaction was recorded, FALSE if not
     */
    fun recordTxnWithModifier(txn: AbstractTxn, outerChange: UndoableChange?, modifier: TxnModifier?): Boolean {
        val change = outerChange ?: UndoableChange()
        val rt = regInfo!!.registerType
        val nonLocalTxn = rt.affectsGlobalTxns()
        // The modification begins before saveTxn copies the view values in, so the change captures
        // the transaction's prior state.
        change.beginModification(txn)
        if (nonLocalTxn) {
            if (!saveTxn(txn)) {
                return false
            }
            // The modifier runs after the editor's values are saved and before the change is
            // finished, so its edits are included in the undo record.
            modifier?.modifyTxn(txn)
            // finalize the modification, record it with the undomanager, and notify the gui to update this txn
            change.finishModification(txn)
            // Only registers affecting global transactions record an undoable change. The local
            // branch below saves without touching the undo manager.
            val undo = txn.book.undoManager!!
            undo.recordChange(change)
            if (!rt.suppressDateColumn && nonLocalTxn) {
                AccountDetailPanel.lastTxnDate = txn.dateInt
            }
            regInfo!!.register?.txnRecorded(txn)
            // An unset preference counts as "y", so the sound plays by default.
            if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y") == "y") {
                mdGUI.sounds.playSound("cash_register.wav")
            }
        } else {
            if (!saveTxn(txn)) {
                return false
            }
            modifier?.modifyTxn(txn)
            regInfo!!.register?.txnRecorded(txn)
        }
        return true
    }

    /** Load this editor with a transaction.  */
    abstract fun loadTxn(txn: AbstractTxn?)

    /**
     * Get the array of extra actions that should be displayed on the editor panel.  Some registers need to show actions
     * like "OK" or "Cancel" so this array will contain those actions and an array of buttons will be created for them.
     */
    abstract fun getExtraActions(): Array<Action?>?

    override fun requestFocus() {
        for (r in fields.indices) {
            for (c in fields[r].indices) {
                val field = fields[r][c]
                if (field != null) {
                    val comp = field.component
                    if (comp != null) {
                        // When javaVersion is below 100400000 the focusable check is skipped and
                        // the first present component gets focus. Otherwise non-focusable
                        // components are passed over. If nothing qualifies, focus goes to the
                        // editor itself.
                        if (PelnoviaGUI.javaVersion < 100400000 || comp.isFocusable) {
                            comp.requestFocus()
                            return
                        }
                    }
                }
            }
        }
        super.requestFocus()
    }

    fun setFieldAlignment() {
        // This is called with the current width before rowRectangles is read. Each field's column
        // index j selects its rectangle, so there must be at least one rectangle per column.
        regInfo!!.checkColumns(width)
        // The first row starts at y=1, below the top border. Each field is inset one pixel on both
        // sides of its column.
        val r = Rectangle(0, 1, regInfo!!.rowWidth, regInfo!!.rowHeight - 1)
        var rd: Rectangle? = null
        for (i in fields.indices) {
            for (j in fields[i].indices) {
                val field = fields[i][j] ?: continue
                val comp = field.component ?: continue
                rd = regInfo!!.rowRectangles[j]
                r.x = rd!!.x + 1
                r.width = rd.width - 2
                comp.bounds = r
                comp.invalidate()
                r.x--
            }
            // Each later row starts one pixel below the previous one and is one pixel shorter.
            // With a row height of 20, row 0 spans y=1 to 19 and row 1 spans y=21 to 38.
            r.y += r.height + 1
            r.height-- // pad for border
        }
    }

    /**
     * AWT's setBounds delegates to reshape, so both overrides may run and relayout twice.
     * Overriding both keeps the fields aligned whichever entry point a caller uses.
     */
    override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
        super.setBounds(x, y, w, h)
        setFieldAlignment()
        repaint()
    }

    override fun reshape(x: Int, y: Int, w: Int, h: Int) {
        super.reshape(x, y, w, h)
        setFieldAlignment()
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val r = getBounds()
        val numRows = this.numRowsUsed
        val colors = mdGUI.colors
        g.color = colors.registerBG1
        g.fillRect(0, 0, r.width, r.height)
        // The second row gets the alternate background band, and only once regInfo is set.
        if (numRows > 1) {
            if (regInfo != null) {
                g.color = colors.registerBG2
                g.fillRect(0, regInfo!!.rowHeight, r.width, regInfo!!.rowHeight)
            }
        }
        super.paintComponent(g)
        if (regInfo != null) {
            g.color = colors.registerGrid
            var x: Int
            // Index 0 is skipped because the first column's left edge is the editor's own edge.
            // Grid lines are drawn after super so they sit over the backgrounds.
            var i = regInfo!!.rowRectangles.size - 1
            while (i >= 1) {
                x = regInfo!!.rowRectangles[i].x
                g.drawLine(x, 0, regInfo!!.rowRectangles[i].x, r.height)
                i--
            }
        }
        drawFocus(g)
    }

    private fun drawFocus(g: Graphics) {
    }

    open fun preferencesUpdated() {
        // This does nothing before init, because there is no register type to size the grid.
        if (regInfo == null) {
            return
        }
        val rt = regInfo!!.registerType
        for (r in 0 until this.numRowsUsed) {
            for (c in 0 until rt.numColumns) {
                val field = getEditorField(r, c) ?: continue
                field.preferencesUpdated(mdGUI)
            }
        }
    }

    protected fun addAction(labelKey: String?, ks: KeyStroke?, context: Int, listener: ActionListener?): MDAction {
        val action = object : MDAction(mdGUI, labelKey, labelKey, listener) {
            override fun actionPerformed(evt: ActionEvent) {
                super.actionPerformed(evt)
            }
        }
        if (ks != null) {
            // The keystroke and the action are both registered under labelKey, which links the
            // input map to the action map. The accelerator is also set so the key can be shown
            // with the action.
            getInputMap(context).put(ks, labelKey)
            action.putValue(Action.ACCELERATOR_KEY, ks)
        }
        actionMap.put(labelKey, action)
        return action
    }

    /**
     * A callback used by these editors to apply their own settings to text fields that are managed inside
     * the subclassed editors.
     *
     * @param field the text field that is passing its "this" reference
     */
    fun applyEditorUI(field: JTextField?) {
    }

    companion object {
        private val defaultMargin = Insets(2, 1, 1, 1)
    }
}

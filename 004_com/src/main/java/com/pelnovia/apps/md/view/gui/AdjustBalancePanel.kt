/*
 * Builds a panel that sets an account's balance adjustment from either a target balance or an
 * adjustment amount, and keeps the two fields in sync through document listeners guarded by a
 * shared flag. Every calculation measures against the full balance or the current balance, chosen
 * by the include-future checkbox. Toggling that box shifts the target by the total of transactions
 * dated after today. A popup offers preset targets per adjustment type. showInWindow wraps the
 * panel in an OK dialog whose action saves the result as an undoable change.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.AdjustmentType.BALANCE
import com.pelnovia.apps.md.view.gui.AdjustmentType.CLEARED_BALANCE
import com.pelnovia.apps.md.view.gui.AdjustmentType.CURRENT_BALANCE
import com.pelnovia.apps.md.view.gui.AdjustmentType.DOWNLOADED_BALANCE
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JCurrencyField
import com.pelnovia.awt.JLinkLabel
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Normalizes a label to end in colon-space: "Amount: " is kept, "Amount:" or "Amount:  " becomes
 * "Amount: ", and "Amount" becomes "Amount: ".
 */
private fun String.labelify() = if (endsWith(": ")) this else if (trim().endsWith(":")) "${trim()} " else "$this: "

/**
 * When initialTarget is given, it overrides both the stored adjustment and the preset balance as
 * the first target shown.
 */
class AdjustBalancePanel(val mdGUI: PelnoviaGUI, val account: Account, val initialTarget: Long? = null) : JPanel(GridBagLayout()) {
    val strings = mdGUI.strings()
    val targetBalanceField = JCurrencyField(account.currencyType, account.book.currencies, mdGUI.preferences.decimalChar, mdGUI.preferences.thousandsSeparator)
    val adjustmentAmountField = JCurrencyField(account.currencyType, account.book.currencies, mdGUI.preferences.decimalChar, mdGUI.preferences.thousandsSeparator)
    val shortcutAction = MDAction.make(strings.adjust_to_match).callback { showShortcutPicker() }
    val shortcutLabel = JLinkLabel(shortcutAction as Action)
    val includeFutureBox = JCheckBox(strings.adjustment_including_future_txns, false)
    /**
     * Assigning a type refills the target field from that type's balance.
     */
    var adjustmentType = BALANCE
        set(value) {
            field = value
            updateTargetBalance(value)
        }

    /**
     * Attached to the target field, so any edit there recomputes the amount.
     */
    val adjustmentUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = updateAdjustmentAmountFromTarget()
        override fun removeUpdate(e: DocumentEvent) = updateAdjustmentAmountFromTarget()
        override fun changedUpdate(e: DocumentEvent) = updateAdjustmentAmountFromTarget()
    }
    /**
     * Attached to the amount field, so any edit there recomputes the target.
     */
    val targetUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = updateAdjustmentTargetFromAmount()
        override fun removeUpdate(e: DocumentEvent) = updateAdjustmentTargetFromAmount()
        override fun changedUpdate(e: DocumentEvent) = updateAdjustmentTargetFromAmount()
    }
    // keeps the two document listeners from triggering each other
    var updatingAmounts = false
    var dialogWindow: OKButtonWindow? = null

    init {
        targetBalanceField.value = initialTarget ?: account.balanceAdjustment
        var y = 0
        shortcutLabel.horizontalTextPosition = 4 // RIGHT
        add(JLabel(strings.adjustment_target.labelify()), GridC.getc(0, y).label())
        add(targetBalanceField, GridC.getc(1, y).field())
        add(shortcutLabel, GridC.getc(2, y++).west().leftInset(8))
        add(Box.createVerticalStrut(8), GridC.getc(1, y++))
        add(JLabel(strings.adjustment_amount.labelify()), GridC.getc(0, y).label())
        add(adjustmentAmountField, GridC.getc(1, y++).field())
        add(Box.createVerticalStrut(8), GridC.getc(1, y++))
        add(includeFutureBox, GridC.getc(1, y++).field())
        // Starts from the current balance and may also set the checkbox. An explicit initialTarget
        // then replaces that value.
        updateTargetBalance(CURRENT_BALANCE)
        initialTarget?.let { targetBalanceField.value = it }

        // Listeners are registered last, so the value assignments above do not compute an
        // adjustment amount.
        includeFutureBox.addActionListener { includeFutureTxnsDidChange() }
        targetBalanceField.document.addDocumentListener(adjustmentUpdater)
        adjustmentAmountField.document.addDocumentListener(targetUpdater)
    }

    /**
     * The checkbox is set before the field, so the amount that the target listener recomputes
     * already uses the matching basis. A null result leaves the box as it is. Setting isSelected
     * fires no action event, so the target is not shifted a second time.
     */
    fun updateTargetBalance(adjustmentType: AdjustmentType) {
        val balance = adjustmentType.balanceOfAccount(account)
        adjustmentType.includesFutureTransactions()?.let { includeFutureBox.isSelected = it }
        targetBalanceField.value = balance
    }

    /**
     * Example: currentBalance 1000, target 1250 and box clear give an amount of 250. Writing the
     * amount fires targetUpdater, which returns at once because the flag is set. The finally block
     * clears the flag even if parsing throws.
     */
    fun updateAdjustmentAmountFromTarget() {
        if (updatingAmounts) return
        updatingAmounts = true
        try {
            val actual = if (includeFutureBox.isSelected) account.balance else account.currentBalance
            val target = targetBalanceField.parseValue()
            val adjustment = target - actual
            adjustmentAmountField.value = adjustment
        } finally {
            updatingAmounts = false
        }
    }

    /**
     * This is the inverse of the method above: an actual balance of 1000 plus an amount of -50
     * gives a target of 950.
     */
    fun updateAdjustmentTargetFromAmount() {
        if (updatingAmounts) return
        updatingAmounts = true
        try {
            val actual = if (includeFutureBox.isSelected) account.balance else account.currentBalance
            val adjustment = adjustmentAmountField.parseValue()
            targetBalanceField.value = actual + adjustment
        } finally {
            updatingAmounts = false
        }
    }


    /**
     * Example: with a target of 1000 and future transactions summing 200, checking the box gives
     * 1200 and unchecking gives 1000 again. The write fires adjustmentUpdater, which recomputes
     * the amount against the new basis.
     */
    fun includeFutureTxnsDidChange() {
        val today = DateUtil.getStrippedDateInt()
        // Only dates strictly after today count, so today's transactions are not shifted.
        val future = account.book.transactionSet.getTransactionsForAccount(account).filter { it.dateInt > today }
        val futureTxnsTotal = future.sumOf { it.value }
        val oldBalance = targetBalanceField.value
        val newBalance = if (includeFutureBox.isSelected) oldBalance + futureTxnsTotal else oldBalance - futureTxnsTotal
        targetBalanceField.value = newBalance
    }

    /**
     * Builds a new popup on each call with one entry per preset. Disabled entries show only the
     * name. Enabled ones add the formatted balance and, when asOfDate is non-null, its date. The
     * popup opens just below the link label.
     */
    fun showShortcutPicker() {
        val adjustmentTypes = arrayOf(CURRENT_BALANCE, BALANCE, CLEARED_BALANCE, DOWNLOADED_BALANCE)
        val prefs = mdGUI.preferences
        JPopupMenu().apply {
            adjustmentTypes.forEach {
                val action = MDAction.make().callback { _ -> updateTargetBalance(it) }
                action.isEnabled = it.canApplyTo(account)
                val title = StringBuilder()
                title.append(mdGUI.resources.getString(it))
                if (action.isEnabled) {
                    title.append(" ").append(account.currencyType.formatFancy(it.balanceOfAccount(account), prefs.decimalChar))
                    it.asOfDate(account)?.let { d -> title.append(" (").append(strings.as_of).append(" ").append(prefs.shortDateFormatter.format(d)).append(")") }
                }
                action.name(title.toString())
                add(action as Action)
            }
        }.show(shortcutLabel, 0, shortcutLabel.height)
    }

    /**
     * Example: a stored adjustment of 50, a currentBalance of 1050 and a target of 1000 give
     * newAdjustment -50, so the stored value becomes 0. The begin and finish calls bracket the
     * write for undo. The method always returns true.
     */
    fun saveAdjustment(): Boolean {
        val targetBalance = targetBalanceField.value
        val currentAdjustment = account.balanceAdjustment
        val actual = if (includeFutureBox.isSelected) account.balance else account.currentBalance
        val newAdjustment = targetBalance - actual
        val adjustedAdjustment = newAdjustment + currentAdjustment
        val change = UndoableChange()
        change.beginModification(account)
        account.balanceAdjustment = adjustedAdjustment
        change.finishModification(account)
        mdGUI.undoManager.recordChange(change)
        return true
    }

    fun showInWindow(parent: Component) {
        border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        // The dialog is kept in dialogWindow so that the OK callback can hide it after a save.
        // Pressing Escape does not cancel it.
        OKButtonWindow(mdGUI, parent, strings.check_num_settings_title, null, 3).also {
            dialogWindow = it
            it.title = strings.adjustment_win_title.replace("{account_name}", account.fullAccountName)
            it.setInputPanel(this)
            it.escapeKeyCancels = false
            it.setRememberSizeLocationKeys("adjustment_settings", null, Dimension(400, 220))
            it.buttonPanel.setOKAction(MDAction.make(strings.adjustment_save).callback {
                if (saveAdjustment())
                    dialogWindow?.isVisible = false
            })
            it.isVisible = true
        }
    }
}

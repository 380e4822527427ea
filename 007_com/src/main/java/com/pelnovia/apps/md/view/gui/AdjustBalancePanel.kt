/*
 * Builds a form with two linked currency fields: a target balance and the adjustment amount needed
 * to reach it. A checkbox picks whether the account's full balance or its current balance is the
 * basis, and a link opens a menu of preset target balances. Two document listeners keep the fields
 * in step, and the updatingAmounts flag stops each write from bouncing back. Saving turns the
 * target into a new balanceAdjustment on the account as an undoable change. showInWindow hosts the
 * panel in a dialog, and that dialog's OK button does the save.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JCurrencyField
import com.pelnovia.awt.JLinkLabel
import com.pelnovia.awt.consumeEscapeKey

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import kotlin.jvm.JvmOverloads

/**
 * A panel which lets the user enter an adjustment to an account's balance.
 */
class AdjustBalancePanel @JvmOverloads constructor(
  val mdGUI: PelnoviaGUI,
  val account: Account,
  val initialTarget: Long? = null,
) : JPanel(GridBagLayout()) {
  val strings = mdGUI.strings()
  val targetBalanceField = JCurrencyField(
    account.currencyType,
    account.book.currencies,
    mdGUI.preferences.decimalChar,
    mdGUI.preferences.thousandsSeparator,
  )
  val adjustmentAmountField = JCurrencyField(
    account.currencyType,
    account.book.currencies,
    mdGUI.preferences.decimalChar,
    mdGUI.preferences.thousandsSeparator,
  )

  val shortcutAction = MDAction
    .make(strings.adjust_to_match)
    .callback { showShortcutPicker() }
  val shortcutLabel = JLinkLabel(shortcutAction)

  val includeFutureBox = JCheckBox(
    strings.adjustment_including_future_txns,
    false,
  )

  /**
   * Assigning this reloads the target field and the checkbox from the chosen type's balance.
   */
  var adjustmentType: AdjustmentType = AdjustmentType.BALANCE
    set(value) {
      field = value
      this.updateTargetBalance(value)
    }

  /**
   * Any edit to the target field recomputes the amount field from it.
   */
  val adjustmentUpdater: DocumentListener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentAmountFromTarget()
    }

    override fun removeUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentAmountFromTarget()
    }

    override fun changedUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentAmountFromTarget()
    }
  }
  /**
   * Any edit to the amount field recomputes the target field from it.
   */
  val targetUpdater: DocumentListener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentTargetFromAmount()
    }

    override fun removeUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentTargetFromAmount()
    }

    override fun changedUpdate(e: DocumentEvent) {
      this@AdjustBalancePanel.updateAdjustmentTargetFromAmount()
    }
  }
  /**
   * This is true while one sync method writes the other field. The listener event that write fires
   * then returns early, so the two fields never loop updating each other.
   */
  var updatingAmounts = false

  var dialogWindow: OKButtonWindow? = null

  init {
    // Uses initialTarget if one was given, otherwise the account's existing balanceAdjustment. The
    // document listeners are attached only at the end of init, so values set here do not fill the
    // amount field.
    targetBalanceField.value = initialTarget ?: account.balanceAdjustment
    var y = 0

    this.shortcutLabel.horizontalTextPosition = SwingConstants.RIGHT

    // adjustment target row: "Target:  [            ] []"
    this.add(
      JLabel(getLabelify(strings.adjustment_target)),
      GridC.getc(0, y).label(),
    )
    this.add(
      targetBalanceField,
      GridC.getc(1, y).field(),
    )
    this.add(
      this.shortcutLabel,
      GridC.getc(2, y).west().leftInset(8),
    )
    y++

    // spacing
    this.add(
      Box.createVerticalStrut(8),
      GridC.getc(1, y),
    )
    y++

    // adjustment amount row: "Amount:  [            ]"
    this.add(
      JLabel(getLabelify(strings.adjustment_amount)),
      GridC.getc(0, y).label(),
    )
    this.add(
      adjustmentAmountField,
      GridC.getc(1, y).field(),
    )
    y++

    // spacing
    this.add(
      Box.createVerticalStrut(8),
      GridC.getc(1, y),
    )
    y++

    // "include future txns" row
    this.add(
      includeFutureBox,
      GridC.getc(1, y).field(),
    )
    y++

    if (initialTarget == null) this.updateTargetBalance(AdjustmentType.CURRENT_BALANCE)

    // wire up listeners
    this.includeFutureBox.addActionListener { _ ->
      this.includeFutureTxnsDidChange()
    }
    // These listeners are attached after every initial value is set, so setup writes do not
    // trigger the sync methods.
    this.targetBalanceField.document.addDocumentListener(adjustmentUpdater)
    this.adjustmentAmountField.document.addDocumentListener(targetUpdater)
  }

  /**
   * The checkbox is set before the value, because the value write fires adjustmentUpdater. That
   * listener reads the checkbox to choose which balance to subtract.
   */
  fun updateTargetBalance(adjustmentType: AdjustmentType) {
    val balance = adjustmentType.balanceOfAccount(account)
    val includeFuture = adjustmentType.includesFutureTransactions()
    this.includeFutureBox.isSelected = includeFuture
    this.targetBalanceField.value = balance
  }

  /**
   * The target minus the chosen balance gives the amount. For example, a target of 1000 with the
   * box unchecked and currentBalance 800 gives 200. The amount write fires targetUpdater, which
   * returns at once because the flag is set.
   */
  fun updateAdjustmentAmountFromTarget() {
    if (this.updatingAmounts)
      return
    this.updatingAmounts = true
    try {
      val actual = if (includeFutureBox.isSelected) account.balance else account.currentBalance
      val target = targetBalanceField.parseValue()
      val adjustment = target - actual
      adjustmentAmountField.value = adjustment
    } finally {
      this.updatingAmounts = false
    }
  }

  /**
   * This is the inverse of the method above. An amount of 50 against a basis of 800 makes the
   * target 850.
   */
  fun updateAdjustmentTargetFromAmount() {
    if (this.updatingAmounts)
      return
    this.updatingAmounts = true
    try {
      val actual = if (includeFutureBox.isSelected) account.balance else account.currentBalance
      val adjustment = adjustmentAmountField.parseValue()
      targetBalanceField.value = actual + adjustment
    } finally {
      this.updatingAmounts = false
    }
  }

  /**
   * Moves the target by the total of transactions dated after today, adding it when the box is
   * checked and subtracting it when unchecked. For example, a target of 850 with a future total of
   * -100 becomes 750 when the box is checked. The target write then recomputes the amount against
   * the new basis.
   */
  fun includeFutureTxnsDidChange() {
    val today = DateUtil.getStrippedDateInt()
    val futureTxnsTotal = account
      .book.transactionSet.getTransactionsForAccount(account)
      .filter { it.dateInt > today }
      .sumOf { it.value }
    val oldBalance = targetBalanceField.value
    val newBalance = if (includeFutureBox.isSelected) {
      oldBalance + futureTxnsTotal
    } else {
      oldBalance - futureTxnsTotal
    }
    targetBalanceField.value = newBalance
  }

  /**
   * Lists four of the five types; CONFIRMED_BALANCE is not offered. Types that fail canApplyTo are
   * shown but disabled. Enabled entries also show the formatted balance and, when asOfDate is not
   * null, the date. Picking an entry calls updateTargetBalance.
   */
  fun showShortcutPicker() {
    val adjustmentTypes = arrayOf(
      AdjustmentType.CURRENT_BALANCE,
      AdjustmentType.BALANCE, // "future including"
      AdjustmentType.CLEARED_BALANCE,
      AdjustmentType.DOWNLOADED_BALANCE,
    )
    val prefs = mdGUI.preferences
    val menu = JPopupMenu().also { consumeEscapeKey(it) }
    for (adjustmentType in adjustmentTypes) {
      val action = MDAction
        .make()
        .callback { this.updateTargetBalance(adjustmentType) }
      val enabled = adjustmentType.canApplyTo(this.account)
      action.isEnabled = enabled

      val title = StringBuilder()
      title.append(this.mdGUI.resources.getString(adjustmentType))
      if (enabled) {
        title
          .append(" ")
          .append(account.currencyType.formatFancy(adjustmentType.balanceOfAccount(account), prefs.decimalChar))
        val integer = adjustmentType.asOfDate(account)
        if (integer != null) {
          title
            .append(" (").append(strings.as_of).append(" ")
            .append(prefs.getShortDateFormatter().format(integer))
            .append(")")
        }
      }
      action.name(title.toString())
      menu.add(action)
    }

    // Opens the menu just below the link label.
    menu.show(shortcutLabel, 0, shortcutLabel.height)
  }

  /**
   * Adds the needed change to the existing adjustment, not replacing it. For example, a target of
   * 1000, a basis of 800 and an existing adjustment of 30 store 230. The begin/finish pair around
   * the assignment lets the undo manager revert the change. This method always returns true.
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
    this.mdGUI.getUndoManager()!!.recordChange(change)
    return true
  }

  fun showInWindow(parent: Component?) {
    // Empty border gives the panel a 20-pixel margin inside the dialog.
    border = BorderFactory.createEmptyBorder(20, 20, 20, 20)

    val win = OKButtonWindow(
      this.mdGUI,
      parent,
      strings.check_num_settings_title,
      null,
      3,
    ).apply {
      title = strings.adjustment_win_title.replace("{account_name}", account.fullAccountName, false)
      setInputPanel(this@AdjustBalancePanel)
      setEscapeKeyCancels(false)
      setRememberSizeLocationKeys("adjustment_settings", null, Dimension(400, 220))
      buttonPanel.setOKAction(MDAction.make(strings.adjustment_save).callback { _ ->
        if (saveAdjustment()) {
          this@AdjustBalancePanel.dialogWindow?.isVisible = false
        }
      })
    }
    // Stored so the OK callback can hide the dialog after a successful save.
    this.dialogWindow = win
    win.isVisible = true
  }
}

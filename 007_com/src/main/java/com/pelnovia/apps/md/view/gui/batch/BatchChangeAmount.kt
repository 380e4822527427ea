package com.pelnovia.apps.md.view.gui.batch

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.math.roundToLong

/**
 * A [BatchChangeAction] implementation where the user can change the amount value of all the
 * currently selected register transactions via an expression, as supported by [CurrencyUtil]
 *
 * This includes transactions within txns or transfers involving any account/currency.
 *
 * [FORMULA_PREF_KEY] contains the expression used most recently in this context
 */
class BatchChangeAmount(mdGUI: PelnoviaGUI, book: AccountBook, register: TxnRegister)
  : BatchChangeAction(mdGUI, book, register, CHANGE_AMOUNT) {

  /**
   * Processes an event of the user selecting this action
   *
   * @param evt The triggering event (not used)
   */
  override fun actionPerformed(evt: ActionEvent?) {
    val txns = register.selectedTxnList
    if (txns.isNullOrEmpty()) {
      mdGUI.showErrorMessage(register, mdGUI.strings().no_txns_selected)
      return
    }

    // The first selected txn's account decides the currency used for the example preview, and holds
    // the remembered formula.
    val txn0 = txns.first() as AbstractTxn // assert would be a better alternative
    val decChar = mdGUI.preferences.decimalChar

    val formulaResultLabel = JLabel("")
    val formulaField = JTextField("", 36)
    formulaField.horizontalAlignment = SwingConstants.LEFT

    val account0 = txn0.account
    val currencyType = account0.currencyType
    val currencies = book.currencies

    // establish a simple GUI with a text description and an input field for the new value
    val panel = JPanel(GridBagLayout())
    panel.add(JTextPanel(mdGUI.strings.batch_change_amount_desc),
        GridC.getc(0, 0).fillboth().colspan(2).bottomInset(16))
    panel.add(JLabel(mdGUI.resources.labelify(mdGUI.strings.new_amount_label)),
        GridC.getc(0, 1).label())
    panel.add(formulaField, GridC.getc(1, 1).field())
    panel.add(JLabel(mdGUI.resources.labelify(mdGUI.strings.new_amount_example_result_label)),
        GridC.getc(0, 2).label())
    panel.add(formulaResultLabel, GridC.getc(1, 2).east())

    // support an example operation and result as you edit the amount expression
    formulaField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent?) {
        updateResult()
      }

      override fun removeUpdate(e: DocumentEvent?) {
        updateResult()
      }

      override fun changedUpdate(e: DocumentEvent?) {
        updateResult()
      }

      fun updateResult() {
        // Fixed sample amount run through the formula only to preview a result; it never touches
        // real transactions.
        val originalAmount = 123456L
        val originalExampleAmount = currencyType.format(originalAmount, decChar)
        val originalFormattedAmount = currencyType.formatFancy(originalAmount, decChar)
        val formula = formulaField.text.replace("{value}", originalExampleAmount)
        try {
          val changedValue = CurrencyUtil.parseCurrencyExpression(formula, decChar, currencyType, currencies, false)
          formulaResultLabel.text = "$originalFormattedAmount -> ${currencyType.formatFancy(changedValue, decChar)}"
        } catch (e: Exception) {
          AppDebug.ALL.log("Error parsing amount formula text (${formulaField.text}): $e")
        }
        formulaField.repaint()
      }
    })

    // retrieve and restore the most recent formula for this account, or use a default
    formulaField.text = account0.getPreference(FORMULA_PREF_KEY, null) ?: DEFAULT_AMOUNT_EXPRESSION

    batchChangeTitle = mdGUI.strings.batch_change_amount
    // Cancelling leaves every txn unchanged and doesn't save the formula.
    if (!showComponent(panel)) return

    val value = formulaField.text
    // The formula is saved only on the first txn's account, so it comes back when a batch starts
    // from that account.
    account0.setPreference(FORMULA_PREF_KEY, value)

    // ready to make the change, so start with recording an UndoableChange to hold all the change notices
    val change = UndoableChange()

    // go through each txn and change the amount accordingly (with a bit of error checking and handling)
    // record changes in the undoable change object in case the batch changes are to be undone
    for (txn in txns) {
      change.beginModification(txn as PelnoviaSyncableItem)
      val txnCurr = txn.account.currencyType
      val oldValue = txn.value
      // {value} is formatted in each txn's own account currency, not the first txn's.
      val formulaToEvaluate = value.replace("{value}", txnCurr.format(oldValue, decChar))
      val changedValue = CurrencyUtil.parseCurrencyExpression(formulaToEvaluate, decChar, txnCurr, currencies, false, txn.dateInt)
      // A zero old value would make the ratio divide by zero, so such txns, and ones the formula
      // turns into zero or leaves equal, are skipped. beginModification still ran for them but
      // finishModification doesn't.
      if (changedValue != oldValue && oldValue != 0L && changedValue != 0L) {

        // we calculate a ratio between the original and new values so that we can apply that same ratio to
        // all of the splits within a parent, while ensuring that the splits will still sum to the parent, without
        // lucky or unlucky rounding errors leaving the parent and its children values off by a penny or so
        val amountRatio = changedValue.toDouble() / oldValue.toDouble()
        when (txn) {
          is ParentTxn -> txn.allSplits.forEach {
            // Scaling both split and parent amounts by one ratio keeps them in proportion. For
            // example, with a ratio of -1 a split of 40.00 becomes -40.00.
            it.setAmount((it.splitAmount * amountRatio).roundToLong(), it.rate, (it.parentAmount * amountRatio).roundToLong())
          }
          is SplitTxn -> txn.setAmount((txn.splitAmount * amountRatio).roundToLong(), txn.rate, (txn.parentAmount * amountRatio).roundToLong())
        }
        change.finishModification(txn as PelnoviaSyncableItem)
      }
    }

    // use the UndoManager to log a single UndoableChange. If not available, then just do the redo() here.
    book.undoManager?.recordChange(change) ?: change.redo()
  }

  companion object {
    /**
     * JvmField lets Java callers read this as a plain static field.
     */
    @JvmField
    val CHANGE_AMOUNT = "table_column_amount"

    // Hidden preference key used by [BatchChangeAmount] to store the most recent amount expression
    val FORMULA_PREF_KEY = "batch_change_amt_expression"

    // Default amount-change expression
    val DEFAULT_AMOUNT_EXPRESSION = "{value} * -1"
  }
}

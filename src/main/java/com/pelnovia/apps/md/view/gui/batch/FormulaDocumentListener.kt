/*
 * Gives a live preview of a formula. Every insert, remove or attribute change on the watched
 * document reruns updateResult. It replaces the placeholder with a fixed sample amount, evaluates
 * the expression in the first currency and shows "original -> result" in the label.
 */
package com.pelnovia.apps.md.view.gui.batch

import com.pelnovia.apps.md.model.CurrencyTable
import com.pelnovia.apps.md.model.CurrencyType
import com.pelnovia.util.StringUtils

import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class FormulaDocumentListener(
    private val firstCurrency: CurrencyType,
    private val decChar: Char,
    private val formulaField: JTextField,
    private val currencies: CurrencyTable,
    private val formulaResultLabel: JLabel
) : DocumentListener {

    override fun insertUpdate(e: DocumentEvent?) {
        updateResult()
    }

    override fun removeUpdate(e: DocumentEvent?) {
        updateResult()
    }

    override fun changedUpdate(e: DocumentEvent?) {
        updateResult()
    }

    // previews the formula by applying it to a sample amount
    fun updateResult() {
        val originalAmount = 123456L
        val originalExampleAmount = firstCurrency.format(originalAmount, decChar)
        // The plain format output goes into the expression, and the fancy form is used only for
        // the label.
        val originalFormattedAmount = firstCurrency.formatFancy(
            originalAmount,
            decChar
        )
        val text = formulaField.text
        // Every "{value}" occurrence is replaced; text with no placeholder is evaluated as typed.
        val formula = text.replace("{value}", originalExampleAmount)
        val result =
            StringUtils.parseCurrencyExpression(formula, decChar, firstCurrency, currencies, false)
        // The result is shown in the same first currency as the sample.
        formulaResultLabel.text = originalFormattedAmount + " -> " +
                firstCurrency.formatFancy(result, decChar)
    }

}

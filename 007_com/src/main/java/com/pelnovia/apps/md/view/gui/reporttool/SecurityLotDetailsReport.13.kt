/*
 * Defines the helpers for a report built from security lots: a result record for one lot row,
 * record keys with localized labels, a list renderer for securities, a lot status enum, and a
 * Totalizer for money sums. Totalizer keeps parallel sums of value and cost basis in local and
 * target currency for open and realized amounts. Each sum is also split into long-term and
 * short-term buckets, and gains are computed on read as value minus basis. Totalizers can be
 * merged with addFrom, so smaller totals can be rolled into larger ones.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import java.awt.Color
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList

class SecurityLotDetailsReport : ReportGenerator {

    /**
     * Starts as null. Totalizer's constructor takes a non-null CurrencyType, so this must be
     * assigned before it can be passed there.
     */
    private var targetCurrency: CurrencyType? = null

    /**
     * Bundles a possibly null row with the purchased and open share counts and the status text
     * worked out for the same lot.
     */
    private data class LotRowResult(
        val row: ReportRow?,
        val purchasedShares: Long,
        val openShares: Long,
        val statusText: String,
    )

    /**
     * Each constant maps to exactly one MDStrings entry through description. A new constant needs
     * a matching branch there.
     */
    private enum class RecordKey {
        AH,
        SH,
        LOT,
        LOTS,
        LOTES,
        LOTE,
        LOTSH,
        LOTSHS,
        LOTSHC,
        LOTF,
        LOTFS,
        LOTRA,
        SST,
        AT,
        GT,
        W,
        ;

        /**
         * The when is exhaustive and has no else branch, so the compiler rejects this method if
         * any constant lacks a branch.
         */
        fun description(strings: MDStrings): String {
            return when (this) {
                AH -> strings.xprt_key_ah
                SH -> strings.xprt_key_sh
                LOT -> strings.xprt_key_lot
                LOTS -> strings.xprt_key_lots
                LOTES -> strings.xprt_key_lotes
                LOTE -> strings.xprt_key_lote
                LOTSH -> strings.xprt_key_lotsh
                LOTSHS -> strings.xprt_key_lotshs
                LOTSHC -> strings.xprt_key_lotshc
                LOTF -> strings.xprt_key_lotf
                LOTFS -> strings.xprt_key_lotfs
                LOTRA -> strings.xprt_key_lotra
                SST -> strings.xprt_key_sst
                AT -> strings.xprt_key_at
                GT -> strings.xprt_key_gt
                W -> strings.xprt_key_w
            }
        }
    }

    private class SecurityListCellRenderer(mdGUI: PelnoviaGUI) : DefaultListCellRenderer() {
        private val grey: Color? = mdGUI.colors.secondaryTextFG

        /**
         * Builds on DefaultListCellRenderer's component and only changes its text, colour and
         * opacity.
         */
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            val comp: Component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            // Values that are not CurrencyType keep the default rendering from super unchanged.
            if ((comp is JLabel) && (value is CurrencyType)) {
                val label: JLabel = comp
                // A security named "Example" with ticker "EX" is shown as "Example (EX)".
                label.setText(value.getName() + " (" + value.getTickerSymbol() + ")")
                // hidden securities are greyed out
                label.setForeground(
                    if (value.getHideInUI()) grey else if (isSelected) list?.getSelectionForeground() else list?.getForeground()
                )
                // The label paints its own background only when selected, so other rows show the
                // list's background behind the cell.
                label.setOpaque(isSelected)
            }
            // Returns the component that super produced, whether or not it was changed above.
            return comp
        }
    }

    /**
     * Each status maps to a localized title. OPEN reuses the general strings.open entry rather
     * than a status_ entry.
     */
    private enum class Status {
        OPEN,
        PARTIALLY_SOLD,
        FULLY_SOLD,
        ;

        fun title(strings: MDStrings): String {
            return when (this) {
                OPEN -> strings.open
                PARTIALLY_SOLD -> strings.status_partially_sold
                FULLY_SOLD -> strings.status_fully_sold
            }
        }
    }

    /**
     * Accumulates totals in both local and target currency for open and realized gains.
     */
    private class Totalizer(targetCurrency: CurrencyType) {
        /**
         * Stored with the totals but not used in any arithmetic here. Callers pass target-currency
         * amounts that are already converted, and this class only adds them.
         */
        val targetCurrency: CurrencyType

        /**
         * These are the overall sums. Every addOpen and addRealized call adds to them, whatever
         * its isLongTerm value. Sums are plain Long additions, so an overflow wraps around without
         * an error.
         */
        var openValueLocal: Long = 0
        var openBasisLocal: Long = 0
        var openValueTarget: Long = 0
        var openBasisTarget: Long = 0

        var realizedValueLocal: Long = 0
        var realizedBasisLocal: Long = 0
        var realizedValueTarget: Long = 0
        var realizedBasisTarget: Long = 0

        /**
         * Long-term buckets receive amounts only when isLongTerm is true.
         */
        var openValueLTLocal: Long = 0
        var openBasisLTLocal: Long = 0
        var openValueLTTarget: Long = 0
        var openBasisLTTarget: Long = 0

        var realizedValueLTLocal: Long = 0
        var realizedBasisLTLocal: Long = 0
        var realizedValueLTTarget: Long = 0
        var realizedBasisLTTarget: Long = 0

        /**
         * Short-term buckets receive amounts only when isLongTerm is false.
         */
        var openValueSTLocal: Long = 0
        var openBasisSTLocal: Long = 0
        var openValueSTTarget: Long = 0
        var openBasisSTTarget: Long = 0

        var realizedValueSTLocal: Long = 0
        var realizedBasisSTLocal: Long = 0
        var realizedValueSTTarget: Long = 0
        var realizedBasisSTTarget: Long = 0


        init {
            this.targetCurrency = targetCurrency
        }

        /**
         * Gains are derived on every read and never stored, so they always match the current sums.
         */
        val openGainLocal: Long
            get() = openValueLocal - openBasisLocal

        val openGainTarget: Long
            get() = openValueTarget - openBasisTarget

        val realizedGainLocal: Long
            get() = realizedValueLocal - realizedBasisLocal

        val realizedGainTarget: Long
            get() = realizedValueTarget - realizedBasisTarget

        val openGainLTLocal: Long
            get() = openValueLTLocal - openBasisLTLocal

        val openGainLTTarget: Long
            get() = openValueLTTarget - openBasisLTTarget

        val openGainSTLocal: Long
            get() = openValueSTLocal - openBasisSTLocal

        val openGainSTTarget: Long
            get() = openValueSTTarget - openBasisSTTarget

        /**
         * This is the open gain from amounts added with a null isLongTerm, because those reach
         * only the overall sums. For example, an overall gain of 1000 − 600 = 400, a long-term
         * gain of 250 and a short-term gain of 100 leave 400 − 250 − 100 = 50 here.
         */
        val openGainETLocal: Long
            get() = (openValueLocal - openBasisLocal) - (openValueLTLocal - openBasisLTLocal) - (openValueSTLocal - openBasisSTLocal)

        val openGainETTarget: Long
            get() = (openValueTarget - openBasisTarget) - (openValueLTTarget - openBasisLTTarget) - (openValueSTTarget - openBasisSTTarget)

        val realizedGainLTLocal: Long
            get() = realizedValueLTLocal - realizedBasisLTLocal

        val realizedGainLTTarget: Long
            get() = realizedValueLTTarget - realizedBasisLTTarget

        val realizedGainSTLocal: Long
            get() = realizedValueSTLocal - realizedBasisSTLocal

        val realizedGainSTTarget: Long
            get() = realizedValueSTTarget - realizedBasisSTTarget

        /**
         * This is the realized gain left after removing the long-term and short-term gains, which
         * is the part added with a null isLongTerm.
         */
        val realizedGainETLocal: Long
            get() = (realizedValueLocal - realizedBasisLocal) - (realizedValueLTLocal - realizedBasisLTLocal) - (realizedValueSTLocal - realizedBasisSTLocal)

        val realizedGainETTarget: Long
            get() = (realizedValueTarget - realizedBasisTarget) - (realizedValueLTTarget - realizedBasisLTTarget) - (realizedValueSTTarget - realizedBasisSTTarget)

        /**
         * Adds open values and basis amounts in local and target currency to the totalizer.
         */
        fun addOpen(valueLocal: Long, basisLocal: Long, valueTarget: Long, basisTarget: Long, isLongTerm: Boolean?) {
            // The amount is always added to the overall sums first. The term check below only
            // decides whether it also lands in a long-term or short-term bucket.
            openValueLocal += valueLocal
            openBasisLocal += basisLocal
            openValueTarget += valueTarget
            openBasisTarget += basisTarget

            // A null isLongTerm matches neither branch. The amount then counts only toward the
            // overall sums and so shows up in the ET gains.
            if (isLongTerm == true) {
                openValueLTLocal += valueLocal
                openBasisLTLocal += basisLocal
                openValueLTTarget += valueTarget
                openBasisLTTarget += basisTarget
            } else if (isLongTerm == false) {
                openValueSTLocal += valueLocal
                openBasisSTLocal += basisLocal
                openValueSTTarget += valueTarget
                openBasisSTTarget += basisTarget
            }
        }

        /**
         * Adds realized sale values and basis amounts in local and target currency to the totalizer.
         */
        fun addRealized(valueLocal: Long, basisLocal: Long, valueTarget: Long, basisTarget: Long, isLongTerm: Boolean?) {
            realizedValueLocal += valueLocal
            realizedBasisLocal += basisLocal
            realizedValueTarget += valueTarget
            realizedBasisTarget += basisTarget

            // A null term is handled the same way as in addOpen: the amount stays only in the
            // overall realized sums.
            if (isLongTerm == true) {
                realizedValueLTLocal += valueLocal
                realizedBasisLTLocal += basisLocal
                realizedValueLTTarget += valueTarget
                realizedBasisLTTarget += basisTarget
            } else if (isLongTerm == false) {
                realizedValueSTLocal += valueLocal
                realizedBasisSTLocal += basisLocal
                realizedValueSTTarget += valueTarget
                realizedBasisSTTarget += basisTarget
            }
        }

        /** Adds all totals from another totalizer, including short- and long-term split amounts. */
        fun addFrom(other: Totalizer) {
            // All 24 sum fields are merged one by one, so every new sum field needs a matching
            // line here. targetCurrency is not compared, so the caller must make sure both
            // totalizers use the same target currency.
            openValueLocal += other.openValueLocal
            openBasisLocal += other.openBasisLocal
            openValueTarget += other.openValueTarget
            openBasisTarget += other.openBasisTarget

            realizedValueLocal += other.realizedValueLocal
            realizedBasisLocal += other.realizedBasisLocal
            realizedValueTarget += other.realizedValueTarget
            realizedBasisTarget += other.realizedBasisTarget

            openValueLTLocal += other.openValueLTLocal
            openBasisLTLocal += other.openBasisLTLocal
            openValueLTTarget += other.openValueLTTarget
            openBasisLTTarget += other.openBasisLTTarget

            openValueSTLocal += other.openValueSTLocal
            openBasisSTLocal += other.openBasisSTLocal
            openValueSTTarget += other.openValueSTTarget
            openBasisSTTarget += other.openBasisSTTarget

            realizedValueLTLocal += other.realizedValueLTLocal
            realizedBasisLTLocal += other.realizedBasisLTLocal
            realizedValueLTTarget += other.realizedValueLTTarget
            realizedBasisLTTarget += other.realizedBasisLTTarget

            realizedValueSTLocal += other.realizedValueSTLocal
            realizedBasisSTLocal += other.realizedBasisSTLocal
            realizedValueSTTarget += other.realizedValueSTTarget
            realizedBasisSTTarget += other.realizedBasisSTTarget
        }
    }
}

package com.pelnovia.apps.md.view.gui.reporttool

/**
 * Reading alignment or color falls back to the column's default. Reading style, total or reference
 * falls back to the row's default, or gives null when there is no row. Setting any of them to null
 * restores inheritance.
 */
class ReportCell(
    row: ReportRow,
    text: String? = null,
    alignment: CellStyle.Alignment? = null,
    color: CellStyle.Color? = null,
    style: CellStyle.Style? = null,
    total: CellStyle.Total? = null,
    reference: Any? = null,
    callback: ((Any?, Any?) -> Unit)? = null,
    column: ReportColumn
) {

    /** the string representation for this cell's content */
    var text: String? = text
        set(value) {
            field = value
        }

    /** optional description for this cell */
    var description: String? = null

    /** the horizontal alignment for the content of a cell */
    var alignment: CellStyle.Alignment? = alignment
        get() = field ?: column.defaultAlignment

    /** the color code for this cell - allows cell by cell colorization */
    var color: CellStyle.Color? = color
        get() = field ?: column.defaultColor

    /** the style code for this cell, if overriding default report behavior */
    var style: CellStyle.Style? = style
        get() = field ?: row?.defaultStyle

    /** is this cell part of a subtotal/grandtotal? */
    var total: CellStyle.Total? = total
        get() = field ?: row?.defaultTotal

    /** allows storing a reference value in this cell */
    var reference: Any? = reference
        get() = field ?: row?.defaultReference

    /** (optional) callback when the cell is clicked */
    var callback: ((Any?, Any?) -> Unit)? = callback

    /** the row containing this cell */
    var row: ReportRow? = row

    /** gets the column corresponding to this cell */
    var column = column

    /** determine if this cell has 'blank' content and will contribute to a row not being used for UI reports */
    fun isBlank(): Boolean {
        // Reads total through the getter, so a row's default total applies. A subtotal or grand
        // total cell is never blank, even with empty text.
        if (total == null || total == CellStyle.Total.NONE) {
            if (text.isNullOrBlank()) return true
        }
        return false
    }

    //
    // the rest of this are convenience funcs for setting style attributes
    // some syntactic sugar to try and make report construction a little easier

    fun text(text: String?): ReportCell = apply { this.text = text }

    fun alignment(alignment: CellStyle.Alignment?): ReportCell = apply { this.alignment = alignment }

    fun alignLeft(): ReportCell = alignment(CellStyle.Alignment.LEFT)

    fun alignRight(): ReportCell = alignment(CellStyle.Alignment.RIGHT)

    fun alignCenter(): ReportCell = alignment(CellStyle.Alignment.CENTER)

    /**
     * Passing null makes the cell inherit the column's default alignment rather than leaving it
     * without one.
     */
    fun alignDefault(): ReportCell = alignment(null)

    fun reference(reference: Any?): ReportCell = apply { this.reference = reference }

    fun color(color: CellStyle.Color?): ReportCell = apply { this.color = color }

    fun colorPrimary(): ReportCell = color(CellStyle.Color.PRIMARY)

    fun colorSecondary(): ReportCell = color(CellStyle.Color.SECONDARY)

    fun colorNegative(): ReportCell = color(CellStyle.Color.NEGATIVE)

    fun colorPositive(): ReportCell = color(CellStyle.Color.POSITIVE)

    /**
     * When false, any color already set is kept rather than reset.
     */
    fun colorInactive(isInactive: Boolean): ReportCell {
        return if (isInactive) colorSecondary() else this
    }

    /**
     * Only a strictly negative value recolors the cell. Zero, null, NaN and positive values leave
     * the color unchanged.
     */
    fun colorForAmount(value: Number?): ReportCell = if (value != null && value.toDouble() < 0) colorNegative() else this

    fun style(style: CellStyle.Style?): ReportCell = apply { this.style = style }

    fun stylePlain(): ReportCell = style(CellStyle.Style.PLAIN)

    fun styleBold(): ReportCell = style(CellStyle.Style.BOLD)

    fun styleItalic(): ReportCell = style(CellStyle.Style.ITALIC)

    fun total(total: CellStyle.Total?): ReportCell = apply { this.total = total }

    /**
     * NONE is stored explicitly and ignores the row default, unlike null. isBlank treats both as
     * no total.
     */
    fun totalNone(): ReportCell = total(CellStyle.Total.NONE)

    fun totalSubtotal(): ReportCell = total(CellStyle.Total.SUBTOTAL)

    fun totalGrandtotal(): ReportCell = total(CellStyle.Total.GRAND)

    fun description(description: String?): ReportCell = apply { this.description = description }
}

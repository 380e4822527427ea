package com.pelnovia.apps.md.view.gui.reporttool

/**
 * Definition of a report column.
 */
class ReportColumn(
    /** Title of the column. Defaults to blank. */
    var title: String = "",

    /**
     * Unique identifier of the column.
     */
    val columnID: String
) {
    /** The max display width the column should occupy, defaults to null. */
    var maxWidth: Int? = null

    /** The default horizontal text alignment of columns if not overridden at the cell level. */
    var defaultAlignment: CellStyle.Alignment = CellStyle.Alignment.LEFT

    /** The default cell color if not overridden at the cell level. */
    var defaultColor: CellStyle.Color = CellStyle.Color.PRIMARY

    /** True to completely hide the column; false to show it. Default is false. */
    var isHidden: Boolean = false

    /**
     * Description of the column. Defaults to null.
     */
    var description: String? = null

    /**
     * True to hide the column if all data is blank; false to always show it. Default is true.
     */
    var hideIfBlank: Boolean = true

    /**
     * Set the column title per [title].
     */
    fun title(title: String): ReportColumn {
        this.title = title
        // Returning this lets the setters be chained, as the columnID is the only value the
        // constructor requires.
        return this
    }

    /**
     * Set the maximum column width to [maxWidth].
     */
    fun maxWidth(maxWidth: Int?): ReportColumn {
        // Null is accepted and puts the width back to its initial unset value, so a limit set
        // earlier can be cleared.
        this.maxWidth = maxWidth
        return this
    }

    /**
     * Set the column's default horizontal alignment to [alignment] to be used if not set at the cell level.
     */
    fun defaultAlignment(alignment: CellStyle.Alignment): ReportColumn {
        this.defaultAlignment = alignment
        return this
    }

    /**
     * Set the column's default color to [color] to be used if not set at the cell level.
     */
    fun defaultColor(color: CellStyle.Color): ReportColumn {
        this.defaultColor = color
        return this
    }

    /**
     * Set to true to completely hide the column; false to show it. Default is false.
     */
    fun hidden(isHidden: Boolean): ReportColumn {
        // This flag is stored independently of hideIfBlank; setting either one leaves the other
        // unchanged.
        this.isHidden = isHidden
        return this
    }

    /**
     * Set to true to hide the column if all data is blank; false to always show it. Default is true.
     */
    fun hideIfBlank(hideIfBlank: Boolean): ReportColumn {
        // Setting this has no effect on isHidden.
        this.hideIfBlank = hideIfBlank
        return this
    }

    /**
     * Set the column description to [description].
     */
    fun description(description: String?): ReportColumn {
        // Passing null clears a description set earlier.
        this.description = description
        return this
    }
}

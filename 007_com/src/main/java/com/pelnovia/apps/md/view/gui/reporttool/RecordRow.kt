/*
 * Holds one report row as parallel per-column arrays: labels, plus byte codes for alignment,
 * color, style and total kind, and an arbitrary reference object. Each nested enum maps its byte
 * code to the matching CellStyle value, so callers can fill columns from enum lists and readers
 * can turn stored bytes back into CellStyle values. The getters return a fixed default whenever
 * the index falls outside an array or the array is null, so the arrays may differ in length or be
 * absent. Every setter except setReference returns the row itself, so calls can be chained.
 */
package com.pelnovia.apps.md.view.gui.reporttool

class RecordRow
constructor(
  @JvmField var labels: Array<String?>? = null,
  @JvmField var align: ByteArray? = null,
  @JvmField var color: ByteArray? = null,
  @JvmField var style: ByteArray? = null,
  @JvmField var total: ByteArray? = null) {

  // Carried with the row; convertToNewReport in Report copies it onto every cell it builds from
  // this row.
  @JvmField
  var reference: Any? = null

  enum class ReportCellColor(val code: Byte) {
    BLACK(COLOR_BLACK), RED(COLOR_RED), BLUE(COLOR_BLUE), GREY(COLOR_GRAY);

    val newEnumValue: CellStyle.Color
      get() = when (this) {
        BLACK -> CellStyle.Color.PRIMARY
        RED -> CellStyle.Color.NEGATIVE
        BLUE -> CellStyle.Color.POSITIVE
        GREY -> CellStyle.Color.SECONDARY
      }

    companion object {
      /**
       * Any code without a match, such as 1 or 3, falls back to BLACK, so the method never fails
       * on an unknown byte.
       */
      fun colorForCode(code: Byte): ReportCellColor {
        return when (code) {
          COLOR_RED -> RED
          COLOR_BLUE -> BLUE
          COLOR_GRAY -> GREY
          else -> BLACK
        }
      }
    }
  }

  enum class Alignment(internal val code: Byte) {
    LEFT(ALIGN_LEFT), RIGHT(ALIGN_RIGHT), CENTER(ALIGN_CENTER);

    val newEnumValue: CellStyle.Alignment
      get() = when (this) {
        LEFT -> CellStyle.Alignment.LEFT
        RIGHT -> CellStyle.Alignment.RIGHT
        CENTER -> CellStyle.Alignment.CENTER
      }

    companion object {
      /**
       * ALIGN_LEFT and every unmatched code both give LEFT; for example, code 3 returns LEFT.
       */
      fun alignmentForCode(code: Byte): Alignment {
        return when (code) {
          ALIGN_RIGHT -> RIGHT
          ALIGN_CENTER -> CENTER
          ALIGN_LEFT -> LEFT
          else -> LEFT
        }
      }
    }
  }

  enum class Style(val code: Byte) {
    PLAIN(STYLE_PLAIN), BOLD(STYLE_BOLD), ITALIC(STYLE_ITALIC);

    val newEnumValue: CellStyle.Style
      get() = when (this) {
        PLAIN -> CellStyle.Style.PLAIN
        BOLD -> CellStyle.Style.BOLD
        ITALIC -> CellStyle.Style.ITALIC
      }

    companion object {
      /**
       * STYLE_PLAIN and every unmatched code both give PLAIN.
       */
      fun styleForCode(code: Byte): Style {
        return when (code) {
          STYLE_BOLD -> BOLD
          STYLE_ITALIC -> ITALIC
          STYLE_PLAIN -> PLAIN
          else -> PLAIN
        }
      }
    }
  }

  // NONE = not a total row
  // SUBTOTAL = a subtotal row
  // GRAND = a grand total row
  enum class Total(val code: Byte) {
    NONE(TOTAL_NONE), SUBTOTAL(TOTAL_SUBTOTAL), GRAND(TOTAL_GRANDTOTAL);

    val newEnumValue: CellStyle.Total
      get() = when (this) {
        NONE -> CellStyle.Total.NONE
        SUBTOTAL -> CellStyle.Total.SUBTOTAL
        GRAND -> CellStyle.Total.GRAND
      }

    companion object {
      /**
       * TOTAL_NONE and every unmatched code both give NONE.
       */
      fun totalForCode(code: Byte): Total {
        return when (code) {
          TOTAL_SUBTOTAL -> SUBTOTAL
          TOTAL_GRANDTOTAL -> GRAND
          TOTAL_NONE -> NONE
          else -> NONE
        }
      }
    }
  }

  companion object {
    /**
     * Created eagerly and kept apart from the instance that blankRow() returns, so the two are
     * different objects.
     */
    @JvmField
    val BLANK_ROW = RecordRow()
    /**
     * Backing field for blankRow(); it stays null until the first call.
     */
    private var blank: RecordRow? = null

    // Lazily creates a single shared blank row
    @JvmStatic fun blankRow():RecordRow {
      if (blank == null) {
        blank = RecordRow()
      }
      return blank!!
    }

    @JvmStatic
    fun newRow(): RecordRow {
      return RecordRow()
    }

    /**
     * Codes stored in the color array; 3 matches no constant, so colorForCode turns it into BLACK.
     */
    const val COLOR_BLACK   : Byte = 1
    const val COLOR_RED     : Byte = 2
    const val COLOR_BLUE    : Byte = 4
    const val COLOR_GRAY    : Byte = 5

    // Used when column data needs to be left aligned.
    const val ALIGN_LEFT         : Byte = 1
    // Used when column data needs to be right aligned.
    const val ALIGN_RIGHT        : Byte = 2
    // Used when column data needs to be center aligned.
    const val ALIGN_CENTER       : Byte = 4

    // Used to indicate a row should be plain style.
    const val STYLE_PLAIN        : Byte = 1
    // Used to indicate a row should be bold style.
    const val STYLE_BOLD         : Byte = 2
    // Used to indicate a row should be italic style.
    const val STYLE_ITALIC       : Byte = 4

    // total rendering - no total
    const val TOTAL_NONE         : Byte = 0
    // total rendering - subtotal        
    const val TOTAL_SUBTOTAL     : Byte = 1
    // total rendering - grand total        
    const val TOTAL_GRANDTOTAL   : Byte = 2
  }

  fun setLabels(labels: Array<String?>?): RecordRow {
    this.labels = labels
    return this
  }

  fun setLabels(labels: List<String>): RecordRow {
    return setLabels(labels.toTypedArray())
  }

  fun setAlignments(align: ByteArray?): RecordRow {
    this.align = align
    return this
  }

  // Builds a fresh array holding each alignment's code in list order and replaces the whole array;
  // an empty list stores an empty array, after which every getAlignment call returns ALIGN_LEFT.
  fun setAlignments(alignments: List<Alignment>): RecordRow {
    val newStyles = ByteArray(alignments.size)
    alignments.forEachIndexed { idx, a -> newStyles[idx] = a.code }
    return setAlignments(newStyles)
  }

  fun setColors(reportCellColors: List<ReportCellColor>): RecordRow {
    val newColors = ByteArray(reportCellColors.size)
    reportCellColors.forEachIndexed { idx, color -> newColors[idx] = color.code }
    return setColors(newColors)
  }

  fun setColors(color: ByteArray?): RecordRow {
    this.color = color
    return this
  }

  fun setStyles(style: ByteArray?): RecordRow {
    this.style = style
    return this
  }

  fun setStyles(styles: List<Style>): RecordRow {
    val newStyles = ByteArray(styles.size)
    styles.forEachIndexed { idx, style -> newStyles[idx] = style.code }
    return setStyles(newStyles)
  }

  fun setTotals(total: ByteArray?): RecordRow {
    this.total = total
    return this
  }

  fun setTotals(totals: List<Total>): RecordRow {
    val newTotals = ByteArray(totals.size)
    totals.forEachIndexed { idx, totalType -> newTotals[idx] = totalType.code }
    return setTotals(newTotals)
  }

  // An out-of-range index, a null labels array and a null entry all yield an empty string, so the
  // result is never null despite the nullable return type.
  fun getLabel(col: Int): String? {
    return if (col < 0 || labels == null || col >= labels!!.size) {
      ""
    } else {
      labels!![col] ?: ""
    }
  }

  // With an align array of size 3, getAlignment(5) and getAlignment(-1) both return ALIGN_LEFT
  // without reading the array.
  fun getAlignment(col: Int): Byte {
    return if (col < 0 || align == null || col >= align!!.size) {
      ALIGN_LEFT
    } else {
      align!![col]
    }
  }

  fun getColor(col: Int): Byte {
    return if (col < 0 || color == null || col >= color!!.size) {
      COLOR_BLACK
    } else {
      color!![col]
    }
  }

  fun getTotal(col: Int): Byte {
    return if (col < 0 || total == null || col >= total!!.size) {
      TOTAL_NONE
    } else {
      total!![col]
    }
  }

  fun getStyle(col: Int): Byte {
    return if (col < 0 || style == null || col >= style!!.size) {
      STYLE_PLAIN
    } else {
      style!![col]
    }
  }

  // Same effect as setReference, but returns the row so it can be chained.
  fun setReferenceObject(newReference: Any?): RecordRow {
    this.reference = newReference
    return this
  }

  fun setReference(newReference: Any?) {
    this.reference = newReference
  }

  fun getReference(): Any? {
    return this.reference
  }

  // A null entry in labels is appended as the text null, followed by the separator.
  override fun toString(): String {
    if (labels == null) {
      return "RecordRow:<no fields>"
    }
    val sb = StringBuilder()
    sb.append("ReportRow:")
    for (label in labels!!) {
      sb.append(label)
      sb.append('|')
    }
    return sb.toString()
  }
}

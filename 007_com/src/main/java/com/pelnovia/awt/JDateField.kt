package com.pelnovia.awt

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.Main
import com.pelnovia.apps.md.controller.Util
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Calendar
import java.util.Date
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * By default the column count is the length of today's date in the given format.
 */
open class JDateField @JvmOverloads constructor(
    format: CustomDateFormat,
    cols: Int = format.format(Date()).length
) : JTextField(cols), KeyListener {

    var dateFormat: CustomDateFormat = format
        set(newFormat) {
            // The old value must be read before the format changes, because reading dateInt parses
            // the text with the current format. Writing it back re-renders the text in the new
            // format.
            val tmp = dateInt
            field = newFormat
            dateInt = tmp
        }
    private val cal: Calendar = Calendar.getInstance()
    private var fm: FontMetrics? = null
    private var reformatOnFocusLost = true
    private var picker: DatePicker? = null
    private var mdGUI: PelnoviaGUI? = null
    /**
     * Holds the last accepted date. Unparsable text falls back to it.
     */
    private var _selectedDate = DateUtil.getStrippedDateInt()
    private var enterBehavior = EnterKeyBehavior.ignore

    init {
        initHotKeys()
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(evt: FocusEvent) {
                selectAll()
            }

            override fun focusLost(evt: FocusEvent) {
                hidePicker()

                // reparse (and possibly reformat) the text and record the resulting date
                internalSetDateInt(dateInt)
            }
        })
        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(evt: MouseEvent) {
                showPicker()
            }
        })
        // Shows today's date on creation.
        dateInt = _selectedDate
    }

    constructor(mdGUI: PelnoviaGUI) : this(mdGUI.main.preferences.getShortDateFormatter()) {
        this.mdGUI = mdGUI
    }

    override fun setVisible(vis: Boolean) {
        super.setVisible(vis)
        if (!vis) {
            hidePicker()
        }
    }

    /** Controls what happens if the user presses the enter key while the cursor is in the date field. */
    fun setEnterBehavior(enterBehavior: EnterKeyBehavior) {
        this.enterBehavior = enterBehavior
    }

    private fun hidePicker() {
        val thepicker = picker
        if (thepicker == null) {
            return
        }
        thepicker.hidePopover()
    }

    private fun showPicker() {
        // The picker is never shown for hidden, read-only or disabled fields.
        if (!isVisible || !isEditable || !isEnabled) {
            return
        }
        if (picker == null) {
            // The picker needs a GUI object. Without one from the constructor or the main object,
            // the click is ignored.
            if (mdGUI == null) {
                if (Main.getMainObj() == null) {
                    return
                }
                mdGUI = Main.getMainObj().getUI() as PelnoviaGUI
            }
            picker = DatePicker(mdGUI, parseDateInt())
            picker!!.setListener { evt ->
                val picker = picker!!
                val newDate = picker.selectedDate
                // Only positive dates are taken from the picker. For anything else, the popover
                // stays open.
                if (newDate > 0) {
                    dateInt = newDate
                    hidePicker()
                }
            }
        }
        picker!!.showInPopoverFromComponent(this)
    }

    fun setReformatOnFocusLost(reformat: Boolean) {
        this.reformatOnFocusLost = reformat
    }

    override fun getPreferredSize(): Dimension {
        // The preferred size equals the minimum, so the column count does not widen the field.
        return getMinimumSize()
    }

    override fun getMinimumSize(): Dimension {
        val dim = super.getMinimumSize()
        if (fm == null) {
            font?.let { fm = getFontMetrics(it) }
        }
        // Width is measured on a wide sample date string. The fallback is 35 when no font is set
        // yet.
        val strWidth = if (fm != null) fm!!.stringWidth("88/88/888888") else 35
        dim.width = Math.max(dim.width, strWidth)
        return dim
    }

    override fun updateUI() {
        // Cached metrics are dropped so that a look-and-feel change measures with the new font.
        fm = null
        super.updateUI()
    }

    private fun initHotKeys() {
        addKeyListener(this)
    }

    fun setDate(date: Long) {
        setDate(Date(date))
    }

    fun setDate(date: Date?) {
        setText(dateFormat.format(date))
        internalSetDateInt(Util.convertDateToInt(date))
    }

    var dateInt: Int
        /**
         * Get the internal date int value for this date field.
         *
         * @return the date as an int (YYYYMMDD)
         */
        get() = internalGetDateInt()
        /**
         * Set the int value of the field, using that integer as the internal date int (YYYYMMDD)
         *
         * @param date the date as an int (YYYYMMDD)
         */
        set(date) {
            setText(dateFormat.format(date))
            internalSetDateInt(date)
        }

    private fun internalSetDateInt(newDate: Int) {
        val oldDate = _selectedDate
        _selectedDate = newDate
        // An int property change is not delivered when the old and new dates are equal.
        firePropertyChange(PROP_DATE_CHANGED, oldDate, _selectedDate)
    }

    override fun setText(text: String) {
        super.setText(text)
        if (picker != null) {
            // Keeps the picker's selection in step with any text change, typed or programmatic.
            picker!!.selectedDate = parseDateInt()
        }
    }

    fun getStringFromDate(date: Date?): String {
        return dateFormat.format(date)
    }

    fun getStringFromDateInt(date: Int): String {
        return dateFormat.format(date)
    }

    fun getDateIntFromString(dateStr: String?): Int {
        try {
            // parse string into an int with our current date formatter
            val cal: Calendar = this.cal
            DateUtil.setCalendarDate(cal, dateFormat.parseInt(dateStr))
            var year: Int = cal.get(Calendar.YEAR)
            // interpret longhand dates < 100 as in 20th or 21st centuries based on the year
            if (year <= 50) {
                year += 2000
                cal.set(Calendar.YEAR, year)
            } else {
                if (year < 100) {
                    year += 1900
                    cal.set(Calendar.YEAR, year)
                }
            }
            // Any parse failure lands in the catch, so garbage text silently reverts to the last
            // recorded date.
            return DateUtil.convertCalToInt(cal)
        } catch (ignore: Exception) {
            // could not parse date, return the last saved date instead
            return _selectedDate
        }
    }

    fun getDateFromString(dateStr: String?): Date {
        val date = getDateIntFromString(dateStr)
        return DateUtil.convertIntDateToLong(date)
    }

    fun parseDate(): Date {
        val str = text.trim()
        return getDateFromString(str)
    }

    fun parseDateInt(): Int {
        val str = text.trim()
        return getDateIntFromString(str)
    }

    val date: Date
        get() {
            return DateUtil.convertIntDateToLong(internalGetDateInt())
        }

    /**
     * @return the date as an int (YYYYMMDD)
     */
    @Synchronized
    private fun internalGetDateInt(): Int {
        val str = text.trim()
        val date = getDateIntFromString(str)

        //we always keep the string in the common form (but if the user is still editing, don't mess with stuff!)
        if (reformatOnFocusLost) {
            // Reformatting only when the text differs avoids needless setText calls and picker
            // updates.
            val newText = getStringFromDateInt(date)
            if (newText != str) {
                setText(newText)
            }
        }
        return date
    }

    fun incrementDate() {
        try {
            // Errors from stepping the date are swallowed and printed only in debug mode.
            dateInt = DateUtil.incrementDate(dateInt, 0, 0, 1)
        } catch (e: Exception) {
            if (Main.DEBUG) e.printStackTrace(System.err)
        }
    }

    fun decrementDate() {
        try {
            dateInt = DateUtil.incrementDate(dateInt, 0, 0, -1)
        } catch (e: Exception) {
            if (Main.DEBUG) e.printStackTrace(System.err)
        }
    }

    fun gotoToday() {
        dateInt = DateUtil.getStrippedDateInt()
    }

    fun gotoFirstDayInMonth() {
        val curDate = parseDateInt()
        // In YYYYMMDD, the remainder by 100 is the day. For example, 20240301 goes to 20240201.
        if (curDate % 100 == 1) // already on first day of month, so go to first day of previous month
        {
            dateInt = DateUtil.incrementDate(curDate, 0, -1, 0)
        } else {
            dateInt = DateUtil.firstDayInMonth(curDate)
        }
    }

    fun gotoLastDayInMonth() {
        val curDate = parseDateInt()
        if (curDate == DateUtil.lastDayInMonth(curDate)) // already last day in the month, so return the last day in the next month
        {
            // Stepping two days past the month end lands in the next month. For example, 20240131
            // becomes 20240202, giving 20240229.
            dateInt = DateUtil.lastDayInMonth(Util.incrementDate(curDate, 0, 0, 2))
        } else {
            dateInt = DateUtil.lastDayInMonth(curDate)
        }
    }

    fun gotoFirstDayInYear() {
        val curDate = parseDateInt()
        // The remainder by 10000 is MMDD, so 101 means January 1. For example, 20240101 goes to
        // 20230101.
        if (curDate % 10000 == 101) // already on January 1, so go to the previous year
        {
            dateInt = DateUtil.incrementDate(curDate, -1, 0, 0)
        } else {
            dateInt = DateUtil.firstDayInYear(curDate)
        }
    }

    fun gotoLastDayInYear() {
        val curDate = parseDateInt()
        if (curDate == DateUtil.lastDayInYear(curDate)) // already on last date in the year, so go to the end of the next year
        {
            // For example, 20241231 plus two days is 20250102, giving 20251231.
            dateInt = DateUtil.lastDayInYear(Util.incrementDate(curDate, 0, 0, 2))
        } else {
            dateInt = DateUtil.lastDayInYear(dateInt)
        }
    }

    private fun moveCursorRight() {
        System.err.println("move cursor right...")
        val pl = 10
        val cp = caretPosition
        var cp1 = cp
        var cp2 = cp
        val text = text
        while (cp1 < pl) {
            val ch = text[cp1]
            if (ch == ' ' || ch > '/' && ch < ':') {
                cp1++
                break
            }
            cp1++
        }
        cp2 = cp1
        while (cp2 < pl) {
            val ch = text[cp2]
            if (ch == ' ' || ch > '/' && ch < ':') {
                cp2++
                break
            }
            cp2++
        }
        cp1 = Math.min(cp1, pl)
        cp2 = Math.min(cp2, pl)
        select(cp1, cp2)
    }

    private fun moveCursorLeft() {
        // 0123456789
        // dd/mm/yyyy
    }

    override fun keyPressed(evt: KeyEvent) {
        // Only a bare Enter is handled; Enter with modifiers falls through.
        if (evt.keyCode == KeyEvent.VK_ENTER && evt.modifiersEx == 0) {
            if (enterBehavior.shouldConsume()) {
                evt.consume()
            }
            if (enterBehavior.shouldTransferFocus()) {
                val srcObj: Any? = evt.source
                if (srcObj is JComponent) {
                    srcObj.transferFocus()
                }
            }
        } else if (evt.keyCode == KeyEvent.VK_UP) {
            // Consuming the event keeps the arrow key from also moving the caret.
            evt.consume()
            incrementDate()
        } else if (evt.keyCode == KeyEvent.VK_DOWN) {
            evt.consume()
            decrementDate()
        } else if (evt.keyCode == KeyEvent.VK_RIGHT && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
            evt.consume()
            moveCursorRight()
        } else if (evt.keyCode == KeyEvent.VK_LEFT && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
            evt.consume()
            moveCursorLeft()
        }
    }

    override fun keyReleased(evt: KeyEvent) {}

    override fun keyTyped(evt: KeyEvent) {
        val ch = evt.keyChar
        val keyCode: Int = evt.keyCode
        val hasModifiers: Boolean = evt.isAltDown() || evt.isControlDown() || evt.isMetaDown()
        if (!hasModifiers && ch == ' ') {
            // Space opens the date picker.
            showPicker()
        } else if (!hasModifiers && (ch == '+' || ch == '=')) {
            evt.consume()
            incrementDate()
        } else if (!hasModifiers && ch == '-' && dateFormat.pattern.contains('-')) {
            // we allow the minus sign if used as date format pattern
        } else if (!hasModifiers && (ch == '-' || ch == '_')) {
            // Reached only for '_' or when '-' is not part of the pattern. Otherwise '-' is typed
            // as a separator.
            evt.consume()
            decrementDate()
        } else if (!hasModifiers && (ch == 't' || ch == 'T')) {
            evt.consume()
            gotoToday()
        } else if (!hasModifiers && (ch == 'm' || ch == 'M')) {
            evt.consume()
            gotoFirstDayInMonth()
        } else if (!hasModifiers && (ch == 'h' || ch == 'H')) {
            evt.consume()
            gotoLastDayInMonth()
        } else if (!hasModifiers && (ch == 'y' || ch == 'Y')) {
            evt.consume()
            gotoFirstDayInYear()
        } else if (!hasModifiers && (ch == 'r' || ch == 'R')) {
            evt.consume()
            gotoLastDayInYear()
        } else if (!hasModifiers && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                    || ch == '!' || ch == '@' || ch == '#' || ch == '$' || ch == '%' || ch == '^' || ch == '&' || ch == '*'
                    || ch == '(' || ch == ')' || ch == '{' || ch == '}' || ch == '[' || ch == ']' || ch == ';' || ch == '\''
                    || ch == '\"' || ch == '<' || ch == '>' || ch == '?' || ch == '~' || ch == '`')
        ) {
            // Letters and the listed symbols are swallowed so they never reach the text. Digits
            // and other separators pass through.
            evt.consume()
        } else if (keyCode == KeyEvent.VK_RIGHT && hasModifiers) {
            evt.consume()
            moveCursorRight()
        } else if (keyCode == KeyEvent.VK_LEFT && hasModifiers) {
            evt.consume()
            moveCursorLeft()
        }
    }

    /**
     * Controls what happens if the user presses the enter/return key while the cursor is in the date field.
     */
    enum class EnterKeyBehavior
    {

        /** do nothing except the ordinary behavior for the date field */
        ignore,

        /**
         * Do nothing except the ordinary behavior for the date field,
         * and ensure the event is consumed.
         */
        ignoreAndConsume,

        /**
         * Consume the event, and transfer focus
         * to the next field (whatever that might be)
         */
        consumeAndTransferFocus;

        // Both non-ignore behaviors consume Enter. Only consumeAndTransferFocus also moves focus.
        fun shouldConsume(): Boolean {
            return when (this) {
                ignoreAndConsume, consumeAndTransferFocus -> true
                ignore -> false
            }
        }

        fun shouldTransferFocus(): Boolean {
            return this == consumeAndTransferFocus
        }
    }

    companion object {
        /**
         * Property name fired with the old and new YYYYMMDD ints whenever the recorded date is
         * set.
         */
        const val PROP_DATE_CHANGED: String = "dateChanged"
    }
}

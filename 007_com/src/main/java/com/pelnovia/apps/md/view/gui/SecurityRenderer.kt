package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.awt.AwtUtil

import java.awt.Component
import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Renderer for custom lists of security prices.
 */
class SecurityRenderer (private val mdGUI: PelnoviaGUI,
                        /** main book  */
                        private val book: AccountBook) : JComponent(), ListCellRenderer<CurrencyType> {
// Variables whose state only changes once upon construction

    private val fonts = mdGUI.fonts
    /**
     * One renderer instance paints every row, so each per-row field below is reassigned on every
     * call to getListCellRendererComponent.
     */
    private val colors = mdGUI.colors
    
// state that will vary depending on what's being rendered

    /** whether the security is hidden in the UI  */
    private var hideInUI = true
    /** is row selected?  */
    private var isSelected = false
    /** list index of rendered row  */
    private var index = 0

// Swing components needed

    /** font  */
    private val mainFont = fonts.header
    /** font  */
    private val detailFont = fonts.defaultText.deriveFont(fonts.defaultText.size2D*0.9f)

// dynamic values which change every time a different security is displayed

    /** name value  */
    private var name: String? = null
    /** formatted price  */
    private var price: String? = null
    /** updated date  */
    private var date: String? = null
    /** additional info line  */
    private var info: String? = null
    /** holding quantity  */
    private var qty: String? = null
    /** latest price out of sync  */
    private var latestOutOfSync = false

// layout offsets

    private val topMargin = 8
    private val leftMargin = 10
    /**
     * Indents the detail row 6 pixels past the name.
     */
    private val detailMargin = leftMargin + 6
    private val rightMargin = 10
    private val bottomMargin = 8
    private val fieldSpacing = 8
    private val lineSpacing = 4

    init {
        border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
        isOpaque = true
    }

    /** @return the preferred size  */
    override fun getPreferredSize(): Dimension {
        // Height is both margins, the gap between lines, one header line and one default-text
        // line. For example, 8+8+4+20+16 = 56 with a 20px header and 16px text.
        return Dimension(50,
                topMargin+
                bottomMargin+
                lineSpacing+
                fonts.headerMetrics.height+
                fonts.defaultMetrics.height)
    }

    /** @return the minimum size which is short but wide  */
    override fun getMinimumSize(): Dimension {
        val d = getPreferredSize()
        // Keeps the preferred height but allows the width to shrink to 20.
        d.width = 20
        return d
    }

    /**
     * Paint the security name, price and details
     * @param g  the graphics object to draw within
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        AwtUtil.enableAntiAliasing(g)
        var x = 0
        val y = 0
        val w = width
        val h = height
        // select background and foreground colours based on the selection state and index
        val bg = when {
            isSelected -> colors.registerSelectedBG
            // Unselected rows alternate background by index parity.
            index % 2 == 0 -> colors.registerBG1
            else -> colors.registerBG2
        }
        val fg = when {
            isSelected -> colors.registerSelectedFG
            hideInUI -> colors.secondaryTextFG
            else -> colors.defaultTextForeground
        }
        val detailFG = when {
            isSelected -> colors.registerSelectedFG
            hideInUI -> colors.tertiaryTextFG
            else -> colors.secondaryTextFG
        }
        // clear the background to the necessary colour
        g.color = bg
        g.fillRect(x, y, w, h)
        var fm: FontMetrics
        val originalClip = g.clip
        // draw the security name in a large font
        g.font = mainFont
        fm = g.fontMetrics
        // One full line height minus the descent puts the baseline inside the first line. For
        // example, height 20 and descent 5 with margin 8 give 23.
        val mainBaseline = (y + fm.height) - fm.descent + topMargin
        // ensure the price does not overlap on small screens (clipping it)
        val p = price ?: ""
        val n = name ?: ""
        g.color = fg
        var pWidth = fm.stringWidth(p)
        // Right-aligns the price but never starts it left of leftMargin. For example, w=200 and a
        // price width of 80 give x=110.
        x = Math.max(leftMargin, w - rightMargin - pWidth)
        // Caps the clip to the usable width, so a price too long for a narrow list is cut on the
        // right.
        pWidth = Math.min(pWidth, w - leftMargin - rightMargin)
        g.clipRect(x, 0, pWidth, h)
        g.drawString(p, x, mainBaseline)
        g.clip = originalClip
        // draw the name in the space left before the price
        val nWidth = Math.max(0, x - fieldSpacing - leftMargin)
        g.clipRect(leftMargin, 0, nWidth, y + h)
        g.drawString(n, leftMargin, mainBaseline)
        g.clip = originalClip
        // switch to the smaller font for the id and date
        g.font = detailFont
        fm = g.fontMetrics
        val i = info ?: ""
        g.color = detailFG
        // calculate the vertical offset for the detail row
        val detailBaseline = h - fm.descent - bottomMargin
        // ensure there is enough space on small screens to draw both the date and id
        var iWidth = fm.stringWidth(i)
        x = Math.max(detailMargin, w - rightMargin - iWidth)
        iWidth = Math.min(iWidth, w - detailMargin - rightMargin)
        g.clipRect(x, 0, iWidth, h)
        g.drawString(i, x, detailBaseline)
        g.clip = originalClip
        // draw the update date text
        val dWidth = Math.max(0, x - fieldSpacing - detailMargin)
        g.clipRect(detailMargin, 0, dWidth, y + h)
        // The asterisk marks a current price dated earlier than the last snapshot. qty is empty
        // when nothing is held.
        g.drawString(date + (if (latestOutOfSync) "*" else "") + "   " + qty, detailMargin, detailBaseline)
        g.clip = originalClip
    }

    /**
     * Prepare the renderer for the current security price.
     *
     * @param list        the list which is being rendered
     * @param security    the security or currency to render
     * @param index       the table row index
     * @param isSelected  whether the row is currently selected
     * @param cellHasFocus whether the row has the focus
     *
     * @return this component, configured to draw the given security/currency
     */
    override fun getListCellRendererComponent(list: JList<out CurrencyType>?, security: CurrencyType, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
// get the main currency and any secondary reference currency (if it exists)
        val prefs = mdGUI.preferences
        val mainBase = book.currencies.baseType
        // The relative currency is compared with the base near the end to decide whether the info
        // line is shown.
        val relativeBase = security.relativeCurrency
// get prices with respect to the two main currencies
        val basePrice = mainBase.getRate(security)
// format prices ready for later
        val dec = mdGUI.preferences.decimalChar
        val basePriceStr = (mainBase.prefix + " " + StringUtils.formatRate(basePrice, dec, security.priceDisplayDecimalPlaces, false) + " " + mainBase.suffix).trim()
    // generate name string
        hideInUI = security.hideInUI
        this.isSelected = isSelected
        this.index = index
        name = security.name
        // A ticker is appended only for securities, and only when it is not empty.
        if (security.currencyType === CurrencyType.Type.SECURITY) {
            val ticker = security.tickerSymbol
            if (!StringUtils.isEmpty(ticker)) {
// ticker symbol only makes sense for securities
// include it in the name display if it exists
                name += " (" + ticker.trim() + ")"
            }
        }
        price = basePriceStr
    // display the latest price dates, and check whether they're out of sync
        val updatedLong = security.getLongParameter("price_date", 0L)
        // A price_date of 0 means no current price date. It stays 0 rather than being converted.
        val currentUpdated = if (updatedLong == 0L) 0 else DateUtil.convertLongDateToInt(updatedLong)
        val history = security.snapshots
        val historyUpdated = if (history.isEmpty()) 0 else history.last().dateInt
        val latestUpdated = Math.max(currentUpdated, historyUpdated)
        // Both dates must exist, and the snapshot must be newer. A newer current price is not
        // treated as out of sync.
        latestOutOfSync = (currentUpdated > 0 && historyUpdated > 0 && historyUpdated > currentUpdated)
        // When neither date exists, no date text is shown.
        date = (if (latestUpdated>0) mdGUI.strings().latest_update+": "+prefs.shortDateFormatter.format(latestUpdated) else "")
        if (latestOutOfSync) {
        // historical and current prices do not have the same date - show a tooltip
            val historicalPriceStr = (mainBase.prefix + " " + StringUtils.formatRate(1.0/history.last().rate, dec, security.priceDisplayDecimalPlaces, false) + " " + mainBase.suffix).trim()
            val fmt = prefs.shortDateFormatter
            val msg = mdGUI.strings().price_dates_mismatch_note
                .replace("{date_current}", fmt.format(currentUpdated))
                .replace("{date_historical}", fmt.format(historyUpdated))
                .replace("{price_current}", basePriceStr)
                .replace("{price_historical}", historicalPriceStr)
            // The tooltip is set or cleared on every call, so a tooltip from an earlier row never
            // carries over.
            toolTipText = msg
        } else toolTipText = null
        // get the quantity of this security that we hold
        // only non-zero balances are displayed
        val qtyHeld = CurrencyUtil.getSecurityBalance(book, security)
        qty = if (qtyHeld == 0L) "" else getLabelify(mdGUI.strings().sec_bal) + security.formatSemiFancy(qtyHeld, mdGUI.preferences.decimalChar)
        // show the price in the relative currency when it differs from the base currency
        if (mainBase != relativeBase) {
            val relativePrice = relativeBase.getRate(security)
            var relativePriceStr = (relativeBase.prefix + " " + StringUtils.formatRate(relativePrice, mdGUI.preferences.decimalChar) + " " + relativeBase.suffix).trim()
            relativePriceStr = "("+relativePriceStr+" "+relativeBase.idString+")"
            // Shows the price in the relative currency, tagged with its id. When that currency is
            // the base, info is emptied so no stale text remains.
            info = relativePriceStr
        } else info = ""
        return this
    }
}

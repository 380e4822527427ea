package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AddressBookEntry
import com.zaltaria.util.StringUtils
import com.pelnovia.awt.AwtUtil
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Image
import java.awt.Point
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.table.TableCellRenderer
import javax.swing.tree.DefaultTreeCellRenderer

open class AccountTreeCellRenderer(private val pelnoviaGUI: PelnoviaGUI) : DefaultTreeCellRenderer(), ListCellRenderer<Account?>, TableCellRenderer {
    private var defaultFont: Font? = null
    private val mdImages = pelnoviaGUI.getImages()
    private var smallFont: Font? = null
    private val colors: MDColors = pelnoviaGUI.getColors()
    private var acctDepthIncrement: Int = 14 // the eventual number of pixels per account depth
    private val INITIAL_SHIFT: Int = 12
    private val leftMargin: Int = INITIAL_SHIFT

    var showFullAccountName: Boolean = false
    private var drawAcctType: Boolean = true
    // when showing an Address Book, or some other class that can
    // stick null into a list, what color should null be?
    private var nullEntryColor: Color? = null
    private var nullEntryLabel: String = "" // what should we show people when we hit a null object?
    private var paintIcons: Boolean = true

    private var account: Account? = null // what account are we going to render
    private var acctDepth = 0
    private var acctName: String? = null
    private var acctType: String? = null
    private var h = 0 // default height
    private var isEnabled = true
    private var isExpanded = false
    private var isSelected = false // is it selected right now, this factors in the selected account
    private var isTreeItem = false
    private var listItem: Any? = null

    var showCurrency: Boolean = false
    var showSharesForSecurities: Boolean = false
    private var showExpandStatus = false

    private var selectedAccountID: String? = null
    private var w = 0 // default width

    init {
        // The glyph height is the lower bound for the row height that initFont computes.
        imageHeight = pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").iconHeight
    }

    fun setNullEntryLabel(nullEntryLabel: String) {
        this.nullEntryLabel = nullEntryLabel
    }

    fun setNullEntryColor(nullEntryColor: Color?) {
        this.nullEntryColor = nullEntryColor
    }

    private fun initFont(fontIn: Font) {
        // This runs only once per font; updateUI clears defaultFont so the next call rebuilds both
        // fonts and preferredHeight.
        if (defaultFont == null) {
            defaultFont = UIManager.getFont("Label.font")
            if (defaultFont == null) {
                defaultFont = fontIn
            }
            // The height is shared by every renderer because imageHeight and preferredHeight live
            // in the companion. For example, a 24px glyph and a 16px font line give max(24, 16) +
            // 14 = 38.
            val imageHt = Math.max(imageHeight.toDouble(), getFontMetrics(defaultFont).height.toDouble())
            preferredHeight = (imageHt + 14).toInt() // add a small margin

            // The small font is one point under the default and is used for accounts deeper than
            // depth 1.
            smallFont = defaultFont!!.deriveFont(Font.PLAIN, (defaultFont!!.size - 1).toFloat())
        }
    }

    override fun updateUI() {
        // clear this out so it rebuilds when Swing change the font
        defaultFont = null
        smallFont = null
        super.updateUI()
    }

    fun setFillAllSpace(fillAllSpace: Boolean) {
        this.fillAllSpace = fillAllSpace
    }

    fun setPaintIcons(paintIcons: Boolean) {
        this.paintIcons = paintIcons
    }

    fun setDrawAccountTypes(drawThem: Boolean) {
        drawAcctType = drawThem
    }

    // this is a watch you can use to keep track of if the account has changed
    // usually you'll setSelectedAccount between repaints, look at the return boolean
    // to see if you need to update
    fun setSelectedAccount(selectedAccount: Account?): Boolean {
        // Returns true only when the selected UUID actually changes. Passing null clears the
        // selection and reports a change only if one was set.
        val newSelAccount: String? = if (selectedAccount != null) selectedAccount.getUUID() else null
        // we compare, if they don't match then we update and return true
        // if they do match we just return false
        val isDifferent = !StringUtils.areStringsIdentical(newSelAccount, selectedAccountID)
        if (isDifferent) {
            selectedAccountID = newSelAccount
        }
        return isDifferent
    }

    fun setOverrideBackground(bgcolor: Color?) {
        super.setBackground(bgcolor)
    }

    fun setOverrideForeground(fgcolor: Color?) {
        super.setForeground(fgcolor)
    }

    override fun getPreferredSize(): Dimension {
        // work out the height and the width
        initFont(getFont())
        // The widest preference applies when filling all space; otherwise room is reserved for the
        // type column only when it is drawn.
        val width = if (fillAllSpace) 500 else if (drawAcctType) 300 else 100

        return Dimension(width, preferredHeight)
    }

    override fun getMinimumSize(): Dimension {
        return Dimension(if (fillAllSpace) 500 else 50, preferredHeight)
    }

    private var fillAllSpace: Boolean = false

    override fun paintComponent(g: Graphics?) {

        // work out the height and the text position
        val g2d = AwtUtil.enableAntiAliasing(g) ?: return
        val fontRef = g2d.getFont()
        initFont(fontRef)

        // text padding
        var fm = g2d.getFontMetrics()
        var textheight = fm.getMaxAscent()
        val textpad = 0
        var texty = textpad

        // Centre the baseline vertically. For example, h = 38 and ascent 12 give 19 + 6 = 25.
        texty = h / 2 + textheight / 2

        val bg = if (isSelected) colors.sidebarSelectedBG else colors.defaultBackground
        var fg = if (isSelected) (if (isEnabled) colors.sidebarSelectedFG else colors.tertiaryTextFG) else colors.defaultTextForeground
        val altFG = if (isSelected) (if (isEnabled) colors.sidebarSelectedFG else colors.tertiaryTextFG) else colors.tertiaryTextFG

        g2d.setColor(bg)
        // w and h come from setBounds, so this fills the whole cell before anything is drawn.
        g2d.fillRect(0, 0, this.w, this.h)
        g2d.setColor(fg)

        // For non-account items, only a label is drawn, with no icon, indent or right-hand text.
        if (account == null) {
            val str: String?
            if (listItem == null) {
                if (nullEntryColor != null) {
                    g2d.setColor(nullEntryColor)
                }
                // A null item shows nullEntryLabel, tinted with nullEntryColor only when one has
                // been set.
                str = nullEntryLabel
            } else if (listItem is MDAction && (listItem as MDAction).getName() != null) {
                str = (listItem as MDAction).getName()
            } else if (listItem is AbstractTxn) {
                str = (listItem as AbstractTxn).getDescription()
            } else if (listItem is AddressBookEntry && (listItem as AddressBookEntry).getName() != null) {
                str = (listItem as AddressBookEntry).getName()
            } else {
                var acct: Account? = null
                if (listItem is Account) {
                    acct = listItem as Account
                }
                var st: String? = null
                if (acct != null) {
                    st = (if (showFullAccountName) acct.getFullAccountName() else acct.getIndentedName())
                }
                if (st == null) {
                    // Fall back to toString so every non-null item shows some text.
                    st = "" + listItem
                }
                str = st
            }
            g2d.drawString(str, INITIAL_SHIFT, texty)
            return
        }

        var xshift = INITIAL_SHIFT

        // indent according to the account depth
        if (showFullAccountName) {
            xshift = leftMargin
        } else {
            // Depth 0 (root) and depth 1 both start at the margin. For example, depth 3 with the
            // default increment gives 12 + 2 * 14 = 40.
            val acctDepthShift = Math.max((acctDepth - 1).toDouble(), 0.0).toInt()
            xshift = (leftMargin + (acctDepthShift * acctDepthIncrement)).toInt()
        }

        if (isTreeItem) { // we need to handle trees differently
            // In trees, the text and icon start after the expander glyph, so the glyph can be
            // drawn to the left of xshift.
            xshift += getExpandContractImg(isExpanded).getWidth(null)
        }

        val img = MDImages.getIconPathForAccountType(account!!.getAccountType())
        // Selected rows tint the icon with the selection foreground so it stays visible on the
        // selection background.
        val tint = if (isSelected) colors.sidebarSelectedFG else mdImages.getIconTintForAccountType(account!!.getAccountType())
        val icon = mdImages.getIconWithColor(img, tint)

        // apply grey if it's inactive
        if (account!!.getAccountOrParentIsInactive()) {
            fg = if (isSelected) (if (isEnabled) colors.sidebarSelectedFG else colors.tertiaryTextFG) else colors.tertiaryTextFG
            g2d.setColor(fg)
        }

        // set the font
        g2d.setFont(if (account!!.getDepth() > 1) smallFont else defaultFont)
        // shift text down if required
        fm = g2d.getFontMetrics()
        textheight = fm.getMaxAscent()
        texty = textpad + h / 2 + textheight / 2

        if (showExpandStatus) {
            val expImg = getExpandContractImg(isExpanded)
            val imgWidth = expImg.getWidth(null)
            // The glyph ends 4px before xshift, so it starts at leftMargin - 4 plus the depth
            // shift; isPointOnExpander relies on this.
            g2d.drawImage(expImg, xshift - imgWidth - 4, (h - expImg.getHeight(null)) / 2, null, null)
        }

        if (icon != null && paintIcons) {
            icon.paintIcon(this, g, xshift, (h - icon.iconHeight) / 2)
            xshift += (icon.iconWidth + 5)
        }

        // remember the clip so it can be restored
        var oldClip = g2d.getClip()

        var rightText: String? = null
        // Share balances for securities take priority over the account type, and the type takes
        // priority over the currency.
        if (showSharesForSecurities && account!!.getAccountType() == Account.AccountType.SECURITY) {
            val curr = account!!.getCurrencyType()
            rightText = curr.formatFancy(account!!.getCurrentBalance(), pelnoviaGUI.preferences.getDecimalChar())
        } else if (drawAcctType) {
            rightText = acctType
        } else if (showCurrency) {
            val curr = account!!.getCurrencyType()
            var currString = curr.getTickerSymbol()
            // If the ticker is blank, fall back to the currency ID so the column is never empty.
            if (StringUtils.isBlank(currString)) currString = curr.getIDString()
            rightText = currString
        }

        if (rightText != null) {
            g2d.setPaint(altFG)
            val textwidth1 = fm.stringWidth(rightText)
            g2d.drawString(rightText, this.w - textwidth1 - 12, texty)

            // in some cases we want to truncate the name so that it doesn't overflow the box
            // so we temporarily set the clip rectangle.
            // we have to undo this after we paint the text...
            oldClip = g2d.getClip()
            // The clip stops the account name 2px before the right-hand text. For example, with a
            // 300px width and a 40px label, names are cut at 246.
            g2d.clipRect(0, 0, this.w - textwidth1 - 12 - 2, h)
            // reset the foreground
            g2d.setPaint(fg)
        }
        if (acctName != null) {
            g2d.drawString(acctName, xshift, texty)
        }
        if (rightText != null) {
            g2d.setClip(oldClip)
        }
    }

    private fun getExpandContractImg(isExpanded: Boolean): Image {
        val expImg = if (isExpanded) MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", pelnoviaGUI.colors.defaultTextForeground)
        else MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", pelnoviaGUI.colors.defaultTextForeground)
        return expImg
    }

    /**
     * @param p    A point to check to see if it is above the expander
     * @param acct The account whose expander is checked
     */
    fun isPointOnExpander(p: Point?, acct: Account?): Boolean {
        if (acct != null && p != null) {
            if (isTreeItem) { // we need to handle trees differently
                val imgWidth: Int = getExpandContractImg(true).getWidth(null)
                // see getTreeCellRendererComponent and paintComponent for more info
                val beginX = leftMargin - 4 + (Math.max(acct.depth - 1, 0) * acctDepthIncrement)
                val endX = beginX + imgWidth
                return (p.x >= beginX && p.x <= endX)
            }
        }
        return false
    }

    fun setAcctDepthIncrement(acctDepthIncrement: Int) {
        this.acctDepthIncrement = acctDepthIncrement
    }

    override fun getTableCellRendererComponent(table: JTable, cellValue: Any?,
                                               isSelected: Boolean, hasFocus: Boolean,
                                               row: Int, column: Int): Component {
        var value = cellValue
        isTreeItem = false
        showExpandStatus = false

        // we have to handle the cell renderer differently, we only take the MAP_VALUE_KEY element
        // from the map that is passed through
        if (value is Map<*, *>) {
            val m = value
            showExpandStatus = m.containsKey(MAP_EXPAND_STATUS)
            isExpanded = showExpandStatus && (m[MAP_EXPAND_STATUS] == true)
            isTreeItem = true
            val o = m[MAP_VALUE_KEY]
            if (o != null) {
                value = o
            }
        }

        listItem = value

        this.isEnabled = table.isEnabled()

        listItem = getAccountFromListItem(listItem)

        if (listItem is Account) {
            account = listItem as Account
            acctDepth = account!!.getDepth()
            // In tables the root account is shown with the localized "home" label.
            acctName = if (account!!.getAccountType() == Account.AccountType.ROOT)
                pelnoviaGUI.getStr("home")
            else (if (this.showFullAccountName) account!!.getFullAccountName() else account!!.getAccountName())
            acctType = pelnoviaGUI.getResources().getShortAccountType(account!!.getAccountType())
        } else {
            account = null
            acctDepth = 0
            acctName = if (listItem == null) "" else "" + listItem
            acctType = ""
        }

        // if we have set a selected account, we use that determine the current selection
        this.isSelected = (if ((selectedAccountID != null && account != null)) StringUtils.areStringsIdentical(account!!.getUUID(), selectedAccountID) else isSelected)
        return this
    }

    /**
     * A string is resolved to an account by name under the current account. If there is no match
     * or no current account, the string itself is rendered.
     */
    private fun getAccountFromListItem(listItem: Any?): Any? {
        if ((listItem is String)) {
            val listItemString = listItem
            val currentAccount = pelnoviaGUI.getCurrentAccount()
            if (currentAccount != null) {
                val acct = currentAccount.getAccountByName(listItemString)
                if (acct != null) {
                    return acct
                }
            }
        }
        return listItem
    }

    override fun getListCellRendererComponent(list: JList<out Account?>?, value: Account?, index: Int,
                                              isSelected: Boolean, cellHasFocus: Boolean): Component {
        isTreeItem = false
        listItem = value
        listItem = getAccountFromListItem(listItem)

        if (listItem != null && listItem is Account) {
            account = listItem as Account
            acctDepth = account!!.getDepth()
            acctName = if (account!!.getAccountType() == Account.AccountType.ROOT)
                // In lists the root account is shown with the book name.
                account!!.book.name
            else if (this.showFullAccountName)
                account!!.getFullAccountName()
            else
                account!!.getAccountName()
            acctType = pelnoviaGUI.getResources().getShortAccountType(account!!.getAccountType())
        } else {
            account = null
            acctDepth = 0
            acctName = if (listItem == null) "" else ("" + listItem)
            acctType = ""
        }

        // if we have set a selected account, we use that determine the current selection
        this.isSelected = (if ((selectedAccountID != null && account != null)) StringUtils.areStringsIdentical(account!!.getUUID(), selectedAccountID) else isSelected)
        isEnabled = (if (list == null) true else list.isEnabled())

        return this
    }

    override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
        super.setBounds(x, y, w, h)
        // Keep the size for paintComponent, which paints in local coordinates.
        this.w = w
        this.h = h
    }

    /**
     * Sets the text, icons, etc. for the given tree node.  This method
     * should return the actual Component that will be drawn.
     *
     * @param tree     The JTree that is asking the renderer to draw.
     * @param leaf     True if the value to be rendered is a leaf.
     * @param expanded True if the value to be rendered is expanded.
     * @param selected True if the value to be rendered is selected.
     */
    override fun getTreeCellRendererComponent(tree: JTree, value: Any, selected: Boolean,
                                              expanded: Boolean, leaf: Boolean,
                                              row: Int, hasFocus: Boolean): Component {
        isTreeItem = true
        listItem = value
        account = null
        // Tree rows are never drawn as selected; the tree's selected flag is not used.
        isSelected = false
        isEnabled = tree.isEnabled()

        listItem = getAccountFromListItem(listItem)

        if (listItem != null && listItem is Account) {
            account = listItem as Account
            acctDepth = account!!.getDepth()

            acctName = (if (showFullAccountName) account!!.getFullAccountName() else account!!.getAccountName())
            acctType = pelnoviaGUI.getResources().getShortAccountType(account!!.getAccountType())
        } else {
            account = null
            acctDepth = 0
            acctName = if (listItem == null) "" else ("" + listItem)
            acctType = ""
        }
        return this
    }

    companion object {
        @JvmField
        var imageHeight: Int = 24 // size of the images we draw
        @JvmField
        var preferredHeight: Int = 38 // basically the imageHeight unless the font requires bigger (if it's huge)
        @JvmField
        val MAP_VALUE_KEY: String = "value"
        @JvmField
        val MAP_EXPAND_STATUS: String = "expanded"
    }
}

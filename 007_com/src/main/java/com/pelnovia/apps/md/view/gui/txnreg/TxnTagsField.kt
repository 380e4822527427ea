/*
 * Keeps the tag list as the comma-separated text of its text field: every getter parses that text,
 * and every setter, including the popup toggle, rewrites it. A collator-sorted keyword cache feeds
 * both per-token autocompletion and the popup list. The cache holds the tags used by the book's
 * transactions plus those currently typed. The selector button, or Up or Down in the field,
 * rebuilds the cache and shows the list in a Popover. There a mouse release or Space toggles the
 * highlighted tag, and Enter or the done action dismisses it.
 */
package com.pelnovia.apps.md.view.gui.txnreg

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.AutoCompletable
import com.pelnovia.apps.md.view.gui.AutoCompletion
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.Popover
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.text.Collator
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.text.JTextComponent

/**
 * A text field for entering comma-separated transaction tags, followed by a selector button
 * that opens a popup listing the known tags, which can be toggled on and off.
 */
open class TxnTagsField(
    private val mdGUI: PelnoviaGUI,
    private var book: AccountBook?
) : JPanel(GridBagLayout()), TxnEditField, ActionListener {

    /**
     * Set each time the popover opens and not reset to null when it closes; Enter and the done
     * action dismiss it through goAway.
     */
    private var popup: Popover? = null
    private val doneAction: MDAction
    /**
     * Known tag names, sorted by the collator; typed tags are added only when absent, and the
     * completer turns this into a set before matching.
     */
    private val keywordCache: MutableList<String> = mutableListOf()
    /**
     * Epoch milliseconds after which setSelectedTags(List) rebuilds the cache.
     */
    private var nextCacheRefresh: Long = 0
    private val popupListModel = DefaultListModel<String>()
    /**
     * Its single selection is only the hover highlight; whether a tag is on is read from the text
     * field, not from the list.
     */
    private val popupList = JList(popupListModel)
    private val tagScroll = JScrollPane(
        popupList,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    )

    private val selectorButton: SelectorButton
    private val textField: JTextField
    /**
     * Placeholder text for the empty, unfocused field; null turns the placeholder off.
     */
    private var nullEntryLabel: String? = null
    private val renderer: TagPopupRenderer
    /**
     * Set by configureForRegister; both updateUI overrides apply register styling only once it is
     * true.
     */
    private var registerMode = false
    private val collator: Collator

    init {
        textField = object : JTextField("") {
            public override fun updateUI() {
                super.updateUI()
                if (registerMode) {
                    PelnoviaLAF.applyRegisterUI(this)
                }
            }

            // Whether the placeholder shows depends on focus, so gaining or losing focus repaints
            // the field.
            override fun processFocusEvent(evt: FocusEvent) {
                super.processFocusEvent(evt)
                if (nullEntryLabel != null) {
                    when (evt.id) {
                        FocusEvent.FOCUS_LOST, FocusEvent.FOCUS_GAINED -> repaint()
                    }
                }
            }

            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                // Drawn only with a label set, no focus and blank text, in the tertiary colour at
                // the left inset plus margin, on the text baseline.
                val nullText = this@TxnTagsField.nullEntryLabel ?: return
                if (hasFocus()) {
                    return
                }
                if (StringUtils.isBlank(text)) {
                    val d = size
                    g.color = mdGUI.colors.tertiaryTextFG
                    g.drawString(nullText, insets.left + margin.left, getBaseline(d.width, d.height))
                }
            }
        }
        selectorButton = SelectorButton()
        collator = Collator.getInstance()
        renderer = TagPopupRenderer()
        popupList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        popupList.cellRenderer = renderer
        popupList.border = null
        // Non-opaque with no background, so cells paint over whatever lies behind the list.
        popupList.isOpaque = false
        popupList.background = null
        tagScroll.border = null
        // A release toggles the highlighted row's tag and leaves the popover open for more
        // toggles.
        popupList.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                e.consume()
                toggleSelectedTag()
            }
        })
        popupList.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                // Hover moves the highlight so a later release or Space acts on the row under the
                // pointer; the -1 returned for an empty list is ignored.
                val index = popupList.locationToIndex(e.point)
                if (index >= 0) {
                    popupList.selectedIndex = index
                }
            }
        })
        popupList.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    // Enter is consumed and closes the popover only once one has been shown;
                    // otherwise it passes on.
                    KeyEvent.VK_ENTER -> {
                        popup?.let {
                            it.goAway()
                            e.consume()
                        }
                    }
                    KeyEvent.VK_SPACE -> {
                        e.consume()
                        toggleSelectedTag()
                    }
                }
            }
        })

        // book must be non-null here, because updateKeywordCache dereferences it with !!.
        updateKeywordCache()

        // Completion runs per comma-separated token, taking candidates from keywordCache through
        // the tokenizer below.
        val tagCompleter = AutoCompletion(getAutoCompleteTokenizer(), textField)
        tagCompleter.setTokenDelimiter(',')
        tagCompleter.setPrioritizeCompletedText(true)
        doneAction = MDAction(mdGUI, "done", "done", this)
        // The text field in column 0 takes all extra space and the button sits in column 1;
        // configureForRegister later moves the button.
        val c1 = GridC.getc(1, 0).fillboth()
        add(selectorButton, c1)
        val c2 = GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth()
        add(textField, c2)
        textField.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(evt: KeyEvent) {
                // A disabled field ignores keys; an unmodified Up or Down is consumed and opens
                // the popover instead.
                if (!isEnabled) return
                val keyCode = evt.keyCode
                if (keyCode == KeyEvent.VK_UP && evt.modifiers == 0) {
                    evt.consume()
                    selectorButtonPressed()
                } else if (keyCode == KeyEvent.VK_DOWN && evt.modifiers == 0) {
                    evt.consume()
                    selectorButtonPressed()
                }
            }
        })
        selectorButton.addActionListener(this)
    }

    public override fun updateUI() {
        super.updateUI()
        if (registerMode) {
            PelnoviaLAF.applyRegisterUI(this)
        }
    }

    /**
     * Typed tags that no transaction uses yet are added after the book's tags, so they still
     * appear in the popup and can be unticked.
     */
    private fun updateKeywordCache() {
        keywordCache.clear()
        keywordCache.addAll(TxnUtil.getListOfAllUsedTransactionTags(book!!.transactionSet.allTxns))
        for (currentTag in getSelectedTags()) {
            if (!keywordCache.contains(currentTag)) {
                keywordCache.add(currentTag)
            }
        }
        keywordCache.sortWith(collator)
        // 120000 ms is two minutes; only setSelectedTags(List) checks this, and opening the
        // popover rebuilds regardless.
        nextCacheRefresh = System.currentTimeMillis() + 120000
    }

    fun setNullEntryLabel(nullEntryLabel: String?) {
        this.nullEntryLabel = nullEntryLabel
        repaint()
    }

    private fun getAutoCompleteTokenizer(): AutoCompletable {
        return object : AutoCompletable {

            private val completions = mutableListOf<String>()

            /**
             * Within each pass order follows the sorted cache, since toSet keeps insertion order.
             * With prefix "Tr" and cached Other, Travel, trip, the result is Travel then trip.
             */
            override fun findAutoCompletions(completionField: JTextComponent?, prefix: String): Array<out Any?> {
                completions.clear()
                val possibleTags = keywordCache.toSet()
                // exact-case prefix matches come first, then case-insensitive ones
                for (knownTag in possibleTags) {
                    if (knownTag.startsWith(prefix)) {
                        completions.add(knownTag)
                    }
                }
                val lowerPrefix = prefix.lowercase(Locale.ROOT)
                for (knownTag in possibleTags) {
                    val lowerTag = knownTag.lowercase()
                    if (lowerTag.startsWith(lowerPrefix)) {
                        if (!completions.contains(knownTag)) {
                            completions.add(knownTag)
                        }
                    }
                }
                return completions.toTypedArray()
            }

            override fun getTextForObject(completionField: JTextComponent?, obj: Any?): String {
                return obj.toString()
            }
        }
    }

    /**
     * Focus in the button, the text field, the popup list or the panel itself all count, so moving
     * into the popover still reports edit focus.
     */
    override fun hasEditFocus(): Boolean {
        if (selectorButton.hasFocus()) {
            return true
        }
        if (textField.hasFocus()) {
            return true
        }
        if (popupList.hasFocus()) {
            return true
        }
        return hasFocus()
    }

    /**
     * The done command closes the popover; a selector button click opens it.
     */
    public override fun actionPerformed(evt: ActionEvent) {
        if (doneAction.matchesCommand(evt)) {
            popup?.goAway()
        } else if (evt.source === selectorButton) {
            selectorButtonPressed()
        }
    }

    @Synchronized
    fun setSelectedTags(tagText: String?) {
        textField.text = tagText
    }

    @Synchronized
    fun setSelectedTags(tags: Array<String>?) {
        val sb = StringBuffer("")
        if (tags != null) {
            for (tag in tags) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(tag)
            }
        }
        textField.text = sb.toString()
    }

    @Synchronized
    fun getSelectedTags(): List<String> {
        val text = textField.text
        val tags = mutableListOf<String>()
        for (tag in StringUtils.split(text, ',')) {
            if (!StringUtils.isBlank(tag)) {
                tags.add(tag.trim { it <= ' ' })
            }
        }
        return tags
    }

    /**
     * Used by toggleSelectedTag; after writing the joined text it also rebuilds the cache once
     * nextCacheRefresh has passed.
     */
    fun setSelectedTags(newTags: List<String>) {
        val sb = StringBuffer("")
        for (tag in newTags) {
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(tag)
        }
        textField.text = sb.toString()
        if (nextCacheRefresh < System.currentTimeMillis()) {
            updateKeywordCache()
        }
    }

    @Synchronized
    fun setTags(txn: AbstractTxn?) {
        val sb = StringBuffer("")
        if (txn != null) {
            for (tag in txn.keywords) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(tag)
            }
        }
        textField.text = sb.toString()
    }

    @Synchronized
    fun getTags(txn: AbstractTxn) {
        txn.setKeywords(getSelectedTags())
    }

    @Synchronized
    fun tagsAreDifferent(txn: AbstractTxn): Boolean {
        val txnTags = txn.keywords
        val editingTags = getSelectedTags()
        if (txnTags.size != editingTags.size) {
            return true
        }
        for (tag in txnTags) {
            if (!editingTags.contains(tag)) {
                return true
            }
        }
        for (tag in editingTags) {
            if (!txnTags.contains(tag)) {
                return true
            }
        }
        return false
    }

    @Synchronized
    open fun selectorButtonPressed() {
        updateKeywordCache()
        popupListModel.clear()
        popupListModel.addAll(keywordCache)

        val window = AwtUtil.getWindow(textField)!!
        val popover = Popover(mdGUI, window, tagScroll)
        popover.setAllowFocusing(true)
        popover.setContentPane(tagScroll)
        popover.showFromComponent(this)
        popup = popover

        // Focus moves to the list only after pending events run, so that Space and Enter then
        // reach the list.
        SwingUtilities.invokeLater {
            popupList.requestFocus()
        }
    }

    /**
     * With text "a, b", highlighting b gives "a" and highlighting c gives "a, b, c". remove drops
     * only the first copy, and the repaint refreshes the tick glyphs.
     */
    private fun toggleSelectedTag() {
        val selectedValue = popupList.selectedValue ?: return
        val updatedTags = getSelectedTags().toMutableList()
        if (updatedTags.contains(selectedValue)) {
            updatedTags.remove(selectedValue)
        } else {
            updatedTags.add(selectedValue)
        }
        setSelectedTags(updatedTags)
        popupList.repaint()
    }

    override fun setForeground(c: Color?) {
        super.setForeground(c)
        // may be called by the superclass constructor before textField is assigned
        if (textField != null) {
            textField.foreground = c
        }
    }

    override fun requestFocus() {
        textField.requestFocus()
    }

    override fun requestFocusInWindow(): Boolean {
        return textField.requestFocusInWindow()
    }

    /**
     * Sets the register font on the text field each time the component is fetched.
     */
    override fun getComponent(): JComponent {
        textField.font = mdGUI.fonts.register
        return this
    }

    /**
     * The button moves to column 2, leaving column 1 empty. registerMode is set before updateUI,
     * so the panel's override styles the panel; the text field's override styles the field on its
     * own next UI update.
     */
    override fun configureForRegister(editor: RegTxnEditor) {
        remove(selectorButton)
        add(selectorButton, GridC.getc(2, 0).fillboth())
        editor.applyEditorUI(textField)
        registerMode = true
        updateUI()
    }

    override fun preferencesUpdated(mdGUI: PelnoviaGUI?) {
        doneAction.preferencesUpdated()
    }

    override fun setEnabled(enable: Boolean) {
        super.setEnabled(enable)
        textField.isEnabled = enable
        selectorButton.isEnabled = enable
    }

    private inner class TagPopupRenderer : JLabel(), ListCellRenderer<Any> {
        private val selectedBorder: Border
        private val unselectedBorder: Border

        init {
            // A highlighted cell gets a 2 px line plus 4/10 padding, 6/12 in all, matching the
            // unselected 6/12 empty border, so text does not shift as the highlight moves.
            val border1 = BorderFactory.createMatteBorder(2, 2, 2, 2, mdGUI.colors.registerSelectedBG)
            val border2 = BorderFactory.createEmptyBorder(4, 10, 4, 10)
            selectedBorder = BorderFactory.createCompoundBorder(border1, border2)
            unselectedBorder = BorderFactory.createEmptyBorder(6, 12, 6, 12)
            icon = mdGUI.images.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png")
        }

        /**
         * A tag shows the selected glyph when it equals, exactly and with the same case, one
         * trimmed comma-separated piece of the current text.
         */
        override fun getListCellRendererComponent(list: JList<*>, value: Any, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            text = value.toString()
            var isUsed = false
            val tagValue = value.toString()
            val text = textField.text
            for (usedTag in StringUtils.split(text, ',')) {
                if (usedTag.trim { it <= ' ' } == tagValue) {
                    isUsed = true
                    break
                }
            }

            icon = mdGUI.images.getIcon(
                if (isUsed) "/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png"
                else "/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"
            )
            border = if (isSelected) {
                selectedBorder
            } else {
                unselectedBorder
            }

            isEnabled = list.isEnabled
            font = list.font

            return this
        }
    }
}

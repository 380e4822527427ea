/*
 * Modal dialog that asks the user to match one imported security, shown by name and optional ID,
 * against a list of existing securities or a none-of-the-above entry. refreshList rebuilds the
 * list on each search-field edit and keeps the current selection. The OK button is enabled only
 * while a row is selected. OK stores the choice in selectedSecurity (null for the none entry) and
 * clears canceled, so callers read wasCanceled and selectedSecurity after the dialog closes.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.OKButtonListener
import com.pelnovia.apps.md.view.gui.OKButtonPanel
import com.pelnovia.apps.md.view.gui.SecondaryDialog
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout

import javax.swing.Box
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class ChooseSecurityWindow(
    mdGUI: PelnoviaGUI,
    parent: Component?,
    val securityName: String,
    val securityIDType: String?,
    val securityID: String?,
    val securities: List<CurrencyType>
) : SecondaryDialog(
    mdGUI, AwtUtil.getFrame(parent), mdGUI.strings.question,
    true
), OKButtonListener {

    /**
     * Taken from the first security, falling back to the GUI's current book when the securities
     * list is empty.
     */
    val book: AccountBook? =
        securities.firstOrNull()?.book ?: mdGUI.currentBook

    private val noneOfTheAboveItem = mdGUI.strings.none_of_the_above
    private val secListModel = DefaultListModel<Any>()
    private val secList = JList<Any>(secListModel).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
    }
    private val searchField = PelnoviaLAF.makeSearchField(mdGUI, mdGUI.strings.sec_quick_search_placeholder)
    private val okAction: MDAction = MDAction.make(strings.ok).callback { okButtonPressed() }
    private val buttonPanel = OKButtonPanel(mdGUI, this, 0).apply {
        setOKAction(okAction)
    }
    /**
     * Starts true, so closing the dialog any way other than OK reports it as canceled.
     */
    private var canceled: Boolean = true

    /**
     * Setting this also selects the matching row, and null selects the none-of-the-above entry.
     */
    var selectedSecurity: CurrencyType? = null
        set(newValue) {
            field = newValue
            secList.setSelectedValue(newValue ?: noneOfTheAboveItem, true)
        }

    init {

        val p = JPanel(GridBagLayout())
        var y = 0;
        val component: Component = JTextPanel(mdGUI.strings().choose_security)
        p.add(component, GridC.getc(0, y).wx(1f).fillboth().bottomInset(10))
        y++

        val fieldsP = JPanel(GridBagLayout())
        var fieldsY = 0;
        fieldsP.add(JLabel(mdGUI.strings().sec_name.labelify), GridC.getc(0, fieldsY).label().wx(1.0f))
        fieldsP.add(JLabel(securityName), GridC.getc(1, fieldsY++).field())
        // The ID row is added only when both the ID type and the ID value are present, and it is
        // drawn in the secondary text color.
        if (securityIDType != null && securityID != null) {
            fieldsP.add(JLabel(securityIDType.labelify).also { it.foreground = mdGUI.colors.secondaryTextFG }, GridC.getc(0, fieldsY).label().wx(1.0f))
            fieldsP.add(JLabel(securityID).also { it.foreground = mdGUI.colors.secondaryTextFG }, GridC.getc(1, fieldsY++).field())
        }

        p.add(fieldsP, GridC.getc(0, y).fillboth().bottomInset(10))
        y++

        p.add(Box.createRigidArea(Dimension(300, 400)), GridC.getc(0, y))
        // Shares row y with the 300x400 rigid area added just before, which keeps this cell from
        // shrinking below that size.
        p.add(
            JScrollPane(
                secList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            ), GridC.getc(0, y).wxy(1f, 1f).topInset(10).fillboth()
        )
        y++

        p.add(searchField, GridC.getc(0, y).field())
        y++

        p.add(buttonPanel, GridC.getc(0, y).wx(1f).fillx().topInset(12))

        p.border = EmptyBorder(14, 14, 14, 14)

        contentPane.add(p, BorderLayout.CENTER)

        secList.cellRenderer = SecurityRenderer()

        AwtUtil.setupWindow(this, parent)
        // The list is filled before the listener is added, so the following select of the none
        // entry goes through the listener and enables OK.
        refreshList()
        secList.addListSelectionListener { okAction.enabled(secList.selectedValue != null) }
        secList.setSelectedValue(noneOfTheAboveItem, true)

        // Every kind of text change rebuilds the filtered list.
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                refreshList()
            }

            override fun removeUpdate(e: DocumentEvent) {
                refreshList()
            }

            override fun changedUpdate(e: DocumentEvent) {
                refreshList()
            }
        })
    }

    /**
     * Rebuilds the model from securities. With a search text, it keeps those whose name or ticker
     * contains the text ignoring case, plus the previous selection even if that does not match.
     * Otherwise it keeps all of them. The none entry is always appended last, and the old
     * selection is restored without scrolling. Example: search "ab" over Abc Corp, Xyz (ticker
     * ABX) and Foo, with Foo selected, gives Abc Corp, Xyz, Foo, none.
     */
    private fun refreshList() {
        val oldSelection = secList.selectedValue;
        secListModel.clear();
        searchField.text.lowercase().nullIfBlank?.let { filterString ->
            secListModel.addAll(securities.filter {
                it == oldSelection
                        || it.name.contains(filterString, ignoreCase = true)
                        || it.tickerSymbol.contains(filterString, ignoreCase = true)

            })


        } ?: {
            // The elvis branch runs only when the search text gave no filter string, and the
            // lambda must be invoked with () or nothing would be added.
            secListModel.addAll(securities)
        }()
        secListModel.addElement(noneOfTheAboveItem)
        secList.setSelectedValue(oldSelection, false)
    }


    fun wasCanceled(): Boolean {
        return canceled
    }

    /**
     * Any selection that is not a security, such as the none entry, becomes null.
     */
    private fun okButtonPressed() {
        val selectedValue = secList.selectedValue
        selectedSecurity = selectedValue as? CurrencyType
        canceled = false
        goAway()
    }

    override fun buttonPressed(answerCode: Int) {
        // Sets canceled only for answer code 2 and clears it for any other code, then hides the
        // dialog without calling goAway.
        canceled = answerCode == 2
        isVisible = false
    }

    /**
     * Draws every row with one reused JMenuItem, copying colors and the enabled state from the
     * default label rendering so that selection highlighting matches the list.
     */
    private inner class SecurityRenderer : DefaultListCellRenderer() {
        private val _renderer = JMenuItem()
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            val listCellRendererComponent =
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
            if (value is CurrencyType) {
                val tickerStr = value.tickerSymbol.nullIfBlank
                // A security shows as its name plus the ticker in parentheses, e.g. Acme (ACM),
                // and a blank ticker leaves just the name.
                _renderer.text = value.name + (tickerStr?.let { " ($it)" } ?: "")
            } else
                _renderer.text = listCellRendererComponent.text
            _renderer.isOpaque = isSelected
            _renderer.isSelected = isSelected
            _renderer.foreground = listCellRendererComponent.foreground
            _renderer.background = listCellRendererComponent.background
            _renderer.isEnabled = listCellRendererComponent.isEnabled
            return _renderer
        }

    }
}

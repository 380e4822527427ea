/*
 * Shows the account book's memorized graphs and reports as clickable links under a header link,
 * each group sorted with a ReportComparator. ShortcutView builds one ViewPanel when the view is
 * first requested and passes activation, refresh and reset on to it. The panel listens to the book
 * only while active and rebuilds its rows through a CollapsibleRefresher when the root account is
 * modified. Clicking a link opens its report, and modifier keys or the popup menu choose the
 * window it opens in.
 */
package com.pelnovia.apps.md.view.gui.homepage

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.apps.md.view.gui.OpenInSetting
import com.pelnovia.apps.md.view.gui.RootAccountDetailPanel
import com.pelnovia.apps.md.view.gui.graphtool.ReportComparator
import com.pelnovia.awt.CollapsibleRefresher
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JLinkLabel
import com.pelnovia.awt.JLinkListener

import java.awt.Container
import java.awt.GridBagLayout
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

import javax.swing.Box
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants

class ShortcutView(private var mdGUI: PelnoviaGUI) : HomePageView {
    /**
     * Built on the first getGUIView call and reused until reset, so the book passed to later calls
     * is ignored while a panel exists.
     */
    private var view: ShortcutView.ViewPanel? = null
    private var active = false
    private val strings = mdGUI.strings

    override fun getID(): String = ID

    override fun toString(): String = mdGUI.getStr("shortcuts")

    override fun getGUIView(book: AccountBook): JComponent {
        return view ?: ViewPanel(book).also { view = it }
    }

    /**
     * Only a real change of state calls activate or deactivate, so the panel never registers
     * itself as an account listener twice.
     */
    override fun setActive(active: Boolean) {
        if (this.active != active) {
            if (active) {
                view?.activate()
            } else {
                view?.deactivate()
            }
        }

        this.active = active
    }

    override fun refresh() {
        view?.refresh()
    }

    /**
     * Deactivates before dropping the panel so the old panel stops listening to the book; the next
     * getGUIView then builds a new one.
     */
    @Synchronized override fun reset() {
        setActive(false)
        view = null
    }

    inner class ViewPanel(private val book: AccountBook) : JPanel(), AccountListener, JLinkListener {
        private val refresher: CollapsibleRefresher = CollapsibleRefresher { reallyRefresh() }

        init {
            layout = GridBagLayout()
            isOpaque = false
        }

        fun activate() {
            book.addAccountListener(this)
            refresh()
        }

        fun deactivate() {
            book.removeAccountListener(this)
        }

        /**
         * Half the width of the enclosing RootAccountDetailPanel minus 40, never below 200: a
         * width of 600 gives 260, a width of 400 gives 200, and no such ancestor gives 200.
         */
        internal fun calculateWidthHackLimit(): Int {
            val rd = ShortcutView.getRootDetail(this)
            return rd?.let { maxOf((it.size.width / 2 - 40).toDouble(), 200.0).toInt() } ?: 200
        }

        /**
         * The ReportSpec is the link's target, so linkActivated receives it on a click; a popup
         * request shows the open-in menu and reports it as handled.
         */
        private fun addLink(label: String, icon: Icon, reportInfo: ReportSpec, y: Int) {
            val link = object : JLinkLabel(label, icon, reportInfo, SwingConstants.LEFT) {
                override fun getWidthHackLimit(): Int {
                    return this@ViewPanel.calculateWidthHackLimit()
                }

                override fun showPopupMenu(evt: MouseEvent): Boolean {
                    showReportOptions(reportInfo, evt)
                    return true
                }
            }
            link.addLinkListener(this)
            link.drawUnderline = false
            link.border = AccountView.nameBorder
            // Column 0 at row y, taking all horizontal slack and aligned left.
            this.add(link, GridC.getc(0, y).wx(1f).west().insets(2, 0, 2, 2))
        }

        override fun linkActivated(target: Any, evt: InputEvent) {
            // meta or alt held: open in a new window
            val extend = evt.modifiersEx and 768 != 0
            // A ReportSpec opens in a new window when extend is set and otherwise where the
            // preferences say. A syncable item goes to showObject with the same flag. Any other
            // target is treated as a URL string.
            if (target is ReportSpec) {
                val openIn =
                    if (extend) OpenInSetting.newWindow else OpenInSetting.Companion.fromPreferences(mdGUI.preferences)
                mdGUI.open(target, openIn, null, null)
            } else if (target is PelnoviaSyncableItem) {
                mdGUI.showObject(target, extend, view)
            } else {
                mdGUI.main.showURL(target.toString())
            }
        }

        /**
         * The three actions differ only in the OpenInSetting they pass. The menu appears at the
         * left edge of the clicked component, just below its bottom.
         */
        fun showReportOptions(reportSpec: ReportSpec, evt: InputEvent) {
            val popup = JPopupMenu()
            popup.add(
                MDAction.make(strings.open_in_mini_window).callback({
                    mdGUI.open(
                        reportSpec,
                        OpenInSetting.miniWindow,
                        true,
                        this@ShortcutView.view
                    )
                })
            )
            popup.add(
                MDAction.make(this@ShortcutView.strings.open_new_win).callback({
                    mdGUI.open(
                        reportSpec,
                        OpenInSetting.newWindow,
                        true,
                        this@ShortcutView.view
                    )
                })
            )
            popup.add(
                MDAction.make(this@ShortcutView.strings.open_in_current_window).callback({
                    mdGUI.open(
                        reportSpec,
                        OpenInSetting.currentWindow,
                        true,
                        this@ShortcutView.view
                    )
                })
            )
            val comp = evt.component
            popup.show(comp, 0, comp.height)
        }

        fun refresh() {
            // While refreshes are suspended the request is dropped, not queued, so the panel
            // changes only on a later refresh call.
            if (mdGUI.suspendRefreshes) {
                return
            }
            refresher.enqueueRefresh()
        }

        fun reallyRefresh() {
            // Rebuilds every row from scratch; y counts grid rows. With two graphs and one report,
            // the rows are: header 0, spacer 1, graphs 2 and 3, report 4, filler 5.
            removeAll()
            var y = 0
            val helpTarget = URLUtil.getPelnoviaURL("showgraphs")
            val link = object : JLinkLabel(mdGUI.strings().shortcuts, helpTarget, SwingConstants.LEFT) {
                override fun getWidthHackLimit(): Int {
                    return this@ViewPanel.calculateWidthHackLimit()
                }
            }
            link.font = mdGUI.fonts.header
            link.foreground = mdGUI.colors.secondaryTextFG
            link.addLinkListener(mdGUI.main)
            // The header takes row 0, and y++ moves the first item to row 1.
            this.add(link, GridC.getc(0, y++).wx(1f).west().insets(5, 14, 5, 14))
            val reportCompare = ReportComparator(mdGUI.resources)
            val graphIcon: Icon = mdGUI.images
                .getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png", mdGUI.colors.graphIconTint)
            var haveGraphs = false
            val graphList = book.memorizedItems.getMemorizedGraphs().sortedWith(reportCompare)
            for (g in graphList) {
                // Items with no report generator get no link and do not count toward haveGraphs.
                if (g.reportGenerator != null) {
                    if (!haveGraphs) {
                        // The 10-pixel spacer goes in only before the first graph link.
                        this.add(Box.createVerticalStrut(10), GridC.getc(0, y++).west())
                    }
                    haveGraphs = true
                    val rname = mdGUI.getResources().getString(g)
                    addLink(rname, graphIcon, g, y++)
                }
            }
            val reportIcon: Icon = mdGUI.images
                .getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png", mdGUI.colors.reportIconTint)
            var haveReports = false
            val reportList = book.memorizedItems.getMemorizedReports().sortedWith(reportCompare)
            for (g in reportList) {
                if (g.reportGenerator != null) {
                    // A spacer goes before the reports only when no graphs were added, so the gap
                    // below the header appears once.
                    if (!haveReports && !haveGraphs) {
                        this.add(Box.createVerticalStrut(10), GridC.getc(0, y++).west())
                    }
                    haveReports = true
                    val rname = mdGUI.getResources().getString(g)
                    addLink(rname, reportIcon, g, y++)
                }
            }
            // With no links the header is hidden and no border is set. Otherwise the final strut
            // has vertical weight 1, which takes the spare height and keeps the links at the top.
            if (!haveReports && !haveGraphs) {
                link.isVisible = false
            } else {
                this.add(Box.createVerticalStrut(2), GridC.getc(0, y).wy(1f))
                this.border = PelnoviaLAF.homePageBorder
            }
        }

        override fun accountModified(acct: Account?) {
            // Compares by identity, so only changes to the root account trigger a refresh; the
            // other listener callbacks do nothing.
            if (acct === book.rootAccount) {
                refresh()
            }
        }

        override fun accountBalanceChanged(acct: Account?) {
        }

        override fun accountDeleted(parent: Account?, sub: Account?) {
        }

        override fun accountAdded(parent: Account?, sub: Account?) {
        }
    }

    companion object {
        const val ID: String = "internal.shortcuts"
        private fun getRootDetail(ofContainer: Container): RootAccountDetailPanel? {
            // Walks from the container itself up through its parents and returns the first
            // RootAccountDetailPanel, or null once the chain runs out.
            for (c: Container? in generateSequence(ofContainer) { it.parent }) {
                if (c is RootAccountDetailPanel) {
                    return c
                }
            }
            return null
        }
    }
}

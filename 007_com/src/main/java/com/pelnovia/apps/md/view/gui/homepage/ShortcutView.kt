/*
 * Shows a home-page panel that lists the book's memorized graphs and reports as links. A click
 * opens the report, and a right-click offers a choice of where to open it. ShortcutView builds one
 * ViewPanel lazily in getGUIView. setActive attaches that panel to the book as an account
 * listener, or detaches it. reset drops the panel, so the next getGUIView builds a fresh one.
 * Refresh requests go through a CollapsibleRefresher to reallyRefresh, which rebuilds every child
 * component from scratch.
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
import com.pelnovia.apps.md.view.gui.MDStrings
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

import kotlin.math.max

class ShortcutView(private var mdGUI: PelnoviaGUI) : HomePageView {

    /**
     * Taken from mdGUI once at construction and used for the popup menu labels.
     */
    private val strings: MDStrings

    /** The main panel for the component. */
    private var view: ViewPanel? = null

    /** Are we currently visible? */
    private var active = false

    init {
        strings = this.mdGUI.getStrings()
    }

    override fun getID(): String {
        return ID
    }

    override fun toString(): String {
        return mdGUI.getStr("shortcuts")
    }

    /**
     * The panel is created only on the first call, so the book passed to later calls is ignored
     * until reset clears the view.
     */
    override fun getGUIView(book: AccountBook): JComponent {
        var view = view
        if (view == null) {
            view = ViewPanel(book)
            this.view = view
        }
        return view
    }

    /**
     * activate or deactivate runs only when the state actually changes, so repeated
     * setActive(true) never registers the listener twice on the book.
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
     * Deactivating first makes the old panel remove itself as a listener from its book before the
     * reference is dropped.
     */
    @Synchronized override fun reset() {
        setActive(false)
        view = null
    }

    /**
     * Panel that is displayed to the user.
     */
    private inner class ViewPanel(private val book: AccountBook) :
            JPanel(), AccountListener, JLinkListener {

        /**
         * refresh queues work here instead of calling reallyRefresh directly.
         */
        private val refresher = CollapsibleRefresher { reallyRefresh() }

        init {
            layout = GridBagLayout()
            isOpaque = false
        }

        /**
         * Refreshing right after registering picks up any changes to memorized items made while
         * the panel was inactive.
         */
        fun activate() {
            book.addAccountListener(this)
            refresh()
        }

        fun deactivate() {
            book.removeAccountListener(this)
        }

        /**
         * The limit is half the width of the enclosing RootAccountDetailPanel minus 40, with a
         * floor of 200. A width of 600 gives 260, and a width of 400 gives 160, which is raised to
         * 200.
         */
        fun calculateWidthHackLimit(): Int {
            val rootPanel = getRootDetail(this)
            if (rootPanel != null) {
                return max((rootPanel.size.width / 2 - 40).toDouble(), 200.0).toInt()
            }
            return 200 // Default width limit
        }

        private fun addLink(label: String, icon: Icon, reportInfo: ReportSpec, y: Int) {
            // An anonymous subclass, so that each link shares the panel's width limit and shows
            // the open-in popup instead of a default menu.
            val link = object : JLinkLabel(label, icon, reportInfo, SwingConstants.LEFT) {
                override fun getWidthHackLimit(): Int {
                    return calculateWidthHackLimit()
                }

                override fun showPopupMenu(evt: MouseEvent): Boolean {
                    showReportOptions(reportInfo, evt)
                    return true
                }
            }
            link.addLinkListener(this)
            link.setDrawUnderline(false)
            link.border = AccountView.nameBorder
            // Each link occupies grid row y in column 0. It takes all extra horizontal space and
            // is anchored to the left.
            add(link, GridC.getc(0, y).wx(1.0f).west().insets(2, 0, 2, 2))
        }

        /**
         * Holding Meta or Alt counts as the alternate gesture. A ReportSpec then opens in a new
         * window instead of where the preferences say. A syncable item gets the flag passed
         * through. Any other target is treated as a URL through its toString.
         */
        override fun linkActivated(target: Any, evt: InputEvent) {
            val alternateKeyDown = (evt.modifiersEx and (InputEvent.META_DOWN_MASK or
                    InputEvent.ALT_DOWN_MASK)) != 0
            if (target is ReportSpec) {
                val openIn = if (alternateKeyDown)
                    OpenInSetting.newWindow
                else
                    OpenInSetting.fromPreferences(mdGUI.preferences)

                mdGUI.open(target, openIn, false, null)
            } else if (target is PelnoviaSyncableItem) {
                mdGUI.showObject(target, alternateKeyDown, view)
            } else {
                mdGUI.main.showURL(target.toString())
            }
        }

        /**
         * Each choice passes true and this panel to mdGUI.open, unlike a plain click, which passes
         * false and null.
         */
        fun showReportOptions(reportSpec: ReportSpec, evt: InputEvent) {
            val popup = JPopupMenu()
            popup.add(MDAction.make(strings.open_in_mini_window).callback {
                mdGUI.open(reportSpec, OpenInSetting.miniWindow, true, view)
            })
            popup.add(MDAction.make(strings.open_new_win).callback {
                mdGUI.open(reportSpec, OpenInSetting.newWindow, true, view)
            })
            popup.add(MDAction.make(strings.open_in_current_window).callback {
                mdGUI.open(reportSpec, OpenInSetting.currentWindow, true, view)
            })

            // show it
            val comp = evt.component
            // Anchors the popup at the left edge just below the clicked component.
            popup.show(comp, 0, comp.height)
        }

        fun refresh() {
            // While refreshes are suspended nothing is queued, so a later refresh call is needed
            // to catch up.
            if (mdGUI.getSuspendRefreshes()) return
            refresher.enqueueRefresh()
        }

        fun reallyRefresh() {
            // y counts grid rows as components are added. The header takes row 0.
            removeAll()
            var y = 0

            // add the inset header
            val headerUrl = URLUtil.getPelnoviaURL("showgraphs")
            val shortcuts = mdGUI.strings().shortcuts
            val headerLabel1 = object : JLinkLabel(shortcuts, headerUrl, SwingConstants.LEFT) {
                override fun getWidthHackLimit(): Int {
                    return calculateWidthHackLimit()
                }
            }
            headerLabel1.font = mdGUI.getFonts().header
            headerLabel1.foreground = mdGUI.getColors().secondaryTextFG
            headerLabel1.addLinkListener(mdGUI.main)
            add(headerLabel1, GridC.getc(0, y++).wx(1.0f).west().insets(5, 14, 5, 14))

            val specComparator = ReportComparator(mdGUI.getResources())

            var haveGraphs = false
            val graphIcon = mdGUI.getImages().getIconWithColor(
                    "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png",
                    mdGUI.getColors().graphIconTint)
            val memorizedGraphs = book
                    .getMemorizedItems()
                    .getMemorizedGraphs()
                    .sortedWith(specComparator)
            // Entries whose getReportGenerator returns null are skipped. The 10-pixel strut is
            // added once, before the first graph shown.
            for (graphInfo in memorizedGraphs) {
                if (graphInfo.getReportGenerator() != null) {
                    if (!haveGraphs) {
                        add(Box.createVerticalStrut(10), GridC.getc(0, y++).west())
                    }
                    haveGraphs = true
                    val string = mdGUI.getResources().getString(graphInfo)
                    addLink(string, graphIcon!!, graphInfo, y++)
                }
            }

            var haveReports = false
            val reportIcon = mdGUI.getImages().getIconWithColor(
                    "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png",
                    mdGUI.getColors().reportIconTint)
            val memorizedReports = book.getMemorizedItems().getMemorizedReports().sortedWith(specComparator)
            for (reportInfo in memorizedReports) {
                if (reportInfo.getReportGenerator() != null) {
                    // The strut is added only if the graph loop did not already add one, so a
                    // single gap separates the header from the list. With no graphs and two
                    // reports: header at row 0, strut at row 1, reports at rows 2 and 3, filler at
                    // row 4.
                    if (!haveReports && !haveGraphs) {
                        add(Box.createVerticalStrut(10), GridC.getc(0, y++).west())
                    }
                    haveReports = true
                    val string = mdGUI.getResources().getString(reportInfo)
                    addLink(string, reportIcon!!, reportInfo, y++)
                }
            }

            // if we have no shortcuts, then hide ourselves
            if (!haveReports && !haveGraphs) {
                // With nothing to list, only the header is hidden and no home-page border is set.
                headerLabel1.isVisible = false
            } else {
                // The filler has vertical weight 1, so it absorbs extra height and keeps the links
                // packed at the top. y is not advanced because nothing follows it.
                add(Box.createVerticalStrut(2), GridC.getc(0, y).wy(1.0f))
                setBorder(PelnoviaLAF.homePageBorder)
            }
        }

        override fun accountModified(account: Account?) {
            // Only modifications to the root account trigger a rebuild. Changes to other accounts
            // are ignored.
            if (account == book.getRootAccount()) {
                refresh()
            }
        }

        /**
         * Balance, delete and add events never cause a rebuild.
         */
        override fun accountBalanceChanged(account: Account?) {}
        override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {}
        override fun accountAdded(parentAccount: Account?, newAccount: Account?) {}
    }

    companion object {
        /**
         * Returned by getID.
         */
        const val ID = "internal.shortcuts"

        /**
         * Walks up the parent chain, starting with the container itself. It returns the nearest
         * RootAccountDetailPanel, or null once the top is reached.
         */
        private fun getRootDetail(ofContainer: Container): RootAccountDetailPanel? {
            var c: Container? = ofContainer
            while (c != null) {
                if (c is RootAccountDetailPanel) return c
                c = c.parent
            }
            return null
        }

    }
}

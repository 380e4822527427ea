/*
 * Shows a home-page widget with the account book's net worth in its base currency, plus a popup
 * for choosing the balance type and whether per-account net worth flags are ignored. NetWorthView
 * builds one ViewPanel on demand; setActive attaches it to or detaches it from account and
 * currency change events, and reset drops it. Each change goes through refresh and recalcNeeded,
 * which queue a calculation on a one-at-a-time dispatcher. That calculation sleeps, reloads the
 * saved options from the book's local storage, computes the total and posts the formatted result
 * to the Swing event thread.
 */
package com.pelnovia.apps.md.view.gui.homepage

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.BalanceType
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppTimer
import com.pelnovia.apps.md.controller.CountingTaskDispatcher
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.GridC

import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.util.Objects

import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Net Worth info for the Home Page.
 */
class NetWorthView(protected var mdGUI: PelnoviaGUI?) : HomePageView {
    /**
     * Created by the first getGUIView call and cleared by reset; while null, nothing here listens
     * to the book.
     */
    private var view: ViewPanel? = null
    /**
     * Kept even when no panel exists, so a panel built later can start listening straight away in
     * its init block.
     */
    private var active = false
    /**
     * Decimal separator read from preferences when a panel is built, then used to format the
     * total.
     */
    private var dec = '.'

    override fun getID(): String = ID

    override fun toString(): String {
        return mdGUI!!.strings().net_worth
    }

    /**
     * Double-checked creation: a lock-free read first, then a recheck under the lock so two
     * callers cannot both build a panel. The book argument is used only on creation; later calls
     * return the existing panel, whatever book they pass, until reset clears it.
     */
    override fun getGUIView(book: AccountBook): JComponent {
        var aView = this.view
        if (aView != null) return aView

        synchronized(this) {
            aView = this.view
            if (aView != null) return aView!!
            this.view = ViewPanel(book)
            return view!!
        }
    }

    /**
     * Stores the flag first so a panel built afterwards sees it, then switches an existing panel's
     * listeners on or off.
     */
    override fun setActive(active: Boolean) {
        this.active = active
        if (view != null) {
            if (active) view!!.activate()
            else view!!.deactivate()
        }
    }

    override fun refresh() {
        if (this.view != null) view!!.refresh()
    }

    /**
     * Do anything needed to re-initialize this view for a new account book,
     * such as clearing out state.
     */
    @Synchronized
    override fun reset() {
        // Deactivating before dropping the panel removes its listeners from the old book;
        // otherwise the discarded panel would keep getting events and recalculating.
        setActive(false)
        this.view = null
    }

    /**
     * Null until loadNetWorthSettings first runs; doAsyncCalculation loads it before using it.
     */
    private var selectedBalanceType: BalanceType? = null
    private var selectedIgnoreAcctNetworthFlags = false
    private var networthSettings: SyncRecord? = null
    /**
     * Prefix of the local-storage subset; the two PARAM keys below are looked up inside that
     * subset.
     */
    private val PARAM_KEY = "gui.networthview.options."
    private val PARAM_BALANCETYPE = "balancetype"
    private val PARAM_IGNOREACCTNWFLAGS = "ignoreacctnwflags"

    private val PARAM_CURRENT_VAL = "current" // balancetype option
    private val PARAM_BALANCE_VAL = "balance" // balancetype option


    /**
     * Two-column grid with the options button on the left and the net worth row on the right; it
     * listens for account and currency changes only while activated.
     */
    inner class ViewPanel constructor(private val book: AccountBook) : JPanel(GridBagLayout()), AccountListener, CurrencyListener {

        // cached info, recomputed every time balances change
        private val netWorthRow: AccountRow

        private val optionsButton: JButton
        var baseCurr: CurrencyType? = null

        /**
         * Sequence number used only to label each run's timer output, starting at 0.
         */
        private var calculationCount = 0
        private val calculationQueue: CountingTaskDispatcher
        private val calculationScope: CoroutineScope

        init {
            setBorder(PelnoviaLAF.homePageBorder)

            setOpaque(false)
            dec = mdGUI!!.getMain().getPreferences().getDecimalChar()
            val glyphIcon = mdGUI!!.getImages().getIconWithColor(
                "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png",
                mdGUI!!.getColors().defaultTextForeground
            )
            this.optionsButton =
                PelnoviaLAF.makePlainButton(MDAction.make(glyphIcon).callback { this.showOptionsPopup() })
            PelnoviaLAF.addHoverBorder(optionsButton)
            val netWorthStr = mdGUI!!.strings().net_worth
            // The row's right text is filled in by each finished calculation, and its action opens
            // the net worth report.
            this.netWorthRow = AccountRow(
                mdGUI,
                netWorthStr,
                0, "", " ",
                0,
                REPORT_URL,  /* url:string */
                null,
                object : MDAction(mdGUI, null) {
                    override fun actionPerformed(evt: ActionEvent) {
                        mdGUI!!.getMain().showURL(REPORT_URL)
                    }
                }
            )

            this.add(optionsButton,
                GridC.getc(0, 0).wy(1f).fillboth().insets(0, 4, 0, 0))
            this.add(this.netWorthRow,
                GridC.getc(1, 0).wx(1f).fillboth().insets(0, 0, 6, 14))

            // single-threaded queue so that only one calculation runs at a time
            calculationQueue = CountingTaskDispatcher(Dispatchers.IO.limitedParallelism(1))
            // All launches go through the single-parallel dispatcher, so at most one calculation
            // runs at any moment.
            calculationScope = CoroutineScope(calculationQueue)

            // If the view was activated before this panel existed, attach listeners now and start
            // the first calculation.
            if (this@NetWorthView.active) activate()
        }

        /**
         * Refreshing after registering brings the total up to date with any changes made while the
         * panel was inactive.
         */
        fun activate() {
            book.addAccountListener(this)
            book.getCurrencies().addCurrencyListener(this)
            refresh()
        }

        /**
         * Only stops new events; a calculation already queued still runs and updates the row.
         */
        fun deactivate() {
            book.removeAccountListener(this)
            book.getCurrencies().removeCurrencyListener(this)
        }

        fun refresh() {
            // While the GUI suspends refreshes, the event is dropped, not queued for later.
            if (mdGUI!!.getSuspendRefreshes()) return
            recalcNeeded()
        }

        private fun recalcNeeded() {
            // With 0 or 1 tasks counted as pending a calculation is launched; at 2 or more nothing
            // is launched, leaving it to queued calculations, each of which reads the book only
            // when it runs.
            if (calculationQueue.pendingTaskCount <= 1) {
                this.calculationScope.launch { doAsyncCalculation() }
            }
        }

        /**
         * Meant for the calculation dispatcher: it sleeps and computes, which would freeze the UI
         * on the event thread.
         */
        fun doAsyncCalculation() {
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                AppDebug.ALL.log("NetWorthView:networthCalculation::run() - warning: shouldn't run calculations on UI thread")
            }
            // wait a bit so that further balance events while editing lead to fewer recalculations
            Thread.sleep(500)

            // The value before the increment names this run, so the first run logs as NWView:0.
            val calculationNumber = this.calculationCount
            this.calculationCount += 1

            val timer = AppTimer("NWView:$calculationNumber", NetWorthCalculator.LOG)
            timer.log("Starting calculation")

            // calculate in base currency
            baseCurr = this.book.currencies.baseType

            // Options are reloaded on every run, so a popup toggle saved to storage takes effect,
            // and selectedBalanceType is always non-null for the next lines because
            // getAsBalanceType always returns a type.
            loadNetWorthSettings(this.book)
            val cur = this.baseCurr!!
            val c = NetWorthCalculator(this.book, cur)
            c.setBalanceType(this@NetWorthView.selectedBalanceType!!)
            c.setIgnoreAccountSpecificNetWorthFlags(this@NetWorthView.selectedIgnoreAcctNetworthFlags)
            // Total for the selected options; it is the only figure shown.
            val netWorth = Objects.requireNonNull<TotalAmount?>(c.calculateTotal())!!

            // For debugging only: recomputes all four combinations of balance type and ignore
            // flag, with isDefault marking the one matching the displayed options.
            if (NetWorthCalculator.LOG.isEnabled) {
                NetWorthCalculator.LOG.log(">>>> Summary Screen - Net Worth Widget (debugging):")
                for (bt in listOf(BalanceType.CURRENT, BalanceType.NORMAL)) {
                    for (b in listOf(true, false)) {
                        // whether these settings are the ones currently selected
                        val isDefault = bt == selectedBalanceType && b == this@NetWorthView.selectedIgnoreAcctNetworthFlags
                        c.setBalanceType(bt)
                        c.setIgnoreAccountSpecificNetWorthFlags(b)
                        c.calculateTotal(isDefault)
                    }
                }
            }

            timer.log("finished calculating")
            // Swing components are only touched on the event thread; the closure carries the
            // netWorth computed above.
            SwingUtilities.invokeLater(Runnable {
                this.netWorthRow.setRightText(this.baseCurr!!.formatFancy(netWorth.amount, dec))
                // For example, an amount of -250.00 is painted in negativeBalFG, while zero and
                // positive amounts use the default text colour.
                this.netWorthRow.foreground = if (netWorth.amount < 0)
                    mdGUI!!.getColors().negativeBalFG
                else
                    mdGUI!!.getColors().defaultTextForeground
                this.repaint()
            })

        }

        override fun accountBalanceChanged(account: Account?) {
            this.refresh()
        }

        override fun accountModified(account: Account?) {
            this.refresh()
        }

        /**
         * Additions and deletions do not trigger a recalculation here.
         */
        override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {
        }

        override fun accountAdded(parentAccount: Account?, newAccount: Account?) {
        }

        override fun currencyTableModified(table: CurrencyTable?) {
            this.refresh()
        }

        /**
         * Builds a new menu on each call, so the check marks reflect the current option fields.
         */
        fun showOptionsPopup() {
            if (this@NetWorthView.mdGUI == null) return
            val m = JPopupMenu()
            val menu = MDAction.make(mdGUI!!.getStrings().include_future_txns)
                .selected(this@NetWorthView.selectedBalanceType == BalanceType.NORMAL)
            var jcb: JCheckBoxMenuItem = JCheckBoxMenuItem(menu.callback {
                synchronized(this@NetWorthView) {
                    // CURRENT flips to NORMAL and anything else, including a still-null value,
                    // becomes CURRENT; the include-future-transactions item is checked when NORMAL
                    // is selected. Saving happens under the lock, then refresh queues a
                    // recalculation outside it.
                    this@NetWorthView.selectedBalanceType = if (this@NetWorthView.selectedBalanceType != BalanceType.CURRENT) BalanceType.CURRENT else BalanceType.NORMAL
                    this.saveNetWorthSettings(book)
                }
                this.refresh()
            })
            // Asks the look and feel to keep the popup open after a click, so both options can be
            // changed in one visit.
            jcb.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
            m.add(jcb)

            val menu2 = MDAction.make(mdGUI!!.getStrings().ignore_acct_spec_nw_incl_setting)
                .selected(this@NetWorthView.selectedIgnoreAcctNetworthFlags)
            jcb = JCheckBoxMenuItem(menu2.callback {
                synchronized(this@NetWorthView) {
                    this@NetWorthView.selectedIgnoreAcctNetworthFlags = !this@NetWorthView.selectedIgnoreAcctNetworthFlags
                    this.saveNetWorthSettings(book)
                }
                this.refresh()
            })
            jcb.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
            m.add(jcb)

            // Opens the popup just below the options button.
            m.show(this.optionsButton, 0, optionsButton.height)
        }

        /**
         * Only "balance" maps to NORMAL; anything else, including the "<notset>" placeholder for a
         * missing key, gives CURRENT.
         */
        private fun getAsBalanceType(asBalanceType: String): BalanceType {
            return if (asBalanceType == PARAM_BALANCE_VAL) BalanceType.NORMAL else BalanceType.CURRENT
        }

        /**
         * Inverse of getAsBalanceType: every type except NORMAL is saved as "current".
         */
        private fun getNetWorthBalanceSetting(netWorthBalanceSetting: BalanceType): String {
            return when (netWorthBalanceSetting) {
                BalanceType.NORMAL -> PARAM_BALANCE_VAL
                else -> PARAM_CURRENT_VAL
            }
        }

        /**
         * Replaces networthSettings with a fresh subset on each run, so later saves write over
         * what was last loaded; a missing ignore flag reads as false.
         */
        private fun loadNetWorthSettings(book: AccountBook) {
            synchronized(this@NetWorthView) {
                val localStorage = book.localStorage!!
                this@NetWorthView.networthSettings = localStorage.getSubset(PARAM_KEY)
                val s = this@NetWorthView.networthSettings

                this@NetWorthView.selectedBalanceType = getAsBalanceType(s!!.getString(PARAM_BALANCETYPE) ?: "<notset>")
                this@NetWorthView.selectedIgnoreAcctNetworthFlags = s.getBoolean(PARAM_IGNOREACCTNWFLAGS, false)
            }
        }

        /**
         * Called under the outer lock from the popup callbacks. If the popup is used before any
         * load, it starts from an empty record. The balance type is written only when set, the
         * ignore flag always, and the record is then stored and saved.
         */
        private fun saveNetWorthSettings(book: AccountBook) {
            val localStorage = book.localStorage!!
            if (this@NetWorthView.networthSettings == null) this@NetWorthView.networthSettings = SyncRecord()
            val s = this@NetWorthView.networthSettings

            val bt = this@NetWorthView.selectedBalanceType
            if (bt != null) s!!.put(PARAM_BALANCETYPE, getNetWorthBalanceSetting(bt))
            s!!.put(PARAM_IGNOREACCTNWFLAGS, SyncRecord.stringValueFor(this@NetWorthView.selectedIgnoreAcctNetworthFlags))

            localStorage.put(PARAM_KEY, s)
            localStorage.save()
        }
    }

    companion object {
        /**
         * Returned by getID.
         */
        const val ID: String = "internal.networth"
        /**
         * Opened by the net worth row's action.
         */
        private const val REPORT_URL = "pelnovia:showreport:networthrpt"
    }
}

/*
 * Implements the OnlineBankingUI callbacks that an online banking download calls into, and turns
 * each request into Swing dialogs, status text or changes to the account book. Dialog work
 * (sign-on, account choice, security choice, error display) runs on the event dispatch thread. It
 * runs directly when already there and through invokeAndWait otherwise, so a calling download
 * thread blocks until the user answers. Client ids are kept as parameters on the book's root
 * account. Downloaded statements are trimmed of duplicates and then handed to OnlineTxnMerger in a
 * later event-thread task. OFX errors are queued in a locked list that ErrorReporter drains one
 * window at a time, and status text goes to the given account panel when there is one, else to the
 * main GUI.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.OnlineAccountMapping
import com.zaltaria.pelnovia.model.OnlineAccountProxy
import com.zaltaria.pelnovia.model.OnlineService
import com.zaltaria.pelnovia.model.OnlineTxn
import com.zaltaria.pelnovia.model.UndoManagerInterface
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.pelnovia.online.ErrorMessage
import com.zaltaria.pelnovia.online.InstitutionInfo
import com.zaltaria.pelnovia.online.OFXAuthInfo
import com.zaltaria.pelnovia.online.OnlineBankingUI
import com.zaltaria.pelnovia.online.OnlineTxnMerger
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.ofxinvst.ChooseSecurityWindow
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.ResizingTextArea
import com.pelnovia.util.UiUtil
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.math.max

/**
 * accountPanel is optional: when null, status goes to the main GUI and a download may open the
 * account register afterwards; when set, status goes to that panel and the register is never
 * opened from here.
 */
class DefaultOnlineUIProxy(
    private val mdGUI: PelnoviaGUI,
    private val book: AccountBook,
    private val accountPanel: AccountPanel?
) : OnlineBankingUI {
    /**
     * When true and no account panel was given, receivedStatement opens the account's register
     * with its online transactions after a download that leaves at least one new transaction; a
     * plain field so callers can set it before a download.
     */
    @JvmField
    var showRegisterAfterDownloading: Boolean = false

    /**
     * Set to true under the errorMessages lock by showOFXError; nothing in this class resets it.
     */
    private var wereErrors: Boolean = false
    /**
     * Errors waiting to be shown; every access takes this list's own lock because showOFXError may
     * add from a download thread while ErrorReporter removes on the event thread.
     */
    private val errorMessages = ArrayList<ErrorMessage>()
    /**
     * One reporter is reused for all errors; each run drains whatever is queued at that moment.
     */
    private val errorReporter: ErrorReporter = ErrorReporter()
    /**
     * Built once in the init block from the preference, so a later change to the short date format
     * preference is not seen by this instance.
     */
    private val shortDateFormat: SimpleDateFormat

    /**
     * The progress value is passed through unchanged; receivedStatement passes 0 or fractions
     * below 1.
     */
    fun setStatus(statusStr: String?, progress: Double) {
        if (this.accountPanel != null) {
            accountPanel.setStatus(statusStr, progress)
        } else {
            mdGUI.setStatus(statusStr, progress)
        }
    }

    init {
        this.shortDateFormat = SimpleDateFormat(mdGUI.getPreferences().getShortDateFormat())
    }

    /**
     * Takes a unique id, removes every hyphen and surrounding whitespace, and cuts the result to
     * at most 32 chars; e.g. a 36-char id with four hyphens comes out 32 chars long and is not cut
     * further.
     */
    private fun createNewClientUID(): String {
        var uid: String = StringUtils.createUniqueID()
        uid = StringUtils.replaceAll(uid, "-", "").trim { it <= ' ' }
        if (uid.length > 32) {
            uid = uid.substring(0, 32)
        }
        return uid
    }

    /**
     * Returns a stable client id per service and user, stored as root-account parameters, and lets
     * the first user that asks share the book-wide default id.
     */
    override fun getClientUID(service: OnlineService, auth: OFXAuthInfo?): String? {
        val root = book.getRootAccount()
        // With no root account there is nowhere to store an id, so a fresh one is returned on each
        // call and is never saved.
        if (root == null) {
            return createNewClientUID()
        }

        var clientUID: String? = null
        // A blank user id is folded to null so it yields the same key as having no auth at all.
        var userID: String? = if (auth == null) null else auth.getUserId()
        if (StringUtils.isBlank(userID)) {
            userID = null
        }
        // Example: service id 123 and user u1 give the key ofx.client_uid::123::u1; a blank user
        // gives ofx.client_uid::123::null, which every blank-user request for that service shares.
        val userIDSuffix = "::" + service.getTIKServiceID() + "::" + userID
        var paramName: String
        // The plain ofx.client_uid value is the book-wide default, and the per-service
        // default_user key records which user has claimed it.
        val defaultClientUID = root.getParameter("ofx.client_uid", null)
        val defaultClientUIDUsernameKey = "ofx.client_uid_default_user::" + service.getTIKServiceID()
        paramName = "ofx.client_uid$userIDSuffix"
        clientUID = root.getParameter(paramName, null)
        // An id already stored for this service and user always wins, so repeat calls return the
        // same id.
        if (!StringUtils.isBlank(clientUID)) {
            return clientUID
        }
        // First id in the book: the new id becomes both this user's id and the default, and this
        // user, if known, becomes the default's owner.
        if (StringUtils.isBlank(defaultClientUID)) {
            clientUID = createNewClientUID()

            paramName = "ofx.client_uid$userIDSuffix"
            root.setParameter(paramName, clientUID)
            root.setParameter("ofx.client_uid", clientUID)
            if (userID != null) {
                root.setParameter(defaultClientUIDUsernameKey, userID)
            }
            root.syncItem()
            return clientUID
        }

        val clientUIDOfDefaultUser = root.getParameter(defaultClientUIDUsernameKey, null)
        // A default exists but has no owner yet, so this user adopts it and, if known, claims it;
        // the root is synced only when a user was recorded.
        if (StringUtils.isBlank(clientUIDOfDefaultUser)) {
            clientUID = defaultClientUID

            paramName = "ofx.client_uid$userIDSuffix"
            root.setParameter(paramName, clientUID)
            if (userID != null) {
                root.setParameter(defaultClientUIDUsernameKey, userID)
                root.syncItem()
            }
            return clientUID
        }
        // The default's owner keeps using the default, now also under its own per-user key.
        if (clientUIDOfDefaultUser == userID) {
            clientUID = defaultClientUID

            paramName = "ofx.client_uid$userIDSuffix"
            root.setParameter(paramName, clientUID)
            root.syncItem()
            return clientUID
        }
        // Another user already owns the default, so this user gets a separate new id and the
        // default and its owner stay as they were.
        clientUID = createNewClientUID()

        paramName = "ofx.client_uid$userIDSuffix"
        root.setParameter(paramName, clientUID)
        root.syncItem()
        return clientUID
    }

    override fun recordUndoableChange(change: UndoableChange?) {
        // Requires the book to have an undo manager; a null one throws here.
        val undoManager: UndoManagerInterface = book.getUndoManager()!!
        undoManager.recordChange(change)
    }

    override fun getResourceString(resourceKey: String?): String? {
        return mdGUI.getStr(resourceKey)
    }

    override fun getShortDateFormat(): SimpleDateFormat {
        return this.shortDateFormat
    }

    /**
     * Shows the sign-on window on the event thread and blocks the caller until the runnable
     * returns; if invokeAndWait fails the error is only printed, and null comes back because
     * authInfo was never set.
     */
    override fun authenticateUser(svc: OnlineService?, realm: String?, account: OnlineAccountProxy?): OFXAuthInfo? {
        val olbAuth = OLBAuthenticator(svc, realm, account)
        if (SwingUtilities.isEventDispatchThread()) {
            olbAuth.run()
        } else {
            try {
                SwingUtilities.invokeAndWait(olbAuth)
            } catch (e: Exception) {
                System.err.println("exception during authentication operation: $e")
            }
        }
        return olbAuth.authInfo
    }

    /**
     * Lets the user pick among bank, credit card and investment accounts with a non-typeable
     * selector. The selector is released in the finally block whether or not an account was
     * chosen, and a chosen account is wrapped in an MDAccountProxy, with null for no choice.
     */
    override fun selectBankAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy? {
        val selector = AccountSelector(
            mdGUI, book,
            object : AcctFilter() {
                /**
                 * Get whether or not the specified account should be
                 * accepted by the filter.
                 *
                 * @param acct - the acct to be approved or disapproved
                 * @return true if approved, otherwise false
                 */
                override fun matches(acct: Account?): Boolean {
                    val type = acct?.getAccountType()
                    return type === Account.AccountType.BANK || type === Account.AccountType.CREDIT_CARD || type === Account.AccountType.INVESTMENT
                }

                /**
                 * Get the string to be displayed in the selector for the
                 * specified account.
                 *
                 * @param acct - the acct to be described
                 * @return the string describing the acct
                 */
                override fun format(acct: Account): String {
                    return acct.getFullAccountName()
                }
            }
        )
        selector.setTypeable(false)
        try {
            val acct = selectAccount(svc, acctID, selector)
            if (acct == null) {
                return null
            } else {
                return MDAccountProxy(acct)
            }
        } finally {
            selector.goneAway()
        }
    }

    /**
     * Same flow as selectBankAccount, but the selector offers only bank and credit card accounts.
     */
    override fun selectCreditCardAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy? {
        val selector = AccountSelector(
            mdGUI, book,
            object : AcctFilter() {
                /**
                 * Get whether or not the specified account should be
                 * accepted by the filter.
                 *
                 * @param acct - the acct to be approved or disapproved
                 * @return true if approved, otherwise false
                 */
                override fun matches(acct: Account?): Boolean {
                    val type = acct?.getAccountType()
                    return type === Account.AccountType.BANK || type === Account.AccountType.CREDIT_CARD
                }

                /**
                 * Get the string to be displayed in the selector for the
                 * specified account.
                 *
                 * @param acct - the acct to be described
                 * @return the string describing the acct
                 */
                override fun format(acct: Account): String {
                    return acct.getFullAccountName()
                }
            }
        )
        selector.setTypeable(false)
        try {
            val acct = selectAccount(svc, acctID, selector)
            if (acct == null) {
                return null
            } else {
                return MDAccountProxy(acct)
            }
        } finally {
            selector.goneAway()
        }
    }

    /**
     * Same flow as selectBankAccount, limited to investment accounts.
     */
    override fun selectInvestmentAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy? {
        val selector = AccountSelector(
            mdGUI, book,
            object : AcctFilter() {
                /**
                 * Get whether or not the specified account should be
                 * accepted by the filter.
                 *
                 * @param acct - the acct to be approved or disapproved
                 * @return true if approved, otherwise false
                 */
                override fun matches(acct: Account?): Boolean {
                    return acct?.getAccountType() === Account.AccountType.INVESTMENT
                }

                /**
                 * Get the string to be displayed in the selector for the
                 * specified account.
                 *
                 * @param acct - the acct to be described
                 * @return the string describing the acct
                 */
                override fun format(acct: Account): String {
                    return acct.getFullAccountName()
                }
            }
        )
        selector.setTypeable(false)
        try {
            val acct = selectAccount(svc, acctID, selector)
            if (acct == null) {
                return null
            } else {
                return MDAccountProxy(acct)
            }
        } finally {
            selector.goneAway()
        }
    }

    /**
     * Resolves an online account number to a book account. A saved mapping returns at once with no
     * dialog; otherwise it guesses a default, asks the user in a modal dialog and records the
     * answer on the chosen account. A null number is treated as empty.
     */
    private fun selectAccount(svc: OnlineService?, acctID: String?, selector: AccountSelector): Account? {
        var acctID = acctID
        if (acctID == null) acctID = ""
        val mapping = OnlineAccountMapping(book, svc)
        val strings = MDStrings.getSingleton()
        // The mapping lookup uses the number untrimmed, while the scan below compares trimmed
        // values without regard to case.
        var defaultAccount: Account? = mapping.getAccountForOnlineID(acctID, null)
        val mappedAccount: Account? = defaultAccount
        if (mappedAccount != null) {
            return mappedAccount
        } else {
            var acct: Account?
            val matchingAccounts = ArrayList<Account>()
            val iter = AccountUtil.getAccountIterator(selector.book)
            while (iter.hasNext()) {
                acct = iter.next() as Account
                // Only accounts that pass the selector's filter are considered.
                if (selector.containsAccount(acct)) {
                    var s: String = acct.getParameter("ofx_import_acct_num", "")!!.trim { it <= ' ' }
                    // An account that earlier imported this number is a strong match, and every
                    // such account is collected.
                    if (s.equals(acctID.trim { it <= ' ' }, ignoreCase = true)) {
                        matchingAccounts.add(acct)
                    }

                    s = acct.getOFXAccountNumber().trim { it <= ' ' }
                    if (s.equals(acctID.trim { it <= ' ' }, ignoreCase = true)) {
                        // An OFX account number match is the weaker guess; if several match, the
                        // last one visited wins.
                        defaultAccount = acct
                    }
                }
            }

            // Any earlier-import match overrides the OFX-number guess, and the first one found is
            // used.
            if (matchingAccounts.size > 0) {
                defaultAccount = matchingAccounts.get(0)
            }

            if (defaultAccount != null) {
                selector.setSelectedAccount(defaultAccount!!)
            }

            val rememberChoiceBox = JCheckBox(strings.remember_this_choice, false)
            val p = JPanel(GridBagLayout())
            // y is the grid row: each label and field go on row y, and the strut beside them
            // advances it, so every pair stays on its own row.
            var y = 0

            var c: Component
            c = JLabel(strings.select_acct_wnum)
            p.add(c, GridC.getc(0, y++).colspan(2).center().wx(1f).insets(10, 10, 24, 10))

            // The institution row appears only when a service is given.
            if (svc != null) {
                p.add(JLabel(strings.fi + ": "), GridC.getc(0, y).label().wx(1f))
                p.add(JLabel(svc.getFIName()), GridC.getc(1, y).field())

                c = Box.createVerticalStrut(36)
                p.add(c, GridC.getc(1, y++))
            }

            p.add(JLabel(strings.account_number + ": "), GridC.getc(0, y).label().wx(1f))
            p.add(JLabel(acctID), GridC.getc(1, y).field())

            c = Box.createVerticalStrut(36)
            p.add(c, GridC.getc(1, y++))

            p.add(JLabel(strings.account + ": "), GridC.getc(0, y).label().wx(1f))
            p.add(selector, GridC.getc(1, y).field())

            c = Box.createVerticalStrut(36)
            p.add(c, GridC.getc(1, y++))

            // The remember box is offered only for numbers longer than three chars after trimming;
            // e.g. 1234 gets it and 123 does not, so an unticked box stops a short number from
            // ever being saved as a mapping.
            if (acctID.trim { it <= ' ' }.length > 3) {
                p.add(rememberChoiceBox, GridC.getc(1, y).field())

                c = Box.createVerticalStrut(36)
                p.add(c, GridC.getc(1, y++))
            }

            c = Box.createVerticalStrut(14)
            p.add(c, GridC.getc(1, y++).wy(1f))

            p.setBorder(EmptyBorder(14, 14, 14, 14))

            // result starts at 2, so a dialog closed without any answer is treated like an answer
            // of 2, which returns null below.
            var result = 2
            val r = Runnable {
                val win = SecondaryDialog.makeSecondaryDialog(
                    mdGUI,
                    mdGUI.getFirstMainFrame(), strings.select_acct_title, true
                )
                // The OK panel is added inside the runnable, on the event thread, as the last row
                // before the dialog opens; its answer is written to result and closes the window.
                val okPanel: Component = OKButtonPanel(mdGUI, { answer ->
                    result = answer
                    win.goAway()
                }, 3)
                p.add(okPanel, GridC.getc(0, y++).colspan(2).fillx())

                win.setContentPane(p)
                AwtUtil.setupWindow(win, 0, 0, 0, 0, null)
                win.setVisible(true)
            }
            // Either path returns only after the runnable finishes; an invokeAndWait failure is
            // logged and leaves result unchanged.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run()
            } else {
                try {
                    SwingUtilities.invokeAndWait(r)
                } catch (e: Exception) {
                    AppDebug.ALL.log("Error selecting account:", e)
                }
            }

            if (result == 2) {
                selector.goneAway()
                return null
            }

            // The number is always written to the chosen account, so the next scan finds it as a
            // strong match.
            acct = selector.getSelectedAccount()
            if (acct != null) {
                acct.setParameter("ofx_import_acct_num", acctID.trim { it <= ' ' })
                // Only a ticked remember box adds the saved mapping, which makes later calls for
                // this number skip the dialog.
                if (rememberChoiceBox.isSelected()) {
                    acct.setParameter("ofx_import_remember_acct_num", true)
                    mapping.setMapping(acctID, acct)
                }
                if (acct.isDirty()) {
                    acct.syncItem()
                }
                // Other accounts that carried the same number lose it, so after this step only the
                // chosen account holds it.
                for (otherMatch in matchingAccounts) {
                    if (otherMatch == acct) continue
                    otherMatch.removeParameter("ofx_import_acct_num")
                    otherMatch.syncItem()
                }
            }
            selector.goneAway()
            return acct
        }
    }

    /**
     * Finds or creates the security for a downloaded id. An exact id under the given scheme
     * returns at once. Otherwise, if the book has any securities, the user picks one in a modal
     * window; if there are none or nothing was picked, a new security is made. Cancel returns null
     * and changes nothing.
     */
    override fun matchSecurity(
        service: OnlineService?,
        securityID: String,
        securityIDType: String,
        securityName: String
    ): CurrencyType? {
        // Securities are sorted with the shared case-insensitive comparator, so the id scan and
        // the window list use that order, and the first id match in it wins.
        val securities = book.getCurrencies()
            .filter { it.getCurrencyType() === CurrencyType.Type.SECURITY }
            .sortedWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)

        for (c in securities) {
            if ((c.getIDsForScheme(securityIDType).contains(securityID))) {
                return c
            }
        }

        var selectedCurrency: CurrencyType? = null

        if (securities.isNotEmpty()) {
            val nameMatch = securities.firstOrNull { it.getName() == securityName }
            // A ticker match is looked for only when the scheme is ticker, and the comparison is
            // by exact string.
            val tickerMatch = if (securityIDType.equals("ticker", ignoreCase = true)) {
                securities.firstOrNull { it.getTickerSymbol() == securityID }
            } else {
                null
            }

            // One-element arrays let the runnable hand its result back across the event-thread
            // call.
            val chosen = arrayOfNulls<CurrencyType>(1)
            val canceled = booleanArrayOf(false)

            val r: Runnable = Runnable {
                val csw = ChooseSecurityWindow(
                    this@DefaultOnlineUIProxy.mdGUI,
                    null,
                    securityName,
                    securityIDType,
                    securityID,
                    securities
                )
                // Preselection prefers the ticker match over an exact name match; with neither,
                // the window starts on its own default.
                if (tickerMatch != null) {
                    csw.setSelectedSecurity(tickerMatch)
                } else if (nameMatch != null) {
                    csw.setSelectedSecurity(nameMatch)
                }
                csw.setVisible(true)
                if (csw.wasCanceled()) {
                    canceled[0] = true
                } else {
                    chosen[0] = csw.getSelectedSecurity()
                }
            }
            if (SwingUtilities.isEventDispatchThread()) {
                r.run()
            } else {
                try {
                    SwingUtilities.invokeAndWait(r)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    AppDebug.DEBUG
                        .log("Error choosing security: " + e.message, e)
                }
            }

            // Cancel differs from choosing nothing: cancel stops here, while a null choice falls
            // through and creates a new security.
            if (canceled[0]) {
                return null
            }
            selectedCurrency = chosen[0]
        }

        if (selectedCurrency == null) {
            // The new id is the downloaded id, or the name when the id is blank, prefixed with ^;
            // e.g. a blank id and the name Widget Fund give ^Widget Fund.
            var secID = securityID
            if (StringUtils.isBlank(secID)) {
                secID = securityName
            }
            secID = "^" + secID
            selectedCurrency = Legacy.makeCurrencyType(
                -1, secID, securityName, 1.0, 5, "",
                mdGUI.strings().sec_shares, "", DateUtil.getStrippedDateInt(), CurrencyType.Type.SECURITY,
                book.getCurrencies()
            )
        }
        // The downloaded id is recorded under its scheme on the chosen or new security, so the
        // same id on the next download is matched by the first loop without a prompt.
        selectedCurrency.addIDForScheme(securityIDType, securityID)
        // A blank ticker is filled in only for the ticker scheme; an existing ticker is kept.
        if ((securityIDType.equals("ticker", ignoreCase = true)) && selectedCurrency.getTickerSymbol().isBlank()) {
            selectedCurrency.setTickerSymbol(securityID)
        }
        selectedCurrency.syncItem()

        return selectedCurrency
    }

    /**
     * Fills the {n}, {of} and {acct} placeholders; e.g. the template {n} of {of} for {acct} with
     * 40, 500 and Checking becomes 40 of 500 for Checking.
     */
    private fun getStatusString(statusStr: String, count: Int, outOfCount: Int, accountName: String?): String {
        var statusStr = statusStr
        statusStr = StringUtils.replaceAll(statusStr, "{n}", count.toString())
        statusStr = StringUtils.replaceAll(statusStr, "{of}", outOfCount.toString())
        statusStr = StringUtils.replaceAll(statusStr, "{acct}", accountName)
        return statusStr
    }

    /**
     * Handles a statement already stored as downloaded transactions on the account. It drops
     * entries that duplicate or cannot apply, reports how many are new and queues the automatic
     * merge. The proxy must return an account, or this throws.
     */
    override fun receivedStatement(acctProxy: OnlineAccountProxy) {
        val acct: Account = acctProxy.getAccount()!!
        val accountName = acct.getFullAccountName()
        acct.downloadedTxnsUpdated()
        val olTxns = acct.getDownloadedTxns()
        val originalTxnCount = if (olTxns == null) 0 else olTxns.getTxnCount()
        var statusStr: String?

        val s = mdGUI.strings()
        // The template is chosen by count so the wording fits zero, one or many; {of} is filled
        // with -1 here.
        statusStr = when (originalTxnCount) {
            0 -> s.downloaded_zero_txns_for_acct
            1 -> s.downloaded_one_txn_for_acct
            else -> s.downloaded_n_txns_for_acct
        }
        statusStr = getStatusString(statusStr!!, originalTxnCount, -1, accountName)
        // The first progress value is tiny but above zero when there are transactions, e.g. 500
        // transactions give 0.000002; zero transactions give 0.
        setStatus(statusStr, if (originalTxnCount == 0) 0.0 else (0.001 / originalTxnCount))

        val startTime = System.currentTimeMillis()
        var i = 0
        // The count is reread on each pass because removals shrink the list, and a null list skips
        // the loop.
        while (olTxns != null && i < olTxns.getTxnCount()) {
            // Progress is refreshed every 20 entries; e.g. at i = 40 of 500 the bar shows 0.08.
            if (i != 0 && i % 20 == 0) {
                val processingDownloadedTxns = s.processing_downloaded_txns
                setStatus(
                    getStatusString(processingDownloadedTxns, i, originalTxnCount, accountName),
                    (i.toFloat() / originalTxnCount).toDouble()
                )
            }
            val txn = olTxns.getTxn(i)!!
            val action = txn.getCorrectionAction()
            // Correction actions 0 and 1 are dropped when the register already holds a matching
            // transaction.
            if ((action == 0 || action == 1)
                && OnlineTxnMerger.findMatchedTxn(txn, acct) != null
            ) {
                olTxns.removeTxn(i)
                // Stepping back keeps i on the entry that slid into the removed slot, so that
                // entry is not skipped.
                i--
            } else if (action == 2
                && OnlineTxnMerger.findTxnByFIID(
                    txn.getCorrectedFITxnID(), txn.getProtocolType(), acct
                ) == null
            ) {
                // Action 2 is dropped when the account has no transaction with the corrected FI id
                // and protocol type.
                olTxns.removeTxn(i)
                i--
            }
            i++
        }
        // Example: 500 downloaded with 480 removed leaves 20, which is reported as 20 new out of
        // 500.
        val remainingTxnCount = if (olTxns != null) olTxns.getTxnCount() else 0

        System.err.println(
            "it took " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds to "
                    + "eliminate " + (originalTxnCount - remainingTxnCount) + " duplicates from "
                    + originalTxnCount + " downloaded transactions"
        )

        // Called again after the removals so the account sees the trimmed list.
        acct.downloadedTxnsUpdated()

        var receivedStatus: String?
        receivedStatus = when (remainingTxnCount) {
            0 -> s.received_zero_new_txns_for_acct
            1 -> s.received_one_new_txn_for_acct
            else -> s.received_n_new_txns_for_acct
        }
        receivedStatus = getStatusString(receivedStatus!!, remainingTxnCount, originalTxnCount, accountName)
        setStatus(receivedStatus, 0.0)

        // now, if we have any, try to automerge them in...
        if (remainingTxnCount > 0) {
            // The merge runs later on the event thread, so this method returns before it finishes.
            autoAddDownloadedTxns(acct)
            // The register opens only when no account panel owns this download.
            if (this.showRegisterAfterDownloading && this.accountPanel == null) {
                SwingUtilities.invokeLater(object : Runnable {
                    override fun run() {
                        val panel = mdGUI.showAccount(acct)
                        panel!!.showOnlineTxns()
                    }
                })
            }
        }
        // The trimmed list is saved whether or not any entries remain.
        if (olTxns != null) {
            olTxns.syncItem()
        }
    }

    /**
     * Posts a task to the event thread that rereads the account's downloaded list when it runs.
     * The task merges a snapshot of the list's non-null entries through OnlineTxnMerger, with
     * options from preferences, then removes each transaction the merger returns as processed and
     * saves the list. Entries the merger does not return stay downloaded.
     */
    private fun autoAddDownloadedTxns(account: Account) {
        SwingUtilities.invokeLater(Runnable {
            val startTime = System.currentTimeMillis()
            val txnList = account.getDownloadedTxns()
            if (txnList != null && txnList.getTxnCount() > 0) {
                // A copy is merged so the removals below do not disturb the list being walked.
                val txns = ArrayList<OnlineTxn>()
                for (i in 0..<txnList.getTxnCount()) {
                    val txn = txnList.getTxn(i)
                    if (txn != null) {
                        txns.add(txn)
                    }
                }
                val prefs = mdGUI.getPreferences()
                val txnMerger = OnlineTxnMerger(this, account)
                // Unset preferences fall back to false, and to -1 for the date window.
                txnMerger.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false))
                txnMerger.setOnlineDateThreshold(prefs.getIntSetting("net.downloaded_txn_date_window", -1))
                txnMerger.setMarkConfirmedTxnsAsCleared(prefs.getBoolSetting("net.clear_confirmed_txns", false))
                txnMerger.setPreferBankProvidedDates(prefs.getBoolSetting("olb.prefer_bank_dates", false))
                val processedTxns = txnMerger.mergeTransactionsIntoRegister(txns)
                // drop the processed transactions from the downloaded list
                for (txn in processedTxns) {
                    txnList.removeTxn(txn)
                }
                txnList.syncItem()
            }
            System.err.println(
                "it took " + (System.currentTimeMillis() - startTime)
                    / 1000.0 + " seconds to categorise and possibly auto-merge " + " "
                    + txnList!!.getTxnCount() + " non-duplicate transactions"
            )
        })
    }

    /**
     * Reports the item's link state to the plus controller and posts a prompting RelinkHandler to
     * the event thread only when the controller answers that a relink is due. The GUI must have a
     * plus controller, or this throws.
     */
    override fun setPlaidItemStatus(
        institutionInfo: InstitutionInfo?,
        onlineAccount: OnlineAccountProxy?,
        itemID: String?,
        needsLinking: Boolean
    ) {
        val linkStatus = if (needsLinking) MDPlusController.ItemLinkStatus.needsLinking else MDPlusController.ItemLinkStatus.ok
        val plusController = mdGUI.getPlusController()!!
        val shouldRelink = plusController.setItemLinkStatus(itemID, linkStatus)
        if (shouldRelink) {
            SwingUtilities.invokeLater(
                RelinkHandler(
                    institutionInfo, itemID, onlineAccount, true
                )
            )
        }
    }

    /**
     * Queues the message under the lock, then drains the queue on the event thread, blocking a
     * non-event caller until the queued windows are closed; a null message throws and is not
     * queued.
     */
    override fun showOFXError(msg: ErrorMessage?) {
        synchronized(this.errorMessages) {
            this.wereErrors = true
            this.errorMessages.add(msg!!)
        }
        // On the event thread the reporter runs inline, and a message queued while one of its
        // windows is open is picked up by the same loop.
        if (SwingUtilities.isEventDispatchThread()) {
            this.errorReporter.run()
        } else {
            try {
                SwingUtilities.invokeAndWait(this.errorReporter)
            } catch (e: Exception) {
                System.err.println("exception during error reporting: $e")
            }
        }
    }

    /**
     * Builds the body shown for one error. Codes 15500 and 880013 share one layout with different
     * opening text: that text, then the account name and OFX number when a proxy is present, then
     * any trimmed server text, in a wrapped read-only area at least 500 pixels wide at minimum.
     * Every other code gets the generic listing inside a scroll pane.
     */
    private fun buildErrorMessageComponent(msg: ErrorMessage): JComponent {
        val newline = ResizingTextArea.NEWLINE
        val errorCode = msg.getErrorCode()

        // this is the hook for customised error message windows
        when (errorCode) {
            15500 -> {
                // olb authentication error message
                val sb = StringBuilder(mdGUI.strings().invalid_olb_signon_msg)
                sb.append(newline).append(newline)
                // The account is cast to MDAccountProxy, so a proxy of another type throws here.
                var acctProxy = msg.getAccount() as MDAccountProxy?

                if (acctProxy != null) {
                    val acct = acctProxy.getAccount()
                    if (acct != null) {
                        // The account line is skipped when the proxy has no account, but the
                        // number line is still added.
                        sb.append(
                            mdGUI.getResources()
                                .labelify(mdGUI.getStrings().account)
                        )
                        sb.append(acct.getFullAccountName()).append(newline)
                    }

                    sb.append(
                        mdGUI.getResources()
                            .labelify(mdGUI.getStrings().account_number)
                    )
                    sb.append(acctProxy.getOFXAccountNumber()).append(newline)
                }

                // additional error info... we might not always have this
                val errMsg = msg.getErrorMessage()
                if (!StringUtils.isBlank(errMsg)) {
                    sb.append(mdGUI.strings().additional_olb_info)
                        .append(newline)
                    sb.append(errMsg!!.trim { it <= ' ' })
                }

                val txtPanel = JTextArea(sb.toString())
                txtPanel.setEditable(false)
                txtPanel.setOpaque(false)
                txtPanel.setLineWrap(true)
                txtPanel.setWrapStyleWord(true)
                txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10))
                val minSize = txtPanel.getMinimumSize()
                // Example: a natural minimum width of 320 is raised to 500, while 620 is kept.
                minSize.width = max(500, minSize.width)
                txtPanel.setMinimumSize(minSize)
                return txtPanel
            }

            880013 -> {
                val sb = StringBuilder(mdGUI.strings().mdplus_doing_initial_download_msg)
                sb.append(newline).append(newline)
                val acctProxy = msg.getAccount() as MDAccountProxy?

                if (acctProxy != null) {
                    val acct = acctProxy.getAccount()
                    if (acct != null) {
                        sb.append(
                            mdGUI.getResources()
                                .labelify(mdGUI.getStrings().account)
                        )
                        sb.append(acct.getFullAccountName()).append(newline)
                    }

                    sb.append(
                        mdGUI.getResources()
                            .labelify(mdGUI.getStrings().account_number)
                    )
                    sb.append(acctProxy.getOFXAccountNumber()).append(newline)
                }

                // additional error info... we might not always have this
                val errMsg = msg.getErrorMessage()
                if (!StringUtils.isBlank(errMsg)) {
                    sb.append(mdGUI.strings().additional_olb_info)
                        .append(newline)
                    sb.append(errMsg!!.trim { it <= ' ' })
                }

                val txtPanel = JTextArea(sb.toString())
                txtPanel.setEditable(false)
                txtPanel.setOpaque(false)
                txtPanel.setLineWrap(true)
                txtPanel.setWrapStyleWord(true)
                txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10))
                val minSize = txtPanel.getMinimumSize()
                minSize.width = max(500, minSize.width)
                txtPanel.setMinimumSize(minSize)
                return txtPanel
            }

            else -> {
                // generic error message

                val msgBuf = StringBuilder()
                // The generic text lists, each on its own line and only when known, the bank name,
                // account, account number, error code, server text and local explanation; a plain
                // and an HTML form are assembled side by side.
                msgBuf.append(mdGUI.strings().online_error_start)
                    .append(newline).append(newline)
                val msgHTML = StringBuilder()
                msgHTML.append("<html><body>")
                msgHTML.append(mdGUI.strings().online_error_start)
                    .append("<br/><br/>")

                val svc = msg.getFI()
                if (svc != null) {
                    msgBuf.append(
                        UiUtil.getLabelText(
                            mdGUI,
                            "bank_name"
                        )
                    )
                    msgBuf.append(svc.getFIName()).append(newline)
                    msgHTML.append(
                        UiUtil.getLabelText(
                            mdGUI,
                            "bank_name"
                        )
                    )
                    msgHTML.append(svc.getFIName()).append("<br/>")
                }

                val acctProxy = msg.getAccount() as MDAccountProxy?

                if (acctProxy != null) {
                    val acct = acctProxy.getAccount()
                    if (acct != null) {
                        msgBuf.append(
                            UiUtil.getLabelText(
                                mdGUI,
                                "account"
                            )
                        )
                        msgBuf.append(acct.getFullAccountName())
                            .append(newline)
                        msgHTML.append(
                            UiUtil.getLabelText(
                                mdGUI,
                                "account"
                            )
                        )
                        msgHTML.append(acct.getFullAccountName())
                            .append("<br/>")
                    }

                    msgBuf.append(
                        UiUtil.getLabelText(
                            mdGUI,
                            "account_number"
                        )
                    )
                    msgBuf.append(acctProxy.getOFXAccountNumber())
                        .append(newline)
                    msgHTML.append(
                        UiUtil.getLabelText(
                            mdGUI,
                            "account_number"
                        )
                    )
                    msgHTML.append(acctProxy.getOFXAccountNumber())
                        .append("<br/>")
                }

                // An error code of -1 leaves out the code line.
                if (errorCode != -1) {
                    msgBuf.append(newline)
                        .append(mdGUI.strings().online_error_code)
                    msgBuf.append(errorCode).append(newline)
                    msgHTML.append(mdGUI.strings().online_error_code)
                    msgHTML.append("<font color=\"#111111\">")
                    msgHTML.append(errorCode)
                    msgHTML.append("</font><br/>")
                }

                val svrMsg = msg.getErrorMessage()
                if (!StringUtils.isBlank(svrMsg)) {
                    msgBuf.append(newline).append(svrMsg).append(newline)
                    msgHTML.append("<br/><font color=\"#111111\">")
                    msgHTML.append(svrMsg)
                    msgHTML.append("</font><br/>")
                }

                val msgKey = msg.getLocalMessageKey()
                // The explanation is added only when the key is non-blank and present in the
                // resources, so an unknown key adds nothing.
                if (!StringUtils.isBlank(msgKey) && mdGUI.getResources()
                        .containsKey(msgKey)
                ) {
                    msgBuf.append(newline)
                        .append(mdGUI.strings().online_error_expl)
                    msgBuf.append(mdGUI.getStr(msgKey)).append(newline)
                    msgHTML.append(mdGUI.strings().online_error_expl)
                    msgHTML.append(mdGUI.getStr(msgKey))
                        .append("<br/>")
                }

                msgBuf.append(newline).append(" ")
                msgHTML.append("<br/>&nbsp;")

                val showHTMLErrors = false
                // The read-only area wraps at word breaks, and its scroll pane never scrolls
                // sideways and takes the area's own minimum and preferred sizes.
                val txtPanel = JTextArea(msgBuf.toString())
                txtPanel.setEditable(false)
                txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10))
                txtPanel.setOpaque(false)
                txtPanel.setLineWrap(true)
                txtPanel.setWrapStyleWord(true)
                val minSize = txtPanel.getMinimumSize()
                val prefSize = txtPanel.getPreferredSize()
                val scroller = JScrollPane(
                    txtPanel,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                )
                scroller.setBorder(null)
                scroller.setMinimumSize(minSize)
                scroller.setPreferredSize(prefSize)
                return scroller
            }
        }
    }

    /**
     * Action that, when run, optionally asks the user to confirm and then opens the relink page
     * for an item; the prompt text is built once in the constructor.
     */
    private inner class RelinkHandler(
        institutionInfo: InstitutionInfo?,
        itemID: String?,
        accountProxy: OnlineAccountProxy?,
        showPrompt: Boolean
    ) : MDAction(), Runnable {
        var itemID: String? = itemID
        var accountProxy: OnlineAccountProxy? = accountProxy
        val strings: MDStrings
        var showPrompt: Boolean = showPrompt

        init {
            this.mdGUI = this@DefaultOnlineUIProxy.mdGUI
            this.strings = mdGUI.strings()
            this.setLabelString(MDStrings.getSingleton().mdplus_item_relink_needed)
            var promptText = strings.mdplus_item_needs_relink_prompt
            // The name in the prompt falls back from the institution name to the account's full
            // name and then to " item:" plus the id; e.g. no institution, no account and id abc
            // give " item:abc".
            var connectionName: String? = if (institutionInfo != null) institutionInfo.getName() else null
            if (StringUtils.isEmpty(connectionName)) {
                val account = if (accountProxy != null) accountProxy.getAccount() else null
                connectionName = if (account != null) account.getFullAccountName() else ""
            }
            if (StringUtils.isEmpty(connectionName)) {
                connectionName = " item:" + itemID
            }
            promptText = promptText.replace("{name}", connectionName!!)
            this.setShortDescription(promptText)
        }

        /**
         * A declined prompt does nothing. A missing link token shows the refreshing error, and a
         * null URL ends without a message. Any exception, including a missing controller or
         * license, shows the relink error.
         */
        override fun run() {
            if (this.showPrompt) {
                val opt = JOptionPane.showConfirmDialog(
                    null, this.getShortDescription(),
                    this.getName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
                )
                if (opt != JOptionPane.YES_OPTION) {
                    return
                }
            }
            try {
                val plusController = mdGUI.getPlusController()!!
                val connection = plusController.getPlaidConnection()
                val linkToken = connection.getUpdateLinkToken(itemID)
                if (linkToken == null) {
                    mdGUI.showErrorMessage(this.strings.mdplus_error_refreshing, null)
                    return
                }
                val plusLicense = checkNotNull(connection.getMDPlusLicense())
                val relinkURL = plusLicense.getPlaidRelinkURL(linkToken)
                if (relinkURL != null) {
                    mdGUI.showInternetURL(relinkURL)
                }
            } catch (e: Exception) {
                mdGUI.showErrorMessage(mdGUI.strings().mdplus_relink_error, e)
            }
        }
    }

    /**
     * Runnable that carries the sign-on result back from the event thread; authInfo is set only by
     * run and stays null if run never completes.
     */
    private inner class OLBAuthenticator(
        private val svc: OnlineService?,
        private val realm: String?,
        private val account: OnlineAccountProxy?
    ) : Runnable {
        var authInfo: OFXAuthInfo? = null
            private set

        override fun run() {
            val authWin = OLBAuthWin(null, svc, realm, account, mdGUI)
            authWin.toFront()
            authWin.setVisible(true)
            this.authInfo = authWin.getAuthInfo()
        }
    }

    /**
     * Shows each queued error in its own error window and removes a message only after its window
     * is dismissed. The lock is taken for each check and each access and is never held while a
     * window is open, so other threads can queue messages in the meantime.
     */
    private inner class ErrorReporter : Runnable {
        override fun run() {
            val mainFrame = mdGUI.getFirstMainFrame()
            val mainSize = if (mainFrame != null) mainFrame.getSize() else Dimension(
                DEFAULT_ERROR_WINDOW_WIDTH,
                DEFAULT_ERROR_WINDOW_HEIGHT
            )
            // Windows may grow to 80% of the main frame but never below the defaults; e.g. a
            // 1000x600 frame gives 800x480 and an 800x450 frame gives 700x400. With no frame the
            // defaults apply.
            val maxWinSize = Dimension(
                max((mainSize.width * 0.8).toInt(), DEFAULT_ERROR_WINDOW_WIDTH),
                max((mainSize.height * 0.8).toInt(), DEFAULT_ERROR_WINDOW_HEIGHT)
            )

            // display any queued messages in their own window.
            var shouldShowMDPlusAccounts = false
            while (synchronized(errorMessages) { errorMessages.isNotEmpty() }) {
                // The head is only read here; it stays queued until its window closes.
                val msg = synchronized(errorMessages) { errorMessages.get(0) }
                // The Pelnovia+ accounts view opens once, after every queued message has been
                // shown, if any message had code 880011.
                if (msg.getErrorCode() == 880011) {
                    shouldShowMDPlusAccounts = true
                }
                val errorComponent: JComponent = buildErrorMessageComponent(msg)
                val okWin = OKButtonWindow(
                    mdGUI,
                    null, mdGUI.strings().online_error_title,
                    null, JOptionPane.ERROR_MESSAGE
                )
                okWin.setEscapeKeyCancels(true)
                okWin.setMaxWindowSize(maxWinSize)
                okWin.showDialog(errorComponent)
                synchronized(errorMessages) {
                    this@DefaultOnlineUIProxy.errorMessages.remove(msg)
                }
            }

            if (shouldShowMDPlusAccounts) {
                mdGUI.showPelnoviaPlus(null, true)
            }
        }
    }

    /**
     * Used as the fallback size when there is no main frame and as the lower bound of the error
     * window's maximum size.
     */
    companion object {
        const val DEFAULT_ERROR_WINDOW_WIDTH: Int = 700
        const val DEFAULT_ERROR_WINDOW_HEIGHT: Int = 400
    }
}

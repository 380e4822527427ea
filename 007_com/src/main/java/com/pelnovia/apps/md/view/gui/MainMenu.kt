/*
 * Builds and keeps up to date the menu bar for one application window, tying each menu entry to an
 * MDAction and sending most clicks through one actionPerformed dispatcher. The constructor creates
 * every menu and action with empty or provisional labels. It then applies localized text through
 * setLabels and registers for module changes. Next it fills the extension, window and open-file
 * lists and attaches the bar and two root-pane shortcuts to the window. Later changes arrive
 * through preferencesUpdated, moduleListUpdated, updateEnabledMenus, updateUndoMenu, updateWindows
 * and updateOpenFilesMenu. The window is held only weakly, so handlers return quietly once it is
 * gone, and goneAway drops the module listener registration.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.controller.BackgroundOpsThread
import com.pelnovia.apps.md.controller.Common
import com.pelnovia.apps.md.controller.FeatureInvoker
import com.pelnovia.apps.md.controller.FeatureModule
import com.pelnovia.apps.md.controller.ModuleListener
import com.pelnovia.apps.md.controller.PreferencesListener
import com.pelnovia.apps.md.controller.io.AccountBookUtil
import com.pelnovia.apps.md.controller.io.FileUtils
import com.pelnovia.apps.md.controller.platforms.PlatformHelper
import com.pelnovia.apps.md.view.gui.bot.MoneyBotWindow
import com.pelnovia.apps.md.view.gui.extensions.ExtensionsWindow
import com.pelnovia.apps.md.view.gui.print.MDPrinter
import com.pelnovia.apps.md.view.gui.updater.Updater
import com.pelnovia.util.Platform

import java.awt.Frame
import java.awt.MenuItem
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.lang.ref.WeakReference

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JRadioButtonMenuItem
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.text.DefaultEditorKit

import kotlin.jvm.JvmField

/**
 * Serves as the ActionListener passed to most actions created in init, as a PreferencesListener
 * that relabels and re-enables items, and as a ModuleListener that rebuilds the extensions menu.
 */
class MainMenu(mdGUI: PelnoviaGUI, window: SecondaryFrame) : ActionListener, PreferencesListener, ModuleListener {

    private var mdGUI : PelnoviaGUI
    /**
     * Weak so that this menu never keeps a closed window alive; every handler reads it afresh and
     * must cope with null.
     */
    private val attachedToFrameRef: WeakReference<SecondaryFrame>
    private val attachedToFrame: SecondaryFrame?
        get() = attachedToFrameRef.get()

    val strings: MDStrings

    // menu structure
    private var appletMode: Boolean
    /**
     * Every top-level menu is created with an empty title and gets its text only in setLabels, so
     * a newly added menu also needs a key there or it stays blank.
     */
    private var menuBar: JMenuBar
    private var fileMenu: JMenu
    private var fileOpenMenu: JMenu
    private var editMenu: JMenu
    private var viewMenu: JMenu
    private var onlineMenu: JMenu
    private var acctMenu: JMenu
    private var toolsMenu: JMenu
    private var moduleMenu: JMenu
    private var windowMenu: JMenu
    private var helpMenu: JMenu

    // menu items
    var viewSourceListItem: JMenuItem

    // for global menu options
    @JvmField val undoAction: MDAction
    @JvmField val redoAction: MDAction
    @JvmField val fileNewAction: MDAction
    @JvmField val fileNewWindowAction: MDAction
    @JvmField val fileOpenOtherAction: MDAction
    @JvmField val fileEncryptionAction: MDAction

    @JvmField val fileSyncingAction: MDAction
    @JvmField var fileArchiveAction: MDAction? = null
    @JvmField val fileSaveAction: MDAction
    @JvmField val fileSaveBackupAction: MDAction
    @JvmField val filePreferencesAction: MDAction
    @JvmField val fileQuitAction: MDAction

    // edit menu
    @JvmField val editCutAction: Action?
    @JvmField val editCopyAction: Action?
    @JvmField val editPasteAction: Action?
    @JvmField val editSelectAllAction: Action?
    @JvmField val editFindAction: MDAction
    @JvmField val editAdvancedFindAction: MDAction

    // view menu
    @JvmField val viewDBBudget: MDAction
    @JvmField val viewDBNetWorth: MDAction
    @JvmField val viewDBNothing: MDAction
    @JvmField val viewHomeAction: MDAction
    @JvmField val toggleSourceListAction: MDAction

    // account menu
    @JvmField val acctNewAction: MDAction
    @JvmField val acctEditAction: MDAction
    @JvmField val acctAdjustBalanceAction: MDAction
    @JvmField val acctDeleteAction: MDAction
    @JvmField val newTxnAction: MDAction
    @JvmField val reconcileAction: MDAction
    @JvmField val printChecksAction: MDAction
    @JvmField val printTxnsAction: MDAction
    @JvmField val printSetupAction: MDAction

    // online menu
    @JvmField val setupOnlineAction: MDAction
    @JvmField val setupOnlineAccountMapAction: MDAction
    @JvmField val setupOnlineBPAction: MDAction

    @JvmField val onlineMDPlusAction: MDAction

    @JvmField val showOnlineBPAction: MDAction
    @JvmField val sendOnlineBPAction: MDAction
    @JvmField val downloadTxnsAction: MDAction

    // extra keyboard shortcut used for moneybot console
    @JvmField val moneybotKeystrokeAction: MDAction
    @JvmField val confirmSelectedTxnsAction: MDAction

    @JvmField val downloadAllAction: MDAction
    @JvmField val openWebsiteAction: MDAction
    @JvmField val forgetPasswdsAction: MDAction

    // import / export
    @JvmField val fileImportMDAction: MDAction
    @JvmField val fileImportBackupAction: MDAction
    @JvmField val fileExportAction: MDAction

    // tools menu
    @JvmField val toolsCurrencyAction: MDAction
    @JvmField val toolsSecuritiesAction: MDAction
    @JvmField val toolsTranslateCurrencyAction: MDAction
    @JvmField val toolsRemindersAction: MDAction
    @JvmField val toolsBudgetAction: MDAction
    @JvmField val toolsCOAAction: MDAction
    @JvmField val toolsCategoriesAction: MDAction
    @JvmField val toolsNormalCalcAction: MDAction
    @JvmField val toolsLoanCalcAction: MDAction
    @JvmField val toolsAddressBookAction: MDAction
    @JvmField val toolsReportsAction: MDAction
    @JvmField val toolsExpensesVATEditorAction: MDAction
    @JvmField val toolsVATTxnsAction: MDAction

    // module menu
    var manageExtsAction: MDAction

    // window menu
    var minimizeWindowAction: MDAction
    var showWelcomeScreenAction: MDAction

    // help menu
    var helpAboutAction: MDAction
    var helpLicenseAction: MDAction
    var helpRegisterAction: MDAction
    var helpCheckForUpdatesAction: MDAction
    var helpConsoleAction: MDAction
    var moneybotAction: MDAction

    var helpSupportAction: MDAction
    var helpShowArchiveAction: MDAction
    var helpShowDocsFolderAction: MDAction
    var helpShowThisDocFolderAction: MDAction
    var helpShowThisDocFolderMenuItem: JMenuItem

    /**
     * Never shown; it exists only as a source of the standard Swing text actions and the platform
     * key bindings for them, which addMenuItemForAction borrows.
     */
    private val textField = JTextField(" ")


    init {
        this.mdGUI = mdGUI
        attachedToFrameRef = WeakReference(window)
        this.strings = this.mdGUI.strings

        acctNewAction = MDAction.makeKeyed(this.mdGUI, "new_acct___").callback{ createAccount() }
        acctEditAction = MDAction.makeKeyed(this.mdGUI, "edit_acct___").callback{ editAccount() }

        // When executionMode equals 1 this flag is true, and updateEnabledMenus then keeps export
        // disabled even with a file open.
        appletMode = this.mdGUI.main.executionMode == 1

        val strs = MDStrings.getSingleton()
        // Created without a GUI reference; their visible names are overwritten by updateUndoMenu
        // with the undo manager's presentation names.
        undoAction = MDAction.create(null, "undo", "undo", false, KeyEvent.VK_Z, this)
        // The boolean before each key code is what separates shortcut pairs that share a key, such
        // as undo and redo on VK_Z, find and advanced search on VK_F, or print and page setup on
        // VK_P.
        redoAction = MDAction.create(null, "redo", "redo", true, KeyEvent.VK_Z, this)

        menuBar = JMenuBar()
        fileMenu = JMenu("")
        menuBar.add(fileMenu)

        // Held in a local first so the same instance can be stored in the field and added to the
        // File menu.
        val fileNewAction = MDAction.create(this.mdGUI, "new...", this)
        this.fileNewAction = fileNewAction
        fileMenu.add(fileNewAction)
        newTxnAction = MDAction.create(this.mdGUI, "new_transaction", false, KeyEvent.VK_N, this)
        fileMenu.add(newTxnAction)
        // The callback dereferences currentBook with !!, so it only works while a book is open,
        // and it opens the book's root account in a new window parented to this frame when still
        // present.
        fileNewWindowAction = MDAction.create(this.mdGUI, "open_new_window", true, KeyEvent.VK_N, this).callback {
            this.mdGUI.selectAccountNewWindow(this.mdGUI.currentBook!!.rootAccount, attachedToFrame())
        }
        fileMenu.add(fileNewWindowAction)

        fileOpenMenu = JMenu("")
        fileMenu.add(fileOpenMenu)
        // Not added to the File menu directly; updateOpenFilesMenu appends it as the last entry of
        // the Open submenu each time it rebuilds that list.
        fileOpenOtherAction = MDAction.create(this.mdGUI, "open_other", this)

        fileMenu.addSeparator()
        // Deliberately left out of every menu; the Ctrl/Cmd-S root-pane binding at the end of init
        // is what reaches it, and updateEnabledMenus keeps it enabled at all times.
        fileSaveAction = MDAction.create(this.mdGUI, "save", false, KeyEvent.VK_S, this)
        fileImportMDAction = MDAction.create(this.mdGUI, "import", "import_data", this)
        fileMenu.add(fileImportMDAction)
        fileExportAction = MDAction.create(this.mdGUI, "export_data...", this)
        fileMenu.add(fileExportAction)
        // Actions built with a trailing lambda carry their own behaviour and have no branch in
        // ActionEventHandler.run.
        fileSaveBackupAction = MDAction.create(this.mdGUI, "save_backup") { this.mdGUI.saveToBackup(attachedToFrame()) }
        fileMenu.add(fileSaveBackupAction)
        fileImportBackupAction = MDAction.create(this.mdGUI, "import_backup", this)
        fileMenu.add(fileImportBackupAction)

        fileMenu.addSeparator()
        fileEncryptionAction = MDAction.create(this.mdGUI, "encryption...", this)
        fileMenu.add(fileEncryptionAction)
        fileSyncingAction = MDAction.create(this.mdGUI, "syncing...") {
            this.mdGUI.syncManager.showSyncSettings(this.mdGUI, attachedToFrame())
        }
        fileMenu.add(fileSyncingAction)

        fileMenu.addSeparator()
        printChecksAction = MDAction.create(this.mdGUI, "print_checks", this)
        fileMenu.add(printChecksAction)
        printTxnsAction = MDAction.create(this.mdGUI, "print_transactions", false, KeyEvent.VK_P, this)
        fileMenu.add(printTxnsAction)
        printSetupAction = MDAction.create(this.mdGUI, "print_page_setup", true, KeyEvent.VK_P) { MDPrinter.createPrinter(this.mdGUI).showPageSetup() }
        fileMenu.add(printSetupAction)

        editMenu = JMenu("")
        menuBar.add(editMenu)
        editMenu.add(undoAction)
        editMenu.add(redoAction)
        editMenu.addSeparator()
        // Each of these may be null if the text field's action map lacks the key, in which case no
        // menu item is added for it.
        editCutAction = addMenuItemForAction(editMenu, DefaultEditorKit.cutAction, "edit_cut")
        editCopyAction = addMenuItemForAction(editMenu, DefaultEditorKit.copyAction, "edit_copy")
        editPasteAction = addMenuItemForAction(editMenu, DefaultEditorKit.pasteAction, "edit_paste")
        editMenu.addSeparator()
        editSelectAllAction = addMenuItemForAction(editMenu, DefaultEditorKit.selectAllAction, "edit_select_all")
        editMenu.addSeparator()
        editFindAction = MDAction.create(this.mdGUI, "find...", false, KeyEvent.VK_F, this)
        editMenu.add(editFindAction)
        editAdvancedFindAction = MDAction.create(this.mdGUI, "advanced_search", true, KeyEvent.VK_F, this)
        editMenu.add(editAdvancedFindAction)

        viewMenu = JMenu("")
        menuBar.add(viewMenu)
        // The group makes the three dashboard choices mutually exclusive radio items.
        val dbItem = ButtonGroup()
        // Reads the stored dashboard choice with "budget" as default and "none" if the lookup
        // yields null; matching is case-insensitive, and a value equal to none of the three leaves
        // no item selected.
        val dbItemDef = this.mdGUI.preferences.getSetting("gui.dashboard.item", "budget") ?: "none"
        val budgetItem = JRadioButtonMenuItem(MDAction.create(this.mdGUI, "db_budget_status", this).also{viewDBBudget = it })
        dbItem.add(budgetItem)
        viewMenu.add(budgetItem)
        if (dbItemDef.equals("budget", ignoreCase = true)) {
            budgetItem.setSelected(true)
        }
        val networkItem = JRadioButtonMenuItem(MDAction.create(this.mdGUI, "db_networth", this).also{ viewDBNetWorth = it })
        dbItem.add(networkItem)
        viewMenu.add(networkItem)
        if (dbItemDef.equals("networth", ignoreCase = true)) {
            networkItem.setSelected(true)
        }
        val nothingItem = JRadioButtonMenuItem(MDAction.create(this.mdGUI, "db_blank", this).also{ viewDBNothing = it })
        dbItem.add(nothingItem)
        viewMenu.add(nothingItem)
        if (dbItemDef.equals("none", ignoreCase = true)) {
            nothingItem.setSelected(true)
        }
        viewMenu.addSeparator()
        // The returned menu item is kept in viewSourceListItem so other code can reach the item
        // itself, not only its action.
        toggleSourceListAction = MDAction.create(this.mdGUI,"show_source_list", true, KeyEvent.VK_S, this).also{
            viewSourceListItem = viewMenu.add(it)
        }
        viewMenu.addSeparator()
        viewHomeAction = MDAction.create(this.mdGUI, "summary_page", true, KeyEvent.VK_H, this)
        viewMenu.add(viewHomeAction)

        acctMenu = JMenu("")
        menuBar.add(acctMenu)
        acctMenu.add(acctNewAction)
        acctMenu.add(acctEditAction)
        acctDeleteAction = MDAction.create(this.mdGUI, "delete_acct...", this)
        acctMenu.add(acctDeleteAction)
        acctMenu.addSeparator()
        reconcileAction = MDAction.create(this.mdGUI, "reconcile", false, KeyEvent.VK_B, this)
        acctMenu.add(reconcileAction)
        acctAdjustBalanceAction = MDAction.create(this.mdGUI, "adjust_acct_balance", null).shortcut(true, false, true, KeyEvent.VK_B)
        acctMenu.add(acctAdjustBalanceAction)

        onlineMenu = JMenu("")
        menuBar.add(onlineMenu)
        downloadAllAction = MDAction.create(this.mdGUI, "online_update_all", true, KeyEvent.VK_D, this)
        onlineMenu.add(downloadAllAction)
        onlineMenu.addSeparator()
        openWebsiteAction = MDAction.create(this.mdGUI, "open_website", true, KeyEvent.VK_O, this)
        onlineMenu.add(openWebsiteAction)
        setupOnlineAction = MDAction.create(this.mdGUI, "olb_setup", this)
        onlineMenu.add(setupOnlineAction)
        setupOnlineBPAction = MDAction.create(this.mdGUI, "olbp_setup", this)
        onlineMenu.add(setupOnlineBPAction)
        onlineMDPlusAction = MDAction.make(strs.mdplus_setup).callback { this.mdGUI.showPelnoviaPlus(attachedToFrame(), false) }
        onlineMenu.add(onlineMDPlusAction)
        onlineMenu.addSeparator()
        showOnlineBPAction = MDAction.create(this.mdGUI, "show_onlbs", this)
        onlineMenu.add(showOnlineBPAction)
        sendOnlineBPAction = MDAction.create(this.mdGUI, "send_online_pmt", this)
        onlineMenu.add(sendOnlineBPAction)
        onlineMenu.addSeparator()

        downloadTxnsAction = MDAction.create(this.mdGUI, "online_update", false, KeyEvent.VK_D, this)
        onlineMenu.add(downloadTxnsAction)
        setupOnlineAccountMapAction = MDAction.make(strs.match_online_accounts).enabled(false)
        onlineMenu.add(setupOnlineAccountMapAction)
        confirmSelectedTxnsAction = MDAction.create(this.mdGUI, "online_confirm_sel_txns", false, KeyEvent.VK_ENTER, this)
        onlineMenu.add(confirmSelectedTxnsAction)
        onlineMenu.addSeparator()
        // Clears the online authentication cache only after the user confirms; declining leaves it
        // untouched.
        forgetPasswdsAction = MDAction.create(this.mdGUI, "clear_all_auth") {
            if (this.mdGUI.askQuestion(strs.confirm_clear_all_auth)) {
                this.mdGUI.onlineManager.clearAuthenticationCache()
            }
        }
        onlineMenu.add(forgetPasswdsAction)

        toolsMenu = JMenu("")
        menuBar.add(toolsMenu)
        toolsCOAAction = MDAction.create(this.mdGUI, "accounts", true, KeyEvent.VK_A) { this.mdGUI.showCOA() }
        toolsMenu.add(toolsCOAAction)
        toolsCategoriesAction = MDAction.create(this.mdGUI, "categories", true, KeyEvent.VK_C) { this.mdGUI.showCategories() }
        toolsMenu.add(toolsCategoriesAction)

        toolsCurrencyAction = MDAction.create(this.mdGUI, "currencies", this)
        // The action exists and is relabeled and enabled regardless; it only appears in the Tools
        // menu when the source information allows multiple currencies.
        if (this.mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            toolsMenu.add(toolsCurrencyAction)
        }
        toolsSecuritiesAction = MDAction.create(this.mdGUI, "securities", this)
        toolsMenu.add(toolsSecuritiesAction)
        toolsMenu.addSeparator()
        toolsRemindersAction = MDAction.create(this.mdGUI, "reminders...", true, KeyEvent.VK_R, this)
        toolsMenu.add(toolsRemindersAction)

        toolsBudgetAction = MDAction.create(this.mdGUI, "budgets...", true, KeyEvent.VK_B, this)
        toolsMenu.add(toolsBudgetAction)
        toolsAddressBookAction = MDAction.create(this.mdGUI, "tools_address_book", this)
        toolsMenu.add(toolsAddressBookAction)
        toolsReportsAction = MDAction.create(this.mdGUI, "graphs_and_reports", true, KeyEvent.VK_G, this)
        toolsMenu.add(toolsReportsAction)

        toolsMenu.addSeparator()
        toolsTranslateCurrencyAction = MDAction.create(this.mdGUI, "translate_currencies...", false, KeyEvent.VK_U, this)
        toolsMenu.add(toolsTranslateCurrencyAction)

        toolsNormalCalcAction = MDAction.create(this.mdGUI, "tools_normal_calc", true, KeyEvent.VK_L, this)
        toolsMenu.add(toolsNormalCalcAction)
        toolsLoanCalcAction = MDAction.create(this.mdGUI, "tools_loan_calc", this)
        toolsMenu.add(toolsLoanCalcAction)

        toolsExpensesVATEditorAction = MDAction.create(this.mdGUI, "tools_exp_vat_editor", this)
        toolsMenu.add(toolsExpensesVATEditorAction)
        toolsVATTxnsAction = MDAction.create(this.mdGUI, "vat_txns_editor", this)
        toolsMenu.add(toolsVATTxnsAction)

        moduleMenu = JMenu("")
        menuBar.add(moduleMenu)
        manageExtsAction = MDAction.create(this.mdGUI, "manage_extensions", "manage_extensions", this)
        moduleMenu.add(manageExtsAction)

        windowMenu = JMenu("")
        menuBar.add(windowMenu)
        minimizeWindowAction = MDAction.create(this.mdGUI, "minimize_window", false, KeyEvent.VK_M, this)
        windowMenu.add(minimizeWindowAction)
        showWelcomeScreenAction = MDAction.create(this.mdGUI, "show_welcome_screen", true, KeyEvent.VK_1, this)
        windowMenu.add(showWelcomeScreenAction)
        moneybotAction = MDAction.create(this.mdGUI, "show_developer_console", true, KeyEvent.VK_2) { MoneyBotWindow.showBotView(this.mdGUI) }
        windowMenu.add(moneybotAction)
        windowMenu.addSeparator()

        helpMenu = JMenu("")
        menuBar.add(helpMenu)
        helpLicenseAction = MDAction.create(this.mdGUI, "license", this)
        if (this.mdGUI.main.sourceInformation.licenseWindowEnabled) {
            helpMenu.add(helpLicenseAction)
        }
        helpSupportAction = MDAction.create(this.mdGUI, "help_support_site", this)
        helpMenu.add(helpSupportAction)

        helpRegisterAction = MDAction.create(this.mdGUI, "help_reg", this)
        helpCheckForUpdatesAction = MDAction.make(strs.check_for_updates).callback { Updater(this.mdGUI).checkForUpdatesNow() }

        val sourceInfo = this.mdGUI.main.sourceInformation
        // A missing source information object is treated as permitting both the register item and
        // the update check.
        if (sourceInfo == null || sourceInfo.activateLicenseActionAvailable) {
            helpMenu.add(helpRegisterAction)
        }
        if (sourceInfo == null || sourceInfo.updatesEnabled) {
            helpMenu.add(helpCheckForUpdatesAction)
        }
        helpMenu.addSeparator()
        helpConsoleAction = MDAction.create(this.mdGUI, "console_window", this)
        helpMenu.add(helpConsoleAction)
        helpShowArchiveAction = MDAction.create(this.mdGUI, "show_archive", this)
        helpMenu.add(helpShowArchiveAction)
        helpShowDocsFolderAction = MDAction.create(this.mdGUI, "show_docs_folder", this)
        helpMenu.add(helpShowDocsFolderAction)
        // Opens the folder containing the current book's root folder, or beeps if there is no
        // book, root folder or parent.
        helpShowThisDocFolderAction = MDAction.make(strs.show_this_doc_folder).callback {
            val file = this.mdGUI.currentBook?.rootFolder?.parentFile
            if (file==null) { this.mdGUI.beep() } else {
                this.mdGUI.main.platformHelper.openDirectory(file)
            }
        }
        helpShowThisDocFolderMenuItem = helpMenu.add(helpShowThisDocFolderAction)
        helpAboutAction = MDAction.create(this.mdGUI, "about_pelnovia", this)

        // If the system property equals exactly "true" the flag becomes true, and the Preferences,
        // Quit and About items are then left out of the menus; any exception reading the property
        // keeps the default false so those items are added.
        var addAbout = false
        try {
            addAbout = System.getProperty("pelnovia.hide_quit_menu", "false") == "true"
        } catch (_: Throwable) {}
        filePreferencesAction = MDAction.create(this.mdGUI, "preferences...", false, KeyEvent.VK_COMMA, this)
        fileQuitAction = MDAction.create(this.mdGUI, "quit", false, KeyEvent.VK_Q, this)
        if (!addAbout) {
            this.fileMenu.add(filePreferencesAction)
            this.fileMenu.add(fileQuitAction)
            this.helpMenu.addSeparator()
            this.helpMenu.add(helpAboutAction)
        }

        // A second action for the developer console that is not placed in any menu, so it can be
        // bound elsewhere independently of the Window menu entry.
        this.moneybotKeystrokeAction = MDAction.create(this.mdGUI, "show_developer_console", true, KeyEvent.VK_2) { MoneyBotWindow.showBotView(this.mdGUI) }

        // The Window menu is the only top-level menu without a mnemonic.
        this.fileMenu.mnemonic = KeyEvent.VK_F
        this.editMenu.mnemonic = KeyEvent.VK_E
        this.viewMenu.mnemonic = KeyEvent.VK_V
        this.onlineMenu.mnemonic = KeyEvent.VK_O
        this.acctMenu.mnemonic = KeyEvent.VK_A
        this.toolsMenu.mnemonic = KeyEvent.VK_T
        this.moduleMenu.mnemonic = KeyEvent.VK_X
        this.helpMenu.mnemonic = KeyEvent.VK_H

        // Must run after every action and menu above has been created, since it touches each of
        // them.
        setLabels()

        // Registered before the extension menu is built so any later module change triggers
        // moduleListUpdated; goneAway undoes this.
        this.mdGUI.main.addModuleListener(this)
        loadBundledExtensions() // bundled extensions must be within the "tools" menu.
        // Rebuilds only the module menu, so the bundled tools just added to the Tools menu stay as
        // loaded here and are not refreshed on later module changes.
        updateExtensionMenus()
        updateEnabledMenus()
        // Appends one entry per open secondary frame after the Window menu's separator.
        updateWindows()
        updateOpenFilesMenu()
        // The menu bar is only installed when the window asks for it, yet the bindings below are
        // set regardless.
        if (window.shouldSetMenuBar()) {
            window.setJMenuBar(menuBar)
        }

        // Binding minimize and save in the root pane's focused-window input map keeps Ctrl/Cmd-M
        // and Ctrl/Cmd-S working even when this window did not install the menu bar.
        window.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, PelnoviaGUI.ACCELERATOR_MASK), "minimize_window")
        window.rootPane.actionMap.put("minimize_window", minimizeWindowAction as Action)
        window.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK), "save_file")
        window.rootPane.actionMap.put("save_file", fileSaveAction as Action)
    }

    private fun attachedToFrame(): SecondaryFrame? {
        return attachedToFrame
    }

    /**
     * Looks up a standard text action by key in the hidden text field, returns null if absent, and
     * otherwise adds it to the menu with a localized label.
     */
    private fun addMenuItemForAction(toMenu: JMenu, actionKey: String, labelKey: String): Action? {
        val action = textField.actionMap[actionKey] ?: return null
        val a = action

        // reuse the text field's key binding for this action as the menu accelerator
        val inputMap = textField.inputMap
        val keys = inputMap.allKeys()
        // Scans the text field's key bindings for the first keystroke mapped to the same action
        // name and installs it as the menu accelerator, so menu shortcuts match the platform's
        // text-editing keys; if none matches, the item gets no accelerator.
        var i = 0
        while (keys != null && i < keys.size) {
            val str = inputMap[keys[i]]
            if (str == null || str != actionKey) {
                i += 1
                continue
            }
            a.putValue(Action.ACCELERATOR_KEY, keys[i])
            break
        }
        // The label key is applied directly here and is not part of setLabels, so these items are
        // not relabeled when preferences change.
        toMenu.add(a).text = mdGUI.getStr(labelKey)
        return a
    }

    /**
     * Called on preference changes; labels are refreshed before enabling and undo names so the
     * undo and redo names from updateUndoMenu are not overwritten afterwards.
     */
    override fun preferencesUpdated() {
        setLabels()
        updateEnabledMenus()
        updateUndoMenu()
        updateOpenFilesMenu()
    }

    /**
     * Null is ignored; a JMenu is handled by the JMenuItem branch, an Action gets its NAME value
     * set, and anything else is cast to an AWT MenuItem, which throws ClassCastException for other
     * types.
     */
    private fun setLabel(menu: Any?, key: String) {
        if (menu == null) {
            return
        }
        if (menu is JMenuItem) {
            menu.text = mdGUI.getStr(key)
        } else if (menu is Action) {
            menu.putValue(Action.NAME, mdGUI.getStr(key))
        } else {
            (menu as MenuItem).label = mdGUI.getStr(key)
        }
    }

    /**
     * Menus get text via setLabel; most actions refresh their own labels through
     * preferencesUpdated, while the import action is given the key "import_data..." here instead.
     */
    private fun setLabels() {
        setLabel(this.fileMenu, "file")
        setLabel(this.editMenu, "edit")
        setLabel(this.viewMenu, "view")
        setLabel(this.onlineMenu, "online_menu")
        setLabel(this.acctMenu, "account")
        setLabel(this.toolsMenu, "tools")
        setLabel(this.helpMenu, "help")
        setLabel(this.windowMenu, "window_menu")

        this.fileNewAction.preferencesUpdated()
        setLabel(this.fileOpenMenu, "open")

        this.fileEncryptionAction.preferencesUpdated()
        this.fileSyncingAction.preferencesUpdated()
        this.fileSaveAction.preferencesUpdated()
        this.filePreferencesAction.preferencesUpdated()
        this.fileQuitAction.preferencesUpdated()
        this.viewDBBudget.getTargetObject()
        this.viewDBBudget.preferencesUpdated()
        this.viewDBNetWorth.preferencesUpdated()
        this.viewDBNothing.preferencesUpdated()
        this.viewHomeAction.preferencesUpdated()
        this.toggleSourceListAction.preferencesUpdated()
        this.acctNewAction.preferencesUpdated()
        this.acctEditAction.preferencesUpdated()
        this.acctDeleteAction.preferencesUpdated()
        setLabel(this.fileImportMDAction, "import_data...")
        this.fileExportAction.preferencesUpdated()
        this.toolsCurrencyAction.preferencesUpdated()
        this.toolsSecuritiesAction.preferencesUpdated()
        this.toolsTranslateCurrencyAction.preferencesUpdated()
        this.toolsRemindersAction.preferencesUpdated()
        this.toolsBudgetAction.preferencesUpdated()
        this.toolsCOAAction.preferencesUpdated()
        this.toolsCategoriesAction.preferencesUpdated()
        this.toolsNormalCalcAction.preferencesUpdated()
        this.toolsLoanCalcAction.preferencesUpdated()
        this.toolsAddressBookAction.preferencesUpdated()
        this.toolsExpensesVATEditorAction.preferencesUpdated()
        this.toolsVATTxnsAction.preferencesUpdated()
        this.helpAboutAction.preferencesUpdated()
        this.helpLicenseAction.preferencesUpdated()
        this.helpSupportAction.preferencesUpdated()
        this.helpRegisterAction.preferencesUpdated()
        this.helpConsoleAction.preferencesUpdated()
        this.helpShowArchiveAction.preferencesUpdated()
        this.helpShowDocsFolderAction.preferencesUpdated()
        setLabel(this.moduleMenu, "xtnsns")
        this.manageExtsAction.preferencesUpdated()
        this.newTxnAction.preferencesUpdated()
        this.reconcileAction.preferencesUpdated()
        this.printChecksAction.preferencesUpdated()
        this.printTxnsAction.preferencesUpdated()
        this.printSetupAction.preferencesUpdated()
        this.openWebsiteAction.preferencesUpdated()
        this.setupOnlineAction.preferencesUpdated()
        this.setupOnlineBPAction.preferencesUpdated()
        this.showOnlineBPAction.preferencesUpdated()
        this.sendOnlineBPAction.preferencesUpdated()
        this.downloadTxnsAction.preferencesUpdated()
        this.moneybotKeystrokeAction.preferencesUpdated()
        this.confirmSelectedTxnsAction.preferencesUpdated()
        this.forgetPasswdsAction.preferencesUpdated()
        this.minimizeWindowAction.preferencesUpdated()
        this.showWelcomeScreenAction.preferencesUpdated()
        this.moneybotAction.preferencesUpdated()
    }

    // Updates the undo menu item
    fun updateUndoMenu() {
        // Requires the GUI's undo manager to be non-null; the !! throws a NullPointerException
        // otherwise.
        val um = this.mdGUI.undoManager!!
        this.undoAction.isEnabled = um.canUndo()
        this.redoAction.isEnabled = um.canRedo()
        this.undoAction.putValue(Action.NAME, um.undoPresentationName)
        this.redoAction.putValue(Action.NAME, um.redoPresentationName)
    }


    /////////////////////////////////////////////////////
    // Event Handlers
    /////////////////////////////////////////////////////

    // Handles all of our menu item actions
    override fun actionPerformed(evt: ActionEvent) {
        // Events on the Swing event thread are handled at once; events from any other thread are
        // queued with invokeLater so all menu work happens on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            ActionEventHandler(evt).run()
        } else {
            SwingUtilities.invokeLater(ActionEventHandler(evt))
        }
    }

    /**
     * Compares the event against each known action in turn and runs the first one whose
     * matchesCommand accepts it; later branches are never reached for that event.
     */
    internal inner class ActionEventHandler(var evt: ActionEvent) : Runnable {

        override fun run() {
            // Events without a source, or arriving after the window has been collected, are
            // dropped without any effect.
            val src = evt.source ?: return
            // do we have a parent frame?
            val attachedToFrame = this@MainMenu.attachedToFrame ?: return


            if (minimizeWindowAction.matchesCommand(evt)) {
                try {
                    // Failure to iconify is only logged to standard error so it cannot abort event
                    // handling.
                    attachedToFrame.state = Frame.ICONIFIED // minimize the window
                } catch (ex: Exception) {
                    System.err.println("warning: minimising window failed: $ex")
                }
            } else if (fileNewAction.matchesCommand(evt)) {
                mdGUI.newFile(attachedToFrame as Frame)
            } else if (fileEncryptionAction.matchesCommand(evt)) {
                EncryptInfoWin(mdGUI, attachedToFrame as Frame).setVisible(true)
            } else if (fileOpenOtherAction.matchesCommand(evt)) {
                mdGUI.openExternalFile(attachedToFrame as Frame)
            } else if (fileSaveAction.matchesCommand(evt)) {
                AppDebug.ALL.log("Command - S received, saving changes")
                mdGUI.saveCurrentAccount()
            } else if (filePreferencesAction.matchesCommand(evt)) {
                mdGUI.editPreferences()
            } else if (editFindAction.matchesCommand(evt)) {
                // If the window has no search field, or it is disabled or read-only, the user gets
                // a beep; otherwise focus moves there and the text is selected so typing replaces
                // the old query.
                val searchField = attachedToFrame.searchField
                if (searchField==null || !searchField.isEnabled || !searchField.isEditable) {
                    mdGUI.beep()
                } else {
                    searchField.requestFocus()
                    searchField.selectAll()
                }
            } else if (editAdvancedFindAction.matchesCommand(evt)) {
                mdGUI.showSearch()
            } else if (acctEditAction.matchesCommand(evt)) {
                editAccount()
            } else if (acctDeleteAction.matchesCommand(evt)) {
                deleteAccount()
            } else if (fileImportMDAction.matchesCommand(evt)) {
                // The open-files list is rebuilt right after an import because the import may add
                // a new book.
                mdGUI.importFile(attachedToFrame as Frame)
                updateOpenFilesMenu()
            } else if (fileImportBackupAction.matchesCommand(evt)) {
                mdGUI.openBackup(attachedToFrame as Frame)
            } else if (fileExportAction.matchesCommand(evt)) {
                mdGUI.exportFile(attachedToFrame as Frame)
            } else if (toolsCurrencyAction.matchesCommand(evt)) {
                mdGUI.editCurrencies(attachedToFrame as Frame)
            } else if (toolsSecuritiesAction.matchesCommand(evt)) {
                mdGUI.editSecurities(attachedToFrame as Frame)
            } else if (toolsTranslateCurrencyAction.matchesCommand(evt)) {
                mdGUI.translateCurrencies(attachedToFrame as Frame)
            } else if (toolsRemindersAction.matchesCommand(evt)) {
                mdGUI.showReminders(attachedToFrame as Frame)
            } else if (toolsBudgetAction.matchesCommand(evt)) {
                mdGUI.showBudgetTool()
            } else if (toolsLoanCalcAction.matchesCommand(evt)) {
                mdGUI.showLoanTools()
            } else if (toolsAddressBookAction.matchesCommand(evt)) {
                mdGUI.showAddressBook(attachedToFrame as Frame)
            } else if (toolsReportsAction.matchesCommand(evt)) {
                mdGUI.showReports(attachedToFrame as Frame)
            } else if (toolsExpensesVATEditorAction.matchesCommand(evt)) {
                mdGUI.showVATConfig(attachedToFrame as Frame)
            } else if (toolsVATTxnsAction.matchesCommand(evt)) {
                mdGUI.showVATTxns(attachedToFrame as Frame)
            } else if (toolsNormalCalcAction.matchesCommand(evt)) {
                mdGUI.showCalculator(attachedToFrame as Frame)
            } else if (fileQuitAction.matchesCommand(evt)) {
                mdGUI.exit()
            } else if (helpAboutAction.matchesCommand(evt)) {
                AboutWindow(mdGUI, attachedToFrame as Frame).setVisible(true)
            } else if (helpLicenseAction.matchesCommand(evt)) {
                LicenseWindow(mdGUI, attachedToFrame as Frame).setVisible(true)
            } else if (helpSupportAction.matchesCommand(evt)) {
                mdGUI.showSupport()
            } else if (helpRegisterAction.matchesCommand(evt)) {
                LicenseKeyWindow(mdGUI, attachedToFrame as Frame).setVisible(true)
            } else if (helpConsoleAction.matchesCommand(evt)) {
                ConsoleWindow.showConsoleWindow(mdGUI)
            } else if (helpShowArchiveAction.matchesCommand(evt)) {
                val helper: PlatformHelper = mdGUI.main.platformHelper
                helper.openDirectory(FileUtils.getBackupDir(mdGUI.preferences))
            } else if (helpShowDocsFolderAction.matchesCommand(evt)) {
                mdGUI.main.platformHelper.openDirectory(Common.getDocumentsDirectory())
            } else if (manageExtsAction.matchesCommand(evt)) {
                ExtensionsWindow.showYourself(mdGUI)
            } else if (downloadAllAction.matchesCommand(evt)) {
                // Requires the background thread to exist; the !! throws a NullPointerException
                // otherwise.
                val backgroundThread: BackgroundOpsThread = mdGUI.main.backgroundThread!!
                backgroundThread.scheduleNetSync()
            } else if (viewDBNothing.matchesCommand(evt)) {
                // A window without a dashboard simply ignores the three dashboard choices.
                val d = attachedToFrame.dashboard
                d?.showNothing()
            } else if (viewDBNetWorth.matchesCommand(evt)) {
                val d = attachedToFrame.dashboard
                d?.showNetWorth()
            } else if (viewDBBudget.matchesCommand(evt)) {
                val d = attachedToFrame.dashboard
                d?.showBudget()
            } else if (undoAction.matchesCommand(evt)) {
                // Undo and redo are skipped when there is no undo manager, but the menu refresh
                // still follows each attempt.
                val undoManager = mdGUI.undoManager
                if (undoManager != null) {
                    undoManager.undo()
                }
                updateUndoMenu()
            } else if (redoAction.matchesCommand(evt)) {
                val undoManager = mdGUI.undoManager
                if (undoManager != null) {
                    undoManager.redo()
                }
                updateUndoMenu()
            } else if (viewHomeAction.matchesCommand(evt)) {
                mdGUI.selectAccount(mdGUI.currentAccount)
            } else if (minimizeWindowAction.matchesCommand(evt)) {
                attachedToFrame.state = Frame.ICONIFIED
            } else if (showWelcomeScreenAction.matchesCommand(evt)) {
                WelcomeWindow.showWelcomeWindow(mdGUI)
            }
        } // run()

    }


    /**
     * Must be called when the window goes away, or the main object keeps this menu registered as a
     * module listener.
     */
    fun goneAway() {
        this.mdGUI.main.removeModuleListener(this)
    }

    override fun moduleListUpdated() {
        updateExtensionMenus()
    }

    // Rebuilds the list of files in the "open" submenu
    fun updateOpenFilesMenu() {
        // Clears the Open submenu and rebuilds it from internal books, then external books, then
        // the open-other action.
        fileOpenMenu.removeAll()
        val internalFiles: List<AccountBook> = AccountBookUtil.getInternalAccountBooks()
        val externalFiles: List<AccountBook> = AccountBookUtil.getExternalAccountBooks()
        val currentBook: AccountBook? = this.mdGUI.main.currentAccountBook
        // Only a book outside internal storage has a folder worth showing, so the show-this-folder
        // item is enabled and visible only in that case and hidden when no book is open.
        val currentIsNotInternal = currentBook != null && !AccountBookUtil.isWithinInternalStorage(currentBook)
        helpShowThisDocFolderAction.enabled(currentIsNotInternal)
        helpShowThisDocFolderMenuItem.setVisible(currentIsNotInternal)

        for (book in internalFiles) {
            val action = OpenFileAction(mdGUI, book)
            // The entry for the book already open is shown but disabled, in both lists.
            if (currentBook != null && currentBook == book) {
                action.isEnabled = false
            }
            val menuItem = JMenuItem(action)
            fileOpenMenu.add(menuItem)
        }
        // With 2 internal and 1 external book the menu reads internal, internal, separator,
        // external, separator, open-other; with only internal books there is one separator, before
        // open-other; with none, open-other stands alone.
        if (internalFiles.isNotEmpty() && externalFiles.isNotEmpty()) {
            fileOpenMenu.addSeparator()
        }
        for (book in externalFiles) {
            val action = OpenFileAction(mdGUI, book)
            if (currentBook != null && currentBook == book) {
                action.isEnabled = false
            }
            val menuItem = JMenuItem(action)
            fileOpenMenu.add(menuItem)
        }
        if (internalFiles.isNotEmpty() || externalFiles.isNotEmpty()) {
            fileOpenMenu.addSeparator()
        }
        fileOpenMenu.add(fileOpenOtherAction)
    }


    /**
     * Adds one tools-menu item per bundled feature invoker, each opening the invoker's URI;
     * non-bundled invokers are left for updateExtensionMenus.
     */
    private fun loadBundledExtensions() {
        val invokerList: List<FeatureInvoker> = this.mdGUI.main.featureInvokers

        // append any bundled tools to the end of the tools menu
        var didAdd = false
        for (invoker in invokerList) {
            val module = invoker.module
            if (!module.isBundled) {
                continue
            }
            val action = URIAction(invoker.uri, invoker.text)
            // A single separator goes before the first bundled item, and none at all if there are
            // no bundled invokers.
            if (!didAdd) {
                toolsMenu.addSeparator()
            }
            toolsMenu.add(action)
            didAdd = true
        }

    }

    /** info for an installed extension  */
    data class ExtensionInfo(
        val ext: FeatureModule
    ) {
        /**
         * Captured once when the info is built, so the sort and labels use the display name as it
         * was then.
         */
        val name: String = ext.displayName
        /**
         * Not part of the data class constructor, so equality and hashing depend only on ext, not
         * on the collected invokers.
         */
        val invokers: MutableList<FeatureInvoker> = ArrayList<FeatureInvoker>()

        /**
         * True only for exactly one invoker whose text equals the extension's name; such an
         * extension is shown as a single item instead of a header with entries.
         */
        fun isSimpleInvoker(): Boolean {
            return this.invokers.size == 1 && this.invokers[0].text == this.name
        }
    }

    private fun updateExtensionMenus() {
        this.moduleMenu.removeAll()

        // Groups invokers per module, keeping each module's invokers in the order they appear in
        // the feature list.
        val invokerMap: MutableMap<FeatureModule, ExtensionInfo> = LinkedHashMap<FeatureModule, ExtensionInfo>()
        val invokerList: List<FeatureInvoker> = mdGUI.main.featureInvokers
        // group the invokers of each non-bundled extension
        for (invoker in invokerList) {
            val module = invoker.module
            if (!module.isBundled) {
                val info = invokerMap.getOrPut(module) {
                    ExtensionInfo(module)
                }
                info.invokers.add(invoker)
            }
        }

        // Extensions are listed alphabetically by display name, not in load order.
        val invokersByExt = invokerMap.values.sortedWith(compareBy<ExtensionInfo> { it.name })
        // The manager entry and the whole menu show if extensions are enabled in the source
        // information or any non-bundled extension is installed.
        val showExtensionManager = this.mdGUI.main.sourceInformation.extensionsEnabled || !invokersByExt.isEmpty()
        if (showExtensionManager) {
            moduleMenu.add(manageExtsAction)
        }
        // total the number of invokers so we know are we going to have a menu containing other menus
        var invokerCount = 0
        for (info in invokersByExt) {
            invokerCount += info.invokers.size
        }
        // on non-Mac platforms, put each extension into its own submenu
        // if there would be more than 22 items
        val separateSubmenus = !Platform.isMac() && (invokerCount + invokersByExt.size) > 22
        // In submenu mode only the first extension gets a separator before it; in flat mode every
        // extension is preceded by one.
        var addSep = true
        for (extInfo in invokersByExt) {
            if (!separateSubmenus || addSep) {
                this.moduleMenu.addSeparator()
            }
            // A single invoker named like its extension becomes one item labeled with the
            // extension name.
            if (extInfo.isSimpleInvoker()) {
                val action = URIAction(extInfo.invokers[0].uri, extInfo.name)
                this.moduleMenu.add(action)
            } else {
                // create an entry for the extensions name
                if (separateSubmenus) {
                    val menu = JMenu(extInfo.name)
                    moduleMenu.add(menu)
                    // add each of the submenus
                    for (invoker in extInfo.invokers) {
                        val action = URIAction(invoker.uri, "  " + invoker.text)
                        menu.add(action)
                    }
                } else {
                    // In flat mode the extension name is a disabled entry acting as a header, with
                    // its invokers listed below it indented by two spaces.
                    val modMenu1 = MDAction.make(extInfo.name).enabled(false)
                    moduleMenu.add(modMenu1)
                    for (invoker in extInfo.invokers) {
                        val action = URIAction(invoker.uri, "  " + invoker.text)
                        moduleMenu.add(action)
                    }
                }
            }
            addSep = false
        }
        // hide this menu if there is nothing to show
        moduleMenu.isVisible = showExtensionManager
    }

    /**
     * Menu action that hands its URI to the main object's showURL when chosen; the name is also
     * used as the tooltip.
     */
    private inner class URIAction(
        var uri: String, name: String?, icon: Icon? = null
    ) : AbstractAction(name, icon) {

        init {
            putValue(Action.SHORT_DESCRIPTION, name)
        }

        override fun actionPerformed(evt: ActionEvent) {
            mdGUI.main.showURL(uri)
        }
    }


    // Enables / disables the menu items depending on whether a file is open
    fun updateEnabledMenus() {
        // Does nothing if the window has been collected; otherwise most items depend only on
        // whether a book is currently open.
        val ref = attachedToFrameRef.get() ?: return
        val book = mdGUI.main.currentAccountBook
        val fileOpen = book != null
        val fld = ref.searchField

        fileEncryptionAction.isEnabled = fileOpen
        fileSyncingAction.isEnabled = fileOpen
        // Save, the normal calculator and the loan calculator stay enabled even with no file open.
        fileSaveAction.isEnabled = true

        // Mirrors the checks done by the find handler, so find is only enabled when a usable
        // search field exists.
        editFindAction.isEnabled = fld != null && fld.isEnabled() && fld.isEditable

        viewDBBudget.isEnabled = fileOpen
        viewDBNothing.isEnabled = fileOpen
        viewDBNetWorth.isEnabled = fileOpen
        viewHomeAction.isEnabled = fileOpen
        toggleSourceListAction.isEnabled = fileOpen
        acctNewAction.isEnabled = fileOpen
        acctEditAction.isEnabled = fileOpen
        acctDeleteAction.isEnabled = fileOpen
        downloadAllAction.isEnabled = fileOpen
        // Export needs an open file and is also blocked whenever appletMode is set.
        fileExportAction.isEnabled = !this.appletMode && fileOpen
        toolsLoanCalcAction.isEnabled = true
        toolsNormalCalcAction.isEnabled = true
        toolsRemindersAction.isEnabled = fileOpen
        toolsBudgetAction.isEnabled = fileOpen
        toolsTranslateCurrencyAction.isEnabled = fileOpen
        toolsCurrencyAction.isEnabled = fileOpen
        toolsSecuritiesAction.isEnabled = fileOpen
        toolsCOAAction.isEnabled = fileOpen
        toolsCategoriesAction.isEnabled = fileOpen
        toolsAddressBookAction.isEnabled = fileOpen
        toolsReportsAction.isEnabled = fileOpen

        // With a file open, the root account's shouldApplyVAT decides; if the book has no root
        // account, the window's "gen.use_vat" preference decides, defaulting to false; with no
        // file open both VAT tools are disabled.
        val vatEnabled = when {
            fileOpen -> book?.rootAccount?.shouldApplyVAT()?:ref.prefs.getBoolSetting("gen.use_vat", false)
            else -> false
        }
        toolsExpensesVATEditorAction.isEnabled = vatEnabled
        toolsVATTxnsAction.isEnabled = vatEnabled
    }

    // Handles the Edit Account menu item
    fun editAccount() {
        // Does nothing when the window is gone or no account is selected.
        val frame = attachedToFrameRef.get() ?: return
        val currentlySelectedAcct = frame.selectedAccount ?: return
        mdGUI.editAccount(currentlySelectedAcct, frame)
    }

    // Handles the New Account menu item
    fun createAccount() {
        // Unlike edit and delete, a missing selection is passed on as null rather than stopping
        // the call.
        val frame = attachedToFrameRef.get() ?: return
        mdGUI.createAccount(frame.selectedAccount, frame)
    }

    // Handles the Delete Account menu item
    fun deleteAccount() {
        val frame = attachedToFrameRef.get() ?: return
        val selectedAcct = frame.selectedAccount ?: return
        mdGUI.deleteAccount(selectedAcct, frame)
    }

    /**
     * Synchronized on this menu so two concurrent calls cannot interleave removing and adding
     * Window menu entries.
     */
    @Synchronized
    fun updateWindows() {
        val wins = mdGUI.secondaryWindows
        val menuWins: MutableList<Frame> = ArrayList<Frame>()
        // Walks from the last item down so removing an entry does not shift the positions of items
        // not yet visited; entries whose action is not a WindowHighlighter, such as minimize and
        // the welcome screen, are left alone.
        for (i in windowMenu.itemCount - 1 downTo 0) {
            // make sure the window is still alive
            val menuItem = windowMenu.getItem(i) ?: continue
            val act = menuItem.action
            if (act is WindowHighlighter) {
                val win = act.winRef.get()
                // An entry is dropped when its window was collected, is not a SecondaryWindow, or
                // is no longer in the GUI's window list; e.g. with windows A and B open and menu
                // entries A and C, C is removed.
                if (win == null || win !is SecondaryWindow || !wins.contains(win)) {
                    windowMenu.remove(menuItem)
                } else {
                    menuWins.add(win)
                }
            }
        }
        // Adds an entry for each listed Frame not already in the menu, so in the example above B
        // is appended; null entries and non-Frame windows are skipped.
        for (win in wins) {
            if (win==null) continue
            if (win is Frame && !menuWins.contains(win)) {
                windowMenu.add(WindowHighlighter(win))
            }
        }
    }


    /**
     * Window menu entry labeled with the frame's title at the time it was created; it holds the
     * frame weakly so the menu does not keep closed windows in memory.
     */
    private class WindowHighlighter(
        win: Frame
    ) : MDAction(null, win.title, null) {

        val winRef: WeakReference<Frame>

        init {
            winRef = WeakReference<Frame>(win)
        }

        /**
         * Does nothing once the frame is collected; otherwise makes a hidden frame visible, raises
         * it and asks for focus.
         */
        override fun actionPerformed(evt: ActionEvent) {
            val frame = winRef.get() ?: return
            val win = frame

            // always bring myself to the top
            if (!win.isVisible) {
                win.isVisible = true
            }
            win.toFront()
            win.requestFocusInWindow()
        }

    }
}

/*
 * Builds and runs the modal preferences dialog. The init block creates every control and lays them
 * out on tabbed panels for general, appearance, network, check printing, backup and home page
 * settings; some tabs and rows appear only when the running source information or platform allows
 * them. populateFields then copies stored settings into the controls. Nothing is written until the
 * OK answer reaches buttonPressed, which calls saveFields to push every control back into prefs,
 * the data file's local storage and the splash marker file, save them, refresh the look and feel
 * if needed and notify listeners. While the dialog is open, listener callbacks keep dependent
 * controls in step, and the changedUIProperty flag set by theme and font choices is the state they
 * share with saveFields.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.LocalStorage
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountBookWrapper
import com.pelnovia.apps.md.controller.BackupOption
import com.pelnovia.apps.md.controller.BalanceType
import com.pelnovia.apps.md.controller.Util
import com.pelnovia.apps.md.controller.io.FileUtils
import com.pelnovia.apps.md.view.gui.checks.CheckListener
import com.pelnovia.apps.md.view.gui.checks.CheckPreviewer
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer
import com.pelnovia.apps.md.view.gui.theme.EditThemePanel
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo
import com.pelnovia.apps.md.view.gui.updater.Updater
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform
import com.pelnovia.util.UiUtil

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Font
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector
import java.util.stream.Collectors

import javax.swing.Box
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Dialog for editing the user preferences.
 */
class PreferencesWindow(mdGUI: PelnoviaGUI) : SecondaryDialog(mdGUI, null as Frame?, mdGUI.strings().pref_header, true), ActionListener, ChangeListener, ItemListener, CheckListener, OKButtonListener {

    /**
     * Checkboxes of the general tab, each loaded from one preference key in populateFields and
     * written back under the same key in saveFields.
     */
    private val beepOnTxnChangeCheckBox: JCheckBox
    private val selectionDetailsChoice: JComboBox<String>
    private val fullAcctPathCheckBox: JCheckBox
    private val newTxnOnRecordCheckBox: JCheckBox
    private val separateTaxDateCheckBox: JCheckBox
    private val useVATCheckBox: JCheckBox
    private val showIEInPopupCheckBox: JCheckBox
    private val caseSensitiveACCheckBox: JCheckBox
    private val insertDecCheckBox: JCheckBox
    private val sideBarBalanceChoice: JComboBox<BalanceTypeChoice>
    private val dateFormatChoice: JComboBox<String>
    private val decimalCharChoice: JComboBox<Char>
    private val localeChoice: JComboBox<String>
    private val guiSizeChoice: JComboBox<String>
    private val showSplashBox: JCheckBox
    private val fiscalYearChoice: JComboBox<FYStart>

    private val firstDayOfWeekChoice: JComboBox<DOW>
    /**
     * Placeholder entry wrapping a null day; it is the first item of firstDayOfWeekChoice, and
     * selecting it makes saveFields store null for gen.first_dow instead of a day ID.
     */
    private val defaultDOWValue: DOW

    /**
     * Combo box for selecting the theme.
     */
    internal val themeChoice: JComboBox<ThemeInfo>
    private val customiseThemeButton: JButton
    private val themeUpdateLabel: JLabel

    /**
     * Assigned in init by makeFontSelector before populateFields reads them; any access earlier in
     * init would throw, because they are lateinit.
     */
    private lateinit var mainFontChoice: FontSelector
    private lateinit var numericFontChoice: FontSelector
    private lateinit var printFontChoice: FontSelector

    /**
     * Offers three fixed update options; its row is shown and its value saved only when the source
     * information enables updates.
     */
    private val updatesChoice: JComboBox<Updater.UpdateOption>
    private val txnMatchThresholdBox: JComboBox<Int>
    private val preprocessDownloadsBox: JCheckBox
    private val useProxyCheckBox: JCheckBox
    private val autoSyncCheckBox: JCheckBox
    private val clearOnConfirmBox: JCheckBox
    private val useBankClearanceDatesBox: JCheckBox
    private val preferAmtSignToTxnTypeBox: JCheckBox
    /**
     * Created only when the open data file has syncing enabled; while null they are neither laid
     * out, loaded nor saved.
     */
    private var autocommitRemindersBox: JCheckBox? = null
    private var syncMobileDataBox: JCheckBox? = null
    private val proxyHostField: JTextField
    private val proxyPortField: JTextField
    private val authProxyCheckBox: JCheckBox
    private val proxyUserField: JTextField
    private val proxyPassField: JPasswordField
    private val defaultBrowserField: JTextField
    private val observeBPWindowBox: JCheckBox

    /**
     * Locales offered by localeChoice, sorted by display name, with the JVM default locale
     * inserted at index 0 when no sorted entry matches it; combo indexes map one to one onto this
     * list, which saveFields relies on.
     */
    private val locales: MutableList<Locale>

    private val printTestButton: JButton

    private val ckPreview: CheckPreviewer

    /**
     * Renderer whose config component is currently shown; showSettingsPanel uses it to unsubscribe
     * this dialog before switching to another renderer.
     */
    private var renderer: CheckRenderer? = null
    /**
     * Scroll pane whose view showSettingsPanel swaps to the selected renderer's config component.
     */
    private val settingsPanel: JScrollPane
    /**
     * One renderer per check profile, in profile order, so the selected index is what saveFields
     * stores as print.last_check_type.
     */
    private val checkTypeChoice: JComboBox<CheckRenderer>
    private lateinit var backupChoice: JComboBox<BackupChoice>
    /**
     * Holds the strings 1 to 50 followed by the unlimited label; saveFields turns any non-integer
     * selection into -1.
     */
    private val destroyBackupChoices = JComboBox<String>()
    private val destroyBackupLabel1: JLabel
    private val destroyBackupLabel2: JLabel
    private val locationCheckbox: JCheckBox
    /**
     * Shows the custom backup folder path, or a single space while the custom location is off;
     * saveFields stores its text as backup.location.
     */
    private val locationField: JLabel
    /**
     * bBrowse picks the backup folder on the backup tab; bBrowse1 picks the browser executable on
     * the network tab.
     */
    private val bBrowse: JButton
    private val bBrowse1: JButton

    /**
     * Separate tab whose values are loaded by setFields and written by saveFields, both with
     * prefs.
     */
    private val homeViewSettings: HomeViewSettings

    private val fonts: MDFonts

    /**
     * Null when no accounts are open; dataStorage is the local storage of its book and receives
     * the sync-related checkbox values.
     */
    private val dataFile: AccountBookWrapper?
    private val dataStorage: LocalStorage?
    private val suppressSplashMarkerFile: File

    /**
     * Set when a change requires the look and feel to be updated.
     */
    private var changedUIProperty: Boolean = false

    /**
     * Month-name-and-day pattern that FYStart uses to label the fiscal year start choices.
     */
    private val fyFormat: DateFormat = SimpleDateFormat("MMMMM d")

    init {
        val txnMatchThresholdBox = JComboBox<Int>()
        // Day windows for matching downloaded transactions by date; -1 is shown by the renderer
        // below as the default label and is also the value populateFields falls back to.
        for (i in intArrayOf(-1, 1, 2, 3, 4, 5, 6, 7, 14, 21, 30, 45, 60, 75, 90)) {
            txnMatchThresholdBox.addItem(i)
        }
        this.txnMatchThresholdBox = txnMatchThresholdBox

        // toMutableList makes a new list, so sorting it and the later insert leave
        // prefs.availableLocales untouched.
        val orderedLocales = prefs.availableLocales.toMutableList()
        orderedLocales.sortBy { it.displayName }
        this.locales = orderedLocales

        settingsPanel = JScrollPane()
        destroyBackupLabel1 = JLabel("  " + strings.p_b_destroy_msg1 + " ")
        destroyBackupLabel2 = JLabel(" " + strings.p_b_destroy_msg2)
        locationCheckbox = JCheckBox(strings.p_bkup_s_l)
        locationField = JLabel("")
        bBrowse = JButton(strings.choose_location)
        bBrowse1 = JButton(strings.browse_files)
        fonts = mdGUI.getFonts()
        dataFile = mdGUI.getCurrentAccounts()
        dataStorage = dataFile?.book?.localStorage

        val res = mdGUI.getResources()
        // The presence of this file under the platform root path means the splash screen is off;
        // populateFields and saveFields use it instead of a preference key.
        suppressSplashMarkerFile = File(mdGUI.main.platformHelper.rootPath, "no-splash.txt")

        // Seventeen relative font size labels for offsets -8 through +8, stored at index offset +
        // 8; e.g. offset -3 lands at index 5 as "-3", and index 8 holds the default label.
        // populateFields and saveFields use the same +8 mapping.
        val fontSizes = arrayOfNulls<String>(17)
        for (i in -8 until 9) {
            fontSizes[i + 8] = when {
                i == 0 -> strings._default
                i > 0 -> "+${abs(i)}"
                else -> "-${abs(i)}"
            }
        }

        showSplashBox = JCheckBox(strings.show_splash_screen)
        beepOnTxnChangeCheckBox = JCheckBox(strings.beep_on_txn_change)
        selectionDetailsChoice = JComboBox(arrayOf(strings.selection_details_view_separate, strings.selection_details_view_inwindow))
        fullAcctPathCheckBox = JCheckBox(strings.show_full_account_path)
        newTxnOnRecordCheckBox = JCheckBox(strings.new_transaction_on_record)
        separateTaxDateCheckBox = JCheckBox(strings.seprt_tax_date)
        useVATCheckBox = JCheckBox(strings.use_vat)
        showIEInPopupCheckBox = JCheckBox(strings.show_ie_in_popup)
        caseSensitiveACCheckBox = JCheckBox(strings.casestv_ac)
        insertDecCheckBox = JCheckBox(strings.insert_dec)
        updatesChoice = JComboBox(arrayOf(Updater.UpdateOption.DONT_CHECK, Updater.UpdateOption.STABLE, Updater.UpdateOption.PREVIEWS))

        // Each FYStart holds a month and day packed as mmdd: the first of every month, plus 406.
        // Comparison is by this number, so populateFields can select an entry with a new instance.
        fiscalYearChoice = JComboBox()
        fiscalYearChoice.addItem(FYStart(101))
        fiscalYearChoice.addItem(FYStart(201))
        fiscalYearChoice.addItem(FYStart(301))
        fiscalYearChoice.addItem(FYStart(401))
        fiscalYearChoice.addItem(FYStart(406))
        fiscalYearChoice.addItem(FYStart(501))
        fiscalYearChoice.addItem(FYStart(601))
        fiscalYearChoice.addItem(FYStart(701))
        fiscalYearChoice.addItem(FYStart(801))
        fiscalYearChoice.addItem(FYStart(901))
        fiscalYearChoice.addItem(FYStart(1001))
        fiscalYearChoice.addItem(FYStart(1101))
        fiscalYearChoice.addItem(FYStart(1201))

        firstDayOfWeekChoice = JComboBox()
        defaultDOWValue = DOW(null)
        firstDayOfWeekChoice.addItem(defaultDOWValue)
        // Their order here fixes the days' positions after the default entry.
        for (day in arrayOf(DateUtil.DayOfWeek.sunday, DateUtil.DayOfWeek.monday, DateUtil.DayOfWeek.tuesday,
                DateUtil.DayOfWeek.wednesday, DateUtil.DayOfWeek.thursday, DateUtil.DayOfWeek.friday,
                DateUtil.DayOfWeek.saturday)) {
            firstDayOfWeekChoice.addItem(DOW(day))
        }

        themeUpdateLabel = JLabel(" ")
        themeChoice = JComboBox(ThemeInfo.getAllThemes().toTypedArray())
        customiseThemeButton = JButton(MDAction.create(mdGUI, "customize_theme") { customizeTheme() })

        // Shows the default label in place of -1; all other values render as plain integers.
        txnMatchThresholdBox.setRenderer(object: DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                if (value is Int && value < 0) {
                    setText(strings._default)
                }
                return comp
            }
        })

        autoSyncCheckBox = JCheckBox(strings.autosync_pref)
        clearOnConfirmBox = JCheckBox(strings.mark_confirmed_txns_cleared)
        preferAmtSignToTxnTypeBox = JCheckBox(strings.online_amt_sign_overrides_txntype)
        useBankClearanceDatesBox = JCheckBox(strings.use_bank_clearance_dates)

        // The sync-related boxes exist only for a data file with syncing enabled; every later use
        // checks them for null.
        if (dataFile != null && dataFile.isSyncingEnabled) {
            autocommitRemindersBox = JCheckBox(strings.pref_autocommit_reminders)
            this.syncMobileDataBox = JCheckBox(strings.pref_sync_mobile_data)
        }

        preprocessDownloadsBox = JCheckBox(strings.auto_matchmerge_downloaded_txns)
        useProxyCheckBox = JCheckBox(strings.use_proxy)
        proxyHostField = JTextField("", 25)
        proxyPortField = JTextField("", 6)
        authProxyCheckBox = JCheckBox(strings.authenticated_proxy)
        proxyUserField = JTextField("", 25)
        proxyPassField = JPasswordField("", 25)
        defaultBrowserField = JTextField("", 25)
        observeBPWindowBox = JCheckBox(strings.observe_bp_window, true)

        // Only period and comma are offered, and populateFields selects prefs.decimalChar by
        // equality among them.
        decimalCharChoice = JComboBox(arrayOf('.', ','))

        val formatsVec = Vector<String>().apply {
            addElement("MM/dd/yyyy")
            addElement("MM.dd.yyyy")
            addElement("yyyy/MM/dd")
            addElement("yyyy.MM.dd")
            addElement("yyyy-MM-dd")
            addElement("dd/MM/yyyy")
            addElement("dd.MM.yyyy")
            // The stored short date format is appended when it is not one of the seven fixed
            // patterns, so populateFields can always select it.
            val defaultDtFmt = prefs.shortDateFormat
            if (!contains(defaultDtFmt)) {
                addElement(defaultDtFmt)
            }
        }
        dateFormatChoice = JComboBox(formatsVec)

        sideBarBalanceChoice = JComboBox(Vector<BalanceTypeChoice>().apply {
            addElement(BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE))
            addElement(BalanceTypeChoice(mdGUI, BalanceType.BALANCE))
            addElement(BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE))
        })

        val thisLocale = Locale.getDefault()

        // Ensures the JVM default locale is offered: if no entry counts as the same locale under
        // Util.isSameLocale, it is inserted first, shifting every other index by one.
        var haveLocale = false
        for (locale in locales) {
            if (Util.isSameLocale(thisLocale, locale)) {
                haveLocale = true
                break
            }
        }
        if (!haveLocale) {
            locales.add(0, thisLocale)
        }
        // Display names are built in list order, so each combo index maps back to locales by
        // position.
        val localeNames = arrayOfNulls<String>(locales.size)
        for (i in localeNames.indices) {
            localeNames[i] = locales[i].displayName
        }
        localeChoice = JComboBox(localeNames)

        guiSizeChoice = JComboBox(fontSizes)

        printTestButton = JButton(strings.print_test_check)

        // Check renderers need a currency: the current account's currency, or, when no account is
        // selected, the base type of a default table built for a placeholder account book with
        // USD.
        val currency: CurrencyType = mdGUI.getCurrentAccount()?.currencyType
                ?: CurrencyUtil.createDefaultTable(AccountBook.fakeAccountBook(), "USD").baseType

        ckPreview = CheckPreviewer(mdGUI)

        checkTypeChoice = JComboBox<CheckRenderer>()

        val checkTypeCount = mdGUI.main.preferences.getCheckProfileCount()
        for (i in 0 until checkTypeCount) {
            checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, currency, i))
        }
        val lastCheckType = prefs.getIntSetting("print.last_check_type", 0)
        // Restores the last used check type when that index still exists. This selection happens
        // before checkTypeChoice gets its item listener, so showSettingsPanel is called explicitly
        // further down.
        checkTypeChoice.selectedIndex = if (lastCheckType < checkTypeCount) lastCheckType else min(0, checkTypeCount - 1)

        homeViewSettings = HomeViewSettings(mdGUI)

        // layout stuff
        val genPanel = JPanel(GridBagLayout())
        val lookPanel = JPanel(GridBagLayout())
        val netPanel = JPanel(GridBagLayout())
        val ckPrintPanel = JPanel(GridBagLayout())
        val backupPanel = JPanel(GridBagLayout())
        val mainPanel = JPanel(BorderLayout())
        mainPanel.setBorder(EmptyBorder(10, 15, 15, 15))

        // General PANEL

        var y = 0
        // General tab: checkboxes in pairs across columns 1 and 2, with y advancing after each
        // pair, followed by a centred sub panel of labelled choices.
        genPanel.setBorder(EmptyBorder(PANEL_MARGIN - 2, PANEL_MARGIN - 2, PANEL_MARGIN - 2, PANEL_MARGIN - 2))
        genPanel.add(Box.createVerticalStrut(PANEL_MARGIN), GridC.getc(0, y++).wx(1f))
        genPanel.add(fullAcctPathCheckBox, GridC.getc(1, y).field())
        genPanel.add(newTxnOnRecordCheckBox, GridC.getc(2, y++).field())
        genPanel.add(useVATCheckBox, GridC.getc(1, y).field())
        genPanel.add(separateTaxDateCheckBox, GridC.getc(2, y++).field())
        genPanel.add(caseSensitiveACCheckBox, GridC.getc(1, y).field())
        genPanel.add(showIEInPopupCheckBox, GridC.getc(2, y++).field())
        genPanel.add(insertDecCheckBox, GridC.getc(1, y).field())
        genPanel.add(beepOnTxnChangeCheckBox, GridC.getc(2, y++).field())
        genPanel.add(Box.createVerticalStrut(PANEL_MARGIN + 8), GridC.getc(3, y++).wx(1f))

        // Sub panel rows use their own counter i; the locale and update rows are added only when
        // the source information allows them, and the rows below move up when they are absent.
        run {
            var i = 0
            val subPanel = JPanel(GridBagLayout())
            genPanel.add(subPanel, GridC.getc(0, y++).colspan(4).center().topInset(20))

            genPanel.add(Box.createVerticalStrut(PANEL_MARGIN), GridC.getc(2, y).wxy(1f, 1f))

            subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "selection_details_view")), GridC.getc(1, i).label())
            subPanel.add(selectionDetailsChoice, GridC.getc(2, i++).field().wx(0.0F))

            subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "sidebar_balance")), GridC.getc(1, i).label())
            subPanel.add(sideBarBalanceChoice, GridC.getc(2, i++).field().wx(0.0F))

            subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "date_format")), GridC.getc(1, i).label())
            subPanel.add(dateFormatChoice, GridC.getc(2, i++).field().wx(0.0F))

            subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "decimal_char")), GridC.getc(1, i).label())
            subPanel.add(decimalCharChoice, GridC.getc(2, i++).field().wx(0.0F))

            if (mdGUI.main.sourceInformation.canChangeLocale) {
                subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "locale")), GridC.getc(1, i).label())
                subPanel.add(localeChoice, GridC.getc(2, i++).field().wx(0.0F))
            }

            subPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "fiscal_year_start")), GridC.getc(1, i).label())
            subPanel.add(fiscalYearChoice, GridC.getc(2, i++).field().wx(0.0F))

            subPanel.add(JLabel(strings.first_day_of_week.labelify), GridC.getc(1, i).label())
            subPanel.add(firstDayOfWeekChoice, GridC.getc(2, i++).field().wx(0.0F))

            if (mdGUI.main.sourceInformation.getUpdatesEnabled()) {
                subPanel.add(JLabel(mdGUI.getResources().labelify(strings.check_for_updates)), GridC.getc(1, i).label())
                subPanel.add(updatesChoice, GridC.getc(2, i++).field().wx(0.0F))
            }

            subPanel.add(Box.createVerticalStrut(10), GridC.getc(1, i).wy(1f))
        }

        // Look and Feel PANEL : theme, fonts...
        y = 0

        // Appearance tab: a status label above the theme row, then three font selectors, the
        // relative size choice and the splash checkbox.
        lookPanel.add(Box.createRigidArea(Dimension(PANEL_MARGIN, PANEL_MARGIN)), GridC.getc(0, y++).wxy(1f, 0f))

        lookPanel.add(themeUpdateLabel, GridC.getc(2, y++).colspan(2).center().bottomInset(10))

        lookPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "theme_name")), GridC.getc(1, y).label())
        lookPanel.add(themeChoice, GridC.getc(2, y).field())
        lookPanel.add(customiseThemeButton, GridC.getc(3, y++))

        // Every installed font family becomes an option; makeFontSelector puts a default entry in
        // front for each selector.
        val allFontOptions = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
                .filterNotNull()
                .map { FontOption(it) }

        // Only the print font selector gets a size combo, with sizes 4 through 40.
        val printFontSizes = (4..40).toList()
        mainFontChoice = makeFontSelector(allFontOptions, fonts.defaultTextDefault, null)
        numericFontChoice = makeFontSelector(allFontOptions, fonts.monoDefault, null)
        printFontChoice = makeFontSelector(allFontOptions, fonts.printDefault, printFontSizes)

        lookPanel.add(JLabel(res.labelify(strings.font)), GridC.getc(1, y).label())
        lookPanel.add(mainFontChoice, GridC.getc(2, y++).field().colspan(2))

        lookPanel.add(JLabel(res.labelify(strings.numeric_font)), GridC.getc(1, y).label())
        lookPanel.add(numericFontChoice, GridC.getc(2, y++).field().colspan(2))

        lookPanel.add(JLabel(res.labelify(strings.print_font)), GridC.getc(1, y).label())
        lookPanel.add(printFontChoice, GridC.getc(2, y++).field().colspan(2))

        lookPanel.add(JLabel(res.labelify(strings.font_size)), GridC.getc(1, y).label())
        lookPanel.add(guiSizeChoice, GridC.getc(2, y++).field().wx(0.0F))

        lookPanel.add(showSplashBox, GridC.getc(2, y++).field().wx(0f))
        lookPanel.add(Box.createHorizontalStrut(350), GridC.getc(1, y++).colspan(2))
        lookPanel.add(Box.createRigidArea(Dimension(PANEL_MARGIN, PANEL_MARGIN)), GridC.getc(10, y).wxy(1f, 1f))

        // Network panel
        y = 0
        // Network tab: the browser row appears only where the platform lets the user choose a
        // browser. It is followed by the download checkboxes, the optional sync boxes, the proxy
        // fields and the date window row.
        bBrowse1.addActionListener(this)
        netPanel.setBorder(EmptyBorder(PANEL_MARGIN + 8, PANEL_MARGIN + 8, PANEL_MARGIN + 8, PANEL_MARGIN + 8))
        netPanel.add(Box.createHorizontalStrut(PANEL_MARGIN - 4), GridC.getc(0, y++).wxy(1f, 1f))

        if (mdGUI.main.platformHelper.userCanChooseBrowser) {
            netPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "default_browser"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
            netPanel.add(defaultBrowserField, AwtUtil.getConstraints(1, y, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
            netPanel.add(bBrowse1, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, false, 4, PANEL_MARGIN - 4, 4, 0))
        }

        val txnMatchWinPanel = JPanel(GridBagLayout())
        txnMatchWinPanel.add(JLabel(strings.txn_date_match_window_0 + " "), GridC.getc(0, 0))
        txnMatchWinPanel.add(txnMatchThresholdBox, GridC.getc(1, 0))
        txnMatchWinPanel.add(JLabel(" " + strings.txn_date_match_window_1), GridC.getc(2, 0).wx(1f).fillx())

        netPanel.add(autoSyncCheckBox, GridC.getc(1, y++).field())
        netPanel.add(preprocessDownloadsBox, GridC.getc(1, y++).field())
        netPanel.add(clearOnConfirmBox, GridC.getc(1, y++).field())
        netPanel.add(useBankClearanceDatesBox, GridC.getc(1, y++).field())
        netPanel.add(preferAmtSignToTxnTypeBox, GridC.getc(1, y++).field())
        // Each optional sync box takes a row only if it was created.
        autocommitRemindersBox?.let { netPanel.add(it, GridC.getc(1, y++).field()) }
        syncMobileDataBox?.let { netPanel.add(it, GridC.getc(1, y++).field()) }
        netPanel.add(useProxyCheckBox, GridC.getc(1, y++).field().colspan(2).insets(10, 0, 4, 0))
        netPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "proxy_host"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
        netPanel.add(proxyHostField, AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
        netPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "proxy_port"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, false, 4, 0, 10, 0))
        netPanel.add(proxyPortField, AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, false, 4, 0, 10, 0))
        netPanel.add(authProxyCheckBox, AwtUtil.getConstraints(1, y++, 1f, 0f, 2, 1, true, false, 4, 0, 4, 0))
        netPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "username"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
        netPanel.add(proxyUserField, AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, false, 4, 0, 4, 0))
        netPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "password"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, false, 4, 0, PANEL_MARGIN + 6, 0))
        netPanel.add(proxyPassField, AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, false, 4, 0, PANEL_MARGIN + 6, 0))
        if (mdGUI.main.sourceInformation.getDirectOFXEnabled()) {
            netPanel.add(observeBPWindowBox, GridC.getc(1, y++).field().west().fillnone())
        }
        netPanel.add(txnMatchWinPanel, GridC.getc(1, y++).field().west())
        netPanel.add(Box.createHorizontalStrut(PANEL_MARGIN - 4), GridC.getc(3, y).wxy(1f, 1f))

        // Print Settings panel
        y = 0
        // Check printing tab: the preview and test button sit on the left, and the check type
        // choice and the renderer's scrolling settings panel sit on the right.
        val leftPanel = JPanel(GridBagLayout())
        settingsPanel.getVerticalScrollBar().unitIncrement = 25

        leftPanel.add(JLabel("   "), AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, true))
        leftPanel.add(JLabel("   "), AwtUtil.getConstraints(2, 1, 0f, 0f, 1, 1, true, true))
        leftPanel.add(ckPreview, AwtUtil.getConstraints(0, 2, 1f, 1f, 1, 1, true, true))
        leftPanel.add(JLabel("   "), AwtUtil.getConstraints(0, 3, 1f, 0f, 1, 1, false, false))
        leftPanel.add(printTestButton, AwtUtil.getConstraints(0, 4, 1f, 0f, 1, 1, false, false))

        ckPrintPanel.setBorder(EmptyBorder(PANEL_MARGIN - 2, PANEL_MARGIN - 2, PANEL_MARGIN - 2, PANEL_MARGIN - 2))
        ckPrintPanel.add(leftPanel, AwtUtil.getConstraints(0, y, 0f, 1f, 1, 20, false, false))
        ckPrintPanel.add(JLabel(" "), AwtUtil.getConstraints(3, y++, 0f, 0f, 1, 1, true, true))
        ckPrintPanel.add(JLabel(strings.check_type + " ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, y, 0f, 0f, 1, 1, true, true))
        ckPrintPanel.add(checkTypeChoice, AwtUtil.getConstraints(2, y++, 1f, 0f, 1, 1, true, true))
        ckPrintPanel.add(settingsPanel, AwtUtil.getConstraints(1, y++, 1f, 1f, 2, 2, true, true))
        ckPrintPanel.add(JLabel(" "), AwtUtil.getConstraints(3, y++, 0f, 0f, 1, 1, true, true))
        ckPrintPanel.add(Box.createRigidArea(Dimension(PANEL_MARGIN, PANEL_MARGIN)), GridC.getc(0, y).wxy(1f, 0f))

        // Fills the preview and settings panel for the initially selected check type; the item
        // listener that does this later is attached only near the end of init.
        showSettingsPanel()

        // Backup panel

        y = 0

        // Backup tab: the option combo, the keep-N-backups row and the custom location row.
        val choices = arrayOf(
                BackupChoice(BackupOption.none),
                BackupChoice(BackupOption.daily),
                BackupChoice(BackupOption.dailyPlus))
        backupChoice = JComboBox(choices)
        // Any change of backup option re-evaluates which backup controls are enabled.
        backupChoice.addItemListener(ItemListener { evt -> checkBackupChoices() })

        for (count in 1..50) {
            destroyBackupChoices.addItem(count.toString())
        }
        destroyBackupChoices.addItem(strings.p_b_destroy_u)
        // Index 4 is the string 5; populateFields replaces it with the stored count.
        destroyBackupChoices.selectedIndex = 4

        locationCheckbox.addActionListener(this)
        bBrowse.addActionListener(this)

        backupPanel.add(Box.createRigidArea(Dimension(PANEL_MARGIN, PANEL_MARGIN)), GridC.getc(0, y++).wxy(1f, 0f))
        backupPanel.add(Box.createVerticalStrut(PANEL_MARGIN - 2), GridC.getc(1, y++))

        backupPanel.add(JLabel(mdGUI.getResources().labelify(strings.backup_option_label)), GridC.getc(0, y).label())
        backupPanel.add(backupChoice, GridC.getc(1, y++).colspan(3).west())
        backupPanel.add(Box.createVerticalStrut(PANEL_MARGIN - 2), GridC.getc(1, y++))

        var tmpP = JPanel(GridBagLayout())
        tmpP.add(destroyBackupLabel1, GridC.getc(0, 0))
        tmpP.add(destroyBackupChoices, GridC.getc(1, 0))
        tmpP.add(destroyBackupLabel2, GridC.getc(2, 0))

        backupPanel.add(tmpP, GridC.getc(1, y++).west())

        // The custom location row is left out only on a Mac constrained to the sandbox.
        if (!Platform.isMac() || !mdGUI.main.platformHelper.isConstrainedToSandbox) {
            backupPanel.add(Box.createVerticalStrut(PANEL_MARGIN + 8), GridC.getc(0, 4).filly())

            tmpP = JPanel(GridBagLayout())
            tmpP.add(locationCheckbox, GridC.getc(0, 0).fillx().rightInset(PANEL_MARGIN))
            tmpP.add(bBrowse, GridC.getc(1, 0))
            tmpP.add(locationField, GridC.getc(0, 0).colspan(3).fillx().insets(50, 10, 0, 0))
            tmpP.add(Box.createHorizontalStrut(350), GridC.getc(0, 2).wx(1f).colspan(3))
            backupPanel.add(tmpP, GridC.getc(1, y++).fillx())
        }

        backupPanel.add(Box.createRigidArea(Dimension(PANEL_MARGIN, PANEL_MARGIN)), GridC.getc(2, y++).wxy(1f, 1f))

        // Assembly...

        PelnoviaLAF.fixForMacRecursive(genPanel)
        PelnoviaLAF.fixForMacRecursive(netPanel)
        PelnoviaLAF.fixForMacRecursive(ckPrintPanel)
        PelnoviaLAF.fixForMacRecursive(lookPanel)
        PelnoviaLAF.fixForMacRecursive(backupPanel)
        PelnoviaLAF.fixForMacRecursive(homeViewSettings)

        val tabbedPane = JTabbedPane()

        tabbedPane.addTab(strings.pref_general, null, genPanel)
        tabbedPane.addTab(strings.pref_appearance, null, lookPanel)

        // The network and check printing tabs are added only when the source information enables
        // them, but their controls are still built, populated and saved in every case.
        if (mdGUI.main.sourceInformation.getNetworkPreferencesEnabled()) {
            tabbedPane.addTab(strings.pref_network, null, netPanel)
        }
        if (mdGUI.main.sourceInformation.checkPrintingEnabled) {
            tabbedPane.addTab(strings.pref_checkPrint, null, ckPrintPanel)
        }

        tabbedPane.addTab(strings.pref_backup, null, backupPanel)
        tabbedPane.addTab(strings.pref_homepage, null, homeViewSettings)

        if (Platform.isMac()) {
            PelnoviaLAF.makeBackgroundsClear(genPanel)
            PelnoviaLAF.makeBackgroundsClear(netPanel)
            PelnoviaLAF.makeBackgroundsClear(lookPanel)
            PelnoviaLAF.makeBackgroundsClear(ckPrintPanel)
            PelnoviaLAF.makeBackgroundsClear(backupPanel)
            PelnoviaLAF.makeBackgroundsClear(homeViewSettings)
        }
        // This dialog is the panel's listener, so presses reach buttonPressed.
        val okButtonPanel = OKButtonPanel(mdGUI, this)
        mainPanel.add(tabbedPane, BorderLayout.CENTER)
        mainPanel.add(okButtonPanel, BorderLayout.SOUTH)
        contentPane.add(mainPanel)
        // These listeners are attached before populateFields, so loading values can fire
        // stateChanged and itemStateChanged; populateFields also ends with an explicit
        // useProxyChanged call, which covers an unchanged checkbox.
        useProxyCheckBox.addChangeListener(this)
        authProxyCheckBox.addChangeListener(this)
        printTestButton.addActionListener(this)
        checkTypeChoice.addItemListener(this)
        themeChoice.addItemListener(this)

        populateFields()
        // Any exception from pack is ignored, and sizing continues from whatever preferred size
        // the dialog then reports.
        try {
            this.pack()
        } catch (e: Exception) {
        }
        // Preferred size plus padding, clamped to 500–750 wide and 450–550 high; e.g. a preferred
        // width of 430 becomes 470 and is raised to 500, while 900 becomes 940 and is capped at
        // 750.
        val prefsz = this.preferredSize
        prefsz.width = min(750, max(500, prefsz.width + 40))
        prefsz.height = min(550, max(450, prefsz.height + 60))
        AwtUtil.setupWindow(this, prefsz.width, prefsz.height, null)
        // Sets the theme status label and the customise button for the loaded theme; it also sets
        // changedUIProperty, so even a save right after opening reaches updateLookAndFeel.
        themeWasSelected()

        okButtonPanel.setDefaultButton(getRootPane())
    }

    /**
     * Each selector gets its own copy of the shared option list, with a default entry built from
     * the given font at index 0; FontSelector treats index 0 as the default and stores no font
     * name for it.
     */
    private fun makeFontSelector(allFontOptions: List<FontOption>, defaultFont: Font, fontSizes: List<Int>? = null): FontSelector {
        val fontOptions = allFontOptions.toMutableList()
        fontOptions.add(0, FontOption(defaultFont))
        return FontSelector(fontOptions, fontSizes)
    }

    /**
     * Copies stored values into the controls. Many combos are set through selectedItem with newly
     * built objects (FYStart, DOW, BackupChoice, boxed numbers). JComboBox matches these with
     * equals, which is why the inner classes override it, and a value with no equal item leaves
     * the current selection in place.
     */
    private fun populateFields() {
        val isSynced = dataFile?.isSyncingEnabled ?: false

        insertDecCheckBox.isSelected = prefs.getBoolSetting("gui.quickdecimal", false)
        fullAcctPathCheckBox.isSelected = prefs.getBoolSetting("show_full_account_path", true)
        beepOnTxnChangeCheckBox.isSelected = prefs.getBoolSetting("beep_on_transaction_change", true)

        // Only the exact value popup selects the separate view; any other stored value, including
        // the default inwindow, selects index 1.
        if (prefs.getSetting("details_view_mode", "inwindow") == "popup") {
            selectionDetailsChoice.selectedIndex = 0
        } else {
            selectionDetailsChoice.selectedIndex = 1
        }

        newTxnOnRecordCheckBox.isSelected = prefs.getBoolSetting("gui.new_txn_on_record", true)
        separateTaxDateCheckBox.isSelected = prefs.getBoolSetting("gen.separate_tax_date", false)

        // the data file's VAT setting wins over the preference
        val usesVAT: Boolean = dataFile?.book?.rootAccount?.usesVAT ?: prefs.getBoolSetting("gen.use_vat", false)

        // The preference is read only when the data file, its book or its root account is null;
        // saveFields writes the checkbox to both places.
        useVATCheckBox.isSelected = usesVAT
        showIEInPopupCheckBox.isSelected = prefs.getBoolSetting("gui.show_all_accts_in_popup", false)
        caseSensitiveACCheckBox.isSelected = prefs.getBoolSetting("gen.case_sensitive_ac", false)
        defaultBrowserField.text = prefs.getSetting("net.default_browser", "")

        autoSyncCheckBox.isSelected = prefs.getBoolSetting("net.auto_download", false)
        clearOnConfirmBox.isSelected = prefs.getBoolSetting("net.clear_confirmed_txns", false)
        preferAmtSignToTxnTypeBox.isSelected = prefs.getBoolSetting("prefer_amt_sign_to_txn_type", false)
        useBankClearanceDatesBox.isSelected = prefs.getBoolSetting("olb.prefer_bank_dates", false)
        // Without local storage the box starts checked; otherwise the stored flag is used,
        // defaulting to whether the data file is the master sync node.
        autocommitRemindersBox?.let {
            it.isSelected = if (dataStorage != null) dataStorage.getBoolean("do_autocommits", dataFile!!.isMasterSyncNode) else true
        }
        syncMobileDataBox?.let {
            // Checked unless local storage exists and holds false for sync_mobile_data.
            it.isSelected = dataStorage == null || dataStorage.getBoolean("sync_mobile_data", true)
        }
        preprocessDownloadsBox.isSelected = prefs.getBoolSetting("gen.preprocess_dwnlds", false)
        useProxyCheckBox.isSelected = prefs.getBoolSetting("net.use_proxy", false)
        proxyHostField.text = prefs.getSetting("net.proxy_host", "")
        // The port is read as an integer, defaulting to 80, but shown as text; saveFields stores
        // the trimmed text back.
        proxyPortField.text = "" + prefs.getIntSetting("net.proxy_port", 80)
        authProxyCheckBox.isSelected = prefs.getBoolSetting("net.auth_proxy", false)
        proxyUserField.text = prefs.getSetting("net.proxy_user", "")
        proxyPassField.text = prefs.getSetting("net.proxy_pass", "")

        observeBPWindowBox.isSelected = prefs.getBoolSetting("ofx.observe_bp_window", true)

        val txnMatchWindow = prefs.getIntSetting("net.downloaded_txn_date_window", -1)
        // The stored window is selected only if it is one of the listed numbers.
        txnMatchThresholdBox.selectedItem = txnMatchWindow

        locationCheckbox.isSelected = prefs.getBoolSetting("backup.location_selected", true)
        locationField.text = prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath())

        // A negative count selects the last item, the unlimited label; a non-negative count
        // selects its string form, e.g. 7 selects "7".
        val numBackups = prefs.numUniqueBackupDaysToKeep
        if (numBackups >= 0) {
            destroyBackupChoices.selectedItem = numBackups.toString()
        } else {
            destroyBackupChoices.selectedIndex = destroyBackupChoices.itemCount - 1
        }

        // set the backup choice
        backupChoice.selectedItem = BackupChoice(prefs.backupOption)
        // Applies the enabled states for the option just loaded; the backup combo's item listener
        // may already have run this too.
        checkBackupChoices()

        val currentType = BalanceTypeChoice(mdGUI, prefs.sideBarBalanceType)
        sideBarBalanceChoice.selectedItem = currentType
        decimalCharChoice.selectedItem = prefs.decimalChar
        dateFormatChoice.selectedItem = prefs.shortDateFormat

        // figure out which locale to display

        val locale = prefs.locale
        // loop over the list to see if this matches
        var localeIdx = 0
        // Falls back to index 0, the first entry of locales, when the stored locale matches none.
        val size = locales.size

        for (i in 0 until size) {
            if (Util.isSameLocale(locale, locales[i])) {
                localeIdx = i
                break
            }
        }
        localeChoice.selectedIndex = localeIdx

        // 101 is used when no start is stored.
        fiscalYearChoice.selectedItem = FYStart(prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101))

        val dowString = prefs.getSetting("gen.first_dow", null)
        val dowValue = DateUtil.DayOfWeek.fromStringID(dowString)
        // A missing or unrecognised day ID selects the default entry.
        firstDayOfWeekChoice.selectedItem = dowValue?.let { DOW(it) } ?: defaultDOWValue

        updatesChoice.selectedItem = Updater.UpdateOption.optionFromPreferences(prefs)

        // An unknown stored theme ID selects the first theme in the list.
        val currentTheme = ThemeInfo.themeForID(mdGUI, prefs.getSetting("gui.current_theme", ThemeInfo.DEFAULT_THEME_ID))
        if (currentTheme == null) {
            themeChoice.selectedIndex = 0
        } else {
            themeChoice.selectedItem = currentTheme
        }

        val fontDiff = prefs.getIntSetting("gui.font_increment", 0)
        // A stored offset in -8..+8 maps to index offset + 8; e.g. +2 selects index 10, labelled
        // "+2".
        guiSizeChoice.selectedIndex = (fontDiff + 8)

        // Checked unless the suppress marker file exists.
        showSplashBox.isSelected = !suppressSplashMarkerFile.exists()

        // Stored font names are matched case-insensitively against the non-default options; a
        // missing setting or no match selects the default entry.
        printFontChoice.selectFontWithPreferenceValue(prefs.getSetting("print.font_name"))
        printFontChoice.selectFontSize(prefs.getIntSetting("print.font_size", 12))
        mainFontChoice.selectFontWithPreferenceValue(prefs.getSetting("main_font"))
        numericFontChoice.selectFontWithPreferenceValue(prefs.getSetting("mono_font"))

        homeViewSettings.setFields(prefs)
        useProxyChanged()
    }

    /**
     * Writes every control back in one pass, including controls on tabs that were not shown. It
     * then saves preferences and local storage, refreshes the look and feel if a UI property
     * changed, and fires preference listeners last, after the saved values are in place.
     */
    private fun saveFields() {
        // save
        prefs.setSetting("show_full_account_path", fullAcctPathCheckBox.isSelected)
        prefs.setSetting("beep_on_transaction_change", beepOnTxnChangeCheckBox.isSelected)
        // Index 0 of selectionDetailsChoice is the separate view, stored as popup.
        prefs.setSetting("details_view_mode", if (selectionDetailsChoice.selectedIndex == 0) "popup" else "inwindow")
        prefs.setSetting("gui.new_txn_on_record", newTxnOnRecordCheckBox.isSelected)
        prefs.setSetting("gen.separate_tax_date", separateTaxDateCheckBox.isSelected)
        prefs.setSetting("gen.use_vat", useVATCheckBox.isSelected)
        // VAT is written both as a preference and onto the open book's root account, matching the
        // precedence used when loading.
        dataFile?.book?.rootAccountNullable?.usesVAT = useVATCheckBox.isSelected
        prefs.setSetting("gui.show_all_accts_in_popup", showIEInPopupCheckBox.isSelected)
        prefs.setSetting("gen.case_sensitive_ac", caseSensitiveACCheckBox.isSelected)
        prefs.setSetting("gui.quickdecimal", insertDecCheckBox.isSelected)

        // Every check renderer saves its own settings, not only the selected one.
        for (i in 0 until checkTypeChoice.itemCount) {
            (checkTypeChoice.getItemAt(i) as CheckRenderer).saveSettings()
        }

        prefs.setSetting("print.last_check_type", checkTypeChoice.selectedIndex)
        val balanceType = sideBarBalanceChoice.selectedItem as BalanceTypeChoice?
        if (balanceType != null) {
            prefs.sideBarBalanceType = balanceType.value as BalanceType
        }

        val dateFormat = dateFormatChoice.selectedItem as String?
        if (dateFormat != null) {
            prefs.shortDateFormat = dateFormat
        }

        val decimalChar = decimalCharChoice.selectedItem as Char?
        if (decimalChar != null) {
            prefs.setSetting("decimal_character", decimalChar.toString())
        }

        // The locale is saved only where it could be changed; the selected index maps straight
        // into locales.
        if (mdGUI.main.sourceInformation.canChangeLocale) {
            val localeIdx = localeChoice.selectedIndex
            if (localeIdx >= 0) {
                prefs.setLocale(locales[localeIdx])
            }
        }

        // The fiscal year start is stored and also passed to DateUtil at once.
        val fiscalYearStart = (fiscalYearChoice.selectedItem as FYStart).mmdd
        prefs.setSetting("gen.fiscal_year_start_mmdd", fiscalYearStart)
        DateUtil.setFiscalYearStartMMDD(fiscalYearStart)


        // Selecting the default entry stores null; any other entry stores its day's string ID.
        val dowValue = firstDayOfWeekChoice.selectedItem as DOW?
        val s = if (dowValue == defaultDOWValue) null else dowValue!!.dayOfWeek!!.stringIDValue
        prefs.setSetting("gen.first_dow", s)

        // The update option is saved only when its row was shown.
        if (mdGUI.main.sourceInformation.getUpdatesEnabled()) {
            (updatesChoice.selectedItem as? Updater.UpdateOption)?.saveToPreferences(prefs)
        }

        val selectedItem = themeChoice.selectedItem as ThemeInfo
        prefs.setSetting("gui.current_theme", selectedItem.themeID)

        // internet, proxies

        prefs.setSetting("net.default_browser", defaultBrowserField.text.trim { it <= ' ' })
        prefs.setSetting("net.use_proxy", useProxyCheckBox.isSelected)
        prefs.setSetting("net.auto_download", autoSyncCheckBox.isSelected)
        prefs.setSetting("net.clear_confirmed_txns", clearOnConfirmBox.isSelected)
        prefs.setSetting("prefer_amt_sign_to_txn_type", preferAmtSignToTxnTypeBox.isSelected)
        prefs.setSetting("olb.prefer_bank_dates", useBankClearanceDatesBox.isSelected)

        // Sync box values go to the data file's local storage, not to prefs; the boxes exist only
        // when syncing was enabled at construction.
        autocommitRemindersBox?.let {
            dataStorage!!.put("do_autocommits", it.isSelected)
        }
        syncMobileDataBox?.let {
            dataStorage!!.put("sync_mobile_data", it.isSelected)
        }

        prefs.setSetting("gen.preprocess_dwnlds", preprocessDownloadsBox.isSelected)
        prefs.setSetting("net.proxy_host", proxyHostField.text.trim { it <= ' ' })
        prefs.setSetting("net.proxy_port", proxyPortField.text.trim { it <= ' ' })
        // Authentication is stored as on only while the proxy itself is also on.
        prefs.setSetting("net.auth_proxy", useProxyCheckBox.isSelected && authProxyCheckBox.isSelected)
        prefs.setSetting("net.proxy_user", proxyUserField.text.trim { it <= ' ' })
        // The password is stored untrimmed, unlike the other text fields.
        prefs.setSetting("net.proxy_pass", proxyPassField.text)

        prefs.setSetting("ofx.observe_bp_window", observeBPWindowBox.isSelected)

        val selectedItem2 = txnMatchThresholdBox.selectedItem as Int
        prefs.setSetting("net.downloaded_txn_date_window", selectedItem2)

        prefs.setSetting("print.api", 2L)

        // The value is null whenever a selector's default entry is selected.
        prefs.setSetting("print.font_name", printFontChoice.getSelectedFontPreferenceValue())
        prefs.setSetting("print.font_size", printFontChoice.getFontSize())

        prefs.setSetting("main_font", mainFontChoice.getSelectedFontPreferenceValue())
        prefs.setSetting("mono_font", numericFontChoice.getSelectedFontPreferenceValue())

        prefs.setSetting("backup.location_selected", locationCheckbox.isSelected())
        // The unlimited label is not an integer and is saved as -1; a numeric choice such as "7"
        // is saved as 7.
        val numBackups = (destroyBackupChoices.selectedItem as? String) ?: ""
        val num = if (StringUtils.isInteger(numBackups)) {
            numBackups.toInt()
        } else {
            -1
        }

        prefs.setNumUniqueBackupDaysToKeep(num)
        val choice = backupChoice.selectedItem as? BackupChoice
        if (choice != null) {
            prefs.setBackupOption(choice.option)
        }

        prefs.setSetting("backup.location", locationField.text)
        homeViewSettings.saveFields(prefs)
        // Converts the index back to an offset; e.g. index 11 is stored as 3.
        prefs.setSetting("gui.font_increment", guiSizeChoice.selectedIndex - 8)

        // Splash visibility is kept as the marker file: it is deleted to show the splash and
        // created to hide it. An IOException is logged and the save continues.
        try {
            if (showSplashBox.isSelected) {
                suppressSplashMarkerFile.delete()
            } else {
                suppressSplashMarkerFile.createNewFile()
            }
        } catch (e: IOException) {
            AppDebug.ALL.log("Unable to update splash marker file", e)
        }

        // Errors from saving preferences or local storage are shown to the user; the look and feel
        // refresh and the listener notification still run afterwards.
        try {
            mdGUI.main.savePreferences()
            dataStorage?.save()
        } catch (e: Exception) {
            e.printStackTrace(System.err)
            mdGUI.showErrorMessage("Error saving preferences: ${e.message}")
        }
        // The refresh runs only if a theme or font choice set the flag; clearing the flag means a
        // later save refreshes only after another such change.
        if (changedUIProperty) {
            mdGUI.updateLookAndFeel()
        }
        changedUIProperty = false

        prefs.firePreferencesUpdated()
    }

    /**
     * Host, port and the authentication checkbox follow the proxy checkbox. authProxyChanged runs
     * after them because user and password depend on the auth checkbox being enabled as well as
     * selected.
     */
    private fun useProxyChanged() {
        val useProxy = useProxyCheckBox.isSelected
        proxyHostField.isEnabled = useProxy
        proxyPortField.isEnabled = useProxy
        authProxyCheckBox.isEnabled = useProxy
        authProxyChanged()
    }

    private fun authProxyChanged() {
        // Turning the proxy off therefore also disables user and password, even while
        // authentication stays ticked.
        val authProxy = authProxyCheckBox.isEnabled && authProxyCheckBox.isSelected
        proxyUserField.isEnabled = authProxy
        proxyPassField.isEnabled = authProxy
    }

    /**
     * Handles change events from the two proxy checkboxes; other sources are ignored.
     */
    override fun stateChanged(evt: ChangeEvent) {
        val src = evt.getSource()
        if (src == useProxyCheckBox) {
            useProxyChanged()
        } else if (src == authProxyCheckBox) {
            authProxyChanged()
        }
    }

    /**
     * Answer 0 saves and then closes, and answer 2 closes without saving; any other answer leaves
     * the dialog open.
     */
    override fun buttonPressed(answerNum: Int) {
        when (answerNum) {
            0 -> {
                saveFields()
                this.goAway()
            }
            2 -> this.goAway()
        }
    }

    /**
     * Keeps the backup controls consistent. The location text is blanked when the custom location
     * is off, and refilled from prefs or the default backup folder when it is on but blank. With
     * no backup option, the count row and location checkbox are disabled; the browse button and
     * path follow the location checkbox in both cases.
     */
    private fun checkBackupChoices() {
        if (!locationCheckbox.isSelected) {
            locationField.text = " "
        } else if (locationField.text.isBlank()) {
            locationField.text = prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath())
        }

        if (selectedBackupOption != BackupOption.none) {
            destroyBackupChoices.isEnabled = true
            destroyBackupLabel1.isEnabled = true
            destroyBackupLabel2.isEnabled = true
            locationCheckbox.isEnabled = true
            bBrowse.isEnabled = locationCheckbox.isSelected
            locationField.isEnabled = locationCheckbox.isSelected
        } else {
            destroyBackupChoices.isEnabled = false
            destroyBackupLabel1.isEnabled = false
            destroyBackupLabel2.isEnabled = false
            locationCheckbox.isEnabled = false
            bBrowse.isEnabled = locationCheckbox.isSelected
            locationField.isEnabled = locationCheckbox.isSelected
        }
    }

    /**
     * Option of the selected BackupChoice, or BackupOption.defaultOption when nothing is selected.
     */
    private val selectedBackupOption: BackupOption
        get() {
            val choice = this.backupChoice.selectedItem as? BackupChoice
            if (choice!=null) {
                return choice.option
            }
            return BackupOption.defaultOption
        }

    /**
     * Every action first re-runs checkBackupChoices and then branches on its source: print a test
     * page, toggle the custom backup location, browse for a backup folder or browse for the
     * browser.
     */
    override fun actionPerformed(evt: ActionEvent) {
        checkBackupChoices()
        val src = evt.getSource()
        if (src == printTestButton) {
            // The printer uses the preview's current renderer and that renderer's checks-per-page
            // limit.
            val checkRenderer: CheckRenderer = ckPreview.getCheckRenderer()
            val checkPrinter = CheckPrinter(mdGUI, checkRenderer, checkRenderer.maxChecksPerPage)
            checkPrinter.printTestPage()
        } else if (src == locationCheckbox) {
            if (locationCheckbox.isSelected) {
                locationField.isEnabled = true
                bBrowse.isEnabled = true
                // A null or empty stored location opens the folder chooser at once; otherwise the
                // stored path is shown.
                val backupDir = prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath())
                if ((backupDir == null) || (backupDir == "")) {
                    chooseBackupLocation()
                } else {
                    locationField.text = backupDir
                }
            } else {
                locationField.text = " "
                locationField.isEnabled = false
                bBrowse.isEnabled = false
            }
        } else if (src == bBrowse) {
            if (locationCheckbox.isSelected) {
                chooseBackupLocation()
            }
        } else if (src == bBrowse1) {
            getBrowserPath()
        }
    }

    /**
     * Picks a backup folder. Its absolute path goes into locationField only when the folder is
     * outside the open book's folder tree, exists, is a directory and is writable; every other
     * outcome shows an error or returns, and the field stays unchanged.
     */
    private fun chooseBackupLocation() {
        val curBook = mdGUI.currentBook

        var selectedFolder: File? = null

        // Off macOS, a directories-only JFileChooser starts at the current field text. Cancelling
        // yields that text as a File, which then goes through the same checks.
        if (!Platform.isOSX()) {
            val fc = JFileChooser()
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY)
            fc.setDialogTitle(strings.fc_location)

            val currentFileStr = locationField.text.trim { it <= ' ' }
            try {
                if (currentFileStr.length > 0) {
                    fc.setSelectedFile(File(currentFileStr))
                }
            } catch (e: Exception) {
            }

            val returnVal = fc.showOpenDialog(this)
            selectedFolder = if (returnVal == JFileChooser.APPROVE_OPTION) {
                fc.getSelectedFile()
            } else {
                File(currentFileStr)
            }
        } else {
            // On macOS the AWT file dialog is switched to folder mode through the
            // apple.awt.fileDialogForDirectories system property, which is reset once the modal
            // dialog returns.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            val fwin = MDFileDialog(this, strings.fc_location, FileDialog.LOAD)

            val currentLocation = if (locationField.text != null) {
                locationField.text.trim { it <= ' ' }
            } else {
                prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath())
            }

            if (currentLocation != null) {
                fwin.setDirectory(currentLocation)
            }
            fwin.isVisible = true
            if (Platform.isOSX()) {
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
            // The chosen folder is rebuilt from directory plus name; cancelling leaves it null,
            // and the method returns early below.
            selectedFolder = fwin.file?.let { File(fwin.directory, it) }
        }


        try {
            if (selectedFolder == null) {
                System.err.println("Null folder when selecting backup location")
                return
            }


            // refuse any folder inside the data file's own folder
            val sf = selectedFolder.toPath()
            // Walks every directory under the book's root folder, including the root itself, and
            // counts those equal to the chosen path; any match rejects it. use closes the walk
            // stream, and with no book open nothing is walked.
            val match = if (curBook == null) 0 else Files.walk(Paths.get(curBook.rootFolder.absolutePath)).use { stream ->
                stream.filter { p -> Files.isDirectory(p) }.filter { sf == it }.collect(Collectors.toList()).size
            }
            if (match > 0) {
                mdGUI.showErrorMessage(strings.backup_loc_in_root_err)
            } else {

                if (!selectedFolder.exists()) {
                    mdGUI.showErrorMessage(strings.backup_loc_not_folder_err)
                } else if (!selectedFolder.isDirectory()) {
                    mdGUI.showErrorMessage(strings.backup_loc_not_folder_err)
                } else if (!selectedFolder.canWrite()) {
                    mdGUI.showErrorMessage(strings.backup_loc_not_writable_err)
                } else {
                    locationField.text = selectedFolder.absolutePath
                }
            }
        } catch (e: Exception) {
            // Any exception, such as an I/O error while walking the tree, is shown after the
            // localised error label.
            mdGUI.showErrorMessage("${UiUtil.getLabelText(mdGUI, "error")}$e")
        }
    }

    /**
     * Opens a file dialog and, unless it is cancelled, puts the concatenated directory and file
     * name into the browser field; nothing is stored until OK.
     */
    private fun getBrowserPath() {
        val fd = MDFileDialog(AwtUtil.getFrame(this), strings.select_browser_executable, FileDialog.LOAD)
        fd.isVisible = true
        if (fd.file != null) {
            defaultBrowserField.text = "${fd.directory}${fd.file}"
        }
    }

    /**
     * Moves the check preview and settings panel to the selected renderer. It first unsubscribes
     * from the previous renderer so that only the shown one triggers checkUpdated, renders the
     * preview at once and then subscribes. A null selection leaves renderer null with nothing
     * subscribed.
     */
    private fun showSettingsPanel() {
        renderer?.removeCheckListener(this)

        val selected = checkTypeChoice.selectedItem as? CheckRenderer

        this.renderer = selected
        if (selected == null) {
            return
        }

        ckPreview.setCheckRenderer(selected)

        checkUpdated(selected)

        settingsPanel.setViewportView(selected.getConfigComponent())
        selected.addCheckListener(this)
    }

    /**
     * Runs at the end of init and on each theme selection. It always marks a UI change and enables
     * the customise button only for customisable themes. It shows the change message whenever
     * nothing is selected or the selection differs, ignoring case, from the saved theme ID.
     */
    private fun themeWasSelected() {
        val theme = themeChoice.selectedItem as? ThemeInfo
        changedUIProperty = true
        customiseThemeButton.isEnabled = theme != null && theme.isCustomizable
        val originalThemeID = prefs.getSetting("gui.current_theme", ThemeInfo.DEFAULT_THEME_ID)
        if (theme != null && originalThemeID.equals(theme.themeID, ignoreCase = true)) {
            themeUpdateLabel.text = " "
        } else {
            themeUpdateLabel.text = strings.theme_change_msg
        }
    }

    /**
     * Handles item events from checkTypeChoice and themeChoice. A combo fires events for both
     * deselection and selection, so a handler can run twice per change, and both handlers give the
     * same result when repeated.
     */
    override fun itemStateChanged(evt: ItemEvent) {
        val src = evt.getSource()
        if (src == checkTypeChoice) {
            showSettingsPanel()
        } else if (src == themeChoice) {
            themeWasSelected()
        }
    }

    /**
     * Show the dialog for editing the selected theme.
     */
    private fun customizeTheme() {
        val selectedTheme = themeChoice.selectedItem as ThemeInfo
        // copy into a new custom theme, then show the edit window for that
        val newCustomTheme = selectedTheme.copyIntoCustomTheme()
        val editPanel = EditThemePanel(mdGUI, newCustomTheme)
        // On OK (answer 0) the edited copy is saved, added to themeChoice and selected, which
        // fires itemStateChanged and so themeWasSelected; any other answer adds nothing.
        val editWindow = OKButtonWindow(mdGUI, this, strings.edit_theme, object : OKButtonListener {
            override fun buttonPressed(answerNum: Int) {
                if (answerNum == 0) {
                    val savedTheme = editPanel.saveTheme()
                    themeChoice.addItem(savedTheme)
                    themeChoice.selectedItem = savedTheme
                }
            }
        }, 3)
        editWindow.showDialog(editPanel)
    }

    /**
     * The renderer argument is ignored; the preview re-renders whichever renderer it currently
     * holds.
     */
    override fun checkUpdated(renderer: CheckRenderer?) {
        ckPreview.render()
        ckPreview.repaint()
    }

    /**
     * Combo entry for a first day of week, where a null day stands for the system default.
     * Equality and hash use only the day, so a new DOW selects the matching existing entry.
     */
    private inner class DOW(val dayOfWeek: DateUtil.DayOfWeek?) {
        override fun equals(obj: Any?): Boolean {
            if (obj == null) return false
            if (obj is DOW) {
                return obj.dayOfWeek == dayOfWeek
            }
            return false
        }

        override fun hashCode(): Int = dayOfWeek?.hashCode() ?: 0

        override fun toString(): String {
            if (dayOfWeek == null) {
                // The default entry's label includes the name of the system default day, taken
                // from the resources.
                return "${strings._default} (${mdGUI.getResources().getString(DateUtil.getDefaultSystemDayOfWeek())})"
            }
            val string = mdGUI.getResources().getString(dayOfWeek)
            return string
        }
    }

    /**
     * Combo entry for a fiscal year start, with mmdd being month times 100 plus day; equality and
     * hash use only mmdd.
     */
    private inner class FYStart(var mmdd: Int) {
        var label: String? = null

        init {
            // Builds the integer date 2011mmdd, e.g. 406 becomes 20110406, then converts and
            // formats it; the year never appears, because fyFormat shows only month and day.
            this.label = fyFormat.format(DateUtil.convertIntDateToLong(20110000 + mmdd))
        }

        override fun toString(): String = label!!

        override fun equals(obj: Any?): Boolean {
            if (obj is FYStart) {
                return mmdd == obj.mmdd
            }
            return false
        }

        override fun hashCode(): Int = mmdd
    }

    /**
     * Backup option entry. Equality by option lets populateFields select it with a new instance,
     * and toString maps each option to its localised label.
     */
    private inner class BackupChoice(val option: BackupOption) {

        override fun equals(other: Any?): Boolean {
            return (other is BackupChoice && option == other.option)
        }

        override fun hashCode(): Int = option.hashCode()

        override fun toString(): String {
            return when (option) {
                BackupOption.none -> strings.p_bkup_no
                BackupOption.daily -> strings.backup_option_daily
                BackupOption.dailyPlus -> strings.backup_option_every_save
            }
        }
    }

    /**
     * One font family in a selector. The default entry carries the font it was built from and
     * shows the default label; other entries build a plain font by name at the main text size on
     * first use and cache it.
     */
    private inner class FontOption {
        val fontName: String
        private val isDefault: Boolean
        private var cachedFont: Font? = null

        constructor(fontName: String, isDefault: Boolean) {
            this.fontName = fontName
            this.isDefault = isDefault
        }

        constructor(fontName: String) : this(fontName, false)
        constructor(defaultFont: Font) : this(defaultFont.getName(), true) {
            this.cachedFont = defaultFont
        }

        /**
         * Synchronized on the option, so concurrent callers share one cached font.
         */
        @Synchronized
        fun getFont(): Font {
            this.cachedFont?.let {
                return it
            }
            return Font(fontName, Font.PLAIN, fonts.defaultText.size).also { cachedFont = it }
        }

        /**
         * Null for the default entry, so that entry stores no font name.
         */
        fun getFontPreferenceValue(): String? = if (isDefault) null else fontName

        override fun toString(): String = if (isDefault) strings._default else fontName
    }

    /**
     * Panel holding a font combo, an optional size combo and a sample label in the chosen font. In
     * every selector built here, index 0 of the combo is the default entry from makeFontSelector.
     */
    private inner class FontSelector(allFonts: List<FontOption>, fontSizes: List<Int>?) : JPanel(GridBagLayout()) {

        private val fontChoice: JComboBox<FontOption>
        private val demoLabel: JLabel
        var sizeChoice: JComboBox<Int>? = null

        init {
            fontChoice = JComboBox(allFonts.toTypedArray())
            demoLabel = JLabel(" ")

            var x = 0

            add(fontChoice, GridC.getc(x++, 0))
            if (fontSizes != null) {
                val sizeChoice = JComboBox(fontSizes.toTypedArray())
                add(sizeChoice, GridC.getc(x++, 0).fillx().leftInset(8))
                this.sizeChoice = sizeChoice
            }
            add(demoLabel, GridC.getc(x++, 0).wx(1f).fillx().leftInset(8))

            // Any font change marks a UI property change, including the print font, and refreshes
            // the sample.
            fontChoice.addItemListener {
                changedUIProperty = true
                updateFontLabel()
            }
            updateFontLabel()
        }

        /**
         * Shows the option's own label in the option's font; an exception is printed and leaves
         * the previous sample in place.
         */
        fun updateFontLabel() {
            val selectionIndex = fontChoice.selectedIndex
            if (selectionIndex >= 0) {
                try {
                    val selection = fontChoice.getItemAt(selectionIndex)
                    val f = selection.getFont()
                    this.demoLabel.setFont(f)
                    this.demoLabel.setText(selection.toString())
                } catch (e: Exception) {
                    e.printStackTrace(System.err)
                }
            }
        }

        /**
         * Index 0 (the default) and no selection both give null; otherwise the option's preference
         * value is returned.
         */
        fun getSelectedFontPreferenceValue(): String? {
            val selectedIdx = fontChoice.selectedIndex
            if (selectedIdx <=0) {
                return null
            }
            val option = fontChoice.getItemAt(selectedIdx)
            if (option == null) {
                return null
            } else {
                return option.getFontPreferenceValue()
            }
        }

        /**
         * Does nothing without a size combo; a size outside 4..40 leaves the selection unchanged.
         */
        fun selectFontSize(fontSize: Int) {
            sizeChoice?.let { it.selectedItem = fontSize }
        }

        /**
         * Falls back to 12 when there is no size combo or no selection, the same default
         * populateFields loads.
         */
        fun getFontSize(): Int = sizeChoice?.selectedItem as? Int ?: 12

        /**
         * Searches from index 1, so the default entry is never matched by name; an empty setting
         * or no match selects index 0.
         */
        fun selectFontWithPreferenceValue(setting: String?) {
            if (!StringUtils.isEmpty(setting)) {
                for (i in 1 until fontChoice.itemCount) {
                    val option = fontChoice.getItemAt(i)
                    if (option.fontName.equals(setting, ignoreCase = true)) {
                        fontChoice.selectedIndex = i
                        return
                    }
                }
            }
            fontChoice.selectedIndex = 0
        }
    }

    companion object {
        /**
         * Base inset in pixels for the tab panels; many borders and struts add or subtract a few
         * pixels from it.
         */
        private const val PANEL_MARGIN = 12
    }
}

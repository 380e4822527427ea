/*
 * Builds a preferences dialog with tabs for general options, colours, network, check printing,
 * print font, backup and the home view, and moves settings between the stored preferences and its
 * controls. The constructor builds every control, lays out the tab panels and attaches listeners,
 * then calls populateFields to load stored values, so the selection events fired during loading
 * already reach the handlers. When OK is pressed, saveFields writes each control back to prefs,
 * saves them and fires a preferences-updated event; Cancel closes without writing. Several
 * parallel arrays (locales, look-and-feel names and classes, font-size labels) map combo-box
 * indices to stored values, and loading and saving must use the same index arithmetic.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.checks.CheckListener;
import com.pelnovia.apps.md.view.gui.checks.CheckPreviewer;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One object acts as the dialog and as the listener for mouse, action, change, item, check and
 * OK-button events, so each handler works out which control fired by comparing the event source
 * against the fields below.
 */
public class PreferencesWindow
        extends SecondaryDialog
        implements ActionListener, ChangeListener, ItemListener, CheckListener, OKButtonListener, MouseListener {

  // general settings
  private JCheckBox beepOnTxnChangeCheckBox;
  private JCheckBox fullAcctPathCheckBox;
  private JCheckBox seekRecordedTxnCheckBox;
  private JCheckBox newTxnOnRecordCheckBox;
  private JCheckBox separateTaxDateCheckBox;
  private JCheckBox useVATCheckBox;
  private JCheckBox showIEInPopupCheckBox;
  private JCheckBox caseSensitiveACCheckBox;
  private JCheckBox insertDecCheckBox;

  private JComboBox sideBarBalanceChoice; // which sidebar balance to display
  private JComboBox dateFormatChoice;     // short date (mm/dd/yyyy, dd/mm/yyyy, yyyy/mm/dd, etc.)
  private JComboBox decimalCharChoice;    // decimal character
  /**
   * Entries are display names in the same order as the locales array, so a selected index here is
   * also an index into locales.
   */
  private JComboBox localeChoice;
  private JComboBox lookAndFeelChoice;
  private JComboBox guiSizeChoice;
  private JComboBox fiscalYearChoice;

  // color settings
  private JLabel calRmdrClrButton;
  private JLabel hpClrButton;
  private JLabel hpAltClrButton;
  private JLabel txnList1BgButton;
  private JLabel txnList2BgButton;
  private JLabel txnListFutureBgButton;
  private JLabel txnListFuture2BgButton;

  // network settings
  private JComboBox txnMatchThresholdBox;
  private JCheckBox preprocessDownloadsBox;
  private JCheckBox useProxyCheckBox;
  private JCheckBox autoSyncCheckBox;
  private JCheckBox clearOnConfirmBox;
  private JTextField proxyHostField;
  private JTextField proxyPortField;
  private JCheckBox authProxyCheckBox;
  private JTextField proxyUserField;
  private JPasswordField proxyPassField;
  private JTextField defaultBrowserField;
  private JCheckBox observeBPWindowBox;

  /**
   * Holds the selectable locales in combo-box order; the JVM default locale may be prepended,
   * which shifts every other entry by one.
   */
  private Locale[] locales=null;
  /**
   * Parallel to lookAndFeelClasses: index i names the class at index i, and lookAndFeelChoice
   * shows these names in that order.
   */
  private String[] lookAndFeelNames;
  private String[] lookAndFeelClasses;
  /**
   * Seventeen labels for font increments -8 to +8, stored at index increment + 8, so index 8 is
   * the default entry.
   */
  private String[] fontSizes;

  // check printing settings
  private JButton printTestButton;
  private CheckPreviewer ckPreview;
  /**
   * The check renderer whose listener is currently registered; showSettingsPanel detaches it
   * before switching so that only the selected profile repaints the preview.
   */
  private CheckRenderer renderer =null;
  private JScrollPane settingsPanel;
  private JComboBox checkTypeChoice;

  /**
   * Currency passed to every check renderer for amount formatting; it comes from the current
   * account when there is one.
   */
  private CurrencyType currency;

  private JComboBox fontNameChoice; // font name
  private JComboBox fontSizeChoice; // font size
  private JLabel fontDemoLabel; // font name
  protected String fontName = "Helvetica";
  protected int fontSize = 0;

  private JCheckBox dailyBackupRadioButton;
  private JComboBox autoSaveChoices;
  private JLabel autoSaveMinutes;
  private JComboBox destroyBackupChoices;
  private JLabel destroyBackupLabel1;
  private JLabel destroyBackupLabel2;

  private JCheckBox locationCheckbox;
  private JButton bBrowse;
  private JButton bBrowse1;
  private JLabel locationField;

  private HomeViewSettings homeViewSettings;

  private PelnoviaGUI mdGUI;
  private ResourceBundle resources;

  /** Creates a new instance of PreferencesWindow */
  public PreferencesWindow(PelnoviaGUI mdGUI) {
    // The title comes from the resource key pref_header; the look-and-feel arrays are built next
    // because lookAndFeelChoice is created from them further down.
    super(mdGUI, null, mdGUI.getStr("pref_header"), true);
    this.mdGUI = mdGUI;
    this.resources = mdGUI.getResources();

    UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
    String systemLFClass = UIManager.getSystemLookAndFeelClassName();
    String systemLFName = mdGUI.getStr("default");
    Vector<String> names = new Vector<String>();

    if(lafInfo == null) {
      lookAndFeelNames = new String[] { systemLFClass };
      lookAndFeelClasses = new String[] { systemLFName };
    } else {

      // Both arrays are sized from the installed list so that a name and its class share an index,
      // which getLAFIndex and saveFields rely on.
      lookAndFeelNames = new String[lafInfo.length];
      lookAndFeelClasses = new String[lafInfo.length];

      for (int i = 0; i < lafInfo.length; i++) { // loop through the LAFs and get their info
        lookAndFeelNames[i] = lafInfo[i].getName();
        lookAndFeelClasses[i] = lafInfo[i].getClassName();
      } // ends for loop
    }

    // Builds labels for i from -8 to 8 at index i + 8: for example i = -3 gives "-3" at index 5, i
    // = 0 gives the localized default label at index 8, and i = 3 gives "+3" at index 11.
    fontSizes = new String[17];
    for (int i = -8; i < 9; i++) {
      if (i == 0)
        fontSizes[i + 8] = mdGUI.getStr("default");
      else
        fontSizes[i + 8] = (i > 0) ? "+" + String.valueOf(Math.abs(i)) : "-" + String.valueOf(Math.abs(i));
    }

    // make sure the system LF is in our list... if not, add it
    boolean hasSystem = false;
    // Scans for the platform look-and-feel class so that it can always be chosen, even when the
    // installed list leaves it out.
    for (int i = 0; i < lookAndFeelClasses.length; i++)
      if (lookAndFeelClasses[i].equals(systemLFClass))
        hasSystem = true;

    // Prepends the system entry to both arrays together, keeping names and classes aligned; every
    // index then moves up by one, which getLAFIndex absorbs because it searches by class name.
    if(!hasSystem) {
      String[] tmpC = new String[lookAndFeelClasses.length + 1];
      tmpC[0] = systemLFClass;
      System.arraycopy(lookAndFeelClasses, 0, tmpC, 1, lookAndFeelClasses.length);
      lookAndFeelClasses = tmpC;

      String[] tmpN = new String[lookAndFeelNames.length + 1];
      tmpN[0] = systemLFName;
      System.arraycopy(lookAndFeelNames, 0, tmpN, 1, lookAndFeelNames.length);
      lookAndFeelNames = tmpN;
    }

    // general
    beepOnTxnChangeCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("beep_on_txn_change")));
    fullAcctPathCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("show_full_account_path")));
    newTxnOnRecordCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("new_transaction_on_record")));
    seekRecordedTxnCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("seek_to_recorded_txns")));
    separateTaxDateCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("seprt_tax_date")));
    useVATCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("use_vat")));
    showIEInPopupCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("show_ie_in_popup")));
    caseSensitiveACCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("casestv_ac")));
    insertDecCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("insert_dec")));

    // fiscal year start
    fiscalYearChoice = PelnoviaLAF.fixForMac(new JComboBox());
    // Each entry is a fiscal-year start value; FYStart compares by that value, so populateFields
    // can select an entry by building a new FYStart from the stored setting.
    fiscalYearChoice.addItem(new FYStart(101));
    fiscalYearChoice.addItem(new FYStart(201));
    fiscalYearChoice.addItem(new FYStart(301));
    fiscalYearChoice.addItem(new FYStart(401));
    fiscalYearChoice.addItem(new FYStart(406));
    fiscalYearChoice.addItem(new FYStart(501));
    fiscalYearChoice.addItem(new FYStart(506));
    fiscalYearChoice.addItem(new FYStart(601));
    fiscalYearChoice.addItem(new FYStart(701));
    fiscalYearChoice.addItem(new FYStart(801));
    fiscalYearChoice.addItem(new FYStart(901));
    fiscalYearChoice.addItem(new FYStart(1001));
    fiscalYearChoice.addItem(new FYStart(1101));
    fiscalYearChoice.addItem(new FYStart(1201));

    // network

    txnMatchThresholdBox = PelnoviaLAF.fixForMac(new JComboBox());
    // Adding -1 first makes it the initial selection of this non-editable box, so a stored value
    // that matches no entry leaves -1 selected when populateFields tries to select it.
    txnMatchThresholdBox.addItem(new Integer(-1));
    txnMatchThresholdBox.addItem(new Integer(0));
    txnMatchThresholdBox.addItem(new Integer(1));
    txnMatchThresholdBox.addItem(new Integer(2));
    txnMatchThresholdBox.addItem(new Integer(3));
    txnMatchThresholdBox.addItem(new Integer(4));
    txnMatchThresholdBox.addItem(new Integer(5));
    txnMatchThresholdBox.addItem(new Integer(6));
    txnMatchThresholdBox.addItem(new Integer(7));
    txnMatchThresholdBox.addItem(new Integer(14));
    txnMatchThresholdBox.addItem(new Integer(21));
    txnMatchThresholdBox.addItem(new Integer(30));
    txnMatchThresholdBox.addItem(new Integer(45));
    txnMatchThresholdBox.addItem(new Integer(60));
    txnMatchThresholdBox.addItem(new Integer(75));
    txnMatchThresholdBox.addItem(new Integer(90));
    // Use a custom renderer to show nice label for default value
    txnMatchThresholdBox.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
        // Negative entries show the localized default label in place of the number; the item
        // itself stays -1, which saveFields writes back unchanged.
        if (value instanceof Integer && ((Integer)value).intValue()<0) setText(mdGUI.getStr("default"));
        return comp;
      }
    });

    autoSyncCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("autosync_pref")));
    clearOnConfirmBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("mark_confirmed_txns_cleared")));
    preprocessDownloadsBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("auto_matchmerge_downloaded_txns")));
    useProxyCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("use_proxy")));
    proxyHostField = new JTextField("", 25);
    proxyPortField = new JTextField("", 6);
    authProxyCheckBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("authenticated_proxy")));
    proxyUserField = new JTextField("", 25);
    proxyPassField = new JPasswordField("", 25);
    defaultBrowserField = new JTextField("", 25);
    // The initial true here is overwritten by populateFields, whose own default for
    // ofx.observe_bp_window is also true.
    observeBPWindowBox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("observe_bp_window"), true));

    // setup the fields
    LineBorder lb = new LineBorder(Color.gray);
    // These labels act as colour swatches: populateFields and editColor give them the same
    // foreground and background, so their text is hidden and only the colour shows, and the border
    // marks the clickable area.
    calRmdrClrButton = new JLabel(mdGUI.getStr("browse_files"));
    calRmdrClrButton.setOpaque(true);
    calRmdrClrButton.setBorder(lb);

    hpClrButton = new JLabel(mdGUI.getStr("browse_files"));
    hpClrButton.setOpaque(true);
    hpClrButton.setBorder(lb);

    hpAltClrButton = new JLabel(mdGUI.getStr("browse_files"));
    hpAltClrButton.setOpaque(true);
    hpAltClrButton.setBorder(lb);

    txnList1BgButton = new JLabel(mdGUI.getStr("browse_files"));
    txnList1BgButton.setOpaque(true);
    txnList1BgButton.setBorder(lb);

    txnList2BgButton = new JLabel(mdGUI.getStr("browse_files"));
    txnList2BgButton.setOpaque(true);
    txnList2BgButton.setBorder(lb);

    txnListFutureBgButton = new JLabel(mdGUI.getStr("browse_files"));
    txnListFutureBgButton.setOpaque(true);
    txnListFutureBgButton.setBorder(lb);

    txnListFuture2BgButton = new JLabel(mdGUI.getStr("browse_files"));
    txnListFuture2BgButton.setOpaque(true);
    txnListFuture2BgButton.setBorder(lb);

    // decimal charater preferences
    decimalCharChoice = PelnoviaLAF.fixForMac(new JComboBox(new Character[]{new Character('.'), new Character(',')}));

    // short date format
    Vector<String> dateFormats = new Vector<String>();
    dateFormats.addElement("MM/dd/yyyy");   // US-style
    dateFormats.addElement("MM.dd.yyyy");     // above using periods as separators
    dateFormats.addElement("yyyy/MM/dd");    // ISO 8601-style
    dateFormats.addElement("yyyy.MM.dd");    // above using periods as separators
    dateFormats.addElement("dd/MM/yyyy");    // European-style
    dateFormats.addElement("dd.MM.yyyy");    // above using periods as separators
    // keep the currently set short date format selectable even if it is not one of the formats above
    String defaultDtFmt = prefs.getShortDateFormat();
    // Appending the stored format means dateFormatChoice.setSelectedItem in populateFields always
    // finds a match, so saving without changes writes the same format back.
    if(!dateFormats.contains(defaultDtFmt)) {
      dateFormats.addElement(defaultDtFmt);
    }
    dateFormatChoice = PelnoviaLAF.fixForMac(new JComboBox(dateFormats));

    // which sidebar balance color/symbol to show
    Vector<BalanceTypeChoice> sideBarBalanceFormats = new Vector<BalanceTypeChoice>();
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE));
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.BALANCE));
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE));
    sideBarBalanceChoice = PelnoviaLAF.fixForMac(new JComboBox(sideBarBalanceFormats));

    // locale
    locales = prefs.getAvailableLocales();
    Locale thisLocale = Locale.getDefault();
    boolean haveLocale=false;
    for(int i=0;i<locales.length;i++) {
      if(Util.isSameLocale(thisLocale, locales[i])) {
        haveLocale=true;
        break;
      }
    }
    if(!haveLocale) {
      // always put default locale in list
      Locale[] newLocales = new Locale[locales.length + 1];
      newLocales[0] = thisLocale;
      System.arraycopy(locales, 0, newLocales, 1, locales.length);
      locales = newLocales;
    }
    // Display names are built in the same order as locales, keeping combo index and array index
    // equal.
    String[] localeNames = new String[locales.length];
    for(int i=0;i<localeNames.length;i++) {
      localeNames[i] = locales[i].getDisplayName();
    }
    localeChoice = PelnoviaLAF.fixForMac(new JComboBox(localeNames));

    // graphic engine style
    lookAndFeelChoice = PelnoviaLAF.fixForMac(new JComboBox(lookAndFeelNames));
    // guiSizeChoice shows the fontSizes labels, whose index minus 8 is the stored font increment.
    guiSizeChoice = PelnoviaLAF.fixForMac(new JComboBox(fontSizes));


 // + + + + + + + + + + + + check printing setup + + + + + + + + + + + + +
    printTestButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("print_test_check")));

    // give the CheckPreviewer a CurrencyType object to use for formatting
    Account account = mdGUI.getCurrentAccount();
    // Without a current account a default currency table with USD as its base type supplies the
    // currency for check previews.
    if(account != null)
      currency = account.getCurrencyType();
    else { // get base currency
      currency = CurrencyTable.createDefaultTable("USD").getBaseType();
    }

    ckPreview = new CheckPreviewer(mdGUI);
    checkTypeChoice = PelnoviaLAF.fixForMac(new JComboBox());
    // One renderer is created per stored check profile, and the combo box lists them in profile
    // order so the selected index is the profile number saved as print.last_check_type.
    int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
    for(int i=0; i<checkTypeCount; i++) {
      checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, currency, i));
    }
    // A stored index at or beyond checkTypeCount falls back to the first profile, as JComboBox
    // rejects it. The item listener is not attached yet, so this selection does not reach
    // showSettingsPanel by itself.
    int lastCheckType = prefs.getIntSetting("print.last_check_type", 0);
    // When there are no profiles, Math.min(0, -1) gives -1, which clears the selection, and
    // showSettingsPanel then returns early on a null renderer.
    checkTypeChoice.setSelectedIndex(lastCheckType < checkTypeCount ? lastCheckType : Math.min(0, checkTypeCount - 1));

    // + + + + + + + + + + + + set up the home view settings + + + + + + + + + + +
    homeViewSettings = new HomeViewSettings(mdGUI);


    // put up panels
    JPanel genPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel colPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel netPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel ckPrintPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel printingPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel backupPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    JPanel mainPanel = PelnoviaLAF.fixForMac(new JPanel(new BorderLayout()));
    mainPanel.setBorder(new EmptyBorder(10,15,15,15));

    // layout of the general panel
    int y=0;
    genPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    genPanel.add(Box.createVerticalStrut(12), GridC.getc(0,y++).wx(1));

    genPanel.add(fullAcctPathCheckBox, GridC.getc(1,y).field());
    genPanel.add(newTxnOnRecordCheckBox, GridC.getc(2,y++).field());

    genPanel.add(seekRecordedTxnCheckBox, GridC.getc(1,y).field());
    genPanel.add(separateTaxDateCheckBox, GridC.getc(2,y++).field());

    genPanel.add(useVATCheckBox, GridC.getc(1,y).field());
    genPanel.add(showIEInPopupCheckBox, GridC.getc(2,y++).field());

    genPanel.add(caseSensitiveACCheckBox, GridC.getc(1,y).field());
    genPanel.add(beepOnTxnChangeCheckBox, GridC.getc(2,y++).field());

    genPanel.add(insertDecCheckBox, GridC.getc(1,y).field());
    genPanel.add(Box.createVerticalStrut(20), GridC.getc(3,y++).wx(1));

    JPanel subPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    // The labelled combo boxes go into subPanel, which spans four columns and is centred below the
    // checkbox rows; subPanel numbers its own rows from 0 again.
    genPanel.add(subPanel, GridC.getc(0,y++).colspan(4).center());
    genPanel.add(Box.createVerticalStrut(12), GridC.getc(2,y++).wxy(1,1));

    y=0;
    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sidebar_balance")), GridC.getc(1,y).label());
    subPanel.add(sideBarBalanceChoice, GridC.getc(2,y++).field().wx(0));

    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "date_format")), GridC.getc(1,y).label());
    subPanel.add(dateFormatChoice, GridC.getc(2,y++).field().wx(0));

    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "decimal_char")), GridC.getc(1,y).label());
    subPanel.add(decimalCharChoice, GridC.getc(2,y++).field().wx(0));

    // The locale row is shown only when the locale may be changed, and saveFields checks the same
    // condition before writing the locale, so a hidden choice is never saved.
    if(mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
      subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "locale")), GridC.getc(1,y).label());
      subPanel.add(localeChoice, GridC.getc(2,y++).field().wx(0));
    }

      subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "fiscal_year_start")), GridC.getc(1,y).label());
      subPanel.add(fiscalYearChoice, GridC.getc(2,y++).field().wx(0));

    // On Mac the look-and-feel row is left out, but saveFields still writes look_and_feel_class
    // from this choice, which populateFields set to the look and feel in use.
    if (!PelnoviaGUI.isMac) {
    	subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "look_and_feel")), GridC.getc(1,y).label());
    	subPanel.add(lookAndFeelChoice, GridC.getc(2,y++).field().wx(0));
    }

    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "font_size")), GridC.getc(1,y).label());
    subPanel.add(guiSizeChoice, GridC.getc(2,y++).field().wx(0));
    subPanel.add(Box.createVerticalStrut(10), GridC.getc(1,y++).wy(1)); // fill area


    // color panel
    y=0;
    colPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    // A blank label with full weights in the first column and another in the last row take up
    // spare space, keeping the colour rows packed toward the centre.
    colPanel.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 1, 1, false, false));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_hp_bg_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(hpClrButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_hp_altbg_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(hpAltClrButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_cal_rmdr_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(calRmdrClrButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_txn_list1_bg_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(txnList1BgButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_txn_list2_bg_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(txnList2BgButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_txn_list_fut_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(txnListFutureBgButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));

    colPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "pref_txn_list2_fut_col"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, y, 0.0f, 1.0f, 1, 1, true, true));
    colPanel.add(txnListFuture2BgButton,
            AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, true, true, 10, 2));
    colPanel.add(new JLabel(" "), AwtUtil.getConstraints(3, y++, 1.0f, 1.0f, 1, 1, false, false));

    // network panel

    y=0;
    // bBrowse1 lets the user pick a browser executable; it is added to the layout only when the
    // platform helper allows choosing a browser.
    bBrowse1 = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("browse_files")));
    bBrowse1.addActionListener(this);

    netPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
    netPanel.add(Box.createHorizontalStrut(8), GridC.getc(0,y++).wxy(1,1));

    if(mdGUI.getMain().getPlatformHelper().getUserCanChooseBrowser()) {
      netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "default_browser"), SwingConstants.RIGHT),
              AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));
      netPanel.add(defaultBrowserField,
              AwtUtil.getConstraints(1, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));
      netPanel.add(bBrowse1,
              AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1, 1, true, false, 4, 8, 4, 0));
    }

    // The match-window box sits between two localized text fragments so the number reads as part
    // of a sentence.
    JPanel txnMatchWinPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    txnMatchWinPanel.add(new JLabel(mdGUI.getStr("txn_date_match_window_0")+" "), GridC.getc(0,0));
    txnMatchWinPanel.add(txnMatchThresholdBox,GridC.getc(1,0));
    txnMatchWinPanel.add(new JLabel(" "+mdGUI.getStr("txn_date_match_window_1")), GridC.getc(2,0).wx(1).fillx());

    netPanel.add(autoSyncCheckBox,GridC.getc(1,y++).field());
    netPanel.add(preprocessDownloadsBox,GridC.getc(1,y++).field());
    netPanel.add(clearOnConfirmBox,GridC.getc(1,y++).field());
    // The proxy checkbox spans two columns with extra top inset to separate the proxy group from
    // the download options above.
    netPanel.add(useProxyCheckBox,GridC.getc(1,y++).field().colspan(2).insets(10,0,4,0));

    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_host"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));
    netPanel.add(proxyHostField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));

    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_port"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 10, 0));
    netPanel.add(proxyPortField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 10, 0));

    netPanel.add(authProxyCheckBox,
            AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 2, 1, true, false, 4, 0, 4, 0));

    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "username"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));
    netPanel.add(proxyUserField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 4, 0));

    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "password"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 18, 0));
    netPanel.add(proxyPassField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, false, 4, 0, 18, 0));

    // The observe-window option is shown only when direct OFX is enabled, yet saveFields writes
    // its value in every case.
    if(mdGUI.getMain().getSourceInformation().getDirectOFXEnabled()) {
      netPanel.add(observeBPWindowBox, GridC.getc(1,y++).field().west().fillnone());
    }

    netPanel.add(txnMatchWinPanel,GridC.getc(1,y++).field().west());

    netPanel.add(Box.createHorizontalStrut(8), GridC.getc(3,y++).wxy(1,1));


    JPanel leftPanel = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));

    // A larger unit increment makes wheel scrolling of the profile settings move 25 pixels per
    // step.
    settingsPanel = new JScrollPane();
    settingsPanel.getVerticalScrollBar().setUnitIncrement(25);

    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(2, 1, 0.0f, 0.0f, 1, 1, true, true));
    leftPanel.add(ckPreview, AwtUtil.getConstraints(0, 2, 1.0f, 1.0f, 1, 1, true, true));
    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0, 3, 1.0f, 0.0f, 1, 1, false, false));
    leftPanel.add(printTestButton, AwtUtil.getConstraints(0, 4, 1.0f, 0.0f, 1, 1, false, false));


    ckPrintPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    // y is not reset after the network panel, so these rows continue from its last value;
    // GridBagLayout only uses the relative order of rows, so the offset does not change the
    // layout.
    ckPrintPanel.add(leftPanel, AwtUtil.getConstraints(0, y, 0, 1, 1, 20, false, false));
    ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3, y++, 0.0f, 0.0f, 1, 1, true, true));
    ckPrintPanel.add(new JLabel(mdGUI.getStr("check_type")+" ",SwingConstants.RIGHT), AwtUtil.getConstraints(1, y, 0, 0, 1, 1, true, true));
    ckPrintPanel.add(checkTypeChoice, AwtUtil.getConstraints(2, y++, 1, 0, 1, 1, true, true));

    ckPrintPanel.add(settingsPanel, AwtUtil.getConstraints(1, y++, 1, 1, 2, 2, true, true));
    ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3, y++, 0.0f, 0.0f, 1, 1, true, true));


    // Called before checkTypeChoice gets its item listener, so the preview and settings panel for
    // the initial profile are shown here and not by an event.
    showSettingsPanel();

    // + + + + + + + +   printing font & method settings  + + + + + + + + + + + + +
    String[] fontFamilyList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    fontNameChoice = PelnoviaLAF.fixForMac(new JComboBox(fontFamilyList));
    fontSizeChoice = PelnoviaLAF.fixForMac(new JComboBox());
    fontDemoLabel = new JLabel(" ", SwingConstants.CENTER);

    // Sizes are stored as strings from 4 to 40, matching the print.font_size setting, which is
    // also saved and restored as a string.
    for(int i = 4; i <= 40; i++) {
      fontSizeChoice.addItem(String.valueOf(i));
    }
    fontSizeChoice.setSelectedItem("12");
    // fontName defaults to Helvetica; if that family is not installed the selection stays on the
    // first font in the list.
    fontNameChoice.setSelectedItem(String.valueOf(fontName));

    JPanel subPanel2 = PelnoviaLAF.fixForMac(new JPanel());


    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, false, false));

    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 2, 0.0f, 0.0f, 3, 1, true, true));
    printingPanel.add(new JTextPanel(mdGUI.getStr("print_font_desc")+"\n"),  AwtUtil.getConstraints(1, 3, 0.0f, 0.0f, 3, 1, true, true));
    
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 4, 0.0f, 0.0f, 3, 1, true, true));
    
    printingPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "font"), SwingConstants.RIGHT),
            AwtUtil.getConstraints(1, 5, 0.0f, 0.0f, 1, 1, true, false));
    printingPanel.add(fontNameChoice, AwtUtil.getConstraints(2, 5, 0.0f, 0.0f, 1, 1, false, false));
    printingPanel.add(fontSizeChoice, AwtUtil.getConstraints(3, 5, 0.0f, 0.0f, 1, 1, false, false));

    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 6, 0.0f, 0.0f, 3, 1, true, true));
    printingPanel.add(fontDemoLabel, AwtUtil.getConstraints(1, 7, 0.0f, 0.0f, 3, 1, true, false));

    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(4, 8, 1.0f, 1.0f, 1, 1, false, false));


    // + + + + + + + +   backup panel  + + + + + + + + + + + + +

    dailyBackupRadioButton = PelnoviaLAF.fixForMac(new JCheckBox(mdGUI.getStr("p_bkup_daily")));
    // The daily checkbox notifies actionPerformed, which calls checkBackupChoices to enable or
    // disable the backup-count controls.
    dailyBackupRadioButton.addActionListener(this);

    destroyBackupChoices = PelnoviaLAF.fixForMac(new JComboBox());
    // Entries are the strings 1 to 50 followed by one localized entry, matching the string form
    // saved in backup.destroy_number.
    for (int count = 1; count <= 50; count++) {
      destroyBackupChoices.addItem(Integer.toString(count));
    }
    destroyBackupChoices.addItem(resources.getString("p_b_destroy_u"));
    // Index 4 holds "5", the same value as the default that populateFields uses for
    // backup.destroy_number.
    destroyBackupChoices.setSelectedIndex(4);

    destroyBackupLabel1 = new JLabel("  " + resources.getString("p_b_destroy_msg1") + " ");
    destroyBackupLabel2 = new JLabel(" " + resources.getString("p_b_destroy_msg2"));

    // Autosave intervals are strings so that the stored backup.autosave_interval value, default
    // "5", can be selected directly.
    String[] dChoices = {"2", "5", "10", "15", "20", "25", "30"};
    autoSaveChoices = PelnoviaLAF.fixForMac(new JComboBox(dChoices));

    autoSaveMinutes = new JLabel(" " + resources.getString("a_s_minutes"));

    locationCheckbox = PelnoviaLAF.fixForMac(new JCheckBox(resources.getString("p_bkup_s_l") + " "));
    // Ticking the location checkbox fires actionPerformed, which opens the folder chooser right
    // away when the box becomes selected.
    locationCheckbox.addActionListener(this);
    bBrowse = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("choose_location")));
    bBrowse.addActionListener(this);
    locationField = new JLabel("");

    backupPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
    backupPanel.add(dailyBackupRadioButton, AwtUtil.getConstraints(0, 0, 0, 0, 3, 1, true, false));
    JPanel tmpP = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    tmpP.add(destroyBackupLabel1, AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, false, true));
    tmpP.add(destroyBackupChoices, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, true));
    tmpP.add(destroyBackupLabel2, AwtUtil.getConstraints(2, 0, 1, 0, 1, 1, true, true));
    backupPanel.add(tmpP, AwtUtil.getConstraints(0, 3, 0, 0, 3, 1, true, true));

    // The custom location row appears only on macOS outside a sandbox; on other platforms the
    // location checkbox and field are still loaded and saved but not shown.
    if(Platform.isOSX() && !mdGUI.getMain().getPlatformHelper().isSandboxed()) {
      backupPanel.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(0, 4, 0.0f, 0.0f, 1, 1, false, true));
      tmpP = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
      tmpP.add(locationCheckbox, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, false));
      tmpP.add(bBrowse, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, false));
      tmpP.add(locationField, AwtUtil.getConstraints(0, 1, 1, 0, 2, 1, true, false));
      tmpP.add(Box.createHorizontalStrut(350), AwtUtil.getConstraints(0, 2, 1, 0, 2, 1, true, true));
      backupPanel.add(tmpP, AwtUtil.getConstraints(0, 5, 0, 0, 3, 1, false, false));
    }

    // Fixed-height struts and gridy values with gaps (0, 3, 4, 5, 7, 10) set the vertical spacing
    // between the backup groups.
    backupPanel.add(Box.createVerticalStrut(50), AwtUtil.getConstraints(0, 7, 0.0f, 0.0f, 1, 1, false, true));

    tmpP = PelnoviaLAF.fixForMac(new JPanel(new GridBagLayout()));
    tmpP.add(new JLabel(resources.getString("a_s_every") + " "), AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, false, false));
    tmpP.add(autoSaveChoices, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, false));
    tmpP.add(autoSaveMinutes, AwtUtil.getConstraints(2, 0, 1, 0, 1, 1, true, false));
    backupPanel.add(tmpP, AwtUtil.getConstraints(0, 10, 0, 0, 3, 1, true, false));

    // put it all together

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab(resources.getString("pref_general"), null, genPanel);
    tabbedPane.addTab(resources.getString("pref_colors"), null, colPanel);
    if(mdGUI.getMain().getSourceInformation().getNetworkPreferencesEnabled())
      tabbedPane.addTab(resources.getString("pref_network"), null, netPanel);
    if(mdGUI.getMain().getSourceInformation().getCheckPrintingEnabled())
      tabbedPane.addTab(resources.getString("pref_checkPrint"), null, ckPrintPanel);

    tabbedPane.addTab(resources.getString("pref_print"), null, printingPanel);
    tabbedPane.addTab(resources.getString("pref_backup"), null, backupPanel);
    tabbedPane.addTab(resources.getString("pref_homepage"), null, homeViewSettings);

    mainPanel.add(tabbedPane, BorderLayout.CENTER);
    // The OK button panel reports presses to buttonPressed on this dialog.
    mainPanel.add(new OKButtonPanel(mdGUI, this), BorderLayout.SOUTH);

    getContentPane().add(mainPanel);

    // setup listeners
    calRmdrClrButton.addMouseListener(this);
    hpClrButton.addMouseListener(this);
    hpAltClrButton.addMouseListener(this);
    txnList1BgButton.addMouseListener(this);
    txnList2BgButton.addMouseListener(this);
    txnListFutureBgButton.addMouseListener(this);
    txnListFuture2BgButton.addMouseListener(this);

    useProxyCheckBox.addChangeListener(this);
    authProxyCheckBox.addChangeListener(this);
    printTestButton.addActionListener(this);
    checkTypeChoice.addItemListener(this);
    fontNameChoice.addItemListener(this);
    fontSizeChoice.addItemListener(this);


    // Fills every control from prefs; it must run after the controls and listeners exist and
    // before pack so the sizes reflect the loaded text.
    populateFields();
    try {
      // Any exception from pack is ignored and sizing continues from the preferred size.
      this.pack();
    } catch (Exception e) {
    }

    Dimension prefsz = this.getPreferredSize();
    // The padded preferred size is clamped: width to 500..750 and height to 450..550; for example
    // a preferred 420 by 520 becomes 500 (460 raised) by 550 (580 capped).
    prefsz.width = Math.min(750, Math.max(500, prefsz.width + 40));
    prefsz.height = Math.min(550, Math.max(450, prefsz.height + 60));

    AwtUtil.setupWindow(this, prefsz.width, prefsz.height, null);

    // Sets the font demo text even when populateFields did not change either font selection and so
    // fired no item event.
    updateFontLabel();
  }


  /**
   * Shared by every FYStart to turn its value into a label with the full month name and day.
   */
  private DateFormat fyFormat = new SimpleDateFormat("MMMMM d");
  /**
   * Combo-box item for a fiscal-year start: the list shows its label, and equality and hash use
   * only the stored value so a fresh instance can select an existing entry.
   */
  private class FYStart {
    int mmdd;
    String label;
    FYStart(int mmdd) {
      this.mmdd = mmdd;
      // Adds 20110000 to the value and converts the result with Util.convertIntDateToLong, then
      // formats it; for example 406 becomes 20110406 before formatting.
      this.label = fyFormat.format(Util.convertIntDateToLong(20110000 + mmdd));
    }
    public String toString() {
      return label;
    }
    /**
     * Two entries are equal when their values match, so setSelectedItem(new FYStart(stored))
     * works; a stored value absent from the list leaves the first entry selected.
     */
    public boolean equals(Object obj) {
      if(obj instanceof FYStart) {
        return mmdd==((FYStart) obj).mmdd;
      }
      return false;
    }
    public int hashCode() {
      return mmdd;
    }
  };

  /**
   * Loads stored settings into the controls; each getter supplies a default for a missing key, and
   * values not offered by a non-editable combo box leave the previous selection in place.
   */
  private void populateFields() {
    MDColors colors = mdGUI.getColors();

    // Each swatch gets the colour as both background and foreground so its text stays invisible;
    // saveFields later reads the background back.
    Color c = colors.calEventBG;
    calRmdrClrButton.setBackground(c);
    calRmdrClrButton.setForeground(c);

    c = colors.homePageBG;
    hpClrButton.setBackground(c);
    hpClrButton.setForeground(c);

    c = colors.homePageAltBG;
    hpAltClrButton.setBackground(c);
    hpAltClrButton.setForeground(c);

    c = colors.register1;
    txnList1BgButton.setBackground(c);
    txnList1BgButton.setForeground(c);

    c = colors.register2;
    txnList2BgButton.setBackground(c);
    txnList2BgButton.setForeground(c);

    c = colors.futureTxnBG;
    txnListFutureBgButton.setBackground(c);
    txnListFutureBgButton.setForeground(c);

    c = colors.futureTxn2BG;
    txnListFuture2BgButton.setBackground(c);
    txnListFuture2BgButton.setForeground(c);

    // Checkbox defaults here must match the defaults the rest of the program uses for the same
    // keys, or opening and saving the dialog would change behaviour.
    insertDecCheckBox.setSelected(prefs.getBoolSetting("gui.quickdecimal", false));
    seekRecordedTxnCheckBox.setSelected(prefs.getBoolSetting("gui.register_follows_txns", true));
    fullAcctPathCheckBox.setSelected(prefs.getBoolSetting("show_full_account_path", true));
    beepOnTxnChangeCheckBox.setSelected(prefs.getBoolSetting("beep_on_transaction_change", true));
    newTxnOnRecordCheckBox.setSelected(prefs.getBoolSetting("gui.new_txn_on_record", true));
    separateTaxDateCheckBox.setSelected(prefs.getBoolSetting("gen.separate_tax_date", false));
    useVATCheckBox.setSelected(prefs.getBoolSetting("gen.use_vat", false));
    showIEInPopupCheckBox.setSelected(prefs.getBoolSetting("gui.show_all_accts_in_popup", false));
    caseSensitiveACCheckBox.setSelected(prefs.getBoolSetting("gen.case_sensitive_ac", false));

    defaultBrowserField.setText(prefs.getSetting("net.default_browser", ""));

    autoSyncCheckBox.setSelected(prefs.getBoolSetting("net.auto_download", false));
    clearOnConfirmBox.setSelected(prefs.getBoolSetting("net.clear_confirmed_txns", false));
    preprocessDownloadsBox.setSelected(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
    useProxyCheckBox.setSelected(prefs.getBoolSetting("net.use_proxy", false));
    proxyHostField.setText(prefs.getSetting("net.proxy_host", ""));
    // The port is read as an int with default 80 and shown as text; saveFields stores whatever
    // trimmed text the field holds.
    proxyPortField.setText("" + prefs.getIntSetting("net.proxy_port", 80));
    authProxyCheckBox.setSelected(prefs.getBoolSetting("net.auth_proxy", false));
    proxyUserField.setText(prefs.getSetting("net.proxy_user", ""));
    proxyPassField.setText(prefs.getSetting("net.proxy_pass", ""));
    observeBPWindowBox.setSelected(prefs.getBoolSetting("ofx.observe_bp_window", true));

    // The window defaults to -1, which the renderer shows as the default label; the value is boxed
    // so it can be compared with the Integer items.
    int txnMatchWindow = prefs.getIntSetting("net.downloaded_txn_date_window", -1);
    txnMatchThresholdBox.setSelectedItem(new Integer(txnMatchWindow));

    locationCheckbox.setSelected(prefs.getBoolSetting("backup.location_selected", false));
    // These backup settings are stored as strings so they match the string items of their combo
    // boxes directly.
    autoSaveChoices.setSelectedItem(prefs.getSetting("backup.autosave_interval", "5"));
    destroyBackupChoices.setSelectedItem(prefs.getSetting("backup.destroy_number", "5"));
    locationField.setText(prefs.getSetting("backup.location", ""));

    autoSaveChoices.setEnabled(true);
    autoSaveMinutes.setEnabled(true);

    // "every_time" and "every_x_days" both tick the daily box, and "every_time" also selects "1"
    // as the number to keep; saveFields writes only "every_x_days" or "no_backup", so "every_time"
    // is stored as "every_x_days" after saving.
    String returnedBackupType = prefs.getSetting("backup.backup_type", "every_x_days");
    if (returnedBackupType.equals("every_time")) {
      dailyBackupRadioButton.setSelected(true);
      destroyBackupChoices.setSelectedItem("1");
    } else if (returnedBackupType.equals("every_x_days")) {
      dailyBackupRadioButton.setSelected(true);
    } else {
      dailyBackupRadioButton.setSelected(false);
    }

    // Brings the enabled state of the location and backup-count controls in line with the checkbox
    // values just loaded.
    checkBackupChoices();

    // A new BalanceTypeChoice is built from the stored type, so the selection depends on its
    // equality with the items created in the constructor.
    BalanceTypeChoice currentType = new BalanceTypeChoice(mdGUI, prefs.getSideBarBalanceType());
    sideBarBalanceChoice.setSelectedItem(currentType);

    decimalCharChoice.setSelectedItem(new Character(prefs.getDecimalChar()));
    dateFormatChoice.setSelectedItem(prefs.getShortDateFormat());
    Locale locale = prefs.getLocale();
    int localeIdx = 0;
    // Finds the stored locale in locales; when none matches, index 0 is selected, which is the JVM
    // default locale if it was prepended.
    for(int i=0; i<locales.length; i++) {
      if(Util.isSameLocale(locale, locales[i])) {
        localeIdx = i;
        break;
      }
    }
    localeChoice.setSelectedIndex(localeIdx);

    fiscalYearChoice.setSelectedItem(new FYStart(
            prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101)));

    int fontDiff = prefs.getIntSetting("gui.font_increment", 0);
    // The stored increment is turned into an index by adding 8, for example -2 gives index 6; a
    // stored value outside -8..8 gives an index out of range, which setSelectedIndex rejects with
    // an exception.
    guiSizeChoice.setSelectedIndex(fontDiff + 8);

    // Selects the look and feel actually in use, not a stored one; getLAFIndex falls back to index
    // 0 for an unlisted class.
    LookAndFeel laf = UIManager.getLookAndFeel();
    if (laf != null) {
      String newLAF = laf.getClass().getName();
      lookAndFeelChoice.setSelectedIndex(getLAFIndex(newLAF));
    }

    // print.font_name has no default, so the selection keeps the constructor's choice when the key
    // is missing.
    String tmp = prefs.getSetting("print.font_name");
    if(tmp != null) fontNameChoice.setSelectedItem(tmp);

    tmp = prefs.getSetting("print.font_size", "12");
    if(tmp != null) fontSizeChoice.setSelectedItem(tmp);

    // The home-view tab loads its own settings from the same prefs object.
    homeViewSettings.setFields(prefs);

    // Called directly because setSelected fires no change event when the loaded proxy value
    // matches the checkbox's current state.
    useProxyChanged();
  }

  /**
   * Linear search by class name over the look-and-feel classes; returns 0 when the name is not
   * found, which is the system entry if it was prepended.
   */
  private final int getLAFIndex(String lafClassName) {
    for (int i = 0; i < lookAndFeelClasses.length; i++)
      if (lookAndFeelClasses[i].equals(lafClassName))
        return i;

    return 0;
  }

  /**
   * Writes every control back to prefs, saves them, and fires the update event; it runs only from
   * the OK path in buttonPressed.
   */
  private void saveFields() {

    prefs.setSetting("gui.register_follows_txns", seekRecordedTxnCheckBox.isSelected());
    prefs.setSetting("show_full_account_path", fullAcctPathCheckBox.isSelected());
    prefs.setSetting("beep_on_transaction_change", beepOnTxnChangeCheckBox.isSelected());
    prefs.setSetting("gui.new_txn_on_record", newTxnOnRecordCheckBox.isSelected());
    prefs.setSetting("gen.separate_tax_date", separateTaxDateCheckBox.isSelected());
    prefs.setSetting("gen.use_vat", useVATCheckBox.isSelected());
    prefs.setSetting("gui.show_all_accts_in_popup", showIEInPopupCheckBox.isSelected());
    prefs.setSetting("gen.case_sensitive_ac", caseSensitiveACCheckBox.isSelected());
    prefs.setSetting("gui.quickdecimal", insertDecCheckBox.isSelected());

    // Every profile saves its settings, not only the selected one, so edits made to a profile
    // before switching to another are kept.
    for(int i=0; i<checkTypeChoice.getItemCount(); i++) {
      ((CheckRenderer)checkTypeChoice.getItemAt(i)).saveSettings();
    }
    // The selected index is stored as the profile number and is used by the constructor's fallback
    // when the dialog next opens.
    prefs.setSetting("print.last_check_type", checkTypeChoice.getSelectedIndex());

    BalanceTypeChoice balanceType = (BalanceTypeChoice) sideBarBalanceChoice.getSelectedItem();
    if (balanceType != null) {
      prefs.setSideBarBalanceType(balanceType.getValue());
    }

    String dateFormat = (String) dateFormatChoice.getSelectedItem();
    if(dateFormat != null) {
      prefs.setShortDateFormat(dateFormat);
    }

    Character decimalChar = (Character) decimalCharChoice.getSelectedItem();
    if(decimalChar != null) {
      prefs.setSetting("decimal_character", decimalChar.toString());
    }

    // Same condition as the layout: the locale is written only when the choice is visible, and
    // only when an index is selected.
    if(mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
      int localeIdx = localeChoice.getSelectedIndex();
      if(localeIdx >= 0) {
        prefs.setLocale(locales[localeIdx]);
      }
    }

    // The cast is safe for the list built in the constructor, which holds only FYStart items and
    // always has one selected.
    prefs.setSetting("gen.fiscal_year_start_mmdd", ((FYStart)fiscalYearChoice.getSelectedItem()).mmdd);
    // Colours are stored as the decimal string of the packed ARGB int from getRGB.
    prefs.setSetting("gui.cal_rmdr_bg", String.valueOf(calRmdrClrButton.getBackground().getRGB()));
    prefs.setSetting("gui.home_bg", String.valueOf(hpClrButton.getBackground().getRGB()));
    prefs.setSetting("gui.home_alt_bg", String.valueOf(hpAltClrButton.getBackground().getRGB()));
    prefs.setSetting("gui.txn_list_color1", String.valueOf(txnList1BgButton.getBackground().getRGB()));
    prefs.setSetting("gui.txn_list_color2", String.valueOf(txnList2BgButton.getBackground().getRGB()));
    prefs.setSetting("gui.txn_list_color_fut", String.valueOf(txnListFutureBgButton.getBackground().getRGB()));
    prefs.setSetting("gui.txn_list_color_fut_2", String.valueOf(txnListFuture2BgButton.getBackground().getRGB()));
    prefs.setSetting("net.default_browser", defaultBrowserField.getText().trim());
    prefs.setSetting("net.use_proxy", useProxyCheckBox.isSelected());
    prefs.setSetting("net.auto_download", autoSyncCheckBox.isSelected());
    prefs.setSetting("net.clear_confirmed_txns", clearOnConfirmBox.isSelected());
    prefs.setSetting("gen.preprocess_dwnlds", preprocessDownloadsBox.isSelected());
    prefs.setSetting("net.proxy_host", proxyHostField.getText().trim());
    prefs.setSetting("net.proxy_port", proxyPortField.getText().trim());
    // Authentication is stored as on only when both the proxy and the authentication boxes are
    // ticked.
    prefs.setSetting("net.auth_proxy", useProxyCheckBox.isSelected()
            && authProxyCheckBox.isSelected());
    prefs.setSetting("net.proxy_user", proxyUserField.getText().trim());
    // Unlike the other text fields, the password is stored without trimming.
    prefs.setSetting("net.proxy_pass", proxyPassField.getText());
    prefs.setSetting("ofx.observe_bp_window", observeBPWindowBox.isSelected());
    // The cast holds because the box contains only Integer items, including -1 for the default
    // entry.
    prefs.setSetting("net.downloaded_txn_date_window",((Integer)txnMatchThresholdBox.getSelectedItem()).intValue());

    prefs.setSetting("print.api", 2L);
    prefs.setSetting("print.font_name", String.valueOf(fontNameChoice.getSelectedItem()));
    prefs.setSetting("print.font_size", String.valueOf(fontSizeChoice.getSelectedItem()));

    prefs.setSetting("backup.location_selected", locationCheckbox.isSelected());
    prefs.setSetting("backup.autosave_interval", String.valueOf(autoSaveChoices.getSelectedItem()));

    prefs.setSetting("backup.destroy_number",  String.valueOf(destroyBackupChoices.getSelectedItem()));
    // The daily checkbox maps to "every_x_days" when ticked and "no_backup" otherwise.
    prefs.setSetting("backup.backup_type", dailyBackupRadioButton.isSelected() ? "every_x_days" : "no_backup");
    prefs.setSetting("backup.location", locationField.getText());

    homeViewSettings.saveFields(prefs);

    // Reverses the +8 offset used in populateFields, so index 8 stores 0 and index 11 stores 3.
    prefs.setSetting("gui.font_increment", guiSizeChoice.getSelectedIndex() - 8);
    // Maps the selected name index to its class through the parallel array; the change is only
    // stored here, not applied to the running interface.
    String newLAF = lookAndFeelClasses[lookAndFeelChoice.getSelectedIndex()];
    prefs.setSetting("look_and_feel_class", newLAF);

    // A failure to save is shown to the user, and the update event below is still fired, so
    // listeners see the new values in memory.
    try {
      mdGUI.getMain().savePreferences();
    }
    catch (Exception e) {
      mdGUI.showErrorMessage("Error saving preferences: " + e.getMessage());
    }

    prefs.firePreferencesUpdated();
  }

  /**
   * Enables the proxy host, port and auth checkbox only while the proxy box is ticked, then
   * refreshes the credential fields that depend on them.
   */
  private void useProxyChanged() {
    boolean useProxy = useProxyCheckBox.isSelected();
    proxyHostField.setEnabled(useProxy);
    proxyPortField.setEnabled(useProxy);
    authProxyCheckBox.setEnabled(useProxy);
    authProxyChanged();
  }

  /**
   * Credential fields need the auth box to be both enabled and ticked, so unticking the proxy box
   * disables them even if the auth box stays ticked.
   */
  private void authProxyChanged() {
    boolean authProxy = authProxyCheckBox.isEnabled()
            && authProxyCheckBox.isSelected();

    proxyUserField.setEnabled(authProxy);
    proxyPassField.setEnabled(authProxy);
  }

  /**
   * ChangeListener fires on any button-model change (rollover, press, arm), not only on ticking,
   * so these updates run often and must give the same result on repeated calls.
   */
  public void stateChanged(ChangeEvent evt) {
    Object src = evt.getSource();

    if (src == useProxyCheckBox)
      useProxyChanged();
    else if (src == authProxyCheckBox)
      authProxyChanged();
  }

  /**
   * OK saves then closes; Cancel closes without writing, so controls edited in the dialog leave
   * prefs untouched; other answer codes are ignored.
   */
  public void buttonPressed(int answerNum) {
    if (answerNum == OKButtonPanel.ANSWER_OK) // ok button pressed
    {
      saveFields();
      goAway();
    } else if (answerNum == OKButtonPanel.ANSWER_CANCEL) // cancel
    {
      goAway();
    }
  }

  /**
   * Location field and browse button follow the location checkbox, and the keep-count controls
   * follow the daily backup checkbox.
   */
  private void checkBackupChoices() {
    if (locationCheckbox.isSelected()) {
      locationField.setEnabled(true);
      bBrowse.setEnabled(true);
    } else {
      locationField.setEnabled(false);
      bBrowse.setEnabled(false);
    }

    if (dailyBackupRadioButton.isSelected()) {
      destroyBackupChoices.setEnabled(true);
      destroyBackupLabel1.setEnabled(true);
      destroyBackupLabel2.setEnabled(true);
    } else {
      destroyBackupChoices.setEnabled(false);
      destroyBackupLabel1.setEnabled(false);
      destroyBackupLabel2.setEnabled(false);
    }
  }


  /**
   * The empty mouse handlers are required by MouseListener; only clicks matter for the swatches.
   */
  public void mousePressed(MouseEvent evt) {
  }

  public void mouseReleased(MouseEvent evt) {
  }

  public void mouseEntered(MouseEvent evt) {
  }

  public void mouseExited(MouseEvent evt) {
  }

  /**
   * Opens the colour chooser for whichever swatch was clicked, titled with the same resource key
   * as its row label.
   */
  public void mouseClicked(MouseEvent evt) {
    Object src = evt.getSource();
    if (src == calRmdrClrButton)
      editColor((JLabel)src, resources.getString("pref_cal_rmdr_col"));
    else if (src == hpClrButton)
      editColor((JLabel)src, resources.getString("pref_hp_bg_col"));
    else if (src == hpAltClrButton)
      editColor((JLabel)src, resources.getString("pref_hp_altbg_col"));
    else if (src == txnList1BgButton)
      editColor((JLabel)src, resources.getString("pref_txn_list1_bg_col"));
    else if (src == txnList2BgButton)
      editColor((JLabel)src, resources.getString("pref_txn_list2_bg_col"));
    else if (src == txnListFutureBgButton)
      editColor((JLabel)src, resources.getString("pref_txn_list_fut_col"));
    else if (src == txnListFuture2BgButton)
      editColor((JLabel)src, resources.getString("pref_txn_list2_fut_col"));
  }

  /**
   * Handles the test-print button, both backup location controls and the browser browse button.
   */
  public void actionPerformed(ActionEvent evt) {
    // Runs for every action source first, so ticking the daily or location checkbox updates the
    // enabled states before anything else.
    checkBackupChoices();
    Object src = evt.getSource();
    // The test page uses the renderer shown in the preview, which is the currently selected
    // profile with any unsaved edits.
    if (src == printTestButton) {
      CheckRenderer checkRenderer = ckPreview.getCheckRenderer();
      CheckPrinter checkPrinter = new CheckPrinter(mdGUI, checkRenderer, checkRenderer.getMaxChecksPerPage());

      checkPrinter.printTestPage();

    } else if ((src == bBrowse) || (src == locationCheckbox)) {
      if (locationCheckbox.isSelected()) {
        chooseBackupLocation();
      }
    } else if (src == bBrowse1) {
      getBrowserPath();
    }

  }

  /**
   * Lets the user pick a backup folder, checks that it exists, is a directory and is writable, and
   * only then puts its absolute path in locationField.
   */
  private void chooseBackupLocation() {
    File selectedFolder = null;

    if(Platform.isOSX()) {
      // This system property makes the native macOS file dialog select folders instead of files;
      // it is set back to false after the dialog closes.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      FileDialog fwin = new FileDialog(this, resources.getString("fc_location"), FileDialog.LOAD);

      // default to the current backup location, otherwise the data folder or the user's home
      String currentLocation;
      // The start folder is, in order: the current field text, the stored backup location, the
      // data directory setting, then the user's home directory.
      if(locationField.getText() != null && locationField.getText().trim().length() > 0)
        currentLocation = locationField.getText().trim();
      else {
        currentLocation = prefs.getSetting("backup.location",
                prefs.getSetting("gen.data_dir", System.getProperty("user.home", null)));
      }

      if(currentLocation != null) {
        fwin.setDirectory(currentLocation);
      }

      // setVisible on a FileDialog blocks until the user chooses or cancels.
      fwin.setVisible(true); // show it and wait for choices

      // reset java
      if(Platform.isOSX()) {
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      }

      // A null file means the dialog was cancelled; otherwise the chosen folder is rebuilt from
      // its parent directory and name.
      if(fwin.getFile() != null) {
        selectedFolder = new File(fwin.getDirectory(), fwin.getFile());
      }
    } else {
      // Other platforms use a Swing chooser limited to directories.
      JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle(resources.getString("fc_location"));
      String currentFileStr = locationField.getText().trim();
      // Pre-selecting the current location is best effort; any exception is ignored and the
      // chooser opens at its default folder.
      try {
        if(currentFileStr.length() > 0) {
          fc.setSelectedFile(new File(currentFileStr));
        }
      } catch (Exception ignored) {}

      int returnVal = fc.showOpenDialog(this);
      if(returnVal == JFileChooser.APPROVE_OPTION) {
        selectedFolder = fc.getSelectedFile();
      }
    }

    // the dialog was cancelled
    if(selectedFolder == null) return;

    // Each failed check shows an error and returns without changing locationField, so an invalid
    // choice keeps the previous location.
    try {
      if(!selectedFolder.exists()) {
        mdGUI.showErrorMessage(mdGUI.getStr("backup_loc_not_folder_err"));
        return;
      } else if(!selectedFolder.isDirectory()) {
        mdGUI.showErrorMessage(mdGUI.getStr("backup_loc_not_folder_err"));
        return;
      } else if(!selectedFolder.canWrite()) {
        mdGUI.showErrorMessage(mdGUI.getStr("backup_loc_not_writable_err"));
        return;
      }

      // The absolute path is what saveFields stores as backup.location.
      locationField.setText(selectedFolder.getAbsolutePath());
    } catch (Exception e) {
      mdGUI.showErrorMessage(UiUtil.getLabelText(mdGUI, "error") + e);
    }
  }

  /**
   * The chosen executable path is the directory string joined directly with the file name, then
   * shown in the browser field.
   */
  private void getBrowserPath() {
    FileDialog fd = new FileDialog(AwtUtil.getFrame(this), resources.getString("select_browser_executable"), FileDialog.LOAD);
    fd.setVisible(true);
    if(fd.getFile() != null) {
      defaultBrowserField.setText(fd.getDirectory() + fd.getFile());
    }
  }


  /**
   * Shows the colour chooser starting from the swatch's current colour; a cancelled dialog returns
   * null and leaves the swatch unchanged.
   */
  private void editColor(JLabel colorButton, String colorText) {
    Color color = JColorChooser.showDialog(this, UiUtil.getLabelText(mdGUI, "pref_col_chooser") + colorText,
            colorButton.getBackground());
    if (color == null) {
      return;
    }

    // Foreground is set together with background so the swatch text stays hidden.
    colorButton.setBackground(color);
    colorButton.setForeground(color);
    colorButton.repaint();
  }

  /**
   * Switches the preview and the settings panel to the selected check profile and moves the check
   * listener from the previous renderer to the new one.
   */
  private void showSettingsPanel() {
    if(renderer!=null) {
      // stop listening to the previous renderer
      renderer.removeCheckListener(this);
    }
    renderer = (CheckRenderer)checkTypeChoice.getSelectedItem();

    // A null selection, for example when there are no profiles, leaves the preview and panel as
    // they were; the previous renderer has already lost its listener.
    if(renderer==null) return;

    ckPreview.setCheckRenderer(renderer);
    checkUpdated(renderer);
    // The scroll pane shows the selected renderer's own configuration component, so its edits
    // change that renderer and trigger checkUpdated through the listener.
    settingsPanel.setViewportView(renderer.getConfigComponent());

    renderer.addCheckListener(this);
  }

  /**
   * Renders the demo label in the chosen font and size; a size that does not parse as an int is
   * skipped by the empty catch, leaving the label unchanged.
   */
  private void updateFontLabel() {
    try {
      String fontName = String.valueOf(fontNameChoice.getSelectedItem());
      int fontSize = Integer.parseInt(String.valueOf(fontSizeChoice.getSelectedItem()));
      Font f = new Font(fontName, Font.PLAIN, fontSize);
      fontDemoLabel.setFont(f);
      fontDemoLabel.setText(fontName+" "+fontSize);
    } catch (Exception e) {}
  }

  /**
   * Both selection and deselection events reach here, so each change runs the update twice; both
   * updates give the same result when repeated.
   */
  public void itemStateChanged(ItemEvent evt) {
    Object src = evt.getSource();
    if(src==checkTypeChoice) {
      showSettingsPanel();
    }
    else if((src==fontNameChoice) || (src==fontSizeChoice)) {
      updateFontLabel();
    }

  }

  /**
   * Called by the selected renderer when its settings change and by showSettingsPanel after
   * switching; it redraws the preview with the current settings.
   */
  public void checkUpdated(CheckRenderer renderer ) {
    ckPreview.render();
    ckPreview.repaint();
  }

  /**
   * Reporting the preferred size as the minimum keeps layouts from shrinking the dialog below what
   * its contents need.
   */
  public java.awt.Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /**
   * Adds each space-separated word as its own label followed by a space, so a layout that wraps
   * components can break the text between words.
   */
  private static final void splitAndAddTextToPanel(JPanel panel, String textToAdd) {
      final String[]str = StringUtils.split(textToAdd,' ');
      for(int i = 0; i < str.length; i++) {
          panel.add(new JLabel(str[i]+" "));
      }
  }
}

package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The UserPreferences class contains all of the configuration and
 * persistent settings used by the Pelnovia application.    In general
 * these settings will have getXXX() and setXXX() methods that retrieve
 * the data from the settings dataset.
 */
public class UserPreferences {

	public static final String GUI_ACCT_HEADER_FG = "gui.acct_header_fg";			// window title foreground color
	public static final String GUI_ACCT_HEADER_BG = "gui.acct_header_bg";			// window title background color
	public static final String GUI_TXN_LIST_C1    = "gui.txn_list_color1";			// txn list color 1
	public static final String GUI_TXN_LIST_C2    = "gui.txn_list_color2";			// txn list color 2
	public static final String GUI_TXN_LIST_FUT   = "gui.txn_list_color_fut";		// txn list future background color
	public static final String GUI_TXN_EDIT_BG    = "gui.txn_edit_bg";				// txn form background color
	public static final String GUI_HOMEPG_BG      = "gui.homepage_bg";				// homepage background color
	public static final String GUI_CALRMDR_BG     = "gui.cal_rmdr_bg";				// calendar reminders bg color
	public static final String GUI_TWO_LINE_TXNS  = "gui.two_line_transactions";	// display transactions in two lines
	
	public static final String CONFIRM_TXN_CHANGES = "confirm_transaction_changes"; // should the user confirm all transaction changes?
	public static final String CHECK_VERSION_AT_START = "check_version_at_startup"; // should version check at startup be done?
	public static final String BEEP_ON_TXN_CHANGE  = "beep_on_transaction_change";	// should this beep when txn changes?
	public static final String RESTORE_DESKTOP_AT_START = "restore_desktop_on_startup"; // restore windows
	
	public static final String DATE_FORMAT		   = "date_format";
	public static final String TIME_FORMAT		   = "time_format";
	
	public static final String LOCALE_COUNTRY  = "locale.country";
	public static final String LOCALE_LANGUAGE = "locale.language";
	public static final String GUI_LOOK_AND_FEEL = "look_and_feel";
	public static final String GUI_LOOK_AND_FEEL_CLASS = "look_and_feel_class";
	public static final String DECIMAL_CHAR = "decimal_character";
	
	public static final String GUI_WINDOW_LOC = "gui.screen_location";
	public static final String GUI_WINDOW_SIZE = "gui.screen_size";
	public static final String SHOW_FULL_ACCT_PATH = "show_full_account_path";
	public static final String GUI_TXN_COL_WIDTHS  = "gui.txn_column_widths";
	public static final String GUI_CCTXN_COL_WIDTHS  = "gui.cctxn_column_widths";
	public static final String GUI_INVST_TXN_COL_WIDTHS  = "gui.invst_txn_column_widths";
	public static final String GUI_LOAN_TXN_COL_WIDTHS  = "gui.loan_txn_column_widths";
	public static final String GUI_SEC_TXN_COL_WIDTHS  = "gui.security_txn_column_widths";
	public static final String GUI_TXN_REC_COL_WIDTHS    = "gui.reconciler_column_widths";
	
	public static final String GUI_GRAPH_SDATE 	   = "gui.graph_start_date";
	public static final String GUI_GRAPH_EDATE 	   = "gui.graph_end_date";
	public static final String GUI_GRAPH_SEL_ACCT  = "gui.graph_selected_acct";
	public static final String GUI_GRAPH_TYPE  	   = "gui.graph_type";
	public static final String GUI_GRAPH_STYLE     = "gui.graph_style";
	public static final String GUI_GRAPH_DIMENSION = "gui.graph_dimension";
	public static final String GUI_GRAPH_DETAILEDKEY = "gui.graph_detailed_key";
	public static final String GUI_GRAPH_GROUP 	   = "gui.graph_group";
	public static final String GUI_GRAPH_TOP_INCOME_SEL = "gui.graph_top_income_num";
	public static final String GUI_GRAPH_TOP_ACCTS_SEL = "gui.graph_top_accts_sel";
	public static final String GUI_GRAPH_SIZE 	   = "gui.graph_size";
	public static final String GUI_GRAPH_LOC       = "gui.graph_location";
	
	public static final String GUI_REPORT_TYPE 	   = "gui.report_type";
	public static final String GUI_REPORT_SIZE 	   = "gui.report_size";
	public static final String GUI_REPORT_LOC 	   = "gui.report_location";

	public static final String GUI_TXNRPT_SIZE 	   = "gui.txn_report_size";
	public static final String GUI_TXNRPT_LOC 	   = "gui.txn_report_location";
	public static final String GUI_TXNRPT_SDATE 	  = "gui.txn_report_start_date";
	public static final String GUI_TXNRPT_EDATE 	  = "gui.txn_report_end_date";
	public static final String GUI_TXNRPT_SUBT 	   = "gui.txn_report_subtotal_by";
	public static final String GUI_TXNRPT_SEL_ACCT = "gui.txn_report_account";

	public static final String GUI_BALRPT_EDATE 	  = "gui.bal_report_end_date";
	public static final String GUI_BALRPT_CURR 	   = "gui.bal_report_currency";
	public static final String GUI_BALRPT_SHOWALL	  = "gui.bal_report_showall";
	public static final String GUI_COA_WIN_X 	   = "gui.coa_window_x";
	public static final String GUI_COA_WIN_Y 	   = "gui.coa_window_y";
	public static final String GUI_COA_WIN_W 	   = "gui.coa_window_w";
	public static final String GUI_COA_WIN_H 	   = "gui.coa_window_h";
	public static final String GUI_COA_WIN_ACTIVE = "gui.coa_window_isopen";
	
	public static final String GUI_SORT_ORDER 	      = "gui.transaction_sort_order";
	public static final String GUI_SORT_ASCENDING     = "gui.transaction_sort_ascend";
	public static final String GUI_COA_SHOW_ALL		  = "gui.coa_show_all_accounts";
	public static final String GUI_NEW_TRANSACTION_ON_RECORD = "gui.new_txn_on_record";

	public static final String SPLASH_DELAY 	   = "splash_delay";

	public static final String GUI_EXPENSERPT_SDATE = "gui.expense_report_start_date";
	public static final String GUI_EXPENSERPT_EDATE = "gui.expense_report_end_date";
	public static final String GUI_SEEK_TXN_ON_RECORD = "gui.seek_txn_on_record";
	public static final String SPLIT_COL_WIDTHS    = "gui.split_column_widths";

	public static final String PRINT_CHECK_TYPE    = "print.check_type";
	public static final String PRINT_SHOW_MEMO     = "print.show_memo";
	public static final String PRINT_SHOW_ADDRESS  = "print.show_address";
	
	public static final String PRINT_DATELOC_X	   = "print.dateloc.x";
	public static final String PRINT_DATELOC_Y	   = "print.dateloc.y";
	public static final String PRINT_PAYEELOC_X	   = "print.payeeloc.x";
	public static final String PRINT_PAYEELOC_Y	   = "print.payeeloc.y";
	public static final String PRINT_MEMOLOC_X	   = "print.memoloc.x";
	public static final String PRINT_MEMOLOC_Y	   = "print.memoloc.y";
	public static final String PRINT_AMOUNTNUMLOC_X	 = "print.amountnumloc.x";
	public static final String PRINT_AMOUNTNUMLOC_Y	 = "print.amountnumloc.y";
	public static final String PRINT_AMOUNTTEXTLOC_X = "print.amounttextloc.x";
	public static final String PRINT_AMOUNTTEXTLOC_Y = "print.amounttextloc.y";
	
	public static final String PRINT_TOP_MARGIN  	= "print.top-margin";
	public static final String PRINT_BOTTOM_MARGIN  = "print.bottom-margin";
	public static final String PRINT_LEFT_MARGIN  	= "print.left-margin";
	public static final String PRINT_RIGHT_MARGIN  	= "print.right-margin";
	public static final String PRINT_LAST_SELECTED_CHKTYPE = "print.last_check_type";

	public static final String PRINT_VOUCHERPAYEELOC_X = "print.voucher_payee_loc.x";
	public static final String PRINT_VOUCHERPAYEELOC_Y = "print.voucher_payee_loc.y";
	public static final String PRINT_VOUCHER_P_A_X     = "print.voucher_payee_address_loc.x";
	public static final String PRINT_VOUCHER_P_A_Y     = "print.voucher_payee_address_loc.y";
	
	public static final String PRINT_VOUCHERDATELOC_X	 = "print.voucher_date_loc.x";
	public static final String PRINT_VOUCHERDATELOC_Y	 = "print.voucher_date_loc.y";
	
	public static final String PRINT_VOUCHERCATEGORY_X	 = "print.voucher_category.x";
	public static final String PRINT_VOUCHERCATEGORY_Y = "print.voucher_category.y";
	
	public static final String PRINT_VOUCHERAMOUNT1NUM_X	 = "print.voucher_amount1_num.x";
	public static final String PRINT_VOUCHERAMOUNT1NUM_Y	 = "print.voucher_amount1_num.y";
	
	public static final String PRINT_VOUCHERACCOUNT_X = "print.voucher_account.x";
	public static final String PRINT_VOUCHERACCOUNT_Y = "print.voucher_account.y";
	
	public static final String PRINT_VOUCHERMEMO_X = "print.voucher_memo.x";
	public static final String PRINT_VOUCHERMEMO_Y = "print.voucher_memo.y";
	
	public static final String PRINT_VOUCHERAMOUNT2NUM_X	 = "print.voucher_amount2_num.x";
	public static final String PRINT_VOUCHERAMOUNT2NUM_Y	 = "print.voucher_amount2_num.y";

	public static final String CHECK_PRINTER_CONFIGS       = "print.profiles";
	public static final String PRINT_CHECKS_PER_PAGE       = "print.checks_per_page";
	public static final String PRINT_CONFIG_NAME           = "print.config_name";
	public static final String DEFAULT_CHECK_TYPE          = "print.default_check_type";

	public static final String PRINT_STUB_DATE_X          = "print.stub_date_x";
	public static final String PRINT_STUB_DATE_Y          = "print.stub_date_y";
	public static final String PRINT_STUB_PAYEE_X         = "print.stub_payee_x";
	public static final String PRINT_STUB_PAYEE_Y         = "print.stub_payee_y";
	public static final String PRINT_STUB_AMT_X           = "print.stub_amt_x";
	public static final String PRINT_STUB_AMT_Y           = "print.stub_amt_y";
	public static final String PRINT_STUB_MEMO_X          = "print.stub_memo_x";
	public static final String PRINT_STUB_MEMO_Y          = "print.stub_memo_y";
	public static final String PRINT_STUB_CAT_X           = "print.stub_cat_x";
	public static final String PRINT_STUB_CAT_Y           = "print.stub_cat_y";
	public static final String PRINT_STUB_ACCT_X          = "print.stub_acct_x";
	public static final String PRINT_STUB_ACCT_Y          = "print.stub_acct_y";

	public static final String PRINT_STUB_SIZE            = "print.stub_size";
	
	public static final String SEEK_RECORDED_TXNS  = "gui.register_follows_txns";
	public static final String AINT_TO_PROUD    = "gui.initwin";

	public static final String GUI_TICKER_LOC 	   = "gui.ticker_loc";
	public static final String GEN_SEPARATE_TAX_DATE = "gen.separate_tax_date";
	public static final String GUI_GRAPH_3D = "gui.graph_3d";
	
	public static final String DATA_DIR     = "gen.data_dir";

	public static final String GUI_OFX_WIN_X = "gui.ofx_window_x";
	public static final String GUI_OFX_WIN_Y = "gui.ofx_window_y";
	public static final String GUI_OFX_WIN_W = "gui.ofx_window_w";
	public static final String GUI_OFX_WIN_H = "gui.ofx_window_h";
	public static final String GUI_OFX_WIN_ACTIVE = "gui.ofx_window_isopen";
	
	public static final String GUI_REG_WIN_X = "gui.reg_win_x";
	public static final String GUI_REG_WIN_Y = "gui.reg_win_y";
	public static final String GUI_REG_WIN_W = "gui.reg_win_w";
	public static final String GUI_REG_WIN_H = "gui.reg_win_h";
		
	public static final String GUI_HOME_BANK_BAL = "gui.home.bank_bal_type";
	public static final String GUI_HOME_INVST_BAL = "gui.home.invst_bal_type";
	public static final String GUI_HOME_CC_BAL = "gui.home.cc_bal_type";
	public static final String GUI_HOME_ASSET_BAL = "gui.home.asset_bal_type";
	public static final String GUI_HOME_LIABILITY_BAL = "gui.home.liability_bal_type";
	public static final String GUI_HOME_LOAN_BAL = "gui.home.loan_bal_type";
	
	public static final String GUI_BASIC_TXN_COL_WIDTHS  = "gui.srch_txn_column_widths";

	public static final String GEN_SHOW_CURR_ON_HP = "gen.show_xchng_rates";

	public static final String SIDEBAR_BALANCE_TYPE = "sidebar_bal_type";

	public static final String NET_USE_PROXY = "net.use_proxy";
	public static final String NET_PROXY_HOST = "net.proxy_host";
	public static final String NET_PROXY_PORT = "net.proxy_port";

	public static final String NET_SYNC_AT_STARTUP = "net.sync_at_startup";

	public static final String GUI_SHOW_IE_IN_POPUP = "gui.show_all_accts_in_popup";
	
	public static final String GEN_HAS_SEEN_LIMIT_MSG = "gen.has_seen_limit_msg";
	public static final String GEN_HAS_ACCPT_LICENSE = "gen.has_accpt_license";
	public static final String GEN_HAS_REGISTERED = "gen.has_registered";
	public static final String GEN_DONT_BOTHER_REGISTER = "gen.dont_bother_register";
	
	public static final String GEN_FMODULE_LIST = "gen.fmodules";
	public static final String GEN_CASE_SENSITIVE_AUTOCOMPLETE = "gen.case_sensitive_ac";
	public static final String GEN_SAVE_EVERY_QUIT = "gen.save_every_quit";
	public static final String GEN_LAST_MOD_FILE_DIR = "gen.last_ext_file_dir";
	
	public static final String PRINT_FONT_NAME = "print.font_name";
	public static final String PRINT_FONT_SIZE = "print.font_size";	
	public static final String LICENSE_KEY = "gen.lic_key";
	
	public static final String BACKUP_LOCATION_SELECTED = "backup.location_selected";
	public static final String BACKUP_AUTOSAVE_INTERVAL = "backup.autosave_interval";
	public static final String BACKUP_BACKUP_DAYS_INTERVAL = "backup.backup_days_interval";
	public static final String BACKUP_BACKUP_TYPE = "backup.backup_type";
	public static final String BACKUP_LOCATION = "backup.location";
	public static final String BACKUP_DESTROY_NUMBER = "backup.destroy_number";
	
	public static final String REG_NAME = "reg.name";
	public static final String REG_EMAIL = "reg.email";
	public static final String REG_ADDRESS1 = "reg.address1";
	public static final String REG_ADDRESS2 = "reg.address2";
	public static final String REG_CITY = "reg.city";
	public static final String REG_STATE = "reg.state";
	public static final String REG_COUNTRY = "reg.country";
	public static final String REG_ZIP = "reg.zip";
	public static final String REG_PHONE = "reg.phone";
	public static final String REG_CONTACTOK = "reg.contactok";
	
	
	/**
	 * The preferences of the running application: the first set created through getInstance, or
	 * by Main at start.
	 */
	private static UserPreferences userPrefs = null;

	/**
	 * Returns the application's preferences, reading them from the standard preferences file if
	 * they have not been loaded yet.
	 */
	public static UserPreferences getInstance() {
		return getInstance(null);
	}

	/**
	 * Returns the application's preferences. Only the first call creates them (from prefsFile, or
	 * from Common.getPreferencesFile() when it is null); later calls ignore prefsFile.
	 */
	public static synchronized UserPreferences getInstance(File prefsFile) {
		if (userPrefs == null) {
			userPrefs = new UserPreferences(prefsFile != null ? prefsFile : Common.getPreferencesFile());
		}
		return userPrefs;
	}

	private Vector listeners ;
	private StreamTable prefTable;
	
	private CustomDateFormat shortDateFormatter = null;
	private DateFormat timeFormatter = null;
	private Resources resources = null;
	
	public void addListener(PreferencesListener l) {
		listeners.addElement(l);
	}
	
	public void removeListener(PreferencesListener l) {
		listeners.removeElement(l);
	}
	
	public void firePreferencesUpdated() {
		Enumeration en = listeners.elements();
		
		while(en.hasMoreElements()) {
			// Each listener is called in its own try, so one throwing listener does not stop the
			// rest. Failures are printed only in debug mode.
			try {
				PreferencesListener pl = (PreferencesListener) en.nextElement();
				pl.preferencesUpdated();
			} catch (Exception e) {
				if (Main.DEBUG) {
					System.err.println("Exception notifying preference listeners: " + e);
					e.printStackTrace(System.err);
				}
			}
		}
	}

	/**
	 * The character set used for exported text files.
	 */
	public Charset getExportCharset() {
		return StandardCharsets.UTF_8;
	}

	/**
	 * Gets the (persisted) balance type for displaying balances in the sidebar. It is stored as
	 * the enum ordinal.
	 */
	public BalanceType getSideBarBalanceType() {
		return BalanceType.fromInt(getIntSetting(SIDEBAR_BALANCE_TYPE, BalanceType.DEFAULT.ordinal()));
	}

	/**
	 * Sets the (persisted) balance type for displaying balances in the sidebar.
	 */
	public void setSideBarBalanceType(BalanceType newValue) {
		setSetting(SIDEBAR_BALANCE_TYPE, (long) newValue.ordinal());
	}

	/**
	 * Gets the decimal character
	 * 
	 */
	public char getDecimalChar() {
		String val = this.getSetting(DECIMAL_CHAR, ".");

		// An empty stored value falls back to '.'. Only the first character of a longer value is
		// used.
		if(val.length() > 0)
			return val.charAt(0);
		else
			return '.';
	}

	public String getTimeFormat() {
		String tf = this.getSetting(UserPreferences.TIME_FORMAT, null);
		if(tf != null)
			return tf;

		try {
			// getTimeInstance is not guaranteed to return a SimpleDateFormat. A failed cast is
			// caught and the fixed pattern below is used.
			SimpleDateFormat f = (SimpleDateFormat)SimpleDateFormat.getTimeInstance();

			String format = f.toPattern();
			if(format != null) {
				// The derived pattern is stored verbatim; time patterns are never normalised the
				// way date patterns are.
				this.setTimeFormat(format);
				return format;
			}
		} catch (Exception e) {
			// shouldn't happen
			System.err.println("Warning: unable to guess time format: " + e);
		}
		
		// This fallback is returned but not stored, so the next call asks the locale again.
		return "h:mm a";
	}
	
	public String getShortDateFormat() {
		String df = this.getSetting(UserPreferences.DATE_FORMAT, null);
		if(df != null)
			return df;

		try {
			SimpleDateFormat  dateFmt  = (SimpleDateFormat) 
			SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

			String format = dateFmt.toPattern();
			if(format != null) {
				// The locale's short pattern is normalised and stored, so later calls return the
				// stored value instead of asking the locale again.
				return this.setShortDateFormat(format);
			}
		} catch (Exception e) {
			// shouldn't happen
			System.err.println("Warning: unable to guess date format: " + e);
		}
		
		return "MM/dd/yyyy";
	}	

	public synchronized void setTimeFormat(String format) {
		timeFormatter = null;
		setSetting(TIME_FORMAT, format);
	}
		
	public synchronized String setShortDateFormat(String format) {
		// Clears the cached formatter so that getShortDateFormatter builds a new one from the new
		// pattern.
		shortDateFormatter = null;
		
		// A null format skips trimming and rebuilding, and null is stored.
		if(format != null)
			format = format.trim();
		
		// Patterns shorter than ten characters are rebuilt from the order of their D, M and Y
		// letters into a two-digit day, a two-digit month and a four-digit year, joined by the
		// last separator seen. For example "M/d/yy" becomes "MM/dd/yyyy" and "d.M.yy" becomes
		// "dd.MM.yyyy". A pattern of ten or more characters, such as "MM/dd/yyyy", is stored as
		// given.
		if(format != null && format.length() < 10) {
			// looks like we need to parse this out
			char[] dateObjs = new char[3];
			char sep = '/';
			int curObj = 0;
			format = format.toUpperCase();
			for(int ii=0; ii<format.length(); ii++) {
				char c = format.charAt(ii);
				switch(c) {
				case 'D':
					// day of month
				case 'Y':
					// year
				case 'M':
					// month
					dateObjs[curObj] = c;
					break;
					
				// Any other character moves to the next slot and becomes the separator. This
				// includes a letter that is not D, M or Y. Two separators in a row leave a slot
				// unfilled, and an unfilled slot adds nothing but is still followed by the
				// separator, so "D//M" gives "dd//MM".
				default: 
					curObj++;
					sep = c;
					break;
				}
				// Stops after the third separator, so the slot index never passes the end of the
				// array.
				if(curObj >= 3)
					break;
			}

			StringBuffer sb = new StringBuffer(11);
			for(int ii=0; ii<dateObjs.length; ii++) {
				switch(dateObjs[ii]) {
				case 'D':
					sb.append("dd");
					break;
				case 'M':
					sb.append("MM");
					break;
				case 'Y':
					sb.append("yyyy");
					break;
				}
				if(ii < dateObjs.length-1)
					sb.append(sep);
			}
			format = sb.toString();
		}
		// The returned pattern is the normalised one, which may differ from the argument.
		setSetting(DATE_FORMAT, format);
		return format;
	}
		
	/**
	 * Cached until setTimeFormat clears it.
	 */
	public synchronized DateFormat getTimeFormatter() {
		if(timeFormatter != null)
			return timeFormatter;
		timeFormatter = new SimpleDateFormat(getTimeFormat());
		return timeFormatter;
	}

	public synchronized CustomDateFormat getShortDateFormatter() {
		if(shortDateFormatter != null)
			return shortDateFormatter;
		shortDateFormatter = new CustomDateFormat(getShortDateFormat());
		return shortDateFormatter;
	}

	/**
	 * Long and short dates share one cached formatter instance.
	 */
	public CustomDateFormat getLongDateFormatter() {
		return getShortDateFormatter();
	}

	public Locale[] getAvailableLocales() {
		Locale[] ret = new Locale[availableLocs.length];
		// Returns a copy, so callers cannot reorder or replace entries of the shared static array.
		System.arraycopy(availableLocs, 0, ret, 0, ret.length);
		return ret;
	}

	public synchronized void setLocale(Locale l) {
		setSetting(LOCALE_COUNTRY, l.getCountry());
		setSetting(LOCALE_LANGUAGE, l.getLanguage());
		// Also changes the JVM-wide default locale. Clearing resources makes the next getResources
		// load the bundle for the new locale.
		Locale.setDefault(l);
		resources = null;
	}
	
	/**
	 * Returns the current saved locale setting.
	 * @return - the saved locale, or Locale.getDefault() if any info missing
	 */
	public Locale getLocale() {
		String country = getSetting(LOCALE_COUNTRY, null);
		String language = getSetting(LOCALE_LANGUAGE, null);
		// Both parts must be saved; either one alone falls back to the JVM default.
		if(country != null && language != null) {
			return new Locale(language, country);
		}
		return Locale.getDefault();
	}

	/**
	 * gets the current resources
	 */
	public synchronized Resources getResources() {
		if(resources != null)
			return resources;
		Locale cl = getLocale();
		// The cast requires the bundle found for this locale to be a Resources.
		resources = (Resources) ResourceBundle.getBundle("com.pelnovia.apps.md.view.resources.Resources", cl);
		resources.setLocale(cl);
		return resources;
	}
	private static final Locale[] availableLocs = {
		new Locale("en", "US"),		// US
		new Locale("en", "GB"),		// UK
		new Locale("fr", "FR"),		// French
		new Locale("de", "DE"),		// German
		new Locale("es", "ES"),		// Spanish
		new Locale("no", "NO"),		// Norwegian
		new Locale("it","IT"),		// Italian
		new Locale("pt", "BR"),		// Portuguese
	};

	private void readSettings(InputStream in) throws Exception {
		// A new table replaces the old one before reading, so earlier settings are never merged
		// with the stream's.
		prefTable = new StreamTable();
		prefTable.readFrom(in);
	}

	void readSettings(File f) throws Exception {
		// A new table replaces the old one before reading, so earlier settings are never merged
		// with the file's.
		prefTable = new StreamTable();
		prefTable.readFromFile(f);
	}

	void writeSettings(File f) throws Exception {
		prefTable.writeToFile(f);
	}

	void writeSettings(OutputStream out) throws Exception {
		prefTable.writeTo(out);
	}

	public boolean getBoolSetting(String key, boolean defValue) {
		String value = getSetting(key, null);
		if (value == null) {
			return defValue ;
		} else {
			// Only the exact strings "y" and "n" count. Any other text, or a non-string value,
			// gives defValue.
			if (value.equals("y")) {
				return true;
			} else if (value.equals("n")) {
				return false;
			} else {
				return defValue ;
			}
		}
	}
	
	/**
	 * Returns an integer value for the setting
	 * @param key - setting key name
	 * @param defValue - default value
	 * @return - stored value if it's an integer, otherwise default value
	 */
	public int getIntSetting(String key, int defValue) {
		try {
			// A missing key passes null to parseInt, which throws, so absent and malformed values
			// both give defValue.
			return Integer.parseInt(getSetting(key));
		} catch (Exception e1) {
			return defValue ;
		}
	}

	/**
	 * Returns a long value for the setting
	 * @param key - setting key name
	 * @param defValue - default value
	 * @return - stored value if it's an long, otherwise default value
	 */
	public long getLongSetting(String key, long defValue) {
		try {
			// As with ints, absent and malformed values both give defValue.
			return Long.parseLong(getSetting(key));
		} catch (Exception e1) {
			return defValue ;
		}
	}
	
	/**
	 * Gets a size dimension from the setting. The dimension is stored as
	 * a string in the format "WIDTHxHEIGHT"
	 * @param key - key to look up
	 * @param defx - default x dimension
	 * @param defy - default y dimension
	 * @return - Dimension with the setting, or default Dimension
	 */
	public Dimension getSizeSetting(String key, int defx, int defy) {
		int pos = 0;
		int x=defx, y=defy;
		String value = getSetting(key, null);
		if(value != null)
			pos = value.indexOf('x');
		// pos must be above 0. With no 'x' (-1) or a leading 'x', the defaults are kept. "800x600"
		// gives 800 by 600. If only the height fails to parse, the width keeps its parsed value
		// and the height keeps the default.
		if(pos > 0) {
			try {
				x = Integer.parseInt(value.substring(0,pos));
				y = Integer.parseInt(value.substring(pos+1));
			} catch (Exception ex) { } // shouldn't happen
		}
		return new Dimension(x,y);
	}
	public Dimension getSizeSetting(String key) {
		int pos = 0;
		int x=0, y=0;
		String value = getSetting(key, null);
		if(value != null)
			pos = value.indexOf('x');
		// Same parsing as above, but the defaults are 0 by 0.
		if(pos > 0) {
			try {
				x = Integer.parseInt(value.substring(0,pos));
				y = Integer.parseInt(value.substring(pos+1));
			} catch (Exception ex) { } // shouldn't happen
		}
		return new Dimension(x,y);
	}
	/**
	 * Gets a location from the setting, stored as "XxY" like sizes; "100x200" gives (100,200).
	 * @param key - key to look up
	 * @param defx - default x
	 * @param defy - default y
	 * @return - Point with the setting, or the default point
	 */
	public Point getXYSetting(String key, int defx, int defy) {
		Dimension d = getSizeSetting(key, defx, defy);
		return new Point(d.width, d.height);
	}

	/**
	 * Returns a vector setting, or defValue if the key holds no StreamVector.
	 */
	public StreamVector getVectorSetting(String key, StreamVector defValue) {
		Object value = prefTable.get(key);
		if(value instanceof StreamVector)
			return (StreamVector)value;
		return defValue;
	}

	/**
	 * sets a size dimension setting
	 * @param key - key to set
	 * @param value - dimension to store
	 */
	public void setSizeSetting(String key, Dimension value) {
		// For example, 640 by 480 is stored as "640x480".
		setSetting(key, ""+value.width+"x"+value.height);
	}
	/**
	 * sets a location setting
	 * @param key - key to set
	 * @param value - point to store
	 */
	public void setXYSetting(String key, Point value) {
		// Points share the "AxB" format of sizes, so getSizeSetting reads a stored point back with
		// x as width and y as height. For example, (10,-5) is stored as "10x-5".
		setSetting(key, ""+value.x+"x"+value.y);
	}
	/**
	 * Returns a String setting.
	 * 
	 * @param key
	 *            - name to retrieve
	 * @param defValue
	 *            - default value if key not found
	 * @return value corresponding to key
	 */
	public String getSetting(String key, String defValue) {
		Object value = prefTable.get(key);
		// Non-string entries, such as the profile vector and the module tables, read as defValue
		// here.
		if(value != null && value instanceof String)
			return (String)value;
		return defValue;
	}
	
	/**
	 * Returns the stored value of any kind (e.g. a StreamTable stored with
	 * setSetting(String,StreamTable)), or defValue if the key is not set.
	 */
	public Object getSetting(String key, Object defValue) {
		Object value = prefTable.get(key);
		return value != null ? value : defValue;
	}

	/**
	 * Returns a String setting.
	 * @param key - setting to look up
	 * @return - setting value or null if not found.
	 */
	public String getSetting(String key) {
		return getSetting(key, null);
	}

	/**
	 * Sets a specified setting to a string value
	 */
	public void setSetting(String key, String value) {
		prefTable.put(key, value);
	}

	/**
	 * Sets a specified setting to a long value
	 */
	public void setSetting(String key, long value) {
		// Stored as decimal text so that getLongSetting can parse it, and getIntSetting can too
		// when it fits in an int.
		prefTable.put(key, String.valueOf(value));
	}

	/**
	 * Sets a specified setting to a StreamTable value
	 */
	public void setSetting(String key, StreamTable value) {
		prefTable.put(key, value);
	}

	/**
	 * Sets a specified setting to a StreamVector value
	 */
	public void setSetting(String key, StreamVector value) {
		prefTable.put(key, value);
	}

	/**
	 * Sets a specified setting to a boolean value. These are stored as strings
	 * y/n
	 * 
	 * @param key - key to set
	 * @param value - y = true / n = false
	 */
	public void setSetting(String key, boolean value) {
		// Booleans are stored as "y" or "n", the only values getBoolSetting recognises.
		prefTable.put(key, value ? "y" : "n");
	}

	/**
	 * Checkprinter profile methods
	 */
	public int getCheckProfileCount() {
		return getCheckProfiles().size();
	}
	
	/**
	 * Returns the setting for the specified key for the printer profile matching
	 * the profileIndex.
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param defValue - value if setting is not set
	 * @return - value as a string
	 */

	public String getCheckSetting(int profileIndex, String key, String defValue) {
		Vector profiles = getCheckProfiles();
		if(profileIndex < 0 || profileIndex >= profiles.size()) 
			return defValue;
		Object prof = profiles.elementAt(profileIndex);
		// StreamTable profiles pass this check, since StreamTable is used as a Hashtable elsewhere
		// in this class. Any other element yields the default.
		if(!(prof instanceof Hashtable)) {
			return defValue;
		}
		Hashtable profile = (Hashtable)prof;
		if(!profile.containsKey(key))
			return defValue;
		Object value = profile.get(key);
		return String.valueOf(value);
	}

	/**
	 * Gets check profile boolean setting. Booleans are stored
	 * as Strings 
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param defValue - value if setting is not set
	 * @return - value as a boolean
	 */
	public boolean getCheckBoolSetting(int profileIndex, String key, boolean defValue) {
		String setting = getCheckSetting(profileIndex, key, null);
		if(setting == null) 
			return defValue;
		// Any stored value other than "y" reads as false. The default applies only when the key is
		// absent or the profile index is invalid.
		return setting.equals("y");
	}
	
	/**
	 * Returns the setting for the specified key for the printer profile matching
	 * the profileIndex.
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param defValue - value if setting is not set
	 * @return - value as an integer
	 */
	public int getCheckIntSetting(int profileIndex, String key, int defValue) {
		String setting = getCheckSetting(profileIndex, key, null);
		if(setting == null) 
			return defValue;
		// Text that cannot be parsed falls back to defValue.
		try {
			return Integer.parseInt(setting);
		} catch (Exception e) {
			// shouldn't happen
		}
		return defValue;
	}
	
	/**
	 * Sets the value of a printer profile setting.
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param value - value to set
	 */
	public void setCheckSetting(int profileIndex, String key, int value) {
		setCheckSetting(profileIndex, key, String.valueOf(value));
	}
	
	/**
	 * Sets the value of a printer profile setting.
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param value - value to set
	 */
	public void setCheckSetting(int profileIndex, String key, boolean value) {
		setCheckSetting(profileIndex, key, value ? "y" : "n");
	}
	
	/**
	 * Sets the value of a printer profile setting.
	 * @param profileIndex - number of the profile
	 * @param key - settings key
	 * @param value - value to set
	 */
	public void setCheckSetting(int profileIndex, String key, String value) {
		Vector profiles = getCheckProfiles();
		// An invalid index or a non-table entry is ignored silently. This method never adds a
		// profile.
		if(profileIndex < 0 || profileIndex >= profiles.size()) 
			return;
		
		Object prof = profiles.elementAt(profileIndex);
		if(!(prof instanceof Hashtable)) {
			return;
		}
		
		Hashtable profile = (Hashtable)prof;
		profile.put(key,value);
	}

	/**
	 * Checks for and returns a set of check profiles that persist across sessions.
	 * @return - a vector of StreamTables, each representing a profile
	 */
	private StreamVector getCheckProfiles() {
		// Reading the profiles can rewrite them. A missing, non-vector or empty entry is replaced
		// by the three default profiles. A vector with one or two profiles gets one voucher
		// profile appended per call.
		Object prof = prefTable.get(CHECK_PRINTER_CONFIGS);
		if(prof != null && prof instanceof StreamVector) {
			StreamVector sv = (StreamVector)prof;
			if(sv.size() <= 0) {
				initCheckPrinterConfigs();
			
			} else if(sv.size() < 3) {
				addVoucherCheckSettings(sv);
			}
		} else
			initCheckPrinterConfigs();

		// Fetched again instead of returning sv, because initCheckPrinterConfigs puts a new vector
		// into prefTable.
		return (StreamVector)prefTable.get(CHECK_PRINTER_CONFIGS);
	}
	/**
	 * Adds voucher check default settings
	 * @param sv - StreamVector to which to add another check
	 */
	private void addVoucherCheckSettings(StreamVector sv) {
		StreamTable stub = new StreamTable();
		// Stored as an int, while the other profiles use the string "3". getCheckSetting reads
		// either one through String.valueOf.
		stub.put(PRINT_CHECKS_PER_PAGE, 1);
		stub.put(PRINT_CHECK_TYPE, "voucher_checks");
		stub.put(PRINT_CONFIG_NAME, getResources().getString("voucher_checks"));
		sv.addElement(stub);
	}

	/**
	 * Initializes the check printer configuration properties
	 */
	private void initCheckPrinterConfigs() {
		StreamVector sv = new StreamVector();

		// default configurations for standard checks
		StreamTable std = new StreamTable();
		std.put(PRINT_CHECK_TYPE, "standard");
		std.put(PRINT_CHECKS_PER_PAGE, "3");
		// Names come from getResources, so they are in the locale that is active when the profiles
		// are first built.
		std.put(PRINT_CONFIG_NAME, getResources().getString("standard"));			

		// The standard profile is seeded from the top-level print settings where present, and
		// otherwise from these literal defaults.
		std.put(PRINT_TOP_MARGIN,getSetting(PRINT_TOP_MARGIN, "0"));
		std.put(PRINT_BOTTOM_MARGIN,getSetting(PRINT_BOTTOM_MARGIN, "50"));
		std.put(PRINT_LEFT_MARGIN,getSetting(PRINT_LEFT_MARGIN, "0"));
		std.put(PRINT_RIGHT_MARGIN,getSetting(PRINT_RIGHT_MARGIN, "0"));
		std.put(PRINT_DATELOC_X,getSetting(PRINT_DATELOC_X, "162"));
		std.put(PRINT_DATELOC_Y,getSetting(PRINT_DATELOC_Y, "7"));
		std.put(PRINT_PAYEELOC_X,getSetting(PRINT_PAYEELOC_X, "25"));
		std.put(PRINT_PAYEELOC_Y,getSetting(PRINT_PAYEELOC_Y, "12"));
		std.put(PRINT_MEMOLOC_X,getSetting(PRINT_MEMOLOC_X, "16"));
		std.put(PRINT_MEMOLOC_Y,getSetting(PRINT_MEMOLOC_Y, "26"));
		std.put(PRINT_AMOUNTNUMLOC_X,getSetting(PRINT_AMOUNTNUMLOC_X, "165"));
		std.put(PRINT_AMOUNTNUMLOC_Y,getSetting(PRINT_AMOUNTNUMLOC_Y, "12"));
		std.put(PRINT_AMOUNTTEXTLOC_X,getSetting(PRINT_AMOUNTTEXTLOC_X, "10"));
		std.put(PRINT_AMOUNTTEXTLOC_Y,getSetting(PRINT_AMOUNTTEXTLOC_Y, "15"));
		
		std.put(PRINT_VOUCHERPAYEELOC_X,getSetting(PRINT_VOUCHERPAYEELOC_X, "13"));
		std.put(PRINT_VOUCHERPAYEELOC_Y,getSetting(PRINT_VOUCHERPAYEELOC_Y, "4"));
		std.put(PRINT_VOUCHER_P_A_X,getSetting(PRINT_VOUCHER_P_A_X, "90"));
		std.put(PRINT_VOUCHER_P_A_Y,getSetting(PRINT_VOUCHER_P_A_Y, "25"));
		std.put(PRINT_VOUCHERDATELOC_X,getSetting(PRINT_VOUCHERDATELOC_X, "116"));
		std.put(PRINT_VOUCHERDATELOC_Y,getSetting(PRINT_VOUCHERDATELOC_Y, "4"));
		std.put(PRINT_VOUCHERCATEGORY_X,getSetting(PRINT_VOUCHERCATEGORY_X, "8"));
		std.put(PRINT_VOUCHERCATEGORY_Y,getSetting(PRINT_VOUCHERCATEGORY_Y, "6"));
		std.put(PRINT_VOUCHERAMOUNT1NUM_X,getSetting(PRINT_VOUCHERAMOUNT1NUM_X, "160"));
		std.put(PRINT_VOUCHERAMOUNT1NUM_Y,getSetting(PRINT_VOUCHERAMOUNT1NUM_Y, "6"));
		std.put(PRINT_VOUCHERACCOUNT_X,getSetting(PRINT_VOUCHERACCOUNT_X, "5"));
		std.put(PRINT_VOUCHERACCOUNT_Y,getSetting(PRINT_VOUCHERACCOUNT_Y, "30"));
		std.put(PRINT_VOUCHERMEMO_X,getSetting(PRINT_VOUCHERMEMO_X, "65"));
		std.put(PRINT_VOUCHERMEMO_Y,getSetting(PRINT_VOUCHERMEMO_Y, "30"));
		std.put(PRINT_VOUCHERAMOUNT2NUM_X,getSetting(PRINT_VOUCHERAMOUNT2NUM_X, "160"));
		std.put(PRINT_VOUCHERAMOUNT2NUM_Y,getSetting(PRINT_VOUCHERAMOUNT2NUM_Y, "30"));
		
		sv.addElement(std);
		
		StreamTable stub = new StreamTable();
		stub.put(PRINT_CHECKS_PER_PAGE, "3");
		stub.put(PRINT_CHECK_TYPE, "checks_with_stubs");
		stub.put(PRINT_CONFIG_NAME, getResources().getString("checks_with_stubs"));
		sv.addElement(stub);

		addVoucherCheckSettings(sv);
		// Profile order is standard, checks with stubs, then voucher. The profile methods address
		// profiles by this index.
		prefTable.put(CHECK_PRINTER_CONFIGS, sv);
	}

	/**
	 * Synchronization module settings
	 */
	/**
	 * Returns an array containing the keys to all of the synchronization modules
	 */
	String[] getModuleIDs() {
		Hashtable mods = getModules();
		String[] ret = new String[mods.size()];
		int i=0;
		Enumeration e = mods.keys();
		while(e.hasMoreElements()) {
			// Keys are cast to String, so module ids must be strings. The order follows table
			// enumeration.
			ret[i++] = (String)e.nextElement();
		}
		return ret;
	}

	/**
	 * Returns the settings for a particular synchronization module
	 */
	StreamTable getModuleInfo(String id) {
		StreamTable mods = getModules();
		Object ret = mods.get(id);
		// A missing entry, or one that is not a table, is replaced by an empty table stored under
		// id. Writes to the returned table therefore persist.
		if(ret != null && ret instanceof StreamTable) {
			return (StreamTable)ret;
		}
		StreamTable newModule = new StreamTable();
		mods.put(id, newModule);
		return newModule;
	}

	/**
	 * Gets a table of synchronization modules
	 */
	private StreamTable getModules() {
		// Created and stored on first use, so callers can add modules to the returned table
		// directly.
		Object mods = prefTable.get(GEN_FMODULE_LIST);
		Object ret = null;
		if(mods != null && mods instanceof StreamTable) {
			return (StreamTable)mods;
		}
		StreamTable tbl = new StreamTable();
		prefTable.put(GEN_FMODULE_LIST, tbl);
		return tbl;
	}
	
	/**
	 * Adds a new module to the set of modules
	 */
	void addModule(String id, boolean autoverify) {
		StreamTable mods = getModules();
		if(!mods.containsKey(id)) {
			StreamTable newModule = new StreamTable();
			newModule.put("id", id);
			newModule.put("verify", autoverify);
			mods.put(id, newModule);
		} else {
			// An existing module keeps its other keys; only "id" and "verify" are overwritten. The
			// entry is cast without a check, so it must be a StreamTable.
			StreamTable module = (StreamTable)mods.get(id);
			module.put("id", id);
			module.put("verify", autoverify);
		}
	}
	
	/**
	 * Removes a module from the set of modules
	 */
	void removeModule(String id) {
		Hashtable mods = getModules();
		if(mods.containsKey(id))
			mods.remove(id);
	}
	
	protected void initialize() {
		prefTable = new StreamTable();
		// listeners is created here, before any settings are read, so add and remove work even
		// when reading fails.
		listeners = new Vector();
	}
	
	
	/**
	 * Creates a new set of preferences from the specified
	 * file. If the file cannot be read from, an empty set of preferences
	 * will be created
	 * @param source - file to read settings from
	 */
	public UserPreferences(File source) {
		initialize();
		// Read errors are ignored, so a missing or unreadable file still yields an object whose
		// getters return their defaults. Afterwards the JVM default locale is set from the saved
		// one.
		try {
			readSettings(source);
		} catch(Exception e) {
			// ignore and default to an empty setting entity
		} 
		// now ensure that the default locale gets set
		Locale.setDefault(getLocale());
	}
	
	/**
	 * Creates a new set of preferences from the specified
	 * inputstream. 
	 */
	public UserPreferences(InputStream in) {
		initialize();
		// Read errors are ignored as in the file constructor, and the saved locale then becomes
		// the JVM default.
		try {
			readSettings(in);
		} catch(Exception e) {
			// ignore and default to an empty setting entity
		} 
		// now ensure that the default locale gets set
		Locale.setDefault(getLocale());
	}
	
}

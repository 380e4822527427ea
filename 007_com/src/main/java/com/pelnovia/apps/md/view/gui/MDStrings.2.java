package com.pelnovia.apps.md.view.gui;

/**
 * Each public String field holds one English display text, and its field name serves as the key
 * for that text. The fields are mutable instance fields, so any instance can have its values
 * replaced one by one. Renaming a field changes its key, and every lookup that uses the old name
 * stops finding it.
 */
public class MDStrings
{
	public String edit_them_overwrite_warning = "Note: changing these settings will overwrite your customized theme";
	public String edit_theme = "Customize Theme";
	public String edit_txn = "Edit Transaction";
	public String edit_txn_tag = "Edit Transaction Tag";
	public String edit_txn_tag_msg = "Please enter the new tag name";
	public String edit_txn_tag_prompt = "Transaction Tag";
	public String edit_txn_tags = "Edit Transaction Tags";
	public String edited_txn = "Current Transaction";
	public String edited_txn_description = "Confirm the transaction as it appears in the register.";
	/**
	 * This message names two rules for the list: names must be unique, and blank names are not
	 * allowed.
	 */
	public String editlist_error = "Please ensure all items in the list have unique names before proceeding. Blank names are not allowed.";
	public String editlist_inuse_msg = "The selected item is in use and could not be deleted.";
	/**
	 * The %s is a String.format slot and takes exactly one argument. For example, formatting with
	 * "category" gives "Edit selected category". Any translation must keep exactly one %s, or the
	 * format call will not match its argument.
	 */
	public String editlist_prompt_fmt = "Edit selected %s";
	public String editlist_title = "Edit List";
	public String email = "Email";
	public String email_address = "E-mail Address";
	public String empty_currency_id_msg = "You must enter the currency ID";
	/**
	 * The \n\n breaks the message into two paragraphs. The second paragraph is the warning that a
	 * forgotten pass phrase cannot be recovered.
	 */
	public String encrypt_desc = "To set a master password, select the check box below and enter a pass phrase.  This phrase will be requested when opening the file. Once you set a master password, you will also have the option to save your online banking passwords in your file.\n\nIf you forget your pass phrase, there is no way to decrypt your data! It is not possible to recover a forgotten pass phrase, so please use this feature carefully.";
	public String encrypt_file = "Set Master Password";
	/**
	 * The \n\n separates the explanation from the contact line.
	 */
	public String encrypt_not_available = "Sorry, it is not possible to encrypt your data at this time.  This is probably because the encryption support was not installed along with Pelnovia.\n\nIf this is a problem, please contact support@vendor.example to resolve the issue.";
	/**
	 * Field names ending in ___ hold texts ending in "...". The same pattern appears in
	 * export_data___, find___, graph___ and import_data___.
	 */
	public String encryption___ = "Passwords...";
	public String encryption_error = "Invalid password or other decryption error";
	public String enter_bp_acct_num = "Enter your account number with the payee";
	public String enter_budget_name = "Please enter a new name for this budget";
	public String enter_graph_name = "Please enter a name for this graph";
	public String enter_license_key = "Enter License";
	public String enter_passwd = "Please Enter Your Password";
	public String enter_passwd_desc = "Enter the password to decrypt this file";
	public String enter_rpt_name = "Please enter a name for this report";
	public String err_bad_mod_sig = "Invalid or missing signature on extension";
	public String err_copy_report_clipboard = "Error copying report to clipboard";
	public String err_internal = "Internal Error";
	public String err_save_graph = "Error saving graph";
	public String err_save_report = "Error saving report";
	public String err_unknown = "Unknown Error";
	public String error = "Error";
	/**
	 * The trailing ": " is there because more text is appended after this message. Dropping the
	 * space would run the two parts together.
	 */
	public String error_backing_up_file = "Unable to save backup: ";
	public String error_checking_version = "Error checking version";
	public String error_creating_file = "Sorry, there was a problem creating the file";
	public String error_desc = "Error Description";
	public String error_getting_ext_list = "Error retrieving the extension list";
	public String error_loading_ext_file = "There was an error loading the extension file";
	public String error_loading_module = "Error loading extension";
	public String error_loading_msg = "There was an error loading your data";
	public String error_loading_title = "Error loading data";
	public String error_module_name = "There was an error loading the extension. You may need to rename the MXT file you downloaded to remove any version numbers. Please try again after renaming the file. If you need support, please contact us at support@vendor.example.";
	public String error_opening_file = "There was an error loading your file. Please contact support at support@vendor.example for further assistance.";
	public String error_saving_currency_data = "Error saving currency data";
	public String error_saving_file = "Error saving file";
	public String error_saving_theme = "There was an error saving the theme file";
	public String escrow = "Escrow";
	public String escrow_acct = "Escrow Account";
	public String escrow_pmt = "Escrow Payment";
	public String ex_month = "Exercise Month";
	public String exact_match = "Match transaction dates exactly";
	public String except_type = "Except Type";
	/**
	 * The exchange_ fields are named by short suffix codes. Each field name stays fixed while its
	 * display text may change.
	 */
	public String exchange_as = "Amsterdam Stock Exchange";
	public String exchange_ase = "American Stock Exchange";
	public String exchange_ax = "Australian Stock Exchange";
	public String exchange_ba = "Buenos Aires Stock Exchange";
	public String exchange_bc = "Barcelona Stock Exchange";
	public String exchange_be = "Berlin Stock Exchange";
	public String exchange_bi = "Bilbao Stock Exchange";
	public String exchange_bm = "Bremen Stock Exchange";
	public String exchange_bo = "Bombay Stock Exchange";
	public String exchange_cbt = "Chicago Board of Trade";
	public String exchange_cme = "Chicago Mercantile Exchange";
	public String exchange_co = "Copenhagen Stock Exchange";
	public String exchange_de = "XETRA Stock Exchange";
	public String exchange_du = "Dusseldorf Stock Exchange";
	public String exchange_f = "Frankfurt Stock Exchange";
	public String exchange_ha = "Hanover Stock Exchange";
	public String exchange_hk = "Hong Kong Stock Exchange";
	public String exchange_hm = "Hamburg Stock Exchange";
	public String exchange_jk = "Jakarta Stock Exchange";
	public String exchange_kq = "KOSDAQ";
	public String exchange_ks = "Korea Stock Exchange";
	public String exchange_l = "London Stock Exchange";
	public String exchange_ma = "Madrid Stock Exchange";
	public String exchange_mc = "Madrid SE C.A.T.S.";
	public String exchange_mf = "Madrid Fixed Income Market";
	public String exchange_mi = "Milan Stock Exchange";
	public String exchange_mu = "Munich Stock Exchange";
	public String exchange_mx = "Mexico Stock Exchange";
	public String exchange_nasdaq = "NASDAQ";
	public String exchange_ns = "National Stock Exchange of India";
	public String exchange_nyb = "New York Board of Trade";
	public String exchange_nym = "New York Mercantile Exchange";
	public String exchange_nyse = "New York Stock Exchange";
	public String exchange_nyx = "New York Commodities Exchange";
	public String exchange_nz = "New Zealand Stock Exchange";
	public String exchange_ol = "Oslo Stock Exchange";
	public String exchange_otc = "OTC Bulletin Board Market";
	public String exchange_pa = "Paris Stock Exchange";
	public String exchange_pk = "Pink Sheets";
	public String exchange_sa = "Sao Paolo Stock Exchange";
	public String exchange_sg = "Stuttgart Stock Exchange";
	public String exchange_si = "Singapore Stock Exchange";
	public String exchange_ss = "Shanghai Stock Exchange";
	public String exchange_st = "Stockholm Stock Exchange";
	public String exchange_sw = "Swiss Exchange";
	public String exchange_sz = "Shenzhen Stock Exchange";
	public String exchange_ta = "Tel Aviv Stock Exchange";
	public String exchange_to = "Toronto Stock Exchange";
	public String exchange_tw = "Taiwan Stock Exchange";
	public String exchange_two = "Taiwan OTC Exchange";
	public String exchange_v = "TSX Venture Exchange";
	public String exchange_vi = "Vienna Stock Exchange";
	public String exclude_inactive_accounts = "Exclude inactive accounts";
	public String only_show_active_securities = "Only show active securities";
	public String only_show_active_accounts = "Only show active accounts";
	public String only_show_active_categories = "Only show active categories";
	public String only_show_accts_with_details = "Only show accounts with account details";
	public String only_show_splits_with_warnings = "Only show splits with warnings";
	public String excluded_extension_message = "I'm sorry, the selected extension cannot be loaded into this version of Pelnovia";
	public String existing_account = "Existing Account";
	public String exp_vat_editor = "VAT/GST Settings";
	public String expense_account = "Income/Expenses account ";
	public String expenses_graph = "Expenses Graph";
	public String export_all_accounts = "Export All Accounts";
	public String export_started_message = "Data export started";
	public String export_completed_message = "Your data was exported successfully!";
	public String export_data___ = "Export...";
	public String export_done = "Export completed successfully";
	public String export_format = "Format";
	public String export_qif_header = "Export Data";
	public String exporting_file = "Exporting file";
	public String export_record_key = "key";
	/**
	 * The \n\n sets the closing question apart as its own paragraph, after the description of the
	 * risk.
	 */
	public String ext_bad_sig_warning = "Warning:  The signature on this extension is either invalid or missing.  This means that the extension was not verified by a trusted party, and may have been tampered with.  Continuing to load this extension may cause harm to your computer or your data.\n\nGiven the possible consequences, would you like to continue loading this extension?";
	public String ext_download = "From the Internet";
	public String ext_download_desc = "Select this option if you would like Pelnovia to download a list of available extensions from the Internet.  After choosing this option, you will be provided with a choice of extensions to install.  All extensions that are downloaded from the Internet contain a digital signature that is used to verify the authenticity of the extension.";
	public String ext_downloading = "Downloading...";
	public String ext_file_desc = "Select this option if you have a file that contains an extension.  It is very important that you only install modules that you have  received directly from a trusted source.";
	public String ext_from_file = "From File";
	public String ext_info = "Extension Information";
	public String ext_install = "Install";
	public String ext_installed = "Installed";
	public String ext_name = "Name";
	public String ext_selectdl_desc = "Select an extension below and click the 'Next' button to download the extension.";
	public String ext_selectfile_desc = "Please select the file that contains the extension, and click the 'Next' button to open the extension.";
	public String ext_src = "Source";
	public String ext_uninstall = "Remove";
	public String ext_upgrade = "Update";
	public String external_files = "Other Files";
	public String face_value = "Face Value";
	public String fc_location = "Choose Folder";
	public String february = "February";
	public String fewer_fields = "Fewer Fields";
	public String fi = "Financial Institution";
	public String fi_acct_assoc_error = "Pelnovia was unable to determine which account was associated with downloaded information";
	public String fi_refresh_err = "Unable to refresh online service information";
	public String field_delimiter = "Field Delimiter";
	public String field_exp = "Please select the fields that are in the text file.  The specified fields will be extracted, in order, from each line of the file that you are importing.";
	public String fifo = "FIFO";
	public String file = "File";
	public String file_exists_q = "File exists.  Overwrite it?";
	public String file_not_found = "Pelnovia was unable to find the file";
	public String file_read_error = "Error reading file";
	public String file_was_downloaded = "File was downloaded";
	public String filter_by_tag = "Filter by Tag";
	public String filter_show_inactive = "Only Show Inactive";
	public String filter_show_active = "Only Show Active";
	public String filter_show_zero_bal = "Only Show Zero Balance";
	public String filter_show_nonzero_bal = "Only Show Non-Zero Balance";
	public String filter_show_all = "Show All";
	public String find___ = "Find...";
	public String findAnd_text = "And";
	/**
	 * This value is one character used as a keyboard mnemonic, so it must stay a single character.
	 */
	public String findCategoriesSelect_mnemonic = "S";
	public String findExact_text = "Exact";
	public String findOr_text = "Or";
	public String find_again = "Find Again";
	public String find_txn = "Find Transaction...";
	public String finding_syncable_files = "Finding syncable files...";
	public String finish = "Finish";
	public String fiscal_year_start = "Fiscal Year Start";
	public String fiscal_year_to_date = "Fiscal Year to date";
	public String folder_sync_instructions = "Sync using a folder that you specify that is shared across computers or devices";
	public String font = "Font";
	public String numeric_font = "Numeric Font";
	public String print_font = "Printing Font";
	public String font_size = "Font Size";
	public String foreign_amount = "Foreign Amount";
	public String foreign_amt = "Foreign Amt";
	public String format_commadel = "Comma Delimited (CSV)";
	/**
	 * The _with_bom variants sit beside the plain formats at 188 and 195, each under its own key.
	 * Both entries of each pair are distinct choices, so neither can replace the other.
	 */
	public String format_commadel_with_bom = "Comma Delimited (CSV, Encoded for Excel)";
	public String format_html = "HTML";
	public String format_md2008 = "Pelnovia 2008";
	public String format_md2010 = "Pelnovia 2010";
	public String format_qif = "QIF";
	public String format_raw_json = "Raw JSON";
	public String format_tabdel = "Tab Delimited";
	public String format_tabdel_with_bom = "Tab Delimited (Encoded for Excel)";
	public String format_xml = "Pelnovia XML";
	public String forward = "Forward";
	public String found_syncable_files = "Select a synced document to open";
	/**
	 * This is the short weekday form, so it should stay a few letters long to fit where the short
	 * form is used.
	 */
	public String fri_s = "Fri";
	public String from_acct = "From";
	public String from_currency = "From Currency";
	public String from_file = "From File";
	public String from_ofx_file = "From OFX File";
	public String from_qif_file = "From QIF File";
	public String from_txn_primacct = "From Account";
	public String full_account_path = "Full Account Path";
	public String fund_name = "Fund Name";
	public String gen_graph = "Generate Graph";
	public String gen_graph_error = "Error generating graph.";
	public String gen_graph_report = "Generate";
	public String gen_report = "Generate Report";
	public String gen_report_error = "Error generating report.";
	public String general_error_msg = "I'm sorry, an error occurred";
	public String generating = "Generating";
	public String generic_confirm = "Are you sure?";
	public String generic_error_message = "An unexpected error occurred";
	public String get_info = "Get Info For";
	public String getting_started_win_title = "Getting Started with Pelnovia";
	/**
	 * This message states that an exchange rate of zero is refused.
	 */
	public String got_zero_rate = "The exchange rate must be non-zero";
	public String gov_bond = "Government";
	public String graph = "Graph";
	public String graph___ = "Graph...";
	public String graph_dot__expenses = "Payments from This Account";
	public String graph_dot__incomes = "Deposits to This Account";
	public String graph_account = "Account";
	public String graph_account_balance = "Account Balance";
	public String graph_asset_alloc = "Asset Allocation";
	/**
	 * Like the Max, Median and Min labels, this ends in ": " because the value is placed straight
	 * after it. For example, "Average: " followed by 12.50 reads "Average: 12.50".
	 */
	public String graph_avg = "Average: ";
	public String graph_bar = "Bar Graph";
	public String graph_begindate = "Start Date";
	public String graph_currency = "Currency History";
	public String graph_detailed_key = "Detailed Key";
	public String graph_dimension_3 = "3D Graphs";
	public String graph_done = "Done";
	public String graph_enddate = "End Date";
	public String graph_expenses = "Expenses";
	public String graph_explast30days = "Expenses: Last 30 Days";
	public String graph_explast365days = "Expenses: Last 365 Days";
	public String graph_explastyear = "Expenses: Last Year";
	public String graph_explastmonth = "Expenses: Last Month";
	public String graph_expnext30days = "Expenses: Next 30 Days";
	public String graph_expnextmonth = "Expenses: Next Month";
	public String graph_expthismonth = "Expenses: This Month";
	public String graph_expthisyear = "Expenses: This Year";
	public String graph_expthisfiscalyear = "Expenses: This Fiscal Year";
	public String graph_explastfiscalyear = "Expenses: Last Fiscal Year";
	public String graph_txns_limited = "\u2026only the most recent {num} transactions shown";
	public String graph_groupby = "Group By";
	public String graph_groupby_day = "Group By Day";
	public String graph_groupby_month = "Group By Month";
	public String graph_groupby_none = "No Grouping";
	public String graph_groupby_quarter = "Group By Quarter";
	public String graph_groupby_week = "Group By Week";
	public String graph_groupby_year = "Group By Year";
	public String graph_groupby_fquarter = "Group By Fiscal Quarter";
	public String graph_groupby_fyear = "Group By Fiscal Year";
	public String graph_inclast30days = "Income: Last 30 Days";
	public String graph_inclast365days = "Income: Last 365 Days";
	public String graph_inclastyear = "Income: Last Year";
	public String graph_inclastmonth = "Income: Last Month";
	public String graph_income = "Income";
	public String graph_income_expenses = "Income and Expenses";
	public String graph_incthismonth = "Income: This Month";
	public String graph_incthisyear = "Income: This Year";
	public String graph_incthisfiscalyear = "Income: This Fiscal Year";
	public String graph_inclastfiscalyear = "Income: Last Fiscal Year";
	public String graph_incnextmonth = "Income: Next Month";
	public String graph_incnext30days = "Income: Next 30 Days";
	public String graph_line = "Line Graph";
	public String graph_max = "Max: ";
	public String graph_med = "Median: ";
	public String graph_memorize = "Memorize";
	public String graph_memorize_title = "Memorize Graph";
	public String graph_min = "Min: ";
	public String graph_name = "Store this graph as...";
	public String graph_net_worth = "Net Worth";
	public String graph_pie = "Pie Graph";
	public String graph_print = "Print";
	public String graph_relative_to_currency = "Relative to";
	public String graph_save = "Save";
	public String graph_security_performance = "Security Performance";
	public String graph_sel_expenses = "Show Expenses";
	public String graph_sel_incomes = "Show Income";
	public String graph_show_noncleared = "Include Non-Cleared Transactions";
	/**
	 * This matches graph_expenses in text but is a separate key, and either can change without
	 * affecting the other.
	 */
	public String graph_top_expenses = "Expenses";
	/**
	 * This text matches graph_top_incomes___ but is a separate field, so each can be reworded
	 * alone. Editing one does not change the other.
	 */
	public String graph_top_expenses___ = "Show Top";
	public String graph_top_incomes = "Income";
	public String graph_top_incomes___ = "Show Top";
	public String graph_type = "Graph Type";
	public String graph_update = "Update Graph";
	public String graph_win_title = "Graph Account";
	public String graphs = "Graphs";
	public String graphs_and_reports = "Graphs and Reports";
	/**
	 * Like hueLabel below, this is a one-letter label, which keeps the field narrow next to its
	 * value.
	 */
	public String grnLabel = "G";
	public String have_most_recent_version = "Your copy of Pelnovia is up-to-date!";
	public String heavy_lot_panel = "Match Lots";
	public String help = "Help";
	public String help_contents = "Help Contents";
	/**
	 * This is a resource path, not display text. The leading slash makes a Class.getResource style
	 * lookup start at the classpath root, and the trailing slash lets a file name be appended
	 * directly. Changing the path changes where help pages are looked up, not what the user reads.
	 */
	public String help_dir = "/com/pelnovia/apps/md/view/resources/help/us_en/";
	public String help_reg = "Register Pelnovia";
	public String help_support_site = "Online Support";
	public String help_userguide = "Pelnovia User Guide";
	public String help_win_title = "Pelnovia Help";
	public String hidden_panels = "Hidden Panels";
	public String hideBudgetItemPrompt = "Hide items not defined in the current budget";
	public String hide_on_hp = "Hide on summary page (if balance is zero)";
	public String hide = "Hide";
	public String hide_source_list = "Hide Sidebar";
	public String high_contrast_setting = "Increase Color Contrast";
	public String hint = "Hint";
	public String home = "Summary";
	public String home_asset_balances = "Assets";
	public String home_balances = "Account Balances";
	public String home_bank_balances = "Bank Accounts";
	public String home_calendar = "Reminder Calendar";
	public String home_cc_balances = "Credit Cards";
	public String home_exchangerates = "Exchange Rates";
	public String home_invst_balances = "Investment Accounts";
	public String home_liability_balances = "Liabilities";
	public String home_loan_balances = "Loans";
	public String home_stocksprices = "Stock Prices";
	public String home_versions = "Extensions/Version Information";
	public String home_view_config_desc = "To customize the starting screen, add items from the list of available components to the left or right column below.  To view items in a single column, put all of the items in either the left or right side.";
	public String https_not_available = "HTTPS support not available!  HTTPS is only available when using Java version 1.2 or greater.";
	/**
	 * This is a one-letter label, matching grnLabel above.
	 */
	public String hueLabel = "H";
	public String icloud = "iCloud";
	public String ignore = "Ignore";
	public String ignore_acct_spec_nw_incl_setting = "Include All Accounts (Ignoring Net Worth Exclusion)";
	public String only_show_investments_owned_transacted_during_period = "Only show investments owned or transacted during period";
	public String include_acct_nw_calcs = "Include in net worth";
	public String include_debt_negative_balances = "Include debt / negative balances";
	public String infinity_symbol = "\u221e";
	public String invalid_gain_result = "Invalid Capital Gain result";
	/**
	 * The leading underscore is needed because import is a reserved word in Java and cannot be a
	 * field name by itself.
	 */
	public String _import = "Import";
	public String import_accts_only = "Import Account Info Only";
	public String import_backup = "Restore from Backup...";
	/**
	 * This text has no slot. If it ever passes through java.text.MessageFormat, the single quotes
	 * around | are escape marks, and the user would see a bare | instead.
	 */
	public String import_csv_error_columns = "Not enough columns: file must be delimited by comma, tab or '|'";
	public String import_csv_error_nodata = "No data found in file.";
	/**
	 * {0} is a numbered slot in MessageFormat style. With a count of 42 the text reads "Ready to
	 * import, potential item count found in file: 42".
	 */
	public String import_csv_ready_fmt = "Ready to import, potential item count found in file: {0}";
	public String import_data___ = "Import...";
	public String import_download_desc = "Select this box only if the imported file was downloaded (ie not exported from another app)";
	/**
	 * This text has two named tokens, {filename} and {error}, and both must survive any rewording.
	 * The quotes around {filename} are part of the visible text. If the text is ever run through
	 * java.text.MessageFormat, those single quotes would be treated as escapes instead.
	 */
	public String import_error_msg = "There was an error importing the file '{filename}': {error}";
	public String import_mixed_file_types = "Cannot import different types of file together";
	public String import_or_attach_files = "The file(s) you have provided can be imported into Pelnovia or attached to the transaction. Which would you prefer?";
	public String attach = "Attach";
	public String import_from_download = "From a Downloaded File";
	public String import_from_program = "From Another Program";
	public String import_from_qem = "Import from QEM...";
	public String import_from_qem_desc = "Import your data directly from Quicken Essentials for Mac";
	public String import_from_qem_expl = "Click this button to import your data directly from the Quicken Essentials for Mac file selected below";
	public String import_from_qem_title = "Import From Quicken Essentials";
	public String import_from_txns = "Import From Transactions";
	/**
	 * Because the text starts with <html>, Swing components render it as HTML, so the <ul>, <li>
	 * and <br/> tags become a bulleted list rather than showing as raw text. Removing the opening
	 * <html> would make every tag visible. The quoted '|' and '.' carry the same MessageFormat
	 * caution as the text at 338.
	 */
	public String import_hist_desc = "<html>Importing from a file uses the Yahoo! historical quotes spreadsheet file format as a template, but is flexible. <ul><li>Columns can be comma-, tab- or '|'-delimited<li>If a header line exists, the importer looks for these column names to determine column order:<br/>'Date', 'High', 'Low', 'Close' and 'Volume'<li>If no header line the importer assumes the columns are in this order:<br/>Date, Open, High, Low, Close, Volume, Adj Close<li>Date and Close columns are required<li>If columns are comma delimited, use of '.' as the decimal point is required</html>";
	public String import_hist_from_file = "Import From File";
	public String import_hist_from_txns_desc = "Derive the date and price from transactions associated with the security";
	public String import_into_acct = "Import To";
	public String import_multiple_settings_desc = "Pelnovia has analyzed your file and selected some default settings. You may change the type or currency of any new accounts.";
	public String import_no_file = "Choose a file with the price history to import";
	public String import_ofc_header = "Import OFC File";
	public String import_ofx_header = "Import OFX File";
	/**
	 * {0} is the number skipped and {1} the total, so the order matters. With 3 and 120 the text
	 * reads "The import was successful, but 3 of 120 items were skipped due to errors." A
	 * translation may reorder the words but must keep both indexes.
	 */
	public String import_partial_fmt = "The import was successful, but {0} of {1} items were skipped due to errors.";
}

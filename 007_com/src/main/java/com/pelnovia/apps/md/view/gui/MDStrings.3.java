package com.pelnovia.apps.md.view.gui;

/**
 * Holds default English UI text as public, non-final instance fields. Every instance starts with
 * these values, and any code holding an instance can replace one. Field names are part of the
 * public surface, so renaming one breaks every reference to it. Changing a value alters the text
 * users see, or, for the resource paths further down, what gets loaded.
 */
public class MDStrings
{
  public              String              import_price_hist = "Import Price History";

  /**
   * Long values are built from pieces joined with +. Each piece that continues a sentence ends
   * with a space so the joined text keeps its word gaps; here "to " runs on into "import.".
   */
  public              String              import_price_hist_error =
    "An error occurred while importing the data. One or more items failed to " +
    "import.";

  public              String              import_qif_header = "Import QIF File";

  public              String              import_single_acct_desc =
    "Pelnovia has analyzed your file and selected some default settings. " +
    "Please select the correct destination account in the list below. You " +
    "may also change the type or currency of any new accounts.";

  public              String              import_status_merging = "Merging data";
  public              String              import_status_prescanning = "Analyzing data";
  public              String              import_status_reading = "Importing data";
  /**
   * {0} is a positional placeholder in the java.text.MessageFormat style, unlike the named tokens
   * such as {count} or {date} used elsewhere in this class. Keep the token exactly as spelled when
   * rewording. If this text goes through MessageFormat, any apostrophe added to it has to be
   * doubled, since MessageFormat treats a single quote as the start of quoted text.
   */
  public              String              import_success_fmt = "Successfully imported {0} items.";

  /**
   * This token uses double braces, unlike the single-brace tokens elsewhere in this class. Keep
   * both braces on each side as written.
   */
  public              String              importing_data = "Importing from {{data_src}}";
  public              String              in_window = "In Window";
  public              String              inbox = "Inbox";
  public              String              include_non_src_xfers = "Show transfers to or from non-source accounts";

  public              String              include_category_reclass = "Show category reclassifications";
  public              String              include_category_reclass_tip = "Allows income/expense category to category transactions (reclassifications) to show";
  public              String              include_security_activity = "Show security shareholding activity (investment activity)";
  public              String              include_security_activity_tip = "Allows security account activity that changes shareholding quantity to appear as transfers to/from investment accounts";
  public              String              include_realized_gains = "Show realized capital gains / losses";

  public              String              inc_liabilities = "Include liability/loan accounts";
  public              String              inc_sec_bal = "Include security balances";
  public              String              show_sec_bal = "Show security balances";
  public              String              show_sec_bal_tip = "When selected, individual security balances will be shown; When not selected, security balances will be rolled up into the investment account row";
  public              String              inc_subaccts = "Include Subaccounts";
  public              String              including_subaccts = "Including Subaccounts";
  public              String              incl_items = "Included Items";
  public              String              include_reconciling = "Include transactions marked as reconciling";
  public              String              incomeAsMax_text = "Show income bar limit as maximum";
  public              String              income_acct = "Income Account";
  public              String              increase = "Increase";
  public              String              index = "Index";
  public              String              info = "Info";
  public              String              information = "Information";
  public              String              init_srng___ = "Initializing Security...";
  public              String              initial_liability = "Initial Liability";
  public              String              initial_sync_msg = "Performing initial sync.  This may take a while...";
  public              String              initial_value = "Initial Value";
  /**
   * Despite the general field name, the text refers only to the Number of Payments field.
   */
  public              String              input_error = "Invalid entry for Number of Payments.";
  public              String              insert_dec = "Auto-Insert Decimal Points";
  public              String              install_extension = "Install Extension";
  public              String              install_extension_from_script_q = "The script contained an extension.  Would you like to install it?";
  public              String              installed_extensions = "Installed";
  public              String              int_acct = "Interest Category";
  public              String              int_inc = "Interest Income";
  public              String              int_rem = "Interest Remaining";
  public              String              interest = "Interest";
  public              String              internal_files = "Files";

  public              String              invalid_checknum = "Error: Invalid first check number";
  public              String              invalid_key = "The license key that you entered is incorrect.  Please try again.";
  public              String              invalid_ofx = "Invalid OFX Format";
  public              String              invalid_olb_signon_msg = "The given customer ID or PIN is not valid.  For more information, contact your financial institution.";
  public              String              invst_cash_balance = "Cash Balance";
  public              String              invst_port_val = "Portfolio Value";
  public              String              invst_unrealised_gains = "Unrealized Gains";
  public              String              invst_unrealised_gains_start = "Unrealized Gains (start)";
  public              String              invst_unrealised_gains_end = "Unrealized Gains (end)";
  public              String              invst_unrealised_gains_delta = "Unrealized Gains \u0394";
  /**
   * Short and long transaction type names pair by numeric suffix: invst_txntype_N goes with
   * invst_txntypel_N, for N from 0 to 11. The entries are listed in text order, so 10 and 11 sit
   * right after 1. Adding a type means adding an entry to both lists under the same number so the
   * pairs stay matched.
   */
  public              String              invst_txntype_0 = "Buy";
  public              String              invst_txntype_1 = "Sell";
  public              String              invst_txntype_10 = "MiscExp";
  public              String              invst_txntype_11 = "DivReinvest";
  public              String              invst_txntype_2 = "BuyXfr";
  public              String              invst_txntype_3 = "SellXfr";
  public              String              invst_txntype_4 = "Xfr";
  public              String              invst_txntype_5 = "Div";
  public              String              invst_txntype_6 = "Short";
  public              String              invst_txntype_7 = "Cover";
  public              String              invst_txntype_8 = "DivXfr";
  public              String              invst_txntype_9 = "MiscInc";
  public              String              invst_txntype_unreal = "Unrealized";
  /**
   * These long descriptions match the short names above by suffix. For example, invst_txntypel_11
   * describes invst_txntype_11 ("DivReinvest") and invst_txntypel_2 describes invst_txntype_2
   * ("BuyXfr").
   */
  public              String              invst_txntypel_0 = "Buy shares";
  public              String              invst_txntypel_1 = "Sell shares";
  public              String              invst_txntypel_10 = "Miscellaneous expense for a security";
  public              String              invst_txntypel_11 = "Dividend income with funds used to purchase more shares";
  public              String              invst_txntypel_2 = "Buy shares with funds from another account";
  public              String              invst_txntypel_3 = "Sell shares and put resulting funds into another account";
  public              String              invst_txntypel_4 = "Transfer funds to/from another account";
  public              String              invst_txntypel_5 = "Dividend";
  public              String              invst_txntypel_6 = "Short Sell";
  public              String              invst_txntypel_7 = "Cover a previous short sale (buy)";
  public              String              invst_txntypel_8 = "Dividend with funds going to another account";
  public              String              invst_txntypel_9 = "Miscellaneous income for a security";
  public              String              invst_unsprtd_txn = "This transaction type is not either not supported or editable";

  public              String              is_child_of = "is Child of";
  public              String              is_reg_desc = "This copy of Pelnovia is registered.  Thank you for your support!";

  public              String              item_exists_q = "Memorized item exists.  Overwrite it?";
  public              String              january = "January";
  public              String              java_laf = "Java (Metal)";
  public              String              java_loc = "JVM Location";

  public              String              java_vendor = "Java Vendor";
  public              String              java_version = "Java Version";
  public              String              july = "July";
  public              String              june = "June";
  public              String              jump_selection = "Jump to Selection";

  public              String              keep_reminders_in_archive = "Keep reminders in archive";
  /**
   * The value ends with \n, so text appended after it begins on a new line wherever newlines are
   * honored. Each joined piece keeps a trailing space so words don't run together.
   */
  public              String              key_desc = "If you have already purchased a license for Pelnovia, please " +
                                           "enter your registration code below.  If you have not purchased a license, " +
                                           "please do so by visiting the following URL with a web browser.\n";
  public              String              key_title = "Register Pelnovia";

  public              String              labelColon = ":";

  public              String              last_12_months = "Last 12 months";
  /**
   * The field name suggests one day, but the text covers two: yesterday and today.
   */
  public              String              last_1_day = "Yesterday & Today";
  public              String              last_30_days = "Last 30 Days";

  // Date Ranges
  public              String              dr_yesterday = "Yesterday";
  public              String              dr_today = "Today";
  public              String              dr_next_month = "Next Month";
  public              String              dr_last_60_days = "Last 60 Days";
  public              String              dr_last_90_days = "Last 90 Days";
  public              String              dr_last_120_days = "Last 120 Days";
  public              String              dr_last_180_days = "Last 180 Days";
  public              String              dr_last_two_years = "Last 2 Years";
  public              String              dr_last_three_years = "Last 3 Years";
  public              String              dr_last_five_years = "Last 5 Years";
  public              String              dr_last_ten_years = "Last 10 Years";
  public              String              dr_last_two_fiscal_years = "Last 2 Fiscal Years";
  public              String              dr_last_three_fiscal_years = "Last 3 Fiscal Years";
  public              String              dr_last_five_fiscal_years = "Last 5 Fiscal Years";
  public              String              dr_last_18_months = "Last 18 Months";
  public              String              dr_last_24_months = "Last 24 Months";

  public              String              last_365_days = "Last 365 Days";
  public              String              last_fiscal_year = "Last Fiscal Year";
  public              String              last_fiscal_quarter = "Last Fiscal Quarter";
  public              String              last_month = "Last month";
  public              String              last_quarter = "Last quarter";
  public              String              last_week = "Last week";
  /**
   * {x} takes the day count; with 45 the text reads "Last 45 Days".
   */
  public              String              last_x_days = "Last {x} Days";
  public              String              last_year = "Last year";
  public              String              least_gain = "Minimize Gains";
  public              String              left_panels = "Left Panels";
  public              String              license = "License";
  public              String              license_agree = "License Agreement";
  public              String              license_key = "License Key";
  public              String              limits_text = "Limits";
  public              String              list_name = "List Name";
  public              String              loading___ = "Loading Pelnovia...";
  public              String              loading_file = "Loading File";
  public              String              loan_amt = "Loan Amount";
  public              String              loan_principal = "Principal";
  public              String              loan_pts = "Loan Points";
  public              String              loan_rate = "Rate";
  public              String              loan_reminder = "Loan Reminder";
  public              String              loan_term_yrs = "Loan Term (in Years)";
  public              String              loan_tfr = "Loan Transfer";
  public              String              local = "Local";
  public              String              locale = "Locale";
  public              String              login = "Login";
  public              String              look_and_feel = "Look and Feel";
  public              String              lot_average_flag = "Lot/Avg";
  public              String              lot_match = "Lot Matching";
  public              String              lumLabel = "L";
  public              String              make_duplicate = "Duplicate";
  public              String              manage_extensions = "Manage Extensions...";
  public              String              march = "March";
  public              String              mark_confirmed_txns_cleared = "Mark Transactions as Cleared When Confirmed";
  public              String              mark_txns_as_confirmed = "Mark transactions as confirmed";
  public              String              mark_txns_cleared_q = "Are you sure that you want to mark the selected transactions as cleared?";
  public              String              mark_txns_reconciling_q = "Are you sure that you want to mark the selected transactions as reconciling?";
  public              String              mark_txns_uncleared_q = "Are you sure that you want to mark the selected transactions as uncleared?";
  public              String              match_lots = "Enter the shares sold in the Shares Allocated column.";
  public              String              match_lots2 = "Match the shares sold with the unallocated buys, by selecting each sell transaction and then entering the desired number of shares into the Shares Allocated column.";
  public              String              match_txns = "Match Transactions";
  /**
   * For two entries the shown word differs from the field name: duplicate shows SAME and similar
   * shows CATEGORIZE. Refer to these entries by field name, not by their text.
   */
  public              String              match_type_correction = "CORRECTION";
  public              String              match_type_delete = "DELETE";
  public              String              match_type_duplicate = "SAME";
  public              String              match_type_merge = "MERGE";
  public              String              match_type_orig = "ORIGINAL";
  public              String              match_type_revert = "REVERT";
  public              String              match_type_similar = "CATEGORIZE";
  public              String              maturity_date = "Maturity Date";
  public              String              may = "May";
  public              String              md_files = "Pelnovia Files";
  public              String              memo = "Memo";
  public              String              memorize_txn = "Create Reminder from Transaction";
  public              String              memorized_graphs = "Memorized Graphs";
  public              String              memorized_reports = "Memorized Reports";
  public              String              merge_txn = "Merge";
  public              String              migrate_file_continue = "Convert and Import";
  public              String              migrate_file_continue_external = "Convert Only";
  public              String              migrate_file_internal_desc = "The file you selected will be added to your Pelnovia library and converted to the new format.  The original file will be moved to the Pelnovia backup folder.";

  public              String              minimize_window = "Minimize";
  public              String              misc = "Misc";
  public              String              misc_error = "I'm sorry, an error occurred.  The details of this error are " +
                                           "below.";
  public              String              misc_exp = "Misc. Investment Expense";
  public              String              misc_inc = "Misc. Investment Income";
  public              String              missing_field = "A required field is missing.  Please fill in all required fields.";
  public              String              missing_r_desc = "Please enter a description for this reminder.";
  public              String              missing_r_desc_title = "Missing Description";
  public              String              mixed_interval_budget = "Mixed Intervals (old style)";
  public              String              mixed_cost_basis = "Mixed cost basis";
  public              String              mon_s = "Mon";

  public              String              devcon = "Developer Console";
  public              String              month = "Month";
  public              String              month_to_date = "Month to date";
  public              String              monthly_pmt = "Payment Amount";
  public              String              more = "more";
  public              String              more___ = "more...";
  public              String              more_fields = "More Fields";
  public              String              motif_laf = "Motif";
  public              String              moveDown = "Move Down";
  public              String              moveUp = "Move Up";
  public              String              move_file_from_dropbox = "Move to Local Folder";
  public              String              move_file_from_dropbox_msg = "Your file seems to be in a shared folder. We strongly recommend moving your file to this computer and using Pelnovia's built-in syncing to share across computers and devices.";
  public              String              move_internal_storage_failed = "There was an error importing the file, please try again.";
  /**
   * Swing renders text that begins with <html> as HTML, which is why the line breaks here are <br>
   * tags. A plain \n in this value would not start a new line, and without the opening tag the
   * tags would show literally.
   */
  public              String              move_internal_storage_message = "<html>You have selected a file to add to your Pelnovia Library.<br>The original file will be moved into the Pelnovia Archive folder.<br><br>Would you like to continue?</html>";
  public              String              move_internal_storage_title = "Convert and Import File";

  public              String              move_left_item = "<- Move Left";
  public              String              move_right_item = "Move Right ->";
  public              String              move_txn = "Move To Other Account";
  public              String              msg_from = "From";
  public              String              msg_subj = "Subject";
  public              String              msg_to = "To";
  public              String              multiple_selections = "Multiple Selections";
  public              String              multiple_selections_description = "Confirms all selected transactions in the state they were in as downloaded";
  public              String              multiple_txns_selected = "- Multiple Transactions Selected -";

  public              String              multiplier = "Multiplier";
  public              String              mun_bond = "Municipal";
  public              String              mutualSubType_US = "U.S. Stocks";
  public              String              mutualSubType_balanced = "Balanced / Targeted";
  public              String              mutualSubType_bond = "Bond";
  public              String              mutualSubType_etf = "Exchange Traded Fund";
  public              String              mutualSubType_intl = "International Stocks";
  public              String              mutualSubType_money = "Money Market";

  public              String              n_total = "Net Total";
  /**
   * {count} comes before a fixed plural phrase. With 3 the text reads "3 Unconfirmed
   * Transactions", but with 1 it still reads "1 Unconfirmed Transactions".
   */
  public              String              n_unconfirmed_txns = "{count} Unconfirmed Transactions";
  public              String              name = "Name";
  public              String              nasdaq = "NASDAQ";
  public              String              net_worth = "Net Worth";
  public              String              netsync = "Download Information";
  public              String              netsync_at_startup = "Download Exchange Rates at Startup";
  public              String              netsync_wait = "Downloading exchange rates";
  public              String              network_error = "There was an error communicating with the server.  " +
                                           "This could be the result of a network problem, or the server may be " +
                                           "offline or not responding.  Please try the operation again later.";

  /**
   * The leading underscore is needed because new is a Java keyword and cannot be used as a field
   * name. The shown text is plain "New".
   */
  public              String              _new = "New";
  public              String              new___ = "New...";
  /**
   * new_account_name below holds the same text. The two fields are separate, so changing one
   * leaves the other as it is.
   */
  public              String              new_account = "New Account";
  public              String              new_account_book = "New Account Set";
  public              String              new_account_name = "New Account";
  /**
   * The embedded \n only breaks the line where the displaying component honors newlines. A String
   * message in a JOptionPane is split on it, but a plain JLabel shows it on one line.
   */
  public              String              new_account_url_text = "Enter the web address you use to download OFX/QFX/QIF files for this account.\nThis information will be stored in the settings for this account.";
  public              String              new_account_url_title = "Enter Website";
  public              String              new_acct___ = "New Account...";
  public              String              new_basic_reminder_on_date = "Create General Reminder on {date}";
  public              String              new_bond_win = "New Bond";
  public              String              new_budget = "New Budget";
  /**
   * new_category_name below holds the same text. The two fields are separate, so changing one
   * leaves the other as it is.
   */
  public              String              new_category = "New Category";
  public              String              new_category_name = "New Category";
  public              String              new_cd_win = "New CD";
  public              String              new_check_tag = "New Check Tag";
  public              String              new_currency_win_title = "New Currency";
  public              String              new_fi = "New Connection";
  /**
   * These two values are classpath resource paths, not display text, so rewording or translating
   * them changes what is loaded. The leading slash makes them absolute when passed to
   * Class.getResource or getResourceAsStream. They pair by their trailing digit with
   * new_file_type0/1 and new_file_desc0/1.
   */
  public              String              new_file_contents0 = "/com/pelnovia/apps/md/view/resources/default_home.accts";
  public              String              new_file_contents1 = "/com/pelnovia/apps/md/view/resources/default_basic_home.accts";
  public              String              new_file_currency = "Primary Currency";
  public              String              new_file_desc = "Description";
  /**
   * This description pairs with new_file_type0 and new_file_contents0 by its trailing digit. The
   * entries ending in 1 form the second pair, so reordering or adding templates means keeping all
   * three digits aligned.
   */
  public              String              new_file_desc0 = "(Recommended)  This template contains one checking account and most common income and expense categories.";
  public              String              new_file_desc1 = "This template has a minimal set of categories, which is useful if you're importing data from another app, or if you'd just like to keep things simple.";
  public              String              new_file_from_import = "Import File...";
  public              String              new_file_from_import_expl =
                                          "Click this button to create a new set of accounts by importing a " +
                                          "Pelnovia supported file.";
  public              String              new_file_header = "Create a New File";
  public              String              new_file_inv_acct_name = "Invalid account name";
  public              String              new_file_inv_acct_type = "Invalid account type";
  public              String              new_file_inv_curr_type = "Invalid currency type";
  public              String              new_file_location = "File Location";
  public              String              new_file_type = "File Type";
  public              String              new_file_type0 = "Standard Account Set";
  public              String              new_file_type1 = "Minimal Account Set";
  public              String              new_file_win_title = "New File";
  public              String              new_invest_txn_win = "New Investment Transaction";
  public              String              new_manual_fi = "Advanced Setup";
  public              String              new_msg = "New Message";
  public              String              new_mutual_win = "New Mutual Fund";
  public              String              new_payee = "Create Payee";
  public              String              new_payee_title = "Create New Payee";
  public              String              new_script = "New Script";
  public              String              new_script_title = "Save New Script File";
  public              String              new_sec_win = "New Security";
  public              String              new_split = "New Split";
  public              String              new_stock_win = "New Stock";
  public              String              new_transaction = "New Transaction";
  public              String              new_transaction_on_record = "Auto-create New Transactions";
  public              String              new_txn_reminder_on_date = "Create Transaction Reminder on {date}";
  public              String              new_version = "New version available!";
  public              String              new_watch_list_win = "New Watch List";
  public              String              newextavail = "There are some new extensions available:";
  public              String              next = "Next";
  public              String              next_check_num = "Next Check #";
  public              String              no = "No";
  public              String              noBudget = "Not in budget";
  public              String              noCategory = "Invalid Category";
  public              String              noEndDate = "No End Date";
  public              String              no_bdgt_selected = "No Budget Selected";
  public              String              no_investment_cash_found = "No investment cash found...";
  public              String              no_security_accounts_found = "No security accounts found...";
  public              String              no_checks_to_print = "No checks need to be printed";
  public              String              no_dldr_for_currtype =
                                          "Sorry, no downloaders are currently available for " +
                                          "this item";
  public              String              no_emails =
                                          "No, I do not want to receive any e-mail.";
  public              String              no_fields_err = "Please select at least one field to import";
  public              String              no_file_opened_error = "You do not have a file open";
  public              String              no_files_selected = "No Files Selected";
  public              String              no_folder_selected = "No Folder Selected";

  public              String              no_new_online_txns = "Your account is currently up to date";
  /**
   * The \n marks are placed mid-sentence to set where lines break. Rewording the text means moving
   * them too, or the lines will break unevenly.
   */
  public              String              no_online_banking_test = "Sorry, online banking has been disabled in \nthis " +
                                                               "version of Pelnovia.  Please visit \n" +
                                                               "https://www.vendor.example for information on when \nonline banking will be " +
                                                               "available";
  public              String              no_sec_selected_err = "You must first add a security";
  public              String              no_security_q =
                                          "No securities are associated with this account.  Would " +
                                          "you like to add one now?";
  public              String              no_sells = "There are no stock sales to be matched.";
  public              String              no_shares_date = "There were no shares in this account prior to this " +
                                           "sell date.  Please check the date of this transaction.";
  public              String              no_syncable_files_found = "No synced documents were found";
  public              String              no_txns = "There are no transactions for this account.";
  public              String              no_txns_selected = "No transactions are selected";

  public              String              all = "All";
  public              String              none = "None";
  public              String              none_of_the_above = "None of the above";

  public              String              notes = "Notes";
  public              String              nothing_to_download_msg = "There are no accounts to be downloaded";
  public              String              nothing_to_graph = "There is nothing to graph!";
  public              String              nothing_to_print = "There is nothing to print.";
  public              String              nothing_to_report = "There is nothing to report!";
  public              String              nothing_to_graph_report_not_available = "Report/Graph not available in this version of Pelnovia!";
  public              String              november = "November";
  public              String              null_pointer_exception = "An unexpected error occurred";
  public              String              num_payments = "Number of Payments";
  /**
   * {num} sits before a fixed plural, so a value of 1 reads "1 more transactions". The + joins
   * rely on the trailing space in each piece.
   */
  public              String              num_txns_left_in_demo =
                                          "Demo mode:  You may manually enter {num} more " +
                                          "transactions as part of your free trial";
  public              String              num_years = "Number of Years";
  public              String              number_accounts = "#accts";
  public              String              number_splits = "#splits";
  public              String              nxt_pmt = "Next Payment";
  public              String              nyse = "NYSE";
  public              String              observe_bp_window = "Observe Online Payment Date Restrictions";
  public              String              october = "October";
  public              String              of_string = "of";
  public              String              of_the_month = "...of the month";
  public              String              ofc = "Open Financial Connectivity (OFC)";
  public              String              ofx = "Open Financial Exchange (OFX)";
  public              String              ofx_acct_type_cc = "Credit Card";
  public              String              ofx_acct_type_checking = "Checking";
  public              String              ofx_acct_type_lineofcredit = "Line of Credit";
  /**
   * This has the same text as ofx_acct_type_lineofcredit, but the two fields are independent. A
   * rewording has to be made in both if they are to stay alike.
   */
  public              String              ofx_acct_type_loc = "Line of Credit";
  public              String              ofx_acct_type_moneymkt = "Money Market";
  public              String              ofx_acct_type_savings = "Savings";
  public              String              ofx_app_id = "OFX Application ID";
  public              String              ofx_app_version = "OFX App Version";
  /**
   * These three pieces only make one sentence when joined with two values between them. So keep
   * the trailing space in the first, the spaces around the second and the leading space in the
   * third. With 4 and 8 the joined text reads "Your password must be between 4 and 8 characters".
   */
  public              String              ofx_bad_pin1 = "Your password must be between ";
  public              String              ofx_bad_pin2 = " and ";
  public              String              ofx_bad_pin3 = " characters";
  public              String              ofx_bank_fid = "OFX Institution ID";
  public              String              ofx_bank_id = "Routing Number";
  public              String              ofx_bank_org = "OFX Institution Org";
  public              String              ofx_bank_url = "OFX Connection URL";
  public              String              ofx_billpayment = "Bill Payment";
  public              String              ofx_broker_id = "Broker ID";
  public              String              ofx_changing_pin = "Requesting PIN Change...";
  public              String              ofx_chg_pin_desc =
                                          "To change your password, enter your current password/PIN below then " +
                                          "enter your new password twice.";
  public              String              ofx_getting_fi_prof = "Retrieving financial institution profile...";
  /**
   * The same HTML rule applies here. The bold warning and the <br /> breaks only take effect in a
   * Swing component while <html> stays the very first thing in the string. Each piece that ends a
   * sentence carries a trailing space, so keep those spaces when rewording.
   */
  public              String              ofx_manual_setup_html =
                                          "<html><b>WARNING: Advanced setup can cause connection problems if " +
                                          "the incorrect settings are applied.  Please only use this form if " +
                                          "specifically requested by a Pelnovia customer support person.  " +
                                          "If you need assistance, please email us at " +
                                          "support@vendor.example</b>" +
                                          "<br /><br />Enter the information for the OFX connection.  Make " +
                                          "absolutely sure that the URL is the actual URL for your " +
                                          "financial institution's OFX server.  If an error is made in " +
                                          "this field, it could compromise the security of your account." +
                                          "</html>";
  public              String              ofx_newpass = "New Password";
  public              String              ofx_newpass2 = "Confirm";
  public              String              ofx_olbanking = "Online Banking";
  public              String              ofx_oldpass = "Current Password";
  public              String              ofx_pin_mismatch = "You entered two passwords that do not match";
  public              String              ofx_realm = "Signon Realm";
  public              String              ofx_signup_done =
                                          "Pelnovia now has most of the information needed to " +
                                          "connect to your financial institution for this account.  " +
                                          "Click the 'Finish' button below to complete the process.\n";
  public              String              ofx_signup_needs_pin_chg =
                                          "Your financial institution requires that you change your " +
                                          "password before accessing your accounts.";
  public              String              ofx_userid = "User ID";
  public              String              ofx_win_title = "Online Account Access";
  public              String              ok = "OK";
  public              String              ol_bal_not_recent = "Online balance is not recent";
  public              String              ol_avail_bal = "Available Balance";
  public              String              ol_avail_date = "Available Date";
  public              String              ol_ledger_bal = "Ledger Balance";
  public              String              ol_ledger_date = "Ledger Date";
  /**
   * This message has two named tokens, each inside literal single quotes. Both tokens must survive
   * any rewording, and the quotes around them are part of the displayed text.
   */
  public              String              olb_accept_suggestion =
                                          "Confirm description '{matched_desc}' and category " +
                                          "'{matched_cat}'";
  public              String              olb_accept_suggestions =
                                          "Confirm suggestions for all selected transactions";
  public              String              olb_acct_not_found = "No online account was available or selected";
  public              String              olb_acct_type_mismatch =
                                          "The type of the online account is not compatible with " +
                                          "the type of Pelnovia account";
  public              String              olb_best_match = "Best Match";
  public              String              olb_by_addr = "By Address";
  public              String              olb_by_id = "By ID";
  public              String              olb_change_pin = "Change PIN";

}

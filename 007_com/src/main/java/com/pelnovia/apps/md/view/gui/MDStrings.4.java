package com.pelnovia.apps.md.view.gui;

/**
 * Holds one public, non-final String field per user-visible text. The field name is the key and
 * the initial value is the English wording. Because the fields are neither static nor final, each
 * instance has its own copy and any of them can be reassigned.
 */
public class MDStrings {
  public String  olb_chg_conn = "Change...";
  public String  olb_conn = "Set Up Online Banking";
  public String  olb_correction_to = "Correction";
  public String  olb_del_connection = "Remove";
  public String  olb_delete_txn = "Delete";
  public String  olb_disconnect = "Disable...";
  /**
   * The embedded \n fixes the line break inside the confirmation text. olbp_disconnect_q uses the
   * same split.
   */
  public String  olb_disconnect_q = "Are you sure you want to disable online\n"+
                                    "banking for this account?";
  /**
   * The quoted 'Next' here, in olb_enroll_web and in olb_fi_lookup_instruct2 names a button. The
   * \n breaks fix where each line ends, so a translation needs its own breaks.
   */
  public String  olb_enroll_msg1 = "To enroll in online financial services, please contact\n"+
                                   "your bank using the information below.  Once you have received\n"+
                                   "your user ID and password, click the 'Next' button to continue.";
  public String  olb_enroll_web = "To enroll in online financial services, please open the\n"+
                                  "URL below in your web browser.  Once you have received\n"+
                                  "your user ID and password, click on the 'Next' button\n"+
                                  "to continue.";
  public String  olb_exact_match = "Exact Match";
  public String  olb_fi_addr = "Address";
  public String  olb_fi_citystate = "City, State";
  public String  olb_fi_ctry = "Country";
  public String  olb_fi_cust_svc_phone = "Customer Service Phone";
  public String  olb_fi_dateup = "Last Updated";
  /**
   * 'Lookup' matches olb_lookup_fi. The " \n" line puts a gap between the two paragraphs. After
   * the first line there is no \n, so that paragraph wraps wherever the display breaks it.
   */
  public String  olb_fi_lookup_instruct = "First, make sure that you are connected to the internet.\n"+
                                          " \n"+
                                          "Then enter all or part of the name of your financial institution "+
                                          "in the field below and click on the 'Lookup' button.  To display "+
                                          "all supported financial institutions, leave the entry field blank "+
                                          "and click on the 'Lookup' button.";
  public String  olb_fi_lookup_instruct2 = "If your institution is displayed in the list above,\n"+
                                          "select it and click the 'Next' button.  Before continuing\n"+
                                          "to the next step, Pelnovia will contact the institution's\n"+
                                          "servers in order to retrieve their capabilities.  This may\n"+
                                          "take a minute or two, so please be patient.";
  public String  olb_fi_name = "Name";
  public String  olb_fi_tech_svc_phone = "Technical Service Phone";
  public String  olb_fi_url = "URL";
  public String  olb_fi_zip = "Postal Code";
  public String  olb_fitable_accesstype = "Protocol";
  public String  olb_fitable_finame = "Name";
  public String  olb_fitable_fitype = "Type";
  public String  olb_lookup_fi = "Lookup";
  /**
   * The brace-wrapped names here and in the neighbouring olb_ strings are named placeholders, not
   * java.util.Formatter tokens. A translation may move them within the sentence but must keep each
   * name spelled exactly as written.
   */
  public String  olb_match_correction = "Correction to '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_match_deletion = "Deletion of '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_match_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  /**
   * Same text as olb_match_option, but it is a separate field, so editing one leaves the other
   * unchanged.
   */
  public String  olb_matched_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_msg_set_not_supported = "This online service doesn't support banking at this time";
  /**
   * The quoted button names must stay in step with olb_chg_conn ("Change..."), olb_disconnect
   * ("Disable...") and olb_refresh_fi ("Refresh"). If a label changes, these instructions still
   * name the old one.
   */
  public String  olb_new_conn_expl = "To change the financial institution for this account, click on the 'Change' "+
                                     "button below.  Click the 'Disable...' button to remove online access for "+
                                     "this account.  Click the 'Refresh' button to reload the information "+
                                     "associated with this financial institution.";
  public String  olb_new_connection = "Select a Financial Institution";
  public String  olb_new_txn = "New Transaction (No Match)";
  public String  olb_no_match = "No Match";
  public String  olb_payment_description = "Please enter the payment details";
  public String  olb_possible_match = "Possible Match";
  public String  olb_refresh_fi = "Refresh";
  /**
   * {orig_desc} sits inside single quotes, so the substituted description appears quoted.
   */
  public String  olb_reject_suggestion = "Revert to original description '{orig_desc}'";
  public String  olb_reject_suggestions = "Revert to downloaded names and categorizations";
  public String  olb_reset_sync = "Reset Sync Date";
  public String  olb_service = "Online Banking Service";
  public String  olb_setup = "Set Up Online Banking";
  public String  olb_signup_wizard = "Online Banking Signup";
  /**
   * Uses the same placeholder names as the olb_match_ strings, minus {matched_date}.
   */
  public String  olb_similar_option = "Change description from '{orig_desc}' to '{matched_desc}' and category '{matched_cat}'";
  public String  olb_similar_prev_txn = "Similar Payee";
  public String  olb_wiz_retrieve_fi = "Retrieve Information";
  public String  olb_wiz_youchose1 = "You chose the following financial institution:";
  /**
   * 'Retrieve Information' must match olb_wiz_retrieve_fi, the label on the button this text
   * points to.
   */
  public String  olb_wiz_youchose2 = "Please make sure that your computer is connected to the\n"+
                                     "internet, then click on the 'Retrieve Information'\n"+
                                     "button below.";
  public String  olbp_conn = "Set Up Online Bill Payment";
  /**
   * Ends with ": " so the earliest date can be appended directly after it.
   */
  public String  olbp_date_too_early = "More time is required to process this payment.  The earliest possible payment date is: ";
  public String  olbp_disconnect_q = "Are you sure you want to disable online\n"+
                                     "bill payment for this account?";
  public String  olbp_msg_set_not_supported = "This online service doesn't support bill payment";
  public String  olbp_service = "Online Bill Payment Service";
  public String  olbp_setup = "Set Up Online Bill Payment";
  public String  olbp_signup_wizard = "Online Bill Payment Signup";
  public String  olemail_msg_set_not_supported = "This online service doesn't support messaging";
  public String  one = "One";
  public String  one_line_mode = "Single Line Mode";
  public String  onlbp_instr = "Select a payee or add a new payee to the list.";
  public String  online_acct_bp_not_configured = "The selected account has not yet been\n"+
                                                 "configured for online bill payment.";
  public String  online_acct_not_configured = "The selected account has not yet been\n"+
                                              "configured for online banking.";
  public String  online_all_txns_processed = "All transactions have been processed";
  public String  online_amt_sign_overrides_txntype = "Ignore Transaction Types in Favor of Amount Signs";
  public String  online_auth = "Online Banking Authentication";
  public String  online_auth_anonymous = "Anonymous";
  public String  online_auth_fixed = "Password/PIN";
  public String  online_auth_hwtoken = "Hardware Token";
  public String  online_auth_onetime = "One-time password";
  public String  online_auth_type = "Authentication Type";
  public String  online_billpay = "Pay Bills Online";
  public String  online_bills_title = "Online Bill Payment";
  public String  online_confirm_sel_txns = "Confirm Selected New Transactions";
  /**
   * Trailing ": " separates the label from the value appended after it.
   */
  public String  online_connect_to = "Connect To: ";
  public String  online_connections = "Connections";
  public String  online_downloading_txns = "Downloading Transactions...";
  public String  online_enabled = "Online Enabled";
  /**
   * online_error_code, online_error_expl and online_error_msg each end in a space because the
   * server's value is appended straight after.
   */
  public String  online_error_code = "The error code reported by the server was: ";
  public String  online_error_expl = "In English, this usually means ";
  public String  online_error_msg = "The message reported by the server was: ";
  public String  online_error_start = "There was an error communicating with your financial institution.  "+
                                      "The details of this error are below.";
  public String  online_error_title = "Online Error";
  public String  online_menu = "Online";
  public String  online_payees_title = "Online Payee List";
  public String  online_removing_payee = "Removing payee...";
  public String  online_retrieve_txns = "Update";
  public String  online_submitting_payee = "Submitting payee...";
  public String  online_submitting_pmt = "Submitting payment...";
  public String  online_transfer = "Transfer Funds";
  public String  online_txn_corrxn = "Correction for existing transaction";
  public String  online_txn_delete = "DELETE transaction update!";
  public String  online_txn_match_desc = "Matches existing transaction: ";
  public String  online_txn_new_desc = "New transaction";
  public String  online_update = "Download Transactions...";
  public String  online_update_all = "Download All Accounts";
  public String  online_update_txns_title = "Online Transactions";
  public String  online_updating_payee = "Updating payee...";
  public String  only_show_nw_accounts = "Only show net worth accounts";
  public String  open = "Open";
  public String  open___ = "Open...";
  public String  open_existing_book = "Open an existing Account Set";
  public String  open_file = "Open Existing File...";
  public String  open_file_expl = "Click this button to load a previously created set of accounts from a file.";
  public String  open_most_recent = "Re-open Last File";
  public String  open_new_win = "Open in New Window";
  public String  open_new_window = "Open New Window";
  public String  open_other = "Open other...";
  public String  open_recent = "Open Recent";
  public String  open_script = "Open Script";
  public String  open_script_title = "Open Script File";
  public String  open_sync_new_local = "Create a new file on this device";
  public String  open_sync_text_dropbox = "Open an existing data set that is synced to your Dropbox account or local Dropbox folder (if available)";
  public String  open_sync_text_folder = "Open an existing data set that is synced using a folder that you specify";
  public String  open_synced_file = "Open Synced File";
  public String  no_sync_folder_found = "No sync folder was found, or at least it wasn't possible to display it";
  public String  show_files_folders = "Files and Folders";

  public String  general = "General";

  public String  opening_balance = "Opening Balance";
  public String  ending_balance = "Ending Balance";
  public String  open_this_window = "Open This Window";
  public String  open_website = "Open Account Website";

  public String  optionSubType_incentive = "Incentive";
  public String  optionSubType_nonqual = "Nonqualified";

  public String  option_price = "Stock Price";
  /**
   * Three named placeholders, separated by two spaces each so the parts stay apart on one line.
   */
  public String  orig_oltxn_label = "Original date: {orig_date}  description: {orig_desc}  memo: {orig_memo}";
  public String  original_memo = "Original Memo";
  public String  original_payee = "Original Payee";
  public String  otc = "OTC";
  public String  other = "Other";
  public String  other_amount = "Other Amount";
  public String  other_currency = "Other Currency";

  public String  otherSubType_gold = "Gold";
  public String  otherSubType_oil = "Oil";
  public String  otherSubType_realestate = "Real Estate";

  public String  outOfDate = "Out of date";
  /**
   * Java format string with exactly three %s slots that builds one HTML table row. Calling
   * String.format with fewer than three arguments throws MissingFormatArgumentException, and extra
   * arguments are ignored. For example, String.format(outOfDateTip_format, "A", "B", "C") gives
   * "<tr><td>A</td><td>B</td><td>C</td></tr>". The row only renders as a table when it is placed
   * inside a <table> element.
   */
  public String  outOfDateTip_format = "<tr><td>%s</td><td>%s</td><td>%s</td></tr>";

  public String  outbox = "Outbox";
  public String  outgoing_olp = "Outgoing Online Payments";
  /**
   * Single-character mnemonic paired with over_text. "V" occurs in "Over", so if either string is
   * translated, the mnemonic letter should still appear in the text.
   */
  public String  over_mnemonic = "V";
  public String  over_text = "Over";
  public String  overdue = "Overdue";
  public String  overdue_items = "Overdue Items";
  /**
   * {theme} is a named placeholder and is replaced as a unit.
   */
  public String  overwrite_theme_conf_text = "Customizing this theme will overwrite the settings in the existing custom theme with those from {theme}";
  public String  overwrite_theme_conf_title = "Overwrite Custom Theme";

  /**
   * Neither this piece nor p_b_destroy_msg2 has a space at its edge, so any gap around the number
   * of days comes from wherever they are joined.
   */
  public String  p_b_destroy_msg1 = "Keep up to";
  public String  p_b_destroy_msg2 = "days of backup files";
  public String  p_b_destroy_u = "Infinity";

  public String  p_bkup_no = "Do not perform backups";
  public String  p_bkup_s_l = "Separate backup folder";

  public String  p_total = "Period Total";
  /**
   * Trailing space keeps the page number off the colon, as in "Page: 3".
   */
  public String  page = "Page: ";
  public String  parameters = "Parameters";
  public String  parent_acct = "Parent Account";
  public String  parent_cat = "Parent Category";
  public String  parse_error = "Invalid entry";
  public String  password = "Password";
  public String  password_confirm = "Confirm";
  public String  password_pin = "Password/PIN";

  public String  payee = "Payee";
  public String  payee_id = "Payee ID";
  public String  payees = "Payees";
  public String  payment_plan = "Payment Plan";
  public String  pending_txns_msg = "You have unconfirmed downloaded transactions";
  public String  per_account = "Per Account";
  public String  period = "Period";
  public String  periodically_autosave = "Periodically Autosave";
  public String  phone = "Phone";
  public String  phone_number = "Phone Number";

  /**
   * The escaped quotes around {name} make the column name appear in double quotes, as in Pin
   * "Payee" Left.
   */
  public String pin_column_left = "Pin \"{name}\" Left";
  public String pin_column_right = "Pin \"{name}\" Right";
  public String unpin_left_column = "Unpin Left Column \"{name}\"";
  public String unpin_right_column = "Unpin Right Column \"{name}\"";
  public String unpin_columns = "Unpin All Columns";
  public String reset_columns = "Reset Column Settings";

  public String  please_confirm = "Please Confirm";
  public String  please_wait = "Please wait...";
  public String  pls_enter_passwd = "Please enter a password to encrypt this file";
  public String  pmt_amount = "Amount of P & I Payments";
  public String  pmt_balance = "Balance";
  public String  pmt_calc = "Payment Calculator";
  public String  pmt_interest = "Interest";
  public String  pmt_num = "Payment#";
  public String  pmt_or_dep_q = "Is this a payment or a deposit?";
  public String  pmt_principal = "Principal";
  public String  pmt_total = "Total Paid";
  public String  pmt_total_int = "Total Interest Paid";
  public String  pmt_win = "Online Payment";
  public String  pmt_xtra_princ = "Extra Principal";
  public String  pmts_per_year = "Payments per Year";
  public String  png_files = "PNG Files";
  public String  pnts_vs_rate = "Points vs. Rates";
  /**
   * One sentence built from five pieces with values placed between them, so the spaces at each
   * edge are load-bearing. For example, advice0 + "3" + advice1 + "6" + advice2 + "X" + advice3 +
   * "Y" + advice4 reads "If you plan on keeping this loan for more than 3 years and 6 months, then
   * you will be better off with X, otherwise your best choice is Y."
   */
  public String  pnts_vs_rate_advice0 = "If you plan on keeping this loan for more than ";
  public String  pnts_vs_rate_advice1 = " years and ";
  public String  pnts_vs_rate_advice2 = " months, then you will be better off with ";
  public String  pnts_vs_rate_advice3 = ", otherwise your best choice is ";
  public String  pnts_vs_rate_advice4 = ".";
  public String  portion_text = "Portion";

  public String  potential_duplicate_txns = "Merge Choices";
  public String  potential_duplicate_txns_description = "Merges the downloaded transaction with the duplicate in the register.";

  public String  pref_acct_bg_col = "Account Bar Background";
  public String  pref_acct_fg_col = "Account Bar Foreground";
  public String  pref_autocommit_reminders = "Auto-commit Reminders (applies to current file on this computer)";
  public String  pref_sync_mobile_data = "Sync data with mobile devices (applies to current file on this computer)";
  public String  pref_backup = "Backups";
  public String  pref_cal_overdue_rmdr_col = "Overdue Reminder Color in Calendar";
  public String  pref_cal_past_rmdr_col = "Past Reminder Color in Calendar";
  public String  pref_cal_rmdr_col = "Reminder Color in Calendar";
  public String  pref_checkPrint = "Check Printing";
  public String  pref_col_chooser = "Color Chooser";
  public String  pref_colors = "Colors";
  public String  pref_general = "General";
  public String  pref_appearance = "Appearance";
  public String  pref_header = "Preferences";
  public String  pref_homepage = "Summary Page";
  public String  pref_hp_altbg_col = "Alternating Background";
  public String  pref_hp_bg_col = "Homepage Background";
  public String  pref_network = "Network";
  public String  pref_print = "Printing";
  public String  pref_txn_edit_bg_col = "Transaction Edit Background";
  public String  pref_txn_list1_bg_col = "Transaction List Background 1";
  public String  pref_txn_list2_bg_col = "Transaction List Background 2";
  public String  pref_txn_list2_fut_col = "Future Transaction Background 2";
  public String  pref_txn_list_fut_col = "Future Transaction Background";
  public String  preferences___ = "Preferences...";
  public String  preview_text = "Preview";
  public String  previous = "Previous";
  public String  primary_currency_type = "Primary Currency Type";
  public String  principal_rem = "Principal Remaining";
  public String  print_all_checks = "Print";
  public String  print_api = "Printing Method";
  public String  print_cal = "Print Calendar";
  public String  print_checks = "Print Checks";
  public String  print_checks___ = "Print Checks...";
  public String  print_font_desc = "Please select a font and size from the list below.  "+
                                   "This font will be used when printing reports, checks, "+
                                   "or lists of transactions.";
  public String  print_graph_title = "Print Pelnovia Graph";
  public String  print_page_setup = "Page Setup...";
  public String  print_test_check = "Print Test Page";
  public String  print_transactions = "Print Transactions";
  public String  printadj_accountX = "Stub: Account X";
  public String  printadj_accountY = "Stub: Account Y";
  public String  printadj_address_X = "Check Address X";
  public String  printadj_address_Y = "Check Address Y";
  public String  printadj_amount1numX = "Stub: Amount 1 X";
  public String  printadj_amount1numY = "Stub: Amount 1 Y";
  public String  printadj_amount2numX = "Stub: Amount 2 X";
  public String  printadj_amount2numY = "Stub: Amount 2 Y";
  public String  printadj_amtnumlocX = "Amount Num X";
  public String  printadj_amtnumlocY = "Amount Num Y";
  public String  printadj_amttextlocX = "Amount Text X";
  public String  printadj_amttextlocY = "Amount Text Y";
  public String  printadj_botmarg = "Bottom Margin";
  public String  printadj_categoryX = "Stub: Category X";
  public String  printadj_categoryY = "Stub: Category Y";
  public String  printadj_datelocX = "Date X";
  public String  printadj_datelocY = "Date Y";
  public String  printadj_leftmarg = "Left Margin";
  public String  printadj_memoX = "Stub: Memo X";
  public String  printadj_memoY = "Stub: Memo Y";
  public String  printadj_memolocX = "Memo X";
  public String  printadj_memolocY = "Memo Y";
  public String  printadj_num_checks = "Checks per Page";
  public String  printadj_payeelocX = "Payee X";
  public String  printadj_payeelocY = "Payee Y";
  public String  printadj_rightmarg = "Right Margin";
  public String  printadj_showaddress = "Show Address";
  public String  printadj_showbothvouchers = "Print Both Vouchers";
  public String  printadj_showmemo = "Show Memo Field";
  public String  printadj_stub_acct_x = "Stub Account X";
  public String  printadj_stub_acct_y = "Stub Account Y";
  public String  printadj_stub_amt_x = "Stub Amount X";
  public String  printadj_stub_amt_y = "Stub Amount Y";
  public String  printadj_stub_cat_x = "Stub Category X";
  public String  printadj_stub_cat_y = "Stub Category Y";
  public String  printadj_stub_date_x = "Stub Date X";
  public String  printadj_stub_date_y = "Stub Date Y";
  public String  printadj_stub_memo_x = "Stub Memo X";
  public String  printadj_stub_memo_y = "Stub Memo Y";
  public String  printadj_stub_payee_x = "Stub Payee X";
  public String  printadj_stub_payee_y = "Stub Payee Y";
  public String  printadj_stub_size = "Stub Size";
  public String  printadj_topmarg = "Top Margin";
  public String  printadj_v_datelocX = "Stub: Date X";
  public String  printadj_v_datelocY = "Stub: Date Y";
  public String  printadj_v_p_a_X = "Voucher Address X";
  public String  printadj_v_p_a_Y = "Voucher Address Y";
  public String  printadj_v_payeelocX = "Stub: Payee X";
  public String  printadj_v_payeelocY = "Stub: Payee Y";
  /**
   * The allowed range goes between this piece and printchk_first_err_error2. The trailing "between
   * " and the spaced " and " supply the gaps, giving for example "between 101 and 150".
   */
  public String  printchk_first_err_error1 = "Error:  The check number must be\n"+
                              "between ";
  public String  printchk_first_err_error2 = " and ";
  public String  printchk_first_err_error3 = "";
  public String  printchk_first_err_num = "First Incorrectly Printed Check";
  /**
   * Joined around two check numbers: "If checks " + 101 + " through " + 110 + " printed correctly,
   * click OK...". The edge spaces of all three pieces are needed for the result to read correctly.
   */
  public String  printchk_first_err_text1 = "If checks ";
  public String  printchk_first_err_text2 = " through ";
  public String  printchk_first_err_text3 = " printed correctly, click OK "+
                              "to continue.  Otherwise, type the number "+
                              "of the first check which printed incorrectly "+
                              "and then click OK.";
  public String  printchk_print_hdr = "Pelnovia Checks";
  public String  printchk_select_checks = "Select checks to print";
  public String  printchk_verify = "Verify Printed Checks";
  public String  printreg_print_hdr = "Pelnovia Check Register";
  public String  processed = "Processed";
  public String  product_info = "Would you be interested in receiving "+
                                "occasional information relating "+
                                "to this product.";
  public String  proxy_host = "Host";
  public String  proxy_port = "Port";
  public String  put = "Put";

  public String  python_snippet = "Python Snippet";

  public String  qem_import_title = "Converting Quicken\u00AE Essentials for Mac to Pelnovia\u00AE";
  public String  qem_reading_from = "Reading from:";
  public String  qif = "Quicken(TM) Interchange Format (QIF)";
  public String  qif_datefmt = "Date Format";
  public String  qif_datefmt_auto = "Automatic";
  public String  qif_err_nofilename = "You have not chosen an output file";
  public String  qif_export_error = "Error exporting to file";
  public String  qif_file_source = "File Source";
  public String  qif_import_error = "Error reading file";
  public String  quarter_to_date = "Quarter to date";
  public String  quarter_q = "Q";
  public String  question = "Question";
  public String  quit = "Quit";
  public String  r_add_basic = "New General Reminder";
  public String  r_add_txn = "New Transaction Reminder";
  public String  r_annually = "Annually";
  /**
   * The leading space of r_auto_commit_2 and the trailing space here set off the number, as in
   * "Auto-commit 3 days before scheduled".
   */
  public String  r_auto_commit_1 = "Auto-commit ";  // auto-commit x days before scheduled
  public String  r_auto_commit_2 = " days before scheduled";
  public String  r_b_ack = "Acknowledge";
  public String  r_b_defer = "Defer Reminder";
  public String  r_b_description1 = "Backup File";
  public String  r_b_description2 = "Autosave File";
  /**
   * Neither r_b_msg1 nor r_b_msg2 has a space at its edge, so any separator around the file name
   * comes from where they are joined.
   */
  public String  r_b_msg1 = "The file";
  public String  r_b_msg2 = "is corrupt or missing.  It can be restored from "+
                            "a backup.  Please select one from the following.";
  public String  r_b_title = "Restore Backup";
  public String  r_daily = "Daily";
  public String  r_desc = "Description";
  public String  r_e_1 = "Repeat every";
  public String  r_e_2 = "days";
  public String  r_e_y = "Repeat every year";
  public String  r_edit = "Edit Reminder";
  public String  r_f = "Starting on";
  public String  r_gen_editwin = "Edit General Reminder";
  public String  r_l = "Last day: stop repeating on";
  public String  r_m = "Repeat on the";
  /**
   * Day-of-month ordinals r_m_1 to r_m_31, one per day with no gaps, listed in key-name order
   * rather than numeric order. The suffixes are irregular (1st, 2nd, 3rd, 21st, 22nd, 23rd, 31st),
   * so each day needs its own entry.
   */
  public String  r_m_1 = "1st";
  public String  r_m_10 = "10th";
  public String  r_m_11 = "11th";
  public String  r_m_12 = "12th";
  public String  r_m_13 = "13th";
  public String  r_m_14 = "14th";
  public String  r_m_15 = "15th";
  public String  r_m_16 = "16th";
  public String  r_m_17 = "17th";
  public String  r_m_18 = "18th";
  public String  r_m_19 = "19th";
  public String  r_m_2 = "2nd";
  public String  r_m_20 = "20th";
  public String  r_m_21 = "21st";
  public String  r_m_22 = "22nd";
  public String  r_m_23 = "23rd";
  public String  r_m_24 = "24th";
  public String  r_m_25 = "25th";
  public String  r_m_26 = "26th";
  public String  r_m_27 = "27th";
  public String  r_m_28 = "28th";
  public String  r_m_29 = "29th";
  public String  r_m_3 = "3rd";
  public String  r_m_30 = "30th";
  public String  r_m_31 = "31st";
  public String  r_m_4 = "4th";
  public String  r_m_5 = "5th";
  public String  r_m_6 = "6th";
  public String  r_m_7 = "7th";
  public String  r_m_8 = "8th";
  public String  r_m_9 = "9th";
  /**
   * Interval choices from every one up to every sixth. "Every Fifth" has no entry.
   */
  public String  r_m_every = "Every";
  public String  r_m_every_fourth = "Every Fourth";
  public String  r_m_every_other = "Every Other";
  public String  r_m_every_sixth = "Every Sixth";
  public String  r_m_every_third = "Every Third";
  
}

package com.pelnovia.apps.md.view.gui;

/**
 * Holds the English display text, one public field per string. The fields are not final, so any
 * code holding an instance can replace a value, and each new instance starts from these defaults.
 * Several fields share the same text, such as reconcile_header and reconcile_win_title, or
 * report_income and report_incomes. Each is a separate field, so changing one leaves the other as
 * it is.
 */
public class MDStrings {
  public String r_m_last           = "Last";
  public String r_memo             = "Memo";
  public String r_monthly          = "Monthly";
  public String r_new_b            = "New General Reminder";
  public String r_new_t            = "New Transaction Reminder";
  /**
   * The asterisks are part of the displayed text, not markup, so they appear on screen as written.
   */
  public String r_no_overdue       = "**No Overdue Reminders**";
  /**
   * As with r_no_overdue, the asterisks show literally around the words.
   */
  public String r_no_upcoming      = "**No Upcoming Reminders**";
  public String r_not_win          = "Reminder Notification";
  public String r_remove           = "Delete Reminder";
  public String r_rpt_yearly       = "Repeat Annually";
  public String r_t_ack            = "Record Transaction";
  public String r_t_defer          = "Defer";
  public String r_t_defer_and_save= "Save and Defer";
  /**
   * {x} marks where a value is inserted. Reword around it, but keep the braces and the name
   * exactly as written, as with the other {x} fields in this block.
   */
  public String r_t_original_date_x = "Originally scheduled for {x}";
  public String r_t_original_x = "Originally {x}";
  public String r_t_delete_one_offs_x    = "This reminder has saved one-off instances: {x}. Saving will delete them.";
  public String r_t_one_offs_x = "Saved one-off instances: {x}";
  public String r_t_ign            = "Skip Transaction";
  public String r_txn_editwin      = "Edit Transaction Reminder";
  /**
   * The \n sequences are real line breaks inside the message, so it shows on three lines wherever
   * the display honours newlines.
   */
  public String r_txn_err1         = "Error:  Account is not set - \nthis should not have been possible.  \nPlease report this error to support@vendor.example";
  public String r_txn_err2         = "Error:  One of the split transactions has not been assigned an account.  This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_err3         = "Error:  The secondary account for this transaction has not been set.  This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_primacct     = "Account";
  public String r_txn_secacct      = "Category";
  public String r_w                = "Repeat on";
  public String r_w_every          = "every...";
  /**
   * The options run from first to fifth because a month holds at most five of any weekday. "Every
   * last..." is kept separate, since the last one may be the fourth or the fifth depending on the
   * month.
   */
  public String r_w_fifth          = "every fifth...";
  public String r_w_first          = "every first...";
  public String r_w_fourth         = "every fourth...";
  public String r_w_last           = "every last...";
  public String r_w_second         = "every second...";
  public String r_w_third          = "every third...";
  public String r_weekly           = "Weekly";
  /**
   * This is a pattern with named tokens rather than a fixed word order, so a translation can place
   * the two numbers as its grammar needs. With antecedent 3 and consequent 2 it reads "3 for 2".
   */
  public String vulgar_ratio_format = "{antecedent} for {consequent}";
  public String rating_no          = "No Thanks";
  public String rating_no_never    = "Never ask me again";
  public String rating_no_not_now  = "Not now, please";
  public String rating_no_not_this_version = "Not for this version";
  public String rating_yes         ="Rate Now";
  /**
   * The pieces join into one string with no separator added, so every piece but the last must end
   * with a space. Without it, "will" and "automatically" would fuse into "willautomatically".
   */
  public String rec_as_of_desc     = "Selecting the 'as of' option will " +
                                            "automatically mark all downloaded transactions posted " +
                                            "on or before the given date as 'reconciling'.  This " +
                                            "often results in an easier reconciliation process, however you should also double-check your " +
                                            "transactions as they are downloaded.";
  public String rec_begin_balance  = "Beginning Statement Balance";
  public String rec_cancel         = "Finish Later";
  public String rec_credits        = "Deposits";
  public String rec_curr_bal       = "Current Balance";
  public String rec_debits         = "Payments";
  public String rec_delete_txn     = "Delete";
  public String rec_delete_txn_q   = "Delete the current transaction?";
  public String rec_diff           = "Difference";
  public String rec_done           = "Done";
  public String rec_edit_txn       = "Edit";
  public String rec_end_bal        = "Ending Balance";
  public String rec_end_balance    = "End Statement Balance";
  public String rec_new_txn        = "New";
  public String rec_start_bal      = "Beginning Balance";
  public String rec_target_bal     = "Target Balance";
  public String rec_txn_functions  = "Transaction Functions";
  public String received_sync_data = "Received synced data";
  public String receiving_sync_data= "Receiving synced data";
  public String reconcile          = "Reconcile";
  public String reconcile_header   = "Reconcile Account";
  public String reconcile_win_title= "Reconcile Account";
  public String reconciling        = "Reconciling";
  /**
   * The {date} token must stay inside the parentheses' text when rewording, since the label is
   * meaningless without it.
   */
  public String record_next_occurrence = "Record Next Occurrence ({date})";
  public String record_txn        = "Record";
  public String redLabel           = "R";
  public String redo_add_item       = "Redo New Item";
  /**
   * The singular and plural forms are separate fields so each can be worded on its own. The {num}
   * token takes the count, so 3 gives "Redo New 3 Items". The same pairing of a single form and a
   * {num} form holds for every redo_* field below.
   */
  public String redo_add_items      = "Redo New {num} Items";
  public String redo_add_txn        = "Redo New Transaction";
  public String redo_add_txns       = "Redo New {num} Transactions";
  public String redo_del_item       = "Redo Delete Item";
  public String redo_del_items      = "Redo Delete {num} items";
  public String redo_del_txn        = "Redo Delete Transaction";
  public String redo_del_txns       = "Redo Delete {num} Transactions";
  public String redo_mod_item       = "Redo Modify Item";
  public String redo_mod_items      = "Redo Modify {num} Items";
  public String redo_mod_txn        = "Redo Modify Transaction";
  public String redo_mod_txns       = "Redo Modify {num} Transactions";
  public String refresh            = "Refresh";
  public String reg_later          = "Sign Up Later";
  public String reg_message        = "Please let us know who you are!  Registering a licensed version of Pelnovia entitles you to future updated versions and technical support.";
  public String reg_message2       = "Please let us know who you are!  Enter your name and email address below to receive infrequent messages regarding Pelnovia updates and related issues. ";
  public String reg_never          = "No Thanks";
  /**
   * The first piece must keep its trailing space, or "contact" and "the" would run together as
   * "contactthe".
   */
  public String reg_no_response    = "Pelnovia was unable to contact " +
                                            "the registration server.  Please try again later.";
  public String reg_notice         = "Registration Notice";
  public String reg_notice2         = "Signup for Pelnovia News";
  public String reg_now            = "Sign Up Now";
  public String reg_window         = "Registration Window";
  public String reinvest           = "Reinvest";
  public String reinvested         = "Reinvested";
  public String rel_currency       = "Relative Currency";
  public String remember_this_choice = "Remember this Choice";
  public String reminders___      = "Reminders...";

  // selections for the UI
  public String reminder_details= "Reminder Details";
  public String only_show_active_reminders = "Only show active/non-expired reminders";
  public String only_show_auto_commit_reminders = "Only show auto-commit reminders";
  public String include_note_reminders = "Include general reminders";
  public String include_transaction_reminders = "Include transaction reminders";
  public String show_split_detail = "Show split detail";
  public String days_to_look_forward= "Days to look forward";

  // fields for the table
  public String expired = "Expired";
  public String next_due = "Next Due";
  public String frequency = "Frequency";
  public String auto_commit_days = "Auto-Commit Days";
  public String last_acknowledged = "Last Acknowledged";
  public String saved_one_off_instances = "Saved One-Off Instances";
  public String first_date = "First Date";
  public String end_date = "End Date";
  public String net_amount = "Net Amount";
  public String split_amount = "Split Amount";
  public String split_description = "Split Description";
  public String split_currency = "Split Currency";
  public String transfer_amount = "Transfer Amount";
  public String cash_impact = "Cash Impact";
  public String row_number = "Number#";
  public String future_reminder_occurrences = "Future Reminder Occurrences";
  /**
   * The table headings in this block are plain text with no tokens, so they can be reworded
   * freely.
   */
  public String transfer_type = "Transfer Type";
  public String txn_description = "Transaction Description";

  public String last_day = "last day";
  /**
   * English ordinal suffixes depend on the last two digits. 1, 21 and 31 take "st", 2 and 22 take
   * "nd", and 3 and 23 take "rd". However, 11, 12 and 13 take "th" like all the rest, so the last
   * digit alone does not decide the suffix.
   */
  public String date_suffix_th = "th";
  public String date_suffix_st = "st";
  public String date_suffix_nd = "nd";
  public String date_suffix_rd = "rd";
  public String date_to = "to"; // as in "October 26th to October 27th"
  public String remove             = "Remove";
  public String remove___          ="Remove";
  public String remove_archived_txns = "Remove archived transactions from current file";
  public String remove_from_sidebar = "Remove From Sidebar";
  public String add_to_sidebar = "Add to Sidebar";
  public String remove_sidebar_dlg_title = "Remove Items";
  public String rename___          = "Rename...";
  public String repair             = "Repair data";
  public String repeat             = "Repeat";
  public String repeat_manually    = "Specify...";
  public String repeat_none        = "None";
  public String repeat_until_end_of_year  = "Repeat until end of year";
  public String repeat_until_eoy  = "Until end of year";
  public String report             = "Report";
  public String report___ = "Report...";
  public String report_avail_shares_lt   = "Avail Shrs: LT";
  public String report_avail_shares_st   = "Avail Shrs: ST";
  public String report_account     = "Account";
  public String report_adjustment  = "Report Adjustment";
  public String adj_cost_basis     = "Adj. Cost Basis";
  public String report_asofdate    = "As of";
  public String balances_over_time = "Balances Over Time";
  public String report_balances    = "Account Balances";
  public String report_begindate   = "Start Date";
  
  // offset periods
  public String report_offset_periods = "Period offset";
  		
  public String report_blank_category = "Blank Category";
  public String report_blank_checknum = "Blank Check#";
  public String report_blank_fee_category = "Blank Fee Category";
  public String report_blank_payee = "Blank Payee";
  public String report_blank_security = "Blank Security";
  public String report_budget      = "Budget";
  public String report_budget_show_zeroes = "Include items with zero actual and budgeted amounts";
  public String report_capital_gains = "Capital Gains";
  public String report_cash_flow   = "Cash Flow";
  public String report_cat_transfers = "Category Transfers";
  public String report_cost_basis  = "Cost Basis";
  public String report_cost_basis_start  = "Cost Basis (start)";
  public String report_cost_basis_end  = "Cost Basis (end)";
  public String report_currency_option  = "Currency Option";
  public String report_interval_option  = "Interval Option";
  public String report_detailed_cash_flow  = "Cash Flow, Detailed";
  public String report_detailed_income_expenses  = "Income and Expenses, Detailed";
  public String report_detailed_transfers  = "Transfers, Detailed";
  public String report_done        = "Done";
  public String report_enddate     = "End Date";
  public String report_expenses    = "Expenses";
  public String report_export      = "Export";
  public String report_generated   = "Report Generated";
  public String report_generation_started_message = "Report generation started";
  public String report_generation_completed_message = "Report generation completed successfully!";
  public String report_ie_total     = "TOTAL INCOME - EXPENSES";
  public String report_include_allcats = "Include categories not defined in budget";
  public String report_include_categories = "Include income and expense categories";
  public String report_show_categories = "Show income and expense categories";
  public String report_income      = "Income";
  public String report_income_expenses = "Income and Expenses";
  public String report_incomes     = "Income";

  public String report_invest_perf = "Investment Performance";
  public String report_invest_portfolio  = "Portfolio";
  public String report_invest_txn  = "Investment Transactions";
  public String report_landscape   = "Print in Landscape";
  public String report_memorize   = "Memorize";
  public String report_memorize_title = "Memorize Report";
  public String report_missingchecks     = "Missing Checks";
  public String report_name         = "Store this report as...";
  public String report_noncat_transfers = "Non-Category Transfers";
  /**
   * Unlike the total suffixes, this has no leading space, so "Cash" becomes "Cash-Other".
   */
  public String report_other_suffix = "-Other";
  /**
   * Both tokens must survive any rewording. With pagenum 2 and numpages 5 this reads "Page 2 of
   * 5". A translation may reorder the tokens as long as their names stay exact.
   */
  public String report_page_footer = "Page {pagenum} of {numpages}";
  public String report_print       = "Print";
  public String report_reconciliation  = "Reconciliation";
  public String report_section     = "Report Section";
  public String report_save        = "Save";
  public String report_search        = "Search Report";
  public String report_show_all_acct_types = "Show all account types";
  public String report_show_all_accts = "Show all accounts";
  public String report_subtotal_cats = "Subtotal categories in report";
  public String report_subtotal_for = "Subtotal for";
  public String report_subtotalby_account = "Subtotal by Account";
  public String report_subtotalby_action = "Subtotal by Action";
  public String report_subtotalby_category = "Subtotal by Category";
  public String report_subtotalby_chknum = "Subtotal by Check#";
  public String report_subtotalby_day = "Subtotal by Day";
  public String report_subtotalby_fee_category = "Subtotal by Fee Category";
  public String report_subtotalby_month = "Subtotal by Month";
  public String report_subtotalby_none = "Don't Subtotal";
  public String report_subtotalby_payee = "Subtotal by Payee";
  public String report_subtotalby_quarter = "Subtotal by Quarter";
  public String report_subtotalby_fquarter = "Subtotal by Fiscal Quarter";
  public String report_subtotalby_security = "Subtotal by Security";
  public String report_subtotalby_week = "Subtotal by Week";
  public String report_subtotalby_year = "Subtotal by Year";
  public String report_subtotalby_fyear = "Subtotal by Fiscal Year";
  public String report_subtotallabel = "Subtotal";
  public String report_total       = "Total";
  /**
   * The leading space and dash let this be appended directly to a name, so "Cash" becomes "Cash -
   * TOTAL". The same holds for report_subtotal_suffix below.
   */
  public String report_total_suffix = " - TOTAL";
  public String report_subtotal_suffix = " - SUBTOTAL";
  public String report_transactions = "Transactions";
  public String report_transfers   = "Transfers";
  public String report_txn_search   = "Transaction Filter";
  public String report_txn_tag   = "Tag Summary";
  public String report_type        = "Report Type";
  public String report_update      = "Update Report";
  public String report_vat         = "VAT/GST";
  public String report_win_title  = "Report on Account";
  public String report_xfer_total  = "TOTAL TRANSFERS IN - TRANSFERS OUT";
  // split adjusted report columns
  public String report_pre_split_balance = "Pre Split Balance";
  public String report_post_split_balance = "Post Split Balance";
  public String report_split_date_balance = "Split Date Balance";
  public String report_split_qty_new_for_old = "Split Qty New-for-Old";
  public String report_prior_split_price_date = "Prior Split Price Date";
  public String report_split_date = "Split Date";
  public String report_prior_split_price_days = "Prior Split Price Days";
  public String report_prior_split_price = "Prior Split Price";
  public String report_split_date_price = "Split Date Price";
  public String report_est_post_split_price = "Est. Post Split Price";
  public String report_est_price_delta = "Est. Price %delta";
  public String report_post_split_price_date = "Post Split Price Date";
  public String report_post_split_price_days = "Post Split Price Days";
  public String report_post_split_price = "Post Split Price";
  public String report_est_post_split_price_delta = "Est. Post Split Price %delta";

  public String reports            = "Reports";
  public String report_currency    = "Report Currency";
  public String req_field          = "* Required Fields";
  public String reset              ="Reset";
  public String resource_error     = "Error viewing URL";
  public String restore_button     = "Restore from Backup";
  /**
   * The {acct_set_name} token appears twice, so whatever fills it must replace every occurrence,
   * not only the first. The pieces are joined at compile time into one string with nothing added
   * between them. Each piece ends with one or two spaces, and dropping one would run two words or
   * sentences together.
   */
  public String restore_message    = "The account set '{acct_set_name}' is corrupt or missing.  " +
                                    "The backups for account set '{acct_set_name}' are listed below.  Selecting a backup from " +
                                    "the list and clicking the \"Restore\" button will restore the " +
                                    "state of your accounts as of the specified date and time.";
  public String restore_settings_on_startup = "Restore Settings at Startup";
  public String right_panels = "Right Panels";
  public String rpt_mischcks_0 = "Missing checks";
  public String rpt_mischcks_1 = "through";
  public String rpt_mischcks_2 = "";
  public String run_python_title     = "Python Interpreter";
  public String run_script = "Run";
  public String run_snippet = "Run Snippet";
  public String clear_snippet = "Clear Snippet";
  public String load_dev_api = "Load Developer Site";
  public String load_dev_api_site = "https://vendor.example/developer";
  public String load_sample_snippet = "Load Sample Snippet";
  public String clear_console_output = "Clear Console Output";


  // trading strings
  public String sale_txn_not_specified = "Sale transaction not specified";
  public String sale_txn_posn_not_found = "Sale transaction's position not found";

  public String satLabel    = "S";

  public String sat_s              = "Sat";
  public String save               = "Save";
  public String save_as___       ="Save As...";
  public String save_backup      ="Export Backup...";
  /**
   * The title and the question are separate fields, so a dialog can show a short heading above the
   * longer sentence.
   */
  public String save_changes = "Save Changes?";
  public String save_changes_question = "Would you like to save your changes to this file?";
  public String save_done = "Save completed successfully";
  public String save_eq            = "Save On Every Quit";
  public String save_graph_err     = "Unable to save graph: ";
  public String save_txn_changes_q = "Save changes to transaction?";
  public String save_txn_title     = "Save Transaction?";
  public String saving_file        = "Saving file";
  public String scanning_data      = "Scanning data from {{data_src}}";
  public String scenario_a         = "Scenario A";
  public String scenario_b         = "Scenario B";
  public String sch_f_d            = "First date";
  public String sch_l_d            = "Last date";
  public String scheduled_items    = "Reminders";
  public String screen_bottom      = "Bottom";
  public String screen_left        = "Left";
  public String screen_right       = "Right";
  public String screen_top         = "Top";
  public String script_tool       = "Script";
  public String search_this_acct   = "Search this account";
  public String sec                = "Security";
  public String sec_account        = "Account";
  public String sec_already_created  = "This security has already been created.";
  public String sec_amount  = "Amount";
  public String sec_bal  = "Security Balance";
  public String sec_bankregister_view  = "Bank Register";
  public String sec_bond  = "Bond";
  public String sec_broker  = "Broker";
  public String sec_buy  = "Buy";
  public String sec_buy_txn  = "Buy Shares";
  public String sec_buywhenshort_msg  = "Error:  You cannot buy shares when you have a short position.  This transaction will be converted to a Cover Buy.";
  public String sec_cd  = "CD";
  public String sec_comments  = "Comments";
  public String sec_commission  = "Fees";
  public String sec_cost_basis  = "Cost Basis";
  public String sec_cover_txn  = "Buy to Cover";
  public String sec_current_price = "Current Price";
  public String sec_dayhigh = "High";
  public String sec_daylow  = "Low";
  public String sec_del  = "Delete";
  public String sec_del_security = "Remove Security";
  public String sec_divdnd_txn  = "Interest/Dividends";
  public String sec_divreinvest_txn  = "Dividend Reinvestment";
  public String sec_edit_security = "Edit Security";
  public String sec_exchange  = "Exchange";
  public String sec_gain_loss_pcnt  = "% Change";
  public String sec_hist  = "History";
  public String sec_last_trade  = "Last Trade";
  public String sec_misc_inc_exp  = "Misc. Income/Expense";
  public String sec_miscexp_txn    = "Misc. Expense";
  public String sec_miscinc_txn  = "Misc. Income";
  public String sec_mutual  = "Mutual";
  public String sec_name  = "Security Name";
  public String sec_new_price  = "New Price";
  public String sec_graph_dr = "Graph Date Range";
  public String sec_new_security = "Add Security";
  public String sec_news  = "News";
  public String sec_nothing_to_split = "There are no shares to split in your account!";
  public String sec_num_shares = "Shares";
  public String sec_option  = "Stock Option";
  public String sec_other   = "Other";
  /**
   * Each piece ends with a space so the joined text reads "The number of shares" rather than "The
   * number ofshares". Keep that space when rewording any piece.
   */
  public String sec_overcover_msg  = "Error:  You cannot enter a Covered Buy for more shares than were shorted.  The number of " +
                                               "shares in this transaction will be adjusted accordingly.  Use a separate Buy transaction to " +
                                               "purchase more shares.";
  /**
   * The same rule applies as for the other joined messages: each piece ends with a space, or
   * adjacent words fuse.
   */
  public String sec_oversell_msg = "Error:  You cannot sell more shares than you own.  The number of " +
                                               "shares in this transaction will be adjusted accordingly.  To sell more shares use a Short Sell " +
                                               "transaction.";
  public String sec_perf  = "Performance";
  public String sec_phone  = "Phone Number";
  public String sec_portfolio_for  = "Portfolio Summary";
  public String sec_portfolio_view  = "Portfolio View";
  /**
   * The first piece ends with two spaces, which keeps the sentence gap when the second piece is
   * appended.
   */
  public String sec_positivecover_msg  = "Error:  You cannot cover a buy when you have not shorted this security.  " +
                                               "This transaction will be converted to a standard buy.";
  public String sec_positiveshort_msg  = "Error:  You cannot sell a stock short when you own shares of that stock.  " +
                                                "This transaction will be converted to a standard Sell.";
  public String sec_price  = "Price";
  public String sec_price_share = "Price";
  public String sec_register_view  = "Register";
  public String sec_secdetail_view  = "Securities Detail";
  public String sec_sell  = "Sell";
  public String sec_sell_txn  = "Sell Shares";
  public String sec_shares  = "Shares";
  public String sec_shares_in  = "Shares In";
  public String sec_short_txn  = "Sell Short";
  public String sec_split = "Stock Split";
  /**
   * The spaces on both sides are part of the value. When the value is placed between 2 and 1, it
   * gives "2 for 1". Trimming it would give "2for1".
   */
  public String sec_split_for = " for ";
  public String sec_split_in = "Stock Split (In)";
  public String sec_split_new_price = "New Price";
  public String sec_split_new_shares  = "New Shares";
  public String sec_split_old_shares = "Old Shares";
  public String sec_split_out = "Stock Split (Out)";
  public String sec_stk_divdnd_txn  = "Stock Dividend";
  public String sec_stock  = "Stock";
  public String sec_subtype  = "Subtype";
  public String sec_tickersym  = "Ticker Symbol";
  public String sec_transfer_txn  = "Transfer";
  public String sec_txn_type  = "Transaction Type";
  public String sec_type  = "Type";
  public String sec_unknown_txn  = "Unknown Transaction Type";
  public String sec_value  = "Current Value";
  public String sec_vol  = "Volume";
  public String sec_xfr_acct  = "Transfer";
  public String sec_xfr_rate  = "Rate";
  public String sec_xfrbuy_txn  = "Transfer & Buy Shares";
  public String sec_xfrdivdnd_txn  = "Interest/Dividends Transfer";
  public String sec_xfrin_txn  = "Transfer In";
  public String sec_xfrout_txn  = "Transfer Out";
  public String sec_xfrsell_txn  = "Transfer & Sell Shares";
  public String secondary_currency_type  = "Secondary Currency Type";
  public String securities         = "Securities";
  public String security_id = "Security ID";
  public String security_scheme_ids = "Scheme IDs";
  public String security_price = "Security Price";
  public String security_price_history = "Security Price History";
  public String security_splits = "Security Splits";
  public String security_details = "Security Details";
  /**
   * There are two named tokens here. A translation may move them but must keep both names exact,
   * or the date or currency would be left unfilled.
   */
  public String report_asof_curr_subtitle = "As of: {date} - Report currency: {currency}";

  public String seek_to_recorded_txns = "Register Follows Recorded Transactions";
  public String sel_accts           = "Selected Accounts";
  public String sel_categories      = "Selected Categories";
  public String selby_acct          = "Individual Accounts";
  public String selby_acct_both     = "By Individual";
  public String selby_acct_cat      = "Individual Categories";
  public String selby_type          = "Account Types";
  public String selby_type_both     = "By Type";
  public String selby_type_cat      = "Category Types";
  public String select              = "Select";
  public String select_acct_title   = "Select an Account";
  public String select_acct_type    = "Please select the type of account";
  public String select_cat_type     = "Please select the type of category";
  public String select_acct_wnum = "Please select the account having the following account number.";
  public String select_backup_file = "Select Archive File";
  public String select_browser_executable = "Select Web Browser";
  public String select_checks = "Select Checks";
  public String select_currency_type = "Select the type of currency you work with";
  public String select_or_add_security = "Please select or add a new security";
  public String select_payee = "Select payee";
  public String select_qem_file = "Browse for QEM File";
}

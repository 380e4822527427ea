package com.pelnovia.apps.md.view.gui;

/**
 * Each field is a public, non-final instance field with an English default. Every new instance
 * starts with these texts, and any code holding an instance can overwrite a single entry. Instance
 * initializers run in textual order, but none of them reads another field, so reordering the
 * declarations changes nothing.
 */
public class MDStrings {
  /**
   * The text ends in "at " with a trailing space, so whatever is joined after it stays one word
   * apart. Trimming the space would run the two together.
   */
  public String txn_limit_info_msg           = "This is a preview of Pelnovia, limited to 100 manually entered transactions. For unlimited use of Pelnovia, it is necessary to purchase a license. To purchase a license, please visit the Pelnovia web site at ";
  /**
   * Both limit messages state the count 100 as literal text. Nothing in this class ties that
   * number to any setting, so a change to the limit elsewhere must also be made here by hand.
   */
  public String txn_limit_msg2               = "This is a preview of Pelnovia, limited to 100 manually entered transactions.  To remove this limit you will need to purchase a license.";
  public String txn_memo                     = "Memo";  
  public String txn_numsplits                = "# of Splits";  
  public String txn_originally               = "Originally";  
  public String txn_payee                    = "Payee";  
  public String txn_rate                     = "Rate";  
  public String txn_split_error_a            = "Error: Split didn't exist but already had an ID!!!";
  public String txn_status                   = "Status";  
  public String txn_tax_date                 = "Tax Date";  
  public String type                         = "Type";  
  public String unable_to_read_file          = "Error: Cannot read file";
  public String unable_to_set_laf            = "Sorry, The chosen look and feel is not available on this platform";
  public String unable_to_update_passphrase  = "There was an error saving the updated passphrase";
  public String unclear_all                  = "Unmark All";  
  public String uncleared                    = "Uncleared";  
  public String unconfirmed_total            = "Unconfirmed Total";  
  public String unconfirmed_txns             = "Unconfirmed Transactions";  
  /**
   * The single letter "U" occurs in under_text ("Under"). Changing either field independently can
   * leave the mnemonic letter absent from its label.
   */
  public String under_mnemonic               = "U";
  public String under_text                   = "Under";  
  public String undo_add_item                = "Undo New Item";
  /**
   * Only the plural "Undo ..." texts carry {num}; the singular ones have no placeholder to fill.
   * Each pair is two separate fields, so changing one form leaves the other as it is.
   */
  public String undo_add_items               = "Undo New {num} Items";
  public String undo_add_txn                 = "Undo New Transaction";
  public String undo_add_txns                = "Undo New {num} Transactions";
  public String undo_del_item                = "Undo Delete Item";
  /**
   * Unlike the other plural texts in this group, this one uses a lowercase "items". The
   * placeholder is still {num}.
   */
  public String undo_del_items               = "Undo Delete {num} items";
  public String undo_del_txn                 = "Undo Delete Transaction";
  public String undo_del_txns                = "Undo Delete {num} Transactions";
  public String undo_mod_item                = "Undo Modify Item";
  public String undo_mod_items               = "Undo Modify {num} Items";
  public String undo_mod_txn                 = "Undo Modify Transaction";
  public String undo_mod_txns                = "Undo Modify {num} Transactions";
  /**
   * {x} is filled with a whole action text. Keep the braces and the letter x exactly as written,
   * both here and in redo_x.
   */
  public String undo_x                       = "Undo {x}"; 
  public String redo_x                       = "Redo {x}"; 
  public String unknown                      = "Unknown";
  public String unknown_graph_report         = "Unknown Graph/Report";
  public String unknown_file_type            = "Unknown file type";  
  /**
   * The embedded \n forces a line break before the colon. The trailing space separates the colon
   * from the text appended after it.
   */
  public String unknown_txn_correction       = "Your financial institution specified an operation that\nPelnovia does not understand: ";
  public String unknown_txn_type             = "Error:  Got transaction of unknown type";
  public String unmerge_txn                  = "Un-Merge from Download";
  public String unmerge_txn_desc             = "The selected transaction was merged with a downloaded transaction.  Use this button if the downloaded transaction was erroneously merged with the transaction in the register.";
  public String unmerge_txns_desc            = "One or more of the selected transactions were merged with downloaded transactions.  Use this button if the downloaded transactions were erroneously merged with the transactions in the register.";
  public String unregistered                 = "Unregistered";  
  public String unsigned_ext_uninstall       = "Uninstall";
  /**
   * {name} sits inside single quotes, so the substituted text appears quoted. The quotes are
   * literal characters, not placeholder syntax.
   */
  public String unsigned_ext_warning_short   = "The extension '{name}' is not verified and should be considered unsafe";
  public String untitled                     = "Untitled";
  public String up                           = "Up";
  public String upcoming                     = "Upcoming";  
  public String upcoming_items               = "Upcoming Items";
  public String upcoming_pmt                 = "Upcoming Payment";  
  public String update                       = "Update";  
  public String update_all                   = "Update All";
  public String update_ext_msg               = "Please confirm that you would like to install this extension";
  public String update_from                  = "Update from";  
  public String update_graph_tip             = "Update existing memorized graph";
  public String update_report_tip            = "Update existing memorized report";
  public String updateable_extensions        = "Updates";  
  public String upgrade_win_title            = "Upgrade Data";
  public String upgrading_data___            = "Upgrading data from old version...";
  public String url                          = "URL";  
  public String use_constant_currency        = "Use constant currency";
  public String use_bank_clearance_dates     = "Use Bank Dates for Merged Transactions";
  public String use_proxy                    = "Use Proxy";  
  public String use_tax_related              = "Only tax related";  
  public String use_vat                      = "Use VAT/GST";  
  public String username                     = "User Name";  
  public String value                        = "Value";  
  public String vat_acct                     = "VAT/GST Category";  
  public String vat_config_exp               = "To enter the VAT/GST rates, select the account(s) for which taxes apply on the left side.  Enter the tax rate in the column to the right of that account.  Also select an expense account/category where the taxes will be assigned.";  
  public String vat_pct                      = "Tax rate (%)";  
  public String vat_txns_editor              = "VAT/GST Transactions";
  public String vat_txns_exp                 = "Listed below are all of the transaction in the selected account that apply to VAT/GST-enabled categories.  Click in the Tax Rate (%) or VAT/GST Account columns to override the default tax rate and category for each transaction.";  
  public String vendor                       = "Vendor";  
  public String vendor_url                   = "Vendor Web Site";  
  public String version                      = "Version";  
  public String view                         = "View";  
  public String voucher_checks               = "Voucher Checks";  
  public String waiting_for_authorization    = "Waiting for Authorization";  
  /**
   * This has the same English text as warning_text but is a separate field, so a translation can
   * give them different words.
   */
  public String warning                      = "Warning";  
  /**
   * The asterisks are literal decoration around the count; only {num} is replaced.
   */
  public String warning_sec_splits_validation = "** {num} security split warnings **";  
  /**
   * "W" is the first letter of warning_text ("Warning"). Keep the two consistent when changing
   * either one.
   */
  public String warning_mnemonic             = "W";
  public String warning_text                 = "Warning";  
  public String web_browser                  = "Browser";  
  public String web_view                     = "Web Page";  
  public String wed_s                        = "Wed";
  public String week                         = "Week";  
  public String welcome_create_file          = "Create a new account set";
  public String welcome_create_file_desc     = "Start building a set of accounts, budgets, transactions and reminders";
  public String welcome_get_help             = "Get help with using Pelnovia";
  public String welcome_get_help_desc        = "Visit Acme Softworks's support site to get help using Pelnovia or trade tips with other customers";
  public String welcome_import_file          = "Import new account set";
  public String welcome_import_file_desc     = "Transfer accounts, transactions and securities from a QIF or Pelnovia file";
  public String welcome_import_qem           = "Migrate from Quicken Essentials";
  public String welcome_import_qem_desc      = "Automatically migrate your accounts and transactions from an existing Quicken Essentials for Mac data file";
  public String welcome_subscribe            = "Subscribe to newsletter";
  public String welcome_subscribe_desc       = "Register to receive infrequent updates related to Pelnovia and other products from Acme Softworks";
  /**
   * The placeholder is {appname}, not xxx; only the brace token in the text matters for
   * substitution.
   */
  public String welcome_to_xxx               = "Welcome to {appname}";
  /**
   * {version} must stay spelled as written for the version text to replace it.
   */
  public String welcome_version              = "Version {version}";
  public String will_process                 = "Will Process";
  public String window                       = "Window";
  /**
   * This has the same English text as window, yet is a separate field; editing one does not change
   * the other.
   */
  public String window_menu                  = "Window";
  public String windows_laf                  = "Windows";
  public String wrong_encryption_password_or_data_version = "Incorrect passphrase.  Please try again";
  public String xtnsns                       = "Extensions";
  public String year                         = "Year";
  public String year_to_date                 = "Year to date";
  public String yes                          = "Yes";
  public String yes_emails                   = "Yes, I would like to receive information emails";
  public String zero_bal_asof_tip            = "Account has a zero balance as of the given date.";
  public String zero_bal_preview_clear_tip   = "Remove special markings on accounts";
  public String zero_bal_preview_tip         = "Mark accounts in list that have a zero balance";
  public String zero_bond                    = "Zero-Coupon";
  /**
   * The message tells the user that all fields must hold positive numbers.
   */
  public String zero_value                   = "One of the fields contains an invalid number.  All fields must contain positive numbers.";
  public String zip                          = "Postal Code";  
  /**
   * This is the heading text for the group of export row labels that follows. Each xprt_key_ field
   * below holds the readable name for one row kind, keyed by the short suffix in its field name.
   */
  public String xprt_key                   = "Export Key";
  public String xprt_key_h                   = "Header";
  public String xprt_key_ah                  = "Account Header";
  public String xprt_key_sh                  = "Security Header";
  public String xprt_key_ast                = "Account Subtotal";
  public String xprt_key_sst                = "Security Subtotal";
  public String xprt_key_cat                = "Cash Account Total";
  public String xprt_key_at                 = "Account Total";
  public String xprt_key_sat                = "Security Account Total ";
  public String xprt_key_st                 = "Security Total";  
  public String xprt_key_cgt                = "Cash Grand Total";
  public String xprt_key_rst                = "Report Subtotal";
  public String xprt_key_gt                 = "Grand Total";
  public String xprt_key_w                  = "Warning";
  public String xprt_key_p                  = "Parameters";
  public String xprt_key_rdr                = "Reminder Detail Row";
  public String xprt_key_rsr                = "Reminder Split Row";
  public String xprt_key_rfo                = "Reminder Future Occurrence";    
  public String xprt_key_iesh               = "Income Expense Section Header";  
  public String xprt_key_ieh                = "Income Expense Header";  
  public String xprt_key_ier                = "Income Expense Row";
  public String xprt_key_ietr               = "Income Expense Transaction Row";  
  public String xprt_key_ieast              = "Income Expense Account Subtotal";
  public String xprt_key_iest               = "Income Expense Subtotal";
  public String xprt_key_iegsh              = "Income Expense Realized Gains Section Header";
  public String xprt_key_iegr               = "Income Expense Realized Gains Row";
  public String xprt_key_iegtr              = "Income Expense Realized Gains Transaction Row";
  public String xprt_key_iegast             = "Income Expense Realized Gains Security Subtotal";
  public String xprt_key_iegist             = "Income Expense Realized Gains Investment Account Subtotal";
  public String xprt_key_iegst              = "Income Expense Realized Gains Subtotal";
  public String xprt_key_ath                = "Asset Type Header";
  public String xprt_key_aar                = "Asset Account Row";
  public String xprt_key_att                = "Asset (major) Type Total";
  public String xprt_key_astst              = "Asset (minor) Sub Type Subtotal";
  public String xprt_key_gta                = "Grand Total Asset";
  public String xprt_key_gtd                = "Grand Total Debt";    
  public String xprt_key_ct                 = "Category Total";
  public String xprt_key_cst                = "Category Subtotal";
  public String xprt_key_ctst               = "Category Type Subtotal";
  public String xprt_key_atst               = "Account Type Subtotal";
  public String xprt_key_ad                 = "Account Detail";
  public String xprt_key_cd                 = "Category Detail";
  public String xprt_key_sgr                = "Security Gain Realized";
  public String xprt_key_sgu                = "Security Gain Unrealized";
  /**
   * The parenthesized part is literal text in the label, not a placeholder.
   */
  public String xprt_key_sgue               = "Security Gain Unrealized Error (invalid cost basis)";
  public String xprt_key_sgret              = "Security Gain Realized ERROR Term";
  public String xprt_key_sgrlt              = "Security Gain Realized LT";
  public String xprt_key_sgrst              = "Security Gain Realized ST";
  public String xprt_key_sgult              = "Security Gain Unrealized LT";
  public String xprt_key_sgrlot             = "Security Gain Realized Lot Allocation";
  public String xprt_key_sgrlotf            = "Security Gain Realized Lot Allocation Fee";
  public String xprt_key_sgrra              = "Security Gain Realized Report Adjustment";
  public String xprt_key_sgrlotra           = "Security Gain Realized Lot Report Adjustment";
  public String xprt_key_sgulot             = "Security Gain Unrealized Lot Allocation";
  public String xprt_key_sgulotra           = "Security Gain Unrealized Lot Report Adjustment";
  public String xprt_key_sgust              = "Security Gain Unrealized ST";
  public String xprt_key_sguet              = "Security Gain Unrealized ERROR Term";
  public String xprt_key_atrst              = "Account Total Subtotal";
  public String xprt_key_atug               = "Account Total Unrealized Gains";
  public String xprt_key_gtrst              = "Grand Total Report Subtotal";
  public String xprt_key_gtug               = "Grand Total Unrealized Gains";
  public String xprt_key_gtlotr             = "Grand Total Lot-Matching Realized Gains";
  public String xprt_key_gtlotu             = "Grand Total Lot-Matching Unrealized Gains";
  public String xprt_key_gtavgr             = "Grand Total Average Cost Realized Gains";
  public String xprt_key_gtavgu             = "Grand Total Average Cost Unrealized Gains";
  public String xprt_key_sar                = "Security Action Row";
  public String xprt_key_sarra              = "Security Action Row Report Adjustment";
  public String xprt_key_sarca              = "Security Action Row Currency Adjustment";
  public String xprt_key_sarlot             = "Security Action Row Lot Allocation";
  public String xprt_key_sarlotra           = "Security Action Row Lot Report Adjustment";
  public String xprt_key_gtlot              = "Grand Total Lot-Matching";
  public String xprt_key_gtavg              = "Grand Total Average Cost";
  public String xprt_key_chh                = "Currency History Header";
  public String xprt_key_chr                = "Currency History Record";
  public String xprt_key_cht                = "Currency History Total";
  public String xprt_key_shr                = "Security History Record";
  public String xprt_key_ch                 = "Cash Header";
  public String xprt_key_lot                = "Security Lot";
  public String xprt_key_lots               = "Security Lot Sale";
  public String xprt_key_lote               = "Security Lot Error";
  public String xprt_key_lotes              = "Security Lot Error Sale";
  public String xprt_key_lotsh              = "Security Lot Short";
  /**
   * Brackets and parentheses inside these lot labels are plain text and are shown as is.
   */
  public String xprt_key_lotshs             = "Security Lot Short (Sale)";
  public String xprt_key_lotshc             = "Security Lot Cover (Buy)";
  public String xprt_key_lotf               = "Security Lot Fee";
  public String xprt_key_lotfs              = "Security Lot Fee Sale";
  public String xprt_key_lotra              = "Security Lot Report Adjustment";
  public String xprt_key_sstr               = "Security Realized Gains by Transaction Date";
  public String xprt_key_atr                = "Account Realized Gains by Transaction Date";
  public String xprt_key_gtr                = "Grand Total Realized Gains by Transaction Date";
  public String xprt_key_gtlotrr            = "Grand Total Lot-Matching Realized Gains by Transaction Date";
  public String xprt_key_gtavgrr            = "Grand Total Average Cost Realized Gains by Transaction Date";
  public String xprt_key_ss                 = "Security Split";  
  public String xprt_key_iah                = "Investment Account Header";
  public String xprt_key_iasst              = "Investment Account Security Security Subtotal";
  public String xprt_key_iat                = "Investment Account Total";
  public String xprt_key_sacf               = "Security Account Cash Flows";
  public String xprt_key_iacf               = "Investment Account Cash Flows";
  public String xprt_key_gtcf               = "Grand Total Cash Flows";  
  public String xprt_key_tr                 = "Transaction Row";
  public String xprt_key_gst                = "Group Subtotal";
  public String xprt_key_sb                 = "Starting Balance";
  public String xprt_key_trs                = "Transaction Row Split";  
  public String xprt_key_cb                 = "Closing Balance";
  public String outgoing                    = "Outgoing";
  public String incoming                    = "Incoming";
  public String filter_label                = "Filters";
  /**
   * {x} here is a separate placeholder from the one in undo_x, even though it is spelled the same
   * way.
   */
  public String filter_txns_x_label         = "Showing: {x}";
  /**
   * '{tag}' is shown in literal single quotes around whatever replaces the token.
   */
  public String filter_has_tag              = "Contains Tag '{tag}'";
  public String create_extension            = "Create Extension";
  public String checknums_recents           = "Recent Entries";
  public String checknums_recents_none      = "Don't include";
  public String checknums_recents_from_account      = "Include from same account";
  public String checknums_recents_all       = "Include from all accounts";
  public String checknums_recents_max       = "Max Entries";
  public String set_as_default              = "Save as Default";
  public String reset_to_default            = "Reset to Default";
  public String edit_list                   = "Edit List...";
  public String check_num_settings          = "Items in the list below will appear, along with check numbers from any recent transactions, in the Check Number popup when editing a transaction";
  public String check_num_settings_title    = "Check Number Settings";
  public String check_num_settings_show_nextnum = "Show Next-Check-Number Option";
  public String check_num_settings_show_print = "Show Print-Check Option";
  public String check_num_nextnum           = "Next Check#";
  public String check_num_printnum          = "Print";
  public String select_or_create_script     = "Select or Create Script";
  public String use_default_settings        = "Use Default Settings";
  public String account_specific_settings   = "Account-specific Settings";
  public String check_num_settings_label    = "Check Numbers";
  public String file_encoding               = "Text Encoding";
  public String selection                   = "Selection";
  public String plaid_setup_msg             = "To connect your accounts to Pelnovia, please find and connect to your bank below";

  /**
   * These are the labels for the balance popup's selection summary. Each one is a separate field
   * even where its text repeats a label used elsewhere, such as "Account" or "Category".
   */
  public String bal_popup_selection_cash_value   = "Cash value";
  public String bal_popup_selection_count   = "Count";
  public String bal_popup_selection_average  = "Average";
  /**
   * The asterisks and capitals are part of the displayed text itself, not formatting markup.
   */
  public String bal_popup_selection_multi  = "** MULTI **";
  public String bal_popup_selection_account  = "Account";
  public String bal_popup_selection_category = "Category";
  public String bal_popup_selection_total_of_selected_txns = "Total of selected txns";
  /**
   * This text is lowercase with no final punctuation, unlike its neighbours.
   */
  public String bal_popup_selection_multi_currency_converted_to_base = "multi-currency converted to base";
  public String bal_popup_selection_base_value = "Base value";
  public String bal_popup_selection_shares = "Shares";
  public String bal_popup_selection_buys = "Buys";
  public String bal_popup_selection_sells = "Sells";
  public String bal_popup_selection_amounts_base   = "Amounts (base)";
  public String bal_popup_selection_fees_base      = "Fees (base)";
  public String bal_popup_selection_amounts_local  = "Amounts (local)";
  public String bal_popup_selection_fees_local     = "Fees (local)";
  public String bal_popup_selection_account_type   = "Account type";
  public String bal_popup_selection_currency   = "Currency";
  public String bal_popup_selection_original_base = "Original base";
    
  /** Singleton instance */
  private static MDStrings singleton = null;
  
  /**
   * This lock is static and final, so every thread that synchronizes on it uses the same monitor.
   * It exists only to be locked. The singleton field above starts as null; doing its null check
   * and its assignment together under this one lock stops two threads from each building an
   * instance.
   */
  private static final Object singletonLock = new Object();

  /**
   * These instance fields are declared after the static members, but they are still set per
   * instance at construction. The static singleton fields are set once, when the class loads.
   */
  public String ofx_service      = "Connect to OFX Service";
  public String ofx_service_desc = "Connect via the standard OFX protocol directly to many financial institutions' services";
  // Pelnovia+
  public String mdplus                     = "Pelnovia+";
  public String mdplus_setup               = "Set Up Pelnovia+";
  public String mdplus_service             = "Connect using Pelnovia+";
  public String mdplus_service_desc        = "Connect to thousands more financial institutions, seamlessly and securely. Note: requires a small monthly or annual fee";
  public String mdplus_signup_connect      = "Connect to Pelnovia+";
  public String mdplus_signup_link_accounts = "Connect More Accounts";
  public String mdplus_signup_reconnect    = "Re-send Confirmation";
  public String mdplus_signup_subscribe    = "Subscribe to Pelnovia+";
  public String mdplus_signup_connect_accounts = "Connect Accounts";
  public String mdplus_signup_message      = "Pelnovia+ is a premium service for downloading accounts and transactions from thousands of banks and brokerages.";  
  public String mdplus_signup_message2     = "To complete the Pelnovia+ sign-up process, we'll open a customized sign-up form in a web browser.";
  public String mdplus_signup_preparing    = "Preparing sign-up form...";
  public String mdplus_signup_extra_none   = "To sync this file with tens of thousands of banks, enter your email address below and get connected!";
  /**
   * These mdplus_signup_extra_ texts form one set, one per sign-up state. The _unknown entry holds
   * the text shown while the status is still being fetched.
   */
  public String mdplus_signup_extra_pending = "We've sent you a confirmation email. Please check your inbox to confirm your address.";
  public String mdplus_signup_extra_confirmed = "Thanks for confirming your email. The next step is to get connected with a Pelnovia+ subscription!";
  public String mdplus_signup_extra_expired = "Uh oh, it seems that the email confirmation has expired. Not to worry, hit the button below to send another.";
  public String mdplus_signup_extra_subscribed = "Thanks for joining Pelnovia+! The next step is to activate this file.";
  public String mdplus_signup_extra_activated = "The final step is to link your online accounts with Pelnovia. Hit the button below to add or update your accounts.";
  public String mdplus_signup_extra_unknown = "Retrieving Pelnovia+ status...";
  /**
   * This general "Setup" label sits among the Pelnovia+ texts but carries no mdplus_ prefix.
   */
  public String setup                      = "Setup";
  public String mdplus_setup_accounts      = "Accounts";
  public String mdplus_signup_go_to_browser = "Please complete the signup process in the browser";
  public String mdplus_unable_to_register_key = "There was an error registering with Pelnovia+";
  public String mdplus_confirmation_pending = "Waiting for email confirmation. Please check your inbox";
  public String mdplus_pending_subscription = "Email confirmed; Not yet subscribed";
  /**
   * The emoji is outside ASCII, so this source file must be compiled with an encoding that holds
   * it, such as UTF-8. Under a narrower encoding the text would be corrupted or the build would
   * fail.
   */
  public String mdplus_confirmation_expired = "Confirmation expired 😞";
  public String mdplus_subscription_confirmed = "Thanks for subscribing! Now to connect your accounts!";
  public String mdplus_fully_connected     = "You're fully connected!";
  public String mdplus_status_checking     = "Checking status...";
  public String mdplus_manage_account      = "Manage Account";
  public String mdplus_authentication_error = "Pelnovia was unable to authenticate the connection from this file.";
  
  public String match_online_accounts = "Match Online Accounts";
  public String match_online_name  = "Online Name/Number";
  /**
   * The text is the same as bal_popup_selection_account but is a separate field, so changing one
   * leaves the other untouched.
   */
  public String match_local_account  = "Account";
  public String match_local_category = "Category";
  public String account_map_desc      = "The table below defines which online accounts match your own accounts in Pelnovia. If any online accounts (on the left) don't have a corresponding account on the right, you might want to select one.";
  public String mdplus_table_desc      = "The table below shows accounts linked through Pelnovia+ and the local accounts to which they are connected. You can click to change the local connections and also to link or unlink your financial institutions.";

  /**
   * {account} is the only placeholder. The rest is fixed text, so a translation must keep that
   * token intact.
   */
  public String download_history_length_msg = "This is the first download of {account}. How far back would you like to download transactions for this account? Please keep in mind that different banks provide different amounts of historical transactions.";
  public String download_history_length_title = "Download History";
  public String download_all_available      = "All Available";

  public String updater             = "Pelnovia Updater";
  public String install             = "Upgrade";
  /**
   * The trailing colon and space separate this label from the version text placed after it. A
   * translation should keep some separator at the end.
   */
  public String latest_build        = "Latest Version: ";
  public String no_info_about_features = "Detailed release notes not available";
  public String bytes               = "bytes";
  public String error_during_download = "Unable to download file";
  public String check_for_updates   = "Check For Updates";
  public String check_on_startup    = "Check For Updates When Starting";
  public String up_to_date_msg      = "Congratulations, you have the latest version of Pelnovia!";
  /**
   * This holds two placeholders, {new_buildnum} and {old_buildnum}, plus a \n break. A translation
   * may reorder the placeholders but must keep both spelled exactly as written, or the raw braces
   * will show in the output.
   */
  public String new_updater_msg     = "There is a new version ({new_buildnum}) of the updater extension available. You have version {old_buildnum}.\nPlease select the Extensions->Manage Extensions menu to get the latest version of the updater.";
  /**
   * Both {old_version} and {new_version} must survive translation, in whatever order the language
   * needs.
   */
  public String update_available_msg = "An update to Pelnovia is available!  You are currently using Pelnovia {old_version}, and the latest is version {new_version}.";
  public String free_update_msg     = "This update is a free upgrade for you.";
  public String discounted_update_msg = "This upgrade is non-free but is available at a discount.";
  public String paid_update_msg     = "This upgrade is non-free.";
  /**
   * {latest_licensed_version} is the sole placeholder. Its name differs from {new_version} above,
   * so the two cannot be swapped.
   */
  public String latest_licensed_msg = "The latest version which will work with your current license is {latest_licensed_version}.";
  

}

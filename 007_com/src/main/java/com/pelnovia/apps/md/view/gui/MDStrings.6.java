package com.pelnovia.apps.md.view.gui;

// This file is an excerpt of the MDStrings class. This part declares user-facing
// text fields for selectors, securities and lots, sync, table columns, themes and
// transaction filters.
public class MDStrings {
      /**
       * Every field is public and non-final, so any holder of an MDStrings instance can overwrite
       * a value after construction. The literal here is only the starting English text. Fields
       * with identical English text (for example "This Year", "Dark", "Send Payment To") are still
       * separate entries, and merging them would force one shared translation on every place that
       * reads them.
       */
      public String security_lot_details
                = "Security Lot Details";
      public String select_gains_by_tax_date
                = "Select gains by tax date";
      public String select_gains_by_tax_date_tip
                = "Date range selects sales by tax date rather than transaction date";
      public String note_split_adjusted
                = "Adjusted for stock splits";
      public String note_actual_currency
                = "Uses actual transaction dates for currency conversion (includes FX impacts)";
      public String note_valuation_basis
                = "Valued on a constant currency basis (as of date)";
      /**
       * The note says filtering by lot status narrows the rows shown but not the totals. Totals
       * still cover every lot.
       */
      public String note_filter_by_lot_status
                = "Filtering by lot status - totals include results from all lots";
      /**
       * Marks values that are shown but kept out of totals, the same split between display and
       * totals that note_filter_by_lot_status describes.
       */
      public String note_information_only
                = "Information only (excluded from totals)";
      public String sec_lot_lt_st_classification
                = "LT/ST";
      public String sec_accts_status_mixed
                = "Security-level account balances are rolled up into investment account and status is mixed";
      public String gains_by_txn_date
                = "Realized gains by transaction date";
      public String gains_by_txn_date_section
                = "Realized gains by transaction date (reconciliation)";
      public String unmatched_sales
                = "Unmatched sales";
      public String only_show_average_cost_accts
                = "Only show average-cost accounts";
      public String only_show_lot_matching_accts
                = "Only show lot-matching accounts";
      public String lot_status_filters_label
                = "Lot status filters";
      public String show_fully_sold_lots
                = "Show fully sold lots";
      public String show_partially_sold_lots
                = "Show partially sold lots";
      public String show_open_lots
                = "Show open lots";
      public String show_all_basis_types
                = "Show all basis types (lot-matching and average-cost)";
      public String show_hint
                = "Show Hint";
      public String show_in_finder
                = "Show in Finder";
      public String show_file_location
                = "Show File Location";
      public String show_this_doc_folder
                = "Show This File's Folder";
      public String show_docs_folder
                = "Show Documents Folder";
      public String store_passwords
                = "Store Online Passwords in File";
      public String show_comments
                = "Show comments";
      public String show_sell_zero_txns_no_gains
                = "Show sell zero shares transactions with no gains";
      public String show_split_price_val_data
                = "Show split price validation data";
      public String show_st_lt_capital_gains
                = "Show Long-Term / Short-Term gain details";
      public String show_irr_cashflows
                = "Show IRR Cash Flows";
      public String split_factor
                = "Split factor";
      /**
       * A factor relating split-adjusted and original quantities. After a 2-for-1 split, 100
       * original shares correspond to 200 adjusted shares.
       */
      public String split_factor_tip
                = "Represents the factor to convert to/from the original value";
      public String number_lots
                = "#LOTs";
      public String lot_data
                = "Lot Data";
      public String open_cost_basis
                = "Open Cost Basis";
      public String original_cost_basis
                = "Original Cost Basis";
      public String purchased_shares
                = "Purchased shares";
      /**
       * Counts are after split adjustment, so 50 shares bought before a 2-for-1 split show as 100.
       */
      public String purchased_shares_tip
                = "The number of shares purchased into this lot, adjusted for stock splits";
      public String original
                = "Original";
      public String tax_dates
                = "Tax Dates";
      public String transaction_date
                = "Transaction Date";
      public String sale_price
                = "Sale price";
      public String sale_fees
                = "Sale fees";
      /**
       * The text tells the user that a sale's fees appear once, not once per lot. A sale allocated
       * across 3 buy lots shows its fee one time here, even though it touches three lots.
       */
      public String sale_fees_tip
                = "Sale fees charged per sale(s) shown once here as any sell can be allocated to multiple buy lots.";
      public String gross_sale_proceeds
                = "Gross sale proceeds";
      public String sale_fee
                = "Sale fee";
      public String gains_lt
                = "Gains (Long-Term)";
      public String gains_st
                = "Gains (Short-Term)";
      public String gains_et
                = "Gains (Error)";
      public String unrealized_gains_lt
                = "Unrealized Gains (Long-Term)";
      public String unrealized_gains_st
                = "Unrealized Gains (Short-Term)";
      public String unrealized_gains_et
                = "Unrealized Gains (Error)";
      public String long_term_from
                = "Long term from";
      public String lot_status
                = "Lot status";
      public String cost_basis_per_unit
                = "Cost basis per share";
      public String open_shares
                = "Open shares";
      /**
       * Split-adjusted like purchased_shares_tip, so open, sold and purchased counts in one lot
       * are all on the same basis.
       */
      public String open_shares_tip
                = "The number of unsold shares remaining in this lot, adjusted for stock splits";
      public String sold_shares_tip
                = "The number of shares sold from this lot, adjusted for stock splits";
      public String shares_adjusted
                = "Shares Adjusted";
      public String sell_invalid
                = "Invalid Sale";
      public String sell_short_term
                = "Short Term";
      public String sell_long_term
                = "Long Term";
      public String sell_short
                = "Short Sale";
      public String status_fully_sold
                = "Fully Sold";
      public String status_partially_sold
                = "Partially Sold";
      /**
       * Describes a share of the original basis. The values summed across all sales of a lot can
       * reach, but by this wording should not exceed, the lot's original cost basis.
       */
      public String cost_basis_allocated_tip
                = "The portion of the original cost basis consumed by this sale.";
      public String sort_lots_by_status
                = "Sort Lots by status";
      public String show_upcoming_one_week
                = "One Week";
      public String show_upcoming_two_weeks
                = "Two Weeks";
      public String show_upcoming_next_week
                = "Next Week";
      /**
       * {period} and {date} are named placeholders inside the text, not words to show. A
       * translation may move them but has to keep both tokens spelled exactly, braces included, or
       * the substituted value will not appear.
       */
      public String show_upcoming_through
                = "{period} - through {date}";
      public String show_upcoming_one_month
                = "One Month";
      public String show_upcoming_two_months
                = "Two Months";
      public String showFullCat_text
                = "Show full category names";
      public String show_two_lines
                = "Two Lines";
      public String show_ie_in_popup
                = "Show All Accounts in Popup";
      public String show_onlmail
                = "Online Messages...";
      /**
       * The embedded \n splits the message onto two lines in plain text. The double space after
       * "Error:" is part of the text. This string is not HTML, so a <br/> here would show as
       * literal characters.
       */
      public String split_acct_conflict
                = "Error:  Split transactions cannot be assigned to the\nsame account as the parent transaction.";
      public String show_zero_bal_accts
                = "Include zero balance accounts";
      public String only_show_non_zero_balance_accounts
                = "Only show non-zero balance accounts";
      public String only_show_non_zero_balance_securities
                = "Only show non-zero balance securities";
      public String only_show_securities_owned_transacted_during_period
                = "Only show securities owned or transacted during period";
      public String only_show_normal_acct_regs
                = "Only show normal account registers";
      public String show_zero_bal_cost_basis
                = "Show zero balance cost basis";
      public String show_zero_bal_securities
                = "Show zero balance securities";
      public String show_investment_cash_balances
                = "Include investment cash balances";
      public String show_investment_acct_cash_balances
                = "Show investment account cash balances";
      public String show_all_columns
                = "Show all columns";
      public String show_security_acct_rows
                = "Show details per investment account(s)";
      public String show_cost_basis_txns
                = "Show cost basis transactions";
      public String short_positions
                = "Short Positions";
      public String show_short_covers
                = "Show Shorts / Covers";
      public String show_lot_sale_details
                = "Show lot sale details";
      public String show_unrealized
                = "Show unrealized gains";
      public String show_source_code
                = "Show Source";
      public String show_source_list
                = "Show Sidebar";
      public String show_splits
                = "Show Splits";
      public String show_txn
                = "Go To Transaction";
      public String show_xml
                = "Show Raw Details";
      public String show_python_console
                = "Python Scripting...";
      public String tkr_location
                = "Ticker Location";
      public String target_accounts
                = "Target Accounts";
      public String tax_related
                = "Tax Related";
      public String text_snippet
                = "Text Snippet";
      public String show_on_hp
                = "Show on summary page";
      public String show_3d
                = "Show in 3D";
      public String shares_sold
                = "Shares Sold";
      public String shares_remaining
                = "Shares Remaining";
      public String shares_allocated
                = "Shares Allocated";
      public String shares_allocated_tip
                = "The number of sold shares allocated against this lot, adjusted for stock splits";
      public String cost_basis_allocated
                = "Cost Basis Allocated";
      public String shares_available
                = "Shares Available";
      public String shares_available_fmt
                = "All shares: LT = %s  ST = %s";
      /**
       * Same positional rule as shares_available_fmt: the first %s is the long-term value and the
       * second the short-term value. Arguments "150.00" and "-20.00" give "Gains: LT = 150.00  ST
       * = -20.00".
       */
      public String shares_gains_total_fmt
                = "Gains: LT = %s  ST = %s";
      public String today
                = "Today";
      public String translate_currencies___
                = "Translate Currencies...";
      public String tfr_from_loan
                = "Transfer From Loan";
      public String set_base_currency
                = "Set Base Currency";
      public String since_date
                = "Since Date";
      public String similar_txns
                = "Similar Payees";
      public String similar_txns_description
                = "Changes the description and category to match the similar transaction.";
      /**
       * {x} is a placeholder and must survive translation unchanged, braces and lowercase name
       * included.
       */
      public String starting_on_date_x
                = "starting on {x}";
      public String show_full_account_path
                = "Show Full Account Paths";
      public String settings
                = "Settings";
      public String show_acct_balances
                = "Show account balances";
      /**
       * {date} is a placeholder and must be kept verbatim in any translation.
       */
      public String since_x
                = "Since {date}";
      public String sync_window_title
                = "Sync Settings";
      public String sync_pass_label
                = "Encryption Passphrase";
      public String sync_pass_show
                = "Show Passphrase";
      public String sync_enter_pass_title
                = "Sync Encryption Password";
      /**
       * The <html> wrapper marks this text as HTML markup rather than plain text. Removing the
       * opening or closing tag changes how the whole string is treated.
       */
      public String sync_enter_pass_msg
                = "<html>Please enter a password that will be used to encrypt your data.</html>";
      public String sync_enc_pass
                = "Encryption Password";
      /**
       * HTML-wrapped like the other sync messages, so any added line breaks must be <br/> tags.
       */
      public String sync_here_is_your_passwd
                = "<html>Below is the password used to encrypt your data when syncing over dropbox</html>";
      public String sync_add_device
                = "Add Device";
      /**
       * The three literals are joined with + at compile time into one HTML string. Each
       * continuation starts with <br/>, so the line breaks come from those tags rather than from
       * the Java line breaks. Dropping a <br/> runs two lines together, and a \n would not break
       * the line inside the <html> wrapper.
       */
      public String sync_change_pass_msg
                = "<html>The password used to encrypt your data when syncing is shown " +
                  "<br/>below. Please note that changing this password will require disconnecting" +
                  "<br/>and re-syncing Pelnovia on all devices that sync with this file.</html>";
      public String sync_change_pass
                = "Change Passphrase";
      public String sync_remove_device
                = "Remove Device";
      public String sync_stop
                = "Stop";
      public String sync_start
                = "Start";
      public String sync_method
                = "Sync Method";
      public String sync_method_select_shared_folder
                = "Select Shared Folder";
      public String sync_method_none
                = "Don't Sync";
      public String sync_method_dropbox_api
                = "Dropbox Connection";
      public String sync_method_dropbox_folder
                = "Dropbox Folder";
      public String sync_method_shared_folder
                = "Shared Folder";
      public String shared_file_warning_title
                = "Shared File Warning";
      public String sync_password_entry_msg
                = "Enter the encryption password used to sync this document";
      public String tag
                = "Tag";
      public String tag_in_use_msg
                = "The selected tag is in use and could not be deleted";
      public String to_be_printed
                = "To-be-Printed mark";
      /**
       * The text reads as the first half of a sentence, and txn_date_match_window_1 is its second
       * half. They only make sense with a day count between them, giving "...at most 5 days
       * apart". A translation must split its sentence at the same point.
       */
      public String txn_date_match_window_0
                = "Only match downloaded transactions when they are at most";
      /**
       * Second half of the sentence begun by txn_date_match_window_0. It follows the day count, so
       * it carries no leading word that belongs before the number.
       */
      public String txn_date_match_window_1
                = "days apart";
      public String skip_txn
                = "Delete";
      public String source_of_funds
                = "Source";
      public String time_format
                = "Time Format";
      public String send_pmt_menu
                = "Send Payment To";
      public String set_cleared
                = "Mark As Cleared";
      public String summary_page
                = "Summary Page";
      public String status
                = "Status";
      public String lot_label
                = "Lot";
      public String send_online_pmt
                = "Send Online Payment...";
      public String standard
                = "Standard";
      public String show_welcome_screen
                = "Welcome to Pelnovia";
      public String to_currency
                = "To Currency";
      public String show_memo
                = "Show memos";
      public String sidebar_balance
                = "Sidebar Balance Type";
      public String stockSubType_largecap
                = "Large Cap";
      public String stockSubType_midcap
                = "Mid Cap";
      public String stockSubType_smallcap
                = "Small Cap";
      public String stockSubType_value
                = "Value";
      public String stockSubType_growth
                = "Growth";
      public String theme_change_msg
                = "Theme changes will be applied upon restart";
      public String txn_filter_thisyear
                = "This Year";
      public String txn_filter_last60days
                = "60 Days";
      public String txn_filter_last30days
                = "30 Days";
      public String txn_filter_thismonth
                = "This Month";
      public String txn_filter_all
                = "All Transactions";
      public String transfers_out
                = "Transfers Out";
      public String too_many_accts_wtype
                = "There are too many accounts of this type to show";
      public String shutting_down
                = "Closing Pelnovia...";
      public String total
                = "Total";
      public String this_fiscal_year
                = "This Fiscal Year";
      public String this_week
                = "This Week";
      public String translate_currency_win_title
                = "Translate Currencies";
      public String txn_filter_combined
                = "Combined";
      public String show_onlbs
                = "Online Bill Payment...";
      public String show_onlpayees
                = "Online Payees...";
      public String shortcuts
                = "Memorized Graphs and Reports";
      public String this_year
                = "This Year";
      public String sun_s
                = "Sun";
      public String tue_s
                = "Tue";
      public String thu_s
                = "Thu";
      public String txn_checknum
                = "Check#";
      public String txn_debit
                = "Payment";
      public String txn_credit
                = "Deposit";
      public String txn_amount
                = "Amount";
      public String txn_date
                = "Date";
      public String split_label
                = "- split -";
      public String sync_tax_date
                = "Set Tax Date from Date";
      public String seprt_tax_date
                = "Separate Tax Date for Transactions";
      public String set_uncleared
                = "Mark As Uncleared";
      public String this_month
                = "This Month";
      public String show_average_doublecat
                = "Show double-category average cost data (obsolete IRS method)";
      public String totals
                = "Totals";
      public String stacked
                = "Stacked";
      public String sync_error_secondary_with_no_sync_method
                = "Error: no sync method on a secondary node";
      public String selected_checks
                = "Selected Checks...";
      public String selection_details_view
                = "Show Selection Details";
      public String selection_details_view_inwindow
                = "In main window";
      public String selection_details_view_separate
                = "In separate popup";
      public String selector_add
                = "Add >";
      public String selector_addall
                = "Add All >>";
      public String selector_addexcept
                = "Add Except >>";
      public String selector_advanced
                = "Advanced";
      public String selector_basic
                = "Basic";
      public String selector_remove
                = "< Remove";
      public String selector_removeall
                = "<< Remove All";
      public String selector_removeexcept
                = "<< Remove Except";
      public String selector_title
                = "Select Items";
      public String sell_zero_shares_assume_no_gain
                = "Sell zero shares, assume no gain";
      public String send_payment
                = "Send Payment";
      public String send_pmt_to
                = "Send Payment To";
      public String september
                = "September";
      public String set_reconciling
                = "Mark As Reconciling";
      public String settingsTitle_text
                = "Budget Bars Settings";
      public String show
                = "Show";
      public String show_all_accounts
                = "Show all accounts";
      public String show_archive
                = "Show Backup Folder";
      public String show_legend
                = "Show Legend";
      public String show_developer_console
                = "Show Developer Console";
      public String show_on_open_label
                = "When Starting";
      public String show_online_txns
                = "Show Online Transactions";
      public String show_online_ledger_balance
                = "Show online 'ledger' balance";
      public String show_online_available_balance
                = "Show online 'available' balance";
      public String show_other_side
                = "Show Other Side";
      public String currency_revaluation_option
                = "Currency Conversions";
      /**
       * Tooltip for the currency_revaluation_option choice. The four revalue_fx_* labels that
       * follow are its options.
       */
      public String currency_conversion_date_tooltip
                = "Specifies the conversion date used for inter-currency calculations";
      public String revalue_fx_using_txn_date
                = "As of transaction dates";
      public String revalue_fx_to_interval_date
                = "As of interval end dates";
      public String revalue_fx_using_report_end
                = "As of report end date";
      public String revalue_fx_using_today
                = "As of today";
      /**
       * Names the adjustment row that absorbs the difference between summing per-transaction
       * conversions and converting a subtotal once. Converting 10 + 10 at two different rates and
       * converting 20 at a single rate can differ, and this row carries that difference.
       */
      public String revalue_fx_adjustment_tooltip
                = "Adjustment entry to reconcile differences arising from summing transaction-level FX currency conversions versus converting the aggregated subtotal or grand total.";
      public String stock_splits_option
                = "Stock splits option";
      /**
       * Describes the three choices listed as unadjusted_qtys, split_adjusted_to_report_end and
       * split_adjusted_to_today.
       */
      public String stock_splits_option_tooltip
                = "Choose whether share quantities are shown unadjusted, or split-adjusted to the report end date or today to show all quantities on a normalised and consistent basis.";
      /**
       * The '*' named in the text is the marker the column uses for normalised quantities, so the
       * tooltip and the column marker must stay in step. {date} is a placeholder to keep verbatim.
       */
      public String stock_splits_option_column
                = "Indicates whether the security had stock splits during the report period. '*' indicates quantities normalised (split-adjusted to {date}).";
      /**
       * {date} is a placeholder; the rest of the sentence may be reworded around it.
       */
      public String stock_splits_option_split_ajusted
                = "Historical share quantities normalised (split-adjusted to {date})";
      public String unadjusted_qtys
                = "Unadjusted quantities";
      public String split_adjusted_to_report_end
                = "Split-adjusted to report end";
      public String split_adjusted_to_today
                = "Split-adjusted to today";
      public String shares_as_entered
                = "Shares as entered";
      /**
       * {date} is a placeholder that must survive translation unchanged.
       */
      public String shares_held_on
                = "Shares held on {date}";
      public String buy_price
                = "Buy price";
      public String show_errors
                = "Show errors";
      public String show_securities_with_no_activity
                = "Show securities with no activity";
      public String sort_ascending
                = "Ascending";
      public String sort_by
                = "Sort by";
      public String sortby_account
                = "Account";
      public String sortby_amount
                = "Amount";
      public String sortby_checknum
                = "Check#";
      public String sortby_date
                = "Date";
      public String sortby_date_amount
                = "Date/Amount";
      public String sortby_date_checknum
                = "Date/Check#";
      public String sortby_date_entered
                = "Date Entered";
      public String sortby_date_status
                = "Date/Status";
      public String sortby_description
                = "Description";
      public String sortby_status
                = "Cleared Status";
      public String sortby_status_checknum
                = "Status/Check#";
      public String source_accounts
                = "Source Accounts";
      public String specify_manually
                = "Specify manually";
      public String specify_pmt
                = "Specify Payment";
      public String split
                = "split";
      /**
       * The trailing space is part of the text. The label reads as an opening fragment ("- ")
       * meant to sit before a value, and trimming it would glue that value to the dash.
       */
      public String split_label1
                = "- ";
      /**
       * The leading and trailing spaces belong to the text, framing whatever precedes it, as in "-
       * 3 splits - " when joined with split_label1. Trimming either side changes the spacing of
       * the joined label.
       */
      public String split_label2
                = " splits - ";
      public String split_txn
                = "Split...";
      public String split_win_title
                = "Edit Splits";
      public String srch
                = "Search";
      public String srch_by_acct
                = "Account";
      public String srch_by_amt
                = "Amount";
      public String srch_by_checknum
                = "Check#";
      public String srch_by_cleared
                = "Cleared";
      public String srch_by_date
                = "Date";
      public String srch_by_desc
                = "Payee";
      public String srch_by_memo
                = "Memo";
      public String srch_by_action
                = "Action";
      public String srch_by_tag
                = "Tags";
      public String srch_op_intersect
                = "And (Intersection)";
      public String srch_op_union
                = "Or (Union)";
      /**
       * Read with srch_range1 as "Between ... and ...", with a value on each side. A translation
       * has to keep the two pieces in an order that still reads correctly around the values.
       */
      public String srch_range0
                = "Between";
      public String srch_range1
                = "and";
      public String srch_range2
                = "";
      public String srch_use_tax_date
                = "Use tax date";
      public String start_bal
                = "Initial Balance";
      public String state
                = "State";
      public String stop_script
                = "Stop";
      public String strike_price
                = "Exercise Price";
      public String submit
                = "Submit";
      public String subtype_inuse_tip
                = "This subtype is in use by these Securities:";
      public String summary
                = "Summary";
      public String iclouddrive
                = "iCloud Drive";
      public String sync_method_iclouddrive
                = "iCloud Drive";
      public String iclouddrive_sync_instructions
                = "Sync with iCloud Drive. This will allow Pelnovia to process synced data even if you're not connected to the Internet at the time.";
      public String syncing___
                = "Syncing\u2026";
      /**
       * Plain form without the trailing ellipsis that syncing___ carries.
       */
      public String syncing
                = "Syncing";
      public String table_column_account
                = "Account";
      public String table_column_account_action
                = "Account/Action";
      public String table_column_action
                = "Action";
      public String table_column_amount
                = "Amount";
      public String table_column_irr
                = "Annual IRR %";
      public String table_column_balance
                = "Balance";
      public String table_column_balance_due
                = "Balance Due";
      public String table_column_buys
                = "Buys";
      public String table_column_cashbal
                = "Cash Balance";
      public String table_column_category
                = "Category";
      public String table_column_cc_charge
                = "Charge";
      public String table_column_cc_pmt
                = "Payment";
      public String table_column_checknum
                = "Check#";
      /**
       * A single-character header, unlike the other table_column_* labels. A longer translation
       * may not fit a narrow column.
       */
      public String table_column_clearedchar
                = "C";
      public String table_column_cost_basis
                = "Cost Basis";
      public String table_column_credit
                = "Deposit";
      public String table_column_date
                = "Date";
      public String table_column_debit
                = "Payment";
      public String table_column_decrease
                = "Decrease";
      public String table_column_description
                = "Description";
      public String table_column_fee
                = "Fee";
      public String table_column_feecat
                = "Fee Category";
      public String table_column_feerate
                = "Fee Rate";
      public String table_column_gains
                = "Gains";
      public String table_column_gross
                = "Gross";
      public String table_column_increase
                = "Increase";
      public String table_column_interval
                = "Interval";
      public String table_column_losses
                = "Losses";
      public String table_column_memo
                = "Memo";
      public String table_column_net
                = "Net";
      public String table_column_price
                = "Price";
      public String table_column_rate
                = "Rate";
      public String table_column_rate_inverted
                = "Rate (inverted)";
      public String table_column_return_period
                = "Return Amount";
      public String table_column_return_rate
                = "Return %";
      public String table_column_irr_1yr
                = "1-Year IRR %";
      public String table_column_irr_3yr
                = "3-Year IRR %";
      public String table_column_irr_5yr
                = "5-Year IRR %";
      public String table_column_irr_all
                = "All IRR %";
      public String table_column_running_total
                = "Running Total";
      public String table_column_sale_curr_value
                = "Sale/Current Value";
      public String table_column_sales
                = "Sales";
      public String table_column_shares
                = "Shares";
      public String table_column_shares_today
                = "Shares Today";
      public String table_column_source
                = "Source Account";
      public String table_column_source_dest
                = "Source/Destination";
      public String table_column_splitratio
                = "Split Ratio";
      public String table_column_tags
                = "Tags";
      public String table_column_target
                = "Target Account";
      public String table_column_taxdate
                = "Tax Date";
      public String table_column_ticker
                = "Ticker";
      public String table_column_vat
                = "VAT";
      public String table_payment_number
                = "Pmt";
      public String tag_inuse_tip
                = "Tag is in use by one or more transactions in these accounts:";
      public String theme_name
                = "Theme";
      public String theme_name_classic
                = "Classic";
      public String theme_name_custom
                = "Custom";
      public String theme_name_default
                = "Default";
      public String theme_name_high_contrast
                = "High Contrast";
      /**
       * Same English text as theme_name_dark but a separate entry, so the two can be translated
       * differently.
       */
      public String theme_name_mac_dark_mode
                = "Dark";
      public String theme_name_darcula
                = "Flat Dark";
      public String theme_name_light
                = "Light";
      public String theme_name_dark
                = "Dark";
      public String theme_name_solarized_dark
                = "Solarized Dark";
      public String theme_name_solarized_light
                = "Solarized Light";
      public String this_quarter
                = "This Quarter";
      public String three
                = "Three";
      public String title_text
                = "Budget Bars";
      public String tkr_nowhere
                = "Nowhere";
      public String to_acct
                = "To";
      public String to_file
                = "To File";
      public String to_payee
                = "To Payee";
      public String tools
                = "Tools";
      public String tools_address_book
                = "Address Book";
      public String tools_calc
                = "Calculators";
      public String tools_exp_vat_editor
                = "VAT/GST Settings";
      public String tools_loan_calc
                = "Loan Calculator";
      public String tools_normal_calc
                = "Calculator";
      public String tot_pmt
                = "Total Payment";
      public String total_expenses
                = "Total Expenses";
      public String total_from
                = "Total From";
      public String total_income
                = "Total Income";
      public String total_to
                = "Total To";
      public String transfers_in
                = "Transfers In";
      public String try_again
                = "Try again.";
      public String two
                = "Two";
      public String two_line_mode
                = "Two Line Mode";
      public String txn_account
                = "Category";
      public String txn_details
                = "Details";
      public String txn_filter_cleared
                = "Cleared";
      public String txn_filter_confirmed
                = "Confirmed";
      public String txn_filter_divided
                = "Divided";
      public String txn_filter_new
                = "Unconfirmed";
      public String txn_filter_none
                = "None";
      public String txn_filter_uncleared
                = "Uncleared";
}

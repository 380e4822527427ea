package com.pelnovia.apps.md.view.gui;

/**
 * Display text for labels, messages and option names.
 */
public class MDStrings {
    /**
     * The leading "#" is literal text.
     */
    public String num_pmts_rem    = "# of Payments Remaining";
    /**
     * The count is written into the text itself, so this string fits exactly one transaction only.
     * Any other count needs a different string.
     */
    public String one_unconfirmed_txn    = "1 Unconfirmed Transaction";
    public String first_chk_num    = "First Check Number";

    public String BUDGETS   = "BUDGETS";
    public String CATEGORIES    = "CATEGORIES";
    public String EXPENSE_CAT    = "EXPENSE CATEGORIES";
    public String GRAPHS    = "GRAPHS";
    public String INCOME_CAT    = "INCOME CATEGORIES";
    public String LLIDP    = "Lot-Matching";
    public String LT_cap_gains    = "Long-Term Capital Gains";
    public String MT_cap_gains    = "Mid-Term Capital Gains";
    public String memorized    = "Memorized";
    public String REPGRAPHS    = "GRAPHS & REPORTS";
    public String REPORTS    = "REPORTS";
    public String ST_cap_gains    = "Short-Term Capital Gains";
    public String TRANSFERS_IN    = "TRANSFERS IN";
    public String TRANSFERS_OUT    = "TRANSFERS OUT";
    public String a_s    = "Perform autosave";
    public String a_s_every    = "Perform autosave every";
    /**
     * The two spaces after the first sentence are part of the text. The same spacing appears in
     * the cleared-transaction warnings.
     */
    public String a_s_question    = "Your autosave file is newer than your data file.  Would you like to use the autosave instead?";
    /**
     * This value is plain text despite the name: it has no tags and does not start with <html>.
     * Each entry is a language, a tab, and then a name. Entries are separated by "\n", and the
     * value itself also begins with a newline. Any code that splits it on tabs and newlines
     * depends on that layout.
     */
    public String about_html    = "" +
            "\n" +
                    "" +
                    "Brazilian/Portuguese\tPaulo Exemplar" +
                    "\n" +
                    "Spanish\tLuis Ficticio" +
                    "\n" +
                    "Italian\tMarco Inventato" +
                    "\n" +
                    "Italian\tCarla Fittizia" +
                    "\n" +
                    "French\tPierre Exemple" +
                    "\n" +
                    "French\tMarc Fictif" +
                    "\n" +
                    "French  Anne Modele" +
                    "\n" +
                    "German\tHans Beispiel" +
                    "\n" +
                    "German\tKarl Muster" +
                    "\n" +
                    "German\tOtto Platzhalter" +
                    "\n" +
                    "German\tGreta Vorlage" +
                    "\n" +
                    "";

    public String about_pelnovia    = "About Pelnovia";
    public String about_trans    = "Translations";
    public String accept_all_txns    = "Confirm All";
    /**
     * {keystroke} and {numtxns} are named slots, not literal words. A translation must keep them
     * spelled exactly as they are.
     */
    public String accept_oltxn_label    = "Press {keystroke} to confirm the selected transaction";
    /**
     * This is the plural counterpart of the previous line. It adds the {numtxns} count slot.
     */
    public String accept_oltxns_label    = "Press {keystroke} to confirm the {numtxns} selected transactions";
    public String accept_txn    = "Confirm";
    public String account    = "Account";
    public String account_amount    = "Account Amount";
    public String account_currency    = "Account Currency";
    public String account_book_already_exists    = "Sorry, an account set with this name already exists";
    public String account_book_name    = "Account Set Name";
    public String account_description    = "Description";
    public String account_details    = "Account Details";
    public String account_info_title    = "Account Info";
    public String account_is_inactive    = "Inactive";
    public String account_name    = "Account Name";
    public String account_number    = "Account Number";
    public String account_sets    = "Account Sets";
    public String account_shares    = "Account Shares";
    public String amount_currency    = "Amount Currency";
    public String amount_shares    = "Amount Shares";
    public String account_type    = "Account Type";
    public String account_type_Investment    = "Investment";
    public String account_type_bank    = "Bank";
    public String account_type_expense    = "Expense";
    public String account_type_income    = "Income";
    public String account_url    = "Website";
    public String accounts    = "Accounts";
    /**
     * Pieces joined with + form one compile-time constant, and the split exists only to keep lines
     * short. Each continuation piece starts with a space to keep the words apart, so dropping that
     * space runs two words together.
     */
    public String accountselect_accountnotfound    = "Attempt "
	    + "to process an unknown account. Data may be invalid.";
    public String acct_book_delete_confirmation    = "The Account Set has"
	    + " been successfully deleted";
    public String acct_book_delete_failed    = "The Account Set couldn't"
	    + " be deleted";
    public String acct_list    = "Edit Accounts";
    public String acct_num_with_payee    = "Account # with payee";
    /**
     * Each field name pairs a number with a suffix. With no suffix, the field holds the full name.
     * The S suffix marks the upper-case heading, and the s suffix marks the short singular. Java
     * names are case-sensitive, so acct_type1000S and acct_type1000s are separate fields. The
     * fields are listed in name order, which is why 10000 sits between 1000 and 1000S.
     */
    public String acct_type0    = "Base Account";
    public String acct_type0S    = "BASE";
    public String acct_type0s    = "Base";
    public String acct_type1000    = "Bank Account";
    public String acct_type10000    = "Watch List";
    public String acct_type10000S    = "WATCH LIST";
    /**
     * This has the same text as acct_type10000. The two are separate fields, so changing one
     * leaves the other as it is.
     */
    public String acct_type10000s    = "Watch List";
    public String acct_type1000S    = "BANK";
    public String acct_type1000s    = "Bank";
    public String acct_type2000    = "Credit Card Account";
    public String acct_type2000S    = "CREDIT CARDS";
    public String acct_type2000s    = "Credit Card";
    public String acct_type3000    = "Investment Account";
    public String acct_type3000S    = "INVESTMENTS";
    public String acct_type3000s    = "Investment";
    public String acct_type4000    = "Security Account";
    public String acct_type4000S    = "SECURITY";
    public String acct_type4000s    = "Security";
    public String acct_type4300    = "Asset Account";
    public String acct_type4300S    = "ASSET";
    public String acct_type4300s    = "Asset";
    public String acct_type4600    = "Liability Account";
    public String acct_type4600S    = "LIABILITY";
    public String acct_type4600s    = "Liability";
    public String acct_type5000    = "Loan Account";
    public String acct_type5000S    = "LOAN";
    public String acct_type5000s    = "Loan";
    public String acct_type6000    = "Expense Account";
    public String acct_type6000S    = "EXPENSES";
    public String acct_type6000s    = "Expense";
    public String acct_type7000    = "Income Account";
    public String acct_type7000S    = "INCOME";
    public String acct_type7000s    = "Income";

    public String acct_types_to_include    = "Account Types to Include:";
    public String acct_value    = "Account Value";
    public String action_menu    = "Actions";
    public String add    = "Add";
    /**
     * The trailing "..." is part of the text. It is distinct from the plain add string above it.
     */
    public String add___    = "Add...";
    public String add_attachment    = "Add Attachment";
    public String add_ext_desc    = "Please select the source from which"
	    + " you would like to acquire an extension";
    public String add_from_file___    = "Add From File...";
    public String add_module    = "Add Extension";
    public String add_payee    = "Pay someone who is not on the list";
    public String add_payee_header    = "Please fill in the following information for your payee.";
    public String add_payee_title    = "Add Online Payee";
    public String add_payment    = "New Payment";
    public String add_sidebar_dlg_title    = "Add Items";
    public String add_to    = "Add to";
    public String additional_olb_info    = "Additional information from the server:";
    public String addr_sel_tooltip    = "Click here to select an address";
    public String address    = "Address";
    public String address1    = "Address1";
    public String address2    = "Address2";
    public String adjust    = "Adjust";
    public String adjust_local_amount    = "Adjust local amount when updating rates/prices";
    public String adjust_other_amount    = "Adjust foreign amount when updating rates/prices";
    public String adjust_vat    = "Would you like Pelnovia to recalculate"
	    + " the VAT/GST portion of this transaction?";
    public String advanced_search    = "Advanced Search...";
    /**
     * The label shows the option's name together with its recommendation. Changing the wording
     * changes only what the user sees.
     */
    public String aes128_crypto_option    = "AES-128 (Recommended)";
    public String agree    = "I Accept";
    public String allOutOfDate    = "All budget items are out of date.";
    public String all_accounts    = "All Accounts";
    public String all_accts    = "All Investment Accounts";
    public String all_categories    = "All Categories";
    public String all_checks    = "All Checks";
    public String all_dates    = "All dates";
    public String all_expenses    = "All Expenses";
    public String all_fields    = "All Fields";
    public String all_securities    = "All Securities";
    public String allocated_too_many_shares    = "You have allocated an"
	    + " incorrect number of shares.";
    /**
     * This text refers to the 'Next' button by its label. If that button's label changes, this
     * text needs to change with it.
     */
    public String already_changed_pin = "Tick this box and click the 'Next' button if you have already changed your password from the temporary one that was assigned by your financial institution and do not wish to change it again";
    public String alternatives    = "Alternative Actions";
    public String amex    = "AMEX";
    public String amount    = "Amount";
    public String amt_borrowed    = "Amount Borrowed";
    /**
     * The angle brackets are literal text. The value does not start with <html>, so Swing shows
     * them exactly as typed.
     */
    public String any_acct    = "<Any Account>";
    public String any_category    = "<Any Category>";
    public String apply    = "Apply";
    public String apply_dates    = "Apply date range to items";
    public String apply_vat    = "Apply VAT";
    public String apr    = "APR";
    public String apr_rate    = "Interest Rate";
    public String apr_then    = "then";
    public String apr_until    = "until";
    public String april    = "April";
    public String archive___    = "Archive...";
    public String archive_error    = "Archive Error";
    public String archive_file    = "Archive File";
    public String archive_only_clrd    = "Only archive cleared transactions";
    public String archive_only_remove_cleared    = "Only remove cleared transactions";
    public String archive_txns    = "Archive Old Transactions";
    public String archiving_data    = "Archiving...";
    public String as_downloaded_txn    = "Transaction as Downloaded";
    public String as_downloaded_txn_description    = "Revert the transaction to the state it was in when downloaded.";
    public String as_of    = "As of";
    /**
     * The "\n" + "\n" puts a blank line between the warning and the explanation. The "  " puts two
     * spaces before the closing question. The next two messages use the same layout.
     */
    public String ask_delete_cleared_txn    = "Warning: You are attempting"
	    + " to delete a transaction that has already been marked as"
	    + " 'Cleared'.\n" + "\n"
	    + "Deleting this transaction could result in an incorrect"
	    + " 'Cleared Balance.' This may affect your 'Beginning Statement"
	    + " Balance' the next time you attempt to reconcile this account." + "  " + "Would you like to record this change?";
    public String ask_save_cleared_other    = "Warning: The other side of"
	    + " this transaction has already been marked as 'Cleared'.\n" + "\n"
	    + "Changing the amount of this transaction could result in"
	    + " an incorrect 'Cleared Balance' on that account. This may affect"
	    + " your 'Beginning Statement Balance' the next time you attempt to"
	    + " reconcile the other account." + "  " + "Would you like to"
	    + " record this change?";
    public String ask_save_cleared_txn    = "Warning: This transaction has"
	    + " already been marked as 'Cleared'.\n" + "\n"
	    + "Changing the amount of this transaction could result in"
	    + " an incorrect 'Cleared Balance.' This may affect your 'Beginning"
	    + " Statement Balance' the next time you attempt to reconcile this"
	    + " account." + "  " + "Would you like to record this change?";
    /**
     * Unlike the messages above, this one breaks its lines by hand with "\n" inside sentences.
     * Rewording it means moving those breaks as well.
     */
    public String ask_save_cleared_xfer    = "Warning: This transaction"
	    + " has already been marked as 'cleared'\n"
	    + "in one of the accounts to which it is connected.\n" + "\n"
	    + "Changing the amount of this transaction could cause your\n"
	    + "'cleared balance' in another account to be incorrect and\n"
	    + "cause problems the next time you attempt to reconcile\n"
	    + "that account." + "  " + "Are you sure that you would"
	    + " like to record\n" + "this change?";
    public String attachment_error    = "Attachment error";
    public String attachments    = "Attachments";
    public String august    = "August";
    public String authenticated_proxy    = "Proxy Requires Authentication";
    public String autoRollUp_text    = "Roll up child categories";
    public String auto_matchmerge_downloaded_txns    = "Automatically Merge Downloaded Transactions";
    public String auto_merge_txns    = "Automatically Merge Duplicates";
    public String autosave_option_auto    = "Save Changes Automatically";
    public String autosave_option_onexit    = "Save Changes only on Exit";
    public String autosync_pref    = "Automatically Download in Background";
    public String avail_items    = "Available Items";
    public String available_extensions    = "Available";
    public String avg_cost    = "Avg. Cost";
    public String back    = "Back";
    public String backing_up    = "Backing up file";
    public String backup_finished    = "Finished backing up file";
    public String backup_loc_in_root_err    = "Error: Backup location can not"
	    + " be within data set";
    public String backup_loc_not_folder_err    = "Error: Backup location must"
	    + " be a folder";
    public String backup_loc_not_writable_err    = "Error: Backup location must"
	    + " be writable";
    public String bad_addr    = "The address you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_anwp    = "The account number you have entered is"
	    + " invalid." + " It may be longer than the service will accept.";
    /**
     * These pieces end with a full stop, and the second piece starts with a space. Joined
     * together, they read as two sentences with one space between them.
     */
    public String bad_country    = "The state you have entered is invalid."
	    + " It may be longer than the service will accept.";
    /**
     * These five pieces build one message around a field label and two lengths, in this order: _0,
     * label, _1, label, _2, minimum, _3, maximum, _4. With the label Name and the lengths 1 and
     * 32, the result reads: Invalid "Name" field.  The "Name" field must be between 1 and 32
     * characters. The quote marks are split across the pieces, so a translation has to keep each
     * opening and closing quote in the same piece positions.
     */
    public String bad_field_0    = "Invalid \"";
    /**
     * Apart from the quote marks, this piece also carries two spaces between the sentences.
     */
    public String bad_field_1    = "\" field.  The \"";
    public String bad_field_2    = "\" field must be between ";
    public String bad_field_3    = " and ";
    public String bad_field_4    = " characters.";
    public String bad_format_file    = "Error: No valid data found in file";
    public String bad_memo    = "The memo you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_name    = "The name you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_password    = "The password you have entered is"
	    + " invalid.  Please try again.";
    public String bad_payeeID    = "The payee ID you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_phone    = "The phone number you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_state    = "The state you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String bad_zip    = "The state you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String balance    = "Balance";
    public String balance_type    = "Balance Type";
    public String bank_account    = "Bank Account";
    public String bank_name    = "Bank Name";
    public String base_currency    = "Base Currency";
    public String batch_change    = "Batch Change";
    /**
     * {field} is a named slot. batch_msg uses the same slot.
     */
    public String batch_change_txns_msg    = "Change {field} for"
	    + " all selected transactions";
    public String batch_date_increment_days    = "Add days";
    public String batch_date_increment_months    = "Add months";
    public String batch_date_increment_years    = "Add years";
    public String batch_date_set    = "Absolute date";
    public String batch_msg    = "Change {field} to";
    /**
     * This is the account variant of bdgt_item_desc. It uses the same {amt}, {interval} and {cat}
     * slots.
     */
    public String bdgt_acct_item_desc    = "{amt} {interval}"
	    + " to account {cat}";
    public String bdgt_active    = "Active";
    public String bdgt_actual    = "Actual Amount";
    public String bdgt_actual_s    = "Actual";
    public String bdgt_all    = "All";
    public String bdgt_amt    = "Budgeted Amount";
    public String bdgt_amt_s    = "Budgeted";
    public String bdgt_calc    = "Calculate...";
    public String bdgt_calc_desc    = "Pelnovia will calculate a budget"
	    + " based on income and expenses for the time period of your choice."
	    + "\n" + "\n"
	    + "Please select a date range that you would like to use in"
	    + " calculating this budget.";
    public String bdgt_calc_nodates    = "There are not enough days in"
	    + " the selected period to get a useful estimate";
    public String bdgt_class    = "Class";
    public String bdgt_class_d    = "Discretionary";
    public String bdgt_class_i    = "Income";
    public String bdgt_class_m    = "Misc";
    public String bdgt_class_r    = "Required";
    /**
     * This text and the next are joined around two item names: "Item " + first + " overlaps item "
     * + second. For example, the result could read: Item Rent overlaps item Housing. The trailing
     * space here and the leading space in the next piece are part of the text.
     */
    public String bdgt_conflict_0    = "Item ";
    public String bdgt_conflict_1    = " overlaps item ";
    public String bdgt_diff    = "Difference";
    /**
     * This has the same text as bdgt_diff. The two are separate fields, so changing one leaves the
     * other as it is.
     */
    public String bdgt_diff_s    = "Difference";
    public String bdgt_effective_date    = "Effective On";
    public String bdgt_from    = "from";
    public String bdgt_int_m    = "Monthly";
    public String bdgt_int_q    = "Quarterly";
    public String bdgt_int_w    = "Weekly";
    public String bdgt_int_y    = "Yearly";
    /**
     * The slots are {amt}, {interval} and {cat}. The next string adds {exc_cat_list} for the
     * wording that names excluded categories.
     */
    public String bdgt_item_desc    = "{amt} {interval} for everything"
	    + " under category {cat}";
    public String bdgt_item_desc_wsubcats    = "{amt} {interval} for everything"
	    + " under category {cat} except for {exc_cat_list}";
    public String bdgt_name    = "Budget Name";
    public String bdgt_per_acct    = "Account-Specific";
    public String bdgt_prorated_amt    = "Prorated Amount";
    public String bdgt_title    = "Budget Manager";
    public String bdgt_to    = "to";
    public String bdgti_annually    = "Annually";
    public String bdgti_bimonthly    = "Bi-Monthly";
    public String bdgti_biweekly    = "Bi-Weekly";
    public String bdgti_daily    = "Daily";
    public String bdgti_interval    = "Interval";
    public String bdgti_monthly    = "Monthly";
    public String bdgti_norepeat    = "Don't Repeat";
    public String bdgti_once_annually    = "Annually (not prorated)";
    public String bdgti_once_bimonthly    = "Bi-Monthly (not prorated)";
    public String bdgti_once_biweekly    = "Bi-Weekly (not prorated)";
    public String bdgti_once_monthly    = "Monthly (not prorated)";
    public String bdgti_once_semiannually    = "Semi-Annually (not prorated)";
    public String bdgti_once_semimonthly    = "Semi-Monthly (not prorated)";
    public String bdgti_once_trimonthly    = "Tri-Monthly (not prorated)";
    public String bdgti_once_triweekly    = "Tri-Weekly (not prorated)";
    public String bdgti_once_weekly    = "Weekly (not prorated)";
    public String bdgti_semiannually    = "Semi-Annually";
    public String bdgti_semimonthly    = "Semi-Monthly";
    public String bdgti_trimonthly    = "Tri-Monthly";
    public String bdgti_triweekly    = "Tri-Weekly";
    public String bdgti_weekly    = "Weekly";
    public String beep_on_txn_change    = "Beep when Transactions Change";
    public String beg_for_review    = "Thanks for using Pelnovia! Do"
	    + " you have a moment to rate this version so that others can find us?";
    /**
     * {x} and {y} are the two ends of the range. A translation may put them in any order, as long
     * as both remain.
     */
    public String between_dates_x_and_y    = "between {x} and {y}";
    public String biller_ref_info    = "Biller Reference Information";
    public String bluLabel    = "B";
    public String bondSubType_corp    = "Corporate";
    public String bondSubType_junk    = "Junk";
    public String bondSubType_muni    = "Municipal";
    public String bondSubType_revenue    = "Revenue";
    public String bond_broker    = "Bank/Broker";
    public String bond_coupon    = "Coupon Rate";
    public String bond_type    = "Bond Type";
    public String both_currencies    = "Both Currencies";
    public String bp_acct_bankbranch    = "Branch";
    public String bp_acct_bankcity    = "City";
    public String bp_acct_bankname    = "Bank Name";
    public String bp_acct_bankpostal    = "Postal Code";
    public String bp_acct_id    = "Account ID";
    public String bp_acct_key    = "Account Key";
    public String bp_acct_pttacctid    = "PTT Account ID";
    public String bp_acct_type    = "Account Type";
    public String bp_amount    = "Amount";
    public String bp_bankid    = "Bank ID";
    public String bp_branch_id    = "Branch ID";
    public String bp_cust_acct    = "Account#";
    public String bp_dt_due    = "Date Due";
    public String bp_memo    = "Memo";
    public String bp_payee_addr1    = "Address Line 1";
    public String bp_payee_addr2    = "Address Line 2";
    public String bp_payee_addr3    = "Address Line 3";
    public String bp_payee_city    = "City";
    public String bp_payee_country    = "Country";
    public String bp_payee_name    = "Name";
    public String bp_payee_phone    = "Phone";
    public String bp_payee_postal    = "Postal Code";
    public String bp_payee_state    = "State Abbr:";
    public String bpto_bank_acct    = "To Bank Account";
    public String bpto_newpayee    = "To New Payee";
    public String bpto_predefpayee    = "To Predefined Payee";
    public String browse_files    = "Browse...";
    public String budget    = "Budget";
    /**
     * This is a String.format pattern with four %s slots, filled left to right. Values "A",
     * "1.00", "B" and "2.00" give one <tr> with four cells. The second and fourth cells are
     * right-aligned, and the second is followed by two &nbsp; entities. The pattern has no <table>
     * tag, so it only fits inside a table that is built around it. The entities only render as
     * spaces under HTML.
     */
    public String budgetAmountTip_format    = "<tr>"
		+ "<td> %s </td><td align='right'> %s &nbsp;&nbsp; </td>"
	    + "<td> %s </td><td align='right'> %s </td></tr>";
    public String budget_already_exists    = "A budget with the same name"
	    + " already exists";
    public String budget_class    = "Expense Type";
    public String budget_copy_and_rollover_prev_period    = "Copy and rollover"
	    + " previous period";
    public String budget_copy_prev_period    = "Copy previous period";
    public String budget_item    = "Budget Item";
    public String budget_list_win_title    = "Edit Budget List";
    public String budget_tip_title    = "Budgeted amount for time period: ";
    public String budget_use_prev_actual    = "Use actual spending"
	    + " from previous period";
    public String budgets    = "Budgets";
    public String budgets___    = "Budget Manager";
    public String build    = "Build";
    public String buy_now    = "Purchase";
    public String buy_upgrade    = "Upgrade";
    public String by_inv_acct    = "By Investment Account";
    public String by_sec    = "By Security";
    public String cal    = "Calendar";
    public String calc_budget    = "Calculate";
    /**
     * In a Swing text component, the leading <html> makes the text render as HTML. That is why the
     * line breaks are written as <br> and the note uses <i>, since a plain \n would not break the
     * line there. Without the tag, the markup would show literally.
     */
    public String calc_expl_html  ="<html>"
		+"Enter your calculation in the field below.  "
	    +"The result of any mathematical expression will be "
		+"displayed as you type."
	    +"<br><br><i>"
		+"Note:  Virtually all entry fields in Pelnovia "
		+"can interpret complex mathematical expressions.</i></html>"
;
    public String calculate_pmt    = "Calculate Payment";
    public String calibrate_printer    = "Calibrate Printer";
    public String calibrate_printer_title    = "Calibrate Printer";
    public String call    = "Call";
    public String cancel    = "Cancel";
    public String cancel_payment    = "Cancel Payment";
    public String cancel_txn    = "Cancel";
    public String canceled    = "Canceled";
    public String cannot_open_book_file    = "The selected account set "
	    + "appears to be invalid";
    public String cannot_remove_currency1    = "Cannot remove currency"
	    + " that is being used";
    public String cannot_remove_currency2    = "Cannot remove base currency";
    public String cannot_remove_security    = "Cannot remove security"
	    + " that is being used";
    public String cant_delete_nonempty_acct    = "Security accounts that"
	    + " are referenced by transactions or reminders cannot be deleted.";
    public String cant_delete_root_acct    = "You cannot delete the base"
	    + " account!";
    public String cant_edit_splits    = "Split transactions can only be edited"
	    + " via their parent transaction";
    public String casestv_ac    = "Case Sensitive Auto-Completion";
    public String cash    = "Cash";
    public String cashflow_dest    = "To";
    public String cashflow_source    = "From";
    public String cashflow_txn_type    = "CF Txn Type";
    public String cashflow_date    = "CF Date";
    public String cashflow_value    = "CF Value";
    public String categories    = "Categories";
    public String category    = "Category";
    public String category_details    = "Category Details";
    public String category_info_title    = "Category Info";
    public String category_is_inactive    = "Inactive";
    public String category_list    = "Edit Categories";
    public String category_name    = "Category Name";
    public String catsHelp    = "A budget bar is displayed for each category"
	    + " selected.";
    public String catsHelpSelected    = "Number of budget bars";
    public String catsLabel    = "Categories";
    public String cc_exp    = "Expires";
    public String cc_start_bal    = "Initial Debt";
    public String ccard_number    = "Card Number";
    public String cdSubType_broker    = "Brokered";
    public String cdSubType_bumpup    = "Bump Up";
    public String cdSubType_callable    = "Callable";
    public String cdSubType_fixed    = "Fixed Rate";
    public String cdSubType_liquid    = "Liquid";
    public String cdSubType_variable    = "Variable Rate";
    public String cdSubType_zerocoupon    = "Zero Coupon";
    public String cd_apr    = "APR";
    public String cd_name    = "Bank Name";
    public String cd_price    = "Amount";
    public String certificate_error    = "Unable to establish a trusted"
	    + " connection to a service";
    public String check_num_tags    = "Check# Items";
    public String check_type    = "Check Type";
    public String check_version_at_startup    = "Check Version During"
	    + " Startup";
    public String check_versions_ext    = "Check for new updates/extensions";
    public String checks_on_1st_page    = "Checks on First Page";
    public String checks_per_page    = "Checks Per Page";
    public String checks_through_date    = "Checks Through";
    public String checks_with_stubs    = "Checks with Stubs";
    public String chg_curr_msg1    = "You cannot change the currency"
	    + " for a non-empty account";
    public String chg_pin_win_title    = "Change Online Access PIN";
    public String chknum_atm    = "ATM";
    public String chknum_buy    = "Buy";
}

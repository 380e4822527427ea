/*
 * Holds every piece of display text as a public String field whose initial value is the English
 * wording, and serves those texts by key at run time. getSingleton builds one shared instance
 * lazily, and its constructor copies all public String fields into a default map by reflection
 * before anything can change them. loadFromStream parses a UTF-8 string table, and loadFromInfo
 * turns each key into a field name with encodeVariableName, writing the text both into that field
 * and into an override map. getString answers from the overrides first, then the defaults, then
 * the caller's fallback. The static main and helper methods are translation tooling: they compare
 * dictionary files with the current field values and emit Java declarations or lists of texts
 * still to translate.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringEncodingException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * Display text for labels, messages and option names.
 */
public class MDStrings {

    /**
     * A dictionary key beginning with "#_" lands on this field, because encodeVariableName
     * rewrites "#_" as "num_". The key "#_pmts_rem" becomes "num_pmts_rem", which getString and
     * loadFromInfo then find here. If the field were renamed it would be detached from that key,
     * and loadFromInfo would only log a NoSuchField line for it.
     */
    public String num_pmts_rem    = "# of Payments Remaining";
    /**
     * A Java identifier cannot begin with a digit, so keys that start with "1_" are stored under
     * "one_" names, and "1_unconfirmed_txn" maps here. The text is fixed at one item. It pairs
     * with n_unconfirmed_txns further down, which carries a {count} slot for larger numbers.
     */
    public String one_unconfirmed_txn    = "1 Unconfirmed Transaction";
    /**
     * The same digit rule applies here: encodeVariableName turns a leading "1st_" into "first_",
     * so the key "1st_chk_num" is looked up as first_chk_num.
     */
    public String first_chk_num    = "First Check Number";

    /**
     * These upper-case fields are separate entries from their lower-case look-alikes such as
     * budgets and categories further down. The default and override maps are keyed by the exact
     * field name, so getString("BUDGETS", d) and getString("budgets", d) return different texts,
     * and each needs its own translation.
     */
    public String BUDGETS   = "BUDGETS";
    public String CATEGORIES    = "CATEGORIES";
    public String EXPENSE_CAT    = "EXPENSE CATEGORIES";
    public String GRAPHS    = "GRAPHS";
    public String INCOME_CAT    = "INCOME CATEGORIES";
    public String LLIDP    = "Lot-Matching";
    public String LT_cap_gains    = "Long-Term Capital Gains";
    public String MT_cap_gains    = "Mid-Term Capital Gains";
    /**
     * The replacements table in encodeVariableName maps the capitalised key "Memorized" to this
     * lower-case name. A dictionary entry keyed "Memorized" and one keyed "memorized" therefore
     * both end up in this one field, and whichever is applied later wins.
     */
    public String memorized    = "Memorized";
    public String REPGRAPHS    = "GRAPHS & REPORTS";
    public String REPORTS    = "REPORTS";
    public String ST_cap_gains    = "Short-Term Capital Gains";
    public String TRANSFERS_IN    = "TRANSFERS IN";
    public String TRANSFERS_OUT    = "TRANSFERS OUT";
    public String a_s    = "Perform autosave";
    /**
     * Reads as the start of a phrase whose number is placed after it. a_s_minutes near the end of
     * the class holds the unit word "minutes", so a translation has to keep the word order
     * workable around a number set between the two pieces.
     */
    public String a_s_every    = "Perform autosave every";
    /**
     * Plain text with two spaces after the first sentence. It has no HTML wrapper, so line
     * wrapping, if any, has to come from the component that shows it.
     */
    public String a_s_question    = "Your autosave file is newer than your data file.  Would you like to use the autosave instead?";
    /**
     * Despite the _html suffix the value holds no markup. It is a newline-separated list of eleven
     * entries, each a language name and a contributor name joined by a tab, with a newline at the
     * very start and another after the last entry. Splitting on "\n" and then on "\t" yields the
     * rows and their two columns, and the leading newline gives an empty first row that a renderer
     * has to skip or keep as spacing.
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
                    "French\tAnne Modele" +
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
     * {keystroke} is left as literal text. Nothing in this class substitutes it, so the code that
     * shows the label must replace it. The plural form on the next line adds {numtxns}, so there
     * is one wording for a single selected transaction and another for several.
     */
    public String accept_oltxn_label    = "Press {keystroke} to confirm the selected transaction";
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
     * The value is built from two literals joined with "+". The tab indentation of the second line
     * lies outside the quotes, so the result is one sentence with a single space after "Attempt".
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
     * Each numbered account-type group has three forms that differ only in the end of the name: no
     * suffix for the full label ("Bank Account"), "S" for the upper-case heading ("BANK"), and "s"
     * for the short label ("Bank"). Lookups are case-sensitive, so acct_type1000S and
     * acct_type1000s are distinct keys that a translation must supply separately.
     */
    public String acct_type0    = "Base Account";
    public String acct_type0S    = "BASE";
    public String acct_type0s    = "Base";
    public String acct_type1000    = "Bank Account";
    public String acct_type10000    = "Watch List";
    public String acct_type10000S    = "WATCH LIST";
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
     * A sibling key, "3des_crypto_option", has no field: encodeVariableName returns null for it,
     * so only this option's label can be looked up by name.
     */
    public String aes128_crypto_option    = "AES-128 (Recommended)";
    public String agree    = "I Accept";
    /**
     * A sentence-length form of outOfDate further down, which is the short label;
     * outOfDateTip_format builds table rows for the same state.
     */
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
     * One long literal with no line breaks, so any wrapping has to come from the component that
     * displays it.
     */
    public String already_changed_pin = "Tick this box and click the 'Next' button if you have already changed your password from the temporary one that was assigned by your financial institution and do not wish to change it again";
    public String alternatives    = "Alternative Actions";
    public String amex    = "AMEX";
    public String amount    = "Amount";
    public String amt_borrowed    = "Amount Borrowed";
    /**
     * The angle brackets are ordinary text. Swing switches a label to HTML rendering only when its
     * text starts with "<html>", and "<Any Account>" does not, so the brackets show literally.
     * any_category on the next line behaves the same way.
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
     * The "\n" + "\n" pair leaves one blank line between the warning and the explanation, and the
     * "  " piece puts two spaces before the closing question. The finished string contains exactly
     * two line breaks, both at that point.
     */
    public String ask_delete_cleared_txn    = "Warning: You are attempting"
	    + " to delete a transaction that has already been marked as"
	    + " 'Cleared'.\n" + "\n"
	    + "Deleting this transaction could result in an incorrect"
	    + " 'Cleared Balance.' This may affect your 'Beginning Statement"
	    + " Balance' the next time you attempt to reconcile this account." + "  " + "Would you like to record this change?";
    /**
     * This text uses the same layout as the warning above, with a blank line after the first
     * sentence and two spaces before the question. It refers to the other account rather than this
     * one.
     */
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
     * Unlike the neighbouring warnings, this text has a hard line break after every few words, so
     * its layout is fixed by the newlines rather than by the dialog width. A translation written
     * as one line per sentence will change the dialog's shape.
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
    /**
     * The two autosave_option_ labels are the choices of one setting: saving as changes happen, or
     * only on exit.
     */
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
    public String bad_country    = "The country you have entered is invalid."
	    + " It may be longer than the service will accept.";
    /**
     * The five bad_field_ pieces form one sentence when joined in order with values between them.
     * bad_field_0 + "Memo" + bad_field_1 + "Memo" + bad_field_2 + "1" + bad_field_3 + "64" +
     * bad_field_4 gives: Invalid "Memo" field.  The "Memo" field must be between 1 and 64
     * characters. The escaped quotes and the spaces at the edges of each piece make the joins read
     * correctly, so translations must keep them.
     */
    public String bad_field_0    = "Invalid \"";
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
    public String bad_zip    = "The postal code you have entered is invalid."
	    + " It may be longer than the service will accept.";
    public String balance    = "Balance";
    public String balance_type    = "Balance Type";
    public String bank_account    = "Bank Account";
    public String bank_name    = "Bank Name";
    public String base_currency    = "Base Currency";
    public String batch_change    = "Batch Change";
    /**
     * {field} is a literal slot, filled by whatever shows the message. batch_msg below uses the
     * same slot name.
     */
    public String batch_change_txns_msg    = "Change {field} for"
	    + " all selected transactions";
    public String batch_date_increment_days    = "Add days";
    public String batch_date_increment_months    = "Add months";
    public String batch_date_increment_years    = "Add years";
    public String batch_date_set    = "Absolute date";
    public String batch_msg    = "Change {field} to";
    /**
     * This field has three named slots: {amt}, {interval} and {cat}. bdgt_item_desc and
     * bdgt_item_desc_wsubcats use the same names, and the second adds {exc_cat_list}. A
     * translation may reorder the slots but must keep their exact spelling for substitution to
     * find them.
     */
    public String bdgt_acct_item_desc    = "{amt} {interval}"
	    + " to account {cat}";
    public String bdgt_active    = "Active";
    /**
     * bdgt_actual, bdgt_amt and bdgt_diff each have an _s form holding a shorter label. For
     * bdgt_diff both forms currently hold the same word, but they remain two keys.
     */
    public String bdgt_actual    = "Actual Amount";
    public String bdgt_actual_s    = "Actual";
    public String bdgt_all    = "All";
    public String bdgt_amt    = "Budgeted Amount";
    public String bdgt_amt_s    = "Budgeted";
    public String bdgt_calc    = "Calculate...";
    /**
     * The "\n" + "\n" pairs give one blank line between the two paragraphs. There is no HTML
     * wrapper, so the dialog shows the breaks as plain newlines.
     */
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
     * bdgt_conflict_0 and bdgt_conflict_1 are the fixed parts of one sentence. With the item names
     * "Rent" and "Housing" placed between and after them, the text reads "Item Rent overlaps item
     * Housing". The trailing space of _0 and the spaces around _1 supply the word breaks.
     */
    public String bdgt_conflict_0    = "Item ";
    public String bdgt_conflict_1    = " overlaps item ";
    public String bdgt_diff    = "Difference";
    public String bdgt_diff_s    = "Difference";
    public String bdgt_effective_date    = "Effective On";
    public String bdgt_from    = "from";
    /**
     * The bdgt_int_ labels are four interval names for budgets; the longer bdgti_ family below
     * covers the full set of repeat intervals.
     */
    public String bdgt_int_m    = "Monthly";
    public String bdgt_int_q    = "Quarterly";
    public String bdgt_int_w    = "Weekly";
    public String bdgt_int_y    = "Yearly";
    public String bdgt_item_desc    = "{amt} {interval} for everything"
	    + " under category {cat}";
    public String bdgt_item_desc_wsubcats    = "{amt} {interval} for everything"
	    + " under category {cat} except for {exc_cat_list}";
    public String bdgt_name    = "Budget Name";
    public String bdgt_per_acct    = "Account-Specific";
    public String bdgt_prorated_amt    = "Prorated Amount";
    public String bdgt_title    = "Budget Manager";
    public String bdgt_to    = "to";
    /**
     * The bdgti_ names come in two families. One holds a plain interval, such as bdgti_monthly.
     * The other is a bdgti_once_ twin whose label adds "(not prorated)". Only the label text
     * differs here; how each interval is applied is decided elsewhere.
     */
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
     * {x} and {y} are literal slots for two dates. Nothing in this class substitutes them.
     */
    public String between_dates_x_and_y    = "between {x} and {y}";
    public String biller_ref_info    = "Biller Reference Information";
    /**
     * bluLabel, grnLabel, redLabel, hueLabel, satLabel and lumLabel are single-letter labels. Like
     * every public String field, a loaded translation can replace them.
     */
    public String bluLabel    = "B";
    /**
     * Security subtype labels are grouped by the kind of security, such as bondSubType_,
     * cdSubType_, mutualSubType_, optionSubType_, otherSubType_ and stockSubType_. The part after
     * the underscore is only the key; the value is the label shown.
     */
    public String bondSubType_corp    = "Corporate";
    public String bondSubType_junk    = "Junk";
    public String bondSubType_muni    = "Municipal";
    public String bondSubType_revenue    = "Revenue";
    public String bond_broker    = "Bank/Broker";
    public String bond_coupon    = "Coupon Rate";
    public String bond_type    = "Bond Type";
    public String both_currencies    = "Both Currencies";
    /**
     * The bp_ fields are field captions for payment and payee details. Several of them repeat
     * wording from other groups, such as "Bank Name", but each is a separate key.
     */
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
    /**
     * The three bpto_ labels name the destinations a payment can go to: a bank account, a new
     * payee or a predefined payee.
     */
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
    /**
     * This is one of three ways to fill a budget period, with budget_copy_prev_period and
     * budget_use_prev_actual. The value is built from two literals, and the space before
     * "previous" is inside the second one.
     */
    public String budget_copy_and_rollover_prev_period    = "Copy and rollover"
	    + " previous period";
    public String budget_copy_prev_period    = "Copy previous period";
    public String budget_item    = "Budget Item";
    public String budget_list_win_title    = "Edit Budget List";
    /**
     * Ends with ": " so that a period description appended after it follows a colon and a space.
     */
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
     * The <html> prefix makes Swing render the text as HTML. <br><br> starts a new paragraph, and
     * <i> italicises the closing note until the </i> just before </html>. Under HTML, the double
     * spaces between sentences collapse to one.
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
    /**
     * catsHelp, catsHelpSelected and catsLabel caption the category choice of the budget bars.
     * settingsTitle_text and title_text further down hold that feature's window titles.
     */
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
    /**
     * chknum_atm and chknum_buy are entries for the check-number field. chknum_nextchecknum and
     * chknum_print in the final block belong to the same chknum_ family.
     */
    public String chknum_atm    = "ATM";
    public String chknum_buy    = "Buy";

  // ---- strings formerly in MDStrings.2.java ----

	public String edit_them_overwrite_warning = "Note: changing these settings will overwrite your customized theme";
	/**
	 * Two edit_ fields, edit_them_overwrite_warning just above and overwrite_theme_conf_text
	 * further down, cover overwriting a custom theme. The second names the source theme through a
	 * {theme} slot.
	 */
	public String edit_theme = "Customize Theme";
	public String edit_txn = "Edit Transaction";
	public String edit_txn_tag = "Edit Transaction Tag";
	public String edit_txn_tag_msg = "Please enter the new tag name";
	public String edit_txn_tag_prompt = "Transaction Tag";
	public String edit_txn_tags = "Edit Transaction Tags";
	public String edited_txn = "Current Transaction";
	public String edited_txn_description = "Confirm the transaction as it appears in the register.";
	/**
	 * One sentence states two rules, unique names and no blank names; a translation should keep
	 * both.
	 */
	public String editlist_error = "Please ensure all items in the list have unique names before proceeding. Blank names are not allowed.";
	public String editlist_inuse_msg = "The selected item is in use and could not be deleted.";
	/**
	 * A String.format pattern with one %s. String.format(editlist_prompt_fmt, "Tags") yields "Edit
	 * selected Tags". A translation must keep exactly one %s: format ignores extra arguments but
	 * throws when a %s has no argument.
	 */
	public String editlist_prompt_fmt = "Edit selected %s";
	public String editlist_title = "Edit List";
	public String email = "Email";
	public String email_address = "E-mail Address";
	public String empty_currency_id_msg = "You must enter the currency ID";
	/**
	 * The "\n\n" sequence splits the text into two paragraphs for a plain-text component. There is
	 * no <html> prefix, so the newlines show as line breaks.
	 */
	public String encrypt_desc = "To set a master password, select the check box below and enter a pass phrase.  This phrase will be requested when opening the file. Once you set a master password, you will also have the option to save your online banking passwords in your file.\n\nIf you forget your pass phrase, there is no way to decrypt your data! It is not possible to recover a forgotten pass phrase, so please use this feature carefully.";
	public String encrypt_file = "Set Master Password";
	public String encrypt_not_available = "Sorry, it is not possible to encrypt your data at this time.  This is probably because the encryption support was not installed along with Pelnovia.\n\nIf this is a problem, please contact support@vendor.example to resolve the issue.";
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
	 * Ends with ": " so that the failure detail appended after it follows the colon.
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
	 * Each exchange_ field pairs a short key suffix with the exchange's full display name. The
	 * suffix exists only as part of the key and is never shown.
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
	 * The "\n\n" between the warning and the question leaves a blank line in a plain-text dialog.
	 * The text ends as a yes/no question, so a translation should keep it a question that the
	 * dialog's buttons answer.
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
	/**
	 * The filter_show_ labels are mutually exclusive views of one list, from "Show All" to
	 * active-only, inactive-only, zero-balance and non-zero-balance.
	 */
	public String filter_by_tag = "Filter by Tag";
	public String filter_show_inactive = "Only Show Inactive";
	public String filter_show_active = "Only Show Active";
	public String filter_show_zero_bal = "Only Show Zero Balance";
	public String filter_show_nonzero_bal = "Only Show Non-Zero Balance";
	public String filter_show_all = "Show All";
	public String find___ = "Find...";
	public String findAnd_text = "And";
	/**
	 * A single-letter mnemonic. Swing underlines a mnemonic only where that letter occurs in the
	 * label, so over_mnemonic "V" belongs with over_text "Over", under_mnemonic "U" with
	 * under_text "Under" and warning_mnemonic "W" with warning_text "Warning". A translation that
	 * changes a label should pick a mnemonic letter that occurs in it.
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
	/**
	 * The format_ labels name data formats for a chooser. The two _with_bom names add an encoding
	 * note in parentheses to the otherwise matching label.
	 */
	public String format_commadel = "Comma Delimited (CSV)";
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
	public String got_zero_rate = "The exchange rate must be non-zero";
	public String gov_bond = "Government";
	public String graph = "Graph";
	public String graph___ = "Graph...";
	/**
	 * The "dot" in this name is what encodeVariableName produces from "_." in a dictionary key.
	 * That rule runs before dots in general become underscores.
	 */
	public String graph_dot__expenses = "Payments from This Account";
	public String graph_dot__incomes = "Deposits to This Account";
	public String graph_account = "Account";
	public String graph_account_balance = "Account Balance";
	public String graph_asset_alloc = "Asset Allocation";
	/**
	 * graph_avg, graph_max, graph_med and graph_min all end with ": ", so a value appended after
	 * them follows a colon and a space.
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
	/**
	 * The graph_exp and graph_inc ranges come in matching pairs, such as graph_explastmonth and
	 * graph_inclastmonth. Each pair names one preset period for expenses and for income.
	 */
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
	/**
	 * The graph_groupby_ labels name the grouping choices. The fiscal forms, fquarter and fyear,
	 * sit after the calendar ones.
	 */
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
	public String graph_top_expenses = "Expenses";
	public String graph_top_expenses___ = "Show Top";
	public String graph_top_incomes = "Income";
	public String graph_top_incomes___ = "Show Top";
	public String graph_type = "Graph Type";
	public String graph_update = "Update Graph";
	public String graph_win_title = "Graph Account";
	public String graphs = "Graphs";
	public String graphs_and_reports = "Graphs and Reports";
	public String grnLabel = "G";
	public String have_most_recent_version = "Your copy of Pelnovia is up-to-date!";
	public String heavy_lot_panel = "Match Lots";
	public String help = "Help";
	public String help_contents = "Help Contents";
	/**
	 * This is a classpath folder rather than display text. loadFromInfo still treats it like any
	 * other String field, so a dictionary entry with this key would replace the path that callers
	 * get.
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
	 * The leading underscore comes from the replacements table in encodeVariableName. "import" is
	 * a Java keyword, so the key "import" is stored as "_import".
	 */
	public String _import = "Import";
	public String import_accts_only = "Import Account Info Only";
	public String import_backup = "Restore from Backup...";
	/**
	 * The message lists comma, tab and '|' as delimiters; import_hist_desc further down names the
	 * same three.
	 */
	public String import_csv_error_columns = "Not enough columns: file must be delimited by comma, tab or '|'";
	public String import_csv_error_nodata = "No data found in file.";
	/**
	 * {0} is a numbered slot, unlike the named slots most fields here use. import_partial_fmt uses
	 * {0} and {1}, and import_success_fmt uses {0}.
	 */
	public String import_csv_ready_fmt = "Ready to import, potential item count found in file: {0}";
	public String import_data___ = "Import...";
	public String import_download_desc = "Select this box only if the imported file was downloaded (ie not exported from another app)";
	/**
	 * This field has two named slots, {filename} and {error}. The single quotes around {filename}
	 * are part of the visible text.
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
	 * The <html> wrapper makes Swing render a bulleted list. Each <li> is left unclosed, which
	 * HTML accepts, and <br/> moves the column names onto their own lines. The text states the
	 * importer's rules: Date and Close columns are required, and comma-delimited files must use
	 * '.' as the decimal point.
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
	 * With 3 and 40 in slots {0} and {1}, the text reads "The import was successful, but 3 of 40
	 * items were skipped due to errors."
	 */
	public String import_partial_fmt = "The import was successful, but {0} of {1} items were skipped due to errors.";

  // ---- strings formerly in MDStrings.3.java ----

  public              String              import_price_hist = "Import Price History";

  /**
   * The value is built from two literals. The space at the end of the first one ("failed to ")
   * keeps the words apart when they are joined.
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
  public              String              import_success_fmt = "Successfully imported {0} items.";

  /**
   * The slot is written with doubled braces, {{data_src}}, unlike the single-brace slots
   * elsewhere. scanning_data uses the same form, so code that substitutes it must match the
   * doubled braces, or the outer pair stays in the text.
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
  /**
   * Two clauses separated by a semicolon describe the checked and unchecked states of
   * show_sec_bal, the field just above.
   */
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
   * The number in each invst_txntype_ name pairs it with the invst_txntypel_ field of the same
   * number, giving a short code and a longer description. For example, _0 "Buy" goes with "Buy
   * shares". The declarations follow string order, so _10 and _11 sit before _2; lookup is by name
   * and ignores that order.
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
   * These are the long descriptions that match the short codes above by number. For example,
   * invst_txntypel_8 describes the DivXfr code held by invst_txntype_8.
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
   * The text is built from three literals and ends with "\n", so any text appended after it begins
   * on its own line.
   */
  public              String              key_desc = "If you have already purchased a license for Pelnovia, please " +
                                           "enter your registration code below.  If you have not purchased a license, " +
                                           "please do so by visiting the following URL with a web browser.\n";
  public              String              key_title = "Register Pelnovia";

  /**
   * A lone colon that can be appended to a label. Keeping it as a field lets a translation use
   * other punctuation or spacing.
   */
  public              String              labelColon = ":";

  public              String              last_12_months = "Last 12 months";
  public              String              last_1_day = "Yesterday & Today";
  public              String              last_30_days = "Last 30 Days";

  // Date Ranges
  public              String              dr_yesterday = "Yesterday";
  /**
   * The dr_ fields are preset date-range labels; the last_ fields around them cover the remaining
   * presets.
   */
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
   * {x} is a literal slot for the number of days.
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
   * The match_type_ labels are upper-case tags. match_type_duplicate shows "SAME" and
   * match_type_similar shows "CATEGORIZE", so the key names and the visible words do not always
   * line up.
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
  /**
   * mixed_interval_budget labels a budget whose items use differing intervals, marked in the text
   * as the old style.
   */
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
   * Under Swing's HTML mode each <br> forces a line break, and <br><br> leaves a blank line before
   * the question.
   */
  public              String              move_internal_storage_message = "<html>You have selected a file to add to your Pelnovia Library.<br>The original file will be moved into the Pelnovia Archive folder.<br><br>Would you like to continue?</html>";
  public              String              move_internal_storage_title = "Convert and Import File";

  /**
   * The arrows are made of "<-" and "->". The value does not begin with "<html>", so Swing shows
   * the "<" literally.
   */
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
   * {count} is a literal slot. The singular case has its own field, one_unconfirmed_txn, at the
   * top of the class.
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
   * Stored as "_new" because "new" is a Java keyword, and the replacements table maps the key
   * "new" to this name. The table is matched against the whole key, so "new..." is not renamed
   * there; the dot rule turns it into new___, the next field.
   */
  public              String              _new = "New";
  public              String              new___ = "New...";
  public              String              new_account = "New Account";
  public              String              new_account_book = "New Account Set";
  public              String              new_account_name = "New Account";
  /**
   * The "\n" places the sentence about stored settings on its own line in a plain-text dialog.
   */
  public              String              new_account_url_text = "Enter the web address you use to download OFX/QFX/QIF files for this account.\nThis information will be stored in the settings for this account.";
  public              String              new_account_url_title = "Enter Website";
  public              String              new_acct___ = "New Account...";
  /**
   * {date} is a literal slot; new_txn_reminder_on_date below uses the same slot name.
   */
  public              String              new_basic_reminder_on_date = "Create General Reminder on {date}";
  public              String              new_bond_win = "New Bond";
  public              String              new_budget = "New Budget";
  public              String              new_category = "New Category";
  public              String              new_category_name = "New Category";
  public              String              new_cd_win = "New CD";
  public              String              new_check_tag = "New Check Tag";
  public              String              new_currency_win_title = "New Currency";
  public              String              new_fi = "New Connection";
  /**
   * Two classpath paths, paired by their trailing digit with new_file_desc0/1 and
   * new_file_type0/1: index 0 is the standard set and index 1 the minimal set. Like any String
   * field, a loaded dictionary entry with the same key can replace them.
   */
  public              String              new_file_contents0 = "/com/pelnovia/apps/md/view/resources/default_home.accts";
  public              String              new_file_contents1 = "/com/pelnovia/apps/md/view/resources/default_basic_home.accts";
  public              String              new_file_currency = "Primary Currency";
  public              String              new_file_desc = "Description";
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
   * The "\n" breaks fall in the middle of sentences, so the line layout is fixed by the text
   * rather than by the dialog width.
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
   * {num} is a literal slot for the number of transactions still allowed.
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
  /**
   * ofx_acct_type_lineofcredit and ofx_acct_type_loc hold the same label under two keys, and each
   * needs its own translation.
   */
  public              String              ofx_acct_type_cc = "Credit Card";
  public              String              ofx_acct_type_checking = "Checking";
  public              String              ofx_acct_type_lineofcredit = "Line of Credit";
  public              String              ofx_acct_type_loc = "Line of Credit";
  public              String              ofx_acct_type_moneymkt = "Money Market";
  public              String              ofx_acct_type_savings = "Savings";
  public              String              ofx_app_id = "OFX Application ID";
  public              String              ofx_app_version = "OFX App Version";
  /**
   * The three ofx_bad_pin pieces join with two numbers. ofx_bad_pin1 + "4" + ofx_bad_pin2 + "32" +
   * ofx_bad_pin3 gives "Your password must be between 4 and 32 characters". The spaces at the ends
   * of the first two pieces supply the word breaks.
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
   * Under Swing's HTML mode, <b> sets the whole warning paragraph in bold, and two <br /> tags
   * leave a blank line before the setup instructions.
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
  /**
   * The sentences are joined with two spaces, and the text ends with "\n", leaving a trailing line
   * break after the last sentence.
   */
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
   * {matched_desc} and {matched_cat} sit inside single quotes that stay visible. The olb_match_
   * fields below reuse these slot names and add {matched_date} and {orig_desc}.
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

  // ---- strings formerly in MDStrings.4.java ----

  public String  olb_chg_conn = "Change...";
  public String  olb_conn = "Set Up Online Banking";
  public String  olb_correction_to = "Correction";
  public String  olb_del_connection = "Remove";
  public String  olb_delete_txn = "Delete";
  public String  olb_disconnect = "Disable...";
  /**
   * The "\n" in the middle splits the question into two lines at a fixed point; olbp_disconnect_q
   * below does the same for bill payment.
   */
  public String  olb_disconnect_q = "Are you sure you want to disable online\n"+
                                    "banking for this account?";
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
   * The second line is a single space followed by "\n", so a line that looks empty separates the
   * two paragraphs.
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
  public String  olb_match_correction = "Correction to '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_match_deletion = "Deletion of '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  /**
   * olb_match_option and olb_matched_option hold the same text with the same slots. They are
   * separate keys, so a translation may change one without the other.
   */
  public String  olb_match_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_matched_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String  olb_msg_set_not_supported = "This online service doesn't support banking at this time";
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
  public String  olb_reject_suggestion = "Revert to original description '{orig_desc}'";
  public String  olb_reject_suggestions = "Revert to downloaded names and categorizations";
  public String  olb_reset_sync = "Reset Sync Date";
  public String  olb_service = "Online Banking Service";
  public String  olb_setup = "Set Up Online Banking";
  public String  olb_signup_wizard = "Online Banking Signup";
  public String  olb_similar_option = "Change description from '{orig_desc}' to '{matched_desc}' and category '{matched_cat}'";
  public String  olb_similar_prev_txn = "Similar Payee";
  public String  olb_wiz_retrieve_fi = "Retrieve Information";
  public String  olb_wiz_youchose1 = "You chose the following financial institution:";
  public String  olb_wiz_youchose2 = "Please make sure that your computer is connected to the\n"+
                                     "internet, then click on the 'Retrieve Information'\n"+
                                     "button below.";
  public String  olbp_conn = "Set Up Online Bill Payment";
  /**
   * Ends with ": " so that the earliest payment date appended after it follows the colon.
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
  /**
   * The online_auth_ labels are the choices of online_auth_type: anonymous, a fixed password or
   * PIN, a hardware token, or a one-time password.
   */
  public String  online_auth_anonymous = "Anonymous";
  public String  online_auth_fixed = "Password/PIN";
  public String  online_auth_hwtoken = "Hardware Token";
  public String  online_auth_onetime = "One-time password";
  public String  online_auth_type = "Authentication Type";
  public String  online_billpay = "Pay Bills Online";
  public String  online_bills_title = "Online Bill Payment";
  public String  online_confirm_sel_txns = "Confirm Selected New Transactions";
  /**
   * online_connect_to and the online_error_ fields just below end with ": " or a trailing space,
   * which separates each one from the value appended after it.
   */
  public String  online_connect_to = "Connect To: ";
  public String  online_connections = "Connections";
  public String  online_downloading_txns = "Downloading Transactions...";
  public String  online_enabled = "Online Enabled";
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
   * This field has three named slots, {orig_date}, {orig_desc} and {orig_memo}, each followed by
   * two spaces before the next caption.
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
   * A String.format pattern for one table row with three %s cells.
   * String.format(outOfDateTip_format, "Food", "100", "90") gives
   * <tr><td>Food</td><td>100</td><td>90</td></tr>. The row is only valid HTML inside a surrounding
   * table.
   */
  public String  outOfDateTip_format = "<tr><td>%s</td><td>%s</td><td>%s</td></tr>";

  public String  outbox = "Outbox";
  public String  outgoing_olp = "Outgoing Online Payments";
  /**
   * This mnemonic belongs with over_text on the next line. As noted at
   * findCategoriesSelect_mnemonic, the letter has to occur in the label to be underlined.
   */
  public String  over_mnemonic = "V";
  public String  over_text = "Over";
  public String  overdue = "Overdue";
  public String  overdue_items = "Overdue Items";
  public String  overwrite_theme_conf_text = "Customizing this theme will overwrite the settings in the existing custom theme with those from {theme}";
  public String  overwrite_theme_conf_title = "Overwrite Custom Theme";

  /**
   * p_b_destroy_msg1 and _msg2 surround a day count: "Keep up to" + 30 + "days of backup files".
   * Neither piece has a space at the join, so the count needs its own spacing or its own
   * component. p_b_destroy_u holds the word shown when there is no limit.
   */
  public String  p_b_destroy_msg1 = "Keep up to";
  public String  p_b_destroy_msg2 = "days of backup files";
  public String  p_b_destroy_u = "Infinity";

  public String  p_bkup_no = "Do not perform backups";
  public String  p_bkup_s_l = "Separate backup folder";

  public String  p_total = "Period Total";
  /**
   * "Page: " ends in a space so that a page number can follow it directly.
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
   * {name} sits between escaped double quotes, so the column name appears in quotes. The two
   * unpin_ fields below use the same slot.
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
   * The five pnts_vs_rate_advice pieces interleave with four values. advice0 + "5" + advice1 + "3"
   * + advice2 + "option A" + advice3 + "option B" + advice4 gives "If you plan on keeping this
   * loan for more than 5 years and 3 months, then you will be better off with option A, otherwise
   * your best choice is option B." advice4 holds only the final full stop.
   */
  public String  pnts_vs_rate_advice0 = "If you plan on keeping this loan for more than ";
  public String  pnts_vs_rate_advice1 = " years and ";
  public String  pnts_vs_rate_advice2 = " months, then you will be better off with ";
  public String  pnts_vs_rate_advice3 = ", otherwise your best choice is ";
  public String  pnts_vs_rate_advice4 = ".";
  public String  portion_text = "Portion";

  public String  potential_duplicate_txns = "Merge Choices";
  public String  potential_duplicate_txns_description = "Merges the downloaded transaction with the duplicate in the register.";

  /**
   * The pref_ colour labels come in related pairs, such as pref_txn_list1_bg_col and
   * pref_txn_list2_bg_col for alternating rows, each with its own key.
   */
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
  /**
   * The printadj_ labels name the X and Y positions and the margins used in check printing.
   * Several come in near-duplicate pairs with different keys, such as printadj_accountX and
   * printadj_stub_acct_x.
   */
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
   * printchk_first_err_error1..3 frame a range of check numbers: error1 + "101" + error2 + "150" +
   * error3. The "\n" in error1 breaks the line after "must be", and error3 is empty, so the
   * message ends at the second number.
   */
  public String  printchk_first_err_error1 = "Error:  The check number must be\n"+
                              "between ";
  public String  printchk_first_err_error2 = " and ";
  public String  printchk_first_err_error3 = "";
  public String  printchk_first_err_num = "First Incorrectly Printed Check";
  /**
   * printchk_first_err_text1..3 frame two check numbers: "If checks " + "101" + " through " +
   * "110" + text3 reads "If checks 101 through 110 printed correctly, click OK to continue. ..."
   * Each piece brings its own edge spaces, so values can be joined in without padding.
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
  /**
   * The r_ fields are reminder labels. r_add_basic and r_new_b hold the same text, as do r_add_txn
   * and r_new_t, under separate keys.
   */
  public String  r_add_basic = "New General Reminder";
  public String  r_add_txn = "New Transaction Reminder";
  public String  r_annually = "Annually";
  public String  r_auto_commit_1 = "Auto-commit ";  // auto-commit x days before scheduled
  public String  r_auto_commit_2 = " days before scheduled";
  public String  r_b_ack = "Acknowledge";
  public String  r_b_defer = "Defer Reminder";
  public String  r_b_description1 = "Backup File";
  public String  r_b_description2 = "Autosave File";
  /**
   * r_b_msg1 + a file name + r_b_msg2 forms "The file <name> is corrupt or missing. ..." Neither
   * piece carries a space at the join.
   */
  public String  r_b_msg1 = "The file";
  public String  r_b_msg2 = "is corrupt or missing.  It can be restored from "+
                            "a backup.  Please select one from the following.";
  public String  r_b_title = "Restore Backup";
  public String  r_daily = "Daily";
  public String  r_desc = "Description";
  /**
   * r_e_1 and r_e_2 bracket a day count: "Repeat every" 3 "days". Neither carries edge spaces, so
   * the count needs its own spacing or its own component.
   */
  public String  r_e_1 = "Repeat every";
  public String  r_e_2 = "days";
  public String  r_e_y = "Repeat every year";
  public String  r_edit = "Edit Reminder";
  public String  r_f = "Starting on";
  public String  r_gen_editwin = "Edit General Reminder";
  public String  r_l = "Last day: stop repeating on";
  public String  r_m = "Repeat on the";
  /**
   * Ordinal labels for days 1 through 31. The declarations follow string order, so r_m_10 to
   * r_m_19 come before r_m_2; only the number in the name matters for lookup. The endings follow
   * English ordinal rules, such as "21st" and "22nd", and a translation replaces each label whole.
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
   * r_m_every and the r_m_every_ variants say how often a monthly repeat recurs; r_m_last further
   * down adds "Last".
   */
  public String  r_m_every = "Every";
  public String  r_m_every_fourth = "Every Fourth";
  public String  r_m_every_other = "Every Other";
  public String  r_m_every_sixth = "Every Sixth";
  public String  r_m_every_third = "Every Third";
  

  // ---- strings formerly in MDStrings.5.java ----

  public String r_m_last           = "Last";
  public String r_memo             = "Memo";
  public String r_monthly          = "Monthly";
  public String r_new_b            = "New General Reminder";
  public String r_new_t            = "New Transaction Reminder";
  /**
   * The surrounding asterisks are part of the text and are shown as they are.
   */
  public String r_no_overdue       = "**No Overdue Reminders**";
  public String r_no_upcoming      = "**No Upcoming Reminders**";
  public String r_not_win          = "Reminder Notification";
  public String r_remove           = "Delete Reminder";
  public String r_rpt_yearly       = "Repeat Annually";
  public String r_t_ack            = "Record Transaction";
  public String r_t_defer          = "Defer";
  public String r_t_defer_and_save= "Save and Defer";
  /**
   * {x} is a literal slot, here for a date. r_t_original_x uses the same slot name for a different
   * value.
   */
  public String r_t_original_date_x = "Originally scheduled for {x}";
  public String r_t_original_x = "Originally {x}";
  /**
   * {x} stands for the list of saved instances; the sentence warns that saving deletes them.
   */
  public String r_t_delete_one_offs_x    = "This reminder has saved one-off instances: {x}. Saving will delete them.";
  public String r_t_one_offs_x = "Saved one-off instances: {x}";
  public String r_t_ign            = "Skip Transaction";
  public String r_txn_editwin      = "Edit Transaction Reminder";
  public String r_txn_err1         = "Error:  Account is not set - \nthis should not have been possible.  \nPlease report this error to support@vendor.example";
  public String r_txn_err2         = "Error:  One of the split transactions has not been assigned an account.  This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_err3         = "Error:  The secondary account for this transaction has not been set.  This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_primacct     = "Account";
  public String r_txn_secacct      = "Category";
  /**
   * r_w and the r_w_ ordinals end with "..." to lead into a weekday chosen after them. r_w_fifth
   * and r_w_last follow the same pattern.
   */
  public String r_w                = "Repeat on";
  public String r_w_every          = "every...";
  public String r_w_fifth          = "every fifth...";
  public String r_w_first          = "every first...";
  public String r_w_fourth         = "every fourth...";
  public String r_w_last           = "every last...";
  public String r_w_second         = "every second...";
  public String r_w_third          = "every third...";
  public String r_weekly           = "Weekly";
  /**
   * This field has two named slots; filled with 2 and 1, the text reads "2 for 1". A translation
   * may swap the order of the slots while keeping both names.
   */
  public String vulgar_ratio_format = "{antecedent} for {consequent}";
  /**
   * The rating_ labels are the answers to the request in beg_for_review: rate now, or one of three
   * ways to decline.
   */
  public String rating_no          = "No Thanks";
  public String rating_no_never    = "Never ask me again";
  public String rating_no_not_now  = "Not now, please";
  public String rating_no_not_this_version = "Not for this version";
  public String rating_yes         ="Rate Now";
  public String rec_as_of_desc     = "Selecting the 'as of' option will " +
                                            "automatically mark all downloaded transactions posted " +
                                            "on or before the given date as 'reconciling'.  This " +
                                            "often results in an easier reconciliation process, however you should also double-check your " +
                                            "transactions as they are downloaded.";
  /**
   * The rec_ labels caption the reconcile window. rec_begin_balance and rec_start_bal are
   * different wordings under separate keys, as are rec_end_balance and rec_end_bal.
   */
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
   * {date} sits in parentheses that are literal text.
   */
  public String record_next_occurrence = "Record Next Occurrence ({date})";
  public String record_txn        = "Record";
  public String redLabel           = "R";
  public String redo_add_item       = "Redo New Item";
  /**
   * Each redo_ and undo_ action has a singular field and a plural field with a {num} slot; redo_x
   * and undo_x further down wrap an arbitrary label.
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
  /**
   * Column headings for the reminder table; row_number holds "Number#".
   */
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
  public String transfer_type = "Transfer Type";
  public String txn_description = "Transaction Description";

  /**
   * The date_suffix_ fields hold English ordinal endings that read correctly after a day number: 1
   * + date_suffix_st gives "1st", 2 + date_suffix_nd gives "2nd" and 26 + date_suffix_th gives
   * "26th". last_day supplies the lower-case phrase for the final day of a month.
   */
  public String last_day = "last day";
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
  /**
   * Column labels for available shares, split into the long-term (lt) and short-term (st) pools.
   */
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
  /**
   * report_currency_option and report_interval_option caption two report settings; the concrete
   * choices live in other fields.
   */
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
   * These suffixes are appended to a name. "Food" + report_other_suffix gives "Food-Other", while
   * "Food" + report_total_suffix gives "Food - TOTAL", because that value starts with a space;
   * report_subtotal_suffix matches the total form.
   */
  public String report_other_suffix = "-Other";
  /**
   * {pagenum} and {numpages} are literal slots; filled with 2 and 5, the text reads "Page 2 of 5".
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
   * {acct_set_name} occurs twice, so whatever substitutes it must replace every occurrence, not
   * just the first. The escaped quotes around Restore show literally.
   */
  public String restore_message    = "The account set '{acct_set_name}' is corrupt or missing.  " +
                                    "The backups for account set '{acct_set_name}' are listed below.  Selecting a backup from " +
                                    "the list and clicking the \"Restore\" button will restore the " +
                                    "state of your accounts as of the specified date and time.";
  public String restore_settings_on_startup = "Restore Settings at Startup";
  public String right_panels = "Right Panels";
  /**
   * rpt_mischcks_0..2 frame a range, "Missing checks" 101 "through" 110. Unlike the bad_field_
   * pieces they carry no edge spaces, and the last piece is empty.
   */
  public String rpt_mischcks_0 = "Missing checks";
  public String rpt_mischcks_1 = "through";
  public String rpt_mischcks_2 = "";
  public String run_python_title     = "Python Interpreter";
  public String run_script = "Run";
  public String run_snippet = "Run Snippet";
  public String clear_snippet = "Clear Snippet";
  public String load_dev_api = "Load Developer Site";
  /**
   * Holds a web address rather than a label. As a public String field, a loaded dictionary with
   * this key would replace the address too.
   */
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
  public String save_changes = "Save Changes?";
  public String save_changes_question = "Would you like to save your changes to this file?";
  public String save_done = "Save completed successfully";
  public String save_eq            = "Save On Every Quit";
  /**
   * Ends with ": " so that the error detail appended after it follows the colon.
   */
  public String save_graph_err     = "Unable to save graph: ";
  public String save_txn_changes_q = "Save changes to transaction?";
  public String save_txn_title     = "Save Transaction?";
  public String saving_file        = "Saving file";
  /**
   * Uses the same doubled-brace {{data_src}} slot as importing_data.
   */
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
  /**
   * sec_bankregister_view, sec_register_view, sec_portfolio_view and sec_secdetail_view name the
   * views of an investment account.
   */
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
   * sec_overcover_msg, sec_oversell_msg, sec_positivecover_msg and sec_positiveshort_msg each
   * state an error and then what the transaction will be changed to. The texts describe the
   * adjustment; the adjustment itself is made elsewhere.
   */
  public String sec_overcover_msg  = "Error:  You cannot enter a Covered Buy for more shares than were shorted.  The number of " +
                                               "shares in this transaction will be adjusted accordingly.  Use a separate Buy transaction to " +
                                               "purchase more shares.";
  public String sec_oversell_msg = "Error:  You cannot sell more shares than you own.  The number of " +
                                               "shares in this transaction will be adjusted accordingly.  To sell more shares use a Short Sell " +
                                               "transaction.";
  public String sec_perf  = "Performance";
  public String sec_phone  = "Phone Number";
  public String sec_portfolio_for  = "Portfolio Summary";
  public String sec_portfolio_view  = "Portfolio View";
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
   * " for " has spaces on both sides so it can sit between two share counts: "2" + sec_split_for +
   * "1" gives "2 for 1". vulgar_ratio_format expresses the same thing with named slots.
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
   * This field has two named slots, {date} and {currency}, separated by " - ".
   */
  public String report_asof_curr_subtitle = "As of: {date} - Report currency: {currency}";

  public String seek_to_recorded_txns = "Register Follows Recorded Transactions";
  /**
   * The selby_ labels come in three forms: plain account and type choices, _both forms for mixed
   * lists, and _cat forms for categories.
   */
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

  // ---- strings formerly in MDStrings.6.java ----
// This file is an excerpt of the MDStrings class. This part declares user-facing
// text fields for selectors, securities and lots, sync, table columns, themes and
// transaction filters.

      public String security_lot_details
                = "Security Lot Details";
      public String select_gains_by_tax_date
                = "Select gains by tax date";
      /**
       * Fields ending in _tip hold tooltip text for the field of the same name without the suffix,
       * here select_gains_by_tax_date.
       */
      public String select_gains_by_tax_date_tip
                = "Date range selects sales by tax date rather than transaction date";
      public String note_split_adjusted
                = "Adjusted for stock splits";
      public String note_actual_currency
                = "Uses actual transaction dates for currency conversion (includes FX impacts)";
      public String note_valuation_basis
                = "Valued on a constant currency basis (as of date)";
      public String note_filter_by_lot_status
                = "Filtering by lot status - totals include results from all lots";
      public String note_information_only
                = "Information only (excluded from totals)";
      /**
       * "LT/ST" is the short form of the long-term and short-term split used by
       * shares_available_fmt, shares_gains_total_fmt and the gains_ labels.
       */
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
      public String sale_fees_tip
                = "Sale fees charged per sale(s) shown once here as any sell can be allocated to multiple buy lots.";
      public String gross_sale_proceeds
                = "Gross sale proceeds";
      public String sale_fee
                = "Sale fee";
      /**
       * gains_lt, gains_st and gains_et name the long-term, short-term and error pools of realized
       * gains; the unrealized_gains_ fields below repeat the three pools for unrealized gains.
       */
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
      public String open_shares_tip
                = "The number of unsold shares remaining in this lot, adjusted for stock splits";
      public String sold_shares_tip
                = "The number of shares sold from this lot, adjusted for stock splits";
      public String shares_adjusted
                = "Shares Adjusted";
      /**
       * The sell_ labels classify a sale as invalid, short term, long term or short; the status_
       * labels after them describe how much of a lot has been sold.
       */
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
       * {period} holds the label of a show_upcoming_ choice and {date} its end. With "One Week"
       * and a date, the text reads "One Week - through <date>".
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
       * The "\n" breaks the message after "the", so the second line begins with "same account".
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
      /**
       * A String.format pattern with two %s slots for the long-term and short-term counts.
       * String.format(shares_available_fmt, "120", "30") gives "All shares: LT = 120  ST = 30",
       * and the double space between the pairs is part of the pattern. shares_gains_total_fmt
       * below has the same shape.
       */
      public String shares_available_fmt
                = "All shares: LT = %s  ST = %s";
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
       * {x} is a literal slot for a date. since_x further down uses {date} for the same kind of
       * value, so slot names differ between fields.
       */
      public String starting_on_date_x
                = "starting on {x}";
      public String show_full_account_path
                = "Show Full Account Paths";
      public String settings
                = "Settings";
      public String show_acct_balances
                = "Show account balances";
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
       * sync_enter_pass_msg and sync_here_is_your_passwd are wrapped in <html> with no other
       * markup. In a Swing label that wrapper switches on HTML rendering, which lets the line
       * wrap.
       */
      public String sync_enter_pass_msg
                = "<html>Please enter a password that will be used to encrypt your data.</html>";
      public String sync_enc_pass
                = "Encryption Password";
      public String sync_here_is_your_passwd
                = "<html>Below is the password used to encrypt your data when syncing over dropbox</html>";
      public String sync_add_device
                = "Add Device";
      /**
       * The three <br/> tags fix where the lines break under Swing's HTML rendering. The literals
       * are joined with "+", and the breaks come only from the tags.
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
       * txn_date_match_window_0 and _1 bracket a day count entered between them: "... when they
       * are at most" 3 "days apart".
       */
      public String txn_date_match_window_0
                = "Only match downloaded transactions when they are at most";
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
      /**
       * "- split -" marks a split transaction; split_label1 and split_label2 further down build a
       * form that includes the count.
       */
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
      /**
       * The four revalue_fx_ labels below are the choices of this setting: transaction dates,
       * interval end dates, the report end date, or today.
       */
      public String currency_revaluation_option
                = "Currency Conversions";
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
      public String revalue_fx_adjustment_tooltip
                = "Adjustment entry to reconcile differences arising from summing transaction-level FX currency conversions versus converting the aggregated subtotal or grand total.";
      /**
       * The three choices described in the tooltip are unadjusted_qtys,
       * split_adjusted_to_report_end and split_adjusted_to_today, declared a few lines below.
       */
      public String stock_splits_option
                = "Stock splits option";
      public String stock_splits_option_tooltip
                = "Choose whether share quantities are shown unadjusted, or split-adjusted to the report end date or today to show all quantities on a normalised and consistent basis.";
      /**
       * {date} is the date quantities are normalised to, and the literal '*' marks adjusted
       * figures. stock_splits_option_split_ajusted uses the same slot.
       */
      public String stock_splits_option_column
                = "Indicates whether the security had stock splits during the report period. '*' indicates quantities normalised (split-adjusted to {date}).";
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
      /**
       * The sortby_ labels name the sort keys. Combined keys such as Date/Amount are single
       * choices, not two settings.
       */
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
       * split_label1 + 3 + split_label2 gives "- 3 splits - ". split_label2 starts with a space,
       * and both pieces end with one.
       */
      public String split_label1
                = "- ";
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
       * srch_range0..2 frame a range, "Between" 10 "and" 20, with an empty closing piece.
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
      public String syncing
                = "Syncing";
      /**
       * The table_column_ fields are column headings. Several share a word with other fields, such
       * as "Payment" in table_column_debit and table_column_cc_pmt, but each is its own key.
       */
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
       * theme_name_mac_dark_mode and theme_name_dark both show "Dark". They are separate keys and
       * must be translated separately.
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
      /**
       * The txn_filter_ labels name the register filters; txn_filter_new shows "Unconfirmed".
       */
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

  // ---- strings formerly in MDStrings.7.java ----

  public String txn_limit_info_msg           = "This is a preview of Pelnovia, limited to 100 manually entered transactions. For unlimited use of Pelnovia, it is necessary to purchase a license. To purchase a license, please visit the Pelnovia web site at ";
  /**
   * txn_limit_info_msg just above ends with "at ", so a web address can follow it. This shorter
   * text is complete on its own.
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
   * This mnemonic belongs with under_text on the next line and has to occur in that label to be
   * underlined.
   */
  public String under_mnemonic               = "U";
  public String under_text                   = "Under";  
  public String undo_add_item                = "Undo New Item";
  public String undo_add_items               = "Undo New {num} Items";
  public String undo_add_txn                 = "Undo New Transaction";
  public String undo_add_txns                = "Undo New {num} Transactions";
  public String undo_del_item                = "Undo Delete Item";
  public String undo_del_items               = "Undo Delete {num} items";
  public String undo_del_txn                 = "Undo Delete Transaction";
  public String undo_del_txns                = "Undo Delete {num} Transactions";
  public String undo_mod_item                = "Undo Modify Item";
  public String undo_mod_items               = "Undo Modify {num} Items";
  public String undo_mod_txn                 = "Undo Modify Transaction";
  public String undo_mod_txns                = "Undo Modify {num} Transactions";
  /**
   * undo_x and redo_x wrap another label in {x}; with "Delete Transaction" the text reads "Undo
   * Delete Transaction".
   */
  public String undo_x                       = "Undo {x}"; 
  public String redo_x                       = "Redo {x}"; 
  public String unknown                      = "Unknown";
  public String unknown_graph_report         = "Unknown Graph/Report";
  public String unknown_file_type            = "Unknown file type";  
  /**
   * The "\n" splits the sentence in two, and the trailing ": " leaves room for the name of the
   * operation appended after it.
   */
  public String unknown_txn_correction       = "Your financial institution specified an operation that\nPelnovia does not understand: ";
  public String unknown_txn_type             = "Error:  Got transaction of unknown type";
  public String unmerge_txn                  = "Un-Merge from Download";
  public String unmerge_txn_desc             = "The selected transaction was merged with a downloaded transaction.  Use this button if the downloaded transaction was erroneously merged with the transaction in the register.";
  public String unmerge_txns_desc            = "One or more of the selected transactions were merged with downloaded transactions.  Use this button if the downloaded transactions were erroneously merged with the transactions in the register.";
  public String unregistered                 = "Unregistered";  
  public String unsigned_ext_uninstall       = "Uninstall";
  /**
   * {name} sits inside single quotes that stay visible.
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
  public String warning                      = "Warning";  
  /**
   * {num} is wrapped in double asterisks that are part of the text.
   */
  public String warning_sec_splits_validation = "** {num} security split warnings **";  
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
   * {appname} and {version} are literal slots in two separate fields.
   */
  public String welcome_to_xxx               = "Welcome to {appname}";
  public String welcome_version              = "Version {version}";
  public String will_process                 = "Will Process";
  public String window                       = "Window";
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
  public String zero_value                   = "One of the fields contains an invalid number.  All fields must contain positive numbers.";
  public String zip                          = "Postal Code";  
  /**
   * The xprt_key_ fields give readable names for the kinds of rows in an export key. The short
   * code after xprt_key_ is only an identifier and is never shown.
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
   * {x} and {tag} are literal slots, and {tag} sits in single quotes.
   */
  public String filter_txns_x_label         = "Showing: {x}";
  public String filter_has_tag              = "Contains Tag '{tag}'";
  public String create_extension            = "Create Extension";
  /**
   * The checknums_recents_ labels choose which recent check numbers are offered: none, the same
   * account, or all accounts. checknums_recents_max labels the limit.
   */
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
   * The bal_popup_selection_ labels caption the figures shown for a selection;
   * bal_popup_selection_multi is a marker text set between asterisks.
   */
  public String bal_popup_selection_cash_value   = "Cash value";
  public String bal_popup_selection_count   = "Count";
  public String bal_popup_selection_average  = "Average";
  public String bal_popup_selection_multi  = "** MULTI **";
  public String bal_popup_selection_account  = "Account";
  public String bal_popup_selection_category = "Category";
  public String bal_popup_selection_total_of_selected_txns = "Total of selected txns";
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
  private static volatile MDStrings singleton = null;
  
  /**
   * A dedicated lock object for getSingleton. Locking on a private object rather than the class
   * keeps outside code from holding the same monitor.
   */
  private static final Object singletonLock = new Object();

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
  /**
   * The mdplus_signup_extra_ texts cover one sign-up state each, named by the suffix: none,
   * pending, confirmed, expired, subscribed, activated and unknown.
   */
  public String mdplus_signup_message      = "Pelnovia+ is a premium service for downloading accounts and transactions from thousands of banks and brokerages.";  
  public String mdplus_signup_message2     = "To complete the Pelnovia+ sign-up process, we'll open a customized sign-up form in a web browser.";
  public String mdplus_signup_preparing    = "Preparing sign-up form...";
  public String mdplus_signup_extra_none   = "To sync this file with tens of thousands of banks, enter your email address below and get connected!";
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
  public String mdplus_confirmation_expired = "Confirmation expired 😞";
  public String mdplus_subscription_confirmed = "Thanks for subscribing! Now to connect your accounts!";
  public String mdplus_fully_connected     = "You're fully connected!";
  public String mdplus_status_checking     = "Checking status...";
  public String mdplus_manage_account      = "Manage Account";
  public String mdplus_authentication_error = "Pelnovia was unable to authenticate the connection from this file.";
  
  public String match_online_accounts = "Match Online Accounts";
  public String match_online_name  = "Online Name/Number";
  public String match_local_account  = "Account";
  public String match_local_category = "Category";
  public String account_map_desc      = "The table below defines which online accounts match your own accounts in Pelnovia. If any online accounts (on the left) don't have a corresponding account on the right, you might want to select one.";
  public String mdplus_table_desc      = "The table below shows accounts linked through Pelnovia+ and the local accounts to which they are connected. You can click to change the local connections and also to link or unlink your financial institutions.";

  /**
   * {account} is the account being downloaded for the first time.
   */
  public String download_history_length_msg = "This is the first download of {account}. How far back would you like to download transactions for this account? Please keep in mind that different banks provide different amounts of historical transactions.";
  public String download_history_length_title = "Download History";
  public String download_all_available      = "All Available";

  public String updater             = "Pelnovia Updater";
  public String install             = "Upgrade";
  public String latest_build        = "Latest Version: ";
  public String no_info_about_features = "Detailed release notes not available";
  public String bytes               = "bytes";
  public String error_during_download = "Unable to download file";
  public String check_for_updates   = "Check For Updates";
  public String check_on_startup    = "Check For Updates When Starting";
  public String up_to_date_msg      = "Congratulations, you have the latest version of Pelnovia!";
  /**
   * {new_buildnum} and {old_buildnum} are literal slots, and the "\n" puts the menu instruction on
   * its own line.
   */
  public String new_updater_msg     = "There is a new version ({new_buildnum}) of the updater extension available. You have version {old_buildnum}.\nPlease select the Extensions->Manage Extensions menu to get the latest version of the updater.";
  /**
   * {old_version} and {new_version} recur in changelog_title below; latest_licensed_msg uses
   * {latest_licensed_version}.
   */
  public String update_available_msg = "An update to Pelnovia is available!  You are currently using Pelnovia {old_version}, and the latest is version {new_version}.";
  public String free_update_msg     = "This update is a free upgrade for you.";
  public String discounted_update_msg = "This upgrade is non-free but is available at a discount.";
  public String paid_update_msg     = "This upgrade is non-free.";
  public String latest_licensed_msg = "The latest version which will work with your current license is {latest_licensed_version}.";
  

  // ---- strings formerly in MDStrings.8.java ----
  /*
 * User-facing string fields and the code that loads, looks up and converts
 * string resource tables.
 */


  public String ignore_this_version = "Ignore Version";
  public String changelog_title = "The following changes have been made between {old_version} and {new_version}:";
  public String update_dont_check = "Don't check for updates";
  /**
   * The "_q" ending is what encodeVariableName makes of a key ending in "?". The text starts and
   * ends with "\n", adding a line break before and after the question.
   */
  public String check_for_updates_q = "\nWould you like Pelnovia to check for updates when starting?\n";
  public String stable_releases = "Stable Updates Only";
  public String preview_releases = "Preview/Beta Updates";
  /**
   * {url} sits on its own line, indented by two spaces after "\n". The blank line that follows
   * separates it from the note about the clipboard.
   */
  public String manually_open_url_message = "Please open the URL below in a browser:\n  {url}\n\nThe URL has also been copied to your clipboard. I'm sorry I couldn't open it automatically.";

  public String mdplus_item_relink_needed = "Account Re-link Needed";
  /**
   * {name} is the connection's name; the _prompt variant adds a yes/no question.
   */
  public String mdplus_item_needs_relink = "Access to {name} has expired and needs to be re-linked";
  public String mdplus_item_needs_relink_prompt = "Access to {name} has expired and needs to be re-linked. Would you like to re-link the connection now?";
  public String mdplus_item_is_relinking_desc = "Please complete the linking process in your browser";

  public String olb_refresh_connection = "Re-link Connection";
  public String mdplus_update_link = "Update Link";

  public String imported_ofx = "Imported OFX/QFX Files";
  /**
   * The mdplus_item_status_ labels name connection states: connected, needs update, expired and
   * unknown.
   */
  public String mdplus_item_status_connected = "Connected";
  public String mdplus_item_status_expiration_imminent = "Needs Update";
  public String mdplus_item_status_expired = "Expired; Please Re-link";

  public String mdplus_relink_error = "There was an error trying to re-link your connection";

  public String mdplus_item_status_unknown = "Status: Unknown";
  /**
   * {x} is a literal slot, a connection name here and a date in mdplus_expires_x.
   */
  public String mdplus_disconnect_x = "Disconnect {x}";
  public String mdplus_expires_x = "Expires: {x}";
  public String mdplus_error_refreshing = "I'm sorry, Pelnovia was unable to refresh your connection";
  public String mdplus_unable_to_disconnect = "I'm sorry, Pelnovia was unable to remove the connection";
  public String mdplus_unable_to_add_connection = "I'm sorry, Pelnovia was unable to add a connection";

  public String synced_as_of_x = "Synced as of {x}";
  public String reset_sync_date = "Reset Sync Date";
  public String dont_download = "Don't Download";
  public String mdplus_doing_initial_download_msg = "The account you've connected is being scanned and will be ready for download shortly. Please retry your download a bit later, or contact Pelnovia support if it has been more than a few hours.";

  public String unable_to_update_extension_info = "Unable to retrieve the list of available extensions";

  public String close = "Close";
  public String copy_mdplus_settings = "Copy Pelnovia+ Settings to Clipboard";
  public String log_mdplus_settings = "Write Pelnovia+ Settings to Log";
  public String copy_sync_status = "Copy Sync Status to Clipboard";
  public String log_sync_status = "Write Sync Status to Log";
  public String sync_cleanup_title = "Clean up Sync Folder";
  /**
   * {num_files} is the count of update files in the folder.
   */
  public String sync_cleanup_message = "Your sync folder contains {num_files} update files. To reduce the number of files in your sync folder, please select a date that is far enough in the past such that all other devices which sync with this file have updated more recently.";

  public String show_dataset_folder = "Data File";
  public String show_preferences_file_folder = "Settings File";
  public String show_custom_theme_file_folder = "Custom Theme File";
  public String show_console_file_folder = "Console Log";
  public String show_extensions_folder = "Extension Folder";
  public String show_auto_backup_folder = "Backup Folder";
  public String show_last_manual_backup_folder = "Last Exported Backup Folder";
  public String show_sync_folder = "Sync Folder";

  public String open_in_browser = "Open in Browser";
  public String write_to_console = "Write to Log";

  public String show_jvm_stats = "Write JVM Status to Log";
  public String jvm_stats_enable = "Enable Automatic JVM Status Logging";
  public String jvm_stats_disable = "Disable Automatic JVM Status Logging";

  public String latest_update = "Last Update";
  /**
   * This field has four slots, {price_current}, {date_current}, {price_historical} and
   * {date_historical}, forming two price-and-date pairs.
   */
  public String price_dates_mismatch_note = "The current price ({price_current}) was updated on {date_current} and the most recent historical price ({price_historical}) on {date_historical}. It is unusual for the current price date to be before the most recent historical price";

  /**
   * The received_ fields cover several, one and zero new transactions. Each uses {of} for the
   * downloaded total and {acct} for the account, and the "n" variant adds {n}.
   */
  public String processing_downloaded_txns = "Processed {n} of {of} downloaded transactions";
  public String received_n_new_txns_for_acct = "{n} new transactions (of {of} downloaded) for {acct} after duplicates removed";
  public String received_one_new_txn_for_acct = "One new transaction (of {of} downloaded) for {acct} after duplicates removed";
  public String received_zero_new_txns_for_acct = "Zero new transactions (of {of} downloaded) for {acct} after duplicates removed";
  public String click_to_select_account = "Click to select account";
  public String click_to_select = "Click to Select";
  public String download_from_x = "Download from {x}";
  public String open_x_in_external_browser = "Open {x} in browser";

  public String open_archive_title = "Restore From Archive";
  public String open_archive_description = "To restore the data from this archive, please select a name for the new data set. Please also choose whether it should be treated as a new data set or continue syncing with the original's data and devices.";
  public String restore_keep_sync_settings = "Keep sync settings from original file";
  public String restore_keep_sync_settings_desc = "If selected, your restored file will continue syncing as the original file, including with any other devices. If not selected, you'll need to re-link any other devices that should sync with this file.";

  public String no_accounts_matching_type = "No Accounts of Required Type Found";
  public String adjustment_amount = "Adjustment Amount";
  public String balance_adjustment = "Balance Adjustment";
  public String adjustment_target = "New Balance";
  /**
   * {account_name} follows the title after a space.
   */
  public String adjustment_win_title = "Adjust Balance {account_name}";
  public String adjustment_save = "Save Adjustment";
  public String adjust_acct_balance = "Adjust Account Balance...";
  public String adjust_to_match = "Adjust to Match...";
  public String adjustment_including_future_txns = "Including Future Transactions";

  /**
   * The annotation marks the field as non-null for tools that read it. Here {value} is text the
   * user types into an expression, not a slot for display code, so a translation must keep
   * "{value}" and "{value} * -1" unchanged.
   */
  @NotNull
  public String batch_change_amount_desc = "To change the amount of a transaction, enter the new amount (or any math expression!) below. To make a math expression relative to the current value of the transaction use {value} to refer to the current transaction value. This means you can reverse the amount of a transaction with the expression \"{value} * -1\". You can also add a currency ID to the end of an expression to translate to each transaction's account currency";
  public String batch_change_amount = "Batch Change Amount";
  public String new_amount_label = "New Amount";
  public String new_amount_example_result_label = "Example Result";

  public String expand_all_tooltip = "Expand All";
  public String collapse_all_tooltip = "Collapse All";

  public String hide_inactive_accounts = "Hide Inactive Accounts";
  public String hide_inactive_categories = "Hide Inactive Categories";
  public String show_inactive_accounts = "Show Inactive Accounts";
  public String show_inactive_categories = "Show Inactive Categories";

  public String tooltip_show_split_register = "Show unconfirmed downloaded transactions in a split register";
  public String tooltip_hide_split_register = "Show unconfirmed downloaded transactions in the main register - not split";

  //------------------------------------------------------------------------------------------------------------
  // Report notes

  public String note_opening_balance = "Opening balance at the start of the date shown (or the prior date's closing balance)";
  public String note_ending_balance = "Ending balance at the close of the date shown";
  /**
   * The formula in the text is only displayed. With cost basis 1,000, buys 900, sales 100 and
   * gains 50 it gives 1,000 - (900 - 100 + 50) = 150.
   */
  public String note_adj_cost_basis = "Difference between transactional cost basis and cash flows = cost basis-(buys-sales+gains)";
  public String note_buys_includes = "Buys also include Reinvested Dividends";
  public String note_income_includes = "Income includes Dividends, Reinvested Dividends, Miscellaneous Income/Expense";
  public String note_cashflows = "Cash flows: impact of Reinvested Dividends and Capital Gains are included through cash in/out flows";
  public String note_constant_currency = "Uses Constant Currency as of end date (excludes FX impacts)";
  /**
   * {num} is the count of accounts with an invalid cost basis.
   */
  public String note_cost_basis_errors_exist = "* {num} account(s) have an invalid cost basis!";
  public String note_gains_net_of_fees = "* Warning: gains are net of fees";
  public String note_gains_filters_ignored = "* Warning: filters do not apply to gains";
  public String note_delta = "\u0394 (delta) - difference between the start and end values";
  public String note_irr = "XIRR: annualized return from irregular cash flows (buys, sales, income, costs, gains) - excluding cash balances";
  public String note_irr_does_not_include_cash = "Return / IRR calculations exclude cash balances";

  public String note_return_amt_formula = "Return Amount = total net cash gain/loss over the period = (ending balance + sales + income) \u2013 (opening balance + buys)";
  public String note_return_pct_formula = "Return % = percentage return on invested cash = Return Amount \u00f7 (opening balance + buys)";
  public String note_irs_dbl_cat_avg_cost = "Available shares split into short-term / long-term pools under the obsolete U.S. IRS 'double-category' average cost tax rule";
  public String note_lt_st_gains_allocation = "Gains split into short-term (\u22641 yr) / long-term (>1 yr) pools using lot holding period or U.S. IRS 'single-category' average cost method (FIFO)";
  // stock split notes
  public String note_split_est_price_pct_delta = "Percentage delta between any actual 'Split Date Price' found and the estimated 'Post Split Price' ({tol}% tolerance)";
  /**
   * {tol} is followed by a literal percent sign; with 5, the text reads "(5% tolerance)".
   */
  public String note_split_price_pct_delta = "Percentage delta between the first 'Post Split Price' found and estimated 'Post Split Price' ({tol}% tolerance)";
  public String note_split_warn_no_prior_split_price_found = "No prior-split dated price found";
  public String note_split_warn_later_price_consistent = "later price consistent with expected";
  public String note_split_warn_later_price_inconsistent = "later price inconsistent with expected";
  public String note_split_warn_no_split_date_price_found = "No split-date price found";
  public String note_split_warn_split_date_found_exp_diff = "Split date price found, but expecting a different price";
  public String note_split_warn_post_split_date_price_inconsistent = "Post-split-date price inconsistent with the expected post-split price";
  public String note_split_warn_ratio_one = "Split ratio is 1:1";
  public String note_split_warn_mult_splits_same_date = "Multiple splits on the same date";
  public String note_split_warn_review_combined_split_validation = "Review combined split ratio and price validation";
  public String note_split_action_add_price_before_split_date = "Add a price before this split date";
  public String note_split_action_add_price_on_split_date = "Add a price on this split date";
  public String note_split_action_review_correct_split_price = "Review / correct the price on this split's date";
  public String note_split_action_review_correct_post_split_price = "Review / correct the post-split-date price";
  public String note_split_action_remove_split = "Remove split";
  public String note_earliest_date = "The earliest date on which an account included in this report contributes an opening balance or transaction to any balance shown; dates are propagated up through parent accounts.";

  public String coa_quick_search_placeholder = "Filter by Name, Type, Currency, or Ticker";
  public String sec_quick_search_placeholder = "Filter Securities by Name or Ticker";
  /**
   * The two backup_option_ labels are the choices captioned by backup_option_label: once a day
   * when closing, or on every close.
   */
  public String backup_option_daily = "Once per day, when closing";
  public String backup_option_every_save = "On every close";
  public String backup_option_label = "Backup";

  /**
   * The daterange_ tooltips describe the buttons that shift, shrink, grow or reset the selected
   * period.
   */
  public String daterange_previous_period_tooltip = "Shift date range backward by one period";
  public String daterange_next_period_tooltip = "Shift date range forward by one period";
  public String daterange_compress_period_tooltip = "Reduce the date range size";
  public String daterange_expand_period_tooltip = "Increase the date range size";
  public String daterange_reset_period_tooltip = "Reset period modifiers";
  public String daterange_params_tooltip = "Modifiers to the size and shift of the selected date period";
  public String identifier = "Identifier";
  public String open_in_mini_window = "Open in Mini Window";
  public String open_in_current_window = "Open in Current Window";
  public String no_more_dates = "No more dates";
  public String logging = "Logging";
  public String enabled = "Enabled";
  public String disabled = "Disabled";
  public String convert_file_to_secondary = "Convert to Secondary (currently primary)";
  public String convert_file_to_primary = "Convert to Primary (currently secondary)";
  /**
   * {sync_name} names the sync method; reset_synced_from_local uses the same slot. Each action has
   * its own confirm_ text further down.
   */
  public String reset_local_from_sync = "Reset This File from {sync_name} Sync Data";
  public String reset_synced_from_local = "Reset {sync_name} Sync Data from This File";
  public String confirm_update_primary_status = "Are you sure you would like to change this file's primary/secondary status?";
  public String confirm_reset_local_from_sync = "Are you sure you would like to reset the current file's data from the synced information on the net? This will erase the contents of the current file, and replace it with the synced data (on the net).";
  public String confirm_reset_sync_from_local = "Are you sure you would like to reset the synced data (on the net) from the current file? This will erase the synced data and replace it with the contents of the current file.";
  public String confirm_action_disclaimer = "Please only take this action if you know what you are doing, or have been specifically requested to do so by Pelnovia support.";
  public String please_restart_for_changes = "Please restart Pelnovia for the changes to take effect";
  public String utilities = "Utilities";
  public String include_memo = "Include Memo";
  public String analyze_sync_folder = "Analyze Sync Folder";
  public String first_day_of_week = "First Day of Week";
  public String include_future_txns = "Include Future Transactions";
  public String automatic = "Automatic";
  public String show_splash_screen = "Show Splash Screen When Starting";
  public String export_data_mode = "Export as Data (encoded for importing to other tools)";
  public String view_report_in_data_mode = "Show 'Data Mode' Report";
  /**
   * {x} counts the inactive securities; hide_x_inactive_securities uses the same slot.
   */
  public String show_x_inactive_securities = "Show {x} inactive securities";
  public String hide_x_inactive_securities = "Hide {x} inactive securities";

  /**
   * Return the singleton object for this factory.
   */
  public static MDStrings getSingleton() {
    // Fast path without the lock. Because singleton is volatile, a non-null read here sees a fully
    // built instance, including its default map.
    if (singleton != null) {
      return singleton;
    }
    // Threads that found no instance queue here, and only the first one to enter creates it.
    synchronized (singletonLock) {
      // Second check inside the lock. A thread that waited while another created the instance
      // returns that one instead of making a second, which would have its own override map.
      if (singleton != null) {
        return singleton;
      }
      // The volatile field is assigned after the constructor has finished, so the default map is
      // complete before any other thread can see the instance.
      singleton = new MDStrings();
      return singleton;
    }
  }

  // default values of the fields, used as the fallback when looking up strings by name
  private Map<String,String> defaultMap = new HashMap<>();

  /**
   * Holds the texts applied by loads, keyed by field name as encodeVariableName produces it, so
   * getString can tell a loaded translation from an English default.
   */
  private final Map<String, String> overrideMap = new HashMap<>();

  /**
   * Private so that getSingleton is the only way to get an instance; the static tooling methods
   * also go through getSingleton.
   */
  private MDStrings() {
    // Java runs all field initialisers before the constructor body, so every public String field
    // still holds its English text here, and this snapshot becomes the fallback table. A String
    // field given its value only later in the constructor would be captured as null.
    this.defaultMap = getMapOfStrings();
  }

  /**
   * Replaces the loaded translation. The override map is emptied first, and then the table read
   * from the stream is applied through loadFromInfo.
   */
  public void loadFromStream(InputStream in) {
    overrideMap.clear();
    // A null stream leaves the override map empty, so getString answers from the English defaults;
    // no field is touched.
    if (in == null) {
      return;
    }
    // parse the string table directly from the stream
    StreamTable info = new StreamTable();
    // The bytes are decoded as UTF-8 whatever the platform default is. try-with-resources closes
    // the reader, which also closes the caller's stream.
    try (Reader rdr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      info.readFrom(rdr);
    } catch (Exception e) {
      // A parse failure is only logged. No entries are applied, and the override map stays empty
      // because it was cleared above.
      e.printStackTrace(System.err);
      return;
    }

    // Reached only after a complete read, so a partly read table is never applied.
    loadFromInfo(info);
  }

  /**
   * Applies a parsed table without clearing anything first, so a direct call layers entries on top
   * of earlier loads. loadFromStream is the entry point that starts from an empty override map.
   */
  public void loadFromInfo(StreamTable info) {
    // Each key is handled on its own inside the try below, so one bad entry is logged and the
    // remaining entries still apply.
    for (Object keyObj : info.keySet()) {
      // Keys must be Strings. The cast sits outside the try block, so a key of another type ends
      // the whole loop with a ClassCastException.
      String key = (String) keyObj;
      // Converts the dictionary key to a field name: "item_exists?" becomes "item_exists_q" and
      // "new" becomes "_new". For the reserved keys encodeVariableName returns null;
      // getDeclaredField then throws, and the generic catch logs the key without applying it.
      String name = encodeVariableName(key);
      try {
        // getDeclaredField sees only fields declared in MDStrings itself, private ones included. A
        // key that matches a private field's name therefore reaches the type check below.
        Field field = MDStrings.class.getDeclaredField(name);
        // Accepts String fields and any field typed as a supertype of String. The private maps
        // fail this test and are reported rather than overwritten.
        if (field.getType().isAssignableFrom(String.class)) {
          // A null answer leaves both the field and the override map unchanged, so the English
          // value stays in effect for that key.
          String val = info.getStr(key, null);
          if (val != null) {
            // Writing both the field and the override map keeps direct field reads and getString
            // in agreement for this key.
            field.set(this, val);
            overrideMap.put(name, val);
          }
        } else {
          // A key naming a non-String field is reported and skipped, and the field keeps its
          // value.
          System.err.println("String resource loader tried to set non-string field '"+key+"'");
        }
      } catch (NoSuchFieldException e) {
        // not an issue if the key/field doesn't exist - but log it in case there's a typo or something.
        // fields that the locale file doesn't define keep their English values.
        System.err.println("String loader: NoSuchField: "+key);
      } catch (Exception e) {
        // this may occur if the field is not of the right type, or somehow we can't access it.  just log and move
        // on to avoid crashing here.
        System.err.println("Cannot load field '"+key+"' string resource. Reason: "+e);
      }
    }
  }



  /**
   * Looks up a text by dictionary key or field name. The name is encoded exactly as in
   * loadFromInfo, so getString("item_exists?", d) and getString("item_exists_q", d) reach the same
   * entry. A loaded override wins. Otherwise the English default captured at construction is
   * returned, and defaultValue only when the name matches no public String field.
   */
  public final String getString(String stringName, String defaultValue) {
    stringName = encodeVariableName(stringName);
    // Checked before the defaults so that a loaded translation hides the English text. An override
    // is never null, because loadFromInfo skips null values.
    String val = overrideMap.get(stringName);
    if (val != null) {
      return val;
    }
    // getOrDefault returns defaultValue only when there is no entry, and every public String field
    // got an entry at construction.
    return defaultMap.getOrDefault(stringName, defaultValue);
  }

  /**
   * Reads the current value of every public String field by reflection. During construction that
   * is the English text; later calls, as in convertTranslation, also see values written by
   * loadFromInfo.
   */
  private Map<String, String> getMapOfStrings() {
    HashMap<String, String> stringMap = new HashMap<>();

    // getFields returns public fields only, so the private maps, the singleton and the lock are
    // never included, and the type test then keeps the String fields.
    for (Field field : this.getClass().getFields()) {
      if (String.class.isAssignableFrom(field.getType())) {
        try {
          // Field names, not dictionary keys, become the map keys, so the key "item_exists?"
          // appears here as "item_exists_q".
          stringMap.put(field.getName(), (String) field.get(this));
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }

    return stringMap;
  }

  /**
   * @return a set of keys available in this strings class
   */
  public Set<String> getKeys() {
    // Returns field names as captured at construction, not the original dictionary keys. The
    // result is the default map's key view rather than a copy.
    return defaultMap.keySet();
  }

  // conversions from reserved keywords to variable-safe names
  private static final Map<String, String> replacements = Map.of(
          "continue","_continue",
          "new","_new",
          "default","_default",
          "Memorized","memorized",
          "import","_import"
  );


  /**
   * Prints a Java field declaration for each entry of an English dictionary, so the output can be
   * pasted into this class as fields. The args parameter is not read.
   */
  public static void mainPrintCodeForStrings(String[] args) throws Exception {
    // Only the dictionary file is read; no instance is created and nothing is loaded into the
    // singleton.
    StreamTable info = new StreamTable();
    // Reads from a fixed absolute path, so this only works on a machine where that file exists.
    info.readFromFile("/Users/someuser/Projects/pelnovia/2019/res/localized/strings/english.dict");

    // sort the variables so they're in a consistent order that's easy to read and compare
    List<String> keys = Arrays.asList(info.getKeyArray());
    Collections.sort(keys);

    for(Object keyObj : keys) {
      String key = (String) keyObj;
      // A key with no string value prints as an empty literal, because "" is the fallback.
      String val = info.getStr(key, "");
      String variableName = encodeVariableName(key);
      // Reserved keys get null from encodeVariableName and are left out of the output. For the key
      // "item_exists?", the printed line declares item_exists_q, with any double quote in the
      // value escaped by encodeStringValue.
      if (variableName == null) {
        continue; // skipped a reserved value
      }
      // print out the java code
      System.out.println("  public String " + variableName + " = \"" + encodeStringValue(val) + "\";");
    }

    // Two blank lines end the output.
    System.out.println();
    System.out.println();
  }


  /**
   * For each of eighteen language IDs, writes the -all.txt and -missing.txt files produced by
   * writeUntranslatedStrings. The shared singleton supplies the English baseline, so no dictionary
   * may have been loaded into it earlier in the run.
   */
  public static void main(String[] args) throws Exception {
    // getSingleton creates the instance if needed. Its fields hold English text as long as nothing
    // in this run has loaded a dictionary.
    MDStrings strings = MDStrings.getSingleton();
    // Each call reads that language's .dict under a relative path. A missing file throws and stops
    // main before the remaining languages.
    writeUntranslatedStrings(strings, "es_ES");
    writeUntranslatedStrings(strings, "da_DK");
    writeUntranslatedStrings(strings, "de_DE");
    writeUntranslatedStrings(strings, "fa");
    writeUntranslatedStrings(strings, "fr_FR");
    writeUntranslatedStrings(strings, "hr_HR");
    writeUntranslatedStrings(strings, "it_IT");
    writeUntranslatedStrings(strings, "ja_JP");
    writeUntranslatedStrings(strings, "ko_KR");
    writeUntranslatedStrings(strings, "nl_NL");
    writeUntranslatedStrings(strings, "no_NO");
    writeUntranslatedStrings(strings, "pt_BR");
    writeUntranslatedStrings(strings, "pt_PT");
    writeUntranslatedStrings(strings, "ru");
    writeUntranslatedStrings(strings, "uk_UA");
    writeUntranslatedStrings(strings, "zh_CN");

    writeUntranslatedStrings(strings, "en_GB");
    writeUntranslatedStrings(strings, "el_GR");
  }

  /**
   * Produces a complete dictionary for one language. It loads that translation into the singleton,
   * then writes out every public String field to a file, translated where an entry was applied and
   * English elsewhere.
   */
  private static void convertTranslation() throws IOException {
    MDStrings strings = MDStrings.getSingleton();
    // getResourceAsStream returns null when the resource is absent. try-with-resources accepts a
    // null resource, and loadFromStream then applies nothing, so the written file would hold only
    // English.
    try (InputStream translationIn = MDStrings.class.getResourceAsStream("/localized/strings/es_ES.dict")) {
      strings.loadFromStream(translationIn);
    }

    // Called after the load, so the map reflects the field values written by loadFromInfo, not the
    // construction-time defaults held in defaultMap.
    Map<String, String> stringMap = strings.getMapOfStrings();
    StreamTable languageTable = new StreamTable();
    // putAll copies field-name keys, so the written dictionary uses names such as "item_exists_q"
    // rather than the original key spellings.
    languageTable.putAll(stringMap);
    // Written as UTF-8, the same encoding loadFromStream uses when reading a dictionary back.
    try (FileWriter fout = new FileWriter("/Users/someuser/tmp/es_ES.dict", StandardCharsets.UTF_8)) {
      languageTable.writeTo(fout);
    }
    // Printed only after the file has been written and closed; an exception above skips it.
    System.err.println("SUCCESS!");
  }

  /**
   * Compares one language's dictionary with the current field values and writes two files beside
   * it. -all.txt holds every field, either translated or marked. -missing.txt holds only the
   * English texts still to translate. Keys in both outputs are field names, not the dictionary's
   * original spellings.
   */
  public static void writeUntranslatedStrings(MDStrings strings, String languageID) throws IOException, StringEncodingException {
    // Resolved against the working directory, so the tool has to run from the folder that contains
    // the app directory.
    String prefix = "app/src/main/resources/localized/strings/";
    // The baseline is the instance's current field values. If a translation had been loaded into
    // it, that translation would be treated as the English text.
    Map<String, String> actualMap = strings.getMapOfStrings(); // map from current MDStrings values
    StreamTable translatedTable = new StreamTable();
    StreamTable toTranslateTable = new StreamTable();
    // The file must exist, or FileReader throws before anything is written.
    try (FileReader translatedIn = new FileReader(prefix + languageID + ".dict", StandardCharsets.UTF_8)) {
      translatedTable.readFrom(translatedIn);
    }

    // Field names that already have a real translation; the second pass uses this set to decide
    // which fields still need one.
    Set<String> translatedKeys = new HashSet<>();
    translatedTable.forEach((key, value) -> {
      // Reserved keys encode to null. The HashMap lookup then finds nothing, and the branch below
      // reports them as unused.
      String stringVarName = encodeVariableName((String) key);
      String englishText = actualMap.getOrDefault(stringVarName, null);
      // A key whose encoded name matches no public String field is logged and left out of both
      // output tables.
      if (englishText == null) {
        // the translation contains a key that is no longer used
        System.err.println("found unused key: '" + key + "'");
      } else
      if (value instanceof String) {
        String stringValue = (String) value;
        // only count it as translated if it differs from the English text
        if (!stringValue.equals(englishText)) {
          translatedKeys.add(stringVarName);
          toTranslateTable.put(stringVarName, stringValue);
        }
      } else {
        // A non-String value cannot be compared with the English text, so it is copied as it is
        // and counted as translated.
        toTranslateTable.put(stringVarName, value);
        translatedKeys.add(stringVarName);
      }
    });

    StreamTable needsTranslationTable = new StreamTable();
    // Walks every public String field. Each field not counted above gets a marked entry in the
    // full table and its plain English text in the missing table.
    actualMap.forEach((key, value) -> {
      if (translatedKeys.contains(key)) {
        return; // continue iteration
      }
      // The fixed prefix makes untranslated entries easy to find: "Cancel" becomes
      // "ZZNEEDSTRANSLATION:Cancel".
      toTranslateTable.put(key, "ZZNEEDSTRANSLATION:" + value);

      // Only the English text is stored here, without the marker, so this table lists exactly what
      // remains to translate.
      needsTranslationTable.put(key, value);
    });

    // Both files are written as UTF-8 once the tables are complete, the full table first.
    try (FileWriter fout = new FileWriter(prefix+languageID+"-all.txt", StandardCharsets.UTF_8)) {
      toTranslateTable.writeTo(fout);
    }
    // This file holds only the fields that had no translation differing from English.
    try (FileWriter fout = new FileWriter(prefix+languageID+"-missing.txt", StandardCharsets.UTF_8)) {
      needsTranslationTable.writeTo(fout);
    }
  }

  /**
   * Turns a dictionary key into the Java field name that holds its text, the shared rule for
   * loadFromInfo, getString and the tooling. Two reserved keys yield null. The steps run in a
   * fixed order: digit prefixes, the "?" suffix, the "_," and "_." tokens, whole-key keyword
   * replacements, then spaces, dots, "#" and "check#". Worked example: "save as..." has no special
   * prefix or suffix, and its spaces and dots become underscores, giving "save_as___".
   */
  @NotNull
  private static String encodeVariableName(String varName) {
    // The "**" key and the key checked next map to no field. mainPrintCodeForStrings skips them on
    // this null, and writeUntranslatedStrings reports them as unused.
    if (varName.equals("**")) {
      return null; // skipped reserved value (for the reserved ** token)
    }
    // This key starts with a digit and has no prefix rule below, so it is excluded here.
    if (varName.equals("3des_crypto_option")) {
      return null;
    }
    // String.replace changes every occurrence, not only the prefix. "1st_chk_num" becomes
    // "first_chk_num", and any later "1st_" in the same key would change as well.
    if (varName.startsWith("1st_")) {
      varName = varName.replace("1st_", "first_");
    }
    // Runs after the "1st_" rule, whose output no longer starts with "1_", so the two rules do not
    // interfere: "1_unconfirmed_txn" becomes "one_unconfirmed_txn".
    if (varName.startsWith("1_")) {
      varName = varName.replace("1_", "one_");
    }
    // Only a final "?" is rewritten: "item_exists?" becomes "item_exists_q". This happens before
    // the keyword table, so "new?" would become "new_q", not "_new_q".
    if (varName.endsWith("?")) {
      varName = varName.substring(0, varName.length() - 1) + "_q";
    }
    // These run before the general dot rule, so "_." becomes "_dot" and never reaches the step
    // that turns dots into underscores. graph_dot__expenses carries such a "_dot".
    varName = varName.replace("_,", "_comma");
    varName = varName.replace("_.", "_dot");

    // The table is checked against the whole key at this point, so only an exact "new", "import",
    // "default", "continue" or "Memorized" is renamed. "new..." passes through and later becomes
    // "new___".
    String replacementVal = replacements.get(varName);
    if (replacementVal != null) {
      varName = replacementVal;
    }

    // Spaces and dots become underscores, so "add..." becomes "add___", the form of every field
    // here that ends in three underscores.
    varName = varName.replace(" ", "_");
    varName = varName.replace(".", "_");
    // "#_" and "_#" become "num_" and "_num", and "check#" becomes "checknum". "#_pmts_rem" maps
    // to num_pmts_rem, and "txn_check#" maps to txn_checknum. The two-character rules run first,
    // so "check#_x" becomes "checknum_x" through the "#_" rule.
    varName = varName.replace("#_", "num_");
    varName = varName.replace("_#", "_num");
    varName = varName.replace("check#", "checknum");
    return varName;
  }

  /**
   * Escapes a value for a Java string literal. Backslashes are doubled first, so the backslashes
   * added for newlines and quotes are not doubled again. A value holding a real newline and a
   * double quote comes out as \n and \" in the printed source.
   */
  private static String encodeStringValue(String str) {
    return str.replace("\\", "\\\\").
            replace("\n", "\\n").
            replace("\"", "\\\"");
  }

  // ---- strings the program asks for that the parts above lacked (key -> field name as
  // encodeVariableName maps it, e.g. "delete_acct..." -> delete_acct___) ----
  public String a_s_minutes = "minutes";
  /**
   * Declaration order has no effect on lookups, which go only through field names, so texts added
   * at the end are found like any other.
   */
  public String accountfilter_all = "All";
  public String chknum_nextchecknum = "Next Check Number";
  public String chknum_print = "Print";
  public String choose_acct_file_title = "Choose a Name for the New File";
  public String choose_archive_file_title = "Choose the Archive File";
  public String choose_documents_dir = "Please choose the folder where Pelnovia should keep its data files.";
  public String choose_exp_file_title = "Choose a File to Export To";
  public String choose_ext_file = "Choose an Extension File";
  public String choose_file = "Choose File...";
  public String choose_location = "Choose Location...";
  public String choose_ofx_file_title = "Choose an OFX File to Import";
  public String choose_ol_account = "Please choose the online account that matches this account:";
  public String choose_png_file = "Save Graph as PNG Image";
  public String choose_qem_file = "Choose a Quicken Essentials File";
  public String choose_qif_file_title = "Choose a QIF File to Import";
  public String choose_report_file_title = "Save Report As";
  public String choose_security = "The downloaded data refers to a security that is not in your data file. Please choose the security it stands for, or create a new one.";
  public String city = "City";
  public String clear = "Clear";
  public String clear_all_auth = "Clear Saved Passwords";
  public String cleared = "Cleared";
  public String cleared_balance = "Cleared Balance";
  public String click2update = "A new version is available. Click here to update.";
  public String close_window = "Close Window";
  public String coa = "Accounts";
  public String combine_criteria = "Combine Criteria";
  public String comm_error = "There was an error communicating with the server.";
  public String compounding = "Compounding";
  /**
   * Both prompts tell the user to type the word yes, in quotes, while confirm_yes holds the word
   * that is checked. A translation that changes confirm_yes must change the quoted word in these
   * prompts to match.
   */
  public String confirm_del_acct_book_q = "Are you sure you want to delete this file and all of its accounts and transactions? To confirm, type \"yes\" below.";
  public String confirm_del_acct_q = "Are you sure you want to delete this account and all of its transactions? To confirm, type \"yes\" below.";
  /**
   * Ends with a space so that the tag name appended after it stays separate from "tag".
   */
  public String confirm_del_tag = "Are you sure you want to delete the tag ";
  public String confirm_delete_acct = "Are you sure you want to delete the following account and all of its transactions?";
  public String confirm_delete_addrbkentry = "Are you sure you want to delete this address book entry?";
  public String confirm_no_match = "The text you entered does not match. Nothing was deleted.";
  public String confirm_pos_rec_cc_bal = "The balance you entered for this credit card is positive, which means the card issuer owes you money. Is this correct?";
  /** The word the user must type to confirm deleting an account or a file. */
  public String confirm_yes = "yes";
  public String confirmed_balance = "Confirmed Balance";
  public String console_window = "Show Console";
  public String console_window_title = "Console";
  public String copy_of = "Copy of";
  public String copy_to_clipboard = "Copy to Clipboard";
  public String copyright = "Printed by Pelnovia";
  public String corp_bond = "Corporate";
  public String cost_basis = "Cost Basis";
  public String cost_basis_invalid = "Invalid";
  public String country = "Country";
  public String create = "Create";
  public String create_acct = "Create New Account";
  public String create_cat = "Create New Category";
  public String create_init_tfr = "Would you like to record a transfer of the loan principal into another account?";
  public String create_loan_rem = "Would you like to create a reminder for the payments of this loan?";
  public String create_new_file = "Create a New File";
  public String create_new_file_expl = "Click this button to start a new set of accounts from scratch.";
  public String create_reminder = "Create Reminder...";
  public String create_txn_tag = "New Tag";
  public String create_txn_tag_msg = "Please enter the name of the new tag";
  public String credit_remaining = "Credit Remaining";
  public String cumulative = "Cumulative";
  public String curr_hist_title = "Currency History";
  public String curr_splits = "Stock Splits";
  public String curr_del = "Delete";
  public String curr_new = "New";
  public String currencies = "Currencies";
  public String currency = "Currency";
  public String currency_id = "Currency ID";
  public String currency_id_exists_msg = "A currency with that ID already exists.";
  public String currency_name = "Currency Name";
  public String currency_num_decimal_points = "Decimal Places";
  public String currency_prefix = "Prefix";
  public String currency_rate = "Exchange Rate";
  public String currency_suffix = "Suffix";
  public String currency_ticker = "Ticker Symbol";
  public String currency_type = "Currency";
  public String custom = "Custom";
  public String custom_date = "Custom Date";
  public String cutoff_date = "Cutoff Date";
  public String date_due = "Due Date";
  public String date_format = "Date Format";
  public String days_to_sync = "Days to Sync";
  public String db_blank = "Nothing";
  public String db_budget_status = "Budget Status";
  public String db_networth = "Net Worth";
  public String december = "December";
  public String decimal_char = "Decimal Character";
  public String decrease = "Decrease";
  /**
   * Named "_default" because the replacements table maps the keyword key "default" to this field.
   */
  public String _default = "Default";
  /** Names offered for a new file, separated by '|'; the first one not yet used is taken. */
  public String default_account_book_names = "Personal Finances|My Finances|Household Finances";
  /**
   * A file name rather than display text, which a loaded dictionary can replace like any other
   * field.
   */
  public String default_archive_file = "archive.md";
  public String default_browser = "Web Browser";
  public String default_category = "Default Category";
  /**
   * A currency ID rather than wording. As a public String field it can be replaced per language,
   * so a dictionary can choose a different default currency.
   */
  public String default_currency = "USD";
  public String default_new_budget_name = "New Budget";
  /**
   * Tab-separated check number tags as Account.getCheckNumTags stores them: the tab is written
   * encoded, as a backslash and a t.
   */
  public String deflt_chknum_list = "ATM\\tDeposit\\tTransfer\\tEFT";
  public String del_msg = "Delete Message";
  public String del_reminder_ques = "Are you sure you want to delete the following reminder(s)?";
  public String del_sec_txt = "This security is used by one or more accounts. Deleting it will also delete the security's holdings and transactions in those accounts.";
  public String del_sec_win = "Delete Security";
  public String del_splits = "Delete Splits";
  public String delete = "Delete";
  public String delete___ = "Delete...";
  public String delete_acct___ = "Delete Account...";
  public String delete_book___ = "Delete File...";
  public String delete_budget_q = "Are you sure you want to delete this budget?";
  public String delete_mem_report_q = "Are you sure you want to delete this memorized report?";
  public String delete_split = "Delete Split";
  public String delete_txn = "Delete Transaction";
  public String delete_txns_q = "Are you sure you want to delete the selected transactions?";
  public String desc = "Description";
  public String disagree = "I Decline";
  public String dividend = "Dividend";
  /** {n} is the number of downloaded transactions still waiting in the account's list, {acct} its full name. */
  public String downloaded_n_txns_for_acct = "{n} new downloaded transactions for {acct}";
  /**
   * The singular form uses a literal "1" and the zero form a phrase, so neither has an {n} slot;
   * only downloaded_n_txns_for_acct carries it.
   */
  public String downloaded_one_txn_for_acct = "1 new downloaded transaction for {acct}";
  public String downloaded_zero_txns_for_acct = "No new downloaded transactions for {acct}";
  // labels of the transaction register's keyboard actions (TxnRegister.addAction)
  public String arrow_down = "Next Transaction";
  public String arrow_up = "Previous Transaction";
  public String begin = "First Transaction";
  public String end = "Last Transaction";
  public String pg_down = "Page Down";
  public String pg_up = "Page Up";
  public String shift_arrow_down = "Extend Selection Down";
  public String shift_arrow_up = "Extend Selection Up";
  public String edittxn = "Edit Transaction";
  public String del_sel_txns = "Delete Selected Transactions";
  public String dling_fi_list = "Downloading list of financial institutions...";
  public String dling_module = "Downloading extension...";
  public String dling_versions = "Checking for new versions...";
  public String done = "Done";
  public String down = "Down";
  public String download_sync_reset_msg = "The next download will get all transactions available from your bank, not just the new ones.";
  public String download_txns_for_acct = "Download Transactions";
  public String downloading_acct_x = "Downloading transactions for {acctname}...";
  public String downloading_all_done = "Download complete";
  public String downloading_extension_list = "Downloading list of extensions...";
  public String dropbox_auth_err = "Unable to connect to Dropbox";
  public String dropbox_syncing = "Dropbox Syncing";
  public String edit = "Edit";
  public String edit___ = "Edit...";
  public String edit_acct___ = "Edit Account...";
  public String edit_budget_win_title = "Edit Budget";
  public String edit_copy = "Copy";
  public String edit_currency_win_title = "Edit Currency";
  public String edit_cut = "Cut";
  public String edit_lots = "Edit Lots...";
  public String edit_paste = "Paste";
  public String edit_payee_title = "Edit Online Payee";
  public String edit_payment = "Edit Payment";
  public String edit_reminders_win_title = "Reminders";
  public String edit_securities_win_title = "Securities";
  public String edit_select_all = "Select All";
  public String failed = "Failed";
  public String inc_exp_include_xfer = "Include Transfers";
  public String invalid_value = "Invalid value";
  public String keep_old_txns = "Keep the archived transactions in this file";
  public String msg_body = "Message";
  public String no_funds = "Insufficient Funds";
  public String olb_acct_type_not_supported = "Online banking is not supported for this type of account.";
  public String p_bkup_daily = "Save a backup every day";
  public String redo = "Redo";
  public String sec_xfr_to = "Transfer To";
  public String shares = "Shares";
  public String table_column_annual_return = "Annual Return %";
  public String table_column_roi_1yr = "1-Year ROI %";
  public String table_column_roi_3yr = "3-Year ROI %";
  public String table_column_roi_5yr = "5-Year ROI %";
  public String table_column_roi_all = "All ROI %";
  /**
   * Close in wording to txn_limit_msg2 but a separate key, so each needs its own translation.
   */
  public String txn_limit_msg = "This preview of Pelnovia is limited to 100 manually entered transactions. To remove this limit you will need to purchase a license.";
  public String undo = "Undo";
}

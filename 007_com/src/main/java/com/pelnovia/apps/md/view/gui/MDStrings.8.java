package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringEncodingException;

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
 * User-facing string fields and the code that loads, looks up and converts
 * string resource tables.
 */
public class MDStrings {
  /**
   * Every public String field is picked up by reflection as a lookup key. A new string only needs
   * a field here, and its name must be what encodeVariableName produces for its dict key.
   */
  public String add = "Add", name = "Name", put = "Put", value = "Value";

  private static MDStrings singleton = null;
  private static final Object singletonLock = new Object();

  public String ignore_this_version = "Ignore Version";
  public String changelog_title = "The following changes have been made between {old_version} and {new_version}:";
  public String update_dont_check = "Don't check for updates";
  public String check_for_updates_q = "\nWould you like Pelnovia to check for updates when starting?\n";
  public String stable_releases = "Stable Updates Only";
  public String preview_releases = "Preview/Beta Updates";
  public String manually_open_url_message = "Please open the URL below in a browser:\n  {url}\n\nThe URL has also been copied to your clipboard. I'm sorry I couldn't open it automatically.";

  public String mdplus_item_relink_needed = "Account Re-link Needed";
  public String mdplus_item_needs_relink = "Access to {name} has expired and needs to be re-linked";
  public String mdplus_item_needs_relink_prompt = "Access to {name} has expired and needs to be re-linked. Would you like to re-link the connection now?";
  public String mdplus_item_is_relinking_desc = "Please complete the linking process in your browser";

  public String olb_refresh_connection = "Re-link Connection";
  public String mdplus_update_link = "Update Link";

  public String imported_ofx = "Imported OFX/QFX Files";
  public String mdplus_item_status_connected = "Connected";
  public String mdplus_item_status_expiration_imminent = "Needs Update";
  public String mdplus_item_status_expired = "Expired; Please Re-link";

  public String mdplus_relink_error = "There was an error trying to re-link your connection";

  public String mdplus_item_status_unknown = "Status: Unknown";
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
  public String price_dates_mismatch_note = "The current price ({price_current}) was updated on {date_current} and the most recent historical price ({price_historical}) on {date_historical}. It is unusual for the current price date to be before the most recent historical price";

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
  public String adjustment_win_title = "Adjust Balance {account_name}";
  public String adjustment_save = "Save Adjustment";
  public String adjust_acct_balance = "Adjust Account Balance...";
  public String adjust_to_match = "Adjust to Match...";
  public String adjustment_including_future_txns = "Including Future Transactions";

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
  public String note_adj_cost_basis = "Difference between transactional cost basis and cash flows = cost basis-(buys-sales+gains)";
  public String note_buys_includes = "Buys also include Reinvested Dividends";
  public String note_income_includes = "Income includes Dividends, Reinvested Dividends, Miscellaneous Income/Expense";
  public String note_cashflows = "Cash flows: impact of Reinvested Dividends and Capital Gains are included through cash in/out flows";
  public String note_constant_currency = "Uses Constant Currency as of end date (excludes FX impacts)";
  /**
   * Brace placeholders such as {num} are part of the text, and translations in the dict files
   * replace the whole string, placeholders included.
   */
  public String note_cost_basis_errors_exist = "* {num} account(s) have an invalid cost basis!";
  public String note_gains_net_of_fees = "* Warning: gains are net of fees";
  public String note_gains_filters_ignored = "* Warning: filters do not apply to gains";
  public String note_delta = "\u0394 (delta) - difference between the start and end values";
  public String note_irr = "XIRR: annualized return from irregular cash flows (buys, sales, income, costs, gains) - excluding cash balances";
  public String note_irr_does_not_include_cash = "Return / IRR calculations exclude cash balances";

  /**
   * The Unicode escapes (en dash, division sign, and further down ≤) keep the source file ASCII
   * while the text shows those symbols.
   */
  public String note_return_amt_formula = "Return Amount = total net cash gain/loss over the period = (ending balance + sales + income) \u2013 (opening balance + buys)";
  public String note_return_pct_formula = "Return % = percentage return on invested cash = Return Amount \u00f7 (opening balance + buys)";
  public String note_irs_dbl_cat_avg_cost = "Available shares split into short-term / long-term pools under the obsolete U.S. IRS 'double-category' average cost tax rule";
  public String note_lt_st_gains_allocation = "Gains split into short-term (\u22641 yr) / long-term (>1 yr) pools using lot holding period or U.S. IRS 'single-category' average cost method (FIFO)";
  // stock split notes
  public String note_split_est_price_pct_delta = "Percentage delta between any actual 'Split Date Price' found and the estimated 'Post Split Price' ({tol}% tolerance)";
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
  public String backup_option_daily = "Once per day, when closing";
  public String backup_option_every_save = "On every close";
  public String backup_option_label = "Backup";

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
  public String show_x_inactive_securities = "Show {x} inactive securities";
  public String hide_x_inactive_securities = "Hide {x} inactive securities";

  /**
   * Return the singleton object for this factory.
   */
  public static MDStrings getSingleton() {
    // Fast path once created. Creation itself happens only under the lock below.
    if (singleton != null) {
      return singleton;
    }
    synchronized (singletonLock) {
      // Re-checked under the lock so that two racing callers cannot create two instances.
      if (singleton != null) {
        return singleton;
      }
      singleton = new MDStrings();
      return singleton;
    }
  }

  // default values of the fields, used as the fallback when looking up strings by name
  private Map<String,String> defaultMap = new HashMap<>();

  /**
   * Holds only the values applied since the last loadFromStream, keyed by encoded field name.
   */
  private final Map<String, String> overrideMap = new HashMap<>();

  /**
   * This must capture the field initializers before any load overwrites the fields. defaultMap is
   * what lookups fall back to once overrideMap is cleared.
   */
  private MDStrings() {
    this.defaultMap = getMapOfStrings();
  }

  /**
   * Overrides are cleared even when the stream is null or fails to parse, so getString falls back
   * to the defaults. Fields written by an earlier load are not reset here, so direct field reads
   * keep those earlier values.
   */
  public void loadFromStream(InputStream in) {
    overrideMap.clear();
    if (in == null) {
      return;
    }
    // parse the string table directly from the stream
    StreamTable info = new StreamTable();
    // Closing the reader also closes the caller's stream.
    try (Reader rdr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      info.readFrom(rdr);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // On a parse error, none of the keys are applied.
      return;
    }

    loadFromInfo(info);
  }

  /**
   * Unlike loadFromStream, this does not clear overrideMap, so calling it directly merges on top
   * of earlier values.
   */
  public void loadFromInfo(StreamTable info) {
    for (String key : info.keySet()) {
      String name = encodeVariableName(key);
      try {
        Field field = MDStrings.class.getDeclaredField(name);
        // Keys naming a field that is not String-typed are logged and left unchanged.
        if (field.getType().isAssignableFrom(String.class)) {
          String val = info.getStr(key, null);
          if (val != null) {
            // Both the field and the map are updated: direct field reads and by-name lookups must
            // agree.
            field.set(this, val);
            overrideMap.put(name, val);
          }
        } else {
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
   * Lookup order: the value from the latest load, then the field's initializer value captured at
   * construction, then the caller's defaultValue. The name goes through the same encoding as the
   * loaded keys, so "check#" and "check_num" style keys resolve to the same field.
   */
  public final String getString(String stringName, String defaultValue) {
    stringName = encodeVariableName(stringName);
    String val = overrideMap.get(stringName);
    if (val != null) {
      return val;
    }
    return defaultMap.getOrDefault(stringName, defaultValue);
  }

  private Map<String, String> getMapOfStrings() {
    HashMap<String, String> stringMap = new HashMap<>();

    // getFields() returns only public fields, so the private maps and the singleton never appear
    // here. The values are read at call time: during construction they are the English
    // initializers, and after a load they include translations.
    for (Field field : this.getClass().getFields()) {
      if (String.class.isAssignableFrom(field.getType())) {
        try {
          stringMap.put(field.getName(), (String) field.get(this));
        } catch (IllegalAccessException e) {
          // A field that cannot be read is left out of the map.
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
    // This is a view backed by defaultMap, not a copy.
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
   * Generates field declarations from a dict file.
   */
  public static void mainPrintCodeForStrings(String[] args) throws Exception {
    StreamTable info = new StreamTable();
    info.readFromFile("/Users/someuser/Projects/pelnovia/2019/res/localized/strings/english.dict");

    // sort the variables so they're in a consistent order that's easy to read and compare
    List<String> keys = Arrays.asList(info.getKeyArray());
    // Sorted so that regenerated code comes out in a stable order that is easy to compare.
    Collections.sort(keys);

    for(Object keyObj : keys) {
      String key = (String) keyObj;
      String val = info.getStr(key, "");
      String variableName = encodeVariableName(key);
      // Keys with no field, such as "**", produce no declaration.
      if (variableName == null) {
        continue; // skipped a reserved value
      }
      // print out the java code
      System.out.println("  public String " + variableName + " = \"" + encodeStringValue(val) + "\";");
    }

    System.out.println();
    System.out.println();
  }


  /**
   * Regenerates the "-all" and "-missing" files for each locale listed, all compared against the
   * same English map.
   */
  public static void main(String[] args) throws Exception {
    MDStrings strings = MDStrings.getSingleton();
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
   * Produces a complete table where every field appears: the loaded translation where present, and
   * the English initializer otherwise.
   */
  private static void convertTranslation() throws IOException {
    MDStrings strings = MDStrings.getSingleton();
    try (InputStream translationIn = MDStrings.class.getResourceAsStream("/localized/strings/es_ES.dict")) {
      strings.loadFromStream(translationIn);
    }

    Map<String, String> stringMap = strings.getMapOfStrings();
    StreamTable languageTable = new StreamTable();
    languageTable.putAll(stringMap);
    try (FileWriter fout = new FileWriter("/Users/someuser/tmp/es_ES.dict", StandardCharsets.UTF_8)) {
      languageTable.writeTo(fout);
    }
    System.err.println("SUCCESS!");
  }

  /**
   * Writes two files for the locale, keyed by encoded field name. The "-all" file holds every
   * field: the translated value where one exists, otherwise the English text with a marker prefix.
   * The "-missing" file holds only the English text of the untranslated fields.
   */
  public static void writeUntranslatedStrings(MDStrings strings, String languageID) throws IOException, StringEncodingException {
    String prefix = "app/src/main/resources/localized/strings/";
    // In main nothing has been loaded into the singleton, so these are the English initializers.
    Map<String, String> actualMap = strings.getMapOfStrings(); // map from current MDStrings values
    StreamTable translatedTable = new StreamTable();
    StreamTable toTranslateTable = new StreamTable();
    translatedTable.readFrom(new FileReader(prefix + languageID + ".dict", StandardCharsets.UTF_8));

    Set<String> translatedKeys = new HashSet<>();
    translatedTable.forEach((key, value) -> {
      String stringVarName = encodeVariableName(key);
      // A null here means the dict key maps to no field, including keys that encode to null.
      String englishText = actualMap.getOrDefault(stringVarName, null);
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
        // A value that is not a string is carried over as-is and always counts as translated.
        toTranslateTable.put(stringVarName, value);
        translatedKeys.add(stringVarName);
      }
    });

    StreamTable needsTranslationTable = new StreamTable();
    actualMap.forEach((key, value) -> {
      if (translatedKeys.contains(key)) {
        return; // continue iteration
      }
      // The marker prefix lets translators find entries still carrying English text.
      toTranslateTable.put(key, "ZZNEEDSTRANSLATION:" + value);

      needsTranslationTable.put(key, value);
    });

    try (FileWriter fout = new FileWriter(prefix+languageID+"-all.txt", StandardCharsets.UTF_8)) {
      toTranslateTable.writeTo(fout);
    }
    try (FileWriter fout = new FileWriter(prefix+languageID+"-missing.txt", StandardCharsets.UTF_8)) {
      needsTranslationTable.writeTo(fout);
    }
  }

  @NotNull
  private static String encodeVariableName(String varName) {
    // Key-to-field mapping shared by loading, lookup and the code generators, so all of them must
    // stay in step. The order of the steps matters. A null result means "no field": the generator
    // skips it, and writeUntranslatedStrings reports it as an unused key.
    if (varName.equals("**")) {
      return null; // skipped reserved value (for the reserved ** token)
    }
    // A name starting with a digit cannot be a Java field, so this key has no field to map to.
    if (varName.equals("3des_crypto_option")) {
      return null;
    }
    if (varName.startsWith("1st_")) {
      varName = varName.replace("1st_", "first_");
    }
    if (varName.startsWith("1_")) {
      varName = varName.replace("1_", "one_");
    }
    // Only a trailing "?" is rewritten. For example, "1st_day?" becomes "first_day?" and then
    // "first_day_q".
    if (varName.endsWith("?")) {
      varName = varName.substring(0, varName.length() - 1) + "_q";
    }
    // These run before the general "." rule, so "x_.y" becomes "x_doty" rather than "x__y".
    varName = varName.replace("_,", "_comma");
    varName = varName.replace("_.", "_dot");

    // Only whole keys are looked up, after the "?" and "_," / "_." rewrites but before spaces and
    // dots are converted. So "new" maps to "_new", while "new item" is left to the later rules.
    String replacementVal = replacements.get(varName);
    if (replacementVal != null) {
      varName = replacementVal;
    }

    varName = varName.replace(" ", "_");
    varName = varName.replace(".", "_");
    // "#_" is handled before "_#", so "a_#_b" becomes "a_num_b". String.replace rewrites every
    // occurrence, not just a prefix, and the same holds for the "1st_" and "1_" rules above.
    varName = varName.replace("#_", "num_");
    varName = varName.replace("_#", "_num");
    varName = varName.replace("check#", "checknum");
    return varName;
  }

  /**
   * The backslash is escaped first; otherwise the backslashes added for quotes and newlines would
   * be doubled again. For example, a\b becomes a\\b, and a quote becomes \".
   */
  private static String encodeStringValue(String str) {
    return str.replace("\\", "\\\\").
            replace("\n", "\\n").
            replace("\"", "\\\"");
  }
}

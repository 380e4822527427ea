package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn

// Holds the enum of report column identifiers and a private holder that pairs an account and
// transaction with their report rows.
class DetailedCashFlowReport : ReportGenerator() {
   /**
    * The row references are vars and part of data-class equality, so reassigning them changes
    * equals and hashCode; memoRowRef stays null without a memo row.
    */
   private data class TxnMemoRowStorage(
      val account: Account,
      val txn: Txn,
      var txnRowRef: ReportRow,
      var memoRowRef: ReportRow? = null
   )

   /**
    * Constants are lowercase, so name() returns them as written.
    */
   private enum class ColumnID {
      category, date, tax_date, txn_date, check, other_cat_acct, description, memo, tags, cost_basis_error,
      sales_count, gains_count, losses_count, error_count, amount_acct_curr, account_currency, amount_report_curr,
      report_currency, is_parent_direct_value, multiplier, transfers, report_section, error,
      full_account_path, base_account, acct_type, parent_acct, depth, status, incl_networth, record_key
   }
}

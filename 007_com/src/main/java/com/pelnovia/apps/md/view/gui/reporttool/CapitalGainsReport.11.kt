/*
 * Defines a capital gains report generator through private helper types: a holder that bundles
 * cost calculations with their gains and remaining shares, column identifiers, a basis-type filter
 * read from a string parameter, and keys that name each kind of exported row. The filter's labels
 * start out as their method IDs. They change to localized text only after updateStrings runs, and
 * that change is visible to every user of the enum, because enum constants are shared singletons.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.pelnovia.apps.md.view.gui.MDStrings

class CapitalGainsReport : ReportGenerator() {

  companion object {
  }

  // sort key: the allocated position's transaction or tax date
  private fun allocationDate(it: CostCalculation.Allocation) = it.allocatedPosition.getTxnOrTaxDate()

  // sort key: the allocated position's index within the cost calculation's positions
  private fun allocationIndex(ccPositions: List<Any?>, it: CostCalculation.Allocation) =
    ccPositions.indexOf(it.allocatedPosition)

  /**
   * Groups two cost calculations (the second may be null) with the gains list and a nullable
   * remaining-share count, so they can be passed around as one value.
   */
  private data class CostCalcGainsRemainingShares(val costCalculationWithOptionalSynthetic: CostCalculation,
                                                  val cleanCostCalculation : CostCalculation?,
                                                  val gains : List<CapitalGainResult>,
                                                  val remainingShares: Long?)


  private enum class ColumnID {
    account_action, account, security, ticker, basis_type, action, cost_basis_error,
    date, tax_date, txn_date, shares, shares_adjusted, avail_shares_lt, avail_shares_st,
    sale_value_acct_curr, basis_acct_curr, gains_acct_curr, acct_currency,
    sale_value_rpt_curr, basis_rpt_curr, gains_rpt_curr,
    classification, rpt_currency, notes, error,
    full_account_path, base_account, account_type, status, incl_networth, record_key
  }

  private enum class BasisTypeFilter(val methodID:String) {
    both("both"),
    lotOnly("lot"),
    avgOnly("avg");

    /**
     * This is mutable state on a singleton constant, so a label set by updateStrings applies
     * everywhere the constant is used, not just in one report instance.
     */
    var label = methodID

    /**
     * Any code that turns the constant into a string gets the label instead of the constant name,
     * so the text shown is either the raw ID or the localized label.
     */
    override fun toString(): String {
      return label
    }

    companion object {
      const val PARAM_KEY = "basis_type"
      val DEFAULT_METHOD = BasisTypeFilter.both

      /**
       * Matching is exact and case-sensitive, so "lot" gives lotOnly while "LOT", an unknown ID or
       * null all give both.
       */
      fun fromMethodID(id: String?): BasisTypeFilter {
        for (opt in entries) {
          if (opt.methodID == id) {
            return opt
          }
        }
        return DEFAULT_METHOD
      }

      /**
       * If this has not been called, labels remain the raw IDs such as "avg".
       */
      fun updateStrings(strings: MDStrings) {
        both.label = strings.show_all_basis_types
        lotOnly.label = strings.only_show_lot_matching_accts
        avgOnly.label = strings.only_show_average_cost_accts
      }
    }
  }

  // Keys identifying the kind of each exported row; each has a localized description.
  private enum class RecordKey {
    AH,
    SH,

    SGR,
    SGU,
    SGUE,
    SGRLT,
    SGRST,
    SGRET,
    SGULT,
    SGUST,
    SGUET,

    SGRLOT,
    SGULOT,
    SGRLOTF,
    SGRRA,
    SGRLOTRA,
    SGULOTRA,

    SST,

    ATRST,
    ATUG,
    AT,

    GTRST,
    GTUG,
    GT,

    GTLOTR,
    GTLOTU,

    GTAVGR,
    GTAVGU,

    SSTR,
    ATR,
    GTR,
    GTLOTRR,
    GTAVGRR,

    W;

    /**
     * The when expression must cover every constant, so adding a RecordKey will not compile until
     * it is given a branch here.
     */
    fun description(strings: MDStrings): String {
      return when (this) {
        AH -> strings.xprt_key_ah
        SH -> strings.xprt_key_sh
        SGR -> strings.xprt_key_sgr
        SGU -> strings.xprt_key_sgu
        SGUE -> strings.xprt_key_sgue
        SGRLT -> strings.xprt_key_sgrlt
        SGRST -> strings.xprt_key_sgrst
        SGULT -> strings.xprt_key_sgult
        SGUST -> strings.xprt_key_sgust
        SGRET -> strings.xprt_key_sgret
        SGUET -> strings.xprt_key_sguet
        SGRLOT -> strings.xprt_key_sgrlot
        SGULOT -> strings.xprt_key_sgulot
        SGRLOTF -> strings.xprt_key_sgrlotf
        SGRRA -> strings.xprt_key_sgrra
        SGRLOTRA -> strings.xprt_key_sgrlotra
        SGULOTRA -> strings.xprt_key_sgulotra
        SST -> strings.xprt_key_sst
        ATRST -> strings.xprt_key_atrst
        ATUG -> strings.xprt_key_atug
        AT -> strings.xprt_key_at
        GTRST -> strings.xprt_key_gtrst
        GTUG -> strings.xprt_key_gtug
        GT -> strings.xprt_key_gt
        GTLOTR -> strings.xprt_key_gtlotr
        GTLOTU -> strings.xprt_key_gtlotu
        GTAVGR -> strings.xprt_key_gtavgr
        GTAVGU -> strings.xprt_key_gtavgu
        SSTR -> strings.xprt_key_sstr
        ATR -> strings.xprt_key_atr
        GTR -> strings.xprt_key_gtr
        GTLOTRR -> strings.xprt_key_gtlotrr
        GTAVGRR -> strings.xprt_key_gtavgrr
        W -> strings.xprt_key_w
      }
    }

  }

}

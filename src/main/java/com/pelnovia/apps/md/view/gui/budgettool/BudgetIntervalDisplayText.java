/*
 * Turns a budget item interval code into its display label by looking up one resource key per
 * code.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * Display text for the interval codes of budget items (BudgetItem.INTERVAL_*), with the same
 * labels as the interval choice of BudgetInfoPanel. Unknown codes give "?".
 */
public class BudgetIntervalDisplayText {

  /**
   * Every known code is looked up here; unknown codes never touch it.
   */
  private final MDResourceProvider _resources;

  public BudgetIntervalDisplayText(MDResourceProvider resources) {
    _resources = resources;
  }

  /**
   * @param interval a BudgetItem.INTERVAL_* code
   * @return the label of the interval
   */
  public String stringForInterval(int interval) {
    // Case labels must be compile-time constants, so each INTERVAL_* code is one. Each ONCE_
    // interval has a key apart from its repeating counterpart, so the two get separate labels.
    switch (interval) {
      case BudgetItem.INTERVAL_NO_REPEAT:        return _resources.getStr("bdgti_norepeat");
      case BudgetItem.INTERVAL_DAILY:            return _resources.getStr("bdgti_daily");
      case BudgetItem.INTERVAL_WEEKLY:           return _resources.getStr("bdgti_weekly");
      case BudgetItem.INTERVAL_BI_WEEKLY:        return _resources.getStr("bdgti_biweekly");
      case BudgetItem.INTERVAL_TRI_WEEKLY:       return _resources.getStr("bdgti_triweekly");
      case BudgetItem.INTERVAL_SEMI_MONTHLY:     return _resources.getStr("bdgti_semimonthly");
      case BudgetItem.INTERVAL_MONTHLY:          return _resources.getStr("bdgti_monthly");
      case BudgetItem.INTERVAL_BI_MONTHLY:       return _resources.getStr("bdgti_bimonthly");
      case BudgetItem.INTERVAL_TRI_MONTHLY:      return _resources.getStr("bdgti_trimonthly");
      case BudgetItem.INTERVAL_SEMI_ANNUALLY:    return _resources.getStr("bdgti_semiannually");
      case BudgetItem.INTERVAL_ANNUALLY:         return _resources.getStr("bdgti_annually");
      case BudgetItem.INTERVAL_ONCE_WEEKLY:      return _resources.getStr("bdgti_once_weekly");
      case BudgetItem.INTERVAL_ONCE_BI_WEEKLY:   return _resources.getStr("bdgti_once_biweekly");
      case BudgetItem.INTERVAL_ONCE_TRI_WEEKLY:  return _resources.getStr("bdgti_once_triweekly");
      case BudgetItem.INTERVAL_ONCE_SEMI_MONTHLY:return _resources.getStr("bdgti_once_semimonthly");
      case BudgetItem.INTERVAL_ONCE_MONTHLY:     return _resources.getStr("bdgti_once_monthly");
      case BudgetItem.INTERVAL_ONCE_BI_MONTHLY:  return _resources.getStr("bdgti_once_bimonthly");
      case BudgetItem.INTERVAL_ONCE_TRI_MONTHLY: return _resources.getStr("bdgti_once_trimonthly");
      case BudgetItem.INTERVAL_ONCE_SEMI_ANNUALLY:return _resources.getStr("bdgti_once_semiannually");
      case BudgetItem.INTERVAL_ONCE_ANNUALLY:    return _resources.getStr("bdgti_once_annually");
      // The fallback is a fixed string, not a resource, so it is the same in every language.
      default:                                   return "?";
    }
  }
}

package com.pelnovia.apps.md.model;

/**
 * Listener for receiving events regarding budgets.
 */
public interface BudgetListener {

  /** 
   * The specified budget list was modified and 
   * should be regenerated if relative to the 
   * budget id.
   */
  public void budgetListModified(final BudgetList list); 
  
  /** The specified budget was added and/or modified. */
  public void budgetAdded(final Budget budget);
  
  /** The specified budget was removed. */
  public void budgetRemoved(final Budget budget);
  
  /** The specified budget was modified. */
  public void budgetModified(final Budget budget);
  
}

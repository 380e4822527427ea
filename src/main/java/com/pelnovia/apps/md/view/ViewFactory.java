/*
 * Holds home page views by ID in two tables. Internal views are added one at a time; external
 * views are rebuilt from Main's list by reloadViews at construction and on each view-list change
 * notice. Lookups check the internal table first, so an internal view hides an external one with
 * the same ID, while getAllViews returns both sets. reset and goneAway stop listening to Main and
 * reset every view, so a failure in one view does not stop the others.
 */
package com.pelnovia.apps.md.view;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.homepage.BudgetBarsView;
import com.pelnovia.apps.md.view.gui.homepage.CalendarView;
import com.pelnovia.apps.md.view.gui.homepage.ExchangeRateView;
import com.pelnovia.apps.md.view.gui.homepage.ExpenseGraphView;
import com.pelnovia.apps.md.view.gui.homepage.GenericAccountView;
import com.pelnovia.apps.md.view.gui.homepage.NetWorthView;
import com.pelnovia.apps.md.view.gui.homepage.ReminderView;
import com.pelnovia.apps.md.view.gui.homepage.ShortcutView;
import com.pelnovia.apps.md.view.gui.homepage.StockPricesView;
import com.pelnovia.apps.md.view.gui.homepage.VersionView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ViewFactory implements ViewListener
{
  private Main main;
  /**
   * Replaced as a whole by reloadViews and never edited in place. If an ID appears twice in Main's
   * list, the later view is kept.
   */
  private Hashtable externalViews;
  private Hashtable internalViews;

  /**
   * Both tables must exist before reloadViews, which reads main and swaps in a new external table.
   */
  public ViewFactory(Main appMain) {
    this.externalViews = new Hashtable();
    this.internalViews = new Hashtable();
    this.main = appMain;
    reloadViews();
  }

  /**
   * Builds a factory that also holds the program's own home page views, shown through the given
   * GUI.
   */
  public ViewFactory(Main appMain, PelnoviaGUI gui) {
    // Chaining first loads the external views, then adds the fixed internal set. The six
    // account-balance views differ only in account type, ID and preference keys.
    this(appMain);
    addInternalView(new GenericAccountView(gui, "internal.bank_accts", Account.ACCOUNT_TYPE_BANK, "home_bank_balances",
                                           UserPreferences.GUI_HOME_BANK_BAL, "gui.home.bank_expanded"));
    addInternalView(new GenericAccountView(gui, "internal.cc_accts", Account.ACCOUNT_TYPE_CREDIT_CARD, "home_cc_balances",
                                           UserPreferences.GUI_HOME_CC_BAL, "gui.home.cc_expanded"));
    addInternalView(new GenericAccountView(gui, "internal.invst_accts", Account.ACCOUNT_TYPE_INVESTMENT, "home_invst_balances",
                                           UserPreferences.GUI_HOME_INVST_BAL, "gui.home.invst_expanded"));
    addInternalView(new GenericAccountView(gui, "internal.asset_accts", Account.ACCOUNT_TYPE_ASSET, "home_asset_balances",
                                           UserPreferences.GUI_HOME_ASSET_BAL, "gui.home.asset_expanded"));
    addInternalView(new GenericAccountView(gui, "internal.liability_accts", Account.ACCOUNT_TYPE_LIABILITY, "home_liability_balances",
                                           UserPreferences.GUI_HOME_LIABILITY_BAL, "gui.home.liability_expanded"));
    addInternalView(new GenericAccountView(gui, "internal.loan_accts", Account.ACCOUNT_TYPE_LOAN, "home_loan_balances",
                                           UserPreferences.GUI_HOME_LOAN_BAL, "gui.home.loan_expanded"));
    addInternalView(new NetWorthView(gui));
    addInternalView(new ExchangeRateView(gui));
    addInternalView(new ReminderView(gui));
    addInternalView(new CalendarView(gui));
    addInternalView(new ShortcutView(gui));
    addInternalView(new VersionView(gui));
    addInternalView(new StockPricesView(gui));
    addInternalView(new ExpenseGraphView(gui));
    addInternalView(new BudgetBarsView(gui));
  }
  

  public void addInternalView(HomePageView v) {
    if (v == null)
      return;
    // A later view with the same ID replaces the earlier one in this table.
    this.internalViews.put(v.getID(), v);
  }
  

  private void reloadViews() {
    // The new table is filled completely before it is assigned, so externalViews is swapped for a
    // finished table rather than filled in place.
    Hashtable viewTable = new Hashtable();
    

    Iterator extViews = this.main.getExternalViews();
    while (extViews.hasNext()) {
      HomePageView externalView = (HomePageView)extViews.next();
      viewTable.put(externalView.getID(), externalView);
    }
    

    this.externalViews = viewTable;
  }



  /**
   * Copies internal views first, then external ones, into a new Vector, so callers enumerate a
   * snapshot. Order within each group follows Hashtable enumeration, which is unspecified, and an
   * ID present in both tables yields two entries.
   */
  public Enumeration getAllViews()
  {
    Vector v = new Vector();
    Enumeration en = this.internalViews.elements();
    while (en.hasMoreElements())
    {
      v.addElement(en.nextElement());
    }
    Enumeration en1 = this.externalViews.elements();
    while (en1.hasMoreElements())
    {
      v.addElement(en1.nextElement());
    }
    


    return v.elements();
  }
  



  public HomePageView viewForID(String viewID)
  {
    // Hashtable.get throws on a null key, so a null ID returns null here instead.
    if (viewID == null) {
      return null;
    }
    
    // Internal views win: when an ID is in both tables, the internal view is returned.
    HomePageView result = (HomePageView)this.internalViews.get(viewID);
    if (result != null)
      return result;
    return (HomePageView)this.externalViews.get(viewID);
  }
  


  public void reset()
  {
    // Detaches this factory from Main's view-list notices before resetting the views.
    this.main.removeViewListener(this);
    

    Enumeration views = this.internalViews.elements();
    while (views.hasMoreElements()) {
      // Each reset is wrapped on its own, so a view that throws is logged and the remaining views
      // are still reset.
      try {
        ((HomePageView)views.nextElement()).reset();
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
    views = this.externalViews.elements();
    while (views.hasMoreElements()) {
      try {
        ((HomePageView)views.nextElement()).reset();
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
  }
  


  public void goneAway()
  {
    // Teardown is the same as reset.
    reset();
  }
  

  /**
   * Called when Main's list of external views changes. Rebuilds only the external table and leaves
   * internal views alone.
   */
  public void viewListModified() { reloadViews(); }

}

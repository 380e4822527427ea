/*
 * Keeps the working list of Budget objects in step with a StreamTable that is stored as the root
 * account's "budget_info" preference. The constructor parses that string and builds one Budget per
 * "budget_" entry. When "budget_version" is 0 it converts the per-account budget amounts into
 * budgets, then sorts. save() lets each budget write its state and stores the serialized table
 * back. Adding, removing or modifying budgets marks the root dirty and notifies listeners; they
 * sit in a copy-on-write list, so a listener may add or remove listeners during a notification.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * maintains a list of budgets 
 *
 */
public class BudgetList
{

  /**
   * One sub-table per budget, keyed "budget_N"; this is the persisted form, while budgets is the
   * working form.
   */
  private StreamTable info = new StreamTable();

  private RootAccount root; // parent account
  
  private ArrayList budgets = new ArrayList();
 
  // list of listeners to notify
  private List listeners = new CopyOnWriteArrayList();
  
  BudgetList(RootAccount root) {
    this.root = root;

    // load stream table from top-level
    String infoStr = root.getParameter("budget_info", "{}");
    try {
      // A parse failure is only printed, and loading goes on with whatever the table holds.
      info.readFrom(infoStr);
    } catch (Exception e) {
      System.err.println("Error reading budget info: "+e
                         +":\n"+infoStr);
    }
    
    // convert from stream table into list structure
    this.loadFromInfo();

    // see what was the last version used to write our budgets
    int modelVersion = root.getIntParameter("budget_version", 0);
    // 0 is the default when the parameter is absent. convertFromOldModel sets it to 1, so the
    // conversion runs only until the preference is saved.
    if (modelVersion == 0) {
      convertFromOldModel();
    }
    
    sortBudgets();
  }

  /**
   * saveToInfo runs first so the serialized string includes the current budget edits.
   */
  void save()
  {
    // convert from budget structure back into stream table
    saveToInfo();
    // write back to the root account
    root.setPreference("budget_info", info.writeToString());
  }

  public void addListener(BudgetListener list) {
    if(list==null) throw new NullPointerException();
    listeners.add(list);
  }

  public void removeListener(BudgetListener list) {
    if(list==null) throw new NullPointerException();
    listeners.remove(list);
  }

  /** loads old budget data out of the File Account section into one
      big budget. */
  private void convertFromOldModel() {
    // Budget IDs 0 to 9 are each scanned over the whole account tree.
    for(int i=0; i<10; i++) {
      loadOldBudgetInfo(root, null, i);
    }
    root.setPreference("budget_version", 1);
  }

  /** loads old budget info from the account source, recursing into sub-accounts */
  private Budget loadOldBudgetInfo(Account acct, Budget budget, 
                                   int budgetID) {
    // The budget is created only at the first nonzero amount and then passed through the recursion
    // and returned. Every later account in the tree adds items to that same Budget: for ID 2,
    // nonzero amounts on two accounts give one Budget, named by getBudgetName with default "Budget
    // 3", holding two items.
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      Account sAcct = acct.getSubAccount(i);
      long amt = sAcct.getBudgetAmount(budgetID);
      if(amt!=0) {
        String interval = sAcct.getBudgetInterval(budgetID);
        int newInterval;
        // Any interval code other than "q", "w" or "y" becomes monthly.
        if(interval.equals("q")) {
          newInterval = BudgetItem.INTERVAL_TRI_MONTHLY;
        } else if(interval.equals("w")) {
          newInterval = BudgetItem.INTERVAL_WEEKLY;
        } else if(interval.equals("y")) {
          newInterval = BudgetItem.INTERVAL_ANNUALLY;
        } else newInterval = BudgetItem.INTERVAL_MONTHLY;
        if(budget == null) {
          budget = new Budget(this, root);
          addBudget(budget);
          budget.setName(acct.getRootAccount().getBudgetName(budgetID, "Budget "+(budgetID+1)));
        }
        BudgetItem item = budget.createItem();
        item.setAccount(null);
        item.setAmount(amt);
        item.setInterval(newInterval);
        item.setIntervalStartDate(root.getCreationDateInt());
        item.setTransferAccount(sAcct);
      }
      budget = loadOldBudgetInfo(sAcct, budget, budgetID);
    }
    // Marks the root dirty on every call, even when no amounts were found.
    root.setDirtyFlag();
    return budget;
  }

  /////////////////////////////////////////////////////////
  
  private void notifyBudgetListModified()
  {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      BudgetListener list = (BudgetListener)it.next();
      if (list == null) continue;
      list.budgetListModified(this);
    }
  }
  
  private void notifyBudgetAdded(Budget b)
  {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      BudgetListener list = (BudgetListener)it.next();
      if (list == null) continue;
      list.budgetAdded(b);
    }
  }

  private void notifyBudgetRemoved(Budget b)
  {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      BudgetListener list = (BudgetListener)it.next();
      if (list == null) continue;
      list.budgetRemoved(b);
    }
  }

  void notifyBudgetModified(Budget b)
  {
    // Budgets not in this list, such as ones already removed, trigger neither the dirty flag nor
    // listeners.
    if(!budgets.contains(b)) {
      return;
    }
    root.setDirtyFlag();
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      BudgetListener list = (BudgetListener)it.next();
      if (list == null) continue;
      list.budgetModified(b);
    }
  }
  
  
  /////////////////////////////////////////////////////////
  
  /** loads budget info from the StreamTable used for persistent storage */
  final synchronized void loadFromInfo() {
    // Rebuilds from scratch. Entries that are not sub-tables, or whose Budget constructor throws,
    // are skipped.
    budgets.clear();
    Enumeration en = info.keys();
    while(en.hasMoreElements()) {
      String key = String.valueOf(en.nextElement());
      if(!key.startsWith("budget_")) continue;
      Object val = info.get(key);
      if(val==null || !(val instanceof StreamTable)) continue;
      try {
        Budget b = new Budget(this, root, key, (StreamTable)val);
        budgets.add(b);
      } catch (Exception e) {
        System.err.println("Error loading budget: "+e);
      }
      
    }
  }

  /** saves budget info to the StreamTable used for persistent storage */
  final synchronized void saveToInfo() {
    // Only the budgets write here; info keeps the sub-tables placed in it by loadFromInfo and
    // addBudget.
    for(int i=budgets.size()-1; i>=0; i--) {
      Budget budget = (Budget)budgets.get(i);
      budget.saveToInfo();
    }
  }

  private Comparator comparator = new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Budget b1 = (Budget)o1;
        Budget b2 = (Budget)o2;
        // Orders by toString text using case-sensitive String.compareTo.
        return o1.toString().compareTo(o2.toString());
      }
    };
  
  public final synchronized void sortBudgets()
  {
    // Each sort fires budgetListModified, so addBudget produces both an added and a list-modified
    // notification.
    Collections.sort(budgets, comparator);
    notifyBudgetListModified();
  }

  /**
   * The budget that covers today; if none does, the last budget; null when there is none.
   */
  public synchronized Budget findCurrentBudget() {
    // The list is sorted, so when budgets overlap the first one in name order that contains today
    // wins.
    int today = com.pelnovia.apps.md.controller.Util.getStrippedDateInt();
    for (int i = 0; i < getBudgetCount(); i++) {
      if (getBudget(i).containsDate(today)) return getBudget(i);
    }
    return getBudgetCount() > 0 ? getBudget(getBudgetCount() - 1) : null;
  }

  public int getBudgetCount() {
    return budgets.size();
  }

  public Budget getBudget(int i) {
    return (Budget)budgets.get(i);
  }

  public Budget getBudgetWithKey(String key) {
    if(key==null) return null;
    for(int i=budgets.size()-1; i>=0; i--) {
      Budget b = (Budget)budgets.get(i);
      // return the budget whose key matches, otherwise keep looking
      String bkey = b.getKey();
      // Budgets with a null key never match.
      if(bkey != null && bkey.equals(key)) return b;
    }
    return null;
  }

  public int indexOf(Budget b) {
    return budgets.indexOf(b);
  }
  
  public boolean removeBudget(Budget budget) {
    if (budget == null) throw new NullPointerException("Cannot remove null budget");
    if(budgets.remove(budget)) {
      // Dropping the entry from info keeps the deleted budget out of the next saved string.
      info.remove(budget.getKey());
      root.setDirtyFlag();
      notifyBudgetRemoved(budget);
      return true;
    } else return false;
  }
  
  public synchronized void addBudget(Budget budget) {
    if (budget == null) return;
    int itemNum = 0;
    String budgetKey;
    // find the first unused key
    do {
      // Takes the smallest free index: with budget_0 and budget_2 taken, the new key is budget_1.
      budgetKey = "budget_" + (itemNum++);
    } while (info.containsKey(budgetKey));
    StreamTable budgetInfo = new StreamTable();
    budget.setKey(budgetKey);
    // The budget's own info table is stored under its key, so it is written out the next time the
    // list is saved.
    info.put(budgetKey, budget.getInfo());
    budgets.add(budget);
    root.setDirtyFlag();
    notifyBudgetAdded(budget);
    // re-sort the budget list
    sortBudgets();
  }

}

package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Represents a single budget, consisting of a list of
* budget items.
*/
public final class Budget {
	
	private BudgetList list;
  private RootAccount root;
  private StreamTable info;
  private String budgetKey=null;
  
  /**
   * Sorted after every load. createItem appends without re-sorting.
   */
  private ArrayList<BudgetItem> items = new ArrayList<BudgetItem>();

  /**
   * Constructs a new, empty Budget belonging to the specified
   * budget list.
   * 
   * @param list, may be null.
   * @param root, must not be null.
   */
  public Budget(BudgetList list, final RootAccount root) {
    this(list, root, null, null);
  }
  
  /**
   * Constructs a new Budget belonging to the specified
   * Budget list.
   *  
   * @param list, may be null.
   * @param root, must not be null.
   * @param key, the flat table key to use.
   * @param info StreamTable with baseline budget values or
   * null to create new budget.
   */
  public Budget(BudgetList list, final RootAccount root, String key, StreamTable info){
    // root is required. list, key and info may be null.
    if(root==null) throw new NullPointerException();
    budgetKey = key;
    this.list = list;
    this.root = root;
    if(info==null) {
    	info = new StreamTable();
    }
    this.info = info;
    loadFromInfo();
  }
  
  
  /**
   * Loads the budget items from the info StreamTable.
   * Items that cannot be loaded are skipped.
   */
  private final synchronized void loadFromInfo() {
    // Rebuilds items entirely from info. Only keys starting with "item_" whose values are
    // StreamTables become items.
    items.clear();
    Enumeration en = info.keys();
    while(en.hasMoreElements()) {
      String itemKey = String.valueOf(en.nextElement());
      if(itemKey.startsWith("item_")) {
        Object val = info.get(itemKey);
        if(val!=null && val instanceof StreamTable) {
          // An item that fails to load is printed and dropped, so one bad entry does not stop the
          // rest from loading.
          try {
            items.add(new BudgetItem(itemKey, this, root, (StreamTable)val));
          } catch (Exception e) { System.err.println("Error loading budget item: "+e); }
        }
      }
    }
    sortItems();
  }
  
  /** 
   * Copies the existing budget from the specified budget
   * into this budget. This budget must already have a key
   * and must be in the budget list.
   */
  public void setBudgetInfo(final Budget budget) {
    if(budget==null) throw new NullPointerException();
    // Writes the source's item edits into its info first. Without this, the merge would copy stale
    // values.
    budget.saveToInfo();
    if(info==null) info = new StreamTable();
    // Replaces this budget's info rather than adding to it.
    info.clear();
    info.merge(budget.getInfo());
    // load right back
    loadFromInfo();
    // notify the list that we are modified
    root.getBudgetList().notifyBudgetModified(this);
  }
  
  // return the stream table
  StreamTable getInfo() {
    return info;
  }
  
  // clones this budget. returns a new budget, not in any list, with a copy of my info
  public Budget cloneBudget() {
    // save my existing budget into my info
    saveToInfo();
    // create an unattached budget
    Budget budget = new Budget(null, root);
    // The copy shares root but has no list and no key. Its items are rebuilt from the merged info.
    budget.setBudgetInfo(this);
    return budget;
  }
  
  // go through my budget items, see if that budget item
  // contains the date integer
  public boolean containsDate(final int dateInt) {
    // loop through all the budget items
    for( BudgetItem item : items ) {
      // A budget with no items never contains a date.
      if(item.containsDate(dateInt)) return true;
    }
    return false;
  }
  
  /** 
   * Sets a key for this budget, must not be null. This method 
   * should be called only when adding a budget that has already 
   * been fully-specified to the budget list.
   */
  void setKey(final String newKey) {
    budgetKey = newKey;
  }
  
  /** Return the key under which this budget is filed in the root. */
  public final String getKey() { 
    return budgetKey; 
  }
  
  /** 
   * Saves each of the items into the info.
   * Doesn't clear anything, merge, commit, nothing.
   */
  final synchronized void saveToInfo() {
    // Only item tables are written. The budget's own entries, such as "name", are already kept in
    // info.
    for(int i=items.size()-1; i>=0; --i) {
      BudgetItem item = items.get(i);
      // save the item into its info table.
      item.saveToInfo();
    }
  }
  
  /**
   * Returns my budget list, or null if I'm not in one.
   */
  public final BudgetList getBudgetList() {
    return list;
  }
  
  /**
   * Sorts my items.
   */
  public final synchronized void sortItems() {
    Collections.sort(items);
  }
  
  /**
   * Gets my name.
   */
  public String getName() {
    // Returns an empty string when no name has been set.
    return info.getStr("name", "");
  }
  
  /**
   * Sets my name.
   * @throws NullPointerException if null passed.
   */
  public void setName(String newName) {
    if(newName==null) throw new NullPointerException();
    info.put("name", newName);
  }
  
  /** 
   * Returns the number of items in this budget.
   */
  public int getItemCount() {
    return items.size();
  }
  
  /**
   * Gets a budget item by index, must be less than
   * the item count.
   */
  public BudgetItem getItem(final int i) {
    return items.get(i);
  }
  
  public BudgetItem[] toArray() {
    return items.toArray(new BudgetItem[items.size()]);
  }
  
  /**
   * Removes a budget item, throws null-pointer exception
   * if null passed.
   * @return true if it was removed.
   */
  public boolean removeItem(final BudgetItem item) {
    if(item==null) throw new NullPointerException("Cannot remove null budget item");
    // remove from the arraylist
    if(items.remove(item)) {
      // remove the item's info from my info table
      info.remove(item.getInfoKey());
      return true;
    }
    return false;
  }
  
  /**
   * Returns the index of the budget item's place in the
   * budget, or -1 if not there.
   */
  public int indexOf(BudgetItem item) {
    return items.indexOf(item);
  }
  
  /**
   * Creates a new budget item and adds it to the budget,
   * returning the new budget item. 
   */
  public synchronized BudgetItem createItem() {
    // Takes the lowest unused "item_N" key. For example, with item_0 and item_2 present, the new
    // key is item_1. The "item_" prefix is what loadFromInfo looks for.
    int itemNum = 0;
    String key;
    do {
      key = "item_"+itemNum;
      itemNum++;
    } while(info.containsKey(key));
    // create the item
    StreamTable itemInfo = new StreamTable();
    BudgetItem item = new BudgetItem(key, this, root, itemInfo);
    info.put(key, itemInfo);
    items.add(item);
    return item;
  }
  
  public String toString() {
    return getName();
  }
  
  // ===========================================================
  // BUDGET CALCULATION
  // ===========================================================
  
  public synchronized BudgetCalculationResults calculate(final GraphInterval[] graphIntervals, 
                                                         final boolean showAllCategories, final boolean showZeroes) 
  {
    // Index i of dateRanges corresponds to interval i in the results.
    DateRange[] dateRanges = new DateRange[graphIntervals.length]; 
    for (int index =0; index<graphIntervals.length; index++) {
       dateRanges[index] = new DateRange(graphIntervals[index].getStartDateInt(), 
                                         graphIntervals[index].getEndDateInt());         
    }
    return calculate(dateRanges, root, items, showAllCategories, showZeroes);
  }
  
  /** Calculates the budget over a single date range. */
  public synchronized BudgetCalculationResults calculate(final int startDate, final int endDate,
                                                         final boolean showAllCategories, final boolean showZeroes) 
  {
    DateRange[] dateRanges = new DateRange[1]; 
    dateRanges[0] = new DateRange(startDate, endDate);
    return calculate(dateRanges, root, items, showAllCategories, showZeroes);                                                      

  }
  
  /** 
   * Calculate the budget over intervals, with the provided root account of db values
   * and budget items to calculate.
   */
  public static BudgetCalculationResults calculate(final DateRange[] dateRanges, final RootAccount rootAccount, 
                                            final List<BudgetItem> items,
                                             final boolean showAllCategories, final boolean showZeroes) 
  {
    
    // create an empty result
    BudgetCalculationResults result = new BudgetCalculationResults(dateRanges.length);
    // Every budgeted and actual amount in the result is expressed in this base currency.
    CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();
    // the report items, one per budgeted category
    List<BudgetItemDetail> catItems = new ArrayList<BudgetItemDetail>(items.size());
    // a set of categories that are budgeted. this is used to find
    // the categories in the db that are not in here. they will
		// be added individually.
	  Set<Account> budgetedCategories = new HashSet<Account>();   	
   	// first, go through my budget items, and create report items for each
    // loop through all the budget items, adding them also to budgeted
    // categories.
    for(BudgetItem item : items) {
    	// Budget items with the same transfer account share one report item. An item without a
    	// transfer account always gets its own report item.
    	BudgetItemDetail reportItem = findExistingReportItem(item, catItems);
    	if(reportItem==null) {
    	  // it doesn't exist - create the new one, add it 
        // to the categories to search for
    	  reportItem = new BudgetItemDetail(dateRanges.length, item);
    	  catItems.add(reportItem);
    	} else {
    	  // a report item for this category already exists
    	  // add this budget item to that report item.
    	  reportItem.addBudgetItem(item);
    	}
      // items without a transfer category are not added to the
      // budgeted categories.
    	if( item.getTransferAccount()!=null ) {
    	  budgetedCategories.add(item.getTransferAccount());
    	}
    }
      
    // now, we have a list of budget items, with entries for each budget item
    // additionally, we have a set of categories that are budgeted. 
    if( showAllCategories ) 
      addUnbudgetedCategories(dateRanges.length, rootAccount, catItems, budgetedCategories);
    // grab the actual amounts for each of the report items in one pass
  	getRawActualAmounts(dateRanges, rootAccount, catItems);
    // now, loop through each of the intervals and compute the amounts
    for(int intervalIndex=0; intervalIndex<dateRanges.length; intervalIndex++) {
       DateRange interval = dateRanges[intervalIndex];        
       computeBudgetForDateRange(catItems, interval, intervalIndex, baseCurr, result);
    } 
    // add the items to the results
    result.resetItems();
    for(BudgetItemDetail entry : catItems) {
      // only add the item if it has non-zero entries,
      // unless we're configured to show all zero items
      if( showZeroes || !entry.hasNoData() ) {
     	  result.addItem(entry);
    	}
    }
    result.sortItems();
    // return the result
    return result;
  }
	
  /**
   * This method goes through every transaction, and cascades the amount of that transaction
   * into each of the matching budget item details. We only have to get the data once for
   * each transaction, instead of calling get for each item we have.
   */
	private static void getRawActualAmounts(final DateRange[] dateRanges, 
	                                        final RootAccount rootAccount,
	                                        final List<BudgetItemDetail> catItems)
  {
    // A single pass over all transactions fills every report item.
    Enumeration en = rootAccount.getTransactionSet().getAllTransactions();
    while(en.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)en.nextElement();
      int txnDate = txn.getDateInt();
      // now, use the transaction's date to find a matching date range
      // if one exists
      int intervalIdx = getIntervalIdx(dateRanges, txnDate);
      // Transactions outside every range are ignored.
      if(intervalIdx<0) continue; 
      // now I have a valid transaction, and its date interval.
      // Next is to find if there is any matching category by
      // linearly searching the report items. 
      for(int index=catItems.size()-1; index>=0; index--) {
      	BudgetItemDetail reportItem = catItems.get(index);
        // if the report item has budget items, ask them for the
        // transaction's impact. otherwise match on the category.
        if(!reportItem.getBudgetItems().isEmpty()) {
          boolean foundItem = false;
          // using a budget item, we must see if a txn affects the budget
          for(BudgetItem budgetItem : reportItem.getBudgetItems()) {
            long amt = budgetItem.getBudgetImpact(txn);
            // Zero impacts are added too. They leave the total unchanged.
            reportItem.addRawAmount(intervalIdx,amt);
            if(amt!=0) {
              // this transaction was counted, stop looking
              foundItem = true;
              break;
            } // otherwise, keep looking.
          }
          if(foundItem) break;
        } else {
          // match the transaction's account against the category
          if(reportItem.getCategory().equals(txn.getAccount()))
            reportItem.addRawAmount(intervalIdx,txn.getValue());
        }
      }
    }
  }
	
	private static void computeBudgetForDateRange(
	                               final List<BudgetItemDetail> catItems,
	                               final DateRange interval, 
                                 final int intervalIndex, 
                                 final CurrencyType baseCurr, 
                                 final BudgetCalculationResults result) 
  {
    for (BudgetItemDetail categoryItem : catItems) {
       // Stays null for a category-only item. It is passed to convertValue as is.
       CurrencyType curr = categoryItem.getItemCurrency();
       // the budgeted value
       long budgeted=0;
       // only bother for the budget item total if my category has budget items
       boolean includeInTotals = false;
       // get the actual amount
       long actual;                                 
       if( !categoryItem.getBudgetItems().isEmpty() ) {
          // ensure the currency is set
          if(curr==null) curr = baseCurr;
          // go through each of the budget items for this category
          // and add each of its returned values to the budget
          // for that category.
          for(BudgetItem budgetItem: categoryItem.getBudgetItems()) {
            // The fraction of this item's amount that falls inside the interval.
            double proration = budgetItem.getIntervalProration(
                                                          interval.getStartDateInt(), 
                                                          interval.getEndDateInt());
            // get the budgeted value
            long baseAmt = CurrencyUtil.convertValue(budgetItem.getAmount(), curr, baseCurr);
            // prorate *absolute value*
            budgeted += Math.round(proration * Math.abs(baseAmt)); // prorate        
          }
          actual = CurrencyUtil.convertValue(
                                  categoryItem.getRawAmount(intervalIndex), 
                                  curr, baseCurr);
          includeInTotals = true;
       } else {
        // we will only add this to the totals if no budget item
        // elsewhere already covers this category through an ancestor.
        // in this way, overlapping budget items
        // will only add once.
        includeInTotals = isNotAlreadyCounted(catItems, categoryItem);
        actual = 
        	CurrencyUtil.convertValue(categoryItem.getRawAmount(intervalIndex), curr, baseCurr);
        budgeted = 0;
       }
       if(includeInTotals) {
          // add the budgeted and actual amounts to the income
          // or expense totals. income actuals are negated.
          if(categoryItem.isIncome()) {
            // The negated value is also what gets stored on the category item below. For example,
            // a raw -5000 is recorded as 5000.
            actual = -actual;
            // add to actual income
            result.addToActualIncome(intervalIndex, actual);
            // add to budgeted income
            result.addToBudgetedIncome(intervalIndex, budgeted);
          } else {        
            // add to actual expense
            result.addToActualExpense(intervalIndex, actual);
            // add to budgeted expense
            result.addToBudgetedExpense(intervalIndex, budgeted);
          }
       }          
       // add to the category item
       categoryItem.addToBudgeted(intervalIndex, budgeted);
       categoryItem.addToActual(intervalIndex, actual);
    }        
  }  
	  
	private static boolean isNotAlreadyCounted(final List<BudgetItemDetail> catItems, 
	                                           final BudgetItemDetail categoryItem)
  {
    Account searchAccount = categoryItem.getCategory();
    // loop through each of the category items. 
    for(BudgetItemDetail otherItem : catItems) {
      // don't bother for this item
      if(otherItem.equals(categoryItem)) continue;
      // check whether any of its budget items covers this category
      for(BudgetItem item : otherItem.getBudgetItems()) {
        Account budgetCategory = item.getTransferAccount();
        // Budget items without a transfer account never cover a category.
        if(budgetCategory!=null)
          if(budgetCategory.isAncestorOf(searchAccount)) return false;;
      }
    }
    return true;
  }
  
  /** Add each of the unbudgeted expense and income categories to the report items. */
  private static void addUnbudgetedCategories(final int numIntervals, 
                                              final RootAccount rootAccount, 
                                              final List<BudgetItemDetail> catItems,
                                              final Set<Account> budgetedCategories)
  {
    // do the first pass, grabbing all of the accounts
  	// from the root account list.
    AccountIterator iter = new AccountIterator(rootAccount);
    while(iter.hasNext()) {
      Account account = iter.next();
      // only expense (6000) and income (7000) categories
      if(account.getAccountType()!=Account.ACCOUNT_TYPE_EXPENSE && 
      		account.getAccountType()!=Account.ACCOUNT_TYPE_INCOME) 
      {
        continue;
      }
      if(!budgetedCategories.contains(account)) {
        BudgetItemDetail unbudgeted = new BudgetItemDetail(numIntervals,account);
        String fullName = account.getFullAccountName();
        // here, we need to do a linear search and insert this guy into the correct place
        int insertIndex=-1;
        // Inserts so the list stays ordered by account type, then by full name. Equal names go
        // after existing ones, and items with no category are skipped. For example, expense "Food"
        // lands before expense "Rent" and before any income category.
        for(int index=0; index<catItems.size(); index++) {
          BudgetItemDetail existing = catItems.get(index);
          if(existing.getCategory()==null) continue;
          int compare = account.getAccountType()-existing.getCategory().getAccountType();
          if(compare > 0) 
            continue;
          else if(compare < 0) {
            insertIndex = index;
            break;
          }
          String otherName = existing.getCategory().getFullAccountName();
          compare = fullName.compareTo(otherName);
          if(compare >= 0) 
            continue;
          insertIndex = index;
          break;
        }
        // insert it in the right place
        if(insertIndex<0) insertIndex = catItems.size();
        catItems.add(insertIndex, unbudgeted);
      }
    }
  }
  
  /**
   * Return the index of the interval containing the date, or -1 if none does.
   */
  public static int getIntervalIdx(final DateRange[] intervals, final int date) {
    // Scans from the end, so with overlapping ranges the last matching interval wins.
    for (int ii=intervals.length-1; ii >=0; ii--) {
       if (intervals[ii].contains(date)) return ii;    
    }
    return -1;
  }
  
  /**
   * Returns the report item whose category is the budget item's
   * transfer account.
   * @return Null if this budget item has no category or no report item matches. 
   */
  private static BudgetItemDetail findExistingReportItem (BudgetItem item, List<BudgetItemDetail> catItems) {
    // find the account referenced by the budget item
    Account searchAcct = item.getTransferAccount();
    // if null return null, cuz it doesn't exist
    if(searchAcct==null) return null;
  	for(BudgetItemDetail reportItem : catItems) {
      // Comparing from searchAcct keeps a report item with a null category from throwing.
      if(searchAcct.equals(reportItem.getCategory()))
        return reportItem;
    }
    // return null because can't find existing
    return null;
  }
}

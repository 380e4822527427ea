/*
 * A modal dialog that replaces every item of a budget with averages computed from past split
 * transactions. The constructor lays out an effective-date field, a date-range chooser, an
 * interval list and a per-account checkbox. On OK, okButtonPressed clips the chosen range to the
 * span of the stored transactions and groups splits by account pair into BudgetItemData records.
 * Unless per-account is checked, it merges those records by second account, then sorts them and
 * turns each into one budget item. The flag cancelled links okButtonPressed to showWindow, which
 * reports whether the budget was rebuilt.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog to automatically calculate the budget items from the raw
 * transaction data.
 */
public class CalcBudgetWindow extends SecondaryDialog
                              implements OKButtonListener
{

  /**
   * rootAccount supplies the transactions read on OK; budget is the object whose items are all
   * removed and recreated.
   */
  private RootAccount rootAccount;
  private Budget budget;

  /**
   * Parallel arrays: the combo box index picks the label here and the interval ID at the same
   * index in intervalID, so both must keep the same order and length.
   */
  private String[] intervalStr;
  private int[] intervalID;

  // UI elements
  private DateRangeChooser dateRanger;
  private JComboBox intervalChoice;
  private JCheckBox perAcctBox;
  private JDateField startDateField;

  /**
   * Stays true unless okButtonPressed runs to its end; showWindow resets it and returns its
   * negation.
   */
  private boolean cancelled = true;

  public CalcBudgetWindow(PelnoviaGUI mdGUI,
                          Frame parent,
                          RootAccount rootAccount,
                          Budget budget)
  {
    super(mdGUI, parent, mdGUI.getStr("calc_budget"), true);

    this.rootAccount = rootAccount;
    this.budget = budget;

    // create UI elements
    intervalStr = new String[] { mdGUI.getStr("bdgti_weekly"),
                                 mdGUI.getStr("bdgti_biweekly"),
                                 mdGUI.getStr("bdgti_triweekly"),
                                 mdGUI.getStr("bdgti_semimonthly"),
                                 mdGUI.getStr("bdgti_monthly"),
                                 mdGUI.getStr("bdgti_bimonthly"),
                                 mdGUI.getStr("bdgti_trimonthly"),
                                 mdGUI.getStr("bdgti_annually") };

    // budget item interval IDs matching the entries of intervalStr
    intervalID = new int[] { 2, 3, 4, 5, 6, 7, 8, 10 };

    dateRanger = new DateRangeChooser(mdGUI);
    intervalChoice = new JComboBox(intervalStr);
    // Index 4 is the fifth label, whose ID in intervalID is 6.
    intervalChoice.setSelectedIndex(4); // default to monthly
    
    perAcctBox = new JCheckBox(mdGUI.getStr("bdgt_per_acct"));
    perAcctBox.setSelected(false);
    
    startDateField = new JDateField(mdGUI.getPreferences().getShortDateFormatter());
    startDateField.setDateInt(Util.firstDayInMonth(Util.getStrippedDateInt()));

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    // y is the grid row; each y++ starts a new row, so a label in column 0 and its field in column
    // 1 share one row.
    int y = 0;
    p.add(new JTextPanel(mdGUI.getStr("bdgt_calc_desc")),
          AwtUtil.getConstraints(0,y++, 1, 1, 2, 1, true, true, 4, 4, 4, 4));

    p.add(new JLabel(mdGUI.getStr("bdgt_effective_date")+":", SwingConstants.RIGHT),
          AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 4));
    p.add(startDateField,
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));

    p.add(dateRanger.getChoiceLabel(),
          AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 4));
    p.add(dateRanger.getChoice(),
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));

    p.add(dateRanger.getStartLabel(),
          AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 4));
    p.add(dateRanger.getStartField(),
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));

    p.add(dateRanger.getEndLabel(),
          AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 4));
    p.add(dateRanger.getEndField(),
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));

    p.add(intervalChoice,
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));
    p.add(perAcctBox,
          AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true, 4, 4, 4, 4));


    p.add(Box.createVerticalStrut(20),
          AwtUtil.getConstraints(1,y++, 1, 1, 1, 1, true, false));
    p.add(new OKButtonPanel(mdGUI, this),
          AwtUtil.getConstraints(0,y++, 1, 0, 2, 1, true, false));

    this.getContentPane().add(p);
    
    // Any exception from pack is ignored; the preferred size is then padded by 50 by 30 pixels
    // before the window is placed relative to parent.
    try { pack(); } catch (Exception e) {}
    Dimension ps = getPreferredSize();
    AwtUtil.setupWindow(this, ps.width+50, ps.height+30, parent);
  }

  private void okButtonPressed() {
    DateRange dateRange = dateRanger.getDateRange();
    DateRange bigRange = rootAccount.getTransactionSet().getDateBounds();
    // Averages are taken over this clipped range, not the one the user chose, so picking a whole
    // year when data covers three months divides by about three months.
    DateRange usefulRange = bigRange.intersect(dateRange);

    boolean accountSpecific = perAcctBox.isSelected();
    int startDate = startDateField.getDateInt();
    int interval = intervalID[intervalChoice.getSelectedIndex()];
    // timeDenominator is how many chosen intervals fit in usefulRange, e.g. a 10-week range gives
    // 5 for biweekly and 20 for semimonthly over 10 months.
    float timeDenominator = 1F;
    int minDaysToExamine;
    switch(interval) {
      case 2: // weekly
        minDaysToExamine = 7;
        timeDenominator = usefulRange.getNumWeeks(); break;
      case 3: // biweekly
        minDaysToExamine = 14;
        timeDenominator = usefulRange.getNumWeeks()/2F; break;
      case 4: // triweekly
        minDaysToExamine = 21;
        timeDenominator = usefulRange.getNumWeeks()/3F; break;
      case 5: // semimonthly
        minDaysToExamine = 15;
        timeDenominator = 2F*usefulRange.getNumMonths(); break;
      case 6: // monthly
        minDaysToExamine = 30;
        timeDenominator = usefulRange.getNumMonths(); break;
      case 7: // bimonthly
        minDaysToExamine = 60;
        timeDenominator = usefulRange.getNumMonths()/2F; break;
      case 8: // trimonthly
        minDaysToExamine = 90;
        timeDenominator = usefulRange.getNumMonths()/3F; break;
      case 10: // annually
        minDaysToExamine = 360;
        timeDenominator = usefulRange.getNumYears(); break;
      default:
        minDaysToExamine = 30;
        timeDenominator = usefulRange.getNumMonths(); break;
    }
    
    int numDaysInData = usefulRange.getNumDays();
    // For example, annually needs at least 360 days; returning here leaves the budget untouched,
    // does not call goAway and leaves cancelled true.
    if(numDaysInData < minDaysToExamine) {
      // not enough data to use specified period
      mdGUI.showErrorMessage(mdGUI.getStr("bdgt_calc_nodates"));
      return;
    }
    
    // collect data
    ArrayList rawItems = new ArrayList();
    // Only SplitTxn entries dated inside usefulRange are gathered, one BudgetItemData per
    // unordered pair of accounts.
    AbstractTxn txn = null;
    Account account = null;
    int acctType = -1;
    Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
    while(txns.hasMoreElements()) {
      txn = (AbstractTxn)txns.nextElement();
      if(!usefulRange.containsInt(txn.getDateInt())) {
        continue;
      }

      if(!(txn instanceof SplitTxn)) {
        continue;
      }

      SplitTxn stxn = (SplitTxn)txn;

      // see if we already have an entry for those two accounts
      boolean haveEntry = false;
      BudgetItemData data = null;
      // Linear search from the newest record; the first match takes the split's values and stops
      // the search.
      for(int i=rawItems.size()-1; i>=0; i--) {
        data = (BudgetItemData)rawItems.get(i);
        if(data.matches(stxn)) {
          haveEntry = true;
          data.addValue(stxn);
          break;
        }
      }

      if(!haveEntry) {
        data = new BudgetItemData(stxn);
        rawItems.add(data);
      }
    }


    // clear budget items
    while(budget.getItemCount() > 0) {
      budget.removeItem(budget.getItem(0));
    }

    // flesh out data by adding to budget
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        BudgetItemData data1 = (BudgetItemData)o1;
        BudgetItemData data2 = (BudgetItemData)o2;
        return data1.compareTo(data2);
      }
      public boolean equals(Object o) { return this==o; }
    };

    // Consolidate entries if per acct is not checked
    if(!accountSpecific) {
      // Must run before sorting, because it sets acct1 to null, which changes the sort order.
      collapseDataItems(rawItems);
    }
    
    // The order of this list is the order in which the budget items are created.
    Collections.sort(rawItems, comparator);
    for(int i=0; i<rawItems.size(); i++) {
      BudgetItemData data = (BudgetItemData)rawItems.get(i);

      BudgetItem item = budget.createItem();
      item.setAccount(data.acct1);
      item.setTransferAccount(data.acct2);
      item.setInterval(interval);
      
      // Income items get the opposite sign of the collected amount.
      long multiplier = (item.isIncome() ? -1 : 1);
      // Example: amt2 of 90000 collected over three months at monthly interval gives 30000, or
      // -30000 for an income item.
      item.setAmount(multiplier * Math.round(data.amt2 / timeDenominator));
      item.setIntervalStartDate(startDate);
    }


    // done
    cancelled = false;
    goAway();
  }

  /**
   * For each record in turn, clears acct1 and amt1, then adds to it the amt2 of every later record
   * with the identical acct2 and removes them; j-- keeps the index in place after a removal.
   * Example: (Checking, Groceries) 100 and (Card, Groceries) 50 become one (null, Groceries) 150.
   * Records with a null acct2 are never merged.
   */
  private void collapseDataItems(ArrayList items) {
    for(int i=0; i<items.size(); i++) {
      BudgetItemData item1 = (BudgetItemData) items.get(i);
      item1.acct1 = null;
      item1.amt1 = 0;
      if(item1.acct2 == null) continue;
      for(int j=i+1; j<items.size(); j++) {
        BudgetItemData item2 = (BudgetItemData) items.get(j);
        if(item1.acct2 == item2.acct2) {
          item1.amt2 += item2.amt2;
          items.remove(j--);
        }
      }
    }

  }

  /**
   * Returns true only when okButtonPressed completed; this relies on setVisible blocking until the
   * dialog closes.
   */
  public boolean showWindow() {
    cancelled = true;
    setVisible(true);
    return !cancelled;
  }

  /**
   * Orders null before any account, then by numeric account type, then by full name, then by hash
   * code; returns 0 only for the same object.
   */
  public static final int compareAccounts(Account acct1, Account acct2) {
    if(acct1 == acct2)
      return 0;
    if(acct1 == null)
      return -1;
    if(acct2 == null)
      return 1;
    // compare account types
    int type1 = acct1.getAccountType();
    int type2 = acct2.getAccountType();
    if(type1 != type2)
      return type1 - type2;
    // same account type, compare full name
    String name1 = acct1.getFullAccountName();
    String name2 = acct2.getFullAccountName();
    if(!name1.equals(name2))
      return name1.compareTo(name2);
    // same full name, compare hashcodes
    return acct1.hashCode() - acct2.hashCode();
  }

  /**
   * acct1 and acct2 are stored in compareAccounts order so a split and its reverse map to one
   * record; amt2 sums the values seen on acct2's side and amt1 those on acct1's side.
   */
  private class BudgetItemData {
    Account acct1=null, acct2=null;
    long amt1=0, amt2=0;

    BudgetItemData(SplitTxn txn) {
      acct1 = txn.getParentTxn().getAccount();
      acct2 = txn.getAccount();
      // ensure valid order of accounts
      if(compareAccounts(acct1, acct2) > 0) {
        Account tmp = acct1;
        acct1 = acct2;
        acct2 = tmp;
      }
      // The split that creates the record is counted too.
      addValue(txn);
    }

    /**
     * Sorts by acct1, then acct2; the hash code tie-break returns 0 only for the same object.
     */
    int compareTo(BudgetItemData data) {
      if(this == data) return 0;
      int result = compareAccounts(acct1, data.acct1);
      if(result!=0) return result;
      result = compareAccounts(acct2, data.acct2);
      if(result!=0) return result;
      return hashCode() - data.hashCode();
    }


    void addValue(SplitTxn txn) {
      // Example: parent in Checking and split in Groceries, with Groceries as acct2, adds the
      // split's value to amt2 and the parent's value to amt1; the reverse pair adds them the other
      // way round.
      if(txn.getAccount() == acct2) {
        amt2 += txn.getValue();
        amt1 += txn.getParentTxn().getValue();
      } else {
        amt1 += txn.getValue();
        amt2 += txn.getParentTxn().getValue();
      }
    }

    // Returns whether the indicated split references the same 2 accs
    // as this BudgetItemData object
    boolean matches(SplitTxn txn) {
      // Compares accounts by identity, in either order, so matching needs no sorting of the
      // split's accounts.
      return ((txn.getAccount() == acct1 && txn.getParentTxn().getAccount() == acct2) ||
              (txn.getAccount() == acct2 && txn.getParentTxn().getAccount() == acct1));
    }

  }

  public void buttonPressed(int buttonNum) {
    // Button 0 runs the OK path; button 2 only hides the dialog, leaving cancelled true; any other
    // number is ignored.
    if(0 == buttonNum) {
      okButtonPressed();
    } else if(2 == buttonNum) {
      this.setVisible(false);
    }
  }
}

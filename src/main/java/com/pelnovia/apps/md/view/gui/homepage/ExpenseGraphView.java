/*
 * Shows a home-page chart of expense or income totals for a chosen date range as a thermometer
 * graph, with drill-down levels and a detail list. ViewPanel.refresh scans every transaction of
 * the target account type in the range and sums each account's amounts into an AcctSum. It then
 * links each sum up its parent chain and rolls child totals into parents with calculateTotals. A
 * chain of GraphLevel panels turns those trees into segments; selecting a segment adds a deeper
 * level, and refreshDetails lists the bottom level's segments or recent transactions under the
 * selection. getGUIView builds the panel once, and setActive attaches or detaches it as an account
 * listener so balance changes rebuild everything.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDLabel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.ThermometerGraph;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ExpenseGraphView implements HomePageView  {
  
  private PelnoviaGUI mdGUI;
  /**
   * Built on the first getGUIView call and dropped by reset, so the next getGUIView builds a fresh
   * panel.
   */
  private ViewPanel view = null;
  /**
   * Kept even before a panel exists, so a panel built later can activate itself in its
   * constructor.
   */
  private boolean active = false;
  /**
   * Orders AcctSum nodes by totalValue, largest first.
   */
  private Comparator sorter;
  /**
   * Decimal character for every formatFancy call; reread from preferences at the start of each
   * refresh.
   */
  private char dec = '.';

  /**
   * Shared by every GraphLevel: the graph sits in row 0 and stretches only horizontally, while a
   * nested sub-level goes in row 2 and takes the extra height.
   */
  private static GridC graphConstraints = GridC.getc(0, 0).wx(1.0f).fillx().copy(); 
  private static GridC detailConstraints = GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().copy();
  private static GridC subgraphConstraints = GridC.getc(0, 2).wxy(1.0f, 2.0f).fillboth().copy();
  /**
   * After the first eleven segments, a segment below 2% of the total starts the merged "other"
   * segment, unless it is the last one.
   */
  private static final double SIZE_THRESHOLD = 0.02;
  private static final int NUM_CONTEXT_TXNS = 100;

  public static Color borderColor = Color.black;
  
  public ExpenseGraphView(PelnoviaGUI mdgui) {
    this.mdGUI = mdgui;
    this.sorter = new Comparator() {
      public boolean equals(Object o1, Object o2) {
        return compare(o1, o2) == 0;
      }
      public int compare(Object o1, Object o2) {
        AcctSum cat1 = (AcctSum) o1;
        AcctSum cat2 = (AcctSum) o2;
        long v1 = cat1.totalValue();
        long v2 = cat2.totalValue();
        // Returns 1 when the second total is larger, so totals of 500 and 200 sort as 500 then
        // 200.
        return (v2 > v1) ? 1 : ((v2 < v1) ? -1 : 0);
      }
    };
  }
  
  public String getID() {
    return "internal.expensegraph";
  }
  
  public String toString() {
    return mdGUI.getStr("expenses_graph");
  }
  
  /**
   * The unsynchronized check returns an existing panel quickly; creation is repeated under the
   * lock so only one panel gets built.
   */
  public JComponent getGUIView(RootAccount root) {
    if(view != null) {
      return view;
    }

    synchronized(this) {
      if(view == null) {
        view = new ViewPanel(root);
        view.setBorder(PelnoviaLAF.homePageBorder);
      }
      return view;
    }
  }
  
  /**
   * Without a panel, this only records the flag; with one, it also starts or stops listening to
   * the root account.
   */
  public void setActive(boolean val) {
    active = val;
    if(view != null) {
      if(val == true) {
        view.activate();
      } else {
        view.deactivate();
      }
    }
  }
  
  public void refresh() {
    if(view != null) {
      view.refresh();
    }
  }
  
  /**
   * Deactivates first so the discarded panel stops receiving account events before it is dropped.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }
    
  /**
   * Shared by every detail label; holding the accelerator modifier opens the target in a new
   * window.
   */
  private JLinkListener linkListener = new JLinkListener() {
    public void linkActivated(Object link, InputEvent evt) {
      boolean inNewWin = ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0);

      if(link instanceof AbstractTxn) {
        if(inNewWin) {
          // Transaction links open the parent transaction rather than the split itself.
          mdGUI.showTxnInNewWindow(((AbstractTxn)link).getParentTxn());
        } else {
          mdGUI.showTxn(((AbstractTxn)link).getParentTxn());
        }
      } else if(link instanceof Account) {
        if(inNewWin) {
          mdGUI.selectAccountNewWindow((Account)link);
        } else {
          mdGUI.selectAccount((Account)link);
        }
      } else if(link instanceof ThermometerGraph.Segment) {
        // Segment labels are built from the deepest level's graph, so the segment is selected
        // there.
        view.topGraphLevel.getBottomGraph().graph.setSelectedSegment((ThermometerGraph.Segment)link);
      } else {
        System.err.println("Unknown link target: " + link);
      }
    }
  };


  /**
   * Node of a summary tree: value is the account's own summed amount in curr, kidsValue is the
   * children's totals converted into curr, and kids may include a standalone copy of this same
   * account.
   */
  class AcctSum {
    Account acct;
    CurrencyType curr;
    long value = 0;
    long kidsValue = 0;
    ArrayList kids = null;
    AcctSum(Account acct) {
      this(acct, 0);
    }
    AcctSum(Account a, long v) {
      acct = a;
      curr = a.getCurrencyType();
      // the root account is summed in the base currency
      if(a.getAccountType() == Account.ACCOUNT_TYPE_ROOT) {
        curr = a.getRootAccount().getCurrencyTable().getBaseType();
      }

      value = v;
    }
    
    /**
     * Converts the full total, own plus children, out of this node's currency.
     */
    public long convertTo(CurrencyType want) {
      return CurrencyUtil.convertValue(totalValue(), curr, want); 
    }
    
    /**
     * Because totalValue is value plus kidsValue, this is true exactly when value is nonzero.
     */
    public boolean hasOwnValue() {
      return kidsValue != totalValue();
    }
    
    /** 
     * Returns true if the passed-in transaction belongs to the current
     * AcctSum; and if it does, ensures that it is present in the list of
     * transactions.  If the list is full, discards whatever transaction is oldest.
     */
    public boolean verifyAndAddTxn(AbstractTxn txn, TxnSet txns) {
      Account txnAcct = txn.getAccount();
      // Make sure the passed-in txn is relevant:
      if(!txnAcct.isDescendantOf(acct)) {
        return false;
      }
      
      // If there's room, just append the txn:
      if(txns.getSize() < 100) {
        txns.addTxn(txn);
        return true;
      }
      
      // If there's no room, we need to find out if we've got something older:
      int replaceIdx = -1;
      AbstractTxn txnToReplace = null;
      // Scans every held transaction for the smallest date; on equal dates the higher index wins,
      // since only a strictly older date replaces the candidate.
      for(int i=txns.getSize()-1; i>=0; i--) {
        AbstractTxn testTxn = txns.getTxnAt(i);
        if(txnToReplace == null) {
          txnToReplace = testTxn;
          replaceIdx = i;
        } else if(testTxn.getDateInt() < txnToReplace.getDateInt()) {
          txnToReplace = testTxn;
          replaceIdx = i;
        }
      }
      
      // If it's older than the passed-in txn's date, replace it:
      if((txnToReplace != null) && (txnToReplace.getDateInt() < txn.getDateInt())) {
        txns.setTxnAt(txn, replaceIdx);
      }
      
      // True means the transaction belongs here, which tells refreshDetails to stop offering it to
      // other selected sums.
      return true;
    }
    
    public synchronized int numChildren() {
      return (kids==null)? 0 : kids.size();
    }
    /**
     * Duplicates are ignored, because refresh reaches a shared ancestor once from each leaf
     * beneath it.
     */
    public synchronized void addChild(AcctSum kid) {
      if(kids==null) kids = new ArrayList();
      if(kids.contains(kid)) {
        // Do nothing!
      } else {
        kids.add(kid);
      }
    }
    /**
     * A child with the same account is the standalone copy of this node's own amount.
     */
    private boolean hasStandaloneSum() {
      if(kids == null) return false;
      for(int i=kids.size()-1; i>=0; i--) {
        if(((AcctSum)kids.get(i)).acct == acct) {
          return true;
        }
      }
      return false;
    }
    /**
     * The copy carries only the own value and has no children.
     */
    synchronized AcctSum getStandaloneSum() {
      return new AcctSum(acct, value);
    }
    
    public long totalValue() {
      return value + kidsValue;
    }

    public String toString() {
      StringBuffer buf = new StringBuffer();

      if(acct instanceof RootAccount) {
        buf.append("<root>");
      }
      buf.append(acct.getFullAccountName());
      buf.append(": ");
      buf.append(curr.formatFancy(totalValue(), dec));

      return buf.toString();
    }
    
    public String toDetailedString() {
      return toDetailedString("");
    }
    
    public String toDetailedString(String indent) {
      StringBuffer buf = new StringBuffer(indent);
      buf.append(toString());
      buf.append(" (value: ").append(curr.formatFancy(value, dec));
      buf.append("   kids value: ").append(curr.formatFancy(kidsValue, dec));
      buf.append(")\n");
      if(kids != null) {
        indent += "  ";
        for(Iterator iter=kids.iterator(); iter.hasNext(); ) {
          AcctSum child = (AcctSum) iter.next();
          buf.append(child.toDetailedString(indent));
        }
      }
      return buf.toString();
    }
    
    /**
     * Recursively totals every child and converts each into this node's currency. When the node
     * has both its own amount and children, it appends a standalone copy so that amount can become
     * its own segment. For example, Food with own value 30 and child Groceries at 70 gets
     * kidsValue 70 and total 100, and kids become Groceries plus a Food copy of 30. The copy is
     * added after the loop, so it does not count in kidsValue here.
     */
    public void calculateTotals() {
      long kt = 0;
      boolean hasKids = false;
      for(int j=0; (kids!=null) && j<kids.size(); j++) {
        hasKids = true;
        AcctSum kid = (AcctSum) kids.get(j);
        // The standalone copy of this account's own amount is already counted through value.
        if((value != 0) && (kid.acct == acct)) continue;
        kid.calculateTotals();
        long v = kid.convertTo(curr);
        kt += v;
      }
      // When value is zero, as for an "other" node, a same-account child is a real entry and is
      // counted above instead of skipped.
      if((value != 0) && hasKids && !hasStandaloneSum()) {
        kids.add(getStandaloneSum());
      }
      this.kidsValue = kt;
    }
    
    /**
     * True when this account's parent is the account of any given sum.
     */
    public boolean isUnder(AcctSum[] parents) {
      Account parent = acct.getParentAccount();
      for(int i=parents.length-1; i>=0; i--) {
        if(parent == parents[i].acct) return true;
      }
      return false;
    }
    
    /**
     * True when this account itself is the account of any given sum.
     */
    public boolean isIn(AcctSum[] parents) {
      Account parent = acct.getParentAccount();
      for(int i=parents.length-1; i>=0; i--) {
        if(acct == parents[i].acct) return true;
      }
      return false;
    }
  }
  
  
  
  /**
   * Panel that owns the data and layout: a type selector label, the top GraphLevel, and the detail
   * list, in rows 0, 1 and 3.
   */
  private class ViewPanel extends JPanel implements AccountListener, MouseListener, ActionListener {
    private static final String EDIT_REMINDERS = "edit_reminders";

    private RootAccount rootAccount;
    
    
    private JLabel graphTypeLabel;

    private JPanel detailPanel;
    
    /**
     * Maps Account to AcctSum; after refresh it holds every node of the tree, including ancestors
     * that have no transactions of their own.
     */
    private HashMap acctData = new HashMap(); 
    private boolean updating = false;
 
    /**
     * Each key serves as action command, label string key and saved preference; its index picks
     * the date range in refresh.
     */
    private String[] graphTypes = {"graph_expthismonth",
                                    "graph_explastmonth",
                                    "graph_expthisyear",
                                    "graph_explast30days",
                                    "graph_explast365days",
                                    "graph_incthismonth",
                                    "graph_inclastmonth",
                                    "graph_incthisyear",
                                    "graph_inclast30days",
                                    "graph_inclast365days",
    };
    private String selGraphType = "graph_explast30days";
    
    private GraphLevel topGraphLevel = null;
    
    /**
     * Range and account type from the last refresh, reused by refreshDetails so the list matches
     * the graph.
     */
    private int firstDate = 0;
    private int lastDate = 0;
    private int catType = -1;
    
    ViewPanel(RootAccount root) {
      this.rootAccount = root;
      selGraphType = mdGUI.getPreferences().getSetting("gui.quick_graph_type", graphTypes[0]);
      topGraphLevel = new GraphLevel();

      setLayout(new GridBagLayout());
      setOpaque(false);
      
      detailPanel = new JPanel(new GridBagLayout());
      detailPanel.setOpaque(false);
       
      graphTypeLabel = new JLabel(mdGUI.getStr(selGraphType), JLabel.LEFT);
      graphTypeLabel.setHorizontalTextPosition(JLabel.RIGHT);
      graphTypeLabel.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png"));

      add(graphTypeLabel, GridC.getc(0, 0).west());
      add(topGraphLevel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().insets(6, 0, 0, 0));
      add(detailPanel, GridC.getc(0, 3).wx(1.0f).fillboth());

      graphTypeLabel.addMouseListener(this);
      
      // Covers setActive(true) having been called before this panel existed.
      if(active){ 
        activate();
      }
    }

    /**
     * Builds a fresh popup on each press; each item's command is a type key delivered to
     * actionPerformed.
     */
    public void mousePressed(MouseEvent evt) {
      JPopupMenu pop = new JPopupMenu();
      for(int i=0; i<graphTypes.length; i++) {
        pop.add(new MDAction(mdGUI, graphTypes[i], graphTypes[i], this));
      }
      pop.show(graphTypeLabel, 0, graphTypeLabel.getHeight());
    }
    public void mouseReleased(MouseEvent evt) {
    }

    public void mouseClicked(MouseEvent evt) {}
    public void mouseEntered(MouseEvent evt){}
    public void mouseExited(MouseEvent evt) {}
    
    /**
     * Re-choosing the current type does nothing; a new choice is saved to preferences before
     * rebuilding.
     */
    public void actionPerformed(ActionEvent evt) {
      String newGraphType = evt.getActionCommand();
      if(newGraphType == null) return; 
      if(selGraphType.equals(newGraphType)) return;
      selGraphType = newGraphType;
      mdGUI.getPreferences().setSetting("gui.quick_graph_type", newGraphType);
      graphTypeLabel.setText(mdGUI.getStr(newGraphType));
      refresh();
    }

    /**
     * Registers first, then refreshes so the graph is current when listening begins.
     */
    void activate() {
      rootAccount.addAccountListener(this);
      refresh();
    }
    
    void deactivate() {
      rootAccount.removeAccountListener(this);
    }
    
    /**
     * Skipped entirely while the GUI suspends refreshes; the previous graph stays as it is.
     */
    void refresh() {
      if(mdGUI.getSuspendRefreshes()) return;
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      int numDays = 30;
      int today = Util.getStrippedDateInt();

      // Decide what the graph should display based on graph type:
      int graphType = 0;
      // An unrecognized key leaves index 0, which falls to the default branch, expenses this
      // month.
      for(int i=0; i<graphTypes.length; i++) {
        if(selGraphType.equals(graphTypes[i])) {
          graphType = i;
          break;
        }
      }

      int firstDay = today;
      int lastDay = today;
      int targetType = Account.ACCOUNT_TYPE_EXPENSE;
      // Both bounds are inclusive. For example, case 1 takes the first day of this month, steps
      // back one month, and ends on that month's last day.
      switch(graphType) {
        case 1: /* last month */
          firstDay = Util.incrementDate(Util.firstDayInMonth(today), 0, -1, 0);
          lastDay = Util.lastDayInMonth(firstDay);
          targetType = Account.ACCOUNT_TYPE_EXPENSE;
          break;
        case 2: /* this year */
          firstDay = Util.firstDayInYear(today);
          lastDay = Util.lastDayInYear(today);
          targetType = Account.ACCOUNT_TYPE_EXPENSE;
          break;
        case 3: /* last 30 days */
          firstDay = Util.incrementDate(today, 0, 0, -30);
          lastDay = today;
          targetType = Account.ACCOUNT_TYPE_EXPENSE;
          break;
        case 4: /* last 365 days */
          firstDay = Util.incrementDate(today, -1, 0, 0);
          lastDay = today;
          targetType = Account.ACCOUNT_TYPE_EXPENSE;
          break;
        case 5: /* income this month */
          firstDay = Util.firstDayInMonth(today);
          lastDay = Util.lastDayInMonth(today);
          targetType = Account.ACCOUNT_TYPE_INCOME;
          break;
        case 6: /* income last month */
          firstDay = Util.incrementDate(Util.firstDayInMonth(today), 0, -1, 0);
          lastDay = Util.lastDayInMonth(firstDay);
          targetType = Account.ACCOUNT_TYPE_INCOME;
          break;
        case 7: /* income this year */
          firstDay = Util.firstDayInYear(today);
          lastDay = Util.lastDayInYear(today);
          targetType = Account.ACCOUNT_TYPE_INCOME;
          break;
        case 8: /* income last 30 days */
          firstDay = Util.incrementDate(today, 0, 0, -30);
          lastDay = today;
          targetType = Account.ACCOUNT_TYPE_INCOME;
          break;
        case 9: /* income last 365 days */
          firstDay = Util.incrementDate(today, -1, 0, 0);
          lastDay = today;
          targetType = Account.ACCOUNT_TYPE_INCOME;
          break;
        default: /* expenses this month */
          firstDay = Util.firstDayInMonth(today);
          lastDay = Util.lastDayInMonth(today);
          targetType = Account.ACCOUNT_TYPE_EXPENSE;
          break;
      }
      firstDate = firstDay;
      lastDate = lastDay;
      catType = targetType;

      // Now actually build our internal data structures for the graph:
      acctData.clear();
      
      // Income amounts are negated before summing; refreshGraph stops showing segments at the
      // first negative total, so the sign decides what appears.
      long mult = (targetType == Account.ACCOUNT_TYPE_INCOME)? -1L : 1L;
      Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
      while(txns.hasMoreElements()) {
        AbstractTxn txn = (AbstractTxn) txns.nextElement();
        Account acct = txn.getAccount();
        if(acct.getAccountType() != targetType) continue;
        int d = txn.getDateInt();
        if((d >= firstDay) && (d <= lastDay)) {
          // One sum per account that has a matching transaction, accumulated in that account's own
          // currency.
          AcctSum sum = (AcctSum) acctData.get(acct);
          if(sum == null) {
            acctData.put(acct, sum = new AcctSum(acct));
          }
          sum.value += mult * txn.getValue();
        }
      }
      
      // Now build the tree structure connecting our endpoints:
      HashMap newData = new HashMap();
      for(Iterator iter = acctData.values().iterator(); iter.hasNext(); ) {
        AcctSum sum = (AcctSum) iter.next();
        newData.put(sum.acct, sum);
        // FIXME: save these in a list, pull this out into a method.
        for(Account parent = sum.acct.getParentAccount(); parent != null; parent = parent.getParentAccount()) {
          AcctSum parentSum = (AcctSum) acctData.get(parent);
          if(parentSum == null) {
            parentSum = (AcctSum) newData.get(parent);
            if(parentSum == null) {
              newData.put(parent, parentSum = new AcctSum(parent));
            }
          }
          parentSum.addChild(sum);
          sum = parentSum;
        }
      }
      
      // The root is present only if some transaction matched; otherwise the top level gets no
      // constraints and shows no segments.
      AcctSum rootSum = (AcctSum) newData.get(rootAccount);
      if(rootSum != null) {
        rootSum.calculateTotals();
      } 
      acctData = newData;
      topGraphLevel.setConstraints(rootSum == null? new AcctSum[0] : new AcctSum[] { rootSum });
      topGraphLevel.refreshGraph();
      refreshDetails();
    }
    
    /**
     * Rebuilds the detail list from the deepest level's current selection.
     */
    private void refreshDetails() {
      detailPanel.removeAll();
      GraphLevel graph = topGraphLevel.getBottomGraph();
      AcctSum[] selectedAccts = (AcctSum[]) graph.graph.getSelectedTarget();
      int y = 0;

      if((selectedAccts!=null) && (selectedAccts.length > 0)) {
        // If they selected something, show the most recent transactions that contribute to it:
        int numTxns = 0;
        TxnSet txns = new TxnSet();
        Enumeration e = rootAccount.getTransactionSet().getAllTransactions();
        while(e.hasMoreElements()) {
          AbstractTxn txn = (AbstractTxn) e.nextElement();
          int d = txn.getDateInt();
          if((d >= firstDate) && (d <= lastDate)) {
            Account acct = txn.getAccount();
            if(acct.getAccountType() != catType) continue;
            boolean isRelevant = false;
            for(int i=selectedAccts.length-1; i>=0; i--) {
              // Stops at the first selected sum that claims the transaction, so each one is added
              // at most once; all selected sums share this single list and its cap of 100.
              if(selectedAccts[i].verifyAndAddTxn(txn, txns)) {
                break;
              }
            }
          }
        }
        AccountUtil.sortTransactions(txns, 7);
        for(int i=0; i<txns.getSize(); i++) {
          detailPanel.add(labelForObject(txns.getTxnAt(i)), GridC.getc(0, y++).fillx().wx(1.0f));
        }
      } else {
        // If they didn't, list the segments of the bottom graph
        for(int i=0; i<graph.graph.getNumSegments(); i++) {
          ThermometerGraph.Segment segment = graph.graph.getSegment(i);
          detailPanel.add(labelForObject(segment), GridC.getc(0, y++).west().fillx().wx(1.0f));
        }
      }

      redrawGUI();
    }
    
    /**
     * Each label links to its target through the shared linkListener.
     */
    private JComponent labelForObject(Object target) {
      MDLabel label = new MDLabel(mdGUI);
      label.setTarget(target);
      label.setLinkListener(linkListener);
      return label;
    }
    
    /**
     * Validates every ancestor container so a size change here propagates up the hierarchy, then
     * repaints.
     */
    private void redrawGUI() { 
      Container cont = ViewPanel.this;
      while(cont != null) {
        cont = cont.getParent();
        if(cont != null) {
          cont.validate();
        }
      }
      repaint();
    }
    
    public void accountModified(Account account) {}
    
    /**
     * Only changes to expense or income accounts trigger a full rebuild.
     */
    public void accountBalanceChanged(Account account) {
      if((account instanceof ExpenseAccount) || (account instanceof IncomeAccount)) {
        refresh();
      }
    }
    
    public void accountDeleted(Account parent, Account deleted) {}
    public void accountAdded(Account parent, Account newAcct) {}

    
    /**
     * One graph of the children of its constraint sums; selecting a segment adds a nested
     * GraphLevel below, forming a chain whose deepest member getBottomGraph returns.
     */
    class GraphLevel extends JPanel implements ItemListener {
      ThermometerGraph graph = new ThermometerGraph();
      GraphLevel nextLevelDown = null;
      AcctSum[] constraints = null;
      int accountDepth = 0;
      GraphLevel() {
        setOpaque(false);
        setBackground(mdGUI.getColors().homePageBG);
        graph.setBackground(mdGUI.getColors().homePageBG);
        graph.addItemListener(this);

        setLayout(new GridBagLayout());
        add(graph, graphConstraints);
      }
      
      public String toString() {
        StringBuffer buf = new StringBuffer("Graph:");
        AcctSum[] c = constraints;
        if((c != null) && (c.length > 0)) {
          for(int i=0; i<c.length; i++) {
            if(i != 0) buf.append(", ");
            buf.append(c[i]);
          }
        } else {
          buf.append("<null>");
        }
        if(graph != null) {
          buf.append("; graph items: ");
          buf.append(graph.getNumSegments());
          buf.append("; selected: ");
          buf.append(graph.getSelectedSegment());
        }
        return buf.toString();
      }

      public GraphLevel getBottomGraph() {
        GraphLevel subGraph = nextLevelDown;
        return (subGraph==null)? this : subGraph.getBottomGraph(); 
      }

      /**
       * Rebuilds the graph immediately with the new sums.
       */
      public void setConstraints(AcctSum[] accts) {
        constraints = accts;
        refreshGraph();
      }
      
      public AcctSum[] getConstraints() {
        return constraints;
      }

      /**
       * Removing the direct child discards the whole chain beneath it.
       */
      private synchronized void removeSubgraphs() {
        if(nextLevelDown != null) {
          remove(nextLevelDown);
          nextLevelDown = null;
        }
      }
      
      /**
       * Builds the segments for this level from the children of its constraint sums, then
       * refreshes any level below and updates its sub-graph display.
       */
      public void refreshGraph() {
        AcctSum[] parentAccts = constraints;
        if((parentAccts == null) || (parentAccts.length <= 0)) {
          // With no constraints, an empty root sum with no children yields no segments.
          parentAccts = new AcctSum[] { new AcctSum(rootAccount) };
        } 
        
        ArrayList accts = new ArrayList();
        // If the children collapse to a single node with no own value, descends into it. For
        // example, a lone category whose value is 0 is replaced by its own children. The loop
        // stops when nothing new is added, there is more than one node, or the single node has its
        // own amount.
        while(true) {
          int prevNum = accts.size();

          for(int i=0; i<parentAccts.length; i++) {
            if((parentAccts[i] == null) || (parentAccts[i].kids == null)) {
              continue;
            } else {
              accts.addAll(parentAccts[i].kids);
            }
          }
           
          if((prevNum == accts.size()) || (accts.size() != 1) || ((AcctSum)accts.get(0)).hasOwnValue()) {
            break;
          }
          
          parentAccts = (AcctSum[]) accts.toArray(new AcctSum[1]);
          accts.remove(0);
        } 

        Collections.sort(accts, sorter);
        
        CurrencyType base = rootAccount.getCurrencyTable().getBaseType();
        int numValid = accts.size();
        double t = 0.0;
        // Sums the non-negative totals in the base currency; numValid is cut at the first negative
        // one.
        for(int i=0; i<numValid; i++) {
          AcctSum sum = (AcctSum) accts.get(i);
          long v = sum.convertTo(base);
          if(v < 0) {
            numValid = i;
            break;
          }
          t += v;
        }
        
        // Find the selected segment, if any:
        ThermometerGraph.Segment selectedSegment = graph.getSelectedSegment();
        AcctSum[] selectedAccts = (selectedSegment == null)? null : (AcctSum[]) selectedSegment.getTarget();
        
        
        // Now re-build the graph list:
        graph.reset();
        
        ThermometerGraph.Segment reselectedSegment = null;
        int i = 0;
        for(;i<numValid; i++) {
          AcctSum sum = (AcctSum) accts.get(i);
          long v = sum.convertTo(base);
          if(v < 0) break;
          double pct = v / t;
          // Shows indices 0 through 10 and the last entry unconditionally; otherwise a share below
          // SIZE_THRESHOLD starts the merged segment. For example, with 15 entries where index 11
          // has a 1% share, entries 11 through 14 merge.
          if((i == numValid - 1) || (i <= 10) || !(pct < SIZE_THRESHOLD)) {
            ThermometerGraph.Segment newSeg = graph.addSegment(sum.toString(), pct, graph.nextColor(), new AcctSum[] { sum});
            if((selectedAccts != null) && (selectedAccts.length == 1) && (selectedAccts[0].acct == sum.acct)) {
              reselectedSegment = newSeg;
            }
          } else {
            // Aggregate the remaining accounts into one AcctSum for the
            // "other" category so that it can be broken down a level.
            AcctSum otherSum = new AcctSum(sum.acct);
            v = 0;
            for(int j=i; j<numValid; j++) {
              AcctSum otherAcct = (AcctSum) accts.get(j);
              otherSum.addChild(otherAcct);
            }
            otherSum.calculateTotals();
            v = otherSum.convertTo(base);
            pct = v / t;
            ThermometerGraph.Segment newSeg =  graph.addSegment(mdGUI.getStr("other") + ": " + base.formatFancy(v,dec), pct, Color.white, new AcctSum[] { otherSum});
            // A previously selected merged node is recognized by its zero value and its
            // same-account child.
            if((selectedAccts != null) && (selectedAccts.length == 1) && (selectedAccts[0].value == 0) && selectedAccts[0].hasStandaloneSum()) {
              reselectedSegment = newSeg;
            }
            break;
          }
        }
        if(reselectedSegment != null) {
          graph.setSelectedSegment(reselectedSegment);
        }

        // The child level first rebuilds from its old constraints; updateDisplay then resets them
        // from the current selection.
        GraphLevel sub = nextLevelDown;
        if(sub != null) {
          sub.refreshGraph();
        }
        
        updateDisplay();
      }
      
      /**
       * Counts the pieces a target splits into: one for an own amount plus one per child. For
       * example, a leaf with only its own amount gives 1, so no sub-graph, while Food with own
       * value and two children gives 3.
       */
      private boolean subgraphableTarget(AcctSum[] sums) {
        if((sums != null) && (sums.length > 0)) {
          int depth = 0;
          for(int i=0; i<sums.length; i++) {
            depth += (sums[i].hasOwnValue())? 1 : 0;
            depth += sums[i].numChildren();
          }
          return depth > 1;
        } else {
          return false;
        }
      }
      
      /**
       * Adds, updates or removes the nested level to match the selected segment, then relays out.
       */
      void updateDisplay() {
        ThermometerGraph.Segment seg = graph.getSelectedSegment();
        AcctSum[] sums = (seg == null)? null : (AcctSum[]) seg.getTarget();
        if(!subgraphableTarget(sums)) {
          removeSubgraphs();
        } else {
          if(sums != null) {
            if(nextLevelDown == null) {
              nextLevelDown = new GraphLevel();
              add(nextLevelDown, subgraphConstraints);
            }
            nextLevelDown.setConstraints(sums);
            nextLevelDown.refreshGraph();
          }
        }
        redrawGUI();
      }

      /**
       * On a selection change, the sub-graph is updated before the detail list, so refreshDetails
       * reads the new bottom level.
       */
      public void itemStateChanged(ItemEvent e) {
        updateDisplay();
        refreshDetails();
      }
    }
  }

}

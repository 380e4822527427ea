/*
 * Provides a window that searches the current book's transactions by the criteria set in a config
 * panel and lists the matches. Search builds an aggregate of criteria and hands it to setSearch.
 * The first call lazily creates a read-only register and result model; later calls only swap the
 * search into that model. After each search the total label is refreshed. The report button turns
 * the same panel settings into report parameters and opens a search report. The book is held
 * weakly, and goneAway drops the reference.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestActionTxnSearch;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
  * The window for searching transactions.
  */
public class TxnSearchWindow extends SecondaryFrame 
                             implements ActionListener {
  /**
   * Stays null until the first search; the report button is enabled only once the register exists.
   */
  private TxnRegister             txnRegister      = null;
  private SearchRegTxnListModel   resultSet        = null;
  /**
   * Held weakly so this window does not keep a closed book alive; getBook may return null once it
   * is collected.
   */
  private WeakReference<AccountBook> book;

  private JButton                 reportButton;
  private JButton                 searchButton;
  private TxnSearchConfigPanel    configPanel;
  private JLabel                  totalLabel;
  private JPanel                  searchPanel;
  /**
   * Decimal character from preferences, read once here and used when formatting the total.
   */
  private char                    dec;
  /* ------------------------------- METHODS -------------------------------- */

  public TxnSearchWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.strings().find_txn);
    this.book = new WeakReference<AccountBook>(mdGUI.getMain().getCurrentAccountBook());
    dec         = prefs.getDecimalChar();

    JPanel p = new JPanel(new GridBagLayout());

    searchPanel = new JPanel(new GridBagLayout());
    totalLabel = new JLabel(" ", SwingConstants.CENTER);
    reportButton = new JButton(mdGUI.getStr("gen_report"));
    reportButton.setEnabled(false);
    searchButton = new JButton(mdGUI.getStr("srch"));
    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(reportButton, GridC.getc(0,0));
    // The total label takes all spare width between the report and search buttons.
    bp.add(totalLabel, GridC.getc(2, 0).wx(1f).fillx());
    bp.add(searchButton, GridC.getc(3, 0));

    configPanel = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), true, true, true, true);
    p.add(configPanel, GridC.getc(0, 0).fillboth().insets(10, 10, 10, 10));
    p.add(bp, GridC.getc(0, 1).fillboth().insets(0,10,10,10));   
    // The register is added to this panel on the first search.
    p.add(searchPanel , GridC.getc(0, 2).wxy(1, 1).fillboth());

    getContentPane().add(p);
    
    reportButton.addActionListener(this);
    searchButton.addActionListener(this);

    // Enter runs the search.
    getRootPane().setDefaultButton(searchButton);
    AwtUtil.setupWindow(this, null);
  }
  //----------------------------------------------------------------------
  public AccountBook getBook() { return book.get(); }
  public String getWindowName() {
    return mdGUI.getStr("find_txn");
  }
  //----------------------------------------------------------------------  
  public TxnRegister getRegister() {
    return txnRegister;
  }
  //----------------------------------------------------------------------  
  private void updateSearch() {
    // Each enabled panel section adds one criterion to the aggregate. The grouping type set just
    // below governs how the aggregate combines them.
    AggregateTxnSearch search = new AggregateTxnSearch();

    // set the grouping type
    search.setGrouping(configPanel.getGroupingType());

    final Account selectedAcct = configPanel.getAccount();
    // Only parent transactions can match: those in the chosen account, or those transferring to
    // it.
    if (configPanel.hasAccountCriterion()) {
      // setup filter
      search.addCriteria(new TxnSearch() {
        public boolean matches(Txn txn) {
          boolean result = (txn instanceof ParentTxn) && 
                           (txn.isTransferTo(selectedAcct) ||
                            txn.getAccount().equals(selectedAcct)); 
          return result;
        }
        public boolean matchesAll() {return false;}
      });
    }

    if (configPanel.hasAmountCriterion()) {
      search.addCriteria(new TxnAmountSearch(configPanel.getMinimumAmount(),configPanel.getMaximumAmount()));
    }

    // The panel adds its own description criterion; the null config means nothing is written to
    // report settings here.
    configPanel.addDescriptionCriterion(search,null);

    if (configPanel.hasDateCriterion()) {
      // The panel's tax-date flag is passed with the date range.
      search.addCriteria(
          new TxnDateSearch(configPanel.getMinimumDate(),configPanel.getMaximumDate(), configPanel.getTaxDateOnly())
      );
    }

    // Check numbers are matched as text through the generic search; the short date formatter is
    // passed along.
    if (configPanel.hasCheckNumCriterion()) {
      search.addCriteria(
         new GenericTxnSearch(GenericTxnSearch.Field.CHECKNUM, 
                              configPanel.getCheckNum(),
                              mdGUI.getPreferences().getShortDateFormatter())
      );
    }

    if (configPanel.hasActionsCriterion()) {
     search.addCriteria(new InvestActionTxnSearch(configPanel.getActions()));
    }

    if (configPanel.hasMemoCriterion()) {
      search.addCriteria(
         new GenericTxnSearch(GenericTxnSearch.Field.MEMO,
                                 configPanel.getMemo(),mdGUI.getPreferences().getShortDateFormatter())); 
    }


    // Each of the three flags selects one cleared status to include.
    if (configPanel.hasClearedCriterion()) {
      search.addCriteria(
         new TxnClearedSearch(configPanel.getClearedCleared(),
                              configPanel.getClearedReconciling(),
                              configPanel.getClearedUncleared()));
    }


    if(configPanel.hasTagsCriterion()) {
        search.addCriteria(new TxnTagsSearch(configPanel.getTags(), configPanel.getTagLogic()));
    }

    
    // set categories criteria
  if (configPanel.hasCategoriesCriterion()) {
    // Categories are tested against the other side of each transaction through the account filter.
    final AcctFilter categoryFilter = configPanel.getCategories().getAcctSearch();
    search.addCriteria(new TxnSearch() {
      public boolean matches(Txn txn) {
        return AcctFilter.matchesOtherSide(txn, categoryFilter);
      }
      public boolean matchesAll() {
        return false;
      }
    });
  }


    // execute query
    setSearch(search);

  }

  /**
   * Synchronized so the register is created once. The first call builds it with the result model;
   * later calls reuse the model with the new search.
   */
  private synchronized void setSearch(TxnSearch search) {
    if (txnRegister == null) {
      boolean twoLines = prefs.getBoolSetting("gui.two_line_transactions", false);
      // Results are read-only, and the register shows one column fewer than its default type.
      TxnRegisterType txnRegisterType = new TxnRegisterType(mdGUI) {
          public boolean isEditable() {
              return false;
          }

          public int getNumColumns() {
              return super.getNumColumns()-1;
          }
    };


      txnRegister = new TxnRegister(mdGUI,getBook(), txnRegisterType);

    txnRegister.setDetailPanels(List.of(new TxnDetailsPanel(mdGUI, txnRegister)));
      txnRegister.setSingleLineMode(!twoLines);
      txnRegister.addActionListener(this);
      // The row tooltip names the transaction's account type and full account name, or nothing
      // when no transaction is under the mouse.
      txnRegister.setTxnTooltipCallback((t,m)->{
          AbstractTxn txn  = (AbstractTxn)t; 
          MouseEvent mouseEvent = (MouseEvent)m;
          
          if(txn == null) { 
            return null; 
          } else {  
              String label = mdGUI.getResources().getAccountType(txn.getAccount().getAccountType())+": "; 
              return label+txn.getAccount().getFullAccountName();
          }
      });
      // Results are listed in date order.
      resultSet = new SearchRegTxnListModel(getBook(), search, TxnSortOrder.DATE);
      txnRegister.setTxnModel(resultSet);
      totalLabel.setText(getResultValue(resultSet));

      try {
        pack();
      } catch(Exception ignoreOnMacOS) {}
      // The size grows to at least the preferred width and the preferred height plus 300, leaving
      // room for the register added next. For example, a 600x300 window with a 500x400 preferred
      // size becomes 600x700.
      Dimension sz = getSize();
      Dimension prefSz = getPreferredSize();
      setSize(Math.max(sz.width, prefSz.width), Math.max(sz.height, prefSz.height+300));
      reportButton.setEnabled(true);
      searchPanel.add(txnRegister, GridC.getc(0,0).wxy(1, 1).fillboth());
      searchPanel.validate();
      searchPanel.repaint();
    } else {
      // Later searches reuse the same model, so the register keeps its settings and only the rows
      // change.
      resultSet.setSearch(search);
      totalLabel.setText(getResultValue(resultSet));
      txnRegister.repaint();
    }

  }

  /**
   * Sums the values of all listed transactions when they share one currency object. For example,
   * two values of 1250 and -300 in the same currency give 950, formatted in that currency. A
   * second currency anywhere returns an empty string, and an empty list returns the total label
   * followed by 0.
   */
  private String getResultValue(SearchRegTxnListModel model) {
    // if all currencies are the same, total
    // if more than one currency, show "" (no total)
    long total = 0L;
    CurrencyType curr = null;
    for (AbstractTxn txn : model) {
      CurrencyType tmpCurr = txn.getAccount().getCurrencyType();
      if (curr == null) {curr = tmpCurr;}
      else if (tmpCurr != curr) {
        return "";
      }
      total += txn.getValue();
    }
    if (curr == null) {
      return UiUtil.getLabelText(mdGUI, "total") + "0 ";
    }
    return UiUtil.getLabelText(mdGUI, "total") + curr.formatFancy(total, dec) + " ";
  }

  private void generateReport() {
    // generate the report
    TxnRegister printRegister = txnRegister;
    // Only reachable after a search, since the report button stays disabled until the register
    // exists.
    if (printRegister == null) {mdGUI.beep(); return;}

    // Report parameters are gathered under string keys that the search report reads back.
    SyncRecord config = new SyncRecord();

    // remember 2 line state
    {
      // The report copies the register's current single- or two-line mode.
      boolean twoLines = ! printRegister.getSingleLineMode();
      config.put("twolines", twoLines);
    }
    {
      // Splits are never shown in this report.
      boolean showSplits = false;
      config.put("show_splits", false);
    }

    // remember full account name state
    {
      // The full account path preference defaults to true.
      boolean fullPath = prefs.getBoolSetting("show_full_account_path",true);
      config.put("fullpath", fullPath);
    }

    // set the grouping type
    {
      AggregateTxnSearch.GroupingType combineGrouping = configPanel.getGroupingType();
      // The grouping is stored by its integer value.
      config.put("combine", combineGrouping.intValue());
    }

    // set account criteria
    if (configPanel.hasAccountCriterion()) {
      Account selectedAcct = configPanel.getAccount();
      // The account is stored as its account number in string form.
      config.put("accounts",String.valueOf(selectedAcct.getAccountNum()));
    }

    // set amount criteria
    if (configPanel.hasAmountCriterion()) {
      double min = configPanel.getMinimumAmount();
      double max = configPanel.getMaximumAmount();
      // SearchReport encodes the minimum and maximum into one value.
      config.put("amount", SearchReport.getAmountValues(min, max));
    }

      // The same panel call used for searching writes the description criterion into the config
      // instead.
      configPanel.addDescriptionCriterion(null,config);

    // set date criteria
    if (configPanel.hasDateCriterion()) {
        SearchReport.storeDateRangeToParameters(configPanel, config);
    }

    // set check number criteria
    if (configPanel.hasCheckNumCriterion()) {
      config.put("cknum", configPanel.getCheckNum());
    }

    // set memo criteria
    if (configPanel.hasMemoCriterion()) {
      config.put("memo", configPanel.getMemo());
    }

    // set action criteria
    if (configPanel.hasActionsCriterion()) {
      List<InvestTxnType> actionTypes = configPanel.getActions();
      // Investment actions are stored as a list of their ID strings.
      config.put("actions", actionTypes.stream().map(InvestTxnType::getIDString).toList());
    }

    // set cleared criteria
    if (configPanel.hasClearedCriterion()) {
      config.put("cleared", SearchReport.getClearedValue(configPanel.getClearedCleared(),
                                         configPanel.getClearedReconciling(),
                                         configPanel.getClearedUncleared()));
    }


    // Tags are written as tags2 with their logic key, and any tags entry is removed so the tag
    // criteria stand in those two keys alone.
    if (configPanel.hasTagsCriterion()) {
        config.put("tags2", configPanel.getTags());
        config.put("taglogic", configPanel.getTagLogic().getConfigKey());
        config.remove("tags");
    }

    // set categories criteria
    if (configPanel.hasCategoriesCriterion()) {
      config.put("categories", configPanel.getCategoriesString());
    }

    // generate report

    ReportSpec report = new ReportSpec(getBook(), mdGUI.strings().report_search, ReportSpec.ReportGenerator.SEARCH_T);
    // The collected parameters drive a search-type report over the same book.
    report.setReportParameters(config);
    mdGUI.showReport(report);

  }


  /**
   * Releases the panel and the register, if one was built, and drops the book reference.
   */
  public void goneAway() {
    configPanel.goneAway();
    if(txnRegister!=null) {
      txnRegister.goneAway();
    }
    this.book = null;
  }

  /**
   * Opens the parent transaction of the first selected row; nothing happens with no register or no
   * selection.
   */
  public void showSelectedTxn() {
    if (txnRegister == null) return;
    AbstractTxn[] txns = txnRegister.getSelectedTxns();
    if (txns == null || txns.length == 0) return;
    mdGUI.showTxn(txns[0].getParentTxn());
  }

  /**
   * Register action events also arrive here, because the window registers itself as the register's
   * listener.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == reportButton) {
      generateReport();
    } else if (src == searchButton) {
      updateSearch();
    } else if (src == txnRegister) {
      showSelectedTxn();
    }

  }
}

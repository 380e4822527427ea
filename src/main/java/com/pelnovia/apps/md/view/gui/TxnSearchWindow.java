/*
 * Builds a transaction search window: a config panel supplies the criteria, a read-only register
 * lists the matching transactions, and a label shows their total. The search button runs
 * updateSearch, which turns each criterion the panel has enabled into a TxnSearch, combines them
 * in an AggregateTxnSearch and passes that to setSearch. The first setSearch call creates the
 * register and its result model; later calls only swap the search on that model. The report button
 * encodes the same criteria as report parameters and opens a report URL. actionPerformed routes
 * button and register events, and goneAway releases the config panel and the register.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Provides a window containing search criteria, results and options for
 * saving and printing the results.
 */
public class TxnSearchWindow
  extends SecondaryFrame
  implements ActionListener
{
  /**
   * Stays null until the first search; setSearch and generateReport treat null as meaning no
   * search has been run yet.
   */
  private TxnRegister txnRegister = null;
  /**
   * Created together with txnRegister and reused for every later search.
   */
  private SearchRegTxnListModel resultSet = null;
  private RootAccount rootAccount;
  private JButton reportButton;
  private JButton searchButton;
  private TxnSearchConfigPanel configPanel;
  private JLabel totalLabel;
  private JPanel searchPanel;
  /**
   * Decimal separator, read once from prefs here and used to format the total.
   */
  private char dec;

  /**
   * Constructor that builds up the panel, but does not display it until
   * it's pack()'ed.
   * @param mdGUI  PelnoviaGUI object for looking up shared UI resources
   */
  public TxnSearchWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getStr("find_txn"));
    rootAccount = mdGUI.getMain().getCurrentAccount();
    dec = prefs.getDecimalChar();

    JPanel p = new JPanel(new GridBagLayout());
    searchPanel = new JPanel(new GridBagLayout());
    totalLabel = new JLabel(" ", SwingConstants.CENTER);
    reportButton = new JButton(mdGUI.getStr("gen_report"));
    // Stays disabled until the first search creates the register, so no report is built before
    // results exist.
    reportButton.setEnabled(false);
    
    searchButton = new JButton(mdGUI.getStr("srch"));
    
    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(reportButton, GridC.getc(0,0));
    // Column 1 is empty; the label's weight of 1 takes the spare width, which keeps the report
    // button at the left and the search button at the right.
    bp.add(totalLabel, GridC.getc(2,0).wx(1).fillx());
    bp.add(searchButton, GridC.getc(3, 0));

    configPanel = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(),
                                           true, true);
    p.add(configPanel, GridC.getc(0,0).fillboth().insets(10,10,10,10));
    p.add(bp, GridC.getc(0,1).fillboth().insets(0,10,10,10));
    // Takes all spare space in the window but holds nothing until setSearch adds the register.
    p.add(searchPanel, GridC.getc(0,2).wxy(1,1).fillboth());

    getContentPane().add(p);

    reportButton.addActionListener(this);
    searchButton.addActionListener(this);

    // Pressing Enter in the window runs a search.
    getRootPane().setDefaultButton(searchButton);

    AwtUtil.setupWindow(this, null);
  }

  /** @return the name of this window */
  public String getWindowName() {
    return mdGUI.getStr("find_txn");
  }

  /**
   * Update the search panel with new search results
   */
  private void updateSearch() {
    AggregateTxnSearch search = new AggregateTxnSearch();
    search.setGrouping(configPanel.getGroupingType());

    final Account selectedAcct = configPanel.getAccount();
    // Only ParentTxn objects can pass: the transaction must be a transfer to the selected account
    // or belong to that account, so split transactions never match this criterion on their own.
    if(configPanel.hasAccountCriterion()) {
      search.addCriteria(new TxnSearch() {
          public boolean matches(Txn txn) {
            boolean result =
              txn instanceof ParentTxn
              && (txn.isTransferTo(selectedAcct)
                  || txn.getAccount().equals(selectedAcct));
            return result;
          }
          public boolean matchesAll() {
            return false;
          }
        });
    }
    if(configPanel.hasAmountCriterion()) {
      search.addCriteria(new TxnAmountSearch(configPanel.getMinimumAmount(),
                                             configPanel.getMaximumAmount()));
    }
    if(configPanel.hasDescriptionCriterion()) {
      // field 1: description
      search.addCriteria(new GenericTxnSearch(1,
                                              configPanel.getDescription()));
    }
    if(configPanel.hasDateCriterion()) {
      search.addCriteria(new TxnDateSearch(configPanel.getMinimumDate(),
                                           configPanel.getMaximumDate(),
                                           configPanel.getTaxDateOnly()));
    }
    if(configPanel.hasCheckNumCriterion()) {
      // field 0: check number
      search.addCriteria(new GenericTxnSearch(0,
                                              configPanel.getCheckNum()));
    }
    if(configPanel.hasMemoCriterion()) {
      // field 3: memo
      search.addCriteria(new GenericTxnSearch(3,
        configPanel.getMemo()));
    }
    if(configPanel.hasClearedCriterion()) {
      search.addCriteria(
        new TxnClearedSearch(configPanel.getClearedCleared(),
                             configPanel.getClearedReconciling(),
                             configPanel.getClearedUncleared()));
    }
    if (configPanel.hasTagsCriterion()) {
      search.addCriteria(
          new TxnTagsSearch(configPanel.getTags(), configPanel.getTagLogic()));
    }
    // If the panel reports no criteria, the aggregate is passed on with none added.
    setSearch(search);
  }
  
  /**
   * Synchronized so the lazy creation of txnRegister and resultSet cannot run twice at once.
   */
  private synchronized void setSearch(TxnSearch search) {
    if(txnRegister == null) {
      boolean twoLines =
        prefs.getBoolSetting("gui.two_line_transactions", false);
      TxnRegisterType txnRegisterType = new TxnRegisterType(mdGUI) {
          public boolean isEditable() {
            return false;
          }
          public int getNumColumns() {
            // Results are shown with one column fewer than the default register type, and
            // isEditable above returns false.
            return super.getNumColumns()-1;
          }
        };
      txnRegister = new TxnRegister(mdGUI, rootAccount, txnRegisterType);
      txnRegister.setSingleLineMode(!twoLines);
      txnRegister.addActionListener(this);
      resultSet = new SearchRegTxnListModel(rootAccount, search, 0, true);
      txnRegister.setTxnModel(resultSet);
      // The total is computed after the model is attached, so it reflects the first search's
      // results.
      totalLabel.setText(getResultValue(resultSet));
      
      // Any exception from pack is ignored, and sizing below still uses whatever size the frame
      // has.
      try { pack(); } catch(Exception e) {}
      Dimension sz = getSize(); 
      Dimension prefSz = getPreferredSize();
      
      // override preferred size...
      setSize(Math.max(sz.width, prefSz.width), Math.max(sz.height, prefSz.height + 300));
      reportButton.setEnabled(true);
      searchPanel.add(txnRegister, GridC.getc(0,0).wxy(1,1).fillboth());
      searchPanel.validate();
      searchPanel.repaint();
    }
    else {
      // Reuses the existing model and register, so layout and size are left unchanged on later
      // searches.
      resultSet.setSearch(search);
      totalLabel.setText(getResultValue(resultSet));
      txnRegister.repaint();
    }
  }

  /** Generate summary value for the search results */
  private String getResultValue(SearchRegTxnListModel model) {
    // Sums getValue over every transaction in the model into a long, in the currency's raw units.
    long total = 0;
    CurrencyType curr = null;

    for(AbstractTxn txn: model) {
      CurrencyType tmpCurr = txn.getAccount().getCurrencyType();
      if(curr == null) {
        curr = tmpCurr;
      }
      else if(tmpCurr != curr) {
        // there are multiple currencies involved. no use reporting total.
        return "";
      }
      total += txn.getValue();
    }
    // With no results there is no currency to format with, so a bare 0 is shown.
    if(curr == null) {
      return UiUtil.getLabelText(mdGUI, "total") + "0 ";
    }
    return 
      UiUtil.getLabelText(mdGUI, "total") + curr.formatFancy(total, dec) + " ";
  }

  /**
   * Generate a report based upon current set of search results
   * and selected preferences
   */
  private void generateReport() {
    // The null check is made on this local reference.
    TxnRegister printRegister = txnRegister;
    if(printRegister == null) {
      mdGUI.beep();
      return;
    }
    
    StreamTable config = new StreamTable();
    boolean twoLines = !printRegister.getSingleLineMode();
    config.put("twolines", twoLines);
    boolean showSplits = false;
    config.put("show_splits", false);
    boolean fullPath = prefs.getBoolSetting("show_full_account_path", true);
    config.put("fullpath", fullPath);

    // The report parameters mirror the criteria in updateSearch, keyed by short names such as
    // desc, cknum and memo.
    byte combineGrouping = configPanel.getGroupingType();
    config.put("combine", combineGrouping);
    if(configPanel.hasAccountCriterion()) {
      Account selectedAcct = configPanel.getAccount();
      // The account is passed by its account number rather than by object.
      config.put("accounts",
                 String.valueOf(selectedAcct.getAccountNum()));
    }
    if(configPanel.hasAmountCriterion()) {
      double min = configPanel.getMinimumAmount();
      double max = configPanel.getMaximumAmount();
      config.put("amount", SearchReport.getAmountValues(min, max));
    }
    if(configPanel.hasDescriptionCriterion()) {
      config.put("desc", configPanel.getDescription());
    }
    if(configPanel.hasDateCriterion()) {
      SearchReport.storeDateRangeToParameters(configPanel, config);
    }
    if(configPanel.hasCheckNumCriterion()) {
      config.put("cknum", configPanel.getCheckNum());
    }
    if(configPanel.hasMemoCriterion()) {
      config.put("memo", configPanel.getMemo());
    }
    if(configPanel.hasClearedCriterion()) {
      config.put("cleared",
                 SearchReport.getClearedValue(configPanel.getClearedCleared(),
                                     configPanel.getClearedReconciling(),
                                     configPanel.getClearedUncleared()));
    }
    if (configPanel.hasTagsCriterion()) {
      config.put("tags", SearchReport.getTagsValue(configPanel.getTags(),
          configPanel.getTagLogic()));
    }
    String title = mdGUI.getStr("report_search");
    // The action string has the form showreport:<report class name>; URLUtil merges it with the
    // config table into a full URL.
    StringBuffer sb = new StringBuffer("showreport");
    sb.append(':');
    sb.append(SearchReport.class.getName());
    String fullURL = URLUtil.getPelnoviaURL(sb.toString(), config);

    // Keeps the URL from the showreport action onward, dropping whatever prefix precedes it.
    String reportURI = fullURL.substring(URLUtil.getURLStartIndex(fullURL,
                                                        "showreport"));
    
    mdGUI.showReport(title, null, reportURI);
  }

  /** Handle search termination */
  public void goneAway() {
    configPanel.goneAway();
    if(txnRegister != null) {
      txnRegister.goneAway();
    }
  }

  /**
   * Display the selected transaction.  Only the first selected transaction
   * is displayed.
   */
  public void showSelectedTxn() {
    if(txnRegister == null) {
      return;
    }
    // Null or an empty selection leaves the window unchanged.
    AbstractTxn txns[] = txnRegister.getSelectedTxns();
    if(txns == null || txns.length <= 0) {
      return;
    }

    // display the first selected transaction
    mdGUI.showTxn(txns[0]);
  }

  /** Handle ActionEvents ! */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // Events are dispatched by comparing the source's identity with the two buttons and the
    // register.
    if(src == reportButton) {
      generateReport();
    }
    else if(src == searchButton) {
      updateSearch();
    }
    else if(src == txnRegister) {
      showSelectedTxn();
    }
  }
}

/*
 * Builds a non-modal dialog that lists graph and report generators, each created from a fixed
 * class-name list, beside a card panel holding each generator's settings. `currentGenerator` is
 * the shared state: the list selection sets it through `reportSelected`, and the landscape check
 * box, Reset and Go all act on it. Go asks that generator to generate its output and opens either
 * a graph window or a report window for the result. The constructor registers the dialog as a
 * listener on the root account, and `goneAway` removes it and lets every non-null generator
 * release its own resources.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.MemorizedGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GraphReportWindow extends SecondaryDialog implements ActionListener, AccountListener {
  /**
   * Class names resolved one by one in the constructor, and their order is the order of the list.
   * The first entry is selected when the dialog opens.
   */
  private static String generatorNames[] = { "com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.MemorizedGraph",
                                             "com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph",
                                             "com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.BudgetReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.TxnReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.SearchReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.TransferReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport",
                                             "com.pelnovia.apps.md.view.gui.reporttool.VATReport"
                                       };
  /**
   * Parallel to `generatorNames`, with the same index for each class. An entry can be null, which
   * the settings setup and `goneAway` loops skip.
   */
  private GraphReportGenerator[] generators;
  private JList reportList;
  private CardLayout settingsCard;
  private JPanel settingsPanel;
  private JButton resetButton, goButton;
  private JCheckBox _orientationBox;

  /**
   * The generator whose settings card is showing. It stays set to the last valid choice even when
   * the list briefly has no selection.
   */
  private GraphReportGenerator currentGenerator = null;

  private RootAccount rootAccount;
  
  public GraphReportWindow(RootAccount rootAccount, PelnoviaGUI anMDGUI, Frame parent) {
    super(anMDGUI, parent, anMDGUI.getStr("report_win_title"), false);

    this.rootAccount = rootAccount;
    rootAccount.addAccountListener(this);

    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

    // Each entry comes from `GraphReportGenerator.getGenerator`, passing that entry's class name,
    // the root account and the GUI.
    generators = new GraphReportGenerator[ generatorNames.length ];
    for(int i=0; i<generators.length; i++) {
      generators[i] = GraphReportGenerator.getGenerator(generatorNames[i], rootAccount, mdGUI);
    }

    resetButton = new JButton(mdGUI.getStr("reset"));
    resetButton.addActionListener(this);

    goButton = new JButton(mdGUI.getStr("gen_graph_report"));
    goButton.addActionListener(this);

    _orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), false);

    _orientationBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        // The landscape setting only applies to report generators, so graph generators ignore
        // changes to the box.
        if( !(currentGenerator instanceof ReportGenerator) ) {
          return;
        }
        ReportGenerator reportGenerator = (ReportGenerator) currentGenerator;
        // The check box fires this both for user clicks and for the `setSelected` call in
        // `reportSelected`. Either way, the generator's landscape flag follows the box.
        boolean isLandscape = event.getStateChange() == ItemEvent.SELECTED;
        reportGenerator.setLandscape(isLandscape);
      }
    });

    // The list holds the generator objects themselves, so `getSelectedValue` in `reportSelected`
    // returns a generator directly.
    reportList = new JList<>(generators);
    reportList.setCellRenderer(new GRListRenderer());
    reportList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    reportList.setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("List.border"),
                   BorderFactory.createEmptyBorder(0, 3, 0, 3)));
    settingsCard = new CardLayout(0, 0);
    settingsPanel = new JPanel(settingsCard);
    // One empty settings table is shared by every generator before its config panel is taken.
    StreamTable blankSettings = new StreamTable();
    for(GraphReportGenerator generator : generators) {
      if (generator != null) {
        generator.setParameters(blankSettings);
        // The card is keyed by the generator's class name, the same key `reportSelected` later
        // passes to `settingsCard.show`.
        settingsPanel.add(generator.getConfigPanel(), generator.getClassName());
      }
    }

    settingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    JScrollPane listPane = new JScrollPane(reportList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    p.add(listPane, BorderLayout.WEST);

    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(settingsPanel, BorderLayout.CENTER);

    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;

    bp.add(resetButton, GridC.getc(x++, 0).insets(0, 6, 0, 0));
    bp.add(_orientationBox, GridC.getc(x++, 0).insets(0, 6, 0, 0));
    bp.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1).fillx());
    bp.add(goButton, GridC.getc(x++, 0).insets(0, 6, 0, 0));

    rightPanel.add(bp, BorderLayout.SOUTH);
    p.add(rightPanel, BorderLayout.CENTER);

    getContentPane().add(p);

    // The dialog's size and location are remembered under these two keys. The given 870 by 576
    // size is the fallback when nothing is stored.
    setRememberSizeLocationKeys("gui.graph_rep_sel_size", "gui.graph_rep_sel_location", new Dimension(870, 576));

    // The first generator is selected and its card shown by a direct call here. The list selection
    // listener is added only afterwards, so this initial selection is handled once, not twice.
    reportList.setSelectedIndex(0);
    reportSelected();

    // listen for the list being changed - cant do this as an ActionListener since it is a JList
    reportList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // While a selection is still adjusting, the event is skipped, so intermediate changes
        // don't each switch cards and titles.
        if (e.getValueIsAdjusting())
          return;
        reportSelected();
      }
    });
  }

  public String getWindowName() {
    return mdGUI.getStr("report_win_title");
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if (src==goButton) {
      // if this report is triggered by a memorized report, then the MemorizedReport or MemorizedGraph provide the name
      String memorizedName;
      // Memorized graphs and memorized reports expose the name of the chosen saved item. Every
      // other generator yields null.
      if(currentGenerator instanceof MemorizedGraph) {
        memorizedName = ((MemorizedGraph)currentGenerator).getSelectedItemName();
      } else if(currentGenerator instanceof MemorizedReport) {
        memorizedName = ((MemorizedReport)currentGenerator).getSelectedItemName();
      } else {
        memorizedName = null;
      }
      build(memorizedName);
    }
    else if (src==resetButton) {
      // Reset passes null instead of an empty table to the current generator. The panel is then
      // revalidated so the card can lay out its changed contents.
      currentGenerator.setParameters(null);
      settingsPanel.validate();
    }
  }

  /**
   * Stops account notifications and lets each non-null generator release what it holds. Generators
   * are not rebuilt afterwards, so the dialog should not be used again after this call.
   */
  public void goneAway() {
    rootAccount.removeAccountListener(this);
    for(GraphReportGenerator generator : generators) {
      if (generator != null) {
        generator.goneAway();
      }
    }
  }

  /**
   * Syncs the shown card, the window title and the landscape check box with the list selection.
   */
  private void reportSelected() {
    GraphReportGenerator gen = (GraphReportGenerator) reportList.getSelectedValue();
    // If the list has no selection, the previous generator is reselected in the list, so a card is
    // always shown once one was picked.
    if (gen==null) {
      gen = currentGenerator;
      reportList.setSelectedValue(gen, false);
    }
    if (gen!=null) {
      currentGenerator = gen;
      settingsCard.show(settingsPanel, gen.getClassName());
      // The title is the localized "report" label text followed by the generator's name.
      setTitle(UiUtil.getLabelText(mdGUI, "report") + gen.getName());
    }

    // Only non-memorized report generators show the orientation box. Graphs and memorized reports
    // hide it.
    boolean orientationVisible = currentGenerator instanceof ReportGenerator && !(currentGenerator instanceof MemorizedReport);
    _orientationBox.setVisible(orientationVisible);
    if( orientationVisible ) {
      // The box is reset to this generator's default orientation. If that changes the box's state,
      // the item listener pushes the value into the generator.
      _orientationBox.setSelected(((ReportGenerator)currentGenerator).getDefaultLandscape());
    }
  }

  private GraphReportGenerator getSelectedGenerator() {
    return this.currentGenerator;
  }

  /**
   * Keeps the default list cell text and colours, but replaces the icon with a graph or report
   * icon based on `isGraph`.
   */
  private class GRListRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, 
      boolean isSelected, boolean cellHasFocus) 
    {
      Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      GraphReportGenerator gen = (GraphReportGenerator)value;
      
      setIcon(mdGUI.getImages().getIcon(gen.isGraph() ? 
        "/com/pelnovia/apps/md/view/gui/icons/sidebar/graph.png" :
        "/com/pelnovia/apps/md/view/gui/icons/sidebar/report.png"));
      return c;
    }
  }

  /**
   * Generates output from the current generator and opens a matching viewer window owned by this
   * dialog's parent frame. `memorizedName` is passed on to that window, and is null for
   * non-memorized generators.
   */
  private void build(String memorizedName) {
    GraphReportGenerator generator = getSelectedGenerator();
    if (generator==null) {
      return;
    }
    Object grObj = generator.generate();
    // A null result from `generate` means there is nothing to show, so no window opens.
    if(grObj == null) {
      return;
    }
    // The kind of window is chosen by the type of the generated object, not by the kind of
    // generator. A `GraphSet` goes to a graph window; a `Report` goes to a report window.
    if (grObj instanceof GraphSet) {
      ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, (Frame)getParent(), memorizedName);
      graphWin.setGraph((GraphSet)grObj);
      graphWin.setVisible(true);
    }
    else if (grObj instanceof Report) {
      // The report window also receives the generator itself, cast to `ReportGenerator`.
      ReportGenerator reportGenerator = (ReportGenerator) generator;
      ShowReportWindow reportWin = new ShowReportWindow(mdGUI, (Frame)getParent(), reportGenerator, (Report)grObj, memorizedName);
      reportWin.setVisible(true);
      reportWin.requestFocusInWindow();
    }
  }

  /**
   * Balance changes, deletions and additions are ignored. Only `accountModified` does anything,
   * calling `getConfigPanel` on every generator and discarding the returned panels.
   */
  public void accountBalanceChanged(Account account) {}
  public void accountModified(Account account) {
    for(GraphReportGenerator generator : generators) {
      generator.getConfigPanel();
    }
  }
  public void accountDeleted(Account parentAccount, Account deletedAccount) {}
  public void accountAdded(Account parentAccount, Account newAccount) {}

}

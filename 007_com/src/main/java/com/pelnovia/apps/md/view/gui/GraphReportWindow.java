/*
 * Builds a dialog that lists every available graph and text report generator on the left and shows
 * the selected generator's settings panel on the right through a card layout. The constructor
 * creates the generators from the report specs, adds two memorized-report entries and sorts them,
 * then registers one card per generator. Selecting a list row swaps the card, retitles the window
 * and shows the landscape box for text reports only. The Go button asks the selected generator to
 * build a result and opens a graph or report window for it. The book and currency listeners added
 * at the end of the constructor are removed in goneAway, which also forwards goneAway to each
 * generator.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.view.gui.graphtool.GraphGenerator;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.Report2;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.Nullable;

/**
 * Window to contain all of the user options for building a Report and/or a
 * Graph.
 */
public class GraphReportWindow
        extends SecondaryDialog
        implements AccountListener, CurrencyListener {

  /**
   * list of options to display in list
   */
  private final ArrayList<GraphReportGenerator> generators;
  /**
   * Holds the same generator objects as the generators list, in the same sorted order, since it is
   * built from that list after sorting.
   */
  private final JList<GraphReportGenerator> reportList;
  private final CardLayout settingsCard;
  private final JPanel settingsPanel;
  private final JCheckBox orientationBox;
  /**
   * Kept so goneAway can remove the account and currency listeners registered on this same book.
   */
  private final AccountBook book;

  public GraphReportWindow(AccountBook book, PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.strings().report_win_title,
            false);
    this.generators = new ArrayList<>();
    this.book = book;
    JPanel p = new JPanel(new GridBagLayout());

    // Only report kinds for which GraphGenerator returns a generator are listed; a null result
    // skips that kind.
    for (ReportSpec.ReportGenerator repgen : ReportSpec.ReportGenerator.getEntries()) {
      ReportSpec reportInfo = new ReportSpec(book, null, repgen);
      GraphReportGenerator reportGen =
              GraphGenerator.getGenerator(reportInfo, this.mdGUI);
      if (reportGen != null) {
        // Built-in specs take their display name from the resources, while memorized specs take
        // the name the generator reports.
        if (!reportInfo.isMemorized()) {
          reportInfo.setName(this.mdGUI.getResources().getString(reportInfo));
        } else {
          reportInfo.setName(reportGen.getName());
        }
        this.generators.add(reportGen);
      }
    }
    // One memorized-report entry is added per output type, so the list holds separate saved-graph
    // and saved-report items.
    this.generators.add(new MemorizedReport(this.mdGUI, book, ReportSpec.Type.GRAPH));
    this.generators.add(new MemorizedReport(this.mdGUI, book, ReportSpec.Type.TEXT));
    // Orders entries by type in reverse of the type's natural order, then puts memorized entries
    // before other generators of the same type, then sorts by name ignoring case.
    this.generators.sort((o1, o2) -> {
      int typeCmp = o1.getType().compareTo(o2.getType());
      if (typeCmp != 0) {
        return typeCmp * -1; // reverse the type order
      }

      boolean o1isMemorizedItem = (o1 instanceof MemorizedReport);
      boolean o2isMemorizedItem = (o2 instanceof MemorizedReport);
      if (o1isMemorizedItem && !o2isMemorizedItem) {
        return -1;
      }
      if (o2isMemorizedItem && !o1isMemorizedItem) {
        return 1;
      }

      return o1.getName().compareToIgnoreCase(o2.getName());
    });

    GRListRenderer cellRenderer = new GRListRenderer();
    cellRenderer.setBackground(this.mdGUI.getColors().listBackground);
    this.reportList = new JList<>(this.generators.
            toArray(
                    new GraphReportGenerator[0]));
    this.reportList.setBackground(this.mdGUI.getColors().listBackground);
    this.reportList.setCellRenderer(cellRenderer);
    this.reportList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.settingsCard = new CardLayout(0, 0);
    this.settingsPanel = new JPanel(this.settingsCard);
    // Reset clears the selected generator's parameters by passing null, then revalidates the
    // settings panel so the card reflects the cleared state.
    JButton resetButton = new JButton(MDAction.make(this.mdGUI.strings().reset).
            callback(e -> {
              GraphReportGenerator currentGenerator =
                      getSelectedGenerator();
              if (currentGenerator != null) {
                currentGenerator.setParameters(null);
              }
              this.settingsPanel.validate();
            }));
    JButton goButton = new JButton(MDAction.make(this.mdGUI.strings().gen_graph_report).
            callback(e -> build()));
    this.orientationBox = new JCheckBox(this.mdGUI.strings().report_landscape, false);
    // Landscape changes reach only generators that are ReportGenerator instances; for graph
    // generators the box is hidden and the event is ignored.
    this.orientationBox.addItemListener(event -> {
      GraphReportGenerator selectedGenerator = getSelectedGenerator();
      if(selectedGenerator instanceof ReportGenerator reportGen) {
        boolean isLandscape = event.getStateChange() == ItemEvent.SELECTED;
        reportGen.setLandscape(isLandscape);
      }
    });
    // Each generator's config panel is added once as a card, keyed by the name that reportSelected
    // later uses to show it.
    for (GraphReportGenerator generator : this.generators) {
      if (generator != null) {
        this.settingsPanel.add(generator.getConfigPanel(),
                getCardNameForGenerator(generator));
      }
    }

    this.settingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

    JScrollPane listPane = new JScrollPane(this.reportList,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    p.add(listPane, GridC.getc(0, 0).wy(1).fillboth());
    // The strut shares the list's grid cell, which keeps the list column at least 240 pixels wide.
    p.add(Box.createHorizontalStrut(240), GridC.getc(0, 0));

    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(this.settingsPanel, "Center");
    rightPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

    JPanel bp = new JPanel(new GridBagLayout());
    int x = 0;
    bp.add(resetButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
    bp.add(this.orientationBox,GridC.getc(x++, 0).insets(0, 8, 0, 0));
    bp.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1).fillx());
    bp.add(goButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
    rightPanel.add(bp, "South");
    p.add(rightPanel, GridC.getc(1, 0).wxy(1, 1).fillboth());

    getContentPane().add(p);
    setRememberSizeLocationKeys("gui.graph_rep_sel_size",
            "gui.graph_rep_sel_location", new Dimension(870, 576));
    // The first row is selected and shown by a direct call before the listener is attached, so
    // this initial selection is handled once.
    this.reportList.setSelectedIndex(0);
    reportSelected();
    this.reportList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events fired while a selection is still changing, so the card and
        // title update once per final choice.
        if (e.getValueIsAdjusting()) {
          return;
        }
        reportSelected();
      }
    });

    // Registration here is paired with the removals in goneAway; a dialog closed without goneAway
    // stays registered with the book.
    book.addAccountListener(this);
    book.getCurrencies().addCurrencyListener(this);
  }

  /**
   * {@inheritDoc}
   */
  public String getWindowName() {
    return this.mdGUI.strings().report_win_title;
  }


  /**
   * {@inheritDoc}
   */
  public void goneAway() {
    // Undoes the constructor's listener registrations, then lets each generator release its own
    // resources.
    this.book.removeAccountListener(this);
    this.book.getCurrencies().removeCurrencyListener(this);
    for (GraphReportGenerator generator : this.generators) {
      if (generator != null) {
        generator.goneAway();
      }
    }
  }

  private void reportSelected() {
    GraphReportGenerator gen = getSelectedGenerator();
    if (gen == null) {
      this.reportList.setSelectedValue(gen, false);
    }
    boolean showOrientationBox = false;
    if (gen != null) {
      // The card name must match the one used when the panel was added, or the card layout shows
      // nothing new.
      this.settingsCard.show(this.settingsPanel, getCardNameForGenerator(gen));
      setTitle(
              UiUtil.getLabelText(mdGUI, "report") + gen.getName());
      setTitle(StringUtilsKt.getLabelify(
              gen.getType() == ReportSpec.Type.GRAPH ? strings.graph : strings.report) + gen.getName());

      // For text reports the box is reset to the generator's default orientation; because
      // setSelected fires the item listener when the state changes, this also pushes that default
      // back into the generator.
      if(gen.getType() == ReportSpec.Type.TEXT &&
              gen instanceof ReportGenerator reportGen) {
        showOrientationBox = true;
        this.orientationBox.setSelected(reportGen.getDefaultLandscape());
      }
    }
    this.orientationBox.setVisible(showOrientationBox);
  }

  /**
   * Combines class name and type, so the two memorized-report entries, which share a class, still
   * get distinct card names.
   */
  private static String getCardNameForGenerator(GraphReportGenerator gen) {
    return gen.getClassName() + "::" + gen.getType().asString();
  }

  private GraphReportGenerator getSelectedGenerator() {
    return this.reportList.getSelectedValue();
  }

  private void build() {
    Object grObj = null;
    GraphReportGenerator generator = getSelectedGenerator();
    if (generator != null) {
      try {
        // Any exception from buildIt is shown to the user and logged, and no window opens.
        grObj = generator.buildIt();
      } catch (Exception e) {
        this.mdGUI.showErrorMessage(getParent(), this.mdGUI.strings().gen_report_error, e);
        AppDebug.ALL.log(this.mdGUI.strings().gen_report_error
                + " '" + generator.getName() + "'", e);
        AppDebug.ALL.log(e);
        return;
      }
    }

    // Covers both an empty selection and a generator that built nothing; the message text is
    // chosen by GraphReportUtil from the generator, which may be null.
    if ((generator == null) || (grObj == null)) {
      this.mdGUI.showErrorMessage(
              GraphReportUtil.nullResultMessage(this.mdGUI, generator));

      return;
    }

    // A GraphSet opens a graph window; an older Report is converted to Report2 first; a Report2 is
    // used as is; any other result type opens nothing.
    if (grObj instanceof GraphSet) {
      GraphSet graphSet = (GraphSet) grObj;
      ShowGraphWindow graphWin = new ShowGraphWindow(this.mdGUI,
              (Frame) getParent(), generator.getInfo());
      graphWin.setGraph(graphSet);
      graphWin.setVisible(true);
    } else {
      Report2 report = null;
      if (grObj instanceof Report) {
        Report oldReport = (Report) grObj;
        report = oldReport.convertToNewReport();
      } else if (grObj instanceof Report2) {
        report = (Report2) grObj;
      }

      if (report != null) {
        GraphReportGenerator reportGenerator = report.getGenerator();
        // The report's own generator supplies the window's spec when it has one, otherwise the
        // generator selected in the list does.
        if (reportGenerator == null) {
          reportGenerator = generator;
        }
        ShowReportWindow reportWin =
                new ShowReportWindow(this.mdGUI,
                        AwtUtil.getFrame(getParent()), reportGenerator.getInfo(),
                        report);
        reportWin.setVisible(true);
        reportWin.requestFocusInWindow();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void accountAdded(Account parentAccount, Account newAccount) {
  }

  /**
   * {@inheritDoc}
   */
  public void accountBalanceChanged(Account account) {
  }

  /**
   * {@inheritDoc}
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
  }

  /**
   * {@inheritDoc}
   */
  public void accountModified(Account account) {
    // Asks each generator for its config panel again; the panels already added as cards are not
    // replaced.
    for (GraphReportGenerator generator : this.generators) {
      generator.getConfigPanel();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void currencyTableModified(@Nullable CurrencyTable table) {
    for (GraphReportGenerator generator : this.generators) {
      generator.getConfigPanel();
    }
  }

  /**
   * Draws each generator with a fixed margin and a graph or report glyph tinted to match the row's
   * state.
   */
  private class GRListRenderer extends DefaultListCellRenderer {
    private final Border marginBorder;

    GRListRenderer() {
      // The same empty border instance is reused for the renderer and for every rendered cell.
      this.marginBorder = BorderFactory.createEmptyBorder(3, 6, 3, 6);
      try {
        setBorder(this.marginBorder);
      } catch (NullPointerException e) {
        AppDebug.ALL.log("Cannot install margin border: " + e, e);
      }
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
      Component c = super.getListCellRendererComponent(list, value, index,
              isSelected, cellHasFocus);
      GraphReportGenerator gen = (GraphReportGenerator) value;

      // DefaultListCellRenderer resets the border on each call, so the margin is reapplied every
      // time a cell is rendered.
      if (c instanceof JComponent) {
        try {
          ((JComponent) c).setBorder(this.marginBorder);
        } catch (NullPointerException e) {
          AppDebug.ALL.log("Cannot install margin border: " + e, e);
        }
      }

      boolean isGraph = gen.getType() == ReportSpec.Type.GRAPH;
      // Selected rows use a white glyph, and unselected rows use the graph or report tint, so the
      // icon stays visible against the selection highlight.
      Icon icon = GraphReportWindow.this.mdGUI.getImages().getIconWithColor(
              isGraph ? "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png" :
                      "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png",
              isSelected ? Color.white : isGraph ?
                      GraphReportWindow.this.mdGUI.getColors().graphIconTint :
                      GraphReportWindow.this.mdGUI.getColors().reportIconTint);

      setIcon(icon);
      return c;
    }
  }
}

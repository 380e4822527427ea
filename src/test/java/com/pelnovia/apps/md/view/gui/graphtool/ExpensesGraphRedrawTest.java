package com.pelnovia.apps.md.view.gui.graphtool;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import javax.swing.JCheckBox;

import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.UiUtil;

/**
 * The Expenses graph with "Show Top" off, where a category's amount includes its sub-categories':
 * drawn again with the same settings (Edit > OK, or a memorized graph opened twice), it shows the
 * same total.
 */
public class ExpensesGraphRedrawTest {

  @Test
  public void redrawnWithTheSameSettingsShowsTheSameTotal() throws Exception {
    PelnoviaGUI gui = start().getGUI();
    RootAccount root = gui.getCurrentAccount();
    Account checking = find(root, "Checking");
    Account utilities = find(root, "Utilities");
    onEdt(() -> {
      add(root, checking, utilities, "Utility Co", -5000);
      add(root, checking, find(utilities, "Electricity"), "Power Co", -2000);
      return null;
    });
    GraphSet[] drawn = onEdt(() -> {
      GraphReportGenerator graph = GraphReportGenerator.getGenerator("ExpensesGraph", root, gui);
      graph.setSuppressMessageDialogs(true);
      first(graph.getConfigPanel(), JCheckBox.class, UiUtil.getLabelText(gui, "graph_top_expenses...")).setSelected(false);
      return new GraphSet[] {(GraphSet) graph.generate(), (GraphSet) graph.generate()};
    });
    String first = drawn[0].getSubTitle();
    assertTrue(first, first.endsWith("$ 90.00"));     // Utilities:* (50 + 20) and Electricity 20
    assertEquals(first, drawn[1].getSubTitle());
  }
}

/*
 * Lists the graphs saved in the root account's memorized item manager and lets the user remove,
 * rename, edit or regenerate one. loadGraphs rebuilds the list model from the manager's
 * name-to-settings map, pairing each name with a URI taken from its settings. getConfigPanel
 * reloads that list on every call but builds the buttons only with the panel. Edit and generate
 * both parse the selected URI into a generator name and a parameter string, then hand them to
 * GraphReportGenerator to rebuild the graph. Every action returns early when nothing is selected.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MemorizedGraph extends GraphGenerator implements ActionListener {

   private JList listGraph = new JList();
   private DefaultListModel lmGraph = new DefaultListModel();

   private JButton removeButton;
   private JButton editButton;
   private JButton renameButton;

   public MemorizedGraph() {
   }

   @Override
   public String getName() {
      return mdGUI.getStr("memorized_graphs");
   }

   /**
    * List entry holding a memorized name and its graph URI; toString returns the name, so the
    * JList shows it.
    */
   private class TheGraph {
      String graphName;
      String graphURI;

      public TheGraph(String graphName, String graphURI) {
         this.graphName = graphName;
         this.graphURI = graphURI;
      }

      public String toString() {
         return graphName;
      }

      public String getName() {
         return graphName;
      }

      public String getURI() {
         return graphURI;
      }
   }



   /**
    * Matches the event source by identity against the button fields, so it only works after
    * getConfigPanel has created the buttons and registered this listener.
    */
   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == removeButton) {
         TheGraph tg = (TheGraph) listGraph.getSelectedValue();
         if (tg == null)
            return;

         rootAccount.getMemorizedItemManager().removeMemorizedGraph(tg.getName());
         loadGraphs();
         return;
      }

      if (src == renameButton) {
         editGraphName();
         return;
      }

      if (src == editButton) {
         editGraph();
      }

   }

   /**
    * The model is cleared first so repeated calls do not duplicate entries; entries follow the
    * map's key iteration order, with no sorting here.
    */
   private void loadGraphs() {
      lmGraph.removeAllElements();
      Map<String, StreamTable> graphs = rootAccount.getMemorizedItemManager().getMemorizedGraphs();
      for (String graphName : graphs.keySet()) {
         StreamTable grf = graphs.get(graphName);
         String uri = rootAccount.getMemorizedItemManager().getGraphURIFromSettings(grf);
         TheGraph tg = new TheGraph(graphName, uri);
         lmGraph.addElement(tg);
      }
   }

   protected synchronized JPanel getConfigPanel(boolean reset) {
      // The model is attached and reloaded before the cached-panel check, so even a reused panel
      // shows the manager's current graphs.
      listGraph.setModel(lmGraph);
      loadGraphs();
      if ((!reset) && (_configPanel != null))
         return _configPanel;

      setupConfigPanel(reset);
      removeButton = new JButton(mdGUI.getStr("remove"));
      removeButton.addActionListener(this);
      editButton = new JButton(mdGUI.getStr("edit"));
      editButton.addActionListener(this);
      renameButton = new JButton(mdGUI.getStr("rename..."));
      renameButton.addActionListener(this);
      _configPanel.add(new JScrollPane(listGraph), GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth().insets(10, 10, 10, 10).rowspan(4));
      _configPanel.add(editButton, GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
      _configPanel.add(renameButton, GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
      _configPanel.add(removeButton, GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
      _configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1.0f));
      return _configPanel;
   }

   /**
    * The settings argument is ignored; the call only makes sure the panel exists.
    */
   public void setParameters(StreamTable settings) {
      getConfigPanel();
   }

   public void editGraphName() {
      TheGraph graphInfo = (TheGraph) listGraph.getSelectedValue();
      if (graphInfo == null)
         return;
      // The stripped form of the name is shown in the prompt, compared with the reply and passed
      // to the manager as the old name.
      String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, graphInfo.getName());
      String newName = JOptionPane.showInputDialog(mdGUI.getStr("enter_graph_name") + ":\n\n  " + oldName + "\n", (Object) oldName);
      if (StringUtils.isBlank(newName))
         return;
      if (newName.equals(oldName))
         return;
      rootAccount.getMemorizedItemManager().changeMemorizedGraphName(oldName, newName);
      loadGraphs();
      // After the reload the entry whose name equals newName is reselected; if none matches,
      // nothing is selected here.
      for (int i = 0; i < lmGraph.getSize(); i++) {
         TheGraph graph = (TheGraph) lmGraph.elementAt(i);
         if (graph.getName().equals(newName)) {
            listGraph.setSelectedValue(graph, false);
            break;
         }
      }
   }

   public String getSelectedItemName() {
      TheGraph graphInfo = (TheGraph) listGraph.getSelectedValue();
      if (graphInfo == null)
         return null;
      return graphInfo.getName();
   }

   public void editGraph() {
      TheGraph graphInfo = (TheGraph) listGraph.getSelectedValue();
      GraphReportGenerator graphGen = getSelectedGraphGenerator(graphInfo);
      if (graphGen == null)
         return;

      BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, null, graphGen, graphInfo.getName(), null);
      win.setVisible(true);
   }

   /**
    * Trace: for a URI ending in "showgraph:abc?k=v", the first substring keeps
    * "showgraph:abc?k=v", the second keeps "abc?k=v", parIdx is 3, so name is "abc" and params is
    * "&k=v". Without '?', params is null. The URI must contain "showgraph", or substring(-1)
    * throws.
    */
   private GraphReportGenerator getSelectedGraphGenerator(TheGraph graphInfo) {
      if (graphInfo == null) {
         return null;
      }

      // parse graph URI into config table
      String url = graphInfo.getURI();
      // strip off class name
      url = url.substring(url.indexOf("showgraph"));
      url = url.substring(url.indexOf(":") + 1);
      // strip off parameters
      String name;
      String params;
      int parIdx = url.indexOf('?');
      if (parIdx < 0) {
         name = url;
         params = null;
      } else {
         name = url.substring(0, parIdx);
         params = "&" + url.substring(name.length() + 1);
      }

      // load values into generator
      GraphReportGenerator generator = GraphReportGenerator.getGenerator(name, rootAccount, mdGUI);
      // The leading "&" gives the first pair the same separator as the rest before
      // MDURLUtil.parseParams reads the string.
      generator.setParameters(MDURLUtil.parseParams(params));
      return generator;
   }

   /**
    * Parses the URI the same way as getSelectedGraphGenerator, but resolves the generator against
    * mdGUI.getCurrentAccount() instead of rootAccount, then returns that generator's result.
    */
   public Object generate() {
      // load settings from user preferences
      loadSettingsFromPreferences();

      TheGraph tg = (TheGraph) listGraph.getSelectedValue();
      if (tg == null)
         return null;

      // parse graph URI into config table
      String url = tg.getURI();
      url = url.substring(url.indexOf("showgraph"));
      url = url.substring(url.indexOf(":") + 1);
      // strip off parameters
      String graphName;
      String params;
      int parIdx = url.indexOf('?');
      if (parIdx < 0) {
         graphName = url;
         params = null;
      } else {
         graphName = url.substring(0, parIdx);
         params = "&" + url.substring(graphName.length() + 1);
      }

      // load values into generator
      GraphReportGenerator generator = GraphReportGenerator.getGenerator(graphName, mdGUI.getCurrentAccount(), mdGUI);
      generator.setParameters(MDURLUtil.parseParams(params));

      // actually generate the graph
      return generator.generate();
   }
}

package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GIFEncoder;
import com.pelnovia.awt.graph.GraphModel;
import com.pelnovia.awt.graph.JGraph;
import com.pelnovia.awt.graph.KeyPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.OutputStream;

import javax.swing.JPanel;

/**
 *  Component used to display a chart.
 */
public class GraphViewer extends JPanel implements MDPrintable {
  private GraphSet graphSet = null;
  private JGraph pieGraph = null;
  private JGraph mainGraph = null;
  private KeyPanel keyPanel = null;
  private PelnoviaGUI mdGUI;

  public GraphViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    setLayout(new GraphLayoutManager());
    setBackground(Color.white);
  }

  public GraphSet getGraphSet() { return graphSet; }

  /**
   *  Set the graph to show.
   */
  public void setGraph(GraphSet graphSet) {
    // Rebuilds all child components on every call, so nothing from the previous set survives. The
    // key lists the main model's data sets, falling back to the pie's. It appears only when the
    // set asks for one.
    this.graphSet = graphSet;
    removeAll();
    pieGraph = null;
    mainGraph = null;
    keyPanel = null;
    GraphModel keyModel = null;
    GraphModel mainModel = graphSet.getMainGraph();
    if (mainModel != null) {
      mainGraph = JGraph.constructGraph(mainModel);
      keyModel = mainModel;
    }
    GraphModel pieModel = graphSet.getPieGraph();
    if (pieModel != null) {
      pieGraph = JGraph.constructGraph(pieModel);
      if (keyModel==null)
        keyModel = pieModel;
    }
    if (keyModel != null) {
      if (graphSet.showKey()) {
        keyPanel = new KeyPanel();
        keyPanel.setDataSets(keyModel);
      }
    }
    // Add components
    if (mainGraph != null)
      add(mainGraph, AwtUtil.getConstraints(0, 1, 1f, 1f, 2, 1, true, true));
    if (keyPanel != null)
      add(keyPanel, AwtUtil.getConstraints(1, 0, 1f, 1f, 1, 1, true, true));
    if (pieGraph != null)
      add(pieGraph, AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, true));    
  }
  
  public void setThreeD(boolean toggleOn) {
    graphSet.setThreeD(toggleOn);
    if (pieGraph!=null) pieGraph.renderGraph();
    if (mainGraph!=null) mainGraph.renderGraph();
  }


  /**
   *  Draw the graph onto an image and save it to an output stream in GIF format,
   *  or throw an exception.
   */
  public void saveGraph(OutputStream out) throws Exception {
    Dimension sz = getSize();
    // renderGraphs receives 30 extra pixels of height, part of which goes to the title line.
    Image img = createImage(sz.width, sz.height+30);
    Graphics g = img.getGraphics();
    renderGraphs(g, sz.width, sz.height+30);
    GIFEncoder enc = new GIFEncoder(img);
    enc.Write(out);
  }

  public boolean usesWholePage() {
    return false;
  }

  /**
   * Landscape when there is no main graph, or when the main graph is shown alone.
   */
  public boolean isLandscape() {
    if (mainGraph==null)
      return true;
    if (keyPanel==null && pieGraph==null)
      return true;
    return false;
  }

  public String getTitle() {
    return graphSet.getTitle();
  }

  public boolean printPage(Graphics g, int pageZeroBased, double wd, double ht, int pixels) {
    renderGraphs(g, (int)wd, (int)ht);
    return false;
  }

  public String getSettingsKey() { return "graphs"; }

  private void renderGraphs(Graphics g, int wd, int ht) {
    try {
      try {
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        Font currentFont = g.getFont();
        String fontName = prefs.getSetting("print.font_name",
                                              currentFont.getName());
        int fontSize = prefs.getIntSetting("print.font_size", 10);
        g.setFont(new Font(fontName, Font.BOLD, fontSize+2));
      } catch (Exception e) {
        System.err.println((new StringBuffer("Warning: unable to set preferred font: ")).append(e).toString());
      }
      FontMetrics fm = g.getFontMetrics();
      int lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;
      int hdrHeight = lineHeight;
      g.setColor(Color.black);
      int currentX = 5;
      int currentY = lineHeight-fm.getMaxDescent();
      String title = String.valueOf(graphSet.getTitle());
      if (title != null && title.length() > 0) {
        g.drawString(title, currentX, currentY);
        currentX += fm.stringWidth(title) + 5;
      }
      // Draw the pie chart and the pie key if they exist
      int gh = ht-hdrHeight;
      if (pieGraph==null && keyPanel==null) {
        // Main graph only. Draw it and call it a day
        if (mainGraph != null) {
          mainGraph.drawGraph(g.create(0, hdrHeight, wd, gh), wd, gh, true);
        }
      }
      else if (mainGraph==null) {
        // Pie + key, display at half width and full height
        if (pieGraph != null && keyPanel != null) {
          // The pie gets a strip gh/2 wide and the key takes the remaining width.
          pieGraph.drawGraph(g.create(0, hdrHeight, gh/2, gh), gh/2, gh, true);
          keyPanel.drawKey(g.create(gh/2, hdrHeight, wd-(gh/2), gh), wd-(gh/2), gh, true);
        }
        else if (pieGraph != null) {
          pieGraph.drawGraph(g.create(0, hdrHeight, wd, gh), wd, gh, true);
        }
        else {
          keyPanel.drawKey(g.create(0, hdrHeight, wd, gh), wd, gh, true);
        }
      }
      else {
        // pie chart + key, half height plus the main graph, split remaining height
        pieGraph.drawGraph(g.create(0, hdrHeight, gh/2, gh/2), gh/2, gh/2, true);
        keyPanel.drawKey(g.create(gh/2, hdrHeight, wd-(gh/2), gh/2), wd-(gh/2), gh/2, true);
        mainGraph.drawGraph(g.create(0, (gh/2)+hdrHeight, wd, gh/2), wd, gh/2, true);
      }
    } catch (Exception e) {
      // Any drawing error is shown to the user rather than thrown, so saveGraph still encodes
      // whatever was drawn.
      mdGUI.showErrorMessage((new StringBuffer(String.valueOf(mdGUI.getStr("save_graph_err")))).append(e).toString());
    }
  }
  
  private class GraphLayoutManager implements LayoutManager {
    public void addLayoutComponent(String id, Component comp) {
    }
    public void layoutContainer(Container parent) {
      Dimension sz = parent.getSize();
      Insets insets = parent.getInsets();
      int wd = sz.width-(insets.left+insets.right);
      int ht = sz.height-(insets.top+insets.bottom);
      if (pieGraph==null && keyPanel==null) {
        // Main graph only. Draw it and call it a day
        if (mainGraph != null) {
          mainGraph.setBounds(insets.left, insets.top, wd, ht);
        }
      }
      else {
        int mainGraphHt = ht;
        if (mainGraph!=null) {
          // When a main graph is present, it takes the bottom half and the pie/key area the top
          // half.
          mainGraphHt = ht/2;
          mainGraph.setBounds(insets.left, insets.top+mainGraphHt, wd, mainGraphHt);
        }
        if (pieGraph==null) {
          // Key only, display at full width
          keyPanel.setBounds(insets.left, insets.top, wd, mainGraphHt);
        }
        else if (keyPanel==null) {
          pieGraph.setBounds(insets.left, insets.top, wd, mainGraphHt);
        }
        else {
          // The pie width is capped at half the width and at the area height, so the key always
          // keeps at least half the width.
          int gwd = Math.min(mainGraphHt, wd/2);
          pieGraph.setBounds(insets.left, insets.top, gwd, mainGraphHt);
          keyPanel.setBounds(insets.left+gwd, insets.top, wd-gwd, mainGraphHt);
        }
      }
    }
    public Dimension minimumLayoutSize(Container parent) {
      return new Dimension(20,20);
    }
    public Dimension preferredLayoutSize(Container parent) {
      return new Dimension(500,450);
    }
    public void removeLayoutComponent(Component c) {
    }
  }

}

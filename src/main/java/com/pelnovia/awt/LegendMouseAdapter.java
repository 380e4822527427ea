/*
 * Forwards mouse enter and exit events to the graph's highlightLegend, passing the event on entry
 * and null on exit.
 */
package com.pelnovia.awt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LegendMouseAdapter extends MouseAdapter {
  private final ThermometerGraph graph;

  LegendMouseAdapter(ThermometerGraph graph) {
    this.graph = graph;
  }

  public void mouseExited(MouseEvent evt) {
    graph.highlightLegend(null);
  }

  public void mouseEntered(MouseEvent evt) {
    graph.highlightLegend(evt);
  }
}

package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the reports and graphs that the user memorized under a name, in the data file (as
 * preferences of the root account). Each memorized item is a settings table holding the URI
 * ("pelnovia:showreport:Name?params" or "pelnovia:showgraph:Name?params") that shows it.
 * Listeners hear "gen.memorized_reports_memorized" / "_removed" / "_nameChange" (and the same for
 * graphs); a removal event carries the name as the old value and the URI as the new value.
 */
public class MemorizedItemManager
{
  private static final String REPORTS_KEY = "gen.memorized_reports";
  private static final String GRAPHS_KEY = "gen.memorized_graphs";
  private static final String URI_KEY = "uri";

  private static final String REPORT_PACKAGE = "com.pelnovia.apps.md.view.gui.reporttool.";
  private static final String GRAPH_PACKAGE = "com.pelnovia.apps.md.view.gui.graphtool.";

  private final RootAccount root;
  private final PropertyChangeSupport eventNotify = new PropertyChangeSupport(this);

  MemorizedItemManager(RootAccount root) {
    this.root = root;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    eventNotify.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    eventNotify.removePropertyChangeListener(listener);
  }

  /* ------------------------------ reports ------------------------------ */

  /** The memorized reports, by name (sorted), each with its settings. */
  public Map<String, StreamTable> getMemorizedReports() {
    return getItems(REPORTS_KEY);
  }

  public void memorizeReport(String name, String uri) {
    memorize(REPORTS_KEY, name, uri);
  }

  public void removeMemorizedReport(String name) {
    remove(REPORTS_KEY, name);
  }

  public void changeMemorizedReportName(String oldName, String newName) {
    changeName(REPORTS_KEY, oldName, newName);
  }

  /** The URI of the memorized report with the given name, or null. */
  public String getReportURI(String name) {
    return getReportURIFromSettings(getMemorizedReports().get(name));
  }

  public String getReportURIFromSettings(StreamTable settings) {
    return settings == null ? null : settings.getStr(URI_KEY, null);
  }

  /** The class name of the report that the URI shows. */
  public String getReportClassFromUri(String uri) {
    return getClassFromUri(uri, "showreport", REPORT_PACKAGE);
  }

  /* ------------------------------ graphs ------------------------------ */

  /** The memorized graphs, by name (sorted), each with its settings. */
  public Map<String, StreamTable> getMemorizedGraphs() {
    return getItems(GRAPHS_KEY);
  }

  public void memorizeGraph(String name, String uri) {
    memorize(GRAPHS_KEY, name, uri);
  }

  public void removeMemorizedGraph(String name) {
    remove(GRAPHS_KEY, name);
  }

  public void changeMemorizedGraphName(String oldName, String newName) {
    changeName(GRAPHS_KEY, oldName, newName);
  }

  /** The URI of the memorized graph with the given name, or null. */
  public String getGraphURI(String name) {
    return getGraphURIFromSettings(getMemorizedGraphs().get(name));
  }

  public String getGraphURIFromSettings(StreamTable settings) {
    return settings == null ? null : settings.getStr(URI_KEY, null);
  }

  /** The class name of the graph that the URI shows. */
  public String getGraphClassFromUri(String uri) {
    return getClassFromUri(uri, "showgraph", GRAPH_PACKAGE);
  }

  /* ------------------------------ storage ------------------------------ */

  private StreamTable loadTable(String key) {
    StreamTable table = new StreamTable();
    String str = root.getParameter(key, null);
    if (str != null) {
      try {
        table.readFrom(str);
      } catch (Exception e) {
        System.err.println("Error reading memorized items '" + key + "': " + e);
      }
    }
    return table;
  }

  private void saveTable(String key, StreamTable table) {
    root.setPreference(key, table.writeToString());
    root.setDirtyFlag();
  }

  private synchronized Map<String, StreamTable> getItems(String key) {
    StreamTable table = loadTable(key);
    Map<String, StreamTable> items = new TreeMap<String, StreamTable>();
    for (String name : table.getKeyArray()) {
      Object item = table.get(name);
      if (item instanceof StreamTable) {
        items.put(name, (StreamTable) item);
      }
    }
    return items;
  }

  private void memorize(String key, String name, String uri) {
    synchronized (this) {
      StreamTable table = loadTable(key);
      StreamTable settings = new StreamTable();
      settings.put(URI_KEY, uri);
      table.put(name, settings);
      saveTable(key, table);
    }
    eventNotify.firePropertyChange(key + "_memorized", null, name);
  }

  private void remove(String key, String name) {
    String uri;
    synchronized (this) {
      StreamTable table = loadTable(key);
      Object settings = table.remove(name);
      if (settings == null) {
        return;
      }
      uri = (settings instanceof StreamTable) ? ((StreamTable) settings).getStr(URI_KEY, null) : null;
      saveTable(key, table);
    }
    eventNotify.firePropertyChange(key + "_removed", name, uri);
  }

  private void changeName(String key, String oldName, String newName) {
    if (oldName == null || newName == null || oldName.equals(newName)) {
      return;
    }
    synchronized (this) {
      StreamTable table = loadTable(key);
      Object settings = table.remove(oldName);
      if (settings == null) {
        return;
      }
      table.put(newName, settings);
      saveTable(key, table);
    }
    eventNotify.firePropertyChange(key + "_nameChange", oldName, newName);
  }

  /**
   * The generator name is the text after the command ("showreport:" / "showgraph:") up to the
   * parameters; a name without a package is taken from the given package.
   */
  private static String getClassFromUri(String uri, String command, String defaultPackage) {
    if (uri == null) {
      return null;
    }
    String name = uri;
    int cmdIdx = name.indexOf(command);
    if (cmdIdx >= 0) {
      name = name.substring(cmdIdx + command.length());
      if (name.startsWith(":")) {
        name = name.substring(1);
      }
    }
    int parIdx = name.indexOf('?');
    if (parIdx >= 0) {
      name = name.substring(0, parIdx);
    }
    if (name.length() == 0) {
      return null;
    }
    return name.indexOf('.') < 0 ? defaultPackage + name : name;
  }
}

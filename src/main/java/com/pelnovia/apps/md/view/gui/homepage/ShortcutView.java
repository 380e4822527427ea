/*
 * Builds the home-page panel of shortcut links to the user's memorized graphs and reports, each
 * link handing its URI to the main controller. ShortcutView creates the inner ViewPanel lazily and
 * passes setActive and refresh on to it. When activated, the panel listens to the root account,
 * and refresh rebuilds the links from the memorized item manager. The header is shown, and the
 * border set, only when at least one graph or report exists.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.StreamTable;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.net.URLEncoder;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ShortcutView implements HomePageView {

  public static final String ID = "internal.shortcuts";

  protected PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  private boolean active = false;
  private ShortcutView thisView;
  private char dec = '.';

  public ShortcutView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.thisView = this;
  }

  public String getID() {
    return ID;
  }

  public String toString() {
    return mdGUI.getStr("shortcuts");
  }

  /**
   * Same lazy creation as ReminderView: a fast unlocked check, then creation under the lock, so
   * one panel is shared until reset.
   */
  public JComponent getGUIView(RootAccount rootAccount) {
    if(this.view!=null) return(this.view);
    ViewPanel view;
    synchronized(this) {
      if(this.view==null) {
        this.view = new ViewPanel(rootAccount);
      }
      view = this.view;
    }
    return(view);
  }

  /**
   * activate or deactivate runs only when the flag actually changes, so repeated calls with the
   * same value do not register the panel twice.
   */
  public void setActive(boolean active) {
    if(this.active != active) {
      if(active) {
        if(view!=null)
          view.activate();
      } else {
        if(view!=null)
          view.deactivate();
      }
    }
    this.active = active;
  }

  public void refresh() {
    if(view!=null) view.refresh();
  }

  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  private class ViewPanel extends JPanel implements AccountListener {

    private RootAccount rootAccount;

    /**
     * Only the layout is set here; the links appear when activate calls refresh.
     */
    ViewPanel(RootAccount rootAccount) {

      this.rootAccount = rootAccount;

      setLayout(new GridBagLayout());
      setOpaque(false);

    }

    void activate() {
      rootAccount.addAccountListener(this);
      refresh();
    }

    void deactivate() {
      rootAccount.removeAccountListener(this);
    }

    /**
     * y is a copy, so the increment here does not reach the caller; callers pass y++ to advance
     * their own row.
     */
    private void addLink(String label, Icon icon, String uri, JLinkListener ll, int y) {
      JLinkLabel link = new JLinkLabel(label, icon, uri, JLinkLabel.LEFT);
      link.addLinkListener(ll);
      link.setDrawUnderline(false);
      add(link, GridC.getc().xy(0,y++).west().insets(2, 0, 2, 2));
    }

    private void addLink(String label, String uri, JLinkListener ll, int y) {
      JLinkLabel link = new JLinkLabel(label, uri, JLinkLabel.LEFT);
      link.addLinkListener(ll);
      link.setDrawUnderline(false);
      add(link, GridC.getc().xy(0,y++).west().insets(2, 0, 2, 2));
    }

    void refresh() {

      if(mdGUI.getSuspendRefreshes()) return;

      // Every refresh starts from an empty panel and adds all links again.
      removeAll();

      int y = 0;
      Main mainObj = mdGUI.getMain();
      Font fn = getFont();
      fn = new Font(fn.getName(), Font.BOLD, fn.getSize()+2);

      // Shortcuts
      String headerUrl = URLUtil.getPelnoviaURL("showgraphs");
      // The header is added hidden and made visible further down only if a graph or report link
      // was added.
      JLinkLabel headerLabel = new JLinkLabel(mdGUI.getStr("shortcuts"), headerUrl, JLinkLabel.LEFT);
      headerLabel.setFont(fn);
      headerLabel.addLinkListener(mdGUI.getMain());
      add(headerLabel, GridC.getc(0,y++).west());
      headerLabel.setVisible(false);
      Icon graphIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/graph.png");
      boolean haveGraphs = false;
      Map<String, StreamTable> graphs = rootAccount.getMemorizedItemManager().getMemorizedGraphs();
      for(String graphName : graphs.keySet()) {
        StreamTable graph = graphs.get(graphName);
        // A 10-pixel spacer goes in once, before the first graph.
        if(!haveGraphs) add(Box.createVerticalStrut(10), GridC.getc().xy(0,y++).west());
        haveGraphs = true;
        String uri = rootAccount.getMemorizedItemManager().getGraphURIFromSettings(graph);
        addLink(graphName, graphIcon, uri, mainObj, y++);
      }

      Map<String, StreamTable> reports = rootAccount.getMemorizedItemManager().getMemorizedReports();
      Icon reportIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/report.png");
      boolean haveReports = false;
      for(String reportName : reports.keySet()) {
        StreamTable rpt = reports.get(reportName);
        // The spacer is added before the first report only when no graph already added one, so at
        // most one spacer appears.
        if(!haveReports && !haveGraphs) add(Box.createVerticalStrut(10), GridC.getc().xy(0, y++).west());
        haveReports = true;
        String uri = rootAccount.getMemorizedItemManager().getReportURIFromSettings(rpt);
        // The one-argument URLEncoder.encode uses the platform default charset; for example "Net
        // Worth" is appended as "&name=Net+Worth".
        String reportURI = uri + "&name=" + URLEncoder.encode(reportName);
        addLink(reportName, reportIcon, reportURI, mainObj, y++);
      }
      if(haveReports || haveGraphs) {
        headerLabel.setVisible(true);
        // This filler sits at column 10 with full weight in both directions and takes up the spare
        // space, which keeps the links at the top left. Once set, the border stays even if a later
        // refresh finds no items.
        add(Box.createVerticalStrut(2), GridC.getc().xy(10, y++).wxy(1.0f, 1.0f));

        setBorder(PelnoviaLAF.homePageBorder);
      }
    }

    /**
     * Only changes to the root account itself trigger a rebuild; changes to other accounts are
     * ignored.
     */
    public void accountModified(Account acct) {
      if(acct == rootAccount)
        refresh();
    }
    public void accountBalanceChanged(Account acct) {  }
    public void accountDeleted(Account pacct, Account cacct) {  }

    public void accountAdded(Account pacct, Account nacct) { }
  }
}

package com.pelnovia.apps.md.controller.uri;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.util.StreamTable;

/**
 * Routes the commands of "pelnovia:" URIs to the user interface. Main.showURL strips the
 * "pelnovia:" prefix, handles "fmodule" (extension) URIs itself and hands every other command here,
 * lower-cased, with the rest of the URI: the text after "command:" (e.g. the report class of
 * "showreport:NetWorthReport?as_of=..."), or "?k=v&..." for a command with parameters only.
 */
public class Dispatcher {

  private final Main main;

  public Dispatcher(Main main) {
    this.main = main;
  }

  /**
   * Carries out a command.
   * @param command the command, e.g. "showreport" (see the MD_ constants of URLUtil)
   * @param restOfURI the rest of the URI after the command, never null
   */
  public void invoke(String command, String restOfURI) {
    if (command == null) return;
    String rest = restOfURI == null ? "" : restOfURI;

    if (command.equals(URLUtil.MD_EXIT)) {
      main.shutdown();
      return;
    }

    PelnoviaUI ui = main.getUI();
    if (command.equals(URLUtil.MD_HOME)) {
      ui.showMainView();
    } else if (command.equals(URLUtil.MD_SHOWGRAPHS)) {
      ui.showGraphs();
    } else if (command.equals(URLUtil.MD_SHOWREPORTS)) {
      ui.showReports();
    } else if (command.equals(URLUtil.MD_SHOWGRAPH)) {
      ui.showGraph(null, null, rest);
    } else if (command.equals(URLUtil.MD_SHOWREPORT)) {
      ui.showReport(null, null, rest);
    } else if (command.equals(URLUtil.MD_SHOWCOA)) {
      ui.showCOA(rest);
    } else if (command.equals(URLUtil.MD_SHOWBUDGETS)) {
      ui.showBudgetTool(rest);
    } else if (command.equals(URLUtil.MD_SHOWBUDGET)) {
      ui.showBudget(getParams(rest).getStr("key", null));
    } else if (command.equals(URLUtil.MD_SHOWACCOUNT)) {
      RootAccount root = main.getCurrentAccount();
      if (root == null) return;
      int acctID = getParams(rest).getInt("id", -1);
      Account account = acctID < 0 ? null : root.getAccountById(acctID);
      if (account == null) {
        System.err.println("Dispatcher: no account with id " + acctID);
        return;
      }
      ui.selectAccount(account);
    } else if (command.equals(URLUtil.MD_SHOWTXN)) {
      ui.showTxnFromURI(rest);
    } else if (command.equals(URLUtil.MD_NETSYNC)) {
      ui.doNetSync();
    } else if (command.equals(URLUtil.MD_SHOWSEARCH)) {
      ui.showSearch();
    } else if (command.equals(URLUtil.MD_SHOWABOUT)) {
      ui.showAbout();
    } else if (command.equals(URLUtil.MD_SHOWPREFS)) {
      ui.showPreferences();
    } else if (command.equals(URLUtil.MD_SETSTATUS) || command.equals(URLUtil.MD_SETPROGRESS)) {
      StreamTable params = getParams(rest);
      double progress = 0;
      try {
        progress = Double.parseDouble(params.getStr("meter", "0"));
      } catch (NumberFormatException e) {
        progress = 0;
      }
      ui.setStatus(params.getStr("label", ""), progress);
    } else if (command.equals(URLUtil.MD_IMPORTPROMPT)) {
      ui.showImportUI(rest, null);
    } else if (command.equals(URLUtil.MD_IMPORTFILE)) {
      // the file is the "file" parameter, or the rest of the URI itself
      String file = getParams(rest).getStr("file", null);
      ui.importFile(file != null ? file : rest);
    } else if (command.equals(URLUtil.MD_SHOWREMINDERS) || command.equals(URLUtil.MD_REMINDERSHOME)) {
      ui.showReminders();
    } else if (command.equals(URLUtil.MD_SHOWUPCOMINGREMINDERS)) {
      ui.showUpcomingReminders();
    } else {
      System.err.println("Dispatcher: unknown command '" + command + "' (" + rest + ")");
    }
  }

  /** The URL-decoded parameters after the '?' of the rest of a URI; empty if there are none. */
  private static StreamTable getParams(String rest) {
    int qIdx = rest.indexOf('?');
    if (qIdx < 0 || rest.indexOf('=', qIdx) < 0) return new StreamTable();
    return MDURLUtil.parseParams(rest.substring(qIdx));
  }
}

/*
 * Defines what a user interface must provide to the controller: messages and yes/no questions,
 * windows for reports, graphs, budgets, accounts, transactions and reminders, file and passphrase
 * prompts, and status updates. Subclasses supply every abstract method. The base class keeps only
 * the Main it was built with and a ViewFactory of home page views, and it resets those views only
 * after a shutdown succeeds.
 */
package com.pelnovia.apps.md.view;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.io.File;

public abstract class PelnoviaUI implements MDResourceProvider {
  private Main main;
  /**
   * Protected so subclasses can use it. The constructor builds it with the one-argument
   * ViewFactory constructor, so it starts with only the external views Main reports.
   */
  protected ViewFactory viewFactory;
  
  public PelnoviaUI(Main main) {
    this.main = main;
    this.viewFactory = new ViewFactory(main);
  }
  public Main getMain() { return main; }
  public ViewFactory getViewFactory() { return viewFactory; }
  
  /**
   * Resets every home page view the factory holds, internal and external, without running any
   * shutdown logic.
   */
  public void resetHomePageViews() { viewFactory.reset(); }
 

  abstract public void go();
  

  abstract public void showErrorMessage(String message);

  abstract public void showInfoMessage(String message);

  abstract public boolean askQuestion(String question);


  /**
   * Final so the order cannot change: the subclass decides in doShutdown whether shutdown may go
   * on. Only when that returns true are the home page views torn down through goneAway; on false
   * nothing is reset and false is passed back.
   */
  public final boolean shutdown(boolean isLastWindow)
  {
    boolean okay = doShutdown(isLastWindow);
    if(okay) 
    {
      viewFactory.goneAway();
    }
    return okay;
  }

  /**
   * Subclass hook for shutdown; its result decides whether shutdown resets the views.
   */
  abstract public boolean doShutdown(boolean isLastWindow);

  

  abstract public boolean dataFileOpened(RootAccount rootAccount);

  abstract public File askForAccountFileToSave();

  abstract public File askForAccountBookNameToSave();

  abstract public void showImportUI(String importURI, Account contextAccount);

  abstract public void importFile(String fileURI);

  abstract public void showReport(String userTitle, String memorizedName, String reportURI);

  abstract public void showGraph(String userTitle, String memorizedName, String graphURI);

  abstract public void showCOA(String coaURI);

  abstract public void showCategories(String categoriesURI);

  abstract public void showBudgetTool(String restOfURI);

  abstract public void showBudget(String budgetKey);

  /** Shows the account; returns false if it could not be shown. */
  abstract public boolean selectAccount(Account account);

  abstract public void showTxn(AbstractTxn txn);

  /** Shows the transaction named by the "txnid" (or "tid") parameter of the URI. */
  abstract public void showTxnFromURI(String txnURI);

  abstract public void showReminders();

  abstract public void showUpcomingReminders();

  abstract public void doNetSync();

  abstract public void showSearch();

  abstract public void showMainView();
  
  abstract public void showGraphs();
  
  abstract public void showReports();
  
  abstract public void showAbout();
  
  abstract public void showPreferences();

  abstract public byte[] getPassphrase(String hint);

  abstract public byte[] getPassphrase(String filename, String hint);

  abstract public void setStatus(String status, double progress);

  abstract public void showNeedToUpgradeAlert(String message, String newVersion, String[] newFeatures);

  abstract public void showInternetURL(String url);

  abstract public File selectBackup(File theFile, File[] backups);
}

package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import javax.swing.JTextField;

/**
 * Operations a main content panel offers for account selection, embedded reports, budgets,
 * reminders, search and shutdown.
 */
public interface InterfacePanel {
  boolean selectAccount(Account paramAccount);
  
  void showEmbeddedReport(String paramString1, String paramString2, String paramString3);
  
  void showEmbeddedBudget(String paramString);
  
  void showEmbeddedReminders();
  
  Account getSelectedAccount();
  
  DisposablePanel getVisiblePanel();
  
  JTextField getSearchField();
  
  boolean goingAway();
  
  void goneAway();
}

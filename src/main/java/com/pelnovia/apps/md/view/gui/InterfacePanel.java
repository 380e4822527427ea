/*
 * Contract for the main content panel: selecting an account, showing embedded reports, budgets or
 * reminders, exposing the visible panel and search field, and closing.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import javax.swing.JTextField;

public interface InterfacePanel {
  boolean selectAccount(Account account);
  
  void showEmbeddedReport(String userTitle, String memorizedName, String reportURI);
  
  void showEmbeddedBudget(String budgetKey);
  
  void showEmbeddedReminders();
  
  Account getSelectedAccount();
  
  DisposablePanel getVisiblePanel();
  
  JTextField getSearchField();
  
  boolean goingAway();
  
  void goneAway();
}

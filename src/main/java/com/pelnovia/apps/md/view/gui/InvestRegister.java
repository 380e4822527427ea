/*
 * Shows an investment account's transaction register: a row of filter toggle buttons on top, the
 * TxnRegister in the middle, and a bottom panel that holds the downloaded-transactions view while
 * it is open. The constructor builds all three parts, and setAccount later points the register at
 * one account, its saved filter, its column-preference key and its start balance. showOnlineTxns
 * and hideOnlineTxns switch the register between normal editing and read-only reconciliation of
 * downloaded transactions, and each switch calls the owning InvestAccountDetailPanel's
 * updateNotifications. goingAway stores column widths and the selected filter, then may refuse to
 * close if the downloaded view or the current edit will not let go.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.InvestRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel2;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class InvestRegister extends AccountDetailPanel {
   private InvestmentAccount account;
   private TxnSearch txnSearch;
   private TxnRegisterType registerType;
   private TxnRegister reg;
   private TxnFilterPanel filterPanel;
   private ButtonGroup filterButtonGroup;
   private JPanel onlinePanel;
   private DownloadedTxnsView onlineTxnView = null;
   private OnlineTxnStatusPanel2 onlineStatus;
   /**
    * Column-preference key chosen by setAccount; while it is null, goingAway skips saving column
    * widths and the filter.
    */
   private String colPrefs = null;
   private InvestAccountDetailPanel invstPanel;

   public InvestRegister(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
      super(panel);
      this.invstPanel = invstPanel;
      GridBagLayout gridbag = new GridBagLayout();
      this.setLayout(gridbag);
      // The anonymous subclass returns true from enableOnlineReconcilation, so the register type
      // it builds reports online reconciliation as enabled.
      this.registerType = new InvestRegisterType(this.mdGUI) {
         public boolean enableOnlineReconcilation() {
            return true;
         }
      };
      this.reg = new TxnRegister(this.mdGUI, this.rootAccount, this.registerType);
      this.onlineStatus = new OnlineTxnStatusPanel2(this.mdGUI, this.mainPanel.mainFrame, this.reg);
      this.filterPanel = new TxnFilterPanel(this.mdGUI);
      this.filterButtonGroup = new ButtonGroup();
      // Every filter button joins one ButtonGroup, so only one filter is selected at a time; "all"
      // is also the default that setAccount selects when the account has no saved filter.
      this.addFilter(TxnRegister.allTxnFilter, "all");
      this.addFilter(TxnRegister.newTxnFilter, "new");
      this.addFilter(TxnRegister.unclearedTxnFilter, "uncleared");
      this.addFilter(TxnRegister.lastThirtyTxnFilter, "last30");
      this.addFilter(TxnRegister.lastSixtyTxnFilter, "last60");
      this.addFilter(TxnRegister.thisMonthTxnFilter, "thismonth");
      this.addFilter(TxnRegister.thisYearTxnFilter, "thisyear");
      this.filterPanel.addNormalButton(this.mainPanel.mainFrame.mainMenu.newTxnAction);
      this.onlinePanel = new JPanel(new BorderLayout());
      this.add(this.filterPanel, GridC.getc(0, 0).wx(1.0F).fillboth());
      this.add(this.reg, GridC.getc().xy(0, 1).wxy(1.0F, 1.0F).fillboth());
      this.add(this.onlinePanel, GridC.getc().xy(0, 2).fillx());
      // Runs last because it may touch the register and panels created above.
      this.preferencesUpdated();
   }

   public void printRegister() {
      this.reg.printRegister(this.account.getFullAccountName());
   }

   boolean showingDownloadedTxns() {
      return this.onlineTxnView != null;
   }

   /**
    * Adds a toggle button whose action sets the filter as the register's secondary filter; it is
    * made unfocusable so clicking it leaves keyboard focus where it was.
    */
   private JToggleButton addFilter(TxnSearch filter, String actionCommand) {
      MDAction filterAction = new MDAction(this.mdGUI, filter.toString(), actionCommand, null) {
         public void actionPerformed(ActionEvent evt) {
            InvestRegister.this.reg.setSecondaryFilter(filter);
         }
      };
      JToggleButton button = this.filterPanel.addFilterAction(filterAction);
      button.setFocusable(false);
      this.filterButtonGroup.add(button);
      return button;
   }

   /**
    * Returns true if the view is already open. Returns false when there is no account, when the
    * account has no downloaded transactions, or when pending edits are not saved. Otherwise it
    * drops any edit and makes the register read-only, then puts the view in the bottom panel.
    */
   public synchronized boolean showOnlineTxns() {
      if (this.onlineTxnView != null) {
         return true;
      } else if (this.account == null) {
         return false;
      } else {
         OnlineTxnList txns = this.account.getDownloadedTxns();
         if (txns != null && txns.getTxnCount() > 0) {
            // A false result means the user's current edit was kept, so the view is not opened
            // over it.
            if (!this.reg.saveEditsIfDifferentFrom(null)) {
               return false;
            } else {
               this.reg.cancelEdits();
               this.reg.setEditable(false);
               this.onlineTxnView = new DownloadedTxnsView(this.mdGUI, this, this.reg, txns, this.account, this.mdGUI.getOnlineManager());
               this.onlinePanel.removeAll();
               this.onlinePanel.add(this.onlineTxnView.getComponent());
               // Makes the Enter key press the view's default button while the view is open.
               this.getRootPane().setDefaultButton(this.onlineTxnView.getDefaultButton());
               this.invstPanel.updateNotifications();
               this.validate();
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * With no view open it still clears the bottom panel, refreshes notifications and reports
    * success; with a view open, the view's goingAway can refuse, and then nothing changes and
    * false is returned.
    */
   public synchronized boolean hideOnlineTxns() {
      if (this.onlineTxnView == null) {
         this.onlinePanel.removeAll();
         this.invstPanel.updateNotifications();
         return true;
      } else if (!this.onlineTxnView.goingAway()) {
         return false;
      } else {
         // The default button is cleared before the view is dropped, and the register's extra
         // transaction is cleared and editing restored, so the register is back in normal editing
         // mode.
         this.getRootPane().setDefaultButton(null);
         this.onlinePanel.removeAll();
         this.onlineTxnView = null;
         this.reg.setExtraTxn(null);
         this.reg.setEditable(true);
         this.invstPanel.updateNotifications();
         this.validate();
         return true;
      }
   }

   public Account getAccount() {
      return this.account;
   }

   public void activate() {
      this.reg.scrollToLogicalPosition();
   }

   /**
    * The cast means any account passed in must be an InvestmentAccount; other types would throw
    * ClassCastException.
    */
   public synchronized void setAccount(Account newAccount) {
      this.account = (InvestmentAccount)newAccount;
      this.txnSearch = new TxnAccountSearch(newAccount);
      this.colPrefs = "none";
      // Maps the account type to the key for shared column widths, e.g. an investment account
      // gives "invest"; a type not listed keeps "none".
      switch(this.account.getAccountType()) {
      case Account.ACCOUNT_TYPE_BANK:
         this.colPrefs = "bank";
         break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
         this.colPrefs = "cc";
         break;
      case Account.ACCOUNT_TYPE_INVESTMENT:
         this.colPrefs = "invest";
         break;
      case Account.ACCOUNT_TYPE_SECURITY:
         this.colPrefs = "security";
         break;
      case Account.ACCOUNT_TYPE_ASSET:
      case Account.ACCOUNT_TYPE_LIABILITY:
      case Account.ACCOUNT_TYPE_EXPENSE:
      case Account.ACCOUNT_TYPE_INCOME:
         this.colPrefs = "misc";
         break;
      case Account.ACCOUNT_TYPE_LOAN:
         this.colPrefs = "loan";
      }

      this.reg.setTxnSearch(this.txnSearch);
      this.filterPanel.selectFilter(this.account.getParameter("sel_reg_filter", "all"));
      this.reg.setPreferencesKey(this.colPrefs);
      this.reg.setStartBalance(newAccount.getStartBalance(), newAccount.balanceIsNegated());
      // Closes any downloaded view left from the previous account; its result is ignored here.
      this.hideOnlineTxns();
      this.invstPanel.updateNotifications();
   }

   public void accountBalanceChanged(Account acct) {
      this.reg.setStartBalance(this.account.getStartBalance(), this.account.balanceIsNegated());
   }

   /**
    * Column widths are stored twice, under the account number and under the type key. It returns
    * false if the downloaded view will not close or the current transaction cannot be cleared.
    */
   public boolean goingAway() {
      if (this.account != null && this.colPrefs != null) {
         String colWidthStr = this.reg.getColumnPreferences();
         this.prefs.setSetting("col_widths." + this.account.getAccountNum(), colWidthStr);
         this.prefs.setSetting("col_widths." + this.colPrefs, colWidthStr);
         this.account.setPreference("sel_reg_filter", this.filterPanel.getSelectedFilter());
      }

      if (!this.hideOnlineTxns()) {
         return false;
      } else {
         return this.reg.setCurrentTxn(null);
      }
   }

   public TxnRegister getRegister() {
      return this.reg;
   }

   public void goneAway() {
      this.reg.goneAway();
   }

   /**
    * A blank or all-space string restores the plain account search. Otherwise each
    * whitespace-separated token becomes one extra criterion added to the account criterion:
    * numeric tokens use kind 70 with the user's decimal character, all others use kind 50. For
    * example "IBM 25" yields the account criterion plus two token criteria.
    */
   public void updateSearch(String searchStr) {
      searchStr = searchStr.trim();
      if (searchStr.length() > 0) {
         AggregateTxnSearch newSearch = new AggregateTxnSearch();
         newSearch.setGrouping((byte)2);
         newSearch.addCriteria(this.txnSearch);
         StringTokenizer tokenizer = new StringTokenizer(searchStr);

         while(tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            if (str == null) {
               break;
            }

            str = str.trim();
            if (str.length() <= 0) {
               continue;
            }

            if (StringUtils.isNumeric(str)) {
               newSearch.addCriteria(new GenericTxnSearch((byte)70, str, this.prefs.getDecimalChar()));
            } else {
               newSearch.addCriteria(new GenericTxnSearch((byte)50, str));
            }
         }

         this.reg.setTxnSearch(newSearch);
      } else {
         this.reg.setTxnSearch(this.txnSearch);
      }

   }

   public boolean setCurrentTransaction(AbstractTxn txn) {
      return this.reg.setCurrentTxn(txn);
   }

   /**
    * Starts editing a new unsaved transaction in this account, using lastTxnDate for both dates,
    * empty text fields and unreconciled status.
    */
   public synchronized void createNewTransaction() {
      this.reg.beginEditing(new ParentTxn(this.lastTxnDate, this.lastTxnDate, System.currentTimeMillis(), "", this.account, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED));
   }

   /**
    * Sends focus to the register when it exists, so typing goes straight into the transaction
    * list.
    */
   public void requestFocus() {
      System.err.println("register requesting focus...");
      if (this.reg != null) {
         this.reg.requestFocus();
      } else {
         super.requestFocus();
      }

   }
}

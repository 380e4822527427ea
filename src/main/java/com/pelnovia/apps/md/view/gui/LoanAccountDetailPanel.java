/*
 * A view for one loan account, laid out as an action button bar across the top, a transaction
 * register on the left and a white detail column on the right. The detail column shows rate,
 * monthly payment, remaining principal, interest and payment count, and the principal, interest
 * and escrow of the next payment. setAccount attaches the panel as listener to the chosen
 * LoanAccount and points the register at its transactions. Every account event then recomputes all
 * detail values through updateBalanceLabels. preferencesUpdated re-reads the label text from the
 * string table. goingAway saves the register's column widths and goneAway detaches the panel, so
 * setAccount must run before either.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.view.gui.txnreg.LoanRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LoanAccountDetailPanel extends AccountDetailPanel implements AccountListener,
							PreferencesListener,  ActionListener {

  /**
   * Null until setAccount runs; updateBalanceLabels and goingAway check for null, but goneAway
   * does not.
   */
  private LoanAccount account;
  
  private JLabel uBalLabel;
  private JLabel interestRateLabel;
  private JLabel interestRate;
  private JLabel monthlyPmtLabel;
  private JLabel monthlyPmt;
  private JLabel balRemLabel;
  private JLabel balanceRemaining;
  private JLabel intRemLabel;
  private JLabel interestRemaining;
  private JLabel pmtsRemLabel;
  private JLabel pmtsRemaining;
  private JLabel nxtPmtLabel;
  private JLabel nxtPrincipalLabel;
  private JLabel nxtPrincipal;
  private JLabel nxtInterestLabel;
  private JLabel nxtInterest;
  private JLabel nxtEscrowLabel;
  private JLabel nxtEscrow;
  private JButton actionButton;
  private JPopupMenu actionMenu;
  private JMenuItem createReminderMenu;
  private JMenuItem printTxnsMenu;
  private JPanel bp;

  private LoanRegisterType registerType;
  private TxnRegister reg;
  private JPanel detailPanel;
  private MDAction actionAction;
  
  public LoanAccountDetailPanel(AccountPanel ap) {
    super(ap);
    // Preferences are read later for the decimal character and to store column widths.
    prefs = mdGUI.getMain().getPreferences();
    
    // Its command is matched in actionPerformed to open the popup menu.
    actionAction = new MDAction(mdGUI,"action_menu","action_menu",this);
    
    setLayout( new GridBagLayout() );
    
    detailPanel = new JPanel(new GridBagLayout());
    detailPanel.setBorder(new EmptyBorder(8,8,8,8));
    // A single space gives each empty label a nonzero text height, so the rows keep their size
    // before the values are set.
    interestRate = new JLabel(" ");
    monthlyPmt = new JLabel(" ");
    balanceRemaining = new JLabel(" ");
    interestRemaining = new JLabel(" ");
    pmtsRemaining = new JLabel(" ");
    nxtPrincipal = new JLabel(" ");
    nxtInterest = new JLabel(" ");
    nxtEscrow = new JLabel(" ");

    registerType = new LoanRegisterType(mdGUI);
    // The register is created here without a search or start balance; setAccount supplies both.
    reg = new TxnRegister(mdGUI,rootAccount,registerType);
    uBalLabel = new JLabel(" ");
    
    interestRateLabel = new JLabel(" ");
    monthlyPmtLabel = new JLabel(" ");
    balRemLabel = new JLabel(" ");
    intRemLabel = new JLabel(" ");
    pmtsRemLabel = new JLabel(" ");
    nxtPmtLabel = new JLabel(" ");
    nxtPrincipalLabel = new JLabel(" ");
    nxtInterestLabel = new JLabel(" ");
    nxtEscrowLabel = new JLabel(" ");
    actionButton = mdGUI.makeToolbarButton(actionAction);
    // The text sits left of the down-triangle icon, which marks the button as opening a menu.
    actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionButton.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png"));
    actionButton.setBorder(PelnoviaLAF.ovalBorder);
    
    // set up the action menu...

    actionMenu = new JPopupMenu();
    
    // The menu items start with placeholder text; setLabels gives them their localized text on
    // every preferences update.
    actionMenu.add(createReminderMenu = new JMenuItem(" "));
    actionMenu.add(printTxnsMenu = new JMenuItem(" "));
    
    
    bp = new JPanel(new GridBagLayout());
    // The strut with x-weight 1 takes all spare width, keeping the action button at the left.
    bp.add(actionButton,GridC.getc(0,0).insets(4,6,4,6));
    bp.add(Box.createHorizontalStrut(1),GridC.getc(1,0).wx(1.0f));
    
    int y=0;
    detailPanel.add(interestRateLabel,GridC.getc(0,y).label());
    detailPanel.add(interestRate,GridC.getc(1,y++).label());
    detailPanel.add(monthlyPmtLabel,GridC.getc(0,y).label());
    detailPanel.add(monthlyPmt,GridC.getc(1,y++).label());
    detailPanel.add(balRemLabel,GridC.getc(0,y).label());
    detailPanel.add(balanceRemaining,GridC.getc(1,y++).label());
    detailPanel.add(intRemLabel,GridC.getc(0,y).label());
    detailPanel.add(interestRemaining,GridC.getc(1,y++).label());
    detailPanel.add(pmtsRemLabel,GridC.getc(0,y).label());
    detailPanel.add(pmtsRemaining,GridC.getc(1,y++).label());
    // Vertical gap separating the loan summary rows from the upcoming-payment rows.
    detailPanel.add(Box.createVerticalStrut(12),GridC.getc(1,y++).wx(1.0f));

    detailPanel.add(nxtPmtLabel,GridC.getc(0,y++).label().center());
    detailPanel.add(nxtPrincipalLabel,GridC.getc(0,y).label());
    detailPanel.add(nxtPrincipal,GridC.getc(1,y++).label());
    detailPanel.add(nxtInterestLabel,GridC.getc(0,y).label());
    detailPanel.add(nxtInterest,GridC.getc(1,y++).label());
    detailPanel.add(nxtEscrowLabel,GridC.getc(0,y).label());
    detailPanel.add(nxtEscrow,GridC.getc(1,y++).label());
    
    // The strut with y-weight 1 absorbs spare height, so the detail rows stay packed at the top.
    detailPanel.add(Box.createVerticalStrut(16),GridC.getc(1,y++).wy(1.0f));

    // The button bar spans both columns; the register below it receives all extra space, while the
    // detail column has no weight.
    add(bp,GridC.getc(0,0).fillx().colspan(2));

    add(reg,GridC.getc(0,1).wxy(1.0f,1.0f).fillboth());
    add(detailPanel,GridC.getc(1,1).fillboth());

    detailPanel.setBackground(Color.white);

    // add listeners...
    createReminderMenu.addActionListener(this);
    printTxnsMenu.addActionListener(this);

    // Called last so that every label and menu item exists before its text is set.
    preferencesUpdated();
  }

  public void preferencesUpdated() {
  	super.preferencesUpdated();
    // A non-opaque button bar lets the panel's own background show behind it.
    bp.setOpaque(false);
    setLabels();
    reg.preferencesUpdated();
  }
  
  public boolean showOnlineTxns() { return false; }
  
  private void setLabels() {
    actionAction.preferencesUpdated();
    // Label text comes from the string table with a ": " suffix and is rebuilt on each preferences
    // update.
    uBalLabel.setText(mdGUI.getStr("balance") + ":   ");
    interestRateLabel.setText(mdGUI.getStr("apr_rate")+": ");
    monthlyPmtLabel.setText(mdGUI.getStr("monthly_pmt")+": ");
    balRemLabel.setText(mdGUI.getStr("principal_rem")+": ");
    intRemLabel.setText(mdGUI.getStr("int_rem")+": ");
    pmtsRemLabel.setText(mdGUI.getStr("#_pmts_rem")+": ");
    nxtPmtLabel.setText(mdGUI.getStr("upcoming_pmt"));
    nxtPrincipalLabel.setText(mdGUI.getStr("pmt_principal")+": ");
    nxtInterestLabel.setText(mdGUI.getStr("pmt_interest")+": ");
    nxtEscrowLabel.setText(mdGUI.getStr("escrow")+": ");
    this.createReminderMenu.setText(mdGUI.getStr("create_reminder"));
    this.printTxnsMenu.setText(mdGUI.getStr("print_transactions"));
    // Re-lays out the panel because the new texts can change label widths.
    this.validate();
  }

  public Account getAccount() { return account; }
  
  /**
   * The listener is removed from the previous account before it is added to the new one, so the
   * panel follows only the current account. A non-LoanAccount argument fails the cast, and null
   * fails at addAccountListener.
   */
  public synchronized void setAccount(Account a) {
    setCurrentTransaction(null);
    if (account != null) {
      account.removeAccountListener(this);
    }
    account = (LoanAccount)a;
    account.addAccountListener(this);
    reg.setTxnSearch(new TxnAccountSearch(account));
    reg.setStartBalance(account.getStartBalance(), account.balanceIsNegated());
    // The same "loan" key is used in goingAway when saving column widths.
    reg.setPreferencesKey("loan");
  }
  
  public void updateSearch(String q) {
  }
  
  public void activate() { 
    updateBalanceLabels();
  }

  public boolean goingAway() {
    if (account != null) {
      // Column widths are stored both in the global preferences under "col_widths.loan" and on the
      // account as "gui.col_widths"; the method always returns true.
      String colWidthStr = reg.getColumnPreferences();
      prefs.setSetting("col_widths."+"loan", colWidthStr);
      account.setPreference("gui.col_widths", colWidthStr);
    }
    return true;
  }

  public void goneAway() {
    reg.goneAway();
    // Precondition: setAccount has been called, because account is dereferenced without a check.
    account.removeAccountListener(this);
  }
  
  public void updateBalanceLabels() {
    if (account == null) return;
    char dec = prefs.getDecimalChar();
    char groupChar = (dec == ',') ? '.' : ',';
    CurrencyType curr = account.getCurrencyType();
    interestRate.setText(StringUtils.formatRate(account.getInterestRate(),dec));
    monthlyPmt.setText(curr.formatFancy(account.getMonthlyPayment(),dec));
    // The sign of the balance is flipped for display, so a balance of -250000 is shown as 250000.
    balanceRemaining.setText(curr.formatFancy(-account.getBalance(),dec));
    interestRemaining.setText(curr.formatFancy(account.getInterestRemaining(),dec));
    // The payment count is a plain integer, not a currency amount.
    pmtsRemaining.setText(String.valueOf(account.getNumPmtsRemaining()));
    nxtPrincipal.setText(curr.formatFancy(account.getNxtPrincipal(),dec));
    nxtInterest.setText(curr.formatFancy(account.getNxtInterest(),dec));
    nxtEscrow.setText(curr.formatFancy(account.getEscrowPayment(),dec));
    this.validate();
  }

  // interface AccountListener
  public void accountModified(Account acct)
    {updateBalanceLabels();}

  /**
   * All four callbacks ignore their arguments and refresh every detail value for the panel's own
   * account.
   */
  public void accountBalanceChanged(Account acct)
    {updateBalanceLabels();}

  public void accountDeleted(Account parentAccount, Account deletedAccount)
    {updateBalanceLabels();}

  public void accountAdded(Account parentAccount, Account newAccount)
    {updateBalanceLabels();}
  
  /**
   * Does nothing and always reports success; setAccount calls it with null.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return true;
  }

  private void showActionMenu() { 
    // Opens the menu directly under the button by using the button height as the y offset.
    actionMenu.show(actionButton,0,actionButton.getHeight());
    actionMenu.requestFocus();
  }

  // implementation of interface ActionListener
  @Override
  public void actionPerformed(ActionEvent evt) {
    Object obj  = evt.getSource();
    // The action button is recognized by its command through MDAction, while the menu items are
    // recognized by event source.
    if (this.actionAction.matchesCommand(evt)) {
      showActionMenu();
    }
    else
      if (obj==createReminderMenu) { createReminder(); }
      else 
        if (obj==printTxnsMenu) {
          // The printout is titled with the account's full name.
          reg.printRegister(this.account.getFullAccountName());
        }
  }

public void createNewTransaction() {
}

  public void requestFocus() { 
    if (reg!=null) reg.requestFocus();
  }
  
  private void createReminder() {
    // A blank transaction and a reminder dated today are used when no existing loan reminder for
    // this account is found.
    ParentTxn txn = new ParentTxn(0, 0, 0, "", null, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    TransactionReminder newReminder = new TransactionReminder(-1,"",Util.getStrippedDate(),
        0,-1,null,0,null,0,false,txn);

    // see if we already have a loan reminder for this account
    if(account.getReminder()) {      
      // All reminders are searched only when the account reports that it has a reminder.
      ReminderSet rs = this.rootAccount.getReminderSet();
      
      for(Enumeration e = rs.getAllReminders(); e.hasMoreElements(); ) {
        Reminder r = (Reminder) e.nextElement();
        // Only transaction reminders are cast and checked for the loan flag.
        if(r.getReminderType() == Reminder.TXN_REMINDER_TYPE) {        
          TransactionReminder tr = (TransactionReminder)r;
          if (tr.isLoanReminder()) {
            // then see if it matches the loan account on this panel      
            
            LoanAccount lac = (LoanAccount)tr.getTransaction().getSplit(0).getAccount();
            // The reminder's account is taken from split 0 of its transaction and compared with
            // this panel's account by account number.
            if(lac.getAccountNum() == this.getAccount().getAccountNum()) {
              // if we have a match then this is the reminder we want to edit
              newReminder = tr;
              // The first matching reminder is edited instead of the new one.
              break;
            }
          }
        }
      }
    }

    // The window receives either the matched existing reminder or the blank new one.
    LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(mdGUI,mainPanel.mainFrame,newReminder,this.rootAccount,(LoanAccount)this.getAccount());
    riw.setVisible(true);
  }
}

/*
 * Adapts an Account to the OnlineAccountProxy interface used for online downloads. OFX
 * identifiers, currency, payees and payments are forwarded to the account, while last-update dates
 * and balances go to the account's downloaded transaction list. A forBillPayment flag chosen at
 * construction swaps the account number, routing number and account type for the account's
 * bill-pay values. When no last-update date is stored, getDownloadStartDate asks the user for a
 * start date through a modal choice dialog built by StartDatePrompter on the event dispatch
 * thread. setOFXLastTxnUpdate records a date under one or two connection IDs and then syncs the
 * list.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 * A class which wraps Account to provide an AccountProxy, a class which wraps some object
 * which provides account descriptive information but with no special knowledge of itself.
 */
public class MDAccountProxy implements OnlineAccountProxy {
  
  private final Account acct;
  /**
   * Read once in the constructor, so every later date and balance call goes to this same list
   * object rather than asking the account again.
   */
  private final OnlineTxnList txnList;
  private final boolean forBillPayment;
  /**
   * May be null, since the constructors without an OnlineAccountInfo argument pass null.
   */
  private final OnlineAccountInfo accountInfo;
  
  public MDAccountProxy(Account acct) {
    this(acct,false,null);
  }
  
  public MDAccountProxy(Account acct, OnlineAccountInfo accountInfo) {
    this(acct,false,accountInfo);
  }
  
  public MDAccountProxy(Account acct, boolean forBillPayment) {
    this(acct,forBillPayment,null);
  }
  
  public MDAccountProxy(Account acct, boolean forBillPayment, OnlineAccountInfo accountInfo) {
    this.acct = acct;
    // acct must be non-null here, because its downloaded transactions are read immediately.
    this.txnList = acct.getDownloadedTxns();
    this.forBillPayment = forBillPayment;
    this.accountInfo = accountInfo;
  }
  
  @Override
  public String toString() {
  	return "("+acct+":"+getAccountKey()+")";
  }

  @Override
  public Account getAccount() {
    return acct;
  }

  @Override
  public OnlineAccountInfo getAccountInfo() {
    return accountInfo;
  }

  @Override
  public String getOFXBrokerID() {
    return acct.getOFXBrokerID();
  }

  @Override
  public String getOFXAccountNumber() {
    // The bill-pay flag is fixed per proxy, so one account used for both kinds of request needs
    // two proxies.
    return forBillPayment ? acct.getOFXBillPayAccountNumber() : acct.getOFXAccountNumber();
  }

  @Override
  public String getOFXRoutingNumber() {
    return forBillPayment ? acct.getOFXBillPayBankID() : acct.getOFXBankID();
  }

  @Override
  public String getOFXBranchID() {
    return acct.getOFXBranchID();
  }

  @Override
  public String getOFXAccountType() {
    return forBillPayment ? acct.getOFXBillPayAccountType() : acct.getOFXAccountType();
  }

  @Override
  public String getOFXAccountKey() {
    return acct.getOFXAccountKey();
  }
  
  @Override
  public String getAccountKey() {
  	int acctNum = acct.getAccountNum();
  	// Account numbers of zero or below count as absent; for example acctNum 42 yields "42" while 0
  	// or -1 yields the UUID.
  	if (acctNum <= 0) {
  		return acct.getUUID(); // no usable account number, fall back to the UUID
  	}
  	return String.valueOf(acctNum);
  }

  @Override
  public Date getDownloadStartDate(String connectionID) {
    // Delegates with a one-day shift back from the last download and no fallback connection.
    return getDownloadStartDate(1,connectionID,null);
  }

  @Override
  public Date getDownloadStartDate(int dateShiftFromLastDownload, String connectionID, String fallbackConnectionID) {
    // A stored value of 0 is taken as "never downloaded" and leads to the user prompt below.
    long startDate = txnList.getOFXLastTxnUpdate(connectionID, fallbackConnectionID);
    if (startDate != 0) {
      if (dateShiftFromLastDownload != 0) {
        int adjustedDate = DateUtil.convertLongDateToInt(startDate);
        // Math.abs makes the shift always move the date earlier, so a shift of 3 or -3 both start
        // three days before the last update.
        adjustedDate = DateUtil.incrementDate(adjustedDate, 0, 0, -1 * Math.abs(dateShiftFromLastDownload));
        startDate = DateUtil.convertIntDateToLong(adjustedDate).getTime();
      }
      // The start is rounded to the first minute of its day, so the whole first day is requested
      // again.
      return new Date(DateUtil.firstMinuteInDay(startDate));
    }
    // Returns null when the user cancels the dialog or the hop to the event thread fails.
    return promptForDownloadStartDate();
  }
  
  private Date promptForDownloadStartDate() {
    StartDatePrompter prompter = new StartDatePrompter();
    // The prompt is shown on the event dispatch thread, hopping to it when called from another thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        // invokeAndWait blocks until run() finishes, so prompter.result is filled in before it is
        // read below.
        SwingUtilities.invokeAndWait(prompter);
      } catch (InterruptedException | InvocationTargetException e) {
        System.err.println("unable to hop to main thread in order to prompt for a starting date "+e);
        e.printStackTrace();
        return null;
      }      
    } else {
      prompter.run();
    }  
    return prompter.result;
  }
  
  /**
   * Pairs a date value with the text shown in the dialog; toString returns that text because
   * JOptionPane renders choices by their toString.
   */
  private static class StartingDate {
    final int startingDate;
    final String description;
    public StartingDate(int startingDate, String description) {
      this.startingDate = startingDate;
      this.description = description;
    }
    public Date getDateValue() {
      // A date of 0 marks the "all available history" choice and maps to the epoch instead of
      // being converted as a calendar date.
      if (startingDate == 0) return new Date(0);
      return DateUtil.convertIntDateToLong(startingDate);
    }
    @Override
    public String toString() {
      return description;
    }
  }
  
  /**
   * Uses the given label when it is non-blank; otherwise fills the {x} placeholder of the
   * localized "starting on" text with the date in the given format.
   */
  private static StartingDate startingDate(DateFormat dateFormat, int startingDate, final String labelOrNull) {
    if (StringUtils.isBlank(labelOrNull)) {
      return new StartingDate(startingDate, StringUtils.replaceAll(MDStrings.getSingleton().starting_on_date_x,
          "{x}", dateFormat.format(DateUtil.convertIntDateToLong(startingDate))));
    } else {
      return new StartingDate(startingDate, labelOrNull );
    }
  }
  
  /**
   * Runs on the event thread and leaves the chosen date in result; result stays null unless the
   * user picks an entry.
   */
  private class StartDatePrompter implements Runnable {
    Date result = null;
    
    @Override
    public void run() {
      
      // compute the possible starting dates...
      // 1. the whole available history
      // 2. the first of the month for the last 12 months and the current month
      // 3. three, two and one weeks ago, where still within the current month
      // then ask the user to choose...
      final int today = DateUtil.getStrippedDateInt();
      final MDStrings strings = MDStrings.getSingleton();
      final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
      
      final List<StartingDate> startingDates = new ArrayList<StartingDate>();  
      // Added first, so it becomes choicesArray[0] and the dialog's preselected default.
      startingDates.add(new StartingDate(0, strings.download_all_available));
      
      // every first of the month for the last 12 months AND 1st of the current month
      final int firstOfMonth = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
      int date;
      // Starts twelve months before the current first-of-month and includes that first-of-month,
      // giving 13 monthly entries.
      for (date = DateUtil.incrementDate(firstOfMonth, 0, -12, 0); date <= firstOfMonth; date = DateUtil.incrementDate(date, 0, 1, 0)) {
        startingDates.add(startingDate(dateFormat, date, null));
      }
      
      date = DateUtil.incrementDate(date, 0, -1, 0);
      
      // today%100 is used as the day of month, and each weeks-ago option is offered only if it
      // stays inside the current month; on the 20th, for example, the dates 14 and 7 days back
      // (the 6th and 13th) are added but not 21 days back.
      if (today%100 >= 22) startingDates.add(startingDate(dateFormat, DateUtil.incrementDate(today, 0, 0, -21), null));
      if (today%100 >= 15) startingDates.add(startingDate(dateFormat, DateUtil.incrementDate(today, 0, 0, -14), null));
      if (today%100 >= 8) startingDates.add(startingDate(dateFormat, DateUtil.incrementDate(today, 0, 0, -7), null));
      
      final StartingDate[] choicesArray = startingDates.toArray(new StartingDate[0]);
      String message = strings.download_history_length_msg;
      message = StringUtils.replaceAll(message, "{account}", MDAccountProxy.this.acct.getFullAccountName());
      // showInputDialog returns null on cancel, and the instanceof check then leaves result as
      // null.
      Object answer = JOptionPane.showInputDialog(null, message, strings.download_history_length_title, JOptionPane.QUESTION_MESSAGE,
          MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png"), choicesArray, choicesArray[0]);

      if (answer instanceof StartingDate) {
        result = ((StartingDate)answer).getDateValue();
      }
    }
    
  }

  @Override
  public void setOFXLastTxnUpdate(long updateDate, String connectionID) {
    setOFXLastTxnUpdate(updateDate, connectionID,null);
  }
  
  @Override
  public void setOFXLastTxnUpdate(long updateDate, @Nullable String connectionID, @Nullable String fallbackConnectionID) {
    // the stored date is kept at least two minutes before the current time
    updateDate = Math.min(System.currentTimeMillis() - (2 * 60 * 1000), updateDate);
    // Each connection ID is written only when non-empty; syncItem still runs when neither is.
    if (!StringUtils.isEmpty(connectionID)) {
      assert connectionID != null;
      txnList.setOFXLastTxnUpdate(updateDate, connectionID);
    }
    if (!StringUtils.isEmpty(fallbackConnectionID)) {
      assert fallbackConnectionID != null;
      txnList.setOFXLastTxnUpdate(updateDate, fallbackConnectionID);
    }
    txnList.syncItem();
  }

  @Override
  public synchronized OnlinePayeeList getPayees() {
    return acct.getOnlinePayees();
  }

  @Override
  public synchronized OnlinePaymentList getPayments() {
    return acct.getOnlinePayments();
  }
  
  @Override
  public boolean isCreditCard() {
    return acct.getAccountType() == Account.AccountType.CREDIT_CARD;
  }
  
  @Override
  public boolean isInvestment() {
    return acct.getAccountType() ==  Account.AccountType.INVESTMENT;
  }

  @Override
  public OnlineTxnList getDownloadedTxns() {
    return txnList;
  }

  @Override
  public CurrencyType getCurrency() {
    return acct.getCurrencyType();
  }

  @Override
  public void setOnlineLedgerBalance(long amount, long date) {
    txnList.setOnlineLedgerBalance(amount, date);
  }
  
  @Override
  public void setOnlineAvailBalance(long amount, long date) {
    txnList.setOnlineAvailBalance(amount, date);
  }

  @Override
  public int getAccountMsgType() {
    return acct.getOFXAccountMsgType();
  }

}

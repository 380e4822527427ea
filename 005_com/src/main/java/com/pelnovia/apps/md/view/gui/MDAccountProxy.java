/*
 * Adapts one Account to the online-banking proxy interface, so OFX identifiers, payee/payment
 * lists and downloaded-transaction state are read from or written to that account. The
 * forBillPayment flag picks whether the account number, routing number and account type come from
 * the account's bill-pay fields or its regular ones. The transaction list is captured once at
 * construction and shared by the download-date, last-update and balance methods. When no
 * last-update time is recorded, the start date is asked of the user through a Swing dialog that is
 * run on the event dispatch thread.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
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

/** An account proxy that works with Pelnovia-internal objects */
public class MDAccountProxy implements OnlineAccountProxy {

  private Account        acct;
  private OnlineTxnList  txnList;
  private boolean        forBillPayment;

  public MDAccountProxy(Account acctIn) {
    this(acctIn, false);
  }

  public MDAccountProxy(Account acctIn, boolean forBillPayment) {
    acct = acctIn;
    // The list is read once here, so every later read and write goes to the list the account had
    // when this proxy was built.
    txnList = acctIn.getDownloadedTxns();
    this.forBillPayment = forBillPayment;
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
  public String getOFXBrokerID() {
    return acct.getOFXBrokerID();
  }

  @Override
  public String getOFXAccountNumber() {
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
    return forBillPayment?acct.getOFXBillPayAccountType():acct.getOFXAccountType();
  }

  @Override
  public String getOFXAccountKey() {
    return acct.getOFXAccountKey();
  }

  @Override
  public String getAccountKey() {
    int acctNum = acct.getAccountNum();
    // Example: account number 42 gives "42", while 0 or -1 falls back to the account's UUID
    // string.
    return acctNum > 0 ? String.valueOf(acctNum) : acct.getUUID();  // provide a unique ID if the account number is non-positive
  }
  
  @Override
  public Date getDownloadStartDate() {
    long startDate = txnList.getOFXLastTxnUpdate();
    // A recorded time of 0 means nothing was downloaded yet, so the user is asked; the result can
    // be null if the dialog is cancelled or cannot be shown.
    return startDate != 0 ? new Date(startDate) : promptForDownloadStartDate();
  }
  
  private Date promptForDownloadStartDate() {
    StartDatePrompter out = new StartDatePrompter();
    // Swing dialogs must be shown on the event dispatch thread; invokeAndWait blocks until the
    // prompter finishes, so its result is ready when read below.
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(out);
      } catch(InterruptedException | InvocationTargetException e) {
        System.err.println("unable to hop to main thread in order to prompt for a starting date "+e);
        e.printStackTrace();
        return null;
      }
    } else {
      // Already on the event dispatch thread, where invokeAndWait would throw, so the prompter
      // runs directly.
      out.run();
    }
    return out.result;
  }
  
  /**
   * One choice in the start-date dialog; toString returns the description so the dialog displays
   * it.
   */
  private static class StartingDate {
    final int startingDate; // eg. 20161104
    final String description; // eg. "Download tx's starting 4Nov2016"

    public StartingDate(int startingDate, String description) {
      this.startingDate = startingDate;
      this.description = description;
    }

    public Date getDateValue() {
      // 0 is the "download all" option and maps to the epoch.
      if (startingDate==0) {
        // download all options
        return new Date(0L);
      }
      return DateUtil.convertIntDateToLong(startingDate);
    }

    @Override
    public String toString() {
      return description;
    }
  }

  private static StartingDate startingDate(DateFormat df, int startingDate, String labelOrNull) {
    // A blank label builds the text from the starting_on_date_x template with {x} replaced by the
    // formatted date.
    if (StringUtils.isBlank(labelOrNull)) {
      return new StartingDate(startingDate, StringUtils.replaceAll(
          MDStrings.getSingleton().starting_on_date_x,
          "{x}", df.format(DateUtil.convertIntDateToLong(startingDate))));
    }
    return new StartingDate(startingDate, labelOrNull);
  }

  private class StartDatePrompter implements Runnable {
    /**
     * Stays null unless the user picks a choice.
     */
    Date result = null;

    @Override
    public void run() {
      int today = DateUtil.getStrippedDateInt();
      MDStrings strings = MDStrings.getSingleton();
      final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      // add options to select the starting date
      List<StartingDate> startingDates = new ArrayList<StartingDate>();
      startingDates.add(new StartingDate(0, strings.download_all_available));
      // add one option for the past year worth of begin-of-month choices
      int firstOfMonth = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
      // Walks from the first of the month a year back up to and including this month's first,
      // giving 13 choices; for 20161104 that is 20151101 through 20161101.
      int date = DateUtil.incrementDate(firstOfMonth, 0, -12, 0);
      while (date <= firstOfMonth) {
        startingDates.add(startingDate(df, date, null));
        date = DateUtil.incrementDate(date, 0, 1, 0);
      }
      // add a few other choices for the last three weeks that start on 'today'
      date = DateUtil.incrementDate(date, 0, -1, 0); // go back one month
      // today is a yyyymmdd int, so today % 100 is the day of the month; on the 25th all three
      // weekly options (the 4th, 11th and 18th) are added, on the 4th none.
      if ((today % 100) >= 22) {  // only suggest last 3 weeks if today's day of the month is more than 3 wks
        startingDates.add(startingDate(df, DateUtil.incrementDate(today, 0, 0, -21), null));
      }
      if ((today % 100) >= 15) {  // only suggest last 2 weeks if today's day of the month is more than 2 wks
        startingDates.add(startingDate(df, DateUtil.incrementDate(today, 0, 0, -14), null));
      }
      if ((today % 100) >= 8) {   // only suggest last week if today's day of the month is more than 1 wks
        startingDates.add(startingDate(df, DateUtil.incrementDate(today, 0, 0, -7), null));
      }
      StartingDate[] choicesArray = startingDates.toArray(new StartingDate[0]);
      String message = strings.download_history_length_msg;
      message = StringUtils.replaceAll(message, "{account}", acct.getFullAccountName());
      Object o = JOptionPane.showInputDialog(null, message, strings.download_history_length_title,
          JOptionPane.QUESTION_MESSAGE,
          MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png"),
          choicesArray, choicesArray[0]);
      // showInputDialog returns null on cancel, which fails this check and leaves result null.
      if (o instanceof StartingDate) {
        result = ((StartingDate) o).getDateValue();
      }
    }
  }
  
  @Override
  public void setOFXLastTxnUpdate(long updateDate) {
    // After the timestamp is stored it is synced on the list; a later getDownloadStartDate then
    // returns this time instead of prompting.
    txnList.setOFXLastTxnUpdate(updateDate);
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
    return acct.getAccountType()==Account.AccountType.CREDIT_CARD;
  }

  @Override
  public boolean isInvestment() {
    return acct.getAccountType()==Account.AccountType.INVESTMENT;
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
  public void setOnlineLedgerBalance(long balance, long balanceDate) {
    txnList.setOnlineLedgerBalance(balance, balanceDate);
  }

  @Override
  public void setOnlineAvailBalance(long balance, long balanceDate) {
    txnList.setOnlineAvailBalance(balance, balanceDate);
  }
  
  @Override
  public int getAccountMsgType() {
    return acct.getOFXAccountMsgType();
  }

}

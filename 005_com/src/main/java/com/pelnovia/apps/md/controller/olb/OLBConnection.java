/*
 * Abstract base for a connection to one online service, holding that OnlineService and the
 * OnlineBankingUI it reports through. Subclasses must supply updateAccountList, getFIID and
 * getTransactions. Payee and payment operations throw an unchecked RuntimeException naming the
 * subclass unless they are overridden, while changePIN and syncMail throw a checked Exception.
 * initSecureServices, refreshServiceInfo and createNewMail do nothing by default, so a subclass
 * enables each of these by overriding it. The debug writer stays null until setDebugWriter is
 * called.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;

import java.io.Writer;

/**
 * <p>Description: Contains all of the connection parameters to enable communication with
 * online banks.  Operations that a connection type doesn't support throw an exception.</p>
 */

public abstract
class OLBConnection
{
  /**
   * Static and not final, so changing either flag affects every connection in the JVM at once.
   */
  public static boolean DEBUG = false;
  public static boolean DEBUG_MESSAGES = false;

  /**
   * Unlike service, this is not final, so a subclass may swap in another UI after construction.
   */
  protected OnlineBankingUI ui;
  protected final OnlineService service;

  protected
  OLBConnection(OnlineService service, OnlineBankingUI ui) {
    this.service = service;
    this.ui = ui;
  }

  /**
   * Null until setDebugWriter is called, so any code writing to it must check for null first.
   */
  protected
  Writer debugOut = null;

  public final
  void setDebugWriter(Writer newDebugOut)
  {
    debugOut = newDebugOut;
  }

  public abstract
  boolean updateAccountList()
          throws Exception;

  public abstract
  String getFIID();

  /**
   * Empty hook; a subclass that needs setup overrides it.
   */
  protected
  void initSecureServices()
          throws Exception
  {
  }

  /**
   *  refresh the connection information for this Online Service
   */
  public
  void refreshServiceInfo()
          throws Exception
  {
    // do nothing by default
  }

  public abstract
  void getTransactions(OnlineAccountProxy account)
          throws Exception;

  /**
   *  remove the specified payee from the given account
   */
  public
  void removePayee(OnlineAccountProxy acct, OnlinePayee payee)
    throws Exception
  {
    // The signature declares Exception, but this throws a RuntimeException. getClass() puts the
    // concrete subclass name in the message, so a missing override is easy to trace. The same
    // pattern repeats for every payee and payment method below.
    throw new RuntimeException( "Method removePayee not implemented in class " + getClass() );
  }

  /**
   *  modify the Payee in the given account
   */
  public
  void modifyPayee(OnlineAccountProxy acct, OnlinePayee payee)
    throws Exception 
  {
    throw new RuntimeException( "Method modifyPayee not implemented in class " + getClass() );
  }


  /**
   *  Create a Payee in the given account
   */
  public
  void createPayee(OnlineAccountProxy acct, OnlinePayee payee)
    throws Exception 
  {
    throw new RuntimeException( "Method createPayee not implemented in class " + getClass() );
  }


  /**
   *  synchronize the payee list of the given account
   */
  public
  void syncPayeeList(OnlineAccountProxy acct)
    throws Exception 
  {
    throw new RuntimeException( "Method syncPayeeList not implemented in class " + getClass() );
  }


  public
  void removePayment(OnlineAccountProxy account, OnlinePayment payment)
    throws Exception
  {
    throw new RuntimeException( "Method removePayment not implemented in class " + getClass() );
  }

  public
  OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment)
          throws Exception
  {
    throw new RuntimeException( "Method editPayment not implemented in class " + getClass() );
  }

  public
  void syncPaymentList(OnlineAccountProxy account)
    throws Exception
  {
      throw new RuntimeException( "Method syncPaymentList not implemented in class " + getClass() );
  }

  public
  void refreshPaymentList(OnlineAccountProxy account)
    throws Exception
  {
      throw new RuntimeException( "Method refreshPaymentList not implemented in class " + getClass() );
  }

  public OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment olPmt, OnlinePayee payee)
          throws Exception
  {
      throw new RuntimeException( "Method createPayment not implemented in class " + getClass() );
  }

  /**
   * Unlike syncMail, a subclass that does not override this silently ignores the message instead
   * of throwing.
   */
  public void createNewMail(MDAccountProxy account, OnlineMail msg)
  {
  }


  public
  void changePIN(OFXAuthInfo auth, String newPin)
    throws Exception
  {
    // The message uses this.toString() rather than getClass(), so its text depends on how the
    // subclass renders itself.
    throw new Exception( "Change PIN not supported in connection type "+this);
  }

  public
  void syncMail(MDAccountProxy account)
    throws Exception
  {
      throw new Exception( "Syncing mail/messages not supported in connection type "+this);
  }
}

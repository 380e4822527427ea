/*
 * Abstract base for one online banking connection, tied to an OnlineService and an OnlineBankingUI
 * that subclasses reach through protected fields. Subclasses must supply updateAccountList,
 * getFIID and getTransactions. Each payee, payment, PIN and mail-sync operation throws unless a
 * subclass overrides it. createNewMail quietly does nothing, and initSecureServices and
 * refreshServiceInfo are empty hooks.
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
 * Implements methods that collect data from server.
 */
public abstract class OLBConnection {
	protected OnlineBankingUI ui;
	protected final OnlineService service;
	/**
	 * Stays null until setDebugWriter is called; the setter is final, so subclasses cannot change
	 * how it is stored.
	 */
	protected Writer debugOut = null;

	public final void setDebugWriter(Writer newDebugOut) {
		debugOut = newDebugOut;
	}

	protected OLBConnection(OnlineService service, OnlineBankingUI ui) {
		this.service = service;
		this.ui = ui;
	}

	public abstract boolean updateAccountList() throws Exception;

	public abstract String getFIID();

	protected void initSecureServices() throws Exception {
	}

	public void refreshServiceInfo() throws Exception {
	}

	/**
	 * Downloads the transactions for the given account.
	 */
	public abstract void getTransactions(OnlineAccountProxy acct) throws Exception;

	/**
	 * The payee and payment defaults throw an unchecked RuntimeException that names the concrete
	 * class, so the message shows which subclass lacks the operation.
	 */
	public void removePayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
		throw new RuntimeException("Method removePayee not implemented in class " + getClass());
	}

	public void modifyPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
		throw new RuntimeException("Method modifyPayee not implemented in class " + getClass());
	}

	public void createPayee(OnlineAccountProxy acct, OnlinePayee payee) throws Exception {
		throw new RuntimeException("Method createPayee not implemented in class " + getClass());
	}

	public void syncPayeeList(OnlineAccountProxy acct) throws Exception {
		throw new RuntimeException("Method syncPayeeList not implemented in class " + getClass());
	}

	public void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
		throw new RuntimeException("Method removePayment not implemented in class " + getClass());
	}

	public OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception {
		throw new RuntimeException("Method editPayment not implemented in class " + getClass());
	}

	public void syncPaymentList(OnlineAccountProxy account) throws Exception {
		throw new RuntimeException("Method syncPaymentList not implemented in class " + getClass());
	}

	public void refreshPaymentList(OnlineAccountProxy account) throws Exception {
		throw new RuntimeException("Method refreshPaymentList not implemented in class " + getClass());
	}

	public OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment olPmt, OnlinePayee payee) throws Exception {
		throw new RuntimeException("Method createPayment not implemented in class " + getClass());
	}

	/**
	 * Unlike the other optional operations, this default reports nothing to the caller.
	 */
	public void createNewMail(MDAccountProxy account, OnlineMail msg) {
		// do nothing
	}

	/**
	 * Used to update a customer's PIN with the financial institution
	 */
	public void changePIN(OFXAuthInfo auth, String newPin) throws Exception {
		// The PIN and mail defaults throw a checked Exception whose message uses this object's
		// toString rather than its class.
		throw new Exception("Change PIN not supported in connection type " + this);
	}

	public void syncMail(MDAccountProxy account) throws Exception {
		throw new Exception("Syncing mail/messages not supported in connection type " + this);
	}
}

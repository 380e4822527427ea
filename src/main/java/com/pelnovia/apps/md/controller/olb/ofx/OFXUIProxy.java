package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.olb.ErrorMessage;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineService;

/**
 The minimal interface between OFXConnect and the Pelnovia UI and/or
 PelnoviaApplication for UI and user interaction.  The interface is provided
 so that OFXConnect can function as a stand-alone library in bots, Applets, and
 and servlets, etc.
 <P>
 To integrate with Pelnovia, see PelnoviaOFXUIProxy.
 */
public interface OFXUIProxy {
    
    /** Authenticate with the user. (Annoying, for POP3, unavoidable for
     others).  Throw UserCancelledException to cancel operation. */
    public OFXAuthInfo authenticateUser(OnlineService service, String acctID,
                                        OnlineAccountProxy hintAccount);
    
    /** Select/match an online account. */
    public OnlineAccountProxy selectBankAccount(OnlineService service, String hintAccountID);
    
    /** Select/match an online account. */
    public OnlineAccountProxy selectCreditCardAccount(OnlineService service, String hintAccountID);
    
    /** Select/match an online account. */
    public OnlineAccountProxy selectInvestmentAccount(OnlineService service, String hintAccountID);
    
    /** Match/link a security. */
    public CurrencyType matchSecurity(OnlineService service, String uniqueID, String securityName, String defaultTicker);
    
    /** Receive / process a received statement. */
    public void receivedStatement(OnlineAccountProxy account);
    
    /** Display an OFX error */
    public void showOFXError(ErrorMessage errMessage);
    
    /**
     * Each implementation has to supply its own client ID, because the interface has no default
     * for this method. Bots, applets and servlets that use OFXConnect without Pelnovia must
     * provide it just as PelnoviaOFXUIProxy does.
     */
    public String getClientUID();
    
}

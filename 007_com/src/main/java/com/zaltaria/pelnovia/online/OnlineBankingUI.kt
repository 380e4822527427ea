package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.OnlineAccountProxy
import com.zaltaria.pelnovia.model.OnlineService
import com.zaltaria.pelnovia.model.UndoableChange

import java.text.DateFormat

/**
 * Callbacks through which online banking code asks the user interface for credentials, account and
 * security matches, the client identifier, localized strings and error display. Every lookup or
 * selection result is nullable, so callers must handle a null answer. getClientUID and
 * receivedStatement take non-null arguments while most other parameters accept null.
 */
interface OnlineBankingUI {

    /**
     * A UI callback to authenticate the user that is attempting to access online banking
     * @param svc the OnlineService requesting authentication
     * @param realm a String describing the realm to which the user is providing credentials
     * @param account if a single account is requesting authentication, this indicates the account.
     */
    fun authenticateUser(svc: OnlineService?, realm: String?, account: OnlineAccountProxy?): OFXAuthInfo?

    /**
     * A UI callback to select the account at the other end of the connection.
     */
    fun selectBankAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    /**
     * A UI callback to select a credit card account at the other end of the connection.
     */
    fun selectCreditCardAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    /**
     * A UI callback to select an investment account at the other end of the connection.
     */
    fun selectInvestmentAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    /**
     * A UI callback to get the string that uniquely identifies this Pelnovia client.
     */
    fun getClientUID(service: OnlineService, auth: OFXAuthInfo?): String?

    /**
     * A UI callback to handle the processing of statements returned from the connection.
     * @param acct the account-specific data proxy for this account
     */
    fun receivedStatement(acct: OnlineAccountProxy)

    /**
     * A UI callback to retrieve a localized string for a given resource key.
     * @param resourceKey the resource key to lookup
     * @return the requested string for the current locale
     */
    fun getResourceString(resourceKey: String?): String?

    /** A formatter for short dates */
    val shortDateFormat: DateFormat?

    fun matchSecurity(service: OnlineService?, securityID: String, securityIDType: String, securityName: String): CurrencyType?

    fun showOFXError(msg: ErrorMessage?)

    /** Set the Plaid item status, including whether it needs linking  */
    fun setPlaidItemStatus(institutionInfo: InstitutionInfo?, onlineAccount: OnlineAccountProxy?, itemID: String?, needsLinking: Boolean)

    /** Called when notable actions have occurred so that they may be undone/redone.  */
    fun recordUndoableChange(change: UndoableChange?)
}

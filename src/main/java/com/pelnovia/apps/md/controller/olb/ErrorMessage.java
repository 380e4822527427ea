package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineService;

/**
 * A simple helper class that holds one error message
 * encountered during OFX interaction.
 */
public class ErrorMessage {
    /**
     * A general error code for each of the messages.
     */
    private int errorCode = 0;
    /**
     * A human-parsable error message from the OFX server.
     */
    private String errorMessage = null;
    /**
     * A translation key for the local message.
     */
    private String localMessageKey = null;
    /**
     * useful information for providing a context to the error
     */
    private OnlineService service = null;
    /**
     * Service and account are only set through the five-argument constructor. Either may be null.
     */
    private OnlineAccountProxy account = null;
    
    /**
     * Constructor. Simple.
     * @param errorCode A general error code for each of the messages
     * once expanded.
     * @param errorMessage A human-parsable error message from the OFX server.
     * @param localMessageKey A translation key for the local message.
     */
    public ErrorMessage(final int errorCode, final String errorMessage,
            final String localMessageKey) {
        // Leaves both the online service and the account null.
        this(errorCode, errorMessage, localMessageKey, null, null);
    }
    
    /**
     * Constructor. Simple.
     * @param errorCode A general error code for each of the messages
     * once expanded.
     * @param errorMessage A human-parsable error message from the OFX server.
     * @param localMessageKey A translation key for the local message.
     * @param fi The online service the error relates to. May be null.
     * @param account The online account the error relates to. May be null.
     */
    public ErrorMessage(final int errorCode, final String errorMessage,
    		final String localMessageKey, OnlineService fi, OnlineAccountProxy account) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.localMessageKey = localMessageKey;
        service = fi;
        this.account = account;
    }
    
    /**
     * Accessor for the error code
     */
    public int getErrorCode() {
        return this.errorCode;
    }
    
    /**
     * Accessor for the error message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    } 
    
    /**
     * Accessor for the local message key.
     */
    public String getLocalMessageKey() {
        return this.localMessageKey;
    }
    
    /**
     * Accessor for the online service. May be null.
     */
    public OnlineService getFI() {
    	return service;
    }
    
    /**
     * Accessor for Online Account. May be null.
     */
    public OnlineAccountProxy getAccount() {
    	return account;
    }
    
    /**
     * Overridden to give additional information in the message
     * @return A string representation the error message.
     */
    public String toString() {
        // Produces, for example, "(2000) Some text [some.key]". The bracketed part is omitted when
        // the key is null, and a null message prints as "null".
        return "("+errorCode+") " + errorMessage +
        (localMessageKey != null ? " ["+localMessageKey+"]" : "");
    }
   
}

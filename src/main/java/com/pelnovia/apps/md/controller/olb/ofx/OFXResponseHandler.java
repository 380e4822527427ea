/*
 * Base for handlers that each take one parsed OFX tag. The account context is set and read through
 * final methods.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.model.OnlineAccountProxy;

public abstract class OFXResponseHandler {

  private OnlineAccountProxy account = null;

  public final void setContextAccount(OnlineAccountProxy account) {
    this.account = account; 
  }

  public final OnlineAccountProxy getContextAccount() {
    return account;
  }

  public abstract boolean handleResponseTag(OFXTag tag); 

}

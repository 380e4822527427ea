package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.List;

/**
 * Pairs a service ID and an online account ID with the local account they map to. getService
 * resolves the ID to a live service on first use and caches the result, including a miss, by first
 * comparing each service's TIK ID and only then its service ID.
 */
public class OnlineServiceLink {
  public final String onlineServiceID;
  public final String accountID;
  private final Account account;
  private OnlineService resolvedService=null;
  /**
   * Set whenever a lookup completes, so a later call returns resolvedService, possibly null,
   * without scanning again.
   */
  private boolean haveResolvedService=false;

  public OnlineServiceLink(final String onlineServiceID, final String accountID, final Account account) {
    this.account=account;
    this.onlineServiceID=onlineServiceID;
    this.accountID=accountID;
  }

  /**
   * @return null when the service no longer exists. otherwise, the service referenced by this account link.
   */
  public OnlineService getService() {
    // A blank ID returns null without touching the cache.
    if(StringUtils.isBlank(onlineServiceID)) return null;

    if(haveResolvedService) {
      return resolvedService;
    }
    final List<OnlineService> allSvcs=account.book.getOnlineInfo().getAllServices();
    for(OnlineService svc:allSvcs) {
      String tikID=svc.getTIKServiceID();
      if(StringUtils.isBlank(tikID)) continue;
      if(tikID.equals(onlineServiceID)) {
        resolvedService=svc;
        haveResolvedService=true;
        return svc;
      }
    }
    // sometimes these are stored as a service ID instead
    for(OnlineService svc:allSvcs) {
      // This second pass runs only when no TIK ID matched, so a TIK ID match takes priority.
      if(svc.getServiceId().equals(onlineServiceID)) {
        resolvedService=svc;
        haveResolvedService=true;
        return svc;
      }
    }
    // A miss is cached too, so a service added later is not picked up by this link.
    haveResolvedService=true;
    return null;
  }
}

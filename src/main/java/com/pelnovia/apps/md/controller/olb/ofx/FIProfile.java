package com.pelnovia.apps.md.controller.olb.ofx;

/**
 *  Data structure that represents the FI Profile info we keep for an OFX/OFC server
 */

public class FIProfile {

  private long infoLastUpdated;

  private String namingAuth;
  private String id;

  /**
   * Holds the naming authority and id, which are fixed, and a last-updated time in a long that can
   * be replaced through setInfoDate.
   */
  public FIProfile(String namingAuth, String id, long infoLastUpdated) {
    this.namingAuth = namingAuth;
    this.id = id;
    this.infoLastUpdated = infoLastUpdated;
  }

  public String getNamingAuth() {
    return namingAuth;
  }

  public String getId() {
    return id;
  }

  public long getInfoDate() {
    return infoLastUpdated;
  }

  public void setInfoDate(long newInfoDate) {
    infoLastUpdated = newInfoDate;
  }

}

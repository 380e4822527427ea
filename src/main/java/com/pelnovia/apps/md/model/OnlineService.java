/*
 * Holds one financial institution's online-service settings in a single StreamTable. Nearly every
 * getter and setter reads or writes one string key in that table, with a fixed default when
 * reading, so the table is both the live store and what the owning OnlineInfo keeps. Message-set
 * settings use a prefix plus a tag that getMsgSetTag derives from the MESSAGE_TYPE constants.
 * Sign-on rules append the realm name to their key. Payee, payment and mail lists are built lazily
 * around sub-tables placed in the same table and cached in fields. Sign-on credentials stay only
 * in a separate in-memory table, and the setters never call notifyModified themselves.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OnlineService {
  /**
   * Three-letter country codes compared against getFICountry by usesBillPayExtendedAcctTo; filled
   * once by the static block below and only read afterwards.
   */
  private static final Vector countriesWithExtendedAcctToInfo = new Vector();

  static {
    countriesWithExtendedAcctToInfo.addElement("CHE");
    countriesWithExtendedAcctToInfo.addElement("DEU");
    countriesWithExtendedAcctToInfo.addElement("ITA");
  }

  /** Default request realm */
  public static final String DEFAULT_REQ_REALM = "default";

  /** Msg set id for PROFRQ */
  public static final int MESSAGE_TYPE_PROF = 1;

  /** Msg set id for SIGNON */
  public static final int MESSAGE_TYPE_SIGNON = 2;

  /** Msg set id for SIGNUP */
  public static final int MESSAGE_TYPE_SIGNUP = 3;

  /** Msg set id for BANKING */
  public static final int MESSAGE_TYPE_BANKING = 4;

  /** Msg set id for CREDITCARD */
  public static final int MESSAGE_TYPE_CREDITCARD = 5;

  /** Msg set id for INVESTMENT */
  public static final int MESSAGE_TYPE_INVESTMENT = 6;

  /** Msg set id for INTERBANKXFR */
  public static final int MESSAGE_TYPE_INTERBANKXFR = 7;

  /** Msg set id for WIREXFR */
  public static final int MESSAGE_TYPE_WIREXFR = 8;

  /** Msg set id for BILLPAY */
  public static final int MESSAGE_TYPE_BILLPAY = 9;

  /** Msg set id for EMAIL */
  public static final int MESSAGE_TYPE_EMAIL = 10;

  /** Msg set id for SECLIST */
  public static final int MESSAGE_TYPE_SECLIST = 11;

  /** Msg set id for BILLDIR */
  public static final int MESSAGE_TYPE_BILLDIR = 12;

  // allowed passwd types
  public static final String PASSWD_TYPE_ONETIME = "ONETIME";
  /**
   * Password types stored per realm by setPasswdType; getPasswdType falls back to
   * PASSWD_TYPE_FIXED when a realm has none.
   */
  public static final String PASSWD_TYPE_HWTOKEN = "HWTOKEN";
  public static final String PASSWD_TYPE_FIXED = "FIXED";

  // allowed account types
  public static final String ACCT_TYPE_CHECKING = "CHECKING";
  /**
   * Plain string constants; nothing in this class reads them, they are offered to callers building
   * or checking account data.
   */
  public static final String ACCT_TYPE_SAVINGS = "SAVINGS";
  public static final String ACCT_TYPE_MONEY_MKT = "MONEYMRKT";
  public static final String ACCT_TYPE_LINE_OF_CREDIT = "CREDITLINE";
  public static final String ACCT_TYPE_CREDIT_CARD = "CREDITCARD";

  /**
   * Owner notified by notifyModified; may be null, in which case modifications are simply not
   * reported.
   */
  private OnlineInfo info;
  /**
   * The backing table for every setting. It is the table passed to the constructor, used directly
   * rather than copied, so callers holding that table see every change made here and the other way
   * round.
   */
  private StreamTable service;

  // lazily created lists of payees and payments, backed by tables stored
  // in the service table
  private OnlinePayeeList payeeList = null;
  /**
   * Cached together with payeeList and mailList. Once created, each list keeps the sub-table it
   * was built with for the life of this object.
   */
  private OnlinePaymentList paymentList = null;

  /**
   * Package-level hook for the owning OnlineInfo to attach or replace itself after construction;
   * notifyModified only reaches the object set last.
   */
  void setOnlineInfo(OnlineInfo info) {
    this.info = info;
  }
  /**
   * Returns the live backing table, not a copy, so writing to it changes this service's settings
   * directly.
   */
  public StreamTable getTable() {
    return service;
  }

  /**
   * Puts every entry of the given table into this service's table, replacing entries with the
   * same key.
   */
  public synchronized void mergeDataTables(StreamTable newData) {
    // A null table has nothing to copy, and merging the table into itself would change nothing, so
    // both cases return before putAll.
    if(newData==null || newData==service) return;
    service.putAll(newData);
  }

  /** Is this service the same as this other one? */
  public boolean isSameAs(String serviceID) {
    if(serviceID==null) {
      return false;
    } else {
      // Compares the composite id from getServiceId, so two services match when type, organisation
      // and institution id all agree, whatever their other settings.
      return getServiceId().equals(serviceID);
    }
  }

  /** Is this service the same as this other one? */
  public boolean isSameAs(OnlineService serv) {
    if(serv==null) {
      return false;
    } else {
      // A null other service is never the same; otherwise the comparison goes through the string
      // form above.
      return isSameAs(serv.getServiceId());
    }
  }

  public String getServiceId() {
    // Joins type, organisation and institution id with colons, for example "T" + ":" + "ORG" + ":"
    // + "123" gives "T:ORG:123". Each part defaults to an empty string, so a service with none of
    // them set gets "::".
    return getServiceType()+":"+getFIOrg()+":"+getFIId();
  }

  /**
   * return the list of payees stored in the service table, creating the
   * backing table if it doesn't exist yet.
   */
  public synchronized OnlinePayeeList getPayees() {
    // The list is created once. If the "payees" entry is absent, an empty table is put into the
    // service table first, so anything added through the list is stored with the rest of the
    // settings.
    if(payeeList==null) {
      StreamTable tmp = (StreamTable)service.get("payees");
      if(tmp==null) {
        tmp = new StreamTable();
        service.put("payees", tmp);
      }
      payeeList = new OnlinePayeeList(tmp);
    }
    return payeeList;
  }

  /**
   * return the list of payments stored in the service table, creating the
   * backing table if it doesn't exist yet.
   */
  public synchronized OnlinePaymentList getPayments() {
    if(paymentList==null) {
      // Same lazy pattern as getPayees, with the "payments" entry as the backing table.
      StreamTable tmp = (StreamTable)service.get("payments");
      if(tmp==null) {
        tmp = new StreamTable();
        service.put("payments", tmp);
      }
      paymentList = new OnlinePaymentList(tmp);
    }
    return paymentList;
  }

  // lazily created per-account lists of payees and payments, by account key
  private final Hashtable acctPayeeLists = new Hashtable();
  /**
   * Both caches hold one list per derived key, such as "payments.1234", so repeated calls for the
   * same account return the same list object.
   */
  private final Hashtable acctPaymentLists = new Hashtable();
  private OnlineMailList mailList = null;

  /**
   * The payees of one account (by its account key), stored in the service table under
   * "payees."+key.
   */
  public synchronized OnlinePayeeList getPayees(OnlineAccountProxy acct) {
    // For an account whose key is "1234" this uses "payees.1234", both as the cache key and as the
    // service-table key. The account must not be null, since its key is read at once.
    String key = "payees."+acct.getAccountKey();
    OnlinePayeeList list = (OnlinePayeeList)acctPayeeLists.get(key);
    // On a cache miss, an existing sub-table is reused; otherwise an empty one is stored.
    // Afterwards the list is cached so later calls skip both lookups.
    if(list==null) {
      StreamTable tmp = (StreamTable)service.get(key);
      if(tmp==null) {
        tmp = new StreamTable();
        service.put(key, tmp);
      }
      list = new OnlinePayeeList(tmp);
      acctPayeeLists.put(key, list);
    }
    return list;
  }

  /**
   * The payments of one account (by its account key), stored in the service table under
   * "payments."+key.
   */
  public synchronized OnlinePaymentList getPayments(OnlineAccountProxy acct) {
    // Mirrors the payee lookup above with the "payments." prefix, for example "payments.1234".
    String key = "payments."+acct.getAccountKey();
    OnlinePaymentList list = (OnlinePaymentList)acctPaymentLists.get(key);
    if(list==null) {
      StreamTable tmp = (StreamTable)service.get(key);
      if(tmp==null) {
        tmp = new StreamTable();
        service.put(key, tmp);
      }
      list = new OnlinePaymentList(tmp);
      acctPaymentLists.put(key, list);
    }
    return list;
  }

  /**
   * The payee of the account's payee list that a payment goes to: the one with the payment's
   * payee list id, else the one with its payee id; null if there is none.
   */
  public synchronized OnlinePayee getPayeeForPayment(OnlineAccountProxy acct, OnlinePayment payment) {
    // Goes through getPayees(acct), so looking up a payee for an account with no payees yet
    // creates and stores its empty payee table.
    OnlinePayeeList payees = getPayees(acct);
    // The list id is tried first. Only when it yields nothing does the search fall back to the
    // payment's payee id.
    OnlinePayee payee = payees.getPayeeByListID(payment.getPayeeListID());
    if(payee!=null) return payee;
    String payeeID = payment.getPayeeID();
    if(payeeID==null) return null;
    // Scans from the last index down, so if several payees share the payee id, the one with the
    // highest index is returned. Null entries are skipped.
    for(int i=payees.getPayeeCount()-1; i>=0; i--) {
      OnlinePayee p = payees.getPayee(i);
      if(p!=null && payeeID.equals(p.getPayeeID())) return p;
    }
    return null;
  }

  /**
   * Sets the token on the per-account payee list, which is created and stored first if this
   * account has none yet.
   */
  public void setPayeeListSyncToken(OnlineAccountProxy acct, String token) {
    getPayees(acct).setPayeeListSyncToken(token);
  }

  /**
   * Same as the payee version, but on the account's payment list.
   */
  public void setPaymentListSyncToken(OnlineAccountProxy acct, String token) {
    getPayments(acct).setPaymentListSyncToken(token);
  }

  /**
   * The e-mail messages exchanged with this service, stored in the service table under "mail".
   */
  public synchronized OnlineMailList getMail() {
    // Lazily wraps the "mail" sub-table, creating and storing an empty one on first use, just like
    // getPayees.
    if(mailList==null) {
      StreamTable tmp = (StreamTable)service.get("mail");
      if(tmp==null) {
        tmp = new StreamTable();
        service.put("mail", tmp);
      }
      mailList = new OnlineMailList(tmp);
    }
    return mailList;
  }

  /** The e-mail synchronisation token of one account (by its account key); null if none. */
  public String getMailListSyncToken(OnlineAccountProxy acct) {
    // Reads "mail_sync_token." plus the account key, for example "mail_sync_token.1234", with null
    // as the default.
    return service.getStr("mail_sync_token."+acct.getAccountKey(), null);
  }

  public void setMailListSyncToken(OnlineAccountProxy acct, String token) {
    // A null token removes the entry rather than storing null, so the getter above returns its
    // null default afterwards.
    if(token==null) {
      service.remove("mail_sync_token."+acct.getAccountKey());
    } else {
      service.put("mail_sync_token."+acct.getAccountKey(), token);
    }
  }

  /**
   * The accounts the service reported as available for the user (last account list download).
   */
  public synchronized OnlineAccountInfo[] getAvailableAccounts() {
    // Any absent entry, or one that is not a StreamVector, gives an empty array rather than null.
    Object acctsObj = service.get("avail_accts");
    if(!(acctsObj instanceof StreamVector)) {
      return new OnlineAccountInfo[0];
    }
    StreamVector accts = (StreamVector)acctsObj;
    Vector result = new Vector();
    for(int i=0; i<accts.size(); i++) {
      Object acct = accts.elementAt(i);
      // Elements that are not StreamTables are skipped, so the returned array can be shorter than
      // the stored vector.
      if(acct instanceof StreamTable) {
        result.addElement(new OnlineAccountInfo((StreamTable)acct));
      }
    }
    OnlineAccountInfo[] infos = new OnlineAccountInfo[result.size()];
    result.copyInto(infos);
    return infos;
  }

  public synchronized void setAvailableAccounts(OnlineAccountInfo[] accounts) {
    StreamVector accts = new StreamVector();
    // The null check sits in the loop condition, so a null array stores an empty vector and clears
    // any earlier list. Each entry's own table is stored, not a copy.
    for(int i=0; accounts!=null && i<accounts.length; i++) {
      accts.addElement(accounts[i].getTable());
    }
    service.put("avail_accts", accts);
  }

  /** The broker id of this (investment) service, from the institution list. */
  public String getInvstBrokerID() {
    // Reads "invst_broker_id", defaulting to an empty string when none was stored.
    return service.getStr("invst_broker_id", "");
  }

  /**
   * True if the institution's profile should be downloaded: it was marked as needed, it was
   * never downloaded, or the last download is more than three days old.
   */
  public boolean needsFIProfileCheck() {
    // An explicit request wins first. Otherwise, a stored date of 0 (the default when never set)
    // also forces a check, as does an age beyond PROFILE_CHECK_INTERVAL measured against the
    // current clock in milliseconds.
    if (service.getBoolean("prof_update_needed", false)) return true;
    long updated = getDateUpdated();
    return updated == 0 || System.currentTimeMillis() - updated > PROFILE_CHECK_INTERVAL;
  }

  /**
   * Marks the institution's profile as needing a download (setDateUpdated clears the mark).
   */
  public void setProfileUpdateNeeded() {
    // Stays set until setDateUpdated removes it.
    service.put("prof_update_needed", true);
  }

  /**
   * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. The long literal keeps the
   * product in long arithmetic.
   */
  private static final long PROFILE_CHECK_INTERVAL = 3L * 24 * 60 * 60 * 1000;

  // the sign-on information of this session, by realm; never written to the file
  private final transient Hashtable authCache = new Hashtable();

  public String getCachedAuth(String realm) {
    // String.valueOf turns a null realm into the key "null", since a Hashtable rejects null keys.
    return (String)authCache.get(String.valueOf(realm));
  }

  public void setCachedAuth(String realm, String authCacheString) {
    // A null value removes the realm's entry, because a Hashtable also rejects null values.
    if(authCacheString==null) {
      authCache.remove(String.valueOf(realm));
    } else {
      authCache.put(String.valueOf(realm), authCacheString);
    }
  }

  public void clearAuthenticationCache() {
    // Drops the cached sign-on data of every realm at once; the stored user ids in the service
    // table are not touched.
    authCache.clear();
  }

  /**
   * The sign-on user id remembered for a realm and account; falls back to the realm's user id.
   */
  public String getUserId(String realm, OnlineAccountProxy acct) {
    // With no account, the realm-wide user id is used. Otherwise the key is like
    // "so_user_id_DEFAULT.1234", and when that is missing the realm-wide value is the default.
    if(acct==null) return getUserId(realm);
    return service.getStr("so_user_id_"+realm+"."+acct.getAccountKey(), getUserId(realm));
  }

  public void setUserId(String realm, OnlineAccountProxy acct, String value) {
    if(acct==null) {
      setUserId(realm, value);
    } else {
      // Only the account-specific key is written; the realm-wide user id is left unchanged.
      service.put("so_user_id_"+realm+"."+acct.getAccountKey(), value);
    }
  }

  /**
   * return true if we should use "extended" billpay "acct to" info.  This
   * is the case when the bill pay message set version is above 1 and the
   * FI is in one of the countries listed above.
   */
  public boolean usesBillPayExtendedAcctTo() {
    // An unset bill-pay version reads as 0, so services without a stored version never use the
    // extended form.
    if(getMsgSetVersion(MESSAGE_TYPE_BILLPAY) <= 1) {
      return false;
    } else {
      // Only the three country codes added in the static block qualify.
      return countriesWithExtendedAcctToInfo.contains(getFICountry());
    }
  }

  /**
   * return true if we should use the PTT account ID field.  This is only
   * the case for services in Switzerland that use extended bill pay
   * "acct to" info.
   */
  public boolean usesPTTAcctIDField() {
    // Implies version above 1 and a country of CHE, DEU or ITA, then narrows to CHE. getFICountry
    // defaults to an empty string, so the equals call has a non-null receiver.
    return usesBillPayExtendedAcctTo() && getFICountry().equals("CHE");
  }

  // Getter and setter methods
  public URL getBootstrapURL() { return getURLField("bootstrap_url"); }
  /**
   * Both read through the private field helpers: a missing type gives an empty string, and a
   * missing or unparsable bootstrap URL gives null.
   */
  public String getServiceType() { return getStringField("type", ""); }
  public String getFIName() { return getStringField("fi_name", ""); }
  public void setFIName(String value) { service.put("fi_name", value); }
  public String getPayeeListSyncToken() {
    // Defaults to null, so an unset token and one cleared by the setter below look the same.
    return service.getStr("payee_sync_token", null);
  }
  public void setPayeeListSyncToken(String token) {
    // Null removes the entry instead of storing null; the payment token setter below follows the
    // same rule.
    if(token==null) {
      service.remove("payee_sync_token");
    } else {
      service.put("payee_sync_token", token);
    }
  }
  public String getPaymentListSyncToken() {
    return service.getStr("payment_sync_token", null);
  }
  public void setPaymentListSyncToken(String token) {
    if(token==null) {
      service.remove("payment_sync_token");
    } else {
      service.put("payment_sync_token", token);
    }
  }
  /**
   * Both default to an empty string; they are two of the three parts of getServiceId and toString.
   */
  public String getFIId() { return service.getStr("fi_id", ""); }
  public String getFIOrg() { return service.getStr("fi_org", ""); }

  /**
   * The key is the prefix followed by the realm name, for example "so_user_id_DEFAULT". A null
   * realm becomes "so_user_id_null" through string concatenation.
   */
  public String getUserId(String realm) {
    return service.getStr("so_user_id_"+realm, "");
  }
  public void setUserId(String realm, String value) {
    service.put("so_user_id_"+realm, value);
  }
  /**
   * Defaults of 4 and 8 apply only when no limit was stored for the realm; nothing here checks
   * that the minimum stays below the maximum.
   */
  public int getMinPasswdLength(String realm) {
    return service.getInt("so_minpasslen_"+realm, 4);
  }
  public void setMinPasswdLength(String realm, int length) {
    service.put("so_minpasslen_"+realm, length);
  }
  public int getMaxPasswdLength(String realm) {
    return service.getInt("so_maxpasslen_"+realm, 8);
  }
  public void setMaxPasswdLength(String realm, int length) {
    service.put("so_maxpasslen_"+realm, length);
  }

  /**
   * Each sign-on rule below is stored per realm with its own prefix, and each getter supplies its
   * own default when the realm has no value.
   */
  public String getPasswdCharType(String realm) {
    return service.getStr("so_passchartype_"+realm, "ALPHAONLY");
  }
  public void setPasswdCharType(String realm, String passChar) {
    service.put("so_passchartype_"+realm, passChar);
  }
  public boolean getPasswdCaseSensitive(String realm) {
    return service.getBoolean("so_passwd_case_sensitive_"+realm, true);
  }
  public void setPasswdCaseSensitive(String realm, boolean newValue) {
    service.put("so_passwd_case_sensitive_"+realm, newValue);
  }
  public boolean getPasswdCanHaveSpecialChars(String realm) {
    return service.getBoolean("so_passwd_special_chars_"+realm, false);
  }
  public void setPasswdCanHaveSpecialChars(String realm, boolean newValue) {
    service.put("so_passwd_special_chars_"+realm, newValue);
  }
  public boolean getPasswdCanHaveSpaces(String realm) {
    return service.getBoolean("so_passwd_spaces_"+realm, false);
  }
  public void setPasswdCanHaveSpaces(String realm, boolean newValue) {
    service.put("so_passwd_spaces_"+realm, newValue);
  }
  public boolean getUserCanChangePIN(String realm) {
    return service.getBoolean("so_can_change_pin_"+realm, true);
  }
  public void setUserCanChangePIN(String realm, boolean newValue) {
    service.put("so_can_change_pin_"+realm, newValue);
  }
  public boolean getMustChngPINFirst(String realm) {
    return service.getBoolean("so_must_chg_pin_first_"+realm, false);
  }
  public void setMustChngPINFirst(String realm, boolean newValue) {
    service.put("so_must_chg_pin_first_"+realm, newValue);
  }
  public String getPasswdType(String realm) {
    // Realms without a stored type are treated as PASSWD_TYPE_FIXED.
    return service.getStr("so_passwd_type_"+realm, PASSWD_TYPE_FIXED);
  }
  public void setPasswdType(String realm, String newValue) {
    service.put("so_passwd_type_"+realm, newValue);
  }

  /**
   * Institution contact details; each getter returns an empty string when the field was never set.
   */
  public void setFIAddress1(String value) { service.put("fi_addr1", value); }
  public String getFIAddress1() { return service.getStr("fi_addr1", ""); }
  public void setFIAddress2(String value) { service.put("fi_addr2", value); }
  public String getFIAddress2() { return service.getStr("fi_addr2", ""); }
  public void setFIAddress3(String value) { service.put("fi_addr3", value); }
  public String getFIAddress3() { return service.getStr("fi_addr3", ""); }
  public void setFICity(String value) { service.put("fi_city", value); }
  public String getFICity() { return service.getStr("fi_city", ""); }
  public void setFIState(String value) { service.put("fi_state", value); }
  public String getFIState() { return service.getStr("fi_state", ""); }
  public void setFIZip(String value) { service.put("fi_zip", value); }
  public String getFIZip() { return service.getStr("fi_zip", ""); }
  public void setFICountry(String value) { service.put("fi_country", value); }
  public String getFICountry() { return service.getStr("fi_country", ""); }
  public void setFIUrl(String value) { service.put("fi_url", value); }
  public String getFIUrl() { return service.getStr("fi_url", ""); }
  public void setFIUrlIsRedirect(boolean value) { service.put("fi_url_is_redirect", value); }
  /**
   * Unlike the other fields here, this flag defaults to true when unset.
   */
  public boolean getFIUrlIsRedirect() { return service.getBoolean("fi_url_is_redirect", true); }
  public void setCustServicePhone(String value) { service.put("fi_cust_svc_phone", value); }
  public String getCustServicePhone() { return service.getStr("fi_cust_svc_phone", ""); }
  public void setTechServicePhone(String value) { service.put("fi_tech_svc_phone", value); }
  public String getTechServicePhone() { return service.getStr("fi_tech_svc_phone", ""); }
  public void setFIEmail(String value) { service.put("fi_email", value); }
  public String getFIEmail() { return service.getStr("fi_email", ""); }

  // tell the OnlineInfo object that something changed so that it gets
  // marked as dirty.
  public void notifyModified() { if(info!=null) { info.setDirty(); } }

  /**
   * Collects the values, not the keys, of every "realm_" entry, with duplicates dropped. For
   * example, banking and billpay both on "DEFAULT" plus signup on "SIGNUP" yield the two names
   * "DEFAULT" and "SIGNUP", sorted by StringUtils.
   */
  public synchronized String[] getRealms() {
    Vector allRealms = new Vector();
    Enumeration keys = service.keys();
    while(keys.hasMoreElements()) {
      Object next = keys.nextElement();
      if(String.valueOf(next).startsWith("realm_")) {
        Object realm = service.get(next);
        if(!allRealms.contains(realm)) {
          allRealms.addElement(realm);
        }
      }
    }
    String[] ret = StringUtils.vectorToStringArray(allRealms);
    StringUtils.sortStringArray(ret);
    return ret;
  }

  /**
   * Records the profile download time in milliseconds, as compared with System.currentTimeMillis
   * in needsFIProfileCheck, and clears the update-needed flag in the same step.
   */
  public void setDateUpdated(long non) { service.put("dt_prof_updated", non); service.remove("prof_update_needed"); }
  /**
   * 0 means never downloaded, which needsFIProfileCheck treats as due.
   */
  public long getDateUpdated() { return service.getLong("dt_prof_updated", 0); }
  public boolean supportsMsgSet(int which) {
    // A version above 0 means supported. Any exception while reading the version is treated as
    // unsupported rather than passed on.
    try {
      return (getMsgSetVersion(which)>0);
    } catch(Exception e) {
      return false;
    }
  }

  // Each message set is stored in the service table under keys made of a
  // prefix and the message set tag:
  // 1) a version
  // 2) a URL, indicating where to send requests for this message set
  // 3) the signon realm, indicating which user+password to send when signing
  // on for this message set
  // 4) other flags such as ofx security, language, sync mode, etc.

  private String getStringField(String name, String defValue) {
    // Plain pass-through to the table, with the given default for a missing key.
    return service.getStr(name, defValue);
  }

  private URL getURLField(String name) {
    URL ret = null;
    try {
      // Any exception while building the URL, such as missing text or text that is not a valid
      // URL, leaves ret null, so callers get null instead of an exception.
      ret = new URL(service.getStr(name, null));
    } catch(Exception e) { }
    return ret;
  }

  private String getMsgSetTag(int msgSetNumber) {
    // Message sets without their own case, including MESSAGE_TYPE_SIGNON and any unknown number,
    // fall to "default". All of them then share keys such as "version_default".
    switch(msgSetNumber) {
      case MESSAGE_TYPE_PROF: return "fiprofile";
      case MESSAGE_TYPE_SIGNUP: return "signup";
      case MESSAGE_TYPE_BANKING: return "banking";
      case MESSAGE_TYPE_CREDITCARD: return "creditcard";
      case MESSAGE_TYPE_INVESTMENT: return "investment";
      case MESSAGE_TYPE_INTERBANKXFR: return "interbankxfr";
      case MESSAGE_TYPE_WIREXFR: return "wirexfr";
      case MESSAGE_TYPE_BILLPAY: return "billpay";
      case MESSAGE_TYPE_EMAIL: return "email";
      case MESSAGE_TYPE_SECLIST: return "seclist";
      case MESSAGE_TYPE_BILLDIR: return "billdir";
      default: return "default";
    }
  }

  /**
   * For the bill-pay set this reads "version_billpay". A missing key gives 0, which supportsMsgSet
   * treats as unsupported.
   */
  public int getMsgSetVersion(int which) {
    return service.getInt("version_"+getMsgSetTag(which), 0);
  }
  /**
   * Parsed on each call, so this returns null when the stored value is missing or fails to parse
   * as a URL.
   */
  public URL getMsgSetURL(int which) {
    return getURLField("ofxurl_"+getMsgSetTag(which));
  }
  public String getMsgSetSecurity(int which) {
    return service.getStr("security_"+getMsgSetTag(which), "NONE");
  }
  public boolean getMsgSetTransportSecure(int which) {
    return service.getBoolean("securetransport_"+getMsgSetTag(which), true);
  }
  public String getMsgSetSignonRealm(int which) {
    // A message set with no stored realm reports "DEFAULT". getRealms, however, lists only realms
    // actually stored.
    return service.getStr("realm_"+getMsgSetTag(which), "DEFAULT");
  }
  public String getMsgSetLanguage(int which) {
    return service.getStr("language_"+getMsgSetTag(which), "ENG");
  }
  public String getMsgSetSyncMode(int which) {
    return service.getStr("syncmode_"+getMsgSetTag(which), "LITE");
  }
  public boolean getMsgSetRspnsFileErrors(int which) {
    return service.getBoolean("rspnsfileerrors_"+getMsgSetTag(which), false);
  }

  // clear the signon realm entries of all message sets
  public void resetRealmInfo() {
    // After this runs, every message set reports the "DEFAULT" realm, and getRealms returns an
    // empty array until realms are set again.
    Enumeration keys = service.keys();
    while(keys.hasMoreElements()) {
      Object next = keys.nextElement();
      if(String.valueOf(next).startsWith("realm_")) {
        service.remove(next);
      }
    }
  }


  public void setMsgSetVersion(int which, int version) {
    service.put("version_"+getMsgSetTag(which), version);
  }
  public void setMsgSetURL(int which, URL url) {
    // Stores the URL object itself under "ofxurl_" plus the tag; getMsgSetURL reads it back with
    // getStr and rebuilds a URL from that.
    service.put("ofxurl_"+getMsgSetTag(which), url);
  }
  public void setMsgSetSecurity(int which, String security) {
    service.put("security_"+getMsgSetTag(which), security);
  }
  public void setMsgSetTransportSecure(int which, boolean secure) {
    service.put("securetransport_"+getMsgSetTag(which), secure);
  }
  public void setMsgSetSignonRealm(int which, String realm) {
    // The stored value is what getRealms collects, so setting the same realm on several message
    // sets still lists it once.
    service.put("realm_"+getMsgSetTag(which), realm);
  }
  public void setMsgSetLanguage(int which, String lang) {
    service.put("language_"+getMsgSetTag(which), lang);
  }
  public void setMsgSetSyncMode(int which, String syncMode) {
    service.put("syncmode_"+getMsgSetTag(which), syncMode);
  }
  public void setMsgSetRspnsFileErrors(int which, boolean newValue) {
    service.put("rspnsfileerrors_"+getMsgSetTag(which), newValue);
  }

  /*
   * signup client setters/getters
   */
  public void setSignupViaClient(boolean client) {
    // The sign-up flags below all default to false when unset, except getSignupClientAcctNumReq,
    // which defaults to true.
    service.put("signup_via_client", client);
  }
  public boolean getSignupViaClient() {
    return service.getBoolean("signup_via_client", false);
  }
  public void setSignupViaWeb(boolean client) {
    service.put("signup_via_web", client);
  }
  public boolean getSignupViaWeb() {
    return service.getBoolean("signup_via_web", false);
  }
  public void setSignupViaOther(boolean client) {
    service.put("signup_via_other", client);
  }
  public boolean getSignupViaOther() {
    return service.getBoolean("signup_via_other", false);
  }
  public void setSignupViaOtherMsg(String value) {
    service.put("signup_via_other_msg", value);
  }
  public String getSignupViaOtherMsg() {
    return service.getStr("signup_via_other_msg", "");
  }
  public void setSignupCanPreauth(boolean cando) {
    service.put("signup_can_preauth", cando);
  }
  public boolean getSignupCanPreauth() {
    return service.getBoolean("signup_can_preauth", false);
  }
  public void setSignupClientAcctNumReq(boolean cando) {
    service.put("signup_client_acct_num_req", cando);
  }
  public boolean getSignupClientAcctNumReq() {
    return service.getBoolean("signup_client_acct_num_req", true);
  }
  public void setSignupViaWebUrl(String value) {
    service.put("signup_via_web_url", value);
  }
  public String getSignupViaWebUrl() {
    return service.getStr("signup_via_web_url", "");
  }

  /*
   * signup accounts getters/setters
   */
  public void setSignupCanChgUserInfo(boolean cando) {
    service.put("signup_can_chg_user_info", cando);
  }
  public boolean getSignupCanChgUserInfo() {
    return service.getBoolean("signup_can_chg_user_info", false);
  }
  public void setSignupAcctsAvail(boolean cando) {
    service.put("signup_accts_avail", cando);
  }
  public boolean getSignupAcctsAvail() {
    return service.getBoolean("signup_accts_avail", false);
  }
  public void setSignupCanActivateAcct(boolean cando) {
    service.put("signup_can_activate_acct", cando);
  }
  public boolean getSignupCanActivateAcct() {
    return service.getBoolean("signup_can_activate_acct", false);
  }

  // setters/getters for banking info
  public void setInvalidAcctTypes(String[] stuff) {
    // String arrays are stored with setField and read back with getStrList, rather than with put
    // and getStr like the single values.
    service.setField("bank_invalid_acct_types", stuff);
  }
  public String[] getInvalidAcctTypes() {
    return service.getStrList("bank_invalid_acct_types");
  }
  public void setBankClosingAvail(boolean newValue) {
    service.put("bank_closing_avail", newValue);
  }
  public boolean getBankClosingAvail() {
    return service.getBoolean("bank_closing_avail", false);
  }
  public void setBankXfrProcessingDaysOff(String[] stuff) {
    service.setField("bank_xfr_proc_days_off", stuff);
  }
  public String[] getBankXfrProcessingDaysOff() {
    return service.getStrList("bank_xfr_proc_days_off");
  }
  public void setBankXfrProcessingEndTime(String tme) {
    service.put("bank_xfr_proc_end_time", tme);
  }
  public String getBankXfrProcessingEndTime() {
    // "???" is returned when no end time is stored; the stop-check and bill-pay end times use the
    // same default.
    return service.getStr("bank_xfr_proc_end_time", "???");
  }
  public void setBankXfrCanScheduleTransfers(boolean son) {
    service.put("bank_xfr_can_sched_xfrs", son);
  }
  public boolean getBankXfrCanScheduleTransfers() {
    return service.getBoolean("bank_xfr_can_sched_xfrs", false);
  }
  public void setBankXfrCanScheduleRecurring(boolean son) {
    service.put("bank_xfr_can_sched_recurring", son);
  }
  public boolean getBankXfrCanScheduleRecurring() {
    return service.getBoolean("bank_xfr_can_sched_recurring", false);
  }
  public void setBankXfrCanModifyTransfers(boolean son) {
    service.put("bank_xfr_can_mod_xfrs", son);
  }
  public boolean getBankXfrCanModifyTransfers() {
    return service.getBoolean("bank_xfr_can_mod_xfrs", false);
  }
  public void setBankXfrCanModifyModels(boolean son) {
    service.put("bank_xfr_can_mod_models", son);
  }
  public boolean getBankXfrCanModifyModels() {
    return service.getBoolean("bank_xfr_can_mod_models", false);
  }
  public void setBankXfrModelWindow(int wind) {
    service.put("bank_xfr_model_window", wind);
  }
  public int getBankXfrModelWindow() {
    // The integer transfer settings below all default to 0 when never stored.
    return service.getInt("bank_xfr_model_window", 0);
  }
  public void setBankXfrDaysWithdrawn(int days) {
    service.put("bank_xfr_days_withdrawn", days);
  }
  public int getBankXfrDaysWithdrawn() {
    return service.getInt("bank_xfr_days_withdrawn", 0);
  }
  public void setBankXfrDefaultDaysToPay(int days) {
    service.put("bank_xfr_default_days_to_pay", days);
  }
  public int getBankXfrDefaultDaysToPay() {
    return service.getInt("bank_xfr_default_days_to_pay", 0);
  }
  public void setBankXfrNeedsTAN(boolean son) {
    service.put("bank_xfr_needs_tan", son);
  }
  public boolean getBankXfrNeedsTAN() {
    return service.getBoolean("bank_xfr_needs_tan", false);
  }
  public void setBankXfrSupportsDTAvail(boolean son) {
    service.put("bank_xfr_supports_dt_avail", son);
  }
  public boolean getBankXfrSupportsDTAvail() {
    return service.getBoolean("bank_xfr_supports_dt_avail", false);
  }


  public void setStopChkProcessingDaysOff(String[] stuff) {
    service.setField("bank_stop_chk_proc_days_off",stuff);
  }
  public String[] getStopChkProcessingDaysOff() {
    return service.getStrList("bank_stop_chk_proc_days_off");
  }
  public void setStopChkProcessingEndTime(String tme) {
    service.put("bank_stop_chk_proc_end_time", tme);
  }
  public String getStopChkProcessingEndTime() {
    return service.getStr("bank_stop_chk_proc_end_time", "???");
  }
  public void setStopChkCanUseRange(boolean son) {
    service.put("bank_stop_chk_can_use_range", son);
  }
  public boolean getStopChkCanUseRange() {
    return service.getBoolean("bank_stop_chk_can_use_range", false);
  }
  public void setStopChkCanUseDescription(boolean son) {
    service.put("bank_stop_chk_can_use_desc", son);
  }
  public boolean getStopChkCanUseDescription() {
    return service.getBoolean("bank_stop_chk_can_use_desc", false);
  }
  public void setStopChkFee(String fee) {
    service.put("bank_stop_chk_fee", fee);
  }
  public String getStopChkFee() {
    return service.getStr("bank_stop_chk_fee", "");
  }

  public void setBankCanEmail(boolean son) {
    service.put("bank_email_enabled", son);
  }
  public boolean getBankCanEmail() {
    return service.getBoolean("bank_email_enabled", false);
  }
  public void setBankCanNotify(boolean son) {
    service.put("bank_email_can_notify", son);
  }
  public boolean getBankCanNotify() {
    return service.getBoolean("bank_email_can_notify", false);
  }


  // setters/getters for billpay info
  public void setBillPayDaysWithdrawn(int days) {
    // Bill-pay day counts and windows below are stored as integers under "bp_" keys and default to
    // 0.
    service.put("bp_dayswith", days);
  }
  public int getBillPayDaysWithdrawn() {
    return service.getInt("bp_dayswith", 0);
  }
  public void setBillPayDefaultDaysToPay(int days) {
    service.put("bp_default_days_to_pay", days);
  }
  public int getBillPayDefaultDaysToPay() {
    return service.getInt("bp_default_days_to_pay", 0);
  }
  public void setBillPayXfrDaysWith(int xfrdays) {
    service.put("bp_xferdayswith", xfrdays);
  }
  public int getBillPayXfrDaysWith() {
    return service.getInt("bp_xferdayswith", 0);
  }
  public void setBillPayXfrDefaultDaysToPay(int days) {
    service.put("bp_xfer_default_days_to_pay", days);
  }
  public int getBillPayXfrDefaultDaysToPay() {
    return service.getInt("bp_xfer_default_days_to_pay", 0);
  }
  public void setBillPayProcessingDaysOff(String[] stuff) {
    service.setField("bp_proc_days_off", stuff);
  }
  public String[] getBillPayProcessingDaysOff() {
    return service.getStrList("bp_proc_days_off");
  }
  public void setBillPayProcessingEndTime(String tme) {
    service.put("bp_proc_end_time", tme);
  }
  public String getBillPayProcessingEndTime() {
    return service.getStr("bp_proc_end_time", "???");
  }
  public void setBillPayModelWindow(int window) {
    service.put("bp_model_window", window);
  }
  /**
   * Returns the stored bill-pay model window from "bp_model_window", or 0 when none was stored.
   */
  public int setBillPayModelWindow() {
    return service.getInt("bp_model_window", 0);
  }
  public void setBillPayPostProcessingWindow(int days) {
    service.put("bp_post_proc_window", days);
  }
  public int getBillPayPostProcessingWindow() {
    return service.getInt("bp_post_proc_window", 0);
  }
  public void setBillPaySupportsStatusModRs(boolean son) {
    service.put("bp_supports_status_mod_rs", son);
  }
  public boolean getBillPaySupportsStatusModRs() {
    return service.getBoolean("bp_supports_status_mod_rs", false);
  }
  public void setBillPaySupportsPmtByAddr(boolean son) {
    service.put("bp_supports_pmt_by_addr", son);
  }
  public boolean getBillPaySupportsPmtByAddr() {
    return service.getBoolean("bp_supports_pmt_by_addr", false);
  }
  public void setBillPaySupportsPmtByXfr(boolean son) {
    service.put("bp_supports_pmt_by_xfr", son);
  }
  public boolean getBillPaySupportsPmtByXfr() {
    return service.getBoolean("bp_supports_pmt_by_xfr", false);
  }
  public void setBillPaySupportsPmtByPayeeId(boolean son) {
    service.put("bp_supports_pmt_by_payeeid", son);
  }
  public boolean getBillPaySupportsPmtByPayeeId() {
    return service.getBoolean("bp_supports_pmt_by_payeeid", false);
  }
  public void setBillPayCanAddPayee(boolean son) {
    service.put("bp_can_add_payee", son);
  }
  public boolean getBillPayCanAddPayee() {
    return service.getBoolean("bp_can_add_payee", false);
  }
  public void setBillPayHasExtendedPmt(boolean son) {
    service.put("bp_has_extended_pmt", son);
  }
  public boolean getBillPayHasExtendedPmt() {
    return service.getBoolean("bp_has_extended_pmt", false);
  }
  public void setBillPayCanModPayments(boolean son) {
    service.put("bp_can_mod_pmts", son);
  }
  public boolean getBillPayCanModPayments() {
    return service.getBoolean("bp_can_mod_pmts", false);
  }
  public void setBillPayCanModModels(boolean son) {
    service.put("bp_can_mod_models", son);
  }
  /**
   * Returns the stored "bp_can_mod_models" flag, or false when none was stored.
   */
  public boolean setBillPayCanModModels() {
    return service.getBoolean("bp_can_mod_models", false);
  }
  public void setBillPaySupportsDifftFirstPmt(boolean son) {
    service.put("bp_difft_first_pmt", son);
  }
  public boolean getBillPaySupportsDifftFirstPmt() {
    return service.getBoolean("bp_difft_first_pmt", false);
  }
  public void setBillPaySupportsDifftLastPmt(boolean son) {
    service.put("bp_difft_last_pmt", son);
  }
  public boolean getBillPaySupportsDifftLastPmt() {
    return service.getBoolean("bp_difft_last_pmt", false);
  }
  public void setBillPayNeedsTANPayment(boolean son) {
    service.put("bp_need_tan_pmt", son);
  }
  public boolean getBillPayNeedsTANPayment() {
    return service.getBoolean("bp_need_tan_pmt", false);
  }
  public void setBillPayNeedsTANPayee(boolean son) {
    service.put("bp_need_tan_payee", son);
  }
  public boolean getBillPayNeedsTANPayee() {
    return service.getBoolean("bp_need_tan_payee", false);
  }
  public void setBillPaySupportsDtAvail(boolean son) {
    service.put("bp_supports_dt_avail", son);
  }
  public boolean getBillPaySupportsDtAvail() {
    return service.getBoolean("bp_supports_dt_avail", false);
  }

  // setters/getters for creditcard
  public void setCreditCardClosingAvail(boolean son) {
    service.put("cc_closing_avail", son);
  }
  public boolean getCreditCardClosingAvail() {
    return service.getBoolean("cc_closing_avail", false);
  }

  // setters/getters for email
  public void setEmailSupportsGeneric(boolean son) {
    // Stored under "email_mail_supported"; defaults to false, as does the MIME flag below.
    service.put("email_mail_supported", son);
  }
  public boolean getEmailSupportsGeneric() {
    return service.getBoolean("email_mail_supported", false);
  }
  public void setEmailSupportsGetMime(boolean son) {
    service.put("email_supports_get_mime", son);
  }
  public boolean getEmailSupportsGetMime() {
    return service.getBoolean("email_supports_get_mime", false);
  }

  public String toString() {
    // Display form such as "Name (ORG:123)"; unlike getServiceId it leaves out the service type.
    return getFIName()+" ("+getFIOrg()+":"+getFIId()+")";
  }

  /**
   * The info may be null. The table is used as is, so the same StreamTable given to two services
   * would make them share every setting.
   */
  public OnlineService(OnlineInfo info, StreamTable table) {
    this.info = info;
    this.service = table;
  }

}

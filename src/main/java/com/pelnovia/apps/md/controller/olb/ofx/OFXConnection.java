/*
 * Builds OFX requests as trees of OFXTag, posts them over HTTP in Cp1252 to the URL the
 * OnlineService holds for each message set, and parses the SGML reply back into an OFXTag tree
 * that is then copied into the service, accounts, payees, payments and mail. A request is a signon
 * from buildSignonRQ, then one message set wrapper named with its version, then a transaction with
 * a fresh TRNUID. Replies that are read further pass checkSignonStatus or checkSignon and then
 * checkMsgStatus. Statuses whose severity is not 0 are queued in messages; the OnlineAccountProxy
 * entry points pass that queue to the OFXUIProxy in a finally block and clear it. Later requests
 * read the versions, URLs and signon realms that refreshServiceInfo stores, and they fail with
 * "URL for service unknown" when their set has none. Credentials are cached per signon realm in
 * the service and dropped again when a signon fails.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ErrorMessage;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineAccountInfo;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineBankAcctToInterface;
import com.pelnovia.apps.md.model.OnlineCCAcctToInterface;
import com.pelnovia.apps.md.model.OnlineExtdPayeeInterface;
import com.pelnovia.apps.md.model.OnlineMail;
import com.pelnovia.apps.md.model.OnlineMailList;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayeeInterface;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlinePaymentList;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class OFXConnection {
  private static final String USER_AGENT = "Mozilla/4.0 (compatible; "+Main.DESCRIPTIVE_NAME+")";
  private static final String CONTENT_TYPE = "application/x-ofx";
  private static final String CLIENT_ROUTING = "MSGSET";
  private static final String CHARSET = "1252";
  private static final String ENCODING = "Cp1252";
  private static final String APP_ID = "QWIN";
  private static final String APP_VER = "0900";

  /** Mirrors Main.DEBUG; OnlineManager sets it before it makes each connection. */
  public static boolean DEBUG = false;
  /**
   * Set while the console window is showing: every request and response is then also written to
   * System.err, which the console shows.
   */
  public static boolean DEBUG_MESSAGES = false;
  /**
   * The APPID and APPVER sent in every signon. Main replaces them with the preferences ofx.app_id
   * and ofx.app_version when those are set.
   */
  public static String DEFAULT_APP_ID = APP_ID;
  public static String DEFAULT_APP_VER = APP_VER;

  /**
   * Static, so every connection in the process draws from one sequence. generateUNIQUEID appends
   * it to the current time, which keeps two ids made in the same millisecond apart.
   */
  private static long counter = 0;

  private Main main;
  private OnlineService service;
  /**
   * buildSignonRQ adds a SESSCOOKIE tag only while this is non-null.
   */
  private String sessionCookie = null;
  private String security = "NONE";
  /**
   * Written into the VERSION header of every request, and the constructor uses it to pick the
   * OFXInfo, so headers and status tables agree.
   */
  private String version = "102";
  private String encoding = "USASCII";
  /**
   * Gives checkMsgStatus the severity and text of each status code and is handed to OFXParser in
   * readResponse.
   */
  private OFXInfo ofxInfo;
  /**
   * Parses every OFX date read from a reply; it is set in the constructor, before any method can
   * run.
   */
  private OFXDateFormatter dtFmt = null;
  private DateFormat dfmt;
  /**
   * Queue of ErrorMessage entries filled by addMessage from non-success statuses and currency
   * mismatches; reportMessages empties it into the UI proxy.
   */
  private Vector messages = new Vector();

  public int getMessageCount()
  {
    return messages.size();
  }

  public ErrorMessage getMessage(int index)
  {
    // index must lie below getMessageCount; elementAt throws for any other value.
    return (ErrorMessage)messages.elementAt(index);
  }

  public void clearMessages()
  {
    messages.removeAllElements();
  }

  private void addMessage(int code, String message, String detail)
  {
    messages.addElement(new ErrorMessage(code, message, detail));
  }

  private OFXInfo getOFXInfo()
  {
    return ofxInfo;
  }

  /**
   * The FI aggregate, ORG first and FID second, that names the institution in each signon; both
   * values are sent as the service stores them.
   */
  private OFXTag getFISubTag(String fiId, String fiOrg)
  {
    OFXTag fiTag = new OFXTag("FI", null);
    OFXTag tag = new OFXTag("ORG", fiOrg);
    fiTag.addSubTag(tag);
    tag = new OFXTag("FID", fiId);
    fiTag.addSubTag(tag);
    return fiTag;
  }

  /**
   * Builds SIGNONMSGSRQVn holding SONRQ: the client time, the credentials, the language and
   * institution of the service, the application id and version, and the session cookie while one
   * is held. n is the service's version for msgSetType, taken as 1 when it is 0 or negative, so
   * version 2 gives SIGNONMSGSRQV2 and version 0 gives SIGNONMSGSRQV1. Callers add the result as
   * the first child of OFX and put their own message set after it; changePIN places its request
   * inside the wrapper instead.
   */
  private OFXTag buildSignonRQ(OFXAuthInfo authInfo, int msgSetType)
    throws Exception
  {
    service.getMsgSetSignonRealm(msgSetType);

    OFXTag signonRq = new OFXTag("SONRQ", null);
    OFXTag tag = null;

    tag = new OFXTag("DTCLIENT", OFXValue.formatDateYYYYMMDDHHMMSS_MMM(new Date()));

    signonRq.addSubTag(tag);
    // An anonymous signon sends a fixed anonymous user id and password in place of the user's.
    if (authInfo.getAuthType() == OFXAuthInfo.AUTH_TYPE_ANONYMOUS)
    {
      tag = new OFXTag("USERID", "anonymous00000000000000000000000");
      signonRq.addSubTag(tag);
      tag = new OFXTag("USERPASS", "anonymous00000000000000000000000");
      signonRq.addSubTag(tag);
    }
    else
    {
      tag = new OFXTag("USERID", authInfo.getUserId());
      signonRq.addSubTag(tag);
      tag = new OFXTag("USERPASS", authInfo.getPasswd());
      signonRq.addSubTag(tag);
      // One-time and hardware-token logins add the extra code as ONETIMEPASS, after the password.
      if ((authInfo.getAuthType() == OFXAuthInfo.AUTH_TYPE_ONETIME) || (authInfo.getAuthType() == OFXAuthInfo.AUTH_TYPE_HWTOKEN))
      {
        tag = new OFXTag("ONETIMEPASS", authInfo.getExtraAuth());
        signonRq.addSubTag(tag);
      }
    }
    // GENUSERKEY is sent as false, so no user key is asked for.
    tag = new OFXTag("GENUSERKEY", OFXValue.formatBoolean(false));
    signonRq.addSubTag(tag);
    // LANGUAGE comes from the set's stored core info, which setMessageSetCoreInfo fills with ENG
    // when the profile gives none.
    tag = new OFXTag("LANGUAGE", service.getMsgSetLanguage(msgSetType));
    signonRq.addSubTag(tag);
    tag = getFISubTag(service.getFIId(), service.getFIOrg());
    signonRq.addSubTag(tag);
    tag = new OFXTag("APPID", DEFAULT_APP_ID);
    signonRq.addSubTag(tag);
    tag = new OFXTag("APPVER", DEFAULT_APP_VER);
    signonRq.addSubTag(tag);

    if (sessionCookie != null)
    {
      tag = new OFXTag("SESSCOOKIE", sessionCookie);
      signonRq.addSubTag(tag);
    }

    int msgSetVersion = service.getMsgSetVersion(msgSetType);
    if (msgSetVersion <= 0) msgSetVersion = 1;

    OFXTag signonMsgs = new OFXTag("SIGNONMSGSRQV" + msgSetVersion);
    signonMsgs.addSubTag(signonRq);

    return signonMsgs;
  }

  /**
   * Opens a PROFTRNRQ carrying a new TRNUID; buildFIProfileV1RQ adds PROFRQ into it.
   */
  private OFXTag getPROFTRNRQ()
    throws Exception
  {
    OFXTag trnRq = new OFXTag("PROFTRNRQ");
    OFXTag tag = new OFXTag("TRNUID", generateUNIQUEID());
    trnRq.addSubTag(tag);
    return trnRq;
  }

  /**
   * Builds PROFMSGSRQV1, holding PROFTRNRQ, holding PROFRQ, with CLIENTROUTING sent as MSGSET.
   * DTPROFUP is the service's stored profile date, or time 0 when there is no service. That date
   * is the one refreshServiceInfo saved from the last DTPROFUP received, so the server can tell
   * whether its profile is newer than the client's copy.
   */
  private OFXTag buildFIProfileV1RQ()
    throws Exception
  {
    OFXTag profMsgs = new OFXTag("PROFMSGSRQV1");

    OFXTag profRq = new OFXTag("PROFRQ", null);
    OFXTag tag = null;

    tag = new OFXTag("CLIENTROUTING", "MSGSET");
    profRq.addSubTag(tag);

    if (service == null)
    {
      tag = new OFXTag("DTPROFUP", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(0L)));

      profRq.addSubTag(tag);
    }
    else {
      tag = new OFXTag("DTPROFUP", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(service.getDateUpdated())));

      profRq.addSubTag(tag);
    }

    tag = getPROFTRNRQ();
    tag.addSubTag(profRq);

    profMsgs.addSubTag(tag);
    return profMsgs;
  }

  /**
   * Returns the time in milliseconds, a dash and the counter, which it then raises: time 1000 with
   * counter 7 gives "1000-7" and leaves counter at 8. It is synchronized, so two threads calling
   * the same connection cannot read the same counter value.
   */
  private synchronized String generateUNIQUEID()
  {
    return new StringBuffer().append(String.valueOf(new Date().getTime())).append("-").append(counter++).toString();
  }

  /**
   * Builds PINCHTRNRQ, holding PINCHRQ with the user id stored for the signon realm and the new
   * password. changePIN nests it inside the signon wrapper.
   */
  private OFXTag buildChgPINV1RQ(String newPassword)
    throws Exception
  {
    OFXTag trnRq = new OFXTag("PINCHTRNRQ", null);
    OFXTag tag = new OFXTag("TRNUID", generateUNIQUEID());
    trnRq.addSubTag(tag);

    OFXTag pinChRq = new OFXTag("PINCHRQ", null);
    trnRq.addSubTag(pinChRq);

    String realm = service.getMsgSetSignonRealm(OnlineService.MESSAGE_TYPE_SIGNON);

    tag = new OFXTag("USERID", service.getUserId(realm));

    pinChRq.addSubTag(tag);
    tag = new OFXTag("NEWUSERPASS", newPassword);

    pinChRq.addSubTag(tag);
    return trnRq;
  }

  /**
   * Signs on for the signon set and carries the password change in the same request, then posts it
   * to the signon set's URL. A missing URL raises an Exception only after the request tree has
   * been built, so nothing is sent in that case.
   */
  public void changePIN(OFXAuthInfo authInfo, String newPassword)
    throws Exception
  {
    initSecureServices();
    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag signon = buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_SIGNON);
    OFXTag pinChange = buildChgPINV1RQ(newPassword);
    signon.addSubTag(pinChange);
    ofx.addSubTag(signon);

    URL url = service.getMsgSetURL(OnlineService.MESSAGE_TYPE_SIGNON);

    if (url == null) {
      throw new Exception("URL for service unknown");
    }
    sendMessage(url, version, ofx);
  }

  /**
   * Returns the whole anonymous profile request without sending it; refreshServiceInfo posts it.
   */
  public OFXTag createFIProfileRequest()
    throws Exception
  {
    initSecureServices();
    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag tag = buildSignonRQ(new OFXAuthInfo(), OnlineService.MESSAGE_TYPE_PROF);
    ofx.addSubTag(tag);

    tag = buildFIProfileV1RQ();
    ofx.addSubTag(tag);

    return ofx;
  }

  /**
   * Fetches the institution profile and stores it in the service: the URL, version, security and
   * realm of each message set, the capabilities of each set, the password rules of each realm, and
   * the institution's name, address and contacts. The profile set's URL is used when known, else
   * the bootstrap URL. Both the signon status and the PROFTRNRS status must pass before the stored
   * profile is touched.
   */
  public void refreshServiceInfo()
    throws Exception
  {
    initSecureServices();

    URL url = service.getMsgSetURL(OnlineService.MESSAGE_TYPE_PROF);

    if (url == null) {
      // Before any profile has been read there is no profile URL, so the bootstrap URL is how the
      // first request finds the server.
      url = service.getBootstrapURL();
      if (url == null) {
        throw new Exception("URL for service unknown");
      }
    }

    OFXTag request = null;

    request = createFIProfileRequest();

    OFXTag response = sendMessage(url, version, request);

    checkSignonStatus(response);

    OFXTag profMsgs = response.getSubTag("PROFMSGSRSV1");
    OFXTag profTrnRs = profMsgs.getSubTag("PROFTRNRS");

    // checkMsgStatus has already thrown for a failing status; a status of 1 ends here, before
    // realm info is reset, so the stored profile stays as it was.
    if (checkMsgStatus(profTrnRs, true) == 1) return;

    OFXTag profRs = profTrnRs.getSubTag("PROFRS");
    OFXTag msgSetList = profRs.getSubTag("MSGSETLIST");

    // Reset only after the reply passed both checks, so the old profile is dropped only once a new
    // one has arrived.
    service.resetRealmInfo();

    OFXTag signonMsgSet = msgSetList.getSubTag("SIGNONMSGSET");

    // Where a set lists both V1 and V2, V2 is read second and its values overwrite those of V1;
    // the same order holds for every set below.
    if (signonMsgSet != null) {
      OFXTag signonVersion = null;
      if ((signonVersion = signonMsgSet.getSubTag("SIGNONMSGSETV1")) != null) {
        setMessageSetCoreInfo(signonVersion.getSubTag("MSGSETCORE"), 2);
      }
      if ((signonVersion = signonMsgSet.getSubTag("SIGNONMSGSETV2")) != null) {
        setMessageSetCoreInfo(signonVersion.getSubTag("MSGSETCORE"), 2);
      }
    }
    // The finally block calls notifyModified even when reading throws halfway, so listeners see
    // whatever was stored up to the failure.
    try
    {
      OFXTag msgSet;
      OFXTag versionTag;

      msgSet = msgSetList.getSubTag("SIGNUPMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("SIGNUPMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 3);

          handleSignupMsgSet(versionTag, 1);
        }
        if ((versionTag = msgSet.getSubTag("SIGNUPMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 3);

          handleSignupMsgSet(versionTag, 2);
        }
      }
      msgSet = msgSetList.getSubTag("BANKMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("BANKMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 4);

          handleBankMsgSet(versionTag, 1);
        }
        if ((versionTag = msgSet.getSubTag("BANKMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 4);

          handleBankMsgSet(versionTag, 2);
        }
      }
      msgSet = msgSetList.getSubTag("CREDITCARDMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("CREDITCARDMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 5);

          handleCreditCardMsgSet(versionTag, 1);
        }
        if ((versionTag = msgSet.getSubTag("CREDITCARDMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 5);

          handleCreditCardMsgSet(versionTag, 2);
        }
      }
      msgSet = msgSetList.getSubTag("BILLPAYMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("BILLPAYMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 9);

          handleBillPayMsgSet(versionTag, 1);
        }
        if ((versionTag = msgSet.getSubTag("BILLPAYMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 9);

          handleBillPayMsgSet(versionTag, 2);
        }
      }
      msgSet = msgSetList.getSubTag("EMAILMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("EMAILMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 10);

          handleEmailMsgSet(versionTag, 1);
        }
        if ((versionTag = msgSet.getSubTag("EMAILMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 10);

          handleEmailMsgSet(versionTag, 2);
        }
      }
      msgSet = msgSetList.getSubTag("PROFMSGSET");

      if (msgSet != null) {
        if ((versionTag = msgSet.getSubTag("PROFMSGSETV1")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 1);
        }

        if ((versionTag = msgSet.getSubTag("PROFMSGSETV2")) != null) {
          setMessageSetCoreInfo(versionTag.getSubTag("MSGSETCORE"), 1);
        }

      }

      OFXTag signonInfoList = profRs.getSubTag("SIGNONINFOLIST");

      // Each SIGNONINFO sets the password rules of its realm, and a missing SIGNONREALM files them
      // under DEFAULT. Missing tags give a length of 4 to 8, case sensitive, no special characters
      // or spaces, PIN change allowed but not required first, and FIXED type.
      for (int i = 0; i < signonInfoList.getSubTagCount(); i++) {
        OFXTag signonInfo = signonInfoList.getSubTag(i);

        if ("SIGNONINFO".equals(signonInfo.getName()))
        {
          String realm = signonInfo.getStrSubTag("SIGNONREALM", "DEFAULT");

          service.setMinPasswdLength(realm, signonInfo.getIntSubTag("MIN", 4));

          service.setMaxPasswdLength(realm, signonInfo.getIntSubTag("MAX", 8));

          service.setPasswdCharType(realm, signonInfo.getStrSubTag("CHARTYPE", ""));

          service.setPasswdCaseSensitive(realm, signonInfo.getBoolSubTag("CASESEN", true));

          service.setPasswdCanHaveSpecialChars(realm, signonInfo.getBoolSubTag("SPECIAL", false));

          service.setPasswdCanHaveSpaces(realm, signonInfo.getBoolSubTag("SPACES", false));

          service.setUserCanChangePIN(realm, signonInfo.getBoolSubTag("PINCH", true));

          service.setMustChngPINFirst(realm, signonInfo.getBoolSubTag("CHGPINFIRST", false));

          service.setPasswdType(realm, signonInfo.getStrSubTag("PWTYPE", "FIXED"));
        }
      }

      service.setFIName(profRs.getStrSubTag("FINAME", ""));
      service.setFIAddress1(profRs.getStrSubTag("ADDR1", ""));
      service.setFIAddress2(profRs.getStrSubTag("ADDR2", ""));
      service.setFIAddress3(profRs.getStrSubTag("ADDR3", ""));
      service.setFICity(profRs.getStrSubTag("CITY", ""));
      service.setFIState(profRs.getStrSubTag("STATE", ""));
      service.setFIZip(profRs.getStrSubTag("POSTALCODE", ""));
      service.setFICountry(profRs.getStrSubTag("COUNTRY", ""));
      // URL2 is preferred over URL when both are present.
      if (profRs.hasSubTag("URL2")) {
        service.setFIUrl(profRs.getStrSubTag("URL2", ""));
      }
      else
      {
        service.setFIUrl(profRs.getStrSubTag("URL", ""));
      }

      // An absent URLGETREDIRECT counts as true.
      service.setFIUrlIsRedirect(profRs.getBoolSubTag("URLGETREDIRECT", true));

      service.setCustServicePhone(profRs.getStrSubTag("CSPHONE", ""));
      service.setTechServicePhone(profRs.getStrSubTag("TSPHONE", ""));
      service.setFIEmail(profRs.getStrSubTag("EMAIL", ""));

      // The stored DTPROFUP is what buildFIProfileV1RQ sends back on the next refresh.
      service.setDateUpdated(dtFmt.parseDate(profRs.getStrSubTag("DTPROFUP", "")).getTime());
    }
    finally
    {
      service.notifyModified();
    }
  }

  /**
   * Records whether generic mail and MIME retrieval are offered; an absent tag counts as not
   * offered.
   */
  private void handleEmailMsgSet(OFXTag msgSet, int msgSetVersion)
    throws Exception
  {
    service.setEmailSupportsGeneric(msgSet.getBoolSubTag("MAILSUP", false));

    service.setEmailSupportsGetMime(msgSet.getBoolSubTag("GETMIMESUP", false));
  }

  /**
   * Stores the bill pay profile. Day counts and windows are 0 when absent, the processing end time
   * is "???" when absent, and each capability flag is false when absent. PROCDAYSOFF is read as a
   * list of strings.
   */
  private void handleBillPayMsgSet(OFXTag msgSet, int msgSetVersion)
    throws Exception
  {
    service.setBillPayDaysWithdrawn(msgSet.getIntSubTag("DAYSWITH", 0));

    service.setBillPayDefaultDaysToPay(msgSet.getIntSubTag("DFLTDAYSTOPAY", 0));

    service.setBillPayXfrDaysWith(msgSet.getIntSubTag("XFERDAYSWITH", 0));

    service.setBillPayXfrDefaultDaysToPay(msgSet.getIntSubTag("XFERDFLTDAYSTOPAY", 0));

    service.setBillPayProcessingDaysOff(msgSet.getStrListSubTag("PROCDAYSOFF"));

    service.setBillPayProcessingEndTime(msgSet.getStrSubTag("PROCENDTM", "???"));

    service.setBillPayModelWindow(msgSet.getIntSubTag("MODELWND", 0));

    service.setBillPayPostProcessingWindow(msgSet.getIntSubTag("POSTPROCWND", 0));

    service.setBillPaySupportsStatusModRs(msgSet.getBoolSubTag("STSVIAMODS", false));

    service.setBillPaySupportsPmtByAddr(msgSet.getBoolSubTag("PMTBYADDR", false));

    service.setBillPaySupportsPmtByXfr(msgSet.getBoolSubTag("PMTBYXFER", false));

    service.setBillPaySupportsPmtByPayeeId(msgSet.getBoolSubTag("PMTBYPAYEEID", false));

    service.setBillPayCanAddPayee(msgSet.getBoolSubTag("CANADDPAYEE", false));

    service.setBillPayHasExtendedPmt(msgSet.getBoolSubTag("HASEXTDPMT", false));

    service.setBillPayCanModPayments(msgSet.getBoolSubTag("CANMODPMTS", false));

    service.setBillPayCanModModels(msgSet.getBoolSubTag("CANMODMDLS", false));

    service.setBillPaySupportsDifftFirstPmt(msgSet.getBoolSubTag("DIFFFIRSTPMT", false));

    service.setBillPaySupportsDifftLastPmt(msgSet.getBoolSubTag("DIFFLASTPMT", false));

    service.setBillPayNeedsTANPayment(msgSet.getBoolSubTag("NEEDTANPMT", false));

    service.setBillPayNeedsTANPayee(msgSet.getBoolSubTag("NEEDTANPAYEE", false));

    service.setBillPaySupportsDtAvail(msgSet.getBoolSubTag("SUPPORTDTAVAIL", false));
  }

  private void handleCreditCardMsgSet(OFXTag msgSet, int msgSetVersion)
    throws Exception
  {
    service.setCreditCardClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));
  }

  /**
   * Version 1 lists account types under ACCTTYPE and version 2 under ACCTTYPE2; any other version
   * stores an empty array. The XFERPROF, STPCHKPROF and EMAILPROF profiles are each read only when
   * present, so one that is missing leaves the values an earlier refresh stored.
   */
  private void handleBankMsgSet(OFXTag msgSet, int msgSetVersion)
    throws Exception
  {
    if (msgSetVersion == 1) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE"));
    }
    else if (msgSetVersion == 2) {
      service.setInvalidAcctTypes(msgSet.getStrListSubTag("ACCTTYPE2"));
    }
    else {
      service.setInvalidAcctTypes(new String[0]);
    }
    service.setBankClosingAvail(msgSet.getBoolSubTag("CLOSINGAVAIL", false));

    OFXTag profile = msgSet.getSubTag("XFERPROF");
    if (profile != null) {
      service.setBankXfrProcessingDaysOff(profile.getStrListSubTag("PROCDAYSOFF"));

      service.setBankXfrProcessingEndTime(profile.getStrSubTag("PROCENDTM", ""));

      service.setBankXfrCanScheduleTransfers(profile.getBoolSubTag("CANSCHED", false));

      service.setBankXfrCanScheduleRecurring(profile.getBoolSubTag("CANRECUR", false));

      service.setBankXfrCanModifyTransfers(profile.getBoolSubTag("CANMODXFERS", false));

      service.setBankXfrCanModifyModels(profile.getBoolSubTag("CANMODMDLS", false));

      service.setBankXfrModelWindow(profile.getIntSubTag("MODELWND", 0));

      service.setBankXfrDaysWithdrawn(profile.getIntSubTag("DAYSWITH", 0));

      service.setBankXfrDefaultDaysToPay(profile.getIntSubTag("DFLTDAYSTOPAY", 0));

      service.setBankXfrNeedsTAN(profile.getBoolSubTag("NEEDTANTRANSFER", false));

      service.setBankXfrSupportsDTAvail(profile.getBoolSubTag("SUPPORTDTAVAIL", false));
    }

    profile = msgSet.getSubTag("STPCHKPROF");
    if (profile != null) {
      service.setStopChkProcessingDaysOff(profile.getStrListSubTag("PROCDAYSOFF"));

      service.setStopChkProcessingEndTime(profile.getStrSubTag("PROCENDTM", ""));

      service.setStopChkCanUseRange(profile.getBoolSubTag("CANUSERANGE", false));

      service.setStopChkCanUseDescription(profile.getBoolSubTag("CANUSEDESC", false));

      service.setStopChkFee(profile.getStrSubTag("STPCHKFEE", ""));
    }

    profile = msgSet.getSubTag("EMAILPROF");
    if (profile != null) {
      service.setBankCanEmail(profile.getBoolSubTag("CANEMAIL", false));

      service.setBankCanNotify(profile.getBoolSubTag("CANNOTIFY", false));
    }
  }

  /**
   * Clears the enrollment settings first: no method, no preauthorization, account number required.
   * A reply without any enrollment aggregate therefore leaves none of them stale. Only the first
   * of CLIENTENROLL, WEBENROLL and OTHERENROLL that is present is read.
   */
  private void handleSignupMsgSet(OFXTag msgSet, int msgSetVersion)
    throws Exception
  {
    service.setSignupViaClient(false);
    service.setSignupViaWeb(false);
    service.setSignupViaOther(false);
    service.setSignupViaOtherMsg("");
    service.setSignupCanPreauth(false);
    service.setSignupClientAcctNumReq(true);

    if (msgSet.hasSubTag("CLIENTENROLL")) {
      OFXTag clientEnroll = msgSet.getSubTag("CLIENTENROLL");
      service.setSignupViaClient(true);
      service.setSignupClientAcctNumReq(clientEnroll.getBoolSubTag("ACCTREQUIRED", true));
    }
    else if (msgSet.hasSubTag("WEBENROLL")) {
      OFXTag webEnroll = msgSet.getSubTag("WEBENROLL");
      service.setSignupViaWeb(true);
      // Version 1 gives the enrollment web address in URL, and later versions give it in URL2.
      if (msgSetVersion == 1) {
        service.setSignupViaWebUrl(webEnroll.getStrSubTag("URL", ""));
      }
      else {
        service.setSignupViaWebUrl(webEnroll.getStrSubTag("URL2", ""));
      }
    }
    else if (msgSet.hasSubTag("OTHERENROLL")) {
      OFXTag otherEnroll = msgSet.getSubTag("OTHERENROLL");
      service.setSignupViaOther(true);
      service.setSignupViaOtherMsg(otherEnroll.getStrSubTag("MESSAGE", ""));
    }

    service.setSignupCanChgUserInfo(msgSet.getBoolSubTag("CHGUSERINFO", false));

    service.setSignupAcctsAvail(msgSet.getBoolSubTag("AVAILACCTS", false));

    service.setSignupCanActivateAcct(msgSet.getBoolSubTag("CLIENTACTREQ", false));

    // PREAUTH is read only for version 2; other versions keep the false set above.
    if (msgSetVersion == 2)
      service.setSignupCanPreauth(msgSet.getBoolSubTag("PREAUTH", false));
  }

  /**
   * Stores one MSGSETCORE under msgSetType: VER (1 when absent), URL (null when absent), OFXSEC,
   * TRANSPSEC (true when absent), SIGNONREALM, LANGUAGE (ENG), SYNCMODE (LITE) and RESPFILEER.
   * buildSignonRQ and every URL lookup read these values back, so a set whose core has no URL
   * cannot be used for requests.
   */
  private void setMessageSetCoreInfo(OFXTag core, int msgSetType)
    throws Exception
  {
    service.setMsgSetVersion(msgSetType, core.getIntSubTag("VER", 1));

    service.setMsgSetURL(msgSetType, core.getUrlSubTag("URL", null));

    service.setMsgSetSecurity(msgSetType, core.getStrSubTag("OFXSEC", ""));

    service.setMsgSetTransportSecure(msgSetType, core.getBoolSubTag("TRANSPSEC", true));

    service.setMsgSetSignonRealm(msgSetType, core.getStrSubTag("SIGNONREALM", ""));

    service.setMsgSetLanguage(msgSetType, core.getStrSubTag("LANGUAGE", "ENG"));

    service.setMsgSetSyncMode(msgSetType, core.getStrSubTag("SYNCMODE", "LITE"));

    service.setMsgSetRspnsFileErrors(msgSetType, core.getBoolSubTag("RESPFILEER", false));
  }

  /**
   * Reads STATUS/CODE of a transaction or signon reply as a trimmed integer, so " 2000 " gives
   * 2000. A non-numeric code throws NumberFormatException.
   */
  private int getResponseStatus(OFXTag response)
    throws Exception
  {
    return Integer.parseInt(String.valueOf(response.getSubTag("STATUS").getSubTag("CODE").getValue()).trim());
  }

  /**
   * checkMsgStatus catches any failure here and goes on without a server message.
   */
  private String getResponseMessage(OFXTag response)
    throws Exception
  {
    return String.valueOf(response.getSubTag("STATUS").getSubTag("MESSAGE").getValue());
  }

  /**
   * INVACCTFROM for an Account, with BROKERID first and ACCTID second.
   */
  private OFXTag getINVACCTFROM(Account account)
  {
    OFXTag acctFrom = new OFXTag("INVACCTFROM", null);
    OFXTag tag = new OFXTag("BROKERID", account.getOFXBrokerID());
    acctFrom.addSubTag(tag);
    tag = new OFXTag("ACCTID", account.getOFXAccountNumber());
    acctFrom.addSubTag(tag);
    return acctFrom;
  }

  /**
   * BANKACCTFROM for an Account, always with all four children in this order. The
   * OnlineAccountProxy overload further down leaves out a blank BRANCHID and adds ACCTKEY.
   */
  private OFXTag getBANKACCTFROM(Account account)
  {
    OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);
    OFXTag tag = new OFXTag("BANKID", account.getOFXBankID());
    acctFrom.addSubTag(tag);
    tag = new OFXTag("BRANCHID", account.getOFXBranchID());
    acctFrom.addSubTag(tag);
    tag = new OFXTag("ACCTID", account.getOFXAccountNumber());
    acctFrom.addSubTag(tag);
    tag = new OFXTag("ACCTTYPE", account.getOFXAccountType());
    acctFrom.addSubTag(tag);
    return acctFrom;
  }

  /**
   * ACCTKEY is added only when the account has a non-blank key.
   */
  private OFXTag getCCACCTFROM(Account account)
  {
    OFXTag acctFrom = new OFXTag("CCACCTFROM", null);
    OFXTag tag = new OFXTag("ACCTID", account.getOFXAccountNumber());
    acctFrom.addSubTag(tag);
    String acctKey = account.getOFXAccountKey();
    if ((acctKey != null) && (acctKey.trim().length() > 0)) {
      tag = new OFXTag("ACCTKEY", acctKey);
      acctFrom.addSubTag(tag);
    }
    return acctFrom;
  }

  /**
   * Builds INCTRAN. A start or end of 0 is left out, so the range is open on that side. Statement
   * requests pass the account's last update as start and 0 as end: an account last updated at time
   * t asks for everything since t, and one never updated (0) sends no DTSTART at all.
   */
  private OFXTag getINCTRAN(long startDate, long endDate, boolean include)
  {
    OFXTag incTran = new OFXTag("INCTRAN", null);
    OFXTag tag;
    if (startDate != 0L) {
      tag = new OFXTag("DTSTART", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(startDate)));

      incTran.addSubTag(tag);
    }
    if (endDate != 0L) {
      tag = new OFXTag("DTEND", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(endDate)));

      incTran.addSubTag(tag);
    }
    tag = new OFXTag("INCLUDE", OFXValue.formatBoolean(include));
    incTran.addSubTag(tag);
    return incTran;
  }

  /**
   * Finds SONRS under SIGNONMSGSRSV1, else under SIGNONMSGSRSV2, and throws when neither holds
   * one. The status is then checked with throwOnError set, so a failed signon surfaces as
   * OFXStatusException after its text has been queued.
   */
  private int checkSignonStatus(OFXTag response)
    throws Exception
  {
    OFXTag signonRs = null;
    int signonVersion;
    if (response.hasSubTag("SIGNONMSGSRSV1")) {
      signonRs = response.getSubTag("SIGNONMSGSRSV1").getSubTag("SONRS");

      signonVersion = 1;
    }
    else
    {
      if (response.hasSubTag("SIGNONMSGSRSV2")) {
        signonRs = response.getSubTag("SIGNONMSGSRSV2").getSubTag("SONRS");

        signonVersion = 2;
      }
    }
    if (signonRs == null) {
      throw new Exception("No SIGNON response received!");
    }

    return checkMsgStatus(signonRs, true);
  }

  /**
   * Looks up the severity of the status code in ofxInfo. Severity 0 returns quietly; any other
   * severity queues a message first, then severity 1 returns. Higher severities throw
   * OFXStatusException when throwOnError is set and otherwise return the code, which lets list
   * syncs go on past one bad entry. For status text "Signon invalid" with server message "Bad
   * password", the exception reads "Signon invalid: Bad password".
   */
  private int checkMsgStatus(OFXTag response, boolean throwOnError)
    throws Exception
  {
    int status = getResponseStatus(response);
    String message = null;
    try {
      message = getResponseMessage(response);
    }
    catch (Throwable ignored) {
    }
    int severity = ofxInfo.getStatusSeverity(status);

    if (severity == 0) {
      return status;
    }

    addMessage(status, new StringBuffer().append(ofxInfo.getStatusMessage(status)).append(message == null ? "" : message).toString(), null);

    if (Main.DEBUG) {
    }
    if (severity == 1) {
      return status;
    }

    if (throwOnError) {
      throw new OFXStatusException(new StringBuffer().append(ofxInfo.getStatusMessage(status)).append(message != null ? new StringBuffer(": ").append(message).toString() : "").toString());
    }

    return status;
  }

  private final void initSecureServices()
    throws Exception
  {
  }

  /**
   * Requests an investment statement for an Account: INVACCTFROM, INCTRAN from the last update,
   * open orders and positions. processDownloadedOFX then checks the statuses and the currency and
   * returns before any transaction list is read, because it stops for the investment type.
   */
  public void getInvStatement(OFXAuthInfo authInfo, Account account)
    throws Exception
  {
    OFXTag tag;
    initSecureServices();
    int msgSetType = OnlineService.MESSAGE_TYPE_INVESTMENT;
    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_INVESTMENT);

    OFXTag ofx = new OFXTag("OFX", null);

    tag = buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_INVESTMENT);

    ofx.addSubTag(tag);
    // The version goes into the tag name as stored. For example, version 2 gives INVSTMTMSGSRQV2.
    OFXTag stmtMsgs = new OFXTag(new StringBuffer().append("INVSTMTMSGSRQV").append(msgSetVersion).toString());

    OFXTag trnRq = new OFXTag("INVSTMTTRNRQ");
    OFXTag subTag = new OFXTag("TRNUID", generateUNIQUEID());
    trnRq.addSubTag(subTag);

    OFXTag stmtRq = new OFXTag("INVSTMTRQ");

    stmtRq.addSubTag(getINVACCTFROM(account));

    subTag = getINCTRAN(account.getOFXLastTxnUpdate(), 0L, true);

    stmtRq.addSubTag(subTag);

    subTag = new OFXTag("INCOO", "Y");
    stmtRq.addSubTag(subTag);

    subTag = new OFXTag("INCPOS", null);
    OFXTag include = new OFXTag("INCLUDE", "Y");
    subTag.addSubTag(include);
    stmtRq.addSubTag(subTag);

    trnRq.addSubTag(stmtRq);
    stmtMsgs.addSubTag(trnRq);
    ofx.addSubTag(stmtMsgs);

    URL url = service.getMsgSetURL(msgSetType);

    if (url == null) {
      throw new Exception("URL for service unknown");
    }

    tag = sendMessage(url, version, ofx);

    processDownloadedOFX(tag, account, msgSetType);
  }

  /**
   * Requests a bank or credit card statement for an Account. CreditCardAccount selects the credit
   * card set and its CCSTMTRQ; every other account uses STMTRQ in the banking set. The reply goes
   * through processDownloadedOFX with that type.
   */
  public void getTransactions(OFXAuthInfo authInfo, Account account)
    throws Exception
  {
    int msgSetType;
    initSecureServices();

    if ((account instanceof CreditCardAccount))
      msgSetType = OnlineService.MESSAGE_TYPE_CREDITCARD;
    else {
      msgSetType = OnlineService.MESSAGE_TYPE_BANKING;
    }

    int msgSetVersion = service.getMsgSetVersion(msgSetType);

    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag tag = buildSignonRQ(authInfo, msgSetType);

    ofx.addSubTag(tag);
    OFXTag stmtMsgs;
    OFXTag trnRq;
    OFXTag stmtRq;
    if (msgSetType == OnlineService.MESSAGE_TYPE_CREDITCARD) {
      stmtMsgs = new OFXTag(new StringBuffer().append("CREDITCARDMSGSRQV").append(msgSetVersion).toString());

      trnRq = new OFXTag("CCSTMTTRNRQ");

      stmtRq = new OFXTag("CCSTMTRQ", null);
      tag = getCCACCTFROM(account);
      stmtRq.addSubTag(tag);
    } else {
      stmtMsgs = new OFXTag(new StringBuffer().append("BANKMSGSRQV").append(msgSetVersion).toString());

      trnRq = new OFXTag("STMTTRNRQ");

      stmtRq = new OFXTag("STMTRQ", null);
      tag = getBANKACCTFROM(account);
      stmtRq.addSubTag(tag);
    }
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    tag = getINCTRAN(account.getOFXLastTxnUpdate(), 0L, true);

    stmtRq.addSubTag(tag);
    trnRq.addSubTag(stmtRq);
    stmtMsgs.addSubTag(trnRq);
    ofx.addSubTag(stmtMsgs);

    URL url = service.getMsgSetURL(msgSetType);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }
    tag = sendMessage(url, version, ofx);
    processDownloadedOFX(tag, account, msgSetType);
  }

  /**
   * Reads a downloaded OFX stream for one Account; -1 makes the message type come from the reply.
   */
  public void processDownloadedOFX(InputStream in, Account account)
    throws Exception
  {
    processDownloadedOFX(readResponse(in), account, -1);
  }

  /**
   * Checks the signon, finds the statement set for msgSetType, checks its transaction status,
   * compares currencies and reads the BANKTRANLIST into the account's downloaded transactions.
   */
  private void processDownloadedOFX(OFXTag response, Account account, int msgSetType)
    throws Exception
  {
    checkSignonStatus(response);

    int msgSetVersion = -1;
    // The version is found by probing SIGNONMSGSRSV1 up to SIGNONMSGSRSV20 and taking the first
    // found; the statement set is then looked up under that same number, so a SIGNONMSGSRSV1 reply
    // is read from BANKMSGSRSV1, CREDITCARDMSGSRSV1 or INVSTMTMSGSRSV1.
    for (int v = 1; v <= 20; v++) {
      if (response.getSubTag(new StringBuffer().append("SIGNONMSGSRSV").append(v).toString()) != null) {
        msgSetVersion = v;
        break;
      }
    }
    if (msgSetVersion < 0) {
      throw new MDException(MDException.INVALID_OFX_DATA, "Unable to determine message set version");
    }

    OnlineTxnList txnList = account.getDownloadedTxns();

    // a negative type means the message type is taken from the response itself
    if (msgSetType < 0) {
      // Detection order is credit card, then bank, then investment; the first set present decides.
      if (response.getSubTag(new StringBuffer().append("CREDITCARDMSGSRSV").append(msgSetVersion).toString()) != null)
        msgSetType = OnlineService.MESSAGE_TYPE_CREDITCARD;
      else if (response.getSubTag(new StringBuffer().append("BANKMSGSRSV").append(msgSetVersion).toString()) != null)
        msgSetType = OnlineService.MESSAGE_TYPE_BANKING;
      else if (response.getSubTag(new StringBuffer().append("INVSTMTMSGSRSV").append(msgSetVersion).toString()) != null) {
        msgSetType = OnlineService.MESSAGE_TYPE_INVESTMENT;
      }
      else {
        throw new MDException(MDException.INVALID_OFX_DATA, "Unable to determine message type");
      }
    }

    OFXTag trnRs;
    OFXTag stmtRs;
    if (msgSetType == OnlineService.MESSAGE_TYPE_CREDITCARD)
      trnRs = response.getSubTag(new StringBuffer().append("CREDITCARDMSGSRSV").append(msgSetVersion).toString()).getSubTag("CCSTMTTRNRS");

    else if (msgSetType == OnlineService.MESSAGE_TYPE_INVESTMENT)
      trnRs = response.getSubTag(new StringBuffer().append("INVSTMTMSGSRSV").append(msgSetVersion).toString()).getSubTag("INVSTMTTRNRS");

    else {
      trnRs = response.getSubTag(new StringBuffer().append("BANKMSGSRSV").append(msgSetVersion).toString()).getSubTag("STMTTRNRS");
    }

    checkMsgStatus(trnRs, true);
    if (msgSetType == OnlineService.MESSAGE_TYPE_CREDITCARD)
      stmtRs = trnRs.getSubTag("CCSTMTRS");
    else if (msgSetType == OnlineService.MESSAGE_TYPE_INVESTMENT)
      stmtRs = trnRs.getSubTag("INVSTMTRS");
    else {
      stmtRs = trnRs.getSubTag("STMTRS");
    }
    CurrencyType currency = account.getCurrencyType();

    String remoteCurrency = String.valueOf(stmtRs.getSubTag("CURDEF").getValue()).trim();

    // A mismatch is only queued under code 0, and transactions are still read as amounts in the
    // account's own currency.
    if (!currency.getIDString().equals(remoteCurrency)) {
      addMessage(0, new StringBuffer().append("Remote currency (").append(stmtRs.getSubTag("CURDEF").getValue()).append(") and local currency (").append(currency.getIDString()).append(") don't match!").toString(), null);

    }

    if (msgSetType == OnlineService.MESSAGE_TYPE_INVESTMENT) {
      return;
    }
    OFXTag tranList = stmtRs.getSubTag("BANKTRANLIST");
    if (tranList == null) {
      return;
    }

    readBankTranList(tranList, txnList, currency);
  }

  /**
   * Adds every STMTTRN entry of a BANKTRANLIST to txnList. Amounts are read in the given currency.
   */
  private void readBankTranList(OFXTag tranList, OnlineTxnList txnList, CurrencyType currency)
    throws Exception
  {
    int count = tranList.getSubTagCount();
    OnlineTxn txn;
    for (int m = 0; m < count; m++) {
      OFXTag entry = tranList.getSubTag(m);
      // Only STMTTRN children count; DTSTART, DTEND and anything else in the list is passed over.
      if ((entry != null) && (entry.getName().trim().equals("STMTTRN"))) {
        // The transaction from newTxn joins the list only at addNewTxn at the bottom of the loop,
        // so an entry left by continue is dropped.
        txn = txnList.newTxn();
        if (entry.hasSubTag("FITID")) {
          txn.setFITxnId(entry.getStrSubTag("FITID", "").trim());
        }
        if (entry.hasSubTag("DTUSER"))
        {
          // Dates are trimmed and handed straight to dtFmt, unlike the investment path, which goes
          // through parseDate and its defaults.
          txn.setDateInitiated(dtFmt.parseDate(entry.getStrSubTag("DTUSER", "").trim()).getTime());
        }

        if (entry.hasSubTag("DTPOSTED"))
        {
          txn.setDatePosted(dtFmt.parseDate(entry.getStrSubTag("DTPOSTED", "").trim()).getTime());
        }

        if (entry.hasSubTag("DTAVAIL"))
        {
          txn.setDateAvailable(dtFmt.parseDate(entry.getStrSubTag("DTAVAIL", "").trim()).getTime());
        }

        if (entry.hasSubTag("TRNTYPE")) {
          txn.setTxnType(entry.getStrSubTag("TRNTYPE", "").trim());
        }
        if (entry.hasSubTag("TRNAMT")) {
          // The amount is read in the given currency, with 0 when the text is absent.
          txn.setAmount(entry.getAmountSubTag("TRNAMT", 0L, currency));
        }

        if (entry.hasSubTag("CORRECTFITID")) {
          txn.setCorrectedFITxnID(entry.getStrSubTag("CORRECTFITID", null).trim());
        }

        // REPLACE maps to 1 and DELETE to 2. Any other action skips the whole entry through
        // continue, not just the action.
        if (entry.hasSubTag("CORRECTACTION")) {
          String action = entry.getStrSubTag("CORRECTACTION", "").trim();
          if (action.equals("REPLACE"))
            txn.setCorrectionAction(1);
          else if (action.equals("DELETE"))
            txn.setCorrectionAction(2);
          else {
            if (Main.DEBUG)
            {
              System.err.println(new StringBuffer().append("Ignoring unknown correction type: \"").append(action).append("\"!!!!").toString());
            }
            continue;
          }
        }

        if (entry.hasSubTag("SRVRTID")) {
          txn.setServerTxnID(entry.getStrSubTag("SRVRTID", "").trim());
        }
        // Each *2 tag is read after its plain one and overwrites it when both appear. The same
        // holds for SRVRTID2, MEMO2, PAYEEID2, PAYEE2, BANKACCTTO2 and CCACCTTO2 below.
        if (entry.hasSubTag("SRVRTID2")) {
          txn.setServerTxnID(entry.getStrSubTag("SRVRTID2", "").trim());
        }
        if (entry.hasSubTag("CHECKNUM")) {
          txn.setCheckNum(entry.getStrSubTag("CHECKNUM", "").trim());
        }

        if (entry.hasSubTag("MEMO")) {
          txn.setMemo(entry.getStrSubTag("MEMO", "").trim());
        }

        if (entry.hasSubTag("MEMO2")) {
          txn.setMemo(entry.getStrSubTag("MEMO2", "").trim());
        }

        if (entry.hasSubTag("REFNUM")) {
          txn.setRefNum(entry.getStrSubTag("REFNUM", "").trim());
        }

        if (entry.hasSubTag("SIC")) {
          txn.setSIC(entry.getStrSubTag("SIC", "").trim());
        }

        if (entry.hasSubTag("PAYEEID")) {
          txn.setPayeeID(entry.getStrSubTag("PAYEEID", "").trim());
        }
        if (entry.hasSubTag("PAYEEID2")) {
          txn.setPayeeID(entry.getStrSubTag("PAYEEID2", "").trim());
        }
        if (entry.hasSubTag("NAME")) {
          txn.setName(entry.getStrSubTag("NAME", "").trim());
        }

        if (entry.hasSubTag("PAYEE")) {
          // The transaction itself takes the payee name, address and phone that updatePayeeInfo
          // copies.
          updatePayeeInfo(entry.getSubTag("PAYEE"), txn);
        }
        if (entry.hasSubTag("PAYEE2")) {
          updatePayeeInfo(entry.getSubTag("PAYEE2"), txn);
        }
        if (entry.hasSubTag("BANKACCTTO")) {
          updateBankAcctToInfo(entry.getSubTag("BANKACCTTO"), txn);
        }

        if (entry.hasSubTag("BANKACCTTO2")) {
          updateBankAcctToInfo(entry.getSubTag("BANKACCTTO2"), txn);
        }

        if (entry.hasSubTag("CCACCTTO")) {
          receiveCCAcctTo(entry.getSubTag("CCACCTTO"), txn);
        }

        if (entry.hasSubTag("CCACCTTO2")) {
          receiveCCAcctTo(entry.getSubTag("CCACCTTO2"), txn);
        }

        // Alternate currencies are only logged in debug mode; the amount above has already been
        // read in the account's currency.
        if ((entry.hasSubTag("CURRENCY")) && 
          (Main.DEBUG)) {
          System.err.println(new StringBuffer().append("Transaction has alternate currency: \"").append(entry.getStrSubTag("CURRENCY", "")).append("\"").toString());
        }

        if ((entry.hasSubTag("CURRENCY2")) && 
          (Main.DEBUG)) {
          System.err.println(new StringBuffer().append("Transaction has alternate currency2: \"").append(entry.getStrSubTag("CURRENCY2", "")).append("\"").toString());
        }

        txnList.addNewTxn(txn);
      }
    }
  }

  /**
   * Public entry for the service-wide payee list; it always asks for a full refresh.
   */
  public void syncPayeeList(OFXAuthInfo authInfo)
    throws Exception
  {
    initSecureServices();
    syncPayeeList(authInfo, service.getPayees(), true);
  }

  /**
   * Synchronizes payees through PAYEESYNCRQ. With refresh set, or without a stored token, the
   * local list is cleared and the server is asked for the whole list; otherwise only the changes
   * since the token are asked for. The new token is saved, then each PAYEETRNRS adds, updates or
   * removes one payee.
   */
  private void syncPayeeList(OFXAuthInfo authInfo, OnlinePayeeList payees, boolean refresh)
    throws Exception
  {

    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);

    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag tag = buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_BILLPAY);

    ofx.addSubTag(tag);
    OFXTag billPayMsgs = new OFXTag(new StringBuffer().append("BILLPAYMSGSRQV").append(msgSetVersion).toString());

    ofx.addSubTag(billPayMsgs);

    OFXTag syncRq = new OFXTag("PAYEESYNCRQ");

    billPayMsgs.addSubTag(syncRq);

    String token = payees.getPayeeListSyncToken();

    if ((refresh) || (token == null))
    {
      // The list is emptied before the request is sent, because a refresh reply carries every
      // payee again.
      payees.clearAllPayees();

      tag = new OFXTag("REFRESH", OFXValue.formatBoolean(true));

      syncRq.addSubTag(tag);
    } else {
      // Version 2 sends the token as TOKEN2 and every other version sends it as TOKEN.
      if (msgSetVersion == 2) {
        tag = new OFXTag("TOKEN2", token);
        syncRq.addSubTag(tag);
      } else {
        tag = new OFXTag("TOKEN", token);
        syncRq.addSubTag(tag);
      }

    }

    tag = new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(true));

    syncRq.addSubTag(tag);

    URL url = service.getMsgSetURL(OnlineService.MESSAGE_TYPE_BILLPAY);

    if (url == null) {
      throw new Exception("URL for bill payment service unknown");
    }

    OFXTag response = sendMessage(url, version, ofx);

    checkSignonStatus(response);

    OFXTag syncRs = response.getSubTag(new StringBuffer().append("BILLPAYMSGSRSV").append(msgSetVersion).toString());

    syncRs = syncRs.getSubTag("PAYEESYNCRS");

    // TOKEN2 wins over TOKEN; when the reply has neither, the old token stays.
    if (syncRs.hasSubTag("TOKEN2"))
      payees.setPayeeListSyncToken(syncRs.getStrSubTag("TOKEN2", null));
    else if (syncRs.hasSubTag("TOKEN")) {
      payees.setPayeeListSyncToken(syncRs.getStrSubTag("TOKEN", null));
    }
    // Lost sync on an incremental request retries once as a full refresh; lost sync on a refresh
    // throws.
    if (syncRs.getBoolSubTag("LOSTSYNC", false)) {
      if (!refresh) {
        syncPayeeList(authInfo, payees, true);
        return;
      }
      throw new Exception("Unable to sync payee list");
    }
    int count = syncRs.getSubTagCount();
    for (int k = 0; k < count; k++) {
      OFXTag trnRs = syncRs.getSubTag(k);
      if ((trnRs == null) || 
        (!trnRs.getName().trim().equals("PAYEETRNRS")))
        continue;
      // A failing entry is queued but not thrown, so the other payees in the reply are still
      // applied.
      checkMsgStatus(trnRs, false);

      if (trnRs.hasSubTag("PAYEERS")) {
        updatePayeeFromResponse(trnRs.getSubTag("PAYEERS"), payees);

      }
      else if (trnRs.hasSubTag("PAYEEMODRS")) {
        updatePayeeFromResponse(trnRs.getSubTag("PAYEEMODRS"), payees);

      }
      else if (trnRs.hasSubTag("PAYEEDELRS")) {
        OFXTag deleteRs = trnRs.getSubTag("PAYEEDELRS");

        // A deleted payee is found by PAYEELSTID2, else PAYEELSTID; an unknown or missing id
        // removes nothing.
        String listId = deleteRs.getStrSubTag("PAYEELSTID2", deleteRs.getStrSubTag("PAYEELSTID", null));

        if (listId != null) {
          OnlinePayee payee = payees.getPayeeByListID(listId);

          if (payee != null)
            payees.removePayee(payee);
        }
      }
    }
  }

  /**
   * Copies name, three address lines, city, state, postal code, country and phone. Each missing
   * tag sets null, so the target's address is replaced as a whole rather than merged.
   */
  private void updatePayeeInfo(OFXTag payeeTag, OnlinePayeeInterface payee)
    throws Exception
  {
    payee.setPayeeName(payeeTag.getStrSubTag("NAME", null));

    payee.setAddr1(payeeTag.getStrSubTag("ADDR1", null));
    payee.setAddr2(payeeTag.getStrSubTag("ADDR2", null));
    payee.setAddr3(payeeTag.getStrSubTag("ADDR3", null));
    payee.setCity(payeeTag.getStrSubTag("CITY", null));
    payee.setState(payeeTag.getStrSubTag("STATE", null));
    payee.setPostalCode(payeeTag.getStrSubTag("POSTALCODE", null));
    payee.setCountry(payeeTag.getStrSubTag("COUNTRY", null));

    payee.setPhone(payeeTag.getStrSubTag("PHONE", null));
  }

  /**
   * Updates the payee with the reply's list id or creates it, and returns it so callers can set
   * more. PAYEELSTID2 wins over PAYEELSTID, and a reply with neither uses "". A reply with id "77"
   * and a local payee "77" updates that payee in place; without one, a new payee is added to the
   * list at the end.
   */
  private OnlinePayee updatePayeeFromResponse(OFXTag response, OnlinePayeeList payees)
    throws Exception
  {
    String listId = response.getStrSubTag("PAYEELSTID2", null);

    if (listId == null) {
      listId = response.getStrSubTag("PAYEELSTID", "");
    }

    OnlinePayee payee = payees.getPayeeByListID(listId);

    boolean isNew = false;

    if (payee == null) {
      isNew = true;
      payee = payees.newPayee();
    }

    payee.setPayeeListID(listId);

    // PAYEE2 is preferred over PAYEE; with neither, name and address stay as they were.
    OFXTag payeeTag = response.getSubTag("PAYEE2");
    if (payeeTag == null) {
      payeeTag = response.getSubTag("PAYEE");
    }
    if (payeeTag != null) {
      updatePayeeInfo(payeeTag, payee);
    }

    // The call is made even when no bank account tag is present: a null tag clears the payee's
    // bank-account flag.
    if (response.hasSubTag("BANKACCTTO2"))
      updateBankAcctToInfo(response.getSubTag("BANKACCTTO2"), payee);

    else {
      updateBankAcctToInfo(response.getSubTag("BANKACCTTO"), payee);
    }

    // Likewise a missing EXTDPAYEE clears the extended-info flag.
    updateExtdPayeeInfo(response.getSubTag("EXTDPAYEE"), payee);

    if (isNew)
      payees.addNewPayee(payee);
    return payee;
  }

  /**
   * Public entry for the service-wide payment list of an Account; it always asks for a full
   * refresh.
   */
  public void syncPaymentList(OFXAuthInfo authInfo, Account account)
    throws Exception
  {
    initSecureServices();
    syncPaymentList(authInfo, service.getPayments(), getBANKACCTFROM(account), true);
  }

  /**
   * Synchronizes payments through PMTSYNCRQ with the same token, refresh and lost-sync rules as
   * syncPayeeList. The paying account goes in after REJECTIFMISSING. PMTRS and PMTMODRS entries
   * add or update a payment, and PMTCANCRS removes one.
   */
  private void syncPaymentList(OFXAuthInfo authInfo, OnlinePaymentList payments, OFXTag acctFrom, boolean refresh)
    throws Exception
  {

    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);

    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag tag = buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_BILLPAY);

    ofx.addSubTag(tag);
    OFXTag billPayMsgs = new OFXTag(new StringBuffer().append("BILLPAYMSGSRQV").append(msgSetVersion).toString());

    ofx.addSubTag(billPayMsgs);

    OFXTag syncRq = new OFXTag("PMTSYNCRQ");

    billPayMsgs.addSubTag(syncRq);

    String token = payments.getPaymentListSyncToken();

    if ((refresh) || (token == null))
    {
      payments.clearAllPayments();
      tag = new OFXTag("REFRESH", OFXValue.formatBoolean(true));

      syncRq.addSubTag(tag);
    }
    else if (msgSetVersion == 2) {
      tag = new OFXTag("TOKEN2", token);
      syncRq.addSubTag(tag);
    } else {
      tag = new OFXTag("TOKEN", token);
      syncRq.addSubTag(tag);
    }

    tag = new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(true));

    syncRq.addSubTag(tag);

    syncRq.addSubTag(acctFrom);

    URL url = service.getMsgSetURL(OnlineService.MESSAGE_TYPE_BILLPAY);

    if (url == null) {
      throw new Exception("URL for bill payment service unknown");
    }

    OFXTag response = sendMessage(url, version, ofx);

    checkSignonStatus(response);

    OFXTag syncRs = response.getSubTag(new StringBuffer().append("BILLPAYMSGSRSV").append(msgSetVersion).toString());

    syncRs = syncRs.getSubTag("PMTSYNCRS");

    if (syncRs.hasSubTag("TOKEN2"))
      payments.setPaymentListSyncToken(syncRs.getStrSubTag("TOKEN2", null));
    else if (syncRs.hasSubTag("TOKEN")) {
      payments.setPaymentListSyncToken(syncRs.getStrSubTag("TOKEN", null));
    }
    if (syncRs.getBoolSubTag("LOSTSYNC", false)) {
      if (!refresh) {
        syncPaymentList(authInfo, payments, acctFrom, true);
        return;
      }
      throw new Exception("Unable to sync payment list");
    }
    int count = syncRs.getSubTagCount();
    for (int k = 0; k < count; k++) {
      OFXTag trnRs = syncRs.getSubTag(k);
      if ((trnRs == null) || 
        (!trnRs.getName().trim().equals("PMTTRNRS")))
        continue;
      checkMsgStatus(trnRs, false);

      if (trnRs.hasSubTag("PMTRS")) {
        handleNewPayment(trnRs.getSubTag("PMTRS"), payments);

      }
      else if (trnRs.hasSubTag("PMTMODRS")) {
        handleModifyPayment(trnRs.getSubTag("PMTMODRS"), payments);

      }
      else if (trnRs.hasSubTag("PMTCANCRS")) {
        handleCancelPayment(trnRs.getSubTag("PMTCANCRS"), payments);
      }
    }
  }

  /**
   * Public entry for an Account: pays from its BANKACCTFROM and records the result in the
   * service-wide payment list.
   */
  public void createPayment(OFXAuthInfo authInfo, Account account, OnlinePayment payment)
    throws Exception
  {
    initSecureServices();

    account.getCurrencyType();

    createPayment(authInfo, getBANKACCTFROM(account), payment, service.getPayments());
  }

  /**
   * Sends PMTRQ for a payment from the account in acctFrom and records the server's copy in
   * payments.
   */
  private void createPayment(OFXAuthInfo authInfo, OFXTag acctFrom, OnlinePayment payment, OnlinePaymentList payments)
    throws Exception
  {
    // A version below 1 means the profile offered no bill pay set; the method fails before
    // building anything.
    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);

    if (msgSetVersion < 1) {
      throw new Exception("Online bill payment not supported by this institution");
    }

    OFXTag ofx = new OFXTag("OFX", null);
    OFXTag tag = buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_BILLPAY);

    ofx.addSubTag(tag);
    OFXTag billPayMsgs = new OFXTag(new StringBuffer().append("BILLPAYMSGSRQV").append(msgSetVersion).toString());

    OFXTag trnRq = new OFXTag("PMTTRNRQ");
    tag = new OFXTag("TRNUID", generateUNIQUEID());
    trnRq.addSubTag(tag);

    OFXTag pmtRq = new OFXTag("PMTRQ");
    OFXTag pmtInfo;
    // Version 1 carries PMTINFO and later versions carry PMTINFO2.
    if (msgSetVersion < 2)
      pmtInfo = new OFXTag("PMTINFO");
    else {
      pmtInfo = new OFXTag("PMTINFO2");
    }
    pmtRq.addSubTag(pmtInfo);
    trnRq.addSubTag(pmtRq);
    billPayMsgs.addSubTag(trnRq);
    ofx.addSubTag(billPayMsgs);

    // pmtInfo is already linked into the tree, so filling it here changes the request in place.
    fillPmtInfo(pmtInfo, msgSetVersion, acctFrom, payment);

    URL url = service.getMsgSetURL(OnlineService.MESSAGE_TYPE_BILLPAY);

    if (url == null) {
      throw new Exception("URL for service unknown");
    }
    tag = sendMessage(url, version, ofx);

    checkSignonStatus(tag);

    OFXTag trnRs = tag.getSubTag(new StringBuffer().append("BILLPAYMSGSRSV").append(msgSetVersion).toString());

    trnRs = trnRs.getSubTag("PMTTRNRS");

    // Both the signon and the PMTTRNRS status must pass; a failure throws OFXStatusException after
    // its text is queued.
    checkMsgStatus(trnRs, true);

    if (trnRs.hasSubTag("PMTRS")) {
      // the payment sent takes the bank's id, which its register transaction is tagged with
      payment.setPaymentID(handleNewPayment(trnRs.getSubTag("PMTRS"), payments).getPaymentID());
    }
  }

  /**
   * Fills a PMTINFO (PMTINFO2 from version 2) aggregate with the paying account and the payment.
   */
  private void fillPmtInfo(OFXTag pmtInfo, int msgSetVersion, OFXTag acctFrom, OnlinePayment payment)
    throws Exception
  {
    // 1 when version is 2 or higher, choosing the V2 tag names: version 2 sends PAYEELSTID2 and
    // PAYEEID2, version 1 sends PAYEELSTID and PAYEEID.
    int useV2Tags = msgSetVersion >= 2 ? 1 : 0;

    pmtInfo.addSubTag(acctFrom);

    OFXTag tag = new OFXTag("TRNAMT", payment.getAmount());
    pmtInfo.addSubTag(tag);

    String payeeListId = payment.getPayeeListID();
    String payeeId = payment.getPayeeID();

    // The list id and the payee id are both sent when both are known; the full payee address goes
    // out only when neither is.
    if (payeeListId != null) {
      tag = new OFXTag(useV2Tags != 0 ? "PAYEELSTID2" : "PAYEELSTID", payeeListId);

      pmtInfo.addSubTag(tag);
    }
    if (payeeId != null) {
      tag = new OFXTag(useV2Tags != 0 ? "PAYEEID2" : "PAYEEID", payeeId);

      pmtInfo.addSubTag(tag);
    }
    if ((payeeId == null) && (payeeListId == null)) {
      tag = getPayeeTag(msgSetVersion, payment);

      pmtInfo.addSubTag(tag);
    }
    if (payment.getHasBankAcctTo()) {
      tag = getBankAcctToTag(msgSetVersion, payment);

      pmtInfo.addSubTag(tag);
    }

    // PAYACCT is sent in every request, as a single space when the payment has no customer
    // account.
    tag = new OFXTag("PAYACCT", getStr(payment.getCustomerAcct(), " "));

    pmtInfo.addSubTag(tag);

    if (payment.getMemo() != null) {
      tag = new OFXTag("MEMO", getStr(payment.getMemo(), ""));

      pmtInfo.addSubTag(tag);
    }

    if (payment.getBillerReference() != null) {
      tag = new OFXTag("BILLREFINFO", getStr(payment.getBillerReference(), ""));

      pmtInfo.addSubTag(tag);
    }

    // DTDUE is formatted as a date without a time.
    tag = new OFXTag("DTDUE", OFXValue.formatDateYYYYMMDD(new Date(payment.getDateDue())));

    pmtInfo.addSubTag(tag);
  }

  /**
   * Builds BANKACCTTO from an account-to holder. BANKID and ACCTID always go out, empty when null,
   * and BRANCHID and ACCTKEY go out only when non-blank. The type is sent as ACCTTYPE before
   * version 2 and as ACCTTYPE2 from version 2. EXTBANKACCTTO is added only from version 2 and only
   * when the holder has extended info, with each of its fields left out when null.
   */
  private OFXTag getBankAcctToTag(int msgSetVersion, OnlineBankAcctToInterface acctTo)
    throws Exception
  {
    OFXTag acctToTag = new OFXTag("BANKACCTTO");
    OFXTag tag = new OFXTag("BANKID", getStr(acctTo.getAcctToBankID(), ""));

    acctToTag.addSubTag(tag);

    if ((acctTo.getAcctToBranchID() != null) && (acctTo.getAcctToBranchID().trim().length() > 0))
    {
      tag = new OFXTag("BRANCHID", getStr(acctTo.getAcctToBranchID(), ""));

      acctToTag.addSubTag(tag);
    }
    tag = new OFXTag("ACCTID", getStr(acctTo.getAcctToAcctID(), ""));

    acctToTag.addSubTag(tag);
    if (msgSetVersion < 2) {
      tag = new OFXTag("ACCTTYPE", getStr(acctTo.getAcctToType(), ""));

      acctToTag.addSubTag(tag);
    } else {
      tag = new OFXTag("ACCTTYPE2", getStr(acctTo.getAcctToType(), ""));

      acctToTag.addSubTag(tag);
    }

    if ((acctTo.getAcctToKey() != null) && (acctTo.getAcctToKey().trim().length() > 0))
    {
      tag = new OFXTag("ACCTKEY", getStr(acctTo.getAcctToKey(), ""));

      acctToTag.addSubTag(tag);
    }

    if ((msgSetVersion >= 2) && (acctTo.getHasExtendedAcctToInfo()))
    {
      OFXTag extTag = new OFXTag("EXTBANKACCTTO");

      if (acctTo.getAcctToBankName() != null) {
        tag = new OFXTag("BANKNAME", getStr(acctTo.getAcctToBankName(), ""));

        extTag.addSubTag(tag);
      }

      if (acctTo.getAcctToBankBranch() != null) {
        tag = new OFXTag("BANKBRANCH", getStr(acctTo.getAcctToBankBranch(), ""));

        extTag.addSubTag(tag);
      }

      if (acctTo.getAcctToBankCity() != null) {
        tag = new OFXTag("BANKCITY", getStr(acctTo.getAcctToBankCity(), ""));

        extTag.addSubTag(tag);
      }

      if (acctTo.getAcctToBankPostal() != null) {
        tag = new OFXTag("BANKPOSTALCODE", getStr(acctTo.getAcctToBankPostal(), ""));

        extTag.addSubTag(tag);
      }

      if (acctTo.getAcctToPTTAcctID() != null) {
        tag = new OFXTag("CHE.PTTACCTID", getStr(acctTo.getAcctToPTTAcctID(), ""));

        extTag.addSubTag(tag);
      }

      acctToTag.addSubTag(extTag);
    }

    return acctToTag;
  }

  /**
   * Builds PAYEE (PAYEE2 from version 2). Before version 2, ADDR1, CITY, STATE and POSTALCODE are
   * always sent, empty when null. From version 2, ADDR1 goes out when non-null and the other three
   * when non-blank. ADDR2 needs ADDR1 and ADDR3 needs ADDR2. For a version 1 payee with only a
   * name, the tag holds NAME, ADDR1, CITY, STATE and POSTALCODE, the last four empty.
   */
  private OFXTag getPayeeTag(int msgSetVersion, OnlinePayeeInterface payee)
    throws Exception
  {
    OFXTag payeeTag;
    if (msgSetVersion < 2)
      payeeTag = new OFXTag("PAYEE");
    else {
      payeeTag = new OFXTag("PAYEE2");
    }
    OFXTag tag = new OFXTag("NAME", String.valueOf(payee.getPayeeName()));

    payeeTag.addSubTag(tag);
    if ((msgSetVersion < 2) || (payee.getAddr1() != null)) {
      tag = new OFXTag("ADDR1", getStr(payee.getAddr1(), ""));

      payeeTag.addSubTag(tag);

      if ((payee.getAddr2() != null) && (payee.getAddr2().trim().length() > 0)) {
        tag = new OFXTag("ADDR2", getStr(payee.getAddr2(), ""));

        payeeTag.addSubTag(tag);

        if ((payee.getAddr3() != null) && (payee.getAddr3().trim().length() > 0))
        {
          tag = new OFXTag("ADDR3", getStr(payee.getAddr3(), ""));

          payeeTag.addSubTag(tag);
        }
      }
    }
    if ((msgSetVersion < 2) || ((payee.getCity() != null) && (payee.getCity().trim().length() > 0)))
    {
      tag = new OFXTag("CITY", getStr(payee.getCity(), ""));

      payeeTag.addSubTag(tag);
    }
    if ((msgSetVersion < 2) || ((payee.getState() != null) && (payee.getState().trim().length() > 0)))
    {
      tag = new OFXTag("STATE", getStr(payee.getState(), ""));

      payeeTag.addSubTag(tag);
    }
    if ((msgSetVersion < 2) || ((payee.getPostalCode() != null) && (payee.getPostalCode().trim().length() > 0)))
    {
      tag = new OFXTag("POSTALCODE", getStr(payee.getPostalCode(), ""));

      payeeTag.addSubTag(tag);
    }
    // COUNTRY and PHONE are sent in either version only when non-blank.
    if ((payee.getCountry() != null) && (payee.getCountry().trim().length() > 0))
    {
      tag = new OFXTag("COUNTRY", getStr(payee.getCountry(), ""));

      payeeTag.addSubTag(tag);
    }

    if ((payee.getPhone() != null) && (payee.getPhone().trim().length() > 0))
    {
      tag = new OFXTag("PHONE", getStr(payee.getPhone(), ""));

      payeeTag.addSubTag(tag);
    }
    return payeeTag;
  }

  /**
   * value itself, or defaultValue when value is null.
   */
  private static final String getStr(String value, String defaultValue)
  {
    return value == null ? defaultValue : value;
  }

  /**
   * Applies a modification to the payment with that server id, or creates it. The id prefers
   * SRVRTID2, then SRVRTID, then "".
   */
  private void handleModifyPayment(OFXTag response, OnlinePaymentList payments)
    throws Exception
  {
    // SRVRTID2 wins over SRVRTID; without either the payment is looked up and stored under "".
    String paymentId = response.getStrSubTag("SRVRTID2", null);
    if (paymentId == null) {
      paymentId = response.getStrSubTag("SRVRTID", "");
    }

    OnlinePayment payment = payments.getPaymentByID(paymentId);

    boolean isNew = false;
    if (payment == null) {
      isNew = true;
      payment = payments.newPayment();
      payment.setPaymentID(paymentId);
    }

    // PMTINFO2 is preferred over PMTINFO, and with neither the payment details stay unchanged.
    if (response.hasSubTag("PMTINFO2"))
      updatePaymentInfo(response.getSubTag("PMTINFO2"), payment);

    else if (response.hasSubTag("PMTINFO")) {
      updatePaymentInfo(response.getSubTag("PMTINFO"), payment);
    }
    updatePaymentProcStatus(response.getSubTag("PMTPRCSTS"), payment);

    if (isNew)
      payments.addNewPayment(payment);
  }

  /**
   * Updates the payment with the reply's server id or creates it, copying payee list id, currency,
   * details, extended payee, check number, processing status and recurring reference. Returns it
   * so createPayment can take its id. Ids prefer the 2-suffixed tags, as in handleModifyPayment.
   */
  private OnlinePayment handleNewPayment(OFXTag response, OnlinePaymentList payments)
    throws Exception
  {
    String paymentId = response.getStrSubTag("SRVRTID2", null);
    if (paymentId == null) {
      paymentId = response.getStrSubTag("SRVRTID", "");
    }

    OnlinePayment payment = payments.getPaymentByID(paymentId);

    boolean isNew = false;
    if (payment == null) {
      isNew = true;
      payment = payments.newPayment();
      payment.setPaymentID(paymentId);
    }

    if (response.hasSubTag("PAYEELSTID2"))
      payment.setPayeeListID(response.getStrSubTag("PAYEELSTID2", null));
    else {
      payment.setPayeeListID(response.getStrSubTag("PAYEELSTID", null));
    }

    // CURDEF sets null when absent.
    payment.setCurrency(response.getStrSubTag("CURDEF", null));

    if (response.hasSubTag("PMTINFO2"))
      updatePaymentInfo(response.getSubTag("PMTINFO2"), payment);

    else if (response.hasSubTag("PMTINFO")) {
      updatePaymentInfo(response.getSubTag("PMTINFO"), payment);
    }
    // A missing EXTDPAYEE clears the payment's extended payee flag.
    updateExtdPayeeInfo(response.getSubTag("EXTDPAYEE"), payment);

    // Runs after updatePaymentInfo, so CHECKNUM replaces any check number taken from EXTDPMT, and
    // sets null when the tag is absent.
    payment.setCheckNum(response.getStrSubTag("CHECKNUM", null));

    updatePaymentProcStatus(response.getSubTag("PMTPRCSTS"), payment);

    if (response.hasSubTag("RECSRVRTID2"))
      payment.setRecurringPmtRef(response.getStrSubTag("RECSRVRTID2", null));
    else {
      payment.setRecurringPmtRef(response.getStrSubTag("RECSRVRTID", null));
    }

    if (isNew)
      payments.addNewPayment(payment);
    return payment;
  }

  /**
   * A missing PMTPRCSTS leaves status and date untouched. Otherwise PMTPRCCODE becomes the status
   * ("???" when absent) and DTPMTPRC the payment date.
   */
  private void updatePaymentProcStatus(OFXTag statusTag, OnlinePayment payment)
    throws Exception
  {
    if (statusTag == null) {
      return;
    }
    payment.setPaymentStatus(statusTag.getStrSubTag("PMTPRCCODE", "???"));

    payment.setPaymentDate(dtFmt.parseDate(statusTag.getStrSubTag("DTPMTPRC", "")).getTime());
  }

  /**
   * Copies a PMTINFO or PMTINFO2 aggregate into the payment. Most fields are set even when their
   * tag is missing, which stores null, so the reply replaces rather than merges.
   */
  private void updatePaymentInfo(OFXTag pmtInfo, OnlinePayment payment)
    throws Exception
  {
    OFXTag acctFrom = pmtInfo.getSubTag("BANKACCTFROM");

    if (acctFrom != null) {
      payment.setAcctFromBankID(acctFrom.getStrSubTag("BANKID", null));
      payment.setAcctFromBranchID(acctFrom.getStrSubTag("BRANCHID", null));
      payment.setAcctFromAcctID(acctFrom.getStrSubTag("ACCTID", null));
      // ACCTTYPE2 is preferred over ACCTTYPE, as in updateBankAcctToInfo.
      if (acctFrom.hasSubTag("ACCTTYPE2"))
        payment.setAcctFromType(acctFrom.getStrSubTag("ACCTTYPE2", null));
      else {
        payment.setAcctFromType(acctFrom.getStrSubTag("ACCTTYPE", null));
      }
      payment.setAcctFromKey(acctFrom.getStrSubTag("ACCTKEY", null));
    }

    payment.setAmount(pmtInfo.getStrSubTag("TRNAMT", null));

    payment.setType(pmtInfo.getStrSubTag("PMTTYPE", null));

    payment.setCustomerAcct(pmtInfo.getStrSubTag("PAYACCT", null));

    payment.setDateDue(dtFmt.parseDate(pmtInfo.getStrSubTag("DTDUE", "")).getTime());

    // Only the first present of PAYEEID, PAYEEID2, PAYEE2 and PAYEE is applied; here PAYEEID is
    // tried before PAYEEID2.
    if (pmtInfo.hasSubTag("PAYEEID"))
      payment.setPayeeID(pmtInfo.getStrSubTag("PAYEEID", null));
    else if (pmtInfo.hasSubTag("PAYEEID2"))
      payment.setPayeeID(pmtInfo.getStrSubTag("PAYEEID2", null));
    else if (pmtInfo.hasSubTag("PAYEE2"))
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE2"), payment);

    else if (pmtInfo.hasSubTag("PAYEE")) {
      updatePayeeInfo(pmtInfo.getSubTag("PAYEE"), payment);
    }
    if (pmtInfo.hasSubTag("PAYEELSTID2"))
      payment.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID2", null));
    else {
      payment.setPayeeListID(pmtInfo.getStrSubTag("PAYEELSTID", null));
    }
    // Read only when present, so a payment keeps its earlier transfer account when the reply has
    // none.
    if (pmtInfo.hasSubTag("BANKACCTTO")) {
      updateBankAcctToInfo(pmtInfo.getSubTag("BANKACCTTO"), payment);
    }

    payment.setHasExtdPmtInfo(pmtInfo.hasSubTag("EXTDPMT"));

    if (pmtInfo.hasSubTag("EXTDPMT"))
    {
      OFXTag extdPmt = pmtInfo.getSubTag("EXTDPMT");
      payment.setPaymentFor(extdPmt.getStrSubTag("EXTDPMTFOR", null));

      // EXTDPMTCHK2 wins over EXTDPMTCHK.
      if (extdPmt.hasSubTag("EXTDPMTCHK2"))
        payment.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK2", ""));

      else {
        payment.setCheckNum(extdPmt.getStrSubTag("EXTDPMTCHK", null));
      }

      payment.setPaymentExtdDesc(extdPmt.getStrSubTag("EXTDPMTDSC", null));

      if (extdPmt.hasSubTag("EXTDPMTINV")) {
      }
    }

    // MEMO2 wins over MEMO.
    if (pmtInfo.hasSubTag("MEMO2"))
      payment.setMemo(pmtInfo.getStrSubTag("MEMO2", null));
    else {
      payment.setMemo(pmtInfo.getStrSubTag("MEMO", null));
    }
    payment.setBillerReference(pmtInfo.getStrSubTag("BILLREFINFO", null));

    if (pmtInfo.hasSubTag("DTAVAIL"))
    {
      payment.setDateAvailable(dtFmt.parseDate(pmtInfo.getStrSubTag("DTAVAIL", "")).getTime());

    }
    else
    {
      // -1 marks a payment with no available date.
      payment.setDateAvailable(-1L);
    }

    payment.setPaymentReason(pmtInfo.getStrSubTag("ITA.CAUSALE", null));
    payment.setPaymentOnBehalfOf(pmtInfo.getStrSubTag("PMTFOR", null));
    payment.setPaymentBookingTxt(pmtInfo.getStrSubTag("BOOKINGTEXT", null));
  }

  /**
   * Removes the local payment with the reply's SRVRTID2, else SRVRTID; with no id, or none
   * matching, the list is unchanged.
   */
  private void handleCancelPayment(OFXTag response, OnlinePaymentList payments)
    throws Exception
  {
    String paymentId = response.getStrSubTag("SRVRTID2", response.getStrSubTag("SRVRTID", null));

    if (paymentId != null) {
      OnlinePayment payment = payments.getPaymentByID(paymentId);

      if (payment != null)
        payments.removePayment(payment);
    }
  }

  /**
   * Copies EXTDPAYEE into the holder, or clears its extended flag when the tag is null. The payee
   * id prefers PAYEEID2. An absent NAME keeps the current name, because that is passed as the
   * default, and an absent DAYSTOPAY stores -1.
   */
  private void updateExtdPayeeInfo(OFXTag extdPayee, OnlineExtdPayeeInterface payee)
    throws Exception
  {
    payee.setHasExtendedPayeeInfo(extdPayee != null);
    if (extdPayee == null)
    {
      return;
    }
    if (extdPayee.hasSubTag("PAYEEID2"))
      payee.setPayeeID(extdPayee.getStrSubTag("PAYEEID2", null));
    else if (extdPayee.hasSubTag("PAYEEID")) {
      payee.setPayeeID(extdPayee.getStrSubTag("PAYEEID", null));
    }
    payee.setPayeeIDScope(extdPayee.getStrSubTag("IDSCOPE", null));

    payee.setPayeeName(extdPayee.getStrSubTag("NAME", payee.getPayeeName()));

    payee.setDaysToPay(extdPayee.getIntSubTag("DAYSTOPAY", -1));
  }

  /**
   * Sets the holder's credit card flag from whether the tag exists and, when it does, stores the
   * trimmed ACCTID as the target card number.
   */
  private void receiveCCAcctTo(OFXTag ccAcctTo, OnlineCCAcctToInterface target)
    throws Exception
  {
    target.setHasCCAcctTo(ccAcctTo != null);
    if (ccAcctTo == null)
    {
      return;
    }
    target.setToCCAccountNum(ccAcctTo.getStrSubTag("ACCTID", null).trim());
  }

  /**
   * Copies BANKACCTTO into the holder, or clears its bank-account flag when the tag is null.
   * ACCTTYPE2 wins over ACCTTYPE. Extended bank fields are copied only when EXTBANKACCTTO is
   * present; otherwise the flag is cleared and the old extended values are left in place.
   */
  private void updateBankAcctToInfo(OFXTag bankAcctTo, OnlineBankAcctToInterface target)
    throws Exception
  {
    target.setHasBankAcctTo(bankAcctTo != null);
    if (bankAcctTo == null)
    {
      return;
    }
    target.setAcctToBankID(bankAcctTo.getStrSubTag("BANKID", null));

    target.setAcctToBranchID(bankAcctTo.getStrSubTag("BRANCHID", null));

    target.setAcctToAcctID(bankAcctTo.getStrSubTag("ACCTID", null));

    if (bankAcctTo.hasSubTag("ACCTTYPE2"))
      target.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE2", null));
    else {
      target.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE", null));
    }

    target.setAcctToKey(bankAcctTo.getStrSubTag("ACCTKEY", null));

    target.setHasExtendedAcctToInfo(bankAcctTo.hasSubTag("EXTBANKACCTTO"));

    if (target.getHasExtendedAcctToInfo())
    {
      OFXTag extTag = bankAcctTo.getSubTag("EXTBANKACCTTO");

      target.setAcctToBankName(extTag.getStrSubTag("BANKNAME", null));

      target.setAcctToBankBranch(extTag.getStrSubTag("BANKBRANCH", null));

      target.setAcctToBankCity(extTag.getStrSubTag("BANKCITY", null));

      target.setAcctToBankPostal(extTag.getStrSubTag("BANKPOSTALCODE", null));

      target.setAcctToPTTAcctID(extTag.getStrSubTag("CHE.PTTACCTID", null));
    }
  }

  /**
   * Writes the SGML header as one key:value line each, then a blank line, then the tag tree, then
   * a final newline, and posts the text. ofxVersion "102" gives the line VERSION:102.
   */
  private OFXTag sendMessage(URL url, String ofxVersion, OFXTag message)
    throws Exception
  {
    StringWriter writer = new StringWriter();

    writer.write("OFXHEADER:100\n");
    writer.write("DATA:OFXSGML\n");
    writer.write(new StringBuffer().append("VERSION:").append(ofxVersion).append("\n").toString());

    writer.write("SECURITY:NONE\n");
    writer.write("ENCODING:USASCII\n");
    writer.write(new StringBuffer().append("CHARSET:").append("1252").append("\n").toString());

    writer.write("COMPRESSION:NONE\n");
    writer.write("OLDFILEUID:NONE\n");
    writer.write("NEWFILEUID:NONE\n");
    writer.write("\n");

    message.write(writer, false, "");

    String body = new StringBuffer().append(writer.toString()).append("\n").toString();

    return sendMessage(url, body);
  }

  /**
   * Posts body and parses the reply. Transport errors and non-2xx codes throw, and the connection
   * is closed in every case.
   */
  private OFXTag sendMessage(URL url, String body)
    throws Exception
  {
    if (Main.DEBUG) {
      System.err.println(new StringBuffer("Sending message to >>>>> ").append(url).toString());
    }
    debugMessage(new StringBuffer("request to ").append(url).toString(), body);
    HttpURLConnection connection = null;
    OFXTag result;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      // Encoding comes first so that Content-Length counts bytes rather than characters. Cp1252
      // writes one byte per character, so a 500-character body is sent as 500 bytes.
      Writer writer = new OutputStreamWriter(byteStream, "Cp1252");
      writer.write(body);
      writer.flush();
      byte[] bytes = byteStream.toByteArray();
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setDoInput(true);

      connection.setRequestProperty("Content-Type", "application/x-ofx");
      connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.01; Windows 98; Quicken 2001 DE)");
      connection.setRequestProperty("Accept", "application/x-ofx, */*");
      connection.setRequestProperty("Host", url.getHost());
      connection.connect();

      connection.getOutputStream().write(bytes);
      connection.getOutputStream().flush();
      int responseCode = connection.getResponseCode();
      String responseMessage = connection.getResponseMessage();

      if (Main.DEBUG) {
        System.err.println(new StringBuffer().append("Response code: ").append(responseCode).append(": ").append(responseMessage).toString());
      }

      // Any code outside 200 to 299 throws, for example "Http Error:404 Not Found".
      if ((responseCode < 200) || (responseCode > 299)) {
        throw new IOException(new StringBuffer().append("Http Error:").append(responseCode).append(" ").append(responseMessage).toString());
      }
      InputStream in = connection.getInputStream();
      // With a debug log the reply is read whole first, so that it can be logged as received.
      if ((debugWriter != null) || (DEBUG_MESSAGES)) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) >= 0) {
          received.write(buf, 0, r);
        }
        debugMessage(new StringBuffer("response from ").append(url).toString(), new String(received.toByteArray(), "Cp1252"));
        in = new ByteArrayInputStream(received.toByteArray());
      }
      // The parse runs while the connection is still open; the finally below closes it afterwards.
      result = readResponse(in);
    }
    finally {
      // The catch also covers a null connection when openConnection threw.
      try { connection.disconnect(); } catch (Exception ignored) {
      }
    }
    return result;
  }

  /**
   * Reads an OFX reply or downloaded file: header lines are read in Cp1252 up to the first blank
   * line, then OFXParser parses the body from the same reader.
   */
  private OFXTag readResponse(InputStream in)
    throws Exception
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "Cp1252"));

    Hashtable headers = new Hashtable();
    // header lines run until the first blank line; the OFX body follows
    while (true)
    {
      String line = reader.readLine();

      if (Main.DEBUG) {
        System.err.println(new StringBuffer(">>>> ").append(line).toString());
      }
      // A stream that ends before the blank line has no body, so it fails here.
      if (line == null) {
        throw new IOException("Unexpected end of message while reading headers");
      }
      line = line.trim();
      // A line holding only spaces also counts as blank and ends the header.
      if (line.length() <= 0) {
        break;
      }

      int separator = line.indexOf(';');
      if (separator >= 0) {
        headers.put(line.substring(0, separator).toUpperCase(), line.substring(separator + 1));
      }
    }

    // The reader is now positioned just after the blank line, so the parser starts at the body.
    OFXTag response = new OFXParser(ofxInfo).parse(reader, false);

    if (Main.DEBUG) {
      System.err.println(new StringBuffer("Received: ").append(response).toString());
    }
    return response;
  }

  // ==== Connection driven through an OFXUIProxy, on behalf of one OnlineAccountProxy ====
  // Passwords, accounts and securities are asked from the proxy; the server's status messages are
  // handed to the proxy as ErrorMessages when an operation ends.

  private OFXUIProxy uiProxy = null;
  /**
   * Null unless setDebugWriter was called. While it is set, or DEBUG_MESSAGES is true, sendMessage
   * reads replies whole so that they can be logged.
   */
  private Writer debugWriter = null;

  /**
   * A failing OFX status. Its text has already been queued as a message, so the callers below
   * report the message rather than the exception.
   */
  private static final class OFXStatusException extends Exception {
    OFXStatusException(String msg) {
      super(msg);
    }
  }

  /**
   * Every request and response is also written to out (OnlineManager's debug console).
   */
  public void setDebugWriter(Writer out) {
    this.debugWriter = out;
  }

  /**
   * Does nothing unless a debug writer is set or DEBUG_MESSAGES is on. Writes "---- label (time)",
   * the text and a newline, and flushes at once so the console stays current. A write failure is
   * only printed, so logging cannot abort a request.
   */
  private void debugMessage(String label, String text) {
    if ((debugWriter == null) && (!DEBUG_MESSAGES)) return;
    String msg = new StringBuffer("---- ").append(label).append(" (").append(new Date()).append(")\n").append(text).append("\n").toString();
    if (DEBUG_MESSAGES) {
      System.err.println(msg);
    }
    if (debugWriter != null) {
      try {
        debugWriter.write(msg);
        debugWriter.flush();
      }
      catch (IOException e) {
        System.err.println("error writing OFX debug log: " + e);
      }
    }
  }

  /**
   * Hands the queued messages to the UI proxy, with the service and account they belong to.
   */
  private void reportMessages(OnlineAccountProxy account) {
    // Without a proxy it returns at once and leaves the queue as it is.
    if (uiProxy == null) return;
    for (int i = 0; i < getMessageCount(); i++) {
      ErrorMessage msg = getMessage(i);
      // Each queued message is passed on again with this service and the account; account is null
      // for file imports and the account list.
      uiProxy.showOFXError(new ErrorMessage(msg.getErrorCode(), msg.getErrorMessage(), msg.getLocalMessageKey(), service, account));
    }
    clearMessages();
  }

  /**
   * The signon credentials for the realm of msgSetType: those cached in the service for this
   * session, else the ones the user types through the UI proxy. Null when the user cancelled.
   */
  private OFXAuthInfo getAuthInfo(int msgSetType, OnlineAccountProxy account) {
    // Credentials are cached per realm, so sets sharing a realm reuse what the user typed once
    // until checkSignon or a bill pay failure clears them. Freshly typed credentials are cached
    // before they have been tried.
    String realm = service.getMsgSetSignonRealm(msgSetType);
    OFXAuthInfo authInfo = OFXAuthInfo.fromCacheString(service.getCachedAuth(realm));
    if (authInfo != null) return authInfo;
    if (uiProxy == null) return null;
    authInfo = uiProxy.authenticateUser(service, realm, account);
    if (authInfo != null) {
      service.setCachedAuth(realm, authInfo.toCacheString());
    }
    return authInfo;
  }

  /**
   * checkSignonStatus, which also forgets the cached credentials of the realm when the signon
   * failed, so that the user is asked again next time.
   */
  private void checkSignon(OFXTag response, int msgSetType)
    throws Exception
  {
    // Any failure, including a reply without SONRS, clears the realm's cache before the exception
    // is rethrown.
    try {
      checkSignonStatus(response);
    }
    catch (Exception e) {
      service.setCachedAuth(service.getMsgSetSignonRealm(msgSetType), null);
      throw e;
    }
  }

  private URL getMsgSetURLOrFail(int msgSetType)
    throws Exception
  {
    URL url = service.getMsgSetURL(msgSetType);
    if (url == null) {
      throw new Exception("URL for service unknown");
    }
    return url;
  }

  /**
   * BANKACCTFROM for a proxy account: BANKID is its routing number, BRANCHID and ACCTKEY are left
   * out when blank, and ACCTID and ACCTTYPE are always sent.
   */
  private OFXTag getBANKACCTFROM(OnlineAccountProxy account)
  {
    OFXTag acctFrom = new OFXTag("BANKACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("BANKID", account.getOFXRoutingNumber()));
    String branchID = account.getOFXBranchID();
    if ((branchID != null) && (branchID.trim().length() > 0)) {
      acctFrom.addSubTag(new OFXTag("BRANCHID", branchID));
    }
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    acctFrom.addSubTag(new OFXTag("ACCTTYPE", account.getOFXAccountType()));
    String acctKey = account.getOFXAccountKey();
    if ((acctKey != null) && (acctKey.trim().length() > 0)) {
      acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));
    }
    return acctFrom;
  }

  private OFXTag getCCACCTFROM(OnlineAccountProxy account)
  {
    OFXTag acctFrom = new OFXTag("CCACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    String acctKey = account.getOFXAccountKey();
    if ((acctKey != null) && (acctKey.trim().length() > 0)) {
      acctFrom.addSubTag(new OFXTag("ACCTKEY", acctKey));
    }
    return acctFrom;
  }

  private OFXTag getINVACCTFROM(OnlineAccountProxy account)
  {
    OFXTag acctFrom = new OFXTag("INVACCTFROM", null);
    acctFrom.addSubTag(new OFXTag("BROKERID", account.getOFXBrokerID()));
    acctFrom.addSubTag(new OFXTag("ACCTID", account.getOFXAccountNumber()));
    return acctFrom;
  }

  /**
   * The message set an account downloads through: 5 credit card, 6 investment, else 4 bank.
   */
  private static int getStatementMsgSet(OnlineAccountProxy account)
  {
    int msgSetType = account.getAccountMsgType();
    // An explicit credit card or investment type wins over the account's flags; investment is
    // tested before credit card.
    if ((msgSetType == OnlineService.MESSAGE_TYPE_CREDITCARD) || (msgSetType == OnlineService.MESSAGE_TYPE_INVESTMENT)) return msgSetType;
    if (account.isInvestment()) return OnlineService.MESSAGE_TYPE_INVESTMENT;
    if (account.isCreditCard()) return OnlineService.MESSAGE_TYPE_CREDITCARD;
    return OnlineService.MESSAGE_TYPE_BANKING;
  }

  /**
   * Downloads the account's statement (transactions since its last update, balances, and for
   * investment accounts open orders and positions) into its downloaded transactions, then tells
   * the UI proxy that the statement arrived.
   */
  public void getTransactions(OnlineAccountProxy account)
    throws Exception
  {
    initSecureServices();
    int msgSetType = getStatementMsgSet(account);
    OFXAuthInfo authInfo = getAuthInfo(msgSetType, account);
    if (authInfo == null) return; // the user cancelled
    try {
      int msgSetVersion = service.getMsgSetVersion(msgSetType);
      // A missing version is treated as 1 so the set name is never ...V0.
      if (msgSetVersion <= 0) msgSetVersion = 1;

      OFXTag ofx = new OFXTag("OFX", null);
      ofx.addSubTag(buildSignonRQ(authInfo, msgSetType));
      OFXTag stmtMsgs;
      OFXTag trnRq;
      OFXTag stmtRq;
      if (msgSetType == OnlineService.MESSAGE_TYPE_INVESTMENT) {
        stmtMsgs = new OFXTag("INVSTMTMSGSRQV" + msgSetVersion);
        trnRq = new OFXTag("INVSTMTTRNRQ");
        stmtRq = new OFXTag("INVSTMTRQ");
        stmtRq.addSubTag(getINVACCTFROM(account));
        stmtRq.addSubTag(getINCTRAN(account.getOFXLastTxnUpdate(), 0L, true));
        // Investment statements also ask for open orders, positions and balances.
        stmtRq.addSubTag(new OFXTag("INCOO", OFXValue.formatBoolean(true)));
        OFXTag incPos = new OFXTag("INCPOS", null);
        incPos.addSubTag(new OFXTag("INCLUDE", OFXValue.formatBoolean(true)));
        stmtRq.addSubTag(incPos);
        stmtRq.addSubTag(new OFXTag("INCBAL", OFXValue.formatBoolean(true)));
      }
      else if (msgSetType == OnlineService.MESSAGE_TYPE_CREDITCARD) {
        stmtMsgs = new OFXTag("CREDITCARDMSGSRQV" + msgSetVersion);
        trnRq = new OFXTag("CCSTMTTRNRQ");
        stmtRq = new OFXTag("CCSTMTRQ", null);
        stmtRq.addSubTag(getCCACCTFROM(account));
        stmtRq.addSubTag(getINCTRAN(account.getOFXLastTxnUpdate(), 0L, true));
      }
      else {
        stmtMsgs = new OFXTag("BANKMSGSRQV" + msgSetVersion);
        trnRq = new OFXTag("STMTTRNRQ");
        stmtRq = new OFXTag("STMTRQ", null);
        stmtRq.addSubTag(getBANKACCTFROM(account));
        stmtRq.addSubTag(getINCTRAN(account.getOFXLastTxnUpdate(), 0L, true));
      }
      trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
      trnRq.addSubTag(stmtRq);
      stmtMsgs.addSubTag(trnRq);
      ofx.addSubTag(stmtMsgs);

      OFXTag response = sendMessage(getMsgSetURLOrFail(msgSetType), version, ofx);
      // checkSignon rather than checkSignonStatus, so a rejected password is asked again on the
      // next attempt.
      checkSignon(response, msgSetType);
      processStatements(response, account, msgSetType);
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      // Queued messages reach the proxy on every path; exceptions other than OFXStatusException
      // still propagate after that.
      reportMessages(account);
    }
  }

  /**
   * Reads a downloaded OFX file. Each statement in it goes to the account the UI proxy picks for
   * its account number.
   */
  public void processDownloadedOFX(InputStream in)
    throws Exception
  {
    try {
      // A null account makes processStatements ask the proxy for the account of each statement.
      processStatements(readResponse(in), null, -1);
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(null);
    }
  }

  /**
   * Handles every statement reply in response. With a null account each statement's account is
   * looked up through the UI proxy by its ACCTID (and asked only once per number); a statement
   * whose account the user does not pick is skipped. A negative msgSetType is taken from the
   * message sets present.
   */
  private void processStatements(OFXTag response, OnlineAccountProxy account, int msgSetType)
    throws Exception
  {
    checkSignonStatus(response);

    Hashtable accounts = new Hashtable();
    boolean found = false;
    // Every statement set in the reply is visited, so one file may fill several accounts.
    for (int i = 0; i < response.getSubTagCount(); i++) {
      OFXTag msgs = response.getSubTag(i);
      String name = msgs.getName().trim().toUpperCase();
      int type;
      if (name.startsWith("CREDITCARDMSGSRSV")) type = OnlineService.MESSAGE_TYPE_CREDITCARD;
      else if (name.startsWith("INVSTMTMSGSRSV")) type = OnlineService.MESSAGE_TYPE_INVESTMENT;
      else if (name.startsWith("BANKMSGSRSV")) type = OnlineService.MESSAGE_TYPE_BANKING;
      else continue;
      // With a positive msgSetType, sets of the other types are passed over.
      if ((msgSetType > 0) && (type != msgSetType)) continue;

      String trnName = (type == OnlineService.MESSAGE_TYPE_CREDITCARD) ? "CCSTMTTRNRS" : ((type == OnlineService.MESSAGE_TYPE_INVESTMENT) ? "INVSTMTTRNRS" : "STMTTRNRS");
      String rsName = (type == OnlineService.MESSAGE_TYPE_CREDITCARD) ? "CCSTMTRS" : ((type == OnlineService.MESSAGE_TYPE_INVESTMENT) ? "INVSTMTRS" : "STMTRS");
      for (int j = 0; j < msgs.getSubTagCount(); j++) {
        OFXTag trnRs = msgs.getSubTag(j);
        if ((trnRs == null) || (!trnRs.hasName(trnName))) continue;
        // Set before the status check, so a failing statement still counts as found.
        found = true;
        // A failing statement throws and ends the whole file, including statements after it.
        checkMsgStatus(trnRs, true);
        OFXTag stmtRs = trnRs.getSubTag(rsName);
        // A transaction without a statement reply is skipped silently.
        if (stmtRs == null) continue;

        OnlineAccountProxy stmtAccount = account;
        if (stmtAccount == null) {
          stmtAccount = locateAccount(stmtRs, type, accounts);
          if (stmtAccount == null) continue;
        }
        processStatement(stmtRs, stmtAccount, type);
      }
    }
    if (!found) {
      throw new MDException(MDException.INVALID_OFX_DATA, "Unable to determine message type");
    }
  }

  /**
   * The account for a statement's ACCTFROM, chosen through the UI proxy. Choices are kept in
   * accounts by type and account number for the rest of the file.
   */
  private OnlineAccountProxy locateAccount(OFXTag stmtRs, int type, Hashtable accounts)
  {
    if (uiProxy == null) return null;
    OFXTag acctFrom = stmtRs.getSubTag((type == OnlineService.MESSAGE_TYPE_CREDITCARD) ? "CCACCTFROM" : ((type == OnlineService.MESSAGE_TYPE_INVESTMENT) ? "INVACCTFROM" : "BANKACCTFROM"));
    String acctID = (acctFrom == null) ? "" : acctFrom.getStrSubTag("ACCTID", "").trim();
    // Keyed by type and lowercased account number: type 5 with ACCTID " AB12 " gives "5:ab12".
    String key = type + ":" + acctID.toLowerCase();
    OnlineAccountProxy acct = (OnlineAccountProxy)accounts.get(key);
    if (acct != null) return acct;
    if (type == OnlineService.MESSAGE_TYPE_CREDITCARD) acct = uiProxy.selectCreditCardAccount(service, acctID);
    else if (type == OnlineService.MESSAGE_TYPE_INVESTMENT) acct = uiProxy.selectInvestmentAccount(service, acctID);
    else acct = uiProxy.selectBankAccount(service, acctID);
    // A declined choice is not stored, so a later statement with the same number asks again.
    if (acct != null) accounts.put(key, acct);
    return acct;
  }

  /**
   * Stores one statement's balances and transactions in the account, moves its last update to
   * the statement's end date, and tells the UI proxy.
   */
  private void processStatement(OFXTag stmtRs, OnlineAccountProxy account, int type)
    throws Exception
  {
    CurrencyType currency = account.getCurrency();
    String remoteCurrency = stmtRs.getStrSubTag("CURDEF", "").trim();
    // The mismatch check runs only when both currencies are known; it queues a code 0 message and
    // reading goes on.
    if ((currency != null) && (remoteCurrency.length() > 0) && (!currency.getIDString().equals(remoteCurrency))) {
      addMessage(0, new StringBuffer().append("Remote currency (").append(remoteCurrency).append(") and local currency (").append(currency.getIDString()).append(") don't match!").toString(), null);
    }

    OFXTag bal = stmtRs.getSubTag("LEDGERBAL");
    if (bal != null) {
      // A balance without a readable DTASOF is dated now; an absent BALAMT counts as 0.
      account.setOnlineLedgerBalance(bal.getAmountSubTag("BALAMT", 0L, currency), parseDate(bal.getStrSubTag("DTASOF", ""), System.currentTimeMillis()));
    }
    bal = stmtRs.getSubTag("AVAILBAL");
    if (bal != null) {
      account.setOnlineAvailBalance(bal.getAmountSubTag("BALAMT", 0L, currency), parseDate(bal.getStrSubTag("DTASOF", ""), System.currentTimeMillis()));
    }

    OnlineTxnList txnList = account.getDownloadedTxns();
    OFXTag tranList;
    if (type == OnlineService.MESSAGE_TYPE_INVESTMENT) {
      tranList = stmtRs.getSubTag("INVTRANLIST");
      if (tranList != null) {
        readInvTranList(tranList, txnList, currency);
      }
    }
    else {
      tranList = stmtRs.getSubTag("BANKTRANLIST");
      if (tranList != null) {
        readBankTranList(tranList, txnList, currency);
      }
    }
    // The next download starts where this statement ends.
    if (tranList != null) {
      // An unreadable or missing DTEND gives 0, which leaves the last update unchanged.
      long end = parseDate(tranList.getStrSubTag("DTEND", ""), 0L);
      if (end > 0) {
        account.setOFXLastTxnUpdate(end);
      }
    }

    if (uiProxy != null) {
      uiProxy.receivedStatement(account);
    }
  }

  /**
   * An OFX date as milliseconds, or defaultDate when it is missing or unreadable.
   */
  private long parseDate(String dateStr, long defaultDate)
  {
    // A null or blank text gives defaultDate without calling dtFmt. An unreadable one is printed
    // and also gives defaultDate, so a bad date never aborts an import.
    if ((dateStr == null) || (dateStr.trim().length() <= 0)) return defaultDate;
    try {
      return dtFmt.parseDate(dateStr.trim()).getTime();
    }
    catch (Exception e) {
      System.err.println("Invalid OFX date: " + dateStr);
      return defaultDate;
    }
  }

  /**
   * Adds every investment transaction of an INVTRANLIST to txnList: buys, sells, income,
   * reinvestments, expenses, transfers, splits, journals and (through INVBANKTRAN) cash
   * transactions. The OFX aggregate name is kept as the transaction's OFX type.
   */
  private void readInvTranList(OFXTag tranList, OnlineTxnList txnList, CurrencyType currency)
    throws Exception
  {
    for (int m = 0; m < tranList.getSubTagCount(); m++) {
      OFXTag entry = tranList.getSubTag(m);
      if (entry == null) continue;
      String type = entry.getName().trim().toUpperCase();
      // The list's own range tags are not transactions.
      if (type.equals("DTSTART") || type.equals("DTEND")) continue;

      // The STMTTRN is read through readBankTranList via a temporary BANKTRANLIST, so cash entries
      // follow the bank rules, corrections included.
      if (type.equals("INVBANKTRAN")) {
        // a cash transaction of the investment account, as in a bank statement
        OFXTag bankTxns = new OFXTag("BANKTRANLIST");
        OFXTag stmtTrn = entry.getSubTag("STMTTRN");
        if (stmtTrn != null) {
          bankTxns.addSubTag(stmtTrn);
          // Counting before and after tells whether readBankTranList kept the entry, since it
          // skips unknown correction actions; only a kept entry gets the type and fund.
          int before = txnList.getTxnCount();
          readBankTranList(bankTxns, txnList, currency);
          if (txnList.getTxnCount() > before) {
            OnlineTxn txn = txnList.getTxn(txnList.getTxnCount() - 1);
            txn.setOFXTxnType(type);
            txn.setSubAccountFund(entry.getStrSubTag("SUBACCTFUND", ""));
          }
        }
        continue;
      }

      // BUYSTOCK etc. wrap the common part in INVBUY / INVSELL
      OFXTag body = entry;
      // BUY and SELL aggregates keep most fields inside INVBUY or INVSELL; body points there, and
      // lookups below fall back to entry for the tags outside it.
      if (entry.hasSubTag("INVBUY")) body = entry.getSubTag("INVBUY");
      else if (entry.hasSubTag("INVSELL")) body = entry.getSubTag("INVSELL");

      OFXTag invTran = body.getSubTag("INVTRAN");
      if (invTran == null) invTran = entry.getSubTag("INVTRAN");

      OnlineTxn txn = txnList.newTxn();
      txn.setOFXTxnType(type);
      if (invTran != null) {
        if (invTran.hasSubTag("FITID")) {
          txn.setFITxnId(invTran.getStrSubTag("FITID", "").trim());
        }
        if (invTran.hasSubTag("SRVRTID")) {
          txn.setServerTxnID(invTran.getStrSubTag("SRVRTID", "").trim());
        }
        if (invTran.hasSubTag("DTTRADE")) {
          txn.setDateInitiated(parseDate(invTran.getStrSubTag("DTTRADE", ""), 0L));
        }
        // DTSETTLE gives the posted date, else DTTRADE; each unreadable date stores 0.
        if (invTran.hasSubTag("DTSETTLE")) {
          txn.setDatePosted(parseDate(invTran.getStrSubTag("DTSETTLE", ""), 0L));
        }
        else if (invTran.hasSubTag("DTTRADE")) {
          txn.setDatePosted(parseDate(invTran.getStrSubTag("DTTRADE", ""), 0L));
        }
        // MEMO becomes both memo and name, since investment entries carry no payee name.
        if (invTran.hasSubTag("MEMO")) {
          txn.setMemo(invTran.getStrSubTag("MEMO", "").trim());
          txn.setName(invTran.getStrSubTag("MEMO", "").trim());
        }
      }

      OFXTag secID = body.getSubTag("SECID");
      if (secID == null) secID = entry.getSubTag("SECID");
      if (secID != null) {
        txn.setSecurityID(secID.getStrSubTag("UNIQUEID", "").trim());
        txn.setSecurityIDType(secID.getStrSubTag("UNIQUEIDTYPE", "").trim());
      }

      // Units and prices are kept as trimmed text; missing ones become "".
      txn.setNumShares(getStr(body.getStrSubTag("UNITS", entry.getStrSubTag("UNITS", null)), "").trim());
      txn.setSharePrice(getStr(body.getStrSubTag("UNITPRICE", null), "").trim());
      txn.setMarkUp(getStr(body.getStrSubTag("MARKUP", null), "").trim());
      txn.setMarkDown(getStr(body.getStrSubTag("MARKDOWN", null), "").trim());
      txn.setCommission(body.getAmountSubTag("COMMISSION", 0L, currency));
      txn.setTaxes(body.getAmountSubTag("TAXES", 0L, currency));
      txn.setFees(body.getAmountSubTag("FEES", 0L, currency));
      txn.setLoad(body.getAmountSubTag("LOAD", 0L, currency));
      // TOTAL is read from body, else from entry, else 0, and stored both as total and as amount.
      long total = body.getAmountSubTag("TOTAL", entry.getAmountSubTag("TOTAL", 0L, currency), currency);
      txn.setTotalAmount(total);
      txn.setAmount(total);
      txn.setSubAccountType(getStr(body.getStrSubTag("SUBACCTSEC", entry.getStrSubTag("SUBACCTSEC", null)), ""));
      txn.setSubAccountFund(getStr(body.getStrSubTag("SUBACCTFUND", entry.getStrSubTag("SUBACCTFUND", null)), ""));

      txn.setIncomeType(getStr(entry.getStrSubTag("INCOMETYPE", null), ""));
      txn.setPositionType(getStr(entry.getStrSubTag("POSTYPE", null), ""));
      txn.setTransferDirection(getStr(entry.getStrSubTag("TFERACTION", null), ""));
      // The first present of BUYTYPE, SELLTYPE, OPTBUYTYPE and OPTSELLTYPE, or "" when none is.
      String investType = entry.getStrSubTag("BUYTYPE", null);
      if (investType == null) investType = entry.getStrSubTag("SELLTYPE", null);
      if (investType == null) investType = entry.getStrSubTag("OPTBUYTYPE", null);
      if (investType == null) investType = entry.getStrSubTag("OPTSELLTYPE", null);
      txn.setInvestTxnType(getStr(investType, ""));

      txnList.addNewTxn(txn);
    }
  }

  // ==== sign-up: the accounts the user may use online ====

  /**
   * Asks the server for the user's accounts (ACCTINFORQ) and stores them in the service. Returns
   * false when the user cancelled or the server refused.
   */
  public boolean updateAccountList()
    throws Exception
  {
    initSecureServices();
    // The account list is fetched for the signup set's realm, with no account behind it.
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_SIGNUP, null);
    if (authInfo == null) return false; // the user cancelled
    try {
      int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_SIGNUP);
      if (msgSetVersion <= 0) msgSetVersion = 1;

      OFXTag ofx = new OFXTag("OFX", null);
      ofx.addSubTag(buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_SIGNUP));
      OFXTag signupMsgs = new OFXTag("SIGNUPMSGSRQV" + msgSetVersion);
      OFXTag trnRq = new OFXTag("ACCTINFOTRNRQ");
      trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
      OFXTag infoRq = new OFXTag("ACCTINFORQ");
      // always the whole list
      infoRq.addSubTag(new OFXTag("DTACCTUP", OFXValue.formatDateYYYYMMDDHHMMSS(new Date(0L))));
      trnRq.addSubTag(infoRq);
      signupMsgs.addSubTag(trnRq);
      ofx.addSubTag(signupMsgs);

      OFXTag response = sendMessage(getMsgSetURLOrFail(OnlineService.MESSAGE_TYPE_SIGNUP), version, ofx);
      checkSignon(response, OnlineService.MESSAGE_TYPE_SIGNUP);

      OFXTag trnRs = response.getSubTag("SIGNUPMSGSRSV" + msgSetVersion);
      // Either a missing set or a missing transaction counts as no account information.
      if (trnRs != null) trnRs = trnRs.getSubTag("ACCTINFOTRNRS");
      if (trnRs == null) {
        throw new MDException(MDException.INVALID_OFX_DATA, "No account information received");
      }
      checkMsgStatus(trnRs, true);
      OFXTag infoRs = trnRs.getSubTag("ACCTINFORS");
      Vector accounts = new Vector();
      for (int i = 0; (infoRs != null) && (i < infoRs.getSubTagCount()); i++) {
        OFXTag acctInfo = infoRs.getSubTag(i);
        if ((acctInfo == null) || (!acctInfo.hasName("ACCTINFO"))) continue;
        // Every child of ACCTINFO is offered to readAccountInfo, which returns null for DESC,
        // PHONE and other non-account tags.
        for (int j = 0; j < acctInfo.getSubTagCount(); j++) {
          OnlineAccountInfo info = readAccountInfo(acctInfo, acctInfo.getSubTag(j));
          if (info != null) accounts.addElement(info);
        }
      }
      OnlineAccountInfo[] available = new OnlineAccountInfo[accounts.size()];
      accounts.copyInto(available);
      // The whole list replaces the stored one, including when it is empty.
      service.setAvailableAccounts(available);
      service.notifyModified();
      return true;
    }
    catch (OFXStatusException e) {
      // A failing status returns false; its text reaches the proxy in the finally block.
      return false;
    }
    finally {
      reportMessages(null);
    }
  }

  /**
   * One BANKACCTINFO, CCACCTINFO, BPACCTINFO or INVACCTINFO of an ACCTINFO; null for the other
   * children (DESC, PHONE).
   */
  private OnlineAccountInfo readAccountInfo(OFXTag acctInfo, OFXTag typeInfo)
  {
    if (typeInfo == null) return null;
    String name = typeInfo.getName().trim().toUpperCase();
    OnlineAccountInfo info = new OnlineAccountInfo();
    OFXTag acctFrom;
    // Bill pay accounts share the bank layout and differ only in flag and message type: 9 for bill
    // pay, 4 for bank.
    if (name.equals("BANKACCTINFO") || name.equals("BPACCTINFO")) {
      acctFrom = typeInfo.getSubTag("BANKACCTFROM");
      if (name.equals("BPACCTINFO")) {
        info.setIsBillpayAccount(true);
        info.setAccountMessageType(9);
      }
      else {
        info.setIsBankAccount(true);
        info.setAccountMessageType(4);
      }
      if (acctFrom != null) {
        info.setRoutingNumber(acctFrom.getStrSubTag("BANKID", null));
        info.setBranchID(acctFrom.getStrSubTag("BRANCHID", null));
        info.setAccountType(acctFrom.getStrSubTag("ACCTTYPE", null));
      }
    }
    else if (name.equals("CCACCTINFO")) {
      acctFrom = typeInfo.getSubTag("CCACCTFROM");
      info.setIsCCAccount(true);
      info.setAccountMessageType(5);
      // A credit card entry has no account type in OFX, so the service's credit card type is
      // stored.
      info.setAccountType(OnlineService.ACCT_TYPE_CREDIT_CARD);
    }
    else if (name.equals("INVACCTINFO")) {
      acctFrom = typeInfo.getSubTag("INVACCTFROM");
      info.setIsInvestmentAccount(true);
      info.setAccountMessageType(6);
      info.setAccountType(typeInfo.getStrSubTag("INVACCTTYPE", null));
      if (acctFrom != null) {
        info.setInvestmentBrokerID(acctFrom.getStrSubTag("BROKERID", null));
      }
    }
    else {
      return null;
    }
    if (acctFrom != null) {
      info.setAccountNumber(acctFrom.getStrSubTag("ACCTID", null));
      info.setAccountKey(acctFrom.getStrSubTag("ACCTKEY", null));
    }
    info.setDescription(acctInfo.getStrSubTag("DESC", ""));
    info.setPhone(acctInfo.getStrSubTag("PHONE", ""));
    info.setHasTxnDownload(typeInfo.getBoolSubTag("SUPTXDL", false));
    info.setCanXfrFrom(typeInfo.getBoolSubTag("XFERSRC", false));
    info.setCanXfrTo(typeInfo.getBoolSubTag("XFERDEST", false));
    // At most one status flag is true: "ACTIVE" sets active, "PEND" pending, "AVAIL" available,
    // and any other value leaves all three false.
    String status = typeInfo.getStrSubTag("SVCSTATUS", "").trim();
    info.setIsActive(status.equals("ACTIVE"));
    info.setIsPending(status.equals("PEND"));
    info.setIsAvailable(status.equals("AVAIL"));
    return info;
  }

  // ==== bill payment for one account ====

  /**
   * Runs a bill pay request: authenticates for message set 9, sends msg wrapped in the bill pay
   * message set and returns that set from the reply. Null when the user cancelled.
   */
  private OFXTag sendBillPayRequest(OFXTag msg, OnlineAccountProxy account)
    throws Exception
  {
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_BILLPAY, account);
    if (authInfo == null) return null; // the user cancelled
    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);
    // The bill pay set is refused outright when the profile listed no version.
    if (msgSetVersion < 1) {
      throw new Exception("Online bill payment not supported by this institution");
    }
    OFXTag ofx = new OFXTag("OFX", null);
    ofx.addSubTag(buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_BILLPAY));
    OFXTag billPayMsgs = new OFXTag("BILLPAYMSGSRQV" + msgSetVersion);
    billPayMsgs.addSubTag(msg);
    ofx.addSubTag(billPayMsgs);
    OFXTag response = sendMessage(getMsgSetURLOrFail(OnlineService.MESSAGE_TYPE_BILLPAY), version, ofx);
    checkSignon(response, OnlineService.MESSAGE_TYPE_BILLPAY);
    OFXTag rs = response.getSubTag("BILLPAYMSGSRSV" + msgSetVersion);
    if (rs == null) {
      throw new MDException(MDException.INVALID_OFX_DATA, "No bill payment response received");
    }
    return rs;
  }

  /**
   * Sends rq in a bill payment transaction (trnName + "TRNRQ", with a new TRNUID), checks the
   * transaction's status and returns its rsName part: null when the user cancelled or the reply
   * has none.
   */
  private OFXTag sendBillPayTxn(OnlineAccountProxy account, String trnName, OFXTag rq, String rsName)
    throws Exception
  {
    // trnName names the transaction pair: "PAYEE" sends PAYEETRNRQ and reads PAYEETRNRS, "PMT"
    // sends PMTTRNRQ and reads PMTTRNRS. A failing status throws after it is queued.
    OFXTag trnRq = new OFXTag(trnName + "TRNRQ");
    trnRq.addSubTag(new OFXTag("TRNUID", generateUNIQUEID()));
    trnRq.addSubTag(rq);
    OFXTag rs = sendBillPayRequest(trnRq, account);
    if (rs == null) return null;
    OFXTag trnRs = rs.getSubTag(trnName + "TRNRS");
    if (trnRs == null) return null;
    checkMsgStatus(trnRs, true);
    return trnRs.hasSubTag(rsName) ? trnRs.getSubTag(rsName) : null;
  }

  /**
   * Brings the account's payee list up to date (changes since the list's sync token, or all of
   * them when there is no token).
   */
  public void syncPayeeList(OnlineAccountProxy account)
    throws Exception
  {
    initSecureServices();
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_BILLPAY, account);
    if (authInfo == null) return; // the user cancelled
    try {
      // refresh false asks only for the changes since the account's token; lost sync turns it into
      // a refresh inside.
      syncPayeeList(authInfo, service.getPayees(account), false);
    }
    catch (OFXStatusException e) {
      // a failed signon: forget the credentials so that the user is asked again
      service.setCachedAuth(service.getMsgSetSignonRealm(OnlineService.MESSAGE_TYPE_BILLPAY), null);
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Brings the account's payment list up to date, like syncPayeeList.
   */
  public void syncPaymentList(OnlineAccountProxy account)
    throws Exception
  {
    initSecureServices();
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_BILLPAY, account);
    if (authInfo == null) return; // the user cancelled
    try {
      syncPaymentList(authInfo, service.getPayments(account), getBANKACCTFROM(account), false);
    }
    catch (OFXStatusException e) {
      // a failed signon: forget the credentials so that the user is asked again
      service.setCachedAuth(service.getMsgSetSignonRealm(OnlineService.MESSAGE_TYPE_BILLPAY), null);
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Sends a new payment to payee from the account and records the server's copy in the account's
   * payment list.
   */
  public void createPayment(OnlineAccountProxy account, OnlinePayment payment, OnlinePayee payee)
    throws Exception
  {
    initSecureServices();
    // The payee's list id is used only when the payment has none of its own.
    if ((payee != null) && (payment.getPayeeListID() == null)) {
      payment.setPayeeListID(payee.getPayeeListID());
    }
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_BILLPAY, account);
    if (authInfo == null) return; // the user cancelled
    try {
      createPayment(authInfo, getBANKACCTFROM(account), payment, service.getPayments(account));
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Sends the changed payment (PMTMODRQ) and stores the server's reply in the account's list.
   */
  public void editPayment(OnlineAccountProxy account, OnlinePayment payment)
    throws Exception
  {
    initSecureServices();
    try {
      int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);
      OFXTag modRq = new OFXTag("PMTMODRQ");
      // The payment is named by its server id from the earlier PMTRS.
      modRq.addSubTag(new OFXTag("SRVRTID", payment.getPaymentID()));
      OFXTag pmtInfo = new OFXTag((msgSetVersion < 2) ? "PMTINFO" : "PMTINFO2");
      // The whole payment is sent again, built by the same code as a new payment.
      fillPmtInfo(pmtInfo, msgSetVersion, getBANKACCTFROM(account), payment);
      modRq.addSubTag(pmtInfo);

      OFXTag modRs = sendBillPayTxn(account, "PMT", modRq, "PMTMODRS");
      if (modRs != null) {
        handleModifyPayment(modRs, service.getPayments(account));
      }
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Cancels a payment at the server (PMTCANCRQ) and removes it from the account's list.
   */
  public void removePayment(OnlineAccountProxy account, OnlinePayment payment)
    throws Exception
  {
    initSecureServices();
    try {
      OFXTag cancRq = new OFXTag("PMTCANCRQ");
      cancRq.addSubTag(new OFXTag("SRVRTID", payment.getPaymentID()));

      OFXTag cancRs = sendBillPayTxn(account, "PMT", cancRq, "PMTCANCRS");
      // The local copy is removed only when the reply holds PMTCANCRS.
      if (cancRs != null) {
        handleCancelPayment(cancRs, service.getPayments(account));
      }
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * The payee, its bank account (when it is paid by transfer) and the user's account numbers at
   * the payee, as sent in PAYEERQ and PAYEEMODRQ.
   */
  private void addPayeeDetails(OFXTag rq, int msgSetVersion, OnlinePayee payee)
    throws Exception
  {
    rq.addSubTag(getPayeeTag(msgSetVersion, payee));
    if (payee.getHasBankAcctTo()) {
      rq.addSubTag(getBankAcctToTag(msgSetVersion, payee));
    }
    String[] acctNums = payee.getAccountNums();
    // One PAYACCT per non-blank account number, trimmed; a null array adds none.
    for (int i = 0; (acctNums != null) && (i < acctNums.length); i++) {
      if ((acctNums[i] != null) && (acctNums[i].trim().length() > 0)) {
        rq.addSubTag(new OFXTag("PAYACCT", acctNums[i].trim()));
      }
    }
  }

  /**
   * Stores the server's copy of a created or changed payee in the account's payee list
   * (updatePayeeFromResponse, which does not read the account numbers); the user's account numbers
   * at the payee are kept from the payee sent.
   */
  private void storePayeeReply(OFXTag payeeRs, OnlinePayee sent, OnlineAccountProxy account)
    throws Exception
  {
    // The account numbers are copied from the payee that was sent, because the reply's are not
    // read.
    updatePayeeFromResponse(payeeRs, service.getPayees(account)).setAccountNums(sent.getAccountNums());
  }

  /**
   * Adds a payee at the server (PAYEERQ) and to the account's payee list.
   */
  public void createPayee(OnlineAccountProxy account, OnlinePayee payee)
    throws Exception
  {
    initSecureServices();
    try {
      int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);
      OFXTag payeeRq = new OFXTag("PAYEERQ");
      addPayeeDetails(payeeRq, msgSetVersion, payee);

      OFXTag payeeRs = sendBillPayTxn(account, "PAYEE", payeeRq, "PAYEERS");
      if (payeeRs != null) {
        storePayeeReply(payeeRs, payee, account);
      }
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Sends the changed payee (PAYEEMODRQ) and stores the server's copy.
   */
  public void modifyPayee(OnlineAccountProxy account, OnlinePayee payee)
    throws Exception
  {
    initSecureServices();
    try {
      int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_BILLPAY);
      OFXTag modRq = new OFXTag("PAYEEMODRQ");
      // PAYEELSTID names the payee at the server; the details that follow replace its stored ones.
      modRq.addSubTag(new OFXTag("PAYEELSTID", payee.getPayeeListID()));
      addPayeeDetails(modRq, msgSetVersion, payee);

      OFXTag modRs = sendBillPayTxn(account, "PAYEE", modRq, "PAYEEMODRS");
      if (modRs != null) {
        storePayeeReply(modRs, payee, account);
      }
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * Deletes a payee at the server (PAYEEDELRQ) and from the account's payee list.
   */
  public void removePayee(OnlineAccountProxy account, OnlinePayee payee)
    throws Exception
  {
    initSecureServices();
    try {
      OFXTag delRq = new OFXTag("PAYEEDELRQ");
      delRq.addSubTag(new OFXTag("PAYEELSTID", payee.getPayeeListID()));

      // The local copy is removed only when the reply holds PAYEEDELRS.
      if (sendBillPayTxn(account, "PAYEE", delRq, "PAYEEDELRS") != null) {
        service.getPayees(account).removePayee(payee);
      }
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  // ==== OFX e-mail ====

  /**
   * Sends e-mail through message set 10 and returns that set from the reply. Null when the user
   * cancelled.
   */
  private OFXTag sendMailRequest(OFXTag msg, OnlineAccountProxy account)
    throws Exception
  {
    OFXAuthInfo authInfo = getAuthInfo(OnlineService.MESSAGE_TYPE_EMAIL, account);
    if (authInfo == null) return null; // the user cancelled
    int msgSetVersion = service.getMsgSetVersion(OnlineService.MESSAGE_TYPE_EMAIL);
    // A missing version is taken as 1, whereas bill pay refuses the request.
    if (msgSetVersion <= 0) msgSetVersion = 1;
    OFXTag ofx = new OFXTag("OFX", null);
    ofx.addSubTag(buildSignonRQ(authInfo, OnlineService.MESSAGE_TYPE_EMAIL));
    OFXTag mailMsgs = new OFXTag("EMAILMSGSRQV" + msgSetVersion);
    mailMsgs.addSubTag(msg);
    ofx.addSubTag(mailMsgs);
    OFXTag response = sendMessage(getMsgSetURLOrFail(OnlineService.MESSAGE_TYPE_EMAIL), version, ofx);
    checkSignon(response, OnlineService.MESSAGE_TYPE_EMAIL);
    OFXTag rs = response.getSubTag("EMAILMSGSRSV" + msgSetVersion);
    if (rs == null) {
      throw new MDException(MDException.INVALID_OFX_DATA, "No e-mail response received");
    }
    return rs;
  }

  /**
   * Stores a MAIL aggregate from the server in the service's mail list, replacing the message
   * with the same server id.
   */
  private void receiveMail(OFXTag mailRs, String mailID)
    throws Exception
  {
    OFXTag mailTag = (mailRs == null) ? null : mailRs.getSubTag("MAIL");
    if (mailTag == null) return;
    OnlineMailList mails = service.getMail();
    // Without a server id the message is always added as new.
    OnlineMail mail = (mailID == null) ? null : mails.getMailByID(mailID);
    boolean isNew = (mail == null);
    if (isNew) {
      mail = mails.newMail();
    }
    if (mailID != null) mail.setMailID(mailID);
    mail.setUserID(mailTag.getStrSubTag("USERID", ""));
    // A missing or unreadable DTCREATED is dated now.
    mail.setDate(parseDate(mailTag.getStrSubTag("DTCREATED", ""), System.currentTimeMillis()));
    mail.setFrom(mailTag.getStrSubTag("FROM", ""));
    mail.setTo(mailTag.getStrSubTag("TO", ""));
    mail.setSubject(mailTag.getStrSubTag("SUBJECT", ""));
    mail.setMessage(mailTag.getStrSubTag("MSGBODY", ""));
    if (isNew) {
      mails.addNewMail(mail);
    }
  }

  /**
   * Fetches the mail sent since the account's mail sync token (all of it without a token) into
   * the service's mail list.
   */
  public void syncMail(OnlineAccountProxy account)
    throws Exception
  {
    initSecureServices();
    try {
      syncMail(account, false);
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  private void syncMail(OnlineAccountProxy account, boolean refresh)
    throws Exception
  {
    // The token is kept per account, while the messages go into the service's single mail list.
    String token = service.getMailListSyncToken(account);
    OFXTag syncRq = new OFXTag("MAILSYNCRQ");
    if ((refresh) || (token == null)) {
      syncRq.addSubTag(new OFXTag("REFRESH", OFXValue.formatBoolean(true)));
    }
    else {
      // Only TOKEN is used here, in every version.
      syncRq.addSubTag(new OFXTag("TOKEN", token));
    }
    syncRq.addSubTag(new OFXTag("REJECTIFMISSING", OFXValue.formatBoolean(true)));
    syncRq.addSubTag(new OFXTag("INCIMAGES", OFXValue.formatBoolean(false)));
    syncRq.addSubTag(new OFXTag("USEHTML", OFXValue.formatBoolean(false)));

    OFXTag rs = sendMailRequest(syncRq, account);
    if (rs == null) return;
    OFXTag syncRs = rs.getSubTag("MAILSYNCRS");
    if (syncRs == null) return;
    if (syncRs.hasSubTag("TOKEN")) {
      service.setMailListSyncToken(account, syncRs.getStrSubTag("TOKEN", null));
    }
    // Lost sync on an incremental request retries once as a full refresh.
    if (syncRs.getBoolSubTag("LOSTSYNC", false)) {
      if (!refresh) {
        syncMail(account, true);
        return;
      }
      throw new Exception("Unable to sync e-mail");
    }
    for (int i = 0; i < syncRs.getSubTagCount(); i++) {
      OFXTag trnRs = syncRs.getSubTag(i);
      if ((trnRs == null) || (!trnRs.hasName("MAILTRNRS"))) continue;
      checkMsgStatus(trnRs, false);
      // A message is identified by SRVRTID, else by its TRNUID; per-message failures are queued
      // and skipped.
      receiveMail(trnRs.getSubTag("MAILRS"), trnRs.getStrSubTag("SRVRTID", trnRs.getStrSubTag("TRNUID", null)));
    }
    service.notifyModified();
  }

  /**
   * Sends a new message (MAILRQ) and keeps the server's copy in the service's mail list.
   */
  public void createNewMail(OnlineAccountProxy account, OnlineMail msg)
    throws Exception
  {
    initSecureServices();
    try {
      String realm = service.getMsgSetSignonRealm(OnlineService.MESSAGE_TYPE_EMAIL);
      OFXTag trnRq = new OFXTag("MAILTRNRQ");
      String trnUID = generateUNIQUEID();
      trnRq.addSubTag(new OFXTag("TRNUID", trnUID));
      OFXTag mailRq = new OFXTag("MAILRQ");
      OFXTag mail = new OFXTag("MAIL");
      // The user id is the one stored for the e-mail realm and this account.
      mail.addSubTag(new OFXTag("USERID", service.getUserId(realm, account)));
      mail.addSubTag(new OFXTag("DTCREATED", OFXValue.formatDateYYYYMMDDHHMMSS(new Date())));
      mail.addSubTag(new OFXTag("FROM", getStr(msg.getFrom(), "")));
      mail.addSubTag(new OFXTag("TO", getStr(msg.getTo(), "")));
      mail.addSubTag(new OFXTag("SUBJECT", getStr(msg.getSubject(), "")));
      mail.addSubTag(new OFXTag("MSGBODY", getStr(msg.getMessage(), "")));
      mail.addSubTag(new OFXTag("INCIMAGES", OFXValue.formatBoolean(false)));
      mail.addSubTag(new OFXTag("USEHTML", OFXValue.formatBoolean(false)));
      mailRq.addSubTag(mail);
      trnRq.addSubTag(mailRq);

      OFXTag rs = sendMailRequest(trnRq, account);
      if (rs == null) return;
      OFXTag trnRs = rs.getSubTag("MAILTRNRS");
      if (trnRs == null) return;
      checkMsgStatus(trnRs, true);
      // Without SRVRTID in the reply, the TRNUID sent identifies the stored copy.
      receiveMail(trnRs.getSubTag("MAILRS"), trnRs.getStrSubTag("SRVRTID", trnUID));
      service.notifyModified();
    }
    catch (OFXStatusException e) {
      // already queued as a message
    }
    finally {
      reportMessages(account);
    }
  }

  /**
   * A connection that asks uiProxy for passwords, accounts and securities. service may be null
   * when only a downloaded file is read.
   */
  public OFXConnection(OnlineService service, OFXUIProxy uiProxy)
    throws Exception
  {
    // Builds with no Main, then sets the proxy that the OnlineAccountProxy entry points report to.
    this((Main)null, service);
    this.uiProxy = uiProxy;
  }

  public OFXConnection(Main main, OnlineService service)
    throws Exception
  {
    this.main = main;
    this.service = service;
    // Field initializers have run by now, so version is "102" here and ofxInfo matches the VERSION
    // header of every request.
    ofxInfo = OFXInfo.getInstance(version);
    dtFmt = new OFXDateFormatter();
  }
}

/*
 * Parses one Set-Cookie style string into a name, a value and attributes, decides whether the
 * cookie may be kept and later sent for a URL, and writes it back out in two forms. Instances come
 * only from the two static factories. Each factory runs the parsing constructor and then isValid.
 * loadFromResponse also checks shouldAcceptFrom against the source URL, and either factory returns
 * null when a check fails. canSendTo reuses the same host matching and adds path and expiry
 * checks. toServerString gives the full attribute form, and toClientHeaderValue gives the bare
 * name=value pair for a request header.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class MDCookie {
  private static final long COOKIE_EXPIRATION_WIGGLE_MSECS = (60 * 1000);

  private String value = "";
  private String name = "";
  private String path = null;
  private String domain = null;
  /**
   * Absolute expiry in epoch milliseconds; 0 means no expiry is known, which canSendTo and
   * isExpired treat as never expiring and toServerString leaves out.
   */
  private long expires = 0;
  private boolean secure = false;
  private boolean httpOnly = false;

  /**
   * Built lazily by initFormatter, so a cookie that never meets an expires attribute or date never
   * creates them.
   */
  private SimpleDateFormat expireFormat;
  private SimpleDateFormat backupExpireFormat;

  private MDCookie(final String cookieStr) {
    this(null, cookieStr);
  }
  
  /**
   * Text before the first ';' is the name=value pair, and the rest is split on ';' into
   * case-insensitive attributes; e.g. "id=42; Path=/a; Secure" gives name "id", value "42", path
   * "/a", secure true. If both expires and max-age appear, whichever comes later wins.
   */
  private MDCookie(final URL url, final String cookieStr) {
    String originalCookieStr = cookieStr;
    String cstr = cookieStr;
    String tmp;
    int semiColIdx = cstr.indexOf(';');
    if (semiColIdx >= 0) {
      tmp = cstr.substring(0,semiColIdx);
      cstr = cstr.substring(semiColIdx+1);
    }
    else {
      tmp = cstr;
      cstr = "";
    }
    int eqIdx = tmp.indexOf('=');
    if(eqIdx >= 0) {
      this.name = tmp.substring(0,eqIdx).trim();
      this.value = tmp.substring(eqIdx + 1).trim();
    }
    else {
      this.name = tmp.trim();
      this.value = "";
    }

    StringTokenizer tokenizer = new StringTokenizer(cstr, ";");
    while (tokenizer.hasMoreTokens()) {
      tmp = tokenizer.nextToken();
      eqIdx = tmp.indexOf('=');
      String paramName = (eqIdx >= 0 ? tmp.substring(0,eqIdx).trim() : tmp.trim());
      String paramVal = (eqIdx >= 0 ? tmp.substring(eqIdx + 1).trim() : "");

      if (paramName.equalsIgnoreCase("path")) {
        path = StringUtils.decodeURL(paramVal.trim());
      }
      else if (paramName.equalsIgnoreCase("domain")) {
        domain = StringUtils.decodeURL(paramVal.trim());
      }
      else if (paramName.equalsIgnoreCase("expires")) expires = parseExpiration(paramVal);
      else if (paramName.equalsIgnoreCase("secure")) secure = true;
      else if (paramName.equalsIgnoreCase("httponly")) httpOnly = true;
      else if (paramName.equalsIgnoreCase("max-age")) {
        // A non-numeric max-age throws NumberFormatException out of the constructor and so out of
        // both factories; max-age=3600 gives now + 3,600,000 ms.
        long maxAge = Long.parseLong(paramVal);
        this.expires = (System.currentTimeMillis() + (maxAge * 1000));
      }
      else if (paramName.equalsIgnoreCase("samesite")) {
        // recognized but not enforced
      }
      else {
        AppDebug.ALL.log("Unrecognized cookie parameter: " + paramName + " -> " + paramVal);
      }
    }

    if (url != null) {
      // With no usable domain, the cookie is bound to the exact host it came from.
      if (domain == null || domain.trim().length() <= 3) domain = url.getHost();
    }

    // Normalised to a non-null lowercase value so the plain equals in shouldAcceptFrom can match
    // the lowercased URL host.
    if (domain == null) domain = "";
    domain = domain.toLowerCase();

    // "/" is a prefix of every URL path, so a cookie without a path attribute is sent for the
    // whole host.
    if (path == null) path = "/";
  }

  public boolean isValid() {
    // reject missing domains and very short ones such as "au", ".ca" or ".uk"
    // that would match too many unrelated hosts
    if (StringUtils.isBlank(domain) || domain.trim().length() <= 3) { // no 2/3 letter domain cookies
      AppDebug.ALL.log("Missing or invalid domain ("+domain+") in cookie " + this.toString());
      return false;
    }
    return true;
  }
  /**
   * Stored strings have no URL to fall back on, so one without a domain attribute ends with domain
   * "" and is rejected as null.
   */
  public static MDCookie loadFromStorage(final String cookieStr) {
    MDCookie cookie = new MDCookie(cookieStr);
    if (!cookie.isValid()) return null;
    return cookie;
  }

  public static MDCookie loadFromResponse(final URL fromURL, final String cookieStr) {
    MDCookie cookie = new MDCookie(fromURL, cookieStr);
    AppDebug.DEBUG.log(() -> "loaded cookie from " + fromURL+ " : "  + cookieStr + " -> " + cookie);
    if (fromURL != null && !cookie.shouldAcceptFrom(fromURL)) {
      AppDebug.ALL
          .log("!Cannot send cookie back to source: " + fromURL + "; " + cookieStr + " -> " + cookie);
      return null;
    }
    if (!cookie.isValid()) {
      AppDebug.ALL
          .log("!Cannot send cookie back to source: " + fromURL + "; " + cookieStr + " -> " + cookie);
      return null;
    }
    return cookie;
  }

  public String getDomain() {return this.domain;}

  public String getPath() {
    return path;
  }

  /**
   * Same name, same domain ignoring case, and the other cookie's path extends this one's; e.g. a
   * cookie with path "/" overrides one with "/app", but not the reverse.
   */
  public boolean overrides(final MDCookie otherCookie) {
    if (otherCookie == null) return false;
    if (!otherCookie.name.equals(this.name)) return false;
    if (!otherCookie.getDomain().equalsIgnoreCase(getDomain())) return false;
    if (this.path != null && otherCookie.getPath() != null && !otherCookie.getPath().startsWith(this.path)) return false;
    return true;
  }

  /**
   * Host rules first, then path prefix, then expiry; the reason for a refusal is logged only for
   * the one cookie name tested in the first line.
   */
  public boolean canSendTo(final URL url) {
    boolean debug = this.name.equalsIgnoreCase("ADRUM_BT2");
    if (!shouldAcceptFrom(url)) {
      if (debug) AppDebug.ALL.log("not sending cookie to "+url+" because of url/domain; "+this);
      return false;
    }
    
    String urlPath = url.getPath();
    // An empty URL path counts as "/", so only path "/" cookies go to a bare host URL.
    if (urlPath == null || urlPath.length() <= 0) urlPath = "/";

    // This is a plain string prefix test, so path "/acct" also matches "/accounts".
    if (this.path != null && !urlPath.startsWith(this.path)) {
      if (debug) AppDebug.ALL.log("not sending cookie to "+url+" because of path; "+this);
      return false;
    }

    if (this.expires != 0 && this.expires < System.currentTimeMillis()) {
      if (debug) AppDebug.ALL.log("not sending cookie to "+url+" because of expiration; "+this);
      return false;
    }

    return true;
  }

  /**
   * Determines if a cookie, that was received from the given url, should be accepted and
   * stored by the client; checks only the URL rules/matching, not expiration
   * @param url the url from where the cookie came
   * @return true if it should be accepted
   */
  public boolean shouldAcceptFrom(final URL url) {
    // Secure cookies match only https URLs, whichever direction is checked.
    if (this.secure && !url.getProtocol().equalsIgnoreCase("https")) return false;

    String urlHost = url.getHost().toLowerCase();
    if (!this.domain.equals(urlHost)) {
      urlHost = (urlHost.startsWith(".") ? urlHost : ("." + urlHost));
      String testDomain = (this.domain.startsWith(".") ? this.domain : ("." + this.domain));
      if(!urlHost.endsWith(testDomain)) return false;
    }

    return true;
  }

  /**
   * Both formatters are made together under the lock, so the null test on expireFormat also covers
   * backupExpireFormat; both are lenient.
   */
  private synchronized void initFormatter() {
    if(this.expireFormat == null) {
      this.backupExpireFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
      this.backupExpireFormat.setLenient(true);
      this.expireFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
      this.expireFormat.setLenient(true);
    }
  }

  /**
   * Tries the dashed day-month-year pattern first and then the space-separated one; when both
   * fail, it returns 0, so the cookie is treated as having no expiry.
   */
  private long parseExpiration(final String dateStr) {
    initFormatter();

    try {
      return this.expireFormat.parse(dateStr).getTime();
    }
    catch(Exception e) {
      try {
        return this.backupExpireFormat.parse(dateStr).getTime();
      }
      catch(Exception e2) {
        AppDebug.ALL.log("Invalid cookie expiration: "+dateStr);
      }
    }

    return 0;
  }

  /**
   * Always writes the dashed pattern, which parseExpiration tries first when reading the value
   * back.
   */
  private String formatExpiration(final long expires) {
    initFormatter();
    return this.expireFormat.format(new Date(expires));
  }

  /**
   * Returns true only when an expiry is set and already past; the logging before it does not
   * affect the result.
   */
  public boolean isExpired() {
    if (this.expires == 0) return false;
    long expiredTime = this.expires-System.currentTimeMillis();
    if (expiredTime>0) {
      AppDebug.ALL.log("Cookie "+name+" is expired by "+(expiredTime/1000d)+" seconds. expired at:"+new Date(expires)+" it's currently "+new Date());
    } else
    AppDebug.ALL.log("Cookie "+name+" is valid by "+(expiredTime/1000d)+" seconds. expired at:"+new Date(expires)+" it's currently "+new Date());
    return this.expires < System.currentTimeMillis();
  }

  /**
   * Path and domain are URL-encoded here, while the constructor decodes them on reading, so a path
   * "/a b" is written as "%2Fa+b".
   */
  public String toServerString() {
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    sb.append('=');
    sb.append(value);

    if(this.expires != 0) {
      sb.append("; expires=");
      sb.append(this.formatExpiration(this.expires));
    }

    if (path != null && path.length() > 0) {
      sb.append("; path=");
      sb.append(URLEncoder.encode(path));
    }
    if (domain != null && domain.length() > 0) {
      sb.append("; domain=");
      sb.append(URLEncoder.encode(domain));
    }
    if (secure) sb.append("; secure");

    return sb.toString();
  }

  @Override
  public String toString() {
    // Used in the log messages above, so any failure while formatting falls back to the default
    // Object text rather than throwing from a log call.
    try {
      return this.toServerString();
    } catch (Exception e) {
      return super.toString();
    }
  }

  /**
   * Only name=value, the form a request Cookie header carries.
   */
  public String toClientHeaderValue() {
    return name+"="+value;
  }
}

/*
 * Parses a Set-Cookie style string into a cookie with name, value and attributes, and decides
 * whether it may be accepted from or sent to a URL. loadFromResponse builds cookies from a
 * response URL and rejects any whose domain does not match that URL's host. loadFromStorage has no
 * URL, so the domain must come from the string itself. toServerString writes the cookie back in
 * the attribute syntax the constructor parses. toClientHeaderValue gives the bare name=value pair.
 * The date formats are created lazily on each cookie when an expiry is first parsed or written.
 */
package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.util.StringUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class MDCookie {
    private static final long COOKIE_EXPIRATION_WIGGLE_MSECS = 60000L;
    private String value = "";
    private String name = "";
    private String path = null;
    private String domain = null;
    /**
     * 0 means no expiry: canSendTo and isExpired never treat such a cookie as expired. An
     * unparsable expires date also leaves 0.
     */
    private long expires = 0L;
    private boolean secure = false;
    private boolean httpOnly = false;
    private SimpleDateFormat expireFormat;
    private SimpleDateFormat backupExpireFormat;

    /**
     * Used for stored strings; with no URL the domain comes only from the string's domain
     * attribute.
     */
    private MDCookie(String cookieStr) {
        this(null, cookieStr);
    }

    /**
     * For example "sid=abc; Path=/app; Domain=.h.example; Secure" gives name sid, value abc, path
     * /app, domain .h.example and secure true. Attribute values are URL-decoded; the name and
     * value are not.
     */
    MDCookie(URL url, String cookieStr) {
        String originalCookieStr = cookieStr;
        // A string with no ';' is only a name=value pair and has no attributes.
        int semiColIdx = cookieStr.indexOf(';');
        String tmp = cookieStr;
        if (semiColIdx >= 0) {
            tmp = cookieStr.substring(0, semiColIdx);
            cookieStr = cookieStr.substring(semiColIdx + 1);
        } else {
            cookieStr = "";
        }
        int eqIdx = tmp.indexOf('=');
        if (eqIdx >= 0) {
            this.name = tmp.substring(0, eqIdx).trim();
            this.value = tmp.substring(eqIdx + 1).trim();
        } else {
            this.name = tmp.trim();
            this.value = "";
        }
        StringTokenizer tokenizer = new StringTokenizer(cookieStr, ";");

        while (tokenizer.hasMoreTokens()) {
            tmp = tokenizer.nextToken();
            eqIdx = tmp.indexOf('=');
            // Flag attributes such as Secure have no '=' and get an empty value.
            String paramName = eqIdx >= 0 ? tmp.substring(0, eqIdx).trim() : tmp.trim();
            String paramVal = eqIdx >= 0 ? StringUtils.decodeURL(tmp.substring(eqIdx + 1).trim()) : "";
            if (paramName.equalsIgnoreCase("path")) {
                this.path = paramVal.trim();
            } else if (paramName.equalsIgnoreCase("domain")) {
                this.domain = paramVal.trim();
            } else if (paramName.equalsIgnoreCase("expires")) {
                this.expires = this.parseExpiration(paramVal);
            } else if (paramName.equalsIgnoreCase("secure")) {
                this.secure = true;
            } else if (paramName.equalsIgnoreCase("httponly")) {
                this.httpOnly = true;
            } else if (paramName.equalsIgnoreCase("max-age")) {
                // Max-Age is in seconds and is converted to an absolute time from now. A
                // non-numeric value makes Long.parseLong throw out of the constructor. When both
                // Expires and Max-Age appear, whichever comes later in the string wins.
                long maxAge = Long.parseLong(paramVal);
                this.expires = System.currentTimeMillis() + maxAge * 1000L;
            } else {
                System.err.println("Unrecognized cookie parameter: " + paramName + " -> " + paramVal);
            }
        }

        // A domain of three characters or fewer, such as ".io", is replaced by the response host
        // when a URL is known.
        if (url != null && (this.domain == null || this.domain.trim().length() <= 3)) {
            this.domain = url.getHost();
        }

        if (this.domain == null) {
            this.domain = "";
        }

        // Lower-cased to match the lower-cased host compared in shouldAcceptFrom.
        this.domain = this.domain.toLowerCase();
        if (this.path == null) {
            this.path = "/";
        }

    }

    /**
     * Uses the same three-character threshold. A stored string without a domain attribute ends up
     * with "" here and is rejected.
     */
    public boolean isValid() {
        if (StringUtils.isBlank(this.domain) || this.domain.trim().length() <= 3) {
            System.err.println("Missing or invalid domain (" + this.domain + ") in cookie " + this.name);
            return false;
        }
        return true;
    }

    public static MDCookie loadFromStorage(String cookieStr) {
        MDCookie cookie = new MDCookie(cookieStr);
        if (!cookie.isValid()) {
            return null;
        }
        return cookie;
    }

    public static MDCookie loadFromResponse(URL fromURL, String cookieStr) {
        MDCookie cookie = new MDCookie(fromURL, cookieStr);
        System.err.println("loaded cookie from " + fromURL + " : " + cookie.name);
        // The domain check runs before isValid; both failures print the same message and return
        // null.
        if (fromURL != null && !cookie.shouldAcceptFrom(fromURL)) {
            System.err.println("!Cannot send cookie back to source: " + fromURL + "; " + cookie.name);
            return null;
        }
        if (!cookie.isValid()) {
            System.err.println("!Cannot send cookie back to source: " + fromURL + "; " + cookie.name);
            return null;
        }
        return cookie;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * True when the name matches exactly, the domain matches ignoring case, and the other cookie's
     * path starts with this one's. For example, path "/" overrides "/app" but "/app" does not
     * override "/".
     */
    public boolean overrides(MDCookie otherCookie) {
        if (otherCookie == null) {
            return false;
        }
        if (!otherCookie.name.equals(this.name)) {
            return false;
        }
        if (!otherCookie.getDomain().equalsIgnoreCase(this.getDomain())) {
            return false;
        }
        return this.path == null || otherCookie.getPath() == null || otherCookie.getPath().startsWith(this.path);
    }

    public boolean canSendTo(URL url) {
        // Rejection reasons are printed only for the cookie named ADRUM_BT2.
        boolean debug = this.name.equalsIgnoreCase("ADRUM_BT2");
        if (!this.shouldAcceptFrom(url)) {
            if (debug) {
                System.err.println("not sending cookie to " + url + " because of url/domain; " + this);
            }
            return false;
        }
        String urlPath = url.getPath();
        if (urlPath == null || urlPath.length() <= 0) {
            urlPath = "/";
        }
        // A plain prefix test, so path /app matches /app/x and also /apple.
        if (this.path != null && !urlPath.startsWith(this.path)) {
            if (debug) {
                System.err.println("not sending cookie to " + url + " because of path; " + this);
            }
            return false;
        }
        if (this.expires != 0L && this.expires < System.currentTimeMillis()) {
            if (debug) {
                System.err.println("not sending cookie to " + url + " because of expiration; " + this);
            }
            return false;
        }
        else {
            return true;
        }
    }

    public boolean shouldAcceptFrom(URL url) {
        // Secure cookies are accepted from, and sent to, https URLs only.
        if (this.secure && !url.getProtocol().equalsIgnoreCase("https")) {
            return false;
        }
        String urlHost = url.getHost().toLowerCase();
        if (!this.domain.equals(urlHost)) {
            urlHost = urlHost.startsWith(".") ? urlHost : "." + urlHost;
            String testDomain = this.domain.startsWith(".") ? this.domain : "." + this.domain;
            return urlHost.endsWith(testDomain);
        }
        else {
            return true;
        }
    }

    /**
     * The primary format has a dashed day-month-year; the backup uses spaces and a
     * one-or-two-digit day. Both are English-locale and lenient.
     */
    private synchronized void initFormatter() {
        if (this.expireFormat == null) {
            this.backupExpireFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            this.backupExpireFormat.setLenient(true);
            this.expireFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
            this.expireFormat.setLenient(true);
        }
    }

    /**
     * Tries the dashed format, then the spaced one; if both fail it returns 0, which turns the
     * cookie into one with no expiry.
     */
    private long parseExpiration(String dateStr) {
        this.initFormatter();
        try {
            return this.expireFormat.parse(dateStr).getTime();
        }
        catch (Exception e) {
            try {
                return this.backupExpireFormat.parse(dateStr).getTime();
            }
            catch (Exception e2) {
                System.err.println("Invalid cookie expiration: " + dateStr);
                return 0L;
            }
        }
    }

    /**
     * Always writes the dashed form, which parseExpiration tries first.
     */
    private String formatExpiration(long expireDate) {
        this.initFormatter();
        return this.expireFormat.format(new Date(expireDate));
    }

    /**
     * Cookies with no expiry are never expired. Otherwise the result compares the expiry to the
     * current time, after logging the difference in seconds.
     */
    public boolean isExpired() {
        if (this.expires == 0L) {
            return false;
        }
        else {
            long expiredTime = this.expires - System.currentTimeMillis();
            if (expiredTime > 0L) {
                System.err.println("Cookie " + this.name + " is expired by " + expiredTime / 1000.0 + " seconds. expired at:" + new Date(this.expires) + " it's currently " + new Date());
            }
            else {
                System.err.println("Cookie " + this.name + " is valid by " + expiredTime / 1000.0 + " seconds. expired at:" + new Date(this.expires) + " it's currently " + new Date());
            }

            return this.expires < System.currentTimeMillis();
        }
    }

    /**
     * Expires is written only when set. Path and domain pass through URLEncoder, which the
     * constructor's decodeURL reverses when the string is read back.
     */
    public String toServerString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        sb.append('=');
        sb.append(this.value);

        if (this.expires != 0L) {
            sb.append("; expires=");
            sb.append(this.formatExpiration(this.expires));
        }

        if (this.path != null && this.path.length() > 0) {
            sb.append("; path=");
            sb.append(URLEncoder.encode(this.path));
        }

        if (this.domain != null && this.domain.length() > 0) {
            sb.append("; domain=");
            sb.append(URLEncoder.encode(this.domain));
        }

        if (this.secure) {
            sb.append("; secure");
        }

        return sb.toString();
    }

    /**
     * Falls back to Object.toString if building the server string throws.
     */
    public String toString() {
        try {
            return this.toServerString();
        }
        catch (Exception e) {
            return super.toString();
        }
    }

    /**
     * Only name=value; attributes are never sent back to the server.
     */
    public String toClientHeaderValue() {
        return this.name + "=" + this.value;
    }
}

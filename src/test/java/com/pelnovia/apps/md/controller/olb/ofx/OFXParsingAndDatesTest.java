/*
 * Checks the OFX SGML parser on a signon and bank statement response whose leaves mostly lack end
 * tags. It also checks OFXDateFormatter on each date length, on fractions and on bracketed zones,
 * both parsing and formatting. Date tests set the JVM default zone and restore it in finally; the
 * cookie test does the same with the default locale. Expected instants come from utc, built in UTC
 * whatever the default zone is.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import com.pelnovia.apps.md.controller.olb.MDCookie;

/** The OFX 1.0.2 rules the downloads rest on: SGML with unclosed leaves, and OFX dates. */
public class OFXParsingAndDatesTest {

  @Test
  public void sgmlLeavesNeedNoEndTagAndAggregatesNest() throws Exception {
    // No leaf has an end tag except the second NAME, so both the closed and unclosed forms of the
    // same leaf are exercised.
    String sgml = "<OFX>\n<SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20261201120000</SONRS></SIGNONMSGSRSV1>\n"
      + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD"
      + "<BANKTRANLIST><DTSTART>20261101<DTEND>20261201"
      + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20261103<TRNAMT>-64.20<FITID>T1002<NAME>Smith &amp; Sons</STMTTRN>"
      + "<STMTTRN><TRNTYPE>DEP<DTPOSTED>20261101<TRNAMT>2500.00<FITID>T1001<NAME>Payroll</NAME></STMTTRN>"
      + "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1>\n</OFX>\n";
    OFXTag ofx = new OFXParser().parse(new StringReader(sgml), false);

    assertEquals("0", ofx.getSubTag("SIGNONMSGSRSV1").getSubTag("SONRS").getSubTag("STATUS").getStrSubTag("CODE", "").trim());
    OFXTag list = ofx.getSubTag("BANKMSGSRSV1").getSubTag("STMTTRNRS").getSubTag("STMTRS").getSubTag("BANKTRANLIST");
    assertEquals("20261201", list.getStrSubTag("DTEND", "").trim());
    int txns = 0;
    // Counting by name shows both transactions under BANKTRANLIST; the by-name lookup below
    // returns the first one, T1002.
    for (int i = 0; i < list.getSubTagCount(); i++) {
      if (list.getSubTag(i).hasName("STMTTRN")) txns++;
    }
    assertEquals(2, txns);
    OFXTag first = list.getSubTag("STMTTRN");
    assertEquals("T1002", first.getStrSubTag("FITID", "").trim());
    assertEquals("-64.20", first.getStrSubTag("TRNAMT", "").trim());
    // The &amp; entity is decoded in the value.
    assertEquals("Smith & Sons", first.getStrSubTag("NAME", "").trim());
  }

  @Test
  public void datesReadEveryLengthAndTheZoneInBrackets() throws Exception {
    TimeZone saved = TimeZone.getDefault();
    // With UTC as the default, dates lacking a bracketed zone read as UTC.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try {
      OFXDateFormatter f = new OFXDateFormatter();
      assertEquals(utc(2026, 12, 1, 0, 0, 0, 0), f.parseDate("20261201"));
      assertEquals(utc(2026, 12, 1, 13, 45, 0, 0), f.parseDate("202612011345"));
      assertEquals(utc(2026, 12, 1, 13, 45, 30, 250), f.parseDate("20261201134530.250"));
      // The bracket gives hours from UTC: 12:00 at -5 is 17:00 UTC, and 12:00 at +5.5 is 06:30
      // UTC.
      assertEquals(utc(2026, 12, 1, 17, 0, 0, 0), f.parseDate("20261201120000[-5:EST]"));
      assertEquals(utc(2026, 12, 1, 6, 30, 0, 0), f.parseDate("20261201120000[+5.5:IST]"));

      Date d = utc(2026, 3, 9, 8, 5, 7, 42);
      assertEquals("20260309", f.formatDate(d, OFXDateFormatter.FORMAT_YYYYMMDD));
      assertEquals("20260309080507", f.formatDate(d, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS));
      assertEquals("20260309080507.042", f.formatDate(d, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS_MMM));
      // Formatting with the zone and parsing back keeps the instant, milliseconds included.
      assertEquals(d, f.parseDate(f.formatDate(d, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS_MMM_TZ)));

      assertEquals(20261201, f.parseDateInt("20261201120000[-5:EST]", 0));
      // A malformed date gives back the default passed in, here -1.
      assertEquals(-1, f.parseDateInt("2026120x", -1));
      try {
        f.parseDate("20261201120000[EST]");
        fail("a zone without an offset is refused");
      } catch (ParseException expected) {
      }
    } finally {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  public void zonesWithHalfHoursAndDaylightChangeDaysKeepTheInstant() throws Exception {
    TimeZone saved = TimeZone.getDefault();
    try {
      // A half-hour offset must survive the format and parse round trip.
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      OFXDateFormatter f = new OFXDateFormatter();
      Date d = utc(2026, 3, 9, 8, 5, 7, 42);
      assertEquals(d, f.parseDate(f.formatDate(d, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS_MMM_TZ)));
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      // 8 March 2026 is the day US daylight time starts; the stated -4 places 12:00 at 16:00 UTC.
      assertEquals(utc(2026, 3, 8, 16, 0, 0, 0), new OFXDateFormatter().parseDate("20260308120000[-4:EDT]"));
    } finally {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  public void cookieExpiryIsReadUnderAnyLocale() throws Exception {
    Locale saved = Locale.getDefault();
    // Under a German default locale the English names in the expiry must still parse, so the 2015
    // date counts as expired.
    Locale.setDefault(Locale.GERMANY);
    try {
      MDCookie c = MDCookie.loadFromResponse(new URL("https://bank.example/ofx"), "s=1; expires=Thu, 01-Jan-2015 00:00:00 GMT");
      assertTrue(c.isExpired());
    } finally {
      Locale.setDefault(saved);
    }
  }

  private static Date utc(int y, int m, int d, int h, int min, int s, int ms) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    // clear above zeroes every field first; Calendar months start at 0, hence m - 1.
    c.set(y, m - 1, d, h, min, s);
    c.set(Calendar.MILLISECOND, ms);
    return c.getTime();
  }
}

package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the price history of a security or currency from a text file laid out like the Yahoo!
 * historical quotes spreadsheet: columns delimited by comma, tab or '|'. A header line, if any,
 * names the columns (Date, Open, High, Low, Close, Volume, Adj Close, in any order); without one
 * the columns are taken to be in that order. Date and Close are required. Dates are yyyy-mm-dd or
 * in the user's date format; with comma delimiters the decimal point must be '.'. Each row sets the
 * snapshot (price history entry) of its date.
 */
public class SnapshotImporter {

  private static final String DATE = "date";
  private static final String HIGH = "high";
  private static final String LOW = "low";
  private static final String CLOSE = "close";
  private static final String VOLUME = "volume";
  /** the column order when the file has no header */
  private static final String[] DEFAULT_COLUMNS = { DATE, "open", HIGH, LOW, CLOSE, VOLUME, "adj close" };

  private final File file;
  private final CurrencyType currency;
  private final CustomDateFormat dateFormat;
  private final char decimalChar;

  private List<String[]> records = null;
  private int dateCol = -1, highCol = -1, lowCol = -1, closeCol = -1, volumeCol = -1;
  private char fileDecimal = '.';

  public SnapshotImporter(File file, CurrencyType currency, CustomDateFormat dateFormat, char decimalChar) {
    this.file = file;
    this.currency = currency;
    this.dateFormat = dateFormat;
    this.decimalChar = decimalChar;
  }

  /**
   * Reads the file and works out its layout.
   * @return the number of data records (above 0), or an error: -1 empty file, -2 file not found,
   * -3 error opening the file, -4 no delimiter found, -5 error reading the file, -6 no data lines,
   * -7 no Date or Close column, -8 not enough columns, -9 the first record cannot be read
   */
  public int detectFormat() {
    records = null;
    if (file == null || !file.exists()) return -2;
    List<String> lines = new ArrayList<String>();
    BufferedReader in;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    } catch (FileNotFoundException e) {
      return -2;
    } catch (Exception e) {
      return -3;
    }
    try {
      String line;
      while ((line = in.readLine()) != null) {
        if (line.trim().length() > 0) lines.add(line);
      }
    } catch (IOException e) {
      return -5;
    } finally {
      try { in.close(); } catch (IOException e) {}
    }
    if (lines.isEmpty()) return -1;

    // the delimiter: tab, then '|', then comma
    String first = lines.get(0);
    String delim;
    if (first.indexOf('\t') >= 0) delim = "\t";
    else if (first.indexOf('|') >= 0) delim = "\\|";
    else if (first.indexOf(',') >= 0) delim = ",";
    else return -4;
    fileDecimal = delim.equals(",") ? '.' : decimalChar;

    String[] firstFields = split(first, delim);
    boolean hasHeader = false;
    for (String f : firstFields) {
      if (f.equalsIgnoreCase(DATE) || f.equalsIgnoreCase(CLOSE)) hasHeader = true;
    }
    String[] columns = hasHeader ? firstFields : DEFAULT_COLUMNS;
    dateCol = highCol = lowCol = closeCol = volumeCol = -1;
    for (int i = 0; i < columns.length; i++) {
      String c = columns[i].trim().toLowerCase();
      if (c.equals(DATE)) dateCol = i;
      else if (c.equals(HIGH)) highCol = i;
      else if (c.equals(LOW)) lowCol = i;
      else if (c.equals(CLOSE)) closeCol = i;
      else if (c.equals(VOLUME)) volumeCol = i;
    }
    if (dateCol < 0 || closeCol < 0) return -7;

    List<String[]> data = new ArrayList<String[]>();
    for (int i = hasHeader ? 1 : 0; i < lines.size(); i++) {
      data.add(split(lines.get(i), delim));
    }
    if (data.isEmpty()) return -6;
    String[] rec = data.get(0);
    if (rec.length <= Math.max(dateCol, closeCol)) return -8;
    if (parseDate(rec[dateCol]) <= 0 || parsePrice(rec[closeCol]) <= 0) return -9;
    records = data;
    return data.size();
  }

  /**
   * Imports the records found by detectFormat.
   * @return 0 if every record was imported, the number of records skipped (bad or missing date or
   * price), or -1 if detectFormat has not found any records
   */
  public int importData() {
    if (records == null) return -1;
    int skipped = 0;
    for (String[] rec : records) {
      if (rec.length <= Math.max(dateCol, closeCol)) { skipped++; continue; }
      int date = parseDate(rec[dateCol]);
      double close = parsePrice(rec[closeCol]);
      if (date <= 0 || close <= 0) { skipped++; continue; }
      CurrencyType.Snapshot snap = addOrUpdateSnapshot(currency, date, 1.0 / close);
      if (highCol >= 0 && highCol < rec.length) {
        double high = parsePrice(rec[highCol]);
        if (high > 0) snap.setUserDailyHigh(1.0 / high);
      }
      if (lowCol >= 0 && lowCol < rec.length) {
        double low = parsePrice(rec[lowCol]);
        if (low > 0) snap.setUserDailyLow(1.0 / low);
      }
      if (volumeCol >= 0 && volumeCol < rec.length) {
        try {
          snap.setDailyVolume(Long.parseLong(StringUtils.stripNonNumbers(rec[volumeCol], fileDecimal)));
        } catch (Exception e) {
          // no volume for this day
        }
      }
    }
    return skipped;
  }

  /**
   * Sets the rate of the currency on the given date (YYYYMMDD), replacing a snapshot on that date
   * or adding one.
   */
  public static CurrencyType.Snapshot addOrUpdateSnapshot(CurrencyType currency, int dateInt, double rate) {
    return currency.setSnapshotInt(dateInt, rate);
  }

  private static String[] split(String line, String delim) {
    String[] fields = line.split(delim, -1);
    for (int i = 0; i < fields.length; i++) {
      String f = fields[i].trim();
      if (f.length() >= 2 && f.startsWith("\"") && f.endsWith("\"")) f = f.substring(1, f.length() - 1);
      fields[i] = f;
    }
    return fields;
  }

  /** yyyy-mm-dd, or the user's date format; 0 if neither fits */
  private int parseDate(String text) {
    text = text.trim();
    if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
      String[] p = text.split("-");
      return Integer.parseInt(p[0]) * 10000 + Integer.parseInt(p[1]) * 100 + Integer.parseInt(p[2]);
    }
    if (text.length() == 0 || !Character.isDigit(text.charAt(0))) return 0;
    try {
      return dateFormat.parseInt(text);
    } catch (Exception e) {
      return 0;
    }
  }

  private double parsePrice(String text) {
    return StringUtils.parseDouble(text, -1, fileDecimal);
  }
}

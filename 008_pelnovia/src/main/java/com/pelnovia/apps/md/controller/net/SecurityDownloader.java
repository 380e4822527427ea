package com.pelnovia.apps.md.controller.net;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.net.stocks.StockConnection;

/**
 * Handles downloading price information for securities
 */
public class SecurityDownloader extends Downloader {
  private static final String BASE_URL = "http://chart.yahoo.com/table.csv";

  private Main main;
  private CurrencyType currType;

  private Exception error = null;

  private CurrencyTable cTable;
  private int daysToDownload = 60;
  


  /**
   * Returns a one-word description of who will be used to
   * download the data
   */
  public String getSourceDesc() {
    return "Yahoo";
  }

  /**
   * Connects to the internet and downloads the security price data.
   * Any exception is caught and recorded as the error message.
   */
  public void run() {
    // determine what day to download our rates from
    try {
      long mostRecentDate = 0;
      // loop through the days and find up to which point we have
      // downloaded already
      for(int i=0; i<currType.getSnapshotCount(); i++) {
        CurrencyType.Snapshot snapshot = currType.getSnapshot(i);
        if(snapshot.getDate()>mostRecentDate) {
          mostRecentDate = snapshot.getDate();
        }
      }

      long today = Util.stripTimeFromDate(System.currentTimeMillis());
      int howManyDays;
      long startingOn;
      // if no days downloaded yet, then go back the specific amount of days
      // and download data from that point
      if(mostRecentDate == 0) {
        // Example: with 60 days the window starts 60 days before today and asks for 61 records.
        howManyDays = daysToDownload;
        startingOn = Util.stripTimeFromDate(today-((long)daysToDownload)*86400*1000);
      } else {
        // since rates were downloaded, download starting with the next day
        startingOn = Util.stripTimeFromDate(mostRecentDate+86400*1000);
        // Float division rounded to whole days absorbs days that are an hour short or long.
        howManyDays = Math.round((today-startingOn)/(86400f*1000));
      }
      // now, if all of the days are up to date, then ignore...
      if(howManyDays <= 0) {
        return;
      }
      StockConnection connection = new StockConnection();
      StockConnection.StockRecord[] records =
              connection.getHistory(currType.getTickerSymbol(), today, howManyDays+1);

      // The price currency is read from the connection after the history request.
      CurrencyType ctPrice = cTable.getCurrencyByIDString(connection.getCurrencyID());
      // An unknown currency falls back to the base currency with only a warning on stderr.
      if(ctPrice == null) {
        ctPrice = cTable.getBaseType();
        System.err.println("Warning: currency "+connection.getCurrencyID()+" not found, assuming prices are in "+ctPrice.getIDString());
      }

      long dateOfRate = startingOn;
      // now, walk through the rates and process
      for(int i=0; i<records.length; i++) {
        // Close is made nonzero first so low and high can fall back to it. All three are then
        // nonzero before the 1/x division below.
        if(records[i].close == 0) {
          records[i].close = .00001; // if no rate, store a really small rate!
        }
        if(records[i].low == 0) {
          records[i].low = records[i].close; // if no low, use the closing rate
        }
        if(records[i].high == 0) {
          records[i].high = records[i].close; // if no high, use the closing rate
        }
        // Prices are inverted before conversion, so a close of 4 is passed as 0.25.
        records[i].close = CurrencyTable.convertToBasePrice(1/records[i].close, ctPrice, records[i].date);
        records[i].low = CurrencyTable.convertToBasePrice(1/records[i].low, ctPrice, records[i].date);
        records[i].high = CurrencyTable.convertToBasePrice(1/records[i].high, ctPrice, records[i].date);
        // Each snapshot is keyed by the record's own date with the time removed, not by
        // startingOn.
        CurrencyType.Snapshot snap =
                currType.setSnapshot(Util.stripTimeFromDate(records[i].date), records[i].close);
        snap.setDailyVolume(records[i].volume);
        snap.setUserDailyLow(records[i].low);
        snap.setUserDailyHigh(records[i].high);
        // Only the first record sets the user rate, and only when its converted close is positive.
        if(i == 0 && records[i].close>0) {
          currType.setUserRate(records[i].close);
        } else if(i == records.length-1) {
        }
      }
    } catch (Throwable t) {
      // The trace is always printed here, whatever the debug setting.
      t.printStackTrace(System.err);
      setError(String.valueOf(t));
    }
  }

  public SecurityDownloader(Main main, CurrencyTable cTable,
                            CurrencyType currType) {
    this.main = main;
    this.currType = currType;
    this.cTable = cTable;
  }
}

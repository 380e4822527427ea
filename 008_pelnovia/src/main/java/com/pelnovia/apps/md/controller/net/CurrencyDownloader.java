package com.pelnovia.apps.md.controller.net;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.net.oanda.FXPConnection;

/**
 * Handles downloading exchange rate information for a foreign currency
 */
public class CurrencyDownloader extends Downloader {

  /**
   * Used only to construct the rate connection.
   */
  private Main main;
  private CurrencyType currType;

  private CurrencyTable cTable;
  private int daysToDownload = 60;
  
  /**
   * Returns a one-word description of who will be used to
   * download the data
   */
  public String getSourceDesc() {
    return "www.oanda.com";
  }

  /**
   * Connects to the internet and downloads the currency data.
   * Any exception is caught and recorded as the error message.
   */
  public void run() {
    // determine what day to download our rates from
    try {
      CurrencyType baseType = cTable.getBaseType();
      // if they're the same, then our conversion isn't valid!
      if(currType == baseType) {
        return;
      }
      // Stays 0 when there are no snapshots, which selects the full initial window below.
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
        howManyDays = daysToDownload;
        // The long cast keeps the product out of int range: 60 days is 5,184,000,000 ms, more than
        // an int holds.
        startingOn = Util.stripTimeFromDate(today-((long)daysToDownload)*86400*1000);
      } else {
        // since rates were downloaded, download starting with the next day
        startingOn = Util.stripTimeFromDate(mostRecentDate+86400*1000);
        // Rounding absorbs days that are an hour short or long. A latest snapshot 3 days ago
        // starts 2 days ago, giving 2; one from yesterday starts today, giving 0.
        howManyDays = Math.round((today-startingOn)/(86400f*1000));
      }
      // now, if all of the days are up to date, then ignore...
      if(howManyDays <= 0) {
        return;
      }

      // get the exchange rate information from Oanda and process!
      FXPConnection oandaHandler = new FXPConnection(main);
      // Requests howManyDays+1 rates ending at today.
      double[] exchRates =
              oandaHandler.getRates(
                      baseType.getIDString(),
                      currType.getIDString(),
                      today,
                      howManyDays+1,   // one extra day
                      currType.getUserRate()>1);
      long dateOfRate = startingOn;
      // now, walk through the rates and process
      for(int i=0; i<exchRates.length; i++) {
        // A zero rate becomes a tiny positive one so the day still gets a snapshot. A negative
        // rate stores nothing, but its date is still skipped.
        if(exchRates[i] == 0) {
          exchRates[i] = .000001; // if no rate, store a really small rate!
        }
        if(exchRates[i] > 0) {
          currType.setSnapshot(startingOn, exchRates[i]);
          // The last element, on the latest date, also becomes the current user rate.
          if(i == exchRates.length-1) {
            currType.setUserRate(exchRates[i]);
          }
        }
        // go to the next date day
        startingOn = Util.stripTimeFromDate(startingOn+86400*1000);
      }
    } catch (Throwable t) {
      if(Main.DEBUG) {
        t.printStackTrace(System.err);
      }
      // The string form of the throwable is the error text that NetSynchronizer collects.
      setError(String.valueOf(t));
    }
  }

  public CurrencyDownloader(Main main, CurrencyTable cTable,
                            CurrencyType currType) {
    this.main = main;
    this.currType = currType;
    this.cTable = cTable;
  }
}

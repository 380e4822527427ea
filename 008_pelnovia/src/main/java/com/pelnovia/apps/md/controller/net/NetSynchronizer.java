package com.pelnovia.apps.md.controller.net;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Updates all currency tables
 */

public class NetSynchronizer implements Runnable {
  private Main main;
  private RootAccount rootAccount;

  /**
   * Error strings from failed downloaders. Nothing clears it, so repeated runs add to it.
   */
  private Vector errors = new Vector();

  /**
   * Downloaders run one after another on the calling thread. Each catches its own failures, so one
   * bad currency does not stop the others.
   */
  public void run() {
    // get the currency table
    CurrencyTable currencyTable = rootAccount.getCurrencyTable();
    try {
      // loop through currencies and update currencies
      Enumeration currTypes = currencyTable.getAllValues();
      while(currTypes.hasMoreElements()) {
        CurrencyType cType = (CurrencyType)currTypes.nextElement();
        Downloader d = null;
        // check the currency type (0 = currency)
        if(cType.getCurrencyType() == 0) {
          // there is currently only one source for downloading currencies...
          d = new CurrencyDownloader(main, currencyTable, cType);
          d.run();
          if(d.errorOccurred()) {
            errors.addElement(d.getError());
            main.setStatus(main.getResources().getString("error")+": "+d.getError());
          }
        }
      }
      // Security prices are updated only when Main.DEBUG is set.
      if(Main.DEBUG) {
        // loop through currencies and update stocks
        currTypes = currencyTable.getAllValues();
        while(currTypes.hasMoreElements()) {
          CurrencyType cType = (CurrencyType)currTypes.nextElement();
          Downloader d = null;
          // check the currency type (1 = security)
          if(cType.getCurrencyType() == 1) {
            // there is currently only one source for downloading securities...
            d = new SecurityDownloader(main, currencyTable, cType);
            d.run();
            if(d.errorOccurred()) {
              errors.addElement(d.getError());
              main.setStatus(main.getResources().getString("error")+": "+d.getError());
            }
          }
        }
      }
    } finally {
      // no matter what, make sure the currency table is notified about stuff
      currencyTable.fireCurrencyTableModified();
    }
  }

  public NetSynchronizer(Main main, RootAccount rootAccount) {
    this.main = main;
    this.rootAccount = rootAccount;
  }

}

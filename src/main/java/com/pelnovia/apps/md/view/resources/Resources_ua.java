/*
 * Passes the uk_UA dictionary path to the base Resources constructor; number-to-text conversion
 * always returns an empty string.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;

public class Resources_ua extends Resources {

  public Resources_ua()  {
    super("/com/pelnovia/apps/md/view/resources/uk_UA.dict");
  }
  
  public String convertNumberToText(long value, CurrencyType currency) {
    return "";
  }

}

/*
 * Passes the tchinese dictionary path to the base Resources constructor; number-to-text conversion
 * always returns an empty string.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;

public class Resources_tw extends Resources {

  public Resources_tw()  {
    super("/com/pelnovia/apps/md/view/resources/tchinese.dict");
  }
  
  public String convertNumberToText(long value, CurrencyType currency) {
    return "";
  }

}

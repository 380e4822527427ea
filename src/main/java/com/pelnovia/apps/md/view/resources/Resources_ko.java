/*
 * Passes the ko_KR dictionary path to the base Resources constructor; number-to-text conversion
 * always returns an empty string.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;

public class Resources_ko extends Resources {

  public Resources_ko()  {
    super("/com/pelnovia/apps/md/view/resources/ko_KR.dict");
  }
  
  public String convertNumberToText(long value, CurrencyType currency) {
    return "";
  }

}

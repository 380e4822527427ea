/*
 * Passes the zh_CN dictionary path to the base Resources constructor; number-to-text conversion
 * always returns an empty string.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;

public class Resources_zh extends Resources {

  public Resources_zh()  {
    super("/com/pelnovia/apps/md/view/resources/zh_CN.dict");
  }
  
  public String convertNumberToText(long value, CurrencyType currency) {
    return "";
  }

}

/*
 * Passes the ja_JP dictionary path to the base Resources constructor; number-to-text conversion
 * always returns an empty string.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;

public class Resources_ja extends Resources {

  public Resources_ja()  {
    super("/com/pelnovia/apps/md/view/resources/ja_JP.dict");
  }
  
  public String convertNumberToText(long value, CurrencyType currency) {
    return "";
  }

}

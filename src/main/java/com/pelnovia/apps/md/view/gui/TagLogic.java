/*
 * Maps the three tag matching modes to one-letter configuration keys and back, falling back to OR.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StringUtils;

public enum TagLogic {

  AND('a'),
  OR('o'),
  EXACT('x');
  
  private final char _configKey;

  TagLogic(char configKey) {
    _configKey = configKey;
  }
  
  public String getConfigKey() {
    return String.valueOf(_configKey);
  }
  
  public static TagLogic fromString(String config) {
    if(StringUtils.isBlank(config)) {
      return TagLogic.OR;
    }
    
    // Only the first character is read, so "and" gives AND; blank or unrecognised input gives OR.
    char key = config.charAt(0);
    if(key == AND._configKey) {
      return AND;
    }
    
    if(key == EXACT._configKey) {
      return EXACT;
    }
    
    return OR;
  }
  
}

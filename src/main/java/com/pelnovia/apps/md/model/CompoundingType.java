package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.DisplayableObject;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * An enumeration of all possible compounding types for interest amounts 
  */
public enum CompoundingType implements DisplayableObject {
  
  /** Compounded daily */
  DAILY ( "r_daily" ),
  /** Compounded weekly */
  WEEKLY ( "r_weekly" ),
  /** Compounded monthly */
  MONTHLY ( "r_monthly" ),
  /** Compounded Annually */
  ANNUALLY ( "r_annually" ),
  /** Compounded Quarterly */
  QUARTERLY ( "bdgt_int_q" );
    
  /** The key to store the object */
  public static final String CONFIG_KEY = "compounding";
  
  /** The default value (DAILY) */
  public static final CompoundingType DEFAULT = DAILY;
  
  private final String _resourceKey;
  
  private CompoundingType(String resourceKey) {
    _resourceKey = resourceKey;
  }
  
  /** retrieve the key used to find the string that corresponds to this value */
  public String getResourceKey() {
    return _resourceKey;
  }
  
  /**
   * retrieve the enum value that matches the passed integer value or the 
   * default if no match was found
   * @param value (int) an integer value
   * @return (CompoundingType) the enum value that corresponds to the passed integer 
   */
  public static CompoundingType fromInt(int value) {
    // Matching is by ordinal, so declaration order is the stored value. For example, QUARTERLY is
    // 4, and reordering or inserting constants changes the meaning of saved values.
    CompoundingType[] types = values();
    for(CompoundingType type : types) {
      if(type.ordinal() == value) {
        return type;
      }
    }
    // Unknown or negative values fall back to DAILY.
    return DEFAULT;
  }
  
  public String toDisplayString(MDResourceProvider resources) {
    return resources.getStr(getResourceKey());
  }
}

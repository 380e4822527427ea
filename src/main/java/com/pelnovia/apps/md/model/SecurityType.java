package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.DisplayableObject;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * The kinds of securities. A security account stores its type as the ordinal (see
 * SecurityAccount.SECURITY_TYPE_*), so the order of the constants must stay fixed.
 */
public enum SecurityType implements DisplayableObject {
  CD("sec_cd"),
  BOND("sec_bond"),
  MUTUAL("sec_mutual"),
  STOCK("sec_stock"),
  OPTION("sec_option"),
  OTHER("sec_other");

  /** The type used for an unknown stored value. */
  public static final SecurityType DEFAULT = STOCK;

  private final String resourceKey;

  SecurityType(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public String getResourceKey() {
    return resourceKey;
  }

  public String toDisplayString(MDResourceProvider resources) {
    return resources.getStr(getResourceKey());
  }

  /** The type with the given ordinal, or DEFAULT for an unknown value. */
  public static SecurityType fromInt(int value) {
    for (SecurityType type : values()) {
      if (type.ordinal() == value) {
        return type;
      }
    }
    return DEFAULT;
  }
}

package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.BalanceType;

/**
 * An item of a balance type choice box: shows the localized name of its BalanceType.
 */
public class BalanceTypeChoice extends DisplayableChoice<BalanceType> {

  public BalanceTypeChoice(MDResourceProvider resources, BalanceType value) {
    super(resources, value);
  }
}

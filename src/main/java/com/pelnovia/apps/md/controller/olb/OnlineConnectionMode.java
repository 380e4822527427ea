/*
 * Two connection modes: ordinary banking and bill payment.
 */
package com.pelnovia.apps.md.controller.olb;

public enum OnlineConnectionMode {
  BANKING,
  BILLPAY
}

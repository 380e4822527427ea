package com.pelnovia.apps.md.controller;

/**
 * Notified by Main when the set of home page views registered by extensions changes.
 */
public interface ViewListener {
  /** Called after a home page view was registered or removed. */
  public void viewListModified();
}

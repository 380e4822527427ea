package com.pelnovia.apps.md.controller;

/**
 * Listens for application events fired through AppEventManager, such as "md:file:opened" or
 * "md:app:exiting".
 */
public interface AppEventListener {
  /** Called with the identifier of the event that was fired. */
  public void handleEvent(String eventID);
}

package com.pelnovia.apps.md.controller;

/**
 * Notified by UserPreferences.firePreferencesUpdated after the user's settings have changed.
 */
public interface PreferencesListener {
  /** Called after one or more preferences have changed. */
  public void preferencesUpdated();
}

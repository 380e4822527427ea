package com.pelnovia.apps.md.controller;

/**
 * Notified by Main when extension modules are loaded, replaced or unloaded.
 */
public interface ModuleListener {
  /** Called after the list of loaded modules has changed. */
  public void moduleListUpdated();
}

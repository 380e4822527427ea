package com.pelnovia.apps.md.controller;

/**
 * Notified by Main when the list of feature invokers (extension buttons) changes.
 */
public interface FeatureListener {
  /** Called after a feature was registered or removed. */
  public void featureListModified();
}

package com.pelnovia.apps.md.model;

/**
 * Receives notifications when the dirty (unsaved) state of a data file's root account changes.
 */
public interface MDFileListener
{
  public void dirtyStateChanged(RootAccount root);
}

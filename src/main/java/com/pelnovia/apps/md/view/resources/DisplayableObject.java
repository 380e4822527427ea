package com.pelnovia.apps.md.view.resources;

/**
 * A value (usually an enum constant) that is shown to the user through its resource key.
 */
public interface DisplayableObject {
  /** The key of the text that names this value, looked up through MDResourceProvider.getStr. */
  public String getResourceKey();
}

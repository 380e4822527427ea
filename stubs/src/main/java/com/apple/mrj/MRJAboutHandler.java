package com.apple.mrj;

/**
 * Stand-in for Apple's MRJ Toolkit (com.apple.mrj, old Mac OS Java runtime; no registry serves it).
 * Told when the user chooses About from the application menu.
 */
public interface MRJAboutHandler {
  public void handleAbout();
}

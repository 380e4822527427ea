package com.apple.mrj;

/**
 * Stand-in for Apple's MRJ Toolkit (com.apple.mrj, old Mac OS Java runtime; no registry serves it).
 * Told when the user chooses Quit from the application menu.
 */
public interface MRJQuitHandler {
  public void handleQuit();
}

package com.apple.mrj;

import java.io.File;

/**
 * Stand-in for Apple's MRJ Toolkit (com.apple.mrj, old Mac OS Java runtime; no registry serves it).
 * Told of each file the desktop asks the application to open.
 */
public interface MRJOpenDocumentHandler {
  public void handleOpenFile(File file);
}

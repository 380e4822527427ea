package com.apple.mrj;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for Apple's MRJ Toolkit (com.apple.mrj, old Mac OS Java runtime; no registry serves it).
 * openURL shows the URL in the desktop's browser through java.awt.Desktop.
 */
public class MRJFileUtils {

  private MRJFileUtils() {
  }

  public static void openURL(String url) throws IOException {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      throw new IOException("No browser available to open " + url);
    }
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (URISyntaxException e) {
      throw new IOException("Invalid URL: " + url, e);
    }
  }
}

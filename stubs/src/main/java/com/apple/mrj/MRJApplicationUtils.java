package com.apple.mrj;

import java.awt.Desktop;
import java.io.File;

/**
 * Stand-in for Apple's MRJ Toolkit (com.apple.mrj, old Mac OS Java runtime; no registry serves it).
 * Registers the application-menu handlers with today's java.awt.Desktop, which delivers the same
 * events (Quit, About, Preferences, open file) where the desktop supports them; elsewhere the
 * registration has no effect, as the MRJ calls have none off Mac OS.
 */
public class MRJApplicationUtils {

  private MRJApplicationUtils() {
  }

  private static boolean supported(Desktop.Action action) {
    return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
  }

  public static void registerQuitHandler(final MRJQuitHandler handler) {
    if (supported(Desktop.Action.APP_QUIT_HANDLER)) {
      Desktop.getDesktop().setQuitHandler((evt, response) -> {
        // As with MRJ, the handler decides whether and how the application quits (it exits
        // itself), so the desktop's own quit is cancelled.
        handler.handleQuit();
        response.cancelQuit();
      });
    }
  }

  public static void registerAboutHandler(final MRJAboutHandler handler) {
    if (supported(Desktop.Action.APP_ABOUT)) {
      Desktop.getDesktop().setAboutHandler(evt -> handler.handleAbout());
    }
  }

  public static void registerPrefsHandler(final MRJPrefsHandler handler) {
    if (supported(Desktop.Action.APP_PREFERENCES)) {
      Desktop.getDesktop().setPreferencesHandler(evt -> handler.handlePrefs());
    }
  }

  public static void registerOpenDocumentHandler(final MRJOpenDocumentHandler handler) {
    if (supported(Desktop.Action.APP_OPEN_FILE)) {
      Desktop.getDesktop().setOpenFileHandler(evt -> {
        for (File file : evt.getFiles()) {
          handler.handleOpenFile(file);
        }
      });
    }
  }
}

package com.install4j.api.launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the install4j runtime (com.install4j, a commercial installer's runtime; no registry
 * serves it). The real launcher tells the registered listeners when the program is started again
 * while it runs (single-instance mode) and passes on the new command line. This stand-in has no
 * such launcher in front of the program, so it keeps the listeners and no later start reaches them.
 */
public class StartupNotification {

  /** told of a later start of the program, with its command line parameters */
  public interface Listener {
    public void startupPerformed(String parameters);
  }

  private static final List<Listener> listeners = new ArrayList<Listener>();

  private StartupNotification() {
  }

  public static void registerStartupListener(Listener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
}

package com.pelnovia.awt;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Runs a refresh on the Swing event thread once for any number of requests made before it runs:
 * a burst of changes causes a single refresh.
 */
public class CollapsibleRefresher {
  private final Runnable refreshTask;
  private final AtomicBoolean pending = new AtomicBoolean(false);

  public CollapsibleRefresher(Runnable refreshTask) {
    this.refreshTask = refreshTask;
  }

  /** asks for a refresh; does nothing if one is already waiting to run */
  public void enqueueRefresh() {
    if (pending.compareAndSet(false, true)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Cleared first, so a request made during the refresh queues the next one.
          pending.set(false);
          refreshTask.run();
        }
      });
    }
  }
}

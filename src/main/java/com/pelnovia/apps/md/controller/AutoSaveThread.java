package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;

/**
 * <p>
 * This thread periodically saves the database, if the appropriate preferences
 * have been set.  It's pretty simple.  The main app can always be used to
 *  invoke immediate saves.
 * </p>
 */
public class AutoSaveThread
    extends Thread {

  //
  // members
  //
  private Main main;
  private UserPreferences prefs;
  private long interval;

  //
  // constructors
  //
  AutoSaveThread(Main main, UserPreferences prefs) {
    super("Auto-save Thread");
    this.main = main;
    this.prefs = prefs;
    // As a daemon thread, it never keeps the JVM alive at exit, and it runs at minimum priority to
    // stay out of the way.
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
  }

  public void run() {

    while (true) {
      try {
        // When autosave is off, the thread still wakes every 2 minutes so that turning it on takes
        // effect soon.
        if (!prefs.getBoolSetting("backup.do_autosave", true)) {
          // if the user has disabled autosaving, just chill out
          // for a little while.
          interval = 2;
        }
        else {
          interval = prefs.getLongSetting("backup.autosave_interval",
                                          5);
        }

        // intervals are in minutes
        interval = interval * 60l * 1000;

        // The interval is converted to milliseconds with long arithmetic, so the default of 5
        // minutes gives 300000 ms.
        long sleepUntil = System.currentTimeMillis() + interval;
        // An interrupt does not end the wait early; the loop sleeps again until the deadline
        // passes.
        while (sleepUntil > System.currentTimeMillis()) {
          try {
            // no negative times allowed for java.lang.Thread.sleep()
            long timeToSleep = Math.max(0,
                sleepUntil - System.currentTimeMillis());
            Thread.sleep(timeToSleep);
          }
          catch (InterruptedException ie) {
            System.err.println("Error sleeping in autosave thread: " + ie);
          }
        }

        // The setting is read again after sleeping because the user may have turned autosave off
        // in the meantime.
        if (prefs.getBoolSetting("backup.do_autosave", true)) {
          // if we get here, we're now saving out the user's data...
          RootAccount account = main.getCurrentAccount();
          if (account != null) {
            File testDataFile = account.getDataFile();

            try {
              // A save happens only for a file that already exists on disk and has unsaved
              // changes.
              if (testDataFile != null && testDataFile.exists()) {
                if (account.isUnsavedData()) {
                  FileUtils.saveAutoSaveFile(
                      account, main);
                }
              }
            }
            catch (Exception e) {
              main.setStatus("Auto-save error: " + e);
            }
          }
        }
      }
      catch (Throwable t) {
        // Everything is caught here so the loop never ends and autosaving continues after any
        // failure.
        System.err.println("Caught exception in auto-save thread: " + t);
      }
    }
  }
}

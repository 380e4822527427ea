/*
 * Runs one worker loop. Each pass drains a queue of Runnables, then fires a network sync and an
 * auto-save whose scheduled times have passed, then waits up to ten seconds. Other threads hand
 * work over by appending to the queue or setting the two timestamps, then calling notify on this
 * thread object, the monitor the loop waits on. The constructor registers it for preference and
 * app events, so a preference change reschedules auto-save and opening a file can trigger a sync.
 * After each run, the sync sets its next time twelve hours ahead when auto-download is on, and the
 * save asks for another save twenty seconds later.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;

import java.util.ArrayList;

/**
 * a thread that manages the task of:
 * - performing background network operations
 * - auto-saving the file at desired intervals
 * - executing other queued tasks
 */
public class BackgroundOpsThread extends Thread implements AppEventListener, PreferencesListener {

  private Main main;
  private UserPreferences prefs;
  /**
   * Cleared by stopRunning and checked only at the top of the loop, so the thread exits after
   * finishing its current pass and wait.
   */
  private boolean keepRunning = true;
  
  private Runnable netSyncTask;
  private Runnable autoSaveTask;
  private ArrayList<Runnable> runnables = new ArrayList<Runnable>();
  
  /**
   * Wall-clock times in milliseconds; 0 means nothing is scheduled, which is what the loop checks
   * before running either task.
   */
  private long nextNetSync = 0;
  private long nextAutoSave = 0;
  
  public BackgroundOpsThread(Main app) {
    super("MD Background Ops");
    main = app;
    prefs = app.getPreferences();
    netSyncTask = new DownloadAllTask();
    autoSaveTask = new AutoSaveTask();
    // Calling the listener right after registering schedules the first auto-save twenty seconds
    // after construction.
    prefs.addListener(this);
    preferencesUpdated();
    app.addAppEventListener(this);
  }
  
  public void handleEvent(String eventID) {
    if (eventID == null) return;
    if ("md:file:opened".equals(eventID)) {
      // A file opening triggers a sync only when the auto-download preference is set; that
      // preference defaults to false.
      if (prefs.getBoolSetting("net.auto_download", false)) {
        scheduleNetSync();
      }
    }
  }
  
  public void runOnBackgroundThread(Runnable runnable) {
    if (runnable == null) return;
    boolean addedIt = false;
    synchronized(runnables) {
      // contains uses equals, so a Runnable already waiting is not queued twice. Notifying only
      // when something was added wakes the loop early instead of after its ten-second wait.
      if (!runnables.contains(runnable)) {
        addedIt = true;
        runnables.add(runnable);
      }
    }
    if (addedIt) {
      synchronized(this) {
        this.notify();
      }
    }
  }
  
  /**
   * From this thread the task runs immediately. From any other thread it is appended without the
   * duplicate check, this method returns at once, and the task runs on a later pass of the loop.
   */
  public void runAndWaitFor(Runnable task) {
    if (Thread.currentThread().equals(this)) {
      // run it now
      task.run();
    } else {
      // queue it for my background thread
      synchronized(runnables) {
        runnables.add(task);
      }
      
    }
  }
  
  
  /* ****************************************************************************
   *  PreferencesListener
   * ****************************************************************************
   */
  
  @Override
  public void preferencesUpdated() {
    // reschedule AutoSave according to new settings
    scheduleAutoSaveInSecondsFromNow(20);
  }
  
  public void scheduleNetSync() {
    // A time of now makes the next loop pass run the sync; the notify cuts the current wait short.
    nextNetSync = System.currentTimeMillis();
    synchronized(this) {
      this.notify();
    }
  }
  
  public void scheduleAutoSaveInSecondsFromNow(long inXSeconds) {
    // Zero or a negative value cancels the pending timed auto-save.
    if (inXSeconds <= 0) {
      nextAutoSave = 0;
    } else {
      long nextTime = System.currentTimeMillis() + (inXSeconds*1000);
      // This only ever moves the save earlier. A save pending at now+5s keeps that time when 20
      // seconds is requested; with none pending, the time becomes now+20s. The save task is also
      // queued, so it runs on the next pass as well.
      if (nextAutoSave <= 0 || nextAutoSave > nextTime) {
        nextAutoSave = nextTime;
        synchronized(runnables) {
          runnables.add(autoSaveTask);
        }
        synchronized(this) {
          this.notify();
        }
      }
    }
  }
  
  public void stopRunning() {
    keepRunning = false;
  }
  
  public boolean isRunning() {
    return keepRunning;
  }
  
  @Override
  public void run() {
    // MAIN LOOP
    while (keepRunning) {
      // run any desired runnables
      try {
        // The queue is drained fully before the timers are checked. The lock is held only while
        // taking the head, so tasks can be queued while another is running.
        while (true) {
          Runnable nextRunnable = null;
          synchronized(runnables) { 
            if (runnables.size() > 0) {
              nextRunnable = runnables.get(0);
              runnables.remove(0);
            } else {
              nextRunnable = null;
            }
          }
          if (nextRunnable == null) {
            break;
          }
          try {
            nextRunnable.run();
          } catch (Throwable t) {
            System.err.println("Runnable crashed: "+t.getLocalizedMessage());
            t.printStackTrace(System.err);
          }
        }

      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      // handle NetSync
      long now = System.currentTimeMillis();
      try {
        if (nextNetSync != 0 && nextNetSync <= now) {
          // The time is cleared before running, so a slow or failing sync does not repeat; the
          // task itself sets the next time.
          nextNetSync = 0;
          netSyncTask.run();
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      try {
        if (nextAutoSave != 0 && nextAutoSave <= now) {
          nextAutoSave = 0;
          autoSaveTask.run();
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      // wait for a while or until the next event is scheduled
      try {
        synchronized(this) {
          // wait needs this monitor held, and a notify on this same object from the scheduling
          // methods ends it early.
          this.wait(10000); // wakeup every 10 seconds no matter what
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
  }
  
  /* ****************************************************************************
   *  TASKS
   * ****************************************************************************
   */
  
  private class DownloadAllTask implements Runnable { 
    private String syncURI;
    
    DownloadAllTask() {
      // The URI is built once, when the thread is constructed.
      syncURI = URLUtil.getPelnoviaURL("netsync");
    }
    
    public void run() {
      try {
        main.showURL(syncURI);
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      } finally {
        // update the next network sync time
        if (prefs.getBoolSetting("net.auto_download", false)) {
          // 1000*60*60*12 = 43,200,000 ms, which is twelve hours. Being in finally, this runs even
          // when showURL fails; with auto-download off, no further sync is scheduled.
          nextNetSync = System.currentTimeMillis() + (1000*60*60*12); // 12 hours in the future
        }
      }
    }
  };

  
  private class AutoSaveTask implements Runnable {
  
    public void run() {
      try {
        // The save is skipped when periodic saving is off, no book is open, or the book has no
        // root account. The finally still requests the next save in each case.
        if (!prefs.getBoolSetting("save_periodically", true)) {
          return;
        }
        AccountBook book = main.getCurrentAccountBook();
        if (book == null) {
          return;
        }
        Account account = book.getRootAccount();
        if (account == null) {
          return;
        }
        book.save();
      } finally {
        scheduleAutoSaveInSecondsFromNow(20);
      }
    }

  };

}

/*
 * Runs periodic non-UI work on one loop: queued runnables, a network sync and an auto-save of the
 * current file. Other threads queue runnables or set next-run timestamps, then notify this object
 * to cut short the loop's ten-second wait. Preference changes reschedule auto-save, and a
 * file-opened event starts a sync when auto-download is on. The constructor registers both
 * listeners but does not start the thread.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is responsible for executing any non-UI tasks running in the background at regular intervals.
 */

public class BackgroundOpsThread extends Thread implements AppEventListener, PreferencesListener {
    private Main main;
    private UserPreferences prefs;
    /**
     * Volatile so a stop from another thread is seen; the loop checks it only at the top of each
     * pass, so exiting can take up to about ten seconds.
     */
    private volatile boolean keepRunning = true;
    private Runnable netSyncTask;
    private Runnable autoSaveTask;

    /**
     * Guarded by synchronizing on the list itself; run drains and clears it under that lock.
     */
    private ArrayList<Runnable> runnables = new ArrayList<Runnable>();


    /**
     * Epoch milliseconds; zero means nothing scheduled. run resets each to zero before its task
     * runs so the task can set the next time.
     */
    private long nextNetSync = 0;
    private long nextAutoSave = 0;

    public BackgroundOpsThread(Main m) {
        super();
        this.main = m;
        this.prefs = main.getPreferences();

        // create the tasks to run
        netSyncTask = new DownloadAllTask();
        autoSaveTask = new AutoSaveTask();

        // add listeners
        this.prefs.addListener(this);
        this.preferencesUpdated(); // schedules auto-save from the preferences
        m.addAppEventListener(this);
    }

    public void handleEvent(String eventID) {
        if (eventID==null) {
            return;
        }
        if ("md:file:opened".equals(eventID)) {
            if (prefs.getBoolSetting("net.auto_download", false)) {
                // start download thread
                scheduleNetSync();
            }
        }
    }

    public void runOnBackgroundThread(Runnable r) {
        if (r==null) {
            return;
        }

        // contains uses equals to spot a runnable already queued; a duplicate is dropped without
        // waking the thread.
        synchronized (runnables) {
            /* prevent duplicate runnables */
            if (runnables.contains(r)) {
                return;
            }
            runnables.add(r); // add runnable to list
        }

        // The wait in run uses this object's monitor, so notify must hold it; it ends the wait
        // early.
        synchronized(this) {
            // notify that one or more runnables are here
            notify();
        }
    }

    public void preferencesUpdated() {
        long minutes = prefs.getLongSetting("backup.autosave_interval", 5);
        scheduleAutoSave(minutes);
    }

    public void scheduleNetSync(){
        // setting the next sync to now means the thread will run soon
        nextNetSync = System.currentTimeMillis();
        synchronized(this) {
            // notify that the expiration dates just changed
            notify();
        }
    }

    /**
     * Only moves a pending save earlier: with a save due in 2 minutes, a call with 5 keeps the
     * 2-minute time, while a call with 1 replaces it. It does not notify, so the loop picks up the
     * new time within ten seconds.
     */
    public void scheduleAutoSave(long inXMinutes){
        // a minutes value of zero means don't auto-save
        if (inXMinutes <= 0) {
            nextAutoSave = 0;
        } else {
            // For example, 5 minutes gives now plus 300000 ms.
            long nextTime = System.currentTimeMillis() + inXMinutes * 60l * 1000l;
            if (nextAutoSave <= 0 || nextAutoSave > nextTime) {
                // change next auto save to the new time
                nextAutoSave = nextTime;
            }
        }
    }

    public void stopRunning(){
        this.keepRunning = false;
    }

    public boolean isRunning(){
        return this.keepRunning;
    }

    public void run() {
        while (this.keepRunning) {
            // launch any runnables that are waiting
            try {
                synchronized(runnables) {
                    // Runnables execute while the list lock is held, so runOnBackgroundThread
                    // blocks until the batch finishes; each Throwable is caught so one failure
                    // does not skip the rest, and the list is cleared after all have run.
                    if (runnables.size() > 0) {
                        for (Iterator<Runnable> i = runnables.iterator(); i.hasNext();) {
                            Runnable runnable = i.next();
                            if (runnable!=null) {
                                try {
                                    runnable.run();
                                } catch(Throwable t) {
                                    System.err.println("Runnable crashed: "+t.getLocalizedMessage());
                                    t.printStackTrace(System.err);
                                }
                            }
                        }
                        runnables.clear();
                    }
                }
            }
            catch(Throwable t) {
                t.printStackTrace(System.err);
            }
            
            long now = System.currentTimeMillis();

            // DOWNLOAD ALL
            // launch net sync if appropriate
            try {
                if (nextNetSync!=0 && nextNetSync <= now) {
                    nextNetSync = 0;
                    netSyncTask.run();
                }
            }
            catch(Throwable t) {
                t.printStackTrace(System.err);
            }

            // AUTO FILE SAVE
            // launch auto-save
            try {
                if (nextAutoSave !=0 && nextAutoSave <= now) {
                    nextAutoSave = 0;
                    autoSaveTask.run();
                }
            }
            catch(Throwable t) {
                t.printStackTrace(System.err);
            }

            // WAIT FOR EVENTS OR TIMEOUT
            // sleep for 10 seconds at a time
            try {
                synchronized(this) {
                    wait(10000);
                }
            }
            catch(Throwable t) { t.printStackTrace(System.err); }
        }
    }

    private class AutoSaveTask implements Runnable {
        public void run() {
            try {
                RootAccount account = main.getCurrentAccount();
                if (account == null)
                    return; // no openfiles
                File testDataFile = account.getDataFile();
                try {
                    // Saves only with an existing data file and unsaved changes;
                    // FileUtils.saveAutoSaveFile runs before main.saveCurrentAccount.
                    if (testDataFile != null && testDataFile.exists() && account.isUnsavedData()) {
                        FileUtils.saveAutoSaveFile(account, main);
                        main.saveCurrentAccount();
                    }
                } catch (Exception e) {
                    main.setStatus("Auto-save error: " + e);
                    e.printStackTrace(System.err);
                }
            } finally {
                // In finally, so auto-save is rescheduled even with no open file or after a failed
                // save.
                long minutes = prefs.getLongSetting("backup.autosave_interval", 5);
                scheduleAutoSave(minutes);
            }
        }
    }

    private class DownloadAllTask implements Runnable {
        private String syncURI = URLUtil.getPelnoviaURL("netsync");

        public void run() {
            try {
                main.showURL(syncURI);
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            } finally {
                // Rescheduling depends on the setting when the run ends, so turning auto-download
                // off stops further syncs; 12 hours is 43200000 ms.
                if (prefs.getBoolSetting("net.auto_download", false)) {
                    // reschedule for 12 hours in the future
                    nextNetSync = System.currentTimeMillis() + 12l * 60l * 60l * 1000l;
                }
            }
        }
    }
}

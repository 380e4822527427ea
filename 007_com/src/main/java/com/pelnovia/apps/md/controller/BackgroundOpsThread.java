package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.AppDebug;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The purpose of this thread is to perform various background tasks that are recurring or due at some
 * point.
 */
public class BackgroundOpsThread extends Thread implements AppEventListener, PreferencesListener {

	/**
	 * Main supplies the preferences and the current book to every scheduled task.
	 */
	private final Main main;
	private final UserPreferences prefs;

	/**
	 * Cleared by stopRunning or waitForAllTasksToFinish. The loop still drains queued runnables
	 * before it exits.
	 */
	private boolean keepRunning 	= true;	// are we in thread loop
	private boolean allowNewTasks 	= true;	// are we allowing new task to be added

	private Runnable netSyncTask;
	private Runnable autoSaveTask;
	private Runnable jvmStatsTask;

	private final CopyOnWriteArrayList<Runnable> 	runnables 				= new CopyOnWriteArrayList<>();

	/**
	 * For each next* time, 0 means nothing is scheduled; otherwise it holds the epoch milliseconds
	 * when the task is due. nextJVMStats also uses -1, which is non-zero and already past, so
	 * stats run on the next loop pass.
	 */
	private long 									nextNetSync 			= 0;
	private long 									nextJVMStats 			= 0;
	private long 									nextAutoSave 			= 0;
	private long 									nextAutocommit 			= 0;

	/** 
	 * Creates a new BackgroundOpsThread object attached to Main
	 * m is the running program's Main.
	 */
	public BackgroundOpsThread(Main m) {
		super("MD Background Ops");
		this.main 			= m;
		this.prefs 			= m.getPreferences();
		this.netSyncTask 	= new DownloadAllTask();
		this.autoSaveTask 	= new AutoSaveTask();
		this.jvmStatsTask 	= new JVMStatsTask();
		this.prefs.addListener(this);

		// Schedules the first auto-save 20 seconds after construction.
		preferencesUpdated();

		m.addAppEventListener(this);
	}

	/** 
	 * Enables or disables the hourly logging of JVM stats.
	 */
	public void enableJVMStats(boolean enable) {
		// -1 makes the first dump due at once. Each run then reschedules itself one hour later.
		this.nextJVMStats = enable ? -1 : 0;
		AppDebug.ALL.log(String.format("Automatic hourly JVMStats %s", enable ? "ENABLED" : "DISABLED"));
		// Also pushes an auto-save 20 seconds out, as any preference change does.
		preferencesUpdated();
	}

	public boolean isJVMStatsEnabled() {
		return this.nextJVMStats != 0;
	}

	@Override
	public void handleEvent(String appEvent) {}


	/**
	 * Runs the passed-in runnable on the background thread, unless it is already queued.
	 * A runnable that is already queued is not added twice.
	 */
	public void runOnBackgroundThread(Runnable runnable) {
		if (runnable == null) return;

		boolean addedIt = false;
		synchronized (this.runnables) {
			// The check and the add share one lock, so the same runnable is never queued twice.
			// notify is only needed when something was added.
			if (!this.runnables.contains(runnable)) {
				addedIt = true;
				this.runnables.add(runnable);
			}
		}

		if (addedIt) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Shuts down this thread, allows all runnables to finish
	 */
	public void waitForAllTasksToFinish() {
		// Calling this from the background thread would wait forever, because isAlive() stays true
		// while this method runs on that thread.
		if (Thread.currentThread().equals(this)) {
			throw new RuntimeException("Error: BackgroundOpsThread.waitForAllTasksToFinish() was called from the backgroundops thread.");
		}

		this.allowNewTasks = false;

		while (isAlive()) {
			// keepRunning is cleared only once the queue is empty, so queued runnables finish
			// first. notifyAll cuts short the loop's 10 second wait.
			if (this.runnables.size() <= 0) {
				keepRunning = false; // we're quitting
			}

			synchronized(this) {
				notifyAll();
			}

			try {
				sleep(250); // wait a bit, to give the thread a chance to shut down
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// just in case, reset this to false, so we're not running
		this.keepRunning = false;
	}


	@Override
	public void preferencesUpdated() {
		// whenever a preference is changed, we will schedule an auto-save
		scheduleAutoSaveInSecondsFromNow(20);
	}

	/**
	 * Schedules a network synchronization
	 */
	public void scheduleNetSync() {
		this.nextNetSync = System.currentTimeMillis();

		synchronized (this) {
			notify();
		}
	}

	/**
	 * Schedules the next reminders auto-commit.  If one is already scheduled, the sooner
	 * of the two times is kept.
	 */
	public void scheduleNextRemindersCommit(long secondsFromNow) {
		if (!this.allowNewTasks) return; // we're terminating

		// the next time is the new scheduled time or the previously scheduled time,
		// whichever is sooner

		long scheduledTime = System.currentTimeMillis() + (Math.max(0, secondsFromNow) * 1000);
		long nextTime = scheduledTime;
		if (this.nextAutocommit > 0) {
			nextTime = Math.min(this.nextAutocommit, scheduledTime);
		}

		AppDebug.ALL.log("Scheduling next reminders auto-commit for " + new Date(nextTime) + "  (was previously scheduled for " + new Date(this.nextAutocommit) + ")");
		this.nextAutocommit = nextTime;

		synchronized(this) {
			notify();
		}
	}


	/**
	 * Schedules an auto-save to occur at a scheduled time.  The value passed in indicates
	 * the number of seconds in the future that it shall be scheduled for
	 */
	public void scheduleAutoSaveInSecondsFromNow(final long inXSeconds) {
		if (!this.allowNewTasks) return; // we're terminating

		// Zero or negative cancels any pending auto-save. A positive value only ever moves the due
		// time earlier. Example: with a save due in 5 s, a request for 20 s leaves it at 5 s.
		if (inXSeconds <= 0) {
			// cancel
			this.nextAutoSave = 0;

		} else {
			long nextTime = System.currentTimeMillis() + (inXSeconds * 1000);
			if (this.nextAutoSave <= 0 || this.nextAutoSave > nextTime) {
				// schedule one.  If nextAutoSave is already positive, we'll only
				// move it to an earlier time

				this.nextAutoSave = nextTime;

				synchronized(this) {
					notify();
				}
			}
		}
	}


	public void stopRunning() {
		this.keepRunning 	= false;
		this.allowNewTasks 	= false;
	}


	public boolean isRunning() {
		return isAlive();
	}


	public void run() {
		// The loop keeps going while runnables are queued, even after keepRunning drops. The
		// checks on keepRunning below then stop it once the queue is empty.
		while (this.keepRunning || this.runnables.size() > 0) {
			/* First, dequeue and run all the runnables we can. */
			try {
				while (true) {
					Runnable nextRunnable = null;
					synchronized (this.runnables) {
						if (!this.runnables.isEmpty()) {
							nextRunnable = this.runnables.get(0);
							// The runnable is removed under the same lock that
							// runOnBackgroundThread uses, so a concurrent add is not lost. It runs
							// outside the lock.
							this.runnables.remove(0);
						} else {
							nextRunnable = null;
						}
					}

					if (nextRunnable != null) {
						try {
							nextRunnable.run();
						} catch (Throwable t) {
							System.err.println("Runnable crashed: " + t.getLocalizedMessage());
							t.printStackTrace(System.err);
						}
					} else {
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}

			if ( ! this.keepRunning) break;

			final long now = System.currentTimeMillis();

			// now if it is time for a download to occur, then do so
			try {
				if (this.allowNewTasks && this.nextNetSync != 0 && this.nextNetSync <= now) {
					// Each due time is cleared before its task runs, so a task that throws is not
					// retried on every pass. The task itself sets the next time.
					this.nextNetSync = 0; // clear out old value
					this.netSyncTask.run();
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err); // should be safe, but just in case
			}

			if ( ! this.keepRunning) break;

			// after running any pending runnables, perform the next task, if it's time
			try {
				if (this.allowNewTasks && this.nextAutocommit > 0 && this.nextAutocommit <= now) {
					this.nextAutocommit = 0; // clear out old value
					autocommitReminders();
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err); // should be safe, but just in case
			}

			if ( ! this.keepRunning) break;

			// now if it is time for an AutoSave, then do so
			try {
				if (this.allowNewTasks && this.nextAutoSave != 0 && this.nextAutoSave <= now) {
					this.nextAutoSave = 0; // clear out old value
					this.autoSaveTask.run();
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err); // should be safe, but just in case
			}

			if ( ! this.keepRunning) break;

			// now if it is time for a JVM stats dump, then do so
			try {
				if (this.allowNewTasks && this.nextJVMStats != 0 && this.nextJVMStats <= now) {
					this.nextJVMStats = 0; // clear out old value
					// Stats run on their own thread so that collecting them does not hold up the
					// queue.
					new Thread(jvmStatsTask, "MD::JVMStats").start();
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err); // should be safe, but just in case
			}

			if ( ! this.keepRunning) break;

			// wait until more tasks arrive or the scheduled task gets run, or we quit
			try {
				synchronized(this) {
					// Due times reach the loop only through notify when they are scheduled, not
					// when they fall due. This timeout means a due task fires at most about 10 s
					// late.
					wait(10000); // wait up to 10 seconds before continuing, in case a notify was missed.
				}
			} catch (Throwable t) {
				t.printStackTrace(System.err); // should be safe, but just in case
			}
		}
	}



	/**
	 * Saves the book if periodic saving is enabled, then schedules the next auto-save.
	 */
	private class AutoSaveTask implements Runnable {
		public void run() {
			try {
				// Returning early still goes through finally, so checks keep happening every 20 s
				// even while periodic saving is off.
				if (BackgroundOpsThread.this.prefs.getBoolSetting("save_periodically", true) == false) return;	// don't save if this is the case

				AccountBook book = BackgroundOpsThread.this.main.getCurrentAccountBook();
				if (book == null) return;

				// we don't save if the book has no root account yet
				Account account = book.getRootAccountNullable();
				if (account == null) return;

				book.save();

			} finally {
				// regardless, don't leave this method without
				// rescheduling a job
				BackgroundOpsThread.this.scheduleAutoSaveInSecondsFromNow(20);
			}
		}
	}



	private class DownloadAllTask implements Runnable {
		/** URI used to trigger a network sync */
		private String syncURI;
		{
			syncURI = URLUtil.getPelnoviaURL("netsync");
		}

		public void run() {
			try {
				BackgroundOpsThread.this.main.showURL(this.syncURI);
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			} finally {
				// Another sync is only scheduled when automatic download is on: 1000*60*60*12 =
				// 43,200,000 ms, 12 hours.
				if ( BackgroundOpsThread.this.prefs.getBoolSetting("net.auto_download", false) ) {
					// schedule the next sync 12 hours from now
					BackgroundOpsThread.this.nextNetSync = System.currentTimeMillis() + (1000 * 60 * 60 * 12);
				}
			}
		}
	}

	private class JVMStatsTask implements Runnable {
		public void run() {
			try {
				AppDebug.ALL.log(JVMStats.getJVMStats().toString());
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			} finally {
				// reset next update based on 1 hour from "now"
				BackgroundOpsThread.this.nextJVMStats = System.currentTimeMillis() + (1000 * 60 * 60) /* every hour*/;
			}
		}
	}




	/**
	 * If there is an active file, then periodically auto-commit
	 * reminder dates
	 */
	private void autocommitReminders() {
		try {
			AccountBookWrapper file = BackgroundOpsThread.this.main.getCurrentAccounts();
			if (file == null) return;

			AccountBook book = file.getBook();
			if (book == null) return;

			// if we are not syncing, do this.  Otherwise only if the local
			// "do_autocommits" setting (defaulting to being the master sync node) allows it
			if (!file.isSyncingEnabled()
					|| book.getLocalStorage().getBoolean("do_autocommits", file.isMasterSyncNode())) {
				AppDebug.ALL.log("Performing periodic reminders 'auto committing' on " + book + " ...");
				book.getReminders().autoCommitReminders();
			}

		} finally {
			// no matter what, schedule ourselves to fire again
			final long now = System.currentTimeMillis();
			// This is in seconds, as scheduleNextRemindersCommit expects: 60*60*3 = 10800. The
			// loop cleared nextAutocommit first, so the new time is not held back by the old one.
			final long THREE_HOURS = (60L * 60L * 3L);
			scheduleNextRemindersCommit(THREE_HOURS);
		}
	}


}

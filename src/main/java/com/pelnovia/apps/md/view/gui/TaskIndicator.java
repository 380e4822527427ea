/*
 * Runs a Runnable on its own thread while a dialog shows a status label and, optionally, a 0–100
 * progress bar. invokeTask sizes and positions the dialog, starts a thread on run(), then stays in
 * setVisible(true) until the dialog is hidden. run() waits for the dialog to appear, runs the
 * task, prints any throwable to standard error, and then always calls taskFinished. taskFinished
 * clears the task and queues the hiding of the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TaskIndicator extends SecondaryDialog implements Runnable {

  private Component parent;
  private JLabel label;
  private Runnable task = null;
  private Thread taskThread = null;

  private JProgressBar progressBar = null;
  /**
   * Clamps to the bar's 0–100 range, so 140 shows as 100 and -5 as 0; does nothing when the dialog
   * was built without a bar.
   */
  public void setValue(int v) {
    if (progressBar!=null) {
      progressBar.setValue(Math.max(0, Math.min(100, v)));
      progressBar.repaint();
    }
  }
  
  /**
   * Executes taskToRun, showing statusText to the user.
   * The task will be executed in a separate thread, and this
   * dialog disappear once taskToRun terminates.
   */
  public void invokeTask(Runnable taskToRun, String statusText) {
    label.setText(statusText);
    pack();
    setSize(getPreferredSize());
    AwtUtil.setWindowPosition(this, parent);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.task = taskToRun;
    taskThread = new Thread(this);
    taskThread.start();
    setVisible(true);  // this will catch the current (AWT) thread
    task = null;  // when the task has gone away
    taskThread = null; // the task + its thread are gone
  }

  public void run() {
    // Polls every 500 ms until the dialog is shown, so the task cannot finish and hide the dialog
    // before setVisible(true) is reached.
    while (!isVisible()) {
      try {
      Thread.currentThread().sleep(500);
      }catch (Throwable t) {}
    }
    try {
      task.run();
    } catch (Throwable t) {
      System.err.println("Exception running task: " + t);
      t.printStackTrace(System.err);
    } finally {
      taskFinished();
    }    
  }

  /**
   * Returns false while a task is still set, that is, until taskFinished clears it.
   */
  public synchronized  boolean goingAway() {
    if (task!=null)
      return false;
    return true;
  }
  
  private synchronized void taskFinished() {
    task = null;
    taskThread = null;

    final class Runner implements Runnable {
      public void run() {
        setVisible(false);
      }
    }
    // Hiding is queued on the event dispatch thread because taskFinished runs on the task's own
    // thread.
    SwingUtilities.invokeLater(new Runner());

  }

  public TaskIndicator(PelnoviaGUI mdGUI, Component parent) {
    this(mdGUI, parent, false);
  }

  public TaskIndicator(PelnoviaGUI mdGUI, Component parent, boolean showProgressBar) {
    super(
      mdGUI,
      AwtUtil.getFrame(parent), "", true
    );
    this.parent = parent;
    
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(new EmptyBorder(15, 15, 15, 15));
    label = new JLabel(" ", SwingConstants.CENTER);
    if (showProgressBar) {
      progressBar = new JProgressBar(0, 100);
    }

    int y = 0;
    panel.add(new JLabel(" "), AwtUtil.getConstraints(0,y++, 1, 1, 1, 1, true, true));
    panel.add(label, AwtUtil.getConstraints(1,y++, 1, 1, 1, 1, true, true));
    if (showProgressBar)
      panel.add(progressBar, AwtUtil.getConstraints(1,y++, 1, 0, 1, 1, true, true));
    panel.add(new JLabel(" "), AwtUtil.getConstraints(2,y++, 1, 1, 1, 1, true, true));
    
    getContentPane().add(panel);
  }
}

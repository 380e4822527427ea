package com.pelnovia.apps.md.view.gui;

/**
 * An object for managing a graphical presentation of the running state of a given
 * task.  Generally, these are displayed somewhere on the application's main
 * window.
 */
public class ProcessIndicator {
  private PelnoviaGUI mdGUI;
  private AccountPanel acctPanel = null;
  private ProcessIndicator thisIndicator;
  
  /** Creates a new instance of ProcessIndicator */
  public ProcessIndicator(PelnoviaGUI mdGUI) {
    this(mdGUI, null);
  }
  
  /** Creates a new instance of ProcessIndicator */
  public ProcessIndicator(PelnoviaGUI mdGUI, AccountPanel acctPanel) {
    this.mdGUI = mdGUI;
    this.acctPanel = acctPanel;
    thisIndicator = this;
  }
  
  /**
   * Status is cleared in finally, so it is reset even if the task throws.
   */
  private class TaskRunner implements Runnable {
    private Runnable taskToRun;
    
    TaskRunner(Runnable task) {
      this.taskToRun = task;
    }
    
    public void run() {
      try {
        taskToRun.run();
      } finally {
        if(acctPanel != null)
          acctPanel.setStatus("");
        else
          mdGUI.setStatus("", 0.0);        
      }
    }
  }
  
  /**
   * Runs the task on the calling thread before returning. With a null label no status is set, but
   * it is still cleared afterwards.
   */
  public void invokeTask(Runnable task, String taskLabel) {
    if(taskLabel != null) { 
      if(acctPanel != null)
        acctPanel.setStatus(taskLabel, -1.0);        
      else
        mdGUI.setStatus(taskLabel, -1.0);
    }
    new TaskRunner(task).run();
  }
}

/*
 * Forwards StatusMonitor calls to a Swing ProgressMonitor with a 0 to 100 range: fractions become
 * percentages, status text becomes the note, and cancellation is read back from the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.StatusMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/** This is used to display the progress of an operation in a popup. */
public class PopUpStatusMonitor implements StatusMonitor {
  private ProgressMonitor progressMonitor;
  
  public PopUpStatusMonitor(Component parent, String message){
    // An empty initial note, rather than null, gives the dialog a note line that setStatus can
    // later fill.
    progressMonitor = new ProgressMonitor(parent,
            message,
            "",
            0, 100);
  }
  
  public void close() {
    progressMonitor.close();
  }
  
  public void setPercentComplete(float percentComplete) {
    // Expects a fraction, so 0.425 becomes 43.
    progressMonitor.setProgress(Math.round(percentComplete*100));
  }
  
  public void setStatus(String statusText) {
    progressMonitor.setNote(statusText);
  }
  
  public boolean isCanceled() {
    return progressMonitor.isCanceled();
  }
}

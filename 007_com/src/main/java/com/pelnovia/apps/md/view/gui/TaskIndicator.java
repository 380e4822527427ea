/*
 * Shows a dialog with an icon, a status label and an optional progress bar while a Runnable runs
 * on a separate thread. invokeTask sets the label, starts the worker and then shows the dialog.
 * The worker waits until the dialog is visible and runs the task. It then hides the dialog again
 * through the Swing event queue, even if the task fails.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TaskIndicator extends SecondaryDialog
implements Runnable
{
 private Runnable task = null;
 private Thread taskThread = null;
 private final JLabel label;
 private final Component parent;
 private JProgressBar progressBar = null;

 public TaskIndicator(PelnoviaGUI mdGUI, Component parent)
 {
	 this(mdGUI, parent, false);
 }
 
 public TaskIndicator(PelnoviaGUI mdGUI, Component parent, boolean showProgress)
 {
 	super(mdGUI, AwtUtil.getFrame(parent), "", true);
 	// The close button does nothing, so only taskFinished hides the dialog.
 	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
 	this.parent = parent;
 	JPanel p = new JPanel(new GridBagLayout());
 	p.setBorder(new EmptyBorder(12, 12, 12, 12));
 	int y = 0;
 	p.add(new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png")), GridC.getc(0, 0).rightInset(12).rowspan(2));
 	// With a progress bar, the label sits at the bottom of its cell and the bar at the top of the
 	// next, so the two meet in the middle; otherwise the label fills the area.
 	p.add(label = new JLabel(" "), 
 			showProgress ? GridC.getc(1, y).wxy(1.0F, 1.0F).fillx().south() : GridC.getc(1, y).wxy(1.0F, 1.0F).fillboth());
 	if(showProgress) {
 		p.add(progressBar = new JProgressBar(0, 100), 
 				GridC.getc(1, ++y).wxy(1.0F, 1.0F).fillx().north());
 	}
 	// A 400 by 88 rigid area across both rows and columns gives the content a fixed minimum size.
 	p.add(Box.createRigidArea(new Dimension(400, 88)), 
 			GridC.getc(0, 0).rowspan(2).colspan(2));
 	getContentPane().add(p);
 }

 
 /**
  * Does nothing without a progress bar; a negative value switches to indeterminate mode, otherwise
  * the fraction becomes a capped percent, so 0.456 becomes 46 and 1.7 becomes 100.
  */
 public void setValue(double value) {
	 if(progressBar != null) {
		 if(value<0) {
			 progressBar.setIndeterminate(true);
		 } else {
			 progressBar.setIndeterminate(false);
			 progressBar.setValue((int)Math.min(100, Math.round(value*100)));
			 progressBar.repaint();
		 }
	 }
 }
 
 public void setLabel(String newLabel) {
	 label.setText(newLabel);
 }

 public void invokeTask(Runnable r, String labelStr)
 {
 	label.setText(labelStr);
 	AwtUtil.setupWindow(this, parent);
 	task = r;
 	// The thread name carries the label so the task can be identified.
 	taskThread = new Thread(this, "TaskIndicator:" + labelStr);
 	taskThread.start();
	toFront();
 	setVisible(true);
 	// Cleared once setVisible returns.
 	task = null;
 	taskThread = null;
 }

 public void run()
 {
 	// Polls every 250 ms so the task does not start before the dialog is shown.
 	while (!isVisible())
 		try
 		{
 			synchronized (this)
 			{
 				wait(250L);
 			}
 		}
 		catch (Throwable throwable)
 		{
 		}
 	try
 	{
 		task.run();
 	}
 	catch (Throwable t)
 	{
 		System.err.println("Exception running task: " + t);
 		t.printStackTrace(System.err);
 	}
 	finally
 	{
 		// Runs even when the task throws, so the dialog is always hidden.
 		taskFinished();
 	}
 }

 /**
  * Reports false while a task is set, true otherwise.
  */
 public synchronized boolean goingAway()
 {
 	if (task != null)
 		return false;
 	else
 		return true;
 }

 private synchronized void taskFinished()
 {
 	task = null;
 	taskThread = null;
 	Runnable r = new Runnable()
 	{
 		public void run()
 		{
 			TaskIndicator.this.setVisible(false);
 		}
 	};
 	// setVisible(false) is queued on the Swing event thread because this method runs on the worker
 	// thread.
 	SwingUtilities.invokeLater(r);
 }
}

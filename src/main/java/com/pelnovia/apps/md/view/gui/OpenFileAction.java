/*
 * Menu action that opens one account-book file, labelled by its file name without extension. On
 * the Swing event thread the open runs on a new background thread, and the error message and menu
 * refresh are posted back to the event thread; on any other thread both run in line.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.SwingUtilities;

public class OpenFileAction
	extends MDAction
{
	private File fileToOpen;

	OpenFileAction(File f, PelnoviaGUI mdGUI)
	{
		super(mdGUI, StringUtils.stripExtension(f.getName()), null);
		fileToOpen = f;
	}

	public void actionPerformed(ActionEvent evt)
	{
		// This catch covers only the in-line path; on the background path, execute returns at once
		// and that thread handles its own failures.
		try
		{
			execute();
		}
		catch (Exception e)
		{
			if (Main.DEBUG) e.printStackTrace(System.err);
			mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": " + e);
		}
	}
	
	public void execute()
	{
		if(SwingUtilities.isEventDispatchThread()) {
			new Thread(new Runnable() {
			    public void run() {
			        try {
			            mdGUI.openAccountBook(fileToOpen);
			        }
			        catch (final Exception e) {
			            if (Main.DEBUG) e.printStackTrace(System.err);
			            // The error dialog is posted to the event thread because Swing components
			            // must be used there.
			            SwingUtilities.invokeLater(new Runnable() {
			                public void run() {
			                    mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": " + e);
			                }
			            });
			        }
			        // Called once the opening thread has finished.
			        SwingUtilities.invokeLater(new Runnable() {
			            public void run() {
			                mdGUI.updateOpenFilesMenus();
			            }
			        });
			    }
			}).start();
		}
		else {
		    mdGUI.openAccountBook(fileToOpen);
		    mdGUI.updateOpenFilesMenus();
		}
	}

	public String toString()
	{
		return StringUtils.stripExtension(fileToOpen.getName());
	}
}

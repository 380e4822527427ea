package com.pelnovia.apps.md.controller.platforms;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.io.File;
import java.util.Properties;

/**
 * Mac helper. It takes the data and documents folders from the ApplicationSupportDirectory and
 * DocumentsDirectory system properties when they are set, and otherwise builds them from
 * user.home.
 */
public class MacHelper2 extends PlatformHelper {
	private boolean initialized = false;
	private boolean sandboxEnabled = false;
	private String SYNCLOCK = "MacHelper2";

	private File oldBaseFolder = null;

	private File homeFolder = null;
	private File baseFolder = null;
	private File docsFolder = null;

	public MacHelper2() {
		homeFolder = new File(System.getProperty("user.home", "/"));

		// Only the presence of the property counts, not its value.
		sandboxEnabled = System.getProperty("SandboxEnabled") != null;
		String appSupportDir = System.getProperty("ApplicationSupportDirectory");

		if (appSupportDir != null) {
			baseFolder = new File(appSupportDir, DATA_DIRECTORY_NAME);

			// Migrate from old temporary location.
			oldBaseFolder = new File(baseFolder, "oldsettings");
		} else {
			// Old data location; its files are moved to the current location in initHelper().
			oldBaseFolder = new File(homeFolder, ".pelnovia");

			// ~/Library/Application Support/[appname]
			baseFolder = new File(homeFolder, "Library" + File.separator + "Application Support" + File.separator + DATA_DIRECTORY_NAME);
		}

		String docsDir = System.getProperty("DocumentsDirectory");

		if (docsDir != null) {
			docsFolder = new File(docsDir);
		} else {
			// Without DocumentsDirectory, documents go inside the data folder.
			docsFolder = new File(baseFolder, "Documents");
		}

	    System.err.println("MacHelper2: loaded platform helper");
	}
	
	public void runPostInitializationTasks() {
		super.runPostInitializationTasks();
	}
	
	public void initHelper() {
		if (initialized)
			return; // don't need to repeat

		// Config data migration...
		{
			StringBuilder sb = new StringBuilder("");

			try
			{
				// Move data from the old location to ~/Library/Application Support/[appname]
				{
					File oldSettingsFile = new File(oldBaseFolder, "config.dict");
					File newSettingsFile = new File(baseFolder, "config.dict");

					// A whole-folder rename happens only when the new folder does not exist yet.
					// If renameTo fails, the old folder stays where it is and "Migration success!"
					// is not logged.
					if (oldBaseFolder.exists() && !baseFolder.exists()) {
						// old location exists, new location does not...  Migrate.

						sb.append("Simple migration from " + oldBaseFolder.getAbsolutePath() + " to " + baseFolder.getAbsolutePath() + "\n");

						if (oldBaseFolder.renameTo(baseFolder)) {
							sb.append("Migration success!");
						}
					} else if (oldBaseFolder.exists() && oldBaseFolder.isDirectory() && !newSettingsFile.exists()) {
						// old location exists and is a directory and new location's config does not exist - migrate what's there...

						sb.append("Migrating from " + oldBaseFolder.getAbsolutePath() + " to " + baseFolder.getAbsolutePath() + "\n");

						// If listFiles returns null, the loop throws, and the catch below records
						// the error in the log.
						for (File file : oldBaseFolder.listFiles()) {
							File newFilePath = new File(baseFolder, file.getName());

							if (!newFilePath.exists()) {
								sb.append("  migrating " + file.getAbsolutePath() + " -> " + newFilePath.getAbsolutePath() + "\n");
								file.renameTo(newFilePath);
							} else {
								sb.append("  not migrating " + file.getAbsolutePath() + " to " + newFilePath.getAbsolutePath() + " because destination exists\n");
							}
						}
					}

				}
			}
			catch (Exception e)
			{
				sb.append("Error: " + e + "\n");
			}
			
			// Nothing is printed when no migration was attempted. Otherwise the log is printed 5 s
			// (1000 * 5 ms) later on its own thread.
			if (sb.length() > 0) {
				// spawn a thread to output the results after a delay...
				final String logString = sb.toString();
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1000 * 5);
						}
						catch (Throwable t) {
							// ignore
						}
						
						System.err.println("Migration Info:\n" + logString);
					}
				}.start();
			}
		}

		// OS X-specific code...
		synchronized (SYNCLOCK) {
			Properties props = System.getProperties();

			System.getProperty("os.name", "");

			// the following is for OS X!
			// move the menu bar to the top of the screen (OS X style)
			props.put("com.apple.macos.useScreenMenuBar", "true");
			props.put("apple.laf.useScreenMenuBar", "true");
			props.put("apple.awt.showGrowBox", "true");
			props.put("pelnovia.hide_quit_menu", "true");

			// set the updated properties
			System.setProperties(props);
            
            // draw native mac buttons and stuff
            PelnoviaGUI.drawMacNative  = true; 

			// Set last, so a failed setup above leaves the helper uninitialized.
			initialized = true;
		}
	}

	public boolean isSandboxed() {
		return sandboxEnabled;
	}

	public boolean isConstrainedToSandbox() {
		// Constrained only when sandboxed and the home folder is not writable.
		return isSandboxed() && !homeFolder.canWrite();
	}

	public String getDocumentsPath() {
		return docsFolder.getAbsolutePath();
	}

	public String getRootPath() {
		return baseFolder.getAbsolutePath();
	}

	public boolean getUserCanChooseBrowser() {
		return false;
	}
}

/*
 * Selects and sets up the per-OS helper. initPlatformHelper builds a helper from the os.name
 * prefix, falling back to DefaultHelper, and then calls init. init stores mainApp, moves the old
 * documents folder and only then runs the subclass's initHelper. The constructor registers desktop
 * handlers that forward preferences, about, quit, URI and file-open events to mainApp. Opened or
 * dropped files pass through a private FileImporter that batches them onto the Swing event thread.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Base for the per-OS helpers. The static paths below are defaults under ~/.pelnovia, and
 * subclasses may override the getters.
 */
public abstract class PlatformHelper {
	protected Main mainApp;
	protected static String DATA_DIRECTORY_NAME = "Pelnovia";

	/**
	 * Runs before init has stored mainApp, so these handlers can fire while it is still null; only
	 * the quit handler checks for that, and it falls back to letting the platform quit directly.
	 */
	protected PlatformHelper() {
        if (Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();

			if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                desktop.setPreferencesHandler(e -> {
					mainApp.showURL(URLUtil.getPelnoviaURL("showprefs"));
				});
            }

			if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
				desktop.setOpenURIHandler(openURIEvent -> mainApp.showURL(openURIEvent.getURI().toString()));
			}

            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
        		desktop.setOpenFileHandler(e -> handleDraggedOrDoubleClickedFiles(e.getFiles()));
            }

			if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler(e -> mainApp.showURL(URLUtil.getPelnoviaURL("showabout")));
            }

			if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                desktop.setQuitHandler((evt, response) -> {
                    if (mainApp != null) {
                        mainApp.getUI().shutdownApp(true);
                    } else {
                        response.performQuit();
                    }
                });
            }
        }
	}

	/**
	 * Final so subclasses cannot reorder the steps: mainApp must be set and the documents folder
	 * moved before initHelper runs.
	 */
	public final void init(Main mainApp) {
		this.mainApp = mainApp;

		// Move the old documents folder to the new location by a straight rename if the
		// new location doesn't exist yet.
		File oldDocsPath = new File(migrationDocumentsPath);
		File newDocsPath = new File(documentsPath);

		try {
			// This reads the static fields, not the getters, so paths overridden in a subclass
			// play no part here. With the defaults, ~/.pelnovia/Data is renamed to
			// ~/.pelnovia/Documents only when the target is absent; renameTo reports failure by
			// returning false, so a failed rename prints nothing.
			if (!newDocsPath.exists() && oldDocsPath.exists() && oldDocsPath.renameTo(newDocsPath)) {
				System.err.println("Migration success! " + oldDocsPath.getAbsolutePath() + " -> " + newDocsPath.getAbsolutePath());
			}
		} catch(Throwable t) {
			System.err.println("Migration Error: " + t);
			t.printStackTrace(System.err);
		}

		initHelper();
	}

	public abstract void initHelper();

	public abstract boolean isSandboxed();

	public abstract boolean isConstrainedToSandbox();

	public String getRootPath() {
		return rootPath;
	}

	public String getDocumentsPath() {
		return documentsPath;
	}
	
	public boolean getUserCanChooseBrowser() {
		return false;
	}
	
	public void initializeWindow(Window w) {
		// stub
	}

	/**
	 * Returns true once browse was attempted, even if it threw an IOException, which is only
	 * printed. It returns false for a malformed URI or when browsing is unsupported.
	 */
	public boolean openURL(String url) {
        if (Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();

			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
                    desktop.browse(new URI(url));
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (URISyntaxException e1) {
                    System.err.println("Invalid URI: " + url);
                    return false;
                }
                return true;
            }
        }
		return false;
	}
	
	public void runPostInitializationTasks() {
		// stub
	}
	
	/** picks the helper for the operating system and calls init on it */
	public static PlatformHelper initPlatformHelper(Main mainApp) {
		PlatformHelper helper = null;

		try {
			String os = System.getProperty("os.name", "");

			// Matches an os.name of "Mac OS X" through the second prefix; any OS other than Mac or
			// Windows leaves helper null.
			if (os.startsWith("MacOS") || os.startsWith("Mac OS")) {
				try {
					// loaded dynamically so a failure here doesn't stop the class from loading
					Class c = Class.forName("com.pelnovia.apps.md.controller.platforms.MacHelper2");
					// A helper class that fails to load or construct is swallowed silently, so
					// helper stays null and the DefaultHelper fallback below applies.
					helper = (PlatformHelper) c.newInstance();
				} catch (Throwable t) {
					// ignore
				}
			} else if (os.startsWith("Win")) {
				try {
					// loaded dynamically so a failure here doesn't stop the class from loading
					Class c = Class.forName("com.pelnovia.apps.md.controller.platforms.WinHelper");
					helper = (PlatformHelper) c.newInstance();
				} catch (Throwable t) {
					// ignore
				}
			}
		} catch (Throwable t) {
			System.err.println("Error loading platform-specific code: " + t);
			helper = new DefaultHelper();
		}

		if (helper == null)
			helper = new DefaultHelper();

		try {
			// A failing init is only logged; the helper is still returned, possibly without its
			// initHelper setup having completed.
			helper.init(mainApp);
		} catch (Throwable t) {
			System.err.println("Error initializing platform-specific code: " + t);
			t.printStackTrace(System.err);
		}

		return helper;
	}

    /**
     * Prefers revealing the file in the system file manager. Otherwise it opens the directory
     * itself, or the parent of a plain file. With no Desktop support at all, it shows the path in
     * a read-only field so the user can copy it.
     */
    public void openDirectory(File dir) {
	    if (java.awt.Desktop.isDesktopSupported()) {
            final java.awt.Desktop desktop = java.awt.Desktop.getDesktop();

            if (desktop.isSupported(java.awt.Desktop.Action.BROWSE_FILE_DIR)) {
                desktop.browseFileDirectory(dir);
            } else if (desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
                try {
                    if (dir.isDirectory()) {
                        desktop.open(dir);
                    } else {
                        desktop.open(dir.getParentFile());
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            JTextField field = new JTextField(dir.getAbsolutePath());
            field.setEditable(false);
            field.setBorder(null);
            JOptionPane.showMessageDialog(null, field);
        }
    }

	protected static String rootPath = "";
	protected static String documentsPath = "";
	protected static String migrationDocumentsPath = "";			// Transitory path -- used to help migrate old data to new locations

	static {
		String userHome = System.getProperty("user.home");
		rootPath = userHome + File.separator + ".pelnovia";
		migrationDocumentsPath = rootPath + File.separator + "Data";
		documentsPath = rootPath + File.separator + "Documents";
	}

    public void handleDraggedOrDoubleClickedFile( File f ) {
        fileImporter.importFile(f);
    }

    public void handleDraggedOrDoubleClickedFiles( List<File> files ) {
        fileImporter.importFiles(files);
    }

    private FileImporter fileImporter = new FileImporter();
    /**
     * The pending list is guarded by this object's monitor and filled from any thread. Each add
     * schedules run on the event thread, and one run drains the whole list, so runs scheduled
     * after it find the list empty and return early.
     */
    private class FileImporter implements Runnable {
        ArrayList<File> filesToImport = new ArrayList<File>();

        public void importFiles( List<File> files ) {
            synchronized(this) {
                filesToImport.addAll(files);
            }
            SwingUtilities.invokeLater(this);
        }

        public void importFile( File f ) {
            synchronized(this) {
                filesToImport.add(f);
            }
            SwingUtilities.invokeLater(this);
        }

        public void run() {
            ArrayList<File> files = new ArrayList<File>();
            synchronized (this) {
                files.addAll(filesToImport);
                filesToImport.clear();
                if (files.size()<=0) return;
            }

            // Before the app is initialized, files are queued on mainApp by absolute path instead
            // of going straight to the UI.
            if (mainApp.isInitialized()) {
                mainApp.getUI().importFiles(files);
            } else {
                for (File f:files) {
                    mainApp.queueFile(f.getAbsolutePath());
                }
            }
        }
    }
}

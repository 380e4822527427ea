package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.extensions.AddModuleWizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A HomePage View that displays Pelnovia version and extension update information
 */
public class VersionView
implements HomePageView
{
	/**
	 * This is the identifier returned by getID for this home page view.
	 */
	public static final String ID = "internal.versions";

	/** The app object for accessing resources, sending commands, etc */
	private PelnoviaGUI mdGUI;
	
	/** The visible component */
	private VersionPanel view = null;

    private static final String MD_UPDATE_URL = "https://vendor.example/app/md/updater/current_build.dct";

	/** Create a new VersionView */
	public VersionView(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
	}
	
	@Override
	public String getID() {
		return ID;
	}
	
	public String toString() {
		return mdGUI.getStr("home_versions");
	}

	/** Get the JComponent panel that will be displayed on the Home Page */
	@Override
	public JComponent getGUIView(AccountBook book) {
		// This unsynchronized check is the fast path. The synchronized block creates the panel at
		// most once per activation.
		if (view != null) {
			return view;
		}
		synchronized(this) {
			if (view == null) {
				view = new VersionPanel();
			}
			return view;
		}
	}

	/**
	 * This method will be called to notify this view whether is is being actively
	 * displayed on the Home Page or not.  This way, the view can empty itself if
	 * no longer being viewed.
	 */
	@Override
	public void setActive(boolean active) {
		if (!active) {
			// The panel is dropped when the view becomes inactive, so the next getGUIView call
			// builds a fresh one.
			view = null;
		}
	}
	
	/**
	 * This method will be called to notify this view that its data needs to be
	 * refreshed to reflect current state.
	 */
	@Override
	public void refresh() {
		if (view != null) {
			view.preferencesUpdated();
		}
	}
	
	/**
	 * This method will be called to notify this view when a new file is being 
	 * loaded.  The view can react to this, such as clearing its data.
	 */
	@Override
	public synchronized void reset() {
		setActive(false);
		view = null;
	}

	/* ======================================================================== */
	

	
	private class VersionPanel
	extends JPanel
	implements JLinkListener, ModuleListener {
		        /** Link targets for updating and checking version information */
        private static final String UPDATE_LINK = "ul", CHECK_LINK = "cl";
        
        /** Has the thread been started and completed */
        private boolean hasDownloaded = false;
        
        private final JLinkLabel checkLink;
        private final JPanel extPanel;
        private  final JPanel versionPanel;
        private List<ModuleMetaData> extData;
        private boolean hasUpdaterExt = false;
        private ModuleMetaData updaterMetaInfo=null;

		VersionPanel() {
			setOpaque(false);

			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);

			extPanel = new JPanel(gridbag);
			extPanel.setOpaque(false);
			versionPanel = new JPanel(gridbag);
			versionPanel.setOpaque(false);

			// create the link for getting version information
            this.checkLink = new JLinkLabel(mdGUI.strings().check_versions_ext, CHECK_LINK, SwingConstants.LEFT);
            versionPanel.add(this.checkLink, GridC.getc(0, 0).wx(1f).west().insets(2,0,2,2));
            add(versionPanel, GridC.getc(0, 0).wx(1f).fillx());
			
			// add the layout panel that contains extension information
			add(extPanel, GridC.getc(0, 1).wx(1f).fillx());
			
			// add a little space at the bottom
			this.add(Box.createVerticalStrut(2), GridC.getc(0, 2).wy(1));
			
			// set the preferences
			this.preferencesUpdated();
			
            // set listeners
			this.checkLink.addLinkListener(this);
			mdGUI.getMain().addModuleListener(this);

			// set the border
			setBorder(PelnoviaLAF.homePageInsetBorder);
		}

		void preferencesUpdated()
		{
			// The text is re-read from the string table so that a change of language shows up on
			// refresh.
			this.checkLink.setText(mdGUI.strings().check_versions_ext);
		}

		/**
		 * When the list of loaded modules changes, rebuild the extension list if
		 * the version information has already been downloaded
		 */
		@Override
		public void moduleListUpdated() {
			// Before the first successful download there is no catalog data, so module changes are
			// ignored until then.
			if (this.hasDownloaded) {
				this.buildExtPanel();
			}
		}
        
        // =================================================================

		private boolean downloading = false;
        private void downloadVersionInfo() {
            boolean newBuild;
            // Only one download runs at a time. A second call returns at once while the flag is
            // set, and the finally block clears the flag on success and on error.
            synchronized(this) {
                if (downloading) return;
                downloading = true;
                newBuild = false;
            }
            try {
                mdGUI.setStatus(mdGUI.strings().dling_versions, 0.0);
                StreamTable extensionInfoTable = new StreamTable();
                StreamTable mdInfoTable = new StreamTable();

                URL url;
                url = new URL(Main.DEBUG?
                        "https://vendor.example/app/md.debug/extensions.dct"
                                :
                        "https://vendor.example/app/md/extensions.dct");

                // read in the extensions.dct file
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    extensionInfoTable.readFrom(in);
                }
                StreamVector moduleList = (StreamVector) extensionInfoTable.get("feature_modules");

                // extract them all into meta data, sorting through them along the way
                List<ModuleMetaData> metaList = new ArrayList<ModuleMetaData>();
                FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules();
                for(int i=0;i<installedModules.length;i++) {
                    if("updater".equals(installedModules[i].getIDStr())) {
                        // This flag is only ever set to true here. It decides whether an upgrade
                        // goes through the installed updater or first downloads it.
                        hasUpdaterExt = true;
                    }
                }
                for (Object modObject : moduleList) {
                    // Catalog entries that are not StreamTables are skipped silently.
                    if (modObject instanceof StreamTable moduleInfo) {
                        ModuleMetaData metaData = new ModuleMetaData(moduleInfo);
                        if("updater".equals(metaData.getModuleID())) {
                            // The updater's catalog entry is kept so it can be fetched when the
                            // updater is not installed.
                            updaterMetaInfo = metaData;
                        }
                        metaList.add(metaData);
                    }
                }
                // The extension list is replaced only after the whole catalog has been parsed.
                this.extData = metaList;
                // read in the current_build.dct file
                url = new URL(MD_UPDATE_URL);

                // read in the mdInfo data file
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    mdInfoTable.readFrom(in);
                }
                // A missing "current_build" key gives 0, which never counts as newer. For example,
                // 1500 against a running build of 1490 is newer.
                int currentBuild = mdInfoTable.getInt("current_build", 0);
                newBuild = currentBuild > mdGUI.getMain().getBuild();
                mdGUI.setStatus("", 0);
                hasDownloaded = true;
            } catch (Exception e) {
                mdGUI.setStatus(mdGUI.getStr("error") + ": " + e, 0.0);
                // On error the panels are not rebuilt, so they keep whatever they showed before.
                return;
            }
            finally {
                downloading = false;
            }

            // finished downloading and extracting the information
            // now prepare version and ext panels
            final boolean foundNewBuild = newBuild;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
            buildVersionPanel(foundNewBuild);
            buildExtPanel();
            Container container = VersionPanel.this;
            // Every ancestor is validated, not only the parent, so the home page re-lays out after
            // the child panels change.
            while (container != null) {
                container = container.getParent();
                if (container != null) {
                    container.validate();
                }
            }

            repaint();
                }
            });

		}
        
        private void buildExtPanel()
        {

            // Rows are rebuilt from scratch on each call, so repeated calls do not duplicate
            // labels.
            this.extPanel.removeAll();

            FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules();
            List<String> suppressedIDs = mdGUI.getMain().getSuppressedExtensionIDs();
            boolean addedSome = false;
            // if we have versions, then continue
            if ((this.extData != null) && (!this.extData.isEmpty()))
            {
                // rows 0 and 1 are reserved for the header
                int y = 2;

                // add extension data
                boolean newbuildornew=true;
                for (ModuleMetaData metaData : this.extData) {
                    // An extension is listed only if the running build lies within its minimum and maximum
                    // supported builds, its minimum is at least 1000, and its ID is not in the
                    // suppressed list.
                    if (mdGUI.getMain().getBuild() >= metaData.getMinimumSupportedBuild() &&
                            mdGUI.getMain().getBuild() <= metaData.getMaximumSupportedBuild() &&
                            metaData.getMinimumSupportedBuild()>=1000 &&
                            !suppressedIDs.contains(metaData.getModuleID())) {

                        newbuildornew = true;
                        for(int j=0;j<installedModules.length;j++) {
                            // A catalog entry is dropped if any loaded module with the same ID
                            // already has a build at or above the catalog build. Entries that are
                            // not installed, or installed at an older build, stay listed.
                            if(installedModules[j].getIDStr().equals(metaData.getModuleID()) && installedModules[j].getBuild()>=metaData.getBuild()) {
                                newbuildornew = false;
                            }
                        }
                        if(!newbuildornew) continue;

                        // add link for download
                        JLinkLabel extLabel = new JLinkLabel(metaData.getModuleName(), metaData, SwingConstants.LEFT);
                        this.extPanel.add(extLabel, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, false, false, GridBagConstraints.WEST, 2, 2, 2, 2));
                        this.extPanel.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, false, false));
                        extLabel.addLinkListener(this);
                        addedSome = true;
                    }
                }

            }

            // Rows 0 and 1 are filled only when at least one extension was listed. Otherwise the
            // panel stays empty and shows no header.
            if(addedSome) {
            this.extPanel.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, false, false));
            this.extPanel.add(new JLabel(mdGUI.getStr("newextavail"), SwingConstants.LEFT),
                    AwtUtil.getConstraints(0, 1, 1, 0, 2, 1, true, false, 2, 0, 2, 2));
            }

            // now validate the container so this takes effect
            Container container = this;
            while (container != null) {
                container = container.getParent();
                if (container != null) {
                    container.validate();
                }
            }
        }

        /**
         * build the version panel given whether we have an update or not
         * @param newBuild whether we have an update or not
         */
        private void buildVersionPanel(boolean newBuild) {
            this.versionPanel.removeAll();

            // the rest depends on whether we found a new build, or are already up to date
            if (newBuild) {

            // construct the label and link
                JLabel announceLabel = new JLabel(mdGUI.getStr("new_version") + "  ", SwingConstants.LEFT);
                JLinkLabel updateLink = new JLinkLabel(mdGUI.getStr("click2update"), UPDATE_LINK, SwingConstants.LEFT);
            // add them
                this.versionPanel.add(announceLabel, AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, false, false));
                this.versionPanel.add(updateLink, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, false));
                updateLink.addLinkListener(this);
            } else {
                // inform them they are up to date..
                this.versionPanel.add(new JLabel(mdGUI.getStr("have_most_recent_version")),  AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, false));
            }
            // now validate the container so this takes effect
            Container container = this;
            while (container != null) {
                container = container.getParent();
                if (container != null) {
                    container.validate();
                }
            }
       }

       // attempt to upgrade to the next Pelnovia version using the Updater extension
        private void upgradePelnovia() {
            // first step is to make sure that the updater is loaded!
            if(hasUpdaterExt) {
                // The installed updater is asked to perform the update through an internal URL. If
                // the updater is not installed and no catalog entry for it is known, nothing
                // happens.
                mdGUI.getMain().showURL("pelnovia:fmodule:updater:update");
            }
            else {
                // the updater isn't around.  let's go get it
                if(updaterMetaInfo!=null) {
                    goGetExtension(updaterMetaInfo);
                }
            }
        }
        
        // attempt to download and install the extension specified in the Meta data
        private void goGetExtension(ModuleMetaData metaData) {
            File tempFile = null;
            try {
                String statusStr = mdGUI.getStr("dling_module");
                mdGUI.setStatus(statusStr, .01);

                // create the url
                URL url = new URL(metaData.getModuleDownloadURL());

                // fabricate the temp file name with a ".tmp" extension
                String filename = url.getFile();
                // This builds the temp name from the last path segment, cut at its first dot. For
                // example, "/ext/foo.bar.mxt" becomes "foo" and then "foo.tmp".
                int separator = filename.lastIndexOf('/');
                if (separator >= 0) {
                    filename = filename.substring(separator + 1);
                }
                separator = filename.indexOf('.');
                if (separator >= 0) {
                    filename = filename.substring(0, separator);
                }
                tempFile = new File(Common.getTemporaryDirectory(), filename + ".tmp");

                // download the file
                URLConnection uc = url.openConnection();
                try (FileOutputStream out = new FileOutputStream(tempFile);
                     InputStream in = uc.getInputStream()) {
                int length = uc.getContentLength();
                int n = 0, r = 0;
                byte buf[] = new byte[1024];
                // The loop stops once the bytes read reach the Content-Length, or at end of
                // stream. For example, a length of 4096 read in full 1024-byte chunks reports
                // progress of 0.25, 0.5, 0.75 and then 1.0.
                while ((length < 0 || n < length) && (r = in.read(buf, 0, buf.length)) >= 0) {
                    out.write(buf, 0, r);
                    n += r;

                    mdGUI.setStatus(statusStr, length > 0 ? n / (float) length : .01);
                }
                try {
                    // flush buffers to disk in case computer crashes
                    out.getFD().sync();
                } catch (Exception exc) {
                }
                out.close();
                // try to close the input stream so that we don't leave that dangling
                try {
                    in.close();
                } catch (Exception e) {
                }
                }
            } catch (Throwable t) {
                if (Main.DEBUG) {
                    System.err.println("Got error: " + t);
                    t.printStackTrace(System.err);
                }

                mdGUI.setStatus(mdGUI.getStr("error") + ": " + t, 0f);
                // On any failure the file reference is cleared, so the wizard below receives null
                // instead of a partly written file.
                tempFile = null;
            }

            try {
                AddModuleWizard addModuleWizard = new AddModuleWizard(AwtUtil.getFrame(this), mdGUI, metaData, tempFile);
                mdGUI.setStatus("", 0.0);
                addModuleWizard.doIt();
            } catch (Exception e) {
                mdGUI.showErrorMessage(e);
            }

            // now we rebuild the ext panel in case the download failed
            buildExtPanel();
        }

        // =================================================================
        // JLinkListener methods
		
		@Override
        public void linkActivated(Object target, InputEvent anEvent) {
            // An identity comparison works here because the check and update links were created
            // with these same String constants as their targets.
            if (target == CHECK_LINK) {
				if (downloading) return;
				Thread t = new Thread(
					new Runnable() {
						public void run() {
							VersionPanel.this.downloadVersionInfo();
						}
					}
				);
				t.setPriority(Thread.MIN_PRIORITY);
				// Daemon threads do not keep the JVM alive at exit.
				t.setDaemon(true);
				t.start();
            }
            else if (target == UPDATE_LINK) {
                upgradePelnovia();
            }
            else if (target instanceof ModuleMetaData) {
				// Each click on an extension link starts its own download thread. Unlike the check
				// link, nothing here blocks repeated clicks.
				Thread t = new Thread(this.new ExtensionGetter((ModuleMetaData)target));
				t.setPriority(Thread.MIN_PRIORITY);
				t.setDaemon(true);
				t.start();
			}
		}
		
		/** 
		 * = = = = = = = = = = = = = = = = = = = = = = = = = 
		 * Runnable class for actual extension download
		 * = = = = = = = = = = = = = = = = = = = = = = = = = 
		 */
		private class ExtensionGetter
		implements Runnable
		{
			private ModuleMetaData metaData;
			
			ExtensionGetter(ModuleMetaData metaData) {
				this.metaData = metaData;
			}

			public void run() {
				VersionPanel.this.goGetExtension(metaData);
			}
		}
        
	}
}

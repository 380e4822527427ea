package com.pelnovia.apps.md.view.gui.updater;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// This class allows Pelnovia to check for updates.

public class Updater 
{
  /**
   * How should the user's preferences be set for the updater at startup?
   */
  public static enum UpdateOption
  {
    UNKNOWN,    // used when we'd like to know what the user would like to do.  Never save this value as a preference
    DONT_CHECK,
    STABLE,
    PREVIEWS;

    @Override
    public String toString() 
    {
      MDStrings strings = MDStrings.getSingleton();
      switch(this)
      {
        case DONT_CHECK:
          return strings.update_dont_check;
        case STABLE:
          return strings.stable_releases;
        case PREVIEWS:
          return strings.preview_releases;
        // UNKNOWN is never offered in the startup dialog, so it gets no label.
        default:
          return "";
      }
    }

    /**
     * Loads the user's updater preference
     */
    public static UpdateOption optionFromPreferences(UserPreferences prefs)
    {
      // A blank or missing setting means the user has never chosen. UNKNOWN makes
      // performStartupCheck ask again.
      String settingVal = prefs.getSetting("updater.check_version_at_startup");
      if (StringUtils.isBlank(settingVal)) return UpdateOption.UNKNOWN;
      boolean checkForUpdates = prefs.getBoolSetting("updater.check_version_at_startup", true);
      if (!checkForUpdates) return UpdateOption.DONT_CHECK;

      // Any track other than "preview", including a missing one, is treated as stable.
      String updateTrack = prefs.getSetting("updater.version_to_track", VERSION_PREF_STABLE);
      return (updateTrack.equals(VERSION_PREF_PREVIEW) ? UpdateOption.PREVIEWS : UpdateOption.STABLE);
    }

    /**
     * Saves the option to the user's preferences
     */
    public void saveToPreferences(UserPreferences prefs)
    {
      switch(this)
      {
        case DONT_CHECK:
          prefs.setSetting("updater.check_version_at_startup", false);
          break;
        case STABLE:
          prefs.setSetting("updater.check_version_at_startup", true);
          prefs.setSetting("updater.version_to_track", VERSION_PREF_STABLE);
          break;
        case PREVIEWS:
          prefs.setSetting("updater.check_version_at_startup", true);
          prefs.setSetting("updater.version_to_track", VERSION_PREF_PREVIEW);
          break;
        // Clearing only the startup flag makes optionFromPreferences return UNKNOWN, so the user
        // is asked on the next start. The stored track is left as it was.
        case UNKNOWN: // resets the setting all the way
          prefs.setSetting("updater.check_version_at_startup", (String)null);
          break;
      }
    }
  }


  final PelnoviaGUI mdGUI;
  public final int currentBuild;
  private UpdateNotificationWindow updateWindow = null;
  
  static final String VERSION_PREF_STABLE = "stable";
  static final String VERSION_PREF_PREVIEW = "preview";
  
  /**
   * Each info file is paired with the signature file of the same track. Mixing tracks makes
   * verification fail.
   */
  private static final String STABLE_INFO_URL =
    "https://updates.example/app/md/updater/stable.dct";
  private static final String STABLE_SIG_URL =
    "https://updates.example/app/md/updater/stable.sig";
  private static final String PREVIEW_INFO_URL =
    "https://updates.example/app/md/updater/preview.dct";
  private static final String PREVIEW_SIG_URL =
    "https://updates.example/app/md/updater/preview.sig";

  public Updater(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.currentBuild = mdGUI.getMain().getBuild();
  }

  /**
   * A call made every time Pelnovia starts. This method will return without
   * blocking while the process executes in the background.
   * <ul>
   * <li>Displays the <i>Check for Updates</i> dialog if the user hasn't
   * made their preference explicit</li>
   * <li>If the user has opted to check for updates on startup, kicks off the
   * update checker to retrieve the version info</li>
   * </ul>
   */
  public void performStartupCheck() {
    UserPreferences prefs = mdGUI.getPreferences();
    UpdateOption updateOption = UpdateOption.optionFromPreferences(prefs);

    if(updateOption == UpdateOption.UNKNOWN)
    {
      // Ask the user about update checking
      MDStrings strings = MDStrings.getSingleton();
      Object answer = JOptionPane.showInputDialog(
              null, 
              strings.check_for_updates_q+"\n",
              strings.check_for_updates, 
              JOptionPane.WARNING_MESSAGE,
              mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"),
              new UpdateOption[]{UpdateOption.DONT_CHECK, UpdateOption.STABLE, UpdateOption.PREVIEWS},
              UpdateOption.STABLE);
      // A cancelled dialog saves nothing, so the question is asked again on the next startup.
      if (answer==null || !(answer instanceof UpdateOption))
        return;
      updateOption = (UpdateOption) answer;

      // Log the user's preference
      updateOption.saveToPreferences(prefs);
      // A failed save is only logged. The choice still applies for this session through the
      // in-memory preferences.
      try
      {
        mdGUI.getMain().savePreferences();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    switch(updateOption)
    {
      case DONT_CHECK:
        break;
      case STABLE:
      case PREVIEWS:
        checkInfoAsynchronously(updateOption, true);
        break;
      case UNKNOWN:
    }
  }
  
  void checkInfoAsynchronously(UpdateOption updateOption, boolean isBackgroundCheck) 
  {
      // The daemon thread does not keep the JVM alive if the app quits mid-download. Minimum
      // priority keeps it behind startup work.
      Thread t = new Thread(new VersionInfoDownloader(updateOption, isBackgroundCheck));
      t.setPriority(Thread.MIN_PRIORITY);
      t.setDaemon(true);
      t.start();
  }
  
  public void checkForUpdatesNow() {
      UpdateOption updateOption = UpdateOption.optionFromPreferences(mdGUI.getPreferences());
      // A manual check runs even when startup checks are off or undecided, using the stable track
      // unless previews were chosen.
      checkInfoAsynchronously(updateOption == UpdateOption.PREVIEWS ? UpdateOption.PREVIEWS : UpdateOption.STABLE, false);
  }
  
  /**
   * Synchronized so only one window is ever created. An existing window is reused and brought
   * forward, and versionStatus is used only when the window is first created.
   */
  private synchronized void showUpdater(CurrentVersionStatus versionStatus) {
      // Now that we've retrieved the version info, display the updater
      // window to the user
      if (updateWindow == null) {
          updateWindow = new UpdateNotificationWindow(this, versionStatus);
          updateWindow.setVisible(true);
      }
      else {
          updateWindow.setVisible(true);
          updateWindow.toFront();
          updateWindow.requestFocus();
      }
  }

  private class VersionInfoDownloader implements Runnable {
      private final boolean isBackgroundCheck; // if this is true, we postpone execution for a few seconds to give the rest of the startup time to finish
      private final UpdateOption updateOption;
      
      VersionInfoDownloader(UpdateOption updateOption, boolean isBackgroundCheck) {
          this.isBackgroundCheck = isBackgroundCheck;
          this.updateOption = updateOption;
      }

      public void run() {
          if(this.isBackgroundCheck) {
              try {
                  // An interrupted delay is only logged, and the check continues at once.
                  Thread.sleep(5000);
              } catch(final Throwable t) {
                  System.err.println("version info retriever delay was interrupted with error: " + t);
              }
          }

          final boolean getPreviews = (this.updateOption == UpdateOption.PREVIEWS);
          final String infoURL = getPreviews ? PREVIEW_INFO_URL : STABLE_INFO_URL;
          final String sigURL = getPreviews ? PREVIEW_SIG_URL : STABLE_SIG_URL;

          final StreamTable info = new StreamTable();
          VersionInfo versionInfo = null;
          try {
            // Download the latest version info file
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            InputStream infoIn = new URL(infoURL).openStream();
            try {
              int r;
              while ((r = infoIn.read(buf)) >= 0)
                bout.write(buf, 0, r);
            } finally {
              infoIn.close();
            }

            // Ensure the signature on this version info file is valid
            // before using the file in any way.
            byte[] encodedInfo = bout.toByteArray();
            // The raw bytes are kept because the signature covers exactly the downloaded bytes.
            // Nothing built from the parsed table is used until verification passes.
            info.readFrom(new ByteArrayInputStream(encodedInfo));

            InputStream sigIn = new URL(sigURL).openStream();
            StreamTable sigInfo = new StreamTable();
            try {
              sigInfo.readFrom(sigIn);
            } finally {
              sigIn.close();
            }

            // key_version picks which bundled public key checks this signature, and it defaults to
            // "0".
            String keyID = sigInfo.getStr("key_version", "0");
            String keyResource = "/com/pelnovia/apps/md/etc/pubkeys/"+keyID+".dict";
            PublicKey pubKey = KeyUtil.getPublicKey(keyResource);
            // A missing signature decodes from "", so verification cannot pass.
            byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
            Signature sig = KeyUtil.getSignatureForKey(pubKey);
            sig.initVerify(pubKey);
            sig.update(encodedInfo);

            if (!sig.verify(signatureBytes))
              throw new SecurityException("Signature verification failed for updated info");

            System.err.println("Update info received with successful signature verification");
            versionInfo = new VersionInfo(info);

          } catch (final Throwable t) {
              // An error has occurred. Either the server is down or there is
              // some other problem.
              System.err.println("Error checking for updates: " + t);
              // Any failure, including a bad signature or no network, is only logged. Nothing is
              // shown to the user, even for a manual check.
              t.printStackTrace(System.err);
              return;
          }

          // Swing UI must be touched on the event thread, so the display step is queued there.
          SwingUtilities.invokeLater(new UpdaterDisplay(new CurrentVersionStatus(Updater.this, mdGUI.getMain().getBuild(), versionInfo), isBackgroundCheck));
      }
      
      /**
       * Shows the retrieved version status to the user on the event thread.
       */
      private class UpdaterDisplay implements Runnable { 
          private CurrentVersionStatus info;
          private boolean isBackgroundCheck;
          
          UpdaterDisplay(CurrentVersionStatus info, boolean isBackgroundCheck) {
              this.info = info;
              this.isBackgroundCheck = isBackgroundCheck;
          }

          public void run() {
              // The version info download succeeded.
              if(info.needsAppUpdate()) {
                  UserPreferences prefs = mdGUI.getPreferences();
                  // The build is compared with the suppression setting, which defaults to 0, and a
                  // manual check always shows the window. For example, with suppress_until_after
                  // 1200, a background check finding build 1200 only updates the status bar, while
                  // build 1201 opens the window.
                  if (info.getAvailableVersion().getLatestBuild() > prefs.getIntSetting("updater.suppress_until_after", 0) || !isBackgroundCheck) {
                    showUpdater(info);
                  } else {
                    String updateMsg = info.replaceVersionStrings(mdGUI.strings().update_available_msg);
                    mdGUI.setStatus(updateMsg, 0);
                  }
              } else {
                  System.err.println("Version info retrieved; we are up to date!");
                  if(!isBackgroundCheck) { // if user clicked the update check now button, we'll tell him there is nothing to do
                      showUpdater(info);
                  }
              }
          }
      }
  }
}

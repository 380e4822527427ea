/*
 * Decides, from stored preferences or a one-time prompt, whether to look for newer builds and on
 * which release track, and also lets the user ask for a check on demand. Both paths go through
 * checkInfoAsynchronously, which runs VersionInfoDownloader on a low-priority daemon thread. That
 * thread downloads a version table and a separate signature table, checks the signature with a
 * bundled public key chosen by the signature's key_version, and builds a VersionInfo. The result
 * goes back to the Swing event thread through UpdaterDisplay, which shows the one shared
 * UpdateNotificationWindow or just posts a status message. UpdateOption maps the user's choice to
 * two preference keys and back.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.PublicKey;
import java.security.Signature;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Check for updates.
 */
public class Updater {
    /**
     * Values stored under updater.version_to_track; any stored value other than the preview one is
     * read back as STABLE.
     */
    static final String VERSION_PREF_PREVIEW = "preview";
    static final String VERSION_PREF_STABLE = "stable";

    /**
     * Created on the first showUpdater call and reused afterwards, so repeated checks raise the
     * same window instead of opening new ones.
     */
    private UpdateNotificationWindow updateWindow = null;

    final PelnoviaGUI mdGUI;
    /**
     * Build number of the running app, read once when the updater is constructed.
     */
    public final int currentBuild;

    //----- Where we check for latest version info...
    private static final String STABLE_INFO_URL   = "https://zaltaria.com/app/md/updater/stable.dct";
    /**
     * Each info URL pairs with the sig URL of the same track; the downloader verifies the sig
     * file's signature against the exact bytes of the matching info file.
     */
    private static final String STABLE_SIG_URL    = "https://zaltaria.com/app/md/updater/stable.sig";
    private static final String PREVIEW_INFO_URL  = "https://zaltaria.com/app/md/updater/preview.dct";
    private static final String PREVIEW_SIG_URL   = "https://zaltaria.com/app/md/updater/preview.sig";
    
    //UserPreferences. Careful editing this list!
    public enum UpdateOption {
        /**
         * Means the startup-check setting is absent or blank, so the user has not yet been asked;
         * it is never offered as a choice.
         */
        UNKNOWN,
        DONT_CHECK,
        STABLE,
        PREVIEWS;
        
        @Override
        public String toString() {
            // These labels are what the startup choice dialog shows; UNKNOWN gets an empty label
            // because it is not among the offered options.
            MDStrings strings = MDStrings.getSingleton();
            switch(this) {
                case DONT_CHECK:
                    return strings.update_dont_check;
                case PREVIEWS:
                    return strings.preview_releases;
                case STABLE:
                    return strings.stable_releases;
                default:
                    return "";
            }
        }
        
        /**
         * Looks at user preferences to see what option was chosen here.
         */
        public static UpdateOption optionFromPreferences(UserPreferences prefs) {
            // Presence is tested on the raw string first, because getBoolSetting with a default of
            // true could not tell "never set" from "set to true".
            String settingVal = prefs.getSetting("updater.check_version_at_startup");
            if (StringUtils.isBlank(settingVal)) {
                return UNKNOWN;
            }
            //
            boolean checkForUpdates = prefs.getBoolSetting("updater.check_version_at_startup", true);
            if (!checkForUpdates) {
                return DONT_CHECK;
            }
            //
            String updateTrack = prefs.getSetting("updater.version_to_track", VERSION_PREF_STABLE);
            // Only an exact match on the preview value selects PREVIEWS; a missing track setting
            // falls back to the stable default.
            return (updateTrack.equals(VERSION_PREF_PREVIEW)) ? PREVIEWS : STABLE;
        }
        
        /**
         * Actually writes the preference value to the UserPreferences
         */
        public void saveToPreferences(UserPreferences prefs) {
            switch (this) {
                case UNKNOWN:
                    // Null is written here so that a later read finds the setting blank and
                    // optionFromPreferences returns UNKNOWN, which brings the prompt back.
                    prefs.setSetting("updater.check_version_at_startup", (String)null);
                    break;
                case DONT_CHECK:
                    // DONT_CHECK leaves any stored track untouched, so turning checks back on
                    // later restores the earlier track.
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
            }
        }
    }
    
    public Updater(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        this.currentBuild = mdGUI.getMain().getBuild();
    }

    /**
     * Checks for updates on startup, if the preferences say we should.
     */
    public void performStartupCheck() {
        UserPreferences prefs = mdGUI.getPreferences();
        UpdateOption updateOption = UpdateOption.optionFromPreferences(prefs);
        // The prompt appears only while the setting is unset; once a choice is stored, later
        // startups use it without asking.
        if (updateOption == UpdateOption.UNKNOWN) {
            MDStrings strings = MDStrings.getSingleton();
            // showInputDialog returns the picked element of the options array, or null if the
            // dialog is cancelled; STABLE starts out selected.
            Object answer = JOptionPane.showInputDialog(
                    null,
                    (strings.check_for_updates_q + "\n"),
                    strings.check_for_updates,
                    JOptionPane.WARNING_MESSAGE,
                    mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"), // use Pelnovia as the icon
                    new UpdateOption[]{UpdateOption.DONT_CHECK, UpdateOption.STABLE, UpdateOption.PREVIEWS},                                   // the choices offered
                    UpdateOption.STABLE);   //default choice
            // On cancel nothing is saved, so the same prompt comes back at the next startup and no
            // check runs now.
            if (answer == null || (answer instanceof UpdateOption)==false) {
                // they canceled, so don't do anything
                return;
            }
            updateOption = (UpdateOption)answer;
            // if they clicked one of the buttons, store the appropriate preference
            updateOption.saveToPreferences(prefs);
            // flush the prefs to disk, in case we have just written one of their options
            try {
                // A failed save is only printed; the check below still runs with the option chosen
                // in this session.
                mdGUI.getMain().savePreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // if they chose not to check, then don't ...
        switch (updateOption) {
            case UNKNOWN:
            case DONT_CHECK:
                return;
            case STABLE:
            case PREVIEWS:
                // true marks a background check: the downloader waits first, and UpdaterDisplay
                // stays quiet when the app is current or the build is suppressed.
                checkInfoAsynchronously(updateOption, true);
                break;
        }
    }

    /**
     * Start up the updater.
     */
    void checkInfoAsynchronously(UpdateOption updateOption, boolean isBackgroundCheck) {
        // Daemon so a slow or hung download never keeps the JVM from exiting; minimum priority
        // keeps it from competing with the UI.
        Thread t = new Thread(new VersionInfoDownloader(updateOption, isBackgroundCheck));
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Checks for updates right away, at the user's request.
     */
    public void checkForUpdatesNow() {
        // when the user requests it, we don't care what their preference was set to
        UpdateOption updateOption = UpdateOption.optionFromPreferences(mdGUI.getPreferences());
        // A manual check treats DONT_CHECK and UNKNOWN as stable. false skips the startup delay
        // and makes the window appear even when already up to date.
        checkInfoAsynchronously(
                (updateOption==UpdateOption.PREVIEWS)?UpdateOption.PREVIEWS : UpdateOption.STABLE,
                false);
    }

    private class VersionInfoDownloader implements Runnable {
        private final boolean isBackgroundCheck;
        private final UpdateOption updateOption;

        VersionInfoDownloader(UpdateOption updateOption, boolean isBackgroundCheck) {
            this.isBackgroundCheck = isBackgroundCheck;
            this.updateOption = updateOption;
        }

        public void run() {
            if (isBackgroundCheck) {
                try {
                    // The delay applies only to startup checks. If the sleep is interrupted, the
                    // error is printed and the check goes ahead at once.
                    Thread.sleep(5000); // wait 5 seconds
                } catch (Throwable t) {
                    System.err.println("version info retriever delay was interrupted with error: " + t);
                }
            }

            boolean getPreviews = updateOption == UpdateOption.PREVIEWS;
            String  infoURL = (getPreviews ? PREVIEW_INFO_URL : STABLE_INFO_URL);
            String  sigURL  = (getPreviews ? PREVIEW_SIG_URL  : STABLE_SIG_URL);
            //
            StreamTable info = new StreamTable();
            VersionInfo versionInfo = null;
            //
            final HttpClient client = HttpClient.newHttpClient();
            try {
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(infoURL))
                    .header("User-Agent", "Pelnovia 2027 (5513)")
                    .build();
                // The body is kept as raw bytes because the signature is checked over these exact
                // bytes, not over the parsed table.
                HttpResponse<byte []> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
                // A non-200 reply ends the check with only a log line, with no dialog even when
                // the user asked for the check.
                if (response.statusCode() != 200) {
                    AppDebug.ALL.log("Unable to check for updates: " + response.statusCode());
                    return;
                }
                //
                byte[] encodedInfo = response.body();
                info.readFrom(new ByteArrayInputStream(encodedInfo));
                StreamTable sigInfo = new StreamTable();
                // The signature table is fetched with a separate URL.openStream connection, not
                // through the HttpClient used above.
                try (InputStream sigIn = new URL(sigURL).openStream()) {
                    sigInfo.readFrom(sigIn);
                }
                //
                String keyID = sigInfo.getStr("key_version", "0");
                String keyResource = "/com/pelnovia/apps/md/etc/pubkeys/" + keyID + ".dict";
                //
                PublicKey pubKey = KeyUtil.getPublicKey(keyResource);
                byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
                //
                Signature sig = KeyUtil.getSignatureForKey(pubKey);
                sig.initVerify(pubKey);
                sig.update(encodedInfo);
                // A failed verification is thrown so it ends in the same catch as network and
                // parse errors: printed to stderr, with no UI shown.
                if (!sig.verify(signatureBytes)) {
                    throw new SecurityException("Signature verification failed for updated info");
                }
                //
                AppDebug.ALL.log("Update info received with successful signature verification");
                // VersionInfo is built only after the signature has verified, so the display step
                // never sees unverified data.
                versionInfo = new VersionInfo(info);
            } catch (Throwable t) {
                System.err.println("Error checking for updates: " + t);
                t.printStackTrace(System.err);
                return;
            }

            // The result is posted to the event thread because UpdaterDisplay changes Swing
            // components and reads preferences.
            SwingUtilities.invokeLater(new UpdaterDisplay(new CurrentVersionStatus(Updater.this, mdGUI.getMain().getBuild(), versionInfo), isBackgroundCheck));
        }

        private class UpdaterDisplay implements Runnable {
            private CurrentVersionStatus info;
            private boolean isBackgroundCheck;

            UpdaterDisplay(CurrentVersionStatus info, boolean isBackgroundCheck) {
                this.info = info;
                this.isBackgroundCheck = isBackgroundCheck;
            }

            public void run() {
                if (info.needsAppUpdate()) {
                    UserPreferences prefs = mdGUI.getPreferences();
                    // A background check stays quiet for builds at or below
                    // updater.suppress_until_after: with the setting at 1200, a latest build of
                    // 1200 only updates the status bar, while 1201 opens the window. Manual checks
                    // ignore suppression.
                    if (info.getAvailableVersion().getLatestBuild() <= prefs.getIntSetting("updater.suppress_until_after", 0) && isBackgroundCheck) {
                        // they don't want to hear about this one, if we're doing a background check
                        String updateMsg = info.replaceVersionStrings(mdGUI.strings().update_available_msg);
                        mdGUI.setStatus(updateMsg, 0);
                    } else {
                        // show the dialog
                        showUpdater(info);
                    }
                } else {
                    AppDebug.ALL.log("Version info retrieved; we are up to date!");
                    // An up-to-date result is shown only for a manual check; a background check
                    // just logs it.
                    if (!isBackgroundCheck) {
                        showUpdater(info);
                    }
                }
            }
        }
    }

    /**
     * synchronized guards the check-then-create of updateWindow; callers reach it through
     * UpdaterDisplay on the event thread.
     */
    private synchronized void showUpdater(CurrentVersionStatus versionStatus) {
        if (updateWindow==null) {
            this.updateWindow = new UpdateNotificationWindow(this, versionStatus);
            this.updateWindow.setVisible(true);
        } else {
            updateWindow.setVisible(true);
            updateWindow.toFront();
            updateWindow.requestFocus();
        }
    }
}

/*
 * Holds the installation info file together with the application's shared Gson instance, and
 * refuses a null file at construction.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.install;

import com.google.gson.Gson;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;

import java.io.File;

public class InstallationInfoFileHelper {

    private final Gson jsonMapper = ForesightGson.GSON;
    private final File installationInfoFile;

    public InstallationInfoFileHelper(File installationInfoFile) {
        // Fails fast here, so code using the helper never has to handle a missing file reference.
        NullArgumentException.throwIfNull(installationInfoFile, "installationInfoFile");
        this.installationInfoFile = installationInfoFile;
    }

}

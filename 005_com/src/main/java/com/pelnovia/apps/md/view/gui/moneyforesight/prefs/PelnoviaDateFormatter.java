/*
 * Formats dates for display in the user's short date format, which it reads from the application's
 * preferences on every call. Both java.util.Date and LocalDate are accepted, and a LocalDate is
 * first turned into DateUtil's int form.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.prefs;

import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.LocalDate;
import java.util.Date;

public final class PelnoviaDateFormatter {

    private final FeatureModuleContext featureModuleContext;

    /**
     * The context must actually be a Main, because getShortDateFormatter casts it. Any other
     * implementation fails with ClassCastException on the first format call.
     */
    public PelnoviaDateFormatter(FeatureModuleContext featureModuleContext) {
        NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
        this.featureModuleContext = featureModuleContext;
    }

    public String format(Date date) {
        return getShortDateFormatter().format(date);
    }

    public String format(LocalDate localDate) {
        final int dateInt = DateUtil.getDateInt(localDate);
        return getShortDateFormatter().format(dateInt);
    }

    /**
     * Reads the preference every time rather than caching it, so a change to the date format
     * preference shows up on the next format call.
     */
    public CustomDateFormat getShortDateFormatter() {
        return ((Main) featureModuleContext).getPreferences().getShortDateFormatter();
    }

}

/*
 * Formats graph axis values as rates with the user's decimal character. The character is cached at
 * construction and refreshed by preferencesUpdated, and the type argument is ignored.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;
import com.pelnovia.util.StringUtils;

public class RateGraphLabeler
    implements ValueLabeler {

    private char dec;
    private PelnoviaGUI mdGUI;

    public RateGraphLabeler(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        preferencesUpdated ();
    }

    public String getLabelForValue (double value, int type) {
        return StringUtils.formatRate(value, dec);
    }

    public void preferencesUpdated () {
        dec = mdGUI.getMain().getPreferences().getDecimalChar();
    }
}

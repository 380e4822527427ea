/*
 * Supplies the built-in color scheme: the constructor keeps the map from
 * MDColors.getDefaultColorMap, and lookups and getColorMap read that same map.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.Map;

public class DefaultTheme extends Theme {
    
    private Map<String, Color>          defaultColors;

    public DefaultTheme() {
    	super("default");
        defaultColors = MDColors.getDefaultColorMap();
    }

    @Override
    public Color getColorForString(String colorID) {
        return defaultColors.get(colorID);
    }

    /**
     * Nothing to add, since applyTheme loads the default colors before calling this.
     */
    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
    
    }

    @Override
    public Map<String, Color> getColorMap() {
        return defaultColors;
    }
}

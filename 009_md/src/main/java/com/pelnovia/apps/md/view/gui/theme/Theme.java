package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class to represent a theme, and implement the code to actually apply that theme.
 */
public abstract class Theme {
    
    /**
     * Matches the ID that DefaultTheme passes to the constructor, and the first entry in
     * getAllThemes.
     */
    public static final String  DEFAULT_THEME_ID = "default";
    
    /** All the available themes */
    private static List<Theme> ALL_THEMES = new ArrayList<Theme>();
    
    /**
     * An object representing the default theme
     */
    public static final Theme DEFAULT_THEME = new DefaultTheme();

	protected static final String[] DEFAULT_FONT_NAMES = new String[] { "Helvetica Neue", "Helvetica", Font.DIALOG };
	protected static final String[] WIN_FONT_NAMES = { Font.DIALOG};
	protected static final String[] REGULAR_FONT_NAMES = new String[] { "Helvetica Regular", "Arial", Font.SANS_SERIF};
	protected static final String[] WIN_REGULAR_FONT_NAMES = { Font.SANS_SERIF};
	protected static final String[] MONO_FONT_NAMES = new String[] { null, "Gill Sans", "Courier", Font.MONOSPACED };
	
	/**
	 * The file where we load and store the custom theme
	 */
	public static File customThemeFile;

	/**
	 * The identifier of the theme
	 */
	private String themeID;
	
	/**
	 * The name of the theme, as it will be displayed in the UI
	 */
	private String themeName;
    
    
    protected Theme(String themeID) {
    	super();
    	if(themeID == null) {
    		throw new NullPointerException();
    	}
    	// The ID doubles as the display name until updateThemeNames replaces it.
    	this.themeID = themeID;
    	this.themeName = themeID;
    }
    
    /**
     * Load the default theme
     */
    protected final void applyDefaultTheme() {
    	MDColors.getSingleton().loadDefaultColors();
    }
    
    /**
     * This class returns an object representing a custom theme
     */
    public GenericTheme copyIntoCustomTheme() {
        // With no URL the copy starts empty and is filled only from this theme's colors.
        GenericTheme newTheme = new GenericTheme("custom", null);
        // Only read here, so it does not matter whether the subclass returns its own map or a
        // copy.
        Map<String, Color> colorMap = getColorMap();
    	for(String colorID : colorMap.keySet()) {
    		newTheme.setColorForString(colorID, colorMap.get(colorID));
    	}
    	return newTheme;
    }
    
    /**
     * First apply the default colors, then apply this theme's own changes.
     */
    public final void applyTheme(PelnoviaGUI mdGUI) {
    	// Order matters. Defaults go first, so a theme only lists the colors it changes and every
    	// omitted color keeps its default. Listeners are notified once, after both steps.
    	applyDefaultTheme();
    	applyCustomTheme(mdGUI);
        MDColors.getSingleton().colorsWereUpdated();
    }
    
    /**
     * Apply the special theme attribute changes
     */
    protected abstract void applyCustomTheme(PelnoviaGUI mdGUI);

    /**
     * Look up the theme display names based on a UI string
     */
	public static void updateThemeNames(PelnoviaGUI mdGUI) {
    	for(Theme theme : getAllThemes()) {
    		// UI strings are keyed by "theme_name_" plus the ID, for example
    		// "theme_name_solarized_dark".
    		theme.themeName = mdGUI.getStr("theme_name_" + theme.themeID);
    	}
	}
    
    public String toString() {
        return this.themeName;
    }

	public String getThemeID() {
		return themeID;
	}
    
    // ===================================
    // Methods to get the theme's attributes
    
    abstract public Map<String, Color> getColorMap();
    
    abstract public Color getColorForString(String colorID);


    
    // ===================================
    // Methods to manage theme objects

    static public GenericTheme customTheme = null;
    
    /**
     * Return the list of the available themes
     */
    public static List<Theme> getAllThemes() {
    	// Fills the list on the first call. The lock keeps two concurrent first callers from
    	// adding every theme twice. The returned list is not guarded, so callers must not modify
    	// it.
    	synchronized(ALL_THEMES) {
    		if(ALL_THEMES.size() <= 0) {
    			ALL_THEMES.add(DEFAULT_THEME);
    			ALL_THEMES.add(new GenericTheme("high_contrast", Theme.class.getResource("/themes/high_contrast.properties")));
    			ALL_THEMES.add(new GenericTheme("classic", Theme.class.getResource("/themes/classic.properties")));
    			ALL_THEMES.add(new GenericTheme("solarized_light", Theme.class.getResource("/themes/solarized_light.properties")));
    			ALL_THEMES.add(new GenericTheme("solarized_dark", Theme.class.getResource("/themes/solarized_dark.properties")));
    			try {
	    			// The custom theme file need not exist. If it is missing, the load logs an
	    			// error and the custom theme starts empty.
	    			customThemeFile = new File(Common.getRootDirectory(), "custom_theme.properties");
	    			ALL_THEMES.add(customTheme = new GenericTheme("custom", customThemeFile.toURI().toURL()));
    			} catch (MalformedURLException mue) {
    				System.err.println("Error loading custom theme: " + mue);
    			}
    		}
    	}
    	return ALL_THEMES;
    }
    
    public static Theme themeForID(PelnoviaGUI mdGUI, final String themeID) {
    	for(Theme theme : getAllThemes()) {
    		// A null ID matches the first theme in the list, which is DEFAULT_THEME.
    		if(themeID == null || themeID.equals(theme.getThemeID())) {
    			return theme;
    		}
    	}
    	// Unknown IDs fall back to the default theme.
    	return DEFAULT_THEME;
    }
}

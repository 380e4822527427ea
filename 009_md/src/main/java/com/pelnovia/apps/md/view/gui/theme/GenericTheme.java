/*
 * Loads a theme's colors from a properties resource, keeping only entries named "color.<id>" whose
 * values Color.decode accepts, and lets callers edit, apply or save them. The constructor reads
 * the URL at once through reloadProperties; a null URL yields an empty theme that
 * setColorForString fills later. applyCustomTheme pushes each stored color by reflection into the
 * same-named Color field of the shared MDColors instance. writeThemeToFile writes the map back in
 * the same "color." format, so a saved file can be reloaded.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A custom theme, implemented using a properties file
 */
public class GenericTheme extends Theme {
    
    /**
     * Properties.load adds to or overwrites existing keys, so a key dropped from the source stays
     * here across reloads of the same instance.
     */
    private Properties  themeProperties;
    /**
     * Colors keyed by ID without the "color." prefix; each reload replaces the whole map, so
     * earlier setColorForString edits are lost.
     */
    private Map<String, Color>  colors = new HashMap<String, Color>();
    private File        propertiesFile;
    private URL         themeURL;
    
    public GenericTheme(final String themeID, final URL themeURL) {
        super(themeID);
		themeProperties = new Properties();
        this.themeURL = themeURL;
		reloadProperties();
    }
    
    public void reloadProperties() {
        if(themeURL != null) {
            try {
                // A failed read is only logged; the colors are still rebuilt from whatever
                // properties were loaded before.
                themeProperties.load(themeURL.openStream());
            } catch (IOException ioe) {
                System.err.println("error loading properties for theme " + this + " from URL: " + themeURL + " error: " + ioe);
            }
        }
    	colors.clear();
        colors = extractColorsFromProperties(themeProperties);
    }
    
    public Map<String, Color> getColorMap() {
        // Returns a copy, so changes made by callers do not reach this theme's colors.
        return new HashMap<String, Color>(colors);
    }
    
    public Color getColorForString(final String colorID) {
    	return colors.get(colorID);
    }
    
    public void setColorForString(final String colorID, final Color color) {
    	// A null color removes the ID, so later lookups for it return null.
    	if(color != null) {
    		this.colors.put(colorID, color);
    	} else {
    		this.colors.remove(colorID);
    	}
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
        applyThemeFromMap(this.colors);
    	mdGUI.getColors();
    }
    
    /**
     * Helper function to parse a string describing a color, and return the associated color
     * object, or null if the color could not be parsed.
     */
    private static Color colorValueFromString(String colorString) {
        if(StringUtils.isBlank(colorString)) {
            return null;
        }
        try {
            // Color.decode takes forms such as "#1a2b3c", "0x1a2b3c" or plain decimal; for example
            // "0xff0000" gives pure red.
            return Color.decode(colorString.trim());
        } catch (NumberFormatException nfe) {
            System.err.println("Invalid color specification: '" + colorString + "': " + nfe);
            return null;
        }
    }
    
    /**
     * Collects the colors from all properties whose names start with "color.", keyed by the rest of the name
     */
    private Map<String, Color> extractColorsFromProperties(Properties properties) {
    	HashMap<String, Color> colors = new HashMap<String, Color>();
        for(String name : properties.stringPropertyNames()) {
            if(!name.startsWith("color.")) {
                continue;
            }
            Color color = colorValueFromString(properties.getProperty(name, null));
            // Drop the six-character "color." prefix, so "color.registerBG1" is stored as
            // "registerBG1"; an unparsable value is skipped rather than stored.
            name = name.substring(6);
            if(color != null) {
            	colors.put(name, color);
            }
        }
        return colors;
    }

    /**
     * Given a map of color attribute mappings, assign the color to each field in the MDColors object
     */
    public void applyThemeFromMap(Map<String, Color> colors) {
    	MDColors mdColors = MDColors.getSingleton();
        for(String name : colors.keySet()) {
    		Field field;
            try {
                // getDeclaredField finds only fields declared in MDColors itself; an unknown name
                // is logged and skipped, and the loop goes on.
                field = MDColors.class.getDeclaredField(name);
                // Accepts fields typed Color or a supertype of it, such as Object.
                if(field.getType().isAssignableFrom(Color.class)) {
                    field.set(mdColors, colors.get(name));
                } else {
                	System.err.println("Theme " + this + " tried to set non-color field '" + name + "' to a color");
                }
            } catch (NoSuchFieldException e) {
            	System.err.println("Theme NoSuchField: " + name);
            } catch (Exception e) {
            	System.err.println("Error loading theme on field name: " + name);
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the colors from this theme to the given file
     */
    public void writeThemeToFile(File themeFile) throws IOException {
        Properties colorProperties = new Properties();
    	for(String colorID : colors.keySet()) {
    		Color c = colors.get(colorID);
    		// Writes each color as six hex digits that Color.decode reads back; alpha is dropped,
    		// so (255,0,0) becomes "0xff0000".
    		colorProperties.setProperty("color." + colorID, String.format("0x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
    	}
    	Writer writer = null;
    	try	{
            writer = new OutputStreamWriter(new FileOutputStream(themeFile), "UTF8");
    		colorProperties.store(writer, "Custom Colors");
    	} catch(IOException e) {
    		System.err.println();
    	} finally {
    		if(writer != null) {
    			// The writer is closed even when storing fails; an error from close itself
    			// propagates as the declared IOException.
    			writer.close();
    		}
    	}
    }
}

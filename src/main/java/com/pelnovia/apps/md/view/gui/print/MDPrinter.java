package com.pelnovia.apps.md.view.gui.print;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Font;
import java.awt.Frame;

/**
 * This class encapsulates the creation of a PrintJob in the Pelnovia details.
 * In addition, this class contains the interface definition for the actual
 * printing.
 */
public abstract class MDPrinter {

    protected PelnoviaGUI mdGUI;
    protected UserPreferences prefs;
    
    protected Font defaultFont = null;
    
    protected double pageHeight = 0.0;
    protected double pageWidth = 0.0;

    protected MDPrinter() {
    }
    
    public Font getDefaultFont() {
      return defaultFont;
    }

    public abstract boolean print(MDPrintable printable, Frame f);
    
    /**
     * Gets the print API to use.  1 if the old API is to be used, 2 for the
     * later API.
     */
    public static final int getPrintAPI(UserPreferences prefs) {
      // Always 2, so createPrinter always tries MDPrinter2 first; prefs is not consulted.
      return 2;
    }
    
    /**
     * Creates and returns a printer based on the current API level
     */
    public static final MDPrinter createPrinter(PelnoviaGUI mdGUI) {
      try {
        String printerName =  
          "com.pelnovia.apps.md.view.gui.print.MDPrinter1";
        if (getPrintAPI(mdGUI.getPreferences())==2) {
          printerName = "com.pelnovia.apps.md.view.gui.print.MDPrinter2";
        }
        // Loaded by name through reflection; any failure here, in newInstance or in setOptions,
        // falls back to a directly built MDPrinter1.
        Class printerClass = Class.forName(printerName);
        MDPrinter printer = (MDPrinter) printerClass.newInstance();
        printer.setOptions(mdGUI);
        return printer;      
      } catch(Throwable t) {
        t.printStackTrace(System.err);
        // The fallback also runs setOptions, so a failure there is not caught again and leaves
        // this method.
        MDPrinter printer = new MDPrinter1();
        printer.setOptions(mdGUI);
        return printer;      
      }
    }
    
    /**
     * Sets the default options for this printer
     */
    final void setOptions(PelnoviaGUI mdGUI) {
      this.mdGUI = mdGUI;
      prefs = mdGUI.getMain().getPreferences();
      // The font defaults to plain SansSerif at 10 points when no preference is stored.
      String fontName = prefs.getSetting("print.font_name", "SansSerif");
      int fontSize = prefs.getIntSetting("print.font_size", 10);
      defaultFont = new Font(fontName, Font.PLAIN, fontSize);
    }
    
}

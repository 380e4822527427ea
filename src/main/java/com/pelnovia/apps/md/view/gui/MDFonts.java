/*
 * Resolves the Swing fonts the application uses, keeps them in one shared instance from
 * getSingleton, and publishes them into the UIManager defaults. The constructor reads the
 * look-and-feel label font as the base size and picks per-platform lists of candidate family
 * names. It then registers a bundled font and calls updateFonts. updateFonts puts user-preferred
 * families ahead of those lists, builds each role font from the system size plus the preferred
 * increment, refreshes the cached metrics and writes the results into UIManager. It can be called
 * again after preferences change, and the per-key base sizes it keeps stop increments from
 * stacking.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.Platform;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class MDFonts {

  /**
   * Candidate family names, tried in order by buildFont; they are built with List.of, so they are
   * immutable and updateFonts copies them before prepending preference names.
   */
  private List<String> FONT_NAMES;
  private List<String> MONO_FONT_NAMES;
  private List<String> PRINT_FONT_NAMES;
  private List<String> CODE_FONT_NAMES;

  public Font defaultSystemFont;                  // Don't modify this
  /**
   * Metrics of the untouched system font, taken from a throwaway JLabel in the constructor.
   */
  public FontMetrics defaultSystemMetrics;
  
  /**
   * Role fonts at the plain system size with no preference names or increment, fixed once in the
   * constructor; the unsuffixed fields below are rebuilt on each updateFonts call.
   */
  public Font defaultTextDefault;
  public Font monoDefault;
  public Font printDefault;
  public Font codeDefault;
  
  public Font header;
  public FontMetrics headerMetrics;
  public Font defaultText;
  public FontMetrics defaultMetrics;
  public Font calendarTitle;
  public Font mono;
  public FontMetrics monoMetrics;
  public Font print;
  public Font code;
  public Font register;
  public FontMetrics registerMetrics;
  public Font reportTitle;
  public FontMetrics reportTitleMetrics;
  public Font detailTitle;
  public FontMetrics detailTitleMetrics;
  public Font reportHeader;

  /**
   * Maps a UIManager key to the base size first used for it, so each later call adds the increment
   * to that base rather than to an already enlarged size.
   */
  private Hashtable<String, Integer> origFontSizeTable = new Hashtable<String, Integer>();

  private static volatile MDFonts singleton = null;
  private static Object singletonLock = new Object();

  /**
   * Double-checked locking: the volatile field makes a fully built instance visible to threads
   * that skip the lock, and the second check inside the lock stops two threads that both saw null
   * from each constructing one.
   */
  public static MDFonts getSingleton() {
    // avoid locking when singleton already initialized
    if (singleton != null) { return singleton; }

    synchronized(singletonLock) {
      if (singleton != null) { return singleton; }
      return singleton = new MDFonts();
    }
  }

    public MDFonts() {
        final JLabel c = new JLabel(" ");

        // Must be set before any buildFont call, because buildFont falls back to it when no name
        // yields a font.
        this.defaultSystemFont = UIManager.getFont("Label.font");
        this.defaultSystemMetrics = c.getFontMetrics(defaultSystemFont);

        this.FONT_NAMES = List.of("Dialog");
        this.MONO_FONT_NAMES = List.of("Monospaced");
        this.CODE_FONT_NAMES = List.of("Hack", "Monospaced" );
        this.PRINT_FONT_NAMES = List.of("Helvetica", "Dialog");

        // Platform lists replace the generic ones; on Windows only the monospaced list changes,
        // and elsewhere all four lists stay as set above.
        if(Platform.isMac()) {
            FONT_NAMES = List.of("SF Pro Display", "SF Display", "Helvetica Neue", "Helvetica", "Lucida Grande", "Dialog");
            MONO_FONT_NAMES = List.of("Gill Sans", "Menlo", "Monaco", "Monospaced");
        } else if(Platform.isWindows()) {
            MONO_FONT_NAMES = List.of("Calibri", "Monospaced");
        }

        // Register bundled Hack Regular font
        registerBundledFont("fonts/Hack-Regular.ttf");

        defaultTextDefault = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, 0);
        monoDefault = buildFont(defaultSystemFont.getSize2D(), MONO_FONT_NAMES, 0);
        printDefault = buildFont(defaultSystemFont.getSize2D(), PRINT_FONT_NAMES, 0);
        codeDefault = buildFont(defaultSystemFont.getSize2D(), CODE_FONT_NAMES, 0);
        updateFonts();
    }

    /**
     * Loads a TrueType resource from the class path and registers it with the local graphics
     * environment so its family can be requested by name. Any failure, including a missing
     * resource, is caught and logged and yields null; the constructor ignores the returned family
     * name.
     */
    private String registerBundledFont(String fontResourcePath) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(fontResourcePath)) {

            //create the font to use
            Font customNumericFont = Font.createFont(Font.TRUETYPE_FONT, is);

            //register the font
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(customNumericFont);
            return customNumericFont ==null ? null : customNumericFont.getFamily();
        } catch (Exception e) {
            System.err.println("Unable to load bundled font: " + e);
            if (Main.DEBUG) {e.printStackTrace(System.err);}
        }
        return null;
    }

    private void loadAndRegisterFonts(String fontPath, List<String> fontNames)
    {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(fontPath)) {
            // Bail if no font...
            if (is == null) {
                System.err.println("Unable to find bundled font resource: " + fontPath);
                return;
            }
            // Get the font
            Font f = Font.createFont(Font.TRUETYPE_FONT, is);
            // Register it
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(f);
            // Add font names to the list.
            if(null != fontNames) fontNames.add( 0, f.getFontName() );
        } catch (Exception e) {
            System.err.println("Unable to find bundled font resource: " + fontPath);
        }
    }

    /**
     * Tries each name in order, skipping nulls, by decoding "name-size" with the size rounded; the
     * first name that decodes to a non-null font is used. A non-zero increment then derives a
     * float size of defaultSize plus the increment: with defaultSize 13.0 and increment 2,
     * "Dialog-13" becomes a 15.0-point font. An empty or all-null list returns defaultSystemFont.
     */
    private Font buildFont(final float defaultSize, final List<String> fontNames, final int sizeIncrement) {
        // set our interface display font
        Font f = null;
        for (String name : fontNames) {
            if (null == name) { continue; }
            final String fontDescriptor =  name + "-" + Math.round(defaultSize);
            f = Font.decode(fontDescriptor);
            if (Main.DEBUG) { System.err.println("loaded font " + f + " from descriptor: " + fontDescriptor); }
            if (null != f && 0 != sizeIncrement) {
                Font sizedFont = f.deriveFont(defaultSize + sizeIncrement);
                if (null != sizedFont) { f = sizedFont; }
            }
            if(null != f) { break; }
        }
        if (null == f) {
            f = defaultSystemFont;
        }
        return f;
    }

  /**
   * Lets updateFonts log the candidate and resolved fonts only on its first call.
   */
  private boolean printedInitialization = false; // kludge log reduction

  /** this can be called to update all fonts after the preference is changed */
  public void updateFonts() {

      /** reset the cache time so that the metrics are regenerated for the new fonts */
      metricsLastUpdate = 0;

    final int sizeIncrement;
    // Copies are needed because the base lists come from List.of and cannot take add; copying on
    // each call also keeps earlier preference names from piling up in the base lists.
    final List<String> mainNames = new ArrayList<>(FONT_NAMES);
    final List<String> monoNames = new ArrayList<>(MONO_FONT_NAMES);
    final List<String> codeNames = new ArrayList<>(CODE_FONT_NAMES);

    // When Main.mainObj is null no preferences are read and the increment is 0.
    final Main m = Main.mainObj;
    if (null != m) {
      UserPreferences prefs = m.getPreferences();
      String mainFontName = prefs.getSetting("main_font", null);
      // Each preferred family goes to index 0, so buildFont tries it before the platform
      // candidates.
      if (null != mainFontName) { mainNames.add(0, mainFontName); }
      String monoFontName = prefs.getSetting("mono_font", null);
      if (null != monoFontName) { monoNames.add(0, monoFontName); }
      String codeFontName = prefs.getSetting("code_font", null);
      if (null != codeFontName) { codeNames.add(0, codeFontName); }
      sizeIncrement = prefs.getIntSetting("gui.font_increment", 0);
    } else {
      sizeIncrement = 0;
    }
    boolean printInitialization = !printedInitialization; // kludge log reduction
    printedInitialization = true;
    if (printInitialization) {
      System.err.println("Initializing fonts:");
      System.err.println("  default: "+List.of(mainNames));
      System.err.println("  monospaced: "+List.of(monoNames));
      System.err.println("  coding: "+List.of(codeNames));
    }

    // Role sizes are offsets from the system size: with a 13-point system font and increment 1,
    // header is 16, register and calendarTitle 13, reportHeader 12 and detailTitle 16. print and
    // reportTitle use fixed sizes of 12 and 32 points and ignore the increment.
    defaultText = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement);
    mono = buildFont(defaultSystemFont.getSize2D(), monoNames, sizeIncrement);
    code = buildFont(defaultSystemFont.getSize2D(), codeNames, sizeIncrement);
    print = buildFont(12, PRINT_FONT_NAMES, 0);
    header = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement + 2);
    register = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 1);
    reportTitle = buildFont(32, mainNames, 0);
    // Reuses the family name resolved for reportTitle at the system size plus 10; this font is
    // only published as PrintedTitle.font.
    final Font printedTitle = buildFont(defaultSystemFont.getSize2D() + 10, List.of(reportTitle.getName()), 0);
    calendarTitle = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 1);
    reportHeader = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 2);
    detailTitle = buildFont(defaultSystemFont.getSize2D() + 2, mainNames, sizeIncrement);

    // the fonts have changed - update the metrics
    updateMetricsIfNecessary(null);

    if (printInitialization) {
      System.err.println("fonts resolved:"
                 + "\n default: " + fontDesc(defaultText)
                 + "\n mono: " + fontDesc(mono)
                 + "\n coding: " + fontDesc(code)
                 + "\n print: " + fontDesc(print)
                 + "\n header: " + fontDesc(header)
                 + "\n register: " + fontDesc(register)
                 + "\n reportTitle: " + fontDesc(reportTitle)
                 + "\n calendarTitle: " + fontDesc(calendarTitle)
                 + "\n reportHeader: " + fontDesc(reportHeader)
                 + "\n detailTitle: " + fontDesc(detailTitle)
                 );
    }

    // register these fonts with the UIManager so they are used as the default
    for (String propName : FONT_PROPERTIES) {
        // Passing the integer system size as the base means a key seen for the first time starts
        // from that size, not from its look-and-feel value.
        updateFontSize(propName, sizeIncrement, defaultSystemFont.getSize(), mainNames);
    }
      // register all the system fonts that use the generic "Font" key with our default and size
      registerDefaultFont(defaultText);

      // Menu keys are sized after registerDefaultFont, so they keep the incremented size; on Mac
      // they are not resized here.
      if(!Platform.isMac()) {
          // Do menu fonts explicitly
          for (String propName : List.of("MenuBar.font", "Menu.font", "MenuItem.font", "MenuItem.acceleratorFont")) {
              updateFontSize(propName, sizeIncrement, defaultSystemFont.getSize(), mainNames);
          }
      }

      registerFont("ReportTitle.font", reportTitle);
      registerFont("PrintedTitle.font", printedTitle);
  }

    /**
     * Replaces every UIManager default whose value is a FontUIResource with the given font. This
     * includes the keys just sized from FONT_PROPERTIES, so those end up with defaultText. Values
     * that are plain Font objects are left alone.
     */
    private void registerDefaultFont(Font font) {
        FontUIResource uiFont = new FontUIResource(font);
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get (key);
            if (value instanceof FontUIResource)
                UIManager.put (key, uiFont);
        }
    }

  /**
   * Formats the name, point size and style number for the log, such as "Dialog:13.0:style0"; null
   * gives "null".
   */
  private static String fontDesc(Font f) {
    if (null==f) { return "null"; }
    return f.getName() + ":" + f.getSize2D() + ":style" + f.getStyle();
  }

  /**
   * Only the name, the style and the integer from getSize are wrapped, so a fractional point size
   * is rounded in the published value.
   */
  private void registerFont(String fontTypeLabel, Font f) {
    UIManager.put(fontTypeLabel, new FontUIResource(f.getName(), f.getStyle(), f.getSize()));
  }

  /**
   * Keys resized on every platform by updateFonts; menu keys are handled separately and not on
   * Mac.
   */
  private static final List<String> FONT_PROPERTIES = List.of(
          "Panel.font", "Button.font", "ToggleButton.font", "RadioButton.font",
          "PopupMenu.font",  "Label.font", "List.font", "ComboBox.font",
          "CheckBox.font", "TextField.font", "PasswordField.font", "TextArea.font",
          "TextPane.font", "EditorPane.font", "ScrollPane.font", "TabbedPane.font",
          "Table.font","TableHeader.font","TitledBorder.font","ToolBar.font",
          "ToolTip.font","Tree.font", "ProgressBar.font", "OptionPane.font",
          "ColorChooser.font", "InternalFrame.titleFont"
          );

  /**
   * Takes the family and style from the current UIManager value, or builds a font from
   * defaultNames if the key holds no Font. It then sets the size to the stored base plus
   * fontIncrement. Example: the system size 13 is stored on the first call, increment 2 gives 15,
   * and a later call with increment 1 gives 14, not 16.
   */
  private void updateFontSize(String fontID, int fontIncrement, int defaultFontSize, List<String> defaultNames) {
    Object obj = UIManager.get(fontID);
    Font f;
    if (obj instanceof Font) {
      f = (Font) obj;
    } else {
      f = buildFont(defaultFontSize, defaultNames, 0);
    }
    Integer origSize = origFontSizeTable.get(fontID);
    // The base recorded is defaultFontSize, not the key's current size.
    if (null == origSize) {
      origSize = defaultFontSize;
      origFontSizeTable.put(fontID, origSize);
    }
    final Font newF = new FontUIResource(f.getName(), f.getStyle(), origSize + fontIncrement);
    registerFont(fontID, newF);
      UIManager.put(fontID, newF);
  }

  /**
   * update the font metrics on demand.  If g is null, then we will get the font metrics from
   * a temporary Component.  If we have a graphics available, then we will get the metrics
   * those rather than making an intermediate component.
   */
  private static long metricsLastUpdate = 0;
  /**
   * Metrics are cached for 60 seconds through the static timestamp, which is checked before the
   * lock is taken. Only the Graphics branch stamps the time, so calls with null recompute every
   * time. updateFonts resets the stamp to 0, so its own call always refreshes.
   */
  public void updateMetricsIfNecessary(Graphics g) {
      if (metricsLastUpdate > System.currentTimeMillis()-60000) { return; }
      synchronized(this) {
          if (null == g) {
              // make a temporary component to get the metrics
              final JLabel comp = new JLabel(" ");
              monoMetrics = comp.getFontMetrics(mono);
              defaultMetrics = comp.getFontMetrics(defaultText);
              headerMetrics = comp.getFontMetrics(header);
              registerMetrics = comp.getFontMetrics(register);
              reportTitleMetrics = comp.getFontMetrics(reportTitle);
              detailTitleMetrics = comp.getFontMetrics(detailTitle);
          } else {
              // we already have a graphics - get the metrics from that
              monoMetrics = g.getFontMetrics(mono);
              defaultMetrics = g.getFontMetrics(defaultText);
              headerMetrics = g.getFontMetrics(header);
              registerMetrics = g.getFontMetrics(register);
              reportTitleMetrics = g.getFontMetrics(reportTitle);
              detailTitleMetrics = g.getFontMetrics(detailTitle);
              metricsLastUpdate = System.currentTimeMillis();
          }
      }
  }
}

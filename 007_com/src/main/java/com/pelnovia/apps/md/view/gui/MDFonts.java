/*
 * Resolves the application's fonts from ordered lists of candidate family names, putting
 * user-preference names first, and writes resized fonts into the Swing UIManager defaults. One
 * shared instance is created on the event dispatch thread. Its constructor picks platform-specific
 * candidate lists, builds fallback defaults, registers a bundled TrueType font and then forces a
 * full update. Each update rebuilds every public font field, refreshes the cached FontMetrics
 * through updateMetricsIfNecessary, and rewrites UIManager font keys from a base size remembered
 * per key, so repeated updates do not stack increments. The metrics expiry time is static and
 * shared by all instances.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.Platform;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * This class maintains the app fonts and their cached font metrics.
 */
public class MDFonts {

  /**
   * Family names in priority order. These are immutable List.of lists, so internalUpdateFonts
   * copies them into ArrayLists before putting preference names at the front.
   */
  private List<String> FONT_NAMES, MONO_FONT_NAMES, PRINT_FONT_NAMES,
      CODE_FONT_NAMES;

  // Font IDs
  public Font defaultSystemFont;
  /**
   * Measured for a sample string with an identity transform, with antialiasing and fractional
   * metrics enabled.
   */
  public LineMetrics defaultSystemMetrics;
  /**
   * Built once in the constructor from the candidate lists alone, at the label font's size,
   * without preferences or increments.
   */
  public Font defaultTextDefault;
  public Font monoDefault;
  public Font printDefault;
  public Font codeDefault;

  /**
   * Rebuilt on every internalUpdateFonts call; the metrics fields beside them are filled by
   * updateMetricsIfNecessary.
   */
  public Font header;
  public FontMetrics headerMetrics;
  public Font defaultText;
  public FontMetrics defaultMetrics;
  public Font mini;
  public Font calendarTitle;
  public Font mono;
  public FontMetrics monoMetrics;
  public Font print;
  public Font code;
  public Font register;
  public FontMetrics registerMetrics;
  public Font reportTitle;
  public FontMetrics reportTitleMetrics;
  /**
   * detailTitle is the last font assigned during an update, so updateFonts(false) treats a
   * non-null value as complete initialization.
   */
  public Font detailTitle;
  public FontMetrics detailTitleMetrics;
  public Font reportHeader;

  /**
   * Maps each UIManager key to the base size stored on its first update (the label font's integer
   * size). Later updates add the current increment to this stored base.
   */
  private Hashtable<String, Integer> origFontSizeTable = new Hashtable<String, Integer>();

  /**
   * volatile so the double-checked locking below never hands out a partly constructed instance to
   * another thread.
   */
  private static volatile MDFonts singleton = null;
  private static Object singletonLock = new Object();

  /** Get the single instance of this class */
  public static MDFonts getSingleton() {
    // Off the dispatch thread with no instance yet, getSingleton runs again on the dispatch thread
    // through invokeAndWait, so construction happens there. If that fails, the instance is built
    // on the calling thread below.
    if (singleton == null && !SwingUtilities.isEventDispatchThread()) {
      // create the instance on the dispatch thread so the lock is never held while waiting on it
      try {
        SwingUtilities.invokeAndWait(MDFonts::getSingleton);
      } catch (InterruptedException | InvocationTargetException e) {
        AppDebug.ALL.log("Unable to create fonts in event dispatch thread: " + e);
      }
    }
    if (singleton == null) {
      synchronized (singletonLock) {
        // avoid multiple initialization from different threads
        if (singleton == null) {
          singleton = new MDFonts();
        }
      }
    }
    // Runs on every access, but with false it returns at once after the first complete update.
    singleton.updateFonts(false);
    return singleton;
  }

  /**
   * Constructor used the first time the getSingleton() method is
   * invoked
   */
  public MDFonts() {
    // start from the look and feel's label font
    defaultSystemFont = UIManager.getFont("Label.font");
    defaultSystemMetrics = defaultSystemFont.getLineMetrics("hello",
        new FontRenderContext(null, true, true));

    FONT_NAMES = List.of("Dialog");
    MONO_FONT_NAMES = List.of("Monospaced");
    CODE_FONT_NAMES = List.of("Hack", "Monospaced");
    PRINT_FONT_NAMES = List.of("Helvetica", "Dialog");

    // Mac replaces both the main and mono lists, and Windows replaces only the mono list. Other
    // platforms keep the lists set above.
    if (Platform.isMac()) {
      FONT_NAMES = List.of("SF Pro Display", "SF Display", "Helvetica Neue",
          "Helvetica", "Lucida Grande", "Dialog"); // MacOS default
      MONO_FONT_NAMES = List.of("Gill Sans", "Menlo", "Monaco", "Monospaced");
    } else if (Platform.isWindows()) {
      MONO_FONT_NAMES = List.of("Calibri", "Monospaced");
    }
    // build some default fonts for use if user hasn't set font prefs yet
    defaultTextDefault = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, +0);
    monoDefault = buildFont(defaultSystemFont.getSize2D(), MONO_FONT_NAMES, +0);
    printDefault = buildFont(defaultSystemFont.getSize2D(), PRINT_FONT_NAMES, +0);
    codeDefault = buildFont(defaultSystemFont.getSize2D(), CODE_FONT_NAMES, +0);

    // Registers the resource's font with the local graphics environment so that later Font.decode
    // calls can find it by name. The returned family is not used.
    registerBundledFont("fonts/Hack-Regular.ttf");
        
    // A forced update so that every public font and metrics field is set before the constructor
    // returns.
    updateFonts(true);
  }

  /** loads the TTF file from the app JAR path and adds it to the registered fonts */
  private String registerBundledFont(String fontResourcePath) {
    // Any failure while reading, creating or registering the font is logged, with a stack trace in
    // debug mode, and the method returns null.
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(fontResourcePath)) {
      Font customNumericFont = Font.createFont(Font.TRUETYPE_FONT, is);
      // Register the font
      GraphicsEnvironment ge = GraphicsEnvironment
          .getLocalGraphicsEnvironment();
      ge.registerFont(customNumericFont);
      return customNumericFont == null ? null : customNumericFont.getFamily();
    } catch (Exception e) {
      AppDebug.ALL.log("Unable to load bundled font: " + e);
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
      return null;
    }
  }

  /** loads the TTF file from the app JAR path and adds it to the registered fonts */
  private void loadAndRegisterFonts(String fontPath, List<String> fontNames) {
    try (InputStream is = getClass().getClassLoader()
        .getResourceAsStream(fontPath)) {
      if (is != null) {
        Font f = Font.createFont(Font.TRUETYPE_FONT, is);
        // Register the font
        GraphicsEnvironment ge = GraphicsEnvironment
            .getLocalGraphicsEnvironment();
        ge.registerFont(f);
        if (fontNames != null)
          fontNames.addFirst(f.getFontName());
      } else {
        AppDebug.ALL.log("Unable to find bundled font resource: " + fontPath);
      }
    } catch (Exception e) {
      AppDebug.ALL.log("Unable to find bundled font resource: " + fontPath);
    }
  }

  // Builds a font from the first non-null name at the default size.
  // A non-zero sizeIncrement is added to the default size.
  private Font buildFont(float defaultSize, List<String> fontNames,
      int sizeIncrement) {
    Font f = null;
    // The loop breaks after the first non-null name, so later entries matter only when the earlier
    // ones are null.
    for (String name : fontNames) {
      if (name == null)
        continue; // skip this one
      // Example: name "Menlo" with defaultSize 13.4 gives the descriptor "Menlo-13".
      String fontDescriptor = name + "-" + Math.round(defaultSize);
      f = Font.decode(fontDescriptor);
      AppDebug.ALL.log("loaded font " + f + " from descriptor: "
          + fontDescriptor, null, null, true);
      // The derived size comes from the unrounded default. For 13.4 with increment +2 the result
      // is 15.4pt, while increment 0 keeps the decoded 13.
      if (sizeIncrement != 0)
        f = f.deriveFont(defaultSize + sizeIncrement);
      break;
    }
    // Reached only when the list is empty or every entry is null.
    if (f == null) {
      f = defaultSystemFont;
    }
    return f;
  }

  /**
   * Ensures the candidate lists and resolved fonts are logged on the first update only.
   */
  private boolean printedInitialization = false;

  /**
   * Treats an empty value and the literal "null", in any case, as unset, so no name is put at the
   * front of a list.
   */
  private static String fixFontValue(String fontPreferenceValue) {
    if (StringUtils.isEmpty(fontPreferenceValue)
        || fontPreferenceValue.equalsIgnoreCase("null")) {
      return null;
    }
    return fontPreferenceValue;
  }

  /**
   * Update the fonts that we are using.
   * 
   * @param forceRefresh
   *          if true, do the update regardless. If false, only update
   *          if the fonts are not yet initialized
   */
  public void updateFonts(boolean forceRefresh) {
    if (!forceRefresh && detailTitle != null) {
      return; // it's already initialized
    }
    // Font work runs on the dispatch thread when possible. If invokeAndWait fails, the update runs
    // on the current thread instead.
    if (SwingUtilities.isEventDispatchThread()) {
      internalUpdateFonts();
    } else {
      AppDebug.ALL
          .log("Font initialisation attempted from non-UI thread. Hopping over to dispatch thread...");
      try {
        SwingUtilities.invokeAndWait(this::internalUpdateFonts);
      } catch (InterruptedException | InvocationTargetException e) {
        AppDebug.ALL
            .log("Unable to initialise fonts in event dispatch thread. Will try on current thread");
        internalUpdateFonts();
      }
    }
  }

  /**
   * Setting metricsExpire to 0 first makes the updateMetricsIfNecessary call below recompute the
   * metrics whatever time is left on the previous cache.
   */
  private void internalUpdateFonts() {
    // make sure metrics are expired
    metricsExpire = 0;

    // --
    // get current preferences
    // --
    int sizeIncrement = 0;
    // Fresh copies on each update keep preference names from piling up in the shared lists across
    // calls.
    List<String> mainNames = new ArrayList<String>(FONT_NAMES);
    List<String> printNames = new ArrayList<String>(FONT_NAMES);
    List<String> monoNames = new ArrayList<String>(MONO_FONT_NAMES);
    List<String> codeNames = new ArrayList<String>(CODE_FONT_NAMES);
    int printFontSize = 0;

    // Without a Main object, only the built-in lists are used, with a zero increment and a zero
    // print size.
    Main m = Main.mainObj;

    // Obtain preferences, and put any custom settings at the top of the list
    if (m != null) {
      UserPreferences prefs = m.getPreferences();

      String mainFontName = fixFontValue(prefs.getSetting("main_font", null));
      if (mainFontName != null)
        mainNames.addFirst(mainFontName);

      String printFontName = fixFontValue(prefs.getSetting("print.font_name", null));
      if (printFontName != null)
        printNames.addFirst(printFontName);
      // With no stored print size, it falls back to the label font's integer size.
      printFontSize = prefs.getIntSetting("print.font_size",
          defaultSystemFont.getSize());

      String monoFontName = fixFontValue(prefs.getSetting("mono_font", null));
      if (monoFontName != null)
        monoNames.addFirst(monoFontName);

      String codeFontName = fixFontValue(prefs.getSetting("code_font", null));
      if (codeFontName != null)
        codeNames.addFirst(codeFontName);

      sizeIncrement = prefs.getIntSetting("gui.font_increment", 0);

    }

    // if first call to this function, print font info to the console
    boolean printInitialization = !printedInitialization;
    // The flag is set before logging, so only the first update ever prints.
    printedInitialization = true;
    if (printInitialization) {
      // print out the names and resolved font info now
      AppDebug.ALL.log("Initializing fonts:");
      AppDebug.ALL.log("  default: " + mainNames);
      AppDebug.ALL.log("  printing: " + printNames);
      AppDebug.ALL.log("  monospaced: " + monoNames);
      AppDebug.ALL.log("  coding: " + codeNames);
    }

    // get our fonts
    defaultText = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement+0);
    // The print font uses its own preference size and ignores the screen increment.
    print = buildFont(printFontSize, printNames, 0);
    mono = buildFont(defaultSystemFont.getSize2D(), monoNames, sizeIncrement+0);
    // Always two points below defaultText, for example 13 becomes 11.
    mini = defaultText.deriveFont(defaultText.getSize2D() - 2);
    code = buildFont(defaultSystemFont.getSize2D(), codeNames, sizeIncrement+0);

    // Example with label size 13 and increment 1: header gets +3 and becomes 16.0, register gets 0
    // and stays at the decoded 13, and reportHeader gets -1 and becomes 12.0. reportTitle is
    // always 32 and ignores the increment.
    header = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement+2);
    register = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 1);
    reportTitle = buildFont(32.0F, mainNames, +0);
    calendarTitle = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 1);
    reportHeader = buildFont(defaultSystemFont.getSize2D(), mainNames, sizeIncrement - 2);
    detailTitle = buildFont(defaultSystemFont.getSize2D() + 2, mainNames, sizeIncrement + 0);
    // A null Graphics makes the metrics come from a Canvas.
    updateMetricsIfNecessary(null);

    // print out resolved font info
    if (printInitialization) {
      AppDebug.ALL.log("fonts resolved:"
          + "\n default: " + fontDesc(defaultText) + "\n mono: "
          + fontDesc(mono) + "\n coding: " + fontDesc(code) + "\n print: "
          + fontDesc(print) + "\n header: " + fontDesc(header)
          + "\n register: " + fontDesc(register) + "\n reportTitle: "
          + fontDesc(reportTitle) + "\n calendarTitle: "
          + fontDesc(calendarTitle) + "\n reportHeader: "
          + fontDesc(reportHeader) + "\n detailTitle: "
          + fontDesc(detailTitle));
    }

    // update all tables
    for (String propName : FONT_PROPERTIES) {
      // Each key is set to its stored base plus the increment. Example: base 13 with increment 2
      // gives 15 on every update, never 17 on the second.
      updateFontSize(propName, sizeIncrement, (int) defaultSystemFont.getSize(), mainNames);
    }

    // walk through the UIManager defaults looking for any other fonts and
    // replace them with ours
    registerDefaultFont(defaultText);
    
    if (!Platform.isMac()) {
      // menu fonts are left alone on Mac
      for (String propName : List.of("MenuBar.font", "Menu.font", "MenuItem.font",
          "MenuItem.acceleratorFont")) {
        updateFontSize(propName, sizeIncrement, (int) defaultSystemFont.getSize(), mainNames);
      }
    }
  }

  private void registerDefaultFont(final Font font) {
    // On 32-bit Intel the blanket replacement is skipped entirely.
    if (Platform.architecture().equals(Platform.Architecture.intel32)) {
      return;
    }
    Enumeration<?> keys = UIManager.getDefaults().keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = UIManager.get(key);
      // Only values that are FontUIResource are replaced, and the new value is wrapped again so it
      // stays marked as a look-and-feel default.
      if (value instanceof FontUIResource)
        UIManager.put(key, new FontUIResource(font));
    }
  }

  private static String fontDesc(Font f) {
    if (f == null)
      return "null";
    // Example output: "Dialog:13.0:style0".
    return f.getName() + ":" + f.getSize2D() + ":style" + f.getStyle();
  }

  private void registerFont(String fontTypeLabel, Font f) {
    // Rebuilt from name, style and integer size, so any fractional size is truncated.
    UIManager.put(fontTypeLabel, new FontUIResource(f.getName(), f.getStyle(),
        f.getSize()));
  }

  private static final List<String> FONT_PROPERTIES = List.of(
    "Panel.font", "Button.font", "ToggleButton.font", "RadioButton.font",
    "PopupMenu.font", "Label.font", "List.font", "ComboBox.font",
    "CheckBox.font", "TextField.font", "PasswordField.font", "TextArea.font",
    "TextPane.font", "EditorPane.font", "ScrollPane.font", "TabbedPane.font",
    "Table.font", "TableHeader.font", "TitledBorder.font", "ToolBar.font",
    "ToolTip.font", "Tree.font", "ProgressBar.font", "OptionPane.font",
    "ColorChooser.font", "InternalFrame.titleFont");

  private void updateFontSize(String fontID, int fontIncrement, int defaultSize, List<String> fontNames) {
    Object obj = UIManager.get(fontID);
    // A key with no Font value gets a font built from fontNames at defaultSize, keeping that
    // font's name and style.
    Font f = (obj instanceof Font ? (Font) obj : buildFont(defaultSize, fontNames, 0));
    Integer origSize = origFontSizeTable.get(fontID);
    if (origSize == null) {
      origSize = defaultSize;
      origFontSizeTable.put(fontID, origSize);
    }
    Font newF = new FontUIResource(f.getName(), f.getStyle(), origSize + fontIncrement);
    registerFont(fontID, newF);
    UIManager.put(fontID, newF);
  }
  

  /**
   * Static, so all instances share one expiry time; 0 means the cache has expired.
   */
  private static long metricsExpire = 0;

  /**
   * Refresh the cached font metrics once they have expired
   */
  public void updateMetricsIfNecessary(Graphics g) {
    // The expiry check happens before taking the lock, and the refresh itself is done while
    // holding it.
    if (metricsExpire > System.currentTimeMillis()) {
      return;
    }
    synchronized (this) {
      // Metrics measured on a Canvas are kept for only 3 seconds. Metrics taken from a real
      // Graphics are kept for 60 seconds.
      if (g == null) {
        Canvas canvas = new Canvas();
        monoMetrics = canvas.getFontMetrics(mono);
        defaultMetrics = canvas.getFontMetrics(defaultText);
        headerMetrics = canvas.getFontMetrics(header);
        registerMetrics = canvas.getFontMetrics(register);
        reportTitleMetrics = canvas.getFontMetrics(reportTitle);
        detailTitleMetrics = canvas.getFontMetrics(detailTitle);
        metricsExpire = System.currentTimeMillis() + 3000;
      } else {
        monoMetrics = g.getFontMetrics(mono);
        defaultMetrics = g.getFontMetrics(defaultText);
        headerMetrics = g.getFontMetrics(header);
        registerMetrics = g.getFontMetrics(register);
        reportTitleMetrics = g.getFontMetrics(reportTitle);
        detailTitleMetrics = g.getFontMetrics(detailTitle);
        metricsExpire = System.currentTimeMillis() + 60000;
      }
    }
  }
}

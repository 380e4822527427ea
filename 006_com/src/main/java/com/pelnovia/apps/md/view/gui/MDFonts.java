package com.pelnovia.apps.md.view.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class MDFonts {
  public Font defaultSystemFont;
  public FontMetrics defaultSystemMetrics;

  public Font header;
  public FontMetrics headerMetrics;

  public Font defaultText;
  public FontMetrics defaultMetrics;

  public Font calendarTitle;

  public Font mono;
  public FontMetrics monoMetrics;

  public Font register;
  public FontMetrics registerMetrics;

  public Font registerMinor;
  public FontMetrics registerMinorMetrics;

  public Font reportTitle;
  public FontMetrics reportTitleMetrics;

  public Font detailTitle;
  public FontMetrics detailTitleMetrics;

  public Font reportHeader;


  private int sizeIncrement = 0;  // global size adjustment; negative makes fonts smaller, positive makes them bigger.

  private Hashtable<String, Integer> origFontSizeTable = new Hashtable<String, Integer>(); // original font sizes if later needed.

  public MDFonts(Component c) {
    defaultSystemFont = c.getFont();
    defaultSystemMetrics = c.getFontMetrics(defaultSystemFont);
    // defaultSystemFont must be set first because every size is derived from it.
    deriveFonts(c, sizeIncrement);
    System.err.println("initialised fonts:\nbase="+defaultText+"; \nnumeric="+mono+"; \nregister="+register+"; \nheader="+header);
  }


  private Font buildFont(float defaultSize, String[] fontNames, int sizeIncrement) {
    // parse out the font name string list down to the most preferred font available, then create it first at
    // the default size then at the actual size taking into account any size adjustments from sizeIncrement.
    Font f = null;
    // Stops at the first name whose family is not Dialog, or at an explicit Dialog entry; if no
    // name matches, f is the last one tried, already falling back to Dialog.
    for (String name : fontNames) {
      f = new Font(name, Font.PLAIN, Math.round(defaultSize));
      // an unavailable font name silently falls back to the Dialog family
      if (!Font.DIALOG.equals(f.getFamily()) || Font.DIALOG.equalsIgnoreCase(name)) break;
    }
    // f is null only when fontNames is empty.
    if (f==null) f=defaultSystemFont;
    // Applies the exact float size; a 13pt system font with sizeIncrement -1 gives 12.
    f = f.deriveFont(defaultSize+sizeIncrement);
    return f;
  }

  private static final String[] DEFAULT_FONT_NAMES = {"Helvetica Neue", "Helvetica", "Segoe UI", Font.DIALOG }; // our general preferences for default font

  private static final String[] MONO_FONT_NAMES = { "Menlo", "Monaco", Font.MONOSPACED };  // in order of highest to lowest preference.


  /**
   * Every font is rebuilt from defaultSystemFont's size, so calling this again with a new
   * increment replaces the old sizes instead of adding to them.
   */
  public void deriveFonts(Component comp, int sizeIncrement) {


    // mono is for numeric fields; degrades to MONOSPACED if the preferred fonts aren't available.

    mono = buildFont(defaultSystemFont.getSize2D(), MONO_FONT_NAMES, sizeIncrement-1);
    monoMetrics = comp.getFontMetrics(mono);

    // default text font; substitutes to Helvetica, then Segoe, then Dialog.
    defaultText = buildFont(defaultSystemFont.getSize2D(), DEFAULT_FONT_NAMES, sizeIncrement);
    defaultMetrics = comp.getFontMetrics(defaultText);

    // header fonts; larger than default.
    header = buildFont(defaultSystemFont.getSize2D(), DEFAULT_FONT_NAMES, sizeIncrement+2);
    headerMetrics = comp.getFontMetrics(header);

    // register fonts; smaller than default, proportional.
    register= buildFont(defaultSystemFont.getSize2D(), new String[] { "Helvetica Regular", "Arial", Font.SANS_SERIF }, sizeIncrement-1);
    registerMetrics = comp.getFontMetrics(register);

    registerMinor= buildFont(defaultSystemFont.getSize2D(), new String[] { "Helvetica Neue", "Arial", Font.SANS_SERIF }, sizeIncrement-1);
    registerMinorMetrics = comp.getFontMetrics(registerMinor);

    // large font for report titles; not affected by the size increment
    reportTitle = buildFont(42, new String[] { "Helvetica", Font.SANS_SERIF}, 0);
    reportTitleMetrics = comp.getFontMetrics(reportTitle);

    // calendar title
    calendarTitle = buildFont(defaultSystemFont.getSize2D(), new String[] { "Helvetica Neue", "Arial", Font.SANS_SERIF }, sizeIncrement-1);

    reportHeader = buildFont(defaultSystemFont.getSize2D(), DEFAULT_FONT_NAMES, sizeIncrement-2);

    // detail view title font
    detailTitle = buildFont(defaultSystemFont.getSize2D()+2, DEFAULT_FONT_NAMES, sizeIncrement);
    detailTitleMetrics = comp.getFontMetrics(detailTitle);


    // single default fonts for a number of elements
    registerFont("Label.font", defaultText);
    registerFont("TextField.font", defaultText);
    registerFont("List.font", defaultText);
    registerFont( "Table.font", defaultText);
    registerFont( "Tree.font", defaultText);

    // 'family' of fonts to increment by sizeIncrement size
    for (String propName: FONT_PROPERTIES) {
      updateFontSize(propName, sizeIncrement, defaultSystemFont.getSize(), DEFAULT_FONT_NAMES);
    }


    // Registered after the loop and not in FONT_PROPERTIES, so it stays at 42 whatever the
    // increment.
    registerFont("ReportTitle.font", reportTitle);

  }

  /** register a font to override the default on a new 'type' of font attribute string value */
  private void registerFont(String fontTypeLabel, Font f) {
    UIManager.put(fontTypeLabel, new FontUIResource(f.getName(), f.getStyle(), f.getSize()));
  }

  /** array of font names which are defined in the property list */
  private static final String[] FONT_PROPERTIES = { "Panel.font", "Button.font", "ToggleButton.font", "RadioButton.font", "PopupMenu.font",
          "Label.font", "List.font", "ComboBox.font", "CheckBox.font", "TextField.font", "PasswordField.font", "TextArea.font",
          "TextPane.font", "EditorPane.font", "ScrollPane.font", "TabbedPane.font", "Table.font", "TableHeader.font",
          "TitledBorder.font", "ToolBar.font", "ToolTip.font", "Tree.font", "ProgressBar.font", "OptionPane.font",
          "ColorChooser.font", "InternalFrame.titleFont" };


  private void updateFontSize(String fontID, int fontIncrement, int defaultSize, String[] fontNames) {
    Object obj = UIManager.get(fontID);
    Font f = obj instanceof Font ? (Font) obj : buildFont(defaultSize, DEFAULT_FONT_NAMES, 0);
    // The first call for a key stores defaultSize as its base, so later calls add the increment to
    // that base rather than to the current size; a base of 13 gives 15 for +2 and then 12 for -1,
    // not 14.
    Integer origSize = origFontSizeTable.get(fontID);
    if (origSize == null) {
      origSize = defaultSize;
      origFontSizeTable.put(fontID, origSize);
    }
    // Name and style come from the current UIManager font; only the size comes from the stored
    // base.
    Font newF = new FontUIResource(f.getName(), f.getStyle(), origSize + fontIncrement);
    registerFont(fontID, newF);
    UIManager.put(fontID, newF);
  }


}

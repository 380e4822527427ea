/*
 * Holds the colors and paints the GUI draws with, as public fields that other code reads directly.
 * The constructor fills the fixed values and becomes the shared instance; preference-driven fields
 * stay null until setPreferences attaches the UserPreferences, subscribes to its changes and calls
 * preferencesUpdated. That method rebuilds those fields from stored integer RGB settings, each
 * with a built-in default. getSingleton hands out the shared instance, building one for
 * Main.mainObj if none exists yet.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

/* *
 * Class for handling colors used by the program.
 */
public class MDColors implements PreferencesListener {
 
  /**
   * The fields assigned in preferencesUpdated stay null until setPreferences has run.
   */
  public Color register1;
  public Color register2;
  public Color registerSelectedBG;
  public Color registerUnfocusedSelectedBG;
  public Color registerSelectedFG;
  public Color registerUnfocusedSelectedFG;
  public Color futureTxnBG;
  public Color futureTxn2BG;
  public Color headerBG;
  public Color headerFG;
  public Color positiveBalFG;
  public Color negativeBalFG;
  public Color homePageBG;
  public Color homePageFG;
  public Color dashboardBG1;
  public Color dashboardBG2;
  public Color dashboardFG;
  public Color homePageAltBG;
  public Color calEventBG;
  public Color calPastEventBG;
  public Color regHUDBG1;
  public Color regHUDBG2;
  public Color selectedRowGradient1;
  public Color selectedRowGradient2;
  public Color selectedRowUFGradient1;
  public Color selectedRowUFGradient2;
  public Paint filterBarBtnPaint;
  public Paint filterBarBtnSelectedPaint;
  public Paint filterBarBorderPaint;
  public Paint filterBarBorderSelectedPaint;

  /**
   * Black with alpha 0, so painting with it leaves the background unchanged.
   */
  public static final Color TRANSPARENT = new Color(0.0f, 0.0f, 0.0f, 0.0f);
  public Paint tableHeaderBG;
  public Paint popoverBG;
  public Paint popoverFG;
  public Paint popoverBorder;
  /** The fill of the popover's pointer triangle: the popover's own background. */
  public Paint popoverTriangleBG;
  public Color mainPanelBorderColor;
  /**
   * These four start with fixed values and are never touched by preferencesUpdated.
   */
  public Color defaultTextForeground = new Color(0x4A4A4A);
  public Color defaultBackground = Color.white;
  public Color scrollThumb = new Color(0xC7C7CC);
  public Color reportBlueFG = new Color(0x0050A4);

  private UserPreferences prefs;

  private Main main;

  /**
   * Overwritten by each constructor call, so the most recently built instance is the one handed
   * out.
   */
  private static MDColors singleton = null;
  
  /**
   * The colors in use: the last MDColors made (the GUI's), or defaults for the running Main when
   * no GUI has made one yet.
   */
  public static MDColors getSingleton() {
    // Lazily builds one for Main.mainObj; that instance has no preferences attached, so its
    // preference-driven fields stay null until setPreferences is called on it.
    if (singleton != null) return singleton;
    singleton = new MDColors(Main.mainObj);
    return singleton;
  }
  
  /**
   * Sets up the colors that do not depend on the user preferences.
   */
  public MDColors(Main main) {
    this.main = main;
    // Registered as shared before any field is filled.
    singleton = this;

    this.homePageBG = Color.white;
    this.regHUDBG1 = new Color(0x565656);
    this.regHUDBG2 = new Color(0x4e4e4e);

    this.selectedRowGradient1 = new Color(0x4192d0);
    this.selectedRowGradient2 = new Color(0x1550a9);
    this.selectedRowUFGradient1 = new Color(0xdbdbdb);
    this.selectedRowUFGradient2 = new Color(0xa9a9a9);
    // Vertical gradient from white at y 0 to light grey at y 40; GradientPaint keeps the end
    // colors beyond that range.
    this.tableHeaderBG = new GradientPaint(0, 0, Color.white, 0, 40, new Color(0xdDdDdD));


    this.filterBarBtnPaint = new GradientPaint(0, 0, new Color(0xf5f5f5), 0, 15, new Color(0xDeDdDd));
    this.filterBarBorderPaint = new Color(0xA8A8A8);
    this.filterBarBtnSelectedPaint = new GradientPaint(0, 0, new Color(0xA7A7A7), 0, 15, new Color(0xd2d2d2));
    this.filterBarBorderSelectedPaint = new GradientPaint(0, 0, new Color(0x767676), 0, 15, new Color(0x9e9e9e));

    this.mainPanelBorderColor = new Color(0xB2B2B2);

    this.popoverBG = new GradientPaint(0,0, new Color(0xF0F0F0), 0, 300, Color.lightGray);
    // The same object as popoverBG, so the pointer blends into the popover body.
    this.popoverTriangleBG = popoverBG;
    this.popoverBorder = Color.black;
    this.popoverFG = Color.black;
  }

  public void setPreferences(UserPreferences _prefs) {
    this.prefs = _prefs;
    // Subscribes first so later preference changes call preferencesUpdated again, then refreshes
    // once. Must run before preferencesUpdated, which reads prefs.
    prefs.addListener(this);
    preferencesUpdated();
  }
  
  public static final void main(String[] argv) {
    System.err.println(0xFCB040);
  }

  public void preferencesUpdated() {
    // Each setting is read as an int; Color(int) keeps only the low 24 bits and is fully opaque,
    // so a default such as 0xFFFFFF99 draws as 0xFFFF99 and 0xFFFFFFFF as plain white.
    this.register1 = new Color(prefs.getIntSetting("gui.txn_list_color1", 0xFFFFFFFF));
    this.register2 = new Color(prefs.getIntSetting("gui.txn_list_color2", 0xEDF3FE));

    this.futureTxnBG = new Color(prefs.getIntSetting("gui.txn_list_color_fut", 0xFFFFFF99));
    this.futureTxn2BG = new Color(prefs.getIntSetting("gui.txn_list_color_fut_2", 0xFFFFBE));

    // On the native Mac look the header background is fixed and the preference is ignored;
    // otherwise its default comes from the running source information, as does the header
    // foreground default below.
    if (PelnoviaGUI.drawMacNative)
      this.headerBG = new Color(0xdDdDdD);
    else
      this.headerBG = new Color(prefs.getIntSetting("gui.header_bg", main.getSourceInformation().getGUIBackground()));

    this.headerFG = new Color(prefs.getIntSetting("gui.header_fg", main.getSourceInformation().getGUIForeground()));

    // Selection colors are fixed here, not read from preferences, but are reassigned on every
    // refresh.
    this.registerSelectedBG = new Color(0x3d80df);
    this.registerUnfocusedSelectedBG = new Color(0xA0A0A0);
    this.registerSelectedFG = Color.white;
    this.registerUnfocusedSelectedFG = Color.black;

    this.positiveBalFG = new Color(prefs.getIntSetting("gui.positive_bal_fg", 0x000AD3));
    this.negativeBalFG = new Color(prefs.getIntSetting("gui.negative_bal_fg", 0xd30000));

    this.homePageBG = new Color(prefs.getIntSetting("gui.home_bg", 0xFFFFFF));
    this.homePageAltBG = new Color(prefs.getIntSetting("gui.home_alt_bg", 0xF5F5F5));
    this.homePageFG = new Color(prefs.getIntSetting("gui.home_fg", 0x000000));

    this.dashboardBG1 = new Color(prefs.getIntSetting("gui.dash_bg1", 0xFFFFFF));
    this.dashboardBG2 = new Color(prefs.getIntSetting("gui.dash_bg2", 0xd6dbbf));
    this.dashboardBG2 = new Color(prefs.getIntSetting("gui.dash_bg2", 0xd6dbbf));
    this.dashboardFG = new Color(prefs.getIntSetting("gui.dash_fg", 0x000000));

    this.calEventBG = new Color(prefs.getIntSetting("gui.cal_rmdr_bg", 0xFFFFFF99));
    this.calPastEventBG = new Color(prefs.getIntSetting("gui.cal_overdue_rmdr_bg", 0xFFCCFFFF));
  }
  
}

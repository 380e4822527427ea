/*
 * Groups the application's UI colors and paints as public, reassignable fields on one shared
 * instance. getSingleton creates that instance on its first call and returns it afterwards. The
 * two decorate methods give a frame or a panel a white background.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Centralized table/list for UI colors
 */
public class MDColors {

  /** Default non-selected background color */
  public Color defaultBackground = Color.white;

  /** Default primary text color */
  public Color defaultTextForeground = new Color(0x4A4A4A);

  /** Secondary text color */
  public Color secondaryTextFG = new Color(0x888B90);

  /** Tertiary text color */
  public Color tertiaryTextFG = new Color(0xC7C7CC);

  /**
   * Plain color fields hold Color constants, whose RGB components are fixed when this instance is
   * constructed.
   */
  public Color register1 = Color.WHITE;
  public Color register2 = new Color(0xf1fafe);

  public Color registerSelectedBG = new Color(0x54A2F9);
  public Color registerUnfocusedSelectedBG = new Color(0xa0a0a0);

  public Color registerSelectedFG = Color.white;
  public Color registerUnfocusedSelectedFG = Color.black;

  public Color listBackground = new Color(0xf4f4f5);
  public Color listSelectionBG = new Color(0xe5e5e5);

  public Color registerHorizontalRule = new Color(0xe5e5e5);

  public Color futureTxnBG = new Color(0xffffee);
  public Color futureTxn2BG = new Color(0xffffce);

  public Color headerBG = new Color(0xffffff);
  public Color reminderHomeBorderFill = new Color(0xeef9ff);
  public Color reminderHomeBorderLine = new Color(0xbde0f3);
  public Color reminderHomeInnerLine = new Color(0xd1ebfa);

  public Color filterBarBG = new Color(0xd3ecf8);
  public Color filterBarBtnBG = new Color(0xf4f8fa);
  public Color filterBarBtnSelBG = new Color(0x6cb1d1);

  public Color filterBarFG =
    new Color(0x247398);

  public Color filterBarSelFG = Color.WHITE;

  /**
   * Border and fill fields are typed as Paint, so either a plain Color or a GradientPaint can fill
   * the same role.
   */
  public Paint filterBarBorderPaint = new Color(0xa8a8a8);

  /**
   * Vertical gradients run from y 0 to y 15; with the default acyclic GradientPaint, points beyond
   * the end points keep the end colors.
   */
  public Paint filterBarBorderSelectedPaint =
    new GradientPaint(0f, 0f, new Color(118, 118, 118), 0f, 15f, new Color(158, 158, 158));

  public Paint roundedBarBtnPaint =
    new GradientPaint(0f, 0f, new Color(0xf5f5f5), 0f, 15f, new Color(0xdedddd));

  public Paint roundedBarBtnSelectedPaint =
    new GradientPaint(0f, 0f, new Color(167, 167, 167), 0f, 15f, new Color(210, 210, 210));

  /**
   * The shadow fades from a fully transparent color at y 2 to an opaque one at y 5.
   */
  public Paint filterBarShadowPaint =
    new GradientPaint(0f, 2f, new Color(0, 0, 0, 0), 0f, 5f, new Color(0xc3dae6));

  public GradientPaint headerBGGradient =
    new GradientPaint(0f, 0f, new Color(0xffffff), 0f, 65f, new Color(0xf0f0f0));

  public GradientPaint dashboardBGGradient =
    new GradientPaint(0f, 0f, Color.white, 0f, 65f, new Color(0xebebed));

  public Color scrollThumb = new Color(0xc7c7cc);
  public Color headerFG = new Color(0x494949);
  public Color headerBorder = new Color(0xc7c7cc);
  public Color mainDivider = new Color(0xefeff3);
  public Color positiveBalFG = new Color(0x0AD3);
  public Color negativeBalFG = new Color(0xB30000);
  public Color incomeIconTint = new Color(0x0b8c13);
  public Color expenseIconTint = new Color(0xB30000);

  // Dashboard items

  public Color homePageBG = Color.white;
  /**
   * These fields share the Color object held by defaultTextForeground at construction; reassigning
   * either field later does not change the others.
   */
  public Color homePageFG = defaultTextForeground;
  public Color dashboardFG = defaultTextForeground;
  public Color homePageAltBG = new Color(0xf5f5f5);

  // Calendar event colors

  public Color calEventBG = new Color(0xffffff99);
  public Color calPastEventBG = new Color(0xffCCFFff);

  // Register HUD background color gradient

  public Color regHUDBG1 = new Color(0x565656);
  public Color regHUDBG2 = new Color(0x4E4E4E);

  //Selected register row background gradients

  public Color selectedRowGradient1 = new Color(0x4192D0);
  public Color selectedRowGradient2 = new Color(0x1550A9);

  public Color selectedRowUFGradient1 = new Color(0xdbdbdb);
  public Color selectedRowUFGradient2 = new Color(0xa9a9a9);

  public Paint tableHeaderBG = Color.WHITE;

  /**
   * Popover colors
   */
  public Paint popoverBG = new Color(0xf9f9f9);
  /**
   * Starts as the same Paint object as popoverBG; reassigning popoverBG later does not carry over.
   */
  public Paint popoverTriangleBG = popoverBG;
  public Paint popoverBorder = new Color(0x979797);

  public Color mainPanelBorderColor = new Color(0xB2, 0xB2, 0xB2);

  public Color sidebarBackground = Color.white;

  /** Budget health indicator colors */

  public Color budgetHealthyColor = Color.GREEN.darker();
  public Color budgetAcceptableColor = Color.YELLOW.darker();
  public Color budgetAlertColor = Color.RED.darker();

  public Color errorMessageForeground = new Color(0xBB0000);

  // Report colors

  public Color reportRowBG = Color.white;
  public Color reportAlternateRowBG = new Color(0xf1fafe);

  public Color reportBlueFG = new Color(0x0050a4);
  public Color reportRedFG = new Color(0xe23e30);

  /**
   * A static constant with zero alpha, shared by every instance.
   */
  public static final Color TRANSPARENT = new Color(0f, 0f, 0f, 0f);


  // MARK: Internal

  private UserPreferences prefs;

  private static MDColors singleton = null;

  /**
   * Lazily creates the shared instance on its first call; every later call returns that same
   * object.
   */
  public static MDColors getSingleton() {

    if (singleton != null) return singleton;

    singleton = new MDColors();

    return singleton;
  }

  public static final void main(String argv[]) {
    System.err.println(0xFCB040);
  }

  /**
   * Uses Color.white directly rather than defaultBackground, so changing that field does not
   * affect frames decorated here.
   */
  public void decorateFrame(JFrame frame) {

    frame.setBackground(Color.white);

  }

  /**
   * Like decorateFrame, sets a fixed white background that is independent of the color fields.
   */
  public void decorateTopLevelPanel(JPanel panel) {

    panel.setBackground(Color.white);
  }
}

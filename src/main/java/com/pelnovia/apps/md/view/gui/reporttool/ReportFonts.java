/*
 * Holds the fonts a report uses, all derived from one base font: the screen text font, or the
 * print font at the size saved in preferences. The title, subtitle and bold fonts are bold and
 * sized by the scale. The header font starts as the bold font and is the only one that can change
 * afterwards.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDFonts;

import java.awt.Font;

class ReportFonts
{
  private final Font _titleFont;
  private final Font printTitleFont;
  private final Font _subtitleFont;
  private final Font _boldFont;
  private final Font _normalFont;
  private final Font _italicFont;
  private Font _headerFont;
  
  private ReportFonts(Font baseFont, double scale)
  {
    float s = (float)scale;
    float baseSize = baseFont.getSize2D();
    // With a 12-point base, the title and subtitle are 13 points, times the scale.
    this._titleFont = baseFont.deriveFont(Font.BOLD, (baseSize + 1.0F) * s);
    // The print title is 9 points above the base and keeps the base style, so a 12-point base
    // gives 21 points.
    this.printTitleFont = baseFont.deriveFont(baseFont.getSize2D() + 9.0F);
    this._subtitleFont = baseFont.deriveFont(Font.BOLD, (baseSize + 1.0F) * s);
    this._boldFont = baseFont.deriveFont(Font.BOLD, baseSize * s);
    // Normal and italic keep the base size.
    this._normalFont = baseFont.deriveFont(Font.PLAIN);
    this._italicFont = baseFont.deriveFont(Font.ITALIC);
    
    this._headerFont = this._boldFont;
  }
  
  public static ReportFonts getPrintingFonts(UserPreferences prefs)
  {
    // The setting is read as an int, with 12 passed as the default, and widened to float for
    // deriveFont.
    float fontSize = prefs.getIntSetting("print.font_size", 12);
    return new ReportFonts(MDFonts.getSingleton().print.deriveFont(Font.PLAIN, fontSize), 1.0D);
  }
  
  public static ReportFonts getScreenFonts()
  {
    return new ReportFonts(MDFonts.getSingleton().defaultText, 1.0D);
  }
  
  public Font getTitleFont()
  {
    return this._titleFont;
  }
  
  public Font getPrintTitleFont()
  {
    return this.printTitleFont;
  }
  
  public Font getSubtitleFont()
  {
    return this._subtitleFont;
  }
  
  public Font getHeaderFont()
  {
    return this._headerFont;
  }
  
  public Font getBoldFont()
  {
    return this._boldFont;
  }
  
  public Font getNormalFont()
  {
    return this._normalFont;
  }
  
  public Font getItalicFont()
  {
    return this._italicFont;
  }
  
  public void updateHeaderFontSize(float headerFontSize)
  {
    // Resizes from the current header font, which keeps its bold style.
    this._headerFont = this._headerFont.deriveFont(headerFontSize);
  }
}

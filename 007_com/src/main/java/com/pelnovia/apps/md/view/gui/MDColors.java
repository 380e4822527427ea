package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.Color;
import java.awt.GradientPaint;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Provides an easy way to access and change settings of various controls
 * so they have a standard look
 */
public class MDColors {

   /** A fully transparent color */
   public static final Color TRANSPARENT = new Color(0f, 0f, 0f, 0f);

   /** The color to use when dimming the register */
   public static Color dimmedRegisterOverlay = new Color(0.0f, 0.0f, 0.0f, 0.2f);

   /** The color to use for a window or panel background */
   public Color defaultBackground;
   /** The color to use for most foreground text */
   public Color defaultTextForeground;
   /** The color to use for a lower-tone foreground text */
   public Color secondaryTextFG;
   /** The color to use for tertiary text, even less emphasized (like pending text) */
   public Color tertiaryTextFG;
   /** First background color for registers, lists, sidebar */
   public Color registerBG1;
   /** Second background color for registers, lists, sidebar */
   public Color registerBG2;
   /** Selected text or selection background in register/lists/sidebar */
   public Color registerSelectedBG;
   /** Unfocused selection background in register/lists/sidebar */
   public Color registerUnfocusedSelectedBG;
   /** Selected text color in register/lists/sidebar */
   public Color registerSelectedFG;
   /** Selected text icon in register/lists/sidebar if unconfirmed */
   public Color registerUnconfirmedIconFG;
   /** Default text color in register/lists/sidebar */
   public Color registerTextFG;
   /** The standard background for lists, tables, etc. */
   public Color listBackground;
   /** Background of a selected item in a list  */
   public Color listSelectionBG;
   /** Color of grid lines in register/sidebar */
   public Color registerGrid;
   /** Background color for future transactions */
   public Color futureTxnBG;
   /** Alternate background color for future transactions */
   public Color futureTxn2BG;
   /** Future transaction indicator dot color */
   public Color futureTxnIndicator;
   /** Header background */
   public Color headerBG;
   /** Inner line for reminders on the home page */
   public Color reminderHomeInnerLine;
   
   /** Panel background for graph panel */
   public Color hudBG;
   /** Border color for home page graph panel */
   public Color hudBorderColor;
   /** Text color for home page graph panel */
   public Color hudFG;
   /** Background for filter bars */
   public Color filterBarBG;
   /** Background for filter bar buttons */
   public Color filterBarBtnBG;
   /** Background for selected filter bars */
   public Color filterBarSelBG;
   /** Text (foreground) color for the filter bar */
   public Color filterBarFG;
   /** Text (foreground color for selected filter bar */
   public Color filterBarSelFG;
   /** Border for filter bars */
   public Color filterBarBorderPaint;
   /** Top gradient panel background */
   public Color headerBG1;
   /** Bottom gradient panel background */
   public Color headerBG2;
   /** Panel background for a graph panel */
   public Color graphBG1;
   /** Panel background for a graph panel */
   public Color graphBG2;
   /** Scrollbar thumb */
   public Color scrollThumb;
   /** Table header text */
   public Color headerFG;
   /** Bottom border around table header */
   public Color headerBorder;
   /** Various section backgrounds, like preferences background */
   public Color homepageSectionBG;
   /** Main divider/border between window sections */
   public Color mainDivider;
   /** Positive balance text/fonts */
   public Color positiveBalFG;
   /** Negative balance text/fonts */
   public Color negativeBalFG;
   /** Sidebar balances for accounts */
   public Color sidebarNegativeBalanceFG;
   /** Sidebar balances for accounts */
   public Color sidebarPositiveBalanceFG;
   /** Income icon tint */
   public Color incomeIconTint;
   /** Expense icon tint */
   public Color expenseIconTint;
   
   /** Main background for home page */
   public Color homePageBG;
   /** Secondary backgrounds for home page */
   public Color homePageAltBG;
   /** Main text color for home page */
   public Color homePageFG;
   /** Main text color for dashboard tabs */
   public Color dashboardFG;
   /** Calendar event background */
   public Color calEventBG;
   /** Past calendar events on home page */
   public Color calPastEventBG;
      
   /** Gradient start color for graph hud */
   public Color hudBG1;
   /** Gradient end color for graph hud */
   public Color hudBG2;
   /** Gradient start color when a row is selected in list/table */
   public Color selectedRowGradient1;
   /** Gradient end color when a row is selected in list/table */
   public Color selectedRowGradient2;
   /** Same as above but when unfocused */
   public Color selectedRowUFGradient1;
   /** Same as above but when unfocused */
   public Color selectedRowUFGradient2;
   /** Background color for table headers */
   public Color tableHeaderBG;
   /** Background for popovers */
   public Color popoverBG;
   /** Diamond background for popovers */
   public Color popoverTriangleBG;
   /** Popover border */
   public Color popoverBorder;
   /** Border for the main application frame */
   public Color mainPanelBorderColor;
   
   /** Budget: healthy color */
   public Color budgetHealthyColor;
   /** Budget: acceptable color */
   public Color budgetAcceptableColor;
   /** Budget: alert color */
   public Color budgetAlertColor;
   /** Budget: alert line on graph */
   public Color budgetGraphWarning;
   
   /** Error message text */
   public Color errorMessageForeground;
   /** Error message background */
   public Color errorPanelBG;
   /** Error message text */
   public Color errorPanelFG; 
   
   /** Blue text for reports */
   public Color reportBlueFG; 
   /** Red text for reports */
   public Color reportRedFG; 
   /** Background for left sidebar/list */
   public Color sidebarBackground;
   /** Sidebar text color */
   public Color sidebarSecondaryTextFG;
   /** Text color for selected item in sidebar */
   public Color sidebarSelectedFG;
   /** Background for selected item in sidebar */
   public Color sidebarSelectedBG;
   /** Background for selected but unfocused item in sidebar */
   public Color sidebarUFSelectedBG;
   /** Text color on sidebar title */
   public Color sidebarHeader;   
   
   public Color homeIconTint;
   public Color graphIconTint;
   public Color accountIconTint; 
   public Color remindersIconTint;
   public Color reportIconTint;
   public Color budgetIconTint;
   
   /**
    * The order of these fields is the order of the palette given to ColorEnumerator.
    */
   public Color graphData1;
   public Color graphData2;
   public Color graphData3;
   public Color graphData4;
   public Color graphData5;
   public Color graphData6;
   public Color graphData7;
   public Color graphData8;
   public Color graphData9;
   public Color graphData10;
   public Color graphData11;
   public Color graphData12;
   public Color graphData13;
   public Color graphData14;
   public Color graphData15;
   public Color graphData16;
   public Color graphData17;
   public Color graphData18;
   public Color graphData19;
   public Color graphData20;
   public Color graphData21;
   public Color graphData22;
   public Color graphData23;

   /**
    * These stay null until colorsWereUpdated is called.
    */
   public GradientPaint headerBGGradient;
   public GradientPaint graphBGGradient;
   
   /**
    * The map comes from a fresh instance, so it holds the loadDefaultColors values, not the
    * singleton's current colors. Keys are field names such as "registerBG1". Public static Color
    * fields (TRANSPARENT, dimmedRegisterOverlay) are included too. For dimmedRegisterOverlay that
    * is whatever value it holds at the time.
    */
   public static Map<String, Color> getDefaultColorMap(){
           
       MDColors tmpColors = new MDColors();
       HashMap<String,Color> colorMap = new HashMap<String, Color>();
       Class<?> colorsClass = tmpColors.getClass();
       Field[] allfields = colorsClass.getFields();     
       
       for (Field field : allfields) {
           // Only Color-typed fields are kept, so the GradientPaint fields never appear in the
           // map.
           if(!Color.class.isAssignableFrom(field.getType()))
               continue;
           
           try{
               colorMap.put(field.getName(), (Color)field.get(tmpColors));
           } catch (IllegalAccessException e) {
               // A field that cannot be read is left out of the map instead of failing the whole
               // call.
               e.printStackTrace();
           }
       }
       return colorMap;
   }
   
   //-----------------------------------------------------------------------------------------------------------------------------------
   private static volatile MDColors singleton=null;
   private static Object singletonLock = new Object();
   
   //-----------------------------------------------------------------------------------------------------------------------------------
   private MDColors() {
      // Only the defaults are loaded here. isDarkTheme stays false, both gradients stay null and
      // ColorEnumerator is untouched until colorsWereUpdated runs.
      loadDefaultColors();
   }
   
   //-----------------------------------------------------------------------------------------------------------------------------------
   public static MDColors getSingleton() {
      // Once the instance exists, callers return without taking the lock. The check inside the
      // lock stops two racing threads from each creating an instance.
      if (singleton!=null) return singleton;
      synchronized(singletonLock) {
         // check to make sure we don't sync just when its being instantiated
         if (singleton!=null) return singleton;

         singleton=new MDColors();
      } // synchronized unlock
      return singleton;
   }

   //-----------------------------------------------------------------------------------------------------------------------------------
   public static final void main(String[] argv) { 
	  // Prints the int in decimal: 0xFCB040 = 16560192.
	  System.err.println(0xFCB040);
   }

   //-----------------------------------------------------------------------------------------------------------------------------------
   public void loadDefaultColors() {
      defaultBackground = new Color(0xFFffff);
      defaultTextForeground = new Color(0x4A4A4A);
      secondaryTextFG = new Color(0x888B90);
      tertiaryTextFG = new Color(0xC7C7CC);
      registerBG1 = new Color(0xFFFFFF);
      registerBG2 = new Color(0xf1fafe);
      registerSelectedBG = new Color(0x54A2F9);
      registerUnfocusedSelectedBG = new Color(0xA0A0A0);
      registerSelectedFG = new Color(0xFFFFFF);
      registerUnconfirmedIconFG = new Color(0x54A2F9);
      registerTextFG = new Color(0x4A4A4A);
      listBackground = new Color(0xf4f4f5);
      listSelectionBG = new Color(0x54A2F9);
      registerGrid = new Color(0xe5e5e5);
      futureTxnBG = new Color(0xFFFFEE);
      futureTxn2BG = new Color(0xFFFFF4);
      futureTxnIndicator = new Color(0xFFbB00);
      headerBG = new Color(0xFFffff);
      reminderHomeInnerLine = new Color(0xd1ebfa);
      hudBG = new Color(0x3D3D3D);
      hudBorderColor = new Color(0xececec);
      hudFG = new Color(0xFFffff);
      filterBarBG = new Color(0xeeeeee);
      filterBarBtnBG = new Color(0xefe4cc);
      filterBarFG = new Color(0x4F4F4F);
      filterBarBorderPaint = new Color(0xe4d7ba);
      filterBarSelBG = new Color(0xEFB680);
      // This shares the current Color object. Reassigning filterBarFG later leaves filterBarSelFG
      // on the old color.
      filterBarSelFG = filterBarFG;
      headerBG1 = new Color(0xffffff);
      headerBG2 = new Color(0xf0f0f0);
      graphBG1 = new Color(0xffffff);
      graphBG2 = new Color(0xebebed);
      scrollThumb = new Color(0xC7C7CC);
      headerFG = new Color(0x494949);
      headerBorder = new Color(0xdcdddd);
      
      homepageSectionBG = new Color(0xf9f9f9);
      homePageAltBG = new Color(0xfefefe);
      mainDivider = new Color(0xefeff3);
      
      // new Color(int) reads the low 24 bits as RGB, so 0xad3 is 0x000AD3: red 0, green 0x0A, blue
      // 0xD3.
      positiveBalFG = new Color(0xad3);
      negativeBalFG = new Color(0xb30000);
      incomeIconTint = new Color(0x5BA660);
      expenseIconTint = new Color(0xB30000);
      
      homePageBG = new Color(0xffffff);
      homePageFG = new Color(0x4a4a4a);
      dashboardFG = new Color(0x4a4a4a);
      calEventBG = new Color(0xFFFF99);
      calPastEventBG = new Color(0xccffff);
      
      hudBG1 = new Color(0x565656);
      hudBG2 = new Color(0x4E4E4E);
      selectedRowGradient1 = new Color(0x4192D0);
      selectedRowGradient2 = new Color(0x1550A9);
      selectedRowUFGradient1 = new Color(0xDBDBDB);
      selectedRowUFGradient2 = new Color(0xA9A9A9);
      
      tableHeaderBG = new Color(0xFFFFFF);
      popoverBG = new Color(0xf9f9f9);
      popoverTriangleBG = new Color(0xf9f9f9);
      popoverBorder = new Color(0x979797);
      
      mainPanelBorderColor = new Color(0xDEDEDE);
      
      // 0xB200 is 0x00B200: only green is set, to 0xB2.
      budgetHealthyColor = new Color(0xB200);
      budgetAcceptableColor = new Color(0xB2B200);
      budgetAlertColor = new Color(0xB20000);
      budgetGraphWarning = new Color(0xf1A948);
      
      errorMessageForeground = new Color(0xbb0000);
      
      // 0x50A4 is 0x0050A4: red 0, green 0x50, blue 0xA4.
      reportBlueFG = new Color(0x50A4);
      reportRedFG = new Color(0xE23E30);
      
      // Sidebar colors
      sidebarBackground = new Color(0xffffff);
      sidebarSecondaryTextFG = new Color(0x989898);
      // This takes whatever registerSelectedFG holds at this point, so it must stay after that
      // assignment.
      sidebarSelectedFG = registerSelectedFG;
      sidebarSelectedBG = new Color(0xf6a523);
      sidebarUFSelectedBG = new Color(0x808080);
      sidebarHeader = new Color(0x494949);
      // Both sidebar balance colors follow sidebarSecondaryTextFG, which must be assigned above.
      sidebarPositiveBalanceFG = sidebarSecondaryTextFG;
      sidebarNegativeBalanceFG = sidebarSecondaryTextFG;
      
      homeIconTint = new Color(0xBD67EF);
      graphIconTint = new Color(0x0B8C13);
      accountIconTint = new Color(0xf9671e);
      remindersIconTint = new Color(0x0076FF);
      reportIconTint = new Color(0xf4a536);
      budgetIconTint = new Color(0xF9671E); 
      
      graphData1 = new Color(0x268bd2);
      graphData2 = new Color(0xdc322f);
      graphData3 = new Color(0x6c71c4);
      graphData4 = new Color(0xb58900);
      graphData5 = new Color(0x859900);
      graphData6 = new Color(0xcb4b16);
      graphData7 = new Color(0x252525);
      graphData8 = new Color(0xffcc66);
      graphData9 = new Color(0x009999);
      graphData10 = new Color(0x000099);
      graphData11 = new Color(0x660066);
      graphData12 = new Color(0x990000);
      graphData13 = new Color(0x666600);
      graphData14 = new Color(0x006600);
      graphData15 = new Color(0x006666);
      graphData16 = new Color(0x66ccff);
      graphData17 = new Color(0x9999ff);
      graphData18 = new Color(0x0000cc);     
      graphData19 = new Color(0xcc66ff);      
      graphData20 = new Color(0xff6666);       
      graphData21 = new Color(0xff9966);       
      graphData22 = new Color(0xffff99);     
      graphData23 = new Color(0x99ff99);
   }
   
   //-----------------------------------------------------------------------------------------------------------------------------------
   public void decorateFrame(JFrame frame) {
      // Uses defaultBackground as it is at call time. A later color change does not repaint the
      // frame.
      frame.setBackground(defaultBackground);
   }
   
   //-----------------------------------------------------------------------------------------------------------------------------------
   public void decorateTopLevelPanel(JPanel panel) {
      panel.setBackground(defaultBackground);
   }
   
   /**
    * Stays false until colorsWereUpdated computes it.
    */
   private boolean isDarkTheme = false;
   /**
    * Returns TRUE if we're in a dark theme, based on an overall average of the register background
    */
   public boolean isDarkTheme() {
	   return isDarkTheme;
   }
   
   /**
    * Call this after any color field changes. It derives isDarkTheme, the shared static
    * dimmedRegisterOverlay, the gradients and the graph palette from the current fields. It also
    * overwrites homePageBG, homePageFG and listBackground, so values set for those three earlier
    * are lost.
    */
   public void colorsWereUpdated() {
	   // Do some math to determine if this is a dark theme or not
	   float[] rgbValues = registerBG1.getRGBColorComponents(null);
	   float totalVals=0f;
	   for (float compVal : rgbValues) {
		   totalVals += compVal;
	   }
	   // The average of the RGB components of registerBG1 decides the theme; alpha is ignored. For
	   // example, 0xFFFFFF averages 1.0 (light) and 0x3D3D3D averages about 0.24 (dark). An
	   // average of exactly 0.5 counts as light.
	   isDarkTheme = (totalVals / rgbValues.length)<0.5f;
	   
	   // Dimmed overlay
	   dimmedRegisterOverlay = isDarkTheme ? new Color(0.0f, 0.0f, 0.0f, 0.2f) : new Color(1.0f, 1.0f, 1.0f, 0.3f);
	   
	   
		this.homePageBG = defaultBackground;
		this.homePageFG = defaultTextForeground;
		this.listBackground = sidebarBackground;
		// Vertical gradients: the header runs from headerBG1 at y=0 to headerBG2 at y=65. The
		// graph runs from graphBG2 at the top to graphBG1 at y=90.
		this.headerBGGradient = new GradientPaint(0, 0, headerBG1, 0, 65, headerBG2);
		this.graphBGGradient = new GradientPaint(0, 0, graphBG2, 0, 90, graphBG1);
		
		// This replaces a static palette with a new array in graphData1..23 order. Later changes
		// to the graphDataN fields are not seen until this runs again.
		ColorEnumerator.colors = new Color[]{graphData1, graphData2, graphData3, graphData4, graphData5, graphData6, graphData7,
				   graphData8, graphData9, graphData10, graphData11, graphData12, graphData13, graphData14, graphData15,
				   graphData16, graphData17, graphData18, graphData19, graphData20, graphData21, graphData22, graphData23};
   }
   
   // Returns a fresh set of default colors for printing
   public static MDColors getPrintableColors() {
	 // This bypasses the singleton and returns defaults only. Because colorsWereUpdated is not
	 // called on it, its gradients are null.
	 return new MDColors();
   }
}

/*
 * Resolves class-path image paths into Image and Icon objects and caches both per instance in two
 * maps keyed by the path. getImage loads through the AWT Toolkit, waits while the image is still
 * loading and stores a matching icon as well, so getIcon usually hits its cache. A path with no
 * resource falls back to the default image loaded once by the static block. The constructor
 * preloads a fixed set of small images so they are cached from construction on.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads and caches the images and icons used by the application.
 */
public class MDImages {

 public static final String HOME_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/home.png";
 public static final String MD_ICON_32 = "/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon32.png";
 public static final String DIALOG = "/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon64.png";
 
 public static final String MASTHEAD_IMG = "/com/pelnovia/apps/md/view/gui/icons/masthead.gif";
 public static final String DOWN_TRIANGLE = "/com/pelnovia/apps/md/view/gui/icons/down_triangle.png";
 public static final String SHADOW = "/com/pelnovia/apps/md/view/gui/icons/shadow_bottom.png";
 public static final String TXN_STAT_RECONCILING = "/com/pelnovia/apps/md/view/gui/icons/txn_status_reconciling.png";
 public static final String TXN_STAT_CLEARED = "/com/pelnovia/apps/md/view/gui/icons/txn_status_cleared.png";
 public static final String TXN_STAT_ONLINE = "/com/pelnovia/apps/md/view/gui/icons/txn_status_online.png";
 public static final String TXN_STAT_NEW = "/com/pelnovia/apps/md/view/gui/icons/txn_status_new.png";
 public static final String TXN_STAT_SPLIT = "/com/pelnovia/apps/md/view/gui/icons/txn_status_split.png";
 public static final String SELECTOR = "/com/pelnovia/apps/md/view/gui/icons/selector.png";
 public static final String SELECTOR_SMALL = "/com/pelnovia/apps/md/view/gui/icons/selector_sm.png";
 private static final String DEFAULT = "/com/pelnovia/apps/md/view/gui/icons/default.png";
 public static final String LEFT_TRIANGLE = "/com/pelnovia/apps/md/view/gui/icons/left_triangle.png";
 public static final String RIGHT_TRIANGLE = "/com/pelnovia/apps/md/view/gui/icons/right_triangle.png";
 public static final String ALERT_ICON = "/com/pelnovia/apps/md/view/gui/icons/alert16.png";
 public static final String LINK_ARROW = "/com/pelnovia/apps/md/view/gui/icons/link_arrow.png";
 public static final String PLUS = "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_add.png";
 public static final String MINUS = "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_remove.png";
 public static final String ACTIONS = "/com/pelnovia/apps/md/view/gui/icons/actions.png";
 public static final String ACTIONS_SMALL = "/com/pelnovia/apps/md/view/gui/icons/actions_sm.png";

 public static final String BOTTOM_TOOLBAR_BG = "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png";
 public static final String BOTTOM_STATUS_BG = "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg.png";
 public static final String BOTTOM_STATUS_BG_MAC = "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg_grey.png";

 public static final String BLUE_DOT = "/com/pelnovia/apps/md/view/gui/icons/bluedot.png";
 public static final String WHITE_DOT = "/com/pelnovia/apps/md/view/gui/icons/whitedot.png";
 public static final String NO_DOT = "/com/pelnovia/apps/md/view/gui/icons/nodot.png";

 public static final String FILTER_BAR_BG = "/com/pelnovia/apps/md/view/gui/images/FilterBarBG.png";

 public static final String ACCT_CC_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/credit_card.png";
 public static final String ACCT_STOCK_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/stock.png";
 public static final String ACCT_ASSET_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/asset.png";
 public static final String ACCT_LIABILITY_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/liability.png";
 public static final String ACCT_LOAN_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/loan.png";
 public static final String ACCT_BANK_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/bank.png";
 public static final String ACCT_BANK_OL_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_account_ol_icon.gif";

 public static final String ACCT_INVEST_ICON = "/com/pelnovia/apps/md/view/gui/icons/sidebar/investment.png";
 public static final String ACCT_DEFAULT_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon.gif";

 public static final String SB_GRAPH = "/com/pelnovia/apps/md/view/gui/icons/sidebar/graph.png";
 public static final String SB_REPORT = "/com/pelnovia/apps/md/view/gui/icons/sidebar/report.png";
 
 public static final String CLOSE_ICON_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
 public static final String CLOSE_ICON_HIGHLIGHT_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png";

    public static final String SPLIT_REGISER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
	public static final String UNSPLIT_REGISER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png";
	public static final String SPLIT_REGISER_ICON_BRIGHT = "/com/pelnovia/apps/md/view/gui/icons/reg_split_bright.png";
	public static final String UNSPLIT_REGISER_ICON_BRIGHT = "/com/pelnovia/apps/md/view/gui/icons/reg_combined_bright.png";


 // Dark stone background
 public static final String DARK_STONE_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/stone_background.png";

 // Tiled header background
 public static final String BACKGROUND_HEADER = "/com/pelnovia/apps/md/view/gui/images/bg_tiled.png";

 // Light stone background
 public static final String LIGHT_STONE_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/light_stone_background.png";

 // Noise overlay
 public static final String NOISE_OVERLAY = "/com/pelnovia/apps/md/view/gui/images/noise_overlay.png";

 public static final String DROPBOX_ICON = "/com/pelnovia/apps/md/view/gui/images/dropbox_icon_72.png";

 /**
  * Path to Image; raw maps, so entries are cast on the way out. Only the two synchronized methods
  * read or write them.
  */
 private HashMap images = new HashMap();
 /**
  * Path to Icon, filled both by getIcon and by the preload inside getImage.
  */
 private HashMap icons = new HashMap();
 
 /**
  * Both stay null if the static block fails, and getIcon can then return null.
  */
 private static ImageIcon DEFAULT_ICON;
 private static Image DEFAULT_IMAGE = null;
 
 
 static {;
  // Loads the fallback once per class; any error is only printed, leaving the defaults as they
  // were.
  try {
   DEFAULT_IMAGE = AwtUtil.loadImage(DEFAULT);
   DEFAULT_ICON = new ImageIcon(DEFAULT_IMAGE);
  } catch (Exception err) {
   System.err.println("Error loading default images: "+err);
  };
 };
 
 /**
  * Warms both caches for a fixed list of paths; the returned images are discarded.
  */
 MDImages() {
  getImage(LEFT_TRIANGLE);
  getImage(DOWN_TRIANGLE);
  getImage(RIGHT_TRIANGLE);
  getImage(TXN_STAT_CLEARED);
  getImage(TXN_STAT_ONLINE);
  getImage(TXN_STAT_RECONCILING);
  getImage(SELECTOR);
  getImage(SELECTOR_SMALL);
  getImage(ALERT_ICON);
 };
 
 /**
  * Serves cached icons first. Otherwise it goes through getImage, which normally caches the icon
  * itself; this path builds one when that preload threw, or when the resource was missing and
  * getImage returned the default image, which then gets cached under the requested path.
  */
 public synchronized Icon getIcon(String imgPath) {
  Icon icon = (Icon)icons.get(imgPath);
  if (icon!=null)
   return icon;
  Image img = getImage(imgPath);
  // Reached only when getImage yields null, which happens when the default image itself failed to
  // load.
  if (null==img) return DEFAULT_ICON;
  ImageIcon imgIcon = new ImageIcon(img);
  icon = imgIcon;
  // Yields the thread until the image leaves the LOADING state, so the cached icon carries its
  // final status and size.
  while (imgIcon.getImageLoadStatus()==java.awt.MediaTracker.LOADING) {
   try { Thread.yield(); } catch (Exception err) {};
  };
  icons.put(imgPath, icon);
  return icon; 
 };
 
 /**
  * Returns the cached image, else loads it from the class path and caches it together with an
  * icon. Missing resources and errors return DEFAULT_IMAGE without caching anything, so each later
  * call for that path looks it up again.
  */
 public synchronized Image getImage(String imgPath) {
  Image img = (Image)images.get(imgPath);
  if (img!=null)
   return img;
  try {
   URL url = this.getClass().getResource(imgPath);
   // The path is absolute because it starts with a slash; null means no such resource.
   if (url==null) return DEFAULT_IMAGE;
   img = Toolkit.getDefaultToolkit().getImage(url);
   if (null==img) return DEFAULT_IMAGE;
   // Cached before the icon preload, so a failure there still keeps the image.
   images.put(imgPath, img);
   try {
    ImageIcon imgIcon = new ImageIcon(img);
    // Waits for loading to finish before the icon is cached; the image is returned either way.
    while (imgIcon.getImageLoadStatus()==java.awt.MediaTracker.LOADING) {
     try { Thread.yield(); } catch (Exception err) {};
    };
    icons.put(imgPath, imgIcon);
   } catch (Exception err) {
    System.err.println("Error (pre)loading image: "+err + " image: "+imgPath);
   };
   
   return img;
  } catch (Exception err) {
   System.err.println("Error loading image: '"+imgPath+"' error="+err);
   return DEFAULT_IMAGE;
  }
 }
}

/*
 * A header strip with an account selector on the left, a stretchable ticker area in the middle and
 * a toolbar of icon buttons on the right. The constructor builds the layout, registers the panel
 * for preference, feature and account-selection events, then applies the popup filter and fills
 * the toolbar. Preference or feature changes rebuild the toolbar. A selection in the combo is
 * passed to the GUI and rolled back if the GUI refuses it. Each button's URIAction hands its URI
 * to showURL. CurrencyTickerItem formats one currency's figures and draws them in a horizontal or
 * vertical ticker.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.FeatureInvoker;
import com.pelnovia.apps.md.controller.FeatureListener;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ticker.JTicker;
import com.pelnovia.awt.ticker.JTickerWindow;
import com.pelnovia.awt.ticker.TickerItem;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AccountHeaderPanel extends JPanel 
implements ItemListener, PreferencesListener, FeatureListener {
   private PelnoviaGUI mdGUI;
   private RootAccount rootAccount;
   private AccountChoice accountChoice;
   private JPanel buttonPanel, tickerHolder;
   private JToolBar toolbar;
   private JTickerWindow tickerWin = null;
   private JTicker ticker = null;
   private AccountTreeCellRenderer renderer;
   private UserPreferences prefs;
   /**
    * Decimal separator passed to StringUtils.formatShortRate by the ticker items.
    */
   private char dec='.';
   private String tickerLoc = null;
   /**
    * Set to 0 by refreshToolbar and raised by one in each addButton call, so it counts the buttons
    * currently on the toolbar.
    */
   private int numButtons = 0;
   
   /**
    * Static icons shared by every instance; each stays null if its image load throws in the static
    * block below.
    */
   public static ImageIcon findIcon = null, homeIcon = null;
   public static ImageIcon graphIcon = null, reportIcon = null;
   public static ImageIcon netsyncIcon = null, unknownIcon = null;
   
   /**
    * Static nested class, so it keeps an explicit owner to reach the GUI; clicking the button
    * opens the stored URI through showURL.
    */
   private static class URIAction extends AbstractAction {
     String uri;
     private final AccountHeaderPanel owner;
     public void actionPerformed(ActionEvent evt) {
       owner.mdGUI.getMain().showURL(uri);
     }
     URIAction(AccountHeaderPanel owner, String uri, String label, Icon icon) {
       super(label, icon);
       this.owner = owner;
       this.uri = uri;
     }
   }

   static {
     // All loads share one try, so an exception leaves that icon and every later one null while
     // earlier icons are kept; the trace is printed only when Main.DEBUG is set.
     try {
       Image img;
       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/home_icon.gif");
       homeIcon = new ImageIcon(img);

       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/graph_icon.gif");
       graphIcon = new ImageIcon(img);

       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/report_icon.gif");
       reportIcon = new ImageIcon(img);

       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/netsync_icon.gif");
       netsyncIcon = new ImageIcon(img);

       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/find_icon.gif");
       findIcon = new ImageIcon(img);

       img = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/unknown_icon.gif");
       unknownIcon = new ImageIcon(img);
     } catch (Exception e) {
       if (Main.DEBUG) e.printStackTrace(System.err);
     }
   }
   
   public void featureListModified() {
     refreshToolbar();
   }
   
   private void setAccountPopup() {
      accountChoice.setShowRootAccounts(true);
      accountChoice.setShowAssetAccounts(true);
      accountChoice.setShowLoanAccounts(true);
      accountChoice.setShowLiabilityAccounts(true);
      // Income and expense accounts are listed only when this preference is true (default false);
      // every other listed account type is always shown.
      boolean showUnused=prefs.getBoolSetting("gui.show_all_accts_in_popup",false);
      accountChoice.setShowIncomeAccounts(showUnused);
      accountChoice.setShowExpenseAccounts(showUnused);
      accountChoice.setShowBankAccounts(true);
      accountChoice.setShowInvestAccounts(true);
      accountChoice.setShowCreditCardAccounts(true);
      accountChoice.setMaximumRowCount(16);
   }

   /**
    * removeAll and the counter reset come first, so calling this repeatedly replaces the buttons
    * instead of piling them up; five fixed buttons come first, then one per feature invoker in
    * iterator order.
    */
   private void refreshToolbar() {
     toolbar.removeAll();
     numButtons = 0;

     addButton(URLUtil.getPelnoviaURL("gohome"), mdGUI.getStr("home"), homeIcon);
     addButton(URLUtil.getPelnoviaURL("netsync"), mdGUI.getStr("netsync"), netsyncIcon);
     addButton(URLUtil.getPelnoviaURL("showsearch"), mdGUI.getStr("find_txn"), findIcon);
     addButton(URLUtil.getPelnoviaURL("showgraphs"), mdGUI.getStr("graph"), graphIcon);
     addButton(URLUtil.getPelnoviaURL("showreports"), mdGUI.getStr("report"), reportIcon);

     Iterator invokers = mdGUI.getMain().getFeatureInvokers();
     while (invokers.hasNext()) {
       FeatureInvoker invoker = (FeatureInvoker)invokers.next();
       Image iconImg = invoker.getIcon();
       // An invoker with no image gets the shared unknownIcon.
       ImageIcon icon = (iconImg==null?unknownIcon:new ImageIcon(iconImg));
       addButton(invoker.getURI(), invoker.getText(), icon);
     }
     // Invalidating and revalidating the toolbar, its holder and this panel lets the layout pick
     // up the new set of buttons.
     toolbar.invalidate();
     buttonPanel.validate();
     validate();
   }
   
   // Fills transparent pixels of the pressed icon with a background and edge colors
   private RGBImageFilter clickOnFilter = new RGBImageFilter() {
       public int filterRGB(int x, int y, int rgb) {
           // The shift is arithmetic, so an alpha of 0xff yields -1 here; shifting it back left by
           // 24 still restores the original top byte, so non-transparent pixels come back
           // unchanged.
           int a=(rgb&0xff000000)>>24, 
               r=(rgb&0x00ff0000)>>16, 
               g=(rgb&0x0000ff00)>> 8, 
               b=(rgb&0x000000ff);
           
           int newR=r, newG=g, newB=b;
           // Only fully transparent pixels are replaced. Interior pixels become 0xffdbd6c6, row 0
           // or column 0 becomes 0xff010101, and row 25 or column 25 becomes 0xffe6dcd2. The
           // row-25/column-25 check runs last, so it wins at corners such as (0,25).
           if (a==0) {
               a=0xff;
               newR=0xdb; newG=0xd6; newB=0xc6;
               if(y==0||x==0) newR=newG=newB=0x01;
               // Index 25 is the last row and column only for an image 26 pixels across; on other
               // sizes this colour falls inside the image or nowhere.
               if(y==25||x==25) { newR=0xe6; newG=0xdc; newB=0xd2; }
           }
           return (((a<<24)|(newR<<16)|(newG<<8)|(newB)) );
       }
   };

   /**
    * The icon must be non-null, because its image is read to build the pressed icon.
    */
   private void addButton(String uri, String tooltip, ImageIcon icon) {
       URIAction uriAction = new URIAction(this, uri, "", icon);
       JButton actionButton = new JButton();
       // JToolBar.add(Action) creates and returns the button bound to the action; the text is
       // cleared so only the icon shows.
       actionButton = (JButton)toolbar.add(uriAction);
       actionButton.setText("");
       actionButton.setBorderPainted(false);
       // The pressed icon is the same image run through clickOnFilter, so its transparent
       // background is filled in while the button is held down.
       actionButton.setPressedIcon(new ImageIcon(createImage(new FilteredImageSource(icon.getImage().getSource(), clickOnFilter))));
       actionButton.setFocusPainted(false);
       actionButton.setToolTipText(tooltip);
       numButtons++;
   }

   private void setColors() {
   }

   private void setLabels() {
      refreshToolbar();
   }

   /**
    * PreferencesListener
    */
   public void preferencesUpdated() {
      // setLabels rebuilds the toolbar, so tooltips are fetched again through getStr after a
      // preference change.
      setAccountPopup();
      setColors();
      setLabels();
   }

   public void setSelectedAccount(Account acct) {
      // The selection is set only when a different object is passed; the check compares
      // references.
      if (acct != accountChoice.getSelectedAccount())
         accountChoice.setSelectedAccount(acct);
   }

   public Account getSelectedAccount() {
      return (Account)accountChoice.getSelectedItem();
   }
   
   public void selectPreviousAccount() {
     // The index is clamped at 0. For example, 3 becomes 2, 0 stays 0, and a -1 result becomes 0.
     int oldIndex=accountChoice.getSelectedIndex();
     int newIndex=oldIndex-1;
     if (newIndex<0) newIndex=0;
     accountChoice.setSelectedIndex(newIndex);
   }

   public void goingAway() {
   }

   /**
    * Undoes the registrations made in the constructor, passes the shutdown on to the account
    * choice, and stops the ticker if one exists.
    */
   public void goneAway() {
     mdGUI.getMain().removeFeatureListener(this);
     accountChoice.goneAway();
     if (ticker != null)
       ticker.stopTicking();
     prefs.removeListener(this);
   }

   public void itemStateChanged(ItemEvent e) {
     // If the GUI rejects the account chosen in the combo, the combo is reset to the account the
     // GUI still has selected, so both stay in step.
     if (!mdGUI.selectAccount(accountChoice.getSelectedAccount())) accountChoice.setSelectedAccount(mdGUI.getSelectedAccount());
   }

   public AccountHeaderPanel(PelnoviaGUI mdGUI, RootAccount rootAccount) {
      this.mdGUI = mdGUI;
      this.rootAccount = rootAccount;
      setLayout(new GridBagLayout());
      prefs = this.mdGUI.getMain().getPreferences();
      accountChoice = new AccountChoice(rootAccount, this.mdGUI);
      
      buttonPanel=new JPanel(new BorderLayout());
      
      toolbar = new JToolBar();
      Insets insets=toolbar.getMargin();
      insets.top=0; insets.bottom=0;
      // The toolbar margin is set to zero on all four sides.
      toolbar.setMargin(new Insets(0,0,0,0));
      buttonPanel.add(toolbar, BorderLayout.NORTH);
      
      tickerHolder = new JPanel(new BorderLayout());
      
      // Cells go left to right in columns 0 to 3 of row 0; tickerHolder is the only cell given 1f
      // instead of 0F.
      int column = 0;
      add(Box.createHorizontalStrut(6),
            AwtUtil.getConstraints(column++,0,0F,0F,1,1,true, false));
      add(accountChoice,
            AwtUtil.getConstraints(column++,0,0F,0F,1,1,true, false));
      add(tickerHolder, 
    		  AwtUtil.getConstraints(column++,0, 1f,0f,1,1,true,true));
      add(buttonPanel, AwtUtil.getConstraints(column++,0,0F,0F,1,1,true, true));
      
      prefs.addListener(this);
      // The first entry is selected before the panel registers as a selection listener.
      accountChoice.setSelectedAccountIndex(0);
      accountChoice.addAccountSelectionListener(this);
      mdGUI.getMain().addFeatureListener(this);
      setAccountPopup();
      setColors();
      setLabels();
      // setLabels has already called refreshToolbar, so the toolbar is built a second time here;
      // removeAll keeps the result the same.
      refreshToolbar();
   }

   /**
    * An inner (non-static) class, so refresh reads the enclosing panel's dec.
    */
   class CurrencyTickerItem extends TickerItem {
       /**
        * Fixed footprint: 220x20 in a horizontal ticker and 25x100 in a vertical one.
        */
       private Dimension hSz = new Dimension(220,20), vSz = new Dimension(25,100);
       private CurrencyType ct;
       private String tickerSym, valueStr, changeStr;
       private boolean changeDown;
       private boolean isSecurity;
       private String volumeStr;

       public Dimension getTickerSize(boolean horizontal) {
           if (horizontal)
              return hSz;
           else
              return vSz;
       }

       public void refresh() {
           tickerSym = ct.getTickerSymbol();
           // A currency with a non-empty ticker symbol counts as a security; otherwise its ID
           // string is shown in place of a symbol.
           if (tickerSym != null && tickerSym.length() > 0)
              isSecurity = true;
           else {
              isSecurity = false;
              tickerSym = ct.getIDString();
           }
           double rate = ct.getUserRate();
           if (isSecurity) {
             // A zero rate is replaced with 0.00001 so the inversion stays finite. For example,
             // 0.25 shows as 4 and 0 shows as 100000.
             if (rate==0.0) rate=0.00001;
             valueStr = StringUtils.formatShortRate(1/rate, dec);
           }
           else
             valueStr = StringUtils.formatShortRate(rate, dec);

           double dailyChange = ct.getDailyChange();
           // With zero change the change text is empty and changeDown is false, so render takes
           // the green branch but draws nothing visible.
           if (dailyChange == 0.0) {
              changeDown = false;
              changeStr = "";
           } else {
              changeStr    = StringUtils.formatShortRate(dailyChange, dec);
              changeDown  = (dailyChange < 0.0);
           }
           if (isSecurity)
              volumeStr = String.valueOf(ct.getDailyVolume());
           else
              volumeStr = "";
       }
       
       public int render(Graphics g, int x, int y, boolean horizontal, int dim) {
          int ypixel, xpixel;

          int width;
          if (horizontal) 
             width = 1024;
          else
             width = dim;
          FontMetrics fm = g.getFontMetrics();
          
          if (horizontal) {
          	 // Horizontal mode puts the baseline 2 pixels above the descent inside a band of
          	 // height dim. Each string is followed by a 10-pixel gap. For example, with x=100 and
          	 // widths 30, 40, 20 and 10, xpixel runs 110, 150, 200, 230, 250; the divider is drawn
          	 // at 249 and 150 is returned as the item's width.
          	 ypixel = dim - fm.getDescent()-2;
          	 xpixel = x + 10; // start 10 pixels into this item
          	 
             g.setColor(Color.white);
             g.drawString(tickerSym, xpixel, ypixel);
             xpixel += 10 + fm.stringWidth(tickerSym);

             g.setColor(Color.yellow);
             g.drawString(valueStr, xpixel, ypixel);
             xpixel += 10 + fm.stringWidth(valueStr);

             if (!changeDown) {
                g.setColor(Color.green);
             } else {
                g.setColor(Color.red);
             }
             g.drawString(changeStr, xpixel, ypixel);
             xpixel += 10 + fm.stringWidth(changeStr);

             g.setColor(Color.white);
             g.drawString(volumeStr, xpixel, ypixel);
             xpixel += 10 + fm.stringWidth(volumeStr);

             g.setColor(Color.white);
             g.drawLine(xpixel-1, y, xpixel-1, y+dim);
             
             return xpixel-x;

          } else {
        	  // compute size
             int itemHeight = fm.getAscent() + fm.getDescent();
           	 // compute position
             ypixel = y + itemHeight + 3;

             // draw the symbol
             g.setColor(Color.white);
             g.drawString(tickerSym, x + 3, ypixel);
             // next line
             ypixel += 5 + itemHeight;

             // now the current value
             g.setColor(Color.yellow);
             g.drawString(valueStr, x + 3, ypixel);
             // next line
             ypixel += 5 + itemHeight;

             // show change as a ticker with a color
             if (!changeDown) {
                g.setColor(Color.green);
             } else {
                g.setColor(Color.red);
             }
             g.drawString(changeStr, x + 3, ypixel);
             // next line
             ypixel += 5 + itemHeight;
             
             // show volume
             g.setColor(Color.white);
             g.drawString(volumeStr, x + 3, ypixel);

             return ypixel + fm.getDescent() + 3 - y;
          }
       }

       public CurrencyTickerItem(CurrencyType ct) {
           this.ct = ct;
           // Refreshing here fills every string before the item is first rendered.
           refresh();
       }
   }

}

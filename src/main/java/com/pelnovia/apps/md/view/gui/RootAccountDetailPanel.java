/*
 * Builds the root account's home page: a scrolling two-column grid of home page views under a
 * header, plus a second card holding a read-only transaction register for quick search results.
 * The constructor builds both cards and calls preferencesUpdated, which reads the left, right and
 * unused view ID lists from preferences, resolves them through the view factory, lays the views
 * out and refreshes them. updateSearch switches between the cards and points the main menu's print
 * action at the search register. activate and goneAway add and remove the same listeners and
 * toggle each view's active flag. A transaction listener and app events keep a license status bar
 * in the header current.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterPrinter;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Home page panel for the root account, with a card for quick search results */
public class RootAccountDetailPanel extends AccountDetailPanel 
                                  implements PreferencesListener, ViewListener, AppEventListener {
  /**
   * Prints whatever the search register currently shows; it is handed to the main menu's print
   * action only by updateSearch, when results are displayed.
   */
  private MDAction printSearchAction;
  private static final String MAIN_CARD_ID = "main";
  private static final String SEARCH_CARD_ID = "search";
  private JPanel headerPanel;
  private JPanel mainPanel;
  private JPanel leftPanel;
  private JPanel rightPanel;

  /**
   * Search card: a row of buttons pushed right by a stretching strut, with the search register
   * added beneath it on the first search.
   */
  private JPanel regPanel;

  private ViewFactory viewFactory = null;
  /**
   * Start as empty arrays so the refresh, activate and goneAway loops run zero times until
   * loadViews fills them.
   */
  private HomePageView[] leftSideViews = new HomePageView[0];
  private HomePageView[] rightSideViews = new HomePageView[0];
  private CardLayout cards;

  StreamTable settingsTable = null;

  public RootAccountDetailPanel(AccountPanel panel) {
    super(panel);

    viewFactory = new ViewFactory(mdGUI.getMain(), mdGUI);

    cards = new CardLayout();

    printSearchAction = new MDAction(mdGUI, "report_print", null) {
        public void actionPerformed(ActionEvent evt) {
          // if there is no register (ie we are not printing a search result, just return
          if (searchReg==null)
            return;
          // The printout is titled with the localized find_txn string.
          TxnRegisterPrinter printer = new TxnRegisterPrinter(mdGUI, searchReg, mdGUI.getStr("find_txn"));
          printer.doPrintJob();
        }
      };

    regPanel = new JPanel(new GridBagLayout());
    // Column 0 takes all spare width, pushing the buttons in columns 1 and 2 to the right edge.
    regPanel.add(Box.createHorizontalStrut(12), GridC.getc(0,0).wx(1));

    MDAction detailedSearchAction = new MDAction(mdGUI, "advanced_search", null) {
        public void actionPerformed(ActionEvent evt) {
          TxnSearchWindow findWin = new TxnSearchWindow(mdGUI);
          AwtUtil.setupWindow(findWin, thisPanel);
          findWin.setVisible(true);
        }
      };

    regPanel.add(mdGUI.makeButtonBarButton(detailedSearchAction),
                 GridC.getc(1, 0).east().insets(4, 12, 4, 4));

    regPanel.add(mdGUI.makeButtonBarButton(printSearchAction),
                 GridC.getc(2, 0).east().insets(4, 12, 4, 4));

    mainPanel = new JPanel();
    mainPanel.setOpaque(true);

    leftPanel = new JPanel(new GridBagLayout());
    leftPanel.setOpaque(false);
    rightPanel = new JPanel(new GridBagLayout());
    rightPanel.setOpaque(false);
    headerPanel = new JPanel(new GridBagLayout());
    headerPanel.setOpaque(false);

    JPanel containerPanel = new JPanel(new BorderLayout());
    containerPanel.add(headerPanel, BorderLayout.NORTH);
    containerPanel.add(mainPanel, BorderLayout.CENTER);

    // put the main panel inside the scroll pane
    JScrollPane scrollPane = new JScrollPane(containerPanel);
    // Scrolls 30 pixels per wheel notch or arrow click rather than the small default step.
    scrollPane.getVerticalScrollBar().setUnitIncrement(30);
    scrollPane.setBackground(Color.white);

    setLayout(new BorderLayout());

    int borderColor = 0; // black
    AppSource sourceInfo = mdGUI.getMain().getSourceInformation();
    boolean useGradient = mdGUI.getMain().getSourceInformation().getGradientPanelsEnabled();
    if(useGradient) {
      borderColor = sourceInfo.getTopPanelColorTo();
    }

    scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainPanelBorderColor));

    cards = new CardLayout();
    // Two cards: the scrolling home page and the search panel, with the home page shown first.
    setLayout(cards);
    add(scrollPane, MAIN_CARD_ID);
    add(regPanel, SEARCH_CARD_ID);
    cards.show(thisPanel, MAIN_CARD_ID);

    // Must come after mainPanel and the side panels exist, since it colors them and builds and
    // lays out the views.
    preferencesUpdated();
  }

  public void resetHomePageViews() {
    loadViews();
  }

  /**
   * The root account shows no balance text.
   */
  public String getBalanceString() {
    return "";
  }


  /**
   * Rebuilds both view arrays from the gui.home.lefties, gui.home.righties and gui.home.unused
   * preference lists; a missing list counts as empty and IDs the factory can't resolve are
   * dropped.
   */
  private void loadViews() {
    Vector unused  = new Vector();
    Vector left  = new Vector();
    Vector right = new Vector();

    // create home page stream vectors
    StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
    if(leftVect == null) leftVect = new StreamVector();

    StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
    if(rightVect == null) rightVect = new StreamVector();

    StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
    if(unusedVect == null) unusedVect = new StreamVector();

    HomePageView v;

    for(Enumeration e = leftVect.elements();e.hasMoreElements();) {
      v = viewFactory.viewForID(String.valueOf(e.nextElement()));
      if(v != null) left.addElement(v);
    }


    for(Enumeration e = rightVect.elements();e.hasMoreElements();) {
      v = viewFactory.viewForID(String.valueOf(e.nextElement()));
      if(v != null) right.addElement(v);
    }

    for(Enumeration e = unusedVect.elements();e.hasMoreElements();) {
      v = viewFactory.viewForID(String.valueOf(e.nextElement()));
      if(v != null) unused.addElement(v);
    }

    // for any views that don't exist in the left, right or unused lists, allocate them to the
    // right/left side - which side depends on sizes of panels
    for(Enumeration e = viewFactory.getAllViews();e.hasMoreElements();) {
      v = (HomePageView)e.nextElement();
      if(left.contains(v)||right.contains(v)||unused.contains(v))
        continue;
      // A view in none of the three lists is placed by the current counts. With left 3 and right 0
      // it goes left; with left 1 and right 0 the first two tests fail and 1 < 0 is false, so it
      // goes right; with left 2 and right 3 it goes left; equal counts send it right.
      int rsz = right.size();
      int lsz = left.size();

      if((rsz <= 0) && (lsz > 1)) {
        left.addElement(v);
      } else if((lsz <= 0) && (rsz > 1)) {
        right.addElement(v);
      } else {
        if(lsz < rsz)
          left.addElement(v);
        else
          right.addElement(v);
      }
    }

    // Only left and right views are kept; unused views are resolved just so they are skipped
    // above.
    leftSideViews = new HomePageView[left.size()];
    left.copyInto(leftSideViews);

    rightSideViews = new HomePageView[right.size()];
    right.copyInto(rightSideViews);
    layoutViews();
  }

  /**
   * Layout views in two columns.  Also, if a column
   * has no views in it, just use all views on the other column.
   */
  private void layoutViews() {
    // Clearing all three panels first keeps repeated calls from stacking duplicate components.
    mainPanel.removeAll();
    leftPanel.removeAll();
    rightPanel.removeAll();

    // When both arrays are empty this branch wins, so an empty right panel fills the page.
    if (leftSideViews.length <= 0) {
      mainPanel.setLayout(new BorderLayout());
      mainPanel.add(rightPanel, BorderLayout.CENTER);
    } else if (rightSideViews.length <= 0) {
      mainPanel.setLayout(new BorderLayout());
      mainPanel.add(leftPanel, BorderLayout.CENTER);
    } else {
      mainPanel.setLayout(new GridLayout(1, 2));
      mainPanel.add(leftPanel);
      mainPanel.add(rightPanel);
    }

    JComponent c;
    int row = 0;
    // layout left views
    for (int i = 0; i < leftSideViews.length; i++) {
      if (leftSideViews[i] != null) {
        c = leftSideViews[i].getGUIView(rootAccount);
        if (c != null) {
          // Each view gets its own row, fills the column width and has 8-pixel margins; a view
          // returning no component takes no row.
          leftPanel.add(c, GridC.getc(0, row++).
                                 wx(1).fillboth().center().insets(8, 8, 8, 8));
        }
      }
    }

    // The trailing strut takes all vertical weight, so the views stay packed at the top instead of
    // spreading apart.
    leftPanel.  add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1));
    row = 0;
    // layout right views
    for (int i = 0; i < rightSideViews.length; i++) {
      if (rightSideViews[i] != null) {
        c = rightSideViews[i].getGUIView(rootAccount);
        if (c != null) {
          rightPanel.add(c, GridC.getc(0, row++).
                                 wx(1).fillboth().center().insets(8, 8, 8, 8));
        }
      }
    }
    rightPanel.add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1));
    // Refreshes every view and revalidates after each rebuild.
    refresh();
  }

  public void preferencesUpdated() {

    // Recolors the page and the shared home page border from the current color set, then reloads
    // the views since the preference lists may have changed.
    MDColors colors = mdGUI.getColors();

    mainPanel.setBackground(colors.homePageBG);
    mainPanel.setForeground(colors.homePageFG);
    
    PelnoviaLAF.homePageBorder.setLineColor(colors.headerBG);

    loadViews();
  }

  public void viewListModified() {
    refresh();
  }

  /** refreshes all home page views and revalidates the panels */
  public void refresh() {
    // Each view refreshes in its own try block; a failure is printed to standard error and the
    // next view still refreshes.
    for(int i=0;i<leftSideViews.length; i++) {
      try {
        if(leftSideViews[i] != null)
          leftSideViews[i].refresh();
      } catch (Throwable t) {
        // ensure one view doesn't prevent others from being evaluated:
        t.printStackTrace( System.err );
      }
    }

    for(int i=0;i<rightSideViews.length; i++) {
      try {
        if(rightSideViews[i] != null)
          rightSideViews[i].refresh();
      } catch (Throwable t) {
        // ensure one view doesn't prevent others from being evaluated:
        t.printStackTrace( System.err );
      }
    }

    // This panel is revalidated first, then each nested panel, so new view sizes are laid out.
    validate();
    mainPanel.validate();
    leftPanel.validate();
    rightPanel.validate();
  }

  public Account getAccount() {
    return rootAccount;
  }

  /**
   * The search register and home page never show online transactions.
   */
  public boolean showOnlineTxns() {
    return false;
  }

  private TxnRegister searchReg = null;
  private TxnRegisterType searchRegType = null;

  /**
   * Always added to each search, so only ParentTxn transactions are listed.
   */
  private TxnSearch baseSearchCriteria = new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn instanceof ParentTxn;
      }
      public boolean matchesAll() {
        return false;
      }
    };

  public void updateSearch(String searchText) {
    // if the search string is blank, go back to main page panel and turn off search panel
    if (StringUtils.isBlank(searchText)) {
      // A blank query returns to the home page and disables menu printing with no callback set.
      cards.show(this, MAIN_CARD_ID);
      super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(null); // print will tell user that it can't print from here
      super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
      return;
    }

    // if we don't have a search window yet, make one
    if (searchReg == null) {
      // Built once and reused; later searches only replace the register's search criteria.
      searchRegType = new TxnRegisterType(mdGUI) {
          // override the editable method to make the register read only
          public boolean isEditable() {
            return false;
          }
          
          // Reports one column fewer than the standard register type.
          public int getNumColumns() {
            // one column fewer than the regular register
            return super.getNumColumns() - 1;
          }
        };
      searchReg = new TxnRegister(mdGUI, rootAccount, searchRegType);
      searchReg.setSingleLineMode(true);
      
      searchReg.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          AbstractTxn[] txns = searchReg.getSelectedTxns();
          // apparently only one transaction can be selected at a time currently, so not
          // sure why there would be more than one, but if we have one, show it
          if ( (txns == null) || (txns.length <= 0) )
            return;
          // Only the first selected transaction is opened; an empty or null selection does
          // nothing.
          mdGUI.showTxn(txns[0]);
        }
      });
      // Row 1 under the button row, spanning the columns and taking all spare space.
      regPanel.add(searchReg, GridC.getc(0,1).wxy(1,1).colspan(10).fillboth());
    }

    // construct an aggregate search that searches for the string typed plus the
    // base search criteria
    AggregateTxnSearch newSearch = new AggregateTxnSearch();
    newSearch.setGrouping((byte) 2);

    // add the base search criteria to the passed in search text
    newSearch.addCriteria(baseSearchCriteria);

    // Splits on whitespace, so each word adds its own criterion; for "coffee 12" the search holds
    // the base criterion, a text criterion for coffee and a numeric criterion for 12 built with
    // the preference decimal character.
    StringTokenizer tokenizer = new StringTokenizer(searchText);
    while( tokenizer.hasMoreTokens() ) {
      String str = tokenizer.nextToken();
      if (str == null)
        break;
      str = str.trim();
        if (str.length() <= 0)
          continue;
      // if it is all numbers, search amount
      if ( StringUtils.isNumeric(str))
        newSearch.addCriteria(new GenericTxnSearch( 70,
                                                    str,
                                                    prefs.getDecimalChar()));
      else
        newSearch.addCriteria(new GenericTxnSearch( 50,
                                                    str));
    }

    // set it as the new search
    searchReg.setTxnSearch( newSearch );
    
    // show the search panel
    cards.show(this, SEARCH_CARD_ID);

    // allow it to be printed
    super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(printSearchAction);
    // While results show, main menu printing runs printSearchAction.
    super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(true);
  }

  /**
   * Ignores the argument; this panel stays bound to rootAccount.
   */
  public void setAccount(Account acct)  {
  }

  /**
   * Header bar showing the remaining transaction count with buy and enter-key buttons. Closing
   * only hides it, so licensePanel stays set and the next updateRegistrationPanel call makes it
   * visible again.
   */
  private class InfoPanel extends GradientPanel  implements ActionListener {
    private ToolbarLabel infoLabel = new ToolbarLabel(" ");
    private JButton closeButton;
    
    InfoPanel() {
      super(new GridBagLayout());
      
      this.closeButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
      this.closeButton.setBorderPainted(false);
      this.closeButton.setBorder(BorderFactory.createEmptyBorder());
      this.closeButton.setRolloverEnabled(true);
      this.closeButton.setRolloverIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
      this.closeButton.setPressedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
      this.closeButton.setSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
      this.closeButton.setRolloverSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
     
      JButton purchaseButton = new JButton(new MDAction(mdGUI, "buy_now") {
        public void actionPerformed(ActionEvent evt) {
          mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
        }
      });
      mdGUI.applyFilterBarProperties(purchaseButton);
     
      JButton enterKeyButton = new JButton(new MDAction(mdGUI, "enter_license_key") {
        public void actionPerformed(ActionEvent evt) {
          new LicenseKeyWindow(mdGUI, AwtUtil.getFrame(thisPanel)).setVisible(true);
        }
      });
      mdGUI.applyFilterBarProperties(enterKeyButton);
   
      // The label in column 0 takes all spare width; empty grid columns have no size, so the
      // buttons at 18 to 20 sit together at the right.
      add(infoLabel, GridC.getc( 0 , 0 ).fillboth().wx(1).west().insets(4, 8, 4, 16));
      add(purchaseButton, GridC.getc( 18 , 0 ));
      add(enterKeyButton, GridC.getc( 19 , 0 ).insets(0, 8, 0, 0));
      add(closeButton, GridC.getc( 20 , 0 ).insets(8, 8, 8, 8));

      closeButton.addActionListener(this);
    }
    public void actionPerformed(ActionEvent evt) {
      this.setVisible(false);
    }
    public void setText(String newText) {
      infoLabel.setText(newText);
    }
  };

  private InfoPanel licensePanel = null;

  /**
   * Does nothing unless the app is limited. Then an unregistered file with a root account gets the
   * bar, created once and placed in the header; once registered, the bar is removed and dropped.
   */
  private void updateRegistrationPanel() {

    boolean isLimited = mdGUI.getMain().isLimited();
    if(!isLimited)
      return;
    
    boolean isRegistered = mdGUI.getMain().getLicenseInfo().isRegistered();
    if (!isRegistered && (rootAccount != null)) {
      if (licensePanel==null) {
        licensePanel = new InfoPanel();
        headerPanel.add(licensePanel, GridC.getc( 0, 0 ).fillx().wx(1));
      }
      String statusStr = mdGUI.getStr("num_txns_left_in_demo");
      // With newtxncount 37 the text shows 63; at 120 it shows 0 rather than a negative count; a
      // missing parameter counts as 0, giving 100.
      int numTxns = rootAccount.getIntParameter("newtxncount", 0);
      statusStr = StringUtils.replaceAll(statusStr, "{num}",
                                         String.valueOf( Math.max(0, 100-numTxns)));
      licensePanel.setText(statusStr);
      licensePanel.setVisible(true);
      // The header's parent is revalidated because adding or removing the bar changes the header
      // height.
      headerPanel.getParent().validate();
    } else if (licensePanel!=null) { // remove it if item is registered
      if (headerPanel.isAncestorOf(licensePanel))
        headerPanel.remove(licensePanel);
      licensePanel = null;
      headerPanel.getParent().validate();
    }
  }

  /** called when panel becomes active */
  public void activate() {
    // Each listener added here is removed in goneAway.
    mdGUI.getMain().addViewListener(this);
    mdGUI.getMain().addViewListener(viewFactory);

    mdGUI.getMain().addAppEventListener(this);

    // Views are laid out again before being activated.
    layoutViews();
    for(int i=0;i<leftSideViews.length; i++) {
      try {
        if(leftSideViews[i] != null)
          leftSideViews[i].setActive(true);
      } catch (Throwable t) {
        t.printStackTrace( System.err );
      }
    }

    for(int i=0;i<rightSideViews.length; i++) {
      try {
        if(rightSideViews[i] != null)
          rightSideViews[i].setActive(true);
      } catch (Throwable t) {
        t.printStackTrace( System.err );
      }
    }

    // clear the search field
    super.mainPanel.resetSearchField("", true);

    // Lets each added transaction update the remaining count shown in the bar.
    rootAccount.getTransactionSet().addTransactionListener(txnListener);

    // Runs last so the bar reflects the current license and count as the page appears.
    updateRegistrationPanel();
  }

  /**
   * Only additions change the count shown; edits and deletions are ignored.
   */
  TransactionListener txnListener = new TransactionListener() {
      public void transactionAdded(AbstractTxn t) {
        updateRegistrationPanel();
      }
      public void transactionModified(AbstractTxn t) {}
      public void transactionRemoved(AbstractTxn t) {}
    };

  /** called before panel goes away */
  public boolean goingAway() {
    return true;
  }

  /** called after panel is closed */
  public void goneAway() {
    mdGUI.getMain().removeViewListener(this);
    mdGUI.getMain().removeViewListener(viewFactory);

    mdGUI.getMain().removeAppEventListener(this);

    // Deactivates every view, each in its own try block as in activate.
    for(int i=0;i<leftSideViews.length; i++) {
      try {
        if(leftSideViews[i] != null)
          leftSideViews[i].setActive(false);
      } catch (Throwable t) {
        t.printStackTrace( System.err );
      }
    }

    for(int i=0;i<rightSideViews.length; i++) {
      try {
        if(rightSideViews[i] != null)
          rightSideViews[i].setActive(false);
      } catch (Throwable t) {
        t.printStackTrace( System.err );
      }
    }

    // The factory is told after its views are deactivated.
    viewFactory.goneAway();
    rootAccount.getTransactionSet().removeTransactionListener(txnListener);
  }

  public void createNewTransaction() {}

  /**
   * Never selects a transaction; always reports false.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return false;
  }

  public void handleEvent(String eventID) {
    // Only md:licenseupdated is handled; eventID is dereferenced, so it must not be null.
    if(eventID.equals("md:licenseupdated"))
      updateRegistrationPanel();
  }

}
